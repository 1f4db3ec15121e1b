package unnamed;

import java.util.Random;

public final class GameCanvas implements Constants, Callback {
    static final int viewWidth = Constants.SCREEN_WIDTH;
    /**
     * One block more than the view needs, e.g. a 240-pixel view gives 8 + 1 = 9.
     */
    private static int blocksX = (GameCanvas.viewWidth + 32 - 1) / 32 + 1;
    private static int blocksY = (GameCanvas.viewHeight + 32 - 1) / 32 + 1;
    static final int MAP_WIDTH = GameCanvas.blocksX << 5;
    private static int[] pieceCounts = new int[3];
    private static int[] auxTable;
    private static int[] lookupTable = new int[27];
    private static short mode = 0;
    static Canvas canvas;
    public static Object lock;
    static Backdrop[] backdrops;
    private static Random random = new Random();
    static int[] tempVector = new int[2];
    private static boolean enabled = false;
    static boolean started = false;
    private static byte[] tileFlags;
    private static int backdropIndex;
    private static int tilesPerRow;
    private static int tileRows;
    private static int viewTileX;
    private static int viewTileY;
    private static int bufferTileX;
    private static int bufferTileY;
    private static int controlPointCount;
    private static int[][] controlPoints;
    private static int splinePointCount;
    private static int[][] splinePoints;
    private static int seed;
    private static int displaceMin;
    private static int displaceMax;
    private static int displaceScaleX;
    private static int displaceScaleY;
    private static int terrainWidth;
    private static int terrainHeight;
    private static int lastHitX;
    private static int lastHitY;
    static int firstHitX;
    static int firstHitY;
    private static byte[] craterMask8;
    private static byte[] craterMask16;
    private static byte[] craterMask24;
    private static byte[] craterMask32;
    static Entity[] entities;
    private static Entity[][] entityGroups;
    private static int[] groupCounts;
    static Entity currentEntity;
    static byte[] entityActive;
    static int activeStart;
    static int activeCount;
    static int spawnCount;
    private static byte[] terrainBits;
    static int terrainX;
    static int terrainY;
    private static int bottomOffset;
    private static boolean loaded;

    private static void drawTile(int tile, int x, int y) {
        if (tile < 0) {
            return;
        }
        // E.g. tilesPerRow 10, tile 23 starts at pixel (96, 64).
        int tileX = tile % tilesPerRow << 5;
        int tileY = tile / tilesPerRow << 5;
        // The colour is set for flag 16 tiles too, where the row runs below paint with it.
        if ((tileFlags[tile] & 8) == 0) {
            int red = 1;
            int green = 142;
            int blue = 254;
            // sky colour shifts with depth below the top of the terrain
            if (tileY >= terrainY) {
                // E.g. 64 pixels below the terrain top gives red 97, green 190, blue 248; channels
                // are masked to 8 bits when packed.
                red = 1 + 48 * (tileY - terrainY) / 32;
                green = 142 + 24 * (tileY - terrainY) / 32;
                blue = 254 + -3 * (tileY - terrainY) / 32;
            }
            canvas.setColor((blue & 0xff) + ((green & 0xff) << 8) + ((red & 0xff) << 16));
            if ((tileFlags[tile] & 0x20) != 0) {
                canvas.fillRect(x, y, 32, 32);
            }
        }
        if (0 < backdrops[backdropIndex].imageCount) {
            if ((tileFlags[tile] & 8) != 0) {
                Backdrop.mode = 0;
                backdrops[backdropIndex].draw(0, x, y, 0);
                return;
            }
            if ((tileFlags[tile] & 0x10) != 0) {
                Backdrop.mode = 0;
                backdrops[backdropIndex].draw(0, x, y, 0);
                // paint sky over every run of cleared terrain pixels, row by row
                int runStart = -1;
                int empty = 1;
                int row = 0;
                int pixelY = tileY;
                while (row < 32) {
                    int rowOffset = (pixelY - terrainY) * terrainWidth - terrainX;
                    int col = 0;
                    int pixelX = tileX;
                    while (col < 32) {
                        int solid;
                        // Pixels outside the terrain rectangle count as empty.
                        if (pixelX < terrainWidth + terrainX && pixelY < terrainHeight + terrainY && pixelX >= terrainX && pixelY >= terrainY) {
                            int bit = pixelX + rowOffset;
                            // Terrain bits are row-major, terrainWidth bits per row, lowest bit
                            // first in each byte.
                            if ((terrainBits[bit >> 3] & 1 << (bit & 7)) != 0) {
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
                    tileFlags[tile] = 32;
                }
            }
        }
    }

    // Point of the cubic B-spline segment starting at splinePoints[index], t in 16.16 fixed point
    private static int[] splinePoint(int t, int index) {
        int[] weights = new int[4];
        // Products go through long because t * t can reach 2^32.
        int t2 = (int) ((long) t * t >> 16);
        int t3 = (int) ((long) t * t2 >> 16);
        // Uniform cubic B-spline basis times 6 in 16.16; the four weights sum to 6.0 for every t,
        // e.g. 1, 4, 1, 0 at t = 0, hence the division by 6. Needs index + 3 < splinePointCount.
        weights[0] = -t3 + t2 * 3 - t * 3 + 65536;
        weights[1] = t3 * 3 - t2 * 6 + 262144;
        weights[2] = t3 * -3 + t2 * 3 + t * 3 + 65536;
        weights[3] = t3;
        int[] point = new int[2];
        for (int axis = 0; axis < 2; axis++) {
            point[axis] = ((int) ((long) weights[0] * splinePoints[index][axis] >> 16) + (int) ((long) weights[1] * splinePoints[index + 1][axis] >> 16)
                    + (int) ((long) weights[2] * splinePoints[index + 2][axis] >> 16) + (int) ((long) weights[3] * splinePoints[index + 3][axis] >> 16)) / 6;
        }
        return point;
    }

    // Walks the spline outline and toggles one terrain bit per column crossed
    private static void rasterizeSpline() {
        int prevX = 0;
        int prevY = 0;
        int first = 1;
        for (int segment = 0; segment < splinePointCount - 4; segment++) {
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
                            setTerrainBit(col, row, (byte) (getTerrainBit(col, row) ^ 1));
                            y += step;
                        }
                    }
                }
                prevX = point[0];
                prevY = point[1];
            }
        }
    }

    static int nextRandom() {
        // int overflow makes the step wrap modulo 2^32; the whole terrain follows from seed.
        return seed = seed * 1664525 + 1013904223;
    }

    static int randomRange(int min, int max) {
        // max must exceed min; equal bounds divide by zero.
        return min + Math.abs(nextRandom()) % (max - min);
    }

    private static void generateTerrain(int level, int minLength) {
        splinePointCount = 0;
        // The first control point is repeated three times and the last four times so the B-spline,
        // which otherwise only approximates its control points, starts and ends on them.
        for (int k = 0; k < 3; k++) {
            splinePoints[splinePointCount][0] = controlPoints[0][0];
            splinePoints[splinePointCount][1] = controlPoints[0][1];
            splinePointCount++;
        }
        int prev = 0;
        for (int next = 1; next < controlPointCount; next++) {
            // The straight control polyline is drawn first so that midpoint displacement in
            // subdivide can refuse to cross any part of the outline, including segments not yet
            // subdivided.
            traceLine(controlPoints[prev][0], controlPoints[prev][1], controlPoints[next][0], controlPoints[next][1], true, 1);
            prev = next;
        }
        int from = 0;
        for (int to = 1; to < controlPointCount; to++) {
            subdivide(controlPoints[from][0], controlPoints[from][1], controlPoints[to][0], controlPoints[to][1], minLength, nextRandom(), level);
            from = to;
        }
        for (int k = 0; k < 4; k++) {
            splinePoints[splinePointCount][0] = controlPoints[controlPointCount - 1][0];
            splinePoints[splinePointCount][1] = controlPoints[controlPointCount - 1][1];
            splinePointCount++;
        }
        // The lines drawn while subdividing only serve as obstacles for the crossing tests, so the
        // bits are wiped before the smoothed outline is rasterized for real.
        fillBytes(terrainBits, (byte) 0);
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
                        setTerrainBit(col, y >> 16, (byte) value);
                        col += dir;
                        y += step;
                    }
                    total = 0;
                } else {
                    int count = 0;
                    while (steps-- > 0) {
                        int before = count;
                        int row = y >> 16;
                        count += getTerrainBit(col, row);
                        // When a step moves to another row, that row's pixel in the same column is
                        // counted too, so a diagonal cannot slip between two set pixels.
                        if ((y += step) >> 16 != row) {
                            count += getTerrainBit(col, y >> 16);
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
                        setTerrainBit(x >> 16, row, (byte) value);
                        row += dir;
                        x += step;
                    }
                    total = 0;
                } else {
                    int count = 0;
                    while (steps-- > 0) {
                        int before = count;
                        int col = x >> 16;
                        count += getTerrainBit(col, row);
                        if ((x += step) >> 16 != col) {
                            count += getTerrainBit(x >> 16, row);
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
            tempVector[0] = x1 - x0;
            tempVector[1] = y1 - y0;
            int length;
            // Lengths are 16.16; pieces shorter than minLength pixels are not split further.
            if ((length = vectorLength(tempVector)) >> 16 < minLength) {
                break;
            }
            // Erases this chord before testing the displaced halves, otherwise they would always
            // cross the line they replace; both halves are drawn back in below.
            traceLine(x0, y0, x1, y1, true, 0);
            int midX = x0 + x1 >> 1;
            int midY = y0 + y1 >> 1;
            if (midX >> 16 >= 16 && midY >> 16 >= 16 && midX >> 16 < terrainWidth - 16 && midY >> 16 < terrainHeight - 16) {
                // Displacement grows with length: ratio is length / terrainWidth capped at 1.0,
                // and amplitude interpolates displaceMin..displaceMax by it, times length. E.g.
                // half the terrain width with 0.1 and 0.3 gives 0.2 * length.
                int ratio = fixedMin(length / terrainWidth, 65536);
                int amplitude = (int) ((long) (displaceMin + (int) ((long) (displaceMax - displaceMin) * ratio >> 16)) * length >> 16);
                int dx = tempVector[0];
                int dy = tempVector[1];
                // The low 16 bits of noise map to a factor in [-0.5, 0.5); the midpoint moves
                // along (-dy, dx), perpendicular to the segment, scaled per axis.
                int offset = (int) ((long) ((noise & 0xffff) - 32768) * amplitude >> 16);
                midX -= (int) ((long) (int) ((long) dy * offset >> 16) * displaceScaleX >> 16);
                midY += (int) ((long) (int) ((long) dx * offset >> 16) * displaceScaleY >> 16);
                // A midpoint that leaves the 16-pixel margin, or makes either half cross an
                // already drawn line, falls back to the plain midpoint, so the outline does not
                // cross itself.
                if (midX >> 16 < 16 || midY >> 16 < 16 || midX >> 16 >= terrainWidth - 16 || midY >> 16 >= terrainHeight - 16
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
        // splinePoints needs room for the 3 leading points, one per final piece and the 4 trailing
        // points.
        splinePoints[splinePointCount][0] = x0;
        splinePoints[splinePointCount][1] = y0;
        splinePointCount++;
    }

    static void carveCrater(int x, int y, int radius) {
        int size;
        // Rounds radius up to a multiple of 8: radius 10 uses the 16 mask, a 32 by 32 square
        // centred on (x, y); radius 0 carves nothing and anything above 24 uses the 32 mask.
        switch (size = radius + 7 >> 3 << 3) {
            case 0:
                break;
            case 8:
                applyMask(craterMask8, x - size, y - size, size << 1, size << 1);
                break;
            case 16:
                applyMask(craterMask16, x - size, y - size, size << 1, size << 1);
                break;
            case 24:
                applyMask(craterMask24, x - size, y - size, size << 1, size << 1);
                break;
            default:
                applyMask(craterMask32, x - 32, y - 32, 64, 64);
                break;
        }
        // Runs on every call, even when nothing was carved.
        for (int index = activeStart; index < activeStart + activeCount; index++) {
            if (entityActive[index] == 1 && entities[index].type == 1) {
                entities[index].flags |= 0x400;
            }
        }
    }

    // Fills the mask with set bits and clears a filled circle of the given radius (midpoint circle algorithm)
    private static void buildCircleMask(byte[] mask, int radius) {
        // Set bits keep terrain and cleared bits carve it, since applyMask ANDs the mask in. Rows
        // are stride bytes, e.g. radius 8 gives 1 + 17 / 8 = 3 bytes for 17 pixels, over 2 *
        // radius + 1 rows.
        fillBytes(mask, (byte) -1);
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
        // terrainX is a multiple of 8.
        int alignedX = x >> 3 << 3;
        // Must match buildCircleMask's stride for width = 2 * radius; height + 1 rows are applied,
        // the mask's 2 * radius + 1.
        int maskStride = 1 + (width + 1 >> 3);
        // Assumes terrainWidth is a multiple of 8, as drawTile's bit index does.
        int rowBytes = terrainWidth >> 3;
        for (int column = 0; column < maskStride; column++) {
            int byteX = alignedX - terrainX + (column << 3) >> 3;
            int row = y - terrainY;
            int line = 0;
            while (line < height + 1) {
                if (byteX < rowBytes && row < terrainHeight && byteX >= 0 && row >= 0) {
                    terrainBits[row * rowBytes + byteX] &= mask[column + line * maskStride];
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
                if ((tile = tileX / 32 + tileY / 32 * tilesPerRow) >= 0 && tile < tilesPerRow * (tileRows - bottomOffset / 32)) {
                    // An untouched backdrop tile (8) becomes 16 so drawTile does its per-pixel sky
                    // pass; an all-sky tile (32) cannot change and is skipped.
                    if (tileFlags[tile] == 8) {
                        tileFlags[tile] = 16;
                    } else if (tileFlags[tile] == 32) {
                        continue;
                    }
                    int left = tileX / 32;
                    int top = tileY / 32;
                    int rightEdge = (tileX + 32 - 1) / 32 + 1;
                    int bottomEdge = (tileY + 32 - 1) / 32 + 1;
                    // Clips the tile to the visible window of blocksX by blocksY tiles.
                    if (left < viewTileX) {
                        left = viewTileX;
                    }
                    if (rightEdge > viewTileX + blocksX) {
                        rightEdge = viewTileX + blocksX;
                    }
                    if (rightEdge - left > 0) {
                        if (top < viewTileY) {
                            top = viewTileY;
                        }
                        if (bottomEdge > viewTileY + blocksY) {
                            bottomEdge = viewTileY + blocksY;
                        }
                        if (bottomEdge - top > 0) {
                            int bufferX;
                            int wrappedX;
                            // The tile buffer wraps, so the clipped area splits into up to four
                            // rectangles; e.g. with blocksX 9, buffer column 10 becomes 1.
                            if ((wrappedX = (bufferX = left + bufferTileX - viewTileX) - blocksX) < 0) {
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
                            if ((wrappedY = (bufferY = top + bufferTileY - viewTileY) - blocksY) < 0) {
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
                                    redrawTiles(bufferX, bufferY, firstColumns, firstRows, left, top);
                                }
                                if (restRows > 0) {
                                    redrawTiles(bufferX, wrappedY, firstColumns, restRows, left, restTop);
                                }
                            }
                            if (restColumns > 0) {
                                if (firstRows > 0) {
                                    redrawTiles(wrappedX, bufferY, restColumns, firstRows, restLeft, top);
                                }
                                if (restRows > 0) {
                                    redrawTiles(wrappedX, wrappedY, restColumns, restRows, restLeft, restTop);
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
        if (entities == null) {
            entities = new Entity[50];
            entityActive = new byte[50];
            for (int i = 0; i < 50; i++) {
                entities[i] = new Entity(i);
            }
            entityGroups = new Entity[7][50];
            groupCounts = new int[7];
        }
        resetEntities();
    }

    private static void resetEntities() {
        for (int i = 0; i < 50; i++) {
            if (entities[i] != null) {
                entities[i].reset();
                entityActive[i] = 0;
            }
        }
        spawnCount = 0;
        currentEntity = null;
    }
}
