/*
 * Shows a 6-column by 5-row grid of item slots held in the shared static slotGrid, with icons cut
 * from a sprite sheet that is 10 cells wide and 4 cells high. Each frame, paint first calls
 * handleInput, which consumes the key flags set on GameCanvas, moves the cursor, drops or uses
 * items and rebuilds descLines through showItemInfo and wrapText. Then paint draws the cursor,
 * icons, stack counts, gold and the selected item's description, which scrolls if it is long.
 * useItem applies potions to GameWorld.player or swaps equipment into MercenaryListPanel.slots.
 * After a drop or use, findConsumableSlot and findBuffSlot recompute GameWorld's quick slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles rendering and interaction for the inventory screen.
 */
public class InventoryScreen {
	/** Maps slot cells to item resource indices, 0 if empty. */
	public static int[][] slotGrid = {
			{1, 2}, {4, 3}, {7, 10}, {8, 10},
			{0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0},
			{0}, {0}
	};

	/**
	 * Sprite sheet of item icons; item id n is drawn from cell n-1, counted left to right, top to
	 * bottom.
	 */
	Image image;

	/**
	 * Cursor column, kept in 0..5; the selected slot index is cursorCol + cursorRow * 6.
	 */
	private int cursorCol;
	/**
	 * Cursor row, kept in 0..4, so the cursor covers exactly the 30 entries of slotGrid.
	 */
	private int cursorRow;
	/** Active description lines for selected item. */
	public static String[] descLines = null;
	/**
	 * Width of one icon cell, a tenth of the sheet width; for example, a 400-pixel-wide sheet
	 * gives 40.
	 */
	protected int cellWidth = 0;
	protected int cellHeight = 0;
	/**
	 * Pixel offset for descriptions longer than two lines; paint advances it each frame and input
	 * resets it to 0.
	 */
	int scrollOffset = 0;
	/** Descriptive text for each item. */
	public static String[] itemDescriptions = {
			"金创药：体力恢复 + 300",
			"红花散：体力恢复 + 600",
			"止血膏：体力恢复 + 1200",
			"小还丹：法力恢复 + 300",
			"还神丹：法力恢复 + 600",
			"大还丹：法力恢复 + 1200",
			"黑玉断续胶：体力补满",
			"万物归元丹：法力补满",
			"师门道袍：",
			"少侠布衣：",
			"山鬼血衣：",
			"凝紫丝衣：",
			"软金缕衣：",
			"贪狼战衣：",
			"冰蚕雕衣：",
			"赤龙鳞衣：",
			"少侠衣：",
			"山鬼衣：",
			"登云靴：",
			"神行鞋：",
			"赤玉靴：",
			"龙纹履：",
			"幻影靴：",
			"侠少剑：",
			"青冥剑：",
			"凝霜剑：",
			"碧血剑：",
			"烈阳剑：",
			"含光剑：",
			"玄铁剑：",
			"铜指环：",
			"明月佩：",
			"相思扣：",
			"鸳鸯戒：",
			"翡翠玉："
	};

	/** Effect amounts for each item. */
	public static int[] effectAmounts = {300, 600, 1200, 300, 600, 1200, 99999, 999999, 3, 6, 9, 12, 15, 18, 26, 32, 3, 6, 6, 8,
			10, 12, 14, 60, 80, 100, 120, 140, 160, 180, 30, 30, 100, 200, 300};
	public static int[] upgradeCosts = {20, 30, 60, 120, 200};
	public static int[] levelCaps = {2, 3, 4, 5, 6};
	/** Base prices of items. */
	public static int[] itemPrices = {10, 20, 30, 40, 60, 80, 120, 120, 100, 150, 300, 400, 600, 700, 800, 950, 100, 150, 100, 200, 300, 400, 600, 120, 240, 400, 500, 600, 800, 900, 400, 550, 780, 880, 999};

	/**
	 * Indexed by item id - 1, like itemDescriptions, itemPrices and effectAmounts, giving 35
	 * entries for ids 1..35.
	 */
	public static String[] itemNames = {
			"金创药", "红花散", "止血膏", "小还丹", "还神丹", "大还丹", "黑玉断续胶", "万物归元丹",
			"师门道袍", "少侠布衣", "山鬼血衣", "凝紫丝衣", "软金缕衣", "贪狼战衣", "冰蚕雕衣", "赤龙鳞衣",
			"少侠衣", "山鬼衣", "登云靴", "神行鞋", "赤玉靴", "龙纹履", "幻影靴",
			"侠少剑", "青冥剑", "凝霜剑", "碧血剑", "烈阳剑", "含光剑", "玄铁剑", "铜指环", "明月佩", "相思扣", "鸳鸯戒", "翡翠玉"
	};

	public InventoryScreen(Image image) {
		this.image = image;
		cellWidth = image.getWidth() / 10;
		cellHeight = image.getHeight() / 4;
	}

	/**
	 * Draws the inventory UI.
	 */
	public void paint(Graphics g) {
		String text = null;
		if (GameWorld.isPaused()) {
			return;
		}
		// Input is handled before drawing, so a drop or use shows in the same frame.
		handleInput();
		g.setColor(0x312921);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.translateForScreen(g);
		if (GameCanvas.titleSprite.getSequence() != 2) {
			GameCanvas.titleSprite.setSequence(2);
		}
		// 添加光标
		switch (GameCanvas.screenHeight) {
			case 320:
				g.setColor(0x00ffffff);
				g.fillRect(20 + cursorCol * 33, 42 + cursorRow * 33, 32, 32);// ****选择物品框****
				break;
			default:
				g.setColor(0x00ffffff);
				g.fillRect(27 + cursorCol * 21, 32 + cursorRow * 21, 18, 19);// ****选择物品框****
				break;
		}
		GameCanvas.titleSprite.draw(g);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		String string = "金币:" + GameWorld.gold;
		switch (GameCanvas.screenHeight) {
			case 320:
				// Shift binds looser than minus, so this is (240 - width) / 2 and centres the
				// text; a width of 80 gives x = 80.
				g.drawString(string, 240 - GameCanvas.font.stringWidth(string) >> 1, 315, Graphics.BOTTOM | Graphics.LEFT);
				text = "'0'键丢弃";
				g.drawString(text, 240 - GameCanvas.font.stringWidth(text) >> 1, 278, Graphics.BOTTOM | Graphics.LEFT);
				for (int i = 0; i < slotGrid.length; i++) {
					if (slotGrid[i][0] != 0) {
						// Locates the icon on the sheet: id 12 is index 11, which is column 1, row
						// 1.
						int col = (slotGrid[i][0] - 1) % 10;
						int row = (slotGrid[i][0] - 1) / 10;
						// Places slot i on the screen grid: i = 13 gives row 2, column 1.
						int r = i / 6;
						int c = i % 6;
						g.setClip(20 + c * 33, 42 + r * 33, 33, 33);
						// The clip is one cell, and the sheet is shifted left and up by the icon's
						// column and row, so only that icon shows.
						g.drawImage(image, 20 + c * 33 - col * cellWidth, 42 + r * 33 - row * cellHeight, 0);

						// Ids 1..8 are stackable potions whose slot holds {id, count}, so the
						// count is drawn one glyph at a time.
						if (slotGrid[i][0] <= 8) {
							int[] digits = toDigits(slotGrid[i][1]);
							int cw = GameWorld.digitImage.getWidth() / 10;
							int ch = GameWorld.digitImage.getHeight();
							// j starts at 1, so the first digit sits one glyph width to the right
							// of the cell's left edge.
							for (int j = 1; j < digits.length + 1; j++) {
								g.setClip(20 + c * 33 + j * cw, 42 + r * 33, cw, ch);
								// The digit strip holds 10 glyphs side by side; shifting it left
								// by digit * cw puts that digit under the clip.
								g.drawImage(GameWorld.digitImage, 20 + c * 33 + j * cw - digits[j - 1] * cw, 42 + r * 33, 0);
							}
						}
					}
				}
				break;
			default:
				String goldText = "金币:" + GameWorld.gold;
				g.drawString(goldText, 176 - GameCanvas.font.stringWidth(goldText) >> 1, 203, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("'0'键丢弃", 156, 180, Graphics.BOTTOM | Graphics.RIGHT);
				for (int i = 0; i < slotGrid.length; i++) {
					if (slotGrid[i][0] != 0) {
						int col = (slotGrid[i][0] - 1) % 10;
						int row = (slotGrid[i][0] - 1) / 10;
						int r = i / 6;
						int c = i % 6;
						g.setClip(27 + c * 21, 32 + r * 21, 18, 19);
						g.drawImage(image, 27 + c * 21 - col * cellWidth, 32 + r * 21 - row * cellHeight, 0);
						if (slotGrid[i][0] <= 8) {
							int[] digits = toDigits(slotGrid[i][1]);
							int cw = GameWorld.digitImage.getWidth() / 10;
							int ch = GameWorld.digitImage.getHeight();
							for (int j = 1; j < digits.length + 1; j++) {
								// On the small layout, digits start 4 pixels left of the icon cell
								// (23 rather than 27).
								g.setClip(23 + c * 21 + j * cw, 32 + r * 21, cw, ch);
								g.drawImage(GameWorld.digitImage, 23 + c * 21 + j * cw - digits[j - 1] * cw, 32 + r * 21, 0);
							}
						}
					}
				}
				break;
		}
		// For equipment, element 1 is its stat count, which selects the text colour; 5 or more
		// uses red. An empty slot {0} has id 0 and falls to white before element 1 is read.
		if (slotGrid[cursorCol + cursorRow * 6][0] > 8) {
			switch (slotGrid[cursorCol + cursorRow * 6][1]) {
				case 1:
					g.setColor(0x00ffffff);
					break;
				case 2:
					g.setColor(0x001A1FE5);
					break;
				case 3:
					g.setColor(0x00E0F308);
					break;
				case 4:
					g.setColor(0x0002FC08);
					break;
				case 5:
					g.setColor(0x00EF270C);
					break;
				default:
					g.setColor(0x00EF270C);
					break;
			}
		} else {
			g.setColor(0x00ffffff);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (descLines != null) {
			switch (GameCanvas.screenHeight) {
				case 320:
					// Up to two lines are drawn in place; longer text is drawn in a 38-pixel-high
					// clip and scrolls upward.
					if (descLines.length <= 2) {
						for (int i = 0; i < descLines.length; i++) {
							g.drawString(descLines[i], 38, 218 + i * 18, 0);
						}
					} else {
						g.setClip(36, 220, 168, 38);
						for (int i = 0; i < descLines.length; i++) {
							g.drawString(descLines[i], 38, 218 + i * 18 - scrollOffset, 0);
						}
						// The text moves up one pixel per frame. With 4 lines, once the offset
						// passes 36 it restarts at -18, so the text re-enters from below.
						scrollOffset++;
						if (scrollOffset > (descLines.length - 2) * 18) {
							scrollOffset = -18;
						}
					}
					break;
				default:
					if (descLines.length <= 2) {
						for (int i = 0; i < descLines.length; i++) {
							g.drawString(descLines[i], 10, 142 + i * 18, 0);
						}
					} else {
						g.setClip(8, 144, 168, 38);
						for (int i = 0; i < descLines.length; i++) {
							g.drawString(descLines[i], 10, 142 + i * 18 - scrollOffset, 0);
						}
						scrollOffset++;
						if (scrollOffset > (descLines.length - 2) * 18) {
							scrollOffset = -18;
						}
					}
					break;
			}
		}
		GameCanvas.restoreTranslate(g);
		// Soft right leaves the screen: state becomes 7, the cursor returns to slot 0 and
		// GameCanvas.inventoryView is cleared.
		if (GameCanvas.softRightPressed) {
			GameCanvas.state = 7;
			GameCanvas.softRightPressed = false;
			cursorCol = 0;
			cursorRow = 0;
			GameCanvas.inventoryView = null;
		}
	}

	/**
	 * Handles at most one key per call, in this order: 0, select, up, down, left, right. Each
	 * handled flag is cleared so it acts only once.
	 */
	private void handleInput() {
		if (GameCanvas.zeroPressed) { // 0丢弃物品
			if (slotGrid[cursorCol + cursorRow * 6][0] != 0) {
				// A dropped slot becomes {0}, and the quick slots are recomputed because they may
				// have pointed at it.
				slotGrid[cursorCol + cursorRow * 6] = new int[]{0};
				descLines = null;
				GameWorld.consumableSlot = findConsumableSlot();
				GameWorld.buffSlot = findBuffSlot();
			}
			GameCanvas.zeroPressed = false;
		} else if (GameCanvas.softLeftPressed | GameCanvas.firePressed) {
			useItem();
			GameWorld.consumableSlot = findConsumableSlot();
			GameWorld.buffSlot = findBuffSlot();
			GameCanvas.softLeftPressed = false;
			GameCanvas.firePressed = false;
			scrollOffset = 0;
		} else if (GameCanvas.upPressed) {
			cursorRow--;
			// Rows wrap 0..4 and columns 0..5; moving to a filled slot rebuilds its description at
			// width 145.
			if (cursorRow < 0) cursorRow = 4;
			if (slotGrid[cursorCol + cursorRow * 6][0] != 0) {
				showItemInfo(slotGrid[cursorCol + cursorRow * 6], 145);
			} else {
				descLines = null;
			}
			scrollOffset = 0;
			GameCanvas.upPressed = false;
		} else if (GameCanvas.downPressed) {
			cursorRow++;
			if (cursorRow > 4) cursorRow = 0;
			if (slotGrid[cursorCol + cursorRow * 6][0] != 0) {
				showItemInfo(slotGrid[cursorCol + cursorRow * 6], 145);
			} else {
				descLines = null;
			}
			scrollOffset = 0;
			GameCanvas.downPressed = false;
		} else if (GameCanvas.leftPressed) {
			cursorCol--;
			if (cursorCol < 0) cursorCol = 5;
			if (slotGrid[cursorCol + cursorRow * 6][0] != 0) {
				showItemInfo(slotGrid[cursorCol + cursorRow * 6], 145);
			} else {
				descLines = null;
			}
			scrollOffset = 0;
			GameCanvas.leftPressed = false;
		} else if (GameCanvas.rightPressed) {
			cursorCol++;
			if (cursorCol > 5) cursorCol = 0;
			if (slotGrid[cursorCol + cursorRow * 6][0] != 0) {
				showItemInfo(slotGrid[cursorCol + cursorRow * 6], 145);
			} else {
				descLines = null;
			}
			scrollOffset = 0;
			GameCanvas.rightPressed = false;
		}
	}

	/**
	 * Displays detailed information about an item.
	 */
	public static void showItemInfo(int[] item, int width) {
		// Potions use their description alone. For equipment the layout is {id, n, n stat ids, n
		// values}, so {12, 2, 1, 2, 5, 8} appends stat 1's label with 5, then stat 2's label with
		// 8.
		String desc = itemDescriptions[item[0] - 1];
		if (item[0] > 8) {
			for (int i = 0; i < item[1]; i++) {
				desc += getStatName(item[2 + i]) + item[2 + item[1] + i] + " ";
			}
		}
		// The shown value is half the price, using integer division; a price of 150 shows 75.
		desc += " 价值: " + itemPrices[item[0] - 1] / 2;
		descLines = wrapText(desc, width);
	}

	/**
	 * Returns short label for stat id.
	 */
	public static String getStatName(int id) {
		// Returns null for any id outside 1..5.
		String result = null;
		switch (id) {
			case 1:
				result = "防+";
				break;
			case 2:
				result = "攻+";
				break;
			case 3:
				result = "生命+";
				break;
			case 4:
				result = "法力+";
				break;
			case 5:
				result = "暴击+";
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Uses or equips the highlighted inventory item.
	 */
	public void useItem() {
		// Ids 1-3 add HP and 4-6 add energy by effectAmounts; 7 and 8 set HP or energy to 999999.
		// Each potion lowers the count and empties the slot at zero.
		if (slotGrid[cursorRow * 6 + cursorCol][0] != 0) {
			if (slotGrid[cursorRow * 6 + cursorCol][0] <= 3) {
				GameWorld.player.setHp(GameWorld.player.getHp() + effectAmounts[slotGrid[cursorRow * 6 + cursorCol][0] - 1]);
				slotGrid[cursorRow * 6 + cursorCol][1]--;
				if (slotGrid[cursorRow * 6 + cursorCol][1] <= 0) {
					slotGrid[cursorRow * 6 + cursorCol] = new int[]{0};
					descLines = null;
				}
			} else if (slotGrid[cursorRow * 6 + cursorCol][0] >= 4 && slotGrid[cursorRow * 6 + cursorCol][0] <= 6) {
				GameWorld.player.setEnergy(GameWorld.player.getEnergy() + effectAmounts[slotGrid[cursorRow * 6 + cursorCol][0] - 1]);
				slotGrid[cursorRow * 6 + cursorCol][1]--;
				if (slotGrid[cursorRow * 6 + cursorCol][1] <= 0) {
					slotGrid[cursorRow * 6 + cursorCol] = new int[]{0};
					descLines = null;
				}
			} else if (slotGrid[cursorRow * 6 + cursorCol][0] == 7) {
				GameWorld.player.setHp(999999);
				slotGrid[cursorRow * 6 + cursorCol][1]--;
				if (slotGrid[cursorRow * 6 + cursorCol][1] <= 0) {
					slotGrid[cursorRow * 6 + cursorCol] = new int[]{0};
					descLines = null;
				}
			} else if (slotGrid[cursorRow * 6 + cursorCol][0] == 8) {
				GameWorld.player.setEnergy(999999);
				slotGrid[cursorRow * 6 + cursorCol][1]--;
				if (slotGrid[cursorRow * 6 + cursorCol][1] <= 0) {
					slotGrid[cursorRow * 6 + cursorCol] = new int[]{0};
					descLines = null;
				}
			} else if (slotGrid[cursorRow * 6 + cursorCol][0] >= 9 && slotGrid[cursorRow * 6 + cursorCol][0] <= 18) {
				// Ids 9-18 go to equipment slot 0, 19-23 to slot 3, 24-30 to slot 2 and 31-35 to
				// slot 1. An empty slot takes the array; otherwise the arrays swap, and stats are
				// refreshed.
				int[] temp = null;
				if (MercenaryListPanel.slots[0][0] == 0) {
					MercenaryListPanel.slots[0] = slotGrid[cursorRow * 6 + cursorCol];
					slotGrid[cursorRow * 6 + cursorCol] = new int[]{0};
					GameWorld.player.refreshStats(GameWorld.player);
				} else {
					temp = MercenaryListPanel.slots[0];
					MercenaryListPanel.slots[0] = slotGrid[cursorRow * 6 + cursorCol];
					slotGrid[cursorRow * 6 + cursorCol] = temp;
					GameWorld.player.refreshStats(GameWorld.player);
				}
				// The cell now holds the previously equipped item or nothing, so the description
				// is rebuilt for it at width 148.
				if (slotGrid[cursorRow * 6 + cursorCol][0] != 0) {
					showItemInfo(slotGrid[cursorRow * 6 + cursorCol], 148);
				} else {
					descLines = null;
				}
			} else if (slotGrid[cursorRow * 6 + cursorCol][0] >= 19 && slotGrid[cursorRow * 6 + cursorCol][0] <= 23) {
				int[] temp = null;
				if (MercenaryListPanel.slots[3][0] == 0) {
					MercenaryListPanel.slots[3] = slotGrid[cursorRow * 6 + cursorCol];
					slotGrid[cursorRow * 6 + cursorCol] = new int[]{0};
					GameWorld.player.refreshStats(GameWorld.player);
				} else {
					temp = MercenaryListPanel.slots[3];
					MercenaryListPanel.slots[3] = slotGrid[cursorRow * 6 + cursorCol];
					slotGrid[cursorRow * 6 + cursorCol] = temp;
					GameWorld.player.refreshStats(GameWorld.player);
				}
				if (slotGrid[cursorRow * 6 + cursorCol][0] != 0) {
					showItemInfo(slotGrid[cursorRow * 6 + cursorCol], 148);
				} else {
					descLines = null;
				}
			} else if (slotGrid[cursorRow * 6 + cursorCol][0] >= 24 && slotGrid[cursorRow * 6 + cursorCol][0] <= 30) {
				int[] temp = null;
				if (MercenaryListPanel.slots[2][0] == 0) {
					MercenaryListPanel.slots[2] = slotGrid[cursorRow * 6 + cursorCol];
					slotGrid[cursorRow * 6 + cursorCol] = new int[]{0};
					GameWorld.player.refreshStats(GameWorld.player);
				} else {
					temp = MercenaryListPanel.slots[2];
					MercenaryListPanel.slots[2] = slotGrid[cursorRow * 6 + cursorCol];
					slotGrid[cursorRow * 6 + cursorCol] = temp;
					GameWorld.player.refreshStats(GameWorld.player);
				}
				if (slotGrid[cursorRow * 6 + cursorCol][0] != 0) {
					showItemInfo(slotGrid[cursorRow * 6 + cursorCol], 148);
				} else {
					descLines = null;
				}
			} else if (slotGrid[cursorRow * 6 + cursorCol][0] >= 31 && slotGrid[cursorRow * 6 + cursorCol][0] <= 35) {
				int[] temp = null;
				if (MercenaryListPanel.slots[1][0] == 0) {
					MercenaryListPanel.slots[1] = slotGrid[cursorRow * 6 + cursorCol];
					slotGrid[cursorRow * 6 + cursorCol] = new int[]{0};
					GameWorld.player.refreshStats(GameWorld.player);
				} else {
					temp = MercenaryListPanel.slots[1];
					MercenaryListPanel.slots[1] = slotGrid[cursorRow * 6 + cursorCol];
					slotGrid[cursorRow * 6 + cursorCol] = temp;
					GameWorld.player.refreshStats(GameWorld.player);
				}
				if (slotGrid[cursorRow * 6 + cursorCol][0] != 0) {
					showItemInfo(slotGrid[cursorRow * 6 + cursorCol], 148);
				} else {
					descLines = null;
				}
			}
		}
	}

	/**
	 * Appends characters one at a time and starts a new line once the current one is wider than
	 * maxWidth, so the overflowing character stays on the earlier line. The j < len - 1 test
	 * avoids an empty last line. The buffer array has width / maxWidth + 5 slots; a 400-pixel
	 * string at width 145 gets 7.
	 */
	public static String[] wrapText(String str, int maxWidth) {
		StringBuffer sb = new StringBuffer(str);
		StringBuffer[] sbArray = new StringBuffer[GameCanvas.font.stringWidth(str.toString()) / maxWidth + 5];
		int i = 0;
		sbArray[i] = new StringBuffer();
		int len = str.length();
		for (int j = 0; j < len; j++) {
			char cC = sb.charAt(j);
			sbArray[i].append(cC);
			if (GameCanvas.font.stringWidth(sbArray[i].toString()) > maxWidth && j < len - 1) {
				i++;
				sbArray[i] = new StringBuffer();
			}
		}
		String[] lineArray = new String[i + 1];
		for (int j = 0; j < i + 1; j++) {
			lineArray[j] = sbArray[j].toString();
		}
		sb = null;
		sbArray = null;
		return lineArray;
	}

	/**
	 * Counts digits by raising b until num / b is 0. For 305 that gives c = 3, then a[i] = num % y
	 * / (y / 10) fills {3, 0, 5} from the end. 0 gives {0}; negative values or values of 9999999
	 * and up also return {0}.
	 */
	private int[] toDigits(int num) {
		int[] a = new int[1];
		if (num >= 0 && num < 9999999) {
			int b = 10;
			int c = 1;
			while (num / b != 0) {
				b *= 10;
				c++;
			}
			a = new int[c];
			int y = 10;
			for (int i = a.length - 1; i >= 0; i--) {
				a[i] = num % y / (y / 10);
				y *= 10;
			}
		}
		return a;
	}

	/**
	 * 找到第一个恢复体力物品的位置
	 */
	public static int findConsumableSlot() {
		// & binds tighter than |, so the test is (id in 1..3) or id == 7. Returns the first
		// matching slot index, or -1.
		for (int i = 0; i < slotGrid.length; i++) {
			if (((slotGrid[i][0] > 0) & (slotGrid[i][0] <= 3) | (slotGrid[i][0] == 7))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 找到第一个恢复法力物品的位置
	 */
	public static int findBuffSlot() {
		for (int i = 0; i < slotGrid.length; i++) {
			// Same scan for (id in 4..6) or id == 8, returning the first index or -1.
			if (((slotGrid[i][0] > 3) & (slotGrid[i][0] <= 6) | (slotGrid[i][0] == 8))) {
				return i;
			}
		}
		return -1;
	}
}
