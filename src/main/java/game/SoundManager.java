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
   * The platform's type list is read once. Type strings must match its spelling exactly, since
   * isSupported compares them with equals.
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
   * Returns the slot index of the new player, or -1 when the name is null, the extension is
   * unknown, the type is unsupported, the load fails or all 24 slots are taken. Slots are only
   * ever handed out, never reused.
   */
  public final byte play(String paramString)
  {
    byte b2 = -1;

    if (paramString != null) {
      String str = contentTypeFor(paramString);

      if ((str != null) && (isSupported(str))) {
        Player localPlayer = createPlayer(paramString, str);
        if (localPlayer != null) {
          // The counter advances only after a player was built, so failed loads do not use up a
          // slot, and stops at 24; a player with no slot left is closed.
          this.lastIndex = ((byte)Math.min(this.lastIndex + 1, 24));
          if (this.lastIndex < 24) {
            this.players[this.lastIndex] = localPlayer;
            // A loop count of 1 plays the sound once per start.
            this.players[this.lastIndex].setLoopCount(1);
            b2 = this.lastIndex;
          } else {
            localPlayer.close();
          }
        }
      }
    }
    return b2;
	
  }

  private final boolean isSupported(String paramString)
  {
    int i = this.contentTypes.length;

    for (int j = 0; j < i; j++) {
      if (paramString.equals(this.contentTypes[j])) {
        return true;
      }
    }
    return false;
  }

  private final void detectSupportedTypes() {
    for (int i = 0; i < 4; i++)
      this.typeSupported[i] = isSupported(contentTypeAt(i));
  }

  private static String contentTypeAt(int paramInt)
  {
    switch (paramInt) { case 0:
      return "audio/midi";
    case 1:
      return "audio/wav"; } if (paramInt == 2) return "audio/mp3";

    return "audio/amr";
  }

  private static String contentTypeFor(String paramString) {
    // The name must contain a dot. The extension is matched case-insensitively, so "Theme.MID"
    // gives audio/midi.
    String s = paramString.substring(paramString.lastIndexOf('.')).toLowerCase();
    if (s.equals(".mid"))
    {
      return "audio/midi"; }

    if (s.equals(".wav"))
    {
      return "audio/wav"; }

    if (s.equals(".amr"))
    {
      return "audio/amr"; }

    if (s.equals(".mp3"))
    {
      return "audio/mp3"; }

    if (s.equals(".mp4"))
    {
      return "audio/mp4"; }

    return null;
  }

  public final void startPlayer(int paramInt)
  {
    if (!this.enabled)
      return;
    if ((paramInt >= 0) && (paramInt <= 24))
      drivePlayer(this.players[paramInt]);
  }

  /**
   * Steps a player through the MIDP states: UNREALIZED (100) is realized and prefetched, REALIZED
   * (200) is prefetched, and each recursion rereads the state until PREFETCHED (300) is reached
   * and started. A started or closed player is left alone. Errors are swallowed, so a failing
   * sound is simply silent.
   */
  private final void drivePlayer(Player player) {
    if (player == null)
      return;
    try
    {
      switch (player.getState()) {
      case 200:
        player.prefetch();

        drivePlayer(player);
        break;
      case 100:
        player.realize();

        player.prefetch();

        drivePlayer(player);
        break;
      case 300:
        player.start();
      }


    }
    catch (Exception localException)
    {
    }
    
  }

  private static void stopPlayer(Player player) {
    if (player == null) {
      return;
    }
    // Repeats stop() for as long as the player reports STARTED (400).
    while (player.getState() == 400)
      try {
        player.stop();
      }
      catch (Exception localException)
      {
      }
  }

  public final void stopAll()
  {
    for (int i = 0; i < 24; i++)
      stopPlayer(this.players[i]);
  }

  /**
   * Reads the whole file into memory and realizes the player here, so a later start only has to
   * prefetch. On failure the partly built player is closed and null is returned.
   */
  private static Player createPlayer(String paramString1, String paramString2)
  {
    Player localPlayer = null;
    try {
      byte[] arrayOfByte = Assets.getInstance().loadBytes(paramString1);

      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);

      localPlayer = Manager.createPlayer(localByteArrayInputStream, paramString2);

      localPlayer.realize();
    } catch (Exception localException) {
      if (localPlayer != null) {
        localPlayer.close();
        localPlayer = null;
      }
    }
    return localPlayer;
  }

  public final void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
  {
    if (paramString == "endOfMedia")
      try
      {
        paramPlayer.stop();
      }
      catch (Exception localException) {
      }
  }
}
