package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView extends GameScreen3 implements GameData, Host
{
    public BattleView (Host host1)
    {
        super (2, host1);
        menuItems = new Vector();
        menuIndices = new Vector();
        new Vector();
        nodeRequirements = new byte[90][][];
        parentNode = new byte[90];
    }

    /**
     * Records result j for node i. The first result on an unlocked node (state 1) also adds that
     * node's linked children to the map; later results only raise the state, so a state never goes
     * down. After each press, achievement 0 unlocks if every node is at 4, and achievement 13 if
     * every node is at least 2.
     */
    public final void onPress (int i, int j)
    {
        int k = menuIndices.indexOf (new Integer (i));

        // Nodes 0 and 1 also open panel nodes 24 and 25 the first time they are pressed; openNode
        // ignores repeats through the visited flags.
        if (i == 0)
        {
            openNode (24, nodePositions[1][0] - scrollX, nodePositions[1][1] - scrollY, false);
        }

        if (i == 1)
        {
            openNode (25, 30, 178, false);
        }

        if (k != -1)
        {
            MenuItem menuitem = (MenuItem)menuItems.elementAt (k);

            // States used here: -1 hidden, 0 locked, 1 unlocked and not played, 2..4 results, with
            // 4 the highest checked.
            if (nodeStates[i] == 1)
            {
                nodeStates[i] = (byte)j;

                if (nodeLinks[i] != null)
                {
                    for (int j1 = -1; ++j1 < nodeLinks[i].length;)
                    {
                        addItem (nodeLinks[i][j1]);
                    }
                }
            }
            else if (nodeStates[i] < j)
            {
                nodeStates[i] = (byte)j;
            }

            menuitem.setFrameIndex (nodeStates[i]);
        }

        boolean allPerfect = true;
        boolean allPassed = true;

        for (int k1 = -1; ++k1 < nodeStates.length;)
        {
            if (nodeStates[k1] != 4)
            {
                allPerfect = false;
            }

            if (nodeStates[k1] < 2)
            {
                allPassed = false;
            }
        }

        if (allPerfect)
        {
            Effects.unlockLevel (0);
        }

        if (allPassed)
        {
            Effects.unlockLevel (13);
        }
    }

    /**
     * Command 0 tells the listener and closes this screen. Command 258 closes the panel and opens
     * the next node in the chain from spawnTable column 1, if there is one.
     */
    public final void applyChoice (int i, int j)
    {
        switch (j)
        {
            case 0:
                if (listener != null)
                {
                    listener.applyChoice (id, super.overlay.id);
                }

                exit();
                bShowDialog = false;
                return;

            case 258:
                exit();

                if (GameData.spawnTable[lastNode][1] != -1)
                {
                    lastNode = GameData.spawnTable[lastNode][1];
                    openNode (lastNode, -1, -1, GameData.spawnTable[lastNode][4] == 1);
                }

                break;

            default:
                break;
        }
    }

    public final void setScreenParam (int i)
    {
        screenParam = i;
    }

    public final void setLevelScreen (GameScreen3 screen)
    {
        levelScreen = screen;
    }

    public final void setNodeStates (byte states[])
    {
        nodeStates = states;
        refreshItemStates();
    }

    private void refreshItemStates()
    {
        for (int i = -1; ++i < menuItems.size();)
        {
            int j = ((Integer)menuIndices.elementAt (i)).intValue();
            ((MenuItem) (menuItems.elementAt (i))).setFrameIndex (nodeStates[j]);
        }
    }

    public final void setPanelScreen (GameScreen3 screen)
    {
        panelScreen = screen;
    }

    /**
     * Opens the info panel for spawnTable entry i only once per entry, tracked in
     * HighScoreStore.unlockFlags. The entry is marked visited even when it has no level, so it is not
     * retried. A position of -1 takes the default from spawnTable columns 2 and 3.
     */
    private void openNode (int i, int j, int k, boolean keepPosition)
    {
        if (HighScoreStore.unlockFlags[i])
        {
            return;
        }

        HighScoreStore.unlockFlags[i] = true;

        if (GameData.spawnTable[i][0] == -1)
        {
            return;
        }

        lastNode = i;

        if (!keepPosition)
        {
            if (j == -1)
            {
                j = GameData.spawnTable[lastNode][2];
            }

            if (k == -1)
            {
                k = GameData.spawnTable[lastNode][3];
            }

            // choose the screen quadrant the panel is anchored to
            int column;

            // Points left of screen centre (88) are placed to the right of the point; others move
            // left by 88. Vertically it is the same with 104. corner numbers the quadrants 0..3:
            // bit 0 for right, bit 1 for bottom.
            if (j < 88)
            {
                column = 0;
            }
            else
            {
                column = 1;
            }

            if (column == 0)
            {
                j += 4;
            }
            else
            {
                j -= 88;
            }

            int corner = column + (k < 104 ? 0 : 2);

            if (corner < 2)
            {
                k += 4;
            }
            else
            {
                k -= 104;
            }

            TileFrame tileframe = (TileFrame)panelScreen.getChild (0);
            tileframe.cornerAnchor = corner;
            panelScreen.setBounds (j, k, 84, 100);
        }

        ((Button)panelScreen.getChild (1)).resourceId = GameData.spawnTable[i][0];

        enter (panelScreen);
    }

    public final void clearItems()
    {
        menuItems.removeAllElements();
        menuIndices.removeAllElements();
    }

    /**
     * Shows node 0 and every node with a state of 0 or more. When HighScoreStore.dirty is set,
     * only node 0 is shown and centred. Then requirements are checked and all frames are updated.
     */
    public final void rebuildItems()
    {
        if (!HighScoreStore.dirty)
        {
            addItem (0);

            for (int i = 0; ++i < nodeStates.length;)
            {
                if (nodeStates[i] >= 0)
                {
                    addItem (i);
                }
            }
        }
        else
        {
            centerOnNode (0);
            addItem (0);
        }

        refreshRequirements();
        refreshItemStates();
    }

    /**
     * Only locked nodes (state 0) that have requirements are checked; the node is unlocked to 1
     * when every required count in HighScoreStore.levelSizes reaches its minimum.
     */
    public final void refreshRequirements()
    {
        for (int i = -1; ++i < nodeRequirements.length;)
        {
            if (nodeRequirements[i] == null || nodeStates[i] != 0)
            {
                continue;
            }

            boolean met = true;

            for (int k = -1; ++k < nodeRequirements[i].length;)
            {
                if (HighScoreStore.levelSizes[nodeRequirements[i][k][0]][0] < nodeRequirements[i][k][1] && nodeStates[i] == 0)
                {
                    met = false;
                }
            }

            nodeStates[i] = (byte)(met ? 1 : 0);
        }

        refreshItemStates();
    }

    /**
     * Centres on the saved node unless this is a return or nothing was saved. A return with only
     * node 0 shown opens panel 24, then the returning flag is cleared. The node frames load once,
     * and a load failure leaves them empty.
     */
    public final void reset()
    {
        super.reset();

        if (!HighScoreStore.dirty && HighScoreStore.timer != -1)
        {
            centerOnNode (HighScoreStore.timer);
        }
        else
        {
            centerOnNode (0);

            if (HighScoreStore.dirty && menuItems != null && menuItems.size() == 1)
            {
                openNode (24, nodePositions[0][0] - scrollX, nodePositions[0][1] - scrollY, false);
            }

            HighScoreStore.dirty = false;
        }

        lastFrameTime = -1L;

        if (nodeFrames == null)
        {
            nodeFrames = new Frames (false);

            try
            {
                ResourceCache.setPrefix (GameData.sceneNames[6]);
                nodeFrames.setFrames (0x60a0000, ResourceCache.decodeFrames (ResourceCache.readResource (0xb0000)));
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Appends a map item for node i. A hidden node (-1) starts as 1 but drops to 0 if any
     * requirement is unmet. Item positions are in screen space, centred on the node and offset by
     * the current scroll.
     */
    private void addItem (int i)
    {
        MenuItem item = new MenuItem (menuItem, i, -1, (byte)0);
        Object obj = null;
        item.frameLocked = true;
        item.setFrameIndex (1);
        byte state = nodeStates[i] != -1 ? nodeStates[i] : 1;

        if (nodeRequirements[i] != null)
        {
            for (int j = -1; ++j < nodeRequirements[i].length;)
            {
                if (HighScoreStore.levelSizes[nodeRequirements[i][j][0]][0] < nodeRequirements[i][j][1])
                {
                    Levels.onUnlockItem (nodeRequirements[i][j][0]);
                    state = 0;
                }
            }
        }

        if (state == 0 && nodeRequirements[i] != null)
        {
            for (int k = -1; ++k < nodeRequirements[i].length;)
            {
                GameScreen4.ensureBitmap();
            }
        }

        nodeStates[i] = state;
        item.setPosition (nodePositions[i][0] - item.frameWidth / 2 - scrollX, nodePositions[i][1] - item.frameCount / 2 - scrollY);
        item.setFrameIndex (nodeStates[i]);
        menuItems.addElement (item);
        menuIndices.addElement (new Integer (i));
        itemCount++;
    }

    /**
     * Format: a count byte, then for each entry a node byte, a child-count byte and the child
     * bytes. After reading, parentNode is rebuilt. A node with no entry gets j-1 as its parent,
     * even over the node that links it, so the map data gives every node an entry (a leaf's lists
     * no children).
     */
    public final void readLinks (byte data[])
    {
        DataInputStream datainputstream = null;

        try
        {
            datainputstream = new DataInputStream (new ByteArrayInputStream (data));
            byte linkCount = datainputstream.readByte();
            nodeLinks = new byte[90][];

            for (int i = -1; ++i < linkCount;)
            {
                byte node = datainputstream.readByte();
                byte childCount = datainputstream.readByte();
                nodeLinks[node] = new byte[childCount];

                for (int k = -1; ++k < childCount;)
                {
                    nodeLinks[node][k] = datainputstream.readByte();
                }
            }
        }
        catch (IOException ioexception) {}
        finally
        {
            try
            {
                datainputstream.close();
            }
            catch (Exception exception1) { }
        }

        parentNode[0] = -1;

        // Node 0's own entry sets parentNode[0] to -1 again because 0 - 1 = -1.
        for (int j = -1; ++j < 90;)
        {
            if (nodeLinks[j] == null)
            {
                parentNode[j] = (byte)(j - 1);
            }
            else
            {
                for (int l = -1; ++l < nodeLinks[j].length;)
                {
                    parentNode[nodeLinks[j][l]] = (byte)j;
                }
            }
        }
    }

    /**
     * Records are a node byte, a count byte, then count pairs of (counter index, minimum). Each
     * record takes 2 + 2*count bytes, which is how the remaining-byte total is reduced.
     */
    public final void readRequirements (byte data[])
    {
        DataInputStream datainputstream = null;

        try
        {
            datainputstream = new DataInputStream (new ByteArrayInputStream (data));
            int i = datainputstream.available();
            nodeRequirements[0] = null;

            while (i > 0)
            {
                byte node = datainputstream.readByte();
                byte count = datainputstream.readByte();
                if (count > 0)
                {
                    nodeRequirements[node] = new byte[count][2];

                    for (int k = -1; ++k < count;)
                    {
                        nodeRequirements[node][k][0] = datainputstream.readByte();
                        nodeRequirements[node][k][1] = datainputstream.readByte();
                    }
                }

                i -= (count << 1) + 2;
            }
        }
        catch (IOException ioexception) {}
        finally
        {
            try
            {
                datainputstream.close();
            }
            catch (Exception exception1) { }
        }
    }

    public final void readNodePositions (byte data[])
    {
        DataInputStream datainputstream = null;

        try
        {
            datainputstream = new DataInputStream (new ByteArrayInputStream (data));
            // Each record is three shorts (6 bytes); any bytes past the last full record are
            // ignored.
            int i = datainputstream.available() / 6;
            nodePositions = new int[i][2];

            for (int j = -1; ++j < i;)
            {
                // the first short of each record is not used
                datainputstream.readShort();
                nodePositions[j][0] = datainputstream.readShort();
                nodePositions[j][1] = datainputstream.readShort();
            }
        }
        catch (IOException ioexception) {}
        finally
        {
            try
            {
                datainputstream.close();
            }
            catch (Exception exception1) { }
        }
    }

    private void centerOnNode (int i)
    {
        int j = nodePositions[i][0];
        int k = nodePositions[i][1];
        // Shifts the view so node i sits at the screen centre (88,104); scrollBy clamps the shift,
        // so near a map edge the node stays off centre.
        scrollBy (-(j - 88) + scrollX, -(k - 104) + scrollY);
        cursorX = j;
        cursorY = k;
        currentNode = i;
        selectorVisible = true;
    }

    public final void setMenuItem (MenuItem menuitem)
    {
        menuItem = menuitem;
    }

    public final void setTileFrames (Frames frames)
    {
        tileSet = frames;
    }

    /**
     * Reads the map width and height, the tile rows and the objects as (x, y, frame offset)
     * triples. A map smaller than the 176x208 screen is padded with tile 0 up to whole tiles
     * covering it, so maxScroll is never negative. Example: 16-pixel tiles and a 10-column map
     * give 11 columns because 176/16 = 11.
     */
    public final void loadTiles()
    {
        Object obj = null;
        DataInputStream datainputstream = null;

        try
        {
            ResourceCache.setPrefix (GameData.sceneNames[6]);
            byte data[] = (byte[])ResourceCache.readResource (0xf0000);
            datainputstream = new DataInputStream (new ByteArrayInputStream (data));
            int size1 = datainputstream.readInt();
            int size2 = datainputstream.readInt();
            tileMap = new byte[size2][size1];

            for (int i = 0; i < size2; ++i)
            {
                datainputstream.read (tileMap[i]);
            }

            int j = datainputstream.readInt();
            mapObjects = new int[j][3];

            for (int k = 0; k < j; ++k)
            {
                mapObjects[k][0] = datainputstream.readInt();
                mapObjects[k][1] = datainputstream.readInt();
                mapObjects[k][2] = datainputstream.readInt();
            }

            datainputstream.close();
            tileWidth = tileSet.getFrameWidth (0);
            tileHeight = tileSet.getFrameHeight (0);
            int size3 = size1;
            int size4 = size2;

            if ((size3 * tileWidth) < 176)
            {
                size3 = 176 / tileWidth;

                if ((size3 * tileWidth) < 176)
                {
                    ++size3;
                }
            }

            if ((size4 * tileHeight) < 208)
            {
                size4 = 208 / tileHeight;

                if ((size4 * tileHeight) < 208)
                {
                    ++size4;
                }
            }

            if (size3 != size1 || size4 != size2)
            {
                byte padded[][] = new byte[size4][size3];

                for (int k2 = 0; k2 < size4; ++k2)
                {
                    for (int l2 = 0; l2 < size3; ++l2)
                    {
                        if (k2 < size2 && l2 < size1)
                        {
                            padded[k2][l2] = tileMap[k2][l2];
                        }
                        else
                        {
                            padded[k2][l2] = 0;
                        }
                    }
                }

                size1 = size3;
                size2 = size4;
                tileMap = padded;
            }

            maxScrollX = size1 * tileWidth - 176;
            maxScrollY = size2 * tileHeight - 208;
        }
        catch (IOException ioexception)
        {

        }
        catch (Exception exception) {}
    }

    /**
     * Draws enough tiles to cover the screen, with one more column or row when the scroll offset
     * leaves a gap. Tiles set to -1 are skipped. Objects use tile frames starting at 9.
     */
    public final void paint (Graphics g)
    {
        int i = 176 / tileWidth;
        int j = 208 / tileHeight;

        if (i * tileWidth < 176)
        {
            i++;
        }

        if (j * tileHeight < 208)
        {
            j++;
        }

        int k = scrollX / tileWidth;
        int l = scrollY / tileHeight;

        if (i * tileWidth - (scrollX - k * tileWidth) < 176)
        {
            i++;
        }

        if (j * tileHeight - (scrollY - l * tileHeight) < 208)
        {
            j++;
        }

        for (int k1 = 0; k1 < j; k1++)
        {
            for (int l1 = 0; l1 < i; l1++)
            {
                if (tileMap[l + k1][k + l1] == -1)
                {
                    continue;
                }

                tileSet.setFrame (tileMap[l + k1][k + l1]);
                tileSet.setPosition ((l1 * tileWidth) - (scrollX - k * tileWidth), (k1 * tileHeight) - (scrollY - l * tileHeight));
                tileSet.paint (g);
            }
        }

        for (int i2 = 0; i2 < mapObjects.length; i2++)
        {
            int k2 = tileSet.getFrameWidth (9 + mapObjects[i2][2]);
            int l2 = tileSet.getFrameHeight (9 + mapObjects[i2][2]);

            if (mapObjects[i2][0] + k2 - scrollX <= 0 || mapObjects[i2][0] - scrollX >= 176 || mapObjects[i2][1] + l2 - scrollY <= 0 || mapObjects[i2][1] - scrollY >= 208)
            {
                continue;
            }

            tileSet.setFrame (9 + mapObjects[i2][2]);
            tileSet.setPosition (mapObjects[i2][0] - scrollX, mapObjects[i2][1] - scrollY);
            tileSet.paint (g);
        }

        if (menuItem != null)
        {
            for (int j1 = -1; ++j1 < menuItems.size();)
            {
                ((MenuItem)menuItems.elementAt (j1)).paint (g);
            }
        }

        if (selectorVisible)
        {
            g.drawImage ((Image)ResourceCache.cachedItems.elementAt (ResourceCache.findCacheIndex (6, 0xE0000)), nodePositions[currentNode][0] - scrollX, nodePositions[currentNode][1] - scrollY, 3);
        }

        g.setColor (0x723E1E);
        g.fillRect (0, 180, 176, 28);
        super.paint (g);
    }

    /**
     * While the requirements dialog is shown, the parent screen draws underneath. Each requirement
     * is drawn as a 42-pixel box on a 44-pixel step, with the check image drawn once the count
     * meets its minimum.
     */
    public final void paintOverlay (Graphics g)
    {
        if (bShowDialog)
        {
            super.overlay.paint (g);
            int i = BitmapFont.getInstance (-1).getHeight (0);
            int j = nDialogY + i;
            BitmapFont.getInstance (-1).drawText (g, 0, GameScreen2.getString (GameData.codeTable[nDialogLevel]), 88, j, 0);
            j += 4;
            int k = (176 - nDialogWidth) / 2 + 2;
            // screenParam packs the cache group in its top 8 bits and the item id in its low 24
            // bits.
            Image image = (Image)ResourceCache.cachedItems.elementAt (ResourceCache.findCacheIndex (screenParam >> 24, screenParam & 0xffffff));

            for (int l = -1; ++l < nodeRequirements[nDialogLevel].length;)
            {
                g.setColor (0x3283E2);
                g.fillRoundRect (k, j, 171, 42, 12, 12);
                g.setColor (0xE6EFFB);
                g.drawRoundRect (k, j, 171, 42, 15, 15);
                g.drawRoundRect (k + 1, j + 1, 169, 40, 13, 13);
                Vector vector;
                if ((vector = BitmapFont.getInstance (-1).wrapText (1, GameScreen2.getString (GameData.tileIds[nodeRequirements[nDialogLevel][l][0]][0]), 102)).size() == 1)
                {
                    BitmapFont.getInstance (-1).drawText (g, 1, (String)vector.elementAt (0), k + 68, j + BitmapFont.getInstance (-1).getHeight (1) + 6, 1);
                    BitmapFont.getInstance (-1).drawText (g, 0, GameScreen2.getString (36) + ": " + nodeRequirements[nDialogLevel][l][1], k + 68, (j + 42) - 6, 1);
                }
                else
                {
                    for (int i1 = -1; ++i1 < vector.size();)
                    {
                        BitmapFont.getInstance (-1).drawText (g, 1, (String)vector.elementAt (i1), k + 68, j + BitmapFont.getInstance (-1).getHeight (1) + BitmapFont.getInstance (-1).getHeight (1) * (i1 * 5) / 4 + 3, 1);
                    }

                    BitmapFont.getInstance (-1).drawText (g, 0, GameScreen2.getString (36) + ": " + nodeRequirements[nDialogLevel][l][1], k + 68, (j + 42) - 3, 1);
                }

                byte frame = nodeRequirements[nDialogLevel][l][0];
                nodeFrames.setFrame (frame);
                nodeFrames.setPosition (k + image.getWidth() + ((85 - image.getWidth() - nodeFrames.getFrameWidth (frame)) / 2), j + (42 - nodeFrames.getFrameHeight (frame)) / 2);
                nodeFrames.paint (g);

                if (image != null && nodeRequirements[nDialogLevel][l][1] <= HighScoreStore.levelSizes[nodeRequirements[nDialogLevel][l][0]][0])
                {
                    g.drawImage (image, 1 + k, j + (42 - image.getHeight()) / 2, 0);
                }

                j += 44;
            }

            super.overlay.paintOverlay (g);
        }
        else
        {
            super.paintOverlay (g);
        }
    }

    /**
     * Both buttons start disabled with frame 0 and sit near the bottom of the 208-pixel-high
     * screen.
     */
    public final void setButtons (MenuItem menuitem)
    {
        backItem = new MenuItem (menuitem, 256, 16, (byte)1);
        backItem.setBounds (100, 208 - backItem.frameCount * 3 / 2 + 2, 72, backItem.frameCount);
        backItem.setEnabled (false);
        backItem.frameLocked = true;
        backItem.setFrameIndex (0);
        add (backItem);
        confirmItem = new MenuItem (menuitem, 257, 21, (byte)1);
        confirmItem.setBounds (4, 208 - confirmItem.frameCount * 3 / 2 + 2, 72, confirmItem.frameCount);
        add (confirmItem);
        confirmItem.setEnabled (false);
        confirmItem.frameLocked = true;
        confirmItem.setFrameIndex (0);
    }

    /**
     * Per frame: advances the selector blink timer, then nudges the view so a 30-pixel margin
     * around the current node stays visible. The first call only records the time, so elapsed is
     * zero then.
     */
    public final void update (long time)
    {
        long elapsed;

        if (lastFrameTime == -1L)
        {
            lastFrameTime = time;
        }

        elapsed = time - lastFrameTime;
        lastFrameTime = time;

        // The selector toggles only after blinkInterval milliseconds have accumulated; blinkTimer
        // keeps counting until then.
        if (currentNode != -1 && blinkTimer > blinkInterval)
        {
            selectorVisible = !selectorVisible;
            blinkTimer = 0;
        }
        else
        {
            blinkTimer = (int)(blinkTimer + elapsed);
        }

        int offX = 0;
        int offY = 0;
        // The cursor is reset to the node each frame, then probed 30 pixels to each side; a probe
        // that falls outside the visible window adds a scroll offset.
        cursorX = nodePositions[currentNode][0];
        cursorY = nodePositions[currentNode][1];

        // The right-hand probe is capped at the map's right edge, 176 + maxScrollX.
        if (cursorX < 176 + maxScrollX)
        {
            int l1 = 30;

            if (cursorX + 30 > 176 + maxScrollX)
            {
                l1 = 176 + maxScrollX - cursorX;
            }

            cursorX += l1;

            if (cursorX - scrollX > 176)
            {
                offX -= l1;
            }
        }

        if (cursorX > 0)
        {
            int i2 = 30;

            if (cursorX - 30 < 0)
            {
                i2 = cursorX;
            }

            cursorX -= i2;

            if (cursorX < scrollX + 30)
            {
                offX += i2;
            }
        }

        int j2 = 30;

        // Vertical probes leave out the 28-pixel bar at the bottom of the screen, which paint
        // fills.
        if (cursorY + 30 > 208 + maxScrollY - 28)
        {
            j2 = (208 + maxScrollY - 28) - cursorY;
        }

        cursorY += j2;

        if (cursorY - scrollY + 28 > 208)
        {
            offY -= j2;
        }

        if (cursorY > 0)
        {
            int k2 = 30;

            if (cursorY - 30 < 0)
            {
                k2 = cursorY;
            }

            cursorY -= k2;

            if (cursorY < scrollY + 30)
            {
                offY += k2;
            }
        }

        if (offX != 0 || offY != 0)
        {
            scrollBy (offX, offY);
        }
    }

    /**
     * Moves the view by (i,j) pixels, where a positive value scrolls toward the origin, after
     * clamping so the view stays within 0..maxScrollX and 0..maxScrollY. Item screen positions are
     * shifted by the applied amount so they stay fixed to the map.
     */
    private void scrollBy (int i, int j)
    {
        // Example: scrollX 100, maxScrollX 120, i = -40 would give 140; i becomes -20 so scrollX
        // ends at 120.
        if (scrollX - i > maxScrollX)
        {
            i += scrollX - i - maxScrollX;
        }

        if (scrollY - j > maxScrollY)
        {
            j += scrollY - j - maxScrollY;
        }

        if (scrollX - i < 0)
        {
            i += scrollX - i;
        }

        if (scrollY - j < 0)
        {
            j += scrollY - j;
        }

        scrollX -= i;
        scrollY -= j;

        // Both base and current coordinates move, so an item keeps its map position whichever of
        // the two it later draws from.
        for (int k = -1; ++k < menuItems.size();)
        {
            MenuItem menuitem = (MenuItem)menuItems.elementAt (k);
            menuitem.baseLeft += i;
            menuitem.baseTop += j;
            menuitem.left += i;
            menuitem.top += j;
        }
    }

    /**
     * The focused widget and then any open child screen see the key first; direction keys 2..5
     * move the selection only when no child screen is open and the key was not consumed.
     */
    public final boolean handleKey (int i)
    {
        boolean handled = false;

        if (focusIndex != -1)
        {
            handled = ((Widget)children.elementAt (focusIndex)).handleKey (i);
        }

        if (super.overlay != null)
        {
            handled = super.overlay.handleKey (i);
        }

        if (!handled && super.overlay == null && (i == 2 || i == 3 || i == 4 || i == 5))
        {
            // slot 0 holds the parent node, slots 1..3 the linked nodes; 255 marks an empty slot
            int neighbours[] = new int[4];
            int node = currentNode;
            // A negative parent becomes 255, so the root node, whose parent is -1, has no upward
            // neighbour.
            neighbours[0] = parentNode[node] <= -1 ? 255 : parentNode[node];
            byte links[] = nodeLinks[node];
            int j1 = 0;

            while (++j1 < 4)
            {
                // Slot j1 takes link j1-1, so only the first three links of a node are reachable
                // by keys.
                neighbours[j1] = links == null || links.length <= j1 - 1 ? 255 : links[j1 - 1];
            }

            boolean horizontal = false;
            boolean decreasing = false;

            switch (i)
            {
                case 2:
                    horizontal = true;
                    decreasing = true;
                    break;

                case 3:
                    horizontal = true;
                    decreasing = false;
                    break;

                case 4:
                    horizontal = false;
                    decreasing = true;
                    break;

                case 5:
                    horizontal = false;
                    decreasing = false;
                    break;

                default:
                    break;
            }

            int target = currentNode;
            int k1 = -1;

            // Each visible neighbour is checked; when several fit the direction, the last one in
            // slot order wins.
            while (++k1 < 4)
            {
                // Nodes with a negative state are not shown, so they cannot be selected.
                if (neighbours[k1] == 255 || nodeStates[neighbours[k1]] <= -1)
                {
                    continue;
                }

                // A neighbour counts as horizontal when its x distance is larger than its y
                // distance; a tie counts as vertical.
                boolean wider = Math.abs (nodePositions[node][0] - nodePositions[neighbours[k1]][0]) > Math.abs (nodePositions[node][1] - nodePositions[neighbours[k1]][1]);

                if (horizontal)
                {
                    if (wider && ((decreasing && nodePositions[node][0] - nodePositions[neighbours[k1]][0] > 0) || (!decreasing && nodePositions[node][0] - nodePositions[neighbours[k1]][0] < 0)))
                    {
                        target = neighbours[k1];
                    }
                }
                else if (!wider && ((decreasing && nodePositions[node][1] - nodePositions[neighbours[k1]][1] > 0) || (!decreasing && nodePositions[node][1] - nodePositions[neighbours[k1]][1] < 0)))
                {
                    target = neighbours[k1];
                }
            }

            if (currentNode != target)
            {
                ((MenuItem)menuItems.elementAt (menuIndices.indexOf (new Integer (currentNode)))).skipped = false;
                blinkTimer = 0;
                currentNode = target;
                selectorVisible = true;
                // The new selection is stored so reset can centre on it next time.
                HighScoreStore.timer = (short)currentNode;
            }
        }

        return handled;
    }

    public final boolean handleKeyRepeat (int i)
    {
        if (super.overlay == null)
        {
            // Each key repeat raises zoomLevel by 4096, stopping once it reaches 18432.
            zoomLevel = zoomLevel >= 18432 ? zoomLevel : zoomLevel + 4096;
        }

        return false;
    }

    public final boolean handleAction (int i)
    {
        boolean handled = false;

        if (super.overlay != null)
        {
            handled = super.overlay.handleAction (i);
        }

        if (!handled && super.overlay == null)
        {
            if (i == 1)
            {
                ((Widget)children.elementAt (0)).activate();
            }

            if (i == 0)
            {
                ((Widget)children.elementAt (1)).activate();
            }

            if (i == 6)
            {
                // State 0 shows the requirements dialog; state -1 does nothing; any other state
                // passes the item id to the listener.
                if (nodeStates[currentNode] == -1 || nodeStates[currentNode] == 0)
                {
                    if (nodeStates[currentNode] == 0)
                    {
                        bShowDialog = true;
                        nDialogLevel = currentNode;
                        MenuItem menuitem = (MenuItem)levelScreen.getChild (1);
                        // The dialog has 44 pixels per requirement row, plus its button, one title
                        // line and 18 pixels of padding. Example: 2 rows, a 20-pixel button and a
                        // 12-pixel font give 88+18+20+12 = 138.
                        nDialogHeight = nodeRequirements[nDialogLevel].length * 44 + 18 + menuitem.frameCount + BitmapFont.getInstance (-1).getHeight (0);
                        nDialogWidth = 176;
                        // The dialog is centred in the 180 pixels above the bottom bar, with its
                        // button centred at the bottom edge of the dialog.
                        menuitem.setBounds ((176 - nDialogWidth) / 2 + (nDialogWidth - 48) / 2, (208 - nDialogHeight - 28) / 2 + nDialogHeight - 4 - menuitem.frameCount, 48, menuitem.frameCount);
                        ((TileFrame)levelScreen.getChild (0)).setBounds ((176 - nDialogWidth) / 2, (208 - nDialogHeight - 28) / 2, nDialogWidth, nDialogHeight);
                        nDialogY = (208 - nDialogHeight - 28) / 2 + 6;

                        // nRequirement keeps the first requirement not yet met, or keeps its
                        // earlier value if all are met.
                        for (int j = -1; ++j < nodeRequirements[nDialogLevel].length;)
                        {
                            if (nodeRequirements[nDialogLevel][j][1] > HighScoreStore.levelSizes[nodeRequirements[nDialogLevel][j][0]][0])
                            {
                                nRequirement = nodeRequirements[nDialogLevel][j][0];
                                break;
                            }
                        }

                        enter (levelScreen);
                    }
                }
                else
                {
                    listener.applyChoice (id, ((MenuItem)menuItems.elementAt (menuIndices.indexOf (new Integer (currentNode)))).id);
                }

                // Uses the item id here, while handleKey stores the node index.
                HighScoreStore.timer = (short)((MenuItem)menuItems.elementAt (menuIndices.indexOf (new Integer (currentNode)))).id;
            }
        }

        return handled;
    }

    private int scrollX = 0;
    private int scrollY = 0;
    private int maxScrollX = 0;
    private int maxScrollY = 0;
    private Vector menuItems;
    private Vector menuIndices;
    private byte itemCount = 0;
    private int currentNode = -1;
    private int cursorX = 0;
    private int cursorY = 0;
    private int zoomLevel = 8192;
    private int nodePositions[][] = null;
    private byte nodeRequirements[][][] = null;
    private byte nodeLinks[][];
    private byte parentNode[];
    private byte nodeStates[];
    private GameScreen3 levelScreen;
    private boolean bShowDialog = false;
    private int nDialogY = -1;
    private int nDialogLevel = -1;
    protected int nRequirement = -1;
    private GameScreen3 panelScreen;
    private int lastNode = -1;
    private int nDialogHeight = -1;
    private int nDialogWidth = -1;
    private int screenParam;
    private boolean selectorVisible = true;
    private int blinkTimer;
    private int blinkInterval = 500;
    public static Frames nodeFrames = null;
    private Frames tileSet;
    private byte tileMap[][] = null;
    private int mapObjects[][] = null;
    private int tileWidth = 0;
    private int tileHeight = 0;
    private MenuItem menuItem;
    private MenuItem backItem;
    private MenuItem confirmItem;
    private static long lastFrameTime = -1L;

}
