/**
 * One fighter of the pair. playerOne and playerTwo are the two instances, and each update works
 * against the other one.
 */
public final class Fighter {
    static Fighter playerOne;
    static Fighter playerTwo;
    private int gaugeMax = 50;
    int targetX;
    int targetY;
    private int cooldown;
    private SpriteSheet animator;
    int state;
    /**
     * Holds a saved state that the frame sequence restores. Case 28 also stores the state here.
     */
    private int counter;
    private boolean grounded;
    private int delay;
    boolean facingLeft;
    int animIndex;
    /**
     * x in fixed point with 8 fractional bits. Shifting right by 8 gives pixels.
     */
    int posX2;
    /**
     * y in fixed point with 8 fractional bits. It grows downward, and 61440 (240 px) is the floor,
     * the largest value it can hold after each tick.
     */
    int posY;
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;
    int animId;
    int action;
    private int flags;
    private int flashTimer;
    private int attrFlags;
    private int frameNumber;
    boolean animDone;
    int frameCount;
    /**
     * Shared scratch box for both fighters. Entries 0 and 2 are the left and right x, and entry 1
     * is a y used as the spawn height.
     */
    static short[] bufferShorts = new short[4];
    private static short[] boundsBuffer = new short[4];
    private int dodgeTimer;
    static int animTimer;
    static int cameraOffset;
    static boolean animActive = true;
    public static short[] screenBounds;
    static int cameraY;
    static int cameraX;
    static int leftBound;
    static int baseX;
    private static int airTime;
    static int frameTotal;
    private static int groundedTicks;
    private static short[][] moveTable;
    static int fighterCount = 0;
    /**
     * Set on any registered hit. It is static, so it is shared by both fighters.
     */
    private static boolean hitRegistered = false;
    private int savedX;
    private int savedY;
    static final int[] animFrames;
    private static short[][] animFrames2;
    private int frameStep2;
    /**
     * Cleared when the airborne sequence starts and in case 11. Set again on landing.
     */
    private boolean canAct = true;
    byte dirFlag = 0;
    static int cooldownDefault;
    private static short[] aimBox;
    int health;
    private boolean stageFlag;

    // Per-tick update: drives the state machine of the current animation,
    // resolves hits against the opponent and applies movement.
    private void update() {
        // swap always ends up as the other fighter. The two halves of the first if mirror each
        // other, with player one using index 0 of the Game arrays and Game.lastCounter, and player
        // two using index 1 and Game.rightLimit.
        Fighter swap;
        if (this == playerOne) {
            // While paused, cursor 3 or 4 forces an idle fighter into 26 or 27. Once that
            // animation finishes, both input flags are set and the rest of the tick is skipped.
            if (Game.paused && Game.cursorX == 3) {
                if (animIndex == 0) {
                    animIndex = 26;
                    setFlags(animFrames[playerOne.animIndex]);
                    setAnimation(30, true);
                    flags |= 16;
                }
                if (animDone && animIndex == 26) {
                    Game.inputFlags[0] = true;
                    Game.inputFlags[1] = true;
                    return;
                }
            } else if (Game.paused && Game.cursorX == 4) {
                if (animIndex == 0) {
                    animIndex = 27;
                    setFlags(animFrames[animIndex]);
                    setAnimation(31, true);
                    flags |= 16;
                }
                if (animDone && animIndex == 27) {
                    Game.inputFlags[0] = true;
                    Game.inputFlags[1] = true;
                    return;
                }
            }
            if (Game.paused && Game.animStep == 10) {
                if (Game.cursorX == 0) {
                    if (animIndex == 26) {
                        Game.inputFlags[0] = true;
                    }
                } else if (Game.cursorX == 1) {
                    // A finished index 23 with an idle opponent, and no burst, sends only the
                    // opponent to 26. Two idle fighters are split, with the opponent going to 26
                    // and this one to 27.
                    if (animIndex == 23 && animDone && playerTwo.animIndex == 0 && !Game.burst) {
                        Game.inputFlags[0] = true;
                        playerTwo.animIndex = 26;
                        playerTwo.setFlags(animFrames[playerTwo.animIndex]);
                        playerTwo.setAnimation(30, true);
                        playerTwo.flags |= 16;
                    } else if (playerTwo.animIndex == 0 && animIndex == 0) {
                        Game.inputFlags[0] = true;
                        playerTwo.animIndex = 26;
                        playerTwo.setFlags(animFrames[playerTwo.animIndex]);
                        playerTwo.setAnimation(30, true);
                        playerTwo.flags |= 16;
                        animIndex = 27;
                        setFlags(animFrames[animIndex]);
                        setAnimation(31, true);
                        flags |= 16;
                    }
                } else if (Game.cursorX == 2 && animIndex == 27 && animDone) {
                    Game.inputFlags[0] = true;
                }
            }
            swap = playerTwo;
            // Index 39 bypasses the rest of the tick. There is no acceleration, floor clamp,
            // facing or hit check, only position plus velocity.
            if (animIndex == 39) {
                switch (action) {
                    case 0:
                        // Game.lastCounter is in pixels and is shifted into fixed point for the
                        // comparison, so 16 becomes 4096. Crossing it snaps posX2 to it, turns the
                        // fighter around and returns it to idle.
                        if (posX2 < Game.lastCounter << 8) {
                            posX2 = Game.lastCounter << 8;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                            facingLeft = !facingLeft;
                            playerOne.setAnimation(0, true);
                            Game.buttonPressed[0] = true;
                        }
                        break;
                    case 1:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            Game.buttonPressed[0] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    case 2:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            Game.buttonPressed[0] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    case 3:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            Game.buttonPressed[0] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    case 4:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            Game.buttonPressed[0] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    case 5:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            Game.buttonPressed[0] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    default:
                        break;
                }
                posX2 += velX;
                posY += velY;
                return;
            }
        } else {
            if (Game.paused && Game.animStep == 10) {
                if (Game.cursorX == 1) {
                    if (animIndex == 26) {
                        Game.inputFlags[1] = true;
                    }
                } else if (Game.cursorX == 0) {
                    if (animIndex == 23 && animDone && playerOne.animIndex == 0 && !Game.burst) {
                        Game.inputFlags[1] = true;
                        playerOne.animIndex = 26;
                        playerOne.setFlags(animFrames[playerOne.animIndex]);
                        playerOne.setAnimation(30, true);
                        playerOne.flags |= 16;
                    } else if (playerOne.animIndex == 0 && animIndex == 0) {
                        Game.inputFlags[1] = true;
                        playerOne.animIndex = 26;
                        playerOne.setFlags(animFrames[playerOne.animIndex]);
                        playerOne.setAnimation(30, true);
                        playerOne.flags |= 16;
                        animIndex = 27;
                        setFlags(animFrames[animIndex]);
                        setAnimation(31, true);
                        flags |= 16;
                    }
                } else if (Game.cursorX == 2 && animIndex == 27 && animDone) {
                    Game.inputFlags[1] = true;
                }
            }
            swap = playerOne;
            if (animIndex == 39) {
                switch (action) {
                    case 0:
                        // Mirror of player one's edge, using Game.rightLimit and checking for a
                        // position greater than it.
                        if (posX2 > Game.rightLimit << 8) {
                            posX2 = Game.rightLimit << 8;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                            facingLeft = !facingLeft;
                            playerTwo.setAnimation(0, true);
                            Game.buttonPressed[1] = true;
                        }
                        break;
                    case 1:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            Game.buttonPressed[1] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    case 2:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            Game.buttonPressed[1] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    case 3:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            Game.buttonPressed[1] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    case 4:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            Game.buttonPressed[1] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    case 5:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            Game.buttonPressed[1] = true;
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                        }
                        break;
                    default:
                        break;
                }
                posX2 += velX;
                posY += velY;
                return;
            }
        }
        // Everything below, including movement and hit checks, runs only when Game.animStep is 10.
        // The paused handling above still runs on other steps.
        if (Game.animStep != 10) {
            return;
        }

        regenMeter();
        applyPeriodicRegen();

        updateAi(swap);

        // While Game flag 1 is set, no action is planned, though the AI update above still runs.
        if (!Game.hasFlag(1)) {
            planAction();
        }

        // delay counts the ticks since case 28 set grounded. grounded clears once delay reaches
        // groundedTicks, so a groundedTicks of 0 or 1 clears it on the first tick.
        if (grounded) {
            delay++;
            if (delay >= groundedTicks) {
                grounded = false;
            }
        }

        switch (animIndex) {
            case 0:
            case 13:
            case 36:
                if (Game.cursorX == 2) {
                    animIndex = 27;
                    setFlags(animFrames[animIndex]);
                    setAnimation(31, true);
                    flags |= 16;
                }
                // Held directions win over taps. Then come 4/256, 8/1024, 1/64, 128, 32 and
                // 512/1048576. Buttons are checked only when none of those is active.
                if (!Game.isHeld(this, 8) && !Game.isHeld(this, 1024)) {
                    if (!Game.isHeld(this, 4) && !Game.isHeld(this, 256)) {
                        if (!Game.isPressed(this, 4) && !Game.isReleased(this, 4) && !Game.isPressed(this, 256) && !Game.isReleased(this, 256)) {
                            if (!Game.isPressed(this, 8) && !Game.isReleased(this, 8) && !Game.isPressed(this, 1024) && !Game.isReleased(this, 1024)) {
                                if (!Game.isPressed(this, 1) && !Game.isPressed(this, 64) && !Game.isReleased(this, 1) && !Game.isReleased(this, 64)) {
                                    if (!Game.isPressed(this, 128) && !Game.isReleased(this, 128)) {
                                        if (!Game.isPressed(this, 32) && !Game.isReleased(this, 32)) {
                                            if (!Game.isPressed(this, 512) && !Game.isPressed(this, 1048576)) {
                                                if (Game.isPressed(this, 4096)) {
                                                    // A press of 4096 leaves the fighter as it is for
                                                    // this tick.
                                                    break;
                                                }
                                                if (Game.isPressed(this, 2048)) {
                                                    doPunch();
                                                } else if (Game.isPressed(this, 8192)) {
                                                    doKick();
                                                } else if (Game.isPressed(this, 16384)) {
                                                    // If the skill is not ready, the break also skips
                                                    // the return from 13 or 36 to idle and the airborne
                                                    // check after the switch.
                                                    if (!isSkillReady()) {
                                                        break;
                                                    }
                                                    doSpecialA();
                                                } else if (Game.isPressed(this, 16)) {
                                                    if (!isSkillReady()) {
                                                        break;
                                                    }
                                                    doSpecialC();
                                                } else if (Game.isPressed(this, 32768)) {
                                                    if (!isSkillReady()) {
                                                        break;
                                                    }
                                                    doSpecialB();
                                                } else if (animIndex == 13 || animIndex == 36) {
                                                    animIndex = 0;
                                                    setFlags(animFrames[animIndex]);
                                                    setAnimation(0, false);
                                                }
                                            } else {
                                                resetIdle();
                                            }
                                        } else {
                                            if (!facingLeft) {
                                                animIndex = 5;
                                            } else {
                                                animIndex = 4;
                                            }
                                            setFlags(animFrames[animIndex]);
                                            setAnimation(3, true);
                                        }
                                    } else {
                                        // Bits 128 and 32 pick opposite indices for the same
                                        // facing. With facingLeft, 128 gives 5 and 32 gives 4.
                                        if (facingLeft) {
                                            animIndex = 5;
                                        } else {
                                            animIndex = 4;
                                        }
                                        setFlags(animFrames[animIndex]);
                                        setAnimation(3, true);
                                    }
                                } else {
                                    animIndex = 3;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(3, true);
                                }
                            } else if (facingLeft) {
                                // In the index 2 direction, a near threat alone turns the move
                                // into 13. In the index 1 direction, isSpecialTarget must also
                                // hold.
                                if (hasThreatNear(swap)) {
                                    animIndex = 13;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(9, false);
                                } else {
                                    animIndex = 2;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(2, true);
                                }
                            } else if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                                animIndex = 13;
                                setFlags(animFrames[animIndex]);
                                setAnimation(9, false);
                            } else {
                                animIndex = 1;
                                setFlags(animFrames[animIndex]);
                                setAnimation(1, true);
                            }
                        } else if (!facingLeft) {
                            if (hasThreatNear(swap)) {
                                animIndex = 13;
                                setFlags(animFrames[animIndex]);
                                setAnimation(9, false);
                            } else {
                                animIndex = 2;
                                setFlags(animFrames[animIndex]);
                                setAnimation(2, true);
                            }
                        } else if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                            animIndex = 13;
                            setFlags(animFrames[animIndex]);
                            setAnimation(9, false);
                        } else {
                            animIndex = 1;
                            setFlags(animFrames[animIndex]);
                            setAnimation(1, true);
                        }
                    } else {
                        if (!facingLeft) {
                            animIndex = 17;
                            setFlags(animFrames[animIndex]);
                            setAnimation(14, true);
                        } else {
                            animIndex = 16;
                            setFlags(animFrames[animIndex]);
                            setAnimation(13, true);
                        }
                        // The last argument of create is inverted between the held 8/1024 and
                        // 4/256 paths, as is the choice between 16 and 17.
                        create(10, 12, posX2, posY, true);
                    }
                } else {
                    if (!facingLeft) {
                        animIndex = 16;
                        setFlags(animFrames[animIndex]);
                        setAnimation(13, true);
                    } else {
                        animIndex = 17;
                        setFlags(animFrames[animIndex]);
                        setAnimation(14, true);
                    }
                    create(10, 12, posX2, posY, false);
                }
                // An idle fighter above the floor drops into 9 without setFlags being called, so
                // the flags from animFrames[0] stay in place.
                if (animIndex == 0 && posY < 61440) {
                    animIndex = 9;
                    setAnimation(7, true);
                }
                break;

            case 1:
            {
                // Cases 1 and 2 run the same priority as idle, but on presses only. When no
                // direction is active they fall back to 0.
                if (!Game.isPressed(this, 1) && !Game.isPressed(this, 64)) {
                    if (Game.isPressed(this, 128)) {
                        if (facingLeft) {
                            animIndex = 5;
                        } else {
                            animIndex = 4;
                        }
                        setFlags(animFrames[animIndex]);
                        setAnimation(3, true);
                        break;
                    }
                    if (Game.isPressed(this, 32)) {
                        if (!facingLeft) {
                            animIndex = 5;
                        } else {
                            animIndex = 4;
                        }
                        setFlags(animFrames[animIndex]);
                        setAnimation(3, true);
                        break;
                    }
                    if (!Game.isPressed(this, 512) && !Game.isPressed(this, 1048576)) {
                        if (!Game.isPressed(this, 4096)) {
                            if (Game.isPressed(this, 2048)) {
                                doPunch();
                                break;
                            }
                            if (Game.isPressed(this, 8192)) {
                                doKick();
                                break;
                            }
                            if (Game.isPressed(this, 16384)) {
                                if (isSkillReady()) {
                                    doSpecialA();
                                }
                                break;
                            }
                            if (Game.isPressed(this, 16)) {
                                if (isSkillReady()) {
                                    doSpecialC();
                                }
                                break;
                            }
                            if (Game.isPressed(this, 32768)) {
                                if (isSkillReady()) {
                                    doSpecialB();
                                }
                                break;
                            }
                            if (!Game.isPressed(this, 4) && !Game.isReleased(this, 4) && !Game.isPressed(this, 256) && !Game.isReleased(this, 256)) {
                                if (!Game.isPressed(this, 8) && !Game.isReleased(this, 8) && !Game.isPressed(this, 1024) && !Game.isReleased(this, 1024)) {
                                    animIndex = 0;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(0, true);
                                    break;
                                }
                                if (facingLeft) {
                                    if (hasThreatNear(swap)) {
                                        animIndex = 13;
                                        setFlags(animFrames[animIndex]);
                                        setAnimation(9, false);
                                        break;
                                    }
                                    animIndex = 2;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(2, false);
                                    break;
                                }
                                if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                                    animIndex = 13;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(9, false);
                                    break;
                                }
                                animIndex = 1;
                                setFlags(animFrames[animIndex]);
                                setAnimation(1, false);
                                break;
                            }
                            if (!facingLeft) {
                                if (hasThreatNear(swap)) {
                                    animIndex = 13;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(9, false);
                                    break;
                                }
                                animIndex = 2;
                                setFlags(animFrames[animIndex]);
                                setAnimation(2, false);
                                break;
                            }
                            if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                                animIndex = 13;
                                setFlags(animFrames[animIndex]);
                                setAnimation(9, false);
                                break;
                            }
                            animIndex = 1;
                            setFlags(animFrames[animIndex]);
                            setAnimation(1, false);
                        }
                        break;
                    }
                    resetIdle();
                    break;
                }
                boolean be = facingLeft;
                animIndex = 4;
                setFlags(animFrames[animIndex]);
                setAnimation(3, true);
                setAnimation(3, true);
                break;
            }

            case 2:
            {
                if (!Game.isPressed(this, 1) && !Game.isPressed(this, 64)) {
                    if (Game.isPressed(this, 128)) {
                        if (facingLeft) {
                            animIndex = 5;
                        } else {
                            animIndex = 4;
                        }
                        setFlags(animFrames[animIndex]);
                        setAnimation(3, true);
                        break;
                    }
                    if (Game.isPressed(this, 32)) {
                        if (!facingLeft) {
                            animIndex = 5;
                        } else {
                            animIndex = 4;
                        }
                        setFlags(animFrames[animIndex]);
                        setAnimation(3, true);
                        break;
                    }
                    if (!Game.isPressed(this, 512) && !Game.isPressed(this, 1048576)) {
                        if (!Game.isPressed(this, 4096)) {
                            if (Game.isPressed(this, 2048)) {
                                doPunch();
                                break;
                            }
                            if (Game.isPressed(this, 8192)) {
                                doKick();
                                break;
                            }
                            if (Game.isPressed(this, 16384)) {
                                if (isSkillReady()) {
                                    doSpecialA();
                                }
                                break;
                            }
                            if (Game.isPressed(this, 16)) {
                                if (isSkillReady()) {
                                    doSpecialC();
                                }
                                break;
                            }
                            if (Game.isPressed(this, 32768)) {
                                if (isSkillReady()) {
                                    doSpecialB();
                                }
                                break;
                            }
                            if (!Game.isPressed(this, 4) && !Game.isReleased(this, 4) && !Game.isPressed(this, 256) && !Game.isReleased(this, 256)) {
                                if (!Game.isPressed(this, 8) && !Game.isReleased(this, 8) && !Game.isPressed(this, 1024) && !Game.isReleased(this, 1024)) {
                                    animIndex = 0;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(0, true);
                                    break;
                                }
                                if (facingLeft) {
                                    if (hasThreatNear(swap)) {
                                        animIndex = 13;
                                        setFlags(animFrames[animIndex]);
                                        setAnimation(9, false);
                                        break;
                                    }
                                    animIndex = 2;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(2, false);
                                    break;
                                }
                                if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                                    animIndex = 13;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(9, false);
                                    break;
                                }
                                animIndex = 1;
                                setFlags(animFrames[animIndex]);
                                setAnimation(1, false);
                                break;
                            }
                            if (!facingLeft) {
                                if (hasThreatNear(swap)) {
                                    animIndex = 13;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(9, false);
                                    break;
                                }
                                animIndex = 2;
                                setFlags(animFrames[animIndex]);
                                setAnimation(2, false);
                                break;
                            }
                            if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                                animIndex = 13;
                                setFlags(animFrames[animIndex]);
                                setAnimation(9, false);
                                break;
                            }
                            animIndex = 1;
                            setFlags(animFrames[animIndex]);
                            setAnimation(1, false);
                        }
                        break;
                    }
                    resetIdle();
                    break;
                }
                boolean be = facingLeft;
                animIndex = 5;
                setFlags(animFrames[animIndex]);
                setAnimation(3, true);
                break;
            }

            case 3:
                if (animDone) {
                    animIndex = 6;
                    // Indices 3, 4 and 5 all go on to 6 with flag 64. Index 5 passes the inverted
                    // facing to create.
                    addFlags(64);
                    setAnimation(4, true);
                    create(10, 10, posX2, posY, facingLeft);
                }
                break;
            case 4:
                if (animDone) {
                    animIndex = 6;
                    addFlags(64);
                    setAnimation(4, true);
                    create(10, 10, posX2, posY, facingLeft);
                }
                break;
            case 5:
                if (animDone) {
                    animIndex = 6;
                    addFlags(64);
                    setAnimation(4, true);
                    create(10, 10, posX2, posY, !facingLeft);
                }
                break;
            case 6:
                if (animDone) {
                    animIndex = 7;
                    setAnimation(5, true);
                }
                break;
            case 7:
                if (animDone) {
                    animIndex = 8;
                    setAnimation(6, true);
                }
                break;
            case 8:
                if (animDone) {
                    animIndex = 9;
                    setAnimation(7, true);
                }
                break;
            case 9:
                // Index 9 ends only on exact floor contact, which the clamp at the end of the tick
                // guarantees.
                if (posY == 61440) {
                    animIndex = 10;
                    clearFlags(64);
                    setAnimation(8, true);
                }
                break;
            case 10:
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                    create(10, 9, posX2, posY, facingLeft);
                }
                break;
            case 11:
                switch (action) {
                    case 5:
                        if (animDone) {
                            canAct = false;
                            animIndex = 8;
                            setFlags(animFrames[animIndex]);
                            setAnimation(6, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                if (animDone) {
                    animIndex = 15;
                    setFlags(animFrames[animIndex]);
                    setAnimation(11, true);
                }
                break;
            case 15:
                if (posY == 61440) {
                    animIndex = 10;
                    setFlags(animFrames[animIndex]);
                    setAnimation(8, true);
                }
                break;
            case 16:
            case 17:
                if (!Game.isPressed(this, 512) && !Game.isPressed(this, 1048576)) {
                    // 65 is the mask 64 | 1.
                    if (Game.isPressed(this, 65)) {
                        if (animIndex == 17) {
                            if (facingLeft) {
                                animIndex = 5;
                            } else {
                                animIndex = 5;
                            }
                        } else {
                            boolean be = facingLeft;
                            animIndex = 4;
                        }
                        setFlags(animFrames[animIndex]);
                        setAnimation(3, true);
                    }
                } else {
                    resetIdle();
                }
                // This is checked after the input above, so a finished animation overrides an
                // input-chosen index in the same tick.
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 18:
                if (animDone) {
                    // posY >> 8 is pixels. A posY of 40960 gives 160, so the fighter goes to 37.
                    // Both 37 and 35 end up in 19.
                    if (posY >> 8 < 200) {
                        animIndex = 37;
                        setFlags(animFrames[animIndex]);
                        setAnimation(21, true);
                        break;
                    }
                    animIndex = 35;
                    setFlags(animFrames[animIndex]);
                    setAnimation(19, true);
                }
                break;
            case 19:
                if (posY == 61440) {
                    animIndex = 20;
                    setFlags(animFrames[animIndex]);
                    setAnimation(22, true);
                    create(10, 9, posX2, posY, facingLeft);
                }
                break;
            case 20:
                if (animDone) {
                    int sideID;
                    if (this == playerOne) {
                        sideID = 0;
                    } else {
                        sideID = 1;
                    }
                    // This branch is taken only while paused and when this side's screenBounds
                    // entry is 0 or less. Index 0 belongs to player one and index 1 to player two.
                    if (Game.paused && screenBounds[sideID] <= 0) {
                        if (this == playerOne) {
                            // Player one tries every equipped slot in turn and consumes each one
                            // for which Inventory.useScroll returns true.
                            for (byte slowMotion = 0; slowMotion < Game.player.equipped.length; slowMotion++) {
                                if (Inventory.useScroll(this, Game.player.getEquipped(slowMotion))) {
                                    Game.player.consumeEquipped(slowMotion);
                                }
                            }
                        }
                        // Status 2 is removed after use, so this branch runs at most once per
                        // grant. Player two decrements entry 15 and writes cameraY into entry 1.
                        // Player one decrements entry 16 and writes into entry 0. The opponent is
                        // put into index 18.
                        if (hasStatus(2)) {
                            if (this == playerTwo) {
                                animIndex = 71;
                                setFlags(animFrames[animIndex]);
                                setAnimation(0, true);
                                Game.cursorX = -1;
                                screenBounds[15]--;
                                screenBounds[1] = (short) cameraY;
                            } else {
                                animIndex = 71;
                                setFlags(animFrames[animIndex]);
                                setAnimation(0, true);
                                Game.cursorX = -1;
                                screenBounds[16]--;
                                screenBounds[0] = (short) cameraY;
                            }
                            swap.animIndex = 18;
                            swap.setFlags(animFrames[swap.animIndex]);
                            swap.setAnimation(18, true);
                            removeStatus(2);
                            break;
                        }
                        if (hasStatus(256)) {
                            // interact is called on the opponent with this fighter as argument,
                            // both here and below.
                            swap.interact(this);
                            break;
                        }
                        animIndex = 23;
                        setFlags(animFrames[animIndex]);
                        setAnimation(26, true);
                        break;
                    }
                    if (hasStatus(256)) {
                        swap.interact(this);
                        break;
                    }
                    // Outside the paused branch, status 16 retreats and every other path goes to
                    // 36. Both reset the combo, as does the status 16 path.
                    if (hasStatus(16)) {
                        startRetreat();
                        Game.resetCombo();
                        break;
                    }
                    animIndex = 36;
                    setFlags(animFrames[animIndex]);
                    setAnimation(27, true);
                    Game.resetCombo();
                }
                break;
            case 21:
            case 22:
                if (animDone) {
                    // The state is stepped by one each time an animation finishes, until 16, after
                    // which the fighter returns to idle. Cases 40, 41, 48 and the like follow the
                    // same pattern with their own last state.
                    if (state < 16) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                    Game.resetCombo();
                }
                break;
            case 24:
                // The fighter stays in 24 while isReleased(512) holds and 1048576 is not pressed.
                if (Game.isReleased(this, 512) && !Game.isPressed(this, 1048576)) {
                    break;
                }
                animIndex = 0;
                setFlags(animFrames[animIndex]);
                setAnimation(0, true);
                break;
            case 25:
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 28:
                if (animDone) {
                    if (hasFlag(1024)) {
                        delay = 0;
                        if (action == 1) {
                            addFlags(4096);
                        }
                        // After contact, grounded is left false for action 0 in state 61 and for
                        // other actions in state 60. Otherwise it is set with delay 0, so it lasts
                        // groundedTicks ticks.
                        if (action == 0 && state == 61) {
                            grounded = false;
                        } else if (action != 0 && state == 60) {
                            grounded = false;
                        } else {
                            grounded = true;
                        }
                        // counter is also the field the airborne frame sequence restores state
                        // from.
                        counter = state;
                        if (!Game.isPressed(this, 4) && !Game.isReleased(this, 4) && !Game.isPressed(this, 256) && !Game.isReleased(this, 256)) {
                            if (!Game.isPressed(this, 8) && !Game.isReleased(this, 8) && !Game.isPressed(this, 1024) && !Game.isReleased(this, 1024)) {
                                animIndex = 0;
                                setFlags(animFrames[animIndex]);
                                setAnimation(0, true);
                            } else if (facingLeft) {
                                if (hasThreatNear(swap)) {
                                    animIndex = 13;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(9, false);
                                } else {
                                    animIndex = 2;
                                    setFlags(animFrames[animIndex]);
                                    setAnimation(2, true);
                                }
                            } else if (hasThreatNear(swap)) {
                                animIndex = 13;
                                setFlags(animFrames[animIndex]);
                                setAnimation(9, false);
                            } else {
                                animIndex = 1;
                                setFlags(animFrames[animIndex]);
                                setAnimation(1, true);
                            }
                        } else if (!facingLeft) {
                            if (hasThreatNear(swap)) {
                                animIndex = 13;
                                setFlags(animFrames[animIndex]);
                                setAnimation(9, false);
                            } else {
                                animIndex = 2;
                                setFlags(animFrames[animIndex]);
                                setAnimation(2, true);
                            }
                        } else if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                            animIndex = 13;
                            setFlags(animFrames[animIndex]);
                            setAnimation(9, false);
                        } else {
                            animIndex = 1;
                            setFlags(animFrames[animIndex]);
                            setAnimation(1, true);
                        }
                    } else if (action == 0 && state == 60) {
                        setAnimation(61, true);
                        animIndex = 28;
                        setFlags(animFrames[animIndex]);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                        grounded = false;
                    }
                }
                // These run on every tick of index 28, whether or not the animation finished.
                // Action 3 in states 59 and 60 updates facing. Action 1 in any state but 57 spawns
                // a projectile.
                if (action == 3 && (state == 59 || state == 60)) {
                    updateFacing();
                    break;
                }
                if (action == 1 && state != 57) {
                    spawnProjectile();
                }
                break;
            case 31:
                if (posY == 61440) {
                    animIndex = 10;
                    clearFlags(64);
                    setAnimation(8, true);
                }
                break;
            case 32:
                if (animDone) {
                    switch (action) {
                        default:
                            break;
                    }
                }
                break;
            case 33:
                if (!Game.isPressed(this, 4) && !Game.isReleased(this, 4) && !Game.isPressed(this, 256) && !Game.isReleased(this, 256)) {
                    if (!Game.isPressed(this, 8) && !Game.isReleased(this, 8) && !Game.isPressed(this, 1024) && !Game.isReleased(this, 1024)) {
                        if (animDone) {
                            animIndex = 0;
                            setFlags(animFrames[animIndex]);
                            setAnimation(0, true);
                        }
                        break;
                    }
                    if (facingLeft) {
                        if (hasThreatNear(swap)) {
                            animIndex = 13;
                            setFlags(animFrames[animIndex]);
                            setAnimation(9, false);
                            break;
                        }
                        animIndex = 2;
                        setFlags(animFrames[animIndex]);
                        setAnimation(2, false);
                        break;
                    }
                    if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                        animIndex = 13;
                        setFlags(animFrames[animIndex]);
                        setAnimation(9, false);
                        break;
                    }
                    animIndex = 1;
                    setFlags(animFrames[animIndex]);
                    setAnimation(1, false);
                    break;
                }
                if (!facingLeft) {
                    if (hasThreatNear(swap)) {
                        animIndex = 13;
                        setFlags(animFrames[animIndex]);
                        setAnimation(9, false);
                        break;
                    }
                    animIndex = 2;
                    setFlags(animFrames[animIndex]);
                    setAnimation(2, false);
                    break;
                }
                if (hasThreatNear(swap) && isSpecialTarget(swap)) {
                    animIndex = 13;
                    setFlags(animFrames[animIndex]);
                    setAnimation(9, false);
                    break;
                }
                animIndex = 1;
                setFlags(animFrames[animIndex]);
                setAnimation(1, false);
                break;
            case 34:
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 35:
                if (animDone) {
                    animIndex = 37;
                    setFlags(animFrames[animIndex]);
                    setAnimation(21, true);
                }
                break;
            case 37:
                if (animDone) {
                    animIndex = 19;
                    setFlags(animFrames[animIndex]);
                    setAnimation(20, true);
                }
                break;
            case 40:
                if (animDone) {
                    if (state < 66) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 41:
                if (animDone) {
                    if (state < 68) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                // Both children are spawned on every tick in state 67 while box 1 has left x
                // differing from right x.
                if (state == 67) {
                    getVertices(1, bufferShorts);
                    // bufferShorts[0] and [2] are the left and right x of the box just read.
                    // Children spawn only when those differ, so a zero-width box spawns nothing.
                    if (bufferShorts[0] != bufferShorts[2]) {
                        spawnChild(this, 14, 1);
                        spawnChild(this, 14, 0);
                    }
                }
                break;
            case 42:
            {
                if (animDone) {
                    clearFlags(4096);
                    if (state < 87) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 80) {
                    splitIntoTwo();
                    break;
                }
                // bufferShorts is static and shared by both fighters. Each getVertices call
                // overwrites it, so any offset must come after the read and before the spawn that
                // uses it.
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    // States 81 to 87 map to spawn kinds 4, 5, 6, 7, 4, 5, 6 on every tick the box
                    // has width. State 80 splits instead and spawns nothing.
                    if (state == 81) {
                        spawnChild(this, 14, 4);
                        break;
                    }
                    if (state == 82) {
                        spawnChild(this, 14, 5);
                        break;
                    }
                    if (state == 83) {
                        spawnChild(this, 14, 6);
                        break;
                    }
                    if (state == 84) {
                        spawnChild(this, 14, 7);
                        break;
                    }
                    if (state == 85) {
                        spawnChild(this, 14, 4);
                        break;
                    }
                    if (state == 86) {
                        spawnChild(this, 14, 5);
                        break;
                    }
                    if (state == 87) {
                        spawnChild(this, 14, 6);
                    }
                }
                break;
            }
            case 43:
            {
                if (animDone) {
                    clearFlags(4096);
                    if (state == 69) {
                        setAnimation(state + 1, true);
                    }
                }
                getVertices(0, bufferShorts);
                // The edge test is skipped in state 71. Facing left, the fighter has left once its
                // right edge passes Game.offsetY. Facing right, it has left once its left edge
                // passes Game.offsetY + 240.
                if (state != 71) {
                    int console = 0;
                    getVertices(0, bufferShorts);
                    if (facingLeft) {
                        if (bufferShorts[2] < Game.offsetY) {
                            console = 1;
                        }
                    } else if (bufferShorts[0] > Game.offsetY + 240) {
                        console = 1;
                    }
                    // left the screen: return to the saved position
                    if (console != 0) {
                        animIndex = 79;
                        setFlags(animFrames[animIndex]);
                        setAnimation(71, true);
                        posX2 = savedX;
                        posY = savedY;
                    }
                }
                if (state == 69) {
                    splitIntoTwo();
                }
                break;
            }
            case 44:
                if (animDone) {
                    clearFlags(4096);
                    if (state < 79) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 78) {
                    int reel = 0;
                    // reel is 2 only when MathUtil.randomInt returns 1, and 0 otherwise.
                    if (MathUtil.randomInt(0, 1) == 1) {
                        reel = 2;
                    }
                    Fighter selection = spawnChild(this, 15, reel);
                    int swapX = swap.posX2;
                    // 7680 is 30 px in fixed point, so the child lands within 30 px either side of
                    // the opponent. -10240 puts it 40 px above y 0. This runs on every tick the
                    // state stays 78.
                    selection.posX2 = MathUtil.randomInt(swapX - 7680, swapX + 7680);
                    selection.posY = -10240;
                }
                // This runs on every tick of case 44, not at one state.
                splitIntoTwo();
                break;
            case 45:
            {
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    spawnChild(this, 6, 21);
                }
                break;
            }
            case 46:
            {
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    spawnChild(this, 6, 19);
                }
                break;
            }
            case 47:
                if (animDone && state < 71) {
                    setAnimation(state + 1, true);
                }
                if (state == 69) {
                    splitIntoTwo();
                    break;
                }
                if (state == 70) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        spawnChild(this, 6, 13);
                    }
                }
                break;
            case 48:
                if (animDone) {
                    if (state < 68) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 68) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        // push the spawn point forward in the facing direction
                        bufferShorts[0] += facingLeft ? -128 : 128;
                        spawnChild(this, 6, 12);
                    }
                    break;
                }
                if (state == 67) {
                    splitIntoTwo();
                }
                break;
            case 49:
                if (animDone) {
                    if (state < 66) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                    break;
                }
                if (state == 65) {
                    splitIntoTwo();
                    break;
                }
                if (state == 66) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        bufferShorts[1] -= 120;
                        spawnChild(this, 6, 3);
                    }
                }
                break;
            case 50:
            {
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    spawnChild(this, 24, 2);
                }
                break;
            }
            case 51:
                if (animDone) {
                    if (state < 65) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 52:
                if (animDone) {
                    clearFlags(4096);
                    if (state < 75) {
                        setAnimation(state + 1, true);
                    }
                    break;
                }
                if (state == 73) {
                    splitIntoTwo();
                    break;
                }
                if (state == 74) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        spawnChild(this, 24, 6);
                    }
                }
                break;
            case 53:
                if (animDone) {
                    if (state < 72) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 71) {
                    splitIntoTwo();
                    break;
                }
                if (state == 72) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        spawnChild(this, 24, 1);
                    }
                }
                break;
            case 54:
                if (animDone) {
                    clearFlags(4096);
                    if (state < 70) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                    break;
                }
                if (state == 66) {
                    splitIntoTwo();
                }
                break;
            case 55:
                if (animDone) {
                    if (state < 64) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    if (posY < 61440) {
                        posY = 61440;
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 56:
            {
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                getVertices(3, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    bufferShorts[1] -= 51;
                    spawnChild(this, 18, 0);
                }
                break;
            }
            case 57:
                if (animDone) {
                    clearFlags(4096);
                    if (state < 80) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                    break;
                }
                if (state == 77) {
                    splitIntoTwo();
                }
                break;
            case 58:
            {
                if (animDone) {
                    clearFlags(4096);
                    if (state < 76) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                } else if (state == 73) {
                    splitIntoTwo();
                }
                // three spawns, each shifted 40px further in the facing direction
                getVertices(3, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    bufferShorts[1] -= 51;
                    if (state == 74) {
                        spawnChild(this, 18, 0);
                    }
                    if (!facingLeft) {
                        bufferShorts[0] += 40;
                    } else {
                        bufferShorts[0] -= 40;
                    }
                    if (state == 75) {
                        spawnChild(this, 18, 0);
                    }
                    if (!facingLeft) {
                        bufferShorts[0] += 40;
                    } else {
                        bufferShorts[0] -= 40;
                    }
                    if (state == 76) {
                        spawnChild(this, 18, 0);
                    }
                }
                break;
            }
            case 59:
                if (animDone) {
                    clearFlags(4096);
                    if (state < 72) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 70) {
                    updateFacing();
                    break;
                }
                if (state == 72) {
                    getVertices(3, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        bufferShorts[1] -= 51;
                        spawnChild(this, 18, 0);
                    }
                    break;
                }
                if (state == 66) {
                    splitIntoTwo();
                }
                break;
            case 60:
            {
                if (animDone) {
                    clearFlags(4096);
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                addFlags(4096);
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    spawnAt(this, 4, 64);
                }
                break;
            }
            case 61:
            {
                if (animDone) {
                    clearFlags(4096);
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    spawnAt(this, 4, 66);
                }
                break;
            }
            case 62:
                if (animDone) {
                    if (state < 84) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 82) {
                    splitIntoTwo();
                }
                if (state == 84) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        spawnChild(this, 7, 0);
                    }
                }
                break;
            case 63:
                stageFlag = false;
                if (animDone) {
                    if (state < 68) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 67) {
                    splitIntoTwo();
                    break;
                }
                if (state == 68) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        spawnAt(this, 4, 69);
                    }
                }
                break;
            case 64:
                if (animDone) {
                    clearFlags(4096);
                    if (state < 81) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 74) {
                    splitIntoTwo();
                    break;
                }
                if (state == 81) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        spawnAt(this, 4, 64);
                    }
                }
                break;
            case 65:
            {
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    bufferShorts[0] += facingLeft ? -128 : 128;
                    spawnChild(this, 22, 0);
                }
                break;
            }
            case 66:
            {
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    spawnChild(this, 23, 0);
                }
                break;
            }
            case 67:
                if (animDone) {
                    if (state < 68) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 67) {
                    splitIntoTwo();
                    break;
                }
                clearFlags(4096);
                addFlags(8);
                if (state == 68) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        bufferShorts[1] -= 20;
                        spawnChild(this, 21, 0);
                        bufferShorts[1] -= 8;
                        if (!facingLeft) {
                            bufferShorts[0] += 40;
                        } else {
                            bufferShorts[0] -= 40;
                        }
                        // The offsets add up on the shared buffer. The first child is 20 px up.
                        // The second is 28 px up and 40 px ahead. The third is 16 px down and 20
                        // px behind the first x.
                        spawnChild(this, 21, 1);
                        bufferShorts[1] += 44;
                        if (!facingLeft) {
                            bufferShorts[0] -= 60;
                        } else {
                            bufferShorts[0] += 60;
                        }
                        spawnChild(this, 21, 2);
                    }
                }
                break;
            case 68:
                if (animDone) {
                    if (state < 72) {
                        setAnimation(state + 1, true);
                    } else if (swap.animIndex == 83) {
                        animIndex = 84;
                        setFlags(animFrames[animIndex]);
                        setAnimation(73, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 69) {
                    splitIntoTwo();
                    break;
                }
                if (state == 71) {
                    getVertices(1, bufferShorts);
                    if (bufferShorts[0] != bufferShorts[2]) {
                        spawnChild(this, 23, 2);
                    }
                }
                break;
            case 69:
            {
                if (animDone) {
                    if (state < 66) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                if (state == 65) {
                    splitIntoTwo();
                    break;
                }
                getVertices(1, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    // spawn at the screen edge farther from this fighter
                    int ice;
                    // posX2 >> 8 is the pixel x. Game.offsetY + 120 is the middle of the 240 px
                    // span used as the screen here. A fighter at pixel 50 with offsetY 0 spawns at
                    // x 0 and passes ice 1.
                    if (posX2 >> 8 < Game.offsetY + 120) {
                        bufferShorts[0] = (short) Game.offsetY;
                        ice = 1;
                    } else {
                        bufferShorts[0] = (short) (Game.offsetY + 240);
                        ice = 0;
                    }
                    Fighter delayed;
                    (delayed = spawnFromBase(this, 20, 0, ice == 0)).facingLeft = !delayed.facingLeft;
                }
                break;
            }
            case 70:
                clearFlags(8);
                break;
            case 71:
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                    Game.paused = false;
                    // A fresh two-element array clears both input flags together with the pause
                    // and the cursor.
                    Game.inputFlags = new boolean[2];
                    Game.cursorX = -1;
                }
                break;
            case 72:
            case 73:
                if (animDone) {
                    if (hasStatus(8)) {
                        removeStatus(8);
                    }
                    if (hasStatus(16)) {
                        removeStatus(16);
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 74:
            {
                getVertices(0, bufferShorts);
                // The fighter stays in 74 while its box 0 is strictly inside offsetY to offsetY +
                // 240. Touching or crossing either edge moves it to 75, without a new animation.
                if (bufferShorts[0] > Game.offsetY && bufferShorts[2] < Game.offsetY + 240) {
                    break;
                }
                animIndex = 75;
                setFlags(animFrames[animIndex]);
                break;
            }
            case 75:
                if (animDone) {
                    startAttack(swap);
                }
                break;
            case 76:
                if (animDone) {}
                break;
            case 78:
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 79:
                if (animDone) {
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 80:
            {
                if (animDone) {
                    clearFlags(4096);
                    if (state < 84) {
                        setAnimation(state + 1, true);
                    } else {
                        animIndex = 0;
                        setFlags(animFrames[animIndex]);
                        setAnimation(0, true);
                    }
                }
                getVertices(3, bufferShorts);
                if (bufferShorts[0] != bufferShorts[2]) {
                    if (state == 80) {
                        updateFacing();
                        break;
                    }
                    bufferShorts[1] -= 51;
                    spawnChild(this, 18, 0);
                }
                break;
            }
            case 81:
                if (animDone) {
                    setAnimation(26, true);
                }
                break;
            case 82:
                if (animDone) {
                    animIndex = 18;
                    setFlags(animFrames[animIndex]);
                    setAnimation(18, true);
                }
                break;
            case 83:
                // Index 83 waits for a pause and then goes to 18.
                if (Game.paused) {
                    animIndex = 18;
                    setFlags(animFrames[animIndex]);
                    setAnimation(18, true);
                }
                break;
            case 84:
                if (animDone) {
                    if (state < 75) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    animIndex = 0;
                    setFlags(animFrames[animIndex]);
                    setAnimation(0, true);
                }
                break;
            case 85:
                // Index 85 starts only once stageFlag is set, which case 63 clears. State 70 waits
                // until this fighter's posY reaches the opponent's or goes above it, then snaps to
                // that height.
                if (state == 0 && stageFlag) {
                    setAnimation(70, true);
                }
                if (state == 70) {
                    // A smaller posY is higher, because the floor at 61440 is the largest value
                    // allowed.
                    if (posY <= swap.posY) {
                        posY = swap.posY;
                        setAnimation(71, true);
                    }
                    break;
                }
                if (state == 71) {
                    if (animDone) {
                        setAnimation(72, true);
                    }
                    break;
                }
                if (state == 72) {
                    // turn around once 100px past the opponent
                    getVertices(0, bufferShorts);
                    if (facingLeft) {
                        // bufferShorts[2] is the right edge of box 0, and swap.posX2 >> 8 is the
                        // opponent's pixel x.
                        if (bufferShorts[2] < (swap.posX2 >> 8) - 100) {
                            facingLeft = !facingLeft;
                            setAnimation(72, true);
                        }
                        break;
                    }
                    if (bufferShorts[0] > (swap.posX2 >> 8) + 100) {
                        facingLeft = !facingLeft;
                        setAnimation(72, true);
                    }
                }
                break;
            default:
                break;
        }

        // Airborne input applies only while flag 64 is set and 262144 is clear, in animIndex 6, 7,
        // 8, 9 or 31. The condition reads as "neither 512 nor 1048576 pressed, or canAct is
        // false". Only then can player one's slot-level button punch. Otherwise, if 32768 is not
        // yet set, the frame sequence starts.
        if (hasFlag(64) && !hasFlag(262144) && (animIndex == 6 || animIndex == 7 || animIndex == 8 || animIndex == 9 || animIndex == 31)) {
            if (!Game.isPressed(this, 512) && !Game.isPressed(this, 1048576) || !canAct) {
                if (this == playerOne && Game.hasFlag(8) && Game.isPressed(this, Game.player.getSlotLevel(Game.currentLevel, 0)) && canAct) {
                    doPunch();
                }
            } else if (!hasFlag(32768)) {
                addFlags(16384);
                addFlags(8);
                // canAct becomes true again only on landing (the floor branch below), and case 11
                // also clears it. A second airborne sequence therefore needs a landing in between.
                canAct = false;
                frameStep2 = 0;
                // The current state is saved here and restored when the frame sequence ends.
                // Action 0 jumps to state 63 and actions 1 to 5 to state 62. Any other action
                // keeps the state, but 16384 is still set.
                counter = state;
                if (action == 0) {
                    state = 63;
                } else if (action == 1) {
                    state = 62;
                } else if (action == 2) {
                    state = 62;
                } else if (action == 3) {
                    state = 62;
                } else if (action == 4) {
                    state = 62;
                } else if (action == 5) {
                    state = 62;
                }
            }
        }

        // step through the frame sequence, then restore the saved state
        if (hasFlag(16384)) {
            frameNumber = animFrames2[getKind()][frameStep2];
            frameStep2++;
            if (frameStep2 >= animFrames2[getKind()].length) {
                state = counter;
                frameStep2 = 0;
                addFlags(32768);
                clearFlags(16384);
            }
        }

        // hit detection against the opponent's box
        swap.getVertices(0, bufferShorts);
        // Hit checks compare the opponent's box 0 against this fighter. They are skipped while
        // this fighter has flag 4096, which several multi-step cases clear when their animation
        // finishes. The branches below are tried in order, so an opponent with 256 takes nothing,
        // 128 only gets an effect at the aim point, and so on down.
        if (checkCollision(bufferShorts) && !hasFlag(4096)) {
            computeAimPoint(boundsBuffer, bufferShorts);
            if (!swap.hasFlag(256)) {
                if (swap.hasFlag(128)) {
                    // aimBox holds pixel coordinates, so shifting left by 8 turns them into the
                    // same fixed-point scale as posX2 and posY (for example 100 becomes 25600).
                    create(10, 5, aimBox[0] << 8, aimBox[1] << 8, facingLeft);
                } else if (swap.hasFlag(16)) {
                    swap.attackTarget(this, boundsBuffer, bufferShorts);
                } else if (action == 3 && animIndex == 57 && state == 79) {
                    animIndex = 80;
                    setFlags(animFrames[animIndex]);
                    setAnimation(80, true);
                    swap.animIndex = 81;
                    swap.setFlags(animFrames[swap.animIndex]);
                    swap.setAnimation(26, true);
                    hitRegistered = true;
                } else if (swap.hasFlag(64)) {
                    playSpecialHit();
                    swap.attackTarget(this, boundsBuffer, bufferShorts);
                    if (hasFlag(4194304)) {
                        animIndex = 76;
                        setFlags(animFrames[animIndex]);
                        setAnimation(76, true);
                        swap.addStatus(256);
                    }
                    hitRegistered = true;
                } else {
                    if (!hasFlag(4194304)) {
                        playSpecialHit();
                        // The opponent gets flag 64 only if the current state appears in
                        // moveTable[action]. That flag is the same one that marks a fighter as
                        // airborne, so later hits take the swap.hasFlag(64) branch.
                        for (int i2 = 0; i2 < moveTable[action].length; i2++) {
                            if (moveTable[action][i2] == state) {
                                swap.addFlags(64);
                                break;
                            }
                        }
                        swap.attackTarget(this, boundsBuffer, bufferShorts);
                    } else {
                        animIndex = 76;
                        setFlags(animFrames[animIndex]);
                        setAnimation(76, true);
                        // With 4194304 set, a grounded opponent is not hit through attackTarget.
                        // Both fighters go through interact instead, after this fighter switches
                        // to index 76.
                        interact(swap);
                    }
                    hitRegistered = true;
                }
                // Any registered contact while in animIndex 28 sets 1024. Case 28 reads that flag
                // when its animation ends to choose between the follow-up and a plain return to
                // idle.
                if (animIndex == 28) {
                    addFlags(1024);
                }
            }
        }

        boolean moveSideways = true;
        if (!hasFlag(1)) {
            if (hasFlag(16)) {
                getVertices(0, bufferShorts);
                // With flag 16, x advances only while swap.checkCollision reports this fighter's
                // box 0 as touching. If it does not, there is neither an x step nor a sideways
                // push this tick.
                if (!swap.checkCollision(bufferShorts)) {
                    moveSideways = false;
                } else {
                    posX2 += velX;
                }
            } else {
                posX2 += velX;
            }
        }
        if (!hasFlag(2)) {
            posY += velY;
        }

        // Position moves by the old velocity before velocity takes this tick's acceleration. With
        // velY at -1024 and accelY at 128, posY rises 4 px this tick, and next tick velY is -896.
        velX += accelX;
        velY += accelY;

        // 61440 is the floor height
        if (posY < 61440) {
            addFlags(64);
        } else if (animIndex != 19) {
            clearFlags(64);
            canAct = true;
        }

        // Clamping to exactly 61440 (240 px with 8 fractional bits) is what makes the posY ==
        // 61440 checks in cases 9, 15, 19 and 31 reliable. The clamp runs after the state machine,
        // so landing is seen one tick later.
        if (posY > 61440) {
            posY = 61440;
        }

        // Either flag 2097152 or 4194304 cancels the sideways push, even when x moved normally.
        if (hasFlag(2097152) || hasFlag(4194304)) {
            moveSideways = false;
        }
        if (moveSideways) {
            moveSidewaysBy(swap);
        }
        resolveOverlap(swap);

        // face the opponent unless facing is locked
        if (!hasFlag(32)) {
            if (posX2 < swap.posX2) {
                facingLeft = false;
            } else {
                facingLeft = true;
            }
        }

        // Both fighters' animId is set at once, 14 for this one and 13 for the opponent, whenever
        // flag 8 or 16384 is set.
        if (hasFlag(8) || hasFlag(16384)) {
            animId = 14;
            if (this == playerOne) {
                playerTwo.animId = 13;
            } else {
                playerOne.animId = 13;
            }
        }

        triggerEffect();
    }
}
