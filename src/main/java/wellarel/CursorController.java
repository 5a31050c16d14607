/*
 * Drives the map cursor on a level of 16-pixel tiles. It reads held keys to move and speed up the
 * cursor, and each update it checks what lies under its hit box to pick one of six cursor states.
 * A select press becomes a destination and a path for canvas.hero. Position, size and animation
 * use the inherited Sprite fields: x is the horizontal centre and y the bottom edge, so the top is
 * y - height. Camera work is split three ways: updateCamera and updateDrag centre on the hero and
 * ease there, setScrollTarget and followDirection push the view ahead of the cursor, and
 * updateTargeting and clampCursor keep the cursor near the hero and on screen. speedStep,
 * heldDirection and the scroll fields are static, so every instance shares them.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

/**
 * Extends Sprite to reuse the inherited position, size and animation fields and the canvas and
 * levelMap references.
 */
public class CursorController extends Sprite {

    /**
     * Second sprite tied to path orders. handleSelection resets it with the STATE_SPECIAL
     * animation after an ATTACK-state press that found a path. updateInput advances it and
     * drawDistanceArrow draws it only while its state is 1 and hero.commandState is nonzero.
     */
    Sprite cursorSprite = new Sprite();

    // 速度常量定义
    final static byte MIN_SPEED_STEP = 2;  // 初始速度（像素）
    final static byte MAX_SPEED_STEP = 6;  // 最大速度（像素）
    /**
     * It is 0 right after setCursorMode and 2 after a release. It grows by one per held-key move
     * up to 6, or takes heroMoveSpeed while cursorLeadsCamera is off.
     */
    static byte speedStep;                 // 当前移动步长（动态变化）

    /**
     * Direction of the last held key found this call: 0 none, 1 up, 2 down, 3 left, 4 right. Keys
     * are tested up, down, left, right, so with two keys held the later test wins: down over up,
     * horizontal over vertical, right over left.
     */
    static int heldDirection;
    /**
     * Same codes, but a release does not clear it. followDirection uses it to keep drifting the
     * camera and sets it to 0 once the cursor leaves the edge zone.
     */
    int lastDirection;
    int cursorState = 0;
    /**
     * Starts at -1 so the first setState call always loads animation data, whatever state is asked
     * for.
     */
    int lastCursorState = -1;
    static int frame;
    /**
     * Camera target set by updateCamera and approached 10 pixels per call by updateDrag.
     */
    static int scrollX, scrollY;
    /**
     * True from updateCamera until updateDrag has brought the camera onto the target.
     */
    static boolean scrolling;
    /**
     * Pixel margin in clampCursor's tests, and the per-call drift in followDirection once no key
     * is held.
     */
    int moveStep = 2;
    /**
     * Set by handleSelection: the press point at the cursor's vertical middle, and the selected
     * NPC's y offset from that point.
     */
    static int pressX, pressY, pressOffsetY;

    /**
     * Cursor states, each also the index into the per-state tables below.
     */
    final static byte STATE_SELECT = 0,
            STATE_MOVE = 1,
            STATE_ATTACK = 2,
            STATE_WAIT = 3,
            STATE_TARGET = 4,
            STATE_SPECIAL = 5;

    /**
     * Maps a state to the animation id used for cartoonIds and nextFrame; here each state maps to
     * its own number.
     */
    final static byte[] stateIndex = {STATE_SELECT, STATE_MOVE, STATE_ATTACK, STATE_WAIT, STATE_TARGET, STATE_SPECIAL};

    /**
     * All six states use a 17 by 17 cursor, so width >> 1 is 8 in the bounds code.
     */
    final static short[] cursorWidths = {17, 17, 17, 17, 17, 17};
    final static short[] cursorHeights = {17, 17, 17, 17, 17, 17};

    /**
     * Animation set per state; all zeros, so every state reads levelMap.animations[0].
     */
    final static byte[] typeTable = {0, 0, 0, 0, 0, 0};

    /**
     * Progress marker written inside updateInput's try block and printed by its catch, to show how
     * far the frame update got.
     */
    int errorStage = 0;


    /**
     * Always reapplies size and animation fields, even when setState skipped its reload because
     * the state did not change; frameIndex is reset only by that reload. Zeroing speedStep makes
     * the next held moves step 1, 2, 3 pixels and so on up to 6, instead of starting above
     * MIN_SPEED_STEP.
     */
    public void setCursorMode(int type) {
        
        setState(type);
        
        // 每次切换类型时速度归零
        speedStep = 0;
        
        width = cursorWidths[type];
        height = cursorHeights[type];
        actType = typeTable[type];
        cartoonIds = stateIndex;
        frameTable = levelMap.animations[actType];
        cartoonPos = type;
    }

    /**
     * Reloads only on a real change, so updateInput can call this every frame without restarting
     * the animation at frame 0.
     */
    public void setState(int toState) {

        if (toState != lastCursorState) {
            loadStateData(toState);
            cursorState = toState;
            lastCursorState = toState;
        }
    }

    /**
     * Points the inherited animation fields at the row for this state and restarts at frame 0. The
     * caller keeps cursorState in step.
     */
    public void loadStateData(int state) {
        actType = typeTable[state];
        frameTable = levelMap.animations[actType];
        width = cursorWidths[state];
        height = cursorHeights[state];
        
        frameIndex = 0;
        cartoonPos = state;
        cartoonIds = stateIndex;
    }

    /**
     * Moves by the direction times the accelerated step, then clamps into the map. After a release
     * (speedStep 2), holding right gives moves of 3, 4, 5, 6, 6 pixels. Each moving call adds one,
     * so two keys held at once speed up twice per frame.
     */
    private void moveCursor(int dirX, int dirY, boolean moving) {
        int origX = x;
        int origY = y;

        // 加速逻辑：按住方向键时逐渐加速，松开时恢复最小速度
        if (moving) {
            // 正在按键：速度逐渐加快，直到 MAX_SPEED_STEP
            if (speedStep < MAX_SPEED_STEP) {
                speedStep++;
            }
        } else {
            // 松开按键：速度重置为最小
            speedStep = MIN_SPEED_STEP;
        }

        // 按当前步长计算偏移量
        dirX *= speedStep;
        dirY *= speedStep;

        x += dirX;
        y += dirY;

        // 边界限制
        if (x < (width / 2)) {
            // x is the centre, so it stays between width/2 and mapWidth - width/2; with width 17
            // and mapWidth 320 that is 8 to 312.
            x = width / 2;
        }
        if (y < height) {
            // y is the bottom edge, so the top stays at or below row 0 and the bottom at most at
            // mapHeight - 2.
            y = height;
        }
        if ((x + (width >> 1)) > levelMap.mapWidth) {
            x = levelMap.mapWidth - (width >> 1);
        }
        if (y >= (levelMap.mapHeight - 2)) {
            y = levelMap.mapHeight - 2;
        }

        // When cursorLeadsCamera is false, the speed computed above is replaced by
        // canvas.heroMoveSpeed.
        if (!canvas.cursorLeadsCamera) {
            speedStep = canvas.heroMoveSpeed;
        }
    }

    /**
     * Polls held keys once per call. Each pair of codes maps to one direction, so either key of a
     * pair moves the cursor the same way.
     */
    public void handleKeys() {

        if (canvas.isKeyHeld(-1) || canvas.isKeyHeld(50)) {
            moveCursor(0, -1, true);
            heldDirection = 1;
            lastDirection = 1;
        }
        if (canvas.isKeyHeld(-2) || canvas.isKeyHeld(56)) {
            moveCursor(0, 1, true);
            heldDirection = 2;
            lastDirection = 2;
        }
        if (canvas.isKeyHeld(-3) || canvas.isKeyHeld(52)) {
            moveCursor(-1, 0, true);
            heldDirection = 3;
            lastDirection = 3;
        }
        if (canvas.isKeyHeld(-4) || canvas.isKeyHeld(54)) {
            moveCursor(1, 0, true);
            heldDirection = 4;
            lastDirection = 4;
        }

        // The select key runs handleSelection on the current cursor state, then is passed to
        // canvas.keyReleased.
        if (canvas.isKeyHeld(53)) {
            handleSelection();
            canvas.keyReleased(53);
        }

        // With no key down, the speed resets. cursorLeadsCamera is set after the call, so
        // moveCursor still sees the previous value.
        if (canvas.keyBits == 0) {
            // With a zero direction this moves nothing; it only resets the step and runs the map
            // clamps again.
            moveCursor(0, 0, false);
            heldDirection = 0;
            canvas.cursorLeadsCamera = true;
        }
    }

    /**
     * Keeps the cursor inside the visible screen. The tests fire up to moveStep pixels before an
     * edge, then set the cursor flush with it. With cameraX 100 and width 17, x 109 gives 109 - 2
     * - 100 - 8 = -1, so x becomes 108 and the left edge sits at 100.
     */
    public void clampCursor() {
        if ((x - moveStep) - canvas.cameraX - (width >> 1) < 0) {
            x = canvas.cameraX + (width >> 1);
        }
        if ((x + moveStep) - canvas.cameraX + (width >> 1) > levelMap.screenWidth) {
            x = (canvas.cameraX - (width >> 1) + levelMap.screenWidth);
        }
        if ((y - moveStep) - canvas.cameraY - height < 0) {
            y = canvas.cameraY + height;
        }
        if ((y + moveStep) - canvas.cameraY > levelMap.screenHeight) {
            y = (canvas.cameraY + levelMap.screenHeight);
        }
    }

    /**
     * Keeps the cursor within one screen of the hero on each axis and drags the camera along.
     * Right case: hero left edge 100, screenWidth 176, cursor left edge 290 gives 190 > 176, so x
     * = 100 + 8 + 176 = 284 and cameraX = 276, the cursor's new left edge.
     */
    public void updateTargeting() {

        //cursor must show within battle map 

        if ((x - (width >> 1) - (canvas.hero.x - (canvas.hero.width >> 1)) > levelMap.screenWidth)) {

            x = (canvas.hero.x - (canvas.hero.width >> 1) + (width >> 1) + levelMap.screenWidth);
            canvas.cameraX = x - (width >> 1);
        }

        if ((canvas.hero.x + (canvas.hero.width >> 1) - (x + (width >> 1)) > levelMap.screenWidth)) {

            x = (canvas.hero.x + (canvas.hero.width >> 1) - (width >> 1) - levelMap.screenWidth);
            canvas.cameraX = x - (width >> 1);
        }

        // Measures from 30 pixels above the hero's top (hero.height >> 0 is just hero.height) to
        // the cursor's top. The upward case below compares bottoms directly.
        if ((y - height - (canvas.hero.y - (canvas.hero.height >> 0) - 30) > levelMap.screenHeight)) {

            y = (canvas.hero.y - canvas.hero.height - 30 + height + levelMap.screenHeight);
            canvas.cameraY = y - height;
        }

        if ((canvas.hero.y - y > levelMap.screenHeight)) {
            y = (canvas.hero.y - levelMap.screenHeight);
            canvas.cameraY = y - height;
        }

    }

    /**
     * Runs each frame. It clamps to the screen, picks the state from what the hit box touches,
     * then advances animations. NPCs are checked first, then sprites, map objects, monsters and
     * the tile, so the first match wins.
     */
    public void updateInput() {
        clampCursor();
        Sprite item;
        Collectible mapObject;
        Monster monster;

        if ((item = canvas.findNpc(getHitBox())) != null) {
            // item.x >> 4 turns pixels into 16-pixel tile coordinates, as elsewhere in this class.
            if (canvas.hero.stateIndex == 2 && !canvas.hero.isAreaBlocked(item.x >> 4, item.y >> 4)) {
                setState(STATE_MOVE);
            } else {

                if (canvas.hero.stateIndex == 1) {
                    setState(STATE_SELECT);
                } else {
                    setState(STATE_WAIT);
                }
            }
        } else if ((item = canvas.findSprite(getHitBox())) != null) {

            // Sprites with these animation indices count as targets unless their state is 2. Index
            // 8 counts only while the level is revealHidden.
            if ((item.cartoonIndex == 7 || item.cartoonIndex == 6 || item.cartoonIndex == 15) && item.state != 2) {
                setState(STATE_TARGET);
            } else if ((item.cartoonIndex == 8) && levelMap.revealHidden) {
                setState(STATE_TARGET);
            } else {
                setState(STATE_ATTACK);
            }

        } else if ((mapObject = canvas.findMapObject(getHitBox())) != null) {

            // Map objects with a lane and state 1 are targets; others get the same ATTACK state as
            // open ground.
            if (mapObject.lane != -1 && mapObject.state == 1) {

                setState(STATE_TARGET);

            } else {
                setState(STATE_ATTACK);
            }

        } else if ((monster = canvas.findMonster(getHitBox())) != null) {
            // A monster is a target only with positive reach, active set and no group (-1);
            // otherwise the cursor shows WAIT.
            if (monster.getReach() > 0 && monster.active && monster.groupId == -1) {
                setState(STATE_TARGET);
            } else {
                setState(STATE_WAIT);
            }

        } else {
            // On empty ground the state follows the walkability of the tile under the cursor's
            // bottom point; isBlocked counts off-map cells as blocked.
            if (isBlocked((x >> 4), (y >> 4))) {
                setState(STATE_WAIT);
            } else {
                setState(STATE_ATTACK);
            }
        }

        // Animation errors are caught and logged so a bad table entry does not stop the frame;
        // errorStage shows which step was reached.
        try {
            cartoonPos = cursorState;
            errorStage = 11;

            // With stateIndex mapping each state to itself and typeTable all zero, this is the
            // frame count of animations[0][cursorState].
            nextFrame(levelMap.animations[typeTable[cursorState]][stateIndex[cartoonPos]].length);
            errorStage = 14;

            // The second sprite animates only while a path order is active; once commandState is 0
            // its state is set to 0.
            if (cursorSprite.state == 1) {
                if (canvas.hero.commandState != 0) {
                    cursorSprite.nextFrame(levelMap.animations[typeTable[STATE_SELECT]][STATE_SPECIAL].length);
                } else {
                    cursorSprite.state = 0;
                }

            } else {
                cursorSprite.state = 0;
            }
            errorStage = 15;

        } catch (Exception e) {
            System.out.println("update cursor err: >>>> " + e + errorStage + ",cr_state:" + cursorState);
        }

    }

    /**
     * Squared distance between hero and cursor, with the cursor y shifted by 124, which avoids a
     * square root, so callers must compare it against squared limits. Hero (100, 200) and cursor
     * (104, 320) give dx 4, dy |200 - 320 + 124| = 4, result 32.
     */
    public final int distanceToTarget() {
        int dx = Math.abs((canvas.hero.x - x));
        int dy = Math.abs((canvas.hero.y - y + 124));
        return (dx * dx) + (dy * dy);
    }

    /**
     * Any nonzero walkability value blocks. An index outside the array throws; the catch logs it
     * and reports blocked, so negative or off-map cells are never walkable.
     */
    private final boolean isBlocked(int cellX, int cellY) {
        try {
            if (levelMap.walkability[cellX][cellY] != 0) {
                return true;
            }
        } catch (Exception e) {
            System.out.println("unwalk err : ,cx:" + cellX + ",cy:" + cellY + ",x:" + x + ",y:" + y + "  mapLeng; " + levelMap.mapHeight);
            return true;
        }
        return false;
    }

    /**
     * Aims at the hero's centre, clamped to the map. When moving is true the camera jumps at once;
     * when false updateDrag approaches the target. If the hero is inactive, the previous static
     * target is kept and only clamped again.
     */
    public void updateCamera(boolean moving) {
        scrolling = true;
        if (canvas.hero.isActive()) {

            scrollX = canvas.hero.x - (levelMap.screenWidth >> 1);
            scrollY = canvas.hero.y - (levelMap.screenHeight >> 1);

        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollX + levelMap.screenWidth >= levelMap.mapWidth) {
            scrollX = levelMap.mapWidth - levelMap.screenWidth;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollY + levelMap.screenHeight >= levelMap.mapHeight) {
            scrollY = levelMap.mapHeight - levelMap.screenHeight;
        }
        if (moving) {
            canvas.cameraX = scrollX;
            canvas.cameraY = scrollY;
        }
    }

    /**
     * Moves the camera 10 pixels per call toward the target on each axis. Within 10 pixels the
     * target is pulled to the camera, not the other way: cameraX 100 with scrollX 125 goes to 110,
     * 120, then scrollX becomes 120. When both axes match, the cursor jumps to the hero and
     * scrolling ends.
     */
    public void updateDrag() {

        int step = 10;

        if (canvas.cameraX - scrollX > step) {
            canvas.cameraX -= step;
        } else if (scrollX - canvas.cameraX > step) {
            canvas.cameraX += step;
        } else {
            scrollX = canvas.cameraX;
        }
        if (canvas.cameraY - scrollY > step) {
            canvas.cameraY -= step;
        } else if (scrollY - canvas.cameraY > step) {
            canvas.cameraY += step;
        } else {
            scrollY = canvas.cameraY;
        }

        if (canvas.cameraY == scrollY && canvas.cameraX == scrollX) {
            x = canvas.hero.x;
            y = canvas.hero.y;
            scrolling = false;
        }

    }

    /**
     * Draws under the same condition updateInput uses to animate this sprite.
     */
    public void drawDistanceArrow(Graphics g) {

        if (cursorSprite.state == 1) {
            if (canvas.hero.commandState != 0) {
                cursorSprite.draw(g);
            }
        }
    }

    public void drawCross(Graphics g) {
        draw(g);
    }

    /**
     * Sets the camera so the cursor sits on the edge it moves toward. Up or down lines up the
     * camera top with the cursor top, left lines up left edges, right lines up right edges. Moving
     * right with x 300 and screenWidth 176 gives targetX 300 - 176 + 8 = 132, so the view ends at
     * 308, the cursor's right edge.
     */
    public void setScrollTarget() {
        int targetX, targetY;
        targetX = canvas.cameraX;
        targetY = canvas.cameraY;

        switch (heldDirection) {
            case 0:

                break;
            case 1:
            case 2:
                targetY = y - cursorHeights[cursorState];
                targetX = canvas.cameraX;

                break;
            case 3:
                int cursorLeft = x - (cursorWidths[cursorState] >> 1);
                targetX = cursorLeft;
                targetY = canvas.cameraY;

                break;
            case 4:

                targetX = x - levelMap.screenWidth + (cursorWidths[cursorState] >> 1);
                targetY = canvas.cameraY;

                break;
        }

        // Clamp into the map. The camera changes only when hero.overlapsRect accepts the cursor's
        // position and width; with no key held the target equals the current camera.
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + levelMap.screenWidth > levelMap.mapWidth) {
            targetX = levelMap.mapWidth - levelMap.screenWidth;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + levelMap.screenHeight > levelMap.mapHeight) {
            targetY = levelMap.mapHeight - levelMap.screenHeight;
        }

        if (canvas.hero.overlapsRect(x, y, width)) {

            canvas.cameraY = targetY;
            canvas.cameraX = targetX;
        }
    }

    /**
     * Scrolls the camera ahead of the cursor. While a key is held and the cursor is within 48
     * pixels of that edge, the target moves speedStep pixels that way. After release, while
     * cursorLeadsCamera is set, it drifts moveStep pixels toward lastDirection until the cursor is
     * 64 or more from that edge.
     */
    public void followDirection() {
        int targetX, targetY;
        targetX = canvas.cameraX;
        targetY = canvas.cameraY;

        if (heldDirection == 1) {

            // Example: cameraY 0, y 60 and height 17 put the top 43 pixels down, under 48. targetY
            // moves up by speedStep, and the clamp then brings it back to 0.
            if ((y - cursorHeights[cursorState]) - canvas.cameraY < 48) {
                targetY -= speedStep;
                targetX = canvas.cameraX;
            }

        } else if (heldDirection == 2) {

            // Down and right use Math.abs, so a cursor up to 48 pixels past the far edge also
            // triggers scrolling.
            if (Math.abs(y - (canvas.cameraY + levelMap.screenHeight)) < 48) {
                targetY += speedStep;
                targetX = canvas.cameraX;
            }

        } else if (heldDirection == 3) {

            int cursorLeft = x - (cursorWidths[cursorState] >> 1);
            if ((cursorLeft - canvas.cameraX) < 48) {
                targetX -= speedStep;
                targetY = canvas.cameraY;
            }

        } else if (heldDirection == 4) {

            int cursorRight = x + (cursorWidths[cursorState] >> 1);
            if (Math.abs(cursorRight - (canvas.cameraX + levelMap.screenWidth)) < 48) {
                targetX += speedStep;
                targetY = canvas.cameraY;
            }
        } else if (heldDirection == 0) {

            if (canvas.cursorLeadsCamera) {

                if (lastDirection == 1) {
                    int cursorTop = y - cursorHeights[cursorState] - canvas.cameraY;
                    if (cursorTop < 64) {
                        targetY -= moveStep;
                    } else {
                        // Leaving the zone clears the drift direction, so drifting stops until
                        // handleKeys records a held key again.
                        lastDirection = 0;
                    }
                } else if (lastDirection == 2) {

                    if (Math.abs(y - (canvas.cameraY + levelMap.screenHeight)) < 64) {
                        targetY += moveStep;
                    } else {
                        lastDirection = 0;
                    }
                } else if (lastDirection == 3) {

                    int cursorLeft = x - (cursorWidths[cursorState] >> 1);
                    if ((cursorLeft - canvas.cameraX) < 64) {
                        targetX -= moveStep;
                    } else {
                        lastDirection = 0;
                    }
                } else if (lastDirection == 4) {

                    int cursorRight = x + (cursorWidths[cursorState] >> 1);
                    if (Math.abs(cursorRight - (canvas.cameraX + levelMap.screenWidth)) < 64) {
                        targetX += moveStep;
                    } else {
                        lastDirection = 0;
                    }
                } else {
                    // No drift direction left: the target stays on the current camera.
                    targetY = canvas.cameraY;
                    targetX = canvas.cameraX;
                }
            }
        }

        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + levelMap.screenWidth > levelMap.mapWidth) {
            targetX = levelMap.mapWidth - levelMap.screenWidth;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + levelMap.screenHeight > levelMap.mapHeight) {
            targetY = levelMap.mapHeight - levelMap.screenHeight;
        }

        // If hero.isInRange rejects the target, this code does not move the camera.
        // cursorLeadsCamera goes false, which makes moveCursor adopt heroMoveSpeed, until
        // handleKeys sees no key down and sets it back.
        if (canvas.hero.isInRange(targetX, targetY)) {
            canvas.cameraX = targetX;
            canvas.cameraY = targetY;
        } else {
            canvas.cursorLeadsCamera = false;
            canvas.hero.clampCamera();
        }

    }

    /**
     * followNpcIndex and selectedMonster must be valid indices even when nothing is selected. The
     * destination defaults to the cursor.
     */
    private void clearSelection() {
        // Runs at the start of every press, so even a press that selects nothing clears the
        // previous NPC pause and monster marks.
        canvas.npcs[canvas.followNpcIndex].paused = false;
        canvas.monsters[canvas.selectedMonster].highlighted = false;
        canvas.monsters[canvas.selectedMonster].marked = false;
        canvas.destX = x;
        canvas.destY = y;
        canvas.selectedTarget = null;
        canvas.hero.visible = false;
        canvas.hero.finished = false;
        canvas.hero.interactPending = false;
        canvas.hero.interactReady = false;

    }

    /**
     * Acts on the state set by the last updateInput. SELECT, MOVE and TARGET pick a destination
     * from what lies under the hit box, in updateInput's order, and ATTACK walks to the cursor.
     * WAIT and SPECIAL have no case, so for them the press only clears the selection.
     */
    private void handleSelection() {
        Enemy npc;
        Monster monster;
        Collectible mapObject;
        clearSelection();
        Sprite item;

        switch (cursorState) {
            case STATE_SELECT:
            case STATE_MOVE:
            case STATE_TARGET:

                pressX = x;
                pressY = y - (height >> 1);

                // Orders are ignored while hero.state is 0 or its stateIndex is 4.
                if (canvas.hero.state != 0
                        && canvas.hero.stateIndex != 4) {

                    if ((npc = canvas.findNpc(getHitBox())) != null) {

                        if (npc.actionId != canvas.followNpcIndex) {
                            canvas.npcs[canvas.followNpcIndex].paused = false;
                        }
                        npc.paused = true;
                        canvas.selectedTarget = npc;
                        canvas.destX = npc.x;
                        canvas.destY = npc.y;
                        canvas.followNpcIndex = npc.actionId;;
                        canvas.hero.visible = true;
                        canvas.hero.finished = false;
                        pressOffsetY = npc.y - pressY;

                    } else if ((item = canvas.findSprite(getHitBox())) != null) {

                        // A sprite on a tile with walkability 1 is approached by the centre of a
                        // nearby free tile: free {3, 5} gives (56, 88). Indices 7, 15, 6, and 8
                        // when revealHidden, then swap in fixed points relative to the sprite.
                        if (levelMap.walkability[item.x >> 4][item.y >> 4] == 1) {

                            int free[] = levelMap.findFreeTile(item.x >> 4, item.y >> 4);

                            canvas.destX = (free[0] << 4) + 8;
                            canvas.destY = (free[1] << 4) + 8;
                            if (item.cartoonIndex == 7 || item.cartoonIndex == 15) {
                                canvas.destX = item.x;
                                canvas.destY = item.y + 44;

                            } else if (item.cartoonIndex == 8) {

                                if (levelMap.revealHidden) {
                                    canvas.destX = item.x;
                                    canvas.destY = item.y;

                                }
                            } else if (item.cartoonIndex == 6) {
                                canvas.destX = item.x;
                                canvas.destY = item.y + 30;

                            }
                            
                        } else {
                            canvas.destX = item.x;
                            canvas.destY = item.y;

                        }

                        canvas.selectedTarget = item;
                        canvas.selectedSpriteIndex = item.actionId;
                        canvas.hero.marker.state = 0;
                        canvas.hero.interactPending = true;
                        canvas.hero.interactReady = false;

                    } else if ((mapObject = canvas.findMapObject(getHitBox())) != null) {

                        canvas.destX = mapObject.x;
                        canvas.destY = mapObject.y;
                        canvas.selectedObjectIndex = mapObject.actionId;
                        canvas.selectedTarget = mapObject;
                        canvas.hero.marker.state = 0;
                        // Only type 1 objects set interactPending; others just become the walk
                        // target.
                        if (mapObject.getType() == 1) {

                            canvas.hero.interactPending = true;
                            canvas.hero.interactReady = false;
                        }
                    } else if ((monster = canvas.findMonster(getHitBox())) != null) {

                        if (monster.actionId != canvas.selectedMonster) {
                            canvas.monsters[canvas.selectedMonster].highlighted = false;
                            canvas.monsters[canvas.selectedMonster].marked = false;

                        }
                        canvas.selectedTarget = monster;
                        canvas.destX = monster.x;
                        canvas.selectedMonster = monster.actionId;
                        canvas.selectedReach = monster.getReach();
                        // A monster with no reach gets no new destY, so the cursor y from
                        // clearSelection stays.
                        if (canvas.selectedReach > 0) {

                            canvas.destY = monster.y + 5;
                            monster.marked = true;

                            canvas.hero.interactPending = true;
                            canvas.hero.interactReady = false;
                        }

                    } else {

                        canvas.destX = x;
                        canvas.destY = y;

                    }

                    // cursorSprite and the hero's marker are hidden before the new path is asked
                    // for.
                    if (cursorSprite.state == 1) {
                        cursorSprite.state = 0;

                    }
                    if (canvas.hero.marker.state == 1) {
                        canvas.hero.marker.state = 0;
                    }
                    canvas.setDestination(canvas.destX, canvas.destY);

                    // commandState holds findPath's result; a nonzero value is what lets
                    // cursorSprite animate and draw. score and combo keep the destination.
                    canvas.hero.commandState = canvas.hero.findPath(canvas.hero.x, canvas.hero.y, canvas.destX, canvas.destY);
                    canvas.hero.score = canvas.destX;
                    canvas.hero.combo = canvas.destY;

                }
                break;
            case STATE_ATTACK:

                // The blocked test uses the cursor's vertical middle. A blocked tile leaves the
                // press with nothing done beyond clearSelection.
                if (isBlocked(x >> 4, (y - (height >> 1)) >> 4)) {
                    break;
                }

                if (canvas.hero.state != 0) {

                    canvas.setDestination(x, y);
                    // The path aims at the cursor's middle, while setDestination, score and combo
                    // use its bottom y.
                    canvas.hero.commandState = canvas.hero.findPath(canvas.hero.x, canvas.hero.y, x, y - (height >> 1));
                    canvas.hero.score = x;
                    canvas.hero.combo = y;
                    canvas.hero.tryMoveTo(canvas.hero.score, canvas.hero.combo);

                    if (canvas.hero.marker.cartoonIndex == 4) {
                        canvas.hero.marker.state = 0;

                    }
                    if (canvas.hero.commandState != 0) {
                        // cursorSprite is reset at the cursor with the STATE_SPECIAL animation
                        // only when a path was found.
                        cursorSprite.reset(canvas, -1, x, y, 0, stateIndex, levelMap.animations[actType], STATE_SPECIAL);

                    }
                }

                break;
        }
    }
}
