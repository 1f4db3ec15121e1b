package unnamed;
import java.util.Random;

public final class GameCanvas implements Constants, Callback
{
	static final int viewWidth = Constants.SCREEN_WIDTH; // screen width
	static final int viewHeight = Constants.SCREEN_HEIGHT; // screen height

	// number of 32 pixel blocks needed to cover the screen, plus one
	private static int blocksX = (GameCanvas.viewWidth + 32 - 1) / 32 + 1;
	private static int blocksY = (GameCanvas.viewHeight + 32 - 1) / 32 + 1;

	/**
	 * Static fields initialize in textual order, and blocksX is not final, so this shift reads
	 * whatever blocksX holds at that moment. Keep both block counts declared above both map sizes,
	 * or these become 0. With 9 blocks the width is 9 << 5 = 288 pixels.
	 */
	static final int MAP_WIDTH = GameCanvas.blocksX << 5;
	static final int MAP_HEIGHT = GameCanvas.blocksY << 5;

	private static int barX = GameCanvas.viewHeight - 11;
	private static int barY = GameCanvas.viewHeight - 42;

	private static GameImage chatBox;

	private static GameImage fontMedium;
	private static GameImage fontLarge;

	private static long frameTime;

	/**
	 * -1 marks that no tile, cell, tier or slot has been recorded yet.
	 */
	private static int lastTileIndex = -1;
	private static int lastCellIndex = -1;
	private static int currentTier = -1;
	private static int selectedSlot = -1;
	/**
	 * 27 equals the length of tileFlags and achievementRewards, one past their last valid index.
	 * cursorCol below starts the same way.
	 */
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
	private static int[] animFrameStarts = new int[18];

	private static int bonusTotal = 0;

	static byte[] bgImageData = null;
	static byte[] auxSoundData = null;

	private static short lastKeyCode = 0;

	private static short offsetY = 0;

	static int selectedIndex = -1;

	static int clickedSlot = -1;
	static short selectedItem = -1;

	private static short cursorCol2 = 0;
	private static boolean dirty = false;

	static int timeLimit = 25000;

	private static int menuStep = 0;
	private static int pendingCmd = -1;
	private static int[] costTable = {131072, 131072, 65536, 8192, 16384, 8192, 16384, -1};

	private static ChatPanel chatPanel;
	private int drawPhase;

	private static boolean paused = false;
	private static boolean cheatsEnabled = false;
	public static int frameCounter2;

	private static int frameTicks;

	private static int previousState;
	private static int activeMode;

	private static long flagBits;

	private static boolean bankLocked = false;

	static int gameState;

	private static int defaultState;

	private static int stateTicks;

	private static boolean busy;
	static boolean canContinue;

	private static boolean musicOn;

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
	private static boolean flagX = false;
	static int gameSpeed = 1;

	private static int activeMask = 0;

	private static boolean cheatEnabled = false;

	private static GameFont activeEntity;
	private static short[] iconData;

	private static int frameCounter;
	private static int maxScroll;
	private static int pageSize;

	private static int energy = 93;
	private static int energyLow;
	private static int centerX;

	private static int currentWave = 1;

	private static int totalWaves = 21;

	private static GameFont backBuffer2;
	private static short[] glyphWidths;
	private static int initDone;

	private static int glyphCount;
	private static int lineCount2;
	private static int lineLimit;
	private static int lastRowY = -1;
	private static int colIndex = 0;
	private static int currentValue;

	/**
	 * The first six codes equal the leading entries of keyMapUp, keyMapDown, keyMapLeft and
	 * keyMapRight, then the first two entries of keyMapFire.
	 */
	private static short[] buttonCodes = {87, 78, 54, 59, 74, 76, 91, 85, 86};

	private static GameImage backBuffer;
	static Scene canvas;
	private static int pendingCount;
	private static int displayMode;
	private static int cursorX;
	private static int lastSelection = -1;
	private static GameFont overlayFont = null;
	private static short[] textBuffer = new short[10];
	public static GameFont primaryFont = null;
	public static GameFont secondaryFont;
	private static short[] charBuffer = new short[128];
	private static Object localResource;
	public static Object resource;
	public static Object resourceHandle;
	public static Object resourceData;
	public static Object resourceState;
	private static Object loadedImage;
	private static Object loadedSound;
	private static Object loadedFont;
	private static Object loadedText;
	private static Object loadedData;
	private static GameImage[] images;
	static MapLayer[] mapLayers;
	private static Random random = new Random();
	static int[] counters = new int[4];
	private static int[] lookupTable = new int[91];
	static int[] position = new int[2];
	static boolean active = false;
	static Actor player;
	static boolean redrawAll = true;
	static byte levelType = 0;
	private static long lastTick;
	private static int messageDelay = 2500;

	public static int cameraX;
	public static int cameraY;
	public static int cameraMode;
	private static int cameraStep = 0;
	private static int[] cameraTarget = new int[3];
	public static int cameraOffset = 0;
	static boolean cameraLocked = false;
	private static boolean scrolling = false;

	private static int zoomFactor = 65536;

	static long lastEventTime = 0L;
	private static long deadlineMs = 0L;
	static boolean fullRedraw = false;

	static boolean cameraMoving = false;
	static boolean helpShown = false;
	private static boolean inputLocked = false;

	private static int inputMask = 0;
	private static int selectedSlot2 = -1;
	static int selectedIndex2 = -1;
	private static int movesLeft;

	static int messageId;
	static int wrapCount = 0;

	private static int selectedPage;
	private static int lastSelected = -1;
	private static int pageCount;
	static int[] tabStates = new int[5];
	private static int[] tabCounts = new int[5];
	static int pendingCount2 = 0;
	static int displayMode2 = 0;

	private static int idleCounter = 0;
	private static int commonTeam;

	static boolean levelComplete = false;
	static boolean attacking = false;

	private static boolean hasSave = false;
	static int scrollOffset = 0;

	private static int animCounter = 0;
	static int clipRange = 32768;
	private static int[] barTargets = new int[5];
	private static int[] barValues = new int[5];
	private static int[] barSteps = new int[5];
	private static int barTotal = 0;
	static int[][] levelGrid = new int[5][27];
	static int inputIdleTicks = 0;
	private static boolean clearPending = false;
	private static int cooldownTicks = 0;
	private static boolean confirmed = false;

	static Actor lastPlayer = null;
	/**
	 * Copied once at class initialization; later changes to the source value are not picked up.
	 */
	private static int cameraSpeed = Constants.CAMERA_SPEED;
	static int hitCount = 0;
	static Actor selectedSprite = null;
	static int lineStartX = 0;
	static int lineStartY = 0;
	static int lineStepX = 0;
	static int lineStepY = 0;
	static int lineColor = 0;
	static int lineProgress = 0;
	private static int spawnDelay = 13;
	private static int scrollOffset2 = 0;
	private static Actor pendingAttacker = null;
	static int drawCount = 0;
	static boolean dirtyTiles = false;
	private static byte turnPhase;
	static int bonusCount = 0;
	static long bonusBits = 0L;
	private static int chainCount = 0;
	static int pendingAction2;
	static int queuedActions;
	static boolean moved;
	static int activeSlot = -1;
	private static int slotTimer;
	private static int scanStart;
	private static boolean exitConfirm = false;
	private static int hintPos;
	private static int hintSlot;
	private static int lastTouchX;
	private static int lastTouchY;

	private static byte[] paletteData = new byte[354];
	private static int pendingDraws = 0;
	private static SoundPlayer soundPlayer;

	/**
	 * 31 rows, each holding exactly seven values.
	 */
	static final int[][] levelPresets = {{1, 45, 20, 30, 65536, 65536, 0}, {1, 45, 22, 33, 65536, 0, 1},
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
	 * Rows of one value each; there are 33 rows, two more than levelPresets has.
	 */
	static final int[][] levelLinks = {{0}, {1}, {0}, {2}, {3}, {0}, {0}, {0}, {6}, {7}, {0}, {21}, {1}, {0}, {9}, {7}, {0},
			{11}, {12}, {0}, {13}, {7}, {7}, {0}, {14}, {16}, {0}, {19}, {20}, {0}, {0}, {0}, {0}};
	/**
	 * Each table lists entries in order. Most end with 1001 followed by 1002 or 1003; menuTableD
	 * and menuTableF end with -1 instead.
	 */
	private static short[] menuSeqA = {24622, 1001, 1002};
	private static short[] menuTableA = {21, 18, 28, 35, 31, 24, 29, 19, 1005, 1002};
	private static short[] menuTableB = {25, 67, 66, 40, 41, 21, 1001, 1002};
	private static short[] menuTableC = {26, 27, 36, 64, 31, 1001, 1002};
	private static short[] menuTableD = {49, 1001, -1};
	private static short[] menuSeqB = {22, 38, 28, 15, 16, 17, 31, 24, 19, 39, 1001, 1002};
	private static short[] menuTableE = {9, 10, 11, 12, 13, 14, 82, 1001, 1002};
	private static short[] menuTableF = {145, 25, 1001, -1};
	private static short[] menuTableG = {9, 10, 11, 12, 13, 14, 83, 1001, 1002};
	private static short[] menuTableH = {9, 10, 11, 12, 13, 14, 84, 1001, 1002};
	/**
	 * Same contents as menuTableH, but a separate array, so writes to one leave the other
	 * unchanged.
	 */
	private static short[] menuTableI = {9, 10, 11, 12, 13, 14, 84, 1001, 1002};

	private static short[] menuSeqC = {82, 83, 84, 25, 1001, 1002};
	private static short[] menuTableJ = {69, 72, 73, 81, 41, 1001, 1003};
	private static short[] menuTableK = {70, 71, 41, 1001, 1003};
	private static short[] keyMapUp = {87, 44, 45, 88, 89, 90};
	private static short[] keyMapDown = {78, 79};
	private static short[] keyMapLeft = {54, 56, 57, 55};
	private static short[] keyMapRight = {59, 60, 58, 61};
	private static short[] keyMapFire = {74, 76, 77};
	/**
	 * Same contents as keyMapFire, but a separate array.
	 */
	private static short[] keyMapAlt = {74, 76, 77};

	private static short[] menuSeqD = {33, 30, 1009, 1010};
	private static short[] menuSeqE = {62, 30, 1009, 1010};
	private static short[] menuSeqF = {1010, 1009, 34, 30, 1009, 1010};
	private static short[] menuSeqG = {1010, 1009, 32, 30, 1009, 1010};
	private static short[] menuSeqH = {1010, 1009, 65, 30, 1009, 1010};

	private static short[] colorTable = {1010, 1009, 68, 30, 1009, 1010};
	/**
	 * The position of each array in this list is its group index. The entries are the same array
	 * objects, not copies, so later writes to a table show through here. Every listed table must
	 * be declared above this line, or its slot is still null when the list is built.
	 */
	private static short[][] menuGroups = {GameCanvas.menuSeqA, GameCanvas.menuSeqD, GameCanvas.menuTableA,
			GameCanvas.menuTableB, GameCanvas.menuTableC, GameCanvas.menuTableD, GameCanvas.menuSeqB,
			GameCanvas.keyMapUp, GameCanvas.keyMapDown, GameCanvas.keyMapLeft, GameCanvas.keyMapRight,
			GameCanvas.keyMapFire, GameCanvas.keyMapAlt, GameCanvas.menuSeqF, GameCanvas.menuSeqG,
			GameCanvas.menuSeqE, GameCanvas.menuSeqH, GameCanvas.colorTable, GameCanvas.menuSeqC,
			GameCanvas.menuTableE, GameCanvas.menuTableG, GameCanvas.menuTableH, GameCanvas.menuTableI,
			GameCanvas.menuTableF, GameCanvas.menuTableJ, GameCanvas.menuTableK};
	/**
	 * Starts as the very keyMapUp array, which is also entry 7 of menuGroups, so writes through
	 * either name are shared.
	 */
	private static short[] activeKeyMap = GameCanvas.keyMapUp;
	private static int[] moveCostTable;
	/**
	 * Assigns moveCostTable as a side effect and keeps its length, 7. moveCostTable has no
	 * initializer of its own, so this is its only assignment.
	 */
	private static int moveCostCount = (GameCanvas.moveCostTable = new int[]{15, 18, 14, 12, 6, 8, 5}).length;
	private static int[] layoutA = {4, 4, 0};
	private static int[] layoutB = {4, 4, 4};
	private static int[] levelIndex;
	private static int hoverX;
	private static int hoverY;
	private static int hoverSlot;
	private static GameFont hoverFont;
	private static GameFont iconFont;
	private static GameFont overlayBuffer;
	private static GameFont pendingEntity;
	static GameFont dialogPanel;
	private static long lastInputTime;
	static boolean hintVisible;
	private static int lastTurnTick;
	private static int pendingTileIndex;
	private static int[] stackSlots;
	static short[][] enemyData;
	static int enemyCount;
	private static int firstLocked;
	private static int completedMask;
	private static int earnedMask;

	private static int displayCursor;
	private static int focusValue;
	public static int bestCombo;
	public static int bestScore;
	public static int bestMoves;
	private static int bonusPending;
	public static boolean isLoading;
	private static int activePlayers;
	private static int elapsed;
	private static long startStamp;
	private static int[] pageStarts;

	static int timeLeft;
	private static int defaultOffset;
	static boolean endRequested;
	private static boolean bossMode;
	private static boolean disableInput;
	private static boolean moveLocked;
	static int baseTile;
	public static int viewX;
	public static int viewY;
	public static int viewMode;
	private static int targetX;
	private static int targetY;
	public static boolean atEdge;
	private static int scrollSpeed;
	private static int idleTicks;
	private static int idleLimit;
	private static int scrollX;
	private static int scrollY;

	public static int cameraX2;
	public static int cameraY2;
	private static int dragX;
	private static int dragY;
	public static int activeWidgetIndex;
	public static boolean attackMode;
	private static boolean built;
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
	private static int[][] entryBounds;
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
	private static byte[] mask64;
	static Actor[] entityList;
	private static Actor[][] entityGroups;
	private static int[] groupSizes;
	static Actor focusedActor;
	static byte[] entityFlags;
	static int firstEntity;
	static int actorCount;
	static int collisionOriginX;
	static int collisionOriginY;
	static int spawnX;
	static int spawnY;
	static int spawnCount;
	static int spawnTotal;
	private static boolean levelReady;
	private static int lastHitTick;
	static int spawnPending;
	private static byte[] collisionBits;
	static int gridOriginX;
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
		pendingTileIndex = -1;
		stackSlots = new int[20];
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
		idleTicks = 0;
		idleLimit = 18;
		// The camera starts at the centre of the screen.
		cameraX2 = Constants.SCREEN_WIDTH / 2;
		cameraY2 = Constants.SCREEN_HEIGHT / 2;
		activeWidgetIndex = -1;
		attackMode = false;
		built = false;
		shakeStep = 0;
		currentLayer = -1;
		halfStride = 0;
		selectionRect = new int[5];
		firstFrame = true;
		controlPoints = new int[16][2];
		entryBounds = new int[128][2];
		// 576 is 18 blocks of 32 pixels; 128 is 4 blocks.
		mapWidth = 576;
		mapHeight = 128;
		collisionWidth = 576;
		collisionHeight = 128;
		mask8 = new byte[51];
		mask16 = new byte[165];
		mask24 = new byte[343];
		mask64 = new byte[585];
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
	 * chatPanel is static, so every new canvas replaces the panel shared by all instances.
	 */
	public GameCanvas(Input input)
	{
		drawPhase = 1;

		chatPanel = new GamePanel(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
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
		resetStatus();

		// Only these modes leave for state 5 and open menu 6. resetStatus runs first in every
		// mode.
		if (activeMode == 7 || activeMode == 18 || activeMode == 19)
		{
			setState(5);
			enterMenu(6);
		}

		// Sound is paused in every mode, after any state and menu change above.
		soundPlayer.pause();
	}
}
