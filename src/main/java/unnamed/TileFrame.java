/*
 * Draws a rectangular frame by cutting tiles out of one cached sheet image with clip windows. Each
 * entry of the row layout gives a kind and three indices into the source table, for its left,
 * middle and right tiles. Kind 0 draws one tile row, and kind 1 repeats a row down the interior
 * height, so a layout such as top, middle, bottom builds a box of any size. The middle columns and
 * rows shrink at the end to fit exactly. An optional corner image quarter can be drawn at one
 * inner corner. Without a layout or source table, the whole image is repeated across the area
 * instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileFrame extends Widget 
{
    int cornerImageId = -1;
    int cornerAnchor;
    private int imageId;
    /**
     * Each entry holds the tile's x and y in the sheet, then its width and height.
     */
    private int[][] sourceOffsets;
    /**
     * Each row holds a kind (0 or 1) followed by the source indices of its left, middle and right
     * tiles.
     */
    private int[][] tileRows;
    private int tileWidth;
    private int tileHeight;

    public TileFrame(int id)
    {
        super(id);
        // Starts disabled.
        this.enabled = false;
        imageId = -1;
    }

    public final void setTiles(int imgId, int[][] tileLayout, int[][] srcOffsets)
    {
        imageId = imgId;

        if (tileLayout != null)
            tileRows = tileLayout;
        else
            tileRows = null;

        if (srcOffsets != null)
        {
            sourceOffsets = srcOffsets;
            // The first entry's size is used for every tile drawn.
            tileWidth = sourceOffsets[0][2];
            tileHeight = sourceOffsets[0][3];
        }
        else
            sourceOffsets = null;
    }

    public final void reset()
    {
    }

    public final void update()
    {
    }

    public final void paint(Graphics g)
    {
        Image img = null;

        if (imageId != -1)
            img = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(imageId >> 24, imageId & 0x00FFFFFF));

        if (img != null && tileRows != null && sourceOffsets != null)
        {
            int cy = baseTop;
            // Interior columns, with the last one shortened inside the loop. Example: baseWidth
            // 100, tileWidth 16 gives (100-32)/16+1 = 5, which is four full tiles and a fifth of
            // width 4, ending at the right cap's x of 84. A width of 32 or less gives 0, and the
            // caps then touch.
            int innerCols = (baseWidth - 2 * tileWidth > 0) ? (baseWidth - 2 * tileWidth) / tileWidth + 1 : 0;
            // Counts the interior rows the same way from baseHeight and tileHeight, for the kind 1
            // rows.
            int innerRows = (baseHeight - 2 * tileHeight > 0) ? (baseHeight - 2 * tileHeight) / tileHeight + 1 : 0;

            for (int rowIdx = 0; rowIdx < tileRows.length; rowIdx++)
            {
                int cx = baseLeft;

                switch (tileRows[rowIdx][0])
                {
                    // riga singola: tile iniziale + tile centrali ripetuti + tile finale
                    case 0:
                        g.setClip(cx, cy, tileWidth, tileHeight);
                        // Offsetting the whole sheet by the tile's source position makes the clip
                        // window show only that tile.
                        g.drawImage(img,
                                cx - sourceOffsets[tileRows[rowIdx][1]][0],
                                cy - sourceOffsets[tileRows[rowIdx][1]][1],
                                0);
                        cx += tileWidth;
                        
                        for (int i = 0; i < innerCols; i++)
                        {
                            // Trims the step that would run past the right cap; when the interior
                            // is an exact multiple of tileWidth, the extra step has width 0.
                            int drawWidth = (cx + tileWidth > baseLeft + baseWidth - tileWidth)
                                    ? (baseLeft + baseWidth - tileWidth - cx)
                                    : tileWidth;
                            g.setClip(cx, cy, drawWidth, tileHeight);
                            g.drawImage(img,
                                    cx - sourceOffsets[tileRows[rowIdx][2]][0],
                                    cy - sourceOffsets[tileRows[rowIdx][2]][1],
                                    0);
                            cx += drawWidth;
                        }
                        g.setClip(cx, cy, tileWidth, tileHeight);
                        g.drawImage(img,
                                cx - sourceOffsets[tileRows[rowIdx][3]][0],
                                cy - sourceOffsets[tileRows[rowIdx][3]][1],
                                0);
                        // A kind 0 row moves down by one tile height, so kind 0 rows above and
                        // below a kind 1 row become the top and bottom edges.
                        cy += tileHeight;
                        break;
                    // righe centrali ripetute: tile sinistro + tile centrali + tile destro
                    case 1:
                        // Fills downward to baseTop + baseHeight - tileHeight, and the last row is
                        // shortened by rowH just as columns are.
                        if (innerRows != 0)
                        {
                            for (int row = 0; row < innerRows; row++)
                            {
                                int rowX = baseLeft;
                                int rowH = (cy + tileHeight > baseTop + baseHeight - tileHeight)
                                        ? (baseTop + baseHeight - tileHeight - cy)
                                        : tileHeight;
                                g.setClip(rowX, cy, tileWidth, rowH);
                                g.drawImage(img,
                                        rowX - sourceOffsets[tileRows[rowIdx][1]][0],
                                        cy - sourceOffsets[tileRows[rowIdx][1]][1],
                                        0);
                                rowX += tileWidth;
                                
                                for (int j = 0; j < innerCols; j++)
                                {
                                    int innerDrawWidth = (rowX + tileWidth > baseLeft + baseWidth - tileWidth)
                                            ? (baseLeft + baseWidth - tileWidth - rowX)
                                            : tileWidth;
                                    g.setClip(rowX, cy, innerDrawWidth, rowH);
                                    g.drawImage(img,
                                            rowX - sourceOffsets[tileRows[rowIdx][2]][0],
                                            cy - sourceOffsets[tileRows[rowIdx][2]][1],
                                            0);
                                    rowX += innerDrawWidth;
                                }
                                g.setClip(rowX, cy, tileWidth, rowH);
                                g.drawImage(img,
                                        rowX - sourceOffsets[tileRows[rowIdx][3]][0],
                                        cy - sourceOffsets[tileRows[rowIdx][3]][1],
                                        0);
                                cy += rowH;
                            }
                        }
                        break;
                }
            }
            // Restores the full 176x208 clip after the tile clipping.
            g.setClip(0, 0, 176, 208);
            if (cornerImageId != -1)
            {
                Image cornerImg = (Image) ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(cornerImageId >> 24, cornerImageId & 0x00FFFFFF));

                // Each case draws one quarter of the corner image, so that it meets the inner
                // corner of the frame: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Any
                // other value draws nothing.
                switch (cornerAnchor)
                {
                    case 0:
                        g.drawRegion(cornerImg, 0, cornerImg.getHeight() / 2,
                                cornerImg.getWidth() / 2, cornerImg.getHeight() / 2,
                                Sprite.TRANS_NONE,
                                baseLeft + (tileWidth - cornerImg.getWidth() / 2),
                                baseTop + (tileHeight - cornerImg.getHeight() / 2),
                                0);
                        break;
                    case 1:
                        g.drawRegion(cornerImg, cornerImg.getWidth() / 2, cornerImg.getHeight() / 2,
                                cornerImg.getWidth() / 2, cornerImg.getHeight() / 2,
                                Sprite.TRANS_NONE,
                                baseLeft + (baseWidth - tileWidth),
                                baseTop + (tileHeight - cornerImg.getHeight() / 2),
                                0);
                        break;
                    case 2:
                        g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth() / 2, cornerImg.getHeight() / 2,
                                Sprite.TRANS_NONE,
                                baseLeft + (tileWidth - cornerImg.getWidth() / 2),
                                baseTop + (baseHeight - tileHeight),
                                0);
                        break;
                    case 3:
                        g.drawRegion(cornerImg, cornerImg.getWidth() / 2, 0,
                                cornerImg.getWidth() / 2, cornerImg.getHeight() / 2,
                                Sprite.TRANS_NONE,
                                baseLeft + (baseWidth - tileWidth),
                                baseTop + (baseHeight - tileHeight),
                                0);
                        break;
                }
            }
        }
        else if (img != null)
        {
            // Here the tiles start at the screen origin rather than at baseLeft and baseTop.
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            // Adds one tile so a partial last tile still covers the width. Example: baseWidth 176,
            // image width 32 gives 6 columns, or 192 px.
            int tilesX = baseWidth / imgWidth + 1;
            int tilesY = baseHeight / imgHeight + 1;

            for (int gridY = 0; gridY < tilesY; gridY++)
            {
                for (int gridX = 0; gridX < tilesX; gridX++)
                    g.drawImage(img, gridX * imgWidth, gridY * imgHeight,
                            0);
            }
        }
    }

    /**
     * Never takes keys or actions, so these always return false.
     */
    public final boolean handleKey(int keyCode)
    {
        return false;
    }

    public final boolean handleAction(int action)
    {
        return false;
    }
}
