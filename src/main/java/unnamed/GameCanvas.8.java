package unnamed;

public final class GameCanvas implements Constants, Callback {
	static final int viewWidth = Constants.SCREEN_WIDTH;
	static final int viewHeight = Constants.SCREEN_HEIGHT;
	/**
	 * Map size in pixels at 32 pixels per block. For example, 10 blocks give 320.
	 */
	static final int MAP_WIDTH = GameCanvas.blocksX << 5;
	static final int MAP_HEIGHT = GameCanvas.blocksY << 5;
	private static Bitmap fontLarge;
	private static long frameTime;
	private static int[] pieceCounts = new int[3];
	private static int[] activeLayout;
	private static int[] tileFlags = new int[27];
	static int[] achievementRewards = new int[27];
	private static int[] animFrameStarts = new int[18];
	private static int bonusTotal = 0;
	static byte[] bgImageData = null;
	static byte[] auxSoundData = null;
	private static short lastKeyCode = 0;
	static int selectedIndex = -1;
	static int clickedSlot = -1;
	static short selectedItem = -1;
	private static short cursorCol2 = 0;
	private static int[] costTable = {131072, 131072, 65536, 8192, 16384, 8192, 16384, -1};
	private static GameState chatPanel;
	private static boolean paused = false;
	public static int frameCounter2 = 0;
	private static int activeMode;
	private static long flagBits = 0L;
	private static boolean bankLocked = false;
	static int gameState;
	private static int defaultState;
	private static int stateTicks = 0;
	private static boolean busy = false;
	static boolean canContinue = false;
	private static boolean musicOn = false;
	private static int[] buttonStates = new int[4];
	private static int[] levelCounts = new int[26];
	private static boolean flagX = false;
	static int gameSpeed = 1;
	private static boolean cheatEnabled = false;
	private static Font activeEntity;
	private static short[] iconData;
	private static short[] glyphWidths;
	private static short[] buttonCodes = {87, 78, 54, 59, 74, 76, 91, 85, 86};
	static Canvas canvas;
	public static Font textBuffer = null;
	public static Font textPanel;
	public static Object bufB;
	public static Object bufD;
	private static Object bufH;
	static boolean animating = false;
	static Actor player;
	static boolean useAltLayout = true;
	static byte actionStyle = 0;
	private static long actionStartTime;
	private static int actionTimeout = 2500;
	public static int gameMode;
	public static int difficulty;
	private static int[] bars = new int[3];
	public static int activeFlags = 0;
	static boolean autoPlay = false;
	private static boolean dirty2 = false;
	private static int zoomFactor = 65536;
	static long lastEventTime = 0L;
	private static long deadlineMs = 0;	
	static boolean fullRedraw = false;
	static boolean cameraMoving = false;
	private static boolean interrupted = false;
	private static int selectedSlot2 = -1;
	static int selectedIndex2 = -1;
	static int pendingCount = 0;
	static int displayMode = 0;
	private static int idleCounter = 0;
	static boolean levelComplete = false;
	static boolean attacking = false;
	private static boolean hasSave = false;
	private static int[] barTargets = new int[5];
	private static int[] barValues = new int[5];
	private static int[] barSteps = new int[5];
	static int inputIdleTicks = 0;
	private static boolean clearPending = false;
	private static int cooldownTicks = 0;
	private static boolean confirmed = false;
	private static int cameraSpeed = CAMERA_SPEED_MAX;
	private static Actor pendingAttacker = null;
	private static byte cursorIndex2;
	static int activeSlot = -1;
	private static int slotTimer;
	private static boolean confirmExit = false;
	private static short[] activeKeyMap = GameCanvas.keyMapUp;
	private static int hoverY;
	static Font dialogPanel;
	private static long lastInputTime;
	static boolean hintVisible;
	private static int lastTurnTick;
	private static int pendingTileIndex;
	static short[][] enemyData;
	static boolean endRequested;
	private static boolean disableInput;
	private static boolean moveLocked;
	public static boolean atEdge;
	private static int idleLimit;
	public static int cameraX2;
	public static int cameraY2;
	public static int activeWidgetIndex;
	public static boolean attackMode;
	private static boolean built;
	private static int selectionRect[];
	private static boolean flagK = false;
	private static int cameraTileX;
	private static int cameraTileY;
	private static int bufferOffsetX;
	private static int bufferOffsetY;
	static int mapWidth;
	static int mapBottom;
	static Actor[] units;
	static Actor cursorUnit;
	static byte[] entityFlags;
	static int firstEntity;
	static int unitCount;
	private static boolean flagA = false;
	static int actorCount;
	static int collisionOriginX;
	static int collisionOriginY;
	private static int bottomMargin;
	public static long nextTurnTimeLeft;
	private static long stateStartTime;
	private static long turnDuration;
	public static long pauseOffset;
	private static int finished;
	private static long exitTime;
	public static long pauseThreshold;

	
	private void updateState()
	{
		stateTicks++;
		// A pending tile index forces state 7 until it is confirmed.
		if (pendingTileIndex >= 0 && gameState != 7)
		{
			setSubState(7);
		}
		if (dialogPanel != null)
		{
			if ((Actor.eventFlags & 512) != 0)
			{
				dialogPanel = null;
				hoverY = -1;
			}
			// The hint step runs after 3500 ms without input, and only once any input time has
			// been recorded.
			if (Device.currentTime() - lastInputTime > 3500 && !hintVisible && lastInputTime != 0 && dialogPanel != null)
			{
				runSlotStep(1);
			}
		}
		// Cleared every tick and set only when state 5 focuses a unit. This keeps the level-exit
		// check at the end from firing in that same tick.
		hasSave = false;
		switch (gameState)
		{
			case 1:
				if (atEdge)
				{
					if (activeWidgetIndex != selectedIndex2)
					{
						setCameraMode(4);
						atEdge = false;
						focusOnUnit(selectedIndex2);
						return;
					}
					settleFocus();
					startPausedState();
					setSubState(2);
					if (player != null && player.status == 1 && player.stats[12] == 0)
					{
						player.signal((byte) 50);
					}
				}
				break;
			case 2:
				if (!Actor.animationRunning && !Actor.actionInProgress)
				{
					if (selectedIndex2 == -1)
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
						if (Device.isPressed(zoomFactor) && !Actor.targeting)
						{
							if (player != null && player.stats[12] == 1 && activeMode != 18)
							{
								inputIdleTicks = 0;
								if (player.action == 34 || player.action == 27 || pendingCount < player.actionLimit() && (player.action == 1 || player.action == 3))
								{
									player.setAction((byte) 17);
								}
							}
						}
						if (Device.isPressed(524352))
						{
							inputIdleTicks = 0;
							if (disableInput)
							{
								// Breaks out of the switch only. The shared steps after it still
								// run.
								break;
							}
							if ((player.action == 1 || player.action == 3 || player.action == 27 || player.action == 34 || player.action == 17 && pendingCount == 0) && (pendingCount == 0 || endRequested) && player.stats[12] == 1)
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
				if (Device.isPressed(4112))
				{
					if (player != null && player.status == 1)
					{
						Actor.targetX = cameraX2;
						Actor.targetY = cameraY2;
						if (player.stats[15] == 6 && Actor.targetMarker == null)
						{
							(Actor.targetMarker = allocSprite(4)).place(4, Actor.targetX << 16, Actor.targetY << 16);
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
					if (Device.isPressed(2052) || Device.isPressed(8200))
					{
						if (player.action == 3)
						{
							if (player.stats[15] == 19 || player.stats[15] == 13 || player.stats[15] == 10 || player.stats[15] == 6)
							{
								Actor.direction = 1;
							} else
							{
								if (Device.isPressed(2052))
								{
									Actor.direction = 1;
								} else if (Device.isPressed(8200))
								{
									Actor.direction = -1;
								}
							}
						}
					}
				}
				if (Device.isPressed(zoomFactor) && !Actor.targeting && player != null && player.stats[12] == 1 && !Device.isPressed(256) && !Device.isPressed(1024) && activeMode != 18)
				{
					inputIdleTicks = 0;
					setSubState(2);
					break;
				}
				if (Device.isPressed(524352) && activeMode != 19 && activeMode != 18)
				{
					inputIdleTicks = 0;
					if (pendingCount == 0 && player != null && player.status == 1 && player.stats[12] == 1 && !Actor.actionInProgress)
						setSubState(4);
				}
			break;
			case 4:
				cameraMoving = false;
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
					if (Device.isPressed(2052))
					{
						if (cursorIndex2 % 6 == 0)
						{
							cursorIndex2 += 5;
						} else
						{
							--cursorIndex2;
						}
					} else if (Device.isPressed(8200))
					{
						if (cursorIndex2 % 6 == 0 || (cursorIndex2 - cursorIndex2 / 6) % 5 != 0)
						{
							++cursorIndex2;
						} else
						{
							cursorIndex2 -= 5;
						}
					} else if (Device.isPressed(32770))
					{
						cursorIndex2 += 6;
					} else if (Device.isPressed(513))
					{
						cursorIndex2 -= 6;
					}
					
					// Vertical moves wrap by 30 (five rows). A result that lands in the missing
					// cells 27..29 is pushed one more row. Example: 4 up gives -2, plus 30 is 28,
					// so it becomes 22. 22 down gives 28, minus 30 is -2, so it becomes 4.
					if (cursorIndex2 < 0)
					{
						cursorIndex2 += 30;
						if (cursorIndex2 >= 27)
						{
							cursorIndex2 -= 6;
						}
					} else if (cursorIndex2 >= 27)
					{
						cursorIndex2 -= 30;
						if (cursorIndex2 < 0)
						{
							cursorIndex2 += 6;
						}
					}
					if (Device.isPressed(4112))
					{
						inputIdleTicks = 0;
						if (player.action == 25)
						{
							if (player.useSpecial(cursorIndex2))
							{
								if (gameState == 4)
								{
									setSubState(2);
								}
							}
						} else if (player.useCommand(cursorIndex2) && !isCommandLocked(cursorIndex2))
						{
							if (gameState == 4)
							{
								if (cursorIndex2 == 5 || cursorIndex2 == 10 || cursorIndex2 == 102)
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
						if (player != null && onKey(cursorIndex2))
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
					} else if (Device.isPressed(524352))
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
				++displayMode;
				if (displayMode > 2)
				{

					// Looks for the lowest rank() among units with flag bits 8 and 16 clear. 200
					// means none was found, and a result at index 0 is never focused (see the
					// check below).
					int bestCost = 200;
					int bestIndex = 0;
					// becomes 1 once every unit in the range has been handled
					int noneLeft = 0;
					for (int index = 0; index < actorCount; ++index)
					{
						int cost;
						if ((units[index].flags & 24) != 0 || (cost = units[index].rank()) > bestCost)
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
						interrupted = true;
					} else
					{
						interrupted = false;
					}
					if (interrupted)
					{
						if (activeSlot == -1)
						{
							activeSlot = firstEntity;
						}
						if ((units[activeSlot].flags & 24) == 0 && units[activeSlot].status == 1 && units[activeSlot].counters[9] > 0 && !units[activeSlot].isRemoved())
						{
							// slotTimer 0 means this unit has not started. Its queued damage
							// (counters[9]) lands after 5 frames. The cursor moves to the next
							// unit once 10 frames have passed with nothing left to apply.
							if (slotTimer == 0)
							{
								slotTimer = frameCounter2;
								units[activeSlot].pose = 3;
							} else if (frameCounter2 - slotTimer > 5)
							{
								// On difficulty 3, or in mode 1 when (gameSpeed - selectedItem) is
								// a multiple of 5, the unit is killed outright instead of losing
								// counters[9].
								if (difficulty == 3 || (gameSpeed - selectedItem) % 5 == 0 && gameMode == 1)
								{
									units[activeSlot].health = 0;
								} else
								{
									units[activeSlot].health -= units[activeSlot].counters[9];
								}
								if (units[activeSlot].health <= 0)
								{
									units[activeSlot].health = 0;
								} else if (units[activeSlot].stats[17] == 1)
								{
									units[activeSlot].stats[17] = 0;
								}
								// The spawned sprite carries the damage amount, so counters[9]
								// must be read before it is cleared.
								createSprite((byte) 1, units[activeSlot].posX >> 16, units[activeSlot].posY >> 16).counters[0] = units[activeSlot].counters[9];
								units[activeSlot].counters[9] = 0;
							}
						} else if (frameCounter2 - slotTimer > 10)
						{
							if (units[activeSlot].action != 15)
							{
								units[activeSlot].pose = 2;
							} else
							{
								units[activeSlot].pose = 1;
							}
							++activeSlot;
							slotTimer = 0;
						}
						// After the last unit, noneLeft becomes 1 only if no live unit still has
						// queued damage. This gates leaving state 5 below.
						if (activeSlot >= firstEntity + unitCount)
						{
							activeSlot = -1;
							noneLeft = 1;
							for (int unitIndex = firstEntity; unitIndex < firstEntity + unitCount; ++unitIndex)
							{
								if ((units[unitIndex].flags & 24) == 0 && units[unitIndex].status == 1 && units[unitIndex].counters[9] > 0 && !units[unitIndex].isRemoved())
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
						displayMode = 0;
						hasSave = true;
						idleCounter = 0;
					} else if (++idleCounter >= 10 && noneLeft != 0 && !levelComplete)
					{
						if (animating && gameMode != 0 && gameMode != 2)
						{
							actionStartTime = Device.currentTime();
							setSubState(16);
						} else
						{
							setSubState(9);
						}
					}
				}
			break;
			case 6:
				if (atEdge && pendingAttacker != null)
				{
					pendingAttacker.flags &= ~8;
				}
				// 65536 is one pixel in 16.16, so the goal is one pixel below the attacker's
				// current position.
				boolean arrived = pendingAttacker.moveToward(cursorUnit, pendingAttacker.posX, pendingAttacker.posY + 65536);
				if (pendingAttacker != null && arrived)
				{
					pendingAttacker = null;
					if (pendingCount > 0)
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
				if (Device.isPressed(4112) && gameState == 7)
				{
					setSubState(defaultState);
				}
			break;
			case 9:
				if (!fullRedraw && !autoPlay && !endRequested)
				{
					// The previous targets become the starting values, and the new targets are the
					// summed health of live units per side, indexed by stats[3] (0..4).
					System.arraycopy(barTargets, 0, barValues, 0, 5);
					fillIntArray(barTargets, 0);
					for (int unitIndex = firstEntity; unitIndex < firstEntity + unitCount; ++unitIndex)
					{
						if (units[unitIndex].status == 1 && !units[unitIndex].isRemoved())
						{
							barTargets[units[unitIndex].stats[3]] += units[unitIndex].health;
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
					deadlineMs = Device.currentTime();
				}
				if (Device.currentTime() - deadlineMs > 2000)
				{
					fullRedraw = false;
				}
				if (autoPlay && (tryAutoFire() || fullRedraw))
				{
					break;
				}
				if (pendingCount < player.actionLimit() && nextTurnTimeLeft > 0 && player != null && player.status == 1 && player.counters[9] == 0 && !player.isRemoved() && entityFlags[player.index] == 1)
				{
					if (!tryAutoFire())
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
					if (Device.currentTime() - deadlineMs > 2000)
					{
						tryAutoFire();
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
				canContinue = false;
				musicOn = true;
				if (autoPlay)
				{
					canContinue = false;
					musicOn = true;
				}
				if (canContinue)
				{
					Actor actor = null;
					if (activeWidgetIndex != -1)
					{
						actor = units[activeWidgetIndex];
					}
					if (actor != null)
					{
						actor.showDetails();
					}
					if (Device.isPressed(4112))
					{
						canContinue = false;
					}
					return;
				}
				scrollTiles();
				if (flagK)
				{
					// redraw the dirty rectangle into the wrapping tile buffer, split at its seams
					flagK = false;
					int left = selectionRect[0];
					int top = selectionRect[1];
					int width = selectionRect[2] - selectionRect[0];
					int height = selectionRect[3] - selectionRect[1];
					int width2 = width;
					int top2 = top;
					int startX = left;
					int startY = top;
					int leftEdge = left;
					int right = leftEdge + width2;
					int bottom = top2 + height;
					int mapLeft = cameraTileX << 5;
					int mapTop = cameraTileY << 5;
					int offX = bufferOffsetX << 5;
					int offY = bufferOffsetY << 5;
					int mapPixelW = MAP_WIDTH;
					int mapPixelH = MAP_HEIGHT;
					if (leftEdge < mapLeft)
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
						if (top2 < mapTop)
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
				if (Device.isPressed(528464) || autoPlay)
				{
					for (int unitIndex = firstEntity; unitIndex < firstEntity + unitCount; ++unitIndex)
					{
						if ((units[unitIndex].flags & 24) == 16)
						{
							units[unitIndex].flags &= ~0x10;
						}
					}
					idleLimit = 18;
					player = units[firstEntity];
					beginTurn();
				} else
				{
					for (int unitIndex = firstEntity; unitIndex < firstEntity + unitCount; ++unitIndex)
					{
						Actor actor;
						if (entityFlags[unitIndex] == 1 && (actor = units[unitIndex]) != null && actor.status == 1)
						{
							if (unitIndex == activeWidgetIndex && (actor.flags & 24) == 16)
							{
								if (actor.canHighlight() && actor.stats[20] == 0)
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
							maxD = (actor = units[activeWidgetIndex]).posX;
							// In mode 1, a unit's details are shown once per enemyData[..][10]
							// kind. The bit in bonusTotal records that the kind was already shown.
							if (gameMode == 1 && !musicOn && actor.stats[3] != 0 && selectedSlot2 != -1 && (bonusTotal & 1 << enemyData[selectedSlot2][10]) == 0)
							{
								canContinue = true;
								musicOn = true;
								bonusTotal |= 1 << enemyData[selectedSlot2][10];
								return;
							}
						}
						int bestUnit = -1;
						for (int unitIndex = firstEntity; unitIndex < firstEntity + unitCount; ++unitIndex)
						{
							Actor actor;
							// Picks the unit with the smallest posX still right of the focused
							// unit (or right of 0 when none is focused). This walks the units left
							// to right.
							if (entityFlags[unitIndex] != 1 || !((actor = units[unitIndex]).posX > maxD) || (bestUnit != -1 && actor.posX - maxD >= units[bestUnit].posX - maxD))
							{
								continue;
							}
							bestUnit = unitIndex;
						}
						Actor actor = null;
						if (activeWidgetIndex != -1)
						{
							actor = units[activeWidgetIndex];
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
						setScrollTarget(mapWidth - collisionOriginX - viewWidth / 2, collisionOriginY + (mapBottom - collisionOriginY - bottomMargin - viewHeight) / 2);
					}
					updateInput();
					if (busy)
					{
						atEdge = true;
					}
					if (busy && atEdge)
					{
						idleLimit = 18;
						beginTurn();
						runSlotStep(1);
					}
				}
			// Returns instead of breaking, so state 14 skips the shared input, camera and
			// turn-timer steps below. The other early returns in this method do the same.
			return;
			case 15:
				if (Device.isPressed(4112) && !tryAutoFire())
				{
					closeResults();
				}
			break;
			case 16:
				if (selectedItem == -1)
				{
				    setSubState(9);
				    break;
				} else
				{
					if (useAltLayout)
					{
						switch (actionStyle)
						{
							case 1:
								// Action ids are laid out four per item. Example: item 2 with
								// style 1 in the alternate layout queues 169 + 8 = 177. Style 0
								// queues nothing in that layout.
								queueAction(169 + (selectedItem << 2));
							break;
							case 2:
								queueAction(172 + (selectedItem << 2));
							break;
						}
					} else
					{
						switch (actionStyle)
						{
							case 0:
								queueAction(171 + (selectedItem << 2));
							break;
							case 1:
								queueAction(170 + (selectedItem << 2));
							break;
							case 2:
								queueAction(172 + (selectedItem << 2));
							break;
						}
					}
				}
				// The queued action state ends after actionTimeout milliseconds (2500 by default).
				if (Device.currentTime() - actionStartTime > actionTimeout)
				{
				    setSubState(9);
				}
			break;
		}
		updateInput();
		// While the camera moves, speed drops by 5 per tick toward CAMERA_SPEED_MIN. After 6000 ms
		// without events it climbs back, and reaching CAMERA_SPEED_MAX ends the move.
		if (cameraMoving)
		{
			if (Device.currentTime() - lastEventTime > 6000)
			{
				if ((cameraSpeed += 5) > CAMERA_SPEED_MAX)
				{
					cameraSpeed = CAMERA_SPEED_MAX;
					cameraMoving = false;
				}
			} else if ((cameraSpeed -= 5) < CAMERA_SPEED_MIN)
			{
				cameraSpeed = CAMERA_SPEED_MIN;
			}
		}
		if (autoPlay)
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
					// time. Difficulty 1 in mode 2 uses a fixed 16000 ms turn instead of
					// turnDuration.
					if (difficulty == 1 && gameMode == 2)
					{
						nextTurnTimeLeft = stateStartTime + 16000L - Device.currentTime() + pauseOffset;
					} else
					{
						nextTurnTimeLeft = stateStartTime + turnDuration - Device.currentTime() + pauseOffset;
					}
					// Under 6000 ms left, the low-time counter is raised once per window, since
					// bit 1 of activeFlags then blocks repeats.
					if (nextTurnTimeLeft < 6000 && (activeFlags & 1) == 0)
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
			} else if (((Device.currentTime() - (exitTime + pauseOffset) > pauseThreshold ? 1 : 0) | (attacking ? 1 : 0)) != 0 && !hasSave)
			{
				levelComplete = false;
				setState2(0);
			}
		}
		// activeFlags is cleared 50 frames after the last turn tick.
		if (frameCounter2 - lastTurnTick > 50)
		{
			activeFlags = 0;
		}
		if (Device.isPressed(32) && activeMode != 19 && !Actor.menuLocked)
		{
			setState(5);
			enterMenu(6);
		}
    }

}
