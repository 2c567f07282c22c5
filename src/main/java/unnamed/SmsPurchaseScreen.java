package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Game;
import main.GameScene;
import sms.SmsBilling;

/**
 * The shop. Sub-state 7 offers selectedItem with confirm (left soft key) and cancel (right soft
 * key); confirming asks the SMS billing, and only a paid answer gives the item. Sub-state 8,
 * opened from play, lists the items that can be bought in play. Items: 0 buys lives and revives in
 * place, 1 is the licence that later stages need, 3 keeps the player invulnerable, 4 gives
 * unlimited ammo and shows landmines. Bought items stay for the rest of the run, so a new game
 * keeps them.
 */
public final class SmsPurchaseScreen {
   public static int selectedItem;
   /**
    * This is static and is never cleared here, so bought items outlast a new game. Item 0 is never
    * marked, so each purchase revives once.
    */
   private static boolean[] unlocked = new boolean[5];
   private static final String[] names = {"购买生命原地复活", "正版验证", "", "无敌", "无限弹药"};
   private static final String[] hints = {"恢复生命，原地继续战斗", "验证正版后继续后面的关卡", "", "受到攻击不再损失生命", "弹药无限，并能看见地雷"};
   private static final int[] playItems = {3, 4};
   private int cursor;

   public static boolean isUnlocked(int item) {
      return unlocked[item];
   }

   /**
    * Points the shop back at its first item.
    */
   public static void reset() {
      selectedItem = 0;
   }

   /**
    * Entering sub-state 7: the prompt shows selectedItem, so there is nothing to prepare.
    */
   public void showPrompt() {
   }

   public void showHelp() {
      cursor = 0;
   }

   public void handleShopInput() {
      if (Game.isPressedNow(65536)) {
         // Confirm is checked before cancel, so confirm wins when both are pressed. A refused
         // payment leaves the same way as cancel.
         if (SmsBilling.pay(selectedItem)) {
            if (selectedItem == 0) {
               GameScene.revivePlayer();
            } else {
               unlocked[selectedItem] = true;
            }
            // Sub-state 1 is play, so the player goes straight back in.
            Game.goToStateNow(1);
         } else {
            leave();
         }
      } else if (Game.isPressedNow(131072)) {
         leave();
      }
   }

   /**
    * Back to where the offer came from: game over for lives, the title for the licence, and the
    * shop list for the items bought in play.
    */
   private static void leave() {
      switch (selectedItem) {
         case 0:
            Game.goToStateNow(9);
            break;
         case 1:
            Game.goToState(2);
            break;
         default:
            Game.goToStateNow(8);
      }
   }

   public void paintState(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      graphics.setColor(16776960);
      // Anchor 17 is HCENTER | TOP. 36 and 40 put the two soft key labels at the bottom left and
      // bottom right, over the matching keys.
      graphics.drawString(names[selectedItem], Game.screenWidth >> 1, 30, 17);
      graphics.setColor(16777215);
      graphics.drawString(hints[selectedItem], Game.screenWidth >> 1, 60, 17);
      graphics.drawString("\u786e\u5b9a", 5, Game.screenHeight - 5, 36);
      graphics.drawString("\u53d6\u6d88", Game.screenWidth - 5, Game.screenHeight - 5, 40);
   }

   /**
    * Up and down choose an item, the left soft key offers it, the right soft key returns to play.
    */
   public void handlePauseInput() {
      if (Game.isPressedNow(4100) || Game.isPressedNow(8448)) {
         // With two items, up and down both move to the other one.
         cursor = (cursor + 1) % playItems.length;
      }
      // An item already owned cannot be offered again, so confirm is ignored on it.
      if (Game.isPressedNow(65536) && !unlocked[playItems[cursor]]) {
         selectedItem = playItems[cursor];
         Game.goToStateNow(7);
      } else if (Game.isPressedNow(131072)) {
         Game.queueState(1);
      }
   }

   public void paintMenu(Graphics graphics, Font font) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      graphics.setFont(font);
      for (int i = 0; i < playItems.length; i++) {
         int item = playItems[i];
         graphics.setColor(i == cursor ? 16711680 : 16777215);
         // Rows are 25 px apart from y 40. The hint goes 10 px under the last row, at 100 for the
         // two items.
         graphics.drawString(unlocked[item] ? names[item] + " \u5df2\u5f00\u901a" : names[item], Game.screenWidth >> 1, 40 + i * 25, 17);
      }
      graphics.setColor(16777215);
      graphics.drawString(hints[playItems[cursor]], Game.screenWidth >> 1, 40 + playItems.length * 25 + 10, 17);
      graphics.drawString("\u8d2d\u4e70", 5, Game.screenHeight - 5, 36);
      graphics.drawString("\u8fd4\u56de", Game.screenWidth - 5, Game.screenHeight - 5, 40);
   }
}
