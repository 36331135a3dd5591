/*
 * One class stands for every placed level object. A read* factory reads one record from a
 * DataInputStream, the matching private init method sets kind, action, box size and position, and
 * from then on updateState and paint switch on kind every frame. Kind 10 runs a state machine in
 * updateBehavior: it patrols a waypoint path that runs back and forth, reacts on seeing the
 * player, fires, and finally parks in state 33. Kind 7 rides its path vertically with the player
 * on top, kind 2 sweeps a ray-cast beam, and kinds 3 and 9 act once on contact. takeDamage can
 * append a bonus to GameCanvas.levelItems and, for kinds 4 and 8, start a blast that hits
 * neighbours; shared state lives in LevelScreen statics such as alarmActive, liftMoving,
 * spawnX/spawnY and pickupFlags.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * kind is the single switch for updateState, paint, canAct, canHit and takeDamage, and each init
 * method overwrites it, so the reader that created an object fixes its role for good.
 */
public final class Monster extends GameObject {

    public byte kind;
    /**
     * Each reader adds its own base to the record's type byte (readPickup turns type 2 into 17,
     * readBossPath type 1 into 38), and the render and trigger methods switch on these sums; beam,
     * blast and path objects use 70.
     */
    public byte action;
    /**
     * Only kinds 2, 4, 8 and 10 set it: 1 for the first three, currentLevel + 1 for a boss.
     * takeDamage clamps it to 0 once it drops to zero or below.
     */
    public byte health;
    /**
     * Action given to the bonus that spawnDrop creates, where 31 means no bonus. Only initBoss
     * sets it, and readBossPath passes 31 + dropType, so dropType 0 drops nothing.
     */
    private byte spawnType;
    private byte size;
    /**
     * Shared counter read and incremented by each action-15 pickup in initItem; the value read
     * becomes that pickup's spawnIndex.
     */
    public static byte nextId;
    private byte spawnIndex;
    /**
     * The four line fields hold the beam's start and end, recomputed by updateBeam and exposed
     * through getLinePoint; before the first update with health above zero they are 0.
     */
    private int lineStartX;
    private int lineStartY;
    private int lineEndX;
    private int lineEndY;
    /**
     * 0 while facing is 0 (right), 180 while facing is 1 (left), and passed to canSeeTarget as the
     * view direction; for a beam it holds the current interpolated sweep angle instead.
     */
    private int facingAngle;
    private int sweepFrom;
    private int sweepTo;
    /**
     * Time in milliseconds that LevelScreen.lerp takes to move the angle from sweepFrom to
     * sweepTo; sweepStartTime is reset at each reversal so every sweep gets the full duration.
     */
    private int sweepDuration;
    public long sweepStartTime;
    private byte beamLength;
    /**
     * Turns on the blinking corner frame and caption in renderLabel, renderNote and
     * renderPlatform; triggering the object or the platform's first move clears it.
     */
    private boolean flashing;
    /**
     * +1 or -1, the direction in which advancePoint and advanceWaypoint move pointIndex.
     */
    private byte pathStep;
    /**
     * y step added per updateMoving call; 0 means the platform is stopped and updateMoving does
     * nothing.
     */
    private int vertSpeed;
    private byte prevPoint;
    private byte pointIndex;
    /**
     * Flat x,y pairs: point i is at 2i and 2i + 1, and the readers store the spawn position as
     * point 0.
     */
    private int[] pathPoints;
    /**
     * Signed x step per walk() call, set by advancePoint to 436 or -436 to match the facing.
     */
    private int walkStep;
    /**
     * Row index into moveFrames, actionFrames and shotOffsetY, so it must stay 0 or 1; the firing
     * states copy it from LevelScreen.getPlayerStance.
     */
    private byte animIndex;
    /**
     * Column index into every frame table, so only 0 and 1 are valid; it comes straight from the
     * record in readBossPath.
     */
    private byte direction;
    public byte facing;
    /**
     * How long state 24 may hold before the boss checks its view again, loaded as the timeout
     * field of the record.
     */
    private long timeoutMs;
    private boolean actionDone;
    /**
     * Blast replay state kept by startExplosion and paintExplosion; exploding stays true until
     * explosionRepeats counts down to 0.
     */
    private byte explosionRepeats;
    private int explosionX;
    private int explosionY;
    private long explosionStartTime;
    private boolean exploding;
    private byte explosionAnimation;
    /**
     * Picked by getReactionTime: levels 0 and 1 use entry 0, levels 2 to 4 entry 1, every later
     * level entry 2.
     */
    public static final int[] phaseDurations;
    /**
     * Height above y at which a boss shot starts, indexed by animIndex.
     */
    public static final byte[] shotOffsetY;
    public static final byte[] walkFrames;
    public static final byte[] idleFrames;
    public static final byte[] attackFrames;
    /**
     * moveFrames and actionFrames are indexed [animIndex][direction]; the flat tables above are
     * indexed by direction alone.
     */
    public static final byte[][] moveFrames;
    public static final byte[][] actionFrames;

    static {
        phaseDurations = new int[]{3000, 3000, 2000};
        shotOffsetY = new byte[]{-29, -21};
        walkFrames = new byte[]{2, 3};
        idleFrames = new byte[]{0, 1};
        attackFrames = new byte[]{8, 9};
        moveFrames = new byte[][]{{4, 5}, {6, 7}};
        actionFrames = new byte[][]{{13, 14}, {16, 17}};
    }

    /**
     * Only active objects with health count: the beam kind 2, the exploding kinds 4 and 8, and
     * bosses with action 37 or 38.
     */
    public final boolean canAct() {
        // damageNearby uses this test to pick blast targets, so objects that are inactive or
        // already at zero health are never hit twice.
        if (super.active && health > 0) {
            switch (kind) {
                case 8:
                case 2:
                case 4:

                    return true;
                case 10:
                    switch (action) {
                        case 38:
                        case 37:
                            return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * True for any active kind-10 object, whatever its health or state.
     */
    public final boolean isSpecial() {
        if (super.active) {
            switch (kind) {
                case 10:
                    return true;
            }
        }
        return false;
    }

    public final boolean isAlive() {
        if (health > 0) {
            return true;
        }
        return false;
    }

    private final void startExplosion(final int x, final int y, final long time, final byte explosionAnimation, final byte explosionRepeats) {
        explosionX = x;
        explosionY = y;
        this.explosionRepeats = explosionRepeats;
        explosionStartTime = time;
        this.explosionAnimation = explosionAnimation;
        exploding = true;
    }

    private final void paintExplosion(final Graphics graphics, final long time, final int scrollX, final int scrollY) {
        graphics.setClip(0, LevelScreen.playAreaTop, 128, LevelScreen.playAreaHeight);
        // drawAnimation returns -1 once the clip finishes. Each finish uses up one repeat; further
        // repeats are replayed at a random offset up to 12 pixels each way, restarting the clip
        // clock.
        if (GameCanvas.effectsClip.drawAnimation(graphics, explosionAnimation, time - explosionStartTime, explosionX - scrollX, explosionY - scrollY + 18, (byte) 0, false) == -1 && explosionRepeats > 0) {
            --explosionRepeats;
            if (explosionRepeats == 0) {
                exploding = false;
            } else {
                explosionX += LevelScreen.randomRange(-12, 12);
                explosionY += LevelScreen.randomRange(-12, 12);
                explosionStartTime = LevelScreen.getGameTime();
            }
        }
    }

    /**
     * True only for a kind-0 object with action 11, that is one read by readBoss with type 1.
     */
    public final boolean isWaiting() {
        switch (kind) {
            case 0:
                switch (action) {
                    case 11:
                        return true;
                }
                break;
        }
        return false;
    }

    /**
     * Indexes 0 to 3 give start x, start y, end x and end y of the beam; any other index gives -1.
     */
    public final int getLinePoint(final int index) {
        switch (index) {
            case 0:
                return lineStartX;
            case 1:
                return lineStartY;
            case 2:
                return lineEndX;
            case 3:
                return lineEndY;
            default:
                return -1;
        }
    }

    /**
     * Same kind and action test as canAct, but it does not check active or health.
     */
    public final boolean canHit() {
        switch (kind) {
            case 8:
            case 2:
            case 4:

                return true;
            case 10:
                switch (action) {
                    case 38:
                    case 37:
                        return true;
                }
                break;
        }
        return false;
    }

    public final boolean hasPath() {
        // length >> 1 is the number of points, so a single-point path (length 2) counts as none
        // and the boss only waits in state 22.
        if (pathPoints != null && pathPoints.length >> 1 > 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves back and forth over the points. With three points the index runs 0, 1, 2, 1, 0, 1:
     * going past the end sets it to prevPoint - 1 and reverses, going below 0 sets it to 1 and
     * turns forward.
     */
    private final void advancePoint() {
        prevPoint = pointIndex;
        pointIndex += pathStep;
        if (pointIndex >= pathPoints.length >> 1) {
            pointIndex = (byte) (prevPoint - 1);
            pathStep = -1;
        }
        if (pointIndex < 0) {
            pointIndex = 1;
            pathStep = 1;
        }
        // Only x decides the facing: moving toward a smaller x turns left (facing 1, angle 180) with
        // a negative per-tick step, otherwise right.
        if (pathPoints[prevPoint << 1] > pathPoints[pointIndex << 1]) {
            walkStep = -436;
            facing = 1;
            facingAngle = 180;
        } else {
            walkStep = 436;
            facing = 0;
            facingAngle = 0;
        }
    }

    /**
     * Used by readBonus and spawnDrop. triggerAction acts on actions 32 and 33, and any other
     * action simply vanishes on contact; renderLabel draws only while the bonus is active.
     */
    private void initBonus(final byte action, final int x, final int y) {
        kind = 9;
        this.action = action;
        setX(x);
        setY(y);
        super.width = 21;
        super.height = 13;
        super.active = true;
        flashing = true;
        actionDone = false;
    }

    /**
     * No health and no update step, since updateState has no kind-0 case; renderMarker draws frame
     * 10 for action 10 and frame 9 for action 11.
     */
    private void initWait(final byte action, final byte variant, final int x, final int y) {
        kind = 0;
        this.action = action;
        setX(x);
        setY(y);
        super.width = 24;
        super.height = 41;
        super.active = true;
    }

    /**
     * With health 1, damage of one point stops updateBeam and hides the red line, while renderBeam
     * keeps drawing the mount frame.
     */
    private void initLine(final int sweepFrom, final int sweepTo, final int sweepDuration, final byte beamLength, final int x, final int y) {
        kind = 2;
        action = 70;
        this.sweepFrom = sweepFrom;
        this.sweepTo = sweepTo;
        this.sweepDuration = sweepDuration;
        this.beamLength = beamLength;
        health = 1;
        setX(x);
        setY(y);
        super.width = 6;
        super.height = 12;
        super.active = true;
    }

    /**
     * Action 15 takes its number from nextId, action 17 moves the level respawn point here as soon
     * as it loads, and action 19 turns on the caption. Clearing actionDone arms triggerPickup.
     */
    private void initItem(final byte action, final int spawnX, final int spawnY) {
        kind = 3;
        this.action = action;
        switch (this.action) {
            case 15:
                spawnIndex = Monster.nextId;
                ++Monster.nextId;
                break;
            case 17:
                LevelScreen.spawnX = spawnX;
                LevelScreen.spawnY = spawnY;
                break;
            case 19:
                flashing = true;
                break;
        }
        actionDone = false;
        setX(spawnX);
        setY(spawnY);
        super.width = 12;
        super.height = 12;
        super.active = true;
    }

    /**
     * size is the half-width of the blast square that damageNearby uses when this object is
     * destroyed.
     */
    private void initShoot(final byte size, final int x, final int y) {
        kind = 4;
        action = 70;
        health = 1;
        this.size = size;
        setX(x);
        setY(y);
        super.width = 9;
        super.height = 3;
        super.active = true;
    }

    /**
     * Has no update step; renderSpark draws frame 7 whatever the action.
     */
    private void initHurt(final byte action, final int x, final int y) {
        kind = 5;
        this.action = action;
        setX(x);
        setY(y);
        super.width = 24;
        super.height = 29;
        super.active = true;
    }

    private void initEffect(final byte action, final int x, final int y) {
        kind = 6;
        this.action = action;
        setX(x);
        setY(y);
        // Actions without a case keep the default width and height of 0.
        switch (this.action) {
            case 24:
                super.width = 14;
                super.height = 13;
                break;
            case 26:
                super.width = 6;
                super.height = 14;
                break;
            case 27:
                super.width = 16;
                super.height = 16;
                break;
            case 28:
                super.width = 16;
                super.height = 16;
                break;
        }
        super.active = true;
    }

    /**
     * pathPoints is cleared here and filled right after by readPath through createPath and
     * setPathPoint; flashing keeps the caption on until the first advanceWaypoint.
     */
    private void initPath(final int x, final int y) {
        kind = 7;
        action = 70;
        setX(x);
        setY(y);
        super.width = 36;
        super.height = 39;
        prevPoint = 0;
        pointIndex = 0;
        pathPoints = null;
        pathStep = 1;
        super.active = true;
        flashing = true;
    }

    /**
     * Blast half-width as in initShoot; renderAura shows frame 20 while health is above 0 and
     * frame 19 after.
     */
    private void initDash(final byte action, final byte size, final int x, final int y) {
        kind = 8;
        health = 1;
        this.action = action;
        this.size = size;
        setX(x);
        setY(y);
        super.width = 30;
        super.height = 45;
        super.active = true;
    }

    /**
     * Health is currentLevel + 1, so a boss on level 2 needs damage totalling 3. The path is reset
     * here and readBossPath refills it after this call returns; facing 1 maps to angle 180 and any
     * other value to 0.
     */
    public final void initBoss(final byte action, final byte direction, final byte spawnType, final byte facing, final int value, final int timeout, final int x, final int y, final byte initialState) {
        kind = 10;
        this.action = action;
        this.direction = direction;
        this.facing = facing;
        this.spawnType = spawnType;
        timeoutMs = timeout;
        animIndex = 0;
        setState(initialState, 0L);
        health = (byte) (GameCanvas.currentLevel + 1);
        setAnimation((byte) 0, Monster.walkFrames[this.direction], true);
        super.active = true;
        setX(x);
        setY(y);
        super.width = 14;
        super.height = 38;
        prevPoint = 0;
        pointIndex = 0;
        pathPoints = null;
        pathStep = 1;
        switch (facing) {
            case 1:
                facingAngle = 180;
                return;
            default:
                facingAngle = 0;
                return;
        }
    }

    /**
     * The amount is added, so damage is passed negative. Only the first drop to zero or below
     * while active triggers the death effects, because those paths clear active or switch to state
     * 32; health is then clamped to 0.
     */
    public final void takeDamage(final byte amount) {
        switch (kind) {
            case 10:
            default:
                // Both branches of the switch add the amount, so every kind loses health the same
                // way.
                this.health += amount;
                break;
        }
        if (health <= 0) {
            if (super.active) {
                spawnDrop();
                switch (kind) {
                    case 8:
                    case 4:
                        // The blast is centred half the object's height above its base y.
                        startExplosion(getX(), getY() - (getHeight() >> 1), LevelScreen.getGameTime(), (byte) 3, (byte) 1);
                        damageNearby();
                        super.active = false;
                        break;
                    case 10:
                        startRecover(LevelScreen.getGameTime());
                        break;
                }
            }
            health = 0;
        }
    }

    /**
     * The blast square is 2*size on each side, centred on x and ending at y. For example, size 10
     * at (100, 200) covers x 90 to 110 and y 180 to 200. Each object hit takes damage equal to its
     * whole health and dies at once, and a kind 4 or 8 neighbour then blows up in turn. This
     * object's health is already at zero or below, so canAct leaves it out of the chain.
     */
    private final void damageNearby() {
        for (int i = 0; i < GameCanvas.levelItems.length; ++i) {
            if (GameCanvas.levelItems[i].canAct() && GameCanvas.levelItems[i] != this && LevelScreen.rectsOverlap(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight(), getX() - size, getY() - (size << 1), size << 1, size << 1)) {
                GameCanvas.levelItems[i].takeDamage((byte) (-GameCanvas.levelItems[i].health));
            }
        }
        // The player loses 50 through addHealth(-50) whenever its box overlaps the square,
        // whatever the size.
        if (LevelScreen.rectsOverlap(LevelScreen.player.getLeft(), LevelScreen.player.getTop(), LevelScreen.player.getWidth(), LevelScreen.player.getHeight(), getX() - size, getY() - (size << 1), size << 1, size << 1)) {
            LevelScreen.player.addHealth(-50);
        }
    }

    /**
     * The levelItems field is reassigned to the grown array and the new bonus sits last, at this
     * object's position. Loops that read levelItems.length on every pass, like damageNearby, reach
     * it.
     */
    private final void spawnDrop() {
        if (spawnType != 31) {
            GameCanvas.levelItems = LevelScreen.growItems(GameCanvas.levelItems, 1);
            GameCanvas.levelItems[GameCanvas.levelItems.length - 1] = new Monster();
            GameCanvas.levelItems[GameCanvas.levelItems.length - 1].initBonus(spawnType, getX(), getY());
        }
    }

    public final int getHeight() {
        return super.height;
    }

    public final int getWidth() {
        return super.width;
    }

    /**
     * Only boss actions 37 and 38 have a sheet. startChase, updateBehavior and renderSprite call
     * methods on the result, so they need one of those two actions.
     */
    private final PalettedSprite getSpriteSheet() {
        switch (action) {
            case 37:
            case 38:
                return GameCanvas.guardClip;
            default:
                return null;
        }
    }

    public final void createPath(final byte count) {
        // count is the number of points; the array holds two ints per point, and a count of zero
        // or less leaves pathPoints as it was.
        if (count > 0) {
            pathPoints = new int[count << 1];
        }
    }

    /**
     * index must be below the count given to createPath.
     */
    public final void setPathPoint(final int x, final int y, final int index) {
        pathPoints[index << 1] = x;
        pathPoints[(index << 1) + 1] = y;
    }

    public final void updateState(final long time) {
        // Kinds 0, 4, 5, 6 and 8 have no per-frame logic here; kinds 4 and 8 only change through
        // takeDamage.
        switch (kind) {
            case 9:
                triggerAction();
                break;
            case 2:
                updateBeam(time);
                break;
            case 7:
                updateMoving();
                break;
            case 3:
                triggerPickup();
                break;
            case 10:
                updateAi(time);
                break;
        }
    }

    private final int getHitY() {
        // Eye point two units above the base, used as the origin of every sight check.
        return getY() - 2;
    }

    private final void updateAi(final long time) {
        updateBehavior(time);
    }

    /**
     * Snaps x to the player's x, plays the one-shot attackFrames clip and enters 34;
     * updateBehavior then flips facing and parks the boss in 33. The check on state 34 stops a
     * second call from dropping a second bonus.
     */
    public final void startAttack(final long time) {
        if (state != 34) {
            spawnDrop();
            setX(LevelScreen.player.getX());
            setState((byte) 34, time);
            setAnimation((byte) 0, Monster.attackFrames[direction], false);
            super.active = false;
        }
    }

    /**
     * Like startAttack but without moving; state 32 plays actionFrames and then also ends in 33.
     */
    public final void startStun(final long time) {
        if (state != 32) {
            spawnDrop();
            setState((byte) 32, time);
            setAnimation((byte) 0, Monster.actionFrames[animIndex][direction], false);
            super.active = false;
        }
    }

    /**
     * Public form of the sighting branch in updateBehavior. saveState comes first so the
     * restoreState calls in states 23 and 24 pair with it.
     */
    public final void startChase(final long time) {
        saveState();
        if (LevelScreen.player.getX() < getX()) {
            facing = 1;
            facingAngle = 180;
        } else {
            facing = 0;
            facingAngle = 0;
        }
        setState((byte) 23, time);
        setAnimation((byte) 1, getSpriteSheet().frameAt(0, Monster.moveFrames[animIndex][direction]), true);
    }

    /**
     * Same as startStun but with no spawnDrop, because takeDamage has already dropped the bonus
     * before calling this.
     */
    private void startRecover(final long time) {
        if (state != 32) {
            setState((byte) 32, time);
            setAnimation((byte) 0, Monster.actionFrames[animIndex][direction], false);
            super.active = false;
        }
    }

    private static int getReactionTime() {
        // Example: level 3 gives 3000 ms, level 6 gives 2000 ms, and any level gives 50 ms while
        // the alarm runs.
        if (LevelScreen.alarmActive) {
            return 50;
        }
        switch (GameCanvas.currentLevel) {
            case 0:
            case 1:
                return Monster.phaseDurations[0];
            case 2:
            case 3:
            case 4:
                return Monster.phaseDurations[1];
            default:
                return Monster.phaseDurations[2];
        }
    }

    private final void walk() {
        // Called once per update in state 20 until reachedWaypoint reports arrival.
        super.x += walkStep;
    }

    /**
     * Same ping-pong index walk as advancePoint, but for vertical travel: it compares y values and
     * sets a vertical speed instead of facing. It also sets liftMoving, which updateMoving needs
     * before it moves anything.
     */
    public final void advanceWaypoint() {
        prevPoint = pointIndex;
        pointIndex += pathStep;
        if (pointIndex >= pathPoints.length >> 1) {
            pointIndex = (byte) (prevPoint - 1);
            pathStep = -1;
        }
        if (pointIndex < 0) {
            pointIndex = 1;
            pathStep = 1;
        }
        if (pathPoints[(prevPoint << 1) + 1] > pathPoints[(pointIndex << 1) + 1]) {
            vertSpeed = -450;
        } else {
            vertSpeed = 450;
        }
        // The caption shown by renderPlatform stops after the platform's first ride.
        flashing = false;
        LevelScreen.liftMoving = true;
    }

    /**
     * The facing stands for the direction of travel, so passing the target counts as arriving, and
     * x snaps onto it so the overshoot never builds up. From x 0 toward 1000 at 436 per step, the
     * third step reaches 1308 and is set back to 1000. A facing other than 0 or 1 never arrives.
     */
    private final boolean reachedWaypoint() {
        final int targetX = pathPoints[pointIndex << 1];
        switch (facing) {
            case 1:
                if (getX() <= targetX) {
                    setX(targetX);
                    return true;
                }
                break;
            case 0:
                if (getX() >= targetX) {
                    setX(targetX);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * One step of the boss: 22 waits at a point, 20 walks, 23 reacts after a delay, 21 fires, 24
     * holds aim, and 32 and 34 wait for their clip to end and then go to 33, which does nothing
     * more. elapsed is counted from the last setState.
     */
    private final void updateBehavior(final long time) {
        final long elapsed = time - super.stateTime;
        switch (state) {
            default:
            case 33:
                break;
            case 20:
                walk();
                if (reachedWaypoint()) {
                    // Arrival switches to 22, which waits 2000 ms before the next leg.
                    setState((byte) 22, time);
                    setAnimation((byte) 0, Monster.walkFrames[direction], true);
                    break;
                }
                // During an alarm the boss also looks behind itself, so the player cannot hide at
                // its back.
                if ((LevelScreen.alarmActive && (LevelScreen.canSeeTarget(getX(), getHitY(), 128, facingAngle) || LevelScreen.canSeeTarget(getX(), getHitY(), 128, (facingAngle + 180) % 360))) || LevelScreen.canSeeTarget(getX(), getHitY(), 128, facingAngle)) {
                    // saveState comes before the facing and state change, and the later
                    // restoreState calls in states 23 and 24 pair with it.
                    saveState();
                    if (LevelScreen.player.getX() < getX()) {
                        facing = 1;
                        facingAngle = 180;
                    } else {
                        facing = 0;
                        facingAngle = 0;
                    }
                    setState((byte) 23, time);
                    setAnimation((byte) 1, getSpriteSheet().frameAt(0, Monster.moveFrames[animIndex][direction]), true);
                    break;
                }
                break;
            case 21:
                // animationEnded is set by renderSprite once the one-shot attack animation
                // finishes, so the shot fires at the end of the animation, not at its start.
                if (animationEnded) {
                    switch (facing) {
                        case 0:
                           // The shot leaves from the box edge on the facing side,
                           // shotOffsetY[animIndex] from y, with horizontal speed 6152 to the
                           // right or -6152 to the left.
                           GameCanvas.scene.fireAt(getRight(), getY() + Monster.shotOffsetY[animIndex], 6152, 0, (byte) 1);
                            break;
                        case 1:
                            GameCanvas.scene.fireAt(getLeft(), getY() + Monster.shotOffsetY[animIndex], -6152, 0, (byte) 1);
                            break;
                    }
                    // State 24 fires again only once timeoutMs has passed with the player still in
                    // view.
                    setState((byte) 24, time);
                    // The new pose index copies the player's stance and also selects the fire
                    // height used next time.
                    setAnimation((byte) 1, getSpriteSheet().frameAt(0, Monster.moveFrames[animIndex = LevelScreen.getPlayerStance()][direction]), true);
                    break;
                }
                break;
            case 22:
                // After 2000 ms, a boss with a path starts the next leg; one without a path
                // re-enters 22, which restarts the wait.
                if (elapsed > 2000L) {
                    if (hasPath()) {
                        advancePoint();
                        setState((byte) 20, time);
                        setAnimation((byte) 0, Monster.idleFrames[direction], true);
                    } else {
                        setState((byte) 22, time);
                        setAnimation((byte) 0, Monster.walkFrames[direction], true);
                    }
                } else if (LevelScreen.canSeeTarget(getX(), getHitY(), 128, facingAngle) || (LevelScreen.alarmActive && (LevelScreen.canSeeTarget(getX(), getHitY(), 128, facingAngle) || LevelScreen.canSeeTarget(getX(), getHitY(), 128, (facingAngle + 180) % 360)))) {
                    saveState();
                    if (LevelScreen.player.getX() < getX()) {
                        facing = 1;
                        facingAngle = 180;
                    } else {
                        facing = 0;
                        facingAngle = 0;
                    }
                    setState((byte) 23, time);
                    setAnimation((byte) 1, getSpriteSheet().frameAt(0, Monster.moveFrames[animIndex][direction]), true);
                    break;
                }
                break;
            case 23:
                // The reaction delay shrinks on later levels and drops to 50 ms while an alarm is
                // active.
                if (elapsed > getReactionTime()) {
                    // After the delay only the forward view counts; if the player is gone,
                    // restoreState ends the reaction.
                    if (LevelScreen.canSeeTarget(getX(), getHitY(), 128, facingAngle)) {
                        // Only the first boss to react triggers the alarm; while it runs others
                        // keep waiting in this state until they lose sight of the player.
                        if (!LevelScreen.alarmActive) {
                            LevelScreen.triggerAlarm();
                            setState((byte) 21, time);
                            setAnimation((byte) 0, Monster.moveFrames[animIndex = LevelScreen.getPlayerStance()][direction], false);
                        }
                        break;
                    }
                    restoreState(time);
                    break;
                } else {
                    break;
                }
            case 24:
                // Once timeoutMs has passed, a player still in view brings another shot through
                // state 21; before that, losing sight ends the hold at once.
                if (elapsed > timeoutMs) {
                    if (LevelScreen.canSeeTarget(getX(), getHitY(), 128, facingAngle)) {
                        setState((byte) 21, time);
                        setAnimation((byte) 0, Monster.moveFrames[animIndex = LevelScreen.getPlayerStance()][direction], false);
                        break;
                    }
                    restoreState(time);
                    break;
                } else {
                    if (LevelScreen.canSeeTarget(getX(), getHitY(), 128, facingAngle)) {
                        break;
                    }
                    restoreState(time);
                    break;
                }
            case 32:
                // When the one-shot clip ends, the boss settles in 33 with the looping frame 15.
                if (animationEnded) {
                    super.active = false;
                    setState((byte) 33, time);
                    setAnimation((byte) 0, 15, true);
                    break;
                }
                break;
            case 34:
                if (animationEnded) {
                    super.active = false;
                    // Turns facing 0 into 1 and 1 into 0.
                    facing = (byte) ((facing + 1) % 2);
                    setState((byte) 33, time);
                    setAnimation((byte) 0, 15, true);
                    break;
                }
                break;
        }
    }

    /**
     * Acts once per object: the overlap test runs every frame, but actionDone blocks repeats, and
     * the object stays active and drawn.
     */
    private final void triggerPickup() {
        if (!actionDone && LevelScreen.rectsOverlap(LevelScreen.player.getLeft(), LevelScreen.player.getTop(), LevelScreen.player.getWidth(), LevelScreen.player.getHeight(), getLeft(), getTop(), getWidth(), getHeight())) {
            switch (action) {
                case 18:
                    // Each action sets its own slot: 18 sets slot 0, 20 slot 1, 15 slot 2 and 19
                    // slot 3; action 17 does nothing on touch, since its work happens in initItem.
                    LevelScreen.pickupFlags[0] = true;
                    break;
                case 15:
                // Example: on level 1 the pickup with spawnIndex 2 gets offset 7. Levels above 3
                // set no offset but still set slot 2.
                switch (GameCanvas.currentLevel) {
                    case 0:
                                // The text offset per level is a fixed base plus this pickup's
                                // load-order index, which nextId counts over the pickups created
                                // with action 15 and restarts at 0 for each loaded list.
                                LevelScreen.setTextOffset(spawnIndex);
                            break;
                        case 1:
                             LevelScreen.setTextOffset((byte)(5 + spawnIndex));
                            break;
                        case 2:
                            LevelScreen.setTextOffset((byte)(9 + spawnIndex));
                            break;
                        case 3:
                            LevelScreen.setTextOffset((byte)(10 + spawnIndex));
                            break;
                    }
                    LevelScreen.pickupFlags[2] = true;
                    break;
                case 19:
                    LevelScreen.pickupFlags[3] = true;
                    flashing = false;
                    break;
                case 20:
                    LevelScreen.pickupFlags[1] = true;
                    // Touching action 20 moves the respawn point to its own position, as action 17
                    // does at load.
                    LevelScreen.spawnX = getX();
                    LevelScreen.spawnY = getY();
                    break;
            }
            actionDone = true;
        }
    }

    /**
     * Unlike triggerPickup, it also clears active, and paint draws kind 9 only while active, so
     * the bonus disappears.
     */
    private final void triggerAction() {
        if (!actionDone && LevelScreen.rectsOverlap(LevelScreen.player.getLeft(), LevelScreen.player.getTop(), LevelScreen.player.getWidth(), LevelScreen.player.getHeight(), getLeft(), getTop(), getWidth(), getHeight())) {
            switch (action) {
                case 32:
                    // Action 32 restores 50 health.
                    LevelScreen.player.addHealth(50);
                    break;
                case 33:
                    LevelScreen.player.unlockWeapon((byte) 1);
                    // Gives weapon 1 eight rounds, selects it and flags the HUD weapon and ammo
                    // for redraw.
                    LevelScreen.player.addAmmo((byte) 1, 8);
                    LevelScreen.player.weapon = 1;
                    LevelScreen.needsWeaponRedraw = true;
                    LevelScreen.needsAmmoRedraw = true;
                    break;
            }
            super.active = false;
            flashing = false;
            actionDone = true;
        }
    }

    private final void updateMoving() {
        // The platform moves only while a leg its own advanceWaypoint started is active; arrival
        // ends the leg.
        if (hasPath() && LevelScreen.liftMoving && vertSpeed != 0) {
            super.y += vertSpeed;
            if (reachedPathEnd()) {
                LevelScreen.liftMoving = false;
                vertSpeed = 0;
            }
            // the player rides along on top of the platform
            LevelScreen.player.setY(getY() - 12);
            LevelScreen.stackAbove(this);
        }
    }

    /**
     * The sign of vertSpeed gives the direction, and passing the target y snaps onto it. At 450
     * from y 1000 toward 2000, the second step is at 1900 and the third reaches 2350, which is set
     * back to 2000.
     */
    private final boolean reachedPathEnd() {
        if (vertSpeed > 0) {
            if (getY() >= pathPoints[(pointIndex << 1) + 1]) {
                setY(pathPoints[(pointIndex << 1) + 1]);
                return true;
            }
        } else if (getY() <= pathPoints[(pointIndex << 1) + 1]) {
            setY(pathPoints[(pointIndex << 1) + 1]);
            return true;
        }
        return false;
    }

    private final void updateBeam(final long time) {
        // Scratch array that raycastMove fills with the end x and y.
        final int[] endPoint = new int[2];
        // A beam at zero health keeps its last endpoints, but renderBeam stops drawing the line.
        if (health > 0) {
            final long elapsed = time - sweepStartTime;
            // The angle is interpolated from sweepFrom toward sweepTo over time; the beam end is
            // then found by a ray cast from 8 pixels above the base.
            facingAngle = LevelScreen.lerp(sweepFrom, sweepTo, elapsed, sweepDuration);
            lineStartX = getX();
            lineStartY = getY() - 8;
            LevelScreen.raycastMove(lineStartX, lineStartY, beamLength, facingAngle, endPoint);
            lineEndX = endPoint[0];
            lineEndY = endPoint[1];
            // sweep back the other way once the target angle is reached
            if (facingAngle == sweepTo) {
                // Example: a sweep from -30 to -120 reaching -120 becomes a sweep from -120 to -30
                // that starts at this time.
                final int sweepFrom = this.sweepFrom;
                this.sweepFrom = sweepTo;
                sweepTo = sweepFrom;
                sweepStartTime = time;
            }
        }
    }

    public final void paint(final Graphics graphics, final long time, final int scrollX, final int scrollY) {
        // The clip is set once for all kinds. The blast is painted after the object, so it is
        // drawn on top and goes on after kinds 4 and 8 clear active.
        graphics.setClip(0, LevelScreen.playAreaTop, 128, LevelScreen.playAreaHeight);
        switch (kind) {
            case 9:
                if (super.active) {
                    renderLabel(graphics, time, scrollX, scrollY);
                    break;
                }
                break;
            case 0:
                renderMarker(graphics, scrollX, scrollY);
                break;
            case 2:
                renderBeam(graphics, scrollX, scrollY);
                break;
            case 3:
                renderNote(graphics, scrollX, scrollY);
                break;
            case 4:
                if (super.active) {
                    renderIdle(graphics, time, scrollX, scrollY);
                    break;
                }
                break;
            case 5:
                renderSpark(graphics, scrollX, scrollY);
                break;
            case 6:
                renderEffect(graphics, time, scrollX, scrollY);
                break;
            case 7:
                renderPlatform(graphics, scrollX, scrollY);
                break;
            case 8:
                renderAura(graphics, scrollX, scrollY);
                break;
            case 10:
                renderSprite(graphics, time, scrollX, scrollY);
                break;
        }
        if (exploding) {
            paintExplosion(graphics, time, scrollX, scrollY);
        }
    }

    /**
     * blink cycles 0, 1, 2 every 100 ms, so the corner frame shows for 100 ms in every 300, while
     * the leader line and caption stay on. The caption sits 27 pixels right of the left edge and
     * 13 above the top.
     */
    private final void renderLabel(final Graphics graphics, final long time, final int scrollX, final int scrollY) {
        String s = null;
        switch (action) {
            case 32:
                GameCanvas.objectsClip.playAnimation(graphics, 12, time, getX() - scrollX, getY() - scrollY, true);
                s = GameCanvas.texts[70];
                break;
            case 33:
                GameCanvas.objectsClip.playAnimation(graphics, 10, time, getX() - scrollX, getY() - scrollY, true);
                s = GameCanvas.texts[66];
                break;
        }
        // Only actions 32 and 33 have a caption.
        if (flashing && s != null) {
            final int blink = (int) (System.currentTimeMillis() / 100L) % 3;
            graphics.setColor(-12990985);
            if (blink == 0) {
                drawFrame(graphics, getLeft() - scrollX, getTop() - scrollY, getWidth(), getHeight(), 2, 4);
            }
            graphics.drawLine(getLeft() - scrollX + 22, getTop() - scrollY, getLeft() - scrollX + 22 + 5, getTop() - scrollY - 3);
            graphics.drawLine(getLeft() - scrollX + 22 + 5, getTop() - scrollY - 3, getLeft() - scrollX + 22 + 22 + 5 + 40, getTop() - scrollY - 3);
            drawText(graphics, s, getLeft() - scrollX + 22 + 5, getTop() - scrollY - 3 - 10);
        }
    }

    /**
     * Drawn whatever active is, so a destroyed object stays on screen as frame 19.
     */
    private final void renderAura(final Graphics graphics, final int scrollX, final int scrollY) {
        switch (action) {
            case 29:
                if (health <= 0) {
                    GameCanvas.objectsClip.drawFrame(graphics, 19, getX() - scrollX, getY() - scrollY, (byte) 0);
                    break;
                }
                GameCanvas.objectsClip.drawFrame(graphics, 20, getX() - scrollX, getY() - scrollY, (byte) 0);
                break;
        }
    }

    private final void renderMarker(final Graphics graphics, final int scrollX, final int scrollY) {
        switch (action) {
            case 10:
                GameCanvas.objectsClip.drawFrame(graphics, 10, getX() - scrollX, getY() - scrollY, (byte) 0);
                break;
            case 11:
                GameCanvas.objectsClip.drawFrame(graphics, 9, getX() - scrollX, getY() - scrollY, (byte) 0);
                break;
        }
    }

    private final void renderBeam(final Graphics graphics, final int scrollX, final int scrollY) {
        GameCanvas.objectsClip.drawFrame(graphics, 12, getX() - scrollX, getY() - scrollY, (byte) 0);
        if (health > 0) {
            // 16711680 is 0xFF0000, red in the RGB value that setColor takes.
            graphics.setColor(16711680);
            graphics.drawLine(lineStartX - scrollX, lineStartY - scrollY, lineEndX - scrollX, lineEndY - scrollY);
        }
    }

    /**
     * Same blinking frame and caption as renderLabel, for action 19 only, until triggerPickup
     * clears flashing.
     */
    private final void renderNote(final Graphics graphics, final int scrollX, final int scrollY) {
        if (action == 19 && flashing) {
            final int blink = (int) (System.currentTimeMillis() / 100L) % 3;
            graphics.setColor(-12990985);
            if (blink == 0) {
                drawFrame(graphics, getLeft() - scrollX, getTop() - scrollY, getWidth(), getHeight(), 2, 4);
            }
            graphics.drawLine(getLeft() - scrollX + 22, getTop() - scrollY, getLeft() - scrollX + 22 + 5, getTop() - scrollY - 3);
            graphics.drawLine(getLeft() - scrollX + 22 + 5, getTop() - scrollY - 3, getLeft() - scrollX + 22 + 22 + 5 + 40, getTop() - scrollY - 3);
            drawText(graphics, GameCanvas.texts[57], getLeft() - scrollX + 22 + 5, getTop() - scrollY - 3 - 10);
        }
    }

    private final void renderIdle(final Graphics graphics, final long time, final int scrollX, final int scrollY) {
        // Looping clip 2, which paint draws only while the object is active.
        GameCanvas.objectsClip.playAnimation(graphics, 2, time, getX() - scrollX, getY() - scrollY, true);
    }

    private final void renderEffect(final Graphics graphics, final long time, final int scrollX, final int scrollY) {
        // Action 26 animates while the alarm runs and shows still frame 1 otherwise; action 24
        // draws frame 14 only when objectsClipIndex is 2; actions 25, 27 and 28 draw nothing.
        switch (action) {
            case 26:
                if (LevelScreen.alarmActive) {
                    GameCanvas.objectsClip.playAnimation(graphics, 0, time, getX() - scrollX, getY() - scrollY, true);
                    break;
                }
                GameCanvas.objectsClip.drawFrame(graphics, 1, getX() - scrollX, getY() - scrollY, (byte) 0);
                break;
            case 24:
                switch (GameCanvas.objectsClipIndex) {
                    default:
                        return;
                    case 0:
                    case 1:
                        break;
                    case 2:
                        GameCanvas.objectsClip.drawFrame(graphics, 14, getX() - scrollX, getY() - scrollY, (byte) 0);
                        break;
                }
                break;
        }
    }

    private final void renderPlatform(final Graphics graphics, final int scrollX, final int scrollY) {
        // The 50 ms slices make the direction dot show for 50 ms of every 150 while the lift
        // moves: red and 36 above y when vertSpeed is negative, green (65280, 0x00FF00) and 33
        // above otherwise.
        final int blink = (int) (System.currentTimeMillis() / 50L) % 3;
        GameCanvas.objectsClip.drawFrame(graphics, 15, getX() - scrollX, getY() - scrollY, (byte) 0);
        if (LevelScreen.liftMoving && blink == 0) {
            if (vertSpeed < 0) {
                graphics.setColor(16711680);
                graphics.drawRect(getX() - scrollX - 11, getY() - scrollY - 36, 1, 1);
            } else {
                graphics.setColor(65280);
                graphics.drawRect(getX() - scrollX - 11, getY() - scrollY - 33, 1, 1);
            }
        }
        // The caption needs more than one path point, which is length greater than 2.
        if (flashing && pathPoints.length > 2) {
            final int frameBlink = (int) (System.currentTimeMillis() / 100L) % 3;
            graphics.setColor(-12990985);
            if (frameBlink == 0) {
                drawFrame(graphics, getX() - scrollX - 21, getY() - scrollY - 40, 16, 30, 3, 6);
            }
            graphics.drawLine(getX() - scrollX - 4, getY() - scrollY - 40, getX() - scrollX + 0, getY() - scrollY - 42);
            graphics.drawLine(getX() - scrollX + 0, getY() - scrollY - 42, getX() - scrollX + 29, getY() - scrollY - 42);
            drawText(graphics, GameCanvas.texts[50], getX() - scrollX + 0, getY() - scrollY - 50);
        }
    }

    // draws only the corners of a rectangle
    private static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int cornerW, final int cornerH) {
        // Horizontal arms come first, top then bottom, then vertical arms, left then right; the
        // far corners are at x + width and y + height.
        graphics.drawLine(x, y, x + cornerW, y);
        graphics.drawLine(x + width - cornerW, y, x + width, y);
        graphics.drawLine(x, y + height, x + cornerW, y + height);
        graphics.drawLine(x + width - cornerW, y + height, x + width, y + height);
        graphics.drawLine(x, y, x, y + cornerH);
        graphics.drawLine(x, y + height - cornerH, x, y + height);
        graphics.drawLine(x + width, y, x + width, y + cornerH);
        graphics.drawLine(x + width, y + height - cornerH, x + width, y + height);
    }

    private static void drawText(final Graphics graphics, final String s, final int x, final int y) {
        // Sets the play-area clip again so captions are clipped the same way as the sprites.
        graphics.setClip(0, LevelScreen.playAreaTop, 128, LevelScreen.playAreaHeight);
        GameCanvas.font.drawTextLine(graphics, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private final void renderSpark(final Graphics graphics, final int scrollX, final int scrollY) {
        GameCanvas.objectsClip.drawFrame(graphics, 7, getX() - scrollX, getY() - scrollY, (byte) 0);
    }

    private final void renderSprite(final Graphics graphics, final long time, final int scrollX, final int scrollY) {
        final long elapsed = time - super.stateTime;
        final PalettedSprite spriteSheet = getSpriteSheet();
        // During the reaction delay, effects clip 2 plays 3 pixels above the box, timed from the
        // start of the state.
        if (state == 23) {
            GameCanvas.effectsClip.playAnimation(graphics, 2, elapsed, getX() - scrollX, getTop() - scrollY - 3, false);
        }
        // Mode 0 plays an animation, mode 1 draws a single frame and mode 2 draws a tile, all
        // mirrored by facing.
        switch (animationFlags) {
            case 0:
                if (animationLoop) {
                    // Looping playback never ends, so its result is not kept.
                    spriteSheet.drawAnimation(graphics, super.animation, elapsed, getX() - scrollX, getY() - scrollY, facing, animationLoop);
                    break;
                }
                // A non-looping frame stores its result; -1 marks the end of a one-shot clip and
                // sets animationEnded, which the state machine waits on.
                super.frame = spriteSheet.drawAnimation(graphics, super.animation, elapsed, getX() - scrollX, getY() - scrollY, facing, animationLoop);
                if (super.frame == -1) {
                    animationEnded = true;
                    break;
                }
                break;
            case 1:
                spriteSheet.drawFrame(graphics, super.animation, getX() - scrollX, getY() - scrollY, facing);
                break;
            case 2:
                spriteSheet.drawTile(graphics, super.animation, getX() - scrollX, getY() - scrollY, facing);
                break;
        }
    }

 /**
  * Record: type byte, then x and y ints. Type 1 gives action 32 and type 2 gives action 33. A read
  * failure prints the stack trace and returns null, as in every reader here, so callers must allow
  * for null.
  */
 public static final Monster readBonus(final DataInputStream dataInputStream) {
    try {
        final byte type = dataInputStream.readByte();
        final int x = dataInputStream.readInt();
        final int y = dataInputStream.readInt();
        final Monster monster = new Monster();
        monster.initBonus((byte)(31 + type), x, y);
        return monster;
    }
    catch (Exception ex) {
        ex.printStackTrace();
        return null;
    }
}
    /**
     * Record: type byte, one skipped byte, x and y; gives a kind-5 object with action 21 + type.
     */
    public static final Monster readTimed(final DataInputStream dataInputStream) {
        try {
            final byte type = dataInputStream.readByte();
            dataInputStream.readByte();
            final int x = dataInputStream.readInt();
            final int y = dataInputStream.readInt();
            final Monster monster = new Monster();
            monster.initHurt((byte) (21 + type), x, y);
            return monster;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: type byte, x and y. Types 0, 2, 3 and 4 give the sized boxes of initEffect; type 1
     * (action 25) keeps a 0 by 0 box.
     */
    public static final Monster readMoving(final DataInputStream dataInputStream) {
        try {
            final byte type = dataInputStream.readByte();
            final int x = dataInputStream.readInt();
            final int y = dataInputStream.readInt();
            final Monster monster = new Monster();
            monster.initEffect((byte) (24 + type), x, y);
            return monster;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: size byte, one skipped int, x and y.
     */
    public static final Monster readFixed(final DataInputStream dataInputStream) {
        try {
            final byte size = dataInputStream.readByte();
           
            dataInputStream.readInt(); 
            final int x = dataInputStream.readInt();
            final int y = dataInputStream.readInt();
            final Monster monster = new Monster();
            monster.initShoot(size, x, y);
            return monster;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: type byte, x and y. Type 0 gives the numbered pickup 15, type 2 the respawn setter
     * 17, type 4 the captioned pickup 19, and types 3 and 5 give actions 18 and 20.
     */
    public static final Monster readPickup(final DataInputStream dataInputStream) {
        try {
            final byte type = dataInputStream.readByte();
            final int x = dataInputStream.readInt();
            final int y = dataInputStream.readInt();
            final Monster monster = new Monster();
            monster.initItem((byte) (15 + type), x, y);
            return monster;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: type and variant bytes, x and y; gives a kind-0 object with action 10 + type.
     */
    public static final Monster readBoss(final DataInputStream dataInputStream) {
        try {
            final byte type = dataInputStream.readByte();
            final byte variant = dataInputStream.readByte();
            final int x = dataInputStream.readInt();
            final int y = dataInputStream.readInt();
            final Monster monster = new Monster();
            monster.initWait((byte) (10 + type), variant, x, y);
            return monster;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: type and size bytes, x and y. Action is 29 + type, and renderAura draws only action
     * 29.
     */
    public static final Monster readDecor(final DataInputStream dataInputStream) {
        try {
            final byte type = dataInputStream.readByte();
            final byte size = dataInputStream.readByte();
            final int x = dataInputStream.readInt();
            final int y = dataInputStream.readInt();
            final Monster monster = new Monster();
            monster.initDash((byte) (29 + type), size, x, y);
            return monster;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static final Monster readBeam(final DataInputStream dataInputStream) {
        try {
            // The four bytes are assembled big-endian, the same as readInt, and then negated.
            final int from = -(dataInputStream.readByte() << 24 | (dataInputStream.readByte() & 0xFF) << 16 | (dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF));
            // The second value is a span measured from the start. Example: stored values 30 and 90
            // give from -30 and to -120.
            final int to = -(dataInputStream.readByte() << 24 | (dataInputStream.readByte() & 0xFF) << 16 | (dataInputStream.readByte() & 0xFF) << 8 | (dataInputStream.readByte() & 0xFF)) + from;
            final int duration = dataInputStream.readInt();
            // The length is narrowed to a byte in initLine, so only values from -128 to 127 keep
            // their value.
            final int length = dataInputStream.readInt();
            final int x = dataInputStream.readInt();
            final int y = dataInputStream.readInt();
            final Monster monster = new Monster();
            monster.initLine(from, to, duration, (byte) length, x, y);
            return monster;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Record: x and y ints, a count byte n, then n x,y int pairs. The path holds n + 1 points with
     * the spawn position first, so n = 2 gives 3 points and an array of length 6.
     */
    public static final Monster readPath(final DataInputStream dataInputStream) {
        try {
            final int x = dataInputStream.readInt();

            final int y = dataInputStream.readInt();
           
            final Monster monster = new Monster();
            monster.initPath(x, y);
            byte remaining = dataInputStream.readByte();
            monster.createPath((byte) (remaining + 1));
            monster.setPathPoint(x, y, 0);
            int index = 1;
            while (remaining > 0) {
                monster.setPathPoint(dataInputStream.readInt(), dataInputStream.readInt(), index);
                ++index;
                --remaining;
            }
            return monster;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

   /**
    * Record: type, direction, dropType, one skipped byte, facing, value, timeout, x, y, then a
    * count byte and x,y int pairs as in readPath. The boss starts in state 22, so it waits 2000 ms
    * before its first leg.
    */
   public static final Monster readBossPath(final DataInputStream dataInputStream) {
    try {
        final byte type = dataInputStream.readByte();
        final byte direction = dataInputStream.readByte();
        final byte dropType = dataInputStream.readByte();
        dataInputStream.readByte();
        final byte facing = dataInputStream.readByte();
        final int value = dataInputStream.readInt();
        final int timeout = dataInputStream.readInt();
        final int x = dataInputStream.readInt();
        final int y = dataInputStream.readInt();
        final Monster monster = new Monster();
        monster.initBoss((byte)(37 + type), direction, (byte)(31 + dropType), facing, value, timeout, x, y, (byte)22);
        byte remaining = dataInputStream.readByte();
        monster.createPath((byte)(remaining + 1));
        monster.setPathPoint(x, y, 0);
        int index = 1;
        while (remaining > 0) {
            monster.setPathPoint(dataInputStream.readInt(), dataInputStream.readInt(), index++);
            --remaining;
        }
        return monster;
    }
    catch (Exception ex) {
        ex.printStackTrace();
        return null;
    }
}
}
