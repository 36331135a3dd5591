/*
 * Plays sound files through the Mobile Media API from one lazily created shared instance. play
 * loads a file via Assets and builds and realizes a Player for the content type its extension maps
 * to. It keeps the player in one of 24 slots and returns that slot index. startPlayer later drives
 * a slot to STARTED while enabled is true, and stopAll stops every slot; content types are checked
 * against the list the device reports when the instance is built.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager
  implements PlayerListener
{
  private boolean[] typeSupported = { false, false, false, false };
  /**
   * A null protocol asks for the content types of every protocol.
   */
  private String[] contentTypes = Manager.getSupportedContentTypes(null);
  private Player[] players = new Player[24];
  private byte lastIndex = -1;
  private static SoundManager instance;
  public boolean enabled = true;

  public SoundManager()
  {
    detectSupportedTypes();
  }

  public static final SoundManager getInstance()
  {
    if (instance == null) {
      instance = new SoundManager();
    }
    return instance;
  }

  /**
   * Returns -1 when the name is null, the type is unknown or unsupported, loading fails, or all 24
   * slots are taken.
   */
  public final byte play(String fileName)
  {
    byte slot = -1;

    if (fileName != null) {
      String contentType = contentTypeFor(fileName);

      if ((contentType != null) && (isSupported(contentType))) {
        Player player = createPlayer(fileName, contentType);
        if (player != null) {
          // The counter advances only after a player was built, so failed loads do not use up a
          // slot, and stops at 24; a player with no slot left is closed.
          this.lastIndex = ((byte)Math.min(this.lastIndex + 1, 24));
          if (this.lastIndex < 24) {
            this.players[this.lastIndex] = player;
            this.players[this.lastIndex].setLoopCount(1);
            slot = this.lastIndex;
          } else {
            player.close();
          }
        }
      }
    }
    return slot;
	
  }

  private final boolean isSupported(String contentType)
  {
    int count = this.contentTypes.length;

    for (int j = 0; j < count; j++) {
      if (contentType.equals(this.contentTypes[j])) {
        return true;
      }
    }
    return false;
  }

  private final void detectSupportedTypes() {
    for (int i = 0; i < 4; i++)
      this.typeSupported[i] = isSupported(contentTypeAt(i));
  }

  private static String contentTypeAt(int index)
  {
    switch (index) { case 0:
      return "audio/midi";
    case 1:
      return "audio/wav"; } if (index == 2) return "audio/mp3";

    return "audio/amr";
  }

  private static String contentTypeFor(String fileName) {
    // The name must contain a dot; matching ignores case, so "X.MID" maps to audio/midi.
    String extension = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
    if (extension.equals(".mid"))
    {
      return "audio/midi"; }

    if (extension.equals(".wav"))
    {
      return "audio/wav"; }

    if (extension.equals(".amr"))
    {
      return "audio/amr"; }

    if (extension.equals(".mp3"))
    {
      return "audio/mp3"; }

    if (extension.equals(".mp4"))
    {
      return "audio/mp4"; }

    return null;
  }

  /**
   * A -1 slot from a failed play is ignored.
   */
  public final void startPlayer(int slot)
  {
    if (!this.enabled)
      return;
    if ((slot >= 0) && (slot <= 24))
      drivePlayer(this.players[slot]);
  }

  /**
   * Walks a player up the states: UNREALIZED realizes and prefetches, REALIZED prefetches, and
   * both then recurse until PREFETCHED calls start. STARTED and CLOSED players are left as they
   * are, and any exception just leaves the sound silent.
   */
  private final void drivePlayer(Player player) {
    if (player == null)
      return;
    try
    {
      switch (player.getState()) {
      case Player.REALIZED:
        player.prefetch();

        drivePlayer(player);
        break;
      case Player.UNREALIZED:
        player.realize();

        player.prefetch();

        drivePlayer(player);
        break;
      case Player.PREFETCHED:
        player.start();
      }


    }
    catch (Exception ignored)
    {
    }
    
  }

  private static void stopPlayer(Player player) {
    if (player == null) {
      return;
    }
    // stop is repeated until the player leaves STARTED, with its exceptions ignored.
    while (player.getState() == Player.STARTED)
      try {
        player.stop();
      }
      catch (Exception ignored)
      {
      }
  }

  public final void stopAll()
  {
    for (int i = 0; i < 24; i++)
      stopPlayer(this.players[i]);
  }

  /**
   * Loads the whole file into memory and realizes the player at once; on failure a half-built
   * player is closed and null is returned.
   */
  private static Player createPlayer(String fileName, String contentType)
  {
    Player player = null;
    try {
      player = Manager.createPlayer(new ByteArrayInputStream(Assets.getInstance().loadBytes(fileName)), contentType);

      player.realize();
    } catch (Exception ignored) {
      if (player != null) {
        player.close();
        player = null;
      }
    }
    return player;
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    // The event is compared by reference with the PlayerListener constant.
    if (event == END_OF_MEDIA)
      try
      {
        player.stop();
      }
      catch (Exception ignored) {
      }
  }
}
