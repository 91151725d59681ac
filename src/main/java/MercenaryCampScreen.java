/*
 * Runs the mercenary camp screen: it shows one of two price lists, lets the player move a
 * highlight through it and buy the highlighted mercenary with the left soft key. Each call to
 * paint is one frame. It reads input through update unless a popup or the sliding bar is active,
 * draws the list and the gold line, and handles closing on the right soft key. While pending is
 * set, confirmPurchase and drawPopup run instead. The pending and scrolling flags are the shared
 * state that decides which of these paths a frame takes. saveProgress and loadProgress keep the
 * hired index in the "Engage" record store, and spawnSprite turns that index into an allied
 * Monster that joins the game's monster list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MercenaryCampScreen {
   GameWorld game;
   /**
    * Row selector for names and prices: 0 gives the seven-entry row, 1 the six-entry row.
    */
   byte type = 0;
   /**
    * Index into the current row; update wraps it so it always stays within that row's length.
    */
   int selected = 0;
   String[][] names;
   int[][] prices;
   /**
    * While set, paint skips input and the close key and draws a sliding bar across the middle of
    * the screen.
    */
   boolean scrolling;
   /**
    * While set, a message popup is shown and key presses go to confirmPurchase instead of the
    * list.
    */
   boolean pending;
   /**
    * X position of the bar's slider, moved 5 px per painted frame.
    */
   int scrollX;
   private final int slot0;
   private final int slot1;
   private final int slot2;
   private final int slot3;
   private final int slot4;
   private final int slot5;
   private final int slot6;
   private final int slot7;
   private final int slot8;
   private final int slot9;
   private final int slot10;
   private final int slot11;
   private final int slot12;
   /**
    * Step of the popup's opening animation, counted 0 to 3 by drawPopup.
    */
   int frame;
   boolean animating;
   /**
    * Index into messages: update sets 0 when a mercenary is already held and 2 when gold is short;
    * confirmPurchase also reads it.
    */
   int messageIndex;
   String[] messages;

   public MercenaryCampScreen(GameWorld game, byte type) {
      // names and prices are parallel, so prices[t][i] is the cost of names[t][i]; rows of unequal
      // length would make paint or update index past the end.
      this.names = new String[][]{{"樵夫", "掌柜", "村长", "山贼", "山贼头领", "狐狸", "石冲"}, {"金兵", "金兵头领", "刺客", "天罗三", "黄山弟子", "玄风"}};
      this.prices = new int[][]{{800, 800, 800, 1000, 1200, 1500, 3000}, {3000, 3500, 4000, 4500, 5000, 6000}};
      this.scrolling = false;
      this.pending = false;
      this.scrollX = 0;
      this.slot0 = 0;
      this.slot1 = 1;
      this.slot2 = 2;
      this.slot3 = 3;
      this.slot4 = 4;
      this.slot5 = 5;
      this.slot6 = 6;
      this.slot7 = 7;
      this.slot8 = 8;
      this.slot9 = 9;
      this.slot10 = 10;
      this.slot11 = 11;
      this.slot12 = 12;
      this.frame = 0;
      this.animating = true;
      this.messageIndex = 0;
      // Popup texts, chosen by messageIndex.
      this.messages = new String[]{"你已经拥有雇佣兵", "购买成功", "金币不足"};
      this.game = game;
      this.type = type;
   }

   /**
    * Draws one frame and advances this screen's state machine; it must be called once per frame
    * for input, animation and the slider to move.
    */
   public void paint(Graphics g) {
      // Input is read only when no popup or bar is active, so one key press is not handled by both
      // the list and the popup.
      if (!this.scrolling && !this.pending) {
         this.update();
      }

      g.setColor(3221793);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.translateForScreen(g);
      // The menu sprite is loaded lazily once and kept in a GameCanvas static, and its sequence is
      // set only when it differs from 10.
      if (GameCanvas.titleSprite == null) {
         GameCanvas.titleSprite = new Sprite("/sprite/menu.db");
      }

      if (GameCanvas.titleSprite.getSequence() != 10) {
         GameCanvas.titleSprite.setSequence(10);
      }

      GameCanvas.titleSprite.draw(g);
      g.setColor(16777215);
      String title = "雇佣兵营地";
      // Screens 320 high get fixed 25 px rows laid out for a 240 px width; every other height gets
      // fontHeight rows for a 176 px width.
      switch (GameCanvas.screenHeight) {
         case 320:
            // Subtraction binds tighter than >>, so this is (240 - width) / 2; a 100 px title
            // starts at x 70.
            g.drawString(title, 240 - GameCanvas.font.stringWidth(title) >> 1, 40, 0);

            for(int i = 0; i < this.names[this.type].length; ++i) {
               g.drawString(this.names[this.type][i], 20, 70 + i * 25, 0);
               g.drawString("" + this.prices[this.type][i] + "金币", 140, 70 + i * 25, 0);
            }

            g.setColor(16711680);
            // The highlight box starts one pixel up and left of the selected name and is one pixel
            // wider and taller than the text.
            g.drawRect(19, 69 + this.selected * 25, GameCanvas.font.stringWidth(this.names[this.type][this.selected]) + 1, GameCanvas.fontHeight + 1);
            break;
         default:
            g.drawString(title, 176 - GameCanvas.font.stringWidth(title) >> 1, 10, 0);

            for(int i = 0; i < this.names[this.type].length; ++i) {
               g.drawString(this.names[this.type][i], 5, 35 + i * GameCanvas.fontHeight, 0);
               // Anchor 24 is RIGHT | TOP, so prices are right-aligned against x 171.
               g.drawString("" + this.prices[this.type][i] + "金币", 171, 35 + i * GameCanvas.fontHeight, 24);
            }

            g.setColor(16711680);
            g.drawRect(4, 34 + this.selected * GameCanvas.fontHeight, GameCanvas.font.stringWidth(this.names[this.type][this.selected]) + 1, GameCanvas.fontHeight + 1);
      }

      GameCanvas.restoreTranslate(g);
      g.setColor(16777215);
      // The right soft key closes the camp only when no popup or bar is active, because
      // confirmPurchase also uses that key to dismiss a popup.
      if (!this.scrolling && !this.pending && GameCanvas.softRightPressed) {
         GameWorld.campState = 0;
         // Dropping the game's reference to this screen and clearing campActive ends the camp; the
         // key flag is cleared so no other screen reacts to the same press.
         this.game.camp = null;
         GameWorld.campActive = false;
         GameCanvas.softRightPressed = false;
      }

      if (this.pending) {
         // Dismiss keys are checked before drawing, so the popup is still drawn on the frame it is
         // dismissed and disappears on the next frame.
         this.confirmPurchase();
         this.drawPopup(g);
      }

      if (this.scrolling) {
         g.setColor(9872315);
         g.fillRect(0, (GameCanvas.screenHeight >> 1) - 5, GameCanvas.screenWidth, 10);
         g.setColor(613620);
         g.fillRect(this.scrollX, (GameCanvas.screenHeight >> 1) - 3, 10, 6);
         // On a 240 px wide screen the slider is drawn at 0, 5, … 240; the next step gives 245,
         // which resets it to 0, so one pass takes 49 frames.
         this.scrollX += 5;
         if (this.scrollX > GameCanvas.screenWidth) {
            this.scrollX = 0;
         }
      }

      switch (GameCanvas.screenHeight) {
         case 320:
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            // Anchor 36 is BOTTOM | LEFT, so the gold line sits on y 315; the red notice below
            // uses TOP | LEFT (20) at y 0.
            g.drawString("金币:" + GameWorld.gold, 240 - GameCanvas.font.stringWidth(title) >> 1, 315, 36);
            g.setColor(16711680);
            g.drawString("您只能拥有一个雇佣兵", (240 - GameCanvas.font.stringWidth("您只能拥有一个雇佣兵")) / 2, 0, 20);
            break;
         default:
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.drawString("金币:" + GameWorld.gold, 176 - GameCanvas.font.stringWidth(title) >> 1, 203, 36);
            g.setColor(16711680);
            // On screens of other heights the notice is bottom-anchored one font height above the
            // gold line.
            g.drawString("您只能拥有一个雇佣兵", (176 - GameCanvas.font.stringWidth("您只能拥有一个雇佣兵")) / 2, 203 - GameCanvas.fontHeight, 36);
      }

   }

   // Stores the hired mercenary's index as the first record of the "Engage" store.
   public static void saveProgress(int index) {
      byte[] data = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // writeInt stores the index as 4 big-endian bytes, which is what loadProgress reads back
         // with readInt.
         out.writeInt(index);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // The DataOutputStream writes straight into the byte stream, so the 4 bytes are already
      // there before it is closed.
      data = bytes.toByteArray();
      RecordStore store = null;

      try {
         out.close();
         bytes.close();
         store = RecordStore.openRecordStore("Engage", true);
         // Record IDs start at 1. The first save adds record 1, and every later save overwrites
         // it, so this method keeps a single record.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Reads record 1 as an int and spawns that mercenary. An empty store does nothing, and passing
    * true creates the store if it does not exist yet.
    */
   public void loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("Engage", true);
         if (store.getNumRecords() != 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            this.spawnSprite(in.readInt());
            in.close();
            bytes.close();
         }

         store.closeRecordStore();
      } catch (RecordStoreFullException ex) {
         ex.printStackTrace();
      } catch (RecordStoreNotFoundException ex) {
         ex.printStackTrace();
      } catch (RecordStoreException ex) {
         ex.printStackTrace();
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Handles at most one key per call, with priority left soft key, then up, then down; each
    * handled flag is cleared so it fires once.
    */
   public void update() {
      if (GameCanvas.softLeftPressed) {
         // A purchase goes ahead only with enough gold and no current campMonster. The work is
         // then handed to an UpdateThread, and this method deducts no gold itself.
         if (GameWorld.gold >= this.prices[this.type][this.selected]) {
            if (this.game.campMonster == null) {
               (new UpdateThread(this)).start();
            } else {
               // Already holding a mercenary opens the popup with message 0; short gold opens it
               // with message 2.
               this.pending = true;
               this.messageIndex = 0;
            }
         } else {
            this.pending = true;
            this.messageIndex = 2;
         }

         GameCanvas.softLeftPressed = false;
      } else if (GameCanvas.upPressed) {
         // Moving past either end wraps: in the seven-entry row, up from 0 gives 6 and down from 6
         // gives 0.
         --this.selected;
         if (this.selected < 0) {
            this.selected = this.names[this.type].length - 1;
         }

         GameCanvas.upPressed = false;
      } else if (GameCanvas.downPressed) {
         ++this.selected;
         if (this.selected > this.names[this.type].length - 1) {
            this.selected = 0;
         }

         GameCanvas.downPressed = false;
      }

   }

   /**
    * The first four calls grow a centred square 14·frame wide: 0, 14, 28 and 42 px. After that the
    * rounded box and message are shown until the popup is dismissed.
    */
   private void drawPopup(Graphics g) {
      g.setColor(13418143);
      if (this.animating) {
         g.fillRect((GameCanvas.screenWidth >> 1) - 7 * this.frame, (GameCanvas.screenHeight >> 1) - 7 * this.frame, 14 * this.frame, 14 * this.frame);
         ++this.frame;
         // After frame 3 is drawn the counter resets and animating goes false, so the next popup
         // needs animating set again.
         if (this.frame > 3) {
            this.frame = 0;
            this.animating = false;
         }
      } else {
         g.fillRoundRect(20, (GameCanvas.screenHeight >> 1) - 30, GameCanvas.screenWidth - 40, 60, 10, 10);
         g.setColor(16711680);
         // (screenWidth - width) >> 1 centres the message horizontally.
         g.drawString(this.messages[this.messageIndex], GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.messages[this.messageIndex]) >> 1, (GameCanvas.screenHeight >> 1) - 10, 0);
      }

   }

   private void confirmPurchase() {
      // Keys are ignored while GameWorld.isBusy() reports true.
      if (!GameWorld.isBusy()) {
         // The non-short-circuit | reads both flags, and either key dismisses the popup.
         if (GameCanvas.firePressed | GameCanvas.softRightPressed) {
            this.pending = false;
            // Re-arming the animation here makes the next popup grow again from frame 0.
            this.animating = true;
            GameCanvas.firePressed = false;
            GameCanvas.softRightPressed = false;
            // Only the short-gold message moves to another canvas state. previousScreen keeps the
            // current state so it can be returned to, and the message store is given type 1.
            if (this.messageIndex == 2) {
               GameCanvas.previousScreen = GameCanvas.state;
               GameCanvas.state = 16;
               GameCanvas.messageMode = 1;
               GameCanvas.messageType = 1;
               GameCanvas.messageStore.setType(GameCanvas.messageType);
            }

         }
      }
   }

   /**
    * Builds the allied mercenary for an index in 0..12; any other index creates nothing. The 13
    * cases equal the combined length of both name rows. Each case loads its sprite, stores the
    * Monster in campMonster (which update checks to block a second hire), places it and adds it to
    * the game's monsters.
    */
   public void spawnSprite(int index) {
      switch (index) {
         // Indices 0 to 6 start at (240, 144) and drop 48 px to (240, 192) if that spot collides
         // with the companion.
         case 0:
            Sprite sprite = new Sprite("/sprite/qiaofu.db");
            this.game.campMonster = new Monster(this.game, sprite, 7, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(240, 144);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(240, 192);
            }

            // The list returned by appendMonster replaces game.monsters, so the new mercenary
            // takes part in the game's monster handling.
            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 1:
            Sprite sprite1 = new Sprite("/sprite/laoban.db");
            this.game.campMonster = new Monster(this.game, sprite1, 8, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(240, 144);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(240, 192);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 2:
            Sprite sprite2 = new Sprite("/sprite/cuenzhang.db");
            this.game.campMonster = new Monster(this.game, sprite2, 8, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(240, 144);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(240, 192);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 3:
            Sprite sprite3 = new Sprite("/sprite/shanzei.db");
            this.game.campMonster = new Monster(this.game, sprite3, 8, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(240, 144);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(240, 192);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 4:
            Sprite sprite4 = new Sprite("/sprite/shanzeitoulin.db");
            this.game.campMonster = new Monster(this.game, sprite4, 11, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(240, 144);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(240, 192);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 5:
            Sprite sprite5 = new Sprite("/sprite/huli.db");
            this.game.campMonster = new Monster(this.game, sprite5, 15, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(240, 144);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(240, 192);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 6:
            Sprite sprite6 = new Sprite("/sprite/shichong.db");
            this.game.campMonster = new Monster(this.game, sprite6, 10, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(240, 144);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(240, 192);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         // Indices 7 to 12 use a different start, (341, 312), and fall back to (365, 360) on
         // collision with the companion.
         case 7:
            Sprite sprite7 = new Sprite("/sprite/jinbin.db");
            this.game.campMonster = new Monster(this.game, sprite7, 13, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(341, 312);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(365, 360);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 8:
            Sprite sprite8 = new Sprite("/sprite/jinbintou.db");
            this.game.campMonster = new Monster(this.game, sprite8, 14, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(341, 312);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(365, 360);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 9:
            Sprite sprite9 = new Sprite("/sprite/shashou.db");
            this.game.campMonster = new Monster(this.game, sprite9, 9, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(341, 312);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(365, 360);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 10:
            Sprite sprite10 = new Sprite("/sprite/tianluosan.db");
            this.game.campMonster = new Monster(this.game, sprite10, 20, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(341, 312);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(365, 360);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 11:
            Sprite sprite11 = new Sprite("/sprite/shixiong.db");
            this.game.campMonster = new Monster(this.game, sprite11, 17, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(341, 312);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(365, 360);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
            break;
         case 12:
            Sprite sprite12 = new Sprite("/sprite/xuanfeng.db");
            this.game.campMonster = new Monster(this.game, sprite12, 19, 2);
            this.game.campMonster.setAllied(true);
            this.game.campMonster.setPos(341, 312);
            if (GameWorld.companion != null && this.game.campMonster.collidesWith(GameWorld.companion, 0, 0)) {
               this.game.campMonster.setPos(365, 360);
            }

            this.game.monsters = this.game.appendMonster(this.game.monsters, this.game.campMonster);
      }

   }
}
