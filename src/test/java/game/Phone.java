package game;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import z.playw.alexa.GameMIDlet;

/**
 * Test helper: starts the MIDlet in MicroEmulator inside this JVM (one game a JVM: surefire forks
 * one JVM per test class) and types keys on its canvas.
 */
final class Phone {
  /**
   * Key codes as the canvas receives them: negative ones for the arrows, fire and soft keys, and
   * ASCII for * and #.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
  static final int STAR = 42, HASH = 35;

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts the game with these JAD lines beside the MIDlet attributes, and waits for its canvas. */
  static GameCanvas start(String properties) throws Exception {
    File jad = File.createTempFile("game", ".jad");
    // The JAD only has to live as long as this JVM.
    jad.deleteOnExit();
    FileWriter out = new FileWriter(jad);
    // The version 1.0.0 written here is the one the about dialog must show.
    out.write("MIDlet-1: Game,,z.playw.alexa.GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
        + "MIDlet-Version: 1.0.0\n" + properties);
    out.close();
    // The system class loader makes the game share this JVM's classes, so the tests can read its
    // static fields directly; 128x160 is the size that screenshot assumes.
    Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false",
        "--resizableDevice", "128", "160", "z.playw.alexa.GameMIDlet", "--propertiesjad", jad.getPath()});
    waitFor("the canvas", 10000, new Condition() {
      public boolean holds() {
        return GameMIDlet.canvas != null && GameCanvas.running;
      }
    });
    return GameMIDlet.canvas;
  }

  /** Starts the game and answers the sound menu with OFF, so the splash shows. */
  static GameCanvas startToSplash(String properties) throws Exception {
    final GameCanvas canvas = start(properties);
    waitFor("the sound menu", 20000, new Condition() {
      public boolean holds() {
        // Screen 1 with menu type 4 is the sound question that comes before the splash.
        return GameCanvas.screen == 1 && GameCanvas.menuType == 4;
      }
    });
    // DOWN then FIRE picks OFF, the second answer.
    type(DOWN, FIRE);
    waitFor("the splash", 5000, new Condition() {
      public boolean holds() {
        return GameCanvas.screen == 3;
      }
    });
    return canvas;
  }

  /** Starts the game, turns the sound off and leaves the splash for the main menu. */
  static GameCanvas startToMenu(String properties) throws Exception {
    GameCanvas canvas = startToSplash(properties);
    type(FIRE);
    waitForMenu(0);
    return canvas;
  }

  static void waitForMenu(final int menu) throws Exception {
    // lets a closing dialog hand over to the menu it opens
    Thread.sleep(300);
    waitFor("menu " + menu, 10000, new Condition() {
      public boolean holds() {
        // titleStage 4 and no dialog mean the menu is fully shown and takes keys.
        return GameCanvas.screen == 1 && GameCanvas.menuType == menu && GameCanvas.titleStage == 4
            && GameMIDlet.canvas.dialog == null;
      }
    });
  }

  static void waitForEnd() throws Exception {
    waitFor("the end of the game", 5000, new Condition() {
      public boolean holds() {
        // Exiting the game sets the instance back to null.
        return GameMIDlet.instance == null;
      }
    });
  }

  /** Waits for a dialog whose title (or text when it has no title) is the given line of lang.dat. */
  static Dialog waitForDialog(final int text) throws Exception {
    waitFor("the dialog of text " + text, 10000, new Condition() {
      public boolean holds() {
        Dialog dialog = GameMIDlet.canvas.dialog;
        // A titled dialog must match exactly; a dialog without a title only has to start with the
        // text.
        return dialog != null && (dialog.title != null && new String(dialog.title).equals(GameCanvas.texts[text])
            || dialog.text != null && new String(dialog.text).startsWith(GameCanvas.texts[text]));
      }
    });
    // A short pause so the dialog takes keys before the caller types.
    Thread.sleep(200);
    return GameMIDlet.canvas.dialog;
  }

  /** Presses and releases each key in turn, leaving the game time to see each. */
  static void type(int... keys) throws Exception {
    for (int i = 0; i < keys.length; i++) {
      GameMIDlet.canvas.keyPressed(keys[i]);
      // Each key stays down long enough for a game frame to see it, and the gap after it keeps two
      // presses apart.
      Thread.sleep(90);
      GameMIDlet.canvas.keyReleased(keys[i]);
      Thread.sleep(160);
    }
  }

  static void hold(int key, long millis) throws Exception {
    GameMIDlet.canvas.keyPressed(key);
    Thread.sleep(millis);
    GameMIDlet.canvas.keyReleased(key);
    Thread.sleep(60);
  }

  /** Moves the main menu's bar to the item with this id and selects it. */
  static void choose(int item) throws Exception {
    GameCanvas canvas = GameMIDlet.canvas;
    int index = -1;
    // The last matching index wins if an id appears twice.
    for (int i = 0; i < canvas.menuItems.length; i++) {
      if (canvas.menuItems[i] == item) {
        index = i;
      }
    }
    if (index < 0) {
      throw new AssertionError("no item " + item + " in menu " + GameCanvas.menuType);
    }
    // The cursor moves one step per key, so this loop waits for it to move.
    while (canvas.menuCursor < index) {
      type(DOWN);
    }
    while (canvas.menuCursor > index) {
      type(UP);
    }
    type(FIRE);
  }

  /**
   * Holds left or right until the player passes x or stops moving for half a second, skipping
   * story scenes on the way.
   */
  static void walkTo(final int x) throws Exception {
    // The direction is fixed at the start, so walking past x never turns back.
    final int key = LevelScreen.player.getX() < x ? RIGHT : LEFT;
    final long[] moved = {System.currentTimeMillis(), LevelScreen.player.getX()};
    GameMIDlet.canvas.keyPressed(key);
    waitFor("the player at x " + x, 20000, new Condition() {
      public boolean holds() throws Exception {
        // While a story scene plays, the key is let go, SELECT skips the scene, and then the key
        // is held again.
        if (GameCanvas.scene.state == 1) {
          GameMIDlet.canvas.keyReleased(key);
          type(SELECT);
          GameMIDlet.canvas.keyPressed(key);
        }
        int now = LevelScreen.player.getX();
        // The stall clock restarts on any move and whenever the scene is not playing, so time
        // spent in a scene never counts as a stop.
        if (now != moved[1] || GameCanvas.scene.state != 2) {
          moved[0] = System.currentTimeMillis();
          moved[1] = now;
        }
        // Ends on passing x or after 500 ms without moving, as when a wall stops the player.
        return (key == RIGHT ? now >= x : now <= x) || System.currentTimeMillis() - moved[0] > 500;
      }
    });
    GameMIDlet.canvas.keyReleased(key);
    waitFor("the player to stop", 3000, new Condition() {
      public boolean holds() {
        // After the key is released, waits for state 0.
        return LevelScreen.player.state == 0;
      }
    });
  }

  /** The first level item of this kind. */
  static Monster item(int kind) {
    for (int i = 0; i < GameCanvas.levelItems.length; i++) {
      if (GameCanvas.levelItems[i].kind == kind) {
        return GameCanvas.levelItems[i];
      }
    }
    return null;
  }

  static void waitFor(String what, long millis, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // Polls every 20 ms and throws AssertionError, naming what it waited for, once the time is up.
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Reads a private field the game keeps to itself. */
  static Object field(Object holder, String name) throws Exception {
    // getDeclaredField only looks at the holder's own class, not at its superclasses.
    java.lang.reflect.Field field = holder.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(holder);
  }

  /** What the canvas draws now, as ARGB pixels of the 128x160 screen. */
  static int[] screenshot() {
    Image image = Image.createImage(128, 160);
    // Paints into an off-screen image, so what the emulator shows is left untouched.
    GameMIDlet.canvas.paint(image.getGraphics());
    int[] pixels = new int[128 * 160];
    image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
    return pixels;
  }
}
