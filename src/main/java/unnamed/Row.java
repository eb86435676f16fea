/*
 * Paints one row: a productSprite frame at the left edge, an "x" count when count is 0 or more,
 * and a price label with a cached image when that image exists. The setters only store the values
 * and positions that paint reads. labelX and iconX are measured from baseLeft.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Row extends GameScreen3 implements GameData
{
   /**
    * Drawn as "x" plus the number; a negative value hides it.
    */
   int count = 0;
   private int iconFrame = 0;
   private int textOffset = 0;
   /**
    * Split like Frames.imageRef: the top 8 bits are the group and the low 24 bits the item.
    */
   private int imageRef = 0;
   private int price = 0;
   private int labelX = 0;
   private int iconX = 0;
    
   public Row(final int id, final Host host) {
      super(id, host);
   }
   
   public final void setY(final int baseTop) {
      // Only the top varies; the left edge is always 6.
      this.baseLeft = 6; 
      super.baseTop = baseTop;
   }

   public final void setIconAndOffset(final int textOffset, final int iconFrame) {
      this.textOffset = textOffset;
      this.iconFrame = iconFrame;
   }

   public final void setLabelAndImage(final int price, final int imageRef, final int labelX, final int iconX) {
      this.imageRef = imageRef;
      this.price = price;
      this.labelX = labelX;
      this.iconX = iconX;
   }

   public final void paint(final Graphics graphics) {
      super.paint(graphics);
      // iconFrame selects the frame of the leading icon.
      GameScreen4.productSprite.setFrame(this.iconFrame);
      GameScreen4.productSprite.setPosition(this.baseLeft + 2, this.baseTop + (this.baseHeight - GameScreen4.productSprite.boxHeight) / 2);
      GameScreen4.productSprite.paint(graphics);
      if (this.count >= 0) {
         // Text y is the bottom minus half the spare height, so baseHeight 20 with font height 12
         // gives baseTop + 16. The count starts 14 pixels past baseLeft plus textOffset.
         BitmapFont.getInstance(-1).drawText(graphics, 0, "x" + this.count, this.baseLeft + this.textOffset + 2 + 12, this.baseTop + this.baseHeight - (this.baseHeight - BitmapFont.getInstance(-1).getHeight(0)) / 2, 0);
      }
      final Image image;
      // Price and image are drawn only for a non-null cache entry; the image is centred vertically
      // and shifted down 1 pixel.
      if ((image = (Image)ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(this.imageRef >> 24, this.imageRef & 0xFFFFFF))) != null) {
         BitmapFont.getInstance(-1).drawText(graphics, 0, GameScreen4.formatMoney(this.price), this.baseLeft + this.labelX, this.baseTop + this.baseHeight - (this.baseHeight - BitmapFont.getInstance(-1).getHeight(0)) / 2, 1);
         graphics.drawImage(image, this.baseLeft + this.iconX, this.baseTop + (this.baseHeight - image.getHeight()) / 2 + 1, 0);
      }
   }

}
