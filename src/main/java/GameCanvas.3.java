import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the match and result state in static fields shared by every screen; the instance
 * fields track only mission and stage progress.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Profile profile;
    public static Popup popup;
    public static Panel[] panels;
    static boolean active;
    private static String[] messages;
    static final byte[][] byteTables;
    static int globalCounter;
    public static SpriteSheet[] spriteSheets;
    static Animation[] animations;
    static byte[] byteValues;
    static Actor[] actors;
    static short[] shortValues;
    static byte[][][] byteCubes;
    static int stepCount;
    static int updateCount;
    static int viewCount;
    static Actor focusActor;
    static int cameraX;
    static int[] intValues;
    static int selectedIndex;
    static int scrollOffset;
    static int pageCount;
    public static int sharedValue;
    static boolean optionFlag;
    static Image backgroundImage;
    static Image foregroundImage;
    static short shortValue;
    static Image[] images;
    static short[][] shortTable;
    private static Image resultLabelsImage;
    private static Image resultPanelImage;
    private static Image smallDigitsImage;
    private static Image largeDigitsImage;
    private static Image totalLabelImage;
    static Image extraImage;
    static byte[][] byteRows;
    static boolean optionEnabled;
    static int baseStage;
    static int currentStage;
    static int roundTimer;
    static int maxCombo;
    private static int extraTotal;
    private static int scoreTotal;
    private static boolean finalRewardShown;
    static short earnings;
    private boolean rewardShown;
    static boolean roundOver;
    static int roundResult;
    static boolean[] readyFlags;
    static int cueCommand;
    static int cueParam;
    static int cueExtra;
    static boolean cuePending;
    static boolean scriptRunning;
    static short[][] scriptDurations;
    static short[][] scriptCues;
    private static int scriptStep;
    private static int scriptFrame;
    private static int scriptRepeat;
    private static boolean scriptStepDone;
    private static int numberEndX;
    static int curtainHeight;
    static boolean drawRound;
    static boolean[] curtainFlags;
    private static short roundCount;
    private static short streakLength;
    static boolean quotaReached;
    static int hitCount;
    private static Actor quotaActor;
    private static int stageFlags;
    static short[][] quotaTable;
    static int hitQuota;
    private Mission[] missions;
    static int state;
    static int curtainStep;
    static Graphics screenGraphics;
    private static int resultTimer;
    static Image softKeysImage;
    private Vector missionIds;
    private Vector pendingStages;
    private int stageCursor;
    private int resultCursor;
    private static short[][] configTable;
    static byte[][][] encodedTexts;

    private void drawResultScreen() {
        // Only result 0 counts as a win here, so a draw (2) takes the losing branches.
        int won = roundResult == 0 ? 1 : 0;
        drawBackground(screenGraphics);
        drawOverlay();
        prepareView(0, 0);
        animations[19].sheet = spriteSheets[19];
        // Grows with the square of the combo: maxCombo 4 gives 5*4/10 = 2, maxCombo 9 gives
        // 10*9/10 = 9.
        int comboBonus = (1 + maxCombo) * maxCombo / 10;
        // Same as scoreTotal / 12 rounded down: 120 gives 60 / 6 = 10.
        int scoreBonus = (scoreTotal >> 1) / 6;
        // Same as extraTotal / 4 rounded down: 30 gives 15 / 2 = 7.
        int extraBonus = (extraTotal >> 1) / 2;
        int totalBonus = comboBonus + scoreBonus + extraBonus;
        if (Settings.rewardBoost != 0) {
            totalBonus += totalBonus;
        }
        // 50 for the first step, doubled for every further one
        int stageReward = 0;
        // Streak 0 leaves 0; streak 1 gives 50, 3 gives 200, 4 gives 400.
        for (short step = 0; step < streakLength; step++) {
            if (step == 0) {
                stageReward += (step + 1) * 50;
            } else {
                stageReward <<= 1;
            }
        }
        if (Settings.rewardBoost != 0) {
            stageReward += stageReward;
        }
        // Flag 64 picks the stage-reward layout; any other stage shows the three bonus rows and
        // their total.
        if (!hasStageFlag(64)) {
            animations[19].draw(0, 5, 120, 176, false, false);
            screenGraphics.drawImage(resultPanelImage, 120, 112, 17);
            for (byte row = 0; row < 3; row++) {
                // The label image stacks 16-pixel rows; row n is cut from y = 16n and drawn 23
                // pixels below the one before.
                drawImageRegion(resultLabelsImage, 0, 0 + (row << 4), resultLabelsImage.getWidth(), 16, 0, 60, 147 + row * 23, 0);
            }
            drawNumber(smallDigitsImage, comboBonus, 118, 150, 1, 0, screenGraphics);
            drawNumber(smallDigitsImage, scoreBonus, 118, 173, 1, 0, screenGraphics);
            drawNumber(smallDigitsImage, extraBonus, 118, 195, 1, 0, screenGraphics);
            drawNumber(largeDigitsImage, totalBonus, 127, 219, 1, 0, screenGraphics);
            screenGraphics.drawImage(totalLabelImage, 69, 216, 0);
            drawCursor(resultCursor);
        } else {
            animations[19].draw(0, 7, 120, 154, false, false);
            if (won != 0) {
                drawText(encodedTexts[16], screenGraphics, 52, 72, 136, 15, 0, 0);
            } else {
                // A loss zeroes the reward, so the popup further down can never pay a value from a
                // lost round.
                stageReward = 0;
                drawText(encodedTexts[17], screenGraphics, 52, 72, 136, 15, 0, 0);
            }
            drawText(encodedTexts[18], screenGraphics, 60, 163, 240, 15, 0, 0);
            drawValue(roundCount, screenGraphics, 123, 163, 0);
            drawText(encodedTexts[19], screenGraphics, 60, 179, 240, 15, 0, 0);
            drawValue(streakLength, screenGraphics, 123, 179, 0);
            drawText(encodedTexts[20], screenGraphics, 60, 195, 240, 15, 0, 0);
            if (won != 0) {
                drawValue(stageReward, screenGraphics, 123, 195, 16711680);
            } else {
                drawValue(0, screenGraphics, 123, 195, 16711680);
            }
            drawText(encodedTexts[21], screenGraphics, 60, 211, 240, 15, 0, 0);
            if (won != 0) {
                // The last row shows twice the stage reward.
                drawValue(stageReward << 1, screenGraphics, 123, 211, 0);
            } else {
                drawValue(0, screenGraphics, 123, 211, 0);
            }
            // The top half of the soft-key image is always drawn; the bottom half only after a
            // win.
            drawImageRegion(softKeysImage, 0, 0, softKeysImage.getWidth(), softKeysImage.getHeight() >> 1, 0, 44, 235, 0);
            if (won != 0) {
                drawImageRegion(softKeysImage, 0, softKeysImage.getHeight() >> 1, softKeysImage.getWidth(), softKeysImage.getHeight() >> 1, 0, 180, 235, 0);
            }
        }
        // while a reward popup is open, only wait for it to close
        if (hasStageFlag(64)) {
            if (rewardShown) {
                if (popup.isDone()) {
                    finishResult();
                }
                return;
            }
        } else if (hasStageFlag(16) && finalRewardShown) {
            if (popup.isDone()) {
                finishResult();
            }
            return;
        }
        // Any of these three keys continues; key 131072 only claims the stage reward on a won
        // flag-64 stage.
        if (!isKeyPressed(65536) && !isKeyPressed(1048576) && !isKeyPressed(512)) {
            if (isKeyPressed(131072) && hasStageFlag(64) && won != 0) {
                profile.addPoints(stageReward);
                popup.show(9, stageReward);
                // From the next frame the wait at the top returns early, so these points are added
                // only once.
                rewardShown = true;
            }
        } else {
            // Flags are tested in the order 4, 16, 64; a stage carrying several takes the first
            // branch.
            if (hasStageFlag(4)) {
                profile.addPoints(totalBonus);
                curtainHeight = 0;
                setState(127);
                return;
            }
            if (hasStageFlag(16)) {
                profile.addPoints(totalBonus);
                completeStage(stageCursor);
                currentStage = findNextStage();
                stageCursor = currentStage;
                if (pendingStages.size() <= 0) {
                    // Makes later frames wait for the popup, so the 1000 points are added once.
                    finalRewardShown = true;
                    popup.show(10, 1000);
                    profile.addPoints(1000);
                    return;
                }
                prepareStage();
                setState(9);
                return;
            }
            if (hasStageFlag(64)) {
                if (won != 0) {
                    setStageFlag(32);
                    completeStage(stageCursor);
                    currentStage = findNextStage();
                    stageCursor = currentStage;
                    if (pendingStages.size() <= 0) {
                        // With no stage left, progress restarts from the base stage.
                        resetProgress();
                        completeStage(baseStage);
                        currentStage = findNextStage();
                        stageCursor = currentStage;
                    }
                    // Integer division: a reward of 2500 adds 250.
                    earnings += Actor.reward / 10;
                    prepareStage();
                    setState(9);
                    return;
                }
                // A lost flag-64 stage shows the popup with 0 and then waits for it to close.
                popup.show(9, 0);
                rewardShown = true;
                return;
            }
        }
    }

    private void updateRound() {
        tickRoundTimer();
        // Results start only when both sides are ready and no script is playing.
        if (readyFlags[0] && readyFlags[1] && !scriptRunning) {
            startResult();
            setState(65);
            resultTimer = 0;
        }
        if (scriptRunning) {
            // each step waits its frame count, repeated the given number of times
            if (scriptStep < scriptDurations.length) {
                // Each repeat takes frames + 1 updates, the last one reporting the step as done; a
                // duration of 3 therefore takes 4.
                if (scriptRepeat < scriptDurations[scriptStep][1]) {
                    if (scriptFrame < scriptDurations[scriptStep][0]) {
                        scriptFrame++;
                        scriptStepDone = false;
                    } else {
                        scriptStepDone = true;
                        scriptFrame = 0;
                        scriptRepeat++;
                    }
                } else {
                    scriptStep++;
                    scriptFrame = 0;
                    scriptRepeat = 0;
                    if (scriptStep >= scriptDurations.length) {
                        scriptRunning = false;
                        scriptStepDone = true;
                    }
                }
            }
            // Checked again because the last step may have just ended; this keeps the cue lookup
            // inside scriptCues, which needs a row for every row of scriptDurations.
            if (scriptRunning) {
                // The current step's cue is reissued on every update while the script runs.
                cuePending = true;
                cueCommand = scriptCues[scriptStep][0];
                cueParam = scriptCues[scriptStep][1];
                cueExtra = scriptCues[scriptStep][2];
            }
        }
    }

    /**
     * Does nothing until the side's actor is ready and stable, so it is meant to be called every
     * frame.
     */
    private static void playResultAnimation() {
        switch (roundResult) {
            case 0:
                if (Actor.isReady(Actor.player) && Actor.player.stable) {
                    playEffect(2, 1);
                    // Shift binds after the addition: (120 + cameraX) << 8 in 8-bit fixed point;
                    // 48640 is 190 << 8.
                    Actor.spawnEffect(9, 7, 120 + cameraX << 8, 48640, false);
                    Actor.effectActive = false;
                    // Only a result-0 round feeds the totals used by the result bonuses.
                    extraTotal += Actor.stats[8] / 12;
                    scoreTotal += Actor.stats[0];
                    return;
                }
                break;
            case 1:
                if (Actor.isReady(Actor.rival) && Actor.rival.stable) {
                    playEffect(3, 1);
                    Actor.spawnEffect(9, 9, 120 + cameraX << 8, 48640, false);
                    Actor.effectActive = false;
                    return;
                }
                break;
            case 2:
                if (Actor.isSettled(Actor.rival) && Actor.rival.stable && Actor.isSettled(Actor.player) && Actor.player.stable) {
                    Actor.spawnEffect(9, 8, 120 + cameraX << 8, 48640, false);
                    Actor.effectActive = false;
                    return;
                }
                break;
            case 3:
                if (Actor.isReady(Actor.player) && Actor.player.stable) {
                    Actor.spawnEffect(9, 7, 120 + cameraX << 8, 48640, false);
                    Actor.effectActive = false;
                    return;
                }
                break;
            case 4:
                if (Actor.isSettled(Actor.player) && Actor.player.stable) {
                    Actor.spawnEffect(9, 9, 120 + cameraX << 8, 48640, false);
                    Actor.effectActive = false;
                }
                break;
            default:
                break;
        }
    }

    private static void tickRoundTimer() {
        // Ticks only while state is 10, the round is running and stage flag 2 is clear.
        if (!hasStageFlag(2) && !roundOver && state == 10) {
            if (--roundTimer <= 0) {
                roundTimer = 0;
                if (Actor.stats[0] == Actor.stats[1]) {
                    drawRound = true;
                    roundResult = 2;
                } else if (Actor.stats[0] >= Actor.stats[1]) {
                    roundResult = 0;
                    Actor.stats[15]++;
                } else if (Actor.stats[0] < Actor.stats[1]) {
                    roundResult = 1;
                    Actor.stats[16]++;
                }
                scriptRunning = false;
                roundOver = true;
            }
            return;
        }
    }

    static void startScript() {
        // Setting roundOver also stops the round timer while the script plays.
        roundOver = true;
        scriptRunning = true;
        scriptStep = 0;
        scriptFrame = 0;
        scriptRepeat = 0;
        // Starts as done so a caller polling isScriptStepDone does not wait before the first step.
        scriptStepDone = true;
    }

    static void queueCue(int command, int param, int extra) {
        cuePending = true;
        cueCommand = command;
        cueParam = 0;
        cueExtra = 0;
    }

    static boolean isScriptStepDone() {
        if (scriptRunning) {
            return scriptStepDone;
        }
        // With no script running, callers never block.
        return true;
    }

    // align: 0 left, 1 right, 2 centred; the image holds the digits 0-9 side by side
    static void drawNumber(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
        // Clipping to one cell and shifting the strip left by digit * width shows that digit:
        // strip width 100, digit 7 is drawn at x - 70.
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        // Characters are mapped by subtracting '0', so value is expected to be non-negative.
        String digits = Integer.toString(value);
        if (align == 0) {
            for (int index = 0; index < digits.length(); index++) {
                int digit = digits.charAt(index) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (align == 1) {
            // For right alignment x is the right edge and digits are laid out from the last one
            // leftwards.
            for (int index = digits.length() - 1; index >= 0; index--) {
                int left = x - digitWidth;
                int digit = digits.charAt(index) - 48;
                graphics.setClip(left, y, digitWidth, height);
                graphics.drawImage(image, left + -digit * digitWidth, y, 0);
                x = left - spacing;
            }
        } else if (align == 2) {
            // Centring subtracts half the digit width total; spacing is left out.
            x -= digits.length() * digitWidth / 2;
            for (int index = 0; index < digits.length(); index++) {
                int digit = digits.charAt(index) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        }
        // The right-aligned path leaves x at the left edge minus spacing.
        numberEndX = x;
        // Restores the full 240x320 screen clip.
        graphics.setClip(0, 0, 240, 320);
    }

    private static void resetCurtain() {
        // Two bars of 160 meet in the middle and cover the 320-pixel height.
        curtainHeight = 160;
        curtainFlags = new boolean[2];
        curtainStep = 0;
        if (Actor.rival != null) {
            Actor.rival.reset();
        }
        if (Actor.player != null) {
            Actor.player.reset();
        }
    }

    private static void openCurtain() {
        if (curtainHeight <= 0) {
            if (state == 123) {
                setState(113);
                return;
            }
            setState(62);
            return;
        }
        // From 160 with curtainStep 0 this takes 11 frames; the height can end below 0.
        curtainHeight -= 15 + (curtainStep << 1);
    }

    private static void drawCurtain() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, curtainHeight);
        // The bottom bar mirrors the top one from the lower edge.
        screenGraphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
        int width = ImageCache.getWidth(1);
        int height = ImageCache.getHeight(1);
        ImageCache.draw(1, screenGraphics, 0, curtainHeight, 0);
        ImageCache.drawRegion(1, 0, 0, width, height, 3, 0, 320 - curtainHeight, 36);
    }

    private void closeCurtain() {
        // Growing by 15 from 0 reaches 320 after 22 frames.
        if (curtainHeight >= 320) {
            if (!drawRound) {
                Actor.stats[10]++;
            }
            // stats[15] counts result-0 wins and stats[16] result-1 wins; the match goes on until
            // one reaches 2.
            if (Actor.stats[15] < 2 && Actor.stats[16] < 2) {
                clearRoundData();
                resetActorsState();
                setupStage();
                setupHud();
                resetCurtain();
                setState(61);
                return;
            }
            endMatch();
            // The next stage is opened only when the result-0 side took the match.
            if (Actor.stats[15] >= 2) {
                prepareStage();
                setState(9);
                completeStage(stageCursor);
                currentStage = findNextStage();
                stageCursor = currentStage;
            }
            return;
        }
        curtainHeight += 15;
    }

    static void placePlayer() {
        Actor.player.action = 39;
        switch (Actor.player.kind) {
            case 0:
                // Same as (cameraX + 350) << 8: 110 pixels past the right edge of the 240-wide
                // view. Other kinds keep their position and only face left.
                Actor.player.posX = cameraX + 240 + 110 << 8;
                Actor.player.facingRight = true;
                break;
            case 1:
                Actor.player.facingRight = false;
                break;
            case 2:
                Actor.player.facingRight = false;
                break;
            case 3:
                Actor.player.facingRight = false;
                break;
            case 4:
                Actor.player.facingRight = false;
                break;
            case 5:
                Actor.player.facingRight = false;
                break;
            default:
                break;
        }
        Actor.refresh(Actor.player);
    }

    static void placeRival() {
        Actor.rival.action = 39;
        switch (Actor.rival.kind) {
            case 0:
                // Same as (cameraX - 110) << 8: 110 pixels left of the view.
                Actor.rival.posX = cameraX - 110 << 8;
                Actor.rival.facingRight = false;
                break;
            case 1:
                Actor.rival.facingRight = true;
                break;
            case 2:
                Actor.rival.facingRight = true;
                break;
            case 3:
                Actor.rival.facingRight = true;
                break;
            case 4:
                Actor.rival.facingRight = true;
                break;
            case 5:
                Actor.rival.facingRight = true;
                break;
            default:
                break;
        }
        Actor.refresh(Actor.rival);
    }

    private static void resetStageFlags(int flag) {
        // Drops every flag except the one given.
        stageFlags = 0;
        setStageFlag(flag);
    }

    private static void setStageFlag(int flag) {
        stageFlags |= flag;
    }

    static boolean hasStageFlag(int flag) {
        if ((stageFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private static void clearStageFlag(int flag) {
        stageFlags &= ~0x20;
    }

    static void loadQuota() {
        hitQuota = configTable[4][0];
        // The quota is scaled by Actor.multiplier before loading the table.
        quotaTable = TableLoader.load(5, hitQuota * Actor.multiplier);
    }

    private static void registerHit() {
        hitCount++;
        quotaActor.setAction(17, true);
        if (hitCount >= hitQuota) {
            // Stays true once reached.
            quotaReached = true;
        }
    }

    private void initMissions() {
        String[] definitions = {"0,1,0,100,10,0,0,-1,3,3,0,0,2,0,0&100&1&10,1&100&2&30&3&40",
                "1,1,0,100,10,0,0,1,3,3,1,1,2,0,0&100&1&10,1&100&2&30&3&40",
                "2,1,0,100,10,0,0,1,3,3,2,2,2,100,0&100&1&10,1&100&2&30&3&40",
                "3,1,0,100,10,0,0,1,3,3,3,3,2,100,0&100&1&10,1&100&2&30&3&40",
                "4,2,0,100,10,0,100,-1,3,3,4,4,2,10,0&100&1&10,1&100&2&30&3&40",
                "5,2,0,100,10,0,100,1,3,3,5,5,2,100,0&100&1&10,1&100&2&30&3&40",
                "6,2,0,100,10,0,1000,1,3,3,6,6,2,5000,0&100&1&10,1&100&2&30&3&40",
                "7,3,0,100,10,0,0,-1,3,3,7,7,2,100,0&100&1&10,1&100&2&30&3&40",
                "8,3,0,100,10,0,0,1,3,3,8,8,2,500,0&100&1&10,1&100&2&30&3&40",
                "9,3,0,100,10,0,0,1,3,3,9,9,2,1000,0&100&1&10,1&100&2&30&3&40"};
        missions = new Mission[definitions.length];
        for (byte index = 0; index < missions.length; index++) {
            missions[index] = new Mission(definitions[index]);
        }
        missionIds = new Vector<>();
        new Vector<>();
    }

    private Mission findMission(int id) {
        for (byte index = 0; index < missions.length; index++) {
            if (missions[index].getId() == id) {
                return missions[index];
            }
        }
        return null;
    }

    private void collectMissionIds(int group) {
        // Cleared first so repeated calls do not pile up ids; ids are stored as strings.
        missionIds.removeAllElements();
        for (int index = 0; index < missions.length; index++) {
            if (missions[index].getGroup() == group) {
                missionIds.addElement(new StringBuffer().append(missions[index].getId()).toString());
            }
        }
    }

    private void checkFirstMission() {
        int passed = 1;
        if (roundResult == 0) {
            if (missions[0].isStarted()) {
                if (missions[0].isComplete()) {
                    setState(116);
                    missions[0].finish();
                } else {
                    passed = 0;
                }
            } else {
                // Flag 32 is set only while the round is rebuilt; restartRound ends in state 61
                // either way.
                Mission.begin();
                setStageFlag(32);
                restartRound();
                clearStageFlag(32);
            }
        } else {
            passed = 0;
        }
        // A loss, or a started mission not yet complete, leads to state 115.
        if (passed == 0) {
            setState(115);
        }
    }

    private void updateMissionRetry() {
        drawBackground(screenGraphics);
        drawOverlay();
        // 1114624 is 65536 + 1048576 + 512, the same three continue keys combined.
        if (isKeyPressed(1114624)) {
            Mission.retry();
            clearStageFlag(32);
            restartRound();
        }
    }

    private void drawMissionScreen() {
        drawBackground(screenGraphics);
        drawOverlay();
    }

    private void restartRound() {
        clearRoundData();
        resetActorsState();
        setupStage();
        setupHud();
        resetCurtain();
        setState(61);
    }
}
