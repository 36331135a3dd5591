/*
 * Serves game files from the jar root through one shared instance, created on first use. loadBytes
 * reads a resource fully into a byte array and loadImage builds an image. Both return null for a
 * missing resource or on any exception.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's files from the jar root. A missing or unreadable file gives null.
 */
public final class Assets
{
  private static Assets instance;

  public static final Assets getInstance()
  {
    if (instance == null) {
      instance = new Assets();
    }
    return instance;
  }

  public final byte[] loadBytes(String name)
  {
    try {
      InputStream in = getClass().getResourceAsStream("/" + name);
      if (in == null) {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      // Reads in 1024-byte chunks until read returns 0 or -1, so an empty resource gives an empty
      // array rather than null.
      while ((count = in.read(buffer)) > 0) {
        out.write(buffer, 0, count);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  public final Image loadImage(String name)
  {
    try {
      return Image.createImage("/" + name);
    } catch (Exception e) {
      return null;
    }
  }
}
