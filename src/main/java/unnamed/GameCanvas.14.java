package unnamed;

public final class GameCanvas implements Constants, Callback {

    static final int viewWidth = SCREEN_WIDTH;              // visible canvas width in pixels
    static final int viewHeight = SCREEN_HEIGHT;            // visible canvas height in pixels
    static final int MAP_WIDTH = blocksX << 5;   // total map width in pixels
    static final int MAP_HEIGHT = blocksY << 5;  // total map height in pixels
    private static int[] tileFlags = new int[27];
    private static int[] animFrameStarts = new int[18];
    static byte[] bgImageData = null;
    static byte[] auxSoundData = null;
    static int selectedIndex = -1;
    static short selectedItem = -1;
    private static int[] costTable = {131072, 131072, 65536, 8192, 16384, 8192, 16384, -1};
    private static GameState chatPanel;
    private static boolean paused = false;
    private static int activeMode;
    private static short[] cellColumns;
    private static boolean flagX = false;
    private static short[] iconData;
    private static Bitmap backBuffer;
    public static Font textBuffer = null;
    public static Font textPanel;
    public static Object bufC;
    public static Object bufD;
    private static Object bufH;
    static Backdrop[] buttons;
    static int[] cursorPos = new int[2];
    static boolean animating = false;
    static Actor player;
    static byte actionStyle = 0;
    private static int[] bars = new int[3];
    public static int activeFlags = 0;
    static boolean autoPlay = false;
    private static boolean dirty2 = false;
    static long lastEventTime = 0L;
    static int selectedIndex2 = -1;
    static int messageId;
    static boolean levelComplete = false;
    static Actor lastPlayer = null;
    static int hitCount = 0;
    static Actor selectedSprite = null;
    static int lineStartX = 0;
    static int lineStartY = 0;
    static int lineStepX = 0;
    static int lineStepY = 0;
    static int lineColor = 0;
    static int lineProgress = 0;
    private static int shimmerOffset = 0;
    static int cursorY;
    public static int cameraX;                 // camera scroll position (world pixels)
    public static int cameraY;                 // camera vertical scroll
    public static int activeWidgetIndex;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int offsetX;
    private static int offsetY;
    static int mapWidth;
    static int mapBottom;
    private static int collisionWidth;
    private static int collisionHeight;
    static Actor[] units;     // sprite pool
    private static Actor[][] actorBuckets;
    private static int[] bucketCounts;
    static byte[] entityFlags;         // sprite pool index flags (0=free, 1=active)
    static int firstEntity;      // pool index of the first loaded type-1 actor
    static int unitCount;              // number of type-1 actors loaded
    static int actorCount;       // one past the highest used pool index
    private static byte[] collisionBits;        // collision bitmap: 1 bit per cell
    static int collisionOriginX;       // collision grid origin X
    static int collisionOriginY;       // collision grid origin Y
    private static long stateStartTime;
    public static long pauseOffset;
    private static int finished;
    private static long exitTime;


    private static void drawWorld(Canvas graphics, boolean clipToView) {
        Backdrop.draw(graphics);
        if (clipToView) {
            Canvas g = graphics;
            // This clamp writes back into the shared camera position, not a local copy.
            if (cameraY < 0) {
                cameraY = 0;
            }

            // the back buffer wraps, so it is drawn in up to four clipped pieces
            int offsetX = cameraX - (cameraTileX - GameCanvas.offsetX << 5);
            int offsetY = cameraY - (cameraTileY - GameCanvas.offsetY << 5);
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

        if (selectedSprite != null && (selectedSprite.flags & 24) == 0) {
            graphics.setColor(16777215);
            int lineX = lineStartX;
            int lineY = lineStartY;
            int steps = mapWidth / 12;

            // dotted aiming line, drawn segment by segment in fixed point
            for (int step = 0; step < steps; step++) {
                // Draws a segment only when one of its ends lies strictly inside the view, so a
                // segment whose ends are both off screen is skipped even if it crosses the view.
                if ((lineX + lineStepX >> 16) - cameraX > 0 && (lineX + lineStepX >> 16) - cameraX < viewWidth
                        && (lineY + lineStepY >> 16) - cameraY > 0 && (lineY + lineStepY >> 16) - cameraY < viewHeight
                        || (lineX >> 16) - cameraX > 0 && (lineX >> 16) - cameraX < viewWidth
                        && (lineY >> 16) - cameraY > 0 && (lineY >> 16) - cameraY < viewHeight) {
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
                                buttons[2].drawFrame(13, y0 - cameraX, (startFixed >> 16) - cameraY, 0);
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
                                buttons[2].drawFrame(13, (startFixed >> 16) - cameraX, y0 - cameraY, 0);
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
                Actor.drawTarget(selectedSprite.x, selectedSprite.y, selectedSprite.hitsTaken, lineColor);
            }
        }

        // Bucket 0 is never painted here; bucket 6 is painted last, on top of the rest.
        for (int bucket = 1; bucket < 6; ++bucket) {
            for (int index = 0; index < bucketCounts[bucket]; ++index) {
                actorBuckets[bucket][index].paint(graphics);
            }
        }

        for (int index = 0; index < bucketCounts[6]; ++index) {
            actorBuckets[6][index].paint(graphics);
        }

        if (player != null && player.subType == 3 && (player.data[15] == 1 || player.data[15] == 15 || player.data[15] == 18)) {
            int x = 0 + (player.x >> 16) - cameraX;
            int y = 0 + (player.y >> 16) - cameraY;
            byte kind = player.data[15];
            int labelY = y - 21;
            int labelX = x;
            byte code = kind;
            Canvas g = graphics;
            if (isGroundType(code) && activeWidgetIndex == selectedIndex2
                    && ((activeFlags & 1) == 0 && (player == null || player.data[19] != 1) && player.data[22] > 0)) {
                // The label shows once per frame while this counter lasts, so it limits how many
                // frames it appears.
                --player.data[22];
                GraphicsUtil.clearBuffer(bufD);
                textPanel.clear();
                textPanel.append(" ");
                textPanel.append(messageId);
                textPanel.append(" ");
                textPanel.append(GraphicsUtil.lookupText(168, textBuffer));
                int width;
                // Keeps the label box at least 20 px wide, then clamps it on screen; its top edge
                // is labelY - 63.
                if ((width = GraphicsUtil.measureWidth(textPanel)) < 20) {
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
                castSpellOn(textPanel, labelX, labelY - 63 + 17, SCREEN_WIDTH, 3, bufD);
            }
        }

        if (activeMode == 7 || activeMode == 18 || activeMode == 19) {
            Canvas g = graphics;
            int lineOffset = cursorY - cameraY;
            if (viewHeight >= lineOffset) {
                int w = viewWidth;
                int color = -16746025;
                drawFilledBox(g, -16746025, 0, lineOffset, w, 32);
                // Advances the scroll 3 px per frame and wraps at 112, the tile period, so the
                // strip repeats seamlessly.
                if ((shimmerOffset += 3) > 112) {
                    shimmerOffset = 0;
                }

                // Aligns tiles to world X. With viewWidth 240 and phase 10, count is 2, and each k
                // draws two upper tiles and three lower ones so the scrolled rows leave no gap.
                int phase = cameraX % 112;
                int count = (viewWidth - (112 - phase)) / 112 + 1;

                for (int k = 0; k <= count; ++k) {
                    buttons[7].drawFrame(0, -shimmerOffset + k * 112 - phase, lineOffset, 0);
                    buttons[7].drawFrame(0, -shimmerOffset + k * 112 - phase + 112, lineOffset, 0);
                    // The lower row, 6 px down, scrolls the opposite way.
                    buttons[7].drawFrame(0, shimmerOffset + k * 112 - phase - 168, lineOffset + 6, 0);
                    buttons[7].drawFrame(0, shimmerOffset + k * 112 - phase - 56, lineOffset + 6, 0);
                    buttons[7].drawFrame(0, shimmerOffset + k * 112 - phase + 56, lineOffset + 6, 0);
                }
            }
        }
    }


    private static void tickSprites() {
        for (int i = 0; i < actorCount; ++i) {
            if (entityFlags[i] == 1) {
                units[i].update();
            }
        }
    }

    private static void loadLevel2(int level) {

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

                        ++unitCount;
                        // findTarget skips flag-16 actors, so loaded units cannot be targeted
                        // while it stays set.
                        actor.flags |= 16;
                    }
                }
            } catch (Exception ignored) {
            }

            reader.close();
            DataReader.release();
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
            return units[slot];
        }
        return null;
    }

    static void removeSprite(int index) {
        Actor actor;
        // These types occupy collision cells, which are cleared from their bounds before the slot
        // is released.
        if ((actor = units[index]).type == 12 || actor.type == 8 || actor.type == 1) {
            Actor alias = actor;
            int x0 = (actor.x >> 16) + alias.bounds[0];
            int y0 = (alias.y >> 16) + alias.bounds[1];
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
        // Shrinks actorCount to one past the highest still-active slot, so loops over the pool
        // stop early.
        for (last = actorCount - 1; last >= 0 && entityFlags[last] != 1; --last) {
        }

        actorCount = last + 1;
        // Flags 8 and 16 mark the actor removed; drawWorld stops its aiming line once either is
        // set.
        actor.flags |= 24;
    }

    static Actor allocSprite(int type) {
        Actor[] pool = units;
        int typeCopy = type;
        Actor found = null;
        int slot = 0;
        if (pool == units) {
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


            found = units[slot];
            entityFlags[slot] = 1;
            if (slot >= actorCount) {
                actorCount = slot + 1;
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

    static Actor createSprite(byte kind, int x, int y) {
        Actor sprite;
        (sprite = allocSprite(10)).init(10, x + 18 << 16, y - 25 << 16);
        sprite.data[0] = kind;
        return sprite;
    }

    static void pushSpritesFrom(int dir, int strength, int originX, int originY) {
        // Strength becomes a 16.16 radius; only actors within it are affected.
        int force = strength << 16;
        int dirX = directionOffsets[dir][0];
        int dirY = directionOffsets[dir][1];

        for (int k = 0; k < actorCount; ++k) {
            if (entityFlags[k] == 1) {
                Actor target;
                switch ((target = units[k]).type) {
                    case 1:
                    case 8:
                    case 12:
                    case 13:
                    case 16:
                        // Only these actor types are pushed, and each clause exempts one
                        // direction-and-target pairing from the push.
                        if (force != 0 && (dir != 6 || target.type != 1 || target.subType != 20 && target != player) && (dir != 24 || target != player || target.subType != 24 || target.data[15] != 23) && (dir != 13 && dir != 9 || target.type != 1 || target != player) && (dir != 16 || target.type != 1 || target.subType != 24) && (dir != 6 || target.type != 1 || target.data[13] != 1)) {
                            cursorPos[0] = target.x - originX;
                            cursorPos[1] = target.centerY() - originY;
                            if (dir == 2) {
                                cursorPos[0] = player.data[5] * Math.abs(target.x - originX);
                            }

                            int dist;
                            if ((dist = normalizeVector(cursorPos)) <= force) {
                                int scaled;
                                // Blends from dirX at the edge of the radius to dirY at the
                                // origin, t = (force - dist) / force in 16.16. Targets whose
                                // blended factor has no whole part are left alone.
                                if ((scaled = (dirX << 16) + (int) ((long) (dirY - dirX << 16) * (int) (((long) force - dist << 16) / force) >> 16)) >> 16 != 0) {
                                    if (dir == 2 && target.type == 1) {
                                        if (target.subType == 18 || target.marked) {
                                            continue;
                                        }

                                        // Each type-1 target is pushed once by direction 2 until
                                        // marked is cleared; subType 18 is never pushed by it.
                                        target.marked = true;
                                    }

                                    // Velocity is the offset from the origin scaled by the factor
                                    // and cut to a third; the later direction cases override it.
                                    int vx = (int) ((long) cursorPos[0] * scaled >> 16) / 3;
                                    int vy = (int) ((long) cursorPos[1] * scaled >> 16) / 3;
                                    if (dir == 13 && target.type == 1) {
                                        int angle;
                                        int cosine = cos(angle = player.params[5] * 180 >> 16);
                                        int sine = randomBelow(angle);
                                        vx = player.data[5] * (int) (983040L * cosine >> 16);
                                        vy = (int) (983040L * sine >> 16);
                                        target.data[17] = 1;
                                    }

                                    if (dir == 9) {
                                        vx = 0;
                                        vy = 0;
                                    }

                                    if (dir == 19) {
                                        vy = -131072;
                                    }

                                    if (dir == 2) {
                                        vx = 65536 * (cursorPos[0] > 0 ? 1 : -1);
                                        vy = -589824;
                                    }

                                    target.setVelocity((int) ((long) vx << 16 >> 16), (int) ((long) vy << 16 >> 16));
                                    if (target.type == 1) {
                                        target.setKind((byte) 11);
                                    }

                                    target.applyEffect(dir, scaled >> 16);
                                }
                            }
                        }
                }
            }
        }
    }

    private static void clearSprites() {
        if (units == null) {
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
        // + unitCount - 1.
        for (int idx = firstEntity; idx < firstEntity + unitCount; ++idx) {
            // Rejects the controlled actor, flag-16 actors, free slots, non-type-1 actors,
            // anything lower than 12 px below cursorY, and anything near the map's horizontal
            // edges.
            if (idx != Actor.controlled.index && (units[idx].flags & 16) != 16 && entityFlags[idx] == 1
                    && units[idx].type == 1 && units[idx].y < (cursorY << 16) + 786432
                    && units[idx].y < mapBottom << 16 && units[idx].x > 96
                    && units[idx].x < mapWidth - 96 << 16 && units[idx].x >> 16 > 96) {
                int delta = units[idx].x - Actor.controlled.x;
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

        // With autoPlay on and nothing found, the controlled actor targets itself.
        if (autoPlay && best == -1) {
            best = Actor.controlled.index;
        }

        if (best == -1) {
            return null;
        }
        return units[best];
    }

    private static void setCollisionCell(int x, int y, byte value) {
        if (x < collisionWidth + collisionOriginX && y < collisionHeight + collisionOriginY && x >= collisionOriginX && y >= collisionOriginY) {
            int index;
            // Row-major bitmap, 8 cells per byte, lowest bit first: with width 100, relative cell
            // (13, 2) is index 213, byte 26, bit 5. Cells outside the grid are ignored here and
            // read as 0 below.
            int byteIndex = (index = x - collisionOriginX + (y - collisionOriginY) * collisionWidth) >> 3;
            int bit = index & 7;
            if (value != 0) {
                collisionBits[byteIndex] |= 1 << bit;
            } else {
                collisionBits[byteIndex] &= (byte) ~(1 << bit);
            }
        }
    }

    public static int getCollisionCell(int x, int y) {
        if (x < collisionWidth + collisionOriginX && y < collisionHeight + collisionOriginY && x >= collisionOriginX && y >= collisionOriginY) {
            int index;
            int byteIndex = (index = x - collisionOriginX + (y - collisionOriginY) * collisionWidth) >> 3;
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
        int x0 = (actor.x >> 16) + actor.bounds[0];
        int y0 = (actor.y >> 16) + actor.bounds[1];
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


    private static void setState2(int state) {
        // Setting the current state again is a no-op.
        if (finished == state) {
            return;
        }
        finished = state;
    }

    private static void startTimedState() {
        pauseOffset = 0L;
        stateStartTime = Input.now();
        setState2(2);
    }

    static void startPausedState() {
        pauseOffset = 0L;
        setState2(1);
    }

    static void checkPlayerExit() {
        if (player != null && player.data[12] == 1) {
            levelComplete = true;
            // Subtracts the accumulated paused time: with 600 ms paused, leaving at 5000 gives
            // 4400.
            exitTime = Input.now() - pauseOffset;
        }

        if (player != null && player.data[12] == 0) {
            setState2(0);
        }
    }

    static void enterNeutralState() {
        setState2(0);
    }

    static void endTimedState() {
        // pauseOffset alternates between a timestamp and a duration, each call replacing it with
        // now minus itself. Start with 0, end at 1000 and resume at 1600, and it holds 600, the
        // time spent paused.
        pauseOffset = Input.now() - pauseOffset;
        setState2(0);
    }

    static void resumeTimedState() {
        if (player != null) {
            // Runs before the state check and while pauseOffset still holds the end timestamp, so
            // the player's timer moves forward by the paused time even when no resume follows.
            player.timer += Input.now() - pauseOffset;
        }

        if (finished != 0) {
            return;
        }
        pauseOffset = Input.now() - pauseOffset;
        setState2(1);
    }

}
