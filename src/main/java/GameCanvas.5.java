import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs as a Runnable; most game and menu state is static, so every screen reads
 * and writes the same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = true;
    public static TextView textView;
    public static Level[] levels;
    static boolean inGame;
    private static String[] texts;
    static final byte[][] lookupTables;
    static int mode;
    public static ImageBank[] sprites;
    static SpriteSheet[] sheets;
    private static int[] counters;
    static byte[][][] frameData;
    static int cameraX;
    static int cameraY;
    static Fighter player;
    static int viewOffsetX;
    static int viewOffsetY;
    static int[] keyStates;
    static int frameCount;
    static int tick;
    public static int score;
    static Image[] portraits;
    static int normalMusic;
    static int specialMusic;
    static boolean[] unlocked;
    static int levelIndex;
    static int roundIndex;
    static short mapX;
    static short mapY;
    static short mapWidth;
    static short mapHeight;
    static boolean mapLoaded;
    static int mapId;
    static boolean[] triggered;
    static int spawnCount;
    static int spawnTimer;
    static int spawnIndex;
    static boolean bossActive;
    static boolean bossDead;
    static short[][] spawnTable;
    static short[][] pathTable;
    static byte difficulty;
    static int timeLeft;
    static boolean timerRunning;
    static boolean[] skillFlags;
    static int gold;
    static short experience;
    static boolean autoSave;
    static int state;
    static Graphics offscreen;
    private static Fighter dialogActor;
    static byte pageCount;
    static byte pageIndex;
    private static byte lastSpeaker;
    private static int waitFrames;
    private static boolean waiting;
    private static int returnState;
    private Image pauseChooseImg;
    private int pauseCursor;
    private Image backImg;
    private boolean confirmExit;
    private boolean fromPauseMenu;
    private int cloudOffsetC;
    private int cloudOffsetA;
    private int cloudOffsetB;
    private int cloudOffsetD;
    private Image lowerCloudImg;
    private static int lowerCloudWidth;
    private static int panelOffset;
    private static int panelDirection;
    private Image activateBackImg;
    static Image mixingImg;
    private Image mixingBackImg;
    private int blinkTick;
    private Image pressKeyImg;
    private int mainMenuCursor;
    private Fighter backdrop;
    private Image yesNoImg;
    private Image chooseBoxImg;
    private Image titleBoxImg;
    private Image smallTitleImg;
    private Image tipBackImg;
    private Image cursorImg;
    private static byte[] cursorFrames;
    private static int cursorFrame;
    private Image mainMenuImg;
    private int slideX;
    private static int[][] slideTable;
    private int slideStep;
    private int slideKind;
    private boolean slideDone;
    private boolean slidingOut;
    /**
     * 0 selects slideTable rows 0 and 1; any other value selects rows 2 and 3.
     */
    private int slideSet;
    /**
     * Screen to open once the slide-out finishes: 0, 4 and 6 resume play, 1 to 3 open other
     * screens, 5 closes the exit prompt without a slide.
     */
    private int pendingAction;
    private static int menuTimer;
    static byte retryCount;
    private Image modeChangeImg;
    private Image upCloudImg;
    private Image downCloudImg;
    private int listCursor;
    private int tabIndex;
    private int listOffset;
    private Vector listItems;
    private static boolean listActive;
    private Image heroNameImg;
    private Image heroIconImg;
    private Image heroChooseBoxImg;
    private Image moveCloudImg;
    private static int moveCloudWidth;
    private Image cloudImg;
    private Image rezhanImg;
    private Image backgroundImg;
    private int moveOffsetC;
    private int moveOffsetA;
    private int moveOffsetB;
    private int moveOffsetD;
    private Image startGameImg;
    private Image startGameBackImg;
    private Image startTaskImg;
    private Image skipImg;
    private Image dramStartImg;
    private Image trainingModeImg;
    private Image settingChooseImg;
    private static int lineHeight;
    private int textWidth;
    private Image okImg;
    private Image returnImg;
    private Image arrowImg;
    private static int menuEntry;
    private Image boxDownImg;
    private Image titleChooseDownImg;
    private Image heroStatusBackImg;
    static Image numberImg;
    private static int textIndex;
    static byte[][][] textData;

    private void beginSlideOut() {
        if (slideDone) {
            startSlide(1);
            slidingOut = true;
        }
    }

    private void enterGame() {
        if (isGameMode(4)) {
            playMusic(5 + specialMusic, -1);
        } else if (isGameMode(1)) {
            playMusic(5 + normalMusic, -1);
        }
        running = true;
        setFocus(backdrop.target);
        setState(returnState);
    }

    // cmd[0]: 0 = line with speaker, 1 = text only, 2 = wait only
    static void runScriptLine(String line) {
        // Cleared on every line, so kinds 1 and 2 leave no dialog actor.
        dialogActor = null;
        short[] cmd = Script.parse(line);
        if (cmd[0] == 0) {
            Fighter.speaker = (byte) cmd[1];
            // A change of speaker creates the actor with action 0; the same speaker again uses
            // action 1 and sets the portrait position.
            if (lastSpeaker != Fighter.speaker) {
                // + binds tighter than <<, so x is (120 + viewOffsetX) << 8, a position scaled by
                // 256.
                dialogActor = Fighter.create(12, 0, 120 + viewOffsetX << 8, 48640, false);
                lastSpeaker = Fighter.speaker;
            } else {
                dialogActor = Fighter.create(12, 1, 120 + viewOffsetX << 8, 48640, false);
                if (cmd[3] == 0) {
                    Fighter.portraitX = 0;
                } else {
                    // Right-aligns the portrait on the 240-pixel-wide screen.
                    Fighter.portraitX = 240 - portraits[Fighter.speaker].getWidth();
                }
            }
            dialogActor.active = false;
            Fighter.portraitSide = cmd[3];
            textIndex = cmd[4];
            pageIndex = 0;
            pageCount = (byte) TextView.countPages(27 + textIndex, 0, 203, 60);
            startWait(cmd[5]);
            return;
        }
        if (cmd[0] == 1) {
            textIndex = cmd[4];
            textView.setText(27 + textIndex, (byte) 0);
            return;
        }
        if (cmd[0] == 2) {
            startWait(cmd[5]);
        }
    }

    /**
     * Ignored while a wait is already running or when frames is 0 or less.
     */
    static void startWait(int frames) {
        if (frames > 0 && !waiting) {
            // keep the wait an even number of frames
            if (frames % 2 != 0) {
                // For example 7 becomes 6, and 1 becomes 0.
                frames--;
            }
            waitFrames = frames;
            waiting = true;
        }
    }

    private void checkPauseKey() {
        // Resets the cursor to the top entry and starts the slide-in before the menu opens.
        if (isKeyPressed(131072)) {
            pauseCursor = 0;
            slideSet = 0;
            startSlide(0);
            openPauseMenu();
        }
    }

    private void openPauseMenu() {
        resetKeys();
        loadBackdrop();
        pauseSound();
        // Saved before the switch to state 11 so enterGame can go back to the screen that was
        // paused.
        returnState = state;
        setState(11);
    }

    private void drawBackTiles(int x, int y) {
        // 320 / height rounds down, so a partial last tile is not drawn; a 100-pixel tile gives 3
        // rows covering 300 pixels.
        for (int row = 0; row < 320 / backImg.getHeight(); row++) {
            offscreen.drawImage(backImg, 0, 0 + backImg.getHeight() * row, 0);
        }
    }

    private void loadBackdrop() {
        sheets[19].bank = sprites[19];
        backdrop = Fighter.create(19, 0, 0, 0, false);
    }

    private void paintPauseMenu() {
        fromPauseMenu = true;
        drawBackTiles(0, 0);
        drawActorAt(backdrop, 120 - slideX, 160);
        drawBackdrop(3);
        int offset = slideX;
        for (int i = 0; i < 5; i++) {
            drawFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset,
                    75 + i * (chooseBoxImg.getHeight() / 2 + 5), chooseBoxImg.getWidth(),
                    chooseBoxImg.getHeight() / 2, 0, 1, 0);
            drawFrame(pauseChooseImg, (240 - pauseChooseImg.getWidth() / 2) / 2 - offset,
                    75 + i * (pauseChooseImg.getHeight() / 5 + 8), pauseChooseImg.getWidth() / 2,
                    pauseChooseImg.getHeight() / 5, i, 1, 0);
        }
        // highlighted entry
        drawFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset,
                75 + pauseCursor * (chooseBoxImg.getHeight() / 2 + 5), chooseBoxImg.getWidth(),
                chooseBoxImg.getHeight() / 2, 1, 1, 0);
        drawCursor((240 - chooseBoxImg.getWidth()) / 2 - 5 - offset,
                75 + pauseCursor * (chooseBoxImg.getHeight() / 2 + 5) - 5);
        drawFrame(pauseChooseImg, (240 - pauseChooseImg.getWidth() / 2) / 2 - offset,
                75 + pauseCursor * (pauseChooseImg.getHeight() / 5 + 8), pauseChooseImg.getWidth() / 2,
                pauseChooseImg.getHeight() / 5, pauseCursor, 1, 1);
        nextCursorFrame();
        drawSoftKeys(0);
        stepSlide();
        // Input is ignored until the current slide has run through its whole table.
        if (!slideDone) {
            return;
        }
        if (slidingOut) {
            // Every other action slides the next screen in from table 0; action 5 only closes the
            // exit prompt.
            if (pendingAction != 5) {
                startSlide(0);
            }
            switch (pendingAction) {
                case 0:
                    enterGame();
                    break;
                case 1:
                    fromPauseMenu = true;
                    setState(71);
                    break;
                case 2:
                    fromPauseMenu = true;
                    setState(22);
                    break;
                case 3:
                    fromPauseMenu = true;
                    setState(18);
                    break;
                case 4:
                    enterGame();
                    break;
                case 6:
                    enterGame();
                    break;
                default:
                    break;
            }
        }
        if (confirmExit) {
            drawActorAt(backdrop, 120, 160);
            drawBackdrop(4);
            drawText(textData[121], offscreen, 120, 154, 240, 15, 2, 5251090);
            if (isKeyPressed(65536)) {
                // && short-circuits, so retryCount only goes down in mode 4, and it is clamped at
                // 0.
                if (isGameMode(4) && --retryCount < 0) {
                    retryCount = 0;
                }
                quitToTitle();
                menuTimer = 0;
                return;
            }
            if (isKeyPressed(131072)) {
                confirmExit = false;
                pendingAction = 5;
            }
        } else if (isKeyPressed(65)) {
            // up
            cursorFrame = 0;
            pauseCursor--;
            // The cursor wraps over the five entries, 0 to 4, in both directions.
            if (pauseCursor < 0) {
                pauseCursor = 4;
            }
        } else if (isKeyPressed(4098)) {
            // down
            cursorFrame = 0;
            pauseCursor++;
            if (pauseCursor > 4) {
                pauseCursor = 0;
            }
        } else if (isKeyPressed(1114624)) {
            // select
            if (pauseCursor == 0) {
                slideSet = 1;
                beginSlideOut();
                pendingAction = 0;
            } else if (pauseCursor == 1) {
                fromPauseMenu = true;
                menuEntry = 2;
                slideSet = 0;
                beginSlideOut();
                pendingAction = 1;
            } else if (pauseCursor == 2) {
                slideSet = 0;
                beginSlideOut();
                pendingAction = 2;
            } else if (pauseCursor == 3) {
                slideSet = 0;
                beginSlideOut();
                pendingAction = 3;
            } else if (pauseCursor == 4) {
                fromPauseMenu = false;
                // Exit opens a confirmation prompt in place instead of sliding out.
                confirmExit = true;
                pendingAction = 4;
            }
        } else if (isKeyPressed(131072)) {
            // back
            resumeSound();
            slideSet = 1;
            beginSlideOut();
            pendingAction = 6;
        }
    }

    private void releaseMenu() {
        releaseCache();
    }

    private static int getPanelOffset() {
        return panelOffset;
    }

    private static void setPanelDirection(int direction) {
        panelDirection = direction;
    }

    private static void resetPanelOffset() {
        panelOffset = 79;
    }

    /**
     * Each cloud layer is drawn twice, one image width apart, so one copy covers the gap the other
     * leaves while it wraps. shift pushes the top layers up and the bottom layers down.
     */
    private void drawClouds(int shift) {
        offscreen.drawImage(lowerCloudImg, cloudOffsetA, 320 - lowerCloudImg.getHeight() + 40 + shift, 20);
        offscreen.drawImage(lowerCloudImg, cloudOffsetB, 320 - lowerCloudImg.getHeight() + 40 + shift, 20);
        drawRegion(lowerCloudImg, 0, 0, lowerCloudImg.getWidth(), lowerCloudImg.getHeight(), 1, cloudOffsetC,
                -40 - shift, 20);
        drawRegion(lowerCloudImg, 0, 0, lowerCloudImg.getWidth(), lowerCloudImg.getHeight(), 1, cloudOffsetD,
                -40 - shift, 20);
        // The lower layer moves 1 pixel per frame; A and B run from -width to width - 1 and stay
        // one width apart because loadMenuImages starts B at -width.
        cloudOffsetA++;
        if (cloudOffsetA > lowerCloudWidth - 1) {
            cloudOffsetA = -lowerCloudWidth;
        }
        cloudOffsetB++;
        if (cloudOffsetB > lowerCloudWidth - 1) {
            cloudOffsetB = -lowerCloudWidth;
        }
        cloudOffsetC--;
        if (cloudOffsetC < -lowerCloudWidth + 1) {
            cloudOffsetC = lowerCloudWidth;
        }
        cloudOffsetD--;
        if (cloudOffsetD < -lowerCloudWidth + 1) {
            cloudOffsetD = lowerCloudWidth;
        }
        offscreen.drawImage(moveCloudImg, moveOffsetA, 320 - moveCloudImg.getHeight() + 30 + shift, 20);
        offscreen.drawImage(moveCloudImg, moveOffsetB, 320 - moveCloudImg.getHeight() + 30 + shift, 20);
        drawRegion(moveCloudImg, 0, 0, moveCloudImg.getWidth(), moveCloudImg.getHeight(), 1, moveOffsetC,
                -30 - shift, 20);
        drawRegion(moveCloudImg, 0, 0, moveCloudImg.getWidth(), moveCloudImg.getHeight(), 1, moveOffsetD,
                -30 - shift, 20);
        // This layer moves 2 pixels per frame, twice as fast as the lower one.
        moveOffsetA += 2;
        if (moveOffsetA > moveCloudWidth - 2) {
            moveOffsetA = -moveCloudWidth;
        }
        moveOffsetB += 2;
        if (moveOffsetB > moveCloudWidth - 2) {
            moveOffsetB = -moveCloudWidth;
        }
        moveOffsetC -= 2;
        if (moveOffsetC < -moveCloudWidth + 2) {
            moveOffsetC = moveCloudWidth;
        }
        moveOffsetD -= 2;
        if (moveOffsetD < -moveCloudWidth + 2) {
            moveOffsetD = moveCloudWidth;
        }
        // The panel moves 10 pixels per frame between 79 and -1: eight steps down from 79 end at
        // -1, and eight steps up from -1 end at 79.
        switch (panelDirection) {
            case 0:
                if (panelOffset > 0) {
                    panelOffset -= 10;
                }
                break;
            case 1:
                if (panelOffset < 79) {
                    panelOffset += 10;
                }
                break;
            default:
                break;
        }
    }

    // blinking prompt: hidden three frames out of six
    private void drawPressKey() {
        blinkTick++;
        // Drawn when blinkTick % 6 is 3, 4 or 5.
        if (blinkTick % 6 != 0 && blinkTick % 6 != 1 && blinkTick % 6 != 2) {
            // Resets the full 240 x 320 clip, which drawStrip leaves narrowed.
            offscreen.setClip(0, 0, 240, 320);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the image is centred on x = 120.
            offscreen.drawImage(pressKeyImg, 120, 283, 17);
        }
    }

    /**
     * Wraps to 1, not 0, so frame 0 shows only after resetCursorFrame or a cursor move.
     */
    private static void nextCursorFrame() {
        if (++cursorFrame >= cursorFrames.length) {
            cursorFrame = 1;
        }
    }

    private static void resetCursorFrame() {
        cursorFrame = 0;
    }

    private void drawCursorFrame(int x, int y, int frame) {
        // Frames are 36-pixel bands stacked vertically in one image; frame 2 starts 72 pixels
        // down.
        drawStrip(cursorImg, x, y, cursorImg.getWidth(), 36, 0, frame * 36);
    }

    private void drawCursor(int x, int y) {
        // Frame 1 is always drawn first as a base, with the animated frame on top.
        drawCursorFrame(x, y, 1);
        drawCursorFrame(x, y, cursorFrames[cursorFrame]);
    }

    private void loadMenuImages() {
        // The pause menu images are kept between calls and only loaded the first time.
        if (pauseChooseImg == null) {
            pauseChooseImg = loadImage("/pausechoose.img");
        }
        if (chooseBoxImg == null) {
            chooseBoxImg = loadImage("/choosebox.img");
        }
        upCloudImg = loadImage("/upCloud.img");
        downCloudImg = loadImage("/downCloud.img");
        boxDownImg = loadImage("/boxdown.img");
        if (fromPauseMenu) {
            // Cursor 2 and 3 load only what those screens use; cursor 4, the exit to the title,
            // reloads the full main-menu set.
            if (pauseCursor == 2) {
                tipBackImg = loadImage("/tipBack.img");
                titleBoxImg = loadImage("/titlebox.img");
                smallTitleImg = loadImage("/smalltitle.img");
                loadImage("/helpchoose.img");
                yesNoImg = loadImage("/isokorno.img");
                backgroundImg = loadImage("/background1.img");
                upCloudImg = loadImage("/upCloud.img");
                downCloudImg = loadImage("/downCloud.img");
                arrowImg = loadImage("/arrow.img");
                return;
            }
            if (pauseCursor == 3) {
                tipBackImg = loadImage("/tipBack.img");
                titleBoxImg = loadImage("/titlebox.img");
                smallTitleImg = loadImage("/smalltitle.img");
                settingChooseImg = loadImage("/setchoose.img");
                yesNoImg = loadImage("/isokorno.img");
                backgroundImg = loadImage("/background1.img");
                upCloudImg = loadImage("/upCloud.img");
                downCloudImg = loadImage("/downCloud.img");
                arrowImg = loadImage("/arrow.img");
                return;
            }
            if (pauseCursor == 4) {
                loadHeroImages();
                try {
                    loadSprite(19, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tipBackImg = loadImage("/tipBack.img");
                titleBoxImg = loadImage("/titlebox.img");
                smallTitleImg = loadImage("/smalltitle.img");
                yesNoImg = loadImage("/isokorno.img");
                chooseBoxImg = loadImage("/choosebox.img");
                numberImg = loadImage("/Num01.img");
                backgroundImg = loadImage("/background1.img");
                upCloudImg = loadImage("/upCloud.img");
                downCloudImg = loadImage("/downCloud.img");
                loadImage("/aboutchoose.img");
                loadImage("/helpchoose.img");
                settingChooseImg = loadImage("/setchoose.img");
                trainingModeImg = loadImage("/tranningmodechoose.img");
                activateBackImg = loadImage("/activateBack.img");
                mixingImg = loadImage("/isMixing.img");
                mixingBackImg = loadImage("/isMixingBack.img");
                skipImg = loadImage("/tiaoguo.img");
                backImg = loadImage("/back.img");
                arrowImg = loadImage("/arrow.img");
                mainMenuImg = loadImage("/mainMenu.img");
                lowerCloudImg = loadImage("/movecloud2.img");
                moveCloudImg = loadImage("/moveCloud.img");
                moveCloudWidth = moveCloudImg.getWidth();
                lowerCloudWidth = lowerCloudImg.getWidth();
                // Second copies of each cloud layer start one width off the screen, on either
                // side.
                moveOffsetB = -moveCloudWidth;
                moveOffsetD = moveCloudWidth;
                sheets[19].bank = sprites[19];
                backdrop = Fighter.create(19, 0, 0, 0, false);
                cloudOffsetB = -lowerCloudWidth;
                cloudOffsetD = lowerCloudWidth;
            }
        } else {
            loadHeroImages();
            try {
                loadSprite(19, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tipBackImg = loadImage("/tipBack.img");
            titleBoxImg = loadImage("/titlebox.img");
            smallTitleImg = loadImage("/smalltitle.img");
            yesNoImg = loadImage("/isokorno.img");
            chooseBoxImg = loadImage("/choosebox.img");
            numberImg = loadImage("/Num01.img");
            backgroundImg = loadImage("/background1.img");
            upCloudImg = loadImage("/upCloud.img");
            downCloudImg = loadImage("/downCloud.img");
            settingChooseImg = loadImage("/setchoose.img");
            activateBackImg = loadImage("/activateBack.img");
            mixingImg = loadImage("/isMixing.img");
            mixingBackImg = loadImage("/isMixingBack.img");
            skipImg = loadImage("/tiaoguo.img");
            backImg = loadImage("/back.img");
            arrowImg = loadImage("/arrow.img");
            mainMenuImg = loadImage("/mainMenu.img");
            lowerCloudImg = loadImage("/movecloud2.img");
            moveCloudImg = loadImage("/moveCloud.img");
            if (pauseChooseImg == null) {
                pauseChooseImg = loadImage("/pausechoose.img");
            }
            if (chooseBoxImg == null) {
                chooseBoxImg = loadImage("/choosebox.img");
            }
            moveCloudWidth = moveCloudImg.getWidth();
            lowerCloudWidth = lowerCloudImg.getWidth();
            moveOffsetB = -moveCloudWidth;
            moveOffsetD = moveCloudWidth;
            sheets[19].bank = sprites[19];
            backdrop = Fighter.create(19, 0, 0, 0, false);
            cloudOffsetB = -lowerCloudWidth;
            cloudOffsetD = lowerCloudWidth;
        }
    }

    /**
     * Only the main-menu-only images are dropped; the pause, box and background images stay
     * loaded.
     */
    private void releaseMenuImages() {
        activateBackImg = null;
        mixingBackImg = null;
        mainMenuImg = null;
        lowerCloudImg = null;
        moveCloudImg = null;
    }

    private void releaseAllMenuImages() {
        releaseMenuImages();
        releaseHeroImages();
    }

    private void drawBackdrop(int action) {
        backdrop.setAction(action, true);
        if (backdrop != null) {
            backdrop.paint(offscreen);
        }
    }

    private void drawMainMenu(int offset) {
        // The same layout as the pause menu, with rows 7 and 10 pixels apart instead of 5 and 8.
        for (int i = 0; i < 5; i++) {
            drawFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset,
                    80 + i * (chooseBoxImg.getHeight() / 2 + 7), chooseBoxImg.getWidth(),
                    chooseBoxImg.getHeight() / 2, 0, 1, 0);
            drawFrame(mainMenuImg, (240 - mainMenuImg.getWidth() / 2) / 2 - offset,
                    80 + i * (mainMenuImg.getHeight() / 5 + 10), mainMenuImg.getWidth() / 2,
                    mainMenuImg.getHeight() / 5, i, 1, 0);
        }
        drawFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset,
                80 + mainMenuCursor * (chooseBoxImg.getHeight() / 2 + 7), chooseBoxImg.getWidth(),
                chooseBoxImg.getHeight() / 2, 1, 1, 0);
        drawCursor((240 - cursorImg.getWidth()) / 2 - offset,
                80 + mainMenuCursor * (chooseBoxImg.getHeight() / 2 + 7) - 5);
        drawFrame(mainMenuImg, (240 - mainMenuImg.getWidth() / 2) / 2 - offset,
                80 + mainMenuCursor * (mainMenuImg.getHeight() / 10 * 2 / 2 + 10), mainMenuImg.getWidth() / 2,
                mainMenuImg.getHeight() / 5, mainMenuCursor, 1, 1);
        nextCursorFrame();
    }

    // draws the part of a vertical strip that lies offsetY pixels down, clipped to w x h
    private static void drawStrip(Image image, int x, int y, int w, int h, int unused, int offsetY) {
        if (image == null) {
            return;
        }
        offscreen.setClip(x, y, w, h);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        offscreen.drawImage(image, x, y - offsetY, 20);
    }

    private void startSlide(int kind) {
        this.slideKind = kind;
        // slideX starts at the first entry of the chosen row, where row = kind for set 0 and kind
        // + 2 otherwise.
        slideX = slideTable[slideSet == 0 ? this.slideKind : this.slideKind + 2][0];
        slideStep = 0;
        slideDone = false;
        slidingOut = false;
    }

    private void setPendingAction(int pendingAction) {
        this.pendingAction = pendingAction;
    }

    private void setSlideSet(int slideSet) {
        this.slideSet = slideSet;
    }

    private int getSlideX() {
        return slideX;
    }

    private boolean isSlideDone() {
        return slideDone;
    }

    private boolean isSlidingOut() {
        return slidingOut;
    }

    /**
     * Advances one table entry per call; a row of n entries takes n - 1 calls to reach its end,
     * and slideDone is set on the call after that.
     */
    private void stepSlide() {
        if (slideStep < slideTable[slideSet == 0 ? slideKind : slideKind + 2].length - 1) {
            slideStep++;
            slideX = slideTable[slideSet == 0 ? slideKind : slideKind + 2][slideStep];
            return;
        }
        slideDone = true;
    }

    private void loadHeroImages() {
        if (modeChangeImg == null) {
            modeChangeImg = loadImage("/modechange.img");
        }
        try {
            loadSprite(11, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (okImg == null) {
            okImg = loadImage("/ok.img");
        }
        if (returnImg == null) {
            returnImg = loadImage("/return.img");
        }
        heroNameImg = loadImage("/heroName.img");
        heroIconImg = loadImage("/heroIcon.img");
        heroChooseBoxImg = loadImage("/heroChooseBox.img");
        cloudImg = loadImage("/cloud.img");
        rezhanImg = loadImage("/rezhan.img");
        backgroundImg = loadImage("/background1.img");
        startGameImg = loadImage("/isStartGame.img");
        startTaskImg = loadImage("/isStartTask.img");
        dramStartImg = loadImage("/DramStart.img");
        startGameBackImg = loadImage("/isStartGameBack.img");
        heroStatusBackImg = loadImage("/heroStatusBack.img");
        titleChooseDownImg = loadImage("/titleChooseDown.img");
        sheets[11].bank = sprites[11];
    }

    private void drawModeLabels(int offset) {
        for (int i = 0; i < 4; i++) {
            drawFrame(modeChangeImg, (240 - modeChangeImg.getWidth() / 2) / 2 - offset,
                    110 + i * (modeChangeImg.getHeight() / 4 + 13), modeChangeImg.getWidth() / 2,
                    modeChangeImg.getHeight() / 4, i, 1, 0);
        }
    }

    private void drawModeBoxes(int offset) {
        for (int i = 0; i < 4; i++) {
            drawFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset,
                    110 + i * (chooseBoxImg.getHeight() / 2 + 10), chooseBoxImg.getWidth(),
                    chooseBoxImg.getHeight() / 2, 0, 1, 0);
        }
    }

    private void drawBackground() {
        offscreen.drawImage(backgroundImg, 0, 0, 20);
        offscreen.drawImage(upCloudImg, 0, 0, 20);
        offscreen.drawImage(downCloudImg, 0, 320 - downCloudImg.getHeight(), 20);
    }

    private void drawTitle(int x, int y, int frame, int offset) {
        offscreen.drawImage(titleBoxImg, x - offset, y, 20);
        drawFrame(smallTitleImg, (240 - smallTitleImg.getWidth()) / 2 - offset, y + 4, smallTitleImg.getWidth(),
                smallTitleImg.getHeight() / 6, frame, 1, 0);
    }

    /**
     * Draws textData[122] and textData[123] one below the other and returns the y just below the
     * second line.
     */
    private int drawTwoLines(int x, int y, int offset) {
        int lineY = y;
        for (int i = 0; i < 2; i++) {
            lineY = drawText(textData[i + 122], offscreen, x - offset, lineY, textWidth + 20, lineHeight, 0, 0)
                    + lineHeight;
        }
        return lineY;
    }

    private static void drawPanel(int x, int y, int w, int h, int color, Graphics graphics, int offset) {
        // 16560 is 138 * 120, one pixel for each point of the 138 x 120 block drawn below.
        int[] pixels = new int[16560];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 5578513;
        }
        graphics.drawRGB(pixels, 0, 138, 50 - offset, 120, 138, 120, true);
        graphics.setColor(5578513);
        graphics.drawRoundRect(49 - offset, 119, 139, 121, 10, 10);
        graphics.drawRoundRect(48 - offset, 118, 141, 123, 10, 10);
    }

    private void drawTaskList() {
        for (int i = 0; i < 5; i++) {
            drawFrame((Image) null, 47, 98 + i * (((Image) null).getHeight() / 2 + 3), ((Image) null).getWidth(),
                    ((Image) null).getHeight() / 2, 0, 1, 0);
            if (i == listCursor) {
                drawFrame((Image) null, 47, 98 + i * (((Image) null).getHeight() / 2 + 3), ((Image) null).getWidth(),
                        ((Image) null).getHeight() / 2, 1, 1, 0);
            }
            // Rows past the end of listItems get a box but no text.
            if (i + listOffset < listItems.size()) {
                // listItems holds task ids as numeric strings; row i shows the item at i +
                // listOffset.
                Task task = findTask(Integer.parseInt((String) listItems.elementAt(i + listOffset)));
                int nameIndex = task.getNameIndex();
                int color = 16711935;
                // Tasks whose status is not -1 are drawn in the second colour.
                if (task.getStatus() != -1) {
                    color = 3355443;
                }
                // Each name uses every other text entry from 197; nameIndex 3 reads textData[203].
                drawText(textData[197 + (nameIndex << 1)], offscreen, 98, 105 + i * (((Image) null).getHeight() / 2 + 3),
                        ((Image) null).getWidth(), 20, 0, color);
            }
        }
    }

    private void drawTabs() {
        int highlightX = 62 + tabIndex * (((Image) null).getWidth() / 2 + 18);
        drawHighlight(titleChooseDownImg, highlightX, 76, 35, slideX);
        for (int i = 0; i < 3; i++) {
            drawFrame((Image) null, 65 + i * (((Image) null).getWidth() / 2 + 18), 77, ((Image) null).getWidth() / 2,
                    ((Image) null).getHeight() / 3, i, 1, 0);
        }
        drawFrame((Image) null, 65 + tabIndex * (((Image) null).getWidth() / 2 + 18), 77, ((Image) null).getWidth() / 2,
                ((Image) null).getHeight() / 3, tabIndex, 1, 1);
    }

    private void resetList() {
        listActive = false;
        listCursor = 0;
    }

    private int getSelectedItemId() {
        // listCursor counts from the first visible row, so listOffset is added to get the index in
        // listItems.
        return Integer.parseInt((String) listItems.elementAt(listCursor + listOffset));
    }

    private void releaseHeroImages() {
        modeChangeImg = null;
        heroNameImg = null;
        heroIconImg = null;
        heroChooseBoxImg = null;
        cloudImg = null;
        rezhanImg = null;
        startGameImg = null;
        startGameBackImg = null;
        dramStartImg = null;
    }
}
