/*
 * Animates and draws one map trigger whose behaviour is chosen by cartoonIndex. Kinds 0 to 15 are
 * set up by init from the per-kind tables, and the arrow and badge kinds are set up by initFixed.
 * Each animate call runs the update for the kind, and drawTrigger runs the matching drawing
 * routine. The state field drives most kinds: 1 is active, 2 is triggered (set by markDying), and
 * 0 disables the trigger (set by stop). Both init methods end in resetState, which clears the
 * per-instance counters and also the shared GameScreen.revealHidden flag.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

public class Trigger extends Sprite {

    /**
     * Values 0 to 15 index the per-kind tables below; KIND_ARROW and KIND_BADGE lie outside that
     * range and are handled only by their own branches in animate and drawTrigger.
     */
    static final byte KIND_IDLE = 0;
    static final byte KIND_WALK = 1;
    static final byte KIND_JUMP = 2;
    static final byte KIND_ATTACK = 3;
    static final byte KIND_HURT = 4;
    static final byte KIND_FALL = 5;
    static final byte KIND_DEATH = 6;
    static final byte KIND_SPIN = 7;
    static final byte KIND_BLINK = 8;
    static final byte KIND_FLOAT = 9;
    static final byte KIND_SLIDE_LEFT = 10;
    static final byte KIND_SLIDE_RIGHT = 11;
    static final byte KIND_PATROL = 12;
    static final byte KIND_CHARGE = 13;
    static final byte KIND_RECOIL = 14;
    static final byte KIND_SHIELD = 15;
    static final byte KIND_ARROW = 99;
    static final byte KIND_BADGE = 100;

    /**
     * Screen position recomputed on every drawArrow or drawBadge call and zeroed by resetState.
     */
    int arrowX;
    int arrowY;
    /**
     * Arrow orientation 0 to 3, read by drawArrow.
     */
    int variant;
    byte targetMap;
    byte recordId;
    static final int MAX_LIFE = 50;
    int animTicks;
    int counter;
    int phase;
    static final int FRAME_LIMIT = 100;
    int step;
    int swingTicks;
    int hitTicks;

    byte radius;
    boolean visible;
    boolean flipped;

    static final int[] COLUMN_OFFSETS = {-32, -16, 0, 16, 32};
    /**
     * One row per kind; element 0 picks an entry of SHEET_IDS, and every row holds 0, so every
     * kind resolves to sheet 4.
     */
    static final byte[][] ANIM_TABLE = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10},
            {0, 11}, {0, 12}, {0, 13}, {0, 14}, {0, 15}};
    static final int[] SHEET_IDS = {4};
    /**
     * One row per kind, indexed by state, giving the animation inside the sheet; for example
     * KIND_SPIN shows animation 16 in state 1 and 17 in state 2. The slide kinds hold -1 and are
     * drawn by drawEffect instead.
     */
    static final byte[][] FRAME_TABLE = {{0, 4, 4}, {0, 10, 10}, {0, 15, 14}, {0, 9, 9}, {0, 8, 8}, {0, 7, 7}, {0, 2, 2},
            {0, 16, 17}, {0, 6, 5}, {0, 18, 19}, {0, -1, -1}, {0, -1, -1}, {0, 3, 3}, {0, 0, 0}, {0, 11, 11},
            {0, 12, 13}};
    static final byte[] RADII = {70, -1, 0, 0, 20, 25, 32, 50, 20, 0, 0, 0, 0, 0, 0, 50};
    /**
     * Used by init for every kind except KIND_ATTACK, which keeps the caller's size.
     */
    static final byte[] WIDTHS = {16, 16, 7, 7, 64, 64, 19, 20, 11, 10, 51, 51, 14, 32, 31, 20};
    static final byte[] HEIGHTS = {60, 60, 7, 7, 10, 10, 15, 20, 13, 10, 7, 7, 23, 19, 47, 20};
    /**
     * Returned by getAmount.
     */
    static final int[] OFFSETS_X = {-5, -5, -5, -5, -5, -5, 0, 0, -5, 0, -5, -5, -5, 0, -5, 0};
    /**
     * Returned by getHeight; only index 9 (KIND_FLOAT) is nonzero.
     */
    static final int[] SCORES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0};
    static final byte[][] ALT_ANIM_TABLE = {{0, 0}, {0, 1}, {0, 2}, {0, 3}};
    static final int[] ALT_SHEET_IDS = {9};
    static final byte[] ALT_FRAME_IDS = {0, 1, 2, 3};

    /**
     * Two values passed to initFixed (zeros after init), read back through getExitCoord.
     */
    int[] params;
    /**
     * Static, so it is shared by every trigger; updateHold reads it.
     */
    static boolean gateOpened;
    /**
     * Set by updateHold in state 2; drawFading then blinks the trigger out and stops it.
     */
    boolean dying;
    /**
     * Slide distance for the slide kinds. It grows by 3 up to 45 in state 2 and falls by 1 in
     * state 1.
     */
    short effectLevel;

    // Waypoint polylines as x,y pairs, selected by pathIndex
    int[][] PATHS = {{350, 144, 263, 144, 263, 84, 350, 84, 350, 144}, {263, 84, 350, 84, 350, 144, 263, 144, 263, 84},
            {129, 149, 129, 222, 287, 222, 287, 149, 287, 222, 129, 222, 129, 149},
            {287, 149, 287, 222, 129, 222, 129, 149, 129, 222, 287, 222, 287, 149},
            {168, 167, 201, 167, 201, 232, 168, 232, 168, 167}, {312, 349, 312, 228, 214, 228, 214, 349, 312, 349},
            {120, 133, 218, 133, 218, 254, 120, 254, 120, 133}, {42, 104, 42, 215, 114, 215, 114, 104, 42, 104},
            {114, 215, 114, 104, 42, 104, 42, 215, 114, 215}, {314, 158, 314, 262, 418, 262, 418, 158, 314, 158},
            {314, 262, 418, 262, 418, 158, 314, 158, 314, 262}, {418, 262, 418, 158, 314, 158, 314, 262, 418, 262},
            {418, 158, 314, 158, 314, 262, 418, 262, 418, 158}, {133, 89, 264, 89, 264, 158, 133, 158, 133, 89},
            {264, 158, 133, 158, 133, 89, 264, 89, 264, 158}, {327, 271, 281, 271, 327, 271},
            {501, 189, 569, 189, 569, 123, 501, 123, 501, 189}, {569, 123, 501, 123, 501, 189, 569, 189, 569, 123}};

    /**
     * Row of PATHS followed by KIND_PATROL.
     */
    int pathIndex;
    /**
     * Even offset of the current waypoint's x in that row; the target waypoint sits at pathStep +
     * 2 and pathStep + 3.
     */
    int pathStep;

    static final byte FACING_LEFT = 1;
    static final byte FACING_RIGHT = 2;

    /**
     * Switches updateFlash between its counting-up and counting-down phases.
     */
    boolean paused;
    public boolean drawEnabled;
    int fadeTicks;
    /**
     * Source x,y of 13x13 arrow cells in image 12, chosen by variant; variant 3 reuses cell 2
     * through paintImageRegion.
     */
    int[][] ARROW_POS = {{0, 0}, {13, 0}, {26, 0}};
    /**
     * Source x of the 40-pixel badge cells in image 4, stepped through by badgeIndex.
     */
    int[] BADGE_X = {0, 40, 80};
    int badgeIndex;

    /**
     * Alternates between -4 and 0 in tickBlink; drawArrow applies it vertically for variants 0 and
     * 1 and horizontally for 2 and 3.
     */
    int bobOffset;
    int blinkTicks;

    /**
     * params is allocated once here, and resetState writes into it on every init.
     */
    public Trigger() {
        animTicks = 0;
        counter = 0;
        swingTicks = 0;
        hitTicks = 0;
        fadeTicks = 0;
        badgeIndex = 0;
        pathIndex = 0;
        pathStep = 0;
        flipped = false;
        paused = false;
        drawEnabled = true;
        bobOffset = -4;
        blinkTicks = 0;
        arrowX = 0;
        arrowY = 0;
        visible = true;
        params = new int[2];
    }

    /**
     * cartoonIndex must be 0 to 15 because it indexes every per-kind table. The animation row
     * starts at the given state, and resetState then zeroes params and clears
     * GameScreen.revealHidden.
     */
    public void init(int actionId, int cartoonIndex, int x, int y, int width, int height, int recordId, int pathIndex, int state) {
        this.recordId = (byte) recordId;
        this.pathIndex = pathIndex;
        this.actionId = actionId;
        this.cartoonIndex = cartoonIndex;
        this.x = x;
        this.y = y;
        this.state = state;
        this.dying = false;
        this.fadeTicks = 0;
        this.frameIndex = 0;

        this.radius = RADII[this.cartoonIndex];

        // Only KIND_ATTACK keeps the width and height arguments. Every other kind takes its width
        // from WIDTHS and its height from HEIGHTS.
        if (this.cartoonIndex == KIND_ATTACK) {
            this.width = width;
            this.height = height;
        } else {
            this.width = WIDTHS[this.cartoonIndex];
            this.height = HEIGHTS[this.cartoonIndex];
        }

        // ANIM_TABLE and SHEET_IDS resolve to sheet 4, and frameTable becomes that sheet's
        // animation set.
        this.actType = SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]];
        this.cartoonIds = FRAME_TABLE[this.cartoonIndex];
        this.frameTable = GameScreen.animations[this.actType];
        this.cartoonPos = this.state;

        resetState(0, 0);
    }

    /**
     * kind 0 makes an arrow and any other value makes a badge. The per-kind tables are not read,
     * so actType and frameTable keep whatever they held before. The two params become readable
     * through getExitCoord.
     */
    public void initFixed(byte actionId, byte targetMap, int x, int y, int width, int height,
                              int firstParam, int secondParam, int variant, int kind) {
        if (kind == 0) {
            this.cartoonIndex = KIND_ARROW;
        } else {
            this.cartoonIndex = KIND_BADGE;
        }

        this.variant = variant;
        this.actionId = actionId;
        this.targetMap = targetMap;
        this.x = x;
        this.y = y;
        this.state = 1;
        this.frameIndex = 0;
        this.width = width;
        this.height = height;

        resetState(firstParam, secondParam);
    }

    /**
     * Common reset for both init paths. Clearing the static GameScreen.revealHidden hides every
     * KIND_BLINK and KIND_CHARGE trigger in drawTrigger until that flag is set again.
     */
    private void resetState(int firstParam, int secondParam) {
        this.animTicks = 0;
        this.counter = 0;
        this.phase = 0;
        this.visible = true;
        this.flipped = false;
        this.step = 0;
        this.swingTicks = 0;
        this.hitTicks = 0;
        this.effectLevel = 0;
        this.frameIndex = 0;
        this.paused = false;
        this.pathStep = 0;

        this.params[0] = firstParam;
        this.params[1] = secondParam;

        GameScreen.revealHidden = false;
        this.arrowX = 0;
        this.arrowY = 0;
    }

    /**
     * idx must be 0 or 1.
     */
    public int getExitCoord(int idx) { return this.params[idx]; }

    public boolean isEnabled() { return this.state != 0; }

    public int getType() { return this.cartoonIndex; }

    /**
     * Exceptions are caught and printed, so a failing trigger does not stop the caller. Several
     * kinds share an update routine, and the routine names do not match the kind names: KIND_BLINK
     * uses updateInput and KIND_FLOAT uses updateSpin.
     */
    public void animate() {
        try {
            switch (this.cartoonIndex) {
                case KIND_IDLE:
                case KIND_WALK:
                case KIND_HURT:
                case KIND_FALL:
                case KIND_PATROL:
                    this.advanceFrame();
                    break;
                case KIND_JUMP:
                case KIND_SPIN:
                case KIND_SHIELD:
                    this.updateFloat();
                    break;
                case KIND_ATTACK:
                    this.updateFlash();
                    break;
                case KIND_DEATH:
                    this.updateBlink();
                    break;
                case KIND_BLINK:
                    this.updateInput();
                    break;
                case KIND_FLOAT:
                    this.updateSpin();
                    break;
                case KIND_SLIDE_LEFT:
                case KIND_SLIDE_RIGHT:
                    this.updateSlide();
                    break;
                case KIND_CHARGE:
                    this.updateCharge();
                    break;
                case KIND_RECOIL:
                    this.updateHold();
                    break;
                case KIND_ARROW:
                    this.tickBlink();
                    break;
                case KIND_BADGE:
                    this.cycleBadge();
                    break;
            }
        } catch (Exception e) {
            System.out.println("update trap error , ex = " + e);
        }
    }

    /**
     * State 1 holds the first frame. State 2 plays the animation once and freezes it on its last
     * frame; a 4-frame animation gives 1, 2, 3, 3, 3.
     */
    void updateInput() {
        this.cartoonPos = this.state;
        switch (this.state) {
            case 1:
                this.frameIndex = 0;
                break;
            case 2:
                ++this.frameIndex;
                if (this.frameIndex >= GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length) {
                    this.frameIndex = GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length - 1;
                }
        }
    }

    /**
     * When gateOpened is set and GameCanvas.levelIndexA is 59, the trigger is forced into state 2.
     * In state 2 it keeps animating and sets dying, which hands it to the fade-out in drawFading.
     */
    private void updateHold() {
        if (gateOpened && GameCanvas.levelIndexA == 59) {
            this.markDying();
        }

        switch (this.state) {
            case 1:
                this.advanceFrame();
                break;
            case 2:
                this.advanceFrame();
                this.dying = true;
        }
    }

    /**
     * State 1 loops the animation, and state 2 pins frame 0 on every call.
     */
    void updateCharge() {
        this.cartoonPos = this.state;
        switch (this.state) {
            case 1:
                ++this.frameIndex;
                if (this.frameIndex >= GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length) {
                    this.frameIndex = 0;
                }
                break;
            case 2:
                this.frameIndex = 0;
        }
    }

    /**
     * Cycles badgeIndex 0, 1, 2, 0 so drawBadge steps through the three BADGE_X cells.
     */
    private void cycleBadge() {
        ++this.badgeIndex;
        if (this.badgeIndex > 2) {
            this.badgeIndex = 0;
        }
    }

    /**
     * In state 2 the slide moves 3 pixels per call while effectLevel is below 45, so it takes 15
     * calls to reach 45. KIND_SLIDE_LEFT moves left and the other kind moves right. In state 1 it
     * moves back 1 pixel, and lowers effectLevel by 1, on calls where GameScreen.random(5) % 5 is
     * 0.
     */
    void updateSlide() {
        int maxLevel = 45;
        this.cartoonPos = this.state;
        switch (this.state) {
            case 1:
                if (GameScreen.random(5) % 5 == 0 && this.effectLevel > 0) {
                    if (this.cartoonIndex == KIND_SLIDE_LEFT) {
                        ++this.x;
                    } else {
                        --this.x;
                    }
                    --this.effectLevel;
                }
                break;
            case 2:
                if (this.effectLevel < maxLevel) {
                    if (this.cartoonIndex == KIND_SLIDE_LEFT) {
                        this.x -= 3;
                    } else {
                        this.x += 3;
                    }
                    this.effectLevel = (short) (this.effectLevel + 3);
                }
        }
    }

    public void activate() {
        this.state = 1;
    }

    /**
     * Source rectangle comes from picData[4][196..199], with effectLevel pixels cropped from its
     * left edge. For KIND_SLIDE_LEFT the destination shifts right by the same amount, so the
     * image's right edge stays fixed. The image is drawn two heights above y.
     */
    void drawEffect(Graphics graphics) {
        short src_x = GameScreen.picData[4][196];
        short src_y = GameScreen.picData[4][197];
        short src_width = GameScreen.picData[4][198];
        short src_height = GameScreen.picData[4][199];
        int screenX = this.x - GameCanvas.cameraX - this.width / 2;
        int screenY = this.y - GameCanvas.cameraY - this.height * 2;

        if (this.cartoonIndex == KIND_SLIDE_LEFT) {
            levelMap.paintImage(graphics, src_x + this.effectLevel, src_y, src_width - this.effectLevel,
                    src_height, screenX + this.effectLevel, screenY, GameScreen.images[4]);
        } else {
            levelMap.paintImageRegion(graphics, src_x + this.effectLevel, src_y, src_width - this.effectLevel,
                    src_height, screenX, screenY, GameScreen.images[4]);
        }
    }

    /**
     * Only state 2 animates, playing once and holding the last frame; state 1 leaves frameIndex
     * untouched.
     */
    void updateSpin() {
        this.cartoonPos = this.state;
        if (this.state == 2) {
            ++this.frameIndex;
            if (this.frameIndex >= GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length) {
                this.frameIndex = GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length - 1;
            }
        }
    }

    /**
     * State 1 loops and sets drawEnabled whenever the last frame is reached. State 2 resets the
     * frame and disables the trigger through stop.
     */
    void updateBlink() {
        switch (this.state) {
            case 1:
                ++this.frameIndex;
                if (this.frameIndex >= GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length) {
                    this.frameIndex = 0;
                }
                if (this.frameIndex == GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length - 1) {
                    this.drawEnabled = true;
                }
                break;
            case 2:
                this.frameIndex = 0;
                this.stop();
        }
    }

    /**
     * Returns the SCORES entry for the kind.
     */
    public int getHeight() { return SCORES[this.cartoonIndex]; }

    public int getAmount() { return OFFSETS_X[this.cartoonIndex]; }

    /**
     * frameDelay is compared before it is decremented and is reset to 1 on each advance. From 1 it
     * goes to 0 without advancing, then advances, so in steady state the frame moves on every
     * second call. Past the end it wraps to 0.
     */
    public void advanceFrame() {
        if (this.frameDelay-- <= 0) {
            this.frameDelay = 1;
            ++this.frameIndex;
        }

        if (this.frameIndex >= GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length) {
            this.frameIndex = 0;
        }

        if (this.cartoonIndex == KIND_PATROL) {
            this.moveAlongPath();
        }
    }

    // Moves toward the next waypoint, first along x, then along y; restarts at the end
    void moveAlongPath() {
        // Works because waypoints alternate horizontal and vertical legs. A leg with no x change
        // skips the x step, and the y step runs once x matches the target. Moves clamp onto the
        // waypoint, so in row 0 starting at (350,144) x falls by 2 and is clamped from 262 to 263
        // on the 44th call. At the last waypoint a call only resets pathStep, and every row ends
        // where it starts.
        int speed = 2;
        if (this.pathStep < PATHS[this.pathIndex].length - 2) {
            if (PATHS[this.pathIndex][this.pathStep] > PATHS[this.pathIndex][this.pathStep + 2]) {
                this.x -= speed;
                if (this.x <= PATHS[this.pathIndex][this.pathStep + 2]) {
                    this.x = PATHS[this.pathIndex][this.pathStep + 2];
                    this.pathStep += 2;
                }
            } else if (PATHS[this.pathIndex][this.pathStep] < PATHS[this.pathIndex][this.pathStep + 2]) {
                this.x += speed;
                if (this.x >= PATHS[this.pathIndex][this.pathStep + 2]) {
                    this.x = PATHS[this.pathIndex][this.pathStep + 2];
                    this.pathStep += 2;
                }
            }

            if (this.pathStep < PATHS[this.pathIndex].length - 2 &&
                    this.x == PATHS[this.pathIndex][this.pathStep + 2]) {
                if (PATHS[this.pathIndex][this.pathStep + 1] > PATHS[this.pathIndex][this.pathStep + 3]) {
                    this.y -= speed;
                    if (this.y <= PATHS[this.pathIndex][this.pathStep + 3]) {
                        this.y = PATHS[this.pathIndex][this.pathStep + 3];
                        this.pathStep += 2;
                    }
                } else if (PATHS[this.pathIndex][this.pathStep + 1] < PATHS[this.pathIndex][this.pathStep + 3]) {
                    this.y += speed;
                    if (this.y >= PATHS[this.pathIndex][this.pathStep + 3]) {
                        this.y = PATHS[this.pathIndex][this.pathStep + 3];
                        this.pathStep += 2;
                    }
                }
            }
        } else {
            this.pathStep = 0;
        }
    }

    /**
     * State 2 is the triggered state read by the update routines.
     */
    public void markDying() { this.state = 2; }

    /**
     * State 2 plays once and holds the last frame, except that KIND_SHIELD wraps back to 0 and
     * keeps looping.
     */
    public void updateFloat() {
        this.cartoonPos = this.state;
        if (this.state == 2) {
            ++this.frameIndex;
            if (this.frameIndex >= GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length) {
                if (this.cartoonIndex == KIND_SHIELD) {
                    this.frameIndex = 0;
                } else {
                    this.frameIndex = GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length - 1;
                }
            }
        }
    }

    // Counts frames up to 2, holds, then back down to 0 with drawing off, then repeats
    public void updateFlash() {
        if (!this.paused) {
            // The compare uses the value before the increment. From 0 the frame runs 0, 1, 2, then
            // stays at 2 while counter rises. The check passes when counter is 11, so the frame
            // holds at 2 for 12 calls.
            if (this.frameIndex++ == 2) {
                this.frameIndex = 2;
                if (this.counter++ > 10) {
                    this.paused = true;
                    this.counter = 0;
                }
            }
        }

        if (this.paused) {
            // On the same call the phase flips, the countdown starts: 2, 1, 0. At 0 drawing turns
            // off for 27 calls (until counter reaches 26), then the cycle restarts.
            if (this.frameIndex-- == 0) {
                this.frameIndex = 0;
                this.drawEnabled = false;
                if (this.counter++ > 25) {
                    this.paused = false;
                    this.drawEnabled = true;
                    this.counter = 0;
                }
            }
        }
    }

    /**
     * Passes the current animation's frame count to nextFrame; resetAnim does the same.
     */
    public void restartAnim() { nextFrame(GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length); }

    public void resetAnim() { nextFrame(GameScreen.animations[SHEET_IDS[ANIM_TABLE[this.cartoonIndex][0]]][FRAME_TABLE[this.cartoonIndex][this.state]].length); }

    /**
     * While dying, fadeTicks advances once per draw call and the sprite is drawn only at 3, 6, up
     * to 21, which is 7 draws. The next call stops the trigger, so the fade speed follows the draw
     * rate.
     */
    void drawFading(Graphics graphics) {
        if (this.dying) {
            if (this.fadeTicks >= 21) {
                this.stop();
            } else {
                ++this.fadeTicks;
                if (this.fadeTicks % 3 == 0) {
                    this.draw(graphics);
                }
            }
        } else {
            this.draw(graphics);
        }
    }

    /**
     * KIND_BLINK and KIND_CHARGE stay invisible until GameScreen.revealHidden is set. Any unlisted
     * kind falls back to draw, and exceptions are caught and printed.
     */
    public void drawTrigger(Graphics graphics) {
        try {
            switch (this.cartoonIndex) {
                case KIND_IDLE:
                case KIND_WALK:
                case KIND_JUMP:
                case KIND_ATTACK:
                case KIND_HURT:
                case KIND_FALL:
                case KIND_SPIN:
                case KIND_FLOAT:
                case KIND_PATROL:
                case KIND_SHIELD:
                    this.draw(graphics);
                    break;
                case KIND_BLINK:
                case KIND_CHARGE:
                    if (GameScreen.revealHidden) {
                        this.draw(graphics);
                    }
                    break;
                case KIND_SLIDE_LEFT:
                case KIND_SLIDE_RIGHT:
                    this.drawEffect(graphics);
                    break;
                case KIND_RECOIL:
                    this.drawFading(graphics);
                    break;
                case KIND_ARROW:
                    this.drawArrow(graphics);
                    break;
                case KIND_BADGE:
                    this.drawBadge(graphics);
                    break;
                default:
                    this.draw(graphics);
            }
        } catch (Exception e) {
            System.out.println("draw trap error , type = " + this.cartoonIndex + " ,ex = " + e);
        }
    }

    public void drawArrow(Graphics graphics) {
        // Offsets x by one sixth of image 12's width.
        this.arrowX = this.x - GameCanvas.cameraX - GameScreen.images[12].getWidth() / 6;
        // Variants 0 and 1 put the arrow one full image height above y. Variants 2 and 3 centre it
        // on the trigger's height.
        switch (this.variant) {
            case 0:
            case 1:
                this.arrowY = this.y - GameCanvas.cameraY - GameScreen.images[12].getHeight();
                break;
            case 2:
            case 3:
                this.arrowY = this.y - GameCanvas.cameraY - (this.height >> 1) - (GameScreen.images[12].getHeight() >> 1);
        }

        if (this.variant < 3) {
            if (this.variant != 2) {
                levelMap.paintImage(graphics, ARROW_POS[this.variant][0], ARROW_POS[this.variant][1],
                        13, 13, this.arrowX, this.arrowY + this.bobOffset, GameScreen.images[12]);
            } else {
                levelMap.paintImage(graphics, ARROW_POS[this.variant][0], ARROW_POS[this.variant][1],
                        13, 13, this.arrowX + this.bobOffset, this.arrowY, GameScreen.images[12]);
            }
        } else {
            levelMap.paintImageRegion(graphics, ARROW_POS[2][0], ARROW_POS[2][1], 13, 13,
                    this.arrowX + this.bobOffset, this.arrowY, GameScreen.images[12]);
        }
    }

    /**
     * Position is derived from image 12's size plus fixed offsets, while the 40x36 cell itself is
     * cut from image 4.
     */
    public void drawBadge(Graphics graphics) {
        this.arrowX = this.x - GameCanvas.cameraX - GameScreen.images[12].getWidth() + 20;
        this.arrowY = this.y - GameCanvas.cameraY - GameScreen.images[12].getHeight() - 18;
        levelMap.paintImage(graphics, BADGE_X[this.badgeIndex], 0, 40, 36, this.arrowX, this.arrowY, GameScreen.images[4]);
    }

    /**
     * Flips bobOffset every 5 calls, so one full up-and-down bob takes 10 calls.
     */
    public void tickBlink() {
        ++this.blinkTicks;
        if (this.blinkTicks % 5 == 0) {
            this.bobOffset = this.bobOffset == -4 ? 0 : -4;
            this.blinkTicks = 0;
        }
    }

    /**
     * State 0 makes isEnabled return false.
     */
    public void stop() { this.state = 0; }
}
