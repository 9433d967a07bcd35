import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    private static StageData battleData;

    public static Effect[] items;
    private static Animation fontLarge;
    private static Animation fontSmall;
    static boolean ready;

    private static String[] labels;
    final static byte[][] tileData = {
            {14, 15, 10},
            {6, 10},
            {24, 10},
            {18, 10},
            {7, 10},
            {20, 21, 22, 23, 10}
    };
    static int frameCount;
    public static ImageBank[] sprites;
    public static ImageBank imageBank;
    static SpriteSheet[] actors;

    static byte[] rawBuffer;
    static int[] recordOffsets;
    static short[] indexTable;
    private static int cursorIndex;
    static Fighter[] actors2;
    // Actor pool: shortTable holds the next link, levelData the previous link
    static short[] shortTable;
    private static short[] levelData;
    static int activeHead;
    // Head of the free list of actor shells
    private static int frameIndex;

    private static short[] tileFlags;
    private static int checksum;
    private static int[] tileOffsets;
    private static int activeActorCount;
    private static int[] tileIds;
    private static int[] costTable;
    private static int[] tileFlags2;
    private static int[] intBuf;
    static int currentStage2 = 0;

    private static int groupCount;
    private static short[] groupIds;
    private static byte[] groupSizes;
    private static short[][] groupFrames;

    static byte[][][] mapData;
    static int scrollOffset3;
    static int listTail;
    static int levelStep;
    static int offsetX;
    static Fighter camera;
    private static boolean hasMessage;

    private static int lastSlotA, lastSlotB;
    private static int scrollX, scrollY;

    static int offsetY;
    static int playerY;

    private static short[] statusCounts = new short[4];
    private static int timerA;
    private static int timerB;
    private static boolean idleFlag = false;
    private static int recordCount;
    static int[] gridValues;
    static int bonusCount;
    private static short[] actorSlots;
    private static int slotCounter = 0;
    private static int selectedBank = -1;

    private static boolean pauseLatch = false;

    private static int rowIndex = 0, maxRows = 4;
    static int lastCounter;
    private static int scrollLimit;
    static int pendingSlot;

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
    private static Image skillNumImg;
    private Image numImgA;
    private Image numImgB;
    static Image bgImage;
    static Image boxImage;
    private static Image heroFaceBack;
    static short faceBackHeight;
    static Image[] frameImages;

    static short[][] comboTable = {
            {0, 54, 104, 0x44},
            {0, 52, 75, 0x44},
            {0, 28, 81, 0x44},
            {0, 21, 116, 0x44},
            {0, 26, 83, 0x44},
            {0, 34, 102, 0x44}
    };

    private static Image menuImg;
    private static Image imgNumbersA;
    private static Image imgPanel;
    private static Image imgStat;
    private static Image imgTime;
    private static Image imgIcon;
    private Image hpBack;
    private Image spBack;
    private Image skillBack;
    private Image alphaBar;
    private Image blackBar;
    private Image[] hpShan;
    private int hudX;
    private int hudY;
    private int hudWidth;
    private int hudHeight;

    static Image iconImage;
    static byte dialogText[][] = {
        {0, 0, 19, 10},
        {0, 10, 19, 8},
        {0, 18, 19, 7},
        {0, 25, 19, 3},
    };

    static boolean gameOver;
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
    private static byte[] actionTable = {
            0, 1, 2, 3, 4,
            (byte) -1, (byte) -1, (byte) -1,
            0, 1, 2, 1, 3, 4,
            (byte) -1, (byte) -1, (byte) -1, (byte) -1,
            (byte) -1, (byte) -1, (byte) -1, (byte) -1
    };

    private int imageCount;
    private Image[] sceneImages;
    static boolean flags[] = new boolean[2];
    static int roundTimer;
    private static short[] xOffsets = {13, 34, 212, 191,};

    private static short[] yOffsets = {58, 58, 58, 58};

    private static int rollCount;
    private static int bonusTimer, bonusTimerB;

    static int stageIndex;
    private static int bonusTotal, bonusA, bonusB, bonusC, bonusD;
    private static boolean autoBattle = false;
    static short bonusPoints;
    static short statB;
    static short rightBound;
    static short bottomBound;

    private boolean redrawPending;
    static boolean paused;

    static int cursorX;
    static boolean inputFlags[] = new boolean[2];

    static int effectId;
    static int cursorY;

    static int counter;
    static boolean effectPending;
    static boolean burst = false;

    static short[][] layerTiles = new short[0][];
    static short[][] itemTables = new short[0][];

    private static int sequenceIndex, stepIndex, repeatIndex;

    private static boolean stepDone = false;

    static byte cursorByte = 0;
    private static int cursorX2;

    static int delay;
    static boolean attackQueued = false;
    static boolean buttonPressed[] = new boolean[2];

    static int cursorStep = 0;
    private static short hitCount;
    private static short maxHitCount;
    static short comboCount;
    static boolean comboShown;
    static int comboTimer;
    private static Fighter targetFighter;
    private static int menuChoice;
    static short[][] spawnTable;
    static int animStep;
    private Element[] elements;
    private static int introTimer = 0;
    static int spawnIndex;
    static int frameSkip = 0;
    private static int returnStage;

    static Graphics graphics;
    private int lastGameStatus;
    private static int shakeFrames = 0;
    private boolean keyLocked;

    private static Fighter currentDialog = null;

    static byte activeTab = 0;
    static byte cycle = 0;

    private static byte currentStage = -1;
    private static int queuedTimer = 0;
    private static boolean timerQueued = false;
    private static int fadeLevel;
    private static int fadeStep;
    private Image titleImage;
    private int titleY;
    private Image pressKeyImage;
    private boolean blinkOn;
    private boolean titleShown;
    private static int baseSpeed = 0;
    private int selectX;
    private int selectY;
    private int selectWidth;
    private int selectHeight;
    private Image selectFrame;
    private static int storyPage;
    private static int storyLine;
    private static int storyTimer;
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
    private Image loseImage;
    private Image scoreImage;
    private Image rankImage;
    private Image starImage;

    private static byte[] animFrames = {
            0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 1, 1, 1, 1
    };

    private static int resultTimer;
    private Image continueImage;
    private boolean continueShown;
    private int continueCount;

    private static int[][] delayTable = {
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
    private static int holdFrames = 0;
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

    private int loadStep;
    private Image loadingImage;
    private Image loadingBarImage;
    private Image logoImage;
    private Image splashImage;
    private static int loadProgress;
    private Image mapImage;
    private Image mapIconImage;
    private Image mapCursorImage;
    private int mapX;
    private int mapY;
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

    private static int paletteIndex = 0;
    private int cardFrame;
    private static byte[][] cardFrames = {
            {0, 0, 1, 2, 2, 3},
            {4, 5, 6, 5},
            {7, 8, 9, 10, 11},
            {12, 12, 13, 14, 14, 13},
            {15, 16, 17, 16},
            {18, 19, 20, 19}
    };

    private static byte cardIndexA = 0;
    private static byte cardIndexB = 0;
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
    private static int columnStep = 17;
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

    private static short coinCount = 1;
    private boolean coinShown;
    private static short frameIndex2;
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

    static Image goldIcon = null;
    private int touchAlpha;
    static Image shadowImage;
    private static Vector textLines;

    private static int pendingKey;
    private static Font font = Font.getFont(0, 0, 8);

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
    private static byte[] checksumTable = {5, 5, 8, 1, 1, 1};
    private static int checksumValue;

    static int animFrame2;
    private static byte[] indexData;
    private static int indexCount;
    public static String[] labelTexts;
    private static short configTable[][];
    private static byte[] resourceFlags;
    private static byte resourceMode = 0;
    static boolean inBattle = true;

    static byte[][][] frameSets;
    static byte[][][] spriteData;
    static int endingScore = 0;

    private static DataInputStream resourceStream;
    private static int resourceIndex = -1;
    private static Player musicPlayer = null;

    private static String[] resourcePaths = {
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

    private byte[] cursorPath;
    private boolean[] soundLoaded;
    private static int soundIndex;
    private static int sceneId = 2;
    private static Player sfxPlayer;
    private int soundVolume;

    static {
        String[] bgPaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2", "/b3_1",
                "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
        byte[] levelFlags = {0, 0, 0, 2, 1, 1, 1, 2, 0, 2};
        byte[] tempBytes = {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1, 0};
        Font.getFont(0, 1, 16);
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
     * Looks up code only in the tileData rows whose index equals currentLevel or enemyId. A level
     * or enemy outside 0..5 adds no row. With the defaults (0 and 1) the rows are {14,15,10} and
     * {6,10}, so 10 gives true and 24 gives false.
     */
    private static boolean containsCode(int code) {
        int i;
        int i2 = 0;
        while (i2 < tileData.length) {
            if ((currentLevel == i2 || enemyId == i2)) {
                i = 0;
                while (i < tileData[i2].length) {
                    if (tileData[i2][i] == code) {
                        return true;
                    }
                    i++;
                }
            }
            i2++;
        }
        return false;
    }

    /**
     * Must run before resetActorList or resetGameState, since resetActorList calls reset() on
     * every shell and would fail on empty slots.
     */
    private static void initActorPool() {
        actors2 = new Fighter[MAX_ACTOR_COUNT];
        shortTable = new short[MAX_ACTOR_COUNT];
        levelData = new short[MAX_ACTOR_COUNT];
        tileFlags = new short[MAX_ACTOR_COUNT];
        tileOffsets = new int[MAX_ACTOR_COUNT];
        for (int i = 0; i < MAX_ACTOR_COUNT; i++) {
            actors2[i] = new Fighter();
        }
        resetActorList();
    }

    /**
     * Rebuilds the pool as a single free list 0→1→…→199 headed by frameIndex 0, with an empty
     * active list (activeHead -1). Every shell is reset here without release() being called on it.
     */
    private static void resetActorList() {
        activeActorCount = 0;
        int i = 0;
        while (i < MAX_ACTOR_COUNT) {
            shortTable[i] = (short) (i + 1);
            levelData[i] = (short) (i - 1);
            actors2[i].posX = -1;
            actors2[i].reset();
            // Seed id for actors activated without a record. It is always negative, so
            // deactivateActor can tell it from a record id: shell 0 gets -64 and shell 3 gets -67.
            tileOffsets[i] = -i - 64;
            i++;
        }
        levelData[0] = -1;
        shortTable[MAX_ACTOR_COUNT - 1] = -1;
        activeHead = -1;
        frameIndex = 0;
    }

    /**
     * i is a record id (an index into actorSlots) or negative for an actor without a record. When
     * actor is true, a record id that already owns a shell is accepted anyway, and its slot is
     * pointed at the new shell. The return is null when no shell is free, the id is refused or
     * load fails.
     */
    static Fighter activateActor(int i, boolean actor) {
        new StringBuffer().append("actor #").append(i).append(" has been already activated.").toString();
        short tail;
        tail = (short) frameIndex;
        // Free list is empty: all MAX_ACTOR_COUNT shells are active.
        if (tail < 0) {
            return null;
        }
        int tail2;
        tail2 = i;
        boolean canActivate;
        // A record id that already has a shell is refused unless actor is true. Negative ids are
        // always accepted.
        if (tail2 >= 0 && !actor && actorSlots[tail2] >= 0) {
            canActivate = false;
        } else {
            canActivate = true;
        }
        // load runs before any list is touched, so a refused or failed activation leaves both
        // lists and the count unchanged.
        if (canActivate && actors2[tail].load(tail, tail2)) {
            if (i >= 0) {
                actorSlots[i] = (short) tail;
            } else {
                // No record: take this shell's generated id and store it in frameCount, where
                // deactivateActor reads it back. It also goes into i, so updateAction below is
                // skipped for such actors.
                tail2 = tileOffsets[tail];
                actors2[tail].frameCount = tail2;
                i = tail2;
            }
            // tail is always the free-list head, so popping it means advancing the head and
            // clearing the new head's back link.
            frameIndex = shortTable[tail];
            if (frameIndex >= 0) {
                levelData[frameIndex] = -1;
            }
            // Push onto the front of the active list, so a walk from activeHead sees the newest
            // actor first.
            shortTable[tail] = (short) activeHead;
            if (activeHead >= 0) {
                levelData[activeHead] = (short) tail;
            }
            activeHead = tail;
            activeActorCount = activeActorCount + 1;
            new StringBuffer().append(" ++ _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(i).append(" : shellID = ").append(tail).append(", pos = (").append(actors2[tail].posX2 >> 8).append(", ").append(actors2[tail].posY >> 8).append(")").append(", class = ").append(i < 0 ? "unknown now" : new StringBuffer().append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](").append(0).append(")").toString()).toString();
            if (i >= 0) {
                actors2[tail].updateAction();
            }
            return actors2[tail];
        }
        return null;
    }

    /**
     * i is a shell index, not an actor id. If release() refuses, nothing changes and null is
     * returned. An index outside 0..MAX_ACTOR_COUNT-1 ends in the catch and also returns null.
     */
    static Fighter deactivateActor(int i) {
        int tail;
        try {
            if (!actors2[i].release()) {
                return null;
            }
            // Actor id of this shell's occupant. A negative value marks an actor without a record.
            tail = actors2[i].frameCount;
            // A record id frees its slot in actorSlots. Otherwise the shell's next generated id
            // moves down by 64, so shell 3 goes -67, -131, -195 on successive reuses.
            if (tail >= 0) {
                actorSlots[tail] = -1;
            } else {
                tileOffsets[i] -= 64;
            }
            // Unlink from the active list, moving activeHead when the shell has no predecessor.
            // Both neighbour links of i are read here, so this must stay ahead of the overwrites
            // below.
            if (levelData[i] >= 0) {
                shortTable[levelData[i]] = shortTable[i];
            } else {
                activeHead = shortTable[i];
            }
            if (shortTable[i] >= 0) {
                levelData[shortTable[i]] = levelData[i];
            }
            // Push onto the front of the free list, so the most recently released shell is the
            // next one activateActor hands out.
            levelData[i] = -1;
            shortTable[i] = (short) frameIndex;
            if (frameIndex >= 0) {
                levelData[frameIndex] = (short) i;
            }
            frameIndex = i;
            activeActorCount = activeActorCount - 1;
            new StringBuffer().append(" -- _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(tail).append(" : shellID = ").append(i).append(", pos = (").append(actors2[i].posX2 >> 8).append(", ").append(actors2[i].posY >> 8).append(")").append(", class = ").append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(").append(0).append(")").toString();
            return actors2[i];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first group, in order, whose first groupSizes[g] frame ids contain id, or -1
     * when none does.
     */
    static int findGroupIndex(int id) {
        int i;
        int i2 = 0;
        while (i2 < groupCount) {
            i = 0;
            while (i < groupSizes[i2]) {
                if (groupFrames[i2][i] == id) {
                    return i2;
                }
                i++;
            }
            i2++;
        }
        return -1;
    }

    private static void resetScroll() {
        scrollX = 0;
        scrollY = 0;
        lastSlotA = -1;
        lastSlotB = -1;
        offsetY = 0;
        playerY = 0;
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
        scrollOffset3 = -1;
        listTail = -1;
        offsetX = -1;
        camera = null;
        hasMessage = false;
        resetScroll();
        pauseLatch = false;
        statusCounts[0] = 0;
        statusCounts[1] = 0;
        statusCounts[2] = 0;
        statusCounts[3] = 0;
        // Runs after camera is dropped and the lists are rebuilt, so references released by the
        // reset can be collected here.
        System.gc();
    }

}
