/*
 * Shows four item slots held in a static array shared by all instances, on top of the inventory
 * screen it extends. Each paint first handles input, then draws the slot highlight, the menu
 * sprite, the animated player, the selected item's icon cut from a grid image, and its description
 * lines. Left and right move between slots and refresh the description. The left soft key tries to
 * hand the selected item to ShopMenu and then reapplies the player's base stats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MercenaryListPanel extends InventoryScreen {
   /**
    * Each slot's element 0 is an item number, and 0 means empty; element 1 is read for the text
    * colour only when the number is above 8, so such entries need at least two elements.
    */
   public static int[][] slots = new int[][]{{0}, {0}, {0}, {0}};
   public int selected = 0;
   /**
    * Alternates between 0 and 4, so the player is shown with sequence 1 or 5.
    */
   public int blink = 0;

   public MercenaryListPanel(Image image) {
      super(image);
   }

   public void paint(Graphics g) {
      this.handleInput();
      GameCanvas.translateForScreen(g);
      if (GameCanvas.titleSprite.getSequence() != 1) {
         GameCanvas.titleSprite.setSequence(1);
      }

      g.setColor(16777215);
      switch (GameCanvas.screenHeight) {
         case 320:
            g.fillRect(16 + this.selected * 52, 120, 52, 20);
            break;
         default:
            g.fillRect(14 + this.selected * 37, 17, 35, 18);
      }

      GameCanvas.titleSprite.draw(g);
      GameWorld.player.nextFrame();
      if (GameWorld.player.getSequence() != 1 + this.blink) {
         GameWorld.player.setSequence(1 + this.blink);
      }

      if (GameCanvas.screenHeight == 320) {
         GameWorld.player.drawFrame(g, 130, 110);
      }

      if (GameWorld.player.getFrame() >= GameWorld.player.getFrameCount() - 1) {
         // The switch happens when the last frame of the player's sequence is reached, so the two
         // sequences take turns.
         this.blink = this.blink == 0 ? 4 : 0;
      }

      if (slots[this.selected][0] != 0) {
         // Icons are numbered from 1 in a grid ten wide: item 13 gives column 2, row 1. The image
         // is shifted so that cell lands under the clip rectangle.
         int column = (slots[this.selected][0] - 1) % 10;
         int row = (slots[this.selected][0] - 1) / 10;
         switch (GameCanvas.screenHeight) {
            case 320:
               g.setClip(18, 172, cellWidth, cellHeight);
               g.drawImage(this.image, 18 - column * cellWidth, 172 - row * cellHeight, 0);
               break;
            default:
               g.setClip(78, 55, cellWidth, cellHeight);
               g.drawImage(this.image, 78 - column * cellWidth, 55 - row * cellHeight, 0);
         }
      }

      // The clip is reset so the description text is not cut to the icon cell.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (slots[this.selected][0] > 8) {
         switch (slots[this.selected][1]) {
            case 1:
               g.setColor(16777215);
               break;
            case 2:
               g.setColor(1712101);
               break;
            case 3:
               g.setColor(14742280);
               break;
            case 4:
               g.setColor(195592);
               break;
            case 5:
               g.setColor(15673100);
               break;
            default:
               g.setColor(15673100);
         }
      } else {
         g.setColor(16777215);
      }

      if (descLines != null) {
         for(int i = 0; i < descLines.length; ++i) {
            switch (GameCanvas.screenHeight) {
               case 320:
                  g.drawString(descLines[i], 65, 156 + i * 18, 0);
                  break;
               default:
                  g.drawString(descLines[i], 10, 104 + i * 18, 0);
            }
         }
      }

      GameCanvas.restoreTranslate(g);
   }

   public void handleInput() {
      if (GameCanvas.softLeftPressed) {
         int[] empty = new int[]{0};
         // The slot is emptied only if addItem accepts the item, and then gets a new one-element
         // array; if addItem refuses, the item stays.
         if (slots[this.selected][0] != 0 && ShopMenu.addItem(slots[this.selected])) {
            slots[this.selected] = empty;
            descLines = null;
         }

         Monster heroSprite = GameWorld.player;
         // Base stats are reapplied on every left soft key press, whether or not an item was
         // moved.
         Monster.applyBaseStats(GameWorld.player);
         GameCanvas.softLeftPressed = false;
      } else if (GameCanvas.leftPressed) {
         // Selection wraps over the four slots: left from 0 gives 3 and right from 3 gives 0.
         --this.selected;
         if (this.selected < 0) {
            this.selected = 3;
         }

         GameCanvas.leftPressed = false;
         // Landing on an empty slot clears the description, so no text from the previous slot
         // remains.
         if (slots[this.selected][0] != 0) {
            this.showItemInfo(slots[this.selected], 142);
         } else {
            descLines = null;
         }
      } else if (GameCanvas.rightPressed) {
         ++this.selected;
         if (this.selected > 3) {
            this.selected = 0;
         }

         GameCanvas.rightPressed = false;
         if (slots[this.selected][0] != 0) {
            this.showItemInfo(slots[this.selected], 142);
         } else {
            descLines = null;
         }
      }

   }
}
