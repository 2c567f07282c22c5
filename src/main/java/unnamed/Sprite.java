/*
 * Animated multi-part sprites. loadSpriteData fills static per-type tables from
 * /sprite/<name>.bin: frameParts and frameBounds per frame, and animFrames and frameCounts per
 * animation; the outer arrays need a slot per type before it runs. An instance copies its current
 * animation's frame ids into frames and steps frameIndex by each frame's delay through
 * advanceFrame or loopFrame. After each step it recomputes bounds with its flips. draw paints the
 * current frame's parts from main.Game.images relative to TileMap.viewX and viewY.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

   private byte     mode      = 0;
   public int       frameIndex;

   private int      tickCounter;
   public byte      priority;
   public byte      layer;
   public int       posX;
   public int       posY;
   public int       bodyWidth;
   public int       bodyHeight;
   private boolean  active;
   public boolean   visible;
   public int       spriteType;
   public int       animation;
   public boolean   flipX;
   public boolean   flipY;
   public byte      flags;

   // frame ids of the current animation
   private int[]    frames;
   public Sprite    parent;

   private int      startFrame;
   public Sprite[]  children;
   public boolean[] enabledFlags;

   public byte[]    tags;
   public short[]   offsets;
   public int[]     indices;

   // result bounds
   private short[]  bounds = new short[8];
   /**
    * Per type and frame, groups of four shorts: image index, flip flags, x offset, y offset.
    */
   public static short[][][] frameParts;
   /**
    * Per type, eight bytes per frame id starting at id << 3: box one, then box two, each as minX,
    * minY, maxX, maxY.
    */
   public static byte[][] frameBounds;
   /**
    * Per type and animation, two bytes per frame: the frame id, then its delay.
    */
   public static byte[][][] animFrames;
   public static short[][] frameCounts;

   // movement
   public int velocityX;
   public int velocityY;
   private static Image frameImage;

   /**
    * Only object names that also appear in ResourceNames.assetNames are loaded, into the slot of
    * their asset index.
    */
   public static void loadAll() {
      for (int index = 0; index < TileMap.objectNames.length; index++) {
         String name = TileMap.objectNames[index];
         int spriteType;
         if ((spriteType = findSpriteType(name)) != -1) {
            loadSpriteData((new StringBuffer("/sprite/")).append(name).append(".bin").toString(), spriteType);
         }
      }

   }

   /**
    * The first exact match wins; returns -1 when there is none.
    */
   public static int findSpriteType(String name) {
      for (int index = 0; index < ResourceNames.assetNames.length; index++) {
         if (ResourceNames.assetNames[index].equals(name)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * startFrame is still 0 here, so a new sprite starts on frame 0 of animation 0; move adds to
    * the zero position, which places the sprite at posX, posY.
    */
   public Sprite(int spriteType, int posX, int posY, byte layer) {
      try {
         this.frames = new int[frameCounts[spriteType][0]];
         this.fillFrames(spriteType, this.startFrame, this.frames);
         this.active = true;
         this.visible = true;
         this.spriteType = spriteType;
         this.layer = layer;
         this.setBodySize(0, 0);
         this.move(posX, posY);
         this.updateBounds(this.spriteType, this.flipX, this.flipY);
      } catch (Exception exception) {
         System.err.println((new StringBuffer("初始化精灵出错 the spriteType is:::")).append(spriteType).toString());
         System.out.println((new StringBuffer("The length is::")).append(frameCounts.length).toString());
         System.out.println((new StringBuffer("ANIM_FRAME_SUM[spriteType][0]:::")).append(frameCounts[spriteType][0]).toString());
         exception.printStackTrace();
      }

   }

   /**
    * Swaps in place and returns the same array.
    */
   private static short[] swap(short[] values, int first, int second) {
      short temp = values[first];
      values[first] = values[second];
      values[second] = temp;
      return values;
   }

   public final void setBodySize(int bodyWidth, int bodyHeight) {
      this.bodyWidth = bodyWidth;
      this.bodyHeight = bodyHeight;
   }

   /**
    * Box 1 reads the first box (entries 0-3), any other value the second box (entries 4-7); each
    * box is minX, minY, maxX, maxY.
    */
   public final int getMinX(int box) {
      return this.bounds[box == 1 ? 0 : 4];
   }

   public final int getWidth(int box) {
      return Math.abs(this.bounds[box == 1 ? 2 : 6] - this.bounds[box == 1 ? 0 : 4]);
   }

   public final int getMinY(int box) {
      return this.bounds[box == 1 ? 1 : 5];
   }

   public final int getHeight(int box) {
      return Math.abs(this.bounds[box == 1 ? 3 : 7] - this.bounds[box == 1 ? 1 : 5]);
   }

   /**
    * The stream holds an unsigned frame count, then per frame a part count, four shorts per part
    * and eight bound bytes. Then comes an unsigned animation count, and per animation an unsigned
    * frame count and two bytes per frame. An error inside one frame's record is swallowed and
    * reading continues with the next frame.
    */
   public static void loadSpriteData(String path, int spriteType) {
      try {
         main.Game.inputStream = "".getClass().getResourceAsStream(path);
         main.Game.dataStream = new DataInputStream(main.Game.inputStream);
         // 读取帧的模块数量
         int modCount = main.Game.dataStream.readByte();
         if (modCount < 0) {
            modCount += 256;
         }
         frameBounds[spriteType] = new byte[modCount << 3];
         frameParts[spriteType] = new short[modCount][];

         // 遍历所有模块
         for (int moduleIndex = 0; moduleIndex < modCount; moduleIndex++) {
            try {
               // 读取部件数量
               byte partCount = main.Game.dataStream.readByte();

               int partPackageNum = partCount << 2;
               int boundsOffset = moduleIndex << 3;
               frameParts[spriteType][moduleIndex] = new short[partPackageNum];
               readShorts(main.Game.dataStream, frameParts[spriteType][moduleIndex], 0, partPackageNum);
               readBytes(main.Game.dataStream, frameBounds[spriteType], boundsOffset, 8);
            } catch (Exception ignored) {
            }

         }

         // 读取动画数量
         int animCount = main.Game.dataStream.readUnsignedByte();
         animFrames[spriteType] = new byte[animCount][];
         frameCounts[spriteType] = new short[animCount];
         // 遍历动画
         for (int animIndex = 0; animIndex < animCount; animIndex++) {
            // 读取动画帧数量
            short frameTotal = (short) main.Game.dataStream.readUnsignedByte();
            int animArrayLength = frameTotal << 1;
            frameCounts[spriteType][animIndex] = frameTotal;
            animFrames[spriteType][animIndex] = new byte[animArrayLength];
            readBytes(main.Game.dataStream, animFrames[spriteType][animIndex], 0, animArrayLength);
         }

         main.Game.dataStream.close();
      } catch (Exception exception) {
         System.out.println("the type is ".concat(String.valueOf(spriteType)));
         exception.printStackTrace();
      }

   }

   /**
    * Copies the even bytes of the animation's entry, which are the frame ids; animation must be in
    * range, because the loop bound already indexes with it.
    */
   private void fillFrames(int spriteType, int animation, int[] target) {
      for (int frame = 0; frame < frameCounts[spriteType][animation]; ++frame) {
         target[frame] = animation >= 0 && animation < frameCounts[spriteType].length ? (frame >= 0 && frame < frameCounts[spriteType][animation] ? animFrames[spriteType][animation][frame << 1] : -1) : -1;
      }

   }

   private static int readShorts(DataInputStream stream, short[] values, int offset, int length) {
      try {
         for (int idx = 0; idx < length; idx += 1) {
            values[idx + 0] = stream.readShort();
         }
         return length;
      } catch (Exception exception) {
         return -1;
      }
   }

   private static int readBytes(DataInputStream stream, byte[] values, int offset, int length) {
      try {
         for (int idx = 0; idx < length; idx += 1) {
            values[offset + idx] = stream.readByte();
         }
         return length;
      } catch (Exception exception) {
         return -1;
      }
   }

   /**
    * Negating one axis and swapping its min and max keeps min at most max: minX -5 and maxX 10
    * flip to 5 and -10, then swap to -10 and 5. Bounds are reloaded from the table first, so flips
    * never accumulate.
    */
   private void updateBounds(int spriteType, boolean flipX, boolean flipY) {
      // 遍历静止的帧的边界值
      for (int boundIdx = 0; boundIdx < 8; boundIdx++) {
         this.bounds[boundIdx] = (short) frameBounds[spriteType][(this.frames[this.frameIndex] << 3) + boundIdx];
      }
      // 如果X轴颠倒
      if (flipX) {
         for (int boundIdx = 0; boundIdx < 8; boundIdx += 2) {
            this.bounds[boundIdx] = (short) -this.bounds[boundIdx];
         }

         this.bounds = swap(this.bounds, 0, 2);
         this.bounds = swap(this.bounds, 4, 6);
      }

      // 如果Y轴颠倒
      if (flipY) {
         for (int boundIdx = 1; boundIdx < 8; boundIdx += 2) {
            this.bounds[boundIdx] = (short) -this.bounds[boundIdx];
         }

         this.bounds = swap(this.bounds, 1, 3);
         this.bounds = swap(this.bounds, 5, 7);
      }

   }

   public final void move(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   /**
    * Adds the velocity once per call, so velocity is in pixels per call.
    */
   public final void applyVelocity() {
      this.posX += this.velocityX;
      this.posY += this.velocityY;
   }

   /**
    * Positions are screen-relative through the TileMap view. A flip mirrors each part's offset and
    * toggles its flip bit (1 horizontal, 2 vertical), so every part flips about the sprite origin.
    * Nothing is drawn while visible is false.
    */
   public final void draw(Graphics graphics) {
      try {
         int drawX = 0;
         int drawY = 0;
         int partX = 0;
         int partY = 0;
         int width = 0;
         int height = 0;
         short[] parts = frameParts[this.spriteType][this.frames[this.frameIndex]];
         for (int itemOffset = 0; itemOffset < parts.length; itemOffset += 4) {
            int itemFlags = parts[itemOffset + 1];
            frameImage = main.Game.images[this.spriteType][parts[itemOffset]];
            if (this.visible) {
               drawX = this.posX - TileMap.viewX;
               drawY = this.posY - TileMap.viewY;
               width = frameImage.getWidth();
               height = frameImage.getHeight();
               if (this.flipX) {
                  partX = drawX - parts[itemOffset + 2];
                  itemFlags ^= 1;
               } else {
                  partX = drawX + parts[itemOffset + 2];
               }

               if (this.flipY) {
                  partY = drawY - parts[itemOffset + 3];
                  itemFlags ^= 2;
               } else {
                  partY = drawY + parts[itemOffset + 3];
               }

               // A mirrored part is anchored at its far edge, so it moves back by its size; with
               // bit 4 the axes are exchanged, so height corrects x and width corrects y.
               if ((itemFlags & 4) != 0) {
                  drawX = partX;
                  if ((itemFlags & 1) == 0) {
                     drawX = partX - height;
                  }
                  drawY = partY;
                  if ((itemFlags & 2) != 0) {
                     drawY = partY - width;
                  }
               } else {
                  drawX = partX;
                  if ((itemFlags & 1) != 0) {
                     drawX = partX - width;
                  }
                  drawY = partY;
                  if ((itemFlags & 2) != 0) {
                     drawY = partY - height;
                  }
               }

               // Maps the part flags to the javax.microedition.lcdui.game.Sprite TRANS_ constants:
               // horizontal flip 1 becomes TRANS_MIRROR (2) and vertical flip 2 becomes
               // TRANS_MIRROR_ROT180 (1).
               switch (itemFlags) {
                  case 0:
                     itemFlags = 0;
                     break;
                  case 1:
                     itemFlags = 2;
                     break;
                  case 2:
                     itemFlags = 1;
                     break;
                  case 3:
                     itemFlags = 3;
                     break;
                  case 4:
                     itemFlags = 5;
                     break;
                  case 5:
                     itemFlags = 4;
                     break;
                  case 6:
                     itemFlags = 7;
                     break;
                  case 7:
                     itemFlags = 6;
               }

               if (itemFlags == 0) {
                  graphics.drawRegion(frameImage, 0, 0, width, height, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
               } else {
                  graphics.drawRegion(frameImage, 0, 0, width, height, itemFlags, drawX, drawY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      } catch (Exception exception) {
         System.out.println((new StringBuffer("The sprite type is:")).append(ResourceNames.assetNames[this.spriteType]).toString());
         exception.printStackTrace();
      }

   }

   /**
    * The counter must exceed delay, so a delay of 2 changes frame on every third call. The counter
    * is shared across frames and is not reset by setAnimation.
    */
   private boolean isFrameDue(int delay) {
      tickCounter += 1;
      if (tickCounter > delay) {
         tickCounter = 0;
         return true;
      }
      return false;
   }

   // set animation
   public final void setAnimation(int animation, int startFrame) {
      // startFrame must be below the new animation's frame count; bounds are refreshed at once so
      // collision checks see the new frame.
      this.frames = new int[frameCounts[this.spriteType][animation]];
      this.fillFrames(this.spriteType, animation, this.frames);
      this.startFrame = startFrame;
      this.animation = animation;
      this.frameIndex = startFrame;
      this.updateBounds(this.spriteType, this.flipX, this.flipY);
   }

   /**
    * Plays once: holds the last frame and returns true each time its delay elapses there, false
    * otherwise.
    */
   public final boolean advanceFrame() {
      if (this.active && isFrameDue(getFrameDelay(animation, this.frameIndex))) {
         // 播放到最后一帧
         if (this.frameIndex >= this.frames.length - 1) {
            // 到达最后一帧
            this.frameIndex = this.frames.length - 1;
            return true;
         }
         this.frameIndex += 1;
      }
      this.updateBounds(this.spriteType, this.flipX, this.flipY);
      return false;
   }

   /**
    * Wraps to frame 0, not startFrame: a three-frame animation runs 0, 1, 2, 0.
    */
   public final void loopFrame() {
      if (this.active && isFrameDue(getFrameDelay(this.animation, this.frameIndex))) {
         this.frameIndex += 1;
         if (this.frameIndex >= this.frames.length) {
            this.frameIndex = 0;
         }
      }
      this.updateBounds(this.spriteType, this.flipX, this.flipY);
   }

   /**
    * The odd byte of the frame's pair is its delay.
    */
   private int getFrameDelay(int animation, int frameIndex) {
      return animFrames[this.spriteType][animation][(frameIndex << 1) + 1];
   }

   /**
    * A positive shift opens shift null slots at index; a negative one removes -shift entries from
    * index, so length 5, index 1, shift -2 keeps entries 0, 3 and 4.
    */
   public static final Sprite[] shiftArray(Sprite[] sprites, int index, int shift) {
      int length = sprites.length;
      Sprite[] dst = new Sprite[length + shift];
      System.arraycopy(sprites, 0, dst, 0, index);
      if (shift > 0) {
         System.arraycopy(sprites, index, dst, index + shift, length - index);
      } else {
         System.arraycopy(sprites, index - shift, dst, index, length + shift - index);
      }
      return dst;
   }

   public static final Sprite create(int spriteType, int posX, int posY, byte layer) {
      return new Sprite(spriteType, posX, posY, layer);
   }

}
