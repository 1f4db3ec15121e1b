package unnamed;

import java.io.IOException;
import java.util.Random;

public final class GameCanvas implements Constants, Callback
{
    static final int viewWidth = Constants.SCREEN_WIDTH;
    static final int viewHeight = Constants.SCREEN_HEIGHT;
    static final int MAP_WIDTH = GameCanvas.blocksX << 5;
    static final int MAP_HEIGHT = GameCanvas.blocksY << 5;
    private static Bitmap chatBox;
    private static long frameTime;
    private static int[] pieceCounts = new int[3];
    private static int[] tileFlags = new int[27];
    static int[] achievementRewards = new int[27];
    private static int[] animFrameStarts = new int[18];
    static byte[] bgImageData = null;
    private static short offsetY = 0;
    static int selectedItem = -1;
    static short selectedIndex = -1;
    private static boolean dirty = false;
    private static GameState chatPanel;
    private static boolean cheatEnabled = false;
    private static int activeMode;
    static int gameState;
    private static boolean paused;
    static boolean canContinue;
    private static boolean drawn = false;
    private static boolean dirty2 = false;
    private static short[] iconData;
    static Canvas canvas;
    public static Font textBuffer = null;
    public static Font textPanel;
    private static short[] charWidths = new short[128];
    private static Object backgroundImage;
    public static Object bufD;
    private static Object backgroundImage2;
    private static Object bufI;
    static Backdrop[] buttons;
    private static Random random = new Random();
    /** Fixed-point lookup table for angles 0..90. */
    private static int[] tileMap = new int[91];
    static Actor player;
    private static int[] bars = new int[3];
    static boolean autoPlay = false;
    private static boolean flagA = false;
    private static int inputMask = 0;
    private static int currentTab;
    private static int lastSelected = -1;
    static int[][] levelGrid = new int[5][27];
    private static boolean clearPending = false;
    private static byte cursorIndex2;
    private static short[] colorTable = {1010, 1009, 68, 30, 1009, 1010};
    private static Font pendingEntity;
    static Font dialogPanel;
    public static int activeWidgetIndex;
    private static boolean paused3;
    private static boolean flagK;
    static Actor[] units;
    private static boolean flagX;
    static int actorCount;
    private static boolean enabled;

    /** Loads text with the given id and draws it wrapped.
     * @return the height of the drawn text. */
    private static int castSpell(int textId, int x, int y, int width, int anchor,
            Object object) {
        // textBuffer is reused and reassigned on each call, so a caller holding the earlier Font
        // sees it replaced.
        return castSpellOn(textBuffer = GraphicsUtil.loadText(textId,
                textBuffer), x, y, width, anchor, object);
    }

    private static int castSpellOn(Font font, int x, int y, int width, int anchor, Object object) {
        GraphicsUtil.setFont(object);
        return drawSpellEffect(font, x, y, width, anchor);
    }

    /** Draws the text wrapped to the given width.
     * @return the number of lines times the line height. */
    public static int drawSpellEffect(Font font, int x, int y, int width, int anchor) {
        GraphicsUtil.setFont(backgroundImage2);
        charWidths = GraphicsUtil.wrapText(font, charWidths, width, (short) 124);
        // the first entry holds the line count
        GraphicsUtil.drawWrapped(font, charWidths, 1, charWidths[0], x, y, anchor);
        return charWidths[0] * GraphicsUtil.getLineHeight();
    }

    /**
     * Slots are created lazily, and an existing Backdrop is never replaced.
     */
    private static void ensureItemSlot(int i) {
        if (buttons[i] == null)
            buttons[i] = new Backdrop(i);
    }

    /**
     * Limits drawing to the map area. Nothing happens before a canvas is set.
     */
    private static void clearViewport() {
        int width = MAP_WIDTH;
        int height = MAP_HEIGHT;
        int clipWidth = width;
        if (canvas != null)
            canvas.setClip(0, 0, clipWidth, height);
    }

    private static void fillIntArray(int[] array, int value) {
        int length;
        if ((length = array.length) > 0)
            array[0] = 0;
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

    private static void drawOutlineBox(Canvas canvas, int color, int x, int y,
            int w, int h) {
        // The previous color is restored, so callers keep their color state. The two helpers below
        // do the same.
        int originalColor = canvas.getColor();
        canvas.setColor(color);
        canvas.drawOutlineRect(x, y, w, h);
        canvas.setColor(originalColor);
    }

    private static void drawFilledBox(Canvas canvas, int color, int x, int y,
            int w, int h) {
        int originalColor = canvas.getColor();
        canvas.setColor(color);
        canvas.fillRect(x, y, w, h);
        canvas.setColor(originalColor);
    }

    private static void drawBorderedBox(Canvas canvas, int color, int x, int y,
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
    public static int randomBelow(int angle) {
        if (angle < 0)
            angle = 360 - angle % 360;

        if (angle > 360)
            angle %= 360;
        if (angle <= 90)
            return tileMap[angle];
        else if (angle <= 180)
            return -tileMap[180 - angle];
        else if (angle <= 270)
            return -tileMap[angle - 180];
        else
            return tileMap[360 - angle];
    }

    /**
     * Reads the same 0..90 table mirrored, tileMap[90 − a], so cos(0) = tileMap[90].
     */
    public static int cos(int angle) {
        if (angle < 0)
            angle = 360 - angle % 360;
        if (angle > 360)
            angle %= 360;
        if (angle <= 90)
            return tileMap[90 - angle];
        else if (angle <= 180)
            return tileMap[angle - 90];
        else if (angle <= 270)
            return -tileMap[270 - angle];
        else
            return -tileMap[angle - 270];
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
        int last = tileMap.length - 1;
        int index;
        for (index = 1; index < last; index++) {
            if (tileMap[index - 1] > l && tileMap[index + 1] < l)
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
        return (dx + dy) <= 2 * 2;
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
    private void drawInterface(Canvas g) {
        // Every state listed here shares the map frame, and only activeMode 18 skips the HUD and
        // overlays. States not named fall through to default, so only the selection layer is drawn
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
                drawFrame(g);
                if (activeMode != 18) {
                    if (clearPending) {
                        g.setColor(0);
                        g.fillRect(0, 0, Constants.SCREEN_WIDTH, 20);
                        g.fillRect(0, Constants.SCREEN_HEIGHT - 30, Constants.SCREEN_WIDTH, 30);
                    } else
                        drawHud(g);
                    if (gameState == 7 && pendingEntity != null)
                        drawItem(g, pendingEntity, 0, 3, 90, false);

                    if (gameState == 15) {
                        GraphicsUtil.setFont(GameCanvas.bufD);
                        int lineHeight;
                        int barHeight = (lineHeight = GraphicsUtil.getLineHeight()) + 88;
                        int barTop = Constants.DIALOG_CENTER_Y - 44;
                        drawFilledBox(g, -1090186718, 0, barTop, Constants.SCREEN_WIDTH, barHeight);

                        castSpell(166, (Constants.SCREEN_WIDTH >> 1), Constants.DIALOG_CENTER_Y,
                                Constants.TEXT_WIDTH, 3, backgroundImage);
                        castSpell(20, Constants.SCREEN_WIDTH / 2,
                                barTop + barHeight - lineHeight, Constants.TEXT_WIDTH, 3, bufD);

                        GraphicsUtil.setFont(bufD);
                        textBuffer = GraphicsUtil.loadText(7, textBuffer);
                        GameCanvas.textPanel.clear();
                        GameCanvas.textPanel.append(textBuffer);
                        GameCanvas.textPanel.append(" ");
                        // Indices are shown 1-based, so lastSelected 0 reads as "1".
                        GameCanvas.textPanel.append(lastSelected + 1);
                        GraphicsUtil.drawText(GameCanvas.textPanel, Constants.SCREEN_WIDTH >> 1,
                                Constants.DIALOG_CENTER_Y - 22, 3);
                        GameCanvas.textPanel.clear();
                        GameCanvas.textPanel.append(textBuffer);
                        GameCanvas.textPanel.append(" ");
                        GameCanvas.textPanel.append(currentTab + 1);
                        GraphicsUtil.drawText(GameCanvas.textPanel, Constants.SCREEN_WIDTH >> 1,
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
                    if (levelGrid[currentTab][i] != 0 && !isTerminalCode(i)) {
                        if (player == null || player.state != 25 || isSafeKey((byte) i))
                            drawCell(g, i, x, y);
                        if (cursorIndex2 == i) {
                            // name of the selected item and its count
                            GameCanvas.textPanel.clear();
                            GameCanvas.textPanel.append(getLabel(i));
                            // The " xN" count is added only for a positive count, so a negative
                            // entry shows just the name.
                            if (levelGrid[currentTab][cursorIndex2] > 0) {
                                GameCanvas.textPanel.append(" x");
                                GameCanvas.textPanel.append(levelGrid[currentTab][cursorIndex2]);
                            }
                            castSpellOn(GameCanvas.textPanel,
                                    Constants.CENTER_X, 0, 1, backgroundImage2);
                        }
                    }
                    // The cursor frame is drawn even for empty cells, so the cursor stays visible
                    // when it moves over a blank slot.
                    if (cursorIndex2 == i) {
                        g.setColor(16740608);
                        g.drawRect(x - 1, y - 1, 19, 19);
                        g.drawRect(x, y, 17, 17);
                    }
                }

                drawHud(g);
                break;

            case 14:
                drawFrame(g);
                if (canContinue) {
                    drawFilledBox(g, -16444894, 0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT >> 2);
                    drawFilledBox(g, -16444894, 0, Constants.SCREEN_HEIGHT * 3 >> 2,
                            Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT >> 2);
                }
                castSpell(20, Constants.TITLE_X, Constants.TITLE_Y, Constants.TEXT_WIDTH, 3, bufD);

                // With canContinue set, the actor is clipped to the middle half between the two
                // quarter-height bars. The break then skips the caption, and the clip is first
                // reset to the full screen for later drawing.
                if (canContinue) {
                    Actor actor = units[activeWidgetIndex];
                    g.setClip(0, Constants.SCREEN_HEIGHT >> 2, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT >> 1);
                    actor.draw(g);
                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    break;
                }
                if (!autoPlay && dialogPanel != null) {
                    drawFilledBox(g, -1090186718, 0, Constants.CAPTION_Y, Constants.SCREEN_WIDTH, 15);
                    GraphicsUtil.setFont(bufI);
                    drawSpellEffect(dialogPanel, Constants.CAPTION_X, Constants.CAPTION_Y + 10,
                            Constants.CAPTION_WIDTH, 3);
                }
                break;
            default:
                break;
        }

        // The selection layer is drawn after any state, on top of everything else.
        drawSelection(g);
        // The input mask is cleared after every drawn frame, so a key bit is seen by one frame
        // only.
        inputMask = 0;
    }
}
