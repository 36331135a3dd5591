/*
 * Drives one game session from start-up through the sound menu and splash to the main menu, with
 * each test picking up on the screen the previous one left. NAME_ASCENDING ordering runs job1 to
 * job4 in turn and rule1 last, since "j" sorts before "r". The shared canvas and the static state
 * of GameCanvas and GameMIDlet carry over between tests, so a test run alone does not start from
 * the screen it expects.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.alexa.GameMIDlet;

/** Start-up, sound menu, splash with its cheat codes, main menu. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  static GameCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    // The text is read as the application's properties: job1 expects sflags 111 to turn on the
    // three GameMIDlet flags, and pg_url to become miextUrl.
    canvas = Phone.start("zedid: 001a1b2c3d4\npg_url: 127.0.0.1:9\nsflags: 111\n");
  }

  @Test
  public void job1StartUpReadsPropertiesAndUserRecordThenLoadsTexts() throws Exception {
    Phone.waitForMenu(4);
    assertEquals("001a1b2c3d4", GameMIDlet.zedId);
    assertTrue(GameMIDlet.enabled && GameMIDlet.configured && GameMIDlet.showZedLogo);
    assertEquals("http://127.0.0.1:9/pg/miext", GameMIDlet.miextUrl);
    assertTrue(GameMIDlet.startTime > 0);
    // Opening with create set to false throws when the store is absent, so this line checks that
    // start-up wrote the user record.
    RecordStore.openRecordStore("hmuserdata", false).closeRecordStore();
    assertNotNull(GameCanvas.font);
    assertTrue(GameCanvas.texts.length > 78 && GameCanvas.highscoreLines.length > 14);
    assertArrayEquals(new short[] {19, 20}, canvas.menuItems);
  }

  @Test
  public void job2SoundOnSetsTheMusicFlagsAndShowsTheSplash() throws Exception {
    Phone.type(Phone.FIRE);
    Phone.waitFor("the splash", 5000, new Phone.Condition() {
      public boolean holds() {
        return GameCanvas.screen == 3;
      }
    });
    assertTrue(GameMIDlet.soundOn);
    assertTrue(SoundManager.getInstance().enabled);
  }

  @Test
  public void job3SplashTakesCheatCodesThenAKeyOpensTheMainMenu() throws Exception {
    Phone.type('1', '1', '1', '3', '3', '3');
    assertEquals(4, GameCanvas.unlockedLevels);
    assertTrue(GameCanvas.cheatUnlocked[0] && GameCanvas.cheatUnlocked[1]);
    assertEquals(3, GameCanvas.screen);
    Phone.type(Phone.FIRE);
    Phone.waitForMenu(0);
  }

  @Test
  public void job4MainMenuListsEveryItemAndScrolls() throws Exception {
    assertArrayEquals(new short[] {7, 17, 9, 10, 11, 12, 13}, canvas.menuItems);
    for (int i = 0; i < 6; i++) {
      Phone.type(Phone.DOWN);
    }
    assertEquals(6, canvas.menuCursor);
    assertTrue(canvas.menuFirst > 0);
    // One more DOWN at the last item leaves the cursor at 6, so the menu stops there rather than
    // wrapping.
    Phone.type(Phone.DOWN);
    assertEquals(6, canvas.menuCursor);
    for (int i = 0; i < 6; i++) {
      Phone.type(Phone.UP);
    }
    assertEquals(0, canvas.menuCursor);
    assertEquals(0, canvas.menuFirst);
  }

  @Test
  public void rule1AGameSavedBeforeAnyLevelIsOfferedToContinue() throws Exception {
    GameCanvas.saveGame();
    Phone.choose(7);
    Phone.waitForMenu(1);
  }
}
