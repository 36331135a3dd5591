/*
 * Drives the online score path against a ScoreServer started in this JVM, in name order, with the
 * game's saved name carried from test to test. job13 registers BOB and sees a ranking of one.
 * server1 clears the name so the server refuses BOB and suggests BOB2. server2 restarts the server
 * so the saved name is unknown again, and server3 stops it to see the error dialog. The helpers
 * open SUBMIT SCORE, type a name by multi-tap and wait for the ranking dialog.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import scores.ScoreServer;
import z.playw.alexa.GameMIDlet;

/** Online play against the score server stand-in, then the server answers the game handles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
  static GameCanvas canvas;
  static HttpServer server;
  static int port;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port; the chosen port goes into pg_url and is kept so
    // server2 can restart the server on it.
    server = ScoreServer.start(0);
    port = server.getAddress().getPort();
    canvas = Phone.startToMenu("zedid: 001a1b2c3d4\npg_url: 127.0.0.1:" + port + "\nsflags: 111\n");
  }

  /** ONLINE, then SUBMIT SCORE. */
  static void submit() throws Exception {
    Phone.choose(9);
    Phone.waitForMenu(6);
    Phone.choose(22);
  }

  /** Types a name with multi-tap: each string is the presses of one letter. */
  static void typeName(String[] letters) throws Exception {
    Phone.waitFor("the name entry", 10000, new Phone.Condition() {
      public boolean holds() {
        return GameCanvas.nameEntryMode && canvas.dialog != null;
      }
    });
    for (int i = 0; i < letters.length; i++) {
      for (int j = 0; j < letters[i].length(); j++) {
        Phone.type(letters[i].charAt(j));
      }
      // The 600 ms pause closes the current letter, so the next presses start a new one even on
      // the same key: 22, pause, 666 gives BO.
      Thread.sleep(600);
    }
  }

  static Dialog waitForRanking() throws Exception {
    Phone.waitFor("the ranking", 10000, new Phone.Condition() {
      public boolean holds() {
        return canvas.dialog != null && canvas.dialog.screenType == 1;
      }
    });
    return canvas.dialog;
  }

  @Test
  public void job13RegisterANameSubmitAndSeeTheRanking() throws Exception {
    submit();
    Phone.waitForDialog(9);
    assertEquals(GameCanvas.highscoreLines[2], new String(canvas.dialog.text));
    Phone.type(Phone.FIRE);
    typeName(new String[] {"22", "666", "22", "3"});
    // 22, 666, 22, 3 spell BOBD; BACK then deletes the last letter, leaving BOB.
    assertEquals("BOBD", GameCanvas.nameBuffer.toString());
    Phone.type(Phone.BACK);
    assertEquals("BOB", GameCanvas.nameBuffer.toString());
    Phone.type(Phone.FIRE);
    waitForRanking();
    assertEquals("BOB", GameMIDlet.userName);
    assertEquals(1, GameCanvas.scores.length);
    assertEquals("BOB", GameCanvas.scores[0].name);
    assertEquals(1, GameCanvas.scores[0].rank);
    Phone.type(Phone.FIRE);
    Phone.waitForMenu(0);
  }

  @Test
  public void server1ATakenNameIsRefusedWithAFreeOne() throws Exception {
    // With no saved name the game asks for one again; BOB is already held by the server.
    GameMIDlet.userName = "";
    GameMIDlet.startTime++;
    submit();
    Phone.waitForDialog(9);
    Phone.type(Phone.FIRE);
    typeName(new String[] {"22", "666", "22"});
    Phone.type(Phone.FIRE);
    Phone.waitFor("the suggestion", 10000, new Phone.Condition() {
      public boolean holds() {
        // The refusal must read highscoreLines[11] followed by the free name BOB2. Accepting it
        // stores BOB2 and gives a ranking of two entries.
        return canvas.dialog != null && new String(canvas.dialog.text).equals(GameCanvas.highscoreLines[11] + " BOB2");
      }
    });
    Phone.type(Phone.FIRE);
    waitForRanking();
    assertEquals("BOB2", GameMIDlet.userName);
    assertEquals(2, GameCanvas.scores.length);
    Phone.type(Phone.FIRE);
    Phone.waitForMenu(0);
  }

  @Test
  public void server2AnUnknownUserIsAskedForANameAgain() throws Exception {
    // The new server on the same port no longer knows BOB2, so the dialog opens with
    // highscoreLines[10] rather than [2].
    server.stop(0);
    server = ScoreServer.start(port);
    submit();
    Phone.waitForDialog(9);
    assertEquals(GameCanvas.highscoreLines[10], new String(canvas.dialog.text));
    Phone.type(Phone.FIRE);
    typeName(new String[] {"22", "666", "22"});
    Phone.type(Phone.FIRE);
    Phone.waitFor("the name registered", 10000, new Phone.Condition() {
      public boolean holds() {
        return GameMIDlet.userName.equals("BOB");
      }
    });
    // After the name is registered the game returns to the online menu, 6, without a ranking.
    Phone.waitForMenu(6);
    Phone.type(Phone.BACK);
    Phone.waitForMenu(0);
  }

  @Test
  public void server3NoServerShowsTheErrorCodeAndOffersARetry() throws Exception {
    server.stop(0);
    submit();
    Phone.waitForDialog(9);
    // With nothing listening, the dialog is code -5, then highscoreLines[7] and [14] joined by ".
    // ". FIRE retries and fails with -5 again, and BACK gives up.
    assertEquals("-5: " + GameCanvas.highscoreLines[7] + ". " + GameCanvas.highscoreLines[14], new String(canvas.dialog.text));
    Phone.type(Phone.FIRE);
    Phone.waitFor("the retry", 10000, new Phone.Condition() {
      public boolean holds() {
        return canvas.dialog != null && new String(canvas.dialog.text).startsWith("-5");
      }
    });
    Phone.type(Phone.BACK);
    Phone.waitForMenu(6);
    // The failed attempts leave the name registered in server2 unchanged.
    assertEquals("BOB", GameMIDlet.userName);
  }
}
