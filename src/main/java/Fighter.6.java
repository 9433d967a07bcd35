import javax.microedition.lcdui.Graphics;

public final class Fighter {
    static Fighter playerOne;
    static Fighter playerTwo;
    int id;
    int tag;
    private int timer;
    int state;
    private int frame;
    private boolean looping;
    private int duration;
    private short[] frameData;
    private boolean mirrored;
    boolean facingLeft;
    int animFrameIndex;
    int posX;
    int posY;
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;
    int type;
    private int subState;
    private static byte[] byteBuffer = new byte[4];
    boolean animDone;
    static byte globalMode;
    boolean active = false;
    static short[] scratch = new short[4];
    private static short[] scratchRect = new short[4];
    public static short[] sharedShorts;
    static final int[] animFrames;
    private static boolean playerOneEffectActive;
    private static boolean playerTwoEffectActive;
    private static short[] hitPoint;
    private static boolean[] hitByPlayer;
    int ownerId;
    private byte eventFlag = -1;
    private int deathState;
    private boolean stageFlag3;
    private static boolean cutInRunning;
    private static short cutInWidth;
    private static short oneSlide;
    private static boolean oneFacingLeft;
    private static short oneBannerY;
    private static boolean oneCutInActive;
    private static short oneFrame;
    private static short twoSlide;
    private static boolean twoFacingLeft;
    private static short twoBannerY;
    private static boolean twoCutInActive;
    private static short twoFrame;
    private static short oneBarHeight;
    private static short twoBarHeight;
    private static short oneFlashTicks;
    private static short twoFlashTicks;

    private void handleProjectileSpawn() {
        getBoundingRect(1, scratch);
        // A hitbox with equal left and right edges is empty on this frame, so nothing spawns.
        if (scratch[0] != scratch[2]) {
            Fighter projectile;

            if (state == 58) {
                // States 58 to 60 spawn type 6 projectiles of subtype 0 to 2 at the hitbox's
                // top-left corner, shifted into 8.8 fixed point.
                projectile = create(6, 0,
                        (scratch[0] << 8), (scratch[1] << 8),
                        facingLeft);
                // The projectile carries the spawner's id, so the hit loops skip actors on the
                // spawner's side.
                projectile.ownerId = id;
            } else if (state == 59) {
                projectile = create(6, 1,
                        (scratch[0] << 8), (scratch[1] << 8),
                        facingLeft);
                projectile.ownerId = id;
            } else if (state == 60) {
                projectile = create(6, 2,
                        (scratch[0] << 8), (scratch[1] << 8),
                        facingLeft);
                projectile.ownerId = id;
            }
        }
    }

    /* Records which player's side owns the given actor. */
    private static void setExpectedAnimation(Fighter actor) {
        // ownerId indexes Game.actors2. Any owner other than player one is counted as side 1.
        Fighter attacker = Game.actors2[actor.ownerId];

        if (attacker == playerOne) {
            hitByPlayer[0] = true;
            return;
        }
        hitByPlayer[1] = true;
    }

    private static int getRandomX() {
        // Pixel offset shifted into 8.8 fixed point, e.g. 9 becomes 2304.
        return Util.randomInt(0, 9) << 8;
    }

    private static int getRandomY() {
        return Util.randomInt(0, 2) << 8;
    }

    private void setRandomProjectile(int default_) {
        // -1 picks subtype 20 or 21 with equal chance; any other value is used as the subtype.
        if (default_ == -1) {
            if (Util.randomInt(0, 1) == 0) {
                create(10, 20,
                        (hitPoint[0] << 8), (hitPoint[1] << 8),
                        facingLeft);
                return;
            }
            create(10, 21,
                    (hitPoint[0] << 8), (hitPoint[1] << 8),
                    facingLeft);
            return;
        }
        create(10, default_,
                (hitPoint[0] << 8), (hitPoint[1] << 8),
                facingLeft);
    }

    private void processMovement() {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3: {
                short next;
                // Walks the active list through shortTable; a negative index ends it.
                for (int i = Game.activeHead; i >= 0; i = next) {
                    next = Game.shortTable[i];
                    Fighter temp = Game.actors2[i];
                    // Fighters with bit 23 (8388608) set are skipped. So are fighters on this
                    // actor's side and those with bit 8 (256) set.
                    if (isFighterType(temp.type) && !temp.hasFlag(8388608)) {
                        if (temp.ownerId != ownerId && !temp.hasFlag(256)) {
                            temp.getBoundingRect(0, scratch);

                            if (checkCollision(scratch)) {
                                temp.setDeathState(this, scratchRect, scratch);

                                // A target with flag 16 is also forced to frame index 33 and
                                // animation 54, on top of the normal hit reaction.
                                if (temp.hasFlag(16)) {
                                    temp.animFrameIndex = 33;
                                    temp.setState2(animFrames[temp.animFrameIndex]);
                                    temp.setDirectAnimation(54, false);
                                }

                                // Requested once for each fighter hit, so a hit on several targets
                                // requests it several times.
                                Game.setPendingEffect(255, 0, 0);
                            }
                        }
                    } else if (temp.hasFlag(65536) && temp != this
                            && temp.ownerId != ownerId) {
                        temp.getBoundingRect(0, scratch);

                        if (checkCollision(scratch)) {
                            // A non-fighter actor with flag 65536 from the other side switches to
                            // its stored deathState animation when touched.
                            temp.setDirectAnimation(temp.deathState, true);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        /* Animation completed, deactivate. */
        if (animDone) {
            setExpectedAnimation(this);
            Game.deactivateActor(id);
        }
    }

    private void processAutoMove() {
        switch (state) {
            case 0: {
                short next;
                for (int i = Game.activeHead; i >= 0; i = next) {
                    next = Game.shortTable[i];
                    Fighter temp = Game.actors2[i];
                    if (isFighterType(temp.type) && !temp.hasFlag(8388608)) {
                        if (temp.ownerId != ownerId && !temp.hasFlag(256)) {
                            temp.getBoundingRect(0, scratch);

                            if (checkCollision(scratch)) {
                                setTargetPosition(scratchRect, scratch);
                                // Spawns hit spark type 10, subtype 3, at hitPoint in 8.8 fixed
                                // point.
                                create(10, 3, hitPoint[0] << 8, hitPoint[1] << 8, facingLeft);
                                temp.setDeathState(this, scratchRect, scratch);

                                if (temp.hasFlag(16)) {
                                    temp.animFrameIndex = 33;
                                    temp.setState2(animFrames[temp.animFrameIndex]);
                                    temp.setDirectAnimation(54, false);
                                }
                            }
                        }
                    } else if (temp.hasFlag(65536) && temp != this
                            && temp.ownerId != ownerId) {
                        temp.getBoundingRect(0, scratch);

                        if (checkCollision(scratch)) {
                            temp.setDirectAnimation(temp.deathState, true);
                        }
                    }
                }

                /* Animation completed, deactivate. */
                if (animDone) {
                    setExpectedAnimation(this);
                    Game.deactivateActor(id);

                    return;
                }
                break;
            }
            case 1: {
                short next;
                for (int i = Game.activeHead; i >= 0; i = next) {
                    next = Game.shortTable[i];
                    Fighter temp = Game.actors2[i];
                    if (isFighterType(temp.type) && !temp.hasFlag(8388608)
                            && temp.ownerId != ownerId && !temp.hasFlag(256)) {
                        temp.getBoundingRect(0, scratch);

                        if (checkCollision(scratch)) {
                            setTargetPosition(scratchRect, scratch);
                            temp.setDeathState(this, scratchRect, scratch);

                            if (temp.hasFlag(16)) {
                                temp.animFrameIndex = 33;
                                temp.setState2(animFrames[temp.animFrameIndex]);
                                temp.setDirectAnimation(54, false);
                            }
                        }
                    }
                }

                // When state 1 ends, the owner gets frame index 8 with animation 6 and the
                // opponent frame index 18 with animation 18. Then this actor is removed.
                if (animDone) {
                    /* The owner gets animation 8, the opponent animation 18. */
                    if (ownerId == playerOne.id) {
                        playerOne.animFrameIndex = 8;
                        playerOne.setState2(animFrames[playerOne.animFrameIndex]);
                        playerOne.setDirectAnimation(6, true);
                        playerTwo.animFrameIndex = 18;
                        playerTwo.setState2(animFrames[playerTwo.animFrameIndex]);
                        playerTwo.setDirectAnimation(18, true);
                    } else {
                        playerTwo.animFrameIndex = 8;
                        playerTwo.setState2(animFrames[playerTwo.animFrameIndex]);
                        playerTwo.setDirectAnimation(6, true);
                        playerOne.animFrameIndex = 18;
                        playerOne.setState2(animFrames[playerOne.animFrameIndex]);
                        playerOne.setDirectAnimation(18, true);
                    }
                    setExpectedAnimation(this);
                    Game.deactivateActor(id);

                    return;
                }
                break;
            }
            case 2:
                if (animDone) {
                    Game.deactivateActor(id);
                    return;
                }
                break;
            case 3: {
                /* Stop rising at y = 140 and share the height with the opponent. */
                if ((posY >> 8) <= 140) {
                    // 35840 is 140 << 8, the clamp height in the 8.8 fixed point used by posX and
                    // posY.
                    posY = 35840;

                    if (ownerId == playerTwo.id) {
                        playerTwo.stageFlag3 = true;
                    } else if (ownerId == playerOne.id) {
                        playerOne.stageFlag3 = true;
                    }

                    setDirectAnimation(1, true);
                }

                if (ownerId == playerTwo.id) {
                    // The opponent copies posY before this tick's motion is applied, so it trails
                    // this actor by one step.
                    playerOne.posY = posY;
                } else if (ownerId == playerOne.id) {
                    playerTwo.posY = posY;
                }
                // Position advances by the old velocity, then velocity by the acceleration. With
                // velY -512 and accelY 64 the actor rises 2 pixels, and next tick it moves by
                // -448.
                posX += velX;
                posY += velY;
                velX += accelX;
                velY += accelY;
                break;
            }
            default:
                break;
        }
    }

    private void updateProjectile() {
        short next;
        for (int i = Game.activeHead; i >= 0; i = next) {
            next = Game.shortTable[i];
            Fighter temp = Game.actors2[i];
            if (isFighterType(temp.type) && !temp.hasFlag(8388608)) {
                if (temp.ownerId != ownerId && !temp.hasFlag(256)) {
                    temp.getBoundingRect(0, scratch);

                    if (checkCollision(scratch)) {
                        setTargetPosition(scratchRect, scratch);
                        create(10, 3, hitPoint[0] << 8, hitPoint[1] << 8, facingLeft);
                        temp.setDeathState(this, scratchRect, scratch);

                        if (temp.hasFlag(16)) {
                            temp.animFrameIndex = 33;
                            temp.setState2(animFrames[temp.animFrameIndex]);
                            temp.setDirectAnimation(54, false);
                        }
                    }
                }
            } else if (temp.hasFlag(65536) && temp != this
                    && temp.ownerId != ownerId) {
                temp.getBoundingRect(0, scratch);

                if (checkCollision(scratch)) {
                    temp.setDirectAnimation(temp.deathState, true);
                }
            }
        }

        /* Remove once fully outside the 240 pixel wide view. */
        getBoundingRect(0, scratch);
        // Only the edge on the side of travel is tested. Moving left, the right edge must pass
        // cameraX; moving right, the left edge must pass cameraX + 240.
        if (facingLeft) {
            if (scratch[2] < Game.cameraX) {
                setExpectedAnimation(this);
                Game.deactivateActor(id);
            }
        } else if (scratch[0] > Game.cameraX + 240) {
            setExpectedAnimation(this);
            Game.deactivateActor(id);
        }
        posX += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;
    }

    private void updateStationaryHit() {
        short next;
        for (int i = Game.activeHead; i >= 0; i = next) {
            next = Game.shortTable[i];
            Fighter temp = Game.actors2[i];
            if (isFighterType(temp.type) && !temp.hasFlag(8388608)) {
                if (temp.ownerId != ownerId && !temp.hasFlag(256)) {
                    temp.getBoundingRect(0, scratch);

                    if (checkCollision(scratch)) {
                        setTargetPosition(scratchRect, scratch);
                        create(10, 3, hitPoint[0] << 8, hitPoint[1] << 8, facingLeft);
                        temp.setDeathState(this, scratchRect, scratch);

                        if (temp.hasFlag(16)) {
                            temp.animFrameIndex = 33;
                            temp.setState2(animFrames[temp.animFrameIndex]);
                            temp.setDirectAnimation(54, false);
                        }
                    }
                }
            } else if (temp.hasFlag(65536) && temp != this
                    && temp.ownerId != ownerId) {
                temp.getBoundingRect(0, scratch);

                if (checkCollision(scratch)) {
                    temp.setDirectAnimation(temp.deathState, true);
                }
            }
        }

        if (animDone) {
            setExpectedAnimation(this);
            Game.deactivateActor(id);
        }
    }

    private void updateStationaryHitAlt() {
        short next;
        for (int i = Game.activeHead; i >= 0; i = next) {
            next = Game.shortTable[i];
            Fighter temp = Game.actors2[i];
            if (isFighterType(temp.type) && !temp.hasFlag(8388608)) {
                if (temp.ownerId != ownerId && !temp.hasFlag(256)) {
                    temp.getBoundingRect(0, scratch);

                    if (checkCollision(scratch)) {
                        setTargetPosition(scratchRect, scratch);
                        create(10, 3, hitPoint[0] << 8, hitPoint[1] << 8, facingLeft);
                        temp.setDeathState(this, scratchRect, scratch);

                        if (temp.hasFlag(16)) {
                            temp.animFrameIndex = 33;
                            temp.setState2(animFrames[temp.animFrameIndex]);
                            temp.setDirectAnimation(54, false);
                        }
                    }
                }
            } else if (temp.hasFlag(65536) && temp != this
                    && temp.ownerId != ownerId) {
                temp.getBoundingRect(0, scratch);

                if (checkCollision(scratch)) {
                    temp.setDirectAnimation(temp.deathState, true);
                }
            }
        }

        if (animDone) {
            setExpectedAnimation(this);
            Game.deactivateActor(id);
        }
    }

    private void updateMissile() {
        switch (state) {
            case 0:
            case 1: {
                short next;
                for (int i = Game.activeHead; i >= 0; i = next) {
                    next = Game.shortTable[i];
                    Fighter temp = Game.actors2[i];
                    if (isFighterType(temp.type) && !temp.hasFlag(8388608)) {
                        if (temp.ownerId != ownerId && !temp.hasFlag(256)) {
                            temp.getBoundingRect(0, scratch);

                            if (checkCollision(scratch)) {
                                setTargetPosition(scratchRect, scratch);
                                create(10, 3, hitPoint[0] << 8, hitPoint[1] << 8, facingLeft);
                                temp.setDeathState(this, scratchRect, scratch);

                                if (temp.hasFlag(16)) {
                                    temp.animFrameIndex = 33;
                                    temp.setState2(animFrames[temp.animFrameIndex]);
                                    temp.setDirectAnimation(54, false);
                                }
                                // State 0 switches to animation 1 on its first hit, and state 1
                                // then expires when that animation ends.
                                if (state == 0) {
                                    setDirectAnimation(1, true);
                                }
                            }
                        }
                    } else if (temp.hasFlag(65536) && temp != this
                            && temp.ownerId != ownerId) {
                        temp.getBoundingRect(0, scratch);

                        if (checkCollision(scratch)) {
                            if (state == 0) {
                                setDirectAnimation(1, true);
                            }
                            temp.setDirectAnimation(temp.deathState, true);
                        }
                    }
                }

                getBoundingRect(0, scratch);
                if (facingLeft) {
                    if (scratch[2] < Game.cameraX) {
                        setExpectedAnimation(this);
                        Game.deactivateActor(id);
                        // The break leaves the switch, but the motion below is still applied this
                        // tick.
                        break;
                    }
                } else if (scratch[0] > Game.cameraX + 240) {
                    setExpectedAnimation(this);
                    Game.deactivateActor(id);
                    break;
                }
                if (state == 1 && animDone) {
                    setExpectedAnimation(this);
                    Game.deactivateActor(id);
                }
                break;
            }
            case 2:
            case 3: {
                short next;
                for (int i = Game.activeHead; i >= 0; i = next) {
                    next = Game.shortTable[i];
                    Fighter temp = Game.actors2[i];
                    if (isFighterType(temp.type) && !temp.hasFlag(8388608)) {
                        if (temp.ownerId != ownerId && !temp.hasFlag(256)) {
                            temp.getBoundingRect(0, scratch);

                            if (checkCollision(scratch)) {
                                setTargetPosition(scratchRect, scratch);
                                create(10, 3, hitPoint[0] << 8, hitPoint[1] << 8, facingLeft);

                                // States 2 and 3 never call setDeathState. A flag 16 target is
                                // forced to animation 54 and this actor to animation 1. Otherwise
                                // only state 2 reacts: it switches itself to animation 3 and the
                                // target to frame index 83 with animation 34.
                                if (temp.hasFlag(16)) {
                                    temp.animFrameIndex = 33;
                                    temp.setState2(animFrames[temp.animFrameIndex]);
                                    temp.setDirectAnimation(54, false);
                                    setDirectAnimation(1, true);
                                } else if (state == 2) {
                                    setDirectAnimation(3, true);
                                    temp.animFrameIndex = 83;
                                    temp.setState2(animFrames[temp.animFrameIndex]);
                                    temp.setDirectAnimation(34, false);
                                }
                            }
                        }
                    } else if (temp.hasFlag(65536) && temp != this
                            && temp.ownerId != ownerId) {
                        temp.getBoundingRect(0, scratch);

                        if (checkCollision(scratch)) {
                            temp.setDirectAnimation(temp.deathState, true);
                        }
                    }
                }

                getBoundingRect(0, scratch);
                if (facingLeft) {
                    if (scratch[2] < Game.cameraX) {
                        setExpectedAnimation(this);
                        Game.deactivateActor(id);
                        break;
                    }
                } else if (scratch[0] > Game.cameraX + 240) {
                    setExpectedAnimation(this);
                    Game.deactivateActor(id);
                    break;
                }
                if (state == 3 && animDone) {
                    setExpectedAnimation(this);
                    Game.deactivateActor(id);
                }
                break;
            }
            default:
                break;
        }
        // Motion runs for every state, including states with no branch above.
        posX += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;
    }

    private void updateSpecialEffect() {
        switch (state) {
            case 8:
                /* Start the sliding portrait banner for the owning player. */
                if (animDone) {
                    if (ownerId == playerOne.id) {
                        oneFacingLeft = playerOne.facingLeft;
                        oneCutInActive = true;
                        oneBannerY = 65;
                        // A banner started while the other one is still running goes to y 250, so
                        // the two do not overlap.
                        if (twoCutInActive) {
                            oneBannerY = 250;
                        }
                        oneSlide = 1;
                        oneBarHeight = 14;
                        oneFlashTicks = 0;
                        // The player type indexes comboTable, which gives the portrait's source
                        // rect and width.
                        oneFrame = (byte) playerOne.type;
                        // cutInWidth is shared, so whichever banner starts last sets the slide
                        // width for both.
                        cutInWidth = Game.comboTable[oneFrame][2];
                    } else {
                        twoFacingLeft = playerTwo.facingLeft;
                        twoCutInActive = true;
                        twoBannerY = 65;
                        if (oneCutInActive) {
                            twoBannerY = 250;
                        }
                        twoSlide = 1;
                        twoBarHeight = 14;
                        twoFlashTicks = 0;
                        twoFrame = (byte) playerTwo.type;
                        cutInWidth = Game.comboTable[twoFrame][2];
                    }
                    Game.deactivateActor(id);
                    return;
                }
                break;
            case 11: {
                /* Grow the banner, then slide the portrait in, then flash. */
                updateBanner: {
                    if (ownerId == playerOne.id) {
                        if (!oneCutInActive) {
                            break updateBanner;
                        }
                        // Bar height doubles each tick until it reaches faceBackHeight, e.g. 14,
                        // 28, 56, 112, clamped to 100 if that is the height. Only then does the
                        // slide double from 1 toward cutInWidth, and only after that do the 11
                        // flash ticks count.
                        if ((oneBarHeight += oneBarHeight) >= Game.faceBackHeight) {
                            oneBarHeight = Game.faceBackHeight;
                            if ((oneSlide += oneSlide) >= cutInWidth) {
                                oneSlide = cutInWidth;
                                if (++oneFlashTicks >= 11) {
                                    oneFlashTicks = 11;
                                    oneCutInActive = false;
                                }
                            }
                        }
                    } else {
                        if (!twoCutInActive) {
                            break updateBanner;
                        }
                        if ((twoBarHeight += twoBarHeight) >= Game.faceBackHeight) {
                            twoBarHeight = Game.faceBackHeight;
                            if ((twoSlide += twoSlide) >= cutInWidth) {
                                twoSlide = cutInWidth;
                                if (++twoFlashTicks >= 11) {
                                    twoFlashTicks = 11;
                                    twoCutInActive = false;
                                }
                            }
                        }
                    }
                    // Reached only while this owner's banner was running; the labeled break skips
                    // it otherwise.
                    if (!oneCutInActive) {
                        playerOneEffectActive = false;
                    }
                    if (!twoCutInActive) {
                        playerTwoEffectActive = false;
                    }
                }
                if (ownerId == playerOne.id) {
                    if (!playerOneEffectActive) {
                        Game.deactivateActor(id);
                    }
                } else if (!playerTwoEffectActive) {
                    Game.deactivateActor(id);
                }
                // cutInRunning stays set until both banners have finished.
                if (!playerOneEffectActive && !playerTwoEffectActive) {
                    cutInRunning = false;
                    return;
                }
                break;
            }
            case 13:
                if (ownerId == playerTwo.id) {
                    playerTwo.getBoundingRect(0, scratch);
                    // Only player two's marker is raised 10 pixels above the top of the box.
                    scratch[1] -= 10;
                    posX = playerTwo.posX;
                    posY = scratch[1] << 8;
                } else if (ownerId == playerOne.id) {
                    playerOne.getBoundingRect(0, scratch);
                    posX = playerOne.posX;
                    posY = scratch[1] << 8;
                }
                if (animDone) {
                    Game.deactivateActor(id);
                    return;
                }
                break;
            case 14:
            case 15:
                // States 14 and 15 move on to 15 and 16 when each animation ends; state < 16
                // always holds here.
                if (animDone && state < 16) {
                    setDirectAnimation(state + 1, true);
                    return;
                }
                break;
            case 17:
            case 18:
                // While eventFlag is 1 the method returns each tick, so the default removal below
                // is never reached.
                if (eventFlag == 1) {
                    getBoundingRect(1, scratch);
                    if (state == 17) {
                        // Effect 13 is attached to the owner on every frame where box 1 is
                        // non-empty, so it can be attached on several frames in a row.
                        if (scratch[0] != scratch[2]) {
                            if (ownerId == playerTwo.id) {
                                attachEffect(playerTwo, 13, 0);
                            } else {
                                attachEffect(playerOne, 13, 0);
                            }
                        }
                    } else if (state == 18 && scratch[0] != scratch[2]) {
                        if (ownerId == playerTwo.id) {
                            // The owner is moved to this effect's position before warpTo runs
                            // against the opponent.
                            playerTwo.posX = posX;
                            playerTwo.posY = posY;
                            playerTwo.warpTo(playerOne);
                        } else {
                            playerOne.posX = posX;
                            playerOne.posY = posY;
                            playerOne.warpTo(playerTwo);
                        }
                    }
                    if (animDone) {
                        Game.deactivateActor(id);
                    }
                    return;
                }
                break;
            default:
                if (animDone) {
                    Game.deactivateActor(id);
                }
                break;
        }
    }

    private void processTracking() {
        switch (state) {
            case 0: {
                if (animDone) {
                    Game.deactivateActor(id);
                }

                break;
            }
            case 1: {
                if (animDone) {
                    Game.deactivateActor(id);
                }

                // Follows the owner's position every tick, including the tick it is removed.
                if (ownerId == playerTwo.id) {
                    posX = playerTwo.posX;
                    posY = playerTwo.posY;
                } else if (ownerId == playerOne.id) {
                    posX = playerOne.posX;
                    posY = playerOne.posY;
                }

                break;
            }
            case 2: {
                if (animDone) {
                    Game.deactivateActor(id);
                }

                if (ownerId == playerTwo.id) {
                    posX = playerTwo.posX;
                    posY = playerTwo.posY;
                } else if (ownerId == playerOne.id) {
                    posX = playerOne.posX;
                    posY = playerOne.posY;
                }

                break;
            }
            case 3: {
                if (animDone) {
                    // Moves on to state 4, which keeps following the top of the owner's box until
                    // the owner loses status 1.
                    setDirectAnimation(4, false);
                }

                if (ownerId == playerTwo.id) {
                    playerTwo.getBoundingRect(0, scratch);

                    posX = playerTwo.posX;
                    posY = (scratch[1] << 8);
                } else if (ownerId == playerOne.id) {
                    playerOne.getBoundingRect(0, scratch);

                    posX = playerOne.posX;
                    posY = (scratch[1] << 8);
                }

                break;
            }
            case 4: {
                if (ownerId == playerTwo.id) {
                    playerTwo.getBoundingRect(0, scratch);

                    posX = playerTwo.posX;
                    posY = (scratch[1] << 8);

                    if (!playerTwo.hasStatus(1)) {
                        Game.deactivateActor(id);
                    }
                } else if (ownerId == playerOne.id) {
                    playerOne.getBoundingRect(0, scratch);

                    posX = playerOne.posX;
                    posY = (scratch[1] << 8);

                    if (!playerOne.hasStatus(1)) {
                        Game.deactivateActor(id);
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /* Draws the portrait banner of whichever player currently has one running. */
    static void drawGame(Graphics graphics) {
        // Only one banner is drawn per frame, and player one's wins while both run.
        if (oneCutInActive) {
            Game.drawSubtiledBackdrop(graphics, 0, oneBannerY, oneBarHeight);
            // Resets the clip to the full 240 by 320 screen after the backdrop draw.
            graphics.setClip(0, 0, 240, 320);
            // Facing right, the portrait is mirrored and enters from the left edge at x = slide -
            // width. Slide 1 leaves it almost fully off-screen and slide = width puts it at x 0.
            // Facing left, it enters from the right at 240 - slide.
            if (!oneFacingLeft) {
                Game.drawFrame(Game.bgImage, Game.comboTable[oneFrame][0], Game.comboTable[oneFrame][1], Game.comboTable[oneFrame][2], Game.comboTable[oneFrame][3], 2, oneSlide - cutInWidth, oneBannerY, 0);
            } else {
                Game.drawFrame(Game.bgImage, Game.comboTable[oneFrame][0], Game.comboTable[oneFrame][1], Game.comboTable[oneFrame][2], Game.comboTable[oneFrame][3], 0, 240 - oneSlide, oneBannerY, 0);
            }
            // The white flash shows on ticks 8 and 10. At tick 11 the banner is already inactive
            // and is not drawn.
            if (oneFlashTicks >= 8 && oneFlashTicks % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, oneBannerY, 240, Game.faceBackHeight);
                return;
            }
        } else if (twoCutInActive) {
            Game.drawSubtiledBackdrop(graphics, 0, twoBannerY, twoBarHeight);
            graphics.setClip(0, 0, 240, 320);
            if (!twoFacingLeft) {
                Game.drawFrame(Game.boxImage, Game.comboTable[twoFrame][0], Game.comboTable[twoFrame][1], Game.comboTable[twoFrame][2], Game.comboTable[twoFrame][3], 2, twoSlide - cutInWidth, twoBannerY, 0);
            } else {
                Game.drawFrame(Game.boxImage, Game.comboTable[twoFrame][0], Game.comboTable[twoFrame][1], Game.comboTable[twoFrame][2], Game.comboTable[twoFrame][3], 0, 240 - twoSlide, twoBannerY, 0);
            }
            if (twoFlashTicks >= 8 && twoFlashTicks % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, twoBannerY, 240, Game.faceBackHeight);
            }
        }
    }

    /*
     * Tests this actor's rect against the given one; a hit from player one's
     * side also passes both players to every contact handler.
     */
    private boolean checkCollision(short[] rect) {
        // A rect whose two corners coincide is empty and never collides.
        if (rect[0] == rect[2] && rect[1] == rect[3]) {
            return false;
        }
        // This refills scratchRect with this actor's box 1, which every caller then passes on to
        // setDeathState or setTargetPosition, so the hit test has to run before those calls.
        getBoundingRect(1, scratchRect);
        if (scratchRect[0] == scratchRect[2] && scratchRect[1] == scratchRect[3]) {
            return false;
        }
        boolean overlaps;
        // Strict comparisons mean rects that only share an edge do not overlap. Contact handlers
        // run only when the mover is player one or an actor owned by player one, and then always
        // against player two unless player two has status 128. The overlap result is returned
        // either way.
        if ((overlaps = scratchRect[0] < rect[2] && scratchRect[1] < rect[3]
                && scratchRect[2] > rect[0] && scratchRect[3] > rect[1])
                && (this == playerOne || this != playerTwo && ownerId == playerOne.id)) {
            Fighter target = playerTwo;
            if (!target.hasStatus(128) && target == playerTwo) {
                for (byte k = 0; k < Game.contactHandlers.items.length; k++) {
                    Combat.onContact(this, target, Game.contactHandlers.itemAt(k));
                }
                return overlaps;
            }
        }
        return overlaps;
    }
}
