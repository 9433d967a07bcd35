import javax.microedition.lcdui.Graphics;

/**
 * One instance per actor slot: fighters, shots and effects. playerOne and playerTwo point at the two
 * players, each updated against the other, and updateActor drives each actor from its actorType and
 * state.
 */
public final class Fighter
{
    static Fighter playerOne;
    static Fighter playerTwo;
    private int updateTicks = 50;
    /** Actor slot, -1 while unused */
    int slotIndex;
    /** Record index the actor was loaded from */
    int actorId;
    private int cooldownTimer;
    private SpriteSheet animator;
    int state;
    private int savedState;
    private boolean chainWindowOpen;
    private int chainWindowTimer;
    private short[] pathPoints;
    private boolean flippedVertically;
    boolean facingLeft;
    int moveId;
    int xPos;
    int posY;
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;
    int drawLayer;
    int actorType;
    int frameSet;
    private int attrFlags;
    private static byte[] scratchBytes = new byte[4];
    private int keyFrameTicks;
    private int keyFrameDuration;
    private int frameNumber;
    private int frameStep;
    boolean animDone;
    private int attackTimer;
    static byte speakerIndex;
    boolean hidden = false;
    int trackIndex;
    int trackKeyIndex = 0;
    static boolean trackDialogOpen = false;
    /**
     * Shared scratch box filled by getVertices: left, top, right, bottom in pixels. The spawn helpers
     * read their position from entries 0 and 1, so callers fill it first.
     */
    static short[] sharedBox = new short[4];
    private static short[] boundsBuffer = new short[4];
    private int animCounter;
    private int cooldown;
    static boolean dialogDone = true;
    static int portraitSide;
    private static boolean portraitSliding;
    static int portraitX;
    private static boolean ready;
    static boolean resultBannerPending = true;
    public static short[] matchStats;
    static int maxHealth;
    static int maxStock;
    static int armorMax;
    static int energyPerStock;
    private static int roundTime;
    private static int hurtEnergyGain;
    private static int attackEnergyGain;
    private static int hitEnergyGain;
    private static short[][] powerTable;
    private static short[][] baseStatTable;
    static int fighterCount;
    private static short[] energyRegen;
    private static short[] armorRegen;
    private static short[][][] hitCueTable;
    private static short[][][] stateCueTable;
    private static int chainWindowLength;
    private static short[][] launchStateTable;
    private static short[][][] effectTable;
    private static short[][] reactionTable;
    private static short[][] timedEffectTable;
    private static short[][] rangeTable;
    private static short[][][][] aiTable;
    private static int threatRange;
    private static short[] waitRange;
    static int aiDifficulty = 0;
    private static short[] aggression;
    private static short[][] damageScale;
    private static short[][] hitSparkTable;
    /**
     * Set on any registered hit. It is static, so it is shared by both fighters.
     */
    private static boolean hitRegistered = false;
    private static short[][] chargeTable = null;
    private int savedX;
    private int savedY;
    private int controllerId;
    private int flags;
    static final int[] moveFlags = new int[]{
            0, 0, 0, 33, 32, 36, 32, 32, 32, 32, 32, 32, 32, 16, 128, 128, 800, 800, 17039456, 17039456, 288, 262144, 262144, 262144, 0, 0, 4352, 256, 40, 40, 40, 32,
            32, 48, 8192, 17039456, 256, 17039456, 32, 0, 40, 4136, 4136, 6295592, 4136, 4136, 4136, 4136, 4136, 4136, 40, 40, 4392, 4136, 4136, 40, 40, 4136, 4136, 4136,
            4136, 4136, 40, 4136, 4136, 4128, 4128, 4136, 40, 4136, 1052928, 4352, 0, 0, 2097152, 32, 2097152, 4128, 0, 0, 0, 0, 16777312, 0, 32, 2097952, 2097184, 256, 0, 2097952, 2097184
    };
    private int statusFlags;
    private static short[][] airAttackFrames;
    private int airAttackStep;
    private boolean airAttackReady = true;
    private static byte sideShotsDone;
    byte frameCounter = 0;
    static int throwTimer = 0;
    private static int aiModeTicks;
    private static int aiModeDuration;
    private static int aiFlags;
    private static int aiHeldKey;
    private static int aiChainStep;
    private short[] aiChainRow;
    private static boolean playerOneEffectActive = false;
    private static boolean playerTwoEffectActive = false;
    private static short[] impactPoint = new short[2];
    private static boolean[] shotReady;
    /**
     * Slot index of the player this actor belongs to, compared against playerOne.slotIndex and
     * playerTwo.slotIndex.
     */
    int ownerSlot;
    private byte spawnTag = -1;
    private int deathState;
    private static byte bounceCount = 0;
    private boolean followUpReady;
    private static boolean cutInFreeze = false;
    private static short cutInWidth = 90;
    private static short oneSlide = 1;
    private static boolean oneFacingLeft = false;
    private static short oneBannerY = 0;
    private static boolean oneCutInActive = false;
    private static short onePortrait = 0;
    private static short twoSlide = 1;
    private static boolean twoFacingLeft = false;
    private static short twoBannerY = 0;
    private static boolean twoCutInActive = false;
    private static short twoPortrait = 0;
    private static short oneBarHeight = 0;
    private static short twoBarHeight = 0;
    private static short oneFlashTicks = 0;
    private static short twoFlashTicks = 0;

    static
    {
        short[] tens = {10, 20, 30, 40, 50};
        short[] firstTens = {10, 20};
        short[] fives = {5, 5, 5, 5};
    }

    public Fighter()
    {
        // New actors start free, so load() will accept them.
        this.slotIndex = -1;
    }

    /**
     * Loads the actor record recordIndex into the given slot.
     * @param slot the actor slot
     * @param recordIndex the record index, or a negative value for none
     */
    final boolean load(int slot, int recordIndex)
    {
        // A slot already in use is refused, and the actor is left untouched.
        if (this.slotIndex >= 0)
            return false;
        // Set before reset(), which does not clear actorId.
        this.actorId = recordIndex;
        this.reset();
        if (recordIndex >= 0) 
        {
            byte[] data = GameCanvas.rawBuffer;
            int offset = GameCanvas.recordOffsets[recordIndex];
            offset += 2;
            this.actorType = data[offset++];
            this.state = data[offset++];
            // Bit 0 mirrors horizontally and bit 1 mirrors vertically, both in boxes and in
            // drawing.
            int transform = GameCanvas.readBigEndian(data, offset, 4);
            offset += 4;
            this.facingLeft = (transform & 1) != 0;
            this.flippedVertically = (transform & 2) != 0;
            this.drawLayer = data[offset++];
            
            /* read path data */
            int pathSize = data[offset++] >> 1;
            this.pathPoints = new short[pathSize];
            // Positions are kept in 8.8 fixed point, so pixel 100 becomes 25600.
            this.xPos = GameCanvas.readBigEndian(data, offset, 2) << 8;
            offset += 2;
            this.posY = GameCanvas.readBigEndian(data, offset, 2) << 8;
            offset += 2;
            offset += 8; /* skip 8 bytes */
            if (pathSize > 0)
            {
                for (int i = 0; i < pathSize; i++)
                {
                    this.pathPoints[i] = (short) GameCanvas.readBigEndian(data, offset, 2);
                    offset += 2;
                }
            }
            // The animator must be set before setAnimation, which reads its tables.
            this.animator = GameCanvas.spriteSheets[this.actorType];
            this.setAnimation(this.state, true);
        } 
        else
        {
            this.actorType = -1;
        }
        // The slot is marked in use only at the end, so release() works only after a completed
        // load.
        this.slotIndex = slot;
        return true;
    }

    final boolean release()
    {

        this.facingLeft = false;
        this.flippedVertically = false;
        if (this.animator != null)
        {
            this.animator = null;
        }
        if (this.slotIndex < 0) 
        {
            return false;
        }
        // Flag 0x400 is carried over to the grid entry of the source record before the slot is
        // freed.
        if ((this.attrFlags & 0x400) != 0)
        {
            GameCanvas.recordFlags[actorId] |= 0x400;
        }
        this.slotIndex = -1;
        return true;
    }

    /**
     * Activates a free actor of the given type at the given position.
     * @return the created actor object
     */
    static Fighter create(final int type, final int startState, int x, final int y, final boolean flip)
    {
        final Fighter newOne = GameCanvas.activateActor(-1, true);
        // Stored as given, so callers pass 8.8 fixed-point values, unlike load(), which shifts
        // pixel values.
        newOne.xPos = x;
        newOne.posY = y;
        newOne.actorType = type;
        newOne.animator = GameCanvas.spriteSheets[type];
        newOne.facingLeft = flip;
        newOne.drawLayer = 10;
        newOne.cooldown = -1;
        if (startState != -1)
        {
            newOne.setAnimation(startState, true);
        }
        newOne.initByType();
        return newOne;
    }

    /**
     * Leaves the slot, record index, state and flip flags as they are. The animator is cleared, so
     * it must be reassigned before setAnimation.
     */
    final boolean reset()
    {
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.drawLayer = -1;
        this.attackTimer = 0;
        this.cooldownTimer = 0;
        this.frameSet = 0;
        this.attrFlags = 0;
        this.updateTicks = 50;
        this.pathPoints = null;
        this.animator = null;
        return true;
    }

    final short[] getVertices(int type, short[] dst)
    {
        // Each frame holds three 4-byte boxes in frameBoxes. Frame 3 with type 1 reads bytes 40
        // to 43.
        int frameOffset = frameNumber * 12;
        // Any exception is swallowed, so dst may be returned partly written or holding earlier
        // values.
        try
        {
            if (type != 2)
            {
                if (type == 0)
                {
                    System.arraycopy(animator.frameBoxes, frameOffset, scratchBytes, 0, 4);
                }
                else if (type == 1)
                {
                    System.arraycopy(animator.frameBoxes, frameOffset + 4, scratchBytes, 0, 4);
                }
                else
                {
                    System.arraycopy(animator.frameBoxes, frameOffset + 8, scratchBytes, 0, 4);
                }
                // The box bytes are signed offsets from the actor's origin, in the range -128 to
                // 127.
                dst[0] = scratchBytes[0];
                dst[1] = scratchBytes[1];
                dst[2] = scratchBytes[2];
                dst[3] = scratchBytes[3];

                if (this.facingLeft)
                {
                    // Mirrors horizontally by swapping and negating the left and right edges: (-5,
                    // 10) becomes (-10, 5).
                    short tmp = dst[0];
                    dst[0] = (short) -dst[2];
                    dst[2] = (short) -tmp;
                }
                if (this.flippedVertically)
                {
                    short tmp = dst[1];
                    dst[1] = (short) -dst[3];
                    dst[3] = (short) -tmp;
                }
                MathUtil.offset(dst, this.xPos >> 8, this.posY >> 8);
            }
            else
            {
                // Type 2 takes a fixed 4-entry box per record index from GameCanvas.recordBoxes, with no
                // flip or offset applied.
                System.arraycopy(GameCanvas.recordBoxes, this.actorId << 2, dst, 0, 4);
            }
        }
        catch (Exception e)
        {
        }
        return dst;
    }

    final void setAnimation(int newState, boolean forceUpdate)
    {
        if (newState == this.state && !forceUpdate)
        {
            return;
        }
        this.animDone = false;
        this.state = newState;
        this.frameStep = 0;
        this.keyFrameTicks = 0;
        // frameStep is 0 here, so the first keyframe of the new state is loaded.
        loadKeyFrame();
        // animMotionIds picks a group of four entries in motionValues: velX, velY, accelX, accelY. For
        // example, motionId 2 reads entries 8 to 11.
        byte motionId = animator.animMotionIds[this.state];
        accelY = 0;
        velY = 0;
        velY = animator.motionValues[(motionId << 2) + 1];
        accelY = animator.motionValues[(motionId << 2) + 3];
        velX = 0;
        accelX = 0;
        velX = animator.motionValues[motionId << 2];
        if (this.facingLeft)
        {
            velX = -velX;
        }
        accelX = animator.motionValues[(motionId << 2) + 2];
        if (this.facingLeft)
        {
            accelX = -accelX;
        }
        this.animCounter = 0;
        // This reverses the horizontal motion again, so with facingLeft also set the two flips
        // cancel.
        if (hasFlag(4))
        {
            velX = -velX;
            accelX = -accelX;
        }
    }

    private int advanceFrame()
    {
        // A negative keyFrameTicks stops the count, which holds the current frame indefinitely.
        if (keyFrameTicks >= 0)
        {
            keyFrameTicks++;
        }
        // A keyframe of duration d advances on the d-th call after it loads. Durations 0 and 1
        // both advance on the next call.
        if (keyFrameTicks < keyFrameDuration)
        {
            return this.frameNumber;
        }
        this.frameStep++;
        try
        {
            if (this.frameStep >= animator.animLengths[this.state])
            {
                // Without flag 0x10 the step is set to -1, so the next advance wraps to keyframe 0
                // and the animation loops. With the flag it stays on the last keyframe. animDone
                // is set in both cases.
                if ((this.attrFlags & 0x10) == 0)
                {
                    this.frameStep = -1;
                }
                else
                {
                    this.frameStep--;
                }
                this.animDone = true;
                return 0;
            }
        }
        catch (Exception e)
        {
        }
        this.keyFrameTicks = 0;
        loadKeyFrame();
        return this.frameNumber;
    }

    private void loadKeyFrame()
    {
        /* upper bits: frame number, lower 5 bits: frame duration */
        int packed = (this.animator.animKeyFrames[this.state][this.frameStep<<1]<<8) + (this.animator.animKeyFrames[this.state][(this.frameStep<<1)+1]&0xff);
        // Example: bytes 0x01 and 0x43 give packed = 323, which is frame 10 with a duration of 3.
        this.frameNumber = packed >> 5;
        this.keyFrameDuration = packed & 0x1f;
    }

    final void paint(Graphics graphics)
    {
        if (GameCanvas.fightHalted)
        {
            GameCanvas.hitStopFlag = 0;
        }
        if (GameCanvas.animFrame2 != 0 && this.hidden)
        {
            return;
        }
        if (GameCanvas.animStep == 76 && this.actorType == 9)
        {
            return;
        }
        if (this.actorType == 8)
        {
            // Pins this type to the horizontal centre of the 240-pixel view, at the camera offset
            // plus 120, in 8.8 form.
            xPos = (GameCanvas.viewLeft + 120)<<8;
        }
        try
        {
            // Actors with flag 0x4000 free their slot as soon as their animation finishes, and are
            // not drawn.
            if (this.animDone && (this.attrFlags & 0x4000) != 0)
            {
                GameCanvas.deactivateActor(this.slotIndex);
                return;
            }
            if (this.controllerId == 0)
            {
                if (GameCanvas.currentLevel == GameCanvas.enemyId)
                {
                    this.animator.imageBank = GameCanvas.sprites[this.actorType];
                }
            }
            else if (this.controllerId == 1 && GameCanvas.currentLevel == GameCanvas.enemyId)
            {
                this.animator.imageBank = GameCanvas.rivalPaletteBank;
            }
            if (this.actorType == 10 && (this.state == 11 || this.state == 23))
            {
                graphics.setColor(56);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (this.actorType == 26)
            {
                return;
            }
            if (((isPlayerKind(this.actorType) && !hasFlag(0x800000)) || this.actorType == 13) && (this.actorType != 0 || this.moveId != 76))
            {
                if (!this.hasStatus(4))
                {
                    getVertices(0, sharedBox);
                    if (!(this.facingLeft ? (sharedBox[2] < GameCanvas.viewLeft) : (sharedBox[0] > GameCanvas.viewLeft + 240))
                            && sharedBox[3] <= 240)
                    {                    
                        int w = Math.abs(sharedBox[2] - sharedBox[0]);
                        int z = (w - (238 - (this.posY >> 8)>>3));
                        int marker = 0;
                        if (this.posY >= 0xF000)
                        {
                            if (z < 40)
                            {
                                marker = 0;
                            }
                        }
                        else if (z < 8)
                        {
                            marker = GameCanvas.shadowFrameRects.length-1;
                        }
                        // 60928 is 238 << 8, so dist is the height in pixels above the line y =
                        // 238. For example, y = 200 gives 38, which selects marker 2.
                        int dist = (60928 - (this.posY))>>8;
                        // (238 - y) >> 3 binds first. y = 198 gives z = 3, so the marker is drawn
                        // at y = 237.
                        z = 8 - (238 - (this.posY >> 8)>>3);
                        /* pick the marker frame by height above the ground */
                        if (dist > 80)
                            marker = -1;
                        else if (dist > 60)
                            marker = 3;
                        else if (dist > 30)
                            marker = 2;
                        else if (dist > 20)
                            marker = 1;
                        else if (dist < 0 || dist >= 0)
                            marker = 0;
                        // More than 80 pixels up, marker is -1 and no marker is drawn.
                        if (marker >= 0)
                        {
                            GameCanvas.drawRegion(GameCanvas.groundShadowImage, GameCanvas.shadowFrameRects[marker][0], GameCanvas.shadowFrameRects[marker][1], GameCanvas.shadowFrameRects[marker][2], GameCanvas.shadowFrameRects[marker][3], 0, (this.xPos >> 8) - GameCanvas.viewLeft, 238 - z / 2, 24);
                            GameCanvas.drawRegion(GameCanvas.groundShadowImage, GameCanvas.shadowFrameRects[marker][0], GameCanvas.shadowFrameRects[marker][1], GameCanvas.shadowFrameRects[marker][2], GameCanvas.shadowFrameRects[marker][3], 2, (this.xPos >> 8) - GameCanvas.viewLeft, 238 - z / 2, 0);

                        }
                    }
                }
            }
            int frameIdx = this.frameNumber;
            if (this.actorType == 12 && this.state == 1)
            {
                if (GameCanvas.hasStageFlag(4) && GameCanvas.animFrame2 != 0)
                {
                    if ((Fighter.portraitSide % 2) == 0)
                    {
                        // Draws the image with its bottom edge at y = 280, choosing the call by
                        // the parity of portraitSide.
                        GameCanvas.drawRegion(GameCanvas.heroBodyImages[Fighter.speakerIndex], 0, 0, GameCanvas.heroBodyImages[Fighter.speakerIndex].getWidth(), GameCanvas.heroBodyImages[Fighter.speakerIndex].getHeight(), 2, Fighter.portraitX, 280 - GameCanvas.heroBodyImages[Fighter.speakerIndex].getHeight(), 0);
                    }
                    else
                    {
                        GameCanvas.screenGraphics.drawImage(GameCanvas.heroBodyImages[Fighter.speakerIndex], Fighter.portraitX, 280 - GameCanvas.heroBodyImages[Fighter.speakerIndex].getHeight(), 0);
                    }
                }
                else
                {
                    if ((Fighter.portraitSide % 2) == 0)
                    {
                        // Draws the image with its bottom edge on the bottom of the 320-pixel
                        // screen.
                        GameCanvas.screenGraphics.drawImage(GameCanvas.playerBodyImage, Fighter.portraitX, 320 - GameCanvas.playerBodyImage.getHeight(), 0);
                    }
                    else
                    {
                        GameCanvas.screenGraphics.drawImage(GameCanvas.enemyBodyImage, Fighter.portraitX, 320 - GameCanvas.enemyBodyImage.getHeight(), 0);
                    }
                }
            }
            /* these types are drawn in screen coordinates */
            if (this.actorType == 19 || this.actorType == 11)
            {
                this.animator.paintFrame(0, frameIdx, this.xPos >> 8, this.posY >> 8, this.facingLeft, this.flippedVertically);
            }
            else if (this.actorType == 10 && (this.state == 11 || this.state == 23))
            {
                /* fixed screen position */
                this.animator.paintFrame(0, frameIdx, 120, 150, this.facingLeft, this.flippedVertically);
            }
            else
            {
                // Converts world coordinates to screen coordinates by subtracting both camera
                // offsets.
                this.animator.paintFrame(0, frameIdx, (this.xPos >> 8) - GameCanvas.viewLeft, (this.posY >> 8) - GameCanvas.viewTop, this.facingLeft, this.flippedVertically);
            }
            graphics.setClip(0, 0, 240, GameState.screenHeight);
            // The frame advances after drawing, so each frame is shown before the next keyframe is
            // loaded.
            if (GameCanvas.hitStopFlag == 0 && GameCanvas.running)
            {
                if (!GameCanvas.hud.isVisible())
                {
                    // With cutInFreeze set, only type 10 in states 8 and 11 animates. Otherwise
                    // every actor advances while the sequence is idle.
                    if (cutInFreeze)
                    {
                        if ((this.actorType == 10 && this.state == 8) || (this.actorType == 10 && this.state == 11))
                        {
                            advanceFrame();
                        }
                    }
                    else if (GameCanvas.isScriptStepDone())
                    {
                        advanceFrame();
                    }
                }
            }
            if (this.actorType == 12 && this.state == 1 && !portraitSliding)
            {
                GameCanvas.drawGlyphGrid(TrainingHint.textPages[GameCanvas.pageIndex], GameCanvas.screenGraphics, 17, (this.posY >> 8) - 47, 203, 16, 0, 0);
            }
        }
        catch (Exception e)
        {
            // Any exception ends this actor's drawing for the frame after being printed.
            e.printStackTrace();
        }
    }

    /**
     * Moves the actor along its keyframe track.
     * Each keyframe is 8 bytes: time, state, label index, x (2 bytes), y (2 bytes), flags.
     */
    final void updateTrack()
    {
        // Once any actor has opened a label screen, every track update is skipped until this
        // static flag is cleared.
        if (trackDialogOpen)
        {
            return;
        }
        byte[] track = GameCanvas.cutsceneTracks[GameCanvas.cutsceneId][this.trackIndex];
        int keyCount = track.length / 8;
        while (true)
        {
            // The flags byte: bit 0 is facing, bit 1 hides the actor, bit 2 removes it.
            byte keyFlags = track[(this.trackKeyIndex << 3) + 7];
            if (GameCanvas.cutsceneTime == (track[this.trackKeyIndex << 3] & 0xff))
            {
                if (GameCanvas.cutsceneStep % 3 == 0)
                {
                    if ((keyFlags&4) != 0)
                    {
                        GameCanvas.deactivateActor(this.slotIndex);
                        GameCanvas.recordFlags[this.actorId] |= 0x400;
                        return;
                    }
                    this.hidden = false;
                    // hidden is cleared on every matched keyframe, so an actor stays hidden only
                    // while it sits on a keyframe with bit 1 set.
                    if ((keyFlags&2) != 0)
                    {
                        this.hidden = true;
                        return;
                    }
                    byte labelIndex = track[(this.trackKeyIndex << 3) + 2];
                    int keyState = (track[(this.trackKeyIndex << 3) + 1] & 0xff);
                    facingLeft = (keyFlags&1) == 1;
                    this.setAnimation(keyState, true);
                    // A negative label index means the keyframe opens no label screen.
                    if (labelIndex >= 0)
                    {
                        trackDialogOpen = true;
                        GameCanvas.runScriptLine(GameCanvas.scriptLines[labelIndex + 0]);
                        GameCanvas.setScreen(16);
                        return;
                    }
                }
                break;
            }
            // Stop searching once the time lies past the final keyframe or strictly between this
            // keyframe and the next. When trackKeyIndex is on the last keyframe, the first test
            // short-circuits, so the next keyframe's time is not read.
            if (GameCanvas.cutsceneTime > (track[track.length - 8] & 0xff)
                    || GameCanvas.cutsceneTime > (track[this.trackKeyIndex << 3] & 0xff) && GameCanvas.cutsceneTime < (track[(this.trackKeyIndex << 3) + 8] & 0xff))
            {
                break;
            }
            // Step back towards an earlier keyframe. At index 0 there is nothing earlier, so the
            // update ends without moving.
            if (GameCanvas.cutsceneTime < (track[this.trackKeyIndex << 3] & 0xff))
            {
                this.trackKeyIndex--;
                if (this.trackKeyIndex < 0)
                {
                    this.trackKeyIndex = 0;
                    return;
                }
                continue;
            }
            if (GameCanvas.cutsceneTime >= (track[(this.trackKeyIndex << 3) + 8] & 0xff))
            {
                this.trackKeyIndex++;
            }
        }
        // The last keyframe has no successor to blend towards, so the position keeps its previous
        // value there.
        if (this.trackKeyIndex < keyCount - 1)
        {
            /* interpolate between this keyframe and the next one */
            short x0 = GameCanvas.combineBytes(track[(this.trackKeyIndex << 3) + 3], track[(this.trackKeyIndex << 3) + 3 + 1]);
            short y0 = GameCanvas.combineBytes(track[(this.trackKeyIndex << 3) + 5], track[(this.trackKeyIndex << 3) + 5 + 1]);
            short x1 = GameCanvas.combineBytes(track[(this.trackKeyIndex << 3) + 3 + 8], track[(this.trackKeyIndex << 3) + 3 + 8 + 1]);
            short y1 = GameCanvas.combineBytes(track[(this.trackKeyIndex << 3) + 5 + 8], track[(this.trackKeyIndex << 3) + 5 + 8 + 1]);
            // The gap between keyframe times is multiplied by 3 because cutsceneStep advances three
            // steps per unit of keyframe time; actions above fire only when cutsceneStep % 3 is 0.
            // For example, times 10 and 14 with cutsceneStep 36 give diff 12 and elapsed 6.
            int diff = ((track[(this.trackKeyIndex << 3) + 8] & 0xff) - (track[this.trackKeyIndex << 3] & 0xff)) * 3;
            int elapsed = GameCanvas.cutsceneStep - (track[this.trackKeyIndex << 3] & 0xff) * 3;
            // Interpolates in whole pixels and then converts to 8.8. Multiplying before dividing
            // keeps precision: x0 = 100 and x1 = 160 at 6/12 give 130, stored as 130 << 8.
            this.xPos = (x0 + (x1 - x0) * elapsed / diff)<<8;
            this.posY = (y0 + (y1 - y0) * elapsed / diff)<<8;
        }
    }

    final void updateActor() {
        // slotIndex holds this fighter's slot in the actor table: it is passed to deactivateActor and
        // matched against ownerSlot. -1 means no slot, and then even updateEffects is skipped.
        if (slotIndex == -1) {
            return;
        }
        // While cutInFreeze is set, animCounter and updateTicks stop counting frames.
        if (!cutInFreeze) {
            animCounter++;
            updateTicks++;
        }
        // Label for break dispatch, used by action 15 to skip its landing step.
        dispatch:
        switch (actorType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Logic for actions 0-5 and 6-24 runs only on frames where animFrame2 is 0 and
                // cutInFreeze is off.
                if (GameCanvas.animFrame2 == 0 && !cutInFreeze) {
                    // Without flag 8388608 the generic updatePlayer() runs instead. With the flag,
                    // actions 1, 3 and 5 do nothing here.
                    if (!this.hasFlag(8388608)) {
                        this.updatePlayer();
                        break;
                    }
                    if (this.actorType == 0) {
                        Fighter victim;
                        Fighter owner;
                        // owner is the player whose slot equals ownerSlot, and victim is the other
                        // player.
                        if (this.ownerSlot == playerOne.slotIndex) {
                            victim = playerTwo;
                            owner = playerOne;
                        } else {
                            victim = playerOne;
                            owner = playerTwo;
                        }
                        switch (this.state) {
                            case 71:
                                if (this.animDone) {
                                    this.setAnimation(72, true);
                                }
                                break;
                            case 72: {
                                victim.getVertices(0, sharedBox);
                                this.getVertices(1, boundsBuffer);
                                // Equal x at indexes 0 and 2 means a zero-width box, so no hit is
                                // applied this frame.
                                if (boundsBuffer[0] != boundsBuffer[2]) {
                                    victim.receiveHit(this, boundsBuffer, sharedBox);
                                }
                                if (this.animDone) {
                                    this.setAnimation(73, true);
                                    victim.startKnockback(owner);
                                }
                                break;
                            }
                            case 73: {
                                victim.getVertices(0, sharedBox);
                                this.getVertices(1, boundsBuffer);
                                if (boundsBuffer[0] != boundsBuffer[2]) {
                                    victim.receiveHit(this, boundsBuffer, sharedBox);
                                }
                                // Position moves by the old velocity first, then velocity takes
                                // the acceleration. E.g. velX 15360 and accelX 2560 move 60 px,
                                // then the next frame moves 70 px.
                                this.xPos += this.velX;
                                this.posY += this.velY;
                                this.velX += this.accelX;
                                this.velY += this.accelY;
                                // Because + binds tighter than <<, the bounds are viewLeft << 8 and
                                // (viewLeft + 240) << 8. With viewLeft 100 that is 25600 to 87040.
                                // The stage ends only once the actor is outside that band or above
                                // posY 0, and frameStep is above 4.
                                if (this.xPos >= GameCanvas.viewLeft << 8 && this.xPos <= GameCanvas.viewLeft + 240 << 8 && this.posY >= 0 || this.frameStep <= 4) {
                                    break;
                                }
                                victim.moveId = 18;
                                victim.setFlags(moveFlags[victim.moveId]);
                                victim.setAnimation(18, true);
                                this.setAnimation(75, true);
                                break;
                            }
                            case 75:
                                if (this.animDone) {
                                    restoreShotReady(this);
                                    GameCanvas.deactivateActor(this.slotIndex);
                                    // sideShotsDone is static, so it is shared by every fighter and
                                    // never reset in this method. The first finished stage does
                                    // nothing extra. The second and later ones put the owner back
                                    // at savedX, savedY in animation 71.
                                    if (++sideShotsDone > 1) {
                                        owner.moveId = 78;
                                        owner.xPos = owner.savedX;
                                        owner.posY = owner.savedY;
                                        owner.setFlags(moveFlags[owner.moveId]);
                                        owner.setAnimation(71, true);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (this.actorType == 4) {
                        boolean hit = false;
                        // Walk the linked list of active actors
                        int index = GameCanvas.activeHead;
                        while (index >= 0) {
                            final int next = GameCanvas.actorNextLinks[index];
                            final Fighter other = GameCanvas.actorPool[index];
                            // Player-kind targets without flag 8388608 are hit unless they are in
                            // this actor's own lane or carry flag 256. Any other actor with flag
                            // 65536 from another lane is destroyed together with this one.
                            if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                    other.getVertices(0, sharedBox);
                                    if (this.checkCollision(sharedBox)) {
                                        this.setImpactPoint(boundsBuffer, sharedBox);
                                        create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, this.facingLeft);
                                        // Flag 64 is added only to targets without flag 16.
                                        // Targets with flag 16 switch to moveId 33 and
                                        // animation 54 and get no spark.
                                        if (!other.hasFlag(16)) {
                                            other.addFlags(64);
                                        }
                                        other.receiveHit(this, boundsBuffer, sharedBox);
                                        if (other.hasFlag(16)) {
                                            other.moveId = 33;
                                            other.setFlags(moveFlags[other.moveId]);
                                            other.setAnimation(54, false);
                                        } else {
                                            int sparkX = impactPoint[0] << 8;
                                            int sparkY = impactPoint[1] << 8;
                                            // State 69 also sets the other player to moveId 85
                                            // and spawns a burst. The spark then moves from the
                                            // aim point to the target's position.
                                            if (this.state == 69) {
                                                other.moveId = 86;
                                                other.setFlags(moveFlags[other.moveId]);
                                                other.setAnimation(35, false);
                                                if (other == playerTwo) {
                                                    playerOne.moveId = 85;
                                                    playerOne.setFlags(moveFlags[playerOne.moveId]);
                                                    playerOne.setAnimation(0, true);
                                                } else {
                                                    playerTwo.moveId = 85;
                                                    playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                                                    playerTwo.setAnimation(0, true);
                                                }
                                                final Fighter burst = create(7, 3, other.xPos, other.posY, this.facingLeft);
                                                burst.ownerSlot = this.ownerSlot;
                                                sparkX = other.xPos;
                                                sparkY = other.posY;
                                            }
                                            // The spark takes this actor's lane, so lane checks
                                            // treat it as the same side.
                                            final Fighter spark = create(7, 2, sparkX, sparkY, this.facingLeft);
                                            spark.ownerSlot = this.ownerSlot;
                                        }
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
                                        hit = true;
                                    }
                                }
                            } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                other.getVertices(0, sharedBox);
                                if (this.checkCollision(sharedBox)) {
                                    this.setImpactPoint(boundsBuffer, sharedBox);
                                    final Fighter spark = create(7, 2, impactPoint[0] << 8, impactPoint[1] << 8, this.facingLeft);
                                    spark.ownerSlot = this.ownerSlot;
                                    restoreShotReady(this);
                                    GameCanvas.deactivateActor(this.slotIndex);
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
                            // actor goes once its index-2 x is left of viewLeft, and a right-facing
                            // one once its index-0 x passes viewLeft + 240.
                            this.getVertices(1, sharedBox);
                            if (this.facingLeft) {
                                if (sharedBox[2] < GameCanvas.viewLeft) {
                                    restoreShotReady(this);
                                    GameCanvas.deactivateActor(this.slotIndex);
                                }
                            } else if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                                restoreShotReady(this);
                                GameCanvas.deactivateActor(this.slotIndex);
                            }
                        }
                        this.xPos += this.velX;
                        this.posY += this.velY;
                        this.velX += this.accelX;
                        this.velY += this.accelY;
                        break;
                    }
                    if (this.actorType == 2) {
                        switch (this.state) {
                            case 76:
                            case 77:
                            case 78: {
                                if (this.animDone) {
                                    // States 76 and 77 advance on finishing. State 78 resets both
                                    // players: the one matching ownerSlot to 0 and the other to 18,
                                    // then frees this actor.
                                    if (this.state >= 78) {
                                        if (this.ownerSlot == playerTwo.slotIndex) {
                                            playerTwo.moveId = 0;
                                            playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                                            playerTwo.setAnimation(0, false);
                                            playerOne.moveId = 18;
                                            playerOne.setFlags(moveFlags[playerOne.moveId]);
                                            playerOne.setAnimation(18, false);
                                        } else if (this.ownerSlot == playerOne.slotIndex) {
                                            playerOne.moveId = 0;
                                            playerOne.setFlags(moveFlags[playerOne.moveId]);
                                            playerOne.setAnimation(0, false);
                                            playerTwo.moveId = 18;
                                            playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                                            playerTwo.setAnimation(18, false);
                                        }
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
                                        // This break leaves only the state switch, so the velocity
                                        // step after it still runs on the frame the actor is
                                        // freed.
                                        break;
                                    }
                                    this.setAnimation(this.state + 1, true);
                                }
                                // The player not matching ownerSlot is carried: it is pinned to this
                                // actor's position every frame while states 76-78 run.
                                if (this.ownerSlot == playerOne.slotIndex) {
                                    playerTwo.xPos = this.xPos;
                                    playerTwo.posY = this.posY;
                                } else {
                                    playerOne.xPos = this.xPos;
                                    playerOne.posY = this.posY;
                                }
                                // Hits here neither free nor stop this actor, so an overlapping
                                // target is struck on every frame of the overlap.
                                int index = GameCanvas.activeHead;
                                while (index >= 0) {
                                    final int next = GameCanvas.actorNextLinks[index];
                                    final Fighter other = GameCanvas.actorPool[index];
                                    if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                        if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                this.setImpactPoint(boundsBuffer, sharedBox);
                                                create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, this.facingLeft);
                                                other.receiveHit(this, boundsBuffer, sharedBox);
                                            }
                                        }
                                    } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                        other.getVertices(0, sharedBox);
                                        if (this.checkCollision(sharedBox)) {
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
                        this.xPos += this.velX;
                        this.posY += this.velY;
                        this.velX += this.accelX;
                        this.velY += this.accelY;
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
                if (GameCanvas.animFrame2 == 0 && !cutInFreeze) {
                    switch (this.actorType) {
                        case 6: {
                            switch (this.state) {
                                case 0: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (other.hasFlag(16)) {
                                                        other.moveId = 33;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(54, false);
                                                    }
                                                    // A hit switches to deathState rather than freeing
                                                    // the slot at once. The lane owner gets flag 1024
                                                    // only while its moveId is 28.
                                                    this.setAnimation(this.deathState, false);
                                                    if (this.ownerSlot == playerTwo.slotIndex) {
                                                        if (playerTwo.moveId == 28) {
                                                            playerTwo.addFlags(1024);
                                                        }
                                                    } else if (playerOne.moveId == 28) {
                                                        playerOne.addFlags(1024);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                this.setAnimation(this.deathState, false);
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // Culling here runs whether or not something was hit this
                                    // frame.
                                    this.getVertices(0, sharedBox);
                                    if (this.facingLeft) {
                                        if (sharedBox[2] < GameCanvas.viewLeft) {
                                            restoreShotReady(this);
                                            GameCanvas.deactivateActor(this.slotIndex);
                                        }
                                        break;
                                    }
                                    if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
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
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    this.setImpactPoint(boundsBuffer, sharedBox);
                                                    if (other.hasFlag(16)) {
                                                        other.moveId = 33;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(54, false);
                                                    } else if (this.state == 2 || this.state == 21) {
                                                        this.setImpactPoint(boundsBuffer, sharedBox);
                                                        this.spawnEffectAtAim(-1);
                                                    } else if (this.state == 12) {
                                                        // impactPoint is static. It is set to the target's pixel
                                                        // position minus 20 just before fire.
                                                        impactPoint[0] = (short) (other.xPos >> 8);
                                                        impactPoint[1] = (short) ((other.posY >> 8) - 20);
                                                        this.spawnEffectAtAim(3);
                                                    }
                                                    if (this.ownerSlot == playerTwo.slotIndex) {
                                                        if (playerTwo.moveId == 28) {
                                                            playerTwo.addFlags(1024);
                                                        }
                                                    } else if (playerOne.moveId == 28) {
                                                        playerOne.addFlags(1024);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // These states are not freed by hits or by leaving the screen,
                                    // only when the animation ends.
                                    if (this.animDone) {
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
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
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (other.hasFlag(16)) {
                                                        other.moveId = 33;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(54, false);
                                                    } else {
                                                        this.setImpactPoint(boundsBuffer, sharedBox);
                                                        // After setImpactPoint, impactPoint is overwritten with
                                                        // the target's index-0 and index-1 vertex values
                                                        // before firing.
                                                        impactPoint[0] = sharedBox[0];
                                                        impactPoint[1] = sharedBox[1];
                                                        this.spawnEffectAtAim(-1);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    if (this.animDone) {
                                        // States 3 to 10 chain into the next one, and only state
                                        // 11 frees the actor.
                                        if (this.state < 11) {
                                            this.setAnimation(this.state + 1, true);
                                            break;
                                        }
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
                                    }
                                    break;
                                }
                                case 13: {
                                    boolean caught = false;
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            // While GameCanvas.fightHalted is set, player targets are
                                            // ignored, so no catch can start.
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256) && !GameCanvas.fightHalted) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (!other.hasFlag(16)) {
                                                        Fighter rival;
                                                        if (other == playerTwo) {
                                                            rival = playerOne;
                                                        } else {
                                                            rival = playerTwo;
                                                        }
                                                        // A catch sets the target to moveId 90 with flag
                                                        // 256 cleared, the other player to 89, and this
                                                        // actor to state 14. The target moves to this
                                                        // actor's position.
                                                        other.moveId = 90;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(37, true);
                                                        other.clearFlags(256);
                                                        rival.moveId = 89;
                                                        rival.setFlags(moveFlags[rival.moveId]);
                                                        rival.setAnimation(71, true);
                                                        bounceCount = 0;
                                                        this.setAnimation(14, true);
                                                        other.xPos = this.xPos;
                                                        other.posY = this.posY;
                                                        caught = true;
                                                        // This break leaves the actor walk, not a switch, so
                                                        // one catch ends the scan for this frame. Setting
                                                        // caught skips the off-screen check below.
                                                        break;
                                                    }
                                                    other.moveId = 33;
                                                    other.setFlags(moveFlags[other.moveId]);
                                                    other.setAnimation(54, false);
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // An uncaught actor that leaves the screen returns the player
                                    // matching ownerSlot to moveId 0. The break below leaves the
                                    // state switch after that.
                                    if (!caught) {
                                        boolean offscreen = false;
                                        this.getVertices(0, sharedBox);
                                        if (this.facingLeft) {
                                            if (sharedBox[2] < GameCanvas.viewLeft) {
                                                offscreen = true;
                                                restoreShotReady(this);
                                                GameCanvas.deactivateActor(this.slotIndex);
                                            }
                                        } else if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                                            offscreen = true;
                                            restoreShotReady(this);
                                            GameCanvas.deactivateActor(this.slotIndex);
                                        }
                                        if (offscreen) {
                                            if (this.ownerSlot == playerTwo.slotIndex) {
                                                playerTwo.moveId = 0;
                                                playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                                                playerTwo.setAnimation(0, false);
                                                break;
                                            }
                                            playerOne.moveId = 0;
                                            playerOne.setFlags(moveFlags[playerOne.moveId]);
                                            playerOne.setAnimation(0, false);
                                        }
                                    }
                                    break;
                                }
                                case 20:
                                    if (this.animDone) {
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            this.xPos += this.velX;
                            this.posY += this.velY;
                            this.velX += this.accelX;
                            this.velY += this.accelY;
                            // Second pass over state, run after movement so carried players follow
                            // the updated position.
                            switch (this.state) {
                                case 14: {
                                    // Cleared every frame in this state. A bounce below sets (255,
                                    // 0, 0) again later in the same frame.
                                    GameCanvas.setFlashColor(0, 0, 0);
                                    Fighter owner;
                                    Fighter victim;
                                    // owner is the player whose slot equals ownerSlot, and victim is
                                    // the other one. victim is pinned to this actor.
                                    if (this.ownerSlot == playerTwo.slotIndex) {
                                        owner = playerTwo;
                                        victim = playerOne;
                                    } else {
                                        owner = playerOne;
                                        victim = playerTwo;
                                    }
                                    victim.xPos = this.xPos;
                                    victim.posY = this.posY;
                                    if (this.animDone) {
                                        this.setAnimation(15, true);
                                        if (owner.animDone) {
                                            // In 1/256 pixel units: 60 px per frame sideways
                                            // gaining 10 per frame, and -30 px per frame
                                            // vertically changing by -10 per frame. The side
                                            // depends on whether owner's animation has finished.
                                            this.velX = -15360;
                                            this.accelX = -2560;
                                        } else {
                                            this.velX = 15360;
                                            this.accelX = 2560;
                                        }
                                        this.velY = -7680;
                                        this.accelY = -2560;
                                    }
                                    break;
                                }
                                case 15: {
                                    GameCanvas.setFlashColor(0, 0, 0);
                                    Fighter victim;
                                    if (this.ownerSlot == playerTwo.slotIndex) {
                                        victim = playerOne;
                                    } else {
                                        victim = playerTwo;
                                    }
                                    // bounceCount is static and reset to 0 when state 13 catches a
                                    // target. Each edge bounce adds one, so ten bounces end the
                                    // throw.
                                    if (bounceCount >= 10) {
                                        this.setAnimation(16, true);
                                        // viewLeft + 120 is the middle of the 240-pixel band used
                                        // for culling. The << applies to the whole sum, e.g.
                                        // viewTop 0 gives posY 40960.
                                        this.xPos = GameCanvas.viewLeft + 120 << 8;
                                        this.posY = GameCanvas.viewTop + 160 << 8;
                                        this.accelY = 0;
                                        this.velY = 0;
                                        this.accelX = 0;
                                        this.velX = 0;
                                        victim.xPos = this.xPos;
                                        victim.posY = this.posY;
                                        break;
                                    }
                                    // Bounce off the screen edges, hurting the carried fighter each time
                                    if (this.xPos < GameCanvas.viewLeft << 8) {
                                        this.xPos = GameCanvas.viewLeft << 8;
                                        // 15360 and 2560 are 60 and 10 pixels in 1/256 units. The
                                        // random terms only add to that base, so each bounce
                                        // leaves at least that fast.
                                        this.velX = 15360 + randomBounceSpeed();
                                        this.accelX = 2560 + randomBounceAccel();
                                        GameCanvas.hitStopFlag = 1;
                                        GameCanvas.queueTimer(6);
                                        create(10, 3, this.xPos, this.posY, this.facingLeft);
                                        bounceCount++;
                                        victim.receiveHit(this, boundsBuffer, sharedBox);
                                        GameCanvas.setFlashColor(255, 0, 0);
                                    } else if (this.xPos > GameCanvas.viewLeft + 240 << 8) {
                                        this.xPos = GameCanvas.viewLeft + 240 << 8;
                                        this.velX = -(15360 + randomBounceSpeed());
                                        this.accelX = -(2560 + randomBounceAccel());
                                        GameCanvas.hitStopFlag = 1;
                                        GameCanvas.queueTimer(6);
                                        create(10, 3, this.xPos, this.posY, this.facingLeft);
                                        bounceCount++;
                                        victim.receiveHit(this, boundsBuffer, sharedBox);
                                        GameCanvas.setFlashColor(255, 0, 0);
                                    } else if (this.posY > 61440) {
                                        this.posY = 61440;
                                        this.velY = -(15360 + randomBounceSpeed());
                                        this.accelY = -(2560 + randomBounceAccel());
                                        GameCanvas.hitStopFlag = 1;
                                        GameCanvas.queueTimer(6);
                                        create(10, 3, this.xPos, this.posY, this.facingLeft);
                                        bounceCount++;
                                        victim.receiveHit(this, boundsBuffer, sharedBox);
                                        GameCanvas.setFlashColor(255, 0, 0);
                                    } else if (this.posY < 0) {
                                        this.posY = 0;
                                        this.velY = 15360 + randomBounceSpeed();
                                        this.accelY = 2560 + randomBounceAccel();
                                        GameCanvas.hitStopFlag = 1;
                                        GameCanvas.queueTimer(6);
                                        create(10, 3, this.xPos, this.posY, this.facingLeft);
                                        bounceCount++;
                                        victim.receiveHit(this, boundsBuffer, sharedBox);
                                        GameCanvas.setFlashColor(255, 0, 0);
                                    }
                                    victim.xPos = this.xPos;
                                    victim.posY = this.posY;
                                    break;
                                }
                                case 16:
                                case 17:
                                case 18: {
                                    GameCanvas.setFlashColor(0, 0, 0);
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (other.hasFlag(16)) {
                                                        other.moveId = 33;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(54, false);
                                                    }
                                                    // State 18 fires kind 21 at its own pixel position,
                                                    // but only when the target box has width.
                                                    if (this.state == 18 && sharedBox[0] != sharedBox[2]) {
                                                        impactPoint[0] = (short) (this.xPos >> 8);
                                                        impactPoint[1] = (short) (this.posY >> 8);
                                                        this.spawnEffectAtAim(21);
                                                        GameCanvas.setFlashColor(255, 0, 0);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    if (this.animDone) {
                                        // States 16 and 17 advance. After state 18 the player
                                        // matching ownerSlot goes to 0, the other one to 18, and the
                                        // actor is freed.
                                        if (this.state < 18) {
                                            this.setAnimation(this.state + 1, true);
                                        } else {
                                            Fighter owner;
                                            Fighter victim;
                                            if (this.ownerSlot == playerTwo.slotIndex) {
                                                owner = playerTwo;
                                                victim = playerOne;
                                            } else {
                                                owner = playerOne;
                                                victim = playerTwo;
                                            }
                                            owner.moveId = 0;
                                            owner.setFlags(moveFlags[owner.moveId]);
                                            owner.setAnimation(0, false);
                                            victim.moveId = 18;
                                            victim.setFlags(moveFlags[victim.moveId]);
                                            victim.setAnimation(18, false);
                                            restoreShotReady(this);
                                            GameCanvas.deactivateActor(this.slotIndex);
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
                            this.processAutoMove();
                            break;
                        // State 2 is skipped here, and any hit or leaving the screen sends the
                        // actor to state 3.
                        case 14: {
                            switch (this.state) {
                                case 0:
                                case 1:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    if (!other.hasFlag(16)) {
                                                        other.addFlags(64);
                                                    }
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (other.hasFlag(16)) {
                                                        other.moveId = 33;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(54, false);
                                                    }
                                                    if (this.state != 3) {
                                                        this.setAnimation(3, true);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            // In state 3 other flag-65536 actors are no longer
                                            // destroyed, but player targets are still struck.
                                            if (this.checkCollision(sharedBox) && this.state != 3) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    this.getVertices(1, sharedBox);
                                    if (this.facingLeft) {
                                        if (sharedBox[2] < GameCanvas.viewLeft && this.state != 3) {
                                            this.setAnimation(3, true);
                                        }
                                    } else if (sharedBox[0] > GameCanvas.viewLeft + 240 && this.state != 3) {
                                        this.setAnimation(3, true);
                                    }
                                    // A finished animation with cooldown 0 frees the slot without
                                    // restoreShotReady. State 3 finishing frees it with restoreShotReady. Both
                                    // checks run in the same frame.
                                    if (this.animDone && this.cooldown == 0) {
                                        GameCanvas.deactivateActor(this.slotIndex);
                                    }
                                    if (this.state == 3 && this.animDone) {
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // This action moves at constant velocity; acceleration is not applied.
                            this.xPos += this.velX;
                            this.posY += this.velY;
                            break;
                        }
                        case 15: {
                            switch (this.state) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (other.hasFlag(16)) {
                                                        other.moveId = 33;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(54, false);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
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
                            this.xPos += this.velX;
                            this.posY += this.velY;
                            this.velX += this.accelX;
                            this.velY += this.accelY;
                            // 64000, 61440 and 58880 are 250, 240 and 230 pixels. posY never ends
                            // a frame below 64000.
                            if (this.posY >= 64000) {
                                this.posY = 64000;
                            }
                            // In this switch a plain break falls out to the landing step below,
                            // while break dispatch skips it. So only state 0 reaching 61440 and
                            // state 2 reaching 58880 advance here.
                            switch (this.state) {
                                case 0:
                                    if (this.posY >= 61440) {
                                        // State 0 lands at either 240 or 250 pixels at random,
                                        // then moves to state 1.
                                        if (MathUtil.randomInt(0, 1) == 0) {
                                            this.posY = 61440;
                                            break;
                                        }
                                        this.posY = 64000;
                                        break;
                                    }
                                    break dispatch;
                                case 1:
                                case 3:
                                    if (this.animDone) {
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
                                    }
                                    break dispatch;
                                case 2:
                                    if (this.posY >= 58880) {
                                        this.posY = 58880;
                                        break;
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                            // Landed: move on to the next state
                            this.setAnimation(this.state + 1, true);
                            break;
                        }
                        case 18:
                            this.updateProjectile();
                            break;
                        case 20:
                            this.updateStationaryHit();
                            break;
                        case 21:
                            this.updateStationaryHitAlt();
                            break;
                        case 22:
                            this.updateFlashingHit();
                            break;
                        case 23:
                            this.updateMissile();
                            break;
                        case 24: {
                            switch (this.state) {
                                case 0:
                                case 1: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (other.hasFlag(16)) {
                                                        other.moveId = 33;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(54, false);
                                                    }
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // State 0 ends only when its animation ends, and state 1 only
                                    // when it leaves the screen. Hits end neither.
                                    if (this.state == 0) {
                                        if (this.animDone) {
                                            restoreShotReady(this);
                                            GameCanvas.deactivateActor(this.slotIndex);
                                        }
                                        break;
                                    }
                                    if (this.state == 1) {
                                        this.getVertices(0, sharedBox);
                                        if (this.facingLeft) {
                                            if (sharedBox[2] < GameCanvas.viewLeft) {
                                                restoreShotReady(this);
                                                GameCanvas.deactivateActor(this.slotIndex);
                                            }
                                            break;
                                        }
                                        if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                                            restoreShotReady(this);
                                            GameCanvas.deactivateActor(this.slotIndex);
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
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256)) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (other.hasFlag(16)) {
                                                        other.moveId = 33;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(54, false);
                                                    }
                                                    // States 2-5 switch to deathState on any hit, and
                                                    // are freed outright once off screen.
                                                    this.setAnimation(this.deathState, true);
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                this.setAnimation(this.deathState, true);
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    this.getVertices(0, sharedBox);
                                    if (this.facingLeft) {
                                        if (sharedBox[2] < GameCanvas.viewLeft) {
                                            restoreShotReady(this);
                                            GameCanvas.deactivateActor(this.slotIndex);
                                        }
                                        break;
                                    }
                                    if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
                                    }
                                    break;
                                }
                                case 6: {
                                    int index = GameCanvas.activeHead;
                                    while (index >= 0) {
                                        final int next = GameCanvas.actorNextLinks[index];
                                        final Fighter other = GameCanvas.actorPool[index];
                                        if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                                            if (other.slotIndex != this.ownerSlot && !other.hasFlag(256) && !GameCanvas.fightHalted) {
                                                other.getVertices(0, sharedBox);
                                                if (this.checkCollision(sharedBox)) {
                                                    other.receiveHit(this, boundsBuffer, sharedBox);
                                                    if (!other.hasFlag(16)) {
                                                        Fighter rival;
                                                        if (other == playerTwo) {
                                                            rival = playerOne;
                                                        } else {
                                                            rival = playerTwo;
                                                        }
                                                        other.moveId = 88;
                                                        other.setFlags(moveFlags[other.moveId]);
                                                        other.setAnimation(36, true);
                                                        rival.moveId = 87;
                                                        rival.setFlags(moveFlags[rival.moveId]);
                                                        rival.setAnimation(75, true);
                                                        // sharedBox is overwritten with the target's
                                                        // pixel position just before spawnFlaggedShot, so the
                                                        // collision vertices read above are gone from here
                                                        // on.
                                                        sharedBox[0] = (short) (other.xPos >> 8);
                                                        sharedBox[1] = (short) (other.posY >> 8);
                                                        this.spawnFlaggedShot(rival, 2, 76);
                                                        restoreShotReady(this);
                                                        GameCanvas.deactivateActor(this.slotIndex);
                                                        // This break ends the actor walk after a catch.
                                                        // sharedBox now holds the target's position, not
                                                        // its vertices.
                                                        break;
                                                    }
                                                    other.moveId = 33;
                                                    other.setFlags(moveFlags[other.moveId]);
                                                    other.setAnimation(54, false);
                                                }
                                            }
                                        } else if (other.hasFlag(65536) && other != this && other.ownerSlot != this.ownerSlot) {
                                            other.getVertices(0, sharedBox);
                                            if (this.checkCollision(sharedBox)) {
                                                this.setAnimation(this.deathState, true);
                                                other.setAnimation(other.deathState, true);
                                            }
                                        }
                                        index = next;
                                    }
                                    // Leaving the screen in state 6 switches to deathState instead
                                    // of freeing the slot.
                                    this.getVertices(0, sharedBox);
                                    if (this.facingLeft) {
                                        if (sharedBox[2] < GameCanvas.viewLeft) {
                                            this.setAnimation(this.deathState, true);
                                        }
                                        break;
                                    }
                                    if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                                        this.setAnimation(this.deathState, true);
                                    }
                                    break;
                                }
                                case 7:
                                    if (this.animDone) {
                                        // The player matching ownerSlot is returned to moveId 0
                                        // before this actor is freed.
                                        if (this.ownerSlot == playerTwo.slotIndex) {
                                            playerTwo.moveId = 0;
                                            playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                                            playerTwo.setAnimation(0, true);
                                        } else {
                                            playerOne.moveId = 0;
                                            playerOne.setFlags(moveFlags[playerOne.moveId]);
                                            playerOne.setAnimation(0, true);
                                        }
                                        restoreShotReady(this);
                                        GameCanvas.deactivateActor(this.slotIndex);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            this.xPos += this.velX;
                            this.posY += this.velY;
                            this.velX += this.accelX;
                            this.velY += this.accelY;
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 8:
                // Actions 8, 9, 10, 13 and 25 check only animFrame2, not cutInFreeze. Action 12
                // runs every frame.
                if (GameCanvas.animFrame2 == 0) {
                    switch (this.state) {
                        case 17:
                            // ready is set only after this check, so the next animation starts at
                            // the earliest one frame after this one finishes, and only once
                            // playerOne has moveId 0.
                            if (ready && playerOne.moveId == 0) {
                                ready = false;
                                if (GameCanvas.trainingComplete) {
                                    this.setAnimation(18, true);
                                } else {
                                    // The row is pageIndex + currentLevel * trainingStepsPerFighter, and column
                                    // 2 holds the animation to start outside battle.
                                    this.setAnimation(GameCanvas.trainingSteps[GameCanvas.pageIndex + GameCanvas.currentLevel * GameCanvas.trainingStepsPerFighter][2], true);
                                }
                            }
                            if (this.animDone) {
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
                    switch (this.state) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // States 0-5 all lead to state 6 once finished.
                            if (this.animDone) {
                                this.setAnimation(6, true);
                            }
                            break;
                        case 6:
                            if (this.animDone) {
                                // This path frees the slot without restoreShotReady.
                                GameCanvas.deactivateActor(this.slotIndex);
                                GameCanvas.startScreenShake(10);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10:
                if (GameCanvas.animFrame2 == 0) {
                    this.updateSpecialEffect();
                }
                break;
            case 12:
                this.updateScroll();
                break;
            case 13:
                if (GameCanvas.animFrame2 == 0) {
                    this.updateGrab();
                }
                break;
            case 25:
                if (GameCanvas.animFrame2 == 0) {
                    this.processTracking();
                }
                break;
            default:
                break;
        }
        // Runs every frame for any fighter with a slot, regardless of the gating above and even
        // after it was freed this frame.
        updateEffects();
    }

    /**
     * Nothing happens when actorType is -1. Otherwise controllerId is reset to 2 and flags to 0, so
     * initPlayerOne or initPlayerTwo must run after this to keep controller 0 or 1.
     */
    public final void initByType() {
        if (this.actorType != -1) {
            // The image bank is assigned only when actorType indexes an existing sprite set;
            // otherwise the animator keeps its previous bank.
            if (this.actorType < GameCanvas.spriteBankCount) {
                this.animator.imageBank = GameCanvas.sprites[this.actorType];
            }

            this.controllerId = 2;
            this.flags = 0;
            typeSwitch:
            switch (this.actorType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (GameCanvas.animFrame2 == 0) {
                        this.drawLayer = 12;
                        this.flags = 0;
                        this.airAttackStep = 0;
                        this.chainWindowOpen = false;
                        this.airAttackReady = true;
                        if (this.hasFlag(8388608)) {
                            if (this.actorType == 4) {
                                this.setFlags(196608);
                            }

                            this.drawLayer = 15;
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
                        this.drawLayer = 16;
                        switch (this.actorType) {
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
                                        this.drawLayer = 10;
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
                        this.drawLayer = 11;
                        ready = false;
                        return;
                    }
                    break;
                case 9:
                    if (GameCanvas.animFrame2 == 0) {
                        this.attrFlags |= 16;
                        this.drawLayer = 16;
                        return;
                    }
                    break;
                case 10:
                    if (GameCanvas.animFrame2 == 0) {
                        switch (this.state) {
                            case 8:
                                cutInFreeze = true;
                                break;
                            case 11:
                                this.drawLayer = 11;
                                break typeSwitch;
                            case 22:
                            case 23:
                                break typeSwitch;
                            default:
                                break;
                        }

                        this.drawLayer = 16;
                        return;
                    }
                    break;
                case 12:
                    dialogDone = false;
                    this.drawLayer = 16;
                    // The shift applies to the sum. Positions are in 1/256 units: viewLeft 10 gives
                    // 130 << 8 = 33280, and 81920 is 320 << 8.
                    this.xPos = 120 + GameCanvas.viewLeft << 8;
                    this.posY = 81920;
                    portraitSide = 0;
                    portraitSliding = false;
                    return;
                case 13:
                    return;
                case 17:
                    GameCanvas.cutsceneStarted = true;
                    // The fighter that held the camera before gets trackIndex set to -1 as it is
                    // replaced.
                    if (GameCanvas.camera != null && GameCanvas.camera != this) {
                        GameCanvas.camera.trackIndex = -1;
                    }

                    GameCanvas.cutsceneId = GameCanvas.findGroupIndex(this.actorId);
                    GameCanvas.cutsceneOwner = this.actorId;
                    GameCanvas.camera = this;
                    GameCanvas.cutsceneTime = -1;
                    GameCanvas.recordFlags[this.actorId] |= 1024;
                    break;
                case 25:
                    if (GameCanvas.animFrame2 == 0) {
                        this.drawLayer = 16;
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
     * Even portraitSide values slide portraitX right from minus the image width to 0. Odd values
     * slide it left from 240 until the image's right edge meets 240. The portraitSliding flag stays true
     * until the slide ends.
     */
    private void updateScroll() {
        switch (this.state) {
            case 0:
                if (this.animDone) {
                    this.setAnimation(1, true);
                    portraitSliding = true;
                    if (portraitSide % 2 == 0) {
                        if (GameCanvas.hasStageFlag(4) && GameCanvas.animFrame2 != 0) {
                            portraitX = 0 - GameCanvas.heroBodyImages[speakerIndex].getWidth();
                            return;
                        }

                        portraitX = 0 - GameCanvas.playerBodyImage.getWidth();
                        return;
                    }

                    portraitX = 240;
                    return;
                }
                break;
            case 1:
                if (portraitSliding) {
                    if (portraitSide % 2 == 0) {
                        portraitX += 40;
                        if (portraitX >= 0) {
                            portraitX = 0;
                            portraitSliding = false;
                        }
                    } else if (GameCanvas.hasStageFlag(4) && GameCanvas.animFrame2 != 0) {
                        // Example: width 200 goes 240, 200, 160, 120, 80, 40 and stops at 40,
                        // which is 240 - 200.
                        portraitX -= 40;
                        if (portraitX <= 240 - GameCanvas.heroBodyImages[speakerIndex].getWidth()) {
                            portraitX = 240 - GameCanvas.heroBodyImages[speakerIndex].getWidth();
                            portraitSliding = false;
                        }
                    } else {
                        portraitX -= 40;
                        if (portraitX <= 240 - GameCanvas.enemyBodyImage.getWidth()) {
                            portraitX = 240 - GameCanvas.enemyBodyImage.getWidth();
                            portraitSliding = false;
                        }
                    }
                }

                // Keys count only after the slide has finished. Each press advances the page
                // (pageIndex), and the actor is deactivated once it reaches speechPageCount, both set by
                // GameCanvas.runScriptLine.
                if (!portraitSliding && (GameCanvas.isKeyDown(1048576) || GameCanvas.isKeyDown(512))) {
                    GameCanvas.pageIndex++;
                    if (GameCanvas.pageIndex >= GameCanvas.speechPageCount) {
                        dialogDone = true;
                        TrainingHint.textPages = null;
                        GameCanvas.deactivateActor(this.slotIndex);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * matchStats must already be allocated by initStats; this method only writes into it. It
     * also allocates GameCanvas.skillStockChanged, which consumeCharge and addEnergy write to, so it must
     * run before either.
     */
    static void initState() {
        maxHealth = GameCanvas.getConfigValue(168);
        // With flag 32 clear, the slot gets its default. With 32 and 64 both set, it takes the
        // carried GameCanvas value. With 32 set and 64 clear, the slot keeps what it already had.
        // Slots 4, 6 and 13 follow the same rule.
        if (!GameCanvas.hasStageFlag(32)) {
            matchStats[0] = (short) maxHealth;
        } else if (GameCanvas.hasStageFlag(64)) {
            matchStats[0] = GameCanvas.carriedHp;
        }

        matchStats[1] = (short) maxHealth;
        matchStats[2] = (short) maxHealth;
        matchStats[3] = (short) maxHealth;
        if (!GameCanvas.hasStageFlag(32)) {
            matchStats[4] = 0;
        } else if (GameCanvas.hasStageFlag(64)) {
            matchStats[4] = GameCanvas.carriedSkillStock;
        }

        if (!GameCanvas.hasStageFlag(32)) {
            matchStats[6] = 0;
        } else if (GameCanvas.hasStageFlag(64)) {
            matchStats[6] = GameCanvas.carriedSpEnergy;
        }

        matchStats[5] = 0;
        if (GameCanvas.hasStageFlag(4) && GameCanvas.enemyId == 4 && GameCanvas.animFrame2 == 0) {
            matchStats[5] = 20;
        }

        matchStats[7] = 0;
        matchStats[8] = (short) roundTime;
        matchStats[9] = 10;
        matchStats[11] = (short) GameCanvas.viewLeft;
        matchStats[12] = (short) GameCanvas.viewTop;
        if (!GameCanvas.hasStageFlag(32)) {
            matchStats[13] = (short) armorMax;
        } else if (GameCanvas.hasStageFlag(64)) {
            matchStats[13] = GameCanvas.carriedSkillBar;
        }

        matchStats[14] = (short) armorMax;
        matchStats[19] = -1;
        matchStats[20] = -1;
        matchStats[21] = -1;
        GameCanvas.roundTimer = roundTime;
        GameCanvas.effectPending = false;
        hitRegistered = false;
        shotReady = new boolean[2];
        cutInFreeze = false;
        shotReady[0] = true;
        shotReady[1] = true;
        GameCanvas.resetCombo();
        GameCanvas.skillStockChanged = new boolean[2];
        GameCanvas.fightHalted = false;
        GameCanvas.endPoseDone = new boolean[2];
        GameCanvas.roundWinner = -1;
        oneSlide = 1;
        oneFacingLeft = false;
        oneBannerY = 0;
        oneCutInActive = false;
        onePortrait = 0;
        twoSlide = 1;
        twoFacingLeft = false;
        twoBannerY = 0;
        twoCutInActive = false;
        twoPortrait = 0;
        oneBarHeight = 0;
        twoBarHeight = 0;
        oneFlashTicks = 0;
        twoFlashTicks = 0;
    }

    /**
     * This reads baseStatTable, which loadData loads last, so loadData must run first. Only row 1 of
     * effectTable is filled here; row 0 stays at zero.
     */
    static void initStats() {
        powerTable = new short[2][4];
        if (!GameCanvas.hasStageFlag(1)) {
            short deltaA = 0;
            short deltaB = 0;
            short deltaC = 0;
            if (GameCanvas.hasStageFlag(64)) {
                // Example: challengeDifficulty 10 shifts the first two values by +5 and the third by -5.
                deltaA = (short) (GameCanvas.challengeDifficulty >> 1);
                deltaB = (short) (GameCanvas.challengeDifficulty >> 1);
                deltaC = (short) (-(GameCanvas.challengeDifficulty >> 1));
            }

            powerTable[1][0] = (short) (baseStatTable[0][0] + deltaA);
            powerTable[1][1] = (short) (baseStatTable[0][1] + deltaB);
            powerTable[1][2] = (short) (baseStatTable[0][2] + deltaC);
            powerTable[1][3] = baseStatTable[0][3];
        }

        matchStats = new short[25];
        GameCanvas.attackQueued = false;
        matchStats[10] = 0;
        matchStats[15] = 0;
        matchStats[16] = 0;
        GameCanvas.comboCount = 0;
        GameCanvas.resetCounters();
    }

    /**
     * The live values are copied into matchStats on every call, and the effect slots read -1
     * whenever no effect is pending.
     */
    static void updateStats() {
        matchStats[11] = (short) GameCanvas.viewLeft;
        matchStats[12] = (short) GameCanvas.viewTop;
        matchStats[8] = (short) GameCanvas.roundTimer;
        matchStats[9] = (short) GameCanvas.animStep;
        matchStats[23] = (short) GameCanvas.delay;
        if (cutInFreeze) {
            matchStats[24] = 1;
        } else {
            matchStats[24] = 0;
        }

        if (GameCanvas.effectPending) {
            matchStats[19] = (short) GameCanvas.effectId;
            matchStats[20] = (short) GameCanvas.effectArg1;
            matchStats[21] = (short) GameCanvas.effectArg2;
        } else {
            matchStats[19] = -1;
            matchStats[20] = -1;
            matchStats[21] = -1;
        }

    }

    static void loadData() {
        fighterCount = GameCanvas.getConfigValue(167);
        maxHealth = GameCanvas.getConfigValue(168);
        maxStock = GameCanvas.getConfigValue(175);
        armorMax = GameCanvas.getConfigValue(176);
        energyRegen = GameCanvas.getConfigRow(178);
        armorRegen = GameCanvas.getConfigRow(179);
        energyPerStock = GameCanvas.getConfigValue(180);
        // Example: a setting of 10 gives 120, which seeds both matchStats[8] and roundTimer in
        // initState.
        roundTime = GameCanvas.getConfigValue(181) * 12;
        hurtEnergyGain = GameCanvas.getConfigValue(182);
        attackEnergyGain = GameCanvas.getConfigValue(183);
        hitEnergyGain = GameCanvas.getConfigValue(184);
        hitCueTable = new short[fighterCount][][];
        stateCueTable = new short[fighterCount][][];
        short[][] hitboxCounts = MathUtil.takeConfigRows(240, fighterCount);
        short[][] hurtboxCounts = MathUtil.takeConfigRows(246, fighterCount);
        // per-fighter blocks follow one another, each as long as its count entry
        int hitboxOffset = 252;

        // Example: counts 3 and 2 place fighter 0 at 252-254 and fighter 1 at 255-256.
        // hurtboxOffset repeats this layout from 372.
        for (int fighter = 0; fighter < fighterCount; ++fighter) {
            hitCueTable[fighter] = MathUtil.takeConfigRows(hitboxOffset, hitboxCounts[fighter][0]);
            hitboxOffset += hitboxCounts[fighter][0];
        }

        int hurtboxOffset = 372;

        for (int fighter = 0; fighter < fighterCount; ++fighter) {
            stateCueTable[fighter] = MathUtil.takeConfigRows(hurtboxOffset, hurtboxCounts[fighter][0]);
            hurtboxOffset += hurtboxCounts[fighter][0];
        }

        airAttackFrames = MathUtil.takeConfigRows(228, fighterCount);
        chainWindowLength = GameCanvas.getConfigValue(186);
        launchStateTable = MathUtil.takeConfigRows(234, fighterCount);
        effectTable = new short[2][][];
        effectTable[0] = MathUtil.takeConfigRows(486, fighterCount);
        effectTable[1] = MathUtil.takeConfigRows(492, fighterCount);
        reactionTable = MathUtil.takeConfigRows(498, fighterCount);
        hitSparkTable = MathUtil.takeConfigRows(462, fighterCount);
        // Two rows per fighter. Row actorType*2 holds (frameNumber, value) pairs for lookupDamage.
        // Row actorType*2+1 holds groups of four for lookupShotDamage. Example: action 3 uses rows 6
        // and 7.
        damageScale = MathUtil.takeConfigRows(468, fighterCount << 1);
        short layerCount = GameCanvas.getConfigValue(199);
        GameCanvas.layerTiles = MathUtil.takeConfigRows(200, layerCount);
        GameCanvas.itemTables = MathUtil.takeConfigRows(214, layerCount);
        MathUtil.takeConfigRows(187, fighterCount << 1);
        chargeTable = MathUtil.takeConfigRows(504, fighterCount);
        waitRange = GameCanvas.getConfigRow(510);
        threatRange = GameCanvas.getConfigValue(511);
        rangeTable = MathUtil.takeConfigRows(515, fighterCount << 1);
        aggression = new short[3];

        for (int level = 0; level < 3; ++level) {
            aggression[level] = GameCanvas.getConfigValue(level + 512);
        }

        // The anim blocks start right after the fighterCount*2 rangeTable rows read from 515.
        // Each slot has one header whose value times 3 is its entry count. Example: fighterCount 2
        // starts at 519. A header of 2 loads 6 entries from 520, and the next header is at 526.
        int animOffset = 515 + (fighterCount << 1);
        aiTable = new short[fighterCount][6][][];

        for (int fighter = 0; fighter < fighterCount; ++fighter) {
            for (int slot = 0; slot < 6; ++slot) {
                int entryCount = GameCanvas.getConfigValue(animOffset) * 3;
                aiTable[fighter][slot] = MathUtil.takeConfigRows(animOffset + 1, entryCount);
                animOffset += entryCount + 1;
            }
        }

        GameCanvas.loadTrainingTable();
        timedEffectTable = MathUtil.takeConfigRows(480, fighterCount);
        baseStatTable = MathUtil.takeConfigRows(169, fighterCount);
    }

    /**
     * Rows are triples of (state, animCounter, effect), and a null row means none. Only the first
     * match spawns an effect, once per call.
     */
    private void triggerEffect() {
        short[] entries = timedEffectTable[this.actorType];
        if (entries == null) {
            return;
        }

        for (int i = 0; i < entries.length / 3; ++i) {
            if (entries[i * 3] == this.state && this.animCounter == entries[i * 3 + 1]) {
                create(10, entries[i * 3 + 2], this.xPos, this.posY, this.facingLeft);
                return;
            }
        }

    }

    /**
     * Scans (frameNumber, value) pairs, and the first match wins. The row length must be even, or
     * the last read runs past the end. Returns 0 while GameCanvas.fightHalted is set or when no pair matches.
     */
    private int lookupDamage() {
        if (GameCanvas.fightHalted) {
            return 0;
        } else {
            int type = this.actorType;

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
     * owner's heroShotTypes entry at that index equals this actorType and state and frameStep agree. The
     * owner is left when ownerSlot equals left.slotIndex, otherwise right. The row length must be a
     * multiple of 4.
     */
    private int lookupShotDamage() {
        if (GameCanvas.fightHalted) {
            return 0;
        } else {
            int type = GameCanvas.actorPool[this.ownerSlot].actorType;

            for (int i = 0; i < damageScale[(type << 1) + 1].length; i += 4) {
                short tileIndex = damageScale[(type << 1) + 1][i];
                short wantedState = damageScale[(type << 1) + 1][i + 1];
                short wantedStep = damageScale[(type << 1) + 1][i + 2];
                short value = damageScale[(type << 1) + 1][i + 3];
                int ownerType;
                if (this.ownerSlot == playerOne.slotIndex) {
                    ownerType = playerOne.actorType;
                } else {
                    ownerType = playerTwo.actorType;
                }

                if (this.actorType == GameCanvas.heroShotTypes[ownerType][tileIndex] && wantedState == this.state && wantedStep == this.frameStep) {
                    return value;
                }
            }

            return 0;
        }
    }

    /**
     * The triple layout is the same as in triggerEffect. A match spawns its effect plus effect 4,
     * and no match spawns effect 3. All of them appear at impactPoint, shifted into 1/256 units.
     */
    private void spawnHitSparks() {
        int type = this.actorType;

        for (int i = 0; i < hitSparkTable[type].length / 3; ++i) {
            short wantedState = hitSparkTable[type][i * 3];
            short wantedCounter = hitSparkTable[type][i * 3 + 1];
            short effect = hitSparkTable[type][i * 3 + 2];
            if (this.state == wantedState && this.animCounter == wantedCounter) {
                create(10, effect, impactPoint[0] << 8, impactPoint[1] << 8, this.facingLeft);
                create(10, 4, impactPoint[0] << 8, impactPoint[1] << 8, this.facingLeft);
                return;
            }
        }

        create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, this.facingLeft);
    }

    /**
     * The hitbox table is consulted once, only while hitRegistered is set, and hitRegistered is cleared after
     * it. The hurtbox table runs second and writes the same GameCanvas fields, so a hurtbox match
     * overwrites a hitbox match from the same call.
     */
    private void updateEffects() {
        if (isPlayerKind(this.actorType)) {
            if (hitRegistered) {
                applyTable(hitCueTable);
                hitRegistered = false;
            }

            applyTable(stateCueTable);
        }

    }

    /**
     * A row is a state followed by groups of four: animCounter, effectId, effectArg1, effectArg2.
     * Leftover elements short of a full group are ignored. Only the first matching group in the
     * first matching row is published, and the method returns at once.
     */
    private void applyTable(short[][][] table) {
        int act = this.actorType;

        for (int i = 0; i < table[act].length; i++) {
            if (table[act][i][0] == this.state) {
                for (int j = 0; j < (table[act][i].length - 1) / 4; j++) {
                    if (this.animCounter == table[act][i][1 + (j << 2)]) {
                        GameCanvas.effectPending = true;
                        GameCanvas.effectId = table[act][i][2 + (j << 2)];
                        GameCanvas.effectArg1 = table[act][i][3 + (j << 2)];
                        GameCanvas.effectArg2 = table[act][i][4 + (j << 2)];
                        return;
                    }
                }
            }
        }
    }

    static boolean isInWinPose(Fighter fighter) {
        return fighter.state == 30;
    }

    static boolean isInLosePose(Fighter fighter) {
        return fighter.state == 31;
    }

    /**
     * Actions 1-5 share anim 61; every other action, including 0, uses 62.
     */
    static void startEntranceAnim(Fighter fighter) {
        int anim = 62;
        if (fighter.actorType == 1) {
            anim = 61;
        } else if (fighter.actorType == 2) {
            anim = 61;
        } else if (fighter.actorType == 3) {
            anim = 61;
        } else if (fighter.actorType == 4) {
            anim = 61;
        } else if (fighter.actorType == 5) {
            anim = 61;
        }

        fighter.setAnimation(anim, true);
    }

    /**
     * Flag 2 or status 64 makes every move free. Otherwise the cost comes out of energy first. If
     * energy is short, one stock is broken and the remainder carries over. Example: energyPerStock 100,
     * energy 30, cost 50, stock 2 gives stock 1 and energy 80. A fighter that is neither left nor
     * right always gets false.
     */
    private boolean consumeEnergy(byte slot) {
        if (GameCanvas.hasStageFlag(2)) {
            return true;
        } else if (this.hasStatus(64)) {
            return true;
        } else {
            short cost = chargeTable[this.actorType][slot];
            short energy = matchStats[6];
            short stock = matchStats[4];
            if (this == playerOne) {
                if (cost <= energy) {
                    matchStats[6] -= cost;
                    return true;
                }

                if (stock > 0) {
                    --matchStats[4];
                    matchStats[6] = (short) (energyPerStock + energy - cost);
                    return true;
                }
            } else if (this == playerTwo) {
                short rightEnergy = matchStats[7];
                short rightStock = matchStats[5];
                if (cost <= rightEnergy) {
                    matchStats[7] -= cost;
                    return true;
                }

                if (rightStock > 0) {
                    --matchStats[5];
                    matchStats[7] = (short) (energyPerStock + rightEnergy - cost);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Each action's moveId values lie in a block of five starting at 40 + 5 * actorType. The slot
     * within the block differs between moves and actions. Actions outside 0-5 do nothing.
     */
    private void doPunch() {
        // Only a guarded left fighter pays. The energy is taken inside consumeEnergy before the
        // move starts. If it cannot be paid, the HUD message is queued and no move begins.
        if (hasShotReady(this) && this == playerOne && !this.consumeEnergy((byte) 0)) {
            GameCanvas.hud.enqueue((byte) 3, 6);
        } else {
            switch (this.actorType) {
                case 0:
                    this.moveId = 40;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(64, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 1:
                    this.moveId = 45;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(63, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 2:
                    this.moveId = 50;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(63, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 3:
                    this.moveId = 55;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(63, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 4:
                    this.moveId = 60;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(63, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 5:
                    this.moveId = 65;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(63, true);
                    this.addEnergy(attackEnergyGain);
            }

        }
    }

    private void doKick() {
        if (hasShotReady(this) && this == playerOne && !this.consumeEnergy((byte) 1)) {
            GameCanvas.hud.enqueue((byte) 3, 6);
        } else {
            switch (this.actorType) {
                case 0:
                    // For actions 0 and 5 the kick starts only while guarded; the other actions
                    // kick either way.
                    if (hasShotReady(this)) {
                        this.moveId = 41;
                        this.setFlags(moveFlags[this.moveId]);
                        this.setAnimation(67, true);
                        this.addEnergy(attackEnergyGain);
                    }
                    break;
                case 1:
                    this.moveId = 46;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(64, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 2:
                    this.moveId = 51;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(64, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 3:
                    this.moveId = 56;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(65, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 4:
                    this.moveId = 61;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(65, true);
                    this.addEnergy(attackEnergyGain);
                    break;
                case 5:
                    if (hasShotReady(this)) {
                        this.moveId = 66;
                        this.setFlags(moveFlags[this.moveId]);
                        this.setAnimation(64, true);
                        this.addEnergy(attackEnergyGain);
                    }
            }

        }
    }

    private void doSpecialA() {
        switch (this.actorType) {
            case 0:
                this.moveId = 42;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(80, true);
                this.consumeCharge();
                break;
            case 1:
                this.moveId = 47;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(69, true);
                this.consumeCharge();
                break;
            case 2:
                this.moveId = 52;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(73, true);
                this.consumeCharge();
                break;
            case 3:
                this.moveId = 57;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(77, true);
                this.consumeCharge();
                break;
            case 4:
                this.moveId = 62;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(82, true);
                this.consumeCharge();
                break;
            case 5:
                this.moveId = 67;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(67, true);
                this.consumeCharge();
        }

    }

    private void doSpecialB() {
        switch (this.actorType) {
            case 0:
                if (hasShotReady(this)) {
                    this.moveId = 44;
                    this.setFlags(moveFlags[this.moveId]);
                    this.setAnimation(77, true);
                    this.consumeCharge();
                }
                break;
            case 1:
                this.moveId = 48;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(67, true);
                this.consumeCharge();
                break;
            case 2:
                this.moveId = 53;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(71, true);
                this.consumeCharge();
                break;
            case 3:
                this.moveId = 58;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(73, true);
                this.consumeCharge();
                break;
            case 4:
                this.moveId = 64;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(74, true);
                this.consumeCharge();
                break;
            case 5:
                this.moveId = 68;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(69, true);
                this.consumeCharge();
        }

    }

    private void doSpecialC() {
        switch (this.actorType) {
            case 0:
                this.moveId = 43;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(69, true);
                // Only action 0 records the start position here.
                this.savedX = this.xPos;
                this.savedY = this.posY;
                this.consumeCharge();
                break;
            case 1:
                this.moveId = 49;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(65, true);
                this.consumeCharge();
                break;
            case 2:
                this.moveId = 54;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(66, true);
                this.consumeCharge();
                break;
            case 3:
                this.moveId = 59;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(66, true);
                this.consumeCharge();
                break;
            case 4:
                this.moveId = 63;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(67, true);
                this.consumeCharge();
                break;
            case 5:
                this.moveId = 69;
                this.setFlags(moveFlags[this.moveId]);
                this.setAnimation(65, true);
                this.consumeCharge();
        }

    }

    final void initPlayerOne() {
        playerOne = this;
        this.controllerId = 0;
        if (!GameCanvas.hasStageFlag(1)) {
            GameCanvas.placePlayer();
        } else {
            this.moveId = 0;
        }

    }

    final void initPlayerTwo() {
        playerTwo = this;
        this.controllerId = 1;
        if (!GameCanvas.hasStageFlag(1)) {
            GameCanvas.placeRival();
        } else {
            this.moveId = 0;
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
        // energyRegen[0] is the period in frames and must not be 0, or the modulo throws.
        // energyRegen[1] is the amount added each period.
        if (GameCanvas.worldTick % energyRegen[0] == 0) {
            this.addEnergy(energyRegen[1]);
        }

        if (this == playerOne) {
            // Both period and amount must be non-zero, which also keeps the modulo from dividing
            // by zero. Example: period 30 and amount 2 add 2 every 30 frames.
            if (powerTable[0][2] != 0 && powerTable[0][3] != 0 && GameCanvas.worldTick % powerTable[0][2] == 0) {
                this.addEnergy(powerTable[0][3]);
            }
        } else if (powerTable[1][2] != 0 && powerTable[1][3] != 0 && GameCanvas.worldTick % powerTable[1][2] == 0) {
            this.addEnergy(powerTable[1][3]);
        }

    }

    private void regenArmor() {
        // The meter is capped at armorMax. Slot 13 belongs to left, and any other fighter uses
        // 14.
        if (GameCanvas.worldTick % armorRegen[0] == 0) {
            int index;
            if (this == playerOne) {
                index = 13;
            } else {
                index = 14;
            }

            matchStats[index] += armorRegen[1];
            if (matchStats[index] > armorMax) {
                matchStats[index] = (short) armorMax;
            }
        }

    }

    /**
     * Flag 2 allows everything. Flag 4 outside battle then refuses even with status 64. HUD
     * messages are queued only for the left fighter.
     */
    private boolean canUseSpecial() {
        if (GameCanvas.hasStageFlag(2)) {
            return true;
        } else if (GameCanvas.hasStageFlag(4) && !GameCanvas.inBattle) {
            if (this == playerOne) {
                GameCanvas.hud.enqueue((byte) 3, 8);
            }

            return false;
        } else if (this.hasStatus(64)) {
            return true;
        } else if (this == playerOne) {
            if (matchStats[4] > 0) {
                return true;
            }
        } else if (this == playerTwo && matchStats[5] > 0) {
            return true;
        }

        if (this == playerOne) {
            GameCanvas.hud.enqueue((byte) 3, 6);
        }

        return false;
    }

    /**
     * The left side is exempt under status 64, but the right side always spends one stock. Both
     * sides clamp at 0 and mark their GameCanvas.skillStockChanged entry.
     */
    private void consumeCharge() {
        if (GameCanvas.hasStageFlag(1)) {
            return;
        }

        if (this == playerOne) {
            if (!this.hasStatus(64)) {
                --matchStats[4];
                if (matchStats[4] < 0) {
                    matchStats[4] = 0;
                }
            }

            GameCanvas.skillStockChanged[0] = true;
        } else if (this == playerTwo) {
            --matchStats[5];
            GameCanvas.skillStockChanged[1] = true;
            if (matchStats[5] < 0) {
                matchStats[5] = 0;
            }
        }

    }

    /**
     * Any fighter other than left updates slots 5 and 7, not only right. Energy grows only while
     * it is below energyPerStock and stock is below maxStock. Once energy reaches energyPerStock it becomes
     * one stock, if below the cap, and energy resets to 0, so the excess is lost. Example:
     * energyPerStock 100, energy 90, amount 25 gives 115, then stock +1 and energy 0. At the stock cap,
     * energy no longer grows.
     */
    private void addEnergy(int amount) {
        if (this == playerOne) {
            if (matchStats[6] < energyPerStock && matchStats[4] < maxStock) {
                matchStats[6] += amount;
            }

            if (matchStats[6] >= energyPerStock) {
                if (matchStats[4] < maxStock) {
                    ++matchStats[4];
                    GameCanvas.skillStockChanged[0] = true;
                }

                matchStats[6] = 0;
            }
        } else {
            if (matchStats[7] < energyPerStock && matchStats[5] < maxStock) {
                matchStats[7] += amount;
            }

            if (matchStats[7] >= energyPerStock) {
                if (matchStats[5] < maxStock) {
                    ++matchStats[5];
                    GameCanvas.skillStockChanged[1] = true;
                }

                matchStats[7] = 0;
            }
        }

    }


    // Per-tick update: drives the state machine of the current animation,
    // resolves hits against the opponent and applies movement.
    private void updatePlayer() {
        // opponent always ends up as the other fighter. The two halves of the first if mirror each
        // other, with player one using index 0 of the Game arrays and GameCanvas.playerOneStartX, and player
        // two using index 1 and GameCanvas.playerTwoStartX.
        Fighter opponent;
        if (this == playerOne) {
            // While fightHalted is set, roundWinner 3 or 4 forces an idle fighter into 26 or 27. Once that
            // animation finishes, both input flags are set and the rest of the tick is skipped.
            if (GameCanvas.fightHalted && GameCanvas.roundWinner == 3) {
                if (moveId == 0) {
                    moveId = 26;
                    setFlags(moveFlags[playerOne.moveId]);
                    setAnimation(30, true);
                    flags |= 16;
                }
                if (animDone && moveId == 26) {
                    GameCanvas.endPoseDone[0] = true;
                    GameCanvas.endPoseDone[1] = true;
                    return;
                }
            } else if (GameCanvas.fightHalted && GameCanvas.roundWinner == 4) {
                if (moveId == 0) {
                    moveId = 27;
                    setFlags(moveFlags[moveId]);
                    setAnimation(31, true);
                    flags |= 16;
                }
                if (animDone && moveId == 27) {
                    GameCanvas.endPoseDone[0] = true;
                    GameCanvas.endPoseDone[1] = true;
                    return;
                }
            }
            if (GameCanvas.fightHalted && GameCanvas.animStep == 10) {
                if (GameCanvas.roundWinner == 0) {
                    if (moveId == 26) {
                        GameCanvas.endPoseDone[0] = true;
                    }
                } else if (GameCanvas.roundWinner == 1) {
                    // A finished index 23 with an idle opponent, and no burst, sends only the
                    // opponent to 26. Two idle fighters are split, with the opponent going to 26
                    // and this one to 27.
                    if (moveId == 23 && animDone && playerTwo.moveId == 0 && !GameCanvas.burst) {
                        GameCanvas.endPoseDone[0] = true;
                        playerTwo.moveId = 26;
                        playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                        playerTwo.setAnimation(30, true);
                        playerTwo.flags |= 16;
                    } else if (playerTwo.moveId == 0 && moveId == 0) {
                        GameCanvas.endPoseDone[0] = true;
                        playerTwo.moveId = 26;
                        playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                        playerTwo.setAnimation(30, true);
                        playerTwo.flags |= 16;
                        moveId = 27;
                        setFlags(moveFlags[moveId]);
                        setAnimation(31, true);
                        flags |= 16;
                    }
                } else if (GameCanvas.roundWinner == 2 && moveId == 27 && animDone) {
                    GameCanvas.endPoseDone[0] = true;
                }
            }
            opponent = playerTwo;
            // Index 39 bypasses the rest of the tick. There is no acceleration, floor clamp,
            // facing or hit check, only position plus velocity.
            if (moveId == 39) {
                switch (actorType) {
                    case 0:
                        // GameCanvas.playerOneStartX is in pixels and is shifted into fixed point for the
                        // comparison, so 16 becomes 4096. Crossing it snaps xPos to it, turns the
                        // fighter around and returns it to idle.
                        if (xPos < GameCanvas.playerOneStartX << 8) {
                            xPos = GameCanvas.playerOneStartX << 8;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                            facingLeft = !facingLeft;
                            playerOne.setAnimation(0, true);
                            GameCanvas.entranceDone[0] = true;
                        }
                        break;
                    case 1:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            GameCanvas.entranceDone[0] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    case 2:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            GameCanvas.entranceDone[0] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    case 3:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            GameCanvas.entranceDone[0] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    case 4:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            GameCanvas.entranceDone[0] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    case 5:
                        if (animDone && state != 0) {
                            playerOne.setAnimation(0, true);
                            GameCanvas.entranceDone[0] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    default:
                        break;
                }
                xPos += velX;
                posY += velY;
                return;
            }
        } else {
            if (GameCanvas.fightHalted && GameCanvas.animStep == 10) {
                if (GameCanvas.roundWinner == 1) {
                    if (moveId == 26) {
                        GameCanvas.endPoseDone[1] = true;
                    }
                } else if (GameCanvas.roundWinner == 0) {
                    if (moveId == 23 && animDone && playerOne.moveId == 0 && !GameCanvas.burst) {
                        GameCanvas.endPoseDone[1] = true;
                        playerOne.moveId = 26;
                        playerOne.setFlags(moveFlags[playerOne.moveId]);
                        playerOne.setAnimation(30, true);
                        playerOne.flags |= 16;
                    } else if (playerOne.moveId == 0 && moveId == 0) {
                        GameCanvas.endPoseDone[1] = true;
                        playerOne.moveId = 26;
                        playerOne.setFlags(moveFlags[playerOne.moveId]);
                        playerOne.setAnimation(30, true);
                        playerOne.flags |= 16;
                        moveId = 27;
                        setFlags(moveFlags[moveId]);
                        setAnimation(31, true);
                        flags |= 16;
                    }
                } else if (GameCanvas.roundWinner == 2 && moveId == 27 && animDone) {
                    GameCanvas.endPoseDone[1] = true;
                }
            }
            opponent = playerOne;
            if (moveId == 39) {
                switch (actorType) {
                    case 0:
                        // Mirror of player one's edge, using GameCanvas.playerTwoStartX and checking for a
                        // position greater than it.
                        if (xPos > GameCanvas.playerTwoStartX << 8) {
                            xPos = GameCanvas.playerTwoStartX << 8;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                            facingLeft = !facingLeft;
                            playerTwo.setAnimation(0, true);
                            GameCanvas.entranceDone[1] = true;
                        }
                        break;
                    case 1:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            GameCanvas.entranceDone[1] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    case 2:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            GameCanvas.entranceDone[1] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    case 3:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            GameCanvas.entranceDone[1] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    case 4:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            GameCanvas.entranceDone[1] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    case 5:
                        if (animDone && state != 0) {
                            playerTwo.setAnimation(0, true);
                            GameCanvas.entranceDone[1] = true;
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                        }
                        break;
                    default:
                        break;
                }
                xPos += velX;
                posY += velY;
                return;
            }
        }
        // Everything below, including movement and hit checks, runs only when GameCanvas.animStep is 10.
        // The fightHalted handling above still runs on other steps.
        if (GameCanvas.animStep != 10) {
            return;
        }

        regenArmor();
        applyPeriodicRegen();

        updateStatus(opponent);

        // While Game flag 1 is set, no action is planned, though the AI update above still runs.
        if (!GameCanvas.hasStageFlag(1)) {
            planAction();
        }

        // chainWindowTimer counts the ticks since case 28 set chainWindowOpen, which clears once
        // chainWindowTimer reaches chainWindowLength, so a chainWindowLength of 0 or 1 clears it on the first tick.
        if (chainWindowOpen) {
            chainWindowTimer++;
            if (chainWindowTimer >= chainWindowLength) {
                chainWindowOpen = false;
            }
        }

        switch (moveId) {
            case 0:
            case 13:
            case 36:
                if (GameCanvas.roundWinner == 2) {
                    moveId = 27;
                    setFlags(moveFlags[moveId]);
                    setAnimation(31, true);
                    flags |= 16;
                }
                // Double taps (dash) win over presses and holds (walk). Then come 4/256, 8/1024,
                // 1/64, 128, 32 and 512/1048576. Buttons are checked only when none of those is
                // active.
                if (!GameCanvas.isDoubleTapped(this, 8) && !GameCanvas.isDoubleTapped(this, 1024)) {
                    if (!GameCanvas.isDoubleTapped(this, 4) && !GameCanvas.isDoubleTapped(this, 256)) {
                        if (!GameCanvas.isPressed(this, 4) && !GameCanvas.isHeld(this, 4) && !GameCanvas.isPressed(this, 256) && !GameCanvas.isHeld(this, 256)) {
                            if (!GameCanvas.isPressed(this, 8) && !GameCanvas.isHeld(this, 8) && !GameCanvas.isPressed(this, 1024) && !GameCanvas.isHeld(this, 1024)) {
                                if (!GameCanvas.isPressed(this, 1) && !GameCanvas.isPressed(this, 64) && !GameCanvas.isHeld(this, 1) && !GameCanvas.isHeld(this, 64)) {
                                    if (!GameCanvas.isPressed(this, 128) && !GameCanvas.isHeld(this, 128)) {
                                        if (!GameCanvas.isPressed(this, 32) && !GameCanvas.isHeld(this, 32)) {
                                            if (!GameCanvas.isPressed(this, 512) && !GameCanvas.isPressed(this, 1048576)) {
                                                if (GameCanvas.isPressed(this, 4096)) {
                                                    // A press of 4096 leaves the fighter as it is for
                                                    // this tick.
                                                    break;
                                                }
                                                if (GameCanvas.isPressed(this, 2048)) {
                                                    doPunch();
                                                } else if (GameCanvas.isPressed(this, 8192)) {
                                                    doKick();
                                                } else if (GameCanvas.isPressed(this, 16384)) {
                                                    // If the skill is not ready, the break also skips
                                                    // the return from 13 or 36 to idle and the airborne
                                                    // check after the switch.
                                                    if (!canUseSpecial()) {
                                                        break;
                                                    }
                                                    doSpecialA();
                                                } else if (GameCanvas.isPressed(this, 16)) {
                                                    if (!canUseSpecial()) {
                                                        break;
                                                    }
                                                    doSpecialC();
                                                } else if (GameCanvas.isPressed(this, 32768)) {
                                                    if (!canUseSpecial()) {
                                                        break;
                                                    }
                                                    doSpecialB();
                                                } else if (moveId == 13 || moveId == 36) {
                                                    moveId = 0;
                                                    setFlags(moveFlags[moveId]);
                                                    setAnimation(0, false);
                                                }
                                            } else {
                                                startComboAttack();
                                            }
                                        } else {
                                            if (!facingLeft) {
                                                moveId = 5;
                                            } else {
                                                moveId = 4;
                                            }
                                            setFlags(moveFlags[moveId]);
                                            setAnimation(3, true);
                                        }
                                    } else {
                                        // Bits 128 and 32 pick opposite indices for the same
                                        // facing. With facingLeft, 128 gives 5 and 32 gives 4.
                                        if (facingLeft) {
                                            moveId = 5;
                                        } else {
                                            moveId = 4;
                                        }
                                        setFlags(moveFlags[moveId]);
                                        setAnimation(3, true);
                                    }
                                } else {
                                    moveId = 3;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(3, true);
                                }
                            } else if (facingLeft) {
                                // In the index 2 direction, a near threat alone turns the move
                                // into 13. In the index 1 direction, isSpecialTarget must also
                                // hold.
                                if (hasThreatNear(opponent)) {
                                    moveId = 13;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(9, false);
                                } else {
                                    moveId = 2;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(2, true);
                                }
                            } else if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                                moveId = 13;
                                setFlags(moveFlags[moveId]);
                                setAnimation(9, false);
                            } else {
                                moveId = 1;
                                setFlags(moveFlags[moveId]);
                                setAnimation(1, true);
                            }
                        } else if (!facingLeft) {
                            if (hasThreatNear(opponent)) {
                                moveId = 13;
                                setFlags(moveFlags[moveId]);
                                setAnimation(9, false);
                            } else {
                                moveId = 2;
                                setFlags(moveFlags[moveId]);
                                setAnimation(2, true);
                            }
                        } else if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                            moveId = 13;
                            setFlags(moveFlags[moveId]);
                            setAnimation(9, false);
                        } else {
                            moveId = 1;
                            setFlags(moveFlags[moveId]);
                            setAnimation(1, true);
                        }
                    } else {
                        if (!facingLeft) {
                            moveId = 17;
                            setFlags(moveFlags[moveId]);
                            setAnimation(14, true);
                        } else {
                            moveId = 16;
                            setFlags(moveFlags[moveId]);
                            setAnimation(13, true);
                        }
                        // The last argument of create is inverted between the double-tapped 8/1024
                        // and 4/256 paths, as is the choice between 16 and 17.
                        create(10, 12, xPos, posY, true);
                    }
                } else {
                    if (!facingLeft) {
                        moveId = 16;
                        setFlags(moveFlags[moveId]);
                        setAnimation(13, true);
                    } else {
                        moveId = 17;
                        setFlags(moveFlags[moveId]);
                        setAnimation(14, true);
                    }
                    create(10, 12, xPos, posY, false);
                }
                // An idle fighter above the floor drops into 9 without setFlags being called, so
                // the flags from moveFlags[0] stay in place.
                if (moveId == 0 && posY < 61440) {
                    moveId = 9;
                    setAnimation(7, true);
                }
                break;

            case 1:
            {
                // Cases 1 and 2 run the same priority as idle, but on presses only. When no
                // direction is active they fall back to 0.
                if (!GameCanvas.isPressed(this, 1) && !GameCanvas.isPressed(this, 64)) {
                    if (GameCanvas.isPressed(this, 128)) {
                        if (facingLeft) {
                            moveId = 5;
                        } else {
                            moveId = 4;
                        }
                        setFlags(moveFlags[moveId]);
                        setAnimation(3, true);
                        break;
                    }
                    if (GameCanvas.isPressed(this, 32)) {
                        if (!facingLeft) {
                            moveId = 5;
                        } else {
                            moveId = 4;
                        }
                        setFlags(moveFlags[moveId]);
                        setAnimation(3, true);
                        break;
                    }
                    if (!GameCanvas.isPressed(this, 512) && !GameCanvas.isPressed(this, 1048576)) {
                        if (!GameCanvas.isPressed(this, 4096)) {
                            if (GameCanvas.isPressed(this, 2048)) {
                                doPunch();
                                break;
                            }
                            if (GameCanvas.isPressed(this, 8192)) {
                                doKick();
                                break;
                            }
                            if (GameCanvas.isPressed(this, 16384)) {
                                if (canUseSpecial()) {
                                    doSpecialA();
                                }
                                break;
                            }
                            if (GameCanvas.isPressed(this, 16)) {
                                if (canUseSpecial()) {
                                    doSpecialC();
                                }
                                break;
                            }
                            if (GameCanvas.isPressed(this, 32768)) {
                                if (canUseSpecial()) {
                                    doSpecialB();
                                }
                                break;
                            }
                            if (!GameCanvas.isPressed(this, 4) && !GameCanvas.isHeld(this, 4) && !GameCanvas.isPressed(this, 256) && !GameCanvas.isHeld(this, 256)) {
                                if (!GameCanvas.isPressed(this, 8) && !GameCanvas.isHeld(this, 8) && !GameCanvas.isPressed(this, 1024) && !GameCanvas.isHeld(this, 1024)) {
                                    moveId = 0;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(0, true);
                                    break;
                                }
                                if (facingLeft) {
                                    if (hasThreatNear(opponent)) {
                                        moveId = 13;
                                        setFlags(moveFlags[moveId]);
                                        setAnimation(9, false);
                                        break;
                                    }
                                    moveId = 2;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(2, false);
                                    break;
                                }
                                if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                                    moveId = 13;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(9, false);
                                    break;
                                }
                                moveId = 1;
                                setFlags(moveFlags[moveId]);
                                setAnimation(1, false);
                                break;
                            }
                            if (!facingLeft) {
                                if (hasThreatNear(opponent)) {
                                    moveId = 13;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(9, false);
                                    break;
                                }
                                moveId = 2;
                                setFlags(moveFlags[moveId]);
                                setAnimation(2, false);
                                break;
                            }
                            if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                                moveId = 13;
                                setFlags(moveFlags[moveId]);
                                setAnimation(9, false);
                                break;
                            }
                            moveId = 1;
                            setFlags(moveFlags[moveId]);
                            setAnimation(1, false);
                        }
                        break;
                    }
                    startComboAttack();
                    break;
                }
                moveId = 4;
                setFlags(moveFlags[moveId]);
                setAnimation(3, true);
                setAnimation(3, true);
                break;
            }

            case 2:
            {
                if (!GameCanvas.isPressed(this, 1) && !GameCanvas.isPressed(this, 64)) {
                    if (GameCanvas.isPressed(this, 128)) {
                        if (facingLeft) {
                            moveId = 5;
                        } else {
                            moveId = 4;
                        }
                        setFlags(moveFlags[moveId]);
                        setAnimation(3, true);
                        break;
                    }
                    if (GameCanvas.isPressed(this, 32)) {
                        if (!facingLeft) {
                            moveId = 5;
                        } else {
                            moveId = 4;
                        }
                        setFlags(moveFlags[moveId]);
                        setAnimation(3, true);
                        break;
                    }
                    if (!GameCanvas.isPressed(this, 512) && !GameCanvas.isPressed(this, 1048576)) {
                        if (!GameCanvas.isPressed(this, 4096)) {
                            if (GameCanvas.isPressed(this, 2048)) {
                                doPunch();
                                break;
                            }
                            if (GameCanvas.isPressed(this, 8192)) {
                                doKick();
                                break;
                            }
                            if (GameCanvas.isPressed(this, 16384)) {
                                if (canUseSpecial()) {
                                    doSpecialA();
                                }
                                break;
                            }
                            if (GameCanvas.isPressed(this, 16)) {
                                if (canUseSpecial()) {
                                    doSpecialC();
                                }
                                break;
                            }
                            if (GameCanvas.isPressed(this, 32768)) {
                                if (canUseSpecial()) {
                                    doSpecialB();
                                }
                                break;
                            }
                            if (!GameCanvas.isPressed(this, 4) && !GameCanvas.isHeld(this, 4) && !GameCanvas.isPressed(this, 256) && !GameCanvas.isHeld(this, 256)) {
                                if (!GameCanvas.isPressed(this, 8) && !GameCanvas.isHeld(this, 8) && !GameCanvas.isPressed(this, 1024) && !GameCanvas.isHeld(this, 1024)) {
                                    moveId = 0;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(0, true);
                                    break;
                                }
                                if (facingLeft) {
                                    if (hasThreatNear(opponent)) {
                                        moveId = 13;
                                        setFlags(moveFlags[moveId]);
                                        setAnimation(9, false);
                                        break;
                                    }
                                    moveId = 2;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(2, false);
                                    break;
                                }
                                if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                                    moveId = 13;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(9, false);
                                    break;
                                }
                                moveId = 1;
                                setFlags(moveFlags[moveId]);
                                setAnimation(1, false);
                                break;
                            }
                            if (!facingLeft) {
                                if (hasThreatNear(opponent)) {
                                    moveId = 13;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(9, false);
                                    break;
                                }
                                moveId = 2;
                                setFlags(moveFlags[moveId]);
                                setAnimation(2, false);
                                break;
                            }
                            if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                                moveId = 13;
                                setFlags(moveFlags[moveId]);
                                setAnimation(9, false);
                                break;
                            }
                            moveId = 1;
                            setFlags(moveFlags[moveId]);
                            setAnimation(1, false);
                        }
                        break;
                    }
                    startComboAttack();
                    break;
                }
                moveId = 5;
                setFlags(moveFlags[moveId]);
                setAnimation(3, true);
                break;
            }

            case 3:
                if (animDone) {
                    moveId = 6;
                    // Indices 3, 4 and 5 all go on to 6 with flag 64. Index 5 passes the inverted
                    // facing to create.
                    addFlags(64);
                    setAnimation(4, true);
                    create(10, 10, xPos, posY, facingLeft);
                }
                break;
            case 4:
                if (animDone) {
                    moveId = 6;
                    addFlags(64);
                    setAnimation(4, true);
                    create(10, 10, xPos, posY, facingLeft);
                }
                break;
            case 5:
                if (animDone) {
                    moveId = 6;
                    addFlags(64);
                    setAnimation(4, true);
                    create(10, 10, xPos, posY, !facingLeft);
                }
                break;
            case 6:
                if (animDone) {
                    moveId = 7;
                    setAnimation(5, true);
                }
                break;
            case 7:
                if (animDone) {
                    moveId = 8;
                    setAnimation(6, true);
                }
                break;
            case 8:
                if (animDone) {
                    moveId = 9;
                    setAnimation(7, true);
                }
                break;
            case 9:
                // Index 9 ends only on exact floor contact, which the clamp at the end of the tick
                // guarantees.
                if (posY == 61440) {
                    moveId = 10;
                    clearFlags(64);
                    setAnimation(8, true);
                }
                break;
            case 10:
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                    create(10, 9, xPos, posY, facingLeft);
                }
                break;
            case 11:
                switch (actorType) {
                    case 5:
                        if (animDone) {
                            airAttackReady = false;
                            moveId = 8;
                            setFlags(moveFlags[moveId]);
                            setAnimation(6, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                if (animDone) {
                    moveId = 15;
                    setFlags(moveFlags[moveId]);
                    setAnimation(11, true);
                }
                break;
            case 15:
                if (posY == 61440) {
                    moveId = 10;
                    setFlags(moveFlags[moveId]);
                    setAnimation(8, true);
                }
                break;
            case 16:
            case 17:
                if (!GameCanvas.isPressed(this, 512) && !GameCanvas.isPressed(this, 1048576)) {
                    // 65 is the mask 64 | 1.
                    if (GameCanvas.isPressed(this, 65)) {
                        if (moveId == 17) {
                            if (facingLeft) {
                                moveId = 5;
                            } else {
                                moveId = 5;
                            }
                        } else {
                            moveId = 4;
                        }
                        setFlags(moveFlags[moveId]);
                        setAnimation(3, true);
                    }
                } else {
                    startComboAttack();
                }
                // This is checked after the input above, so a finished animation overrides an
                // input-chosen index in the same tick.
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                break;
            case 18:
                if (animDone) {
                    // posY >> 8 is pixels. A posY of 40960 gives 160, so the fighter goes to 37.
                    // Both 37 and 35 end up in 19.
                    if (posY >> 8 < 200) {
                        moveId = 37;
                        setFlags(moveFlags[moveId]);
                        setAnimation(21, true);
                        break;
                    }
                    moveId = 35;
                    setFlags(moveFlags[moveId]);
                    setAnimation(19, true);
                }
                break;
            case 19:
                if (posY == 61440) {
                    moveId = 20;
                    setFlags(moveFlags[moveId]);
                    setAnimation(22, true);
                    create(10, 9, xPos, posY, facingLeft);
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
                    // This branch is taken only while fightHalted is set and when this side's matchStats
                    // entry is 0 or less. Index 0 belongs to player one and index 1 to player two.
                    if (GameCanvas.fightHalted && matchStats[sideID] <= 0) {
                        if (this == playerOne) {
                            // Player one tries every equipped slot in turn and consumes each one
                            // for which Inventory.useScroll returns true.
                            for (byte slot = 0; slot < GameCanvas.player.equipped.length; slot++) {
                                if (Inventory.useScroll(this, GameCanvas.player.getEquipped(slot))) {
                                    GameCanvas.player.consumeEquipped(slot);
                                }
                            }
                        }
                        // Status 2 is removed after use, so this branch runs at most once per
                        // grant. Player two decrements entry 15 and writes maxHealth into entry 1.
                        // Player one decrements entry 16 and writes into entry 0. The opponent is
                        // put into index 18.
                        if (hasStatus(2)) {
                            if (this == playerTwo) {
                                moveId = 71;
                                setFlags(moveFlags[moveId]);
                                setAnimation(0, true);
                                GameCanvas.roundWinner = -1;
                                matchStats[15]--;
                                matchStats[1] = (short) maxHealth;
                            } else {
                                moveId = 71;
                                setFlags(moveFlags[moveId]);
                                setAnimation(0, true);
                                GameCanvas.roundWinner = -1;
                                matchStats[16]--;
                                matchStats[0] = (short) maxHealth;
                            }
                            opponent.moveId = 18;
                            opponent.setFlags(moveFlags[opponent.moveId]);
                            opponent.setAnimation(18, true);
                            removeStatus(2);
                            break;
                        }
                        if (hasStatus(256)) {
                            // spawnSideShots is called on the opponent with this fighter as argument,
                            // both here and below.
                            opponent.spawnSideShots(this);
                            break;
                        }
                        moveId = 23;
                        setFlags(moveFlags[moveId]);
                        setAnimation(26, true);
                        break;
                    }
                    if (hasStatus(256)) {
                        opponent.spawnSideShots(this);
                        break;
                    }
                    // Outside the fightHalted branch, status 16 retreats and every other path goes to
                    // 36. Both reset the combo, as does the status 16 path.
                    if (hasStatus(16)) {
                        startRetreat();
                        GameCanvas.resetCombo();
                        break;
                    }
                    moveId = 36;
                    setFlags(moveFlags[moveId]);
                    setAnimation(27, true);
                    GameCanvas.resetCombo();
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
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                    GameCanvas.resetCombo();
                }
                break;
            case 24:
                // The fighter stays in 24 while 512 is held and 1048576 is not pressed.
                if (GameCanvas.isHeld(this, 512) && !GameCanvas.isPressed(this, 1048576)) {
                    break;
                }
                moveId = 0;
                setFlags(moveFlags[moveId]);
                setAnimation(0, true);
                break;
            case 25:
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                break;
            case 28:
                if (animDone) {
                    if (hasFlag(1024)) {
                        chainWindowTimer = 0;
                        if (actorType == 1) {
                            addFlags(4096);
                        }
                        // After contact, chainWindowOpen is left false for action 0 in state 61 and for
                        // other actions in state 60. Otherwise it is set with chainWindowTimer 0, so it lasts
                        // chainWindowLength ticks.
                        if (actorType == 0 && state == 61) {
                            chainWindowOpen = false;
                        } else if (actorType != 0 && state == 60) {
                            chainWindowOpen = false;
                        } else {
                            chainWindowOpen = true;
                        }
                        // savedState is also the field the airborne frame sequence restores state
                        // from.
                        savedState = state;
                        if (!GameCanvas.isPressed(this, 4) && !GameCanvas.isHeld(this, 4) && !GameCanvas.isPressed(this, 256) && !GameCanvas.isHeld(this, 256)) {
                            if (!GameCanvas.isPressed(this, 8) && !GameCanvas.isHeld(this, 8) && !GameCanvas.isPressed(this, 1024) && !GameCanvas.isHeld(this, 1024)) {
                                moveId = 0;
                                setFlags(moveFlags[moveId]);
                                setAnimation(0, true);
                            } else if (facingLeft) {
                                if (hasThreatNear(opponent)) {
                                    moveId = 13;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(9, false);
                                } else {
                                    moveId = 2;
                                    setFlags(moveFlags[moveId]);
                                    setAnimation(2, true);
                                }
                            } else if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                                moveId = 13;
                                setFlags(moveFlags[moveId]);
                                setAnimation(9, false);
                            } else {
                                moveId = 1;
                                setFlags(moveFlags[moveId]);
                                setAnimation(1, true);
                            }
                        } else if (!facingLeft) {
                            if (hasThreatNear(opponent)) {
                                moveId = 13;
                                setFlags(moveFlags[moveId]);
                                setAnimation(9, false);
                            } else {
                                moveId = 2;
                                setFlags(moveFlags[moveId]);
                                setAnimation(2, true);
                            }
                        } else if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                            moveId = 13;
                            setFlags(moveFlags[moveId]);
                            setAnimation(9, false);
                        } else {
                            moveId = 1;
                            setFlags(moveFlags[moveId]);
                            setAnimation(1, true);
                        }
                    } else if (actorType == 0 && state == 60) {
                        setAnimation(61, true);
                        moveId = 28;
                        setFlags(moveFlags[moveId]);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                        chainWindowOpen = false;
                    }
                }
                // These run on every tick of index 28, whether or not the animation finished.
                // Action 3 in states 59 and 60 spawns an afterimage. Action 1 in any state but 57 spawns
                // a projectile.
                if (actorType == 3 && (state == 59 || state == 60)) {
                    spawnAfterimage();
                    break;
                }
                if (actorType == 1 && state != 57) {
                    handleProjectileSpawn();
                }
                break;
            case 31:
                if (posY == 61440) {
                    moveId = 10;
                    clearFlags(64);
                    setAnimation(8, true);
                }
                break;
            case 32:
                if (animDone) {
                    switch (actorType) {
                        default:
                            break;
                    }
                }
                break;
            case 33:
                if (!GameCanvas.isPressed(this, 4) && !GameCanvas.isHeld(this, 4) && !GameCanvas.isPressed(this, 256) && !GameCanvas.isHeld(this, 256)) {
                    if (!GameCanvas.isPressed(this, 8) && !GameCanvas.isHeld(this, 8) && !GameCanvas.isPressed(this, 1024) && !GameCanvas.isHeld(this, 1024)) {
                        if (animDone) {
                            moveId = 0;
                            setFlags(moveFlags[moveId]);
                            setAnimation(0, true);
                        }
                        break;
                    }
                    if (facingLeft) {
                        if (hasThreatNear(opponent)) {
                            moveId = 13;
                            setFlags(moveFlags[moveId]);
                            setAnimation(9, false);
                            break;
                        }
                        moveId = 2;
                        setFlags(moveFlags[moveId]);
                        setAnimation(2, false);
                        break;
                    }
                    if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                        moveId = 13;
                        setFlags(moveFlags[moveId]);
                        setAnimation(9, false);
                        break;
                    }
                    moveId = 1;
                    setFlags(moveFlags[moveId]);
                    setAnimation(1, false);
                    break;
                }
                if (!facingLeft) {
                    if (hasThreatNear(opponent)) {
                        moveId = 13;
                        setFlags(moveFlags[moveId]);
                        setAnimation(9, false);
                        break;
                    }
                    moveId = 2;
                    setFlags(moveFlags[moveId]);
                    setAnimation(2, false);
                    break;
                }
                if (hasThreatNear(opponent) && isSpecialTarget(opponent)) {
                    moveId = 13;
                    setFlags(moveFlags[moveId]);
                    setAnimation(9, false);
                    break;
                }
                moveId = 1;
                setFlags(moveFlags[moveId]);
                setAnimation(1, false);
                break;
            case 34:
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                break;
            case 35:
                if (animDone) {
                    moveId = 37;
                    setFlags(moveFlags[moveId]);
                    setAnimation(21, true);
                }
                break;
            case 37:
                if (animDone) {
                    moveId = 19;
                    setFlags(moveFlags[moveId]);
                    setAnimation(20, true);
                }
                break;
            case 40:
                if (animDone) {
                    if (state < 66) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                break;
            case 41:
                if (animDone) {
                    if (state < 68) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                // Both children are spawned on every tick in state 67 while box 1 has left x
                // differing from right x.
                if (state == 67) {
                    getVertices(1, sharedBox);
                    // sharedBox[0] and [2] are the left and right x of the box just read.
                    // Children spawn only when those differ, so a zero-width box spawns nothing.
                    if (sharedBox[0] != sharedBox[2]) {
                        spawnShot(this, 14, 1);
                        spawnShot(this, 14, 0);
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
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 80) {
                    startCutIn();
                    break;
                }
                // sharedBox is static and shared by both fighters. Each getVertices call
                // overwrites it, so any offset must come after the read and before the spawn that
                // uses it.
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    // States 81 to 87 map to spawn kinds 4, 5, 6, 7, 4, 5, 6 on every tick the box
                    // has width. State 80 splits instead and spawns nothing.
                    if (state == 81) {
                        spawnShot(this, 14, 4);
                        break;
                    }
                    if (state == 82) {
                        spawnShot(this, 14, 5);
                        break;
                    }
                    if (state == 83) {
                        spawnShot(this, 14, 6);
                        break;
                    }
                    if (state == 84) {
                        spawnShot(this, 14, 7);
                        break;
                    }
                    if (state == 85) {
                        spawnShot(this, 14, 4);
                        break;
                    }
                    if (state == 86) {
                        spawnShot(this, 14, 5);
                        break;
                    }
                    if (state == 87) {
                        spawnShot(this, 14, 6);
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
                getVertices(0, sharedBox);
                // The edge test is skipped in state 71. Facing left, the fighter has left once its
                // right edge passes GameCanvas.viewLeft. Facing right, it has left once its left edge
                // passes GameCanvas.viewLeft + 240.
                if (state != 71) {
                    int offScreen = 0;
                    getVertices(0, sharedBox);
                    if (facingLeft) {
                        if (sharedBox[2] < GameCanvas.viewLeft) {
                            offScreen = 1;
                        }
                    } else if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                        offScreen = 1;
                    }
                    // left the screen: return to the saved position
                    if (offScreen != 0) {
                        moveId = 79;
                        setFlags(moveFlags[moveId]);
                        setAnimation(71, true);
                        xPos = savedX;
                        posY = savedY;
                    }
                }
                if (state == 69) {
                    startCutIn();
                }
                break;
            }
            case 44:
                if (animDone) {
                    clearFlags(4096);
                    if (state < 79) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 78) {
                    int subtype = 0;
                    // subtype is 2 only when MathUtil.randomInt returns 1, and 0 otherwise.
                    if (MathUtil.randomInt(0, 1) == 1) {
                        subtype = 2;
                    }
                    Fighter shot = spawnShot(this, 15, subtype);
                    int opponentX = opponent.xPos;
                    // 7680 is 30 px in fixed point, so the child lands within 30 px either side of
                    // the opponent. -10240 puts it 40 px above y 0. This runs on every tick the
                    // state stays 78.
                    shot.xPos = MathUtil.randomInt(opponentX - 7680, opponentX + 7680);
                    shot.posY = -10240;
                }
                // This runs on every tick of case 44, not at one state.
                startCutIn();
                break;
            case 45:
            {
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    spawnShot(this, 6, 21);
                }
                break;
            }
            case 46:
            {
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    spawnShot(this, 6, 19);
                }
                break;
            }
            case 47:
                if (animDone && state < 71) {
                    setAnimation(state + 1, true);
                }
                if (state == 69) {
                    startCutIn();
                    break;
                }
                if (state == 70) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        spawnShot(this, 6, 13);
                    }
                }
                break;
            case 48:
                if (animDone) {
                    if (state < 68) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 68) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        // push the spawn point forward in the facing direction
                        sharedBox[0] += facingLeft ? -128 : 128;
                        spawnShot(this, 6, 12);
                    }
                    break;
                }
                if (state == 67) {
                    startCutIn();
                }
                break;
            case 49:
                if (animDone) {
                    if (state < 66) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                    break;
                }
                if (state == 65) {
                    startCutIn();
                    break;
                }
                if (state == 66) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        sharedBox[1] -= 120;
                        spawnShot(this, 6, 3);
                    }
                }
                break;
            case 50:
            {
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    spawnShot(this, 24, 2);
                }
                break;
            }
            case 51:
                if (animDone) {
                    if (state < 65) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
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
                    startCutIn();
                    break;
                }
                if (state == 74) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        spawnShot(this, 24, 6);
                    }
                }
                break;
            case 53:
                if (animDone) {
                    if (state < 72) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 71) {
                    startCutIn();
                    break;
                }
                if (state == 72) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        spawnShot(this, 24, 1);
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
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                    break;
                }
                if (state == 66) {
                    startCutIn();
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
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                break;
            case 56:
            {
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                getVertices(3, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    sharedBox[1] -= 51;
                    spawnShot(this, 18, 0);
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
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                    break;
                }
                if (state == 77) {
                    startCutIn();
                }
                break;
            case 58:
            {
                if (animDone) {
                    clearFlags(4096);
                    if (state < 76) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                } else if (state == 73) {
                    startCutIn();
                }
                // three spawns, each shifted 40px further in the facing direction
                getVertices(3, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    sharedBox[1] -= 51;
                    if (state == 74) {
                        spawnShot(this, 18, 0);
                    }
                    if (!facingLeft) {
                        sharedBox[0] += 40;
                    } else {
                        sharedBox[0] -= 40;
                    }
                    if (state == 75) {
                        spawnShot(this, 18, 0);
                    }
                    if (!facingLeft) {
                        sharedBox[0] += 40;
                    } else {
                        sharedBox[0] -= 40;
                    }
                    if (state == 76) {
                        spawnShot(this, 18, 0);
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
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 70) {
                    spawnAfterimage();
                    break;
                }
                if (state == 72) {
                    getVertices(3, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        sharedBox[1] -= 51;
                        spawnShot(this, 18, 0);
                    }
                    break;
                }
                if (state == 66) {
                    startCutIn();
                }
                break;
            case 60:
            {
                if (animDone) {
                    clearFlags(4096);
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                addFlags(4096);
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    spawnFlaggedShot(this, 4, 64);
                }
                break;
            }
            case 61:
            {
                if (animDone) {
                    clearFlags(4096);
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    spawnFlaggedShot(this, 4, 66);
                }
                break;
            }
            case 62:
                if (animDone) {
                    if (state < 84) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 82) {
                    startCutIn();
                }
                if (state == 84) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        spawnShot(this, 7, 0);
                    }
                }
                break;
            case 63:
                followUpReady = false;
                if (animDone) {
                    if (state < 68) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 67) {
                    startCutIn();
                    break;
                }
                if (state == 68) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        spawnFlaggedShot(this, 4, 69);
                    }
                }
                break;
            case 64:
                if (animDone) {
                    clearFlags(4096);
                    if (state < 81) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 74) {
                    startCutIn();
                    break;
                }
                if (state == 81) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        spawnFlaggedShot(this, 4, 64);
                    }
                }
                break;
            case 65:
            {
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    sharedBox[0] += facingLeft ? -128 : 128;
                    spawnShot(this, 22, 0);
                }
                break;
            }
            case 66:
            {
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    spawnShot(this, 23, 0);
                }
                break;
            }
            case 67:
                if (animDone) {
                    if (state < 68) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 67) {
                    startCutIn();
                    break;
                }
                clearFlags(4096);
                addFlags(8);
                if (state == 68) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        sharedBox[1] -= 20;
                        spawnShot(this, 21, 0);
                        sharedBox[1] -= 8;
                        if (!facingLeft) {
                            sharedBox[0] += 40;
                        } else {
                            sharedBox[0] -= 40;
                        }
                        // The offsets add up on the shared buffer. The first child is 20 px up.
                        // The second is 28 px up and 40 px ahead. The third is 16 px down and 20
                        // px behind the first x.
                        spawnShot(this, 21, 1);
                        sharedBox[1] += 44;
                        if (!facingLeft) {
                            sharedBox[0] -= 60;
                        } else {
                            sharedBox[0] += 60;
                        }
                        spawnShot(this, 21, 2);
                    }
                }
                break;
            case 68:
                if (animDone) {
                    if (state < 72) {
                        setAnimation(state + 1, true);
                    } else if (opponent.moveId == 83) {
                        moveId = 84;
                        setFlags(moveFlags[moveId]);
                        setAnimation(73, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 69) {
                    startCutIn();
                    break;
                }
                if (state == 71) {
                    getVertices(1, sharedBox);
                    if (sharedBox[0] != sharedBox[2]) {
                        spawnShot(this, 23, 2);
                    }
                }
                break;
            case 69:
            {
                if (animDone) {
                    if (state < 66) {
                        setAnimation(state + 1, true);
                    } else {
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                if (state == 65) {
                    startCutIn();
                    break;
                }
                getVertices(1, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    // spawn at the screen edge farther from this fighter
                    int atLeftEdge;
                    // xPos >> 8 is the pixel x. GameCanvas.viewLeft + 120 is the middle of the 240 px
                    // span used as the screen here. A fighter at pixel 50 with viewLeft 0 spawns at
                    // x 0 and passes atLeftEdge 1.
                    if (xPos >> 8 < GameCanvas.viewLeft + 120) {
                        sharedBox[0] = (short) GameCanvas.viewLeft;
                        atLeftEdge = 1;
                    } else {
                        sharedBox[0] = (short) (GameCanvas.viewLeft + 240);
                        atLeftEdge = 0;
                    }
                    Fighter shot = spawnEffectShot(this, 20, 0, atLeftEdge == 0);
                    shot.facingLeft = !shot.facingLeft;
                }
                break;
            }
            case 70:
                clearFlags(8);
                break;
            case 71:
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                    GameCanvas.fightHalted = false;
                    // A fresh two-element array clears both input flags together with the pause
                    // and the cursor.
                    GameCanvas.endPoseDone = new boolean[2];
                    GameCanvas.roundWinner = -1;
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
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                break;
            case 74:
            {
                getVertices(0, sharedBox);
                // The fighter stays in 74 while its box 0 is strictly inside viewLeft to viewLeft +
                // 240. Touching or crossing either edge moves it to 75, without a new animation.
                if (sharedBox[0] > GameCanvas.viewLeft && sharedBox[2] < GameCanvas.viewLeft + 240) {
                    break;
                }
                moveId = 75;
                setFlags(moveFlags[moveId]);
                break;
            }
            case 75:
                if (animDone) {
                    startKnockback(opponent);
                }
                break;
            case 76:
                if (animDone) {}
                break;
            case 78:
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                break;
            case 79:
                if (animDone) {
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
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
                        moveId = 0;
                        setFlags(moveFlags[moveId]);
                        setAnimation(0, true);
                    }
                }
                getVertices(3, sharedBox);
                if (sharedBox[0] != sharedBox[2]) {
                    if (state == 80) {
                        spawnAfterimage();
                        break;
                    }
                    sharedBox[1] -= 51;
                    spawnShot(this, 18, 0);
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
                    moveId = 18;
                    setFlags(moveFlags[moveId]);
                    setAnimation(18, true);
                }
                break;
            case 83:
                // Index 83 waits for a pause and then goes to 18.
                if (GameCanvas.fightHalted) {
                    moveId = 18;
                    setFlags(moveFlags[moveId]);
                    setAnimation(18, true);
                }
                break;
            case 84:
                if (animDone) {
                    if (state < 75) {
                        setAnimation(state + 1, true);
                        break;
                    }
                    moveId = 0;
                    setFlags(moveFlags[moveId]);
                    setAnimation(0, true);
                }
                break;
            case 85:
                // Index 85 starts only once followUpReady is set, which case 63 clears. State 70 waits
                // until this fighter's posY reaches the opponent's or goes above it, then snaps to
                // that height.
                if (state == 0 && followUpReady) {
                    setAnimation(70, true);
                }
                if (state == 70) {
                    // A smaller posY is higher, because the floor at 61440 is the largest value
                    // allowed.
                    if (posY <= opponent.posY) {
                        posY = opponent.posY;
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
                    getVertices(0, sharedBox);
                    if (facingLeft) {
                        // sharedBox[2] is the right edge of box 0, and opponent.xPos >> 8 is the
                        // opponent's pixel x.
                        if (sharedBox[2] < (opponent.xPos >> 8) - 100) {
                            facingLeft = !facingLeft;
                            setAnimation(72, true);
                        }
                        break;
                    }
                    if (sharedBox[0] > (opponent.xPos >> 8) + 100) {
                        facingLeft = !facingLeft;
                        setAnimation(72, true);
                    }
                }
                break;
            default:
                break;
        }

        // Airborne input applies only while flag 64 is set and 262144 is clear, in moveId 6, 7,
        // 8, 9 or 31. The condition reads as "neither 512 nor 1048576 pressed, or airAttackReady is
        // false". Only then can player one's slot-level button punch. Otherwise, if 32768 is not
        // yet set, the frame sequence starts.
        if (hasFlag(64) && !hasFlag(262144) && (moveId == 6 || moveId == 7 || moveId == 8 || moveId == 9 || moveId == 31)) {
            if (!GameCanvas.isPressed(this, 512) && !GameCanvas.isPressed(this, 1048576) || !airAttackReady) {
                if (this == playerOne && GameCanvas.hasStageFlag(8) && GameCanvas.isPressed(this, GameCanvas.player.getExtraSkillKey(GameCanvas.currentLevel, 0)) && airAttackReady) {
                    doPunch();
                }
            } else if (!hasFlag(32768)) {
                addFlags(16384);
                addFlags(8);
                // airAttackReady becomes true again only on landing (the floor branch below), and case 11
                // also clears it. A second airborne sequence therefore needs a landing in between.
                airAttackReady = false;
                airAttackStep = 0;
                // The current state is saved here and restored when the frame sequence ends.
                // Action 0 jumps to state 63 and actions 1 to 5 to state 62. Any other action
                // keeps the state, but 16384 is still set.
                savedState = state;
                if (actorType == 0) {
                    state = 63;
                } else if (actorType == 1) {
                    state = 62;
                } else if (actorType == 2) {
                    state = 62;
                } else if (actorType == 3) {
                    state = 62;
                } else if (actorType == 4) {
                    state = 62;
                } else if (actorType == 5) {
                    state = 62;
                }
            }
        }

        // step through the frame sequence, then restore the saved state
        if (hasFlag(16384)) {
            frameNumber = airAttackFrames[getCharacter()][airAttackStep];
            airAttackStep++;
            if (airAttackStep >= airAttackFrames[getCharacter()].length) {
                state = savedState;
                airAttackStep = 0;
                addFlags(32768);
                clearFlags(16384);
            }
        }

        // hit detection against the opponent's box
        opponent.getVertices(0, sharedBox);
        // Hit checks compare the opponent's box 0 against this fighter. They are skipped while
        // this fighter has flag 4096, which several multi-step cases clear when their animation
        // finishes. The branches below are tried in order, so an opponent with 256 takes nothing,
        // 128 only gets an effect at the aim point, and so on down.
        if (checkCollision(sharedBox) && !hasFlag(4096)) {
            setImpactPoint(boundsBuffer, sharedBox);
            if (!opponent.hasFlag(256)) {
                if (opponent.hasFlag(128)) {
                    // impactPoint holds pixel coordinates, so shifting left by 8 turns them into the
                    // same fixed-point scale as xPos and posY (for example 100 becomes 25600).
                    create(10, 5, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);
                } else if (opponent.hasFlag(16)) {
                    opponent.receiveHit(this, boundsBuffer, sharedBox);
                } else if (actorType == 3 && moveId == 57 && state == 79) {
                    moveId = 80;
                    setFlags(moveFlags[moveId]);
                    setAnimation(80, true);
                    opponent.moveId = 81;
                    opponent.setFlags(moveFlags[opponent.moveId]);
                    opponent.setAnimation(26, true);
                    hitRegistered = true;
                } else if (opponent.hasFlag(64)) {
                    spawnHitSparks();
                    opponent.receiveHit(this, boundsBuffer, sharedBox);
                    if (hasFlag(4194304)) {
                        moveId = 76;
                        setFlags(moveFlags[moveId]);
                        setAnimation(76, true);
                        opponent.addStatus(256);
                    }
                    hitRegistered = true;
                } else {
                    if (!hasFlag(4194304)) {
                        spawnHitSparks();
                        // The opponent gets flag 64 only if the current state appears in
                        // launchStateTable[actorType]. That flag is the same one that marks a fighter as
                        // airborne, so later hits take the opponent.hasFlag(64) branch.
                        for (int i = 0; i < launchStateTable[actorType].length; i++) {
                            if (launchStateTable[actorType][i] == state) {
                                opponent.addFlags(64);
                                break;
                            }
                        }
                        opponent.receiveHit(this, boundsBuffer, sharedBox);
                    } else {
                        moveId = 76;
                        setFlags(moveFlags[moveId]);
                        setAnimation(76, true);
                        // With 4194304 set, a grounded opponent is not hit through receiveHit.
                        // Both fighters go through spawnSideShots instead, after this fighter switches
                        // to index 76.
                        spawnSideShots(opponent);
                    }
                    hitRegistered = true;
                }
                // Any registered contact while in moveId 28 sets 1024. Case 28 reads that flag
                // when its animation ends to choose between the follow-up and a plain return to
                // idle.
                if (moveId == 28) {
                    addFlags(1024);
                }
            }
        }

        boolean moveSideways = true;
        if (!hasFlag(1)) {
            if (hasFlag(16)) {
                getVertices(0, sharedBox);
                // With flag 16, x advances only while opponent.checkCollision reports this fighter's
                // box 0 as touching. If it does not, there is neither an x step nor a sideways
                // push this tick.
                if (!opponent.checkCollision(sharedBox)) {
                    moveSideways = false;
                } else {
                    xPos += velX;
                }
            } else {
                xPos += velX;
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
        } else if (moveId != 19) {
            clearFlags(64);
            airAttackReady = true;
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
            scrollCamera(opponent);
        }
        separate(opponent);

        // face the opponent unless facing is locked
        if (!hasFlag(32)) {
            if (xPos < opponent.xPos) {
                facingLeft = false;
            } else {
                facingLeft = true;
            }
        }

        // Both fighters' drawLayer is set at once, 14 for this one and 13 for the opponent, whenever
        // flag 8 or 16384 is set.
        if (hasFlag(8) || hasFlag(16384)) {
            drawLayer = 14;
            if (this == playerOne) {
                playerTwo.drawLayer = 13;
            } else {
                playerOne.drawLayer = 13;
            }
        }

        triggerEffect();
    }

    /**
     * The target is frozen in place. A shot appears 50 pixels (12800) to each side, each facing
     * it. Animation 77 is one that receiveHit leaves alone.
     */
    private void spawnSideShots(Fighter target) {
        target.moveId = 77;
        target.setFlags(moveFlags[moveId]);
        target.setAnimation(38, true);
        target.removeStatus(256);
        target.velX = 0;
        target.velY = 0;
        target.accelX = 0;
        target.accelY = 0;
        Fighter left = spawnShot(this, 0, 71);
        left.ownerSlot = slotIndex;
        left.facingLeft = false;
        left.xPos = target.xPos - 12800;
        left.posY = target.posY;
        left.drawLayer = 16;
        left.setFlags(8388608);
        Fighter right = spawnShot(this, 0, 71);
        right.ownerSlot = slotIndex;
        right.facingLeft = true;
        right.xPos = target.xPos + 12800;
        right.posY = target.posY;
        right.drawLayer = 16;
        right.setFlags(8388608);
        sideShotsDone = 0;
    }

    private void updateGrab() {
        Fighter owner;
        Fighter opponent;
        if (ownerSlot == playerTwo.slotIndex) {
            owner = playerTwo;
            opponent = playerOne;
        } else {
            owner = playerOne;
            opponent = playerTwo;
        }
        short[] box = getVertices(0, sharedBox);
        short[] opponentBox = new short[4];
        opponent.getVertices(1, opponentBox);
        if (MathUtil.collides(box, opponentBox)) {
            setAnimation(4, true);
            owner.receiveHit(opponent, opponentBox, box);
        }
        if (state == 0) {
            // 61440 is the ground line
            if (posY == 61440 && animDone) {
                setAnimation(1, true);
            }
        } else if (state == 1) {
            owner.xPos = xPos;
            owner.posY = posY;
            getVertices(0, sharedBox);
            // Swapped so entry 0 is the front edge whichever way the fighter faces. Leaving the
            // view turns it around.
            if (!facingLeft) {
                short edge = sharedBox[0];
                sharedBox[0] = sharedBox[2];
                sharedBox[2] = edge;
            }
            if (sharedBox[0] < GameCanvas.viewLeft || sharedBox[0] > GameCanvas.viewLeft + 240) {
                facingLeft = !facingLeft;
                setAnimation(1, true);
            }
        } else if (state == 4 && animDone) {
            setAnimation(0, true);
        }
        xPos += velX;
        posY += velY;
        if (posY >= 61440) {
            posY = 61440;
        }
        // The timer counts only while the owner has status 4, because the increment sits after the
        // status check. It fires on the 61st such tick, or at once in demo mode.
        if (owner.hasStatus(4) && (++throwTimer > 60 || GameCanvas.autoBattle)) {
            owner.removeStatus(4);
            throwTimer = 0;
            sharedBox[0] = (short) (xPos >> 8);
            sharedBox[1] = (short) (posY >> 8);
            spawnWithTag(owner, 10, 18, (byte) 1);
            GameCanvas.deactivateActor(slotIndex);
        }
    }

    private void updateStatus(Fighter target) {
        if (hasStatus(1)) {
            frameCounter++;
            // Status 1 lasts 30 ticks.
            if (frameCounter >= 30) {
                frameCounter = 0;
                removeStatus(1);
            }
        }
        if (target == playerTwo) {
            for (byte index = 0; index < GameCanvas.player.equipped.length; index++) {
                if (Inventory.useScroll(this, GameCanvas.player.getEquipped(index))) {
                    GameCanvas.player.consumeEquipped(index);
                }
            }
            return;
        }
    }

    private void startRetreat() {
        moveId = 73;
        setFlags(moveFlags[moveId]);
        setAnimation(40, true);
        getVertices(0, sharedBox);
        sharedBox[0] = (short) (xPos >> 8);
        // The tag-3 effect spawns at the fighter's center x, 10 pixels above the top of box 0.
        sharedBox[1] -= 10;
        spawnWithTag(this, 10, 13, (byte) 3);
    }

    private void startComboAttack() {
        if (!chainWindowOpen) {
            setAnimation(57, true);
        } else if (savedState != 60) {
            setAnimation(savedState + 1, true);
        }
        moveId = 28;
        setFlags(moveFlags[moveId]);
    }

    /**
     * This replaces every mode bit, so only one mode is active at a time.
     */
    private void setAiFlag(int flag) {
        aiFlags = 0;
        aiFlags |= flag;
    }

    private static boolean hasAiFlag(int flag) {
        if ((aiFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    private static void clearAiFlag(int flag) {
        aiFlags &= ~flag;
    }

    private void planAction() {
        // Only P2 is driven here, and flag 1048576 turns it off. Input is cleared on every call,
        // so keys must be set again each tick.
        if (this == playerTwo && !hasFlag(1048576)) {
            GameCanvas.clearPressMasks();
            int level = GameCanvas.enemyId;
            int distance = Math.abs(playerOne.xPos - xPos) >> 8;
            int band = 0;
            for (int k = 0; k < 2; k++) {
                // Each level owns two rows in rangeTable, each a [min, max) pixel distance. When
                // neither row matches, band stays 0.
                if (rangeTable[(level << 1) + k][0] <= distance && rangeTable[(level << 1) + k][1] > distance) {
                    band = k;
                    break;
                }
            }
            // Look for an enemy projectile within reach
            int node = GameCanvas.activeHead;
            int shotNear;
            while (true) {
                if (node < 0) {
                    shotNear = 0;
                    break;
                }
                short next = GameCanvas.actorNextLinks[node];
                Fighter other = GameCanvas.actorPool[node];
                if (other.hasFlag(131072) && other.ownerSlot != slotIndex && Math.abs(other.xPos - xPos) >> 8 <= threatRange) {
                    shotNear = 1;
                    break;
                }
                node = next;
            }
            int column;
            if (shotNear != 0) {
                column = 1;
            } else if (playerOne.hasFlag(8)) {
                column = 0;
            } else {
                column = 2;
            }
            // Band is 0 or 1 and column is 0 to 2, so this picks one of six lists per level.
            short[][] candidates = aiTable[level][column + band * 3];
            int chosen = 0;
            int roll = MathUtil.randomInt(0, 99);
            int groupSize = candidates.length / 3;
            int total = 0;
            // Column 0 of each candidate row is a weight, and the rows split into three equal
            // groups, one per difficulty. The first row whose running weight total reaches the
            // roll is taken; with weights 30, 50, 20 and a roll of 65, 30 falls short and 80
            // reaches it, so the second row is chosen.
            for (int k = aiDifficulty * groupSize; k < aiDifficulty * groupSize + groupSize; k++) {
                if ((total += candidates[k][0]) >= roll) {
                    chosen = k;
                    break;
                }
            }
            int pick = chosen - aiDifficulty * groupSize;
            // Dodging an incoming threat at close range, with an aggression roll, comes before
            // every pending mode and fresh pick.
            if (hasThreatNear(playerOne) && band == 0 && (moveId == 0 || moveId == 1 || moveId == 2)
                    && MathUtil.randomInt(0, 100) <= aggression[aiDifficulty]) {
                if (xPos < playerOne.xPos) {
                    GameCanvas.addHeldMask(4);
                    aiHeldKey = 4;
                } else {
                    GameCanvas.addHeldMask(8);
                    aiHeldKey = 8;
                }
                rollAiModeDuration(10, 25);
                setAiFlag(1);
                return;
            }
            if (moveId == 20) {
                if (xPos < playerOne.xPos) {
                    GameCanvas.addHeldMask(4);
                    aiHeldKey = 4;
                } else {
                    GameCanvas.addHeldMask(8);
                    aiHeldKey = 8;
                }
                rollAiModeDuration(10, 10);
                setAiFlag(1);
                return;
            }
            // Flag 262144 cancels whatever mode is pending.
            if (hasFlag(262144)) {
                aiFlags = 0;
            }
            // Mode 8 waits until within 10 pixels (2560 in fixed point) before pressing.
            if (hasAiFlag(8)) {
                if (Math.abs(playerOne.xPos - xPos) <= 2560) {
                    GameCanvas.addPressMask(512);
                    aiFlags = 0;
                }
                if (moveId == 10) {
                    aiFlags = 0;
                    return;
                }
                return;
            }
            if (hasAiFlag(16)) {
                if (moveId == 7) {
                    GameCanvas.addPressMask(2048);
                    aiFlags = 0;
                }
                if (moveId == 10) {
                    aiFlags = 0;
                    return;
                }
                return;
            }
            if (hasAiFlag(4)) {
                if (!playerOne.hasFlag(262144) && !playerOne.hasFlag(16)) {
                    clearAiFlag(4);
                    return;
                }
                // aiChainRow holds the chosen row, and each chain step is a pair after the first two
                // entries: a chance at index 2 + 2c and a button at 3 + 2c. A row of length 6
                // gives two steps, read at (2, 3) and (4, 5). Steps advance only while animation
                // is 0.
                if (aiChainStep < (aiChainRow.length - 2) / 2 && moveId == 0) {
                    if (MathUtil.randomInt(0, 100) <= aiChainRow[1 + (aiChainStep << 1) + 1]) {
                        short button = aiChainRow[1 + ((aiChainStep << 1) + 2)];
                        if (button < 10) {
                            // Shift binds looser than addition, so this is 1 << (button + 4);
                            // button 3 gives 128.
                            GameCanvas.addPressMask(1 << button + 4);
                        } else {
                            switch (button) {
                                case 30:
                                    GameCanvas.addPressMask(16384);
                                    break;
                                default:
                                    break;
                            }
                        }
                        aiChainStep++;
                        return;
                    }
                    clearAiFlag(4);
                    return;
                }
                return;
            }
            // Mode 2 only counts down, sending no input. Mode 1 below repeats the same direction
            // key until the count is reached.
            if (hasAiFlag(2)) {
                if (aiModeTicks >= aiModeDuration) {
                    clearAiFlag(2);
                    return;
                }
                aiModeTicks++;
                return;
            }
            if (hasAiFlag(1)) {
                if (aiModeTicks >= aiModeDuration) {
                    clearAiFlag(1);
                    return;
                }
                GameCanvas.addHeldMask(aiHeldKey);
                aiModeTicks++;
                return;
            }
            if (moveId == 0) {
                try {
                    if (candidates[pick][1] < 10) {
                        if (candidates[pick][1] == 7) {
                            // Actions 7 and 9 need energy. When none is left, the whole plan runs
                            // again with a fresh roll.
                            if (!consumeEnergy((byte) 0)) {
                                planAction();
                                return;
                            }
                        } else if (candidates[pick][1] == 9 && !consumeEnergy((byte) 1)) {
                            planAction();
                            return;
                        }
                        // Same shape as the chain buttons: action 2 presses 1 << 6, which is 64.
                        GameCanvas.addPressMask(1 << 4 + candidates[pick][1]);
                        if (candidates[pick].length > 1) {
                            aiChainRow = new short[candidates[pick].length];
                            System.arraycopy(candidates[pick], 0, aiChainRow, 0, candidates[pick].length);
                            aiChainStep = 0;
                            chainWindowOpen = false;
                            setAiFlag(4);
                            return;
                        }
                        return;
                    }
                    // Actions 10 to 14 and 20 to 24 come in mirror pairs: the same behaviour with
                    // the direction keys swapped.
                    switch (candidates[pick][1]) {
                        case 10:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addHeldMask(8);
                                aiHeldKey = 8;
                            } else {
                                GameCanvas.addHeldMask(4);
                                aiHeldKey = 4;
                            }
                            // In these rows, entries 2 and 3 are read as the minimum and maximum
                            // hold time, not as chain steps.
                            rollAiModeDuration(candidates[pick][2], candidates[pick][3]);
                            setAiFlag(1);
                            return;
                        case 11:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addDoubleTapMask(8);
                                return;
                            }
                            GameCanvas.addDoubleTapMask(4);
                            return;
                        case 12:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addPressMask(128);
                                return;
                            }
                            GameCanvas.addPressMask(32);
                            return;
                        case 13:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addPressMask(128);
                            } else {
                                GameCanvas.addPressMask(32);
                            }
                            setAiFlag(8);
                            return;
                        case 14:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addPressMask(128);
                            } else {
                                GameCanvas.addPressMask(32);
                            }
                            setAiFlag(16);
                            return;
                        case 20:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addHeldMask(4);
                                aiHeldKey = 4;
                            } else {
                                GameCanvas.addHeldMask(8);
                                aiHeldKey = 8;
                            }
                            rollAiModeDuration(candidates[pick][2], candidates[pick][3]);
                            setAiFlag(1);
                            return;
                        case 21:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addDoubleTapMask(4);
                                return;
                            }
                            GameCanvas.addDoubleTapMask(8);
                            return;
                        case 22:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addPressMask(32);
                                return;
                            }
                            GameCanvas.addPressMask(128);
                            return;
                        case 23:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addPressMask(32);
                            } else {
                                GameCanvas.addPressMask(128);
                            }
                            setAiFlag(8);
                            return;
                        case 24:
                            if (xPos < playerOne.xPos) {
                                GameCanvas.addPressMask(32);
                            } else {
                                GameCanvas.addPressMask(128);
                            }
                            setAiFlag(16);
                            return;
                        case 30:
                            GameCanvas.addPressMask(16384);
                            return;
                        case 40:
                            GameCanvas.addPressMask(32768);
                            return;
                        case 50:
                            rollAiModeDuration(waitRange[0], waitRange[1]);
                            setAiFlag(2);
                            break;
                        default:
                            break;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }

    private static void rollAiModeDuration(int min, int max) {
        aiModeTicks = 0;
        aiModeDuration = MathUtil.randomInt(min, max);
    }

    private static boolean isSpecialTarget(Fighter fighter) {
        if (fighter.actorType == 2 && fighter.moveId == 54) {
            return true;
        }
        return false;
    }

    /**
     * If the argument has flag 8 or is grounded, the answer is true at once. Only those two checks
     * use the argument; the scan compares against this fighter's slot and position.
     */
    private boolean hasThreatNear(Fighter fighter) {
        if (!fighter.hasFlag(8) && !fighter.chainWindowOpen) {
            int node = GameCanvas.activeHead;
            // The actors form a linked list through GameCanvas.actorNextLinks, and a negative index ends it.
            while (node >= 0) {
                short next = GameCanvas.actorNextLinks[node];
                Fighter projectile = GameCanvas.actorPool[node];
                if (projectile.hasFlag(131072) && slotIndex != projectile.ownerSlot) {
                    if (GameCanvas.actorPool[projectile.ownerSlot].xPos > xPos && projectile.velX < 0) {
                        return true;
                    }
                    if (GameCanvas.actorPool[projectile.ownerSlot].xPos < xPos && projectile.velX > 0) {
                        return true;
                    }
                    if (projectile.actorType == 15) {
                        return true;
                    }
                    // The subtraction happens before the shift, so this is the distance in pixels.
                    int dist = Math.abs(xPos - projectile.xPos >> 8);
                    if (dist < 120) {
                        return true;
                    }
                }
                node = next;
            }
            return false;
        }
        return true;
    }

    private void startCutIn() {
        getVertices(1, sharedBox);
        // Splits only when box 1 differs from the position in all four coordinates. The second
        // part starts at the view center, 160 pixels down (40960).
        if (sharedBox[0] != xPos >> 8 && sharedBox[1] != posY >> 8 && sharedBox[2] != xPos >> 8
                && sharedBox[3] != posY >> 8) {
            Fighter first = create(10, 8, sharedBox[0] << 8, sharedBox[1] << 8, facingLeft);
            Fighter second = create(10, 11, GameCanvas.viewLeft + 120 << 8, 40960, facingLeft);
            first.ownerSlot = slotIndex;
            second.ownerSlot = slotIndex;
            cutInFreeze = true;
            animDone = true;
            if (this == playerOne) {
                playerOneEffectActive = true;
                return;
            }
            playerTwoEffectActive = true;
        }
    }

    /**
     * Effects come from the hit's own tables, with the owner's character used for shots.
     * GameCanvas.registerHit runs before damage, and damage and hit stop are skipped in demo mode and in state
     * 2.
     */
    private void receiveHit(Fighter attacker, short[] attackBox, short[] hitBox) {
        int mode = 0;
        int character = attacker.actorType;
        if (!isPlayerKind(attacker.actorType)) {
            // Hit by a projectile: use the owner's character tables
            mode = 1;
            if (attacker.ownerSlot == playerOne.slotIndex) {
                character = playerOne.actorType;
            } else {
                character = playerTwo.actorType;
            }
            // Reaction rows are triples of shot index, action and frame. A match sets flag 64,
            // which later sends this fighter to knockDown.
            for (short k = 0; k < reactionTable[character].length; k += 3) {
                short shot = reactionTable[character][k];
                short shotAction = reactionTable[character][k + 1];
                short shotFrame = reactionTable[character][k + 2];
                if (attacker.actorType == GameCanvas.heroShotTypes[character][shot] && attacker.state == shotAction
                        && attacker.frameStep == shotFrame) {
                    addFlags(64);
                    break;
                }
            }
        }
        if (mode == 0) {
            // Melee rows hold four values: action, frame, effect type, effect id. Shot rows below
            // hold five, with a shot index first. The first match wins.
            for (short k = 0; k < effectTable[mode][character].length; k += 4) {
                if (attacker.state == effectTable[mode][character][k] && attacker.frameStep == effectTable[mode][character][k + 1]) {
                    GameCanvas.effectType = (byte) effectTable[mode][character][k + 2];
                    GameCanvas.startScreenShake(effectTable[mode][character][k + 3]);
                    break;
                }
            }
        } else if (mode == 1) {
            for (short k = 0; k < effectTable[mode][character].length; k += 5) {
                if (attacker.actorType == GameCanvas.heroShotTypes[character][effectTable[mode][character][k]]
                        && attacker.state == effectTable[mode][character][k + 1]
                        && attacker.frameStep == effectTable[mode][character][k + 2]) {
                    GameCanvas.effectType = (byte) effectTable[mode][character][k + 3];
                    GameCanvas.startScreenShake(effectTable[mode][character][k + 4]);
                    break;
                }
            }
        }
        // These animations take no hit reaction, but damage below still applies.
        if (moveId != 73 && moveId != 77 && moveId != 70 && moveId != 88 && moveId != 90) {
            if (moveId == 86) {
                Fighter shot = create(7, 2, xPos, posY, facingLeft);
                shot.drawLayer = 16;
            } else {
                // While flag 16 or 128 is set, hits drain the armor stat instead (13 for P1, 14
                // for P2). Any other fighter returns here with no damage and no hit stop.
                if (hasFlag(16) || hasFlag(128)) {
                    // Armored: the hit drains the armor gauge instead
                    attacker.setImpactPoint(attackBox, hitBox);
                    int statIndex;
                    if (this == playerOne) {
                        statIndex = 13;
                    } else {
                        if (this != playerTwo) {
                            return;
                        }
                        statIndex = 14;
                    }
                    if (isPlayerKind(attacker.actorType)) {
                        matchStats[statIndex] -= attacker.lookupDamage();
                    } else {
                        matchStats[statIndex] -= attacker.lookupShotDamage();
                    }
                    // Only flag 16 armor can break. It then refills to armorMax.
                    if (matchStats[statIndex] <= 0 && hasFlag(16)) {
                        moveId = 34;
                        setFlags(moveFlags[moveId]);
                        setAnimation(12, true);
                        create(10, 6, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);
                        matchStats[statIndex] = (short) armorMax;
                        return;
                    }
                    getVertices(0, sharedBox);
                    short sparkX = sharedBox[0];
                    // The spark goes at the front edge of box 0, halfway down; a box spanning y
                    // 100 to 140 gives 120.
                    int sparkY = sharedBox[1] + (sharedBox[3] - sharedBox[1] >> 1);
                    if (!facingLeft) {
                        sparkX = sharedBox[2];
                    }
                    create(10, 5, sparkX << 8, sparkY << 8, facingLeft);
                    return;
                }
                if (moveId == 81) {
                    if (attacker.state == 84) {
                        knockDown(attacker);
                    } else if (state == 26) {
                        setAnimation(33, true);
                    }
                } else if (hasFlag(64)) {
                    knockDown(attacker);
                } else if (moveId == 21) {
                    if (hasStatus(16)) {
                        startRetreat();
                    } else {
                        moveId = 21;
                        setFlags(moveFlags[moveId]);
                        setAnimation(15, true);
                    }
                } else if (moveId != 22 && moveId != 74 && moveId != 75 && moveId != 83) {
                    if (hasStatus(16)) {
                        startRetreat();
                    } else {
                        moveId = 21;
                        setFlags(moveFlags[moveId]);
                        setAnimation(15, true);
                    }
                }
            }
        }
        GameCanvas.registerHit(this);
        if (!GameCanvas.autoBattle && !GameCanvas.hasStageFlag(2)) {
            if (this == playerOne) {
                // Base is column 0 of the attacker's power row minus column 1 of the victim's. The
                // total never goes below 1; a base of -3 plus an attack of 2 gives 1.
                int base = powerTable[1][0] - powerTable[0][1];
                int damage;
                if (isPlayerKind(attacker.actorType)) {
                    damage = base + attacker.lookupDamage();
                } else {
                    damage = base + attacker.lookupShotDamage();
                }
                if (damage <= 0) {
                    damage = 1;
                }
                // Status 32 shields only P1 here. P2 always loses health.
                if (!hasStatus(32)) {
                    matchStats[0] -= damage;
                    if (matchStats[0] <= 0) {
                        knockOut(attacker);
                    }
                }
            } else if (this == playerTwo) {
                int base = powerTable[0][0] - powerTable[1][1];
                int damage;
                if (isPlayerKind(attacker.actorType)) {
                    damage = base + attacker.lookupDamage();
                } else {
                    damage = base + attacker.lookupShotDamage();
                }
                if (damage <= 0) {
                    damage = 1;
                }
                matchStats[1] -= damage;
                if (matchStats[1] <= 0) {
                    knockOut(attacker);
                }
            }
            addEnergy(hurtEnergyGain);
            attacker.addEnergy(hitEnergyGain);
        }
    }

    private void knockDown(Fighter attacker) {
        if (isPlayerKind(attacker.actorType)) {
            if (attacker.xPos < xPos) {
                facingLeft = true;
            } else {
                facingLeft = false;
            }
        } else if (GameCanvas.actorPool[attacker.ownerSlot].xPos < xPos) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        // Flag 16777216 picks a separate hit reaction with its own effect.
        if (hasFlag(16777216)) {
            moveId = 82;
            setFlags(moveFlags[moveId]);
            setAnimation(17, true);
            GameCanvas.effectType = 3;
            GameCanvas.startScreenShake(10);
            return;
        }
        moveId = 18;
        setFlags(moveFlags[moveId]);
        setAnimation(18, true);
    }

    /**
     * Throws this fighter back from the attacker, facing it, in moveId 74 with the knockdown
     * animation 18. receiveHit leaves 74 and 75 alone, so further hits only deal damage. updatePlayer
     * moves 74 on to 75 at the edge of the view, and 75 calls this again when its animation ends,
     * until the attacker's move ends it with a plain moveId 18.
     */
    private void startKnockback(Fighter attacker) {
        if (attacker.xPos < xPos) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        moveId = 74;
        setFlags(moveFlags[moveId]);
        setAnimation(18, true);
    }

    /**
     * X is the midpoint between the two boxes' touching edges, chosen by facing; boxes with edges
     * at 100 and 110 give 105. Y is the middle of the first box.
     */
    private void setImpactPoint(short[] first, short[] second) {
        if (facingLeft) {
            impactPoint[0] = (short) (first[0] + second[2] >> 1);
        } else {
            impactPoint[0] = (short) (first[2] + second[0] >> 1);
        }
        impactPoint[1] = (short) (first[1] + first[3] >> 1);
    }

    private void knockOut(Fighter attacker) {
        if (attacker.hasStatus(32)) {
            attacker.removeStatus(32);
        }
        moveId = 18;
        setFlags(moveFlags[moveId]);
        // Flag 8388608 marks spawned shots, so those are credited to the fighter at ownerSlot.
        if (isPlayerKind(attacker.actorType) && !attacker.hasFlag(8388608)) {
            if (attacker.xPos < xPos) {
                facingLeft = true;
            } else {
                facingLeft = false;
            }
        } else if (GameCanvas.actorPool[attacker.ownerSlot].xPos < xPos) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        setAnimation(18, true);
        if (!GameCanvas.autoBattle) {
            // roundWinner 0 with matchStats[15] means P1 scored; 1 with matchStats[16] means P2.
            if (isPlayerKind(attacker.actorType) && !attacker.hasFlag(8388608)) {
                if (attacker == playerOne) {
                    GameCanvas.roundWinner = 0;
                    matchStats[15]++;
                } else {
                    GameCanvas.roundWinner = 1;
                    matchStats[16]++;
                }
            } else if (GameCanvas.actorPool[attacker.ownerSlot] == playerOne) {
                GameCanvas.roundWinner = 0;
                matchStats[15]++;
            } else {
                GameCanvas.roundWinner = 1;
                matchStats[16]++;
            }
            GameCanvas.endRound();
        }
    }

    private int getCharacter() {
        return actorType;
    }

    // Kinds 0 to 5 are playable characters, the rest are projectiles and effects
    static boolean isPlayerKind(int kind) {
        if (kind >= 0 && kind <= 5) {
            return true;
        }
        return false;
    }

    /**
     * The camera follows only when this fighter is within 80 pixels of the 240-pixel view edge it
     * is moving toward. It stays inside 0 to stageWidth - 240. If the other fighter would then
     * leave the opposite edge, the camera backs off and this fighter is pulled back into view.
     */
    private void scrollCamera(Fighter other) {
        if (velX < 0) {
            getVertices(0, sharedBox);
            if ((xPos >> 8) - GameCanvas.viewLeft < 80) {
                GameCanvas.viewLeft += velX >> 8;
                if (sharedBox[0] < 0) {
                    xPos += 0 - sharedBox[0] << 8;
                    GameCanvas.viewLeft = 0;
                } else if (GameCanvas.viewLeft < 0) {
                    GameCanvas.viewLeft = 0;
                }
                other.getVertices(0, boundsBuffer);
                if (boundsBuffer[2] > GameCanvas.viewLeft + 240) {
                    int overshoot = boundsBuffer[2] - (GameCanvas.viewLeft + 240);
                    GameCanvas.viewLeft += overshoot;
                    if (sharedBox[0] < GameCanvas.viewLeft) {
                        xPos += GameCanvas.viewLeft - sharedBox[0] << 8;
                        return;
                    }
                }
            }
        } else if (velX > 0) {
            getVertices(0, sharedBox);
            if ((xPos >> 8) - (GameCanvas.viewLeft + 240) > -80) {
                GameCanvas.viewLeft += velX >> 8;
                if (sharedBox[2] > GameCanvas.stageWidth) {
                    xPos -= sharedBox[2] - GameCanvas.stageWidth << 8;
                    GameCanvas.viewLeft = GameCanvas.stageWidth - 240;
                } else if (GameCanvas.viewLeft + 240 > GameCanvas.stageWidth) {
                    GameCanvas.viewLeft = GameCanvas.stageWidth - 240;
                }
                other.getVertices(0, boundsBuffer);
                if (boundsBuffer[0] < GameCanvas.viewLeft) {
                    int overshoot = GameCanvas.viewLeft - boundsBuffer[0];
                    GameCanvas.viewLeft -= overshoot;
                    if (sharedBox[2] > GameCanvas.viewLeft + 240) {
                        xPos -= overshoot << 8;
                    }
                }
            }
        }
    }

    /**
     * Requires separate to have filled boundsBuffer with this fighter's box and sharedBox with the
     * other's. This fighter moves the full overlap and the other half of it. At the stage edge the
     * other stops at the wall and this fighter takes up the rest.
     */
    private void pushOtherRight(Fighter other) {
        int overlap = boundsBuffer[2] - sharedBox[0];
        if (sharedBox[2] + overlap > GameCanvas.stageWidth) {
            other.xPos += GameCanvas.stageWidth - sharedBox[2] << 8;
            xPos -= sharedBox[2] + overlap - GameCanvas.stageWidth << 8;
            return;
        }
        xPos -= overlap << 8;
        other.xPos += overlap >> 1 << 8;
    }

    /**
     * Same buffer precondition as pushOtherRight, mirrored at the left wall, which is at 0.
     */
    private void pushOtherLeft(Fighter other) {
        int overlap = sharedBox[2] - boundsBuffer[0];
        if (sharedBox[0] - overlap < 0) {
            other.xPos -= sharedBox[0] << 8;
            xPos += Math.abs(sharedBox[0] - overlap << 8);
            return;
        }
        xPos += overlap << 8;
        other.xPos -= overlap >> 1 << 8;
    }

    /**
     * Fighters with flag 4194304 or 512 never push each other. A box of zero size never overlaps.
     */
    private void separate(Fighter other) {
        if (!hasFlag(4194304) && !other.hasFlag(4194304)) {
            if (!hasFlag(512) && !other.hasFlag(512)) {
                other.getVertices(0, sharedBox);
                short[] otherBox = sharedBox;
                int overlapping;
                if (otherBox[0] != otherBox[2] || otherBox[1] != otherBox[3]) {
                    getVertices(0, boundsBuffer);
                    if ((boundsBuffer[0] != boundsBuffer[2] || boundsBuffer[1] != boundsBuffer[3]) && boundsBuffer[0] < otherBox[2]
                            && boundsBuffer[1] < otherBox[3] && boundsBuffer[2] > otherBox[0] && boundsBuffer[3] > otherBox[1]) {
                        overlapping = 1;
                    } else {
                        overlapping = 0;
                    }
                } else {
                    overlapping = 0;
                }
                if (overlapping != 0) {
                    getVertices(0, boundsBuffer);
                    // Motion decides the push direction. When both fighters are still, their box
                    // centers decide.
                    if (velX < 0) {
                        if (xPos > other.xPos) {
                            pushOtherLeft(other);
                        } else {
                            pushOtherRight(other);
                        }
                    } else if (velX > 0) {
                        if (xPos < other.xPos) {
                            pushOtherRight(other);
                        } else {
                            pushOtherLeft(other);
                        }
                    } else if (centerX(boundsBuffer) < centerX(sharedBox)) {
                        int push = boundsBuffer[2] - sharedBox[0];
                        if (boundsBuffer[0] - push < 0) {
                            other.xPos -= boundsBuffer[0] - push << 8;
                            xPos += Math.abs(boundsBuffer[0] << 8);
                        } else {
                            xPos -= push << 8;
                        }
                    } else if (centerX(boundsBuffer) > centerX(sharedBox)) {
                        int push = sharedBox[2] - boundsBuffer[0];
                        if (boundsBuffer[2] + push > GameCanvas.stageWidth) {
                            xPos += GameCanvas.stageWidth - boundsBuffer[2] << 8;
                            other.xPos -= boundsBuffer[2] + push - GameCanvas.stageWidth << 8;
                        } else {
                            xPos += push << 8;
                        }
                    } else {
                        // Same center: nudge one of them and try again
                        if (boundsBuffer[0] == 0) {
                            other.xPos += 512;
                        } else if (sharedBox[0] == 0) {
                            xPos += 512;
                        } else if (boundsBuffer[2] == GameCanvas.stageWidth) {
                            other.xPos -= 512;
                        } else {
                            short rightEdge = sharedBox[2];
                            xPos -= 512;
                        }
                        separate(other);
                    }
                }
                // Overlap or not, this fighter is then clamped into the 240-pixel view.
                getVertices(0, sharedBox);
                if (sharedBox[0] < GameCanvas.viewLeft) {
                    xPos += GameCanvas.viewLeft - sharedBox[0] << 8;
                }
                if (sharedBox[2] > GameCanvas.viewLeft + 240) {
                    xPos -= sharedBox[2] - (GameCanvas.viewLeft + 240) << 8;
                }
                return;
            }
            return;
        }
    }

    /**
     * Box 10 to 30 gives 20.
     */
    private static int centerX(short[] box) {
        return (box[2] - box[0] >> 1) + box[0];
    }

    private static boolean hasShotReady(Fighter fighter) {
        if (fighter == playerOne && shotReady[0]) {
            return true;
        }
        if (fighter == playerTwo && shotReady[1]) {
            return true;
        }
        return false;
    }

    /**
     * Spawning a shot uses up the owner's ready shot; spawnWithTag does not.
     */
    private Fighter spawnShot(Fighter owner, int type, int subtype) {
        Fighter shot = create(type, subtype, sharedBox[0] << 8, sharedBox[1] << 8, facingLeft);
        shot.ownerSlot = owner.slotIndex;
        if (owner == playerOne) {
            shotReady[0] = false;
        } else {
            shotReady[1] = false;
        }
        return shot;
    }

    private static Fighter spawnEffectShot(Fighter owner, int type, int subtype, boolean left) {
        Fighter shot = create(20, 0, sharedBox[0] << 8, sharedBox[1] << 8, left);
        shot.ownerSlot = owner.slotIndex;
        if (owner == playerOne) {
            shotReady[0] = false;
        } else {
            shotReady[1] = false;
        }
        return shot;
    }

    private Fighter spawnFlaggedShot(Fighter owner, int type, int subtype) {
        Fighter shot = create(type, subtype, sharedBox[0] << 8, sharedBox[1] << 8, facingLeft);
        shot.addFlags(8388608);
        shot.ownerSlot = owner.slotIndex;
        if (owner == playerOne) {
            shotReady[0] = false;
        } else {
            shotReady[1] = false;
        }
        return shot;
    }

    final Fighter spawnWithTag(Fighter owner, int type, int subtype, byte tag) {
        Fighter shot = create(10, subtype, sharedBox[0] << 8, sharedBox[1] << 8, facingLeft);
        shot.ownerSlot = owner.slotIndex;
        shot.spawnTag = tag;
        return shot;
    }

    private void spawnAfterimage() {
        getVertices(3, sharedBox);
        // A box of zero width skips the afterimage. It faces the opposite way.
        if (sharedBox[0] != sharedBox[2]) {
            boolean left;
            if (facingLeft) {
                left = false;
            } else {
                left = true;
            }
            create(10, 12, sharedBox[0] << 8, sharedBox[1] << 8, left);
        }
    }

    private void handleProjectileSpawn() {
        getVertices(1, sharedBox);
        // A hitbox with equal left and right edges is empty on this frame, so nothing spawns.
        if (sharedBox[0] != sharedBox[2]) {
            Fighter projectile;

            if (state == 58) {
                // States 58 to 60 spawn type 6 projectiles of subtype 0 to 2 at the hitbox's
                // top-left corner, shifted into 8.8 fixed point.
                projectile = create(6, 0,
                        (sharedBox[0] << 8), (sharedBox[1] << 8),
                        facingLeft);
                // The projectile carries the spawner's id, so the hit loops skip actors on the
                // spawner's side.
                projectile.ownerSlot = slotIndex;
            } else if (state == 59) {
                projectile = create(6, 1,
                        (sharedBox[0] << 8), (sharedBox[1] << 8),
                        facingLeft);
                projectile.ownerSlot = slotIndex;
            } else if (state == 60) {
                projectile = create(6, 2,
                        (sharedBox[0] << 8), (sharedBox[1] << 8),
                        facingLeft);
                projectile.ownerSlot = slotIndex;
            }
        }
    }

    /* Records which player's side owns the given actor. */
    private static void restoreShotReady(Fighter actor) {
        // ownerSlot indexes GameCanvas.actorPool. Any owner other than player one is counted as side 1.
        Fighter owner = GameCanvas.actorPool[actor.ownerSlot];

        if (owner == playerOne) {
            shotReady[0] = true;
            return;
        }
        shotReady[1] = true;
    }

    private static int randomBounceSpeed() {
        // Pixel offset shifted into 8.8 fixed point, e.g. 9 becomes 2304.
        return MathUtil.randomInt(0, 9) << 8;
    }

    private static int randomBounceAccel() {
        return MathUtil.randomInt(0, 2) << 8;
    }

    private void spawnEffectAtAim(int subtype) {
        // -1 picks subtype 20 or 21 with equal chance; any other value is used as the subtype.
        if (subtype == -1) {
            if (MathUtil.randomInt(0, 1) == 0) {
                create(10, 20,
                        (impactPoint[0] << 8), (impactPoint[1] << 8),
                        facingLeft);
                return;
            }
            create(10, 21,
                    (impactPoint[0] << 8), (impactPoint[1] << 8),
                    facingLeft);
            return;
        }
        create(10, subtype,
                (impactPoint[0] << 8), (impactPoint[1] << 8),
                facingLeft);
    }

    private void updateFlashingHit() {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3: {
                short next;
                // Walks the active list through GameCanvas.actorNextLinks; a negative index ends it.
                for (int i = GameCanvas.activeHead; i >= 0; i = next) {
                    next = GameCanvas.actorNextLinks[i];
                    Fighter other = GameCanvas.actorPool[i];
                    // Fighters with bit 23 (8388608) set are skipped. So are fighters on this
                    // actor's side and those with bit 8 (256) set.
                    if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                        if (other.slotIndex != ownerSlot && !other.hasFlag(256)) {
                            other.getVertices(0, sharedBox);

                            if (checkCollision(sharedBox)) {
                                other.receiveHit(this, boundsBuffer, sharedBox);

                                // A target with flag 16 is also forced to frame index 33 and
                                // animation 54, on top of the normal hit reaction.
                                if (other.hasFlag(16)) {
                                    other.moveId = 33;
                                    other.setFlags(moveFlags[other.moveId]);
                                    other.setAnimation(54, false);
                                }

                                // Requested once for each fighter hit, so a hit on several targets
                                // requests it several times.
                                GameCanvas.setFlashColor(255, 0, 0);
                            }
                        }
                    } else if (other.hasFlag(65536) && other != this
                            && other.ownerSlot != ownerSlot) {
                        other.getVertices(0, sharedBox);

                        if (checkCollision(sharedBox)) {
                            // A non-fighter actor with flag 65536 from the other side switches to
                            // its stored deathState animation when touched.
                            other.setAnimation(other.deathState, true);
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
            restoreShotReady(this);
            GameCanvas.deactivateActor(slotIndex);
        }
    }

    private void processAutoMove() {
        switch (state) {
            case 0: {
                short next;
                for (int i = GameCanvas.activeHead; i >= 0; i = next) {
                    next = GameCanvas.actorNextLinks[i];
                    Fighter other = GameCanvas.actorPool[i];
                    if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                        if (other.slotIndex != ownerSlot && !other.hasFlag(256)) {
                            other.getVertices(0, sharedBox);

                            if (checkCollision(sharedBox)) {
                                setImpactPoint(boundsBuffer, sharedBox);
                                // Spawns hit spark type 10, subtype 3, at impactPoint in 8.8 fixed
                                // point.
                                create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);
                                other.receiveHit(this, boundsBuffer, sharedBox);

                                if (other.hasFlag(16)) {
                                    other.moveId = 33;
                                    other.setFlags(moveFlags[other.moveId]);
                                    other.setAnimation(54, false);
                                }
                            }
                        }
                    } else if (other.hasFlag(65536) && other != this
                            && other.ownerSlot != ownerSlot) {
                        other.getVertices(0, sharedBox);

                        if (checkCollision(sharedBox)) {
                            other.setAnimation(other.deathState, true);
                        }
                    }
                }

                /* Animation completed, deactivate. */
                if (animDone) {
                    restoreShotReady(this);
                    GameCanvas.deactivateActor(slotIndex);

                    return;
                }
                break;
            }
            case 1: {
                short next;
                for (int i = GameCanvas.activeHead; i >= 0; i = next) {
                    next = GameCanvas.actorNextLinks[i];
                    Fighter other = GameCanvas.actorPool[i];
                    if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)
                            && other.slotIndex != ownerSlot && !other.hasFlag(256)) {
                        other.getVertices(0, sharedBox);

                        if (checkCollision(sharedBox)) {
                            setImpactPoint(boundsBuffer, sharedBox);
                            other.receiveHit(this, boundsBuffer, sharedBox);

                            if (other.hasFlag(16)) {
                                other.moveId = 33;
                                other.setFlags(moveFlags[other.moveId]);
                                other.setAnimation(54, false);
                            }
                        }
                    }
                }

                // When state 1 ends, the owner gets frame index 8 with animation 6 and the
                // opponent frame index 18 with animation 18. Then this actor is removed.
                if (animDone) {
                    /* The owner gets animation 8, the opponent animation 18. */
                    if (ownerSlot == playerOne.slotIndex) {
                        playerOne.moveId = 8;
                        playerOne.setFlags(moveFlags[playerOne.moveId]);
                        playerOne.setAnimation(6, true);
                        playerTwo.moveId = 18;
                        playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                        playerTwo.setAnimation(18, true);
                    } else {
                        playerTwo.moveId = 8;
                        playerTwo.setFlags(moveFlags[playerTwo.moveId]);
                        playerTwo.setAnimation(6, true);
                        playerOne.moveId = 18;
                        playerOne.setFlags(moveFlags[playerOne.moveId]);
                        playerOne.setAnimation(18, true);
                    }
                    restoreShotReady(this);
                    GameCanvas.deactivateActor(slotIndex);

                    return;
                }
                break;
            }
            case 2:
                if (animDone) {
                    GameCanvas.deactivateActor(slotIndex);
                    return;
                }
                break;
            case 3: {
                /* Stop rising at y = 140 and share the height with the opponent. */
                if ((posY >> 8) <= 140) {
                    // 35840 is 140 << 8, the clamp height in the 8.8 fixed point used by slotIndex and
                    // posY.
                    posY = 35840;

                    if (ownerSlot == playerTwo.slotIndex) {
                        playerTwo.followUpReady = true;
                    } else if (ownerSlot == playerOne.slotIndex) {
                        playerOne.followUpReady = true;
                    }

                    setAnimation(1, true);
                }

                if (ownerSlot == playerTwo.slotIndex) {
                    // The opponent copies posY before this tick's motion is applied, so it trails
                    // this actor by one step.
                    playerOne.posY = posY;
                } else if (ownerSlot == playerOne.slotIndex) {
                    playerTwo.posY = posY;
                }
                // Position advances by the old velocity, then velocity by the acceleration. With
                // velY -512 and accelY 64 the actor rises 2 pixels, and next tick it moves by
                // -448.
                xPos += velX;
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
        for (int i = GameCanvas.activeHead; i >= 0; i = next) {
            next = GameCanvas.actorNextLinks[i];
            Fighter other = GameCanvas.actorPool[i];
            if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                if (other.slotIndex != ownerSlot && !other.hasFlag(256)) {
                    other.getVertices(0, sharedBox);

                    if (checkCollision(sharedBox)) {
                        setImpactPoint(boundsBuffer, sharedBox);
                        create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);
                        other.receiveHit(this, boundsBuffer, sharedBox);

                        if (other.hasFlag(16)) {
                            other.moveId = 33;
                            other.setFlags(moveFlags[other.moveId]);
                            other.setAnimation(54, false);
                        }
                    }
                }
            } else if (other.hasFlag(65536) && other != this
                    && other.ownerSlot != ownerSlot) {
                other.getVertices(0, sharedBox);

                if (checkCollision(sharedBox)) {
                    other.setAnimation(other.deathState, true);
                }
            }
        }

        /* Remove once fully outside the 240 pixel wide view. */
        getVertices(0, sharedBox);
        // Only the edge on the side of travel is tested. Moving left, the right edge must pass
        // viewLeft; moving right, the left edge must pass viewLeft + 240.
        if (facingLeft) {
            if (sharedBox[2] < GameCanvas.viewLeft) {
                restoreShotReady(this);
                GameCanvas.deactivateActor(slotIndex);
            }
        } else if (sharedBox[0] > GameCanvas.viewLeft + 240) {
            restoreShotReady(this);
            GameCanvas.deactivateActor(slotIndex);
        }
        xPos += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;
    }

    private void updateStationaryHit() {
        short next;
        for (int i = GameCanvas.activeHead; i >= 0; i = next) {
            next = GameCanvas.actorNextLinks[i];
            Fighter other = GameCanvas.actorPool[i];
            if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                if (other.slotIndex != ownerSlot && !other.hasFlag(256)) {
                    other.getVertices(0, sharedBox);

                    if (checkCollision(sharedBox)) {
                        setImpactPoint(boundsBuffer, sharedBox);
                        create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);
                        other.receiveHit(this, boundsBuffer, sharedBox);

                        if (other.hasFlag(16)) {
                            other.moveId = 33;
                            other.setFlags(moveFlags[other.moveId]);
                            other.setAnimation(54, false);
                        }
                    }
                }
            } else if (other.hasFlag(65536) && other != this
                    && other.ownerSlot != ownerSlot) {
                other.getVertices(0, sharedBox);

                if (checkCollision(sharedBox)) {
                    other.setAnimation(other.deathState, true);
                }
            }
        }

        if (animDone) {
            restoreShotReady(this);
            GameCanvas.deactivateActor(slotIndex);
        }
    }

    private void updateStationaryHitAlt() {
        short next;
        for (int i = GameCanvas.activeHead; i >= 0; i = next) {
            next = GameCanvas.actorNextLinks[i];
            Fighter other = GameCanvas.actorPool[i];
            if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                if (other.slotIndex != ownerSlot && !other.hasFlag(256)) {
                    other.getVertices(0, sharedBox);

                    if (checkCollision(sharedBox)) {
                        setImpactPoint(boundsBuffer, sharedBox);
                        create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);
                        other.receiveHit(this, boundsBuffer, sharedBox);

                        if (other.hasFlag(16)) {
                            other.moveId = 33;
                            other.setFlags(moveFlags[other.moveId]);
                            other.setAnimation(54, false);
                        }
                    }
                }
            } else if (other.hasFlag(65536) && other != this
                    && other.ownerSlot != ownerSlot) {
                other.getVertices(0, sharedBox);

                if (checkCollision(sharedBox)) {
                    other.setAnimation(other.deathState, true);
                }
            }
        }

        if (animDone) {
            restoreShotReady(this);
            GameCanvas.deactivateActor(slotIndex);
        }
    }

    private void updateMissile() {
        switch (state) {
            case 0:
            case 1: {
                short next;
                for (int i = GameCanvas.activeHead; i >= 0; i = next) {
                    next = GameCanvas.actorNextLinks[i];
                    Fighter other = GameCanvas.actorPool[i];
                    if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                        if (other.slotIndex != ownerSlot && !other.hasFlag(256)) {
                            other.getVertices(0, sharedBox);

                            if (checkCollision(sharedBox)) {
                                setImpactPoint(boundsBuffer, sharedBox);
                                create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);
                                other.receiveHit(this, boundsBuffer, sharedBox);

                                if (other.hasFlag(16)) {
                                    other.moveId = 33;
                                    other.setFlags(moveFlags[other.moveId]);
                                    other.setAnimation(54, false);
                                }
                                // State 0 switches to animation 1 on its first hit, and state 1
                                // then expires when that animation ends.
                                if (state == 0) {
                                    setAnimation(1, true);
                                }
                            }
                        }
                    } else if (other.hasFlag(65536) && other != this
                            && other.ownerSlot != ownerSlot) {
                        other.getVertices(0, sharedBox);

                        if (checkCollision(sharedBox)) {
                            if (state == 0) {
                                setAnimation(1, true);
                            }
                            other.setAnimation(other.deathState, true);
                        }
                    }
                }

                getVertices(0, sharedBox);
                if (facingLeft) {
                    if (sharedBox[2] < GameCanvas.viewLeft) {
                        restoreShotReady(this);
                        GameCanvas.deactivateActor(slotIndex);
                        // The break leaves the switch, but the motion below is still applied this
                        // tick.
                        break;
                    }
                } else if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                    restoreShotReady(this);
                    GameCanvas.deactivateActor(slotIndex);
                    break;
                }
                if (state == 1 && animDone) {
                    restoreShotReady(this);
                    GameCanvas.deactivateActor(slotIndex);
                }
                break;
            }
            case 2:
            case 3: {
                short next;
                for (int i = GameCanvas.activeHead; i >= 0; i = next) {
                    next = GameCanvas.actorNextLinks[i];
                    Fighter other = GameCanvas.actorPool[i];
                    if (isPlayerKind(other.actorType) && !other.hasFlag(8388608)) {
                        if (other.slotIndex != ownerSlot && !other.hasFlag(256)) {
                            other.getVertices(0, sharedBox);

                            if (checkCollision(sharedBox)) {
                                setImpactPoint(boundsBuffer, sharedBox);
                                create(10, 3, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);

                                // States 2 and 3 never call receiveHit. A flag 16 target is
                                // forced to animation 54 and this actor to animation 1. Otherwise
                                // only state 2 reacts: it switches itself to animation 3 and the
                                // target to frame index 83 with animation 34.
                                if (other.hasFlag(16)) {
                                    other.moveId = 33;
                                    other.setFlags(moveFlags[other.moveId]);
                                    other.setAnimation(54, false);
                                    setAnimation(1, true);
                                } else if (state == 2) {
                                    setAnimation(3, true);
                                    other.moveId = 83;
                                    other.setFlags(moveFlags[other.moveId]);
                                    other.setAnimation(34, false);
                                }
                            }
                        }
                    } else if (other.hasFlag(65536) && other != this
                            && other.ownerSlot != ownerSlot) {
                        other.getVertices(0, sharedBox);

                        if (checkCollision(sharedBox)) {
                            other.setAnimation(other.deathState, true);
                        }
                    }
                }

                getVertices(0, sharedBox);
                if (facingLeft) {
                    if (sharedBox[2] < GameCanvas.viewLeft) {
                        restoreShotReady(this);
                        GameCanvas.deactivateActor(slotIndex);
                        break;
                    }
                } else if (sharedBox[0] > GameCanvas.viewLeft + 240) {
                    restoreShotReady(this);
                    GameCanvas.deactivateActor(slotIndex);
                    break;
                }
                if (state == 3 && animDone) {
                    restoreShotReady(this);
                    GameCanvas.deactivateActor(slotIndex);
                }
                break;
            }
            default:
                break;
        }
        // Motion runs for every state, including states with no branch above.
        xPos += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;
    }

    private void updateSpecialEffect() {
        switch (state) {
            case 8:
                /* Start the sliding portrait banner for the owning player. */
                if (animDone) {
                    if (ownerSlot == playerOne.slotIndex) {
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
                        // The player type indexes GameCanvas.portraitRects, which gives the portrait's source
                        // rect and width.
                        onePortrait = (byte) playerOne.actorType;
                        // cutInWidth is shared, so whichever banner starts last sets the slide
                        // width for both.
                        cutInWidth = GameCanvas.portraitRects[onePortrait][2];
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
                        twoPortrait = (byte) playerTwo.actorType;
                        cutInWidth = GameCanvas.portraitRects[twoPortrait][2];
                    }
                    GameCanvas.deactivateActor(slotIndex);
                    return;
                }
                break;
            case 11: {
                /* Grow the banner, then slide the portrait in, then flash. */
                updateBanner: {
                    if (ownerSlot == playerOne.slotIndex) {
                        if (!oneCutInActive) {
                            break updateBanner;
                        }
                        // Bar height doubles each tick until it reaches faceBackHeight, e.g. 14,
                        // 28, 56, 112, clamped to 100 if that is the height. Only then does the
                        // slide double from 1 toward cutInWidth, and only after that do the 11
                        // flash ticks count.
                        if ((oneBarHeight += oneBarHeight) >= GameCanvas.faceBackHeight) {
                            oneBarHeight = GameCanvas.faceBackHeight;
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
                        if ((twoBarHeight += twoBarHeight) >= GameCanvas.faceBackHeight) {
                            twoBarHeight = GameCanvas.faceBackHeight;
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
                if (ownerSlot == playerOne.slotIndex) {
                    if (!playerOneEffectActive) {
                        GameCanvas.deactivateActor(slotIndex);
                    }
                } else if (!playerTwoEffectActive) {
                    GameCanvas.deactivateActor(slotIndex);
                }
                // cutInFreeze stays set until both banners have finished.
                if (!playerOneEffectActive && !playerTwoEffectActive) {
                    cutInFreeze = false;
                    return;
                }
                break;
            }
            case 13:
                if (ownerSlot == playerTwo.slotIndex) {
                    playerTwo.getVertices(0, sharedBox);
                    // Only player two's marker is raised 10 pixels above the top of the box.
                    sharedBox[1] -= 10;
                    xPos = playerTwo.xPos;
                    posY = sharedBox[1] << 8;
                } else if (ownerSlot == playerOne.slotIndex) {
                    playerOne.getVertices(0, sharedBox);
                    xPos = playerOne.xPos;
                    posY = sharedBox[1] << 8;
                }
                if (animDone) {
                    GameCanvas.deactivateActor(slotIndex);
                    return;
                }
                break;
            case 14:
            case 15:
                // States 14 and 15 move on to 15 and 16 when each animation ends; state < 16
                // always holds here.
                if (animDone && state < 16) {
                    setAnimation(state + 1, true);
                    return;
                }
                break;
            case 17:
            case 18:
                // While spawnTag is 1 the method returns each tick, so the default removal below
                // is never reached.
                if (spawnTag == 1) {
                    getVertices(1, sharedBox);
                    if (state == 17) {
                        // Effect 13 is attached to the owner on every frame where box 1 is
                        // non-empty, so it can be attached on several frames in a row.
                        if (sharedBox[0] != sharedBox[2]) {
                            if (ownerSlot == playerTwo.slotIndex) {
                                spawnShot(playerTwo, 13, 0);
                            } else {
                                spawnShot(playerOne, 13, 0);
                            }
                        }
                    } else if (state == 18 && sharedBox[0] != sharedBox[2]) {
                        if (ownerSlot == playerTwo.slotIndex) {
                            // The owner is moved to this effect's position before returnToIdleFacing runs
                            // against the opponent.
                            playerTwo.xPos = xPos;
                            playerTwo.posY = posY;
                            playerTwo.returnToIdleFacing(playerOne);
                        } else {
                            playerOne.xPos = xPos;
                            playerOne.posY = posY;
                            playerOne.returnToIdleFacing(playerTwo);
                        }
                    }
                    if (animDone) {
                        GameCanvas.deactivateActor(slotIndex);
                    }
                    return;
                }
                break;
            default:
                if (animDone) {
                    GameCanvas.deactivateActor(slotIndex);
                }
                break;
        }
    }

    /**
     * Brings the owner back from its ride: the caller has already put it at the effect's position,
     * so it only turns to face the opponent and goes back to idle. This also ends moveId 70,
     * which updatePlayer never leaves by itself.
     */
    private void returnToIdleFacing(Fighter opponent) {
        if (opponent.xPos < xPos) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        moveId = 0;
        setFlags(moveFlags[moveId]);
        setAnimation(0, true);
    }

    private void processTracking() {
        switch (state) {
            case 0: {
                if (animDone) {
                    GameCanvas.deactivateActor(slotIndex);
                }

                break;
            }
            case 1: {
                if (animDone) {
                    GameCanvas.deactivateActor(slotIndex);
                }

                // Follows the owner's position every tick, including the tick it is removed.
                if (ownerSlot == playerTwo.slotIndex) {
                    xPos = playerTwo.xPos;
                    posY = playerTwo.posY;
                } else if (ownerSlot == playerOne.slotIndex) {
                    xPos = playerOne.xPos;
                    posY = playerOne.posY;
                }

                break;
            }
            case 2: {
                if (animDone) {
                    GameCanvas.deactivateActor(slotIndex);
                }

                if (ownerSlot == playerTwo.slotIndex) {
                    xPos = playerTwo.xPos;
                    posY = playerTwo.posY;
                } else if (ownerSlot == playerOne.slotIndex) {
                    xPos = playerOne.xPos;
                    posY = playerOne.posY;
                }

                break;
            }
            case 3: {
                if (animDone) {
                    // Moves on to state 4, which keeps following the top of the owner's box until
                    // the owner loses status 1.
                    setAnimation(4, false);
                }

                if (ownerSlot == playerTwo.slotIndex) {
                    playerTwo.getVertices(0, sharedBox);

                    xPos = playerTwo.xPos;
                    posY = (sharedBox[1] << 8);
                } else if (ownerSlot == playerOne.slotIndex) {
                    playerOne.getVertices(0, sharedBox);

                    xPos = playerOne.xPos;
                    posY = (sharedBox[1] << 8);
                }

                break;
            }
            case 4: {
                if (ownerSlot == playerTwo.slotIndex) {
                    playerTwo.getVertices(0, sharedBox);

                    xPos = playerTwo.xPos;
                    posY = (sharedBox[1] << 8);

                    if (!playerTwo.hasStatus(1)) {
                        GameCanvas.deactivateActor(slotIndex);
                    }
                } else if (ownerSlot == playerOne.slotIndex) {
                    playerOne.getVertices(0, sharedBox);

                    xPos = playerOne.xPos;
                    posY = (sharedBox[1] << 8);

                    if (!playerOne.hasStatus(1)) {
                        GameCanvas.deactivateActor(slotIndex);
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /* Draws the portrait banner of whichever player currently has one running. */
    static void drawCutInBanner(Graphics graphics) {
        // Only one banner is drawn per frame, and player one's wins while both run.
        if (oneCutInActive) {
            GameCanvas.drawTiledBackdrop(graphics, 0, oneBannerY, oneBarHeight);
            // Resets the clip to the full 240 by 320 screen after the backdrop draw.
            graphics.setClip(0, 0, 240, 320);
            // Facing right, the portrait is mirrored and enters from the left edge at x = slide -
            // width. Slide 1 leaves it almost fully off-screen and slide = width puts it at x 0.
            // Facing left, it enters from the right at 240 - slide.
            if (!oneFacingLeft) {
                GameCanvas.drawRegion(GameCanvas.playerBodyImage, GameCanvas.portraitRects[onePortrait][0], GameCanvas.portraitRects[onePortrait][1], GameCanvas.portraitRects[onePortrait][2], GameCanvas.portraitRects[onePortrait][3], 2, oneSlide - cutInWidth, oneBannerY, 0);
            } else {
                GameCanvas.drawRegion(GameCanvas.playerBodyImage, GameCanvas.portraitRects[onePortrait][0], GameCanvas.portraitRects[onePortrait][1], GameCanvas.portraitRects[onePortrait][2], GameCanvas.portraitRects[onePortrait][3], 0, 240 - oneSlide, oneBannerY, 0);
            }
            // The white flash shows on ticks 8 and 10. At tick 11 the banner is already inactive
            // and is not drawn.
            if (oneFlashTicks >= 8 && oneFlashTicks % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, oneBannerY, 240, GameCanvas.faceBackHeight);
                return;
            }
        } else if (twoCutInActive) {
            GameCanvas.drawTiledBackdrop(graphics, 0, twoBannerY, twoBarHeight);
            graphics.setClip(0, 0, 240, 320);
            if (!twoFacingLeft) {
                GameCanvas.drawRegion(GameCanvas.enemyBodyImage, GameCanvas.portraitRects[twoPortrait][0], GameCanvas.portraitRects[twoPortrait][1], GameCanvas.portraitRects[twoPortrait][2], GameCanvas.portraitRects[twoPortrait][3], 2, twoSlide - cutInWidth, twoBannerY, 0);
            } else {
                GameCanvas.drawRegion(GameCanvas.enemyBodyImage, GameCanvas.portraitRects[twoPortrait][0], GameCanvas.portraitRects[twoPortrait][1], GameCanvas.portraitRects[twoPortrait][2], GameCanvas.portraitRects[twoPortrait][3], 0, 240 - twoSlide, twoBannerY, 0);
            }
            if (twoFlashTicks >= 8 && twoFlashTicks % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, twoBannerY, 240, GameCanvas.faceBackHeight);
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
        // This refills boundsBuffer with this actor's box 1, which every caller then passes on to
        // receiveHit or setImpactPoint, so the hit test has to run before those calls.
        getVertices(1, boundsBuffer);
        if (boundsBuffer[0] == boundsBuffer[2] && boundsBuffer[1] == boundsBuffer[3]) {
            return false;
        }
        boolean overlaps;
        // Strict comparisons mean rects that only share an edge do not overlap. Contact handlers
        // run only when the mover is player one or an actor owned by player one, and then always
        // against player two unless player two has status 128. The overlap result is returned
        // either way.
        if ((overlaps = boundsBuffer[0] < rect[2] && boundsBuffer[1] < rect[3]
                && boundsBuffer[2] > rect[0] && boundsBuffer[3] > rect[1])
                && (this == playerOne || this != playerTwo && ownerSlot == playerOne.slotIndex)) {
            Fighter target = playerTwo;
            if (!target.hasStatus(128) && target == playerTwo) {
                for (byte k = 0; k < GameCanvas.player.equipped.length; k++) {
                    Inventory.onContact(this, target, GameCanvas.player.getEquipped(k));
                }
                return overlaps;
            }
        }
        return overlaps;
    }
}
