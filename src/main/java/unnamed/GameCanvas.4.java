package unnamed;

public final class GameCanvas implements Constants, Callback
{
    static final int viewWidth = Constants.SCREEN_WIDTH;
    static final int viewHeight = Constants.SCREEN_HEIGHT;

    /**
     * A shift by 5 multiplies by 32. For example, 10 blocks give 320 pixels.
     */
    static final int MAP_WIDTH = GameCanvas.blocksX << 5;
    static final int MAP_HEIGHT = GameCanvas.blocksY << 5;

    private static Bitmap primaryBitmap;
    private static Bitmap secondaryBitmap;
    private static Bitmap tertiaryBitmap;
    private static long frameTime;
    private static int cursorRow;
    private static int slotBase;
    private static int cursorCol;
    private static int lastSlotBase;
    private static int bonusLevel;
    private static int[] tileFlags;
    static int[] achievementRewards;
    private static int lineCount;
    private static int[] animFrameStarts;
    static byte[] bgImageData;
    static byte[] auxSoundData;
    static int selectedIndex;
    static int clickedSlot;
    static short selectedItem;
    private static short cursorCol2;
    private static boolean dirty;
    private static int[] sizeLimits;
    private static GameState chatPanel;
    private static boolean paused;
    private static int frameTicks;
    private static int previousState;
    private static int activeMode;
    private static long flagBits;
    private static boolean bankLocked;
    static int subState;
    private static int defaultState;
    private static int stateTicks;
    private static boolean busy;
    static boolean canContinue;
    private static boolean musicOn;
    private static int[] buttonStates;
    private static int currentMenu;
    private static int cursorIndex;
    private static short[] cellColumns;
    private static int firstVisible;
    private static int visibleRows;
    private static int pendingBonus;
    private static int[] stackPages;
    private static int[] levelCounts;
    static int gameSpeed;
    private static int activeMask;
    private static Font activeEntity;
    private static int energy;
    private static int energyLow;
    private static int centerX;
    private static Font backBuffer2;
    private static short[] glyphWidths;
    private static int initDone;
    private static int glyphCount;
    private static int lineCount2;
    private static int lineLimit;
    private static int colIndex;
    private static int currentValue;
    private static short[] groupFirstItems;
    static Canvas canvas;
    private static int cursorX;
    private static int cursorY2;
    private static int hdrSize;
    private static short[] valueBuffer;
    public static Font textBuffer;
    private static short[] charWidths;
    private static Object backgroundImage;
    public static Object bufB;
    public static Object bufC;
    public static Object bufD;
    private static Object backgroundImage2;
    private static int[] tileMap;
    static Actor player;
    public static int gameMode;
    public static int accountType;
    private static int[] bars;
    static boolean autoPlay;
    private static boolean dirty2;
    private static long deadlineMs;
    static boolean fullRedraw;
    static boolean helpShown;
    private static boolean interrupted;
    private static int inputMask;
    private static int selectedSlot2;
    static int selectedIndex2;
    static int pendingCount;
    static int displayMode;
    private static int commonTeam;
    static int scrollOffset;
    static int[][] levelGrid;
    private static boolean clearPending;
    private static boolean confirmed;
    static Actor lastPlayer;
    private static byte cursorIndex2;
    static boolean moved;
    private static boolean confirmExit;
    private static int hintPos;
    private static int hintSlot;
    private static int lastTouchX;
    private static int lastTouchY;
    private static Display soundPlayer;
    private static short[] keyMapUp;
    private static short[] keyMapDown;
    private static short[] keyMapLeft;
    private static short[] keyMapRight;
    private static short[] keyMapFire;
    private static short[] keyMapAlt;
    private static short[] colorTable;
    private static short[] activeKeyMap;


    private static int hoverX;
    private static int hoverY;
    private static int hoverSlot;
    static boolean hintVisible;
    private static int hoverItem;
    private static int firstLocked;
    private static int completedMask;
    private static int earnedMask;
    private static int displayCursor;
    private static int focusValue;
    public static boolean isLoading;
    static int cursorY;
    static boolean endRequested;
    private static boolean disableInput;
    public static int cameraX;
    public static int cameraY;
    private static int idleTicks;
    private static int idleLimit;
    public static int cameraX2;
    public static int cameraY2;
    public static int activeWidgetIndex;
    public static boolean attackMode;
    private static boolean drawn;

    static int mapWidth;
    static int mapBottom;
    static Actor[] units;
    static byte[] entityFlags;
    static int firstEntity;
    static int unitCount;
    static int actorCount;
    private static int finished;
    private static boolean enabled;

    static
    {
        cursorRow = 27;
        slotBase = 0;
        cursorCol = 27;
        lastSlotBase = 0;
        bonusLevel = 0;
        tileFlags = new int[27];
        achievementRewards = new int[27];
        lineCount = 0;
        animFrameStarts = new int[18];
        bgImageData = null;
        auxSoundData = null;
        selectedIndex = -1;
        clickedSlot = -1;
        selectedItem = -1;
        cursorCol2 = 0;
        dirty = false;
        // The last entry is -1 as an int.
        sizeLimits = new int[] {131072, 131072, 65536, 8192, 16384, 8192, 16384, 0xffffffff};
        paused = false;
        bankLocked = false;
        buttonStates = new int[4];
        currentMenu = 0;
        firstVisible = 0;
        stackPages = new int[26];
        levelCounts = new int[26];
        gameSpeed = 1;
        activeMask = 0;
        energy = 93;
        colIndex = 0;
        groupFirstItems = new short[] {
            87, 78, 54, 59, 74, 76, 91, 85,
            86
        };
        valueBuffer = new short[10];
        textBuffer = null;
        charWidths = new short[128];
        tileMap = new int[91];
        bars = new int[3];
        autoPlay = false;
        dirty2 = false;
        deadlineMs = 0L;
        fullRedraw = false;
        helpShown = false;
        interrupted = false;
        inputMask = 0;
        selectedSlot2 = -1;
        selectedIndex2 = -1;
        pendingCount = 0;
        displayMode = 0;
        scrollOffset = 0;
        levelGrid = new int[5][27];
        clearPending = false;
        confirmed = false;
        lastPlayer = null;
        confirmExit = false;
        keyMapUp = new short[] {
            87, 44, 45, 88, 89, 90
        };
        keyMapDown = new short[]
        {
            78, 79
        };
        keyMapLeft = new short[]
        {
            54, 56, 57, 55
        };
        keyMapRight = new short[]
        {
            59, 60, 58, 61
        };
        keyMapFire = new short[]
        {
            74, 76, 77
        };
        keyMapAlt = new short[]
        {
            74, 76, 77
        };
        colorTable = new short[]
        {
            1010, 1009, 68, 30, 1009, 1010
        };
        activeKeyMap = keyMapUp;
    }

    private static void showLevelHint() {
        // Opens the menu that belongs to the current block of six levels.
        resetSlots();
        // Six speed steps per block. Example: 7 / 6 + 1 = 2 opens menu 20, and 20 / 6 + 1 = 4
        // drops to 3, opening menu 21. Speed 6 lands in block 2 here.
        int level = gameSpeed / 6 + 1;
        if (level > 3) {
            level--;
        }
        switch (level) {
            case 1:
                enterMenu(19);
                break;
            case 2:
                enterMenu(20);
                break;
            case 3:
                enterMenu(21);
                break;
        }
    }

    private static void selectLevelSprite() {
        // Chooses the next menu from the current level and the levels solved so far.
        int baseScreenType = 1;
        // Both tests can pass, and the later one wins, so 3 outranks 2.
        if (isSolved(1) && isSolved(2) && isSolved(3) && isSolved(4)) {
            baseScreenType = 2;
        }
        if (isSolved(7) && isSolved(8) && isSolved(9) && isSolved(10)) {
            baseScreenType = 3;
        }
        // Speeds outside 1..24 open no menu.
        if (gameSpeed >= 1 && gameSpeed <= 6) {
            if (baseScreenType == 2) {
                if (gameSpeed == 5) {
                    enterMenu(19);
                    return;
                }
                
                enterMenu(18);
                GameClock.now();
                cursorIndex = 1;
            } else {
                enterMenu(19);
            }
        } else if (gameSpeed >= 7 && gameSpeed <= 12) {
            if (baseScreenType == 3) {
                if (gameSpeed == 11) {
                    enterMenu(20);
                    return;
                }

                enterMenu(18);
                GameClock.now();
                cursorIndex = 2;
            } else {
                enterMenu(20);
            }
        } else if (gameSpeed >= 13 && gameSpeed <= 18) {
            enterMenu(21);
        } else if (gameSpeed >= 19 && gameSpeed <= 24) {
            enterMenu(22);
        }
    }

    public final void onKey(int key)
    {
        // Keys are forwarded only while in state 16.
        if(activeMode == 16)
        {
            chatPanel.handleKey(key);
        }
    }

    private static void drawLabel(int y,int label)
    {
        drawStringAt(label + 181, Constants.CENTER_X, y, Constants.SCREEN_WIDTH, 3, backgroundImage);
    }

    private static void drawMarker(int y)
    {
        drawStringAt(147, Constants.CENTER_X, y, Constants.SCREEN_WIDTH, 3, backgroundImage);
    }

    private static void drawArrow(int num, int offset)
    {
        switch(offset)
        {
        case 0: // '\0'
            drawStringAt(83, Constants.CENTER_X, num, Constants.SCREEN_WIDTH, 3, backgroundImage);
            break;

        case 1: // '\001'
            drawStringAt(84, Constants.CENTER_X, num, Constants.SCREEN_WIDTH, 3, backgroundImage);
            break;
        }
    }

    static void decrementCounter(Actor actor, int headIndex)
    {
        // The counter never goes below 0 and is left alone when tileFlags holds -1.
        if(actor.attributes[12] == 1 && achievementRewards[headIndex] > 0 && tileFlags[headIndex] != 0xffffffff)
        {
            achievementRewards[headIndex]--;
        }
    }

    static int getState()
    {
        return activeMode;
    }

    static void setState(int state)
    {
        // Input is masked even when the state does not change, unlike setSubState, which returns
        // with no side effects.
        inputMask = 0xffff;
        if(activeMode == state)
        {
            return;
        }

        // previousState is kept only for a real change, before the exit handling of the old state.
        previousState = activeMode;
        switch(activeMode)
        {
        case 7: // '\007'
        case 18: // '\022'
        case 19: // '\023'
            lastTouchX = hintPos;
            lastTouchY = hintSlot;
            break;

        case 9: // '\t'
            leaveResultState();

            break;
        }

        // Soft keys are cleared first, and each entered state sets its own.
        setSoftKeys(0xffffffff, 0xffffffff);
        switch(state)
        {
        case 1: // '\001'

            frameTime = flagBits;
            break;

        case 3: // '\003'
            cursorX = 0;
            cursorY2 = 11;
            canvas.setClip(0, 0, MAP_WIDTH, MAP_HEIGHT);
            canvas.setColor(0);
            canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
            break;

        case 4: // '\004'
            if (canvas != null) 
            {
                canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            }
            break;

        case 5: // '\005'

            soundPlayer.reset();
            Actor.tickCount = 0;
            inputMask = 0xffff;
            canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            resetPlayField();
            // activeMode is still the previous state here, so this clears sprites only when
            // arriving from state 7, 18 or 19.
            if(activeMode == 7 || activeMode == 18 || activeMode == 19)
                if (finished == 1 || lastPlayer != null) {
                    clearSprites();
                    enabled = true;
                }
            break;

        case 6: // '\006'

            soundPlayer.reset();
            hoverX = 0xffffffff;
            hoverY = 0xffffffff;
            hoverSlot = 0xffffffff;
            hoverItem = 0xffffffff;
            cursorX = 0;
            cursorY2 = 21;
            break;

        case 7: // '\007'
        case 18: // '\022'
        case 19: // '\023'
            drawn = true;
            // As above, this tests the state being left: a timed state is resumed only when coming
            // from state 5 with enabled set.
            if(activeMode == 5 && enabled)
            {
                resumeTimedState();
                enabled = false;
            }
            break;

        case 9: // '\t'

            firstLocked = 0xffffffff;
            if(commonTeam == 0 || accountType == 58 || accountType == 61)
            {
                if(!isLoading)
                {
                    unlock(10);
                    saveState();
                }

                if(gameMode == 1 && selectedSlot2 != -1 && animFrameStarts[selectedSlot2] <= 5)
                {
                    if(!confirmExit)
                    {
                        for(int j3 = 0; j3 < 27; j3++)
                        {
                            if(levelGrid[0][j3] < 0)
                            {
                                achievementRewards[j3] = 0;
                            }
                        }

                        // Marks the slot as done. selectedSlot2 stays below 18 (the size of
                        // animFrameStarts), so the bit fits in an int.
                        lineCount |= 1 << selectedSlot2;

                        if(cursorRow >= 0 && cursorRow < 27 && selectedSlot2 > -1)
                        {
                            if(!autoPlay)
                            {
                                // Example: slotBase 3 with animFrameStarts 2 stores 3 * (1 + 2) =
                                // 9.
                                tileFlags[cursorRow] = slotBase * (1 + animFrameStarts[selectedSlot2]);
                            }

                            firstLocked = 0;
                        }
                            
                        if(cursorCol != cursorRow && cursorCol >= 0 && cursorCol < 27)
                        {
                            tileFlags[cursorCol] = lastSlotBase;
                            firstLocked = 0;
                        }
                            
                        // The per-slot count stops at 5, matching the <= 5 entry test above.
                        if(selectedSlot2 != -1 && animFrameStarts[selectedSlot2] < 5)
                            animFrameStarts[selectedSlot2]++;
                        saveState();
                    }
                    
                    // Counts the set bits among the low 24 of activeMask. The bank locks at
                    // exactly 18 of them.
                    int byte0 = 0;
                    for(int l3 = 0; l3 < 24; l3++)
                    {
                        if((activeMask & 1 << l3) != 0) 
                        {
                            byte0++;
                        }
                    }

                    if(byte0 == 18) 
                    {
                        bankLocked = true;
                    }

                    // bonusLevel only moves from 0 to 1 here, never back.
                    if(bankLocked && bonusLevel == 0) 
                    {
                        bonusLevel = 1;
                    }
                }
            }

            mapWidth = Constants.SCREEN_WIDTH;
            mapBottom = Constants.SCREEN_HEIGHT;
            cursorY = Constants.SCREEN_HEIGHT;
            // 0x4000 is 16384.
            scrollOffset = 0x4000;
            cameraX = 0;
            cameraY = 0;
            resetView();
            break;

        case 11: // '\013'

            canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            setSoftKeys(1001, 0xffffffff);
            break;

        case 13: // '\r'

            canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);

            firstLocked = 0xffffffff;
            displayCursor = 0xffffffff;
            // focusValue copies the -1 just stored.
            focusValue = firstLocked;
            break;

        case 14: // '\016'

            firstLocked = 0;

            displayCursor = 0;
            focusValue = firstLocked;
            // Finds the first unlocked entry in 0..11. If none is unlocked, displayCursor and
            // focusValue stay 0.
            for(int i4 = firstLocked; i4 <= 11; i4++)
            {
                if(isUnlocked(i4))
                {
                    displayCursor = i4;
                    focusValue = i4;
                    break;
                }
            }

            completedMask |= earnedMask;
            saveState();
            break;

        case 15: // '\017'

            firstLocked = 7;
            displayCursor = 7;
            focusValue = firstLocked;
            completedMask |= earnedMask;
            saveState();
            break;
        }

        // activeMode changes only here, after both switches, so every check of activeMode above
        // still sees the state being left. The -1 in frameTicks marks a state that has not run a
        // frame yet.
        activeMode = state;
        frameTicks = 0xffffffff;
    }

    public static void setSubState(int state)
    {
        if(GameCanvas.subState == state)
            return;

        defaultState = GameCanvas.subState;
        GameCanvas.subState = state;
        stateTicks = 0xffffffff;

        // Leaving state 7 runs runSlotStep before the soft keys are reset and before
        // resumeTimedState in the switch below.
        if(defaultState == 7 && GameCanvas.subState != 7)
            runSlotStep(0);

        setSoftKeys(0xffffffff, 0xffffffff);
        
        switch(defaultState)
        {
        case 7: // '\007'
            resumeTimedState();
            break;

        case 13: // '\r'
            helpShown = false;
            break;

        case 14: // '\016'
            idleTicks = 0;
            break;
        }

        switch(state)
        {
        case 1: // '\001'
        case 16: // '\020'
            setSoftKeys(1012, 0xffffffff);
            break;

        case 2: // '\002'

            // && binds tighter than ||, so "pendingCount > 0 && selectedSlot2 != 0" is a single
            // clause of the test.
            if(disableInput || player == null || player.attributes[9] == 1 || player.attributes[12] == 0 || pendingCount > 0 && selectedSlot2 != 0) 
            {
                setSoftKeys(1012, 0xffffffff);
            } 
            else
            {
                setSoftKeys(1012, 1013);
            }

            if(scrollOffset != 0)
            {
                setFlag(1);
            }
                
            if(attackMode)
            {
                activeWidgetIndex = selectedIndex2;
                setCameraMode(4);
            } 
            else
            {
                focusOnUnit(selectedIndex2);
            }
                
            for(int j = firstEntity; j < firstEntity + unitCount; j++)
            {
                if(units[j] != null && entityFlags[j] == 1 && units[j].status == 1)
                {
                    if(units[j].typeId != 15)
                        units[j].state = 2;
                    else
                        units[j].state = 1;
                }
            }

            if(selectedIndex2 != -1) 
            {
                // Runs after the loop, so the selected unit ends in state 3 even if the loop set
                // it. selectedIndex2 must then index a non-null unit.
                units[selectedIndex2].state = 3;
            }
                

            break;

        case 3: // '\003'

            // The camera centre is the top-left plus half the view.
            cameraX2 = cameraX + viewWidth / 2;
            cameraY2 = cameraY + viewHeight / 2;

            if(player != null && (player.typeId == 17 || player.attributes[15] == 10))
            {
                setScrollTarget(cameraX, cameraY - 80);
                if(pendingCount == 0)
                {
                    setSoftKeys(1012, 1013);
                } 
                else
                {
                    setSoftKeys(1012, 0xffffffff);
                }
                // This break skips the unoffset setScrollTarget below, so these players keep the
                // view 80 pixels higher.
                break;
            } 
            else 
            if(Actor.inputLocked)
            {
                setSoftKeys(1012, 1013);
            }
            else if(pendingCount == 0)
            {
                setSoftKeys(1012, 0xffffffff);
            }
                
            setScrollTarget(cameraX, cameraY);
            break;

        case 4: // '\004'

            // The deadline is 2001 ms after entering this state.
            deadlineMs = GameClock.now() + 2000L + 1L;
            fullRedraw = false;
            setSoftKeys(1012, 1001);
            if(player != null && player.typeId == 17)
                player.setAction((byte)3);
            cursorIndex2 = 0;
            confirmed = true;
            break;

        case 5: // '\005'

            if(endRequested)
            {
                // player must be non-null in this state, since it is dereferenced below regardless
                // of endRequested.
                if(player.attributes[15] == 6 || player.attributes[15] == 19)
                {
                    player.attributes[15] = 0xffffffff;
                    player.setAction((byte)0);
                }
                    
                player.attributes[9] = 0;
                Actor.inputLocked = false;
            }
            setSoftKeys(1012, 0xffffffff);
            addBonusBit(player.attributes[15]);
            break;

        case 6: // '\006'
            setSoftKeys(1012, 0xffffffff);
            break;

        // Falls through into state 11 to share its soft keys.
        case 7: // '\007'
            clearSprites();
        case 11: // '\013'
            setSoftKeys(1012, 0xffffffff);
            break;

        case 8: // '\b'
        case 10: // '\n'
        default:
            break;

        case 9: // '\t'

            setSoftKeys(1012, 0xffffffff);
            if(autoPlay && player.attributes[15] != 23)
            {
                resetInterrupt();
                player.autoControlled = true;
                player.actionDone = true;
            }
                
            // Parsed as moved || (player != null && status == 1 && timers[9] > 0), so moved alone
            // triggers the sound even with no player.
            if(moved || player != null && player.status == 1 && player.timers[9] > 0)
                playSound(0xffffffff);
            break;

        case 12: // '\f'
            // Defaults to firstEntity when every unit is idle. Otherwise the last non-idle unit in
            // index order gets the focus.
            int i = firstEntity;
            Actor.groupAction = true;
            Actor.inputLocked = true;
            clearPending = true;
            for(int k = firstEntity; k < firstEntity + unitCount; k++)
            {
                if(entityFlags[k] != 1 || units[k].status != 1)
                    continue;
                if(!units[k].isIdle())
                {
                    units[k].setAction((byte)26);
                    i = k;
                }
            }
            
            focusOnUnit(i);
            break;

        case 13: // '\r'
            setSoftKeys(1012, 1013);
            if(player.typeId == 17)
            {
                player.setAction((byte)1);
                // Camera centre shifted into 16.16 fixed point to match unit positions. For
                // example, cameraX2 = 100 gives 6553600.
                int l6 = cameraX2 << 16;
                int j8 = cameraY2 << 16;
                int l8 = l6;
                boolean flag2 = false;
                int j9 = 0;
                int k9 = -1;
                // Picks the active unit closest to the camera centre.
                for(int i10 = 0; i10 < actorCount; i10++)
                {
                    if(entityFlags[i10] != 1 || units[i10].status != 1)
                        continue;
                    // Manhattan distance. flag2 makes the first active unit the initial best, so
                    // j9 starting at 0 never blocks it.
                    int k10 = Math.abs(units[i10].posX - l8) + Math.abs(units[i10].posY - j8);
                    if(!flag2 || k10 < j9)
                    {
                        j9 = k10;
                        flag2 = true;
                        k9 = i10;
                    }
                }

                Actor.chosen = units[k9];
            } 
            else
            {
                Actor.chosen = player;
                // Tries findTarget(0) first. When that finds nothing, chosen is reset to the
                // player and findTarget(1) is tried. chosen must be non-null by the focus call
                // below.
                if((Actor.chosen = findTarget(0)) == null)
                {
                    Actor.chosen = player;
                    Actor.chosen = findTarget(1);
                }
                
            }
            
            focusOnUnit(Actor.chosen.index);
            Actor.targetX = Actor.chosen.posX;
            Actor.targetY = Actor.chosen.posY;
            break;

        case 14: // '\016'
            for(int j1 = firstEntity; j1 < firstEntity + unitCount; j1++)
            {
                if(entityFlags[j1] != 1)
                    continue;
                Actor actor = units[j1];
                if(actor.status != 1)
                    continue;
                if(actor.attributes[3] != 0 && gameMode == 1)
                {
                    actor.attributes[15] = 0xffffffff;
                    actor.raiseFlag(32);
                }
            }

            if(gameMode == 1)
            {
                int k1;
                pushAction(8, k1 = 82 + Actor.spriteSet, 1);
                hintVisible = true;
            }
            busy = false;
            idleLimit = 4;
            idleTicks = 4;
            canContinue = false;
            musicOn = false;
            break;
        }
    }

    private static void loadKeyMap()
    {
        // The mask -24577 equals ~0x6000, which clears bits 13 and 14 before comparing. An
        // unmatched code leaves colIndex and activeKeyMap unchanged, so currentValue comes from
        // the previous column.
        switch (cellColumns[cursorIndex] & -24577) {
            case 69:
                colIndex = 0;
                activeKeyMap = keyMapUp;
                break;
            case 70:
                colIndex = 1;
                activeKeyMap = keyMapDown;
                break;
            case 71:
                colIndex = 2;
                activeKeyMap = keyMapLeft;
                break;
            case 72:
                colIndex = 3;
                activeKeyMap = keyMapRight;
                break;
            case 73:
                colIndex = 4;
                activeKeyMap = keyMapFire;
                break;
            case 81:
                colIndex = 5;
                activeKeyMap = keyMapAlt;
                break;
        }
        currentValue = groupFirstItems[colIndex];
    }


    private static boolean isSolved(int idx)
    {
        // idx is 1-based: idx 1 tests bit 0. The shift binds looser than the subtraction, so this
        // is 1 << (idx - 1).
        if((activeMask & 1 << idx - 1) != 0)
            return true;
        return false;
    }

    private static int getPageLength()
    {
        // Menu 0 uses hdrSize. Other menus exclude the last three entries, which hold page data.
        if(currentMenu == 0)
            return hdrSize;
        return cellColumns.length - 3;
    }

    private static int getPageFlags()
    {
        // -1 is returned unmasked. Other values lose bits 13 and 14.
        if(cellColumns[cellColumns.length - 3] == -1)
            return cellColumns[cellColumns.length - 3];
        return cellColumns[cellColumns.length - 3] & -24577;
    }

    private static int getPageTail()
    {
        return cellColumns[cellColumns.length - 4];
    }

    private static int findPageIndex(int p)
    {
        int l = getPageLength();
        for(int i = 0; i < l; i++)
        {
            if((cellColumns[i] & -24577) == p)
                return i;
        }

        // A miss also returns 0, the same as a match at index 0.
        return 0;
    }

    private static void pushPage()
    {
        // The stack holds at most 26 pages (the size of stackPages and levelCounts).
        stackPages[pendingBonus] = currentMenu;
        levelCounts[pendingBonus] = cursorIndex;
        pendingBonus++;
    }

    private static void popPage()
    {
        // Popping an empty stack does nothing.
        if(pendingBonus > 0)
        {
            pendingBonus--;
            enterMenu(stackPages[pendingBonus]);
            cursorIndex = levelCounts[pendingBonus];
            // Scrolls the list so that the restored cursor row is visible.
            int off = 0;
            int i = 0;
            int j = 0;
            // Counts the rows without bit 0x2000 from the top of the view down to the cursor. If
            // more rows than visibleRows are counted, the top moves down by the excess.
            for(int k = firstVisible; k <= cursorIndex; k++)
            {
                if((cellColumns[k] & 0x2000) == 0)
                    off++;
            }

            if(off > visibleRows)
                j = firstVisible + (off - visibleRows);
            for(int l = firstVisible; l <= j; l++)
            {
                if((cellColumns[l] & 0x2000) != 0)
                    i++;
            }

            firstVisible = j + i;
            // Skips rows flagged 0x2000, so the view never starts on one. A row without the flag
            // must follow.
            for(; (cellColumns[firstVisible] & 0x2000) != 0; firstVisible++);
        }
    }

    private static int peekPage()
    {
        if(pendingBonus > 0)
            return stackPages[pendingBonus - 1];
        else
            return -1;
    }

    private static void resetStack()
    {
        pendingBonus = 0;
        fillArray(buttonStates, 0);
    }

    private static void initFont()
    {
        centerX = 93;
        energyLow = 114;
        // wrap returns the line count in element 0.
        glyphCount = (glyphWidths = TextRenderer.wrap(backBuffer2 = TextRenderer.loadString(energy, null), null, Constants.LIST_TEXT_WIDTH, (short) 124))[0];
        TextRenderer.setFont(bufD);
        // Example: a line height of 16 fits 80 / 16 = 5 lines, and lineLimit is the smaller of
        // that and the text's line count.
        lineCount2 = 80 / TextRenderer.lineHeight();
        lineLimit = glyphCount < lineCount2 ? glyphCount : lineCount2;
        initDone = 1;
    }

    private static void drawButton(Canvas g, int x, int y, boolean isSelected, int direction)
    {
        if(isSelected)
            g.setColor(-15973533);
        else
            g.setColor(-5166554);

        switch(direction)
        {
        case 2: // '\002'
            // A 6-pixel triangle centred on (x, y). Direction 2 points up, 3 down, 0 left and 1
            // right. Any other value only sets the colour.
            g.fillTriangle(x, y - 3, x - 3, y + 3, x + 3, y + 3);
            return;

        case 3: // '\003'
            g.fillTriangle(x, y + 3, x - 3, y - 3, x + 3, y - 3);
            return;

        case 0: // '\0'
            g.fillTriangle(x, y - 3, x - 3, y, x, y + 3);
            return;

        case 1: // '\001'
            g.fillTriangle(x, y - 3, x + 3, y, x, y + 3);
            break;
        }
    }

    static void drawBackground(Canvas canvas)
    {
        canvas.setColor(-16481052);
        canvas.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
    }

    private static void drawPanel(Canvas canvas, int i, int j)
    {
        switch(i)
        {
        default:
            break;

        case 2: // '\002'
            // The inner boxes leave 2-pixel gaps: a header of 18 at +2, then a body at +22 that
            // ends 2 above the outer bottom (22 + 82 + 2 = 106).
            drawBorderedBox(canvas, 924224, 5, j - 49, Constants.SCREEN_WIDTH - 10, 106);
            drawBorderedBox(canvas, 675960, 7, (j - 49) + 2, Constants.SCREEN_WIDTH - 14, 18);
            drawBorderedBox(canvas, 675960, 7, (j - 49) + 22, Constants.SCREEN_WIDTH - 14, 82);
            break;

        case 1: // '\001'
            // The same layout as case 2, 4 pixels taller and starting 4 higher.
            drawBorderedBox(canvas, 924224, 5, j - 53, Constants.SCREEN_WIDTH - 10, 110);
            drawBorderedBox(canvas, 675960, 7, (j - 53) + 2, Constants.SCREEN_WIDTH - 14, 18);
            drawBorderedBox(canvas, 675960, 7, (j - 53) + 22, Constants.SCREEN_WIDTH - 14, 86);
            break;
        }
    }

    private static void drawCard(int balance)
    {
        TextRenderer.setFont(backgroundImage);
        TextRenderer.drawString(textBuffer = TextRenderer.loadString(getPageFlags(), textBuffer), Constants.CENTER_X, balance, 1);
        TextRenderer.setFont(bufD);
        charWidths = TextRenderer.wrap(textBuffer = TextRenderer.loadString(getPageTail(), textBuffer), charWidths, Constants.BOX_TEXT_WIDTH, (short) 124);
        // The body offset depends on whether the card sits at the top line.
        if(balance == Constants.TOP_LINE_Y)
            drawTextBlock(textBuffer, Constants.CENTER_X, 30 + Constants.TOP_BODY_OFFSET, Constants.BOX_TEXT_WIDTH, 3);
        else
            drawTextBlock(textBuffer, Constants.CENTER_X, 30 + Constants.BOTTOM_BODY_OFFSET, Constants.BOX_TEXT_WIDTH, 3);
    }

    private static void drawEntityInfo(Canvas canvas, int x, int y, int id, int anchor, boolean draw)
    {
        SpriteRenderer.setCanvas(canvas);
        TextRenderer.setCanvas(canvas);
        // y is the horizontal position and id the vertical one, as the tx/ty copies below show.
        // For x 35 the highlight box is 114 wide, centred on y.
        if(x == 35)
        {
            TextRenderer.setFont(backgroundImage2);
            fillBox(canvas, -16473347, y - 57, id - 7, 114, 15);
        } else
        if(currentMenu == 23)
        {
            TextRenderer.setFont(bufD);
        } else
        {
            TextRenderer.setFont(backgroundImage2);
        }
        Font label = loadLabel(x);
        Canvas cv = canvas;
        boolean flag = draw;
        int ty = id;
        int tx = y;
        Font f = label;
        boolean fl = flag;
        if(fl)
        {
            drawBorderedBox(cv, 14512640, 10, ty - 7 + 1, Constants.SCREEN_WIDTH - 20, 14);
        }
        try
        {
            if(currentMenu == 23)
            {
                // Text ids start at 82 for selectedItem 1.
                drawTextBlock(TextRenderer.loadString(145, null).append(TextRenderer.loadString(82 + selectedItem - 1, null)), Constants.CENTER_X, Constants.CAPTION_Y, Constants.CAPTION_WIDTH, 3);
                return;
            } else
            {
                drawTextBlock(f, tx, ty, Constants.ITEM_TEXT_WIDTH, 3);
                return;
            }
        }
        catch(Exception _ex)
        {
            return;
        }
    }
}
