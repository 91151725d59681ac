/*
 * Runs the game's screen machine on one full-screen canvas. A background thread calls repaint
 * about every 100 ms, and paint dispatches on the static state byte to a pair of methods: one
 * consumes input, the other draws. keyPressed and keyReleased turn key codes into static pressed
 * flags. The handlers read those flags between frames and clear them once acted on. Two states
 * bypass the flags: the shop (17) and the message screen (16) receive raw key codes. Small record
 * stores persist whether a save exists, purchase flags, and the experience and drop settings.
 * Loader threads started from here build the world and the menus.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runnable supplies the frame loop in run. That thread only requests repaints, so all per-frame
 * logic happens inside paint on the UI thread.
 */
public class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * The constructor overwrites both sizes with a fixed 320x240. Layout code branches on
   * screenHeight == 320 and otherwise uses the default branch. translateForScreen centres a
   * 176x208 layout inside whatever size is set.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Clearing this ends the loop in run after the current frame, and no more repaints are
   * requested.
   */
  public static boolean running = true;
  /**
   * Set to true outside this class when loading finishes. handleLoadingTick polls it and then
   * resets it together with loadStarted.
   */
  static boolean loaded = false;
  /**
   * Ensures that a single visit to the loading state starts only one StartupLoader, although
   * handleLoadingTick runs every frame.
   */
  private static boolean loadStarted = false;
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final int fontHeight = font.getHeight();
  /**
   * Each flag is set in keyPressed and cleared in keyReleased. A handler also clears a flag itself
   * after acting on it, so one press triggers one action even if the key is held across frames.
   */
  public static boolean upPressed = false; public static boolean downPressed = false; public static boolean leftPressed = false; public static boolean rightPressed = false;
  public static boolean firePressed = false; public static boolean softLeftPressed = false;
  public static boolean softRightPressed = false;
  public static boolean starPressed = false; public static boolean hashPressed = false; public static boolean zeroPressed = false;
  /**
   * Key 9 toggles this in game view and switches to the minimap state (15). While it is true, any
   * other mapped key only closes the minimap and returns to state 6 instead of setting its flag.
   */
  public static boolean menuOpen = false;

  /**
   * Holds the code of the last key that matches no mapped case. An unmapped release resets it to
   * 0, as does clearKeys.
   */
  public static int lastKey = 0;
  /**
   * Screen ids, as dispatched in drawCurrentScreen: -1 sound prompt, 1 title, 2 settings, 3 help,
   * 4 about, 6 game view, 7 game menu, 8 loading, 9 system menu, 10 stats, 11 inventory, 12
   * equipment, 13 quests, 14 skills, 15 minimap, 16 message, 17 shop. It starts at the sound
   * prompt.
   */
  public static byte state = -1;
  /**
   * The state that settings, help and about return to on back. handleLoadingTick also checks it to
   * tell whether loading is still pending.
   */
  public static byte previousState = 0;
  Mid midlet;
  private int mainMenuIndex = 0;
  private int selectIndex = 0;
  private int tabIndex = 0;
  private int listIndex = 0;
  static Image coverImage = null;
  public static Sprite titleSprite = null;
  /**
   * The player's animation sequence and frame are stored when stats or equipment opens. Both are
   * restored on exit, because the stats screen animates the same sprite.
   */
  private int savedSequence = 0;
  private int savedFrame = 0;
  /**
   * Toggles between 0 and 4 each time the avatar finishes a sequence. The stats screen therefore
   * alternates the sprite between sequences 1 and 5.
   */
  private int avatarFrame = 0;
  static Image itemImage = null;
  static Image overlayImage = null;
  boolean touchMode = false;
  static InventoryScreen inventoryView;
  public static int offsetX = 0; public static int offsetY = 0;
  MercenaryListPanel equipmentPanel = null;
  static GameWorld engine = null;
  int key;
  /**
   * Together with buttonSize and bottomY, defines the touch strip as y from 300 to 320. Along that
   * strip, x ranges from 0 to 240 are split into button cells.
   */
  int leftOffset = 0;
  int buttonSize = 20;
  int bottomY = 320;
  /**
   * Counts frames as a byte. Passing 50 resets it and triggers a garbage collection. The minimap
   * also reads it to blink the player marker.
   */
  byte frameCounter = 0;

  /**
   * The x position of the moving block in the loading bar. It advances 5 px per frame and wraps
   * past screenWidth.
   */
  private int loadingBarX;
  /**
   * Frames that the hint or route popup has been shown. After 8 frames, about 0.8 s at the 100 ms
   * period, the popup hides and the count resets. Both popups share this counter.
   */
  int infoDelay = 0;
  /**
   * Parallel to skillDescriptions and indexed by listIndex 0..4 in the skill menu.
   */
  String[] skillNames = { "奔雷落霜剑", "流光绝影剑", "神门十三剑", "两仪四象剑", "地宁炫音剑" };

  String[] skillDescriptions = { "召唤雷电攻击周围敌人,伤害与人物等级相关。", "击飞石头攻击前方敌人,伤害与人物等级相关。", "利用旋转力量弹开敌人,伤害与人物攻击力相关。", "召唤火龙之息震开敌人,伤害与人物等级相关。", "用旋转的气流切割敌人,伤害与人物攻击力相关。 " };

  /**
   * The current skill description wrapped to the panel width by splitMessage. null means no
   * description is drawn, which is the state set on leaving the skill menu.
   */
  String[] wrappedLines = null;

  /**
   * scrollOffset is the pixel scroll of long skill descriptions. panelIndex selects player (0) or
   * companion (1) on the stats screen.
   */
  int scrollOffset = 0; int panelIndex = 0;
  /**
   * While true, the system menu shows the save confirmation and its keys only dismiss the box.
   */
  boolean savedNotice = false;
  /**
   * Pending sound choice, toggled on the settings screen. It is copied into GameWorld.soundEnabled
   * only on confirm.
   */
  boolean soundOn;
  String[] helpLines = { "左软键：系统菜单/确定", "右软键：游戏菜单/取消", "普通攻击：中间键/数字键5", "移动：↑、→、↓、←", "       2、4、6、8", "切换技能：*", "使用技能：#", "补生命快捷：1", "补体力快捷：3 " };

  static boolean reloadNeeded = false;
  private String[] descriptionLines = null;
  /**
   * Quest hints, selected through hintIndex from the current scene id.
   */
  String[] hintLines = { "师傅还在大厅等着呢!", "先清理山贼!", "先把事情告诉村长!", "西山应该在西边吧?", "快向村长完成任务!", "到客栈休息一晚!", "去问问客栈的江湖人.", "到西南方的山寨找红菱!", "怎么能丢下红菱她们!", "到金兵大营取回玉佩!", "先把玉佩交还江湖人!", "杀死乱石岗的所有杀手", "先去看看师兄!", "到武陵山上找天罗三!", "给天罗三500金币!", "杀死天罗三为师兄报仇", "先回去禀告师傅!", "去大厅找到黄山派掌门" };

  static boolean hintVisible = false;
  static boolean popupVisible = false;
  /**
   * Exits per zone, indexed by engine.zoneIndex and shown by drawPopupDialog. An empty entry
   * yields a blank box 4 px high and 8 px wide.
   */
  static String[][] zoneRoutes = { new String[0], { "南->红名剑派郊外" }, new String[0], new String[0], new String[0], new String[0], new String[0], { "南->小桑村 ", "北->红名剑派" }, { "西->西山", "东->青竹林" }, new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], { "东->小桑村", "北->西山山洞" }, new String[0], { "西->小桑村 ", "北->金兵大营", "南->云阳郊外", "东南->山寨外" }, { "东北->云阳城", "西南->乱石岗", "西北->青竹林" }, { "南->青竹林" }, { "西->武陵山", "南->云阳郊外", "东->黄山剑派郊外" }, { "西->绿林山寨", "北->青竹林" }, new String[0], { "东->山寨外" }, new String[0], { "北->武陵茶园", "东->云阳城" }, { "南->武陵山" }, { "北->黄山剑派", "西->云阳城" }, { "西->黄山剑派后山", "北->剑派大厅", "南->黄山剑派郊外" }, { "北->修炼地", "东->黄山剑派" }, new String[0], new String[0], new String[0], new String[0], new String[0], new String[0] };

  /**
   * shopIndex is the highlighted offer (0..4). purchased shows the already-bought notice, and the
   * next confirm only dismisses it.
   */
  int shopIndex = 0;
  boolean purchased = false;

  /**
   * Persisted in the EXP record as two bytes, this one first. The defaults are 0 and 3. A
   * completed purchase sets the matching value to 1, which handleShopKey reads as already bought.
   */
  static byte expMultiplier = 0;
  static byte dropRate = 3;

  static MessageStore messageStore = new MessageStore();

  /**
   * Number of chunks from the last splitIntoChunks call. The message draw loops use it to skip
   * rows that do not exist.
   */
  int lineCount;

  /**
   * previousScreen is where the message screen returns. messageMode selects its view: 1 prompt, 0
   * sending, 27 retry, 29 cancelled, 30 result.
   */
  static byte previousScreen = 0; static byte messageMode = 0;

  private String[] messageLines;

  /**
   * Index of the first chunk shown. Together with visibleLines it forms a window of 10 chunk rows
   * for the message views.
   */
  private byte scrollTop = 0;
  private byte visibleLines = 10;
  static int messageCount = 0;

  /**
   * Selects what a completed message grants in mode 30: 1 gold, 2 skill flag, 3 full heal, 4
   * experience, 5 drop rate, 6 five levels, 7 message flag.
   */
  static int messageType = 1;

  /**
   * Full-screen mode is set before the size is read so the size is correct. Images and the EXP
   * record are loaded before the frame thread starts, so the first frames see them. If a save
   * exists, the title menu opens on Continue.
   */
  public GameCanvas(Mid midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    // With the fixed 320x240, layouts take the non-320 branches. translateForScreen then shifts
    // them by 72 px horizontally and (240-208)/2 = 16 px vertically.
    screenWidth = 320;
    screenHeight = 240;
    try {
      coverImage = Image.createImage("/cover.png");
      if (this.touchMode) {
        overlayImage = Image.createImage("/map/tb.png");
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Index 1 is Continue. Without a save the title menu starts on index 0, New Game.
    if (hasSaveRecord()) {
      this.mainMenuIndex = 1;
    }
    // Loads expMultiplier and dropRate before any screen reads them.
    loadExpRecord();
    new Thread(this).start();
  }

  /**
   * Discards the world so the next start or continue builds a new one, then reloads the cover
   * image for the title screen.
   */
  public static void returnToTitle() {
    engine = null;
    state = 1;
    try {
      coverImage = Image.createImage("/cover.png");
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears to black every frame, so each draw method paints over an empty screen.
   */
  protected void paint(Graphics g) {
    g.setFont(font);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    drawCurrentScreen(g);
  }

  /**
   * Touch input becomes the key codes of the equivalent buttons, so the normal key logic handles
   * it. For example, a tap at x=100, y=305 falls in the band 93..110 and acts as code -3 (left). A
   * tap above y=300 maps to nothing.
   */
  protected void pointerPressed(int x, int y)
  {
    if (this.touchMode)
    {
      // Only taps inside the bottom strip count, between bottomY - buttonSize and bottomY.
      if ((y < this.bottomY - this.buttonSize) || (y > this.bottomY))
        this.key = 0;
      else if ((x >= this.leftOffset) && (x < 20))
        this.key = -6;
      else if ((x >= 20) && (x < 39))
        this.key = KEY_STAR;
      else if ((x >= 39) && (x < 57))
        this.key = KEY_NUM0;
      else if ((x >= 57) && (x < 74))
        this.key = KEY_NUM9;
      else if ((x >= 74) && (x < 93))
        this.key = -1;
      else if ((x >= 93) && (x < 111))
        this.key = -3;
      else if ((x >= 111) && (x < 129))
        this.key = -5;
      else if ((x >= 129) && (x < 147))
        this.key = -4;
      else if ((x >= 147) && (x < 165))
        this.key = -2;
      else if ((x >= 165) && (x < 183))
        this.key = KEY_NUM1;
      else if ((x >= 183) && (x < 201))
        this.key = KEY_NUM3;
      else if ((x >= 201) && (x < 219))
        this.key = KEY_POUND;
      else if ((x >= 219) && (x < 240))
        this.key = -7;
      else
        this.key = 0;
      // Taps outside every cell give 0 and are dropped, so lastKey is not touched.
      if (this.key != 0)
        keyPressed(this.key);
    }
  }

  /**
   * Uses the same cell map as pointerPressed, so lifting a finger releases the same key that was
   * pressed. A finger that moves to another cell releases that cell's key instead.
   */
  protected void pointerReleased(int x, int y)
  {
    if (this.touchMode) {
      if ((y < this.bottomY - this.buttonSize) || (y > this.bottomY))
        this.key = 0;
      else if ((x >= this.leftOffset) && (x < 20))
        this.key = -6;
      else if ((x >= 20) && (x < 39))
        this.key = KEY_STAR;
      else if ((x >= 39) && (x < 57))
        this.key = KEY_NUM0;
      else if ((x >= 57) && (x < 74))
        this.key = KEY_NUM9;
      else if ((x >= 74) && (x < 93))
        this.key = -1;
      else if ((x >= 93) && (x < 111))
        this.key = -3;
      else if ((x >= 111) && (x < 129))
        this.key = -5;
      else if ((x >= 129) && (x < 147))
        this.key = -4;
      else if ((x >= 147) && (x < 165))
        this.key = -2;
      else if ((x >= 165) && (x < 183))
        this.key = KEY_NUM1;
      else if ((x >= 183) && (x < 201))
        this.key = KEY_NUM3;
      else if ((x >= 201) && (x < 219))
        this.key = KEY_POUND;
      else if ((x >= 219) && (x < 240))
        this.key = -7;
      else
        this.key = 0;
      if (this.key != 0)
        keyReleased(this.key);
    }
  }

  /**
   * Message and shop screens receive the raw code and skip the flags. In all other states the code
   * only sets a flag or toggles the minimap; screen changes happen later in the frame handlers.
   */
  protected void keyPressed(int keyCode)
  {
    if (state == 16) {
      handleMessageKey(keyCode);
    }
    else if (state == 17)
      handleShopKey(keyCode);
    else
      switch (keyCode)
      {
      // Each direction pairs a negative code with a number key: -1 or 2 up, -2 or 8 down, -3 or 4
      // left, -4 or 6 right, -5 or 5 fire. -6 and -7 are the left and right soft keys.
      case -1:
      case KEY_NUM2:
        // Any mapped key, not only 9, closes the minimap and consumes the press.
        if (menuOpen) {
          menuOpen = false;
          state = 6;
        } else {
          upPressed = true;
        }
        break;
      case -2:
      case KEY_NUM8:
        if (menuOpen) {
          menuOpen = false;
          state = 6;
        } else {
          downPressed = true;
        }
        break;
      case -3:
      case KEY_NUM4:
        if (menuOpen) {
          menuOpen = false;
          state = 6; } else {
          leftPressed = true;
        }
        break;
      case -4:
      case KEY_NUM6:
        if (menuOpen) {
          menuOpen = false;
          state = 6;
        } else {
          rightPressed = true;
        }
        break;
      case -5:
      case KEY_NUM5:
        if (menuOpen) {
          menuOpen = false;
          state = 6;
        }
        else {
          firePressed = true;
        }
        break;
      case -6:
        if (menuOpen) {
          menuOpen = false;
          state = 6;
        } else {
          softLeftPressed = true;
        }
        break;
      case -7:
        if (menuOpen) {
          menuOpen = false;
          state = 6;
        } else {
          softRightPressed = true;
        }
        break;
      case KEY_STAR:
        if (menuOpen) {
          menuOpen = false;
          state = 6; } else {
          starPressed = true;
        }
        break;
      case KEY_POUND:
        if (menuOpen) {
          menuOpen = false;
          state = 6; } else {
          hashPressed = true;
        }
        break;
      case KEY_NUM0:
        if (menuOpen) {
          menuOpen = false;
          state = 6; } else {
          zeroPressed = true;
        }
        break;
      case KEY_NUM7:
        break;
      // Only toggles in game view (state 6). In the minimap state (15) key 9 falls through and
      // does nothing, so another mapped key must close it.
      case KEY_NUM9:
        if (state == 6) {
          menuOpen = !menuOpen;
          if (menuOpen)
            state = 15;
          else
            state = 6;
        }
        break;
      // Unmapped codes are kept for any code that reads lastKey. They set no flag.
      default:
        lastKey = keyCode;
      }
  }

  /**
   * Also runs on the message and shop screens, where it clears flags that keyPressed never set
   * there. Releasing an unmapped key resets lastKey.
   */
  protected final void keyReleased(int keyCode)
  {
    switch (keyCode) {
    case -1:
    case KEY_NUM2:
      upPressed = false;
      break;
    case -2:
    case KEY_NUM8:
      downPressed = false;
      break;
    case -3:
    case KEY_NUM4:
      leftPressed = false;
      break;
    case -4:
    case KEY_NUM6:
      rightPressed = false;
      break;
    case -5:
    case KEY_NUM5:
      firePressed = false;
      break;
    case -6:
      softLeftPressed = false;
      break;
    case -7:
      softRightPressed = false;
      break;
    case KEY_STAR:
      starPressed = false;
      break;
    case KEY_POUND:
      hashPressed = false;
      break;
    case KEY_NUM0:
      zeroPressed = false;
      break;
    default:
      lastKey = 0;
    }
  }

  /**
   * Called after a menu acts so a key held down does not repeat the action on the next frame. It
   * also clears lastKey.
   */
  public static void clearKeys()
  {
    upPressed = false;
    downPressed = false;
    leftPressed = false;
    rightPressed = false;
    firePressed = false;
    softLeftPressed = false;
    softRightPressed = false;
    starPressed = false;
    hashPressed = false;
    lastKey = 0;
    zeroPressed = false;
  }

  /**
   * Targets one frame per 100 ms. For example, if a frame takes 30 ms the loop sleeps 70 ms; if it
   * takes 120 ms, delay is negative and the next frame starts at once.
   */
  public final void run() {
    while (running) {
      long frameStart = GameWorld.nowMs();
      repaint();
      // The byte counter goes 0..51 and then resets, so a garbage collection runs roughly every 51
      // frames (about 5 s).
      this.frameCounter = ((byte)(this.frameCounter + 1));
      if (this.frameCounter > 50) {
        this.frameCounter = 0;
        System.gc();
      }
      long delay = 100L - GameWorld.nowMs() + frameStart;
      try {
        if (delay > 0L)
          Thread.sleep(delay);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Nothing draws while the world is paused. In most states input is handled before drawing, so a
   * change shows in the same frame. Stats, equipment, game menu and inventory draw first and react
   * on the next frame.
   */
  private void drawCurrentScreen(Graphics g) {
    if (GameWorld.isPaused()) {
      return;
    }
    switch (state) {
    case 2:
      handleSettings();
      drawSoundSettings(g);
      break;
    case 6:
      drawGameView(g);
      break;
    case 8:
      handleLoadingTick();
      drawLoading(g);
      break;
    case 1:
      handleTitleMenu();
      drawTitleMenu(g);
      break;
    case -1:
      handleSoundPrompt();
      drawSoundPrompt(g);
      break;
    case 15:
      drawGameView(g);
      drawMinimap(g);
      break;
    case 11:
      drawInventory(g);
      break;
    case 10:
      drawStats(g);
      handleStats();
      break;
    case 4:
      handleAbout();
      drawAbout(g);
      break;
    case 13:
      handleQuests();
      drawQuests(g);
      break;
    case 12:
      drawEquipment(g);
      handleEquipment();
      break;
    case 3:
      handleHelp();
      drawHelp(g);
      break;
    case 14:
      handleSkillMenu();
      drawSkillMenu(g);
      // The skill menu handles its own back key. It resets the selection and drops the wrapped
      // description so the next visit starts from skill 0 with no text until a move.
      if (softRightPressed) {
        state = 7;
        this.listIndex = 0;
        this.wrappedLines = null;
        clearKeys();
      }
      break;
    case 7:
      drawGameMenu(g);
      handleGameMenu();
      break;
    case 9:
      drawSystemMenu(g);
      // While the save notice is up, confirm or back only dismisses it and clears those flags, so
      // menu navigation is blocked.
      if (!this.savedNotice) {
        handleSystemMenu();
      }
      else if ((firePressed | softLeftPressed | softRightPressed)) {
        this.savedNotice = false;
        firePressed = false;
        softLeftPressed = false;
        softRightPressed = false;
      }

      break;
    case 16:
      drawMessageScreen(g);
      break;
    case 17:
      drawShopScreen(g);
    }

    // The hint and route popups draw over any screen for 8 frames. If both are visible they
    // advance the shared counter twice per frame, so both close after 4 frames.
    if ((this.infoDelay < 8) && (hintVisible)) {
      drawMessageBox(g, this.hintLines[hintIndex(StoryScene.sceneId)]);
      this.infoDelay += 1;
      if (this.infoDelay >= 8) {
        hintVisible = false;
        this.infoDelay = 0;
      }
    }
    if ((this.infoDelay < 8) && (popupVisible)) {
      drawPopupDialog(g);
      this.infoDelay += 1;
      if (this.infoDelay >= 8) {
        popupVisible = false;
        this.infoDelay = 0;
      }
    }
    // 36 is BOTTOM|LEFT, so the button overlay sits with its bottom edge on the screen bottom at x
    // 0.
    if ((this.touchMode) && (state > 0)) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(overlayImage, 0, screenHeight, 36);
    }
  }

  /**
   * Draws the current map at 3 px per tile, centred. The layers are: a border one tile wide, every
   * wallMap cell white, non-zero collisionMap cells dark, non-zero mapLayout cells highlighted,
   * then the player. For a 40x30 map, k = (320-120)/2 = 100 and j = (240-90)/2 = 75.
   */
  protected void drawMinimap(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    int i = 3;
    int j = (screenHeight - engine.wallMap.length * i) / 2;
    int k = (screenWidth - engine.wallMap[0].length * i) / 2;

    // The border rectangle is two tiles wider and taller than the map and starts one tile up-left,
    // leaving a 3 px frame.
    g.setColor(9013641);
    g.fillRect(k - i, j - i, (engine.wallMap[0].length + 2) * i, (engine.wallMap.length + 2) * i);

    g.setColor(16777215);
    for (int m = 0; m < engine.wallMap.length; m++) {
      for (int n = 0; n < engine.wallMap[m].length; n++) {
        g.fillRect(k + n * i, j + m * i, i, i);
      }
    }
    g.setColor(3485228);
    for (int m = 0; m < engine.collisionMap.length; m++) {
      for (int n = 0; n < engine.collisionMap[m].length; n++) {
        if (engine.collisionMap[m][n] != 0) {
          g.fillRect(k + n * i, j + m * i, i, i);
        }
      }
    }
    g.setColor(15538979);
    for (int m = 0; m < engine.mapLayout.length; m++) {
      for (int n = 0; n < engine.mapLayout[m].length; n++) {
        if (engine.mapLayout[m][n] != 0) {
          g.fillRect(k + n * i, j + m * i, i, i);
        }
      }
    }
    g.setColor(9291327);
    // frameCounter % 5 of 3 or 4 shows a single cell. Values 0..2 show a 6x6 block shifted 2 px
    // up-left, so the marker pulses.
    if (this.frameCounter % 5 > 2) {
      // Player pixel positions are divided by 24 to get tile indices, assuming 24 px map tiles.
      // posX 240 lands on tile 10, at x k+30.
      g.fillRect(k + engine.player.posX / 24 * i, j + engine.player.posY / 24 * i, i, i);
    }
    else {
      g.fillRect(k - 2 + engine.player.posX / 24 * i, j - 2 + engine.player.posY / 24 * i, i * 2, i * 2);
    }
  }

  /**
   * The highlight bar is drawn under the text, which turns black on the selected row. menuBar
   * holds five icons side by side. Each row clips to one icon's width and shifts the image left by
   * k icons. With a 100 px wide bar, i = 20, and row 2 draws the image at x 22-40 = -18 so only
   * its third icon shows.
   */
  private void drawSkillMenu(Graphics g) {
    g.setColor(3221793);
    g.fillRect(0, 0, screenWidth, screenHeight);
    translateForScreen(g);
    g.setColor(16777215);

    switch (screenHeight)
    {
    case 320:
      g.fillRect(20, 42 + 33 * this.listIndex, 198, 32);
      break;
    default:
      g.fillRect(10, 32 + 21 * this.listIndex, 150, 19);
    }

    if (titleSprite.getSequence() != 8) {
      titleSprite.setSequence(8);
    }
    titleSprite.draw(g);
    int i = engine.menuBar.getWidth() / 5;
    int j = engine.menuBar.getHeight();

    switch (screenHeight)
    {
    case 320:
      for (int k = 0; k < 5; k++) {
        g.setClip(22, 45 + 33 * k, i, j);
        g.drawImage(engine.menuBar, 22 - k * i, 45 + 33 * k, 0);

        if (this.listIndex == k) {
          g.setColor(0);
        }
        else {
          g.setColor(16777215);
        }
        g.setClip(0, 0, 240, 320);
        g.drawString(this.skillNames[k], 62, 47 + 33 * k, 0);
      }
      break;
    default:
      for (int k = 0; k < 5; k++) {
        g.setClip(11, 33 + 21 * k, i, j);
        g.drawImage(engine.menuBar, 11 - k * i, 33 + 21 * k, 0);

        if (this.listIndex == k) {
          g.setColor(0);
        }
        else {
          g.setColor(16777215);
        }
        g.setClip(0, 0, 176, 208);
        g.drawString(this.skillNames[k], 62, 35 + 21 * k, 0);
      }
    }

    g.setColor(16777215);

    // Two lines or fewer are drawn still. Longer text scrolls up 1 px per frame inside a 38 px
    // clip. Once the offset passes (lines-2)*18 it restarts at -18, so the text re-enters from
    // below. With 4 lines it scrolls 0..36 and then jumps to -18.
    if (this.wrappedLines != null) {
      switch (screenHeight)
      {
      case 320:
        if (this.wrappedLines.length <= 2) {
          for (int m = 0; m < this.wrappedLines.length; m++)
            g.drawString(this.wrappedLines[m], 38, 218 + m * 18, 0);
        }
        else {
          g.setClip(36, 220, 168, 38);

          for (int m = 0; m < this.wrappedLines.length; m++)
            g.drawString(this.wrappedLines[m], 38, 218 + m * 18 - this.scrollOffset, 0);

          this.scrollOffset += 1;
          if (this.scrollOffset > (this.wrappedLines.length - 2) * 18) this.scrollOffset = -18;
        }
        break;
      default:
        if (this.wrappedLines.length <= 2) {
          for (int m = 0; m < this.wrappedLines.length; m++)
            g.drawString(this.wrappedLines[m], 11, 145 + m * 18, 0);
        }
        else {
          g.setClip(11, 145, 168, 38);

          for (int m = 0; m < this.wrappedLines.length; m++)
            g.drawString(this.wrappedLines[m], 11, 145 + m * 18 - this.scrollOffset, 0);

          this.scrollOffset += 1;
          if (this.scrollOffset > (this.wrappedLines.length - 2) * 18) this.scrollOffset = -18;
        }
      }
    }
    restoreTranslate(g);
  }

  /**
   * Wraps the selected skill's description to the panel width: 140 px for 320-high layouts, 76 px
   * otherwise. scrollOffset keeps its value, so a new description starts at the previous scroll
   * position.
   */
  private void updateSkillDescription()
  {
    switch (screenHeight)
    {
    case 320:
      this.wrappedLines = splitMessage(this.skillDescriptions[this.listIndex], 140);
      break;
    default:
      this.wrappedLines = splitMessage(this.skillDescriptions[this.listIndex], 76);
    }
  }

  /**
   * Tab 0 shows the current quest step and the lines prepared by handleGameMenu or handleQuests.
   * Tab 1 draws only the sprite frame.
   */
  private void drawQuests(Graphics g)
  {
    g.setColor(3221793);
    g.fillRect(0, 0, screenWidth, screenHeight);
    translateForScreen(g);
    g.setColor(16777215);

    switch (screenHeight)
    {
    case 320:
      g.fillRect(86 + 41 * this.tabIndex, 46, 26, 15);
      break;
    default:
      g.fillRect(55 + 41 * this.tabIndex, 40, 26, 15);
    }

    if (titleSprite.getSequence() != 5) {
      titleSprite.setSequence(5);
    }
    titleSprite.draw(g);

    // descriptionLines must be set before this tab draws. Both paths that enter or return to tab 0
    // fill it first.
    if (this.tabIndex == 0) {
      String label = null;
      if (StoryScene.sceneIndex() != -1)
        label = StoryScene.stepLabels[StoryScene.sceneIndex()];
      else {
        label = "剧情中";
      }
      switch (screenHeight)
      {
      case 320:
        // Subtraction binds tighter than >>, so this centres the label: (240 - width) / 2.
        g.drawString(label, 240 - font.stringWidth(label) >> 1, 73, 0);

        for (int i = 0; i < this.descriptionLines.length; i++)
          g.drawString(this.descriptionLines[i], 32, 120 + i * (fontHeight + 2), 0);
        break;
      default:
        g.drawString(label, 176 - font.stringWidth(label) >> 1, 66, 0);

        for (int i = 0; i < this.descriptionLines.length; i++) {
          g.drawString(this.descriptionLines[i], 25, 100 + i * (fontHeight + 2), 0);
        }

      }

    }

    restoreTranslate(g);
  }

  /**
   * The panel is created in handleGameMenu and set to null on exit. The null check covers the
   * frame after leaving, before state changes are seen.
   */
  private void drawEquipment(Graphics g) {
    if (GameWorld.isPaused()) {
      return;
    }
    g.setColor(3221793);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (this.equipmentPanel != null)
      this.equipmentPanel.paint(g);
  }

  /**
   * The static view is created lazily on the first inventory frame and painted from the next frame
   * on. It is then kept across visits, so later visits reuse the same screen object.
   */
  private void drawInventory(Graphics g) {
    if (inventoryView == null) {
      inventoryView = new InventoryScreen(itemImage);
      // Shows details for the first slot at creation only when that slot holds an item (non-zero
      // id).
      if (InventoryScreen.slotGrid[0][0] != 0)
        InventoryScreen.showItemInfo(InventoryScreen.slotGrid[0], 148);
    }
    else {
      inventoryView.paint(g);
    }
  }

  /**
   * Draws one character's numbers. The avatar animates through nextFrame and alternates sequences
   * 1 and 5, but is drawn only on 320-high layouts. The gold line is centred and anchored
   * bottom-left (36) 5 px above the screen bottom.
   */
  private void drawStats(Graphics g) {
    g.setColor(3221793);
    g.fillRect(0, 0, screenWidth, screenHeight);
    translateForScreen(g);

    if (titleSprite.getSequence() != 0)
      titleSprite.setSequence(0);
    titleSprite.draw(g);
    String str = new StringBuffer().append("金币:").append(engine.gold).toString();
    g.drawString(str, screenWidth - font.stringWidth(str) >> 1, screenHeight - 5, 36);

    if (this.panelIndex == 0) {
      engine.player.nextFrame();
      if (engine.player.getSequence() != 1 + this.avatarFrame) {
        engine.player.setSequence(1 + this.avatarFrame);
      }
      if (screenHeight == 320) {
        engine.player.draw(g, 130, 110);
      }
      // When the last frame is reached, avatarFrame flips, so the next frame sets the other
      // sequence.
      if (engine.player.getFrame() >= engine.player.getFrameCount() - 1) {
        this.avatarFrame = (this.avatarFrame == 0 ? 4 : 0);
      }
      g.setColor(16777215);
      switch (screenHeight)
      {
      case 320:
        g.drawString("清风月", screenWidth >> 1, 10, 17);
        g.drawString(new StringBuffer().append(engine.player.getHp()).append(" / ").append(engine.player.getMaxHp()).toString(), 86, 127, 0);
        g.drawString(new StringBuffer().append(engine.player.getEnergy()).append(" / ").append(engine.player.getMaxEnergy()).toString(), 86, 152, 0);
        g.drawString(new StringBuffer().append("").append(engine.player.getDefense()).toString(), 86, 175, 0);
        g.drawString(new StringBuffer().append("").append(engine.player.getCritRate()).toString(), 86, 196, 0);
        g.drawString(new StringBuffer().append("").append(engine.player.getCritRate()).append("%").toString(), 86, 218, 0);
        break;
      default:
        g.drawString("清风月", 88, 12, 17);
        g.drawString(new StringBuffer().append(engine.player.getHp()).append(" / ").append(engine.player.getMaxHp()).toString(), 86, 67, 0);
        g.drawString(new StringBuffer().append(engine.player.getEnergy()).append(" / ").append(engine.player.getMaxEnergy()).toString(), 86, 90, 0);
        g.drawString(new StringBuffer().append("").append(engine.player.getDefense()).toString(), 86, 113, 0);
        g.drawString(new StringBuffer().append("").append(engine.player.getCritRate()).toString(), 86, 134, 0);
        g.drawString(new StringBuffer().append("").append(engine.player.getCritRate()).append("%").toString(), 86, 156, 0);
      }
    }
    else {
      engine.companion.nextFrame();
      if (engine.companion.getSequence() != 1 + this.avatarFrame) {
        engine.companion.setSequence(1 + this.avatarFrame);
      }
      if (screenHeight == 320) {
        engine.companion.draw(g, 130, 110);
      }
      if (engine.companion.getFrame() >= engine.companion.getFrameCount() - 1) {
        this.avatarFrame = (this.avatarFrame == 0 ? 4 : 0);
      }
      g.setColor(16777215);
      switch (screenHeight)
      {
      case 320:
        g.drawString("红凌", screenWidth >> 1, 10, 17);
        g.drawString(new StringBuffer().append(engine.companion.getHp()).append(" / ").append(engine.companion.getMaxHp()).toString(), 86, 127, 0);
        g.drawString(new StringBuffer().append(engine.companion.getEnergy()).append(" / ").append(engine.companion.getMaxEnergy()).toString(), 86, 152, 0);
        g.drawString(new StringBuffer().append("").append(engine.companion.getDefense()).toString(), 86, 175, 0);
        g.drawString(new StringBuffer().append("").append(engine.companion.getCritRate()).toString(), 86, 196, 0);
        g.drawString(new StringBuffer().append("").append(engine.companion.getCritRate()).append("%").toString(), 86, 218, 0);
        break;
      default:
        g.drawString("红凌", 88, 12, 17);
        g.drawString(new StringBuffer().append(engine.companion.getHp()).append(" / ").append(engine.companion.getMaxHp()).toString(), 86, 67, 0);
        g.drawString(new StringBuffer().append(engine.companion.getEnergy()).append(" / ").append(engine.companion.getMaxEnergy()).toString(), 86, 90, 0);
        g.drawString(new StringBuffer().append("").append(engine.companion.getDefense()).toString(), 86, 113, 0);
        g.drawString(new StringBuffer().append("").append(engine.companion.getCritRate()).toString(), 86, 134, 0);
        g.drawString(new StringBuffer().append("").append(engine.companion.getCritRate()).append("%").toString(), 86, 156, 0);
      }
    }
    restoreTranslate(g);
  }

  /**
   * Layouts are drawn for 176x208 or 240x320. This shifts them right by 72 when the width is 320
   * and centres them vertically for other heights. For 320x240 that is translate(72, 16). Each
   * call must be matched by restoreTranslate, or later drawing stays offset.
   */
  public static void translateForScreen(Graphics g)
  {
    if (screenWidth == 320) {
      g.translate(72, 0);
    }
    if ((screenHeight != 208) && (screenHeight != 320)) {
      g.translate(0, (screenHeight - 208) / 2);
    }
  }

  public static void restoreTranslate(Graphics g)
  {
    if (screenWidth == 320) {
      g.translate(-72, 0);
    }
    // -(h-208)/2 has the same magnitude as (h-208)/2 because Java integer division truncates
    // toward zero, so the two calls cancel even for odd differences.
    if ((screenHeight != 208) && (screenHeight != 320))
      g.translate(0, -(screenHeight - 208) / 2);
  }

  /**
   * The highlight bar moves with selectIndex 0..6, and the sprite frame supplies the item labels.
   * The save notice is drawn after the translation is undone, so it centres on the real screen.
   */
  private void drawSystemMenu(Graphics g)
  {
    g.setColor(3221793);
    g.fillRect(0, 0, screenWidth, screenHeight);
    translateForScreen(g);
    g.setColor(16777215);

    switch (screenHeight) {
    case 320:
      g.fillRect(42, 18 + 36 * this.selectIndex, 155, 31);
      break;
    default:
      g.fillRect(36, 16 + 24 * this.selectIndex, 105, 20);
    }

    if (titleSprite.getSequence() != 3) {
      titleSprite.setSequence(3);
    }
    titleSprite.draw(g);
    restoreTranslate(g);

    if (this.savedNotice) {
      g.setColor(16777215);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRoundRect(20, (screenHeight >> 1) - 30, screenWidth - 40, 60, 10, 10);

      g.setColor(16711680);
      g.drawString("保存成功", screenWidth - font.stringWidth("保存成功") >> 1, (screenHeight >> 1) - 10, 0);
    }
  }

  /**
   * Soft-key menus open only when the world is idle: not flagged ready and with sceneState neither
   * 2 nor 3. The world renders whenever it exists.
   */
  private void drawGameView(Graphics g) {
    if ((!GameWorld.worldReady) && (GameWorld.sceneState != 2) && (GameWorld.sceneState != 3))
      handleMenuKeys();
    if (engine != null)
      engine.render(g);
  }

  /**
   * The left soft key answers yes, the right no. See handleSoundPrompt.
   */
  private void drawSoundPrompt(Graphics g) {
    g.setColor(16777215);
    String str = "是否开启音乐?";
    g.drawString(str, screenWidth - font.stringWidth(str) >> 1, screenHeight >> 1, 0);
    g.drawString("是", 2, screenHeight - 2, 36);
    g.drawString("否", screenWidth - 2, screenHeight - 2, 40);
  }

  /**
   * The label is drawn twice, in white and then in black one pixel lower, giving a two-tone
   * outline against the cover art.
   */
  private void drawTitleMenu(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(coverImage, 0, 0, 0);

    // Indexed by mainMenuIndex, in the same order as the cases in handleTitleMenu.
    String[] items = { "开始游戏", "继续游戏", "设      置", "游戏帮助", "游戏关于", "退出游戏" };

    g.drawString(items[this.mainMenuIndex], screenWidth - font.stringWidth(items[this.mainMenuIndex]) >> 1, screenHeight - 10, 36);

    g.setColor(0);
    g.drawString(items[this.mainMenuIndex], screenWidth - font.stringWidth(items[this.mainMenuIndex]) >> 1, screenHeight - 9, 36);
  }

  private void drawGameMenu(Graphics g) {
    g.setColor(3221793);
    g.fillRect(0, 0, screenWidth, screenHeight);
    translateForScreen(g);

    g.setColor(16777215);
    switch (screenHeight) {
    case 320:
      g.fillRect(42, 30 + 38 * this.selectIndex, 155, 30);
      break;
    default:
      g.fillRect(39, 34 + 24 * this.selectIndex, 105, 20);
    }

    if (titleSprite.getSequence() != 4) {
      titleSprite.setSequence(4);
    }
    titleSprite.draw(g);
    restoreTranslate(g);
  }

  /**
   * Draws the bare label and then the full label with the value over it at the same spot. Only the
   * pending soundOn value is shown, not the value currently applied.
   */
  private void drawSoundSettings(Graphics g)
  {
    g.setColor(16777215);
    g.drawString("设    置", screenWidth - font.stringWidth("设    置") >> 1, 15, 0);

    g.drawString("声音      ：      ", 40, 100, 0);

    if (this.soundOn)
      g.drawString("声音      ：      开", 40, 100, 0);
    else {
      g.drawString("声音      ：      关", 40, 100, 0);
    }

    g.setColor(16777215);
    g.drawString("确定", 2, screenHeight - 2, 36);
    g.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
  }

  private void drawHelp(Graphics g) {
    g.setColor(16777215);
    g.drawString("帮    助", screenWidth - font.stringWidth("帮    助") >> 1, 15, 0);
    for (int i = 0; i < this.helpLines.length; i++)
      g.drawString(this.helpLines[i], 10, 40 + 18 * i, 0);
    g.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
  }

  private void drawAbout(Graphics g) {
    if (GameWorld.isPaused()) {
      return;
    }
    g.setColor(16777215);
    g.drawString("关    于", screenWidth - font.stringWidth("关    于") >> 1, 15, 0);
    g.drawString("返回", screenWidth - 2, screenHeight - 2, 40);
    String[] aboutLines = { "游戏名称：断剑录", "版本号：1.0.0", "发行商:示例公司", "客服电话：", "000-00000000" };

    for (int i = 0; i < aboutLines.length; i++)
      g.drawString(aboutLines[i], 10, 35 + i * 20, 0);
  }

  /**
   * A 10 px block moves 5 px per frame across a track. At width 320 one sweep takes about 65
   * frames, around 6.5 s.
   */
  private void drawLoading(Graphics g)
  {
    g.setColor(16777215);
    String str = "LOADING";
    g.drawString(str, screenWidth - font.stringWidth(str) >> 1, (screenHeight >> 1) - 30, 0);

    g.setColor(9872315);
    g.fillRect(0, (screenHeight >> 1) - 5, screenWidth, 10);
    g.setColor(613620);

    g.fillRect(this.loadingBarX, (screenHeight >> 1) - 3, 10, 6);
    this.loadingBarX += 5;
    if (this.loadingBarX > screenWidth) this.loadingBarX = 0; 
  }
  /**
   * Right soft key means no sound and left means sound. Either way the next screen is the title
   * menu.
   */
  private void handleSoundPrompt()
  {
    if (softRightPressed) {
      state = 1;
      GameWorld.soundEnabled = false;
      softRightPressed = false;
    } else if (softLeftPressed) {
      state = 1;
      GameWorld.soundEnabled = true;
      softLeftPressed = false;
    }
  }

  /**
   * Moves the selection through skills 0..4, wrapping at both ends, and re-wraps the description
   * on every move.
   */
  private void handleSkillMenu() {
    if (upPressed) {
      this.listIndex -= 1;
      if (this.listIndex < 0) this.listIndex = 4;
      updateSkillDescription();
      upPressed = false;
    }
    else if (downPressed) {
      this.listIndex += 1;
      if (this.listIndex > 4) this.listIndex = 0;
      updateSkillDescription();
      downPressed = false;
    }
  }

  /**
   * Left or right toggles between the two tabs. Only the switch back to tab 0 recomputes the
   * description, at screenWidth-70 px on 320-high layouts or 126 px otherwise. With no active step
   * a fixed placeholder is wrapped at 120 px.
   */
  private void handleQuests() {
    if (softRightPressed) {
      state = 7;
      this.tabIndex = 0;
      clearKeys();
    } else if ((leftPressed | rightPressed)) {
      this.tabIndex = (this.tabIndex == 0 ? 1 : 0);
      if (this.tabIndex == 0) {
        if (StoryScene.sceneIndex() != -1) {
          switch (screenHeight)
          {
          case 320:
            this.descriptionLines = splitMessage(StoryScene.stepDescriptions[StoryScene.sceneIndex()], screenWidth - 70);
            break;
          default:
            this.descriptionLines = splitMessage(StoryScene.stepDescriptions[StoryScene.sceneIndex()], 126);
          }
        } else {
          this.descriptionLines = splitMessage("剧情中...", 120);
        }
      }
      clearKeys();
    }
  }

  /**
   * Returning to the game menu restores the player animation and drops the panel, so the next
   * visit builds a new one.
   */
  private void handleEquipment() {
    if (softRightPressed) {
      state = 7;
      engine.player.setSequence(this.savedSequence);
      engine.player.setFrame(this.savedFrame);
      softRightPressed = false;
      this.equipmentPanel = null;
    }
  }

  /**
   * Back restores the player animation and resets to the player panel. Left or right switches
   * panels only when a companion exists; otherwise the press is consumed with no change.
   */
  private void handleStats() {
    if (softRightPressed) {
      state = 7;
      engine.player.setSequence(this.savedSequence);
      engine.player.setFrame(this.savedFrame);
      clearKeys();
      this.panelIndex = 0;
    }
    else if ((leftPressed | rightPressed)) {
      if (engine.companion != null) {
        this.panelIndex = (this.panelIndex == 1 ? 0 : 1);
      }
      leftPressed = false;
      rightPressed = false;
    }
  }

  /**
   * Confirm acts on selectIndex: 0 shop, 1 stats, 2 inventory, 3 equipment, 4 quests, 5 skills.
   * Back releases the sprite and returns to the game. Up and down wrap through 0..5.
   */
  private void handleGameMenu() {
    // The ternary and comparison only convert the boolean OR of the two flags; this is true when
    // either key is held.
    if (((firePressed | softLeftPressed) ? 1 : 0) != 0) {
      switch (this.selectIndex)
      {
      case 1:
        state = 10;
        // Stats and equipment animate the player sprite, so its sequence and frame are saved here
        // and restored in their exit handlers.
        this.savedSequence = engine.player.getSequence();
        this.savedFrame = engine.player.getFrame();
        break;
      case 2:
        state = 11;
        break;
      case 3:
        state = 12;
        this.savedSequence = engine.player.getSequence();
        this.savedFrame = engine.player.getFrame();
        if (this.equipmentPanel == null) {
          this.equipmentPanel = new MercenaryListPanel(itemImage);
          // Shows details of the first equipment slot when it is filled. Otherwise the shared
          // description lines in InventoryScreen are cleared.
          if (MercenaryListPanel.slots[0][0] != 0)
            MercenaryListPanel.showItemInfo(MercenaryListPanel.slots[0], 148);
          else
            InventoryScreen.descLines = null;
        }
        break;
      case 5:
        state = 14;
        // Prepares the wrapped description for the current listIndex before the first skill frame
        // draws.
        updateSkillDescription();
        break;
      case 0:
        previousScreen = state;
        state = 17;
        break;
      case 4:
        // The quest screen draws descriptionLines on its first frame, so they are computed before
        // switching.
        state = 13;
        if (StoryScene.sceneIndex() != -1)
        {
          switch (screenHeight)
          {
          case 320:
            this.descriptionLines = splitMessage(StoryScene.stepDescriptions[StoryScene.sceneIndex()], screenWidth - 70);
            break;
          default:
            this.descriptionLines = splitMessage(StoryScene.stepDescriptions[StoryScene.sceneIndex()], 126);
          }
        } else
          this.descriptionLines = splitMessage("剧情中...", 120);
      }
      clearKeys();
    }
    else if (softRightPressed) {
      releaseTitleSprite();
      this.selectIndex = 0;
      state = 6;

      clearKeys();
    } else if (upPressed) {
      this.selectIndex -= 1;
      if (this.selectIndex < 0) this.selectIndex = 5;
      clearKeys();
    } else if (downPressed) {
      this.selectIndex += 1;
      if (this.selectIndex > 5) this.selectIndex = 0;
      clearKeys();
    }
  }

  /**
   * Confirm acts on mainMenuIndex: 0 new game, 1 continue, 2 settings, 3 help, 4 about, 5 exit.
   * Left and right move through the six items and skip Continue when no save record exists.
   */
  private void handleTitleMenu() {
    if ((firePressed | softLeftPressed)) {
      switch (this.mainMenuIndex) {
      case 0:
        try {
          // without a purchase record the start goes through the message screen first
          RecordStore localRecordStore = RecordStore.openRecordStore("MSG", true);
          if (localRecordStore.getNumRecords() == 0) {
            // Message type 7 grants the message flag on success. Once that flag is written, later
            // new games go straight to loading.
            previousScreen = state;
            state = 16;
            messageMode = 1;
            messageType = 7;
            messageStore.setType(messageType);
          } else {
            previousState = state;
            // A new game clears the world statics before loading. reloadNeeded false marks it as
            // new, while Continue below sets it true.
            state = 8;
            resetGameState();
            reloadNeeded = false;
          }
          localRecordStore.closeRecordStore();
        }
        catch (RecordStoreFullException localRecordStoreFullException) {
          localRecordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
          localRecordStoreNotFoundException.printStackTrace();
        }
        catch (RecordStoreException localRecordStoreException) {
          localRecordStoreException.printStackTrace();
        }
        break;
      case 1:
        previousState = state;
        state = 8;
        reloadNeeded = true;
        break;
      case 2:
        previousState = state;
        state = 2;
        break;
      case 3:
        previousState = state;
        state = 3;
        break;
      case 4:
        previousState = state;
        state = 4;
        break;
      case 5:
        this.midlet.exit();
      }

      firePressed = false;
      softLeftPressed = false;
    } else if (leftPressed) {
      this.mainMenuIndex -= 1;
      // Skips Continue when there is no save. From item 2, left gives 1, which is skipped to 0.
      // From 0, left gives -1, which wraps to 5.
      if ((this.mainMenuIndex == 1) && (!hasSaveRecord())) this.mainMenuIndex -= 1;
      if (this.mainMenuIndex < 0) this.mainMenuIndex = 5;
      leftPressed = false;
    } else if (rightPressed) {
      this.mainMenuIndex += 1;
      if ((this.mainMenuIndex == 1) && (!hasSaveRecord())) this.mainMenuIndex += 1;
      if (this.mainMenuIndex > 5) this.mainMenuIndex = 0;
      rightPressed = false;
    }
  }

  /**
   * Back returns without touching GameWorld.soundEnabled, though soundOn keeps its toggled value.
   * Confirm applies it. Turning sound off also stops and drops any playing audio. Any direction
   * key flips the pending value.
   */
  private void handleSettings() {
    if (softRightPressed) {
      state = previousState;

      clearKeys();
    } else if ((softLeftPressed | firePressed)) {
      if (this.soundOn) {
        GameWorld.soundEnabled = true;
      } else {
        GameWorld.soundEnabled = false;
        if ((engine != null) && (engine.audio != null)) {
          engine.audio.stop();
          engine.audio = null;
        }
      }
      state = previousState;
      softLeftPressed = false;
      firePressed = false;
    } else if ((upPressed | downPressed | leftPressed | rightPressed)) {
      this.soundOn = (!this.soundOn);
      clearKeys();
    }
  }

  /**
   * Help and about only watch the back key and return to the screen that opened them.
   */
  private void handleHelp() {
    if (softRightPressed) {
      state = previousState;
      clearKeys();
    }
  }

  private void handleAbout() {
    if (softRightPressed) {
      state = previousState;
      clearKeys();
    }
  }

  /**
   * Confirm acts on selectIndex: 0 resume, 1 save, 2 title, 3 settings, 4 about, 5 help, 6 exit.
   * Back resumes the game. Up and down wrap through 0..6.
   */
  private void handleSystemMenu() {
    if ((softLeftPressed | firePressed)) {
      switch (this.selectIndex) {
      case 2:
        this.selectIndex = 0;
        returnToTitle();
        break;
      case 1:
        engine.saveGame();
        // Saving stays on this screen and raises the notice. drawCurrentScreen then blocks
        // navigation until it is dismissed.
        this.savedNotice = true;
        break;
      case 5:
        previousState = state;
        state = 3;
        break;
      case 4:
        previousState = state;
        state = 4;
        break;
      case 3:
        previousState = state;
        state = 2;
        break;
      case 0:
        releaseTitleSprite();
        this.selectIndex = 0;
        state = 6;

        break;
      case 6:
        this.midlet.exit();
      }

      clearKeys();
    } else if (softRightPressed) {
      releaseTitleSprite();
      this.selectIndex = 0;
      state = 6;

      clearKeys();
    } else if (upPressed) {
      this.selectIndex -= 1;
      if (this.selectIndex < 0) this.selectIndex = 6;
      clearKeys();
    } else if (downPressed) {
      this.selectIndex += 1;
      if (this.selectIndex > 6) this.selectIndex = 0;
      clearKeys();
    }
  }

  /**
   * Runs from the game view each frame. Left soft opens the system menu and right soft the game
   * menu, both blocked while the world reports busy or menus are locked. Keys are cleared only
   * when a menu actually opens.
   */
  private void handleMenuKeys()
  {
    if (GameWorld.isBusy()) {
      return;
    }
    if (softLeftPressed) {
      if (!GameWorld.menuLocked) {
        openSystemMenu();
        clearKeys();
      }
    } else if ((softRightPressed) && (!GameWorld.menuLocked)) {
      openGameMenu();
      clearKeys();
    }
  }

  /**
   * Runs the world setup on its own thread, so the loading screen keeps animating. It signals
   * completion through the static loaded flag.
   */
  private void startLoadTask() {
    new StartupLoader(this).start();
  }

  /**
   * The game menu is prepared by a separate loader thread rather than switched to directly.
   */
  private void openGameMenu() {
    new MenuLoader(this).start();
  }

  /**
   * Dropping the sprite frees its images when leaving the menus. It is kept while the world is
   * busy.
   */
  private void releaseTitleSprite() {
    if (GameWorld.isBusy()) {
      return;
    }
    titleSprite = null;
  }

  /**
   * Like the game menu, the system menu is prepared on its own thread. Nothing starts while the
   * world is paused.
   */
  private void openSystemMenu() {
    if (GameWorld.isPaused()) {
      return;
    }
    new SystemMenuLoader(this).start();
  }

  /**
   * Starts a single loader per visit. Once loaded is seen it enters the game and sets
   * previousState to 6, which also stops this check until a menu stores a new previousState before
   * the next load.
   */
  private void handleLoadingTick() {
    if (previousState != 6) {
      if (!loadStarted) {
        loadStarted = true;

        startLoadTask();
      }
      if (loaded) {
        state = 6;
        previousState = state;
        loaded = false;
        loadStarted = false;
      }
    }
  }

  /**
   * Greedy character wrap. Each character is appended, and when the line then exceeds width a new
   * line starts, so the overflowing character stays on the earlier line. The final character never
   * opens an empty line. Empty text returns one empty line.
   */
  public String[] splitMessage(String text, int width)
  {
    // The slot estimate is total width / width + 5. For text 300 px wide at width 76 that gives 8
    // slots for the roughly 4 to 5 lines produced.
    StringBuffer[] lines = new StringBuffer[font.stringWidth(text) / width + 5];
    int i = 0;

    lines[0] = new StringBuffer();
    int j = text.length();
    for (int k = 0; k < j; k++) {
      char c = text.charAt(k);
      lines[i].append(c);
      if ((font.stringWidth(lines[i].toString()) > width) && (k < j - 1)) {
        i++;
        lines[i] = new StringBuffer(); } 
    }
    String[] result = new String[i + 1];
    for (int k = 0; k < i + 1; k++) {
      result[k] = lines[k].toString();
    }
    return result;
  }

  /**
   * Sets the statics for a fresh game: zone 2, 100 gold, first scene, no player, and every
   * equipment and inventory slot zeroed. Nothing is reset while the world is paused.
   */
  public void resetGameState()
  {
    if (GameWorld.isPaused()) {
      return;
    }
    GameWorld.zoneIndex = 2;
    GameWorld.worldReady = true;
    GameWorld.player = null;
    StoryScene.sceneId = 0;
    GameWorld.gold = 100;
    GameWorld.sceneState = 0;
    for (int i = 0; i < MercenaryListPanel.slots.length; i++) {
      for (int j = 0; j < MercenaryListPanel.slots[i].length; j++) {
        MercenaryListPanel.slots[i][j] = 0;
      }
    }
    for (int i = 0; i < InventoryScreen.slotGrid.length; i++)
      for (int j = 0; j < InventoryScreen.slotGrid[i].length; j++)
        InventoryScreen.slotGrid[i][j] = 0;
  }

  /**
   * Any record in the save store counts as a save. The store is created when absent, and any
   * record-store error reports no save.
   */
  private boolean hasSaveRecord()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("Haulm", true);
      if (store.getNumRecords() != 0) {
        store.closeRecordStore();
        return true;
      }
      store.closeRecordStore();
    }
    catch (RecordStoreFullException e) {
      e.printStackTrace();
    }
    catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
    }
    catch (RecordStoreException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Maps story scene ids to hintLines indexes. Some ids share a hint, for example 123 and 124 both
   * give 9. Any id not listed gives 0.
   */
  protected int hintIndex(short sceneId) {
    int i = 0;
    switch (sceneId) {
    case 103:
      i = 0;
      break;
    case 110:
      i = 1;
      break;
    case 113:
      i = 2;
      break;
    case 114:
      i = 3;
      break;
    case 115:
      i = 4;
      break;
    case 116:
      i = 5;
      break;
    case 117:
      i = 6;
      break;
    case 120:
      i = 7;
      break;
    case 121:
      i = 8;
      break;
    case 128:
      i = 11;
      break;
    case 123:
    case 124:
      i = 9;
      break;
    case 125:
      i = 10;
      break;
    case 126:
    case 129:
      i = 12;
      break;
    case 131:
      i = 13;
      break;
    case 132:
    case 133:
      i = 14;
      break;
    case 134:
      i = 15;
      break;
    case 135:
      i = 16;
      break;
    case 137:
      i = 17;
      break;
    default:
      break;
    }

    return i;
  }

  /**
   * Sizes the box to the text plus 8 px horizontally and the font height plus 6 px vertically. It
   * is drawn as three nested rectangles inset 1 px each, giving a two-step border, with the text
   * centred on the screen.
   */
  protected void drawMessageBox(Graphics g, String text)
  {
    g.setFont(font);
    int i = font.stringWidth(text) + 8;
    int j = fontHeight + 6;

    g.setColor(7037265);
    g.fillRect((screenWidth - i) / 2, (screenHeight - j) / 2, i, j);

    g.setColor(10259314);
    g.fillRect((screenWidth - i) / 2 + 1, (screenHeight - j) / 2 + 1, i - 2, j - 2);

    g.setColor(13418143);
    g.fillRect((screenWidth - i) / 2 + 2, (screenHeight - j) / 2 + 2, i - 4, j - 4);

    g.setColor(16776960);
    g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, (screenHeight - fontHeight) / 2, 20);
  }

  /**
   * The box width is the widest route line plus 8 and the height is one font line per route plus
   * 4. Lines are stacked from the box top and each is centred on its own width.
   */
  protected void drawPopupDialog(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setFont(font);
    int i = 0;
    int j = this.zoneRoutes[engine.zoneIndex].length * fontHeight + 4;
    for (int k = 0; k < this.zoneRoutes[engine.zoneIndex].length; k++) {
      if (font.stringWidth(this.zoneRoutes[engine.zoneIndex][k]) > i) {
        i = font.stringWidth(this.zoneRoutes[engine.zoneIndex][k]);
      }
    }
    int k = i + 8;

    g.setColor(7037265);
    g.fillRect((screenWidth - k) / 2, (screenHeight - j) / 2, k, j);

    g.setColor(10259314);
    g.fillRect((screenWidth - k) / 2 + 1, (screenHeight - j) / 2 + 1, k - 2, j - 2);

    g.setColor(13418143);
    g.fillRect((screenWidth - k) / 2 + 2, (screenHeight - j) / 2 + 2, k - 4, j - 4);

    g.setColor(16776960);
    for (int m = 0; m < this.zoneRoutes[engine.zoneIndex].length; m++)
      g.drawString(this.zoneRoutes[engine.zoneIndex][m], (screenWidth - font.stringWidth(this.zoneRoutes[engine.zoneIndex][m])) / 2, (screenHeight - j) / 2 + m * fontHeight, 20);
  }

  /**
   * Right soft (-7) leaves the shop for the game view. Fire or left soft (-5, -6) buys the
   * highlighted offer. Down and up (-2, -1) move with wrap-around and hide any notice.
   */
  protected void handleShopKey(int paramInt)
  {
    switch (paramInt) {
    case -7:
      state = 6;
      this.shopIndex = 0;
      this.purchased = false;
      break;
    case -5:
    case -6:
      // If the already-bought notice is showing, this confirm only dismisses it.
      if (this.purchased) {
        this.purchased = false;
        break;
      }
      switch (this.shopIndex)
      {
      case 0:
      case 1:
        try
        {
          // the EXP record holds one flag byte per bought multiplier
          RecordStore localRecordStore = RecordStore.openRecordStore("EXP", true);
          if (localRecordStore.getNumRecords() != 0)
          {
            byte[] arrayOfByte = localRecordStore.getRecord(1);

            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
            DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
            byte b1 = localDataInputStream.readByte();
            byte b2 = localDataInputStream.readByte();
            if ((this.shopIndex == 0) && (b1 == 1)) {
              this.purchased = true;
              // Offer 0 checks the first byte and offer 1 the second. A value of 1 means bought:
              // the notice shows and the method returns before the message screen opens.
              return; }
            if ((this.shopIndex == 1) && (b2 == 1)) {
              this.purchased = true;
              return;
            }
            this.purchased = false;
          }
          else
          {
            this.purchased = false;
          }
          localRecordStore.closeRecordStore();
        }
        catch (RecordStoreFullException localRecordStoreFullException) {
          localRecordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
          localRecordStoreNotFoundException.printStackTrace();
        }
        catch (RecordStoreException localRecordStoreException) {
          localRecordStoreException.printStackTrace();
        }
        catch (IOException localIOException) {
          localIOException.printStackTrace();
        }
        // Not bought, or the record was missing or unreadable, so the message screen opens with
        // type 4 for index 0 or 5 for index 1.
        if (!this.purchased) {
          state = 16;
          messageMode = 1;
          // Indexes 0, 1 and 2 map to message types 4, 5 and 6 by adding 4.
          messageType = (this.shopIndex + 4);
          messageStore.setType(messageType);
        }
        break;
      case 2:
        this.purchased = false;
        state = 16;
        messageMode = 1;
        messageType = (this.shopIndex + 4);
        messageStore.setType(messageType);
        break;
      case 3:
        this.purchased = false;
        state = 16;
        messageMode = 1;
        messageType = 1;
        messageStore.setType(messageType);
        break;
      case 4:
        try {
          RecordStore localRecordStore = RecordStore.openRecordStore("Skill", true);
          // Any record in the skill store means the skill is already bought. Otherwise the type 2
          // message starts, and on success saveSkillFlag writes that record.
          if (localRecordStore.getNumRecords() == 0) {
            this.purchased = false;
            state = 16;
            messageMode = 1;
            messageType = 2;
            messageStore.setType(messageType);
          }
          else
          {
            this.purchased = true;
          }

          localRecordStore.closeRecordStore();
        }
        catch (RecordStoreFullException localRecordStoreFullException)
        {
          localRecordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
        {
          localRecordStoreNotFoundException.printStackTrace();
        }
        catch (RecordStoreException localRecordStoreException)
        {
          localRecordStoreException.printStackTrace();
        }
        break;
      default:
        break;
      }
      break;
    case -2:
      // Wraps downward through 0..4: from 4 the next index is 0.
      this.shopIndex = (++this.shopIndex % 5);
      if (this.purchased)
        this.purchased = false;
      break;
    case -1:
      // Adding 5 before decrementing keeps the remainder non-negative: from 0 it becomes 5, then
      // 4.
      this.shopIndex += 5;
      this.shopIndex = (--this.shopIndex % 5);
      if (this.purchased)
        this.purchased = false;
      break;
    default:
      break;
    }
  }

  /**
   * The sprite frame is drawn in translated coordinates, while the titles and offers are centred
   * on the real screen. The red outline follows the selected offer and is sized to its text plus 5
   * px on each side.
   */
  protected void drawShopScreen(Graphics g)
  {
    g.setColor(3221793);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (titleSprite.getSequence() != 10)
      titleSprite.setSequence(10);
    translateForScreen(g);
    titleSprite.draw(g);
    restoreTranslate(g);

    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(16777215);
    g.drawString("商 城", screenWidth / 2, 50, 17);
    String[] offers = { " 3 倍 经 验 ", " 3 倍 掉 率 ", " 升 级 礼 包 ", " 购 买 金 币 ", " 购 买 技 能 " };

    for (int i = 0; i < offers.length; i++) {
      g.drawString(offers[i], screenWidth / 2, 80 + i * (fontHeight + 5), 17);
    }

    g.setColor(16711680);
    g.drawRect((screenWidth - font.stringWidth(offers[this.shopIndex])) / 2 - 5, 78 + this.shopIndex * (fontHeight + 5), font.stringWidth(offers[this.shopIndex]) + 10, fontHeight + 4);

    if (this.purchased) {
      g.setColor(16777215);
      g.fillRoundRect((screenWidth - font.stringWidth("您已开通了此服务!")) / 2 - 5, screenHeight / 2 - 2, font.stringWidth("您已开通了此服务!") + 10, fontHeight + 4, 5, 5);

      g.setColor(0);
      g.drawString("您已开通了此服务!", screenWidth / 2, screenHeight / 2, 17);
    }
  }

  /**
   * Modes with no case draw nothing over the cleared background.
   */
  protected void drawMessageScreen(Graphics g)
  {
    switch (messageMode) {
    case 1:
      drawMessageList(g);
      break;
    case 29:
      drawCancelledScreen(g);
      break;
    case 27:
      drawRetryScreen(g);
      break;
    case 0:
      drawSendingStatus(g);
      break;
    case 30:
      drawInboxList(g);
      break;
    default:
      break;
    }
  }

  /**
   * Mode 1 scrolls, sends (left soft) or exits (right soft). Mode 29 returns on any key. Mode 27
   * retries or exits. Mode 30 applies the reward for messageType on any key and returns. Exits
   * from a type 3 message also resume the world with sceneState 5.
   */
  protected void handleMessageKey(int paramInt)
  {
    switch (messageMode) {
    case 1:
      switch (paramInt) {
      case -1:
        if (this.scrollTop > 0) {
          this.scrollTop = ((byte)(this.scrollTop - 1));
        }
        break;
      case -2:
        // Scrolls down only while rows remain below the window. With 12 chunks and 10 visible,
        // scrollTop stops at 2.
        if (this.scrollTop + this.visibleLines < this.messageLines.length) {
          this.scrollTop = ((byte)(this.scrollTop + 1));
        }
        break;
      case -6:
        messageMode = 0;
        // Sending moves to the sending view at once. The task runs on its own thread and switches
        // messageMode to its result.
        new MessageSendTask(this).start();
        break;
      case -7:
        state = previousScreen;
        if (messageType == 3) {
          GameWorld.worldReady = true;
          GameWorld.sceneState = 5;
        }
        break;
      }
      break;
    case 29:
      state = previousScreen;
      if (messageType == 3) {
        GameWorld.worldReady = true;
        GameWorld.sceneState = 5;
      }
      break;
    case 27:
      switch (paramInt) {
      case -6:
        messageMode = 0;
        new MessageResendTask(this).start();
        break;
      case -7:
        state = previousScreen;
        if (messageType == 3) {
          GameWorld.worldReady = true;
          GameWorld.sceneState = 5;
        }
        break;
      }
      break;
    case 30:
      switch (messageType) {
      case 1:
        GameWorld.gold += 2000;
        break;
      case 2:
        saveSkillFlag();
        break;
      case 3:
        // Type 3 refills health and energy to their maximums.
        engine.player.hp = engine.player.maxHp;
        engine.player.energy = engine.player.maxEnergy;
        break;
      case 4:
        this.shopIndex = 0;
        expMultiplier = 1;
        // Purchases 4 and 5 write both bytes at once, so the other setting is saved with its
        // current value.
        saveExpRecord();
        break;
      case 5:
        this.shopIndex = 0;
        dropRate = 1;
        saveExpRecord();
        break;
      case 6:
        this.shopIndex = 0;
        // Five levels are added and the stats are then recomputed from the new level.
        engine.player.level += 5;
        Monster.applyBaseStats(engine.player);
        break;
      case 7:
        saveMessageFlag();
      }

      // The reward applies only once because state leaves the message screen right away. scrollTop
      // and messageMode keep their values.
      state = previousScreen;
      break;
    default:
      break;
    }
  }

  public void clearScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * The prompt text is rebuilt and re-split each frame, which also refreshes lineCount. Up to
   * visibleLines chunk rows are drawn from scrollTop, one font height apart starting at y 0.
   */
  protected void drawMessageList(Graphics g)
  {
    clearScreen(g);
    g.setColor(16777215);

    this.messageLines = splitIntoChunks(new StringBuffer().append(MessageStore.senderName).append("已发送").append(messageCount).append("条信息").toString());

    System.out.println(new StringBuffer().append("showNumber :").append(messageCount).toString());
    for (int i = 0; i < this.visibleLines; i++) {
      if (i < this.lineCount) {
        g.drawString(this.messageLines[(i + this.scrollTop)], 10, i * fontHeight, 0);
      }
    }
    g.drawString("发送", 2, screenHeight - 2, 36);
    g.drawString("退出", screenWidth - 2, screenHeight - 2, 40);
    g.drawString("上/下", screenWidth / 2 - 20, screenHeight - 2, 36);
  }

  protected void drawSendingStatus(Graphics g) {
    clearScreen(g);
    g.setColor(16777215);
    g.drawString("正在发送信息...", screenWidth / 2, screenHeight / 2 - 8, 0x10 | 1);
  }

  protected void drawInboxList(Graphics g) {
    clearScreen(g);
    g.setColor(16777215);
    // The success text is split into chunks of 9 characters and shown from scrollTop. Only the
    // back label is drawn, matching mode 30 returning on any key.
    this.messageLines = splitIntoChunks(MessageStore.inboxText);
    for (int i = 0; i < this.visibleLines; i++) {
      if (i < this.lineCount) {
        g.drawString(this.messageLines[(i + this.scrollTop)], 10, i * fontHeight, 0);
      }
    }
    g.drawString("返回", screenWidth - 2, screenHeight - 2, 8 | 0x20);
  }

  protected void drawRetryScreen(Graphics g) {
    clearScreen(g);
    g.setColor(16777215);
    // Left soft retries and right soft returns, as handled for mode 27.
    this.messageLines = splitIntoChunks(MessageStore.failText);
    for (int i = 0; i < this.visibleLines; i++) {
      if (i < this.lineCount) {
        g.drawString(this.messageLines[(i + this.scrollTop)], 10, i * fontHeight, 0);
      }
    }
    g.drawString("重试", 2, screenHeight - 2, 4 | 0x20);
    g.drawString("返回", screenWidth - 2, screenHeight - 2, 8 | 0x20);
  }

  protected void drawCancelledScreen(Graphics g) {
    clearScreen(g);
    g.setColor(16777215);
    g.drawString("已取消发送短信", screenWidth / 2, screenHeight / 2, 0x10 | 1);
    g.drawString("返回", screenWidth - 2, screenHeight - 2, 8 | 0x20);
  }

  // splits the text into pieces of 9 characters
  private String[] splitIntoChunks(String text)
  {
    // Cuts fixed runs of 9 characters regardless of pixel width. 20 characters give chunks of 9, 9
    // and 2. It also sets lineCount as a side effect for the callers' draw loops.
    Vector chunks = new Vector();
    int i = 0;
    int j = 9;
    int k = text.length();
    for (i = 0; i < k; i += j) {
      int m = i + j;
      if (m > k) m = k;
      chunks.addElement(text.substring(i, m));
    }
    String[] result = new String[chunks.size()];
    this.lineCount = chunks.size();
    for (i = 0; i < this.lineCount; i++) {
      result[i] = (String)chunks.elementAt(i);
    }
    return result;
  }

  /**
   * Appends a record to the message store. handleTitleMenu checks only the record count, so any
   * record lets later new games skip the message screen.
   */
  public void saveMessageFlag() {
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore("MSG", true);
      byte[] arrayOfByte = { 6, 9 };

      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);

      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Appends a record to the skill store. The shop checks only that the store holds a record.
   */
  public void saveSkillFlag() {
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore("Skill", true);
      byte[] arrayOfByte = { 9, 6 };
      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);

      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Writes the two settings in the order loadExpRecord and the shop read them: expMultiplier, then
   * dropRate. Record 1 is replaced if present, otherwise created, so the store holds one record.
   */
  public void saveExpRecord() {
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore("EXP", true);
      byte[] arrayOfByte = { expMultiplier, dropRate };
      if (localRecordStore.getNumRecords() != 0) {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
      else {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Reads the two bytes written by saveExpRecord. An empty store keeps the defaults 0 and 3, and
   * errors are only printed.
   */
  public void loadExpRecord() {
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore("EXP", true);
      if (localRecordStore.getNumRecords() != 0)
      {
        byte[] arrayOfByte = localRecordStore.getRecord(1);

        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        expMultiplier = localDataInputStream.readByte();
        dropRate = localDataInputStream.readByte();

        localDataInputStream.close();
        localByteArrayInputStream.close();
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Static setter for the private scrollTop that returns the value set, so code outside this
   * instance can reset the message scroll.
   */
  static byte setScrollTop(GameCanvas canvas, byte value) {
    canvas.scrollTop = value;
    return value;
  }
}
