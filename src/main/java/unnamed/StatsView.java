/*
 * Lists 15 item rows, 11 regular items and 4 extras, shows the stocked ones four at a time, and
 * moves units from a row into a few slots while keeping their summed value in total. applyChoice
 * decodes actions that pack an item or slot into their bits. handleKey moves a cursor over the
 * rows, the return-all button (child 3) and child 1, and handleAction fires whatever the cursor
 * rests on. Each change updates counts, sold, the slot arrays and total together, then layoutRows
 * hides, shows and places the rows. layoutChildren must run before the bind methods and the count
 * setters, since they all use rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatsView extends GameScreen3 implements GameData, Host {
    /**
     * Rows 0 to 10 show counts and rows 11 to 14 show extraCounts. The code treats each row's
     * children 0 and 1 as its one-unit and all-units buttons.
     */
    private Row[] rows;
    /**
     * cursor indexes rows in display order, counting only rows with a nonzero count. scrollIndex
     * is the first such row in the window.
     */
    private int cursor, scrollIndex;
    /**
     * focusLeft picks a row's one-unit button over its all-units button. onReturnAll and onConfirm
     * mark the cursor as resting on child 3 or child 1.
     */
    private boolean focusLeft, onConfirm, onReturnAll;
    int coinImageId;
    private int rowCount;
    private int[] counts, extraCounts;
    /**
     * sold counts the units of each item moved into slots since the last count setter call, less
     * any that were returned.
     */
    public int[] sold, extraSold;
    private int level, slotLimit;
    /**
     * These are parallel slot arrays. slotKind holds the item id, with 0x10000 added for extras,
     * and a slotAmount of 0 marks an empty slot. Only the first slotLimit entries are used, and
     * slotLimit must not exceed 7, the array length.
     */
    private int[] slotKind, slotAmount;
    /**
     * total is the summed value of all slot contents: amount times waveConfig[id][0] for regular
     * items, and amount times scoreSteps[id], halved, for extras.
     */
    public int total;
    /**
     * When readOnly is set, applyChoice moves no items and paint omits the total and slots; action
     * 256 still works.
     */
    boolean readOnly;
    /**
     * hintPopup must have a TileFrame as child 0 and a Button as child 1, because visitNode casts
     * both.
     */
    GameScreen3 hintPopup;
    /**
     * currentNode is the last hint node visited and is read when action 256 follows the chain. It
     * stays -1 until the first visit.
     */
    private int currentNode;

    /**
     * The arrays hold 7 slots, 11 regular items and 4 extras; setLevel and the count setters must
     * stay within these limits.
     */
    public StatsView(Host host) {
        super(3, host);
        total = 0;
        scrollIndex = 0;
        readOnly = false;
        currentNode = -1;
        slotKind = new int[7];
        slotAmount = new int[7];
        counts = new int[11];
        sold = new int[11];
        extraCounts = new int[4];
        extraSold = new int[4];
    }

    /**
     * Each node opens at most once, because HighScoreStore.hintsShown is never cleared here.
     */
    private void visitNode(int nodeId) {
        // spawnTable[node] holds the hint text id (-1 for none), the next node in the chain and
        // the popup's anchor point. The node is marked and made current even when it has no text.
        if (HighScoreStore.hintsShown[nodeId])
            return;
        HighScoreStore.hintsShown[nodeId] = true;
        currentNode = nodeId;
        if (GameData.spawnTable[nodeId][0] == -1)
            return;

        int px = GameData.spawnTable[currentNode][2];
        int py = GameData.spawnTable[currentNode][3];
        int anchorX = px < 88 ? 0 : 1;
        int anchorY = py < 104 ? 0 : 2;
        // The anchor point is compared with the halves of the 176 by 208 area that paint fills. A
        // point in the left or top half places the 84 by 100 popup 4 px right of it or below it;
        // otherwise the popup sits 88 px to its left or 104 px above it. Example: point (120, 50)
        // gives anchorX 1, anchorY 0, corner 1 and a popup at (32, 54).
        int corner = anchorX + anchorY;
        if (anchorX == 0) px += 4; else px -= 88;
        if (anchorY < 2) py += 4; else py -= 104;

        ((TileFrame) hintPopup.getChild(0)).cornerAnchor = corner;
        ((Button) hintPopup.getChild(1)).stringId = GameData.spawnTable[nodeId][0];
        hintPopup.setBounds(px, py, 84, 100);
        enter(hintPopup);
    }

    public final void layoutChildren() {
        // All 15 rows get the same 164 by 21 size at the origin. layoutRows sets their y later,
        // and bindButtons adds their buttons.
        rows = new Row[15];
        for (int i = 0; i < 11; i++) {
            rows[i] = new Row(i, this);
            rows[i].setBounds(0, 0, 164, 21);
        }
        for (int i = 11; i < 15; i++) {
            rows[i] = new Row(i, this);
            rows[i].setBounds(0, 0, 164, 21);
        }
    }

    public final void reset() {
        super.reset();
        total = 0;
        scrollIndex = 0;
        ((MenuItem) getChild(1)).setEnabled(false);
        // Shows hint node 14 when counts[0] is positive.
        for (int i = 0; i < counts.length; i++) {
            if (counts[0] > 0)
                visitNode(14);
        }
        // Focus returns to the first row's one-unit button with neither bottom button selected.
        // layoutRows then places the rows again with scrollIndex 0.
        focusLeft = true;
        cursor = 0;
        onReturnAll = false;
        onConfirm = false;
        getChild(3).setSelected(false);
        getChild(1).setSelected(false);
        layoutRows();
    }

    public final void update() {
        super.update();
    }

    public final void setLevel(int lvl) {
        // lvl counts from 1. slotLimit, read from spawnRules for that level, sets how many slots
        // paint draws and moveItems fills.
        level = lvl - 1;
        slotLimit = GameData.spawnRules[0][level][1];
        for (int i = 0; i < slotLimit; i++) {
            slotKind[i] = 0;
            slotAmount[i] = 0;
        }
    }

    private void layoutRows() {
        int scroll = scrollIndex;
        rowCount = 0;
        for (int i = 0; i < 11; i++)
            if (counts[i] > 0) ++rowCount;
        for (int i = 0; i < 4; i++)
            if (extraCounts[i] > 0) ++rowCount;

        // The scroll window is four rows. With 6 rows and scrollIndex 3, the loop pulls scroll
        // back to 2 so that rows 2 to 5 fill the window; with 4 or fewer rows, scroll drops to 0.
        if (rowCount > 4) {
            while (scroll + 4 > rowCount)
                --scroll;
        } else if (rowCount <= 4 && scroll > 0) {
            scroll = 0;
        }
        scrollIndex = scroll;

        // y is each stocked row's position relative to the window. Rows above the window get a
        // negative y and are hidden. The first four from y 0 are placed at 38 + y * 23, matching
        // the frames paint draws, and any stocked rows after them are hidden.
        int y = -scroll;
        int shown = 0;
        for (int i = 0; i < 11; i++) {
            if (counts[i] > 0) {
                if (y >= 0 && shown < 4 && shown < rowCount) {
                    ((MenuItem) rows[i].getChild(0)).setEnabled(true);
                    ((MenuItem) rows[i].getChild(1)).setEnabled(true);
                    rows[i].update();
                    rows[i].setY(38 + y * 23);
                    rows[i].reset();
                    rows[i].count = counts[i];
                    rows[i].setHidden(false);
                    ++shown;
                } else {
                    rows[i].setHidden(true);
                }
                ++y;
            } else {
                rows[i].setHidden(true);
            }
        }
        // Extra rows come after the regular rows in the same window and continue the same y and
        // shown counters.
        for (int i = 11; i < 15; i++) {
            if (extraCounts[i - 11] > 0) {
                if (y >= 0 && shown < 4 && shown < rowCount) {
                    ((MenuItem) rows[i].getChild(0)).setEnabled(true);
                    ((MenuItem) rows[i].getChild(1)).setEnabled(true);
                    rows[i].update();
                    rows[i].setY(38 + y * 23);
                    rows[i].reset();
                    rows[i].count = extraCounts[i - 11];
                    rows[i].setHidden(false);
                    ++shown;
                } else {
                    rows[i].setHidden(true);
                }
                ++y;
            } else {
                rows[i].setHidden(true);
            }
        }
        // The cursor is pulled back onto the last stocked row. With no rows it falls to -1, and
        // the next lines lift it to 0, the return-all position, and select child 3.
        while (cursor > rowCount - 1)
            --cursor;
        if (rowCount == 0) {
            ++cursor;
            onReturnAll = true;
            getChild(3).setSelected(true);
        }
    }

    /**
     * newCounts may hold at most 11 entries. Entries past newCounts.length keep their old counts.
     */
    public final void setCounts(int[] newCounts) {
        for (int i = 0; i < newCounts.length; i++) {
            counts[i] = newCounts[i];
            sold[i] = 0;
        }
        layoutRows();
    }

    public final void setExtraCounts(int[] newCounts) {
        // newCounts may hold at most 4 entries, and each one resets the matching extraSold.
        for (int i = 0; i < newCounts.length; i++) {
            extraCounts[i] = newCounts[i];
            extraSold[i] = 0;
        }
        layoutRows();
    }

    // item ids with bit 16 set refer to the extra items
    private int moveItems(int itemIdx, int amount) {
        // Returns how many units went into slots. Callers take exactly that many from the row, so
        // units that don't fit stay in stock, and total grows by each unit's value as it is
        // placed.
        int moved = 0;
        int remaining = amount;
        int capacity = 0;
        // Capacity per slot comes from waveConfig for regular items, and from Turret.slotCapacity,
        // indexed by Turret.targetIndex, for extras.
        if ((itemIdx & 0xf0000) == 0)
            capacity = GameData.waveConfig[itemIdx][2];
        else
            capacity = Turret.slotCapacity[itemIdx & 0xffff][Turret.targetIndex];

        // Fills empty slots or tops up slots already holding the same kind, at most capacity units
        // each, until amount is moved or slots run out. Example: capacity 5, amount 12 and three empty
        // slots give 5, 5 and 2. The return value can be less than amount when the slots are full.
        for (int i = 0; i < slotLimit && moved < amount; i++) {
            if (slotAmount[i] == 0) {
                slotKind[i] = itemIdx;
                if (remaining > capacity) {
                    slotAmount[i] = capacity;
                    remaining -= capacity;
                    moved += capacity;
                    // For extras the value is halved after multiplying, with integer division: 3
                    // units of step 5 add 15 / 2 = 7.
                    total += itemIdx > 65535 ? capacity * GameData.scoreSteps[itemIdx & 0xffff] / 2 : capacity * GameData.waveConfig[itemIdx][0];
                } else {
                    slotAmount[i] = remaining;
                    moved += remaining;
                    total += itemIdx > 65535 ? remaining * GameData.scoreSteps[itemIdx & 0xffff] / 2 : remaining * GameData.waveConfig[itemIdx][0];
                }
            } else if (slotKind[i] == itemIdx) {
                // A matching slot takes only its free room, capacity - slotAmount. A full slot has
                // no free room and takes nothing.
                if (remaining > capacity - slotAmount[i]) {
                    remaining -= capacity - slotAmount[i];
                    total += itemIdx > 65535 ? (capacity - slotAmount[i]) * GameData.scoreSteps[itemIdx & 0xffff] / 2 : (capacity - slotAmount[i]) * GameData.waveConfig[itemIdx][0];
                    moved += capacity - slotAmount[i];
                    slotAmount[i] += capacity - slotAmount[i];
                } else {
                    slotAmount[i] += remaining;
                    moved += remaining;
                    total += itemIdx > 65535 ? remaining * GameData.scoreSteps[itemIdx & 0xffff] / 2 : remaining * GameData.waveConfig[itemIdx][0];
                }
            }
        }
        return moved;
    }

    public final void applyChoice(int source, int action) {
        // source -1 carries no row and is ignored.
        if (source == -1)
            return;

        switch (action) {
            // Action 256 closes the open hint popup and, if the current node names a next node,
            // visits it.
            case 256:
                exit();
                if (GameData.spawnTable[currentNode][1] != -1) {
                    currentNode = GameData.spawnTable[currentNode][1];
                    visitNode(currentNode);
                }
                break;

            default:
                if (readOnly)
                    break;

                // Bits 16 and up select the kind: 0 for a regular row, 1 for an extra row, 2 for
                // emptying a slot. For rows, the low bits are id << 1, plus 1 for the all-units
                // button, so row 2's buttons send 4 and 5.
                if (action >> 16 == 0) {
                    // An even action moves 1 unit and an odd one moves the row's whole count;
                    // source is used as the row index.
                    int units = action % 2 == 0 ? 1 : counts[source];
                    units = moveItems(source, units);
                    counts[source] -= units;
                    sold[source] += units;
                    if (counts[source] == 0) {
                        rows[source].getChild(0).setEnabled(false);
                        rows[source].getChild(1).setEnabled(false);
                    }
                    rows[source].count = counts[source];
                } else if (action >> 16 == 1) {
                    // Extra rows are 11 to 14, so source 13 is extra item 2, placed as id 0x10002.
                    int extraIdx = source - 11;
                    int units = (action & 0xffff) % 2 == 0 ? 1 : extraCounts[extraIdx];
                    units = moveItems(extraIdx | 0x10000, units);
                    extraCounts[extraIdx] -= units;
                    extraSold[extraIdx] += units;
                    if (extraCounts[extraIdx] == 0) {
                        rows[source].getChild(0).setEnabled(false);
                        rows[source].getChild(1).setEnabled(false);
                    }
                    rows[source].count = extraCounts[extraIdx];
                } else if (action >> 16 == 2) {
                    // Emptying a slot reverses moveItems. A slot with 3 units of a regular item
                    // worth 10 takes 30 off total, puts 3 back in counts and takes 3 off sold.
                    int slot = action & 0xffff;
                    if (slotKind[slot] > 65535) {
                        int extraIdx = slotKind[slot] & 0xffff;
                        slotKind[slot] = 0;
                        int amt = slotAmount[slot];
                        slotAmount[slot] = 0;
                        total -= amt * GameData.scoreSteps[extraIdx] / 2;
                        extraCounts[extraIdx] += amt;
                        extraSold[extraIdx] -= amt;
                    } else {
                        int itemIdx = slotKind[slot];
                        slotKind[slot] = 0;
                        int amt = slotAmount[slot];
                        slotAmount[slot] = 0;
                        total -= amt * GameData.waveConfig[itemIdx][0];
                        counts[itemIdx] += amt;
                        sold[itemIdx] -= amt;
                    }
                }

                // Child 1 is enabled only while total is positive.
                if (total > 0)
                    ((MenuItem) getChild(1)).setEnabled(true);
                else
                    ((MenuItem) getChild(1)).setEnabled(false);
                // layoutRows hides emptied rows again and clamps the scroll and cursor to the new
                // row count.
                layoutRows();
        }
    }

    public final void bindRowIcons(Frames frames) {
        for (int i = 0; i < 11; i++) {
            rows[i].setIconAndOffset(frames.boxWidth, i);
            // Each row shows the unit value that moveItems adds to total for that item.
            rows[i].setLabelAndImage(GameData.waveConfig[i][0], coinImageId, 70, 54);
        }
    }

    public final void bindExtraRowIcons(Frames frames) {
        for (int i = 11; i < 15; i++) {
            rows[i].setIconAndOffset(frames.boxWidth, i);
            // Extra rows show scoreSteps / 2, the same halved value that moveItems uses.
            rows[i].setLabelAndImage(GameData.scoreSteps[i - 11] / 2, coinImageId, 70, 54);
        }
    }

    public final void bindButtons(MenuItem oneButton, MenuItem allButton) {
        for (int i = 0; i < 11; i++) {
            // Row i's buttons carry actions i << 1 and (i << 1) + 1, and extra rows add 0x10000;
            // these are the action kinds applyChoice decodes.
            rows[i].add(new MenuItem(oneButton, i << 1, -1, (byte) 1));
            rows[i].add(new MenuItem(allButton, (i << 1) + 1, 91, (byte) 1));
        }
        for (int i = 11; i < 15; i++) {
            int pos = i - 11;
            rows[i].add(new MenuItem(oneButton, (pos << 1) | 0x10000, -1, (byte) 1));
            rows[i].add(new MenuItem(allButton, (pos << 1) + 1 | 0x10000, 91, (byte) 1));
        }
    }

    public final void paint(Graphics g) {
        g.setColor(7487006);
        g.fillRect(0, 0, 176, 208);
        super.paint(g);
        BitmapFont.getInstance(-1);
        BitmapFont.getInstance(-1).drawText(g, 1, "" + GameScreen2.getString(88), 55, 26, 1);
        BitmapFont.getInstance(-1).drawText(g, 1, "" + GameScreen2.getString(89), 104, 26, 1);
        int shown = 0;
        int row = 0;
        // Draws four fixed row frames at y 38 + i * 23, the positions layoutRows gives to visible
        // rows.
        for (int i = 0; i < 4; i++) {
            g.setColor(11099394);
            g.fillRoundRect(6, 38 + i * 23, 50, 22, 8, 8);
            g.setColor(11102466);
            g.fillRoundRect(58, 38 + i * 23, 110, 22, 8, 8);
            g.setColor(5318656);
            g.drawRoundRect(6, 38 + i * 23, 50, 21, 8, 8);
            g.drawRoundRect(58, 38 + i * 23, 110, 21, 8, 8);
        }
        g.setColor(16777215);
        // The up arrow shows while the cursor is on a row below the first. The down arrow shows
        // while rows remain below the cursor.
        if (cursor > 0 && !onReturnAll && !onConfirm)
            g.fillTriangle(88, 28, 82, 34, 94, 34);
        if (cursor < rowCount - 1)
            g.fillTriangle(88, 138, 82, 132, 94, 132);
        // Visible rows are walked in index order, which is their display order, so the shown
        // counter gives a row's place in the window and cursor - scrollIndex finds the focused
        // one. Selection is set here, after each row is drawn, so a cursor move made by a key
        // shows on the next paint.
        while (shown < 4 && row < rows.length) {
            if (!rows[row].hidden) {
                rows[row].paint(g);
                if (shown == cursor - scrollIndex) {
                    if (focusLeft) {
                        rows[row].getChild(0).setSelected(true);
                        rows[row].getChild(1).setSelected(false);
                    } else {
                        rows[row].getChild(0).setSelected(false);
                        rows[row].getChild(1).setSelected(true);
                    }
                } else {
                    rows[row].getChild(0).setSelected(false);
                    rows[row].getChild(1).setSelected(false);
                }
                ++shown;
            }
            ++row;
        }
        if (!readOnly) {
            Image coinImg = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 1572864));
            g.drawImage(coinImg, 6, 128 + coinImg.getHeight() / 2, 0);
            BitmapFont.getInstance(-1).drawText(g, 0, "" + total, 6 + coinImg.getWidth() * 3 / 2, 128 + coinImg.getHeight() * 3 / 2 - (coinImg.getHeight() - BitmapFont.getInstance(-1).getHeight(0)) / 2, 1);
            int x = 6;
            // Slots are 17 px wide at a 21 px pitch from x 6, so 5 slots start at 6, 27, 48, 69
            // and 90.
            for (int i = 0; i < slotLimit; i++) {
                if (slotAmount[i] > 0) {
                    g.setColor(14334609);
                    g.fillRect(x, 157, 17, 19);
                    if (slotKind[i] < 65535) {
                        g.setColor(65280);
                        // The fill is proportional to how full the slot is. 3 of capacity 6 gives 8 of
                        // 17 px.
                        g.fillRoundRect(x, 179, 17 * slotAmount[i] / GameData.waveConfig[slotKind[i]][2], 4, 4, 4);
                        g.setColor(0);
                        g.drawRoundRect(x, 179, 17, 4, 4, 4);
                        GameScreen4.productSprite.setFrame(slotKind[i]);
                        GameScreen4.productSprite.setPosition(x + (18 - GameScreen4.productSprite.boxWidth) / 2, 157 + (19 - GameScreen4.productSprite.boxHeight) / 2);
                        GameScreen4.productSprite.paint(g);
                    } else {
                        g.setColor(65280);
                        g.fillRoundRect(x, 179, 17 * slotAmount[i] / Turret.slotCapacity[slotKind[i] & 0xffff][Turret.targetIndex], 4, 4, 4);
                        g.setColor(0);
                        g.drawRoundRect(x, 179, 17, 4, 4, 4);
                        // (11 + slotKind) & 0xffff drops the 0x10000 flag, so extra item 2 shows
                        // frame 13, after the regular items' frames 0 to 10.
                        GameScreen4.productSprite.setFrame(11 + slotKind[i] & 0xffff);
                        GameScreen4.productSprite.setPosition(x, 157);
                        GameScreen4.productSprite.paint(g);
                    }
                } else {
                    g.setColor(8600320);
                    g.fillRect(x, 157, 17, 19);
                    g.setColor(0);
                    g.drawRoundRect(x, 179, 17, 4, 4, 4);
                }
                x += 21;
            }
        }
    }

    /**
     * Cursor positions are 0..rowCount-1 for rows, rowCount for the bottom button (onReturnAll)
     * and rowCount+1 for child 1 (onConfirm).
     */
    public final boolean handleKey(int keyCode) {
        // An overlay, when present, sees each key first, and the return value reports only whether
        // the overlay consumed it. When the overlay declines the key, the cases below move the
        // focus.
        boolean handled = false;
        if (super.overlay != null)
            handled = super.overlay.handleKey(keyCode);
        if (!handled) {
            switch (keyCode) {
                case 2: // left
                    // From child 1 (cursor rowCount + 1), left steps back to the return-all
                    // button.
                    if (onConfirm) {
                        --cursor;
                        onConfirm = false;
                        getChild(1).setSelected(false);
                        onReturnAll = true;
                        getChild(3).setSelected(true);
                    } else {
                        focusLeft = true;
                    }
                    break;
                case 3: // right
                    // Right reaches child 1 only while child 1 is enabled, which is while total is
                    // positive. On a row, right moves focus to the all-units button.
                    if (onReturnAll && getChild(1).enabled) {
                        ++cursor;
                        onReturnAll = false;
                        getChild(3).setSelected(false);
                        onConfirm = true;
                        getChild(1).setSelected(true);
                    } else if (!onReturnAll) {
                        focusLeft = false;
                    }
                    break;
                case 4: // up
                    if (onConfirm) {
                        // From child 1, up skips the return-all button and lands on the last row,
                        // rowCount - 1.
                        cursor -= 2;
                        onConfirm = false;
                        getChild(1).setSelected(false);
                    } else if (onReturnAll && rowCount > 0) {
                        --cursor;
                        onReturnAll = false;
                        getChild(3).setSelected(false);
                    } else if (cursor > 0) {
                        --cursor;
                        // Moving above the window scrolls it up one row.
                        if (cursor < scrollIndex) {
                            --scrollIndex;
                            layoutRows();
                        }
                    }
                    break;
                case 5: // down
                    if (cursor < rowCount - 1) {
                        ++cursor;
                        // Moving past the window's last row scrolls down one row: with scrollIndex
                        // 0, cursor 4 exceeds 3 and scrollIndex becomes 1.
                        if (cursor > scrollIndex - 1 + 4) {
                            ++scrollIndex;
                            layoutRows();
                        }
                    } else if (!onReturnAll && !onConfirm) {
                        // Down from the last row goes to the return-all button at cursor rowCount.
                        ++cursor;
                        onReturnAll = true;
                        getChild(3).setSelected(true);
                    }
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    public final boolean handleAction(int actionId) {
        // As with keys, the overlay sees actions first.
        boolean consumed = false;
        if (super.overlay != null)
            consumed = super.overlay.handleAction(actionId);
        if (!consumed) {
            // Action 1 activates child 2 wherever the cursor is. Action 6 acts on whatever the
            // cursor rests on.
            if (actionId == 1)
                getChild(2).activate();
            if (actionId == 6) {
                if (onReturnAll) {
                    // Every slot goes back to its row, as with applyChoice's slot action. Empty
                    // slots hold kind 0 and amount 0, so they pass through the regular branch
                    // without changing anything.
                    for (int i = 0; i < slotLimit; i++) {
                        if (slotKind[i] > 65535) {
                            int extraIdx = slotKind[i] & 0xffff;
                            slotKind[i] = 0;
                            int amt = slotAmount[i];
                            slotAmount[i] = 0;
                            total -= amt * GameData.scoreSteps[extraIdx] / 2;
                            extraCounts[extraIdx] += amt;
                            extraSold[extraIdx] -= amt;
                        } else {
                            int itemIdx = slotKind[i];
                            slotKind[i] = 0;
                            int amt = slotAmount[i];
                            slotAmount[i] = 0;
                            total -= amt * GameData.waveConfig[itemIdx][0];
                            counts[itemIdx] += amt;
                            sold[itemIdx] -= amt;
                        }
                    }
                    onReturnAll = false;
                    getChild(3).setSelected(false);
                    layoutRows();
                    if (total > 0)
                        ((MenuItem) getChild(1)).setEnabled(true);
                    else
                        ((MenuItem) getChild(1)).setEnabled(false);
                    return true;
                }
                if (onConfirm)
                    getChild(1).activate();
                int shown = 0;
                int row = 0;
                // The focused row is found as in paint. Its chosen button is activated, and both
                // buttons are deselected until the next paint selects one again.
                while (shown < 4 && row < rows.length) {
                    if (!rows[row].hidden) {
                        if (shown == cursor - scrollIndex) {
                            if (focusLeft)
                                rows[row].getChild(0).activate();
                            else
                                rows[row].getChild(1).activate();
                            rows[row].getChild(0).setSelected(false);
                            rows[row].getChild(1).setSelected(false);
                        }
                        ++shown;
                    }
                    ++row;
                }
            }
        }
        return consumed;
    }
}
