package game;

/**
 * Maps a raw key code to a character; KeyMapper asks whichever provider is set.
 */
public abstract class KeyBase
{
  /**
   * Each subclass decides which character a raw key code gives.
   */
  public abstract char mapKey(int keyCode);
}
