/*
 * Rewrites colours inside the PLTE chunk of PNG bytes held in memory and recomputes that chunk's
 * CRC-32, leaving the other chunks untouched. patchPalette walks the chunks and calls crc32, which
 * builds its lookup table on first use and keeps it in a static field.
 */
package game;

import java.util.Random;

public final class PaletteChunkPatcher {
   private static int[] crcTable;

   static {
      new Random();
   }

   // Replaces palette entries in the PLTE chunk of PNG data and updates the chunk CRC.
   public static boolean patchPalette(byte[] png, short[][] entries) {
      // Skips the 8-byte signature. Each chunk is a 4-byte big-endian length, a 4-byte type, the
      // data and a 4-byte CRC.
      int pos = 8;

      while(pos < png.length) {
         int length = ((png[pos] & 255) << 24) + ((png[pos + 1] & 255) << 16) + ((png[pos + 2] & 255) << 8) + (png[pos + 3] & 255);
         if(png[pos + 4] == 80 && png[pos + 5] == 76 && png[pos + 6] == 84 && png[pos + 7] == 69) {
            int dataStart = pos + 8;

            // Each entry is {palette index, red, green, blue}, so index 2 is written at dataStart
            // + 6.
            for(int index = 0; index < entries.length; ++index) {
               int entry = dataStart + entries[index][0] * 3;
               png[entry] = (byte)(entries[index][1] & 255);
               png[entry + 1] = (byte)(entries[index][2] & 255);
               png[entry + 2] = (byte)(entries[index][3] & 255);
            }

            // The CRC covers the type and the data, so it starts at pos + 4 and runs for length +
            // 4 bytes. It is stored big-endian right after the data.
            long crc = crc32(png, pos + 4, length + 4);
            int crcPos = pos + 8 + length;
            png[crcPos] = (byte)((crc & ~0xffffffL) >> 24);
            png[crcPos + 1] = (byte)((crc & 16711680L) >> 16);
            png[crcPos + 2] = (byte)((crc & 65280L) >> 8);
            png[crcPos + 3] = (byte)(crc & 255L);
            return true;
         }

         pos = pos + 8 + length + 4;
      }

      // Reached when no PLTE chunk appears before the end of the array.
      return false;
   }

   private static long crc32(byte[] data, int offset, int length) {
      if(crcTable == null) {
         crcTable = new int[256];

         for(int index = 0; index < 256; ++index) {
            int value = index;
            int bit = 8;

            while(--bit >= 0) {
               if((value & 1) != 0) {
                  value = 0xedb88320 ^ value >>> 1;
               } else {
                  value >>>= 1;
               }
            }

            crcTable[index] = value;
         }
      }

      int crc = -1;

      while(--length >= 0) {
         crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return ~crc & 4294967295L;
   }
}
