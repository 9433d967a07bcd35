import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean running = true;
    public static Inventory player;
    public static TrainingHint hud;
    private static StageData battleData;
    public static Effect[] items;
    static boolean ready;
    static final byte[][] tileData;
    static int frameCount;
    static SpriteSheet[] actors;
    static short[] indexTable;
    static int offsetX;
    public static int selectorIndex;
    static Image bgImage;
    static Image boxImage;
    static int delay;
    static Graphics screenGraphics;
    static byte cycle;
    private boolean confirmed;
    static Image arrowImage;
    private Fighter backdrop;
    private Image barImage;
    private int scrollOffset;
    private Image arrowImage3;
    private static int columnIndex;
    private boolean saveDone;
    private boolean hasPanel;
    private Image chooseBoxImg2;
    private int boxX;
    private int boxY;
    private int cursorX3;
    private int cursorY2;
    private int cellWidth;
    private int cellHeight;
    private int cellStep;
    private int cellGap;
    private Image rowImage;
    private Image cursorFlash;
    private boolean showSlots;
    private static int scrollPos;
    private static int scrollStep;
    private Image boxDownImg;
    private Image frameImage2;
    private Image highlightImage;
    private int idleTimer;
    private boolean browsing;
    private boolean creditsFlag;
    private boolean browseMode;
    private int[] slotPositions;
    private Image headerImage2;
    private Image heroStatusBackImg;
    private short rowIndexX;
    private short columnOffset;
    private byte selCol;
    private byte selRow;
    private String[] buttonLabels;
    private boolean hasMenuA;
    private boolean extraFlag;
    private int bounceTick;
    private int rowAnim;
    private int buttonIndex;
    private static short coinCount;
    private boolean confirming;
    private static short frameIndex2;
    private static short[] frameOrder;
    private Image coinImage;
    private Image coinIcon;
    private Image footerImage2;
    static Image goldIcon;
    private int selectedIndex;
    public static String[] labelTexts;
    static boolean inBattle;
    static byte[][][] spriteData;

    // Builds a horizontal bar from the image halves: left half at the start, mirrored left half at the end,
    // right half repeated in between.
    private static void drawTiled(Image image, int x, int y, int width, int height) {
        // Counts half-width pieces. A width below half the image draws nothing, and a count of 1
        // draws only the left half. The last argument is subtracted from every x, which is why
        // callers pass the scroll offset there.
        int count = width / (image.getWidth() / 2);

        for(int i = 0; i < count; ++i) {
            if (i == 0) {
                drawSlice(image, 0, 0, image.getWidth() / 2, image.getHeight(), 0, x - height, y, 20);
            } else if (i == count - 1) {
                drawSlice(image, 0, 0, image.getWidth() / 2, image.getHeight(), 2, x + (count - 1) * (image.getWidth() / 2) - height, y, 20);
            } else {
                drawSlice(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), 0, x + i * (image.getWidth() / 2) - height, y, 20);
            }
        }

    }

    // Draws a scrolling text line inside the given clip rectangle and returns the new scroll position.
    private int drawClippedList(Graphics graphics, int index, int limit, int defaultPos, int clipX, int clipY, int clipWidth, int clipHeight, int extra) {
        int total = spriteData[index].length * 12;
        // The position is rebuilt from idleTimer each frame and moves scrollStep pixels left.
        // Callers store the result back in idleTimer, so setting idleTimer to 220 on a key press
        // restarts the text from the right. Each entry is 12 px wide, so a 10-entry row is 120 px.
        // Once its right end passes left of limit, the position jumps to defaultPos.
        if ((scrollPos = (scrollPos = this.idleTimer) - scrollStep) + total < limit) {
            scrollPos = defaultPos;
        }

        // The previous clip is saved and restored so that later drawing in the same frame is not
        // cut to the text box.
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawSpriteRow(spriteData[index], graphics, scrollPos, clipY, 960, 15, 0, 5251090);
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        return scrollPos;
    }

    private void drawTitle(int x, int y, int flag) {
        // The header image holds three rows of equal height, and one row's height is drawn.
        drawFrame(headerImage2, x, 45, headerImage2.getWidth(), headerImage2.getHeight() / 3, flag, 1, 0);
    }

    private void drawScreenA() {
        int score = player.getScore();
        clearScreen();
        drawBackground();
        setPosition(this.backdrop, 120 - this.scrollOffset, 160);
        updateHeroSprite(0);
        int headerX = (240 - headerImage2.getWidth()) / 2;
        drawTitle(headerX - this.scrollOffset, 45, 0);
        this.slotPositions[0] = this.cursorX3;
        this.slotPositions[1] = this.cursorY2;
        int[] slotPos = this.slotPositions;
        // drawTiled subtracts its last argument from x, so these panels slide with scrollOffset.
        drawTiled(heroStatusBackImg, 45, 95, 150, this.scrollOffset);
        drawTiled(boxDownImg, 45, 70, 150, this.scrollOffset);
        paintTabs(this.scrollOffset);
        drawBottomBar(0);
        this.showSlots = false;
        setScrollOffset(45, 170);
        this.cellHeight = 5;
        this.cellWidth = 1;
        int w = this.cellWidth;
        int h = this.cellHeight;
        int step = this.cellStep;
        int gap = this.cellGap;
        drawGrid(w, h, step, gap, 0, 16711935, this.scrollOffset);
        player.drawItems(screenGraphics, this.boxX, this.boxY, this.cellWidth, this.cellHeight, this.cellStep, this.cellGap, 0, this.columnOffset, 0, this.scrollOffset);
        drawCardButton(0, 120 - this.scrollOffset, 171);
        // Slot number in the 2x2 equipment grid, row * 2 + column, giving 0 to 3.
        int slot = (this.selRow << 1) + this.selCol;
        if (browseMode) {
            if (browsing) {
                int idx = this.rowIndexX + this.columnOffset;
                screenGraphics.setColor(65280);
                drawTiled(footerImage2, 50, 223, 140, this.scrollOffset);

                if (idx >= 0 && idx < player.filtered.size()) {
                    String name;
                    // filtered holds item ids as decimal strings; parseInt throws
                    // NumberFormatException on anything else.
                    int itemId = Integer.parseInt(name = (String)player.filtered.elementAt(idx));
                    Effect item = player.getItem(itemId);
                    Graphics gfx2 = screenGraphics;
                    // Shift binds after the subtraction, so this is 141 + (group - 1) * 2: group 1
                    // uses row 141 and group 2 uses row 143.
                    int iconIndex = 141 + (item.getGroup() - 1 << 1);
                    this.barImage.getHeight();
                    this.idleTimer = this.drawClippedList(gfx2, iconIndex, this.barImage.getWidth(), 240 - this.barImage.getWidth(), this.barImage.getWidth(), 320 - (this.barImage.getHeight() / 5 << 2) + 13, 240 - (this.barImage.getWidth() << 1), this.barImage.getHeight() / 5, 5251090);
                }
            }
        } else if (this.saveDone) {
            drawTiled(footerImage2, 50, 223, 140, this.scrollOffset);
            if (player.equipped[slot] != null) {
                Effect item = player.equipped[slot];
                Graphics gfx2 = screenGraphics;
                int iconIndex = 141 + (item.getGroup() - 1 << 1);
                this.barImage.getHeight();
                this.idleTimer = this.drawClippedList(gfx2, iconIndex, this.barImage.getWidth(), 240 - this.barImage.getWidth(), this.barImage.getWidth(), 320 - (this.barImage.getHeight() / 5 << 2) + 13, 240 - (this.barImage.getWidth() << 1), this.barImage.getHeight() / 5, 5251090);
            }
        }

        this.showSlots = true;
        setScrollOffset(50, 100);
        int slotA = this.cellStep;
        int slotB = this.cellGap;
        drawGrid(2, 1, slotA, slotB, 5, 16711935, this.scrollOffset);
        setScrollOffset(158, 100);
        int slotC = this.cellStep;
        int slotD = this.cellGap;
        drawGrid(2, 1, slotC, slotD, 5, 16711935, this.scrollOffset);
        if (this.saveDone) {
            screenGraphics.setColor(65280);
            // With the cursor on the list row (y 170 or more), the animated box is drawn. On the
            // slot grid, the flash image is drawn 2 px up and left so it frames the cell.
            if (this.cursorY2 >= 170) {
                // Each frameOrder entry selects one half-height frame of chooseBoxImg2.
                // frameIndex2 is static and shared with drawScreenB, and it wraps to 0 after the
                // last entry.
                drawSlice(this.chooseBoxImg2, 0, 0 + (this.chooseBoxImg2.getHeight() >> 1) * frameOrder[frameIndex2], this.chooseBoxImg2.getWidth(), this.chooseBoxImg2.getHeight() >> 1, 0, this.cursorX3, this.cursorY2, 20);
                if (++frameIndex2 > frameOrder.length - 1) {
                    frameIndex2 = 0;
                }
            } else {
                screenGraphics.drawImage(this.cursorFlash, this.cursorX3 - 2, this.cursorY2 - 2, 20);
            }

            drawTiled(coinImage, 50, 200, 140, this.scrollOffset);
            screenGraphics.drawImage(coinIcon, 60, 205, 20);
            drawNumber(goldIcon, score, 80, 205, 1, 0, screenGraphics);
        }

        player.drawEquipped(screenGraphics, this.scrollOffset);
        if (this.saveDone) {
            if (this.creditsFlag) {
                if (isKeyDown(4) | isKeyDown(256)) {
                    this.idleTimer = 220;
                    // Left and right both toggle between the columns at x 50 and 158, so either
                    // key wraps.
                    if (this.cursorX3 == 50) {
                        this.cursorX3 = 158;
                        this.selCol = 1;
                    } else if (this.cursorX3 == 158) {
                        this.cursorX3 = 50;
                        this.selCol = 0;
                    }
                } else if (isKeyDown(8) | isKeyDown(1024)) {
                    this.idleTimer = 220;
                    if (this.cursorX3 == 50) {
                        this.cursorX3 = 158;
                        this.selCol = 1;
                    } else if (this.cursorX3 == 158) {
                        this.cursorX3 = 50;
                        this.selCol = 0;
                    }
                } else if (isKeyDown(1) | isKeyDown(64)) {
                    this.idleTimer = 220;
                    if (this.cursorY2 > 100) {
                        this.cursorY2 = 100;
                        this.selRow = 0;
                    }
                } else if (isKeyDown(2) | isKeyDown(4096)) {
                    this.idleTimer = 220;
                    // 105 + cellGap is the y of the second slot row; pressing down from there
                    // leaves the cursor in place.
                    if (this.cursorY2 <= 105 + this.cellGap) {
                        this.cursorY2 = 105 + this.cellGap;
                        this.selRow = 1;
                    }
                } else if (isKeyDown(1048576) | isKeyDown(512) | isKeyDown(65536)) {
                    this.idleTimer = 220;
                    // Top-row slots 0 and 1 browse with filter 0; bottom-row slots 2 and 3 browse
                    // with filter 1.
                    if (slot != 0 && slot != 1) {
                        player.filterItems((byte)1);
                    } else {
                        player.filterItems((byte)0);
                    }

                    this.cursorX3 = 45;
                    this.cursorY2 = 170;
                    this.creditsFlag = false;
                    this.browseMode = true;
                } else if (isKeyDown(131072)) {
                    this.browsing = false;
                    this.selRow = 0;
                    this.selCol = 0;
                }
            } else if (this.browseMode) {
                if (isKeyDown(4) | isKeyDown(256)) {
                    this.idleTimer = 220;
                    if (this.cursorX3 > 45) {
                        this.cursorX3 -= this.cellStep;
                        if (this.cursorX3 <= 45) {
                            this.cursorX3 = 45;
                        }
                    }

                    // rowIndexX is the cursor column within the five visible cells. Past either
                    // edge the list scrolls through columnOffset instead.
                    --this.rowIndexX;
                    if (this.rowIndexX < 0) {
                        this.rowIndexX = 0;
                        --this.columnOffset;
                        if (this.columnOffset < 0) {
                            this.columnOffset = 0;
                        }
                    }
                } else if (isKeyDown(8) | isKeyDown(1024)) {
                    this.idleTimer = 220;
                    if (this.cursorX3 >= 45) {
                        this.cursorX3 += this.cellStep;
                        if (this.cursorX3 >= 165) {
                            this.cursorX3 = 165;
                        }
                    }

                    ++this.rowIndexX;
                    if (this.rowIndexX > 4) {
                        this.rowIndexX = 4;
                        ++this.columnOffset;
                        short maxOffset;
                        // The scroll limit is size - 5 with a floor of 0, plus one when there are
                        // at least five entries. With 7 items, columnOffset can reach 3 and the
                        // index can reach 7, so the drawing code checks the index against the list
                        // size.
                        if ((maxOffset = (short)(player.filtered.size() - 5)) < 0) {
                            maxOffset = 0;
                        }

                        if (player.filtered.size() >= 5) {
                            ++maxOffset;
                        }

                        if (this.columnOffset > maxOffset) {
                            this.columnOffset = maxOffset;
                        }
                    }
                } else if (((isKeyDown(1) | isKeyDown(64)) || (isKeyDown(2) | isKeyDown(4096)))) {
                } else if (isKeyDown(1048576) | isKeyDown(512) | isKeyDown(65536)) {
                    this.idleTimer = 220;
                    this.cursorX3 = 50;
                    this.cursorY2 = 100;
                    this.creditsFlag = true;
                    this.browseMode = false;
                    // The picked entry is rowIndexX + columnOffset, and it goes into the slot that
                    // was chosen before browsing.
                    int idx = this.rowIndexX + this.columnOffset;
                    player.equipSlot(idx, slot);
                    // List position resets so the next browse starts at the first entry.
                    this.columnOffset = 0;
                    this.rowIndexX = 0;
                    this.selRow = 0;
                    this.selCol = 0;
                } else if (isKeyDown(131072)) {
                    this.cursorX3 = 50;
                    this.cursorY2 = 100;
                    this.creditsFlag = true;
                    this.browseMode = false;
                    this.columnOffset = 0;
                    this.rowIndexX = 0;
                    this.selRow = 0;
                    this.selCol = 0;
                }
            }
        }
    }

    private void drawRowsOfIcons(int index, int offset) {
        switch (index) {
            case 0:
                screenGraphics.drawImage(this.arrowImage3, 50 + this.bounceTick + columnIndex * 50 - offset, 73, 24);
                drawSlice(this.arrowImage3, 0, 0, this.arrowImage3.getWidth(), this.arrowImage3.getHeight(), 2, 85 - this.bounceTick + columnIndex * 50 - offset, 73, 20);
                // bounceTick cycles 0, 1, 2. The top-right-anchored arrow shifts right and the
                // mirrored one shifts left by 1 px per frame, then both snap back.
                if (this.bounceTick < 3) {
                    ++this.bounceTick;
                    if (this.bounceTick >= 3) {
                        this.bounceTick = 0;
                    }
                }
                break;
            case 1:
                screenGraphics.drawImage(this.arrowImage3, 50 + this.rowAnim + this.buttonIndex * 48 - offset, 93, 24);
                drawSlice(this.arrowImage3, 0, 0, this.arrowImage3.getWidth(), this.arrowImage3.getHeight(), 2, 90 - this.rowAnim + this.buttonIndex * 48 - offset, 93, 20);
                if (this.rowAnim < 3) {
                    ++this.rowAnim;
                    if (this.rowAnim >= 3) {
                        this.rowAnim = 0;
                    }
                }
        }

    }

    private void drawRowSelector(int offset) {
        screenGraphics.setColor(0);

        for(int i = 0; i < 3; ++i) {
            // The highlight is drawn before the label so the label sits on it. The selected label
            // is then redrawn over the normal one in color 0.
            if (this.hasMenuA && i == this.buttonIndex) {
                drawTiled(this.highlightImage, 54 + i * 49, 91, 35, this.scrollOffset);
            }

            drawSpriteRow(spriteData[i + 68], screenGraphics, 58 + i * 49 - offset, 95, 40, 15, 0, 10635286);
            if (this.hasMenuA) {
                if (this.buttonIndex == 0) {
                    drawSpriteRow(spriteData[68], screenGraphics, 58 + this.buttonIndex * 49 - offset, 95, 40, 15, 0, 0);
                } else if (this.buttonIndex == 1) {
                    drawSpriteRow(spriteData[69], screenGraphics, 58 + this.buttonIndex * 49 - offset, 95, 40, 15, 0, 0);
                } else if (this.buttonIndex == 2) {
                    drawSpriteRow(spriteData[70], screenGraphics, 58 + this.buttonIndex * 49 - offset, 95, 40, 15, 0, 0);
                }
            }
        }

        if (this.hasMenuA && !this.browsing) {
            drawRowsOfIcons(1, this.scrollOffset);
        }

    }

    private void drawScreenB() {
        int score = player.getScore();
        short pageCount;
        // The list is counted in rows of five. A partial last row is added only when there is at
        // least one full row, so 12 items give 3 rows but 3 items give 0.
        if ((pageCount = (short)(player.filtered.size() / 5)) != 0 && player.filtered.size() % 5 != 0) {
            ++pageCount;
        }

        short maxPage;
        // maxPage is the highest scroll position that still fills the three visible rows. For
        // example, 5 rows give 3, showing rows 3 to 5. Two rows or fewer give 1, meaning no
        // scrolling.
        if ((maxPage = (short)(pageCount - 2)) <= 0) {
            maxPage = 1;
        }

        clearScreen();
        drawBackground();
        setPosition(this.backdrop, 120 - this.scrollOffset, 160);
        updateHeroSprite(0);
        int headerX = (240 - headerImage2.getWidth()) / 2;
        drawTitle(headerX - this.scrollOffset, 45, 1);
        drawTiled(boxDownImg, 45, 70, 150, this.scrollOffset);
        paintTabs(this.scrollOffset);

        drawTiled(frameImage2, 42, 105, 155, this.scrollOffset);
        drawRowSelector(this.scrollOffset);
        setScrollOffset(44, 110);
        this.cellHeight = 5;
        this.cellWidth = 3;
        int w = this.cellWidth;
        int h = this.cellHeight;
        drawGrid(w, h, 30, 26, 0, 16711935, this.scrollOffset);
        drawBottomBar(0);
        if (this.hasPanel) {

            drawTiled(coinImage, 50, 195, 140, this.scrollOffset);
            screenGraphics.drawImage(coinIcon, 60 - this.scrollOffset, 199, 20);

            drawTiled(footerImage2, 50, 223, 140, this.scrollOffset);
            drawNumber(goldIcon, score, 80 - this.scrollOffset, 200, 1, 0, screenGraphics);
        }

        // drawItems gets coinCount - 1, the zero-based scroll row, as its starting row.
        player.drawItems(screenGraphics, this.boxX, this.boxY, this.cellWidth, this.cellHeight, this.cellStep, this.cellGap, 0, 0, coinCount - 1, this.scrollOffset);
        if (this.browsing) {
            // Linear index of the cell under the cursor: the column, plus five per visible row,
            // plus five per row scrolled past. Column 2, row 1, coinCount 2 gives 2 + 5 + 5 = 12.
            // On a short last row it can reach past the list, so every use checks it against the
            // list size.
            this.selectedIndex = (this.cursorX3 - 44) / this.cellStep + (this.cursorY2 - 110) / this.rowImage.getHeight() * 5 + (coinCount - 1) * 5;
            if (this.selectedIndex < player.filtered.size()) {
                String name;
                int itemId = Integer.parseInt(name = (String)player.filtered.elementAt(this.selectedIndex));
                Effect item = player.getItem(itemId);
                Graphics gfx3 = screenGraphics;
                int iconIndex = 141 + (item.getGroup() - 1 << 1);
                this.barImage.getHeight();
                this.idleTimer = this.drawClippedList(gfx3, iconIndex, this.barImage.getWidth(), 240 - this.barImage.getWidth(), this.barImage.getWidth(), 320 - (this.barImage.getHeight() / 5 << 2) + 13, 240 - (this.barImage.getWidth() << 1), this.barImage.getHeight() / 5, 5251090);
            }

            drawSlice(this.chooseBoxImg2, 0, 0 + (this.chooseBoxImg2.getHeight() >> 1) * frameOrder[frameIndex2], this.chooseBoxImg2.getWidth(), this.chooseBoxImg2.getHeight() >> 1, 0, this.cursorX3, this.cursorY2, 20);
            if (++frameIndex2 > frameOrder.length - 1) {
                frameIndex2 = 0;
            }
        }

        if (this.confirming && this.selectedIndex < player.filtered.size()) {
            String name;
            int itemId = Integer.parseInt(name = (String)player.filtered.elementAt(this.selectedIndex));
            Effect item;
            Effect item1 = item = player.getItem(itemId);
            Graphics gfx4 = screenGraphics;
            Effect item2 = item1;
            actors[19].paintFrame(0, 5, 120, 160, false, false);
            int textY = item2.draw(gfx4, 120, 100, 240, 2, 16729173);
            textY += 15;
            int i3 = 0;
            int i4 = 0;
            int i5 = 124;
            int i6 = textY + 12;
            int i7 = 56;
            drawSpriteRow(spriteData[141 + (item2.getGroup() - 1 << 1)], gfx4, 56, i6, 124, 15, 0, 0);
            if (item2.getKind() == 4) {
                drawSlice(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight() >> 1, 0, 53, 213 - (arrowImage.getHeight() >> 1), 0);
                drawSlice(arrowImage, 0, arrowImage.getHeight() >> 1, arrowImage.getWidth(), arrowImage.getHeight() >> 1, 0, 187 - arrowImage.getWidth(), 213 - (arrowImage.getHeight() >> 1), 0);
                int textEnd = drawSpriteRow(spriteData[2], gfx4, 120, 170, 320, 15, 2, 0);
                textEnd += 15;
                drawNumber(goldIcon, 20000, 120, textEnd, 1, 2, gfx4);
            }
        }

        if (this.hasPanel && this.hasMenuA) {
            if (this.extraFlag) {
                // 260 is 4 | 256 and 1032 is 8 | 1024, the same left and right keys that
                // drawScreenA tests one at a time.
                if (isKeyDown(260)) {
                    --this.buttonIndex;
                    // applyButtonChoice runs only when the index actually changed. At either end
                    // the press is swallowed.
                    if (this.buttonIndex < 0) {
                        this.buttonIndex = 0;
                    } else {
                        this.applyButtonChoice();
                    }
                } else if (isKeyDown(1032)) {
                    ++this.buttonIndex;
                    if (this.buttonIndex > this.buttonLabels.length - 1) {
                        this.buttonIndex = this.buttonLabels.length - 1;
                    } else {
                        this.applyButtonChoice();
                    }
                } else if (isKeyDown(1118722)) {
                    this.idleTimer = 220;
                    this.extraFlag = false;
                    this.browsing = true;
                } else if (isKeyDown(131072)) {
                    this.hasMenuA = false;
                    this.hasPanel = false;
                }
            } else if (this.browsing) {
                if (isKeyDown(260)) {
                    this.idleTimer = 220;
                    this.cursorX3 -= this.cellStep;
                    // Horizontal movement wraps across the five columns, from x 44 to 44 + 4 *
                    // cellStep.
                    if (this.cursorX3 < 44) {
                        this.cursorX3 = 44 + (this.cellStep << 2);
                    }
                } else if (isKeyDown(1032)) {
                    this.idleTimer = 220;
                    this.cursorX3 += this.cellStep;
                    if (this.cursorX3 > 44 + (this.cellStep << 2)) {
                        this.cursorX3 = 44;
                    }
                } else if (isKeyDown(65)) {
                    this.idleTimer = 220;
                    // On the top visible row, up scrolls the list instead, never below position 1.
                    if (this.cursorY2 > 110) {
                        this.cursorY2 -= this.rowImage.getHeight();
                    } else if (--coinCount <= 0) {
                        coinCount = 1;
                    }
                } else if (isKeyDown(4098)) {
                    this.idleTimer = 220;
                    // The cursor moves down through three rows, up to 110 + 2 * row height. Past
                    // that the list scrolls, capped at maxPage.
                    if (this.cursorY2 < 110 + (this.rowImage.getHeight() << 1)) {
                        this.cursorY2 += this.rowImage.getHeight();
                    } else if (++coinCount >= maxPage) {
                        coinCount = maxPage;
                    }
                } else if (isKeyDown(1114624)) {
                    this.idleTimer = 220;
                    if (this.selectedIndex < player.filtered.size()) {
                        this.confirming = true;
                        this.browsing = false;
                    }
                } else if (!isKeyDown(65536) && isKeyDown(131072)) {
                    this.extraFlag = true;
                    this.browsing = false;
                    this.cursorX3 = 44;
                    this.cursorY2 = 110;
                    // Leaving the grid resets cursor and scroll, so re-entry starts at the
                    // top-left cell on the first row.
                    coinCount = 1;
                }
            } else if (this.confirming) {
                if (isKeyDown(1114624)) {
                    if (this.selectedIndex < player.filtered.size()) {
                        String name;
                        int itemId = Integer.parseInt(name = (String)player.filtered.elementAt(this.selectedIndex));
                        Effect item;
                        // Only kind-4 items can be bought here; for any other kind, confirm just
                        // closes the panel and returns to browsing.
                        if ((item = player.getItem(itemId)).getKind() == 4) {
                            byte group = item.getParam2();
                            if (player.isSlotFree(group)) {
                                // The 20000 price must match the figure drawn in the confirmation
                                // panel. The score is deducted before save() so the stored score
                                // already reflects the purchase.
                                if (player.getScore() >= 20000) {
                                    player.deductScore(20000);
                                    player.removeItem(itemId);
                                    // slotIds is indexed by group - 1 and holds 1-based values, so
                                    // group 1 reads slotIds[0], and a value of 1 there picks
                                    // items[0].
                                    int slotNo = Inventory.slotIds[group - 1] - 1;
                                    Effect newItem = items[slotNo];
                                    player.addItem(newItem);
                                    hud.addHighlight(group + 49, (byte)1);
                                    hud.addNumber(newItem.getFrameIndex(), 1, (byte)1);
                                    this.applyButtonChoice();
                                    // dirty is raised only when confirmed is set and flag 4 is on,
                                    // and it has to happen before save() runs.
                                    if (this.confirmed && hasFlag(4)) {
                                        player.dirty = true;
                                    }

                                    player.save();
                                    player.refreshSlotTaken();
                                } else {
                                    // Feedback sprite 0 means the score is short; sprite 3 below
                                    // means the group's slot is not free. In both cases nothing is
                                    // changed.
                                    hud.addSprite(0, (byte)1);
                                }
                            } else {
                                hud.addSprite(3, (byte)1);
                            }
                        }
                    }

                    this.confirming = false;
                    this.browsing = true;
                }

                if (isKeyDown(131072)) {
                    this.confirming = false;
                    this.browsing = true;
                }
            }
        }

    }

}
