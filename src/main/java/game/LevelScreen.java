/*
 * Runs one level of the game on a 128 by 160 screen. It turns held keys into player actions,
 * advances items, pooled projectiles and alarms by an accumulated game clock, eases a fixed-point
 * camera after the player, and draws the tile map, actors, HUD and a letterboxed intro overlay.
 * update picks between an inert state, the intro and play. Play ticks run prepareLevel once, then
 * the player, items, projectiles, the alarm test and the pickup flags in that order, and render
 * draws nothing until that first tick has run. The tile map sits in a wrapping offscreen image
 * that is repainted only in newly exposed strips and stitched back in map order when drawn.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

/**
 * Much of the state is public static and exposed to other classes, such as player, pickupFlags,
 * the alarm fields and the redraw flags. The ring-buffer origin, the intro phase and the
 * projectile pool belong to each instance.
 */
public final class LevelScreen {
    public static byte marginSize = 6;
    /**
     * The HUD fills rows 0 to 16 with black and draws its two border lines at rows 17 and 18.
     */
    public static byte headerHeight = 17;
    public static byte footerHeight = 12;
    /**
     * Copied once at class load, so later changes to headerHeight do not reach it.
     */
    public static final int hudHeight = headerHeight;
    /**
     * First screen row of the play area, 18 by default. render subtracts it from the camera y so
     * world rows land below the header.
     */
    public static byte playAreaTop = (byte) (headerHeight + 1);
    public static byte playAreaBottomMargin = (byte) (footerHeight + 1);
    /**
     * Fixed at class load: 160 - 18 - 13 = 129 pixels. Every play-area clip and the viewport
     * height use it.
     */
    public static final int playAreaHeight = (160 - playAreaTop) - playAreaBottomMargin;
    private boolean sceneFinished;
    private boolean messageShown;
    /**
     * Intro phase from 0 to 4 as driven by updateIntro: bars in, portrait in, text, portrait out,
     * bars out.
     */
    private byte stepPhase;
    /**
     * Height in pixels of each black letterbox bar, from 0 to 30.
     */
    private byte slideOffset;
    private long phaseStartTime;
    /**
     * Index into GameCanvas.texts for the intro text. It starts at 77 until setTextOffset moves it
     * to 78 or more.
     */
    private static byte textIndex = 77;
    private static byte portraitAnimation;
    /**
     * With 0 the portrait is drawn from the left and the text sits to its right. With 1 the
     * portrait comes from the right and the text starts at x 2. beginIntro sets 1.
     */
    private static byte portraitSide;
    /**
     * How far the portrait has slid in, from 0 to 14 pixels.
     */
    private int portraitSlide;
    /**
     * update does nothing in state 0, runs the intro in state 1 and runs play in state 2.
     */
    public byte state;
    /**
     * True only during intro phase 2, the only time handleDialogInput reacts to keys.
     */
    private boolean isAnimating;
    private static int scrollMinX;
    private static int scrollMinY;
    /**
     * Map size in pixels from setMapSize. clampCamera and isInsideMap bound against it.
     */
    private static int mapWidthPx;
    private static int mapHeightPx;
    /**
     * Cell row and column of the offscreen image that holds the top-left visible map tile.
     * drawWrappedBackground and the strip painters read it.
     */
    private int ringRow;
    private int ringCol;
    /**
     * Map tile column and row the offscreen image was last painted for. computeScrollDirection
     * compares the camera's current tile against them.
     */
    private int viewTileX;
    private int viewTileY;
    // camera position in 22.10 fixed point
    private static int cameraX;
    private static int cameraY;
    /**
     * Pixel position the camera eases toward. clampCamera sets it and updateCamera moves toward
     * it.
     */
    private static int targetCamX;
    private static int targetCamY;
    /**
     * Set by setViewport to 128 by playAreaHeight. It is used for visibility tests and camera
     * clamping.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static int halfViewHeight;
    /**
     * Horizontal distance from the camera's left edge to the player's x: two thirds of the view
     * width when facing is 1, one third otherwise. focusOffsetYLow is a third of the view height
     * and focusOffsetY half of it.
     */
    private static int focusOffsetWide;
    private static int focusOffsetNarrow;
    private static int focusOffsetYLow;
    private static int focusOffsetY;
    /**
     * An impact animation plays while this is set. drawImpact clears it when the clip finishes.
     */
    private boolean impactVisible;
    private long impactStartTime;
    private int impactX;
    private int impactY;
    public static Player player;
    /**
     * True from construction or startLevel until the first play tick has run prepareLevel. render
     * skips drawing while it is set.
     */
    private boolean needsInit = true;
    /**
     * Ten projectile objects, created once per screen and reused through spritePool.
     */
    private MovingSprite[] sprites;
    private RingList spritePool;
    /**
     * Written by findHangPointAbove to tell which layer the matched hang tile came from.
     */
    public static boolean hangTileOnLayer0;
    public static boolean liftMoving;
    /**
     * Game clock in milliseconds, advanced only by updateGame. It stops while the intro runs, and
     * the intro phases use wall-clock time instead.
     */
    private static long gameTime;
    public static boolean alarmActive;
    /**
     * Game time at which the current alarm began. The alarm ends 3000 ms later.
     */
    private static long alarmStartTime;
    /**
     * Text shown centred over the play area while messageVisible is set. updateGame clears both
     * 2000 ms of game time after messageStartTime.
     */
    private String pendingMessage;
    private long messageStartTime;
    private boolean messageVisible;
    /**
     * targetItem, lastTargetX and lastTargetY are outputs of findTargetNearPlayer, findDoorAhead
     * and alignTargetToPlayer.
     */
    public static Monster targetItem = null;
    public static int lastTargetX;
    public static int lastTargetY;
    public static boolean dialogOpen = false;
    /**
     * Set when pickup flag 0 is seen. It blocks handleGameInput and makes updateGame call
     * completeLevel once the message time is over.
     */
    private boolean pendingLevelEvent;
    /**
     * processPickupFlags acts on indices 0 and 2 and clears 1 and 3. It does not read index 4.
     */
    public static boolean[] pickupFlags = new boolean[5];
    /**
     * Dirty flags for HUD pieces. Each is cleared after its part is drawn, and resetRedrawFlags
     * sets them all again.
     */
    public static boolean needsBackgroundRedraw = true;
    public static boolean needsAmmoRedraw = true;
    public static boolean needsWeaponRedraw = true;
    public static boolean needsFooterRedraw = true;
    /**
     * Respawn point. startLevel keeps it across the item reload, and placePlayerAtStart moves the
     * player there.
     */
    public static int spawnX;
    public static int spawnY;
    /**
     * Alarms raised in the current attempt. getDifficultyBonus reads it at level end, and
     * startLevel resets it.
     */
    public static byte alarmCount = 0;
    public static boolean invincible = false;
    /**
     * Alpha from 0 to 255 of the black overlay drawn during the death fade.
     */
    private int fadeValue;
    /**
     * New ring origin from the latest scroll. prevWrapRow and prevWrapCol hold the origin before
     * that scroll.
     */
    public int wrapRow;
    public int wrapCol;
    public int prevWrapRow;
    public int prevWrapCol;
    /**
     * Each entry is tan(angle) * 1024, and tanDegrees indexes it by the angle reduced to 0 to 359.
     * The entry at 90 is Integer.MAX_VALUE.
     */
    public static final int[] tanTable = new int[]{0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1023, 1060, 1098, 1137, 1177, 1220, 1264, 1310, 1358, 1409, 1462, 1518, 1576, 1638, 1704, 1773, 1847, 1925, 2009, 2099, 2195, 2299, 2412, 2534, 2667, 2813, 2973, 3151, 3349, 3571, 3821, 4107, 4435, 4817, 5268, 5807, 6465, 7286, 8339, 9742, 11704, 14643, 19539, 29323, 58664, Integer.MAX_VALUE, -58664, -29323, -19539, -14643, -11704, -9742, -8339, -7286, -6465, -5807, -5268, -4817, -4435, -4107, -3821, -3571, -3349, -3151, -2973, -2813, -2667, -2534, -2412, -2299, -2195, -2099, -2009, -1925, -1847, -1773, -1704, -1638, -1576, -1518, -1462, -1409, -1358, -1310, -1264, -1220, -1177, -1137, -1098, -1060, -1024, -988, -954, -922, -890, -859, -829, -800, -771, -743, -717, -690, -664, -639, -615, -591, -567, -544, -521, -499, -477, -455, -434, -413, -393, -372, -352, -332, -313, -293, -274, -255, -236, -217, -199, -180, -162, -143, -125, -107, -89, -71, -53, -35, -17, 0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1023, 1060, 1098, 1137, 1177, 1220, 1264, 1310, 1358, 1409, 1462, 1518, 1576, 1638, 1704, 1773, 1847, 1925, 2009, 2099, 2195, 2299, 2412, 2534, 2667, 2813, 2973, 3151, 3349, 3571, 3821, 4107, 4435, 4817, 5268, 5807, 6465, 7286, 8339, 9742, 11704, 14643, 19539, 29323, 58664, Integer.MAX_VALUE, -58664, -29323, -19539, -14643, -11704, -9742, -8339, -7286, -6465, -5807, -5268, -4817, -4435, -4107, -3821, -3571, -3349, -3151, -2973, -2813, -2667, -2534, -2412, -2299, -2195, -2099, -2009, -1925, -1847, -1773, -1704, -1638, -1576, -1518, -1462, -1409, -1358, -1310, -1264, -1220, -1177, -1137, -1098, -1060, -1024, -988, -954, -922, -890, -859, -829, -800, -771, -743, -717, -690, -664, -639, -615, -591, -567, -544, -521, -499, -477, -455, -434, -413, -393, -372, -352, -332, -313, -293, -274, -255, -236, -217, -199, -180, -162, -143, -125, -107, -89, -71, -53, -35, -17};
    /**
     * Each entry is sin(angle) * 1024 for 0 to 90 degrees. sinDegrees folds every other angle onto
     * this quarter wave.
     */
    public static final int[] sinTable = new int[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
    /**
     * Seeded from the clock, so randomRange gives a different sequence on each run.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public LevelScreen() {
        initPlayer();
    }

    /**
     * Adds 250 to the level score unless invincible was set during the attempt.
     */
    public static final int getExtraBonus() {
        return invincible ? 0 : 250;
    }

    public static final int getHealthBonus() {
        if (player == null) {
            return 0;
        }
        // Full health (exactly 100) gives 100, 66 to 99 gives 50, 33 to 65 gives 25, and below 33
        // gives 0. Example: health 40 fails the first two tests and is not below 33, so it scores
        // 25.
        return player.health == 100 ? 100 : player.health >= 66 ? 50 : (player.health >= 66 || player.health < 33) ? 0 : 25;
    }

    /**
     * 0 alarms give +100 and 1 gives -25, 2 give -60, 3 or more give -100.
     */
    public static final int getDifficultyBonus() {
        switch (alarmCount) {
            case 0:
                return 100;
            case 1:
                return -25;
            case 2:
                return -60;
            default:
                return -100;
        }
    }

    /**
     * Level score is 500, plus the difficulty bonus, plus the health bonus, plus 250 unless
     * invincible. Example: no alarms, full health and not invincible gives 500+100+100+250 = 950.
     */
    private static void addLevelBonuses() {
        GameCanvas.totalScore += 500;
        GameCanvas.totalScore += getDifficultyBonus();
        GameCanvas.totalScore += getHealthBonus();
        GameCanvas.totalScore += getExtraBonus();
    }

    private static void resetRedrawFlags() {
        needsBackgroundRedraw = true;
        needsAmmoRedraw = true;
        needsWeaponRedraw = true;
        needsFooterRedraw = true;
    }

    public static final void setTextOffset(byte offset) {
        // Intro text is taken from texts[78 + offset].
        textIndex = (byte) (offset + 78);
    }

    /**
     * Lays out the intro text box beside the portrait. The text x is 14 plus half the portrait
     * frame width plus 2, and the box is 128 minus that wide and 22 high. Example: a 40 pixel
     * frame gives x 36 and width 92. The font gets startTime before init, and a portraitSide other
     * than 0 or 1 leaves the font untouched.
     */
    private static void initIntroText(long startTime) {
        int tx = 14 + (GameCanvas.portraitsClip.frameWidth(0) >> 1) + 2;
        GameCanvas.font.setStartTime(startTime);
        switch (portraitSide) {
            case 0:
                GameCanvas.font.init(GameCanvas.texts[textIndex], tx, 2, 128 - tx, 22, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                GameCanvas.font.init(GameCanvas.texts[textIndex], 2, 2, 128 - tx, 22, Graphics.TOP | Graphics.LEFT);
                return;
            default:
                return;
        }
    }

    /**
     * player is static, so the first LevelScreen creates it and later instances reuse the same
     * object. The sprite pool is per instance.
     */
    private void initPlayer() {
        if (player == null) {
            player = new Player();
        }
        initSprites();
    }

    /**
     * Builds the ten projectiles once and hands the same array to a RingList. Calling it again
     * keeps the existing pool.
     */
    private void initSprites() {
        if (this.sprites == null) {
            this.sprites = new MovingSprite[10];
            for (int i = 0; i < 10; i++) {
                this.sprites[i] = new MovingSprite();
            }
            this.spritePool = new RingList(this.sprites);
        }
    }

    /**
     * active == false marks a free pool slot and true one in use. Each free
     * slot is moved to the end of the ring so rotate() hands out free ones first.
     */
    private void releaseFinishedSprites() {
        // Walks the ring from anchor along previous links, the same order updateActiveSprites and
        // drawActiveSprites use.
        GameObject sp = this.spritePool.anchor;
        while (sp != null) {
            if (!sp.active) {
                recycleSprite((MovingSprite) sp);
            }
            sp = sp.previous;
        }
    }

    private void recycleSprite(MovingSprite mSprite) {
        this.spritePool.moveToEnd(mSprite);
    }

    /**
     * Example: 40 columns of 16 pixel tiles give mapWidthPx 640. The scroll minimums go back to 0,
     * and clampCamera falls back to them when a target is negative.
     */
    public static void setMapSize(int cols, int rows, byte tileWidth, byte tileHeight) {
        scrollMinX = 0;
        scrollMinY = 0;
        mapWidthPx = cols * tileWidth;
        mapHeightPx = rows * tileHeight;
    }

    /**
     * Starts the intro. Switching state to 1 makes update stop calling updateGame, so gameTime and
     * everything driven by it hold still until the intro ends. A player in state 2 or 3 is first
     * moved to state 39 with animation 0.
     */
    private void beginIntro() {
        this.state = 1;
        this.phaseStartTime = System.currentTimeMillis();
        this.stepPhase = 0;
        this.isAnimating = false;
        this.sceneFinished = false;
        portraitAnimation = 3;
        portraitSide = 1;
        switch (player.state) {
            case 2:
            case 3:
                player.setState((byte) 39, gameTime);
                player.setAnimation((byte) 0, 28, true);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only while isAnimating, which holds during intro phase 2. Up, down and key 6 presses
     * are cleared so play does not see them afterwards. Key 5 ends the scene at once, and keys 12
     * or 4 advance the font only in phase 2.
     */
    private void handleDialogInput() {
        if (this.isAnimating) {
            if (!GameCanvas.keyDown[0] && !GameCanvas.keyDown[9]) {
                if (GameCanvas.keyDown[1] || GameCanvas.keyDown[15]) {
                    GameCanvas.keyDown[1] = false;
                    GameCanvas.keyDown[15] = false;
                }
            } else {
                GameCanvas.keyDown[0] = false;
                GameCanvas.keyDown[9] = false;
            }
            if (GameCanvas.keyDown[6]) {
                GameCanvas.keyDown[6] = false;
            }
            if (GameCanvas.keyDown[5]) {
                this.messageShown = true;
                this.sceneFinished = true;
                GameCanvas.keyDown[5] = false;
            }
            if (GameCanvas.keyDown[12] || GameCanvas.keyDown[4]) {
                if (this.stepPhase == 2) {
                    GameCanvas.font.advance(System.currentTimeMillis());
                }
                GameCanvas.keyDown[12] = false;
                GameCanvas.keyDown[4] = false;
            }
        }
    }

    /**
     * Right keys take priority over left keys, and up keys over down keys. Fire (12 or 4) takes
     * priority over pause, special and alternate actions.
     */
    private void handleGameInput() {
        // While the level-complete message is pending, all keys are ignored and left as they are
        // in keyDown.
        if (this.pendingLevelEvent) {
            return;
        }
        // Movement keys are not cleared here, so the player gets onRightKey or onLeftKey on every
        // tick the key stays down. Releases arrive through handleAction.
        if (!GameCanvas.keyDown[2] && !GameCanvas.keyDown[13]) {
            if (GameCanvas.keyDown[3] || GameCanvas.keyDown[11]) {
                player.onLeftKey(gameTime);
            }
        } else {
            player.onRightKey(gameTime);
        }
        if (!GameCanvas.keyDown[0] && !GameCanvas.keyDown[9]) {
            if (GameCanvas.keyDown[1] || GameCanvas.keyDown[15]) {
                player.onDownKey(gameTime);
            }
        } else {
            player.onUpKey(gameTime);
        }
        // Fire is not cleared either, so holding it calls onFireKey and forces a header redraw on
        // every tick. The one-shot keys 6, 17, 18 and 7 are cleared after use so each press acts
        // once. Pause is refused in player states 40 and 41.
        if (!GameCanvas.keyDown[12] && !GameCanvas.keyDown[4]) {
            if (GameCanvas.keyDown[6] && player.state != 40 && player.state != 41) {
                showPauseMenu();
                GameCanvas.keyDown[6] = false;
            } else if (GameCanvas.keyDown[17]) {
                player.onBreathKey(gameTime);
                GameCanvas.keyDown[17] = false;
            } else if (GameCanvas.keyDown[18]) {
                player.onWeaponKey(gameTime);
                GameCanvas.keyDown[18] = false;
            } else if (GameCanvas.keyDown[7]) {
                GameCanvas.keyDown[7] = false;
            }
            return;
        }
        player.onFireKey(gameTime);
        needsBackgroundRedraw = true;
    }

    private void showPauseMenu() {
        // Dialog result 0 marks every HUD piece for redraw, 1 returns with nothing changed, and 2
        // leaves the level through quitToMenu.
        switch (Dialog.runDialog(5, 6, null, "PAUSE".toCharArray(), GameCanvas.font, GameMIDlet.canvas, 1)) {
            case 0:
                needsAmmoRedraw = true;
                needsWeaponRedraw = true;
                needsFooterRedraw = true;
                needsBackgroundRedraw = true;
                return;
            case 1:
                return;
            case 2:
                quitToMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Steps the intro by wall-clock time. The bars grow 0 to 30 pixels over 500 ms and the
     * portrait slides in 14 pixels over 250 ms. The text phase then waits for sceneFinished, the
     * portrait slides out over 250 ms, and the bars shrink over 500 ms before state returns to 2.
     * Each phase change resets phaseStartTime so elapsed counts from the phase start.
     */
    private void updateIntro() {
        long elapsed = System.currentTimeMillis() - this.phaseStartTime;
        needsFooterRedraw = true;
        needsBackgroundRedraw = true;
        switch (this.stepPhase) {
            case 0:
                if (elapsed > 500L) {
                    this.phaseStartTime = System.currentTimeMillis();
                    this.stepPhase = 1;
                    this.isAnimating = false;
                    // The text box is laid out at the start of phase 1 and again at phase 2, so
                    // the font's timing restarts when the text phase begins.
                    initIntroText(System.currentTimeMillis());
                    this.slideOffset = 30;
                    return;
                }
                // Example: 250 ms into phase 0 gives lerp(0, 30, 250, 500) = 15 pixels per bar.
                this.slideOffset = (byte) lerp(0, 30, elapsed, 500L);
                return;
            case 1:
                if (elapsed > 250L) {
                    this.phaseStartTime = System.currentTimeMillis();
                    this.stepPhase = 2;
                    this.isAnimating = true;
                    initIntroText(System.currentTimeMillis());
                    this.portraitSlide = 14;
                    return;
                }
                this.portraitSlide = lerp(0, 14, elapsed, 250L);
                return;
            case 2:
                // sceneFinished comes from key 5 in handleDialogInput or from drawOverlay when the
                // animated text is done, so without a key the phase ends only if render keeps
                // running.
                if (this.sceneFinished) {
                    this.phaseStartTime = System.currentTimeMillis();
                    this.stepPhase = 3;
                    this.isAnimating = false;
                    this.sceneFinished = false;
                    return;
                }
                handleDialogInput();
                return;
            case 3:
                if (elapsed > 250L) {
                    if (this.messageShown) {
                        this.messageShown = false;
                    }
                    this.stepPhase = 4;
                    this.phaseStartTime = System.currentTimeMillis();
                    this.portraitSlide = 0;
                    return;
                }
                this.portraitSlide = lerp(14, 0, elapsed, 250L);
                return;
            case 4:
                if (elapsed > 500L) {
                    // resetFacing sends the release event for the current facing direction before
                    // play resumes.
                    this.state = 2;
                    this.slideOffset = 0;
                    resetFacing();
                    return;
                }
                this.slideOffset = (byte) lerp(30, 0, elapsed, 500L);
                return;
            default:
                return;
        }
    }

    /**
     * dt only matters in state 2. The intro runs on wall-clock time and ignores it.
     */
    public final void update(long dt) {
        switch (this.state) {
            case 0:
                return;
            case 1:
                updateIntro();
                return;
            case 2:
                handleGameInput();
                updateGame(dt);
                break;
            default:
                break;
        }
    }

    /**
     * prepareLevel runs before dt is added, so item timers sync to the clock value from before
     * this tick.
     */
    private void updateGame(long dt) {
        if (this.needsInit) {
            prepareLevel();
            this.needsInit = false;
        }
        gameTime += dt;
        switch (player.state) {
            case 41:
                // death fade lasts four seconds before a life is lost
                if (gameTime - player.stateTime > 4000L) {
                    loseLife();
                    return;
                }
                // Example: 2000 ms into the fade, lerp(0, 255, 2000, 4000) = 127. Nothing else
                // updates during the fade.
                this.fadeValue = lerp(0, 255, gameTime - player.stateTime, 4000L);
                return;
            default:
                // The player moves first, so contact damage, projectile hits and the alarm line
                // test below all use its new position.
                player.update(gameTime);
                updateMovingItems();
                updateActiveSprites();
                updateVisibleItems(gameTime);
                // An alarm starts only when none is running, then lasts 3000 ms of game time.
                // Hidden items keep being revealed for that whole time.
                if (playerCrossesItemLine() && !alarmActive) {
                    triggerAlarm();
                    revealHiddenItems();
                }
                if (alarmActive) {
                    revealHiddenItems();
                    if (gameTime - alarmStartTime > 3000L) {
                        alarmActive = false;
                    }
                }
                processPickupFlags();
                // The message lasts 2000 ms of game time. After that a pending level event
                // completes the level once and the message is cleared. With no new message this
                // clearing repeats every tick.
                if (gameTime - this.messageStartTime > 2000L) {
                    if (this.pendingLevelEvent) {
                        completeLevel();
                        this.pendingLevelEvent = false;
                    }
                    this.messageVisible = false;
                    this.pendingMessage = null;
                }
                // Must run after all updates this tick so freshly finished sprites are recycled before
                // the next tick.
                releaseFinishedSprites();
                return;
        }
    }

    /**
     * Ends a finished level. It unlocks the next level if this was the highest unlocked one, adds
     * the bonuses to totalScore, flushes the level time to StatsSyncTask, copies the score to
     * pendingScore, saves, and restarts the flow toward menu 12.
     */
    private final void completeLevel() {
        // Example: unlockedLevels 2 and currentLevel 1 raise unlockedLevels to 3. At currentLevel
        // 3 nothing more unlocks.
        if (GameCanvas.currentLevel == GameCanvas.unlockedLevels - 1 && GameCanvas.currentLevel < 3) {
            GameCanvas.unlockedLevels = (byte) (GameCanvas.unlockedLevels + 1);
        }
        addLevelBonuses();
        StatsSyncTask.addStats(GameCanvas.gameTime, 0, 0, 0);
        GameCanvas.gameTime = 0L;
        GameCanvas.pendingScore = GameCanvas.totalScore;
        GameCanvas.nextMenu = 12;
        GameCanvas.nextSoftKeys = 1;
        GameCanvas.nextMenu = 12;
        GameCanvas.saveGame();
        GameCanvas.startGame();
    }

    /**
     * Resets a level for first play or retry. needsInit stops render and makes the first
     * updateGame run prepareLevel. Alarm count, invincibility and the intro and level-event flags
     * are cleared, so bonuses count per attempt.
     */
    public final void startLevel() {
        this.needsInit = true;
        // The old item array is dropped before collectGarbage so its memory can be reclaimed
        // before the new map items load.
        GameCanvas.levelItems = null;
        collectGarbage();
        // Reading the start item again would drop a checkpoint touched before a retry.
        int checkpointX = spawnX;
        int checkpointY = spawnY;
        GameCanvas.levelItems = TileMap.loadObjects("level" + GameCanvas.currentLevel + ".map.items");
        spawnX = checkpointX;
        spawnY = checkpointY;
        player.initState();
        player.spawnAt(spawnX, spawnY);
        resetRedrawFlags();
        alarmCount = 0;
        alarmActive = false;
        invincible = false;
        this.sceneFinished = false;
        this.messageShown = false;
        this.pendingLevelEvent = false;
        liftMoving = false;
        // The camera snaps to the spawn point and the whole offscreen grid is repainted, because
        // the ring holds tiles from the previous view.
        setViewport(spawnX, spawnY, 128, playAreaHeight);
        fillTileGrid();
    }

    /**
     * Retry path. The time argument is 0 because loseLife has already flushed the level time, and
     * the second argument is 1 here.
     */
    private void restartLevel() {
        startLevel();
        StatsSyncTask.addStats(0L, 1, 0, 0);
    }

    /**
     * Flushes the level time, copies totalScore to pendingScore and takes a life. With lives left
     * a dialog runs: result 1 retries the level, 2 falls through to gameOver, and any other result
     * returns with nothing more done. With no lives left it goes straight to gameOver.
     */
    private final void loseLife() {
        StatsSyncTask.addStats(GameCanvas.gameTime, 0, 0, 0);
        GameCanvas.gameTime = 0L;
        GameCanvas.pendingScore = GameCanvas.totalScore;
        GameCanvas.startingLives--;
        if (GameCanvas.startingLives > 0) {
            switch (Dialog.runDialog(1, 3, GameCanvas.texts[77].toCharArray(), "".toCharArray(), GameCanvas.font, GameMIDlet.canvas, 3)) {
                case 1:
                    restartLevel();
                    return;
                case 2:
                    break;
                default:
                    return;
            }
        }
        gameOver();
    }

    /**
     * Resets score to 0, level to 0 and lives to 3, then sends the flow to menu 10.
     */
    private static void gameOver() {
        GameCanvas.totalScore = 0;
        GameCanvas.currentLevel = 0;
        GameCanvas.startingLives = 3;
        GameCanvas.nextMenu = 10;
        GameCanvas.nextSoftKeys = 1;
        GameCanvas.startGame();
    }

    /**
     * Leaves for menu 0 after flushing the level time. Score, level and lives are not reset here.
     */
    private static void quitToMenu() {
        StatsSyncTask.addStats(GameCanvas.gameTime, 0, 0, 0);
        GameCanvas.gameTime = 0L;
        GameCanvas.nextMenu = 0;
        GameCanvas.nextSoftKeys = 1;
        GameCanvas.startGame();
    }

    /**
     * Consumes flags set elsewhere, once per tick. Flag 0 shows texts[72] and arms
     * pendingLevelEvent. Flag 2 starts the intro, which halts play updates from the next tick.
     * Flags 1 and 3 are only cleared.
     */
    private final void processPickupFlags() {
        if (pickupFlags[1]) {
            pickupFlags[1] = false;
        }
        if (pickupFlags[0]) {
            this.pendingMessage = GameCanvas.texts[72];
            this.messageStartTime = gameTime;
            this.messageVisible = true;
            this.pendingLevelEvent = true;
            pickupFlags[0] = false;
        }
        if (pickupFlags[3]) {
            pickupFlags[3] = false;
        }
        if (pickupFlags[2]) {
            beginIntro();
            pickupFlags[2] = false;
        }
    }

    /**
     * Facing 0 sends onRightReleased and facing 1 sends onLeftReleased. Other values send nothing.
     */
    private static void resetFacing() {
        switch (player.facing) {
            case 0:
                player.onRightReleased(gameTime);
                break;
            case 1:
                player.onLeftReleased(gameTime);
                return;
            default:
                break;
        }
    }

    /**
     * First-tick setup after startLevel. It syncs item timers to gameTime, puts the player on the
     * spawn point, and repeats the camera snap and the full tile paint.
     */
    private final void prepareLevel() {
        syncItemTimers(gameTime);
        placePlayerAtStart();
        setViewport(spawnX, spawnY, 128, playAreaHeight);
        fillTileGrid();
    }

    private static void placePlayerAtStart() {
        player.setX(spawnX);
        player.setY(spawnY);
    }

    /**
     * An on-screen item of kind 0 and action 10 moves to action 11 and spawns a type 37 item.
     * side is 1 when the item is right of the player, otherwise 0. Action 11 keeps the same item
     * from spawning again.
     */
    private static final void revealHiddenItems() {
        // The loop re-reads GameCanvas.levelItems each pass, so an item appended by spawnItem is
        // also visited later in the same loop.
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (GameCanvas.levelItems[i].kind == 0 && isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight()) && GameCanvas.levelItems[i].action == 10) {
                GameCanvas.levelItems[i].action = 11;
                int side = GameCanvas.levelItems[i].getX() > player.getX() ? 1 : 0;
                spawnItem(GameCanvas.levelItems[i].getX(), GameCanvas.levelItems[i].getY(), (byte) 37, (byte) side);
            }
        }
    }

    /**
     * Appends a new Monster. growItems copies the whole array into one a slot longer, so every
     * spawn costs a full copy. The monster gets a one-point path at its spawn point and stateTime
     * set to gameTime, so its timing starts now.
     */
    private static void spawnItem(int x, int y, byte kind, byte side) {
        GameCanvas.levelItems = growItems(GameCanvas.levelItems, 1);
        GameCanvas.levelItems[GameCanvas.levelItems.length - 1] = new Monster();
        GameCanvas.levelItems[GameCanvas.levelItems.length - 1].initBoss(kind, (byte) 0, (byte) 31, side, 10, 2000, x, y, (byte) 22);
        GameCanvas.levelItems[GameCanvas.levelItems.length - 1].createPath((byte) 1);
        GameCanvas.levelItems[GameCanvas.levelItems.length - 1].setPathPoint(x, y, 0);
        GameCanvas.levelItems[GameCanvas.levelItems.length - 1].stateTime = gameTime;
    }

    /**
     * Kind 2 items get sweepStartTime and kind 10 items get stateTime set to the given time, so
     * their timers count from the current game clock.
     */
    private static void syncItemTimers(long time) {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            switch (GameCanvas.levelItems[i].kind) {
                case 2:
                    GameCanvas.levelItems[i].sweepStartTime = time;
                    break;
                case 10:
                    GameCanvas.levelItems[i].stateTime = time;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Owner 0 shots can hit monsters and walls, and owner 1 shots can also hit the player. If the
     * pool returns null, the shot is dropped.
     */
    public final void fireAt(int x, int y, int dx, int dy, byte owner) {
        MovingSprite free = acquireSprite();
        if (free != null) {
            free.init(x, y, dx, dy, owner);
        }
    }

    private MovingSprite acquireSprite() {
        return (MovingSprite) this.spritePool.rotate();
    }

    /**
     * Updates each active projectile. A projectile that turns inactive here is moved to the ring's
     * end by releaseFinishedSprites at the end of the tick.
     */
    private void updateActiveSprites() {
        GameObject sp = this.spritePool.anchor;
        while (sp != null) {
            if (sp.active) {
                updateSprite(sp);
            }
            sp = sp.previous;
        }
    }

    /**
     * Only active items touching the view are updated, so off-screen items keep their state until
     * seen. Kind 2 items are tested against a box widened by 20 pixels each side. Example: left
     * 200 and width 10 is tested as left 180 and width 50.
     */
    private static void updateVisibleItems(long time) {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (GameCanvas.levelItems[i].active) {
                switch (GameCanvas.levelItems[i].kind) {
                    case 2:
                        if (!isOnScreen(GameCanvas.levelItems[i].getLeft() - 20, GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth() + 40, GameCanvas.levelItems[i].getHeight())) {
                            continue;
                        }
                        break;
                    default:
                        if (!isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight())) {
                            continue;
                        }
                        break;
                }
                GameCanvas.levelItems[i].updateState(time);
            }
        }
    }

    /**
     * Each alarm raises alarmCount, which lowers the difficulty bonus at level end.
     */
    public static final void triggerAlarm() {
        alarmActive = true;
        alarmStartTime = gameTime;
        alarmCount = (byte) (alarmCount + 1);
    }

    /**
     * Records where and when the impact starts. drawImpact plays it from impactStartTime until the
     * clip ends.
     */
    private final void showImpact(int x, int y, long time, byte value) {
        this.impactX = x;
        this.impactY = y;
        this.impactStartTime = time;
        this.impactVisible = true;
    }

    /**
     * A projectile leaves play once it is not fully inside the view, hits a monster, or hits a
     * solid tile. Projectiles of owner 1 can also hit the player, except in mode 19.
     */
    private final void updateSprite(GameObject sp) {
        MovingSprite projectile = (MovingSprite) sp;
        // The shot moves before the view test, so it leaves play on the same tick it stops being
        // fully visible.
        projectile.tick(gameTime);
        if (!isInsideView(projectile.getX(), projectile.getY(), projectile.getWidth(), projectile.getHeight())) {
            sp.active = false;
            return;
        }
        switch (projectile.owner) {
            case 0:
                if (hitMonsterWith(projectile)) {
                    showImpact(projectile.getX(), projectile.getY(), gameTime, projectile.kind);
                    sp.active = false;
                    return;
                } else if (isSolidTile(projectile.getX(), projectile.getY())) {
                    showImpact(projectile.getX(), projectile.getY(), gameTime, projectile.kind);
                    sp.active = false;
                    return;
                } else {
                    return;
                }
            case 1:
                if (rectsOverlap(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight(), sp.getLeft(), sp.getTop(), sp.getWidth(), sp.getHeight())) {
                    // In state 19 the shot keeps flying through the player without being used up.
                    if (player.state == 19) {
                        return;
                    }
                    showImpact(projectile.getX(), projectile.getY(), gameTime, projectile.kind);
                    // Each hit takes 34 health, so three hits remove 102 from a full 100. A hit
                    // also ends breathing and resets the player's palette to 0.
                    player.addHealth(-34);
                    if (player.breathing) {
                        player.stopBreath(gameTime);
                        GameCanvas.playerClip.setPalette(0);
                    }
                    sp.active = false;
                    return;
                } else if (hitMonsterWith(projectile)) {
                    showImpact(projectile.getX(), projectile.getY(), gameTime, projectile.kind);
                    sp.active = false;
                    return;
                } else if (isSolidTile(projectile.getX(), projectile.getY())) {
                    showImpact(projectile.getX(), projectile.getY(), gameTime, projectile.kind);
                    sp.active = false;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Scans levelItems in index order and stops at the first on-screen item that canAct and
     * overlaps the shot, so one shot touches at most one item. The impact x is the item's x minus
     * half its width for shot facing 0, plus half for facing 1. Damage applies only when canHit,
     * but the shot is used up either way.
     */
    private final boolean hitMonsterWith(MovingSprite sp) {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight()) && GameCanvas.levelItems[i].canAct() && rectsOverlap(sp.getLeft(), sp.getTop(), sp.getWidth(), sp.getHeight(), GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight())) {
                showImpact(offsetByAnchor(sp.facing(), GameCanvas.levelItems[i].getX(), GameCanvas.levelItems[i].getWidth()), sp.getY(), gameTime, sp.kind);
                sp.active = false;
                if (GameCanvas.levelItems[i].canHit()) {
                    Monster monster;
                    byte damage;
                    // The player's shots (owner 0) deal full-health damage to a monster in action
                    // 14 while player.weapon is 1, killing it in one hit. Otherwise damage is -1,
                    // or -3 for weapon 1.
                    if (sp.owner == 0 && GameCanvas.levelItems[i].action == 14 && player.weapon == 1) {
                        monster = GameCanvas.levelItems[i];
                        damage = (byte) (-GameCanvas.levelItems[i].health);
                    } else {
                        switch (player.weapon) {
                            case 0:
                                monster = GameCanvas.levelItems[i];
                                damage = -1;
                                break;
                            case 1:
                                monster = GameCanvas.levelItems[i];
                                damage = -3;
                                break;
                            default:
                                monster = GameCanvas.levelItems[i];
                                damage = -1;
                                break;
                        }
                    }
                    monster.takeDamage(damage);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Key releases from the canvas. Up (0, 9), down (1, 15), right (2, 13) and left (3, 11) go to
     * the player's release handlers only in play state 2. Other codes are ignored.
     */
    public final void handleAction(int action) {
        switch (action) {
            case 0:
            case 9:
                switch (this.state) {
                    case 2:
                        player.onUpReleased(gameTime);
                        return;
                    default:
                        return;
                }
            case 1:
            case 15:
                switch (this.state) {
                    case 2:
                        player.onDownReleased(gameTime);
                        return;
                    default:
                        return;
                }
            case 2:
            case 13:
                switch (this.state) {
                    case 2:
                        player.onRightReleased(gameTime);
                        return;
                    default:
                        return;
                }
            case 3:
            case 11:
                switch (this.state) {
                    case 2:
                        player.onLeftReleased(gameTime);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * cameraX holds pixels times 1024, and the shift drops the fraction. Example: 51200 >> 10 =
     * 50.
     */
    public static final int getCameraX() {
        return cameraX >> 10;
    }

    private static int getCameraY() {
        return cameraY >> 10;
    }

    /**
     * Map tile column under the camera's left edge. Example: camera x 50 with 16 pixel tiles is
     * column 3.
     */
    private static int getTileColumn() {
        return getCameraX() / GameCanvas.level.tileWidth;
    }

    private static int getTileRow() {
        return getCameraY() / GameCanvas.level.tileHeight;
    }

    /**
     * Pixel distance from the left of the painted tile column viewTileX to the camera. It stays
     * within one tile while scrollByDirection keeps viewTileX current.
     */
    public final int getPixelOffsetX() {
        return getCameraX() - (this.viewTileX * GameCanvas.level.tileWidth);
    }

    public final int getPixelOffsetY() {
        return getCameraY() - (this.viewTileY * GameCanvas.level.tileHeight);
    }

    /**
     * Moves the camera toward targetCamX and targetCamY at a speed that depends on player.state.
     * The target itself is set by clampCamera.
     */
    private static void updateCamera() {
        // Speeds are pixels times 1024 per logic update. 1090 is about 1.06 pixels and doubles to
        // 2180 in player states 3 and 35. Vertical speed is 1153, doubling to 2306 in state 33.
        int speedX;
        int speedY;
        int xStep;
        int yStep;
        switch (player.state) {
            case 3:
            case 35:
                speedX = 2180;
                break;
            default:
                speedX = 1090;
                break;
        }
        if (player.state == 33) {
            speedY = 2306;
        } else {
            speedY = 1153;
        }
        // Scaling by updatesThisFrame keeps the speed per logic update steady when several updates
        // share one frame. Example: 2 updates at 1090 move 2180, about 2.1 pixels.
        xStep = speedX * GameCanvas.updatesThisFrame;
        yStep = speedY * GameCanvas.updatesThisFrame;
        if (getCameraX() != targetCamX) {
            if (getCameraX() < targetCamX) {
                cameraX += xStep;
                // A step that reaches or passes the target snaps to it, so the camera stops on the
                // target instead of passing it.
                if (getCameraX() >= targetCamX) {
                    cameraX = targetCamX << 10;
                }
            } else {
                cameraX -= xStep;
                if (getCameraX() < targetCamX) {
                    cameraX = targetCamX << 10;
                }
            }
        }
        // The vertical axis eases the same way, snapping whenever a step crosses targetCamY.
        if (getCameraY() != targetCamY) {
            if (getCameraY() < targetCamY) {
                cameraY += yStep;
                if (getCameraY() >= targetCamY) {
                    cameraY = targetCamY << 10;
                    return;
                }
                return;
            }
            cameraY -= yStep;
            if (getCameraY() >= targetCamY) {
                return;
            }
        } else {
            return;
        }
        cameraY = targetCamY << 10;
    }

    /**
     * Paints both layers of one map cell into offscreen cell (dstRow, dstCol), layer 1 after layer
     * 0. A zero cell or a lowBits value of 0 paints nothing on that layer. value - 1 selects the
     * tileset frame and the high bit is passed as flip.
     */
    private static void drawTileCell(Graphics g, int dstRow, int dstCol, int srcRow, int srcCol) {
        int dstY = GameCanvas.level.tileHeight * dstRow;
        int dstX = GameCanvas.level.tileWidth * dstCol;
        int index = (GameCanvas.level.width * srcRow) + srcCol;
        for (byte layer = 0; layer < 2; layer = (byte) (layer + 1)) {
            byte cell = GameCanvas.level.getCell(layer, index);
            if (cell != 0) {
                byte value = TileMap.lowBits(cell);
                byte flip = TileMap.highBit(cell);
                if (value > 0) {
                    GameCanvas.tilesets[layer].drawTile(g, dstX, dstY, value - 1, flip);
                }
            }
        }
    }

    /**
     * Returns a bitmask of how the camera's tile moved since the last paint: 1 left, 2 right, 4
     * up, 8 down. The signed tile deltas go to dir[0] and dir[1]. Example: camera column 5 with
     * viewTileX 4 gives dir[0] 1 and bit 2.
     */
    public final int computeScrollDirection(byte[] dir) {
        int res = 0;
        int tx = getTileColumn();
        int ty = getTileRow();
        dir[0] = (byte) (tx - this.viewTileX);
        dir[1] = (byte) (ty - this.viewTileY);
        switch (dir[0]) {
            case 0:
                break;
            default:
                res = dir[0] > 0 ? 2 : 1;
                break;
        }
        switch (dir[1]) {
            case 0:
                return res;
            default:
                return res | (dir[1] > 0 ? 8 : 4);
        }
    }

    /**
     * Paints the whole offscreen grid starting at the camera's tile and resets the ring origin to
     * 0, so cell (r, j) holds map tile (tileRow + r, tileCol + j).
     */
    private void fillTileGrid() {
        this.ringCol = 0;
        this.ringRow = 0;
        int y = getTileRow();
        int x = getTileColumn();
        for (int r = 0; r < GameCanvas.offscreenRows; r++) {
            int c = x;
            for (int j = 0; j < GameCanvas.offscreenCols; j++) {
                drawTileCell(GameCanvas.offscreenGraphics, r, j, y, c);
                c++;
            }
            y++;
        }
    }

    /**
     * Shifts the ring buffer origin of the offscreen tile image by the given delta, then redraws
     * only the newly exposed strips. ringRow and wrapRow track the row origin modulo
     * offscreenRows, and ringCol and wrapCol track the column origin modulo offscreenCols.
     */
    public final void scrollByDirection(byte[] direction) {
        if (direction[1] != 0) {
            if (direction[1] > 0) {
                // Example: with 10 offscreen rows, ringRow 9 and delta 2 give wrapRow 1. Delta -2
                // from ringRow 1 gives -1 + 10 = 9.
                this.wrapRow = (direction[1] + this.ringRow) % GameCanvas.offscreenRows;
            } else {
                this.wrapRow = this.ringRow + direction[1];
                if (this.wrapRow < 0) {
                    this.wrapRow += GameCanvas.offscreenRows;
                }
            }
            this.prevWrapRow = this.ringRow;
            this.ringRow = this.wrapRow;
        }
        if (direction[0] != 0) {
            if (direction[0] > 0) {
                this.wrapCol = (direction[0] + this.ringCol) % GameCanvas.offscreenCols;
            } else {
                this.wrapCol = this.ringCol + direction[0];
                if (this.wrapCol < 0) {
                    this.wrapCol += GameCanvas.offscreenCols;
                }
            }
            this.prevWrapCol = this.ringCol;
            this.ringCol = this.wrapCol;
        }
        // Origins are updated before any strip is drawn. The scroll helpers read ringRow and
        // ringCol as the new wrapped origin and prevWrapRow and prevWrapCol as the start of the
        // strip to refill.
        if (direction[1] != 0) {
            if (direction[1] > 0) {
                scrollRowsDown(direction[1]);
            } else {
                scrollRowsUp(direction[1]);
            }
            // viewTileY is updated after the strip is painted, so computeScrollDirection reports
            // no rows until the camera crosses another tile.
            this.viewTileY = getTileRow();
        }
        if (direction[0] != 0) {
            if (direction[0] > 0) {
                scrollColumnsRight(direction[0]);
            } else {
                scrollColumnsLeft(direction[0]);
            }
            this.viewTileX = getTileColumn();
        }
    }

    /**
     * Scrolling left by n exposes map columns tileCol to tileCol + n - 1. They go into ring
     * columns starting at the new origin wrapCol, each painted top to bottom from ringRow.
     */
    private final void scrollColumnsLeft(byte colCount) {
        int tr = getTileRow();
        int tc = getTileColumn();
        int wr = this.wrapCol;
        int i = tc;
        for (int c = 0; c < Math.abs(colCount); c++) {
            int t = tr;
            int w = this.ringRow;
            for (int r = 0; r < GameCanvas.offscreenRows; r++) {
                drawTileCell(GameCanvas.offscreenGraphics, w, wr, t, i);
                t++;
                w = (w + 1) % GameCanvas.offscreenRows;
            }
            i++;
            wr = (wr + 1) % GameCanvas.offscreenCols;
        }
    }

    /**
     * Scrolling right by n exposes the last n map columns of the view, starting at tileCol +
     * offscreenCols - n. They go into the ring columns freed by the scroll, starting at the old
     * origin prevWrapCol. Example: 10 columns and origin 0 moving right by 1 put map column
     * tileCol + 9 in ring column 0, which now comes last after the new origin 1.
     */
    private final void scrollColumnsRight(byte colCount) {
        int tileRow = getTileRow();
        int tileCol = getTileColumn();
        int i = tileCol + (GameCanvas.offscreenCols - colCount);
        int wr = this.prevWrapCol;
        for (int c = 0; c < colCount; c++) {
            int t = tileRow;
            int w = this.ringRow;
            for (int r = 0; r < GameCanvas.offscreenRows; r++) {
                drawTileCell(GameCanvas.offscreenGraphics, w, wr, t, i);
                t++;
                w = (w + 1) % GameCanvas.offscreenRows;
            }
            i++;
            wr = (wr + 1) % GameCanvas.offscreenCols;
        }
    }

    /**
     * Scrolling up by n exposes map rows tileRow to tileRow + n - 1. They go into ring rows
     * starting at the new origin wrapRow, each painted left to right from ringCol.
     */
    private final void scrollRowsUp(byte rowCount) {
        int tileRow = getTileRow();
        int tileCol = getTileColumn();
        int wr = this.wrapRow;
        int i = tileRow;
        for (int r = 0; r < Math.abs(rowCount); r++) {
            int t = tileCol;
            int w = this.ringCol;
            for (int c = 0; c < GameCanvas.offscreenCols; c++) {
                drawTileCell(GameCanvas.offscreenGraphics, wr, w, i, t);
                t++;
                w = (w + 1) % GameCanvas.offscreenCols;
            }
            i++;
            wr = (wr + 1) % GameCanvas.offscreenRows;
        }
    }

    /**
     * Scrolling down by n exposes map rows from tileRow + offscreenRows - n. They go into the ring
     * rows freed by the scroll, starting at the old origin. Example: 8 rows, origin 7 moving down
     * by 1 paint map row tileRow + 7 into ring row 7, now the last row after origin 0.
     */
    private final void scrollRowsDown(byte rowCount) {
        int tileRow = getTileRow();
        int tileCol = getTileColumn();
        int i = tileRow + (GameCanvas.offscreenRows - rowCount);
        int slotRow = this.prevWrapRow;
        for (int r = 0; r < rowCount; r++) {
            int t = tileCol;
            int w = this.ringCol;
            for (int c = 0; c < GameCanvas.offscreenCols; c++) {
                drawTileCell(GameCanvas.offscreenGraphics, slotRow, w, i, t);
                t++;
                w = (w + 1) % GameCanvas.offscreenCols;
            }
            i++;
            slotRow = (slotRow + 1) % GameCanvas.offscreenRows;
        }
    }

    /**
     * Accepts points up to and including mapWidthPx and mapHeightPx. Negative coordinates are
     * outside.
     */
    private static boolean isInsideMap(int x, int y) {
        if (x >= 0 && y >= 0) {
            return x <= mapWidthPx && y <= mapHeightPx;
        }
        return false;
    }

    /**
     * A point is solid when layer 0 has tile type 1, 2, 3, 9 or 12, or layer 1 has 5, 6, 7, 8 or
     * 10. Outside the map both layers read 0, so the point is not solid.
     */
    private static boolean isSolidTile(int x, int y) {
        byte t1 = getTileAt(x, y, 0);
        byte t2 = getTileAt(x, y, 1);
        switch (t1) {
            case 1:
            case 2:
            case 3:
            case 9:
            case 12:
                return true;
            default:
                switch (t2) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        return true;
                    default:
                        return false;
                }
        }
    }

    /**
     * Walks a ray from (srcX, srcY) for length pixels at the given angle, one pixel per step along
     * whichever axis the angle is nearer to. Returns true on meeting a solid tile and false on
     * leaving the map or running out of steps. result gets the last point probed, or the start
     * point when no step runs.
     */
    public static final boolean raycastMove(int srcX, int srcY, int length, int degrees, int[] result) {
        int x = srcX;
        int y = srcY;
        // Any angle from -360 upward ends up in 0 to 359 here.
        degrees = (degrees + 360) % 360;
        boolean stepAlongX;
        int step;
        int loops;
        // step one pixel at a time along the dominant axis
        if (degrees >= 0 && degrees <= 45 || degrees >= 315 && degrees < 360) {
            // Loop count is the pixel length projected onto the dominant axis. Example: length 20
            // at 30 degrees gives 20*886>>10 = 17 steps.
            loops = Math.abs((length * cosDegrees(degrees)) >> 10);
            step = 1;
            stepAlongX = true;
        } else if (degrees > 45 && degrees < 135) {
            loops = Math.abs((length * sinDegrees(degrees)) >> 10);
            step = 1;
            stepAlongX = false;
        } else if (degrees >= 135 && degrees <= 225) {
            loops = Math.abs((length * cosDegrees(degrees)) >> 10);
            step = -1;
            stepAlongX = true;
        } else {
            loops = Math.abs((length * sinDegrees(degrees)) >> 10);
            step = -1;
            stepAlongX = false;
        }
        if (degrees == 90 || degrees == 270 || degrees == 0 || degrees == 180) {
            loops = length;
        }
        // Each point is computed from the start rather than accumulated, so the fixed-point slope
        // adds no drift. Y-major rays use tan(90 - degrees), which keeps the slope near or below
        // 1024. Example: at 30 degrees, step 10 gives y = srcY + (10 * 591 >> 10) = srcY + 5.
        for (int i = 0; i < loops; i++) {
            if (stepAlongX) {
                x = srcX + step * i;
                y = srcY + ((step * i * tanDegrees(degrees)) >> 10);
            } else {
                y = srcY + step * i;
                x = srcX + ((step * i * tanDegrees(90 - degrees)) >> 10);
            }
            if (!isInsideMap(x, y)) {
                result[0] = x;
                result[1] = y;
                return false;
            }
            if (isSolidTile(x, y)) {
                result[0] = x;
                result[1] = y;
                return true;
            }
        }
        result[0] = x;
        result[1] = y;
        return false;
    }

    /**
     * Java integer division truncates toward zero, so -5 / 16 is 0, the same as 5 / 16. getTileAt
     * rejects negative coordinates before dividing.
     */
    public static final int divide(int x, int w) {
        return x / w;
    }

    /**
     * Returns a tile type for a pixel position, or 0 outside the map or when no tilesets are
     * loaded. The map's right and bottom pixel edges are outside it.
     */
    public static final byte getTileAt(int x, int y, int layer) {
        if (x < 0 || y < 0 || y >= GameCanvas.level.height * GameCanvas.level.tileHeight || x >= GameCanvas.level.width * GameCanvas.level.tileWidth) {
            return 0;
        }
        if (GameCanvas.tilesets != null) {
            // Example: 16 pixel tiles on a 40 column map read x 50, y 35 from cell 2 * 40 + 3 =
            // 83.
            byte cell = GameCanvas.level.getCell(layer, (divide(y, GameCanvas.level.tileHeight) * GameCanvas.level.width) + divide(x, GameCanvas.level.tileWidth));
            if (cell != 0) {
                byte value = TileMap.lowBits(cell);
                if (value > 0) {
                    return GameCanvas.tilesets[layer].getTile(value - 1);
                }
            }
            return 0;
        }
        return 0;
    }

    public static final boolean isTileOfType(int x, int y, int layer, byte type) {
        if (getTileAt(x, y, layer) == type) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first active, on-screen kind 10 item whose box overlaps the player, or null.
     */
    public static final Monster findTriggeredItem() {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (GameCanvas.levelItems[i].kind == 10 && GameCanvas.levelItems[i].active && isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight()) && spritesOverlap(player, GameCanvas.levelItems[i])) {
                return GameCanvas.levelItems[i];
            }
        }
        return null;
    }

    /**
     * A narrower set than isSolidTile: layer 0 types 1, 2 or 3, or layer 1 types 2 or 3.
     */
    public static final boolean isBlockingTile(int x, int y) {
        byte t1 = getTileAt(x, y, 0);
        byte t2 = getTileAt(x, y, 1);
        switch (t1) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                switch (t2) {
                    case 2:
                    case 3:
                        return true;
                    default:
                        return false;
                }
        }
    }

    /**
     * Every other item whose box overlaps mItem gets its y set 12 above mItem's y, wherever it was
     * before.
     */
    public static final void stackAbove(Monster mItem) {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (GameCanvas.levelItems[i] != mItem && spritesOverlap(mItem, GameCanvas.levelItems[i])) {
                GameCanvas.levelItems[i].setY(mItem.getY() - 12);
            }
        }
    }

    /**
     * Looks for a special item in a 2 by 6 box around the player's position. A kind 10 match takes
     * damage equal to its health, and its bottom becomes lastTargetY. Any other kind gives its
     * top. lastTargetX is the player's x.
     */
    public static final boolean findTargetNearPlayer() {
        targetItem = findItemInRect(player.getX() - 1, player.getY() - 3, 2, 6);
        if (targetItem == null) {
            return false;
        }
        lastTargetX = player.getX();
        int y;
        switch (targetItem.kind) {
            case 10:
                targetItem.takeDamage((byte) (-targetItem.health));
                y = targetItem.getBottom();
                break;
            default:
                y = targetItem.getTop();
                break;
        }
        lastTargetY = y;
        return true;
    }

    /**
     * Probes one point at the player's front edge for a kind 7 item: the left edge for facing 1,
     * the right edge otherwise, at the player's y. On a hit, lastTargetY is 12 above the item's
     * bottom.
     */
    public static final boolean findDoorAhead() {
        int x;
        switch (player.facing) {
            case 1:
                x = player.getLeft();
                break;
            default:
                x = player.getRight();
                break;
        }
        Monster mItem = findDoorAt(x, player.getY());
        if (mItem == null) {
            return false;
        }
        lastTargetX = player.getX();
        lastTargetY = mItem.getBottom() - 12;
        return true;
    }

    /**
     * probeX is the player's left edge for facing 1, the right edge otherwise. With no blocking
     * tile 2 pixels below the feet there, it may set lastTargetY to that tile row's top, snaps
     * lastTargetX beside the probed tile column, and returns false. With ground there, it returns
     * true when head height is free and canStandAbove passes. Otherwise lastTargetY becomes the
     * player's y, x is snapped the same way, and it returns false.
     */
    public static final boolean alignTargetToPlayer() {
        int probeX;
        int py;
        int x;
        switch (player.facing) {
            case 1:
                probeX = player.getLeft();
                break;
            default:
                probeX = player.getRight();
                break;
        }
        if (!isBlockingTile(probeX, player.getBottom() + 2)) {
            // py is the top pixel of the tile row holding the point 2 below the feet. Example:
            // bottom 46 with 16 pixel tiles reads row 3, so py is 48.
            py = divide(player.getBottom() + 2, GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight;
            if (isBlockingTile(probeX, py) || player.getBottom() == py) {
                lastTargetY = py;
            }
            switch (player.facing) {
                case 1:
                    // Example: 16 pixel tiles, probeX 37, player width 10. Facing 1 gives 32 + 16
                    // + 5 = 53, just right of the probed tile. Otherwise the result is 32 - 5 =
                    // 27, just left of it.
                    x = (divide(probeX, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth) + GameCanvas.level.tileWidth + (player.getWidth() >> 1);
                    break;
                default:
                    x = (divide(probeX, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth) - (player.getWidth() >> 1);
                    break;
            }
            lastTargetX = x;
            return false;
        }
        if (isFreeTile(probeX, player.getTop()) && canStandAbove(probeX, player.getBottom())) {
            return true;
        }
        lastTargetY = player.getY();
        switch (player.facing) {
            case 1:
                x = (divide(probeX, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth) + GameCanvas.level.tileWidth + (player.getWidth() >> 1);
                break;
            default:
                x = (divide(probeX, GameCanvas.level.tileWidth) * GameCanvas.level.tileWidth) - (player.getWidth() >> 1);
                break;
        }
        lastTargetX = x;
        return false;
    }

    /**
     * On each tick, every on-screen kind 4 item overlapping the player takes 1 damage.
     */
    private static void updateMovingItems() {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight()) && GameCanvas.levelItems[i].kind == 4 && rectsOverlap(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight(), GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight())) {
                GameCanvas.levelItems[i].takeDamage((byte) -1);
            }
        }
    }

    /**
     * Tests a 1 pixel wide, player-tall column ending at y against waiting on-screen items. The
     * first hit centres the player on that item horizontally and returns true.
     */
    public static final boolean pickUpNearbyItem(int x, int y) {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight()) && GameCanvas.levelItems[i].isWaiting() && rectsOverlap(x, y - player.getHeight(), 1, player.getHeight(), GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight())) {
                player.setX(GameCanvas.levelItems[i].getLeft() + (GameCanvas.levelItems[i].getWidth() >> 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the tiles one and two tile heights above y. Layer 0 type 12 or 2, or layer 1 type 2,
     * in either probe fails the test.
     */
    private static boolean canStandAbove(int x, int y) {
        int probeY = y - GameCanvas.level.tileHeight;
        for (int n = 0; n < 2; n++) {
            if (isTileOfType(x, probeY, 0, (byte) 12) || isTileOfType(x, probeY, 0, (byte) 2) || isTileOfType(x, probeY, 1, (byte) 2)) {
                return false;
            }
            probeY -= GameCanvas.level.tileHeight;
        }
        return true;
    }

    /**
     * The same tile test as canStandAbove, for a single point.
     */
    private static boolean isFreeTile(int x, int y) {
        if (isTileOfType(x, y, 0, (byte) 12) || isTileOfType(x, y, 0, (byte) 2) || isTileOfType(x, y, 1, (byte) 2)) {
            return false;
        }
        return true;
    }

    /**
     * True when the span from left to right lies inside lower to upper, edges included.
     */
    public static final boolean isWithin(int left, int right, int lower, int upper) {
        if (lower <= left && upper >= right) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first on-screen kind 7 item whose box contains the 1 by 1 point, or null.
     */
    public static final Monster findDoorAt(int x, int y) {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight()) && GameCanvas.levelItems[i].kind == 7 && rectsOverlap(x, y, 1, 1, GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight())) {
                return GameCanvas.levelItems[i];
            }
        }
        return null;
    }

    /**
     * Returns the first on-screen item with isSpecial whose box overlaps the given rectangle, or
     * null.
     */
    public static final Monster findItemInRect(int x, int y, int width, int height) {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight()) && GameCanvas.levelItems[i].isSpecial() && rectsOverlap(x, y, width, height, GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight())) {
                return GameCanvas.levelItems[i];
            }
        }
        return null;
    }

    /**
     * Probes up to three tiles upward from y. The first match writes a y just below that tile into
     * result[0], plus 5 or 10 depending on the type. hangTileOnLayer0 is set only when the match is
     * layer-0 type 9. On no match, result[0] is 0.
     */
    public static final boolean findHangPointAbove(int x, int y, int[] result) {
        int t = y;
        int i = 0;
        while (i < 3) {
            t -= GameCanvas.level.tileHeight;
            if (isTileOfType(x, t, 1, (byte) 5)) {
                // Example: 16 pixel tiles and y 100 make the first probe at 84, in the row
                // starting at 80, so result[0] is 80 + 16 + 5 = 101.
                result[0] = (divide(t, GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight) + GameCanvas.level.tileHeight + 5;
                hangTileOnLayer0 = false;
                return true;
            } else if (isTileOfType(x, t, 1, (byte) 7)) {
                result[0] = (divide(t, GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight) + GameCanvas.level.tileHeight + 10;
                hangTileOnLayer0 = false;
                return true;
            } else if (isTileOfType(x, t, 0, (byte) 9)) {
                result[0] = (divide(t, GameCanvas.level.tileHeight) * GameCanvas.level.tileHeight) + GameCanvas.level.tileHeight + 10;
                hangTileOnLayer0 = true;
                return true;
            } else {
                i++;
            }
        }
        result[0] = 0;
        return false;
    }

    /**
     * Only directions 0 and 180 can see the player; every other angle returns false. Returns false
     * at once while the player holds its breath or in mode 19.
     */
    public static final boolean canSeeTarget(int x, int y, int range, int degrees) {
        int[] stop = new int[2];
        if (player.breathing || player.state == 19) {
            return false;
        }
        // stop receives the point where the ray ended: at a solid tile, at the map edge, or at
        // full range.
        raycastMove(x, y, range, degrees, stop);
        switch (degrees) {
            case 0:
                // At 0 degrees a 1 pixel high strip from x to the stop point is tested against the
                // player. At 180 the strip starts at the stop point. Either way, a wall the ray
                // hit hides a player beyond it.
                return rectsOverlap(x, y, Math.abs(x - stop[0]), 1, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight());
            case 180:
                return rectsOverlap(stop[0], stop[1], Math.abs(x - stop[0]), 1, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight());
            default:
                return false;
        }
    }

    public static final byte getPlayerStance() {
        return player.stance;
    }

    /**
     * Draws the intro letterbox. Black bars slideOffset high sit at top and bottom, each with a
     * coloured line on its inner edge. The portrait follows, and during phase 2 the animated text
     * and texts[51] on the bottom line.
     */
    private void drawOverlay(Graphics g) {
        g.setColor(-16777216);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, this.slideOffset);
        g.fillRect(0, 160 - this.slideOffset, 128, this.slideOffset);
        g.setColor(-12990985);
        g.drawLine(0, this.slideOffset, 128, this.slideOffset);
        g.drawLine(0, 160 - this.slideOffset, 128, 160 - this.slideOffset);
        drawPortrait(g);
        if (this.stepPhase == 2) {
            // drawAnimated returning false marks the text as done, so the next updateIntro leaves
            // phase 2.
            if (!GameCanvas.font.drawAnimated(g, System.currentTimeMillis())) {
                this.sceneFinished = true;
                this.messageShown = false;
            }
            GameCanvas.font.drawTextLine(g, GameCanvas.texts[51], 2, (160 - GameCanvas.font.lineHeight) - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Phases 1, 2 and 3 draw alike, and only portraitSlide changes. Side 0 moves in from x 0 and
     * side 1 from x 128 leftward, at y equal to the frame height.
     */
    private final void drawPortrait(Graphics g) {
        switch (this.stepPhase) {
            case 1:
            case 3:
                switch (portraitSide) {
                    case 0:
                        GameCanvas.portraitsClip.playAnimation(g, portraitAnimation, System.currentTimeMillis(), this.portraitSlide, GameCanvas.portraitsClip.frameHeight(0), true);
                        return;
                    case 1:
                        GameCanvas.portraitsClip.playAnimation(g, portraitAnimation, System.currentTimeMillis(), 128 - this.portraitSlide, GameCanvas.portraitsClip.frameHeight(0), true);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (portraitSide) {
                    case 0:
                        GameCanvas.portraitsClip.playAnimation(g, portraitAnimation, System.currentTimeMillis(), this.portraitSlide, GameCanvas.portraitsClip.frameHeight(0), true);
                        return;
                    case 1:
                        GameCanvas.portraitsClip.playAnimation(g, portraitAnimation, System.currentTimeMillis(), 128 - this.portraitSlide, GameCanvas.portraitsClip.frameHeight(0), true);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * A 2 pixel red frame just inside the play area's edges.
     */
    private static void drawDangerBorder(Graphics g) {
        g.setColor(-65536);
        g.setClip(0, playAreaTop, 128, playAreaHeight);
        g.fillRect(0, playAreaTop, 128, 2);
        g.fillRect(0, (playAreaTop + playAreaHeight) - 2, 128, 2);
        g.fillRect(0, playAreaTop, 2, playAreaHeight);
        g.fillRect(126, playAreaTop, 2, playAreaHeight);
    }

    /**
     * Draws in layers: tiles, items, player and projectiles, impact, alarm border, message, death
     * fade, HUD, footer, then the intro overlay on top. Nothing is drawn until the first play tick
     * clears needsInit.
     */
    public final void render(Graphics graphics, int bgX, int bgY) {
        if (!this.needsInit) {
            byte top = playAreaTop;
            drawWrappedBackground(graphics, bgX, bgY, GameCanvas.level.tileWidth, GameCanvas.level.tileHeight);
            graphics.setClip(0, top, 128, playAreaHeight);
            // Items get the camera y minus playAreaTop, so world y maps to screen row y - cameraY
            // + 18. Example: camera y 100 puts an item at y 130 on row 48.
            drawItems(graphics, gameTime, getCameraX(), getCameraY() - top);
            drawSprites(graphics, getCameraX(), getCameraY() - top);
            if (this.impactVisible) {
                graphics.setClip(0, top, 128, playAreaHeight);
                drawImpact(graphics, getCameraX(), getCameraY() - playAreaTop);
            }
            // border blinks while the alarm lasts
            if (alarmActive && (gameTime / 50) % 3 == 0) {
                // The border shows for 50 ms out of each 150 ms, for example while gameTime runs 0
                // to 49 and 150 to 199.
                drawDangerBorder(graphics);
            }
            if (this.messageVisible && this.pendingMessage != null) {
                GameCanvas.font.drawText(graphics, this.pendingMessage, 0, 0, 128, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            switch (player.state) {
                case 41:
                    // The fade is a full-screen black image at fadeValue alpha, rebuilt every
                    // frame. The player is painted again on top so it stays visible through it.
                    graphics.drawImage(createSolidImage(128, 160, this.fadeValue, 0), 0, 0, Graphics.TOP | Graphics.LEFT);
                    player.paint(graphics, gameTime, getCameraX(), getCameraY() - top);
                    break;
                default:
                    break;
            }
            graphics.setClip(0, 0, 128, 160);
            drawHud(graphics);
            // The footer is painted only when flagged. updateIntro flags it on every intro tick.
            if (needsFooterRedraw) {
                drawBottomBar(graphics);
                needsFooterRedraw = false;
            }
            switch (this.state) {
                case 1:
                    drawOverlay(graphics);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The offscreen image is a ring buffer with its origin at (ringRow, ringCol) cells. Drawing it
     * four times, shifted by the wrap split on each axis, puts the pieces back in map order. The
     * clip hides the copies outside the play area.
     */
    private final void drawWrappedBackground(Graphics g, int x, int y, byte tileWidth, byte tileHeight) {
        // Example: 10 offscreen columns of 16 pixels with ringCol 3. The first copy is drawn at x
        // - 48 so ring column 3 lands at x, and the second at x + 112 so ring column 0 follows the
        // seven columns 3 to 9.
        int originPxX = this.ringCol * tileWidth;
        int tailPxX = (GameCanvas.offscreenCols - this.ringCol) * tileWidth;
        int originPxY = this.ringRow * tileHeight;
        int tailPxY = (GameCanvas.offscreenRows - this.ringRow) * tileHeight;
        g.setClip(0, playAreaTop, 128, playAreaHeight);
        g.drawImage(GameCanvas.offscreenImage, x - originPxX, y - originPxY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameCanvas.offscreenImage, x + tailPxX, y - originPxY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameCanvas.offscreenImage, x - originPxX, y + tailPxY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameCanvas.offscreenImage, x + tailPxX, y + tailPxY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * In player state 19 the player is skipped here and painted by drawItems instead, beneath kind
     * 10, 2 and 9 items.
     */
    private final void drawSprites(Graphics graphics, int camX, int camY) {
        graphics.setClip(0, playAreaTop, 128, playAreaHeight);
        if (player.state != 19) {
            player.paint(graphics, gameTime, camX, camY);
        }
        drawActiveSprites(graphics, gameTime, camX, camY);
    }

    /**
     * Plays effect animation 0 from impactStartTime at the impact point, 10 pixels lower. When the
     * clip returns -1 the impact is hidden.
     */
    private final void drawImpact(Graphics graphics, int camX, int camY) {
        graphics.setClip(0, playAreaTop, 128, playAreaHeight);
        if (GameCanvas.effectsClip.drawAnimation(graphics, 0, gameTime - this.impactStartTime, this.impactX - camX, (this.impactY - camY) + 10, (byte) 0, false) == -1) {
            this.impactVisible = false;
        }
    }

    /**
     * A background redraw forces the weapon icon and ammo count to redraw too, because the header
     * fill erases them. The health bar redraws every frame.
     */
    private final void drawHud(Graphics graphics) {
        if (needsBackgroundRedraw) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, headerHeight);
            GameCanvas.displayClip.drawFrame(graphics, 0, 64, 17, (byte) 0);
            graphics.setColor(-13925469);
            graphics.drawLine(0, headerHeight, 128, headerHeight);
            graphics.setColor(-12990985);
            graphics.drawLine(0, headerHeight + 1, 128, headerHeight + 1);
            needsAmmoRedraw = true;
            needsWeaponRedraw = true;
            needsBackgroundRedraw = false;
        }
        if (needsWeaponRedraw) {
            drawWeaponIcon(graphics);
            needsWeaponRedraw = false;
        }
        if (needsAmmoRedraw) {
            drawAmmo(graphics);
            needsAmmoRedraw = false;
        }
        drawHealthBar(graphics, player.health, 100);
    }

    /**
     * Clipped to the top-left 31 by 19 corner. Frame 0 repaints the background, then frame 1 or 2
     * marks weapon 0 or 1.
     */
    private static void drawWeaponIcon(Graphics graphics) {
        graphics.setClip(0, 0, 31, 19);
        GameCanvas.displayClip.drawFrame(graphics, 0, 64, 17, (byte) 0);
        switch (player.weapon) {
            case 0:
                GameCanvas.displayClip.drawFrame(graphics, 1, 64, 17, (byte) 0);
                return;
            case 1:
                GameCanvas.displayClip.drawFrame(graphics, 2, 64, 17, (byte) 0);
                return;
            default:
                return;
        }
    }

    /**
     * Repaints its clipped area with display frame 0 first, then draws a two-row bar at x 100,
     * rows 11 and 12. Its hue runs from 0, red, at empty to 89 at full.
     */
    private static void drawHealthBar(Graphics graphics, int health, int maxHealth) {
        graphics.setClip(96, 0, 46, hudHeight);
        GameCanvas.displayClip.drawFrame(graphics, 0, 64, 17, (byte) 0);
        // Example: health 50 of 100 gives lerp(0, 29, 50, 100) = 14 pixels and hue lerp(0, 89, 50,
        // 100) = 44.
        int filledWidth = lerp(0, 29, health, maxHealth);
        int hue = lerp(0, 89, health, maxHealth);
        graphics.setColor(hsvToRgb(hue, 97, 79));
        graphics.fillRect(100, 11, filledWidth, 1);
        graphics.setColor(hsvToRgb(hue, 100, 62));
        graphics.fillRect(100, 12, filledWidth, 1);
        graphics.setColor(hsvToRgb(hue, 100, 100));
    }

    /**
     * Clipped to a 16 by 8 box at (25, 1), repainted with frame 0. Weapon 0 shows "00" with
     * charGap -1, and the old gap is restored afterwards. Other weapons print getAmmo().
     */
    private static void drawAmmo(Graphics graphics) {
        graphics.setClip(25, 1, 16, 8);
        GameCanvas.displayClip.drawFrame(graphics, 0, 64, 17, (byte) 0);
        int pipCount;
        switch (player.weapon) {
            case 0:
                byte prevGap = GameCanvas.font.charGap;
                GameCanvas.font.charGap = -1;
                GameCanvas.font.drawText(graphics, "00", 25, 1, 16, 8, Graphics.HCENTER | Graphics.VCENTER);
                GameCanvas.font.charGap = prevGap;
                pipCount = 12;
                break;
            default:
                GameCanvas.font.drawText(graphics, "" + player.getAmmo(), 25, 1, 16, 8, Graphics.HCENTER | Graphics.VCENTER);
                // Shows up to eleven pips, one per ammo round modulo 12; weapon 0 always shows
                // twelve.
                pipCount = player.getAmmo() % 12;
                break;
        }
        int pip = 0;
        // Example: 17 rounds give 17 % 12 = 5 pips, each 2 pixels right of the one before.
        for (int x = 64; pip < pipCount; x += 2) {
            GameCanvas.displayClip.drawFrame(graphics, 5, x, 17, (byte) 0);
            pip++;
        }
    }

    /**
     * Fills rows 148 to 159 black, draws display frames 11 and 10 and lines at rows 147 and 146,
     * then the bar.
     */
    private final void drawBottomBar(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 160 - footerHeight, 128, footerHeight);
        GameCanvas.displayClip.drawFrame(graphics, 11, 64, 160, (byte) 0);
        graphics.setColor(-12990985);
        graphics.drawLine(0, 160 - (footerHeight + 1), 128, 160 - (footerHeight + 1));
        graphics.setColor(-13925469);
        graphics.drawLine(0, 160 - (footerHeight + 2), 128, 160 - (footerHeight + 2));
        drawFooterLabel(graphics);
        drawProgressBar(graphics);
    }

    /**
     * The bar is oxygenPercent pixels long from x 16 on rows 154 and 155, so 100 reaches x 116.
     */
    private static void drawProgressBar(Graphics graphics) {
        int width = player.oxygenPercent;
        graphics.setColor(-4789271);
        graphics.drawLine(16, 154, 16 + width, 154);
        graphics.setColor(-7883855);
        graphics.drawLine(16, 155, 16 + width, 155);
    }

    /**
     * Two passes set the draw order: on-screen items of every kind except 10, 2 and 9 first, then
     * the player when in state 19, then kinds 10, 2 and 9 on top. Null slots are skipped.
     */
    private static void drawItems(Graphics graphics, long time, int camX, int camY) {
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (GameCanvas.levelItems[i] != null && GameCanvas.levelItems[i].kind != 10 && GameCanvas.levelItems[i].kind != 2 && GameCanvas.levelItems[i].kind != 9 && isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight())) {
                GameCanvas.levelItems[i].paint(graphics, time, camX, camY);
            }
        }
        if (player.state == 19) {
            player.paint(graphics, time, camX, camY);
        }
        for (int i2 = 0; i2 < GameCanvas.levelItems.length; i2++) {
            if (GameCanvas.levelItems[i2] != null && (GameCanvas.levelItems[i2].kind == 10 || GameCanvas.levelItems[i2].kind == 2 || GameCanvas.levelItems[i2].kind == 9) && isOnScreen(GameCanvas.levelItems[i2].getLeft(), GameCanvas.levelItems[i2].getTop(), GameCanvas.levelItems[i2].getWidth(), GameCanvas.levelItems[i2].getHeight())) {
                GameCanvas.levelItems[i2].paint(graphics, time, camX, camY);
            }
        }
    }

    private static void drawFooterLabel(Graphics graphics) {
        GameCanvas.displayClip.drawFrame(graphics, 10, 64, 160, (byte) 0);
    }

    /**
     * The same ring walk as updateActiveSprites, painting only active projectiles.
     */
    private void drawActiveSprites(Graphics g, long time, int camX, int camY) {
        GameObject sprite = this.spritePool.anchor;
        while (sprite != null) {
            if (sprite.active) {
                sprite.paint(g, time, camX, camY);
            }
            sprite = sprite.previous;
        }
    }

    public static final long getGameTime() {
        return gameTime;
    }

    /**
     * True when the player touches the line of any living on-screen type 2 item.
     */
    private static boolean playerCrossesItemLine() {
        // A breathing player cannot trip an alarm, and neither can one in state 19.
        if (player.breathing) {
            return false;
        }
        for (int i = 0; i < GameCanvas.levelItems.length; i++) {
            if (isOnScreen(GameCanvas.levelItems[i].getLeft(), GameCanvas.levelItems[i].getTop(), GameCanvas.levelItems[i].getWidth(), GameCanvas.levelItems[i].getHeight())) {
                switch (GameCanvas.levelItems[i].kind) {
                    case 2:
                        if (rectsIntersectSegments(GameCanvas.levelItems[i].getLinePoint(0), GameCanvas.levelItems[i].getLinePoint(1), GameCanvas.levelItems[i].getLinePoint(2), GameCanvas.levelItems[i].getLinePoint(3), player.getLeft(), player.getTop(), player.getWidth(), player.getHeight()) && player.state != 19 && GameCanvas.levelItems[i].isAlive()) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Example: anchor 100 and offset 20 give 90 for mode 0 and 110 for mode 1. Any other mode
     * returns 0.
     */
    public static final int offsetByAnchor(byte anchorMode, int anchor, int offset) {
        switch (anchorMode) {
            case 0:
                return anchor - (offset >> 1);
            case 1:
                return anchor + (offset >> 1);
            default:
                return 0;
        }
    }

    /**
     * For 128 by 129 this gives halfViewHeight 64, focusOffsetWide 85, focusOffsetNarrow 42 and
     * focusOffsetYLow 43. The camera then snaps to the target without easing, and viewTileX and
     * viewTileY are recorded so the next scroll delta starts at zero.
     */
    private void setViewport(int x, int y, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        halfViewHeight = viewHeight >> 1;
        focusOffsetY = halfViewHeight;
        focusOffsetWide = (width << 1) / 3;
        focusOffsetYLow = height / 3;
        focusOffsetNarrow = width / 3;
        centerCameraOn(x, y);
        cameraX = targetCamX << 10;
        cameraY = targetCamY << 10;
        this.viewTileX = getTileColumn();
        this.viewTileY = getTileRow();
    }

    /**
     * Example: mapWidthPx 320 and x 250 give 250 + 128 > 320, so targetCamX becomes 192. A map
     * smaller than the view yields a negative target.
     */
    private static void clampCamera(int x, int y) {
        targetCamX = x < 0 ? scrollMinX : x;
        targetCamY = y < 0 ? scrollMinY : y;
        // Tests the raw argument x, not the already corrected targetCamX.
        if (x + viewWidth > mapWidthPx) {
            targetCamX = mapWidthPx - viewWidth;
        }
        if (y + viewHeight > mapHeightPx) {
            targetCamY = mapHeightPx - viewHeight;
        }
    }

    /**
     * Puts the player's x 85 pixels from the view's left when facing is 1, or 42 otherwise. The
     * given y sits 64 pixels below the view's top, or 43 in player states 31 and 34. Example: x
     * 300 with facing 1 targets 215 before clamping.
     */
    private void centerCameraOn(int x, int y) {
        int scrollX;
        int scrollY;
        if (player.facing == 1) {
            scrollX = focusOffsetWide;
        } else {
            scrollX = focusOffsetNarrow;
        }
        scrollX = x - scrollX;
        if (player.state != 31 && player.state != 34) {
            scrollY = focusOffsetY;
        } else {
            scrollY = focusOffsetYLow;
        }
        clampCamera(scrollX, y - scrollY);
    }

    /**
     * The camera eases toward the target from the previous call before the new target is set, so
     * it trails the player by one call.
     */
    public final void followPlayer() {
        updateCamera();
        centerCameraOn(player.getX(), player.getTop());
    }

    /**
     * True only when the whole box lies inside the view, edges included.
     */
    private static boolean isInsideView(int x, int y, int width, int height) {
        if (getCameraX() <= x && getCameraX() + viewWidth >= x + width && getCameraY() <= y && getCameraY() + viewHeight >= y + height) {
            return true;
        }
        return false;
    }

    /**
     * True when the box touches the view at all. Shared edges count, as in rectsOverlap.
     */
    public static final boolean isOnScreen(int x, int y, int width, int height) {
        return rectsOverlap(x, y, width, height, getCameraX(), getCameraY(), viewWidth, viewHeight);
    }

    /**
     * Folds the angle into 0 to 90 using sine symmetry. Example: 200 degrees reads -sinTable[20] =
     * -350, and 100 reads sinTable[80] = 1008.
     */
    private static int sinDegrees(int degrees) {
        if (degrees < 0) {
            degrees = (degrees % 360) + 360;
        } else if (degrees >= 360) {
            degrees %= 360;
        }
        if (degrees > 270) {
            return -sinTable[360 - degrees];
        }
        if (degrees > 180) {
            return -sinTable[degrees - 180];
        }
        if (degrees > 90) {
            return sinTable[180 - degrees];
        }
        return sinTable[degrees];
    }

    /**
     * Example: cosDegrees(30) reads sinDegrees(60) = 886.
     */
    private static int cosDegrees(int degrees) {
        return sinDegrees(90 - degrees);
    }

    /**
     * Returns tan(degrees) * 1024 for any int angle. Near 90 and 270 the entries are very large, so
     * callers multiplying by them can overflow int.
     */
    private static int tanDegrees(int degrees) {
        if (degrees < 0) {
            degrees = (degrees % 360) + 360;
        } else if (degrees >= 360) {
            degrees %= 360;
        }
        return tanTable[degrees];
    }

    /**
     * Requests a collection and then blocks the calling thread for 400 ms. An interrupt only
     * prints a stack trace.
     */
    public static final void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a value from min to max inclusive. Example: randomRange(3, 5) takes a non-negative
     * int modulo 3, then adds 3.
     */
    public static final int randomRange(int min, int max) {
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    /**
     * Progress is dt / dur with 10 fractional bits, times the span. Example: lerp(14, 0, 125, 250)
     * = 14 + (512 * -14 >> 10) = 7. dt at or below 0 returns from, and dt at or past dur returns
     * to.
     */
    public static int lerp(int from, int to, long dt, long dur) {
        if (dt <= 0) {
            return from;
        }
        if (dt >= dur) {
            return to;
        }
        return (int) (from + ((((dt << 10) / dur) * (to - from)) >> 10));
    }

    /**
     * Edges are inclusive, so boxes that only share a border count as overlapping. Example: (0, 0,
     * 10, 10) and (10, 0, 5, 5) overlap because 10 <= 0 + 10.
     */
    public static final boolean rectsOverlap(int bx, int by, int bwidth, int bheight, int x, int y, int width, int height) {
        if (y + height >= by && y <= by + bheight && x + width >= bx && x <= bx + bwidth) {
            return true;
        }
        return false;
    }

    private static boolean spritesOverlap(GameObject a, GameObject b) {
        return rectsOverlap(a.getLeft(), a.getTop(), a.getWidth(), a.getHeight(), b.getLeft(), b.getTop(), b.getWidth(), b.getHeight());
    }

    /**
     * Slots added at the end are null until the caller fills them. The input array is left as it
     * was.
     */
    public static final Monster[] growItems(Monster[] items, int count) {
        Monster[] result = new Monster[(items.length + count)];
        System.arraycopy(items, 0, result, 0, items.length);
        return result;
    }

    /**
     * Converts hue 0 to 360 with saturation and value as 0 to 100 percentages into 0xRRGGBB, with
     * no alpha byte. Zero saturation gives grey at v percent of 255.
     */
    public static final int hsvToRgb(int h, int s, int v) {
        int[] rgb = new int[3];
        if (s == 0) {
            rgb[0] = (v * 255) / 100;
            rgb[1] = (v * 255) / 100;
            rgb[2] = (v * 255) / 100;
        } else {
            if (h == 360) {
                h = 0;
            }
            // Example: h 30, s 100, v 100 gives sector 0 and mod 50, so p 0 and t 50. The result
            // is red 255, green 127, blue 0.
            int sectorBase = (h / 60) * 100;
            int mod = ((h * 100) / 60) - sectorBase;
            int p = (v * (100 - s)) / 100;
            int q = ((100 - ((s * mod) / 100)) * v) / 100;
            int t = ((100 - ((s * (100 - mod)) / 100)) * v) / 100;
            switch (sectorBase / 100) {
                case 0:
                    rgb[0] = (v * 255) / 100;
                    rgb[1] = (t * 255) / 100;
                    rgb[2] = (p * 255) / 100;
                    break;
                case 1:
                    rgb[0] = (q * 255) / 100;
                    rgb[1] = (v * 255) / 100;
                    rgb[2] = (p * 255) / 100;
                    break;
                case 2:
                    rgb[0] = (p * 255) / 100;
                    rgb[1] = (v * 255) / 100;
                    rgb[2] = (t * 255) / 100;
                    break;
                case 3:
                    rgb[0] = (p * 255) / 100;
                    rgb[1] = (q * 255) / 100;
                    rgb[2] = (v * 255) / 100;
                    break;
                case 4:
                    rgb[0] = (t * 255) / 100;
                    rgb[1] = (p * 255) / 100;
                    rgb[2] = (v * 255) / 100;
                    break;
                case 5:
                    rgb[0] = (v * 255) / 100;
                    rgb[1] = (p * 255) / 100;
                    rgb[2] = (q * 255) / 100;
                    break;
                default:
                    break;
            }
        }
        return ((rgb[0] << 16) | (rgb[1] << 8)) | rgb[2];
    }

    /**
     * True only when the third argument lies from pos up to but not including anchor.
     */
    public static final boolean isInRange(int pos, int anchor, int width) {
        if (width >= pos && width < anchor) {
            return true;
        }
        return false;
    }

    /**
     * Tests segment a-b against the top, left, right and bottom edges of the box at (cx, cy) sized
     * dx by dy. A segment lying wholly inside the box crosses no edge and gives false. Inputs are
     * widened to long before the cross products.
     */
    private static boolean rectsIntersectSegments(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        if (segmentsIntersect((long) ax, (long) ay, (long) bx, (long) by, (long) cx, (long) cy, (long) (cx + dx), (long) cy)) {
            return true;
        }
        if (segmentsIntersect((long) ax, (long) ay, (long) bx, (long) by, (long) cx, (long) cy, (long) cx, (long) (cy + dy))) {
            return true;
        }
        if (segmentsIntersect((long) ax, (long) ay, (long) bx, (long) by, (long) (cx + dx), (long) cy, (long) (cx + dx), (long) (cy + dy))) {
            return true;
        }
        if (segmentsIntersect((long) ax, (long) ay, (long) bx, (long) by, (long) cx, (long) (cy + dy), (long) (cx + dx), (long) (cy + dy))) {
            return true;
        }
        return false;
    }

    public static final void swapElements(int[] array) {
        int temp = array[0];
        array[0] = array[1];
        array[1] = temp;
    }

    /**
     * True when segments a-b and c-d share a point, endpoints included.
     */
    private static boolean segmentsIntersect(long ax, long ay, long bx, long by, long cx, long cy, long dx, long dy) {
        long abx = bx - ax;
        long aby = by - ay;
        long cdx = dx - cx;
        long cdy = dy - cy;
        long negCdx = -cdx;
        // denom is the cross product of a-b with c-d. When positive, the call repeats with a and b
        // swapped, which flips its sign, so recursion goes at most one level deep.
        long denom = cdy * (bx - ax) + negCdx * (by - ay);
        // A segment crossing the other way is tested again from its other end.
        if (-cdy * abx + cdx * aby < 0L) {
            return segmentsIntersect(bx, by, ax, ay, cx, cy, dx, dy);
        }
        if (denom == 0L) {
            // parallel segments only count when they start at the same point
            if (abx == 0L && aby == 0L || (ax - cx) * cdy + (ay - cy) * negCdx != 0L) {
                return false;
            }
            return ax == cx && ay == cy;
        }
        try {
            // intersection parameters in 20.12 fixed point
            long t = (cdy * (cx - ax) + negCdx * (cy - ay) << 12) / denom;
            long u = (aby * (ax - cx) + (-abx) * (ay - cy) << 12) / (aby * (dx - cx) + (-abx) * (dy - cy));
            // 4096 stands for 1.0, so both crossing parameters must lie from 0 to 1 inclusive, and
            // touching at an endpoint counts.
            return t >= 0L && t <= 4096L && u >= 0L && u <= 4096L;
        } catch (ArithmeticException e) {
            return false;
        }
    }

    /**
     * Fills an image with one colour, alpha in the top byte over the 24 bit rgb, with alpha
     * processing on. Each call allocates width * height ints, 20480 for the 128 by 160 death fade.
     */
    public static final Image createSolidImage(int width, int height, int alpha, int rgb) {
        int[] data = new int[(width * height)];
        int a = alpha << 24;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[(y * width) + x] = a | rgb;
            }
        }
        return Image.createRGBImage(data, width, height, true);
    }
}
