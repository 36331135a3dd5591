/*
 * Abstract base for game objects. It holds a fixed-point position and velocity, a state byte
 * stamped with a time and the current animation choice, and links objects through next and
 * previous references. Subclasses supply the size and the painting. The edge getters treat x as
 * the horizontal centre and y as the bottom edge. saveState and restoreState bracket a temporary
 * change of state and animation.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
   // positions are fixed point with 10 fractional bits
   public int x;
   public int y;
   public int previousY;
   public int velocityX;
   public int velocityY;
   public boolean active = false;
   public int width;
   public int height;
   public boolean animationEnded;
   public byte state;
   public long stateTime;
   public int animation;
   public int frame;
   public byte animationFlags;
   public boolean animationLoop;
   public int savedAnimation;
   public byte savedState;
   public byte savedFlags;
   public boolean savedLoop;
   public GameObject next;
   public GameObject previous;

   public final void setState(byte state, long stateTime) {
      this.state = state;
      this.stateTime = stateTime;
   }

   public final void saveState() {
      this.savedState = this.state;
      this.savedAnimation = this.animation;
      this.savedFlags = this.animationFlags;
      this.savedLoop = this.animationLoop;
   }

   /**
    * Restarts the saved state at the given time, not at its old stateTime, and clears
    * animationEnded through setAnimation.
    */
   public final void restoreState(long time) {
      this.setState(this.savedState, time);
      this.setAnimation(this.savedFlags, this.savedAnimation, this.savedLoop);
   }

   /**
    * The arithmetic shift drops the 10 fraction bits and rounds toward negative infinity: 2560
    * gives 2 and -1 gives -1.
    */
   public final int getX() {
      return this.x >> 10;
   }

   public final int getY() {
      return this.y >> 10;
   }

   public final int getPreviousY() {
      return this.previousY >> 10;
   }

   public abstract int getWidth();

   public abstract int getHeight();

   /**
    * Takes half the width on each side of x, so an odd width such as 7 yields a span of 6.
    */
   public final int getLeft() {
      return this.getX() - (this.getWidth() >> 1);
   }

   public final int getRight() {
      return this.getX() + (this.getWidth() >> 1);
   }

   public final int getTop() {
      return this.getY() - this.getHeight();
   }

   public final int getBottom() {
      return this.getY();
   }

   public final void setX(int value) {
      this.x = value << 10;
   }

   public final void setY(int value) {
      // previousY keeps the old raw fixed-point y, and only this setter updates it.
      this.previousY = this.y;
      this.y = value << 10;
   }

   public final void setAnimation(byte animationFlags, int animation, boolean animationLoop) {
      this.animationFlags = animationFlags;
      this.animation = animation;
      this.animationLoop = animationLoop;
      this.animationEnded = false;
   }

   public abstract void paint(Graphics graphics, long time, int offsetX, int offsetY);
}
