package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameCanvas implements Constants, Callback {

	static final int DISPLAY_WIDTH = Constants.SCREEN_WIDTH;
	static final int DISPLAY_HEIGHT = Constants.SCREEN_HEIGHT;
	/**
	 * Map size is 32 px per tile. For example, 10 columns give 320 px.
	 */
	static final int MAP_WIDTH = mapColumns << 5;
	static final int MAP_HEIGHT = mapRows << 5;

	private static Bitmap chatBox;
	private static Bitmap fontMedium;
	private static Bitmap fontLarge;

	private static long frameTime;

	private static int lastTileIndex = -1;
	private static int lastCellIndex = -1;
	private static int currentTier = -1;
	private static int cursorRow = 27;
	private static int cursorCol = 27;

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
	static int selectedIndex = -1;
	static int clickedSlot = -1;
	static short selectedItem = -1;
	private static short selectedLevel = 0;

	private static boolean dirty = false;

	private static GameState chatPanel;

	private static boolean paused = false;
	private static int previousState;
	private static int activeMode;
	private static boolean bankLocked = false;
	private static boolean busy;
	static boolean canContinue;
	private static byte[] optionValues = new byte[4];
	private static int currentMenu = 0;
	private static int cursorIndex;
	private static short[] cellColumns;
	private static int visibleCount;
	private static int pendingBonus;
	private static boolean flagX = false;
	static int gameSpeed = 1;
	private static int activeMask = 0;
	private static boolean cheatEnabled = false;
	private static Text activeEntity;
	private static short[] iconData;
	private static int frameCounter;
	private static int maxScroll;
	private static int pageSize;
	private static int energy = 93;
	private static int currentWave = 1;
	private static Text backBuffer2;
	private static short[] buttonCodes = { 87, 78, 54, 59, 74, 76, 91, 85, 86 };

	static Painter canvas;

	private static int hdrSize;
	private static int lastSelection = -1;
	private static short[] menuItems = new short[10];
	public static Text textBuffer = null;
	public static Text textPanel;
	private static short[] charWidths = new short[128];
	public static Object bufD;
	private static int[] tileMap = new int[91];
	static Actor player;
	public static int gameMode;
	public static int difficulty;
	public static int accountType;
	private static int pauseCount = 0;
	private static int[] bars = new int[3];
	static boolean autoPlay = false;
	private static boolean dirty2 = false;
	private static int inputMask = 0;
	private static int selectedSlot2 = -1;
	static int displayMode = 0;
	static int scrollOffset = 0;
	private static boolean showOverlay = false;

	static int bonusCount = 0;
	static long bonusBits = 0;

	private static SoundPlayer soundPlayer;

	private static short[] table = baseTable;
	private static int[] layoutA = { 4, 4, 0 };
	private static int[] layoutB = { 4, 4, 4 };

	private static Text overlayBuffer;

	static int enemyCount;

	private static int completedMask;
	private static int earnedMask;
	public static int bestCombo;
	public static int bestScore;
	public static int bestMoves;

	private static int bonusPending;

	static boolean endRequested;
	private static boolean disableInput;

	private static boolean drawn;

	private static void handleEvent(int i) {
		// Only case 1002 loops: when a submenu is open it re-dispatches with the focused cell's
		// code as the new event. Every other path leaves through the return after the switch.
		while (true) {
			switch (i) {
			case 9:
				selectedLevel = 1;
				processState();
				break;

			case 10:
				selectedLevel = 2;
				processState();
				break;

			case 11:
				selectedLevel = 3;
				processState();
				break;

			case 12:
				selectedLevel = 4;
				processState();
				break;

			case 13:
				selectedLevel = 5;

				switch (selectedItem) {
				case 0:
					if (isSolved(1) && isSolved(2) && isSolved(3)
							&& isSolved(4)) {
						processState();
					}
					break;

				case 1:
					if (isSolved(7) && isSolved(8) && isSolved(9)
							&& isSolved(10)) {
						processState();
					}
					break;

				case 2:
					if (isSolved(13) && isSolved(14) && isSolved(15)
							&& isSolved(16)) {
						processState();
					}
					break;

				case 3:
					if (isSolved(19) && isSolved(20) && isSolved(21)
							&& isSolved(22))
						processState();
				default:
				}
				break;

			case 14:
				selectedLevel = 6;

				switch (selectedItem) {
				case 0:
					if (isSolved(1) && isSolved(2) && isSolved(3)
							&& isSolved(4)) {
						processState();
					}
					break;

				case 1:
					if (isSolved(7) && isSolved(8) && isSolved(9)
							&& isSolved(10)) {
						processState();
					}
					break;

				case 2:
					if (isSolved(13) && isSolved(14) && isSolved(15)
							&& isSolved(16)) {
						processState();
					}
					break;

				case 3:
					if (isSolved(19) && isSolved(20) && isSolved(21)
							&& isSolved(22))
						processState();
				default:
				}

				break;

			case 15:
				Actor.restarting = true;

				disableInput = true;
				showOverlay = false;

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
				Actor.reset();
				canvas.setColor(-16675074);
				canvas.fillRect(0, 0, MAP_WIDTH, MAP_HEIGHT);
				setState(7);
				refreshScreen();
				break;

			case 17:
				Actor.resuming = true;
				showOverlay = false;
				Actor.restarting = true;
				Actor.scrollOffset = scrollOffset;

				int n3 = player.stats[15];

				// Actor status values 5, 6 and 10 force pose 0 and action 7 before play resumes.
				if ((n3 == 5) || (n3 == 6) || (n3 == 10)) {
					player.setPose((byte) 0);
					player.setAction((byte) 7);
				}

				setSubState(1);
				setCameraMode(4);
				setState(19);

				break;

			case 18: // auto play
				autoPlay = true;
				Actor.phase = 0;
				enemyCount = 0;
				initObjects();
				loadLevel2(38);
				selectedSlot2 = 1;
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
				refreshScreen();
				break;

			case 41:
				autoPlay = false;
				endRequested = false;
				flagX = false;
				// Restores the same defaults as the field initializer, so later setup reads known
				// codes.
				buttonCodes[0] = 87;
				buttonCodes[1] = 78;
				buttonCodes[2] = 54;
				buttonCodes[3] = 59;
				buttonCodes[4] = 74;
				buttonCodes[5] = 76;
				buttonCodes[6] = 91;
				buttonCodes[7] = 85;
				buttonCodes[8] = 86;
				pushPage();
				enterMenu(24);
				cellColumns[getSprite(73)] &= ~0x6000;

				cellColumns[getSprite(81)] |= 0x6000;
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
							startSound(100);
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
				energy = 93;
				currentWave = 1;
				initFont();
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
					if (bestMoves >= 10) {
						if (unlock(11)) {
							completedMask |= earnedMask;
							saveState();
						}
					}
					if (bestScore >= 300) {
						if (unlock(8)) {
							completedMask |= earnedMask;
							saveState();
						}
					}
					if (bestCombo >= 100) {
						if (unlock(9)) {
							completedMask |= earnedMask;
							saveState();
						}
					}

					resetGame();
					break;

				// Full wipe: this also clears bonusCount, completedMask, the best scores and the
				// bonus bits, then leaves through clearState. Case 68 keeps those and reopens menu
				// 18.
				case 65:
					bankLocked = false;
					lineCount = 0;
					bonusLevel = 0;
					activeMask = 0;
					bonusCount = 0;
					for (int i1 = 0; i1 < 27; i1++)
						achievementRewards[i1] = 0;

					for (int i1 = 0; i1 < 27; i1++) {
						tileFlags[i1] = 0;
						achievementRewards[i1] = 0;
					}

					// These tile indices are set to -1 after the zeroing loop, so the zeroing
					// cannot overwrite them.
					tileFlags[0] = -1;
					tileFlags[1] = -1;
					tileFlags[2] = -1;
					tileFlags[3] = -1;
					tileFlags[11] = -1;
					tileFlags[24] = -1;
					tileFlags[25] = -1;
					tileFlags[26] = -1;
					tileFlags[9] = -1;

					pauseCount = 0;
					completedMask = 0;
					bestScore = 0;
					bestCombo = 0;
					bestMoves = 0;
					bonusPending = 0;
					bonusBits = 0L;
					bonusTotal = 0;

					for (int i1 = 0; i1 < 18; i1++)
						animFrameStarts[i1] = 0;

					saveState();
					clearState();
					break;

				case 68:
					bankLocked = false;
					lineCount = 0;
					bonusLevel = 0;
					activeMask = 0;
					for (int i1 = 0; i1 < 27; i1++)
						achievementRewards[i1] = 0;

					for (int i1 = 0; i1 < 27; i1++) {
						tileFlags[i1] = 0;
						achievementRewards[i1] = 0;
					}

					tileFlags[0] = -1;
					tileFlags[1] = -1;
					tileFlags[2] = -1;
					tileFlags[3] = -1;
					tileFlags[11] = -1;
					tileFlags[24] = -1;
					tileFlags[25] = -1;
					tileFlags[26] = -1;
					tileFlags[9] = -1;
					pauseCount = 0;
					bonusTotal = 0;

					for (int i1 = 0; i1 < 18; i1++)
						animFrameStarts[i1] = 0;
					saveState();
					pushPage();
					enterMenu(18);
					break;
				}
				break;

			case 1009:
				if (getPageTail() != 33) {
					clearState();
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
					GraphicsUtil.setGraphics(bufD);
					activeEntity = GraphicsUtil.getString(49, null).format(version);
					iconData = GraphicsUtil.wrapText(activeEntity, null, Constants.TEXT_AREA_WIDTH, (short) 124);
					maxScroll = iconData[0];
					// Lines per page is 60 px divided by the line height. For example, a 12 px
					// line gives 5 lines.
					pageSize = 60 / GraphicsUtil.lineHeight();
					frameCounter = 1;
					pushPage();
					enterMenu(5);
				break;

				case 28:
					if (activeMode == 5 && currentMenu == 6) {
						if (bestMoves >= 10) {
							if (unlock(11)) {
								completedMask |= earnedMask;
								saveState();
							}
						}

						if (bestScore >= 300) {
							if (unlock(8)) {
								completedMask |= earnedMask;
								saveState();
							}
						}

						if (bestCombo >= 100) {
							if (unlock(9)) {
								completedMask |= earnedMask;
								saveState();
							}
						}
						cheatEnabled = false;
					} else
						cheatEnabled = true;

					pushPage();
					setState(13);
					break;

				case 83:
					if (isSolved(1) && isSolved(2) && isSolved(3) && isSolved(4)) {
						pushPage();
						enterMenu(20);
						selectedItem = 1;
					} else {
						pushPage();
						enterMenu(23);
						selectedItem = 1;
					}
					break;

				case 84:
					if (isSolved(7) && isSolved(8) && isSolved(9)
							&& isSolved(10)) {
						pushPage();
						enterMenu(21);
						selectedItem = 2;
					} else {
						pushPage();
						enterMenu(23);
						selectedItem = 2;
					}
					break;

				case 82:
					pushPage();
					enterMenu(19);
					selectedItem = 0;
					break;

				case 35:
					soundPlayer.stop();
					chatPanel.open("mnu");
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
					selectedSlot2 = -1;
					difficulty = mapKeyToIndex(buttonCodes[0]);
					lastTileIndex = -1;
					lastCellIndex = -1;
					currentTier = -1;
					cursorRow = 27;
					cursorCol = 27;

					short code = buttonCodes[1];
					// True only for 78 or 79, so together with the next test only code 79 selects
					// tier 12.
					boolean bool = (code <= 79) && (78 <= code);

					if (bool && (code != 78))
						currentTier = 12;
					else
						currentTier = 11;

					// With the default code 54 this gives tile index 0.
					lastTileIndex = (buttonCodes[2] - 54);

					switch (buttonCodes[3]) {
					case 58:
						accountType = 58;
						activeLayout = layoutA;
						break;

					case 59:
						accountType = 0;
						activeLayout = layoutA;
						break;

					case 60:
						accountType = 0;
						activeLayout = layoutB;
						break;

					case 61:
						accountType = 61;
						activeLayout = layoutB;
						break;
					}

					switch (buttonCodes[4]) {
					case 74:
						Actor.theme = 0;
						bgImageData = Constants.BOARD_3;
						break;

					case 76:
						Actor.theme = 1;
						bgImageData = Constants.BOARD_6;
						break;

					case 77:
						Actor.theme = 2;
						bgImageData = Constants.BOARD_9;
						break;
					}

					// This switch runs after the one above, so when both codes match, the theme
					// set here wins.
					switch (buttonCodes[5]) {
					case 74:
						Actor.theme = 0;
						auxSoundData = Constants.BOARD_3;
						break;

					case 76:
						Actor.theme = 1;
						auxSoundData = Constants.BOARD_6;
						break;

					case 77:
						Actor.theme = 2;
						auxSoundData = Constants.BOARD_9;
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

					processState2();
					break;

				case 40:
					autoPlay = false;
					endRequested = false;
					flagX = false;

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

					selectedItem = (short) randomRange(0, i1);

					// i1 can reach 4, so the pick is clamped to the last handled item, 3.
					if (selectedItem > 3)
						selectedItem = 3;

					int n = 0;

					switch (selectedItem) {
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

					// Range example: n = 30 with a key code below 80 gives 80 - 30 = 50, so
					// randomInRange(25, 50).
					if (lastKeyCode >= 80) {
						short length = (short) (100 - n);
						selectedIndex = randomInRange(length / 2,
								length);

					} else {
						short range = (short) (80 - n);
						selectedIndex = randomInRange(range / 2,
								range);

					}

					// Even picks are negated, so the sign follows the parity of the drawn value.
					if (selectedIndex % 2 != 1)
						selectedIndex = 0 - selectedIndex;

					int randomRange = randomRange(1, 6);

					// Item 3 has no board branch, so bgImageData keeps whatever it held before.
					switch (selectedItem) {
					case 0:

						switch (randomRange) {
						case 1:
						case 2:
							bgImageData = Constants.BOARD_1;
							break;

						case 3:
						case 4:
							bgImageData = Constants.BOARD_2;
							break;

						case 5:
						case 6:
							bgImageData = Constants.BOARD_3;
							break;
						}
						break;

					case 1:
						switch (randomRange) {
						case 1:
						case 2:
							bgImageData = Constants.BOARD_4;
							break;

						case 3:
						case 4:
							bgImageData = Constants.BOARD_5;
							break;

						case 5:
						case 6:
							bgImageData = Constants.BOARD_6;
							break;
						}
						break;

					case 2:
						switch (randomRange) {
						case 1:
						case 2:
							bgImageData = Constants.BOARD_7;
							break;

						case 3:
						case 4:
							bgImageData = Constants.BOARD_8;
							break;

						case 5:
						case 6:
							bgImageData = Constants.BOARD_9;
							break;
						}
						break;
					}

					gameMode = 0;
					selectedSlot2 = -1;
					difficulty = mapKeyToIndex(i);
					if (selectedItem == 0)
						lastTileIndex = 2;
					else
						lastTileIndex = -1;

					lastCellIndex = -1;
					// Item 0 maps to tier 11 and every higher item to tier 12.
					currentTier = 11 + (selectedItem > 1 ? 1 : selectedItem);
					cursorRow = 27;
					cursorCol = 27;
					activeLayout = layoutA;
					accountType = 0;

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

						refreshScreen();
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
					// and for any unlisted menu, clearState runs.
					if (pendingBonus == 0) {
						switch (currentMenu) {
						case 20:
						case 21:
						case 22:
						case 19:
							setState(4);
							enterMenu(18);
							Clock.reset();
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
					clearState();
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
		autoPlay = false;
		resetCamera();
		saveState();
		scrollOffset = 0;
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
	 * In menu 0 only ids up to hdrSize are fetched. For a higher id the previous textBuffer is
	 * returned unchanged.
	 */
	private static Text drawText(int i) {
		if (currentMenu == 0) {
			if (i <= hdrSize)
				textBuffer = GraphicsUtil.getString(i, 2, textBuffer);
		} else {
			switch (i) {
			case 27:
			case 26:
				// Builds "label on/off" in the shared textPanel. The panel is cleared on every
				// call, so callers must draw the result before the next call.
				textBuffer = GraphicsUtil.getString(i, textBuffer);
				textPanel.clear();
				textPanel.append(textBuffer);
				textPanel.append(" ");
				textBuffer = GraphicsUtil.getString(getOptionIndex(i), textBuffer);
				textPanel.append(textBuffer);
				return textPanel;

			default:
				textBuffer = GraphicsUtil.getString(i, textBuffer);
			}
		}
		return textBuffer;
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

	private static boolean isPaused() {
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

	private static void processState() {
		autoPlay = false;
		// A failed level load is printed and swallowed, so the caller continues in whatever state
		// loadLevel left.
		try {
			loadLevel(selectedLevel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	private static void initResources(int i) {
		// The language must load first, because the panels take their font from string 47.
		GraphicsUtil.loadLanguage(i);
		textBuffer = GraphicsUtil.getString(47, textBuffer);
		textPanel = new Text(1024, textBuffer.getFont());
		new Text(1024, textBuffer.getFont());
		overlayBuffer = new Text(256, textBuffer.getFont());
	}

	private static void drawImage(int i, int i1, int i2, int i3) {
		textBuffer = GraphicsUtil.getString(i, textBuffer);
		GraphicsUtil.drawString(textBuffer, i1, i2, i3);
	}

	public static void drawBitmap(Text bmp, int x, int y, int anchor) {
		GraphicsUtil.drawString(bmp, x, y, 0x11);
	}

	public static void drawBitmapWith(Text bmp, int drawX, int drawY, int flags, Object depthBuffer) {
		GraphicsUtil.setGraphics(depthBuffer);
		GraphicsUtil.drawString(bmp, drawX, drawY, flags);
	}

}
