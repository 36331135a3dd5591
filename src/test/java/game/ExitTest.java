/*
 * Exercises an offline game in method-name order, with the main menu as each test's starting
 * point. First the buy item only shows an information dialog. Then starting level 0 from the level
 * list counts one level start and one new game in the stats record. Last, exit is refused once and
 * then accepted. The stats record is read back after each step that changes it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.alexa.GameMIDlet;

/** Offline with the buy item on: buy's information text, the stats record, then exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
  static GameCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    // Only sflags is set; without the zedid and pg_url lines that MenuTest adds, buy shows
    // texts[37] rather than the store prompt texts[36].
    canvas = Phone.startToMenu("sflags: 111\n");
  }

  /** The stats record: pending, sequence, play seconds, levels started, new games, third total. */
  static DataInputStream stats() throws Exception {
    DataInputStream in = GameMIDlet.readRecordStream("hmgamevalues");
    assertNotNull(in);
    return in;
  }

  @Test
  public void step1Job14BuyWithoutAStoreOnlyInforms() throws Exception {
    Phone.choose(10);
    Dialog dialog = Phone.waitForDialog(10);
    assertEquals(GameCanvas.texts[37], new String(dialog.text));
    Phone.type(Phone.FIRE);
    Phone.waitForMenu(0);
  }

  @Test
  public void step2Job17StatsCountNewGamesAndLevelsInAnEncryptedRecord() throws Exception {
    Phone.choose(7);
    Phone.waitForMenu(7);
    Phone.type(Phone.FIRE);
    PlayTest.canvas = canvas;
    PlayTest.enterLevel(0);
    DataInputStream in = stats();
    // Skips the leading short and the play-seconds long to reach the two counters.
    in.readShort();
    in.readLong();
    assertEquals("levels started", 1, in.readInt());
    assertEquals("new games", 1, in.readInt());
    // Reads the raw record rather than the decoded stream: its length must be a whole number of
    // 8-byte blocks, as encryption pads, and its first bytes must not all be zero.
    byte[] stored = RecordStore.openRecordStore("hmgamevalues", false).enumerateRecords(null, null, false).nextRecord();
    assertEquals(0, stored.length % 8);
    assertTrue("stored encrypted", stored[0] != 0 || stored[1] != 0 || stored[2] != 0);
    PlayTest.quitToMainMenu();
  }

  @Test
  public void step3Job16ExitAsksThenKeepsThePlayTimeAndEnds() throws Exception {
    Phone.choose(13);
    Phone.waitForDialog(13);
    Phone.type(Phone.BACK);
    Phone.waitForMenu(0);
    // Two seconds pass in the menu between leaving the level and accepting exit, so the play time
    // saved at the end is at least 2 whole seconds.
    Thread.sleep(2000);
    Phone.choose(13);
    Phone.waitForDialog(13);
    Phone.type(Phone.FIRE);
    Phone.waitForEnd();
    DataInputStream in = stats();
    in.readShort();
    assertTrue("play time since the level was left", in.readLong() >= 2);
  }
}
