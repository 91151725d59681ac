/*
 * Runs a modal menu that paint draws and drives once per frame: a short growing-box intro, then
 * either a revive menu (when GameWorld.companion is null and StoryScene.sceneId is not 120) or a
 * rest menu. Key flags from GameCanvas are polled inside the menu painters, so drawing and input
 * handling share the same frame, and each handled flag is cleared so it acts once. Resting costs
 * 100 gold and plays a block fade to black and back that refills HP and energy. Reviving costs 500
 * gold and builds a new companion Monster. Every exit path resets GameWorld.actionTimer and busy
 * and clears game.inn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RestScreen {

	/** 图片*/
	Image image = null;
	/** 开场动画*/
	boolean intro = true;
	/**
	 * Intro frame counter; the box side is 14 times this value, and the intro ends after frame 3.
	 */
	int introFrame = 0;
	/** 选项标识*/
	private int selected = 0;
	/** 游戏实例*/
	GameWorld game;
	/** 结果显示*/
	boolean showMessage = false, showRest = false;
	/** 进度*/
	int pulseFrame = 0;
	/** 是否闪烁*/
	boolean pulsing = true;
	/** 钱不够或复活成功提示*/
	int messageIndex = 0;
	/**
	 * Indexed by messageIndex; the code here only ever sets index 0.
	 */
	String[] messages = {"金币不足", "复活成功"};

	/**
	 * Inset of each black square inside its 40-pixel block: 20 draws nothing, 0 covers the block
	 * fully.
	 */
	int fadeRadius = 20;
	/** 淡入*/
	boolean fadingIn = true;

	public RestScreen(GameWorld game, String image) {
		// If loading fails the stack trace is printed and image stays null.
		try {
			this.image = Image.createImage(image);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game = game;
	}

	public void paint(Graphics g) {
		if (intro)
			paintIntro(g);
		else {
			// The revive menu replaces the rest menu whenever no companion exists, except in scene
			// 120.
			if(GameWorld.companion == null && StoryScene.sceneId != 120)
				paintReviveMenu(g);
			else if (!showRest)
				paintRestMenu(g);
			// handleDismiss runs first, so a dismissal in this frame still paints the box once
			// more before it disappears.
			if (showMessage) {
				handleDismiss();
				paintResult(g);
			}

			if (showRest) {
				paintFade(g);
			} 
		}
	}

	/******************************************************************/
	/* 显示结果                                                       */
	/******************************************************************/
	private void paintResult(Graphics g) {
		g.setColor(0xccbe9f);
		if (pulsing) {
			// The box grows from the centre: pulseFrame 1 gives 14x14, 3 gives 42x42; after frame
			// 3 the counter resets and the rounded box with text is drawn instead.
			g.fillRect(((GameCanvas.screenWidth >> 1) - 7 * pulseFrame), ((GameCanvas.screenHeight >> 1) - 7 * pulseFrame), 14 * pulseFrame,
					14 * pulseFrame);
			pulseFrame++;
			if (pulseFrame > 3) {
				pulseFrame = 0;
				pulsing = false;
			}
		} else {
			g.fillRoundRect(20, (GameCanvas.screenHeight >> 1) - 30, GameCanvas.screenWidth - 40, 60, 10, 10);
			g.setColor(0xff0000);
			// Centres the text horizontally using the canvas font width, 10 pixels above the
			// middle.
			g.drawString(messages[messageIndex], ((GameCanvas.screenWidth - GameCanvas.font.stringWidth(messages[messageIndex])) >> 1), (GameCanvas.screenHeight >> 1) - 10, 0);
		}
	}

	/******************************************************************/
	/* 显示休息菜单                                                   */
	/******************************************************************/
	private void paintRestMenu(Graphics g) {
		g.drawImage(image, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
		g.setColor(0x6b6151);
		g.drawString("休        息", ((GameCanvas.screenWidth - GameCanvas.font.stringWidth("休        息")) >> 1), (GameCanvas.screenHeight >> 1) - 35, 0);
		g.drawString("￥100", ((GameCanvas.screenWidth - GameCanvas.font.stringWidth("￥100")) >> 1), (GameCanvas.screenHeight >> 1) - 20, 0);

		if (selected == 0)
			g.setColor(0xff0000);
		g.drawString("休息", ((GameCanvas.screenWidth - GameCanvas.font.stringWidth("休息")) >> 1), (GameCanvas.screenHeight >> 1) - 5, 0);
		if (selected == 1)
			g.setColor(0xff0000);
		else
			g.setColor(0x6b6151);
		g.drawString("退出", ((GameCanvas.screenWidth - GameCanvas.font.stringWidth("退出")) >> 1), (GameCanvas.screenHeight >> 1) + 15, 0);
		g.setColor(0x6b6151);
		// The highlight rectangle moves 20 pixels per selection step, from the rest row at -5 to
		// the exit row at +15, and uses the width of the first label for both rows.
		g.drawRect(((GameCanvas.screenWidth - GameCanvas.font.stringWidth("休息")) >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6 + selected * 20, GameCanvas.font.stringWidth("休息") + 2, GameCanvas.fontHeight + 2);

		// Input is ignored while a result box is open, so only handleDismiss sees keys then.
		if (!showMessage) handleRestSelect();
	}

	/******************************************************************/
	/* 显示复活菜单                                                   */
	/******************************************************************/
	private void paintReviveMenu(Graphics g) {
		g.drawImage(image, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
		g.setColor(0x6b6151);
		g.drawString("复活红菱", ((GameCanvas.screenWidth - GameCanvas.font.stringWidth("复活红菱")) >> 1), (GameCanvas.screenHeight >> 1) - 35, 0);
		g.drawString("金币500", ((GameCanvas.screenWidth - GameCanvas.font.stringWidth("金币500")) >> 1), (GameCanvas.screenHeight >> 1) - 20, 0);

		if (selected == 0)
			g.setColor(0xff0000);
		g.drawString("复活", ((GameCanvas.screenWidth - GameCanvas.font.stringWidth("复活")) >> 1), (GameCanvas.screenHeight >> 1) - 5, 0);
		if (selected == 1)
			g.setColor(0xff0000);
		else
			g.setColor(0x6b6151);
		g.drawString("退出", ((GameCanvas.screenWidth - GameCanvas.font.stringWidth("退出")) >> 1), (GameCanvas.screenHeight >> 1) + 15, 0);
		g.setColor(0x6b6151);
		g.drawRect(((GameCanvas.screenWidth - GameCanvas.font.stringWidth("复活")) >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6 + selected * 20, GameCanvas.font.stringWidth("复活") + 2, GameCanvas.fontHeight + 2);

		// Same rule as the rest menu: no selection while the result box is shown.
		if (!showMessage) handleReviveSelect();
	}

	/******************************************************************/
	/* 显示淡入效果                                                   */
	/******************************************************************/
	private void paintFade(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		// One extra block covers a partial edge; a 240-pixel-wide screen gives 240/40+1 = 7
		// columns.
		int blocksX = GameCanvas.screenWidth / 40 + 1;
		int blocksY = GameCanvas.screenHeight / 40 + 1;
		for (int bx = 0; bx < blocksX; bx++) {
			for (int by = 0; by < blocksY; by++) {
				// Each square is centred in its 40-pixel cell with side 2*(20-fadeRadius); at
				// fadeRadius 10 it is a 20-pixel square starting 10 pixels in.
				g.fillRect(bx * 40 + fadeRadius, by * 40 + fadeRadius, 2 * (20 - fadeRadius),
						2 * (20 - fadeRadius));
			}
		}

		// Closing phase: fadeRadius drops by 2 each frame, from 20 to below 0 after 11 frames, and
		// the stats are refilled only when the screen is fully black.
		if (fadingIn) {
			fadeRadius -= 2;
			if (fadeRadius < 0) {
				GameWorld.player.setHp(100000);
				GameWorld.player.setEnergy(100000);				
				if(GameWorld.companion != null) GameWorld.companion.setHp(100000);
				if(GameWorld.companion != null) GameWorld.companion.setEnergy(100000);
				if(game.companion != null) game.companion.setHp(100000);
				fadeRadius = 0;
				fadingIn = false;
			}
		} else {
			fadeRadius += 2;
			// Opening phase: once fadeRadius passes 20 the squares have vanished, a FadeText is
			// queued, fadingIn is reset for the next use, and the screen is exited.
			if (fadeRadius > 20) {
				fadeRadius = 20;
				FadeText ft = new FadeText("体力得到恢复");
				game.fadeTexts = game.append(game.fadeTexts, ft);
				
				fadingIn = true;

				// 进入下一环节
				GameWorld.actionTimer = 0;
				game.inn = null;
				GameWorld.busy = false;
			}
		}
	}

	/******************************************************************/
	/* 显示动画效果                                                   */
	/******************************************************************/
	private void paintIntro(Graphics g) {
		g.setColor(0xccbe9f);
		// Same growing-box animation as the result box, drawn for frames 0 to 3 before the menu
		// appears.
		g.fillRect(((GameCanvas.screenWidth >> 1) - 7 * introFrame), ((GameCanvas.screenHeight >> 1) - 7 * introFrame), 14 * introFrame, 14 * introFrame);
		introFrame++;
		if (introFrame > 3) {
			introFrame = 0;
			intro = false;
		}
	}

	/******************************************************************/
	/* 处理复活选择                                                   */
	/******************************************************************/
	private void handleReviveSelect() {
		// Soft-left or fire confirms the highlighted option.
		if (GameCanvas.softLeftPressed | GameCanvas.firePressed) {
			if (selected == 0) {
				if (GameWorld.gold >= 500) {
					// The new companion is placed on the player, the party is updated, its stats
					// are applied, and it is added to the monster list before the 500 gold is
					// charged.
					GameWorld.companion = new Monster(game, "/sprite/honglin.db", 2, 1);
					GameWorld.companion.setPos(GameWorld.player.getPosX(), GameWorld.player.getPosY());
					game.updateParty();
					GameWorld.companion.applyCompanionStats(GameWorld.companion);
					if(GameWorld.companion != null) game.monsters = game.appendMonster(game.monsters, GameWorld.companion);

					GameWorld.gold -= 500;

					// 进入下一环节
					GameWorld.actionTimer = 0;
					game.inn = null;
					GameWorld.busy = false;

					// Discards any pending soft-right press so it is not handled after this screen
					// closes.
					GameCanvas.softRightPressed = false;
				} else {
					// Not enough gold opens the result box with the shortage message.
					showMessage = true;
					messageIndex = 0;
				}
			} else {
				// 进入下一环节
				GameWorld.actionTimer = 0;
				game.inn = null;
				GameWorld.busy = false;

				GameCanvas.softRightPressed = false;
			}
			// Consumes the confirm keys so the next frame does not repeat the choice.
			GameCanvas.softLeftPressed = false;
			GameCanvas.firePressed = false;
		} else if (GameCanvas.softRightPressed) {
			// 进入下一环节
			GameWorld.actionTimer = 0;
			game.inn = null;
			GameWorld.busy = false;

			GameCanvas.softRightPressed = false;
			GameCanvas.softRightPressed = false;
		} else if (GameCanvas.upPressed | GameCanvas.downPressed) {
			// With only two options, up and down both flip the selection.
			selected = selected == 0 ? 1 : 0;
			GameCanvas.upPressed = false;
			GameCanvas.downPressed = false;
		}
	}

	/******************************************************************/
	/* 处理休息选择                                                   */
	/******************************************************************/
	private void handleRestSelect() {
		if (GameCanvas.softLeftPressed | GameCanvas.firePressed) {
			if (selected == 0) {
				if (GameWorld.gold >= 100) {
					// Gold is charged before the fade starts; setting showRest hides the menu and
					// paint then runs the fade.
					GameWorld.gold -= 100;
					showRest = true;					
				} else {
					showMessage = true;
					messageIndex = 0;
				}
			} else {				
				// 进入下一环节
				GameWorld.actionTimer = 0;
				game.inn = null;
				GameWorld.busy = false;
			}
			GameCanvas.softLeftPressed = false;
			GameCanvas.firePressed = false;
		} else if (GameCanvas.softRightPressed) {
			// 进入下一环节
			GameWorld.actionTimer = 0;
			game.inn = null;
			GameWorld.busy = false;

			GameCanvas.softRightPressed = false;
		} else if (GameCanvas.upPressed | GameCanvas.downPressed) {
			selected = selected == 0 ? 1 : 0;
			GameCanvas.upPressed = false;
			GameCanvas.downPressed = false;
		}
	}

	/******************************************************************/
	/* 处理消失                                                       */
	/******************************************************************/
	private void handleDismiss() {
		// Fire or soft-right closes the box, and pulsing is reset so the next box grows again.
		if (GameCanvas.firePressed | GameCanvas.softRightPressed) {
			showMessage = false;
			pulsing = true;
			GameCanvas.firePressed = false;
			GameCanvas.softRightPressed = false;
			// After the shortage message, the current state is saved in previousScreen and the
			// canvas switches to state 16 with message mode and type 1.
			if (messageIndex == 0) {
				GameCanvas.previousScreen = GameCanvas.state;
				GameCanvas.state = 16;
				GameCanvas.messageMode = 1;
				GameCanvas.messageType = 1;
				GameCanvas.messageStore.setType(GameCanvas.messageType);
			}
		}
	}
}
