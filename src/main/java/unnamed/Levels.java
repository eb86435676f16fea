/*
 * Runs a shop list over 11 shared entries. refreshEntries collects the visible entries into
 * entryIndices, and paint shows three of them from scroll with their prices and enabled states.
 * Keys move selectedRow, and action 6 spends coins on the next step of the selected entry.
 * progress, displayNumbers and items are static, so onUnlockItem works without an instance.
 * update(long) counts animTimer down and switches to screen 3 once every entry is at its last
 * step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop-style list of 11 entries. progress[n][0] is the entry's current step, and a negative value
 * hides it. progress[n][1] is its last step, and shopPrices[n][step + 1] is the price of the next
 * step, so each shopPrices row needs progress[n][1] + 2 values.
 */
public final class Levels extends GameScreen3 implements GameData, Host {
    /**
     * Position among the visible entries of the top row shown; rows scroll to scroll + 2 are on
     * screen.
     */
    private int scroll;
    /**
     * Count of entries at step 0 or more, rebuilt by refreshEntries.
     */
    private int itemCount;
    /**
     * Integer entry numbers of the visible entries in list order, so row r shows entry
     * entryIndices[r].
     */
    private Vector entryIndices;
    private int selectedRow;
    public static int[][] progress;
    private static int[] displayNumbers;
   private static MenuItem[] items;
   private MenuItem itemTemplate;
   private int coins = 0;
   private int selectedEntry = -1;
   private int iconId;
   private int animTimer;
   
   /**
    * Row to select on the next reset; -1 means row 0.
    */
   private int pendingSelection;
   private GameScreen3 panel;
   public static Button cursor = null;
   private long lastTime = -1L;
   
   
   /**
    * The static arrays are replaced by every new instance. createItems() must fill items before
    * reset() or refreshItems() use them.
    */
   public Levels(final Host host) {
      super(8, host);
      Levels.displayNumbers = new int[11];
      Levels.items = new MenuItem[11];
      this.entryIndices = new Vector();
      this.pendingSelection = -1;
   }

   public final void setCoins(final int coins) {
      this.coins = coins;
   }
   
   public final int getCoins() {
	   return this.coins;
   }

   /**
    * Only command 256 is acted on, by calling exit(); other commands are ignored.
    */
   public final void applyChoice(final int sourceId, final int command) {
      switch (command) {
         case 256: {
        	 exit();
            break;
         }
      }
   }

   public final void setPanel(final GameScreen3 panel) {
      this.panel = panel;
   }

   /**
    * Clears pendingSelection on every tick, so a row set by setPendingSelection or refreshItems is
    * used only by a reset() that runs before the next update().
    */
   public final void update() {
      super.update();
      if (this.pendingSelection != -1) {
         this.pendingSelection = -1;
      }
   }

   public final void reset() {
      super.reset();
      this.refreshEntries();
      this.lastTime = -1L;
      // In game mode 1 the hint panel appears at most once. hintsShown[26] is set before
      // spawnTable is checked, so a hint with string id -1 still counts as shown.
      if (GameScreen2.gameMode == 1) {
         Levels levels = this;
         if (!HighScoreStore.hintsShown[26]) {
            HighScoreStore.hintsShown[26] = true;
            if (GameData.spawnTable[26][0] != -1) {
               // Column is 0 for x below 88, which adds 4, and 1 otherwise, which subtracts 88. y
               // below 104 adds 4, otherwise y drops by 104 and the quadrant gains 2. A point at
               // (100, 50) gives quadrant 1 and the panel at (12, 54).
               int panelX = GameData.spawnTable[26][2];
               int panelY = GameData.spawnTable[26][3];
               int column;
               if ((column = ((panelX < 88) ? 0 : 1)) == 0) {
                  panelX += 4;
               }
               else {
                  panelX -= 88;
               }
               int quadrant;
               if ((quadrant = column + ((panelY < 104) ? 0 : 2)) < 2) {
                  panelY += 4;
               }
               else {
                  panelY -= 104;
               }
               // Child 0 takes the quadrant as its corner anchor and child 1 takes the hint's
               // string id before the 84 by 100 panel is entered.
               final TileFrame tileFrame = (TileFrame)levels.panel.getChild(0);
               tileFrame.cornerAnchor = quadrant;
               ((Button)levels.panel.getChild(1)).stringId = GameData.spawnTable[26][0];
               levels.panel.setBounds(panelX, panelY, 84, 100);
               levels.enter(levels.panel);
            }
         }
      }
      this.scroll = 0;
      // Scroll advances until the pending row is within the three visible rows; pending row 5
      // gives scroll 3.
      if (this.pendingSelection != -1) {
         this.selectedRow = this.pendingSelection;
         while (this.selectedRow > 2 + this.scroll) {
            ++this.scroll;
         }
      }
      else {
    	  this.selectedRow = 0;
      }
      // elementAt throws unless the selected row exists, so at least one entry must be visible.
      // Entries 6 and up get the tall cursor box and tileIds column 1; the others get the short
      // box and column 0.
      this.selectedEntry = (int)this.entryIndices.elementAt(this.selectedRow);
      if (this.selectedEntry >= 6) {
    	  this.cursor.setBounds(12, 136, 150, 49);
    	  this.cursor.stringId = GameData.tileIds[this.selectedEntry][1];
      }
      else {
    	  this.cursor.setBounds(12, 133, 150, 14);
    	  this.cursor.stringId = GameData.tileIds[this.selectedEntry][0];
      }
      this.cursor.reset();
   }

   public final void setPendingSelection(final int pendingSelection) {
      this.pendingSelection = pendingSelection;
      // update(long) takes 2048 off this per second, so 8192 lasts four seconds.
      this.animTimer = 8192;
   }

   public final void setIconId(final int iconId) {
      this.iconId = iconId;
   }

   public final void setItemTemplate(final MenuItem itemTemplate) {
      this.itemTemplate = itemTemplate;
   }

   public static void onUnlockItem(final int entry) {
      // Acts only on an entry that is hidden or at step 0; it is set to step 0 and priced at
      // shopPrices[entry][1].
      if (entry < Levels.progress.length && Levels.progress[entry][0] <= 0) {
         Levels.progress[entry][0] = 0;
         Levels.displayNumbers[entry] = 0;
         Levels.items[entry].setLabel("" + GameScreen4.formatMoney(GameData.shopPrices[entry][Levels.progress[entry][0] + 1]));
         Levels.items[entry].setEnabled(true);
      }
   }

   public static void setProgress(final int[][] progress) {
      Levels.progress = progress;
   }

   /**
    * Recomputes each entry's number, label, enabled and skipped state from progress, upgradeSteps
    * and coins. Entries 6 and up show one below their upgradeSteps value, and an entry at its last
    * step shows one lower again. The label shows shopPrices[n][step + 1], so a hidden entry at -1
    * shows shopPrices[n][0] but stays disabled.
    */
   public final void refreshItems() {
      for (int n = 0; n < Levels.progress.length; n++) {
         Levels.displayNumbers[n] = ((n < 6) ? HighScoreStore.upgradeSteps[n][0] : (HighScoreStore.upgradeSteps[n][0] - 1));
         if (Levels.progress[n][0] == Levels.progress[n][1]) {
        	 Levels.displayNumbers[n]--;
         }
         Levels.items[n].setLabel("" + GameScreen4.formatMoney(GameData.shopPrices[n][Levels.progress[n][0] + 1]));
         Levels.items[n].setEnabled(Levels.progress[n][0] >= 0 && GameData.shopPrices[n][Levels.progress[n][0] + 1] <= this.coins);
         if (HighScoreStore.upgradeSteps[n][0] == HighScoreStore.upgradeSteps[n][1]) {
        	 Levels.items[n].setSkipped(true);
         }
         else {
        	 Levels.items[n].setSkipped(false);
         }
      }
      // Requests row 0 for the next reset and stops the countdown.
      this.pendingSelection = 0;
      this.animTimer = 0;
   }

   /**
    * Sets the resource prefix before building the items. Each item is made from itemTemplate with
    * its entry number, so setItemTemplate must come first.
    */
   public final void createItems() {
      ResourceCache.setPrefix(GameData.sceneNames[6]);
      for (int n = 0; n < 11; n++) {
         Levels.items[n] = new MenuItem(this.itemTemplate, n, -1, (byte)1);
      }
   }

   /**
    * Enables an entry only when it is visible, its next price is at most coins and it is below its
    * last step. handleAction calls this after each purchase, so entries that are no longer
    * affordable become disabled.
    */
   private void refreshEntries() {
      this.entryIndices.removeAllElements();
      this.itemCount = 0;
      for (int n = 0; n < 11; n++) {
         if (Levels.progress[n][0] >= 0) {
            ++this.itemCount;
            this.entryIndices.addElement(new Integer(n));
         }
         if (Levels.progress[n][0] >= 0 && GameData.shopPrices[n][Levels.progress[n][0] + 1] <= this.coins && Levels.progress[n][0] != Levels.progress[n][1]) {
        	 Levels.items[n].setEnabled(true);
         }
         else {
        	 Levels.items[n].setEnabled(false);
         }
      }
   }

   public final void paint(final Graphics graphics) {
      // The background is filled before super.paint so that child widgets draw over it.
      graphics.setColor(7487006);
      graphics.fillRect(0, 0, 176, 208);
      super.paint(graphics);
      graphics.setColor(7879680);
      graphics.fillRoundRect(43, 4, 90, 21, 8, 8);
      graphics.setColor(3310562);
      graphics.setColor(11099394);
      graphics.fillRoundRect(10, 26, 154, 105, 8, 8);
      graphics.setColor(0);
      graphics.drawRoundRect(10, 26, 154, 104, 8, 8);
      graphics.drawRoundRect(43, 4, 90, 20, 8, 8);
      graphics.setColor(0);
      graphics.drawRoundRect(10, 132, 154, 52, 8, 8);
      final Image coinIcon = (Image)ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(6, 851968));
      // The coin counter is centred on x = 88, and counterWidth is the text width plus the icon
      // width and a quarter-icon gap. Text 30 and icon 16 give 50, the icon at x 63 and the text
      // at 83.
      final int counterWidth = BitmapFont.getInstance(-1).measureWidth("" + this.coins, 0) + coinIcon.getWidth() * 5 / 4;
      graphics.drawImage(coinIcon, 88 - counterWidth / 2, 4 + (20 - coinIcon.getHeight()) / 2, 0);
      BitmapFont.getInstance(-1).drawText(graphics, 0, "" + this.coins, 88 - counterWidth / 2 + coinIcon.getWidth() * 5 / 4, 24 - (20 - BitmapFont.getInstance(-1).getHeight(0)) / 2, 1);
      // Pulls scroll back so the three-row window does not run past the last entry: 4 entries with
      // scroll 3 give scroll 1.
      while (this.scroll > 0 && this.scroll + 3 > this.itemCount) {
         --this.scroll;
      }
      int toSkip = this.scroll;
      int index = 0;
      int rowsDrawn = 0;
      int rowY = 34;
      final int rowsShown = (this.itemCount < 3) ? this.itemCount : 3;
      final int height = BitmapFont.getInstance(0).getHeight(1);
      graphics.setColor(16777215);
      if (this.selectedRow > 0) {
         graphics.fillTriangle(88, 27, 82, 33, 94, 33);
      }
      if (this.selectedRow < this.itemCount - 1) {
         graphics.fillTriangle(88, 129, 82, 123, 94, 123);
      }
      final Image rowIcon = (Image)ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(6, 131072));
      // y of the highlighted row
      int selectedY = 34;
      // Walks entry numbers in order and skips hidden entries and the first scroll visible ones;
      // the skipped items move to (-1000, -1000), off the painted area. The clamp above keeps
      // scroll + rowsShown within itemCount, so the loop stops before it runs out of visible
      // entries.
      while (rowsDrawn < rowsShown) {
         if (Levels.progress[index][0] >= 0) {
            if (toSkip > 0) {
               Levels.items[index].setPosition(-1000, -1000);
               --toSkip;
               ++index;
            }
            else {
               graphics.setColor(11102466);
               // The selected row is left unfilled and only its y is kept, so its outline is drawn
               // after the loop, over the neighbouring rows.
               if (this.selectedRow == this.scroll + rowsDrawn) {
                  selectedY = rowY;
               }
               else {
                  graphics.fillRect(10, rowY, 154, 29);
               }
               graphics.setColor(0);
               graphics.drawRect(10, rowY, 154, 29);
               graphics.drawImage(rowIcon, 18, rowY + 4, 0);
               BitmapFont.getInstance(0).drawText(graphics, 0, "" + (Levels.displayNumbers[index] + 1), 29, rowY + 4 + (20 - (20 - height) / 2), 0);
               // The node frame index is the entry number. It is centred on x 57, and the item is
               // vertically centred in the 29-pixel row at x 104.
               BattleView.nodeFrames.setFrame(index);
               BattleView.nodeFrames.setPosition(57 - BattleView.nodeFrames.getFrameWidth(index) / 2, rowY + (29 - BattleView.nodeFrames.getFrameHeight(index)) / 2);
               BattleView.nodeFrames.paint(graphics);
               Levels.items[index].setPosition(104, rowY + (29 - Levels.items[index].frameHeight) / 2);
               Levels.items[index].paint(graphics);
               rowY += 29;
               ++rowsDrawn;
               ++index;
            }
         }
         else {
            ++index;
         }
      }
      graphics.setColor(16776960);
      graphics.drawRect(10, selectedY, 154, 29);
      this.cursor.paint(graphics);
      
      // Only entries below 6 get the info block. infoY is 132 plus twice 4 * height / 3, so height
      // 12 gives 164, and 170 after the title.
      if (this.selectedEntry < 6) {
         int infoY = 132 + (height << 2) / 3 + (height << 2) / 3;
         BitmapFont.getInstance(-1).drawText(graphics, 1, GameScreen2.getString(276), 88, infoY, 0);
         infoY += 6;
         // iconId holds the cache group in its top 8 bits and the item id in the low 24.
         final Image icon = (Image)ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(this.iconId >> 24, this.iconId & 0xFFFFFF));
         // Anchor 17 is HCENTER | TOP, so the icon is centred on x 88.
         graphics.drawImage(icon, 88, infoY + (GameScreen4.productSprite.boxHeight - icon.getHeight()) / 2, 17);
         // With pathTable[entry][1] at -1, one frame is drawn left of the icon at 88 - 2 *
         // boxWidth; otherwise two are drawn, at 88 - 4 * boxWidth and 88 - 2 * boxWidth. Column 2
         // goes right at 88 + boxWidth, so boxWidth 16 gives 24, 56 and 104.
         if (GameData.pathTable[this.selectedEntry][1] == -1) {
        	 GameScreen4.productSprite.setFrame(GameData.pathTable[this.selectedEntry][0]);
        	 GameScreen4.productSprite.setPosition(88 - (GameScreen4.productSprite.boxWidth << 1), infoY);
        	 GameScreen4.productSprite.paint(graphics);
         }
         else {
        	 GameScreen4.productSprite.setFrame(GameData.pathTable[this.selectedEntry][0]);
        	 GameScreen4.productSprite.setPosition(88 - (GameScreen4.productSprite.boxWidth << 2), infoY);
        	 GameScreen4.productSprite.paint(graphics);
        	 GameScreen4.productSprite.setFrame(GameData.pathTable[this.selectedEntry][1]);
        	 GameScreen4.productSprite.setPosition(88 - (GameScreen4.productSprite.boxWidth << 1), infoY);
        	 GameScreen4.productSprite.paint(graphics);
         }
         GameScreen4.productSprite.setFrame(GameData.pathTable[this.selectedEntry][2]);
         GameScreen4.productSprite.setPosition(88 + GameScreen4.productSprite.boxWidth, infoY);
         GameScreen4.productSprite.paint(graphics);
      }
   }

   public final void paintOverlay(final Graphics graphics) {
      super.paintOverlay(graphics);
   }

   /**
    * The first call after reset() makes elapsed 1 ms. animTimer then drops by elapsed * 2048 /
    * 1000, so 500 ms takes off 1024.
    */
   public final void update(final long now) {
      if (this.lastTime == -1L) {
         this.lastTime = now - 1L;
      }
      final long elapsed = now - this.lastTime;
      this.lastTime = now;
      if (this.animTimer > 0) {
         this.animTimer -= (elapsed << 11) / 1000L;
      }
      // Returns while any entry is below its last step, and a hidden entry at -1 counts as below.
      // Once none are, every call switches to screen 3.
      for (int i = 0; i < Levels.progress.length; i++) {
         if (Levels.progress[i][0] < Levels.progress[i][1]) {
            return;
         }
      }
      GameScreen2.gotoScreen(3);
   }

   public final boolean handleKey(final int key) {
      boolean handled = false;
      // An open overlay gets the key first, and this list moves only if it left it unhandled.
      // Key 4 moves up and key 5 moves down.
      if (super.overlay != null) {
         handled = super.overlay.handleKey(key);
      }
      if (!handled) {
         // Going up scrolls before the row moves and going down scrolls after, keeping the row in
         // the window. The cursor is refreshed only when the row changed, and movement alone still
         // returns false.
         final int previousRow = this.selectedRow;
         if (key == 4 && this.selectedRow > 0) {
            if (this.selectedRow - 1 < this.scroll) {
               --this.scroll;
            }
            --this.selectedRow;
         }
         if (key == 5 && this.selectedRow < this.itemCount - 1) {
            ++this.selectedRow;
            if (this.selectedRow > 2 + this.scroll) {
               ++this.scroll;
            }
         }
         if (this.selectedRow != previousRow) {
            this.selectedEntry = (int)this.entryIndices.elementAt(this.selectedRow);
            if (this.selectedEntry >= 6) {
            	this.cursor.setBounds(12, 136, 150, 49);
            	this.cursor.stringId = GameData.tileIds[this.selectedEntry][1];
            }
            else {
            	this.cursor.setBounds(12, 133, 150, 14);
            	this.cursor.stringId = GameData.tileIds[this.selectedEntry][0];
            }
            this.cursor.reset();
         }
      }
      return handled;
   }

   public final boolean handleAction(final int action) {
      boolean handled = false;
      // The focused child and then the overlay each get the action; the overlay is called even
      // when the child already handled it.
      if (focusIndex != -1) {
         handled = ((Widget)children.elementAt(focusIndex)).handleAction(action);
      }
      if (super.overlay != null) {
         handled = super.overlay.handleAction(action) || handled;
      }
      if (!handled) {
         if (action == 6) {
            // Buying a step raises progress first, so shopPrices[entry][new step] is the price
            // that was on the label. From step 2 the cost is shopPrices[entry][3].
            final int entry = (int)this.entryIndices.elementAt(this.selectedRow);
            // Enabled here means refreshEntries found the entry affordable and below its last
            // step.
            if (Levels.items[entry].enabled) {
               if (Levels.progress[entry][0] < Levels.progress[entry][1]) {
                  ++Levels.progress[entry][0];
                  this.coins -= GameData.shopPrices[entry][Levels.progress[entry][0]];
               }
               // At the last step the item is disabled and skipped; otherwise the label moves to
               // the next price and the shown number rises by one.
               if (Levels.progress[entry][0] == Levels.progress[entry][1]) {
            	   Levels.items[entry].setEnabled(false);
            	   Levels.items[entry].setSkipped(true);
               }
               else {
            	   Levels.items[entry].setLabel("" + GameScreen4.formatMoney(GameData.shopPrices[entry][Levels.progress[entry][0] + 1]));
            	   ++Levels.displayNumbers[entry];
               }
               this.refreshEntries();
            }
         }
         if (action == 1) {
            this.getChild(1).activate();
         }
      }
      return handled;
   }
}
