package unnamed;

/**
 * Game screen logic: turn order, unit selection, HUD drawing and bonus tracking.
 */
public final class GameCanvas implements Constants, Callback {

    static final int WIDTH = Constants.SCREEN_WIDTH;
    static final int HEIGHT = Constants.SCREEN_HEIGHT;
    /**
     * Each map column is 32 pixels wide.
     */
    static final int MAP_WIDTH = GameCanvas.mapColumns << 5;
    private static int infoBarY = GameCanvas.HEIGHT - 11;
    private static int actionIconY = GameCanvas.HEIGHT - 42;
    private static Bitmap buttonsImage;
    private static Bitmap backBuffer;
    private static long lastUpdateTime;
    private static int[] tempValues = new int[3];
    private static int[] lookupTable;
    /**
     * One entry per bonus flag, matching the 27 bits of bonusBits.
     */
    private static int[] bonusOrder = new int[27];
    static int[] bonusFlags = new int[27];
    private static int[] clipLengths = new int[18];
    static byte[] levelData = null;
    private static short accuracyX = 0;
    private static short accuracyY = 0;
    static int aimJitterX = -1;
    static int aimJitterY = -1;
    static short selectedItem = -1;
    private static short auxCounter = 0;
    static int longTimerMillis = 25000;
    /**
     * 131072 is 2 << 16, 65536 is 1 << 16, 16384 is a quarter of that and 8192 an eighth.
     */
    private static int[] stepSizes = {131072, 131072, 65536, 8192, 16384, 8192, 16384, -1};
    private static Panel msgPanel;
    private static boolean clearPending = false;
    public static int frameCounter;
    private static int frameTicks;
    static int subState;
    static boolean gameRunning;
    private static int[] slotValues = new int[4];
    private static boolean campaignMode = false;
    static int currentLevel = 1;
    private static int levelMask = 0;
    private static boolean overlayVisible = false;
    private static Font headerText;
    private static short[] messageIds;
    private static short[] menuItems = {87, 78, 54, 59, 74, 76, 91, 85, 86};
    private static Bitmap iconsImage;
    static Graphics canvas;
    public static Font textBuffer = null;
    public static Font textPanel;
    private static short[] keyMap = new short[128];
    public static Object titleFont;
    public static Object mainFont;
    private static Object labelFont;
    private static Object numberFont;
    static Backdrop[] buttons;
    static boolean animating = false;
    static Actor player;
    public static int gameMode;
    public static int difficulty;
    public static int accountType;
    private static int[] counters = new int[3];
    static boolean autoPlay = false;
    private static boolean inputLocked = false;
    private static long scoreBarShownAt = 0L;
    static boolean hasPause = false;
    static boolean cameraMoving2 = false;
    private static boolean actionTaken = false;
    static int selectedIndex2 = -1;
    private static int movesLeft;
    private static int currentTab;
    private static int lastSelected = -1;
    private static int previousTeam;
    /**
     * Indexed by team id 0..4.
     */
    static int[] tabStates = new int[5];
    private static int[] tabCounts = new int[5];
    static int pendingCount = 0;
    private static int commonTeam;
    static boolean levelComplete = false;
    static boolean unitMoving = false;
    private static boolean hudHidden = false;
    static int mapOffsetY = 0;
    private static int animCounter = 0;
    static int clipRange = 32768;
    private static int[] barValues = new int[5];
    private static int[] msgTimer = new int[5];
    private static int[] barDeltas = new int[5];
    private static int barTotal = 0;
    static int[][] levelGrid = new int[5][27];
    static int hintCounter = 0;
    private static boolean pauseRequested = false;
    static Actor lastPlayer = null;
    private static int cameraSpeed = Constants.CAMERA_START;
    static int cursorX = 0;
    static int cursorY = 0;
    static int bonusCount = 0;
    /**
     * Holds bonus flags 0..26 as bits 0..26.
     */
    static long bonusBits = 0L;
    static boolean moved;
    private static int slotTimer;
    private static int scanStart;
    private static boolean isPauseInputPressed = false;
    private static int selectedIndex;
    private static int hintIndex;
    private static short[] softkeyLabels = {1010, 1009, 68, 30, 1009, 1010};
    static Font dialogPanel;
    private static int activePlayers;
    static boolean endRequested;
    private static boolean isInputDisabled;
    public static int activeWidgetIndex;
    static Actor[] units;
    static byte[] entityFlags;
    static int firstEntity;
    static int unitCount;
    private static boolean isInputListActive;
    private static int hintSlot;
    static int actorCount;
    public static long nextTurnTimeLeft;
    public static long pauseOffset;
    private static int finished;
    private static long exitTime;
    public static long pauseDuration;

    /** Marks one of the 27 bonus flags as collected and unlocks the reward once all are set. */
    public static void addBonusBit(int flag) {
        // Flags are collected only during autoplay and only until reward 7 is completed.
        if (autoPlay && !isCompleted(7)) {
            switch (flag) {
                // Flag n sets bit n (1 << n). Values outside 0..26 change nothing.
                case 0 -> bonusBits |= (long) 1;
                case 1 -> bonusBits |= (long) 2;
                case 2 -> bonusBits |= (long) 4;
                case 3 -> bonusBits |= (long) 8;
                case 4 -> bonusBits |= (long) 16;
                case 5 -> bonusBits |= (long) 32;
                case 6 -> bonusBits |= (long) 64;
                case 7 -> bonusBits |= (long) 128;
                case 8 -> bonusBits |= (long) 256;
                case 9 -> bonusBits |= (long) 512;
                case 10 -> bonusBits |= (long) 1024;
                case 11 -> bonusBits |= (long) 2048;
                case 12 -> bonusBits |= (long) 4096;
                case 13 -> bonusBits |= (long) 8192;
                case 14 -> bonusBits |= (long) 16384;
                case 15 -> bonusBits |= (long) 32768;
                case 16 -> bonusBits |= (long) 65536;
                case 17 -> bonusBits |= (long) 131072;
                case 18 -> bonusBits |= (long) 262144;
                case 19 -> bonusBits |= (long) 524288;
                case 20 -> bonusBits |= (long) 1048576;
                case 21 -> bonusBits |= (long) 2097152;
                case 22 -> bonusBits |= (long) 4194304;
                case 23 -> bonusBits |= (long) 8388608;
                case 24 -> bonusBits |= (long) 16777216;
                case 25 -> bonusBits |= (long) 33554432;
                case 26 -> bonusBits |= (long) 67108864;
                default -> {
                }
            }

            // count the flags set so far
            bonusCount = 0;
            for (int i = 0; i < 27; i++) {
                // The count is rebuilt from all bits each time, so setting the same flag again
                // does not raise it.
                if ((bonusBits & ((long) 1 << i)) != 0) bonusCount++;
            }

            // all 27 flags collected
            if (bonusCount == 27) {
                // Runs whenever the call finds all 27 bits set.
                unlock(7);
                setState(15);
            }
        }
    }

    /** Lets the selected unit run its action for this frame. */
    private static void updateActiveUnit() {
        // Only the selected unit acts, and only while its stats[12] is nonzero.
        if (player != null && player.index == selectedIndex2 && player.stats[12] != 0) {
            Actor.clearEffects();
            switch (player.species) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 24:
                case 25:
                case 27:
                case 34:
                    player.performAction();
                    break;
                case 4:
                    // Species 4 never calls performAction. In subState 2 this key sets bit 0x20 in
                    // Actor.globalFlags.
                    if (subState == 2 && Input.isKeyPressed(4112)) {
                        Actor.globalFlags |= 0x20;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /** Ends the current unit's move once pending countdowns are done. */
    public static void finishMove() {
        // Once only one side or no side is left and autoplay is off, the move is not closed here.
        if (getSingleTeam() != -1 && !autoPlay) {
            return;
        }

        // While unit countdowns are still pending the move stays open, and a later call has to
        // finish it.
        if (!updateCountdown()) {
            return;
        }

        // An end request switches to subState 2 and leaves the turn state untouched.
        if (endRequested) {
            if (subState != 2) setSubState(2);
            return;
        }

        setState2(2);
        // remember the team that just moved
        if ((lastSelected = player.stats[3]) != 0 || accountType != 0) {
            previousTeam = lastSelected;
        }
        // remember the unit index per team to continue from it next time
        tabCounts[lastSelected] = selectedIndex2;

        Actor.targeting = false;
        player.stats[15] = 0;

        if (Actor.focusedActor != null) {
            removeSprite(Actor.focusedActor.index);
            Actor.focusedActor = null;
        }

        if (subState != 2) setSubState(2);

        if (player != null && player.category == 1 && !player.isDead()) {
            Actor.clearEffects();
            player.stats[15] = -1;
            player.setAction((byte) 7);
        }
        // With no selection, updateActiveUnit lets no unit act until the next turn is set up.
        selectedIndex2 = -1;
        setState2(0);
        Actor.turnInProgress = false;
    }

    static boolean isSelectionActive() {
        if (accountType != 58 && accountType != 61 && !autoPlay) {
            return false;
        }
        return true;
    }

    /** Pick the next alive unit to act and begin that turn's input flow. */
    private static void beginTurn() {
        Actor.turnInProgress = false;
        animating = false;
        pendingCount = 0;

        if (player != null) {
            player.stats[15] = -1;
            player.stats[21] = 0;
            if (player.species == 25) {
                player.timers[7] = 0;
                player.setAction((byte) 7);
                Actor.clearEffects();
            }
        }

        levelComplete = false;
        actionTaken = false;
        mapOffsetY = 0;

        for (int e = firstEntity; e < firstEntity + unitCount; e++) {
            Actor actor;
            if (entityFlags[e] == 1 && (actor = units[e]).category == 1) {
                actor.stats[19] = 0;
            }
        }

        resetUnitFlags();

        // Turn selection stops once only one side or no side is left, except in autoplay.
        if (getSingleTeam() != -1 && !autoPlay) return;

        // pick the next team that still has units
        int firstTeam = 1;
        // With accountType 0 the wrap skips team 0, so the scan below only looks at other teams.
        if (accountType != 0) firstTeam = 0;

        // With accountType 0, team 0 moves after every other team: after team 0 the next team with
        // units after previousTeam plays, and after any other team it is team 0 again. With a
        // nonzero accountType all teams rotate in turn. For example, previousTeam 2 gives 3.
        if (lastSelected == 0 || accountType != 0) {
            currentTab = previousTeam + 1;
            if (currentTab >= 5) currentTab = firstTeam;

            if (!autoPlay) {
                // At least one team reachable in this wrap range must have a positive tabStates
                // entry, or this loop never ends.
                while (tabStates[currentTab] <= 0) {
                    currentTab++;
                    if (currentTab >= 5) currentTab = firstTeam;
                }
            } else {
                currentTab = 0;
            }
        } else {
            currentTab = 0;
        }

        // resume round-robin within the team from the remembered unit
        int next = tabCounts[currentTab];
        // Starts one past the unit this team moved last and wraps within
        // firstEntity..firstEntity+unitCount-1, so units take turns in order. The team needs at
        // least one active, living category-1 unit, or this loop never ends.
        do {
            next++;

            if (next < firstEntity) next = firstEntity;
            if (next > firstEntity + unitCount - 1) next = firstEntity;
        } while (units[next].category != 1 || units[next].isDead() || units[next].stats[3] != currentTab
                || (units[next].flags & 0x18) != 0);
        selectedIndex2 = next;

        // This must run before player is replaced below, because it resets the action of the unit
        // that just finished, not the new one.
        if (player != null && player.category == 1 && !player.isDead() && (player.species == 45 || player.species == 8
                || player.species == 44 || player.species == 2 || player.species == 3 || player.species == 39
                || player.species == 4 || player.species == 5 || player.species == 38 || player.species == 27
                || player.species == 41 || player.species == 40 || player.species == 17)) {
            Actor.clearEffects();
            player.setAction((byte) 1);
        }

        player = units[selectedIndex2];
        // Resetting all units' movePoints happens earlier in resetUnitFlags, so the acting unit's
        // 3 is not overwritten.
        player.movePoints = 3;
        player.stats[9] = 0;
        player.selected = true;
        player.highlighted = true;
        levelComplete = false;
        unitMoving = false;
        moved = false;

        prepareTurn();
        initRound();
        setState2(0);

        // && binds tighter than ||. The move phase starts at once unless accountType is 58 or 61
        // and movesLeft is positive; in that case subState 15 comes first.
        if (accountType != 58 && accountType != 61 || movesLeft <= 0) beginMoveTurn();
        else setSubState(15);

        if (difficulty == 5) {
            player.applyEffect((byte) 3);
        }

        if (!autoPlay) Actor.resetInput();
        if (player.stats[12] == 0) {
            Actor.clearEffects();
            player.setAction((byte) 1);

            // 45000 ms is a 45 second turn timer.
            nextTurnTimeLeft = 45000L;
            short range;
            // Jitter scales with distance from 80 or 100. accuracyX 90 gives range 10 and
            // randomInRange(5, 10). accuracyX 50 gives range 30 and randomInRange(15, 30).
            if (accuracyX >= 80) {
                range = (short) (100 - accuracyX);
                aimJitterX = randomInRange(range / 2, range);
            } else {
                range = (short) (80 - accuracyX);
                aimJitterX = randomInRange(range / 2, range);
            }
            // Only a positive odd result keeps its sign. Even values, including 0, and negative
            // odd values are negated.
            if (aimJitterX % 2 != 1) aimJitterX = 0 - aimJitterX;

            if (accuracyY >= 80) {
                range = (short) (100 - accuracyY);
                aimJitterY = randomInRange(range / 2, range);
            } else {
                range = (short) (80 - accuracyY);
                aimJitterY = randomInRange(range / 2, range);
            }
            if (aimJitterY % 2 != 1) aimJitterY = 0 - aimJitterY;
        }

        if (player.stats[12] == 1 && difficulty != 5) {
            player.stats[15] = 0;
            player.setAction((byte) 3);
        }

        Actor.aimLocked = false;
        Actor.turnInProgress = true;
        Actor.actionTimer = 0L;
        Actor.charging = false;
        Actor.chargePower = 0;
        Actor.chargeAngle = 0;
        Actor.chargeTicks = 0;
        player.velocityX = 0;
        player.velocityY = 0;
    }

    /**
     * Returns the only team that still has active units, -1 if hostile teams
     * remain, or -2 if no team has active units.
     */
    private static int getSingleTeam() {
        byte team = -1;

        // Every team is compared only with the first team found, so two teams that are hostile to
        // each other but not to the first one still count as one side.
        for (int e = 0; e < actorCount; e++) {
            if ((units[e].flags & 0x18) == 0 && units[e].category == 1 && !units[e].isDead()) {
                byte teamId = units[e].stats[3];
                if (team == -1) {
                    team = teamId;
                } else if (Actor.areHostile(team, teamId)) {
                    return -1;
                }
            }
        }

        // No active living unit at all gives -2, which callers treat separately from a single
        // surviving team.
        if (team == -1) return -2;
        return team;
    }

    static int getStepSize(int type) {
        switch (type) {
            case 0:
            case 6:
                // 786432 is 12 << 16, 196608 is 3 << 16 and 65536 is 1 << 16.
                return 786432;
            case 1:
                return 786432;
            case 4:
            case 22:
                return 0;
            case 9:
            case 21:
                return 196608;
            case 14:
                return 786432;
            case 15:
                return 786432;
            case 18:
                return 786432;
            default:
                return 65536;
        }
    }

    static boolean isGroundType(byte type) {
        if (type != 1 && type != 18 && type != 22) {
            return false;
        }
        return true;
    }

    static boolean isFlyingType(int type) {
        if (type != 0 && type != 1 && type != 18 && type != 15 && type != 6) {
            return false;
        }
        return true;
    }

    static boolean isNotSpecial(byte type) {
        if (type != -1 && type != 8 && type != 17 && type != 12 && type != 3 && type != 5 && type != 102
                && type != 10 && type != 13 && type != 19 && type != 11 && type != 7 && type != 22 && type != 4
                && type != 2 && type != 20) {
            return true;
        }
        return false;
    }

    /** Draws the wind gauge, turn icon, timers and the score bar. */
    private static void drawHud(Graphics gfx) {
        Graphics gfxA = gfx;
        Graphics gfxB = gfx;

        // gauge stage 0..3 and direction from the current offset
        int stage = Math.abs(mapOffsetY << 2) / 32768;
        // An offset of zero counts as direction -1, so the gauge is drawn flipped and shifted 20
        // pixels.
        int dir = (mapOffsetY > 0) ? 1 : -1;

        if (frameTicks % (1 << (3 - stage)) == 0) animCounter++;

        int baseY = Constants.HUD_Y;
        if (Actor.fastMode) {
            baseY /= 2;
            drawFilledBox(gfxB, -1090186718, 0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        }

        int baseX2 = Constants.HUD_X;
        int baseY2 = baseY;
        // An offset of at least clipRange / 10 (3276 by default) draws as stage 1 even though the
        // animation rate above was taken from stage 0.
        if (stage == 0 && Math.abs(mapOffsetY) >= clipRange / 10) stage = 1;

        int flip = 0, tx2 = 0;
        if (dir != 1) {
            flip = 1;
            tx2 = 20;
        }

        if (stage != 0) {
            int frameCount = buttons[6].getFrameCount(stage - 1);
            buttons[6].drawFrame(1, baseX2, baseY2, 0);
            buttons[6].drawAnimFrame(stage - 1, animCounter % frameCount, baseX2 + tx2, baseY2, flip);
        } else {
            buttons[6].drawFrame(1, baseX2, baseY2, 0);
        }

        // In fast mode only the gauge and two key hints are drawn, and the rest of the HUD is
        // skipped.
        if (Actor.fastMode) {
            drawButton(gfxA, Constants.HUD_X - 20, Constants.HUD_Y / 2, Input.getKeyIcon(2052), 0);
            drawButton(gfxA, Constants.HUD_X + 40, Constants.HUD_Y / 2, Input.getKeyIcon(8200), 1);
            return;
        }

        GraphicsUtil.setFont(numberFont);
        int iconX2 = Constants.TURN_ICON_X;
        int iconY2 = Constants.TURN_ICON_Y;

        int mX = Constants.TURN_ICON_X;
        int my = cameraSpeed + 7;
        int infobarY = infoBarY;

        int iba = 0;

        // the turn icon blinks for a while after a hint
        if ((currentTab == 0 && !isInputDisabled) || accountType != 0) {
            iba = 1;
            // For 120 frames after hintSlot the icon is hidden in 4 of every 8 frames.
            if (frameCounter - hintSlot < 120 && frameCounter % 8 < 4) {
                iba = 0;
            }
        } else if (currentTab == 0 && isInputDisabled && isInputListActive) {
            iba = 1;
        }

        if ((iba != 0) && (hintIndex != -1 || autoPlay)) {
            buttons[6].drawFrame(3, iconX2, iconY2, 0);
        }

        Graphics gfxC = gfxA;
        if (!autoPlay && dialogPanel != null && subState != 7) {
            drawItem(gfxC, dialogPanel, 0, 3, 42, false);
        }

        boolean niuc = accountType == 58 || accountType == 61 || currentTab == 0;

        if (niuc && player != null && !isInputDisabled && (selectedIndex != -1 || autoPlay)
                && player.stats[12] == 1 && player.stats[12] == 1 && cameraMoving2
                && cameraSpeed <= Constants.CAMERA_LIMIT) {

            if (player.species == 17) {
                buttons[1].drawFrame(81, mX, my, 0);
            } else {
                if (player.stats[15] != -1 && levelGrid[player.stats[3]][player.stats[15]] != 0) {
                    drawCell(gfxA, player.stats[15], 4, actionIconY);
                }
            }
        }

        if (selectedIndex != -1 || autoPlay) {
            buttons[6].reset();
            buttons[6].drawFrame(0, 22, infobarY, 0);
            infobarY--;
            Graphics gfxD = gfxA;
            boolean nl = true;
            if (!autoPlay) {
                GraphicsUtil.setGraphics(gfxD);
                int digitCount = -1;

                if (activeWidgetIndex != -1 && (units[activeWidgetIndex].category == 11
                        || units[activeWidgetIndex].category == 22)) {
                    int infobart = 5000;
                    long timel;
                    if (lastPlayer != null && lastPlayer.stats[2] == 1) infobart = longTimerMillis;

                    // Seconds left before the fuse. The base is 5000 ms, or longTimerMillis (25000
                    // by default) when lastPlayer.stats[2] is 1, and pauseOffset pushes the
                    // deadline back by time spent paused.
                    timel = (infobart + units[activeWidgetIndex].fuseTime + pauseOffset - Input.getTime()) / 1000L;
                    digitCount = (int) timel;
                } else if (finished != 0) {
                    if (!levelComplete) digitCount = (int) (nextTurnTimeLeft / 1000L);
                    else digitCount = (int) ((pauseDuration - (Input.getTime() - (exitTime + pauseOffset))) / 1000L);
                } else nl = false;

                // Negative or four-digit values are not shown.
                if (nl && (digitCount >= 0 && digitCount <= 999)) {
                    textPanel.clear();
                    textPanel.appendInt(digitCount);

                    // below six seconds the number blinks
                    boolean canDraw = false;
                    // Below 6 seconds the number is drawn in 11 of every 20 frames.
                    if (digitCount >= 6) {
                        GraphicsUtil.setFont(numberFont);
                        canDraw = true;
                    } else if (frameCounter % 20 <= 10) {
                        GraphicsUtil.setFont(numberFont);
                        canDraw = true;
                    }

                    if (canDraw) drawSpellEffect(textPanel, 18, infobarY + 1, Constants.SCREEN_WIDTH, 10);
                }
            }
        }

        Graphics gfxDx = gfxA;
        // show the score bar for 2s
        if (hasPause && Input.getTime() - scoreBarShownAt > 2000L) hasPause = false;

        if (hasPause) {
            drawBorderedBox(gfxDx, 17512, 20, 0, 90, 36);
            drawOutlineBox(gfxDx, 0, 20, 0, 90, 36);

            for (int i5 = 0; i5 < activePlayers; i5++) {
                int startX = WIDTH / 2 + 43;
                int startY = 6 + i5 * 9;

                int px = 0;
                // The bar is at most 36 pixels wide when msgTimer equals barTotal. For example, 50
                // of 100 gives 18 pixels. A positive value that rounds to 0 still draws 1 pixel.
                if (barTotal != 0) px = msgTimer[i5] * 36 / barTotal;

                if (px == 0) {
                    // This continue also skips the step toward barValues below for this row.
                    if (msgTimer[i5] <= 0) continue;
                    px = 1;
                }

                // msgTimer moves by barDeltas each frame toward barValues and snaps to it when the
                // next step would pass it. The width above was taken before this step.
                if (msgTimer[i5] > barValues[i5] + barDeltas[i5] && barDeltas[i5] > 0)
                    msgTimer[i5] -= barDeltas[i5];
                else if (msgTimer[i5] < barValues[i5] + barDeltas[i5] && barDeltas[i5] < 0)
                    msgTimer[i5] -= barDeltas[i5];
                else msgTimer[i5] = barValues[i5];

                // The bar grows leftwards from WIDTH / 2 + 43.
                for (int image2 = 0; image2 < px; image2++) {
                    startX -= 1;

                    // Rows 0, 1 and 2 get their own colors. Any further row uses the first color.
                    int color = 16774175;
                    if (i5 == 1) color = 12072992;
                    else if (i5 == 2) color = 1624312;

                    gfxDx.setColor(color);
                    gfxDx.fillRect(startX, startY, 1, 5);
                }

                int si = 0;
                if (gameMode == 1) {
                    switch (i5) {
                        case 0 -> si = 208;
                        case 1 -> si = 208 + selectedItem + 1;
                        case 2 -> si = 208 + Actor.rivalCharacter + 1;
                        default -> {
                        }
                    }
                    GraphicsUtil.setFont(mainFont);
                    // - -2 adds 2, so labels start at WIDTH / 2 - 41.
                    drawImage(si, WIDTH / 2 - 43 - -2, startY, 6);
                } else {
                    GraphicsUtil.setFont(labelFont);
                    textBuffer = GraphicsUtil.loadText(6, textBuffer);
                    textPanel.clear();
                    textPanel.appendText(textBuffer);
                    textPanel.appendString(" ");
                    textPanel.appendInt(i5 + 1);
                    drawSpellEffect(textPanel, WIDTH / 2 - 43 - -2, startY + 3, Constants.SCREEN_WIDTH >> 1, 6);
                }
            }
        }
    }

    /** Draws the left (if any) and right softkey boxes with their labels. */
    private static void drawBanner(Graphics gfx, int code, int extra) {
        GraphicsUtil.setGraphics(gfx);
        Backdrop.setGraphics(gfx);
        GraphicsUtil.setFont(mainFont);
        // The left box is drawn only for a nonzero code. The right box always shows code 1011.
        if (code != 0) {
            // The box starts at x -25, so only its right half is on screen.
            drawBorderedBox(gfx, 675960, -25, Constants.SCREEN_HEIGHT - 15, 50, 30);
            drawOutlineBox(gfx, 924224, -25, Constants.SCREEN_HEIGHT - 15, 50, 30);
            int sel;
            // -1 from mapSelectionCode means no icon is drawn.
            if ((sel = mapSelectionCode(code)) != -1) {
                buttons[10].drawFrame(sel, 10, Constants.SOFTKEY_Y, 0);
            }
        }

        GraphicsUtil.setFont(mainFont);
        drawBorderedBox(gfx, 675960, Constants.SCREEN_WIDTH - 25, Constants.SCREEN_HEIGHT - 15, 50, 30);
        drawOutlineBox(gfx, 924224, Constants.SCREEN_WIDTH - 25, Constants.SCREEN_HEIGHT - 15, 50, 30);
        int sel;
        if ((sel = mapSelectionCode(1011)) != -1) {
            buttons[10].drawFrame(sel, Constants.RIGHT_SOFTKEY_X, Constants.SOFTKEY_Y, 0);
        }
    }

    /** Counts down pending unit timers one at a time; returns true once none is left. */
    private static boolean updateCountdown() {
        // When an end is requested, pending countdowns are skipped and reported as done.
        if (endRequested) {
            return true;
        }

        // Handles one unit at a time. The first visit focuses the unit and records the frame. More
        // than 5 frames later its fuseTime drops by one and scanning moves on. scanStart is not
        // reset here, so units before it are not revisited.
        for (int e = scanStart; e < actorCount; e++) {
            if ((units[e].flags & 0x18) == 0 && units[e].fuseTime > 0L) {
                if (slotTimer == 0) {
                    focusOnUnit(e);
                    slotTimer = frameCounter;
                    scanStart = e;
                    return false;
                }
                if (frameCounter - slotTimer > 5) {
                    units[e].fuseTime -= 1L;
                    slotTimer = 0;

                    // A fuse that reaches zero spawns the effect and removes the unit's sprite
                    // before switching to subState 5.
                    if (units[e].fuseTime == 0L) {
                        Actor.spawnEffect(units[e].x, units[e].y, 0, 0, (byte) 26, true);
                        removeSprite(e);
                        setSubState(5);
                    }
                    scanStart++;
                }
                return false;
            }
        }
        return true;
    }

    /** Returns the label text for the given index, or an empty text when out of range. */
    static Font getLabel(int e) {
        if (e >= 0 && e < 27) {
            // Indices 0..26 map to text ids 181..207.
            return textBuffer = GraphicsUtil.loadText(e + 181, textBuffer);
        }
        // The out-of-range result is the shared textPanel, which drawHud also clears and refills.
        textPanel.clear();
        return textPanel;
    }

    /** Ends the round when only one team is left; returns true if it did. */
    private static boolean tryAutoFire() {
        // Autoplay, replays and an end already in progress never end the round here.
        if (!autoPlay && !endRequested && !Actor.replaying) {
            // Only a win by team 0 in campaign mode updates progress. Level 3 sets bit 2 of
            // levelMask, because the shift binds looser than the subtraction.
            if ((commonTeam = getSingleTeam()) == 0 && campaignMode) {
                if (!isSolved(currentLevel)) {
                    levelMask |= 1 << currentLevel - 1;
                    isPauseInputPressed = false;
                } else {
                    isPauseInputPressed = true;
                }

                saveState();
            }

            if (commonTeam != -1) {
                // -2 means no team has units left; any other team id means one side remains.
                if (commonTeam == -2) setState(9);
                else setSubState(12);

                resetPending();
                return true;
            }
            return false;
        }
        return false;
    }

    /** Resets the per-turn flags of all active units before a new turn. */
    private static void resetUnitFlags() {
        for (int e = firstEntity; e < firstEntity + unitCount; e++) {
            Actor actor;
            if (entityFlags[e] == 1 && (actor = units[e]).category == 1) {
                actor.selected = false;
                actor.highlighted = false;

                actor.stats[13] = 0;
                actor.stats[14] = 0;
                actor.stats[18] = 0;

                // Species 15 gets 1 move point and every other species 2. beginTurn then gives the
                // acting unit 3.
                if (actor.species != 15) actor.movePoints = 2;
                else actor.movePoints = 1;
            }
        }
    }
}
