package unnamed;

public final class GameCanvas implements Constants, Callback {
    static final int viewWidth = Constants.SCREEN_WIDTH;
    static final int viewHeight = Constants.SCREEN_HEIGHT;
    static final int MAP_WIDTH = GameCanvas.blocksX << 5;
    private static Bitmap chatBox;
    private static int lastTileIndex = -1;
    private static int lastCellIndex = -1;
    private static int currentTier = -1;
    private static int selectedSlot = -1;
    private static int cursorRow = 27;
    private static int slotBase = 0;
    private static int cursorCol = 27;
    private static int lastSlotBase = 0;
    private static int[] pieceCounts = new int[3];
    private static int[] activeLayout;
    private static int bonusLevel = 0;
    private static int[] tileFlags = new int[27];
    static int[] achievementRewards = new int[27];
    private static int lineCount = 0;
    private static int bonusTotal = 0;
    static byte[] bgImageData = null;
    static byte[] auxSoundData = null;
    private static short lastKeyCode = 0;
    private static short offsetY = 0;
    static int selectedIndex = -1;
    static int clickedSlot = -1;
    static short selectedItem = -1;
    static int timeLimit = 25000;
    private static boolean paused = false;
    public static int frameCounter2;
    private static int activeMode;
    private static long flagBits;
    private static boolean bankLocked = false;
    static int gameState;
    private static boolean busy;
    private static int[] buttonStates = new int[4];
    private static byte[] optionValues = new byte[4];
    private static short[] cellColumns;
    private static boolean flagX = false;
    static int gameSpeed = 1;
    private static int activeMask = 0;
    private static Font backBuffer2;
    static Canvas canvas;
    private static int lastSelection = -1;
    private static short[] menuItems = new short[10];
    public static Font textBuffer = null;
    public static Font textPanel;
    private static short[] charWidths = new short[128];
    public static Object savedState;
    public static Object bufD;
    private static Bitmap[] imageSet;
    static Backdrop[] buttons;
    private static int[] tileMap = new int[91];
    static boolean animating = false;
    public static int gameMode;
    public static int difficulty;
    public static int accountType;
    private static int pauseCount = 0;
    private static int[] bars = new int[3];
    public static int activeFlags = 0;
    static boolean autoPlay = false;
    private static boolean dirty2 = false;
    private static int inputMask = 0;
    private static int selectedSlot2 = -1;
    static int selectedIndex2 = -1;
    private static int movesLeft;
    private static int currentTab;
    private static boolean hasSave = false;
    static int scrollOffset = 0;
    static int clipRange = 32768;
    static int[][] levelGrid = new int[5][27];
    private static boolean clearPending = false;
    private static boolean confirmed = false;
    private static int scrollOffset2 = 0;
    private static Actor pendingAttacker = null;
    static int bonusCount = 0;
    static long bonusBits = 0L;
    static int pendingAction;
    private static boolean confirmExit = false;
    private static int hintPos;
    private static int hintSlot;
    private static int lastTouchX;
    private static int lastTouchY;
    private static byte[] saveData = new byte[354];
    private static int saveOffset = 0;
    private static Display soundPlayer;
    private static int[] moveCostTable;
    private static int moveCostCount = (moveCostTable = new int[]{15, 18, 14, 12, 6, 8, 5}).length;
    private static int hoverX;
    private static int hoverY;
    private static int hoverSlot;
    private static Font pendingCache;
    private static Font dialogCache;
    private static Font overlayBuffer;
    private static Font pendingEntity;
    static Font dialogPanel;
    private static long lastInputTime;
    static boolean hintVisible;
    private static int lastTurnTick;
    private static int pendingTileIndex;
    private static int[] stackSlots;
    static short[][] enemyData;
    private static int completedMask;
    public static int bestCombo;
    public static int bestScore;
    public static int bestMoves;
    private static int bonusPending;
    static boolean endRequested;
    private static boolean bossMode;
    static Actor cursorUnit;
    static int actorCount;


    /**
     * Picks a random sign and a magnitude up to clipRange. The result is forced to 0 in boss mode,
     * or when it is under a tenth of clipRange (3276 with the default 32768).
     */
    private static void updateScroll() {
        scrollOffset = (nextRandom(2) == 1 ? 1 : -1) * randomBetween(0, clipRange);
        if (bossMode || Math.abs(scrollOffset) < clipRange / 10) {
            scrollOffset = 0;
        }
    }

    /**
     * Draws one 16x16 map cell. Each cellType selects a sprite, a backdrop and a small dx/dy nudge
     * for that sprite. An unlisted type falls through with sprite 0 of backdrop 1.
     */
    static void drawCell(Canvas target, int cellType, int x, int y) {
        int spriteId = 0;
        int backdropIndex = 1;
        int dx = 0;
        int dy = 0;
        switch (cellType) {
            case 0:
                spriteId = 95;
                break;
            case 1:
                dx = 2;
                dy = 2;
                spriteId = 11;
                break;
            case 2:
                dy = -2;
                spriteId = 85;
                break;
            case 3:
                dx = 1;
                spriteId = 90;
                break;
            case 4:
                spriteId = 80;
                break;
            case 5:
                dx = 2;
                dy = 4;
                spriteId = 26;
                break;
            case 6:
                dx = 2;
                spriteId = 17;
                break;
            case 7:
                dx = 1;
                dy = -2;
                spriteId = 89;
                break;
            case 8:
                dx = 3;
                dy = 7;
                spriteId = 37;
                break;
            case 9:
                spriteId = 96;
                break;
            case 10:
                dx = -1;
                dy = -2;
                spriteId = 87;
                break;
            case 11:
                dy = -1;
                spriteId = 82;
                break;
            case 12:
                dy = 2;
                spriteId = 63;
                break;
            case 13:
                dy = -1;
                spriteId = 94;
                break;
            case 14:
                dx = -1;
                dy = -2;
                spriteId = 98;
                break;
            case 15:
            case 18:
                dx = 1;
                dy = 1;
                // Types 15 and 18 take their frame from Actor.frameFor instead of a fixed sprite
                // id.
                spriteId = Actor.frameFor(1, cellType);
                break;
            case 16:
                dy = -2;
                spriteId = 83;
                break;
            case 17:
                dy = -2;
                spriteId = 92;
                break;
            case 19:
                dx = -2;
                dy = -1;
                spriteId = 91;
                break;
            case 20:
                spriteId = 88;
                break;
            case 21:
                dx = 2;
                dy = -1;
                spriteId = 97;
                break;
            case 22:
                dx = -2;
                spriteId = 84;
                break;
            case 23:
                dy = -3;
                spriteId = 86;
                break;
            case 24:
                dx = 1;
                dy = -2;
                spriteId = 81;
                break;
            case 25:
                dy = 15;
                // Only type 25 draws from backdrop 0; every other sprite comes from backdrop 1.
                backdropIndex = 0;
                spriteId = 84;
                break;
            case 26:
                dx = -2;
                dy = -2;
                spriteId = 79;
                break;
            case 27:
                // plain filled square instead of a sprite
                target.setColor(-214);
                target.fillRect(x - 9, y - 9, 16, 16);
                return;
        }
        // Sprites are drawn centred at x+9, y+9 plus the nudge, and clipped to the 16x16 cell at
        // x+1, y+1. The clip is reset to the full screen afterwards, so later drawing is not cut
        // off.
        target.setClip(x + 1, y + 1, 16, 16);
        buttons[backdropIndex].drawFrame(spriteId, x + 9 + dx, y + 9 + dy, 0);
        target.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
    }

    /**
     * True only for keys 0, 4, 8, 15, 18 and 22.
     */
    static boolean isSafeKey(byte key) {
        if (key != 0 && key != 18 && key != 15 && key != 22 && key != 4 && key != 8) {
            return false;
        }
        return true;
    }

    /**
     * Ends a turn. It either spawns a type-8 actor and enters sub-state 6, or refocuses on
     * selectedIndex2 and enters sub-state 1.
     */
    private static void startEvent() {
        dialogPanel = null;
        hoverY = -1;
        int roll = nextRandom(101);
        // Grouping is (scrollOffset2 <= 3 and movesLeft >= 2 and roll < 50) or difficulty 2, and
        // then never in autoPlay or at difficulty 1 or 4. scrollOffset2 counts spawns, so outside
        // difficulty 2 at most four happen.
        if ((scrollOffset2 <= 3 && movesLeft >= 2 && roll < 50 || difficulty == 2) && !autoPlay && difficulty != 1 && difficulty != 4) {
            Actor actor;
            (actor = allocSprite(8)).kind = 8;
            actor.setMode(1);
            actor.reset();
            actor.flags |= 64;
            actor.flags |= 32;
            actor.posX = 0;
            boolean placed = false;
            // Positions are 16.16 fixed point. At least one spot in x 196..572, y 96..224 must
            // pass canPlaceAt, or this loop does not end.
            while (!placed) {
                int x = randomRange(196, 572);
                int y = randomRange(96, 224);
                actor.posX = x << 16;
                actor.posY = y << 16;
                if (actor.canPlaceAt(cursorUnit, actor.posX, actor.posY)) {
                    placed = true;
                    // 1441792 is 22 << 16. The random y only serves the placement test, and the
                    // actor always ends at y 22.
                    actor.posY = 1441792;
                }
            }
            focusOnUnit(actor.id);
            actor.kind = 8;
            actor.flags |= 64;
            actor.flags |= 32;
            // At difficulties other than 3 and 4, a 25% roll gives params[0] = -1 with mode 2.
            // Difficulty 5 gets the same when the roll fails. Otherwise params[0] is a cost picked
            // from moveCostTable.
            if (difficulty != 4 && difficulty != 3 && nextRandom(100) < 25) {
                actor.params[0] = -1;
                actor.setMode(2);
            } else if (difficulty == 5) {
                actor.params[0] = -1;
                actor.setMode(2);
            } else {
                int moveCostCount = GameCanvas.moveCostCount;
                actor.params[0] = moveCostTable[nextRandom(moveCostCount)];
                actor.setMode(1);
            }
            pendingAttacker = actor;
            actor.flags |= 8;
            scrollOffset2++;
            setSubState(6);
        } else {
            focusOnUnit(selectedIndex2);
            setSubState(1);
        }
        // Both branches reset pendingAction and count the move.
        pendingAction = 0;
        movesLeft++;
        // dirty2 makes the intro message show once. autoPlay always gets 212, and game mode 2 gets
        // 213..218 by difficulty.
        if (!dirty2) {
            dirty2 = true;
            if (autoPlay) {
                pushAction(212, -1, 0);
                return;
            }
            if (gameMode == 2) {
                switch (difficulty) {
                    case 0:
                        pushAction(213, -1, 0);
                        break;
                    case 1:
                        pushAction(217, -1, 0);
                        return;
                    case 2:
                        pushAction(216, -1, 0);
                        return;
                    case 3:
                        pushAction(214, -1, 0);
                        return;
                    case 4:
                        pushAction(215, -1, 0);
                        return;
                    case 5:
                        pushAction(218, -1, 0);
                        return;
                }
            }
        }
    }

    private static boolean isTerminalCode(int code) {
        switch (code) {
            case 28:
                return true;
        }
        return false;
    }

    private static void copyLastTouch() {
        hintPos = lastTouchX;
        hintSlot = lastTouchY;
    }

    /**
     * inputMask bit 0 is raised only when either value actually changes.
     */
    static void setSelection(int hintPos, int hintSlot) {
        if (hintPos == GameCanvas.hintPos && hintSlot == GameCanvas.hintSlot) {
            return;
        }
        inputMask |= 1;
        GameCanvas.hintPos = hintPos;
        GameCanvas.hintSlot = hintSlot;
    }

    /**
     * Maps an action code to a frame of buttons[10]. -1 means no icon is drawn.
     */
    private static int mapSelectionCode(int code) {
        switch (code) {
            case 1001:
                return 4;
            case 1002:
            case 1010:
            case 1011:
                return 0;
            case 1003:
                return 3;
            case 1004:
                return 5;
            case 1005:
                return 6;
            case 1006:
                return 2;
            case 1007:
                return 0;
            case 1008:
            case 1009:
                return 1;
        }
        return -1;
    }

    private static void drawSelection(Canvas target) {
        // The soft-key hints are not drawn in modes 7, 18 and 19.
        if (activeMode != 7 && activeMode != 18 && activeMode != 19) {
            GraphicsUtil.setTarget(target);
            Backdrop.setTarget(target);
            GraphicsUtil.setFont(bufD);
            if (hintPos != -1) {
                drawBorderedBox(target, 0x0A5078, -25, Constants.SCREEN_HEIGHT - 15, 50, 30);
                drawOutlineBox(target, 0x0E1A40, -25, Constants.SCREEN_HEIGHT - 15, 50, 30);
                int mapped;
                if ((mapped = mapSelectionCode(hintPos)) != -1) {
                    buttons[10].drawFrame(mapped, 10, Constants.SOFTKEY_Y, 0);
                }
            }
            GraphicsUtil.setFont(bufD);
            if (hintSlot != -1) {
                drawBorderedBox(target, 0x0A5078, Constants.SCREEN_WIDTH - 25, Constants.SCREEN_HEIGHT - 15, 50, 30);
                drawOutlineBox(target, 0x0E1A40, Constants.SCREEN_WIDTH - 25, Constants.SCREEN_HEIGHT - 15, 50, 30);
                int mapped;
                if ((mapped = mapSelectionCode(hintSlot)) != -1) {
                    buttons[10].drawFrame(mapped, Constants.SOFTKEY_RIGHT_X, Constants.SOFTKEY_Y, 0);
                }
            }
            return;
        }
    }

    /**
     * Record layout, which loadState must read in the same order: 1+1+4 bytes, then 27+27 ints,
     * five ints, an 8-byte long and two ints. That is 258 of the 354 bytes.
     */
    static void saveState() {
        saveOffset = 0;
        writeByte((byte) lastSelection);
        writeByte(optionValues[3]);
        writeInt(activeMask);
        for (int index = 0; index < 27; index++) {
            writeInt(GameCanvas.tileFlags[index]);
        }
        for (int index = 0; index < 27; index++) {
            writeInt(achievementRewards[index]);
        }
        writeInt(completedMask);
        writeInt(bestScore);
        writeInt(bestCombo);
        writeInt(bestMoves);
        writeInt(bonusPending);
        long bits = GameCanvas.bonusBits;
        // Same little-endian order and end guard as readLong.
        if (saveOffset + 8 < saveData.length) {
            for (int index = 0; index < 8; index++) {
                saveData[saveOffset++] = (byte) (int) (bits & 0xffL);
                bits >>= 8;
            }
        }
        writeInt(bonusLevel);
        writeInt(pauseCount);
        GraphicsUtil.writeRecord(saveData);
    }

    private static void loadState() {
        saveOffset = 0;
        // With no record, only these four fields are reset. Everything else keeps its in-memory
        // value.
        if (GraphicsUtil.isRecordEmpty(1)) {
            lineCount = 0;
            completedMask = 0;
            bonusTotal = 0;
            lastSelection = -1;
            return;
        }
        byte[] saved = GraphicsUtil.readRecord(1);
        try {
            System.out.println("size of _realData is:" + saveData.length);
            System.out.println("size of aux is:" + saved.length);
            System.out.println("new one");
            // If the stored record is longer than saveData, arraycopy throws without copying, and
            // the reads below use whatever saveData already holds.
            System.arraycopy(saved, 0, saveData, 0, saved.length);
            System.out.println("hai");
        } catch (Exception ex) {
            System.out.println("EXCEption in laoduing" + ex);
        }
        lastSelection = readByte();
        optionValues[3] = readByte();
        activeMask = readInt();
        for (int index = 0; index < 27; index++) {
            GameCanvas.tileFlags[index] = readInt();
        }
        // These nine entries are forced to -1 on every load, whatever was saved for them.
        GameCanvas.tileFlags[0] = -1;
        GameCanvas.tileFlags[1] = -1;
        GameCanvas.tileFlags[2] = -1;
        GameCanvas.tileFlags[3] = -1;
        GameCanvas.tileFlags[11] = -1;
        GameCanvas.tileFlags[24] = -1;
        GameCanvas.tileFlags[25] = -1;
        GameCanvas.tileFlags[26] = -1;
        GameCanvas.tileFlags[9] = -1;
        for (int index = 0; index < 27; index++) {
            achievementRewards[index] = readInt();
        }
        completedMask = readInt();
        bestScore = readInt();
        bestCombo = readInt();
        bestMoves = readInt();
        bonusPending = readInt();
        bonusBits = readLong();
        bonusCount = 0;
        // bonusCount is not saved. It is rebuilt from bits 0..26 of bonusBits, one bit per
        // achievement slot.
        for (int index = 0; index < 27; index++) {
            if ((bonusBits & 1L << index) != 0L) {
                bonusCount++;
            }
        }
        bonusLevel = readInt();
        pauseCount = readInt();
    }

    // little-endian, skipped when it would not fit
    private static void writeInt(int value) {
        // Needs at least one byte to spare after the int, so an int can never end exactly at the
        // array end.
        if (saveOffset + 4 >= saveData.length) {
            return;
        }
        for (int index = 0; index < 4; index++) {
            saveData[saveOffset++] = (byte) value;
            value >>= 8;
        }
    }

    private static void writeByte(byte value) {
        if (saveOffset >= saveData.length) {
            return;
        }
        saveData[saveOffset++] = value;
    }

    /**
     * Little-endian, matching writeInt. Past the end it returns 0 without advancing.
     */
    private static int readInt() {
        if (saveOffset + 4 >= saveData.length) {
            return 0;
        }
        int result = 0;
        for (int index = 0; index < 4; index++) {
            result += (saveData[saveOffset++] & 0xff) << (index << 3);
        }
        return result;
    }

    /**
     * Little-endian, matching the loop in saveState. Past the end it returns 0.
     */
    private static long readLong() {
        if (saveOffset + 8 >= saveData.length) {
            return 0L;
        }
        long result = 0L;
        for (int index = 0; index < 8; index++) {
            result += (long) (saveData[saveOffset++] & 0xff) << (index << 3);
        }
        return result;
    }

    private static byte readByte() {
        if (saveOffset >= saveData.length) {
            return 0;
        }
        return saveData[saveOffset++];
    }

    /**
     * Only sounds 0 and 1 are accepted. 0 loops forever (-1) and 1 plays once, using player ids 36
     * and 37.
     */
    static void playSound(int sound) {
        if (soundPlayer.isReady() && sound >= 0 && sound < 2) {
            soundPlayer.setLoop(sound == 0 ? -1 : 1);
            soundPlayer.play(sound + 36);
            return;
        }
    }

    public static void stopSound() {
        soundPlayer.stop();
    }

    public static void startSound(int sound) {
        // Plays only while option 3 is 0, the value saved as optionValues[3], and only for ids
        // above 0.
        if (optionValues[3] == 0 && sound > 0) {
            soundPlayer.start(sound);
            return;
        }
    }

    /**
     * Step 0 pops the message stack, where pendingTileIndex is the top index and -1 means empty,
     * and shows the next entry. Step 1 clears the dialog.
     */
    private static void runSlotStep(int step) {
        switch (step) {
            case 0: {
                if (pendingTileIndex < 0) {
                    hoverX = -1;
                    pendingEntity = null;
                    return;
                }
                if (--pendingTileIndex >= 0) {
                    if ((hoverX = stackSlots[pendingTileIndex]) != -1) {
                        pendingEntity = pendingCache = GraphicsUtil.getText(hoverX, pendingCache);
                        return;
                    }
                    break;
                }
                hoverX = -1;
                pendingEntity = null;
                return;
            }
            case 1: {
                dialogPanel = null;
                lastInputTime = 0L;
                hoverY = -1;
                break;
            }
        }
    }

    /**
     * Not queued in state 7. It is also not queued when the dialog already shows action, action+1
     * or action+2.
     */
    private static void queueAction(int action) {
        if (gameState == 7) {
            return;
        }
        boolean found = false;
        for (int offset = 0; offset < 3; offset++) {
            if (hoverY == action + offset) {
                found = true;
                break;
            }
        }
        if (!found) {
            pushAction(action, -1, 1);
        }
    }

    /**
     * Mode 0 shows text immediately and pushes it onto stackSlots. Mode 1 opens a dialog,
     * optionally followed by a second text.
     */
    private static void pushAction(int hoverX, int hoverSlot, int mode) {
        switch (mode) {
            case 0: {
                GameCanvas.hoverX = hoverX;
                if (hoverX == -1) {
                    return;
                }
                // overlayBuffer is shared by both modes. Clearing it here also replaces text that
                // dialogPanel or pendingEntity may still point to.
                overlayBuffer.clear();
                Font glyph = GraphicsUtil.getText(hoverX, null);
                overlayBuffer.append(glyph);
                Font icon = GraphicsUtil.getText(20, null);
                // Builds "<text>||<text 20>".
                overlayBuffer.appendString("||");
                overlayBuffer.append(icon);
                pendingEntity = overlayBuffer;
                break;
            }
            case 1: {
                lastInputTime = Input.currentTime();
                hoverY = hoverX;
                GameCanvas.hoverSlot = hoverSlot;
                if (hoverY != -1) {
                    if (GameCanvas.hoverSlot == -1) {
                        dialogPanel = dialogCache = GraphicsUtil.getText(hoverY, dialogCache);
                    } else {
                        Font glyph = GraphicsUtil.getText(hoverY, null);
                        Font slotGlyph = GraphicsUtil.getText(GameCanvas.hoverSlot, null);
                        Font merged = glyph.concat(slotGlyph);
                        overlayBuffer.clear();
                        overlayBuffer.append(merged);
                        dialogPanel = overlayBuffer;
                    }
                    // Ids 169..180 show their own text alone, replacing any slot text just built.
                    if (hoverX >= 169 && hoverX <= 180) {
                        Font glyph = GraphicsUtil.getText(hoverX, null);
                        overlayBuffer.clear();
                        overlayBuffer.append(glyph);
                        dialogPanel = overlayBuffer;
                    }
                    hintVisible = false;
                }
                break;
            }
        }
        switch (mode) {
            case 0: {
                // The push has no bounds check here, so stackSlots must be large enough for every
                // message queued before the stack is drained.
                pendingTileIndex++;
                stackSlots[pendingTileIndex] = GameCanvas.hoverX;
                if (gameState != 7) {
                    setSubState(7);
                }
                break;
            }
        }
    }

    /**
     * Each flag bit fires its message once, because pauseCount is saved. This happens only before
     * an end request and on tab 0. Unlisted bits are recorded silently.
     */
    static void setFlag(int flag) {
        if ((pauseCount & flag) == 0 && !endRequested && currentTab == 0) {
            pauseCount |= flag;
            int effect = -1;
            switch (flag) {
                case 1: {
                    effect = 164;
                    break;
                }
                case 2: {
                    effect = 163;
                    break;
                }
                case 4: {
                    effect = 161;
                    break;
                }
                case 16: {
                    effect = 162;
                    break;
                }
                case 64: {
                    effect = 159;
                    break;
                }
                case 256: {
                    effect = 160;
                    break;
                }
                case 512: {
                    effect = 165;
                    break;
                }
            }
            if (effect != -1) {
                pushAction(effect, -1, 0);
            }
            return;
        }
    }

    private static void incrementCount(int index) {
        // A bar grows only while it is at 3 or less, so it caps at 4. No increment happens while a
        // dialog or message is showing.
        if (bars[index] <= 3 && !endRequested && dialogPanel == null && pendingEntity == null) {
            activeFlags |= 1 << index;
            lastTurnTick = frameCounter2;
            bars[index]++;
            return;
        }
    }

    private static void drawItem(Canvas target, Font item, int x, int y, int right, boolean flag) {
        GraphicsUtil.setFont(bufD);
        int textWidth = 0;
        int slotWidth = GameCanvas.viewWidth - 5;
        if (item != null) {
            charWidths = GraphicsUtil.wrapText(item, charWidths, slotWidth, (short) 124);
            // This is a box height: the first value from wrapText times the line height, plus 6
            // padding.
            if ((textWidth = charWidths[0] * GraphicsUtil.lineHeight() + 6) < 0) {
                textWidth = 0;
            }
            // This keeps the box inside the top of the screen. For example, right 20 with height
            // 30 gives right 30, so the box spans y 0..30.
            if (right - textWidth < 4) {
                right -= right - textWidth;
            }
            drawFilledBox(target, -1090186718, 0, right - textWidth, GameCanvas.viewWidth, textWidth);
        }

        int iconX = 4 + slotWidth / 2;
        if (item != null) {
            drawSpellEffect(item, iconX, right - textWidth / 2, slotWidth, 3);
        }
    }

    /**
     * 6 levels per world, with levels starting at 1. For example, world 1, level 3 gives table row
     * 8 and gameSpeed 9.
     */
    private static void loadLevel(int level) {
        int mode = level;
        int index;
        gameSpeed = (index = selectedItem * 6 + level - 1) + 1;

        int column;
        for (column = 0; column < 27; column++) {
            // Rows 1..4 are cleared; row 0 is kept.
            for (int row = 1; row < 5; row++) {
                levelGrid[row][column] = 0;
            }
        }
        // autoPlay skips the level table and only sets the tier and the slot.
        if (autoPlay) {
            currentTier = 11;
            selectedSlot = mode;
            lastCellIndex = -1;
        } else {
            cursorRow = enemyData[index][3];
            slotBase = enemyData[index][4];
            cursorCol = enemyData[index][5];
            lastSlotBase = enemyData[index][6];

            lastCellIndex = -1;

            pieceCounts[0] = enemyData[index][7];
            pieceCounts[1] = enemyData[index][8];
            pieceCounts[2] = enemyData[index][9];

            activeLayout = pieceCounts;
            // Column 10 is the world. It also selects the map below, so selectedItem matches it
            // afterwards.
            selectedItem = (byte) enemyData[index][10];

            endRequested = false;
            gameMode = 1;
            selectedSlot2 = index;

            flagX = true;

            difficulty = 0;

            lastTileIndex = enemyData[index][2];

            // map data depends on the world and on the stage within it
            switch (enemyData[index][10]) {
                case 0:
                    // Levels 1-2, 3-4 and 5-6 share a map. Levels outside 1..6 leave bgImageData
                    // unchanged.
                    switch (mode) {
                        case 1:
                        case 2:
                            bgImageData = Constants.WORLD0_STAGE1_MAP;
                            break;
                        case 3:
                        case 4:
                            bgImageData = Constants.WORLD0_STAGE2_MAP;
                            break;
                        case 5:
                        case 6:
                            bgImageData = Constants.WORLD0_STAGE3_MAP;
                            // Only the third stage of a world with a third piece count sets
                            // auxSoundData, using another world's map. It is never cleared here,
                            // so an earlier value stays.
                            if (enemyData[index][9] > 0) {
                                auxSoundData = Constants.WORLD1_STAGE1_MAP;
                            }
                            break;
                    }
                    break;
                case 1:
                    switch (mode) {
                        case 1:
                        case 2:
                            bgImageData = Constants.WORLD1_STAGE1_MAP;
                            break;
                        case 3:
                        case 4:
                            bgImageData = Constants.WORLD1_STAGE2_MAP;
                            break;
                        case 5:
                        case 6:
                            bgImageData = Constants.WORLD1_STAGE3_MAP;
                            if (enemyData[index][9] > 0) {
                                auxSoundData = Constants.WORLD2_STAGE1_MAP;
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (mode) {
                        case 1:
                        case 2:
                            bgImageData = Constants.WORLD2_STAGE1_MAP;
                            break;
                        case 3:
                        case 4:
                            bgImageData = Constants.WORLD2_STAGE2_MAP;
                            break;
                        case 5:
                        case 6:
                            bgImageData = Constants.WORLD2_STAGE3_MAP;
                            if (enemyData[index][9] > 0) {
                                auxSoundData = Constants.WORLD1_STAGE3_MAP;
                            }
                            break;
                    }
                    break;
            }

            // From column 15 value v, the range is (100-v)/2..100-v when v >= 80, otherwise
            // (80-v)/2..80-v. For example, v 60 gives 10..20.
            if ((lastKeyCode = enemyData[index][15]) >= 80) {
                selectedIndex = randomInRange((short) (100 - lastKeyCode) / 2,
                        (short) (100 - lastKeyCode));
            } else {
                selectedIndex = randomInRange((short) (80 - lastKeyCode) / 2,
                        (short) (80 - lastKeyCode));
            }

            // Only a positive odd result keeps its sign. Even or negative values are negated.
            if (selectedIndex % 2 != 1) {
                selectedIndex = 0 - selectedIndex;
            }

            // Same roll for column 16, only when the level has a third piece count.
            if (enemyData[index][9] > 0) {
                if ((offsetY = enemyData[index][16]) >= 80) {
                    clickedSlot = randomInRange((short) (100 - offsetY) / 2,
                            (short) (100 - offsetY));
                } else {
                    clickedSlot = randomInRange((short) (80 - offsetY) / 2,
                            (short) (80 - offsetY));
                }

                if (clickedSlot % 2 != 1) {
                    clickedSlot = 0 - clickedSlot;
                }
            }

            currentTier = 11;
            selectedSlot = -1;
            Actor.worldType = enemyData[index][10];

            if (enemyData[index][9] > 0) {
                Actor.secondaryType = enemyData[index][12];
            } else {
                Actor.secondaryType = -1;
            }
        }
        accountType = 0;
        setState(6);
    }
}
