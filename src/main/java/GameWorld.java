import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	/** 0 游戏中 2 切换区域 3 死亡 5 游戏结束 */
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

	Monster[] monsters = new Monster[0];
	/** 雇佣兵 */
	Monster campMonster = null;
	/** 掉落物模板：物品、金币 */
	Sprite enemySprite;
	Sprite minionSprite;
	/** 五个技能图标 */
	Image menuBar;
	MidiPlayer audio = null;
	FadeText[] fadeTexts = null;
	ShopMenu pendingTarget = null;
	RestScreen selectedTarget = null;
	MercenaryCampScreen spawner = null;

	public GameWorld() {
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

	public void render(Graphics g) {
	}

	public void resetSave() {
	}

	public void releaseCompanion() {
	}

	public void updateParty() {
	}

	public void refreshHero() {
	}

	public void refreshView() {
	}

	public int getCameraX() {
		return 0;
	}

	public int getCameraY() {
		return 0;
	}

	public void setCameraX(int x) {
	}

	public void setCameraY(int y) {
	}

	public void setCameraPos(int x, int y) {
	}

	public void panCamera(int dx, int dy) {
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
