/*
 * Models one unit on the map, such as the player, the companion, an enemy, a named figure or a
 * dropped item, told apart by its integer type and by the sign of spawnId. It holds the unit's
 * stats, movement, collision, AI and combat. Stats are set at construction by initStats, scaled by
 * the player's level, and rebuilt on level-up from the equipment rows in MercenaryListPanel.slots.
 * Each frame, draw renders and regenerates the unit, while tickAi (whose death branch handles the
 * companion and camp unit) or tickAiLite picks a target and routes into the choose, charge, skill
 * and follow combat modes. Those modes move through moveUp/Down/Left/Right, which test
 * GameWorld.collisionMap tiles and the other units in world.monsters, and deal damage through
 * attackEnemies or attackAll. Several timers share the stepping, turning and pathMode fields, so
 * one routine can cut another's step short.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster extends Sprite {
	private GameWorld world;
	/**
	 * Every random choice in AI, crits and drops goes through randomRange, which draws from this
	 * per-unit generator.
	 */
	Random random = new Random();
	/** 编号，负数为掉落物 */
	public int spawnId = 0;
	/** 类型 1玩家 2同伴 */
	public int type = 0;
	/**
	 * canTarget forces 10 and killing blows force 11; blockedByMonsters ignores units in 11, so
	 * dying units no longer block movement.
	 */
	public byte state = 1;// 1待机 5上 6下 7左 8右 9攻击 10受击 11死亡
	/**
	 * Only read by updateAttackPhase: phase n in 1..12 plays sequence 4 + (n-1)%4, so phase 6
	 * plays 5, and 0 or any unknown value ends the attack on the next call.
	 */
	public byte attackPhase = 0;// 攻击阶段 1-12 普攻 13-17 技能
	public byte hitCount = 0;
	public static byte speedScale = 4;
	/**
	 * Only used as the input to the skill damage formulas in handleSkill, not as a distance.
	 */
	public int attackRange = 1;
	/**
	 * Hit-reaction timer for updateIdleCycle: true means the next call starts a new reaction,
	 * which ends once phaseDuration ms have passed since phaseTime.
	 */
	private boolean phaseStart = true;
	private long phaseTime = 0;
	private int phaseDuration = 500;

	/**
	 * Approach timer shared by faceTowards and chooseAction: while set, the chosen direction is
	 * kept until the unit crosses the threshold on that axis or 1000 ms pass.
	 */
	private boolean turning;
	private long turnStartTime;
	private final int pathLimit = 1000;
	/**
	 * Overwritten by several routines with different meanings: in the wander* detours 0 and 1 pick
	 * the side to slide along, while flankTarget, followPath and wander use 0..3 for up, down,
	 * left and right and any other value for standing still.
	 */
	private int pathMode = 0;

	/**
	 * Detour timer for wanderUp/Down/Left/Right; chaseLimit caps one detour at 2000 ms before it
	 * is re-armed.
	 */
	private boolean pathing;
	private long pathStartTime;
	private final int chaseLimit = 2000;

	/**
	 * Step timer shared by flankTarget, followPath and wander; faceTowards and chooseAction clear
	 * it so a fresh step is picked later.
	 */
	private boolean stepping;
	private long stepStartTime;
	private int stepDurationMs = 800;
	/**
	 * findTarget's search half-width in pixels on each axis for non-allied units; allied units use
	 * a fixed 50.
	 */
	private int aggroRange = 100;

	/**
	 * checkLeash ends the engagement when the target is farther than this on either axis.
	 */
	private int leashRange = 200;
	/**
	 * 0 choose an action, 1 charge, 2 skill, 3 follow, as dispatched by dispatchCombat, actByPhase
	 * and actByCombatPhase.
	 */
	private byte combatMode = 0;
	/**
	 * Chargers may cut a charge short when the attack animation reaches frame chargeThreshold; see
	 * chargeTarget.
	 */
	private boolean charger = false;
	private int chargeThreshold = 4;
	/**
	 * Inclusive upper bound of the random skill variant in handleSkill: 0 gives variant 0 each
	 * time, 2 gives one of three.
	 */
	private int attackType = 0;
	private int comboIndex = 0;
	/**
	 * True means the next chargeTarget or handleSkill call starts a fresh action by saving the
	 * current facing into combo.
	 */
	public boolean firstFrame = true;
	/**
	 * Wind-up start for charge and skill, compared against actionDuration.
	 */
	public long actionStartTime = 0;
	private int moveDurationMs = 1000;
	private Monster target;
	public int actionDuration = 200;
	/**
	 * Grown and shrunk by copying in appendProjectile and removeProjectile; null when empty.
	 */
	public NumberSprite[] projectiles;// 掉血飘字
	/**
	 * Values 0..3 are the facing sequences, so combo + 4 is the matching attack sequence and combo
	 * + 13 the first skill sequence.
	 */
	public int combo = 0;// 攻击前的朝向序列
	/** 受击前的动画序列 */
	public int savedAction = 0;
	/**
	 * Static and loaded by the first constructor call, so all units share one image; a failed load
	 * leaves it null.
	 */
	private static Image numberImage = null;
	private static Image bossImage = null;
	/** 追击方向 5上 6下 7左 8右 */
	public int facing = 0;
	/**
	 * Map coordinates; screenX and screenY are derived from them and the map origin in draw and
	 * updateScreenPos.
	 */
	protected int posX;
	protected int posY;
	protected int screenX;
	protected int screenY;
	/** 等级 */
	int level = 1;
	/** 经验 */
	private int exp = 0;
	private int defense = 0;
	private int critRate = 0;
	/** 生命 */
	int hp = 100;
	/** 生命上限 */
	int maxHp = 100;
	/** 气血 */
	int energy = 100;
	/** 气血上限 */
	int maxEnergy = 100;
	private int attack = 10;
	/** 移动速度 */
	private int moveSpeed = 10;
	/** 移动步长 */
	protected int moveStep = 7;
	/** 友方 */
	private boolean allied = false;
	/** 碰撞到的格子 */
	protected int tileX, tileY;
	/** 碰撞到的单位的碰撞盒 */
	private int blockX, blockY, blockW, blockH;
	/**
	 * Offsets from the unit position to the top-left of the HP bar; damage popups and the boss
	 * mark are placed from them too.
	 */
	private int barOffsetX = 25;
	private int barOffsetY = 55;

	/**
	 * frameTick counts draw calls while wounded and paces regeneration; deadTick counts draw calls
	 * after death, and tickAi and tickAiLite remove the unit once it passes 12.
	 */
	private int frameTick = 0;
	private int deadTick = 0;
	/**
	 * Holds the last move direction 5..8 set by the move methods, or the state saved by canTarget
	 * just before a hit; updateMovement reads it to settle the idle pose.
	 */
	public byte moveMode = 6;
	Sprite attachedSprite = null;
	/** 被挡住时的阻挡者 1同伴 2领队 */
	int blockedBy = 0;

	/**
	 * A failed image load only prints the stack trace; the unit is still built and its stats come
	 * from initStats.
	 */
	public Monster(GameWorld world, String spriteFile, int type, int id) {
		super(spriteFile);
		if (numberImage == null) {
			try {
				numberImage = Image.createImage("/map/numberR.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		this.world = world;
		this.type = type;
		spawnId = id;
		// initStats must run after type is assigned, since it switches on it.
		initStats();
	}

	/**
	 * Besides the shared number image, this constructor loads the shared bossImage the first time
	 * a unit of type 12 or 14 is built from a template.
	 */
	public Monster(GameWorld world, Sprite template, int type, int id) {
		super(template);
		if (numberImage == null) {
			try {
				numberImage = Image.createImage("/map/numberR.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {
			if (type == 14 | type == 12) {
				if (bossImage == null) {
					bossImage = Image.createImage("/map/boss.png");
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		this.world = world;
		this.type = type;
		spawnId = id;
		initStats();
	}

	/**
	 * Level-scaled cases copy GameWorld.player.level, so the player must exist before such a unit
	 * is built; unlisted types keep the field defaults (hp 100, attack 10, defense 0). Example for
	 * type 18 with a level-20 player: level is raised to the floor of 35, attack = 53 + 35*25 =
	 * 928, maxHp = 6600 + 35*600 = 27600, attackRange = (35>>2) + 3 = 11, defense 35.
	 */
	private void initStats() {
		switch (type) {
		// Types -110 and -109 take the same stats as 18 and 16.
		case -110:
		case 18:
			moveStep = 7;
			charger = true;
			level = GameWorld.player.level;
			level = level > 35 ? level : 35;
			attack = 53 + level * 25;
			maxHp = 6600 + level * 600;
			hp = maxHp;
			actionDuration = 70;
			attackRange = (level >> 2) + 3;
			attackType = 2;
			defense = level;
			break;
		case -109:
		case 16:
			moveStep = 6;
			level = GameWorld.player.level;
			level = level > 25 ? level : 25;
			attack = 43 + level * 25;
			maxHp = 3200 + level * 230;
			hp = maxHp;
			actionDuration = 100;
			attackRange = (level >> 2) + 3;
			defense = level;
			break;
		case -106:
		case 2:
			applyCompanionStats(this);
			break;
		// Player stats come from the level already in the field, 1 for a new unit, plus equipment
		// bonuses.
		case 1:
			applyBaseStats(this);
			break;
		case 3:
			moveStep = 5;
			charger = true;
			attack = 20;
			maxHp = 500;
			hp = maxHp;
			attackRange = 1;
			defense = 1;
			break;
		case 7:
			level = GameWorld.player.level;
			moveStep = 5;
			attack = 23 + level * 13;
			maxHp = 530 + level * 50;
			hp = maxHp;
			defense = level >> 1;
			break;
		case 8:
			moveStep = 5;
			level = GameWorld.player.level;
			attack = 33 + level * 17;
			maxHp = 600 + level * 90;
			hp = maxHp;
			defense = level >> 1;
			break;
		case 9:
			moveStep = 6;
			level = GameWorld.player.level;
			attack = 43 + level * 35;
			maxHp = 800 + level * 130;
			hp = maxHp;
			actionDuration = 150;
			attackRange = (level >> 2) + 1;
			defense = level >> 1;
			break;
		case 10:
			moveStep = 6;
			level = GameWorld.player.level;
			level = level > 10 ? level : 10;
			attack = 33 + level * 25;
			maxHp = 2600 + level * 230;
			hp = maxHp;
			actionDuration = 100;
			attackRange = (level >> 2) + 2;
			defense = level;
			break;
		case 11:
			level = GameWorld.player.level;
			moveStep = 5;
			attack = 23 + level * 13;
			maxHp = 530 + level * 50;
			hp = maxHp;
			defense = level >> 1;
			break;
		case 12:
			moveStep = 6;
			level = GameWorld.player.level;
			level = level > 12 ? level : 12;
			attack = 43 + level * 15;
			maxHp = 1800 + level * 130;
			hp = maxHp;
			actionDuration = 300;
			attackRange = (level >> 2) + 1;
			defense = level >> 1;
			break;
		case 13:
		case 15:
			moveStep = 6;
			level = GameWorld.player.level;
			attack = 23 + level * 25;
			maxHp = 1400 + level * 130;
			hp = maxHp;
			actionDuration = 150;
			defense = level >> 1;
			break;
		case 14:
			moveStep = 6;
			level = GameWorld.player.level;
			level = level > 20 ? level : 20;
			attack = 33 + level * 25;
			maxHp = 2600 + level * 230;
			hp = maxHp;
			actionDuration = 100;
			attackRange = (level >> 2) + 2;
			defense = level;
			break;
		case 17:
			moveStep = 5;
			charger = true;
			level = GameWorld.player.level;
			attack = 43 + level * 20;
			maxHp = 1600 + level * 230;
			hp = maxHp;
			actionDuration = 200;
			attackRange = (level >> 2) + 1;
			defense = level >> 1;
			break;
		case 19:
			moveStep = 7;
			charger = true;
			// Types 19 and 20 sit three levels above the player with no floor.
			level = GameWorld.player.level + 3;
			attack = 53 + level * 25;
			maxHp = 6600 + level * 600;
			hp = maxHp;
			actionDuration = 70;
			attackRange = (level >> 2) + 3;
			attackType = 2; // 多指令普攻模式
			defense = level;
			break;
		case 20:
			moveStep = 6;
			level = GameWorld.player.level + 3;
			attack = 43 + level * 25;
			maxHp = 3200 + level * 230;
			hp = maxHp;
			actionDuration = 100;
			attackRange = (level >> 2) + 3;
			defense = level;
			break;
		}
	}

	/**
	 * Works on m rather than this, from m.level, and refills hp but leaves energy untouched.
	 * Example at level 4: attack 20 + 56 = 76, maxHp 1200 + 2400 = 3600, attackRange 2, defense 4
	 * + 2 + 2 = 8, critRate 4.
	 */
	public void applyCompanionStats(Monster m) {
		m.moveStep = 5;
		m.allied = true;
		m.attack = 20 + 14 * m.level;
		m.maxHp = 1200 + m.level * 600;
		m.hp = m.maxHp;
		m.attackRange = (m.level >> 2) + 1;
		m.actionDuration = 100;
		m.attackType = 2; // 多指令普攻模式
		m.defense = m.level + (m.level >> 1) + 2;
		m.critRate = m.level;
	}

	public void setType(int value) {
		type = value;
	}

	public void setExp(int value) {
		exp = value;
	}

	public int getExp() {
		return exp;
	}

	/**
	 * Reports 0 while GameWorld.isCombatLocked() is true; code in this class reads spawnId
	 * directly and sees the real id.
	 */
	public int getSpawnId() {
		if (GameWorld.isCombatLocked()) {
			return 0;
		}
		return spawnId;
	}

	public int getType() {
		return type;
	}

	public boolean isAllied() {
		return allied;
	}

	/**
	 * Ignored while GameWorld.isMoveLocked() is true.
	 */
	public void setAllied(boolean value) {
		if (GameWorld.isMoveLocked()) {
			return;
		}
		allied = value;
	}

	public int getAttack() {
		return attack;
	}

	public int getDefense() {
		return defense;
	}

	public int getCritRate() {
		return critRate;
	}

	public int getLevel() {
		// Reports 0 while combat is locked; stat formulas here read the level field directly.
		if (GameWorld.isCombatLocked()) {
			return 0;
		}
		return level;
	}

	public int getHp() {
		return hp;
	}

	public int getMaxHp() {
		return maxHp;
	}

	public int getEnergy() {
		return energy;
	}

	public int getMaxEnergy() {
		return maxEnergy;
	}

	/**
	 * Only the upper bound is clamped; negative values are stored as given.
	 */
	public void setHp(int value) {
		hp = value;
		if (hp > maxHp) {
			hp = maxHp;
		}
	}

	public void setEnergy(int value) {
		energy = value;
		if (energy > maxEnergy) {
			energy = maxEnergy;
		}
	}

	/**
	 * Rebuilds stats through applyBaseStats whatever the type, which also refills hp and energy.
	 */
	public void setLevel(int value) {
		level = value;
		applyBaseStats(this);
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	/**
	 * 绘制单位、血条、名字和掉血飘字
	 */
	public void draw(Graphics g, int mapX, int mapY) {
		// Screen position is recomputed each frame before anything is drawn; drawHpBar and the
		// labels read screenX and screenY afterwards.
		screenX = posX - mapX;
		screenY = posY - mapY;
		// Regeneration runs only while hp is below max, so a type 1 unit at full hp gets no energy
		// back either. The player gains 2% of max hp and energy on every 70th counted frame,
		// allied units 2% hp on every 30th.
		if (hp > 0) {
			if (hp < maxHp) {
				frameTick++;
				if (frameTick > 1000) {
					frameTick = 0;
				}
				switch (type) {
				case 1:
					if (frameTick % 70 == 69) {
						energy += maxEnergy / 50;
						if (energy > maxEnergy) {
							energy = maxEnergy;
						}
						hp += maxHp / 50;
						if (hp > maxHp) {
							hp = maxHp;
						}
					}
					break;
				}
				if (allied && frameTick % 30 == 29) {
					hp += maxHp / 50;
					if (hp > maxHp) {
						hp = maxHp;
					}
				}
			}

			drawFrame(g, screenX, screenY);// 使用动画
			drawStatusBar(g);// 绘制血条
			// Types 12 and 14 get the boss mark above the bar; the listed negative types get a
			// name label drawn twice, dark and one pixel offset, as a shadow.
			if (type == 14 | type == 12) {
				g.drawImage(bossImage, screenX - barOffsetX + 10, screenY - barOffsetY - 13, 0);
			} else {
				switch (type) {
				case -114:
					g.setColor(0x0000);
					g.drawString("神秘商人", screenX + 21, screenY - 63, Graphics.TOP | Graphics.RIGHT);
					g.setColor(0xf5ff);
					g.drawString("神秘商人", screenX + 20, screenY - 64, Graphics.TOP | Graphics.RIGHT);
					break;
				case -100:
					g.setColor(0x0000);
					g.drawString("村长", screenX + 5, screenY - 63, Graphics.TOP | Graphics.RIGHT);
					g.setColor(0xf5ff);
					g.drawString("村长", screenX + 4, screenY - 64, Graphics.TOP | Graphics.RIGHT);
					break;
				case -102:
					g.setColor(0x0000);
					g.drawString("统领", screenX + 5, screenY - 63, Graphics.TOP | Graphics.RIGHT);
					g.setColor(0xf5ff);
					g.drawString("统领", screenX + 4, screenY - 64, Graphics.TOP | Graphics.RIGHT);
					break;
				case -115:
					g.setColor(0x0000);
					g.drawString("统领头子", screenX + 21, screenY - 63, Graphics.TOP | Graphics.RIGHT);
					g.setColor(0xf5ff);
					g.drawString("统领头子", screenX + 20, screenY - 64, Graphics.TOP | Graphics.RIGHT);
					break;
				case -105:
					g.setColor(0x0000);
					g.drawString("江湖人", screenX + 9, screenY - 63, Graphics.TOP | Graphics.RIGHT);
					g.setColor(0xf5ff);
					g.drawString("江湖人", screenX + 8, screenY - 64, Graphics.TOP | Graphics.RIGHT);
					break;
				}
			}

		} else {
			// While dead the frame is drawn on 3 of every 5 calls to blink; the same counter paces
			// removal in tickAi and tickAiLite.
			deadTick++;
			if (deadTick % 5 < 3) {
				drawFrame(g, screenX, screenY);// 使用动画
			}
		}
		// Walks backwards because removeProjectile replaces the array without the expired popup:
		// lower indices keep their place, and when the last popup goes the array becomes null, but
		// i has already dropped below 0.
		if (projectiles != null) {
			NumberSprite p;
			for (int i = projectiles.length - 1; i >= 0; i--) {
				p = projectiles[i];
				p.draw(g, mapX, mapY);
				long now = GameWorld.nowMs();
				if (now - p.startTime > p.duration) {
					removeProjectile(p);
				}
			}
		}
	}

	/**
	 * Sets screenX and screenY as draw does, without drawing.
	 */
	public void updateScreenPos(int mapX, int mapY) {
		screenX = posX - mapX;
		screenY = posY - mapY;
	}

	public void move(int x, int y) {
		posX += x;
		posY += y;
	}

	/**
	 * Box i of the sprite's default frame moved into map coordinates; collision uses box 0, and
	 * canTarget uses box 1 of the target.
	 */
	public int getHitLeft(int i) {
		return getDefaultBoxX(i, false) + posX;
	}

	public int getHitTop(int i) {
		return getDefaultBoxY(i, false) + posY;
	}

	public int getHitWidth(int i) {
		return getDefaultBoxW(i, false);
	}

	public int getHitHeight(int i) {
		return getDefaultBoxH(i, false);
	}

	/**
	 * posX plus getBoxX(0), which canTarget uses as the left edge of the attacker's box;
	 * getCenterY does the same for the top.
	 */
	public int getCenterX() {
		return getBoxX(0) + posX;
	}

	public int getCenterY() {
		return getBoxY(0) + posY;
	}

	public void setPosX(int value) {
		posX = value;
	}

	public void setPosY(int value) {
		posY = value;
	}

	public void setPos(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Every type uses the same 25-pixel bar.
	 */
	private void drawStatusBar(Graphics g) {
		switch (type) {
		default:
			drawHpBar(g, barOffsetX, barOffsetY, 25);
		}
	}

	/**
	 * Drawn only when wounded. The colour slides from green through yellow to red: at 80% red =
	 * 5*20 = 100 and green 255; at 30% red 255 and green 150, with a fill of (25-2)*30/100 = 6 of
	 * 23 pixels. Out-of-range channels, as when hp is negative, skip setColor, so the fill stays
	 * black.
	 */
	private void drawHpBar(Graphics g, int offsetX, int offsetY, int width) {
		if (hp < maxHp) {
			int hpPercent = (hp * 100) / maxHp;
			int fr = 0;
			int fg = 0;
			g.setColor(0);
			g.fillRect(screenX - offsetX, screenY - offsetY, width, 4);
			if (hpPercent >= 50) {
				fr = 5 * (100 - hpPercent);
				fg = 0xFF;
			} else {
				fr = 0xFF;
				fg = 5 * hpPercent;
			}
			// hp is clamped after hpPercent was computed, so this frame's bar still uses the
			// unclamped value.
			if (hp < 0) {
				hp = 0;
			}
			if (fr >= 0 && fr <= 255 && fg >= 0 && fg <= 255) {
				g.setColor(fr, fg, 0);
			}
			g.fillRect(screenX - offsetX + 1, screenY - offsetY + 1, ((width - 2) * hpPercent) / 100, 2);
		}

	}

	/**
	 * Sets the facing and advances the walk frame even when the move fails. The tile test runs
	 * first and units are tested only if it passes. On a block the unit is snapped flush rather
	 * than left in place: for a tile in row 3 and a box top offset of -20, posY = 4*24 + 20 + 1 =
	 * 117, so the box top is 97, one pixel clear of the tile's bottom edge at 96. Returns true
	 * only when the full moveStep was taken.
	 */
	public boolean moveUp() {
		moveMode = 5;
		if (getSequence() != 0) {
			setSequence(0);// 设置朝向
		}
		nextFrame();// 设置动画
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, 0, -moveStep)) {
			if (blockedByMonsters(world.monsters, 0, -moveStep)) {
				move(0, -moveStep);
				// Clamps to a top margin of 10.
				if (getPosY() < 10) {
					setPosY(10);
				}
				return true;
			} else {
				// Flush below the blocking unit's box, which collidesWith recorded in blockY and
				// blockH.
				setPosY(blockY + blockH - getDefaultBoxY(0, false) + 1);
				return false;
			}

		} else {
			setPosY((tileY + 1) * 24 - getDefaultBoxY(0, false) + 1);
			return false;
		}
	}

	/**
	 * Same collision and snapping as moveUp over a caller-chosen distance, without changing facing
	 * or frame; handleSkill uses the step methods to lunge during a skill.
	 */
	private void stepUp(int step) {
		// 移动前检测碰撞
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, 0, -step)) {
			if (blockedByMonsters(world.monsters, 0, -step)) {
				move(0, -step);
				if (getPosY() < 10) {
					setPosY(10);
				}

			} else {
				setPosY(blockY + blockH - getDefaultBoxY(0, false) + 1);
			}
		} else {
			setPosY((tileY + 1) * 24 - getDefaultBoxY(0, false) + 1);
		}
	}

	/**
	 * Probes a 1-pixel shift only, so true does not promise that a full moveStep is free; moveUp
	 * then snaps short of the obstacle.
	 */
	private boolean canMoveUp() {
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, 0, -1)) {
			if (blockedByMonsters(world.monsters, 0, -1)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Refused while combat is locked. Snapping puts the box bottom one pixel above the obstacle:
	 * tileY*24 - (boxY + boxH) - 1 for tiles, blockY minus the same sum for units.
	 */
	public boolean moveDown() {
		if (GameWorld.isCombatLocked()) {
			return false;
		}
		moveMode = 6;
		if (getSequence() != 1) {
			setSequence(1);// 设置朝向
		}
		nextFrame();// 设置动画
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, 0, moveStep)) {
			if (blockedByMonsters(world.monsters, 0, moveStep)) {
				move(0, moveStep);
				if (getPosY() > GameWorld.maxPixelY - 5) {
					setPosY(GameWorld.maxPixelY - 5);
				}
				return true;
			} else {
				setPosY(blockY - (getDefaultBoxY(0, false) + getDefaultBoxH(0, false)) - 1);
				return false;
			}

		} else {
			setPosY(tileY * 24 - (getDefaultBoxY(0, false) + getDefaultBoxH(0, false)) - 1);
			return false;
		}
	}

	/**
	 * Does nothing while combat is locked, like moveDown.
	 */
	private void stepDown(int step) {
		if (GameWorld.isCombatLocked()) {
			return;
		}
		// 移动前检测碰撞
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, 0, step)) {
			if (blockedByMonsters(world.monsters, 0, step)) {
				move(0, step);
				if (getPosY() > GameWorld.maxPixelY - 5) {
					setPosY(GameWorld.maxPixelY - 5);
				}
			} else {
				setPosY(blockY - (getDefaultBoxY(0, false) + getDefaultBoxH(0, false)) - 1);
			}
		} else {
			setPosY(tileY * 24 - (getDefaultBoxY(0, false) + getDefaultBoxH(0, false)) - 1);
		}
	}

	private boolean canMoveDown() {
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, 0, 1)) {
			if (blockedByMonsters(world.monsters, 0, 1)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Refused while movement is locked; x is clamped to at least 20.
	 */
	public boolean moveLeft() {
		if (GameWorld.isMoveLocked()) {
			return false;
		}
		moveMode = 7;
		if (getSequence() != 2) {
			setSequence(2);// 设置朝向
		}
		nextFrame();// 设置动画
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, -moveStep, 0)) {
			if (blockedByMonsters(world.monsters, -moveStep, 0)) {
				move(-moveStep, 0);
				if (getPosX() < 20) {
					setPosX(20);
				}
				return true;
			} else {
				setPosX(blockX + blockW - getDefaultBoxX(0, false) + 1);
				return false;
			}

		} else {
			setPosX((tileX + 1) * 24 - getDefaultBoxX(0, false) + 1);
			return false;
		}
	}

	public void stepLeft(int step) {
		// 移动前检测碰撞
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, -step, 0)) {
			if (blockedByMonsters(world.monsters, -step, 0)) {
				move(-step, 0);
				if (getPosX() < 20) {
					setPosX(20);
				}
			} else {
				setPosX(blockX + blockW - getDefaultBoxX(0, false) + 1);
			}
		} else {
			setPosX((tileX + 1) * 24 - getDefaultBoxX(0, false) + 1);
		}
	}

	private boolean canMoveLeft() {
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, -1, 0)) {
			if (blockedByMonsters(world.monsters, -1, 0)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Snaps the box's right edge one pixel left of the obstacle and clamps x to
	 * GameWorld.maxPixelX.
	 */
	public boolean moveRight() {
		moveMode = 8;
		if (getSequence() != 3) {
			setSequence(3);// 设置朝向
		}
		nextFrame();// 设置动画
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, moveStep, 0)) {
			if (blockedByMonsters(world.monsters, moveStep, 0)) {
				move(moveStep, 0);
				if (getPosX() > GameWorld.maxPixelX) {
					setPosX(GameWorld.maxPixelX);
				}
				return true;
			} else {
				setPosX(blockX - (getDefaultBoxX(0, false) + getDefaultBoxW(0, false)) - 1);
				return false;
			}
		} else {
			setPosX(tileX * 24 - (getDefaultBoxX(0, false) + getDefaultBoxW(0, false)) - 1);
			return false;
		}
	}

	private void stepRight(int step) {
		// 移动前检测碰撞
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, step, 0)) {
			if (blockedByMonsters(world.monsters, step, 0)) {
				move(step, 0);
				if (getPosX() > GameWorld.maxPixelX) {
					setPosX(GameWorld.maxPixelX);
				}
			} else {
				setPosX(blockX - (getDefaultBoxX(0, false) + getDefaultBoxW(0, false)) - 1);
			}
		} else {
			setPosX(tileX * 24 - (getDefaultBoxX(0, false) + getDefaultBoxW(0, false)) - 1);
		}
	}

	/**
	 * Returns false while GameWorld.isMoveLocked() is true, before any collision probe.
	 */
	private boolean canMoveRight() {
		if (GameWorld.isMoveLocked()) {
			return false;
		}
		if (collidesWithTiles(0, GameWorld.mapCols, 0, GameWorld.mapRows, 1, 0)) {
			if (blockedByMonsters(world.monsters, 1, 0)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Moves up while that is open. When blocked, the first call only arms a detour with a random
	 * side (0 left, 1 right); later calls slide that way, flipping sides when one is blocked,
	 * until up opens or chaseLimit 2000 ms pass, after which the next blocked call re-arms it.
	 */
	public void wanderUp() {
		if (canMoveUp()) {
			if (pathing) {
				pathStartTime = 0;
				pathing = false;
			}
			moveUp();
		} else {
			if (!pathing) {
				long now = GameWorld.nowMs();
				pathStartTime = now;
				pathing = true;
				pathMode = randomRange(0, 1);
			} else {
				long now = GameWorld.nowMs();
				if (now - pathStartTime < chaseLimit) {
					if (pathMode == 0) {
						if (canMoveLeft()) {
							moveLeft();
						} else {
							pathMode = 1;
						}
					} else {
						if (canMoveRight()) {
							moveRight();
						} else {
							pathMode = 0;
						}
					}
				} else {
					pathStartTime = 0;
					pathing = false;
				}
			}
		}
	}

	/**
	 * Mirror of wanderUp for downward moves, detouring left (0) or right (1).
	 */
	public void wanderDown() {
		if (canMoveDown()) {
			if (pathing) {
				pathStartTime = 0;
				pathing = false;
			}
			moveDown();
		} else {
			if (!pathing) {
				long now = GameWorld.nowMs();
				pathStartTime = now;
				pathing = true;
				pathMode = randomRange(0, 1);
			} else {
				long now = GameWorld.nowMs();
				if (now - pathStartTime < chaseLimit) {
					if (pathMode == 0) {
						if (canMoveLeft()) {
							moveLeft();
						} else {
							pathMode = 1;
						}
					} else {
						if (canMoveRight()) {
							moveRight();
						} else {
							pathMode = 0;
						}
					}
				} else {
					pathStartTime = 0;
					pathing = false;
				}
			}
		}
	}

	/**
	 * Mirror of wanderUp for leftward moves, detouring up (0) or down (1).
	 */
	public void wanderLeft() {
		if (canMoveLeft()) {
			if (pathing) {
				pathStartTime = 0;
				pathing = false;
			}
			moveLeft();
		} else {
			if (!pathing) {
				long now = GameWorld.nowMs();
				pathStartTime = now;
				pathing = true;
				pathMode = randomRange(0, 1);
			} else {
				long now = GameWorld.nowMs();
				if (now - pathStartTime < chaseLimit) {
					if (pathMode == 0) {
						if (canMoveUp()) {
							moveUp();
						} else {
							pathMode = 1;
						}
					} else {
						if (canMoveDown()) {
							moveDown();
						} else {
							pathMode = 0;
						}
					}
				} else {
					pathStartTime = 0;
					pathing = false;
				}
			}
		}
	}

	/**
	 * Mirror of wanderLeft for rightward moves.
	 */
	public void wanderRight() {
		if (canMoveRight()) {
			if (pathing) {
				pathStartTime = 0;
				pathing = false;
			}
			moveRight();
		} else {
			if (!pathing) {
				long now = GameWorld.nowMs();
				pathStartTime = now;
				pathing = true;
				pathMode = randomRange(0, 1);
			} else {
				long now = GameWorld.nowMs();
				if (now - pathStartTime < chaseLimit) {
					if (pathMode == 0) {
						if (canMoveUp()) {
							moveUp();
						} else {
							pathMode = 1;
						}
					} else {
						if (canMoveDown()) {
							moveDown();
						} else {
							pathMode = 0;
						}
					}
				} else {
					pathStartTime = 0;
					pathing = false;
				}
			}
		}
	}

	/**
	 * Two-phase step: the first call picks a step from the offset and starts the clock, and later
	 * calls walk it for stepDurationMs (800 ms) or until blocked. dx and dy are this unit minus
	 * the target, so positive dx means the target lies to the left and mode 2 moves toward it; r
	 * of 2 or 3 gives -1, standing still on half the picks. When time runs out the unit returns to
	 * state 1 with combatMode 0.
	 */
	private void flankTarget(Monster target) {
		int dx = getPosX() - target.getPosX();
		int dy = getPosY() - target.getPosY();

		if (!stepping) {
			stepping = true;
			stepStartTime = GameWorld.nowMs();

			int r = randomRange(0, 3);
			if (dx > 0 && dy > 0) {
				switch (r) {
				case 0:
					pathMode = 2;
					break;
				case 1:
					pathMode = 0;
					break;
				default:
					pathMode = -1;
					break;
				}
			} else if (dx > 0 && dy <= 0) {
				switch (r) {
				case 0:
					pathMode = 2;
					break;
				case 1:
					pathMode = 1;
					break;
				default:
					pathMode = -1;
					break;
				}
			} else if (dx <= 0 && dy > 0) {
				switch (r) {
				case 0:
					pathMode = 3;
					break;
				case 1:
					pathMode = 0;
					break;
				default:
					pathMode = -1;
					break;
				}
			} else if (dx <= 0 && dy <= 0) {
				switch (r) {
				case 0:
					pathMode = 3;
					break;
				case 1:
					pathMode = 1;
					break;
				default:
					pathMode = -1;
					break;
				}
			}
		} else {
			long now = GameWorld.nowMs();
			if (now - stepStartTime < stepDurationMs) {
				switch (pathMode) {
				case 0:
					if (canMoveUp()) {
						moveUp();
					} else {
						stepping = false;
					}
					break;
				case 1:
					if (canMoveDown()) {
						moveDown();
					} else {
						stepping = false;
					}
					break;
				case 2:
					if (canMoveLeft()) {
						moveLeft();
					} else {
						stepping = false;
					}
					break;
				case 3:
					if (canMoveRight()) {
						moveRight();
					} else {
						stepping = false;
					}
					break;
				default:
					setFrame(0);
					break;
				}
			} else {
				stepping = false;
				combatMode = 0;
				state = 1;
			}
		}
	}

	/**
	 * Returns true when the box shifted by (x, y) overlaps no nonzero cell of collisionMap in rows
	 * rs..re-1 and columns cs..ce-1, and false on the first overlap, recording that cell in tileX
	 * and tileY for the move methods to snap against. Cells are 24 pixels square, and callers pass
	 * the whole map, so each call scans every cell.
	 */
	public boolean collidesWithTiles(int cs, int ce, int rs, int re, int x, int y) {
		for (int row = rs; row < re; row++) {
			for (int col = cs; col < ce; col++) {
				if (GameWorld.collisionMap[row][col] != 0) {
					// 格子与偏移后的碰撞盒是否相交
					if (intersects(col * 24, row * 24, 24, 24, getHitLeft(0) + x, getHitTop(0) + y, getHitWidth(0),
							getHitHeight(0))) {
						// 存在碰撞，记录格子坐标
						tileX = col;
						tileY = row;
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * True means the path is clear: drops (negative spawnId), this unit and dying units are
	 * skipped. On the first overlap the blocker's box is left in blockX..blockH and blockedBy
	 * becomes 1 or 2 if it is the companion or camp unit; nothing here resets blockedBy when the
	 * path is clear.
	 */
	private boolean blockedByMonsters(Monster[] monsters, int x, int y) {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].spawnId < 0 || monsters[i] == this || monsters[i].state == 11) {
				continue;
			}
			if (!collidesWith(monsters[i], x, y)) {

				if (monsters[i] == GameWorld.companion) {
					blockedBy = 1;
				} else if (monsters[i] == world.campMonster) {
					blockedBy = 2;
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first unit with negative spawnId overlapping this box shifted by (x, y), or
	 * null; the overlap also stores that unit's box in blockX..blockH.
	 */
	public Monster findCorpse(Monster[] monsters, int x, int y) {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].spawnId < 0) {
				if (!collidesWith(monsters[i], x, y)) {
					return monsters[i];
				}
			}
		}
		return null;
	}

	/**
	 * False when the shifted boxes overlap, true when apart; only the overlap case writes the
	 * block fields.
	 */
	public boolean collidesWith(Monster sprite, int x, int y) {
		if (intersects(sprite.getHitLeft(0), sprite.getHitTop(0), sprite.getHitWidth(0), sprite.getHitHeight(0),
				getHitLeft(0) + x, getHitTop(0) + y, getHitWidth(0), getHitHeight(0))) {
			blockX = sprite.getHitLeft(0);
			blockY = sprite.getHitTop(0);
			blockW = sprite.getHitWidth(0);
			blockH = sprite.getHitHeight(0);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Tests the target's box 1 against this unit's box 0. On a hit it puts the target into state
	 * 10, saving its prior state into moveMode unless it was already reacting, so the target's own
	 * update runs updateIdleCycle. A sprite with no parts never hits.
	 */
	private boolean canTarget(Monster sprite) {
		if (getPartCount() == 0) {
			return false;// 空动画
		}
		if (intersects(sprite.getHitLeft(1), sprite.getHitTop(1), sprite.getHitWidth(1), sprite.getHitHeight(1),
				getCenterX(), getCenterY(), getBoxW(0), getBoxH(0))) {
			if (sprite.state != 10) {
				sprite.moveMode = sprite.state;// 记住上一动作
			}
			sprite.state = 10;// 受击
			return true;
		} else {
			return false;
		}
	}

	/**
	 * level*per + base, tripled when the multiplier is 1; a level-10 kill with per 5 and base 5
	 * gives 55, or 165 tripled.
	 */
	public int expReward(Monster s, int per, int base, byte multiplier) {
		int ret = s.level * per + base;
		if (multiplier == 1) {
			return ret *= 3;
		} else {
			return ret;
		}
	}

	/**
	 * Credits GameWorld.player and the companion whichever unit landed the blow. The player is
	 * paid through expReward with GameCanvas.expMultiplier and stops earning at level 60; the
	 * companion gets the unmultiplied sum and stops at 80. Types with no case give nothing but
	 * still run the level checks.
	 */
	private void grantKillReward(Monster s) {
		switch (s.getType()) {
		case 3:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 5, 5, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 5 + 5;
				}
			}
			break;
		case 7:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 5, 5, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 5 + 5;
				}
			}
			break;
		case 8:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 5, 10, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 5 + 10;
				}
			}
			break;
		case 9:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 4, 10, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 7 + 15;
				}
			}
			break;
		case 11:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 4, 6, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 6 + 16;
				}
			}
			break;
		case 13:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 5, 5, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 5 + 5;
				}
			}
			break;
		case 14:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 6, 24, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 6 + 24;
				}
			}
			break;
		case 15:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 4, 17, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 4 + 17;
				}
			}
			break;
		case 16:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 7, 30, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 7 + 30;
				}
			}
			break;
		case 17:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 4, 8, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 5 + 30;
				}
			}
			break;
		case 18:
			if (GameWorld.player.level < 60) {
				GameWorld.player.exp += expReward(s, 5, 300, GameCanvas.expMultiplier);
			}
			if (GameWorld.companion != null) {
				if (GameWorld.companion.level < 80) {
					GameWorld.companion.exp += s.level * 5 + 300;
				}
			}
		break;
		}
		// At most one level per kill, and exp is not spent: level L needs exp above 40L² - 10L +
		// 20, so level 5 needs more than 970. applyBaseStats then refills hp and energy.
		if (GameWorld.player.exp > 40 * GameWorld.player.level * GameWorld.player.level
				- 10 * GameWorld.player.level + 20) {
			GameWorld.player.level++;
			if (GameWorld.player.level > 60) {
				GameWorld.player.level = 60;
			}
			applyBaseStats(GameWorld.player);
		}
		if (GameWorld.companion != null) {
			if (GameWorld.companion.exp > 40 * GameWorld.companion.level * GameWorld.companion.level
					- 10 * GameWorld.companion.level + 20) {
				GameWorld.companion.level++;
				if (GameWorld.companion.level > 80) {
					GameWorld.companion.level = 80;
				}
				applyCompanionStats(GameWorld.companion);
			}
		}
	}

	/**
	 * Recomputes stats from m.level plus equipment, then refills hp and energy. Each occupied row
	 * holds n = row[1], then n attribute kinds, then n matching bonuses; kinds 1..5 add to
	 * defense, attack, maxHp, maxEnergy and critRate. For the row {1, 2, 3, 2, 50, 8}, n = 2, so
	 * kind 3 adds 50 maxHp and kind 2 adds 8 attack. The same global slots apply to whichever unit
	 * is passed.
	 */
	public static void applyBaseStats(Monster m) {
		m.moveStep = 10;
		m.attack = 20 + m.level * 10;
		m.maxHp = 500 + m.level * 100;
		m.maxEnergy = 200 + m.level * 60;
		m.actionDuration = 500;
		m.critRate = m.level >> 4;
		m.defense = m.level;

		// 按装备的属性类型累加加成值
		for (int i = 0; i < MercenaryListPanel.slots.length; i++) {
			if (MercenaryListPanel.slots[i][0] != 0) {
				for (int j = 0; j < MercenaryListPanel.slots[i][1]; j++) {
					if (MercenaryListPanel.slots[i][2 + j] == 3) {
						m.maxHp += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
					if (MercenaryListPanel.slots[i][2 + j] == 2) {
						m.attack += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
					if (MercenaryListPanel.slots[i][2 + j] == 4) {
						m.maxEnergy += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
					if (MercenaryListPanel.slots[i][2 + j] == 5) {
						m.critRate += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
					if (MercenaryListPanel.slots[i][2 + j] == 1) {
						m.defense += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
				}
			}
		}
		m.hp = m.maxHp;
		m.energy = m.maxEnergy;
	}

	/**
	 * Same recomputation as applyBaseStats but keeps current hp and energy, lowering them only
	 * when above the new maxima.
	 */
	public void refreshStats(Monster m) {
		m.moveStep = 10;
		m.attack = 20 + m.level * 10;
		m.maxHp = 500 + m.level * 100;
		m.maxEnergy = 200 + m.level * 60;
		m.actionDuration = 500;
		m.critRate = m.level >> 4;
		m.defense = m.level;

		// 按装备的属性类型累加加成值
		for (int i = 0; i < MercenaryListPanel.slots.length; i++) {
			if (MercenaryListPanel.slots[i][0] != 0) {
				for (int j = 0; j < MercenaryListPanel.slots[i][1]; j++) {
					if (MercenaryListPanel.slots[i][2 + j] == 3) {
						m.maxHp += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
					if (MercenaryListPanel.slots[i][2 + j] == 2) {
						m.attack += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
					if (MercenaryListPanel.slots[i][2 + j] == 4) {
						m.maxEnergy += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
					if (MercenaryListPanel.slots[i][2 + j] == 5) {
						m.critRate += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
					if (MercenaryListPanel.slots[i][2 + j] == 1) {
						m.defense += MercenaryListPanel.slots[i][2 + MercenaryListPanel.slots[i][1]
								+ j];
					}
				}
			}
		}
		if (m.hp > m.maxHp) {
			m.hp = m.maxHp;
		}
		if (m.energy > m.maxEnergy) {
			m.energy = m.maxEnergy;
		}
	}

	/** 攻击范围内的敌对单位 */
	private void attackEnemies(int power) {
		// Hits every hostile unit canTarget reports (positive type other than 1, not allied,
		// alive, sequence below 12), so one call can damage several units, and a unit overlapping
		// across frames is hit on each. Example: power 100 and attack 100 give variance (-100)>>3
		// = -13 up to 100>>3 = 12; a normal roll of +5 against defense 30 deals 75. A crit doubles
		// power first, and critRate 0 still crits on a roll of 0.
		if (GameWorld.isCombatLocked()) {
			return;
		}
		for (int i = 0; i < world.monsters.length; i++) {
			Monster b = world.monsters[i];
			if (b.type != 1 && b.type > 0 && !b.allied && b.getSequence() < 12 && b.hp > 0 && canTarget(b)) {
				int damage = power;
				if (randomRange(0, 100) <= critRate) {
					damage = power * 2 + randomRange(-attack >> 3, attack >> 3);// 暴击
				} else {
					damage += randomRange(-attack >> 3, attack >> 3);
				}
				damage -= b.defense;// 减伤
				if (damage < 1) {
					damage = 1;// 最小伤害
				}
				// The popup is stored on this attacker's list, placed at the target's bar offset.
				if (b.state != 11) {
					if (b.hp > 0) {
						NumberSprite projectile = new NumberSprite(this, numberImage, damage,
								b.getPosX() - barOffsetX, b.getPosY() - barOffsetY);
						projectiles = appendProjectile(projectiles, projectile);
					}
				}
				b.hp -= damage;
				// Kills fix hp at 0, award exp and drop loot at this attacker's position: types
				// 12, 14, 16 and 18 fill a 3x3 grid, others roll a single drop.
				if (b.hp <= 0) {
					b.hp = 0;
					b.state = 11;
					grantKillReward(b);
					int deadType = b.getType();
					if ((deadType == 14 | deadType == 16 | deadType == 18 | deadType == 12)) {
						spawnDrops(deadType);
					} else {
						spawnDrop(deadType);
					}
				}
			}
		}
	}

	/** 攻击范围内的玩家及友方单位 */
	private void attackAll(int power) {
		// By operator precedence the filter is (player and sequence below 13) or allied, evaluated
		// without short-circuit. Damage is worked out as in attackEnemies, but hp is not checked
		// first, and a kill only sets hp 0 and state 11, with no reward or drops.
		for (int i = 0; i < world.monsters.length; i++) {
			Monster b = world.monsters[i];
			if (b.type == 1 & b.getSequence() < 13 | b.allied) {
				if (canTarget(b)) {
					int damage = power;
					if (randomRange(0, 100) <= critRate) {
						damage = power * 2 + randomRange(-attack >> 3, attack >> 3);// 暴击
					} else {
						damage += randomRange(-attack >> 3, attack >> 3);
					}
					damage -= b.defense;// 减伤
					if (damage < 1) {
						damage = 1;// 最小伤害
					}
					if (b.state != 11) {
						if (b.hp > 0) {
							NumberSprite projectile = new NumberSprite(this, numberImage, damage,
									b.getPosX() - barOffsetX, b.getPosY() - barOffsetY);
							projectiles = appendProjectile(projectiles, projectile);
						}
					}
					b.hp -= damage;
					if (b.hp <= 0) {
						b.hp = 0;
						b.state = 11;
					}
				}
			}
		}
	}

	/** 按状态执行动作 */
	public void updateAi() {
		// Dispatcher without detours: a move state takes one raw step per call, attacks run
		// through attackPhase, and idle settles the pose.
		switch (state) {
		case 1: // 待机
			updateMovement();
			break;
		case 5: // 上
			moveUp();
			break;
		case 6: // 下
			moveDown();
			break;
		case 7: // 左
			moveLeft();
			break;
		case 8: // 右
			moveRight();
			break;
		case 9: // 攻击
			updateAttackPhase();
			break;
		case 10: // 受击
			updateIdleCycle();
			break;
		}
	}

	/** 按状态执行带绕行的移动 */
	public void updateState() {
		// Like updateAi but with detouring moves, idle running flankTarget around the player, and
		// no attack branch; does nothing while movement is locked.
		if (GameWorld.isMoveLocked()) {
			return;
		}
		switch (state) {
		case 1: // 待机
			flankTarget(GameWorld.player);
			break;
		case 5: // 上
			wanderUp();
			break;
		case 6: // 下
			wanderDown();
			break;
		case 7: // 左
			wanderLeft();
			break;
		case 8: // 右
			wanderRight();
			break;
		case 10: // 受击
			updateIdleCycle();
			break;
		}
	}

	/** 攻击 */
	private void updateAttackPhase() {
		// A phase's first call only switches to its sequence and returns, so frames and damage
		// start on the next call. Phases 1-4 end after frame 3 at base power, 5-8 after frame 7 at
		// attack + attack/8, and 9-12 at frame 11 at attack + attack/4 + 5; with attack 80 those
		// are 80, 90 and 105. Ending restores the facing in combo, returns to state 1 and stamps
		// actionStartTime.
		if (GameWorld.isMoveLocked()) {
			return;
		}
		// 先切换到对应的攻击动画
		switch (attackPhase) {
		case 1:
		case 5:
		case 9:
			if (getSequence() != 4) {
				setSequence(4);
				return;
			}
			break;
		case 2:
		case 6:
		case 10:
			if (getSequence() != 5) {
				setSequence(5);
				return;
			}
			break;
		case 3:
		case 7:
		case 11:
			if (getSequence() != 6) {
				setSequence(6);
				return;
			}
			break;
		case 4:
		case 8:
		case 12:
			if (getSequence() != 7) {
				setSequence(7);
				return;
			}
			break;
		case 13:
			// Skill sequences are offset by the facing in combo, so facing left (2) in phase 14
			// plays 19; phase 15 plays 21 whatever the facing.
			if (getSequence() != combo + 13) {
				setSequence(combo + 13);
				return;
			}
			break;
		case 14:
			if (getSequence() != combo + 17) {
				setSequence(combo + 17);
				return;
			}
			break;
		case 15:
			if (getSequence() != 21) {
				setSequence(21);
				return;
			}
			break;
		case 16:
			if (getSequence() != combo + 22) {
				setSequence(combo + 22);
				return;
			}
			break;
		case 17:
			if (getSequence() != combo + 26) {
				setSequence(combo + 26);
				return;
			}
			break;
		}
		switch (attackPhase) {
		case 1:
		case 2:
		case 3:
		case 4:
			nextFrame();
			attackEnemies(attack);
			if (getFrame() > 3) {
				setSequence(combo);
				state = 1;
				attackPhase = 0;
				combo = 0;
				firstFrame = false;
				long now = GameWorld.nowMs();
				actionStartTime = now;
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			nextFrame();
			attackEnemies(attack + (attack >> 3));// 伤害提高1/8
			if (getFrame() > 7) {
				setSequence(combo);
				state = 1;
				attackPhase = 0;
				combo = 0;
				firstFrame = false;
				long now = GameWorld.nowMs();
				actionStartTime = now;
			}
			break;
		case 9:
		case 10:
		case 11:
		case 12:
			nextFrame();
			attackEnemies(attack + (attack >> 2) + 5);
			if (getFrame() >= 11) {
				setSequence(combo);
				state = 1;
				attackPhase = 0;
				combo = 0;
				firstFrame = false;
				long now = GameWorld.nowMs();
				actionStartTime = now;
			}
			break;
		case 13:
			// The end check runs before nextFrame and the hit, so the finishing call still
			// advances a frame and deals damage on the restored sequence; phases 14-17 hit for
			// 2*attack + attack/4, 180 at attack 80.
			if (getFrame() >= getFrameCount() - 1) {
				setSequence(combo);
				state = 1;
				attackPhase = 0;
				combo = 0;
				firstFrame = false;
				long now = GameWorld.nowMs();
				actionStartTime = now;
			}
			nextFrame();
			attackEnemies(attack + (attack >> 2));
			break;
		case 14:
			if (getFrame() >= getFrameCount() - 1) {
				setSequence(combo);
				state = 1;
				attackPhase = 0;
				combo = 0;
				firstFrame = false;
				long now = GameWorld.nowMs();
				actionStartTime = now;
			}
			nextFrame();
			attackEnemies(2 * attack + (attack >> 2));
			break;
		case 15:
			if (getFrame() >= getFrameCount() - 1) {
				setSequence(combo);
				state = 1;
				attackPhase = 0;
				combo = 0;
				firstFrame = false;
				long now = GameWorld.nowMs();
				actionStartTime = now;
			}
			nextFrame();
			attackEnemies(2 * attack + (attack >> 2));
			break;
		case 16:
			if (getFrame() >= getFrameCount() - 1) {
				setSequence(combo);
				state = 1;
				attackPhase = 0;
				combo = 0;
				firstFrame = false;
				long now = GameWorld.nowMs();
				actionStartTime = now;
			}
			nextFrame();
			attackEnemies(2 * attack + (attack >> 2));
			break;
		case 17:
			if (getFrame() >= getFrameCount() - 1) {
				setSequence(combo);
				state = 1;
				attackPhase = 0;
				combo = 0;
				firstFrame = false;
				long now = GameWorld.nowMs();
				actionStartTime = now;
			}
			nextFrame();
			attackEnemies(2 * attack + (attack >> 2));
			break;
		default:
			setSequence(combo);
			state = 1;
			attackPhase = 0;
			combo = 0;
			firstFrame = false;
			long now = GameWorld.nowMs();
			actionStartTime = now;
			break;
		}
	}

	/**
	 * The first call of a reaction saves the current sequence, unless it is already a reaction
	 * sequence 8-11, and shows the reaction facing the same way, with up, down, left and right
	 * mapping to 8, 9, 10 and 11. After phaseDuration (500 ms) the unit returns to state 1, resets
	 * attackPhase and firstFrame, and turns the reaction back into facing 0-3.
	 */
	private void updateIdleCycle() {
		if (phaseStart) {
			// 记住受击前的动画
			if (getSequence() == 8 || getSequence() == 9 || getSequence() == 10 || getSequence() == 11) {

			} else {
				savedAction = getSequence();
			}

			phaseStart = false;
			long now = GameWorld.nowMs();
			phaseTime = now;
			switch (savedAction) {
			case 0:
			case 4:
			case 13:
			case 17:
			case 22:
			case 26:
				setSequence(8);
				break;
			case 1:
			case 5:
			case 14:
			case 18:
			case 21:
			case 23:
			case 27:
				setSequence(9);
				break;
			case 2:
			case 6:
			case 15:
			case 19:
			case 24:
			case 28:
				setSequence(10);
				break;
			case 3:
			case 7:
			case 16:
			case 20:
			case 25:
			case 29:
				setSequence(11);
				break;
			}
		} else {
			long now = GameWorld.nowMs();
			// 受击持续时间
			if (now - phaseTime > phaseDuration) {
				phaseStart = true;
				phaseTime = 0;
				state = 1;
				firstFrame = true;
				attackPhase = 0;
				firstFrame = true;
				// 还原朝向
				switch (getSequence()) {
				case 8:
					setSequence(0);
					break;
				case 9:
					setSequence(1);
					break;
				case 10:
					setSequence(2);
					break;
				case 11:
					setSequence(3);
					break;
				}
			}
		}
	}

	/**
	 * Settles the idle pose from moveMode: after a move the walk freezes on frame 0, after an
	 * attack (9) the attack or skill sequence turns back into facing 0-3, and any other value also
	 * freezes on frame 0.
	 */
	private void updateMovement() {
		switch (moveMode) {
		case 5: // 上
		case 6: // 下
		case 7: // 左
		case 8: // 右
			setFrame(0);
			break;
		case 9: // 攻击
			// 由攻击动画还原为朝向
			switch (getSequence()) {
			case 4:
			case 13:
			case 17:
			case 22:
			case 26:
				setSequence(0);
				break;
			case 5:
			case 14:
			case 18:
			case 21:
			case 23:
			case 27:
				setSequence(1);
				break;
			case 6:
			case 19:
			case 15:
			case 24:
			case 28:
				setSequence(2);
				break;
			case 7:
			case 20:
			case 16:
			case 25:
			case 29:
				setSequence(3);
				break;
			}
			break;
		default:
			// 待机
			setFrame(0);
			break;
		}
	}

	/** 面对目标 */
	public void faceTarget(Monster monster) {
		faceTowards(monster.getPosX(), monster.getPosY());
	}
	
	/** 面对某点 */
	public void faceTowards(int targetX, int targetY) {
		// Within 48 pixels on both axes the unit stops (state 1). Otherwise it picks a move state
		// along the longer axis of the offset self minus target; dx = 100 and dy = -30 give state
		// 7, left. That state holds until the offset on that axis falls back within 48 or 1000 ms
		// pass, then it picks again. Only state is set; updateState carries out the move.
		final int range = 48;
		int dx = getPosX() - targetX;
		int dy = getPosY() - targetY;
		if (Math.abs(dx) <= range && Math.abs(dy) <= range) {
			if (turning) {
				turning = false;
				turnStartTime = 0;
			}
			state = 1;// 停止移动
		} else {
			if (stepping) {
				stepping = false;
				stepStartTime = 0;
			}
			if (!turning) {
				long now = GameWorld.nowMs();
				turnStartTime = now;
				turning = true;
				// 朝移动方向
				if (Math.abs(dx) >= Math.abs(dy)) {
					if (dx > range) {
						state = 7;
					} else if (dx < -range) {
						state = 8;// 右
					}
				} else {
					if (dy > range) {
						state = 5;// 上
					} else if (dy < -range) {
						state = 6;// 下
					}
				}
			} else {
				switch (state) {
				case 5:
					if (dy < range) {
						turning = false;
						turnStartTime = 0;
						return;
					}

					break;
				case 6:
					if (dy > -range) {
						turning = false;
						turnStartTime = 0;
						return;
					}
					break;
				case 7:
					if (dx < range) {
						turning = false;
						turnStartTime = 0;
						return;
					}
					break;
				case 8:
					if (dx > -range) {
						turning = false;
						turnStartTime = 0;
						return;
					}
					break;
				}
				long now = GameWorld.nowMs();
				if (now - turnStartTime > 1000) {
					turning = false;
					turnStartTime = 0;
				}
			}
		}
	}

	/** 每帧更新（同伴与领队） */
	public void tickAi() {
		// Dying units switch to sequence 12 and are removed once draw has counted deadTick past
		// 12. Type 2 releases and clears GameWorld.companion; any other type clears campMonster
		// and calls MercenaryCampScreen.saveProgress(-1).
		if (state == 11) {
			if (getSequence() != 12) {
				setSequence(12);
			}
			if (deadTick > 12) {
				deadTick = 0;
				if (type == 2) {
					if (GameWorld.companion != null) {
						world.releaseCompanion();
					}
					world.removeMonster(this);
					GameWorld.companion = null;
				} else {
					world.removeMonster(this);
					world.campMonster = null;
					MercenaryCampScreen.saveProgress(-1);
				}
			}
			return;
		}
		// A found target puts the unit in state 9 and stays in the target field for later calls;
		// without one the unit walks toward the player through faceTarget and updateState. A hit
		// reaction only runs its timer.
		if (state != 10) {
			if (state != 9) {
				target = findTarget();
				if (target != null) {
					state = 9;
				}
			}
			if (state == 9) {
				engageTarget(target);
			} else {
				if (!(state == 9 || state == 10)) {
					faceTarget(GameWorld.player);
					updateState();
				}
			}
		} else {
			if (state == 10) {
				updateIdleCycle();
			}
		}
	}

	public void tickAiLite() {
		// Same flow as tickAi for other units, but with random wandering instead of following the
		// player, nothing at all while combat is locked, and removal without side effects or
		// resetting deadTick.
		if (GameWorld.isCombatLocked()) {
			return;
		}
		// 死亡状态处理
		if (state == 11) {
			if (getSequence() != 12)
				setSequence(12);
			if (deadTick > 12) {
				world.removeMonster(this);
			}
			return;
		}
		if (state != 10) {
			// 寻找目标，如果有则进入攻击状态
			if (state != 9) {
				target = findTarget();
				if (target != null) {
					state = 9; // 进入攻击状态
				}
			}
			// 攻击或巡逻逻辑
			if (state == 9) {
				engageTarget(target);
			} else if (state != 9 && state != 10) {
				wander(); // 随机巡逻
			}
		} else {
			updateIdleCycle();
		}
	}

	/** 漫游 */
	private void wander() {
		// Picks pathMode 0..6 per step: 0-3 walk up, down, left or right and 4-6 stand, so the
		// unit idles on 3 picks in 7. A step lasts stepDurationMs (800 ms) or until blocked.
		if (!stepping) {
			stepping = true;
			stepStartTime = GameWorld.nowMs();
			pathMode = randomRange(0, 6);
		} else {
			long now = GameWorld.nowMs();
			if (now - stepStartTime < stepDurationMs) {
				switch (pathMode) {
				case 0:
					if (canMoveUp()) {
						moveUp();
					} else {
						stepping = false;
					}
					break;
				case 1:
					if (canMoveDown()) {
						moveDown();
					} else {
						stepping = false;
					}
					break;
				case 2:
					if (canMoveLeft()) {
						moveLeft();
					} else {
						stepping = false;
					}
					break;
				case 3:
					if (canMoveRight()) {
						moveRight();
					} else {
						stepping = false;
					}
					break;
				default:
					setFrame(0);
					break;
				}
			} else {
				stepping = false;
			}
		}
	}

	/**
	 * Returns the first match in world.monsters order, not the nearest, inside a square window
	 * tested per axis. Hostile units look within aggroRange 100 for a live unit of another type
	 * that is the player or allied; type 3 considers only the player. Allied units look within 50
	 * for a live hostile unit with positive type other than the player.
	 */
	private Monster findTarget() {
		int dx = 0;
		int dy = 0;
		if (!allied) {
			if (type != 3) {
				for (int i = 0; i < world.monsters.length; i++) {
					if (world.monsters[i].type != type && world.monsters[i].hp > 0 && (world.monsters[i].type == 1
							|| world.monsters[i].allied)) {
						dx = getPosX() - world.monsters[i].getPosX();
						dy = getPosY() - world.monsters[i].getPosY();
						if (Math.abs(dx) <= aggroRange && Math.abs(dy) <= aggroRange) {
							return world.monsters[i];
						}
					}
				}
				return null;
			} else {
				for (int i = 0; i < world.monsters.length; i++) {
					if (world.monsters[i].type != type) {
						if (world.monsters[i].hp > 0) {
							if (world.monsters[i].type == 1) {
								dx = getPosX() - world.monsters[i].getPosX();
								dy = getPosY() - world.monsters[i].getPosY();
								if (Math.abs(dx) <= aggroRange && Math.abs(dy) <= aggroRange) {
									return world.monsters[i];
								}
							}
						}
					}
				}
				return null;
			}
		} else {
			int dist = 50;
			for (int i = 0; i < world.monsters.length; i++) {
				if (world.monsters[i].hp > 0 & world.monsters[i] != this) {
					if (world.monsters[i].type > 0) {
						if (world.monsters[i].type != 1) {
							if (!world.monsters[i].allied) {
								dx = getPosX() - world.monsters[i].getPosX();
								dy = getPosY() - world.monsters[i].getPosY();
								if (Math.abs(dx) <= dist && Math.abs(dy) <= dist) {
									return world.monsters[i];
								}
							}
						}
					}
				}
			}
			return null;
		}
	}

	public void wanderStep() {
		wander();
	}

	/** 战斗逻辑 */
	private void engageTarget(Monster s) {
		// Type 2 and the listed types can use skills; all others go through actByPhase, which
		// turns a skill pick into following.
		switch (type) {
		case 2:
			dispatchCombat(s);
			break;
		case 3:
		case 9:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			actByCombatPhase(s);
			break;
		case 7:
		case 8:
		case 10:
		case 11:
		case 13:
		case 15:
			actByPhase(s);
			break;
		default:
			actByPhase(s);
			break;
		}
	}

	/** 脱离战斗 */
	private void checkLeash(Monster tgt) {
		// Leaving leashRange (200) on either axis ends the engagement with state 1 and combatMode
		// 0, so the next tick searches afresh.
		int dx = getPosX() - tgt.getPosX();
		int dy = getPosY() - tgt.getPosY();
		if (Math.abs(dx) > leashRange | Math.abs(dy) > leashRange) {
			state = 1;
			combatMode = 0;
		}
	}

	/** 选择动作 */
	private void chooseAction(Monster t) {
		// Far away, beyond 40 on either axis, the unit approaches with the detouring wander moves,
		// keeping one direction in facing until it crosses 40 on that axis or 1000 ms pass. Close
		// by but off by more than 10 on both axes, it slides to line up; with the target 20 right
		// and 20 below (dx = dy = -20) it tries down first, then right. Once lined up it faces the
		// target and picks a combat mode.
		if (GameWorld.isCombatLocked()) {
			return;
		}
		// 距离超过此值时先靠近目标
		final int aggroThreshold = 40;
		int dx = getPosX() - t.getPosX();
		int dy = getPosY() - t.getPosY();
		if (Math.abs(dx) > aggroThreshold | Math.abs(dy) > aggroThreshold) {
			if (stepping) {
				stepping = false;
				stepStartTime = 0;
			}
			if (!turning) {
				long now = GameWorld.nowMs();
				turnStartTime = now;
				turning = true;
				// 朝移动方向
				if (Math.abs(dx) >= Math.abs(dy)) {
					if (dx > aggroThreshold) {
						facing = 7;
					} else if (dx < -aggroThreshold) {
						facing = 8;
					}
				} else {
					if (dy > aggroThreshold) {
						facing = 5;
					} else if (dy < -aggroThreshold) {
						facing = 6;
					}
				}
			} else {
				switch (facing) {
				case 5:
					wanderUp();
					if (dy < aggroThreshold) {
						turning = false;
						turnStartTime = 0;
						return;
					}
					break;
				case 6:
					wanderDown();
					if (dy > -aggroThreshold) {
						turning = false;
						turnStartTime = 0;
						return;
					}
					break;
				case 7:
					wanderLeft();
					if (dx < aggroThreshold) {
						turning = false;
						turnStartTime = 0;
						return;
					}

					break;
				case 8:
					wanderRight();
					if (dx > -aggroThreshold) {
						turning = false;
						turnStartTime = 0;
						return;
					}
					break;
				}
				long now = GameWorld.nowMs();
				if (now - turnStartTime > 1000) {
					turning = false;
					turnStartTime = 0;
				}
			}
		} else {
			if (dx < -10 && dy < -10) {// 左上方向
				if (canMoveDown()) {
					moveDown();
				} else if (canMoveRight()) {
					moveRight();
				} else {
					wanderDown();
				}
			} else if (dx < -10 && dy > 10) {// 左下方向
				if (canMoveRight()) {
					moveRight();
				} else if (canMoveUp()) {
					moveUp();
				} else {
					wanderUp();
				}
			} else if (dx > 10 && dy > 10) {// 右下方向
				if (canMoveUp()) {
					moveUp();
				} else if (canMoveLeft()) {
					moveLeft();
				} else {
					wanderUp();
				}
			} else if (dx > 10 && dy < -10) {// 右上方向
				if (canMoveLeft()) {
					moveLeft();
				} else if (canMoveDown()) {
					moveDown();
				} else {
					wanderDown();
				}
			} else {// 已靠近目标，转向并选择战斗方式
				if (turning) {
					turning = false;
					turnStartTime = 0;
				}
				// Facings are 0 up, 1 down, 2 left, 3 right; dx of -10 or less means the target is
				// to the right, so 3. With every offset inside 10 the facing is left unchanged.
				if (dx <= -10) {
					setSequence(3);
				} else if (dy <= -10) {
					setSequence(1);
				} else if (dx >= 10) {
					setSequence(2);
				} else if (dy >= 10) {
					setSequence(0);
				}
				// Skill-capable types charge on 1 pick in 5 and use the skill otherwise; the rest
				// take randomRange(0, 5): 0 skill, 1 follow, 2-5 charge.
				switch (type) {
				case 2:
				case 14:
				case 16:
				case 18:
				case 19:
				case 20:
					if (randomRange(0, 4) == 0) {
						combatMode = 1;// 冲锋
					} else {
						combatMode = 2;// 技能
					}
					break;
				default:
					int r = randomRange(0, 5);
					if (r == 0) {
						combatMode = 2;// 技能
					} else if (r == 1) {
						combatMode = 3;// 追击
					} else {
						combatMode = 1;// 冲锋
					}
					break;
				}
			}
		}
	}

	/** 普通追击 */
	private void followPath(Monster s) {
		// Same step picking as flankTarget, but each step runs for moveDurationMs (1000 ms); when
		// time runs out combatMode returns to 0 so chooseAction picks again.
		int dx = getPosX() - s.getPosX();
		int dy = getPosY() - s.getPosY();
		if (!stepping) {
			stepping = true;
			stepStartTime = GameWorld.nowMs();
			int r = randomRange(0, 3);
			if (dx > 0 && dy > 0) {
				switch (r) {
				case 0:
					pathMode = 2;
					break;
				case 1:
					pathMode = 0;
					break;
				default:
					pathMode = -1;
					break;
				}
			} else if (dx > 0 && dy <= 0) {
				switch (r) {
				case 0:
					pathMode = 2;
					break;
				case 1:
					pathMode = 1;
					break;
				default:
					pathMode = -1;
					break;
				}
			} else if (dx <= 0 && dy > 0) {
				switch (r) {
				case 0:
					pathMode = 3;
					break;
				case 1:
					pathMode = 0;
					break;
				default:
					pathMode = -1;
					break;
				}
			} else if (dx <= 0 && dy <= 0) {
				switch (r) {
				case 0:
					pathMode = 3;
					break;
				case 1:
					pathMode = 1;
					break;
				default:
					pathMode = -1;
					break;
				}
			}
		} else {
			long now = GameWorld.nowMs();
			if (now - stepStartTime < moveDurationMs) {
				switch (pathMode) {
				case 0:
					if (canMoveUp()) {
						moveUp();
					} else {
						stepping = false;
					}
					break;
				case 1:
					if (canMoveDown()) {
						moveDown();
					} else {
						stepping = false;
					}
					break;
				case 2:
					if (canMoveLeft()) {
						moveLeft();
					} else {
						stepping = false;
					}
					break;
				case 3:
					if (canMoveRight()) {
						moveRight();
					} else {
						stepping = false;
					}
					break;
				default:
					setFrame(0);
					break;
				}
			} else {
				stepping = false;
				combatMode = 0;
				state = 1;
			}
		}
	}

	/** 冲锋 */
	private void chargeTarget(Monster s) {
		// The first call saves the facing into combo and starts the wind-up clock. After
		// actionDuration ms it switches to attack sequence combo + 4 (facing left, 2, plays 6),
		// and from then on each call advances a frame and deals damage. Chargers stop at frame
		// chargeThreshold (4) on 3 picks in 4. Ending switches to follow mode 3 and checks the
		// leash.
		if (firstFrame) {
			combo = getSequence();
			setFrame(0);
			actionStartTime = GameWorld.nowMs();
			firstFrame = false;
		} else {
			long now = GameWorld.nowMs();
			if (now - actionStartTime > actionDuration) {
				// 播放攻击动画
				if (getSequence() != combo + 4) {
					setFrame(0);
					setSequence(combo + 4);
					return;
				}
				// 到达指定帧时有3/4概率提前结束
				if (charger) {
					if (getFrame() == chargeThreshold) {
						if (randomRange(0, 3) != 0) {
							combatMode = 3;
							firstFrame = true;
							setSequence(combo);
							setFrame(0);
							checkLeash(s);
							return;
						}
					}
				}
				// 动画播放完毕
				if (getFrame() >= getFrameCount() - 1) {
					combatMode = 3;
					firstFrame = true;
					setSequence(combo);
					setFrame(0);
					checkLeash(s);
					return;
				}
				nextFrame();
				if (!allied) {
					// Hostile units hit the player side for attack - 2*defense, 928 - 70 = 858 for
					// the type-18 example; allied ones hit enemies for 1.5 times attack, 76
					// becoming 114.
					attackAll(attack - defense * 2);
				} else {
					attackEnemies(attack + (attack >> 1));
				}
			}
		}
	}

	/** 技能 */
	private void handleSkill(Monster s) {
		// Like chargeTarget but with a wind-up 100 ms longer and a random variant: the sequence is
		// combo + 13 + 4*comboIndex, so facing down (1) with variant 2 plays 22. Each frame the
		// unit also lunges 7 pixels toward its facing through the step methods, which snap against
		// obstacles.
		if (firstFrame) {
			combo = getSequence();
			setFrame(0);
			actionStartTime = GameWorld.nowMs();
			firstFrame = false;
			comboIndex = randomRange(0, attackType);// 随机选择技能动画
		} else {
			long now = GameWorld.nowMs();
			if (now - actionStartTime > actionDuration + 100) {// 慢于普通攻击
				// 播放技能动画
				if (getSequence() != combo + 13 + (4 * comboIndex)) {
					setSequence(combo + 13 + (4 * comboIndex));
					return;
				}
				// 动画播放完毕
				if (getFrame() >= getFrameCount() - 1) {
					combatMode = 3;
					firstFrame = true;
					setSequence(combo);
					setFrame(0);
					checkLeash(s);
					return;
				}
				// 技能期间向朝向位移
				switch (combo) {
				case 0:
					stepUp(7);
					break;
				case 1:
					stepDown(7);
					break;
				case 2:
					stepLeft(7);
					break;
				case 3:
					stepRight(7);
					break;
				}
				nextFrame();
				if (!allied) {
					// Skill damage depends only on attackRange r: hostile units use 10r² - 5r +
					// 30, so r = 11 gives 1185; allied units use 30r² - r + 30, so r = 2 gives
					// 148.
					attackAll(10 * attackRange * attackRange - 5 * attackRange
							+ 30);
				} else {
					attackEnemies(30 * attackRange * attackRange - attackRange
							+ 30);
				}
			}
		}
	}

	/** 攻击模式分发 */
	private void dispatchCombat(Monster s) {
		// Mode 0 chooses and checks the leash in one call; modes 1-3 run until they reset
		// combatMode themselves.
		switch (combatMode) {
		case 0:
			chooseAction(s);
			checkLeash(s);
			break;
		case 1:
			chargeTarget(s);
			break;
		case 2:
			handleSkill(s);
			break;
		case 3:
			followPath(s);
			break;
		}
	}

	/** 攻击模式分发（无技能） */
	private void actByPhase(Monster s) {
		// Mode 2 is not played here: the facing is restored and the unit switches to following at
		// once.
		switch (combatMode) {
		case 0:
			chooseAction(s);
			checkLeash(s);
			break;
		case 1:
			chargeTarget(s);
			break;
		case 2:
			combatMode = 3;
			firstFrame = true;
			setSequence(combo);
			setFrame(0);
			break;
		case 3:
			followPath(s);
			break;
		}
	}

	/** 攻击模式分发（带技能） */
	private void actByCombatPhase(Monster s) {
		// Same dispatch as dispatchCombat.
		switch (combatMode) {
		case 0:
			chooseAction(s);
			checkLeash(s);
			break;
		case 1:
			chargeTarget(s);
			break;
		case 2:
			handleSkill(s);
			break;
		case 3:
			followPath(s);
			break;
		}
	}

	/**
	 * Returns a new array one longer with p at the end; a null list yields a one-element array,
	 * which removeProjectile relies on to start its rebuild.
	 */
	public NumberSprite[] appendProjectile(NumberSprite[] list, NumberSprite p) {
		NumberSprite[] result = null;
		// 原数组为空时新建长度为 1 的数组
		if (list == null) {
			result = new NumberSprite[1];
		} else {
			// 新建比原数组长 1 的数组
			result = new NumberSprite[list.length + 1];
		}
		// 拷贝原数组中的元素
		if (list != null) {
			System.arraycopy(list, 0, result, 0, list.length);
		}
		// 将新元素添加到末尾
		result[result.length - 1] = p;
		return result;
	}

	/**
	 * Rebuilds the list without every reference equal to p, leaving projectiles null when nothing
	 * remains.
	 */
	public void removeProjectile(NumberSprite p) {
		NumberSprite[] result = null;
		for (int i = 0; i < projectiles.length; i++) {
			if (projectiles[i] == p) {} else {
				result = appendProjectile(result, projectiles[i]);
			}
		}
		projectiles = result;
	}

	/** 在第一个空闲编号上按概率生成掉落物 */
	private void spawnDrop(int deadType) {
		// Finds the lowest unused id from -1000 upward, then rolls once for that id only:
		// randomRange(0, GameCanvas.dropRate) of 0 drops something, so dropRate 4 gives 1 chance
		// in 5, and 0 drops on each kill that finds a free id; any other roll ends with nothing.
		boolean idOk = true;
		for (int dropId = -1000; dropId < 0; dropId++) {
			for (int i = 0; i < world.monsters.length; i++) {
				if (world.monsters[i].spawnId == dropId) {
					idOk = false;
					break;
				}
			}
			if (idOk) {
				int roll = randomRange(0, GameCanvas.dropRate);
				if (roll == 0) {
					// kind 1..10: 1-3 gold (type -1000), 7-10 an item picked by the dead unit's
					// type, 4-6 a -1001 item; a dead type with no case in the item switch yields
					// nothing.
					int kind = randomRange(1, 10);
					if (kind <= 3) {
						Monster m = new Monster(world, world.goldSprite, -1000, dropId);
						m.setPos(getPosX(), getPosY());
						world.monsters = world.appendMonster(world.monsters, m);
						return;
					} else if (kind > 6) {
						Monster m = null;
						switch (deadType) {
						case 3:
						case 7:
						case 8:
							m = new Monster(world, world.itemSprite, -1002, dropId);
							break;
						case 9:
							m = new Monster(world, world.itemSprite, -1006, dropId);
							break;
						case 11:
							m = new Monster(world, world.itemSprite, -1003, dropId);
							break;
						case 13:
						case 15:
							m = new Monster(world, world.itemSprite, -1004, dropId);
							break;
						case 14:
							m = new Monster(world, world.itemSprite, -1005, dropId);
							break;
						case 16:
							m = new Monster(world, world.itemSprite, -1008, dropId);
							break;
						case 17:
							m = new Monster(world, world.itemSprite, -1007, dropId);
							break;
						}
						if (m != null) {
							m.setPos(getPosX(), getPosY());
							world.monsters = world.appendMonster(world.monsters, m);
						}
						return;
					} else {
						Monster m = new Monster(world, world.itemSprite, -1001, dropId);
						m.setPos(getPosX(), getPosY());
						world.monsters = world.appendMonster(world.monsters, m);
						return;
					}
				}
				if (roll >= 1) {
					return;
				}
			}
			idOk = true;
		}
	}

	/** 在周围 3x3 位置各生成一个掉落物 */
	private void spawnDrops(int deadType) {
		// Fills a 3x3 grid spaced 20 pixels around this unit, one drop per cell. Each cell rescans
		// for the lowest unused id, so cells take consecutive ids as earlier drops join
		// world.monsters. Roll 0..4: 0 gold, 1 a special item (-1005 for types 12 and 14, else
		// -1008), 2-4 a -1001 item; gold sits 10 pixels above items in the same cell.
		boolean idOk = true;
		for (int a = 0; a < 3; a++) {
			for (int b = 0; b < 3; b++) {
				int dropId = -1000;
				while (dropId < 0) {
					for (int i = 0; i < world.monsters.length; i++) {
						if (world.monsters[i].spawnId == dropId) {
							idOk = false;
							break;
						}
					}
					if (!idOk) {
						idOk = true;
						dropId++;
						continue;
					}
					int roll = randomRange(0, 4);
					if (roll == 0) {
						Monster m = new Monster(world, world.goldSprite, -1000, dropId);
						m.setPos(getPosX() - 25 + a * 20, getPosY() - 25 + b * 20);
						world.monsters = world.appendMonster(world.monsters, m);
						break;
					}
					if (roll == 1) {
						Monster m = null;
						if (deadType == 14 | deadType == 12) {
							m = new Monster(world, world.itemSprite, -1005, dropId);
						} else {
							m = new Monster(world, world.itemSprite, -1008, dropId);
						}
						m.setPos(getPosX() - 25 + a * 20, getPosY() - 15 + b * 20);
						world.monsters = world.appendMonster(world.monsters, m);
						break;
					}
					Monster m = new Monster(world, world.itemSprite, -1001, dropId);
					m.setPos(getPosX() - 25 + a * 20, getPosY() - 15 + b * 20);
					world.monsters = world.appendMonster(world.monsters, m);
					break;
				}
			}
		}
	}

	/**
	 * Inclusive at both ends: randomRange(0, 3) returns 0, 1, 2 or 3, from the absolute value of
	 * nextInt modulo 4.
	 */
	public int randomRange(int min, int max) {
		return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
	}
}
