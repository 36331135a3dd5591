/*
 * Plays level 0 of a new offline game and checks movement, shooting, pickups and breathing against
 * the level's fixed layout. It then checks three rules: retrying after a checkpoint, two lifts,
 * and the map's right edge. The tests run in name order and share one game and one player, so each
 * starts wherever the previous one left the player. Phone.walkTo moves until the target x or until
 * a wall or edge stops the walk. waitForState waits for a player state whose animation has ended.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.alexa.GameMIDlet;

/** Level 0, in one game and in this order: moving, fighting, items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
  static GameCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    canvas = Phone.startToMenu("");
    // Item 7 opens the level list, menu 7; FIRE takes its first entry, and enterLevel answers the
    // dialogs in front of level 0.
    Phone.choose(7);
    Phone.waitForMenu(7);
    Phone.type(Phone.FIRE);
    // enterLevel reads PlayTest.canvas, so that field must be set before the call.
    PlayTest.canvas = canvas;
    PlayTest.enterLevel(0);
  }

  static Player player() {
    return LevelScreen.player;
  }

  /**
   * Also waits for animationEnded, so the next key reaches the player after the state's animation
   * rather than during it.
   */
  static void waitForState(final int state) throws Exception {
    Phone.waitFor("player state " + state, 4000, new Phone.Condition() {
      public boolean holds() {
        return player().state == state && player().animationEnded;
      }
    });
  }

  @Test
  public void job06WalkClimbOntoALedgeHangFromItsEdgeAndDrop() throws Exception {
    Phone.walkTo(150);
    assertEquals("the platform wall stops the walk", 138, player().getX());
    assertTrue("the camera followed", LevelScreen.getCameraX() > 0);
    // UP at the wall reaches state 22; a second UP brings the player onto the platform, whose
    // standing height is y 120 rather than the ground's 156.
    Phone.type(Phone.UP);
    waitForState(22);
    Phone.type(Phone.UP);
    Phone.waitFor("the player on the platform", 4000, new Phone.Condition() {
      public boolean holds() {
        return player().state == 0 && player().getY() == 120;
      }
    });
    Phone.walkTo(200);
    // On the platform the walk stops at its edge, x 186. DOWN leads through state 22 again, and a
    // second DOWN drops the player back to y 156, the level's spawn height.
    assertEquals("the platform edge stops the walk", 186, player().getX());
    Phone.type(Phone.DOWN);
    waitForState(22);
    Phone.type(Phone.DOWN);
    Phone.waitFor("the player on the ground", 4000, new Phone.Condition() {
      public boolean holds() {
        return player().state == 0 && player().getY() == 156;
      }
    });
  }

  @Test
  public void job07ShotsCountDownAmmoAndBlastsChainWeaponsSwitch() throws Exception {
    assertEquals(1, player().weapon);
    int ammo = player().getAmmo();
    Phone.type(Phone.FIRE);
    // One shot from the start must bring both the explosive item (kind 8) and the mine (kind 4) to
    // health 0, which is how the chained blast shows.
    final Monster explosive = Phone.item(8);
    final Monster mine = Phone.item(4);
    Phone.waitFor("the blasts", 3000, new Phone.Condition() {
      public boolean holds() {
        return explosive.health == 0 && mine.health == 0;
      }
    });
    assertEquals(ammo - 1, player().getAmmo());
    Phone.type(Phone.STAR);
    assertEquals(0, player().weapon);
    Phone.type(Phone.STAR);
    assertEquals(1, player().weapon);
    Phone.walkTo(266);
    Monster guard = Phone.item(10);
    // Up to eight shots half a second apart, stopping early once the guard's health is 0 or below.
    for (int i = 0; i < 8 && guard.health > 0; i++) {
      Phone.type(Phone.FIRE);
      Thread.sleep(500);
    }
    assertTrue("the guard is down", guard.health <= 0);
  }

  @Test
  public void job08TheGuardsDropHealsAndHoldingBreathUsesOxygen() throws Exception {
    // Health drops by 50 first so the guard's drop has something to heal: reaching x 345 must
    // bring it back to 100.
    player().addHealth(-50);
    Phone.walkTo(345);
    assertEquals(100, player().health);
    // HASH toggles holding the breath; one second of it must take oxygen under 40 percent, and a
    // second HASH ends it.
    Phone.type(Phone.HASH);
    Phone.waitFor("the breath held", 3000, new Phone.Condition() {
      public boolean holds() {
        return player().breathing;
      }
    });
    Thread.sleep(1000);
    assertTrue(player().oxygenPercent < 40);
    Phone.type(Phone.HASH);
    Phone.waitFor("breathing again", 3000, new Phone.Condition() {
      public boolean holds() {
        return !player().breathing;
      }
    });
    assertFalse(GameMIDlet.canvas.dialog != null);
  }

  @Test
  public void rule1ARetryAfterTouchingACheckpointStartsAtIt() throws Exception {
    Monster checkpoint = null;
    // Keeps the last item of kind 3 with action 20; if none matches, checkpoint stays null and
    // getX below throws.
    for (int i = 0; i < GameCanvas.levelItems.length; i++) {
      if (GameCanvas.levelItems[i].kind == 3 && GameCanvas.levelItems[i].action == 20) {
        checkpoint = GameCanvas.levelItems[i];
      }
    }
    final int x = checkpoint.getX();
    // Putting the player on the checkpoint makes the level record its x as spawnX, which the wait
    // below watches.
    player().spawnAt(x, checkpoint.getY());
    Phone.waitFor("the checkpoint touched", 3000, new Phone.Condition() {
      public boolean holds() {
        return LevelScreen.spawnX == x;
      }
    });
    // Losing all health brings the dialog of text 77. After FIRE retries, the player must stand at
    // the checkpoint's x rather than at 30, the level's start.
    player().addHealth(-100);
    Phone.waitForDialog(77);
    Phone.type(Phone.FIRE);
    Phone.waitFor("the restarted level", 5000, new Phone.Condition() {
      public boolean holds() {
        return GameMIDlet.canvas.dialog == null && player().health == 100;
      }
    });
    assertEquals(x, player().getX());
  }

  @Test
  public void rule2StartingOneLiftLeavesAnIdleOneAlone() throws Exception {
    Phone.walkTo(340);
    player().spawnAt(400, 156);
    Thread.sleep(300);
    // A path read from bytes by Monster.readPath; advancing its waypoint starts this lift while
    // the level's own lift stays idle.
    byte[] path = {0, 0, 0, 10, 0, 0, 0, 100, 1, 0, 0, 0, 10, 0, 0, 0, 50};
    Monster.readPath(new DataInputStream(new ByteArrayInputStream(path))).advanceWaypoint();
    Thread.sleep(300);
    assertTrue("the level's idle lift did not end the other's leg", LevelScreen.liftMoving);
    // liftMoving is shared static state, so it is reset to keep it from carrying into later code.
    LevelScreen.liftMoving = false;
  }

  @Test
  public void rule3TheMapsRightEdgeIsOutsideIt() {
    // The map is 40 tiles of 12 pixels wide, so x 0 is a wall tile and x 480 is the first column
    // past the right edge, which reads as 0.
    assertTrue(LevelScreen.getTileAt(0, 100, 0) != 0);
    assertEquals(0, LevelScreen.getTileAt(40 * 12, 100, 0));
  }
}
