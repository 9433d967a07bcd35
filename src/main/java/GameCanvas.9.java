import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Hud hud;

    private static BattleData battleData;

    public static Item[] items;

    private static String[] messages;

    static int frameCount;

    public static Sprite[] sprites;

    static byte[] rawBuffer;

    static int[] recordOffsets;

    static short[] indexTable;

    private static int frameIndex;

    private static short[] tileFlags;

    private static int tileCount;

    private static short[] dataFlags;

    private static int dataCount;

    private static int[] dataOffsets;

    private static int groupCount;

    private static short[] groupIds;

    private static byte[] groupSizes;

    private static short[][] groupFrames;

    static byte[][][] mapData;

    private static int recordCount;

    static int[] gridValues;

    static int bonusCount;

    static short faceBackHeight;

    static Image[] frameImages;

    static short[][] frameTable;

    static byte[][] dialogText;

    static int currentLevel;

    static boolean paused;

    static int animStep;

    private boolean lockInput;

    private int menuIndex2;

    private int optionIndex;

    private int itemScroll;

    private static int menuOption;

    private boolean levelLocked;

    private boolean isResultShown;

    private int innerSelection;

    private int cardIndex;

    private static int columnIndex;

    private int cursorX3;

    private int cursorY2;

    private int cellStep;

    private int cellGap;

    private Image rowImage;

    private boolean browsing;

    private boolean creditsFlag;

    private boolean browseMode;

    private short rowIndexX;

    private short columnOffset;

    private byte selCol;

    private boolean hasMenuA;

    private boolean extraFlag;

    private int buttonIndex;

    private static short coinCount;

    private Image buttonsImage;

    private boolean hasScrollBar;

    private int scrollOffset2;

    private boolean shopMode;

    private static Vector itemList;

    // Masks fed from outside the keypad, used for non-local players
    private static int externalPressedMask;

    private static int externalDoubleTapMask;

    private static int externalHeldMask;

    // Keypad state of the local player
    private static int heldMask;

    private static int pressedMask;

    private static int doubleTapMask;

    private static int cancelMask;

    private static int keyCooldown;

    private static int keyState;

    // Ring buffer of key states, six slots
    private static int[] keyStack;

    private static int queueTail;

    private static int stackPointer;

    private static byte[] sectionSizes;

    private static int checksumValue;

    static int animFrame2;

    private static byte[] offsetTable;

    private static int offsetCount;

    private int pathStep;

    private static void createList(int whichItem) {
        if (itemList == null) {
            itemList = new Vector();
        } else {
            itemList.removeAllElements();
        }

        for (int i = 0; i < items.length; ++i) {
            Item item = items[i];
            // Values 0 to 4 select items of that exact type. Value 6 selects types 3 and 5 only.
            // Any other value selects every type.
            if ((whichItem == 0 && item.getType() == 0) ||
                    (whichItem == 1 && item.getType() == 1) ||
                    (whichItem == 2 && item.getType() == 2) ||
                    (whichItem == 3 && item.getType() == 3) ||
                    (whichItem == 4 && item.getType() == 4) ||
                    ((whichItem < 0 || whichItem > 4) && (whichItem != 6 || item.getType() == 5 || item.getType() == 3))) {
                // Only items with a positive count are listed, except in mode 6, which also lists
                // items with zero or negative count.
                if (item.getCount() > 0) {
                    // Indices are stored as strings and parsed back with Integer.parseInt in
                    // drawItemGrid.
                    itemList.addElement(i + "");
                } else if (whichItem == 6) {
                    itemList.addElement(i + "");
                }
            }
        }
    }

    private void drawItemGrid(Graphics graphics, int itemX, int itemY, int rows, int cols, int col, int row, int width) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Cells fill row by row. Cell (x, y) shows list entry y*cols + x, drawn 30 px
                // apart horizontally and 26 px vertically. Cells past the end of the list stay
                // empty.
                int index = y * cols + x;
                if (index < itemList.size()) {
                    int itemIndex = Integer.parseInt(
                            (String) itemList.elementAt(index));
                    Item item = items[itemIndex];

                    item.draw(itemX + 2 + x * 30, y * 26 + itemY + 2, itemScroll);
                }
            }
        }
    }

    static void clearPressMasks() {
        externalDoubleTapMask = 0;
        externalPressedMask = 0;
        externalHeldMask = 0;
    }

    static void addDoubleTapMask(int mask) {
        externalDoubleTapMask |= mask;
    }

    static void addPressMask(int mask) {
        externalPressedMask |= mask;
    }

    static void addHeldMask(int mask) {
        externalHeldMask |= mask;
    }

    static boolean isDoubleTapped(Player player, int mask) {
        // While paused, every query reports no input for both the local and external players.
        if (paused) return false;

        // The local player reads the keypad masks filled by dequeueKey. Every other player reads
        // the external masks, which only grow until clearPressMasks runs.
        if (player == Player.LOCAL) {
            return (doubleTapMask & mask) != 0;
        }
        return (externalDoubleTapMask & mask) != 0;
    }

    static boolean isPressed(Player player, int mask) {
        if (paused) return false;

        if (player == Player.LOCAL) {
            return (pressedMask & mask) != 0;
        }
        return (externalPressedMask & mask) != 0;
    }

    static boolean isHeld(Player player, int mask) {
        if (paused) return false;

        if (player == Player.LOCAL) {
            return (heldMask & mask) != 0;
        }
        return (externalHeldMask & mask) != 0;
    }

    private static void resetKeyState() {
        heldMask = 0;
        pressedMask = 0;
        doubleTapMask = 0;
        cancelMask = 0;
        keyCooldown = 0;
        keyState = 0;

        // Setting head and tail to 0 empties the queue, and any states still waiting are
        // discarded.
        for (int i = 0; i < 6; i++) {
            keyStack[i] = 0;
        }
        stackPointer = 0;
        queueTail = 0;
    }

    /**
     * Each entry is a full snapshot of keyState, not a single key, so dropping one loses only an
     * intermediate state.
     */
    private static boolean enqueueKey(int key) {
        // One slot always stays empty so that head == tail can mean an empty queue. At most five
        // states can wait. Further changes are dropped and false is returned.
        if ((queueTail + 1) % 6 == stackPointer) {
            return false;
        }

        keyStack[queueTail] = key;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    // Takes the next queued key state; a repeated press within four frames counts as a double tap
    private static void dequeueKey() {
        int nextState;
        // With nothing queued, the live keyState is reused. pressedMask then drops to 0 on the
        // next call while heldMask keeps the held keys.
        if (queueTail == stackPointer) {
            nextState = keyState;
        } else {
            nextState = keyStack[stackPointer];
            stackPointer = (stackPointer + 1) % 6;
        }

        // Newly pressed bits are those set in the incoming state but not in the previous held
        // state. Holding a key therefore reports a press only on the first frame. If held 4 goes
        // to 4|8, pressedMask is 8.
        pressedMask = (~heldMask) & nextState;
        heldMask = nextState;
        ++keyCooldown;

        if (pressedMask != 0) {
            // keyCooldown counts calls since the last press that started a sequence. The same mask
            // pressed again before it reaches 4 becomes a double tap. Example: press at call 0
            // (cooldown 0), release at call 1, press at call 2 (cooldown 2) gives a double tap.
            // Clearing cancelMask stops a third quick press from counting as another double tap.
            if (cancelMask != 0 && keyCooldown < 4 && cancelMask == pressedMask) {
                doubleTapMask = pressedMask;
                cancelMask = 0;
            } else {
                keyCooldown = 0;
                doubleTapMask = 0;
                cancelMask = pressedMask;
            }
        } else if (doubleTapMask != 0) {
            doubleTapMask = 0;
        }
    }

    private static boolean hasKeyPressed() {
        return pressedMask != 0;
    }

    public static boolean isKeyDown(int mask) {
        return (pressedMask & mask) != 0;
    }

    private static int getInputMode() {
        // Screens not listed here fall back to mode 1.
        if (animStep == 10 || animStep == 62 || animStep == 63 || animStep == 64 || animStep == 65 || animStep == 66 || animStep == 16 || animStep == 113) {
            return -1;
        }
        if (animStep == 126) {
            return 0;
        }
        if (animStep == 107 || animStep == 108 || animStep == 124) {
            return 4;
        }
        return 1;
    }

    protected final void keyPressed(int keyCode) {
        if (lockInput) {
            // While input is locked, only keys mapping to mask 1048576 (key codes -5 and 20) or
            // mask 512 (key 53) unlock it. All other keys are swallowed and never reach keyState.
            if (keyCodeToMask(keyCode) == 1048576 || keyCodeToMask(keyCode) == 512) {
                // On screens 131, 11 and 9 the lock is released without a state change.
                if (animStep != 131 && animStep != 11 && animStep != 9) {
                    setMenuState(getInputMode(), -1);
                    if (animStep == 16 || animStep == 113) {
                        followPath(pathStep);
                    }
                }
                lockInput = false;
            }
            return;
        }
        // The popup gets the raw key code and the HUD just advances. In both cases keyState is
        // left unchanged.
        if (Popup.getInstance().isActive()) {
            Popup.getInstance().handleKey(keyCode);
        } else if (hud.isVisible()) {
            hud.advance();
        } else {
            int keyMask = keyCodeToMask(keyCode);
            // keyState accumulates every key currently down, and each change is queued as a whole
            // snapshot for dequeueKey.
            keyState |= keyMask;
            enqueueKey(keyState);
        }
    }

    protected final void keyReleased(int keyCode) {
        // Only a visible HUD blocks releases. A release during a popup still clears its bit, so
        // keys pressed before the popup opened cannot stay stuck.
        if (hud.isVisible()) return;

        int keyMask = keyCodeToMask(keyCode);
        keyState &= (~keyMask);
        enqueueKey(keyState);
    }

    /**
     * The result is a key code for keyPressed or keyReleased. It mirrors keyCodeToMask: -1 and -2
     * give masks 1 and 2, -5 gives 1048576, and -6 and -7 give the soft-key masks. A result of 0
     * maps to mask 0, leaving keyState unchanged. Several screens only update selection fields
     * here and return 0.
     */
    private int mapTouchToKey(int x, int y) {
        int storyPos;
        switch (animStep) {
            case 10:
                if (y >= 290 && y <= 290) {
                    if (x >= 120 && x <= 120) return 49;
                    if (x >= 120 && x <= 120) return 51;
                }
                if (y >= 295 && y <= 295) {
                    if (x >= 120 && x <= 120) return 48;
                    if (x >= 105 && x <= 105) return 35;
                    if (x >= 135 && x <= 135) return 42;
                }
                if (y >= 300 && y <= 300) {
                    if (x >= 120 && x <= 120) return 55;
                    if (x >= 120 && x <= 120) return 57;
                }
                break;

            case 67:
                storyPos = x;
                if (storyPos < 54 || storyPos > 185) break;
                if (y < 110 || y > 136) {
                    if (y < 146 || y > 172) {
                        if (y < 182 || y > 208) {
                            if (y >= 218 && y <= 244) {
                                menuOption = 3;
                            }
                        } else {
                            menuOption = 2;
                        }
                    } else {
                        menuOption = 1;
                    }
                } else {
                    menuOption = 0;
                }
                break;

            case 107:
            case 108:
                int n6 = x;
                if (!levelLocked && n6 >= 104 && n6 <= 135) {
                    if (y >= 80 && y <= 105) {
                        currentLevel = 0;
                    } else if (y >= 111 && y <= 136) {
                        currentLevel = 1;
                    } else if (y >= 142 && y <= 167) {
                        currentLevel = 2;
                    } else if (y >= 173 && y <= 198) {
                        currentLevel = 3;
                    } else if (y >= 204 && y <= 229) {
                        currentLevel = 4;
                    } else if (y >= 235 && y <= 260) {
                        currentLevel = 5;
                    }
                }

                if (isResultShown && x >= 54 && x <= 185) {
                    if (y >= 230 && y <= 258) {
                        innerSelection = 0;
                    } else if (y >= 265 && y <= 290) {
                        innerSelection = 1;
                    }
                }
                break;

            case 6:
                if (x >= 110 && x <= 135) {
                    if (y >= 100 && y <= 120) return -1;
                    if (y >= 240 && y <= 260) return -2;
                }
                break;

            case 22:
                if (x < 110 || x > 135) break;
                if (y < 100 || y > 120) {
                    if (y >= 240 && y <= 260) return -2;
                } else {
                    return -1;
                }
                break;

            case 16:
                if (x < 210 || y < 300) break;
                return -5;

            case 71:
                if (y < 69 || y > 87) break;
                if (x >= 52 && x <= 82) {
                    columnIndex = 0;
                } else if (x >= 100 && x <= 130) {
                    columnIndex = 1;
                } else if (x >= 152 && x <= 182) {
                    columnIndex = 2;
                }
                break;

            case 11:
                int n16 = x;
                if (n16 < 54 || n16 > 185) break;
                if (y < 75 || y > 100) {
                    if (y < 108 || y > 133) {
                        if (y < 141 || y > 166) {
                            if (y < 174 || y > 199) {
                                if (y >= 207 && y <= 232) {
                                    menuIndex2 = 4;
                                }
                            } else {
                                menuIndex2 = 3;
                            }
                        } else {
                            menuIndex2 = 2;
                        }
                    } else {
                        menuIndex2 = 1;
                    }
                } else {
                    menuIndex2 = 0;
                }
                break;

            case 7:
                int n18 = x;
                if (n18 < 54 || n18 > 185) break;
                if (y < 80 || y > 105) {
                    if (y < 113 || y > 138) {
                        if (y < 146 || y > 171) {
                            if (y < 179 || y > 204) {
                                if (y >= 212 && y <= 237) {
                                    optionIndex = 4;
                                }
                            } else {
                                optionIndex = 3;
                            }
                        } else {
                            optionIndex = 2;
                        }
                    } else {
                        optionIndex = 1;
                    }
                } else {
                    optionIndex = 0;
                }
                break;

            case 18:
                if (x < 54 || x > 185) break;
                if (y < 140 || y > 166) {
                    if (y >= 173 && y <= 199) {
                        cardIndex = 1;
                    }
                } else {
                    cardIndex = 0;
                }
                break;

            case 102:
                if (creditsFlag) {
                    if (y >= 102 && y <= 128) {
                        if (x >= 52 && x <= 80) {
                            cursorX3 = 50;
                            cursorY2 = 100;
                            selCol = 0;
                        } else if (x >= 160 && x <= 188) {
                            cursorX3 = 158;
                            cursorY2 = 100;
                            selCol = 1;
                        }
                    }
                    if (y >= 135 && y <= 160) {
                        if (x >= 52 && x <= 80) {
                            cursorX3 = 50;
                            cursorY2 = 105 + cellGap;
                            selCol = 0;
                        } else if (x >= 160 && x <= 188) {
                            cursorX3 = 158;
                            cursorY2 = 105 + cellGap;
                            selCol = 1;
                        }
                    }
                }
                if (browseMode && y >= 170 && y <= 195) {
                    if (x >= 45 && x <= 74) {
                        cursorX3 = 45;
                        rowIndexX = 0;
                        columnOffset = 0;
                    } else if (x > 75 && x <= 104) {
                        cursorX3 = 45 + cellStep;
                        rowIndexX = 1;
                        columnOffset = 0;
                    } else if (x > 105 && x <= 134) {
                        cursorX3 = 45 + 2 * cellStep;
                        rowIndexX = 2;
                        columnOffset = 0;
                    } else if (x > 135 && x <= 164) {
                        cursorX3 = 45 + 3 * cellStep;
                        rowIndexX = 3;
                        columnOffset = 0;
                    } else if (x > 165 && x <= 194) {
                        cursorX3 = 45 + 4 * cellStep;
                        rowIndexX = 4;
                        columnOffset = 0;
                    }
                }
                break;

            case 105:
                if (hasScrollBar && x >= 100 && x <= 140) {
                    if (y >= 110 && y <= 130) {
                        scrollOffset2 = 0;
                    }
                    if (y >= 140 && y <= 160) {
                        scrollOffset2 = buttonsImage.getHeight() / 2 + 10;
                    }
                }

                if (hasMenuA) {
                    if (y >= 90 && y <= 110) {
                        if (x >= 54 && x <= 84) {
                            buttonIndex = 0;
                            if (shopMode) createList(0);
                            else applyButtonChoice();
                        } else if (x >= 103 && x <= 134) {
                            buttonIndex = 1;
                            if (shopMode) createList(1);
                            else applyButtonChoice();
                        } else if (x >= 152 && x <= 182) {
                            buttonIndex = 2;
                            // The third button lists items of type 4, not type 2.
                            if (shopMode) createList(4);
                            else applyButtonChoice();
                        }
                    }

                    if (y >= 295 && x <= 45) {
                        return -2;
                    }
                }

                if (browsing) {
                    if (y >= 110 && y <= 135) {
                        cursorY2 = 110;
                        coinCount = 1;
                        if (x >= 45 && x <= 74) {
                            cursorX3 = 44;
                        } else if (x > 75 && x <= 104) {
                            cursorX3 = 44 + cellStep;
                        } else if (x > 105 && x <= 134) {
                            cursorX3 = 44 + 2 * cellStep;
                        } else if (x > 135 && x <= 164) {
                            cursorX3 = 44 + 3 * cellStep;
                        } else if (x > 165 && x <= 194) {
                            cursorX3 = 44 + 4 * cellStep;
                        }
                    }

                    if (y >= 136 && y <= 160) {
                        // Each lower row's cursor is shifted by one more rowImage height.
                        // coinCount records which of the three rows, 1 to 3, was hit.
                        cursorY2 = 110 + rowImage.getHeight();
                        coinCount = 2;
                        if (x >= 45 && x <= 74) {
                            cursorX3 = 44;
                        } else if (x > 75 && x <= 104) {
                            cursorX3 = 44 + cellStep;
                        } else if (x > 105 && x <= 134) {
                            cursorX3 = 44 + 2 * cellStep;
                        } else if (x > 135 && x <= 164) {
                            cursorX3 = 44 + 3 * cellStep;
                        } else if (x > 165 && x <= 194) {
                            cursorX3 = 44 + 4 * cellStep;
                        }
                    }

                    if (y >= 162 && y <= 187) {
                        cursorY2 = 110 + 2 * rowImage.getHeight();
                        coinCount = 3;
                        if (x >= 45 && x <= 74) {
                            cursorX3 = 44;
                        } else if (x > 75 && x <= 104) {
                            cursorX3 = 44 + cellStep;
                        } else if (x > 105 && x <= 134) {
                            cursorX3 = 44 + 2 * cellStep;
                        } else if (x > 135 && x <= 164) {
                            cursorX3 = 44 + 3 * cellStep;
                        } else if (x > 165 && x <= 194) {
                            cursorX3 = 44 + 4 * cellStep;
                        }
                    }
                }
                break;

            case 103:
                if (extraFlag) {
                    if (y >= 90 && y <= 110) {
                        applyButtonChoice();

                        if (x >= 54 && x <= 84) {
                            buttonIndex = 0;
                        } else if (x >= 103 && x <= 134) {
                            buttonIndex = 1;
                        } else if (x >= 152 && x <= 182) {
                            buttonIndex = 2;
                        }
                    }

                    if (y >= 295 && x <= 45) {
                        return -2;
                    }
                }

                if (browsing) {
                    if (y >= 110 && y <= 135) {
                        cursorY2 = 110;
                        if (x >= 45 && x <= 74) {
                            cursorX3 = 45;
                        } else if (x > 75 && x <= 104) {
                            cursorX3 = 45 + cellStep;
                        } else if (x > 105 && x <= 134) {
                            cursorX3 = 45 + 2 * cellStep;
                        } else if (x > 135 && x <= 164) {
                            cursorX3 = 45 + 3 * cellStep;
                        } else if (x > 165 && x <= 194) {
                            cursorX3 = 45 + 4 * cellStep;
                        }
                    }

                    if (y >= 136 && y <= 160) {
                        cursorY2 = 110 + rowImage.getHeight();
                        if (x >= 45 && x <= 74) {
                            cursorX3 = 45;
                        } else if (x > 75 && x <= 104) {
                            cursorX3 = 45 + cellStep;
                        } else if (x > 105 && x <= 134) {
                            cursorX3 = 45 + 2 * cellStep;
                        } else if (x > 135 && x <= 164) {
                            cursorX3 = 45 + 3 * cellStep;
                        } else if (x > 165 && x <= 194) {
                            cursorX3 = 45 + 4 * cellStep;
                        }
                    }

                    if (y >= 162 && y <= 187) {
                        cursorY2 = 110 + 2 * rowImage.getHeight();
                        if (x >= 45 && x <= 74) {
                            cursorX3 = 45;
                        } else if (x > 75 && x <= 104) {
                            cursorX3 = 45 + cellStep;
                        } else if (x > 105 && x <= 134) {
                            cursorX3 = 45 + 2 * cellStep;
                        } else if (x > 135 && x <= 164) {
                            cursorX3 = 45 + 3 * cellStep;
                        } else if (x > 165 && x <= 194) {
                            cursorX3 = 45 + 4 * cellStep;
                        }
                    }
                }
                break;

            case 124:
                if (y >= 220 && y <= 240) {
                    if (x >= 60 && x <= 95) return -6;
                    if (x >= 140 && x <= 175) return -7;
                }
                break;

            case 126:
                if (x > 0 && y > 0) return -5;
                break;

            default:
                break;
        }

        // Bottom corners act as the soft keys
        if (y >= 295) {
            if (x <= 45) return -6;
            if (x >= 190) return -7;
        }

        return 0;
    }

    /**
     * Press and release both run mapTouchToKey. Its selection side effects, including
     * applyButtonChoice on screens 103 and 105, therefore happen twice per tap.
     */
    public final void pointerPressed(int x, int y) {
        keyPressed(mapTouchToKey(x, y));
    }

    public final void pointerReleased(int x, int y) {
        keyReleased(mapTouchToKey(x, y));
    }

    private static int keyCodeToMask(int keyCode) {
        // The positive values 1, 6, 2, 5 and 8 match the Canvas game-action constants UP, DOWN,
        // LEFT, RIGHT and FIRE. Codes 48 to 57, 42 and 35 are the MIDP KEY_NUM0 to KEY_NUM9,
        // KEY_STAR and KEY_POUND codes. Each key gets its own bit, so masks can be combined.
        if (keyCode == 1 || keyCode == -1) {
            return 1;
        } else if (keyCode == -2 || keyCode == 6) {
            return 2;
        } else if (keyCode == -3 || keyCode == 2) {
            return 4;
        } else if (keyCode == -4 || keyCode == 5) {
            return 8;
        } else if (keyCode == 48) {
            return 16;
        } else if (keyCode == 49) {
            return 32;
        } else if (keyCode == 50) {
            return 64;
        } else if (keyCode == 51) {
            return 128;
        } else if (keyCode == 52) {
            return 256;
        } else if (keyCode == 53) {
            return 512;
        } else if (keyCode == 54) {
            return 1024;
        } else if (keyCode == 55) {
            return 2048;
        } else if (keyCode == 56) {
            return 4096;
        } else if (keyCode == 57) {
            return 8192;
        } else if (keyCode == 42) {
            return 16384;
        } else if (keyCode == 35) {
            return 32768;
        } else if (keyCode == -6 || keyCode == 21 || keyCode == -21) {
            return 65536;
        } else if (keyCode == -7 || keyCode == 22 || keyCode == -22) {
            return 131072;
        } else if (keyCode == -5 || keyCode == 20) {
            return 1048576;
        }
        // Unknown codes give 0 and so leave keyState unchanged.
        return 0;
    }

    /**
     * This adds onto the current checksumValue without resetting it, so it must run once before
     * loadResourceData. The result is the index of the section to read from c.bin. Only the first
     * bonusCount entries of sectionSizes are summed.
     */
    private static void computeChecksumBase() {
        for (int i = 0; i < sectionSizes.length; i++) {
            if (i < bonusCount) {
                checksumValue += sectionSizes[i];
            }
        }
        checksumValue += animFrame2;
    }

    // c.bin starts with a table of 4-byte end offsets; only the selected section is read
    private static void loadResourceData() throws IOException {
        DataInputStream dis = new DataInputStream(
                String.class.getResourceAsStream("/c.bin"));

        offsetCount = dis.readUnsignedShort();
        offsetTable = new byte[offsetCount << 2];
        dis.readFully(offsetTable, 0, offsetCount << 2);

        int start = 0;
        if (checksumValue > 0) {
            // Table entries are cumulative end offsets, 4 bytes each, counted from the byte after
            // the table. Section n starts where section n-1 ends, and section 0 starts at 0.
            // Example: with ends {100, 250, 400} and checksumValue 1, bytes 100 to 249 are read.
            start = readValue(offsetTable, (checksumValue - 1) << 2, 4);
        }
        dis.skip(start);

        // The buffer length is this section's end minus its start, so checksumValue must be below
        // offsetCount or the table read overruns.
        rawBuffer = new byte[readValue(offsetTable, checksumValue << 2, 4) - start];
        dis.readFully(rawBuffer, 0, rawBuffer.length);
        dis.close();

        System.gc();
    }

    private static void parseDataTables() {
        int offset = 0;

        recordCount = readValue(rawBuffer, offset, 2);
        offset += 2;

        recordOffsets = new int[recordCount];
        indexTable = new short[recordCount << 2];
        gridValues = new int[recordCount];

        for (int i = 0; i < recordCount; i++) {
            recordOffsets[i] = offset;
            // The 4-byte value is cut to a short, so only its low 16 bits survive, sign-extended.
            gridValues[i] = (short) readValue(rawBuffer, offset + 4, 4);

            // Four 2-byte values per record are stored flat in indexTable, at positions i*4 to
            // i*4+3.
            int base = offset + 14;
            indexTable[i << 2] = (short) readValue(rawBuffer, base, 2);
            indexTable[(i << 2) + 1] = (short) readValue(rawBuffer, base + 2, 2);
            indexTable[(i << 2) + 2] = (short) readValue(rawBuffer, base + 4, 2);
            indexTable[(i << 2) + 3] = (short) readValue(rawBuffer, base + 6, 2);

            // A record's leading 2-byte value is its length minus 6. A value of 20 moves the next
            // record 26 bytes further. The fields read at +4 and +14..+21 assume each record
            // reaches at least that far.
            offset += 6 + readValue(rawBuffer, offset, 2);
        }

        // The group count is a single signed byte. A zero leaves the group arrays null and does
        // not advance offset.
        if ((groupCount = rawBuffer[offset]) != 0) {
            offset += 1;
            groupIds = new short[groupCount];
            groupSizes = new byte[groupCount];
            groupFrames = new short[groupCount][];
            mapData = new byte[groupCount][][];

            for (int g = 0; g < groupCount; g++) {
                groupIds[g] = readShort(rawBuffer, offset);
                offset += 2;

                // This local shadows the static frameCount, which this method does not touch.
                byte frameCount = rawBuffer[offset];
                offset += 1;
                groupSizes[g] = frameCount;
                groupFrames[g] = new short[frameCount];
                mapData[g] = new byte[frameCount][];

                for (int f = 0; f < frameCount; f++) {
                    groupFrames[g][f] = readShort(rawBuffer, offset);
                    offset += 2;

                    // The stored length is in units of 8 bytes, so a byte of 3 copies 24 bytes.
                    int dataLen = rawBuffer[offset] << 3;
                    offset += 1;
                    mapData[g][f] = new byte[dataLen];

                    System.arraycopy(rawBuffer, offset, mapData[g][f], 0, mapData[g][f].length);
                    offset += mapData[g][f].length;
                }
            }
        }
    }

}
