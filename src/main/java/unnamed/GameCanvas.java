package unnamed;
import com.ea.sdk.SDKMIDlet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas implements Constants, Callback
{
	static final int viewWidth = Constants.SCREEN_WIDTH; // screen width, visible canvas width in pixels
	static final int viewHeight = Constants.SCREEN_HEIGHT; // screen height, visible canvas height in pixels

	// number of 32 pixel blocks needed to cover the screen, plus one
	// Size of the tile buffer in 32-pixel tiles, one tile larger than the view: a 240-pixel view
	// gives 8 + 1 = 9.
	private static int blocksX = (GameCanvas.viewWidth + 32 - 1) / 32 + 1;
	private static int blocksY = (GameCanvas.viewHeight + 32 - 1) / 32 + 1;

	/**
	 * Static fields initialize in textual order, and blocksX is not final, so this shift reads
	 * whatever blocksX holds at that moment. Keep both block counts declared above both map sizes,
	 * or these become 0. With 9 blocks the width is 9 << 5 = 288 pixels, so a 240-pixel view can sit
	 * up to 48 pixels into the buffer before columns are redrawn.
	 */
	static final int MAP_WIDTH = GameCanvas.blocksX << 5;
	static final int MAP_HEIGHT = GameCanvas.blocksY << 5;

	private static int barX = GameCanvas.viewHeight - 11;
	private static int barY = GameCanvas.viewHeight - 42;

	private static Image firstSplash;

	private static Image secondSplash;
	private static Image thirdSplash;

	private static long frameTime;

	/**
	 * -1 marks that no tile, cell, tier or slot has been recorded yet.
	 */
	private static int lastTileIndex = -1;
	private static int lastCellIndex = -1;
	private static int currentTier = -1;
	private static int selectedSlot = -1;
	/**
	 * 27 equals the length of startingStock and achievementRewards, one past their last valid index.
	 * secondRewardWeapon below starts the same way.
	 */
	private static int firstRewardWeapon = 27;
	private static int firstRewardAmount = 0;
	private static int secondRewardWeapon = 27;
	private static int secondRewardAmount = 0;
	private static int[] levelLayout = new int[3];
	private static int[] activeLayout;

	private static int bonusLevel = 0;

	/**
	 * One entry per bonus flag, matching the 27 bits of bonusBits.
	 */
	private static int[] startingStock = new int[27];

	static int[] achievementRewards = new int[27];

	private static int rewardedLevels = 0;
	private static int[] levelWins = new int[18];

	private static int enemyIntroWorlds = 0;

	static byte[] enemyWeapons = null;
	static byte[] secondEnemyWeapons = null;

	private static short aimAccuracyX = 0;

	private static short aimAccuracyY = 0;

	static int aimErrorX = -1;

	static int aimErrorY = -1;
	static short currentWorld = -1;

	private static short chosenLevel = 0;
	private static boolean dirty = false;

	static int timeLimit = 25000;

	private static int cheatStep = 0;
	private static int pendingCmd = -1;
	// Key masks to be pressed in this order to arm the cheat actions; -1 ends the sequence.
	// 131072 is 2 << 16, 65536 is 1 << 16, 16384 is a quarter of that and 8192 an eighth.
	private static int[] cheatKeys = {131072, 131072, 65536, 8192, 16384, 8192, 16384, -1};

	private static GamePanel moreGamesPanel;
	private int drawPhase;

	private static boolean paused = false;
	private static boolean cheatsEnabled = false;
	public static int frameNumber;

	private static int frameTicks;

	private static int previousState;
	private static int activeMode;

	private static long tickTime;

	private static boolean allLevelsWon = false;

	static int gameState;

	private static int defaultState;

	private static int stateTicks;

	private static boolean busy;
	static boolean canContinue;

	private static boolean enemyIntroShown;

	private static int[] buttonStates = new int[4];
	private static boolean cancelAvailable = true;

	private static byte[] optionValues = new byte[4];

	private static int currentMenu = 0;
	private static int cursorIndex;
	private static short[] cellColumns;

	private static int firstVisible = 0;

	private static int visibleCount;
	private static int visibleRows;
	private static int pendingBonus;

	private static int[] levelCounts = new int[26];

	private static int[] stackPages = new int[26];
	private static boolean playingCampaign = false;
	static int levelNumber = 1;

	private static int activeMask = 0;

	private static boolean achievementsFromMainMenu = false;

	private static Text aboutText;
	private static short[] aboutLines;

	private static int aboutTopLine;
	private static int maxScroll;
	private static int pageSize;

	private static int helpTextId = 93;
	private static int lastHelpTextId;
	private static int firstHelpTextId;

	private static int helpPage = 1;

	private static int helpPageCount = 21;

	private static Text helpText;
	private static short[] helpLines;
	private static int helpTopLine;

	private static int helpLineCount;
	private static int helpLineCapacity;
	private static int lineLimit;
	private static int lastRowY = -1;
	private static int colIndex = 0;
	private static int currentValue;

	/**
	 * The first six values equal the leading entries of setupChoices0, setupChoices1, setupChoices2 and
	 * setupChoices3, then the first two entries of setupChoices4. One chosen value per option column
	 * of the custom battle's set-up.
	 */
	private static short[] customOptions = {87, 78, 54, 59, 74, 76, 91, 85, 86};

	private static Image backBuffer;
	static Graphics canvas;
	private static int loadStep;
	private static int loadStepCount;
	private static int cursorX;
	private static int lastSelection = -1;
	private static Text tipText = null;
	private static short[] textBuffer = new short[10];
	public static Text primaryText = null;
	public static Text secondaryText;
	private static short[] charBuffer = new short[128];
	private static Object titleFont;
	public static Object accentFont;
	public static Object highlightFont;
	public static Object textFont;
	public static Object plainFont;
	private static Object menuFont;
	private static Object buttonFont;
	private static Object selectedButtonFont;
	private static Object captionFont;
	private static Object spareFont;
	private static Image[] images;
	static Backdrop[] mapLayers;
	private static Random random = new Random();
	static int[] counters = new int[4];
	/** Fixed-point lookup table for angles 0..90. */
	private static int[] lookupTable = new int[91];
	static int[] position = new int[2];
	static boolean active = false;
	static Actor player;
	static boolean redrawAll = true;
	static byte levelType = 0;
	private static long lastTick;
	private static int messageDelay = 2500;

	public static int gameMode;
	public static int gameVariant;
	public static int hotSeatMode;
	private static int tipsShown = 0;
	private static int[] cameraTarget = new int[3];
	public static int cameraOffset = 0;
	static boolean trainingMode = false;
	private static boolean introShown = false;

	private static int zoomFactor = 65536;

	static long lastEventTime = 0L;
	private static long deadlineMs = 0L;
	static boolean fullRedraw = false;

	static boolean weaponIconShown = false;
	static boolean helpShown = false;
	private static boolean inputLocked = false;

	private static int inputMask = 0;
	private static int levelRow = -1;
	static int currentUnitIndex = -1;
	private static int moveCount;

	static int fuseSeconds;
	static int wrapCount = 0;

	private static int selectedPage;
	private static int lastSelected = -1;
	private static int pageCount;
	/**
	 * Indexed by team id 0..4.
	 */
	static int[] tabStates = new int[5];
	private static int[] tabCounts = new int[5];
	static int actionsUsed = 0;
	static int focusDelay = 0;

	private static int idleCounter = 0;
	private static int winningTeam;

	static boolean levelComplete = false;
	static boolean attacking = false;

	private static boolean unitFocused = false;
	static int windSpeed = 0;

	private static int animCounter = 0;
	static int maxWind = 32768;
	private static int[] barTargets = new int[5];
	private static int[] barValues = new int[5];
	private static int[] barSteps = new int[5];
	private static int barTotal = 0;
	static int[][] weaponStock = new int[5][27];
	static int inputIdleTicks = 0;
	private static boolean clearPending = false;
	private static int cooldownTicks = 0;
	private static boolean confirmed = false;

	static Actor lastPlayer = null;
	/**
	 * Copied once at class initialization; later changes to the source value are not picked up.
	 */
	private static int weaponIconY = Constants.WEAPON_ICON_HIDDEN_Y;
	static int shotDamage = 0;
	static Actor aimingUnit = null;
	static int lineStartX = 0;
	static int lineStartY = 0;
	static int lineStepX = 0;
	static int lineStepY = 0;
	static int lineColor = 0;
	static int lineProgress = 0;
	private static int spawnDelay = 13;
	private static int crateCount = 0;
	private static Actor fallingCrate = null;
	static int drawCount = 0;
	static boolean dirtyTiles = false;
	private static byte weaponCursor;
	static int bonusCount = 0;
	/**
	 * Holds bonus flags 0..26 as bits 0..26.
	 */
	static long bonusBits = 0L;
	private static int waveScroll = 0;
	static int pendingAction2;
	static int queuedActions;
	static boolean moved;
	static int activeSlot = -1;
	private static int slotTimer;
	private static int scanStart;
	private static boolean alreadySolved = false;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static int savedLeftSoftKey;
	private static int savedRightSoftKey;

	private static byte[] recordBuffer = new byte[354];
	private static int recordPos = 0;
	private static SoundPlayer soundPlayer;

	/**
	 * 31 rows, each holding exactly seven values.
	 */
	static final int[][] weaponPresets = {{1, 45, 20, 30, 65536, 65536, 0}, {1, 45, 22, 33, 65536, 0, 1},
			{30, 30, 5, 10, 0, 0, 0}, {1, 45, 20, 30, 65536, 65536, 1}, {1, 30, 20, 30, 0, 0, 0},
			{1, 45, 20, 30, 32768, 65536, 0}, {30, 30, 5, 10, 0, 0, 0}, {1, 65, 30, 45, 65536, 0, 1},
			{25, 25, 10, 10, 0, 0, 0}, {5, 5, 0, 10, 0, 0, 0}, {30, 30, 3, 12, 16384, 0, 0}, {30, 30, 3, 12, 0, 0, 0},
			{1, 75, 35, 52, 65536, 0, 1}, {30, 30, 0, 10, 0, 0, 0}, {20, 30, 30, 45, 65536, 0, 1},
			{1, 30, 30, 45, 65536, 0, 0}, {10, 10, 0, 0, 0, 0, 0}, {50, 80, 3, 30, 32768, 0, 0},
			{5, 50, 30, 45, 65536, 0, 0}, {8, 8, 5, 10, 0, 0, 0}, {1, 65, 30, 45, 0, 0, 1}, {5, 5, 10, 10, 0, 0, 0},
			{40, 40, 0, 0, 0, 0, 0}, {40, 40, 0, 0, 0, 0, 0}, {1, 50, 20, 30, 65536, 65536, 0},
			{25, 25, 10, 15, 0, 0, 0}, {25, 25, 20, 20, 0, 0, 0}, {10, 10, 5, 10, 65536, 0, 0},
			{30, 90, 5, 10, 65536, 0, 0}, {5, 50, 20, 30, 65536, 65536, 0}, {8, 8, 5, 10, 0, 0, 0}};
	/**
	 * Rows of one value each; there are 33 rows, two more than weaponPresets has.
	 */
	static final int[][] levelLinks = {{0}, {1}, {0}, {2}, {3}, {0}, {0}, {0}, {6}, {7}, {0}, {21}, {1}, {0}, {9}, {7}, {0},
			{11}, {12}, {0}, {13}, {7}, {7}, {0}, {14}, {16}, {0}, {19}, {20}, {0}, {0}, {0}, {0}};
	/**
	 * Each table lists entries in order. Most end with 1001 followed by 1002 or 1003; aboutMenu
	 * and lockedWorldMenu end with -1 instead.
	 */
	private static short[] languageMenu = {24622, 1001, 1002};
	private static short[] topMenu = {21, 18, 28, 35, 31, 24, 29, 19, 1005, 1002};
	private static short[] playMenu = {25, 67, 66, 40, 41, 21, 1001, 1002};
	private static short[] optionsMenu = {26, 27, 36, 64, 31, 1001, 1002};
	private static short[] aboutMenu = {49, 1001, -1};
	private static short[] pauseMenu = {22, 38, 28, 15, 16, 17, 31, 24, 19, 39, 1001, 1002};
	private static short[] firstLevelMenu = {9, 10, 11, 12, 13, 14, 82, 1001, 1002};
	private static short[] lockedWorldMenu = {145, 25, 1001, -1};
	private static short[] secondLevelMenu = {9, 10, 11, 12, 13, 14, 83, 1001, 1002};
	private static short[] thirdLevelMenu = {9, 10, 11, 12, 13, 14, 84, 1001, 1002};
	/**
	 * Same contents as thirdLevelMenu, but a separate array, so writes to one leave the other
	 * unchanged.
	 */
	private static short[] fourthLevelMenu = {9, 10, 11, 12, 13, 14, 84, 1001, 1002};

	private static short[] worldMenu = {82, 83, 84, 25, 1001, 1002};
	private static short[] matchSetupMenu = {69, 72, 73, 81, 41, 1001, 1003};
	private static short[] matchSetupNextMenu = {70, 71, 41, 1001, 1003};
	private static short[] setupChoices0 = {87, 44, 45, 88, 89, 90};
	private static short[] setupChoices1 = {78, 79};
	private static short[] setupChoices2 = {54, 56, 57, 55};
	private static short[] setupChoices3 = {59, 60, 58, 61};
	private static short[] setupChoices4 = {74, 76, 77};
	/**
	 * Same contents as setupChoices4, but a separate array.
	 */
	private static short[] setupChoices5 = {74, 76, 77};

	private static short[] soundPromptMenu = {33, 30, 1009, 1010};
	private static short[] restartConfirmMenu = {62, 30, 1009, 1010};
	private static short[] quitConfirmMenu = {1010, 1009, 34, 30, 1009, 1010};
	private static short[] exitConfirmMenu = {1010, 1009, 32, 30, 1009, 1010};
	private static short[] resetProgressConfirmMenu = {1010, 1009, 65, 30, 1009, 1010};

	private static short[] newGameConfirmMenu = {1010, 1009, 68, 30, 1009, 1010};
	/**
	 * The position of each array in this list is its group index. The entries are the same array
	 * objects, not copies, so later writes to a table show through here. Every listed table must
	 * be declared above this line, or its slot is still null when the list is built.
	 */
	private static short[][] menuGroups = {GameCanvas.languageMenu, GameCanvas.soundPromptMenu, GameCanvas.topMenu,
			GameCanvas.playMenu, GameCanvas.optionsMenu, GameCanvas.aboutMenu, GameCanvas.pauseMenu,
			GameCanvas.setupChoices0, GameCanvas.setupChoices1, GameCanvas.setupChoices2, GameCanvas.setupChoices3,
			GameCanvas.setupChoices4, GameCanvas.setupChoices5, GameCanvas.quitConfirmMenu, GameCanvas.exitConfirmMenu,
			GameCanvas.restartConfirmMenu, GameCanvas.resetProgressConfirmMenu, GameCanvas.newGameConfirmMenu, GameCanvas.worldMenu,
			GameCanvas.firstLevelMenu, GameCanvas.secondLevelMenu, GameCanvas.thirdLevelMenu, GameCanvas.fourthLevelMenu,
			GameCanvas.lockedWorldMenu, GameCanvas.matchSetupMenu, GameCanvas.matchSetupNextMenu};
	/**
	 * Starts as the very setupChoices0 array, which is also entry 7 of menuGroups, so writes through
	 * either name are shared.
	 */
	private static short[] activeSetupChoices = GameCanvas.setupChoices0;
	private static int[] moveCostTable;
	/**
	 * Assigns moveCostTable as a side effect and keeps its length, 7. moveCostTable has no
	 * initializer of its own, so this is its only assignment.
	 */
	private static int moveCostCount = (GameCanvas.moveCostTable = new int[]{15, 18, 14, 12, 6, 8, 5}).length;
	private static int[] twoTeamLayout = {4, 4, 0};
	private static int[] threeTeamLayout = {4, 4, 4};
	private static int[] levelIndex;
	private static int messageTextId;
	private static int dialogTextId;
	private static int dialogSuffixId;
	private static Text messageText;
	private static Text dialogText;
	private static Text overlayBuffer;
	private static Text shownMessage;
	static Text dialogPanel;
	private static long lastInputTime;
	static boolean hintVisible;
	private static int lastTurnTick;
	private static int messageTop;
	private static int[] messageStack;
	static short[][] enemyData;
	static int enemyCount;
	private static int firstLocked;
	private static int completedMask;
	private static int earnedMask;

	private static int displayCursor;
	private static int focusValue;
	public static int bestShotDamage;
	public static int bestBattleDamage;
	public static int knockouts;
	private static int bonusPending;
	public static boolean isLoading;
	private static int activePlayers;
	private static int elapsed;
	private static long startStamp;
	private static int[] pageStarts;

	static int waterLevel;
	private static int defaultOffset;
	static boolean endRequested;
	private static boolean bossMode;
	private static boolean disableInput;
	private static boolean moveLocked;
	static int baseTile;
	// camera scroll position (world pixels)
	public static int viewX;
	// camera vertical scroll
	public static int viewY;
	public static int viewMode;
	private static int targetX;
	private static int targetY;
	public static boolean atEdge;
	private static int scrollSpeed;
	private static int maxScrollStep;
	private static int maxScrollSpeed;
	private static int sightScreenX;
	private static int sightScreenY;

	public static int sightX;
	public static int sightY;
	private static int dragX;
	private static int dragY;
	public static int activeWidgetIndex;
	public static boolean attackMode;
	private static boolean shaking;
	private static int shakeStep;
	private static int shakeAmpX;
	private static int shakeAmpY;
	private static byte[] tileBuffer;
	private static int currentLayer;
	private static int mapCols;
	private static int mapRows;
	private static boolean drawn;
	private static int halfStride;

	private static int[] selectionRect;
	private static boolean firstFrame;
	private static int cameraTileX;
	private static int cameraTileY;

	private static int bufferOffsetX;
	private static int bufferOffsetY;
	private static int pointCount;

	private static int[][] controlPoints;
	private static int enemyTotal;
	private static int[][] pathPoints;
	private static int randomState;
	private static int styleIndex;

	private static int scaleX;
	private static int scaleY;
	private static int viewOriginX;
	private static int viewOriginY;
	static int mapWidth;
	static int mapHeight;
	private static int collisionWidth;
	private static int collisionHeight;
	private static int lastHitX;
	private static int lastHitY;
	static int firstHitX;
	static int firstHitY;
	private static byte[] mask8;
	private static byte[] mask16;
	private static byte[] mask24;
	private static byte[] mask32;
	// sprite pool
	static Actor[] entityList;
	private static Actor[][] entityGroups;
	private static int[] groupSizes;
	static Actor placementProbe;
	// sprite pool index flags (0=free, 1=active)
	static byte[] entityFlags;
	// pool index of the first loaded type-1 actor
	static int firstEntity;
	// number of type-1 actors loaded
	static int actorCount;
	static int collisionOriginX;
	static int collisionOriginY;
	static int spawnX;
	static int spawnY;
	static int spawnCount;
	static int spawnTotal;
	private static boolean levelReady;
	private static int lastHitTick;
	// one past the highest used pool index
	static int spawnPending;
	// collision bitmap: 1 bit per cell
	private static byte[] collisionBits;
	// collision grid origin X
	static int gridOriginX;
	// collision grid origin Y
	static int gridOriginY;
	private static int bottomMargin;
	public static long nextTurnTimeLeft;
	private static long stateStartTime;
	private static long turnDuration;
	public static long pauseOffset;

	private static int finished;
	private static long exitTime;
	public static long pauseThreshold;
	private static boolean enabled;

	/**
	 * Runs after every field initializer above it. Until then, fields assigned here hold Java
	 * defaults: 0, false or null.
	 */
	static
	{
		int[] weights = {5, 3, 2, 2, 1, 1};
		levelIndex = new int[]{-1, 6, 7};
		lastTurnTick = 0;
		messageTop = -1;
		messageStack = new int[20];
		enemyData = new short[18][19];
		enemyCount = 0;
		firstLocked = -1;
		completedMask = 0;
		earnedMask = 0;
		isLoading = false;
		activePlayers = 2;
		pageStarts = new int[24];
		baseTile = -1;
		atEdge = false;
		scrollSpeed = 0;
		maxScrollStep = 0;
		maxScrollSpeed = 18;
		// The camera starts at the centre of the screen.
		sightX = Constants.SCREEN_WIDTH / 2;
		sightY = Constants.SCREEN_HEIGHT / 2;
		activeWidgetIndex = -1;
		attackMode = false;
		shaking = false;
		shakeStep = 0;
		currentLayer = -1;
		halfStride = 0;
		selectionRect = new int[5];
		firstFrame = true;
		controlPoints = new int[16][2];
		pathPoints = new int[128][2];
		// 576 is 18 blocks of 32 pixels; 128 is 4 blocks.
		mapWidth = 576;
		mapHeight = 128;
		collisionWidth = 576;
		collisionHeight = 128;
		mask8 = new byte[51];
		mask16 = new byte[165];
		mask24 = new byte[343];
		mask32 = new byte[585];
		firstEntity = -1;
		spawnTotal = 0;
		levelReady = true;
		lastHitTick = -1;
		collisionBits = new byte[9217];
		gridOriginX = 0;
		gridOriginY = 0;
		bottomMargin = 0;
		turnDuration = 46000L;
		pauseOffset = 0L;
		enabled = false;
	}

	/**
	 * moreGamesPanel is static, so every new canvas replaces the panel shared by all instances.
	 */
	public GameCanvas(Input input)
	{
		drawPhase = 1;

		moreGamesPanel = new GamePanel(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
	}

	public final void start()
	{
		// Every run begins in state 0.
		setState(0);
	}

	public final void resume()
	{
		// Sets all sixteen low bits of the mask.
		inputMask = 0xFFFF;
		drawn = true;

		// Only these three modes restart frameTime from the current time. In every other mode it
		// keeps the value it had before the pause.
		if (activeMode == 1 || activeMode == 2 || activeMode == 17)
		{
			frameTime = Input.currentTime();
		}
	}

	public final void pause()
	{
		System.out.println(" in pause");
		clearPendingKeys();

		// Only these modes leave for state 5 and open menu 6. clearPendingKeys runs first in every
		// mode.
		if (activeMode == 7 || activeMode == 18 || activeMode == 19)
		{
			setState(5);
			enterMenu(6);
		}

		// Sound is paused in every mode, after any state and menu change above.
		soundPlayer.pause();
	}

/**
 * Holds the screen state as statics and draws it from paint, which picks a screen by activeMode.
 * Most screens draw into the shared off-screen canvas and then copy backBuffer onto the given
 * graphics in one drawImage call.
 */

    // Renders the screen that belongs to the current mode.
    public final void paint(Graphics g) {
        // While dirty is set, the whole frame is skipped and the previous screen contents stay in
        // place.
        if (dirty) {
            return;
        }
        Backdrop.setGraphics(g);
        // Any exception thrown while drawing a screen is caught at the bottom and ends the frame
        // early. Whatever had been drawn up to that point is kept.
        try {
            switch (activeMode) {
                case 0:
                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.setColor(0x659D);
                    g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    break;
                case 1:
                    Backdrop.setGraphics(g);
                    GraphicsUtil.setGraphics(g);
                    g.setColor(0);
                    g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.drawImage(GameCanvas.firstSplash, Constants.SCREEN_WIDTH >> 1, Constants.SCREEN_HEIGHT >> 1, 3);
                    GameCanvas.paused = true;
                    // frameTime is taken only on the first paint in this mode. drawPhase then
                    // moves to 2, so later frames keep the first timestamp. Only the constructor
                    // value of 1 allows the capture.
                    if (this.drawPhase == 1) {
                        GameCanvas.frameTime = Input.currentTime();
                    }
                    this.drawPhase = 2;
                    break;
                case 2:
                    Backdrop.setGraphics(g);
                    GraphicsUtil.setGraphics(g);
                    g.setColor(0);
                    g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.drawImage(GameCanvas.secondSplash, Constants.SCREEN_WIDTH >> 1, Constants.SCREEN_HEIGHT >> 1, 3);
                    break;
                case 6:
                case 3: {
                    Backdrop.setGraphics(g);
                    GraphicsUtil.setGraphics(g);
                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    drawBackground(g);
                    // The progress panel sits at PANEL_Y by default. Mode 3 moves it to the
                    // vertical centre of the screen.
                    int panelY = Constants.PANEL_Y;
                    if (activeMode == 3) {
                        panelY = Constants.SCREEN_HEIGHT >> 1;
                    }
                    GraphicsUtil.setFont(GameCanvas.textFont);
                    // textBuffer[0] is used as a line count, and drawWrapped reads the lines from
                    // index 1 onward. The box is drawn only in mode 6, only when that count is
                    // non-zero and only when a sprite is set.
                    if (GameCanvas.textBuffer[0] != 0 && GameCanvas.tipText != null && activeMode == 6) {
                        // The box height is the line count times the font height. For example, 3
                        // lines at 12 pixels give 36.
                        int lineH = GameCanvas.textBuffer[0] * GraphicsUtil.lineHeight();
                        int boxW = Constants.SCREEN_WIDTH - 16;
                        // The outer box is 2 pixels larger on every side than the inner one, which
                        // leaves a 2-pixel border. With boxW 224 it is 228 wide.
                        GameCanvas.drawBorderedBox(g, 0xE1A40, (Constants.SCREEN_WIDTH >> 1) - (boxW >> 1) - 2, (Constants.SCREEN_HEIGHT >> 1) - (lineH >> 1) - 2, boxW + 4, lineH + 4);
                        GameCanvas.drawBorderedBox(g, 0xA5078, (Constants.SCREEN_WIDTH >> 1) - (boxW >> 1), (Constants.SCREEN_HEIGHT >> 1) - (lineH >> 1), boxW, lineH);
                        GraphicsUtil.drawWrapped(GameCanvas.tipText, GameCanvas.textBuffer, 1, GameCanvas.textBuffer[0], Constants.SCREEN_WIDTH >> 1, Constants.SCREEN_HEIGHT >> 1, 3);
                    }
                    GameCanvas.drawTextById(47, Constants.SCREEN_WIDTH / 2, panelY - 36 + 24, 17);
                    // The bar is drawn only while loadStep is at or below loadStepCount, so it never
                    // grows past full width.
                    if (GameCanvas.loadStep <= GameCanvas.loadStepCount) {
                        g.setColor(0xA8FF);
                        g.fillRect(0, panelY, Constants.SCREEN_WIDTH, 10);
                        // Multiplying before dividing keeps the integer result accurate. For
                        // example, 30 of 120 on a 240-pixel screen gives 30*240/120 = 60. A
                        // loadStepCount of zero throws ArithmeticException, which the outer catch
                        // absorbs.
                        int barWidth = GameCanvas.loadStep * Constants.SCREEN_WIDTH / GameCanvas.loadStepCount;
                        g.setColor(0x27D9);
                        g.fillRect(0, panelY + 1, barWidth, 7);
                    }
                    break;
                }
                case 4:
                case 5: {
                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    int menuY = Constants.MENU_Y;
                    // Menu 5 lays out its own scrolling page, copies it to the screen and leaves
                    // the switch. None of the shared list code below runs for it.
                    if (GameCanvas.currentMenu == 5) {
                        Backdrop.setGraphics(GameCanvas.canvas);
                        GraphicsUtil.setGraphics(GameCanvas.canvas);
                        GameCanvas.drawBackground(GameCanvas.canvas);
                        GameCanvas.drawPanel(GameCanvas.canvas, 2, Constants.MENU_Y);
                        Backdrop.setGraphics(GameCanvas.canvas);
                        GraphicsUtil.setGraphics(GameCanvas.canvas);
                        GameCanvas.clipToMapArea();
                        GameCanvas.drawWrappedTextById(29, Constants.CENTER_X, Constants.TITLE_Y, Constants.SCREEN_WIDTH, 1, GameCanvas.titleFont);
                        GraphicsUtil.setFont(GameCanvas.textFont);
                        // The up arrow shows once aboutTopLine is past the first line.
                        if (GameCanvas.aboutTopLine > 1) {
                            GameCanvas.drawButton(GameCanvas.canvas, Constants.CENTER_X, Constants.SIDE_Y - 35, Input.isKeyDown(513), 2);
                        }
                        // The down arrow shows while the last visible line, aboutTopLine +
                        // pageSize - 1, is still before maxScroll. For example, 1 + 5 - 1 = 5 < 8
                        // shows it.
                        if (GameCanvas.aboutTopLine + GameCanvas.pageSize - 1 < GameCanvas.maxScroll) {
                            GameCanvas.drawButton(GameCanvas.canvas, Constants.CENTER_X, Constants.SIDE_Y + 35, Input.isKeyDown(32770), 3);
                        }
                        GraphicsUtil.drawWrapped(GameCanvas.aboutText, GameCanvas.aboutLines, GameCanvas.aboutTopLine, GameCanvas.pageSize, Constants.CENTER_X, Constants.HEADER_Y + 10, 1);
                        GameCanvas.drawSoftKeys(GameCanvas.canvas);
                        g.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                        break;
                    }
                    // Inside this labelled block, "break menuList" lets the card menus skip the
                    // list. They still reach the shared selection and button drawing below.
                    menuList: {
                        if (GameCanvas.isCustomBattlePage()) {
                            Backdrop.setGraphics(GameCanvas.canvas);
                            GraphicsUtil.setGraphics(GameCanvas.canvas);
                            int pageLength = GameCanvas.getPageLength();
                            GraphicsUtil.setFont(GameCanvas.titleFont);
                            GameCanvas.drawBackground(GameCanvas.canvas);
                            GameCanvas.drawPanel(GameCanvas.canvas, 1, menuY);
                            int pageFlags = GameCanvas.getPageFlags();
                            GraphicsUtil.setFont(GameCanvas.titleFont);
                            GraphicsUtil.drawText(GameCanvas.primaryText = GraphicsUtil.loadString(pageFlags, GameCanvas.primaryText), Constants.CENTER_X, Constants.LIST_Y, 17);
                            // The custom battle page always shows 2 rows. The arrow test further down
                            // reads this same value.
                            GameCanvas.visibleRows = 2;
                            int dy = Constants.LIST_START_Y;
                            // This is set true before the rows are drawn. If any call in the loop
                            // clears it, the second argument to setSoftKeys becomes -1 instead of
                            // 1003.
                            GameCanvas.cancelAvailable = true;
                            int shown = 0;
                            // Skipped entries do not count toward shown. The loop therefore walks
                            // past them until visibleRows entries have been drawn or the page
                            // ends.
                            for (int index = GameCanvas.firstVisible; index < pageLength && shown < GameCanvas.visibleRows; ++index) {
                                // entries flagged with 0x2000 are skipped
                                if ((GameCanvas.cellColumns[index] & 0x2000) == 0x0) {
                                    ++shown;
                                    // The mask clears bits 0x2000 and 0x4000 before the value is
                                    // used as an id. For example, 0x4005 becomes 5. cellColumns is
                                    // short[], so a negative entry is sign-extended and its upper
                                    // bits survive the mask.
                                    GameCanvas.drawOptionRow(GameCanvas.canvas, GameCanvas.cellColumns[index] & 0xffff9fff, Constants.ICON_X, dy, 0, false);
                                    GameCanvas.drawOptionValue(GameCanvas.canvas, GameCanvas.cellColumns[index] & 0xffff9fff, dy + 15);
                                    dy += GameCanvas.getLineHeight(GameCanvas.currentMenu);
                                }
                            }
                            if (!GameCanvas.cancelAvailable) {
                                GameCanvas.setSoftKeys(1001, -1);
                            }
                            else {
                                GameCanvas.setSoftKeys(1001, 1003);
                            }
                        }
                        else {
                            int listY = menuY;
                            Backdrop.setGraphics(GameCanvas.canvas);
                            GraphicsUtil.setGraphics(GameCanvas.canvas);
                            GameCanvas.canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                            GameCanvas.drawBackground(GameCanvas.canvas);
                            // These menus draw a page title. They also push the list 15 pixels
                            // down, and the highlight offset further down must match that shift.
                            switch (GameCanvas.currentMenu) {
                                case 0:
                                case 2:
                                case 3:
                                case 4:
                                case 6:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23: {
                                    GameCanvas.drawPanel(GameCanvas.canvas, 2, menuY);
                                    int titleY = Constants.TITLE_Y;
                                    try {
                                        GraphicsUtil.setFont(GameCanvas.titleFont);
                                        GraphicsUtil.drawText(GameCanvas.primaryText = GraphicsUtil.loadString(GameCanvas.getPageFlags(), GameCanvas.primaryText), Constants.SCREEN_WIDTH >> 1, titleY, 1);
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    listY += 15;
                                    break;
                                }
                                case 1:
                                    GameCanvas.drawPanel(GameCanvas.canvas, 2, menuY);
                                    GameCanvas.drawCard(Constants.TITLE_Y);
                                    // Menus 1 and 13 to 17 draw only a card, with no list.
                                    break menuList;
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                    GameCanvas.drawPanel(GameCanvas.canvas, 2, menuY);
                                    GameCanvas.drawCard(Constants.TITLE_Y);
                                    break menuList;
                                default:
                                    break;
                            }
                            int pageLength = GameCanvas.getPageLength();
                            // The list is centred on listY by starting half its height above it.
                            // For example, 4 rows of 20 pixels give 60, so drawing starts at listY
                            // - 30.
                            int listHeight = (GameCanvas.visibleRows - 1) * GameCanvas.getLineHeight(GameCanvas.currentMenu);
                            int x = Constants.CENTER_X;
                            int rowY = listY - listHeight / 2;
                            GraphicsUtil.setFont(GameCanvas.menuFont);
                            // Menu 0 walks plain indices up to cursorX. It does not read
                            // cellColumns and skips nothing.
                            if (GameCanvas.currentMenu == 0) {
                                int shown = 0;
                                for (int index = GameCanvas.firstVisible; index < GameCanvas.cursorX && shown < GameCanvas.visibleRows; ++index) {
                                    ++shown;
                                    GameCanvas.drawMenuRow(GameCanvas.canvas, index, x, rowY, 0, false);
                                    rowY += GameCanvas.getLineHeight(GameCanvas.currentMenu);
                                }
                            }
                            else {
                                int shown = 0;
                                for (int index = GameCanvas.firstVisible; index < pageLength && shown < GameCanvas.visibleRows; ++index) {
                                    if ((GameCanvas.cellColumns[index] & 0x2000) == 0x0) {
                                        ++shown;
                                        GameCanvas.drawMenuRow(GameCanvas.canvas, GameCanvas.cellColumns[index] & 0xffff9fff, x, rowY, 0, false);
                                        // Menus 19 to 22 also draw a counter beside each row. The
                                        // counter gets the list index, not the masked id.
                                        if (GameCanvas.currentMenu == 19 || GameCanvas.currentMenu == 20 || GameCanvas.currentMenu == 21 || GameCanvas.currentMenu == 22) {
                                            GameCanvas.drawLevelMark(index, x + 15, rowY);
                                        }
                                        rowY += GameCanvas.getLineHeight(GameCanvas.currentMenu);
                                    }
                                }
                            }
                        }
                    }
                    // drawSoftKeys runs twice per frame: first with inputMask 1 here, then with 0
                    // after the buttons are drawn.
                    GameCanvas.inputMask = 1;
                    GameCanvas.drawSoftKeys(GameCanvas.canvas);
                    if (GameCanvas.currentMenu != 0 && GameCanvas.isCustomBattlePage()) {
                        int rowsAbove = 0;
                        // Only unskipped entries between firstVisible and cursorIndex are counted,
                        // so the highlight lands on the same row the list used. A cursorIndex at
                        // or before firstVisible gives 0.
                        for (int index = GameCanvas.firstVisible; index < GameCanvas.cursorIndex; ++index) {
                            if ((GameCanvas.cellColumns[index] & 0x2000) == 0x0) {
                                ++rowsAbove;
                            }
                        }
                        int rowY = Constants.LIST_START_Y + rowsAbove * GameCanvas.getLineHeight(GameCanvas.currentMenu);
                        // The side buttons drawn later in this frame are placed on this row.
                        GameCanvas.lastRowY = rowY + 15;
                        if ((GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0x2000) == 0x0) {
                            GameCanvas.drawOptionRow(GameCanvas.canvas, GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0xffff9fff, Constants.ICON_X, rowY, 0, true);
                            GameCanvas.drawOptionValue(GameCanvas.canvas, GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0xffff9fff, rowY + 15);
                        }
                    }
                    else if (GameCanvas.currentMenu != 1 && GameCanvas.currentMenu != 13 && GameCanvas.currentMenu != 14 && GameCanvas.currentMenu != 15 && GameCanvas.currentMenu != 16 && GameCanvas.currentMenu != 17) {
                        int rowsAbove = 0;
                        int baseY = menuY;
                        switch (GameCanvas.currentMenu) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                // This must equal the 15-pixel shift applied to the list above, or
                                // the highlight would sit one step off its row.
                                baseY += 15;
                                break;
                            default:
                                break;
                        }
                        for (int index = GameCanvas.firstVisible; index < GameCanvas.cursorIndex; ++index) {
                            // Menu 0 counts every index, just as its list loop draws without
                            // skipping.
                            if (GameCanvas.currentMenu == 0 || (GameCanvas.cellColumns[index] & 0x2000) == 0x0) {
                                ++rowsAbove;
                            }
                        }
                        int listHeight = (GameCanvas.visibleRows - 1) * GameCanvas.getLineHeight(GameCanvas.currentMenu);
                        int x = Constants.CENTER_X;
                        // This uses the same centring as the list: half of (visibleRows - 1) line
                        // heights above baseY, then one line height per row above the cursor.
                        int cursorY = baseY - listHeight / 2 + rowsAbove * GameCanvas.getLineHeight(GameCanvas.currentMenu);
                        // The clamp comes after cursorY is computed. A negative cursor therefore
                        // produced no rows above, and it is drawn as entry 0.
                        if (GameCanvas.cursorIndex < 0) {
                            GameCanvas.cursorIndex = 0;
                        }
                        if (GameCanvas.currentMenu == 0) {
                            GameCanvas.drawMenuRow(GameCanvas.canvas, GameCanvas.cursorIndex, x, cursorY, 0, true);
                        }
                        else if ((GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0x2000) == 0x0) {
                            // Menu 23 draws no highlighted entry over its row.
                            if (GameCanvas.currentMenu != 23) {
                                GameCanvas.drawMenuRow(GameCanvas.canvas, GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0xffff9fff, x, cursorY, 0, true);
                            }
                            if (GameCanvas.currentMenu == 19 || GameCanvas.currentMenu == 20 || GameCanvas.currentMenu == 21 || GameCanvas.currentMenu == 22) {
                                GameCanvas.drawLevelMark(GameCanvas.cursorIndex, x + 15, cursorY);
                            }
                        }
                    }
                    if (GameCanvas.isCustomBattlePage()) {
                        // On the custom battle page the arrows show when there are more entries than
                        // rows, or when the list is already scrolled.
                        if (GameCanvas.visibleCount > GameCanvas.visibleRows || GameCanvas.firstVisible > 0) {
                            GameCanvas.drawButton(GameCanvas.canvas, Constants.CENTER_X, Constants.ARROW_Y - 39, Input.isKeyDown(513), 2);
                            GameCanvas.drawButton(GameCanvas.canvas, Constants.CENTER_X, Constants.ARROW_Y + 39, Input.isKeyDown(32770), 3);
                        }
                        GameCanvas.drawButton(GameCanvas.canvas, 15, GameCanvas.lastRowY, Input.isKeyDown(2052), 0);
                        GameCanvas.drawButton(GameCanvas.canvas, Constants.SCREEN_WIDTH - 15, GameCanvas.lastRowY, Input.isKeyDown(8200), 1);
                    }
                    else if (GameCanvas.visibleCount > 4) {
                        GameCanvas.drawButton(GameCanvas.canvas, Constants.CENTER_X, Constants.SIDE_Y - 35, Input.isKeyDown(513), 2);
                        GameCanvas.drawButton(GameCanvas.canvas, Constants.CENTER_X, Constants.SIDE_Y + 35, Input.isKeyDown(32770), 3);
                    }
                    GameCanvas.inputMask = 0;
                    GameCanvas.drawSoftKeys(GameCanvas.canvas);
                    g.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    break;
                }
                case 9: {
                    GameCanvas.canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    Backdrop.setGraphics(GameCanvas.canvas);
                    GraphicsUtil.setGraphics(GameCanvas.canvas);
                    int titleId;
                    // A winningTeam of -2 and a winningTeam of 0 each get their own title text. Any
                    // other value shares a third one.
                    if (GameCanvas.winningTeam == -2) {
                        titleId = 50;
                    }
                    else if (GameCanvas.winningTeam == 0) {
                        titleId = 52;
                    }
                    else {
                        titleId = 53;
                    }
                    GameCanvas.overlayBuffer.clear();
                    // && binds tighter than ||. The plain title is used unless hotSeatMode is 58
                    // or 61, and winningTeam of -2 always uses it.
                    if (GameCanvas.hotSeatMode != 58 && GameCanvas.hotSeatMode != 61 || GameCanvas.winningTeam == -2) {
                        final Text titleText = GraphicsUtil.loadString(titleId, null);
                        GameCanvas.overlayBuffer.append(titleText);
                    }
                    else {
                        final Text template = GraphicsUtil.loadString(51, null);
                        final Text levelLabel = GraphicsUtil.loadString(6, null);
                        GameCanvas.overlayBuffer.append(levelLabel);
                        GameCanvas.overlayBuffer.append(" ");
                        // The shown number is one more than winningTeam. For example, a winningTeam
                        // of 2 shows 3.
                        GameCanvas.overlayBuffer.append(GameCanvas.winningTeam + 1);
                        // overlayBuffer is cleared and refilled with the joined text, so title
                        // below refers to this same buffer.
                        final Text text = template.concat(GameCanvas.overlayBuffer);
                        GameCanvas.overlayBuffer.clear();
                        GameCanvas.overlayBuffer.append(text);
                    }
                    final Text title = GameCanvas.overlayBuffer;
                    GameCanvas.drawBackground(GameCanvas.canvas);
                    collectVisibleActors();
                    drawWorld(GameCanvas.canvas, false);
                    GameCanvas.drawBorderedBox(GameCanvas.canvas, 0xE1A40, 10, 5, Constants.SCREEN_WIDTH - 20, 30);
                    GameCanvas.drawBorderedBox(GameCanvas.canvas, 0xA5078, 13, 8, Constants.SCREEN_WIDTH - 26, 24);
                    GameCanvas.drawWrappedTextInFont(title, Constants.CENTER_X, 20, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                    // A winningTeam of -2 overrides every other result row.
                    if (GameCanvas.winningTeam == -2) {
                        GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                        GameCanvas.drawWrappedTextById(155, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                    }
                    else if (GameCanvas.gameMode == 1) {
                        if (GameCanvas.winningTeam == 0 || GameCanvas.allLevelsWon) {
                            if (GameCanvas.alreadySolved) {
                                GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                                GameCanvas.drawWrappedTextById(153, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                            }
                            else {
                                boolean showBonus = false;
                                int lineY2 = Constants.ITEM_Y;
                                // Reward labels need both reward weapons in the starting stock and
                                // levelRow chosen. When the two rewards are the same weapon, only
                                // one label is drawn, and each label moves the next line down 15
                                // pixels.
                                if (GameCanvas.firstRewardWeapon < 27 && GameCanvas.secondRewardWeapon < 27 && GameCanvas.startingStock[GameCanvas.firstRewardWeapon] != 0 && GameCanvas.startingStock[GameCanvas.secondRewardWeapon] != 0 && GameCanvas.levelRow != -1) {
                                    showBonus = true;
                                    if (GameCanvas.firstRewardWeapon != GameCanvas.secondRewardWeapon) {
                                        GameCanvas.drawLabel(lineY2, GameCanvas.firstRewardWeapon);
                                        lineY2 += 15;
                                        GameCanvas.drawLabel(lineY2, GameCanvas.secondRewardWeapon);
                                        lineY2 += 15;
                                    }
                                    else {
                                        GameCanvas.drawLabel(lineY2, GameCanvas.firstRewardWeapon);
                                        lineY2 += 15;
                                    }
                                }
                                if (GameCanvas.winningTeam == 0) {
                                    switch (GameCanvas.currentWorld) {
                                        case 0:
                                            // Each currentWorld covers a run of six ids, starting
                                            // at 1 + 6 × currentWorld. The bonus needs the first
                                            // four solved and the last two unsolved.
                                            if (!GameCanvas.isSolved(1) || !GameCanvas.isSolved(2) || !GameCanvas.isSolved(3) || !GameCanvas.isSolved(4) || GameCanvas.isSolved(5) || GameCanvas.isSolved(6)) {
                                                break;
                                            }
                                            showBonus = true;
                                            GameCanvas.drawNewLevelsText(lineY2);
                                            lineY2 += 15;
                                            GameCanvas.drawNextWorldName(lineY2, GameCanvas.currentWorld);
                                            break;
                                        case 1:
                                            if (!GameCanvas.isSolved(7) || !GameCanvas.isSolved(8) || !GameCanvas.isSolved(9) || !GameCanvas.isSolved(10) || GameCanvas.isSolved(11) || GameCanvas.isSolved(12)) {
                                                break;
                                            }
                                            showBonus = true;
                                            GameCanvas.drawNewLevelsText(lineY2);
                                            lineY2 += 15;
                                            GameCanvas.drawNextWorldName(lineY2, GameCanvas.currentWorld);
                                            break;
                                        case 2:
                                            if (!GameCanvas.isSolved(13) || !GameCanvas.isSolved(14) || !GameCanvas.isSolved(15) || !GameCanvas.isSolved(16) || GameCanvas.isSolved(17) || GameCanvas.isSolved(18)) {
                                                break;
                                            }
                                            showBonus = true;
                                            GameCanvas.drawNewLevelsText(lineY2);
                                            lineY2 += 15;
                                            GameCanvas.drawNextWorldName(lineY2, GameCanvas.currentWorld);
                                            break;
                                        case 3:
                                            // Group 3 draws the new-levels line but no world name.
                                            if (!GameCanvas.isSolved(19) || !GameCanvas.isSolved(20) || !GameCanvas.isSolved(21) || !GameCanvas.isSolved(22) || GameCanvas.isSolved(23) || GameCanvas.isSolved(24)) {
                                                break;
                                            }
                                            showBonus = true;
                                            GameCanvas.drawNewLevelsText(lineY2);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // showBonus can come from the tile labels, from the solved-group
                                // check or from both.
                                if (showBonus) {
                                    GameCanvas.drawFilledBox(GameCanvas.canvas, 0, 0, Constants.ROW0_Y, Constants.SCREEN_WIDTH, 26);
                                    GameCanvas.drawFilledBox(GameCanvas.canvas, 14512640, 0, Constants.ROW_HIGHLIGHT_Y, Constants.SCREEN_WIDTH, 22);
                                    GameCanvas.drawWrappedTextById(146, Constants.CENTER_X, Constants.ROW2_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                                }
                                // With no reward and not every level won, the same row as the other plain
                                // results is drawn.
                                if (!showBonus && !GameCanvas.allLevelsWon) {
                                    GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                                    GameCanvas.drawWrappedTextById(153, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                                }
                                if (GameCanvas.allLevelsWon) {
                                    GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW3_Y, Constants.SCREEN_WIDTH, 30);
                                    GameCanvas.drawWrappedTextById(63, Constants.CENTER_X, Constants.ROW3_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                                }
                            }
                        }
                        else {
                            GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                            GameCanvas.drawWrappedTextById(154, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                        }
                    }
                    else if (GameCanvas.hotSeatMode == 58 || GameCanvas.hotSeatMode == 61) {
                        GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                        GameCanvas.drawWrappedTextById(153, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                    }
                    else if (GameCanvas.winningTeam == 0) {
                        GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                        GameCanvas.drawWrappedTextById(153, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                    }
                    else {
                        GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                        GameCanvas.drawWrappedTextById(154, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                    }
                    GameCanvas.drawSoftKeys(GameCanvas.canvas);
                    // The screen is cleared before the copy, so no earlier contents show through
                    // the off-screen image.
                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    break;
                }
                case 11: {
                    Backdrop.setGraphics(GameCanvas.canvas);
                    GraphicsUtil.setGraphics(GameCanvas.canvas);
                    GameCanvas.canvas.setColor(-16675074);
                    // The fill covers the full map size in pixels, which is larger than the screen
                    // when blocksX or blocksY is large enough.
                    GameCanvas.canvas.fillRect(0, 0, GameCanvas.MAP_WIDTH, GameCanvas.MAP_HEIGHT);
                    GameCanvas.drawBackground(GameCanvas.canvas);
                    GameCanvas.drawPanel(GameCanvas.canvas, 1, Constants.MENU_Y);
                    GameCanvas.clipToMapArea();
                    GameCanvas.drawWrappedTextById(24, Constants.CENTER_X, 15, Constants.SCREEN_WIDTH, 3, GameCanvas.titleFont);
                    GraphicsUtil.setFont(GameCanvas.textFont);
                    if (GameCanvas.helpTopLine > 1) {
                        GameCanvas.drawButton(GameCanvas.canvas, Constants.CENTER_X, Constants.ARROW_Y - 39, Input.isKeyDown(513), 2);
                    }
                    // The down arrow shows while the last visible line, helpTopLine + lineLimit - 1,
                    // is before helpLineCount.
                    if (GameCanvas.helpTopLine + GameCanvas.lineLimit - 1 < GameCanvas.helpLineCount) {
                        GameCanvas.drawButton(GameCanvas.canvas, Constants.CENTER_X, Constants.ARROW_Y + 39, Input.isKeyDown(32770), 3);
                    }
                    // The left button shows while helpTextId is above firstHelpTextId. The right button shows
                    // while helpTextId is below lastHelpTextId.
                    if (GameCanvas.helpTextId > GameCanvas.firstHelpTextId) {
                        GameCanvas.drawButton(GameCanvas.canvas, 35, Constants.BOTTOM_Y - 12, Input.isKeyDown(2052), 0);
                    }
                    if (GameCanvas.helpTextId < GameCanvas.lastHelpTextId) {
                        GameCanvas.drawButton(GameCanvas.canvas, Constants.ARROW_LEFT_X, Constants.BOTTOM_Y - 12, Input.isKeyDown(8200), 1);
                    }
                    // This shows the help page as "current / total". The starting values give "1 / 21".
                    final Text pageText = new Text(new StringBuffer().append(GameCanvas.helpPage).append(" / ").append(GameCanvas.helpPageCount).toString());
                    GraphicsUtil.drawText(pageText, Constants.SCREEN_WIDTH / 2, Constants.BOTTOM_Y - 17, 3);
                    GraphicsUtil.drawWrapped(GameCanvas.helpText, GameCanvas.helpLines, GameCanvas.helpTopLine, GameCanvas.lineLimit, Constants.CENTER_X, Constants.TEXT_Y, 3);
                    GameCanvas.drawSoftKeys(GameCanvas.canvas);
                    g.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    // These Actor flags are cleared after every frame drawn in this mode.
                    Actor.infoShown = false;
                    Actor.moved = false;
                    GameCanvas.disableInput = false;
                    break;
                }
                case 7:
                    drawInterface(g);
                    break;
                case 16:
                    GraphicsUtil.setGraphics(g);
                    // Mode 16 draws only when the more-games panel is open. Otherwise it leaves the
                    // screen untouched, with no clear.
                    if (GameCanvas.moreGamesPanel.isOpen()) {
                        GameCanvas.moreGamesPanel.draw(g);
                        break;
                    }
                    break;
                case 18: {
                    Actor.ready = false;
                    drawInterface(g);
                    g.setColor(16711680);
                    GameCanvas.secondaryText.clear();
                    // This shows the dummies still to place: 5 minus those placed.
                    GameCanvas.secondaryText.append(5 - Actor.dummyCount);
                    GraphicsUtil.setFont(GameCanvas.accentFont);
                    // World positions become screen positions by subtracting the camera. The text
                    // sits 10 pixels above the point.
                    GraphicsUtil.drawText(GameCanvas.secondaryText, GameCanvas.sightX - GameCanvas.viewX, GameCanvas.sightY - GameCanvas.viewY - 10, 33);
                    GameCanvas.secondaryText.clear();
                    // idle is 1 only when nothing is hovered.
                    int idle = (Actor.hoverIndex == -1) ? 1 : 0;
                    int frame = 0;
                    // Frame 3 is used when the 6×6 box starting 3 pixels left of and 9 pixels
                    // above the point is blocked.
                    if (GameCanvas.isRectBlocked(GameCanvas.sightX - 3, GameCanvas.sightY - 9, 6, 6)) {
                        frame = 3;
                    }
                    GameCanvas.mapLayers[3].drawFrame(frame, GameCanvas.sightX - GameCanvas.viewX, GameCanvas.sightY - GameCanvas.viewY, idle);
                    drawBattleSoftKeys(g, 0, 1011);
                    Actor.infoShown = false;
                    break;
                }
                case 19:
                    drawInterface(g);
                    drawBattleSoftKeys(g, 1008, 1011);
                    break;
                case 17:
                    Backdrop.setGraphics(g);
                    GraphicsUtil.setGraphics(g);
                    g.setColor(0);
                    g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.drawImage(GameCanvas.thirdSplash, Constants.SCREEN_WIDTH >> 1, Constants.SCREEN_HEIGHT >> 1, 3);
                    break;
                case 13:
                    drawTabPage(0, g);
                    break;
                case 14:
                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    drawTabPage(1, g);
                    break;
                case 15:
                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    drawTabPage(2, g);
                    break;
                default:
                    break;
            }
            return;
        }
        catch (Exception ex2) {
            return;
        }
    }

    /**
     * One frame: first the cheat key handling, then the handler for the current activeMode.
     */
    public final void tick(long now) {
        tickTime = now;
        if (cheatsEnabled) {
            if (Input.pressed(262144)) {
                switch (pendingCmd) {
                    case 0:
                        loadState();
                        for (int i = 1; i <= 17; i++) {
                            // This sets bits 0 to 16 of activeMask (0x1FFFF) and keeps any
                            // higher bits. The result is then persisted.
                            activeMask |= 1 << i - 1;
                        }
                        saveState();
                        break;
                    case 1:
                        for (int row = 0; row < 5; row++) {
                            for (int col = 0; col < 27; col++) {
                                weaponStock[row][col] = -1;
                            }
                        }
                        break;
                    case 2:
                        for (int index = firstEntity; index < firstEntity + actorCount; index++) {
                            Actor unit;
                            if ((unit = entityList[index]) != null && !unit.isDead()) {
                                unit.health = 0;
                            }
                        }
                        break;
                    case 3:
                        {
                            int count = 0;
                            for (int index = firstEntity; index < firstEntity + actorCount; index++) {
                                Actor unit;
                                if ((unit = entityList[index]) != null && !unit.isDead() && unit.stats[3] != 0) {
                                    // Only the first three living units with stats[3] set get
                                    // health 0, counted in array order. The remaining ones get
                                    // health 5.
                                    if (count < 3) {
                                        unit.health = 0;
                                    } else {
                                        unit.health = 5;
                                    }
                                    count++;
                                }
                            }
                            break;
                        }
                    case 4:
                        for (int index = firstEntity; index < firstEntity + actorCount; index++) {
                            Actor unit;
                            if ((unit = entityList[index]) != null && !unit.isDead() && unit.stats[3] == 0) {
                                unit.health = 0;
                            }
                        }
                        break;
                    case 6:
                        runEmptyCheat();
                        break;
                    default:
                        break;
                }
                pendingCmd = -1;
            } else if (cheatKeys[cheatStep] == -1) {
                if (Input.pressed(256)) {
                    pendingCmd = 0;
                } else if (Input.pressed(512)) {
                    pendingCmd = 1;
                } else if (Input.pressed(1024)) {
                    pendingCmd = 2;
                } else if (Input.pressed(2048)) {
                    pendingCmd = 3;
                } else if (Input.pressed(4096)) {
                    pendingCmd = 4;
                } else if (Input.pressed(8192)) {
                    pendingCmd = 5;
                } else if (Input.pressed(128)) {
                    pendingCmd = 6;
                }
            } else if (Input.pressed(cheatKeys[cheatStep])) {
                cheatStep++;
            } else if (Input.pressed(1048575)) {
                cheatStep = 0;
            }
        }

        dirty = false;
        frameNumber++;
        frameTicks++;
        int previousState = activeMode;
        // By precedence this reads as mode 4, or mode 11 or 13 outside menu 6, and then only on
        // every 50th frame. SoundPlayer mode 1 is set only around the sound call, and mode 0 is
        // restored after it.
        if ((activeMode == 4 || (activeMode == 11 || activeMode == 13) && currentMenu != 6) && frameNumber % 50 == 0) {
            soundPlayer.setMode(1);
            playSound(0);
            soundPlayer.setMode(0);
        }

        switch (activeMode) {
            case 0:
                {
                    try {
                        DataReader reader = new DataReader(2);
                        // All 91 table values come from resource 2. If loading fails, the
                        // remaining entries keep their current values.
                        for (int i = 0; i < lookupTable.length; i++) {
                            lookupTable[i] = reader.readInt();
                        }
                        reader.close();
                    } catch (Exception e) {
                    }

                    canvas = (backBuffer = GraphicsUtil.createBitmap(MAP_WIDTH, MAP_HEIGHT)).getGraphics();
                    canvas.setColor(-16675074);
                    canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                    clipToMapArea();
                    mapLayers = new Backdrop[14];

                    try {
                        ensureSpriteSet(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    GameCanvas owner = this;
                    byte[] buf = new byte[1024];

                    try {
                        InputStream stream;
                        (stream = owner.getClass().getResourceAsStream("/hdr")).read(buf);
                        stream.close();
                    } catch (IOException e) {
                    }

                    cursorX = GraphicsUtil.readHeader(buf);
                    byte[] fontData = DataReader.readBytes(4);
                    GraphicsUtil.setFont(plainFont = GraphicsUtil.makeFont(
                            (images = DataReader.loadBitmaps(5, levelIndex))[0], fontData));
                    accentFont = GraphicsUtil.recolourFont(images[1]);
                    GraphicsUtil.setFont(plainFont);
                    highlightFont = GraphicsUtil.recolourFont(images[2]);
                    // Only two distinct fonts are used from here on. Every other font alias points
                    // to plainFont, and selectedButtonFont points to highlightFont.
                    textFont = plainFont;
                    spareFont = plainFont;
                    titleFont = captionFont = plainFont;
                    menuFont = captionFont;
                    buttonFont = plainFont;
                    selectedButtonFont = highlightFont;
                    soundPlayer = SoundPlayer.get();
                    soundPlayer.setMode(1);
                    soundPlayer.setListener(new IntroScreen());
                    soundPlayer.setEnabled(false);
                    soundPlayer.stopAll();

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

                    setSoftKeys(-1, -1);
                    loadState();
                    lastSelection = GraphicsUtil.lookupIndex(lastSelection);
                    GraphicsUtil.loadPart(1);
                    GraphicsUtil.loadPart(2);
                    GraphicsUtil.loadPart(3);
                    GraphicsUtil.loadPart(4);
                    GraphicsUtil.loadPart(5);
                    GraphicsUtil.loadPart(6);
                    GraphicsUtil.loadPart(7);
                    GraphicsUtil.loadPart(8);

                    GameCanvas.firstSplash = DataReader.loadBitmap(0);
                    secondSplash = DataReader.loadBitmap(1);
                    GameCanvas.thirdSplash = DataReader.loadBitmap(29);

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
                    moreGamesPanel.setArgs(args);
                    try {
                        try {
                            InputStream stream;
                            int available;
                            byte[] data = new byte[available = (stream = owner.getClass()
                                    .getResourceAsStream("/moregames")).available()];
                            stream.read(data, 0, available);
                            moreGamesPanel.loadData(data);
                            stream.close();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }

                    DataReader.releaseAll();
                    DataReader.releaseAll();
                    // From here on these menu arrays are null. matchSetupMenu and matchSetupNextMenu
                    // are kept because the menu code compares cellColumns against them.
                    topMenu = null;
                    playMenu = null;
                    optionsMenu = null;
                    aboutMenu = null;
                    firstLevelMenu = null;
                    lockedWorldMenu = null;
                    secondLevelMenu = null;
                    thirdLevelMenu = null;
                    fourthLevelMenu = null;
                    break;
                }
            case 1:
                // The splash sequence runs in order: state 1 for at least 5000 ms and until
                // paused, then state 2 for 3000 ms, then state 17 for 3000 ms, then loading.
                if (now - frameTime >= 5000L && paused) {
                    setState(2);
                    frameTime = now;
                }
                break;
            case 2:
                if (now - frameTime >= 3000L) {
                    setState(17);
                    frameTime = now;
                }
                break;
            case 3:
                try {
                    // Loading advances one step per tick. Step 1 plays clips 36 and 37 and clears
                    // the four circle masks at sizes 8, 16, 24 and 32.
                    if (loadStep == 1) {
                        for (int i = 0; i < 2; i++) {
                            soundPlayer.loadClip(i + 36);
                        }

                        DataReader.releaseAll();
                        buildCircleMask(mask8, 8);
                        buildCircleMask(mask16, 16);
                        buildCircleMask(mask24, 24);
                        buildCircleMask(mask32, 32);
                    } else if (loadStep == 3) {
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
                                if ((rewardedLevels & 1 << i) != 0) {
                                    enemyData[i][18] = 0;
                                }

                                enemyCount++;
                            }

                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Loading steps below loadStepCount each ensure the sprite set with the step's own
                    // number. Set 10 is skipped because initialisation already ensured it.
                    if (loadStep < loadStepCount && 0 + loadStep != 10) {
                        ensureSpriteSet(0 + loadStep);
                    }

                    // After the last loading step, the loading resources are released and the
                    // first menu opens.
                    if (loadStep >= loadStepCount) {
                        DataReader.releaseAll();
                        System.gc();
                        setState(4);
                        enterMenu(1);
                    }

                    // The step counter advances only inside the try. An exception before this line
                    // leaves loadStep unchanged, so the same loading step runs again on the next
                    // tick.
                    loadStep++;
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
                            setSoftKeys(-1, 1002);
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
                        setSoftKeys(1001, -1);
                        if (Input.pressed(32)) {
                            popPage();
                            break;
                        }

                        if (Input.repeated(513)) {
                            // Scrolling up snaps to 1 once aboutTopLine is at or below pageSize.
                            // Scrolling down stops at maxScroll - pageSize + 1.
                            if (aboutTopLine > pageSize) {
                                aboutTopLine--;
                                break;
                            }
                            aboutTopLine = 1;
                            break;
                        }

                        if (Input.repeated(32770) && aboutTopLine <= maxScroll - pageSize) {
                            aboutTopLine++;
                        }
                        break;
                    }

                    if (Input.pressed(528464)) {
                        if (cancelAvailable) {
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
                            if (trainingMode) {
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

                            if (cellColumns != matchSetupMenu && cellColumns != matchSetupNextMenu) {
                                break;
                            }
                            loadOptionChoices();
                        }
                        break;
                    }

                    if (Input.repeated(10252)) {
                        if (cellColumns != matchSetupMenu && cellColumns != matchSetupNextMenu) {
                            break;
                        }
                        loadOptionChoices();
                        // Key 2052 steps back through activeSetupChoices and the other keys step forward,
                        // wrapping at both ends. A value that is not in activeSetupChoices becomes the first
                        // entry going forward and the last entry going back.
                        if ((Input.repeated(2052) ? -1 : 1) == 1) {
                            int i;
                            for (i = 0; i < activeSetupChoices.length - 1; i++) {
                                if (currentValue == activeSetupChoices[i]) {
                                    currentValue = activeSetupChoices[i + 1];
                                    break;
                                }
                            }

                            if (i == activeSetupChoices.length - 1) {
                                currentValue = activeSetupChoices[0];
                            }
                        } else {
                            int i;
                            for (i = activeSetupChoices.length - 1; i > 0; i--) {
                                if (currentValue == activeSetupChoices[i]) {
                                    currentValue = activeSetupChoices[i - 1];
                                    break;
                                }
                            }

                            if (i == 0) {
                                currentValue = activeSetupChoices[activeSetupChoices.length - 1];
                            }
                        }

                        customOptions[colIndex] = (short) currentValue;
                        // Columns 0 and 3 are coupled. If column 0 becomes 88, 89 or 90, a
                        // column-3 value of 59 or 60 becomes 58. If column 0 becomes 87, 44 or 45,
                        // column 3 is forced to 59.
                        if (colIndex == 0) {
                            if (customOptions[0] == 88 || customOptions[0] == 89 || customOptions[0] == 90) {
                                if (customOptions[3] == 59 || customOptions[3] == 60) {
                                    customOptions[3] = 58;
                                }
                            } else if (customOptions[0] == 87 || customOptions[0] == 44 || customOptions[0] == 45) {
                                customOptions[3] = 59;
                            }
                        }

                        // While column 0 is 88, 89 or 90, a column-3 choice of 59 is replaced by
                        // 58 and 60 by 61.
                        if (colIndex == 3 && (customOptions[0] == 88 || customOptions[0] == 89 || customOptions[0] == 90)) {
                            if (customOptions[3] == 59) {
                                customOptions[3] = 58;
                            }

                            if (customOptions[3] == 60) {
                                customOptions[3] = 61;
                            }
                        }

                        updateMenuFlags();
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
                    if (loadStep == 0) {
                        if (mapLayers[9] != null) {
                            mapLayers[9].release();
                            mapLayers[9] = null;
                        }

                        canvas.setColor(-16675074);
                        canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                        // One of five tip texts is chosen at random: 93, 94, 96, 97 or 103.
                        int tipIndex = nextRandom(5);
                        tipText = null;
                        switch (tipIndex) {
                            case 0:
                                tipText = GraphicsUtil.loadString(93, tipText);
                                // Tip text is wrapped to the screen width minus 16 pixels.
                                textBuffer = GraphicsUtil.wrapText(tipText, textBuffer, Constants.SCREEN_WIDTH - 16, (short) 124);
                                break;
                            case 1:
                                tipText = GraphicsUtil.loadString(94, tipText);
                                textBuffer = GraphicsUtil.wrapText(tipText, textBuffer, Constants.SCREEN_WIDTH - 16, (short) 124);
                                break;
                            case 2:
                                tipText = GraphicsUtil.loadString(96, tipText);
                                textBuffer = GraphicsUtil.wrapText(tipText, textBuffer, Constants.SCREEN_WIDTH - 16, (short) 124);
                                break;
                            case 3:
                                tipText = GraphicsUtil.loadString(97, tipText);
                                textBuffer = GraphicsUtil.wrapText(tipText, textBuffer, Constants.SCREEN_WIDTH - 16, (short) 124);
                                break;
                            case 4:
                                tipText = GraphicsUtil.loadString(103, tipText);
                                textBuffer = GraphicsUtil.wrapText(tipText, textBuffer, Constants.SCREEN_WIDTH - 16, (short) 124);
                                break;
                            default:
                                break;
                        }
                    }

                    if (loadStep == 1) {
                        clearState();
                        // The campaign path is taken when gameMode is 0 or 2, or when it is 1 with
                        // no custom level set. Every other case loads selectedSlot as a custom
                        // level.
                        if (GameCanvas.gameMode != 0 && GameCanvas.gameMode != 2
                                && (GameCanvas.gameMode != 1 || selectedSlot != -1)) {
                            resetAndLoad(false, selectedSlot, lastTileIndex, -1);
                        } else {
                            resetAndLoad(true, levelRow, lastTileIndex, lastCellIndex);
                        }
                    }

                    if (loadStep >= 2 && loadStep < 20) {
                        int column = loadStep - 2;
                        int bitIndex = 0;

                        // Each of the 18 steps fills one 32-pixel column of the collision mask,
                        // two pixels per x, scanning downward. Every set bit flips the inside
                        // flag. While inside, the bit and its right neighbour are set, so the span
                        // below an odd number of set bits is filled.
                        for (int x = column << 5; x < column + 1 << 5; x += 2) {
                            byte inside = 0;

                            for (int y = 0; y < collisionHeight; y++) {
                                if (x < collisionWidth + gridOriginX && y < collisionHeight + gridOriginY && x >= gridOriginX && y >= gridOriginY) {
                                    int byteIndex = (bitIndex = x - gridOriginX + (y - gridOriginY) * collisionWidth) >> 3;
                                    if ((collisionBits[byteIndex] & 1 << (bitIndex & 7)) != 0) {
                                        inside ^= 1;
                                    }
                                }

                                if (inside != 0 && x < collisionWidth + gridOriginX && y < collisionHeight + gridOriginY
                                        && x >= gridOriginX && y >= gridOriginY) {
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

                    if (loadStep == 20) {
                        if (currentTier != -1) {
                            if (currentTier == -1) {
                                currentLayer = 11;
                            } else {
                                currentLayer = currentTier;
                            }
                        } else {
                            // Without a forced terrain, the terrain id is 11 or 12 at random.
                            currentLayer = nextRandom(2) + 11;
                        }

                        try {
                            ensureSpriteSet(currentLayer);
                        } catch (Exception e) {
                        }

                        gridOriginX = 96;
                        gridOriginY = 96;
                        bottomMargin = 32;
                        // With offsets of 96, 96 and 32, halfStride is 6 and mapCols is 24.
                        // mapRows is 4 + 128 / 32 = 8, mapWidth is 576 + 192 = 768,
                        // mapHeight is 128 + 96 + 32 = 256 and waterLevel is 224.
                        halfStride = 2 * gridOriginX / 32;
                        mapCols = 18 + halfStride;
                        mapRows = 4 + (gridOriginY + bottomMargin) / 32;
                        mapWidth = 576 + 2 * gridOriginX;
                        waterLevel = (mapHeight = 128 + gridOriginY + bottomMargin) - 32;
                        if (tileBuffer == null) {
                            tileBuffer = new byte[mapCols * mapCols];
                        }

                        fillByteArray(tileBuffer, (byte) 32);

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
                            int mapIndex = i + halfStride / 2 + i / 18 * halfStride + gridOriginY / 32 * mapCols;
                            tileBuffer[mapIndex] = (byte) tileType;
                        }
                    }

                    if (loadStep >= loadStepCount) {
                        if (GameCanvas.gameMode != 0 && GameCanvas.gameMode != 2
                                && (GameCanvas.gameMode != 1 || selectedSlot != -1)) {
                            initBattle(false, selectedSlot);
                        } else {
                            initBattle(true, levelRow);
                        }

                        isLoading = false;
                        introShown = false;
                        currentUnitIndex = -1;
                        Actor.moving = false;
                        Actor.attacking = false;
                        lastPlayer = null;
                        actionsUsed = 0;
                        // Hot-seat settings 58 and 61 start with pageCount -1, and all others start
                        // with 0.
                        if (GameCanvas.hotSeatMode != 58 && GameCanvas.hotSeatMode != 61) {
                            pageCount = 0;
                        } else {
                            pageCount = -1;
                        }

                        // bossMode is set only in game mode 1 when currentWorld is 0.
                        if (GameCanvas.gameMode == 1 && currentWorld == 0) {
                            bossMode = true;
                        } else {
                            bossMode = false;
                        }

                        canContinue = false;
                        player = null;
                        setCameraMode(1);
                        // viewX puts the playfield's left edge at the screen centre. viewY
                        // centres the 128-pixel playfield band vertically: 96 + (128 - viewHeight) /
                        // 2, which gives 80 for viewHeight 160.
                        viewX = gridOriginX - GameCanvas.viewWidth / 2;
                        viewY = gridOriginY + (mapHeight - gridOriginY - bottomMargin - GameCanvas.viewHeight) / 2;
                        sightX = viewX + Constants.SCREEN_WIDTH / 2;
                        sightY = viewY + Constants.SCREEN_HEIGHT / 2;
                        setSubState(14);
                        loadMapData();
                        setTimerState(0);
                        updateCamera();
                        Actor.actionTimer = 0L;
                        Actor.busy = false;
                        DataReader.releaseAll();
                        canvas.setColor(-16675074);
                        canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                        System.gc();
                        setState(7);
                        // Replays skip spawning. Otherwise each spawn gets fresh path buffers of
                        // 20 entries and 10 flag bytes, and spawnX records the index of the
                        // first one allocated.
                        if (!trainingMode) {
                            // spawn offsets in 16.16 fixed point (96 << 16)
                            int offsetX = 6291456;
                            int offsetY = 6291456;
                            spawnCount = enemyTotal;

                            for (int i = 0; i < enemyTotal; i++) {
                                Actor actor;
                                (actor = allocSprite(200)).reset();
                                if (i == 0) {
                                    spawnX = actor.index;
                                }

                                actor.pathNodes = new short[20];
                                actor.pathCosts = new int[20];
                                actor.stats = new byte[10];
                                actor.posX = pathPoints[i][0] + offsetX;
                                actor.posY = pathPoints[i][1] + offsetY;
                            }

                            Actor.linkWaypoints();
                        }
                    }

                    // As in the loading state, an exception before this increment makes the same
                    // battle-setup step repeat on the next tick.
                    loadStep++;
                    break;
                } catch (Exception e) {
                    break;
                }
            case 7:
                updateState();
                break;
            case 9:
                {
                    // winningTeam -2 maps to 50 and 0 maps to 52. Any other winningTeam maps to 63 if
                    // every level is won, and to 53 otherwise.
                    int resultCode;
                    if (winningTeam == -2) {
                        resultCode = 50;
                    } else if (winningTeam == 0) {
                        resultCode = 52;
                    } else if (allLevelsWon) {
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

                    // This is true when the code is 52 or 63, or when it is 53 under hot-seat
                    // setting 58 or 61. It is false for 50, and false for 53 under every other
                    // setting.
                    if (resultCode != 53 && resultCode != 50
                            || resultCode != 50 && (hotSeatMode == 58 || hotSeatMode == 61)) {
                        if (hasUnlocked != 0) {
                            setSoftKeys(-1, 1007);
                        } else {
                            setSoftKeys(1004, 1007);
                        }
                    } else if (hasUnlocked != 0) {
                        setSoftKeys(-1, 1007);
                    } else {
                        setSoftKeys(1004, 1006);
                    }

                    Actor.menuShown = false;
                    tickSprites();
                    resetStack();
                    if (Input.pressed(528464)) {
                        if (gameMode == 1) {
                            clearState();
                        }

                        if (resultCode != 53 && resultCode != 50
                                || resultCode != 50 && (hotSeatMode == 58 || hotSeatMode == 61)) {
                            if (hasUnlocked != 0) {
                                setState(14);
                            } else {
                                setState(4);
                                if (playingCampaign && bonusLevel != 1) {
                                    openCampaignMenu();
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
                        if (playingCampaign) {
                            openWorldMenu();
                            break;
                        }
                        pushPage();
                        enterMenu(2);
                    }
                    break;
                }
            case 11:
                setSoftKeys(1001, -1);
                if (Input.repeated(513)) {
                    // Scrolling up snaps to line 1 once helpTopLine is at or below the visible line
                    // count. Scrolling down is capped at helpLineCount - lineLimit + 1.
                    if (helpTopLine > lineLimit) {
                        helpTopLine--;
                    } else {
                        helpTopLine = 1;
                    }
                } else if (Input.repeated(32770)) {
                    if (helpTopLine + 2 * lineLimit - 1 < helpLineCount) {
                        helpTopLine++;
                    } else {
                        helpTopLine = helpLineCount - lineLimit + 1;
                    }
                } else if (Input.pressed(8200)) {
                    if (helpTextId < lastHelpTextId) {
                        helpPage++;
                        // Help page ids run 93, 94, 96, 97 and onward, skipping 95 in both
                        // directions. helpPage is the 1-based page number shown alongside.
                        if (helpTextId == 94) {
                            helpTextId = 96;
                        } else if (helpTextId != 95 && helpTextId != 96) {
                            helpTextId++;
                        } else {
                            helpTextId = 97;
                        }

                        loadHelpPage();
                    }
                } else if (Input.pressed(2052)) {
                    if (helpTextId > firstHelpTextId) {
                        helpPage--;
                        if (helpTextId == 97) {
                            helpTextId = 96;
                        } else if (helpTextId != 95 && helpTextId != 96) {
                            helpTextId--;
                        } else {
                            helpTextId = 94;
                        }

                        loadHelpPage();
                    }
                } else if (Input.pressed(32)) {
                    // Leaving help resets it to its first page and returns to whichever menu state
                    // it came from.
                    helpTextId = 93;
                    helpPage = 1;
                    if (GameCanvas.previousState == 4) {
                        setState(4);
                        popPage();
                    } else {
                        setState(5);
                        popPage();
                    }
                }

                Actor.infoShown = false;
                Actor.menuShown = false;
                disableInput = false;
                break;
            case 13:
                setSoftKeys(1001, -1);
                if (Input.repeated(2052)) {
                    // focusValue is kept within firstLocked to 10.
                    if (--focusValue < firstLocked) {
                        focusValue = firstLocked;
                    }

                    displayCursor = focusValue;
                } else if (Input.repeated(8200)) {
                    if (++focusValue >= 11) {
                        focusValue = 10;
                    }

                    displayCursor = focusValue;
                }

                if (Input.pressed(32)) {
                    if (achievementsFromMainMenu) {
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
                    if (winningTeam == -2) {
                        resultCode = 50;
                    } else if (winningTeam == 0) {
                        resultCode = 52;
                    } else if (allLevelsWon) {
                        resultCode = 63;
                    } else {
                        resultCode = 53;
                    }

                    if (resultCode != 53 && resultCode != 50
                            || resultCode != 50 && (hotSeatMode == 58 || hotSeatMode == 61)) {
                        setSoftKeys(1004, 1007);
                    } else {
                        setSoftKeys(1004, 1006);
                    }

                    if (Input.repeated(2052)) {
                        // Left and right move to the nearest unlocked level, from firstLocked up
                        // to 11. If there is none in that direction, the selection stays put.
                        for (int level = displayCursor - 1; level >= firstLocked; level--) {
                            if (isUnlocked(level)) {
                                displayCursor = level;
                                break;
                            }
                        }
                    } else if (Input.repeated(8200)) {
                        int remaining = 0;

                        for (int level = displayCursor + 1; level <= 11; level++) {
                            if (isUnlocked(level)) {
                                remaining++;
                            }
                        }

                        if (remaining >= 1) {
                            for (int level = displayCursor + 1; level <= 11; level++) {
                                if (isUnlocked(level)) {
                                    displayCursor = level;
                                    break;
                                }
                            }
                        }
                    }

                    resetStack();
                    if (Input.pressed(528464)) {
                        soundPlayer.stop();
                        if (resultCode != 53 && resultCode != 50
                                || resultCode != 50 && (hotSeatMode == 58 || hotSeatMode == 61)) {
                            setState(4);
                            if (playingCampaign) {
                                if (bonusLevel == 1) {
                                    enterMenu(3);
                                } else {
                                    openCampaignMenu();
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
                            if (playingCampaign) {
                                openWorldMenu();
                            } else {
                                resetGame();
                            }
                        }
                    }
                    break;
                }
            case 15:
                setSoftKeys(-1, 1007);
                if (Input.pressed(528464)) {
                    canvas.setColor(-16675074);
                    canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
                    setState(7);
                    updateState();
                }
                break;
            case 16:
                if (moreGamesPanel.isOpen()) {
                    moreGamesPanel.advance();
                } else {
                    setState(4);
                    enterMenu(2);
                }
                break;
            case 17:
                if (now - frameTime >= 3000L) {
                    setState(3);
                    // The splash bitmaps are dropped once loading begins so their memory can be
                    // reclaimed.
                    GameCanvas.firstSplash = null;
                    secondSplash = null;
                    GameCanvas.thirdSplash = null;
                }
                break;
            case 18:
                if (Input.pressed(4112)) {
                    // Returning here skips the dirty update at the end of tick, so it stays
                    // false for this tick.
                    player.placeDummy();
                    return;
                }

                if (Input.pressed(524352)) {
                    Actor.menuShown = false;
                    disableInput = false;
                    // setSubState(5) is bracketed by a save and restore, so bonusBits and
                    // bonusCount keep their values across it.
                    long savedBonusBits = GameCanvas.bonusBits;
                    int savedBonusCount = GameCanvas.bonusCount;
                    setSubState(5);
                    GameCanvas.bonusBits = savedBonusBits;
                    GameCanvas.bonusCount = savedBonusCount;
                    canvas.setColor(-16675074);
                    canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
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

                Actor.updateWindScreen();
                break;
            default:
                break;
        }

        // dirty is true only for the tick in which activeMode changed. Cases that return
        // early leave it false.
        dirty = activeMode != previousState;
    }

    private static void openWorldMenu() {
        // Opens the menu that belongs to the current block of six levels.
        resetViewAndWind();
        // Six levels per block. Example: 7 / 6 + 1 = 2 opens menu 20, and 20 / 6 + 1 = 4
        // drops to 3, opening menu 21. Level 6 lands in block 2 here.
        int level = levelNumber / 6 + 1;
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

    private static void openCampaignMenu() {
        // Chooses the next menu from the current level and the levels solved so far.
        int baseScreenType = 1;
        // Both tests can pass, and the later one wins, so 3 outranks 2.
        if (isSolved(1) && isSolved(2) && isSolved(3) && isSolved(4)) {
            baseScreenType = 2;
        }
        if (isSolved(7) && isSolved(8) && isSolved(9) && isSolved(10)) {
            baseScreenType = 3;
        }
        // Levels outside 1..24 open no menu.
        if (levelNumber >= 1 && levelNumber <= 6) {
            if (baseScreenType == 2) {
                if (levelNumber == 5) {
                    enterMenu(19);
                    return;
                }
                
                enterMenu(18);
                Input.reset();
                cursorIndex = 1;
            } else {
                enterMenu(19);
            }
        } else if (levelNumber >= 7 && levelNumber <= 12) {
            if (baseScreenType == 3) {
                if (levelNumber == 11) {
                    enterMenu(20);
                    return;
                }

                enterMenu(18);
                Input.reset();
                cursorIndex = 2;
            } else {
                enterMenu(20);
            }
        } else if (levelNumber >= 13 && levelNumber <= 18) {
            enterMenu(21);
        } else if (levelNumber >= 19 && levelNumber <= 24) {
            enterMenu(22);
        }
    }

    public final void onKey(int key)
    {
        // Keys are forwarded only while in state 16.
        if(activeMode == 16)
        {
            moreGamesPanel.handleKey(key);
        }
    }

    private static void drawLabel(int y,int label)
    {
        drawWrappedTextById(label + 181, Constants.CENTER_X, y, Constants.SCREEN_WIDTH, 3, titleFont);
    }

    private static void drawNewLevelsText(int y)
    {
        drawWrappedTextById(147, Constants.CENTER_X, y, Constants.SCREEN_WIDTH, 3, titleFont);
    }

    private static void drawNextWorldName(int y, int world)
    {
        switch(world)
        {
        case 0:
            drawWrappedTextById(83, Constants.CENTER_X, y, Constants.SCREEN_WIDTH, 3, titleFont);
            break;

        case 1:
            drawWrappedTextById(84, Constants.CENTER_X, y, Constants.SCREEN_WIDTH, 3, titleFont);
            break;
        }
    }

    static void decrementCounter(Actor actor, int headIndex)
    {
        // The counter never goes below 0 and is left alone when startingStock holds -1.
        if(actor.stats[12] == 1 && achievementRewards[headIndex] > 0 && startingStock[headIndex] != 0xffffffff)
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
        case 7:
        case 18:
        case 19:
            savedLeftSoftKey = leftSoftKey;
            savedRightSoftKey = rightSoftKey;
            break;

        case 9:
            leaveResultState();

            break;
        }

        // Soft keys are cleared first, and each entered state sets its own.
        setSoftKeys(0xffffffff, 0xffffffff);
        switch(state)
        {
        case 1:

            frameTime = tickTime;
            break;

        case 3:
            loadStep = 0;
            loadStepCount = 11;
            canvas.setClip(0, 0, MAP_WIDTH, MAP_HEIGHT);
            canvas.setColor(0);
            canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
            break;

        case 4:
            if (canvas != null) 
            {
                canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            }
            break;

        case 5:

            soundPlayer.stop();
            Actor.tickCount = 0;
            inputMask = 0xffff;
            canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            resetPlayField();
            // activeMode is still the previous state here, so this calls endTimedState only when
            // arriving from state 7, 18 or 19.
            if(activeMode == 7 || activeMode == 18 || activeMode == 19)
                if (finished == 1 || lastPlayer != null) {
                    endTimedState();
                    enabled = true;
                }
            break;

        case 6:

            soundPlayer.stop();
            messageTextId = 0xffffffff;
            dialogTextId = 0xffffffff;
            dialogSuffixId = 0xffffffff;
            messageTop = 0xffffffff;
            loadStep = 0;
            loadStepCount = 21;
            break;

        case 7:
        case 18:
        case 19:
            drawn = true;
            // As above, this tests the state being left: a timed state is resumed only when coming
            // from state 5 with enabled set.
            if(activeMode == 5 && enabled)
            {
                resumeTimedState();
                enabled = false;
            }
            break;

        case 9:

            firstLocked = 0xffffffff;
            if(winningTeam == 0 || hotSeatMode == 58 || hotSeatMode == 61)
            {
                if(!isLoading)
                {
                    unlock(10);
                    saveState();
                }

                if(gameMode == 1 && levelRow != -1 && levelWins[levelRow] <= 5)
                {
                    if(!alreadySolved)
                    {
                        for(int j3 = 0; j3 < 27; j3++)
                        {
                            if(weaponStock[0][j3] < 0)
                            {
                                achievementRewards[j3] = 0;
                            }
                        }

                        // Marks the slot as done. levelRow stays below 18 (the size of
                        // levelWins), so the bit fits in an int.
                        rewardedLevels |= 1 << levelRow;

                        if(firstRewardWeapon >= 0 && firstRewardWeapon < 27 && levelRow > -1)
                        {
                            if(!trainingMode)
                            {
                                // Example: firstRewardAmount 3 with levelWins 2 stores 3 * (1 + 2) =
                                // 9.
                                startingStock[firstRewardWeapon] = firstRewardAmount * (1 + levelWins[levelRow]);
                            }

                            firstLocked = 0;
                        }
                            
                        if(secondRewardWeapon != firstRewardWeapon && secondRewardWeapon >= 0 && secondRewardWeapon < 27)
                        {
                            startingStock[secondRewardWeapon] = secondRewardAmount;
                            firstLocked = 0;
                        }
                            
                        // The per-slot count stops at 5, matching the <= 5 entry test above.
                        if(levelRow != -1 && levelWins[levelRow] < 5)
                            levelWins[levelRow]++;
                        saveState();
                    }
                    
                    // Counts the set bits among the low 24 of activeMask. All levels are won at
                    // exactly 18 of them.
                    int wonCount = 0;
                    for(int bit = 0; bit < 24; bit++)
                    {
                        if((activeMask & 1 << bit) != 0) 
                        {
                            wonCount++;
                        }
                    }

                    if(wonCount == 18) 
                    {
                        allLevelsWon = true;
                    }

                    // bonusLevel only moves from 0 to 1 here, never back.
                    if(allLevelsWon && bonusLevel == 0) 
                    {
                        bonusLevel = 1;
                    }
                }
            }

            mapWidth = Constants.SCREEN_WIDTH;
            mapHeight = Constants.SCREEN_HEIGHT;
            waterLevel = Constants.SCREEN_HEIGHT;
            // 0x4000 is 16384.
            windSpeed = 0x4000;
            viewX = 0;
            viewY = 0;
            resetView();
            break;

        case 11:

            canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            setSoftKeys(1001, 0xffffffff);
            break;

        case 13:

            canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);

            firstLocked = 0xffffffff;
            displayCursor = 0xffffffff;
            // focusValue copies the -1 just stored.
            focusValue = firstLocked;
            break;

        case 14:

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

        case 15:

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
        if(GameCanvas.gameState == state)
            return;

        defaultState = GameCanvas.gameState;
        GameCanvas.gameState = state;
        stateTicks = 0xffffffff;

        // Leaving state 7 runs runSlotStep before the soft keys are reset and before
        // resumeTimedState in the switch below.
        if(defaultState == 7 && GameCanvas.gameState != 7)
            runSlotStep(0);

        setSoftKeys(0xffffffff, 0xffffffff);
        
        switch(defaultState)
        {
        case 7:
            resumeTimedState();
            break;

        case 13:
            helpShown = false;
            break;

        case 14:
            maxScrollStep = 0;
            break;
        }

        switch(state)
        {
        case 1:
        case 16:
            setSoftKeys(1012, 0xffffffff);
            break;

        case 2:

            // && binds tighter than ||, so "actionsUsed > 0 && levelRow != 0" is a single
            // clause of the test.
            if(disableInput || player == null || player.stats[9] == 1 || player.stats[12] == 0 || actionsUsed > 0 && levelRow != 0) 
            {
                setSoftKeys(1012, 0xffffffff);
            } 
            else
            {
                setSoftKeys(1012, 1013);
            }

            if(windSpeed != 0)
            {
                setFlag(1);
            }
                
            if(attackMode)
            {
                activeWidgetIndex = currentUnitIndex;
                setCameraMode(4);
            } 
            else
            {
                focusOnUnit(currentUnitIndex);
            }
                
            for(int j = firstEntity; j < firstEntity + actorCount; j++)
            {
                if(entityList[j] != null && entityFlags[j] == 1 && entityList[j].type == 1)
                {
                    if(entityList[j].action != 15)
                        entityList[j].layer = 2;
                    else
                        entityList[j].layer = 1;
                }
            }

            if(currentUnitIndex != -1) 
            {
                // Runs after the loop, so the selected unit ends in layer 3 even if the loop set
                // it. currentUnitIndex must then index a non-null unit.
                entityList[currentUnitIndex].layer = 3;
            }
                

            break;

        case 3:

            // The camera centre is the top-left plus half the view.
            sightX = viewX + viewWidth / 2;
            sightY = viewY + viewHeight / 2;

            if(player != null && (player.action == 17 || player.stats[15] == 10))
            {
                setScrollTarget(viewX, viewY - 80);
                if(actionsUsed == 0)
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
            else if(actionsUsed == 0)
            {
                setSoftKeys(1012, 0xffffffff);
            }
                
            setScrollTarget(viewX, viewY);
            break;

        case 4:

            // The deadline is 2001 ms after entering this state.
            deadlineMs = Input.currentTime() + 2000L + 1L;
            fullRedraw = false;
            setSoftKeys(1012, 1001);
            if(player != null && player.action == 17)
                player.setAction((byte)3);
            weaponCursor = 0;
            confirmed = true;
            break;

        case 5:

            if(endRequested)
            {
                // player must be non-null in this state, since it is dereferenced below regardless
                // of endRequested.
                if(player.stats[15] == 6 || player.stats[15] == 19)
                {
                    player.stats[15] = 0xffffffff;
                    player.setAction((byte)0);
                }
                    
                player.stats[9] = 0;
                Actor.inputLocked = false;
            }
            setSoftKeys(1012, 0xffffffff);
            addBonusBit(player.stats[15]);
            break;

        case 6:
            setSoftKeys(1012, 0xffffffff);
            break;

        // Falls through into state 11 to share its soft keys.
        case 7:
            endTimedState();
        case 11:
            setSoftKeys(1012, 0xffffffff);
            break;

        case 8:
        case 10:
        default:
            break;

        case 9:

            setSoftKeys(1012, 0xffffffff);
            if(trainingMode && player.stats[15] != 23)
            {
                resetInterrupt();
                player.selected = true;
                player.highlighted = true;
            }
                
            // Parsed as moved || (player != null && type == 1 && params[9] > 0), so moved alone
            // triggers the sound even with no player.
            if(moved || player != null && player.type == 1 && player.params[9] > 0)
                playSound(0xffffffff);
            break;

        case 12:
            // Defaults to firstEntity when every unit lies dead. Otherwise the last unit not lying
            // dead in index order gets the focus.
            int i = firstEntity;
            Actor.groupAction = true;
            Actor.inputLocked = true;
            clearPending = true;
            for(int k = firstEntity; k < firstEntity + actorCount; k++)
            {
                if(entityFlags[k] != 1 || entityList[k].type != 1)
                    continue;
                if(!entityList[k].isLyingDead())
                {
                    entityList[k].setAction((byte)26);
                    i = k;
                }
            }
            
            focusOnUnit(i);
            break;

        case 13:
            setSoftKeys(1012, 1013);
            if(player.action == 17)
            {
                player.setAction((byte)1);
                // The sight shifted into 16.16 fixed point to match unit positions. For
                // example, sightX = 100 gives 6553600.
                int centerPosX = sightX << 16;
                int centerPosY = sightY << 16;
                boolean found = false;
                int bestDistance = 0;
                int bestIndex = -1;
                // Picks the active unit closest to the sight.
                for(int index = 0; index < spawnPending; index++)
                {
                    if(entityFlags[index] != 1 || entityList[index].type != 1)
                        continue;
                    // Manhattan distance. found makes the first active unit the initial best, so
                    // bestDistance starting at 0 never blocks it.
                    int distance = Math.abs(entityList[index].posX - centerPosX) + Math.abs(entityList[index].posY - centerPosY);
                    if(!found || distance < bestDistance)
                    {
                        bestDistance = distance;
                        found = true;
                        bestIndex = index;
                    }
                }

                Actor.chosen = entityList[bestIndex];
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

        case 14:
            for(int j1 = firstEntity; j1 < firstEntity + actorCount; j1++)
            {
                if(entityFlags[j1] != 1)
                    continue;
                Actor actor = entityList[j1];
                if(actor.type != 1)
                    continue;
                if(actor.stats[3] != 0 && gameMode == 1)
                {
                    actor.stats[15] = 0xffffffff;
                    actor.raiseFlag(32);
                }
            }

            if(gameMode == 1)
            {
                pushMessage(8, 82 + Actor.theme, 1);
                hintVisible = true;
            }
            busy = false;
            maxScrollSpeed = 4;
            maxScrollStep = 4;
            canContinue = false;
            enemyIntroShown = false;
            break;
        }
    }

    private static void loadOptionChoices()
    {
        // The mask -24577 equals ~0x6000, which clears bits 13 and 14 before comparing. An
        // unmatched code leaves colIndex and activeSetupChoices unchanged, so currentValue comes from
        // the previous column.
        switch (cellColumns[cursorIndex] & -24577) {
            case 69:
                colIndex = 0;
                activeSetupChoices = setupChoices0;
                break;
            case 70:
                colIndex = 1;
                activeSetupChoices = setupChoices1;
                break;
            case 71:
                colIndex = 2;
                activeSetupChoices = setupChoices2;
                break;
            case 72:
                colIndex = 3;
                activeSetupChoices = setupChoices3;
                break;
            case 73:
                colIndex = 4;
                activeSetupChoices = setupChoices4;
                break;
            case 81:
                colIndex = 5;
                activeSetupChoices = setupChoices5;
                break;
        }
        currentValue = customOptions[colIndex];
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
        // Menu 0 uses cursorX. Other menus exclude the last three entries, which hold page data.
        if(currentMenu == 0)
            return cursorX;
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
        // The stack holds at most 26 pages (the size of levelCounts and stackPages).
        levelCounts[pendingBonus] = currentMenu;
        stackPages[pendingBonus] = cursorIndex;
        pendingBonus++;
    }

    private static void popPage()
    {
        // Popping an empty stack does nothing.
        if(pendingBonus > 0)
        {
            pendingBonus--;
            enterMenu(levelCounts[pendingBonus]);
            cursorIndex = stackPages[pendingBonus];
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
            return levelCounts[pendingBonus - 1];
        else
            return -1;
    }

    private static void resetStack()
    {
        pendingBonus = 0;
        fillIntArray(buttonStates, 0);
    }

    private static void loadHelpPage()
    {
        firstHelpTextId = 93;
        lastHelpTextId = 114;
        // wrapText returns the line count in element 0.
        helpLineCount = (helpLines = GraphicsUtil.wrapText(helpText = GraphicsUtil.loadString(helpTextId, null), null, Constants.LIST_TEXT_WIDTH, (short) 124))[0];
        GraphicsUtil.setFont(textFont);
        // Example: a line height of 16 fits 80 / 16 = 5 lines, and lineLimit is the smaller of
        // that and the text's line count.
        helpLineCapacity = 80 / GraphicsUtil.lineHeight();
        lineLimit = helpLineCount < helpLineCapacity ? helpLineCount : helpLineCapacity;
        helpTopLine = 1;
    }

    private static void drawButton(Graphics g, int x, int y, boolean isSelected, int direction)
    {
        if(isSelected)
            g.setColor(-15973533);
        else
            g.setColor(-5166554);

        switch(direction)
        {
        case 2:
            // A 6-pixel triangle centred on (x, y). Direction 2 points up, 3 down, 0 left and 1
            // right. Any other value only sets the colour.
            g.fillTriangle(x, y - 3, x - 3, y + 3, x + 3, y + 3);
            return;

        case 3:
            g.fillTriangle(x, y + 3, x - 3, y - 3, x + 3, y - 3);
            return;

        case 0:
            g.fillTriangle(x, y - 3, x - 3, y, x, y + 3);
            return;

        case 1:
            g.fillTriangle(x, y - 3, x + 3, y, x, y + 3);
            break;
        }
    }

    static void drawBackground(Graphics canvas)
    {
        canvas.setColor(-16481052);
        canvas.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
    }

    private static void drawPanel(Graphics canvas, int style, int centerY)
    {
        switch(style)
        {
        default:
            break;

        case 2:
            // The inner boxes leave 2-pixel gaps: a header of 18 at +2, then a body at +22 that
            // ends 2 above the outer bottom (22 + 82 + 2 = 106).
            drawBorderedBox(canvas, 924224, 5, centerY - 49, Constants.SCREEN_WIDTH - 10, 106);
            drawBorderedBox(canvas, 675960, 7, (centerY - 49) + 2, Constants.SCREEN_WIDTH - 14, 18);
            drawBorderedBox(canvas, 675960, 7, (centerY - 49) + 22, Constants.SCREEN_WIDTH - 14, 82);
            break;

        case 1:
            // The same layout as case 2, 4 pixels taller and starting 4 higher.
            drawBorderedBox(canvas, 924224, 5, centerY - 53, Constants.SCREEN_WIDTH - 10, 110);
            drawBorderedBox(canvas, 675960, 7, (centerY - 53) + 2, Constants.SCREEN_WIDTH - 14, 18);
            drawBorderedBox(canvas, 675960, 7, (centerY - 53) + 22, Constants.SCREEN_WIDTH - 14, 86);
            break;
        }
    }

    private static void drawCard(int titleY)
    {
        GraphicsUtil.setFont(titleFont);
        GraphicsUtil.drawText(primaryText = GraphicsUtil.loadString(getPageFlags(), primaryText), Constants.CENTER_X, titleY, 1);
        GraphicsUtil.setFont(textFont);
        charBuffer = GraphicsUtil.wrapText(primaryText = GraphicsUtil.loadString(getPageTail(), primaryText), charBuffer, Constants.BOX_TEXT_WIDTH, (short) 124);
        // The body offset depends on whether the card sits at the top line.
        if(titleY == Constants.TOP_LINE_Y)
            drawWrappedText(primaryText, Constants.CENTER_X, 30 + Constants.TOP_BODY_OFFSET, Constants.BOX_TEXT_WIDTH, 3);
        else
            drawWrappedText(primaryText, Constants.CENTER_X, 30 + Constants.BOTTOM_BODY_OFFSET, Constants.BOX_TEXT_WIDTH, 3);
    }

    private static void drawMenuRow(Graphics canvas, int textId, int x, int y, int anchor, boolean highlight)
    {
        Backdrop.setGraphics(canvas);
        GraphicsUtil.setGraphics(canvas);
        // For text 35 the highlight box is 114 wide, centred on x.
        if(textId == 35)
        {
            GraphicsUtil.setFont(menuFont);
            drawFilledBox(canvas, -16473347, x - 57, y - 7, 114, 15);
        } else
        if(currentMenu == 23)
        {
            GraphicsUtil.setFont(textFont);
        } else
        {
            GraphicsUtil.setFont(menuFont);
        }
        Text label = getMenuText(textId);
        if(highlight)
        {
            drawBorderedBox(canvas, 14512640, 10, y - 7 + 1, Constants.SCREEN_WIDTH - 20, 14);
        }
        try
        {
            if(currentMenu == 23)
            {
                // Text ids start at 82 for currentWorld 1.
                drawWrappedText(GraphicsUtil.loadString(145, null).append(GraphicsUtil.loadString(82 + currentWorld - 1, null)), Constants.CENTER_X, Constants.CAPTION_Y, Constants.CAPTION_WIDTH, 3);
                return;
            } else
            {
                drawWrappedText(label, x, y, Constants.ITEM_TEXT_WIDTH, 3);
                return;
            }
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    private static void drawOptionRow(Graphics graphics, int textId, int x, int y, int slot, boolean highlight) {
        Backdrop.setGraphics(graphics);
        GraphicsUtil.setGraphics(graphics);
        GraphicsUtil.setFont(textFont);
        Text text = getMenuText(textId);
        if (highlight) {
            // The box is drawn before the text so the text stays on top. It is 14 pixels tall,
            // centred on y, with a 20-pixel margin on each side.
            drawBorderedBox(graphics, 14512640, 20, y - 7, SCREEN_WIDTH - 40, 14);
        }
        drawWrappedText(text, x, y, SCREEN_WIDTH, 2);
    }

    private static void drawOptionValue(Graphics graphics, int key, int y) {
        Backdrop.setGraphics(graphics);
        GraphicsUtil.setGraphics(graphics);
        switch (key) {
            // Key ids 69 to 73 and 81 are replaced by the label currently held in customOptions
            // slots 0 to 5. Other ids are drawn as given.
            case 69:
                key = customOptions[0];
                break;
            case 70:
                key = customOptions[1];
                break;
            case 71:
                key = customOptions[2];
                break;
            case 72:
                key = customOptions[3];
                break;
            case 73:
                key = customOptions[4];
                break;
            case 81:
                key = customOptions[5];
                break;
        }
        drawWrappedText(getMenuText(key), LABEL_X, y, SCREEN_WIDTH - 40, 3);
    }

    private static void drawLevelMark(int index, int x, int y) {
        x += 30;
        int next;
        // next is the one-based slot in a six-slot page. Slots 5 and 6 get frame 7 unless the
        // page's first four ids, currentWorld * 6 + 1 to + 4, are all solved. For example,
        // currentWorld 2 checks ids 13 to 16.
        if ((next = index + 1) == 5 || next == 6) {
            switch (currentWorld) {
                case 0:
                    if (isSolved(1) && isSolved(2) && isSolved(3) && isSolved(4)) {
                        break;
                    } else {
                        mapLayers[10].drawFrame(7, x, y, 0);
                        break;
                    }
                case 1:
                    if (isSolved(7) && isSolved(8) && isSolved(9) && isSolved(10)) {
                        break;
                    } else {
                        mapLayers[10].drawFrame(7, x, y, 0);
                        break;
                    }
                case 2:
                    if (isSolved(13) && isSolved(14) && isSolved(15) && isSolved(16)) {
                        break;
                    } else {
                        mapLayers[10].drawFrame(7, x, y, 0);
                        break;
                    }
                case 3:
                    if (isSolved(19) && isSolved(20) && isSolved(21) && isSolved(22)) {
                        break;
                    } else {
                        mapLayers[10].drawFrame(7, x, y, 0);
                        break;
                    }
            }
        }
        // Frame 0 marks the slot's own id as solved. With currentWorld 2 and index 3, that id is 2
        // * 6 + 4 = 16.
        if (isSolved((currentWorld * 6) + next) && mapLayers[10] != null) {
            mapLayers[10].drawFrame(0, x, y, 0);
        }
    }

    private static void enterMenu(int menuId) {
        currentMenu = menuId;
        cellColumns = menuGroups[menuId];
        updateMenuFlags();
        cursorIndex = 0;
        if (menuId == 19 || menuId == 20 || menuId == 21 || menuId == 22) {
            // Put the cursor on the first entry of the page that is not solved yet
            switch (menuId) {
                case 19: {
                    int i = 1;
                    while (i <= 6) {
                        if (!isSolved(i)) {
                            cursorIndex = i - 1;
                            break;
                        }
                        i++;
                    }
                    break;
                }
                case 20: {
                    int i = 7;
                    while (i <= 12) {
                        if (!isSolved(i)) {
                            cursorIndex = (i - 6) - 1;
                            break;
                        }
                        i++;
                    }
                    break;
                }
                case 21: {
                    int i = 13;
                    while (i <= 18) {
                        if (!isSolved(i)) {
                            cursorIndex = (i - 12) - 1;
                            break;
                        }
                        i++;
                    }
                    break;
                }
                case 22: {
                    int i = 19;
                    while (i <= 24) {
                        if (!isSolved(i)) {
                            cursorIndex = (i - 18) - 1;
                            break;
                        }
                        i++;
                    }
                    break;
                }
            }
        } else {
            // This loop has no upper bound, so the layout must hold an entry without bit 8192 at
            // or after index 0.
            while ((cellColumns[cursorIndex] & 8192) != 0) {
                cursorIndex++;
            }
        }
        // Entering menu 3 always makes cancel available again.
        if (menuId == 3) {
            cancelAvailable = true;
        }
        // The last two values of each layout array are passed on here as the soft keys.
        setSoftKeys(cellColumns[cellColumns.length - 2], cellColumns[cellColumns.length - 1]);
        int pageLength = getPageLength();
        // -1 means no shown entry has been found yet. The first entry without the hide bits sets
        // firstVisible.
        firstVisible = -1;
        visibleCount = 0;
        if (currentMenu == 0) {
            // A remembered selection of cursorX or more falls back to the top. Otherwise the list
            // scrolls so the cursor sits on the fourth of four rows. For example, lastSelection 6
            // gives firstVisible 3, so rows 3 to 6 are shown. A negative start is clamped to 0.
            if (lastSelection >= cursorX) {
                cursorIndex = 0;
                firstVisible = 0;
                visibleCount = cursorX;
            } else {
                cursorIndex = lastSelection;
                firstVisible = (cursorIndex - 4) + 1;
                visibleCount = cursorX;
            }
            if (firstVisible < 0) {
                firstVisible = 0;
            }
        } else if (menuId == 19 || menuId == 20 || menuId == 21 || menuId == 22) {
            for (int i = 0; i < pageLength; i++) {
                if ((cellColumns[i] & 24576) == 0) {
                    if (firstVisible < 0) {
                        firstVisible = i;
                    }
                    visibleCount++;
                }
            }
            // This keeps a cursor past the fourth row on the last visible row. For example,
            // cursorIndex 5 moves firstVisible down by 2.
            if (cursorIndex >= 4) {
                int offset = (cursorIndex - 4) + 1;
                firstVisible += offset;
            }
        } else {
            for (int i = 0; i < pageLength; i++) {
                if ((cellColumns[i] & 24576) != 0) {
                    System.out.println(new StringBuffer().append("SET MENU !!!!!!!!!!!!!!!!!!!!>>>>>>>>>>>>>>").append(pageLength).toString());
                } else {
                    if (firstVisible < 0) {
                        firstVisible = i;
                    }
                    visibleCount++;
                }
            }
        }
        // At most four rows are visible at once, and menu 24 shows at most two.
        visibleRows = visibleCount > 4 ? 4 : visibleCount;
        if (menuId == 24) {
            visibleRows = visibleCount > 2 ? 2 : visibleCount;
        }
        inputMask = 65535;
        // Menu 2 resets mapWidth and waterLevel to the full screen size on each entry.
        if (menuId == 2) {
            playSound(0);
            mapWidth = SCREEN_WIDTH;
            waterLevel = SCREEN_HEIGHT;
        }
    }

    // Shows or hides entries of the current menu; the bits 24576 mark an entry as hidden
    private static void updateMenuFlags() {
        if (currentMenu == 18) {
            // -24577 is the complement of 24576, so this clears both hide bits. |= 24576 sets them
            // both.
            cellColumns[findPageIndex(83)] &= -24577;
            cellColumns[findPageIndex(84)] &= -24577;
            return;
        }
        if (currentMenu == 19) {
            cellColumns[findPageIndex(13)] &= -24577;
            cellColumns[findPageIndex(14)] &= -24577;
            return;
        }
        if (currentMenu == 20) {
            cellColumns[findPageIndex(13)] &= -24577;
            cellColumns[findPageIndex(14)] &= -24577;
            return;
        }
        if (currentMenu == 21) {
            cellColumns[findPageIndex(13)] &= -24577;
            cellColumns[findPageIndex(14)] &= -24577;
            if (isSolved(13) && isSolved(14) && isSolved(15) && isSolved(16)) {
                cellColumns[findPageIndex(13)] &= -24577;
                cellColumns[findPageIndex(14)] &= -24577;
                return;
            }
            return;
        }
        if (currentMenu == 22) {
            cellColumns[findPageIndex(13)] &= -24577;
            cellColumns[findPageIndex(14)] &= -24577;
            return;
        }
        if (currentMenu == 6) {
            // Without trainingMode, only 28 is shown among 28, 15, 16 and 17. With trainingMode, 28 is
            // hidden and 17 is shown. 16 shows only when dummyCount is nonzero, and 15 only while
            // dummyCount is below 5.
            if (!trainingMode) {
                cellColumns[findPageIndex(28)] &= -24577;
                cellColumns[findPageIndex(17)] |= 24576;
                cellColumns[findPageIndex(15)] |= 24576;
                cellColumns[findPageIndex(16)] |= 24576;
                return;
            }
            cellColumns[findPageIndex(28)] |= 24576;
            cellColumns[findPageIndex(17)] &= -24577;
            cellColumns[findPageIndex(16)] |= 24576;
            if (Actor.dummyCount != 0) {
                cellColumns[findPageIndex(16)] &= -24577;
            }
            if (Actor.dummyCount < 5) {
                cellColumns[findPageIndex(15)] &= -24577;
                return;
            } else {
                cellColumns[findPageIndex(15)] |= 24576;
                return;
            }
        }
        if (currentMenu == 2) {
            // Entry 35 is shown only while moreGamesPanel reports ready.
            if (!moreGamesPanel.isReady()) {
                cellColumns[findPageIndex(35)] |= 24576;
            } else {
                cellColumns[findPageIndex(35)] &= -24577;
            }
            cellColumns[findPageIndex(28)] &= -24577;
            return;
        }
        if (currentMenu == 4) {
            // Mode 5 hides 36 and 64. Even outside mode 5, 36 stays hidden when cursorX is 1 or
            // less.
            if (activeMode == 5) {
                cellColumns[findPageIndex(36)] |= 24576;
                cellColumns[findPageIndex(64)] |= 24576;
            } else {
                cellColumns[findPageIndex(36)] &= -24577;
                cellColumns[findPageIndex(64)] &= -24577;
            }
            if (cursorX <= 1) {
                cellColumns[findPageIndex(36)] |= 24576;
                return;
            }
            return;
        }
        if (currentMenu == 0) {
            // Both branches write 46 into the third-last layout value. Only the cursor reset
            // differs. From enterMenu, the cursor is set to 0 right after anyway.
            if (peekPage() != 4) {
                cellColumns[cellColumns.length - 3] = 46;
                cursorIndex = 0;
                return;
            } else {
                cellColumns[cellColumns.length - 3] = 46;
                return;
            }
        }
        if (currentMenu == 3) {
            // Entry 25 shows only while none of ids 1 to 4 is solved. Once any of them is solved,
            // 66 and 67 show instead.
            if (!isSolved(1) && !isSolved(2) && !isSolved(3) && !isSolved(4)) {
                cellColumns[findPageIndex(25)] &= -24577;
                cellColumns[findPageIndex(67)] |= 24576;
                cellColumns[findPageIndex(66)] |= 24576;
                return;
            } else {
                cellColumns[findPageIndex(67)] &= -24577;
                cellColumns[findPageIndex(66)] &= -24577;
                cellColumns[findPageIndex(25)] |= 24576;
                return;
            }
        }
        if (currentMenu == 24) {
            // In menu 24, entries 73 and 81 depend on customOptions[0] and customOptions[3]. Codes 88,
            // 89, 90 in slot 0, or 58 and 61 in slot 3, hide both. Code 59 shows only 73, and 60
            // shows both. Codes outside these groups leave the flags unchanged.
            if (colIndex == 0) {
                if (customOptions[0] == 88 || customOptions[0] == 89 || customOptions[0] == 90) {
                    cellColumns[findPageIndex(73)] |= 24576;
                    cellColumns[findPageIndex(81)] |= 24576;
                    // visibleCount is the page length minus the hidden entries among 73 and 81.
                    // enterMenu recounts it after this call.
                    visibleCount = getPageLength() - 2;
                } else if (customOptions[0] == 87 || customOptions[0] == 44 || customOptions[0] == 45) {
                    if (customOptions[3] == 58 || customOptions[3] == 61) {
                        cellColumns[findPageIndex(73)] |= 24576;
                        cellColumns[findPageIndex(81)] |= 24576;
                        visibleCount = getPageLength() - 2;
                    } else if (customOptions[3] == 59) {
                        cellColumns[findPageIndex(73)] &= -24577;
                        cellColumns[findPageIndex(81)] |= 24576;
                        visibleCount = getPageLength() - 1;
                    } else if (customOptions[3] == 60) {
                        cellColumns[findPageIndex(73)] &= -24577;
                        cellColumns[findPageIndex(81)] &= -24577;
                        visibleCount = getPageLength();
                    }
                }
            }
            if (colIndex == 3) {
                if (customOptions[3] == 58 || customOptions[3] == 61) {
                    cellColumns[findPageIndex(73)] |= 24576;
                    cellColumns[findPageIndex(81)] |= 24576;
                    visibleCount = getPageLength() - 2;
                    return;
                }
                if (customOptions[3] == 59) {
                    if (customOptions[0] == 88 || customOptions[0] == 89 || customOptions[0] == 90) {
                        cellColumns[findPageIndex(73)] |= 24576;
                        cellColumns[findPageIndex(81)] |= 24576;
                        visibleCount = getPageLength() - 2;
                        return;
                    } else {
                        if (customOptions[0] == 87 || customOptions[0] == 44 || customOptions[0] == 45) {
                            cellColumns[findPageIndex(73)] &= -24577;
                            cellColumns[findPageIndex(81)] |= 24576;
                            visibleCount = getPageLength() - 1;
                            return;
                        }
                        return;
                    }
                }
                if (customOptions[3] == 60) {
                    if (customOptions[0] == 88 || customOptions[0] == 89 || customOptions[0] == 90) {
                        cellColumns[findPageIndex(73)] |= 24576;
                        cellColumns[findPageIndex(81)] |= 24576;
                        visibleCount = getPageLength() - 2;
                    } else if (customOptions[0] == 87 || customOptions[0] == 44 || customOptions[0] == 45) {
                        cellColumns[findPageIndex(73)] &= -24577;
                        cellColumns[findPageIndex(81)] &= -24577;
                        visibleCount = getPageLength();
                    }
                }
            }
        }
    }

	private static void handleEvent(int i) {
		// Only case 1002 loops: when a submenu is open it re-dispatches with the focused cell's
		// code as the new event. Every other path leaves through the return after the switch.
		while (true) {
			switch (i) {
			case 9:
				chosenLevel = 1;
				loadChosenLevel();
				break;

			case 10:
				chosenLevel = 2;
				loadChosenLevel();
				break;

			case 11:
				chosenLevel = 3;
				loadChosenLevel();
				break;

			case 12:
				chosenLevel = 4;
				loadChosenLevel();
				break;

			case 13:
				chosenLevel = 5;

				switch (currentWorld) {
				case 0:
					if (isSolved(1) && isSolved(2) && isSolved(3)
							&& isSolved(4)) {
						loadChosenLevel();
					}
					break;

				case 1:
					if (isSolved(7) && isSolved(8) && isSolved(9)
							&& isSolved(10)) {
						loadChosenLevel();
					}
					break;

				case 2:
					if (isSolved(13) && isSolved(14) && isSolved(15)
							&& isSolved(16)) {
						loadChosenLevel();
					}
					break;

				case 3:
					if (isSolved(19) && isSolved(20) && isSolved(21)
							&& isSolved(22))
						loadChosenLevel();
				default:
				}
				break;

			case 14:
				chosenLevel = 6;

				switch (currentWorld) {
				case 0:
					if (isSolved(1) && isSolved(2) && isSolved(3)
							&& isSolved(4)) {
						loadChosenLevel();
					}
					break;

				case 1:
					if (isSolved(7) && isSolved(8) && isSolved(9)
							&& isSolved(10)) {
						loadChosenLevel();
					}
					break;

				case 2:
					if (isSolved(13) && isSolved(14) && isSolved(15)
							&& isSolved(16)) {
						loadChosenLevel();
					}
					break;

				case 3:
					if (isSolved(19) && isSolved(20) && isSolved(21)
							&& isSolved(22))
						loadChosenLevel();
				default:
				}

				break;

			case 15:
				Actor.restarting = true;

				disableInput = true;
				clearPending = false;

				if ((player.action == 17) || (player.action == 21))
					player.setAction((byte) 0);

				// The whole map area, MAP_WIDTH by MAP_HEIGHT, is filled before the state change
				// so the next state starts on a cleared surface.
				canvas.setColor(-16675074);
				canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
				setSubState(3);
				setState(18);

				break;

			case 16:
				Actor.phase = 0;
				Actor.resetPractice();
				canvas.setColor(-16675074);
				canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
				setState(7);
				restoreSoftKeys();
				break;

			case 17:
				Actor.resuming = true;
				clearPending = false;
				Actor.restarting = true;
				Actor.savedWind = windSpeed;

				int weapon = player.stats[15];

				// Weapons 5, 6 and 10 force pose 0 and action 7 before play resumes.
				if ((weapon == 5) || (weapon == 6) || (weapon == 10)) {
					player.setPose((byte) 0);
					player.setAction((byte) 7);
				}

				setSubState(1);
				setCameraMode(4);
				setState(19);

				break;

			case 18: // training ground
				trainingMode = true;
				Actor.phase = 0;
				enemyCount = 0;
				initEntities();
				loadLevelActors(38);
				levelRow = 1;
				gameMode = 1;
				loadLevel(1);
				break;

			case 22:
				if (previousState == 19) {
					setState(19);
				} else if (previousState == 18) {
					canvas.setColor(-16675074);
					canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
					setState(18);
				} else {
					canvas.setColor(-16675074);
					canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
					setState(7);
				}
				restoreSoftKeys();
				break;

			case 41:
				trainingMode = false;
				endRequested = false;
				playingCampaign = false;
				// Restores the same defaults as the field initializer, so later setup reads known
				// codes.
				customOptions[0] = 87;
				customOptions[1] = 78;
				customOptions[2] = 54;
				customOptions[3] = 59;
				customOptions[4] = 74;
				customOptions[5] = 76;
				customOptions[6] = 91;
				customOptions[7] = 85;
				customOptions[8] = 86;
				pushPage();
				enterMenu(24);
				cellColumns[findPageIndex(73)] &= ~0x6000;

				cellColumns[findPageIndex(81)] |= 0x6000;
				// The last entry of the page is not counted as visible.
				visibleCount = getPageLength() - 1;
				break;

			case 1005:
				pushPage();
				enterMenu(14);
				break;

			case 26:
			case 27:
				// Cells may carry 0x6000 flag bits, so they are masked off before the id check.
				// Only cells 26 and 27 pass, because getOptionIndex returns -1 for anything else.
				if (getOptionIndex(cellColumns[cursorIndex] & ~0x6000) != -1) {
					int increment = 0;
					switch (i & ~0x6000) {
					case 26: // 26 toogle sound
						increment = 2;
						// Adding 1 plus the increment of 2 and taking % 2 flips the flag: 0 gives
						// 3 % 2 = 1, and 1 gives 4 % 2 = 0.
						optionValues[1] = (byte) (((optionValues[1] + 1) + increment) % 2);
						soundPlayer.setEnabled(optionValues[1] == 0);

						if (optionValues[1] == 0)
							if (activeMode == 4) {
								playSound(0);
							} else
								playSound(1);
						else
							soundPlayer.stop();

						break;

					case 27: // on/off vibration
						increment = 2;
						optionValues[3] = (byte) (((optionValues[3] + 1) + increment) % 2);

						if (optionValues[3] == 0) {
							startVibration(100);
						} else
							soundPlayer.vibrate(0);
						break;
					}
					if (increment > 0) {
						saveState();
						inputMask = 65535;
					}
				}

				inputMask |= 0xffff;
				break;

			case 1002:
				if (currentMenu != 0) {
					i = cellColumns[cursorIndex];
					continue;
				}

				// Menu 0 stores the cursor position as option 0 and loads that language's
				// resources. The jump to state 1 is skipped when the page on top is 4.
				optionValues[0] = (byte) cursorIndex;
				lastSelection = cursorIndex;
				saveState();
				initResources(cursorIndex);
				inputMask |= 0xffff;
				if (peekPage() != 4)
					setState(1);
				break;

			case 36:
				pushPage();
				enterMenu(0);
				break;

			case 19:
				pushPage();
				enterMenu(13);
				break;

			case 21:
				pushPage();
				enterMenu(3);
				break;

			case 67:
			case 25:
				pushPage();
				enterMenu(18);
				break;

			case 64:
				pushPage();
				enterMenu(16);
				break;

			case 66:
				pushPage();
				enterMenu(17);
				break;

			case 31:
				pushPage();
				enterMenu(4);
				break;

			case 24:
				helpTextId = 93;
				helpPage = 1;
				loadHelpPage();
				pushPage();
				setState(11);

				break;

			case 1010:
				// A confirmation acts on the page at the tail of the stack, not on the event
				// itself.
				switch (getPageTail()) {

				case 32:
					SDKMIDlet.a();
					break;

				case 33:
					System.out.println("in sound confirmation ");
					optionValues[1] = 0;
					soundPlayer.setEnabled(true);
					setState(4);
					enterMenu(2);
					break;

				case 62:
					restartLevel();
					break;

				case 34:
					// Each threshold is checked on its own. The earned mask is merged and saved
					// only when unlock reports success.
					if (knockouts >= 10) {
						if (unlock(11)) {
							completedMask |= earnedMask;
							saveState();
						}
					}
					if (bestBattleDamage >= 300) {
						if (unlock(8)) {
							completedMask |= earnedMask;
							saveState();
						}
					}
					if (bestShotDamage >= 100) {
						if (unlock(9)) {
							completedMask |= earnedMask;
							saveState();
						}
					}

					resetGame();
					break;

				// Full wipe: this also clears bonusCount, completedMask, the best scores and the
				// bonus bits, then leaves through popPage. Case 68 keeps those and reopens menu
				// 18.
				case 65:
					allLevelsWon = false;
					rewardedLevels = 0;
					bonusLevel = 0;
					activeMask = 0;
					bonusCount = 0;
					for (int i1 = 0; i1 < 27; i1++)
						achievementRewards[i1] = 0;

					for (int i1 = 0; i1 < 27; i1++) {
						startingStock[i1] = 0;
						achievementRewards[i1] = 0;
					}

					// These tile indices are set to -1 after the zeroing loop, so the zeroing
					// cannot overwrite them.
					startingStock[0] = -1;
					startingStock[1] = -1;
					startingStock[2] = -1;
					startingStock[3] = -1;
					startingStock[11] = -1;
					startingStock[24] = -1;
					startingStock[25] = -1;
					startingStock[26] = -1;
					startingStock[9] = -1;

					tipsShown = 0;
					completedMask = 0;
					bestBattleDamage = 0;
					bestShotDamage = 0;
					knockouts = 0;
					bonusPending = 0;
					bonusBits = 0L;
					enemyIntroWorlds = 0;

					for (int i1 = 0; i1 < 18; i1++)
						levelWins[i1] = 0;

					saveState();
					popPage();
					break;

				case 68:
					allLevelsWon = false;
					rewardedLevels = 0;
					bonusLevel = 0;
					activeMask = 0;
					for (int i1 = 0; i1 < 27; i1++)
						achievementRewards[i1] = 0;

					for (int i1 = 0; i1 < 27; i1++) {
						startingStock[i1] = 0;
						achievementRewards[i1] = 0;
					}

					startingStock[0] = -1;
					startingStock[1] = -1;
					startingStock[2] = -1;
					startingStock[3] = -1;
					startingStock[11] = -1;
					startingStock[24] = -1;
					startingStock[25] = -1;
					startingStock[26] = -1;
					startingStock[9] = -1;
					tipsShown = 0;
					enemyIntroWorlds = 0;

					for (int i1 = 0; i1 < 18; i1++)
						levelWins[i1] = 0;
					saveState();
					pushPage();
					enterMenu(18);
					break;
				}
				break;

			case 1009:
				if (getPageTail() != 33) {
					popPage();
					break;
				}
				optionValues[1] = 1;
				soundPlayer.setEnabled(false);
				soundPlayer.stop();
				setState(4);
				enterMenu(2);
				break;

				case 29:
					String version = SDKMIDlet.a("MIDlet-Version")
							.trim();
					GraphicsUtil.setFont(textFont);
					aboutText = GraphicsUtil.loadString(49, null).format(version);
					aboutLines = GraphicsUtil.wrapText(aboutText, null, Constants.TEXT_AREA_WIDTH, (short) 124);
					maxScroll = aboutLines[0];
					// Lines per page is 60 px divided by the line height. For example, a 12 px
					// line gives 5 lines.
					pageSize = 60 / GraphicsUtil.lineHeight();
					aboutTopLine = 1;
					pushPage();
					enterMenu(5);
				break;

				case 28:
					if (activeMode == 5 && currentMenu == 6) {
						if (knockouts >= 10) {
							if (unlock(11)) {
								completedMask |= earnedMask;
								saveState();
							}
						}

						if (bestBattleDamage >= 300) {
							if (unlock(8)) {
								completedMask |= earnedMask;
								saveState();
							}
						}

						if (bestShotDamage >= 100) {
							if (unlock(9)) {
								completedMask |= earnedMask;
								saveState();
							}
						}
						achievementsFromMainMenu = false;
					} else
						achievementsFromMainMenu = true;

					pushPage();
					setState(13);
					break;

				case 83:
					if (isSolved(1) && isSolved(2) && isSolved(3) && isSolved(4)) {
						pushPage();
						enterMenu(20);
						currentWorld = 1;
					} else {
						pushPage();
						enterMenu(23);
						currentWorld = 1;
					}
					break;

				case 84:
					if (isSolved(7) && isSolved(8) && isSolved(9)
							&& isSolved(10)) {
						pushPage();
						enterMenu(21);
						currentWorld = 2;
					} else {
						pushPage();
						enterMenu(23);
						currentWorld = 2;
					}
					break;

				case 82:
					pushPage();
					enterMenu(19);
					currentWorld = 0;
					break;

				case 35:
					soundPlayer.stop();
					moreGamesPanel.open("mnu");
					setState(16);
					break;

				case 38:
					pushPage();
					enterMenu(15);
					break;

				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
				case 81:
					Actor.phase = 0;
					gameMode = 2;
					levelRow = -1;
					gameVariant = mapKeyToIndex(customOptions[0]);
					lastTileIndex = -1;
					lastCellIndex = -1;
					currentTier = -1;
					firstRewardWeapon = 27;
					secondRewardWeapon = 27;

					short code = customOptions[1];
					// True only for 78 or 79, so together with the next test only code 79 selects
					// tier 12.
					boolean bool = (code <= 79) && (78 <= code);

					if (bool && (code != 78))
						currentTier = 12;
					else
						currentTier = 11;

					// With the default code 54 this gives tile index 0.
					lastTileIndex = (customOptions[2] - 54);

					switch (customOptions[3]) {
					case 58:
						hotSeatMode = 58;
						activeLayout = twoTeamLayout;
						break;

					case 59:
						hotSeatMode = 0;
						activeLayout = twoTeamLayout;
						break;

					case 60:
						hotSeatMode = 0;
						activeLayout = threeTeamLayout;
						break;

					case 61:
						hotSeatMode = 61;
						activeLayout = threeTeamLayout;
						break;
					}

					switch (customOptions[4]) {
					case 74:
						Actor.theme = 0;
						enemyWeapons = Constants.WORLD0_STAGE3_WEAPONS;
						break;

					case 76:
						Actor.theme = 1;
						enemyWeapons = Constants.WORLD1_STAGE3_WEAPONS;
						break;

					case 77:
						Actor.theme = 2;
						enemyWeapons = Constants.WORLD2_STAGE3_WEAPONS;
						break;
					}

					// This switch runs after the one above, so when both codes match, the theme
					// set here wins.
					switch (customOptions[5]) {
					case 74:
						Actor.theme = 0;
						secondEnemyWeapons = Constants.WORLD0_STAGE3_WEAPONS;
						break;

					case 76:
						Actor.theme = 1;
						secondEnemyWeapons = Constants.WORLD1_STAGE3_WEAPONS;
						break;

					case 77:
						Actor.theme = 2;
						secondEnemyWeapons = Constants.WORLD2_STAGE3_WEAPONS;
						break;
					}
					switch (i) {
					case 69:
					case 72:
					case 73:
					case 81:
						pushPage();
						enterMenu(25);
						break;

					case 70:
					case 71:
						setState(6);
						break;
					}

					prepareOptionPage();
					break;

				case 40:
					trainingMode = false;
					endRequested = false;
					playingCampaign = false;

					Actor.phase = 0;

					int i1 = 1;

					// Counts the groups at indices 7-10, 13-16 and 19-22. A group is scanned only
					// until its first unsolved index, and it adds 1 to i1 once its first three
					// indices are solved, so i1 ends between 1 and 4.
					for (int group = 1; (group < 4); group++)
						for (int step = 1; (step <= 4); step++) {
							if (!isSolved((group * 6) + step))
								break;

							if (step == 3)
								i1++;
						}

					currentWorld = (short) seededRandomRange(0, i1);

					// i1 can reach 4, so the pick is clamped to the last handled world, 3.
					if (currentWorld > 3)
						currentWorld = 3;

					int n = 0;

					switch (currentWorld) {
					case 0:
						n = 30;
						break;
					case 1:
						n = 50;
						break;
					case 2:
						n = 70;
						break;
					case 3:
						n = 90;
						break;
					default:
					}

					// Range example: n = 30 with an accuracy below 80 gives 80 - 30 = 50, so
					// randomInRange(25, 50).
					if (aimAccuracyX >= 80) {
						short length = (short) (100 - n);
						aimErrorX = randomInRange(length / 2,
								length);

					} else {
						short range = (short) (80 - n);
						aimErrorX = randomInRange(range / 2,
								range);

					}

					// Even picks are negated, so the sign follows the parity of the drawn value.
					if (aimErrorX % 2 != 1)
						aimErrorX = 0 - aimErrorX;

					int randomRange = seededRandomRange(1, 6);

					// World 3 has no branch, so enemyWeapons keeps whatever it held before.
					switch (currentWorld) {
					case 0:

						switch (randomRange) {
						case 1:
						case 2:
							enemyWeapons = Constants.WORLD0_STAGE1_WEAPONS;
							break;

						case 3:
						case 4:
							enemyWeapons = Constants.WORLD0_STAGE2_WEAPONS;
							break;

						case 5:
						case 6:
							enemyWeapons = Constants.WORLD0_STAGE3_WEAPONS;
							break;
						}
						break;

					case 1:
						switch (randomRange) {
						case 1:
						case 2:
							enemyWeapons = Constants.WORLD1_STAGE1_WEAPONS;
							break;

						case 3:
						case 4:
							enemyWeapons = Constants.WORLD1_STAGE2_WEAPONS;
							break;

						case 5:
						case 6:
							enemyWeapons = Constants.WORLD1_STAGE3_WEAPONS;
							break;
						}
						break;

					case 2:
						switch (randomRange) {
						case 1:
						case 2:
							enemyWeapons = Constants.WORLD2_STAGE1_WEAPONS;
							break;

						case 3:
						case 4:
							enemyWeapons = Constants.WORLD2_STAGE2_WEAPONS;
							break;

						case 5:
						case 6:
							enemyWeapons = Constants.WORLD2_STAGE3_WEAPONS;
							break;
						}
						break;
					}

					gameMode = 0;
					levelRow = -1;
					gameVariant = mapKeyToIndex(i);
					if (currentWorld == 0)
						lastTileIndex = 2;
					else
						lastTileIndex = -1;

					lastCellIndex = -1;
					// World 0 maps to tier 11 and every higher world to tier 12.
					currentTier = 11 + (currentWorld > 1 ? 1 : currentWorld);
					firstRewardWeapon = 27;
					secondRewardWeapon = 27;
					activeLayout = twoTeamLayout;
					hotSeatMode = 0;

					setState(6);

					break;

				case 1001:
					// The order of these checks matters. The in-game pause (mode 5, menu 6) is
					// handled first and goes back to the state saved in previousState. Only then
					// are the menu back-steps tried.
					if (activeMode == 5 && currentMenu == 6) {
						canvas.setColor(-16675074);
						canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);

						if (previousState == 19) {
							setState(19);
						} else
							if (previousState == 18) {
								setState(18);
							} else {
								setState(7);
							}

						restoreSoftKeys();
						drawn = true;
						return;
					}

					if (currentMenu == 18) {
						resetStack();
						setState(4);
						enterMenu(3);
						return;
					}

					// Back-navigation by menu happens only while no bonus is pending. Otherwise,
					// and for any unlisted menu, popPage runs.
					if (pendingBonus == 0) {
						switch (currentMenu) {
						case 20:
						case 21:
						case 22:
						case 19:
							setState(4);
							enterMenu(18);
							Input.reset();
							return;

						case 18:
							setState(4);
							enterMenu(3);
							return;

						case 3:
							enterMenu(2);
							return;
						}
					}
					popPage();
					return;
				}

			return;
		}
	}

	/**
	 * Resets the menu stack, opens menu 2, then pushes that page and enters menu 2 again, so the
	 * stack holds menu 2 under the current one.
	 */
	private static void resetGame() {
		trainingMode = false;
		resetCamera();
		saveState();
		windSpeed = 0;
		clearSprites();
		clearOverlays();
		canContinue = false;
		resetStack();
		setState(4);
		enterMenu(2);
		pushPage();
		enterMenu(2);
	}

	/**
	 * Any code not listed maps to 0.
	 */
	private static int mapKeyToIndex(int i) {
		switch (i) {
		case 88:
			return 1;

		case 89:
			return 2;

		case 44:
			return 3;

		case 45:
			return 4;

		case 90:
			return 5;
		}
		return 0;
	}

	/**
	 * String ids follow the option value: 42 for 0 and 43 for 1. Any other id gives -1.
	 */
	private static int getOptionIndex(int i) {
		switch (i) {

		case 26:
			return (42 + optionValues[1]);

		case 27:
			return (42 + optionValues[3]);
		}
		return -1;
	}

	/**
	 * In menu 0 only ids up to cursorX are fetched. For a higher id the previous primaryText is
	 * returned unchanged.
	 */
	private static Text getMenuText(int i) {
		if (currentMenu == 0) {
			if (i <= cursorX)
				primaryText = GraphicsUtil.loadString(i, 2, primaryText);
		} else {
			switch (i) {
			case 27:
			case 26:
				// Builds "label on/off" in the shared secondaryText. The text is cleared on every
				// call, so callers must draw the result before the next call.
				primaryText = GraphicsUtil.loadString(i, primaryText);
				secondaryText.clear();
				secondaryText.append(primaryText);
				secondaryText.append(" ");
				primaryText = GraphicsUtil.loadString(getOptionIndex(i), primaryText);
				secondaryText.append(primaryText);
				return secondaryText;

			default:
				primaryText = GraphicsUtil.loadString(i, primaryText);
			}
		}
		return primaryText;
	}

	/**
	 * Items 24 and 25 use tall 35 px rows. All others use 14 px.
	 */
	private static int getLineHeight(int i) {
		switch (i) {

		case 24:
		case 25:
			return 35;

		default:
			return 14;
		}

	}

	private static boolean isCustomBattlePage() {
		switch (currentMenu) {
		case 24:
		case 25:
			return true;
		}

		return false;
	}

	static void restartLevel() {
		Actor.phase = 0;
		setState(6);
	}

	private static void loadChosenLevel() {
		trainingMode = false;
		// A failed level load is printed and swallowed, so the caller continues in whatever state
		// loadLevel left.
		try {
			loadLevel(chosenLevel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	private static void initResources(int i) {
		// The language must load first, because the panels take their font from string 47.
		GraphicsUtil.loadLanguage(i);
		primaryText = GraphicsUtil.loadString(47, primaryText);
		secondaryText = new Text(1024, primaryText.getFont());
		new Text(1024, primaryText.getFont());
		overlayBuffer = new Text(256, primaryText.getFont());
	}

	private static void drawTextById(int textId, int x, int y, int anchor) {
		primaryText = GraphicsUtil.loadString(textId, primaryText);
		GraphicsUtil.drawText(primaryText, x, y, anchor);
	}

	public static void drawCenteredText(Text text, int x, int y, int anchor) {
		GraphicsUtil.drawText(text, x, y, 0x11);
	}

	public static void drawTextInFont(Text text, int x, int y, int anchor, Object font) {
		GraphicsUtil.setFont(font);
		GraphicsUtil.drawText(text, x, y, anchor);
	}

    /** Loads text with the given id and draws it wrapped.
     * @return the height of the drawn text. */
    private static int drawWrappedTextById(int textId, int x, int y, int width, int anchor,
            Object font) {
        // primaryText is reused and reassigned on each call, so a caller holding the earlier Text
        // sees it replaced.
        return drawWrappedTextInFont(primaryText = GraphicsUtil.loadString(textId,
                primaryText), x, y, width, anchor, font);
    }

    private static int drawWrappedTextInFont(Text text, int x, int y, int width, int anchor, Object font) {
        GraphicsUtil.setFont(font);
        return drawWrappedText(text, x, y, width, anchor);
    }

    /** Draws the text wrapped to the given width, in the font last set.
     * @return the number of lines times the line height. */
    public static int drawWrappedText(Text text, int x, int y, int width, int anchor) {
        charBuffer = GraphicsUtil.wrapText(text, charBuffer, width, (short) 124);
        // the first entry holds the line count
        GraphicsUtil.drawWrapped(text, charBuffer, 1, charBuffer[0], x, y, anchor);
        return charBuffer[0] * GraphicsUtil.lineHeight();
    }

    /**
     * Slots are created lazily, and an existing Backdrop is never replaced.
     */
    private static void ensureSpriteSet(int i) {
        if (mapLayers[i] == null)
            mapLayers[i] = new Backdrop(i);
    }

    /**
     * Limits drawing to the map area. Nothing happens before a canvas is set.
     */
    private static void clipToMapArea() {
        if (canvas != null)
            canvas.setClip(0, 0, MAP_WIDTH, MAP_HEIGHT);
    }

    private static void fillIntArray(int[] array, int value) {
        int length;
        if ((length = array.length) > 0)
            array[0] = value;
        for (int filled = 1; filled < length; filled += filled) {
            int count = length - filled < filled ? length - filled : filled;
            System.arraycopy(array, 0, array, filled, count);
        }
    }

    private static void fillByteArray(byte[] array, byte value) {
        int length;
        if ((length = array.length) > 0)
            array[0] = value;
        for (int filled = 1; filled < length; filled += filled) {
            int count = length - filled < filled ? length - filled : filled;
            System.arraycopy(array, 0, array, filled, count);
        }
    }

    private static void drawOutlineBox(Graphics canvas, int color, int x, int y,
            int w, int h) {
        // The previous color is restored, so callers keep their color state. The two helpers below
        // do the same.
        int originalColor = canvas.getColor();
        canvas.setColor(color);
        canvas.drawRect(x, y, w, h);
        canvas.setColor(originalColor);
    }

    private static void drawFilledBox(Graphics canvas, int color, int x, int y,
            int w, int h) {
        int originalColor = canvas.getColor();
        canvas.setColor(color);
        canvas.fillRect(x, y, w, h);
        canvas.setColor(originalColor);
    }

    private static void drawBorderedBox(Graphics canvas, int color, int x, int y,
            int w, int h) {
        int originalColor = canvas.getColor();
        canvas.setColor(color);
        canvas.drawRoundRect(x, y, w, h, 9, 9);
        canvas.setColor(originalColor);
    }

    /**
     * Stores the rectangle as edges {left, top, right, bottom}, not as width and height. unionRect
     * expects this form.
     */
    public static int[] setRect(int[] rect, int x, int y,
            int w, int h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + w;
        rect[3] = y + h;
        return rect;
    }

    /**
     * Each output index reads only the same index from its inputs, so dst may be the same array as
     * a or b.
     */
    public static void unionRect(int[] dst, int[] a, int[] b) {
        dst[0] = Math.min(a[0], b[0]);
        dst[1] = Math.min(a[1], b[1]);
        dst[2] = Math.max(a[2], b[2]);
        dst[3] = Math.max(a[3], b[3]);
    }

    /**
     * A count of zero or less returns the passed array unchanged. Otherwise a new array is read
     * and the passed one is dropped.
     */
    public static short[] readShortArray(DataReader reader, int count, short[] array, int unused) throws IOException {
        if (count > 0) {
            array = new short[count];
            for (int i = 0; i < count; i++) {
                array[i] = reader.readShort();
            }
        }
        return array;
    }

    /**
     * Returns the table value for the angle in degrees, with signs set per quadrant: 0..90
     * positive, 91..270 negative.
     */
    public static int sin(int angle) {
        if (angle < 0)
            angle = 360 - angle % 360;

        if (angle > 360)
            angle %= 360;
        if (angle <= 90)
            return lookupTable[angle];
        else if (angle <= 180)
            return -lookupTable[180 - angle];
        else if (angle <= 270)
            return -lookupTable[angle - 180];
        else
            return lookupTable[360 - angle];
    }

    /**
     * Reads the same 0..90 table mirrored, lookupTable[90 − a], so cos(0) = lookupTable[90].
     */
    public static int cos(int angle) {
        if (angle < 0)
            angle = 360 - angle % 360;
        if (angle > 360)
            angle %= 360;
        if (angle <= 90)
            return lookupTable[90 - angle];
        else if (angle <= 180)
            return lookupTable[angle - 90];
        else if (angle <= 270)
            return -lookupTable[270 - angle];
        else
            return -lookupTable[angle - 270];
    }

    /**
     * l must be non-zero, since zero throws ArithmeticException.
     */
    public static final int nextRandom(int l) {
        return Math.abs(random.nextInt()) % l;
    }

    /**
     * Both ends are inclusive here. randomBetween below leaves out max.
     */
    public static int randomInRange(int min, int max) {
        return (max == min ? min : min + Math.abs(random.nextInt())
                        % (max - min + 1));
    }
    public static int randomBetween(int min, int max) {
        return max == min ? min : min + Math.abs(random.nextInt())
                % (max - min);
    }

    public static int clamp(int v, int q) {
        if (v < 0)
            return 0;
        if (v > q)
            return q;
        return v;
    }

    /**
     * Only the integer parts (>> 16) of the 16.16 components go into the length. A vector shorter
     * than 1.0 therefore has length 0 and is left unchanged, and 0 is returned.
     */
    public static int normalizeVector(int[] v) {
        int x = v[0], y = v[1];
        int a = x >> 16, b = y >> 16;
        int l;
        if ((l = sqrtInt(a * a + b * b) << 16) != 0) {
            v[0] = (int) (((long) v[0] << 16) / l);
            v[1] = (int) (((long)v[1] << 16) / l);
        }
        return l;
    }

    /** Integer length of the vector (x, y) by Newton iteration. */
    public static int hypotLong(int x, int y) {
        long sum;
        long result;
        if ((sum = (long) x * x + (long) y * y) != 0L) {
            long guess;
            long lastDelta = guess = sum + 1L >> 1;
            for (;;) {
                if (guess == 0L)
                    guess = 1L;
                long next;
                long delta;
                if ((delta = Math.abs((next = guess + sum / guess >> 1) - guess)) >= lastDelta) {
                    result = guess;
                    break;
                }
                lastDelta = delta;
                guess = next;
            }
        } else
            result = 0L;
        return (int) result;
    }

    /** Integer square root by Newton iteration. */
    public static int sqrtInt(int i) {
        if (i == 0)
            return 0;
        int guess;
        long lastDelta = guess = i + 1 >> 1;
        for (;;) {
            if (guess == 0)
                guess = 1;
            int next;
            int delta;
            if ((delta = Math.abs((next = guess + i / guess >> 1) - guess)) >= lastDelta)
                return guess;
            lastDelta = delta;
            guess = next;
        }
    }

    public static int atan2Degrees(int x, int y) {
        int angle;
        if (x == 0)
            angle = y < 0 ? 180 : 0;
        else {
            int length;
            if ((length = approxHypot(y, x)) == 0)
                return 0;
            if (x > 0)
                angle = y < 0 ? 180 - findAngleIndex((Math.abs((y << 16)
                        / length))) : findAngleIndex((Math.abs((y << 16) / length)));
            else
                angle = y < 0 ? findAngleIndex((Math.abs((y << 16) / length)))
                        - 180
                        : -findAngleIndex((Math.abs((y << 16) / length)));
        }
        return angle;
    }

    /** Approximates sqrt(x^2 + y^2) without a square root. */
    public static int approxHypot(int x, int y) {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        int small;
        int big;
        if (x < y) {
            big = y;
            small = x;
        } else {
            big = x;
            small = y;
        }
        return (big << 8) + (big << 3) - (big << 4) - (big << 1) + (small << 7)
                - (small << 5) + (small << 3) - (small << 1) >> 8;
    }

    private static int findAngleIndex(long l) {
        if (l >= 65536L)
            return 0;
        if (l <= 0L)
            return 90;
        int last = lookupTable.length - 1;
        int index;
        for (index = 1; index < last; index++) {
            if (lookupTable[index - 1] > l && lookupTable[index + 1] < l)
                break;
        }
        return index >= last ? -1 : index;
    }

    public static boolean circleOverlapsRect(int rx, int ry, int w, int h, int cx, int cy, int r) {
        int dx = 0;
        int dy = 0;
        if (cx > rx + w) {
            dx = (cx - rx) - w;
            dx *= dx;
        } else if (cx < rx)
            dx = (cx - rx) * (cx - rx);
        if (cy > ry + h) {
            dy = (cy - ry) - h;
            dy *= dy;
        } else if (cy < ry)
            dy = (cy - ry) * (cy - ry);
        return (dx + dy) <= r * r;
    }

    /**
     * Touching edges count as not overlapping, because the tests use <= and >=.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2,
            int w2, int h2) {
        if (y1 + h1 <= y2)
            return false;
        if (y1 >= y2 + h2)
            return false;
        if (x1 + w1 <= x2)
            return false;
        if (x1 >= x2 + w2)
            return false;
        return true;
    }

    /** Angle of (x, y) where 65536 is a full turn. */
    static int atan2Angle(int x, int y) {
        int result;
        if (Math.abs(x) + Math.abs(y) < 6)
            result = 0;
        else {
            int angle;
            if (y >= 0) {
                if (Math.abs(y) >= Math.abs(x))
                    angle = atanFixed((int)(((long) x << 16) / y));
                else
                    angle = -atanFixed((int)(((long) y << 16) / x)) + (x < 0 ? -16384 : 16384);
            } else {
                int offset;
                if (Math.abs(y) >= Math.abs(x)) {
                    offset = 32768;
                    angle = atanFixed((int)(((long) x << 16) / y));
                } else {
                    angle = -atanFixed((int)(((long) y << 16) / x));
                    offset = x < 0 ? -16384 : 16384;
                }
                angle += offset;
            }
            // Wraps the sum into 0..65535. For example, −16384 becomes 49152.
            result = angle & 0xffff;
        }
        return result;
    }

    /**
     * The polynomial only covers |t| ≤ 1. Beyond that it uses atan(t) = ±quarter turn − atan(1/t),
     * and 2^32 / i is 1/t in 16.16. Masking wraps negative angles into 0..65535.
     */
    private static int atanFixed(int i) {
        int angle;
        if (i > 65536)
            angle = 16384 - atanPolynomial((int)(4294967296L / i));
        else if (i < -65536)
            angle = -16384 - atanPolynomial((int)(4294967296L / i));
        else
            angle = atanPolynomial(i);
        return angle & 0xffff;
    }

    /** Polynomial arctangent approximation in 16.16 fixed point. */
    private static int atanPolynomial(int t) {
        int t2 = (int)((long) t * t >> 16);
        int acc = (int)((long) 1363 * t2 >> 16);
        acc += -5577;
        acc = (int)((long) acc * t2 >> 16);
        acc += 11803;
        acc = (int)((long) acc * t2 >> 16);
        acc += -21639;
        acc = (int)((long) acc * t2 >> 16);
        acc += 65522;
        acc = (int)((long) acc * t >> 16);
        acc = (int)(((long) acc << 16) / 411774L);
        return acc;
    }

    /** Draws the screen for the current game state. */
    private void drawInterface(Graphics g) {
        // Every state listed here shares the map frame, and only activeMode 18 skips the HUD and
        // overlays. States not named fall through to default, so only the soft keys are drawn
        // for them.
        switch (gameState) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
                drawBattleScene(g);
                if (activeMode != 18) {
                    if (clearPending) {
                        g.setColor(0);
                        g.fillRect(0, 0, Constants.SCREEN_WIDTH, 20);
                        g.fillRect(0, Constants.SCREEN_HEIGHT - 30, Constants.SCREEN_WIDTH, 30);
                    } else
                        drawHud(g);
                    if (gameState == 7 && shownMessage != null)
                        drawMessageBox(g, shownMessage, 0, 3, 90, false);

                    if (gameState == 15) {
                        GraphicsUtil.setFont(GameCanvas.textFont);
                        int lineHeight;
                        int barHeight = (lineHeight = GraphicsUtil.lineHeight()) + 88;
                        int barTop = Constants.DIALOG_CENTER_Y - 44;
                        drawFilledBox(g, -1090186718, 0, barTop, Constants.SCREEN_WIDTH, barHeight);

                        drawWrappedTextById(166, (Constants.SCREEN_WIDTH >> 1), Constants.DIALOG_CENTER_Y,
                                Constants.TEXT_WIDTH, 3, titleFont);
                        drawWrappedTextById(20, Constants.SCREEN_WIDTH / 2,
                                barTop + barHeight - lineHeight, Constants.TEXT_WIDTH, 3, textFont);

                        GraphicsUtil.setFont(textFont);
                        primaryText = GraphicsUtil.loadString(7, primaryText);
                        GameCanvas.secondaryText.clear();
                        GameCanvas.secondaryText.append(primaryText);
                        GameCanvas.secondaryText.append(" ");
                        // Indices are shown 1-based, so lastSelected 0 reads as "1".
                        GameCanvas.secondaryText.append(lastSelected + 1);
                        GraphicsUtil.drawText(GameCanvas.secondaryText, Constants.SCREEN_WIDTH >> 1,
                                Constants.DIALOG_CENTER_Y - 22, 3);
                        GameCanvas.secondaryText.clear();
                        GameCanvas.secondaryText.append(primaryText);
                        GameCanvas.secondaryText.append(" ");
                        GameCanvas.secondaryText.append(selectedPage + 1);
                        GraphicsUtil.drawText(GameCanvas.secondaryText, Constants.SCREEN_WIDTH >> 1,
                                Constants.DIALOG_CENTER_Y + 11, 3);
                    }
                }
                break;
            case 4:
                g.setColor(348023);
                g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);

                // border and title tab
                g.setColor(493823);
                g.drawRoundRect(3, 3, Constants.SCREEN_WIDTH - 6, Constants.SCREEN_HEIGHT - 6, 5, 5);
                g.setColor(348023);
                g.fillRect(Constants.CENTER_X - 57, 0, 114, 12);
                // item grid, six cells per row
                for (int i = 0; i <= 26; i++) {
                    int x = Constants.GRID_LEFT + i % 6 * 18;
                    int y = 14 + i / 6 * 18;
                    g.setColor(1055791);
                    g.fillRect(x + 1, y + 1, 16, 16);
                    if (weaponStock[selectedPage][i] != 0 && !isTerminalCode(i)) {
                        if (player == null || player.action != 25 || isDroppableWeapon((byte) i))
                            drawCell(g, i, x, y);
                        if (weaponCursor == i) {
                            // name of the selected item and its count
                            GameCanvas.secondaryText.clear();
                            GameCanvas.secondaryText.append(getLabel(i));
                            // The " xN" count is added only for a positive count, so a negative
                            // entry shows just the name.
                            if (weaponStock[selectedPage][weaponCursor] > 0) {
                                GameCanvas.secondaryText.append(" x");
                                GameCanvas.secondaryText.append(weaponStock[selectedPage][weaponCursor]);
                            }
                            drawWrappedTextInFont(GameCanvas.secondaryText,
                                    Constants.CENTER_X, 0, 114, 1, menuFont);
                        }
                    }
                    // The cursor frame is drawn even for empty cells, so the cursor stays visible
                    // when it moves over a blank slot.
                    if (weaponCursor == i) {
                        g.setColor(16740608);
                        g.drawRect(x - 1, y - 1, 19, 19);
                        g.drawRect(x, y, 17, 17);
                    }
                }

                drawHud(g);
                break;

            case 14:
                drawBattleScene(g);
                if (canContinue) {
                    drawFilledBox(g, -16444894, 0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT >> 2);
                    drawFilledBox(g, -16444894, 0, Constants.SCREEN_HEIGHT * 3 >> 2,
                            Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT >> 2);
                }
                drawWrappedTextById(20, Constants.TITLE_X, Constants.TITLE_Y, Constants.TEXT_WIDTH, 3, textFont);

                // With canContinue set, the actor is clipped to the middle half between the two
                // quarter-height bars. The break then skips the caption, and the clip is first
                // reset to the full screen for later drawing.
                if (canContinue) {
                    Actor actor = entityList[activeWidgetIndex];
                    g.setClip(0, Constants.SCREEN_HEIGHT >> 2, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT >> 1);
                    actor.paint(g);
                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    break;
                }
                if (!trainingMode && dialogPanel != null) {
                    drawFilledBox(g, -1090186718, 0, Constants.CAPTION_Y, Constants.SCREEN_WIDTH, 15);
                    GraphicsUtil.setFont(captionFont);
                    drawWrappedText(dialogPanel, Constants.CAPTION_X, Constants.CAPTION_Y + 10,
                            Constants.CAPTION_WIDTH, 3);
                }
                break;
            default:
                break;
        }

        // The soft keys are drawn after any state, on top of everything else.
        drawSoftKeys(g);
        // The input mask is cleared after every drawn frame, so a key bit is seen by one frame
        // only.
        inputMask = 0;
    }

	
	private void updateState()
	{
		stateTicks++;
		// A pending tile index forces state 7 until it is confirmed.
		if (messageTop >= 0 && gameState != 7)
		{
			setSubState(7);
		}
		if (dialogPanel != null)
		{
			if ((Actor.eventFlags & 512) != 0)
			{
				dialogPanel = null;
				dialogTextId = -1;
			}
			// The hint step runs after 3500 ms without input, and only once any input time has
			// been recorded.
			if (Input.currentTime() - lastInputTime > 3500 && !hintVisible && lastInputTime != 0 && dialogPanel != null)
			{
				runSlotStep(1);
			}
		}
		// Cleared every tick and set only when state 5 focuses a unit. This keeps the level-exit
		// check at the end from firing in that same tick.
		unitFocused = false;
		switch (gameState)
		{
			case 1:
				if (atEdge)
				{
					if (activeWidgetIndex != currentUnitIndex)
					{
						setCameraMode(4);
						atEdge = false;
						focusOnUnit(currentUnitIndex);
						return;
					}
					startTimedState();
					startPausedState();
					setSubState(2);
					if (player != null && player.type == 1 && player.stats[12] == 0)
					{
						player.startAiTurn((byte) 50);
					}
				}
				break;
			case 2:
				if (!Actor.playerAirborne && !Actor.actionInProgress)
				{
					if (currentUnitIndex == -1)
					{
						beginTurn();
					}
					if (inputIdleTicks > 200)
					{
						incrementCount(1);
						inputIdleTicks = 0;
					}
					updateActiveUnit();
					if (!levelComplete)
					{
						if (Input.pressed(zoomFactor) && !Actor.targeting)
						{
							if (player != null && player.stats[12] == 1 && activeMode != 18)
							{
								inputIdleTicks = 0;
								if (player.action == 34 || player.action == 27 || actionsUsed < player.actionLimit() && (player.action == 1 || player.action == 3))
								{
									player.setAction((byte) 17);
								}
							}
						}
						if (Input.pressed(524352))
						{
							inputIdleTicks = 0;
							if (disableInput)
							{
								// Breaks out of the switch only. The shared steps after it still
								// run.
								break;
							}
							if (player != null && (player.action == 1 || player.action == 3 || player.action == 27 || player.action == 34 || player.action == 17 && actionsUsed == 0) && (actionsUsed == 0 || endRequested) && player.stats[12] == 1)
							{
								setSubState(4);
							}
						}
					}
				}
			break;
			case 3:
				if (levelComplete)
				{
					updateActiveUnit();
					break;
				}
				if (Input.pressed(4112))
				{
					if (player != null && player.type == 1)
					{
						Actor.targetX = sightX;
						Actor.targetY = sightY;
						if (player.stats[15] == 6 && Actor.targetMarker == null)
						{
							(Actor.targetMarker = allocSprite(4)).init(4, Actor.targetX << 16, Actor.targetY << 16);
							Actor.targetMarker.setFrame(3);
							Actor.targeting = false;
							Actor.updateTargets();
						}
						if (player.action == 17)
						{
							// posX and posY are 16.16 fixed point. Attack mode is on when the
							// target lies within half a screen of the player on both axes.
							if (Math.abs(Actor.targetX - (player.posX >> 16)) < Constants.SCREEN_WIDTH >> 1 && Math.abs(Actor.targetY - (player.posY >> 16)) < Constants.SCREEN_HEIGHT >> 1)
							{
								attackMode = true;
								setSubState(2);
							} else
							{
								attackMode = false;
								setSubState(2);
							}
						} else
						{
							if (player.stats[15] == 6)
							{
								player.setAction((byte) 3);
							} else
							{
								player.setAction((byte) 4);
							}
							if (player.stats[15] != 10 && player.stats[15] != 13 && player.stats[15] != 19)
							{
								setSubState(2);
							}
						}
						return;
					}
				} else
				{
					if (Input.pressed(2052) || Input.pressed(8200))
					{
						if (player.action == 3)
						{
							if (player.stats[15] == 19 || player.stats[15] == 13 || player.stats[15] == 10 || player.stats[15] == 6)
							{
								Actor.direction = 1;
							} else
							{
								if (Input.pressed(2052))
								{
									Actor.direction = 1;
								} else if (Input.pressed(8200))
								{
									Actor.direction = -1;
								}
							}
						}
					}
				}
				if (Input.pressed(zoomFactor) && !Actor.targeting && player != null && player.stats[12] == 1 && !Input.pressed(256) && !Input.pressed(1024) && activeMode != 18)
				{
					inputIdleTicks = 0;
					setSubState(2);
					break;
				}
				if (Input.pressed(524352) && activeMode != 19 && activeMode != 18)
				{
					inputIdleTicks = 0;
					if (actionsUsed == 0 && player != null && player.type == 1 && player.stats[12] == 1 && !Actor.actionInProgress)
						setSubState(4);
				}
			break;
			case 4:
				weaponIconShown = false;
				if (!levelComplete)
				{
					// While confirmed, the cooldown drains. Otherwise it fills, and reaching
					// COOLDOWN_LIMIT drops back to state 2.
					if (cooldownTicks > 0 && confirmed)
					{
						if ((cooldownTicks -= COOLDOWN_STEP_DOWN) < 0)
						{
							cooldownTicks = 0;
						}
					} else if (cooldownTicks < COOLDOWN_LIMIT)
					{
						if (!confirmed)
						{
							if ((cooldownTicks += COOLDOWN_STEP_UP) >= COOLDOWN_LIMIT)
							{
								setSubState(2);
							}
						}
					}
					// move the cursor over a grid six cells wide
					if (Input.pressed(2052))
					{
						if (weaponCursor % 6 == 0)
						{
							weaponCursor += 5;
						} else
						{
							--weaponCursor;
						}
					} else if (Input.pressed(8200))
					{
						if (weaponCursor % 6 == 0 || (weaponCursor - weaponCursor / 6) % 5 != 0)
						{
							++weaponCursor;
						} else
						{
							weaponCursor -= 5;
						}
					} else if (Input.pressed(32770))
					{
						weaponCursor += 6;
					} else if (Input.pressed(513))
					{
						weaponCursor -= 6;
					}
					
					// Vertical moves wrap by 30 (five rows). A result that lands in the missing
					// cells 27..29 is pushed one more row. Example: 4 up gives -2, plus 30 is 28,
					// so it becomes 22. 22 down gives 28, minus 30 is -2, so it becomes 4.
					if (weaponCursor < 0)
					{
						weaponCursor += 30;
						if (weaponCursor >= 27)
						{
							weaponCursor -= 6;
						}
					} else if (weaponCursor >= 27)
					{
						weaponCursor -= 30;
						if (weaponCursor < 0)
						{
							weaponCursor += 6;
						}
					}
					if (Input.pressed(4112))
					{
						inputIdleTicks = 0;
						if (player != null && player.action == 25)
						{
							if (player.armInFlight(weaponCursor))
							{
								if (gameState == 4)
								{
									setSubState(2);
								}
							}
						} else if (player != null && player.armWeapon(weaponCursor) && !isNotSpecial(weaponCursor))
						{
							if (gameState == 4)
							{
								if (weaponCursor == 5 || weaponCursor == 10 || weaponCursor == 102)
								{
									attackMode = true;
								}
								setSubState(2);
							}
							if (player.action == 27 && player.stats[15] != 25 || player.action == 34 && player.stats[15] != 26)
							{
								player.setAction((byte) 1);
							}
						}
						if (player != null && isFuseWeapon(weaponCursor))
						{
							player.stats[22] = 40;
						}
						if (player != null)
						{
							byte kind = player.stats[15];
							if (player.action == 17)
							{
								kind = 24;
							}
							switch (kind)
							{
								case 0:
									incrementCount(2);
									break;
								case 1:
									setFlag(4);
									break;
								case 2:
									setFlag(512);
									break;
								case 5:
									setFlag(256);
									break;
								case 18:
									setFlag(8);
									break;
								case 24:
									setFlag(64);
									break;
							}
							if (isFlyingType(kind))
							{
								incrementCount(0);
							}
						}
					} else if (Input.pressed(524352))
					{
						confirmed = false;
						if (player != null && player.stats[15] != 10 && player.stats[15] != 5 && player.stats[15] != 13 && player.stats[15] != 19 && player.stats[15] != 6)
						{
							setSubState(2);
						} else
						{
							setSubState(defaultState);
						}
					}
				}
			break;
			case 5:
				updateActiveUnit();
				++focusDelay;
				if (focusDelay > 2)
				{

					// Looks for the lowest rank() among units with flag bits 8 and 16 clear. 200
					// means none was found, and a result at index 0 is never focused (see the
					// check below).
					int bestCost = 200;
					int bestIndex = 0;
					// becomes 1 once every unit in the range has been handled
					int noneLeft = 0;
					for (int index = 0; index < spawnPending; ++index)
					{
						int cost;
						if ((entityList[index].flags & 24) != 0 || (cost = entityList[index].rank()) > bestCost)
						{
							continue;
						}
						bestCost = cost;
						bestIndex = index;
					}
					// A rank of 6 or more, including no candidate at all, switches to resolving
					// queued damage one unit at a time.
					if (bestCost >= 6)
					{
						inputLocked = true;
					} else
					{
						inputLocked = false;
					}
					if (inputLocked)
					{
						if (activeSlot == -1)
						{
							activeSlot = firstEntity;
						}
						if ((entityList[activeSlot].flags & 24) == 0 && entityList[activeSlot].type == 1 && entityList[activeSlot].params[9] > 0 && !entityList[activeSlot].isDead())
						{
							// slotTimer 0 means this unit has not started. Its queued damage
							// (params[9]) lands after 5 frames. The cursor moves to the next
							// unit once 10 frames have passed with nothing left to apply.
							if (slotTimer == 0)
							{
								slotTimer = frameNumber;
								entityList[activeSlot].layer = 3;
							} else if (frameNumber - slotTimer > 5)
							{
								// In game type 3, or in mode 1 when (levelNumber - currentWorld) is
								// a multiple of 5, the unit is killed outright instead of losing
								// params[9].
								if (gameVariant == 3 || (levelNumber - currentWorld) % 5 == 0 && gameMode == 1)
								{
									entityList[activeSlot].health = 0;
								} else
								{
									entityList[activeSlot].health -= entityList[activeSlot].params[9];
								}
								if (entityList[activeSlot].health <= 0)
								{
									entityList[activeSlot].health = 0;
								} else if (entityList[activeSlot].stats[17] == 1)
								{
									entityList[activeSlot].stats[17] = 0;
								}
								// The spawned sprite carries the damage amount, so params[9]
								// must be read before it is cleared.
								spawnPopup((byte) 1, entityList[activeSlot].posX >> 16, entityList[activeSlot].posY >> 16).params[0] = entityList[activeSlot].params[9];
								entityList[activeSlot].params[9] = 0;
							}
						} else if (frameNumber - slotTimer > 10)
						{
							if (entityList[activeSlot].action != 15)
							{
								entityList[activeSlot].layer = 2;
							} else
							{
								entityList[activeSlot].layer = 1;
							}
							++activeSlot;
							slotTimer = 0;
						}
						// After the last unit, noneLeft becomes 1 only if no live unit still has
						// queued damage. This gates leaving state 5 below.
						if (activeSlot >= firstEntity + actorCount)
						{
							activeSlot = -1;
							noneLeft = 1;
							for (int unitIndex = firstEntity; unitIndex < firstEntity + actorCount; ++unitIndex)
							{
								if ((entityList[unitIndex].flags & 24) == 0 && entityList[unitIndex].type == 1 && entityList[unitIndex].params[9] > 0 && !entityList[unitIndex].isDead())
								{
									noneLeft = 0;
									break;
								}
							}
						} else
						{
							noneLeft = 0;
						}
					}
					if (bestCost < 200 && bestIndex != 0)
					{
						focusOnUnit(bestIndex);
						focusDelay = 0;
						unitFocused = true;
						idleCounter = 0;
					} else if (++idleCounter >= 10 && noneLeft != 0 && !levelComplete)
					{
						if (active && gameMode != 0 && gameMode != 2)
						{
							lastTick = Input.currentTime();
							setSubState(16);
						} else
						{
							setSubState(9);
						}
					}
				}
			break;
			case 6:
				if (atEdge && fallingCrate != null)
				{
					fallingCrate.flags &= ~8;
				}
				// 65536 is one pixel in 16.16, so the goal is one pixel below the falling crate's
				// current position.
				boolean arrived = fallingCrate != null && fallingCrate.moveToward(placementProbe, fallingCrate.posX, fallingCrate.posY + 65536);
				if (fallingCrate != null && arrived)
				{
					fallingCrate = null;
					if (actionsUsed > 0)
					{
						resumeTimedState();
						setSubState(2);
					} else
					{
						setSubState(1);
					}
				}
			break;
			case 7:
				if (Input.pressed(4112) && gameState == 7)
				{
					setSubState(defaultState);
				}
			break;
			case 9:
				if (!fullRedraw && !trainingMode && !endRequested)
				{
					// The previous targets become the starting values, and the new targets are the
					// summed health of live units per side, indexed by stats[3] (0..4).
					System.arraycopy(barTargets, 0, barValues, 0, 5);
					fillIntArray(barTargets, 0);
					for (int unitIndex = firstEntity; unitIndex < firstEntity + actorCount; ++unitIndex)
					{
						if (entityList[unitIndex].type == 1 && !entityList[unitIndex].isDead())
						{
							barTargets[entityList[unitIndex].stats[3]] += entityList[unitIndex].health;
						}
					}
					fullRedraw = true;
					for (int index = 0; index < 5; ++index)
					{
						// Each bar eases from its old total toward the new one in steps of 1/20 of
						// the gap, plus 2 in the step's sign so a step is never zero. Example: 100
						// down to 40 gives 60 / 20 = 3, plus 2 makes 5. A zero gap still yields
						// -2.
						barSteps[index] = (barValues[index] - barTargets[index]) / 20;
						barSteps[index] = barSteps[index] + ((barSteps[index] > 0 ? 1 : -1) << 1);
					}
					deadlineMs = Input.currentTime();
				}
				if (Input.currentTime() - deadlineMs > 2000)
				{
					fullRedraw = false;
				}
				if (trainingMode && (tryEndRound() || fullRedraw))
				{
					break;
				}
				if (player != null && actionsUsed < player.actionLimit() && nextTurnTimeLeft > 0 && player.type == 1 && player.params[9] == 0 && !player.isDead() && entityFlags[player.index] == 1)
				{
					if (!tryEndRound())
					{
						resumeTimedState();
						setSubState(2);
					}
				} else
				{
					setSubState(10);
					finishMove();
				}
			break;
			case 10:
				if (updateCountdown())
				{
					System.gc();
					finishMove();
					if (Input.currentTime() - deadlineMs > 2000)
					{
						tryEndRound();
					}
				}
			break;
			case 11:
				if (atEdge && stateTicks > 0)
				{
					setSubState(2);
				}
			break;
			case 12:
				if (stateTicks > 120)
				{
					setState(9);
				}
			break;
			case 14:
				if (trainingMode)
				{
					canContinue = false;
					enemyIntroShown = true;
				}
				if (canContinue)
				{
					Actor actor = null;
					if (activeWidgetIndex != -1)
					{
						actor = entityList[activeWidgetIndex];
					}
					if (actor != null)
					{
						actor.advanceAnimation();
					}
					if (Input.pressed(4112))
					{
						canContinue = false;
					}
					return;
				}
				scrollTiles();
				if (firstFrame)
				{
					// redraw the dirty rectangle into the wrapping tile buffer, split at its seams
					firstFrame = false;
					int left = selectionRect[0];
					int top = selectionRect[1];
					int width = selectionRect[2] - selectionRect[0];
					int height = selectionRect[3] - selectionRect[1];
					int startX = left;
					int startY = top;
					int right = left + width;
					int bottom = top + height;
					int mapLeft = cameraTileX << 5;
					int mapTop = cameraTileY << 5;
					int offX = bufferOffsetX << 5;
					int offY = bufferOffsetY << 5;
					int mapPixelW = MAP_WIDTH;
					int mapPixelH = MAP_HEIGHT;
					if (left < mapLeft)
					{
						startX = mapLeft;
					}
					if (right > mapLeft + mapPixelW)
					{
						right = mapLeft + mapPixelW;
					}
					if (right - startX > 0)
					{
						int seamX;
						int seamY;
						int wrapX;
						int wrapY;
						int wrapStartX;
						int wrapStartY;
						int spanW;
						int spanH;
						int firstW;
						int secondW;
						int firstH;
						int secondH;
						if (top < mapTop)
						{
							startY = mapTop;
						}
						if (bottom > mapTop + mapPixelH)
						{
							bottom = mapTop + mapPixelH;
						}
						if (bottom - startY > 0)
						{
							if ((wrapX = (seamX = startX + offX - mapLeft) - mapPixelW) < 0)
							{
								wrapX = 0;
							}
							spanW = right - startX;
							if ((firstW = mapPixelW - seamX) > spanW)
							{
								firstW = spanW;
							}
							if ((secondW = spanW - firstW) > spanW)
							{
								secondW = spanW;
							}
							wrapStartX = startX + spanW - secondW;
							if ((wrapY = (seamY = startY + offY - mapTop) - mapPixelH) < 0)
							{
								wrapY = 0;
							}
							spanH = bottom - startY;
							if ((firstH = mapPixelH - seamY) > spanH)
							{
								firstH = spanH;
							}
							if ((secondH = spanH - firstH) > spanH)
							{
								secondH = spanH;
							}
							wrapStartY = startY + spanH - secondH;
							if (firstW > 0)
							{
								if (firstH > 0)
								{
									drawTilesClipped(seamX, seamY, firstW, firstH, startX, startY, false);
								}
								if (secondH > 0)
								{
									drawTilesClipped(seamX, wrapY, firstW, secondH, startX, wrapStartY, false);
								}
							}
							if (secondW > 0)
							{
								if (firstH > 0)
								{
									drawTilesClipped(wrapX, seamY, secondW, firstH, wrapStartX, startY, false);
								}
								if (secondH > 0)
								{
									drawTilesClipped(wrapX, wrapY, secondW, secondH, wrapStartX, wrapStartY, false);
								}
							}
						}
					}
					int[] rect;
					(rect = selectionRect)[0] = 1024;
					rect[1] = 1024;
					rect[2] = (-1024);
					rect[3] = (-1024);
				}
				if (Input.pressed(528464) || trainingMode)
				{
					for (int unitIndex = firstEntity; unitIndex < firstEntity + actorCount; ++unitIndex)
					{
						if ((entityList[unitIndex].flags & 24) == 16)
						{
							entityList[unitIndex].flags &= ~0x10;
						}
					}
					maxScrollSpeed = 18;
					player = entityList[firstEntity];
					beginTurn();
				} else
				{
					for (int unitIndex = firstEntity; unitIndex < firstEntity + actorCount; ++unitIndex)
					{
						Actor actor;
						if (entityFlags[unitIndex] == 1 && (actor = entityList[unitIndex]) != null && actor.type == 1)
						{
							if (unitIndex == activeWidgetIndex && (actor.flags & 24) == 16)
							{
								if (actor.isInView() && actor.stats[20] == 0)
								{
									actor.stats[20] = 6;
								}
							}
							// stats[20] is a frame countdown set to 6. When it reaches 1, the
							// highlight flag is cleared, animation 43 starts, and -1 marks it
							// done.
							if (actor.stats[20] > 1)
							{
								--actor.stats[20];
							} else if (actor.stats[20] == 1)
							{
								actor.flags &= ~0x10;
								actor.setAnimation(43);
								actor.stats[20] = -1;
							}
						}
					}
					if (!busy && (activeWidgetIndex == -1 || atEdge))
					{
						int maxD = 0;
						if (activeWidgetIndex != -1)
						{
							Actor actor;
							maxD = (actor = entityList[activeWidgetIndex]).posX;
							// In mode 1, a unit's details are shown once per enemyData[..][10]
							// kind. The bit in enemyIntroWorlds records that the kind was already shown.
							if (gameMode == 1 && !enemyIntroShown && actor.stats[3] != 0 && levelRow != -1 && (enemyIntroWorlds & 1 << enemyData[levelRow][10]) == 0)
							{
								canContinue = true;
								enemyIntroShown = true;
								enemyIntroWorlds |= 1 << enemyData[levelRow][10];
								return;
							}
						}
						int bestUnit = -1;
						for (int unitIndex = firstEntity; unitIndex < firstEntity + actorCount; ++unitIndex)
						{
							Actor actor;
							// Picks the unit with the smallest posX still right of the focused
							// unit (or right of 0 when none is focused). This walks the units left
							// to right.
							if (entityFlags[unitIndex] != 1 || !((actor = entityList[unitIndex]).posX > maxD) || (bestUnit != -1 && actor.posX - maxD >= entityList[bestUnit].posX - maxD))
							{
								continue;
							}
							bestUnit = unitIndex;
						}
						Actor actor = null;
						if (activeWidgetIndex != -1)
						{
							actor = entityList[activeWidgetIndex];
						}
						if (bestUnit != -1)
						{
							if (actor == null || (actor.animation != 43 || actor.animationFinished()) && (actor.flags & 0x10) == 0)
							{
								focusOnUnit(bestUnit);
							}
						} else
						{
							activeWidgetIndex = -1;
							atEdge = false;
							busy = true;
						}
					}
					if (busy)
					{
						setScrollTarget(mapWidth - gridOriginX - viewWidth / 2, gridOriginY + (mapHeight - gridOriginY - bottomMargin - viewHeight) / 2);
					}
					updateInput();
					if (busy)
					{
						atEdge = true;
					}
					if (busy && atEdge)
					{
						maxScrollSpeed = 18;
						beginTurn();
						runSlotStep(1);
					}
				}
			// Returns instead of breaking, so state 14 skips the shared input, camera and
			// turn-timer steps below. The other early returns in this method do the same.
			return;
			case 15:
				if (Input.pressed(4112) && !tryEndRound())
				{
					startEvent();
				}
			break;
			case 16:
				if (currentWorld == -1)
				{
				    setSubState(9);
				    break;
				} else
				{
					if (redrawAll)
					{
						switch (levelType)
						{
							case 1:
								// Story message ids are laid out four per world. Example: world 2
								// queues 169 + 8 = 177.
								queueMessage(169 + (currentWorld << 2));
							break;
							case 2:
								queueMessage(172 + (currentWorld << 2));
							break;
						}
					} else
					{
						switch (levelType)
						{
							case 0:
								queueMessage(171 + (currentWorld << 2));
							break;
							case 1:
								queueMessage(170 + (currentWorld << 2));
							break;
							case 2:
								queueMessage(172 + (currentWorld << 2));
							break;
						}
					}
				}
				// The queued action state ends after messageDelay milliseconds (2500 by default).
				if (Input.currentTime() - lastTick > messageDelay)
				{
				    setSubState(9);
				}
			break;
		}
		updateInput();
		// While the weapon icon shows, it rises by 5 pixels per tick up to WEAPON_ICON_Y. After
		// 6000 ms without events it sinks back, and reaching WEAPON_ICON_HIDDEN_Y hides it.
		if (weaponIconShown)
		{
			if (Input.currentTime() - lastEventTime > 6000)
			{
				if ((weaponIconY += 5) > WEAPON_ICON_HIDDEN_Y)
				{
					weaponIconY = WEAPON_ICON_HIDDEN_Y;
					weaponIconShown = false;
				}
			} else if ((weaponIconY -= 5) < WEAPON_ICON_Y)
			{
				weaponIconY = WEAPON_ICON_Y;
			}
		}
		if (trainingMode)
		{
			endRequested = true;
		}
		if (finished != 0)
		{
			if (!levelComplete || endRequested)
			{
				if (!endRequested)
				{
					// Turn time is measured from stateStartTime. pauseOffset adds back paused
					// time. Game type 1 in mode 2 uses a fixed 16000 ms turn instead of
					// turnDuration.
					if (gameVariant == 1 && gameMode == 2)
					{
						nextTurnTimeLeft = stateStartTime + 16000L - Input.currentTime() + pauseOffset;
					} else
					{
						nextTurnTimeLeft = stateStartTime + turnDuration - Input.currentTime() + pauseOffset;
					}
					// Under 6000 ms left, the low-time counter is raised once per window, since
					// bit 1 of cameraOffset then blocks repeats.
					if (nextTurnTimeLeft < 6000 && (cameraOffset & 1) == 0)
					{
						incrementCount(1);
					}
					if (nextTurnTimeLeft <= 0 && (gameState == 2 || gameState == 4 || gameState == 3))
					{
						setSubState(5);
						if (player != null && player.action == 2)
						{
							player.setAction((byte) 1);
						}
					}
				}
			} else if (((Input.currentTime() - (exitTime + pauseOffset) > pauseThreshold ? 1 : 0) | (attacking ? 1 : 0)) != 0 && !unitFocused)
			{
				levelComplete = false;
				setTimerState(0);
			}
		}
		// cameraOffset is cleared 50 frames after the last turn tick.
		if (frameNumber - lastTurnTick > 50)
		{
			cameraOffset = 0;
		}
		if (Input.pressed(32) && activeMode != 19 && !Actor.menuLocked)
		{
			setState(5);
			enterMenu(6);
		}
    }

/**
 * Game screen logic: turn order, unit selection, HUD drawing and bonus tracking.
 */

    /** Marks one of the 27 bonus flags as collected and unlocks the reward once all are set. */
    public static void addBonusBit(int flag) {
        // Flags are collected only in training and only until reward 7 is completed.
        if (trainingMode && !isCompleted(7)) {
            switch (flag) {
                // Flag n sets bit n (1 << n). Values outside 0..26 change nothing.
                case 0: bonusBits |= 1; break;
                case 1: bonusBits |= 2; break;
                case 2: bonusBits |= 4; break;
                case 3: bonusBits |= 8; break;
                case 4: bonusBits |= 16; break;
                case 5: bonusBits |= 32; break;
                case 6: bonusBits |= 64; break;
                case 7: bonusBits |= 128; break;
                case 8: bonusBits |= 256; break;
                case 9: bonusBits |= 512; break;
                case 10: bonusBits |= 1024; break;
                case 11: bonusBits |= 2048; break;
                case 12: bonusBits |= 4096; break;
                case 13: bonusBits |= 8192; break;
                case 14: bonusBits |= 16384; break;
                case 15: bonusBits |= 32768; break;
                case 16: bonusBits |= 65536; break;
                case 17: bonusBits |= 131072; break;
                case 18: bonusBits |= 262144; break;
                case 19: bonusBits |= 524288; break;
                case 20: bonusBits |= 1048576; break;
                case 21: bonusBits |= 2097152; break;
                case 22: bonusBits |= 4194304; break;
                case 23: bonusBits |= 8388608; break;
                case 24: bonusBits |= 16777216; break;
                case 25: bonusBits |= 33554432; break;
                case 26: bonusBits |= 67108864; break;
                default: {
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
        if (player != null && player.index == currentUnitIndex && player.stats[12] != 0) {
            Actor.hideAimLine();
            switch (player.action) {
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
                    // Action 4 never calls performAction. In gameState 2 this key sets bit 0x20 in
                    // Actor.globalFlags.
                    if (gameState == 2 && Input.pressed(4112)) {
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
        // Once only one side or no side is left outside training, the move is not closed here.
        if (getSingleTeam() != -1 && !trainingMode) {
            return;
        }

        // While unit countdowns are still pending the move stays open, and a later call has to
        // finish it.
        if (!updateCountdown()) {
            return;
        }

        // An end request switches to gameState 2 and leaves the turn state untouched.
        if (endRequested) {
            if (gameState != 2) setSubState(2);
            return;
        }

        setTimerState(2);
        // remember the team that just moved
        if ((lastSelected = player.stats[3]) != 0 || hotSeatMode != 0) {
            pageCount = lastSelected;
        }
        // remember the unit index per team to continue from it next time
        tabCounts[lastSelected] = currentUnitIndex;

        Actor.targeting = false;
        player.stats[15] = 0;

        if (Actor.targetMarker != null) {
            removeSprite(Actor.targetMarker.index);
            Actor.targetMarker = null;
        }

        if (gameState != 2) setSubState(2);

        if (player != null && player.type == 1 && !player.isDead()) {
            Actor.hideAimLine();
            player.stats[15] = -1;
            player.setAction((byte) 7);
        }
        // With no selection, updateActiveUnit lets no unit act until the next turn is set up.
        currentUnitIndex = -1;
        setTimerState(0);
        Actor.turnInProgress = false;
    }

    static boolean isSelectionActive() {
        if (hotSeatMode != 58 && hotSeatMode != 61 && !trainingMode) {
            return false;
        }
        return true;
    }

    /** Pick the next alive unit to act and begin that turn's input flow. */
    private static void beginTurn() {
        Actor.turnInProgress = false;
        active = false;
        actionsUsed = 0;

        if (player != null) {
            player.stats[15] = -1;
            player.stats[21] = 0;
            if (player.action == 25) {
                player.params[7] = 0;
                player.setAction((byte) 7);
                Actor.hideAimLine();
            }
        }

        levelComplete = false;
        inputLocked = false;
        windSpeed = 0;

        for (int e = firstEntity; e < firstEntity + actorCount; e++) {
            Actor actor;
            if (entityFlags[e] == 1 && (actor = entityList[e]).type == 1) {
                actor.stats[19] = 0;
            }
        }

        resetUnitFlags();

        // Turn selection stops once only one side or no side is left, except in training.
        if (getSingleTeam() != -1 && !trainingMode) return;

        // pick the next team that still has units
        int firstTeam = 1;
        // With hotSeatMode 0 the wrap skips team 0, so the scan below only looks at other teams.
        if (hotSeatMode != 0) firstTeam = 0;

        // With hotSeatMode 0, team 0 moves after every other team: after team 0 the next team with
        // units after pageCount plays, and after any other team it is team 0 again. With a
        // nonzero hotSeatMode all teams rotate in turn. For example, pageCount 2 gives 3.
        if (lastSelected == 0 || hotSeatMode != 0) {
            selectedPage = pageCount + 1;
            if (selectedPage >= 5) selectedPage = firstTeam;

            if (!trainingMode) {
                // At least one team reachable in this wrap range must have a positive tabStates
                // entry, or this loop never ends.
                while (tabStates[selectedPage] <= 0) {
                    selectedPage++;
                    if (selectedPage >= 5) selectedPage = firstTeam;
                }
            } else {
                selectedPage = 0;
            }
        } else {
            selectedPage = 0;
        }

        // resume round-robin within the team from the remembered unit
        int next = tabCounts[selectedPage];
        // Starts one past the unit this team moved last and wraps within
        // firstEntity..firstEntity+actorCount-1, so units take turns in order. The team needs at
        // least one active, living type-1 unit, or this loop never ends.
        do {
            next++;

            if (next < firstEntity) next = firstEntity;
            if (next > firstEntity + actorCount - 1) next = firstEntity;
        } while (entityList[next].type != 1 || entityList[next].isDead() || entityList[next].stats[3] != selectedPage
                || (entityList[next].flags & 0x18) != 0);
        currentUnitIndex = next;

        // This must run before player is replaced below, because it resets the action of the unit
        // that just finished, not the new one.
        if (player != null && player.type == 1 && !player.isDead() && (player.action == 45 || player.action == 8
                || player.action == 44 || player.action == 2 || player.action == 3 || player.action == 39
                || player.action == 4 || player.action == 5 || player.action == 38 || player.action == 27
                || player.action == 41 || player.action == 40 || player.action == 17)) {
            Actor.hideAimLine();
            player.setAction((byte) 1);
        }

        player = entityList[currentUnitIndex];
        // Resetting all units' layer happens earlier in resetUnitFlags, so the acting unit's
        // 3 is not overwritten.
        player.layer = 3;
        player.stats[9] = 0;
        player.selected = true;
        player.highlighted = true;
        levelComplete = false;
        attacking = false;
        moved = false;

        prepareTurn();
        randomizeWind();
        setTimerState(0);

        // && binds tighter than ||. The move phase starts at once unless hotSeatMode is 58 or 61
        // and moveCount is positive; in that case gameState 15 comes first.
        if (hotSeatMode != 58 && hotSeatMode != 61 || moveCount <= 0) startEvent();
        else setSubState(15);

        if (gameVariant == 5) {
            player.applyEffect((byte) 3);
        }

        if (!trainingMode) Actor.resetInput();
        if (player.stats[12] == 0) {
            Actor.hideAimLine();
            player.setAction((byte) 1);

            // 45000 ms is a 45 second turn timer.
            nextTurnTimeLeft = 45000L;
            short range;
            // Jitter scales with distance from 80 or 100. aimAccuracyX 90 gives range 10 and
            // randomInRange(5, 10). aimAccuracyX 50 gives range 30 and randomInRange(15, 30).
            if (aimAccuracyX >= 80) {
                range = (short) (100 - aimAccuracyX);
                aimErrorX = randomInRange(range / 2, range);
            } else {
                range = (short) (80 - aimAccuracyX);
                aimErrorX = randomInRange(range / 2, range);
            }
            // Only a positive odd result keeps its sign. Even values, including 0, and negative
            // odd values are negated.
            if (aimErrorX % 2 != 1) aimErrorX = 0 - aimErrorX;

            if (aimAccuracyY >= 80) {
                range = (short) (100 - aimAccuracyY);
                aimErrorY = randomInRange(range / 2, range);
            } else {
                range = (short) (80 - aimAccuracyY);
                aimErrorY = randomInRange(range / 2, range);
            }
            if (aimErrorY % 2 != 1) aimErrorY = 0 - aimErrorY;
        }

        if (player.stats[12] == 1 && gameVariant != 5) {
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
        for (int e = 0; e < spawnPending; e++) {
            if ((entityList[e].flags & 0x18) == 0 && entityList[e].type == 1 && !entityList[e].isDead()) {
                byte teamId = entityList[e].stats[3];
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

    static int getLaunchSpeed(int type) {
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

    static boolean isFuseWeapon(byte type) {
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

        // gauge stage 0..3 and direction from the current wind
        int stage = Math.abs(windSpeed << 2) / 32768;
        // A wind of zero counts as direction -1, so the gauge is drawn flipped and shifted 20
        // pixels.
        int dir = (windSpeed > 0) ? 1 : -1;

        if (frameTicks % (1 << (3 - stage)) == 0) animCounter++;

        int baseY = Constants.HUD_Y;
        if (Actor.windScreenShown) {
            baseY /= 2;
            drawFilledBox(gfx, -1090186718, 0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        }

        int baseX2 = Constants.HUD_X;
        int baseY2 = baseY;
        // A wind of at least maxWind / 10 (3276 by default) draws as stage 1 even though the
        // animation rate above was taken from stage 0.
        if (stage == 0 && Math.abs(windSpeed) >= maxWind / 10) stage = 1;

        int flip = 0, tx2 = 0;
        if (dir != 1) {
            flip = 1;
            tx2 = 20;
        }

        if (stage != 0) {
            int frameCount = mapLayers[6].getFrameCount(stage - 1);
            mapLayers[6].drawFrame(1, baseX2, baseY2, 0);
            mapLayers[6].drawAnimFrame(stage - 1, animCounter % frameCount, baseX2 + tx2, baseY2, flip);
        } else {
            mapLayers[6].drawFrame(1, baseX2, baseY2, 0);
        }

        // While the wind screen shows only the gauge and two key hints are drawn, and the rest of the HUD is
        // skipped.
        if (Actor.windScreenShown) {
            drawButton(gfx, Constants.HUD_X - 20, Constants.HUD_Y / 2, Input.isKeyDown(2052), 0);
            drawButton(gfx, Constants.HUD_X + 40, Constants.HUD_Y / 2, Input.isKeyDown(8200), 1);
            return;
        }

        GraphicsUtil.setFont(buttonFont);
        int iconX2 = Constants.TURN_ICON_X;
        int iconY2 = Constants.TURN_ICON_Y;

        int mX = Constants.TURN_ICON_X;
        int my = weaponIconY + 7;
        int infobarY = barX;

        int iba = 0;

        // the turn icon blinks for a while after a hint
        if ((selectedPage == 0 && !disableInput) || hotSeatMode != 0) {
            iba = 1;
            // For 120 frames after lastHitTick the icon is hidden in 4 of every 8 frames.
            if (frameNumber - lastHitTick < 120 && frameNumber % 8 < 4) {
                iba = 0;
            }
        } else if (selectedPage == 0 && disableInput && levelReady) {
            iba = 1;
        }

        if ((iba != 0) && (rightSoftKey != -1 || trainingMode)) {
            mapLayers[6].drawFrame(3, iconX2, iconY2, 0);
        }

        if (!trainingMode && dialogPanel != null && gameState != 7) {
            drawMessageBox(gfx, dialogPanel, 0, 3, 42, false);
        }

        boolean niuc = hotSeatMode == 58 || hotSeatMode == 61 || selectedPage == 0;

        if (niuc && player != null && !disableInput && (leftSoftKey != -1 || trainingMode)
                && player.stats[12] == 1 && player.stats[12] == 1 && weaponIconShown
                && weaponIconY <= Constants.WEAPON_ICON_MAX_Y) {

            if (player.action == 17) {
                mapLayers[1].drawFrame(81, mX, my, 0);
            } else {
                if (player.stats[15] != -1 && weaponStock[player.stats[3]][player.stats[15]] != 0) {
                    drawCell(gfx, player.stats[15], 4, barY);
                }
            }
        }

        if (leftSoftKey != -1 || trainingMode) {
            mapLayers[6].reset();
            mapLayers[6].drawFrame(0, 22, infobarY, 0);
            infobarY--;
            boolean nl = true;
            if (!trainingMode) {
                GraphicsUtil.setGraphics(gfx);
                int digitCount = -1;

                if (activeWidgetIndex != -1 && (entityList[activeWidgetIndex].type == 11
                        || entityList[activeWidgetIndex].type == 22)) {
                    int infobart = 5000;
                    long timel;
                    if (lastPlayer != null && lastPlayer.stats[2] == 1) infobart = timeLimit;

                    // Seconds left before the fuse. The base is 5000 ms, or timeLimit (25000
                    // by default) when lastPlayer.stats[2] is 1, and pauseOffset pushes the
                    // deadline back by time spent paused.
                    timel = (infobart + entityList[activeWidgetIndex].timer + pauseOffset - Input.currentTime()) / 1000L;
                    digitCount = (int) timel;
                } else if (finished != 0) {
                    if (!levelComplete) digitCount = (int) (nextTurnTimeLeft / 1000L);
                    else digitCount = (int) ((pauseThreshold - (Input.currentTime() - (exitTime + pauseOffset))) / 1000L);
                } else nl = false;

                // Negative or four-digit values are not shown.
                if (nl && (digitCount >= 0 && digitCount <= 999)) {
                    secondaryText.clear();
                    secondaryText.append(digitCount);

                    // below six seconds the number blinks
                    boolean canDraw = false;
                    // Below 6 seconds the number is drawn in 11 of every 20 frames.
                    if (digitCount >= 6) {
                        GraphicsUtil.setFont(buttonFont);
                        canDraw = true;
                    } else if (frameNumber % 20 <= 10) {
                        GraphicsUtil.setFont(buttonFont);
                        canDraw = true;
                    }

                    if (canDraw) drawWrappedText(secondaryText, 18, infobarY + 1, Constants.SCREEN_WIDTH, 10);
                }
            }
        }

        // show the score bar for 2s
        if (fullRedraw && Input.currentTime() - deadlineMs > 2000L) fullRedraw = false;

        if (fullRedraw) {
            drawBorderedBox(gfx, 17512, 20, 0, 90, 36);
            drawOutlineBox(gfx, 0, 20, 0, 90, 36);

            for (int i5 = 0; i5 < activePlayers; i5++) {
                int startX = viewWidth / 2 + 43;
                int startY = 6 + i5 * 9;

                int px = 0;
                // The bar is at most 36 pixels wide when barValues equals barTotal. For example, 50
                // of 100 gives 18 pixels. A positive value that rounds to 0 still draws 1 pixel.
                if (barTotal != 0) px = barValues[i5] * 36 / barTotal;

                if (px == 0) {
                    // This continue also skips the step toward barTargets below for this row.
                    if (barValues[i5] <= 0) continue;
                    px = 1;
                }

                // barValues moves by barSteps each frame toward barTargets and snaps to it when the
                // next step would pass it. The width above was taken before this step.
                if (barValues[i5] > barTargets[i5] + barSteps[i5] && barSteps[i5] > 0)
                    barValues[i5] -= barSteps[i5];
                else if (barValues[i5] < barTargets[i5] + barSteps[i5] && barSteps[i5] < 0)
                    barValues[i5] -= barSteps[i5];
                else barValues[i5] = barTargets[i5];

                // The bar grows leftwards from viewWidth / 2 + 43.
                for (int image2 = 0; image2 < px; image2++) {
                    startX -= 1;

                    // Rows 0, 1 and 2 get their own colors. Any further row uses the first color.
                    int color = 16774175;
                    if (i5 == 1) color = 12072992;
                    else if (i5 == 2) color = 1624312;

                    gfx.setColor(color);
                    gfx.fillRect(startX, startY, 1, 5);
                }

                int si = 0;
                if (gameMode == 1) {
                    switch (i5) {
                        case 0: si = 208; break;
                        case 1: si = 208 + currentWorld + 1; break;
                        case 2: si = 208 + Actor.secondaryType + 1; break;
                        default: {
                        }
                    }
                    GraphicsUtil.setFont(textFont);
                    // - -2 adds 2, so labels start at viewWidth / 2 - 41.
                    drawTextById(si, viewWidth / 2 - 43 - -2, startY, 6);
                } else {
                    GraphicsUtil.setFont(menuFont);
                    primaryText = GraphicsUtil.loadString(6, primaryText);
                    secondaryText.clear();
                    secondaryText.append(primaryText);
                    secondaryText.append(" ");
                    secondaryText.append(i5 + 1);
                    drawWrappedText(secondaryText, viewWidth / 2 - 43 - -2, startY + 3, Constants.SCREEN_WIDTH >> 1, 6);
                }
            }
        }
    }

    /** Draws the left (if any) and right softkey boxes with their labels. */
    private static void drawBattleSoftKeys(Graphics gfx, int code, int extra) {
        GraphicsUtil.setGraphics(gfx);
        Backdrop.setGraphics(gfx);
        GraphicsUtil.setFont(textFont);
        // The left box is drawn only for a nonzero code. The right box always shows code 1011.
        if (code != 0) {
            // The box starts at x -25, so only its right half is on screen.
            drawBorderedBox(gfx, 675960, -25, Constants.SCREEN_HEIGHT - 15, 50, 30);
            drawOutlineBox(gfx, 924224, -25, Constants.SCREEN_HEIGHT - 15, 50, 30);
            int sel;
            // -1 from softKeyIcon means no icon is drawn.
            if ((sel = softKeyIcon(code)) != -1) {
                mapLayers[10].drawFrame(sel, 10, Constants.SOFTKEY_Y, 0);
            }
        }

        GraphicsUtil.setFont(textFont);
        drawBorderedBox(gfx, 675960, Constants.SCREEN_WIDTH - 25, Constants.SCREEN_HEIGHT - 15, 50, 30);
        drawOutlineBox(gfx, 924224, Constants.SCREEN_WIDTH - 25, Constants.SCREEN_HEIGHT - 15, 50, 30);
        int sel;
        if ((sel = softKeyIcon(1011)) != -1) {
            mapLayers[10].drawFrame(sel, Constants.SOFTKEY_RIGHT_X, Constants.SOFTKEY_Y, 0);
        }
    }

    /** Counts down pending unit timers one at a time; returns true once none is left. */
    private static boolean updateCountdown() {
        // When an end is requested, pending countdowns are skipped and reported as done.
        if (endRequested) {
            return true;
        }

        // Handles one unit at a time. The first visit focuses the unit and records the frame. More
        // than 5 frames later its timer drops by one and scanning moves on. scanStart is not
        // reset here, so units before it are not revisited.
        for (int e = scanStart; e < spawnPending; e++) {
            if ((entityList[e].flags & 0x18) == 0 && entityList[e].timer > 0L) {
                if (slotTimer == 0) {
                    focusOnUnit(e);
                    slotTimer = frameNumber;
                    scanStart = e;
                    return false;
                }
                if (frameNumber - slotTimer > 5) {
                    entityList[e].timer -= 1L;
                    slotTimer = 0;

                    // A fuse that reaches zero spawns the effect and removes the unit's sprite
                    // before switching to gameState 5.
                    if (entityList[e].timer == 0L) {
                        Actor.spawnEffect(entityList[e].posX, entityList[e].posY, 0, 0, (byte) 26, true);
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
    static Text getLabel(int e) {
        if (e >= 0 && e < 27) {
            // Indices 0..26 map to text ids 181..207.
            return primaryText = GraphicsUtil.loadString(e + 181, primaryText);
        }
        // The out-of-range result is the shared secondaryText, which drawHud also clears and refills.
        secondaryText.clear();
        return secondaryText;
    }

    /** Ends the round when only one team is left; returns true if it did. */
    private static boolean tryEndRound() {
        // Training, replays and an end already in progress never end the round here.
        if (!trainingMode && !endRequested && !Actor.replaying) {
            // Only a win by team 0 in campaign mode updates progress. Level 3 sets bit 2 of
            // activeMask, because the shift binds looser than the subtraction.
            if ((winningTeam = getSingleTeam()) == 0 && playingCampaign) {
                if (!isSolved(levelNumber)) {
                    activeMask |= 1 << levelNumber - 1;
                    alreadySolved = false;
                } else {
                    alreadySolved = true;
                }

                saveState();
            }

            if (winningTeam != -1) {
                // -2 means no team has units left; any other team id means one side remains.
                if (winningTeam == -2) setState(9);
                else setSubState(12);

                refreshAchievements();
                return true;
            }
            return false;
        }
        return false;
    }

    /** Resets the per-turn flags of all active units before a new turn. */
    private static void resetUnitFlags() {
        for (int e = firstEntity; e < firstEntity + actorCount; e++) {
            Actor actor;
            if (entityFlags[e] == 1 && (actor = entityList[e]).type == 1) {
                actor.selected = false;
                actor.highlighted = false;

                actor.stats[13] = 0;
                actor.stats[14] = 0;
                actor.stats[18] = 0;

                // Action 15 gets 1 move point and every other action 2. beginTurn then gives the
                // acting unit 3.
                if (actor.action != 15) actor.layer = 2;
                else actor.layer = 1;
            }
        }
    }

    /**
     * Picks a random sign and a magnitude up to maxWind. The result is forced to 0 in boss mode,
     * or when it is under a tenth of maxWind (3276 with the default 32768).
     */
    private static void randomizeWind() {
        windSpeed = (nextRandom(2) == 1 ? 1 : -1) * randomBetween(0, maxWind);
        if (bossMode || Math.abs(windSpeed) < maxWind / 10) {
            windSpeed = 0;
        }
    }

    /**
     * Draws one 16x16 map cell. Each cellType selects a sprite, a backdrop and a small dx/dy nudge
     * for that sprite. An unlisted type falls through with sprite 0 of backdrop 1.
     */
    static void drawCell(Graphics target, int cellType, int x, int y) {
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
                target.fillRect(x + 1, y + 1, 16, 16);
                return;
        }
        // Sprites are drawn centred at x+9, y+9 plus the nudge, and clipped to the 16x16 cell at
        // x+1, y+1. The clip is reset to the full screen afterwards, so later drawing is not cut
        // off.
        target.setClip(x + 1, y + 1, 16, 16);
        mapLayers[backdropIndex].drawFrame(spriteId, x + 9 + dx, y + 9 + dy, 0);
        target.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
    }

    /**
     * True only for keys 0, 4, 8, 15, 18 and 22.
     */
    static boolean isDroppableWeapon(byte weapon) {
        if (weapon != 0 && weapon != 18 && weapon != 15 && weapon != 22 && weapon != 4 && weapon != 8) {
            return false;
        }
        return true;
    }

    /**
     * Ends a turn. It either spawns a type-8 actor and enters sub-state 6, or refocuses on
     * currentUnitIndex and enters sub-state 1.
     */
    private static void startEvent() {
        dialogPanel = null;
        dialogTextId = -1;
        int roll = nextRandom(101);
        // Grouping is (crateCount <= 3 and moveCount >= 2 and roll < 50) or gameVariant 2, and
        // then never in trainingMode or at gameVariant 1 or 4. crateCount counts spawns, so outside
        // gameVariant 2 at most four happen.
        if ((crateCount <= 3 && moveCount >= 2 && roll < 50 || gameVariant == 2) && !trainingMode && gameVariant != 1 && gameVariant != 4) {
            Actor actor;
            (actor = allocSprite(8)).type = 8;
            actor.setMode(1);
            actor.reset();
            actor.flags |= 64;
            actor.flags |= 32;
            actor.posX = 0;
            boolean placed = false;
            // Positions are 16.16 fixed point. At least one spot in x 196..572, y 96..224 must
            // pass canPlaceAt, or this loop does not end.
            while (!placed) {
                int x = seededRandomRange(196, 572);
                int y = seededRandomRange(96, 224);
                actor.posX = x << 16;
                actor.posY = y << 16;
                if (actor.canPlaceAt(placementProbe, actor.posX, actor.posY)) {
                    placed = true;
                    // 1441792 is 22 << 16. The random y only serves the placement test, and the
                    // actor always ends at y 22.
                    actor.posY = 1441792;
                }
            }
            focusOnUnit(actor.index);
            actor.type = 8;
            actor.flags |= 64;
            actor.flags |= 32;
            // In game types other than 3 and 4, a 25% roll gives params[0] = -1 with mode 2.
            // Game type 5 gets the same when the roll fails. Otherwise params[0] is a cost picked
            // from moveCostTable.
            if (gameVariant != 4 && gameVariant != 3 && nextRandom(100) < 25) {
                actor.params[0] = -1;
                actor.setMode(2);
            } else if (gameVariant == 5) {
                actor.params[0] = -1;
                actor.setMode(2);
            } else {
                actor.params[0] = moveCostTable[nextRandom(moveCostCount)];
                actor.setMode(1);
            }
            fallingCrate = actor;
            actor.flags |= 8;
            crateCount++;
            setSubState(6);
        } else {
            focusOnUnit(currentUnitIndex);
            setSubState(1);
        }
        // Both branches reset pendingAction2 and count the move.
        pendingAction2 = 0;
        moveCount++;
        // introShown makes the intro message show once. trainingMode always gets 212, and game mode 2 gets
        // 213..218 by gameVariant.
        if (!introShown) {
            introShown = true;
            if (trainingMode) {
                pushMessage(212, -1, 0);
                return;
            }
            if (gameMode == 2) {
                switch (gameVariant) {
                    case 0:
                        pushMessage(213, -1, 0);
                        break;
                    case 1:
                        pushMessage(217, -1, 0);
                        return;
                    case 2:
                        pushMessage(216, -1, 0);
                        return;
                    case 3:
                        pushMessage(214, -1, 0);
                        return;
                    case 4:
                        pushMessage(215, -1, 0);
                        return;
                    case 5:
                        pushMessage(218, -1, 0);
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

    private static void restoreSoftKeys() {
        leftSoftKey = savedLeftSoftKey;
        rightSoftKey = savedRightSoftKey;
    }

    /**
     * inputMask bit 0 is raised only when either value actually changes.
     */
    static void setSoftKeys(int leftSoftKey, int rightSoftKey) {
        if (leftSoftKey == GameCanvas.leftSoftKey && rightSoftKey == GameCanvas.rightSoftKey) {
            return;
        }
        inputMask |= 1;
        GameCanvas.leftSoftKey = leftSoftKey;
        GameCanvas.rightSoftKey = rightSoftKey;
    }

    /**
     * Maps an action code to a frame of mapLayers[10]. -1 means no icon is drawn.
     */
    private static int softKeyIcon(int code) {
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

    private static void drawSoftKeys(Graphics target) {
        // The soft-key hints are not drawn in modes 7, 18 and 19.
        if (activeMode != 7 && activeMode != 18 && activeMode != 19) {
            GraphicsUtil.setGraphics(target);
            Backdrop.setGraphics(target);
            GraphicsUtil.setFont(textFont);
            if (leftSoftKey != -1) {
                drawBorderedBox(target, 0x0A5078, -25, Constants.SCREEN_HEIGHT - 15, 50, 30);
                drawOutlineBox(target, 0x0E1A40, -25, Constants.SCREEN_HEIGHT - 15, 50, 30);
                int mapped;
                if ((mapped = softKeyIcon(leftSoftKey)) != -1) {
                    mapLayers[10].drawFrame(mapped, 10, Constants.SOFTKEY_Y, 0);
                }
            }
            GraphicsUtil.setFont(textFont);
            if (rightSoftKey != -1) {
                drawBorderedBox(target, 0x0A5078, Constants.SCREEN_WIDTH - 25, Constants.SCREEN_HEIGHT - 15, 50, 30);
                drawOutlineBox(target, 0x0E1A40, Constants.SCREEN_WIDTH - 25, Constants.SCREEN_HEIGHT - 15, 50, 30);
                int mapped;
                if ((mapped = softKeyIcon(rightSoftKey)) != -1) {
                    mapLayers[10].drawFrame(mapped, Constants.SOFTKEY_RIGHT_X, Constants.SOFTKEY_Y, 0);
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
        recordPos = 0;
        writeByte((byte) lastSelection);
        writeByte(optionValues[3]);
        writeInt(activeMask);
        for (int index = 0; index < 27; index++) {
            writeInt(GameCanvas.startingStock[index]);
        }
        for (int index = 0; index < 27; index++) {
            writeInt(achievementRewards[index]);
        }
        writeInt(completedMask);
        writeInt(bestBattleDamage);
        writeInt(bestShotDamage);
        writeInt(knockouts);
        writeInt(bonusPending);
        long bits = GameCanvas.bonusBits;
        // Same little-endian order and end guard as readLong.
        if (recordPos + 8 < recordBuffer.length) {
            for (int index = 0; index < 8; index++) {
                recordBuffer[recordPos++] = (byte) (int) (bits & 0xffL);
                bits >>= 8;
            }
        }
        writeInt(bonusLevel);
        writeInt(tipsShown);
        GraphicsUtil.writeRecord(recordBuffer);
    }

    private static void loadState() {
        recordPos = 0;
        // With no record, only these four fields are reset. Everything else keeps its in-memory
        // value.
        if (GraphicsUtil.isRecordEmpty(1)) {
            rewardedLevels = 0;
            completedMask = 0;
            enemyIntroWorlds = 0;
            lastSelection = -1;
            return;
        }
        byte[] saved = GraphicsUtil.readRecord(1);
        try {
            System.out.println("size of _realData is:" + recordBuffer.length);
            System.out.println("size of aux is:" + saved.length);
            System.out.println("new one");
            // If the stored record is longer than recordBuffer, arraycopy throws without copying, and
            // the reads below use whatever recordBuffer already holds.
            System.arraycopy(saved, 0, recordBuffer, 0, saved.length);
            System.out.println("hai");
        } catch (Exception ex) {
            System.out.println("EXCEption in laoduing" + ex);
        }
        lastSelection = readByte();
        optionValues[3] = readByte();
        activeMask = readInt();
        for (int index = 0; index < 27; index++) {
            GameCanvas.startingStock[index] = readInt();
        }
        // These nine entries are forced to -1 on every load, whatever was saved for them.
        GameCanvas.startingStock[0] = -1;
        GameCanvas.startingStock[1] = -1;
        GameCanvas.startingStock[2] = -1;
        GameCanvas.startingStock[3] = -1;
        GameCanvas.startingStock[11] = -1;
        GameCanvas.startingStock[24] = -1;
        GameCanvas.startingStock[25] = -1;
        GameCanvas.startingStock[26] = -1;
        GameCanvas.startingStock[9] = -1;
        for (int index = 0; index < 27; index++) {
            achievementRewards[index] = readInt();
        }
        completedMask = readInt();
        bestBattleDamage = readInt();
        bestShotDamage = readInt();
        knockouts = readInt();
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
        tipsShown = readInt();
    }

    // little-endian, skipped when it would not fit
    private static void writeInt(int value) {
        // Needs at least one byte to spare after the int, so an int can never end exactly at the
        // array end.
        if (recordPos + 4 >= recordBuffer.length) {
            return;
        }
        for (int index = 0; index < 4; index++) {
            recordBuffer[recordPos++] = (byte) value;
            value >>= 8;
        }
    }

    private static void writeByte(byte value) {
        if (recordPos >= recordBuffer.length) {
            return;
        }
        recordBuffer[recordPos++] = value;
    }

    /**
     * Little-endian, matching writeInt. Past the end it returns 0 without advancing.
     */
    private static int readInt() {
        if (recordPos + 4 >= recordBuffer.length) {
            return 0;
        }
        int result = 0;
        for (int index = 0; index < 4; index++) {
            result += (recordBuffer[recordPos++] & 0xff) << (index << 3);
        }
        return result;
    }

    /**
     * Little-endian, matching the loop in saveState. Past the end it returns 0.
     */
    private static long readLong() {
        if (recordPos + 8 >= recordBuffer.length) {
            return 0L;
        }
        long result = 0L;
        for (int index = 0; index < 8; index++) {
            result += (long) (recordBuffer[recordPos++] & 0xff) << (index << 3);
        }
        return result;
    }

    private static byte readByte() {
        if (recordPos >= recordBuffer.length) {
            return 0;
        }
        return recordBuffer[recordPos++];
    }

    /**
     * Only sounds 0 and 1 are accepted. 0 loops forever (-1) and 1 plays once, using player ids 36
     * and 37.
     */
    static void playSound(int sound) {
        if (soundPlayer.isEnabled() && sound >= 0 && sound < 2) {
            soundPlayer.setLoop(sound == 0 ? -1 : 1);
            soundPlayer.play(sound + 36);
            return;
        }
    }

    public static void stopSound() {
        soundPlayer.stop();
    }

    public static void startVibration(int ms) {
        // Vibrates only while option 3 is 0, the value saved as optionValues[3], and only for a
        // length above 0.
        if (optionValues[3] == 0 && ms > 0) {
            soundPlayer.vibrate(ms);
            return;
        }
    }

    /**
     * Step 0 pops the message stack, where messageTop is the top index and -1 means empty,
     * and shows the next entry. Step 1 clears the dialog.
     */
    private static void runSlotStep(int step) {
        switch (step) {
            case 0: {
                if (messageTop < 0) {
                    messageTextId = -1;
                    shownMessage = null;
                    return;
                }
                if (--messageTop >= 0) {
                    if ((messageTextId = messageStack[messageTop]) != -1) {
                        shownMessage = messageText = GraphicsUtil.loadString(messageTextId, messageText);
                        return;
                    }
                    break;
                }
                messageTextId = -1;
                shownMessage = null;
                return;
            }
            case 1: {
                dialogPanel = null;
                lastInputTime = 0L;
                dialogTextId = -1;
                break;
            }
        }
    }

    /**
     * Not queued in state 7. It is also not queued when the dialog already shows textId, textId+1
     * or textId+2.
     */
    private static void queueMessage(int textId) {
        if (gameState == 7) {
            return;
        }
        boolean found = false;
        for (int offset = 0; offset < 3; offset++) {
            if (dialogTextId == textId + offset) {
                found = true;
                break;
            }
        }
        if (!found) {
            pushMessage(textId, -1, 1);
        }
    }

    /**
     * Mode 0 shows text immediately and pushes it onto messageStack. Mode 1 opens a dialog,
     * optionally followed by a second text.
     */
    private static void pushMessage(int messageTextId, int dialogSuffixId, int mode) {
        switch (mode) {
            case 0: {
                GameCanvas.messageTextId = messageTextId;
                if (messageTextId == -1) {
                    return;
                }
                // overlayBuffer is shared by both modes. Clearing it here also replaces text that
                // dialogPanel or shownMessage may still point to.
                overlayBuffer.clear();
                Text glyph = GraphicsUtil.loadString(messageTextId, null);
                overlayBuffer.append(glyph);
                Text icon = GraphicsUtil.loadString(20, null);
                // Builds "<text>||<text 20>".
                overlayBuffer.append("||");
                overlayBuffer.append(icon);
                shownMessage = overlayBuffer;
                break;
            }
            case 1: {
                lastInputTime = Input.currentTime();
                dialogTextId = messageTextId;
                GameCanvas.dialogSuffixId = dialogSuffixId;
                if (dialogTextId != -1) {
                    if (GameCanvas.dialogSuffixId == -1) {
                        dialogPanel = dialogText = GraphicsUtil.loadString(dialogTextId, dialogText);
                    } else {
                        Text glyph = GraphicsUtil.loadString(dialogTextId, null);
                        Text slotGlyph = GraphicsUtil.loadString(GameCanvas.dialogSuffixId, null);
                        Text merged = glyph.concat(slotGlyph);
                        overlayBuffer.clear();
                        overlayBuffer.append(merged);
                        dialogPanel = overlayBuffer;
                    }
                    // Ids 169..180 show their own text alone, replacing any slot text just built.
                    if (messageTextId >= 169 && messageTextId <= 180) {
                        Text glyph = GraphicsUtil.loadString(messageTextId, null);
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
                // The push has no bounds check here, so messageStack must be large enough for every
                // message queued before the stack is drained.
                messageTop++;
                messageStack[messageTop] = GameCanvas.messageTextId;
                if (gameState != 7) {
                    setSubState(7);
                }
                break;
            }
        }
    }

    /**
     * Each flag bit fires its message once, because tipsShown is saved. This happens only before
     * an end request and on tab 0. Unlisted bits are recorded silently.
     */
    static void setFlag(int flag) {
        if ((tipsShown & flag) == 0 && !endRequested && selectedPage == 0) {
            tipsShown |= flag;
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
                pushMessage(effect, -1, 0);
            }
            return;
        }
    }

    private static void incrementCount(int index) {
        // A bar grows only while it is at 3 or less, so it caps at 4. No increment happens while a
        // dialog or message is showing.
        if (cameraTarget[index] <= 3 && !endRequested && dialogPanel == null && shownMessage == null) {
            cameraOffset |= 1 << index;
            lastTurnTick = frameNumber;
            cameraTarget[index]++;
            return;
        }
    }

    private static void drawMessageBox(Graphics target, Text item, int x, int y, int right, boolean flag) {
        GraphicsUtil.setFont(textFont);
        int textWidth = 0;
        int slotWidth = GameCanvas.viewWidth - 5;
        if (item != null) {
            charBuffer = GraphicsUtil.wrapText(item, charBuffer, slotWidth, (short) 124);
            // This is a box height: the first value from wrapText times the line height, plus 6
            // padding.
            if ((textWidth = charBuffer[0] * GraphicsUtil.lineHeight() + 6) < 0) {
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
            drawWrappedText(item, iconX, right - textWidth / 2, slotWidth, 3);
        }
    }

    /**
     * 6 levels per world, with levels starting at 1. For example, world 1, level 3 gives table row
     * 8 and levelNumber 9.
     */
    private static void loadLevel(int level) {
        int mode = level;
        int index;
        levelNumber = (index = currentWorld * 6 + level - 1) + 1;

        int column;
        for (column = 0; column < 27; column++) {
            // Rows 1..4 are cleared; row 0 is kept.
            for (int row = 1; row < 5; row++) {
                weaponStock[row][column] = 0;
            }
        }
        // trainingMode skips the level table and only sets the tier and the slot.
        if (trainingMode) {
            currentTier = 11;
            selectedSlot = mode;
            lastCellIndex = -1;
        } else {
            firstRewardWeapon = enemyData[index][3];
            firstRewardAmount = enemyData[index][4];
            secondRewardWeapon = enemyData[index][5];
            secondRewardAmount = enemyData[index][6];

            lastCellIndex = -1;

            levelLayout[0] = enemyData[index][7];
            levelLayout[1] = enemyData[index][8];
            levelLayout[2] = enemyData[index][9];

            activeLayout = levelLayout;
            // Column 10 is the world. It also selects the map below, so currentWorld matches it
            // afterwards.
            currentWorld = (byte) enemyData[index][10];

            endRequested = false;
            gameMode = 1;
            levelRow = index;

            playingCampaign = true;

            gameVariant = 0;

            lastTileIndex = enemyData[index][2];

            // the enemies' weapon order depends on the world and on the stage within it
            switch (enemyData[index][10]) {
                case 0:
                    // Levels 1-2, 3-4 and 5-6 share a weapon order. Levels outside 1..6 leave enemyWeapons
                    // unchanged.
                    switch (mode) {
                        case 1:
                        case 2:
                            enemyWeapons = Constants.WORLD0_STAGE1_WEAPONS;
                            break;
                        case 3:
                        case 4:
                            enemyWeapons = Constants.WORLD0_STAGE2_WEAPONS;
                            break;
                        case 5:
                        case 6:
                            enemyWeapons = Constants.WORLD0_STAGE3_WEAPONS;
                            // Only the third stage of a world with a third team sets
                            // secondEnemyWeapons, using another world's order. It is never cleared here,
                            // so an earlier value stays.
                            if (enemyData[index][9] > 0) {
                                secondEnemyWeapons = Constants.WORLD1_STAGE1_WEAPONS;
                            }
                            break;
                    }
                    break;
                case 1:
                    switch (mode) {
                        case 1:
                        case 2:
                            enemyWeapons = Constants.WORLD1_STAGE1_WEAPONS;
                            break;
                        case 3:
                        case 4:
                            enemyWeapons = Constants.WORLD1_STAGE2_WEAPONS;
                            break;
                        case 5:
                        case 6:
                            enemyWeapons = Constants.WORLD1_STAGE3_WEAPONS;
                            if (enemyData[index][9] > 0) {
                                secondEnemyWeapons = Constants.WORLD2_STAGE1_WEAPONS;
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (mode) {
                        case 1:
                        case 2:
                            enemyWeapons = Constants.WORLD2_STAGE1_WEAPONS;
                            break;
                        case 3:
                        case 4:
                            enemyWeapons = Constants.WORLD2_STAGE2_WEAPONS;
                            break;
                        case 5:
                        case 6:
                            enemyWeapons = Constants.WORLD2_STAGE3_WEAPONS;
                            if (enemyData[index][9] > 0) {
                                secondEnemyWeapons = Constants.WORLD1_STAGE3_WEAPONS;
                            }
                            break;
                    }
                    break;
            }

            // From column 15 value v, the range is (100-v)/2..100-v when v >= 80, otherwise
            // (80-v)/2..80-v. For example, v 60 gives 10..20.
            if ((aimAccuracyX = enemyData[index][15]) >= 80) {
                aimErrorX = randomInRange((short) (100 - aimAccuracyX) / 2,
                        (short) (100 - aimAccuracyX));
            } else {
                aimErrorX = randomInRange((short) (80 - aimAccuracyX) / 2,
                        (short) (80 - aimAccuracyX));
            }

            // Only a positive odd result keeps its sign. Even or negative values are negated.
            if (aimErrorX % 2 != 1) {
                aimErrorX = 0 - aimErrorX;
            }

            // Same roll for column 16, only when the level has a third team.
            if (enemyData[index][9] > 0) {
                if ((aimAccuracyY = enemyData[index][16]) >= 80) {
                    aimErrorY = randomInRange((short) (100 - aimAccuracyY) / 2,
                            (short) (100 - aimAccuracyY));
                } else {
                    aimErrorY = randomInRange((short) (80 - aimAccuracyY) / 2,
                            (short) (80 - aimAccuracyY));
                }

                if (aimErrorY % 2 != 1) {
                    aimErrorY = 0 - aimErrorY;
                }
            }

            currentTier = 11;
            selectedSlot = -1;
            Actor.theme = enemyData[index][10];

            if (enemyData[index][9] > 0) {
                Actor.secondaryType = enemyData[index][12];
            } else {
                Actor.secondaryType = -1;
            }
        }
        hotSeatMode = 0;
        setState(6);
    }

/**
 * All state is static, so there is one game screen, and resetAndLoad reinitialises it for each
 * level.
 */

	private static void drawTabPage(int tab, Graphics graphics)
	{
		int count = 0, cursorEnd = 0,
			cursorStart = firstLocked;
		graphics.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
		switch (tab)
		{
		case 0 :
			count = 11;
			cursorEnd = 11;
			break;

		case 1 :
			// Tab 1 pages only through unlocked achievements: cursorStart becomes the first
			// unlocked index and cursorEnd the number unlocked in 0..11.
			cursorStart = -1;
			focusValue = -1;
			count = 11;
			for (int i = 0; i <= 11; i++)
			{
				if (!isUnlocked(i))
					continue;
				if (cursorStart == -1)
					cursorStart = i;
				cursorEnd++;
			}

			break;

		case 2 :
			cursorStart = 7;
			count = 1;
			break;
		}
		Backdrop.setGraphics(graphics);
		GraphicsUtil.setGraphics(graphics);
		drawBackground(graphics);
		drawPanel(graphics, 1, Constants.ACH_PANEL_Y);
		drawWrappedTextById(28, Constants.CENTER_X, 25, Constants.SCREEN_WIDTH, 3, titleFont);
		if (displayCursor > cursorStart)
			drawButton(graphics, 10, Constants.ARROW_Y, Input.isKeyDown(2052), 0);
		int achc = 0;
		// achc < 1 draws one achievement per page, at displayCursor. In tab 1, locked indices are
		// skipped, so the loop moves on to the next unlocked one.
		for (int i = 0; i < count && achc < 1; i++)
		{
			int achi = displayCursor + i;
			switch (tab)
			{
			case 0 :
				switch (achi + 1)
				{
				case 0 :
					drawAchievementRow(130, 115, 0);
					break;

				case 1 :
					drawAchievementRow(131, 116, 1);
					break;

				case 2 :
					drawAchievementRow(134, 119, 2);
					break;

				case 3 :
					drawAchievementRow(135, 120, 3);
					break;

				case 4 :
					drawAchievementRow(136, 121, 4);
					break;

				case 5 :
					drawAchievementRow(137, 122, 5);
					break;

				case 6 :
					drawAchievementRow(138, 123, 6);
					break;

				case 7 :
					drawAchievementRow(140, 125, 7);
					break;

				case 8 :
					drawAchievementRow(141, 126, 8);
					break;

				case 9 :
					drawAchievementRow(142, 127, 9);
					break;

				case 10 :
					drawAchievementRow(143, 128, 10);
					break;

				case 11 :
					drawAchievementRow(144, 129, 11);
					break;

				default:
					break;
				}
				achc++;
				break;

			case 1 :
				if ((firstRewardWeapon != -1 || secondRewardWeapon != -1) && isUnlocked(achi))
				{
					switch (achi)
					{
					case 0 :
						drawAchievementRow(130, 115, 0);
						break;

					case 1 :
						drawAchievementRow(131, 116, 1);
						break;

					case 2 :
						drawAchievementRow(134, 119, 2);
						break;

					case 3 :
						drawAchievementRow(135, 120, 3);
						break;

					case 4 :
						drawAchievementRow(136, 121, 4);
						break;

					case 5 :
						drawAchievementRow(137, 122, 5);
						break;

					case 6 :
						drawAchievementRow(138, 123, 6);
						break;

					case 7 :
						drawAchievementRow(140, 125, 7);
						break;

					case 8 :
						drawAchievementRow(141, 126, 8);
						break;

					case 9 :
						drawAchievementRow(142, 127, 9);
						break;

					case 10 :
						drawAchievementRow(143, 128, 10);
						break;

					case 11 :
						drawAchievementRow(144, 129, 11);
						break;

					default:
						break;
					}
					achc++;
				}
				break;

			case 2 :
				if (isUnlocked(7))
				{
					drawAchievementRow(140, 125, 7);
					achc++;
				}
				break;
			}
		}

		switch (tab)
		{
		case 0 :
			if (displayCursor + 1 < cursorEnd)
				drawButton(graphics, Constants.RIGHT_ARROW_X, Constants.ARROW_Y, Input.isKeyDown(8200), 1);
			break;

		case 1 :
			int accessiblePage = 0;
			// The right arrow appears if any achievement after the cursor, up to 11, is unlocked.
			for (int acc = displayCursor + 1; acc <= 11; acc++)
				if (isUnlocked(acc))
					accessiblePage++;

			if (accessiblePage >= 1)
				drawButton(graphics, Constants.RIGHT_ARROW_X, Constants.ARROW_Y, Input.isKeyDown(8200), 1);
			break;
		}
		drawSoftKeys(graphics);
	}

	private static void drawAchievementRow(int text, int desc, int i)
	{
		int w = Constants.ROW_WIDTH;
		GraphicsUtil.setFont(textFont);
		primaryText = GraphicsUtil.loadString(desc, primaryText);
		charBuffer = GraphicsUtil.wrapText(primaryText, charBuffer, w, (short)124);
		drawWrappedTextById(text, Constants.CENTER_X, Constants.NAME_Y, w, 3, titleFont);
		drawWrappedTextById(desc, Constants.DESC_X, Constants.DESC_Y, w, 17, textFont);
		if (!isCompleted(i))
		{
			int value = i;
			switch (value)
			{
			case 0 :
				int nbAch = 0;
				for (int i2 = 0; i2 < 4; i2++)
				{
					if (isSolved(i2 + 1))
						nbAch++;
				}

				value = nbAch;
				break;

			case 1 :
				nbAch = 0;
				for (int i2 = 0; i2 < 6; i2++)
				{
					if (isSolved(i2 + 1))
						nbAch++;
				}

				value = nbAch;
				break;

			case 2 :
				nbAch = 0;
				for (int i2 = 0; i2 < 4; i2++)
				{
					if (isSolved(i2 + 7))
						nbAch++;
				}

				value = nbAch;
				break;

			case 3 :
				nbAch = 0;
				for (int i2 = 0; i2 < 6; i2++)
				{
					if (isSolved(i2 + 7))
						nbAch++;
				}

				value = nbAch;
				break;

			case 4 :
				nbAch = 0;
				for (int i2 = 0; i2 < 4; i2++)
				{
					if (isSolved(i2 + 13))
						nbAch++;
				}

				value = nbAch;
				break;

			case 5 :
				nbAch = 0;
				for (int i2 = 0; i2 < 6; i2++)
				{
					if (isSolved(i2 + 13))
						nbAch++;
				}

				value = nbAch;
				break;

			case 6 :
				nbAch = 0;
				for (int i2 = 0; i2 < 18; i2++)
				{
					if (isSolved(i2 + 1))
						nbAch++;
				}

				value = nbAch;
				break;

			case 7 :
				value = bonusCount;
				break;

			case 8 :
				value = bestBattleDamage;
				break;

			case 9 :
				value = bestShotDamage;
				break;

			// Achievement 10 falls to default, and idText below stays -1, so no progress line is
			// drawn for it.
			default:
				value = 0;
				break;

			case 11 :
				value = knockouts;
				break;
			}
			int numbeachData = value;
			secondaryText.clear();
			drawTextInFont(secondaryText, Constants.CENTER_X, Constants.PROGRESS_Y, 17, titleFont);
			int idText = -1;
			String t = "/4";
			// Each divisor must match its count above: 4 or 6 levels per group, 18 for all levels,
			// and the 300, 100 and 10 thresholds in refreshAchievements.
			switch (i)
			{
			case 0 :
			case 2 :
			case 4 :
				idText = 148;
				t = "/4";
				break;

			case 1 :
			case 3 :
			case 5 :
				idText = 148;
				t = "/6";
				break;

			case 7 :
				idText = 148;
				t = "/27";
				break;

			case 6 :
				idText = 148;
				t = "/18";
				break;

			case 8 :
				idText = 149;
				t = "/300";
				break;

			case 9 :
				idText = 151;
				t = "/100";
				break;

			case 11 :
				idText = 149;
				t = "/10";
				break;
			}
			if (idText != -1)
			{
				primaryText = GraphicsUtil.loadString(idText, primaryText);
				secondaryText.append(primaryText);
				secondaryText.append(" : ");
				secondaryText.append(numbeachData);
				secondaryText.append(t);
				drawWrappedTextInFont(secondaryText, Constants.CENTER_X, Constants.STATUS_Y, Constants.SCREEN_WIDTH, 3, accentFont);
			}
		} else
		{
			primaryText = GraphicsUtil.loadString(148, primaryText);
			drawWrappedTextInFont(primaryText, Constants.CENTER_X, Constants.STATUS_Y, Constants.SCREEN_WIDTH, 3, highlightFont);
		}
	}

	private static boolean isCompleted(int ach)
	{
		// One bit per achievement; Java masks int shift counts to 5 bits, so ach must be 0..31 or
		// it aliases a lower bit.
		if ((completedMask & 1 << ach) != 0)
			return true;
		return false;
	}

	private static boolean isUnlocked(int ach)
	{
		if ((earnedMask & 1 << ach) != 0)
			return true;
		return false;
	}

	private static void refreshAchievements()
	{
		// These thresholds must match the "/10", "/300" and "/100" divisors shown in
		// drawAchievementRow.
		if (knockouts >= 10)
			unlock(11);
		if (bestBattleDamage >= 300)
			unlock(8);
		if (bestShotDamage >= 100)
			unlock(9);

		if (isSolved(1) && isSolved(2) && isSolved(3) && isSolved(4))
			unlock(0);
		if (isSolved(1) && isSolved(2) && isSolved(3) && isSolved(4) && isSolved(5) && isSolved(6))
			unlock(1);

		if (isSolved(7) && isSolved(8) && isSolved(9) && isSolved(10))
			unlock(2);
		if (isSolved(7) && isSolved(8) && isSolved(9) && isSolved(10) && isSolved(11) && isSolved(12))
			unlock(3);

		if (isSolved(13) && isSolved(14) && isSolved(15) && isSolved(16))
			unlock(4);
		if (isSolved(13) && isSolved(14) && isSolved(15) && isSolved(16) && isSolved(17) && isSolved(18))
			unlock(5);

		if (isSolved(5) && isSolved(6) && isSolved(11) && isSolved(12) && isSolved(17) && isSolved(18))
			unlock(6);

		// State is saved on every call, even when nothing new was unlocked.
		saveState();
	}

	private static boolean unlock(int ach)
	{
		// Already completed achievements are never re-earned; re-earning one that is only earned
		// still returns true.
		if ((completedMask & 1 << ach) == 0)
		{
			earnedMask |= 1 << ach;
			return true;
		}
		return false;
	}

	private static void clearState()
	{
		viewX = 0;
		viewY = 0;
		System.gc();
		clearSprites();
		clearPending = false;
		System.gc();
	}

	private static void resetAndLoad(boolean x, int loadOffset, int level,
		int subLevel)
	{
		int totalOffset = 0;
		startStamp = Input.currentTime();
		// startStamp restarts here so the first elapsed delta in updateInput counts from load
		// time.
		elapsed = 0;
		allLevelsWon = false;
		resetCamera();
		baseTile = -1;
		pendingAction2 = 0;
		firstEntity = -1;
		actorCount = 0;
		collisionOriginX = -1;
		collisionOriginY = 0;
		Actor.counter = 0;
		clearPending = false;
		Actor.busy = false;
		Actor.locked = false;
		Actor.blocked = false;
		lastSelected = 4;
		fillIntArray(tabCounts, 0);
		fillIntArray(tabStates, 0);
		fillIntArray(cameraTarget, 0);
		endRequested = false;
		bossMode = false;
		disableInput = false;
		moveLocked = false;
		initEntities();
		moveCount = 0;
		crateCount = 0;
		// Earned achievements are reset per level, but completedMask is not.
		earnedMask = 0;
		tileBuffer = null;
		System.gc();
		mapWidth = 576; // 18*32
		gridOriginX = 0;
		mapHeight = 128;
		gridOriginY = 0;
		bottomMargin = 0;
		waterLevel = mapHeight - 32;
		maxWind = 32768;
		fullRedraw = false;
		shownMessage = null;
		dialogPanel = null;
		helpShown = false;
		enabled = false;
		canvas.setClip(0, 0, MAP_WIDTH, MAP_HEIGHT);
		if (x)
		{
			int terrainSeed = subLevel;
			int style = level;
			if (level == -1)
				style = nextRandom(4);
			if (terrainSeed == -1)
			{
				randomState = random.nextInt();
				terrainSeed = nextSeededRandom();
			}
			gridOriginX = 0;
			// generate trail
			// Only the low 16 bits of the level number are used, split in base 101: scaleX = num
			// % 101, then scaleY = (num / 101) % 101, so both are 0..100 (e.g. 10213 gives 12
			// and 1).
			int num = terrainSeed & 0xffff;
			scaleX = num % 101;
			num /= 101;
			scaleY = num % 101;
			// randomState is set to the level number before the scale draws below, not left at the
			// value from random.nextInt().
			randomState = terrainSeed;
			styleIndex = style;
			// scales are 16.16 fixed point
			scaleX = (scaleX << 16) / 50 + 32768;
			scaleY = (scaleY << 16) / 50 + 32768;
			// viewOriginX lies in [1.0, 2.0) and viewOriginY in [1.0, 1.5) in 16.16, because the low 16 bits
			// are added to 65536 (viewOriginY's are halved first).
			viewOriginX = 65536 + (nextSeededRandom() & 0xffff);
			viewOriginY = 65536 + (nextSeededRandom() & 0xffff) / 2;
			// generate points
			switch (styleIndex)
			{
			case 0 :
				pointCount = 4;
				// Shift binds looser than * and /, so this is (k * collisionWidth / 16) << 16: k
				// sixteenths of the grid in 16.16. "16 * h / 16 - 1" is the last row, e.g. h = 64
				// gives 63 << 16.
				controlPoints[0][0] = 1 * collisionWidth / 16 << 16;
				controlPoints[0][1] = 16 * collisionHeight / 16 - 1 << 16;
				controlPoints[1][0] = 2 * collisionWidth / 16 << 16;
				controlPoints[1][1] = 6 * collisionHeight / 16 << 16;
				controlPoints[2][0] = 14 * collisionWidth / 16 << 16;
				controlPoints[2][1] = 6 * collisionHeight / 16 << 16;
				controlPoints[3][0] = 15 * collisionWidth / 16 << 16;
				controlPoints[3][1] = 16 * collisionHeight / 16 - 1 << 16;
				break;

			case 1 :
				// Style 1 writes eight points, so controlPoints needs at least eight rows. Styles
				// outside 0..3 leave pointCount and the points from the previous level.
				pointCount = 8;
				controlPoints[0][0] = 1 * collisionWidth / 16 << 16;
				controlPoints[0][1] = 16 * collisionHeight / 16 - 1 << 16;
				controlPoints[1][0] = 2 * collisionWidth / 16 << 16;
				controlPoints[1][1] = 6 * collisionHeight / 16 << 16;
				controlPoints[2][0] = 5 * collisionWidth / 16 << 16;
				controlPoints[2][1] = 6 * collisionHeight / 16 << 16;
				controlPoints[3][0] = 6 * collisionWidth / 16 << 16;
				controlPoints[3][1] = 16 * collisionHeight / 16 << 16;
				controlPoints[4][0] = 10 * collisionWidth / 16 << 16;
				controlPoints[4][1] = 16 * collisionHeight / 16 << 16;
				controlPoints[5][0] = 11 * collisionWidth / 16 << 16;
				controlPoints[5][1] = 6 * collisionHeight / 16 << 16;
				controlPoints[6][0] = 14 * collisionWidth / 16 << 16;
				controlPoints[6][1] = 6 * collisionHeight / 16 << 16;
				controlPoints[7][0] = 15 * collisionWidth / 16 << 16;
				controlPoints[7][1] = 16 * collisionHeight / 16 - 1 << 16;
				break;

			case 2 :
				pointCount = 4;
				controlPoints[0][0] = 1 * collisionWidth / 16 << 16;
				controlPoints[0][1] = 16 * collisionHeight / 16 - 1 << 16;
				controlPoints[1][0] = 2 * collisionWidth / 16 << 16;
				controlPoints[1][1] = 12 * collisionHeight / 16 << 16;
				controlPoints[2][0] = 14 * collisionWidth / 16 << 16;
				controlPoints[2][1] = 12 * collisionHeight / 16 << 16;
				controlPoints[3][0] = 15 * collisionWidth / 16 << 16;
				controlPoints[3][1] = 16 * collisionHeight / 16 - 1 << 16;
				break;

			case 3 :
				pointCount = 5;
				controlPoints[0][0] = 1 * collisionWidth / 16 << 16;
				controlPoints[0][1] = 16 * collisionHeight / 16 - 1 << 16;
				controlPoints[1][0] = 2 * collisionWidth / 16 << 16;
				controlPoints[1][1] = 4 * collisionHeight / 16 << 16;
				controlPoints[2][0] = 8 * collisionWidth / 16 << 16;
				controlPoints[2][1] = 16 * collisionHeight / 16 - 1 << 16;
				controlPoints[3][0] = 14 * collisionWidth / 16 << 16;
				controlPoints[3][1] = 4 * collisionHeight / 16 - 1 << 16;
				controlPoints[4][0] = 15 * collisionWidth / 16 << 16;
				controlPoints[4][1] = 16 * collisionHeight / 16 - 1 << 16;
				break;
			}
			// build trail
			if (styleIndex == 2)
				generateTerrain(styleIndex, Constants.PATH_STEPS);
			else
				generateTerrain(styleIndex, 64);
		} else
		{
			gameVariant = 0;
			int page = loadOffset;
			// The data offset is 39 plus 2 per page, e.g. page 3 reads offset 45; this is kept in
			// defaultOffset, which stays 0 for generated levels.
			totalOffset = 39;
			for (int l = 0; l < page; l++)
				totalOffset += 2;
			pageStarts[page] = 0;
			int dialogOffset = totalOffset;
			totalOffset = dialogOffset;
			enemyTotal = 0;
			try
			{
				DataReader dataReader = null;
				try
				{
					// The inner catch ends reading at the first failure and keeps every entry read
					// up to that point in enemyTotal.
					dataReader = new DataReader(dialogOffset);
					// records: little-endian count, then count pairs of little-endian shorts
					while (dataReader.available() > 0)
					{
						// Little-endian count of the pairs that follow: bytes 03 01 give 3 + 256 =
						// 259.
						int nb = (dataReader.read() & 0xff) + ((dataReader.read() & 0xff) << 8);
						for (int i = 0; i < nb; i++)
						{
							// The (short) cast sign-extends the 16-bit value before it is shifted
							// to 16.16: bytes FE FF give -2, stored as -131072.
							pathPoints[enemyTotal][0] = (short) ((dataReader.read() & 0xff) + ((dataReader.read() & 0xff) << 8)) << 16;
							pathPoints[enemyTotal][1] = (short) ((dataReader.read() & 0xff) + ((dataReader.read() & 0xff) << 8)) << 16;
							enemyTotal++;
						}

					}
				}
				catch (Exception exception)
				{
				}
				dataReader.close();
				DataReader.releaseAll();
				System.gc();
			}
			catch (Exception exception1)
			{
			}
			// collisionBits is cleared before rasterizeSpline fills it for the loaded points.
			fillByteArray(collisionBits, (byte) 0);
			rasterizeSpline();
		}
		defaultOffset = totalOffset;
	}

	private static void updateInput()
	{
		long now = Input.currentTime();
		elapsed += (int) (now - startStamp);
		startStamp = now;
		// An exception in any step skips the remaining steps for this frame.
		try
		{
			// Camera dragging is off only when activeMode is 7 and gameState is 11, 4 or 7;
			// updateCamera, scrollTiles and tickSprites run either way.
			if (activeMode != 7 || gameState != 11 && gameState != 4 && gameState != 7)
				if (viewMode == 2 || viewMode == 0)
				{
					int SIZE_CAMERA = 13;
					if (Input.isKeyDown(2052))
					{
						// Reversing direction drops the opposite drag at once; drag then grows by
						// 7 per frame and is capped at 13: 0, -7, -13.
						if (dragX > 0)
							dragX = 0;
						if ((dragX -= 7) < -SIZE_CAMERA)
							dragX = -SIZE_CAMERA;
					} else
					if (Input.isKeyDown(8200))
					{
						if (dragX < 0)
							dragX = 0;
						if ((dragX += 7) > SIZE_CAMERA)
							dragX = SIZE_CAMERA;
					} else
						dragX = 0;
					if (Input.isKeyDown(513))
					{
						if (dragY > 0)
							dragY = 0;
						if ((dragY -= 7) < -SIZE_CAMERA)
							dragY = -SIZE_CAMERA;
					} else
					if (Input.isKeyDown(32770))
					{
						if (dragY < 0)
							dragY = 0;
						if ((dragY += 7) > SIZE_CAMERA)
							dragY = SIZE_CAMERA;
					} else
						dragY = 0;
					if (dragX > 0)
					{
						// sightX stays in [7, mapWidth - 7], e.g. [7, 569] for mapWidth 576;
						// sightY cannot pass waterLevel - 5.
						if ((sightX += dragX) > mapWidth - 7)
							sightX = mapWidth - 7;
					} else
					if (dragX < 0)
								if ((sightX += dragX) < 7)
									sightX = 7;
					if (dragY > 0)
					{
						if ((sightY += dragY) > waterLevel - 5)
							sightY = waterLevel - 5;
					} else
					if (dragY < 0)
					{
						sightY += dragY;
						int y_min = 37;
						if (activeMode == 7 && (player.stats[15] == 10 || player.stats[15] == 19 || player.stats[15] == 13 || player.stats[15] == 6 || player.stats[15] == 13 || player.stats[15] == 5) || activeMode == 18)
							y_min = 12;
						if (sightY < y_min)
							sightY = y_min;
					}
				}
			updateCamera();
			scrollTiles();
			tickSprites();
		}
		catch (Exception exception) { }
	}

	private static void drawBattleScene(Graphics graphics)
	{
		try
		{
			graphics.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
			// optimizeRendering
			collectVisibleActors();
			// draw
			drawWorld(graphics, true);
		} catch (Exception exception)
		{
		}
	}

	private static void collectVisibleActors()
	{
		// Only the counts are reset; slots past a count keep stale actors from earlier frames.
		fillIntArray(groupSizes, 0);
		for (int a = 0; a < spawnPending; a++)
		{
			if (entityFlags[a] != 1) continue;
			Actor unit = entityList[a];
			int depth = unit.layer;
			// Cull: use BBox
			int tx = viewX - 15;
			int ty = viewY - 15;
			int right = viewWidth + 15 + 15;
			int bottom = viewHeight + 15 + 15;
			// Actor positions are 16.16, so >> 16 gives pixels before the bounds offsets are
			// added.
			int ex = (unit.posX >> 16) + unit.bounds[0];
			int ey = (unit.posY >> 16) + unit.bounds[1];
			int ew = unit.bounds[2] - unit.bounds[0];
			int eh = unit.bounds[3] - unit.bounds[1];
			if (rectsOverlap(tx, ty, right, bottom, ex, ey, ew, eh)
					|| unit == player)
			{
				// unit.layer must be a valid bucket index and each bucket must have room for every
				// visible actor on that layer.
				entityGroups[depth][groupSizes[depth]] = entityList[a];
				groupSizes[depth]++;
			}
		}
	}

   /**
    * With newBattle, units are placed at random from activeLayout; otherwise loadLevelActors supplies
    * them. Health totals, per-team weaponStock rows and tracked ids are rebuilt either way.
    */
   private static void initBattle(boolean newBattle, int level) {
      drawn = true;
      int defaultBase = 0;
      if(!newBattle) {
         defaultBase = defaultOffset;
      }

      placementProbe = allocSprite(7);
      if(newBattle) {
         int[] layout = activeLayout;
         firstEntity = -1;
         int unitIndex = 0;

         // activeLayout[row] is the number of units on team row.
         for(int row = 0; row < layout.length; ++row) {
            for(int col = 0; col < layout[row]; ++col) {
               int countBefore = unitIndex;
               int x = 0;
               int dist = 0;
               Actor unit = allocSprite(1);
               boolean placed = false;

               // Positions are 16.16 fixed point
               while(!placed) {
                  x = seededRandomRange(196, 572);
                  int py = seededRandomRange(96, 224);
                  unit.posX = x << 16;
                  unit.posY = py << 16;
                  // Inside terrain, the ground found must be more than 12 and below waterLevel; in
                  // open air it only has to be below waterLevel. The loop retries with new random
                  // points until this test and the spacing test both pass.
                  if(unit.collidesAt(x << 16, py << 16)) {
                     dist = unit.findGroundY(x, py, true);
                     if(dist > 12 && dist < waterLevel) {
                        placed = true;
                     }
                  } else {
                     dist = unit.findGroundY(x, py, false);
                     if(dist < waterLevel) {
                        placed = true;
                     }
                  }

                  // A spot within 15 pixels on both axes of a unit already placed is rejected.
                  // This assumes allocSprite hands out consecutive indices, since earlier units
                  // are read as entityList[firstEntity .. firstEntity + countBefore).
                  if(placed && firstEntity != -1) {
                     for(int entity = firstEntity; entity < firstEntity + countBefore; ++entity) {
                        int dx = Math.abs((entityList[entity].posX >> 16) - x);
                        int dy = Math.abs((entityList[entity].posY >> 16) - dist);
                        int cheb = dx > dy?dx:dy;
                        if(cheb < 15) {
                           placed = false;
                           break;
                        }
                     }
                  }
               }

               // The unit stands at the found ground height dist, not at the random py.
               unit.setPosition(x << 16, dist << 16);
               if(firstEntity == -1) {
                  firstEntity = unit.index;
               }

               Actor spawned = unit;
               ++unitIndex;
               spawned.setTeam(row);
               spawned.flags |= 16;
               if(gameMode == 1) {
                  // levelRow must be a valid row when gameMode is 1, because its default of -1
                  // would throw. A 1 in column 1 forces health 100 and gameVariant 3.
                  if(enemyData[levelRow][1] == 1) {
                     spawned.health = 100;
                     gameVariant = 3;
                  } else if(spawned.stats[3] == 0) {
                     spawned.health = enemyData[levelRow][1];
                  } else if(spawned.stats[3] == 1) {
                     spawned.health = enemyData[levelRow][13];
                  } else if(spawned.stats[3] == 2) {
                     spawned.health = enemyData[levelRow][14];
                  }
               }

               tabStates[row]++;
            }
         }

         actorCount = unitIndex;
         if(lastTileIndex != 1) {
         }
      } else {
         loadLevelActors(defaultBase + 1);
      }

      DataReader.releaseAll();
      System.gc();
      resetCamera();
      // Totals are summed per stats[3] group over living type-1 units, and barTotal is the
      // largest group total. When endRequested is set, the previous totals are kept.
      if(!endRequested) {
         fillIntArray(barTargets, 0);

         for(int entity = firstEntity; entity < firstEntity + actorCount; ++entity) {
            if(entityList[entity].type == 1 && !entityList[entity].isDead()) {
               if(gameVariant == 1 && gameMode == 2) {
                  entityList[entity].health = 200;
               }

               barTargets[entityList[entity].stats[3]] += entityList[entity].health;
            }
         }

         barTotal = barTargets[0];

         for(int i = 1; i < barTargets.length; ++i) {
            if(barTotal < barTargets[i]) {
               barTotal = barTargets[i];
            }
         }
      }

      levelReady = true;

      int i;
      for(i = 0; i < 27; ++i) {
         weaponStock[0][i] = 0;
      }

      startingStock[0] = -1;
      startingStock[1] = -1;
      startingStock[2] = 2;
      startingStock[3] = -1;
      startingStock[11] = 1;
      startingStock[24] = -1;
      startingStock[25] = -1;
      startingStock[26] = -1;
      startingStock[9] = 3;
      if(gameMode == 0 || gameMode == 2) {
         for(int a = 0; a < 5; ++a) {
            if(gameVariant == 1 && gameMode == 2) {
               for(i = 0; i < 27; ++i) {
                  weaponStock[a][i] = 0;
               }

               weaponStock[a][0] = -1;
               weaponStock[a][1] = -1;
               weaponStock[a][3] = -1;
               weaponStock[a][10] = 4;
               weaponStock[a][24] = -1;
               weaponStock[a][25] = -1;
               weaponStock[a][26] = -1;
            } else if(gameVariant == 4 && gameMode == 2) {
               for(i = 0; i < 27; ++i) {
                  weaponStock[a][i] = 0;
               }

               weaponStock[a][0] = -1;
               weaponStock[a][1] = -1;
               weaponStock[a][3] = -1;
               weaponStock[a][7] = 1;
               weaponStock[a][9] = 3;
               weaponStock[a][10] = 3;
               weaponStock[a][13] = 1;
               weaponStock[a][16] = 3;
               weaponStock[a][21] = 1;
               weaponStock[a][22] = 3;
               weaponStock[a][24] = -1;
               weaponStock[a][25] = -1;
               weaponStock[a][26] = -1;
            } else if(gameVariant == 5 && gameMode == 2) {
               for(i = 0; i < 27; ++i) {
                  weaponStock[a][i] = 0;
               }

               weaponStock[a][3] = -1;
               weaponStock[a][11] = 1;
               weaponStock[a][7] = -1;
               weaponStock[a][16] = 4;
               weaponStock[a][23] = 2;
               weaponStock[a][2] = 2;
               weaponStock[a][10] = 3;
               weaponStock[a][24] = -1;
               weaponStock[a][25] = -1;
               weaponStock[a][26] = -1;
            } else if(gameVariant == 2 && gameMode == 2) {
               for(i = 0; i < 27; ++i) {
                  weaponStock[a][i] = 0;
               }

               weaponStock[a][0] = -1;
               weaponStock[a][2] = -1;
            } else {
               System.arraycopy(startingStock, 0, weaponStock[a], 0, 27);

               for(i = 0; i < 27; ++i) {
                  weaponStock[a][i] += achievementRewards[i];
               }
            }
         }
      } else if(gameMode == 1) {
         if(trainingMode) {
            for(i = 0; i < 27; ++i) {
               weaponStock[0][i] = -1;
            }
         } else {
            System.arraycopy(startingStock, 0, weaponStock[0], 0, 27);

            for(i = 0; i < 27; ++i) {
               weaponStock[0][i] += achievementRewards[i];
            }
         }
      }

      // Slots 24 to 26 are forced to -1 in every row, whatever the mode branch set.
      for(i = 0; i < 5; ++i) {
         weaponStock[i][24] = -1;
         weaponStock[i][25] = -1;
         weaponStock[i][26] = -1;
      }

      activePlayers = 0;

      for(i = 0; i < 5; ++i) {
         if(barTargets[i] != 0) {
            ++activePlayers;
         }
      }

      baseTile = firstEntity;
      i = 0;

      // trackedIds always gets four consecutive ids from firstEntity, however many units exist.
      for(int entity = firstEntity; i < 4; ++entity) {
         Actor.trackedIds[i] = entity;
         ++i;
      }

      for(int slot = 0; slot < 4; ++slot) {
         Constants.scoreTable[slot] = 0;
         Constants.bonusTable[slot] = 0;
      }

   }

   private static void resetCamera() {
      maxScrollSpeed = 18;
      scrollSpeed = 5;
      maxScrollStep = 0;
      atEdge = false;
      sightX = Constants.SCREEN_WIDTH / 2;
      sightY = Constants.SCREEN_HEIGHT / 2;
      viewX = 0;
      viewY = 0;
   }

   private static void setScrollTarget(int x, int y) {
      // Only negative targets are clamped here; mode 1 in updateCamera clamps the far edges.
      targetX = x < 0?0:x;
      targetY = y < 0?0:y;
      // Stores the focus point's offset from the camera so mode 1 can keep it during the scroll.
      sightScreenX = sightX - viewX;
      sightScreenY = sightY - viewY;
      scrollSpeed = 5;
      setCameraMode(1);
   }

   public static void startShake(int kind) {
      shakeStep = 0;
      shaking = true;
      switch(kind) {
      case 8:
      case 19:
      case 21:
         shakeAmpX = 10;
         shakeAmpY = 1;
         return;
      default:
         shakeAmpX = 10;
         shakeAmpY = 5;
         return;
      }
   }

   public static void focusOnUnit(int id) {
      activeWidgetIndex = id;
      scrollSpeed = 5;
      setCameraMode(3);
   }

   static void setCameraMode(int mode) {
      // Setting the current mode returns early, so the cleanup for the outgoing mode runs only on
      // a real change.
      if(viewMode == mode) {
         return;
      }

      switch(viewMode) {
      case 0:
         Actor.cameraLocked = false;
         break;
      case 2:
         // Leaving mode 2 re-derives the focus point from the view centre, so the next mode starts
         // from where the camera actually is.
         sightX = viewX + Constants.SCREEN_WIDTH / 2;
         sightY = viewY + Constants.SCREEN_HEIGHT / 2;
         break;
      case 3:
         activeWidgetIndex = -1;
         break;
      case 4:
         attackMode = false;
         break;
      default:
         break;
      }

      viewMode = mode;
   }

   private static void updateCamera() {
      switch(viewMode) {
      case 0:
         // Mode 0 keeps the focus point sightX/sightY at least 40 pixels inside the view. The
         // assignment inside each condition runs only when the camera has left that margin, and
         // the result is then clamped to the map.
         if(viewX > sightX - 40 && (viewX = sightX - 40) < 0) {
            viewX = 0;
         }

         if(viewX < sightX + 40 - viewWidth && (viewX = sightX + 40 - viewWidth) > mapWidth - viewWidth) {
            viewX = mapWidth - viewWidth;
         }

         if(viewY > sightY - 40 && (viewY = sightY - 40) < 0) {
            viewY = 0;
         }

         if(viewY + viewHeight < sightY + 40 && (viewY = sightY + 40 - viewHeight) > mapHeight - viewHeight) {
            viewY = mapHeight - viewHeight;
         }
         break;
      case 1: {
         int moved = 0;
         // Speed rises by 3 per frame up to maxScrollSpeed; with the values from resetCamera that is 5,
         // 8, 11, 14, 17, then 18.
         if((scrollSpeed += 3) > maxScrollSpeed) {
            scrollSpeed = maxScrollSpeed;
         }

         // Reaching the target or hitting a map edge ends the scroll and hands over to mode 2.
         if(moveCameraTowardTarget()) {
            if(viewX < 0) {
               viewX = 0;
               moved = 1;
            }

            if(viewX > mapWidth - viewWidth) {
               viewX = mapWidth - viewWidth;
               moved = 1;
            }

            if(viewY < 0) {
               viewY = 0;
               moved = 1;
            }

            if(viewY > mapHeight - viewHeight) {
               viewY = mapHeight - viewHeight;
               moved = 1;
            }
         } else {
            if(viewX < 0) {
               viewX = 0;
            }

            if(viewX > mapWidth - viewWidth) {
               viewX = mapWidth - viewWidth;
            }

            if(viewY < 0) {
               viewY = 0;
            }

            if(viewY > mapHeight - viewHeight) {
               viewY = mapHeight - viewHeight;
            }

            moved = 1;
         }

         // Carries the focus point along, so its offset from the camera stays as it was when the
         // scroll began.
         sightX = viewX + sightScreenX;
         sightY = viewY + sightScreenY;
         if(moved != 0) {
            setCameraMode(2);
         }
         break;
      }
      case 2:
         viewX = sightX - (viewWidth >> 1);
         viewY = sightY - (viewHeight >> 1);
         if(viewX < 0) {
            viewX = 0;
         }

         if(viewX > mapWidth - viewWidth) {
            viewX = mapWidth - viewWidth;
         }

         if(viewY < 0) {
            viewY = 0;
         }

         if(viewY > mapHeight - viewHeight) {
            viewY = mapHeight - viewHeight;
         }
         break;
      case 3: {
         Actor target;
         if((target = getSprite(activeWidgetIndex)) != null) {
            if((scrollSpeed += 3) > maxScrollSpeed) {
               scrollSpeed = maxScrollSpeed;
            }

            // The controlled player leads the view by stats[5] * LOOK_AHEAD while in an
            // active state and before the level is complete.
            if(target.type == 1 && target == player && !levelComplete && Actor.isNonJetpackWeapon(target.stats[15])) {
               targetX = (target.posX >> 16) - (viewWidth >> 1) + target.stats[5] * Constants.LOOK_AHEAD;
            } else {
               targetX = (target.posX >> 16) - (viewWidth >> 1);
            }

            targetY = (target.posY >> 16) - (viewHeight >> 1);
            sightScreenX = sightX - viewX;
            sightScreenY = sightY - viewY;
            // The target is clamped before moving, so this mode keeps following and never changes
            // mode by itself.
            if(targetX < 0) {
               targetX = 0;
            }

            if(targetX > mapWidth - viewWidth) {
               targetX = mapWidth - viewWidth;
            }

            if(targetY < 0) {
               targetY = 0;
            }

            if(targetY > mapHeight - viewHeight) {
               targetY = mapHeight - viewHeight;
            }

            moveCameraTowardTarget();
            sightX = viewX + sightScreenX;
            sightY = viewY + sightScreenY;
         }
         break;
      }
      default:
         break;
      }

      if(shaking) {
         if(shakeStep >= 0) {
            shaking = false;
            shakeStep = 0;
         }

         // The sign alternates with shakeStep parity and is negative on even steps.
         int dx = (nextRandom(shakeAmpX) + 2) * (shakeStep % 2 == 1?1:-1);
         int dy = (nextRandom(shakeAmpY) + 2) * (shakeStep % 2 == 1?1:-1);
         viewX += dx;
         viewY += dy;
         ++shakeStep;
      }

   }

   /**
    * Distance here is |dx| + |dy|. The method returns false only when the camera already sat on
    * the target, which also sets atEdge. It returns true when the camera moved, including the
    * final snap once the distance is within scrollSpeed.
    */
   private static boolean moveCameraTowardTarget() {
      int dx = targetX - viewX;
      int dy = targetY - viewY;
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int cheb = absX + absY;
      atEdge = false;
      int maxAbs;
      if(cheb <= 0) {
         viewX = targetX;
         viewY = targetY;
         atEdge = true;
         return false;
      } else if(cheb <= scrollSpeed) {
         viewX = targetX;
         viewY = targetY;
         atEdge = false;
         return true;
      } else {
         // Step in 1/64 pixel units
         maxAbs = absX > absY?absX:absY;
         // * binds before <<, so this is (dx * scrollSpeed) << 6. The longer axis moves
         // scrollSpeed pixels and the other moves in proportion: dx 100, dy 50 and speed 5 give
         // stepX 320 (5 px) and stepY 160 (2.5 px).
         int stepX = (dx * scrollSpeed << 6) / maxAbs;
         int stepY = (dy * scrollSpeed << 6) / maxAbs;
         // A non-zero maxScrollStep caps the summed step at maxScrollStep pixels. resetCamera sets it to
         // 0, which turns the cap off.
         if(maxScrollStep != 0 && (maxAbs = Math.abs(stepX) + Math.abs(stepY)) > maxScrollStep) {
            stepX = (stepX * maxScrollStep << 6) / maxAbs;
            stepY = (stepY * maxScrollStep << 6) / maxAbs;
         }

         // This parses as ((viewX << 6) + stepX) >> 6. The fraction is dropped on every call,
         // and the arithmetic shift rounds toward negative infinity, so a 2.5-pixel step moves 2
         // pixels right but 3 pixels left.
         viewX = (viewX << 6) + stepX >> 6;
         viewY = (viewY << 6) + stepY >> 6;
         return true;
      }
   }

   // The tile buffer wraps around; bufferOffsetX/Y mark where its first column/row currently sits
   private static void scrollTiles() {
      // When drawn is already set a full redraw is due, so incremental scrolling is skipped on
      // both axes.
      if(!drawn) {
         int offset;
         int tiles;
         int overflow;
         // offset is how far the view's left edge sits from the buffer's first map column, in
         // pixels. A negative value means the view has moved left of what the buffer holds.
         if((offset = viewX - (cameraTileX << 5)) < 0) {
            // New columns needed, rounded up: offset -1 or -32 gives 1, and -33 gives 2. Needing a
            // whole buffer's worth or more falls back to the full redraw below.
            if((tiles = (31 - offset) / 32) >= blocksX) {
               drawn = true;
            } else {
               bufferOffsetX -= tiles;
               cameraTileX -= tiles;
               // The new columns straddle the wrap point. With blocksX 9, bufferOffsetX 1 and
               // tiles 3, bufferOffsetX becomes -2 and overflow is 1: one column goes to buffer
               // column 0 and two go to buffer columns 7 and 8.
               if(bufferOffsetX < 0) {
                  if((overflow = tiles + bufferOffsetX) != 0) {
                     redrawColumns(0, overflow, cameraTileX - bufferOffsetX);
                  }

                  // bufferOffsetX is wrapped back into 0..blocksX-1 as the argument is evaluated,
                  // before these columns are drawn.
                  redrawColumns(bufferOffsetX += blocksX, tiles - overflow, cameraTileX);
               } else {
                  redrawColumns(bufferOffsetX, tiles, cameraTileX);
               }
            }
         } else if(offset > MAP_WIDTH - viewWidth) {
            if((tiles = (offset - (MAP_WIDTH - viewWidth) + 31) / 32) >= blocksX) {
               drawn = true;
            } else {
               // A non-negative overflow means the new columns run past the buffer's end. The
               // columns from bufferOffsetX to the end are filled first, then overflow columns
               // from column 0, and bufferOffsetX ends on the wrapped position.
               if((overflow = bufferOffsetX + tiles - blocksX) >= 0) {
                  redrawColumns(bufferOffsetX, blocksX - bufferOffsetX, cameraTileX + blocksX);
                  if(overflow != 0) {
                     redrawColumns(0, overflow, cameraTileX + blocksX + blocksX - bufferOffsetX);
                  }

                  bufferOffsetX = overflow;
               } else {
                  redrawColumns(bufferOffsetX, tiles, cameraTileX + blocksX);
                  bufferOffsetX += tiles;
               }

               cameraTileX += tiles;
            }
         }
      }

      if(!drawn) {
         int offset;
         int tiles;
         int overflow;
         // Same rules as the column pass, applied to rows.
         if((offset = viewY - (cameraTileY << 5)) < 0) {
            if((tiles = (31 - offset) / 32) >= blocksY) {
               drawn = true;
            } else {
               bufferOffsetY -= tiles;
               cameraTileY -= tiles;
               if(bufferOffsetY < 0) {
                  if((overflow = tiles + bufferOffsetY) != 0) {
                     redrawRows(0, overflow, cameraTileY - bufferOffsetY);
                  }

                  redrawRows(bufferOffsetY += blocksY, tiles - overflow, cameraTileY);
               } else {
                  redrawRows(bufferOffsetY, tiles, cameraTileY);
               }
            }
         } else if(offset > MAP_HEIGHT - viewHeight) {
            if((tiles = (offset - (MAP_HEIGHT - viewHeight) + 31) / 32) >= blocksY) {
               drawn = true;
            } else {
               if((overflow = bufferOffsetY + tiles - blocksY) >= 0) {
                  redrawRows(bufferOffsetY, blocksY - bufferOffsetY, cameraTileY + blocksY);
                  if(overflow != 0) {
                     redrawRows(0, overflow, cameraTileY + blocksY + blocksY - bufferOffsetY);
                  }

                  bufferOffsetY = overflow;
               } else {
                  redrawRows(bufferOffsetY, tiles, cameraTileY + blocksY);
                  bufferOffsetY += tiles;
               }

               cameraTileY += tiles;
            }
         }
      }

      // On a full redraw the buffer is realigned so its first tile sits at buffer position 0. The
      // start tile is held at most mapCols - blocksX and mapRows - blocksY, so the buffer never
      // reaches past the map.
      if(drawn) {
         drawn = false;
         if((cameraTileX = viewX / 32) > mapCols - blocksX) {
            cameraTileX = mapCols - blocksX;
         }

         if((cameraTileY = viewY / 32) > mapRows - blocksY) {
            cameraTileY = mapRows - blocksY;
         }

         bufferOffsetX = 0;
         bufferOffsetY = 0;
         drawTiles(0, 0, blocksX, blocksY, cameraTileX, cameraTileY);
      }

   }

   /**
    * While rows are wrapped, buffer rows 0..bufferOffsetY-1 hold map rows from cameraTileY +
    * blocksY - bufferOffsetY, and buffer row bufferOffsetY holds cameraTileY. The strip is
    * therefore drawn in two pieces.
    */
   private static void redrawColumns(int startCol, int colCount, int tileX) {
      if(bufferOffsetY > 0) {
         drawTiles(startCol, 0, colCount, bufferOffsetY, tileX, cameraTileY + blocksY - bufferOffsetY);
         drawTiles(startCol, bufferOffsetY, colCount, blocksY - bufferOffsetY, tileX, cameraTileY);
         return;
      }

      drawTiles(startCol, 0, colCount, blocksY, tileX, cameraTileY);
   }

   /**
    * Row counterpart of redrawColumns: while columns are wrapped, the strip is split at
    * bufferOffsetX.
    */
   private static void redrawRows(int startRow, int rowCount, int tileY) {
      if(bufferOffsetX > 0) {
         drawTiles(0, startRow, bufferOffsetX, rowCount, cameraTileX + blocksX - bufferOffsetX, tileY);
         drawTiles(bufferOffsetX, startRow, blocksX - bufferOffsetX, rowCount, cameraTileX, tileY);
         return;
      }

      drawTiles(0, startRow, blocksX, rowCount, cameraTileX, tileY);
   }

   /**
    * Arguments are in buffer tiles. The clip limits Backdrop.setGraphics to this rectangle before tiles
    * go over it. Map tiles are indexed row-major as tileX + tileY * mapCols.
    */
   private static void drawTiles(int x, int y, int w, int h, int tileX, int tileY) {
      int left = x << 5;
      int top = y << 5;
      int width = w << 5;
      int height = h << 5;
      canvas.setClip(left, top, width, height);
      Backdrop.setGraphics(canvas);
      if(w == 1) {
         int endY = top + height;
         int tileIdx = tileX + tileY * mapCols;

         for(int py = top; py < endY; py += 32) {
            drawTile(tileIdx, left, py);
            tileIdx += mapCols;
         }
         return;
      }

      if(h == 1) {
         int endX = left + width;
         int tileIdx = tileX + tileY * mapCols;

         for(int px = left; px < endX; px += 32) {
            drawTile(tileIdx, px, top);
            ++tileIdx;
         }
         return;
      }

      int endX = left + width;
      int endY = top + height;
      int rowTile = tileX + tileY * mapCols;

      for(int py = top; py < endY; py += 32) {
         int tile = rowTile;

         for(int px = left; px < endX; px += 32) {
            drawTile(tile, px, py);
            ++tile;
         }

         rowTile += mapCols;
      }

   }

   private static void drawTilesClipped(int x, int y, int w, int h, int srcX, int srcY, boolean useClip) {
      // Split large areas into pieces of at most 20480 pixels
      while(w * h > 20480) {
         // A 320x240 area splits into 160x240 and then 160x120 (19200). Each first half is drawn
         // recursively, and the loop keeps the second half, which takes the odd pixel when a side
         // is odd.
         int nextY;
         if(w > h) {
            drawTilesClipped(x, y, w >> 1, h, srcX, srcY, useClip);
            nextY = x + (w >> 1);
            srcX += w >> 1;
            w -= w >> 1;
            x = nextY;
         } else {
            drawTilesClipped(x, y, w, h >> 1, srcX, srcY, useClip);
            nextY = y + (h >> 1);
            srcY += h >> 1;
            h -= h >> 1;
            y = nextY;
         }
      }

      Backdrop.mode = 0;
      Backdrop.setGraphics(canvas);
      int tileCol = srcX / 32;
      int tileOffY = srcY / 32;
      int tileIdx = tileCol + tileOffY * mapCols;
      int startX = (tileCol << 5) - srcX;

      // startY and startX are zero or negative. When srcX is off a 32-pixel boundary the first
      // tile starts left of the area: srcX 40 draws tile column 1 at -8.
      for(int startY = (tileOffY << 5) - srcY; startY < h; startY += 32) {
         int t = tileIdx;

         for(int px = startX; px < w; ++t) {
            drawTile(t, px, startY);
            px += 32;
         }

         tileIdx += mapCols;
      }

      int savedX = viewX;
      int savedY = viewY;
      viewX = srcX;
      viewY = srcY;
      viewX = savedX;
      viewY = savedY;
      Backdrop.mode = 0;
   }

    private static void drawTile(int tile, int x, int y) {
        if (tile < 0) {
            return;
        }
        // E.g. mapCols 10, tile 23 starts at pixel (96, 64).
        int tileX = tile % mapCols << 5;
        int tileY = tile / mapCols << 5;
        // The colour is set for flag 16 tiles too, where the row runs below paint with it.
        if ((tileBuffer[tile] & 8) == 0) {
            int red = 1;
            int green = 142;
            int blue = 254;
            // sky colour shifts with depth below the top of the terrain
            if (tileY >= gridOriginY) {
                // E.g. 64 pixels below the terrain top gives red 97, green 190, blue 248; channels
                // are masked to 8 bits when packed.
                red = 1 + 48 * (tileY - gridOriginY) / 32;
                green = 142 + 24 * (tileY - gridOriginY) / 32;
                blue = 254 + -3 * (tileY - gridOriginY) / 32;
            }
            canvas.setColor((blue & 0xff) + ((green & 0xff) << 8) + ((red & 0xff) << 16));
            if ((tileBuffer[tile] & 0x20) != 0) {
                canvas.fillRect(x, y, 32, 32);
            }
        }
        if (0 < mapLayers[currentLayer].imageCount) {
            if ((tileBuffer[tile] & 8) != 0) {
                Backdrop.mode = 0;
                mapLayers[currentLayer].drawFrame(0, x, y, 0);
                return;
            }
            if ((tileBuffer[tile] & 0x10) != 0) {
                Backdrop.mode = 0;
                mapLayers[currentLayer].drawFrame(0, x, y, 0);
                // paint sky over every run of cleared terrain pixels, row by row
                int runStart = -1;
                int empty = 1;
                int row = 0;
                int pixelY = tileY;
                while (row < 32) {
                    int rowOffset = (pixelY - gridOriginY) * collisionWidth - gridOriginX;
                    int col = 0;
                    int pixelX = tileX;
                    while (col < 32) {
                        int solid;
                        // Pixels outside the terrain rectangle count as empty.
                        if (pixelX < collisionWidth + gridOriginX && pixelY < collisionHeight + gridOriginY && pixelX >= gridOriginX && pixelY >= gridOriginY) {
                            int bit = pixelX + rowOffset;
                            // Terrain bits are row-major, collisionWidth bits per row, lowest bit
                            // first in each byte.
                            if ((collisionBits[bit >> 3] & 1 << (bit & 7)) != 0) {
                                empty = 0;
                                solid = 1;
                            } else {
                                solid = 0;
                            }
                        } else {
                            solid = 0;
                        }
                        // A run opens at an empty column and closes at the next solid one, or at
                        // column 31, which is then included.
                        if (runStart == -1 && solid == 0) {
                            runStart = col;
                        } else if (runStart != -1) {
                            if (solid == 1) {
                                canvas.fillRect(x + runStart, y + row, col - runStart, 1);
                                runStart = -1;
                            } else if (col >= 31) {
                                canvas.fillRect(x + runStart, y + row, col - runStart + 1, 1);
                                runStart = -1;
                            }
                        }
                        col++;
                        pixelX++;
                    }
                    runStart = -1;
                    row++;
                    pixelY++;
                }
                // A tile with no solid pixel left becomes all sky (32), so later draws are a plain
                // fill and applyMask skips it.
                if (empty != 0) {
                    tileBuffer[tile] = 32;
                }
            }
        }
    }

    // Point of the cubic B-spline segment starting at pathPoints[index], t in 16.16 fixed point
    private static int[] splinePoint(int t, int index) {
        int[] weights = new int[4];
        // Products go through long because t * t can reach 2^32.
        int t2 = (int) ((long) t * t >> 16);
        int t3 = (int) ((long) t * t2 >> 16);
        // Uniform cubic B-spline basis times 6 in 16.16; the four weights sum to 6.0 for every t,
        // e.g. 1, 4, 1, 0 at t = 0, hence the division by 6. Needs index + 3 < enemyTotal.
        weights[0] = -t3 + t2 * 3 - t * 3 + 65536;
        weights[1] = t3 * 3 - t2 * 6 + 262144;
        weights[2] = t3 * -3 + t2 * 3 + t * 3 + 65536;
        weights[3] = t3;
        int[] point = new int[2];
        for (int axis = 0; axis < 2; axis++) {
            point[axis] = ((int) ((long) weights[0] * pathPoints[index][axis] >> 16) + (int) ((long) weights[1] * pathPoints[index + 1][axis] >> 16)
                    + (int) ((long) weights[2] * pathPoints[index + 2][axis] >> 16) + (int) ((long) weights[3] * pathPoints[index + 3][axis] >> 16)) / 6;
        }
        return point;
    }

    // Walks the spline outline and toggles one terrain bit per column crossed
    private static void rasterizeSpline() {
        int prevX = 0;
        int prevY = 0;
        int first = 1;
        for (int segment = 0; segment <= enemyTotal - 4; segment++) {
            // 13107 is a fifth of 65536, so each segment is sampled at t = 0, 0.2, ... 0.8; t = 1
            // is the next segment's t = 0. The first sample only seeds the previous point.
            for (int t = 0; t < 65536; t += 13107) {
                int[] point;
                if (first != 0) {
                    first = 0;
                    point = splinePoint(t, segment);
                } else {
                    point = splinePoint(t, segment);
                    int fromX = prevX >> 8;
                    int toX = point[0] >> 8;
                    int toY = point[1] >> 8;
                    int right = toX;
                    int fromY = prevY >> 8;
                    int left = fromX;
                    if (fromX > right) {
                        int swapX = left;
                        left = right;
                        right = swapX;
                        int swapY = fromY;
                        fromY = toY;
                        toY = swapY;
                    }
                    int leftX = left;
                    int rightX = right;
                    // Points are 16.16 pixels, shifted to 24.8 above; (x + 127) >> 8 picks the
                    // first column whose centre lies at or after x, so a segment toggles exactly
                    // the columns whose centres it passes.
                    int firstCol = leftX + 128 - 1 >> 8;
                    int lastCol = rightX + 128 - 1 >> 8;
                    if (firstCol != lastCol) {
                        int fixedFromY = fromY << 8;
                        int fixedToY = toY << 8;
                        // firstCol != lastCol implies rightX > leftX, so this never divides by
                        // zero.
                        int slope = (fixedToY - fixedFromY) / (rightX - leftX);
                        int startY = fixedFromY + slope * ((firstCol << 8) + 128 - leftX);
                        int endY = fixedToY + slope * ((lastCol << 8) + 128 - rightX);
                        // Adding a half before >> 16 rounds the row to nearest.
                        int y = startY + 32768;
                        int count = lastCol - firstCol;
                        int step = (endY - y) / count;
                        while (count-- > 0) {
                            int row = y >> 16;
                            int col = firstCol++;
                            if (row < 0) {
                                row = 0;
                            }
                            // XOR, not set: each column gets one bit flip per crossing of the
                            // outline, and two crossings at the same pixel cancel. Rows above the
                            // terrain top clamp to row 0.
                            setCollisionCell(col, row, (byte) (getCollisionCell(col, row) ^ 1));
                            y += step;
                        }
                    }
                }
                prevX = point[0];
                prevY = point[1];
            }
        }
    }

    static int nextSeededRandom() {
        // int overflow makes the step wrap modulo 2^32; the whole terrain follows from randomState.
        return randomState = randomState * 1664525 + 1013904223;
    }

    static int seededRandomRange(int min, int max) {
        // max must exceed min; equal bounds divide by zero.
        return min + Math.abs(nextSeededRandom()) % (max - min);
    }

    private static void generateTerrain(int level, int minLength) {
        enemyTotal = 0;
        // The first control point is repeated three times and the last four times so the B-spline,
        // which otherwise only approximates its control points, starts and ends on them.
        for (int k = 0; k < 3; k++) {
            pathPoints[enemyTotal][0] = controlPoints[0][0];
            pathPoints[enemyTotal][1] = controlPoints[0][1];
            enemyTotal++;
        }
        int prev = 0;
        for (int next = 1; next < pointCount; next++) {
            // The straight control polyline is drawn first so that midpoint displacement in
            // subdivide can refuse to cross any part of the outline, including segments not yet
            // subdivided.
            traceLine(controlPoints[prev][0], controlPoints[prev][1], controlPoints[next][0], controlPoints[next][1], true, 1);
            prev = next;
        }
        int from = 0;
        for (int to = 1; to < pointCount; to++) {
            subdivide(controlPoints[from][0], controlPoints[from][1], controlPoints[to][0], controlPoints[to][1], minLength, nextSeededRandom(), level);
            from = to;
        }
        for (int k = 0; k < 4; k++) {
            pathPoints[enemyTotal][0] = controlPoints[pointCount - 1][0];
            pathPoints[enemyTotal][1] = controlPoints[pointCount - 1][1];
            enemyTotal++;
        }
        // The lines drawn while subdividing only serve as obstacles for the crossing tests, so the
        // bits are wiped before the smoothed outline is rasterized for real.
        fillByteArray(collisionBits, (byte) 0);
        rasterizeSpline();
    }

    // Draws the line into the terrain bits, or counts the terrain bits it crosses when draw is false
    static int traceLine(int x0, int y0, int x1, int y1, boolean draw, int value) {
        int fromX = x0 >> 8;
        int toX = x1 >> 8;
        int fromY = y0 >> 8;
        int toY = y1 >> 8;
        int result;
        // Steps along the longer axis, one pixel per column or per row, so drawn lines have no
        // gaps.
        if (Math.abs(toX - fromX) >= Math.abs(toY - fromY)) {
            int hits = 0;
            int col = fromX + 128 - 1 >> 8;
            int endCol = toX + 128 - 1 >> 8;
            int total;
            // The result is 0 when both ends fall in the same column, and always 0 in draw mode.
            if (col == endCol) {
                total = 0;
            } else {
                int fixedFromY = fromY << 8;
                int fixedToY = toY << 8;
                int slope = (fixedToY - fixedFromY) / (toX - fromX);
                int startY = fixedFromY + slope * ((col << 8) + 128 - fromX);
                int endY = fixedToY + slope * ((endCol << 8) + 128 - toX);
                int span = endCol - col;
                int rise = endY - startY;
                int steps = Math.abs(span);
                int dir = span < 0 ? -1 : 1;
                int y = startY + 32768;
                int step = rise / steps;
                if (draw) {
                    while (steps-- > 0) {
                        setCollisionCell(col, y >> 16, (byte) value);
                        col += dir;
                        y += step;
                    }
                    total = 0;
                } else {
                    int count = 0;
                    while (steps-- > 0) {
                        int before = count;
                        int row = y >> 16;
                        count += getCollisionCell(col, row);
                        // When a step moves to another row, that row's pixel in the same column is
                        // counted too, so a diagonal cannot slip between two set pixels.
                        if ((y += step) >> 16 != row) {
                            count += getCollisionCell(col, y >> 16);
                        }
                        // firstHitX/Y are written only on a hit, so after a call with no hits they
                        // still hold an earlier result. Hit positions are 16.16.
                        if (count != before) {
                            hits++;
                            lastHitX = col << 16;
                            lastHitY = y;
                            if (hits == 1) {
                                firstHitX = lastHitX;
                                firstHitY = lastHitY;
                            }
                        }
                        col += dir;
                    }
                    total = count;
                }
            }
            result = total;
        } else {
            int hits = 0;
            int row = fromY + 128 - 1 >> 8;
            int endRow = toY + 128 - 1 >> 8;
            int total;
            if (row == endRow) {
                total = 0;
            } else {
                int fixedFromX = fromX << 8;
                int fixedToX = toX << 8;
                int slope = (fixedToX - fixedFromX) / (toY - fromY);
                int startX = fixedFromX + slope * ((row << 8) + 128 - fromY);
                int run = fixedToX + slope * ((endRow << 8) + 128 - toY) - startX;
                int span;
                int steps = Math.abs(span = endRow - row);
                int dir = span < 0 ? -1 : 1;
                int x = startX + 32768;
                int step = run / steps;
                if (draw) {
                    while (steps-- > 0) {
                        setCollisionCell(x >> 16, row, (byte) value);
                        row += dir;
                        x += step;
                    }
                    total = 0;
                } else {
                    int count = 0;
                    while (steps-- > 0) {
                        int before = count;
                        int col = x >> 16;
                        count += getCollisionCell(col, row);
                        if ((x += step) >> 16 != col) {
                            count += getCollisionCell(x >> 16, row);
                        }
                        if (count != before) {
                            hits++;
                            lastHitX = x;
                            lastHitY = row << 16;
                            if (hits == 1) {
                                firstHitX = lastHitX;
                                firstHitY = lastHitY;
                            }
                        }
                        row += dir;
                    }
                    total = count;
                }
            }
            result = total;
        }
        return result;
    }

    // Splits the segment in halves, displacing each midpoint sideways, and records the end points as spline points
    private static void subdivide(int x0, int y0, int x1, int y1, int minLength, int noise, int level) {
        while (true) {
            position[0] = x1 - x0;
            position[1] = y1 - y0;
            int length;
            // Lengths are 16.16; pieces shorter than minLength pixels are not split further.
            if ((length = normalizeVector(position)) >> 16 < minLength) {
                break;
            }
            // Erases this chord before testing the displaced halves, otherwise they would always
            // cross the line they replace; both halves are drawn back in below.
            traceLine(x0, y0, x1, y1, true, 0);
            int midX = x0 + x1 >> 1;
            int midY = y0 + y1 >> 1;
            if (midX >> 16 >= 16 && midY >> 16 >= 16 && midX >> 16 < collisionWidth - 16 && midY >> 16 < collisionHeight - 16) {
                // Displacement grows with length: ratio is length / collisionWidth capped at 1.0,
                // and amplitude interpolates scaleX..scaleY by it, times length. E.g.
                // half the terrain width with 0.1 and 0.3 gives 0.2 * length.
                int ratio = clamp(length / collisionWidth, 65536);
                int amplitude = (int) ((long) (scaleX + (int) ((long) (scaleY - scaleX) * ratio >> 16)) * length >> 16);
                int dx = position[0];
                int dy = position[1];
                // The low 16 bits of noise map to a factor in [-0.5, 0.5); the midpoint moves
                // along (-dy, dx), perpendicular to the segment, scaled per axis.
                int offset = (int) ((long) ((noise & 0xffff) - 32768) * amplitude >> 16);
                midX -= (int) ((long) (int) ((long) dy * offset >> 16) * viewOriginX >> 16);
                midY += (int) ((long) (int) ((long) dx * offset >> 16) * viewOriginY >> 16);
                // A midpoint that leaves the 16-pixel margin, or makes either half cross an
                // already drawn line, falls back to the plain midpoint, so the outline does not
                // cross itself.
                if (midX >> 16 < 16 || midY >> 16 < 16 || midX >> 16 >= collisionWidth - 16 || midY >> 16 >= collisionHeight - 16
                        || traceLine(x0, y0, midX, midY, false, 0) != 0 || traceLine(midX, midY, x1, y1, false, 0) != 0) {
                    midX = x0 + x1 >> 1;
                    midY = y0 + y1 >> 1;
                }
            }
            traceLine(x0, y0, midX, midY, true, 1);
            traceLine(midX, midY, x1, y1, true, 1);
            // Recursing on the first half before looping on the second appends spline points in
            // path order; each call appends only the start of its last piece, the end being the
            // next segment's start.
            subdivide(x0, y0, midX, midY, minLength, (int) (noise * 1664525 + 1013904223L), level);
            // The second half continues with a different multiplier and offset so the halves do
            // not get the same displacement sequence.
            noise = (int) (noise * 1164525 + 1013904223L + 2000000000L);
            y0 = midY;
            x0 = midX;
        }
        // pathPoints needs room for the 3 leading points, one per final piece and the 4 trailing
        // points.
        pathPoints[enemyTotal][0] = x0;
        pathPoints[enemyTotal][1] = y0;
        enemyTotal++;
    }

    static void carveCrater(int x, int y, int radius) {
        int size;
        // Rounds radius up to a multiple of 8: radius 10 uses the 16 mask, a 32 by 32 square
        // centred on (x, y); radius 0 carves nothing and anything above 24 uses the 32 mask.
        switch (size = radius + 7 >> 3 << 3) {
            case 0:
                break;
            case 8:
                applyMask(mask8, x - size, y - size, size << 1, size << 1);
                break;
            case 16:
                applyMask(mask16, x - size, y - size, size << 1, size << 1);
                break;
            case 24:
                applyMask(mask24, x - size, y - size, size << 1, size << 1);
                break;
            default:
                applyMask(mask32, x - 32, y - 32, 64, 64);
                break;
        }
        // Runs on every call, even when nothing was carved.
        for (int index = firstEntity; index < firstEntity + actorCount; index++) {
            if (entityFlags[index] == 1 && entityList[index].type == 1) {
                entityList[index].flags |= 0x400;
            }
        }
    }

    // Fills the mask with set bits and clears a filled circle of the given radius (midpoint circle algorithm)
    private static void buildCircleMask(byte[] mask, int radius) {
        // Set bits keep terrain and cleared bits carve it, since applyMask ANDs the mask in. Rows
        // are stride bytes, e.g. radius 8 gives 1 + 17 / 8 = 3 bytes for 17 pixels, over 2 *
        // radius + 1 rows.
        fillByteArray(mask, (byte) -1);
        int error = 1 - radius;
        int ddx = 1;
        int ddy = radius * -2;
        int dx = 0;
        int dy = radius;
        int center = radius;
        int stride = 1 + ((radius << 1) + 1 >> 3);
        // Bottom, top, right and left extremes of the circle.
        mask[(center >> 3) + (dy + radius) * stride] &= ~(1 << center % 8);
        mask[(center >> 3) + 0] &= ~(1 << center % 8);
        int right = radius + radius;
        mask[(right >> 3) + dy * stride] &= ~(1 << right % 8);
        mask[0 + dy * stride] &= ~1;
        for (int col = 0; col <= radius + radius; col++) {
            mask[(col >> 3) + dy * stride] &= ~(1 << col % 8);
        }
        // Each step clears the four horizontal spans given by the eight symmetric octant points.
        while (dx < dy) {
            if (error >= 0) {
                dy--;
                ddy += 2;
                error += ddy;
            }
            dx++;
            ddx += 2;
            error += ddx;
            for (int col = radius - dx; col <= radius + dx; col++) {
                mask[(col >> 3) + (radius + dy) * stride] &= ~(1 << col % 8);
            }
            for (int col = radius - dx; col <= radius + dx; col++) {
                mask[(col >> 3) + (radius - dy) * stride] &= ~(1 << col % 8);
            }
            for (int col = radius - dy; col <= radius + dy; col++) {
                mask[(col >> 3) + (radius + dx) * stride] &= ~(1 << col % 8);
            }
            for (int col = radius - dy; col <= radius + dy; col++) {
                mask[(col >> 3) + (radius - dx) * stride] &= ~(1 << col % 8);
            }
        }
    }

    // ANDs the mask into the terrain bits and redraws the touched tiles in the wrapping tile buffer
    private static void applyMask(byte[] mask, int x, int y, int width, int height) {
        // The mask is ANDed whole bytes at a time, so its left edge snaps down to a multiple of 8
        // and the crater can sit up to 7 pixels left; bytes line up with terrain only when
        // gridOriginX is a multiple of 8.
        int alignedX = x >> 3 << 3;
        // Must match buildCircleMask's stride for width = 2 * radius; height + 1 rows are applied,
        // the mask's 2 * radius + 1.
        int maskStride = 1 + (width + 1 >> 3);
        // Assumes collisionWidth is a multiple of 8, as drawTile's bit index does.
        int rowBytes = collisionWidth >> 3;
        for (int column = 0; column < maskStride; column++) {
            int byteX = alignedX - gridOriginX + (column << 3) >> 3;
            int row = y - gridOriginY;
            int line = 0;
            while (line < height + 1) {
                if (byteX < rowBytes && row < collisionHeight && byteX >= 0 && row >= 0) {
                    collisionBits[row * rowBytes + byteX] &= mask[column + line * maskStride];
                }
                line++;
                row++;
            }
        }
        int firstTileX = alignedX / 32 << 5;
        int firstTileY = y / 32 << 5;
        for (int tileX = firstTileX; tileX < alignedX + width; tileX += 32) {
            for (int tileY = firstTileY; tileY < y + height; tileY += 32) {
                int tile;
                if ((tile = tileX / 32 + tileY / 32 * mapCols) >= 0 && tile < mapCols * (mapRows - bottomMargin / 32)) {
                    // An untouched backdrop tile (8) becomes 16 so drawTile does its per-pixel sky
                    // pass; an all-sky tile (32) cannot change and is skipped.
                    if (tileBuffer[tile] == 8) {
                        tileBuffer[tile] = 16;
                    } else if (tileBuffer[tile] == 32) {
                        continue;
                    }
                    int left = tileX / 32;
                    int top = tileY / 32;
                    int rightEdge = (tileX + 32 - 1) / 32 + 1;
                    int bottomEdge = (tileY + 32 - 1) / 32 + 1;
                    // Clips the tile to the visible window of blocksX by blocksY tiles.
                    if (left < cameraTileX) {
                        left = cameraTileX;
                    }
                    if (rightEdge > cameraTileX + blocksX) {
                        rightEdge = cameraTileX + blocksX;
                    }
                    if (rightEdge - left > 0) {
                        if (top < cameraTileY) {
                            top = cameraTileY;
                        }
                        if (bottomEdge > cameraTileY + blocksY) {
                            bottomEdge = cameraTileY + blocksY;
                        }
                        if (bottomEdge - top > 0) {
                            int bufferX;
                            int wrappedX;
                            // The tile buffer wraps, so the clipped area splits into up to four
                            // rectangles; e.g. with blocksX 9, buffer column 10 becomes 1.
                            if ((wrappedX = (bufferX = left + bufferOffsetX - cameraTileX) - blocksX) < 0) {
                                wrappedX = 0;
                            }
                            int columns = rightEdge - left;
                            int firstColumns;
                            if ((firstColumns = blocksX - bufferX) > columns) {
                                firstColumns = columns;
                            }
                            int restColumns;
                            if ((restColumns = columns - firstColumns) > columns) {
                                restColumns = columns;
                            }
                            int restLeft = left + columns - restColumns;
                            int bufferY;
                            int wrappedY;
                            if ((wrappedY = (bufferY = top + bufferOffsetY - cameraTileY) - blocksY) < 0) {
                                wrappedY = 0;
                            }
                            int rows = bottomEdge - top;
                            int firstRows;
                            if ((firstRows = blocksY - bufferY) > rows) {
                                firstRows = rows;
                            }
                            int restRows;
                            if ((restRows = rows - firstRows) > rows) {
                                restRows = rows;
                            }
                            int restTop = top + rows - restRows;
                            if (firstColumns > 0) {
                                if (firstRows > 0) {
                                    drawTiles(bufferX, bufferY, firstColumns, firstRows, left, top);
                                }
                                if (restRows > 0) {
                                    drawTiles(bufferX, wrappedY, firstColumns, restRows, left, restTop);
                                }
                            }
                            if (restColumns > 0) {
                                if (firstRows > 0) {
                                    drawTiles(wrappedX, bufferY, restColumns, firstRows, restLeft, top);
                                }
                                if (restRows > 0) {
                                    drawTiles(wrappedX, wrappedY, restColumns, restRows, restLeft, restTop);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void initEntities() {
        // The 50 entities and 7 groups of up to 50 are built once; later calls only reset them.
        if (entityList == null) {
            entityList = new Actor[50];
            entityFlags = new byte[50];
            for (int i = 0; i < 50; i++) {
                entityList[i] = new Actor(i);
            }
            entityGroups = new Actor[7][50];
            groupSizes = new int[7];
        }
        resetEntities();
    }

    private static void resetEntities() {
        for (int i = 0; i < 50; i++) {
            if (entityList[i] != null) {
                entityList[i].reset();
                entityFlags[i] = 0;
            }
        }
        spawnPending = 0;
        placementProbe = null;
    }

    private static void drawWorld(Graphics graphics, boolean clipToView) {
        Backdrop.setGraphics(graphics);
        if (clipToView) {
            Graphics g = graphics;
            // This clamp writes back into the shared camera position, not a local copy.
            if (viewY < 0) {
                viewY = 0;
            }

            // the back buffer wraps, so it is drawn in up to four clipped pieces
            int offsetX = viewX - (cameraTileX - GameCanvas.bufferOffsetX << 5);
            int offsetY = viewY - (cameraTileY - GameCanvas.bufferOffsetY << 5);
            int startX = 0 - offsetX;
            int startY = 0 - offsetY;
            int rightGap;
            // Positive when the view runs past the buffer's right edge. With startX = -40 the
            // buffer covers the view up to MAP_WIDTH - 40, so a second copy is drawn at rightX to
            // fill the remaining rightGap pixels.
            if ((rightGap = 0 + viewWidth - MAP_WIDTH - startX) > 0) {
                int leftWidth = MAP_WIDTH + startX;
                int rightX = startX + MAP_WIDTH;
                int bottomGap;
                if ((bottomGap = 0 + viewHeight - MAP_HEIGHT - startY) > 0) {
                    int topHeight = MAP_HEIGHT + startY;
                    int bottomY = startY + MAP_HEIGHT;
                    g.setClip(0, 0, leftWidth, topHeight);
                    g.drawImage(backBuffer, startX, startY, 0);
                    g.setClip(0, bottomY, leftWidth, bottomGap);
                    g.drawImage(backBuffer, startX, bottomY, 0);
                    g.setClip(rightX, 0, rightGap, viewHeight);
                    g.drawImage(backBuffer, rightX, startY, 0);
                    g.setClip(rightX, bottomY, rightGap, bottomGap);
                    g.drawImage(backBuffer, rightX, bottomY, 0);
                } else {
                    g.setClip(0, 0, leftWidth, viewHeight);
                    g.drawImage(backBuffer, startX, startY, 0);
                    g.setClip(rightX, 0, rightGap, viewHeight);
                    g.drawImage(backBuffer, rightX, startY, 0);
                }
            } else {
                int bottomGap;
                if ((bottomGap = 0 + viewHeight - MAP_HEIGHT - startY) > 0) {
                    int topHeight = MAP_HEIGHT + startY;
                    int bottomY = startY + MAP_HEIGHT;
                    g.setClip(0, 0, viewWidth, topHeight);
                    g.drawImage(backBuffer, startX, startY, 0);
                    g.setClip(0, bottomY, viewWidth, bottomGap);
                    g.drawImage(backBuffer, startX, bottomY, 0);
                } else {
                    g.setClip(0, 0, viewWidth, viewHeight);
                    g.drawImage(backBuffer, startX, startY, 0);
                }
            }

            // Restores the full-view clip, otherwise everything painted afterwards would be
            // clipped to the last wrapped piece.
            g.setClip(0, 0, viewWidth, viewHeight);
        }

        if (aimingUnit != null && (aimingUnit.flags & 24) == 0) {
            graphics.setColor(16777215);
            int lineX = lineStartX;
            int lineY = lineStartY;
            int steps = mapWidth / 12;

            // dotted aiming line, drawn segment by segment in fixed point
            for (int step = 0; step < steps; step++) {
                // Draws a segment only when one of its ends lies strictly inside the view, so a
                // segment whose ends are both off screen is skipped even if it crosses the view.
                if ((lineX + lineStepX >> 16) - viewX > 0 && (lineX + lineStepX >> 16) - viewX < viewWidth
                        && (lineY + lineStepY >> 16) - viewY > 0 && (lineY + lineStepY >> 16) - viewY < viewHeight
                        || (lineX >> 16) - viewX > 0 && (lineX >> 16) - viewX < viewWidth
                        && (lineY >> 16) - viewY > 0 && (lineY >> 16) - viewY < viewHeight) {
                    // Drops 8 fraction bits, so these ends are 24.8 fixed point and 128 below is
                    // half a pixel.
                    int x0 = lineX >> 8;
                    int y0 = lineY >> 8;
                    int x1 = lineX + lineStepX >> 8;
                    int y1 = lineY + lineStepY >> 8;
                    int endX;
                    int endY;
                    int startXs;
                    int startYs;
                    if (Math.abs(lineStepX) > Math.abs(lineStepY)) {
                        endX = y1;
                        endY = x1;
                        startXs = y0;
                        startYs = x0;
                        y1 = x0;
                        x1 = endY;
                        // Converts the 24.8 x ends to the first and one-past-last pixel whose
                        // centre (p * 256 + 128) lies at or beyond each end, so (v + 127) >> 8
                        // picks that pixel: v = 300 gives pixel 1, centre 384. Equal results mean
                        // no pixel centre is crossed, and the check below then skips the divide.
                        y0 = x0 + 128 - 1 >> 8;
                        x0 = endY + 128 - 1 >> 8;
                        if (y0 != x0) {
                            int startFixed = startXs << 8;
                            int endFixed = endX << 8;
                            int slope = (endFixed - startFixed) / (x1 - y1);
                            // Moves the 16.16 y from the segment start to the first pixel centre
                            // along x; the slope is y per 1/256 pixel of x.
                            startFixed += slope * ((y0 << 8) + 128 - y1);
                            endFixed += slope * ((x0 << 8) + 128 - x1);
                            endY = x0 - y0;
                            endFixed -= startFixed;
                            x0 = Math.abs(endY);
                            y1 = endY < 0 ? -1 : 1;
                            // Half a pixel in 16.16, so the >> 16 at each dot rounds rather than
                            // truncates.
                            startFixed += 32768;

                            for (endY = endFixed / x0; x0-- > 0; startFixed += endY) {
                                mapLayers[2].drawFrame(13, y0 - viewX, (startFixed >> 16) - viewY, 0);
                                y0 += y1;
                            }
                        }
                    } else {
                        endX = y1;
                        endY = x1;
                        startXs = y0;
                        startYs = x0;
                        y1 = y0;
                        x1 = endX;
                        y0 = y0 + 128 - 1 >> 8;
                        x0 = endX + 128 - 1 >> 8;
                        if (y0 != x0) {
                            int startFixed = startYs << 8;
                            int endFixed = endY << 8;
                            int slope = (endFixed - startFixed) / (x1 - y1);
                            startFixed += slope * ((y0 << 8) + 128 - y1);
                            endFixed = endFixed + slope * ((x0 << 8) + 128 - x1) - startFixed;
                            x0 = Math.abs(x1 = x0 - y0);
                            y1 = x1 < 0 ? -1 : 1;
                            startFixed += 32768;

                            for (x1 = endFixed / x0; x0-- > 0; startFixed += x1) {
                                mapLayers[2].drawFrame(13, (startFixed >> 16) - viewX, y0 - viewY, 0);
                                y0 += y1;
                            }
                        }
                    }
                }

                lineX += lineStepX;
                lineY += lineStepY;
            }

            // The target marker appears only once lineProgress reaches 12.
            if (lineProgress >= 12) {
                Actor.drawTarget(aimingUnit.posX, aimingUnit.posY, aimingUnit.hitsTaken, lineColor);
            }
        }

        // Bucket 0 is never painted here; bucket 6 is painted last, on top of the rest.
        for (int bucket = 1; bucket < 6; ++bucket) {
            for (int index = 0; index < groupSizes[bucket]; ++index) {
                entityGroups[bucket][index].paint(graphics);
            }
        }

        for (int index = 0; index < groupSizes[6]; ++index) {
            entityGroups[6][index].paint(graphics);
        }

        if (player != null && player.action == 3 && (player.stats[15] == 1 || player.stats[15] == 15 || player.stats[15] == 18)) {
            int x = 0 + (player.posX >> 16) - viewX;
            int y = 0 + (player.posY >> 16) - viewY;
            byte kind = player.stats[15];
            int labelY = y - 21;
            int labelX = x;
            byte code = kind;
            Graphics g = graphics;
            if (isFuseWeapon(code) && activeWidgetIndex == currentUnitIndex
                    && ((cameraOffset & 1) == 0 && (player == null || player.stats[19] != 1) && player.stats[22] > 0)) {
                // The label shows once per frame while this counter lasts, so it limits how many
                // frames it appears.
                --player.stats[22];
                GraphicsUtil.setFont(textFont);
                secondaryText.clear();
                secondaryText.append(" ");
                secondaryText.append(fuseSeconds);
                secondaryText.append(" ");
                secondaryText.append(GraphicsUtil.loadString(168, primaryText));
                int width;
                // Keeps the label box at least 20 px wide, then clamps it on screen; its top edge
                // is labelY - 63.
                if ((width = GraphicsUtil.measureWidth(secondaryText)) < 20) {
                    width = 20;
                }

                int height = 20 + GraphicsUtil.lineHeight();
                if (labelX - width / 2 < 0) {
                    labelX = 0 + width / 2;
                }

                if (labelY - 63 < 0) {
                    labelY = 63;
                }

                if (labelX - width / 2 + width > SCREEN_WIDTH) {
                    labelX = SCREEN_WIDTH + width / 2 - width;
                }

                if (labelY - 63 + height > SCREEN_HEIGHT) {
                    labelY = SCREEN_HEIGHT + 63 - height;
                }

                drawCell(g, code, labelX - width / 2, labelY - 63);
                drawWrappedTextInFont(secondaryText, labelX, labelY - 63 + 17, SCREEN_WIDTH, 3, textFont);
            }
        }

        if (activeMode == 7 || activeMode == 18 || activeMode == 19) {
            int lineOffset = waterLevel - viewY;
            if (viewHeight >= lineOffset) {
                drawFilledBox(graphics, -16746025, 0, lineOffset, viewWidth, 32);
                // Advances the scroll 3 px per frame and wraps at 112, the tile period, so the
                // strip repeats seamlessly.
                if ((waveScroll += 3) > 112) {
                    waveScroll = 0;
                }

                // Aligns tiles to world X. With viewWidth 240 and phase 10, count is 2, and each k
                // draws two upper tiles and three lower ones so the scrolled rows leave no gap.
                int phase = viewX % 112;
                int count = (viewWidth - (112 - phase)) / 112 + 1;

                for (int k = 0; k <= count; ++k) {
                    mapLayers[7].drawFrame(0, -waveScroll + k * 112 - phase, lineOffset, 0);
                    mapLayers[7].drawFrame(0, -waveScroll + k * 112 - phase + 112, lineOffset, 0);
                    // The lower row, 6 px down, scrolls the opposite way.
                    mapLayers[7].drawFrame(0, waveScroll + k * 112 - phase - 168, lineOffset + 6, 0);
                    mapLayers[7].drawFrame(0, waveScroll + k * 112 - phase - 56, lineOffset + 6, 0);
                    mapLayers[7].drawFrame(0, waveScroll + k * 112 - phase + 56, lineOffset + 6, 0);
                }
            }
        }
    }


    private static void tickSprites() {
        for (int i = 0; i < spawnPending; ++i) {
            if (entityFlags[i] == 1) {
                entityList[i].update();
            }
        }
    }

    private static void loadLevelActors(int level) {

        try {
            DataReader reader = null;

            try {
                reader = new DataReader(level);

                while (reader.available() > 0) {
                    int code;
                    // these record codes spawn no actor
                    if ((code = reader.read() & 255) >= 60 && code <= 69 || code >= 80 && code <= 102 || code == 0) {
                        continue;
                    }
                    Actor actor;
                    // When the pool is full this is null and the resulting exception ends the
                    // load, keeping the actors already read.
                    actor = allocSprite(code);
                    actor.load(reader, code);
                    if (code == 1) {
                        if (firstEntity == -1) {
                            firstEntity = actor.index;
                        }

                        ++actorCount;
                        // findTarget skips flag-16 actors, so loaded units cannot be targeted
                        // while it stays set.
                        actor.flags |= 16;
                    }
                }
            } catch (Exception ignored) {
            }

            reader.close();
            DataReader.releaseAll();
            System.gc();
        } catch (Exception referenceLoadFailed) {
        }
    }

    static Actor getSprite(int index) {
        if (index < 0) {
            return null;
        }
        // Only the low 16 bits select the slot; a negative index or a free slot yields null.
        int slot = index & 0xFFFF;
        if (entityFlags[slot] == 1) {
            return entityList[slot];
        }
        return null;
    }

    static void removeSprite(int index) {
        Actor actor;
        // These types occupy collision cells, which are cleared from their bounds before the slot
        // is released.
        if ((actor = entityList[index]).type == 12 || actor.type == 8 || actor.type == 1) {
            Actor alias = actor;
            int x0 = (actor.posX >> 16) + alias.bounds[0];
            int y0 = (alias.posY >> 16) + alias.bounds[1];
            int w = alias.bounds[2] - alias.bounds[0];
            int h = alias.bounds[3] - alias.bounds[1];

            for (int cx = x0; cx < x0 + w; ++cx) {
                for (int cy = y0; cy < y0 + h; ++cy) {
                    setCollisionCell(cx, cy, (byte) 0);
                }
            }
        }

        // Type-1 actors keep their slot marked active; they are only flagged as removed.
        if (actor.type != 1) {
            entityFlags[index] = 0;
        }

        int last;
        // Shrinks spawnPending to one past the highest still-active slot, so loops over the pool
        // stop early.
        for (last = spawnPending - 1; last >= 0 && entityFlags[last] != 1; --last) {
        }

        spawnPending = last + 1;
        // Flags 8 and 16 mark the actor removed; drawWorld stops its aiming line once either is
        // set.
        actor.flags |= 24;
    }

    static Actor allocSprite(int type) {
        Actor[] pool = entityList;
        int typeCopy = type;
        Actor found = null;
        int slot = 0;
        if (pool == entityList) {
            int free;

            search:
            {
                if (entityFlags != null) {
                    // Only the first 50 slots are searched and the lowest free one is taken; null
                    // is returned when all are in use.
                    for (int i = 0; i < 50; ++i) {
                        if (entityFlags[i] == 0) {
                            free = i;
                            break search;
                        }
                    }
                }

                free = -1;
            }

            if ((slot = free) < 0) {
                return null;
            }


            found = entityList[slot];
            entityFlags[slot] = 1;
            if (slot >= spawnPending) {
                spawnPending = slot + 1;
            }
        }

        // reset runs before type and index are assigned so it cannot overwrite them, and onSpawn
        // sees both.
        found.reset();
        found.type = typeCopy;
        found.index = slot;
        found.onSpawn();
        return found;
    }

    static Actor spawnPopup(byte kind, int x, int y) {
        Actor sprite;
        (sprite = allocSprite(10)).init(10, x + 18 << 16, y - 25 << 16);
        sprite.stats[0] = kind;
        return sprite;
    }

    static void pushSpritesFrom(int weapon, int strength, int originX, int originY) {
        // Strength becomes a 16.16 radius; only actors within it are affected.
        int force = strength << 16;
        int dirX = weaponPresets[weapon][0];
        int dirY = weaponPresets[weapon][1];

        for (int k = 0; k < spawnPending; ++k) {
            if (entityFlags[k] == 1) {
                Actor target;
                switch ((target = entityList[k]).type) {
                    case 1:
                    case 8:
                    case 12:
                    case 13:
                    case 16:
                        // Only these actor types are pushed, and each clause exempts one
                        // weapon-and-target pairing from the push.
                        if (force != 0 && (weapon != 6 || target.type != 1 || target.action != 20 && target != player) && (weapon != 24 || target != player || target.action != 24 || target.stats[15] != 23) && (weapon != 13 && weapon != 9 || target.type != 1 || target != player) && (weapon != 16 || target.type != 1 || target.action != 24) && (weapon != 6 || target.type != 1 || target.stats[13] != 1)) {
                            position[0] = target.posX - originX;
                            position[1] = target.centerY() - originY;
                            if (weapon == 2) {
                                position[0] = player.stats[5] * Math.abs(target.posX - originX);
                            }

                            int dist;
                            if ((dist = normalizeVector(position)) <= force) {
                                int scaled;
                                // Blends from dirX at the edge of the radius to dirY at the
                                // origin, t = (force - dist) / force in 16.16. Targets whose
                                // blended factor has no whole part are left alone.
                                if ((scaled = (dirX << 16) + (int) ((long) (dirY - dirX << 16) * (int) (((long) force - dist << 16) / force) >> 16)) >> 16 != 0) {
                                    if (weapon == 2 && target.type == 1) {
                                        if (target.action == 18 || target.selected) {
                                            continue;
                                        }

                                        // Each type-1 target is pushed once by direction 2 until
                                        // selected is cleared; action 18 is never pushed by it.
                                        target.selected = true;
                                    }

                                    // Velocity is the offset from the origin scaled by the factor
                                    // and cut to a third; the later direction cases override it.
                                    int vx = (int) ((long) position[0] * scaled >> 16) / 3;
                                    int vy = (int) ((long) position[1] * scaled >> 16) / 3;
                                    if (weapon == 13 && target.type == 1) {
                                        int angle;
                                        int cosine = cos(angle = player.params[5] * 180 >> 16);
                                        int sine = sin(angle);
                                        vx = player.stats[5] * (int) (983040L * cosine >> 16);
                                        vy = (int) (983040L * sine >> 16);
                                        target.stats[17] = 1;
                                    }

                                    if (weapon == 9) {
                                        vx = 0;
                                        vy = 0;
                                    }

                                    if (weapon == 19) {
                                        vy = -131072;
                                    }

                                    if (weapon == 2) {
                                        vx = 65536 * (position[0] > 0 ? 1 : -1);
                                        vy = -589824;
                                    }

                                    target.setVelocity((int) ((long) vx << 16 >> 16), (int) ((long) vy << 16 >> 16));
                                    if (target.type == 1) {
                                        target.setAction((byte) 11);
                                    }

                                    target.applyEffect(weapon, scaled >> 16);
                                }
                            }
                        }
                }
            }
        }
    }

    private static void clearSprites() {
        if (entityList == null) {
            return;
        }
        for (int i = 0; i < 50; i++) {
            removeSprite(i);
        }
    }

    private static Actor findTarget(int dir) {
        // 65536000 is 1000 px in 16.16, so no target further than that is picked.
        int bestDist = 65536000;
        int best = -1;


        // Assumes the loaded type-1 actors sit in the contiguous slots firstEntity .. firstEntity
        // + actorCount - 1.
        for (int idx = firstEntity; idx < firstEntity + actorCount; ++idx) {
            // Rejects the controlled actor, flag-16 actors, free slots, non-type-1 actors,
            // anything lower than 12 px below waterLevel, and anything near the map's horizontal
            // edges.
            if (idx != Actor.chosen.index && (entityList[idx].flags & 16) != 16 && entityFlags[idx] == 1
                    && entityList[idx].type == 1 && entityList[idx].posY < (waterLevel << 16) + 786432
                    && entityList[idx].posY < mapHeight << 16 && entityList[idx].posX > 96
                    && entityList[idx].posX < mapWidth - 96 << 16 && entityList[idx].posX >> 16 > 96) {
                int delta = entityList[idx].posX - Actor.chosen.posX;
                // Direction 0 takes the nearest actor to the right; any other value takes the
                // nearest to the left.
                if (dir == 0) {
                    if (delta > 0 && delta < bestDist) {
                        bestDist = delta;
                        best = idx;
                    }
                } else if (delta < 0 && Math.abs(delta) < Math.abs(bestDist)) {
                    bestDist = delta;
                    best = idx;
                }
            }
        }

        // With trainingMode on and nothing found, the controlled actor targets itself.
        if (trainingMode && best == -1) {
            best = Actor.chosen.index;
        }

        if (best == -1) {
            return null;
        }
        return entityList[best];
    }

    private static void setCollisionCell(int x, int y, byte value) {
        if (x < collisionWidth + gridOriginX && y < collisionHeight + gridOriginY && x >= gridOriginX && y >= gridOriginY) {
            int index;
            // Row-major bitmap, 8 cells per byte, lowest bit first: with width 100, relative cell
            // (13, 2) is index 213, byte 26, bit 5. Cells outside the grid are ignored here and
            // read as 0 below.
            int byteIndex = (index = x - gridOriginX + (y - gridOriginY) * collisionWidth) >> 3;
            int bit = index & 7;
            if (value != 0) {
                collisionBits[byteIndex] |= 1 << bit;
            } else {
                collisionBits[byteIndex] &= (byte) ~(1 << bit);
            }
        }
    }

    public static int getCollisionCell(int x, int y) {
        if (x < collisionWidth + gridOriginX && y < collisionHeight + gridOriginY && x >= gridOriginX && y >= gridOriginY) {
            int index;
            int byteIndex = (index = x - gridOriginX + (y - gridOriginY) * collisionWidth) >> 3;
            if ((collisionBits[byteIndex] & 1 << (index & 7)) != 0) {
                return 1;
            }
        }

        return 0;
    }

    static boolean isSupported(int x, int y) {
        boolean solid = false;
        // True when the cell directly below is clear or outside the grid.
        if (0 == getCollisionCell(x, y + 1)) {
            solid = true;
        }
        return solid;
    }

    static void markCollision(Actor actor, byte value) {
        int x0 = (actor.posX >> 16) + actor.bounds[0];
        int y0 = (actor.posY >> 16) + actor.bounds[1];
        int w = actor.bounds[2] - actor.bounds[0];
        int h = actor.bounds[3] - actor.bounds[1];

        for (int ix = x0; ix < x0 + w; ++ix) {
            for (int iy = y0; iy < y0 + h; ++iy) {
                setCollisionCell(ix, iy, (byte) 1);
            }
        }
    }

    static boolean isRectBlocked(int x, int y, int w, int h) {
        // Samples only five points (three corners, the far corner and the centre), inclusive of x
        // + w and y + h, so a blocker smaller than the gap between them can go undetected.
        if (getCollisionCell(x, y) > 0 || getCollisionCell(x + w, y) > 0 || getCollisionCell(x, y + h) > 0 || getCollisionCell(x + w / 2, y + h / 2) > 0 || getCollisionCell(x + w, y + h) > 0) {
            return true;
        }
        return false;
    }

    static boolean isCenteredRectBlocked(int x, int y, int hw, int hh) {
        // Same five-point sampling as isRectBlocked, taken around a centre point with half
        // extents.
        if (getCollisionCell(x - hw, y - hh) > 0 || getCollisionCell(x + hw, y - hh) > 0 || getCollisionCell(x, y) > 0 || getCollisionCell(x - hw, y + hh) > 0 || getCollisionCell(x + hw, y + hh) > 0) {
            return true;
        }
        return false;
    }


    private static void setTimerState(int state) {
        // Setting the current state again is a no-op.
        if (finished == state) {
            return;
        }
        finished = state;
    }

    private static void startTimedState() {
        pauseOffset = 0L;
        stateStartTime = Input.currentTime();
        setTimerState(2);
    }

    static void startPausedState() {
        pauseOffset = 0L;
        setTimerState(1);
    }

    static void checkPlayerExit() {
        if (player != null && player.stats[12] == 1) {
            levelComplete = true;
            // Subtracts the accumulated paused time: with 600 ms paused, leaving at 5000 gives
            // 4400.
            exitTime = Input.currentTime() - pauseOffset;
        }

        if (player != null && player.stats[12] == 0) {
            setTimerState(0);
        }
    }

    static void enterNeutralState() {
        setTimerState(0);
    }

    static void endTimedState() {
        // pauseOffset alternates between a timestamp and a duration, each call replacing it with
        // now minus itself. Start with 0, end at 1000 and resume at 1600, and it holds 600, the
        // time spent paused.
        pauseOffset = Input.currentTime() - pauseOffset;
        setTimerState(0);
    }

    static void resumeTimedState() {
        if (player != null) {
            // Runs before the state check and while pauseOffset still holds the end timestamp, so
            // the player's timer moves forward by the paused time even when no resume follows.
            player.timer += Input.currentTime() - pauseOffset;
        }

        if (finished != 0) {
            return;
        }
        pauseOffset = Input.currentTime() - pauseOffset;
        setTimerState(1);
    }

	// Drops the key presses not yet handled, so none of them acts after the interruption.
	private static void clearPendingKeys()
	{
		Input.reset();
	}

	// Cheat action 6 has nothing to do.
	private static void runEmptyCheat()
	{
	}

	// Everything the battle needs is loaded by the set-up steps before it.
	private static void loadMapData()
	{
	}

	// Leaving a campaign result for the level menu: the view and the wind go back to their menu values.
	private static void resetViewAndWind()
	{
		resetCamera();
		windSpeed = 0;
	}

	// The result screen's actors and view are dropped when it closes.
	private static void leaveResultState()
	{
		clearState();
	}

	// The battle view is redrawn in full when the pause ends, so there is nothing to reset here.
	private static void resetPlayField()
	{
	}

	// The result screen looks at the top-left corner of the world.
	private static void resetView()
	{
		resetCamera();
	}

	// In training the unit may act again after every shot.
	private static void resetInterrupt()
	{
		actionsUsed = 0;
	}

	// The new custom battle page starts editing the column of its current row.
	private static void prepareOptionPage()
	{
		loadOptionChoices();
	}

	// Messages still queued or shown in the battle that was left are dropped.
	private static void clearOverlays()
	{
		runSlotStep(1);
		messageTop = -1;
		runSlotStep(0);
	}

	// The new unit needs nothing more before its move starts.
	private static void prepareTurn()
	{
	}
}
