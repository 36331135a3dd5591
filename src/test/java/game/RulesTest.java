package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/**
 * The rules the game rests on: cheat matching, records, menu trimming and the data parsers. The
 * game runs offline beside them, for the phone's record stores and images.
 */
public class RulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.startToSplash("sflags: 011\n");
    Phone.type('7', '7', '1', '7', '7', '7', '9', '9', '0', '0', '0');
    Phone.type(Phone.FIRE);
    Phone.waitForMenu(0);
  }

  @Test
  public void cheatsMatchAfterAWrongKeyAndResetOnABrokenCode() {
    assertTrue("777 after 77 and a stray 1", GameCanvas.cheatUnlocked[2]);
    assertFalse("99 then 0 breaks 999", GameCanvas.cheatUnlocked[3]);
    assertTrue("000", GameCanvas.cheatUnlocked[4]);
    assertFalse(GameCanvas.cheatUnlocked[0]);
  }

  @Test
  public void flagsTrimTheMainMenu() {
    assertFalse(GameMIDlet.enabled || GameMIDlet.configured);
    assertTrue(GameMIDlet.showBuyItem && GameMIDlet.showZedLogo);
    assertArrayEquals("no ONLINE without zedid and pg_url, BUY from sflags", new short[] {7, 17, 10, 11, 12, 13},
        GameCanvas.menuItemTable[0]);
  }

  @Test
  public void encryptionPadsToWholeBlocksAndRoundTrips() {
    byte[] plain = "thirteen byte".getBytes();
    byte[] encrypted = GameMIDlet.encrypt(plain);
    assertEquals(16, encrypted.length);
    assertFalse(new String(encrypted).startsWith("thirteen"));
    byte[] decrypted = GameMIDlet.decrypt(encrypted);
    assertEquals("thirteen byte\0\0\0", new String(decrypted));
    assertEquals(8, GameMIDlet.encrypt(new byte[8]).length);
  }

  @Test
  public void userRecordRoundTripsAndAMissingOneStartsAfresh() throws Exception {
    GameMIDlet.userName = "\u00C1NN";
    GameMIDlet.token = "T";
    GameMIDlet.startTime = 1234L;
    GameMIDlet.saveUserData();
    GameMIDlet.userName = "";
    GameMIDlet.startTime = 0L;
    GameMIDlet.loadUserData();
    assertEquals("\u00C1NN", GameMIDlet.userName);
    assertEquals("T", GameMIDlet.token);
    assertEquals(1234L, GameMIDlet.startTime);
    GameMIDlet.clearRecordStore("hmuserdata");
    String[] stores = RecordStore.listRecordStores();
    assertFalse("the store is deleted", stores != null && Arrays.asList(stores).contains("hmuserdata"));
    GameMIDlet.loadUserData();
    assertEquals("", GameMIDlet.userName);
    assertTrue(GameMIDlet.startTime > 1234L);
    assertTrue(GameMIDlet.readRecordStream("hmuserdata") != null);
  }

  @Test
  public void statsAddWholeSecondsToTheStoredTotals() throws Exception {
    GameMIDlet.clearRecordStore("hmgamevalues");
    StatsSyncTask.addStats(1999L, 1, 0, 0);
    StatsSyncTask.addStats(2500L, 0, 2, 3);
    DataInputStream in = GameMIDlet.readRecordStream("hmgamevalues");
    in.readShort();
    assertEquals(3L, in.readLong());
    assertEquals(1, in.readInt());
    assertEquals(2, in.readInt());
    assertEquals(3, in.readInt());
  }

  @Test
  public void textsTurnCaretsIntoLineBreaks() {
    assertTrue(GameCanvas.texts[39].indexOf('\n') > 0);
    for (int i = 0; i < GameCanvas.texts.length; i++) {
      assertEquals(-1, GameCanvas.texts[i].indexOf('^'));
    }
    assertEquals("EXIT GAME?", GameCanvas.texts[38]);
  }

  @Test
  public void fontWrapsWordsAndMeasuresOnlyKnownCharacters() {
    ScrollText font = GameCanvas.font;
    short[][] rows = font.wrapLines("AB CD\nE".toCharArray(), 100);
    assertEquals(2, rows.length);
    assertEquals(0, rows[0][0]);
    assertEquals(4, rows[0][1]);
    assertEquals(6, rows[1][0]);
    short[][] narrow = font.wrapLines("AB CD".toCharArray(), 20);
    assertEquals(2, narrow.length);
    assertEquals(3, narrow[1][0]);
    short[][] unknown = font.wrapLines("\u0001\u0001".toCharArray(), 100);
    assertEquals(2 * font.charGap, unknown[0][2]);
  }

  /** What the font's timed text draws at this time into a black 100x12 image. */
  static int[] reveal(ScrollText font, long time, boolean paged) {
    Image image = Image.createImage(100, 12);
    image.getGraphics().fillRect(0, 0, 100, 12);
    if (paged) {
      font.drawAnimated(image.getGraphics(), time);
    } else {
      font.draw(image.getGraphics(), time);
    }
    int[] pixels = new int[100 * 12];
    image.getRGB(pixels, 0, 100, 0, 0, 100, 12);
    return pixels;
  }

  @Test
  public void fontRevealsTextAtItsSpeedPageByPage() {
    ScrollText font = ScrollText.load(Assets.getInstance().loadBytes("gamefont.nfont"));
    int[] blank = reveal(font, 0, false);
    font.init("AB CD", 0, 0, 20, 11, 0);
    font.setSpeed(10);
    font.setStartTime(1000);
    assertArrayEquals("nothing at the start", blank, reveal(font, 1000, false));
    int[] first = reveal(font, 1100, false);
    assertFalse(Arrays.equals(blank, first));
    assertFalse("one character after 100 ms", Arrays.equals(first, reveal(font, 2000, false)));
    font.advance(3000);
    assertArrayEquals(blank, reveal(font, 3000, true));
    assertArrayEquals("the second page starts with its own first character", first, reveal(font, 3100, true));
  }

  @Test
  public void tileMapReadsHeaderLayersAndCells() {
    TileMap map = TileMap.load("level0.map");
    assertEquals(40, map.width);
    assertEquals(14, map.height);
    assertEquals(12, map.tileWidth);
    assertEquals(0, map.getTilesetId((byte) 0));
    assertEquals(1, map.getTilesetId((byte) 1));
    assertTrue("the top row is wall", map.getCell(0, 0) != 0);
    assertEquals("past the end", 0, map.getCell(0, 40 * 14));
    assertEquals(0x45, TileMap.lowBits((byte) 0xC5));
    assertNull("a missing map", TileMap.load("level9.map"));
    assertEquals("a tileset id of 8 or more", 8, TileMap.load("flags.map").getTilesetId((byte) 0));
  }

  @Test
  public void itemListBuildsEveryKindAndSetsTheStart() {
    Monster[] items = TileMap.loadObjects("level0.map.items");
    assertEquals(16, items.length);
    assertEquals(30, LevelScreen.spawnX);
    assertEquals(156, LevelScreen.spawnY);
    int guards = 0;
    for (int i = 0; i < items.length; i++) {
      assertTrue(items[i] != null);
      if (items[i].kind == 10) {
        guards++;
        assertEquals(330, items[i].getX());
      }
    }
    assertEquals(1, guards);
  }

  /** A sprite of one 3x1 tile: two red pixels then a blue one, a second palette, two steps. */
  static final byte[] SPRITE = {
    0, 0, 1, 3, 1,
    2, 2, 2, (byte) 0xF0, 0x0F, (byte) 0xFF, 0x00, (byte) 0xF0, (byte) 0xF0, (byte) 0xFF, (byte) 0xFF,
    0, 0, 0, 2, 0, 0, 0, 0, 0x41, 0x00,
    0, 1, 0, 1, 0, 0, 0,
    0, 1, 0, 2, 0, 5, 0, 0, 5, 1};

  /** Draws the animation at x into a 3x1 image; a mirrored frame extends left of x. */
  static int[] draw(PalettedSprite sprite, long time, int x, boolean loop, int[] step) {
    Image image = Image.createImage(3, 1);
    step[0] = sprite.drawAnimation(image.getGraphics(), 0, time, x, 0, (byte) 0, loop);
    int[] pixels = new int[3];
    image.getRGB(pixels, 0, 3, 0, 0, 3, 1);
    return pixels;
  }

  @Test
  public void spriteDecodesRunsStepsMirrorsAndPalettes() {
    PalettedSprite sprite = new PalettedSprite(SPRITE, -1);
    int red = 0xFFFF0000, blue = 0xFF0000FF;
    int[] step = new int[1];
    assertArrayEquals(new int[] {red, red, blue}, draw(sprite, 0, 0, false, step));
    assertEquals(0, step[0]);
    assertArrayEquals("the second step is mirrored", new int[] {blue, red, red}, draw(sprite, 60, 3, false, step));
    assertEquals(1, step[0]);
    draw(sprite, 200, 0, false, step);
    assertEquals("a one-shot animation ends", -1, step[0]);
    assertArrayEquals("a loop starts over", new int[] {red, red, blue}, draw(sprite, 100, 0, true, step));
    sprite.setPalette(1);
    assertArrayEquals(new int[] {0xFFFFFFFF, 0xFFFFFFFF, 0xFF00FF00}, draw(sprite, 0, 0, false, step));
    sprite.replaceColor(1, 0xFFFFFFFF, 0xFF336699);
    assertArrayEquals(new int[] {0xFF336699, 0xFF336699, 0xFF00FF00}, draw(sprite, 0, 0, false, step));
    assertEquals(3, sprite.frameWidth(0));
    assertEquals(0, sprite.frameAt(1, 0));
  }

  @Test
  public void laserLinesMeetThePlayerBoxFromEitherSide() throws Exception {
    Method crosses = LevelScreen.class.getDeclaredMethod("rectsIntersectSegments", int.class, int.class, int.class,
        int.class, int.class, int.class, int.class, int.class);
    crosses.setAccessible(true);
    assertEquals(Boolean.TRUE, crosses.invoke(null, 0, 5, 20, 5, 5, 0, 10, 10));
    assertEquals(Boolean.TRUE, crosses.invoke(null, 20, 5, 0, 5, 5, 0, 10, 10));
    assertEquals(Boolean.FALSE, crosses.invoke(null, 0, 20, 20, 20, 5, 0, 10, 10));
  }

  @Test
  public void spritePoolTakesBackItsFreeEndsWithoutLosingAny() {
    MovingSprite a = new MovingSprite(), b = new MovingSprite(), c = new MovingSprite();
    RingList pool = new RingList(new GameObject[] {a, b, c});
    pool.moveToEnd(c);
    pool.moveToEnd(a);
    assertSame(b, pool.rotate());
    assertSame(c, pool.rotate());
    assertSame(a, pool.rotate());
    assertNull(pool.rotate());
  }
}
