/*
 * A sprite that init places with a position, a per-tick velocity and an owner byte; on each tick,
 * a sprite of kind 10 adds its velocity to its position.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class MovingSprite extends GameObject
{
    private int velocityX;
    private int velocityY;

    public byte owner;
    public byte kind;

    public final void init(int x, int y, int vx, int vy, byte owner)
    {
        this.setX(x);
        this.setY(y);

        this.velocityX = vx;
        this.velocityY = vy;

        this.owner = owner;

        this.kind = 10;

        // New sprites start with active set to true.
        super.active = true;
    }

    /**
     * Returns 1 while the sprite moves left (negative velocityX) and 0 otherwise, including when
     * velocityX is 0.
     */
    public final byte facing()
    {
        byte result = 0;
        if (this.velocityX < 0)
        {
            result = 1;
        }
        return result;
    }

    /**
     * Every kind reports a 3 by 2 size, so the switch here and in getHeight gives the same answer
     * for any kind.
     */
    public final int getWidth()
    {
        switch (this.kind)
        {
            case 10:
                return 3;

            default:
                return 3;
        }
    }

    public final int getHeight()
    {
        switch (this.kind)
        {
            case 10:
                return 2;

            default:
                return 2;
        }
    }

    /**
     * Only kind 10, the kind init sets, moves; other kinds stay where they are.
     */
    public final void tick(long time)
    {
        switch (this.kind)
        {
            case 10:
                this.step();
                return;

            default:
        }
    }

    private final void step()
    {
        this.x += this.velocityX;
        this.y += this.velocityY;
    }

    public final void paint(Graphics graphics, long time, int sx, int sy)
    {
        // Limits later drawing to a 128-pixel-wide strip covering the play area rows.
        graphics.setClip(0, LevelScreen.playAreaTop, 128, LevelScreen.playAreaHeight);
    }
}
