/*
 * Checks the main menu's buy, help and about items with zedid, pg_url and sflags set. Name order
 * runs step1 first, so help and about are seen before buy ends the game. A logger appender copies
 * every MicroEmulator log message into log, where the buy step looks for the URL handed to the
 * phone.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** With purchase configured: help, about, then buy, which ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  static GameCanvas canvas;
  static final StringBuffer log = new StringBuffer();

  @BeforeClass
  public static void start() throws Exception {
    canvas = Phone.startToMenu("zedid: 001a1b2c3d4\npg_url: 127.0.0.1:9\nsflags: 111\n");
    Logger.addAppender(new LoggerAppender() {
      public void append(LoggingEvent event) {
        // Message and formatted data go on one line each, so indexOf can find the URL anywhere in
        // the buffer.
        log.append(event.getMessage()).append(event.getFormatedData()).append('\n');
      }
    });
  }

  @Test
  public void step2Job14BuyAsksThenHandsTheStoreUrlToThePhoneAndEnds() throws Exception {
    Phone.choose(10);
    Phone.waitForDialog(10);
    assertEquals(GameCanvas.texts[36], new String(canvas.dialog.text));
    // BACK declines the prompt of texts[36] and returns to the main menu. The second time, FIRE
    // accepts, the canvas stops running and the URL must appear in the log.
    Phone.type(Phone.BACK);
    Phone.waitForMenu(0);
    Phone.choose(10);
    Phone.waitForDialog(10);
    Phone.type(Phone.FIRE);
    Phone.waitForEnd();
    assertFalse(GameCanvas.running);
    assertTrue(log.toString(), log.indexOf("http://127.0.0.1:9/pg/gw?dat=") >= 0);
  }

  @Test
  public void step1Job15HelpPagesAndAboutWithTheVersion() throws Exception {
    Phone.choose(11);
    Phone.waitForMenu(5);
    // Help items 23 to 25 each open the dialog of text 52 to 54, whose body is texts[39] to
    // texts[41]. For example, page 1 chooses item 24, waits for text 53 and compares with
    // texts[40].
    for (int page = 0; page < 3; page++) {
      Phone.choose(23 + page);
      Dialog dialog = Phone.waitForDialog(52 + page);
      assertEquals(GameCanvas.texts[39 + page], new String(dialog.text));
      Phone.type(Phone.FIRE);
      Phone.waitForMenu(5);
    }
    Phone.type(Phone.BACK);
    Phone.waitForMenu(0);
    Phone.choose(12);
    Dialog about = Phone.waitForDialog(12);
    assertTrue(new String(about.text).indexOf("V.1.0.0") >= 0);
    Phone.type(Phone.FIRE);
    Phone.waitForMenu(0);
    assertNull(canvas.dialog);
  }
}
