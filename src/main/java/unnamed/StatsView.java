package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists up to 11 regular and 4 extra item rows, four visible at a time, above a strip of slotLimit
 * slots. Moving units into the slots adds their value to total. Child 3 is the bottom button that
 * empties all slots, and child 1 is the button enabled only while total is positive.
 */
public final class StatsView extends GameScreen3 implements GameData, Host {
    private Row[] slots;
    private int cursor, scrollIndex;
    private boolean focusLeft, scrolling, atBottom;
    int rowOffsetY;
    private int visibleRows;
    private int[] counts, extraCounts;
    public int[] spent, extraSpent;
    private int level, slotLimit;
    private int[] slotKind, slotAmount;
    public int total;
    boolean readOnly;
    GameScreen3 menuRoot;
    private int currentNode;

    public StatsView(Host host) {
        super(3, host);
        total = 0;
        scrollIndex = 0;
        readOnly = false;
        currentNode = -1;
        slotKind = new int[7];
        slotAmount = new int[7];
        counts = new int[11];
        spent = new int[11];
        extraCounts = new int[4];
        extraSpent = new int[4];
    }

    /**
     * Each node opens at most once, because HighScoreStore.unlockFlags is never cleared here.
     */
    private void visitNode(int nodeId) {
        if (HighScoreStore.unlockFlags[nodeId])
            return;
        HighScoreStore.unlockFlags[nodeId] = true;
        // currentNode is set before the -1 check so that action 256 can still follow
        // spawnTable[currentNode][1].
        currentNode = nodeId;
        if (GameData.spawnTable[nodeId][0] == -1)
            return;

        int px = GameData.spawnTable[currentNode][2];
        int py = GameData.spawnTable[currentNode][3];
        // 88 and 104 split the 176x208 screen into quadrants, giving corner 0..3. The 84x100 popup
        // sits 4 px in from the nearer edges, so px=120 becomes 32 and spans 32..116.
        int anchorX = px < 88 ? 0 : 1;
        int anchorY = py < 104 ? 0 : 2;
        int corner = anchorX + anchorY;
        if (anchorX == 0) px += 4; else px -= 88;
        if (anchorY < 2) py += 4; else py -= 104;

        ((TileFrame) menuRoot.getChild(0)).cornerAnchor = corner;
        ((Button) menuRoot.getChild(1)).resourceId = GameData.spawnTable[nodeId][0];
        menuRoot.setBounds(px, py, 84, 100);
        enter(menuRoot);
    }

    public final void layoutChildren() {
        slots = new Row[15];
        int i;
        for (i = -1; ++i < 11;) {
            slots[i] = new Row(i, this);
            slots[i].setBounds(0, 0, 164, 21);
        }
        for (i = 10; ++i < 15;) {
            slots[i] = new Row(i, this);
            slots[i].setBounds(0, 0, 164, 21);
        }
    }

    public final void reset() {
        super.reset();
        total = 0;
        scrollIndex = 0;
        ((MenuItem) getChild(1)).setEnabled(false);
        // The visited flag makes every call after the first a no-op, so the node opens at most
        // once per reset.
        for (int i = -1; ++i < counts.length;) {
            if (counts[0] > 0)
                visitNode(14);
        }
        focusLeft = true;
        cursor = 0;
        atBottom = false;
        scrolling = false;
        getChild(3).setSelected(false);
        getChild(1).setSelected(false);
        scrollUp();
    }

    public final void update() {
        super.update();
    }

    /**
     * lvl is 1-based. Only the first slotLimit slots are cleared, and slotLimit must not exceed 7.
     */
    public final void setLevel(int lvl) {
        level = lvl - 1;
        slotLimit = GameData.spawnRules[0][level][1];
        int i = -1;
        while (++i < slotLimit) {
            slotKind[i] = 0;
            slotAmount[i] = 0;
        }
    }

    /**
     * Recounts the non-empty rows, clamps scrollIndex and positions up to four visible rows. It
     * must run after any change to counts or extraCounts.
     */
    private void scrollUp() {
        int scroll = scrollIndex;
        visibleRows = 0;
        int i;
        for (i = -1; ++i < 11;)
            if (counts[i] > 0) ++visibleRows;
        for (i = -1; ++i < 4;)
            if (extraCounts[i] > 0) ++visibleRows;

        // Keeps the four-row window full. With 6 rows and scroll 4, scroll drops to 2.
        if (visibleRows > 4) {
            while (scroll + 4 > visibleRows)
                --scroll;
        } else if (visibleRows <= 4 && scroll > 0) {
            scroll = 0;
        }
        scrollIndex = scroll;

        // y starts negative, so rows scrolled above the window are skipped and hidden. Row y sits
        // at 38 + y*23, matching the boxes drawn in paint.
        int y = -scroll;
        int count = 0;
        for (i = -1; ++i < 11;) {
            if (counts[i] > 0) {
                if (y >= 0 && count < 4 && count < visibleRows) {
                    ((MenuItem) slots[i].getChild(0)).setEnabled(true);
                    ((MenuItem) slots[i].getChild(1)).setEnabled(true);
                    slots[i].update();
                    slots[i].setY(38 + y * 23);
                    slots[i].reset();
                    slots[i].count = counts[i];
                    slots[i].setHidden(false);
                    ++count;
                } else {
                    slots[i].setHidden(true);
                }
                ++y;
            } else {
                slots[i].setHidden(true);
            }
        }
        for (i = 10; ++i < 15;) {
            if (extraCounts[i - 11] > 0) {
                if (y >= 0 && count < 4 && count < visibleRows) {
                    ((MenuItem) slots[i].getChild(0)).setEnabled(true);
                    ((MenuItem) slots[i].getChild(1)).setEnabled(true);
                    slots[i].update();
                    slots[i].setY(38 + y * 23);
                    slots[i].reset();
                    slots[i].count = extraCounts[i - 11];
                    slots[i].setHidden(false);
                    ++count;
                } else {
                    slots[i].setHidden(true);
                }
                ++y;
            } else {
                slots[i].setHidden(true);
            }
        }
        // With no rows, cursor falls to -1 and the increment below makes it 0, which is the bottom
        // button's position.
        while (cursor > visibleRows - 1)
            --cursor;
        if (visibleRows == 0) {
            ++cursor;
            atBottom = true;
            getChild(3).setSelected(true);
        }
    }

    /**
     * calcs may hold at most 11 entries. Entries past calcs.length keep their old counts.
     */
    public final void setCounts(int[] calcs) {
        for (int i = -1; ++i < calcs.length;) {
            counts[i] = calcs[i];
            spent[i] = 0;
        }
        scrollUp();
    }

    public final void setExtraCounts(int[] calcs) {
        for (int i = -1; ++i < calcs.length;) {
            extraCounts[i] = calcs[i];
            extraSpent[i] = 0;
        }
        scrollUp();
    }

    // item ids with bit 16 set refer to the extra items
    private int moveItems(int itemIdx, int amount) {
        int moved = 0;
        int remaining = amount;
        int i = 0;
        int cost = 0;
        if ((itemIdx & 0xf0000) == 0)
            cost = GameData.waveConfig[itemIdx][2];
        else
            cost = Turret.towerStats[itemIdx & 0xffff][Turret.targetIndex];

        i = -1;
        // Fills empty slots or tops up slots already holding the same kind, at most cost units
        // each, until amount is moved or slots run out. Example: cost 5, amount 12 and three empty
        // slots give 5, 5 and 2. The return value can be less than amount when the slots are full.
        while (++i < slotLimit && moved < amount) {
            // An empty slot is recognised by amount 0, because kind 0 is also a real regular item.
            if (slotAmount[i] == 0) {
                slotKind[i] = itemIdx;
                if (remaining > cost) {
                    slotAmount[i] = cost;
                    remaining -= cost;
                    moved += cost;
                    // Regular units are worth waveConfig[idx][0] each and extra units
                    // scoreSteps[idx]/2, the same values shown as row labels.
                    total += itemIdx > 65535 ? cost * GameData.scoreSteps[itemIdx & 0xffff] / 2 : cost * GameData.waveConfig[itemIdx][0];
                } else {
                    slotAmount[i] = remaining;
                    moved += remaining;
                    total += itemIdx > 65535 ? remaining * GameData.scoreSteps[itemIdx & 0xffff] / 2 : remaining * GameData.waveConfig[itemIdx][0];
                }
            } else if (slotKind[i] == itemIdx) {
                if (remaining > cost - slotAmount[i]) {
                    remaining -= cost - slotAmount[i];
                    total += itemIdx > 65535 ? (cost - slotAmount[i]) * GameData.scoreSteps[itemIdx & 0xffff] / 2 : (cost - slotAmount[i]) * GameData.waveConfig[itemIdx][0];
                    moved += cost - slotAmount[i];
                    slotAmount[i] += cost - slotAmount[i];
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
        if (source == -1)
            return;

        switch (action) {
            // Closes the popup and opens the node chained by column 1, if there is one.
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

                // Low bit of the id: even moves one unit, odd moves the whole remaining count (see
                // bindButtons).
                if (action >> 16 == 0) {
                    int half = action % 2 == 0 ? 1 : counts[source];
                    half = moveItems(source, half);
                    counts[source] -= half;
                    spent[source] += half;
                    if (counts[source] == 0) {
                        slots[source].getChild(0).setEnabled(false);
                        slots[source].getChild(1).setEnabled(false);
                    }
                    slots[source].count = counts[source];
                } else if (action >> 16 == 1) {
                    int slot = source - 11;
                    int half = (action & 0xffff) % 2 == 0 ? 1 : extraCounts[slot];
                    half = moveItems(slot | 0x10000, half);
                    extraCounts[slot] -= half;
                    extraSpent[slot] += half;
                    if (extraCounts[slot] == 0) {
                        slots[source].getChild(0).setEnabled(false);
                        slots[source].getChild(1).setEnabled(false);
                    }
                    slots[source].count = extraCounts[slot];
                } else if (action >> 16 == 2) {
                    int slot = action & 0xffff;
                    if (slotKind[slot] > 65535) {
                        int spellIdx = slotKind[slot] & 0xffff;
                        slotKind[slot] = 0;
                        int amt = slotAmount[slot];
                        slotAmount[slot] = 0;
                        total -= amt * GameData.scoreSteps[spellIdx] / 2;
                        extraCounts[spellIdx] += amt;
                        extraSpent[spellIdx] -= amt;
                    } else {
                        int itemIdx = slotKind[slot];
                        slotKind[slot] = 0;
                        int amt = slotAmount[slot];
                        slotAmount[slot] = 0;
                        total -= amt * GameData.waveConfig[itemIdx][0];
                        counts[itemIdx] += amt;
                        spent[itemIdx] -= amt;
                    }
                }

                // The button in child 1 may only be pressed while something of value sits in the
                // slots.
                if (total > 0)
                    ((MenuItem) getChild(1)).setEnabled(true);
                else
                    ((MenuItem) getChild(1)).setEnabled(false);
                scrollUp();
        }
    }

    public final void layoutSlots(Frames frames) {
        int i = -1;
        while (++i < 11) {
            slots[i].setIconAndOffset(frames.width2, i);
            slots[i].setLabelAndImage(GameData.waveConfig[i][0], rowOffsetY, 70, 54);
        }
    }

    public final void layoutExtraSlots(Frames frames) {
        int i = 10;
        while (++i < 15) {
            slots[i].setIconAndOffset(frames.width2, i);
            slots[i].setLabelAndImage(GameData.scoreSteps[i - 11] / 2, rowOffsetY, 70, 54);
        }
    }

    /**
     * Action ids are index<<1 for the one-unit button and +1 for the move-all button, with bit 16
     * set for extra rows. Row 3 gives 6 and 7; extra row 12 (pos 1) gives 0x10002 and 0x10003.
     */
    public final void bindButtons(MenuItem okButton, MenuItem upButton) {
        for (int i = -1; ++i < 11;) {
            slots[i].add(new MenuItem(okButton, i << 1, -1, (byte) 1));
            slots[i].add(new MenuItem(upButton, (i << 1) + 1, 91, (byte) 1));
        }
        for (int i = 10; ++i < 15;) {
            int pos = i - 11;
            slots[i].add(new MenuItem(okButton, (pos << 1) | 0x10000, -1, (byte) 1));
            slots[i].add(new MenuItem(upButton, (pos << 1) + 1 | 0x10000, 91, (byte) 1));
        }
    }

    public final void paint(Graphics g) {
        g.setColor(7487006);
        g.fillRect(0, 0, 176, 208);
        super.paint(g);
        BitmapFont.getInstance(-1);
        BitmapFont.getInstance(-1).drawText(g, 1, "" + GameScreen2.getString(88), 55, 26, 1);
        BitmapFont.getInstance(-1).drawText(g, 1, "" + GameScreen2.getString(89), 104, 26, 1);
        int count = 0;
        int slot = 0;
        for (int i = -1; ++i < 4;) {
            g.setColor(11099394);
            g.fillRoundRect(6, 38 + i * 23, 50, 22, 8, 8);
            g.setColor(11102466);
            g.fillRoundRect(58, 38 + i * 23, 110, 22, 8, 8);
            g.setColor(5318656);
            g.drawRoundRect(6, 38 + i * 23, 50, 21, 8, 8);
            g.drawRoundRect(58, 38 + i * 23, 110, 21, 8, 8);
        }
        g.setColor(16777215);
        // Arrows show when rows exist above or below the cursor. On the bottom buttons the cursor
        // sits past the last row.
        if (cursor > 0 && !atBottom && !scrolling)
            g.fillTriangle(88, 28, 82, 34, 94, 34);
        if (cursor < visibleRows - 1)
            g.fillTriangle(88, 138, 82, 132, 94, 132);
        while (count < 4 && slot < slots.length) {
            if (!slots[slot].hidden) {
                slots[slot].paint(g);
                // The focused row is the visible row numbered cursor - scrollIndex. Selection is
                // reapplied on every paint.
                if (count == cursor - scrollIndex) {
                    if (focusLeft) {
                        slots[slot].getChild(0).setSelected(true);
                        slots[slot].getChild(1).setSelected(false);
                    } else {
                        slots[slot].getChild(0).setSelected(false);
                        slots[slot].getChild(1).setSelected(true);
                    }
                } else {
                    slots[slot].getChild(0).setSelected(false);
                    slots[slot].getChild(1).setSelected(false);
                }
                ++count;
            }
            ++slot;
        }
        if (!readOnly) {
            Image coinImg = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(4, 1572864));
            g.drawImage(coinImg, 6, 128 + coinImg.getHeight() / 2, 0);
            BitmapFont.getInstance(-1).drawText(g, 0, "" + total, 6 + coinImg.getWidth() * 3 / 2, 128 + coinImg.getHeight() * 3 / 2 - (coinImg.getHeight() - BitmapFont.getInstance(-1).getHeight(0)) / 2, 1);
            int x = 6;
            for (int i = -1; ++i < slotLimit;) {
                if (slotAmount[i] > 0) {
                    g.setColor(14334609);
                    g.fillRect(x, 157, 17, 19);
                    if (slotKind[i] < 65535) {
                        g.setColor(65280);
                        // The fill is proportional to how full the slot is. 3 of cost 6 gives 8 of
                        // 17 px.
                        g.fillRoundRect(x, 179, 17 * slotAmount[i] / GameData.waveConfig[slotKind[i]][2], 4, 4, 4);
                        g.setColor(0);
                        g.drawRoundRect(x, 179, 17, 4, 4, 4);
                        GameScreen4.upgradeSprite.setFrame(slotKind[i]);
                        GameScreen4.upgradeSprite.setPosition(x + (18 - GameScreen4.upgradeSprite.width2) / 2, 157 + (19 - GameScreen4.upgradeSprite.height2) / 2);
                        GameScreen4.upgradeSprite.paint(g);
                    } else {
                        g.setColor(65280);
                        g.fillRoundRect(x, 179, 17 * slotAmount[i] / Turret.towerStats[slotKind[i] & 0xffff][Turret.targetIndex], 4, 4, 4);
                        g.setColor(0);
                        g.drawRoundRect(x, 179, 17, 4, 4, 4);
                        // Parsed as (11 + kind) & 0xffff. The flag bit drops out, leaving frame 11
                        // + index, after the 11 regular icons.
                        GameScreen4.upgradeSprite.setFrame(11 + slotKind[i] & 0xffff);
                        GameScreen4.upgradeSprite.setPosition(x, 157);
                        GameScreen4.upgradeSprite.paint(g);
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
     * Cursor positions are 0..visibleRows-1 for rows, visibleRows for the bottom button (atBottom)
     * and visibleRows+1 for child 1 (scrolling).
     */
    public final boolean handleKey(int keyCode) {
        boolean handled = false;
        if (super.overlay != null)
            handled = super.overlay.handleKey(keyCode);
        if (!handled) {
            switch (keyCode) {
                case 2: // left
                    if (scrolling) {
                        --cursor;
                        scrolling = false;
                        getChild(1).setSelected(false);
                        atBottom = true;
                        getChild(3).setSelected(true);
                    } else {
                        focusLeft = true;
                    }
                    break;
                case 3: // right
                    if (atBottom && getChild(1).enabled) {
                        ++cursor;
                        atBottom = false;
                        getChild(3).setSelected(false);
                        scrolling = true;
                        getChild(1).setSelected(true);
                    } else if (!atBottom) {
                        focusLeft = false;
                    }
                    break;
                case 4: // up
                    if (scrolling) {
                        // Skips back over the bottom button to the last row.
                        cursor -= 2;
                        scrolling = false;
                        getChild(1).setSelected(false);
                    } else if (atBottom && visibleRows > 0) {
                        --cursor;
                        atBottom = false;
                        getChild(3).setSelected(false);
                    } else if (cursor > 0) {
                        --cursor;
                        if (cursor < scrollIndex) {
                            --scrollIndex;
                            scrollUp();
                        }
                    }
                    break;
                case 5: // down
                    if (cursor < visibleRows - 1) {
                        ++cursor;
                        // Scrolls one row once the cursor passes the fourth visible row.
                        if (cursor > scrollIndex - 1 + 4) {
                            ++scrollIndex;
                            scrollUp();
                        }
                    } else if (!atBottom && !scrolling) {
                        ++cursor;
                        atBottom = true;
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
        boolean consumed = false;
        if (super.overlay != null)
            consumed = super.overlay.handleAction(actionId);
        if (!consumed) {
            if (actionId == 1)
                getChild(2).activate();
            if (actionId == 6) {
                // Returns every slot to its row. Empty slots have amount 0, so they change
                // nothing.
                if (atBottom) {
                    int i = -1;
                    while (++i < slotLimit) {
                        if (slotKind[i] > 65535) {
                            int j = slotKind[i] & 0xffff;
                            slotKind[i] = 0;
                            int amt = slotAmount[i];
                            slotAmount[i] = 0;
                            total -= amt * GameData.scoreSteps[j] / 2;
                            extraCounts[j] += amt;
                            extraSpent[j] -= amt;
                        } else {
                            int j = slotKind[i];
                            slotKind[i] = 0;
                            int amt = slotAmount[i];
                            slotAmount[i] = 0;
                            total -= amt * GameData.waveConfig[j][0];
                            counts[j] += amt;
                            spent[j] -= amt;
                        }
                    }
                    atBottom = false;
                    getChild(3).setSelected(false);
                    scrollUp();
                    if (total > 0)
                        ((MenuItem) getChild(1)).setEnabled(true);
                    else
                        ((MenuItem) getChild(1)).setEnabled(false);
                    return true;
                }
                if (scrolling)
                    getChild(1).activate();
                int count = 0;
                int slot = 0;
                while (count < 4 && slot < slots.length) {
                    if (!slots[slot].hidden) {
                        if (count == cursor - scrollIndex) {
                            if (focusLeft)
                                slots[slot].getChild(0).activate();
                            else
                                slots[slot].getChild(1).activate();
                            slots[slot].getChild(0).setSelected(false);
                            slots[slot].getChild(1).setSelected(false);
                        }
                        ++count;
                    }
                    ++slot;
                }
            }
        }
        return consumed;
    }
}
