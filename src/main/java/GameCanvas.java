import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Display;
import java.io.IOException;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Main game canvas, also run as a Runnable; paint() renders and advances the current game state,
 * from the menus to the battle HUD, the result panel and the title effect. Most game, menu, match
 * and result state is static, so every screen reads and writes the same fields. All layout assumes
 * a 240 x 320 screen, so coordinates are fixed numbers.
 */
public final class GameCanvas extends Canvas
        implements Runnable {

    /**
     * Number of actor shells in the pool. activateActor returns null once all of them are in use.
     * Links are stored as shorts, with -1 ending a list.
     */
    private static final short MAX_ACTOR_COUNT = 200;

    public static boolean running = true;

    public static Inventory player;
    public static TrainingHint hud;
    private static StageData tutorialSteps;

    public static Effect[] items;
    static boolean cutsceneStarted;

    private static String[] spriteBankNames;
    final static byte[][] heroShotTypes = {
            {14, 15, 10},
            {6, 10},
            {24, 10},
            {18, 10},
            {7, 10},
            {20, 21, 22, 23, 10}
    };
    static int spriteBankCount;
    public static ImageBank[] sprites;
    public static ImageBank rivalPaletteBank;
    static SpriteSheet[] spriteSheets;

    static byte[] rawBuffer;
    static int[] recordOffsets;
    static short[] recordBoxes;
    private static int cursorIndex;
    static Fighter[] actorPool;
    // Actor pool: actorNextLinks holds the next link, actorPrevLinks the previous link
    static short[] actorNextLinks;
    private static short[] actorPrevLinks;
    static int activeHead;
    // Head of the free list of actor shells
    private static int freeActorHead;

    private static short[] drawOrderNext;
    private static int actorWalkIndex;
    private static int[] shellAnonIds;
    private static int activeActorCount;
    private static int[] stageWidthTens;
    private static int[] stageHeightTens;
    private static int[] stageWidthLimit;
    private static int[] stageHeightLimit;
    static int currentStage2 = 0;

    private static int cutsceneCount;
    private static short[] cutsceneLengths;
    private static byte[] cutsceneMemberCounts;
    private static short[][] cutsceneMembers;

    static byte[][][] cutsceneTracks;
    static int cutsceneId;
    static int cutsceneTime;
    static int cutsceneStep;
    static int cutsceneOwner;
    static Fighter camera;
    private static boolean storySceneBusy;

    private static int lastSlotA, lastSlotB;
    private static int scrollX, scrollY;

    static int viewLeft;
    static int viewTop;

    private static short[] viewBounds = new short[4];
    private static int timerA;
    private static int timerB;
    private static boolean idleFlag = false;
    private static int recordCount;
    static int[] recordFlags;
    static int bonusCount;
    private static short[] actorSlots;
    private static int slotCounter = 0;
    private static int selectedBank = -1;

    private static boolean pauseLatch = false;

    private static int rowIndex = 0, maxRows = 4;
    static int playerOneStartX;
    private static int scrollLimit;
    static int playerTwoStartX;

    private int animTick;

    private Image panelImage;
    public static int menuIndex;
    private static int shakeCounter;
    private static byte stateByte = 0;

    static boolean isPaused;

    private static long startTime, lastTime;

    private Image hpBarFull;
    private Image hpBarEmpty;
    private Image hpBarTip;
    private int hpBarWidth;
    private Image spBar;
    private int spBarWidth;
    private Image skillBar;
    private int skillBarWidth;
    static Image skillNumImg;
    private Image timerDigitsImage;
    private Image comboDigitsImage;
    static Image playerBodyImage;
    static Image enemyBodyImage;
    private static Image heroFaceBack;
    static short faceBackHeight;
    static Image[] heroBodyImages;

    static short[][] portraitRects = {
            {0, 54, 104, 0x44},
            {0, 52, 75, 0x44},
            {0, 28, 81, 0x44},
            {0, 21, 116, 0x44},
            {0, 26, 83, 0x44},
            {0, 34, 102, 0x44}
    };

    private static Image menuImg;
    private static Image resultLabelsImage;
    private static Image resultTitleImage;
    private static Image resultDigitsImage;
    private static Image resultTotalDigitsImage;
    private static Image resultIngotIcon;
    private Image hpBack;
    private Image spBack;
    private Image skillBack;
    private Image alphaBar;
    private Image blackBar;
    private Image[] hpFlashImages;
    private int hudX;
    private int hudY;
    private int hudWidth;
    private int hudHeight;

    static Image groundShadowImage;
    static byte shadowFrameRects[][] = {
        {0, 0, 19, 10},
        {0, 10, 19, 8},
        {0, 18, 19, 7},
        {0, 25, 19, 3},
    };

    static boolean hudPassActive;
    static int currentLevel = 0;

    static int enemyId = 1;
    private static short[] statTableA = new short[2];
    private static short[] statTableB = new short[2];
    private static short[] statTableC = new short[2];
    private static short comboA = 0;
    private static short comboB = 0;
    private static short comboC = 0;
    private static short comboD = 0;
    private static short comboE = 0;
    private static short comboF = 0;
    private int stateTimer;
    private int stateStep;
    private boolean stateChanged;
    private static byte[] titleLightRows = {
            0, 1, 2, 3, 4,
            -1, -1, -1,
            0, 1, 2, 1, 3, 4,
            -1, -1, -1, -1,
            -1, -1, -1, -1
    };

    private int imageCount;
    private Image[] sceneImages;
    static boolean skillStockChanged[] = new boolean[2];
    static int roundTimer;
    private static short[] roundWinIconX = {13, 34, 212, 191,};

    private static short[] yOffsets = {58, 58, 58, 58};

    private static int rollCount;
    private static int bonusTimer, bonusTimerB;

    static int stageIndex;
    private static int bonusTotal, rivalStreakBonus, bonusB, bonusC, bonusD;
    static boolean autoBattle = false;
    static short carriedHp;
    static short carriedSpEnergy;
    static short carriedSkillStock;
    static short carriedSkillBar;

    private boolean redrawPending;
    static boolean fightHalted;

    static int roundWinner;
    static boolean endPoseDone[] = new boolean[2];

    static int effectId;
    static int effectArg1;

    static int effectArg2;
    static boolean effectPending;
    static boolean burst = false;

    static short[][] layerTiles = new short[0][];
    static short[][] itemTables = new short[0][];

    private static int sequenceIndex, stepIndex, repeatIndex;

    private static boolean stepDone = false;

    static byte hitStopFlag = 0;
    private static int comboLabelX;

    static int delay;
    static boolean attackQueued = false;
    static boolean entranceDone[] = new boolean[2];

    static int cursorStep = 0;
    private static short maxHitCount;
    static short comboCount;
    static boolean comboShown;
    static int comboTimer;
    private static Fighter targetFighter;
    private static int previousScreen;
    static short[][] spawnTable;
    static int animStep;
    private static int levelLoadStep = 0;
    static int spawnIndex;
    static int worldTick = 0;

    private int lastGameStatus;
    private static int shakeFrames = 0;
    private boolean keyLocked;


    static byte activeTab = 0;

    static int nextOpponentId = -1;
    private static int queuedTimer = 0;
    private static boolean timerQueued = false;
    private static int fadeLevel;
    private static int fadeStep;
    private Image titleImage;
    private int titleY;
    private Image pressKeyImage;
    private boolean blinkOn;
    private boolean titleShown;
    private static int loadingScreenProgress = 0;
    private int selectX;
    private int selectY;
    private int selectWidth;
    private int selectHeight;
    private Image selectFrame;
    private Image storyImage;

    static Image arrowImage = null;

    private Image heroImage;
    private int heroIndex;
    private Image heroNameImage;
    private Image heroInfoImage;
    private Image heroArrowImage;
    private byte heroCount;
    private byte[] heroIds;
    private Image lockImage;
    private byte lockState;
    private Image shopImage;
    private int shopIndex;
    private Fighter previewFighter;
    private Image resultImage;
    private Image winImage;
    private Image scoreImage;
    private Image rankImage;
    private Image starImage;

    private static byte[] cursorFrameCycle = {
            0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 1, 1, 1, 1
    };

    private static int resultTimer;
    private Image continueImage;
    private boolean continueShown;
    private int continueCount;

    private static int[][] slideOffsetTable = {
            {-240, -200, -160, -120, -60, -40, 0, 3, 7, 10, 7, 3, 0},
            {0, -3, -7, -10, -7, -3, 0, 30, 140, 240, 250},
            {120, 70, 30, 0, -10, -7, -3, 0},
            {0, 3, 7, 10, 7, 3, 0, -30, -140, -240, -250}
    };

    private int slideX;
    private int slideY;
    private boolean slideIn;
    private boolean slideOut;
    private int slideFrame;
    private int slidePhase;
    static byte holdCount = 0;
    private Image pauseImage;
    private Image pauseMenuImage;
    private Image pauseCursorImage;
    private boolean pauseShown;
    private static int menuTop = 95;
    private Image helpImage;
    private Image aboutImage;
    private int helpPage;
    private int helpPageCount;
    private int helpScroll;
    private Vector helpLines;
    private int aboutScroll;

    private static boolean confirmMode = false;

    private Image loadingImage;
    private Image loadingBarImage;
    private Image logoImage;
    private Image splashImage;
    private static int loadProgress;
    private Image mapImage;
    private Image mapIconImage;
    private Image mapCursorImage;
    private boolean mapMoving;
    private boolean mapLocked;
    private int mapTargetX;
    private int mapTargetY;
    private int mapStep;
    private int mapStage;

    private static Random rng = new Random();

    private int cloudX;
    private int cloudY;
    private boolean thunder;
    private boolean raining;
    private boolean flash;
    private int flashTimer;
    private Image cloudImage;
    private Image rainImage;
    private Image skyImage;
    private static int skyOffset;
    private boolean dialogOpen;
    private int dialogLine;
    private Image dialogBoxImage;
    private Image dialogFaceImage;

    private static int loadingTipIndex = 0;
    private int cardFrame;
    private static byte[][] cardFrames = {
            {0, 0, 1, 2, 2, 3},
            {4, 5, 6, 5},
            {7, 8, 9, 10, 11},
            {12, 12, 13, 14, 14, 13},
            {15, 16, 17, 16},
            {18, 19, 20, 19}
    };

    private static byte playerCardFrameStep = 0;
    private static byte enemyCardFrameStep = 0;
    private Vector dialogLines;
    private int dialogPage;
    private int dialogPageCount;
    private Image nextArrowImage;
    private boolean nextArrowShown;
    private Image bossImage;
    private byte bossState;
    private Image warningImage;
    private int warningX;
    private int warningY;
    private int warningTimer;
    private int warningBlink;
    private Image timeImage;
    private int timeLeft;
    private int timeTick;
    private static int textRowHeight = 17;
    private int scoreValue;
    private int scoreShown;
    private int bonusScore;
    private int killCount;
    private int comboMax;
    private int totalTime;
    private int rankIndex;
    private String[] resultTexts;
    private boolean resultReady;
    private Image goldRankImage;
    private Image silverRankImage;
    private Image bronzeRankImage;
    private String[] helpTexts;
    private String[] aboutTexts;
    private Image textBoxImage;
    private static int columnIndex = 0;
    private boolean soundEnabled;
    private boolean vibrateEnabled;
    private boolean soundChanged;
    private Image optionImage;
    private int optionX;
    private int optionY;
    private int optionIndex;
    private int optionCount;
    private int scrollBarX;
    private int scrollBarY;
    private int scrollBarHeight;
    private int scrollBarPos;
    private Image scrollBarImage;
    private Image scrollKnobImage;
    private Image checkImage;
    private boolean optionsOpen;
    private static int scrollPos = 190;
    private static int scrollStep = 4;
    private Image skillIconImage;
    private Image skillFrameImage;
    private Image skillLockImage;
    private int skillIndex;
    private boolean skillReady;
    private boolean skillActive;
    private boolean skillLocked;
    private int[] skillCosts;
    private Image buyImage;
    private Image soldImage;
    private short price;
    private short money;
    private byte shopTab;
    private byte shopSlot;
    private String[] shopTexts;
    private boolean buyConfirm;
    private boolean buyDone;
    private int shopX;
    private int shopY;
    private int shopScroll;

    private static short gridScrollRow = 1;
    private boolean coinShown;
    private static short chooseBoxFrameStep;
    private static short[] frameOrder = {
            0, 0, 1, 1
    };

    private static boolean detailOpen;
    private static boolean awaitingKey;
    private Image touchImage;
    private boolean touchUp;
    private boolean touchDown;
    private boolean touchLeft;
    private boolean touchRight;
    private boolean touchFire;
    private int touchKey;
    private boolean touchHeld;
    private int touchTimer;
    private Image touchPadImage;
    private Image touchButtonImage;
    private Image touchPauseImage;
    private Image touchSkillImage;

    static Image goldDigitsImage = null;
    private int touchAlpha;
    static Image shadowImage;
    private static Vector textLines;

    private static int pendingKey;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int pressMaskZ;
    private static int pressMaskA;
    private static int pressMaskB;
    private static int prevKeys;
    private static int newKeys;
    private static int repeatKeys;
    private static int pendingKeys;
    private static int holdCounter;
    private static int inputFlags2;

    private static int[] keyQueue = new int[6];
    private static int queueTail, queueHead;

    private static byte[] checkBytes = {0, 1, 2, 3, 4, 5, 6};
    private static byte[] stageSectionCounts = {5, 5, 8, 1, 1, 1};
    private static int levelSectionIndex;

    static int animFrame2;
    private static byte[] indexData;
    private static int indexCount;
    public static String[] scriptLines;
    private static short configTable[][];
    private static byte[] resourceFlags;
    private static byte resourceMode = 0;
    static boolean inBattle = true;

    static byte[][][] screenFontTexts;
    static byte[][][] loadingFontTexts;
    static int glyphEndX = 0;

    private static DataInputStream resourceStream;
    private static int currentTrackIndex = -1;
    private static Player musicPlayer = null;

    private static String[] musicTrackPaths = {
            "/game_cg",
            "/game_menu",
            "/game_win",
            "/game_lose",
            "/hero_select",
            "/hero01",
            "/hero02",
            "/hero03",
            "/hero04",
            "/hero05",
            "/hero06",
            "/story_0",
            "/story_1",
            "/story_2",
            "/story_4",
            "/story_3"
    };

    private byte[] scriptedKeyPairs;
    private boolean[] soundLoaded;
    private static int soundIndex;
    static int soundSetting = 2;
    private static Player loopMidiPlayer;
    private int soundVolume;

    static {
        String[] bgPaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2", "/b3_1",
                "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
        byte[] levelFlags = {0, 0, 0, 2, 1, 1, 1, 2, 0, 2};
        promptBobOffsets = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1, 0};
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        int[][] rectTable = {
                {0, 291, 50, 30},
                {190, 291, 50, 30},
                {0, 236, 45, 46},
                {46, 264, 50, 50},
                {144, 264, 48, 50},
                {96, 264, 48, 50},
                {194, 236, 46, 46},
                {64, 270, 113, 44}
        };
        byte[] scoreWeights = {2, 1, 5, 4, 3, 2};
    }

    /**
     * Looks up code only in the heroShotTypes rows whose index equals currentLevel or enemyId. A level
     * or enemy outside 0..5 adds no row. With the defaults (0 and 1) the rows are {14,15,10} and
     * {6,10}, so 10 gives true and 24 gives false.
     */
    private static boolean containsCode(int code) {
        int i;
        int row = 0;
        while (row < heroShotTypes.length) {
            if ((currentLevel == row || enemyId == row)) {
                i = 0;
                while (i < heroShotTypes[row].length) {
                    if (heroShotTypes[row][i] == code) {
                        return true;
                    }
                    i++;
                }
            }
            row++;
        }
        return false;
    }

    /**
     * Must run before resetActorList or resetGameState, since resetActorList calls reset() on
     * every shell and would fail on empty slots.
     */
    private static void initActorPool() {
        actorPool = new Fighter[MAX_ACTOR_COUNT];
        actorNextLinks = new short[MAX_ACTOR_COUNT];
        actorPrevLinks = new short[MAX_ACTOR_COUNT];
        drawOrderNext = new short[MAX_ACTOR_COUNT];
        shellAnonIds = new int[MAX_ACTOR_COUNT];
        for (int i = 0; i < MAX_ACTOR_COUNT; i++) {
            actorPool[i] = new Fighter();
        }
        resetActorList();
    }

    /**
     * Rebuilds the pool as a single free list 0→1→…→199 headed by freeActorHead 0, with an empty
     * active list (activeHead -1). Every shell is reset here without release() being called on it.
     */
    private static void resetActorList() {
        activeActorCount = 0;
        int i = 0;
        while (i < MAX_ACTOR_COUNT) {
            actorNextLinks[i] = (short) (i + 1);
            actorPrevLinks[i] = (short) (i - 1);
            actorPool[i].slotIndex = -1;
            actorPool[i].reset();
            // Seed id for actors activated without a record. It is always negative, so
            // deactivateActor can tell it from a record id: shell 0 gets -64 and shell 3 gets -67.
            shellAnonIds[i] = -i - 64;
            i++;
        }
        actorPrevLinks[0] = -1;
        actorNextLinks[MAX_ACTOR_COUNT - 1] = -1;
        activeHead = -1;
        freeActorHead = 0;
    }

    /**
     * actorId is a record id (an index into actorSlots) or negative for an actor without a
     * record. When force is true, a record id that already owns a shell is accepted anyway, and its slot is
     * pointed at the new shell. The return is null when no shell is free, the id is refused or
     * load fails.
     */
    static Fighter activateActor(int actorId, boolean force) {
        new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString();
        short shell = (short) freeActorHead;
        // Free list is empty: all MAX_ACTOR_COUNT shells are active.
        if (shell < 0) {
            return null;
        }
        int id = actorId;
        boolean canActivate;
        // A record id that already has a shell is refused unless force is true. Negative ids are
        // always accepted.
        if (id >= 0 && !force && actorSlots[id] >= 0) {
            canActivate = false;
        } else {
            canActivate = true;
        }
        // load runs before any list is touched, so a refused or failed activation leaves both
        // lists and the count unchanged.
        if (canActivate && actorPool[shell].load(shell, id)) {
            if (actorId >= 0) {
                actorSlots[actorId] = shell;
            } else {
                // No record: take this shell's generated id and store it in the shell's actorId,
                // where deactivateActor reads it back. It also goes into the parameter actorId, so
                // initByType below is skipped for such actors.
                id = shellAnonIds[shell];
                actorPool[shell].actorId = id;
                actorId = id;
            }
            // shell is always the free-list head, so popping it means advancing the head and
            // clearing the new head's back link.
            freeActorHead = actorNextLinks[shell];
            if (freeActorHead >= 0) {
                actorPrevLinks[freeActorHead] = -1;
            }
            // Push onto the front of the active list, so a walk from activeHead sees the newest
            // actor first.
            actorNextLinks[shell] = (short) activeHead;
            if (activeHead >= 0) {
                actorPrevLinks[activeHead] = shell;
            }
            activeHead = shell;
            activeActorCount = activeActorCount + 1;
            new StringBuffer().append(" ++ _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(shell).append(", pos = (").append(actorPool[shell].xPos >> 8).append(", ").append(actorPool[shell].posY >> 8).append(")").append(", class = ").append(actorId < 0 ? "unknown now" : new StringBuffer().append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](").append(0).append(")").toString()).toString();
            if (actorId >= 0) {
                actorPool[shell].initByType();
            }
            return actorPool[shell];
        }
        return null;
    }

    /**
     * shell is a shell index, not an actor id. If release() refuses, nothing changes and null is
     * returned. An index outside 0..MAX_ACTOR_COUNT-1 ends in the catch and also returns null.
     */
    static Fighter deactivateActor(int shell) {
        int actorId;
        try {
            if (!actorPool[shell].release()) {
                return null;
            }
            // Actor id of this shell's occupant. A negative value marks an actor without a record.
            actorId = actorPool[shell].actorId;
            // A record id frees its slot in actorSlots. Otherwise the shell's next generated id
            // moves down by 64, so shell 3 goes -67, -131, -195 on successive reuses.
            if (actorId >= 0) {
                actorSlots[actorId] = -1;
            } else {
                shellAnonIds[shell] -= 64;
            }
            // Unlink from the active list, moving activeHead when the shell has no predecessor.
            // Both neighbour links of shell are read here, so this must stay ahead of the overwrites
            // below.
            if (actorPrevLinks[shell] >= 0) {
                actorNextLinks[actorPrevLinks[shell]] = actorNextLinks[shell];
            } else {
                activeHead = actorNextLinks[shell];
            }
            if (actorNextLinks[shell] >= 0) {
                actorPrevLinks[actorNextLinks[shell]] = actorPrevLinks[shell];
            }
            // Push onto the front of the free list, so the most recently released shell is the
            // next one activateActor hands out.
            actorPrevLinks[shell] = -1;
            actorNextLinks[shell] = (short) freeActorHead;
            if (freeActorHead >= 0) {
                actorPrevLinks[freeActorHead] = (short) shell;
            }
            freeActorHead = shell;
            activeActorCount = activeActorCount - 1;
            new StringBuffer().append(" -- _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(shell).append(", pos = (").append(actorPool[shell].xPos >> 8).append(", ").append(actorPool[shell].posY >> 8).append(")").append(", class = ").append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(").append(0).append(")").toString();
            return actorPool[shell];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first group, in order, whose first cutsceneMemberCounts[group] frame ids contain id, or -1
     * when none does.
     */
    static int findGroupIndex(int id) {
        int i;
        int group = 0;
        while (group < cutsceneCount) {
            i = 0;
            while (i < cutsceneMemberCounts[group]) {
                if (cutsceneMembers[group][i] == id) {
                    return group;
                }
                i++;
            }
            group++;
        }
        return -1;
    }

    private static void resetScroll() {
        scrollX = 0;
        scrollY = 0;
        lastSlotA = -1;
        lastSlotB = -1;
        viewLeft = 0;
        viewTop = 0;
    }

    /**
     * Puts every shell back on the free list and forgets all record-to-shell links. It is built on
     * resetActorList, so initActorPool must have run first.
     */
    private static void resetGameState() {
        resetActorList();
        slotCounter = 0;
        int i = 0;
        // actorSlots needs at least recordCount entries. A value of -1 means the record has no
        // shell, which activateActor requires before it accepts that id without force.
        while (i < recordCount) {
            actorSlots[i] = -1;
            i++;
        }
        cutsceneId = -1;
        cutsceneTime = -1;
        cutsceneOwner = -1;
        camera = null;
        storySceneBusy = false;
        resetScroll();
        pauseLatch = false;
        viewBounds[0] = 0;
        viewBounds[1] = 0;
        viewBounds[2] = 0;
        viewBounds[3] = 0;
        // Runs after camera is dropped and the lists are rebuilt, so references released by the
        // reset can be collected here.
        System.gc();
    }

	static int levelIndex;
	private static int mapCount;
	static byte[][][] scriptData;
	private static boolean sequenceLocked;
	private static int anchorX;
	private static int anchorY;
	private static int overrideX;
	private static int overrideY;
	private static int centerX;
	private static int centerY;
	private static int pendingIndex;
	private static boolean shaking;
	private static int shakeDelta;
	private static int playerOneStartY;
	private int playerTwoStartY;
	private Image stageImage;
	private static byte frameDelay;
	static boolean quitRequested;
	private static long now;
	private static long lastPaint;
	static short messageId;
	static Image[] flashImages;
	private static Image remindImage;
	private Image borderImage;
	private Image[] iconFrames;
	private int menuCursor;
	private int menuOffset;
	static Image loseImage;
	static int stageResult;
	private boolean menuOpened;
	static int bgRed;
	static int bgGreen;
	static int bgBlue;
	static boolean fillBackground;
	static private byte cooldown;
	static boolean trainingComplete;
	static int pageIndex;
	private static Fighter trainingHintActor;
	static short[][] trainingSteps;
	static int trainingStepsPerFighter;
	private boolean wasHidden;
	private static int shakeTimer;
	private static boolean screenShaking;
	private int titleFrame;
	private Image titleBackground;
	private boolean titleReady;
	private boolean titleLocked;
	private Image cursorImage;
	private Image arrowBackImage;
	private int arrowFrame;
	private Image anyKeyImage;
	private Image soundPromptImage;
	private Image soundImage;
	private byte bounceIndex;
	private byte[] bounceOffsets;
	private byte logoStep;
	private int logoTimer;
	private Fighter selectedFighter;
	private Image selectImage;
	private Image selectBackImage;
	private Image selectFrameImage;
	private Image selectArrowImage;
	private Image selectNameImage;
	private static int cursorAnimIndex;
	private boolean helpShown;
	private Image optionBackImage;
	private Image optionCursorImage;
	private boolean optionChanged;
	private Image storyBackImage;
	private int storyLine;
	private int storyTimer;
	private int storyOffset;
	private int storyPage;
	private int storyScroll;
	private Image mapBackImage;
	private Image mapNameImage;
	private Image mapArrowImage;
	private Image mapFrameImage;
	private int pauseCursor;
	private int pauseTimer;
	private boolean confirmShown;
	private boolean exitConfirmed;
	private int confirmCursor;
	private Image confirmImage;
	private static int loadingIconX;
	private boolean loadingDone;
	private int loadingProgress;
	private Image loadingIconImage;
	private int loadingStep;
	private int loadingTimer;
	private Image tipImage;
	private boolean tipShown;
	private byte tipIndex;
	private int resultStep;
	private int resultStars;
	private int resultRank;
	private Image rewardImage;
	private int rewardCount;
	private int rewardIndex;
	private int rewardX;
	private int rewardY;
	private int rewardWidth;
	private int rewardHeight;
	private int statusPage;
	private int statusCursor;
	private int statusSelection;
	private String[] portraitPaths;
	private Image portraitImage;
	private Image portraitBackImage;
	private Image portraitFrameImage;
	private String[] propPaths;
	private String[] menuTabs;
	private Image tabImage;
	private static int itemFilter;
	private boolean statusOpen;
	private boolean bagOpen;
	private boolean shopOpen;
	private Image bagImage;
	private Image slotImage;
	private Image slotCursorImage;
	private Image slotBackImage;
	private boolean slotSelected;
	private Image shopCursorImage;
	private Image shopBackImage;
	private Image moneyBackImage;
	private Image priceImage;
	private short priceTotal;
	private byte buyCount;
	private byte buyIndex;
	private String[] itemCategories;
	private int categoryIndex;
	private int itemIndex;
	private int itemScroll;
	private static short itemTotal;
	private boolean itemUsed;
	private Image dollImage;
	private boolean firstShow;
	private boolean talkShown;
	private boolean talkDone;
	private boolean talkWaiting;
	private boolean talkSkipped;
	private int talkLine;
	private boolean talkFinished;
	private int talkTimer;
	private Image talkImage;
	private Image talkBackImage;
	private Image faceImage;
	private Image faceBackImage;
	private int talkOffset;
	private byte[] glyphRanges;

	private static void updateWorld() {
		// While a locked sequence has started, key 131072 releases the lock. Key state is reset on
		// every tick of the lock.
		if (cutsceneStarted && sequenceLocked) {
			if (isKeyDown(131072)) {
				sequenceLocked = false;
			}
			resetKeyState();
		}
		// shell keeps the list head from before the training check, and the actor walk below starts
		// from it.
		int shell = activeHead;
		if (hasStageFlag(1) && !trainingComplete) {
			// The training row is picked by pageIndex + currentLevel * trainingStepsPerFighter. Entry 0 is the
			// check kind: 0 means a key press, 1 means player one reaching a state, and 2 means
			// the same but only while player one lacks flag 5.
			short[] trainingStep = trainingSteps[(pageIndex + (currentLevel * trainingStepsPerFighter))];
			// The training check is skipped while the hint actor is in state 17. drawWorld hides
			// the hint bubble in that state too.
			if (trainingHintActor.state != 17) {
				if (trainingStep[0] == 0) {

					if (Fighter.playerOne.moveId == 0) {
						if (trainingStep[1] == 30) {
							if (isPressed(Fighter.playerOne, 16384)) {
								advanceTrainingStep();
							}
						} else if (trainingStep[1] == 40) {
							if (isPressed(Fighter.playerOne, 32768)) {
								advanceTrainingStep();
							}
						} else if (trainingStep[1] == 2) {
							// Key codes map to masks as 1 << (4 + code), for example code 3 gives
							// 128. Codes 2 and 5 also accept masks 1 and 1048576. Codes 30 and 40
							// use fixed masks.
							if (isPressed(Fighter.playerOne, 1 << (4 + trainingStep[1]))) {
								advanceTrainingStep();
							} else if (isPressed(Fighter.playerOne, 1)) {
								advanceTrainingStep();
							}
						} else if (trainingStep[1] == 5) {
							if (isPressed(Fighter.playerOne, 1 << (4 + trainingStep[1]))) {
								advanceTrainingStep();
							} else if (isPressed(Fighter.playerOne, 1048576)) {
								advanceTrainingStep();
							}
						} else if (isPressed(Fighter.playerOne, 1 << (4 + trainingStep[1]))) {
							advanceTrainingStep();
						}

					}
				} else if (trainingStep[0] == 1) {
					// Entries 1 and 2 hold the state and hint animation used while player one is
					// left of player two. For the other side, a row may carry a mirrored pair in
					// entries 3 and 4.
					if (Fighter.playerOne.xPos < Fighter.playerTwo.xPos) {
						trainingHintActor.setAnimation(trainingStep[2], false);
						if (Fighter.playerOne.state == trainingStep[1]) {
							advanceTrainingStep();
						}
					} else {
						if (trainingStep.length > 3) {
							trainingHintActor.setAnimation(trainingStep[4], false);
							if (Fighter.playerOne.state == trainingStep[3]) {
								advanceTrainingStep();
							}
						} else if (Fighter.playerOne.state == trainingStep[1]) {
							advanceTrainingStep();
						}
					}

				} else if (trainingStep[0] == 2) {
					if (Fighter.playerOne.xPos < Fighter.playerTwo.xPos) {
						trainingHintActor.setAnimation(trainingStep[2], false);
						if (Fighter.playerOne.state == trainingStep[1] && !Fighter.playerOne.hasFlag(5)) {
							advanceTrainingStep();
						}
					} else {
						if (trainingStep.length > 3) {
							trainingHintActor.setAnimation(trainingStep[4], false);
							if (Fighter.playerOne.state == trainingStep[3] && !Fighter.playerOne.hasFlag(5)) {
								advanceTrainingStep();
							}
						} else if (Fighter.playerOne.state == trainingStep[1] && !Fighter.playerOne.hasFlag(5)) {
							advanceTrainingStep();
						}
					}

				}
			}

		}
		// Actors form a singly linked list through actorNextLinks, starting at activeHead and ending
		// at a negative index. The next index goes into actorWalkIndex before the actor is updated, so
		// the walk does not read actorNextLinks[shell] after the update changes it.
		for (; shell >= 0; shell = actorWalkIndex) {
			actorWalkIndex = actorNextLinks[shell];
			Fighter actor = actorPool[shell];

			if (cutsceneStarted && actor.trackIndex >= 0 && sequenceLocked) {
				for (int j = 0; j < cutsceneMemberCounts[cutsceneId]; j++) {
					if (cutsceneMembers[cutsceneId][j] == actor.actorId) {
						actor.updateTrack();
					}
				}
			} else {
				if (cooldown == 0) {
					actor.updateActor();
				}

			}
		}
		// cutsceneId is the running sequence, or -1 when none runs. cutsceneTime < 0 marks the first
		// tick of a new sequence.
		if (cutsceneId >= 0) {
			if (cutsceneTime < 0) {
				// Every actor is first detached from any sequence. Only the members listed in
				// cutsceneMembers[cutsceneId] then get their index in trackIndex.
				for (int i = activeHead; i >= 0; i = actorNextLinks[i]) {
					actorPool[i].trackIndex = -1;
				}
				cutsceneTime = 0;
				cutsceneStep = 0;
				for (int j = 0; j < cutsceneMemberCounts[cutsceneId]; j++) {
					short memberId = cutsceneMembers[cutsceneId][j];
					int slot;
					if (memberId >= 0) {
						slot = actorSlots[memberId];
					} else {
						// A negative entry names a type: the low 6 bits of its negation. For
						// example, -70 gives 70 & 63 = 6. It maps to slot 6 only if shellAnonIds[6]
						// holds the same -70.
						int typeId = -memberId & 0x3F;
						slot = memberId == shellAnonIds[typeId] ? typeId : -1;
					}
					Fighter a;
					if (slot < 0) {
						if (memberId >= 0) {
							a = activateActor(memberId, true);
						} else {
							a = null;
						}
					} else {
						a = actorPool[slot];
					}
					// A type that has no active actor, or a record that finds no free shell, is left out.
					if (a == null) {
						continue;
					}
					a.trackIndex = j;
					a.trackKeyIndex = 0;
					a.frameSet = 0;
					a.updateTrack();
				}
				cutsceneTime = 1;
				cutsceneStep = 3;
				sequenceLocked = true;
				sequenceLocked = true;
			} else {
				// cutsceneStep stays at 3 * cutsceneTime, and the sequence ends once the step reaches
				// cutsceneLengths[cutsceneId].
				cutsceneStep += 3;
				cutsceneTime++;
				if (cutsceneTime >= cutsceneLengths[cutsceneId]) {
					cutsceneId = -1;
					cutsceneTime = -1;
					short ownerSlot;
					// If the owner record is still active, it is marked with bit 64 and its actor is
					// released. After that, the sequence state is cleared.
					if ((ownerSlot = actorSlots[cutsceneOwner]) >= 0) {
						recordFlags[cutsceneOwner] |= 64;
						deactivateActor(actorPool[ownerSlot].slotIndex);
					}
					cutsceneOwner = -1;
					camera = null;
					sequenceLocked = false;
					cutsceneStarted = false;
					pendingIndex = -1;
				}
			}
		}
		// This pass runs before the view is moved below, so it tests viewBounds from the previous
		// tick.
		for (int i = 0; i < recordCount; i++) {
			int flags = recordFlags[i];
			if (actorSlots[i] < 0) {
				// an inactive record is activated once it is in view, or when it is the pending one
				boolean visible = (flags & 16) != 0;
				if (!visible) {
					short[] bounds = Fighter.sharedBox;
					// recordBoxes holds four shorts per record, at i * 4, giving that record's
					// bounds.
					bounds[0] = recordBoxes[i << 2];
					bounds[1] = recordBoxes[(i << 2) + 1];
					bounds[2] = recordBoxes[(i << 2) + 2];
					bounds[3] = recordBoxes[(i << 2) + 3];
					visible = MathUtil.collides(viewBounds, bounds);
				}
				// Bits 4 and 1024 block activation when a record comes into view. Only bit 1024
				// blocks activation as the pending record.
				if (visible && (flags & 4) == 0 && (flags & 1024) == 0) {
					activateActor(i, false);
				} else if (pendingIndex == i && (flags & 1024) == 0) {
					activateActor(i, false);
				}
			}
		}

		if (camera != null) {
			int targetY;
			int targetX;
			if (cutsceneStarted) {
				// Positions are fixed point with 8 fractional bits. For example, xPos = 25600 is
				// pixel 100. overrideX < 0 holds the view at the anchored point instead of
				// following the camera.
				targetX = ((overrideX < 0) ? anchorX : (camera.xPos >> 8));
				targetY = ((overrideY < 0) ? anchorY : (camera.posY >> 8));
			} else {
				targetX = ((overrideX < 0) ? anchorX : (camera.xPos >> 8));
				targetY = ((overrideY < 0) ? anchorY : (camera.posY >> 8));
			}
			// This centres the 240-pixel-wide view on the target, then clamps it to the map edges.
			targetX -= 120;
			if (targetX <= 0) {
				targetX = 0;
			}
			if (targetX >= stageWidthLimit[0] - 240) {
				targetX = (stageWidthTens[0] * 10) - 240;
			}
			if (animStep != 36) {
				// Outside screen 36 the target sits lower than centre. With screenHeight 320, the
				// view top is 179 pixels above the target.
				targetY -= (GameState.screenHeight + 38) / 2;
			} else {
				targetY -= GameState.screenHeight / 2;
			}
			if (targetY <= 0) {
				targetY = 0;
			}
			if (targetY >= stageHeightLimit[0] - GameState.screenHeight) {
				targetY = (stageHeightTens[0] * 10) - GameState.screenHeight;
			}
			viewLeft = targetX;
			viewTop = targetY;
			// shakeDelta changes sign every tick, so the view jumps up and down until shakeFrames
			// drops below 0.
			if (shaking) {
				shakeFrames--;
				shaking = (shakeFrames >= 0);
				shakeDelta = -shakeDelta;
				viewTop += shakeDelta;
			}
			viewBounds[0] = (short) viewLeft;
			viewBounds[1] = (short) viewTop;
			viewBounds[2] = (short) (viewLeft + 240);
			viewBounds[3] = (short) (viewTop + GameState.screenHeight);
			centerX = viewLeft + 120;
			centerY = viewTop + (GameState.screenHeight / 2);
			centerX = viewLeft + 120;
			centerY = viewTop + (GameState.screenHeight / 2);
			// Overrides are reset every tick, so the view follows the camera unless the lock below
			// sets them again.
			overrideY = (overrideX = 0);
			anchorY = (anchorX = -1);
		}

		// While locked, the current camera position is stored as the anchor. The next tick's view
		// uses that position.
		if (camera != null && sequenceLocked) {
			if (-5 < overrideX) {
				overrideX = -5;
				anchorX = (camera.xPos >> 8);
			}
			if (-5 < overrideY) {
				overrideY = -5;
				anchorY = (camera.posY >> 8);
			}
		}
		worldTick++;
	}

	private void setupStage() {
		// This centres the 240-pixel view in a stage stageWidth pixels wide. For example, 480 gives
		// viewLeft 120.
		viewLeft = (stageWidth - 240) >> 1;
		viewTop = 0;

		playerOneStartY = 240;
		playerTwoStartY = 240;

		// The fighters start 60 pixels in from each edge of the view. Their positions are shifted
		// into 8.8 fixed point.
		playerOneStartX = viewLeft + 60;
		playerTwoStartX = viewLeft + 240 - 60;

		Fighter.initState();

		Fighter first = Fighter.create(currentLevel + 0, 0, (playerOneStartX << 8), (playerOneStartY << 8), false);
		Fighter second = Fighter.create(enemyId + 0, 0, (playerTwoStartX << 8), (playerTwoStartY << 8), true);
		first.initPlayerOne();
		second.initPlayerTwo();
		Fighter.resultBannerPending = true;
	}

	private void drawWorld(Graphics graphics) {
		if (screenShaking) {
			// shakeTimer << 8 >> 9 is half the timer, for example 6 gives 3. The sign alternates
			// with the timer's parity, and the shake fades as the timer runs down.
			screenShaking = --shakeTimer > 0;
			if (shakeTimer % 2 == 0) {
				viewTop += shakeTimer << 8 >> 9;
			} else {
				viewTop -= shakeTimer << 8 >> 9;
			}
		}
		// A cooldown set while frameDelay is still counting is discarded. Otherwise it drops by
		// one per frame, and actor updates in updateWorld pause while it is nonzero. When it goes
		// below 0, frameDelay is reloaded to 3.
		if (--frameDelay <= 0) {
			frameDelay = 0;
			if (--cooldown < 0) {
				cooldown = 0;
				frameDelay = 3;
			}
		} else {
			cooldown = 0;
		}
		graphics.setClip(0, 0, 240, 320);
		screenGraphics.drawImage(stageImage, -viewLeft, -viewTop, 0);
		// link the actors that have a draw layer into a list sorted by that layer
		int head = -1;
		for (int i = activeHead; i >= 0; i = actorNextLinks[i]) {
			int layer;
			if ((layer = actorPool[i].drawLayer) >= 0) {
				int next = head;
				int prev = -1;
				// This is an insertion sort, ascending by drawLayer, through the drawOrderNext links.
				// A new actor goes before any actor with an equal layer. Actors with a negative
				// layer are left out of the draw list.
				for (; next >= 0 && actorPool[next].drawLayer < layer; next = drawOrderNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					head = i;
				} else {
					drawOrderNext[prev] = (short) i;
				}
				drawOrderNext[i] = (short) next;
			}
		}
		actorWalkIndex = head;
		int upperLayers = 0;
		int hintDrawn = 0;
		while (actorWalkIndex >= 0) {
			screenGraphics.setClip(0, 0, 240, 320);
			// The fill runs once, just before the first actor above layer 10. fillBackground is
			// cleared so it is not repeated.
			if (upperLayers == 0 && actorPool[actorWalkIndex].drawLayer > 10) {
				upperLayers = 1;
				if (Fighter.matchStats[19] != -1 && fillBackground) {
					screenGraphics.setColor(bgRed, bgGreen, bgBlue);
					screenGraphics.fillRect(0, 0, 240, 320);
					fillBackground = false;
				}
			}
			// hintDrawn limits the training bubble to one per frame. It is drawn before the first
			// actor whose type matches either fighter.
			if ((currentLevel == actorPool[actorWalkIndex].actorType || enemyId == actorPool[actorWalkIndex].actorType) && hasStageFlag(1)
					&& hintDrawn == 0) {
				if (trainingHintActor.state != 17) {
					int width = TrainingHint.background.getWidth();
					int height = TrainingHint.background.getHeight();
					int hintY = (trainingHintActor.posY >> 8) + 3 + height;
					// The bubble is one image drawn four times around (120, hintY). The first copy
					// is anchored at BOTTOM|RIGHT (40).
					screenGraphics.drawImage(TrainingHint.background, 120, hintY, 40);
					drawRegion(TrainingHint.background, 0, 0, width, height, 1, 120, hintY, 24);
					drawRegion(TrainingHint.background, 0, 0, width, height, 2, 120, hintY, 36);
					drawRegion(TrainingHint.background, 0, 0, width, height, 3, 120, hintY, 20);
					// 16777215 is 0xFFFFFF, white text.
					drawGlyphGrid(screenFontTexts[0 + pageIndex], screenGraphics, 120, (trainingHintActor.posY >> 8) + 18, 222, 15, 2,
							16777215);
				}
				hintDrawn = 1;
			}
			// Actor types 19 and 11 stay in the draw order but are never painted here.
			if (actorPool[actorWalkIndex].actorType != 19 && actorPool[actorWalkIndex].actorType != 11) {
				actorPool[actorWalkIndex].paint(graphics);
			}
			actorWalkIndex = drawOrderNext[actorWalkIndex];
		}
		screenGraphics.setClip(0, 0, 240, 320);
	}

	public GameCanvas() {
		int[] flagValues = { 32, 128, 2048, 8192 };
		menuCursor = 0;
		menuOffset = 0;
		scrollX = 0;
		scrollY = 0;
		menuOpened = false;
		lastGameStatus = -99;
		titleImage = null;
		titleFrame = 0;
		titleBackground = null;
		titleReady = false;
		titleLocked = false;
		cursorImage = null;
		arrowImage = null;
		arrowBackImage = null;
		arrowFrame = 0;
		anyKeyImage = null;
		soundPromptImage = null;
		soundImage = null;
		bounceIndex = 0;
		bounceOffsets = new byte[] { 0, 1, 2, 3, 4, 3, 2, 1, 0 };
		logoStep = 0;
		logoTimer = 0;
		selectedFighter = null;
		selectImage = null;
		selectBackImage = null;
		selectFrameImage = null;
		selectArrowImage = null;
		selectNameImage = null;
		helpImage = null;
		helpShown = false;
		optionImage = null;
		optionBackImage = null;
		optionCursorImage = null;
		optionChanged = false;
		storyImage = null;
		storyBackImage = null;
		storyLine = 0;
		storyTimer = 0;
		storyOffset = 0;
		storyPage = 0;
		storyScroll = 0;
		mapImage = null;
		mapBackImage = null;
		mapIconImage = null;
		mapCursorImage = null;
		mapNameImage = null;
		mapArrowImage = null;
		mapFrameImage = null;
		slideX = -50;
		slideY = 290;
		slideIn = false;
		slideOut = false;
		pauseCursor = 0;
		pauseTimer = 0;
		pauseShown = false;
		confirmShown = false;
		exitConfirmed = false;
		confirmCursor = 0;
		pauseImage = null;
		confirmImage = null;
		loadingDone = false;
		loadingProgress = 0;
		loadingBarImage = null;
		loadingIconImage = null;
		loadingStep = 0;
		loadingTimer = 0;
		tipImage = null;
		tipShown = false;
		tipIndex = 0;
		resultImage = null;
		resultTimer = 0;
		resultStep = 0;
		resultStars = 1;
		resultRank = 2;
		rewardImage = null;
		rewardCount = 0;
		rewardIndex = -1;
		rewardX = 53;
		rewardY = 123;
		rewardWidth = 120;
		rewardHeight = 117;
		statusPage = 0;
		statusCursor = 0;
		statusSelection = -1;
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		portraitPaths = new String[] { "/p00.img", "/p01.img", "/p02.img", "/p10.img", "/p11.img", "/p12.img" };
		portraitImage = null;
		portraitBackImage = null;
		portraitFrameImage = null;
		propPaths = new String[] { "/props01.img", "/props02.img", "/props03.img", "/props04.img", "/props05.img",
				"/props06.img", "/props07.img" };
		menuTabs = new String[] { "\u72b6\u6001", "\u80cc\u5305", "\u5546\u5e97" };
		tabImage = null;
		statusOpen = false;
		bagOpen = false;
		shopOpen = false;
		bagImage = null;
		cellStepX = 30;
		cellStepY = 26;
		slotImage = null;
		slotCursorImage = null;
		slotBackImage = null;
		slotSelected = false;
		shopImage = null;
		shopCursorImage = null;
		shopBackImage = null;
		slotPositions = new int[2];
		moneyBackImage = null;
		priceImage = null;
		priceTotal = 0;
		buyCount = 0;
		buyIndex = 0;
		itemCategories = new String[] { "\u836f\u54c1", "\u9053\u5177", "\u4eba\u5076" };
		categoryIndex = 0;
		itemIndex = 0;
		itemScroll = 0;
		itemUsed = false;
		dollImage = null;
		firstShow = true;
		talkShown = false;
		talkDone = false;
		talkWaiting = false;
		talkSkipped = false;
		talkLine = 0;
		talkFinished = false;
		talkTimer = 0;
		talkImage = null;
		talkBackImage = null;
		faceImage = null;
		faceBackImage = null;
		talkOffset = 0;
		glyphRanges = new byte[] { 0, 11, 11, 12, 25, 13, 41, 11, 55, 13, 60, 13, 70, 13, 74, 12, 84, 12, 90, 8, 94,
				8, 113, 13, 116, 14 };
		loadingBarImage = loadImage("/loadingBar.img");
		loadingIconImage = loadImage("/mifeng.img");
		soundPromptImage = loadImage("/issound.img");
		soundImage = loadImage("/sound.img");
		logoImage = loadImage("/megafunlogo.img");
		anyKeyImage = loadImage("/anykeystart.img");
		initTables();
		initLayout();
		loadConfig();
		setScreen(135);
		setFullScreenMode(true);
	}

	final void start() {
		levelLoadStep = 0;
		new Thread(this).start();
	}

	private static void exitApp() {
		Main.instance.destroyApp(true);
	}

	public final void run() {
		now = System.currentTimeMillis();
		if (!quitRequested) {
			// Repaints at most every 80 ms. now < lastPaint forces a repaint if the clock goes
			// backwards.
			if (((now >= (lastPaint + 80L)) || (now < lastPaint))) {
				if (animStep == 9) {
					// On screen 9, lastPaint is set 75 ms into the past, so the next repaint comes
					// about 5 ms later.
					lastPaint = System.currentTimeMillis() + 5L - 80L;
				} else {
					lastPaint = System.currentTimeMillis();
				}
				repaint();
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException ignored) {
			}
			// After its first start on its own thread, the loop re-queues itself on the display
			// thread. Each pass sleeps 20 ms first.
			Display.getDisplay(Main.instance).callSerially(this);
			return;
		}
		// Once quitRequested is set, the loop stops re-queuing itself. It pauses the game and ends the
		// application.
		stopAllAudio();
		Main.instance.destroyApp(true);
	}

	protected final void hideNotify() {
		// Screens 131 to 133 do not set wasHidden.
		if ((animStep != 131) && (animStep != 132) && (animStep != 133)) {
			wasHidden = true;
		}
		if ((animStep != 10) && (animStep != 62) && (animStep != 63) && (animStep != 64) && (animStep != 65)
				&& (animStep != 66)) {
			stopAllAudio();
		} else {
			stopAllAudio();
			returnState = animStep;
			openPauseMenuOnHide();
		}
		clearAllInput();
	}

	protected final void showNotify() {
	}

	static void setScreen(int screen) {
		// previousScreen keeps the screen that was active before this switch.
		previousScreen = animStep;
		animStep = screen;
		cursorAnimIndex = 0;
		// The frame count of the loaders 121 and 122 starts again with each screen.
		loadStep = 0;
		if (animStep == 9) {
			clearAllInput();
		}
		if ((animStep == 7) || (animStep == 108)) {
			setPanelDirection(0);
			resetPanelOffset();
		}
		switch (animStep) {
		case 71:
			if (itemFilter == 0) {
				player.filterItems((byte) -1);
			} else {
				player.filterItems((byte) 0);
			}
			createList(0);
			break;
		default:
			break;
		}
		// Screen 61 keeps the current fade, speed and intro timer values.
		if (animStep == 61) {
			return;
		}
		loadingIconX = 0;
		loadingScreenProgress = 0;
		levelLoadStep = 0;
		loadingTipIndex = pickRandomTip(0, 12);
	}

	private void releaseImages() {
		clearCache(true);
		playerBodyImage = null;
		enemyBodyImage = null;
		hpBarFull = null;
		hpBarTip = null;
		spBar = null;
		skillBar = null;
		timerDigitsImage = null;
		comboDigitsImage = null;
		skillNumImg = null;
		menuImg = null;
		resultIngotIcon = null;
		resultTotalDigitsImage = null;
		resultTitleImage = null;
		resultDigitsImage = null;
		if (flashImages != null) {
			// Elements are cleared before the array reference is dropped.
			for (byte i = 0; i < flashImages.length; i++) {
				flashImages[i] = null;
			}
		}
		flashImages = null;
		hpBack = null;
		spBack = null;
		skillBack = null;
		alphaBar = null;
		blackBar = null;
		borderImage = null;
		if (iconFrames != null) {
			for (byte i = 0; i < iconFrames.length; i++) {
				iconFrames[i] = null;
			}
		}
		iconFrames = null;
		hpBack = null;
		remindImage = null;
		loseImage = null;
		System.gc();
		screenFontTexts = null;
		stageImage = null;
	}
    static boolean active;
    private static String[] messages;
    static int globalCounter;
    static byte[] byteValues;
    static short[] shortValues;
    static byte[][][] byteCubes;
    static int updateCount;
    static int viewCount;
    static Fighter focusActor;
    static int[] intValues;
    public static int sharedValue;
    static boolean optionFlag;
    static Image backgroundImage;
    static Image foregroundImage;
    static short shortValue;
    static Image[] images;
    static Image extraImage;
    static byte[][] byteRows;
    static boolean optionEnabled;
    static int ownFighterSlot;
    static int maxCombo;
    private static int extraTotal;
    private static int scoreTotal;
    private static boolean finalRewardShown;
    static short earnings;
    private boolean rewardShown;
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
    static boolean roundTied;
    private static int stageFlags;
    static int curtainStep;
    static Graphics screenGraphics;
    static Image softKeysImage;
    private int currentOpponentSlot;
    private int resultCursor;

    private void drawResultScreen() {
        // Only result 0 counts as a win here, so a draw (2) takes the losing branches.
        int won = roundWinner == 0 ? 1 : 0;
        drawBackground();
        drawOverlay();
        prepareView(0, 0);
        spriteSheets[19].imageBank = sprites[19];
        // Grows with the square of the combo: maxCombo 4 gives 5*4/10 = 2, maxCombo 9 gives
        // 10*9/10 = 9.
        int comboBonus = (1 + maxCombo) * maxCombo / 10;
        // Same as scoreTotal / 12 rounded down: 120 gives 60 / 6 = 10.
        int scoreBonus = (scoreTotal >> 1) / 6;
        // Same as extraTotal / 4 rounded down: 30 gives 15 / 2 = 7.
        int extraBonus = (extraTotal >> 1) / 2;
        int totalBonus = comboBonus + scoreBonus + extraBonus;
        if (Inventory.rewardBoost != 0) {
            totalBonus += totalBonus;
        }
        // 50 for the first step, doubled for every further one
        int stageReward = 0;
        // Streak 0 leaves 0; streak 1 gives 50, 3 gives 200, 4 gives 400. challengeWinCount counts the
        // challenge wins (65), challengeFightCount the challenge fights loaded (loadLevel).
        for (short step = 0; step < challengeWinCount; step++) {
            if (step == 0) {
                stageReward += (step + 1) * 50;
            } else {
                stageReward <<= 1;
            }
        }
        if (Inventory.rewardBoost != 0) {
            stageReward += stageReward;
        }
        // Flag 64 picks the stage-reward layout; any other stage shows the three bonus rows and
        // their total.
        if (!hasStageFlag(64)) {
            spriteSheets[19].paintFrame(0, 5, 120, 176, false, false);
            // The result images are loaded with the HUD (loadHudImages).
            screenGraphics.drawImage(resultTitleImage, 120, 112, 17);
            for (byte row = 0; row < 3; row++) {
                // The label image stacks 16-pixel rows; row n is cut from y = 16n and drawn 23
                // pixels below the one before.
                drawRegion(resultLabelsImage, 0, 0 + (row << 4), resultLabelsImage.getWidth(), 16, 0, 60, 147 + row * 23, 0);
            }
            drawNumber(resultDigitsImage, comboBonus, 118, 150, 1, 0, screenGraphics);
            drawNumber(resultDigitsImage, scoreBonus, 118, 173, 1, 0, screenGraphics);
            drawNumber(resultDigitsImage, extraBonus, 118, 195, 1, 0, screenGraphics);
            drawNumber(resultTotalDigitsImage, totalBonus, 127, 219, 1, 0, screenGraphics);
            screenGraphics.drawImage(resultIngotIcon, 69, 216, 0);
            drawCursor(resultCursor);
        } else {
            spriteSheets[19].paintFrame(0, 7, 120, 154, false, false);
            if (won != 0) {
                drawGlyphGrid(screenFontTexts[16], screenGraphics, 52, 72, 136, 15, 0, 0);
            } else {
                // A loss zeroes the reward, so the popup further down can never pay a value from a
                // lost round.
                stageReward = 0;
                drawGlyphGrid(screenFontTexts[17], screenGraphics, 52, 72, 136, 15, 0, 0);
            }
            drawGlyphGrid(screenFontTexts[18], screenGraphics, 60, 163, 240, 15, 0, 0);
            drawNumber(challengeFightCount, screenGraphics, 123, 163, 0);
            drawGlyphGrid(screenFontTexts[19], screenGraphics, 60, 179, 240, 15, 0, 0);
            drawNumber(challengeWinCount, screenGraphics, 123, 179, 0);
            drawGlyphGrid(screenFontTexts[20], screenGraphics, 60, 195, 240, 15, 0, 0);
            if (won != 0) {
                drawNumber(stageReward, screenGraphics, 123, 195, 16711680);
            } else {
                drawNumber(0, screenGraphics, 123, 195, 16711680);
            }
            drawGlyphGrid(screenFontTexts[21], screenGraphics, 60, 211, 240, 15, 0, 0);
            if (won != 0) {
                // The last row shows twice the stage reward.
                drawNumber(stageReward << 1, screenGraphics, 123, 211, 0);
            } else {
                drawNumber(0, screenGraphics, 123, 211, 0);
            }
            // The top half of the soft-key image is always drawn; the bottom half only after a
            // win.
            drawRegion(softKeysImage, 0, 0, softKeysImage.getWidth(), softKeysImage.getHeight() >> 1, 0, 44, 235, 0);
            if (won != 0) {
                drawRegion(softKeysImage, 0, softKeysImage.getHeight() >> 1, softKeysImage.getWidth(), softKeysImage.getHeight() >> 1, 0, 180, 235, 0);
            }
        }
        // while a reward popup is open, only wait for it to close
        if (hasStageFlag(64)) {
            if (rewardShown) {
                if (hud.isEmpty()) {
                    finishResult();
                }
                return;
            }
        } else if (hasStageFlag(16) && finalRewardShown) {
            if (hud.isEmpty()) {
                finishResult();
            }
            return;
        }
        // Any of these three keys continues; key 131072 only claims the stage reward on a won
        // flag-64 stage.
        if (!isKeyDown(65536) && !isKeyDown(1048576) && !isKeyDown(512)) {
            if (isKeyDown(131072) && hasStageFlag(64) && won != 0) {
                player.addGold(stageReward);
                hud.addValue(9, stageReward);
                // From the next frame the wait at the top returns early, so these points are added
                // only once.
                rewardShown = true;
            }
        } else {
            // Flags are tested in the order 4, 16, 64; a stage carrying several takes the first
            // branch.
            if (hasStageFlag(4)) {
                player.addGold(totalBonus);
                curtainHeight = 0;
                setScreen(127);
                return;
            }
            if (hasStageFlag(16)) {
                player.addGold(totalBonus);
                removeOption(currentOpponentSlot);
                nextOpponentId = pickRandomOption();
                currentOpponentSlot = nextOpponentId;
                if (optionList.size() <= 0) {
                    // Makes later frames wait for the popup, so the 1000 points are added once.
                    finalRewardShown = true;
                    hud.addValue(10, 1000);
                    player.addGold(1000);
                    return;
                }
                prepareStage();
                setScreen(9);
                return;
            }
            if (hasStageFlag(64)) {
                if (won != 0) {
                    setStageFlag(32);
                    removeOption(currentOpponentSlot);
                    nextOpponentId = pickRandomOption();
                    currentOpponentSlot = nextOpponentId;
                    if (optionList.size() <= 0) {
                        // With no stage left, progress restarts from the base stage.
                        initOptionList();
                        removeOption(ownFighterSlot);
                        nextOpponentId = pickRandomOption();
                        currentOpponentSlot = nextOpponentId;
                    }
                    // Integer division: a reward of 2500 adds 250.
                    earnings += stageReward / 10;
                    prepareStage();
                    setScreen(9);
                    return;
                }
                // A lost flag-64 stage shows the popup with 0 and then waits for it to close.
                hud.addValue(9, 0);
                rewardShown = true;
                return;
            }
        }
    }

    private void updateRound() {
        tickRoundTimer();
        // Results start only when both sides are ready and no script is playing.
        if (endPoseDone[0] && endPoseDone[1] && !scriptRunning) {
            startResult();
            setScreen(65);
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
        switch (roundWinner) {
            case 0:
                if (Fighter.isInWinPose(Fighter.playerOne) && Fighter.playerOne.animDone) {
                    playTrack(2, 1);
                    // Shift binds after the addition: (120 + viewLeft) << 8 in 8-bit fixed point;
                    // 48640 is 190 << 8.
                    Fighter.create(9, 7, 120 + viewLeft << 8, 48640, false);
                    Fighter.resultBannerPending = false;
                    // Only a result-0 round feeds the totals used by the result bonuses.
                    extraTotal += Fighter.matchStats[8] / 12;
                    scoreTotal += Fighter.matchStats[0];
                    return;
                }
                break;
            case 1:
                if (Fighter.isInWinPose(Fighter.playerTwo) && Fighter.playerTwo.animDone) {
                    playTrack(3, 1);
                    Fighter.create(9, 9, 120 + viewLeft << 8, 48640, false);
                    Fighter.resultBannerPending = false;
                    return;
                }
                break;
            case 2:
                if (Fighter.isInLosePose(Fighter.playerTwo) && Fighter.playerTwo.animDone && Fighter.isInLosePose(Fighter.playerOne) && Fighter.playerOne.animDone) {
                    Fighter.create(9, 8, 120 + viewLeft << 8, 48640, false);
                    Fighter.resultBannerPending = false;
                    return;
                }
                break;
            case 3:
                if (Fighter.isInWinPose(Fighter.playerOne) && Fighter.playerOne.animDone) {
                    Fighter.create(9, 7, 120 + viewLeft << 8, 48640, false);
                    Fighter.resultBannerPending = false;
                    return;
                }
                break;
            case 4:
                if (Fighter.isInLosePose(Fighter.playerOne) && Fighter.playerOne.animDone) {
                    Fighter.create(9, 9, 120 + viewLeft << 8, 48640, false);
                    Fighter.resultBannerPending = false;
                }
                break;
            default:
                break;
        }
    }

    private static void tickRoundTimer() {
        // Ticks only while animStep is 10, the round is running and stage flag 2 is clear.
        if (!hasStageFlag(2) && !fightHalted && animStep == 10) {
            if (--roundTimer <= 0) {
                roundTimer = 0;
                if (Fighter.matchStats[0] == Fighter.matchStats[1]) {
                    roundTied = true;
                    roundWinner = 2;
                } else if (Fighter.matchStats[0] >= Fighter.matchStats[1]) {
                    roundWinner = 0;
                    Fighter.matchStats[15]++;
                } else if (Fighter.matchStats[0] < Fighter.matchStats[1]) {
                    roundWinner = 1;
                    Fighter.matchStats[16]++;
                }
                scriptRunning = false;
                fightHalted = true;
            }
            return;
        }
    }

    static void startScript() {
        // Setting fightHalted also stops the round timer while the script plays.
        fightHalted = true;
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
        entranceDone = new boolean[2];
        curtainStep = 0;
        // Each round starts with no status on either fighter (Fighter.statusFlags).
        if (Fighter.playerTwo != null) {
            Fighter.playerTwo.clearStatus();
        }
        if (Fighter.playerOne != null) {
            Fighter.playerOne.clearStatus();
        }
    }

    private static void openCurtain() {
        if (curtainHeight <= 0) {
            if (animStep == 123) {
                setScreen(113);
                return;
            }
            setScreen(62);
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
        int width = ImageRes.getImageWidth(1);
        int height = ImageRes.getImageHeight(1);
        ImageRes.drawBackground(1, screenGraphics, 0, curtainHeight, 0);
        ImageRes.drawSprite(1, 0, 0, width, height, 3, 0, 320 - curtainHeight, 36);
    }

    private void closeCurtain() {
        // Growing by 15 from 0 reaches 320 after 22 frames.
        if (curtainHeight >= 320) {
            if (!roundTied) {
                Fighter.matchStats[10]++;
            }
            // stats[15] counts result-0 wins and stats[16] result-1 wins; the match goes on until
            // one reaches 2.
            if (Fighter.matchStats[15] < 2 && Fighter.matchStats[16] < 2) {
                resetGameState();
                resetActorsState();
                setupStage();
                initBars();
                resetCurtain();
                setScreen(61);
                return;
            }
            endMatch();
            // The next stage is opened only when the result-0 side took the match.
            if (Fighter.matchStats[15] >= 2) {
                prepareStage();
                setScreen(9);
                removeOption(currentOpponentSlot);
                nextOpponentId = pickRandomOption();
                currentOpponentSlot = nextOpponentId;
            }
            return;
        }
        curtainHeight += 15;
    }

    static void placePlayer() {
        Fighter.playerOne.moveId = 39;
        switch (Fighter.playerOne.actorType) {
            case 0:
                // Same as (viewLeft + 350) << 8: 110 pixels past the right edge of the 240-wide
                // view. Other kinds keep their position and only face left.
                Fighter.playerOne.xPos = viewLeft + 240 + 110 << 8;
                Fighter.playerOne.facingLeft = true;
                break;
            case 1:
                Fighter.playerOne.facingLeft = false;
                break;
            case 2:
                Fighter.playerOne.facingLeft = false;
                break;
            case 3:
                Fighter.playerOne.facingLeft = false;
                break;
            case 4:
                Fighter.playerOne.facingLeft = false;
                break;
            case 5:
                Fighter.playerOne.facingLeft = false;
                break;
            default:
                break;
        }
        Fighter.startEntranceAnim(Fighter.playerOne);
    }

    static void placeRival() {
        Fighter.playerTwo.moveId = 39;
        switch (Fighter.playerTwo.actorType) {
            case 0:
                // Same as (viewLeft - 110) << 8: 110 pixels left of the view.
                Fighter.playerTwo.xPos = viewLeft - 110 << 8;
                Fighter.playerTwo.facingLeft = false;
                break;
            case 1:
                Fighter.playerTwo.facingLeft = true;
                break;
            case 2:
                Fighter.playerTwo.facingLeft = true;
                break;
            case 3:
                Fighter.playerTwo.facingLeft = true;
                break;
            case 4:
                Fighter.playerTwo.facingLeft = true;
                break;
            case 5:
                Fighter.playerTwo.facingLeft = true;
                break;
            default:
                break;
        }
        Fighter.startEntranceAnim(Fighter.playerTwo);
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

    static void loadTrainingTable() {
        trainingStepsPerFighter = configTable[4][0];
        // The quota is scaled by Fighter.fighterCount before loading the table.
        trainingSteps = MathUtil.takeConfigRows(5, trainingStepsPerFighter * Fighter.fighterCount);
    }

    private static void advanceTrainingStep() {
        pageIndex++;
        trainingHintActor.setAnimation(17, true);
        if (pageIndex >= trainingStepsPerFighter) {
            // Stays true once reached.
            trainingComplete = true;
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
        stages = new Spawner[definitions.length];
        for (byte index = 0; index < stages.length; index++) {
            stages[index] = new Spawner(definitions[index]);
        }
        listItems = new Vector();
        new Vector<>();
    }

    private Spawner findMission(int id) {
        for (byte index = 0; index < stages.length; index++) {
            if (stages[index].getMissionId() == id) {
                return stages[index];
            }
        }
        return null;
    }

    private void collectMissionIds(int group) {
        // Cleared first so repeated calls do not pile up ids; ids are stored as strings.
        listItems.removeAllElements();
        for (int index = 0; index < stages.length; index++) {
            if (stages[index].getSubType() == group) {
                listItems.addElement(new StringBuffer().append(stages[index].getMissionId()).toString());
            }
        }
    }

    private void checkFirstMission() {
        int passed = 1;
        if (roundWinner == 0) {
            if (stages[0].canSpawn()) {
                if (stages[0].isFinished()) {
                    setScreen(116);
                    stages[0].spawnDrops();
                } else {
                    passed = 0;
                }
            } else {
                // Flag 32 is set only while the round is rebuilt; restartRound ends in state 61
                // either way.
                Spawner.increment();
                setStageFlag(32);
                restartRound();
                clearStageFlag(32);
            }
        } else {
            passed = 0;
        }
        // A loss, or a started mission not yet complete, leads to state 115.
        if (passed == 0) {
            setScreen(115);
        }
    }

    private void updateMissionRetry() {
        drawBackground();
        drawOverlay();
        // 1114624 is 65536 + 1048576 + 512, the same three continue keys combined.
        if (isKeyDown(1114624)) {
            Spawner.reset();
            clearStageFlag(32);
            restartRound();
        }
    }

    private void drawMissionScreen() {
        drawBackground();
        drawOverlay();
    }

    private void restartRound() {
        resetGameState();
        resetActorsState();
        setupStage();
        initBars();
        resetCurtain();
        setScreen(61);
    }

    private static Animation logoAnim;
    private static Animation logoLoopAnim;
    private Image[] titleLights;
    static int pendingCount;
    private static short challengeFightCount;
    private static short challengeWinCount;
    static short challengeDifficulty;
    private Spawner[] stages;
    static int tickCount;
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
    private Image activateBackImg;
    private Image buttonImage;
    private byte promptBobIndex;
    private static byte[] promptBobOffsets;
    private byte logoScreenTimer;
    private Image transitionImage;
    private int mainMenuCursor;
    private Fighter backdrop;
    private Image chooseBoxImg;
    private Image tipBackImage;
    private static int modeIndex;
    private boolean trainingModeChosen;
    private static int rulesViewHeight;
    private int listCursor;
    private int missionPage;
    private int listOffset;
    private Vector listItems;
    private int arrowBobOffset;
    private static int moveCloudWidth;
    private Image backdropImage;
    private int moveCloudBottomX;
    private int moveCloudBottomCopyX;
    private int moveCloudTopX;
    private int moveCloudTopCopyX;
    private int splashAnchor;
    private boolean storyClearHintPending;
    private int soundOptionCursor;
    private int lastDirection;
    private int rulesBoxX;
    private int rulesBoxY;
    private int rulesBoxWidth;
    private int rulesBoxHeight;
    private int rulesScroll;
    private int rulesTextBottom;
    private Image bobbingArrowImg;
    private boolean statusScreenActive;
    private boolean browsing;
    private boolean choosingEquipSlot;
    private boolean browseMode;
    private Image heroStatusBackImg;
    // The mission list's rows: two rows of one image, plain and chosen.
    private Image taskBackImg;
    private boolean bagMenuActive;
    private boolean choosingBagCategory;
    static Image propsImg;
    /**
     * One entry per scriptedKeyPairs pair. Once set, that pair never fires again.
     */
    private boolean[] keyDone;
    private static int keyCount;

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

            // While the lock set by hideNotify holds (wasHidden, until FIRE or 5), the prompt
            // returns before screenGraphics is set or keys are read, so no game state advances.
            if (wasHidden) {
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
            if (hasStageFlag(4) && animStep != 9) {
                if (animStep != 72) {
                    for (int i = 0; i < keyCount; ++i) {
                        if (pendingKey == scriptedKeyPairs[i << 1] && !keyDone[i]) {
                            showKeyMessage(scriptedKeyPairs[(i << 1) + 1]);
                            keyDone[i] = true;
                        }
                    }
                }

                // State 10 gets a rememberRoundMusic call here, before the switch, on every frame of mode
                // 4.
                if (animStep == 10) {
                    rememberRoundMusic();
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
                    drawPressKey();
                    if (hasKeyPressed()) {
                        startSlide(0);
                        setScreen(7);
                        setPanelDirection(0);
                        resetPanelOffset();
                    }
                    break;

                case 5:
                    if (isKeyDown(1048576)) {
                        stopMusic();
                        unloadLevel();
                    }
                    break;

                case 6:
                    paintAboutPage();
                    break;

                case 7: {
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    String[] options = {"开始游戏", "设置", "帮助", "关于", "退出"};
                    // Scene targets line up with options. The quit entry is last, so
                    // options.length - 1 is the quit index used below.
                    int[] targets = {67, 18, 22, 6, 800};
                    screenGraphics.drawImage(backdropImage, 0, 0, 20);
                    drawClouds(getPanelOffset());
                    setPosition(backdrop, 120 - getSlideX(), 160);
                    drawBackdrop(0);
                    drawMainMenu(getSlideX());
                    stepSlide();
                    // While the quit prompt is up it is drawn over the menu, and up/down are
                    // ignored.
                    if (confirmExit) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        drawBackTiles(0, 0);
                        setPosition(backdrop, 120, 160);
                        drawBackdrop(4);
                        drawGlyphGrid(loadingFontTexts[120], screenGraphics, 120, 154, 240, 15, 2, 5251090);
                    }

                    drawBottomBar(0);
                    if (isSlideDone()) {
                        if (isSlideDone() && isSlidingOut()) {
                            startSlide(0);
                            if (targets[mainMenuCursor] == 18) {
                                // soundSetting is 5 or 0 depending on which key left the splash in
                                // state 100. It picks the first card shown in state 18.
                                soundOptionCursor = soundSetting == 5 ? 0 : 1;
                            }
                            setScreen(targets[mainMenuCursor]);
                        }

                        // Both directions wrap, so the menu cycles through all five entries.
                        if (isKeyDown(65)) {
                            if (!confirmExit) {
                                resetCursorFrame();
                                --mainMenuCursor;
                                if (mainMenuCursor < 0) {
                                    mainMenuCursor = options.length - 1;
                                }
                            }
                        } else if (isKeyDown(4098)) {
                            if (!confirmExit) {
                                resetCursorFrame();
                                ++mainMenuCursor;
                                if (mainMenuCursor > options.length - 1) {
                                    mainMenuCursor = 0;
                                }
                            }
                        } else {
                            // The confirm key on any entry but quit starts a stage transition. On
                            // quit it opens the prompt, and pressed again while the prompt is up
                            // it saves and ends the app. The back key closes an open prompt, or
                            // opens it if none is up.
                            if (isKeyDown(1114624)) {
                                if (confirmExit) {
                                    player.save();
                                    Main.instance.destroyApp(true);
                                }
                                if (mainMenuCursor != options.length - 1) {
                                    setPanelDirection(1);
                                    setSlideSet(0);
                                    beginSlideOut();
                                    break;
                                }
                            } else {
                                if (!isKeyDown(131072)) {
                                    break;
                                }
                                if (confirmExit) {
                                    confirmExit = false;
                                    setScreen(7);
                                    break;
                                }
                            }
                            // ask for confirmation before quitting
                            confirmExit = true;
                        }
                    }
                    break;
                }

                case 9:
                    clearScreen();
                    if (levelLoadStep == 0) {
                        stopMusic();
                    }
                    drawLoadingScreen();
                    loadLevel();
                    break;

                case 10:
                    handleTimeout();
                    // In modes 16, 64 and 4 this key is pressed again every frame until the state
                    // becomes 11.
                    if (animStep != 11 && (hasStageFlag(16) || hasStageFlag(64) || hasStageFlag(4))) {
                        playTrack(5 + enemyId, -1);
                    }

                    // Sprites only advance while no sequence is running, so scripted sequences
                    // freeze the field.
                    if (isScriptStepDone()) {
                        updateWorld();
                    }

                    Fighter.updateStats();
                    drawWorld(g);
                    updateFight();
                    drawHud();
                    drawMenuBar();
                    if (GameState.soundEnabled) {
                        drawGlyphGrid(loadingFontTexts[13], screenGraphics, 1, 305, 240, 15, 0, 16711680);
                        if (isKeyDown(65536)) {
                            stopMusic();
                            clearPending();
                            rememberRoundMusic();
                            // The shop draws the backdrop actor and releases it on Back to the
                            // fight (runPremiumShop), as the pause menu does (openPauseMenu).
                            loadBackdrop();
                            openPremiumShop();
                            setScreen(131);
                        }
                    }
                    break;

                case 11:
                    running = false;
                    drawWorld(g);
                    drawHud();
                    paintPauseMenu();
                    drawSkipLabel();
                    if (isKeyDown(131072)) {
                    }
                    break;

                case 16:
                    drawWorld(g);
                    drawHud();
                    if (dialogActor != null) {
                        dialogActor.updateActor();
                    }

                    // Leaves the dialog when the current dialog reports Fighter.dialogDone, or when
                    // there is no dialog and the HUD message has closed.
                    if (dialogActor != null && Fighter.dialogDone || dialogActor == null && !hud.isVisible()) {
                        Fighter.trackDialogOpen = false;
                        setScreen(113);
                    }
                    break;

                case 18:
                case 88:
                    paintSoundSettings();
                    break;

                case 22:
                case 89:
                    paintHelpPage();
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

                    if (animStep == 61 && (hasStageFlag(16) || hasStageFlag(64) || hasStageFlag(4))) {
                        playTrack(5 + enemyId, -1);
                    }

                    drawWorld(g);
                    drawHud();
                    openCurtain();
                    drawCurtain();
                    Fighter.updateStats();
                    break;

                case 62:
                    handleTimeout();
                    drawWorld(g);
                    updateWorld();
                    drawHud();
                    drawMenuBar();
                    // Both buttons must be down in the same frame. A queued attack uses the odd
                    // frame after 2 * matchStats[10].
                    if (entranceDone[0] && entranceDone[1]) {
                        if (hasStageFlag(4) && Fighter.matchStats[10] == 0 && !attackQueued) {
                            // + binds tighter than <<, so x is (120 + viewLeft) << 8. That is 30720
                            // when viewLeft is 0.
                            Fighter.create(9, 0 + (Fighter.matchStats[10] << 1), 120 + viewLeft << 8, 48640, false);
                            setScreen(64);
                        } else {
                            int frame = 0 + (Fighter.matchStats[10] << 1);
                            if (attackQueued) {
                                attackQueued = false;
                                ++frame;
                            }
                            Fighter.create(9, frame, 120 + viewLeft << 8, 48640, false);
                            setScreen(64);
                        }
                    }
                    Fighter.updateStats();
                    break;

                case 63:
                    drawWorld(g);
                    updateWorld();
                    drawHud();
                    if (Fighter.dialogDone) {
                        Fighter.create(9, 0 + (Fighter.matchStats[10] << 1), 120 + viewLeft << 8, 48640, false);
                        setScreen(64);
                    }
                    break;

                case 64:
                    handleTimeout();
                    drawWorld(g);
                    updateWorld();
                    drawHud();
                    updateRound();
                    drawMenuBar();
                    Fighter.updateStats();
                    break;

                case 65:
                    handleTimeout();
                    updateWorld();
                    drawWorld(g);
                    drawHud();
                    // idleCounter / 60 > 0 becomes true once 60 frames have passed in this state.
                    ++idleCounter;
                    if (Fighter.resultBannerPending) {
                        playResultAnimation();
                    }

                    if (idleCounter / 60 > 0) {
                        curtainHeight = 0;
                        if (!hasStageFlag(4) && !hasStageFlag(16)) {
                            // Outside modes 4 and 16 the next scene depends on flag 8 or 64. In
                            // modes 4 and 16 it depends on whether matchStats[15] reached 2.
                            if (hasStageFlag(8)) {
                                checkFirstMission();
                            } else if (hasStageFlag(64)) {
                                // The fighter stats are copied here because state 76 shows these
                                // fields, not the live array.
                                if (roundWinner == 0) {
                                    ++challengeWinCount;
                                }
                                carriedHp = Fighter.matchStats[0];
                                carriedSkillStock = Fighter.matchStats[4];
                                carriedSpEnergy = Fighter.matchStats[6];
                                carriedSkillBar = Fighter.matchStats[13];
                                setScreen(76);
                            } else {
                                setScreen(66);
                            }
                        } else if (Fighter.matchStats[15] >= 2) {
                            // The three bonuses are added to the running total only on this path.
                            // It is cleared when the round is restarted from state 66.
                            bonusTotal += rivalStreakBonus + bonusB + bonusC;
                            setScreen(76);
                        } else {
                            setScreen(66);
                        }
                    }
                    Fighter.updateStats();
                    break;

                case 66: {
                    updateWorld();
                    drawWorld(g);
                    drawHud();
                    // This reduces to matchStats[16] < 2, since the first clause already
                    // requires it.
                    boolean showCurtain = Fighter.matchStats[15] < 2 && Fighter.matchStats[16] < 2
                            || Fighter.matchStats[16] < 2;
                    if (showCurtain) {
                        closeCurtain();
                    } else {
                        drawResultPanel(screenGraphics);
                    }

                    if (!showCurtain) {
                        // Any of the three confirm bits restarts the round. The stats, timers,
                        // bars and bonus total are reset before going to 61.
                        if (isKeyDown(65536) || isKeyDown(1048576) || isKeyDown(512)) {
                            resetGameState();
                            Fighter.initStats();
                            rebuildStage();
                            initBars();
                            resetCurtain();
                            bonusTotal = 0;
                            setScreen(61);
                        } else if (isKeyDown(131072)) {
                            // In mode 4 the back key spends one hold, and holdCount never goes
                            // below 0.
                            if (hasStageFlag(4) && --holdCount < 0) {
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
                    drawBackground();
                    setPosition(backdrop, 120 - getSlideX(), 160);
                    drawBackdrop(0);
                    drawTitle((240 - titleBoxImg.getWidth()) / 2, 75, 0, getSlideX());
                    drawModeBoxes(getSlideX());
                    drawModeLabels(getSlideX());
                    int shift = getSlideX();
                    // Each row is 110 + modeIndex * (half the box height + 10) pixels down. The
                    // box image holds two frames stacked vertically.
                    drawFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - shift,
                            110 + modeIndex * (chooseBoxImg.getHeight() / 2 + 10),
                            chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                    drawCursor((240 - chooseBoxImg.getWidth()) / 2 - 5 - shift,
                            110 + modeIndex * (chooseBoxImg.getHeight() / 2 + 10) - 5);
                    drawFrame(modeChangeImg, (240 - modeChangeImg.getWidth() / 2) / 2 - shift,
                            110 + modeIndex * (modeChangeImg.getHeight() / 4 + 13),
                            modeChangeImg.getWidth() / 2, modeChangeImg.getHeight() / 4, modeIndex, 1, 1);
                    nextCursorFrame();
                    stepSlide();
                    drawBottomBar(0);
                    if (isSlideDone()) {
                        if (isSlideDone() && isSlidingOut()) {
                            startSlide(0);
                            switch (pendingAction) {
                                case 0:
                                    // Only pendingAction 0 sets trainingModeChosen. State 111 clears it again.
                                    trainingModeChosen = true;
                                    playTrack(4, -1);
                                    resetList();
                                    resetSelection();
                                    initOptionList();
                                    resetStageFlags(1);
                                    setScreen(targets[modeIndex]);
                                    break;
                                case 1:
                                    setScreen(targets[modeIndex]);
                                    break;
                                case 2:
                                    playTrack(4, -1);
                                    autoBattle = false;
                                    resetSelection();
                                    initOptionList();
                                    resetStageFlags(16);
                                    setScreen(targets[modeIndex]);
                                    break;
                                case 3:
                                    playTrack(4, -1);
                                    resetSelection();
                                    initOptionList();
                                    challengeFightCount = 0;
                                    challengeWinCount = 0;
                                    challengeDifficulty = 0;
                                    resetStageFlags(64);
                                    setScreen(targets[modeIndex]);
                                    break;
                                case 4:
                                    playTrack(1, -1);
                                    modeIndex = 0;
                                    setPendingAction(-1);
                                    setScreen(7);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Up and down wrap over the four modes.
                        if (isKeyDown(65)) {
                            resetCursorFrame();
                            if (--modeIndex < 0) {
                                modeIndex = modes.length - 1;
                            }
                        } else if (isKeyDown(4098)) {
                            resetCursorFrame();
                            if (++modeIndex > modes.length - 1) {
                                modeIndex = 0;
                            }
                        } else if (isKeyDown(131072)) {
                            setPendingAction(4);
                            setPanelDirection(1);
                            setSlideSet(1);
                            beginSlideOut();
                        } else if (isKeyDown(1114624)) {
                            if (modeIndex == 0) {
                                setSlideSet(0);
                                beginSlideOut();
                                setPanelDirection(0);
                                resetPanelOffset();
                                setPendingAction(0);
                            } else if (modeIndex == 1) {
                                setSlideSet(0);
                                beginSlideOut();
                                setPendingAction(1);
                            } else if (modeIndex == 2) {
                                setSlideSet(0);
                                beginSlideOut();
                                setPanelDirection(0);
                                resetPanelOffset();
                                setPendingAction(2);
                            } else if (modeIndex == 3 && Inventory.isFeatureOn()) {
                                setSlideSet(0);
                                beginSlideOut();
                                setPendingAction(3);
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
                    runStoryScroll(screenGraphics, 0, false);
                    break;

                case 76:
                    drawResultScreen();
                    break;

                case 81:
                case 92:
                case 93:
                case 96:
                    loadMenuImages();
                    // The font file is loaded only while screenFontTexts is still null.
                    if (screenFontTexts == null) {
                        loadFont("/menufont.bin");
                    }
                    break;

                case 99:
                    Fighter.initState();
                    updateWorld();
                    setScreen(123);
                    break;

                case 100:
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    // promptBobOffsets holds per-frame vertical offsets, so the centre image bobs as
                    // promptBobIndex cycles.
                    screenGraphics.drawImage(soundPromptImage, (240 - soundPromptImage.getWidth()) / 2,
                            160 - soundPromptImage.getHeight() - 15 + promptBobOffsets[promptBobIndex], splashAnchor);
                    drawRegion(soundImage, 0, 0, soundImage.getWidth(), soundImage.getHeight(), 0,
                            (240 - soundImage.getWidth()) / 2, 166, 0);
                    drawRegion(soundImage, 0, 0, soundImage.getWidth() / 6, soundImage.getHeight(), 0, 5,
                            320 - soundImage.getHeight() - 5, 0);
                    drawRegion(soundImage, soundImage.getWidth() / 6, 0, soundImage.getWidth() / 6,
                            soundImage.getHeight(), 0, 240 - soundImage.getWidth() / 6 - 5,
                            320 - soundImage.getHeight() - 5, 0);
                    ++promptBobIndex;
                    if (promptBobIndex > promptBobOffsets.length - 1) {
                        promptBobIndex = 0;
                    }
                    // The splash images are dropped before leaving, and soundSetting records which key
                    // was used.
                    if (isKeyDown(65536)) {
                        soundSetting = 5;
                        soundImage = null;
                        soundPromptImage = null;
                        loadingIconX = 0;
                        setScreen(122);
                        break;
                    }
                    if (isKeyDown(131072)) {
                        soundSetting = 0;
                        soundImage = null;
                        soundPromptImage = null;
                        loadingIconX = 0;
                        setScreen(122);
                    }
                    break;

                case 102:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    runStatusScreen();
                    // & binds tighter than |, so the back bit always leaves. Bit 1 only leaves
                    // when not browsing.
                    if (isKeyDown(131072) | isKeyDown(1) && !browsing) {
                        setScreen(71);
                        statusScreenActive = false;
                        browsing = false;
                        choosingEquipSlot = false;
                        browseMode = false;
                    }
                    break;

                case 103:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    runBagScreen();
                    if (isKeyDown(131072) | isKeyDown(1) && !bagMenuActive) {
                        setScreen(71);
                        bagMenuActive = false;
                        choosingBagCategory = false;
                        browsing = false;
                    }
                    break;

                case 104:
                    drawEquipMenu(screenGraphics);
                    break;

                case 105:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    runShop();
                    // Back on the buy/sell choice clears inputEnabled (runShop).
                    if (isKeyDown(131072) | isKeyDown(1) && !inputEnabled) {
                        setScreen(71);
                        bagMenuActive = false;
                    }
                    break;

                case 107:
                case 108:
                    runHeroSelect();
                    break;

                case 109:
                    paintTutorialMenu(screenGraphics);
                    break;

                case 110: {
                    clearScreen();
                    // Tutorial hint machine. In the awaitingKeys phase the player must press the keys of
                    // keySequences[currentStep] in order, and keyProgress[currentStep] is the next index. In
                    // the awaitingConfirm phase the text at followUpTextIds[currentStep] shows until a confirm
                    // key is pressed.
                    StageData hint = tutorialSteps;
                    int textId = 0;
                    if (hint.awaitingKeys) {
                        textId = hint.promptTextIds[hint.currentStep];
                    } else if (hint.awaitingConfirm) {
                        textId = hint.followUpTextIds[hint.currentStep];
                    }
                    // With both flags false there is nothing to show, and the screen stays
                    // cleared.
                    if (!hint.awaitingKeys && !hint.awaitingConfirm) {
                        break;
                    }
                    // A text id of -1 means no text for this step.
                    if (textId != -1) {
                        drawGlyphGrid(loadingFontTexts[textId], screenGraphics, 0, 0, hint.wrapWidth, 15, 0, 16777215);
                    }
                    byte step = hint.currentStep;
                    // Each keySequences entry is a bit number. For example a value of 4 needs the key bit
                    // 16. keySequences[step] must not be empty, because this index is read in both phases.
                    int keyMask = 1 << hint.keySequences[step][hint.keyProgress[step]];
                    if (hint.awaitingKeys) {
                        if (isKeyDown(keyMask)) {
                            hint.keyProgress[step]++;
                            if (hint.keyProgress[step] > hint.keySequences[step].length - 1) {
                                hint.keyProgress[step] = 0;
                                hint.awaitingKeys = false;
                                hint.awaitingConfirm = true;
                                // A followUpTextIds value of -1 means no follow-up text, so the machine
                                // goes straight to the next step. After the last step it wraps to
                                // 0 with both phases off.
                                if (hint.followUpTextIds[hint.currentStep] == -1) {
                                    hint.currentStep++;
                                    hint.awaitingConfirm = false;
                                    hint.awaitingKeys = true;
                                    if (hint.currentStep > hint.stepTotal - 1) {
                                        hint.currentStep = 0;
                                        hint.awaitingKeys = false;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    if (hint.awaitingConfirm && isKeyDown(1049088)) {
                        hint.currentStep++;
                        hint.awaitingConfirm = false;
                        hint.awaitingKeys = true;
                        if (hint.currentStep > hint.stepTotal - 1) {
                            hint.currentStep = 0;
                            hint.awaitingKeys = false;
                        }
                    }
                    break;
                }

                case 111:
                    trainingModeChosen = false;
                    releaseAllMenuImages();
                    setScreen(9);
                    break;

                case 113:
                    updateWorld();
                    drawWorld(g);
                    drawHud();
                    updateStoryScene();
                    if (!storySceneBusy) {
                        curtainHeight = 0;
                        tickCount = 0;
                        setScreen(114);
                    }
                    break;

                case 114:
                    drawWorld(g);
                    drawHud();
                    updateStoryScene();
                    // The bars grow by 15 + 2 * tickCount per frame, and tickCount restarts from 0
                    // in state 113. That gives heights of 17, 36, 57, 80, 105, 132, 161, so they
                    // cover the 320-pixel screen and the check passes on the eighth frame.
                    if (curtainHeight > 160) {
                        int records = PaymentMenu.getInstance().loadRecords(0);
                        // The payment screen is offered only in that exact combination and when
                        // the record count at 0 is not zero. Otherwise the stage ends directly.
                        if (GameState.soundEnabled && bonusCount == 1 && animFrame2 == 1 && records != 0) {
                            PaymentMenu.getInstance().selectPlan(0);
                            setScreen(133);
                        } else {
                            enterScene(false);
                        }
                    } else {
                        curtainHeight += 15 + (tickCount << 1);
                    }
                    drawCurtain();
                    break;

                case 115:
                    updateMissionRetry();
                    break;

                case 116:
                    drawMissionScreen();
                    break;

                case 119:
                    clearScreen();
                    drawBackground();
                    drawBackTiles(0, 0);
                    setPosition(backdrop, 120, 160);
                    drawBackdrop(1);
                    drawClouds(getPanelOffset());
                    drawTiled(activateBackImg, 44, 110, 150, getSlideX());
                    drawTiled(buttonImage, 55, 220, 50, getSlideX());
                    drawTiled(buttonImage, 135, 220, 50, getSlideX());
                    drawFrame(arrowImage, 70, 223, arrowImage.getWidth(), arrowImage.getHeight() / 2, 0, 1, 0);
                    drawFrame(arrowImage, 150, 223, arrowImage.getWidth(), arrowImage.getHeight() / 2, 1, 1, 0);
                    drawGlyphGrid(loadingFontTexts[96], screenGraphics, 50, 115, 140, 15, 0, 65280);
                    drawTitle((240 - titleBoxImg.getWidth()) / 2, 75, 4, getSlideX());
                    break;

                case 120: {
                    clearScreen();
                    drawBackground();
                    setPosition(backdrop, 120, 160);
                    drawBackdrop(0);
                    if (!confirmMode) {
                        drawTiled(heroStatusBackImg, 42, 90, 155, getSlideX());
                        drawBackground();
                        drawTaskList();
                        drawRegion(bobbingArrowImg, 0, 0, bobbingArrowImg.getWidth(), bobbingArrowImg.getHeight(), 7,
                                (240 - bobbingArrowImg.getWidth()) / 2, 250 + arrowBobOffset, 20);
                        // arrowBobOffset cycles 0, 1, 2, 3, moving the arrow down by up to 3 pixels.
                        if (arrowBobOffset < 4) {
                            ++arrowBobOffset;
                            if (arrowBobOffset >= 4) {
                                arrowBobOffset = 0;
                            }
                        }
                    } else {
                        drawTiled(heroStatusBackImg, 42, 90, 155, getSlideX());
                        int missionTextIndex = findMission(getSelectedItemId()).getMissionTextIndex();
                        drawGlyphGrid(loadingFontTexts[198 + (missionTextIndex << 1)], screenGraphics, 47, 98, taskBackImg.getWidth(), 20, 0, 0);
                        drawGlyphGrid(loadingFontTexts[191], screenGraphics, 47, 153, taskBackImg.getWidth(), 20, 0, 16711680);
                        drawGlyphGrid(loadingFontTexts[192], screenGraphics, 47, 173, taskBackImg.getWidth(), 20, 0, 16711680);
                        drawGlyphGrid(loadingFontTexts[193], screenGraphics, 47, 193, taskBackImg.getWidth(), 20, 0, 16711680);
                        Spawner mission = findMission(getSelectedItemId());
                        drawNumber(goldDigitsImage, mission.getValue(), 97, 193, 1, 0, screenGraphics);
                    }

                    drawBottomBar(0);
                    if (confirmMode) {
                        if (isKeyDown(1048576)) {
                            setScreen(107);
                            break;
                        }
                        if (isKeyDown(65536)) {
                            setScreen(107);
                            confirmMode = false;
                            break;
                        }
                        if (isKeyDown(131072)) {
                            confirmMode = false;
                        }
                        break;
                    }
                    // missionPage stays in 0..2, and the list is rebuilt for page missionPage +
                    // 1, so pages 1 to 3. Nothing is rebuilt when the cursor is already at an end.
                    if (isKeyDown(260)) {
                        --missionPage;
                        if (missionPage < 0) {
                            missionPage = 0;
                            break;
                        }
                        collectMissionIds(missionPage + 1);
                        break;
                    }
                    if (isKeyDown(1032)) {
                        ++missionPage;
                        if (missionPage > 2) {
                            missionPage = 2;
                            break;
                        }
                        collectMissionIds(missionPage + 1);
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
                                    && stages[listCursor + listOffset].getTaskStatus() == -1) {
                                confirmMode = true;
                            }
                        } else if (isKeyDown(131072)) {
                            setScreen(67);
                            confirmMode = false;
                        }
                    }
                    break;
                }

                case 121:
                    clearScreen();
                    advanceLoadingProgress();
                    drawLoadingScreen();
                    // Loading is spread over frames 20, 30, 50 and 100 so the loading animation
                    // keeps drawing between batches. loadStep rises once per frame.
                    if (loadStep == 20) {
                        resetSelection();
                        cloudOffsetC = -lowerCloudWidth;
                        cloudOffsetD = lowerCloudWidth;
                        cloudOffsetA = 0;
                        cloudOffsetB = 0;
                        moveCloudTopX = -moveCloudWidth;
                        moveCloudTopCopyX = moveCloudWidth;
                        moveCloudBottomX = 0;
                        moveCloudBottomCopyX = 0;
                        loadMenuImages();
                    } else if (loadStep == 30) {
                        loadFont("/menufont.bin");
                        initImages();
                    } else if (loadStep == 50) {
                        loadImages();
                    } else if (loadStep == 100) {
                        playTrack(1, -1);
                        if (storyClearHintPending) {
                            hud.addText(2, (byte) 0);
                            storyClearHintPending = false;
                        }
                        setScreen(67);
                    }
                    ++loadStep;
                    break;

                case 122:
                    clearScreen();
                    advanceLoadingProgress();
                    drawLoadingScreen();
                    // Same frame-spread loading as state 121. The logo animations are built at
                    // step 70, and the title lights load when step 100 leaves for state 126.
                    if (loadStep == 20) {
                        loadImages();
                    } else if (loadStep == 22) {
                        ImageRes.loadImage(1);
                    } else if (loadStep == 50) {
                        initImages();
                    } else if (loadStep == 70) {
                        logoAnim = new Animation();
                        logoLoopAnim = new Animation();
                        logoAnim.load("logo.bin", ".img");
                        logoAnim.reset();
                        logoLoopAnim.load("logo2.bin", ".img");
                        logoLoopAnim.reset();
                    } else if (loadStep == 100) {
                        setScreen(126);
                        playTrack(0, -1);
                        titleLights = new Image[2];
                        titleLights[0] = loadImage("/titleLight.img");
                        titleLights[1] = loadImage("/light1.img");
                    }
                    ++loadStep;
                    break;

                case 124: {
                    clearScreen();
                    drawBackground();
                    setPosition(backdrop, 120 - getSlideX(), 160);
                    drawBackdrop(0);
                    screenGraphics.drawImage(titleBoxImg, (240 - titleBoxImg.getWidth()) / 2 - getSlideX(), 75, 20);
                    int shift = getSlideX();
                    drawFrame(smallTitleImg, (240 - smallTitleImg.getWidth()) / 2 - shift, 80,
                            smallTitleImg.getWidth(), smallTitleImg.getHeight() / 6, 5, 1, 0);
                    drawTiled(tipBackImage, 44, 115, 150, getSlideX());
                    drawPanel(50, 120, 138, 120, 5578513, screenGraphics, getSlideX());
                    // The list is clipped to rulesViewHeight rows. The full clip is restored before the
                    // buttons are drawn.
                    screenGraphics.setClip(rulesBoxX - getSlideX(), rulesBoxY, rulesBoxWidth + 20, rulesViewHeight);
                    rulesTextBottom = drawTwoLines(rulesBoxX, rulesBoxY - rulesScroll, getSlideX());
                    screenGraphics.setClip(0, 0, 240, 320);
                    drawTiled(buttonImage, 55, 220, 50, getSlideX());
                    drawTiled(buttonImage, 135, 220, 50, getSlideX());
                    drawFrame(arrowImage, 70 - getSlideX(), 223, arrowImage.getWidth(), arrowImage.getHeight() / 2, 0, 1, 0);
                    drawFrame(arrowImage, 150 - getSlideX(), 223, arrowImage.getWidth(), arrowImage.getHeight() / 2, 1, 1, 0);
                    // The arrows only show when the content runs past the visible bar.
                    if (rulesTextBottom > rulesBoxY + rulesViewHeight) {
                        drawScrollArrows(getSlideX());
                    }
                    stepSlide();
                    if (isSlideDone() && isSlidingOut()) {
                        startSlide(0);
                        switch (pendingAction) {
                            case 0:
                                playTrack(1, -1);
                                setScreen(67);
                                break;
                            case 1:
                                setScreen(108);
                                setPendingAction(-1);
                                break;
                            default:
                                break;
                        }
                    }
                    if (isKeyDown(65)) {
                        // Scrolling up stops at 0. Scrolling down only moves while content still
                        // extends below rulesBoxY + rulesBoxHeight.
                        rulesScroll -= textRowHeight;
                        if (rulesScroll < 0) {
                            rulesScroll = 0;
                        }
                        break;
                    }
                    if (isKeyDown(4098)) {
                        if (rulesTextBottom > rulesBoxY + rulesBoxHeight) {
                            rulesScroll += textRowHeight;
                        }
                        break;
                    }
                    if (isKeyDown(131072)) {
                        lastDirection = -1;
                        rulesScroll = 0;
                        setSlideSet(1);
                        beginSlideOut();
                        setPendingAction(0);
                        break;
                    }
                    // This entry costs 100 gold. With less, message 6 is shown and the state does
                    // not change.
                    if (isKeyDown(1114112)) {
                        if (player.getGold() >= 100) {
                            player.spendGold(100);
                            setSlideSet(0);
                            beginSlideOut();
                            setPendingAction(1);
                        } else {
                            hud.addText(6, (byte) 2);
                        }
                    }
                    break;
                }

                case 125:
                    runStoryScroll(screenGraphics, 158, true);
                    break;

                case 126:
                    updateTitleScreen();
                    break;

                case 127:
                    drawWorld(g);
                    drawHud();
                    // The bars shrink by 15 per frame and leave only after going below zero. For
                    // example, from 160 that takes 12 frames.
                    if (curtainHeight < 0) {
                        setScreen(113);
                    } else {
                        curtainHeight -= 15;
                    }
                    drawCurtain();
                    break;

                case 128:
                    drawWorld(g);
                    drawHud();
                    if (curtainHeight < 0) {
                        setScreen(113);
                    } else {
                        curtainHeight -= 15;
                    }
                    drawCurtain();
                    break;

                case 129:
                    runStoryMenu();
                    break;

                case 130:
                    screenGraphics.setColor(263428);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(logoImage, 120, 160, 33);
                    // logoScreenTimer is a byte. The image stays for 21 frames and is dropped before the
                    // splash state.
                    ++logoScreenTimer;
                    if (logoScreenTimer > 20) {
                        logoImage = null;
                        setScreen(100);
                    }
                    break;

                case 131:
                    runPremiumShop();
                    if (!isKeyDown(65536)) {
                    }
                    break;

                case 132:
                    runPremiumShop();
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
                            if (hasStageFlag(4) && --holdCount < 0) {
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
                        if (hasStageFlag(4)) {
                            player.dirty = true;
                        }
                        player.save();
                        enterScene(false);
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
                            logoImage = null;
                            setScreen(100);
                        }
                        break;
                    }
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    if (transitionImage != null) {
                        screenGraphics.drawImage(transitionImage, 120, 160, 3);
                    }
                    ++logoScreenTimer;
                    if (logoScreenTimer > 20) {
                        transitionImage = null;
                        // logoScreenTimer is reset here because state 130 counts it up again from 0.
                        logoScreenTimer = 0;
                        setScreen(130);
                    }
                    break;

                default:
                    break;
            }

            hud.draw(screenGraphics);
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
    static boolean inGame;
    private static String[] texts;
    static int mode;
    private static int[] counters;
    static byte[][][] frameData;
    static int cameraY;
    static int viewOffsetY;
    static int[] keyStates;
    static int tick;
    public static int score;
    static Image[] portraits;
    static int playerTheme;
    static int opponentTheme;
    static boolean[] unlocked;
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
    static boolean bossActive;
    static boolean bossDead;
    static short[][] pathTable;
    static byte difficulty;
    static boolean timerRunning;
    static boolean[] skillFlags;
    static int gold;
    static short experience;
    static boolean autoSave;
    private static Fighter dialogActor;
    static byte speechPageCount;
    private static byte lastSpeaker;
    private static int waitFrames;
    private static boolean waiting;
    private static int returnState;
    private Image pauseChooseImg;
    private Image backImg;
    private boolean confirmExit;
    private boolean fromPauseMenu;
    private Image lowerCloudImg;
    private static int lowerCloudWidth;
    private static int panelOffset;
    private static int panelDirection;
    static Image mixingImg;
    private Image mixingBackImg;
    private int blinkTick;
    private Image yesNoImg;
    private Image titleBoxImg;
    private Image smallTitleImg;
    private Image tipBackImg;
    private Image cursorImg;
    private Image mainMenuImg;
    private int slideStep;
    private int slideKind;
    private boolean slideDone;
    private boolean slidingOut;
    /**
     * 0 selects slideOffsetTable rows 0 and 1; any other value selects rows 2 and 3.
     */
    private int slideSet;
    /**
     * Screen to open once the slide-out finishes: 0, 4 and 6 resume play, 1 to 3 open other
     * screens, 5 closes the exit prompt without a slide.
     */
    private int pendingAction;
    private static int menuTimer;
    private Image modeChangeImg;
    private Image upCloudImg;
    private Image downCloudImg;
    private int tabIndex;
    private static boolean listActive;
    private Image heroNameImg;
    private Image heroIconImg;
    private Image heroChooseBoxImg;
    private Image moveCloudImg;
    private Image cloudImg;
    private Image rezhanImg;
    private Image backgroundImg;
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
    static Image numberImg;
    private static int textIndex;

    private void beginSlideOut() {
        if (slideDone) {
            startSlide(1);
            slidingOut = true;
        }
    }

    private void resumeFight() {
        if (hasStageFlag(4)) {
            playTrack(5 + opponentTheme, -1);
        } else if (hasStageFlag(1)) {
            playTrack(5 + playerTheme, -1);
        }
        running = true;
        deactivateActor(backdrop.slotIndex);
        setScreen(returnState);
    }

    // cmd[0]: 0 = line with speaker, 1 = text only, 2 = wait only
    static void runScriptLine(String line) {
        // Cleared on every line, so kinds 1 and 2 leave no dialog actor.
        dialogActor = null;
        short[] cmd = MathUtil.parseShorts(line);
        if (cmd[0] == 0) {
            Fighter.speakerIndex = (byte) cmd[1];
            // A change of speaker creates the actor with action 0; the same speaker again uses
            // action 1 and sets the portrait position.
            if (lastSpeaker != Fighter.speakerIndex) {
                // + binds tighter than <<, so x is (120 + viewLeft) << 8, a position scaled by
                // 256.
                dialogActor = Fighter.create(12, 0, 120 + viewLeft << 8, 48640, false);
                lastSpeaker = Fighter.speakerIndex;
            } else {
                dialogActor = Fighter.create(12, 1, 120 + viewLeft << 8, 48640, false);
                if (cmd[3] == 0) {
                    Fighter.portraitX = 0;
                } else {
                    // Right-aligns the portrait on the 240-pixel-wide screen.
                    Fighter.portraitX = 240 - portraits[Fighter.speakerIndex].getWidth();
                }
            }
            dialogActor.hidden = false;
            Fighter.portraitSide = cmd[3];
            textIndex = cmd[4];
            pageIndex = 0;
            speechPageCount = (byte) TrainingHint.splitTextPages(27 + textIndex, 0, 203, 60);
            startWait(cmd[5]);
            return;
        }
        if (cmd[0] == 1) {
            textIndex = cmd[4];
            hud.addStoryText(27 + textIndex, (byte) 0);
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
        if (isKeyDown(131072)) {
            pauseCursor = 0;
            slideSet = 0;
            startSlide(0);
            openPauseMenu();
        }
    }

    private void openPauseMenu() {
        resetKeyState();
        loadBackdrop();
        stopTrack();
        // Saved before the switch to state 11 so resumeFight can go back to the screen that was
        // paused.
        returnState = animStep;
        setScreen(11);
    }

    private void drawBackTiles(int x, int y) {
        // 320 / height rounds down, so a partial last tile is not drawn; a 100-pixel tile gives 3
        // rows covering 300 pixels.
        for (int row = 0; row < 320 / backImg.getHeight(); row++) {
            screenGraphics.drawImage(backImg, 0, 0 + backImg.getHeight() * row, 0);
        }
    }

    private void loadBackdrop() {
        spriteSheets[19].imageBank = sprites[19];
        backdrop = Fighter.create(19, 0, 0, 0, false);
    }

    private void paintPauseMenu() {
        fromPauseMenu = true;
        drawBackTiles(0, 0);
        setPosition(backdrop, 120 - slideX, 160);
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
        drawBottomBar(0);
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
                    resumeFight();
                    break;
                case 1:
                    fromPauseMenu = true;
                    setScreen(71);
                    break;
                case 2:
                    fromPauseMenu = true;
                    setScreen(22);
                    break;
                case 3:
                    fromPauseMenu = true;
                    setScreen(18);
                    break;
                case 4:
                    resumeFight();
                    break;
                case 6:
                    resumeFight();
                    break;
                default:
                    break;
            }
        }
        if (confirmExit) {
            setPosition(backdrop, 120, 160);
            drawBackdrop(4);
            drawGlyphGrid(loadingFontTexts[121], screenGraphics, 120, 154, 240, 15, 2, 5251090);
            if (isKeyDown(65536)) {
                // && short-circuits, so the story chapter (holdCount) only goes down in mode 4,
                // and it is clamped at 0.
                if (hasStageFlag(4) && --holdCount < 0) {
                    holdCount = 0;
                }
                quitToModeMenu();
                menuTimer = 0;
                return;
            }
            if (isKeyDown(131072)) {
                confirmExit = false;
                pendingAction = 5;
            }
        } else if (isKeyDown(65)) {
            // up
            cursorAnimIndex = 0;
            pauseCursor--;
            // The cursor wraps over the five entries, 0 to 4, in both directions.
            if (pauseCursor < 0) {
                pauseCursor = 4;
            }
        } else if (isKeyDown(4098)) {
            // down
            cursorAnimIndex = 0;
            pauseCursor++;
            if (pauseCursor > 4) {
                pauseCursor = 0;
            }
        } else if (isKeyDown(1114624)) {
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
        } else if (isKeyDown(131072)) {
            // back
            resumeSound();
            slideSet = 1;
            beginSlideOut();
            pendingAction = 6;
        }
    }

    private void releaseMenu() {
        clearCache(true);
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
        screenGraphics.drawImage(lowerCloudImg, cloudOffsetA, 320 - lowerCloudImg.getHeight() + 40 + shift, 20);
        screenGraphics.drawImage(lowerCloudImg, cloudOffsetB, 320 - lowerCloudImg.getHeight() + 40 + shift, 20);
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
        screenGraphics.drawImage(moveCloudImg, moveCloudBottomX, 320 - moveCloudImg.getHeight() + 30 + shift, 20);
        screenGraphics.drawImage(moveCloudImg, moveCloudBottomCopyX, 320 - moveCloudImg.getHeight() + 30 + shift, 20);
        drawRegion(moveCloudImg, 0, 0, moveCloudImg.getWidth(), moveCloudImg.getHeight(), 1, moveCloudTopX,
                -30 - shift, 20);
        drawRegion(moveCloudImg, 0, 0, moveCloudImg.getWidth(), moveCloudImg.getHeight(), 1, moveCloudTopCopyX,
                -30 - shift, 20);
        // This layer moves 2 pixels per frame, twice as fast as the lower one.
        moveCloudBottomX += 2;
        if (moveCloudBottomX > moveCloudWidth - 2) {
            moveCloudBottomX = -moveCloudWidth;
        }
        moveCloudBottomCopyX += 2;
        if (moveCloudBottomCopyX > moveCloudWidth - 2) {
            moveCloudBottomCopyX = -moveCloudWidth;
        }
        moveCloudTopX -= 2;
        if (moveCloudTopX < -moveCloudWidth + 2) {
            moveCloudTopX = moveCloudWidth;
        }
        moveCloudTopCopyX -= 2;
        if (moveCloudTopCopyX < -moveCloudWidth + 2) {
            moveCloudTopCopyX = moveCloudWidth;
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
            screenGraphics.setClip(0, 0, 240, 320);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the image is centred on x = 120.
            screenGraphics.drawImage(anyKeyImage, 120, 283, 17);
        }
    }

    /**
     * Wraps to 1, not 0, so frame 0 shows only after resetCursorFrame or a cursor move.
     */
    private static void nextCursorFrame() {
        if (++cursorAnimIndex >= cursorFrameCycle.length) {
            cursorAnimIndex = 1;
        }
    }

    private static void resetCursorFrame() {
        cursorAnimIndex = 0;
    }

    private void drawCursorFrame(int x, int y, int frame) {
        // Frames are 36-pixel bands stacked vertically in one image; frame 2 starts 72 pixels
        // down.
        drawStrip(cursorImg, x, y, cursorImg.getWidth(), 36, 0, frame * 36);
    }

    private void drawCursor(int x, int y) {
        // Frame 1 is always drawn first as a base, with the animated frame on top.
        drawCursorFrame(x, y, 1);
        drawCursorFrame(x, y, cursorFrameCycle[cursorAnimIndex]);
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
                helpImage = loadImage("/helpchoose.img");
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
                aboutImage = loadImage("/aboutchoose.img");
                helpImage = loadImage("/helpchoose.img");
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
                moveCloudBottomCopyX = -moveCloudWidth;
                moveCloudTopCopyX = moveCloudWidth;
                spriteSheets[19].imageBank = sprites[19];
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
            helpImage = loadImage("/helpchoose.img");
            aboutImage = loadImage("/aboutchoose.img");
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
            moveCloudBottomCopyX = -moveCloudWidth;
            moveCloudTopCopyX = moveCloudWidth;
            spriteSheets[19].imageBank = sprites[19];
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
        backdrop.setAnimation(action, true);
        if (backdrop != null) {
            backdrop.paint(screenGraphics);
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
                80 + mainMenuCursor * (mainMenuImg.getHeight() / 5 + 10), mainMenuImg.getWidth() / 2,
                mainMenuImg.getHeight() / 5, mainMenuCursor, 1, 1);
        nextCursorFrame();
    }

    // draws the part of a vertical strip that lies offsetY pixels down, clipped to w x h
    private static void drawStrip(Image image, int x, int y, int w, int h, int unused, int offsetY) {
        if (image == null) {
            return;
        }
        screenGraphics.setClip(x, y, w, h);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        screenGraphics.drawImage(image, x, y - offsetY, 20);
    }

    private void startSlide(int kind) {
        this.slideKind = kind;
        // slideX starts at the first entry of the chosen row, where row = kind for set 0 and kind
        // + 2 otherwise.
        slideX = slideOffsetTable[slideSet == 0 ? this.slideKind : this.slideKind + 2][0];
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
        if (slideStep < slideOffsetTable[slideSet == 0 ? slideKind : slideKind + 2].length - 1) {
            slideStep++;
            slideX = slideOffsetTable[slideSet == 0 ? slideKind : slideKind + 2][slideStep];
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
        taskBackImg = loadImage("/taskBack.img");
        titleChooseDownImg = loadImage("/titleChooseDown.img");
        spriteSheets[11].imageBank = sprites[11];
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
        screenGraphics.drawImage(backgroundImg, 0, 0, 20);
        screenGraphics.drawImage(upCloudImg, 0, 0, 20);
        screenGraphics.drawImage(downCloudImg, 0, 320 - downCloudImg.getHeight(), 20);
    }

    private void drawTitle(int x, int y, int frame, int offset) {
        screenGraphics.drawImage(titleBoxImg, x - offset, y, 20);
        drawFrame(smallTitleImg, (240 - smallTitleImg.getWidth()) / 2 - offset, y + 4, smallTitleImg.getWidth(),
                smallTitleImg.getHeight() / 6, frame, 1, 0);
    }

    /**
     * Draws loadingFontTexts[122] and loadingFontTexts[123] one below the other and returns the y just below the
     * second line.
     */
    private int drawTwoLines(int x, int y, int offset) {
        int lineY = y;
        for (int i = 0; i < 2; i++) {
            lineY = drawGlyphGrid(loadingFontTexts[i + 122], screenGraphics, x - offset, lineY, textWidth + 20, lineHeight, 0, 0)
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
        // Drawn as an image, which is clipped to the screen while the panel slides; the host's
        // drawRGB throws for pixels off the screen.
        graphics.drawImage(Image.createRGBImage(pixels, 138, 120, true), 50 - offset, 120, 20);
        graphics.setColor(5578513);
        graphics.drawRoundRect(49 - offset, 119, 139, 121, 10, 10);
        graphics.drawRoundRect(48 - offset, 118, 141, 123, 10, 10);
    }

    private void drawTaskList() {
        for (int i = 0; i < 5; i++) {
            drawFrame(taskBackImg, 47, 98 + i * (taskBackImg.getHeight() / 2 + 3), taskBackImg.getWidth(),
                    taskBackImg.getHeight() / 2, 0, 1, 0);
            if (i == listCursor) {
                drawFrame(taskBackImg, 47, 98 + i * (taskBackImg.getHeight() / 2 + 3), taskBackImg.getWidth(),
                        taskBackImg.getHeight() / 2, 1, 1, 0);
            }
            // Rows past the end of listItems get a box but no text.
            if (i + listOffset < listItems.size()) {
                // listItems holds task ids as numeric strings; row i shows the item at i +
                // listOffset.
                Spawner task = findMission(Integer.parseInt((String) listItems.elementAt(i + listOffset)));
                int nameIndex = task.getMissionTextIndex();
                int color = 16711935;
                // Tasks whose status is not -1 are drawn in the second colour.
                if (task.getTaskStatus() != -1) {
                    color = 3355443;
                }
                // Each name uses every other text entry from 197; nameIndex 3 reads loadingFontTexts[203].
                drawGlyphGrid(loadingFontTexts[197 + (nameIndex << 1)], screenGraphics, 98, 105 + i * (taskBackImg.getHeight() / 2 + 3),
                        taskBackImg.getWidth(), 20, 0, color);
            }
        }
    }

    private void drawTabs() {
        int highlightX = 62 + tabIndex * (((Image) null).getWidth() / 2 + 18);
        drawTiled(titleChooseDownImg, highlightX, 76, 35, slideX);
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

	public static int levelValue;
	static int animCounter;
	private boolean selectionActive;
	private int slideLeftX;
	private int slideRightX;
	private boolean slideLeftDone;
	private boolean slideRightDone;
	private int rollPickCount;
	private int rollFrameCount;
	private boolean rollStarted;
	private boolean rollingOpponent;
	private boolean isResultShown;
	private int innerSelection;
	private int loadingIconFrame;
	private Image sideImage;
	private int loadingBarFill;
	private Vector optionList;
	private int lastSelection;
	private int scrollOffset;
	private byte storyMenuCursor;
	private static int nextScreenMode;
	private int lastMidiIndex;

	// Draws one cell of a sprite strip; orientation 1 picks the left or right column by flip.
	private static void drawFrame(Image img, int x, int y, int cellWidth, int cellHeight, int frameIndex, int orientation, int flip) {
		int imgWidth = img.getWidth();

		if (orientation == 0) {
			// Orientation 0 steps cells across the image: frame 2 of 40-px cells reads from source
			// x 80.
			drawRegion(img, frameIndex * cellWidth, 0, cellWidth, cellHeight, 0, x, y, 0);

		} else if (orientation == 1) {
			if (flip == 0) {
				// Orientation 1 steps cells down the image; any other orientation or flip value
				// draws nothing.
				drawRegion(img, 0, frameIndex * cellHeight, cellWidth, cellHeight, 0, x, y, 0);
			} else if (flip == 1) {
				drawRegion(img, imgWidth / 2, frameIndex * cellHeight, cellWidth, cellHeight, 0, x, y, 0);
			}
		}
 	}

	private void drawHeroNames() {
		   // The bar image holds six rows, one per slot; the left bar shows currentLevel and the
		   // right bar shows enemyId.
		   drawFrame(heroNameImg, 120 - (heroChooseBoxImg.getWidth() + 40), 320 - (heroChooseBoxImg.getHeight() << 2) + 30, heroNameImg.getWidth(), heroNameImg.getHeight()/6, currentLevel, 1, 0);
		   drawFrame(heroNameImg, 160, 320 - (heroChooseBoxImg.getHeight() << 2) + 30, heroNameImg.getWidth(), heroNameImg.getHeight()/6, enemyId, 1, 0);
	}

	// Returns a random value in 0..12; the arguments are not used.
	private static int pickRandomTip(int min, int max) {
		int r = 0;
		try {
			// The unsigned shift clears the sign bit, so the remainder always lands in 0..12 even
			// when nextInt() is negative.
			r = (rng.nextInt() >>> 1) % 13;
		} catch (RuntimeException exc) {
			 exc.printStackTrace();
		}
		return r;
	}

	// Picks one of the remaining options at random.
	private int pickRandomOption() {
        String[] options = new String[optionList.size()];
        optionList.copyInto(options);
		// An empty option list yields slot 0.
		if (optionList.size() == 0) return 0;

		int size = optionList.size();
		// The mask keeps the index non-negative. Options hold slot numbers as decimal strings:
		// with "0","2","5" left and a masked value of 7, 7 % 3 = 1 picks "2" and returns 2.
		return Integer.parseInt(options[(rng.nextInt() & 0x7ffffff) % size]);
	}

	private void resetSelection() {
		currentLevel = 0;
		enemyId = 4;

		moveCloudTopX = -moveCloudWidth;
	    moveCloudTopCopyX = moveCloudWidth;
	    moveCloudBottomX = 0;
	    moveCloudBottomCopyX = 0;

	    // Both slides start 50 px off their screen edge (-50 and 240 + 50).
	    slideLeftX = -50;
	    slideRightX = 290;

	    rollStarted = false;
	    slideRightDone = false;
	    slideLeftDone = false;
	    menuCursor = 0;
	    rollPickCount = 0;
	    isResultShown = false;
	}

	private void drawLoadingScreen() {
		screenGraphics.setColor(0x123DEF);

		drawGlyphGrid(loadingFontTexts[loadingTipIndex + 124], screenGraphics, 20, 106, 200, textRowHeight, 0, -1);

		// The drawn width cycles through width-36, -24, -12 and full width, then starts again at
		// 0.
		drawRegion(loadingBarImage, 0, 0, loadingBarImage.getWidth() - 36 + loadingBarFill, loadingBarImage.getHeight(), 0, (240 - loadingBarImage.getWidth())/2 + 8, 320 - loadingBarImage.getHeight(), 20);
		loadingBarFill += 12;

		if (loadingBarFill > 36) loadingBarFill = 0;
		if ((animStep == 121) | (animStep == 122)) {
			loadingIconX = loadingScreenProgress << 1;
		} else {
			// x grows 2 px per intro tick, so tick 50 gives x 100; from tick 100 on it stays at
			// 260, right of the 240-px screen.
			if (levelLoadStep >= 100) {
				loadingIconX = 260;
			} else {
				loadingIconX = levelLoadStep << 1;
			}
		}
		drawRegion(loadingIconImage, 0 + loadingIconFrame * (loadingIconImage.getWidth()/2), 0, loadingIconImage.getWidth()/2, loadingIconImage.getHeight(), 0, loadingIconX, 320 - (loadingIconImage.getHeight() << 1), 20);
		loadingIconFrame++;

		// Alternates between the left and right half of sideImage.
		if (loadingIconFrame >= 2) loadingIconFrame = 0;
	}

	private static void setPosition(Fighter sprite, int posX, int posY) {
        int UNIT = 256;
        // Positions are stored in 1/256 units: x 120 becomes 30720.
        sprite.xPos = posX * UNIT;
        sprite.posY = posY * UNIT;
    }

    private static void drawAnimatedHero(int focus, int x, int y) {
        spriteSheets[11].imageBank = sprites[11];

        if (focus == 0) {
            // The byte counter wraps at the end of this slot's frame list. Callers zero it when
            // the slot changes, so a shorter list is never indexed past its end.
            if (++playerCardFrameStep >= cardFrames[currentLevel].length) playerCardFrameStep = 0;

            spriteSheets[11].paintFrame(0, cardFrames[currentLevel][playerCardFrameStep], x, y, false, false);

        } else {
            if (++enemyCardFrameStep >= cardFrames[enemyId].length) enemyCardFrameStep = 0;
            spriteSheets[11].paintFrame(0, cardFrames[enemyId][enemyCardFrameStep], x, y, true, false);
        }
    }

    private void initOptionList() {
		optionList = new Vector();

        for (int i = 0; i < 6; i++) {
        	// Options are compared by string content, so removeOption(3) removes the element "3".
        	optionList.addElement(new StringBuffer().append(i).toString());
        }
    }

    private void removeOption(int idx) {
        optionList.removeElement(new StringBuffer().append(idx).toString());
    }

	private void runHeroSelect() {
		clearScreen();
		screenGraphics.setColor(0xffffff);
		screenGraphics.fillRect(0, 0, 240, 320);

		screenGraphics.drawImage(backdropImage, 0, 0, 20);

		// While rolling, enemyId is redrawn every second frame; after 15 redraws (30 frames) the
		// result is fixed.
		if (rollingOpponent) {
			rollFrameCount++;

			if (rollFrameCount % 2 == 0) {
				// Restart the card animation so the new enemy's frame list is read from index 0.
				enemyCardFrameStep = 0;
				enemyId = pickRandomOption();
				rollPickCount++;
			}

			if (rollPickCount == 15) {
				rollingOpponent = false;
				isResultShown = true;
				innerSelection = 0;
				lastSelection = enemyId;
				if (trainingModeChosen) {
					setScreen(111);
				}
			}
		}
		drawBottomBar(menuIndex);
		drawClouds(0);

		int highlightFrame;
		if (!isResultShown) {
			// The slide positions advance inside this loop, so each frame moves them 5 px six
			// times (30 px). Slots drawn within one frame can therefore sit at slightly different
			// x until both slides settle.
			for (int i = 0; i < 6; i++) {
				boolean valid = true;
				if (!player.isSlotFree(i)) {
					valid = false;
				}

				// The target x centres a half-width cell on the 240-px screen: an icon 100 px wide
				// gives (240 - 50) / 2 = 95.
				if (slideLeftX < (240 - (heroIconImg.getWidth()/2))/2) {
					slideLeftX += 5;

				} else if (slideLeftX >= (240 - (heroIconImg.getWidth()/2))/2) {
					slideLeftDone = true;
					slideLeftX = (240 - (heroIconImg.getWidth()/2))/2;
				}
				// Even slots slide in from the left and odd slots from the right.
				if (i % 2 == 0) {
					// Rows are a sixth of the image high with 5-px gaps; the right column is used
					// when isSlotFree(i) is true, for a locked hero, as in the highlight below.
					drawFrame(heroIconImg, slideLeftX, 80 + (heroIconImg.getHeight()/6 + 5) * i, heroIconImg.getWidth()/2, heroIconImg.getHeight()/6, i, 1, valid ? 1 : 0);
				}

				if (slideRightX > (240 - (heroIconImg.getWidth()/2))/2) {
					slideRightX -= 5;

				} else if (slideRightX <= (240 - (heroIconImg.getWidth()/2))/2) {
					slideRightDone = true;
					slideRightX = (240 - (heroIconImg.getWidth()/2))/2;
				}
				if (i % 2 != 0) {
					drawFrame(heroIconImg, slideRightX, 80 + (heroIconImg.getHeight()/6 + 5) * i, heroIconImg.getWidth()/2, heroIconImg.getHeight()/6, i, 1, valid ? 1 : 0);
				}
			}

		} else if (isResultShown) {
			screenGraphics.drawImage(rezhanImg, (240 - rezhanImg.getWidth())/2, 130, 20);
			drawHeroNames();

			if (!trainingModeChosen) {
				if (modeIndex == 3) {
					for (int i = 0; i < 2; i++) {
						screenGraphics.setClip(0, 0, 240, 320);
						drawFrame(startGameBackImg, (240 - startGameBackImg.getWidth())/2, 230 + (startGameBackImg.getHeight()/2 + 5) * i, startGameBackImg.getWidth(), startGameBackImg.getHeight()/2, 1, 1, 0);
						if (innerSelection == i) {
							drawCursor((240 - startGameBackImg.getWidth())/2 - 3, 230 + (startGameBackImg.getHeight()/2 + 5) * i - 3);
						} else {
							drawFrame(startGameBackImg, (240 - startGameBackImg.getWidth())/2, 230 + (startGameBackImg.getHeight()/2 + 5) * i, startGameBackImg.getWidth(), startGameBackImg.getHeight()/2, 0, 1, 0);
						}
						highlightFrame = 0;
						if (innerSelection == i) {
							highlightFrame = 1;
						}
						if (i == 0) {
							drawFrame(startGameImg, (240 - (startGameImg.getWidth()/2))/2, 233 + (startGameImg.getHeight()/2 + 10) * i, startGameImg.getWidth()/2, startGameImg.getHeight()/2, highlightFrame, 0, 0);

						} else {
							// Anchor 17 is HCENTER | TOP and anchor 20 is TOP | LEFT.
							drawRegion(startTaskImg, 0 + (highlightFrame * startTaskImg.getWidth() >> 1), 0, startTaskImg.getWidth() >> 1, startTaskImg.getHeight(), 0, 120, 233 + (startGameImg.getHeight()/2 + 10) * i, 17);
						}
					}

					nextCursorFrame();
				} else {
					for (int i = 0; i < 2; i++) {
						drawFrame(startGameBackImg, (240 - startGameBackImg.getWidth())/2, 230 + (startGameBackImg.getHeight()/2 + 5) * i, startGameBackImg.getWidth(), startGameBackImg.getHeight()/2, 0, 1, 0);
						drawFrame(startGameImg, (240 - (startGameImg.getWidth()/2))/2, 233 + (startGameImg.getHeight()/2 + 10) * i, startGameImg.getWidth()/2, startGameImg.getHeight()/2, i, 1, 0);
					}

					drawFrame(startGameBackImg, (240 - startGameBackImg.getWidth())/2, 230 + (startGameBackImg.getHeight()/2 + 5) * innerSelection, startGameBackImg.getWidth(), startGameBackImg.getHeight()/2, 1, 1, 0);
					drawCursor((240 - startGameBackImg.getWidth())/2 - 3, 230 + (startGameBackImg.getHeight()/2 + 5) * innerSelection - 3);
					drawFrame(startGameImg, (240 - (startGameImg.getWidth()/2))/2, 233 + (startGameImg.getHeight()/2 + 10) * innerSelection, startGameImg.getWidth()/2, startGameImg.getHeight()/2, innerSelection, 1, 1);
					nextCursorFrame();
				}
			}
		}

		// Both slides must have finished before the highlighted slot, the arrows and the cards are
		// drawn.
		if (slideRightDone & slideLeftDone) {
			if (!isResultShown) {
				if (player.isSlotFree(currentLevel)) {
					drawFrame(heroIconImg, (240 - (heroIconImg.getWidth()/2))/2, 80 + (heroIconImg.getHeight()/6 + 5) * currentLevel, heroIconImg.getWidth()/2, heroIconImg.getHeight()/6, currentLevel, 1, 1);

				} else {
					drawFrame(heroIconImg, (240 - (heroIconImg.getWidth()/2))/2, 80 + (heroIconImg.getHeight()/6 + 5) * currentLevel, heroIconImg.getWidth()/2, heroIconImg.getHeight()/6, currentLevel, 1, 0);
				}
				drawHeroNames();

				drawFrame(arrowImg, (240 - (arrowImg.getWidth()/2))/2 - 20, 80 + (heroIconImg.getHeight()/6 + 5) * currentLevel - 5, arrowImg.getWidth(), arrowImg.getHeight()/2, 0, 1, 0);
				drawFrame(arrowImg, (240 - (arrowImg.getWidth()/2))/2 - 13, 80 + (heroIconImg.getHeight()/6 + 5) * enemyId - 5, arrowImg.getWidth(), arrowImg.getHeight()/2, 1, 1, 0);
			}

			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(heroChooseBoxImg, 120 - (heroChooseBoxImg.getWidth() + 30), 320 - (heroChooseBoxImg.getHeight() * 5) + 30, 20);
			drawRegion(heroChooseBoxImg, 0, 0, heroChooseBoxImg.getWidth(), heroChooseBoxImg.getHeight(), 2, 150, 320 - (heroChooseBoxImg.getHeight() * 5) + 30, 20);

			drawAnimatedHero(0, 120 - (heroChooseBoxImg.getWidth() + 30) + 30, 320 - (heroChooseBoxImg.getHeight() << 2) + 10);
			drawAnimatedHero(1, 120 + heroChooseBoxImg.getWidth(), 320 - (heroChooseBoxImg.getHeight() << 2) + 10);
		}

		// Menu input is read unless a key prompt is pending; while one is pending, the branch
		// below takes input instead.
		if (!GameState.soundEnabled || !awaitingKey) {

			if (!isKeyDown(260) && !isKeyDown(1032)) {

				if (isKeyDown(65)) {
				cursorAnimIndex = 0;

				if (menuCursor == 0) {
						playerCardFrameStep = 0;

						// currentLevel wraps within the six slots 0..5.
						if (--currentLevel < 0) currentLevel = 5;
				} else if (menuCursor == 3) {
					// In training (modeIndex 0, the mode select entry) the inner selection stays at 0.
					if (modeIndex == 0) {
						innerSelection = 0;

				} else {
						innerSelection--;

						if (innerSelection < 0) {
							innerSelection = 1;
						}
					}
				}

			} else if (isKeyDown(4098)) {
				cursorAnimIndex = 0;

				if (menuCursor == 0) {
					playerCardFrameStep = 0;
					if (++currentLevel > 5) {
						currentLevel = 0;
					}

				} else if (menuCursor == 3) {
					if (modeIndex == 0) {
						innerSelection = 0;

					} else {
						innerSelection++;

						if (innerSelection > 1) {
							innerSelection = 0;
						}
					}
				}

			} else {

				if (isKeyDown(131072)) {
					if (rollStarted) {
						// A second back press after a roll has started rebuilds all six options,
						// returning the removed slot, and then resets; return skips the rest of
						// this frame's input.
						optionList = null;

						initOptionList();
						rollingOpponent = false;
						resetSelection();
						return;
					}

					if (modeIndex == 2) {
						playTrack(1, -1);
						setScreen(67);

					} else if (modeIndex == 3) {
						setScreen(124);
					}

					if (trainingModeChosen) {
						trainingModeChosen = false;

						playTrack(1, -1);

						setScreen(67);
					}
					resetList();

					resetSelection();

				} else if (isKeyDown(1114624)) {
					// A slot for which isSlotFree is true does not start a roll; it only raises a
					// prompt or a hint.
					if (player.isSlotFree(currentLevel)) {
						if (GameState.soundEnabled) {
							awaitingKey = true;

						} else {
							hud.addText(3, (byte) 2);
						}

					} else {
						// The first confirm removes the chosen slot from the options before
						// rolling, so the random opponent can never equal currentLevel.
						if (!rollStarted) {
							menuCursor = 3;

							removeOption(currentLevel);
							rollStarted = true;
							rollingOpponent = true;
							cursorAnimIndex = 0;

						} else {
							// The two-item choice is accepted only once the roll result is on
							// screen.
							if (menuCursor == 3 && isResultShown) {

								if (innerSelection == 0) {
									menuCursor = -1;

									releaseAllMenuImages();
									loadingIconX = 0;
									setScreen(9);
								} else {
									selectionActive = false;

									nextScreenMode = 2;

									setScreen(71);
								}
							}
						}
					}
				}
			}
			}
		} else {
			TrainingHint.drawBackground(screenGraphics, 120, 160);
			drawGlyphGrid(screenFontTexts[7], screenGraphics, 120, 153, 240, 15, 2, 0xffffff);

			if (isKeyDown(1114624)) {
				awaitingKey = false;

				openPremiumShop();

				setScreen(132);
				return;
			}
			if (isKeyDown(131072)) {
				awaitingKey = false;
			}
		}
	}

	private void drawEquipMenu(Graphics g) {
		clearScreen();

		g.setColor(0xffffff);
		g.drawString("装备技能界面", 120, 0, 0);

		String info[] = new String[6];

		info[0] = new StringBuffer("1装备*=").append(player.getSkillKey(currentLevel, 0)).toString();
		info[1] = new StringBuffer("2装备0=").append(player.getSkillKey(currentLevel, 1)).toString();
		info[2] = new StringBuffer("3装备#=").append(player.getSkillKey(currentLevel, 2)).toString();
		info[3] = new StringBuffer("4装备7=").append(player.getExtraSkillKey(currentLevel, 0)).toString();
		info[4] = new StringBuffer("5装备9=").append(player.getExtraSkillKey(currentLevel, 1)).toString();
		info[5] = "6清空当前人物装备";

		// Rows are 18 px apart, starting at y 18.
		for (byte i = 0; i < info.length; i++) {
			 g.drawString(info[i], 0, 18 + 18 * i, 0);
		}

		if (isKeyDown(32)) {
			player.setSkillKey(currentLevel, 2, 16384);

		} else if (isKeyDown(64)) {
			player.setSkillKey(currentLevel, 0, 16);

		} else if (isKeyDown(128)) {
			player.setSkillKey(currentLevel, 1, 32768);

		} else if (isKeyDown(256)) {
			player.setExtraSkillKey(currentLevel, 1, 2048);

		} else if (isKeyDown(512)) {
			player.setExtraSkillKey(currentLevel, 0, 8192);

		} else if (isKeyDown(1024)) {
			player.clearSkillKeys(currentLevel);

		} else if (isKeyDown(131072)) {
			setScreen(71);
		}
	}

	private void runStoryScroll(Graphics g, int idx, boolean isEnding) {
		clearScreen();

		int width = ImageRes.getImageWidth(1);
		int height = ImageRes.getImageHeight(1);

		// Clip to y >= 76 so the scrolling text disappears under the top edge.
		g.setClip(0, 76, width, height + 224 - 76);
		int textEndY = drawGlyphGrid(screenFontTexts[idx], g, 120, height + 224 - this.scrollOffset, 160, 20, 2, 0xF0C070);
		ImageRes.drawBackground(1, g, 0, 76, 0);
		ImageRes.drawSprite(1, 0, 0, width, height, 3, 0, 224, 0);
		g.setClip(0, 0, 240, 320);
		// The skip label (/tiaoguo.img) in the corner: Back skips the text.
		screenGraphics.drawImage(skipImg, 240 - skipImg.getWidth(), 320 - skipImg.getHeight(), 20);
		// The text moves up 2 px per frame.
		this.scrollOffset += 2;

		// Ends the scroll once drawGlyphGrid returns a value below 76, the top of the clip.
		if (textEndY < 76) {
			this.scrollOffset = 0;

			if (!isEnding) {
				setScreen(9);
			} else {

				// The endingSaved check makes the save happen only on the first pass; the key press
				// below repeats the same steps.
				if (Inventory.endingSaved == 0) {
					this.storyClearHintPending = true;
					Inventory.endingSaved = 1;
					Inventory.settingC = 1;
					player.save();
				}

				resetStage();
			}
		}

		if (!isKeyDown(512)) {
			if (isKeyDown(131072)) {
				this.scrollOffset = 0;

				if (!isEnding) {
					setScreen(9);
					return;
				}

				if (Inventory.endingSaved == 0) {
					this.storyClearHintPending = true;
					Inventory.endingSaved = 1;
					Inventory.settingC = 1;
					player.save();
				}

				resetStage();
			}
		}
	}

	private void runStoryMenu() {
		clearScreen();
		// The menu backdrop, as the mode select (67) draws it under the same list.
		drawBackground();

		setPosition(backdrop, 120 - slideX, 160);

		drawBackdrop(2);

		for (int i = 0; i < 2; i++) {
			// This list sits 96 px higher than the result list and uses 15-px gaps.
			drawFrame(startGameBackImg, (240 - startGameBackImg.getWidth())/2 - slideX, 230 + (startGameBackImg.getHeight()/2 + 15) * i - 96, startGameBackImg.getWidth(), startGameBackImg.getHeight()/2, 0, 1, 0);
			drawFrame(dramStartImg, (240 - (dramStartImg.getWidth()/2))/2 - slideX, 233 + (dramStartImg.getHeight()/2 + 22) * i - 96, dramStartImg.getWidth()/2, dramStartImg.getHeight()/2, i, 1, 0);
		}
		drawFrame(startGameBackImg, (240 - startGameBackImg.getWidth())/2 - slideX, 230 + (startGameBackImg.getHeight()/2 + 15) * storyMenuCursor - 96, startGameBackImg.getWidth(), startGameBackImg.getHeight()/2, 1, 1, 0);

		drawCursor((240 - startGameBackImg.getWidth())/2 - 3 - slideX, 230 + (startGameBackImg.getHeight()/2 + 15) * storyMenuCursor - 3 - 96);

		drawFrame(dramStartImg, (240 - (dramStartImg.getWidth()/2))/2 - slideX, 233 + (dramStartImg.getHeight()/2 + 22) * storyMenuCursor - 96, dramStartImg.getWidth()/2, dramStartImg.getHeight()/2, storyMenuCursor, 1, 1);
		nextCursorFrame();
		drawClouds(0);

		stepSlide();

		// Commands are recorded by the key checks at the end of this method, so an action runs no
		// earlier than the frame after its key press.
		if (slideDone && slidingOut) {
			startSlide(0);
			switch (pendingAction) {
				case 0:
					setScreen(67);
					break;

				case 1:
					playTrack(11, -1);

					// There is one flag for each pair of entries in scriptedKeyPairs: a length of 8
					// gives 4 flags.
					keyCount = (scriptedKeyPairs.length >> 1);
					keyDone = new boolean[keyCount];

					lastMidiIndex = 0;

					if (storyMenuCursor == 0) {
						holdCount = 0;
						player.save();
						setScreen(72);
					}  else {

						// For holdCount values 0, 1 and 2 the opponent is fixed. Any other value keeps
						// the current pair and goes to screen 9.
						if (holdCount == 0) {
							player.save();

							currentLevel = 0;

							enemyId = 2;

							setScreen(72);

						} else {
							if (holdCount == 1) {
								currentLevel = 0;
								enemyId = 5;

							} else if (holdCount == 2) {
								currentLevel = 0;
								enemyId = 3;
							}
							setScreen(9);
						}
					}

					releaseAllMenuImages();
					resetStageFlags(4);
					break;

				default:
					break;
				}

				// The selection returns to the first item after any command.
				storyMenuCursor = 0;
		}

		if (isKeyDown(65)) {
			storyMenuCursor--;

			if (storyMenuCursor < 0) {
				storyMenuCursor = 1;
			}

		} else if (isKeyDown(4098)) {
			storyMenuCursor++;

			if (storyMenuCursor > 1) {
				storyMenuCursor = 0;
			}
		} else {

			if (isKeyDown(131072)) {
				slideSet = 1;

				beginSlideOut();
				pendingAction = 0;

			} else if (isKeyDown(1114624)) {
				slideSet = 0;

				beginSlideOut();
				pendingAction = 1;
			}
		}
	}

    public static int selectorIndex;
    private Image barImage;
    private boolean hasPanel;
    private Image itemChooseBoxImg;
    private int boxX;
    private int boxY;
    private int itemCursorX;
    private int itemCursorY;
    private int itemGridRows;
    private int itemGridCols;
    private int cellStepX;
    private int cellStepY;
    private Image itemBoxImg;
    private Image slotCursorImg;
    private boolean showSlots;
    private Image heroItemsBackImg;
    private Image highlightImage;
    private int itemTextScrollX;
    private int[] slotPositions;
    private Image prepTitleImg;
    private short equipListCursor;
    private short columnOffset;
    private byte selCol;
    private byte selRow;
    private int bounceTick;
    private int rowAnim;
    private int buttonIndex;
    private boolean confirming;
    private Image coinIcon;
    private Image itemTipBackImg;
    private int selectedIndex;

    // Builds a horizontal bar from the image halves: left half at the start, mirrored left half at the end,
    // right half repeated in between.
    private static void drawTiled(Image image, int x, int y, int width, int shiftX) {
        // Counts half-width pieces. A width below half the image draws nothing, and a count of 1
        // draws only the left half. The last argument is subtracted from every x, which is why
        // callers pass the scroll offset there.
        int count = width / (image.getWidth() / 2);

        for(int i = 0; i < count; ++i) {
            if (i == 0) {
                drawRegion(image, 0, 0, image.getWidth() / 2, image.getHeight(), 0, x - shiftX, y, 20);
            } else if (i == count - 1) {
                drawRegion(image, 0, 0, image.getWidth() / 2, image.getHeight(), 2, x + (count - 1) * (image.getWidth() / 2) - shiftX, y, 20);
            } else {
                drawRegion(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), 0, x + i * (image.getWidth() / 2) - shiftX, y, 20);
            }
        }

    }

    // Draws a scrolling text line inside the given clip rectangle and returns the new scroll position.
    private int drawScrollingText(Graphics graphics, int index, int limit, int defaultPos, int clipX, int clipY, int clipWidth, int clipHeight, int extra) {
        int lineWidth = loadingFontTexts[index].length * 12;
        // The position is rebuilt from itemTextScrollX each frame and moves scrollStep pixels left.
        // Callers store the result back in itemTextScrollX, so setting itemTextScrollX to 220 on a key press
        // restarts the text from the right. Each entry is 12 px wide, so a 10-entry row is 120 px.
        // Once its right end passes left of limit, the position jumps to defaultPos.
        if ((scrollPos = (scrollPos = this.itemTextScrollX) - scrollStep) + lineWidth < limit) {
            scrollPos = defaultPos;
        }

        // The previous clip is saved and restored so that later drawing in the same frame is not
        // cut to the text box.
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawGlyphGrid(loadingFontTexts[index], graphics, scrollPos, clipY, 960, 15, 0, 5251090);
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        return scrollPos;
    }

    private void drawTitle(int x, int y, int titleRow) {
        // The header image holds three rows of equal height, and one row's height is drawn.
        drawFrame(prepTitleImg, x, 45, prepTitleImg.getWidth(), prepTitleImg.getHeight() / 3, titleRow, 1, 0);
    }

    private void runStatusScreen() {
        int playerGold = player.getGold();
        clearScreen();
        drawBackground();
        setPosition(this.backdrop, 120 - this.scrollOffset, 160);
        drawBackdrop(0);
        int headerX = (240 - prepTitleImg.getWidth()) / 2;
        drawTitle(headerX - this.scrollOffset, 45, 0);
        this.slotPositions[0] = this.itemCursorX;
        this.slotPositions[1] = this.itemCursorY;
        // drawTiled subtracts its last argument from x, so these panels slide with scrollOffset.
        drawTiled(heroStatusBackImg, 45, 95, 150, this.scrollOffset);
        drawTiled(boxDownImg, 45, 70, 150, this.scrollOffset);
        paintTabs(this.scrollOffset);
        drawBottomBar(0);
        this.showSlots = false;
        setGridOrigin(45, 170);
        this.itemGridCols = 5;
        this.itemGridRows = 1;
        drawGrid(this.itemGridRows, this.itemGridCols, this.cellStepX, this.cellStepY, 0, 16711935, this.scrollOffset);
        player.drawItems(screenGraphics, this.boxX, this.boxY, this.itemGridRows, this.itemGridCols, this.cellStepX, this.cellStepY, 0, this.columnOffset, 0, this.scrollOffset);
        drawAnimatedHero(0, 120 - this.scrollOffset, 171);
        // Slot number in the 2x2 equipment grid, row * 2 + column, giving 0 to 3.
        int slot = (this.selRow << 1) + this.selCol;
        if (browseMode) {
            if (browsing) {
                int idx = this.equipListCursor + this.columnOffset;
                screenGraphics.setColor(65280);
                drawTiled(itemTipBackImg, 50, 223, 140, this.scrollOffset);

                if (idx >= 0 && idx < player.filtered.size()) {
                    // filtered holds item ids as decimal strings; parseInt throws
                    // NumberFormatException on anything else.
                    int itemId = Integer.parseInt((String)player.filtered.elementAt(idx));
                    Effect item = player.getItem(itemId);
                    // Shift binds after the subtraction, so this is 141 + (group - 1) * 2: group 1
                    // uses row 141 and group 2 uses row 143.
                    int descIndex = 141 + (item.getGroup() - 1 << 1);
                    this.barImage.getHeight();
                    this.itemTextScrollX = this.drawScrollingText(screenGraphics, descIndex, this.barImage.getWidth(), 240 - this.barImage.getWidth(), this.barImage.getWidth(), 320 - (this.barImage.getHeight() / 5 << 2) + 13, 240 - (this.barImage.getWidth() << 1), this.barImage.getHeight() / 5, 5251090);
                }
            }
        } else if (this.statusScreenActive) {
            drawTiled(itemTipBackImg, 50, 223, 140, this.scrollOffset);
            if (player.equipped[slot] != null) {
                Effect item = player.equipped[slot];
                int descIndex = 141 + (item.getGroup() - 1 << 1);
                this.barImage.getHeight();
                this.itemTextScrollX = this.drawScrollingText(screenGraphics, descIndex, this.barImage.getWidth(), 240 - this.barImage.getWidth(), this.barImage.getWidth(), 320 - (this.barImage.getHeight() / 5 << 2) + 13, 240 - (this.barImage.getWidth() << 1), this.barImage.getHeight() / 5, 5251090);
            }
        }

        this.showSlots = true;
        setGridOrigin(50, 100);
        drawGrid(2, 1, this.cellStepX, this.cellStepY, 5, 16711935, this.scrollOffset);
        setGridOrigin(158, 100);
        drawGrid(2, 1, this.cellStepX, this.cellStepY, 5, 16711935, this.scrollOffset);
        if (this.statusScreenActive) {
            screenGraphics.setColor(65280);
            // With the cursor on the list row (y 170 or more), the animated box is drawn. On the
            // slot grid, the flash image is drawn 2 px up and left so it frames the cell.
            if (this.itemCursorY >= 170) {
                // Each frameOrder entry selects one half-height frame of itemChooseBoxImg.
                // chooseBoxFrameStep is static and shared with runBagScreen, and it wraps to 0 after the
                // last entry.
                drawRegion(this.itemChooseBoxImg, 0, 0 + (this.itemChooseBoxImg.getHeight() >> 1) * frameOrder[chooseBoxFrameStep], this.itemChooseBoxImg.getWidth(), this.itemChooseBoxImg.getHeight() >> 1, 0, this.itemCursorX, this.itemCursorY, 20);
                if (++chooseBoxFrameStep > frameOrder.length - 1) {
                    chooseBoxFrameStep = 0;
                }
            } else {
                screenGraphics.drawImage(this.slotCursorImg, this.itemCursorX - 2, this.itemCursorY - 2, 20);
            }

            drawTiled(moneyBackImage, 50, 200, 140, this.scrollOffset);
            screenGraphics.drawImage(coinIcon, 60, 205, 20);
            drawNumber(goldDigitsImage, playerGold, 80, 205, 1, 0, screenGraphics);
        }

        player.drawEquipped(screenGraphics, this.scrollOffset);
        if (this.statusScreenActive) {
            if (this.choosingEquipSlot) {
                if (isKeyDown(4) | isKeyDown(256)) {
                    this.itemTextScrollX = 220;
                    // Left and right both toggle between the columns at x 50 and 158, so either
                    // key wraps.
                    if (this.itemCursorX == 50) {
                        this.itemCursorX = 158;
                        this.selCol = 1;
                    } else if (this.itemCursorX == 158) {
                        this.itemCursorX = 50;
                        this.selCol = 0;
                    }
                } else if (isKeyDown(8) | isKeyDown(1024)) {
                    this.itemTextScrollX = 220;
                    if (this.itemCursorX == 50) {
                        this.itemCursorX = 158;
                        this.selCol = 1;
                    } else if (this.itemCursorX == 158) {
                        this.itemCursorX = 50;
                        this.selCol = 0;
                    }
                } else if (isKeyDown(1) | isKeyDown(64)) {
                    this.itemTextScrollX = 220;
                    if (this.itemCursorY > 100) {
                        this.itemCursorY = 100;
                        this.selRow = 0;
                    }
                } else if (isKeyDown(2) | isKeyDown(4096)) {
                    this.itemTextScrollX = 220;
                    // 105 + cellStepY is the y of the second slot row; pressing down from there
                    // leaves the cursor in place.
                    if (this.itemCursorY <= 105 + this.cellStepY) {
                        this.itemCursorY = 105 + this.cellStepY;
                        this.selRow = 1;
                    }
                } else if (isKeyDown(1048576) | isKeyDown(512) | isKeyDown(65536)) {
                    this.itemTextScrollX = 220;
                    // Top-row slots 0 and 1 browse with filter 0; bottom-row slots 2 and 3 browse
                    // with filter 1.
                    if (slot != 0 && slot != 1) {
                        player.filterItems((byte)1);
                    } else {
                        player.filterItems((byte)0);
                    }

                    this.itemCursorX = 45;
                    this.itemCursorY = 170;
                    this.choosingEquipSlot = false;
                    this.browseMode = true;
                } else if (isKeyDown(131072)) {
                    this.browsing = false;
                    this.selRow = 0;
                    this.selCol = 0;
                }
            } else if (this.browseMode) {
                if (isKeyDown(4) | isKeyDown(256)) {
                    this.itemTextScrollX = 220;
                    if (this.itemCursorX > 45) {
                        this.itemCursorX -= this.cellStepX;
                        if (this.itemCursorX <= 45) {
                            this.itemCursorX = 45;
                        }
                    }

                    // equipListCursor is the cursor column within the five visible cells. Past either
                    // edge the list scrolls through columnOffset instead.
                    --this.equipListCursor;
                    if (this.equipListCursor < 0) {
                        this.equipListCursor = 0;
                        --this.columnOffset;
                        if (this.columnOffset < 0) {
                            this.columnOffset = 0;
                        }
                    }
                } else if (isKeyDown(8) | isKeyDown(1024)) {
                    this.itemTextScrollX = 220;
                    if (this.itemCursorX >= 45) {
                        this.itemCursorX += this.cellStepX;
                        if (this.itemCursorX >= 165) {
                            this.itemCursorX = 165;
                        }
                    }

                    ++this.equipListCursor;
                    if (this.equipListCursor > 4) {
                        this.equipListCursor = 4;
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
                    this.itemTextScrollX = 220;
                    this.itemCursorX = 50;
                    this.itemCursorY = 100;
                    this.choosingEquipSlot = true;
                    this.browseMode = false;
                    // The picked entry is equipListCursor + columnOffset, and it goes into the slot that
                    // was chosen before browsing.
                    int idx = this.equipListCursor + this.columnOffset;
                    player.equipSlot(idx, slot);
                    // List position resets so the next browse starts at the first entry.
                    this.columnOffset = 0;
                    this.equipListCursor = 0;
                    this.selRow = 0;
                    this.selCol = 0;
                } else if (isKeyDown(131072)) {
                    this.itemCursorX = 50;
                    this.itemCursorY = 100;
                    this.choosingEquipSlot = true;
                    this.browseMode = false;
                    this.columnOffset = 0;
                    this.equipListCursor = 0;
                    this.selRow = 0;
                    this.selCol = 0;
                }
            }
        }
    }

    private void drawBouncingArrows(int index, int offset) {
        switch (index) {
            case 0:
                screenGraphics.drawImage(this.bobbingArrowImg, 50 + this.bounceTick + columnIndex * 50 - offset, 73, 24);
                drawRegion(this.bobbingArrowImg, 0, 0, this.bobbingArrowImg.getWidth(), this.bobbingArrowImg.getHeight(), 2, 85 - this.bounceTick + columnIndex * 50 - offset, 73, 20);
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
                screenGraphics.drawImage(this.bobbingArrowImg, 50 + this.rowAnim + this.buttonIndex * 48 - offset, 93, 24);
                drawRegion(this.bobbingArrowImg, 0, 0, this.bobbingArrowImg.getWidth(), this.bobbingArrowImg.getHeight(), 2, 90 - this.rowAnim + this.buttonIndex * 48 - offset, 93, 20);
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
            if (this.bagMenuActive && i == this.buttonIndex) {
                drawTiled(this.highlightImage, 54 + i * 49, 91, 35, this.scrollOffset);
            }

            drawGlyphGrid(loadingFontTexts[i + 68], screenGraphics, 58 + i * 49 - offset, 95, 40, 15, 0, 10635286);
            if (this.bagMenuActive) {
                if (this.buttonIndex == 0) {
                    drawGlyphGrid(loadingFontTexts[68], screenGraphics, 58 + this.buttonIndex * 49 - offset, 95, 40, 15, 0, 0);
                } else if (this.buttonIndex == 1) {
                    drawGlyphGrid(loadingFontTexts[69], screenGraphics, 58 + this.buttonIndex * 49 - offset, 95, 40, 15, 0, 0);
                } else if (this.buttonIndex == 2) {
                    drawGlyphGrid(loadingFontTexts[70], screenGraphics, 58 + this.buttonIndex * 49 - offset, 95, 40, 15, 0, 0);
                }
            }
        }

        if (this.bagMenuActive && !this.browsing) {
            drawBouncingArrows(1, this.scrollOffset);
        }

    }

    private void runBagScreen() {
        int playerGold = player.getGold();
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
        drawBackdrop(0);
        int headerX = (240 - prepTitleImg.getWidth()) / 2;
        drawTitle(headerX - this.scrollOffset, 45, 1);
        drawTiled(boxDownImg, 45, 70, 150, this.scrollOffset);
        paintTabs(this.scrollOffset);

        drawTiled(heroItemsBackImg, 42, 105, 155, this.scrollOffset);
        drawRowSelector(this.scrollOffset);
        setGridOrigin(44, 110);
        this.itemGridCols = 5;
        this.itemGridRows = 3;
        drawGrid(this.itemGridRows, this.itemGridCols, 30, 26, 0, 16711935, this.scrollOffset);
        drawBottomBar(0);
        if (this.hasPanel) {

            drawTiled(moneyBackImage, 50, 195, 140, this.scrollOffset);
            screenGraphics.drawImage(coinIcon, 60 - this.scrollOffset, 199, 20);

            drawTiled(itemTipBackImg, 50, 223, 140, this.scrollOffset);
            drawNumber(goldDigitsImage, playerGold, 80 - this.scrollOffset, 200, 1, 0, screenGraphics);
        }

        // drawItems gets gridScrollRow - 1, the zero-based scroll row, as its starting row.
        player.drawItems(screenGraphics, this.boxX, this.boxY, this.itemGridRows, this.itemGridCols, this.cellStepX, this.cellStepY, 0, 0, gridScrollRow - 1, this.scrollOffset);
        if (this.browsing) {
            // Linear index of the cell under the cursor: the column, plus five per visible row,
            // plus five per row scrolled past. Column 2, row 1, gridScrollRow 2 gives 2 + 5 + 5 = 12.
            // On a short last row it can reach past the list, so every use checks it against the
            // list size.
            this.selectedIndex = (this.itemCursorX - 44) / this.cellStepX + (this.itemCursorY - 110) / this.itemBoxImg.getHeight() * 5 + (gridScrollRow - 1) * 5;
            if (this.selectedIndex < player.filtered.size()) {
                int itemId = Integer.parseInt((String)player.filtered.elementAt(this.selectedIndex));
                Effect item = player.getItem(itemId);
                int descIndex = 141 + (item.getGroup() - 1 << 1);
                this.barImage.getHeight();
                this.itemTextScrollX = this.drawScrollingText(screenGraphics, descIndex, this.barImage.getWidth(), 240 - this.barImage.getWidth(), this.barImage.getWidth(), 320 - (this.barImage.getHeight() / 5 << 2) + 13, 240 - (this.barImage.getWidth() << 1), this.barImage.getHeight() / 5, 5251090);
            }

            drawRegion(this.itemChooseBoxImg, 0, 0 + (this.itemChooseBoxImg.getHeight() >> 1) * frameOrder[chooseBoxFrameStep], this.itemChooseBoxImg.getWidth(), this.itemChooseBoxImg.getHeight() >> 1, 0, this.itemCursorX, this.itemCursorY, 20);
            if (++chooseBoxFrameStep > frameOrder.length - 1) {
                chooseBoxFrameStep = 0;
            }
        }

        if (this.confirming && this.selectedIndex < player.filtered.size()) {
            int itemId = Integer.parseInt((String)player.filtered.elementAt(this.selectedIndex));
            Effect item = player.getItem(itemId);
            Graphics g = screenGraphics;
            spriteSheets[19].paintFrame(0, 5, 120, 160, false, false);
            int textY = item.drawName(g, 120, 100, 240, 2, 16729173);
            textY += 15;
            int descY = textY + 12;
            drawGlyphGrid(loadingFontTexts[141 + (item.getGroup() - 1 << 1)], g, 56, descY, 124, 15, 0, 0);
            if (item.getKind() == 4) {
                drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight() >> 1, 0, 53, 213 - (arrowImage.getHeight() >> 1), 0);
                drawRegion(arrowImage, 0, arrowImage.getHeight() >> 1, arrowImage.getWidth(), arrowImage.getHeight() >> 1, 0, 187 - arrowImage.getWidth(), 213 - (arrowImage.getHeight() >> 1), 0);
                int textEnd = drawGlyphGrid(loadingFontTexts[2], g, 120, 170, 320, 15, 2, 0);
                textEnd += 15;
                drawNumber(goldDigitsImage, 20000, 120, textEnd, 1, 2, g);
            }
        }

        if (this.hasPanel && this.bagMenuActive) {
            if (this.choosingBagCategory) {
                // 260 is 4 | 256 and 1032 is 8 | 1024, the same left and right keys that
                // runStatusScreen tests one at a time.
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
                    // itemCategories holds the three category labels (medicine, props, dolls).
                    if (this.buttonIndex > itemCategories.length - 1) {
                        this.buttonIndex = itemCategories.length - 1;
                    } else {
                        this.applyButtonChoice();
                    }
                } else if (isKeyDown(1118722)) {
                    this.itemTextScrollX = 220;
                    this.choosingBagCategory = false;
                    this.browsing = true;
                } else if (isKeyDown(131072)) {
                    this.bagMenuActive = false;
                    this.hasPanel = false;
                }
            } else if (this.browsing) {
                if (isKeyDown(260)) {
                    this.itemTextScrollX = 220;
                    this.itemCursorX -= this.cellStepX;
                    // Horizontal movement wraps across the five columns, from x 44 to 44 + 4 *
                    // cellStepX.
                    if (this.itemCursorX < 44) {
                        this.itemCursorX = 44 + (this.cellStepX << 2);
                    }
                } else if (isKeyDown(1032)) {
                    this.itemTextScrollX = 220;
                    this.itemCursorX += this.cellStepX;
                    if (this.itemCursorX > 44 + (this.cellStepX << 2)) {
                        this.itemCursorX = 44;
                    }
                } else if (isKeyDown(65)) {
                    this.itemTextScrollX = 220;
                    // On the top visible row, up scrolls the list instead, never below position 1.
                    if (this.itemCursorY > 110) {
                        this.itemCursorY -= this.itemBoxImg.getHeight();
                    } else if (--gridScrollRow <= 0) {
                        gridScrollRow = 1;
                    }
                } else if (isKeyDown(4098)) {
                    this.itemTextScrollX = 220;
                    // The cursor moves down through three rows, up to 110 + 2 * row height. Past
                    // that the list scrolls, capped at maxPage.
                    if (this.itemCursorY < 110 + (this.itemBoxImg.getHeight() << 1)) {
                        this.itemCursorY += this.itemBoxImg.getHeight();
                    } else if (++gridScrollRow >= maxPage) {
                        gridScrollRow = maxPage;
                    }
                } else if (isKeyDown(1114624)) {
                    this.itemTextScrollX = 220;
                    if (this.selectedIndex < player.filtered.size()) {
                        this.confirming = true;
                        this.browsing = false;
                    }
                } else if (!isKeyDown(65536) && isKeyDown(131072)) {
                    this.choosingBagCategory = true;
                    this.browsing = false;
                    this.itemCursorX = 44;
                    this.itemCursorY = 110;
                    // Leaving the grid resets cursor and scroll, so re-entry starts at the
                    // top-left cell on the first row.
                    gridScrollRow = 1;
                }
            } else if (this.confirming) {
                if (isKeyDown(1114624)) {
                    if (this.selectedIndex < player.filtered.size()) {
                        int itemId = Integer.parseInt((String)player.filtered.elementAt(this.selectedIndex));
                        Effect item;
                        // Only kind-4 items can be bought here; for any other kind, confirm just
                        // closes the panel and returns to browsing.
                        if ((item = player.getItem(itemId)).getKind() == 4) {
                            byte group = item.getDollHero();
                            if (player.isSlotFree(group)) {
                                // The 20000 price must match the figure drawn in the confirmation
                                // panel. The gold is deducted before save() so the stored gold
                                // already reflects the purchase.
                                if (player.getGold() >= 20000) {
                                    player.spendGold(20000);
                                    player.removeItem(itemId);
                                    // heroCardIds is indexed by group - 1 and holds 1-based values, so
                                    // group 1 reads heroCardIds[0], and a value of 1 there picks
                                    // items[0].
                                    int cardItemIndex = Inventory.heroCardIds[group - 1] - 1;
                                    Effect newItem = items[cardItemIndex];
                                    player.addItem(newItem);
                                    hud.addHighlight(group + 49, (byte)1);
                                    hud.addNumber(newItem.getNameTextId(), 1, (byte)1);
                                    this.applyButtonChoice();
                                    // dirty is raised only when fromPauseMenu is set and flag 4 is on,
                                    // and it has to happen before save() runs.
                                    if (this.fromPauseMenu && hasStageFlag(4)) {
                                        player.dirty = true;
                                    }

                                    player.save();
                                    player.refreshSlotTaken();
                                } else {
                                    // Feedback sprite 0 means the gold is short; sprite 3 below
                                    // means the group's slot is not free. In both cases nothing is
                                    // changed.
                                    hud.addText(0, (byte)1);
                                }
                            } else {
                                hud.addText(3, (byte)1);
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

    private static Animation primaryWidget;
    private static Animation secondaryWidget;
    static boolean enabled;
    public static ImageBank[] entities;
    static short[] shortData;
    private static int resourceCount;
    static short[] extraData;
    private static int[] extraValues;
    static int stage;
    static int selection;
    static short section;
    static short[][] shortTables;
    private static int previousState;
    static byte phase;
    private static int lineSpacing;
    private boolean showMarker;
    private Image labelImage;
    private Image pointerImage;
    private Image markImage;
    private boolean inputEnabled;
    private int gridRows;
    private int gridCols;
    private boolean choosingCategory;
    private boolean choosingMode;
    private boolean showingDetail;
    private boolean showGrid;
    private boolean showPointer;
    private int pointerY;
    private boolean buying;
    private int pointerX;
    private int selectedSlot;
    static byte[][][] labelData;
    static int textCount;

    /**
     * Runs one frame of the premium shop. It draws everything first, then delivers a finished
     * payment, then handles one key press if billing is idle.
     */
    private void runPremiumShop() {
        int money = player.getGold();
        clearScreen();
        drawBackground();
        setPosition(backdrop, 120 - scrollOffset, 160);
        drawBackdrop(0);
        drawTitle((240 - prepTitleImg.getWidth()) / 2 - scrollOffset, 45, 1);
        drawTiled(boxDownImg, 45, 70, 150, scrollOffset);
        if (showMarker) {
            for (int i = 0; i < 3; i++) {
                if (i == 1) {
                    screenGraphics.setColor(16711680);
                    drawFrame(markImage, 105 - scrollOffset, 72, markImage.getWidth() / 2, markImage.getHeight() / 3, 1, 1, 0);
                }
            }
        }
        drawTiled(heroItemsBackImg, 42, 105, 155, scrollOffset);
        setGridOrigin(44, 110);
        gridCols = 5;
        gridRows = 3;
        drawGrid(gridRows, gridCols, 30, 26, 0, 16711935, scrollOffset);
        drawItemGrid(screenGraphics, boxX, boxY, gridRows, gridCols, 30, 26, 0);
        drawBottomBar(0);
        drawTiled(moneyBackImage, 50, 195, 140, scrollOffset);
        screenGraphics.drawImage(coinIcon, 60 - scrollOffset, 199, 20);
        drawTiled(itemTipBackImg, 50, 223, 140, scrollOffset);
        drawNumber(goldDigitsImage, money, 80 - scrollOffset, 200, 1, 0, screenGraphics);
        if (browsing) {
            // five slots per row, shifted by the current page
            selectedSlot = (itemCursorX - 44) / cellStepX + (itemCursorY - 110) / itemBoxImg.getHeight() * 5 + (gridScrollRow - 1) * 5;
            // The cursor image holds two frames stacked vertically. Each frameOrder entry picks
            // the upper or lower half, so entries must be 0 or 1 to stay inside the image.
            drawRegion(itemChooseBoxImg, 0, 0 + (itemChooseBoxImg.getHeight() >> 1) * frameOrder[chooseBoxFrameStep], itemChooseBoxImg.getWidth(),
                    itemChooseBoxImg.getHeight() >> 1, 0, itemCursorX - scrollOffset, itemCursorY, 20);
            if (++chooseBoxFrameStep > frameOrder.length - 1) {
                chooseBoxFrameStep = 0;
            }
        } else if (confirming) {
            screenGraphics.setColor(11259375);
            setPosition(backdrop, 120, 145);
            TrainingHint.drawBackground(screenGraphics, 120, 140);
            // Confirming is entered only after the slot was checked against the itemList size.
            // itemList holds item indices as decimal strings.
            Effect item = items[Integer.parseInt((String) itemList.elementAt(selectedSlot))];
            screenGraphics.drawImage(itemBoxImg, 40, 127, 20);
            item.drawIcon(42, 129, scrollOffset);
            drawGlyphGrid(loadingFontTexts[195], screenGraphics, labelImage.getWidth() + 5 + (cellStepX << 1), labelImage.getHeight() * 6 + 8 + 3 - 3, 40,
                    lineSpacing, 0, 16777215);
            item.drawName(screenGraphics, labelImage.getWidth() + 5 + (cellStepX << 2) - 20, labelImage.getHeight() * 6 + 8 + 3 - 3, 240, 0,
                    16711680);
        }
        if (selectedSlot >= 0 && selectedSlot < itemList.size()) {
            Effect item = items[Integer.parseInt((String) itemList.elementAt(selectedSlot))];
            // The first argument is 141 plus twice (rarity - 1), because the shift binds looser
            // than the minus: rarity 1 gives 141 and rarity 3 gives 145. The return value becomes
            // the new text scroll position.
            itemTextScrollX = drawScrollingText(screenGraphics, 141 + (item.getGroup() - 1 << 1), barImage.getWidth(),
                    240 - barImage.getWidth(), barImage.getWidth(), 320 - (barImage.getHeight() / 5 << 2) + 13,
                    240 - (barImage.getWidth() << 1), barImage.getHeight() / 5, 5251090);
        }
        drawBottomBar(0);
        // a finished payment delivers the selected item
        if (PaymentMenu.getSentFlag() && !PaymentMenu.getInstance().getVisible()) {
            Effect item = items[Integer.parseInt((String) itemList.elementAt(selectedSlot))];
            if (item.getKind() == 3) {
                hud.addNumber(item.getNameTextId(), 1, (byte) 1);
                player.addItem(item);
                hud.addNumber(15, 10000, (byte) 1);
                player.addGold(10000);
            } else if (item.getKind() == 5) {
                if (item.getVariant() == 0) {
                    Inventory.rewardBoost = 1;
                    hud.addText(14, (byte) 1);
                } else if (item.getVariant() == 1) {
                    player.addGold(20000);
                    hud.addNumber(15, 20000, (byte) 1);
                }
            }
            // Clearing the result stops the same payment from being delivered again on the next
            // frame.
            PaymentMenu.setSentFlag(false);
            // Player data is marked changed only in scene 131 with flag 4 set, before saving.
            if (animStep == 131 && hasStageFlag(4)) {
                player.dirty = true;
            }
            player.save();
            player.refreshSlotTaken();
            confirming = false;
            browsing = true;
            return;
        }
        // While a payment is pending, only the billing object is advanced and all key handling is
        // skipped.
        if (PaymentMenu.getInstance().getVisible()) {
            PaymentMenu.getInstance().paint();
            return;
        }
        if (browsing) {
            if (isKeyDown(260)) {
                itemTextScrollX = 220;
                itemCursorX -= cellStepX;
                if (itemCursorX < 44) {
                    // Wrapping left lands on the fifth column, four cells from 44; with a
                    // cellStepX of 30 that is 164.
                    itemCursorX = 44 + (cellStepX << 2);
                    return;
                }
            } else if (isKeyDown(1032)) {
                itemTextScrollX = 220;
                itemCursorX += cellStepX;
                if (itemCursorX > 44 + (cellStepX << 2)) {
                    itemCursorX = 44;
                    return;
                }
            } else if (isKeyDown(65)) {
                itemTextScrollX = 220;
                // Rows sit at 110, 110 plus one slot height, and 110 plus two. Moving up from the
                // top row changes the page instead.
                if (itemCursorY > 110) {
                    itemCursorY -= itemBoxImg.getHeight();
                    return;
                }
                if (--gridScrollRow <= 0) {
                    gridScrollRow = 1;
                    return;
                }
            } else if (isKeyDown(4098)) {
                itemTextScrollX = 220;
                if (itemCursorY < 110 + (itemBoxImg.getHeight() << 1)) {
                    itemCursorY += itemBoxImg.getHeight();
                    return;
                }
                if (++gridScrollRow >= 0) {
                    gridScrollRow = 0;
                    return;
                }
            } else if (isKeyDown(1114624)) {
                itemTextScrollX = 220;
                if (selectedSlot < itemList.size()) {
                    confirming = true;
                    browsing = false;
                    return;
                }
            } else if (isKeyDown(131072)) {
                confirming = false;
                browsing = false;
                itemCursorX = 44;
                itemCursorY = 110;
                gridScrollRow = 1;
                if (previousState == 10) {
                    if (hasStageFlag(4)) {
                        playTrack(5 + opponentTheme, -1);
                    } else if (hasStageFlag(1)) {
                        playTrack(5 + playerTheme, -1);
                    }
                    running = true;
                    deactivateActor(backdrop.slotIndex);
                }
                setScreen(previousState);
                return;
            }
        } else if (confirming) {
            // Each item kind maps to its own billing code: 1 for type 3 subtype 0 items that can
            // be equipped, 2 for the type 5 unlock while it is not yet unlocked, and 3 for type 5
            // subtype 1. Once a request is sent, delivery happens later through the result check
            // above.
            if (isKeyDown(1114624)) {
                if (selectedSlot >= 0 && selectedSlot < itemList.size()) {
                    Effect item = items[Integer.parseInt((String) itemList.elementAt(selectedSlot))];
                    if (item.getKind() == 3) {
                        if (item.getVariant() == 0) {
                            byte slot = item.getParam3();
                            if (player.isSlotFree(slot)) {
                                if (PaymentMenu.getInstance().loadRecords(1) != 0) {
                                    PaymentMenu.getInstance().selectPlan(1);
                                    return;
                                }
                            } else {
                                hud.addText(3, (byte) 1);
                            }
                        }
                    } else if (item.getKind() == 5) {
                        if (item.getVariant() == 0) {
                            if (Inventory.rewardBoost != 1) {
                                if (PaymentMenu.getInstance().loadRecords(2) != 0) {
                                    PaymentMenu.getInstance().selectPlan(2);
                                    return;
                                }
                            } else {
                                hud.addText(14, (byte) 1);
                            }
                        } else if (item.getVariant() == 1 && PaymentMenu.getInstance().loadRecords(3) != 0) {
                            PaymentMenu.getInstance().selectPlan(3);
                            return;
                        }
                    }
                    // Reached when no request was sent, which includes check returning 0 and the
                    // cases where a blocking message was shown.
                    finishPurchase();
                    return;
                }
            } else if (isKeyDown(131072)) {
                confirming = false;
                browsing = true;
            }
        }
    }

    /**
     * Puts the premium shop into browsing at the top-left cell and fills itemList from list 6.
     */
    private void openPremiumShop() {
        browsing = true;
        itemTextScrollX = 220;
        itemCursorX = 44;
        itemCursorY = 110;
        scrollOffset = 0;
        menuTimer = 0;
        resetMenu(0);
        confirming = false;
        createList(6);
    }

    /**
     * Runs one frame of the normal shop, covering the buy/sell choice, the category tabs, the item
     * grid and the detail box.
     */
    private void runShop() {
        int money = player.getGold();
        short lastPage = 0;
        if (!buying) {
            // number of inventory rows, five items per row
            short rowCount;
            // Rounds the row count up, but only when there are at least five items: 12 items give
            // 3 rows, while 4 items give 0 rows.
            if ((rowCount = (short) (player.filtered.size() / 5)) != 0 && player.filtered.size() % 5 != 0) {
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
        drawBackground();
        setPosition(backdrop, 120 - scrollOffset, 160);
        drawBackdrop(0);
        drawTitle((240 - prepTitleImg.getWidth()) / 2 - scrollOffset, 45, 2);
        drawTiled(boxDownImg, 45, 70, 150, scrollOffset);
        paintTabs(scrollOffset);
        if (!choosingMode) {
            drawRowSelector(scrollOffset);
            if (showGrid) {
                drawTiled(heroItemsBackImg, 42, 105, 155, scrollOffset);
                setGridOrigin(44 - scrollOffset, 110);
                gridCols = 5;
                gridRows = 3;
                drawGrid(gridRows, gridCols, 30 - scrollOffset, 26, 0, 16711935, scrollOffset);
                if (buying) {
                    drawItemGrid(screenGraphics, boxX, boxY, gridRows, gridCols, 30, 26, 0);
                } else {
                    player.drawItems(screenGraphics, boxX, boxY, gridRows, gridCols, cellStepX, cellStepY, 0, 0, gridScrollRow - 1,
                            scrollOffset);
                }
                if (browsing) {
                    // In buy mode the grid does not scroll, so this is a direct index into
                    // itemList.
                    selectedSlot = (itemCursorX - 44) / cellStepX + (itemCursorY - 110) / itemBoxImg.getHeight() * 5;
                    screenGraphics.setColor(65280);
                    drawRegion(itemChooseBoxImg, 0, 0 + (itemChooseBoxImg.getHeight() >> 1) * frameOrder[chooseBoxFrameStep],
                            itemChooseBoxImg.getWidth(), itemChooseBoxImg.getHeight() >> 1, 0, itemCursorX, itemCursorY, 20);
                    if (++chooseBoxFrameStep > frameOrder.length - 1) {
                        chooseBoxFrameStep = 0;
                    }
                    drawTiled(itemTipBackImg, 50, 223, 140, scrollOffset);
                    if (buying) {
                        if (selectedSlot >= 0 && selectedSlot < itemList.size()) {
                            Effect item = items[Integer.parseInt((String) itemList.elementAt(selectedSlot))];
                            itemTextScrollX = drawScrollingText(screenGraphics, 141 + (item.getGroup() - 1 << 1), barImage.getWidth(),
                                    240 - barImage.getWidth(), barImage.getWidth(),
                                    320 - (barImage.getHeight() / 5 << 2) + 13, 240 - (barImage.getWidth() << 1),
                                    barImage.getHeight() / 5, 5251090);
                        }
                    } else {
                        // Each page scrolls by one row of five, so page 2 starts at inventory
                        // index 5.
                        selectedSlot += (gridScrollRow - 1) * 5;
                        if (selectedSlot < player.filtered.size()) {
                            int id = Integer.parseInt((String) player.filtered.elementAt(selectedSlot));
                            Effect item = player.getItem(id);
                            drawScrollingText(screenGraphics, 141 + (item.getGroup() - 1 << 1), barImage.getWidth(),
                                    240 - barImage.getWidth(), barImage.getWidth(),
                                    320 - (barImage.getHeight() / 5 << 2) + 13, 240 - (barImage.getWidth() << 1),
                                    barImage.getHeight() / 5, 5251090);
                        }
                    }
                }
            }
            if (showingDetail) {
                screenGraphics.setColor(11259375);
                setPosition(backdrop, 120, 145);
                TrainingHint.drawBackground(screenGraphics, 120, 140);
                Effect item;
                int price;
                if (buying) {
                    item = items[Integer.parseInt((String) itemList.elementAt(selectedSlot))];
                    price = item.getShopPrice();
                } else {
                    int id = Integer.parseInt((String) player.filtered.elementAt(selectedSlot));
                    item = player.getItem(id);
                    // items sell for a tenth of their price
                    price = item.getShopPrice() / 10;
                }
                screenGraphics.drawImage(itemBoxImg, 40, 127, 20);
                item.drawIcon(42, 129, scrollOffset);
                drawGlyphGrid(loadingFontTexts[195], screenGraphics, labelImage.getWidth() + 5 + (cellStepX << 1), labelImage.getHeight() * 6 + 8 - 3, 40,
                        lineSpacing, 0, 16777215);
                drawGlyphGrid(loadingFontTexts[196], screenGraphics, labelImage.getWidth() + 5 + (cellStepX << 1),
                        labelImage.getHeight() * 6 + 13 - 3 + cellStepY - 10 - 3, 40, lineSpacing, 0, 16777215);
                item.drawName(screenGraphics, labelImage.getWidth() + 5 + (cellStepX << 2) - 20, labelImage.getHeight() * 6 + 8 - 3, 240, 0,
                        16711680);
                drawNumber(goldDigitsImage, price, labelImage.getWidth() + 5 + (cellStepX << 2) - scrollOffset - 20,
                        labelImage.getHeight() * 6 + 5 - 3 + cellStepY - 3, 1, 0, screenGraphics);
            }
        }
        drawBottomBar(0);
        if (choosingMode) {
            drawTiled(panelImage, 75, 100, 80, scrollOffset);
            drawTiled(panelImage, 45, 180, 150, scrollOffset);
            drawFrame(optionImage, (240 - optionImage.getWidth()) / 2 - scrollOffset, 110, optionImage.getWidth(),
                    optionImage.getHeight() / 2, 0, 1, 0);
            drawFrame(optionImage, (240 - optionImage.getWidth()) / 2 - scrollOffset, 140, optionImage.getWidth(),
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
                if (isKeyDown(65)) {
                    pointerY = 0;
                } else if (isKeyDown(4098)) {
                    // The second option's pointer offset is half the option image height plus 10.
                    // The confirm branch compares against the same value, so both must change
                    // together.
                    pointerY = optionImage.getHeight() / 2 + 10;
                } else if (isKeyDown(1114624)) {
                    // The lower option enters sell mode with the full inventory shown; pointerY 0
                    // enters buy mode.
                    if (pointerY == optionImage.getHeight() / 2 + 10) {
                        choosingMode = false;
                        showGrid = true;
                        choosingCategory = true;
                        buying = false;
                        player.filterItems((byte) 0);
                        gridScrollRow = 1;
                        categoryIndex = 0;
                    } else if (pointerY == 0) {
                        choosingMode = false;
                        showGrid = true;
                        choosingCategory = true;
                        buying = true;
                        categoryIndex = 0;
                        // The list of category 0, as the sell branch above filters its own.
                        createList(0);
                    }
                } else if (isKeyDown(131072)) {
                    // Backing out here only hides the pointer and stops input handling; nothing in
                    // this method turns input back on.
                    showPointer = false;
                    inputEnabled = false;
                }
            } else if (choosingCategory) {
                if (isKeyDown(260)) {
                    categoryIndex--;
                    if (categoryIndex < 0) {
                        categoryIndex = 0;
                    } else if (buying) {
                        if (categoryIndex == 0) {
                            createList(0);
                        } else if (categoryIndex == 1) {
                            createList(1);
                        } else if (categoryIndex == 2) {
                            createList(4);
                        }
                    } else {
                        applyCategoryFilter();
                    }
                } else if (isKeyDown(1032)) {
                    categoryIndex++;
                    if (categoryIndex > itemCategories.length - 1) {
                        categoryIndex = itemCategories.length - 1;
                    } else if (buying) {
                        if (categoryIndex == 0) {
                            createList(0);
                        } else if (categoryIndex == 1) {
                            createList(1);
                        } else if (categoryIndex == 2) {
                            createList(4);
                        }
                    } else {
                        applyCategoryFilter();
                    }
                } else if (isKeyDown(1118722)) {
                    itemTextScrollX = 220;
                    browsing = true;
                    choosingCategory = false;
                    setCursor(44, 110);
                } else if (isKeyDown(131072)) {
                    choosingMode = true;
                    choosingCategory = false;
                }
            } else if (browsing) {
                if (isKeyDown(260)) {
                    itemTextScrollX = 220;
                    itemCursorX -= cellStepX;
                    if (itemCursorX < 44) {
                        itemCursorX = 44 + (cellStepX << 2);
                    }
                } else if (isKeyDown(1032)) {
                    itemTextScrollX = 220;
                    itemCursorX += cellStepX;
                    if (itemCursorX > 44 + (cellStepX << 2)) {
                        itemCursorX = 44;
                    }
                } else if (isKeyDown(65)) {
                    itemTextScrollX = 220;
                    if (itemCursorY > 110) {
                        itemCursorY -= itemBoxImg.getHeight();
                    } else if (!buying && --gridScrollRow <= 0) {
                        gridScrollRow = 1;
                    }
                } else if (isKeyDown(4098)) {
                    itemTextScrollX = 220;
                    if (itemCursorY < 110 + (itemBoxImg.getHeight() << 1)) {
                        itemCursorY += itemBoxImg.getHeight();
                    } else if (!buying && ++gridScrollRow >= lastPage) {
                        gridScrollRow = lastPage;
                    }
                } else if (isKeyDown(1114624)) {
                    itemTextScrollX = 220;
                    if (buying) {
                        if (selectedSlot >= 0 && selectedSlot < itemList.size()) {
                            showingDetail = true;
                            browsing = false;
                            showGrid = false;
                        }
                    } else if (selectedSlot >= 0 && selectedSlot < player.filtered.size()) {
                        showingDetail = true;
                        browsing = false;
                        showGrid = false;
                    }
                } else if (!isKeyDown(65536) && isKeyDown(131072)) {
                    browsing = false;
                    choosingCategory = true;
                    gridScrollRow = 1;
                }
            } else if (showingDetail) {
                if (isKeyDown(1114624)) {
                    showingDetail = false;
                    showGrid = true;
                    browsing = true;
                    if (buying) {
                        // Buying needs room in the inventory and enough money; when canAdd fails,
                        // it shows the full-bag message itself.
                        Effect item = items[Integer.parseInt((String) itemList.elementAt(selectedSlot))];
                        if (player.canAdd(item)) {
                            if (player.getGold() >= item.getShopPrice()) {
                                player.addItem(item);
                                player.spendGold(item.getShopPrice());
                                hud.addNumber(item.getNameTextId(), 1, (byte) 1);
                                if (fromPauseMenu && hasStageFlag(4)) {
                                    player.dirty = true;
                                }
                                player.save();
                            } else {
                                hud.addText(0, (byte) 1);
                            }
                        }
                    } else {
                        int id = Integer.parseInt((String) player.filtered.elementAt(selectedSlot));
                        Effect item;
                        // A price of -1 marks an item that cannot be sold. Otherwise the item
                        // sells for a tenth of its price, so a price of 250 pays 25.
                        if ((item = player.getItem(id)).getShopPrice() != -1) {
                            player.addGold(item.getShopPrice() / 10);
                            player.removeItem(id);
                            if (fromPauseMenu && hasStageFlag(4)) {
                                player.dirty = true;
                            }
                            player.save();
                        } else {
                            hud.addText(1, (byte) 1);
                        }
                        // The inventory changed, so the filter is reapplied and the cursor goes
                        // back to the first cell.
                        applyCategoryFilter();
                        setCursor(44, 110);
                    }
                } else if (isKeyDown(131072)) {
                    showingDetail = false;
                    browsing = true;
                    showGrid = true;
                }
            }
        }
        // The money shown was read at the start of the frame, so a purchase or sale appears in the
        // total on the next frame.
        screenGraphics.setColor(65280);
        drawTiled(moneyBackImage, 50, 195, 140, scrollOffset);
        screenGraphics.drawImage(coinIcon, 60 - scrollOffset, 199, 20);
        drawNumber(goldDigitsImage, money, 80 - scrollOffset, 200, 1, 0, screenGraphics);
    }

    /**
     * Maps sell-mode categories 0, 1 and 2 to inventory filters 0, 1 and 5; any other index leaves
     * the filter as it was.
     */
    private void applyCategoryFilter() {
        if (categoryIndex == 0) {
            player.filterItems((byte) 0);
            return;
        }
        if (categoryIndex == 1) {
            player.filterItems((byte) 1);
            return;
        }
        if (categoryIndex == 2) {
            player.filterItems((byte) 5);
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
            SpriteSheet.loadMasks = new long[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceFlags[i] = resourceStream.readByte();
                SpriteSheet.loadMasks[i] = resourceStream.readLong();
            }
            spriteSheets = new SpriteSheet[resourceCount];
            SpriteSheet.scratchInts = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                // a set high bit marks an entry that shares an earlier one
                if ((resourceFlags[i] & 0x80) != 0) {
                    // The low seven bits index the shared entry, so only the first 128 entries can
                    // be shared, and the index must point to an entry already read; a later index
                    // would still be null here. Only the size is stored separately for a shared
                    // entry.
                    spriteSheets[i] = spriteSheets[resourceFlags[i] & 0x7f];
                    SpriteSheet.scratchInts[i] = resourceStream.readInt();
                } else {
                    // This unsigned short is read and discarded to keep the stream positioned at
                    // the start of the entry body.
                    resourceStream.readUnsignedShort();
                    SpriteSheet entry = new SpriteSheet();
                    spriteSheets[i] = entry;
                    entry.load(resourceStream);
                    SpriteSheet.scratchInts[i] = entry.count;
                }
            }
            resourceStream.close();
            // Clearing the field after closing lets the stream be collected.
            resourceStream = null;
        } catch (Exception e) {
            logError("CGame LoadingLogoRes", e);
        }
        // Order matters: loadItems reads rows of the data table, and the Inventory is created only
        // after the items exist.
        loadConfigTable();
        initTextMetrics();
        loadFont("/menufont.bin");
        loadLabelTexts();
        loadItems();
        initImages();
        (player = new Inventory()).init();
        hud = new TrainingHint();
        tutorialSteps = new StageData((byte) 3);
    }

    /**
     * Row 95 of the data table holds the item count in its first cell, and item rows follow from
     * 96; a count of 20 uses rows 96 to 115. Each row is set to null once its Effect is built, so
     * the table stops holding it.
     */
    private static void loadItems() {
        short count = configTable[95][0];
        configTable[95] = null;
        items = new Effect[count];
        for (short i = 0; i < items.length; i++) {
            int row = i + 96;
            items[i] = new Effect(configTable[row]);
            configTable[row] = null;
        }
        propsImg = loadImage("/props.img");
    }

    /**
     * There is no bounds check: an index outside 0 to items.length - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Effect getItem(int index) {
        return items[index];
    }











    private static int tileCount;

    private static short[] dataFlags;

    private static int dataCount;

    private static int[] dataOffsets;











    static short[][] frameTable;









    private static int menuOption;

    private boolean levelLocked;




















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

    private static int firstTapMask;

    private static int framesSinceTap;

    private static int keyState;




    private static byte[] offsetTable;

    private static int offsetCount;


    private static void createList(int listType) {
        if (itemList == null) {
            itemList = new Vector();
        } else {
            itemList.removeAllElements();
        }

        for (int i = 0; i < items.length; ++i) {
            Effect item = items[i];
            // Values 0 to 4 select items of that exact type. Value 6 selects types 3 and 5 only.
            // Any other value selects every type.
            if ((listType == 0 && item.getKind() == 0) ||
                    (listType == 1 && item.getKind() == 1) ||
                    (listType == 2 && item.getKind() == 2) ||
                    (listType == 3 && item.getKind() == 3) ||
                    (listType == 4 && item.getKind() == 4) ||
                    ((listType < 0 || listType > 4) && (listType != 6 || item.getKind() == 5 || item.getKind() == 3))) {
                // Only items with a positive count are listed, except in mode 6, which also lists
                // items with zero or negative count.
                if (item.getDuration() > 0) {
                    // Indices are stored as strings and parsed back with Integer.parseInt in
                    // drawItemGrid.
                    itemList.addElement(i + "");
                } else if (listType == 6) {
                    itemList.addElement(i + "");
                }
            }
        }
    }

    private void drawItemGrid(Graphics graphics, int itemX, int itemY, int rows, int cols, int stepX, int stepY, int width) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Cells fill row by row. Cell (x, y) shows list entry y*cols + x, drawn 30 px
                // apart horizontally and 26 px vertically. Cells past the end of the list stay
                // empty.
                int index = y * cols + x;
                if (index < itemList.size()) {
                    int itemIndex = Integer.parseInt(
                            (String) itemList.elementAt(index));
                    Effect item = items[itemIndex];

                    item.drawIcon(itemX + 2 + x * 30, y * 26 + itemY + 2, itemScroll);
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

    static boolean isDoubleTapped(Fighter player, int mask) {
        // While fightHalted is set, every query reports no input for both the local and external players.
        if (fightHalted) return false;

        // The local player reads the keypad masks filled by dequeueKey. Every other player reads
        // the external masks, which only grow until clearPressMasks runs.
        if (player == Fighter.playerOne) {
            return (doubleTapMask & mask) != 0;
        }
        return (externalDoubleTapMask & mask) != 0;
    }

    static boolean isPressed(Fighter player, int mask) {
        if (fightHalted) return false;

        if (player == Fighter.playerOne) {
            return (pressedMask & mask) != 0;
        }
        return (externalPressedMask & mask) != 0;
    }

    static boolean isHeld(Fighter player, int mask) {
        if (fightHalted) return false;

        if (player == Fighter.playerOne) {
            return (heldMask & mask) != 0;
        }
        return (externalHeldMask & mask) != 0;
    }

    private static void resetKeyState() {
        heldMask = 0;
        pressedMask = 0;
        doubleTapMask = 0;
        firstTapMask = 0;
        framesSinceTap = 0;
        keyState = 0;

        // Setting head and tail to 0 empties the queue, and any states still waiting are
        // discarded.
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Each entry is a full snapshot of keyState, not a single key, so dropping one loses only an
     * intermediate state.
     */
    private static boolean enqueueKey(int key) {
        // One slot always stays empty so that head == tail can mean an empty queue. At most five
        // states can wait. Further changes are dropped and false is returned.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }

        keyQueue[queueTail] = key;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    // Takes the next queued key state; a repeated press within four frames counts as a double tap
    private static void dequeueKey() {
        int nextState;
        // With nothing queued, the live keyState is reused. pressedMask then drops to 0 on the
        // next call while heldMask keeps the held keys.
        if (queueTail == queueHead) {
            nextState = keyState;
        } else {
            nextState = keyQueue[queueHead];
            queueHead = (queueHead + 1) % 6;
        }

        // Newly pressed bits are those set in the incoming state but not in the previous held
        // state. Holding a key therefore reports a press only on the first frame. If held 4 goes
        // to 4|8, pressedMask is 8.
        pressedMask = (~heldMask) & nextState;
        heldMask = nextState;
        ++framesSinceTap;

        if (pressedMask != 0) {
            // framesSinceTap counts calls since the last press that started a sequence. The same mask
            // pressed again before it reaches 4 becomes a double tap. Example: press at call 0
            // (cooldown 0), release at call 1, press at call 2 (cooldown 2) gives a double tap.
            // Clearing firstTapMask stops a third quick press from counting as another double tap.
            if (firstTapMask != 0 && framesSinceTap < 4 && firstTapMask == pressedMask) {
                doubleTapMask = pressedMask;
                firstTapMask = 0;
            } else {
                framesSinceTap = 0;
                doubleTapMask = 0;
                firstTapMask = pressedMask;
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

    private static int getScreenMusicTrack() {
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
        if (wasHidden) {
            // While input is locked, only keys mapping to mask 1048576 (key codes -5 and 20) or
            // mask 512 (key 53) unlock it. All other keys are swallowed and never reach keyState.
            if (keyCodeToMask(keyCode) == 1048576 || keyCodeToMask(keyCode) == 512) {
                // On screens 131, 11 and 9 the lock is released without a state change.
                if (animStep != 131 && animStep != 11 && animStep != 9) {
                    playTrack(getScreenMusicTrack(), -1);
                    if (animStep == 16 || animStep == 113) {
                        playMidi(lastMidiIndex);
                    }
                }
                wasHidden = false;
            }
            return;
        }
        // The popup gets the raw key code and the HUD just advances. In both cases keyState is
        // left unchanged.
        if (PaymentMenu.getInstance().getVisible()) {
            PaymentMenu.getInstance().onKeyPressed(keyCode);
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
                if (x < 54 || x > 185) break;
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
                if (!levelLocked && x >= 104 && x <= 135) {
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
                if (x < 54 || x > 185) break;
                if (y < 75 || y > 100) {
                    if (y < 108 || y > 133) {
                        if (y < 141 || y > 166) {
                            if (y < 174 || y > 199) {
                                if (y >= 207 && y <= 232) {
                                    mainMenuCursor = 4;
                                }
                            } else {
                                mainMenuCursor = 3;
                            }
                        } else {
                            mainMenuCursor = 2;
                        }
                    } else {
                        mainMenuCursor = 1;
                    }
                } else {
                    mainMenuCursor = 0;
                }
                break;

            case 7:
                if (x < 54 || x > 185) break;
                if (y < 80 || y > 105) {
                    if (y < 113 || y > 138) {
                        if (y < 146 || y > 171) {
                            if (y < 179 || y > 204) {
                                if (y >= 212 && y <= 237) {
                                    mainMenuCursor = 4;
                                }
                            } else {
                                mainMenuCursor = 3;
                            }
                        } else {
                            mainMenuCursor = 2;
                        }
                    } else {
                        mainMenuCursor = 1;
                    }
                } else {
                    mainMenuCursor = 0;
                }
                break;

            case 18:
                if (x < 54 || x > 185) break;
                if (y < 140 || y > 166) {
                    if (y >= 173 && y <= 199) {
                        soundOptionCursor = 1;
                    }
                } else {
                    soundOptionCursor = 0;
                }
                break;

            case 102:
                if (choosingEquipSlot) {
                    if (y >= 102 && y <= 128) {
                        if (x >= 52 && x <= 80) {
                            itemCursorX = 50;
                            itemCursorY = 100;
                            selCol = 0;
                        } else if (x >= 160 && x <= 188) {
                            itemCursorX = 158;
                            itemCursorY = 100;
                            selCol = 1;
                        }
                    }
                    if (y >= 135 && y <= 160) {
                        if (x >= 52 && x <= 80) {
                            itemCursorX = 50;
                            itemCursorY = 105 + cellStepY;
                            selCol = 0;
                        } else if (x >= 160 && x <= 188) {
                            itemCursorX = 158;
                            itemCursorY = 105 + cellStepY;
                            selCol = 1;
                        }
                    }
                }
                if (browseMode && y >= 170 && y <= 195) {
                    if (x >= 45 && x <= 74) {
                        itemCursorX = 45;
                        equipListCursor = 0;
                        columnOffset = 0;
                    } else if (x > 75 && x <= 104) {
                        itemCursorX = 45 + cellStepX;
                        equipListCursor = 1;
                        columnOffset = 0;
                    } else if (x > 105 && x <= 134) {
                        itemCursorX = 45 + 2 * cellStepX;
                        equipListCursor = 2;
                        columnOffset = 0;
                    } else if (x > 135 && x <= 164) {
                        itemCursorX = 45 + 3 * cellStepX;
                        equipListCursor = 3;
                        columnOffset = 0;
                    } else if (x > 165 && x <= 194) {
                        itemCursorX = 45 + 4 * cellStepX;
                        equipListCursor = 4;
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

                if (bagMenuActive) {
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
                        itemCursorY = 110;
                        gridScrollRow = 1;
                        if (x >= 45 && x <= 74) {
                            itemCursorX = 44;
                        } else if (x > 75 && x <= 104) {
                            itemCursorX = 44 + cellStepX;
                        } else if (x > 105 && x <= 134) {
                            itemCursorX = 44 + 2 * cellStepX;
                        } else if (x > 135 && x <= 164) {
                            itemCursorX = 44 + 3 * cellStepX;
                        } else if (x > 165 && x <= 194) {
                            itemCursorX = 44 + 4 * cellStepX;
                        }
                    }

                    if (y >= 136 && y <= 160) {
                        // Each lower row's cursor is shifted by one more itemBoxImg height.
                        // gridScrollRow records which of the three rows, 1 to 3, was hit.
                        itemCursorY = 110 + itemBoxImg.getHeight();
                        gridScrollRow = 2;
                        if (x >= 45 && x <= 74) {
                            itemCursorX = 44;
                        } else if (x > 75 && x <= 104) {
                            itemCursorX = 44 + cellStepX;
                        } else if (x > 105 && x <= 134) {
                            itemCursorX = 44 + 2 * cellStepX;
                        } else if (x > 135 && x <= 164) {
                            itemCursorX = 44 + 3 * cellStepX;
                        } else if (x > 165 && x <= 194) {
                            itemCursorX = 44 + 4 * cellStepX;
                        }
                    }

                    if (y >= 162 && y <= 187) {
                        itemCursorY = 110 + 2 * itemBoxImg.getHeight();
                        gridScrollRow = 3;
                        if (x >= 45 && x <= 74) {
                            itemCursorX = 44;
                        } else if (x > 75 && x <= 104) {
                            itemCursorX = 44 + cellStepX;
                        } else if (x > 105 && x <= 134) {
                            itemCursorX = 44 + 2 * cellStepX;
                        } else if (x > 135 && x <= 164) {
                            itemCursorX = 44 + 3 * cellStepX;
                        } else if (x > 165 && x <= 194) {
                            itemCursorX = 44 + 4 * cellStepX;
                        }
                    }
                }
                break;

            case 103:
                if (choosingBagCategory) {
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
                        itemCursorY = 110;
                        if (x >= 45 && x <= 74) {
                            itemCursorX = 45;
                        } else if (x > 75 && x <= 104) {
                            itemCursorX = 45 + cellStepX;
                        } else if (x > 105 && x <= 134) {
                            itemCursorX = 45 + 2 * cellStepX;
                        } else if (x > 135 && x <= 164) {
                            itemCursorX = 45 + 3 * cellStepX;
                        } else if (x > 165 && x <= 194) {
                            itemCursorX = 45 + 4 * cellStepX;
                        }
                    }

                    if (y >= 136 && y <= 160) {
                        itemCursorY = 110 + itemBoxImg.getHeight();
                        if (x >= 45 && x <= 74) {
                            itemCursorX = 45;
                        } else if (x > 75 && x <= 104) {
                            itemCursorX = 45 + cellStepX;
                        } else if (x > 105 && x <= 134) {
                            itemCursorX = 45 + 2 * cellStepX;
                        } else if (x > 135 && x <= 164) {
                            itemCursorX = 45 + 3 * cellStepX;
                        } else if (x > 165 && x <= 194) {
                            itemCursorX = 45 + 4 * cellStepX;
                        }
                    }

                    if (y >= 162 && y <= 187) {
                        itemCursorY = 110 + 2 * itemBoxImg.getHeight();
                        if (x >= 45 && x <= 74) {
                            itemCursorX = 45;
                        } else if (x > 75 && x <= 104) {
                            itemCursorX = 45 + cellStepX;
                        } else if (x > 105 && x <= 134) {
                            itemCursorX = 45 + 2 * cellStepX;
                        } else if (x > 135 && x <= 164) {
                            itemCursorX = 45 + 3 * cellStepX;
                        } else if (x > 165 && x <= 194) {
                            itemCursorX = 45 + 4 * cellStepX;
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
        // LEFT, RIGHT and FIRE. Each key gets its own bit, so masks can be combined.
        if (keyCode == 1 || keyCode == -1) {
            return 1;
        } else if (keyCode == -2 || keyCode == 6) {
            return 2;
        } else if (keyCode == -3 || keyCode == 2) {
            return 4;
        } else if (keyCode == -4 || keyCode == 5) {
            return 8;
        } else if (keyCode == KEY_NUM0) {
            return 16;
        } else if (keyCode == KEY_NUM1) {
            return 32;
        } else if (keyCode == KEY_NUM2) {
            return 64;
        } else if (keyCode == KEY_NUM3) {
            return 128;
        } else if (keyCode == KEY_NUM4) {
            return 256;
        } else if (keyCode == KEY_NUM5) {
            return 512;
        } else if (keyCode == KEY_NUM6) {
            return 1024;
        } else if (keyCode == KEY_NUM7) {
            return 2048;
        } else if (keyCode == KEY_NUM8) {
            return 4096;
        } else if (keyCode == KEY_NUM9) {
            return 8192;
        } else if (keyCode == KEY_STAR) {
            return 16384;
        } else if (keyCode == KEY_POUND) {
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
     * This adds onto the current levelSectionIndex without resetting it, so it must run once before
     * loadResourceData. The result is the index of the section to read from c.bin. Only the first
     * bonusCount entries of stageSectionCounts are summed.
     */
    private static void computeLevelSection() {
        for (int i = 0; i < stageSectionCounts.length; i++) {
            if (i < bonusCount) {
                levelSectionIndex += stageSectionCounts[i];
            }
        }
        levelSectionIndex += animFrame2;
    }

    // c.bin starts with a table of 4-byte end offsets; only the selected section is read
    private static void loadResourceData() throws IOException {
        DataInputStream dis = new DataInputStream(
                String.class.getResourceAsStream("/c.bin"));

        offsetCount = dis.readUnsignedShort();
        offsetTable = new byte[offsetCount << 2];
        dis.readFully(offsetTable, 0, offsetCount << 2);

        int start = 0;
        if (levelSectionIndex > 0) {
            // Table entries are cumulative end offsets, 4 bytes each, counted from the byte after
            // the table. Section n starts where section n-1 ends, and section 0 starts at 0.
            // Example: with ends {100, 250, 400} and levelSectionIndex 1, bytes 100 to 249 are read.
            start = readBigEndian(offsetTable, (levelSectionIndex - 1) << 2, 4);
        }
        // skip may pass over fewer bytes than asked, so the bytes before the section are read.
        dis.readFully(new byte[start]);

        // The buffer length is this section's end minus its start, so levelSectionIndex must be below
        // offsetCount or the table read overruns.
        rawBuffer = new byte[readBigEndian(offsetTable, levelSectionIndex << 2, 4) - start];
        dis.readFully(rawBuffer, 0, rawBuffer.length);
        dis.close();

        System.gc();
    }

    private static void parseDataTables() {
        int offset = 0;

        recordCount = readBigEndian(rawBuffer, offset, 2);
        offset += 2;

        recordOffsets = new int[recordCount];
        recordBoxes = new short[recordCount << 2];
        recordFlags = new int[recordCount];

        for (int i = 0; i < recordCount; i++) {
            recordOffsets[i] = offset;
            // The 4-byte value is cut to a short, so only its low 16 bits survive, sign-extended.
            recordFlags[i] = (short) readBigEndian(rawBuffer, offset + 4, 4);

            // Four 2-byte values per record are stored flat in recordBoxes, at positions i*4 to
            // i*4+3.
            int base = offset + 14;
            recordBoxes[i << 2] = (short) readBigEndian(rawBuffer, base, 2);
            recordBoxes[(i << 2) + 1] = (short) readBigEndian(rawBuffer, base + 2, 2);
            recordBoxes[(i << 2) + 2] = (short) readBigEndian(rawBuffer, base + 4, 2);
            recordBoxes[(i << 2) + 3] = (short) readBigEndian(rawBuffer, base + 6, 2);

            // A record's leading 2-byte value is its length minus 6. A value of 20 moves the next
            // record 26 bytes further. The fields read at +4 and +14..+21 assume each record
            // reaches at least that far.
            offset += 6 + readBigEndian(rawBuffer, offset, 2);
        }

        // The group count is a single signed byte. A zero leaves the group arrays null and does
        // not advance offset.
        if ((cutsceneCount = rawBuffer[offset]) != 0) {
            offset += 1;
            cutsceneLengths = new short[cutsceneCount];
            cutsceneMemberCounts = new byte[cutsceneCount];
            cutsceneMembers = new short[cutsceneCount][];
            cutsceneTracks = new byte[cutsceneCount][][];

            for (int g = 0; g < cutsceneCount; g++) {
                cutsceneLengths[g] = readShortAt(rawBuffer, offset);
                offset += 2;

                byte memberCount = rawBuffer[offset];
                offset += 1;
                cutsceneMemberCounts[g] = memberCount;
                cutsceneMembers[g] = new short[memberCount];
                cutsceneTracks[g] = new byte[memberCount][];

                for (int f = 0; f < memberCount; f++) {
                    cutsceneMembers[g][f] = readShortAt(rawBuffer, offset);
                    offset += 2;

                    // The stored length is in units of 8 bytes, so a byte of 3 copies 24 bytes.
                    int dataLen = rawBuffer[offset] << 3;
                    offset += 1;
                    cutsceneTracks[g][f] = new byte[dataLen];

                    System.arraycopy(rawBuffer, offset, cutsceneTracks[g][f], 0, cutsceneTracks[g][f].length);
                    offset += cutsceneTracks[g][f].length;
                }
            }
        }
    }

   static int stageWidth;
   private static int stageHeight;
   private boolean confirmPending;
   private static byte stepCount;
   private static short readShortAt(final byte[] bytes,final int idx){
      // The high byte is sign-extended and the low byte masked, giving a signed big-endian short.
      // For example, 0x01,0xFF gives 511 and 0xFF,0xFF gives -1.
      return (short)((bytes[idx] << 8) + ((int)bytes[idx + 1] & 255));
   }
   private static void loadLabelTexts(){
      try {
         String name = "/s.bin";
         DataInputStream d = new DataInputStream(name.getClass().getResourceAsStream("/s.bin"));
         GameCanvas.scriptLines = new String[d.readUnsignedShort()];
         int n = GameCanvas.scriptLines.length;
         for (int i = 0; i < n; ++i) {
            GameCanvas.scriptLines[i] = d.readUTF();
         }
         d.close();
         d = null;
         // Runs only after every text has been read; an earlier read failure skips it.
         Fighter.loadData();
      }
      catch (Exception ex){ ex.printStackTrace(); }
   }
   private static void loadConfigTable(){
      try {
         String name = "/properties.bin";
         DataInputStream d = new DataInputStream(name.getClass().getResourceAsStream("/properties.bin"));
         GameCanvas.configTable = new short[d.readUnsignedShort()][];
         int n = GameCanvas.configTable.length;
         for (int i = 0; i < n; ++i) {
            final int size = d.readUnsignedShort();
            GameCanvas.configTable[i] = new short[size];
            for (int j = 0; j < size; ++j) {
               // Values are read unsigned but stored as short, so anything above 32767 turns
               // negative. For example, 40000 becomes -25536.
               GameCanvas.configTable[i][j] = (short)d.readUnsignedShort();
            }
         }
         d.close();
         d = null;
      }
      catch (Exception ex) { ex.printStackTrace(); }
   }
   public static short[] getConfigRow(final int idx){
      return GameCanvas.configTable[idx];
   }
   public static short getConfigValue(final int idx){
      // Fails with a NullPointerException once clearConfigRow has nulled the row.
      return GameCanvas.configTable[idx][0];
   }
   public static void clearConfigRow(final int idx){
      GameCanvas.configTable[idx] = null;
   }
   // Loads the level one step per call and returns the current step.
   private int loadLevel(){
      try {
         // Each call runs one step chosen by levelLoadStep. A value of zero or below starts a new
         // load; every path ends the call with a higher value.
         if(GameCanvas.levelLoadStep <= 0) {
            GameCanvas.running = true;
            GameCanvas.stepCount = 0;
            beginLevelLoad();
            if(hasStageFlag(4)) {
               // Battle mode takes bonusCount from checkBytes by holdCount, then moves holdCount to
               // the next entry.
               GameCanvas.bonusCount = GameCanvas.checkBytes[GameCanvas.holdCount];
               GameCanvas.inBattle = true;
               ++GameCanvas.holdCount;
            }
            else if(hasStageFlag(8)) {
               this.stages[0].activate();
            }
            else {
               GameCanvas.bonusCount = GameCanvas.enemyId;
            }
            if(hasStageFlag(64)) {
               ++GameCanvas.challengeFightCount;
               // challengeDifficulty counts flag-64 loads and later picks Fighter.aiDifficulty.
               ++GameCanvas.challengeDifficulty;
            }
            this.confirmPending = false;
            if(hasStageFlag(4)) {
               GameCanvas.animFrame2 = 1;
            }
            else {
               GameCanvas.animFrame2 = 0;
            }
            GameCanvas.levelLoadStep = 1;
         }
         else if(GameCanvas.levelLoadStep < 2) {
            loadFont("/gamefont.bin");
            resetLevelState(true);
            GameCanvas.levelLoadStep = 2;
         }
         else if(GameCanvas.levelLoadStep < 3) {
            int bgIndex;
            // Background index is bonusCount + 1. For example, bonusCount 0 loads /bg_1.img; above
            // 3 a random index from 1 to 3 is used.
            if((bgIndex = GameCanvas.bonusCount + 1) > 3) {
               bgIndex = MathUtil.randomInt(1, 3);
            }
            try {
               this.stageImage = Image.createImage(new StringBuffer("/bg_").append(bgIndex).append(".img").toString());
            }
            catch (IOException ex) { }
            GameCanvas.stageWidth = this.stageImage.getWidth();
            GameCanvas.stageHeight = this.stageImage.getHeight();
            computeLevelSection();
            GameCanvas.levelLoadStep = 3;
         }
         else if(GameCanvas.levelLoadStep < 3 + GameCanvas.sprites.length) {
            final int bank = GameCanvas.levelLoadStep - 3;
            if(Fighter.isPlayerKind(bank)) {
               this.loadSprite(bank, true);
            }
            else if(containsCode(bank)) {
               this.loadSprite(bank, true);
            }
            else if(bank == 16 || bank == 9 || bank == 12) {
               this.loadSprite(bank, true);
            }
            else if(bank == 19 || bank == 25 || bank == 11) {
               this.loadSprite(bank, true);
            }
            else {
               if(bank == 8 && hasStageFlag(1)) {
                  this.loadSprite(bank, true);
               }
               else if(bank == 13) {
                  this.loadSprite(bank, true);
               }
               else {
                  this.loadSprite(bank, false);
               }
            }
            ++GameCanvas.levelLoadStep;
         }
         else if(GameCanvas.levelLoadStep < 68) {
            // The separate bank is built only when the player and enemy indices match.
            if(GameCanvas.currentLevel == GameCanvas.enemyId) {
               (GameCanvas.rivalPaletteBank = new ImageBank()).loadFromResource(GameCanvas.spriteBankNames[GameCanvas.currentLevel]);
               GameCanvas.rivalPaletteBank.buildImages(1, 0);
               GameCanvas.rivalPaletteBank.clear();
            }
            GameCanvas.levelLoadStep = 68;
         }
         else if(GameCanvas.levelLoadStep == 68) {
            this.loadHudImages();
            GameCanvas.levelLoadStep = 69;
         }
         else if(GameCanvas.levelLoadStep == 69) {
            GameCanvas.levelLoadStep = 70;
         }
         else if(GameCanvas.levelLoadStep == 70) {
            GameCanvas.levelLoadStep = 71;
         }
         else if(GameCanvas.levelLoadStep == 71) {
            GameCanvas.stageWidthTens = new int[1];
            GameCanvas.stageHeightTens = new int[1];
            GameCanvas.stageWidthLimit = new int[1];
            GameCanvas.stageHeightLimit = new int[1];
            // Stage dimensions in tenths. For example, a 240x320 stage gives 24 and 32.
            GameCanvas.stageWidthTens[0] = GameCanvas.stageWidth / 10;
            GameCanvas.stageHeightTens[0] = GameCanvas.stageHeight / 10;
            GameCanvas.stageWidthLimit[0] = GameCanvas.stageWidth;
            GameCanvas.stageHeightLimit[0] = GameCanvas.stageHeight;
            GameCanvas.levelLoadStep = 72;
         }
         else if(GameCanvas.levelLoadStep == 72) {
            // The counter is advanced before loading, so an exception in loadResourceData does not
            // stop the next call from moving on.
            GameCanvas.levelLoadStep = 73;
            this.loadResourceData();
         }
         else if(GameCanvas.levelLoadStep == 73) {
            GameCanvas.levelLoadStep = 80;
         }
         else if(GameCanvas.levelLoadStep == 80) {
            GameCanvas.levelLoadStep = 90;
         }
         else if(GameCanvas.levelLoadStep == 90) {
            ++GameCanvas.levelLoadStep;
         }
         else if(GameCanvas.levelLoadStep < 99) {
            ++GameCanvas.levelLoadStep;
         }
         else if(GameCanvas.levelLoadStep == 99) {
            this.parseDataTables();
            // Sized from recordCount, so parseDataTables must run first.
            GameCanvas.actorSlots = new short[GameCanvas.recordCount];
            this.resetGameState();
            ++GameCanvas.levelLoadStep;
         }
         else if(GameCanvas.levelLoadStep == 100) {
            Fighter.initStats();
            if(!hasStageFlag(4)) {
               this.setupStage();
            }
            this.initBars();
            resetCurtain();
            if(hasStageFlag(1)) {
               GameCanvas.spriteSheets[8].imageBank = GameCanvas.sprites[8];
               GameCanvas.pageIndex = 0;
               setStageFlag(2);
               GameCanvas.trainingComplete = false;
               // Row is pageIndex + currentLevel * trainingStepsPerFighter.
               final short[] trainingRow = GameCanvas.trainingSteps[GameCanvas.pageIndex + GameCanvas.currentLevel * GameCanvas.trainingStepsPerFighter];
               final short checkKind = trainingRow[0];
               GameCanvas.trainingHintActor = Fighter.create(8, trainingRow[2], 0, 25600, false);
               Fighter.matchStats[4] = (short)Fighter.maxStock;
               Fighter.matchStats[5] = (short)Fighter.maxStock;
            }
            if(hasStageFlag(16)) {
               Fighter.aiDifficulty = 2;
            }
            else if(hasStageFlag(64)) {
               // challengeDifficulty 0 to 2 gives 2, 3 or 4 gives 1, and higher gives 0.
               switch (GameCanvas.challengeDifficulty) {
                  case 0:
                  case 1:
                  case 2: {
                     Fighter.aiDifficulty = 2;
                     break;
                  }
                  case 3:
                  case 4: {
                     Fighter.aiDifficulty = 1;
                     break;
                  }
                  default: {
                     Fighter.aiDifficulty = 0;
                     break;
                  }
               }
            }
            if(hasStageFlag(16) || hasStageFlag(64) || hasStageFlag(4)) {
               // animFrame2 is 1 only in battle mode, so battle loads start no track here.
               if(GameCanvas.animFrame2 == 0) {
                  playTrack(5 + GameCanvas.enemyId, -1);
               }
            }
            this.refreshScene();
            if(hasStageFlag(1)) {
               if(GameCanvas.animStep != 11) {
                  playTrack(5 + GameCanvas.currentLevel, -1);
               }
               setScreen(10);
            }
            else if(hasStageFlag(4)) {
               setScreen(99);
            }
            else {
               setScreen(61);
            }
         }
         System.gc();
         final StringBuffer append = new StringBuffer().append("loading level ").append(GameCanvas.levelLoadStep).append("%, : ");
      }
      catch (Exception ex) { logError("CGame LoadLevel", ex); }
      return GameCanvas.levelLoadStep;
   }
   private void enterScene(final boolean b){
      // Advances a per-mode sequence on each entry, using bonusCount as mode, animFrame2 as phase
      // and stepCount as progress. The branches that switch scene return before the reload below.
      if(GameCanvas.bonusCount == 0) {
         Fighter.aiDifficulty = 2;
         if(GameCanvas.animFrame2 == 1) {
            GameCanvas.animFrame2 = 2;
         }
         else if(GameCanvas.animFrame2 == 2) {
            if(GameCanvas.stepCount == 0) {
               GameCanvas.enemyId = 2;
               GameCanvas.animFrame2 = 0;
            }
            ++GameCanvas.stepCount;
         }
         else if(GameCanvas.animFrame2 == 0) {
            if(GameCanvas.stepCount == 1) {
               GameCanvas.animFrame2 = 3;
            }
            else if(GameCanvas.stepCount == 2) {
               GameCanvas.animFrame2 = 4;
            }
         }
         else {
            if(GameCanvas.animFrame2 == 3) {
               if(GameCanvas.stepCount == 1) {
                  GameCanvas.enemyId = 1;
                  GameCanvas.animFrame2 = 0;
                  ++GameCanvas.stepCount;
               }
            }
            else if(GameCanvas.animFrame2 == 4) {
               if(GameCanvas.stepCount == 2) {
                  this.clearScene();
                  GameCanvas.enemyId = 5;
                  GameCanvas.player.save();
                  setScreen(9);
                  return;
               }
            }
         }
      }
      else if(GameCanvas.bonusCount == 1) {
         Fighter.aiDifficulty = 1;
         if(GameCanvas.animFrame2 == 1) {
            GameCanvas.animFrame2 = 0;
            ++GameCanvas.stepCount;
         }
         else if(GameCanvas.animFrame2 == 0) {
            if(GameCanvas.stepCount == 1) {
               GameCanvas.animFrame2 = 2;
               // Inventory.freeScrollGiven makes the item-9 grant happen once. Any item already in
               // equipped slot 2 moves to the inventory first, then the player is saved.
               if(Inventory.freeScrollGiven==0) {
                  final Effect scroll = GameCanvas.items[9];
                  if(GameCanvas.player.equipped[2] == null) {
                     GameCanvas.player.equipped[2] = new Effect(scroll);
                  }
                  else {
                     GameCanvas.player.addItem(GameCanvas.player.equipped[2]);
                     GameCanvas.player.equipped[2] = new Effect(scroll);
                  }
                  Inventory.freeScrollGiven=1;
                  GameCanvas.player.save();
               }
            }
            else if(GameCanvas.stepCount == 2) {
               GameCanvas.animFrame2 = 4;
            }
         }
         else if(GameCanvas.animFrame2 == 2) {
            GameCanvas.animFrame2 = 3;
         }
         else if(GameCanvas.animFrame2 == 3) {
            GameCanvas.animFrame2 = 0;
            ++GameCanvas.stepCount;
            GameCanvas.enemyId = 4;
         }
         else if(GameCanvas.animFrame2 == 4) {
            if(GameCanvas.stepCount == 2) {
               this.clearScene();
               GameCanvas.enemyId = 3;
               setScreen(9);
               GameCanvas.player.save();
               return;
            }
         }
      }
      else if(GameCanvas.bonusCount == 2) {
         Fighter.aiDifficulty = 0;
         if(GameCanvas.animFrame2 == 1) {
            GameCanvas.animFrame2 = 0;
            ++GameCanvas.stepCount;
            GameCanvas.enemyId = 3;
         }
         else if(GameCanvas.animFrame2 == 0) {
            if(GameCanvas.stepCount == 1) {
               GameCanvas.animFrame2 = 2;
            }
            else if(GameCanvas.stepCount == 2) {
               GameCanvas.animFrame2 = 3;
            }
         }
         else if(GameCanvas.animFrame2 == 2) {
            GameCanvas.animFrame2 = 0;
            ++GameCanvas.stepCount;
            GameCanvas.enemyId = 2;
            GameCanvas.inBattle = false;
         }
         else if(GameCanvas.animFrame2 == 3) {
            --GameCanvas.holdCount;
            setScreen(125);
            return;
         }
      }
      // Each image stays null if its index is not below heroBodyImages.length.
      GameCanvas.playerBodyImage = null;
      GameCanvas.enemyBodyImage = null;
      // A byte counter, so heroBodyImages must hold no more than 127 entries.
      for(byte hero = 0;hero < GameCanvas.heroBodyImages.length;++hero) {
         if(hero == GameCanvas.currentLevel) {
            GameCanvas.playerBodyImage = GameCanvas.heroBodyImages[hero];
         }
         if(hero == GameCanvas.enemyId) {
            GameCanvas.enemyBodyImage = GameCanvas.heroBodyImages[hero];
         }
      }
      resetLevelState(false);
      this.computeLevelSection();
      short bank = 0;
      try {
         while(bank < GameCanvas.spriteBankNames.length) {
            if(containsCode(bank)) {
               this.loadSprite(bank, true);
            }
            else {
               this.loadSprite(bank, false);
            }
            ++bank;
         }
         this.loadResourceData();
      }
      catch (Exception ex) { ex.printStackTrace(); }
      // Same order as loadLevel: tables parsed, actorSlots sized from recordCount, then state
      // reset.
      this.parseDataTables();
      GameCanvas.actorSlots = new short[GameCanvas.recordCount];
      this.resetGameState();
      Fighter.initStats();
      Fighter.initState();
      this.resetKeyState();
      if(GameCanvas.animFrame2 == 0) {
         this.setupStage();
      }
      this.initBars();
      resetCurtain();
      this.refreshScene();
      if(GameCanvas.animFrame2 == 0) {
         stopMidi();
         if(hasStageFlag(16) || hasStageFlag(64) || hasStageFlag(4)) {
            playTrack(5 + GameCanvas.enemyId, -1);
         }
         setScreen(62);
      }
      else {
         // Non-zero animFrame2 plays a 160-step delayed scene instead of switching music.
         GameCanvas.delay = 160;
         setScreen(128);
      }
   }
   private static void loadLoadingFont(){
      try {
         final String name = "/loadingfont.bin";
         DataInputStream d = null;
         GameCanvas.loadingFontTexts = null;
         d = new DataInputStream(name.getClass().getResourceAsStream("/loadingfont.bin"));
         // Set count is a signed short and glyphs per set a signed byte, each glyph an 18-byte
         // record. Read errors leave the array partly filled.
         GameCanvas.loadingFontTexts = new byte[d.readShort()][][];
         for (int i = 0; i < GameCanvas.loadingFontTexts.length; ++i) {
            final int n = d.readByte();
            GameCanvas.loadingFontTexts[i] = new byte[n][18];
            for (int j = 0; j < n; ++j) {
               d.readFully(GameCanvas.loadingFontTexts[i][j], 0, 18);
            }
         }
         d.close();
      }
      catch (IOException ex) { }
   }
   private static void loadFont(final String file){
      try {
         DataInputStream d = null;
         GameCanvas.screenFontTexts = null;
         d = new DataInputStream(file.getClass().getResourceAsStream(file));
         GameCanvas.screenFontTexts = new byte[d.readShort()][][];
         for (int i = 0; i < GameCanvas.screenFontTexts.length; ++i) {
            final int n = d.readByte();
            GameCanvas.screenFontTexts[i] = new byte[n][18];
            for (int j = 0; j < n; ++j) {
               d.readFully(GameCanvas.screenFontTexts[i][j], 0, 18);
            }
         }
         d.close();
      }
      catch (IOException ex) { }
   }
   static int drawNumber(final int value,final Graphics graphics,final int x,final int y,final int color){
      int glyphX = x;
      final String digits = new StringBuffer().append(value).toString();
      for(int i = 0;i < digits.length();++i) {
         // Digit glyphs start at index 55 of loadingFontTexts, so the loading font must be loaded first.
         // A negative value would feed "-" to parseInt and throw. For example, 305 draws at x,
         // x+12 and x+24 and returns x+36.
         drawGlyphGrid(GameCanvas.loadingFontTexts[55 + Integer.parseInt(digits.substring(i, i + 1))], graphics, glyphX, y, -1, 15, 0, color);
         glyphX += 12;
      }

      return glyphX;
   }
   static int drawGlyphGrid(final byte[][] glyphs,final Graphics graphics,int xStart,int y,final int wrapWidth,final int rowHeight,final int layout,final int color){
      if(layout == 0) {
         final int rowStartX = xStart;
         for(int i=0;i<glyphs.length;++i) {
            drawGlyph(glyphs[i], graphics, xStart, y, color);
            // Wraps when the next glyph would end past width wrapWidth. For example, with wrapWidth = 36, three
            // glyphs fit (36 + 12 > 36 after the third). With wrapWidth == -1 the text never wraps.
            if((xStart += 12) - rowStartX + 12 > wrapWidth && wrapWidth != -1) {
               y+=rowHeight;
               xStart = rowStartX;
            }
         }
         // Leaves the x just past the last glyph in glyphEndX, so callers can append after the
         // text.
         GameCanvas.glyphEndX = xStart;
         return y;
      }
      if(layout == 2) {
         // Centred mode puts wrapWidth / 12 glyphs per row, so wrapWidth must be at least 12 or this divides by
         // zero. For example, wrapWidth = 60 with 12 glyphs gives two full rows of 5, then 2 leftover
         // glyphs centred at xStart - 12.
         final int perRow = wrapWidth / 12;
         final int fullRows = glyphs.length / perRow;
         final int leftover = glyphs.length % perRow;
         int row = 0;
         final int rowLeft = xStart - (wrapWidth >> 1);
         int glyphX = 0;
         for(int j = 0;j < fullRows;++j) {
            glyphX = rowLeft;
            for(int col = 0;col < perRow;++col) {
               drawGlyph(glyphs[col + row * perRow], graphics, glyphX, y, color);
               glyphX += 12;
            }
            y += rowHeight;
            ++row;
         }
         if(leftover != 0) {
            glyphX = xStart - (leftover * 12 >> 1);
            for(int k = glyphs.length - leftover;k < glyphs.length;++k) {
               drawGlyph(glyphs[k], graphics, glyphX, y, color);
               glyphX += 12;
            }
         }
         GameCanvas.glyphEndX = glyphX;
         return y;
      }
      // Any mode other than 0 or 2 draws nothing and returns y unchanged.
      return y;
   }
   // Draws a 12x12 one-bit glyph pixel by pixel.
   private static void drawGlyph(final byte[] glyph,final Graphics graphics,final int xCursor,final int yCursor,final int color){
      // Only the right and bottom edges of a 240x320 screen are checked; glyphs at negative
      // coordinates are still drawn and left to the Graphics clip.
      if(xCursor >= 240) {
         return;
      }
      if(yCursor >= 320) {
         return;
      }
      graphics.setColor(color);
      int bit = 7;
      int byteIndex = 0;
      int px = xCursor;
      int py = yCursor;
      for(int i = 0;i < 12;++i) {
         for(int j = 0;j < 12;++j) {
            // Glyphs are 12x12 one-bit images packed as 144 bits (18 bytes), most significant bit
            // first. Rows run on across byte boundaries, so the byte index advances every 8 pixels
            // rather than every row.
            final int packed = glyph[byteIndex] & 255;
            final int pixel = packed & 1 << bit;
            --bit;
            if(bit < 0) {
               bit = 7;
               ++byteIndex;
            }
            if(pixel != 0) {
               graphics.drawLine(px, py, px, py);
            }
            ++px;
         }
         ++py;
         px = xCursor;
      }
   }
   private static void resetLevelState(final boolean dropSprites){
      GameCanvas.levelSectionIndex = 0;
      GameCanvas.recordFlags = null;
      GameCanvas.actorSlots = null;
      GameCanvas.cutsceneLengths = null;
      GameCanvas.cutsceneMemberCounts = null;
      GameCanvas.cutsceneMembers = null;
      GameCanvas.cutsceneTracks = null;
      GameCanvas.cutsceneId = -1;
      GameCanvas.cutsceneTime = -1;
      GameCanvas.cutsceneOwner = -1;
      GameCanvas.storySceneBusy = false;
      Fighter.playerOne = null;
      Fighter.playerTwo = null;
      resetKeyState();
      resetActorList();
      GameCanvas.slotCounter = 0;
      GameCanvas.cutsceneId = -1;
      GameCanvas.cutsceneTime = -1;
      GameCanvas.cutsceneOwner = -1;
      GameCanvas.camera = null;
      GameCanvas.storySceneBusy = false;
      resetScroll();
      GameCanvas.pauseLatch = false;
      // viewBounds must already hold at least four entries.
      GameCanvas.viewBounds[0] = 0;
      GameCanvas.viewBounds[1] = 0;
      GameCanvas.viewBounds[2] = 0;
      GameCanvas.viewBounds[3] = 0;
      System.gc();
      // With dropSprites true, every sprite bank is dropped and actors lose their banks, so all must be
      // rebuilt before drawing.
      if(dropSprites) {
         for(int i = 0;i < GameCanvas.sprites.length;++i) {
            GameCanvas.sprites[i] = null;
         }
         for(int j = 0;j < GameCanvas.spriteSheets.length;++j) {
            GameCanvas.spriteSheets[j].imageBank = null;
         }
      }
      GameCanvas.rawBuffer = null;
      System.gc();
   }
   private static void loadSprite(final int bank,final boolean needed){
      if(hasStageFlag(4)) {
         // Shifting a long by 64 or more wraps modulo 64, so the bit index repeats past 63.
         if((SpriteSheet.loadMasks[bank] & 1L << GameCanvas.levelSectionIndex) != 0x0L) {
            // Slot 17 is never loaded when its bit is set in battle mode.
            if(bank == 17) {
               return;
            }
            if(GameCanvas.sprites[bank] == null) {
               (GameCanvas.sprites[bank] = new ImageBank()).loadFromResource(GameCanvas.spriteBankNames[bank]);
               GameCanvas.sprites[bank].buildImages(0, 0);
               GameCanvas.sprites[bank].clear();
            }
         }
         else if(needed) {
            // Player-kind sprites load only for the current player or enemy index.
            if(Fighter.isPlayerKind(bank) && GameCanvas.currentLevel != bank && GameCanvas.enemyId != bank) {
               return;
            }
            // A bank already loaded is kept, not rebuilt.
            if(GameCanvas.sprites[bank] == null) {
               (GameCanvas.sprites[bank] = new ImageBank()).loadFromResource(GameCanvas.spriteBankNames[bank]);
               GameCanvas.sprites[bank].buildImages(0, 0);
               GameCanvas.sprites[bank].clear();
            }
         }
      }
      else if(needed) {
         if(Fighter.isPlayerKind(bank) && GameCanvas.currentLevel != bank && GameCanvas.enemyId != bank) {
            return;
         }
         if(GameCanvas.sprites[bank] == null) {
            (GameCanvas.sprites[bank] = new ImageBank()).loadFromResource(GameCanvas.spriteBankNames[bank]);
            GameCanvas.sprites[bank].buildImages(0, 0);
            GameCanvas.sprites[bank].clear();
         }
      }
      else if((SpriteSheet.loadMasks[bank] & 1L << GameCanvas.bonusCount) != 0x0L) {
         if(GameCanvas.sprites[bank] == null) {
            (GameCanvas.sprites[bank] = new ImageBank()).loadFromResource(GameCanvas.spriteBankNames[bank]);
            GameCanvas.sprites[bank].buildImages(0, 0);
            GameCanvas.sprites[bank].clear();
         }
      }
      final StringBuffer append = new StringBuffer().append("loadGli : ").append(bank);
   }
   static int readBigEndian(final byte[] array,final int idx,final int count){
      int value = 0;
      for(int i = 0;i < count;++i) {
         // Reads count bytes big-endian; more than 4 bytes shift the early ones out of the int. For
         // example, {0x01,0x02} with count = 2 gives 258.
         value <<= 8;
         value |= (array[idx + i] & 255);
      }
      return value;
   }
   static short combineBytes(final byte high,final byte low){
      // The high byte keeps its sign, so 0x80,0x00 gives -32768.
      return (short)(high << 8 | (low & 255));
   }
   private static void setVolume(final int n){
      ((VolumeControl)((Controllable)GameCanvas.musicPlayer).getControl("VolumeControl")).setLevel(100);
   }
   private void playMidi(int track){
      try {
         // With soundSetting 0 no music starts and any playing track keeps running.
         if(GameCanvas.soundSetting == 0) {

            return;
         }
         stopTrack();
         stopMidi();
         this.lastMidiIndex = track;
         GameCanvas.loopMidiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append(GameCanvas.musicTrackPaths[track]).append(".mid").toString()), "audio/midi");
         GameCanvas.loopMidiPlayer.realize();
         GameCanvas.loopMidiPlayer.prefetch();
         // A loop count of -1 repeats without end until stopMidi.
         GameCanvas.loopMidiPlayer.setLoopCount(-1);
         GameCanvas.loopMidiPlayer.start();
      }
      catch (Exception ex) { }
   }
   private static void stopMidi(){
      if(GameCanvas.loopMidiPlayer != null) {
         try {
            GameCanvas.loopMidiPlayer.stop();
            GameCanvas.loopMidiPlayer.close();
            GameCanvas.loopMidiPlayer = null;
         }
         catch (Exception ex) { ex.printStackTrace(); }
      }
   }
   private static void playTrack(final int track,final int loopCount){
      // Tracks play only when soundSetting is 5.
      if(GameCanvas.soundSetting != 5) {
         return;
      }
      if(track < 0) {
         return;
      }
      try {
         // Asking for the playing track does not restart it.
         if(GameCanvas.currentTrackIndex == track) {
            return;
         }
         stopTrack();
         GameCanvas.currentTrackIndex = track;
         final String fullPath=new StringBuffer().append(GameCanvas.musicTrackPaths[track]).append(".mid").toString();
         GameCanvas.musicPlayer=Manager.createPlayer("".getClass().getResourceAsStream(fullPath), "audio/midi");
         GameCanvas.musicPlayer.realize();
         GameCanvas.musicPlayer.prefetch();
         GameCanvas.currentTrackIndex = track;
         setVolume(GameCanvas.soundSetting);
         // loopCount is the MMAPI loop count; -1 loops until stopped.
         GameCanvas.musicPlayer.setLoopCount(loopCount);
         GameCanvas.musicPlayer.start();
         setVolume(GameCanvas.soundSetting);
      }
      catch (Exception ex) {
         // Forgotten, so the next request for this track tries again.
         GameCanvas.currentTrackIndex = -1;
         System.out.println(new StringBuffer().append("playsound=").append(ex.toString()));
      }
   }
   public static void stopTrack(){
      // Cleared before the null check, so the next playTrack starts even when no player existed.
      GameCanvas.currentTrackIndex = -1;
      try {
         if(GameCanvas.musicPlayer == null) {
            return;
         }
         GameCanvas.musicPlayer.stop();
         GameCanvas.musicPlayer.close();
         GameCanvas.musicPlayer = null;
         System.gc();
      }
      catch (Exception ex) { }
   }
   static byte readByteValue(final DataInputStream dataInputStream){
      try {
         return dataInputStream.readByte();
      }
      catch (Throwable ex) {
         // rethrow throws the original exception unchanged, so an IOException escapes unwrapped;
         // the throw keyword here only satisfies the compiler's flow check.
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static byte readUnsignedByte(final DataInputStream dataInputStream){
      try {
         return (byte)(dataInputStream.readByte() & 255);
      }
      catch (Throwable ex) {
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static int readUnsignedShort(final DataInputStream dataInputStream){
      try {
         // For example, 0xFF,0xFE gives 65534; the mask keeps the result non-negative.
         return (dataInputStream.readByte() << 8 & 65535) | (dataInputStream.readByte() & 255);
      }
      catch (Throwable ex) {
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static short readShortValue(final DataInputStream dataInputStream){
      try {
         return (short)(dataInputStream.readByte() << 8 | (dataInputStream.readByte() & 255));
      }
      catch (Throwable ex) {
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static int readIntValue(final DataInputStream dataInputStream){
      try {
         return (dataInputStream.readByte() & 255) << 24 | ((dataInputStream.readByte() & 255) << 16) | ((dataInputStream.readByte() & 255) << 8) | (dataInputStream.readByte() & 255);
      }
      catch (Throwable ex) {
         throw GameCanvas.<RuntimeException>rethrow(ex);
      }
   }
   static int readBytes(final DataInputStream dataInputStream,final byte[] array,final int n,final int count){
      if(array == null) {
         return -1;
      }
      // Bytes always go to the array from index 0. The method returns -1 for a null or short
      // array, or on a read failure; bytes already read stay in the array.
      if(0 + count > array.length) {
         return -1;
      }
      int i;
      for(i = 0;i < count;++i) {
         try {
            array[i + 0] = dataInputStream.readByte();
         }
         catch (Exception ex) {
            return -1;
         }
      }
      return i;
   }
   public static void drawRegion(final Image image,final int srcX,final int srcY,final int width,final int height,final int transform,final int x,final int y,final int anchor){
      try {
         GameCanvas.screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
      }
      catch (Exception ex) { }
   }
   private static void logError(final String s,final Exception ex){
      // Red (0xFF0000) text, anchored top-left (TOP | LEFT = 20).
      GameCanvas.screenGraphics.setColor(16711680);
      GameCanvas.screenGraphics.drawString(s, 10, 10, 20);
      GameCanvas.screenGraphics.drawString(ex.toString(), 0, 50, 20);
      ex.printStackTrace();
   }
   public static Image loadImage(final String s){
      Image image = null;
      try {
         image = Image.createImage(s);
      }
      catch (Exception ex) {
         logError(new StringBuffer().append("CGame createImage=").append(s).toString(), ex);
      }
      // Returns null when the image cannot be created.
      return image;
   }
   private void loadNames(){
      DataInputStream d = null;
      try {
         try {
            GameCanvas.spriteBankNames = new String[(d = new DataInputStream(this.getClass().getResourceAsStream("/GLIName.lst"))).readShort()];
            final int n = GameCanvas.spriteBankNames.length;
            // spriteBankCount and the sprites array take their size from the label count. Failures
            // after this line leave trailing labels null.
            GameCanvas.spriteBankCount = n;
            GameCanvas.sprites = new ImageBank[n];
            for (int i = 0; i < n; ++i) {
               GameCanvas.spriteBankNames[i] = d.readUTF();
            }
            d.close();
            d = null;
         }
         finally {
            if (d != null) {
               try {
                  d.close();
               }
               catch (IOException ex) { ex.printStackTrace(); }
            }
         }
      }
      catch (Exception ex2) { }
   }
   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }
    /**
     * Kind of the next startScreenShake shake. Fighter.receiveHit and Fighter.knockDown write it just
     * before calling startScreenShake.
     */
    static byte effectType;
    /**
     * First visible row of the help and about pages, in rows of textRowHeight pixels.
     */
    private int pageScroll;
    /**
     * The screen the preparation hub (71) was opened from: the pause menu (11) or the hero
     * select (107, 108). Its own tabs (102 to 105) do not change it.
     */
    private int tabOrigin;

    // ---------------------------------------------------------------- start and stop

    /**
     * Called by Main when the MIDlet is paused or destroyed: both music players are closed.
     */
    static void releaseResources() {
        stopAllAudio();
        System.gc();
    }

    /**
     * Constructor step 1: the sprite-bank names (which size sprites and spriteBankCount) and the
     * actor pool every level load and the menus' backdrop actors need.
     */
    private void initTables() {
        loadNames();
        initActorPool();
    }

    /**
     * Constructor step 2: the loading-screen font (loadingFontTexts: loading tips, digits and menu
     * texts), the story key pairs (the game has none) and the text box of the challenge rules
     * (124), which sits inside the 138 x 120 panel at (50, 120).
     */
    private void initLayout() {
        loadLoadingFont();
        scriptedKeyPairs = new byte[0];
        rulesBoxX = 55;
        rulesBoxY = 125;
        rulesBoxWidth = 128;
        rulesBoxHeight = 110;
        rulesViewHeight = 110;
    }

    /**
     * Constructor step 3: /a.bin, properties.bin, the fonts and strings, the items, the shop
     * images, the player's saved data, the message box and the tutorial data.
     */
    private void loadConfig() {
        loadResources();
    }

    /**
     * Both music players stop. Called when the canvas is hidden and before the MIDlet ends.
     */
    private static void stopAllAudio() {
        stopTrack();
        stopMidi();
    }

    /**
     * Hidden during a fight (10, 62 to 66): the pause menu opens, and resumeFight later goes back
     * to returnState, which hideNotify has just stored.
     */
    private void openPauseMenuOnHide() {
        pauseCursor = 0;
        slideSet = 0;
        startSlide(0);
        loadBackdrop();
        setScreen(11);
    }

    /**
     * Drops the queued key transitions and every held key, so no key stays down after the
     * canvas was hidden or while a level loads (screen 9).
     */
    private static void clearAllInput() {
        resetKeyState();
        clearPressMasks();
    }

    /**
     * Drops every sprite bank; with detach the sprite sheets also lose their bank, so nothing
     * keeps the images. The loaders build a bank again when it is null.
     */
    private static void clearCache(boolean detach) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        if (detach) {
            for (int i = 0; i < spriteSheets.length; i++) {
                spriteSheets[i].imageBank = null;
            }
        }
        System.gc();
    }

    /**
     * The images paint draws on the title, mode, challenge and mission menus (7, 67,
     * 119, 120, 124) that loadMenuImages does not load. The menu set itself is loaded first
     * when it is not there yet, as at start-up (122), where nothing else loads it.
     */
    private void loadImages() {
        if (mainMenuImg == null) {
            loadMenuImages();
        }
        backdropImage = loadImage("/background1.img");
        tipBackImage = loadImage("/tipBack.img");
        buttonImage = loadImage("/boxdown.img");
        arrowImage = loadImage("/arrow.img");
        cursorImg = loadImage("/selectEffect.img");
    }

    /**
     * The images of the preparation screens (status 102, bag 103, shop 105, premium shop
     * 131/132) and of the tab bar. They are kept for the whole game.
     */
    private void initImages() {
        prepTitleImg = loadImage("/large2Title.img");
        boxDownImg = loadImage("/boxdown.img");
        heroItemsBackImg = loadImage("/heroItemsBack.img");
        itemBoxImg = loadImage("/itmesBox.img");
        itemChooseBoxImg = loadImage("/heroItemsChooseBox.img");
        slotCursorImg = loadImage("/chooseBox2.img");
        moneyBackImage = loadImage("/MoneyBack.img");
        coinIcon = loadImage("/MoneyICON.img");
        itemTipBackImg = loadImage("/itmesTipBack.img");
        barImage = loadImage("/shopdownmin.img");
        highlightImage = loadImage("/titleChooseDown.img");
        bobbingArrowImg = loadImage("/arrow.img");
        heroStatusBackImg = loadImage("/heroStatusBack.img");
        goldDigitsImage = loadImage("/Num01.img");
        markImage = loadImage("/largeTitleChoose.img");
        optionImage = loadImage("/isbuyorsale.img");
        labelImage = loadImage("/shopBack.img");
        panelImage = loadImage("/shopBack.img");
        pointerImage = loadImage("/okbuy.img");
    }

    /**
     * Text settings of the menus: 15-pixel lines (the glyph height) for the challenge rules
     * (124) and the shop texts, and the rules wrap at the width of their text box.
     */
    private void initTextMetrics() {
        lineHeight = 15;
        lineSpacing = 15;
        textWidth = rulesBoxWidth;
    }

    // ---------------------------------------------------------------- battle

    /**
     * First step of a level load (screen 9): the previous level's leftovers are dropped and the
     * brawl/challenge bookkeeping points at the opponent being loaded.
     */
    private void beginLevelLoad() {
        stageImage = null;
        dialogActor = null;
        Fighter.trackDialogOpen = false;
        storySceneBusy = false;
        waiting = false;
        waitFrames = 0;
        clearPending();
        currentOpponentSlot = enemyId;
        ownFighterSlot = currentLevel;
        System.gc();
    }

    /**
     * Called when a load starts (9), before the fight goes to the premium shop (131) and on
     * screen 5: the music stops.
     */
    private static void stopMusic() {
        stopTrack();
        stopMidi();
    }

    /**
     * Releases the level: the HUD and stage images, every sprite bank and the music. The menus
     * (121) and the next load build what they need again.
     */
    private void unloadLevel() {
        stopMusic();
        releaseImages();
        resetLevelState(true);
    }

    /**
     * Per-frame step of the battle screens (10, 61, 62, 64, 65). It runs out the hit stop that
     * queueTimer started, and on 64 it starts the fight (10) once the round banner (actor type
     * 9) has finished, unless the round is already over.
     */
    private void handleTimeout() {
        if (timerQueued && --queuedTimer <= 0) {
            queuedTimer = 0;
            timerQueued = false;
            hitStopFlag = 0;
        }
        if (animStep == 64 && !fightHalted && findActor(9) < 0) {
            setScreen(10);
        }
    }

    /**
     * Returns the pool slot of the first active actor of the given type, or -1.
     */
    private static int findActor(int type) {
        for (int i = activeHead; i >= 0; i = actorNextLinks[i]) {
            if (actorPool[i].actorType == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the round's music: the story fight plays the opponent's theme and training the
     * player's, and resumeFight, resumeSound and the premium shop start it again.
     */
    private static void rememberRoundMusic() {
        opponentTheme = enemyId;
        playerTheme = currentLevel;
    }

    /**
     * Back on the pause menu: the fight's music starts again (openPauseMenu stopped it).
     */
    private static void resumeSound() {
        if (hasStageFlag(4)) {
            playTrack(5 + opponentTheme, -1);
        } else if (hasStageFlag(1)) {
            playTrack(5 + playerTheme, -1);
        } else {
            playTrack(5 + enemyId, -1);
        }
    }

    /**
     * Per-frame round logic of the fight (10): the round timer runs, and once the round is over
     * (KO or time-out) and both fighters have finished their end poses, the round-end phase
     * (64) starts, where updateRound goes on to the result (65). Otherwise Back opens the pause
     * menu (11).
     */
    private void updateFight() {
        tickRoundTimer();
        if (fightHalted && endPoseDone[0] && endPoseDone[1]) {
            setScreen(64);
        } else {
            checkPauseKey();
        }
    }

    /**
     * A fighter was knocked out (Fighter.knockOut has set the winner in roundWinner and counted the
     * win): the round is over and no script keeps it running.
     */
    static void endRound() {
        fightHalted = true;
        scriptRunning = false;
    }

    /**
     * The result phase (65) begins: its frame counter restarts and no hit stop or flash is left
     * over from the round.
     */
    private static void startResult() {
        idleCounter = 0;
        clearPending();
    }

    /**
     * Retry from the lose panel (66): after the actor pool and the stats were reset, the
     * records and fighters are built again and the timers restart with them.
     */
    private void rebuildStage() {
        resetActorsState();
        setupStage();
    }

    /**
     * Before a round is rebuilt on the same stage: the level records get back the flags they
     * were loaded with, and no key, AI input, hit stop or flash is left.
     */
    private void resetActorsState() {
        parseDataTables();
        resetKeyState();
        clearPressMasks();
        clearPending();
        camera = null;
    }

    /**
     * Drops what is pending from the round: hit stop, shake and screen flash.
     */
    private static void clearPending() {
        timerQueued = false;
        queuedTimer = 0;
        hitStopFlag = 0;
        effectPending = false;
        fillBackground = false;
        shakeFrames = 0;
        shaking = false;
        screenShaking = false;
    }

    /**
     * The match is decided: the music stops and the combo record of the match is dropped.
     */
    private static void endMatch() {
        stopTrack();
        maxCombo = 0;
    }

    /**
     * The next stage of a brawl or challenge: the opponent chosen in nextOpponentId is loaded, and
     * the result totals start again for the new match.
     */
    private void prepareStage() {
        enemyId = nextOpponentId;
        maxCombo = 0;
        scoreTotal = 0;
        extraTotal = 0;
        rewardShown = false;
        finalRewardShown = false;
    }

    /**
     * The last reward popup of a brawl or challenge has closed: the player's data is saved and
     * the game goes back to the mode menu (resetStage, through 121).
     */
    private void finishResult() {
        rewardShown = false;
        finalRewardShown = false;
        maxCombo = 0;
        scoreTotal = 0;
        extraTotal = 0;
        resetStage();
    }

    /**
     * Screen shake for a hit, frames long: effectType 3 gives the fading shake of the field
     * (drawWorld), any other the jolting camera shake (updateWorld and paint).
     */
    static void startScreenShake(int frames) {
        if (effectType == 3) {
            screenShaking = true;
            shakeTimer = frames;
        } else {
            shaking = true;
            shakeDelta = effectType + 1;
            shakeFrames = frames;
        }
    }

    /**
     * The colour drawWorld fills the screen with, under the actors above layer 10, while an
     * effect is pending: (255, 0, 0) is the red flash of a hit; (0, 0, 0) turns the flash off.
     */
    static void setFlashColor(int red, int green, int blue) {
        bgRed = red;
        bgGreen = green;
        bgBlue = blue;
        fillBackground = (red | green | blue) != 0;
    }

    /**
     * Hit stop: the caller has set hitStopFlag, which freezes the animations; handleTimeout
     * clears it after the given number of frames.
     */
    static void queueTimer(int frames) {
        queuedTimer = frames;
        timerQueued = true;
    }

    /**
     * Story mode: a scripted key pair fired (pendingKey reached the pair's key); its message is
     * shown once in the message box.
     */
    private void showKeyMessage(int message) {
        hud.addText(message, (byte) 1);
    }

    // ---------------------------------------------------------------- story

    /**
     * Story scene (113, 114): a wait started by a script line runs down, and storySceneBusy stays
     * set while the scene still has something to play (a sequence, a wait or a message).
     */
    private void updateStoryScene() {
        if (waiting && --waitFrames <= 0) {
            waitFrames = 0;
            waiting = false;
        }
        storySceneBusy = cutsceneStarted || cutsceneId >= 0 || waiting || hud.isVisible();
    }

    /**
     * A story chapter ends before the next one loads: the story music stops and no dialogue,
     * wait or scene message is left.
     */
    private void clearScene() {
        stopMidi();
        stopTrack();
        dialogActor = null;
        Fighter.trackDialogOpen = false;
        storySceneBusy = false;
        waiting = false;
        waitFrames = 0;
    }

    /**
     * After the fighters are set up on a stage: the view is placed at the camera, and the level
     * records in view are activated, so the first frame (61, 62, 99, 128) already shows them.
     */
    private static void refreshScene() {
        viewBounds[0] = (short) viewLeft;
        viewBounds[1] = (short) viewTop;
        viewBounds[2] = (short) (viewLeft + 240);
        viewBounds[3] = (short) (viewTop + GameState.screenHeight);
        centerX = viewLeft + 120;
        centerY = viewTop + (GameState.screenHeight / 2);
        short[] bounds = Fighter.sharedBox;
        for (int i = 0; i < recordCount; i++) {
            int val = recordFlags[i];
            if (actorSlots[i] < 0 && (val & 4) == 0 && (val & 1024) == 0) {
                bounds[0] = recordBoxes[i << 2];
                bounds[1] = recordBoxes[(i << 2) + 1];
                bounds[2] = recordBoxes[(i << 2) + 2];
                bounds[3] = recordBoxes[(i << 2) + 3];
                if ((val & 16) != 0 || MathUtil.collides(viewBounds, bounds)) {
                    activateActor(i, false);
                }
            }
        }
    }

    /**
     * Exit confirmed on the pause menu: the fight is left for the mode menu (121 reloads it),
     * with the player's data saved.
     */
    private void quitToModeMenu() {
        running = true;
        confirmExit = false;
        stopMusic();
        resetStage();
    }

    // ---------------------------------------------------------------- menus

    /**
     * Clears the whole screen to black before a menu frame is drawn.
     */
    private static void clearScreen() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Soft-key labels in the bottom corners: OK at the left, back at the right. Mode 1 shows
     * only OK, mode 2 only back, any other value both.
     */
    private void drawBottomBar(int mode) {
        screenGraphics.setClip(0, 0, 240, 320);
        if (mode != 2) {
            screenGraphics.drawImage(okImg, 5, 315 - okImg.getHeight(), 20);
        }
        if (mode != 1) {
            screenGraphics.drawImage(returnImg, 235 - returnImg.getWidth(), 315 - returnImg.getHeight(), 20);
        }
    }

    /**
     * Places the next cell grid at (x, y); the cells step cellStepX x cellStepY (30 x 26, set in the
     * constructor).
     */
    private void setGridOrigin(int x, int y) {
        boxX = x;
        boxY = y;
    }

    /**
     * Draws rows x cols cells from (boxX, boxY), cellWidth x cellHeight each with gap pixels
     * between them, slid left by offset: the cell image with a frame in color.
     */
    private void drawGrid(int rows, int cols, int cellWidth, int cellHeight, int gap, int color, int offset) {
        screenGraphics.setColor(color);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int x = boxX + c * (cellWidth + gap) - offset;
                int y = boxY + r * (cellHeight + gap);
                screenGraphics.drawImage(itemBoxImg, x, y, 20);
                screenGraphics.drawRect(x, y, cellWidth - 1, cellHeight - 1);
            }
        }
    }

    /**
     * Puts the shop grid cursor on (x, y), on the first page.
     */
    private void setCursor(int x, int y) {
        itemCursorX = x;
        itemCursorY = y;
        gridScrollRow = 1;
    }

    /**
     * The tab bar of the preparation screens: status, bag and shop, the current one
     * (columnIndex) highlighted and marked by the bouncing arrows.
     */
    private void paintTabs(int offset) {
        for (int i = 0; i < 3; i++) {
            screenGraphics.setColor(i == columnIndex ? 16776960 : 16777215);
            screenGraphics.drawString(menuTabs[i], 67 + i * 50 - offset, 73, 17);
        }
        drawBouncingArrows(0, offset);
    }

    /**
     * The preparation hub (71): Left/Right choose the tab, OK or Down opens it (102 status, 103
     * bag, 105 shop). Key 3 opens the skill keys (104) and key 0 starts the fight (9), or goes
     * back to the pause menu when the hub was opened from there. Back returns to the pause
     * menu or to the hero select.
     */
    private void updateTabMenu() {
        if (previousScreen < 102 || previousScreen > 105) {
            tabOrigin = previousScreen;
        }
        clearScreen();
        drawBackground();
        setPosition(backdrop, 120 - getSlideX(), 160);
        drawBackdrop(0);
        drawTitle((240 - prepTitleImg.getWidth()) / 2 - getSlideX(), 45, 0);
        drawTiled(boxDownImg, 45, 70, 150, getSlideX());
        paintTabs(getSlideX());
        drawBottomBar(0);
        stepSlide();
        if (isKeyDown(260)) {
            if (--columnIndex < 0) {
                columnIndex = 2;
            }
        } else if (isKeyDown(1032)) {
            if (++columnIndex > 2) {
                columnIndex = 0;
            }
        } else if (isKeyDown(1118722)) {
            openTab(columnIndex);
        } else if (isKeyDown(32)) {
            openTab(0);
        } else if (isKeyDown(128)) {
            setScreen(104);
        } else if (isKeyDown(16)) {
            if (tabOrigin == 11) {
                leaveTabMenu();
            } else {
                releaseAllMenuImages();
                setScreen(9);
            }
        } else if (isKeyDown(131072)) {
            leaveTabMenu();
        }
    }

    /**
     * Opens tab 0 (status), 1 (bag) or 2 (shop) in its starting state.
     */
    private void openTab(int tab) {
        columnIndex = tab;
        startSlide(0);
        itemTextScrollX = 220;
        if (tab == 0) {
            statusScreenActive = true;
            choosingEquipSlot = true;
            browsing = true;
            browseMode = false;
            itemCursorX = 50;
            itemCursorY = 100;
            selRow = 0;
            selCol = 0;
            equipListCursor = 0;
            columnOffset = 0;
            setScreen(102);
        } else if (tab == 1) {
            hasPanel = true;
            bagMenuActive = true;
            choosingBagCategory = true;
            browsing = false;
            confirming = false;
            buttonIndex = 0;
            applyButtonChoice();
            setScreen(103);
        } else {
            inputEnabled = true;
            choosingMode = true;
            choosingCategory = false;
            browsing = false;
            showingDetail = false;
            showGrid = false;
            showPointer = true;
            pointerX = 0;
            pointerY = 0;
            buying = true;
            categoryIndex = 0;
            createList(0);
            setScreen(105);
        }
    }

    /**
     * Back from the hub: to the pause menu when it was opened there, otherwise to the hero
     * select it came from (or mode select).
     */
    private void leaveTabMenu() {
        startSlide(0);
        if (tabOrigin == 11) {
            setScreen(11);
        } else if (tabOrigin == 107 || tabOrigin == 108) {
            setScreen(tabOrigin);
        } else {
            playTrack(1, -1);
            setScreen(67);
        }
    }

    /**
     * Bag (103): the category button (buttonIndex 0 medicine, 1 props, 2 dolls, item kinds 0, 1
     * and 4) picks the list shown in the grid, from its first cell.
     */
    private void applyButtonChoice() {
        if (buttonIndex == 2) {
            player.filterItems((byte) 4);
        } else {
            player.filterItems((byte) buttonIndex);
        }
        gridScrollRow = 1;
        itemCursorX = 44;
        itemCursorY = 110;
        selectedIndex = 0;
    }

    /**
     * Premium shop, before it opens: the screen it is opened from is kept for its Back key, and
     * the shop slides in (slide kind 0 or 1).
     */
    private void resetMenu(int kind) {
        previousState = animStep;
        startSlide(kind);
    }

    /**
     * Premium shop: the confirm box closes without a purchase, back to the grid.
     */
    private void finishPurchase() {
        confirming = false;
        browsing = true;
        itemTextScrollX = 220;
    }

    /**
     * Result screen (76): the cursor on bonus row row (combo, score, extra), at the rows'
     * 23-pixel spacing.
     */
    private void drawCursor(int row) {
        drawCursor(50, 142 + row * 23);
    }

    /**
     * Loading screens (121, 122): the loading progress that the bee of the loading backdrop
     * follows, two pixels a frame (setScreen restarts it at 0).
     */
    private static void advanceLoadingProgress() {
        if (loadingScreenProgress < 130) {
            loadingScreenProgress++;
        }
    }

    /**
     * Arrows above and below a scrolled text box (challenge rules, 124), slid by offset.
     */
    private void drawScrollArrows(int offset) {
        int w = bobbingArrowImg.getWidth();
        int h = bobbingArrowImg.getHeight();
        drawRegion(bobbingArrowImg, 0, 0, w, h, 6, (240 - h) / 2 - offset, rulesBoxY - w - 2, 20);
        drawRegion(bobbingArrowImg, 0, 0, w, h, 5, (240 - h) / 2 - offset, rulesBoxY + rulesViewHeight + 2, 20);
    }

    /**
     * Darkens the background drawn before it, so the result or mission panel on top stands out.
     * The half-transparent row is drawn as an image, which the clip and the screen size bound.
     */
    private static void drawOverlay() {
        int[] row = new int[240];
        for (int i = 0; i < row.length; i++) {
            row[i] = 0x80000000;
        }
        Image shade = Image.createRGBImage(row, 240, 1, true);
        screenGraphics.setClip(0, 0, 240, 320);
        for (int y = 0; y < 320; y++) {
            screenGraphics.drawImage(shade, 0, y, 20);
        }
    }

    /**
     * Puts the drawing origin at (x, y), undoing any shake translation, with the whole screen
     * as clip.
     */
    private static void prepareView(int x, int y) {
        screenGraphics.translate(x - screenGraphics.getTranslateX(), y - screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Settings (18, 88): sound on or off. Up/Down choose, OK applies (music starts or stops),
     * Back leaves without change; both return to the pause menu or to the main menu.
     */
    private void paintSoundSettings() {
        int offset = getSlideX();
        clearScreen();
        drawBackground();
        setPosition(backdrop, 120 - offset, 160);
        drawBackdrop(0);
        drawTitle((240 - titleBoxImg.getWidth()) / 2, 75, 1, offset);
        screenGraphics.drawImage(settingChooseImg, (240 - settingChooseImg.getWidth()) / 2 - offset, 110, 20);
        for (int i = 0; i < 2; i++) {
            drawFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset, 140 + i * 33,
                    chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, i == soundOptionCursor ? 1 : 0, 1, 0);
            drawFrame(yesNoImg, (240 - yesNoImg.getWidth()) / 2 - offset, 143 + i * 33, yesNoImg.getWidth(),
                    yesNoImg.getHeight() / 2, i, 1, 0);
        }
        drawCursor((240 - chooseBoxImg.getWidth()) / 2 - 5 - offset, 135 + soundOptionCursor * 33);
        nextCursorFrame();
        drawBottomBar(0);
        stepSlide();
        if (isKeyDown(65) || isKeyDown(4098)) {
            cursorAnimIndex = 0;
            soundOptionCursor = 1 - soundOptionCursor;
        } else if (isKeyDown(1114624)) {
            soundSetting = soundOptionCursor == 0 ? 5 : 0;
            if (soundSetting == 5) {
                if (previousScreen != 11) {
                    playTrack(1, -1);
                }
            } else {
                stopAllAudio();
            }
            leaveMenuPage();
        } else if (isKeyDown(131072)) {
            leaveMenuPage();
        }
    }

    /**
     * Help (22, 89): the help page (/helpchoose.img, helpImage), scrolled with Up/Down; Back
     * returns.
     */
    private void paintHelpPage() {
        paintTextPage(2, helpImage);
    }

    /**
     * About (6): the about page (/aboutchoose.img, aboutImage), scrolled with Up/Down; Back
     * returns.
     */
    private void paintAboutPage() {
        paintTextPage(3, aboutImage);
    }

    /**
     * A text page of the menus: title frame, and the page image in the 110-pixel window over the
     * tip panel, scrolled by pageScroll rows of textRowHeight pixels, with the arrows where more of
     * it lies above or below (their touch areas are y 100-120 and 240-260).
     */
    private void paintTextPage(int titleFrame, Image page) {
        int offset = getSlideX();
        clearScreen();
        drawBackground();
        drawTitle((240 - titleBoxImg.getWidth()) / 2, 75, titleFrame, offset);
        screenGraphics.drawImage(tipBackImg, (240 - tipBackImg.getWidth()) / 2 - offset, 125, 20);
        screenGraphics.setClip(30 - offset, 125, 180, 110);
        screenGraphics.drawImage(page, (240 - page.getWidth()) / 2 - offset, 125 - pageScroll * textRowHeight, 20);
        screenGraphics.setClip(0, 0, 240, 320);
        if (pageScroll > 0) {
            drawFrame(arrowImg, (240 - arrowImg.getWidth()) / 2 - offset, 100, arrowImg.getWidth(),
                    arrowImg.getHeight() / 2, 0, 1, 0);
        }
        if (page.getHeight() - pageScroll * textRowHeight > 110) {
            drawFrame(arrowImg, (240 - arrowImg.getWidth()) / 2 - offset, 240, arrowImg.getWidth(),
                    arrowImg.getHeight() / 2, 1, 1, 0);
        }
        drawBottomBar(2);
        stepSlide();
        if (isKeyDown(65)) {
            if (pageScroll > 0) {
                pageScroll--;
            }
        } else if (isKeyDown(4098)) {
            if (page.getHeight() - pageScroll * textRowHeight > 110) {
                pageScroll++;
            }
        } else if (isKeyDown(131072)) {
            pageScroll = 0;
            leaveMenuPage();
        }
    }

    /**
     * Leaves settings, help or about: back to the pause menu when opened there (the menu
     * slides in again), otherwise to the main menu.
     */
    private void leaveMenuPage() {
        startSlide(0);
        if (previousScreen == 11) {
            setScreen(11);
        } else {
            setScreen(7);
        }
    }

    /**
     * Tutorial menu (109): the training-mode label panel; OK starts the key practice (110),
     * Back returns to mode select.
     */
    private void paintTutorialMenu(Graphics g) {
        clearScreen();
        drawBackground();
        g.drawImage(trainingModeImg, (240 - trainingModeImg.getWidth()) / 2, 110, 20);
        drawBottomBar(0);
        if (isKeyDown(1114624)) {
            tutorialSteps.loadDefaults();
            setScreen(110);
        } else if (isKeyDown(131072)) {
            setScreen(67);
        }
    }
  static int gameMode;
  private int hpLeftLast;
  private int hpLeftFrames; private int hpRightLast; private int hpRightFrames;
  private static short[] hpPos = new short[2];
  private static short[] spPos = new short[2];
  private static short[] skillPos = new short[2];
  private static short hpLeftTick;
  private static short hpRightTick;
  private static short spLeftTick;
  private static short spRightTick;
  private static short skillLeftTick;
  private static short skillRightTick;
  private int hpLeftState;
  private int hpRightState;
  private boolean phaseDone;

  private int cycleIndex;

  private static short[] slotY = {62, 62};
  private static int comboState;
  private static int comboFrame;
  private static int lastComboCount;

  private boolean inSubmenu;

  /**
   * Loads every HUD image in one try block. If any load fails, the images after it stay null and
   * the error is only printed. currentLevel and enemyId must be set before this runs, because they
   * choose playerBodyImage and enemyBodyImage.
   */
  private void loadHudImages()
  {
    try
    {
      this.hpBarFull = Image.createImage("/Hp01.img");
      this.hpBarEmpty = Image.createImage("/Hp02.img");
      this.hpBarTip = Image.createImage("/Hp03.img");
      this.hpBarWidth = this.hpBarFull.getWidth();
      this.spBar = Image.createImage("/Sp.img");
      this.spBarWidth = this.spBar.getWidth();
      this.skillBar = Image.createImage("/Tp.img");
      this.skillBarWidth = this.skillBar.getWidth();
      skillNumImg = Image.createImage("/SkillNum.img");
      this.timerDigitsImage = Image.createImage("/Num03.img");
      this.comboDigitsImage = Image.createImage("/Num04.img");
      heroBodyImages = new Image[6];
      for (byte b = 0; b < 6; b = (byte)(b + 1)) {
        heroBodyImages[b] = 
          Image.createImage(new StringBuffer().append("/hero0").append(b + 1).append("_body.img").toString());
      }

      // Picks playerBodyImage and enemyBodyImage from the six body images. A level or enemy id outside 0..5
      // leaves that field unchanged.
      for (byte b = 0; b < heroBodyImages.length; b = (byte)(b + 1)) {
        if (b == currentLevel) {
          playerBodyImage = heroBodyImages[b];
        }
        if (b == enemyId) {
          enemyBodyImage = heroBodyImages[b];
        }

      }

      heroFaceBack = Image.createImage("/heroKillFaceBack.img");
      faceBackHeight = (short)heroFaceBack.getHeight();

      menuImg = Image.createImage("/menu.img");

      this.hpBack = Image.createImage("/Hp01back.img");
      this.spBack = Image.createImage("/Spback.img");
      this.skillBack = Image.createImage("/Tpback.img");
      this.alphaBar = Image.createImage("/gameAlphabar.img");

      this.hpFlashImages = new Image[3];
      this.hpFlashImages[0] = Image.createImage("/hpshan01.img");
      this.hpFlashImages[1] = Image.createImage("/hpshan02.img");
      this.hpFlashImages[2] = Image.createImage("/hpshan03.img");

      resultLabelsImage = Image.createImage("/resultList.img");
      resultDigitsImage = Image.createImage("/Num05.img");
      resultTotalDigitsImage = Image.createImage("/Num06.img");
      resultTitleImage = Image.createImage("/resultTitle.img");
      resultIngotIcon = Image.createImage("/yuanbao.img");
      // The challenge result's soft-key labels: OK on the top half, back on the bottom half.
      softKeysImage = Image.createImage("/isokorno.img");
      groundShadowImage = Image.createImage("/Shadow.img");

      this.blackBar = Image.createImage("/gameblackbar.img");
      this.hpLeftLast = 0;
      this.hpRightLast = 0;
      // Starting at 6 means no damage flash plays on the first frame.
      this.hpLeftFrames = 6;
      this.hpRightFrames = 6;

      this.hpLeftState = 0;
      this.hpRightState = 0;
    }
    catch (IOException err) {
      err.printStackTrace();
    }
  }

  private static void drawMenuBar()
  {
    // Alternates between 1 and 2 each frame, so the menu image bobs by one pixel.
    int lift = worldTick % 2 == 0 ? 1 : 2;
    screenGraphics.drawImage(menuImg, 240 - menuImg.getWidth() - 1, 320 - menuImg.getHeight() - 1 - lift, 0);
  }

  /**
   * Must run after loadHudImages, because it reads hpBarWidth. The left trail starts at the bar's
   * left edge (x = 4). The right trail starts at full width, matching full health on both sides.
   */
  private void initBars() {
    spriteSheets[16].imageBank = sprites[16];
    hpPos[0] = 4;
    hpPos[1] = (short)this.hpBarWidth;
  }

  /**
   * Paints the whole battle HUD for one frame. hudPassActive is true for the entire pass and is cleared
   * only at the end. Fighter.armorMax, Fighter.maxHealth and Fighter.energyPerStock are divisors below,
   * so each must be non-zero. maxHealth must be at least 2, since it is halved.
   */
  private void drawHud()
  {
    hudPassActive = true;

    screenGraphics.drawImage(this.blackBar, 0, 0, 0);
    if (Fighter.dialogDone)
      screenGraphics.drawImage(this.blackBar, 0, 301, 20);
    screenGraphics.drawImage(this.hpBack, 4, 31, 0);
    drawRegion(this.hpBack, 0, 0, this.hpBack.getWidth(), this.hpBack.getHeight(), 0, 150, 31, 0);

    screenGraphics.drawImage(this.skillBack, 3, 47, 0);
    drawRegion(this.skillBack, 0, 0, this.skillBack.getWidth(), this.skillBack.getHeight(), 0, 158, 47, 0);
    if ((!hasStageFlag(4) || !hud.isVisible()) && Fighter.dialogDone) {
      screenGraphics.drawImage(this.spBack, 0, 284, 0);
      drawRegion(this.spBack, 0, 0, this.spBack.getWidth(), this.spBack.getHeight(), 0, 170, 284, 0);
    }

    spriteSheets[16].paintFrame(0, 0, 120, 13, false, false);

    int halfSkillHeight = this.skillBar.getHeight() >> 1;
    // Each bar image holds two rows: the fill on top and the trail below. Left bars are anchored
    // at their right end and shrink toward it. For example, width 100 at 30% gives fillWidth 30
    // and skillLeftX 73.
    int fillWidth = Fighter.matchStats[13] * this.skillBarWidth / Fighter.armorMax;
    int skillLeftX = 3 + (this.skillBarWidth - fillWidth);

    screenGraphics.setClip(skillPos[0], 47, this.skillBarWidth, halfSkillHeight);
    drawRegion(this.skillBar, 0, halfSkillHeight, this.skillBar.getWidth(), halfSkillHeight, 0, 3, 47, 0);

    if (skillPos[0] < skillLeftX) {
      // The tick is reset as soon as it passes 0, so the trail moves 3 pixels on every frame until
      // it reaches its target.
      skillLeftTick = (short)(skillLeftTick + 1);
      if (skillLeftTick > 0) {
        skillPos[0] = (short)(skillPos[0] + 3);

        skillLeftTick = 0;
      }
    } else {
      skillPos[0] = (short)skillLeftX;
      skillLeftTick = 0;
    }

    screenGraphics.setClip(skillLeftX, 47, fillWidth, halfSkillHeight);
    drawRegion(this.skillBar, 0, 0, this.skillBar.getWidth(), halfSkillHeight, 0, 3, 47, 0);

    fillWidth = Fighter.matchStats[14] * this.skillBarWidth / Fighter.armorMax;
    screenGraphics.setClip(158, 47, skillPos[1], halfSkillHeight);
    drawRegion(this.skillBar, 0, halfSkillHeight, this.skillBar.getWidth(), halfSkillHeight, 0, 158, 47, 0);

    if (skillPos[1] > fillWidth) {
      skillRightTick = (short)(skillRightTick + 1);
      if (skillRightTick > 0) {
        skillPos[1] = (short)(skillPos[1] - 3);

        skillRightTick = 0;
      }
    } else {
      skillPos[1] = (short)fillWidth;
      skillRightTick = 0;
    }
    screenGraphics.setClip(158, 47, fillWidth, halfSkillHeight);
    drawRegion(this.skillBar, 0, 0, this.skillBar.getWidth(), halfSkillHeight, 2, 158, 47, 0);

    int hpValue = 0;

    screenGraphics.setClip(0, 57 - this.alphaBar.getHeight(), this.alphaBar.getWidth(), this.alphaBar.getHeight());
    drawRegion(this.alphaBar, 0, 0, this.alphaBar.getWidth(), this.alphaBar.getHeight(), 0, 0, 57, 36);

    screenGraphics.setClip(240 - this.alphaBar.getWidth(), 57 - this.alphaBar.getHeight(), this.alphaBar.getWidth(), this.alphaBar.getHeight());
    drawRegion(this.alphaBar, 0, 0, this.alphaBar.getWidth(), this.alphaBar.getHeight(), 2, 240, 57, 40);

    screenGraphics.setClip(0, 0, this.alphaBar.getWidth(), 6);
    drawRegion(this.alphaBar, 0, 0, this.alphaBar.getWidth(), 6, 0, 0, 0, 20);

    screenGraphics.setClip(240 - this.alphaBar.getWidth(), 0, this.alphaBar.getWidth(), 6);
    drawRegion(this.alphaBar, 0, 0, this.alphaBar.getWidth(), 6, 2, 240, 0, 24);

    int halfHpHeight = this.hpBarFull.getHeight() >> 1;

    // 1 when the health has dropped into the second (lower) half of the bar
    int leftLow = 0;
    int halfMaxHp = Fighter.maxHealth >> 1;
    if ((hpValue = Fighter.matchStats[0]) < halfMaxHp)
      leftLow = 1;
    else
      hpValue -= halfMaxHp;
    // When health crosses between layers, the trail restarts at the full bar so it drains again
    // from the top of the new layer.
    if (this.hpLeftState != leftLow) {
      hpPos[0] = 4;
      this.hpLeftState = leftLow;
    }

    if (leftLow == 0) {
      screenGraphics.setClip(4, 31, this.hpBarFull.getWidth(), this.hpBarFull.getWidth());
      drawRegion(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
    }

    screenGraphics.setClip(hpPos[0], 31, this.hpBarWidth, halfHpHeight);
    if (leftLow == 0) {
      drawRegion(this.hpBarFull, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
    }
    else {
      drawRegion(this.hpBarEmpty, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
    }

    // For 6 frames after the fill changes, a flash overlay is drawn before the trail starts to
    // move.
    if (this.hpLeftFrames < 6) {
      if (this.hpLeftFrames < 4) {
        screenGraphics.drawImage(this.hpFlashImages[0], 4, 31, 0);
      } else {
        screenGraphics.drawImage(this.hpFlashImages[(this.hpLeftFrames - 4)], 4, 31, 0);
      }
    }
    if (hpValue <= 0) hpValue = 0;
    int hpFill = Math.abs(hpValue) * this.hpBarWidth / halfMaxHp;
    int hpLeftX = 4 + (this.hpBarWidth - hpFill);
    screenGraphics.setClip(hpLeftX, 31, hpFill, halfHpHeight);

    // On the lower layer, a fill narrower than the tip image blinks the tip on even frames.
    if ((hpFill < this.hpBarTip.getWidth()) && (leftLow == 1))
    {
      if (worldTick % 2 == 0) {
        screenGraphics.drawImage(this.hpBarTip, hpLeftX, 31, 0);
      }
      else if (leftLow == 0) {
        drawRegion(this.hpBarFull, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
      }
      else if (leftLow == 1)
        drawRegion(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
    }
    else
    {
      if (leftLow == 0)
        drawRegion(this.hpBarFull, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
      else if (leftLow == 1) {
        drawRegion(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
      }

    }

    // Any change in fill restarts the flash count. The trail follows only once the count reaches
    // 6.
    if (this.hpLeftLast != hpFill) {
      this.hpLeftFrames = 0;
      this.hpLeftLast = hpFill;
    }
    this.hpLeftFrames += 1; if (this.hpLeftFrames >= 6) {
      this.hpLeftFrames = 6;
    }
    if (this.hpLeftFrames == 6) {
      if (hpPos[0] < hpLeftX) {
        hpLeftTick = (short)(hpLeftTick + 1);
        if (hpLeftTick > 0) {
          hpPos[0] = (short)(hpPos[0] + 3);

          hpLeftTick = 0;
        }
      } else {
        hpPos[0] = (short)hpLeftX;
        hpLeftTick = 0;
      }
    }

    // Status bit 32 makes the whole trail row blink on even frames.
    if ((Fighter.playerOne != null) && (Fighter.playerOne.hasStatus(32))) {
      screenGraphics.setClip(4, 31, this.hpBarFull.getWidth(), halfHpHeight);
      if (worldTick % 2 == 0) {
        if (leftLow == 0)
          drawRegion(this.hpBarFull, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
        else if (leftLow == 1) {
          drawRegion(this.hpBarEmpty, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 0, 4, 31, 0);
        }
      }

    }

    // The right bar mirrors the left one. It is anchored at x = 150 and its width grows from
    // there, so its trail shrinks toward the fill instead of moving its left edge.
    int rightLow = 0;
    halfMaxHp = Fighter.maxHealth >> 1;
    if ((hpValue = Fighter.matchStats[1]) < halfMaxHp)
      rightLow = 1;
    else {
      hpValue -= halfMaxHp;
    }
    if (this.hpRightState != rightLow) {
      hpPos[1] = (short)this.hpBarWidth;
      this.hpRightState = rightLow;
    }
    if (rightLow == 0) {
      screenGraphics.setClip(150, 31, this.hpBarWidth, this.hpBarFull.getHeight());
      drawRegion(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }
    screenGraphics.setClip(150, 31, hpPos[1], this.hpBarFull.getHeight());
    if (rightLow == 0) {
      drawRegion(this.hpBarFull, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }
    else if (rightLow == 1) {
      drawRegion(this.hpBarEmpty, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }

    if (this.hpRightFrames < 6) {
      if (this.hpRightFrames < 4) {
        screenGraphics.drawImage(this.hpFlashImages[0], 150, 31, 0);
      } else {
        screenGraphics.drawImage(this.hpFlashImages[(this.hpRightFrames - 4)], 150, 31, 0);
      }
    }

    if (hpValue <= 0) hpValue = 0;
    hpFill = Math.abs(hpValue) * this.hpBarWidth / halfMaxHp;

    screenGraphics.setClip(150, 31, hpFill, halfHpHeight);

    if ((hpFill < this.hpBarTip.getWidth()) && (rightLow == 1)) {
      if (worldTick % 2 == 0)
        drawRegion(this.hpBarTip, 0, 0, this.hpBarTip.getWidth(), this.hpBarTip.getHeight(), 2, 150, 31, 0);
      else if (rightLow == 0)
        drawRegion(this.hpBarFull, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
      else
        drawRegion(this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }
    else {
      drawRegion(rightLow == 0 ? this.hpBarFull : this.hpBarEmpty, 0, 0, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
    }

    if (this.hpRightLast != hpFill) {
      this.hpRightFrames = 0;
      this.hpRightLast = hpFill;
    }
    this.hpRightFrames += 1; if (this.hpRightFrames >= 6) {
      this.hpRightFrames = 6;
    }
    if (this.hpRightFrames == 6) {
      if (hpPos[1] > hpFill) {
        hpRightTick = (short)(hpRightTick + 1);
        if (hpRightTick > 0) {
          hpPos[1] = (short)(hpPos[1] - 3);

          hpRightTick = 0;
        }
      } else {
        hpPos[1] = (short)hpFill;
      }
    }

    if ((Fighter.playerTwo != null) && (Fighter.playerTwo.hasStatus(32))) {
      screenGraphics.setClip(150, 31, this.hpBarFull.getWidth(), halfHpHeight);
      if (worldTick % 2 == 0) {
        if (rightLow == 0)
          drawRegion(this.hpBarFull, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
        else {
          drawRegion(this.hpBarEmpty, 0, halfHpHeight, this.hpBarFull.getWidth(), halfHpHeight, 2, 150, 31, 0);
        }
      }
    }

    drawNumber(this.timerDigitsImage, Fighter.matchStats[8] / 12, 120, 23, 0, 2, screenGraphics);

    if ((!hasStageFlag(4) || !hud.isVisible()) && Fighter.dialogDone)
    {
      spriteSheets[16].paintFrame(0, 1, 120, 264, false, false);

      screenGraphics.setClip(0, 280, this.alphaBar.getWidth(), this.alphaBar.getHeight());
      drawRegion(this.alphaBar, 0, 0, this.alphaBar.getWidth(), this.alphaBar.getHeight(), 0, 0, 280, 20);

      screenGraphics.setClip(240 - this.alphaBar.getWidth(), 280, this.alphaBar.getWidth(), this.alphaBar.getHeight());
      drawRegion(this.alphaBar, 0, 0, this.alphaBar.getWidth(), this.alphaBar.getHeight(), 2, 240, 280, 24);

      // Special bars are scaled against Fighter.energyPerStock in the same way as the skill bars. The
      // left bar is drawn from x = 0 and the right bar ends at 170 + spBarWidth.
      fillWidth = Fighter.matchStats[6] * this.spBarWidth / Fighter.energyPerStock;
      int halfSpHeight = this.spBar.getHeight() >> 1;
      screenGraphics.setClip(0, 284, fillWidth, halfSpHeight);
      drawRegion(this.spBar, 0, halfSpHeight, this.spBar.getWidth(), halfSpHeight, 0, 0, 284, 0);

      screenGraphics.setClip(0, 284, spPos[0], halfSpHeight);
      drawRegion(this.spBar, 0, 0, this.spBar.getWidth(), halfSpHeight, 0, 0, 284, 0);

      if (spPos[0] < fillWidth) {
        spLeftTick = (short)(spLeftTick + 1);
        if (spLeftTick > 0) {
          spPos[0] = (short)(spPos[0] + 3);

          spLeftTick = 0;
        }
      } else {
        spPos[0] = (short)fillWidth;
        spLeftTick = 0;
      }

      // Status bit 64 blinks the full special bar on even frames.
      if ((Fighter.playerOne != null) && (Fighter.playerOne.hasStatus(64))) {
        if (worldTick % 2 == 0) {
          screenGraphics.setClip(0, 284, this.spBar.getWidth(), halfSpHeight);
          drawRegion(this.spBar, 0, halfSpHeight, this.spBar.getWidth(), halfSpHeight, 0, 0, 284, 0);
        }
      }

      fillWidth = Fighter.matchStats[7] * this.spBarWidth / Fighter.energyPerStock;
      int spRightBase = 170; int spRightClipX = 170 + (this.spBarWidth - fillWidth);

      screenGraphics.setClip(spRightClipX, 284, fillWidth, halfSpHeight);
      drawRegion(this.spBar, 0, halfSpHeight, this.spBar.getWidth(), halfSpHeight, 2, 170, 284, 0);

      fillWidth = Fighter.matchStats[7] * this.spBarWidth / Fighter.energyPerStock;
      int spTrailX = 170 + (this.spBarWidth - spPos[1]);
      int spTrailWidth = spPos[1];
      screenGraphics.setClip(spTrailX, 284, spTrailWidth, halfSpHeight);
      drawRegion(this.spBar, 0, 0, this.spBar.getWidth(), halfSpHeight, 2, spRightBase, 284, 0);

      if (spPos[1] < fillWidth) {
        spRightTick = (short)(spRightTick + 1);
        if (spRightTick > 0) {
          spPos[1] = (short)(spPos[1] + 3);

          spRightTick = 0;
        }
      } else {
        spPos[1] = (short)fillWidth;
        spRightTick = 0;
      }

      if ((Fighter.playerTwo != null) && (Fighter.playerTwo.hasStatus(64))) {
        if (worldTick % 2 == 0) {
          screenGraphics.setClip(170, 284, this.spBar.getWidth(), halfSpHeight);
          drawRegion(this.spBar, 0, halfSpHeight, this.spBar.getWidth(), halfSpHeight, 2, 170, 284, 0);
        }

      }

      // Resets the clip so the slot icons and numbers are not cut by the last bar clip.
      screenGraphics.setClip(0, 0, 240, 320);
      if (!hasStageFlag(8)) {
        // Right-side slots read roundWinIconX from index 2 onward but share slotY with the left. roundWinIconX
        // must therefore hold at least 2 + matchStats[16] entries.
        for (int slot = 0; slot < Fighter.matchStats[15]; slot++) {
          spriteSheets[16].paintFrame(0, 2, roundWinIconX[slot], slotY[slot], false, false);
        }
        for (int slot = 0; slot < Fighter.matchStats[16]; slot++)
          spriteSheets[16].paintFrame(0, 2, roundWinIconX[(slot + 2)], slotY[slot], false, false);
      }
      else {
        // With flag 8 set, one icon is drawn per stage, spaced by the gap between the first two
        // slot positions.
        for (int slot = 0; slot < Spawner.stageCount; slot++) {
          spriteSheets[16].paintFrame(0, 2, roundWinIconX[0] + slot * (roundWinIconX[1] - roundWinIconX[0]), slotY[0], false, false);
        }
      }

      Image leftNumImg;
      // skillStockChanged[0] and skillStockChanged[1] are consumed by one HUD frame and cleared here.
      if (skillStockChanged[0]) {
        leftNumImg = skillNumImg;
        skillStockChanged[0] = false;
      } else {
        leftNumImg = skillNumImg;
      }
      drawNumber(leftNumImg, Fighter.matchStats[4], 5, 257, 0, 0, screenGraphics);

      Image rightNumImg;
      if (skillStockChanged[1]) {
        rightNumImg = skillNumImg;
        skillStockChanged[1] = false;
      } else {
        rightNumImg = skillNumImg;
      }
      drawNumber(rightNumImg, Fighter.matchStats[5], 238, 257, 0, 1, screenGraphics);
    }

    hud.drawQueue(screenGraphics, 120, 303);

    // The combo counter and its label appear only from a streak of 2 upward.
    if (Fighter.matchStats[22] > 1) {
      drawNumber(this.comboDigitsImage, Fighter.matchStats[22], 10, 75, 0, 0, screenGraphics);

      screenGraphics.setClip(0, 0, 240, 320);
      spriteSheets[9].imageBank = sprites[9];
      spriteSheets[9].paintFrame(0, comboFrame, comboLabelX + 5, 70, false, false);

      // Each new hit steps the label frame 37 -> 38 -> 36 -> 37. A frame with no new hit shows 37.
      if (lastComboCount != Fighter.matchStats[22]) {
        if (comboFrame == 38)
          comboFrame = 36;
        else if (comboFrame != 36)
          comboFrame = 38;
        else
          comboFrame = 37;
      }
      else comboFrame = 37;

      lastComboCount = Fighter.matchStats[22];
    }

    hudPassActive = false;

    Fighter.drawCutInBanner(screenGraphics);
  }

  /**
   * Draws the face backdrop in two horizontal halves that open from the middle line. Each half
   * gets clip >> 1 rows, so clip is the total visible height. Strip width must be at least 2, or
   * the byte loop counter could never reach 241.
   */
  static void drawTiledBackdrop(Graphics gc, int x, int y, int clip) {
    int strip = heroFaceBack.getWidth();
    gc.setClip(0, y + (faceBackHeight >> 1) - (clip >> 1), 240, clip >> 1);
    // 240 / strip + 1 strips cover the full width even when it doesn't divide evenly. For example,
    // strip 50 gives 5 strips, which is 250 pixels.
    for (byte b = 0; b < 240 / strip + 1; b = (byte)(b + 1)) {
      drawRegion(heroFaceBack, 0, 0, strip, faceBackHeight >> 1, 0, 0 + b * strip, y, 0);
    }
    gc.setClip(0, y + (faceBackHeight >> 1), 240, clip >> 1);
    for (byte b = 0; b < 240 / strip + 1; b = (byte)(b + 1)) {
      drawRegion(heroFaceBack, 0, faceBackHeight >> 1, strip, faceBackHeight >> 1, 0, 0 + b * strip, y + (faceBackHeight >> 1), 0);
    }
  }

  private void drawResultPanel(Graphics gc)
  {
    spriteSheets[19].imageBank = sprites[19];
    spriteSheets[19].paintFrame(0, 6, 120, 176, false, false);

    drawGlyphGrid(screenFontTexts[23], gc, 120, 156, 320, textRowHeight, 2, 0);

    drawGlyphGrid(screenFontTexts[24], gc, 120, 182, 320, textRowHeight, 2, 0);

    drawBottomBar(0);
  }

  /**
   * Player data is saved before the buffers are reset and the stage switches.
   */
  private void resetStage()
  {
    modeIndex = 0;
    this.fromPauseMenu = false;
    this.inSubmenu = false;

    player.save();

    unloadLevel();
    setScreen(121);
  }

  /**
   * Title effect in two phases. Phase one plays logoAnim once through all its sequences, then
   * unloads it. Phase two loops logoLoopAnim and cycles the title strips until a key is pressed.
   */
  private void updateTitleScreen() {
    if (!this.phaseDone) {
      logoAnim.render(119, 159);
      if (logoAnim.sequenceIndex >= logoAnim.sequences.length) {
        this.phaseDone = true;
      }
    } else {
      if (logoAnim != null) {
        logoAnim.unload();

        logoAnim = null;
      }
      logoLoopAnim.render(119, 159);
      // A -1 entry skips drawing for that step. The first five entries use the 34-pixel-row strip
      // and the rest use the 95-pixel-row strip. For example, entry 2 reads from row offset 68 or
      // 190.
      if (titleLightRows[this.cycleIndex] != -1) {
        if (this.cycleIndex < 5) {
          drawStrip(this.titleLights[0], 39, 200, this.titleLights[0]
            .getWidth(), 34, 0, titleLightRows[this.cycleIndex] * 34);
        }
        else {
          drawStrip(this.titleLights[1], 145, 155, this.titleLights[1]
            .getWidth(), 95, 0, titleLightRows[this.cycleIndex] * 95);
        }
      }
      this.cycleIndex = ((this.cycleIndex + 1) % titleLightRows.length);
      // Jumping back to 0 at the last sequence keeps logoLoopAnim looping.
      if (logoLoopAnim.sequenceIndex == logoLoopAnim.sequences.length - 1) {
        logoLoopAnim.sequenceIndex = 0;
      }
      drawPressKey();
      if (hasKeyPressed()) {
        this.phaseDone = false;

        logoLoopAnim.unload();
        logoLoopAnim = null;

        // These images are released here, so this phase needs them loaded again before it can run
        // a second time.
        this.cursorImg = null;
        this.titleLights[0] = null;
        this.titleLights[1] = null;
        this.titleLights = null;

        this.cursorImg = loadImage("/selectEffect.img");
        startSlide(0);
        setScreen(7);
        panelDirection = 0;
        panelOffset = 79;
        playTrack(1, -1);
      }
    }
  }

  private void drawSkipLabel() { if (Fighter.dialogDone)
      screenGraphics.drawImage(skipImg, 240 - skipImg.getWidth() - 1, 320 - skipImg.getHeight() + 2, 20); }

  /**
   * Ends the current streak. Only a streak owned by player two adds to rivalStreakBonus, by the triangular
   * number of its length. For example, a streak of 4 adds 10.
   */
  static void resetCombo()
  {
    Fighter.matchStats[22] = 0;
    comboFrame = 36;
    if (comboState == 2) {
      rivalStreakBonus += (lastComboCount + 1) * lastComboCount / 2;
    }
    lastComboCount = 0;
    comboState = 0;
  }

  // comboState: 0 = no streak, 1 = player one's streak, 2 = player two's streak
  static void registerHit(Fighter fighter) {
    // The first hit starts a streak and counts it.
    if (comboState == 0) {
      Fighter.matchStats[22] += 1;
      if (fighter == Fighter.playerOne) {
        comboState = 1;
      }
      else {
        comboState = 2;
      }
    }
    else if (((comboState != 1) || (fighter != Fighter.playerOne)) && (
      (comboState != 2) || 
      (fighter != Fighter.playerTwo))) {
      // A hit that doesn't match the current owner only hands the streak to the fighter who landed
      // it.
      if (fighter == Fighter.playerOne) {
        comboState = 1;
      }
      else {
        comboState = 2;
      }
    }
    else {
      // A repeated hit from the owner extends the streak.
      Fighter.matchStats[22] += 1;
    }

    // maxCombo records only counts reached by player two's hits.
    if (fighter == Fighter.playerTwo)
      if (Fighter.matchStats[22] > maxCombo)
      {
        maxCombo = Fighter.matchStats[22];
      }
  }

  static void resetCounters()
  {
    rivalStreakBonus = 0;
    bonusB = 0;
    bonusC = 0;
  }
}
