/*
 * Runs the game's single display: a loop in run() turns wall-clock time into fixed 30 ms updates
 * that advance the active screen (intro, menus, level or idle splash), and paint draws whatever
 * that same screen value selects. Key events are mapped to 20 indices and queued in
 * keyPendingCount, and updateKeyCounts moves them into keyPressCount once per update, so each
 * update sees each press once. Menus are table-driven: openMenu picks an item row,
 * handleMenuAction reacts to the selected id, and a four-deep stack restores earlier menus.
 * Resources load in stages that tick a loading bar, progress is kept as one record in a record
 * store, and name and score exchanges run on worker threads behind wait dialogs. Nearly all of
 * this state is static and shared between the event callbacks, the loop thread and paint.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.alexa.GameMIDlet;

/**
 * Holds one row of a ranking as read by readRanking: rank, name, a three-byte code and the score.
 */
final class ScoreEntry
{
  public ScoreEntry()
  {
  }

  public int rank;
  public String name;
  /**
   * Built from exactly three raw bytes of the response, decoded with the platform default charset.
   */
  public String code;
  public long score;
}

/**
 * Serves both as the drawing surface and as the Runnable for the game loop. Menu, stack and
 * loading flags are instance fields; game state is static.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Multi-tap letters per digit key, indexed by keyToDigit. A repeat press of the same key within
   * 500 ms moves to the next entry and wraps, and rows 2 to 9 end with the digit itself. Rows 10
   * and 11 belong to '*' and '#' and are empty, so those keys add nothing.
   */
  public static char[][] charTable = {
    { '0' },
    { '1' },
    { 'A', 'B', 'C', '2' },
    { 'D', 'E', 'F', '3' },
    { 'G', 'H', 'I', '4' },
    { 'J', 'K', 'L', '5' },
    { 'M', 'N', 'O', '6' },
    { 'P', 'Q', 'R', 'S', '7' },
    { 'T', 'U', 'V', '8' },
    { 'W', 'X', 'Y', 'Z', '9' },
    { },
    { }
  };

  /**
   * Two tracks loaded by loadMusic: index 0 goes to menuMusic and index 1 to gameMusic.
   */
  public static final String[] musicFiles = {
    "music0.mid", "music1.mid"
  };

  /**
   * Values returned by SoundManager.play and later handed to playMusic.
   */
  public static int menuMusic;
  public static int gameMusic;

  /**
   * Selects what updateState advances and paint draws: 0 intro, 1 menus, 2 level, 3 the idle
   * splash that waits for a key. For 4, paint draws nothing.
   */
  public static byte screen = 0;
  /**
   * Menu id and soft-key mask that the screen 1 update opens once pendingTransition is set.
   */
  public static byte nextMenu;
  public static byte nextSoftKeys;

  /**
   * Set by startGame. The next menu update unloads the level, reloads menu images, opens nextMenu
   * and then clears this flag.
   */
  public static boolean pendingTransition = false;

  /**
   * Five sequences of three key indices from mapKeyCode, matched only on screen 3. With the MIDP
   * numeric key codes, and when KeyMapper does not claim those codes, they are three presses each
   * of 1, 3, 7, 9 and 0.
   */
  public static final int[][] cheatCodes = {
    { 8, 8, 8 }, { 10, 10, 10 }, { 14, 14, 14 }, { 16, 16, 16 }, { 7, 7, 7 }};

  /**
   * Which code is being matched and how many of its keys have been seen so far.
   */
  public static byte cheatIndex;
  public static byte cheatStep;
  /**
   * One flag per entry of cheatCodes, set when that sequence completes. Entries 0, 2 and 3 are
   * read by the new-game reset and by writeCheatState.
   */
  public static boolean[] cheatUnlocked;

  /**
   * Title cursor position that drawFrame and drawCrosshair follow and updateTitleAnimation moves.
   */
  public static int cursorX;
  public static int cursorY;
  /**
   * Title animation stage from 0 to 4. Menu keys are handled only at stage 4.
   */
  public static byte titleStage;
  public static long stageStartTime;
  public static byte menuType = 0;

  /**
   * Saturation and brightness end points for the menu highlight pulse. drawHighlightBar swaps each
   * pair in place every 1500 ms, so the pulse runs back and forth.
   */
  private int[] saturationRange = {46, 77};
  private int[] brightnessRange = {48, 97};

  /**
   * The same pulse for a highlighted level that is not yet unlocked, drawn with hue 0 instead of
   * 196.
   */
  private int[] lockedSaturationRange = {64, 100};
  private int[] lockedBrightnessRange = {45, 100};

  /**
   * Start time of the current pulse run, reset each time the ranges are swapped.
   */
  private long animStart;

  /**
   * Logo image and its top-left corner for intro states 1 to 4. Without showZedLogo it refers to
   * playwImage.
   */
  public static Image zedImage;
  public static int zedX;
  public static int zedY;
  public static int zedHeight;
  /**
   * Stays 59 when the zed logo is loaded, because loadTitleImages reads the width from the image
   * only in the other case.
   */
  public static int zedWidth = 59;
  public static Image playwImage;
  public static int playwX;
  public static int playwY;
  public static int playwWidth;
  public static int playwHeight;
  /**
   * Has two uses. In intro state 2 it is a line extension in 1/1024 pixel units; in state 3 it
   * counts the blackout rectangles drawn so far, 0 to 8.
   */
  public static int wipeStep;
  /**
   * gameTime at which the current intro state began.
   */
  public static long stateEnterTime;
  /**
   * Intro state from 0 to 7, moved forward by advanceSubState.
   */
  public static int subState = 0;
  /**
   * gameTime when screen 3 was entered after a sound choice. updateWait returns to the main menu
   * 5000 ms later.
   */
  private long idleSince;

  /**
   * Lines of lang.dat, looked up by fixed indices throughout. Null if the file could not be read.
   */
  public static String[] texts;
  public static ScrollText font;
  public static Image menuBackground;
  public static Image splashImage;
  public static Image loseImage;
  public static Image winImage;
  public static LevelScreen scene;

  /**
   * Off-screen buffer of whole 12 by 12 tiles, built by createOffscreen for a level and released
   * with the game images.
   */
  public static Image offscreenImage;
  public static int offscreenCols;
  public static int offscreenRows;
  public static Graphics offscreenGraphics;

  /**
   * Number of playable levels, 1 to 4. The level select starts a level only when the cursor is
   * below this count.
   */
  public static int unlockedLevels = 1;
  public static TileSheet[] tilesets;
  public static TileMap level;
  public static Monster[] levelItems;
  /**
   * Zero-based level index. The results screen treats 3 as the last level.
   */
  public static byte currentLevel;
  public static int totalScore = 0;
  /**
   * Score sent with score requests. It is reset to 0 after the win or lose sequence.
   */
  public static int pendingScore = 0;
  public static byte startingLives = 3;

  /**
   * Sprite clips loaded with the level and game images. loadGame can also create playerClip when
   * it has to build a player.
   */
  public static PalettedSprite playerClip;
  public static PalettedSprite playerWeaponClip;
  public static PalettedSprite guardClip;
  public static PalettedSprite effectsClip;
  public static PalettedSprite objectsClip;
  public static PalettedSprite displayClip;
  public static PalettedSprite portraitsClip;
  public static final String[] effectsClipFile = {"07_1.aej"};
  public static final String[] objectsClipFiles = {"08.aej"};
  /**
   * Index into objectsClipFiles. loadLevel sets it to 0 for every tileset id.
   */
  public static byte objectsClipIndex;
  /**
   * Bit mask for drawSoftKeys. Bit 0x4 also tells openMenu to push the current menu.
   */
  public static byte softKeys = 0;

  /**
   * Rows indexed by menu id. Each entry is both a text index into texts and the action id handled
   * by handleMenuAction. Row 3 is drawn from GameMIDlet.languageNames instead, and menu ids 8 to
   * 12 never index this table.
   */
  public static short[][] menuItemTable = {
    { 7, 17, 9, 10, 11, 12, 13 }, { 15, 14 }, { 17, 18 }, GameMIDlet.languageMenuItems, { 19, 20 },
    { 23, 24, 25 }, { 22, 21 }, { 42, 43, 44, 45 }};

  /**
   * Row of menuItemTable for the open menu.
   */
  public short[] menuItems;
  /**
   * menuFirst and menuLast bound the visible window of at most six items. menuCursor is an
   * absolute index into menuItems.
   */
  public int menuFirst = 0;
  public int menuLast = 0;
  public int menuCursor = 0;
  /**
   * Y of the first visible item, set by layoutMenu so the list is centred in the frame.
   */
  public int menuTextY;

  // Menu history: ids, soft keys and (first visible << 4 | cursor) per level
  public byte[] stackMenuIds = new byte[4];
  public byte[] stackSoftKeys = new byte[4];
  public byte[] stackCursor = new byte[4];
  /**
   * Index of the top saved menu, or -1 when the stack is empty. Four slots allow at most four
   * nested pushes.
   */
  public int stackTop = -1;

  /**
   * tickLoading adds one step while loading is true. paint clears loading once loadingProgress
   * reaches progressMax, after which further ticks do nothing.
   */
  public static int loadingProgress = 0;
  public static int progressMax = 0;
  public static boolean loading = false;

  /**
   * Text typed by multi-tap in mapKeyCode while nameEntryMode is set, capped at maxNameLength
   * characters.
   */
  public static final StringBuffer nameBuffer = new StringBuffer();
  /**
   * Arrays over the 20 key indices that mapKeyCode produces. keyDown tracks held state,
   * keyPendingCount collects presses from event callbacks, and keyPressCount holds the presses
   * handed to the current 30 ms update.
   */
  public static boolean[] keyDown = new boolean[20];
  public static byte[] keyPressCount = new byte[20];
  public static byte[] keyPendingCount = new byte[20];
  /**
   * lastKeyTime and lastKey let a second press of the same digit within 500 ms cycle the last
   * typed letter. lastCharIndex is that letter's position in its charTable row.
   */
  public static long lastKeyTime;
  public static int lastCharIndex;
  public static int lastKey;
  public static int maxNameLength = 16;
  public static boolean nameEntryMode = false;

  /**
   * While set, paint draws the menu background and this dialog instead of the current screen.
   */
  public Dialog dialog = null;

  /**
   * Guard flags so that loading and unloading each run at most once until the matching release.
   */
  public boolean menuImagesLoaded = false;

  private boolean levelLoaded;

  private boolean gfxLoaded;

  /**
   * Cleared at the start of drawIntro and set at its end. The intro states wait for it, so they do
   * not advance before their frame has been drawn.
   */
  public boolean drawComplete = false;

  /**
   * Advances by exactly 30 per update step rather than by wall-clock time, so the intro and idle
   * timers count update steps.
   */
  public static long gameTime = 0L;
  public static boolean running = false;
  /**
   * Set when at least one update ran in a loop pass. run repaints only then.
   */
  public static boolean frameTicked = false;
  public static long musicStartTime = 0L;
  /**
   * Sum of every delta measured by frameDelta, before clamping.
   */
  public static long totalElapsed = 0L;
  public static long lastFrameTime;
  /**
   * Milliseconds not yet used up by 30 ms updates, carried from one loop pass to the next.
   */
  public static int frameAccumulator;
  public static int updatesThisFrame;
  public static String[] highscoreLines;
  /**
   * Entries from the last ranking response, with the total count read in front of them.
   */
  public static ScoreEntry[] scores;
  public static int scoreCount;


  /**
   * Starts in the intro state with every cheat flag cleared. Nothing updates until run is started
   * on a thread, and paint fills black until then.
   */
  public GameCanvas() {
    enableFullScreen();

    resetCheats();

    screen = 0;
    menuType = 0;
  }

  /**
   * Allocates the flag array on first use, then clears all five flags and the match position.
   */
  private static void resetCheats() {
    if (cheatUnlocked == null) {
        cheatUnlocked = new boolean[5];
    }
    int i;
    for (i = 0; i < 5; ++i) {
      cheatUnlocked[i] = false;
    }

    cheatIndex = 0;
    cheatStep = 0;
  }

  /**
   * Matches one key per update against cheatCodes, only on screen 3. If several keys were pressed
   * in the same update, the highest index wins.
   */
  private static void checkCheatInput() {
    if (screen == 3) {
      int key = -1;

      for (int i = 0; i < 20; ++i) {
        if (keyPressCount[i] > 0) {
          key = i;
        }
      }

      // A matching key moves one step along the current code.
      if (key != -1) {
        if (cheatCodes[cheatIndex][cheatStep] == key) {
          ++cheatStep;
          // A completed sequence applies its effect, sets its flag and restarts matching from code
          // 0.
          if (cheatStep == cheatCodes[cheatIndex].length) {
            switch (cheatIndex) {
            case 0: {
              // Opens all four levels on the level select.
              unlockedLevels = 4;
              System.out.println("CHEAT_UNLOCK_LEVELS");
              break;
            }
            case 1: {
              System.out.println("CHEAT_GOD_MODE");
              break;
            }
            case 2: {
              System.out.println("CHEAT_ALL_WEAPONS");
              break;
            }
            case 3: {
              System.out.println("CHEAT_UNLIMITED_AMMO");
              break;
            }
            case 4: {
              System.out.println("CHEAT_FAKE_HIGHSCORES");
              break;
            }
            }
            cheatUnlocked[cheatIndex] = true;
            cheatStep = 0;
            cheatIndex = 0;
            return;
          }
        } else {
          // A wrong key restarts matching. The search below compares each code's first key with
          // the pressed one, so that press can still begin another code.
          cheatIndex = 0;
          cheatStep = 0;
          // Look for a code that starts with the pressed key
          for (int i = 0; cheatCodes[cheatIndex][cheatStep] != key && i < 5; ++i) {
            ++cheatIndex;
            cheatIndex = (byte) (cheatIndex % 5);
          }
          // After five tries the index has wrapped back to 0. The check then fails when no code
          // starts with this key, and matching resets.
          if (cheatCodes[cheatIndex][cheatStep] == key) {
            ++cheatStep;
          } else {
            cheatIndex = 0;
            cheatStep = 0;
          }
        }
      }
    }
  }


  /**
   * Full-screen mode gives the whole area that the drawing code addresses with fixed 128 by 160
   * coordinates.
   */
  private void enableFullScreen() {
    setFullScreenMode(true);
  }


  /**
   * Loads both logo images in three loading steps and centres each one on (64, 80). For example,
   * an image 60 wide and 40 high lands at (34, 60).
   */
  private void loadTitleImages() {
    loading = true;
    progressMax = 3;
    loadingProgress = 0;
    tickLoading();

    playwImage = Assets.getInstance().loadImage("playw.png");
    playwWidth = playwImage.getWidth();
    playwHeight = playwImage.getHeight();
    playwX = 64 - (playwWidth >> 1);
    playwY = 80 - (playwHeight >> 1);

    tickLoading();


    // Without showZedLogo, both logo fields refer to the same image, so the later intro states run
    // on that one image.
    if (GameMIDlet.showZedLogo) {
      zedImage = Assets.getInstance().loadImage("zed.png");
    } else {
      zedImage = playwImage;
      zedWidth = zedImage.getWidth();
    }
    zedHeight = zedImage.getHeight();
    zedX = 64 - (zedWidth >> 1);
    zedY = 80 - (zedHeight >> 1);

    tickLoading();

    loading = false;
  }

  /**
   * Drops both logo references before asking LevelScreen to collect garbage, so that memory is
   * free for the menu images.
   */
  private static void releaseTitleImages() {
    playwImage = null;
    zedImage = null;
    LevelScreen.collectGarbage();
  }

  /**
   * Stores the value returned for each file. playMusic later passes it to startPlayer.
   */
  private static void loadMusic() {
    menuMusic = SoundManager.getInstance().play(musicFiles[0]);
    gameMusic = SoundManager.getInstance().play(musicFiles[1]);
  }

  /**
   * Loads the font first, then the music, before any text or title is drawn.
   */
  private void loadFont() {
    font = ScrollText.load(Assets.getInstance().loadBytes("gamefont.nfont"));
    loadMusic();
  }

  /**
   * Returns at once while the menu images are already loaded. Otherwise it calls tickLoading four
   * times against a three-step bar; once paint has cleared loading, the later ticks do nothing.
   */
  private void loadMenuImages() {
    if (menuImagesLoaded) {
      return;
    }
    loading = true;
    progressMax = 3;
    loadingProgress = 0;
    tickLoading();


    tickLoading();


    menuBackground = Assets.getInstance().loadImage("m_bg.png");
    splashImage = Assets.getInstance().loadImage("splash.png");
    loseImage = Assets.getInstance().loadImage("lose.png");
    winImage = Assets.getInstance().loadImage("win.png");

    tickLoading();

    tickLoading();

    menuImagesLoaded = true;
    loading = false;
  }

  // Advances the loading bar and repaints while loading
  private void tickLoading() {
    if (loading) {
      loadingProgress++;
      repaint();
      // serviceRepaints blocks until the pending paint is done, so each step is shown even though
      // loading runs on the loop thread.
      serviceRepaints();
    }
  }

  /**
   * Releases the four menu images and clears the flag, so loadMenuImages reads them again next
   * time.
   */
  private void unloadMenuImages() {
    menuBackground = null;
    splashImage = null;
    loseImage = null;
    winImage = null;

    LevelScreen.collectGarbage();
    menuImagesLoaded = false;
  }


  /**
   * Uses a ten-step bar, because loadLevel and loadGameImages each tick five times whether or not
   * they load anything. lastFrameTime is reset afterwards, so the loading time does not reach
   * frameDelta as one long gap, which it would treat as an interruption.
   */
  private void loadLevelAndGraphics(byte levelNumber) {
    loading = true;
    progressMax = 10;
    loadingProgress = 0;

    loadLevel(levelNumber);
    loadGameImages();
    loading = false;
    lastFrameTime = System.currentTimeMillis();
  }



  /**
   * Loads the map, two tile sheets, the sprite clips and the item list for a level, ticking the
   * bar five times. When a level is already loaded it only ticks.
   */
  private final void loadLevel(byte levelNumber) {
    if (levelLoaded) {
      for (int i = 0; i < 5; ++i) {
        tickLoading();
      }
    } else {
      // One-element buffer passed to each PalettedSprite constructor in this method.
      int[] paletteBuffer = new int[1];
      level = TileMap.load("level" + levelNumber + ".map");

      tickLoading();

      if (tilesets == null) {
          tilesets = new TileSheet[2];
      }

      tickLoading();

      // Each of the map's two tileset ids names both an image and a tile description file; for
      // example, id 3 gives tileset3.png and graphicSet3.nfo.
      for (byte i = 0; i < 2; ++i) {
        tilesets[i] = new TileSheet("tileset" + level.getTilesetId(i) + ".png", level.tileWidth, level.tileHeight);
        TileSheet.loadTiles("graphicSet" + level.getTilesetId(i) + ".nfo", tilesets[i]);

        tickLoading();
      }

      guardClip = new PalettedSprite(Assets.getInstance().loadBytes("03.aej"), paletteBuffer, false, 3000);

      byte clipIndex;
      // Both branches choose 0, which is the only entry of objectsClipFiles.
      switch (level.getTilesetId((byte) 0)) {
      case 0:
      case 1:
        clipIndex = 0;
        break;
      default:
        clipIndex = 0;
        break;
      }
      objectsClipIndex = clipIndex;

      objectsClip = new PalettedSprite(Assets.getInstance().loadBytes(objectsClipFiles[objectsClipIndex]), paletteBuffer, false, -1);

      // The items file name is the map name with .items appended, for example level2.map.items.
      levelItems = TileMap.loadObjects("level" + levelNumber + ".map" + ".items");
      effectsClip = new PalettedSprite(Assets.getInstance().loadBytes(effectsClipFile[0]), paletteBuffer, false, -1);

      tickLoading();

      levelLoaded = true;

    }
  }

  /**
   * Builds the off-screen buffer, the player clip and the scene for the loaded level. It reads
   * level, so loadLevel has to run first.
   */
  private final void loadGameImages() {
    // Same 5 ticks as a fresh load keeps the 10-step bar in loadLevelAndGraphics consistent.
    if (gfxLoaded) {
      for (int i = 0; i < 5; ++i) {
        tickLoading();
      }
    } else {
      int[] paletteBuffer = new int[1];

      // A width of 128 with 12 pixel tiles gives 12 columns; createOffscreen shows the arithmetic.
      createOffscreen(128, LevelScreen.playAreaHeight, (byte) 12, (byte) 12);

      tickLoading();

      playerClip = new PalettedSprite(Assets.getInstance().loadBytes("01.aej"), -1);
      playerClip.replaceColor(1, 0xFF009900, 0x9900);
      // The scene object is reused between levels unless unloadGameImages dropped it. The map size
      // is set before startLevel runs.
      if (scene == null) {
        scene = new LevelScreen();
      }
      LevelScreen.setMapSize(level.width, level.height, level.tileWidth, level.tileHeight);
      scene.startLevel();

      tickLoading();

      displayClip = new PalettedSprite(Assets.getInstance().loadBytes("display.aej"), paletteBuffer, false, -1);

      tickLoading();

      portraitsClip = new PalettedSprite(Assets.getInstance().loadBytes("portraits.aej"), paletteBuffer, false, 1000);
      playerWeaponClip = new PalettedSprite(Assets.getInstance().loadBytes("02.aej"), paletteBuffer, false, 10000);

      tickLoading();

      gfxLoaded = true;
      tickLoading();
    }
  }

  /**
   * Gives callers outside this class access to full-screen mode.
   */
  public final void setFullScreen(boolean fullScreen)
  {
    super.setFullScreenMode(fullScreen);
  }

  /**
   * Sizes the buffer to whole tiles plus spare columns and rows: one extra when the size divides
   * evenly, two otherwise. For example, width 128 with 12 pixel tiles gives 128/12 = 10 with
   * remainder 8, so 12 columns and an image 144 pixels wide.
   */
  private static void createOffscreen(int width, int height, byte tileW, byte tileH) {
    offscreenCols = width / tileW + (width % tileW == 0 ? 1 : 2);
    offscreenRows = height / tileH + (height % tileH == 0 ? 1 : 2);
    offscreenImage = Image.createImage(offscreenCols * tileW, offscreenRows * tileH);
    offscreenGraphics = offscreenImage.getGraphics();
  }

  private static void releaseOffscreen() {
    offscreenImage = null;
    offscreenGraphics = null;
  }

  /**
   * Releases the game images first, then the level data. Each half does nothing when its part is
   * not loaded.
   */
  private void unloadAll() {
    unloadGameImages();
    unloadLevel();
  }

  /**
   * Clears the level data and frees it through LevelScreen.collectGarbage. Does nothing when no
   * level is loaded.
   */
  private final void unloadLevel() {
    if (levelLoaded) {
      level = null;
      levelItems = null;
      tilesets = null;
      guardClip = null;
      effectsClip = null;
      levelLoaded = false;
      LevelScreen.collectGarbage();
    }
  }

  /**
   * Drops the off-screen buffer, the scene and the player clips, so the next loadGameImages builds
   * them again.
   */
  private final void unloadGameImages() {
    if (gfxLoaded) {
      releaseOffscreen();
      scene = null;
      playerClip = null;
      playerWeaponClip = null;
      portraitsClip = null;
      displayClip = null;
      gfxLoaded = false;
      LevelScreen.collectGarbage();
    }
  }

  /**
   * Both lists are read with loadLines, so either one becomes null if its file cannot be read.
   */
  private static void loadTexts() {
    texts = loadLines("lang.dat");


    highscoreLines = loadLines("highscores.dat");


  }

  /**
   * Replaces every occurrence of token, scanning left to right through the remaining text. For
   * example, "a^b^" with "^" and "\n" gives "a\nb\n". Empty text or an empty token returns the
   * text unchanged.
   */
  private static String replaceAll(String text, String token, String replacement) {
    if (text.length() == 0) {
      return text;
    }
    int tokenLen;
    if ((tokenLen = token.length()) == 0) {
      return text;
    } else {
      StringBuffer result = new StringBuffer();
      int tokenPos;
      while ((tokenPos = text.indexOf(token)) != -1) {
        if (tokenPos != 0) {
          // The substring end works out to tokenPos, so this copies the text in front of the
          // token.
          result.append(text.substring(0, tokenPos - tokenLen + token.length()) + replacement);
        } else {
          result.append(replacement);
        }

        // Scanning continues after the token, so a replacement that contains the token is never
        // scanned again.
        text = text.substring(tokenPos + tokenLen);
      }

      result.append(text);
      return result.toString();
    }
  }

  /**
   * Splits a file into lines at byte 10, decodes each line as UTF-8, turns every ^ into a newline
   * and strips one trailing carriage return. For example, the bytes of Hi^you followed by CR LF
   * give the line Hi, a newline, then you. Any exception returns null.
   */
  private static String[] loadLines(String fileName) {
    String[] result;
    try {
      byte[] data = Assets.getInstance().loadBytes(fileName);
      Vector lines = new Vector();
      ByteArrayInputStream input = new ByteArrayInputStream(data);

      ByteArrayOutputStream output = new ByteArrayOutputStream();


      int b;
      // A line is stored only when its newline byte arrives, and the newline itself is not kept.
      // Bytes after the last newline never become a line.
      while ((b = input.read()) != -1) {
        if (b != 10) {
          output.write(b);
        }

        if (b == '\n') {
          lines.addElement(new String(output.toByteArray(), "UTF-8"));
          output.reset();
        }
      }


      result = new String[lines.size()];

      for (int i = 0; i < lines.size(); ++i) {
        result[i] = (String) lines.elementAt(i);
        result[i] = replaceAll(result[i], "^", "\n");
        // Removes the CR left behind by CRLF line ends.
        if (result[i].endsWith("\r")) {
            result[i] = result[i].substring(0, result[i].length() - 1);
        }
      }

      input.close();
      output.close();

    } catch (Exception ex) {
      return null;
    }

    LevelScreen.collectGarbage();
    return result;
  }

  private static final void writeCheatState(DataOutputStream out) {
    try {
      for (int i = 0; i < 2; ++i) {

        // Writes two records of a flag and an amount. The first flag is always true, the second
        // only when cheat 2 is unlocked. The amount is 99 only when cheat 3 is unlocked.
        out.writeBoolean(cheatUnlocked[2] ? true : (i == 0));

        out.writeInt(cheatUnlocked[3] ? 99 : 0);

      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Replaces the store's contents with one record: current level byte, unlocked level count byte
   * and total score int, then the player's own state, or writeCheatState's layout when no player
   * exists. loadGame reads the first three fields in the same order. Errors are printed and that
   * save is lost.
   */
  public static final void saveGame() {


    try {
      RecordStore recordStore = RecordStore.openRecordStore("alexaDA", true);
      RecordEnumeration recEnum = recordStore.enumerateRecords(null, null, false);
      // Deleting every record first keeps exactly one record in the store.
      while (recEnum.hasNextElement()) {
        recordStore.deleteRecord(recEnum.nextRecordId());
      }

      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(byteStream)).writeByte(currentLevel);
      out.writeByte(unlockedLevels);
      out.writeInt(totalScore);


      if (LevelScreen.player != null) {
        LevelScreen.player.writeState(out);
      } else {
        writeCheatState(out);
      }

      byte[] data = byteStream.toByteArray();
      recordStore.addRecord(data, 0, data.length);
      recordStore.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Reads the first record and restores level, unlocked count and score, then the player state.
   * The store is opened without creating it, so a missing store, like any other failure, returns
   * false, and the caller falls back to the level select.
   */
  private static boolean loadGame() {
    try {
      RecordStore recordStore = RecordStore.openRecordStore("alexaDA", false);
      RecordEnumeration recEnum = recordStore.enumerateRecords(null, null, false);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(recEnum.nextRecord());
      recordStore.closeRecordStore();
      DataInputStream in;
      currentLevel = (in = new DataInputStream(byteStream)).readByte();
      unlockedLevels = in.readByte();
      totalScore = in.readInt();

      // Creates the player, with the clip its constructor animates from, before loading, so it is
      // never null when load is called.
      if (LevelScreen.player == null) {
        playerClip = new PalettedSprite(Assets.getInstance().loadBytes("01.aej"), -1);
        LevelScreen.player = new Player();
      }

      LevelScreen.player.readState(in);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * When the canvas is hidden during a level, pending input is dropped and key 6 is marked held;
   * index 6 is the same key that backs out of menus.
   */
  public final void hideNotify() {
    if (scene != null && screen == 2 && !loading) {
      clearKeys();
      keyDown[6] = true;
    }
  }

  /**
   * Handles the canvas being shown again the same way as hideNotify does.
   */
  public final void showNotify() {
    if (scene != null && screen == 2 && !loading) {
      clearKeys();
      keyDown[6] = true;
    }
  }

  /**
   * While loading, draws the loading bar alone; otherwise it draws either a dialog over the menu
   * background or the active screen. Before run starts, the area is filled black.
   */
  public final void paint(Graphics graphics) {
    if (running) {
      if (loading) {
        drawLoadingBar(graphics);
        // Keeps showing only the loading bar until loadingProgress reaches progressMax, then clears
        // loading and draws the screen in the same paint.
        if (loadingProgress < progressMax) {
          return;
        }

        loading = false;
      }

      if (dialog != null) {
        drawBackground(graphics);
        dialog.paint(graphics);
      } else {


        switch (screen) {
          case 0:
            drawIntro(graphics);
            return;
          case 1:
            // Menus draw only once their images are loaded; otherwise this frame falls through
            // without drawing a menu.
            if (menuImagesLoaded) {
              drawBackground(graphics);
              drawMenuScreen(graphics);
              return;
            }
            break;
          case 2:
            drawScene(graphics);
            return;
          case 3:
            drawSplash(graphics);
            return;
          case 4:
            return;
          default:
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 128, 160);
            break;
        }
      }
    } else {
      graphics.setColor(0xFF000000);
      graphics.fillRect(0, 0, 128, 160);
    }

  }

  /**
   * blinkPhase counts 100 ms slices modulo 3, so the prompt is drawn in one slice out of every
   * three: 100 ms in each 300.
   */
  private static void drawSplash(Graphics graphics) {
    final int blinkPhase = (int) (System.currentTimeMillis() / 100L % 3L);
    graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    switch (blinkPhase) {
    case 0: {
      graphics.setClip(0, 0, 128, 160);
      font.drawText(graphics, " - " + texts[50] + " - ", 0, 106, 128, 53, Graphics.HCENTER | Graphics.VCENTER);


      break;
    }
    }
  }

  /**
   * Draws the frame for the current intro state; updateSubState moves the states forward.
   */
  private void drawIntro(Graphics graphics) {
    drawComplete = false;

    switch (subState) {
      case 1: {


        // With the logo, draws it on a green fill; without it, draws only an orange fill.
        if (GameMIDlet.showZedLogo) {
          graphics.setColor(0xFF9ECE0E);
          graphics.fillRect(0, 0, 128, 160);
          graphics.drawImage(zedImage, zedX, zedY, Graphics.TOP | Graphics.LEFT);
        } else {
          graphics.setColor(0xFFFF9900);
          graphics.fillRect(0, 0, 128, 160);
        }
        break;
      }
    case 2:
      graphics.setColor(0xFF000000);
      if (GameMIDlet.showZedLogo) {
        drawCornerTriangle(graphics, zedX + zedWidth - 9, zedY + zedHeight, 9);
      }
      // The four lines run along the logo's edges and grow outward by wipeStep >> 10 pixels at
      // each end.
      graphics.drawLine(zedX - (wipeStep >> 10), zedY, zedX + zedWidth + (wipeStep >> 10), zedY);
      graphics.drawLine(zedX - (wipeStep >> 10), zedY + zedHeight, zedX + zedWidth + (wipeStep >> 10), zedY + zedHeight);
      graphics.drawLine(zedX, zedY - (wipeStep >> 10), zedX, zedY + zedHeight + (wipeStep >> 10));
      graphics.drawLine(zedX + zedWidth, zedY - (wipeStep >> 10), zedX + zedWidth, zedY + zedHeight + (wipeStep >> 10));
      break;
    case 3: {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0xFF000000);

      // Each value of wipeStep from 0 to 7 fills one of eight areas around the logo. A value of 8
      // or more only marks the frame as done.
      switch (wipeStep) {
      case 0: {
        graphics.fillRect(0, zedY + zedHeight, zedX, 160 - (zedY + zedHeight));
        break;
      }


      case 1:
        graphics.fillRect(zedX, 0, zedWidth, zedY);
        break;
      case 2:
        graphics.fillRect(zedX + zedWidth, zedY + zedHeight, 128 - (zedX + zedWidth), 160 - (zedY + zedHeight));
        break;
      case 3:
        graphics.fillRect(zedX + zedWidth, 0, 128 - (zedX + zedWidth), zedY);
        break;
      case 4:
        graphics.fillRect(0, zedY, zedX, zedHeight);
        break;
      case 5:
        graphics.fillRect(zedX, zedY + zedHeight, zedWidth, 160 - (zedY + zedHeight));
        break;
      case 6:
        graphics.fillRect(0, 0, zedWidth, zedY);
        break;
      case 7:
        graphics.fillRect(zedX + zedWidth, zedY, 128 - (zedX + zedWidth), zedHeight);
        break;
      default:
        drawComplete = true;
        return;
      }
      break;
    }
    case 4: {
      graphics.setColor(0);
      // The grid over the first logo uses the image's own width rather than zedWidth.
      drawGrid(graphics, zedX, zedY, zedImage.getWidth(), zedHeight);
      break;
    }
    case 5: {
      graphics.setColor(0);
      graphics.drawImage(playwImage, playwX, playwY, Graphics.TOP | Graphics.LEFT);
      drawGrid(graphics, playwX, playwY, playwWidth, playwHeight);


      break;
    }
    case 6: {
      graphics.setColor(0);
      graphics.drawImage(playwImage, playwX, playwY, Graphics.TOP | Graphics.LEFT);
      break;
    }
    }


    drawComplete = true;
  }

  /**
   * Fills a right triangle whose right angle sits at (x + width, y). Row i, counting up from y,
   * spans x + i to x + width, so width 9 gives rows from 10 pixels down to 2.
   */
  private static void drawCornerTriangle(final Graphics graphics, final int x, final int y, final int width) {
    for (int i = 0; i < width; ++i) {
      graphics.drawLine(x + i, y - i, x + width, y - i);
    }
  }

  /**
   * Draws lines every 2 pixels across and then down the rectangle: height >> 1 horizontal lines
   * and width >> 1 vertical ones.
   */
  private static void drawGrid(final Graphics graphics, final int x, final int y, final int width, final int height) {
    int rows = height >> 1;


    int i;
    for (i = 0; i < rows; ++i) {
      graphics.drawLine(x, y + (i << 1), x + width, y + (i << 1));
    }

    rows = width >> 1;

    for (i = 0; i < rows; ++i) {
      graphics.drawLine(x + (i << 1), y, x + (i << 1), y + height);
    }
  }

  /**
   * Stages 0 to 3 clip drawing to the rows above the moving cursor, so the frame appears as the
   * cursor descends. Stages 1 and 2 add the title, and stages 3 and 4 also draw the items, with
   * stage 4 unclipped.
   */
  private void drawMenuScreen(Graphics graphics) {

    switch (titleStage) {
      case 0:
        graphics.setClip(0, 0, 128, cursorY + 1);
        drawFrame(graphics);
        drawCrosshair(graphics);

        return;
      case 1:
        graphics.setClip(0, 0, 128, cursorY + 1);
        drawFrame(graphics);
        drawCrosshair(graphics);
        drawMenuTitle(graphics);

        return;
      case 2:
        graphics.setClip(0, 0, 128, cursorY + 1);
        drawFrame(graphics);
        drawCrosshair(graphics);
        drawMenuTitle(graphics);

        return;
      case 3:
        graphics.setClip(0, 0, 128, cursorY + 1);
        drawFrame(graphics);
        drawCrosshair(graphics);
        break;
      case 4:
        graphics.setClip(0, 0, 128, 160);
        drawFrame(graphics);
        break;
      default:
        return;
    }

    drawMenuTitle(graphics);
    drawMenuOrResults(graphics);
  }

  /**
   * Draws the title text set up by font.init, animated by the current time.
   */
  private static void drawMenuTitle(Graphics graphics) {
    font.draw(graphics, System.currentTimeMillis());

  }

  /**
   * Draws five rows 15 pixels apart, starting at y 50. Labels texts[72] to texts[76] go on the
   * left; on the right, aligned at x 111, come a fixed 500, the three LevelScreen bonuses and
   * totalScore.
   */
  private static void drawLevelResults(Graphics graphics) {
    int y = 50;

    for (int i = 0; i < 5; ++i) {
      graphics.setClip(0, 0, 128, 160);
      font.drawTextLine(graphics, texts[72 + i], 15, y, Graphics.TOP | Graphics.LEFT);

      switch (i) {
        case 0:
          font.drawTextLine(graphics, "500", 111, y, Graphics.TOP | Graphics.RIGHT);
          break;
        case 1:
          font.drawTextLine(graphics, String.valueOf(LevelScreen.getDifficultyBonus()), 111, y, Graphics.TOP | Graphics.RIGHT);
          break;
        case 2:
          font.drawTextLine(graphics, String.valueOf(LevelScreen.getHealthBonus()), 111, y, Graphics.TOP | Graphics.RIGHT);
          break;
        case 3:
          font.drawTextLine(graphics, String.valueOf(LevelScreen.getExtraBonus()), 111, y, Graphics.TOP | Graphics.RIGHT);
          break;
        case 4:
          font.drawTextLine(graphics, "" + totalScore, 111, y, Graphics.TOP | Graphics.RIGHT);
          break;
      }

      y += 15;
    }


    drawSoftKeys(graphics, softKeys);
  }

  /**
   * Menu 12 has no item list, so the level results are shown instead.
   */
  private final void drawMenuOrResults(Graphics graphics) {
    switch (menuType) {
    case 12: {
      drawLevelResults(graphics);
      return;
    }
    default: {
      drawMenuItems(graphics);
      return;
    }
    }
  }

  /**
   * Draws the visible window menuFirst to menuLast, 15 pixels apart, with the highlight bar
   * centred on the cursor row. barOffset is (11 - lineHeight) >> 1; for lineHeight 7 it is 2.
   */
  private final void drawMenuItems(Graphics graphics) {
    int y = menuTextY;
    int barHeight = 11;
    int barOffset = barHeight - font.lineHeight >> 1;


    for (int i = menuFirst; i <= menuLast; ++i) {
      if (i == menuCursor) {
        drawHighlightBar(graphics, 23, y - barOffset, 78);
      }
      graphics.setClip(0, 0, 128, 160);

      switch (menuType) {
        case 3:
          font.drawTextLine(graphics, GameMIDlet.languageNames[i], 64, y, Graphics.TOP | Graphics.HCENTER);
          break;
        default:
          font.drawTextLine(graphics, texts[menuItems[i]], 64, y, Graphics.TOP | Graphics.HCENTER);
          break;
      }

      y += 15;
    }

    // Arrows are shown only while items remain below the window.
    if (menuLast < menuItems.length - 1) {
      Dialog.drawScrollArrows(graphics, 0xFF2B83A3);
    }


    drawSoftKeys(graphics, softKeys);
  }

  /**
   * The title box grows with the cursor until the cursor passes y 31, then stays 100 by 11. The
   * two lower boxes are always drawn, subject to the clip.
   */
  private static void drawFrame(Graphics graphics) {
    graphics.setColor(0xFF39C5F7);

    if (cursorY < 31) {
      graphics.drawRect(13, 20, cursorX - 13 + 1, cursorY - 20);
    } else {
      graphics.drawRect(13, 20, 100, 11);
    }

    graphics.drawRect(31, 31, 64, 6);
    graphics.drawRect(13, 37, 100, 102);
  }

  private static void drawCrosshair(Graphics graphics) {
    graphics.setColor(0xFF39C5F7);
    graphics.drawRect(cursorX - 2, cursorY - 2, 4, 4);
    graphics.setColor(0xFF2B83A3);
    graphics.drawLine(0, cursorY, 128, cursorY);
    graphics.drawLine(cursorX, 0, cursorX, 160);
  }

  private static void drawBackground(Graphics graphics) {
    if (menuBackground != null) {
      graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }


  }

  /**
   * Pulses the bar colour by interpolating saturation and brightness over 1500 ms and swapping the
   * range ends after each run. On the level select, a cursor at or past unlockedLevels uses the
   * locked ranges and hue 0; every other case falls through to hue 196. Lines through the bar's
   * middle join it to the frame sides at x 14 and 112.
   */
  private void drawHighlightBar(Graphics graphics, int x, int y, int w) {
    int saturation = 0;
    int brightness = 0;
    long elapsed = System.currentTimeMillis() - animStart;

    switch (menuType) {
    case 7: {
      // Locked levels pulse in a different colour
      if (menuCursor >= unlockedLevels) {
        saturation = LevelScreen.lerp(lockedSaturationRange[0], lockedSaturationRange[1], elapsed, 1500L);
        brightness = LevelScreen.lerp(lockedBrightnessRange[0], lockedBrightnessRange[1], elapsed, 1500L);
        if (elapsed > 1500L) {
          animStart = System.currentTimeMillis();
          LevelScreen.swapElements(lockedSaturationRange);
          LevelScreen.swapElements(lockedBrightnessRange);
        }

        graphics.setColor(LevelScreen.hsvToRgb(0, saturation, brightness));
        break;
      }


    }
    default: {
      saturation = LevelScreen.lerp(saturationRange[0], saturationRange[1], elapsed, 1500L);
      brightness = LevelScreen.lerp(brightnessRange[0], brightnessRange[1], elapsed, 1500L);
      if (elapsed > 1500L) {
        animStart = System.currentTimeMillis();
        LevelScreen.swapElements(saturationRange);
        LevelScreen.swapElements(brightnessRange);
      }

      graphics.setColor(LevelScreen.hsvToRgb(196, saturation, brightness));
    }
    }

    graphics.drawRect(x, y, w, 11);
    graphics.drawLine(14, y + 5, x, y + 5);
    graphics.drawLine(x + w, y + 5, 112, y + 5);
  }

  /**
   * Bit 0x1 draws the left label. Bits 0x2, 0x4 and 0x8 all draw into the same right slot at x 90,
   * so setting more than one draws them on top of each other. Mask 5 gives texts[32] on the left
   * and texts[34] on the right.
   */
  public static void drawSoftKeys(Graphics graphics, int keys) {
    graphics.setClip(0, 0, 128, 160);

    if ((keys & 0x1) == 1) {
      font.drawText(graphics, texts[32], 2, 148, 36, 12, Graphics.HCENTER | Graphics.VCENTER);
    }

    if ((keys & 0x2) == 2) {
      font.drawText(graphics, texts[33], 90, 148, 36, 12, Graphics.HCENTER | Graphics.VCENTER);
    }

    if ((keys & 0x4) == 4) {
      font.drawText(graphics, texts[34], 90, 148, 36, 12, Graphics.HCENTER | Graphics.VCENTER);
    }

    if ((keys & 0x8) == 8) {
      font.drawText(graphics, texts[35], 90, 148, 36, 12, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  private static void drawLoadingBar(Graphics graphics) {
    graphics.setColor(0xFF000000);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0xFF000000);
    graphics.drawRect(2, 152, 124, 6);
    graphics.setColor(0xFF39C5F7);
    // Bar width is loadingProgress times the integer step 122 / progressMax. For a progressMax of 3
    // the step is 40, so a full bar is 120 px. progressMax must not be zero.
    graphics.fillRect(4, 154, loadingProgress * (122 / progressMax), 2);


  }

  /**
   * Press events are only mapped and queued here; the loop thread reads them through
   * updateKeyCounts.
   */
  public final void keyPressed(int keyCode) {
    if (running) {
      mapKeyCode(keyCode, true);
      if (!nameEntryMode) {
        lastKeyTime = LevelScreen.getGameTime();
      }

    }

  }

  /**
   * During a level, the mapped index goes straight to the scene on release; unmapped keys arrive
   * as -1.
   */
  public final void keyReleased(int keyCode) {
    if (running) {
      int key = mapKeyCode(keyCode, false);

      switch (screen) {

        case 2:
          scene.handleAction(key);
          break;
      }
    }


  }

  /**
   * Renders at the negated scroll offset, moved down by playAreaTop to leave room above the play
   * area.
   */
  private static void drawScene(Graphics graphics) {
    if (running && scene != null) {
      scene.render(graphics, -scene.getPixelOffsetX(), -scene.getPixelOffsetY() + LevelScreen.playAreaTop);
    }
  }

  /**
   * Runs one fixed 30 ms step for the active screen. gameTime advances first, so the timers in the
   * step see the new value.
   */
  private final void updateState() {

    gameTime += 30L;

    switch (screen) {
    case 0: {
      updateSubState();
      return;
    }
    case 1: {
      // Calls playMusic again once more than 38000 ms have passed since the last start.
      if (GameMIDlet.soundOn && System.currentTimeMillis() - musicStartTime > 38000L) {
        playMusic(menuMusic);
      }


      if (pendingTransition) {
        unloadAll();
        loadMenuImages();
        openMenu(nextMenu, nextSoftKeys);
        pendingTransition = false;
        // openMenu can start a level through menu 9 and switch to screen 2; the menu steps below
        // are skipped in that case.
        if (screen != 1) {
          return;
        }
      }


      updateTitleAnimation();
      updateMenuInput();

      return;
    }
    case 2: {
      // During a level, the limit is 1000 ms since the last start.
      if (GameMIDlet.soundOn && System.currentTimeMillis() - musicStartTime > 1000L) {
        playMusic(gameMusic);
      }

      scene.update(30L);

      break;
    }
    case 3: {
      updateWait();
      return;
    }
    }



  }

  /**
   * Screen 3 leaves for the main menu on a start key, or after more than 5000 ms of game time
   * since idleSince, which is 167 update steps.
   */
  private final void updateWait() {
    handleCheatAndStart();
    if (gameTime - idleSince > 5000L) {
      screen = 1;
      openMenu((byte) 0, (byte) 1);
      resetStageTimer();
    }

  }

  /**
   * Records the entry time and moves by increment, so a state can skip ahead, for example from 1
   * to 3 when showZedLogo is off.
   */
  private static void advanceSubState(int increment) {
    stateEnterTime = gameTime;
    subState += increment;
  }

  private void updateSubState() {
    switch (subState) {
      // 0: load the font, music and logo images
      case 0: {
        loadFont();

        loadTitleImages();
        advanceSubState(1);
        return;
      }
      // 1: show the first logo for a second
      case 1: {
        if (drawComplete && gameTime - stateEnterTime > 1000L) {
          if (GameMIDlet.showZedLogo) {
            advanceSubState(1);
            return;
          }
          advanceSubState(2);
          return;
        }
        return;
      }
      // 2: grow the lines framing the logo
      case 2: {

        // 983 units of 1/1024 pixel is just under one pixel per step. With zedX at 35, the shift
        // has to reach 36: 37 steps give 36371 >> 10 = 35 and 38 steps give 37354 >> 10 = 36, so
        // the state ends after 38 steps when zedY is no larger.
        wipeStep += 983;
        if (wipeStep >> 10 > zedX && wipeStep >> 10 > zedY) {
          advanceSubState(1);
          wipeStep = 0;
          return;
        }

        return;
      }
      // 3: black out the screen in 8 steps around the logo
      case 3: {
        // Adds one more rectangle every 100 ms, once the previous frame is drawn, up to eight.
        if (drawComplete && gameTime - stateEnterTime > 100L && wipeStep < 8) {
          ++wipeStep;
          stateEnterTime = gameTime;
        }

        // With the logo, the sequence waits 1000 ms and then moves to state 4; without it, it
        // jumps straight to state 6.
        if (GameMIDlet.showZedLogo) {
          if (wipeStep >= 8 && gameTime - stateEnterTime > 1000L) {
            advanceSubState(1);
            return;
          }

          return;
        }

        if (wipeStep >= 8) {
          advanceSubState(3);
          return;
        }

        return;
      }
      case 4: {
        if (drawComplete && gameTime - stateEnterTime > 100L) {
          advanceSubState(1);
          return;
        }
        return;
      }
      case 5: {
        if (drawComplete && gameTime - stateEnterTime > 100L) {
          advanceSubState(1);
          return;
        }
        return;
      }
      case 6: {
        if (drawComplete && gameTime - stateEnterTime > 1000L) {
          advanceSubState(1);
          return;
        }
        return;
      }
      // 7: switch to the menu
      case 7: {
        // Releases the logo images before the menu images load. Texts load before openMenu and
        // beginTitleAnimation, since both read texts.
        releaseTitleImages();
        loadMenuImages();
        loadTexts();
        // Menu 4 opens with mask 1, so nothing is pushed; a sound choice therefore leads to screen
        // 3 instead of back to a menu.
        openMenu((byte) 4, (byte) 1);
        screen = 1;
        beginTitleAnimation();
        return;
      }
    }
  }


  private static void scrollView() {
    // Keeps the camera on the player and scrolls when computeScrollDirection reports a direction.
    byte[] step = new byte[2];
    scene.followPlayer();
    if (scene.computeScrollDirection(step) != 0) {
      scene.scrollByDirection(step);
    }

  }


  /**
   * Called from outside the menu update. It stops all sound and leaves the switch to the next
   * screen 1 update, which uses nextMenu and nextSoftKeys.
   */
  public static final void startGame() {
    SoundManager.getInstance().stopAll();
    screen = 1;
    pendingTransition = true;
  }

  /**
   * Opens a menu or runs a scripted dialog sequence. Menus 8 to 11 show dialogs and chain to
   * another menu. Menu 12 sets up the score view without an item list. Other ids index
   * menuItemTable, and the 0x4 bit of softKeyMask pushes the current menu so back can return to
   * it. softKeyMask is also stored in softKeys.
   */
  private void openMenu(byte menu, byte softKeyMask) {
    switch (menu) {
      // Shows the opening dialog before the first level, then chains to menu 9 for the level's own
      // dialog.
      case 8: {
        Dialog.runDialog(1, 0, texts[56].toCharArray(), texts[55].toCharArray(), font, this, 1);
        openMenu((byte) 9, (byte) 1);
        return;
      }
      case 9: {
        // Uses dialog text index 58 + currentLevel, for example 60 for level 2, then starts the
        // level.
        Dialog.runDialog(1, 0, texts[58 + currentLevel].toCharArray(), texts[57].toCharArray(), font, this, 1);
        startLevel();
        return;
      }
      case 10: {

        // Lose sequence: shows the dialog with loseImage, optionally offers a score upload, then
        // resets pendingScore and returns to the main menu.
        Dialog.runDialogWithImage(0, 5, texts[56].toCharArray(), texts[55].toCharArray(), font, this, 1, loseImage);


        // Offers a score upload only when enabled and the player chose option 1. The request is
        // sent only after ensureRegistered succeeds.
        if (GameMIDlet.enabled && Dialog.runDialog(1, 0, highscoreLines[0].toCharArray(), texts[9].toCharArray(), font, this, 3) == 1 && ensureRegistered() && sendRequest((byte) 1)) {
          Dialog.runDialog(0, 1, null, texts[22].toCharArray(), font, this, 1);
        }


        pendingScore = 0;
        openMenu((byte) 0, (byte) 1);
        return;
      }
      case 11: {
        // Win sequence: the message carries GameMIDlet.version between texts[28] and texts[29] and
        // is shown with winImage.
        Dialog.runDialogWithImage(0, 4, (texts[28] + "V." + GameMIDlet.version + texts[29]).toCharArray(), texts[55].toCharArray(), font, this, 1, winImage);


        if (GameMIDlet.enabled && Dialog.runDialog(1, 0, highscoreLines[0].toCharArray(), texts[9].toCharArray(), font, this, 3) == 1 && ensureRegistered() && sendRequest((byte) 1)) {
          Dialog.runDialog(0, 1, null, texts[22].toCharArray(), font, this, 1);
          openMenu((byte) 0, (byte) 1);
        }


        pendingScore = 0;
        // After a win, the cheat flags are cleared before returning to the main menu.
        resetCheats();
        openMenu((byte) 0, (byte) 1);


        return;
      }
      case 12: {
        // Menu 12 has no item list. It keeps menuItems and the stack as they are; drawing switches
        // to the results screen.
        menuCursor = 0;
        menuFirst = 0;
        menuType = menu;
        softKeys = softKeyMask;
        break;
      }
      default: {
        if ((softKeyMask & 0x4) == 4) {
          pushMenu();
        } else {
          // Without the push bit the history is cleared, so back has nothing to return to.
          stackTop = -1;
        }

        menuCursor = 0;
        menuFirst = 0;
        menuType = menu;
        menuItems = menuItemTable[menu];
        softKeys = softKeyMask;
        layoutMenu();
      }
    }
    // Restarts the title animation only when the main menu was opened.
    resetStageTimer();
  }

  /**
   * Restarts the title animation from the top-left corner, for the main menu only; other menus
   * keep the current stage.
   */
  private static void resetStageTimer() {
    if (menuType == 0) {
      stageStartTime = System.currentTimeMillis();
      titleStage = 0;
      cursorX = 13;
      cursorY = 20;
    }

  }

  /**
   * Jumps straight to stage 4 with the cursor at the bottom-right corner and the title already
   * set; the menu update uses it to skip the animation.
   */
  public static final void beginTitleAnimation() {
    stageStartTime = System.currentTimeMillis();
    titleStage = 4;
    cursorX = 113;
    cursorY = 139;
    String title;
    switch (menuType) {
      case 0: {
        title = texts[0];
        break;
      }
      case 3: {
        title = GameMIDlet.languageKeys[GameMIDlet.languageIndex];
        break;
      }
      case 12: {
        title = texts[71];
        break;
      }
      default: {
        title = texts[menuType];
      }
    }
    font.init(title, 13, 20, 100, 11, Graphics.HCENTER | Graphics.VCENTER);
    font.setStartTime(stageStartTime);
    font.setSpeed(15);
  }

  /**
   * Drives the title cursor by wall-clock time through stages 0 to 3. Stage 4 is the idle state in
   * which updateMenuInput handles menu keys.
   */
  private static void updateTitleAnimation() {
    long now = System.currentTimeMillis();
    long elapsed = now - stageStartTime;

    switch (titleStage) {
      // Stage 0: move the cursor from (13,20) to (113,31) over 1000ms, then show the title
      case 0: {
        if (elapsed > 1000L) {
          titleStage = 1;
          stageStartTime = now;

          String title;
          switch (menuType) {
          case 0: {
            title = texts[0];
            break;
          }
          case 3: {
            title = GameMIDlet.languageKeys[GameMIDlet.languageIndex];
            break;
          }
          case 12: {
            title = texts[71];
            break;
          }
          default: {
            title = texts[menuType];
          }
          }
          cursorX = 113;
          cursorY = 31;
          font.init(title, 13, 20, 100, 11, Graphics.HCENTER | Graphics.VCENTER);
          font.setStartTime(stageStartTime);
          font.setSpeed(15);
        } else {
          // The cursor is interpolated between the two corners by elapsed time against 1000 ms.
          cursorX = LevelScreen.lerp(13, 113, elapsed, 1000L);
          cursorY = LevelScreen.lerp(20, 31, elapsed, 1000L);
        }
        return;
      }
      // Stage 1: hold for 1000ms
      case 1: {
        if (elapsed > 1000L) {
          titleStage = 2;
          stageStartTime = now;
        }
        break;
      }
      // Stage 2: move the cursor down from y 31 to 139 over 1000ms
      case 2: {
        if (elapsed > 1000L) {
          titleStage = 3;
          stageStartTime = now;
          cursorY = 139;
        } else {
          cursorY = LevelScreen.lerp(31, 139, elapsed, 1000L);
        }
        return;
      }
      // Stage 3: hold briefly, then the menu is shown
      case 3: {
        if (elapsed > 1L) {
          titleStage = 4;
          stageStartTime = now;
        }
        break;
      }
    }
  }

  /**
   * Restores the top saved menu and unpacks its byte: the high nibble goes to menuFirst and the
   * low nibble to menuCursor, so 0x23 gives menuFirst 2 and cursor 3. Requires stackTop >= 0.
   */
  private void popMenu() {
    menuFirst = stackCursor[stackTop] >> 4;
    menuCursor = stackCursor[stackTop] & 15;
    menuType = stackMenuIds[stackTop];
    menuItems = (menuItemTable[stackMenuIds[stackTop]]);
    softKeys = stackSoftKeys[stackTop];
    layoutMenu();
    resetStageTimer();
    --stackTop;
  }

  /**
   * Recomputes the window, then centres up to six items of 11 pixels with 4 pixel gaps inside the
   * 102 pixel frame that starts at y 37. For example, seven items count as six, height 6*11 + 5*4
   * = 86, so menuTextY = 37 + (16 >> 1) = 45.
   */
  private void layoutMenu() {
    updateMenuWindow();
    int items;
    if ((items = menuItems.length) > 6) {
      items = 6;
    }

    int height = items * 11 + (items - 1) * 4;
    menuTextY = 37 + (102 - height >> 1);
  }

  /**
   * Saves the menu id, the soft keys and the packed window position in the next of the four slots.
   */
  private void pushMenu() {
    ++stackTop;
    stackMenuIds[stackTop] = menuType;
    stackSoftKeys[stackTop] = softKeys;
    // Packs the first visible index into the high nibble and the cursor into the low nibble of one
    // byte. The cursor must stay within 0..15 and the first index within 0..7; a larger first index
    // would overflow the byte and make the stored value negative.
    stackCursor[stackTop] = (byte) (menuFirst << 4);
    stackCursor[stackTop] |= menuCursor & 15;
  }

  /**
   * The last visible index is menuFirst + 5, or the last item if fewer remain. With seven items
   * and menuFirst 0 this gives 5; with two items it gives 1.
   */
  private void updateMenuWindow() {
    menuLast = (
      ((menuFirst + 6 - 1) < menuItems.length) ? menuFirst + 6 : menuItems.length) - 1;
  }

  /**
   * Starts the player only while sound is on, and records the start time that updateState uses to
   * decide when to start it again.
   */
  private static void playMusic(int music) {
    if (GameMIDlet.soundOn) {
      SoundManager.getInstance().startPlayer(music);
      musicStartTime = System.currentTimeMillis();
    }

  }

  /**
   * Keys 12, 5 and 4 are the same select keys the menus use.
   */
  private final void handleCheatAndStart() {
    checkCheatInput();
    if (keyPressCount[12] + keyPressCount[5] + keyPressCount[4] > 0) {
      screen = 1;
      openMenu((byte) 0, (byte) 1);
      resetStageTimer();
    }

  }

  /**
   * During stages 0 to 3, any select key skips the title animation. At stage 4, each up or down
   * press moves the cursor one row, back pops a saved menu, and select runs the item under the
   * cursor.
   */
  private final void updateMenuInput() {
    int presses;
    switch (titleStage) {
    case 0:
    case 1:
    case 2:
    case 3: {
      if (keyPressCount[5] > 0 || keyPressCount[4] > 0 || keyPressCount[12] > 0) {
        beginTitleAnimation();
        return;
      }

      return;
    }
    case 4: {
      // Up navigation
      for (presses = keyPressCount[0] + keyPressCount[9]; presses-- > 0; ) {
        --menuCursor;
        if (menuCursor < 0) {
          menuCursor = 0;
        }

        // Scrolls up when the cursor reaches the first visible row, never below 0.
        if (menuCursor <= menuFirst) {
          --menuFirst;
          if (menuFirst < 0) {
            menuFirst = 0;
          }

          updateMenuWindow();
        }
      }

      // Down navigation
      for (presses = keyPressCount[1] + keyPressCount[15]; presses-- > 0; ) {
        ++menuCursor;
        if (menuCursor >= menuItems.length) {
          menuCursor = menuItems.length - 1;
        }

        // Scrolls down only when the cursor reaches the last visible row and items remain below.
        // menuFirst stays at most length - 6, which is 1 for seven items.
        if (menuCursor >= menuLast && menuItems.length > menuLast + 1) {
          ++menuFirst;
          if (menuFirst >= menuItems.length - 6) {
            menuFirst = menuItems.length - 6;
          }

          updateMenuWindow();
        }
      }

      // Back to the previous menu
      if (keyPressCount[6] > 0 && stackTop >= 0) {
        popMenu();
      }


      // Select runs after navigation, so a move and a select in the same step act on the new
      // cursor.
      if (keyPressCount[5] > 0 || keyPressCount[4] > 0 || keyPressCount[12] > 0) {
        handleMenuAction(menuItems[menuCursor]);
      }


      return;
    }
    }
  }

  /**
   * Stops sound, drops the menu images and loads the level. It then places the player and clears
   * keys so presses from the menu do not reach the level, and finally switches to screen 2.
   */
  private final void startLevel() {
    SoundManager.getInstance().stopAll();
    unloadMenuImages();
    loadLevelAndGraphics(currentLevel);
    // Passes spawnX for both coordinates.
    LevelScreen.player.spawnAt(LevelScreen.spawnX, LevelScreen.spawnX);
    clearKeys();
    scene.state = 2;
    StatsSyncTask.addStats(0L, 1, 0, 0);
    screen = 2;
  }


  /**
   * The results and language menus act the same for every item; all other menus act on the
   * selected item id.
   */
  private void handleMenuAction(int action) {

    if (menuType == 3) {
      openMenu((byte) 4, (byte) 1);
      return;

    }
    if (menuType == 12) {
      // Level 3 is the last: after it the win sequence opens; otherwise the next level's dialog
      // starts that level.
      if (currentLevel == 3) {
        openMenu((byte) 11, (byte) 1);
        nextMenu = 11;
        nextSoftKeys = 1;
        return;
      }

      currentLevel++;
      openMenu((byte) 9, (byte) 1);
      return;
    }


    byte target;
    switch (action) {
      case 7:
        // A stored game opens menu 1; without one, the level select opens.
        if (loadGame()) {
            openMenu((byte) 1, (byte) 5);
            return;
        }
        StatsSyncTask.addStats(0L, 0, 1, 0);
        openMenu((byte) 7, (byte) 5);
        return;
      case 8:
        openMenu((byte) 2, (byte) 5);
        return;
      case 9:
        StatsSyncTask.addStats(gameTime, 0, 0, 0);
        gameTime = 0L;
        openMenu((byte) 6, (byte) 5);
        return;
      case 10:
        if (GameMIDlet.configured) {
          try {
            if (Dialog.runDialog(1, 0, texts[36].toCharArray(), texts[10].toCharArray(), font, this, 3) == 1) {
              openPurchaseUrl();
              return;
            }
            openMenu((byte) 0, (byte) 1);

            return;
          } catch (Exception ex) {
            // A failure in the purchase path falls through to opening the main menu.
            target = 0;
            break;
          }

        }
        Dialog.runDialog(0, 0, texts[37].toCharArray(), texts[10].toCharArray(), font, this, 1);
        target = 0;
        break;
      case 11:
        openMenu((byte) 5, (byte) 5);
        return;
      case 12:
        Dialog.runDialog(1, 0, (texts[28] + "V." + GameMIDlet.version + texts[29]).toCharArray(), texts[12].toCharArray(), font, this, 1);
        return;
      case 13:
        if (Dialog.runDialog(1, 0, texts[38].toCharArray(), texts[13].toCharArray(), font, this, 3) == 1) {

          GameMIDlet.instance.quit();

        }

        return;
      case 14:
        // On confirm, clears saved progress and starts over at level 0, keeping all levels open if
        // cheat 0 is set. The new state is saved at once.
        if (Dialog.runDialog(1, 0, texts[16].toCharArray(), null, font, this, 3) == 1) {
          GameMIDlet.clearRecordStore("alexaDA");
          totalScore = 0;
          unlockedLevels = cheatUnlocked[0] ? 4 : 1;
          StatsSyncTask.addStats(0L, 0, 1, 0);
          totalScore = 0;
          currentLevel = 0;
          startingLives = 3;
          saveGame();
          openMenu((byte) 7, (byte) 5);
          // Menu 7 opens with mask 5 and is pushed, so this rewrites the saved entry to make back
          // return to the main menu.
          stackMenuIds[stackTop] = 0;
          stackSoftKeys[stackTop] = 1;
        } else {
          // On refusal, the previous menu is restored.
          popMenu();
        }


        return;
      case 15:
        openMenu((byte) 7, (byte) 5);
        // The cursor starts on the highest unlocked level. Past the sixth row, the window scrolls
        // so that level is the last visible row; with 4 levels the cursor is 3 and nothing
        // scrolls.
        menuCursor = unlockedLevels - 1;
        if (menuCursor >= 6) {
          menuFirst = menuCursor - 6 + 1;
        }

        layoutMenu();
        return;
      case 17:
        openMenu((byte) 4, (byte) 5);
        return;
      case 18:
        openMenu((byte) 3, (byte) 5);
        return;
      case 19:
        SoundManager.getInstance().enabled = true;
        GameMIDlet.soundOn = true;
        playMusic(screen != 2 ? menuMusic : gameMusic);
        musicStartTime = System.currentTimeMillis();
        // With a menu on the stack, the sound menu was opened from another menu and returns there.
        // At start-up nothing was pushed, so the idle splash follows.
        if (stackTop >= 0) {
          popMenu();
        } else {
          idleSince = gameTime;
          screen = 3;
        }

        return;
      case 20:
        SoundManager.getInstance().enabled = false;
        GameMIDlet.soundOn = false;
        SoundManager.getInstance().stopAll();
        if (stackTop >= 0) {
          popMenu();
        } else {
          idleSince = gameTime;
          screen = 3;
        }

        return;
      case 21:
        if (GameMIDlet.enabled) {
          if (ensureRegistered()) {
            if (sendRequest((byte) 3)) {
              // Only dialog result 1 returns to the main menu.
              switch (Dialog.runDialog(1, 1, null, texts[21].toCharArray(), font, this, 1)) {
                case 1:
                  openMenu((byte) 0, (byte) 1);

                  break;
              }

            }
          } else {
            openMenu((byte) 0, (byte) 1);
          }
        } else {
          openMenu((byte) 0, (byte) 1);
        }

        return;
      case 22:
        if (GameMIDlet.enabled) {
          if (ensureRegistered()) {
            if (sendRequest((byte) 1)) {
              switch (Dialog.runDialog(1, 1, null, texts[22].toCharArray(), font, this, 1)) {
                case 1:
                  openMenu((byte) 0, (byte) 1);

                  break;
              }

            }
          } else {
            openMenu((byte) 0, (byte) 1);
          }
        } else {
          openMenu((byte) 0, (byte) 1);
        }

        return;
      case 23:
        Dialog.runDialog(1, 0, texts[39].toCharArray(), texts[52].toCharArray(), font, this, 1);
        return;
      case 24:
        Dialog.runDialog(1, 0, texts[40].toCharArray(), texts[53].toCharArray(), font, this, 1);
        return;
      case 25:
        Dialog.runDialog(1, 0, texts[41].toCharArray(), texts[54].toCharArray(), font, this, 1);
        return;
      // Leaves a running level for the main menu, with the history cleared and menu music started.
      case 31:
        unloadAll();
        loadMenuImages();
        screen = 1;
        stackTop = -1;
        openMenu((byte) 0, (byte) 1);
        playMusic(menuMusic);
        return;
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
        // Only unlocked levels start. Level 0 first shows the dialog of menu 8.
        if (menuCursor < unlockedLevels) {
          currentLevel = (byte) menuCursor;

          switch (currentLevel) {
            case 0:
                openMenu((byte) 8, (byte) 1);
                return;
            default:
                openMenu((byte) 9, (byte) 1);
                return;
          }
        }
        return;
      default:
        return;
    }
    openMenu(target, (byte) 1);
  }

  /**
   * Game loop: measured time is spent in 30 ms updates, each preceded by updateKeyCounts, and one
   * repaint follows any pass that ran an update. For example, 100 ms of elapsed time runs three
   * updates and carries 10 ms. The loop ends once running is cleared.
   */
  public final void run() {
    lastFrameTime = System.currentTimeMillis();
    frameAccumulator = 0;
    running = true;
    while (running) {

      frameTicked = false;
      frameAccumulator += frameDelta();
      // Fixed 30 ms update steps
      for (updatesThisFrame = 0; frameAccumulator > 30 && running; ++updatesThisFrame) {
        updateKeyCounts();
        updateState();
        frameAccumulator -= 30;
        frameTicked = true;
      }

      if (frameTicked) {
        if (screen == 2) {
          // Scrolls once per repaint, after all of the pass's updates.
          scrollView();
        }

        repaint();
        serviceRepaints();
      }

      try {
        // A short sleep between passes keeps the loop from spinning.
        Thread.sleep(5L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }

    }

  }

  /**
   * Returns the time since the last call, capped at 120 ms, so at most four updates run in one
   * pass after a stall.
   */
  public static long frameDelta() {
    long now = System.currentTimeMillis();
    long delta = now - lastFrameTime;
    lastFrameTime = now;
    totalElapsed += delta;
    final long MAX_DELTA = 120L;
    // A long gap (e.g. after an interruption) pauses the game and forces a redraw
    if (delta > 2000L) {
      if (scene != null && screen == 2) {
        clearKeys();
        keyDown[6] = true;
      }

      LevelScreen.needsBackgroundRedraw = true;
      LevelScreen.needsFooterRedraw = true;
    }

    if (delta < MAX_DELTA) {
      return delta;
    }

    return MAX_DELTA;
  }

  /**
   * Maps MIDP numeric key codes '0' to '9' to 0 to 9, '*' to 10 and '#' to 11, which are the rows
   * of charTable. Any other code gives -1.
   */
  private static int keyToDigit(int key) {
    switch (key) {
    case 35: {
      return 11;
    }
    case 42: {
      return 10;
    }
    case 48: {
      return 0;
    }
    case 49: {
      return 1;
    }
    case 50: {
      return 2;
    }
    case 51: {
      return 3;
    }
    case 52: {
      return 4;
    }
    case 53: {
      return 5;
    }
    case 54: {
      return 6;
    }
    case 55: {
      return 7;
    }
    case 56: {
      return 8;
    }
    case 57: {
      return 9;
    }
    default: {
      return -1;
    }
    }
  }

  /**
   * Maps a key code to an index from 0 to 19: KeyMapper results first, then numeric key codes,
   * with '0' to '9' becoming 7 to 16, '#' 17 and '*' 18. It updates keyDown, queues a press and,
   * during name entry, also edits nameBuffer. Returns -1 for unmapped keys.
   */
  private static int mapKeyCode(int keyCode, boolean pressed) {
    int key = -1;

    switch (KeyMapper.charAt(keyCode)) {
    case 0:
      key = 5;
      break;
    case 1:
      key = 6;
      break;
    case 2:
      key = 4;
      break;
    case 3:
      key = 3;
      break;
    case 4:
      key = 2;
      break;
    case 5:
      key = 0;
      break;
    case 6:
      key = 1;
      break;
    case 9:
      key = 19;
      break;
    default: {
      break;
    }
    }

    if (key == -1) {
      switch (keyCode) {
      case 35: {
        key = 17;
        break;
      }
      case 42: {
        key = 18;
        break;
      }
      case 48: {
        key = 7;
        break;
      }
      case 49: {
        key = 8;
        break;
      }
      case 50: {
        key = 9;
        break;
      }
      case 51: {
        key = 10;
        break;
      }
      case 52: {
        key = 11;
        break;
      }
      case 53: {
        key = 12;
        break;
      }
      case 54: {
        key = 13;
        break;
      }
      case 55: {
        key = 14;
        break;
      }
      case 56: {
        key = 15;
        break;
      }
      case 57: {
        key = 16;
        break;
      }
      }
    }

    if (key != -1) {
      keyDown[key] = pressed;
    }

    if (pressed) {
      if (key != -1) {
        ++keyPendingCount[key];
      }

      int digit;
      long now;
      if (nameEntryMode) {
        // Key code 9 deletes the last typed character.
        if (keyCode == '\t' && nameBuffer.length() > 0) {
          nameBuffer.deleteCharAt(nameBuffer.length() - 1);
        }

        // Multi-tap text entry on the number keys
        if ((digit = keyToDigit(keyCode)) != -1) {
          if (key != -1) {
            // During name entry, digit presses are taken back out of the queue, so the menus do
            // not also act on them.
            --keyPendingCount[key];
          }

          now = System.currentTimeMillis();
          char[] chars;
          if ((chars = charTable[digit]).length != 0) {
            // For example, pressing '2' three times, each within 500 ms of the last, gives A, then
            // B in its place, then C; a fourth press gives 2 and a fifth A again.
            if (now - lastKeyTime < 500L && lastKey == keyCode) {
              lastCharIndex = (lastCharIndex + 1) % chars.length;
              nameBuffer.deleteCharAt(nameBuffer.length() - 1);
            } else {
              lastCharIndex = 0;
            }

            // The length is checked after any removal, so cycling still works when the name is at
            // the limit.
            if (nameBuffer.length() < maxNameLength) {
              nameBuffer.append(chars[lastCharIndex]);
            }

            lastKeyTime = now;
            lastKey = keyCode;
          }
        }
      }

    }


    return key;
  }

  /**
   * Called once per update: clears the last step's counts and moves every queued press into them,
   * so each press is counted in exactly one update.
   */
  public static final void updateKeyCounts() {
    for (int i = 0; i < 20; ++i) {
      keyPressCount[i] = 0;
    }

    for (int i = 0; i < 20; ++i) {
      while (keyPendingCount[i] > 0) {
        // Moves the pending presses over one at a time, so three pending presses count 3.
        keyPressCount[i]++;
        keyPendingCount[i]--;
      }
    }
  }

  /**
   * Drops all queued, counted and held input.
   */
  private static void clearKeys() {
    for (int i = 0; i < 20; ++i) {
      keyPendingCount[i] = 0;
      keyPressCount[i] = 0;
      keyDown[i] = false;
    }
  }

  /**
   * Writes the request payload in this order: the type byte, the stats from StatsSyncTask, the
   * byte 5, two length-prefixed strings from GameMIDlet, the pending score and the unlocked level
   * count.
   */
  private static void writeScoreRequest(byte requestType, DataOutputStream out) throws IOException {
    out.writeByte(requestType);
    StatsSyncTask.loadStats();
    StatsSyncTask.writeStats(out);
    out.writeByte(5);
    out.write(GameMIDlet.toPrefixedBytes(GameMIDlet.pwCu));
    out.write(GameMIDlet.toPrefixedBytes(GameMIDlet.version));
    out.writeInt(pendingScore);
    out.writeInt(unlockedLevels);
  }

  /**
   * Reads a ranking that starts with a count byte; zero yields an empty array. Otherwise an int
   * total goes into scoreCount, then each entry has a rank int, a name, three code bytes, a score
   * long and one int that is read and dropped. Always returns true; read errors propagate.
   */
  private boolean readRanking(ByteArrayInputStream response) throws IOException {
    DataInputStream in;
    byte count;
    if ((count = (in = new DataInputStream(response)).readByte()) == 0) {
      scores = new ScoreEntry[0];
    }

    if (count != 0) {

      scoreCount = in.readInt();


      scores = new ScoreEntry[count];

      for (int i = 0; i < scores.length; ++i) {
        scores[i] = new ScoreEntry();
        scores[i].rank = in.readInt();
        scores[i].name = GameMIDlet.readString(in);
        byte[] code = new byte[3];
        in.read(code);
        scores[i].code = new String(code);
        scores[i].score = in.readLong();
        in.readInt();
      }
    }

    return true;
  }

  /**
   * Returns the choice from a two-choice dialog; callers stop when it is 2.
   */
  private int askYesNo(String message) {
    return Dialog.runDialog(1, 0, message.toCharArray(), texts[9].toCharArray(), font, this, 3);
  }

  /**
   * Shows the wait dialog for the worker thread that performs the transfer.
   */
  private void runTransfer(Thread worker) throws Exception {
    Dialog.runWait(highscoreLines[6].toCharArray(), font, worker, this);
  }

  private void showMessage(String message) {
    Dialog.runDialog(0, 0, message.toCharArray(), texts[9].toCharArray(), font, this, 1);
  }

  private String askTextInput(String text, int encoding, int flags) {
    return Dialog.runTextInput(text.toCharArray(), texts[9].toCharArray(), font, this);
  }

  /**
   * Closes the response and the connection in separate try blocks, so a failed close of one does
   * not skip the other, then requests garbage collection. A null transfer or null field is
   * skipped.
   */
  private static void closeTransfer(StatsSyncTask transfer) {
    if (transfer != null && transfer.response != null) {
      try {
        transfer.response.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }

    }

    if (transfer != null && transfer.connection != null) {
      try {
        transfer.connection.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }

    }


    System.gc();
  }

  /**
   * Succeeds at once when a user name is stored. Otherwise it asks, then runs registration
   * transfers until a name is set or handleTransferResult says to stop. Status 0 switches to
   * asking the player to type a name.
   */
  private boolean ensureRegistered() {
    if (!GameMIDlet.userName.equals("")) {
      return true;
    }
    if (askYesNo(highscoreLines[2]) == 2) {
      return false;
    }
    StatsSyncTask transfer = null;

    boolean success = false;

    try {
      do {
        // success means handleTransferResult asked to stop. If no name is set yet, the loop comes
        // back here and gives up.
        if (success) {
          closeTransfer(transfer);
          return false;
        }
        transfer = new StatsSyncTask(3, new ByteArrayOutputStream());
        Thread worker;
        (worker = new Thread(transfer)).start();
        runTransfer(worker);
        if (transfer.status == 0) {
          closeTransfer(transfer);
          return requestUserName();
        }

        success = handleTransferResult(transfer);
        closeTransfer(transfer);
      } while (GameMIDlet.userName.equals(""));

      // Reached once a transfer result has stored a user name; the name is saved before returning.
      GameMIDlet.saveUserData();
      return true;
    } catch (Exception ex) {
      showMessage("-1: " + highscoreLines[7]);
      closeTransfer(transfer);
      return false;
    }
  }

  /**
   * Asks for a name. An empty answer ends registration without a transfer.
   */
  private boolean requestUserName() {
    GameMIDlet.pendingName = askTextInput(highscoreLines[5], 3, 14);
    if (!GameMIDlet.pendingName.equals("")) {
      return registerUserName();
    }
    return false;
  }

  /**
   * Sends the pending name in a type 2 transfer and retries while handleTransferResult allows it.
   * Status 0 makes the pending name the user name and saves it.
   */
  private boolean registerUserName() {
    StatsSyncTask transfer = null;

    boolean success = false;

    try {
      while (!success) {
        transfer = new StatsSyncTask(2, new ByteArrayOutputStream());
        Thread worker = new Thread(transfer);
        transfer.payload.write(GameMIDlet.pendingName.getBytes());
        worker.start();
        runTransfer(worker);
        if (transfer.status == 0) {
          GameMIDlet.userName = GameMIDlet.pendingName;
          GameMIDlet.saveUserData();
          closeTransfer(transfer);
          return true;
        }

        success = handleTransferResult(transfer);
        closeTransfer(transfer);
      }



      closeTransfer(transfer);
      return false;
    } catch (Exception ex) {
      showMessage("-2: " + highscoreLines[7]);
    }

    closeTransfer(transfer);
    return false;
  }

  /**
   * Sends a score request as a type 0 transfer; status 0 reads the ranking and returns its result.
   * Other statuses retry or stop as handleTransferResult decides, and any exception shows error -3
   * and returns false.
   */
  private boolean sendRequest(byte requestType) {
    StatsSyncTask transfer = null;

    boolean success = false;
    try {
      while (!success) {
        transfer = new StatsSyncTask(0, new ByteArrayOutputStream());
        Thread worker = new Thread(transfer);
        DataOutputStream out = new DataOutputStream(transfer.payload);
        writeScoreRequest(requestType, out);
        worker.start();
        runTransfer(worker);
        // The payload stream is closed only after the wait dialog returns.
        out.close();
        if (transfer.status == 0) {
          boolean ok = readRanking(transfer.response);

          closeTransfer(transfer);
          return ok;
        }

        success = handleTransferResult(transfer);
        closeTransfer(transfer);
      }


      closeTransfer(transfer);
      return false;
    } catch (Exception ex) {
      showMessage("-3: " + highscoreLines[7]);
    }

    closeTransfer(transfer);
    return false;
  }

  // Returns true when the caller should stop retrying
  private boolean handleTransferResult(StatsSyncTask transfer) throws Exception {
    switch (transfer.status) {
    case 1: {
      showMessage(highscoreLines[9]);
      return true;
    }
    case 2: {
      showMessage(highscoreLines[10]);
      requestUserName();
      return true;
    }
    // Status 3 reads a suggested name from the response. Refusing it asks for a name and stops;
    // accepting it returns false so the transfer is retried.
    case 3: {
      GameMIDlet.pendingName = GameMIDlet.readStringFromStream(transfer.response).toUpperCase();
      if (askYesNo(highscoreLines[11] + " " + GameMIDlet.pendingName) == 2) {
        requestUserName();
        return true;
      }
      break;
    }
    // Status 4 carries the stored name, which ends the retry loop in ensureRegistered.
    case 4: {
      GameMIDlet.userName = GameMIDlet.readStringFromStream(transfer.response).toUpperCase();
      GameMIDlet.saveUserData();
      showMessage(highscoreLines[13] + " " + GameMIDlet.userName);
      return true;
    }
    case 5: {
      showMessage(highscoreLines[12]);
      GameMIDlet.pendingName = "";
      return true;
    }
    case 6: {
      // Status 6 reads one byte from the response and shows it as the error number.
      if (askYesNo(String.valueOf((byte) transfer.response.read()) + ": " + highscoreLines[7] + ". " + highscoreLines[14]) == 2) {
        return true;
      }
      break;
    }
    default: {
      if (askYesNo(highscoreLines[7] + ". " + highscoreLines[14]) == 2) {
        return true;
      }
      break;
    }
    }

    return false;
  }

  /**
   * Builds a packet: the three-digit number at the start of zedId as a short, the hex-decoded rest
   * of zedId, the bytes 117 and 1, and the int 1001. The packet is encrypted and passed,
   * hex-encoded, as the dat parameter of gwUrl to platformRequest; running is then cleared, which
   * stops the game loop.
   */
  private static void openPurchaseUrl() throws Exception {
    try {
      // A zedId shorter than three characters, or one without digits there, throws an exception
      // that reaches the caller.
      int seqNum = Integer.parseInt(GameMIDlet.zedId.substring(0, 3));
      byte[] tokenBytes = hexToBytes(GameMIDlet.zedId.substring(3));
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeShort(seqNum);
      out.write(tokenBytes);
      out.write(117);
      out.write(1);
      out.writeInt(1001);
      String encoded = GameMIDlet.toHex(GameMIDlet.encrypt(buffer.toByteArray()), false);
      GameMIDlet.instance.platformRequest(GameMIDlet.gwUrl + "?dat=" + encoded);
      running = false;
    } catch (IOException ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Reads two hex digits per byte, so "0aFF" gives 10 and -1. An odd last character is ignored.
   */
  private static byte[] hexToBytes(String hex) {
    byte[] result = new byte[hex.length() / 2];
    for (int i = 0; i < result.length; ++i) {
      result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

    }
    return result;
  }
}
