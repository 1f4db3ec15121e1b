package unnamed;

/**
 * Holds the screen state as statics and draws it from paint, which picks a screen by activeMode.
 * Most screens draw into the shared off-screen canvas and then copy backBuffer onto the given
 * graphics in one drawImage call.
 */
public final class GameCanvas implements Constants, Callback {
    static final int viewWidth = Constants.SCREEN_WIDTH;
    static final int viewHeight = Constants.SCREEN_HEIGHT;
    /**
     * Each block is 32 pixels, so a shift by 5 multiplies by 32. For example, 10 blocks across
     * give a width of 320.
     */
    static final int MAP_WIDTH = GameCanvas.blocksX << 5;
    static final int MAP_HEIGHT = GameCanvas.blocksY << 5;
    private static Bitmap chatBox;
    private static Bitmap fontMedium;
    private static Bitmap fontLarge;
    private static long frameTime;
    private static int cursorRow = 27;
    private static int cursorCol = 27;
    private static int[] tileFlags = new int[27];
    static byte[] auxSoundData = null;
    private static short lastKeyCode = 0;
    static int selectedIndex = -1;
    static int clickedSlot = -1;
    static short selectedItem = -1;
    private static boolean dirty = false;
    private static GameState chatPanel;
    private int drawPhase = 1;
    private static boolean paused = false;
    private static int activeMode;
    private static boolean bankLocked = false;
    private static int[] buttonStates = new int[4];
    private static boolean cancelAvailable = true;
    private static int currentMenu = 0;
    private static int cursorIndex;
    private static short[] cellColumns;
    private static int firstVisible = 0;
    private static int visibleCount;
    private static int visibleRows;
    private static int[] levelCounts = new int[26];
    private static Font activeEntity;
    private static short[] iconData;
    private static int frameCounter;
    private static int maxScroll;
    private static int pageSize;
    private static int energy = 93;
    private static int energyLow;
    private static int centerX;
    private static int currentWave = 1;
    private static int totalWaves = 21;
    private static Font waveSprite;
    private static short[] glyphWidths;
    private static int initDone;
    private static int glyphCount;
    private static int lineLimit;
    private static int lastRowY = -1;
    private static Bitmap backBuffer;
    static Canvas canvas;
    private static int cursorX;
    private static int cursorY2;
    private static int hdrSize;
    private static Font selectedTabSprite = null;
    private static short[] menuItems = new short[10];
    public static Font textBuffer = null;
    public static Font textPanel;
    private static Object backgroundImage;
    public static Object bufB;
    public static Object bufD;
    private static Object backgroundImage2;
    static Backdrop[] buttons;
    public static int gameMode;
    public static int accountType;
    private static int[] bars = new int[3];
    private static boolean dirty2 = false;
    static long lastEventTime = 0L;
    private static int inputMask = 0;
    private static int selectedSlot2 = -1;
    private static int commonTeam;
    private static boolean confirmExit = false;
    private static Font overlayBuffer;
    private static boolean disableInput;
    public static int cameraX;
    public static int cameraY;
    public static int cameraX2;
    public static int cameraY2;
    private static boolean built;
    private static boolean enabled;

    // Renders the screen that belongs to the current mode.
    public final void paint(Canvas g) {
        // While dirty is set, the whole frame is skipped and the previous screen contents stay in
        // place.
        if (dirty) {
            return;
        }
        Backdrop.draw(g);
        // Any exception thrown while drawing a screen is caught at the bottom and ends the frame
        // early. Whatever had been drawn up to that point is kept.
        try {
            switch (activeMode) {
                case 0:
                    g.clearRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.setColor(0x659D);
                    g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    break;
                case 1:
                    Backdrop.draw(g);
                    GraphicsUtil.reset(g);
                    g.setColor(0);
                    g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.drawImage(GameCanvas.chatBox, Constants.SCREEN_WIDTH >> 1, Constants.SCREEN_HEIGHT >> 1, 3);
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
                    Backdrop.draw(g);
                    GraphicsUtil.reset(g);
                    g.setColor(0);
                    g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.drawImage(GameCanvas.fontMedium, Constants.SCREEN_WIDTH >> 1, Constants.SCREEN_HEIGHT >> 1, 3);
                    break;
                case 6:
                case 3: {
                    Backdrop.draw(g);
                    GraphicsUtil.reset(g);
                    g.clearRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    drawBackground(g);
                    // The progress panel sits at PANEL_Y by default. Mode 3 moves it to the
                    // vertical centre of the screen.
                    int panelY = Constants.PANEL_Y;
                    if (activeMode == 3) {
                        panelY = Constants.SCREEN_HEIGHT >> 1;
                    }
                    GraphicsUtil.setImage(GameCanvas.bufD);
                    // menuItems[0] is used as a line count, and drawSprite reads the lines from
                    // index 1 onward. The box is drawn only in mode 6, only when that count is
                    // non-zero and only when a sprite is set.
                    if (GameCanvas.menuItems[0] != 0 && GameCanvas.selectedTabSprite != null && activeMode == 6) {
                        // The box height is the line count times the font height. For example, 3
                        // lines at 12 pixels give 36.
                        int lineH = GameCanvas.menuItems[0] * GraphicsUtil.getHeight();
                        int boxW = Constants.SCREEN_WIDTH - 16;
                        // The outer box is 2 pixels larger on every side than the inner one, which
                        // leaves a 2-pixel border. With boxW 224 it is 228 wide.
                        GameCanvas.drawBorderedBox(g, 0xE1A40, (Constants.SCREEN_WIDTH >> 1) - (boxW >> 1) - 2, (Constants.SCREEN_HEIGHT >> 1) - (lineH >> 1) - 2, boxW + 4, lineH + 4);
                        GameCanvas.drawBorderedBox(g, 0xA5078, (Constants.SCREEN_WIDTH >> 1) - (boxW >> 1), (Constants.SCREEN_HEIGHT >> 1) - (lineH >> 1), boxW, lineH);
                        GraphicsUtil.drawSprite(GameCanvas.selectedTabSprite, GameCanvas.menuItems, 1, GameCanvas.menuItems[0], Constants.SCREEN_WIDTH >> 1, Constants.SCREEN_HEIGHT >> 1, 3);
                    }
                    GameCanvas.drawImage(47, Constants.SCREEN_WIDTH / 2, panelY - 36 + 24, 17);
                    // The bar is drawn only while cursorX is at or below cursorY2, so it never
                    // grows past full width.
                    if (GameCanvas.cursorX <= GameCanvas.cursorY2) {
                        g.setColor(0xA8FF);
                        g.fillRect(0, panelY, Constants.SCREEN_WIDTH, 10);
                        // Multiplying before dividing keeps the integer result accurate. For
                        // example, 30 of 120 on a 240-pixel screen gives 30*240/120 = 60. A
                        // cursorY2 of zero throws ArithmeticException, which the outer catch
                        // absorbs.
                        int barWidth = GameCanvas.cursorX * Constants.SCREEN_WIDTH / GameCanvas.cursorY2;
                        g.setColor(0x27D9);
                        g.fillRect(0, panelY + 1, barWidth, 7);
                    }
                    break;
                }
                case 4:
                case 5: {
                    g.clearRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    int menuY = Constants.MENU_Y;
                    // Menu 5 lays out its own scrolling page, copies it to the screen and leaves
                    // the switch. None of the shared list code below runs for it.
                    if (GameCanvas.currentMenu == 5) {
                        Backdrop.draw(GameCanvas.canvas);
                        GraphicsUtil.reset(GameCanvas.canvas);
                        GameCanvas.drawBackground(GameCanvas.canvas);
                        GameCanvas.drawMenuFrame(GameCanvas.canvas, 2, Constants.MENU_Y);
                        // g2 keeps the screen graphics while all the drawing goes to the
                        // off-screen canvas.
                        Canvas g2 = g;
                        Backdrop.draw(GameCanvas.canvas);
                        GraphicsUtil.reset(GameCanvas.canvas);
                        GameCanvas.clearViewport();
                        GameCanvas.castSpell(29, Constants.CENTER_X, Constants.TITLE_Y, Constants.SCREEN_WIDTH, 1, GameCanvas.backgroundImage);
                        GraphicsUtil.setImage(GameCanvas.bufD);
                        // The up arrow shows once frameCounter is past the first line.
                        if (GameCanvas.frameCounter > 1) {
                            int x = Constants.CENTER_X;
                            int y = Constants.SIDE_Y - 35;
                            boolean pressed = Input.isKeyDown(513);
                            GameCanvas.drawButton(GameCanvas.canvas, x, y, pressed, 2);
                        }
                        // The down arrow shows while the last visible line, frameCounter +
                        // pageSize - 1, is still before maxScroll. For example, 1 + 5 - 1 = 5 < 8
                        // shows it.
                        if (GameCanvas.frameCounter + GameCanvas.pageSize - 1 < GameCanvas.maxScroll) {
                            int x = Constants.CENTER_X;
                            int y = Constants.SIDE_Y + 35;
                            boolean pressed = Input.isKeyDown(32770);
                            GameCanvas.drawButton(GameCanvas.canvas, x, y, pressed, 3);
                        }
                        GraphicsUtil.drawSprite(GameCanvas.activeEntity, GameCanvas.iconData, GameCanvas.frameCounter, GameCanvas.pageSize, Constants.CENTER_X, Constants.HEADER_Y + 10, 1);
                        GameCanvas.drawSelection(GameCanvas.canvas);
                        g2.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                        break;
                    }
                    // Inside this labelled block, "break menuList" lets the card menus skip the
                    // list. They still reach the shared selection and button drawing below.
                    menuList: {
                        if (GameCanvas.isPaused()) {
                            Backdrop.draw(GameCanvas.canvas);
                            GraphicsUtil.reset(GameCanvas.canvas);
                            int pageLength = GameCanvas.getPageLength();
                            GraphicsUtil.setImage(GameCanvas.backgroundImage);
                            GameCanvas.drawBackground(GameCanvas.canvas);
                            GameCanvas.drawMenuFrame(GameCanvas.canvas, 1, menuY);
                            int pageFlags = GameCanvas.getPageFlags();
                            int x = Constants.CENTER_X;
                            int y2 = Constants.LIST_Y;
                            Object textImage = GameCanvas.backgroundImage;
                            int lineY2 = y2;
                            int lineX = x;
                            int flags = pageFlags;
                            GraphicsUtil.setImage(textImage);
                            GraphicsUtil.drawText(GameCanvas.textBuffer = GraphicsUtil.makeText(flags, GameCanvas.textBuffer), lineX, lineY2, 17);
                            // The paused layout always shows 2 rows. The arrow test further down
                            // reads this same value.
                            GameCanvas.visibleRows = 2;
                            int dy = Constants.LIST_START_Y;
                            // This is set true before the rows are drawn. If any call in the loop
                            // clears it, the second argument to setSelection becomes -1 instead of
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
                                    GameCanvas.drawFrame(GameCanvas.canvas, GameCanvas.cellColumns[index] & 0xffff9fff, Constants.ICON_X, dy, 0, false);
                                    GameCanvas.drawKeyLabel(GameCanvas.canvas, GameCanvas.cellColumns[index] & 0xffff9fff, dy + 15);
                                    dy += GameCanvas.getLineHeight(GameCanvas.currentMenu);
                                }
                            }
                            if (!GameCanvas.cancelAvailable) {
                                GameCanvas.setSelection(1001, -1);
                            }
                            else {
                                GameCanvas.setSelection(1001, 1003);
                            }
                        }
                        else {
                            int listY = menuY;
                            Backdrop.draw(GameCanvas.canvas);
                            GraphicsUtil.reset(GameCanvas.canvas);
                            GameCanvas.canvas.clearRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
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
                                    GameCanvas.drawMenuFrame(GameCanvas.canvas, 2, menuY);
                                    int titleY = Constants.TITLE_Y;
                                    try {
                                        GraphicsUtil.setImage(GameCanvas.backgroundImage);
                                        GraphicsUtil.drawText(GameCanvas.textBuffer = GraphicsUtil.makeText(GameCanvas.getPageFlags(), GameCanvas.textBuffer), Constants.SCREEN_WIDTH >> 1, titleY, 1);
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    listY += 15;
                                    break;
                                }
                                case 1:
                                    GameCanvas.drawMenuFrame(GameCanvas.canvas, 2, menuY);
                                    GameCanvas.drawCard(Constants.TITLE_Y);
                                    // Menus 1 and 13 to 17 draw only a card, with no list.
                                    break menuList;
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                    GameCanvas.drawMenuFrame(GameCanvas.canvas, 2, menuY);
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
                            int y3 = listY - listHeight / 2;
                            GraphicsUtil.setImage(GameCanvas.backgroundImage2);
                            // Menu 0 walks plain indices up to hdrSize. It does not read
                            // cellColumns and skips nothing.
                            if (GameCanvas.currentMenu == 0) {
                                int shown = 0;
                                for (int index = GameCanvas.firstVisible; index < GameCanvas.hdrSize && shown < GameCanvas.visibleRows; ++index) {
                                    ++shown;
                                    GameCanvas.drawEntityInfo(GameCanvas.canvas, index, x, y3, 0, false);
                                    y3 += GameCanvas.getLineHeight(GameCanvas.currentMenu);
                                }
                            }
                            else {
                                int shown = 0;
                                for (int index = GameCanvas.firstVisible; index < pageLength && shown < GameCanvas.visibleRows; ++index) {
                                    if ((GameCanvas.cellColumns[index] & 0x2000) == 0x0) {
                                        ++shown;
                                        GameCanvas.drawEntityInfo(GameCanvas.canvas, GameCanvas.cellColumns[index] & 0xffff9fff, x, y3, 0, false);
                                        // Menus 19 to 22 also draw a counter beside each row. The
                                        // counter gets the list index, not the masked id.
                                        if (GameCanvas.currentMenu == 19 || GameCanvas.currentMenu == 20 || GameCanvas.currentMenu == 21 || GameCanvas.currentMenu == 22) {
                                            GameCanvas.drawCounter(index, x + 15, y3);
                                        }
                                        y3 += GameCanvas.getLineHeight(GameCanvas.currentMenu);
                                    }
                                }
                            }
                        }
                    }
                    // drawSelection runs twice per frame: first with inputMask 1 here, then with 0
                    // after the buttons are drawn.
                    GameCanvas.inputMask = 1;
                    GameCanvas.drawSelection(GameCanvas.canvas);
                    if (GameCanvas.currentMenu != 0 && GameCanvas.isPaused()) {
                        Canvas canvas = GameCanvas.canvas;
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
                            GameCanvas.drawFrame(canvas, GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0xffff9fff, Constants.ICON_X, rowY, 0, true);
                            GameCanvas.drawKeyLabel(canvas, GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0xffff9fff, rowY + 15);
                        }
                    }
                    else if (GameCanvas.currentMenu != 1 && GameCanvas.currentMenu != 13 && GameCanvas.currentMenu != 14 && GameCanvas.currentMenu != 15 && GameCanvas.currentMenu != 16 && GameCanvas.currentMenu != 17) {
                        Canvas canvas2 = GameCanvas.canvas;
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
                        int y4 = baseY - listHeight / 2 + rowsAbove * GameCanvas.getLineHeight(GameCanvas.currentMenu);
                        // The clamp comes after y4 is computed. A negative cursor therefore
                        // produced no rows above, and it is drawn as entry 0.
                        if (GameCanvas.cursorIndex < 0) {
                            GameCanvas.cursorIndex = 0;
                        }
                        if (GameCanvas.currentMenu == 0) {
                            GameCanvas.drawEntityInfo(canvas2, GameCanvas.cursorIndex, x, y4, 0, true);
                        }
                        else if ((GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0x2000) == 0x0) {
                            // Menu 23 draws no highlighted entry over its row.
                            if (GameCanvas.currentMenu != 23) {
                                GameCanvas.drawEntityInfo(canvas2, GameCanvas.cellColumns[GameCanvas.cursorIndex] & 0xffff9fff, x, y4, 0, true);
                            }
                            if (GameCanvas.currentMenu == 19 || GameCanvas.currentMenu == 20 || GameCanvas.currentMenu == 21 || GameCanvas.currentMenu == 22) {
                                GameCanvas.drawCounter(GameCanvas.cursorIndex, x + 15, y4);
                            }
                        }
                    }
                    final Canvas g4 = GameCanvas.canvas;
                    if (GameCanvas.isPaused()) {
                        // In the paused layout the arrows show when there are more entries than
                        // rows, or when the list is already scrolled.
                        if (GameCanvas.visibleCount > GameCanvas.visibleRows || GameCanvas.firstVisible > 0) {
                            GameCanvas.drawButton(g4, Constants.CENTER_X, Constants.ARROW_Y - 39, Input.isKeyDown(513), 2);
                            GameCanvas.drawButton(g4, Constants.CENTER_X, Constants.ARROW_Y + 39, Input.isKeyDown(32770), 3);
                        }
                        GameCanvas.drawButton(g4, 15, GameCanvas.lastRowY, Input.isKeyDown(2052), 0);
                        GameCanvas.drawButton(g4, Constants.SCREEN_WIDTH - 15, GameCanvas.lastRowY, Input.isKeyDown(8200), 1);
                    }
                    else if (GameCanvas.visibleCount > 4) {
                        GameCanvas.drawButton(g4, Constants.CENTER_X, Constants.SIDE_Y - 35, Input.isKeyDown(513), 2);
                        GameCanvas.drawButton(g4, Constants.CENTER_X, Constants.SIDE_Y + 35, Input.isKeyDown(32770), 3);
                    }
                    GameCanvas.inputMask = 0;
                    GameCanvas.drawSelection(GameCanvas.canvas);
                    g.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    break;
                }
                case 9: {
                    GameCanvas.canvas.clearRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    Backdrop.draw(GameCanvas.canvas);
                    GraphicsUtil.reset(GameCanvas.canvas);
                    Canvas g5 = GameCanvas.canvas;
                    int titleId;
                    // A commonTeam of -2 and a commonTeam of 0 each get their own title text. Any
                    // other value shares a third one.
                    if (GameCanvas.commonTeam == -2) {
                        titleId = 50;
                    }
                    else if (GameCanvas.commonTeam == 0) {
                        titleId = 52;
                    }
                    else {
                        titleId = 53;
                    }
                    GameCanvas.overlayBuffer.clear();
                    // && binds tighter than ||. The plain title is used unless accountType is 58
                    // or 61, and commonTeam of -2 always uses it.
                    if (GameCanvas.accountType != 58 && GameCanvas.accountType != 61 || GameCanvas.commonTeam == -2) {
                        final Font titleText = GraphicsUtil.makeText(titleId, null);
                        GameCanvas.overlayBuffer.append(titleText);
                    }
                    else {
                        final Font template = GraphicsUtil.makeText(51, null);
                        final Font levelLabel = GraphicsUtil.makeText(6, null);
                        GameCanvas.overlayBuffer.append(levelLabel);
                        GameCanvas.overlayBuffer.append(" ");
                        // The shown number is one more than commonTeam. For example, a commonTeam
                        // of 2 shows 3.
                        GameCanvas.overlayBuffer.append(GameCanvas.commonTeam + 1);
                        // overlayBuffer is cleared and refilled with the joined text, so title
                        // below refers to this same buffer.
                        final Font text = template.concat(GameCanvas.overlayBuffer);
                        GameCanvas.overlayBuffer.clear();
                        GameCanvas.overlayBuffer.append(text);
                    }
                    final Font title = GameCanvas.overlayBuffer;
                    GameCanvas.drawBackground(g5);
                    collectVisibleActors();
                    drawWorld(g5, false);
                    GameCanvas.drawBorderedBox(g5, 0xE1A40, 10, 5, Constants.SCREEN_WIDTH - 20, 30);
                    GameCanvas.drawBorderedBox(g5, 0xA5078, 13, 8, Constants.SCREEN_WIDTH - 26, 24);
                    GameCanvas.castSpellOn(title, Constants.CENTER_X, 20, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                    // A commonTeam of -2 overrides every other result row.
                    if (GameCanvas.commonTeam == -2) {
                        GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                        GameCanvas.castSpell(155, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                    }
                    else if (GameCanvas.gameMode == 1) {
                        if (GameCanvas.commonTeam == 0 || GameCanvas.bankLocked) {
                            if (GameCanvas.confirmExit) {
                                GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                                GameCanvas.castSpell(153, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                            }
                            else {
                                boolean showBonus = false;
                                int lineY2 = Constants.ITEM_Y;
                                // Bonus labels need both tile flags set and selectedSlot2 chosen.
                                // When row and column match, only one label is drawn, and each
                                // label moves the next line down 15 pixels.
                                if (GameCanvas.tileFlags[GameCanvas.cursorRow] != 0 && GameCanvas.tileFlags[GameCanvas.cursorCol] != 0 && GameCanvas.selectedSlot2 != -1) {
                                    showBonus = true;
                                    if (GameCanvas.cursorRow != GameCanvas.cursorCol) {
                                        GameCanvas.drawLabel(lineY2, GameCanvas.cursorRow);
                                        lineY2 += 15;
                                        GameCanvas.drawLabel(lineY2, GameCanvas.cursorCol);
                                        lineY2 += 15;
                                    }
                                    else {
                                        GameCanvas.drawLabel(lineY2, GameCanvas.cursorRow);
                                        lineY2 += 15;
                                    }
                                }
                                if (GameCanvas.commonTeam == 0) {
                                    switch (GameCanvas.selectedItem) {
                                        case 0:
                                            // Each selectedItem covers a run of six ids, starting
                                            // at 1 + 6 × selectedItem. The bonus needs the first
                                            // four solved and the last two unsolved.
                                            if (!GameCanvas.isSolved(1) || !GameCanvas.isSolved(2) || !GameCanvas.isSolved(3) || !GameCanvas.isSolved(4) || GameCanvas.isSolved(5) || GameCanvas.isSolved(6)) {
                                                break;
                                            }
                                            showBonus = true;
                                            GameCanvas.drawMarker(lineY2);
                                            lineY2 += 15;
                                            GameCanvas.drawArrow(lineY2, GameCanvas.selectedItem);
                                            break;
                                        case 1:
                                            if (!GameCanvas.isSolved(7) || !GameCanvas.isSolved(8) || !GameCanvas.isSolved(9) || !GameCanvas.isSolved(10) || GameCanvas.isSolved(11) || GameCanvas.isSolved(12)) {
                                                break;
                                            }
                                            showBonus = true;
                                            GameCanvas.drawMarker(lineY2);
                                            lineY2 += 15;
                                            GameCanvas.drawArrow(lineY2, GameCanvas.selectedItem);
                                            break;
                                        case 2:
                                            if (!GameCanvas.isSolved(13) || !GameCanvas.isSolved(14) || !GameCanvas.isSolved(15) || !GameCanvas.isSolved(16) || GameCanvas.isSolved(17) || GameCanvas.isSolved(18)) {
                                                break;
                                            }
                                            showBonus = true;
                                            GameCanvas.drawMarker(lineY2);
                                            lineY2 += 15;
                                            GameCanvas.drawArrow(lineY2, GameCanvas.selectedItem);
                                            break;
                                        case 3:
                                            // Group 3 draws the marker but no arrow.
                                            if (!GameCanvas.isSolved(19) || !GameCanvas.isSolved(20) || !GameCanvas.isSolved(21) || !GameCanvas.isSolved(22) || GameCanvas.isSolved(23) || GameCanvas.isSolved(24)) {
                                                break;
                                            }
                                            showBonus = true;
                                            GameCanvas.drawMarker(lineY2);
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
                                    GameCanvas.castSpell(146, Constants.CENTER_X, Constants.ROW2_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                                }
                                // With no bonus and no lock, the same row as the other plain
                                // results is drawn.
                                if (!showBonus && !GameCanvas.bankLocked) {
                                    GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                                    GameCanvas.castSpell(153, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                                }
                                if (GameCanvas.bankLocked) {
                                    GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW3_Y, Constants.SCREEN_WIDTH, 30);
                                    GameCanvas.castSpell(63, Constants.CENTER_X, Constants.ROW3_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                                }
                            }
                        }
                        else {
                            GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                            GameCanvas.castSpell(154, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                        }
                    }
                    else if (GameCanvas.accountType == 58 || GameCanvas.accountType == 61) {
                        GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                        GameCanvas.castSpell(153, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                    }
                    else if (GameCanvas.commonTeam == 0) {
                        GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                        GameCanvas.castSpell(153, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                    }
                    else {
                        GameCanvas.drawFilledBox(GameCanvas.canvas, -1090186718, 0, Constants.ROW1_Y, Constants.SCREEN_WIDTH, 50);
                        GameCanvas.castSpell(154, Constants.CENTER_X, Constants.ROW1_TEXT_Y, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                    }
                    GameCanvas.drawSelection(g5);
                    // The screen is cleared before the copy, so no earlier contents show through
                    // the off-screen image.
                    g.clearRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    break;
                }
                case 11: {
                    Canvas g6 = g;
                    Backdrop.draw(GameCanvas.canvas);
                    GraphicsUtil.reset(GameCanvas.canvas);
                    GameCanvas.canvas.setColor(-16675074);
                    // The fill covers the full map size in pixels, which is larger than the screen
                    // when blocksX or blocksY is large enough.
                    GameCanvas.canvas.fillRect(0, 0, GameCanvas.MAP_WIDTH, GameCanvas.MAP_HEIGHT);
                    GameCanvas.drawBackground(g6);
                    GameCanvas.drawMenuFrame(GameCanvas.canvas, 1, Constants.MENU_Y);
                    GameCanvas.clearViewport();
                    GameCanvas.castSpell(24, Constants.CENTER_X, 15, Constants.SCREEN_WIDTH, 3, GameCanvas.backgroundImage);
                    GraphicsUtil.setImage(GameCanvas.bufD);
                    if (GameCanvas.initDone > 1) {
                        int x = Constants.CENTER_X;
                        int y = Constants.ARROW_Y - 39;
                        boolean pressed = Input.isKeyDown(513);
                        GameCanvas.drawButton(GameCanvas.canvas, x, y, pressed, 2);
                    }
                    // The down arrow shows while the last visible line, initDone + lineLimit - 1,
                    // is before glyphCount.
                    if (GameCanvas.initDone + GameCanvas.lineLimit - 1 < GameCanvas.glyphCount) {
                        int x = Constants.CENTER_X;
                        int y = Constants.ARROW_Y + 39;
                        boolean pressed = Input.isKeyDown(32770);
                        GameCanvas.drawButton(GameCanvas.canvas, x, y, pressed, 3);
                    }
                    // The left button shows while energy is above centerX. The right button shows
                    // while energy is below energyLow.
                    if (GameCanvas.energy > GameCanvas.centerX) {
                        int y = Constants.BOTTOM_Y - 12;
                        boolean pressed = Input.isKeyDown(2052);
                        GameCanvas.drawButton(GameCanvas.canvas, 35, y, pressed, 0);
                    }
                    if (GameCanvas.energy < GameCanvas.energyLow) {
                        int x = Constants.ARROW_LEFT_X;
                        int y = Constants.BOTTOM_Y - 12;
                        boolean pressed = Input.isKeyDown(8200);
                        GameCanvas.drawButton(GameCanvas.canvas, x, y, pressed, 1);
                    }
                    // This shows the wave as "current / total". The starting values give "1 / 21".
                    final Font waveText = new Font(new StringBuffer().append(GameCanvas.currentWave).append(" / ").append(GameCanvas.totalWaves).toString());
                    GraphicsUtil.drawText(waveText, Constants.SCREEN_WIDTH / 2, Constants.BOTTOM_Y - 17, 3);
                    GraphicsUtil.drawSprite(GameCanvas.waveSprite, GameCanvas.glyphWidths, GameCanvas.initDone, GameCanvas.lineLimit, Constants.CENTER_X, Constants.TEXT_Y, 3);
                    GameCanvas.drawSelection(GameCanvas.canvas);
                    g6.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                    // These Actor flags are cleared after every frame drawn in this mode.
                    Actor.selected = false;
                    Actor.moved = false;
                    GameCanvas.disableInput = false;
                    break;
                }
                case 7:
                    drawInterface(g);
                    break;
                case 16:
                    GraphicsUtil.reset(g);
                    // Mode 16 draws only when the chat panel is open. Otherwise it leaves the
                    // screen untouched, with no clear.
                    if (GameCanvas.chatPanel.isOpen()) {
                        GameCanvas.chatPanel.draw(g);
                        break;
                    }
                    break;
                case 18: {
                    Actor.ready = false;
                    drawInterface(g);
                    g.setColor(16711680);
                    GameCanvas.textPanel.clear();
                    // This shows 5 minus the lives left. For example, 2 lives show 3.
                    GameCanvas.textPanel.append(5 - Actor.lives);
                    GraphicsUtil.setImage(GameCanvas.bufB);
                    // World positions become screen positions by subtracting the camera. The text
                    // sits 10 pixels above the point.
                    GraphicsUtil.drawText(GameCanvas.textPanel, GameCanvas.cameraX2 - GameCanvas.cameraX, GameCanvas.cameraY2 - GameCanvas.cameraY - 10, 33);
                    GameCanvas.textPanel.clear();
                    // idle is 1 only when nothing is hovered.
                    int idle = (Actor.hoverIndex == -1) ? 1 : 0;
                    int frame = 0;
                    // Frame 3 is used when the 6×6 box starting 3 pixels left of and 9 pixels
                    // above the point is blocked.
                    if (GameCanvas.isRectBlocked(GameCanvas.cameraX2 - 3, GameCanvas.cameraY2 - 9, 6, 6)) {
                        frame = 3;
                    }
                    GameCanvas.buttons[3].draw(frame, GameCanvas.cameraX2 - GameCanvas.cameraX, GameCanvas.cameraY2 - GameCanvas.cameraY, idle);
                    drawBanner(g, 0, 1011);
                    Actor.selected = false;
                    break;
                }
                case 19:
                    drawInterface(g);
                    drawBanner(g, 1008, 1011);
                    break;
                case 17:
                    Backdrop.draw(g);
                    GraphicsUtil.reset(g);
                    g.setColor(0);
                    g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    g.drawImage(GameCanvas.fontLarge, Constants.SCREEN_WIDTH >> 1, Constants.SCREEN_HEIGHT >> 1, 3);
                    break;
                case 13:
                    drawTabPage(0, g);
                    break;
                case 14:
                    g.clearRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    drawTabPage(1, g);
                    break;
                case 15:
                    g.clearRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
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
}
