import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas; paint() renders and advances the current game state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static boolean running = true;
    public static Inventory player;
    public static TrainingHint hud;
    private static StageData battleData;
    public static Effect[] items;
    private static Animation logoAnim;
    private static Animation logoAnim2;
    static boolean ready;
    private static String[] labels;
    static final byte[][] tileData;
    static int frameCount;
    public static ImageBank[] sprites;
    private static int cursorIndex;
    static Fighter[] actors;
    static short[] shortTable;
    private static short[] levelData;
    private static int[] costTable;
    private static int[] intBuf;
    static byte[][][] mapData;
    static int scrollOffset3;
    static int levelStep;
    static int offsetX;
    static Fighter camera;
    private static boolean hasMessage;
    static int offsetY;
    static int playerY;
    static int[] gridValues;
    static int bonusCount;
    static int lastCounter;
    static int pendingSlot;
    public static int menuIndex;
    static boolean isPaused;
    static Image bgImage;
    static Image boxImage;
    static Image[] frameImages;
    static short[][] comboTable;
    static Image iconImage;
    static byte[][] dialogText;
    static int currentLevel;
    static int enemyId;
    private Image[] titleLights;
    static boolean[] flags;
    static int pendingCount;
    private static int bonusTotal;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static boolean autoBattle;
    static short bonusPoints;
    static short statB;
    static short rightBound;
    static short bottomBound;
    static boolean paused;
    static int cursorX;
    static boolean[] inputFlags;
    static int effectId;
    static int counter;
    static boolean effectPending;
    static boolean burst;
    static short[][] layerTiles;
    static short[][] itemTables;
    // height of the black bars used by the screen transitions
    static int curtainHeight;
    static boolean attackQueued;
    static boolean[] buttonPressed;
    static int cursorStep;
    private static short goldDelta;
    private static short expDelta;
    static short lastKey;
    static int animFrame;
    private Spawner[] stages;
    private static int introTimer;
    // current game state
    static int animStep;
    static int tickCount;
    static Graphics screenGraphics;
    private int lastGameStatus;
    /**
     * Frames of shake left. It drops by one per paint, and only values 1 to 8 move the screen.
     */
    private static int shakeFrames;
    private boolean showContinuePrompt;
    private static Fighter currentDialog;
    static byte activeTab;
    static byte cycle;
    private static int idleCounter;
    /**
     * Frame counter for the loading states 121 and 122. Each resource batch loads on its own frame
     * number.
     */
    private static int loadStep;
    private int cloudOffsetA;
    private int cloudOffsetB;
    private int cloudOffsetC;
    private int cloudOffsetD;
    private static int cloudWidth;
    private Image activateBackImg;
    static Image arrowImage;
    private Image buttonImage;
    private Image splashLeft;
    private Image splashCenter;
    private byte splashIndex;
    private byte[] splashDelays;
    private Image fadeImage;
    private byte fadeTimer;
    private Image transitionImage;
    private int menuIndex2;
    private Fighter backdrop;
    private Image chooseBoxImg;
    private Image subtitleImage;
    private Image headerImage;
    private Image footerImage;
    private boolean confirmPending2;
    private int lastCmd;
    private static int modeIndex;
    static byte holdCount;
    private Image dialogImage;
    private boolean fightStarted;
    private static int barHeight;
    private int listCursor;
    private int headerCursor;
    private int listOffset;
    private Vector listItems;
    private int flashFrame;
    private static boolean confirmMode;
    private static int moveCloudWidth;
    private Image backdropImage;
    private int moveOffsetA;
    private int moveOffsetB;
    private int moveOffsetC;
    private int moveOffsetD;
    private static int fadeAlpha;
    private int splashAnchor;
    private boolean isLoading;
    private int cardIndex;
    private int lastDirection;
    private static int columnStep;
    private int listX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int listScroll;
    private int contentEnd;
    private Image arrowImage3;
    private boolean saveDone;
    private boolean inputActive;
    private boolean browsing;
    private boolean creditsFlag;
    private boolean browseMode;
    private Image heroStatusBackImg;
    private boolean hasMenuA;
    private boolean extraFlag;
    static Image goldIcon;
    static Image iconB;
    private static int pendingKey;
    private static Font font;
    private static int inputFlags2;
    static int animFrame2;
    public static String[] labelTexts;
    static boolean inBattle;
    static byte[][][] frameSets;
    static byte[][][] spriteData;
    static int endingScore;
    /**
     * Pairs of (key, action): the key at even index 2*i and the action for applyKey at 2*i+1.
     * keyCount is the number of pairs.
     */
    private byte[] cursorPath;
    /**
     * One entry per cursorPath pair. Once set, that pair never fires again.
     */
    private boolean[] keyDone;
    private static int keyCount;
    private static int sceneId;

    /**
     * Each frame runs in a fixed order: shake offset, the continue prompt, key handling and
     * scripted keys, the state switch on animStep, then the HUD overlay and tickCount. States that
     * return early skip the HUD, the tick and the soft-key release at the end.
     */
    protected final void paint(Graphics g) {
        try {
            // screen shake
            if (shakeFrames > 0) {
                switch (shakeFrames) {
                    case 1:
                        g.translate(-1, 1);
                        break;
                    case 2:
                        g.translate(1, -1);
                        break;
                    case 3:
                        g.translate(-1, 1);
                        break;
                    case 4:
                        g.translate(1, -1);
                        break;
                    case 5:
                        g.translate(2, 2);
                        break;
                    case 6:
                        g.translate(-2, -2);
                        break;
                    case 7:
                        g.translate(2, 2);
                        break;
                    case 8:
                        g.translate(-2, -2);
                        break;
                    default:
                        break;
                }
                --shakeFrames;
            } else {
                g.translate(0, 0);
            }

            // The prompt returns before screenGraphics is set or keys are read, so no game state
            // advances while it shows.
            if (showContinuePrompt) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(-1);
                g.drawString("按确定键继续", 120, 148, 17);
                return;
            }

            screenGraphics = g;
            PaymentMenu.getInstance().initScreen(screenGraphics, 240, 320, font.getHeight());
            dequeueKey();
            if (hud.isVisible()) {
                resetKeyState();
            }

            // Scripted input only runs in mode flag 4. It is skipped in the loading state 9, and
            // state 72 blocks the key pairs. Each pair fires once, when pendingKey matches its
            // key.
            if (hasFlag(4) && animStep != 9) {
                if (animStep != 72) {
                    for (int i = 0; i < keyCount; ++i) {
                        if (pendingKey == cursorPath[i << 1] && !keyDone[i]) {
                            applyKey(cursorPath[(i << 1) + 1]);
                            keyDone[i] = true;
                        }
                    }
                }

                // State 10 gets a playRound call here, before the switch, on every frame of mode
                // 4.
                if (animStep == 10) {
                    playRound();
                }
            }

            // Only logs a state change. Nothing depends on it.
            if (lastGameStatus != animStep) {
                System.out.println(new StringBuffer("s_gameStatus=").append(animStep).toString());
            }
            lastGameStatus = animStep;
            switch (animStep) {
                case 0:
                    // 0x20000 is the same bit tested elsewhere as 131072. It is queued and
                    // dequeued in the same frame.
                    enqueueKey(inputFlags2 |= 0x20000);
                    dequeueKey();
                    break;

                case 1:
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    blinkCursor();
                    if (hasKeyPressed()) {
                        resetSelection(0);
                        changeScene(7);
                        setScrollMode(0);
                        resetScrollSpeed();
                    }
                    break;

                case 5:
                    if (isKeyDown(1048576)) {
                        finishLoading();
                        unloadLevel();
                    }
                    break;

                case 6:
                    paintHeroList();
                    break;

                case 7: {
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    String[] options = {"开始游戏", "设置", "帮助", "关于", "退出"};
                    // Scene targets line up with options. The quit entry is last, so
                    // options.length - 1 is the quit index used below.
                    int[] targets = {67, 18, 22, 6, 800};
                    screenGraphics.drawImage(backdropImage, 0, 0, 20);
                    setScrollSpeedIndex(getScrollSpeed());
                    setPosition(backdrop, 120 - getDelay(), 160);
                    updateHeroSprite(0);
                    drawChooseMenu(getDelay());
                    advanceDelay();
                    // While the quit prompt is up it is drawn over the menu, and up/down are
                    // ignored.
                    if (confirmPending2) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        drawTiledBackground(0, 0);
                        setPosition(backdrop, 120, 160);
                        updateHeroSprite(4);
                        drawTextBox(spriteData[120], screenGraphics, 120, 154, 240, 15, 2, 5251090);
                    }

                    drawBottomBar(0);
                    if (isDone()) {
                        if (isDone() && isConfirmed()) {
                            resetSelection(0);
                            if (targets[menuIndex2] == 18) {
                                // sceneId is 5 or 0 depending on which key left the splash in
                                // state 100. It picks the first card shown in state 18.
                                cardIndex = sceneId == 5 ? 0 : 1;
                            }
                            changeScene(targets[menuIndex2]);
                        }

                        // Both directions wrap, so the menu cycles through all five entries.
                        if (isKeyDown(65)) {
                            if (!confirmPending2) {
                                resetAnimIndex();
                                --menuIndex2;
                                if (menuIndex2 < 0) {
                                    menuIndex2 = options.length - 1;
                                }
                            }
                        } else if (isKeyDown(4098)) {
                            if (!confirmPending2) {
                                resetAnimIndex();
                                ++menuIndex2;
                                if (menuIndex2 > options.length - 1) {
                                    menuIndex2 = 0;
                                }
                            }
                        } else {
                            // The confirm key on any entry but quit starts a stage transition. On
                            // quit it opens the prompt, and pressed again while the prompt is up
                            // it saves and ends the app. The back key closes an open prompt, or
                            // opens it if none is up.
                            if (isKeyDown(1114624)) {
                                if (confirmPending2) {
                                    player.save();
                                    Main.instance.destroyApp(true);
                                }
                                if (menuIndex2 != options.length - 1) {
                                    setScrollMode(1);
                                    setMode(0);
                                    advanceStage();
                                    break;
                                }
                            } else {
                                if (!isKeyDown(131072)) {
                                    break;
                                }
                                if (confirmPending2) {
                                    confirmPending2 = false;
                                    changeScene(7);
                                    break;
                                }
                            }
                            // ask for confirmation before quitting
                            confirmPending2 = true;
                        }
                    }
                    break;
                }

                case 9:
                    clearScreen();
                    if (introTimer == 0) {
                        finishLoading();
                    }
                    resetResultTimer();
                    updateBattleLoading();
                    break;

                case 10:
                    handleTimeout();
                    // In modes 16, 64 and 4 this key is pressed again every frame until the state
                    // becomes 11.
                    if (animStep != 11 && (hasFlag(16) || hasFlag(64) || hasFlag(4))) {
                        pressKey(5 + enemyId, -1);
                    }

                    // Sprites only advance while no sequence is running, so scripted sequences
                    // freeze the field.
                    if (isSequenceIdle()) {
                        tickSprites();
                    }

                    Fighter.updateStats();
                    drawWorld(g);
                    updateSequence();
                    drawHud();
                    drawMenuBar();
                    if (GameState.soundEnabled) {
                        drawTextBox(spriteData[13], screenGraphics, 1, 305, 240, 15, 0, 16711680);
                        if (isKeyDown(65536)) {
                            finishLoading();
                            clearPending();
                            playRound();
                            resetCursor();
                            changeScene(131);
                        }
                    }
                    break;

                case 11:
                    running = false;
                    drawWorld(g);
                    drawHud();
                    drawSelectHint();
                    if (isKeyDown(131072)) {
                    }
                    break;

                case 16:
                    drawWorld(g);
                    drawHud();
                    if (currentDialog != null) {
                        currentDialog.update2();
                    }

                    // Leaves the dialog when the current dialog reports Fighter.enabled, or when
                    // there is no dialog and the HUD message has closed.
                    if (currentDialog != null && Fighter.enabled || currentDialog == null && !hud.isVisible()) {
                        Fighter.soundPlayed = false;
                        changeScene(113);
                    }
                    break;

                case 18:
                case 88:
                    paintCardSelect();
                    break;

                case 22:
                case 89:
                    paintItemList();
                    break;

                case 52:
                    return;

                case 61:
                case 123:
                    // State 123 is entered from 99 and shares this drawing, but skips the timeout
                    // and the scripted press.
                    if (animStep != 123) {
                        handleTimeout();
                    }

                    if (animStep == 61 && (hasFlag(16) || hasFlag(64) || hasFlag(4))) {
                        pressKey(5 + enemyId, -1);
                    }

                    drawWorld(g);
                    drawHud();
                    updateTransition();
                    drawTransitionBars();
                    Fighter.updateStats();
                    break;

                case 62:
                    handleTimeout();
                    drawWorld(g);
                    tickSprites();
                    drawHud();
                    drawMenuBar();
                    // Both buttons must be down in the same frame. A queued attack uses the odd
                    // frame after 2 * screenBounds[10].
                    if (buttonPressed[0] && buttonPressed[1]) {
                        if (hasFlag(4) && Fighter.screenBounds[10] == 0 && !attackQueued) {
                            // + binds tighter than <<, so y is (120 + offsetY) << 8. That is 30720
                            // when offsetY is 0.
                            Fighter.create(9, 0 + (Fighter.screenBounds[10] << 1), 120 + offsetY << 8, 48640, false);
                            changeScene(64);
                        } else {
                            int frame = 0 + (Fighter.screenBounds[10] << 1);
                            if (attackQueued) {
                                attackQueued = false;
                                ++frame;
                            }
                            Fighter.create(9, frame, 120 + offsetY << 8, 48640, false);
                            changeScene(64);
                        }
                    }
                    Fighter.updateStats();
                    break;

                case 63:
                    drawWorld(g);
                    tickSprites();
                    drawHud();
                    if (Fighter.enabled) {
                        Fighter.create(9, 0 + (Fighter.screenBounds[10] << 1), 120 + offsetY << 8, 48640, false);
                        changeScene(64);
                    }
                    break;

                case 64:
                    handleTimeout();
                    drawWorld(g);
                    tickSprites();
                    drawHud();
                    updateRound();
                    drawMenuBar();
                    Fighter.updateStats();
                    break;

                case 65:
                    handleTimeout();
                    tickSprites();
                    drawWorld(g);
                    drawHud();
                    // idleCounter / 60 > 0 becomes true once 60 frames have passed in this state.
                    ++idleCounter;
                    if (Fighter.facingRight) {
                        startRetreat();
                    }

                    if (idleCounter / 60 > 0) {
                        curtainHeight = 0;
                        if (!hasFlag(4) && !hasFlag(16)) {
                            // Outside modes 4 and 16 the next scene depends on flag 8 or 64. In
                            // modes 4 and 16 it depends on whether screenBounds[15] reached 2.
                            if (hasFlag(8)) {
                                updateSequence2();
                            } else if (hasFlag(64)) {
                                // The fighter stats are copied here because state 76 shows these
                                // fields, not the live array.
                                if (cursorX == 0) {
                                    ++expDelta;
                                }
                                bonusPoints = Fighter.screenBounds[0];
                                rightBound = Fighter.screenBounds[4];
                                statB = Fighter.screenBounds[6];
                                bottomBound = Fighter.screenBounds[13];
                                changeScene(76);
                            } else {
                                changeScene(66);
                            }
                        } else if (Fighter.screenBounds[15] >= 2) {
                            // The three bonuses are added to the running total only on this path.
                            // It is cleared when the round is restarted from state 66.
                            bonusTotal += bonusA + bonusB + bonusC;
                            changeScene(76);
                        } else {
                            changeScene(66);
                        }
                    }
                    Fighter.updateStats();
                    break;

                case 66: {
                    tickSprites();
                    drawWorld(g);
                    drawHud();
                    // This reduces to screenBounds[16] < 2, since the first clause already
                    // requires it.
                    boolean showCurtain = Fighter.screenBounds[15] < 2 && Fighter.screenBounds[16] < 2
                            || Fighter.screenBounds[16] < 2;
                    if (showCurtain) {
                        finishTransition();
                    } else {
                        drawResultPanel(screenGraphics);
                    }

                    if (!showCurtain) {
                        // Any of the three confirm bits restarts the round. The stats, timers,
                        // bars and bonus total are reset before going to 61.
                        if (isKeyDown(65536) || isKeyDown(1048576) || isKeyDown(512)) {
                            resetGameState();
                            Fighter.initStats();
                            resetTimers();
                            initBars();
                            resetRound();
                            bonusTotal = 0;
                            changeScene(61);
                        } else if (isKeyDown(131072)) {
                            // In mode 4 the back key spends one hold, and holdCount never goes
                            // below 0.
                            if (hasFlag(4) && --holdCount < 0) {
                                holdCount = 0;
                            }
                            resetStage();
                        }
                    }

                    if (showCurtain) {
                        // The black bars grow from the top and bottom edges. The image at 1 is
                        // drawn just inside each bar.
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, curtainHeight);
                        screenGraphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
                        int width = ImageRes.getImageWidth(1);
                        int height = ImageRes.getImageHeight(1);
                        ImageRes.drawBackground(1, screenGraphics, 0, curtainHeight, 0);
                        ImageRes.drawSprite(1, 0, 0, width, height, 3, 0, 320 - curtainHeight, 36);
                    }
                    Fighter.updateStats();
                    break;
                }

                case 67: {
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    String[] modes = {"教学模式", "剧情模式", "乱斗模式", "挑战模式"};
                    // The targets line up with modes. modeIndex is static, so the cursor stays
                    // where it was when this menu is entered again.
                    int[] targets = {107, 129, 108, 124};
                    initBackdrop();
                    setPosition(backdrop, 120 - getDelay(), 160);
                    updateHeroSprite(0);
                    drawTitleBox((240 - subtitleImage.getWidth()) / 2, 75, 0, getDelay());
                    drawSlots(getDelay());
                    drawModeList(getDelay());
                    int shift = getDelay();
                    // Each row is 110 + modeIndex * (half the box height + 10) pixels down. The
                    // box image holds two frames stacked vertically.
                    drawClippedImage(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - shift,
                            110 + modeIndex * (chooseBoxImg.getHeight() / 2 + 10),
                            chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                    drawSelector((240 - chooseBoxImg.getWidth()) / 2 - 5 - shift,
                            110 + modeIndex * (chooseBoxImg.getHeight() / 2 + 10) - 5);
                    drawClippedImage(dialogImage, (240 - dialogImage.getWidth() / 2) / 2 - shift,
                            110 + modeIndex * (dialogImage.getHeight() / 4 + 13),
                            dialogImage.getWidth() / 2, dialogImage.getHeight() / 4, modeIndex, 1, 1);
                    advanceAnimIndex();
                    advanceDelay();
                    drawBottomBar(0);
                    if (isDone()) {
                        if (isDone() && isConfirmed()) {
                            resetSelection(0);
                            switch (lastCmd) {
                                case 0:
                                    // Only lastCmd 0 sets fightStarted. State 111 clears it again.
                                    fightStarted = true;
                                    pressKey(4, -1);
                                    resetListState();
                                    resetSelectionAll();
                                    initOptionList();
                                    setGameMode(1);
                                    changeScene(targets[modeIndex]);
                                    break;
                                case 1:
                                    changeScene(targets[modeIndex]);
                                    break;
                                case 2:
                                    pressKey(4, -1);
                                    autoBattle = false;
                                    resetSelectionAll();
                                    initOptionList();
                                    setGameMode(16);
                                    changeScene(targets[modeIndex]);
                                    break;
                                case 3:
                                    pressKey(4, -1);
                                    resetSelectionAll();
                                    initOptionList();
                                    goldDelta = 0;
                                    expDelta = 0;
                                    lastKey = 0;
                                    setGameMode(64);
                                    changeScene(targets[modeIndex]);
                                    break;
                                case 4:
                                    pressKey(1, -1);
                                    modeIndex = 0;
                                    setResultCode(-1);
                                    changeScene(7);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Up and down wrap over the four modes.
                        if (isKeyDown(65)) {
                            resetAnimIndex();
                            if (--modeIndex < 0) {
                                modeIndex = modes.length - 1;
                            }
                        } else if (isKeyDown(4098)) {
                            resetAnimIndex();
                            if (++modeIndex > modes.length - 1) {
                                modeIndex = 0;
                            }
                        } else if (isKeyDown(131072)) {
                            setResultCode(4);
                            setScrollMode(1);
                            setMode(1);
                            advanceStage();
                        } else if (isKeyDown(1114624)) {
                            if (modeIndex == 0) {
                                setMode(0);
                                advanceStage();
                                setScrollMode(0);
                                resetScrollSpeed();
                                setResultCode(0);
                            } else if (modeIndex == 1) {
                                setMode(0);
                                advanceStage();
                                setResultCode(1);
                            } else if (modeIndex == 2) {
                                setMode(0);
                                advanceStage();
                                setScrollMode(0);
                                resetScrollSpeed();
                                setResultCode(2);
                            } else if (modeIndex == 3 && Inventory.isFeatureOn()) {
                                setMode(0);
                                advanceStage();
                                setResultCode(3);
                            }
                        }
                    }
                    break;
                }

                case 71:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("格斗模式", 0, 0, 0);
                    screenGraphics.drawString("战备", 0, 20, 0);
                    screenGraphics.drawString("1 状态", 0, 40, 0);
                    screenGraphics.drawString("2 背包", 0, 60, 0);
                    screenGraphics.drawString("3 装备", 0, 80, 0);
                    screenGraphics.drawString("4 商店", 0, 100, 0);
                    screenGraphics.drawString("5 合成", 0, 120, 0);
                    screenGraphics.drawString("0 进入游戏", 0, 140, 0);
                    updateTabMenu();
                    break;

                case 72:
                    drawPanel(screenGraphics, 0, false);
                    break;

                case 76:
                    drawResultScreen();
                    break;

                case 81:
                case 92:
                case 93:
                case 96:
                    prepareMenu();
                    // The font file is loaded only while frameSets is still null.
                    if (frameSets == null) {
                        loadFontFile("/menufont.bin");
                    }
                    break;

                case 99:
                    Fighter.initState();
                    tickSprites();
                    changeScene(123);
                    break;

                case 100:
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    // splashDelays holds per-frame vertical offsets, so the centre image bobs as
                    // splashIndex cycles.
                    screenGraphics.drawImage(splashCenter, (240 - splashCenter.getWidth()) / 2,
                            160 - splashCenter.getHeight() - 15 + splashDelays[splashIndex], splashAnchor);
                    drawImageRegion(splashLeft, 0, 0, splashLeft.getWidth(), splashLeft.getHeight(), 0,
                            (240 - splashLeft.getWidth()) / 2, 166, 0);
                    drawImageRegion(splashLeft, 0, 0, splashLeft.getWidth() / 6, splashLeft.getHeight(), 0, 5,
                            320 - splashLeft.getHeight() - 5, 0);
                    drawImageRegion(splashLeft, splashLeft.getWidth() / 6, 0, splashLeft.getWidth() / 6,
                            splashLeft.getHeight(), 0, 240 - splashLeft.getWidth() / 6 - 5,
                            320 - splashLeft.getHeight() - 5, 0);
                    ++splashIndex;
                    if (splashIndex > splashDelays.length - 1) {
                        splashIndex = 0;
                    }
                    // The splash images are dropped before leaving, and sceneId records which key
                    // was used.
                    if (isKeyDown(65536)) {
                        sceneId = 5;
                        splashLeft = null;
                        splashCenter = null;
                        fadeAlpha = 0;
                        changeScene(122);
                        break;
                    }
                    if (isKeyDown(131072)) {
                        sceneId = 0;
                        splashLeft = null;
                        splashCenter = null;
                        fadeAlpha = 0;
                        changeScene(122);
                    }
                    break;

                case 102:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    paintTradeScreen();
                    // & binds tighter than |, so the back bit always leaves. Bit 1 only leaves
                    // when not browsing.
                    if (isKeyDown(131072) | isKeyDown(1) && !browsing) {
                        changeScene(71);
                        saveDone = false;
                        browsing = false;
                        creditsFlag = false;
                        browseMode = false;
                    }
                    break;

                case 103:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    paintDetailScreen();
                    if (isKeyDown(131072) | isKeyDown(1) && !hasMenuA) {
                        changeScene(71);
                        hasMenuA = false;
                        extraFlag = false;
                        browsing = false;
                    }
                    break;

                case 104:
                    drawEquipMenu(screenGraphics);
                    break;

                case 105:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    drawShopScreen();
                    if (isKeyDown(131072) | isKeyDown(1) && !inputActive) {
                        changeScene(71);
                        hasMenuA = false;
                    }
                    break;

                case 107:
                case 108:
                    renderMenu();
                    break;

                case 109:
                    paintTutorialMenu(screenGraphics);
                    break;

                case 110: {
                    clearScreen();
                    // Tutorial hint machine. In the loaded phase the player must press the keys of
                    // data[state] in order, and flags[state] is the next index. In the dirty phase
                    // the text at limits[state] shows until a confirm key is pressed.
                    StageData hint = battleData;
                    int textId = 0;
                    if (hint.loaded) {
                        textId = hint.ids[hint.state];
                    } else if (hint.dirty) {
                        textId = hint.limits[hint.state];
                    }
                    // With both flags false there is nothing to show, and the screen stays
                    // cleared.
                    if (!hint.loaded && !hint.dirty) {
                        break;
                    }
                    // A text id of -1 means no text for this step.
                    if (textId != -1) {
                        drawTextBox(spriteData[textId], screenGraphics, 0, 0, hint.centerX, 15, 0, 16777215);
                    }
                    byte step = hint.state;
                    // Each data entry is a bit number. For example a value of 4 needs the key bit
                    // 16. data[step] must not be empty, because this index is read in both phases.
                    int keyMask = 1 << hint.data[step][hint.flags[step]];
                    if (hint.loaded) {
                        if (isKeyDown(keyMask)) {
                            hint.flags[step]++;
                            if (hint.flags[step] > hint.data[step].length - 1) {
                                hint.flags[step] = 0;
                                hint.loaded = false;
                                hint.dirty = true;
                                // A limits value of -1 means no follow-up text, so the machine
                                // goes straight to the next step. After the last step it wraps to
                                // 0 with both phases off.
                                if (hint.limits[hint.state] == -1) {
                                    hint.state++;
                                    hint.dirty = false;
                                    hint.loaded = true;
                                    if (hint.state > hint.count - 1) {
                                        hint.state = 0;
                                        hint.loaded = false;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    if (hint.dirty && isKeyDown(1049088)) {
                        hint.state++;
                        hint.dirty = false;
                        hint.loaded = true;
                        if (hint.state > hint.count - 1) {
                            hint.state = 0;
                            hint.loaded = false;
                        }
                    }
                    break;
                }

                case 111:
                    fightStarted = false;
                    releaseAllImages();
                    changeScene(9);
                    break;

                case 113:
                    tickSprites();
                    drawWorld(g);
                    drawHud();
                    updateStageEnd();
                    if (!hasMessage) {
                        curtainHeight = 0;
                        tickCount = 0;
                        changeScene(114);
                    }
                    break;

                case 114:
                    drawWorld(g);
                    drawHud();
                    updateStageEnd();
                    // The bars grow by 15 + 2 * tickCount per frame, and tickCount restarts from 0
                    // in state 113. That gives heights of 17, 36, 57, 80, 105, 132, 161, so they
                    // cover the 320-pixel screen and the check passes on the eighth frame.
                    if (curtainHeight > 160) {
                        int records = PaymentMenu.getInstance().loadRecords(0);
                        // The payment screen is offered only in that exact combination and when
                        // the record count at 0 is not zero. Otherwise the stage ends directly.
                        if (GameState.soundEnabled && bonusCount == 1 && animFrame2 == 1 && records != 0) {
                            PaymentMenu.getInstance().selectPlan(0);
                            changeScene(133);
                        } else {
                            leaveStage(false);
                        }
                    } else {
                        curtainHeight += 15 + (tickCount << 1);
                    }
                    drawTransitionBars();
                    break;

                case 115:
                    updateInGame();
                    break;

                case 116:
                    drawScreen();
                    break;

                case 119:
                    clearScreen();
                    initBackdrop();
                    drawTiledBackground(0, 0);
                    setPosition(backdrop, 120, 160);
                    updateHeroSprite(1);
                    setScrollSpeedIndex(getScrollSpeed());
                    drawTiled(activateBackImg, 44, 110, 150, getDelay());
                    drawTiled(buttonImage, 55, 220, 50, getDelay());
                    drawTiled(buttonImage, 135, 220, 50, getDelay());
                    drawClippedImage(arrowImage, 70, 223, arrowImage.getWidth(), arrowImage.getHeight() / 2, 0, 1, 0);
                    drawClippedImage(arrowImage, 150, 223, arrowImage.getWidth(), arrowImage.getHeight() / 2, 1, 1, 0);
                    drawTextBox(spriteData[96], screenGraphics, 50, 115, 140, 15, 0, 65280);
                    drawTitleBox((240 - subtitleImage.getWidth()) / 2, 75, 4, getDelay());
                    break;

                case 120: {
                    clearScreen();
                    initBackdrop();
                    setPosition(backdrop, 120, 160);
                    updateHeroSprite(0);
                    if (!confirmMode) {
                        drawTiled(heroStatusBackImg, 42, 90, 155, getDelay());
                        drawBackground();
                        drawListItems();
                        drawImageRegion(arrowImage3, 0, 0, arrowImage3.getWidth(), arrowImage3.getHeight(), 7,
                                (240 - arrowImage3.getWidth()) / 2, 250 + flashFrame, 20);
                        // flashFrame cycles 0, 1, 2, 3, moving the arrow down by up to 3 pixels.
                        if (flashFrame < 4) {
                            ++flashFrame;
                            if (flashFrame >= 4) {
                                flashFrame = 0;
                            }
                        }
                    } else {
                        drawTiled(heroStatusBackImg, 42, 90, 155, getDelay());
                        int timeLimit = findStageById(getSelectedIndex()).getTimeLimit();
                        drawTextBox(spriteData[198 + (timeLimit << 1)], screenGraphics, 47, 98, ((Image) null).getWidth(), 20, 0, 0);
                        drawTextBox(spriteData[191], screenGraphics, 47, 153, ((Image) null).getWidth(), 20, 0, 16711680);
                        drawTextBox(spriteData[192], screenGraphics, 47, 173, ((Image) null).getWidth(), 20, 0, 16711680);
                        drawTextBox(spriteData[193], screenGraphics, 47, 193, ((Image) null).getWidth(), 20, 0, 16711680);
                        Spawner stage = findStageById(getSelectedIndex());
                        drawNumber(goldIcon, stage.getValue(), 97, 193, 1, 0, screenGraphics);
                    }

                    drawBottomBar(0);
                    if (confirmMode) {
                        if (isKeyDown(1048576)) {
                            changeScene(107);
                            break;
                        }
                        if (isKeyDown(65536)) {
                            changeScene(107);
                            confirmMode = false;
                            break;
                        }
                        if (isKeyDown(131072)) {
                            confirmMode = false;
                        }
                        break;
                    }
                    // headerCursor stays in 0..2, and the list is rebuilt for page headerCursor +
                    // 1, so pages 1 to 3. Nothing is rebuilt when the cursor is already at an end.
                    if (isKeyDown(260)) {
                        --headerCursor;
                        if (headerCursor < 0) {
                            headerCursor = 0;
                            break;
                        }
                        buildStageNameList(headerCursor + 1);
                        break;
                    }
                    if (isKeyDown(1032)) {
                        ++headerCursor;
                        if (headerCursor > 2) {
                            headerCursor = 2;
                            break;
                        }
                        buildStageNameList(headerCursor + 1);
                        break;
                    }
                    // listCursor is the visible row, 0..4. Past the first or last row the list
                    // scrolls through listOffset instead.
                    if (isKeyDown(65)) {
                        --listCursor;
                        if (listCursor < 0) {
                            listCursor = 0;
                            --listOffset;
                            if (listOffset < 0) {
                                listOffset = 0;
                            }
                        }
                        break;
                    }
                    if (isKeyDown(4098)) {
                        ++listCursor;
                        if (listCursor > 4) {
                            listCursor = 4;
                            int maxOffset;
                            // Up to five rows fit, so with 8 items maxOffset is 3. With five or
                            // fewer it is 0.
                            if ((maxOffset = listItems.size() - 5) < 0) {
                                maxOffset = 0;
                            }
                            ++listOffset;
                            if (listOffset > maxOffset) {
                                listOffset = maxOffset;
                            }
                        }
                        break;
                    }
                    if (!isKeyDown(1048576)) {
                        if (isKeyDown(65536)) {
                            // The absolute index listCursor + listOffset must be below the list
                            // size. The same index is used into stages, so stages must follow the
                            // list order.
                            if (listCursor + listOffset < listItems.size()
                                    && stages[listCursor + listOffset].getSpeed() == -1) {
                                confirmMode = true;
                            }
                        } else if (isKeyDown(131072)) {
                            changeScene(67);
                            confirmMode = false;
                        }
                    }
                    break;
                }

                case 121:
                    clearScreen();
                    updateAnimation();
                    resetResultTimer();
                    // Loading is spread over frames 20, 30, 50 and 100 so the loading animation
                    // keeps drawing between batches. loadStep rises once per frame.
                    if (loadStep == 20) {
                        resetSelectionAll();
                        cloudOffsetC = -cloudWidth;
                        cloudOffsetD = cloudWidth;
                        cloudOffsetA = 0;
                        cloudOffsetB = 0;
                        moveOffsetC = -moveCloudWidth;
                        moveOffsetD = moveCloudWidth;
                        moveOffsetA = 0;
                        moveOffsetB = 0;
                        prepareMenu();
                    } else if (loadStep == 30) {
                        loadFontFile("/menufont.bin");
                        loadImages2();
                    } else if (loadStep == 50) {
                        loadImages();
                    } else if (loadStep == 100) {
                        pressKey(1, -1);
                        if (isLoading) {
                            hud.showMessage(2, (byte) 0);
                            isLoading = false;
                        }
                        changeScene(67);
                    }
                    ++loadStep;
                    break;

                case 122:
                    clearScreen();
                    updateAnimation();
                    resetResultTimer();
                    // Same frame-spread loading as state 121. The logo animations are built at
                    // step 70, and the title lights load when step 100 leaves for state 126.
                    if (loadStep == 20) {
                        loadImages();
                    } else if (loadStep == 22) {
                        ImageRes.loadImage(1);
                    } else if (loadStep == 50) {
                        loadImages2();
                    } else if (loadStep == 70) {
                        logoAnim = new Animation();
                        logoAnim2 = new Animation();
                        logoAnim.load("logo.bin", ".img");
                        logoAnim.reset();
                        logoAnim2.load("logo2.bin", ".img");
                        logoAnim2.reset();
                    } else if (loadStep == 100) {
                        changeScene(126);
                        pressKey(0, -1);
                        titleLights = new Image[2];
                        titleLights[0] = loadImageFile("/titleLight.img");
                        titleLights[1] = loadImageFile("/light1.img");
                    }
                    ++loadStep;
                    break;

                case 124: {
                    clearScreen();
                    initBackdrop();
                    setPosition(backdrop, 120 - getDelay(), 160);
                    updateHeroSprite(0);
                    screenGraphics.drawImage(subtitleImage, (240 - subtitleImage.getWidth()) / 2 - getDelay(), 75, 20);
                    int shift = getDelay();
                    drawClippedImage(headerImage, (240 - headerImage.getWidth()) / 2 - shift, 80,
                            headerImage.getWidth(), headerImage.getHeight() / 6, 5, 1, 0);
                    drawTiled(footerImage, 44, 115, 150, getDelay());
                    drawPanelBox(50, 120, 138, 120, 5578513, screenGraphics, getDelay());
                    // The list is clipped to barHeight rows. The full clip is restored before the
                    // buttons are drawn.
                    screenGraphics.setClip(listX - getDelay(), clipY, clipWidth + 20, barHeight);
                    contentEnd = drawRowIcons(listX, clipY - listScroll, getDelay());
                    screenGraphics.setClip(0, 0, 240, 320);
                    drawTiled(buttonImage, 55, 220, 50, getDelay());
                    drawTiled(buttonImage, 135, 220, 50, getDelay());
                    drawClippedImage(arrowImage, 70 - getDelay(), 223, arrowImage.getWidth(), arrowImage.getHeight() / 2, 0, 1, 0);
                    drawClippedImage(arrowImage, 150 - getDelay(), 223, arrowImage.getWidth(), arrowImage.getHeight() / 2, 1, 1, 0);
                    // The arrows only show when the content runs past the visible bar.
                    if (contentEnd > clipY + barHeight) {
                        drawScrollArrows(getDelay());
                    }
                    advanceDelay();
                    if (isDone() && isConfirmed()) {
                        resetSelection(0);
                        switch (lastCmd) {
                            case 0:
                                pressKey(1, -1);
                                changeScene(67);
                                break;
                            case 1:
                                changeScene(108);
                                setResultCode(-1);
                                break;
                            default:
                                break;
                        }
                    }
                    if (isKeyDown(65)) {
                        // Scrolling up stops at 0. Scrolling down only moves while content still
                        // extends below clipY + clipHeight.
                        listScroll -= columnStep;
                        if (listScroll < 0) {
                            listScroll = 0;
                        }
                        break;
                    }
                    if (isKeyDown(4098)) {
                        if (contentEnd > clipY + clipHeight) {
                            listScroll += columnStep;
                        }
                        break;
                    }
                    if (isKeyDown(131072)) {
                        lastDirection = -1;
                        listScroll = 0;
                        setMode(1);
                        advanceStage();
                        setResultCode(0);
                        break;
                    }
                    // This entry costs 100 score. With less, message 6 is shown and the state does
                    // not change.
                    if (isKeyDown(1114112)) {
                        if (player.getScore() >= 100) {
                            player.deductScore(100);
                            setMode(0);
                            advanceStage();
                            setResultCode(1);
                        } else {
                            hud.showMessage(6, (byte) 2);
                        }
                    }
                    break;
                }

                case 125:
                    drawPanel(screenGraphics, 158, true);
                    break;

                case 126:
                    updateSelectEffect();
                    break;

                case 127:
                    drawWorld(g);
                    drawHud();
                    // The bars shrink by 15 per frame and leave only after going below zero. For
                    // example, from 160 that takes 12 frames.
                    if (curtainHeight < 0) {
                        changeScene(113);
                    } else {
                        curtainHeight -= 15;
                    }
                    drawTransitionBars();
                    break;

                case 128:
                    drawWorld(g);
                    drawHud();
                    if (curtainHeight < 0) {
                        changeScene(113);
                    } else {
                        curtainHeight -= 15;
                    }
                    drawTransitionBars();
                    break;

                case 129:
                    handleMainMenu();
                    break;

                case 130:
                    screenGraphics.setColor(263428);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(fadeImage, 120, 160, 33);
                    // fadeTimer is a byte. The image stays for 21 frames and is dropped before the
                    // splash state.
                    ++fadeTimer;
                    if (fadeTimer > 20) {
                        fadeImage = null;
                        changeScene(100);
                    }
                    break;

                case 131:
                    drawMainMenu2();
                    if (!isKeyDown(65536)) {
                    }
                    break;

                case 132:
                    drawMainMenu2();
                    break;

                case 133:
                    // While the payment menu is visible it owns the whole frame. The return also
                    // skips the HUD and the soft-key release below.
                    if (PaymentMenu.getInstance().getVisible()) {
                        PaymentMenu.getInstance().paint();
                        if (PaymentMenu.getInstance().exitRequested) {
                            PaymentMenu.getInstance().setVisible(false);
                            // Leaving the payment menu costs one hold in mode 4, just like the
                            // back key in state 66, and resets the mode cursor.
                            if (hasFlag(4) && --holdCount < 0) {
                                holdCount = 0;
                            }
                            resetStage();
                            modeIndex = 0;
                            PaymentMenu.getInstance().exitRequested = false;
                        }
                        return;
                    }
                    // After a completed payment the flag is consumed, so this branch runs only
                    // once per payment.
                    if (PaymentMenu.getSentFlag()) {
                        Inventory.modeFlag = 1;
                        if (hasFlag(4)) {
                            player.dirty = true;
                        }
                        player.save();
                        leaveStage(false);
                        PaymentMenu.setSentFlag(false);
                        return;
                    }
                    break;

                case 134:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    break;

                case 135:
                    if (PaymentMenu.getInstance().getVisible()) {
                        PaymentMenu.getInstance().paint();
                        if (!PaymentMenu.getInstance().getVisible()) {
                            transitionImage = null;
                            fadeImage = null;
                            changeScene(100);
                        }
                        break;
                    }
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(null, 120, 160, 3);
                    ++fadeTimer;
                    if (fadeTimer > 20) {
                        transitionImage = null;
                        // fadeTimer is reset here because state 130 counts it up again from 0.
                        fadeTimer = 0;
                        changeScene(130);
                    }
                    break;

                default:
                    break;
            }

            hud.drawScreen(screenGraphics);
            ++tickCount;
        } catch (Exception e) {
            // An exception only drops the rest of this frame. The soft-key release below still
            // runs.
            e.printStackTrace();
        }

        // Only reached when no state returned early. Reading one of these bits passes it to
        // keyReleased as codes -6 or -7, and the first one found wins.
        if (isKeyDown(65536)) {
            keyReleased(-6);
            return;
        }

        if (isKeyDown(131072)) {
            keyReleased(-7);
        }
    }
}
