public final class Fighter {
    static Fighter left;
    static Fighter right;
    private int gaugeMax = 50;
    int posX;
    int frameCount;
    private SpriteSheet animator;
    int state;
    private boolean grounded;
    private boolean dirty;
    boolean facingLeft;
    int animIndex;
    int posX2;
    int posY;
    int animId;
    int action;
    private int attrFlags;
    private int flashTimer;
    private int frameNumber;
    private int frameStep;
    boolean animDone;
    private int attackTimer;
    static byte mode;
    boolean active = false;
    int counter2;
    static boolean soundPlayed = false;
    static short[] bufferShorts = new short[4];
    private static short[] boundsBuffer = new short[4];
    private int animCounter;
    static boolean enabled = true;
    static int animTimer;
    private static boolean dead;
    static int cameraOffset;
    private static boolean ready;
    static boolean facingRight = true;
    /**
     * Slot use in this file: 0-3 start from setting 168; 4 and 5 are the left and right stock; 6
     * and 7 are the left and right energy; 8 is the round timer and 9 the anim step; 11 and 12 are
     * offsetY and playerY; 13 and 14 are the left and right meter, capped at baseHealth; 19-21
     * hold a pending effect, or -1 when there is none; 23 is the delay; 24 is the autoAdvance
     * flag. initStats allocates the array with 25 slots.
     */
    public static short[] screenBounds;
    static int cameraY;
    static int cameraX;
    static int baseHealth;
    static int leftBound;
    private static int baseDamage;
    private static int hitstunTime;
    private static int blockstunTime;
    private static int airTime;
    private static short[][] effectTable;
    private static short[][] spriteTable;
    static int fighterCount;
    private static short[] collisionA;
    private static short[] collisionB;
    private static short[][][] hitboxTable;
    private static short[][][] hurtboxTable;
    private static int currentLevel;
    private static short[][] moveTable;
    private static short[][][] attackTable;
    private static short[][] counterTable;
    private static short[][] comboTable;
    private static short[][] effectTriggers;
    private static short[][][][] animTable;
    private static int animTableIdx;
    private static short[] bonusValues;
    private static short[] aggression;
    private static short[][] damageScale;
    private static short[][] guardTable;
    private static boolean paused = false;
    private static short[][] chargeTable = null;
    private int savedX;
    private int savedY;
    private int controllerId;
    private int flags;
    static final int[] animFrames;
    private int statusFlags;
    private static short[][] animFrames2;
    private int frameStep2;
    private boolean canAct = true;
    byte dirFlag = 0;
    static int frameTotal;
    private static int aiFlags;
    private static short[] aimBox;
    private static boolean[] guardFlags;
    int laneId;
    private int deathState;
    private static boolean autoAdvance;
    private static short angleStep;
    private static boolean bannerFlagA;
    private static short bannerY;
    private static boolean bannerActive;
    private static short bannerFrame;
    private static short slideY;
    private static boolean bannerFlagB;
    private static short bannerYB;
    private static boolean bannerActiveB;
    private static short frameB;
    private static short shakeX;
    private static short shakeY;
    private static short blinkCountA;
    private static short blinkCountB;

    /**
     * Nothing happens when action is -1. Otherwise controllerId is reset to 2 and flags to 0, so
     * initPlayerOne or initPlayerTwo must run after this to keep controller 0 or 1.
     */
    public final void initByType() {
        if (this.action != -1) {
            // The image bank is assigned only when action indexes an existing sprite set;
            // otherwise the animator keeps its previous bank.
            if (this.action < GameCanvas.frameCount) {
                this.animator.imageBank = GameCanvas.sprites[this.action];
            }

            this.controllerId = 2;
            this.flags = 0;
            typeSwitch:
            switch (this.action) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (GameCanvas.animFrame2 == 0) {
                        this.animId = 12;
                        this.flags = 0;
                        this.frameStep2 = 0;
                        this.grounded = false;
                        this.canAct = true;
                        if (this.hasFlag(8388608)) {
                            if (this.action == 4) {
                                this.setFlags(196608);
                            }

                            this.animId = 15;
                        }
                        return;
                    }
                    break;
                case 6:
                case 7:
                case 14:
                case 15:
                case 18:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    // These types act only when animFrame2 is 0. A plain inner break, as for type
                    // 7 in a state other than 2 or type 23 in a state other than 0, falls through
                    // to the setFlags(131072) below. Type 18 leaves flags at 0.
                    if (GameCanvas.animFrame2 == 0) {
                        this.animId = 16;
                        switch (this.action) {
                            case 6:
                                switch (this.state) {
                                    case 0:
                                        this.deathState = 20;
                                        // 196608 is 131072 plus 65536, so the types that set
                                        // deathState set the same bit as the others plus one more.
                                        this.setFlags(196608);
                                        break;
                                    default:
                                        this.setFlags(131072);
                                        break;
                                }
                                break typeSwitch;
                            case 7:
                                if (this.state != 2) {
                                    break;
                                }
                                return;
                            case 14:
                                switch (this.state) {
                                    case 0:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        this.deathState = 3;
                                        this.setFlags(196608);
                                        break;
                                    default:
                                        this.setFlags(131072);
                                        break;
                                }
                                break typeSwitch;
                            case 15:
                                switch (this.state) {
                                    case 0:
                                        break;
                                    case 2:
                                        this.animId = 10;
                                        this.setFlags(131072);
                                        break;
                                    default:
                                        break typeSwitch;
                                }
                                this.setFlags(131072);
                                break typeSwitch;
                            case 18:
                                break typeSwitch;
                            case 20:
                            case 21:
                                this.setFlags(131072);
                                break typeSwitch;
                            case 22:
                                this.setFlags(131072);
                                break typeSwitch;
                            case 23:
                                if (this.state == 0) {
                                    this.deathState = 1;
                                    this.setFlags(196608);
                                    break typeSwitch;
                                }
                                break;
                            case 24:
                                if (this.state != 0 && this.state != 1) {
                                    if (this.state == 6) {
                                        this.deathState = 7;
                                        this.setFlags(196608);
                                        break typeSwitch;
                                    }

                                    this.deathState = 0;
                                    this.setFlags(196608);
                                    break typeSwitch;
                                }

                                this.setFlags(131072);
                                break typeSwitch;
                            default:
                                return;
                        }

                        this.setFlags(131072);
                        return;
                    }
                    break;
                case 8:
                    if (GameCanvas.animFrame2 == 0) {
                        this.animId = 11;
                        ready = false;
                        return;
                    }
                    break;
                case 9:
                    if (GameCanvas.animFrame2 == 0) {
                        this.attrFlags |= 16;
                        this.animId = 16;
                        return;
                    }
                    break;
                case 10:
                    if (GameCanvas.animFrame2 == 0) {
                        switch (this.state) {
                            case 8:
                                autoAdvance = true;
                                break;
                            case 11:
                                this.animId = 11;
                                break typeSwitch;
                            case 22:
                            case 23:
                                break typeSwitch;
                            default:
                                break;
                        }

                        this.animId = 16;
                        return;
                    }
                    break;
                case 12:
                    enabled = false;
                    this.animId = 16;
                    // The shift applies to the sum. Positions are in 1/256 units: offsetY 10 gives
                    // 130 << 8 = 33280, and 81920 is 320 << 8.
                    this.posX2 = 120 + GameCanvas.offsetY << 8;
                    this.posY = 81920;
                    animTimer = 0;
                    dead = false;
                    return;
                case 13:
                    return;
                case 17:
                    GameCanvas.ready = true;
                    // The fighter that held the camera before gets counter2 set to -1 as it is
                    // replaced.
                    if (GameCanvas.camera != null && GameCanvas.camera != this) {
                        GameCanvas.camera.counter2 = -1;
                    }

                    GameCanvas.scrollOffset3 = GameCanvas.findGroupIndex(this.frameCount);
                    GameCanvas.offsetX = this.frameCount;
                    GameCanvas.camera = this;
                    GameCanvas.selectedTarget = -1;
                    GameCanvas.gridValues[this.frameCount] |= 1024;
                    break;
                case 25:
                    if (GameCanvas.animFrame2 == 0) {
                        this.animId = 16;
                        return;
                    }
                    break;
                case 26:
                    return;
                default:
                    break;
            }
        }

    }

    /**
     * Even animTimer values slide cameraOffset right from minus the image width to 0. Odd values
     * slide it left from 240 until the image's right edge meets 240. The dead flag stays true
     * until the slide ends.
     */
    private void updateScroll() {
        switch (this.state) {
            case 0:
                if (this.animDone) {
                    this.setAnimation(1, true);
                    dead = true;
                    if (animTimer % 2 == 0) {
                        if (GameCanvas.hasFlag(4) && GameCanvas.animFrame2 != 0) {
                            cameraOffset = 0 - GameCanvas.frameImages[mode].getWidth();
                            return;
                        }

                        cameraOffset = 0 - GameCanvas.bgImage.getWidth();
                        return;
                    }

                    cameraOffset = 240;
                    return;
                }
                break;
            case 1:
                if (dead) {
                    if (animTimer % 2 == 0) {
                        cameraOffset += 40;
                        if (cameraOffset >= 0) {
                            cameraOffset = 0;
                            dead = false;
                        }
                    } else if (GameCanvas.hasFlag(4) && GameCanvas.animFrame2 != 0) {
                        // Example: width 200 goes 240, 200, 160, 120, 80, 40 and stops at 40,
                        // which is 240 - 200.
                        cameraOffset -= 40;
                        if (cameraOffset <= 240 - GameCanvas.frameImages[mode].getWidth()) {
                            cameraOffset = 240 - GameCanvas.frameImages[mode].getWidth();
                            dead = false;
                        }
                    } else {
                        cameraOffset -= 40;
                        if (cameraOffset <= 240 - GameCanvas.boxImage.getWidth()) {
                            cameraOffset = 240 - GameCanvas.boxImage.getWidth();
                            dead = false;
                        }
                    }
                }

                // Keys count only after the slide has finished. Each press advances cycle, and the
                // actor is deactivated once cycle reaches activeTab.
                if (!dead && (GameCanvas.isKeyDown(1048576) || GameCanvas.isKeyDown(512))) {
                    GameCanvas.cycle++;
                    if (GameCanvas.cycle >= GameCanvas.activeTab) {
                        enabled = true;
                        TrainingHint.frames = null;
                        GameCanvas.deactivateActor(this.posX);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * screenBounds must already be allocated by initStats; this method only writes into it. It
     * also allocates GameCanvas.flags, which consumeCharge and addProgress write to, so it must
     * run before either.
     */
    static void initState() {
        cameraY = GameCanvas.readSetting(168);
        // With flag 32 clear, the slot gets its default. With 32 and 64 both set, it takes the
        // carried GameCanvas value. With 32 set and 64 clear, the slot keeps what it already had.
        // Slots 4, 6 and 13 follow the same rule.
        if (!GameCanvas.hasFlag(32)) {
            screenBounds[0] = (short) cameraY;
        } else if (GameCanvas.hasFlag(64)) {
            screenBounds[0] = GameCanvas.bonusPoints;
        }

        screenBounds[1] = (short) cameraY;
        screenBounds[2] = (short) cameraY;
        screenBounds[3] = (short) cameraY;
        if (!GameCanvas.hasFlag(32)) {
            screenBounds[4] = 0;
        } else if (GameCanvas.hasFlag(64)) {
            screenBounds[4] = GameCanvas.rightBound;
        }

        if (!GameCanvas.hasFlag(32)) {
            screenBounds[6] = 0;
        } else if (GameCanvas.hasFlag(64)) {
            screenBounds[6] = GameCanvas.statB;
        }

        screenBounds[5] = 0;
        if (GameCanvas.hasFlag(4) && GameCanvas.enemyId == 4 && GameCanvas.animFrame2 == 0) {
            screenBounds[5] = 20;
        }

        screenBounds[7] = 0;
        screenBounds[8] = (short) baseDamage;
        screenBounds[9] = 10;
        screenBounds[11] = (short) GameCanvas.offsetY;
        screenBounds[12] = (short) GameCanvas.playerY;
        if (!GameCanvas.hasFlag(32)) {
            screenBounds[13] = (short) baseHealth;
        } else if (GameCanvas.hasFlag(64)) {
            screenBounds[13] = GameCanvas.bottomBound;
        }

        screenBounds[14] = (short) baseHealth;
        screenBounds[19] = -1;
        screenBounds[20] = -1;
        screenBounds[21] = -1;
        GameCanvas.roundTimer = baseDamage;
        GameCanvas.effectPending = false;
        paused = false;
        guardFlags = new boolean[2];
        autoAdvance = false;
        guardFlags[0] = true;
        guardFlags[1] = true;
        GameCanvas.resetCombo();
        GameCanvas.flags = new boolean[2];
        GameCanvas.paused = false;
        GameCanvas.inputFlags = new boolean[2];
        GameCanvas.cursorX = -1;
        angleStep = 1;
        bannerFlagA = false;
        bannerY = 0;
        bannerActive = false;
        bannerFrame = 0;
        slideY = 1;
        bannerFlagB = false;
        bannerYB = 0;
        bannerActiveB = false;
        frameB = 0;
        shakeX = 0;
        shakeY = 0;
        blinkCountA = 0;
        blinkCountB = 0;
    }

    /**
     * This reads spriteTable, which loadData loads last, so loadData must run first. Only row 1 of
     * effectTable is filled here; row 0 stays at zero.
     */
    static void initStats() {
        effectTable = new short[2][4];
        if (!GameCanvas.hasFlag(1)) {
            short deltaA = 0;
            short deltaB = 0;
            short deltaC = 0;
            if (GameCanvas.hasFlag(64)) {
                // Example: lastKey 10 shifts the first two values by +5 and the third by -5.
                deltaA = (short) (GameCanvas.lastKey >> 1);
                deltaB = (short) (GameCanvas.lastKey >> 1);
                deltaC = (short) (-(GameCanvas.lastKey >> 1));
            }

            effectTable[1][0] = (short) (spriteTable[0][0] + deltaA);
            effectTable[1][1] = (short) (spriteTable[0][1] + deltaB);
            effectTable[1][2] = (short) (spriteTable[0][2] + deltaC);
            effectTable[1][3] = spriteTable[0][3];
        }

        screenBounds = new short[25];
        GameCanvas.attackQueued = false;
        screenBounds[10] = 0;
        screenBounds[15] = 0;
        screenBounds[16] = 0;
        GameCanvas.comboCount = 0;
        GameCanvas.resetCounters();
    }

    /**
     * The live values are copied into screenBounds on every call, and the effect slots read -1
     * whenever no effect is pending.
     */
    static void updateStats() {
        screenBounds[11] = (short) GameCanvas.offsetY;
        screenBounds[12] = (short) GameCanvas.playerY;
        screenBounds[8] = (short) GameCanvas.roundTimer;
        screenBounds[9] = (short) GameCanvas.animStep;
        screenBounds[23] = (short) GameCanvas.delay;
        if (autoAdvance) {
            screenBounds[24] = 1;
        } else {
            screenBounds[24] = 0;
        }

        if (GameCanvas.effectPending) {
            screenBounds[19] = (short) GameCanvas.effectId;
            screenBounds[20] = (short) GameCanvas.cursorY;
            screenBounds[21] = (short) GameCanvas.counter;
        } else {
            screenBounds[19] = -1;
            screenBounds[20] = -1;
            screenBounds[21] = -1;
        }

    }

    static void loadData() {
        fighterCount = GameCanvas.readSetting(167);
        cameraY = GameCanvas.readSetting(168);
        cameraX = GameCanvas.readSetting(175);
        baseHealth = GameCanvas.readSetting(176);
        collisionA = GameCanvas.readShortArray(178);
        collisionB = GameCanvas.readShortArray(179);
        leftBound = GameCanvas.readSetting(180);
        // Example: a setting of 10 gives 120, which seeds both screenBounds[8] and roundTimer in
        // initState.
        baseDamage = GameCanvas.readSetting(181) * 12;
        hitstunTime = GameCanvas.readSetting(182);
        blockstunTime = GameCanvas.readSetting(183);
        airTime = GameCanvas.readSetting(184);
        hitboxTable = new short[fighterCount][][];
        hurtboxTable = new short[fighterCount][][];
        short[][] hitboxCounts = MathUtil.loadFrames(240, fighterCount);
        short[][] hurtboxCounts = MathUtil.loadFrames(246, fighterCount);
        // per-fighter blocks follow one another, each as long as its count entry
        int hitboxOffset = 252;

        // Example: counts 3 and 2 place fighter 0 at 252-254 and fighter 1 at 255-256.
        // hurtboxOffset repeats this layout from 372.
        for (int fighter = 0; fighter < fighterCount; ++fighter) {
            hitboxTable[fighter] = MathUtil.loadFrames(hitboxOffset, hitboxCounts[fighter][0]);
            hitboxOffset += hitboxCounts[fighter][0];
        }

        int hurtboxOffset = 372;

        for (int fighter = 0; fighter < fighterCount; ++fighter) {
            hurtboxTable[fighter] = MathUtil.loadFrames(hurtboxOffset, hurtboxCounts[fighter][0]);
            hurtboxOffset += hurtboxCounts[fighter][0];
        }

        animFrames2 = MathUtil.loadFrames(228, fighterCount);
        currentLevel = GameCanvas.readSetting(186);
        moveTable = MathUtil.loadFrames(234, fighterCount);
        attackTable = new short[2][][];
        attackTable[0] = MathUtil.loadFrames(486, fighterCount);
        attackTable[1] = MathUtil.loadFrames(492, fighterCount);
        counterTable = MathUtil.loadFrames(498, fighterCount);
        guardTable = MathUtil.loadFrames(462, fighterCount);
        // Two rows per fighter. Row action*2 holds (frameNumber, value) pairs for lookupDamage.
        // Row action*2+1 holds groups of four for lookupComboValue. Example: action 3 uses rows 6
        // and 7.
        damageScale = MathUtil.loadFrames(468, fighterCount << 1);
        short layerCount = GameCanvas.readSetting(199);
        GameCanvas.layerTiles = MathUtil.loadFrames(200, layerCount);
        GameCanvas.itemTables = MathUtil.loadFrames(214, layerCount);
        MathUtil.loadFrames(187, fighterCount << 1);
        chargeTable = MathUtil.loadFrames(504, fighterCount);
        bonusValues = GameCanvas.readShortArray(510);
        animTableIdx = GameCanvas.readSetting(511);
        effectTriggers = MathUtil.loadFrames(515, fighterCount << 1);
        aggression = new short[3];

        for (int level = 0; level < 3; ++level) {
            aggression[level] = GameCanvas.readSetting(level + 512);
        }

        // The anim blocks start right after the fighterCount*2 effectTriggers rows read from 515.
        // Each slot has one header whose value times 3 is its entry count. Example: fighterCount 2
        // starts at 519. A header of 2 loads 6 entries from 520, and the next header is at 526.
        int animOffset = 515 + (fighterCount << 1);
        animTable = new short[fighterCount][6][][];

        for (int fighter = 0; fighter < fighterCount; ++fighter) {
            for (int slot = 0; slot < 6; ++slot) {
                int entryCount = GameCanvas.readSetting(animOffset) * 3;
                animTable[fighter][slot] = MathUtil.loadFrames(animOffset + 1, entryCount);
                animOffset += entryCount + 1;
            }
        }

        GameCanvas.initPlayerTable();
        comboTable = MathUtil.loadFrames(480, fighterCount);
        spriteTable = MathUtil.loadFrames(169, fighterCount);
    }

    /**
     * Rows are triples of (state, animCounter, effect), and a null row means none. Only the first
     * match spawns an effect, once per call.
     */
    private void triggerEffect() {
        int type = this.action;
        short[] entries;
        if ((entries = comboTable[type]) == null) {
            return;
        }

        for (int i = 0; i < entries.length / 3; ++i) {
            if (entries[i * 3] == this.state && this.animCounter == entries[i * 3 + 1]) {
                create(10, entries[i * 3 + 2], this.posX2, this.posY, this.facingLeft);
                return;
            }
        }

    }

    /**
     * Scans (frameNumber, value) pairs, and the first match wins. The row length must be even, or
     * the last read runs past the end. Returns 0 while paused or when no pair matches.
     */
    private int lookupDamage() {
        if (GameCanvas.paused) {
            return 0;
        } else {
            int type = this.action;

            for (int i = 0; i < damageScale[type << 1].length; i += 2) {
                if (this.frameNumber == damageScale[type << 1][i]) {
                    return damageScale[type << 1][i + 1];
                }
            }

            return 0;
        }
    }

    /**
     * Each group of four is (tile index, state, frameStep, value). A group matches when the
     * owner's tileData entry at that index equals this action and state and frameStep agree. The
     * owner is left when laneId equals left.posX, otherwise right. The row length must be a
     * multiple of 4.
     */
    private int lookupComboValue() {
        if (GameCanvas.paused) {
            return 0;
        } else {
            int type = GameCanvas.actors2[this.laneId].action;

            for (int i = 0; i < damageScale[(type << 1) + 1].length; i += 4) {
                short tileIndex = damageScale[(type << 1) + 1][i];
                short wantedState = damageScale[(type << 1) + 1][i + 1];
                short wantedStep = damageScale[(type << 1) + 1][i + 2];
                short value = damageScale[(type << 1) + 1][i + 3];
                int ownerType;
                if (this.laneId == left.posX) {
                    ownerType = left.action;
                } else {
                    ownerType = right.action;
                }

                if (this.action == GameCanvas.tileData[ownerType][tileIndex] && wantedState == this.state && wantedStep == this.frameStep) {
                    return value;
                }
            }

            return 0;
        }
    }

    /**
     * The triple layout is the same as in triggerEffect. A match spawns its effect plus effect 4,
     * and no match spawns effect 3. All of them appear at aimBox, shifted into 1/256 units.
     */
    private void playSpecialHit() {
        int type = this.action;

        for (int i = 0; i < guardTable[type].length / 3; ++i) {
            short wantedState = guardTable[type][i * 3];
            short wantedCounter = guardTable[type][i * 3 + 1];
            short effect = guardTable[type][i * 3 + 2];
            if (this.state == wantedState && this.animCounter == wantedCounter) {
                create(10, effect, aimBox[0] << 8, aimBox[1] << 8, this.facingLeft);
                create(10, 4, aimBox[0] << 8, aimBox[1] << 8, this.facingLeft);
                return;
            }
        }

        create(10, 3, aimBox[0] << 8, aimBox[1] << 8, this.facingLeft);
    }

    /**
     * The hitbox table is consulted once, only while paused is set, and paused is cleared after
     * it. The hurtbox table runs second and writes the same GameCanvas fields, so a hurtbox match
     * overwrites a hitbox match from the same call.
     */
    private void updateEffects() {
        if (isPlayerKind(this.action)) {
            if (paused) {
                applyTable(hitboxTable);
                paused = false;
            }

            applyTable(hurtboxTable);
        }

    }

    /**
     * A row is a state followed by groups of four: animCounter, effectId, cursorY, counter.
     * Leftover elements short of a full group are ignored. Only the first matching group in the
     * first matching row is published, and the method returns at once.
     */
    private void applyTable(short[][][] table) {
        int act = this.action;

        for (int i = 0; i < table[act].length; i++) {
            if (table[act][i][0] == this.state) {
                for (int j = 0; j < (table[act][i].length - 1) / 4; j++) {
                    if (this.animCounter == table[act][i][1 + (j << 2)]) {
                        GameCanvas.effectPending = true;
                        GameCanvas.effectId = table[act][i][2 + (j << 2)];
                        GameCanvas.cursorY = table[act][i][3 + (j << 2)];
                        GameCanvas.counter = table[act][i][4 + (j << 2)];
                        return;
                    }
                }
            }
        }
    }

    static boolean isHitstun(Fighter fighter) {
        return fighter.state == 30;
    }

    static boolean isBlockstun(Fighter fighter) {
        return fighter.state == 31;
    }

    /**
     * Actions 1-5 share anim 61; every other action, including 0, uses 62.
     */
    static void setIdleAnim(Fighter fighter) {
        int anim = 62;
        if (fighter.action == 1) {
            anim = 61;
        } else if (fighter.action == 2) {
            anim = 61;
        } else if (fighter.action == 3) {
            anim = 61;
        } else if (fighter.action == 4) {
            anim = 61;
        } else if (fighter.action == 5) {
            anim = 61;
        }

        fighter.setAnimation(anim, true);
    }

    /**
     * Flag 2 or status 64 makes every move free. Otherwise the cost comes out of energy first. If
     * energy is short, one stock is broken and the remainder carries over. Example: leftBound 100,
     * energy 30, cost 50, stock 2 gives stock 1 and energy 80. A fighter that is neither left nor
     * right always gets false.
     */
    private boolean consumeEnergy(byte slot) {
        if (GameCanvas.hasFlag(2)) {
            return true;
        } else if (this.hasStatus(64)) {
            return true;
        } else {
            short cost = chargeTable[this.action][slot];
            short energy = screenBounds[6];
            short stock = screenBounds[4];
            if (this == left) {
                if (cost <= energy) {
                    screenBounds[6] -= cost;
                    return true;
                }

                if (stock > 0) {
                    --screenBounds[4];
                    screenBounds[6] = (short) (leftBound + energy - cost);
                    return true;
                }
            } else if (this == right) {
                short rightEnergy = screenBounds[7];
                short rightStock = screenBounds[5];
                if (cost <= rightEnergy) {
                    screenBounds[7] -= cost;
                    return true;
                }

                if (rightStock > 0) {
                    --screenBounds[5];
                    screenBounds[7] = (short) (leftBound + rightEnergy - cost);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Each action's animIndex values lie in a block of five starting at 40 + 5 * action. The slot
     * within the block differs between moves and actions. Actions outside 0-5 do nothing.
     */
    private void doPunch() {
        // Only a guarded left fighter pays. The energy is taken inside consumeEnergy before the
        // move starts. If it cannot be paid, the HUD message is queued and no move begins.
        if (isGuarded(this) && this == left && !this.consumeEnergy((byte) 0)) {
            GameCanvas.hud.enqueue((byte) 3, 6);
        } else {
            switch (this.action) {
                case 0:
                    this.animIndex = 40;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(64, true);
                    this.addProgress(blockstunTime);
                    break;
                case 1:
                    this.animIndex = 45;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(63, true);
                    this.addProgress(blockstunTime);
                    break;
                case 2:
                    this.animIndex = 50;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(63, true);
                    this.addProgress(blockstunTime);
                    break;
                case 3:
                    this.animIndex = 55;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(63, true);
                    this.addProgress(blockstunTime);
                    break;
                case 4:
                    this.animIndex = 60;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(63, true);
                    this.addProgress(blockstunTime);
                    break;
                case 5:
                    this.animIndex = 65;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(63, true);
                    this.addProgress(blockstunTime);
            }

        }
    }

    private void doKick() {
        if (isGuarded(this) && this == left && !this.consumeEnergy((byte) 1)) {
            GameCanvas.hud.enqueue((byte) 3, 6);
        } else {
            switch (this.action) {
                case 0:
                    // For actions 0 and 5 the kick starts only while guarded; the other actions
                    // kick either way.
                    if (isGuarded(this)) {
                        this.animIndex = 41;
                        this.setFlags(animFrames[this.animIndex]);
                        this.setAnimation(67, true);
                        this.addProgress(blockstunTime);
                    }
                    break;
                case 1:
                    this.animIndex = 46;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(64, true);
                    this.addProgress(blockstunTime);
                    break;
                case 2:
                    this.animIndex = 51;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(64, true);
                    this.addProgress(blockstunTime);
                    break;
                case 3:
                    this.animIndex = 56;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(65, true);
                    this.addProgress(blockstunTime);
                    break;
                case 4:
                    this.animIndex = 61;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(65, true);
                    this.addProgress(blockstunTime);
                    break;
                case 5:
                    if (isGuarded(this)) {
                        this.animIndex = 66;
                        this.setFlags(animFrames[this.animIndex]);
                        this.setAnimation(64, true);
                        this.addProgress(blockstunTime);
                    }
            }

        }
    }

    private void doSpecialA() {
        switch (this.action) {
            case 0:
                this.animIndex = 42;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(80, true);
                this.consumeCharge();
                break;
            case 1:
                this.animIndex = 47;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(69, true);
                this.consumeCharge();
                break;
            case 2:
                this.animIndex = 52;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(73, true);
                this.consumeCharge();
                break;
            case 3:
                this.animIndex = 57;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(77, true);
                this.consumeCharge();
                break;
            case 4:
                this.animIndex = 62;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(82, true);
                this.consumeCharge();
                break;
            case 5:
                this.animIndex = 67;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(67, true);
                this.consumeCharge();
        }

    }

    private void doSpecialB() {
        switch (this.action) {
            case 0:
                if (isGuarded(this)) {
                    this.animIndex = 44;
                    this.setFlags(animFrames[this.animIndex]);
                    this.setAnimation(77, true);
                    this.consumeCharge();
                }
                break;
            case 1:
                this.animIndex = 48;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(67, true);
                this.consumeCharge();
                break;
            case 2:
                this.animIndex = 53;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(71, true);
                this.consumeCharge();
                break;
            case 3:
                this.animIndex = 58;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(73, true);
                this.consumeCharge();
                break;
            case 4:
                this.animIndex = 64;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(74, true);
                this.consumeCharge();
                break;
            case 5:
                this.animIndex = 68;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(69, true);
                this.consumeCharge();
        }

    }

    private void doSpecialC() {
        switch (this.action) {
            case 0:
                this.animIndex = 43;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(69, true);
                // Only action 0 records the start position here.
                this.savedX = this.posX2;
                this.savedY = this.posY;
                this.consumeCharge();
                break;
            case 1:
                this.animIndex = 49;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(65, true);
                this.consumeCharge();
                break;
            case 2:
                this.animIndex = 54;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(66, true);
                this.consumeCharge();
                break;
            case 3:
                this.animIndex = 59;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(66, true);
                this.consumeCharge();
                break;
            case 4:
                this.animIndex = 63;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(67, true);
                this.consumeCharge();
                break;
            case 5:
                this.animIndex = 69;
                this.setFlags(animFrames[this.animIndex]);
                this.setAnimation(65, true);
                this.consumeCharge();
        }

    }

    final void initPlayerOne() {
        left = this;
        this.controllerId = 0;
        if (!GameCanvas.hasFlag(1)) {
            GameCanvas.updatePlayerLeft();
        } else {
            this.animIndex = 0;
        }

    }

    final void initPlayerTwo() {
        right = this;
        this.controllerId = 1;
        if (!GameCanvas.hasFlag(1)) {
            GameCanvas.updatePlayerRight();
        } else {
            this.animIndex = 0;
        }

        aiFlags = 0;
    }

    /**
     * This replaces the whole flag word; addFlags keeps the existing bits.
     */
    final void setFlags(int mask) {
        this.flags = 0;
        this.addFlags(mask);
    }

    private void addFlags(int mask) {
        this.flags |= mask;
    }

    final boolean hasFlag(int mask) {
        // Masks 256 and 16 read as unset while status bit 1 is on. Only those exact masks are
        // suppressed; a combined mask such as 272 still reads the raw bits.
        if ((mask != 256 && mask != 16) || !this.hasStatus(1)) {
            return (this.flags & mask) != 0;
        }
        return false;
    }

    private void clearFlags(int mask) {
        this.flags &= ~mask;
    }

    final void addStatus(int mask) {
        this.statusFlags |= mask;
    }

    final boolean hasStatus(int mask) {
        if ((this.statusFlags & mask) == 0) {
            return false;
        } else {
            return true;
        }
    }

    private void removeStatus(int mask) {
        this.statusFlags &= ~mask;
    }

    final void clearStatus() {
        this.statusFlags = 0;
    }

    private void applyPeriodicRegen() {
        // collisionA[0] is the period in frames and must not be 0, or the modulo throws.
        // collisionA[1] is the amount added each period.
        if (GameCanvas.frameSkip % collisionA[0] == 0) {
            this.addProgress(collisionA[1]);
        }

        if (this == left) {
            // Both period and amount must be non-zero, which also keeps the modulo from dividing
            // by zero. Example: period 30 and amount 2 add 2 every 30 frames.
            if (effectTable[0][2] != 0 && effectTable[0][3] != 0 && GameCanvas.frameSkip % effectTable[0][2] == 0) {
                this.addProgress(effectTable[0][3]);
            }
        } else if (effectTable[1][2] != 0 && effectTable[1][3] != 0 && GameCanvas.frameSkip % effectTable[1][2] == 0) {
            this.addProgress(effectTable[1][3]);
        }

    }

    private void regenMeter() {
        // The meter is capped at baseHealth. Slot 13 belongs to left, and any other fighter uses
        // 14.
        if (GameCanvas.frameSkip % collisionB[0] == 0) {
            int index;
            if (this == left) {
                index = 13;
            } else {
                index = 14;
            }

            screenBounds[index] += collisionB[1];
            if (screenBounds[index] > baseHealth) {
                screenBounds[index] = (short) baseHealth;
            }
        }

    }

    /**
     * Flag 2 allows everything. Flag 4 outside battle then refuses even with status 64. HUD
     * messages are queued only for the left fighter.
     */
    private boolean canUseSpecial() {
        if (GameCanvas.hasFlag(2)) {
            return true;
        } else if (GameCanvas.hasFlag(4) && !GameCanvas.inBattle) {
            if (this == left) {
                GameCanvas.hud.enqueue((byte) 3, 8);
            }

            return false;
        } else if (this.hasStatus(64)) {
            return true;
        } else if (this == left) {
            if (screenBounds[4] > 0) {
                return true;
            }
        } else if (this == right && screenBounds[5] > 0) {
            return true;
        }

        if (this == left) {
            GameCanvas.hud.enqueue((byte) 3, 6);
        }

        return false;
    }

    /**
     * The left side is exempt under status 64, but the right side always spends one stock. Both
     * sides clamp at 0 and mark their GameCanvas.flags entry.
     */
    private void consumeCharge() {
        if (GameCanvas.hasFlag(1)) {
            return;
        }

        if (this == left) {
            if (!this.hasStatus(64)) {
                --screenBounds[4];
                if (screenBounds[4] < 0) {
                    screenBounds[4] = 0;
                }
            }

            GameCanvas.flags[0] = true;
        } else if (this == right) {
            --screenBounds[5];
            GameCanvas.flags[1] = true;
            if (screenBounds[5] < 0) {
                screenBounds[5] = 0;
            }
        }

    }

    /**
     * Any fighter other than left updates slots 5 and 7, not only right. Energy grows only while
     * it is below leftBound and stock is below cameraX. Once energy reaches leftBound it becomes
     * one stock, if below the cap, and energy resets to 0, so the excess is lost. Example:
     * leftBound 100, energy 90, amount 25 gives 115, then stock +1 and energy 0. At the stock cap,
     * energy no longer grows.
     */
    private void addProgress(int amount) {
        if (this == left) {
            if (screenBounds[6] < leftBound && screenBounds[4] < cameraX) {
                screenBounds[6] += amount;
            }

            if (screenBounds[6] >= leftBound) {
                if (screenBounds[4] < cameraX) {
                    ++screenBounds[4];
                    GameCanvas.flags[0] = true;
                }

                screenBounds[6] = 0;
            }
        } else {
            if (screenBounds[7] < leftBound && screenBounds[5] < cameraX) {
                screenBounds[7] += amount;
            }

            if (screenBounds[7] >= leftBound) {
                if (screenBounds[5] < cameraX) {
                    ++screenBounds[5];
                    GameCanvas.flags[1] = true;
                }

                screenBounds[7] = 0;
            }
        }

    }

}
