import javax.microedition.lcdui.Graphics;

public final class Fighter
{
    static Fighter playerOne;
    static Fighter playerTwo;
    private int health = 50;
    /** Actor slot, -1 while unused */
    int posX;
    /** Record index the actor was loaded from */
    int frameCount;
    private int cooldownTimer;
    private SpriteSheet animator;
    int state;
    private int counter;
    private boolean grounded;
    private int delay;
    private short[] pathPoints;
    private boolean dirty;
    boolean facingLeft;
    int animIndex;
    int posX2;
    int posY;
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;
    int animId;
    int action;
    int frameSet;
    private int attrFlags;
    private static byte[] scratchBytes = new byte[4];
    private int flashTimer2;
    private int ammo2;
    private int frameNumber;
    private int frameStep2;
    boolean animDone;
    private int attackTimer;
    static byte frameImageIndex;
    boolean active = false;
    int scrollOffset2;
    int cooldown2 = 0;
    static boolean soundPlayed = false;
    static short[] bufferShorts = new short[4];
    private static short[] boundsBuffer = new short[4];
    private int animCounter;
    private int cooldown;
    static boolean updateEnabled = true;
    static int animTimer;
    private static boolean dead;
    static int cameraOffset;
    private static boolean frozen;
    static boolean drawEnabled = true;
    public static short[] sharedValues;
    static int boundLeft;
    static int boundTop;
    static int boundRight;
    static int boundBottom;
    private static int tempX;
    private static int tempY;
    private static int tempWidth;
    private static int tempHeight;
    private static short[][] pointTable;
    private static short[][] lineTable;
    static int tableCount;
    private static short[] indexList;
    private static short[] offsetList;
    private static short[][][] layerData;
    private static short[][][] layerOffsets;
    private static int layerCount;
    private static short[][] segmentTable;
    private static short[][][] segmentData;
    private static short[][] rowTable;
    private static short[][] columnTable;
    private static short[][] cellTable;
    private static short[][][][] cellData;
    private static int cellCount;
    private static short[] cellIndex;
    static int selection = 0;
    private static short[] selectionData;
    private static short[][] pathTable;
    private static short[][] pathOffsets;
    private static boolean pathLoaded = false;
    private static short[][] pathCache = null;
    private int targetX;
    private int targetY;
    private int controllerId;
    private int controllerState;
    static final int[] animFrames = new int[]{
            0, 0, 0, 33, 32, 36, 32, 32, 32, 32, 32, 32, 32, 16, 128, 128, 800, 800, 17039456, 17039456, 288, 262144, 262144, 262144, 0, 0, 4352, 256, 40, 40, 40, 32,
            32, 48, 8192, 17039456, 256, 17039456, 32, 0, 40, 4136, 4136, 6295592, 4136, 4136, 4136, 4136, 4136, 4136, 40, 40, 4392, 4136, 4136, 40, 40, 4136, 4136, 4136,
            4136, 4136, 40, 4136, 4136, 4128, 4128, 4136, 40, 4136, 1052928, 4352, 0, 0, 2097152, 32, 2097152, 4128, 0, 0, 0, 0, 16777312, 0, 32, 2097952, 2097184, 256, 0, 2097952, 2097184
    };
    private int hitCount;
    private static short[][] effectTable;
    private int effectTimer;
    private boolean animCondition = true;
    private static byte effectIndex;
    byte direction = 0;
    static int globalCounter = 0;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int flashColor;
    private static int flashTimer;
    private static int fadeLevel;
    private short[] clipData;
    private static boolean locked = false;
    private static boolean ready = false;
    private static short[] aimBox = new short[2];
    private static boolean[] slotUsed;
    int scrollOffset;
    private byte lastKey = -1;
    private int delayTimer;
    private static byte fireCount = 0;
    private boolean stageFlag;
    private static boolean autoAdvance = false;
    private static short maxAngle = 90;
    private static short angleStep = 1;
    private static boolean bannerPending = false;
    private static short bannerY = 0;
    private static boolean bannerActive = false;
    private static short bannerFrame = 0;
    private static short slideY = 1;
    private static boolean secondBannerActive = false;
    private static short secondBannerY = 0;
    private static boolean secondBannerShown = false;
    private static short secondBannerFrame = 0;
    private static short shakeX = 0;
    private static short shakeY = 0;
    private static short shakeTargetX = 0;
    private static short shakeTargetY = 0;

    static
    {
        short[] tens = {10, 20, 30, 40, 50};
        short[] firstTens = {10, 20};
        short[] fives = {5, 5, 5, 5};
    }

    public Fighter()
    {
        // New actors start free, so load() will accept them.
        this.posX = -1;
    }

    /**
     * Loads the actor record sprId into slot f.
     * @param f the actor slot
     * @param sprId the record index, or a negative value for none
     */
    final boolean load(int f, int sprId)
    {
        // A slot already in use is refused, and the actor is left untouched.
        if (this.posX >= 0)
            return false;
        // Set before reset(), which does not clear frameCount.
        this.frameCount = sprId;
        this.reset();
        if (sprId >= 0) 
        {
            byte[] data = Game.rawBuffer;
            int offset = Game.recordOffsets[sprId];
            offset += 2;
            this.action = data[offset++];
            this.state = data[offset++];
            // Bit 0 mirrors horizontally and bit 1 mirrors vertically, both in boxes and in
            // drawing.
            int transform = Game.readUnsigned(data, offset, 4);
            offset += 4;
            this.facingLeft = (transform & 1) != 0;
            this.dirty = (transform & 2) != 0;
            this.animId = data[offset++];
            
            /* read path data */
            int pathSize = data[offset++] >> 1;
            this.pathPoints = new short[pathSize];
            // Positions are kept in 8.8 fixed point, so pixel 100 becomes 25600.
            this.posX2 = Game.readUnsigned(data, offset, 2) << 8;
            offset += 2;
            this.posY = Game.readUnsigned(data, offset, 2) << 8;
            offset += 2;
            offset += 8; /* skip 8 bytes */
            if (pathSize > 0)
            {
                for (int i = 0; i < pathSize; i++)
                {
                    this.pathPoints[i] = (short) Game.readUnsigned(data, offset, 2);
                    offset += 2;
                }
            }
            // The animator must be set before setAnimation, which reads its tables.
            this.animator = Game.actors[this.action];
            this.setAnimation(this.state, true);
        } 
        else
        {
            this.action = -1;
        }
        // The slot is marked in use only at the end, so release() works only after a completed
        // load.
        this.posX = f;
        return true;
    }

    final boolean release()
    {

        this.facingLeft = false;
        this.dirty = false;
        if (this.animator != null)
        {
            this.animator = null;
        }
        if (this.posX < 0) 
        {
            return false;
        }
        // Flag 0x400 is carried over to the grid entry of the source record before the slot is
        // freed.
        if ((this.attrFlags & 0x400) != 0)
        {
            Game.gridValues[frameCount] |= 0x400;
        }
        this.posX = -1;
        return true;
    }

    /**
     * Activates a free actor of the given type at the given position.
     * @return the created actor object
     */
    static Fighter create(final int type, final int generatorID, int x, final int y, final boolean flip)
    {
        final Fighter newOne = Game.activateActor(-1, true);
        // Stored as given, so callers pass 8.8 fixed-point values, unlike load(), which shifts
        // pixel values.
        newOne.posX2 = x;
        newOne.posY = y;
        newOne.action = type;
        newOne.animator = Game.actors[type];
        newOne.facingLeft = flip;
        newOne.animId = 10;
        newOne.cooldown = -1;
        if (generatorID != -1)
        {
            newOne.setAnimation(generatorID, true);
        }
        newOne.updateAction();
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
        this.animId = -1;
        this.attackTimer = 0;
        this.cooldownTimer = 0;
        this.frameSet = 0;
        this.attrFlags = 0;
        this.health = 50;
        this.pathPoints = null;
        this.animator = null;
        return true;
    }

    final short[] getVertices(int type, short[] dst)
    {
        // Each frame holds three 4-byte boxes in frameExtras. Frame 3 with type 1 reads bytes 40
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
                    System.arraycopy(animator.frameExtras, frameOffset, scratchBytes, 0, 4);
                }
                else if (type == 1)
                {
                    System.arraycopy(animator.frameExtras, frameOffset + 4, scratchBytes, 0, 4);
                }
                else
                {
                    System.arraycopy(animator.frameExtras, frameOffset + 8, scratchBytes, 0, 4);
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
                if (this.dirty)
                {
                    short tmp = dst[1];
                    dst[1] = (short) -dst[3];
                    dst[3] = (short) -tmp;
                }
                MathUtil.offset(dst, this.posX2 >> 8, this.posY >> 8);
            }
            else
            {
                // Type 2 takes a fixed 4-entry box per record index from Game.indexTable, with no
                // flip or offset applied.
                System.arraycopy(Game.indexTable, this.frameCount << 2, dst, 0, 4);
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
        this.frameStep2 = 0;
        this.flashTimer2 = 0;
        // frameStep2 is already 0 here, so the first keyframe of the new state is loaded.
        loadKeyFrame();
        // chunkFlags picks a group of four entries in hitBoxes: velX, velY, accelX, accelY. For
        // example, boxType 2 reads entries 8 to 11.
        byte boxType = animator.chunkFlags[this.state];
        accelY = 0;
        velY = 0;
        velY = animator.hitBoxes[(boxType << 2) + 1];
        accelY = animator.hitBoxes[(boxType << 2) + 3];
        velX = 0;
        accelX = 0;
        velX = animator.hitBoxes[boxType << 2];
        if (this.facingLeft)
        {
            velX = -velX;
        }
        accelX = animator.hitBoxes[(boxType << 2) + 2];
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
        // A negative flashTimer2 stops the count, which holds the current frame indefinitely.
        if (flashTimer2 >= 0)
        {
            flashTimer2++;
        }
        // A keyframe of duration d advances on the d-th call after it loads. Durations 0 and 1
        // both advance on the next call.
        if (flashTimer2 < ammo2)
        {
            return this.frameNumber;
        }
        this.frameStep2++;
        try
        {
            if (this.frameStep2 >= animator.chunkLengths[this.state])
            {
                // Without flag 0x10 the step is set to -1, so the next advance wraps to keyframe 0
                // and the animation loops. With the flag it stays on the last keyframe. animDone
                // is set in both cases.
                if ((this.attrFlags & 0x10) == 0)
                {
                    this.frameStep2 = -1;
                }
                else
                {
                    this.frameStep2--;
                }
                this.animDone = true;
                return 0;
            }
        }
        catch (Exception e)
        {
        }
        this.flashTimer2 = 0;
        loadKeyFrame();
        return this.frameNumber;
    }

    private void loadKeyFrame()
    {
        /* upper bits: frame number, lower 5 bits: frame duration */
        int q = (this.animator.chunkData[this.state][this.frameStep2<<1]<<8) + (this.animator.chunkData[this.state][(this.frameStep2<<1)+1]&0xff);
        // Example: bytes 0x01 and 0x43 give q = 323, which is frame 10 with a duration of 3.
        this.frameNumber = q >> 5;
        this.ammo2 = q & 0x1f;
    }

    final void paint(Graphics graphics)
    {
        if (Game.paused)
        {
            Game.cursorByte = 0;
        }
        if (Game.animFrame2 != 0 && this.active)
        {
            return;
        }
        if (Game.animStep == 76 && this.action == 9)
        {
            return;
        }
        if (this.action == 8)
        {
            // Pins this type to the horizontal centre of the 240-pixel view, at the camera offset
            // plus 120, in 8.8 form.
            posX2 = (Game.offsetY + 120)<<8;
        }
        try
        {
            // Actors with flag 0x4000 free their slot as soon as their animation finishes, and are
            // not drawn.
            if (this.animDone && (this.attrFlags & 0x4000) != 0)
            {
                Game.deactivateActor(this.posX);
                return;
            }
            if (this.controllerId == 0)
            {
                if (Game.activeSet == Game.loadedSet)
                {
                    this.animator.imageBank = Game.sprites[this.action];
                }
            }
            else if (this.controllerId == 1 && Game.activeSet == Game.loadedSet)
            {
                this.animator.imageBank = Game.spriteIcon;
            }
            if (this.action == 10 && (this.state == 11 || this.state == 23))
            {
                graphics.setColor(56);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (this.action == 26)
            {
                return;
            }
            if (((isPlayerKind(this.action) && !hasFlag(0x800000)) || this.action == 13) && (this.action != 0 || this.animIndex != 76))
            {
                if (!this.hasStatus(4))
                {
                    getVertices(0, bufferShorts);
                    if (!(this.facingLeft ? (bufferShorts[2] < Game.offsetY) : (bufferShorts[0] > Game.offsetY + 240))
                            && bufferShorts[3] <= 240)
                    {                    
                        int w = Math.abs(bufferShorts[2] - bufferShorts[0]);
                        int z = (w - (238 - (this.posY >> 8)>>3));
                        int s = 0;
                        if (this.posY >= 0xF000)
                        {
                            if (z < 40)
                            {
                                s = 0;
                            }
                        }
                        else if (z < 8)
                        {
                            s = Game.dialogText.length-1;
                        }
                        // 60928 is 238 << 8, so dist is the height in pixels above the line y =
                        // 238. For example, y = 200 gives 38, which selects marker 2.
                        int dist = (60928 - (this.posY))>>8;
                        // (238 - y) >> 3 binds first. y = 198 gives z = 3, so the marker is drawn
                        // at y = 237.
                        z = 8 - (238 - (this.posY >> 8)>>3);
                        /* pick the marker frame by height above the ground */
                        if (dist > 80)
                            s = -1;
                        else if (dist > 60)
                            s = 3;
                        else if (dist > 30)
                            s = 2;
                        else if (dist > 20)
                            s = 1;
                        else if (dist < 0 || dist >= 0)
                            s = 0;
                        // More than 80 pixels up, s is -1 and no marker is drawn.
                        if (s >= 0)
                        {
                            Game.drawImageClip(Game.iconImage, Game.dialogText[s][0], Game.dialogText[s][1], Game.dialogText[s][2], Game.dialogText[s][3], 0, (this.posX2 >> 8) - Game.offsetY, 238 - z / 2, 24);
                            Game.drawImageClip(Game.iconImage, Game.dialogText[s][0], Game.dialogText[s][1], Game.dialogText[s][2], Game.dialogText[s][3], 2, (this.posX2 >> 8) - Game.offsetY, 238 - z / 2, 0);

                        }
                    }
                }
            }
            int frameIdx = this.frameNumber;
            if (this.action == 12 && this.state == 1)
            {
                if (Game.hasFlag(4) && Game.animFrame2 != 0)
                {
                    if ((Fighter.animTimer % 2) == 0)
                    {
                        // Draws the image with its bottom edge at y = 280, choosing the call by
                        // the parity of animTimer.
                        Game.drawImageClip(Game.frameImages[Fighter.frameImageIndex], 0, 0, Game.frameImages[Fighter.frameImageIndex].getWidth(), Game.frameImages[Fighter.frameImageIndex].getHeight(), 2, Fighter.cameraOffset, 280 - Game.frameImages[Fighter.frameImageIndex].getHeight(), 0);
                    }
                    else
                    {
                        Game.screenGraphics.drawImage(Game.frameImages[Fighter.frameImageIndex], Fighter.cameraOffset, 280 - Game.frameImages[Fighter.frameImageIndex].getHeight(), 0);
                    }
                }
                else
                {
                    if ((Fighter.animTimer % 2) == 0)
                    {
                        // Draws the image with its bottom edge on the bottom of the 320-pixel
                        // screen.
                        Game.screenGraphics.drawImage(Game.bgImage, Fighter.cameraOffset, 320 - Game.bgImage.getHeight(), 0);
                    }
                    else
                    {
                        Game.screenGraphics.drawImage(Game.boxImage, Fighter.cameraOffset, 320 - Game.boxImage.getHeight(), 0);
                    }
                }
            }
            /* these types are drawn in screen coordinates */
            if (this.action == 19 || this.action == 11)
            {
                this.animator.paintFrame(0, frameIdx, this.posX2 >> 8, this.posY >> 8, this.facingLeft, this.dirty);
            }
            else if (this.action == 10 && (this.state == 11 || this.state == 23))
            {
                /* fixed screen position */
                this.animator.paintFrame(0, frameIdx, 120, 150, this.facingLeft, this.dirty);
            }
            else
            {
                // Converts world coordinates to screen coordinates by subtracting both camera
                // offsets.
                this.animator.paintFrame(0, frameIdx, (this.posX2 >> 8) - Game.offsetY, (this.posY >> 8) - Game.playerY, this.facingLeft, this.dirty);
            }
            graphics.setClip(0, 0, 240, ScreenInfo.screenHeight);
            // The frame advances after drawing, so each frame is shown before the next keyframe is
            // loaded.
            if (Game.cursorByte == 0 && Game.running)
            {
                if (!Game.hud.isActive())
                {
                    // With autoAdvance set, only type 10 in states 8 and 11 animates. Otherwise
                    // every actor advances while the sequence is idle.
                    if (autoAdvance)
                    {
                        if ((this.action == 10 && this.state == 8) || (this.action == 10 && this.state == 11))
                        {
                            advanceFrame();
                        }
                    }
                    else if (Game.isSequenceIdle())
                    {
                        advanceFrame();
                    }
                }
            }
            if (this.action == 12 && this.state == 1 && !dead)
            {
                Game.drawFrameImage(Assets.frames[Game.cycle], Game.screenGraphics, 17, (this.posY >> 8) - 47, 203, 16, 0, 0);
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
        if (soundPlayed)
        {
            return;
        }
        byte[] kmo = Game.mapData[Game.scrollOffset3][this.scrollOffset2];
        int kf = kmo.length / 8;
        while (true)
        {
            // The flags byte: bit 0 is facing, bit 1 hides the actor, bit 2 removes it.
            byte kfpc = kmo[(this.cooldown2 << 3) + 7];
            if (Game.inputCode == (kmo[this.cooldown2 << 3] & 0xff))
            {
                if (Game.levelStep % 3 == 0)
                {
                    if ((kfpc&4) != 0)
                    {
                        Game.deactivateActor(this.posX);
                        Game.gridValues[this.frameCount] |= 0x400;
                        return;
                    }
                    this.active = false;
                    // active is cleared on every matched keyframe, so an actor stays hidden only
                    // while it sits on a keyframe with bit 1 set.
                    if ((kfpc&2) != 0)
                    {
                        this.active = true;
                        return;
                    }
                    byte kfsi = kmo[(this.cooldown2 << 3) + 2];
                    int kfsa = (kmo[(this.cooldown2 << 3) + 1] & 0xff);
                    facingLeft = (kfpc&1) == 1;
                    this.setAnimation(kfsa, true);
                    // A negative label index means the keyframe opens no label screen.
                    if (kfsi >= 0)
                    {
                        soundPlayed = true;
                        Game.loadScreen(Game.labelTexts[kfsi + 0]);
                        Game.setHudMode(16);
                        return;
                    }
                }
                break;
            }
            // Stop searching once the time lies past the final keyframe or strictly between this
            // keyframe and the next. When cooldown2 is on the last keyframe, the first test
            // short-circuits, so the next keyframe's time is not read.
            if (Game.inputCode > (kmo[kmo.length - 8] & 0xff)
                    || Game.inputCode > (kmo[this.cooldown2 << 3] & 0xff) && Game.inputCode < (kmo[(this.cooldown2 << 3) + 8] & 0xff))
            {
                break;
            }
            // Step back towards an earlier keyframe. At index 0 there is nothing earlier, so the
            // update ends without moving.
            if (Game.inputCode < (kmo[this.cooldown2 << 3] & 0xff))
            {
                this.cooldown2--;
                if (this.cooldown2 < 0)
                {
                    this.cooldown2 = 0;
                    return;
                }
                continue;
            }
            if (Game.inputCode >= (kmo[(this.cooldown2 << 3) + 8] & 0xff))
            {
                this.cooldown2++;
            }
        }
        // The last keyframe has no successor to blend towards, so the position keeps its previous
        // value there.
        if (this.cooldown2 < kf - 1)
        {
            /* interpolate between this keyframe and the next one */
            short offsetCode = Game.combineBytes(kmo[(this.cooldown2 << 3) + 3], kmo[(this.cooldown2 << 3) + 3 + 1]);
            short nextOffsetCode = Game.combineBytes(kmo[(this.cooldown2 << 3) + 5], kmo[(this.cooldown2 << 3) + 5 + 1]);
            short nextOffsetCode2 = Game.combineBytes(kmo[(this.cooldown2 << 3) + 3 + 8], kmo[(this.cooldown2 << 3) + 3 + 8 + 1]);
            short nextOffsetIndex2 = Game.combineBytes(kmo[(this.cooldown2 << 3) + 5 + 8], kmo[(this.cooldown2 << 3) + 5 + 8 + 1]);
            // The gap between keyframe times is multiplied by 3 because levelStep advances three
            // steps per unit of keyframe time; actions above fire only when levelStep % 3 is 0.
            // For example, times 10 and 14 with levelStep 36 give diff 12 and keyFrame 6.
            int diff = ((kmo[(this.cooldown2 << 3) + 8] & 0xff) - (kmo[this.cooldown2 << 3] & 0xff)) * 3;
            int keyFrame = Game.levelStep - (kmo[this.cooldown2 << 3] & 0xff) * 3;
            // Interpolates in whole pixels and then converts to 8.8. Multiplying before dividing
            // keeps precision: x0 = 100 and x1 = 160 at 6/12 give 130, stored as 130 << 8.
            this.posX2 = (offsetCode + (nextOffsetCode2 - offsetCode) * keyFrame / diff)<<8;
            this.posY = (nextOffsetCode + (nextOffsetIndex2 - nextOffsetCode) * keyFrame / diff)<<8;
        }
    }
}
