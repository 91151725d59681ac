import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏世界：区域、单位、镜头、输入、剧情和存档。
 */
public class GameWorld {
	/** 玩家 清风月 */
	static Monster player = null;
	/** 同伴 红菱 */
	static Monster companion = null;
	static int gold = 0;
	static int zoneIndex = 0;
	/** 剧情或游戏结束占据画面时为 true：不能打开菜单 */
	static boolean worldReady = false;
	/** 0 游戏中 3 死亡（复活的购买） 5 游戏结束；GameCanvas 在 2、3 时不开菜单 */
	static int sceneState = 0;
	/** 商人、客栈或营地界面打开时为 true */
	static boolean menuLocked = false;
	static boolean soundEnabled = false;
	/** MIDlet 暂停 */
	static boolean paused = false;
	/** 菜单精灵加载中 */
	static boolean spriteLoading = false;
	static boolean spawnPending = false;
	/** 背包中第一个恢复体力 / 法力物品的位置 */
	static int consumableSlot = -1;
	static int buffSlot = -1;
	/** 物品数量用的数字图 */
	static Image digitImage = null;
	/** 阻挡格 [行][列] */
	static int[][] collisionMap;
	/** 单位编码 [行][列] */
	static int[][] mapLayout;
	/** 地表层 [行][列] */
	static int[][] wallMap;
	static int mapCols;
	static int mapRows;
	static int maxPixelX;
	static int maxPixelY;
	/** 商店界面：模式、打开标志 */
	static int gameMode = 0;
	static boolean shopOpen = false;
	/** 客栈界面：模式、打开标志 */
	static int actionTimer = 0;
	static boolean busy = false;
	/** 营地界面：模式、打开标志 */
	static int campState = 0;
	static boolean campActive = false;
	/** 区域音乐 */
	static MidiPlayer audio = null;
	/** 红菱倒下或被擒时留下的等级和经验 */
	static int companionLevel = 1;
	static int companionExp = 0;
	/** 掉落的装备：{第一件的编号, 件数}，衣、饰品、剑、靴 */
	static final int[][] pieces = { { 9, 10 }, { 31, 5 }, { 24, 7 }, { 19, 5 } };
	/** 各区域出口开放的剧情步骤 */
	static final short[] openSteps = { 103, 103, 103, 0, 0, 0, 0, 108, 113, 113, 0, 0, 0, 0, 0, 114, 114, 118, 126, 123, 126, 120, 128, 120, 0, 131, 131, 136, 136, 138, 137, 138 };
	/** 以区域内的死亡结束的步骤：{步骤, 区域, 须倒下的单位（0 为全部敌人）, 接着的对话}，结束前该区域出口关闭 */
	static final short[][] deathSteps = { { 104, 0, 3, 5 }, { 110, 7, 0, 10 }, { 114, 16, 12, 14 }, { 121, 23, 0, 21 }, { 124, 19, 14, 24 },
			{ 128, 22, 0, 28 }, { 134, 26, 16, 34 }, { 139, 31, 18, 39 } };
	/** 进入区域结束的步骤：{步骤, 区域, 接着的对话} */
	static final short[][] zoneSteps = { { 103, 0, 3 }, { 108, 7, 9 }, { 118, 17, 18 }, { 120, 23, 20 }, { 123, 19, 23 }, { 126, 20, 26 },
			{ 135, 0, 35 }, { 136, 28, 36 }, { 137, 30, 37 }, { 138, 31, 38 } };
	/** 与 NPC 交谈结束的步骤：{步骤, NPC, 接着的对话}；132、133 要付天罗三 500 金币 */
	static final short[][] talkSteps = { { 113, -100, 13 }, { 115, -100, 15 }, { 116, -104, 16 }, { 117, -105, 17 }, { 125, -105, 25 },
			{ 129, -107, 29 }, { 131, -109, 31 }, { 132, -109, 32 }, { 133, -109, 33 } };
	/** 每段对话 0–40 之后的剧情 */
	static final short[] nextScenes = { 101, 102, 103, 4, 104, 7, 7, 8, 108, 110, 1001, 1012, 113, 114, 115, 116, 117, 118, 1003, 120, 121,
			122, 123, 124, 125, 126, 1004, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 41 };

	Monster[] monsters = new Monster[0];
	/** 雇佣兵 */
	Monster campMonster = null;
	/** 掉落物模板：物品、金币 */
	Sprite itemSprite;
	Sprite goldSprite;
	/** 五个技能图标 */
	Image menuBar;
	FadeText[] fadeTexts = null;
	ShopMenu shop = null;
	RestScreen inn = null;
	MercenaryCampScreen camp = null;
	StoryScene story;
	/** 出口 [行][列]：通往的区域 + 1 */
	int[][] exitMap;
	/** 地表图块 */
	Image[] tiles = { image("/map/tile0.png"), image("/map/tile1.png") };
	/** 已读入的单位精灵 */
	Hashtable templates = new Hashtable();
	/** 镜头中心 */
	int cameraX, cameraY;
	/** 当前技能 */
	int skillIndex = 0;

	public GameWorld() {
		digitImage = image("/map/number.png");
		menuBar = image("/map/skill.png");
		itemSprite = new Sprite("/sprite/daoju.db");
		goldSprite = new Sprite("/sprite/jinbi.db");
		player = new Monster(this, "/sprite/qfy.db", 1, 0);
		player.setPos(168, 144);
		companion = null;
		shopOpen = busy = campActive = false;
		companionLevel = 1;
		companionExp = 0;
		if (GameCanvas.reloadNeeded) {
			loadSave();
		}
		consumableSlot = InventoryScreen.findConsumableSlot();
		buffSlot = InventoryScreen.findBuffSlot();
		story = new StoryScene(this);
		loadZone(-1);
		if (GameCanvas.reloadNeeded) {
			new MercenaryCampScreen(this, (byte) 0).loadProgress();
			refreshView();
		}
	}

	/** 读出存档 "Haulm"：区域、位置、剧情、等级、经验、生命、法力、金币、背包、装备、红菱 */
	private void loadSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("Haulm", true);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			zoneIndex = in.readInt();
			player.setPos(in.readInt(), in.readInt());
			StoryScene.sceneId = in.readShort();
			int level = in.readInt();
			int exp = in.readInt();
			int hp = in.readInt();
			int energy = in.readInt();
			gold = in.readInt();
			readSlots(in, InventoryScreen.slotGrid);
			readSlots(in, MercenaryListPanel.slots);
			player.setLevel(level);
			player.setExp(exp);
			player.setHp(hp);
			player.setEnergy(energy);
			boolean withCompanion = in.readBoolean();
			companionLevel = in.readInt();
			companionExp = in.readInt();
			if (withCompanion) {
				companion = new Monster(this, "/sprite/honglin.db", 2, 1);
				companion.level = companionLevel;
				companion.setExp(companionExp);
				companion.applyCompanionStats(companion);
			}
			in.close();
			worldReady = false;
			sceneState = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void readSlots(DataInputStream in, int[][] slots) throws IOException {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new int[in.readInt()];
			for (int j = 0; j < slots[i].length; j++) {
				slots[i][j] = in.readInt();
			}
		}
	}

	private static void writeSlots(DataOutputStream out, int[][] slots) throws IOException {
		for (int i = 0; i < slots.length; i++) {
			out.writeInt(slots[i].length);
			for (int j = 0; j < slots[i].length; j++) {
				out.writeInt(slots[i][j]);
			}
		}
	}

	static Image image(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 读入区域文件：第一行名字，然后地图（# 阻挡，. 地面，字母为出口或单位），空行后是字母的图例 */
	private void loadMap() {
		String text = readText("/map/" + zoneIndex + ".txt");
		String[] rows = new String[0];
		Hashtable legend = new Hashtable();
		int start = text.indexOf('\n') + 1;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			String line = text.substring(start, end);
			start = end + 1;
			if (line.startsWith("exit ") || line.startsWith("unit ")) {
				legend.put(new Character(line.charAt(5)), line);
			} else if (line.length() > 0) {
				String[] more = new String[rows.length + 1];
				System.arraycopy(rows, 0, more, 0, rows.length);
				more[rows.length] = line;
				rows = more;
			}
		}
		mapRows = rows.length;
		mapCols = rows[0].length();
		maxPixelX = mapCols * 24;
		maxPixelY = mapRows * 24;
		collisionMap = wallMap = new int[mapRows][mapCols];
		mapLayout = new int[mapRows][mapCols];
		exitMap = new int[mapRows][mapCols];
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				char mark = rows[row].charAt(col);
				if (mark == '#') {
					collisionMap[row][col] = 1;
				} else if (mark != '.') {
					String entry = (String) legend.get(new Character(mark));
					int value = Integer.parseInt(entry.substring(7).trim());
					if (entry.startsWith("exit")) {
						exitMap[row][col] = value + 1;
					} else {
						mapLayout[row][col] = value;
					}
				}
			}
		}
	}

	private String readText(String path) {
		try {
			InputStream in = openResource(getClass(), path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 载入当前区域；from 为来处的区域，玩家站到通回来处的出口里侧，-1 时位置不变 */
	void loadZone(int from) {
		loadMap();
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				if (from >= 0 && exitMap[row][col] == from + 1) {
					int c = col == 0 ? 1 : col == mapCols - 1 ? col - 1 : col;
					int r = row == mapRows - 1 ? row - 1 : col == 0 || col == mapCols - 1 ? row : row + 1;
					player.setPos((c + 1) * 24, (r + 1) * 24);
					from = -1;
				}
			}
		}
		monsters = appendMonster(new Monster[0], player);
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				int code = mapLayout[row][col];
				if (code != 0 && present(code)) {
					spawn(code, col, row);
				}
			}
		}
		if (companion != null) {
			monsters = appendMonster(monsters, companion);
		}
		if (campMonster != null) {
			monsters = appendMonster(monsters, campMonster);
		}
		refreshView();
		if (zoneIndex == 23 && StoryScene.sceneId >= 120 && StoryScene.sceneId <= 121) {
			spawnPending = true;
			story.loadStage();
		}
		setCameraPos(player.getPosX(), player.getPosY());
		GameCanvas.popupVisible = GameCanvas.zoneRoutes[zoneIndex].length > 0;
		if (audio != null) {
			audio.loadMusic("/music/" + zoneIndex + ".mid");
			audio.play(-1);
		}
	}

	/** 区域里剧情步骤才有的单位：切磋的师弟、被擒的红菱、琳琳、清风阳、杀手、天罗三、玄风 */
	private boolean present(int code) {
		int step = StoryScene.sceneId;
		switch (code) {
		case 3:
			return step == 104;
		case 11:
			return zoneIndex != 23 || step < 120 || step > 121;
		case -106:
			return companion == null && step >= 120 && step <= 121;
		case -116:
			return step >= 120 && step <= 122;
		case -107:
			return step >= 126 && step <= 130;
		case -108:
			return step == 126;
		case -109:
			return step >= 131 && step <= 134;
		case -110:
			return step >= 138 && step <= 139;
		default:
			return true;
		}
	}

	private void spawn(int code, int col, int row) {
		Monster unit = new Monster(this, template(spriteName(code)), code, monsters.length);
		unit.setPos((col + 1) * 24, (row + 1) * 24);
		if (code == -106) {
			unit.level = companionLevel; // 被擒的红菱
			unit.setExp(companionExp);
			unit.applyCompanionStats(unit);
		} else if (code == -109 && StoryScene.sceneId == 134 || code == -110 && StoryScene.sceneId == 139) {
			unit.setType(code == -109 ? 16 : 18);
		}
		monsters = appendMonster(monsters, unit);
	}

	Sprite template(String name) {
		Sprite sprite = (Sprite) templates.get(name);
		if (sprite == null) {
			sprite = new Sprite("/sprite/" + name + ".db");
			templates.put(name, sprite);
		}
		return sprite;
	}

	/** 单位编码对应的精灵 */
	static String spriteName(int code) {
		switch (code) {
		case 3:
			return "dizi";
		case 7:
		case 8:
			return "shanzei";
		case 9:
		case -108:
			return "shashou";
		case 10:
			return "shichong";
		case 11:
			return "shanzeitou";
		case 12:
			return "shanzeitoulin";
		case 13:
			return "jinbin";
		case 14:
			return "jinbintou";
		case 15:
			return "huli";
		case 16:
		case -109:
			return "tianluosan";
		case 17:
			return "shixiong";
		case 18:
		case -110:
			return "xuanfeng";
		case -100:
			return "cuenzhang";
		case -101:
			return "taixu";
		case -102:
		case -115:
			return "tongling";
		case -104:
			return "laoban";
		case -105:
			return "jianghu";
		case -106:
			return "honglin";
		case -107:
			return "qingfengyang";
		case -113:
			return "tianfeng";
		case -116:
			return "linlin";
		default:
			return "shangren";
		}
	}

	public static long nowMs() {
		return System.currentTimeMillis();
	}

	public static InputStream openResource(Class owner, String path) {
		return owner.getResourceAsStream(path);
	}

	public static boolean isPaused() {
		return paused;
	}

	public static boolean isSuspended() {
		return paused;
	}

	public static boolean isCombatLocked() {
		return paused;
	}

	public static boolean isMoveLocked() {
		return paused;
	}

	public static boolean isMenuLocked() {
		return paused;
	}

	public static boolean isGridLocked() {
		return paused;
	}

	public static boolean isSkipping() {
		return paused;
	}

	public static boolean isInputLocked() {
		return paused;
	}

	public static boolean isBusy() {
		return spriteLoading;
	}

	/** 一帧：输入、单位、镜头、地表、单位、状态栏、提示、剧情、NPC 界面 */
	public void render(Graphics g) {
		menuLocked = shopOpen | busy | campActive;
		int oldX = player.getPosX(), oldY = player.getPosY();
		boolean roaming = !worldReady && !menuLocked && sceneState == 0;
		if (roaming) {
			handleInput();
		}
		if (sceneState == 3 && player.getHp() > 0) {
			sceneState = 0; // 复活
			player.state = 1;
		}
		Monster[] units = worldReady ? new Monster[0] : monsters;
		for (int i = 0; i < units.length; i++) {
			if (units[i] == player) {
				player.updateAi();
				Monster ally = player.blockedBy == 1 ? companion : player.blockedBy == 2 ? campMonster : null;
				if (ally != null) { // 红菱或雇佣兵挡路：和玩家换位
					int allyX = ally.getPosX(), allyY = ally.getPosY();
					ally.setPos(player.getPosX(), player.getPosY());
					player.setPos(allyX, allyY);
				}
				player.blockedBy = 0;
			} else if (units[i] == companion || units[i] == campMonster) {
				units[i].tickAi();
			} else if (units[i].type > 2 && !units[i].isAllied() && !spawnPending) {
				units[i].tickAiLite();
			}
		}
		if (roaming) {
			checkExit(oldX, oldY);
			Monster drop = player.findCorpse(monsters, 0, 0);
			if (drop != null) {
				pickUp(drop);
			}
		}
		if (sceneState == 0) {
			updateStory();
		}
		if (player.getHp() <= 0 && sceneState == 0) {
			sceneState = 3; // 复活的购买
			GameCanvas.previousScreen = 6;
			GameCanvas.state = 16;
			GameCanvas.messageMode = 1;
			GameCanvas.messageType = 3;
			GameCanvas.messageStore.setType(3);
		}
		if (!worldReady) {
			setCameraPos(player.getPosX(), player.getPosY());
		}
		if (soundEnabled && audio == null) {
			audio = new MidiPlayer("/music/" + zoneIndex + ".mid");
			audio.play(-1);
		}
		int viewX = viewX(), viewY = viewY();
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int row = viewY / 24; row < mapRows && row * 24 < viewY + GameCanvas.screenHeight; row++) {
			for (int col = viewX / 24; col < mapCols && col * 24 < viewX + GameCanvas.screenWidth; col++) {
				g.drawImage(tiles[wallMap[row][col]], col * 24 - viewX, row * 24 - viewY, 0);
			}
		}
		Monster[] sorted = new Monster[monsters.length];
		for (int i = 0; i < monsters.length; i++) {
			int j = i;
			for (; j > 0 && sorted[j - 1].getPosY() > monsters[i].getPosY(); j--) {
				sorted[j] = sorted[j - 1];
			}
			sorted[j] = monsters[i];
		}
		for (int i = 0; i < sorted.length; i++) {
			sorted[i].draw(g, viewX, viewY);
		}
		drawHud(g);
		for (int i = 0; fadeTexts != null && i < fadeTexts.length; i++) {
			fadeTexts[i].draw(g, fadeTexts.length - 1 - i);
		}
		if (fadeTexts != null && nowMs() - fadeTexts[0].startTime > fadeTexts[0].duration) {
			FadeText[] rest = null;
			for (int i = 1; i < fadeTexts.length; i++) {
				rest = append(rest, fadeTexts[i]);
			}
			fadeTexts = rest;
		}
		story.paintScene(g, viewX, viewY);
		if (shopOpen) {
			shop.render(g);
		} else if (busy) {
			inn.paint(g);
		} else if (campActive) {
			camp.paint(g);
		}
		if (sceneState == 5) {
			g.setColor(0);
			g.fillRect(0, (GameCanvas.screenHeight >> 1) - 20, GameCanvas.screenWidth, 40);
			g.setColor(0xFF0000);
			g.drawString("游戏结束", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 8, 17);
		}
		if ((sceneState == 5 || StoryScene.sceneId == 41) && (GameCanvas.firePressed | GameCanvas.softLeftPressed | GameCanvas.softRightPressed)) {
			GameCanvas.clearKeys();
			GameCanvas.returnToTitle();
		}
	}

	/** 剧情：5 键或左软键翻对话，对话完接下一幕；游走的步骤在进入区域、敌人倒下时结束 */
	private void updateStory() {
		int step = StoryScene.sceneId;
		if (step <= 40 && !StoryScene.loading && (GameCanvas.firePressed | GameCanvas.softLeftPressed)) {
			GameCanvas.firePressed = GameCanvas.softLeftPressed = false;
			if (story.advanceDialogue()) {
				endDialogue(step);
			}
		}
		for (int i = 0; i < zoneSteps.length; i++) {
			if (step == zoneSteps[i][0] && zoneIndex == zoneSteps[i][1]) {
				startScene(zoneSteps[i][2]);
			}
		}
		for (int i = 0; i < deathSteps.length; i++) {
			boolean down = step == deathSteps[i][0] && zoneIndex == deathSteps[i][1];
			for (int j = 0; down && j < monsters.length; j++) {
				Monster m = monsters[j];
				down = m.getHp() <= 0 || m.isAllied() || (deathSteps[i][2] == 0 ? m.type <= 2 : m.type != deathSteps[i][2]);
			}
			if (down) {
				startScene(deathSteps[i][3]);
			}
		}
		if (step == 104 && player.getHp() <= 0) {
			player.setHp(player.getMaxHp()); // 切磋输了
			player.state = 1;
			startScene(6);
		}
		worldReady = !roamStep(StoryScene.sceneId);
	}

	/** 一段对话完了：礼物、红菱加入或被擒、单位转为敌人，然后下一幕 */
	private void endDialogue(int dialogue) {
		switch (dialogue) {
		case 0:
			story.mainSprite = new Monster(this, template("dizi"), 0, 0);
			story.mainSprite.setPos(player.getPosX(), player.getPosY() + 186);
			break;
		case 1:
			story.mainSprite.setSequence(1);
			break;
		case 4:
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapCols; col++) {
					if (mapLayout[row][col] == 3) {
						spawn(3, col, row);
					}
				}
			}
			break;
		case 5:
		case 6:
			for (int i = monsters.length - 1; i >= 0; i--) {
				if (monsters[i].type == 3) {
					removeMonster(monsters[i]);
				}
			}
			break;
		case 7:
			give(new int[] { 24, 1, 2, 6 }, 1);
			give(new int[] { 9, 1, 1, 3 }, 1);
			give(new int[] { 1, 1 }, 2);
			break;
		case 8:
			joinCompanion();
			break;
		case 10:
			StoryScene.intermissionDone = false;
			if (companion == null) {
				joinCompanion();
			}
			break;
		case 16:
			give(new int[] { 7, 1 }, 10);
			give(new int[] { 8, 1 }, 10);
			break;
		case 18:
			if (companion == null) {
				joinCompanion();
			}
			releaseCompanion(); // 她被擒后，救出时还是这个等级
			player.setPos(48, 312);
			companion.setPos(72, 336);
			setCameraPos(120, 312);
			story.createBanditSprites();
			break;
		case 33:
		case 38:
			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i].type == (dialogue == 33 ? -109 : -110)) {
					monsters[i].setType(dialogue == 33 ? 16 : 18); // 翻脸
				}
			}
			break;
		}
		startScene(nextScenes[dialogue]);
	}

	/** 换到剧情的一幕：对话由 ScriptThread 准备，过场由 StoryScene 自己演 */
	private void startScene(int scene) {
		StoryScene.sceneId = (short) scene;
		if (scene <= 40) {
			StoryScene.loading = true;
			story.startScriptThread();
		}
		worldReady = !roamStep(scene);
	}

	/** 游走的步骤 103–139，其中 111、119、122、127、130 是过场 */
	static boolean roamStep(int scene) {
		return scene >= 103 && scene <= 139 && scene != 111 && scene != 119 && scene != 122 && scene != 127 && scene != 130;
	}

	/** 红菱加入：带着她的等级和经验，站到玩家身旁 */
	private void joinCompanion() {
		companion = new Monster(this, "/sprite/honglin.db", 2, 1);
		updateParty();
		companion.applyCompanionStats(companion);
		monsters = appendMonster(monsters, companion);
	}

	private void give(int[] item, int count) {
		for (int i = 0; i < count; i++) {
			ShopMenu.addItem(item);
		}
		consumableSlot = InventoryScreen.findConsumableSlot();
		buffSlot = InventoryScreen.findBuffSlot();
	}

	void notice(String text) {
		fadeTexts = append(fadeTexts, new FadeText(text));
	}

	/** 拾取掉落：-1000 金币，-1001 药，-1002…-1008 装备，编号越大档次越高 */
	private void pickUp(Monster drop) {
		int[] item;
		if (drop.type == -1000) {
			int coins = player.randomRange(5, 15) * player.level;
			gold += coins;
			removeMonster(drop);
			notice("得到金币" + coins);
			return;
		} else if (drop.type == -1001) {
			item = new int[] { player.randomRange(1, 6), 1 };
		} else {
			int tier = -1002 - drop.type;
			int[] piece = pieces[player.randomRange(0, 3)];
			int count = player.randomRange(1, 5);
			item = new int[2 + 2 * count];
			item[0] = piece[0] + tier * (piece[1] - 1) / 6;
			item[1] = count;
			for (int i = 0; i < count; i++) {
				item[2 + i] = player.randomRange(1, 5);
				item[2 + count + i] = player.randomRange(1, 5) * (tier + 1);
			}
		}
		if (ShopMenu.addItem(item)) {
			removeMonster(drop);
			notice("得到" + InventoryScreen.itemNames[item[0] - 1]);
			consumableSlot = InventoryScreen.findConsumableSlot();
			buffSlot = InventoryScreen.findBuffSlot();
		}
	}

	/** 方向键走动，5 攻击（击中时再按连招），* 换技能，# 用技能，1、3 用药 */
	private void handleInput() {
		if (GameCanvas.starPressed) {
			skillIndex = (skillIndex + 1) % 5;
			GameCanvas.starPressed = false;
		}
		if (GameCanvas.lastKey == Canvas.KEY_NUM1 || GameCanvas.lastKey == Canvas.KEY_NUM3) {
			useSlot(GameCanvas.lastKey == Canvas.KEY_NUM1 ? consumableSlot : buffSlot);
			GameCanvas.lastKey = 0;
		}
		if (player.state == 9 || player.state == 10) {
			if (GameCanvas.firePressed && player.state == 9 && player.attackPhase < 9) {
				player.attackPhase += 4;
			}
			GameCanvas.firePressed = false;
			GameCanvas.hashPressed = false;
		} else if (GameCanvas.firePressed) {
			GameCanvas.firePressed = false;
			Monster npc = npcInReach();
			if (npc != null) {
				player.state = 1; // 停步交谈
				talk(npc);
			} else {
				attack(1);
			}
		} else if (GameCanvas.hashPressed) {
			GameCanvas.hashPressed = false;
			if (!hasRecord("Skill")) {
				notice("请先在商城开通技能");
			} else if (player.getEnergy() >= 40 + 10 * skillIndex) {
				player.setEnergy(player.getEnergy() - 40 - 10 * skillIndex);
				attack(13 + skillIndex);
			}
		} else if (GameCanvas.upPressed) {
			player.state = 5;
		} else if (GameCanvas.downPressed) {
			player.state = 6;
		} else if (GameCanvas.leftPressed) {
			player.state = 7;
		} else if (GameCanvas.rightPressed) {
			player.state = 8;
		} else {
			player.state = 1;
		}
	}

	/** 玩家身旁的 NPC */
	private Monster npcInReach() {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].type < 0 && monsters[i].type > -1000 && Math.abs(monsters[i].getPosX() - player.getPosX()) <= 40
					&& Math.abs(monsters[i].getPosY() - player.getPosY()) <= 40) {
				return monsters[i];
			}
		}
		return null;
	}

	/** 与 NPC 交谈：商人打开商店（-103 药品，-111 防具，神秘商人 -114 武器），掌柜打开客栈，统领和统领头子打开营地 */
	private void talk(Monster npc) {
		for (int i = 0; i < talkSteps.length; i++) {
			if (StoryScene.sceneId == talkSteps[i][0] && npc.type == talkSteps[i][1]) {
				if (talkSteps[i][0] < 132 || gold >= 500) {
					gold -= talkSteps[i][0] < 132 ? 0 : 500;
					startScene(talkSteps[i][2]);
				} else {
					notice("金币不足500");
				}
				return;
			}
		}
		if (npc.type == -103 || npc.type == -111 || npc.type == -114) {
			ShopMenu.currentTab = npc.type == -103 ? 0 : npc.type == -111 ? 1 : 2;
			shop = new ShopMenu(this, GameCanvas.itemImage, "/map/popup.png");
			gameMode = 1;
			shopOpen = true;
		} else if (npc.type == -104) {
			inn = new RestScreen(this, "/map/popup.png");
			actionTimer = 1;
			busy = true;
		} else if (npc.type == -102 || npc.type == -115) {
			camp = new MercenaryCampScreen(this, (byte) (npc.type == -102 ? 0 : 1));
			campState = 1;
			campActive = true;
		}
	}

	/** 朝所向攻击：普攻 attackPhase 1+方向，技能 13–17 */
	private void attack(int phase) {
		player.combo = player.getSequence();
		player.attackPhase = (byte) (phase == 1 ? 1 + player.combo : phase);
		player.state = 9;
	}

	/** 用背包一格的药：1–3、7 补生命，4–6、8 补法力 */
	private void useSlot(int slot) {
		if (slot < 0) {
			return;
		}
		int[] item = InventoryScreen.slotGrid[slot];
		if (item[0] <= 3 || item[0] == 7) {
			player.setHp(player.getHp() + InventoryScreen.effectAmounts[item[0] - 1]);
		} else {
			player.setEnergy(player.getEnergy() + InventoryScreen.effectAmounts[item[0] - 1]);
		}
		if (--item[1] <= 0) {
			InventoryScreen.slotGrid[slot] = new int[] { 0 };
		}
		consumableSlot = InventoryScreen.findConsumableSlot();
		buffSlot = InventoryScreen.findBuffSlot();
	}

	static boolean hasRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			boolean held = store.getNumRecords() > 0;
			store.closeRecordStore();
			return held;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 走进出口时换区域；出口未开放时退回原处并显示提示 */
	private void checkExit(int oldX, int oldY) {
		int to = exitMap[(player.getPosY() - 4) / 24][(player.getPosX() - 10) / 24] - 1;
		if (to >= 0 && exitOpen(to)) {
			int from = zoneIndex;
			zoneIndex = to;
			loadZone(from);
		} else if (to >= 0) {
			player.setPos(oldX, oldY);
			GameCanvas.hintVisible = true;
		}
	}

	/** 出口开放：剧情已到该区域，且不在以本区域的死亡结束的步骤中 */
	static boolean exitOpen(int to) {
		for (int i = 0; i < deathSteps.length; i++) {
			if (StoryScene.sceneId == deathSteps[i][0] && zoneIndex == deathSteps[i][1]) {
				return false;
			}
		}
		return StoryScene.sceneId >= openSteps[to];
	}

	private void drawHud(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(4, 4, 102, 13);
		g.setColor(0xE02020);
		g.fillRect(5, 5, 100 * player.getHp() / player.getMaxHp(), 5);
		g.setColor(0x2060E0);
		g.fillRect(5, 11, 100 * player.getEnergy() / player.getMaxEnergy(), 5);
		g.setColor(0xFFFFFF);
		g.drawString("Lv" + player.level, 110, 2, 20);
		int width = menuBar.getWidth() / 5;
		g.setClip(GameCanvas.screenWidth - width - 4, 4, width, menuBar.getHeight());
		g.drawImage(menuBar, GameCanvas.screenWidth - width - 4 - skillIndex * width, 4, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	private int viewX() {
		return Math.max(0, Math.min(cameraX - GameCanvas.screenWidth / 2, maxPixelX - GameCanvas.screenWidth));
	}

	private int viewY() {
		return Math.max(0, Math.min(cameraY - GameCanvas.screenHeight / 2, maxPixelY - GameCanvas.screenHeight));
	}

	/** 保存到 "Haulm"，继续游戏时由构造读出 */
	public void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(zoneIndex);
			out.writeInt(player.getPosX());
			out.writeInt(player.getPosY());
			out.writeShort(StoryScene.sceneId);
			out.writeInt(player.level);
			out.writeInt(player.getExp());
			out.writeInt(player.getHp());
			out.writeInt(player.getEnergy());
			out.writeInt(gold);
			writeSlots(out, InventoryScreen.slotGrid);
			writeSlots(out, MercenaryListPanel.slots);
			out.writeBoolean(companion != null);
			out.writeInt(companion != null ? companion.level : companionLevel);
			out.writeInt(companion != null ? companion.getExp() : companionExp);
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("Haulm", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 红菱倒下：留下她的等级和经验 */
	public void releaseCompanion() {
		companionLevel = companion.level;
		companionExp = companion.getExp();
	}

	/** 复活的红菱拿回等级和经验，同伴站到玩家身旁 */
	public void updateParty() {
		companion.level = companionLevel;
		companion.setExp(companionExp);
		refreshView();
	}

	public void refreshHero() {
		refreshView();
	}

	/** 同伴和雇佣兵站到玩家身旁 */
	public void refreshView() {
		if (companion != null) {
			seat(companion);
		}
		if (campMonster != null) {
			seat(campMonster);
		}
	}

	/** 让单位站到玩家身旁一处没有阻挡的地方 */
	private void seat(Monster unit) {
		int[] offsets = { 30, 0, -30, 0, 0, 30, 0, -30, 0, 0 };
		for (int i = 0; i < offsets.length; i += 2) {
			unit.setPos(player.getPosX() + offsets[i], player.getPosY() + offsets[i + 1]);
			boolean free = unit.getPosX() >= 20 && unit.getPosX() <= maxPixelX && unit.getPosY() >= 10 && unit.getPosY() <= maxPixelY - 5
					&& unit.collidesWithTiles(0, mapCols, 0, mapRows, 0, 0);
			for (int j = 0; free && j < monsters.length; j++) {
				free = monsters[j] == unit || monsters[j].spawnId < 0 || unit.collidesWith(monsters[j], 0, 0);
			}
			if (free) {
				return;
			}
		}
	}

	/** 镜头中心；画面按它取景，并留在地图之内 */
	public int getCameraX() {
		return cameraX;
	}

	public int getCameraY() {
		return cameraY;
	}

	public void setCameraX(int x) {
		cameraX = x;
	}

	public void setCameraY(int y) {
		cameraY = y;
	}

	public void setCameraPos(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	public void panCamera(int dx, int dy) {
		cameraX += dx;
		cameraY += dy;
	}

	public Monster[] appendMonster(Monster[] list, Monster m) {
		Monster[] result = new Monster[list == null ? 1 : list.length + 1];
		if (list != null) {
			System.arraycopy(list, 0, result, 0, list.length);
		}
		result[result.length - 1] = m;
		return result;
	}

	public void removeMonster(Monster m) {
		Monster[] result = new Monster[0];
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] != m) {
				result = appendMonster(result, monsters[i]);
			}
		}
		monsters = result;
	}

	public FadeText[] append(FadeText[] list, FadeText t) {
		FadeText[] result = new FadeText[list == null ? 1 : list.length + 1];
		if (list != null) {
			System.arraycopy(list, 0, result, 0, list.length);
		}
		result[result.length - 1] = t;
		return result;
	}
}
