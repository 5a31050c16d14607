/*
 * Runs one enemy guard, stepped once per frame by tick. tick calls updateAI to look for the hero
 * through a rectangle in front of the unit, then sets cartoonPos from state and direction,
 * animates, and runs the alert, stun, hit and gunfire checks. It then acts on state: 1 follows a
 * path, 2 waits for a timed action, 3 plays the attack and 4 counts a kill. score and combo hold
 * the current destination, commandState the findPath result, and alerted, alertTimer and stunTimer
 * the alert cycle. init must run before the first tick.
 */
package wellarel;

public class Enemy extends MarkerUnit {

    /**
     * Facing from init; updateRoute restores it when the unit gives up a chase.
     */
    int baseDirection;
    /**
     * flags value from init; updateRoute restores it together with baseDirection.
     */
    byte baseMode;
    /**
     * -1 means no target; fireBurst returns at once on -1.
     */
    int targetIndex = -1;
    /**
     * Spawn point; updateRoute copies it into score and combo so the unit heads back there.
     */
    int spawnX;
    int spawnY;
    /**
     * Counts down in tickAlert; moveAndAttack and moveAndAim refill it on each sighting while
     * alerted.
     */
    int alertTimer;
    /**
     * While positive, updateRoute holds the unit in state 2; set from stunDuration by alert and
     * tickAlert.
     */
    int stunTimer;
    /**
     * Set by alert and checkHeadShot; while true, chase leaves the patrol route and updateAI
     * forces flags to 0.
     */
    boolean moved;
    boolean alerted;
    /**
     * buildHitRect uses entry 0 as the sight rectangle's width across the facing and entry 1 as
     * its depth.
     */
    static final short stateWidths[] = {
        128, 144, 112};
    /**
     * Reused buffer: buildHitRect overwrites and returns this same array on every call.
     */
    int hitRect[] = new int[4];
    byte spawnSeed;
    /**
     * Indexes the three-entry per-type tables, so it must be 0 to 2.
     */
    byte enemyType;
    /**
     * Offset of the x value of the next waypoint in the patrol row; it stays even.
     */
    int patrolIndex;
    int patrolRow;
    /**
     * Hero state code read in checkHeadShot; 1 spawns an extra effect on a hit.
     */
    int energy;
    byte shotCounter;
    /**
     * Set by init to cooldown * 10 unless it already holds -1; countdownShot compares shotCounter
     * with it.
     */
    int shotCooldown;
    /**
     * The aim offset, alert length and stun length tables are indexed by enemyType, so each needs
     * one entry per type.
     */
    static final byte aimOffsets[] = {
        32, 112, 32};
    static final int alertDuration[] = {
        50, 70, 30};
    static final int stunDuration[] = {
        20, 10, 20};
    /**
     * Column 0 gives the cartoonIndex for each enemyType; for example type 1 gives 2.
     */
    static final byte patrolTable[][] = {
        {
            1, 1
        }, {
            2, 2
        }, {
            3, 3
        }
    };
    /**
     * Each row is a list of x,y waypoint pairs and must have an even length of at least 2. A row
     * is picked by patrolRow, and patrol walks the pairs in order, then wraps.
     */
    static final short patrolPaths[][] = {
        {
            625, 168, 465, 168
        }, {
            100, 143, 227, 143
        }, {
            206, 100, 355, 269, 211, 391, 71, 252
        }, {
            211, 391, 71, 252, 206, 100, 355, 269
        }, {
            270, 114, 270, 278
        }, {
            315, 115, 459, 115
        }, {
            680, 155, 492, 155
        }, {
            205, 180, 473, 180
        }, {
            92, 203, 398, 203
        }, {
            56, 203, 360, 203
        }, {
            272, 114, 272, 218
        }, {
            376, 187, 154, 187
        }, {
            339, 135, 77, 135
        }, {
            368, 135, 104, 135
        }, {
            397, 135, 133, 135
        }, {
            60, 427, 195, 427
        }, {
            211, 631, 211, 704, 93, 704, 93, 579, 211, 579, 211, 631
        }, {
            209, 521, 209, 528, 92, 528, 92, 404, 209, 404, 209, 521
        }, {
            96, 342, 96, 229, 212, 229, 212, 353, 96, 353, 96, 342
        }, {
            96, 92, 96, 68, 212, 68, 212, 187, 96, 187, 96, 92
        }, {
            300, 400, 300, 450
        }, {
            114, 107, 240, 107
        }, {
            202, 128, 114, 128
        }, {
            299, 80, 441, 166
        }, {
            848, 157, 704, 157
        }, {
            828, 120, 680, 120
        }, {
            637, 193, 637, 320
        }, {
            122, 114, 222, 114, 222, 240, 122, 240, 122, 114
        }, {
            348, 118, 348, 240, 245, 240, 245, 118, 348, 118
        }, {
            480, 240, 372, 240, 372, 112, 480, 112, 480, 240
        }, {
            484, 432, 567, 432, 567, 290, 567, 432, 484, 432
        }, {
            145, 130, 145, 190
        }, {
            65, 152, 254, 152
        }, {
            61, 149, 61, 185, 203, 185, 203, 149
        }, {
            109, 128, 250, 128
        }, {
            209, 158, 129, 158, 129, 247
        }, {
            187, 159, 187, 290
        }, {
            233, 94, 233, 225, 38, 225
        }, {
            242, 99, 242, 206
        }, {
            223, 124, 411, 124
        }, {
            144, 352, 256, 352, 256, 256, 144, 256
        }, {
            116, 580, 226, 580
        }, {
            240, 169, 360, 169
        }, {
            122, 181, 294, 181
        }, {
            217, 309, 252, 272, 252, 178, 219, 138
        }, {
            42, 233, 42, 112
        }, {
            44, 307, 126, 307, 244, 184, 295, 184, 222, 184, 101, 307, 44, 307
        }, {
            295, 184, 222, 184, 101, 307, 44, 307, 126, 307, 244, 184, 295, 184
        }, {
            517, 134, 457, 134, 417, 172, 327, 172, 264, 228, 160, 229
        }, {
            109, 200, 172, 263, 259, 263, 320, 207, 403, 207, 449, 167
        }, {
            208, 303, 208, 129, 46, 129, 46, 303
        }, {
            208, 129, 46, 129, 46, 303, 208, 303
        }, {
            46, 129, 46, 303, 208, 303, 208, 129
        }, {
            46, 303, 208, 303, 208, 129, 46, 129
        }, {
            49, 160, 300, 160
        }, {
            327, 215, 473, 215
        }, {
            272, 419, 358, 419, 358, 376, 441, 376, 441, 416, 530, 416
        }, {
            103, 213, 103, 296
        }, {
            115, 350, 115, 289, 214, 288, 214, 395, 115, 395, 115, 350
        }, {
            312, 360, 312, 452, 214, 415, 214, 360
        }, {
            247, 446, 247, 600, 247, 446
        }, {
            215, 681, 265, 681, 265, 791, 164, 791, 164, 681, 215, 681
        }, {
            732, 214, 732, 142, 631, 142, 631, 247, 732, 247, 732, 214
        }, {
            207, 322, 284, 382, 207, 322
        }, {
            216, 104, 267, 104, 148, 104, 267, 104
        }, {
            248, 122, 248, 76, 326, 76, 326, 155, 248, 155, 248, 122
        }, {
            109, 126, 183, 126, 183, 200, 109, 200, 109, 126
        }, {
            115, 541, 115, 450, 115, 541
        }, {
            196, 84, 307, 84
        }, {
            201, 263, 201, 335
        }, {
            52, 244, 110, 244
        }, {
            70, 393, 116, 393
        }, {
            557, 198, 428, 198
        }, {
            417, 171, 564, 171
        }, {
            57, 204, 57, 359
        }, {
            777, 145, 777, 290
        }, {
            890, 290, 890, 145
        }, {
            185, 323, 59, 323
        }, {
            381, 42, 468, 42
        }, {
            65, 92, 198, 91
        }, {
            54, 184, 54, 115, 122, 115, 122, 184
        }, {
            313, 209, 313, 115
        }, {
            97, 44, 417, 44
        }, {
            135, 66, 460, 66
        }, {
            640, 290, 880, 290
        }, {
            886, 343, 651, 343
        }, {
            453, 218, 453, 363, 340, 363, 340, 218
        }, {
            340, 218, 340, 363, 225, 363, 225, 218
        }, {
            225, 218, 225, 363, 114, 363, 114, 218
        }, {
            146, 540, 321, 540
        }, {
            175, 251, 175, 380, 288, 380, 288, 251
        }, {
            129, 455, 438, 455
        }, {
            183, 424, 496, 424
        }, {
            585, 230, 585, 84
        }, {
            40, 85, 40, 230
        }
    };
    /**
     * One row per enemyType, read through cartoonPos = state * 8 + direction, so each row has 48
     * entries (states 0 to 5, eight slots each) with -1 in the odd slots. For example, type 0 in
     * state 3 facing 2 reads index 26, which holds 6.
     */
    static final byte animTable[][] = {
        {
            1, -1, 3, -1, 0, -1, 2, -1, 12, -1, 13, -1, 15, -1, 14, -1, 1, -1, 2, -1, 0, -1, 3, -1, 4, -1, 6, -1, 7, -1, 5, -1, 1, -1, 3, -1, 0, -1, 2, -1, 1, -1, 3, -1, 0, -1, 2, -1
        }, {
            1, -1, 3, -1, 0, -1, 2, -1, 1, -1, 3, -1, 0, -1, 2, -1, 1, -1, 3, -1, 0, -1, 2, -1, 8, -1, 9, -1, 11, -1, 10, -1, 1, -1, 3, -1, 0, -1, 2, -1, 1, -1, 3, -1, 0, -1, 2, -1
        }, {
            1, -1, 3, -1, 0, -1, 2, -1, 8, -1, 9, -1, 11, -1, 10, -1, 1, -1, 3, -1, 0, -1, 2, -1, 4, -1, 5, -1, 7, -1, 6, -1, 1, -1, 3, -1, 0, -1, 2, -1, 1, -1, 3, -1, 0, -1, 2, -1
        }
    };
    static final byte spriteData[][] = {
        {
            -7, -43, 18, -36, 24, -19, 12, -8, -6, -1, -12, -10, -24, -19, -15, -36
        }, {
            6, -44, 16, -38, 27, -18, 12, -8, -8, -3, -11, -9, -26, -20, -15, -39
        }, {
            10, -46, 12, -44, 28, -34, 16, -18, -5, -10, -19, -19, -24, -30, -8, -44
        }
    };

    /**
     * The unit sits in state 0 until init moves it to state 2.
     */
    public Enemy() {
        patrolIndex = 2;
        shotCounter = 0;
        targetIndex = -1;

        state = 0;
    }

    /**
     * Sets cartoonIndex from patrolTable by type, then reads size, speed, stateIndex, actType and
     * health from the inherited tables by cartoonIndex. It takes the animation row from animTable
     * by enemyType, records the spawn point and base facing and mode, and clears every timer and
     * path field.
     */
    public void init(int id, byte type, byte target, int startX, int startY, byte mode,
            int dir, byte patrolRow, int cooldown, int seed) {
        spawnSeed = (byte) seed;
        actionId = id;
        targetIndex = target;
        enemyType = type;
        cartoonIndex = patrolTable[enemyType][0];
        x = startX;
        y = startY;
        direction = dir;
        spawnX = startX;
        spawnY = startY;
        baseDirection = dir;
        width = unitWidths[cartoonIndex];
        height = unitHeights[cartoonIndex];
        flags = mode;
        baseMode = flags;
        moveSpeed = attackRanges[cartoonIndex];
        stateIndex = transitionTable[cartoonIndex][0];
        actType = unitLevels[cartoonIndex];
        cartoonIds = animTable[enemyType];
        frameTable = GameScreen.animations[actType];
        // For example, a cooldown of 3 gives 30.
        if (shotCooldown != -1) {
            shotCooldown = cooldown * 10;
        }
        health = maxHealthByType[cartoonIndex];
        // Copies element by element, so later changes to ammo leave maxAmmo untouched.
        ammo[cartoonIndex] = new byte[maxAmmo[cartoonIndex].length];
        for (int i = 0; i < maxAmmo[cartoonIndex].length; i++) {
            ammo[cartoonIndex][i] = maxAmmo[cartoonIndex][i];
        }

        // -1 means no patrol (see hasPath).
        this.patrolRow = patrolRow;
        // Starts idle in state 2, where tick calls countdownShot.
        state = 2;
        lastState = 2;
        alertTimer = 0;
        stunTimer = 0;
        patrolIndex = 2;
        shotCounter = 0;
        moved = false;
        alerted = false;
        commandState = 0;
        pathPoints = new int[1];
        // Destination starts at the current position, so chase has nothing to plan until a target
        // is set.
        score = x;
        combo = y;
        goalX = x;
        goalY = y;
        pathLength = 0;
        pathIndex = 0;
        targetX = 0;
        targetY = 0;
    }

    /**
     * Reached from handleAttackMode when mode 0 has lost the hero. A running stun pins the unit in
     * state 2. Otherwise it aims back at the spawn point, chasing in state 1 if a path command is
     * live, or restores base facing and mode and clears moved so patrol resumes.
     */
    public void updateRoute() {
        if (stunTimer > 0) {
            setState(2);
            return;
        }

        score = spawnX;
        combo = spawnY;
        if (commandState == 1) {
            setState(1);
        } else {
            moved = false;
            direction = baseDirection;
            flags = baseMode;
        }
    }

    /**
     * Per-type distance handed to canvas.isWalkable when deciding whether to attack.
     */
    byte getAimOffset() {
        return aimOffsets[enemyType];
    }

    /**
     * Builds the sight rectangle {x, y, w, h} in front of the unit: direction 0 reaches up, 2
     * right, 4 down, 6 left. For example, at (100, 200) facing 0 the result is {36, 56, 128, 144}.
     * Any other direction gives null.
     */
    private int[] buildHitRect() {
        switch (direction) {
            case 0:
                hitRect[0] = x - (stateWidths[0] >> 1);
                hitRect[1] = y - stateWidths[1];
                hitRect[2] = stateWidths[0];
                hitRect[3] = stateWidths[1];
                return hitRect;
            case 2:
                hitRect[0] = x;
                hitRect[1] = y - (stateWidths[0] >> 1);
                hitRect[2] = stateWidths[1];
                hitRect[3] = stateWidths[0];
                return hitRect;
            case 4:
                hitRect[0] = x - (stateWidths[0] >> 1);
                hitRect[1] = y;
                hitRect[2] = stateWidths[0];
                hitRect[3] = stateWidths[1];
                return hitRect;
            case 6:
                hitRect[0] = x - stateWidths[1];
                hitRect[1] = y - (stateWidths[0] >> 1);
                hitRect[2] = stateWidths[1];
                hitRect[3] = stateWidths[0];
                return hitRect;
        }
        return null;
    }

    /**
     * Runs when the hero is not in sight or is behind a blocked cell. Mode 0 chases the hero's
     * position while alerted and otherwise falls back to updateRoute. Mode 1 moves in state 1 when
     * countdownShot has set actionPending and idles in state 2 otherwise. Mode 2 turns by a
     * quarter each time actionPending is set.
     */
    void handleAttackMode() {
        switch (flags) {
            case 0:
                if (alerted) {
                    score = GameCanvas.hero.x;
                    combo = GameCanvas.hero.y;
                    setState(1);
                } else {
                    updateRoute();
                    break;
                }
                break;

            case 1:
                if (actionPending) {
                    setState(1);
                } else {
                    setState(2);
                }
                break;

            case 2:
                if (actionPending) {
                    // turn by a quarter and wrap around
                    direction += 2;
                    // For example, facing 6 plus 2 gives 8, which wraps to 0.
                    if (direction >= 8) {
                        direction = Math.abs(8 - direction);
                    }
                    // Clearing the flag makes the next turn wait for countdownShot again.
                    actionPending = false;
                } else {
                    setState(2);
                }
                break;
        }
    }

    /**
     * Used for modes 0 and 1. If the hero is inside the sight rectangle, the unit looks up the
     * hero's 16-pixel cell. A blocked cell counts as not seen; otherwise the unit is alerted and,
     * in mode 0, attacks when isWalkable agrees and chases the hero's position when it does not.
     */
    public void moveAndAttack() {
        int rect[] = buildHitRect();
        if (canvas.overlapsRect(rect, x, y, stateWidths[1] + 16)) {
            int tileX = GameCanvas.hero.x >> 4;
            int tileY = GameCanvas.hero.y >> 4;
            boolean blocked = isAreaBlocked(tileX, tileY);
            if (blocked) {
                handleAttackMode();
            } else {
                alert(0);
                if (flags == 0) {
                    byte aimOffset = getAimOffset();
                    if (canvas.isWalkable(x, y, aimOffset)) {
                        marker.state = 0;
                        // The guard starts the attack only once, so repeated sightings during it
                        // do not restart the animation or turn the unit.
                        if (state != 3) {
                            setState(3);
                            frameIndex = 0;
                            direction = directionTo(GameCanvas.hero.x, GameCanvas.hero.y, 20);
                        }
                    } else {
                        score = GameCanvas.hero.x;
                        combo = GameCanvas.hero.y;
                        setState(1);
                    }
                    // Each sighting while alerted refreshes the alert timer; tickAlert ends the
                    // alert when it runs out.
                    if (alerted) {
                        alertTimer = alertDuration[enemyType];
                    }
                }
            }
        } else {
            handleAttackMode();
        }
    }

    /**
     * Mode 2 version of moveAndAttack: it can start an attack and face the hero but never chases.
     */
    public void moveAndAim() {
        int rect[] = buildHitRect();
        if (canvas.overlapsRect(rect, x, y, stateWidths[1] + 16)) {
            int tileX = GameCanvas.hero.x >> 4;
            int tileY = GameCanvas.hero.y >> 4;
            boolean blocked = isAreaBlocked(tileX, tileY);
            if (blocked) {
                handleAttackMode();
            } else {
                alert(0);
                byte aimOffset = getAimOffset();
                if (canvas.isWalkable(x, y, aimOffset)) {
                    marker.state = 0;
                    if (state != 3) {
                        setState(3);
                        frameIndex = 0;
                        direction = directionTo(GameCanvas.hero.x, GameCanvas.hero.y, 20);
                    }
                }
                if (alerted) {
                    alertTimer = alertDuration[enemyType];
                }
            }
        } else {
            handleAttackMode();
        }
    }

    /**
     * A mode 1 unit that has been alerted or hit switches to mode 0 and starts chasing. Mode 2
     * units return first and keep their mode.
     */
    public void updateAI() {
        if (flags == 2) {
            moveAndAim();
            return;
        }
        moveAndAttack();
        if (moved) {
            flags = 0;
        }
    }

    /**
     * When no path command is live, the unit takes the waypoint pair at patrolIndex, asks findPath
     * for a route and steps the index by 2, wrapping after the last pair. For example, row 0 has
     * length 4, so index 2 picks (465, 168) and then wraps to 0. Because init sets patrolIndex to
     * 2, a patrol begins at the second pair. The unit walks only while commandState is 1.
     */
    public void patrol() {
        if (commandState == 0) {
            score = patrolPaths[patrolRow][patrolIndex];
            combo = patrolPaths[patrolRow][patrolIndex + 1];
            commandState = findPath(x, y, score, combo);
            goalX = score;
            goalY = combo;
            if (patrolIndex < patrolPaths[patrolRow].length - 2) {
                patrolIndex += 2;
            } else {
                patrolIndex = 0;
            }
        }
        if (commandState == 1) {
            tryMoveTo(goalX, goalY);
        }
    }

    public boolean hasPath() {
        if (patrolRow != -1) {
            return true;
        }
        return false;
    }

    /**
     * With commandState back at 0, the next patrol or chase call plans again.
     */
    public void resetPath() {
        commandState = 0;
        goalX = 0;
        goalY = 0;
    }

    /**
     * Follows the patrol route until moved is set. After that it re-plans toward score and combo
     * whenever it is not there yet and either no command is live or pathIndex has reached 3.
     */
    public void chase() {
        if (hasPath() && !moved) {
            patrol();
        } else {
            if (x != score || y != combo) {
                if (commandState == 0 || pathIndex == 3) {
                    commandState = findPath(x, y, score, combo);
                    goalX = score;
                    goalY = combo;
                }
            }
            if (commandState == 1) {
                tryMoveTo(goalX, goalY);
            }
        }
    }

    /**
     * Only modes 1 and 2 count. The counter is compared before it is incremented, so with
     * shotCooldown 30 the flag is set on the 31st call. handleAttackMode consumes actionPending.
     */
    public void countdownShot() {
        if ((flags == 1 || flags == 2) && !actionPending && shotCounter++ >= shotCooldown) {
            actionPending = true;
            shotCounter = 0;
        }
    }

    public void fireBurst() {
        if (targetIndex == -1) {
            return;
        }
    }

    /**
     * In state 3 advanceFrame drives the frames instead, so the attack plays once rather than
     * looping.
     */
    public void advanceAnimation() {
        if (state != 3) {
            nextFrame(frameTable[cartoonIds[cartoonPos]].length);
        }
    }

    /**
     * The order matters: cartoonPos is computed after updateAI so the animation matches the state
     * and facing chosen this frame. For example, state 2 facing 4 gives 20.
     */
    public void tick() {
        try {
            updateAI();
            cartoonPos = (state << 3) + direction;
            advanceAnimation();
            updateMarker();
            tickAlert();
            // attackCooldown counts down the rest period set in advanceFrame after an attack, and
            // keeps finished false meanwhile.
            if (attackCooldown > 0) {
                finished = false;
                attackCooldown--;
            }
            if (stunTimer > 0) {
                stunTimer--;
            }
            checkHeadShot();
            checkPlayerNearby();

            // A trigger of cartoonIndex 0 under the unit adds its amount to health.
            Trigger hit = canvas.triggerAtCell(x, y);
            if (hit != null) {
                if (hit.cartoonIndex == 0) {
                    this.addHealth(hit.getAmount());
                }
            }
            switch (state) {

                case 1:
                    finished = false;
                    chase();
                    break;

                case 2:
                    finished = false;
                    countdownShot();
                    break;

                case 3:
                    advanceFrame();
                    break;

                // Death: calls the inherited reset, spawns an effect at the unit's position and
                // adds to the kill count for this type.
                case 4:
                    finished = false;
                    fireBurst();
                    reset();
                    canvas.spawnEffect(-1, 0, x, y);
                    levelMap.killCounts[enemyType]++;
                    System.out.println("DEATH");
                    break;
            }
        } catch (Exception exception) {
            // Any exception is printed with the unit's x and swallowed, so tick always returns
            // normally.
            System.out.println((new StringBuffer()).append("enemy update err---------").append(exception).append(",,enemy.x=").append(x).toString()); }
    }

    /**
     * Waits out attackCooldown first. On the last frame of the current animation it sets the rest
     * period from attackCooldowns, marks finished and returns to state 2. Otherwise it steps one
     * frame every animSpeed + 1 calls, which is every second call when animSpeed is 1.
     */
    public void advanceFrame() {
        if (attackCooldown > 0) {
            return;
        }
        if (frameIndex >= frameTable[cartoonIds[(state << 3) + direction]].length - 1) {
            frameIndex = 0;
            attackCooldown = attackCooldowns[stateIndex];
            finished = true;
            setState(2);
        } else if (frameDelay-- <= 0) {
            frameDelay = animSpeed;
            frameIndex++;
        }
    }

    /**
     * True from the end of an attack until tick clears finished on a later frame.
     */
    public boolean isWaiting() {
        if (finished) {
            return true;
        }
        return false;
    }

    public int getDamage() {
        return damageByWeapon[stateIndex];
    }

    /**
     * Only a positive timer counts down. When it reaches zero the alert ends, a stun starts, the
     * unit goes to state 2, and a type 0 marker appears above it unless one is already active.
     */
    public void tickAlert() {
        if (alertTimer > 0) {
            alertTimer--;
            if (alertTimer <= 0) {
                alerted = false;
                stunTimer = stunDuration[enemyType];
                setState(2);
                if (!marker.isActive()) {
                    spawnMarker(0, x, y - 60);
                }
            }
        }
    }

    /**
     * Runs only while paused is set and the canvas is ready, then clears paused so each hit is
     * handled once. A hit counts as a head shot when headY >= height - 5, so with height 40 any
     * headY of 35 or more qualifies. Hitting the head, or hitting from behind according to the
     * hero's position against destX/destY, multiplies the damage by 1024. The damage goes to
     * addHealth.
     */
    public void checkHeadShot() {
        if (paused && canvas.isReady()) {
            energy = GameCanvas.hero.getStateCode();
            int headY = canvas.getHeadY();
            int damage;

            // hits on the head or from behind deal boosted damage
            if (y - headY <= y - height + 5) {
                bonusActive = true;
                damage = (canvas.getDamage() << 10);
                System.out.println("head shot!!!");
            } else if (direction == 6 && GameCanvas.hero.x > GameCanvas.destX) {
                System.out.println("back attak!!!");
                damage = (canvas.getDamage() << 10);
            } else if (direction == 2 && GameCanvas.hero.x <= GameCanvas.destX) {
                System.out.println("back attak!!!");
                damage = (canvas.getDamage() << 10);
            } else if (direction == 0 && GameCanvas.hero.y >= GameCanvas.destY) {
                System.out.println("back attak!!!");
                damage = (canvas.getDamage() << 10);
            } else if (direction == 4 && GameCanvas.hero.y < GameCanvas.destY) {
                System.out.println("back attak!!!");
                damage = (canvas.getDamage() << 10);
            } else {
                damage = canvas.getDamage();
            }
            // An unalerted unit drops its current path so chase plans afresh toward the new
            // target.
            if (!alerted) {
                commandState = 0;
            }
            alert(1);
            moved = true;
            if (energy != -1) {
                if (energy == 1) {
                    canvas.spawnEffect(-1, 1, x, y - headY);
                }
            }

            addHealth(damage);
            paused = false;
        }
    }

    /**
     * Does nothing while a marker is active or the unit is already alerted. Otherwise it shows
     * marker kind i above the unit, sets moved and alerted, and starts a stun, so updateRoute
     * holds the unit in state 2 until the stun ends.
     */
    public void alert(int i) {
        if (marker.isActive() || alerted) {
            return;
        } else {
            spawnMarker(i, x, y - 60);
            moved = true;
            alerted = true;
            stunTimer = stunDuration[enemyType];
            return;
        }
    }

    /**
     * Clears the shared fired flag, so only the first enemy to tick after a shot sees it. That
     * enemy reacts only if the hero is within 100 pixels.
     */
    public void checkPlayerNearby() {
        if (PlayerUnit.fired) {
            PlayerUnit.fired = false;
            if (inRadius(GameCanvas.hero.x, GameCanvas.hero.y, 100) && !alerted) {
                commandState = 0;
                alert(0);
            }
        }

    }

    void restore() {
        state = 0;
    }
}
