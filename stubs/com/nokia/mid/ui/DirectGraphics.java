// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members the game calls. Pixels are drawn through an RGB image, since the emulator's drawRGB
// ignores clip and translate.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private Graphics graphics;

  DirectGraphics(Graphics graphics)
  {
    this.graphics = graphics;
  }

  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
  {
    // Other formats draw nothing here; Nokia's class draws more formats.
    if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0) {
      return;
    }
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        int pixel = pixels[offset + row * scanlength + column] & 0xffff;
        int alpha = transparency ? (pixel >> 12) & 15 : 15;
        int color = ((alpha * 17) << 24) | ((((pixel >> 8) & 15) * 17) << 16) | ((((pixel >> 4) & 15) * 17) << 8) | ((pixel & 15) * 17);
        int target = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - column : column;
        argb[row * width + target] = color;
      }
    }
    this.graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
  }
}
