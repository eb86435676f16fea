package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView extends GameScreen3 implements GameData, Host
{
    /**
     * Passes 2 and the host to the GameScreen3 constructor. nodeRequirements and parentNode get 90
     * slots, the same node bound that readLinks loops over.
     */
    public BattleView (Host host)
    {
        super (2, host);
        menuItems = new Vector();
        itemNodes = new Vector();
        new Vector();
        nodeRequirements = new byte[90][][];
        parentNode = new byte[90];
    }

    /**
     * Records a result for a node. The first result on an unlocked node (state 1) also adds that
     * node's linked children to the map; later results only raise the state, so a state never goes
     * down. After each press, achievement 0 unlocks if every node is at 4, and achievement 13 if
     * every node is at least 2.
     */
    public final void onPress (int node, int result)
    {
        // Gives -1 when the node has no map item; the state is then left unchanged, but the award
        // checks below still run.
        int itemIndex = itemNodes.indexOf (new Integer (node));

        // Nodes 0 and 1 also open panel nodes 24 and 25 the first time they are pressed; openPanel
        // ignores repeats through the visited flags.
        if (node == 0)
        {
            // Map coordinates become screen coordinates by subtracting the scroll, so panel 24 is
            // anchored where node 1 currently appears.
            openPanel (24, nodePositions[1][0] - scrollX, nodePositions[1][1] - scrollY, false);
        }

        if (node == 1)
        {
            openPanel (25, 30, 178, false);
        }

        if (itemIndex != -1)
        {
            MenuItem item = (MenuItem)menuItems.elementAt (itemIndex);

            if (nodeStates[node] == 1)
            {
                // State 1 is replaced outright by the result, even a lower one, and only on this
                // path are the node's linked children given map items.
                nodeStates[node] = (byte)result;

                if (nodeLinks[node] != null)
                {
                    for (int j = 0; j < nodeLinks[node].length; j++)
                    {
                        addItem (nodeLinks[node][j]);
                    }
                }
            }
            else if (nodeStates[node] < result)
            {
                // Later results can only raise the state: for example, state 3 with result 2 stays
                // at 3.
                nodeStates[node] = (byte)result;
            }

            // The item's frame index mirrors the node state, so the drawn frame tracks progress.
            item.setFrameIndex (nodeStates[node]);
        }

        boolean allPerfect = true;
        boolean allPassed = true;

        // Every entry counts, including hidden (-1) and locked (0) nodes, so a single such node
        // blocks both awards.
        for (int i = 0; i < nodeStates.length; i++)
        {
            if (nodeStates[i] != 4)
            {
                allPerfect = false;
            }

            if (nodeStates[i] < 2)
            {
                allPassed = false;
            }
        }

        if (allPerfect)
        {
            Effects.unlockAward (0);
        }

        if (allPassed)
        {
            Effects.unlockAward (13);
        }
    }

    /**
     * Command 0 tells the listener and closes this screen. Command 258 closes the panel and opens
     * the next node in the chain from spawnTable column 1, if there is one.
     */
    public final void applyChoice (int sourceId, int command)
    {
        switch (command)
        {
            case 0:
                if (listener != null)
                {
                    // Reports this screen's id together with the open overlay's id to the listener
                    // before the overlay closes.
                    listener.applyChoice (id, super.overlay.id);
                }

                // exit closes the overlay. Clearing dialogShown makes paintOverlay stop drawing
                // the requirements boxes and fall back to the default overlay painting.
                exit();
                dialogShown = false;
                return;

            case 258:
                exit();

                // Column 1 of a spawnTable entry names the next entry in the chain; -1 ends the
                // chain.
                if (GameData.spawnTable[lastNode][1] != -1)
                {
                    // lastNode moves forward before openPanel runs, so the chain continues from
                    // the new entry even when openPanel returns early for a visited entry.
                    lastNode = GameData.spawnTable[lastNode][1];
                    openPanel (lastNode, -1, -1, GameData.spawnTable[lastNode][4] == 1);
                }

                break;

            default:
                break;
        }
    }

    public final void setCheckImage (int imageKey)
    {
        // The key packs the cache group into its top 8 bits and the item id into its low 24 bits;
        // paintOverlay splits it the same way.
        checkImageKey = imageKey;
    }

    public final void setRequirementsDialog (GameScreen3 screen)
    {
        requirementsDialog = screen;
    }

    public final void setNodeStates (byte states[])
    {
        // The array is kept by reference, so the state writes made by onPress, addItem and
        // refreshRequirements also land in the caller's array.
        nodeStates = states;
        refreshItemStates();
    }

    private void refreshItemStates()
    {
        // menuItems and itemNodes are parallel vectors: index i pairs an item with its node
        // number, so both must always change together.
        for (int i = 0; i < menuItems.size(); i++)
        {
            int node = ((Integer)itemNodes.elementAt (i)).intValue();
            ((MenuItem) (menuItems.elementAt (i))).setFrameIndex (nodeStates[node]);
        }
    }

    public final void setPanelScreen (GameScreen3 screen)
    {
        panelScreen = screen;
    }

    /**
     * Opens the info panel for a spawnTable entry only once per entry, tracked in
     * HighScoreStore.hintsShown. The entry is marked visited even when it has no level, so it is not
     * retried. A position of -1 takes the default from spawnTable columns 2 and 3.
     */
    private void openPanel (int entry, int x, int y, boolean keepPosition)
    {
        if (HighScoreStore.hintsShown[entry])
        {
            return;
        }

        // The visited flag is set before the text check, so an entry with no text is also skipped
        // on later calls.
        HighScoreStore.hintsShown[entry] = true;

        // Column 0 holds the panel's string id; -1 means the entry has no text to show.
        if (GameData.spawnTable[entry][0] == -1)
        {
            return;
        }

        // Remembered so that command 258 in applyChoice can follow this entry's chain.
        lastNode = entry;

        if (!keepPosition)
        {
            if (x == -1)
            {
                x = GameData.spawnTable[lastNode][2];
            }

            if (y == -1)
            {
                y = GameData.spawnTable[lastNode][3];
            }

            // choose the screen quadrant the panel is anchored to
            int column;

            // The 176x208 screen is split at x 88 and y 104, and the panel is placed on the side
            // away from the point. For example, x 100 and y 50 give column 1, so x becomes 12 and
            // y becomes 54 (corner 1); the 84-wide panel then ends 4 px left of the point.
            if (x < 88)
            {
                column = 0;
            }
            else
            {
                column = 1;
            }

            if (column == 0)
            {
                x += 4;
            }
            else
            {
                x -= 88;
            }

            // Gives corner 0 or 1 for the top half and 2 or 3 for the bottom half; the TileFrame
            // receives it as its anchor corner.
            int corner = column + (y < 104 ? 0 : 2);

            if (corner < 2)
            {
                y += 4;
            }
            else
            {
                // In the bottom half the 100-high panel is raised so that its bottom edge sits 4
                // px above the point.
                y -= 104;
            }

            TileFrame panelFrame = (TileFrame)panelScreen.getChild (0);
            panelFrame.cornerAnchor = corner;
            // Every panel is 84x100, which matches the 88 and 104 offsets above with a 4 px gap.
            panelScreen.setBounds (x, y, 84, 100);
        }

        ((Button)panelScreen.getChild (1)).stringId = GameData.spawnTable[entry][0];

        enter (panelScreen);
    }

    public final void clearItems()
    {
        // Clears both vectors together so that their index pairing stays intact.
        menuItems.removeAllElements();
        itemNodes.removeAllElements();
    }

    /**
     * Shows node 0 and every node with a state of 0 or more. When HighScoreStore.noProgress is set,
     * only node 0 is shown and centred. Then requirements are checked and all frames are updated.
     */
    public final void rebuildItems()
    {
        if (!HighScoreStore.noProgress)
        {
            // Node 0 always gets an item, whatever its state; the other nodes need a state of 0 or
            // more.
            addItem (0);

            for (int i = 1; i < nodeStates.length; i++)
            {
                if (nodeStates[i] >= 0)
                {
                    addItem (i);
                }
            }
        }
        else
        {
            // With no progress saved, the view centres on node 0 before its item is created, so
            // the item is positioned using the new scroll.
            centerOnNode (0);
            addItem (0);
        }

        // Runs after addItem, which may have set unmet nodes to 0, so nodes whose counts now meet
        // their requirements open at once.
        refreshRequirements();
        refreshItemStates();
    }

    /**
     * Only locked nodes (state 0) that have requirements are checked; the node is unlocked to 1
     * when every required count in HighScoreStore.upgradeSteps reaches its minimum.
     */
    public final void refreshRequirements()
    {
        for (int i = 0; i < nodeRequirements.length; i++)
        {
            if (nodeRequirements[i] == null || nodeStates[i] != 0)
            {
                continue;
            }

            boolean met = true;

            for (int k = 0; k < nodeRequirements[i].length; k++)
            {
                // Each requirement is a pair {upgradeSteps index, minimum count}. For example, {3,
                // 5} is met once upgradeSteps[3][0] is at least 5.
                if (HighScoreStore.upgradeSteps[nodeRequirements[i][k][0]][0] < nodeRequirements[i][k][1] && nodeStates[i] == 0)
                {
                    met = false;
                }
            }

            // Only state-0 nodes reach this point, so a node either stays locked or becomes 1;
            // states that are already open are never changed.
            nodeStates[i] = (byte)(met ? 1 : 0);
        }

        refreshItemStates();
    }

    public final void reset()
    {
        super.reset();

        // Returns the view to the node saved in HighScoreStore.currentNode, unless this is a run
        // with no progress.
        if (!HighScoreStore.noProgress && HighScoreStore.currentNode != -1)
        {
            centerOnNode (HighScoreStore.currentNode);
        }
        else
        {
            centerOnNode (0);

            // On a first run, when only node 0 has an item, hint panel 24 opens at node 0's screen
            // position.
            if (HighScoreStore.noProgress && menuItems != null && menuItems.size() == 1)
            {
                openPanel (24, nodePositions[0][0] - scrollX, nodePositions[0][1] - scrollY, false);
            }

            // Cleared here, so the first-run centring and the hint happen only once.
            HighScoreStore.noProgress = false;
        }

        // Makes the next update measure an elapsed time of zero, instead of a gap that includes
        // the time this screen was away.
        lastFrameTime = -1L;

        // nodeFrames is static and is loaded once for every instance. It is assigned before the
        // try, so a failed load is not retried.
        if (nodeFrames == null)
        {
            nodeFrames = new Frames (false);

            try
            {
                ResourceCache.setPrefix (GameData.sceneNames[6]);
                nodeFrames.setFrames (0x60a0000, ResourceCache.decodeFrames (ResourceCache.readResource (0xb0000)));
            }
            catch (Exception e) {}
        }
    }

    /**
     * Appends a map item for a node. A hidden node (-1) starts as 1 but drops to 0 if any
     * requirement is unmet. Item positions are in screen space, centred on the node and offset by
     * the current scroll.
     */
    private void addItem (int node)
    {
        // Each node item is built from the shared template, with frames locked so that only
        // setFrameIndex changes what it shows.
        MenuItem item = new MenuItem (nodeTemplate, node, -1, (byte)0);
        item.frameLocked = true;
        item.setFrameIndex (1);
        // A hidden node starts as open (1); any unmet requirement below lowers it to locked.
        byte state = nodeStates[node] != -1 ? nodeStates[node] : 1;

        if (nodeRequirements[node] != null)
        {
            for (int j = 0; j < nodeRequirements[node].length; j++)
            {
                // For each requirement whose count is below its minimum, Levels.onUnlockItem is
                // told the upgradeSteps index.
                if (HighScoreStore.upgradeSteps[nodeRequirements[node][j][0]][0] < nodeRequirements[node][j][1])
                {
                    Levels.onUnlockItem (nodeRequirements[node][j][0]);
                    state = 0;
                }
            }
        }

        if (state == 0 && nodeRequirements[node] != null)
        {
            for (int k = 0; k < nodeRequirements[node].length; k++)
            {
                GameScreen4.ensureBitmap();
            }
        }

        // The decided state is written back to nodeStates, so a hidden node added here stops being
        // hidden.
        nodeStates[node] = state;
        // Centres the item on the node in screen space. For example, a node at (100,60) with a
        // 20x20 frame and scroll (10,0) gives (80,50).
        item.setPosition (nodePositions[node][0] - item.frameWidth / 2 - scrollX, nodePositions[node][1] - item.frameHeight / 2 - scrollY);
        item.setFrameIndex (nodeStates[node]);
        menuItems.addElement (item);
        itemNodes.addElement (new Integer (node));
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
        DataInputStream in = null;

        try
        {
            in = new DataInputStream (new ByteArrayInputStream (data));
            // The link data starts with one count byte, followed by that many records: a node
            // byte, a child-count byte, then the child bytes.
            byte linkCount = in.readByte();
            // A fresh table on every call, so links from an earlier read do not survive.
            nodeLinks = new byte[90][];

            for (int i = 0; i < linkCount; i++)
            {
                byte node = in.readByte();
                byte childCount = in.readByte();
                // The node byte is used directly as an index and must be in 0..89.
                nodeLinks[node] = new byte[childCount];

                for (int k = 0; k < childCount; k++)
                {
                    nodeLinks[node][k] = in.readByte();
                }
            }
        }
        catch (IOException e) {}
        finally
        {
            // Any exception from close is ignored, including the one raised when the stream was
            // never created.
            try
            {
                in.close();
            }
            catch (Exception e) { }
        }

        // Node 0 is the root, with no parent; handleKey treats -1 as an empty slot.
        parentNode[0] = -1;

        for (int j = 0; j < 90; j++)
        {
            if (nodeLinks[j] == null)
            {
                parentNode[j] = (byte)(j - 1);
            }
            else
            {
                for (int k = 0; k < nodeLinks[j].length; k++)
                {
                    // A node listed as a child takes its linker as parent, unless a later j with
                    // no entry overwrites it with j-1.
                    parentNode[nodeLinks[j][k]] = (byte)j;
                }
            }
        }
    }

    public final void readRequirements (byte data[])
    {
        DataInputStream in = null;

        try
        {
            in = new DataInputStream (new ByteArrayInputStream (data));
            // available() on a byte-array stream gives the total size, and the loop counts it down
            // record by record.
            int remaining = in.available();
            // Node 0 starts with no requirements unless the data lists it.
            nodeRequirements[0] = null;

            while (remaining > 0)
            {
                byte node = in.readByte();
                byte count = in.readByte();
                // A record with a count of 0 leaves that node's earlier requirements in place.
                if (count > 0)
                {
                    nodeRequirements[node] = new byte[count][2];

                    for (int k = 0; k < count; k++)
                    {
                        nodeRequirements[node][k][0] = in.readByte();
                        nodeRequirements[node][k][1] = in.readByte();
                    }
                }

                // Each record uses 2 header bytes plus 2 bytes per pair. For example, a count of 3
                // consumes 8 bytes.
                remaining -= (count << 1) + 2;
            }
        }
        catch (IOException e) {}
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception e) { }
        }
    }

    public final void readNodePositions (byte data[])
    {
        DataInputStream in = null;

        try
        {
            in = new DataInputStream (new ByteArrayInputStream (data));
            // Each record is three shorts (6 bytes), and the record index is the node number. For
            // example, 60 bytes give 10 nodes; any leftover bytes are ignored.
            int count = in.available() / 6;
            nodePositions = new int[count][2];

            for (int j = 0; j < count; j++)
            {
                // the first short of each record is not used
                in.readShort();
                // The second and third shorts are the node's map-pixel centre, which is used for
                // items, the selector and navigation.
                nodePositions[j][0] = in.readShort();
                nodePositions[j][1] = in.readShort();
            }
        }
        catch (IOException e) {}
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception e) { }
        }
    }

    private void centerOnNode (int node)
    {
        int x = nodePositions[node][0];
        int y = nodePositions[node][1];
        // Shifts the view so the node sits at the screen centre (88,104); scrollBy clamps the shift,
        // so near a map edge the node stays off centre.
        scrollBy (-(x - 88) + scrollX, -(y - 104) + scrollY);
        // The cursor is kept in map coordinates at the node's centre; update reads it again from
        // nodePositions each frame.
        cursorX = x;
        cursorY = y;
        currentNode = node;
        selectorVisible = true;
    }

    public final void setNodeTemplate (MenuItem template)
    {
        nodeTemplate = template;
    }

    public final void setTileFrames (Frames frames)
    {
        tileSet = frames;
    }

    public final void loadTiles()
    {
        DataInputStream in = null;

        try
        {
            ResourceCache.setPrefix (GameData.sceneNames[6]);
            byte data[] = ResourceCache.readResource (0xf0000);
            in = new DataInputStream (new ByteArrayInputStream (data));
            // Tile data: an int column count, an int row count, then one byte per tile, row by
            // row. A tile value of -1 is not drawn.
            int columns = in.readInt();
            int rows = in.readInt();
            tileMap = new byte[rows][columns];

            for (int i = 0; i < rows; ++i)
            {
                in.read (tileMap[i]);
            }

            // Map objects follow as int triples: map x, map y, and a frame offset added to 9 in
            // paint.
            int objectCount = in.readInt();
            mapObjects = new int[objectCount][3];

            for (int k = 0; k < objectCount; ++k)
            {
                mapObjects[k][0] = in.readInt();
                mapObjects[k][1] = in.readInt();
                mapObjects[k][2] = in.readInt();
            }

            in.close();
            // Every tile is laid out at frame 0's size. tileSet must be set by setTileFrames
            // first; otherwise the failure is swallowed here and tileWidth stays 0.
            tileWidth = tileSet.getFrameWidth (0);
            tileHeight = tileSet.getFrameHeight (0);
            int paddedColumns = columns;
            int paddedRows = rows;

            // A map narrower than the 176-px screen is widened to cover it. For example, with
            // 24-px tiles: 176/24 = 7, 7*24 = 168, which is still short, so 8 columns.
            if ((paddedColumns * tileWidth) < 176)
            {
                paddedColumns = 176 / tileWidth;

                if ((paddedColumns * tileWidth) < 176)
                {
                    ++paddedColumns;
                }
            }

            if ((paddedRows * tileHeight) < 208)
            {
                paddedRows = 208 / tileHeight;

                if ((paddedRows * tileHeight) < 208)
                {
                    ++paddedRows;
                }
            }

            if (paddedColumns != columns || paddedRows != rows)
            {
                // The original tiles are copied to the top-left, and the added cells get frame 0,
                // which paint draws.
                byte padded[][] = new byte[paddedRows][paddedColumns];

                for (int row = 0; row < paddedRows; ++row)
                {
                    for (int column = 0; column < paddedColumns; ++column)
                    {
                        if (row < rows && column < columns)
                        {
                            padded[row][column] = tileMap[row][column];
                        }
                        else
                        {
                            padded[row][column] = 0;
                        }
                    }
                }

                columns = paddedColumns;
                rows = paddedRows;
                tileMap = padded;
            }

            // The largest scroll that still keeps the screen inside the map. For example, 40
            // columns of 16 px give 640 - 176 = 464.
            maxScrollX = columns * tileWidth - 176;
            maxScrollY = rows * tileHeight - 208;
        }
        catch (IOException e)
        {

        }
        catch (Exception e) {}
    }

    public final void paint (Graphics g)
    {
        // Counts enough whole tiles to cover the screen, plus one more when the view starts
        // partway into a tile. For example, 16-px tiles and scrollX 20 give 11 columns, then
        // firstColumn 1 and offset 4; 172 < 176, so 12 columns.
        int columns = 176 / tileWidth;
        int rows = 208 / tileHeight;

        if (columns * tileWidth < 176)
        {
            columns++;
        }

        if (rows * tileHeight < 208)
        {
            rows++;
        }

        int firstColumn = scrollX / tileWidth;
        int firstRow = scrollY / tileHeight;

        if (columns * tileWidth - (scrollX - firstColumn * tileWidth) < 176)
        {
            columns++;
        }

        if (rows * tileHeight - (scrollY - firstRow * tileHeight) < 208)
        {
            rows++;
        }

        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                // Cells holding -1 are left undrawn, so whatever was painted beneath shows
                // through.
                if (tileMap[firstRow + row][firstColumn + column] == -1)
                {
                    continue;
                }

                tileSet.setFrame (tileMap[firstRow + row][firstColumn + column]);
                // Each tile is drawn at its grid slot minus the offset into the first tile, which
                // gives smooth sub-tile scrolling.
                tileSet.setPosition ((column * tileWidth) - (scrollX - firstColumn * tileWidth), (row * tileHeight) - (scrollY - firstRow * tileHeight));
                tileSet.paint (g);
            }
        }

        for (int i = 0; i < mapObjects.length; i++)
        {
            // Object frames start at tileSet frame 9, and an object's third value selects its
            // frame.
            int objectWidth = tileSet.getFrameWidth (9 + mapObjects[i][2]);
            int objectHeight = tileSet.getFrameHeight (9 + mapObjects[i][2]);

            // Skips any object whose box lies wholly outside the 176x208 screen.
            if (mapObjects[i][0] + objectWidth - scrollX <= 0 || mapObjects[i][0] - scrollX >= 176 || mapObjects[i][1] + objectHeight - scrollY <= 0 || mapObjects[i][1] - scrollY >= 208)
            {
                continue;
            }

            tileSet.setFrame (9 + mapObjects[i][2]);
            tileSet.setPosition (mapObjects[i][0] - scrollX, mapObjects[i][1] - scrollY);
            tileSet.paint (g);
        }

        // Items are drawn only after a template is set. Their positions are already in screen
        // space because scrollBy keeps them shifted.
        if (nodeTemplate != null)
        {
            for (int i = 0; i < menuItems.size(); i++)
            {
                ((MenuItem)menuItems.elementAt (i)).paint (g);
            }
        }

        if (selectorVisible)
        {
            // Anchor 3 is Graphics.HCENTER | VCENTER, so the selector image is centred on the
            // current node.
            g.drawImage ((Image)ResourceCache.cachedItems.elementAt (ResourceCache.findCacheIndex (6, 0xE0000)), nodePositions[currentNode][0] - scrollX, nodePositions[currentNode][1] - scrollY, 3);
        }

        // Fills the 28-px bar at the bottom (y 180..208); the update and dialog layouts keep clear
        // of this bar.
        g.setColor (0x723E1E);
        g.fillRect (0, 180, 176, 28);
        // Children such as the back and confirm buttons are drawn last, over the bar.
        super.paint (g);
    }

    public final void paintOverlay (Graphics g)
    {
        if (dialogShown)
        {
            super.overlay.paint (g);
            // The level name for the node is drawn centred at x 88, one title-font height below
            // dialogY.
            int titleHeight = BitmapFont.getInstance (-1).getHeight (0);
            int y = dialogY + titleHeight;
            BitmapFont.getInstance (-1).drawText (g, 0, GameScreen2.getString (GameData.levelNameIds[dialogNode]), 88, y, 0);
            y += 4;
            int x = (176 - dialogWidth) / 2 + 2;
            // checkImageKey packs the cache group in its top 8 bits and the item id in its low 24
            // bits.
            Image checkImage = (Image)ResourceCache.cachedItems.elementAt (ResourceCache.findCacheIndex (checkImageKey >> 24, checkImageKey & 0xffffff));

            // Draws one 171x42 box per requirement, stacked 44 px apart, in the same order as the
            // node's requirement list.
            for (int i = 0; i < nodeRequirements[dialogNode].length; i++)
            {
                g.setColor (0x3283E2);
                g.fillRoundRect (x, y, 171, 42, 12, 12);
                g.setColor (0xE6EFFB);
                g.drawRoundRect (x, y, 171, 42, 15, 15);
                g.drawRoundRect (x + 1, y + 1, 169, 40, 13, 13);
                Vector lines;
                // The requirement's name is wrapped to 102 px. A single line is placed near the
                // top of the box; several lines are spaced at 1.25 font heights.
                if ((lines = BitmapFont.getInstance (-1).wrapText (1, GameScreen2.getString (GameData.tileIds[nodeRequirements[dialogNode][i][0]][0]), 102)).size() == 1)
                {
                    BitmapFont.getInstance (-1).drawText (g, 1, (String)lines.elementAt (0), x + 68, y + BitmapFont.getInstance (-1).getHeight (1) + 6, 1);
                    // Below the name, string 36 is followed by the required minimum count.
                    BitmapFont.getInstance (-1).drawText (g, 0, GameScreen2.getString (36) + ": " + nodeRequirements[dialogNode][i][1], x + 68, (y + 42) - 6, 1);
                }
                else
                {
                    for (int j = 0; j < lines.size(); j++)
                    {
                        BitmapFont.getInstance (-1).drawText (g, 1, (String)lines.elementAt (j), x + 68, y + BitmapFont.getInstance (-1).getHeight (1) + BitmapFont.getInstance (-1).getHeight (1) * (j * 5) / 4 + 3, 1);
                    }

                    BitmapFont.getInstance (-1).drawText (g, 0, GameScreen2.getString (36) + ": " + nodeRequirements[dialogNode][i][1], x + 68, (y + 42) - 3, 1);
                }

                // The requirement's upgradeSteps index doubles as its icon frame in nodeFrames.
                byte frame = nodeRequirements[dialogNode][i][0];
                nodeFrames.setFrame (frame);
                // The icon is centred in the 85-px area to the right of the check image, and
                // vertically in the 42-px box.
                nodeFrames.setPosition (x + checkImage.getWidth() + ((85 - checkImage.getWidth() - nodeFrames.getFrameWidth (frame)) / 2), y + (42 - nodeFrames.getFrameHeight (frame)) / 2);
                nodeFrames.paint (g);

                // The check mark is drawn only once the count in upgradeSteps has reached the
                // minimum.
                if (checkImage != null && nodeRequirements[dialogNode][i][1] <= HighScoreStore.upgradeSteps[nodeRequirements[dialogNode][i][0]][0])
                {
                    g.drawImage (checkImage, 1 + x, y + (42 - checkImage.getHeight()) / 2, 0);
                }

                y += 44;
            }

            // The overlay's own overlay layer is painted after the boxes, so it stays on top of
            // them.
            super.overlay.paintOverlay (g);
        }
        else
        {
            super.paintOverlay (g);
        }
    }

    public final void setButtons (MenuItem template)
    {
        // Creates the item with id 256; both button items are disabled and stay fixed on frame 0.
        backItem = new MenuItem (template, 256, 16, (byte)1);
        // Sits in the bottom bar: with a frame height of 16, y = 208 - 24 + 2 = 186, which is
        // inside 180..208.
        backItem.setBounds (100, 208 - backItem.frameHeight * 3 / 2 + 2, 72, backItem.frameHeight);
        backItem.setEnabled (false);
        backItem.frameLocked = true;
        backItem.setFrameIndex (0);
        add (backItem);
        confirmItem = new MenuItem (template, 257, 21, (byte)1);
        confirmItem.setBounds (4, 208 - confirmItem.frameHeight * 3 / 2 + 2, 72, confirmItem.frameHeight);
        add (confirmItem);
        confirmItem.setEnabled (false);
        confirmItem.frameLocked = true;
        confirmItem.setFrameIndex (0);
    }

    public final void update (long time)
    {
        long elapsed;

        // A reset time of -1 means the first frame counts as zero elapsed.
        if (lastFrameTime == -1L)
        {
            lastFrameTime = time;
        }

        elapsed = time - lastFrameTime;
        lastFrameTime = time;

        // The selector toggles once more than 500 ms have built up; on the frame it toggles, the
        // elapsed time is dropped.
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
        // Each frame, a probe point 30 px beyond the node on each side is tested, and the view
        // scrolls whenever a probe leaves the visible area.
        cursorX = nodePositions[currentNode][0];
        cursorY = nodePositions[currentNode][1];

        if (cursorX < 176 + maxScrollX)
        {
            int rightStep = 30;

            if (cursorX + 30 > 176 + maxScrollX)
            {
                rightStep = 176 + maxScrollX - cursorX;
            }

            cursorX += rightStep;

            // For example, with scrollX 0 and a node at x 160, the probe at 190 is past 176, so
            // offX becomes -30 and scrollBy moves scrollX to 30. On the next frame the probe sits
            // at 160 on screen and nothing moves.
            if (cursorX - scrollX > 176)
            {
                offX -= rightStep;
            }
        }

        if (cursorX > 0)
        {
            int leftStep = 30;

            if (cursorX - 30 < 0)
            {
                leftStep = cursorX;
            }

            cursorX -= leftStep;

            // The left probe must stay at least 30 px inside the left edge; otherwise the view
            // scrolls left by the step.
            if (cursorX < scrollX + 30)
            {
                offX += leftStep;
            }
        }

        // The downward probe is limited to the map bottom less the 28-px bar, so the node never
        // hides behind the bar.
        int downStep = 30;

        if (cursorY + 30 > 208 + maxScrollY - 28)
        {
            downStep = (208 + maxScrollY - 28) - cursorY;
        }

        cursorY += downStep;

        // Compares against the bar top (208 - 28) rather than against the screen bottom.
        if (cursorY - scrollY + 28 > 208)
        {
            offY -= downStep;
        }

        if (cursorY > 0)
        {
            int upStep = 30;

            if (cursorY - 30 < 0)
            {
                upStep = cursorY;
            }

            cursorY -= upStep;

            if (cursorY < scrollY + 30)
            {
                offY += upStep;
            }
        }

        // scrollBy clamps the combined offset, so near map edges the node is not kept fully clear.
        if (offX != 0 || offY != 0)
        {
            scrollBy (offX, offY);
        }
    }

    /**
     * Moves the view by (dx, dy) pixels, where a positive value scrolls toward the origin, after
     * clamping so the view stays within 0..maxScrollX and 0..maxScrollY. Item screen positions are
     * shifted by the applied amount so they stay fixed to the map.
     */
    private void scrollBy (int dx, int dy)
    {
        // Example: scrollX 100, maxScrollX 120, dx = -40 would give 140; dx becomes -20 so scrollX
        // ends at 120.
        if (scrollX - dx > maxScrollX)
        {
            dx += scrollX - dx - maxScrollX;
        }

        if (scrollY - dy > maxScrollY)
        {
            dy += scrollY - dy - maxScrollY;
        }

        // After the upper clamp, the lower bound is applied. For example, scrollX 10 with dx 25
        // would give -15, so dx becomes 10 and scrollX ends at 0.
        if (scrollX - dx < 0)
        {
            dx += scrollX - dx;
        }

        if (scrollY - dy < 0)
        {
            dy += scrollY - dy;
        }

        scrollX -= dx;
        scrollY -= dy;

        // Both the base and current item positions move by the clamped amount, so items stay fixed
        // to their map points.
        for (int k = 0; k < menuItems.size(); k++)
        {
            MenuItem item = (MenuItem)menuItems.elementAt (k);
            item.baseLeft += dx;
            item.baseTop += dy;
            item.left += dx;
            item.top += dy;
        }
    }

    public final boolean handleKey (int key)
    {
        boolean handled = false;

        // The focused child sees the key first, but if an overlay is open, the overlay's answer
        // replaces that result.
        if (focusIndex != -1)
        {
            handled = ((Widget)children.elementAt (focusIndex)).handleKey (key);
        }

        if (super.overlay != null)
        {
            handled = super.overlay.handleKey (key);
        }

        // Keys 2..5 move the selector only when nothing handled them and no overlay is open.
        if (!handled && super.overlay == null && (key == 2 || key == 3 || key == 4 || key == 5))
        {
            // slot 0 holds the parent node, slots 1..3 the linked nodes; 255 marks an empty slot
            int neighbours[] = new int[4];
            int node = currentNode;
            // The root's parent of -1 becomes the empty marker 255.
            neighbours[0] = parentNode[node] <= -1 ? 255 : parentNode[node];
            byte links[] = nodeLinks[node];
            int linkSlot = 0;

            while (++linkSlot < 4)
            {
                // Slot linkSlot takes link linkSlot - 1, so only the first three links of a node
                // are reachable by keys.
                neighbours[linkSlot] = links == null || links.length <= linkSlot - 1 ? 255 : links[linkSlot - 1];
            }

            // Key 2 looks for a neighbour at smaller x, key 3 at larger x, key 4 at smaller y, and
            // key 5 at larger y.
            boolean horizontal = false;
            boolean decreasing = false;

            switch (key)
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
            int slot = -1;

            // Every valid slot is checked, and a later match replaces an earlier one, so a link
            // can win over the parent.
            while (++slot < 4)
            {
                // Empty slots and hidden nodes (state -1 or lower) cannot be reached.
                if (neighbours[slot] == 255 || nodeStates[neighbours[slot]] <= -1)
                {
                    continue;
                }

                // A neighbour counts as horizontal when its x distance is larger than its y
                // distance. For example, node (100,100) and parent (60,95) give 40 > 5, so key 2
                // selects the parent.
                boolean wider = Math.abs (nodePositions[node][0] - nodePositions[neighbours[slot]][0]) > Math.abs (nodePositions[node][1] - nodePositions[neighbours[slot]][1]);

                if (horizontal)
                {
                    if (wider && ((decreasing && nodePositions[node][0] - nodePositions[neighbours[slot]][0] > 0) || (!decreasing && nodePositions[node][0] - nodePositions[neighbours[slot]][0] < 0)))
                    {
                        target = neighbours[slot];
                    }
                }
                else if (!wider && ((decreasing && nodePositions[node][1] - nodePositions[neighbours[slot]][1] > 0) || (!decreasing && nodePositions[node][1] - nodePositions[neighbours[slot]][1] < 0)))
                {
                    target = neighbours[slot];
                }
            }

            if (currentNode != target)
            {
                ((MenuItem)menuItems.elementAt (itemNodes.indexOf (new Integer (currentNode)))).skipped = false;
                blinkTimer = 0;
                currentNode = target;
                selectorVisible = true;
                // Saved so that reset can return the view to this node.
                HighScoreStore.currentNode = (short)currentNode;
            }
        }

        return handled;
    }

    public final boolean handleKeyRepeat (int key)
    {
        if (super.overlay == null)
        {
            // Each key repeat raises zoomLevel by 4096, stopping once it reaches 18432.
            zoomLevel = zoomLevel >= 18432 ? zoomLevel : zoomLevel + 4096;
        }

        // Always reports the repeat as unhandled.
        return false;
    }

    public final boolean handleAction (int action)
    {
        boolean handled = false;

        if (super.overlay != null)
        {
            handled = super.overlay.handleAction (action);
        }

        if (!handled && super.overlay == null)
        {
            // Action 1 activates child 0 and action 0 activates child 1, but only when no overlay
            // is open.
            if (action == 1)
            {
                ((Widget)children.elementAt (0)).activate();
            }

            if (action == 0)
            {
                ((Widget)children.elementAt (1)).activate();
            }

            if (action == 6)
            {
                // Action 6 does nothing for a hidden node, opens the requirements dialog for a
                // locked one, and otherwise reports the node's item id to the listener.
                if (nodeStates[currentNode] == -1 || nodeStates[currentNode] == 0)
                {
                    if (nodeStates[currentNode] == 0)
                    {
                        dialogShown = true;
                        dialogNode = currentNode;
                        MenuItem button = (MenuItem)requirementsDialog.getChild (1);
                        // The height holds 44 px per requirement, 18 px of padding, the button and
                        // the title. For example, 2 requirements with a 20-px button and a 10-px
                        // title give 136.
                        dialogHeight = nodeRequirements[dialogNode].length * 44 + 18 + button.frameHeight + BitmapFont.getInstance (-1).getHeight (0);
                        dialogWidth = 176;
                        // The dialog is centred in the 180 px above the bottom bar. With a height
                        // of 136, the top is 22, so the 48-wide button goes at (64, 134).
                        button.setBounds ((176 - dialogWidth) / 2 + (dialogWidth - 48) / 2, (208 - dialogHeight - 28) / 2 + dialogHeight - 4 - button.frameHeight, 48, button.frameHeight);
                        ((TileFrame)requirementsDialog.getChild (0)).setBounds ((176 - dialogWidth) / 2, (208 - dialogHeight - 28) / 2, dialogWidth, dialogHeight);
                        // The first text line starts 6 px below the dialog's top edge;
                        // paintOverlay adds the title height to it.
                        dialogY = (208 - dialogHeight - 28) / 2 + 6;

                        // firstUnmetRequirement keeps the first requirement not yet met, or keeps its
                        // earlier value if all are met.
                        for (int j = 0; j < nodeRequirements[dialogNode].length; j++)
                        {
                            if (nodeRequirements[dialogNode][j][1] > HighScoreStore.upgradeSteps[nodeRequirements[dialogNode][j][0]][0])
                            {
                                firstUnmetRequirement = nodeRequirements[dialogNode][j][0];
                                break;
                            }
                        }

                        enter (requirementsDialog);
                    }
                }
                else
                {
                    listener.applyChoice (id, ((MenuItem)menuItems.elementAt (itemNodes.indexOf (new Integer (currentNode)))).id);
                }

                // Saves the item's id into HighScoreStore.currentNode, which reset later centres
                // on as a node number.
                HighScoreStore.currentNode = (short)((MenuItem)menuItems.elementAt (itemNodes.indexOf (new Integer (currentNode)))).id;
            }
        }

        return handled;
    }

    /**
     * The view's pixel offset into the map. scrollBy keeps it within 0..maxScrollX, and paint
     * subtracts it from map coordinates.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private int maxScrollX = 0;
    private int maxScrollY = 0;
    /**
     * One MenuItem per shown node, in the order added, paired by index with the node numbers in
     * itemNodes.
     */
    private Vector menuItems;
    private Vector itemNodes;
    private byte itemCount = 0;
    /**
     * The selected node, used as an index into nodePositions; update and paint need it to be set,
     * which centerOnNode does.
     */
    private int currentNode = -1;
    private int cursorX = 0;
    private int cursorY = 0;
    private int zoomLevel = 8192;
    /**
     * Per-node map-pixel centres {x, y}, read by readNodePositions.
     */
    private int nodePositions[][] = null;
    /**
     * Per node, a list of {upgradeSteps index, minimum} pairs, or null when the node has no
     * requirements.
     */
    private byte nodeRequirements[][][] = null;
    /**
     * Per node, the child nodes opened by onPress and reached by keys; null means the node has no
     * entry.
     */
    private byte nodeLinks[][];
    /**
     * Per node, the node reached by key from its parent slot, rebuilt at the end of readLinks.
     */
    private byte parentNode[];
    /**
     * -1 hidden, 0 locked, 1 open, then the results from onPress; 4 on every node unlocks award 0.
     */
    private byte nodeStates[];
    private GameScreen3 requirementsDialog;
    /**
     * While this is set, paintOverlay draws the requirements boxes for dialogNode instead of the
     * default overlay.
     */
    private boolean dialogShown = false;
    private int dialogY = -1;
    private int dialogNode = -1;
    /**
     * The upgradeSteps index of the first unmet requirement, set each time the requirements dialog
     * opens.
     */
    protected int firstUnmetRequirement = -1;
    private GameScreen3 panelScreen;
    /**
     * The spawnTable entry whose panel is showing, followed through column 1 by command 258.
     */
    private int lastNode = -1;
    private int dialogHeight = -1;
    private int dialogWidth = -1;
    private int checkImageKey;
    private boolean selectorVisible = true;
    /**
     * Milliseconds built up since the last selector toggle, compared against blinkInterval.
     */
    private int blinkTimer;
    private int blinkInterval = 500;
    /**
     * Static, so the requirement icons are loaded once by reset and shared by every instance.
     */
    public static Frames nodeFrames = null;
    private Frames tileSet;
    /**
     * Tile frame per map cell as [row][column], padded to at least screen size by loadTiles.
     */
    private byte tileMap[][] = null;
    /**
     * Per object, {map x, map y, frame offset from 9}.
     */
    private int mapObjects[][] = null;
    private int tileWidth = 0;
    private int tileHeight = 0;
    private MenuItem nodeTemplate;
    private MenuItem backItem;
    private MenuItem confirmItem;
    /**
     * Static, so the frame clock is shared across instances; reset sets it to -1 to restart
     * timing.
     */
    private static long lastFrameTime = -1L;

}
