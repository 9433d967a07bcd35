import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean dirty = true;
    public static PlayerData playerData;
    public static Notifier notifier;
    private static Overlay overlay;
    public static Item[] items;
    private static Widget primaryWidget;
    private static Widget secondaryWidget;
    static boolean enabled;
    private static String[] texts;
    static final byte[][] tables;
    static int counter;
    public static Entity[] entities;
    static ResourceEntry[] resources;
    static short[] shortData;
    private static int resourceCount;
    static short[] extraData;
    private static int mode;
    private static int[] intValues;
    private static int[] extraValues;
    static int stage;
    static int selection;
    public static int state;
    static Image titleImage;
    static Image backgroundImage;
    static short section;
    static Image[] images;
    static int primaryOffset;
    static int secondaryOffset;
    static short[][] shortTables;
    static int tick;
    static int sceneId;
    private static int previousState;
    static Graphics gfx;
    static byte phase;
    private int scrollOffset;
    private boolean questActive;
    private Animation backdrop;
    private Image ratingImage;
    private int offsetX;
    private int menuTimer;
    private static int lineSpacing;
    private boolean showMarker;
    private Image labelImage;
    private Image pointerImage;
    private Image markImage;
    private boolean inputEnabled;
    private Image cursorImage;
    private int gridX;
    private int gridY;
    private int cursorX;
    private int cursorY;
    private int gridRows;
    private int gridCols;
    private int cellWidth;
    private int cellHeight;
    private Image slotImage;
    private Image titleBar;
    private Image gridFrame;
    private int textScroll;
    private boolean browsing;
    private Image headerImage;
    private String[] categoryNames;
    private boolean choosingCategory;
    private int categoryIndex;
    private static short page;
    private static short cursorFrame;
    private static short[] cursorFrames;
    private static boolean confirming;
    private Image optionImage;
    private boolean choosingMode;
    private boolean showingDetail;
    private boolean showGrid;
    private boolean showPointer;
    private int pointerY;
    private boolean buying;
    private int pointerX;
    private Image moneyFrame;
    private Image moneyIcon;
    private Image footerFrame;
    private Image panelImage;
    static Image digitImage;
    private int selectedSlot;
    static Image propsImage;
    private static Vector shopItems;
    private static short[][] dataTable;
    private static byte[] resourceFlags;
    static byte[][][] labelData;
    static byte[][][] textData;
    static int textCount;
    private static DataInputStream resourceStream;

    /**
     * Runs one frame of the premium shop. It draws everything first, then delivers a finished
     * payment, then handles one key press if billing is idle.
     */
    private void runPremiumShop() {
        int money = playerData.getMoney();
        clearScreen();
        drawFrame();
        drawAnimation(backdrop, 120 - offsetX, 160);
        drawHeader(0);
        drawTitleImage((240 - headerImage.getWidth()) / 2 - offsetX, 45, 1);
        drawPanel(titleBar, 45, 70, 150, offsetX);
        if (showMarker) {
            for (int i = 0; i < 3; i++) {
                if (i == 1) {
                    gfx.setColor(16711680);
                    drawImageFrame(markImage, 105 - offsetX, 72, markImage.getWidth() / 2, markImage.getHeight() / 3, 1, 1, 0);
                }
            }
        }
        drawPanel(gridFrame, 42, 105, 155, offsetX);
        setGridPosition(44, 110);
        gridCols = 5;
        gridRows = 3;
        drawGrid(gridRows, gridCols, 30, 26, 0, 16711935, offsetX);
        drawShopItems(gfx, gridX, gridY, gridRows, gridCols, 30, 26, 0);
        drawFooter(0);
        drawPanel(moneyFrame, 50, 195, 140, offsetX);
        gfx.drawImage(moneyIcon, 60 - offsetX, 199, 20);
        drawPanel(footerFrame, 50, 223, 140, offsetX);
        drawNumber(digitImage, money, 80 - offsetX, 200, 1, 0, gfx);
        if (browsing) {
            // five slots per row, shifted by the current page
            selectedSlot = (cursorX - 44) / cellWidth + (cursorY - 110) / slotImage.getHeight() * 5 + (page - 1) * 5;
            // The cursor image holds two frames stacked vertically. Each cursorFrames entry picks
            // the upper or lower half, so entries must be 0 or 1 to stay inside the image.
            drawRegion(cursorImage, 0, 0 + (cursorImage.getHeight() >> 1) * cursorFrames[cursorFrame], cursorImage.getWidth(),
                    cursorImage.getHeight() >> 1, 0, cursorX - offsetX, cursorY, 20);
            if (++cursorFrame > cursorFrames.length - 1) {
                cursorFrame = 0;
            }
        } else if (confirming) {
            gfx.setColor(11259375);
            drawAnimation(backdrop, 120, 145);
            Notifier.drawBox(gfx, 120, 140);
            // Confirming is entered only after the slot was checked against the shopItems size.
            // shopItems holds item indices as decimal strings.
            Item item = items[Integer.parseInt((String) shopItems.elementAt(selectedSlot))];
            gfx.drawImage(slotImage, 40, 127, 20);
            item.drawIcon(42, 129, offsetX);
            drawText(textData[195], gfx, labelImage.getWidth() + 5 + (cellWidth << 1), labelImage.getHeight() * 6 + 8 + 3 - 3, 40,
                    lineSpacing, 0, 16777215);
            item.drawName(gfx, labelImage.getWidth() + 5 + (cellWidth << 2) - 20, labelImage.getHeight() * 6 + 8 + 3 - 3, 240, 0,
                    16711680);
        }
        if (selectedSlot >= 0 && selectedSlot < shopItems.size()) {
            Item item = items[Integer.parseInt((String) shopItems.elementAt(selectedSlot))];
            // The first argument is 141 plus twice (rarity - 1), because the shift binds looser
            // than the minus: rarity 1 gives 141 and rarity 3 gives 145. The return value becomes
            // the new text scroll position.
            textScroll = drawDescription(gfx, 141 + (item.getRarity() - 1 << 1), ratingImage.getWidth(),
                    240 - ratingImage.getWidth(), ratingImage.getWidth(), 320 - (ratingImage.getHeight() / 5 << 2) + 13,
                    240 - (ratingImage.getWidth() << 1), ratingImage.getHeight() / 5, 5251090);
        }
        drawSoftKeys();
        // a finished payment delivers the selected item
        if (Billing.hasResult() && !Billing.getInstance().isBusy()) {
            Item item = items[Integer.parseInt((String) shopItems.elementAt(selectedSlot))];
            if (item.getType() == 3) {
                notifier.showReward(item.getId(), 1, (byte) 1);
                playerData.addItem(item);
                notifier.showReward(15, 10000, (byte) 1);
                playerData.addMoney(10000);
            } else if (item.getType() == 5) {
                if (item.getSubtype() == 0) {
                    Flags.unlockState = 1;
                    notifier.showMessage(14, (byte) 1);
                } else if (item.getSubtype() == 1) {
                    playerData.addMoney(20000);
                    notifier.showReward(15, 20000, (byte) 1);
                }
            }
            // Clearing the result stops the same payment from being delivered again on the next
            // frame.
            Billing.setResult(false);
            // Player data is marked changed only in scene 131 with flag 4 set, before saving.
            if (sceneId == 131 && hasFlag(4)) {
                playerData.changed = true;
            }
            playerData.save();
            playerData.update();
            confirming = false;
            browsing = true;
            return;
        }
        // While a payment is pending, only the billing object is advanced and all key handling is
        // skipped.
        if (Billing.getInstance().isBusy()) {
            Billing.getInstance().update();
            return;
        }
        if (browsing) {
            if (isKeyPressed(260)) {
                textScroll = 220;
                cursorX -= cellWidth;
                if (cursorX < 44) {
                    // Wrapping left lands on the fifth column, four cells from 44; with a
                    // cellWidth of 30 that is 164.
                    cursorX = 44 + (cellWidth << 2);
                    return;
                }
            } else if (isKeyPressed(1032)) {
                textScroll = 220;
                cursorX += cellWidth;
                if (cursorX > 44 + (cellWidth << 2)) {
                    cursorX = 44;
                    return;
                }
            } else if (isKeyPressed(65)) {
                textScroll = 220;
                // Rows sit at 110, 110 plus one slot height, and 110 plus two. Moving up from the
                // top row changes the page instead.
                if (cursorY > 110) {
                    cursorY -= slotImage.getHeight();
                    return;
                }
                if (--page <= 0) {
                    page = 1;
                    return;
                }
            } else if (isKeyPressed(4098)) {
                textScroll = 220;
                if (cursorY < 110 + (slotImage.getHeight() << 1)) {
                    cursorY += slotImage.getHeight();
                    return;
                }
                if (++page >= 0) {
                    page = 0;
                    return;
                }
            } else if (isKeyPressed(1114624)) {
                textScroll = 220;
                if (selectedSlot < shopItems.size()) {
                    confirming = true;
                    browsing = false;
                    return;
                }
            } else if (isKeyPressed(131072)) {
                confirming = false;
                browsing = false;
                cursorX = 44;
                cursorY = 110;
                page = 1;
                if (previousState == 10) {
                    if (hasFlag(4)) {
                        playSound(5 + secondaryOffset, -1);
                    } else if (hasFlag(1)) {
                        playSound(5 + primaryOffset, -1);
                    }
                    dirty = true;
                    restoreAnimation(backdrop.previous);
                }
                changeState(previousState);
                return;
            }
        } else if (confirming) {
            // Each item kind maps to its own billing code: 1 for type 3 subtype 0 items that can
            // be equipped, 2 for the type 5 unlock while it is not yet unlocked, and 3 for type 5
            // subtype 1. Once a request is sent, delivery happens later through the result check
            // above.
            if (isKeyPressed(1114624)) {
                if (selectedSlot >= 0 && selectedSlot < shopItems.size()) {
                    Item item = items[Integer.parseInt((String) shopItems.elementAt(selectedSlot))];
                    if (item.getType() == 3) {
                        if (item.getSubtype() == 0) {
                            byte slot = item.getSlot();
                            if (playerData.canEquip(slot)) {
                                if (Billing.getInstance().check(1) != 0) {
                                    Billing.getInstance().request(1);
                                    return;
                                }
                            } else {
                                notifier.showMessage(3, (byte) 1);
                            }
                        }
                    } else if (item.getType() == 5) {
                        if (item.getSubtype() == 0) {
                            if (Flags.unlockState != 1) {
                                if (Billing.getInstance().check(2) != 0) {
                                    Billing.getInstance().request(2);
                                    return;
                                }
                            } else {
                                notifier.showMessage(14, (byte) 1);
                            }
                        } else if (item.getSubtype() == 1 && Billing.getInstance().check(3) != 0) {
                            Billing.getInstance().request(3);
                            return;
                        }
                    }
                    // Reached when no request was sent, which includes check returning 0 and the
                    // cases where a blocking message was shown.
                    finishPurchase();
                    return;
                }
            } else if (isKeyPressed(131072)) {
                confirming = false;
                browsing = true;
            }
        }
    }

    /**
     * Puts the premium shop into browsing at the top-left cell and fills shopItems from list 6.
     */
    private void openPremiumShop() {
        browsing = true;
        textScroll = 220;
        cursorX = 44;
        cursorY = 110;
        scrollOffset = 0;
        menuTimer = 0;
        resetMenu(0);
        confirming = false;
        loadShopItems(6);
    }

    /**
     * Runs one frame of the normal shop, covering the buy/sell choice, the category tabs, the item
     * grid and the detail box.
     */
    private void runShop() {
        int money = playerData.getMoney();
        short lastPage = 0;
        if (!buying) {
            // number of inventory rows, five items per row
            short rowCount;
            // Rounds the row count up, but only when there are at least five items: 12 items give
            // 3 rows, while 4 items give 0 rows.
            if ((rowCount = (short) (playerData.inventory.size() / 5)) != 0 && playerData.inventory.size() % 5 != 0) {
                rowCount++;
            }
            // The grid shows three rows and each page step scrolls one row, so the last page is
            // the row count minus two, never below 1: 17 items give 4 rows and a last page of 2.
            // This is only computed outside buy mode.
            if ((lastPage = (short) (rowCount - 2)) <= 0) {
                lastPage = 1;
            }
        }
        clearScreen();
        drawFrame();
        drawAnimation(backdrop, 120 - offsetX, 160);
        drawHeader(0);
        drawTitleImage((240 - headerImage.getWidth()) / 2 - offsetX, 45, 2);
        drawPanel(titleBar, 45, 70, 150, offsetX);
        drawShopBackground(offsetX);
        if (!choosingMode) {
            drawCategoryTabs(offsetX);
            if (showGrid) {
                drawPanel(gridFrame, 42, 105, 155, offsetX);
                setGridPosition(44 - offsetX, 110);
                gridCols = 5;
                gridRows = 3;
                drawGrid(gridRows, gridCols, 30 - offsetX, 26, 0, 16711935, offsetX);
                if (buying) {
                    drawShopItems(gfx, gridX, gridY, gridRows, gridCols, 30, 26, 0);
                } else {
                    playerData.drawInventory(gfx, gridX, gridY, gridRows, gridCols, cellWidth, cellHeight, 0, 0, page - 1,
                            offsetX);
                }
                if (browsing) {
                    // In buy mode the grid does not scroll, so this is a direct index into
                    // shopItems.
                    selectedSlot = (cursorX - 44) / cellWidth + (cursorY - 110) / slotImage.getHeight() * 5;
                    gfx.setColor(65280);
                    drawRegion(cursorImage, 0, 0 + (cursorImage.getHeight() >> 1) * cursorFrames[cursorFrame],
                            cursorImage.getWidth(), cursorImage.getHeight() >> 1, 0, cursorX, cursorY, 20);
                    if (++cursorFrame > cursorFrames.length - 1) {
                        cursorFrame = 0;
                    }
                    drawPanel(footerFrame, 50, 223, 140, offsetX);
                    if (buying) {
                        if (selectedSlot >= 0 && selectedSlot < shopItems.size()) {
                            Item item = items[Integer.parseInt((String) shopItems.elementAt(selectedSlot))];
                            textScroll = drawDescription(gfx, 141 + (item.getRarity() - 1 << 1), ratingImage.getWidth(),
                                    240 - ratingImage.getWidth(), ratingImage.getWidth(),
                                    320 - (ratingImage.getHeight() / 5 << 2) + 13, 240 - (ratingImage.getWidth() << 1),
                                    ratingImage.getHeight() / 5, 5251090);
                        }
                    } else {
                        // Each page scrolls by one row of five, so page 2 starts at inventory
                        // index 5.
                        selectedSlot += (page - 1) * 5;
                        if (selectedSlot < playerData.inventory.size()) {
                            int id = Integer.parseInt((String) playerData.inventory.elementAt(selectedSlot));
                            Item item = playerData.getItem(id);
                            drawDescription(gfx, 141 + (item.getRarity() - 1 << 1), ratingImage.getWidth(),
                                    240 - ratingImage.getWidth(), ratingImage.getWidth(),
                                    320 - (ratingImage.getHeight() / 5 << 2) + 13, 240 - (ratingImage.getWidth() << 1),
                                    ratingImage.getHeight() / 5, 5251090);
                        }
                    }
                }
            }
            if (showingDetail) {
                gfx.setColor(11259375);
                drawAnimation(backdrop, 120, 145);
                Notifier.drawBox(gfx, 120, 140);
                Item item;
                int price;
                if (buying) {
                    item = items[Integer.parseInt((String) shopItems.elementAt(selectedSlot))];
                    price = item.getPrice();
                } else {
                    int id = Integer.parseInt((String) playerData.inventory.elementAt(selectedSlot));
                    item = playerData.getItem(id);
                    // items sell for a tenth of their price
                    price = item.getPrice() / 10;
                }
                gfx.drawImage(slotImage, 40, 127, 20);
                item.drawIcon(42, 129, offsetX);
                drawText(textData[195], gfx, labelImage.getWidth() + 5 + (cellWidth << 1), labelImage.getHeight() * 6 + 8 - 3, 40,
                        lineSpacing, 0, 16777215);
                drawText(textData[196], gfx, labelImage.getWidth() + 5 + (cellWidth << 1),
                        labelImage.getHeight() * 6 + 13 - 3 + cellHeight - 10 - 3, 40, lineSpacing, 0, 16777215);
                item.drawName(gfx, labelImage.getWidth() + 5 + (cellWidth << 2) - 20, labelImage.getHeight() * 6 + 8 - 3, 240, 0,
                        16711680);
                drawNumber(digitImage, price, labelImage.getWidth() + 5 + (cellWidth << 2) - offsetX - 20,
                        labelImage.getHeight() * 6 + 5 - 3 + cellHeight - 3, 1, 0, gfx);
            }
        }
        drawFooter(0);
        if (choosingMode) {
            drawPanel(panelImage, 75, 100, 80, offsetX);
            drawPanel(panelImage, 45, 180, 150, offsetX);
            drawImageFrame(optionImage, (240 - optionImage.getWidth()) / 2 - offsetX, 110, optionImage.getWidth(),
                    optionImage.getHeight() / 2, 0, 1, 0);
            drawImageFrame(optionImage, (240 - optionImage.getWidth()) / 2 - offsetX, 140, optionImage.getWidth(),
                    optionImage.getHeight() / 2, 1, 1, 0);
            if (showPointer) {
                drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), 2, 85 + pointerX,
                        115 + pointerY, 20);
                // The pointer nudges right one pixel per frame from 0 to 3, then jumps back to 0.
                if (pointerX < 4) {
                    pointerX++;
                    if (pointerX >= 4) {
                        pointerX = 0;
                    }
                }
            }
        }
        if (inputEnabled) {
            if (choosingMode) {
                if (isKeyPressed(65)) {
                    pointerY = 0;
                } else if (isKeyPressed(4098)) {
                    // The second option's pointer offset is half the option image height plus 10.
                    // The confirm branch compares against the same value, so both must change
                    // together.
                    pointerY = optionImage.getHeight() / 2 + 10;
                } else if (isKeyPressed(1114624)) {
                    // The lower option enters sell mode with the full inventory shown; pointerY 0
                    // enters buy mode.
                    if (pointerY == optionImage.getHeight() / 2 + 10) {
                        choosingMode = false;
                        showGrid = true;
                        choosingCategory = true;
                        buying = false;
                        playerData.filterInventory((byte) 0);
                        page = 1;
                        categoryIndex = 0;
                    } else if (pointerY == 0) {
                        choosingMode = false;
                        showGrid = true;
                        choosingCategory = true;
                        buying = true;
                        categoryIndex = 0;
                    }
                } else if (isKeyPressed(131072)) {
                    // Backing out here only hides the pointer and stops input handling; nothing in
                    // this method turns input back on.
                    showPointer = false;
                    inputEnabled = false;
                }
            } else if (choosingCategory) {
                if (isKeyPressed(260)) {
                    categoryIndex--;
                    if (categoryIndex < 0) {
                        categoryIndex = 0;
                    } else if (buying) {
                        if (categoryIndex == 0) {
                            loadShopItems(0);
                        } else if (categoryIndex == 1) {
                            loadShopItems(1);
                        } else if (categoryIndex == 2) {
                            loadShopItems(4);
                        }
                    } else {
                        applyCategoryFilter();
                    }
                } else if (isKeyPressed(1032)) {
                    categoryIndex++;
                    if (categoryIndex > categoryNames.length - 1) {
                        categoryIndex = categoryNames.length - 1;
                    } else if (buying) {
                        if (categoryIndex == 0) {
                            loadShopItems(0);
                        } else if (categoryIndex == 1) {
                            loadShopItems(1);
                        } else if (categoryIndex == 2) {
                            loadShopItems(4);
                        }
                    } else {
                        applyCategoryFilter();
                    }
                } else if (isKeyPressed(1118722)) {
                    textScroll = 220;
                    browsing = true;
                    choosingCategory = false;
                    setCursor(44, 110);
                } else if (isKeyPressed(131072)) {
                    choosingMode = true;
                    choosingCategory = false;
                }
            } else if (browsing) {
                if (isKeyPressed(260)) {
                    textScroll = 220;
                    cursorX -= cellWidth;
                    if (cursorX < 44) {
                        cursorX = 44 + (cellWidth << 2);
                    }
                } else if (isKeyPressed(1032)) {
                    textScroll = 220;
                    cursorX += cellWidth;
                    if (cursorX > 44 + (cellWidth << 2)) {
                        cursorX = 44;
                    }
                } else if (isKeyPressed(65)) {
                    textScroll = 220;
                    if (cursorY > 110) {
                        cursorY -= slotImage.getHeight();
                    } else if (!buying && --page <= 0) {
                        page = 1;
                    }
                } else if (isKeyPressed(4098)) {
                    textScroll = 220;
                    if (cursorY < 110 + (slotImage.getHeight() << 1)) {
                        cursorY += slotImage.getHeight();
                    } else if (!buying && ++page >= lastPage) {
                        page = lastPage;
                    }
                } else if (isKeyPressed(1114624)) {
                    textScroll = 220;
                    if (buying) {
                        if (selectedSlot >= 0 && selectedSlot < shopItems.size()) {
                            showingDetail = true;
                            browsing = false;
                            showGrid = false;
                        }
                    } else if (selectedSlot >= 0 && selectedSlot < playerData.inventory.size()) {
                        showingDetail = true;
                        browsing = false;
                        showGrid = false;
                    }
                } else if (!isKeyPressed(65536) && isKeyPressed(131072)) {
                    browsing = false;
                    choosingCategory = true;
                    page = 1;
                }
            } else if (showingDetail) {
                if (isKeyPressed(1114624)) {
                    showingDetail = false;
                    showGrid = true;
                    browsing = true;
                    if (buying) {
                        // Buying needs room in the inventory and enough money; when canAdd fails,
                        // nothing is shown here.
                        Item item = items[Integer.parseInt((String) shopItems.elementAt(selectedSlot))];
                        if (playerData.canAdd(item)) {
                            if (playerData.getMoney() >= item.getPrice()) {
                                playerData.addItem(item);
                                playerData.spendMoney(item.getPrice());
                                notifier.showReward(item.getId(), 1, (byte) 1);
                                if (questActive && hasFlag(4)) {
                                    playerData.changed = true;
                                }
                                playerData.save();
                            } else {
                                notifier.showMessage(0, (byte) 1);
                            }
                        }
                    } else {
                        int id = Integer.parseInt((String) playerData.inventory.elementAt(selectedSlot));
                        Item item;
                        // A price of -1 marks an item that cannot be sold. Otherwise the item
                        // sells for a tenth of its price, so a price of 250 pays 25.
                        if ((item = playerData.getItem(id)).getPrice() != -1) {
                            playerData.addMoney(item.getPrice() / 10);
                            playerData.removeItem(id);
                            if (questActive && hasFlag(4)) {
                                playerData.changed = true;
                            }
                            playerData.save();
                        } else {
                            notifier.showMessage(1, (byte) 1);
                        }
                        // The inventory changed, so the filter is reapplied and the cursor goes
                        // back to the first cell.
                        applyCategoryFilter();
                        setCursor(44, 110);
                    }
                } else if (isKeyPressed(131072)) {
                    showingDetail = false;
                    browsing = true;
                    showGrid = true;
                }
            }
        }
        // The money shown was read at the start of the frame, so a purchase or sale appears in the
        // total on the next frame.
        gfx.setColor(65280);
        drawPanel(moneyFrame, 50, 195, 140, offsetX);
        gfx.drawImage(moneyIcon, 60 - offsetX, 199, 20);
        drawNumber(digitImage, money, 80 - offsetX, 200, 1, 0, gfx);
    }

    /**
     * Maps sell-mode categories 0, 1 and 2 to inventory filters 0, 1 and 5; any other index leaves
     * the filter as it was.
     */
    private void applyCategoryFilter() {
        if (categoryIndex == 0) {
            playerData.filterInventory((byte) 0);
            return;
        }
        if (categoryIndex == 1) {
            playerData.filterInventory((byte) 1);
            return;
        }
        if (categoryIndex == 2) {
            playerData.filterInventory((byte) 5);
        }
    }

    /**
     * Reads the packed resource table from /a.bin: an unsigned short count, then a flag byte and a
     * long code per entry, then each entry's body in the same order. Any exception is only logged,
     * so the later loading steps still run with whatever entries were read.
     */
    private void loadResources() {
        try {
            // String.class resolves the absolute path from the root of the application's
            // resources.
            resourceStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));
            resourceCount = resourceStream.readUnsignedShort();
            resourceFlags = new byte[resourceCount];
            ResourceEntry.codes = new long[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceFlags[i] = resourceStream.readByte();
                ResourceEntry.codes[i] = resourceStream.readLong();
            }
            resources = new ResourceEntry[resourceCount];
            ResourceEntry.sizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                // a set high bit marks an entry that shares an earlier one
                if ((resourceFlags[i] & 0x80) != 0) {
                    // The low seven bits index the shared entry, so only the first 128 entries can
                    // be shared, and the index must point to an entry already read; a later index
                    // would still be null here. Only the size is stored separately for a shared
                    // entry.
                    resources[i] = resources[resourceFlags[i] & 0x7f];
                    ResourceEntry.sizes[i] = resourceStream.readInt();
                } else {
                    // This unsigned short is read and discarded to keep the stream positioned at
                    // the start of the entry body.
                    resourceStream.readUnsignedShort();
                    ResourceEntry entry = new ResourceEntry();
                    resources[i] = entry;
                    entry.load(resourceStream);
                    ResourceEntry.sizes[i] = entry.size;
                }
            }
            resourceStream.close();
            // Clearing the field after closing lets the stream be collected.
            resourceStream = null;
        } catch (Exception e) {
            logError("CGame LoadingLogoRes", e);
        }
        // Order matters: loadItems reads rows of the data table, and PlayerData is created only
        // after the items exist.
        loadDataTable();
        loadSettings();
        loadFont("/menufont.bin");
        loadStrings();
        loadItems();
        initImages();
        (playerData = new PlayerData()).init();
        notifier = new Notifier();
        overlay = new Overlay((byte) 3);
    }

    /**
     * Row 95 of the data table holds the item count in its first cell, and item rows follow from
     * 96; a count of 20 uses rows 96 to 115. Each row is set to null once its Item is built, so
     * the table stops holding it.
     */
    private static void loadItems() {
        short count = dataTable[95][0];
        dataTable[95] = null;
        items = new Item[count];
        for (short i = 0; i < items.length; i++) {
            int row = i + 96;
            items[i] = new Item(dataTable[row]);
            dataTable[row] = null;
        }
        propsImage = loadImage("/props.img");
    }

    /**
     * There is no bounds check: an index outside 0 to items.length - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Item getItem(int index) {
        return items[index];
    }
}
