/*
 * Runs one modal dialog at a time, and all of its state is static. Each show method sets the mode,
 * the box geometry (originX, originY, width, height and sometimes listY or footerY) and the
 * content, then sets the active flag. Callers check isActive and, each frame, call paint and
 * handleInput; handleInput returns -1 while the dialog stays open, or a result once it has called
 * close. loadSprites must run before any show method, because the show methods read font, the
 * arrows and borderSprites. A new show call replaces whatever dialog was open, since all dialogs
 * share the same fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Set by every show method and cleared only by close; isActive reports it to callers.
     */
    private static boolean active = false;
    // Dialog kind: 0 text options, 1 icon message, 2 icon choice, 3 two-part text,
    // 4 stats, 5 message, 6 two columns, 7 text pair, 8 framed page
    private static int mode;
    /**
     * Frame pieces filled by loadSprites: [0] corners, which also set the inner bounds; [1] top
     * and bottom edge tiles; [2] side tiles; [3] an inner horizontal strip; [4] selection markers;
     * [5] the piece drawn centred on the bottom edge.
     */
    private static Sprite[] borderSprites = null;
    private static Sprite icon = null;
    private static String title = null;
    private static int originX;
    private static int originY;
    private static int width;
    private static int height;
    /**
     * Shared by several modes: string ids for options (mode 0), sprite ids (mode 2), column text
     * ids (mode 6), or the six numbers for the stats dialog (mode 4). Each show method that sets
     * it replaces the previous contents.
     */
    private static int[] values = null;
    /**
     * Index into the current choice list, kept inside 0 to optionCount-1 (or values.length-1 in
     * mode 2) by wrap-around in handleInput.
     */
    private static int selectedIndex;
    private static int innerLeft;
    private static int innerTop;
    private static int innerRight;
    private static int innerBottom;
    private static GameFont font;
    /**
     * Result of font.wrapText as it is used here: row 0 holds the characters, row 1 the start
     * offset of each line and row 2 each line's length. So row 2's length is the line count used
     * for heights.
     */
    private static char[][] wrappedText = null;
    private static char[][] secondWrappedText = null;
    private static char[][] leftColumn = null;
    private static char[][] rightColumn = null;
    private static boolean downKeyHeld;
    private static boolean downKeyPressed;
    private static boolean upKeyHeld;
    private static boolean upKeyPressed;
    private static boolean leftSoftKeyPressed;
    private static boolean rightSoftKeyPressed;
    private static int optionCount;
    private static Sprite leftArrow = null;
    private static Sprite rightArrow = null;
    private static Sprite cornerIcon = null;
    private static Sprite leftButton = null;
    private static Sprite rightButton = null;
    /**
     * Top of the text in modes 3, 5, 6 and 7; footerY is the top of the second text block in mode
     * 3.
     */
    private static int listY = 0;
    private static int footerY = 0;
    private static Sprite[] optionIcons = null;
    /**
     * Public upward shift applied only by showCenteredText after it centres the box.
     */
    public static int yOffset = 0;
    private static String[] messageLines = null;
    /**
     * Scratch values reused by every text-drawing loop; they hold no state between frames.
     */
    private static int lineStart = 0;
    private static int lineLength = 0;

    /**
     * Samples the keys once per call and returns -1 if the dialog stays open. The left soft key
     * closes it with 0. The confirm keys close it with a result that depends on the mode: 1 in
     * mode 1, the chosen entry of values in modes 0 and 2, selectedIndex + 1 in mode 6, and 0 in
     * the text-only modes.
     */
    public static int handleInput() {
        // Unlike the other branches, this one does not call KeyInput.clearPending.
        if (mode == 1) {
            leftSoftKeyPressed = KeyInput.wasKeyDown(2097152);
            rightSoftKeyPressed = KeyInput.wasKeyDown(4194304) || KeyInput.wasKeyDown(16809984);
            if (leftSoftKeyPressed) {
                close();
                return 0;
            }

            if (rightSoftKeyPressed) {
                close();
                return 1;
            }
        } else if (mode != 0 && mode != 6) {
            if (mode == 2) {
                leftSoftKeyPressed = KeyInput.wasKeyDown(2097152);
                rightSoftKeyPressed = KeyInput.wasKeyDown(4194304) || KeyInput.wasKeyDown(16809984);
                upKeyPressed = KeyInput.wasKeyDown(65600);
                downKeyPressed = KeyInput.wasKeyDown(16416);
                // Pending keys are cleared only after all four masks have been sampled, so every
                // test in this branch sees the same key state.
                KeyInput.clearPending();
                if (leftSoftKeyPressed) {
                    close();
                    return 0;
                }

                if (rightSoftKeyPressed) {
                    int selectedValue = values[selectedIndex];
                    close();
                    return selectedValue;
                }

                // Wraps at both ends: with three icons, up from index 0 moves to 2 and down from 2
                // moves to 0.
                if (upKeyPressed) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = values.length - 1;
                    }
                } else if (downKeyPressed) {
                    ++selectedIndex;
                    if (selectedIndex == values.length) {
                        selectedIndex = 0;
                    }
                }
            } else if (mode == 3 || mode == 4 || mode == 5 || mode == 7 || mode == 8) {
                // The text-only dialogs can only be dismissed. Only this one mask confirms here,
                // while other modes also accept 4194304.
                rightSoftKeyPressed = KeyInput.wasKeyDown(16809984);
                // In mode 5, outside GameController.state 21, a frame in which 4194304 is down
                // cancels the confirm, even when the other mask also matched.
                if (mode == 5 && GameController.state != 21 && KeyInput.wasKeyDown(4194304)) {
                    rightSoftKeyPressed = false;
                }

                KeyInput.clearPending();
                if (rightSoftKeyPressed) {
                    close();
                    return 0;
                }
            }
        } else {
            leftSoftKeyPressed = KeyInput.wasKeyDown(2097152);
            rightSoftKeyPressed = KeyInput.wasKeyDown(4194304) || KeyInput.wasKeyDown(16809984);
            upKeyHeld = KeyInput.wasKeyDown(262400);
            downKeyHeld = KeyInput.wasKeyDown(4224);
            KeyInput.clearPending();
            // optionCount is the option count in mode 0; mode 6 always offers two columns.
            if (mode == 0) {
                optionCount = values.length;
            } else {
                optionCount = 2;
            }

            // Mode 6 re-reads up and down with the masks mode 2 uses, replacing the values read
            // just above.
            if (mode == 6) {
                upKeyHeld = KeyInput.wasKeyDown(65600);
                downKeyHeld = KeyInput.wasKeyDown(16416);
            }

            if (leftSoftKeyPressed) {
                close();
                return 0;
            }

            if (rightSoftKeyPressed) {
                if (mode == 0) {
                    int selectedValue = values[selectedIndex];
                    close();
                    return selectedValue;
                }

                close();
                // Mode 6 yields 1 for the left column and 2 for the right, so a choice never
                // equals the 0 returned by the left soft key.
                return selectedIndex + 1;
            }

            if (upKeyHeld) {
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = optionCount - 1;
                }
            } else if (downKeyHeld) {
                ++selectedIndex;
                if (selectedIndex == optionCount) {
                    selectedIndex = 0;
                }
            }
        }

        return -1;
    }

    /**
     * Loads the shared frame, arrow and button sprites lazily. Each group is guarded by a null
     * check, so later calls skip it. ResourceLoader.releaseOnRead is true only while these loads
     * run. The font is taken from GameController.font, so that must be set before the first call.
     */
    public static void loadSprites() {
        ResourceLoader.releaseOnRead = true;
        if (borderSprites == null) {
            // The array is newly allocated, so both inner null checks below pass on this first
            // call.
            borderSprites = new Sprite[6];

            if (borderSprites[0] == null) {
                borderSprites[0] = new Sprite(ResourceLoader.getBytes(33555010), 15);
                borderSprites[1] = new Sprite(ResourceLoader.getBytes(33554995), 9);
                borderSprites[2] = new Sprite(ResourceLoader.getBytes(33554972), 9);
                borderSprites[3] = new Sprite(ResourceLoader.getBytes(33555104));
                borderSprites[4] = new Sprite(ResourceLoader.getBytes(33555075), 5);
            }

            if (borderSprites[5] == null) {
                borderSprites[5] = new Sprite(ResourceLoader.getBytes(33555019));
            }
        }

        // leftArrow's null check guards all three sprites in this group, so they are loaded
        // together.
        if (leftArrow == null) {
            rightArrow = new Sprite(ResourceLoader.getBytes(33555108));
            leftArrow = new Sprite(ResourceLoader.getBytes(33555084));
            cornerIcon = new Sprite(ResourceLoader.getBytes(33554985));
        }

        if (leftButton == null) {
            leftButton = new Sprite(ResourceLoader.getBytes(33555059));
            rightButton = new Sprite(ResourceLoader.getBytes(33554991));
        }

        ResourceLoader.releaseOnRead = false;
        // Every show method wraps text with this font, so calling a show method before loadSprites
        // has no font to use.
        if (font == null) {
            font = GameController.font;
        }
    }

    /**
     * Mode 3: reads the strings textId and textId + 1 and stacks them above the menu button,
     * laying them out from the bottom up. Example with font height 10, screen height 320, menu
     * button 20, arrows 20 high, 3 second lines and 2 first lines: secondHeight = max(36, 20) =
     * 36, footerY = 320 - 30 - 36 - 20 = 234, firstHeight = max(24, 20) + 5 = 29, listY = 205,
     * height = 95, originY = 190.
     */
    public static void showTwoPageText(int textId) {
        mode = 3;
        active = true;
        selectedIndex = 0;
        title = null;
        originX = 0;
        width = GameMain.screenWidth;
        // Each text's wrap width leaves room for its arrow plus 24 pixels of margin.
        secondWrappedText = font.wrapText(ResourceLoader.getString(textId + 1), width - rightArrow.getWidth() - 24);
        int secondHeight = secondWrappedText[2].length * (font.getHeight() + 2);
        secondHeight = GraphicsUtil.max(secondHeight, rightArrow.getHeight());
        footerY = GameMain.screenHeight - 30 - secondHeight;
        footerY -= GameScreen.menuButton.getHeight();
        wrappedText = font.wrapText(ResourceLoader.getString(textId), width - leftArrow.getWidth() - 24);
        int firstHeight = wrappedText[2].length * (font.getHeight() + 2);
        firstHeight = GraphicsUtil.max(firstHeight, leftArrow.getHeight()) + 5;
        listY = footerY - firstHeight;
        height = secondHeight + firstHeight + 30;
        originY = listY - 30 + 15;
        // Both strings are evicted once they have been wrapped; paint only reads the wrapped
        // arrays.
        ResourceLoader.evictAll(new int[]{textId, textId + 1});
        KeyInput.updateLabels(1);
    }

    /**
     * Mode 7: two texts, one under the other, with the box placed a fifth of the way down the
     * screen. The extra font height added to height matches the gap that paintTwoLists leaves
     * between the blocks, and 30 is the top and bottom padding.
     */
    public static void showTextPair(int firstTextId, int secondTextId) {
        KeyInput.updateLabels(1);
        mode = 7;
        active = true;
        selectedIndex = 0;
        title = null;
        originX = 0;
        width = GameMain.screenWidth;
        wrappedText = font.wrapText(ResourceLoader.getString(firstTextId), width - 24);
        int firstHeight = wrappedText[2].length * (font.getHeight() + 2);
        secondWrappedText = font.wrapText(ResourceLoader.getString(secondTextId), width - 24);
        height = firstHeight + secondWrappedText[2].length * (font.getHeight() + 2);
        height += font.getHeight() + 2 + 30;
        originY = GameMain.screenHeight / 5;
        listY = originY + 15;
        ResourceLoader.evictAll(new int[]{firstTextId, secondTextId});
    }

    /**
     * Mode 4: picks the heading text from the difficulty and from whether score reaches
     * GameScreen.minTarget (difficulty 1 wins over the score test). It then packs the numbers into
     * values in the order that paint reads them: [0] firstValue, [1] secondValue, [2] score, [3]
     * extraValue, [4] and [5] the range.
     */
    public static void showStats(int rangeLow, int rangeHigh, int score, int extraValue, int firstValue, int secondValue) {
        KeyInput.updateLabels(1);
        mode = 4;
        active = true;
        selectedIndex = 0;
        if (GameScreen.difficulty == 1) {
            messageLines = splitLines(ResourceLoader.getString(570360358), '\n');
        } else if (score >= GameScreen.minTarget) {
            messageLines = splitLines(ResourceLoader.getString(570360467), '\n');
        } else {
            messageLines = splitLines(ResourceLoader.getString(570360432), '\n');
        }

        // Six rows are reserved below the heading lines for the range row and the stat rows that
        // paint draws.
        int textHeight = font.getHeight() * (messageLines.length + 6);
        originX = 0;
        width = GameMain.screenWidth;
        height = textHeight + 35;
        originY = GameMain.halfHeight - height / 2;
        values = new int[6];
        values[0] = firstValue;
        values[1] = secondValue;
        values[2] = score;
        values[3] = extraValue;
        values[4] = rangeLow;
        values[5] = rangeHigh;
    }

    /**
     * Shows a mode-5 message from a string resource. For every id except 570360221, the atTop
     * placement is then overridden and the box is moved to sit directly above the menu button,
     * with text 15 pixels below its top.
     */
    public static void showText(int textId, boolean atTop) {
        showMessage(ResourceLoader.getString(textId), atTop);
        ResourceLoader.evictAll(new int[]{textId});
        if (textId != 570360221) {
            originY = GameMain.screenHeight - GameScreen.menuButton.getHeight() - height;
            listY = originY + 15;
        }

    }

    /**
     * Mode 1: an optional icon between a title and wrapped text, answered with the two soft keys.
     * It does not reset selectedIndex or listY.
     */
    public static void showIconMessage(Sprite messageIcon, String messageTitle, String text) {
        KeyInput.updateLabels(3);
        mode = 1;
        active = true;
        icon = messageIcon;
        title = messageTitle;
        originX = 0;
        width = GameMain.screenWidth;
        originY = GameMain.screenHeight / 2 - height / 2;
        wrappedText = font.wrapText(text, width - 24);
        // Height is three font heights, plus the icon's height, plus one line step per wrapped
        // line, plus two edge-tile heights. Example: font 10, icon 24, 2 lines, 8-pixel tile gives
        // 30 + 24 + 24 + 16 = 94.
        height = font.getHeight() * 3;
        if (messageIcon != null) {
            height += messageIcon.getHeight();
        }

        height += wrappedText[2].length * (font.getHeight() + 2);
        height += borderSprites[1].getHeight() << 1;
        // The box ends two font heights above GameScreen.getMessageY() and is clamped so it never
        // starts above the screen.
        originY = GameScreen.getMessageY();
        originY = originY - height - (font.getHeight() << 1);
        if (originY < 0) {
            originY = 0;
        }

    }

    /**
     * Mode 5: wrapped text in a box 30 pixels taller than the text. When not at the top, the text
     * ends 35 pixels above the screen bottom. Example: screen height 320 and 3 lines of step 12
     * give textHeight 36, listY 249, originY 234 and a box bottom at 300.
     */
    public static void showMessage(String text, boolean atTop) {
        KeyInput.updateLabels(1);
        mode = 5;
        active = true;
        selectedIndex = 0;
        title = null;
        originX = 0;
        width = GameMain.screenWidth;
        wrappedText = font.wrapText(text, width - 24);
        int textHeight = wrappedText[2].length * (font.getHeight() + 2);
        height = textHeight + 30;
        if (atTop) {
            originY = 0;
            listY = originY + 15;
        } else {
            listY = GameMain.screenHeight - 30 - textHeight;
            listY -= 5;
            originY = listY - 15;
        }

    }

    /**
     * Mode 0: a vertical list of string ids. The array is kept by reference, and the chosen id is
     * what handleInput returns. Height allows two extra rows for the title. Example: font 10 with
     * 3 options gives 32 + 14 * 5 = 102, centred on halfHeight, with 5 pixels of inset on each
     * side.
     */
    public static void showOptions(String optionsTitle, int[] optionIds) {
        KeyInput.updateLabels(3);
        mode = 0;
        active = true;
        selectedIndex = 0;
        title = optionsTitle;
        values = optionIds;
        height = 32 + (font.getHeight() + 4) * (optionIds.length + 2);
        originX = 5;
        originY = GameMain.halfHeight - height / 2;
        width = GameMain.screenWidth - 10;
    }

    /**
     * Draws the frame first, which is common to every mode, then the content for the current mode.
     * The anchors are MIDP Graphics constants: 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 40
     * BOTTOM|RIGHT, 17 TOP|HCENTER, 33 BOTTOM|HCENTER and 3 VCENTER|HCENTER.
     */
    public static void paint(Graphics graphics) {
        int left = originX;
        int top = originY;
        int boxWidth = width;
        int boxHeight = height;
        graphics.setColor(2854116);
        // The background fill is inset by 3 pixels so that it stays under the frame sprites.
        graphics.fillRect(left + 3, top + 3, boxWidth - 6, boxHeight - 6);
        // The inner bounds are the box shrunk by the corner sprite's size; the edge tiles fill
        // only the span between the corners.
        innerLeft = borderSprites[0].getWidth() + left;
        innerTop = borderSprites[0].getHeight() + top;
        innerRight = left + boxWidth - borderSprites[0].getWidth();
        innerBottom = top + boxHeight - borderSprites[0].getHeight();
        int column = innerLeft;

        int row;
        // The top and bottom tiles step by the tile width while they start before innerRight, so
        // the last tile can run past innerRight. The corners drawn afterwards cover that overlap.
        // row is started at innerTop here for the side loop that follows.
        for (row = innerTop; column < innerRight; column += borderSprites[1].getWidth()) {
            borderSprites[1].drawAt(graphics, column, top, 20);
            borderSprites[1].drawFrame(graphics, column, top + boxHeight, 36, 3);
            borderSprites[3].drawFrame(graphics, column, top + boxHeight - 3, 36, 0);
            borderSprites[3].draw(graphics, column, top + 3);
        }

        while (row < innerBottom) {
            borderSprites[2].drawAt(graphics, left, row, 20);
            borderSprites[2].drawFrame(graphics, left + boxWidth, row, 24, 3);
            row += borderSprites[2].getHeight();
        }

        // The corners are drawn last, one at each corner with its own frame argument, so they sit
        // over the ends of the edge tiles.
        borderSprites[0].drawAt(graphics, left, top, 20);
        borderSprites[0].drawFrame(graphics, left + boxWidth, top, 24, 2);
        borderSprites[0].drawFrame(graphics, left, top + boxHeight, 36, 1);
        borderSprites[0].drawFrame(graphics, left + boxWidth, top + boxHeight, 40, 3);
        switch (mode) {
            case 0: {
                int fontHeight = font.getHeight();
                font.drawStringAligned(graphics, title, originX + width / 2, originY + 12, 17);
                int[] optionIds = values;
                // Options start below the title and a blank line, and step fontHeight + 4,
                // matching the row count used by showOptions.
                int lineY = originY + 16 + (fontHeight << 1);

                for (int option = 0; option < optionIds.length; ++option) {
                    if (option == selectedIndex) {
                        // The selected row gets a marker on each side, a third of the screen width
                        // from the centre of the box.
                        borderSprites[4].drawFrame(graphics, originX + width / 2 - GameMain.screenWidth / 3, lineY - 1, 20, 0);
                        borderSprites[4].drawFrame(graphics, originX + width / 2 + GameMain.screenWidth / 3, lineY - 1, 24, 2);
                    }

                    font.drawStringAligned(graphics, ResourceLoader.getString(optionIds[option]), originX + width / 2, lineY, 17);
                    lineY = lineY + font.getHeight() + 4;
                }
                break;
            }
            case 1: {
                int centerX = GameMain.screenWidth / 2;
                int centerY = originY + height / 2;
                int lineStep = font.getHeight() + 2;
                int iconHalfHeight;
                // With no icon, everything moves up one line step to take the icon's place.
                if (icon != null) {
                    iconHalfHeight = icon.getHeight() / 2;
                } else {
                    iconHalfHeight = 0;
                    centerY -= lineStep;
                }

                font.drawStringAligned(graphics, title, centerX, centerY - iconHalfHeight - font.getHeight() / 2, 33);
                if (icon != null) {
                    icon.drawAt(graphics, centerX, centerY, 3);
                }

                int lineY = centerY + iconHalfHeight;

                for (int line = 0; line < wrappedText[1].length; ++line) {
                    lineStart = wrappedText[1][line];
                    lineLength = wrappedText[2][line];
                    font.drawCharsClipped(graphics, wrappedText[0], lineStart, lineLength, centerX, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 17);
                    lineY += lineStep;
                }
                break;
            }
            case 2: {
                int fontHeight = font.getHeight();
                font.drawStringAligned(graphics, title, width / 2, originY + 12, 17);
                // The icon row is centred on the assumption that each icon is 32 pixels wide.
                int rowWidth = values.length * 32;
                int iconX = originX + width / 2 - rowWidth / 2;
                boolean clipIcons = false;
                int iconWidth = optionIcons[0].getWidth();
                int iconHeight = optionIcons[0].getHeight();
                // With exactly four icons, the row is re-centred from the real icon width. If that
                // would start inside the left border, the cells shrink to at most 30 pixels and
                // start 64 pixels left of centre, and each icon is clipped to its cell.
                if (values.length == 4) {
                    iconX = GameMain.screenWidth / 2 - (optionIcons[0].getWidth() << 1);
                    if (iconX < borderSprites[1].getWidth()) {
                        clipIcons = true;
                        iconX = originX + width / 2 - 64;
                        iconWidth = GraphicsUtil.min(30, iconWidth);
                        iconHeight = GraphicsUtil.min(30, iconHeight);
                    }
                }

                int iconY = originY + 16 + fontHeight;

                for (int option = 0; option < values.length; ++option) {
                    if (option == selectedIndex) {
                        graphics.setColor(0);
                        // The selected icon gets a black backing rectangle drawn before the icon,
                        // so it shows only around the icon's edge.
                        graphics.fillRect(iconX - 2, iconY - 2, iconWidth + 2, iconHeight + 2);
                    }

                    if (clipIcons) {
                        // Clip changes are bracketed by ClipStack push and pop, so the next icon
                        // and later drawing get back the clip that was set before.
                        ClipStack.pushClip(graphics);
                        graphics.setClip(iconX + 1, iconY + 1, iconWidth - 2, iconHeight - 2);
                    }

                    optionIcons[option].draw(graphics, iconX + 1, iconY + 1);
                    if (clipIcons) {
                        ClipStack.popClip(graphics);
                    }

                    iconX += iconWidth;
                }

                borderSprites[5].drawAt(graphics, originX + width / 2, originY + height, 33);
                break;
            }
            case 3: {
                int lineStep = font.getHeight() + 2;
                int lineY = listY;
                // The first text sits right of the left arrow at listY. The second starts at
                // footerY with the right arrow aligned to the right edge of the box.
                leftArrow.draw(graphics, 5, lineY);

                for (int line = 0; line < wrappedText[1].length; ++line) {
                    lineStart = wrappedText[1][line];
                    lineLength = wrappedText[2][line];
                    font.drawCharsClipped(graphics, wrappedText[0], lineStart, lineLength, leftArrow.getWidth() + 10, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 20);
                    lineY += lineStep;
                }

                lineY = footerY;
                rightArrow.drawAt(graphics, originX + width - 5, lineY, 24);

                for (int line = 0; line < secondWrappedText[1].length; ++line) {
                    lineStart = secondWrappedText[1][line];
                    lineLength = secondWrappedText[2][line];
                    font.drawCharsClipped(graphics, secondWrappedText[0], lineStart, lineLength, 5, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 20);
                    lineY += lineStep;
                }

                borderSprites[5].drawAt(graphics, originX + width / 2, originY + height, 33);
                break;
            }
            case 4: {
                int lineY = originY + 15;
                int labelX = originX + 5;
                int valueX = originX + width - 5;
                int lineStep = font.getHeight() + 2;

                // The heading lines are centred. The range line is shown only at difficulty 0, but
                // its row is always advanced, so the stat rows do not move.
                for (int line = 0; line < messageLines.length; ++line) {
                    font.drawStringAligned(graphics, messageLines[line], GameMain.halfWidth, lineY, 17);
                    lineY = lineY + lineStep;
                }

                if (GameScreen.difficulty == 0) {
                    font.drawStringAligned(graphics, ResourceLoader.getString(570360459) + ": " + values[4] + "-" + values[5], GameMain.halfWidth, lineY, 17);
                }

                lineY += lineStep;
                // Each stat row pairs a left-aligned label with a right-aligned number, both 5
                // pixels inside the box.
                font.drawStringAligned(graphics, ResourceLoader.getString(570360422), labelX, lineY, 20);
                font.drawStringAligned(graphics, "" + values[0], valueX, lineY, 24);
                lineY += lineStep;
                font.drawStringAligned(graphics, ResourceLoader.getString(570360430), labelX, lineY, 20);
                font.drawStringAligned(graphics, "" + values[1], valueX, lineY, 24);
                lineY += lineStep;
                font.drawStringAligned(graphics, ResourceLoader.getString(570360406), labelX, lineY, 20);
                font.drawStringAligned(graphics, "" + values[2], valueX, lineY, 24);
                lineY += lineStep;
                if (GameScreen.difficulty == 0) {
                    font.drawStringAligned(graphics, ResourceLoader.getString(570360408), labelX, lineY, 20);
                    font.drawStringAligned(graphics, "" + values[3], valueX, lineY, 24);
                }

                borderSprites[5].drawAt(graphics, originX + width / 2, originY + height, 33);
                break;
            }
            case 5:
                paintList(graphics);
                break;
            case 6: {
                TextViewer.selectedFont.drawStringAligned(graphics, title, originX + width / 2, originY + 12, 17);
                if (leftButton != null) {
                    leftButton.drawAt(graphics, originX + width / 3, originY + height / 3, 3);
                    rightButton.drawAt(graphics, originX + (width / 3 << 1), originY + height / 3, 3);
                }

                // originX is 0 in this mode, so the labels sit six-sevenths of the way down the
                // box.
                int labelY = originX + height / 7 * 6;
                // The marker under the selected column is drawn twice, once clipped to each side
                // of that column's centre with a different frame, and the clip is then reset to
                // the full screen.
                if (selectedIndex == 0) {
                    graphics.setClip(0, 0, width / 4, GameMain.screenHeight);
                    borderSprites[4].drawFrame(graphics, width / 4, labelY + TextViewer.listFont.getHeight() - 5, 3, 0);
                    graphics.setClip(width / 4, 0, GameMain.screenWidth - width / 4, GameMain.screenHeight);
                    borderSprites[4].drawFrame(graphics, width / 4, labelY + TextViewer.listFont.getHeight() - 5, 3, 2);
                    graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    // The selected column's label uses selectedFont; the other uses listFont.
                    TextViewer.selectedFont.drawStringAligned(graphics, ResourceLoader.getString(570360464), width / 4, labelY, 17);
                    TextViewer.listFont.drawStringAligned(graphics, ResourceLoader.getString(570360433), width / 4 * 3, labelY, 17);
                } else {
                    graphics.setClip(0, 0, width / 4 * 3, GameMain.screenHeight);
                    borderSprites[4].drawFrame(graphics, width / 4 * 3, labelY + TextViewer.listFont.getHeight() - 5, 3, 0);
                    graphics.setClip(width / 4 * 3, 0, GameMain.screenWidth - width / 4 * 3, GameMain.screenHeight);
                    borderSprites[4].drawFrame(graphics, width / 4 * 3, labelY + TextViewer.listFont.getHeight() - 5, 3, 2);
                    graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    TextViewer.listFont.drawStringAligned(graphics, ResourceLoader.getString(570360464), width / 4, labelY, 17);
                    TextViewer.selectedFont.drawStringAligned(graphics, ResourceLoader.getString(570360433), width / 4 * 3, labelY, 17);
                }

                int lineY = listY;
                int lineStep = font.getHeight() + 2;

                // Both columns start at listY and are centred at a quarter and three-quarters of
                // the width.
                for (int line = 0; line < leftColumn[1].length; ++line) {
                    lineStart = leftColumn[1][line];
                    lineLength = leftColumn[2][line];
                    font.drawCharsClipped(graphics, leftColumn[0], lineStart, lineLength, width / 4, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 17);
                    lineY = lineY + lineStep;
                }

                lineY = listY;

                for (int line = 0; line < rightColumn[1].length; ++line) {
                    lineStart = rightColumn[1][line];
                    lineLength = rightColumn[2][line];
                    font.drawCharsClipped(graphics, rightColumn[0], lineStart, lineLength, width / 4 * 3, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 17);
                    lineY = lineY + lineStep;
                }
                break;
            }
            case 7:
                paintTwoLists(graphics);
                break;
            case 8:
                paintTextPage(graphics);
                break;
        }

    }

    public static boolean isActive() {
        return active;
    }

    // Always splits on '\n'; the separator argument is not consulted.
    private static String[] splitLines(String text, char separator) {
        Vector lines = new Vector();

        int start;
        int end;
        for (start = 0; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }

        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }

        String[] result = new String[lines.size()];

        for (int index = 0; index < result.length; ++index) {
            result[index] = (String) lines.elementAt(index);
        }

        return result;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Only the active flag, the title and the column arrays are cleared. mode, values and the
     * wrapped text stay, so getMode still reports the last dialog.
     */
    public static void close() {
        active = false;
        title = null;
        leftColumn = null;
        rightColumn = null;
    }

    /**
     * Mode 8: text inside a box inset 15 pixels on each side. Height is the text plus both arrow
     * heights, two corner heights and 24 pixels. The box is centred vertically and then raised by
     * yOffset.
     */
    public static void showCenteredText(int textId) {
        KeyInput.updateLabels(1);
        mode = 8;
        active = true;
        selectedIndex = 0;
        title = null;
        originX = 15;
        width = GameMain.screenWidth - 30;
        wrappedText = font.wrapText(ResourceLoader.getString(textId), width - 20);
        int boxHeight = wrappedText[2].length * (font.getHeight() + 2);
        boxHeight = boxHeight + leftArrow.getHeight() + rightArrow.getHeight();
        boxHeight += borderSprites[0].getHeight() << 1;
        boxHeight += 24;
        height = boxHeight;
        originY = GameMain.screenHeight / 2 - height / 2;
        originY -= yOffset;
        ResourceLoader.evictAll(new int[]{textId});
    }

    /**
     * Mode 6: a full-screen choice between two texts. Only the first two ids are read. Each column
     * wraps to two-fifths of the width, and its text starts at three-fifths of the width measured
     * down from the top.
     */
    public static void showColumns(String columnsTitle, int[] textIds) {
        KeyInput.updateLabels(3);
        mode = 6;
        active = true;
        selectedIndex = 0;
        title = columnsTitle;
        values = textIds;
        height = GameMain.screenHeight;
        originX = 0;
        originY = 0;
        width = GameMain.screenWidth;
        leftColumn = font.wrapText(ResourceLoader.getString(textIds[0]), width / 5 << 1);
        rightColumn = font.wrapText(ResourceLoader.getString(textIds[1]), width / 5 << 1);
        listY = originX + width / 5 * 3;
        ResourceLoader.evictAll(new int[]{textIds[0], textIds[1]});
    }

    /**
     * Page layout for mode 8: the left arrow at the top, the text centred on the screen below it,
     * the right arrow in the bottom-right corner 15 pixels above the edge, and the corner icon at
     * the left edge two-thirds of the way down.
     */
    private static void paintTextPage(Graphics graphics) {
        int lineY = originY + 15;
        leftArrow.draw(graphics, originX + 5, lineY);
        lineY += leftArrow.getHeight();
        int lineStep = font.getHeight() + 2;

        for (int line = 0; line < wrappedText[1].length; ++line) {
            lineStart = wrappedText[1][line];
            lineLength = wrappedText[2][line];
            font.drawCharsClipped(graphics, wrappedText[0], lineStart, lineLength, GameMain.screenWidth / 2, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 17);
            lineY += lineStep;
        }

        rightArrow.drawAt(graphics, originX + width - 5, originY + height - 15, 40);
        borderSprites[5].drawAt(graphics, originX + width / 2, originY + height, 33);
        cornerIcon.drawAt(graphics, originX, originY + height - height / 3, 20);
    }

    /**
     * Mode 2: loads one new sprite for each id on every call, and assumes that the first sprite's
     * size holds for all of them. values must not be empty, because optionIcons[0] is read.
     */
    public static void showIconList(String listTitle, int[] iconIds) {
        mode = 2;
        active = true;
        selectedIndex = 0;
        title = listTitle;
        values = iconIds;
        int initialHeight = 4;
        int iconSize = 32;
        initialHeight += iconSize;
        initialHeight += font.getHeight();
        initialHeight += 30;
        height = initialHeight;
        originX = 0;
        originY = GameMain.halfHeight - height / 2;
        width = GameMain.screenWidth;
        optionIcons = new Sprite[values.length];

        for (int option = 0; option < values.length; ++option) {
            optionIcons[option] = new Sprite(ResourceLoader.getBytes(values[option]));
        }

        // The final height is three font heights, plus the icon height, plus two edge-tile
        // heights. If four icons would be wider than the screen plus 10 pixels, a compact height
        // is used instead. Example: 48-pixel icons on a 176-pixel screen give 192 > 186, so the
        // compact form is chosen.
        height = font.getHeight() * 3;
        height += optionIcons[0].getHeight();
        height += borderSprites[1].getHeight() << 1;
        if (optionIcons[0].getWidth() << 2 > GameMain.screenWidth + 10) {
            height = font.getHeight() << 1;
            height += optionIcons[0].getHeight();
            height += 32;
        }

        KeyInput.updateLabels(3);
    }

    /**
     * Draws the mode-5 text from listY, left-aligned at x = 5, then the bottom-centre frame piece.
     */
    private static void paintList(Graphics graphics) {
        int lineY = listY;
        int lineStep = font.getHeight() + 2;

        for (int line = 0; line < wrappedText[1].length; ++line) {
            lineStart = wrappedText[1][line];
            lineLength = wrappedText[2][line];
            font.drawCharsClipped(graphics, wrappedText[0], lineStart, lineLength, 5, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 20);
            lineY += lineStep;
        }

        borderSprites[5].drawAt(graphics, originX + width / 2, originY + height, 33);
    }

    /**
     * Draws mode 7's two blocks from listY. The second block starts one font height below the end
     * of the first, which matches the extra height reserved in showTextPair.
     */
    private static void paintTwoLists(Graphics graphics) {
        int lineY = listY;
        int lineStep = font.getHeight() + 2;

        int line;
        for (line = 0; line < wrappedText[1].length; ++line) {
            lineStart = wrappedText[1][line];
            lineLength = wrappedText[2][line];
            font.drawCharsClipped(graphics, wrappedText[0], lineStart, lineLength, 5, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 20);
            lineY += lineStep;
        }

        lineY += font.getHeight();

        for (line = 0; line < secondWrappedText[1].length; ++line) {
            lineStart = secondWrappedText[1][line];
            lineLength = secondWrappedText[2][line];
            font.drawCharsClipped(graphics, secondWrappedText[0], lineStart, lineLength, 5, lineY, 0, 0, GameMain.screenWidth, GameMain.screenHeight, 20);
            lineY += lineStep;
        }

        borderSprites[5].drawAt(graphics, originX + width / 2, originY + height, 33);
    }
}
