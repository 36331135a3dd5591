/*
 * Loads a run-length-encoded tile sprite from a byte array and draws tiles, frames and timed
 * animations through the DirectGraphics pixel API. Tiles are decoded on demand, with the current
 * palette, into one shared pixelCache of ARGB 4444 pixels. cacheOffsets records where each tile
 * and palette pair sits, so later draws reuse it. Frames are lists of tiles placed at signed
 * offsets, and animations are lists of frames with durations. drawAnimation picks the step for a
 * given time, drawFrame lays out that frame's tiles, and renderTile decodes and blits each tile.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class PalettedSprite {
   public int bufferSize;
   private int currentFrame;
   public short[] pixelCache = null;
   private short[] drawBuffer;
   /**
    * Indexed by tileCount * palette + tile. A value of -1 means the tile is not yet decoded for
    * that palette; any other value is the start of its pixels in pixelCache.
    */
   public int[] cacheOffsets;
   /**
    * End of the decoded pixels in pixelCache, where the next tile will be decoded.
    */
   public int cacheUsed;
   public short[] palettes;
   public int[] tileOffsets;
   public byte[] tileData;
   public byte runShift;
   /**
    * Selects the colour from the low bits of a tile byte; the high runBits bits hold the run
    * length minus one.
    */
   public int colorMask;
   public int colorCount;
   public int runBits;
   /**
    * Number of copies of each colour kept in palettes, which is 2 to the power runBits and equals
    * the longest run.
    */
   public int colorRepeat;
   public byte[] rawPalettes = null;
   public byte paletteCount;
   public byte currentPalette = 0;
   public int tileCount;
   public byte[] tileSizes;
   /**
    * End byte index of each frame in frameData, with entry 0 set to 0. Each frame entry is three
    * bytes: tile, signed x offset, signed y offset.
    */
   public short[] frameOffsets;
   public byte[] frameData;
   /**
    * Same layout for animations. Each step is three bytes: frame, duration in 10 ms ticks, flags.
    */
   public short[] animationOffsets;
   public byte[] animationData;
   public int[] animationDurations;
   public short animationCount;
   /**
    * Set by findAnimationStep, together with animationStep: true when a non-looping animation has
    * run past its end.
    */
   public boolean animationFinished;
   public int animationStep;
   public boolean hidden = false;

   /**
    * Linear scan that returns the first matching index, or -1.
    */
   private static int indexOf(int[] values, int value) {
      for(int index = 0; index < values.length; ++index) {
         if(values[index] == value) {
            return index;
         }
      }

      return -1;
   }

   public PalettedSprite(byte[] data, int minBufferSize) {
      this(data, null, false, minBufferSize);
   }

   /**
    * Parses the format in this order: one skipped byte, the tile count, a width byte and a height
    * byte per tile, the palette count, the colour count, the run bits, the palettes, the tile data
    * length, the tile start offsets, the tile data, the frame end offsets and frame data, then the
    * animation end offsets and animation data. All multi-byte values are big-endian. When
    * paletteIds is given, it chooses which stored palettes are kept and in which slot.
    * keepRawPalettes keeps a copy of the bytes of every stored palette.
    */
   public PalettedSprite(byte[] data, int[] paletteIds, boolean keepRawPalettes, int minBufferSize) {
      int pos = 0;
      int maxTileArea = 0;
      pos++;
      short tiles = readShort(data, pos);
      pos += 2;
      this.tileSizes = new byte[tiles << 1];

      for(int tile = 0; tile < tiles; ++tile) {
         this.tileSizes[tile << 1] = data[pos++];
         this.tileSizes[(tile << 1) + 1] = data[pos++];
         int area = (this.tileSizes[tile << 1] & 255) * (this.tileSizes[(tile << 1) + 1] & 255);
         if(area > maxTileArea) {
            maxTileArea = area;
         }
      }

      this.tileCount = tiles;
      byte storedPalettes = data[pos++];
      this.colorCount = data[pos++] & 255;
      this.runBits = data[pos++] & 255;
      // With runBits 3 this gives 2 << 2 = 8 copies per colour. With runBits 0 every run is one
      // pixel, so one copy is enough.
      this.colorRepeat = this.runBits == 0?1:2 << this.runBits - 1;
      if(paletteIds != null) {
         this.paletteCount = (byte)paletteIds.length;
      } else {
         this.paletteCount = storedPalettes;
      }

      // each color is stored colorRepeat times so a run can be copied in one go
      this.palettes = new short[this.paletteCount * this.colorCount * this.colorRepeat];
      int paletteStart = pos;
      int loaded = 0;
      if(paletteIds != null) {
         for(int palette = 0; palette < storedPalettes; ++palette) {
            int slot;
            // The slot is the palette's position in paletteIds, and unlisted stored palettes are
            // skipped. Because indexOf returns the first match, a repeated id leaves its later
            // slot all zero, as does an id with no stored palette.
            if((slot = indexOf(paletteIds, palette)) != -1) {
               for(int color = 0; color < this.colorCount; ++color) {
                  short value = readShort(data, pos);
                  pos += 2;

                  for(int repeat = 0; repeat < this.colorRepeat; ++repeat) {
                     this.palettes[this.colorRepeat * this.colorCount * slot + this.colorRepeat * color + repeat] = value;
                  }
               }
            } else {
               // Skips two bytes per colour.
               pos += this.colorCount << 1;
            }
         }
      } else {
         for(int palette = 0; palette < storedPalettes; ++palette) {
            for(int color = 0; color < this.colorCount; ++color) {
               short value = readShort(data, pos);
               pos += 2;

               for(int repeat = 0; repeat < this.colorRepeat; ++repeat) {
                  this.palettes[this.colorRepeat * this.colorCount * loaded + this.colorRepeat * color + repeat] = value;
               }
            }

            ++loaded;
         }
      }

      if(keepRawPalettes) {
         this.rawPalettes = new byte[storedPalettes * (this.colorCount << 1)];
         System.arraycopy(data, paletteStart, this.rawPalettes, 0, storedPalettes * (this.colorCount << 1));
      }

      this.cacheOffsets = new int[tiles * this.paletteCount];
      this.resetCache();
      int dataLength = readInt(data, pos);
      pos += 4;
      this.tileOffsets = new int[tiles + 1];

      for(int tile = 0; tile < tiles; ++tile) {
         this.tileOffsets[tile] = readInt(data, pos);
         pos += 4;
      }

      // The extra end entry lets renderTile read tile t's bytes from tileOffsets[t] up to
      // tileOffsets[t + 1].
      this.tileOffsets[tiles] = dataLength;
      this.tileData = new byte[dataLength];

      for(int index = 0; index < dataLength; ++index) {
         this.tileData[index] = data[pos++];
      }

      // With runBits 3, runShift is 5 and colorMask is 31, so byte 69 decodes as colour 5 with a
      // run of (69 >>> 5) + 1 = 3 pixels.
      this.runShift = (byte)(8 - this.runBits);
      this.colorMask = 255 >>> this.runBits;
      short frames = readShort(data, pos);
      pos += 2;
      this.frameOffsets = new short[frames + 1];
      this.frameOffsets[0] = 0;

      for(int frame = 0; frame < frames; ++frame) {
         // Stored values are cumulative entry counts; multiplying by 3 turns them into byte
         // offsets, and the last one sizes frameData.
         this.frameOffsets[frame + 1] = (short)(readShort(data, pos) * 3);
         pos += 2;
      }

      this.frameData = new byte[this.frameOffsets[frames]];
      System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
      pos += this.frameData.length;
      this.animationCount = readShort(data, pos);
      pos += 2;
      this.animationOffsets = new short[this.animationCount + 1];
      this.animationOffsets[0] = 0;

      for(int animation = 0; animation < this.animationCount; ++animation) {
         this.animationOffsets[animation + 1] = (short)(readShort(data, pos) * 3);
         pos += 2;
      }

      this.animationData = new byte[this.animationOffsets[this.animationCount]];
      System.arraycopy(data, pos, this.animationData, 0, this.animationData.length);
      this.animationDurations = new int[this.animationOffsets.length - 1];

      // Steps of 4, 6 and 10 ticks sum to 20 ticks, which is 200 ms.
      for(int animation = 0; animation < this.animationDurations.length; ++animation) {
         this.animationDurations[animation] = 0;
         int steps = (this.animationOffsets[animation + 1] - this.animationOffsets[animation]) / 3;

         for(int step = 0; step < steps; ++step) {
            this.animationDurations[animation] += this.animationData[this.animationOffsets[animation] + step * 3 + 1] & 255;
         }
      }

      // At least the largest tile area, so any single tile fits once the cache has been reset.
      this.bufferSize = maxTileArea > minBufferSize?maxTileArea:minBufferSize;
      this.pixelCache = new short[this.bufferSize];
   }

   /**
    * Marks every tile as undecoded and reuses the cache from its start. It is called by the
    * constructor, when the cache fills and after a palette edit.
    */
   private void resetCache() {
      int length = this.cacheOffsets.length;

      for(int index = 0; index < length; ++index) {
         this.cacheOffsets[index] = -1;
      }

      this.cacheUsed = 0;
   }

   /**
    * Values at or above paletteCount leave the palette unchanged. Tiles decoded for other palettes
    * stay cached, because the cache index includes the palette.
    */
   public final void setPalette(int palette) {
      if(palette >= this.paletteCount) {
         return;
      }

      this.currentPalette = (byte)palette;
   }

   /**
    * Colors are given as 32-bit ARGB and compared after packing to 4444, so two colors that differ
    * only in their low nibbles match the same entry. Decoded tiles are dropped so they are drawn
    * in the new colors.
    */
   public final void replaceColor(int palette, int oldColor, int newColor) {
      short newPacked = packColor(newColor);
      short oldPacked = packColor(oldColor);

      for(int color = 0; color < this.colorCount; ++color) {
         // Only the first copy is compared, because every copy of a colour is written together.
         if(this.palettes[this.colorCount * this.colorRepeat * palette + this.colorRepeat * color] == oldPacked) {
            for(int repeat = 0; repeat < this.colorRepeat; ++repeat) {
               this.palettes[this.colorCount * this.colorRepeat * palette + this.colorRepeat * color + repeat] = newPacked;
            }
         }
      }

      this.resetCache();

   }

   private void renderTile(Graphics graphics, int tile, int x, int y, byte flip) {
      int width = this.tileSizes[tile << 1] & 255;
      int height = this.tileSizes[(tile << 1) + 1] & 255;
      int offset;
      if((offset = this.cacheOffsets[this.tileCount * this.currentPalette + tile]) == -1) {
         // decode the run-length tile into the pixel cache, starting over when it is full
         int cachePos = this.cacheUsed;
         // When the tile does not fit after cacheUsed, every cached tile is dropped and decoding
         // restarts at 0. A tile already cached for this palette is not decoded again.
         if(this.bufferSize - (cachePos + width * height) < 0) {
            this.resetCache();
            cachePos = 0;
         }

         this.cacheOffsets[this.tileCount * this.currentPalette + tile] = cachePos;
         offset = cachePos;

         for(int index = this.tileOffsets[tile]; index < this.tileOffsets[tile + 1]; ++index) {
            int colorIndex = this.colorMask & this.tileData[index];
            int run = ((this.tileData[index] & 255) >>> this.runShift) + 1;
            // Copies run consecutive copies of the colour in one call, which is why palettes
            // repeats each colour colorRepeat times. A run is at most 2 to the power runBits, so
            // it stays inside that colour's copies.
            System.arraycopy(this.palettes, this.currentPalette * this.colorRepeat * this.colorCount + colorIndex * this.colorRepeat, this.pixelCache, cachePos, run);
            cachePos += run;
         }

         this.cacheUsed = cachePos;
      }

      this.drawBuffer = this.pixelCache;
      int manipulation = 0;
      // Only a flip value of exactly 1 mirrors the tile; any other value draws it unflipped.
      if(flip == 1) {
         // horizontal flip
         manipulation = DirectGraphics.FLIP_HORIZONTAL;
      }

      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      // pixels are 16-bit ARGB 4444
      directGraphics.drawPixels(this.drawBuffer, true, offset, width, x, y, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }

   private int tileWidth(int tile) {
      return this.tileSizes[tile << 1] & 255;
   }

   private int tileHeight(int tile) {
      return this.tileSizes[(tile << 1) + 1] & 255;
   }

   /**
    * Measures from the leftmost offset to the furthest right edge over the frame's tiles. Tiles at
    * x offsets -4 (width 8) and 2 (width 10) give 12 - (-4) = 16. A negative frame gives 0.
    */
   public final int frameWidth(int frame) {
      if(frame < 0) {
         return 0;
      } else {
         int min = Integer.MAX_VALUE;
         int max = Integer.MIN_VALUE;

         for(int index = this.frameOffsets[frame]; index < this.frameOffsets[frame + 1]; index += 3) {
            byte offsetX = this.frameData[index + 1];
            int width = this.tileWidth(this.frameData[index] & 255);
            min = Math.min(min, offsetX);
            max = Math.max(max, offsetX + width);
         }

         return max - min;
      }
   }

   public final int frameHeight(int frame) {
      if(frame < 0) {
         return 0;
      } else {
         int min = Integer.MAX_VALUE;
         int max = Integer.MIN_VALUE;

         for(int index = this.frameOffsets[frame]; index < this.frameOffsets[frame + 1]; index += 3) {
            byte offsetY = this.frameData[index + 2];
            int height = this.tileHeight(this.frameData[index] & 255);
            min = Math.min(min, offsetY);
            max = Math.max(max, offsetY + height);
         }

         return max - min;
      }
   }

   public final void drawTile(Graphics graphics, int tile, int x, int y, byte flip) {
      if(!this.hidden) {
         this.renderTile(graphics, tile, x, y, flip);
      }
   }

   public final void drawFrame(Graphics graphics, int frame, int x, int y, byte flip) {
      this.currentFrame = frame;

      for(int index = this.frameOffsets[frame]; index < this.frameOffsets[frame + 1]; index += 3) {
         int tile = this.frameData[index] & 255;
         if(flip == 1) {
            // Mirrors the layout around x: a tile at offset 4 with width 10 is drawn from x - 14
            // to x - 4 instead of from x + 4 to x + 14.
            this.drawTile(graphics, tile, x - this.frameData[index + 1] - this.tileWidth(tile), y + this.frameData[index + 2], flip);
         } else {
            this.drawTile(graphics, tile, x + this.frameData[index + 1], y + this.frameData[index + 2], flip);
         }
      }

   }

   /**
    * The step's flags are XORed with the caller's, so a flipped step drawn with flags 1 comes out
    * unflipped. Returns the step index, or -1 once a non-looping animation has passed its total
    * duration; in that case its final frame is still drawn.
    */
   public final int drawAnimation(Graphics graphics, int animation, long time, int x, int y, byte flags, boolean loop) {
      int pos = this.findAnimationStep(animation, time, loop);
      byte stepFlags = (byte)(this.animationData[pos + 2] ^ flags);
      this.drawFrame(graphics, this.animationData[pos] & 255, x, y, stepFlags);
      this.currentFrame = this.animationData[pos] & 255;
      if(this.animationFinished) {
         return -1;
      } else {
         return this.animationStep;
      }
   }

   public final int frameAt(int step, int animation) {
      return this.animationData[this.animationOffsets[animation] + step * 3] & 255;
   }

   public final int getCurrentFrame() {
      if(this.currentFrame < 0) {
         return 0;
      } else {
         return this.currentFrame;
      }
   }

   public final void playAnimation(Graphics graphics, int animation, long time, int x, int y, boolean loop) {
      this.drawAnimation(graphics, animation, time, x, y, (byte)0, loop);
   }

   /**
    * Converts time to 10 ms ticks. A looping animation wraps by its total duration; otherwise the
    * ticks are clamped and animationFinished is set. It then walks the steps summing their
    * durations, and a step owns the ticks after its start up to and including its end. With
    * durations 5, 5, 5: ticks 5 stays on step 0, ticks 7 gives step 1, and ticks 15 reaches the
    * last step, 2. Returns that step's byte offset in animationData.
    */
   private int findAnimationStep(int animation, long time, boolean loop) {
      this.animationFinished = false;
      // step durations are counted in units of 10 ms
      long ticks = time / 10L;
      if(loop) {
         ticks %= this.animationDurations[animation];
      } else if(ticks >= this.animationDurations[animation]) {
         this.animationFinished = true;
         ticks = this.animationDurations[animation];
      }

      int elapsed = 0;
      int step = 0;

      while(elapsed < ticks) {
         elapsed += this.animationData[this.animationOffsets[animation] + step * 3 + 1] & 255;
         if(elapsed < ticks) {
            ++step;
         }
      }

      this.animationStep = step;
      return this.animationOffsets[animation] + step * 3;
   }

   /**
    * Reads a big-endian signed 16-bit value.
    */
   private static short readShort(byte[] data, int pos) {
      int high = (data[pos] & 255) << 8;
      int low = data[pos + 1] & 255;
      return (short)(high | low);
   }

   private static int readInt(byte[] data, int pos) {
      int byte0 = 0 + ((data[pos] & 255) << 24);
      int byte1 = (data[pos + 1] & 255) << 16;
      int byte2 = (data[pos + 2] & 255) << 8;
      int byte3 = data[pos + 3] & 255;
      return byte0 | byte1 | byte2 | byte3;
   }

   /**
    * Keeps the top nibble of each ARGB byte, so 0xFF336699 packs to 0xF369.
    */
   private static short packColor(int color) {
      short alpha = (short)((color >> 28 & 15) << 12);
      short red = (short)((color >> 20 & 15) << 8);
      short green = (short)((color >> 12 & 15) << 4);
      short blue = (short)(color >> 4 & 15);
      return (short)(alpha | red | green | blue);
   }
}
