public final class Fighter {
    static Fighter P1;
    static Fighter P2;
    private int idleLimit = 50;
    int slot;
    int depth;
    private int timer;
    private SpriteSheet sheet;
    int action;
    private int lastAction;
    private boolean chaining;
    private short[] hitbox;
    boolean facingLeft;
    int animation;
    // Positions and velocities are fixed point with 8 fraction bits.
    int posX;
    int posY;
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;
    int lifetime;
    int kind;
    private int homeX;
    private int homeY;
    private int frame;
    boolean actionDone;
    static byte roundState;
    boolean isAI = false;
    static boolean useTransformedSheet = false;
    /**
     * Shared scratch box filled by getBox: left, top, right, bottom in pixels. The spawn helpers
     * read their position from entries 0 and 1, so callers fill it first.
     */
    static short[] vertexBuffer = new short[4];
    private static short[] vecBuffer = new short[4];
    public static short[] stats;
    static int armorMax;
    private static int comboTimer;
    private static int hitStopVictim;
    private static int hitStopAttacker;
    private static short[][] powerTable;
    private static short[][][] effectTable;
    private static short[][] reactionTable;
    private static short[][] rangeTable;
    private static short[][][][] aiTable;
    private static int threatRange;
    private static short[] waitRange;
    static int difficulty = 0;
    private static short[] aggression;
    static final int[] animationFlags;
    private static byte splitPhase;
    byte frameCounter = 0;
    static int throwTimer;
    private static int aiSpawnCount;
    private static int aiSpawnReset;
    private static int aiFlags;
    private static int aiSpawnPrev;
    private static int aiCounter;
    private short[] aiArray;
    private static boolean p1Split;
    private static boolean p2Split;
    private static short[] impactPoint;
    private static boolean[] shotReady;
    int ownerSlot;
    private byte spawnTag = -1;
    private static boolean splitActive;

    /**
     * The target is frozen in place. A shot appears 50 pixels (12800) to each side, each facing
     * it. Animation 77 is one that receiveHit leaves alone.
     */
    private void spawnSideShots(Fighter target) {
        target.animation = 77;
        target.setFlags(animationFlags[animation]);
        target.bumpAction(38, true);
        target.clearStatus(256);
        target.velX = 0;
        target.velY = 0;
        target.accelX = 0;
        target.accelY = 0;
        Fighter left = spawnShot(this, 0, 71);
        left.ownerSlot = slot;
        left.facingLeft = false;
        left.posX = target.posX - 12800;
        left.posY = target.posY;
        left.lifetime = 16;
        left.setFlags(8388608);
        Fighter right = spawnShot(this, 0, 71);
        right.ownerSlot = slot;
        right.facingLeft = true;
        right.posX = target.posX + 12800;
        right.posY = target.posY;
        right.lifetime = 16;
        right.setFlags(8388608);
        splitPhase = 0;
    }

    private void updateGrab() {
        Fighter owner;
        Fighter opponent;
        if (ownerSlot == P2.slot) {
            owner = P2;
            opponent = P1;
        } else {
            owner = P1;
            opponent = P2;
        }
        short[] box = getBox(0, vertexBuffer);
        short[] opponentBox = new short[4];
        opponent.getBox(1, opponentBox);
        if (MathUtil.intersects(box, opponentBox)) {
            bumpAction(4, true);
            owner.receiveHit(opponent, opponentBox, box);
        }
        if (action == 0) {
            // 61440 is the ground line
            if (posY == 61440 && actionDone) {
                bumpAction(1, true);
            }
        } else if (action == 1) {
            owner.posX = posX;
            owner.posY = posY;
            getBox(0, vertexBuffer);
            // Swapped so entry 0 is the front edge whichever way the fighter faces. Leaving the
            // view turns it around.
            if (!facingLeft) {
                short edge = vertexBuffer[0];
                vertexBuffer[0] = vertexBuffer[2];
                vertexBuffer[2] = edge;
            }
            if (vertexBuffer[0] < Game.cameraX || vertexBuffer[0] > Game.cameraX + 240) {
                facingLeft = !facingLeft;
                bumpAction(1, true);
            }
        } else if (action == 4 && actionDone) {
            bumpAction(0, true);
        }
        posX += velX;
        posY += velY;
        if (posY >= 61440) {
            posY = 61440;
        }
        // The timer counts only while the owner has status 4, because the increment sits after the
        // status check. It fires on the 61st such tick, or at once in demo mode.
        if (owner.hasStatus(4) && (++throwTimer > 60 || Game.demoMode)) {
            owner.clearStatus(4);
            throwTimer = 0;
            vertexBuffer[0] = (short) (posX >> 8);
            vertexBuffer[1] = (short) (posY >> 8);
            spawnWithTag(owner, 10, 18, (byte) 1);
            Game.onThrow(slot);
        }
    }

    private void updateStatus(Fighter target) {
        if (hasStatus(1)) {
            frameCounter++;
            // Status 1 lasts 30 ticks.
            if (frameCounter >= 30) {
                frameCounter = 0;
                clearStatus(1);
            }
        }
        if (target == P2) {
            for (byte index = 0; index < Game.pickups.slots.length; index++) {
                if (Collision.overlaps(this, Game.pickups.get(index))) {
                    Game.pickups.remove(index);
                }
            }
            return;
        }
    }

    private void startRetreat() {
        animation = 73;
        setFlags(animationFlags[animation]);
        bumpAction(40, true);
        getBox(0, vertexBuffer);
        vertexBuffer[0] = (short) (posX >> 8);
        // The tag-3 effect spawns at the fighter's center x, 10 pixels above the top of box 0.
        vertexBuffer[1] -= 10;
        spawnWithTag(this, 10, 13, (byte) 3);
    }

    private void resetIdle() {
        if (!chaining) {
            bumpAction(57, true);
        } else if (lastAction != 60) {
            bumpAction(lastAction + 1, true);
        }
        animation = 28;
        setFlags(animationFlags[animation]);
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
        if (this == P2 && !hasFlag(1048576)) {
            Game.clearInput();
            int level = Game.level;
            int distance = Math.abs(P1.posX - posX) >> 8;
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
            int node = Game.actorHead;
            int shotNear;
            while (true) {
                if (node < 0) {
                    shotNear = 0;
                    break;
                }
                short next = Game.nextActor[node];
                Fighter other = Game.actors[node];
                if (other.hasFlag(131072) && other.ownerSlot != slot && Math.abs(other.posX - posX) >> 8 <= threatRange) {
                    shotNear = 1;
                    break;
                }
                node = next;
            }
            int column;
            if (shotNear != 0) {
                column = 1;
            } else if (P1.hasFlag(8)) {
                column = 0;
            } else {
                column = 2;
            }
            // Band is 0 or 1 and column is 0 to 2, so this picks one of six lists per level.
            short[][] candidates = aiTable[level][column + band * 3];
            int chosen = 0;
            int roll = MathUtil.random(0, 99);
            int groupSize = candidates.length / 3;
            int total = 0;
            // Column 0 of each candidate row is a weight, and the rows split into three equal
            // groups, one per difficulty. The first row whose running weight total reaches the
            // roll is taken; with weights 30, 50, 20 and a roll of 65, 30 falls short and 80
            // reaches it, so the second row is chosen.
            for (int k = difficulty * groupSize; k < difficulty * groupSize + groupSize; k++) {
                if ((total += candidates[k][0]) >= roll) {
                    chosen = k;
                    break;
                }
            }
            int pick = chosen - difficulty * groupSize;
            // Dodging an incoming threat at close range, with an aggression roll, comes before
            // every pending mode and fresh pick.
            if (hasThreatNear(P1) && band == 0 && (animation == 0 || animation == 1 || animation == 2)
                    && MathUtil.random(0, 100) <= aggression[difficulty]) {
                if (posX < P1.posX) {
                    Game.holdKey(4);
                    aiSpawnPrev = 4;
                } else {
                    Game.holdKey(8);
                    aiSpawnPrev = 8;
                }
                resetCooldown(10, 25);
                setAiFlag(1);
                return;
            }
            if (animation == 20) {
                if (posX < P1.posX) {
                    Game.holdKey(4);
                    aiSpawnPrev = 4;
                } else {
                    Game.holdKey(8);
                    aiSpawnPrev = 8;
                }
                resetCooldown(10, 10);
                setAiFlag(1);
                return;
            }
            // Flag 262144 cancels whatever mode is pending.
            if (hasFlag(262144)) {
                aiFlags = 0;
            }
            // Mode 8 waits until within 10 pixels (2560 in fixed point) before pressing.
            if (hasAiFlag(8)) {
                if (Math.abs(P1.posX - posX) <= 2560) {
                    Game.pressKey(512);
                    aiFlags = 0;
                }
                if (animation == 10) {
                    aiFlags = 0;
                    return;
                }
                return;
            }
            if (hasAiFlag(16)) {
                if (animation == 7) {
                    Game.pressKey(2048);
                    aiFlags = 0;
                }
                if (animation == 10) {
                    aiFlags = 0;
                    return;
                }
                return;
            }
            if (hasAiFlag(4)) {
                if (!P1.hasFlag(262144) && !P1.hasFlag(16)) {
                    clearAiFlag(4);
                    return;
                }
                // aiArray holds the chosen row, and each chain step is a pair after the first two
                // entries: a chance at index 2 + 2c and a button at 3 + 2c. A row of length 6
                // gives two steps, read at (2, 3) and (4, 5). Steps advance only while animation
                // is 0.
                if (aiCounter < (aiArray.length - 2) / 2 && animation == 0) {
                    if (MathUtil.random(0, 100) <= aiArray[1 + (aiCounter << 1) + 1]) {
                        short button = aiArray[1 + ((aiCounter << 1) + 2)];
                        if (button < 10) {
                            // Shift binds looser than addition, so this is 1 << (button + 4);
                            // button 3 gives 128.
                            Game.pressKey(1 << button + 4);
                        } else {
                            switch (button) {
                                case 30:
                                    Game.pressKey(16384);
                                    break;
                                default:
                                    break;
                            }
                        }
                        aiCounter++;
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
                if (aiSpawnCount >= aiSpawnReset) {
                    clearAiFlag(2);
                    return;
                }
                aiSpawnCount++;
                return;
            }
            if (hasAiFlag(1)) {
                if (aiSpawnCount >= aiSpawnReset) {
                    clearAiFlag(1);
                    return;
                }
                Game.holdKey(aiSpawnPrev);
                aiSpawnCount++;
                return;
            }
            if (animation == 0) {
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
                        Game.pressKey(1 << 4 + candidates[pick][1]);
                        if (candidates[pick].length > 1) {
                            aiArray = new short[candidates[pick].length];
                            System.arraycopy(candidates[pick], 0, aiArray, 0, candidates[pick].length);
                            aiCounter = 0;
                            chaining = false;
                            setAiFlag(4);
                            return;
                        }
                        return;
                    }
                    // Actions 10 to 14 and 20 to 24 come in mirror pairs: the same behaviour with
                    // the direction keys swapped.
                    switch (candidates[pick][1]) {
                        case 10:
                            if (posX < P1.posX) {
                                Game.holdKey(8);
                                aiSpawnPrev = 8;
                            } else {
                                Game.holdKey(4);
                                aiSpawnPrev = 4;
                            }
                            // In these rows, entries 2 and 3 are read as the minimum and maximum
                            // hold time, not as chain steps.
                            resetCooldown(candidates[pick][2], candidates[pick][3]);
                            setAiFlag(1);
                            return;
                        case 11:
                            if (posX < P1.posX) {
                                Game.tapKey(8);
                                return;
                            }
                            Game.tapKey(4);
                            return;
                        case 12:
                            if (posX < P1.posX) {
                                Game.pressKey(128);
                                return;
                            }
                            Game.pressKey(32);
                            return;
                        case 13:
                            if (posX < P1.posX) {
                                Game.pressKey(128);
                            } else {
                                Game.pressKey(32);
                            }
                            setAiFlag(8);
                            return;
                        case 14:
                            if (posX < P1.posX) {
                                Game.pressKey(128);
                            } else {
                                Game.pressKey(32);
                            }
                            setAiFlag(16);
                            return;
                        case 20:
                            if (posX < P1.posX) {
                                Game.holdKey(4);
                                aiSpawnPrev = 4;
                            } else {
                                Game.holdKey(8);
                                aiSpawnPrev = 8;
                            }
                            resetCooldown(candidates[pick][2], candidates[pick][3]);
                            setAiFlag(1);
                            return;
                        case 21:
                            if (posX < P1.posX) {
                                Game.tapKey(4);
                                return;
                            }
                            Game.tapKey(8);
                            return;
                        case 22:
                            if (posX < P1.posX) {
                                Game.pressKey(32);
                                return;
                            }
                            Game.pressKey(128);
                            return;
                        case 23:
                            if (posX < P1.posX) {
                                Game.pressKey(32);
                            } else {
                                Game.pressKey(128);
                            }
                            setAiFlag(8);
                            return;
                        case 24:
                            if (posX < P1.posX) {
                                Game.pressKey(32);
                            } else {
                                Game.pressKey(128);
                            }
                            setAiFlag(16);
                            return;
                        case 30:
                            Game.pressKey(16384);
                            return;
                        case 40:
                            Game.pressKey(32768);
                            return;
                        case 50:
                            resetCooldown(waitRange[0], waitRange[1]);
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

    private static void resetCooldown(int min, int max) {
        aiSpawnCount = 0;
        aiSpawnReset = MathUtil.random(min, max);
    }

    private static boolean isSpecialTarget(Fighter fighter) {
        if (fighter.kind == 2 && fighter.animation == 54) {
            return true;
        }
        return false;
    }

    /**
     * If the argument has flag 8 or is chaining, the answer is true at once. Only those two checks
     * use the argument; the scan compares against this fighter's slot and position.
     */
    private boolean hasThreatNear(Fighter fighter) {
        if (!fighter.hasFlag(8) && !fighter.chaining) {
            int node = Game.actorHead;
            // The actors form a linked list through Game.nextActor, and a negative index ends it.
            while (node >= 0) {
                short next = Game.nextActor[node];
                Fighter projectile = Game.actors[node];
                if (projectile.hasFlag(131072) && slot != projectile.ownerSlot) {
                    if (Game.actors[projectile.ownerSlot].posX > posX && projectile.velX < 0) {
                        return true;
                    }
                    if (Game.actors[projectile.ownerSlot].posX < posX && projectile.velX > 0) {
                        return true;
                    }
                    if (projectile.kind == 15) {
                        return true;
                    }
                    // The subtraction happens before the shift, so this is the distance in pixels.
                    int dist = Math.abs(posX - projectile.posX >> 8);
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

    private void splitIntoTwo() {
        getBox(1, vertexBuffer);
        // Splits only when box 1 differs from the position in all four coordinates. The second
        // part starts at the view center, 160 pixels down (40960).
        if (vertexBuffer[0] != posX >> 8 && vertexBuffer[1] != posY >> 8 && vertexBuffer[2] != posX >> 8
                && vertexBuffer[3] != posY >> 8) {
            Fighter first = create(10, 8, vertexBuffer[0] << 8, vertexBuffer[1] << 8, facingLeft);
            Fighter second = create(10, 11, Game.cameraX + 120 << 8, 40960, facingLeft);
            first.ownerSlot = slot;
            second.ownerSlot = slot;
            splitActive = true;
            actionDone = true;
            if (this == P1) {
                p1Split = true;
                return;
            }
            p2Split = true;
        }
    }

    /**
     * Effects come from the hit's own tables, with the owner's character used for shots.
     * Game.onHit runs before damage, and damage and hit stop are skipped in demo mode and in state
     * 2.
     */
    private void receiveHit(Fighter attacker, short[] attackBox, short[] hitBox) {
        int mode = 0;
        int character = attacker.kind;
        if (!isCharacter(attacker.kind)) {
            // Hit by a projectile: use the owner's character tables
            mode = 1;
            if (attacker.ownerSlot == P1.slot) {
                character = P1.kind;
            } else {
                character = P2.kind;
            }
            // Reaction rows are triples of shot index, action and frame. A match sets flag 64,
            // which later sends this fighter to takeHit.
            for (short k = 0; k < reactionTable[character].length; k += 3) {
                short shot = reactionTable[character][k];
                short shotAction = reactionTable[character][k + 1];
                short shotFrame = reactionTable[character][k + 2];
                if (attacker.kind == Game.characterShots[character][shot] && attacker.action == shotAction
                        && attacker.frame == shotFrame) {
                    addFlag(64);
                    break;
                }
            }
        }
        if (mode == 0) {
            // Melee rows hold four values: action, frame, effect type, effect id. Shot rows below
            // hold five, with a shot index first. The first match wins.
            for (short k = 0; k < effectTable[mode][character].length; k += 4) {
                if (attacker.action == effectTable[mode][character][k] && attacker.frame == effectTable[mode][character][k + 1]) {
                    Game.effectType = (byte) effectTable[mode][character][k + 2];
                    Game.playEffect(effectTable[mode][character][k + 3]);
                    break;
                }
            }
        } else if (mode == 1) {
            for (short k = 0; k < effectTable[mode][character].length; k += 5) {
                if (attacker.kind == Game.characterShots[character][effectTable[mode][character][k]]
                        && attacker.action == effectTable[mode][character][k + 1]
                        && attacker.frame == effectTable[mode][character][k + 2]) {
                    Game.effectType = (byte) effectTable[mode][character][k + 3];
                    Game.playEffect(effectTable[mode][character][k + 4]);
                    break;
                }
            }
        }
        // These animations take no hit reaction, but damage below still applies.
        if (animation != 73 && animation != 77 && animation != 70 && animation != 88 && animation != 90) {
            if (animation == 86) {
                Fighter shot = create(7, 2, posX, posY, facingLeft);
                shot.lifetime = 16;
            } else {
                // While flag 16 or 128 is set, hits drain the armor stat instead (13 for P1, 14
                // for P2). Any other fighter returns here with no damage and no hit stop.
                if (hasFlag(16) || hasFlag(128)) {
                    // Armored: the hit drains the armor gauge instead
                    attacker.setImpactPoint(attackBox, hitBox);
                    int statIndex;
                    if (this == P1) {
                        statIndex = 13;
                    } else {
                        if (this != P2) {
                            return;
                        }
                        statIndex = 14;
                    }
                    if (isCharacter(attacker.kind)) {
                        stats[statIndex] -= attacker.getAttackDamage();
                    } else {
                        stats[statIndex] -= attacker.getShotDamage();
                    }
                    // Only flag 16 armor can break. It then refills to armorMax.
                    if (stats[statIndex] <= 0 && hasFlag(16)) {
                        animation = 34;
                        setFlags(animationFlags[animation]);
                        bumpAction(12, true);
                        create(10, 6, impactPoint[0] << 8, impactPoint[1] << 8, facingLeft);
                        stats[statIndex] = (short) armorMax;
                        return;
                    }
                    getBox(0, vertexBuffer);
                    short sparkX = vertexBuffer[0];
                    // The spark goes at the front edge of box 0, halfway down; a box spanning y
                    // 100 to 140 gives 120.
                    int sparkY = vertexBuffer[1] + (vertexBuffer[3] - vertexBuffer[1] >> 1);
                    if (!facingLeft) {
                        sparkX = vertexBuffer[2];
                    }
                    create(10, 5, sparkX << 8, sparkY << 8, facingLeft);
                    return;
                }
                if (animation == 81) {
                    if (attacker.action == 84) {
                        takeHit(attacker);
                    } else if (action == 26) {
                        bumpAction(33, true);
                    }
                } else if (hasFlag(64)) {
                    takeHit(attacker);
                } else if (animation == 21) {
                    if (hasStatus(16)) {
                        startRetreat();
                    } else {
                        animation = 21;
                        setFlags(animationFlags[animation]);
                        bumpAction(15, true);
                    }
                } else if (animation != 22 && animation != 74 && animation != 75 && animation != 83) {
                    if (hasStatus(16)) {
                        startRetreat();
                    } else {
                        animation = 21;
                        setFlags(animationFlags[animation]);
                        bumpAction(15, true);
                    }
                }
            }
        }
        Game.onHit(this);
        Fighter hitter = attacker;
        Fighter victim = this;
        if (!Game.demoMode && !Game.hasState(2)) {
            if (victim == P1) {
                // Base is column 0 of the attacker's power row minus column 1 of the victim's. The
                // total never goes below 1; a base of -3 plus an attack of 2 gives 1.
                int base = powerTable[1][0] - powerTable[0][1];
                int damage;
                if (isCharacter(hitter.kind)) {
                    damage = base + hitter.getAttackDamage();
                } else {
                    damage = base + hitter.getShotDamage();
                }
                if (damage <= 0) {
                    damage = 1;
                }
                // Status 32 shields only P1 here. P2 always loses health.
                if (!victim.hasStatus(32)) {
                    stats[0] -= damage;
                    if (stats[0] <= 0) {
                        victim.knockOut(hitter);
                    }
                }
            } else if (victim == P2) {
                int base = powerTable[0][0] - powerTable[1][1];
                int damage;
                if (isCharacter(hitter.kind)) {
                    damage = base + hitter.getAttackDamage();
                } else {
                    damage = base + hitter.getShotDamage();
                }
                if (damage <= 0) {
                    damage = 1;
                }
                stats[1] -= damage;
                if (stats[1] <= 0) {
                    victim.knockOut(hitter);
                }
            }
            victim.setHitStop(hitStopVictim);
            hitter.setHitStop(hitStopAttacker);
        }
    }

    private void takeHit(Fighter attacker) {
        if (isCharacter(attacker.kind)) {
            if (attacker.posX < posX) {
                facingLeft = true;
            } else {
                facingLeft = false;
            }
        } else if (Game.actors[attacker.ownerSlot].posX < posX) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        // Flag 16777216 picks a separate hit reaction with its own effect.
        if (hasFlag(16777216)) {
            animation = 82;
            setFlags(animationFlags[animation]);
            bumpAction(17, true);
            Game.effectType = 3;
            Game.playEffect(10);
            return;
        }
        animation = 18;
        setFlags(animationFlags[animation]);
        bumpAction(18, true);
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
            attacker.clearStatus(32);
        }
        animation = 18;
        setFlags(animationFlags[animation]);
        // Flag 8388608 marks spawned shots, so those are credited to the fighter at ownerSlot.
        if (isCharacter(attacker.kind) && !attacker.hasFlag(8388608)) {
            if (attacker.posX < posX) {
                facingLeft = true;
            } else {
                facingLeft = false;
            }
        } else if (Game.actors[attacker.ownerSlot].posX < posX) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }
        bumpAction(18, true);
        if (!Game.demoMode) {
            // lastWinner 0 with stats[15] means P1 scored; 1 with stats[16] means P2.
            if (isCharacter(attacker.kind) && !attacker.hasFlag(8388608)) {
                if (attacker == P1) {
                    Game.lastWinner = 0;
                    stats[15]++;
                } else {
                    Game.lastWinner = 1;
                    stats[16]++;
                }
            } else if (Game.actors[attacker.ownerSlot] == P1) {
                Game.lastWinner = 0;
                stats[15]++;
            } else {
                Game.lastWinner = 1;
                stats[16]++;
            }
            Game.endRound();
        }
    }

    private int getCharacter() {
        return kind;
    }

    // Kinds 0 to 5 are playable characters, the rest are projectiles and effects
    static boolean isCharacter(int kind) {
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
            getBox(0, vertexBuffer);
            if ((posX >> 8) - Game.cameraX < 80) {
                Game.cameraX += velX >> 8;
                if (vertexBuffer[0] < 0) {
                    posX += 0 - vertexBuffer[0] << 8;
                    Game.cameraX = 0;
                } else if (Game.cameraX < 0) {
                    Game.cameraX = 0;
                }
                other.getBox(0, vecBuffer);
                if (vecBuffer[2] > Game.cameraX + 240) {
                    int overshoot = vecBuffer[2] - (Game.cameraX + 240);
                    Game.cameraX += overshoot;
                    if (vertexBuffer[0] < Game.cameraX) {
                        posX += Game.cameraX - vertexBuffer[0] << 8;
                        return;
                    }
                }
            }
        } else if (velX > 0) {
            getBox(0, vertexBuffer);
            if ((posX >> 8) - (Game.cameraX + 240) > -80) {
                Game.cameraX += velX >> 8;
                if (vertexBuffer[2] > Game.stageWidth) {
                    posX -= vertexBuffer[2] - Game.stageWidth << 8;
                    Game.cameraX = Game.stageWidth - 240;
                } else if (Game.cameraX + 240 > Game.stageWidth) {
                    Game.cameraX = Game.stageWidth - 240;
                }
                other.getBox(0, vecBuffer);
                if (vecBuffer[0] < Game.cameraX) {
                    int overshoot = Game.cameraX - vecBuffer[0];
                    Game.cameraX -= overshoot;
                    if (vertexBuffer[2] > Game.cameraX + 240) {
                        posX -= overshoot << 8;
                    }
                }
            }
        }
    }

    /**
     * Requires separate to have filled vecBuffer with this fighter's box and vertexBuffer with the
     * other's. This fighter moves the full overlap and the other half of it. At the stage edge the
     * other stops at the wall and this fighter takes up the rest.
     */
    private void pushOtherRight(Fighter other) {
        int overlap = vecBuffer[2] - vertexBuffer[0];
        if (vertexBuffer[2] + overlap > Game.stageWidth) {
            other.posX += Game.stageWidth - vertexBuffer[2] << 8;
            posX -= vertexBuffer[2] + overlap - Game.stageWidth << 8;
            return;
        }
        posX -= overlap << 8;
        other.posX += overlap >> 1 << 8;
    }

    /**
     * Same buffer precondition as pushOtherRight, mirrored at the left wall, which is at 0.
     */
    private void pushOtherLeft(Fighter other) {
        int overlap = vertexBuffer[2] - vecBuffer[0];
        if (vertexBuffer[0] - overlap < 0) {
            other.posX -= vertexBuffer[0] << 8;
            posX += Math.abs(vertexBuffer[0] - overlap << 8);
            return;
        }
        posX += overlap << 8;
        other.posX -= overlap >> 1 << 8;
    }

    /**
     * Fighters with flag 4194304 or 512 never push each other. A box of zero size never overlaps.
     */
    private void separate(Fighter other) {
        if (!hasFlag(4194304) && !other.hasFlag(4194304)) {
            if (!hasFlag(512) && !other.hasFlag(512)) {
                other.getBox(0, vertexBuffer);
                short[] otherBox = vertexBuffer;
                int overlapping;
                if (otherBox[0] != otherBox[2] || otherBox[1] != otherBox[3]) {
                    getBox(0, vecBuffer);
                    if ((vecBuffer[0] != vecBuffer[2] || vecBuffer[1] != vecBuffer[3]) && vecBuffer[0] < otherBox[2]
                            && vecBuffer[1] < otherBox[3] && vecBuffer[2] > otherBox[0] && vecBuffer[3] > otherBox[1]) {
                        overlapping = 1;
                    } else {
                        overlapping = 0;
                    }
                } else {
                    overlapping = 0;
                }
                if (overlapping != 0) {
                    getBox(0, vecBuffer);
                    // Motion decides the push direction. When both fighters are still, their box
                    // centers decide.
                    if (velX < 0) {
                        if (posX > other.posX) {
                            pushOtherLeft(other);
                        } else {
                            pushOtherRight(other);
                        }
                    } else if (velX > 0) {
                        if (posX < other.posX) {
                            pushOtherRight(other);
                        } else {
                            pushOtherLeft(other);
                        }
                    } else if (centerX(vecBuffer) < centerX(vertexBuffer)) {
                        int push = vecBuffer[2] - vertexBuffer[0];
                        if (vecBuffer[0] - push < 0) {
                            other.posX -= vecBuffer[0] - push << 8;
                            posX += Math.abs(vecBuffer[0] << 8);
                        } else {
                            posX -= push << 8;
                        }
                    } else if (centerX(vecBuffer) > centerX(vertexBuffer)) {
                        int push = vertexBuffer[2] - vecBuffer[0];
                        if (vecBuffer[2] + push > Game.stageWidth) {
                            posX += Game.stageWidth - vecBuffer[2] << 8;
                            other.posX -= vecBuffer[2] + push - Game.stageWidth << 8;
                        } else {
                            posX += push << 8;
                        }
                    } else {
                        // Same center: nudge one of them and try again
                        if (vecBuffer[0] == 0) {
                            other.posX += 512;
                        } else if (vertexBuffer[0] == 0) {
                            posX += 512;
                        } else if (vecBuffer[2] == Game.stageWidth) {
                            other.posX -= 512;
                        } else {
                            short rightEdge = vertexBuffer[2];
                            posX -= 512;
                        }
                        separate(other);
                    }
                }
                // Overlap or not, this fighter is then clamped into the 240-pixel view.
                getBox(0, vertexBuffer);
                if (vertexBuffer[0] < Game.cameraX) {
                    posX += Game.cameraX - vertexBuffer[0] << 8;
                }
                if (vertexBuffer[2] > Game.cameraX + 240) {
                    posX -= vertexBuffer[2] - (Game.cameraX + 240) << 8;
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
        if (fighter == P1 && shotReady[0]) {
            return true;
        }
        if (fighter == P2 && shotReady[1]) {
            return true;
        }
        return false;
    }

    /**
     * Spawning a shot uses up the owner's ready shot; spawnWithTag does not.
     */
    private Fighter spawnShot(Fighter owner, int type, int subtype) {
        Fighter shot = create(type, subtype, vertexBuffer[0] << 8, vertexBuffer[1] << 8, facingLeft);
        shot.ownerSlot = owner.slot;
        if (owner == P1) {
            shotReady[0] = false;
        } else {
            shotReady[1] = false;
        }
        return shot;
    }

    private static Fighter spawnEffectShot(Fighter owner, int type, int subtype, boolean left) {
        Fighter shot = create(20, 0, vertexBuffer[0] << 8, vertexBuffer[1] << 8, left);
        shot.ownerSlot = owner.slot;
        if (owner == P1) {
            shotReady[0] = false;
        } else {
            shotReady[1] = false;
        }
        return shot;
    }

    private Fighter spawnFlaggedShot(Fighter owner, int type, int subtype) {
        Fighter shot = create(type, subtype, vertexBuffer[0] << 8, vertexBuffer[1] << 8, facingLeft);
        shot.addFlag(8388608);
        shot.ownerSlot = owner.slot;
        if (owner == P1) {
            shotReady[0] = false;
        } else {
            shotReady[1] = false;
        }
        return shot;
    }

    final Fighter spawnWithTag(Fighter owner, int type, int subtype, byte tag) {
        Fighter shot = create(10, subtype, vertexBuffer[0] << 8, vertexBuffer[1] << 8, facingLeft);
        shot.ownerSlot = owner.slot;
        shot.spawnTag = tag;
        return shot;
    }

    private void spawnAfterimage() {
        getBox(3, vertexBuffer);
        // A box of zero width skips the afterimage. It faces the opposite way.
        if (vertexBuffer[0] != vertexBuffer[2]) {
            boolean left;
            if (facingLeft) {
                left = false;
            } else {
                left = true;
            }
            create(10, 12, vertexBuffer[0] << 8, vertexBuffer[1] << 8, left);
        }
    }
}
