/**
 * One instance per actor slot. playerOne and playerTwo point at the two players, and update2
 * drives each actor from its action and state.
 */
public final class Fighter {
    static Fighter playerOne;
    static Fighter playerTwo;
    private int gaugeMax = 50;
    /**
     * Slot index in the actor table, or -1 when unused.
     */
    int posX;
    int frameCount;
    int state;
    private boolean grounded;
    private int delay;
    private short[] pathPoints;
    private boolean dirty;
    boolean facingLeft;
    int animIndex;
    /**
     * posX2 and posY are in 1/256 pixel units: they are compared with screen pixels shifted left
     * by 8.
     */
    int posX2;
    int posY;

    // Movement
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;

    int action;
    private int attrFlags;
    private static byte[] scratchBytes = new byte[4];
    private int flashTimer;
    private int frameStep;
    boolean animDone;
    static byte mode;
    boolean active = false;
    /**
     * bufferShorts and boundsBuffer are static scratch arrays shared by all fighters, and are
     * overwritten on every getVertices call.
     */
    static short[] bufferShorts = new short[4];
    private static short[] boundsBuffer = new short[4];
    private int animCounter;
    private int cooldown;
    static boolean enabled = true;
    private static boolean ready;
    public static short[] screenBounds;
    static int cameraY;
    private static int baseDamage;
    private static short[] collisionA;
    private static short[] collisionB;
    private static short[][][] hitboxTable;
    private static short[][][] hurtboxTable;
    static int globalCounter = 0;
    private static short[] aggression;
    private int savedX;
    private int savedY;
    /**
     * Indexed by animIndex, and the entry is passed to setFlags whenever animIndex changes.
     */
    static final int[] animFrames;
    private static byte hitCount;
    private static short[] aimBox;
    /**
     * Slot index of the player this actor belongs to, compared against playerOne.posX and
     * playerTwo.posX.
     */
    int laneId;
    private int deathState;
    private static byte fireCount;
    private static boolean autoAdvance;

    final void update2() {
        // posX holds this fighter's slot in the actor table: it is passed to deactivateActor and
        // matched against laneId. -1 means no slot, and then even updateEffects is skipped.
        if (posX == -1) {
            return;
        }
        // While autoAdvance is set, animCounter and gaugeMax stop counting frames.
        if (!autoAdvance) {
            animCounter++;
            gaugeMax++;
        }
        final Fighter self = this;
        // Label for break dispatch, used by action 15 to skip its landing step.
        dispatch:
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Logic for actions 0-5 and 6-24 runs only on frames where animFrame2 is 0 and
                // autoAdvance is off.
                if (GameCanvas.animFrame2 == 0 && !autoAdvance) {
                    // Without flag 8388608 the generic update() runs instead. With the flag,
                    // actions 1, 3 and 5 do nothing here.
                    if (!self.hasFlag(8388608)) {
                        self.update();
                        break;
                    }
                    if (self.action == 0) {
                        Fighter partner;
                        Fighter owner;
                        // owner is the player whose slot equals laneId, and partner is the other
                        // player.
                        if (self.laneId == playerOne.posX) {
                            partner = playerTwo;
                            owner = playerOne;
                        } else {
                            partner = playerOne;
                            owner = playerTwo;
                        }
                        switch (self.state) {
                            case 71:
                                if (self.animDone) {
                                    self.setAnimation(72, true);
                                }
                                break;
                            case 72: {
                                partner.getVertices(0, bufferShorts);
                                self.getVertices(1, boundsBuffer);
                                // Equal x at indexes 0 and 2 means a zero-width box, so no hit is
                                // applied this frame.
                                if (boundsBuffer[0] != boundsBuffer[2]) {
                                    partner.attackTarget(self, boundsBuffer, bufferShorts);
                                }
                                if (self.animDone) {
                                    self.setAnimation(73, true);
                                    partner.startAttack(owner);
                                }
                                break;
                            }
                            case 73: {
                                partner.getVertices(0, bufferShorts);
                                self.getVertices(1, boundsBuffer);
                                if (boundsBuffer[0] != boundsBuffer[2]) {
                                    partner.attackTarget(self, boundsBuffer, bufferShorts);
                                }
                                // Position moves by the old velocity first, then velocity takes
                                // the acceleration. E.g. velX 15360 and accelX 2560 move 60 px,
                                // then the next frame moves 70 px.
                                self.posX2 += self.velX;
                                self.posY += self.velY;
                                self.velX += self.accelX;
                                self.velY += self.accelY;
                                // Because + binds tighter than <<, the bounds are offsetY << 8 and
                                // (offsetY + 240) << 8. With offsetY 100 that is 25600 to 87040.
                                // The stage ends only once the actor is outside that band or above
                                // posY 0, and frameStep is above 4.
                                if (self.posX2 >= GameCanvas.offsetY << 8 && self.posX2 <= GameCanvas.offsetY + 240 << 8 && self.posY >= 0 || self.frameStep <= 4) {
                                    break;
                                }
                                partner.animIndex = 18;
                                partner.setFlags(animFrames[partner.animIndex]);
                                partner.setAnimation(18, true);
                                self.setAnimation(75, true);
                                break;
                            }
                            case 75:
                                if (self.animDone) {
                                    markSide(self);
                                    GameCanvas.deactivateActor(self.posX);
                                    // hitCount is static, so it is shared by every fighter and
                                    // never reset in this method. The first finished stage does
                                    // nothing extra. The second and later ones put the owner back
                                    // at savedX, savedY in animation 71.
                                    if (++hitCount > 1) {
                                        owner.animIndex = 78;
                                        owner.posX2 = owner.savedX;
                                        owner.posY = owner.savedY;
                                        owner.setFlags(animFrames[owner.animIndex]);
                                        owner.setAnimation(71, true);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (self.action == 4) {
                        boolean hit = false;
                        // Walk the linked list of active actors
                        int index = GameCanvas.activeHead;
                        while (index >= 0) {
                            final int next = GameCanvas.shortTable[index];
                            final Fighter other = GameCanvas.actors2[index];
                            // Player-kind targets without flag 8388608 are hit unless they are in
                            // this actor's own lane or carry flag 256. Any other actor with flag
                            // 65536 from another lane is destroyed together with this one.
                            if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                if (other.posX != self.laneId && !other.hasFlag(256)) {
                                    other.getVertices(0, bufferShorts);
                                    if (self.checkCollision(bufferShorts)) {
                                        self.computeAimPoint(boundsBuffer, bufferShorts);
                                        create(10, 3, aimBox[0] << 8, aimBox[1] << 8, self.facingLeft);
                                        // Flag 64 is added only to targets without flag 16.
                                        // Targets with flag 16 switch to animIndex 33 and
                                        // animation 54 and get no spark.
                                        if (!other.hasFlag(16)) {
                                            other.addFlags(64);
                                        }
                                        other.attackTarget(self, boundsBuffer, bufferShorts);
                                        if (other.hasFlag(16)) {
                                            other.animIndex = 33;
                                            other.setFlags(animFrames[other.animIndex]);
                                            other.setAnimation(54, false);
                                        } else {
                                            int sparkX = aimBox[0] << 8;
                                            int sparkY = aimBox[1] << 8;
                                            // State 69 also sets the other player to animIndex 85
                                            // and spawns a burst. The spark then moves from the
                                            // aim point to the target's position.
                                            if (self.state == 69) {
                                                other.animIndex = 86;
                                                other.setFlags(animFrames[other.animIndex]);
                                                other.setAnimation(35, false);
                                                if (other == playerTwo) {
                                                    playerOne.animIndex = 85;
                                                    playerOne.setFlags(animFrames[playerOne.animIndex]);
                                                    playerOne.setAnimation(0, true);
                                                } else {
                                                    playerTwo.animIndex = 85;
                                                    playerTwo.setFlags(animFrames[playerTwo.animIndex]);
                                                    playerTwo.setAnimation(0, true);
                                                }
                                                final Fighter burst = create(7, 3, other.posX2, other.posY, self.facingLeft);
                                                burst.laneId = self.laneId;
                                                sparkX = other.posX2;
                                                sparkY = other.posY;
                                            }
                                            // The spark takes this actor's lane, so lane checks
                                            // treat it as the same side.
                                            final Fighter spark = create(7, 2, sparkX, sparkY, self.facingLeft);
                                            spark.laneId = self.laneId;
                                        }
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                        hit = true;
                                    }
                                }
                            } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                other.getVertices(0, bufferShorts);
                                if (self.checkCollision(bufferShorts)) {
                                    self.computeAimPoint(boundsBuffer, bufferShorts);
                                    final Fighter spark = create(7, 2, aimBox[0] << 8, aimBox[1] << 8, self.facingLeft);
                                    spark.laneId = self.laneId;
                                    markSide(self);
                                    GameCanvas.deactivateActor(self.posX);
                                    other.setAnimation(other.deathState, true);
                                    hit = true;
                                }
                            }
                            index = next;
                        }
                        // Culling runs only when nothing was hit. The actor keeps moving this
                        // frame even after it is freed.
                        if (!hit) {
                            // Box 1 is used for culling here and box 0 elsewhere. A left-facing
                            // actor goes once its index-2 x is left of offsetY, and a right-facing
                            // one once its index-0 x passes offsetY + 240.
                            self.getVertices(1, bufferShorts);
                            if (self.facingLeft) {
                                if (bufferShorts[2] < GameCanvas.offsetY) {
                                    markSide(self);
                                    GameCanvas.deactivateActor(self.posX);
                                }
                            } else if (bufferShorts[0] > GameCanvas.offsetY + 240) {
                                markSide(self);
                                GameCanvas.deactivateActor(self.posX);
                            }
                        }
                        self.posX2 += self.velX;
                        self.posY += self.velY;
                        self.velX += self.accelX;
                        self.velY += self.accelY;
                        break;
                    }
                    if (self.action == 2) {
                        switch (self.state) {
                            case 76:
                            case 77:
                            case 78: {
                                if (self.animDone) {
                                    // States 76 and 77 advance on finishing. State 78 resets both
                                    // players: the one matching laneId to 0 and the other to 18,
                                    // then frees this actor.
                                    if (self.state >= 78) {
                                        if (self.laneId == playerTwo.posX) {
                                            playerTwo.animIndex = 0;
                                            playerTwo.setFlags(animFrames[playerTwo.animIndex]);
                                            playerTwo.setAnimation(0, false);
                                            playerOne.animIndex = 18;
                                            playerOne.setFlags(animFrames[playerOne.animIndex]);
                                            playerOne.setAnimation(18, false);
                                        } else if (self.laneId == playerOne.posX) {
                                            playerOne.animIndex = 0;
                                            playerOne.setFlags(animFrames[playerOne.animIndex]);
                                            playerOne.setAnimation(0, false);
                                            playerTwo.animIndex = 18;
                                            playerTwo.setFlags(animFrames[playerTwo.animIndex]);
                                            playerTwo.setAnimation(18, false);
                                        }
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                        // This break leaves only the state switch, so the velocity
                                        // step after it still runs on the frame the actor is
                                        // freed.
                                        break;
                                    }
                                    self.setAnimation(self.state + 1, true);
                                }
                                // The player not matching laneId is carried: it is pinned to this
                                // actor's position every frame while states 76-78 run.
                                if (self.laneId == playerOne.posX) {
                                    playerTwo.posX2 = self.posX2;
                                    playerTwo.posY = self.posY;
                                } else {
                                    playerOne.posX2 = self.posX2;
                                    playerOne.posY = self.posY;
                                }
                                // Hits here neither free nor stop this actor, so an overlapping
                                // target is struck on every frame of the overlap.
                                int index = GameCanvas.activeHead;
                                while (index >= 0) {
                                    final int next = GameCanvas.shortTable[index];
                                    final Fighter other = GameCanvas.actors2[index];
                                    if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                        if (other.posX != self.laneId && !other.hasFlag(256)) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                self.computeAimPoint(boundsBuffer, bufferShorts);
                                                create(10, 3, aimBox[0] << 8, aimBox[1] << 8, self.facingLeft);
                                                other.attackTarget(self, boundsBuffer, bufferShorts);
                                            }
                                        }
                                    } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                        other.getVertices(0, bufferShorts);
                                        if (self.checkCollision(bufferShorts)) {
                                            other.setAnimation(other.deathState, true);
                                        }
                                    }
                                    index = next;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        self.posX2 += self.velX;
                        self.posY += self.velY;
                        self.velX += self.accelX;
                        self.velY += self.accelY;
                    }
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
                if (GameCanvas.animFrame2 == 0 && !autoAdvance) {
                    switch (self.action) {
                        case 6: {
                            switch (self.state) {
                                case 0: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256)) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (other.hasFlag(16)) {
                                                        other.animIndex = 33;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(54, false);
                                                    }
                                                    // A hit switches to deathState rather than freeing
                                                    // the slot at once. The lane owner gets flag 1024
                                                    // only while its animIndex is 28.
                                                    self.setAnimation(self.deathState, false);
                                                    if (self.laneId == playerTwo.posX) {
                                                        if (playerTwo.animIndex == 28) {
                                                            playerTwo.addFlags(1024);
                                                        }
                                                    } else if (playerOne.animIndex == 28) {
                                                        playerOne.addFlags(1024);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                self.setAnimation(self.deathState, false);
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // Culling here runs whether or not something was hit this
                                    // frame.
                                    self.getVertices(0, bufferShorts);
                                    if (self.facingLeft) {
                                        if (bufferShorts[2] < GameCanvas.offsetY) {
                                            markSide(self);
                                            GameCanvas.deactivateActor(self.posX);
                                        }
                                        break;
                                    }
                                    if (bufferShorts[0] > GameCanvas.offsetY + 240) {
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    break;
                                }
                                case 1:
                                case 2:
                                case 12:
                                case 19:
                                case 21: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256)) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    self.computeAimPoint(boundsBuffer, bufferShorts);
                                                    if (other.hasFlag(16)) {
                                                        other.animIndex = 33;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(54, false);
                                                    } else if (self.state == 2 || self.state == 21) {
                                                        self.computeAimPoint(boundsBuffer, bufferShorts);
                                                        self.fire(-1);
                                                    } else if (self.state == 12) {
                                                        // aimBox is static. It is set to the target's pixel
                                                        // position minus 20 just before fire.
                                                        aimBox[0] = (short) (other.posX2 >> 8);
                                                        aimBox[1] = (short) ((other.posY >> 8) - 20);
                                                        self.fire(3);
                                                    }
                                                    if (self.laneId == playerTwo.posX) {
                                                        if (playerTwo.animIndex == 28) {
                                                            playerTwo.addFlags(1024);
                                                        }
                                                    } else if (playerOne.animIndex == 28) {
                                                        playerOne.addFlags(1024);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // These states are not freed by hits or by leaving the screen,
                                    // only when the animation ends.
                                    if (self.animDone) {
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    break;
                                }
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256)) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (other.hasFlag(16)) {
                                                        other.animIndex = 33;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(54, false);
                                                    } else {
                                                        self.computeAimPoint(boundsBuffer, bufferShorts);
                                                        // After computeAimPoint, aimBox is overwritten with
                                                        // the target's index-0 and index-1 vertex values
                                                        // before firing.
                                                        aimBox[0] = bufferShorts[0];
                                                        aimBox[1] = bufferShorts[1];
                                                        self.fire(-1);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    if (self.animDone) {
                                        // States 3 to 10 chain into the next one, and only state
                                        // 11 frees the actor.
                                        if (self.state < 11) {
                                            self.setAnimation(self.state + 1, true);
                                            break;
                                        }
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    break;
                                }
                                case 13: {
                                    boolean caught = false;
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            // While GameCanvas.paused is set, player targets are
                                            // ignored, so no catch can start.
                                            if (other.posX != self.laneId && !other.hasFlag(256) && !GameCanvas.paused) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (!other.hasFlag(16)) {
                                                        Fighter rival;
                                                        if (other == playerTwo) {
                                                            rival = playerOne;
                                                        } else {
                                                            rival = playerTwo;
                                                        }
                                                        // A catch sets the target to animIndex 90 with flag
                                                        // 256 cleared, the other player to 89, and this
                                                        // actor to state 14. The target moves to this
                                                        // actor's position.
                                                        other.animIndex = 90;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(37, true);
                                                        other.clearFlags(256);
                                                        rival.animIndex = 89;
                                                        rival.setFlags(animFrames[rival.animIndex]);
                                                        rival.setAnimation(71, true);
                                                        fireCount = 0;
                                                        self.setAnimation(14, true);
                                                        other.posX2 = self.posX2;
                                                        other.posY = self.posY;
                                                        caught = true;
                                                        // This break leaves the actor walk, not a switch, so
                                                        // one catch ends the scan for this frame. Setting
                                                        // caught skips the off-screen check below.
                                                        break;
                                                    }
                                                    other.animIndex = 33;
                                                    other.setFlags(animFrames[other.animIndex]);
                                                    other.setAnimation(54, false);
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // An uncaught actor that leaves the screen returns the player
                                    // matching laneId to animIndex 0. The break below leaves the
                                    // state switch after that.
                                    if (!caught) {
                                        boolean offscreen = false;
                                        self.getVertices(0, bufferShorts);
                                        if (self.facingLeft) {
                                            if (bufferShorts[2] < GameCanvas.offsetY) {
                                                offscreen = true;
                                                markSide(self);
                                                GameCanvas.deactivateActor(self.posX);
                                            }
                                        } else if (bufferShorts[0] > GameCanvas.offsetY + 240) {
                                            offscreen = true;
                                            markSide(self);
                                            GameCanvas.deactivateActor(self.posX);
                                        }
                                        if (offscreen) {
                                            if (self.laneId == playerTwo.posX) {
                                                playerTwo.animIndex = 0;
                                                playerTwo.setFlags(animFrames[playerTwo.animIndex]);
                                                playerTwo.setAnimation(0, false);
                                                break;
                                            }
                                            playerOne.animIndex = 0;
                                            playerOne.setFlags(animFrames[playerOne.animIndex]);
                                            playerOne.setAnimation(0, false);
                                        }
                                    }
                                    break;
                                }
                                case 20:
                                    if (self.animDone) {
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            self.posX2 += self.velX;
                            self.posY += self.velY;
                            self.velX += self.accelX;
                            self.velY += self.accelY;
                            // Second pass over state, run after movement so carried players follow
                            // the updated position.
                            switch (self.state) {
                                case 14: {
                                    // Cleared every frame in this state. A bounce below sets (255,
                                    // 0, 0) again later in the same frame.
                                    GameCanvas.setPendingEffect(0, 0, 0);
                                    Fighter partner;
                                    Fighter owner;
                                    // partner is the player whose slot equals laneId, and owner is
                                    // the other one. owner is pinned to this actor.
                                    if (self.laneId == playerTwo.posX) {
                                        partner = playerTwo;
                                        owner = playerOne;
                                    } else {
                                        partner = playerOne;
                                        owner = playerTwo;
                                    }
                                    owner.posX2 = self.posX2;
                                    owner.posY = self.posY;
                                    if (self.animDone) {
                                        self.setAnimation(15, true);
                                        if (partner.animDone) {
                                            // In 1/256 pixel units: 60 px per frame sideways
                                            // gaining 10 per frame, and -30 px per frame
                                            // vertically changing by -10 per frame. The side
                                            // depends on whether partner's animation has finished.
                                            self.velX = -15360;
                                            self.accelX = -2560;
                                        } else {
                                            self.velX = 15360;
                                            self.accelX = 2560;
                                        }
                                        self.velY = -7680;
                                        self.accelY = -2560;
                                    }
                                    break;
                                }
                                case 15: {
                                    GameCanvas.setPendingEffect(0, 0, 0);
                                    Fighter owner;
                                    if (self.laneId == playerTwo.posX) {
                                        owner = playerOne;
                                    } else {
                                        owner = playerTwo;
                                    }
                                    // fireCount is static and reset to 0 when state 13 catches a
                                    // target. Each edge bounce adds one, so ten bounces end the
                                    // throw.
                                    if (fireCount >= 10) {
                                        self.setAnimation(16, true);
                                        // offsetY + 120 is the middle of the 240-pixel band used
                                        // for culling. The << applies to the whole sum, e.g.
                                        // playerY 0 gives posY 40960.
                                        self.posX2 = GameCanvas.offsetY + 120 << 8;
                                        self.posY = GameCanvas.playerY + 160 << 8;
                                        self.accelY = 0;
                                        self.velY = 0;
                                        self.accelX = 0;
                                        self.velX = 0;
                                        owner.posX2 = self.posX2;
                                        owner.posY = self.posY;
                                        break;
                                    }
                                    // Bounce off the screen edges, hurting the carried fighter each time
                                    if (self.posX2 < GameCanvas.offsetY << 8) {
                                        self.posX2 = GameCanvas.offsetY << 8;
                                        // 15360 and 2560 are 60 and 10 pixels in 1/256 units. The
                                        // random terms only add to that base, so each bounce
                                        // leaves at least that fast.
                                        self.velX = 15360 + randomX();
                                        self.accelX = 2560 + randomY();
                                        GameCanvas.cursorByte = 1;
                                        GameCanvas.queueTimer(6);
                                        create(10, 3, self.posX2, self.posY, self.facingLeft);
                                        fireCount++;
                                        owner.attackTarget(self, boundsBuffer, bufferShorts);
                                        GameCanvas.setPendingEffect(255, 0, 0);
                                    } else if (self.posX2 > GameCanvas.offsetY + 240 << 8) {
                                        self.posX2 = GameCanvas.offsetY + 240 << 8;
                                        self.velX = -(15360 + randomX());
                                        self.accelX = -(2560 + randomY());
                                        GameCanvas.cursorByte = 1;
                                        GameCanvas.queueTimer(6);
                                        create(10, 3, self.posX2, self.posY, self.facingLeft);
                                        fireCount++;
                                        owner.attackTarget(self, boundsBuffer, bufferShorts);
                                        GameCanvas.setPendingEffect(255, 0, 0);
                                    } else if (self.posY > 61440) {
                                        self.posY = 61440;
                                        self.velY = -(15360 + randomX());
                                        self.accelY = -(2560 + randomY());
                                        GameCanvas.cursorByte = 1;
                                        GameCanvas.queueTimer(6);
                                        create(10, 3, self.posX2, self.posY, self.facingLeft);
                                        fireCount++;
                                        owner.attackTarget(self, boundsBuffer, bufferShorts);
                                        GameCanvas.setPendingEffect(255, 0, 0);
                                    } else if (self.posY < 0) {
                                        self.posY = 0;
                                        self.velY = 15360 + randomX();
                                        self.accelY = 2560 + randomY();
                                        GameCanvas.cursorByte = 1;
                                        GameCanvas.queueTimer(6);
                                        create(10, 3, self.posX2, self.posY, self.facingLeft);
                                        fireCount++;
                                        owner.attackTarget(self, boundsBuffer, bufferShorts);
                                        GameCanvas.setPendingEffect(255, 0, 0);
                                    }
                                    owner.posX2 = self.posX2;
                                    owner.posY = self.posY;
                                    break;
                                }
                                case 16:
                                case 17:
                                case 18: {
                                    GameCanvas.setPendingEffect(0, 0, 0);
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256)) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (other.hasFlag(16)) {
                                                        other.animIndex = 33;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(54, false);
                                                    }
                                                    // State 18 fires kind 21 at its own pixel position,
                                                    // but only when the target box has width.
                                                    if (self.state == 18 && bufferShorts[0] != bufferShorts[2]) {
                                                        aimBox[0] = (short) (self.posX2 >> 8);
                                                        aimBox[1] = (short) (self.posY >> 8);
                                                        self.fire(21);
                                                        GameCanvas.setPendingEffect(255, 0, 0);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    if (self.animDone) {
                                        // States 16 and 17 advance. After state 18 the player
                                        // matching laneId goes to 0, the other one to 18, and the
                                        // actor is freed.
                                        if (self.state < 18) {
                                            self.setAnimation(self.state + 1, true);
                                        } else {
                                            Fighter partner;
                                            Fighter owner;
                                            if (self.laneId == playerTwo.posX) {
                                                partner = playerTwo;
                                                owner = playerOne;
                                            } else {
                                                partner = playerOne;
                                                owner = playerTwo;
                                            }
                                            partner.animIndex = 0;
                                            partner.setFlags(animFrames[partner.animIndex]);
                                            partner.setAnimation(0, false);
                                            owner.animIndex = 18;
                                            owner.setFlags(animFrames[owner.animIndex]);
                                            owner.setAnimation(18, false);
                                            markSide(self);
                                            GameCanvas.deactivateActor(self.posX);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 7:
                            self.updateChase();
                            break;
                        // State 2 is skipped here, and any hit or leaving the screen sends the
                        // actor to state 3.
                        case 14: {
                            switch (self.state) {
                                case 0:
                                case 1:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256)) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    if (!other.hasFlag(16)) {
                                                        other.addFlags(64);
                                                    }
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (other.hasFlag(16)) {
                                                        other.animIndex = 33;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(54, false);
                                                    }
                                                    if (self.state != 3) {
                                                        self.setAnimation(3, true);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            // In state 3 other flag-65536 actors are no longer
                                            // destroyed, but player targets are still struck.
                                            if (self.checkCollision(bufferShorts) && self.state != 3) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    self.getVertices(1, bufferShorts);
                                    if (self.facingLeft) {
                                        if (bufferShorts[2] < GameCanvas.offsetY && self.state != 3) {
                                            self.setAnimation(3, true);
                                        }
                                    } else if (bufferShorts[0] > GameCanvas.offsetY + 240 && self.state != 3) {
                                        self.setAnimation(3, true);
                                    }
                                    // A finished animation with cooldown 0 frees the slot without
                                    // markSide. State 3 finishing frees it with markSide. Both
                                    // checks run in the same frame.
                                    if (self.animDone && self.cooldown == 0) {
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    if (self.state == 3 && self.animDone) {
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // This action moves at constant velocity; acceleration is not applied.
                            self.posX2 += self.velX;
                            self.posY += self.velY;
                            break;
                        }
                        case 15: {
                            switch (self.state) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256)) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (other.hasFlag(16)) {
                                                        other.animIndex = 33;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(54, false);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            self.posX2 += self.velX;
                            self.posY += self.velY;
                            self.velX += self.accelX;
                            self.velY += self.accelY;
                            // 64000, 61440 and 58880 are 250, 240 and 230 pixels. posY never ends
                            // a frame below 64000.
                            if (self.posY >= 64000) {
                                self.posY = 64000;
                            }
                            // In this switch a plain break falls out to the landing step below,
                            // while break dispatch skips it. So only state 0 reaching 61440 and
                            // state 2 reaching 58880 advance here.
                            switch (self.state) {
                                case 0:
                                    if (self.posY >= 61440) {
                                        // State 0 lands at either 240 or 250 pixels at random,
                                        // then moves to state 1.
                                        if (MathUtil.randomInt(0, 1) == 0) {
                                            self.posY = 61440;
                                            break;
                                        }
                                        self.posY = 64000;
                                        break;
                                    }
                                    break dispatch;
                                case 1:
                                case 3:
                                    if (self.animDone) {
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    break dispatch;
                                case 2:
                                    if (self.posY >= 58880) {
                                        self.posY = 58880;
                                        break;
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                            // Landed: move on to the next state
                            self.setAnimation(self.state + 1, true);
                            break;
                        }
                        case 18:
                            self.collideAndAdvance();
                            break;
                        case 20:
                            self.updateFalling();
                            break;
                        case 21:
                            self.updateGround();
                            break;
                        case 22:
                            self.updateBehavior();
                            break;
                        case 23:
                            self.updateEvent();
                            break;
                        case 24: {
                            switch (self.state) {
                                case 0:
                                case 1: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256)) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (other.hasFlag(16)) {
                                                        other.animIndex = 33;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(54, false);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // State 0 ends only when its animation ends, and state 1 only
                                    // when it leaves the screen. Hits end neither.
                                    if (self.state == 0) {
                                        if (self.animDone) {
                                            markSide(self);
                                            GameCanvas.deactivateActor(self.posX);
                                        }
                                        break;
                                    }
                                    if (self.state == 1) {
                                        self.getVertices(0, bufferShorts);
                                        if (self.facingLeft) {
                                            if (bufferShorts[2] < GameCanvas.offsetY) {
                                                markSide(self);
                                                GameCanvas.deactivateActor(self.posX);
                                            }
                                            break;
                                        }
                                        if (bufferShorts[0] > GameCanvas.offsetY + 240) {
                                            markSide(self);
                                            GameCanvas.deactivateActor(self.posX);
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                case 3:
                                case 4:
                                case 5: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256)) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (other.hasFlag(16)) {
                                                        other.animIndex = 33;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(54, false);
                                                    }
                                                    // States 2-5 switch to deathState on any hit, and
                                                    // are freed outright once off screen.
                                                    self.setAnimation(self.deathState, true);
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                self.setAnimation(self.deathState, true);
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    self.getVertices(0, bufferShorts);
                                    if (self.facingLeft) {
                                        if (bufferShorts[2] < GameCanvas.offsetY) {
                                            markSide(self);
                                            GameCanvas.deactivateActor(self.posX);
                                        }
                                        break;
                                    }
                                    if (bufferShorts[0] > GameCanvas.offsetY + 240) {
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    break;
                                }
                                case 6: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.shortTable[index];
                                        final Fighter other = GameCanvas.actors2[index];
                                        if (isPlayerKind(other.action) && !other.hasFlag(8388608)) {
                                            if (other.posX != self.laneId && !other.hasFlag(256) && !GameCanvas.paused) {
                                                other.getVertices(0, bufferShorts);
                                                if (self.checkCollision(bufferShorts)) {
                                                    other.attackTarget(self, boundsBuffer, bufferShorts);
                                                    if (!other.hasFlag(16)) {
                                                        Fighter rival;
                                                        if (other == playerTwo) {
                                                            rival = playerOne;
                                                        } else {
                                                            rival = playerTwo;
                                                        }
                                                        other.animIndex = 88;
                                                        other.setFlags(animFrames[other.animIndex]);
                                                        other.setAnimation(36, true);
                                                        rival.animIndex = 87;
                                                        rival.setFlags(animFrames[rival.animIndex]);
                                                        rival.setAnimation(75, true);
                                                        // bufferShorts is overwritten with the target's
                                                        // pixel position just before spawnAt, so the
                                                        // collision vertices read above are gone from here
                                                        // on.
                                                        bufferShorts[0] = (short) (other.posX2 >> 8);
                                                        bufferShorts[1] = (short) (other.posY >> 8);
                                                        self.spawnAt(rival, 2, 76);
                                                        markSide(self);
                                                        GameCanvas.deactivateActor(self.posX);
                                                        // This break ends the actor walk after a catch.
                                                        // bufferShorts now holds the target's position, not
                                                        // its vertices.
                                                        break;
                                                    }
                                                    other.animIndex = 33;
                                                    other.setFlags(animFrames[other.animIndex]);
                                                    other.setAnimation(54, false);
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != self && other.laneId != self.laneId) {
                                            other.getVertices(0, bufferShorts);
                                            if (self.checkCollision(bufferShorts)) {
                                                self.setAnimation(self.deathState, true);
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // Leaving the screen in state 6 switches to deathState instead
                                    // of freeing the slot.
                                    self.getVertices(0, bufferShorts);
                                    if (self.facingLeft) {
                                        if (bufferShorts[2] < GameCanvas.offsetY) {
                                            self.setAnimation(self.deathState, true);
                                        }
                                        break;
                                    }
                                    if (bufferShorts[0] > GameCanvas.offsetY + 240) {
                                        self.setAnimation(self.deathState, true);
                                    }
                                    break;
                                }
                                case 7:
                                    if (self.animDone) {
                                        // The player matching laneId is returned to animIndex 0
                                        // before this actor is freed.
                                        if (self.laneId == playerTwo.posX) {
                                            playerTwo.animIndex = 0;
                                            playerTwo.setFlags(animFrames[playerTwo.animIndex]);
                                            playerTwo.setAnimation(0, true);
                                        } else {
                                            playerOne.animIndex = 0;
                                            playerOne.setFlags(animFrames[playerOne.animIndex]);
                                            playerOne.setAnimation(0, true);
                                        }
                                        markSide(self);
                                        GameCanvas.deactivateActor(self.posX);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            self.posX2 += self.velX;
                            self.posY += self.velY;
                            self.velX += self.accelX;
                            self.velY += self.accelY;
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 8:
                // Actions 8, 9, 10, 13 and 25 check only animFrame2, not autoAdvance. Action 12
                // runs every frame.
                if (GameCanvas.animFrame2 == 0) {
                    switch (self.state) {
                        case 17:
                            // ready is set only after this check, so the next animation starts at
                            // the earliest one frame after this one finishes, and only once
                            // playerOne has animIndex 0.
                            if (ready && playerOne.animIndex == 0) {
                                ready = false;
                                if (GameCanvas.inBattle2) {
                                    self.setAnimation(18, true);
                                } else {
                                    // The row is pageIndex + currentLevel * animFrame, and column
                                    // 2 holds the animation to start outside battle.
                                    self.setAnimation(GameCanvas.playerTable[GameCanvas.pageIndex + GameCanvas.currentLevel * GameCanvas.animFrame][2], true);
                                }
                            }
                            if (self.animDone) {
                                ready = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 9:
                if (GameCanvas.animFrame2 == 0) {
                    switch (self.state) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // States 0-5 all lead to state 6 once finished.
                            if (self.animDone) {
                                self.setAnimation(6, true);
                            }
                            break;
                        case 6:
                            if (self.animDone) {
                                // This path frees the slot without markSide.
                                GameCanvas.deactivateActor(self.posX);
                                GameCanvas.playEffect(10);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10:
                if (GameCanvas.animFrame2 == 0) {
                    self.updateProp();
                }
                break;
            case 12:
                self.updateScroll();
                break;
            case 13:
                if (GameCanvas.animFrame2 == 0) {
                    self.moveAndSync();
                }
                break;
            case 25:
                if (GameCanvas.animFrame2 == 0) {
                    self.updateTracking();
                }
                break;
            default:
                break;
        }
        // Runs every frame for any fighter with a slot, regardless of the gating above and even
        // after it was freed this frame.
        updateEffects();
    }
}
