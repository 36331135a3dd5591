/*
 * Walks one offline game through the level list, level 0, pause, a lost life, a won level and the
 * saved game. JUnit's name order makes each test start from the screen the previous one left.
 * enterLevel and quitToMainMenu also serve ExitTest and LevelTest, which set canvas before calling
 * them. Where play would be slow, state is set directly on GameCanvas and LevelScreen fields, such
 * as health, the current level and the lives.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.alexa.GameMIDlet;

/**
 * Offline: play, pause, losing, winning a level and the saved game, in one
 * game and in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  static GameCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    canvas = Phone.startToMenu("");
  }

  /** Answers the dialogs in front of a level until it runs. */
  static void enterLevel(final int level) throws Exception {
    Phone.waitFor("level " + level, 15000, new Phone.Condition() {
      public boolean holds() throws Exception {
        // FIRE goes to every dialog met while polling, so any number of story and briefing dialogs
        // are passed. The level counts as running once screen is 2, the level matches, the scene
        // is in state 2 and no dialog is left.
        if (canvas.dialog != null) {
          Phone.type(Phone.FIRE);
        }
        return GameCanvas.screen == 2 && GameCanvas.currentLevel == level && GameCanvas.scene.state == 2
            && canvas.dialog == null;
      }
    });
  }

  @Test
  public void job05PlayOpensTheLevelListThenStoryBriefingAndTheLevel() throws Exception {
    Phone.choose(7);
    Phone.waitForMenu(7);
    // The second entry is still locked in a new game, so menu 7 stays. UP then picks level 0,
    // which shows text 55 and then the briefing titled text 57, with texts[58] as its body.
    Phone.type(Phone.DOWN, Phone.FIRE);
    assertEquals("a locked level is refused", 7, GameCanvas.menuType);
    Phone.type(Phone.UP, Phone.FIRE);
    Phone.waitForDialog(55);
    Phone.type(Phone.FIRE);
    Dialog briefing = Phone.waitForDialog(57);
    assertEquals(GameCanvas.texts[58], new String(briefing.text));
    Phone.type(Phone.FIRE);
    enterLevel(0);
    // Level 0 starts with 16 items and the player at x 30, the same values RulesTest reads from
    // the item list.
    assertEquals(16, GameCanvas.levelItems.length);
    assertEquals(30, LevelScreen.player.getX());
  }

  @Test
  public void job09PauseResumesTogglesSound() throws Exception {
    Phone.type(Phone.BACK);
    Phone.waitFor("the pause menu", 3000, new Phone.Condition() {
      public boolean holds() {
        return canvas.dialog != null && new String(canvas.dialog.title).equals("PAUSE");
      }
    });
    boolean sound = GameMIDlet.soundOn;
    // The second pause item toggles sound and keeps the pause menu open; the first resumes the
    // level.
    Phone.type(Phone.DOWN, Phone.FIRE);
    assertEquals(!sound, GameMIDlet.soundOn);
    assertNotNull("the sound item keeps the menu open", canvas.dialog);
    Phone.type(Phone.UP, Phone.FIRE);
    Phone.waitFor("the level again", 3000, new Phone.Condition() {
      public boolean holds() {
        return canvas.dialog == null && GameCanvas.screen == 2;
      }
    });
  }

  @Test
  public void job10LosingOffersARetryThatRestartsTheLevel() throws Exception {
    // Moving the player to x 150 first means the later check for x 30 shows the retry really
    // restarted the level.
    LevelScreen.player.spawnAt(150, 156);
    LevelScreen.player.addHealth(-100);
    Phone.waitForDialog(77);
    // rule1 shows a new game restores startingLives to 3, so 2 here means this loss cost one life.
    assertEquals(2, GameCanvas.startingLives);
    Phone.type(Phone.FIRE);
    Phone.waitFor("the restarted level", 5000, new Phone.Condition() {
      public boolean holds() {
        return canvas.dialog == null && LevelScreen.player.health == 100 && LevelScreen.player.getX() == 30;
      }
    });
  }

  /** Opens the pause menu in the level and chooses MAIN MENU. */
  static void quitToMainMenu() throws Exception {
    Phone.type(Phone.BACK);
    Phone.waitFor("the pause menu", 3000, new Phone.Condition() {
      public boolean holds() {
        return canvas.dialog != null;
      }
    });
    // MAIN MENU is the third pause item, two DOWNs below the first.
    Phone.type(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitForMenu(0);
  }

  @Test
  public void job11WinningShowsResultsUnlocksAndSaves() throws Exception {
    quitToMainMenu();
    // Skips playing level 0 by marking level 1 current with two levels unlocked and saving. PLAY
    // then opens menu 1, and item 15 continues at level 1.
    GameCanvas.currentLevel = 1;
    GameCanvas.unlockedLevels = 2;
    GameCanvas.saveGame();
    Phone.choose(7);
    Phone.waitForMenu(1);
    Phone.choose(15);
    Phone.waitForMenu(7);
    // The level list's cursor starts on the saved level, index 1.
    assertEquals(1, canvas.menuCursor);
    Phone.type(Phone.FIRE);
    enterLevel(1);
    Phone.walkTo(110);
    Monster guard = Phone.item(10);
    for (int i = 0; i < 10 && guard.health > 0; i++) {
      Phone.type(Phone.FIRE);
      Thread.sleep(500);
    }
    Phone.walkTo(200);
    Phone.waitFor("LEVEL COMPLETE", 5000, new Phone.Condition() {
      public boolean holds() throws Exception {
        // pendingMessage is private to the scene, so it is read through reflection until it equals
        // texts[72].
        return GameCanvas.texts[72].equals(Phone.field(GameCanvas.scene, "pendingMessage"));
      }
    });
    Phone.waitForMenu(12);
    // Winning level 1 unlocks a third level. A totalScore of at least 200 matches rule2's tables:
    // 100 for full health plus 100 for no alarm.
    assertEquals(3, GameCanvas.unlockedLevels);
    assertTrue("bonuses for no alarm and full health", GameCanvas.totalScore >= 200);
  }

  @Test
  public void job12SavedGameKeepsLevelsScoreAndWeaponsUntilANewGame() throws Exception {
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
        RecordStore.openRecordStore("alexaDA", false).enumerateRecords(null, null, false).nextRecord()));
    // The saved record holds a byte of 1, a byte of 3 matching the unlocked levels, the total
    // score as an int, and then exactly 10 more bytes.
    assertEquals(1, saved.readByte());
    assertEquals(3, saved.readByte());
    assertEquals(GameCanvas.totalScore, saved.readInt());
    assertEquals("two weapons, each unlocked flag and ammo", 10, saved.available());
    // FIRE on the results menu, 12, goes on to level 2.
    Phone.type(Phone.FIRE);
    enterLevel(2);
    quitToMainMenu();
    // unlockedLevels is lowered in memory only. Opening PLAY reloads the save, bringing it back to
    // 3, and the level list's cursor lands on index 2.
    GameCanvas.unlockedLevels = 1;
    Phone.choose(7);
    Phone.waitForMenu(1);
    assertEquals(3, GameCanvas.unlockedLevels);
    Phone.choose(15);
    Phone.waitForMenu(7);
    assertEquals(2, canvas.menuCursor);
    Phone.type(Phone.BACK);
    Phone.waitForMenu(1);
    // Item 14 starts a new game; once its confirmation, text 16, is accepted, unlocked levels fall
    // to 1 and the cursor to index 0.
    Phone.choose(14);
    Phone.waitForDialog(16);
    Phone.type(Phone.FIRE);
    Phone.waitForMenu(7);
    assertEquals(1, GameCanvas.unlockedLevels);
    assertEquals(0, canvas.menuCursor);
  }

  @Test
  public void rule1LosingTheLastLifeEndsTheGame() throws Exception {
    // FIRE takes the first entry of the level list left open by the new game above.
    Phone.type(Phone.FIRE);
    enterLevel(0);
    // With one life left the next loss ends the game: the dialog shows loseImage and lives go back
    // to 3.
    GameCanvas.startingLives = 1;
    LevelScreen.player.addHealth(-100);
    Phone.waitFor("the game over screen", 10000, new Phone.Condition() {
      public boolean holds() {
        return canvas.dialog != null && canvas.dialog.image == GameCanvas.loseImage;
      }
    });
    assertEquals(3, GameCanvas.startingLives);
    // enabled stays false without zedid and pg_url, so no score upload is offered.
    assertFalse("offline, no score upload is offered", GameMIDlet.enabled);
    Phone.waitFor("the main menu", 15000, new Phone.Condition() {
      public boolean holds() throws Exception {
        // FIRE goes only to dialogs that accept input; the others are waited out until the main
        // menu shows.
        if (canvas.dialog != null && canvas.dialog.acceptsInput) {
          Phone.type(Phone.FIRE);
        }
        return GameCanvas.screen == 1 && GameCanvas.menuType == 0 && canvas.dialog == null;
      }
    });
  }

  @Test
  public void rule2BonusesFollowHealthBandsAndAlarms() {
    // Health 100, 70, 40 and 20 must give bonuses of 100, 50, 25 and 0. Then 0, 1, 2 and 5 alarms
    // must give 100, -25, -60 and -100. Both fields are set directly, without play.
    int[] health = {100, 70, 40, 20};
    int[] bonus = {100, 50, 25, 0};
    for (int i = 0; i < health.length; i++) {
      LevelScreen.player.health = health[i];
      assertEquals(bonus[i], LevelScreen.getHealthBonus());
    }
    byte[] alarms = {0, 1, 2, 5};
    int[] difficulty = {100, -25, -60, -100};
    for (int i = 0; i < alarms.length; i++) {
      LevelScreen.alarmCount = alarms[i];
      assertEquals(difficulty[i], LevelScreen.getDifficultyBonus());
    }
  }
}
