/*
 * Keeps a table of frame rectangles cut from one cached image and paints the current rectangle at
 * the widget's base position. setFrames supplies the image reference and the rectangles. setFrame
 * picks the current rectangle and, when centred, offsets it inside the frame 0 box. paint reads
 * that shared state on every call, so setFrames must run before setFrame or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frames extends Widget {
   /**
    * Each row is {source x, source y, width, height} in the cached image, as read by paint and the
    * size getters.
    */
   public int[][] frames;
   public int frame;
   public int frameCount;
   /**
    * The top 8 bits select the cache group and the low 24 bits the item, as paint splits them; -1
    * makes paint draw nothing.
    */
   private int imageRef;
   public boolean loop = false;
   public long frameTime;
   public long elapsed = 0L;
   public int transform;
   public int boxWidth = 0;
   public int boxHeight = 0;
   public int offsetX = 0;
   public int offsetY = 0;
   public boolean centered;
   public int repeatCount;
   public byte[] frameData;
   
   public Frames(final boolean loop) {
      super(-1);
      this.transform = 0;
      this.loop = loop;
      this.repeatCount = 0;
      this.centered = true;
   }

   /**
    * Copies the first four values of each frame row and the frameData bytes into new arrays, plus
    * the image reference, base geometry, box, loop, frame time, transform and centring flag. The
    * current frame, offsets, elapsed time and repeat count keep their initial zero values.
    */
   public Frames(final Frames source, final int unused) {
      super(-1);
      this.frameCount = source.frameCount;
      this.frames = new int[this.frameCount][];
      for (int i = 0; i < this.frameCount; i++) {
         this.frames[i] = new int[4];
         for (int j = 0; j < 4; j++) {
            this.frames[i][j] = source.frames[i][j];
         }
      }
      if (source.frameData != null) {
         this.frameData = new byte[source.frameData.length];
         for (int i = 0; i < source.frameData.length; i++) {
            this.frameData[i] = source.frameData[i];
         }
      }
      this.imageRef = source.imageRef;
      this.baseLeft = source.baseLeft;
      this.baseTop = source.baseTop;
      this.baseWidth = source.baseWidth;
      this.baseHeight = source.baseHeight;
      this.loop = source.loop;
      this.boxHeight = source.boxHeight;
      this.boxWidth = source.boxWidth;
      this.frameTime = source.frameTime;
      this.transform = source.transform;
      this.centered = source.centered;
   }

   /**
    * Stores the given array itself, not a copy, and takes the box size from frame 0, so the array
    * must hold at least one row. Offsets and the current frame stay as they were until the next
    * setFrame.
    */
   public final void setFrames(final int imageRef, final int[][] frames) {
      if (this.frames != null) {
         this.frames = null;
      }
      this.imageRef = imageRef;
      this.frameCount = frames.length;
      this.frames = frames;
      this.boxWidth = frames[0][2];
      this.boxHeight = frames[0][3];
   }

   public final void setPosition(final int baseLeft, final int baseTop) {
      this.baseLeft = baseLeft;
      this.baseTop = baseTop;
   }

   public final void reset() {
   }

   public final void update() {
   }

   public final void setFrame(int frame) {
      // Out-of-range frames are ignored. When centred is false, the offsets of the previous frame
      // stay.
      if (frame < 0 || frame > this.frames.length - 1) {
         return;
      }
      this.frame = frame;
      if (!this.centered) {
         return;
      }
      // Centres a smaller frame in the frame 0 box; boxWidth 20 and frame width 12 give offsetX 4.
      this.offsetX = (this.boxWidth - this.frames[frame][2]) / 2;
      this.offsetY = (this.boxHeight - this.frames[frame][3]) / 2;
   }

   /**
    * An index past the last frame returns -1; a negative index is not checked and throws
    * ArrayIndexOutOfBoundsException.
    */
   public final int getFrameHeight(final int index) {
      if (index > this.frames.length - 1) {
         return -1;
      }
      return this.frames[index][3];
   }

   public final int getFrameWidth(final int index) {
      if (index > this.frames.length - 1) {
         return -1;
      }
      return this.frames[index][2];
   }

   public final boolean handleKey(final int key) {
      return false;
   }

   public final boolean handleAction(final int action) {
      return false;
   }

   public final void paint(final Graphics graphics) {
      if (this.imageRef != -1) {
         final Image image = (Image)ResourceCache.cachedItems.elementAt(ResourceCache.findCacheIndex(this.imageRef >> 24, this.imageRef & 0xFFFFFF));
         if (this.frames != null && image != null) {
            // Both paths clip to the current frame's rectangle at the base position plus offset,
            // then reset the clip to the full 176 by 208 area, replacing any clip set before.
            if (this.transform != 0) {
               graphics.setClip(this.baseLeft + this.offsetX, this.baseTop + this.offsetY, this.frames[this.frame][2], this.frames[this.frame][3]);
               // transform is the drawRegion transform: 2 (TRANS_MIRROR) for the right-hand turret slots.
               graphics.drawRegion(image, this.frames[this.frame][0], this.frames[this.frame][1], this.frames[this.frame][2], this.frames[this.frame][3], this.transform, this.baseLeft + this.offsetX, this.baseTop + this.offsetY, 0);
               graphics.setClip(0, 0, 176, 208);
               return;
            }
            // Without a transform the whole image is drawn shifted by the frame's source corner,
            // so only that frame falls inside the clip. A frame at source (32, 0) with base (50,
            // 60) and no offset draws the image at (18, 60), which puts source x 32 at x 50.
            graphics.setClip(this.baseLeft + this.offsetX, this.baseTop + this.offsetY, this.frames[this.frame][2], this.frames[this.frame][3]);
            graphics.drawImage(image, this.baseLeft - this.frames[this.frame][0] + this.offsetX, this.baseTop - this.frames[this.frame][1] + this.offsetY, 0);
            graphics.setClip(0, 0, 176, 208);
         }
         else {
            // Reached when frames is still null or the cached entry is null; nothing is drawn.
            System.out.println("Frames: " + this.frames + " tiledAnimation: " + image);
         }
      }
   }
}
