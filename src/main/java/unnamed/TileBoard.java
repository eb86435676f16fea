/*
 * Runs a buying screen with two rows of 1, 5 and 10 unit items and a strip of slots holding the
 * bought units. applyChoice packs the bought units into free or same-row slots up to each row's
 * capacity, adds their price to spent and updates rowTotals. refreshButtons then enables only the
 * items whose cost fits the money left. Focus moves between row items (cursorRow, cursorCol), a
 * clear button (child 3) and a confirm button (child 1) through handleKey and handleAction. paint
 * draws the slots and re-syncs item selection from the cursor on every frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBoard extends GameScreen3 implements GameData, Host {
    /**
     * Units held in each slot; a fill of 0 marks the slot as free.
     */
    private int[] slotFills;
    /**
     * Row id owning each slot, or 0 when the slot is empty; it indexes waveConfig for price and
     * capacity.
     */
    private int[] slotTypes;
    public int coinImageId;
    /**
     * Total price of the units in the slots, kept in step by applyChoice and the clear action.
     */
    protected int spent = 0;
    private boolean clearFocused;
    private boolean confirmFocused;
    /**
     * Stored zero-based, because setLevel receives a one-based level.
     */
    private byte level;
    private int slotCount;
    private int enabledRowCount;
    private int cursorCol;
    /**
     * cursorRow counts visible rows rather than rows indices, and it is pushed past them when the
     * clear button takes focus.
     */
    private int cursorRow;
    private Row[] rows = new Row[2];
    /**
     * Units bought per row, indexed by row id minus 8.
     */
    public int[] rowTotals;
    private boolean[] rowEnabled;

    /**
     * The two rows get ids 8 and 9. These ids reach applyChoice as rowId and index waveConfig.
     */
    public TileBoard(final int id, final Host host) {
        super(5, host);
        this.slotTypes = new int[7];
        this.slotFills = new int[7];
        this.rowTotals = new int[2];
        for (int i = 0; i < 2; i++) {
            this.rows[i] = new Row(i + 8, this);
            this.rows[i].count = -1;
            this.rows[i].setBounds(0, 0, 162, 21);
        }
        this.rowEnabled = new boolean[2];
    }

    /**
     * Focus is cleared before refreshRows and refreshButtons run. Those two may hand focus
     * straight to the clear button when no row is enabled or none is affordable. The confirm
     * button always ends up disabled.
     */
    public final void reset() {
        super.reset();
        this.spent = 0;
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.clearFocused = false;
        this.getChild(3).setSelected(false);
        this.confirmFocused = false;
        this.getChild(1).setSelected(false);
        this.refreshRows();
        this.refreshButtons();
        ((MenuItem) this.getChild(1)).setEnabled(false);
    }

    public final void update() {
        super.update();
    }

    /**
     * Copies two flags and zeroes rowTotals. refreshRows then recounts enabledRowCount and lays
     * out the rows.
     */
    public final void setEnabledRows(final boolean[] enabledRows) {
        for (int i = 0; i < 2; i++) {
            this.rowEnabled[i] = enabledRows[i];
            if (this.rowEnabled[i]) {
            }
        }
        this.enabledRowCount = 0;
        for (int i = 0; i < 2; i++) {
            this.slotTypes[i] = 0;
            this.slotFills[i] = 0;
            this.rowTotals[i] = 0;
        }
        this.refreshRows();
    }

    /**
     * slotCount comes from spawnRules[1][level - 1][1], so level 1 reads entry 0. Only slots below
     * slotCount are cleared, filled or drawn.
     */
    public final void setLevel(final byte level) {
        this.slotCount = GameData.spawnRules[1][(this.level = (byte) (level - 1))][1];
        for (int i = 0; i < this.slotCount; i++) {
            this.slotTypes[i] = 0;
            this.slotFills[i] = 0;
        }
    }

    public final void bindRowIcons(final Frames frames) {
        for (int i = 0; i < 2; i++) {
            this.rows[i].setIconAndOffset(frames.boxWidth, i + 8);
            this.rows[i].setLabelAndImage(GameData.waveConfig[i + 8][0], this.coinImageId, 54, 38);
        }
    }

    /**
     * Item ids are 0, 1, 2 in the first row and 3, 4, 5 in the second. So id % 3 gives the column,
     * and the top 16 bits stay zero, which applyChoice reads as a buy.
     */
    public final void setItems(final MenuItem oneButton, final MenuItem fiveButton, final MenuItem tenButton) {
        for (int i = 0; i < 2; i++) {
            this.rows[i].add(new MenuItem(oneButton, i * 3, -1, (byte) 1));
            this.rows[i].add(new MenuItem(fiveButton, i * 3 + 1, -1, (byte) 1));
            this.rows[i].add(new MenuItem(tenButton, i * 3 + 2, -1, (byte) 1));
        }
    }

    /**
     * The top 16 bits of choice pick the operation: 0 buys units for rowId, and 1 empties and
     * refunds the slot named in the low 16 bits. A rowId of -1 does nothing.
     */
    @Override
    public final void applyChoice(final int rowId, final int choice) {
        if (rowId == -1) {
            return;
        }
        if (choice >> 16 == 0) {
            // the item's column within its row picks the amount: 1, 5 or 10
            final int amount = (choice % 3 == 0) ? 1 : ((choice % 3 > 1) ? 10 : 5);
            int added = 0;
            int remaining = amount;
            final int capacity = GameData.waveConfig[rowId][3];
            // Slots are visited in order. A free slot is claimed and filled up to capacity, a slot
            // of the same row is topped up, and a slot of the other row is skipped. Example with
            // capacity 4, amount 10 and all slots free: slots 0 and 1 take 4 each, slot 2 takes
            // the last 2, and added reaches 10. If slots run out first, added stays below amount.
            for (int j = 0; j < this.slotCount; j++) {
                if (added >= amount) {
                    break;
                }
                if (this.slotFills[j] == 0) {
                    this.slotTypes[j] = rowId;
                    if (remaining > capacity) {
                        this.slotFills[j] = capacity;
                        remaining -= capacity;
                        added += capacity;
                    } else {
                        // remaining need not drop here, since added now equals amount and the next
                        // pass breaks.
                        this.slotFills[j] = remaining;
                        added += remaining;
                    }
                } else if (this.slotTypes[j] == rowId) {
                    if (remaining > capacity - this.slotFills[j]) {
                        remaining -= capacity - this.slotFills[j];
                        added += capacity - this.slotFills[j];
                        this.slotFills[j] += capacity - this.slotFills[j];
                    } else {
                        this.slotFills[j] += remaining;
                        added += remaining;
                    }
                }
            }
            this.rowTotals[rowId - 8] += added;
            // Only the units that fit are charged: price from waveConfig[rowId][0] times added.
            this.spent += GameData.waveConfig[rowId][0] * added;
            this.getChild(1).setEnabled(true);
        } else if (choice >> 16 == 1) {
            final int slot = choice & 0xFFFF;
            // The refund uses the same per-unit price as the purchase, so spent returns to its
            // value before these units were bought.
            if (this.slotTypes[slot] > 0) {
                this.spent -= GameData.waveConfig[this.slotTypes[slot]][0] * this.slotFills[slot];
                this.rowTotals[this.slotTypes[slot] - 8] -= this.slotFills[slot];
                this.slotTypes[slot] = 0;
                this.slotFills[slot] = 0;
            }
        }
        // Buttons are re-evaluated after every change to spent, because spent lowers the money
        // available.
        this.refreshButtons();
    }

    /**
     * Stacks enabled rows from y 30 in 23-pixel steps, at most four, and hides the rest. For
     * example, with only the second row enabled it is placed at y 30. Each shown row is updated
     * and reset.
     */
    private void refreshRows() {
        int offset = 0;
        this.enabledRowCount = 0;
        for (int i = 0; i < 2; i++) {
            if (this.rowEnabled[i]) {
                ++this.enabledRowCount;
            }
        }
        if (this.enabledRowCount > 4) {
            for (; offset + 4 > this.enabledRowCount; --offset) {
            }
        }
        int position = -offset;
        int shown = 0;
        for (int i = 0; i < 2; i++) {
            if (this.rowEnabled[i]) {
                if (position >= 0 && shown < 4 && shown < this.enabledRowCount) {
                    this.rows[i].update();
                    this.rows[i].setY(30 + position * 23);
                    this.rows[i].reset();
                    this.rows[i].setHidden(false);
                    ++shown;
                } else {
                    this.rows[i].setHidden(true);
                }
                ++position;
            } else {
                this.rows[i].setHidden(true);
            }
        }
        if (this.spent == 0) {
            this.getChild(1).setEnabled(false);
        } else {
            this.getChild(1).setEnabled(true);
        }
        // With no row enabled, focus goes straight to the clear button.
        if (this.enabledRowCount == 0) {
            this.clearFocused = true;
            ++this.cursorRow;
            this.getChild(3).setSelected(true);
        }
    }

    // cursorRow counts visible rows: this gives the index in rows of the row drawn at a visible
    // position, or the position itself past the last visible row.
    private int rowIndex(final int position) {
        for (int i = 0, visible = 0; i < this.rows.length; i++) {
            if (!this.rows[i].hidden && visible++ == position) {
                return i;
            }
        }
        return position;
    }

    /**
     * An item is enabled when its row's price times its amount fits the money left. Example: price
     * 3 with 20 available enables the 1 and 5 items (3 and 15) but not the 10 item (30). Items in
     * hidden rows are always disabled.
     */
    private void refreshButtons() {
        final int available = GameScreen4.money - this.spent;
        int blockedRows = 0;
        for (int r = 0; r < this.rows.length; r++) {
            if (!this.rows[r].hidden) {
                if (GameData.waveConfig[this.rows[r].id][0] <= available) {
                    ((MenuItem) this.rows[r].getChild(0)).setEnabled(true);
                } else {
                    ((MenuItem) this.rows[r].getChild(0)).setEnabled(false);
                }
                if (GameData.waveConfig[this.rows[r].id][0] * 5 <= available) {
                    ((MenuItem) this.rows[r].getChild(1)).setEnabled(true);
                } else {
                    ((MenuItem) this.rows[r].getChild(1)).setEnabled(false);
                }
                if (GameData.waveConfig[this.rows[r].id][0] * 10 <= available) {
                    ((MenuItem) this.rows[r].getChild(2)).setEnabled(true);
                } else {
                    ((MenuItem) this.rows[r].getChild(2)).setEnabled(false);
                }
                if (!this.rows[r].getChild(0).enabled && !this.rows[r].getChild(1).enabled && !this.rows[r].getChild(2).enabled) {
                    ++blockedRows;
                }
            } else {
                ((MenuItem) this.rows[r].getChild(0)).setEnabled(false);
                ((MenuItem) this.rows[r].getChild(1)).setEnabled(false);
                ((MenuItem) this.rows[r].getChild(2)).setEnabled(false);
            }
        }
        // When every enabled row has all three items disabled, focus moves to the clear button.
        if (this.enabledRowCount == blockedRows) {
            this.clearFocused = true;
            ++this.cursorRow;
            this.getChild(3).setSelected(true);
        }
    }

    /**
     * Draws four row frames at the y positions refreshRows uses, then the two headers, the coin
     * icon with spent beside it, the visible rows and the slot strip.
     */
    @Override
    public final void paint(final Graphics graphics) {
        graphics.setColor(7487006);
        graphics.fillRect(0, 0, 176, 208);
        super.paint(graphics);
        final int height = BitmapFont.getInstance(-1).getHeight(1);
        for (int i = 0; i < 4; i++) {
            graphics.setColor(11099394);
            graphics.fillRoundRect(6, 30 + i * 23, 32, 22, 8, 8);
            graphics.setColor(11102466);
            graphics.fillRoundRect(40, 30 + i * 23, 128, 22, 8, 8);
            graphics.setColor(5318656);
            graphics.drawRoundRect(6, 30 + i * 23, 32, 21, 8, 8);
            graphics.drawRoundRect(40, 30 + i * 23, 128, 21, 8, 8);
        }
        BitmapFont.getInstance(-1).drawText(graphics, 1, "" + GameScreen2.getString(88), 46, 24 - (6 - height) / 2, 1);
        BitmapFont.getInstance(-1).drawText(graphics, 1, "" + GameScreen2.getString(89), 103, 24 - (6 - height) / 2, 1);
        int overflow;
        if ((overflow = this.enabledRowCount - 4) > 0) {
            final int barHeight = 84 - overflow * 84 / this.rows.length - 2;
            final int barTop = 36 + 0 / this.rows.length + 1;
            graphics.setColor(5284854);
            graphics.fillRoundRect(168, barTop, 6, barHeight, 4, 4);
        }
        // coinImageId packs a cache group in the top byte and an entry in the low 24 bits.
        final Image image = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(this.coinImageId >> 24, this.coinImageId & 0xFFFFFF));
        image.getWidth();
        graphics.drawImage(image, 6, 120 + image.getHeight() / 2, 0);
        BitmapFont.getInstance(-1).drawText(graphics, 1, "" + this.spent, 6 + image.getWidth() * 3 / 2, 120 + image.getHeight() * 3 / 2 - (image.getHeight() - BitmapFont.getInstance(0).getHeight(1)) / 2, 1);
        // Row-item selection is rewritten from cursorRow and cursorCol on every paint. The cursor
        // fields therefore decide what appears selected.
        for (int j = 0, visible = 0; visible < 4 && j < this.rows.length; ++j) {
            if (!this.rows[j].hidden) {
                this.rows[j].paint(graphics);
                if (visible == this.cursorRow) {
                    for (int col = 0; col < 3; col++) {
                        if (col == this.cursorCol) {
                            this.rows[j].getChild(col).setSelected(true);
                        } else {
                            this.rows[j].getChild(col).setSelected(false);
                        }
                    }
                } else {
                    this.rows[j].getChild(0).setSelected(false);
                    this.rows[j].getChild(1).setSelected(false);
                    this.rows[j].getChild(2).setSelected(false);
                }
                ++visible;
            }
        }
        // Slots sit 21 pixels apart starting at x 6. A filled slot shows a bar 17 * fill /
        // capacity pixels wide, e.g. 8 pixels for 2 of 4 units.
        int slotX = 6;
        for (int k = 0; k < this.slotCount; k++, slotX += 21) {
            graphics.setColor(0);
            if (this.slotFills[k] > 0) {
                graphics.setColor(14334609);
                graphics.fillRect(slotX, 149, 17, 19);
                graphics.setColor(65280);
                graphics.fillRoundRect(slotX, 171, 17 * this.slotFills[k] / GameData.waveConfig[this.slotTypes[k]][3], 4, 4, 4);
                graphics.setColor(0);
                graphics.drawRoundRect(slotX, 171, 17, 4, 4, 4);
                // The slot type, 8 or 9, also selects the icon frame.
                GameScreen4.productSprite.setFrame(this.slotTypes[k]);
                GameScreen4.productSprite.setPosition(slotX, 149);
                GameScreen4.productSprite.paint(graphics);
            } else {
                graphics.setColor(8600320);
                graphics.fillRect(slotX, 149, 17, 19);
                graphics.setColor(0);
                graphics.drawRoundRect(slotX, 171, 17, 4, 4, 4);
            }
        }
    }

    /**
     * The overlay gets the key first; this screen handles it only when the overlay does not. The
     * return value reports only the overlay's result. Keys 2 and 3 step toward lower or higher
     * columns, and keys 4 and 5 toward earlier or later rows.
     */
    @Override
    public final boolean handleKey(int key) {
        boolean handled = false;
        if (super.overlay != null) {
            handled = super.overlay.handleKey(key);
        }
        if (!handled) {
            if (key == 2) {
                // From confirm, this key moves focus to the clear button; within a row it steps to
                // the previous column.
                if (this.confirmFocused) {
                    this.confirmFocused = false;
                    this.getChild(1).setSelected(false);
                    this.clearFocused = true;
                    this.getChild(3).setSelected(true);
                } else if (!this.clearFocused && this.cursorCol > 0) {
                    this.rows[this.rowIndex(this.cursorRow)].getChild(this.cursorCol).setSelected(false);
                    this.rows[this.rowIndex(this.cursorRow)].getChild(--this.cursorCol).setSelected(true);
                }
            }
            if (key == 3) {
                // Confirm is reached from clear only when the clear button is enabled. A column
                // step needs the next item to be enabled.
                if (this.clearFocused && this.getChild(3).enabled) {
                    this.clearFocused = false;
                    this.getChild(3).setSelected(false);
                    this.confirmFocused = true;
                    this.getChild(1).setSelected(true);
                } else if (!this.clearFocused && !this.confirmFocused && this.cursorCol < 2 && this.rows[this.rowIndex(this.cursorRow)].getChild(this.cursorCol + 1).enabled) {
                    this.rows[this.rowIndex(this.cursorRow)].getChild(this.cursorCol).setSelected(false);
                    this.rows[this.rowIndex(this.cursorRow)].getChild(++this.cursorCol).setSelected(true);
                }
            }
            if (key == 4) {
                int moved = 0;
                // Searches earlier visible rows for the nearest one whose first item is enabled.
                // Because cursorRow was advanced when clear took focus, the search from clear
                // begins at the row before that index.
                if (this.cursorRow > 0) {
                    int j;
                    for (j = this.cursorRow - 1; j >= 0; --j) {
                        if (this.rows[this.rowIndex(j)].getChild(0).enabled) {
                            if (this.cursorCol == 0) {
                                this.cursorRow = j;
                                moved = 1;
                                break;
                            }
                            int col = 0;
                            // Walks right through enabled items until the old column is reached,
                            // so col ends at the old column or the last enabled one.
                            while (this.rows[this.rowIndex(j)].getChild(col + 1).enabled) {
                                ++col;
                                if (this.cursorCol == col) {
                                    break;
                                }
                            }
                            this.cursorCol = col;
                            this.cursorRow = j;
                            moved = 1;
                            break;
                        }
                    }
                }
                // Focus leaves the clear or confirm button only if a row was found.
                if (this.clearFocused && moved != 0) {
                    this.clearFocused = false;
                    this.getChild(3).setSelected(false);
                }
                if (this.confirmFocused && moved != 0) {
                    this.confirmFocused = false;
                    this.getChild(1).setSelected(false);
                }
            }
            if (key == 5) {
                int moved = 0;
                // Searches later rows the same way. If no later row has an enabled first item,
                // focus goes to the clear button.
                if (this.cursorRow < this.enabledRowCount - 1) {
                    int j;
                    for (j = this.cursorRow + 1; j < this.enabledRowCount; ++j) {
                        if (this.rows[this.rowIndex(j)].getChild(0).enabled) {
                            if (this.cursorCol == 0) {
                                this.cursorRow = j;
                                moved = 1;
                                break;
                            }
                            int col = 0;
                            while (this.rows[this.rowIndex(j)].getChild(col + 1).enabled) {
                                ++col;
                                if (this.cursorCol == col) {
                                    break;
                                }
                            }
                            this.cursorCol = col;
                            this.cursorRow = j;
                            moved = 1;
                            break;
                        }
                    }
                    if (moved == 0) {
                        this.clearFocused = true;
                        ++this.cursorRow;
                        this.getChild(3).setSelected(true);
                    }
                    // Returning here keeps the fallback below from sending focus to the clear
                    // button after a successful move.
                    return handled;
                }
                // From the last row, this key moves focus to the clear button.
                if (!this.clearFocused && !this.confirmFocused) {
                    this.clearFocused = true;
                    ++this.cursorRow;
                    this.getChild(3).setSelected(true);
                }
            }
        }
        return handled;
    }

    /**
     * Action 6 acts on the focused element, and action 1 activates child 2. As in handleKey, the
     * overlay gets the action first and only its result is returned.
     */
    @Override
    public final boolean handleAction(int action) {
        boolean handled = false;
        if (super.overlay != null) {
            handled = super.overlay.handleAction(action);
        }
        if (!handled) {
            if (action == 6) {
                // Clearing refunds every filled slot at its price, zeroes rowTotals for the row
                // types found, and empties those slots.
                if (this.clearFocused) {
                    for (int i = 0; i < this.slotCount; i++) {
                        if (this.slotTypes[i] > 0) {
                            this.spent -= GameData.waveConfig[this.slotTypes[i]][0] * this.slotFills[i];
                            this.rowTotals[this.slotTypes[i] - 8] = 0;
                            this.slotTypes[i] = 0;
                            this.slotFills[i] = 0;
                        }
                    }
                    if (this.spent == 0) {
                        this.getChild(1).setEnabled(false);
                    }
                    this.refreshButtons();
                } else if (this.confirmFocused && this.getChild(1).enabled) {
                    this.getChild(1).activate();
                } else if (!this.confirmFocused && !this.rows[this.rowIndex(this.cursorRow)].hidden) {
                    // activate passes the row's id and the item's id to the item's listener. The
                    // search below runs afterwards, so it sees the enabled states that choice left
                    // behind.
                    this.rows[this.rowIndex(this.cursorRow)].getChild(this.cursorCol).activate();
                    final TileBoard tileBoard = this;
                    int selectedRow = -1;
                    int selectedCol = -1;
                    int bestDistance = 100;
                    int position = 0;
                    // move the cursor to the nearest row and column that can still be chosen
                    for (int r = 0; r < 2; r++) {
                        if (!tileBoard.rows[r].hidden) {
                            if (tileBoard.rows[r].getChild(0).enabled && Math.abs(tileBoard.cursorRow - r) < bestDistance) {
                                // position counts rows that are not hidden, so the cursor gets a
                                // visible index rather than a rows index.
                                selectedRow = position;
                                selectedCol = 0;
                                bestDistance = Math.abs(tileBoard.cursorRow - r);
                                // The column is the enabled one nearest the old cursorCol,
                                // scanning only the run of enabled items that starts at column 0.
                                // For example, cursorCol 2 with items 0 and 1 enabled selects
                                // column 1.
                                int colDistance = Math.abs(tileBoard.cursorCol);
                                for (int col = 1; col < 3 && tileBoard.rows[r].getChild(col).enabled; ++col) {
                                    if (Math.abs(tileBoard.cursorCol - col) < colDistance) {
                                        colDistance = Math.abs(tileBoard.cursorCol - col);
                                        selectedCol = col;
                                    }
                                }
                            }
                            ++position;
                        }
                    }
                    // If no visible row has an enabled first item, focus goes to the clear button
                    // with cursorRow set to enabledRowCount.
                    if (selectedRow == -1) {
                        tileBoard.clearFocused = true;
                        tileBoard.cursorRow = tileBoard.enabledRowCount;
                        tileBoard.getChild(3).setSelected(true);
                    } else {
                        // The old item is deselected before the cursor moves, because rowIndex
                        // depends on the cursorRow being replaced.
                        tileBoard.rows[tileBoard.rowIndex(tileBoard.cursorRow)].getChild(tileBoard.cursorCol).setSelected(false);
                        tileBoard.cursorRow = selectedRow;
                        tileBoard.cursorCol = selectedCol;
                        tileBoard.rows[tileBoard.rowIndex(tileBoard.cursorRow)].getChild(tileBoard.cursorCol).setSelected(true);
                    }
                }
            }
            if (action == 1) {
                this.getChild(2).activate();
            }
        }
        return handled;
    }
}
