package unnamed;

public final class GameCanvas implements Constants, Listener {
   static final int viewWidth = Constants.SCREEN_WIDTH;
   static final int viewHeight = Constants.SCREEN_HEIGHT;

   // Size of the tile buffer in 32-pixel tiles, one tile larger than the view
   private static int blocksX = (viewWidth + 32 - 1) / 32 + 1;
   private static int blocksY = (viewHeight + 32 - 1) / 32 + 1;
   /**
    * Buffer size in pixels. A 240-pixel view gives (240 + 31) / 32 + 1 = 9 tiles and 288 pixels,
    * so the view can sit up to 48 pixels into the buffer before columns are redrawn.
    */
   static final int MAP_WIDTH = blocksX << 5;
   static final int MAP_HEIGHT = blocksY << 5;
   private static Asset asset;
   private static long frameTime;
   private static int lastTileIndex = -1;
   private static int[] scratch = new int[3];
   private static int[] activeLayout;
   private static int[] tileFlags = new int[27];
   static int[] achievementRewards = new int[27];
   static byte[] dataBytes = null;
   static int selectedIndex = -1;
   private static boolean suspended = false;
   public static int gameState;
   static int frameCounter;
   static int stage = 1;
   private static short[] glyphWidths;
   private static short[] thicknesses = {87, 78, 54, 59, 74, 76, 91, 85, 86};
   static Surface canvas;
   public static Object syncObject;
   public static Object auxObject;
   static int[] pointPair = new int[2];
   static boolean animating = false;
   static Actor player;
   public static int gameMode;
   public static int difficulty;
   static boolean autoPlay = false;
   private static boolean paused = false;
   private static int enemyIndex = -1;
   static int[] tabStates = new int[5];
   static boolean levelComplete = false;
   private static int[] barTargets = new int[5];
   private static int barTotal = 0;
   static int[][] levelGrid = new int[5][27];
   static short[][] enemyData;
   private static int activePlayers;
   static int cursorY;
   private static int defaultOffset;
   static boolean endRequested;
   static int cursorX;
   public static int cameraX;
   public static int cameraY;
   public static int cameraMode;
   private static int targetX;
   private static int targetY;
   public static boolean atEdge;
   private static int scrollSpeed;
   private static int idleTicks;
   private static int idleLimit;
   private static int offsetX;
   private static int offsetY2;
   public static int cameraX2;
   public static int cameraY2;
   public static int activeWidgetIndex;
   public static boolean attackMode;
   private static boolean shaking;
   private static int shakeStep;
   private static int shakeAmpX;
   private static int shakeAmpY;
   private static int mapCols;
   private static int mapRows;
   private static boolean drawn;
   private static boolean dirty;
   private static int cameraTileX;
   private static int cameraTileY;
   private static int bufferOffsetX;
   private static int bufferOffsetY;
   static int mapWidth;
   static int mapBottom;
   static Actor[] units;
   static Actor cursorUnit;
   static int firstEntity;
   static int unitCount;
   private static boolean built;

   /**
    * With newBattle, units are placed at random from activeLayout; otherwise loadLevel2 supplies
    * them. Health totals, per-team levelGrid rows and tracked ids are rebuilt either way.
    */
   private static void initBattle(boolean newBattle, int level) {
      drawn = true;
      int defaultBase = 0;
      if(!newBattle) {
         defaultBase = defaultOffset;
      }

      cursorUnit = allocSprite(7);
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
                  x = randomRange(196, 572);
                  int py = randomRange(96, 224);
                  unit.posX = x << 16;
                  unit.posY = py << 16;
                  // Inside terrain, the ground found must be more than 12 and below cursorY; in
                  // open air it only has to be below cursorY. The loop retries with new random
                  // points until this test and the spacing test both pass.
                  if(unit.collidesAt(x << 16, py << 16)) {
                     dist = unit.findGroundY(x, py, true);
                     if(dist > 12 && dist < cursorY) {
                        placed = true;
                     }
                  } else {
                     dist = unit.findGroundY(x, py, false);
                     if(dist < cursorY) {
                        placed = true;
                     }
                  }

                  // A spot within 15 pixels on both axes of a unit already placed is rejected.
                  // This assumes allocSprite hands out consecutive indices, since earlier units
                  // are read as units[firstEntity .. firstEntity + countBefore).
                  if(placed && firstEntity != -1) {
                     for(int entity = firstEntity; entity < firstEntity + countBefore; ++entity) {
                        int dx = Math.abs((units[entity].posX >> 16) - x);
                        int dy = Math.abs((units[entity].posY >> 16) - dist);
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
                  // enemyIndex must be a valid row when gameMode is 1, because its default of -1
                  // would throw. A 1 in column 1 forces health 100 and difficulty 3.
                  if(enemyData[enemyIndex][1] == 1) {
                     spawned.health = 100;
                     difficulty = 3;
                  } else if(spawned.attributes[3] == 0) {
                     spawned.health = enemyData[enemyIndex][1];
                  } else if(spawned.attributes[3] == 1) {
                     spawned.health = enemyData[enemyIndex][13];
                  } else if(spawned.attributes[3] == 2) {
                     spawned.health = enemyData[enemyIndex][14];
                  }
               }

               tabStates[row]++;
            }
         }

         unitCount = unitIndex;
         if(lastTileIndex != 1) {
         }
      } else {
         loadLevel2(defaultBase + 1);
      }

      DataReader.releaseAll();
      System.gc();
      resetCamera();
      // Totals are summed per attributes[3] group over living kind-1 units, and barTotal is the
      // largest group total. When endRequested is set, the previous totals are kept.
      if(!endRequested) {
         fillIntArray(barTargets, 0);

         for(int entity = firstEntity; entity < firstEntity + unitCount; ++entity) {
            if(units[entity].kind == 1 && !units[entity].isDead()) {
               if(difficulty == 1 && gameMode == 2) {
                  units[entity].health = 200;
               }

               barTargets[units[entity].attributes[3]] += units[entity].health;
            }
         }

         barTotal = barTargets[0];

         for(int i = 1; i < barTargets.length; ++i) {
            if(barTotal < barTargets[i]) {
               barTotal = barTargets[i];
            }
         }
      }

      built = true;

      int i;
      for(i = 0; i < 27; ++i) {
         levelGrid[0][i] = 0;
      }

      tileFlags[0] = -1;
      tileFlags[1] = -1;
      tileFlags[2] = 2;
      tileFlags[3] = -1;
      tileFlags[11] = 1;
      tileFlags[24] = -1;
      tileFlags[25] = -1;
      tileFlags[26] = -1;
      tileFlags[9] = 3;
      if(gameMode == 0 || gameMode == 2) {
         for(int a = 0; a < 5; ++a) {
            if(difficulty == 1 && gameMode == 2) {
               for(i = 0; i < 27; ++i) {
                  levelGrid[a][i] = 0;
               }

               levelGrid[a][0] = -1;
               levelGrid[a][1] = -1;
               levelGrid[a][3] = -1;
               levelGrid[a][10] = 4;
               levelGrid[a][24] = -1;
               levelGrid[a][25] = -1;
               levelGrid[a][26] = -1;
            } else if(difficulty == 4 && gameMode == 2) {
               for(i = 0; i < 27; ++i) {
                  levelGrid[a][i] = 0;
               }

               levelGrid[a][0] = -1;
               levelGrid[a][1] = -1;
               levelGrid[a][3] = -1;
               levelGrid[a][7] = 1;
               levelGrid[a][9] = 3;
               levelGrid[a][10] = 3;
               levelGrid[a][13] = 1;
               levelGrid[a][16] = 3;
               levelGrid[a][21] = 1;
               levelGrid[a][22] = 3;
               levelGrid[a][24] = -1;
               levelGrid[a][25] = -1;
               levelGrid[a][26] = -1;
            } else if(difficulty == 5 && gameMode == 2) {
               for(i = 0; i < 27; ++i) {
                  levelGrid[a][i] = 0;
               }

               levelGrid[a][3] = -1;
               levelGrid[a][11] = 1;
               levelGrid[a][7] = -1;
               levelGrid[a][16] = 4;
               levelGrid[a][23] = 2;
               levelGrid[a][2] = 2;
               levelGrid[a][10] = 3;
               levelGrid[a][24] = -1;
               levelGrid[a][25] = -1;
               levelGrid[a][26] = -1;
            } else if(difficulty == 2 && gameMode == 2) {
               for(i = 0; i < 27; ++i) {
                  levelGrid[a][i] = 0;
               }

               levelGrid[a][0] = -1;
               levelGrid[a][2] = -1;
            } else {
               System.arraycopy(tileFlags, 0, levelGrid[a], 0, 27);

               for(i = 0; i < 27; ++i) {
                  levelGrid[a][i] += achievementRewards[i];
               }
            }
         }
      } else if(gameMode == 1) {
         if(autoPlay) {
            for(i = 0; i < 27; ++i) {
               levelGrid[0][i] = -1;
            }
         } else {
            System.arraycopy(tileFlags, 0, levelGrid[0], 0, 27);

            for(i = 0; i < 27; ++i) {
               levelGrid[0][i] += achievementRewards[i];
            }
         }
      }

      // Slots 24 to 26 are forced to -1 in every row, whatever the mode branch set.
      for(i = 0; i < 5; ++i) {
         levelGrid[i][24] = -1;
         levelGrid[i][25] = -1;
         levelGrid[i][26] = -1;
      }

      activePlayers = 0;

      for(i = 0; i < 5; ++i) {
         if(barTargets[i] != 0) {
            ++activePlayers;
         }
      }

      cursorX = firstEntity;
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
      idleLimit = 18;
      scrollSpeed = 5;
      idleTicks = 0;
      atEdge = false;
      cameraX2 = Constants.SCREEN_WIDTH / 2;
      cameraY2 = Constants.SCREEN_HEIGHT / 2;
      cameraX = 0;
      cameraY = 0;
   }

   private static void setScrollTarget(int x, int y) {
      // Only negative targets are clamped here; mode 1 in updateCamera clamps the far edges.
      targetX = x < 0?0:x;
      targetY = y < 0?0:y;
      // Stores the focus point's offset from the camera so mode 1 can keep it during the scroll.
      offsetX = cameraX2 - cameraX;
      offsetY2 = cameraY2 - cameraY;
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
      if(cameraMode == mode) {
         return;
      }

      switch(cameraMode) {
      case 0:
         Actor.cameraLocked = false;
         break;
      case 2:
         // Leaving mode 2 re-derives the focus point from the view centre, so the next mode starts
         // from where the camera actually is.
         cameraX2 = cameraX + Constants.SCREEN_WIDTH / 2;
         cameraY2 = cameraY + Constants.SCREEN_HEIGHT / 2;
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

      cameraMode = mode;
   }

   private static void updateCamera() {
      switch(cameraMode) {
      case 0:
         // Mode 0 keeps the focus point cameraX2/cameraY2 at least 40 pixels inside the view. The
         // assignment inside each condition runs only when the camera has left that margin, and
         // the result is then clamped to the map.
         if(cameraX > cameraX2 - 40 && (cameraX = cameraX2 - 40) < 0) {
            cameraX = 0;
         }

         if(cameraX < cameraX2 + 40 - viewWidth && (cameraX = cameraX2 + 40 - viewWidth) > mapWidth - viewWidth) {
            cameraX = mapWidth - viewWidth;
         }

         if(cameraY > cameraY2 - 40 && (cameraY = cameraY2 - 40) < 0) {
            cameraY = 0;
         }

         if(cameraY + viewHeight < cameraY2 + 40 && (cameraY = cameraY2 + 40 - viewHeight) > mapBottom - viewHeight) {
            cameraY = mapBottom - viewHeight;
         }
         break;
      case 1: {
         int moved = 0;
         // Speed rises by 3 per frame up to idleLimit; with the values from resetCamera that is 5,
         // 8, 11, 14, 17, then 18.
         if((scrollSpeed += 3) > idleLimit) {
            scrollSpeed = idleLimit;
         }

         // Reaching the target or hitting a map edge ends the scroll and hands over to mode 2.
         if(moveCameraTowardTarget()) {
            if(cameraX < 0) {
               cameraX = 0;
               moved = 1;
            }

            if(cameraX > mapWidth - viewWidth) {
               cameraX = mapWidth - viewWidth;
               moved = 1;
            }

            if(cameraY < 0) {
               cameraY = 0;
               moved = 1;
            }

            if(cameraY > mapBottom - viewHeight) {
               cameraY = mapBottom - viewHeight;
               moved = 1;
            }
         } else {
            if(cameraX < 0) {
               cameraX = 0;
            }

            if(cameraX > mapWidth - viewWidth) {
               cameraX = mapWidth - viewWidth;
            }

            if(cameraY < 0) {
               cameraY = 0;
            }

            if(cameraY > mapBottom - viewHeight) {
               cameraY = mapBottom - viewHeight;
            }

            moved = 1;
         }

         // Carries the focus point along, so its offset from the camera stays as it was when the
         // scroll began.
         cameraX2 = cameraX + offsetX;
         cameraY2 = cameraY + offsetY2;
         if(moved != 0) {
            setCameraMode(2);
         }
         break;
      }
      case 2:
         cameraX = cameraX2 - (viewWidth >> 1);
         cameraY = cameraY2 - (viewHeight >> 1);
         if(cameraX < 0) {
            cameraX = 0;
         }

         if(cameraX > mapWidth - viewWidth) {
            cameraX = mapWidth - viewWidth;
         }

         if(cameraY < 0) {
            cameraY = 0;
         }

         if(cameraY > mapBottom - viewHeight) {
            cameraY = mapBottom - viewHeight;
         }
         break;
      case 3: {
         Actor target;
         if((target = getSprite(activeWidgetIndex)) != null) {
            if((scrollSpeed += 3) > idleLimit) {
               scrollSpeed = idleLimit;
            }

            // The controlled player leads the view by attributes[5] * LOOK_AHEAD while in an
            // active state and before the level is complete.
            if(target.kind == 1 && target == player && !levelComplete && Actor.isActiveState(target.attributes[15])) {
               targetX = (target.posX >> 16) - (viewWidth >> 1) + target.attributes[5] * Constants.LOOK_AHEAD;
            } else {
               targetX = (target.posX >> 16) - (viewWidth >> 1);
            }

            targetY = (target.posY >> 16) - (viewHeight >> 1);
            offsetX = cameraX2 - cameraX;
            offsetY2 = cameraY2 - cameraY;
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

            if(targetY > mapBottom - viewHeight) {
               targetY = mapBottom - viewHeight;
            }

            moveCameraTowardTarget();
            cameraX2 = cameraX + offsetX;
            cameraY2 = cameraY + offsetY2;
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
         cameraX += dx;
         cameraY += dy;
         ++shakeStep;
      }

   }

   /**
    * Distance here is |dx| + |dy|. The method returns false only when the camera already sat on
    * the target, which also sets atEdge. It returns true when the camera moved, including the
    * final snap once the distance is within scrollSpeed.
    */
   private static boolean moveCameraTowardTarget() {
      int dx = targetX - cameraX;
      int dy = targetY - cameraY;
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int cheb = absX + absY;
      atEdge = false;
      int maxAbs;
      if(cheb <= 0) {
         cameraX = targetX;
         cameraY = targetY;
         atEdge = true;
         return false;
      } else if(cheb <= scrollSpeed) {
         cameraX = targetX;
         cameraY = targetY;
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
         // A non-zero idleTicks caps the summed step at idleTicks pixels. resetCamera sets it to
         // 0, which turns the cap off.
         if(idleTicks != 0 && (maxAbs = Math.abs(stepX) + Math.abs(stepY)) > idleTicks) {
            stepX = (stepX * idleTicks << 6) / maxAbs;
            stepY = (stepY * idleTicks << 6) / maxAbs;
         }

         // This parses as ((cameraX << 6) + stepX) >> 6. The fraction is dropped on every call,
         // and the arithmetic shift rounds toward negative infinity, so a 2.5-pixel step moves 2
         // pixels right but 3 pixels left.
         cameraX = (cameraX << 6) + stepX >> 6;
         cameraY = (cameraY << 6) + stepY >> 6;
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
         if((offset = cameraX - (cameraTileX << 5)) < 0) {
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
         if((offset = cameraY - (cameraTileY << 5)) < 0) {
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
         if((cameraTileX = cameraX / 32) > mapCols - blocksX) {
            cameraTileX = mapCols - blocksX;
         }

         if((cameraTileY = cameraY / 32) > mapRows - blocksY) {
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
    * Arguments are in buffer tiles. The clip limits Backdrop.draw to this rectangle before tiles
    * go over it. Map tiles are indexed row-major as tileX + tileY * mapCols.
    */
   private static void drawTiles(int x, int y, int w, int h, int tileX, int tileY) {
      int left = x << 5;
      int top = y << 5;
      int width = w << 5;
      int height = h << 5;
      canvas.setClip(left, top, width, height);
      Backdrop.draw(canvas);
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

      Backdrop.offset = 0;
      Backdrop.draw(canvas);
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

      int savedX = cameraX;
      int savedY = cameraY;
      cameraX = srcX;
      cameraY = srcY;
      cameraX = savedX;
      cameraY = savedY;
      Backdrop.offset = 0;
   }

}
