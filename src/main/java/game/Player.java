/*
 * Runs the player character as a numbered state machine. update advances it each tick, the key
 * handlers feed it, and paint draws it and reports when a non-looping animation has finished. A
 * key pressed in idle state 0 usually switches to state 1 and queues nextAction. On the next
 * runState tick, dispatchAction sends that action back into the same handler, which then acts in
 * its state 1 branch. Movement states step x and y in 1/1024-pixel units and settle collisions
 * through LevelScreen queries, whose lastTargetX and lastTargetY results are read right after each
 * call. Health, per-weapon ammo and unlock flags, and a timed oxygen supply are kept alongside,
 * and writeState and readState persist only the weapon data.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Player
    extends GameObject
{

    /**
     * heights, shotHeights, landAnims and idleAnims are indexed by stance (0 or 1).
     * strikeAnims and ammoCosts are indexed by weapon. animTable and fireAnims are indexed
     * [stance][weapon].
     */
    public static final byte[] heights = { 34, 20 };
    /**
     * Frames of the ledge-jump arc. updateJump picks one from an index 0..4 derived from elapsed
     * time, and the last entry also tells updateJump to switch from the arc to the glide.
     */
    public static final int[] jumpFrames = { 0, 20, 21, 22, 35 };
    /**
     * Added to getY() by fireShot to set where a shot starts: 30 px above y in stance 0 and 18 px
     * above it in stance 1, in line with the stance heights of 34 and 20.
     */
    public static final byte[] shotHeights = { -30, -18 };
    /**
     * Per-tick x steps in 1/1024 px, indexed by facing. The signs are the reverse of the other
     * speed tables, so state 38 moves the player about 0.2 px (200/1024) per tick against the
     * facing direction.
     */
    public static final int[] pushSpeeds = { -200, 200 };
    /**
     * Facing 0 steps toward larger x and facing 1 toward smaller x. 600 units is about 0.59 px per
     * tick, used by state 2 and by hover in state 34.
     */
    public static final int[] walkSpeeds = { 600, -600 };
    /**
     * Used by the looping state 3. 2250/1024 is about 2.2 px per tick, in the same sign convention
     * as walkSpeeds.
     */
    public static final int[] runSpeeds = { 2250, -2250 };
    /**
     * Used by state 4, the stance 1 movement. 1500 units is about 1.46 px per tick.
     */
    public static final int[] slideSpeeds = { 1500, -1500 };
    /**
     * Played in state 16, entered when a kind 10 item is met while running in moveX and when
     * onFireKey finds a triggered item ahead of the player.
     */
    public static final byte[] strikeAnims = { 15, 14 };
    /**
     * The sequence played once by state 6 before returning to idle. enterIdle also holds its frame
     * 1 as the idle pose, so any change to stance or weapon changes the pose after the next
     * enterIdle.
     */
    public static final byte[][] animTable = { { 19, 20 }, { 24, 25 } };
    /**
     * Played by state 10. Each time it finishes, runState calls fireShot, which releases one shot
     * and may restart it.
     */
    public static final byte[][] fireAnims = { { 0, 2 }, { 1, 3 } };
    /**
     * Played in state 5 when onFireKey finds a triggered item facing the same way. State 5 then
     * becomes state 1 so that the queued action 4 runs.
     */
    public static final byte[] landAnims = { 17, 22 };
    /**
     * State 1 holds frame 2 of this sequence while it waits for dispatchAction to run the queued
     * action.
     */
    public static final byte[] idleAnims = { 16, 21 };
    /**
     * Subtracted from the current weapon's ammo in tryUseAmmo, which then clamps the count at 0.
     */
    public static final byte[] ammoCosts = { 1, 1 };
    /**
     * Frame last chosen by updateJump. It is compared with jumpFrames[4] to detect the glide
     * phase.
     */
    private int jumpFrame;
    /**
     * One count per weapon, allocated once by initAmmo and reused by later resets. Its size of 2
     * matches the modulo 2 in nextWeapon.
     */
    private int[] ammo;
    public byte weapon;
    /**
     * Its length drives the writeState and readState loops and initWeaponFlags. nextWeapon skips
     * every entry that is false.
     */
    private boolean weaponUnlocked[];
    /**
     * 0 or 1. Indexes the speed tables, picks which edge the collision probes use, and is passed
     * to every sprite draw call in paint.
     */
    public byte facing;
    /**
     * 0 or 1. Indexes heights, shotHeights, idleAnims, landAnims and the first dimension of
     * animTable and fireAnims. Landing and climbing paths reset it to 0, and states 7 and 8 switch
     * it.
     */
    public byte stance;
    /**
     * Starts at 100. addHealth caps it at 100 but doesn't raise it back to 0 when it goes
     * negative.
     */
    public int health;
    /**
     * Starts at Java's default of 0 and is only changed by applyDamage, so the first call already
     * leaves it at or below 0.
     */
    private byte hurtCounter;
    /**
     * True from startBreath until stopBreath runs or drainBreath finds the supply used up. update
     * drains oxygen only while it is set.
     */
    public boolean breathing;
    /**
     * Remaining supply in game-time units, 10000 after a reset. It is reduced only when a breath
     * ends, not while one is running.
     */
    private long oxygenLeft;
    /**
     * Game time when the current breath began. Both drainBreath and stopBreath measure elapsed
     * time from it.
     */
    private long breathStart;
    /**
     * Display value in the 0..40 range set by initState. drainBreath refreshes it only while
     * breathing.
     */
    public int oxygenPercent;
    /**
     * One-shot latch shared by updateJump, which starts the glide once, and updateFall, which
     * snaps the landing once. tryHang and the drop from a hang in onDownKey clear it before
     * entering those states.
     */
    private boolean flagDone;
    /**
     * Pixel endpoints of a jump or climb-up. updateRise also reuses jumpEndY as the target top,
     * taken from findHangPointAbove.
     */
    private int jumpStartX;
    private int jumpStartY;
    private int jumpEndX;
    private int jumpEndY;
    /**
     * Length of the arc phase in updateJump. Only tryHang sets it, to 200.
     */
    private int jumpDuration;
    /**
     * Start time and length of the straight glide that follows the arc in updateJump.
     */
    private long glideStart;
    private long glideDuration;
    /**
     * Swing parameters in 1/1024 px. startSpin sets the base and the starting angle to 32768 and
     * records the starting y in spinOrigin; updateSwing offsets y from spinOrigin by spinAngle
     * minus spinBase.
     */
    private int spinBase;
    private int spinAngle;
    private int spinOrigin;
    /**
     * True during the upward part of a swing. updateSwing clears it once spinAngle drops below 0,
     * and hangs and landings are checked only after that.
     */
    private boolean rising;
    /**
     * Signed per-tick y step for state 30: -1153 moves up and 1153 moves down, about 1.1 px.
     */
    private int climbSpeed;
    /**
     * Phase counter for updateRise and updateDrop. It is reset to 0 just before states 32 and 33
     * are entered.
     */
    private byte subStep;
    /**
     * Action queued for state 1: -1 means none, and 0..5 are routed to the matching handler by
     * dispatchAction. Each handler's state 1 branch clears it.
     */
    private byte nextAction;

    /**
     * Writes one record per weapon, a boolean followed by an int. With 2 weapons that is 2 × (1 +
     * 4) = 10 bytes, and readState must read them in the same order.
     */
    public final void writeState(DataOutputStream out)
    {
        try
        {
            for(int i = 0; i < weaponUnlocked.length; i++)
            {
                out.writeBoolean(weaponUnlocked[i]);
                out.writeInt(ammo[i]);
            }

        }
        catch(Exception exception)
        {
            // The error is printed and swallowed, so the caller gets no signal, and the stream may
            // end partway through a record.
            exception.printStackTrace();
        }
    }

    /**
     * Relies on weaponUnlocked and ammo already being allocated, which the constructor ensures
     * through initState. The array length, not the stream, decides how many records are read.
     */
    public final void readState(DataInputStream in)
    {
        try
        {
            for(int i = 0; i < weaponUnlocked.length; i++)
            {
                weaponUnlocked[i] = in.readBoolean();
                ammo[i] = in.readInt();
            }

        }
        catch(Exception exception)
        {
            // If reading fails partway, entries already read keep their new values and the rest
            // keep their previous ones.
            exception.printStackTrace();
        }
    }

    /**
     * Because initState runs here, a new player starts with full health, stance 0, weapon 0 and
     * idle state 0.
     */
    public Player()
    {
        flagDone = false;
        initState();
    }

    /**
     * Reads the count for whichever weapon is selected, so the result changes after nextWeapon
     * without any ammo being spent.
     */
    public final int getAmmo()
    {
        return ammo[weapon];
    }

    public final void spawnAt(int spawnX, int spawnY)
    {
        // Converts pixel coordinates to 1/1024 px by shifting 10 bits. For example, a spawn x of
        // 40 becomes 40960.
        super.x = spawnX << 10;
        super.y = spawnY << 10;
        enterIdle(LevelScreen.getGameTime());
        resetFacing();
    }

    private final void resetFacing()
    {
        facing = 0;
    }

    /**
     * clampToBounds, moveX and hover halve this value to turn an edge position into a centre x, so
     * a width of 12 gives an offset of 6 px.
     */
    public final int getWidth()
    {
        switch(state)
        {
        case 31:
        case 34:
            return 31;

        default:
            return 12;
        }
    }

    /**
     * States 31 and 34 override the stance height, which is read from heights: 34 px in stance 0
     * and 20 px in stance 1.
     */
    public final int getHeight()
    {
        switch(state)
        {
        case 31:
        case 34:
            return 16;
        }
        return heights[stance];
    }

    /**
     * The arrays are created only on the first call, so a reset reuses them. The counts are
     * refilled each time: 99 for every weapon when cheatUnlocked[3] is set, otherwise 0.
     */
    private final void initAmmo()
    {
        if(ammo == null)
            ammo = new int[2];
        if(weaponUnlocked == null)
            weaponUnlocked = new boolean[2];
        for(int i = 0; i < 2; i++)
            if(GameCanvas.cheatUnlocked[3])
                ammo[i] = 99;
            else
                ammo[i] = 0;

    }

    /**
     * initAmmo must come before initWeaponFlags, which reads weaponUnlocked.length. enterIdle
     * comes last so it sees the reset stance and weapon.
     */
    public final void initState()
    {
        // Clears any action queued before the reset, so state 1 doesn't replay it later.
        nextAction = -1;
        health = 100;
        animationEnded = false;
        stance = 0;
        weapon = 0;
        // 40 is the top of the range drainBreath maps the full supply of 10000 onto, so the
        // display starts full.
        oxygenPercent = 40;
        initAmmo();
        initBreathing();
        initWeaponFlags();
        enterIdle(LevelScreen.getGameTime());
    }

    /**
     * Ends any breath without charging it, unlike stopBreath, and refills the supply to 10000.
     */
    private void initBreathing()
    {
        breathing = false;
        oxygenLeft = 10000L;
    }

    /**
     * While cheatUnlocked[1] is set, health doesn't change in either direction. Otherwise, for
     * example, 10 plus -25 gives -15, which triggers applyDamage and stays at -15, while 90 plus
     * 25 is clamped to 100.
     */
    public final void addHealth(int amount)
    {
        if(!GameCanvas.cheatUnlocked[1])
        {
            health += amount;
            if(health <= 0)
                applyDamage((byte)-1);
            if(health > 100)
                health = 100;
        }
    }

    private void applyDamage(byte delta)
    {
        // Starting from 0, a delta of -1 leaves the counter at -1, so the first call goes on to
        // state 40. The guard tests state 40 only, so a call while in state 40 returns early.
        hurtCounter += delta;
        if(hurtCounter > 0 || state == 40)
            return;
        // An active breath is ended first, so the elapsed oxygen is charged and the palette goes
        // back to 0 before state 40 starts.
        if(breathing)
        {
            stopBreath(LevelScreen.getGameTime());
            GameCanvas.playerClip.setPalette(0);
        }
        // State 40 plays animation 12 once, then runState holds frame 3 of it in state 41. No
        // branch leaves state 41.
        setState((byte)40, LevelScreen.getGameTime());
        setAnimation((byte)0, 12, false);
    }

    /**
     * Returns true when a shot may be fired, spending ammo only for weapons other than 0. Weapon 0
     * and cheatUnlocked[3] always succeed without touching the counts.
     */
    private boolean tryUseAmmo()
    {
        if(GameCanvas.cheatUnlocked[3])
            return true;
        switch(weapon)
        {
        default:
            break;

        case 0:
            return true;
        }
        if(ammo[weapon] > 0)
        {
            ammo[weapon] -= ammoCosts[weapon];
            if(ammo[weapon] <= 0)
                ammo[weapon] = 0;
            // The counter display is flagged for repaint only when a count actually changes.
            LevelScreen.needsAmmoRedraw = true;
            return true;
        } else
        {
            return false;
        }
    }

    private void nextWeapon()
    {
        do
            weapon = (byte)((weapon + 1) % 2);
        while(!weaponUnlocked[weapon]);
        // Steps through weapons with modulo 2, so from weapon 1 it reaches 0, and the loop stops
        // only on an unlocked entry. Both the weapon and ammo displays are flagged, since getAmmo
        // now reads another count.
        LevelScreen.needsWeaponRedraw = true;
        LevelScreen.needsAmmoRedraw = true;
    }

    /**
     * Sets the flag only. The weapon isn't selected until nextWeapon reaches it.
     */
    public final void unlockWeapon(byte weaponIndex)
    {
        weaponUnlocked[weaponIndex] = true;
    }

    /**
     * Adds with no upper limit and no display flag. Compare tryUseAmmo, which flags
     * needsAmmoRedraw.
     */
    public final void addAmmo(byte weaponIndex, int amount)
    {
        ammo[weaponIndex] += amount;
    }

    /**
     * Ignored when the supply is empty or a breath is already running, so a second call doesn't
     * move breathStart and lose elapsed time.
     */
    private void startBreath(long time)
    {
        if(oxygenLeft > 0L && !breathing)
        {
            breathStart = time;
            breathing = true;
        }
    }

    /**
     * Charges the time since breathStart. For example, with breathStart 1000 and time 4000, a
     * supply of 10000 drops to 7000.
     */
    public final void stopBreath(long time)
    {
        oxygenLeft -= time - breathStart;
        breathing = false;
        LevelScreen.needsFooterRedraw = true;
    }

    private final void drainBreath(long time)
    {
        // The remaining supply is computed without writing oxygenLeft, which changes only when the
        // breath ends.
        long remaining = oxygenLeft - (time - breathStart);
        // Scales the remaining supply over the full 10000 into the 0..40 range that initState
        // starts oxygenPercent at.
        oxygenPercent = LevelScreen.lerp(0, 40, remaining, 10000L);
        if(remaining <= 0L)
        {
            oxygenLeft = 0L;
            breathing = false;
            GameCanvas.playerClip.setPalette(0);
            // Only idle state 0 plays the exhale animation, the same one onBreathKey uses. In any
            // other state the breath ends silently.
            if(state == 0)
            {
                setState((byte)37, time);
                setAnimation((byte)0, 34, false);
            }
        }
    }

    /**
     * When cheatUnlocked[2] is set every weapon unlocks. Otherwise only weapon 0 does, which
     * nextWeapon's loop needs in order to find an entry.
     */
    private void initWeaponFlags()
    {
        for(byte weaponIndex = 0; weaponIndex < weaponUnlocked.length; weaponIndex++)
        {
            if(GameCanvas.cheatUnlocked[2])
                weaponUnlocked[weaponIndex] = true;
            else
                switch(weaponIndex)
                {
                default:
                    weaponUnlocked[weaponIndex] = false;
                    break;

                case 0:
                    weaponUnlocked[weaponIndex] = true;
                    break;
                }
        }

    }

    /**
     * Breath keeps draining while a lift moves; only the state machine is paused.
     */
    public final void update(long time)
    {
        // The drain runs before the lift check, so oxygen keeps counting down while runState is
        // skipped.
        if(breathing)
        {
            drainBreath(time);
            LevelScreen.needsFooterRedraw = true;
        }
        if(LevelScreen.liftMoving)
        {
            return;
        } else
        {
            runState(time);
            return;
        }
    }

    /**
     * Flips between 0 and 1 with modulo 2, in the same way as the inline flips in onDownKey,
     * updateRise and updateDrop.
     */
    private final void toggleFacing()
    {
        facing = (byte)((facing + 1) % 2);
    }

    private final void enterIdle(long time)
    {
        // Holding a single frame (kind 1) means the idle pose never ends by itself. Setting
        // animationEnded keeps later branches that test it from waiting on a previous animation.
        animationEnded = true;
        setState((byte)0, time);
        setAnimation((byte)1, getAnimator().frameAt(1, animTable[stance][weapon]), false);
    }

    private final void clampToBounds()
    {
        // Only the side the player is moving toward is checked, because a single step moves it one
        // way.
        switch(facing)
        {
        default:
            break;

        case 0:
            // Keeps the right edge inside the level width. For example, with 20 tiles of 16 px the
            // right edge may reach 320, so the centre x becomes 314 for a 12 px wide sprite.
            if(getRight() > GameCanvas.level.width * GameCanvas.level.tileWidth)
                setX(GameCanvas.level.width * GameCanvas.level.tileWidth - (getWidth() >> 1));
            // Keeps the right edge within 128 px of the camera x, the same width paint clips to.
            // With the camera at 100 and width 12, x is clamped to 222.
            if(getRight() > LevelScreen.getCameraX() + 128)
                setX(LevelScreen.getCameraX() + 128 - (getWidth() >> 1));
            break;

        case 1:
            if(getLeft() < 0)
                setX(getWidth() >> 1);
            if(getLeft() < LevelScreen.getCameraX() + 0)
                setX(LevelScreen.getCameraX() + 0 + (getWidth() >> 1));
            break;
        }
    }

    /**
     * Moves by dx fixed units, clamps, then runs the collision checks in order. The first check
     * that repositions the player usually returns, so the order decides which contact wins.
     */
    private final void moveX(int dx)
    {
        super.x += dx;
        clampToBounds();
        // The front probe starts 2 px outside the left edge when facing 1, but exactly at the
        // right edge when facing 0.
        int frontX;
        switch(facing)
        {
        case 1:
            frontX = getLeft() - 2;
            break;

        default:
            frontX = getRight();
            break;
        }
        Monster item;
        // A target near the player places it at LevelScreen's lastTargetX and lastTargetY and ends
        // the move.
        if(LevelScreen.findTargetNearPlayer())
        {
            setX(LevelScreen.lastTargetX);
            setY(LevelScreen.lastTargetY);
            return;
        }
        // An item in a 1×2 px probe 2 px below the bottom stops the player at the item's edge and
        // restores the previous y. The player then goes idle.
        if((item = LevelScreen.findItemInRect(getX(), getBottom() + 2, 1, 2)) != null)
        {
            switch(facing)
            {
            case 1:
                setX(item.getLeft());
                break;

            default:
                setX(item.getRight());
                break;
            }
            setY(getPreviousY());
            enterIdle(LevelScreen.getGameTime());
            // Clearing the direction keys (2, 3, 11 and 13) makes them read as released, so a held
            // key doesn't restart movement straight into the same item.
            GameCanvas.keyDown[11] = false;
            GameCanvas.keyDown[13] = false;
            GameCanvas.keyDown[2] = false;
            GameCanvas.keyDown[3] = false;
            return;
        }
        // The front probe is 4×4 px, placed at the front x and at mid-height minus 2. In stance 0
        // that is the top plus 15.
        if((item = LevelScreen.findItemInRect(frontX, getTop() + (getHeight() >> 1) - 2, 4, 4)) != null)
        {
            // Outside state 3, a kind 10 item stops the player 1 px plus half its width clear of
            // the item.
            if(item.kind == 10 && state != 3)
            {
                switch(facing)
                {
                case 0:
                    setX(item.getLeft() - (getWidth() >> 1) - 1);
                    break;

                case 1:
                    setX(item.getRight() + (getWidth() >> 1) + 1);
                    break;

                default:
                    return;
                }
                return;
            }
            if(item.kind != 10 || state != 3)
            {
                if(item.kind == 10)
                    item.startChase(LevelScreen.getGameTime());
                // Other item kinds leave the player flush against the item's near edge.
                switch(facing)
                {
                case 1:
                    setX(item.getRight() + (getWidth() >> 1));
                    break;

                default:
                    setX(item.getLeft() - (getWidth() >> 1));
                    break;
                }
                return;
            }
            // Reached only for a kind 10 item while running in state 3. The player strikes and
            // stuns the item, and because no return follows, the door and alignment checks still
            // run.
            setState((byte)16, LevelScreen.getGameTime());
            setAnimation((byte)0, strikeAnims[weapon], false);
            item.startStun(LevelScreen.getGameTime());
            switch(facing)
            {
            case 1:
                setX(item.getRight() + (getWidth() >> 1));
                break;

            default:
                setX(item.getLeft() - (getWidth() >> 1));
                break;
            }
        }
        // A door found ahead places the player at the door's reported position instead of the
        // current step.
        if(LevelScreen.findDoorAhead())
        {
            setX(LevelScreen.lastTargetX);
            setY(LevelScreen.lastTargetY);
            return;
        }
        // A false result from alignTargetToPlayer snaps the player to the reported target
        // position, stops it and releases the direction keys, as the item-below case does.
        if(!LevelScreen.alignTargetToPlayer())
        {
            setX(LevelScreen.lastTargetX);
            setY(LevelScreen.lastTargetY);
            enterIdle(LevelScreen.getGameTime());
            GameCanvas.keyDown[11] = false;
            GameCanvas.keyDown[13] = false;
            GameCanvas.keyDown[2] = false;
            GameCanvas.keyDown[3] = false;
        }
    }

    /**
     * Only state 30 reacts here; in other states this is just a vertical move of dy fixed units. A
     * negative dy climbs up and a positive dy climbs down.
     */
    private final void climb(int dy)
    {
        // dy is in 1/1024 px and is applied before the tile checks, so the checks see the new
        // position.
        super.y += dy;
        switch(state)
        {
        case 30:
            if(dy < 0)
            {
                // Climbing up, a top that reaches a tile of type 1, 2 or 3 on layer 0, or type 3
                // on layer 1, snaps y down to that tile row and plays the finishing animation 4.
                // The three column checks aren't exclusive, so when several match, the last one
                // sets the final position.
                if((LevelScreen.isTileOfType(getX(), getTop(), 0, (byte)1) || LevelScreen.isTileOfType(getX(), getTop(), 0, (byte)2) || LevelScreen.isTileOfType(getX(), getTop(), 0, (byte)3) || LevelScreen.isTileOfType(getX(), getTop(), 1, (byte)3)) && !LevelScreen.isTileOfType(getX(), getTop() - 16, 1, (byte)4))
                {
                    setY(LevelScreen.divide(getTop(), GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight);
                    setState((byte)27, LevelScreen.getGameTime());
                    setAnimation((byte)0, 4, false);
                }
                // The left column is probed 10 px beyond the left edge. The move there happens
                // only if the layer 0 tile marginSize above the snap row isn't 12.
                if((LevelScreen.isTileOfType(getLeft() - 10, getTop(), 0, (byte)1) || LevelScreen.isTileOfType(getLeft() - 10, getTop(), 0, (byte)2) || LevelScreen.isTileOfType(getLeft() - 10, getTop(), 0, (byte)3) || LevelScreen.isTileOfType(getLeft() - 10, getTop(), 1, (byte)3)) && !LevelScreen.isTileOfType(getX(), getTop() - 16, 1, (byte)4))
                {
                    int snapY = LevelScreen.divide(getTop(), GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight;
                    int snapX;
                    if(LevelScreen.getTileAt(snapX = LevelScreen.divide(getLeft() - 10, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth, snapY - LevelScreen.marginSize, 0) != 12)
                    {
                        setY(snapY);
                        setX(snapX);
                        setState((byte)27, LevelScreen.getGameTime());
                        setAnimation((byte)0, 4, false);
                    }
                }
                // Mirrors the left check on the right side, probing 10 px beyond the right edge
                // and snapping x to the start of that column.
                if((LevelScreen.isTileOfType(getRight() + 10, getTop(), 0, (byte)1) || LevelScreen.isTileOfType(getRight() + 10, getTop(), 0, (byte)2) || LevelScreen.isTileOfType(getRight() + 10, getTop(), 0, (byte)3) || LevelScreen.isTileOfType(getRight() + 10, getTop(), 1, (byte)3)) && !LevelScreen.isTileOfType(getX(), getTop() - 16, 1, (byte)4))
                {
                    int snapY = LevelScreen.divide(getTop(), GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight;
                    int snapX;
                    if(LevelScreen.getTileAt(snapX = LevelScreen.divide(getRight() + 10, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth, snapY - LevelScreen.marginSize, 0) != 12)
                    {
                        setY(snapY);
                        setX(snapX);
                        setState((byte)27, LevelScreen.getGameTime());
                        setAnimation((byte)0, 4, false);
                    }
                }
            } else
            if(LevelScreen.isTileOfType(getX(), getY(), 0, (byte)1) || LevelScreen.isTileOfType(getX(), getY(), 0, (byte)2))
            {
                // Climbing down, feet reaching a type 1 or 2 tile snap y to the tile row and end
                // the climb. State 27 then returns to idle in stance 0 when animation 16 finishes.
                setY(LevelScreen.divide(getY(), GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight);
                setState((byte)27, LevelScreen.getGameTime());
                setAnimation((byte)0, 16, false);
            }
            break;
        }
    }

    /**
     * Keys 2 and 13 count as forward for facing 0, and keys 3 and 11 for facing 1. runState case 3
     * and the release handlers use the same pairing.
     */
    private final boolean holdsForwardKey()
    {
        if(!GameCanvas.keyDown[2] && !GameCanvas.keyDown[13])
        {
            if((GameCanvas.keyDown[3] || GameCanvas.keyDown[11]) && facing == 1)
                return true;
        } else
        if(facing == 0)
            return true;
        return false;
    }

    /**
     * Releases the shot that was already paid for when state 10 was entered. Then it either ends
     * the volley, pays for the next shot, or switches weapon when ammo runs out.
     */
    private final void fireShot(long time)
    {
        switch(facing)
        {
        case 0:
            // The start x is the front edge. The horizontal value 0x1808 is 6152, and it is
            // negated for facing 1.
            GameCanvas.scene.fireAt(getRight(), getY() + shotHeights[stance], 0x1808, 0, (byte)0);
            break;

        case 1:
            GameCanvas.scene.fireAt(getLeft(), getY() + shotHeights[stance], -6152, 0, (byte)0);
            break;
        }
        // Releasing both fire keys (12 and 4) ends the volley at once and returns to idle.
        if(!GameCanvas.keyDown[12] && !GameCanvas.keyDown[4])
        {
            enterIdle(time);
            return;
        }
        // Paying here means each further shot is charged before its animation plays. fireShot runs
        // again when that animation ends.
        if(tryUseAmmo())
        {
            setState((byte)10, time);
            setAnimation((byte)0, fireAnims[stance][weapon], false);
        } else
        {
            // Cycles until it reaches a weapon with ammo or weapon 0, which never needs ammo, then
            // shows the switch through state 6.
            do
                nextWeapon();
            while(ammo[weapon] <= 0 && weapon != 0);
            setState((byte)6, LevelScreen.getGameTime());
            setAnimation((byte)0, animTable[stance][weapon], false);
        }
    }

    /**
     * One tick of the state machine. Most branches wait for animationEnded, which only paint sets,
     * so a state whose animation is never drawn doesn't advance.
     */
    private final void runState(long time)
    {
        switch(state)
        {
        // These states have no per-tick work. A key handler or another object has to move them on.
        case 0:
        case 9:
        case 39:
            break;

        case 22:
            break;

        case 1:
            dispatchAction(time);
            break;

        // A walk step moves until its animation ends. If the forward key is still held it becomes
        // the looping run in state 3, otherwise the player goes idle.
        case 2:
            if(animationEnded)
            {
                if(holdsForwardKey())
                {
                    setState((byte)3, time);
                    setAnimation((byte)0, 0, true);
                } else
                {
                    enterIdle(time);
                }
            } else
            {
                moveX(walkSpeeds[facing]);
            }
            break;

        case 3:
            switch(facing)
            {
            case 0:
                // Pressing the opposite direction only flips facing for this tick. The run
                // continues the other way from the next tick.
                if(GameCanvas.keyDown[11] || GameCanvas.keyDown[3])
                {
                    facing = 1;
                    break;
                }
                moveX(runSpeeds[facing]);
                break;

            case 1:
                if(GameCanvas.keyDown[13] || GameCanvas.keyDown[2])
                {
                    facing = 0;
                    break;
                }
                moveX(runSpeeds[facing]);
                break;
            }
            break;

        case 4:
            // At the end of each slide step, holding the key for the current facing starts another
            // slide, so holding a key chains slides.
            if(animationEnded)
            {
                if((GameCanvas.keyDown[11] || GameCanvas.keyDown[3]) && facing == 1)
                {
                    setState((byte)4, time);
                    setAnimation((byte)0, 5, false);
                    break;
                }
                if((GameCanvas.keyDown[13] || GameCanvas.keyDown[2]) && facing == 0)
                {
                    setState((byte)4, time);
                    setAnimation((byte)0, 5, false);
                    break;
                }
                enterIdle(time);
            } else
            {
                moveX(slideSpeeds[facing]);
            }
            break;

        case 5:
            if(animationEnded)
            {
                // Switching to state 1 with frame 2 of the idle sequence lets dispatchAction run
                // the queued action, which is 4 after onFireKey, on the next tick.
                setState((byte)1, time);
                setAnimation((byte)1, getAnimator().frameAt(2, idleAnims[stance]), false);
            }
            break;

        case 6:
            if(animationEnded)
                enterIdle(time);
            break;

        case 7:
            // The stance handlers enter states 7 and 8 with animationEnded already true and
            // without a new animation, so the stance changes on the very next tick.
            if(animationEnded)
            {
                stance = 0;
                enterIdle(time);
            }
            break;

        case 8:
            if(animationEnded)
            {
                stance = 1;
                enterIdle(time);
            }
            break;

        case 10:
            // Each finished firing animation hands over to fireShot, which keeps the volley going
            // while a fire key is held.
            if(animationEnded)
                fireShot(time);
            break;

        case 11:
            if(animationEnded)
                enterIdle(time);
            break;

        case 29:
            break;

        case 30:
            // Runs every tick while the up or down key is held. Releasing either key freezes the
            // climb in state 29.
            climb(climbSpeed);
            break;

        case 31:
            break;

        case 32:
            updateRise(time);
            break;

        case 33:
            updateDrop(time);
            break;

        case 34:
            hover();
            break;

        case 35:
            updateSwing(time);
            break;

        case 15:
            // Facing is toggled only when the turn finishes. A direction key held for the new
            // facing then starts a walk or, in stance 1, a slide straight away.
            if(animationEnded)
            {
                toggleFacing();
                if((GameCanvas.keyDown[11] || GameCanvas.keyDown[3]) && facing == 1)
                {
                    switch(stance)
                    {
                    case 0:
                        setState((byte)2, time);
                        setAnimation((byte)0, 1, false);
                        break;

                    case 1:
                        setState((byte)4, time);
                        setAnimation((byte)0, 5, false);
                        break;
                    }
                    break;
                }
                if((GameCanvas.keyDown[13] || GameCanvas.keyDown[2]) && facing == 0)
                {
                    switch(stance)
                    {
                    case 0:
                        setState((byte)2, time);
                        setAnimation((byte)0, 1, false);
                        break;

                    case 1:
                        setState((byte)4, time);
                        setAnimation((byte)0, 5, false);
                        break;
                    }
                    break;
                }
                enterIdle(time);
            }
            break;

        case 16:
            if(animationEnded)
                enterIdle(time);
            break;

        case 18:
            // After the pickup animation, state 19 holds frame 4 of sequence 8 until an up, down
            // or fire key plays animation 9 in state 20.
            if(animationEnded)
            {
                setState((byte)19, time);
                setAnimation((byte)1, getAnimator().frameAt(4, 8), false);
            }
            break;

        case 19:
            break;

        case 20:
            if(animationEnded)
                enterIdle(time);
            break;

        case 21:
            // updateJump sets animationEnded itself at the end of the glide, so the jump turns
            // into the hang in state 22 even though its frames are shown one at a time.
            if(animationEnded)
            {
                setState((byte)22, time);
                setAnimation((byte)0, 3, false);
                break;
            }
            updateJump();
            break;

        case 23:
            if(animationEnded)
            {
                stance = 0;
                enterIdle(time);
            }
            break;

        // While falling, updateFall runs every tick. Its landing snap replays animation 16 once,
        // and the end of that returns the player to idle in stance 0.
        case 24:
            if(animationEnded)
            {
                stance = 0;
                enterIdle(time);
            } else
            {
                updateFall(time);
            }
            break;

        case 25:
            if(animationEnded)
            {
                // Centres on the grab column, at the column start plus marginSize, then holds the
                // first frame of the looping climb sequence 10 in state 29.
                setX(LevelScreen.divide(getX(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + LevelScreen.marginSize);
                setState((byte)29, time);
                setAnimation((byte)1, getAnimator().frameAt(0, 10), true);
            }
            break;

        case 26:
            if(animationEnded)
            {
                // Adds the height of frame 67 to y before snapping, so the climb starts lower than
                // the drop began.
                setY(getY() + getAnimator().frameHeight(67));
                setX(LevelScreen.divide(getX(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + LevelScreen.marginSize);
                setState((byte)29, time);
                setAnimation((byte)1, getAnimator().frameAt(0, 10), true);
            }
            break;

        case 27:
        case 28:
            if(animationEnded)
            {
                stance = 0;
                enterIdle(time);
            }
            break;

        case 36:
            if(animationEnded)
            {
                // The breath starts only once the inhale animation ends, so the time spent on that
                // animation isn't charged to oxygen.
                startBreath(time);
                GameCanvas.playerClip.setPalette(1);
                setState((byte)6, time);
                setAnimation((byte)0, animTable[stance][weapon], false);
            }
            break;

        case 37:
            if(animationEnded)
            {
                setState((byte)6, time);
                setAnimation((byte)0, animTable[stance][weapon], false);
            }
            break;

        case 38:
            // The push moves the player against its facing until the animation ends, and then
            // nothing else happens in state 38.
            if(animationEnded)
                animationEnded = true;
            else
                moveX(pushSpeeds[facing]);
            break;

        case 40:
            if(animationEnded)
            {
                setState((byte)41, time);
                setAnimation((byte)1, getAnimator().frameAt(3, 12), false);
            }
            break;
        }
    }

    /**
     * Calls the handler for the queued action while the state is 1. The handler's state 1 branch
     * does the real work and clears nextAction, while -1 or any other value matches no case.
     */
    private final void dispatchAction(long time)
    {
        switch(nextAction)
        {
        case 0:
            onUpKey(time);
            return;

        case 1:
            onDownKey(time);
            return;

        case 2:
            onLeftKey(time);
            return;

        case 3:
            onRightKey(time);
            return;

        case 4:
            onFireKey(time);
            return;

        case 5:
            onWeaponKey(time);
            break;
        }
    }

    /**
     * Queued action 0 (from state 1) tries these in order: item pickup (skipped during an alarm),
     * climbable tile above, ledge jump, rise to the ground found above, then a free swing.
     */
    public final void onUpKey(long time)
    {
        // While the lift is moving, key presses are ignored, just as update pauses runState.
        if(LevelScreen.liftMoving)
            return;
        switch(state)
        {
        case 0:
            switch(stance)
            {
            case 1:
                setState((byte)7, time);
                animationEnded = true;
                // Keys 9 and 0 are cleared, so they read as released and the same press isn't
                // handled again in the new stance.
                GameCanvas.keyDown[9] = false;
                GameCanvas.keyDown[0] = false;
                break;

            default:
                // A door at the player's position swallows the up key in stance 0; onFireKey
                // handles doors instead.
                if(LevelScreen.findDoorAt(getX(), getY()) != null)
                    break;
                nextAction = 0;
                animationEnded = true;
                setState((byte)1, time);
                setAnimation((byte)1, getAnimator().frameAt(2, idleAnims[stance]), false);
                break;
            }
            break;

        case 1:
            // findHangPointAbove writes the hang height into the single slot of this array, and it
            // is read only when the call returns true.
            int ai[] = new int[1];
            // pickUpNearbyItem is called before alarmActive is tested, so it still runs during an
            // alarm; only the switch to state 18 is skipped.
            if(LevelScreen.pickUpNearbyItem(getX(), getY()) && !LevelScreen.alarmActive)
            {
                setState((byte)18, time);
                setAnimation((byte)0, 8, false);
                nextAction = -1;
                break;
            }
            if(LevelScreen.isTileOfType(getX(), getTop(), 1, (byte)4))
            {
                setState((byte)25, time);
                setAnimation((byte)0, 16, false);
                nextAction = -1;
                break;
            }
            // tryHang with false starts a jump to a ledge ahead. If there is none, a hang point
            // above starts the rise in state 32, and otherwise the player swings freely.
            if(!tryHang(time, false))
                if(LevelScreen.findHangPointAbove(getX(), getTop(), ai))
                {
                    // updateRise reads subStep from 0, so it has to be reset before state 32.
                    subStep = 0;
                    jumpEndY = ai[0];
                    setState((byte)32, time);
                    setAnimation((byte)0, 2, false);
                } else
                {
                    setState((byte)35, time);
                    setAnimation((byte)1, 46, false);
                    // startSpin must run after setState so that the first updateSwing tick starts
                    // from the base angle.
                    startSpin();
                }
            nextAction = -1;
            break;

        case 19:
            setState((byte)20, time);
            setAnimation((byte)0, 9, false);
            break;

        case 29:
            setState((byte)30, time);
            setAnimation((byte)0, 10, true);
            // 1153 fixed units is about 1.1 px per tick. The up key climbs up here and the
            // down key climbs down.
            climbSpeed = -1153;
            break;

        case 22:
            // Climb-up from a hang, allowed only after the hang animation ends. For example, with
            // 16 px tiles, x 50 and facing 0, the player moves to x 66 and y drops by 28.
            if(animationEnded)
            {
                switch(facing)
                {
                default:
                    break;

                case 0:
                    jumpStartX = getX() + GameCanvas.level.tileWidth;
                    break;

                case 1:
                    jumpStartX = getX() - GameCanvas.level.tileWidth;
                    break;
                }
                jumpStartY = getY();
                jumpEndX = jumpStartX;
                // Undoes the 28 hang offset used by tryHang and onDownKey, leaving the feet on the
                // ledge top one tile ahead.
                jumpEndY = jumpStartY - 28;
                setX(jumpEndX);
                setY(jumpEndY);
                setState((byte)23, time);
                setAnimation((byte)0, 4, false);
            }
            break;
        }
    }

    /**
     * Looks for a type 4 tile on layer 1 marginSize below y, first under the player and then one
     * margin beyond the front edge. On success it stores the snap x, column start plus marginSize,
     * in LevelScreen.lastTargetX.
     */
    private final boolean canGrab()
    {
        if(LevelScreen.isTileOfType(getX(), getY() + LevelScreen.marginSize, 1, (byte)4))
        {
            LevelScreen.lastTargetX = LevelScreen.divide(getX(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + LevelScreen.marginSize;
            return true;
        }
        switch(facing)
        {
        default:
            break;

        case 0:
            if(LevelScreen.isTileOfType(getRight() + LevelScreen.marginSize, getY() + LevelScreen.marginSize, 1, (byte)4))
            {
                LevelScreen.lastTargetX = LevelScreen.divide(getRight() + LevelScreen.marginSize, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + LevelScreen.marginSize;
                return true;
            }
            break;

        case 1:
            if(LevelScreen.isTileOfType(getLeft() - LevelScreen.marginSize, getY() + LevelScreen.marginSize, 1, (byte)4))
            {
                LevelScreen.lastTargetX = LevelScreen.divide(getLeft() - LevelScreen.marginSize, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + LevelScreen.marginSize;
                return true;
            }
            break;
        }
        return false;
    }

    public final void onDownKey(long time)
    {
        if(LevelScreen.liftMoving)
            return;
        switch(state)
        {
        case 0:
            switch(stance)
            {
            case 0:
                setState((byte)8, time);
                animationEnded = true;
                break;

            default:
                nextAction = 1;
                animationEnded = true;
                setState((byte)1, time);
                setAnimation((byte)1, getAnimator().frameAt(2, idleAnims[stance]), false);
                break;
            }
            break;

        case 1:
            int j = 0;
            int i = 0;
            // A grab tile found by canGrab moves the player onto its column and starts the drop
            // through animation 21 in state 26.
            if(canGrab())
            {
                setX(LevelScreen.lastTargetX);
                setState((byte)26, time);
                setAnimation((byte)0, 21, false);
                nextAction = -1;
                break;
            }
            // With no edge tile under the feet and no target nearby, a type 4 tile 8 px below
            // starts the longer drop animation 64. Otherwise the player just plays the stance
            // pose.
            if(!LevelScreen.isTileOfType(getX(), getY(), 0, (byte)3) && !LevelScreen.isTileOfType(getX(), getY(), 1, (byte)3) && !LevelScreen.findTargetNearPlayer())
            {
                if(LevelScreen.isTileOfType(getX(), getY() + 8, 1, (byte)4))
                {
                    setState((byte)26, time);
                    setAnimation((byte)0, 64, false);
                } else
                {
                    setState((byte)6, time);
                    setAnimation((byte)0, animTable[stance][weapon], false);
                }
            } else
            {
                if(LevelScreen.targetItem != null)
                {
                    // Hanging from a target item uses its top plus 28, the same hang offset as
                    // tryHang. The player turns around and sits 7 px outside the item's far edge.
                    j = LevelScreen.targetItem.getTop() + 28;
                    switch(facing)
                    {
                    case 0:
                        facing = 1;
                        i = LevelScreen.targetItem.getRight() + 7;
                        break;

                    case 1:
                        facing = 0;
                        i = LevelScreen.targetItem.getLeft() - 7;
                        break;
                    }
                } else
                {
                    // Without an item, a type 0 or 13 tile one tile to either side turns the
                    // player toward that side before the hang position is computed.
                    if(LevelScreen.isTileOfType(getX() - GameCanvas.level.tileWidth, getY(), 0, (byte)0) || LevelScreen.isTileOfType(getX() - GameCanvas.level.tileWidth, getY(), 0, (byte)13))
                    {
                        i = LevelScreen.divide(getX(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + LevelScreen.marginSize;
                        if(facing != 0)
                            facing = (byte)((facing + 1) % 2);
                    } else
                    if(LevelScreen.isTileOfType(getX() + GameCanvas.level.tileWidth, getY(), 0, (byte)0) || LevelScreen.isTileOfType(getX() + GameCanvas.level.tileWidth, getY(), 0, (byte)13))
                    {
                        i = LevelScreen.divide(getX(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + GameCanvas.level.tileWidth - 16 + 8;
                        if(facing != 1)
                            facing = (byte)((facing + 1) % 2);
                    }
                    // Snaps y to the tile row and adds the 28 px hang offset, so the climb-up in
                    // onUpKey puts the feet back on that row.
                    j = LevelScreen.divide(getY(), GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight + 28;
                    // For example, with 16 px tiles and x 37, facing 0 hangs at x 26 (32 - 6) and
                    // facing 1 at x 54 (32 + 16 + 6).
                    switch(facing)
                    {
                    case 0:
                        i = LevelScreen.divide(getX(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth - 6;
                        break;

                    case 1:
                        i = LevelScreen.divide(getX(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + GameCanvas.level.tileWidth + 6;
                        break;
                    }
                }
                setX(i);
                setY(j);
                setState((byte)22, time);
                setAnimation((byte)0, 3, false);
            }
            nextAction = -1;
            break;

        case 19:
            setState((byte)20, time);
            setAnimation((byte)0, 9, false);
            break;

        case 29:
            setState((byte)30, time);
            setAnimation((byte)0, 10, true);
            // The mirror of the up case: a positive step climbs down at the same 1153 units per
            // tick.
            climbSpeed = 1153;
            break;

        case 31:
            // Moves 22 px lower and starts updateDrop from sub-step 0.
            subStep = 0;
            setY(getY() + 22);
            setState((byte)33, time);
            setAnimation((byte)0, 27, false);
            break;

        // Letting go from a hang turns the player around and clears flagDone so updateFall's
        // landing snap can fire again.
        case 22:
            if(animationEnded)
            {
                // Clearing the latch lets updateFall snap the landing once, even if an earlier
                // fall already set it.
                flagDone = false;
                setState((byte)24, time);
                facing = (byte)((facing + 1) % 2);
                setAnimation((byte)1, getAnimator().frameAt(1, 27), false);
            }
            break;
        }
    }

    /**
     * The left key moves toward facing 1 and the right key toward facing 0. Facing the other way,
     * the player turns first (state 15).
     */
    public final void onLeftKey(long time)
    {
        // Lift movement blocks this handler as it does the other direction keys, while onBreathKey
        // and onWeaponKey have no such check.
        if(LevelScreen.liftMoving)
            return;
        switch(state)
        {
        case 0:
            switch(facing)
            {
            case 0:
                setState((byte)15, time);
                animationEnded = true;
                break;

            case 1:
                nextAction = 2;
                animationEnded = true;
                setState((byte)1, time);
                setAnimation((byte)1, getAnimator().frameAt(2, idleAnims[stance]), false);
                break;
            }
            break;

        case 1:
            // The queued move uses the current stance: stance 0 walks in state 2 and stance 1
            // slides in state 4.
            switch(stance)
            {
            case 0:
                setState((byte)2, time);
                setAnimation((byte)0, 1, false);
                break;

            case 1:
                setState((byte)4, time);
                setAnimation((byte)0, 5, false);
                break;
            }
            nextAction = -1;
            break;

        case 31:
            // Sets facing 1 and starts the looping move animation 26 in state 34, where hover
            // steps the player every tick.
            facing = 1;
            setState((byte)34, time);
            setAnimation((byte)0, 26, true);
            break;
        }
    }

    /**
     * Mirror of onLeftKey: facing 0 queues action 3, facing 1 turns first through state 15, and in
     * state 31 it sets facing 0 and starts state 34.
     */
    public final void onRightKey(long time)
    {
        if(LevelScreen.liftMoving)
            return;
        switch(state)
        {
        case 0:
            switch(facing)
            {
            case 0:
                animationEnded = true;
                setState((byte)1, time);
                setAnimation((byte)1, getAnimator().frameAt(2, idleAnims[stance]), false);
                nextAction = 3;
                break;

            case 1:
                setState((byte)15, time);
                animationEnded = true;
                break;
            }
            break;

        case 1:
            switch(stance)
            {
            case 0:
                setState((byte)2, time);
                setAnimation((byte)0, 1, false);
                break;

            case 1:
                setState((byte)4, time);
                setAnimation((byte)0, 5, false);
                break;
            }
            nextAction = -1;
            break;

        case 31:
            facing = 0;
            setState((byte)34, time);
            setAnimation((byte)0, 26, true);
            break;
        }
    }

    /**
     * Only works in idle state 0. A running breath, or an empty supply, triggers the exhale and
     * charges any running breath. Otherwise the inhale in state 36 starts the breath when it ends.
     */
    public final void onBreathKey(long time)
    {
        switch(state)
        {
        case 0:
            if(breathing || oxygenLeft <= 0L)
            {
                GameCanvas.playerClip.setPalette(0);
                setState((byte)37, time);
                setAnimation((byte)0, 34, false);
                stopBreath(time);
            } else
            {
                setState((byte)36, time);
                setAnimation((byte)0, 33, false);
            }
            break;
        }
    }

    /**
     * Cycles to the next unlocked weapon whether or not it has ammo, then plays that weapon's pose
     * through state 6 back to idle.
     */
    public final void onWeaponKey(long time)
    {
        switch(state)
        {
        case 9:
        case 0:
            nextWeapon();
            setState((byte)6, time);
            setAnimation((byte)0, animTable[stance][weapon], false);
            break;
        }
    }

    public final void onFireKey(long time)
    {
        // During lift movement both fire keys are cleared, so the press isn't kept for after the
        // lift stops.
        if(LevelScreen.liftMoving)
        {
            GameCanvas.keyDown[12] = false;
            GameCanvas.keyDown[4] = false;
            return;
        }
        // Any fire press ends an active breath, even in states with no fire branch below.
        if(breathing)
        {
            stopBreath(time);
            GameCanvas.playerClip.setPalette(0);
        }
        switch(state)
        {
        case 1:
            // Reached through queued action 4 after state 5. If the dialog is still open it
            // attacks the stored target item and closes the dialog; either way the queued action
            // is cleared.
            if(LevelScreen.dialogOpen)
            {
                GameCanvas.keyDown[12] = false;
                GameCanvas.keyDown[4] = false;
                setState((byte)11, time);
                setAnimation((byte)0, 11, false);
                LevelScreen.targetItem.startAttack(time);
                LevelScreen.dialogOpen = false;
            }
            nextAction = -1;
            break;

        case 19:
            setState((byte)20, time);
            setAnimation((byte)0, 9, false);
            break;

        case 0:
            Monster item;
            // A triggered item sets dialogOpen and targetItem for the later action 4 and forces
            // stance 0 before one of three reactions is chosen.
            if((item = LevelScreen.findTriggeredItem()) != null)
            {
                LevelScreen.dialogOpen = true;
                LevelScreen.targetItem = item;
                switch(stance)
                {
                case 0:
                case 1:
                    stance = 0;
                    // Facing the same way as the item plays the landing animation. It then
                    // queues action 4, which opens the attack once state 1 is reached.
                    if(facing == item.facing)
                    {
                        setState((byte)5, time);
                        setAnimation((byte)0, landAnims[stance], false);
                        nextAction = 4;
                        GameCanvas.keyDown[12] = false;
                        GameCanvas.keyDown[4] = false;
                    } else
                    if(facing == 1 && item.getX() < getX() || facing == 0 && getX() < item.getX())
                    {
                        // Facing differently with the item ahead of the player, which means
                        // smaller x for facing 1 and larger x for facing 0, gives a melee strike
                        // that stuns the item.
                        setState((byte)16, time);
                        setAnimation((byte)0, strikeAnims[weapon], false);
                        LevelScreen.targetItem.startStun(time);
                        GameCanvas.keyDown[12] = false;
                        GameCanvas.keyDown[4] = false;
                    } else
                    {
                        // Facing differently with the item behind the player gives an ordinary
                        // shot, which spends ammo or switches weapon the same way as a shot with
                        // no item.
                        if(!tryUseAmmo())
                        {
                            do
                                nextWeapon();
                            while(ammo[weapon] <= 0 && weapon != 0);
                            setState((byte)6, LevelScreen.getGameTime());
                            setAnimation((byte)0, animTable[stance][weapon], false);
                        } else
                        {
                            setState((byte)10, time);
                            setAnimation((byte)0, fireAnims[stance][weapon], false);
                        }
                        break;
                    }
                    break;
                }
                return;
            }
            // Without a triggered item, a door at the player's position that has a path and
            // overlaps the player's horizontal span advances its waypoint instead of firing.
            if((item = LevelScreen.findDoorAt(getX(), getY())) != null && item.hasPath() && LevelScreen.isWithin(getLeft(), getRight(), item.getLeft(), item.getRight()))
            {
                item.advanceWaypoint();
                GameCanvas.keyDown[12] = false;
                GameCanvas.keyDown[4] = false;
                break;
            }
            // A plain shot. Ammo is paid before the firing animation starts, and fireShot releases
            // the shot when it ends.
            if(tryUseAmmo())
            {
                setState((byte)10, time);
                setAnimation((byte)0, fireAnims[stance][weapon], false);
            } else
            {
                do
                    nextWeapon();
                while(ammo[weapon] <= 0 && weapon != 0);
                setState((byte)6, LevelScreen.getGameTime());
                setAnimation((byte)0, animTable[stance][weapon], false);
            }
            break;
        }
    }

    public final void onRightReleased(long time)
    {
        switch(state)
        {
        // Ends a run. For facing 0, holding key 3 or 11 (opposite direction) turns around instead
        // of stopping.
        case 3:
            switch(facing)
            {
            case 0:
                if(!GameCanvas.keyDown[3] && !GameCanvas.keyDown[11])
                {
                    setState((byte)6, LevelScreen.getGameTime());
                    setAnimation((byte)0, animTable[stance][weapon], false);
                } else
                {
                    setState((byte)15, time);
                    animationEnded = true;
                }
                break;

            default:
                setState((byte)6, LevelScreen.getGameTime());
                setAnimation((byte)0, animTable[stance][weapon], false);
                break;
            }
            break;

        // State 39 ends on either direction release through the stance pose in state 6.
        case 39:
            setState((byte)6, LevelScreen.getGameTime());
            setAnimation((byte)0, animTable[stance][weapon], false);
            break;

        // Releasing a direction during state 34 stops the move and holds the current frame in
        // state 31.
        case 34:
            setState((byte)31, time);
            setAnimation((byte)1, getAnimator().getCurrentFrame(), false);
            break;
        }
    }

    /**
     * Mirror of onRightReleased. A run in facing 1 stops, or turns if key 2 or 13 is held, and any
     * other facing just stops.
     */
    public final void onLeftReleased(long time)
    {
        switch(state)
        {
        case 3:
            switch(facing)
            {
            case 1:
                if(!GameCanvas.keyDown[2] && !GameCanvas.keyDown[13])
                {
                    setState((byte)6, LevelScreen.getGameTime());
                    setAnimation((byte)0, animTable[stance][weapon], false);
                } else
                {
                    setState((byte)15, time);
                    animationEnded = true;
                }
                break;

            default:
                setState((byte)6, LevelScreen.getGameTime());
                setAnimation((byte)0, animTable[stance][weapon], false);
                break;
            }
            break;

        case 39:
            setState((byte)6, LevelScreen.getGameTime());
            setAnimation((byte)0, animTable[stance][weapon], false);
            break;

        case 34:
            setState((byte)31, time);
            setAnimation((byte)1, getAnimator().getCurrentFrame(), false);
            break;
        }
    }

    /**
     * Releasing up freezes a climb in state 29 on its current frame. onDownReleased does the same,
     * so either release stops a climb in both directions.
     */
    public final void onUpReleased(long time)
    {
        switch(state)
        {
        case 30:
            setState((byte)29, time);
            setAnimation((byte)1, getAnimator().getCurrentFrame(), false);
            break;
        }
    }

    public final void onDownReleased(long time)
    {
        switch(state)
        {
        case 30:
            setState((byte)29, time);
            setAnimation((byte)1, getAnimator().getCurrentFrame(), false);
            break;
        }
    }

    /**
     * Advances at walk speed. When the tile at the front top edge matches, it switches to state 31
     * and aligns the sprite's half-width against that tile's boundary. Which tiles count depends
     * on LevelScreen.hangTileOnLayer0.
     */
    private final void hover()
    {
        super.x += walkSpeeds[facing];
        clampToBounds();
        switch(facing)
        {
        case 0:
            if(LevelScreen.hangTileOnLayer0)
            {
                if(!LevelScreen.isTileOfType(getRight(), getTop(), 0, (byte)0) && !LevelScreen.isTileOfType(getRight(), getTop(), 1, (byte)10))
                    break;
                setState((byte)31, LevelScreen.getGameTime());
                setAnimation((byte)1, getAnimator().getCurrentFrame(), false);
                // The x is placed so the current frame's half-width meets the tile boundary. For
                // example, with 16 px tiles, a right edge at 53 and a frame 30 px wide, x becomes
                // 48 - 15 = 33.
                setX(LevelScreen.divide(getRight(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth - (getAnimator().frameWidth(getAnimator().getCurrentFrame()) >> 1));
                break;
            }
            if(!LevelScreen.isTileOfType(getRight(), getTop(), 1, (byte)0))
                break;
            setState((byte)31, LevelScreen.getGameTime());
            setAnimation((byte)1, getAnimator().getCurrentFrame(), false);
            setX(LevelScreen.divide(getRight(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth - (getAnimator().frameWidth(getAnimator().getCurrentFrame()) >> 1));
            break;

        case 1:
            if(LevelScreen.hangTileOnLayer0)
            {
                if(!LevelScreen.isTileOfType(getLeft(), getTop(), 0, (byte)0) && !LevelScreen.isTileOfType(getLeft(), getTop(), 1, (byte)10))
                    break;
                setState((byte)31, LevelScreen.getGameTime());
                setAnimation((byte)1, getAnimator().getCurrentFrame(), false);
                // For facing 1 the boundary is the far side of the probed tile, at the column
                // start plus tileWidth, with half the frame width added.
                setX(LevelScreen.divide(getLeft(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + GameCanvas.level.tileWidth + (getAnimator().frameWidth(getAnimator().getCurrentFrame()) >> 1));
                break;
            }
            if(!LevelScreen.isTileOfType(getLeft(), getTop(), 1, (byte)0))
                break;
            setState((byte)31, LevelScreen.getGameTime());
            setAnimation((byte)1, getAnimator().getCurrentFrame(), false);
            setX(LevelScreen.divide(getLeft(), GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + GameCanvas.level.tileWidth + (getAnimator().frameWidth(getAnimator().getCurrentFrame()) >> 1));
            break;
        }
    }

    /**
     * Sub-step 0 waits for the animation and turns around. Sub-step 1 rises 8000 fixed units
     * (about 7.8 px) per tick until the top reaches jumpEndY, which onUpKey set from
     * findHangPointAbove. Sub-step 2 settles there in state 31.
     */
    private final void updateRise(long time)
    {
        switch(subStep)
        {
        case 0:
            // Sub-step 0 waits for the take-off animation, then holds frame 1 of sequence 37 for
            // the rise.
            if(animationEnded)
            {
                setAnimation((byte)1, getAnimator().frameAt(1, 37), false);
                subStep++;
                facing = (byte)((facing + 1) % 2);
            }
            break;

        case 1:
            // For example, with the top at 120 and jumpEndY at 100, steps of about 7.8 px reach
            // 112.2, 104.4 and 96.6. The small overshoot is undone by setY in sub-step 2.
            if(getTop() > jumpEndY)
                super.y -= 8000;
            else
                subStep++;
            break;

        case 2:
            setY(jumpEndY);
            setState((byte)31, time);
            setAnimation((byte)1, getAnimator().frameAt(0, 26), false);
            break;
        }
    }

    private final void updateDrop(long time)
    {
        switch(subStep)
        {
        case 0:
            // super.frame is the frame result stored by paint. The drop starts once it reaches
            // 1.
            if(super.frame >= 1)
            {
                setAnimation((byte)1, getAnimator().frameAt(1, 27), false);
                subStep++;
            }
            break;

        case 1:
            // Landing on a blocking tile snaps y to the tile row, turns the player around and
            // returns it to stance 0 through state 6.
            if(LevelScreen.isBlockingTile(getX(), getY()))
            {
                facing = (byte)((facing + 1) % 2);
                setY(LevelScreen.divide(getY(), GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight);
                stance = 0;
                setState((byte)6, time);
                setAnimation((byte)0, animTable[stance][weapon], false);
                subStep++;
            } else
            if(LevelScreen.findTargetNearPlayer() || LevelScreen.findDoorAhead())
            {
                // A target or door met while dropping takes priority over falling and places the
                // player at LevelScreen's reported position.
                setY(LevelScreen.lastTargetY);
                setX(LevelScreen.lastTargetX);
                stance = 0;
                setState((byte)6, time);
                setAnimation((byte)0, animTable[stance][weapon], false);
                subStep++;
            } else
            {
                // climb is used only as a vertical move here, about 3.75 px down per tick
                // (3845/1024), because state 33 isn't 30.
                climb(3845);
            }
            break;
        }
    }

    private final void updateFall(long time)
    {
        // A blocking tile at y ends the fall. Otherwise the player keeps moving down and checks
        // for an item under the feet.
        if(LevelScreen.isBlockingTile(getX(), getY()))
        {
            // flagDone makes the landing snap happen once. The restarted state 24 animation then
            // finishes with animationEnded set, and runState returns to idle with stance 0.
            if(!flagDone)
            {
                setY(LevelScreen.divide(getY(), GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight);
                setState((byte)24, time);
                setAnimation((byte)0, 16, false);
                flagDone = true;
            }
        } else
        {
            climb(3845);
            Monster item;
            // An item in a 1×1 probe at the player's position ends the fall on top of it, except
            // kind 10. A kind 10 item is passed its own health negated, and the player keeps
            // falling.
            if((item = LevelScreen.findItemInRect(getX(), getY(), 1, 1)) != null)
            {
                switch(item.kind)
                {
                default:
                    setY(item.getTop());
                    stance = 0;
                    setState((byte)6, time);
                    setAnimation((byte)0, animTable[stance][weapon], false);
                    break;

                case 10:
                    item.takeDamage((byte)-item.health);
                    break;
                }
            }
        }
    }

    private final void updateJump()
    {
        // Elapsed time is measured from stateTime, so it restarts whenever setState resets that
        // timer.
        long elapsed = LevelScreen.getGameTime() - super.stateTime;
        // The lerp result is used directly as an index into jumpFrames, so it must stay within
        // 0..4. Index 4, frame 35, marks the end of the arc.
        jumpFrame = jumpFrames[LevelScreen.lerp(0, 4, elapsed, jumpDuration)];
        setAnimation((byte)1, jumpFrame, false);
        // On the first tick at the last phase, only the 50-unit glide timer is started. Later
        // ticks move from jumpStart to jumpEnd, and animationEnded is set when the glide is done
        // so that state 21 turns into hanging.
        if(jumpFrame == jumpFrames[4])
        {
            if(!flagDone)
            {
                glideDuration = 50L;
                glideStart = LevelScreen.getGameTime();
                flagDone = true;
            } else
            {
                setX(LevelScreen.lerp(jumpStartX, jumpEndX, LevelScreen.getGameTime() - glideStart, glideDuration));
                setY(LevelScreen.lerp(jumpStartY, jumpEndY, LevelScreen.getGameTime() - glideStart, glideDuration));
                if(LevelScreen.getGameTime() - glideStart >= glideDuration)
                    animationEnded = true;
            }
        }
    }

    private final void updateSwing(long time)
    {
        int i;
        // Going up, the offset is taken before the angle drops by 1875. Going down, it is taken
        // after the angle rises by 2250, so the player descends about 2.2 px per tick.
        if(rising)
        {
            setAnimation((byte)1, getAnimator().frameAt(1, 7), false);
            i = spinAngle - spinBase;
            // Starting at 32768, the angle falls below 0 after 18 ticks (32768 - 18 × 1875 =
            // -982). The highest offset, -31875 units, is about 31 px above spinOrigin.
            spinAngle -= 1875;
            if(spinAngle < 0)
                rising = false;
        } else
        {
            spinAngle += 2250;
            setAnimation((byte)1, getAnimator().frameAt(2, 7), false);
            i = spinAngle - spinBase;
        }
        // The vertical step is applied only when three tiles up from 3 px above the new position
        // are clear. A blocked rise keeps the old y, and previousY then still holds the last
        // real move.
        if(isPathClear(getX(), (spinOrigin + i >> 10) - 3))
        {
            super.previousY = super.y;
            super.y = spinOrigin + i;
        }
        // Horizontal travel is 1500 units, about 1.46 px per tick, and it happens only when the
        // column 2 px past the front edge is clear.
        switch(facing)
        {
        case 0:
            if(isPathClear(getRight() + 2, getY()))
                super.x += 1500;
            break;

        case 1:
            if(isPathClear(getLeft() - 2, getY()))
                super.x -= 1500;
            break;
        }
        clampToBounds();
        // Ledges, targets, doors and the floor are checked only while descending, so the rising
        // part of the swing can't end early.
        if(!rising)
        {
            // tryHang with true snaps straight to the ledge's hang position, without the jump arc.
            if(tryHang(time, true))
                return;
            if(LevelScreen.findTargetNearPlayer() || LevelScreen.findDoorAhead())
            {
                setY(LevelScreen.lastTargetY);
                setX(LevelScreen.lastTargetX);
                stance = 0;
                enterIdle(time);
                return;
            }
            // A blocking tile 2 px below y ends the swing. The player snaps to that row and goes
            // idle in stance 0.
            if(LevelScreen.isBlockingTile(getX(), getY() + 2))
            {
                setY(LevelScreen.divide(getY() + 2, GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight);
                stance = 0;
                enterIdle(time);
            }
        }
    }

    private final void startSpin()
    {
        // 32768 units is 32 px. Only the difference between spinAngle and spinBase moves the
        // player, so the swing starts with an offset of 0.
        spinBase = 32768;
        spinAngle = spinBase;
        spinOrigin = super.y;
        rising = true;
    }

    /**
     * The clip depends on the current state, so setState must come before any
     * getAnimator().frameAt or sequence lookup. Otherwise the cell is looked up in the previous
     * state's clip. States 9 and 10 draw from playerWeaponClip; all others draw from playerClip.
     */
    private PalettedSprite getAnimator()
    {
        switch(state)
        {
        default:
            return GameCanvas.playerClip;

        case 9:
        case 10:
            return GameCanvas.playerWeaponClip;
        }
    }

    public final void paint(Graphics graphics, long time, int offsetX, int offsetY)
    {
        // Frame time is passed to the sprite relative to super.stateTime, so every animation
        // restarts from its first frame whenever that timer is reset.
        time -= super.stateTime;
        PalettedSprite sprite = getAnimator();
        // Drawing is clipped to the 128 px wide play area between playAreaTop and playAreaHeight.
        graphics.setClip(0, LevelScreen.playAreaTop, 128, LevelScreen.playAreaHeight);
        switch(animationFlags)
        {
        // An unknown kind only prints a message and draws nothing, so animationEnded isn't set and
        // a waiting state won't advance.
        default:
            System.out.println("INVALID RENDER CONTENT");
            break;

        case 0:
            if(animationLoop)
            {
                // Looping playback stores the frame result but never sets animationEnded.
                super.frame = sprite.drawAnimation(graphics, super.animation, time, getX() - offsetX, getY() - offsetY, facing, animationLoop);
                break;
            }
            super.frame = sprite.drawAnimation(graphics, super.animation, time, getX() - offsetX, getY() - offsetY, facing, animationLoop);
            // A non-looping kind 0 animation reports -1 when it has run out, and this is the only
            // place here that sets animationEnded from playback. Most runState branches wait on
            // animationEnded, so they advance only when such an animation finishes. Looping
            // playback, used for running and climbing, never ends a state this way; a key event or
            // a collision has to end it.
            if(super.frame == -1)
                animationEnded = true;
            break;

        // Kind 1 draws one fixed cell, which enterIdle and the hold states use. It never sets
        // animationEnded.
        case 1:
            sprite.drawFrame(graphics, super.animation, getX() - offsetX, getY() - offsetY, facing);
            break;

        // Kind 2 draws a single tile and doesn't end the animation either.
        case 2:
            sprite.drawTile(graphics, super.animation, getX() - offsetX, getY() - offsetY, facing);
            break;
        }
    }

    // Checks three tiles upwards from (probeX, probeY) for solid tiles.
    private static boolean isPathClear(int probeX, int probeY)
    {
        int rowY = probeY;
        // Each pass moves one tileHeight up. With 16 px tiles and probeY 100, rows 100, 84 and 68
        // are tested, and any type 12, 2, 3 or 1 tile on layer 0, or type 3 on layer 1, blocks the
        // path.
        for(int n = 0; n < 3; n++)
        {
            if(LevelScreen.isTileOfType(probeX, rowY, 0, (byte)12) || LevelScreen.isTileOfType(probeX, rowY, 0, (byte)2) || LevelScreen.isTileOfType(probeX, rowY, 0, (byte)3) || LevelScreen.isTileOfType(probeX, rowY, 1, (byte)3) || LevelScreen.isTileOfType(probeX, rowY, 0, (byte)1))
                return false;
            rowY -= GameCanvas.level.tileHeight;
        }

        return true;
    }

    /**
     * Living on-screen items with kind 1 are tried first with a 4x4 probe at (probeX, probeY).
     * The tile scan after them uses probeX and the player's own top, not probeY.
     */
    private final boolean findLedge(int probeX, int probeY, int result[])
    {
        int k;
        for(k = 0; k < GameCanvas.levelItems.length; k++)
        {
            // Items outside the screen are skipped before kind and health are tested, so an
            // off-screen ledge item is never grabbed.
            if(!LevelScreen.isOnScreen(GameCanvas.levelItems[k].getLeft(), GameCanvas.levelItems[k].getTop(), GameCanvas.levelItems[k].getWidth(), GameCanvas.levelItems[k].getHeight()))
                continue;
            if(GameCanvas.levelItems[k].kind == 1 && GameCanvas.levelItems[k].health > 0)
            {
                if(LevelScreen.rectsOverlap(probeX, probeY, 4, 4, GameCanvas.levelItems[k].getLeft(), GameCanvas.levelItems[k].getTop(), GameCanvas.levelItems[k].getWidth(), GameCanvas.levelItems[k].getHeight()))
                {
                    // offsetByAnchor picks the item's x for the current facing. The hang point is
                    // then moved 7 px back toward the player.
                    result[0] = LevelScreen.offsetByAnchor(facing, GameCanvas.levelItems[k].getX(), GameCanvas.levelItems[k].getWidth());
                    switch(facing)
                    {
                    case 0:
                        result[0] -= 7;
                        break;

                    case 1:
                        result[0] += 7;
                        break;
                    }
                    result[1] = GameCanvas.levelItems[k].getTop();
                    return true;
                }
            }
        }

        k = getTop();
        // Scans the player's own row and one row above for a type 3 tile on either layer, moving
        // up one tileHeight per miss.
        for(int n = 0; n < 2; n++)
        {
            if(!LevelScreen.isTileOfType(probeX, k, 1, (byte)3) && !LevelScreen.isTileOfType(probeX, k, 0, (byte)3))
            {
                k -= GameCanvas.level.tileHeight;
                continue;
            }
            switch(facing)
            {
            case 1:
                // A type 2 tile 12 px behind the probe rejects the ledge. For example, with 16 px
                // tiles and probeX 37, facing 1 hangs at 32 + 7 + 16 = 55 and facing 0 at 32 - 7 =
                // 25.
                if(!LevelScreen.isTileOfType(probeX + 12, k, 0, (byte)2))
                    result[0] = LevelScreen.divide(probeX, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth + 7 + GameCanvas.level.tileWidth;
                else
                    return false;
                break;

            default:
                if(!LevelScreen.isTileOfType(probeX - 12, k, 0, (byte)2))
                    result[0] = LevelScreen.divide(probeX, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth - 7;
                else
                    return false;
                break;
            }
            // The ledge top is the found row snapped to a multiple of tileHeight. tryHang adds the
            // 28 px hang offset to it.
            result[1] = LevelScreen.divide(k, GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight;
            return true;
        }

        return false;
    }

    private final boolean tryHang(long time, boolean snapDirectly)
    {
        int ledge[] = new int[2];
        boolean found;
        switch(facing)
        {
        default:
            found = false;
            break;

        case 0:
            // Probes 2 px beyond the front edge at mid-height minus 2, the same height moveX uses.
            // In stance 0 that is the top plus 15.
            found = findLedge(getRight() + 2, getTop() + (getHeight() >> 1) - 2, ledge);
            break;

        case 1:
            found = findLedge(getLeft() - 2, getTop() + (getHeight() >> 1) - 2, ledge);
            break;
        }
        if(found)
        {
            // With snapDirectly true the player snaps straight to hanging (from a swing). With
            // snapDirectly false it jumps over to the ledge.
            if(snapDirectly)
            {
                setX(ledge[0]);
                // Hanging y is always the ledge top plus 28. The climb-up in onUpKey subtracts
                // the same 28 to stand the player on the ledge.
                setY(ledge[1] + 28);
                setState((byte)22, time);
                setAnimation((byte)0, 3, false);
            } else
            {
                // Jump arc from the current position to the hang point. updateJump plays it over
                // 200 time units, then glides over glideDuration.
                jumpStartX = getX();
                jumpStartY = getY();
                jumpEndX = ledge[0];
                jumpEndY = ledge[1] + 28;
                jumpDuration = 200;
                flagDone = false;
                setState((byte)21, time);
                setAnimation((byte)1, jumpFrames[0], false);
            }
        }
        // The result tells the caller whether a hang or jump started. onUpKey and updateSwing fall
        // back to other moves only when it is false.
        return found;
    }

}
