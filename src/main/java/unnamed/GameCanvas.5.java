package unnamed;

public final class GameCanvas implements Constants, Callback {
    static final int VIEW_WIDTH = Constants.SCREEN_WIDTH;
    static final int VIEW_HEIGHT = Constants.SCREEN_HEIGHT;
    static final int MAP_WIDTH = GameCanvas.blocksX * 32;
    private static Bitmap fontMedium;
    private static Bitmap fontLarge;
    private static long frameTime;
    private static int[] tileFlags = new int[27];
    static int selectedIndex = -1;
    static short selectedItem = -1;
    private static GameState chatPanel;
    private static boolean paused = false;
    private static int activeMode;
    private static boolean bankLocked = false;
    private static boolean cancelAvailable = true;
    private static int currentMenu = 0;
    private static int cursorIndex;
    private static short[] cellColumns;
    private static int firstVisible = 0;
    private static int visibleCount;
    private static int visibleRows;
    private static int colIndex = 0;
    private static short[] buttonCodes = {87, 78, 54, 59, 74, 76, 91, 85, 86};
    private static int hdrSize;
    private static int lastSelection = -1;
    private static short[] menuItems = new short[10];
    public static Object bufD;
    static Backdrop[] buttons;
    private static int[] bars = new int[3];
    static boolean autoPlay = false;
    private static boolean flagSet = false;
    private static int inputMask = 0;
    static int cursorY;
    static int mapWidth;

    private static void drawFrame(Canvas graphics, int textId, int x, int y, int slot, boolean highlight) {
        Backdrop.setGraphics(graphics);
        GraphicsUtil.setGraphics(graphics);
        GraphicsUtil.setBuffer(bufD);
        Font text = drawText(textId);
        boolean hl = highlight;
        int y2 = y;
        int x2 = x;
        Font text2 = text;
        Canvas g2 = graphics;
        if (hl) {
            // The box is drawn before the text so the text stays on top. It is 14 pixels tall,
            // centred on y, with a 20-pixel margin on each side.
            drawBorderedBox(g2, 14512640, 20, y2 - 7, SCREEN_WIDTH - 40, 14);
        }
        drawSpellEffect(text2, x2, y2, SCREEN_WIDTH, 2);
    }

    private static void drawKeyLabel(Canvas graphics, int key, int y) {
        Backdrop.setGraphics(graphics);
        GraphicsUtil.setGraphics(graphics);
        switch (key) {
            // Key ids 69 to 73 and 81 are replaced by the label currently held in buttonCodes
            // slots 0 to 5. Other ids are drawn as given.
            case 69:
                key = buttonCodes[0];
                break;
            case 70:
                key = buttonCodes[1];
                break;
            case 71:
                key = buttonCodes[2];
                break;
            case 72:
                key = buttonCodes[3];
                break;
            case 73:
                key = buttonCodes[4];
                break;
            case 81:
                key = buttonCodes[5];
                break;
        }
        drawSpellEffect(drawText(key), LABEL_X, y, SCREEN_WIDTH - 40, 3);
    }

    private static void drawCounter(int index, int x, int y) {
        x += 30;
        int next;
        // next is the one-based slot in a six-slot page. Slots 5 and 6 get frame 7 unless the
        // page's first four ids, selectedItem * 6 + 1 to + 4, are all solved. For example,
        // selectedItem 2 checks ids 13 to 16.
        if ((next = index + 1) == 5 || next == 6) {
            switch (selectedItem) {
                case 0:
                    if (isSolved(1) && isSolved(2) && isSolved(3) && isSolved(4)) {
                        break;
                    } else {
                        buttons[10].draw(7, x, y, 0);
                        break;
                    }
                case 1:
                    if (isSolved(7) && isSolved(8) && isSolved(9) && isSolved(10)) {
                        break;
                    } else {
                        buttons[10].draw(7, x, y, 0);
                        break;
                    }
                case 2:
                    if (isSolved(13) && isSolved(14) && isSolved(15) && isSolved(16)) {
                        break;
                    } else {
                        buttons[10].draw(7, x, y, 0);
                        break;
                    }
                case 3:
                    if (isSolved(19) && isSolved(20) && isSolved(21) && isSolved(22)) {
                        break;
                    } else {
                        buttons[10].draw(7, x, y, 0);
                        break;
                    }
            }
        }
        // Frame 0 marks the slot's own id as solved. With selectedItem 2 and index 3, that id is 2
        // * 6 + 4 = 16.
        if (isSolved((selectedItem * 6) + next) && buttons[10] != null) {
            buttons[10].draw(0, x, y, 0);
        }
    }

    private static void enterMenu(int menuId) {
        currentMenu = menuId;
        cellColumns = cellLayouts[menuId];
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
        // The last two values of each layout array are passed on here as selection data.
        setSelection(cellColumns[cellColumns.length - 2], cellColumns[cellColumns.length - 1]);
        int pageLength = getPageLength();
        // -1 means no shown entry has been found yet. The first entry without the hide bits sets
        // firstVisible.
        firstVisible = -1;
        visibleCount = 0;
        if (currentMenu == 0) {
            // A remembered selection of hdrSize or more falls back to the top. Otherwise the list
            // scrolls so the cursor sits on the fourth of four rows. For example, lastSelection 6
            // gives firstVisible 3, so rows 3 to 6 are shown. A negative start is clamped to 0.
            if (lastSelection >= hdrSize) {
                cursorIndex = 0;
                firstVisible = 0;
                visibleCount = hdrSize;
            } else {
                cursorIndex = lastSelection;
                firstVisible = (cursorIndex - 4) + 1;
                visibleCount = hdrSize;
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
        // Menu 2 resets mapWidth and cursorY to the full screen size on each entry.
        if (menuId == 2) {
            playSound(0);
            mapWidth = SCREEN_WIDTH;
            cursorY = SCREEN_HEIGHT;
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
            // Without autoPlay, only 28 is shown among 28, 15, 16 and 17. With autoPlay, 28 is
            // hidden and 17 is shown. 16 shows only when slotCount is nonzero, and 15 only while
            // slotCount is below 5.
            if (!autoPlay) {
                cellColumns[findPageIndex(28)] &= -24577;
                cellColumns[findPageIndex(17)] |= 24576;
                cellColumns[findPageIndex(15)] |= 24576;
                cellColumns[findPageIndex(16)] |= 24576;
                return;
            }
            cellColumns[findPageIndex(28)] |= 24576;
            cellColumns[findPageIndex(17)] &= -24577;
            cellColumns[findPageIndex(16)] |= 24576;
            if (Actor.slotCount != 0) {
                cellColumns[findPageIndex(16)] &= -24577;
            }
            if (Actor.slotCount < 5) {
                cellColumns[findPageIndex(15)] &= -24577;
                return;
            } else {
                cellColumns[findPageIndex(15)] |= 24576;
                return;
            }
        }
        if (currentMenu == 2) {
            // Entry 35 is shown only while chatPanel reports ready.
            if (!chatPanel.isReady()) {
                cellColumns[findPageIndex(35)] |= 24576;
            } else {
                cellColumns[findPageIndex(35)] &= -24577;
            }
            cellColumns[findPageIndex(28)] &= -24577;
            return;
        }
        if (currentMenu == 4) {
            // Mode 5 hides 36 and 64. Even outside mode 5, 36 stays hidden when hdrSize is 1 or
            // less.
            if (activeMode == 5) {
                cellColumns[findPageIndex(36)] |= 24576;
                cellColumns[findPageIndex(64)] |= 24576;
            } else {
                cellColumns[findPageIndex(36)] &= -24577;
                cellColumns[findPageIndex(64)] &= -24577;
            }
            if (hdrSize <= 1) {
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
            // In menu 24, entries 73 and 81 depend on buttonCodes[0] and buttonCodes[3]. Codes 88,
            // 89, 90 in slot 0, or 58 and 61 in slot 3, hide both. Code 59 shows only 73, and 60
            // shows both. Codes outside these groups leave the flags unchanged.
            if (colIndex == 0) {
                if (buttonCodes[0] == 88 || buttonCodes[0] == 89 || buttonCodes[0] == 90) {
                    cellColumns[findPageIndex(73)] |= 24576;
                    cellColumns[findPageIndex(81)] |= 24576;
                    // visibleCount is the page length minus the hidden entries among 73 and 81.
                    // enterMenu recounts it after this call.
                    visibleCount = getPageLength() - 2;
                } else if (buttonCodes[0] == 87 || buttonCodes[0] == 44 || buttonCodes[0] == 45) {
                    if (buttonCodes[3] == 58 || buttonCodes[3] == 61) {
                        cellColumns[findPageIndex(73)] |= 24576;
                        cellColumns[findPageIndex(81)] |= 24576;
                        visibleCount = getPageLength() - 2;
                    } else if (buttonCodes[3] == 59) {
                        cellColumns[findPageIndex(73)] &= -24577;
                        cellColumns[findPageIndex(81)] |= 24576;
                        visibleCount = getPageLength() - 1;
                    } else if (buttonCodes[3] == 60) {
                        cellColumns[findPageIndex(73)] &= -24577;
                        cellColumns[findPageIndex(81)] &= -24577;
                        visibleCount = getPageLength();
                    }
                }
            }
            if (colIndex == 3) {
                if (buttonCodes[3] == 58 || buttonCodes[3] == 61) {
                    cellColumns[findPageIndex(73)] |= 24576;
                    cellColumns[findPageIndex(81)] |= 24576;
                    visibleCount = getPageLength() - 2;
                    return;
                }
                if (buttonCodes[3] == 59) {
                    if (buttonCodes[0] == 88 || buttonCodes[0] == 89 || buttonCodes[0] == 90) {
                        cellColumns[findPageIndex(73)] |= 24576;
                        cellColumns[findPageIndex(81)] |= 24576;
                        visibleCount = getPageLength() - 2;
                        return;
                    } else {
                        if (buttonCodes[0] == 87 || buttonCodes[0] == 44 || buttonCodes[0] == 45) {
                            cellColumns[findPageIndex(73)] &= -24577;
                            cellColumns[findPageIndex(81)] |= 24576;
                            visibleCount = getPageLength() - 1;
                            return;
                        }
                        return;
                    }
                }
                if (buttonCodes[3] == 60) {
                    if (buttonCodes[0] == 88 || buttonCodes[0] == 89 || buttonCodes[0] == 90) {
                        cellColumns[findPageIndex(73)] |= 24576;
                        cellColumns[findPageIndex(81)] |= 24576;
                        visibleCount = getPageLength() - 2;
                    } else if (buttonCodes[0] == 87 || buttonCodes[0] == 44 || buttonCodes[0] == 45) {
                        cellColumns[findPageIndex(73)] &= -24577;
                        cellColumns[findPageIndex(81)] &= -24577;
                        visibleCount = getPageLength();
                    }
                }
            }
        }
    }
}
