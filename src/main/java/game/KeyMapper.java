/*
 * Delegates key-code-to-character mapping to the replaceable static charProvider.
 */
package game;

public final class KeyMapper
{
  public static KeyBase charProvider = new KeyMapper2();

  public static char charAt(int keyCode)
  {
    return charProvider.mapKey(keyCode);
  }
}
