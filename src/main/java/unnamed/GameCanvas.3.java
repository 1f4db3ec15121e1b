package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class GameCanvas implements Constants, Callback
{
    static final int WIDTH = Constants.screenWidth;
    static final int HEIGHT = Constants.screenHeight;
    /**
     * Map sizes in pixels, 32 pixels per block: for example, 10 blocks give 320.
     */
    static final int MAP_WIDTH = GameCanvas.blocksX << 5;
    static final int MAP_HEIGHT = GameCanvas.blocksY << 5;
    private static Bitmap chatBox;
    private static Bitmap splashImage;
    private static Bitmap fontLarge;
    private static long stateStartTime;
    private static int levelOption = -1;
    private static int levelExtra = -1;
    private static int forcedTerrain = -1;
    private static int customLevel = -1;
    private static int[] counters = new int[3];
    private static int menuVariant = 0;
    private static int[] achievementProgress = new int[27];
    static int[] achievementRewards = new int[27];
    private static int lineCount = 0;
    private static int[] recordFlags = new int[18];
    static byte[] byteData = null;
    static int pendingId = -1;
    static int pendingValue = -1;
    static short startingSide = -1;
    private static short shortState = 0;
    private static boolean stateChanged = false;
    private static int cheatIndex = 0;
    private static int cheatAction = -1;
    // Key masks to be pressed in this order to arm the cheat actions; -1 ends the sequence.
    private static int[] cheatSequence = {131072, 131072, 65536, 8192, 16384, 8192, 16384, -1};
    private static MoreGamesMenu moreGames;
    private static boolean splashReady = false;
    private static boolean cheatsEnabled = false;
    public static int frameCount;
    private static int tickCount;
    private static int returnState;
    private static int activeMode;
    private static long currentTime;
    private static boolean perfectResult = false;
    static int resultValue;
    private static boolean suspended;
    static boolean actorSelected;
    private static boolean menuEnabled = true;
    private static byte[] optionValues = new byte[4];
    private static int currentMenu = 0;
    private static int cursorIndex;
    private static short[] cellColumns;
    private static int firstVisible = 0;
    private static int visibleCount;
    private static int visibleRows;
    private static int[] slotValues = new int[26];
    private static boolean levelHintPending = false;
    static int cameraStep = 1;
    private static int unlockedLevels = 0;
    private static boolean returnToGame = false;
    private static Font messageFont;
    private static int frameCounter;
    private static int maxScroll;
    private static int pageSize;
    private static int helpPage = 93;
    private static int lastHelpPage;
    private static int firstHelpPage;
    private static int helpPageNumber = 1;
    private static short[] helpLines;
    private static int helpScroll;
    private static int helpLineCount;
    private static int helpVisibleLines;
    private static int colIndex = 0;
    private static int currentValue;
    /**
     * One key code per configurable column. Columns 0 and 3 are kept consistent by the key-config
     * menu.
     */
    private static short[] buttonCodes = {87, 78, 54, 59, 74, 76, 91, 85, 86};
    private static Bitmap mapBitmap;
    static Canvas mapCanvas;
    private static int cursorX;
    private static int cursorY2;
    private static int hdrSize;
    private static int lastSelection = -1;
    private static Font tipFont = null;
    private static short[] tipLines = new short[10];
    public static Font sharedFont = null;
    private static Object hintFont;
    public static Object smallFont;
    public static Object highlightFont;
    public static Object menuFont;
    public static Object mainFont;
    private static Object labelFont;
    private static Object buttonFont;
    private static Object selectedButtonFont;
    private static Object infoFont;
    private static Object titleFont;
    private static Bitmap[] fontBitmaps;
    static Backdrop[] backdrops;
    private static int[] tableValues = new int[91];
    static boolean autoMode = false;
    static Actor selectedActor;
    public static int gameMode;
    public static int accountType;
    private static int[] scores = new int[3];
    static boolean replayMode = false;
    private static boolean zoomed = false;
    private static int inputMask = 0;
    private static int campaignLevel = -1;
    static int targetIndex = -1;
    private static int turnPhase;
    static int actionCount = 0;
    private static int result;
    private static boolean battleStarted = false;
    static int[][] highScores = new int[5][27];
    static Actor hoveredActor = null;
    static int bonusCount = 0;
    static long bonusBits = 0L;
    private static boolean editing = false;
    private static Display display;
    private static short[] mainMenu = {21, 18, 28, 35, 31, 24, 29, 19, 1005, 1002};
    private static short[] optionsMenu = {25, 67, 66, 40, 41, 21, 1001, 1002};
    private static short[] soundMenu = {26, 27, 36, 64, 31, 1001, 1002};
    private static short[] confirmMenu = {49, 1001, -1};
    private static short[] levelMenu1 = {9, 10, 11, 12, 13, 14, 82, 1001, 1002};
    private static short[] aboutMenu = {145, 25, 1001, -1};
    private static short[] levelMenu2 = {9, 10, 11, 12, 13, 14, 83, 1001, 1002};
    private static short[] levelMenu3 = {9, 10, 11, 12, 13, 14, 84, 1001, 1002};
    private static short[] levelMenu4 = {9, 10, 11, 12, 13, 14, 84, 1001, 1002};
    private static short[] keyConfigMenu = {69, 72, 73, 81, 41, 1001, 1003};
    private static short[] keyConfigMenu2 = {70, 71, 41, 1001, 1003};
    private static short[] keyCycle = GameCanvas.keyChoices;
    private static int[] levelIndex;
    static short[][] enemyData;
    static int enemyCount;
    private static int firstUnlocked;
    private static int selectedLevel;
    private static int levelCursor;
    public static boolean battleEnded;
    static int mapBottom;
    private static boolean firstTurn;
    private static boolean menuOpen;
    public static int cameraX;
    public static int cameraY;
    public static int cameraCenterX;
    public static int cameraCenterY;
    private static byte[] tileMap;
    private static int terrainId;
    private static int tileColumns;
    private static int tileRows;
    private static int tileMargin;
    private static boolean showGrid;
    private static int spawnCount;
    private static int[][] entryBounds;
    static int mapPixelWidth;
    static int mapPixelHeight;
    private static int maskWidth;
    private static int maskHeight;
    private static byte[] circleMask8;
    private static byte[] circleMask16;
    private static byte[] circleMask24;
    private static byte[] circleMask32;
    static Actor[] units;
    static int firstEntity;
    static int unitCount;
    static int firstSpawnId;
    static int spawnedCount;
    static int unitCapacity;
    private static byte[] collisionBits;
    static int mapOffsetX;
    static int mapOffsetY;
    private static int bottomMargin;

    /**
     * One frame: first the cheat key handling, then the handler for the current activeMode.
     */
    public final void tick(long now) {
        currentTime = now;
        if (cheatsEnabled) {
            if (Input.pressed(262144)) {
                switch (cheatAction) {
                    case 0:
                        resetLevelFlags();
                        for (int i = 1; i <= 17; i++) {
                            // This sets bits 0 to 16 of unlockedLevels (0x1FFFF) and keeps any
                            // higher bits. The result is then persisted.
                            unlockedLevels |= 1 << i - 1;
                        }
                        saveState();
                        break;
                    case 1:
                        for (int row = 0; row < 5; row++) {
                            for (int col = 0; col < 27; col++) {
                                highScores[row][col] = -1;
                            }
                        }
                        break;
                    case 2:
                        for (int index = firstEntity; index < firstEntity + unitCount; index++) {
                            Actor unit;
                            if ((unit = units[index]) != null && !unit.isDead()) {
                                unit.state = 0;
                            }
                        }
                        break;
                    case 3:
                        {
                            int count = 0;
                            for (int index = firstEntity; index < firstEntity + unitCount; index++) {
                                Actor unit;
                                if ((unit = units[index]) != null && !unit.isDead() && unit.flags[3] != 0) {
                                    // Only the first three living units with flags[3] set get
                                    // state 0, counted in array order. The remaining ones get
                                    // state 5.
                                    if (count < 3) {
                                        unit.state = 0;
                                    } else {
                                        unit.state = 5;
                                    }
                                    count++;
                                }
                            }
                            break;
                        }
                    case 4:
                        for (int index = firstEntity; index < firstEntity + unitCount; index++) {
                            Actor unit;
                            if ((unit = units[index]) != null && !unit.isDead() && unit.flags[3] == 0) {
                                unit.state = 0;
                            }
                        }
                        break;
                    case 6:
                        message();
                        break;
                    default:
                        break;
                }
                cheatAction = -1;
            } else if (cheatSequence[cheatIndex] == -1) {
                if (Input.pressed(256)) {
                    cheatAction = 0;
                } else if (Input.pressed(512)) {
                    cheatAction = 1;
                } else if (Input.pressed(1024)) {
                    cheatAction = 2;
                } else if (Input.pressed(2048)) {
                    cheatAction = 3;
                } else if (Input.pressed(4096)) {
                    cheatAction = 4;
                } else if (Input.pressed(8192)) {
                    cheatAction = 5;
                } else if (Input.pressed(128)) {
                    cheatAction = 6;
                }
            } else if (Input.pressed(cheatSequence[cheatIndex])) {
                cheatIndex++;
            } else if (Input.pressed(1048575)) {
                cheatIndex = 0;
            }
        }

        stateChanged = false;
        frameCount++;
        tickCount++;
        int previousState = activeMode;
        // By precedence this reads as mode 4, or mode 11 or 13 outside menu 6, and then only on
        // every 50th frame. Display mode 1 is set only around the sound call, and mode 0 is
        // restored after it.
        if ((activeMode == 4 || (activeMode == 11 || activeMode == 13) && currentMenu != 6) && frameCount % 50 == 0) {
            display.setMode(1);
            playSound(0);
            display.setMode(0);
        }

        switch (activeMode) {
            case 0:
                {
                    GameCanvas instance = this;
                    try {
                        DataReader reader = new DataReader(2);
                        // All 91 table values come from resource 2. If loading fails, the
                        // remaining entries keep their current values.
                        for (int i = 0; i < tableValues.length; i++) {
                            tableValues[i] = reader.readInt();
                        }
                        reader.close();
                    } catch (Exception e) {
                    }

                    mapCanvas = (mapBitmap = GraphicsUtil.createBitmap(MAP_WIDTH, MAP_HEIGHT)).getCanvas();
                    mapCanvas.setColor(-16675074);
                    mapCanvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                    clearViewport();
                    backdrops = new Backdrop[14];

                    try {
                        ensureItemSlot(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    GameCanvas owner = instance;
                    byte[] buf = new byte[1024];

                    try {
                        InputStream stream;
                        (stream = owner.getClass().getResourceAsStream("/hdr")).read(buf);
                        stream.close();
                    } catch (IOException e) {
                    }

                    hdrSize = GraphicsUtil.readHeader(buf);
                    byte[] fontData = DataReader.readBytes(4);
                    GraphicsUtil.release(mainFont = GraphicsUtil.decodeBitmap(
                            (fontBitmaps = DataReader.loadBitmaps(5, levelIndex))[0], fontData));
                    smallFont = GraphicsUtil.toObject(fontBitmaps[1]);
                    GraphicsUtil.release(mainFont);
                    highlightFont = GraphicsUtil.toObject(fontBitmaps[2]);
                    // Only two distinct fonts are used from here on. Every other font alias points
                    // to mainFont, and selectedButtonFont points to highlightFont.
                    menuFont = mainFont;
                    titleFont = mainFont;
                    hintFont = infoFont = mainFont;
                    labelFont = infoFont;
                    buttonFont = mainFont;
                    selectedButtonFont = highlightFont;
                    display = Display.get();
                    display.setMode(1);
                    display.push(new IntroScreen());
                    display.setLooping(false);
                    display.stopAll();

                    for (int i = 0; i < 27; i++) {
                        achievementRewards[i] = 0;
                    }

                    try {
                        String config;
                        // Cheats are on only when the value for "Enable-Cheats" is "ON", ignoring
                        // case and surrounding blanks. A null value or any exception leaves them
                        // off.
                        if ((config = SDKMIDlet.a("Enable-Cheats")) != null) {
                            cheatsEnabled = config.trim().toUpperCase().equals("ON");
                        } else {
                            cheatsEnabled = false;
                        }
                    } catch (Exception e) {
                        cheatsEnabled = false;
                    }

                    setSelection(-1, -1);
                    resetLevelFlags();
                    lastSelection = GraphicsUtil.lookupIndex(lastSelection);
                    GraphicsUtil.loadPart(1);
                    GraphicsUtil.loadPart(2);
                    GraphicsUtil.loadPart(3);
                    GraphicsUtil.loadPart(4);
                    GraphicsUtil.loadPart(5);
                    GraphicsUtil.loadPart(6);
                    GraphicsUtil.loadPart(7);
                    GraphicsUtil.loadPart(8);

                    GameCanvas.chatBox = DataReader.loadBitmap(0);
                    splashImage = DataReader.loadBitmap(1);
                    GameCanvas.fontLarge = DataReader.loadBitmap(29);

                    // With no stored selection, the selection menu opens first. Otherwise the
                    // saved selection's resources load and the splash sequence starts.
                    if (lastSelection < 0) {
                        lastSelection = 0;
                        setState(4);
                        resetStack();
                        pushPage();
                        enterMenu(0);
                        enterMenu(0);
                    } else {
                        initResources(lastSelection);
                        setState(1);
                    }

                    Object[] args = new Object[5];

                    for (int i = 0; i < 5; i++) {
                        args[i] = buttonFont;
                    }

                    // All five entries use the button font except index 2, which uses the
                    // selected-button font.
                    args[2] = selectedButtonFont;
                    moreGames.setArgs(args);
                    try {
                        try {
                            InputStream stream;
                            int available;
                            byte[] data = new byte[available = (stream = "".getClass()
                                    .getResourceAsStream("/moregames")).available()];
                            stream.read(data, 0, available);
                            moreGames.loadData(data);
                            stream.close();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }

                    DataReader.releaseAll();
                    DataReader.releaseAll();
                    // From here on these menu arrays are null. keyConfigMenu and keyConfigMenu2
                    // are kept because the menu code compares cellColumns against them.
                    mainMenu = null;
                    optionsMenu = null;
                    soundMenu = null;
                    confirmMenu = null;
                    levelMenu1 = null;
                    aboutMenu = null;
                    levelMenu2 = null;
                    levelMenu3 = null;
                    levelMenu4 = null;
                    break;
                }
            case 1:
                // The splash sequence runs in order: state 1 for at least 5000 ms and until
                // splashReady, then state 2 for 3000 ms, then state 17 for 3000 ms, then loading.
                if (now - stateStartTime >= 5000L && splashReady) {
                    setState(2);
                    stateStartTime = now;
                }
                break;
            case 2:
                if (now - stateStartTime >= 3000L) {
                    setState(17);
                    stateStartTime = now;
                }
                break;
            case 3:
                try {
                    // Loading advances one step per tick. Step 1 plays clips 36 and 37 and clears
                    // the four circle masks at sizes 8, 16, 24 and 32.
                    if (cursorX == 1) {
                        for (int i = 0; i < 2; i++) {
                            display.playClip(i + 36);
                        }

                        DataReader.releaseAll();
                        clearCircle(circleMask8, 8);
                        clearCircle(circleMask16, 16);
                        clearCircle(circleMask24, 24);
                        clearCircle(circleMask32, 32);
                    } else if (cursorX == 3) {
                        try {
                            DataReader reader = new DataReader(38);

                            for (int i = 0; i < 18; i++) {
                                reader.read();
                                reader.skipRecord();
                                // Each of the 18 records starts with one byte and a skipped record
                                // before the fields. Field 11 starts as a copy of field 10, and
                                // field 17 is not written here. enemyCount grows by one per record
                                // read.
                                enemyData[i][0] = (byte) reader.read();
                                enemyData[i][1] = (byte) reader.read();
                                enemyData[i][2] = (byte) reader.read();
                                enemyData[i][3] = (byte) reader.read();
                                enemyData[i][4] = (byte) reader.read();
                                enemyData[i][5] = (byte) reader.read();
                                enemyData[i][6] = (byte) reader.read();
                                enemyData[i][7] = (byte) reader.read();
                                enemyData[i][8] = (byte) reader.read();
                                enemyData[i][9] = (byte) reader.read();
                                enemyData[i][10] = (byte) reader.read();
                                enemyData[i][11] = enemyData[i][10];
                                enemyData[i][12] = (byte) reader.read();
                                enemyData[i][13] = (byte) reader.read();
                                enemyData[i][14] = (byte) reader.read();
                                enemyData[i][15] = (byte) reader.read();
                                enemyData[i][16] = (byte) reader.read();
                                enemyData[i][18] = 0;
                                if ((lineCount & 1 << i) != 0) {
                                    enemyData[i][18] = 0;
                                }

                                enemyCount++;
                            }

                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Loading steps below cursorY2 each ensure the item slot with the step's own
                    // number. Slot 10 is skipped because initialisation already ensured it.
                    if (cursorX < cursorY2 && 0 + cursorX != 10) {
                        ensureItemSlot(0 + cursorX);
                    }

                    // After the last loading step, the loading resources are released and the
                    // first menu opens.
                    if (cursorX >= cursorY2) {
                        DataReader.releaseAll();
                        System.gc();
                        setState(4);
                        enterMenu(1);
                    }

                    // The step counter advances only inside the try. An exception before this line
                    // leaves cursorX unchanged, so the same loading step runs again on the next
                    // tick.
                    cursorX++;
                } catch (Exception e) {
                }

                System.gc();
                break;
            case 4:
            case 5:
                {
                    if (GameCanvas.currentMenu == 0) {
                        int standalone = 0;
                        // The selection menu is standalone when the page below it is not 4. In
                        // that case confirming also moves on to the splash state.
                        if (peekPage() != 4) {
                            standalone = 1;
                            setSelection(-1, 1002);
                        }

                        if (Input.pressed(4112)) {
                            optionValues[0] = (byte) GameCanvas.cursorIndex;
                            lastSelection = GameCanvas.cursorIndex;
                            saveState();
                            initResources(GameCanvas.cursorIndex);
                            // A confirm sets all 16 low bits of inputMask, and a plain cursor move
                            // sets only 0x400. A scroll that moves the top row also sets all 16.
                            inputMask |= 0xffff;
                            if (standalone != 0) {
                                setState(1);
                            }
                            break;
                        }

                        if (Input.repeated(33283)) {
                            int count = getPageLength();
                            int step = Input.repeated(513) ? -1 : 1;
                            int previous = GameCanvas.cursorIndex;
                            // The count is added before the modulo because Java's % keeps the sign
                            // of the dividend. With 5 entries, cursor 0 stepping -1 becomes 4, and
                            // cursor 4 stepping +1 becomes 0. A wrap moves the view to the last
                            // page, and the check below then pulls it back to the top when the
                            // cursor wrapped to 0.
                            if ((GameCanvas.cursorIndex = (step + GameCanvas.cursorIndex + count) % count) < previous && step > 0
                                    || GameCanvas.cursorIndex > previous && step < 0) {
                                GameCanvas.firstVisible = visibleCount - visibleRows;
                            }

                            inputMask |= 0x400;
                            int oldFirst = GameCanvas.firstVisible;

                            if (GameCanvas.cursorIndex < GameCanvas.firstVisible) {
                                GameCanvas.firstVisible = GameCanvas.cursorIndex;
                            }

                            if (GameCanvas.firstVisible <= GameCanvas.cursorIndex - visibleRows) {
                                GameCanvas.firstVisible++;
                            }

                            if (GameCanvas.firstVisible != oldFirst) {
                                inputMask |= 0xffff;
                            }
                            break;
                        }

                        if (Input.pressed(524352) && standalone != 0) {
                            optionValues[0] = (byte) GameCanvas.cursorIndex;
                            lastSelection = GameCanvas.cursorIndex;
                            saveState();
                            initResources(GameCanvas.cursorIndex);
                            inputMask |= 0xffff;
                            setState(1);
                            break;
                        }

                        short id;
                        if (Input.pressed(524384) && standalone == 0
                                && (id = cellColumns[cellColumns.length - (Input.repeated(524352) ? 1 : 2)]) != -1) {
                            handleEvent(id);
                        }
                        break;
                    }

                    if (GameCanvas.currentMenu == 5) {
                        setSelection(1001, -1);
                        if (Input.pressed(32)) {
                            popPage();
                            break;
                        }

                        if (Input.repeated(513)) {
                            // Scrolling up snaps to 1 once frameCounter is at or below pageSize.
                            // Scrolling down stops at maxScroll - pageSize + 1.
                            if (frameCounter > pageSize) {
                                frameCounter--;
                                break;
                            }
                            frameCounter = 1;
                            break;
                        }

                        if (Input.repeated(32770) && frameCounter <= maxScroll - pageSize) {
                            frameCounter++;
                        }
                        break;
                    }

                    if (Input.pressed(528464)) {
                        if (menuEnabled) {
                            int menu;
                            // Menus 1 and 13 to 17 do not act on the cursor entry. There, only key
                            // 524352 sends event 1010.
                            if (((menu = GameCanvas.currentMenu) != 13 && menu != 14 && menu != 16 && menu != 17
                                    && menu != 15 && menu != 1 ? 0 : 1) != 0) {
                                if (Input.pressed(524352)) {
                                    handleEvent(1010);
                                }
                                break;
                            }
                            // The 0x4000 and 0x2000 flag bits are stripped, so the event id is the
                            // plain entry value.
                            handleEvent(cellColumns[GameCanvas.cursorIndex] & ~0x6000);
                        }
                        break;
                    }

                    if (Input.repeated(33283)) {
                        int count = getPageLength();
                        int step = Input.repeated(513) ? -1 : 1;
                        int previous = GameCanvas.cursorIndex;

                        // skip entries flagged with 0x4000
                        do {
                            // At least one entry must lack 0x4000 for this loop to end.
                            GameCanvas.cursorIndex = (step + GameCanvas.cursorIndex + count) % count;
                        } while ((cellColumns[GameCanvas.cursorIndex] & 0x4000) != 0);

                        if (visibleCount > visibleRows && (GameCanvas.cursorIndex < previous && step > 0
                                || GameCanvas.cursorIndex > previous && step < 0)) {
                            GameCanvas.firstVisible = visibleCount - visibleRows;
                            // In replay mode the wrapped view starts one row further down.
                            if (replayMode) {
                                GameCanvas.firstVisible = visibleCount - visibleRows + 1;
                            }
                        }

                        inputMask |= 0x400;
                        if ((cellColumns[GameCanvas.cursorIndex] & 0x2000) == 0) {
                            int oldFirst = GameCanvas.firstVisible;
                            if (GameCanvas.cursorIndex < GameCanvas.firstVisible) {
                                GameCanvas.firstVisible = GameCanvas.cursorIndex;
                            }
                            // Each 0x2000 entry between the top row and the cursor lowers the
                            // scroll limit by one. The advance below then steps over 0x2000
                            // entries, so the top row never lands on one.
                            int scrollThreshold = 0;
                            for (int idx = GameCanvas.firstVisible; idx < GameCanvas.cursorIndex; idx++) {
                                if ((cellColumns[idx] & 0x2000) != 0) {
                                    scrollThreshold++;
                                }
                            }

                            if (GameCanvas.firstVisible <= GameCanvas.cursorIndex - visibleRows - scrollThreshold) {
                                while (++GameCanvas.firstVisible < count
                                        && (cellColumns[GameCanvas.firstVisible] & 0x2000) != 0) {
                                }
                            }

                            if (GameCanvas.firstVisible != oldFirst) {
                                inputMask |= 0xffff;
                            }

                            if (cellColumns != keyConfigMenu && cellColumns != keyConfigMenu2) {
                                break;
                            }
                            loadKeyMap();
                        }
                        break;
                    }

                    if (Input.repeated(10252)) {
                        if (cellColumns != keyConfigMenu && cellColumns != keyConfigMenu2) {
                            break;
                        }
                        loadKeyMap();
                        // Key 2052 steps back through keyCycle and the other keys step forward,
                        // wrapping at both ends. A value that is not in keyCycle becomes the first
                        // entry going forward and the last entry going back.
                        if ((Input.repeated(2052) ? -1 : 1) == 1) {
                            int i;
                            for (i = 0; i < keyCycle.length - 1; i++) {
                                if (currentValue == keyCycle[i]) {
                                    currentValue = keyCycle[i + 1];
                                    break;
                                }
                            }

                            if (i == keyCycle.length - 1) {
                                currentValue = keyCycle[0];
                            }
                        } else {
                            int i;
                            for (i = keyCycle.length - 1; i > 0; i--) {
                                if (currentValue == keyCycle[i]) {
                                    currentValue = keyCycle[i - 1];
                                    break;
                                }
                            }

                            if (i == 0) {
                                currentValue = keyCycle[keyCycle.length - 1];
                            }
                        }

                        buttonCodes[colIndex] = (short) currentValue;
                        // Columns 0 and 3 are coupled. If column 0 becomes 88, 89 or 90, a
                        // column-3 value of 59 or 60 becomes 58. If column 0 becomes 87, 44 or 45,
                        // column 3 is forced to 59.
                        if (colIndex == 0) {
                            if (buttonCodes[0] == 88 || buttonCodes[0] == 89 || buttonCodes[0] == 90) {
                                if (buttonCodes[3] == 59 || buttonCodes[3] == 60) {
                                    buttonCodes[3] = 58;
                                }
                            } else if (buttonCodes[0] == 87 || buttonCodes[0] == 44 || buttonCodes[0] == 45) {
                                buttonCodes[3] = 59;
                            }
                        }

                        // While column 0 is 88, 89 or 90, a column-3 choice of 59 is replaced by
                        // 58 and 60 by 61.
                        if (colIndex == 3 && (buttonCodes[0] == 88 || buttonCodes[0] == 89 || buttonCodes[0] == 90)) {
                            if (buttonCodes[3] == 59) {
                                buttonCodes[3] = 58;
                            }

                            if (buttonCodes[3] == 60) {
                                buttonCodes[3] = 61;
                            }
                        }

                        applyKeyMap();
                        break;
                    }

                    short id;
                    if (Input.pressed(524384)
                            && (id = cellColumns[cellColumns.length - (Input.repeated(524352) ? 1 : 2)]) != -1) {
                        handleEvent(id);
                    }
                    break;
                }
            case 6:
                try {
                    // Battle setup also runs one step per tick. Step 0 resets the map and picks a
                    // tip, step 1 loads the level, steps 2 to 19 fill the mask, step 20 builds the
                    // tile map, and the last step starts the battle.
                    if (cursorX == 0) {
                        if (backdrops[9] != null) {
                            backdrops[9].release();
                            backdrops[9] = null;
                        }

                        mapCanvas.setColor(-16675074);
                        mapCanvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                        // One of five tip texts is chosen at random: 93, 94, 96, 97 or 103.
                        int tipIndex = nextRandom(5);
                        tipFont = null;
                        switch (tipIndex) {
                            case 0:
                                tipFont = GraphicsUtil.loadFont(93, tipFont);
                                // Tip text is wrapped to the screen width minus 16 pixels.
                                tipLines = GraphicsUtil.layoutGlyphs(tipFont, tipLines, Constants.screenWidth - 16, (short) 124);
                                break;
                            case 1:
                                tipFont = GraphicsUtil.loadFont(94, tipFont);
                                tipLines = GraphicsUtil.layoutGlyphs(tipFont, tipLines, Constants.screenWidth - 16, (short) 124);
                                break;
                            case 2:
                                tipFont = GraphicsUtil.loadFont(96, tipFont);
                                tipLines = GraphicsUtil.layoutGlyphs(tipFont, tipLines, Constants.screenWidth - 16, (short) 124);
                                break;
                            case 3:
                                tipFont = GraphicsUtil.loadFont(97, tipFont);
                                tipLines = GraphicsUtil.layoutGlyphs(tipFont, tipLines, Constants.screenWidth - 16, (short) 124);
                                break;
                            case 4:
                                tipFont = GraphicsUtil.loadFont(103, tipFont);
                                tipLines = GraphicsUtil.layoutGlyphs(tipFont, tipLines, Constants.screenWidth - 16, (short) 124);
                                break;
                            default:
                                break;
                        }
                    }

                    if (cursorX == 1) {
                        clearState();
                        // The campaign path is taken when gameMode is 0 or 2, or when it is 1 with
                        // no custom level set. Every other case loads customLevel as a custom
                        // level.
                        if (GameCanvas.gameMode != 0 && GameCanvas.gameMode != 2
                                && (GameCanvas.gameMode != 1 || customLevel != -1)) {
                            resetAndLoad(false, customLevel, levelOption, -1);
                        } else {
                            resetAndLoad(true, campaignLevel, levelOption, levelExtra);
                        }
                    }

                    if (cursorX >= 2 && cursorX < 20) {
                        int column = cursorX - 2;
                        int bitIndex = 0;

                        // Each of the 18 steps fills one 32-pixel column of the collision mask,
                        // two pixels per x, scanning downward. Every set bit flips the inside
                        // flag. While inside, the bit and its right neighbour are set, so the span
                        // below an odd number of set bits is filled.
                        for (int x = column << 5; x < column + 1 << 5; x += 2) {
                            byte inside = 0;

                            for (int y = 0; y < maskHeight; y++) {
                                if (x < maskWidth + mapOffsetX && y < maskHeight + mapOffsetY && x >= mapOffsetX && y >= mapOffsetY) {
                                    int byteIndex = (bitIndex = x - mapOffsetX + (y - mapOffsetY) * maskWidth) >> 3;
                                    if ((collisionBits[byteIndex] & 1 << (bitIndex & 7)) != 0) {
                                        inside ^= 1;
                                    }
                                }

                                if (inside != 0 && x < maskWidth + mapOffsetX && y < maskHeight + mapOffsetY
                                        && x >= mapOffsetX && y >= mapOffsetY) {
                                    int byteIndex = bitIndex >> 3;
                                    int bit = bitIndex & 7;
                                    if (inside != 0) {
                                        collisionBits[byteIndex] |= 1 << bit;
                                        collisionBits[byteIndex] |= 1 << bit + 1;
                                    } else {
                                        collisionBits[byteIndex] &= ~(1 << bit);
                                        collisionBits[byteIndex] &= ~(1 << bit + 1);
                                    }
                                }
                            }
                        }
                    }

                    if (cursorX == 20) {
                        if (forcedTerrain != -1) {
                            if (forcedTerrain == -1) {
                                terrainId = 11;
                            } else {
                                terrainId = forcedTerrain;
                            }
                        } else {
                            // Without a forced terrain, the terrain id is 11 or 12 at random.
                            terrainId = nextRandom(2) + 11;
                        }

                        try {
                            ensureItemSlot(terrainId);
                        } catch (Exception e) {
                        }

                        mapOffsetX = 96;
                        mapOffsetY = 96;
                        bottomMargin = 32;
                        // With offsets of 96, 96 and 32, tileMargin is 6 and tileColumns is 24.
                        // tileRows is 4 + 128 / 32 = 8, mapPixelWidth is 576 + 192 = 768,
                        // mapPixelHeight is 128 + 96 + 32 = 256 and mapBottom is 224.
                        tileMargin = 2 * mapOffsetX / 32;
                        tileColumns = 18 + tileMargin;
                        tileRows = 4 + (mapOffsetY + bottomMargin) / 32;
                        mapPixelWidth = 576 + 2 * mapOffsetX;
                        mapBottom = (mapPixelHeight = 128 + mapOffsetY + bottomMargin) - 32;
                        if (tileMap == null) {
                            tileMap = new byte[tileColumns * tileColumns];
                        }

                        fillByteArray(tileMap, (byte) 32);

                        // classify each 32x32 tile of the collision mask as empty (32), full (8) or mixed (16)
                        for (int i = 0; i < 72; i++) {
                            int hasEmpty = 0;
                            int hasSolid = 0;
                            int tileType = -1;
                            int tileX = i % 18;
                            int tileY = i / 18;

                            for (int row = 0; row < 32; row++) {
                                for (int col = 0; col < 8; col++) {
                                    int offset;
                                    // The mask is 576 bits (72 bytes) per pixel row, so one row of
                                    // 32x32 tiles spans 32 * 72 = 2304 bytes, and one tile spans 4
                                    // bytes (tileX << 2) of each row. Bytes past the end of the
                                    // mask count as empty.
                                    if ((offset = tileY * 2304 + row * 72 + (tileX << 2) + col) < collisionBits.length) {
                                        byte value = collisionBits[offset];
                                        // A byte of -1 has all eight bits set and a byte of 0 has
                                        // none. Any other value means the tile is partly solid,
                                        // which ends the scan at once as mixed (16). The empty and
                                        // solid flags carry across rows, so a tile is full (8)
                                        // only if every byte read was -1.
                                        if (value == -1) {
                                            hasSolid = 1;
                                        } else {
                                            if (value != 0) {
                                                tileType = 16;
                                                break;
                                            }
                                            hasEmpty = 1;
                                        }
                                    } else {
                                        hasEmpty = 1;
                                    }
                                }

                                if (tileType == 16) {
                                    break;
                                }

                                if (hasEmpty != 0 && hasSolid != 0) {
                                    tileType = 16;
                                } else if (hasEmpty != 0) {
                                    tileType = 32;
                                } else {
                                    tileType = 8;
                                }
                            }

                            // Each 18-tile row is centred in the wider tile map. With the margins
                            // above, this is i + 3 + (i / 18) * 6 + 3 * 24. For example, tile 0
                            // lands at index 75 (row 3, column 3) and tile 18 at 99 (row 4, column
                            // 3).
                            int mapIndex = i + tileMargin / 2 + i / 18 * tileMargin + mapOffsetY / 32 * tileColumns;
                            tileMap[mapIndex] = (byte) tileType;
                        }
                    }

                    if (cursorX >= cursorY2) {
                        if (GameCanvas.gameMode != 0 && GameCanvas.gameMode != 2
                                && (GameCanvas.gameMode != 1 || customLevel != -1)) {
                            initBattle(false, customLevel);
                        } else {
                            initBattle(true, campaignLevel);
                        }

                        battleEnded = false;
                        zoomed = false;
                        targetIndex = -1;
                        Actor.moving = false;
                        Actor.attacking = false;
                        hoveredActor = null;
                        actionCount = 0;
                        // Account types 58 and 61 start with turnPhase -1, and all others start
                        // with 0.
                        if (GameCanvas.accountType != 58 && GameCanvas.accountType != 61) {
                            turnPhase = 0;
                        } else {
                            turnPhase = -1;
                        }

                        // firstTurn is set only in game mode 1 when startingSide is 0.
                        if (GameCanvas.gameMode == 1 && startingSide == 0) {
                            firstTurn = true;
                        } else {
                            firstTurn = false;
                        }

                        actorSelected = false;
                        selectedActor = null;
                        setCameraMode(1);
                        // cameraX puts the playfield's left edge at the screen centre. cameraY
                        // centres the 128-pixel playfield band vertically: 96 + (128 - HEIGHT) /
                        // 2, which gives 80 for HEIGHT 160.
                        cameraX = mapOffsetX - GameCanvas.WIDTH / 2;
                        cameraY = mapOffsetY + (mapPixelHeight - mapOffsetY - bottomMargin - GameCanvas.HEIGHT) / 2;
                        cameraCenterX = cameraX + Constants.screenWidth / 2;
                        cameraCenterY = cameraY + Constants.screenHeight / 2;
                        setSubState(14);
                        loadMapData();
                        setState2(0);
                        updateCamera();
                        Actor.lastActionTime = 0L;
                        Actor.busy = false;
                        DataReader.releaseAll();
                        mapCanvas.setColor(-16675074);
                        mapCanvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                        System.gc();
                        setState(7);
                        // Replays skip spawning. Otherwise each spawn gets fresh path buffers of
                        // 20 entries and 10 flag bytes, and firstSpawnId records the id of the
                        // first one allocated.
                        if (!replayMode) {
                            // spawn offsets in 16.16 fixed point (96 << 16)
                            int offsetX = 6291456;
                            int offsetY = 6291456;
                            spawnedCount = spawnCount;

                            for (int i = 0; i < spawnCount; i++) {
                                Actor actor;
                                (actor = allocSprite(200)).reset();
                                if (i == 0) {
                                    firstSpawnId = actor.id;
                                }

                                actor.pathNodes = new short[20];
                                actor.pathCosts = new int[20];
                                actor.flags = new byte[10];
                                actor.posX = entryBounds[i][0] + offsetX;
                                actor.posY = entryBounds[i][1] + offsetY;
                            }

                            Actor.resetAll();
                        }
                    }

                    // As in the loading state, an exception before this increment makes the same
                    // battle-setup step repeat on the next tick.
                    cursorX++;
                    break;
                } catch (Exception e) {
                    break;
                }
            case 7:
                updateState();
                break;
            case 9:
                {
                    // Result -2 maps to 50 and 0 maps to 52. Any other result maps to 63 if
                    // perfect, and to 53 otherwise.
                    int resultCode;
                    if (result == -2) {
                        resultCode = 50;
                    } else if (result == 0) {
                        resultCode = 52;
                    } else if (perfectResult) {
                        resultCode = 63;
                    } else {
                        resultCode = 53;
                    }

                    int hasUnlocked = 0;

                    // If any of levels 0 to 11 is unlocked, confirming goes to the level picker
                    // (state 14) instead of straight to a menu.
                    for (int i = 0; i <= 11; i++) {
                        if (isUnlocked(i)) {
                            hasUnlocked = 1;
                            break;
                        }
                    }

                    // This is true when the code is 52 or 63, or when it is 53 under account type
                    // 58 or 61. It is false for 50, and false for 53 under every other account
                    // type.
                    if (resultCode != 53 && resultCode != 50
                            || resultCode != 50 && (accountType == 58 || accountType == 61)) {
                        if (hasUnlocked != 0) {
                            setSelection(-1, 1007);
                        } else {
                            setSelection(1004, 1007);
                        }
                    } else if (hasUnlocked != 0) {
                        setSelection(-1, 1007);
                    } else {
                        setSelection(1004, 1006);
                    }

                    Actor.menuShown = false;
                    tickSprites();
                    resetStack();
                    if (Input.pressed(528464)) {
                        if (gameMode == 1) {
                            clearState();
                        }

                        if (resultCode != 53 && resultCode != 50
                                || resultCode != 50 && (accountType == 58 || accountType == 61)) {
                            if (hasUnlocked != 0) {
                                setState(14);
                            } else {
                                setState(4);
                                if (levelHintPending && menuVariant != 1) {
                                    selectLevelSprite();
                                } else {
                                    enterMenu(3);
                                }
                            }
                        } else if (hasUnlocked != 0) {
                            setState(14);
                        } else {
                            restartLevel();
                        }
                    }

                    if (Input.pressed(32) && hasUnlocked == 0) {
                        if (resultCode != 53 && resultCode != 50) {
                            setState(4);
                            pushPage();
                            enterMenu(2);
                            break;
                        }
                        setState(4);
                        if (levelHintPending) {
                            showLevelHint();
                            break;
                        }
                        pushPage();
                        enterMenu(2);
                    }
                    break;
                }
            case 11:
                setSelection(1001, -1);
                if (Input.repeated(513)) {
                    // Scrolling up snaps to line 1 once helpScroll is at or below the visible line
                    // count. Scrolling down is capped at helpLineCount - helpVisibleLines + 1.
                    if (helpScroll > helpVisibleLines) {
                        helpScroll--;
                    } else {
                        helpScroll = 1;
                    }
                } else if (Input.repeated(32770)) {
                    if (helpScroll + 2 * helpVisibleLines - 1 < helpLineCount) {
                        helpScroll++;
                    } else {
                        helpScroll = helpLineCount - helpVisibleLines + 1;
                    }
                } else if (Input.pressed(8200)) {
                    if (helpPage < lastHelpPage) {
                        helpPageNumber++;
                        // Help page ids run 93, 94, 96, 97 and onward, skipping 95 in both
                        // directions. helpPageNumber is the 1-based page number shown alongside.
                        if (helpPage == 94) {
                            helpPage = 96;
                        } else if (helpPage != 95 && helpPage != 96) {
                            helpPage++;
                        } else {
                            helpPage = 97;
                        }

                        initFont();
                    }
                } else if (Input.pressed(2052)) {
                    if (helpPage > firstHelpPage) {
                        helpPageNumber--;
                        if (helpPage == 97) {
                            helpPage = 96;
                        } else if (helpPage != 95 && helpPage != 96) {
                            helpPage--;
                        } else {
                            helpPage = 94;
                        }

                        initFont();
                    }
                } else if (Input.pressed(32)) {
                    // Leaving help resets it to its first page and returns to whichever menu state
                    // it came from.
                    helpPage = 93;
                    helpPageNumber = 1;
                    if (returnState == 4) {
                        setState(4);
                        popPage();
                    } else {
                        setState(5);
                        popPage();
                    }
                }

                Actor.infoShown = false;
                Actor.menuShown = false;
                menuOpen = false;
                break;
            case 13:
                setSelection(1001, -1);
                if (Input.repeated(2052)) {
                    // levelCursor is kept within firstUnlocked to 10.
                    if (--levelCursor < firstUnlocked) {
                        levelCursor = firstUnlocked;
                    }

                    selectedLevel = levelCursor;
                } else if (Input.repeated(8200)) {
                    if (++levelCursor >= 11) {
                        levelCursor = 10;
                    }

                    selectedLevel = levelCursor;
                }

                if (Input.pressed(32)) {
                    if (returnToGame) {
                        setState(4);
                    } else {
                        setState(5);
                    }

                    popPage();
                }
                break;
            case 14:
                {
                    int resultCode;
                    if (result == -2) {
                        resultCode = 50;
                    } else if (result == 0) {
                        resultCode = 52;
                    } else if (perfectResult) {
                        resultCode = 63;
                    } else {
                        resultCode = 53;
                    }

                    if (resultCode != 53 && resultCode != 50
                            || resultCode != 50 && (accountType == 58 || accountType == 61)) {
                        setSelection(1004, 1007);
                    } else {
                        setSelection(1004, 1006);
                    }

                    if (Input.repeated(2052)) {
                        // Left and right move to the nearest unlocked level, from firstUnlocked up
                        // to 11. If there is none in that direction, the selection stays put.
                        for (int level = selectedLevel - 1; level >= firstUnlocked; level--) {
                            if (isUnlocked(level)) {
                                selectedLevel = level;
                                break;
                            }
                        }
                    } else if (Input.repeated(8200)) {
                        int remaining = 0;

                        for (int level = selectedLevel + 1; level <= 11; level++) {
                            if (isUnlocked(level)) {
                                remaining++;
                            }
                        }

                        if (remaining >= 1) {
                            for (int level = selectedLevel + 1; level <= 11; level++) {
                                if (isUnlocked(level)) {
                                    selectedLevel = level;
                                    break;
                                }
                            }
                        }
                    }

                    resetStack();
                    if (Input.pressed(528464)) {
                        display.flush();
                        if (resultCode != 53 && resultCode != 50
                                || resultCode != 50 && (accountType == 58 || accountType == 61)) {
                            setState(4);
                            if (levelHintPending) {
                                if (menuVariant == 1) {
                                    enterMenu(3);
                                } else {
                                    selectLevelSprite();
                                }
                            } else {
                                enterMenu(3);
                            }
                        } else {
                            restartLevel();
                        }
                    } else if (Input.pressed(32)) {
                        if (resultCode != 53 && resultCode != 50) {
                            resetGame();
                        } else {
                            setState(4);
                            if (levelHintPending) {
                                showLevelHint();
                            } else {
                                resetGame();
                            }
                        }
                    }
                    break;
                }
            case 15:
                setSelection(-1, 1007);
                if (Input.pressed(528464)) {
                    mapCanvas.setColor(-16675074);
                    mapCanvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                    setState(7);
                    updateState();
                }
                break;
            case 16:
                if (moreGames.isFinished()) {
                    moreGames.advance();
                } else {
                    setState(4);
                    enterMenu(2);
                }
                break;
            case 17:
                if (now - stateStartTime >= 3000L) {
                    setState(3);
                    // The splash bitmaps are dropped once loading begins so their memory can be
                    // reclaimed.
                    GameCanvas.chatBox = null;
                    splashImage = null;
                    GameCanvas.fontLarge = null;
                }
                break;
            case 18:
                if (Input.pressed(4112)) {
                    // Returning here skips the stateChanged update at the end of tick, so it stays
                    // false for this tick.
                    selectedActor.destroy();
                    return;
                }

                if (Input.pressed(524352)) {
                    Actor.menuShown = false;
                    menuOpen = false;
                    // setSubState(5) is bracketed by a save and restore, so bonusBits and
                    // bonusCount keep their values across it.
                    long savedBonusBits = GameCanvas.bonusBits;
                    int savedBonusCount = GameCanvas.bonusCount;
                    setSubState(5);
                    GameCanvas.bonusBits = savedBonusBits;
                    GameCanvas.bonusCount = savedBonusCount;
                    mapCanvas.setColor(-16675074);
                    mapCanvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                    setState(7);
                } else {
                    updateState();
                }

                Actor.infoShown = false;
                break;
            case 19:
                if (!Input.pressed(4112)) {
                    updateState();
                }

                Actor.clearAll();
                break;
            default:
                break;
        }

        // stateChanged is true only for the tick in which activeMode changed. Cases that return
        // early leave it false.
        stateChanged = activeMode != previousState;
    }
}
