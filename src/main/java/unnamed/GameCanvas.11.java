package unnamed;

import java.util.Random;

/**
 * All state is static, so there is one game screen, and resetAndLoad reinitialises it for each
 * level.
 */
public final class GameCanvas implements Constants, Callback
{

	public static Font textBuffer = null;
	private static short[] glyphWidths;
	static Actor player;
	static int gameState;
	static int selectedTab;
	static int selectedPage;
	static boolean endRequested;
	static boolean fullRedraw = false;
	static boolean helpShown = false;
	static Font dialogPanel;
	static int achievementRewards[] = new int[27];
	static int firstEntity;
	static Actor[] units;
	static byte[] entityFlags;
	static int unitCount;
	static final int viewWidth = Constants.SCREEN_WIDTH;
	static final int viewHeight = Constants.SCREEN_HEIGHT;
	/**
	 * Blocks are 32 px, so << 5 gives pixels, e.g. 18 blocks give 576.
	 */
	static final int MAP_WIDTH = GameCanvas.blocksX << 5;
	static final int MAP_HEIGHT = GameCanvas.blocksY << 5;
	private static long frameTime;
	private static int cursorRow = 27;
	private static int cursorCol = 27;
	private static int tileFlags[] = new int[27];
	static int clickedSlot = -1;
	static int pendingSlot = -1;
	private static boolean paused = false;
	private static int activeMode;
	static int collisionOriginX;
	static int collisionOriginY;
	private static boolean bankLocked = false;
	private static byte optionValues[] = new byte[4];
	private static Font activeEntity;
	private static Bitmap backBuffer;
	static Canvas canvas;
	public static Font textPanel;
	private static short charWidths[] = new short[128];
	private static Object backgroundImage;
	public static Object bufB;
	public static Object bufC;
	public static Object bufD;
	private static Random random = new Random();
	public static int difficulty;
	private static int bars[] = new int[3];
	private static boolean dirty2 = false;
	private static int movesLeft;
	private static int lastSelected = -1;
	static int tabStates[] = new int[5];
	private static int tabCounts[] = new int[5];
	static int clipRange = 32768;
	static int mapWidth;
	private static int scrollOffset2 = 0;
	private static boolean clearPending = false;
	static int bonusCount = 0;
	private static short colorTable[] = {1010, 1009, 68, 30, 1009, 1010};
	private static short activeKeyMap[] = GameCanvas.defaultKeyMap;
	private static Font pendingEntity;
	private static int firstLocked;
	private static int completedMask;
	private static int earnedMask;
	private static int displayCursor;
	private static int focusValue;
	public static int bestCombo;
	public static int bestScore;
	public static int bestMoves;
	private static int elapsed;
	private static long startStamp;
	private static int pageStarts[];
	static int cursorY;
	private static int defaultOffset;
	private static boolean bossMode;
	private static boolean disableInput;
	private static boolean moveLocked;
	public static int cameraX;
	public static int cameraY;
	public static int cameraMode;
	public static int cameraX2;
	public static int cameraY2;
	private static int dragX;
	private static int dragY;
	private static boolean built;
	private static byte backBuffer3[];
	private static boolean drawn;
	private static boolean overlayDrawn;
	private static int pointCount;
	private static int controlPoints[][];
	private static int enemyTotal;
	private static int entryBounds[][];
	private static int randomState;
	private static int styleIndex;
	private static int minScale;
	private static int maxScale;
	private static int scaleX;
	private static int scaleY;
	static int mapBottom;
	private static int collisionWidth;
	private static int collisionHeight;
	private static Actor actorBuckets[][];
	private static int bucketCounts[];
	private static boolean flagA;
	static int hoverActor;
	static int hoverTimer;
	static int actorCount;
	private static byte collisionBits[];
	private static int bottomMargin;
	private static boolean enabled;

	private static void drawTabPage(int tab, Canvas graphics)
	{
		int count = 0, cursorEnd = 0,
			cursorStart = firstLocked;
		graphics.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
		switch (tab)
		{
		case 0 : // '\0'
			count = 11;
			cursorEnd = 11;
			break;

		case 1 : // '\001'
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

		case 2 : // '\002'
			cursorStart = 7;
			count = 1;
			break;
		}
		Backdrop.draw(graphics);
		GraphicsUtil.drawOverlay(graphics);
		drawBackground(graphics);
		drawHeader(graphics, 1, Constants.HEADER_Y);
		castSpell(28, Constants.CENTER_X, 25, Constants.SCREEN_WIDTH, 3, backgroundImage);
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
			case 0 : // '\0'
				switch (achi + 1)
				{
				case 0 : // '\0'
					drawAchievementRow(130, 115, 0);
					break;

				case 1 : // '\001'
					drawAchievementRow(131, 116, 1);
					break;

				case 2 : // '\002'
					drawAchievementRow(134, 119, 2);
					break;

				case 3 : // '\003'
					drawAchievementRow(135, 120, 3);
					break;

				case 4 : // '\004'
					drawAchievementRow(136, 121, 4);
					break;

				case 5 : // '\005'
					drawAchievementRow(137, 122, 5);
					break;

				case 6 : // '\006'
					drawAchievementRow(138, 123, 6);
					break;

				case 7 : // '\007'
					drawAchievementRow(140, 125, 7);
					break;

				case 8 : // '\b'
					drawAchievementRow(141, 126, 8);
					break;

				case 9 : // '\t'
					drawAchievementRow(142, 127, 9);
					break;

				case 10 : // '\n'
					drawAchievementRow(143, 128, 10);
					break;

				case 11 : // '\013'
					drawAchievementRow(144, 129, 11);
					break;

				default:
					break;
				}
				achc++;
				break;

			case 1 : // '\001'
				if ((cursorRow != -1 || cursorCol != -1) && isUnlocked(achi))
				{
					switch (achi)
					{
					case 0 : // '\0'
						drawAchievementRow(130, 115, 0);
						break;

					case 1 : // '\001'
						drawAchievementRow(131, 116, 1);
						break;

					case 2 : // '\002'
						drawAchievementRow(134, 119, 2);
						break;

					case 3 : // '\003'
						drawAchievementRow(135, 120, 3);
						break;

					case 4 : // '\004'
						drawAchievementRow(136, 121, 4);
						break;

					case 5 : // '\005'
						drawAchievementRow(137, 122, 5);
						break;

					case 6 : // '\006'
						drawAchievementRow(138, 123, 6);
						break;

					case 7 : // '\007'
						drawAchievementRow(140, 125, 7);
						break;

					case 8 : // '\b'
						drawAchievementRow(141, 126, 8);
						break;

					case 9 : // '\t'
						drawAchievementRow(142, 127, 9);
						break;

					case 10 : // '\n'
						drawAchievementRow(143, 128, 10);
						break;

					case 11 : // '\013'
						drawAchievementRow(144, 129, 11);
						break;

					default:
						break;
					}
					achc++;
				}
				break;

			case 2 : // '\002'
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
		case 0 : // '\0'
			if (displayCursor + 1 < cursorEnd)
				drawButton(graphics, Constants.RIGHT_ARROW_X, Constants.ARROW_Y, Input.isKeyDown(8200), 1);
			break;

		case 1 : // '\001'
			int accessiblePage = 0;
			// The right arrow appears if any achievement after the cursor, up to 11, is unlocked.
			for (int acc = displayCursor + 1; acc <= 11; acc++)
				if (isUnlocked(acc))
					accessiblePage++;

			if (accessiblePage >= 1)
				drawButton(graphics, Constants.RIGHT_ARROW_X, Constants.ARROW_Y, Input.isKeyDown(8200), 1);
			break;
		}
		drawSelection(graphics);
	}

	private static void drawAchievementRow(int text, int desc, int i)
	{
		int w = Constants.ROW_WIDTH;
		GraphicsUtil.release(bufD);
		textBuffer = GraphicsUtil.loadString(desc, textBuffer);
		charWidths = GraphicsUtil.wrapLines(textBuffer, charWidths, w, (short)124);
		castSpell(text, Constants.CENTER_X, Constants.TITLE_Y, w, 3, backgroundImage);
		castSpell(desc, Constants.DESC_X, Constants.DESC_Y, w, 17, bufD);
		if (!isCompleted(i))
		{
			int value = i;
			switch (value)
			{
			case 0 : // '\0'
				int nbAch = 0;
				for (int i2 = 0; i2 < 4; i2++)
				{
					boolean flag = isSolved(i2 + 1);
					if (flag)
						nbAch++;
				}

				value = nbAch;
				break;

			case 1 : // '\001'
				nbAch = 0;
				for (int i2 = 0; i2 < 6; i2++)
				{
					boolean flag = isSolved(i2 + 1);
					if (flag)
						nbAch++;
				}

				value = nbAch;
				break;

			case 2 : // '\002'
				nbAch = 0;
				for (int i2 = 0; i2 < 4; i2++)
				{
					boolean flag = isSolved(i2 + 7);
					if (flag)
						nbAch++;
				}

				value = nbAch;
				break;

			case 3 : // '\003'
				nbAch = 0;
				for (int i2 = 0; i2 < 6; i2++)
				{
					boolean flag = isSolved(i2 + 7);
					if (flag)
						nbAch++;
				}

				value = nbAch;
				break;

			case 4 : // '\004'
				nbAch = 0;
				for (int i2 = 0; i2 < 4; i2++)
				{
					boolean flag = isSolved(i2 + 13);
					if (flag)
						nbAch++;
				}

				value = nbAch;
				break;

			case 5 : // '\005'
				nbAch = 0;
				for (int i2 = 0; i2 < 6; i2++)
				{
					boolean flag = isSolved(i2 + 13);
					if (flag)
						nbAch++;
				}

				value = nbAch;
				break;

			case 6 : // '\006'
				nbAch = 0;
				for (int i2 = 0; i2 < 18; i2++)
				{
					boolean flag = isSolved(i2 + 1);
					if (flag)
						nbAch++;
				}

				value = nbAch;
				break;

			case 7 : // '\007'
				value = bonusCount;
				break;

			case 8 : // '\b'
				value = bestScore;
				break;

			case 9 : // '\t'
				value = bestCombo;
				break;

			// Achievement 10 falls to default, and idText below stays -1, so no progress line is
			// drawn for it.
			default:
				value = 0;
				break;

			case 11 : // '\013'
				value = bestMoves;
				break;
			}
			int numbeachData = value;
			textPanel.clear();
			drawBitmapWith(textPanel, Constants.CENTER_X, Constants.PROGRESS_Y, 17, backgroundImage);
			int idText = -1;
			String t = "/4";
			// Each divisor must match its count above: 4 or 6 levels per group, 18 for all levels,
			// and the 300, 100 and 10 thresholds in refreshAchievements.
			switch (i)
			{
			case 0 : // '\0'
			case 2 : // '\002'
			case 4 : // '\004'
				idText = 148;
				t = "/4";
				break;

			case 1 : // '\001'
			case 3 : // '\003'
			case 5 : // '\005'
				idText = 148;
				t = "/6";
				break;

			case 7 : // '\007'
				idText = 148;
				t = "/27";
				break;

			case 6 : // '\006'
				idText = 148;
				t = "/18";
				break;

			case 8 : // '\b'
				idText = 149;
				t = "/300";
				break;

			case 9 : // '\t'
				idText = 151;
				t = "/100";
				break;

			case 11 : // '\013'
				idText = 149;
				t = "/10";
				break;
			}
			if (idText != -1)
			{
				textBuffer = GraphicsUtil.loadString(idText, textBuffer);
				textPanel.appendText(textBuffer);
				textPanel.appendString(" : ");
				textPanel.appendInt(numbeachData);
				textPanel.appendString(t);
				castSpellOn(textPanel, Constants.CENTER_X, Constants.STATUS_Y, Constants.SCREEN_WIDTH, 3, bufB);
			}
		} else
		{
			textBuffer = GraphicsUtil.loadString(148, textBuffer);
			castSpellOn(textBuffer, Constants.CENTER_X, Constants.STATUS_Y, Constants.SCREEN_WIDTH, 3, bufC);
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
		if (bestMoves >= 10)
			unlock(11);
		if (bestScore >= 300)
			unlock(8);
		if (bestCombo >= 100)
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
		cameraX = 0;
		cameraY = 0;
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
		bankLocked = false;
		resetCamera();
		selectedTab = -1;
		selectedPage = 0;
		firstEntity = -1;
		unitCount = 0;
		hoverActor = -1;
		hoverTimer = 0;
		Actor.counter = 0;
		clearPending = false;
		Actor.busy = false;
		Actor.locked = false;
		Actor.blocked = false;
		lastSelected = 4;
		fillIntArray(tabCounts, 0);
		fillIntArray(tabStates, 0);
		fillIntArray(bars, 0);
		endRequested = false;
		bossMode = false;
		disableInput = false;
		moveLocked = false;
		initObjects();
		movesLeft = 0;
		scrollOffset2 = 0;
		// Earned achievements are reset per level, but completedMask is not.
		earnedMask = 0;
		backBuffer3 = null;
		System.gc();
		mapWidth = 576; // 18*32
		collisionOriginX = 0;
		mapBottom = 128;
		collisionOriginY = 0;
		bottomMargin = 0;
		cursorY = mapBottom - 32;
		clipRange = 32768;
		fullRedraw = false;
		pendingEntity = null;
		dialogPanel = null;
		helpShown = false;
		enabled = false;
		canvas.setClip(0, 0, MAP_WIDTH, MAP_HEIGHT);
		if (x)
		{
			int num2 = subLevel;
			int style = level;
			if (level == -1)
				style = randomBelow(4);
			if (num2 == -1)
			{
				randomState = random.nextInt();
				num2 = nextRandom();
			}
			collisionOriginX = 0;
			// generate trail
			int styleTmp = style;
			int numTmp = num2;
			// Only the low 16 bits of the level number are used, split in base 101: minScale = num
			// % 101, then maxScale = (num / 101) % 101, so both are 0..100 (e.g. 10213 gives 12
			// and 1).
			int num = num2 & 0xffff;
			minScale = num % 101;
			num /= 101;
			maxScale = num % 101;
			// randomState is set to the level number before the scale draws below, not left at the
			// value from random.nextInt().
			randomState = numTmp;
			styleIndex = styleTmp;
			// scales are 16.16 fixed point
			minScale = (minScale << 16) / 50 + 32768;
			maxScale = (maxScale << 16) / 50 + 32768;
			// scaleX lies in [1.0, 2.0) and scaleY in [1.0, 1.5) in 16.16, because the low 16 bits
			// are added to 65536 (scaleY's are halved first).
			scaleX = 65536 + (nextRandom() & 0xffff);
			scaleY = 65536 + (nextRandom() & 0xffff) / 2;
			// generate points
			switch (styleIndex)
			{
			case 0 : // '\0'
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

			case 1 : // '\001'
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

			case 2 : // '\002'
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

			case 3 : // '\003'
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
				buildPath(styleIndex, Constants.PATH_STEPS);
			else
				buildPath(styleIndex, 64);
		} else
		{
			difficulty = 0;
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
							entryBounds[enemyTotal][0] = (short) ((dataReader.read() & 0xff) + ((dataReader.read() & 0xff) << 8)) << 16;
							entryBounds[enemyTotal][1] = (short) ((dataReader.read() & 0xff) + ((dataReader.read() & 0xff) << 8)) << 16;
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
			// collisionBits is cleared before computeSpline fills it for the loaded points.
			fillByteArray(collisionBits, (byte) 0);
			computeSpline();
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
				if (cameraMode == 2 || cameraMode == 0)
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
						// cameraX2 stays in [7, mapWidth - 7], e.g. [7, 569] for mapWidth 576;
						// cameraY2 cannot pass cursorY - 5.
						if ((cameraX2 += dragX) > mapWidth - 7)
							cameraX2 = mapWidth - 7;
					} else
					if (dragX < 0)
								if ((cameraX2 += dragX) < 7)
									cameraX2 = 7;
					if (dragY > 0)
					{
						if ((cameraY2 += dragY) > cursorY - 5)
							cameraY2 = cursorY - 5;
					} else
					if (dragY < 0)
					{
						cameraY2 += dragY;
						int y_min = 37;
						if (activeMode == 7 && (player.stats[15] == 10 || player.stats[15] == 19 || player.stats[15] == 13 || player.stats[15] == 6 || player.stats[15] == 13 || player.stats[15] == 5) || activeMode == 18)
							y_min = 12;
						if (cameraY2 < y_min)
							cameraY2 = y_min;
					}
				}
			updateCamera();
			scrollTiles();
			tickSprites();
		}
		catch (Exception exception) { }
	}

	private static void drawFrame(Canvas graphics)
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
		fillIntArray(bucketCounts, 0);
		for (int a = 0; a < actorCount; a++)
		{
			if (entityFlags[a] != 1) continue;
			Actor unit = units[a];
			int depth = unit.layer;
			// Cull: use BBox
			int tx = cameraX - 15;
			int ty = cameraY - 15;
			int right = viewWidth + 15 + 15;
			int bottom = viewHeight + 15 + 15;
			// Actor positions are 16.16, so >> 16 gives pixels before the bounds offsets are
			// added.
			int ex = (unit.x >> 16) + unit.bounds[0];
			int ey = (unit.y >> 16) + unit.bounds[1];
			int ew = unit.bounds[2] - unit.bounds[0];
			int eh = unit.bounds[3] - unit.bounds[1];
			if (rectsOverlap(tx, ty, right, bottom, ex, ey, ew, eh)
					|| unit == player)
			{
				// unit.layer must be a valid bucket index and each bucket must have room for every
				// visible actor on that layer.
				actorBuckets[depth][bucketCounts[depth]] = units[a];
				bucketCounts[depth]++;
			}
		}
	}

}
