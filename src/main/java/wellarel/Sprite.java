/*
 * Holds a sprite's position, size and animation frames. The static canvas and levelMap are shared
 * by every sprite and set by setCanvas or reset. x is the horizontal centre and y the bottom edge,
 * which getHitBox, overlapsRect and isOnScreen all assume. draw paints the current frame through
 * levelMap, and nextFrame steps frameIndex.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int x;
    public int y;
    public int width;
    public int height;
    public int frameIndex;
    /**
     * Shared by all sprites; a frame advances once every animSpeed + 1 calls to nextFrame.
     */
    public static byte animSpeed = 1;
    public byte frameDelay = 0;
    public static final byte FRAME_LOOP = 1;
    public static final byte FRAME_ONCE = 0;

    public int cartoonIndex;
    public int actionId;
    public int state;
    public int direction;
    public final byte minFrame = -128;
    public short frameTable[][];
    public byte cartoonIds[];
    public int actType;
    public int cartoonPos;
    public static final byte MODE_DEFAULT = 0;
    public int frameCount;
    /**
     * Static, so setCanvas or reset must run before draw or isOnScreen on any sprite.
     */
    static GameCanvas canvas;
    static GameScreen levelMap;
    private int hitBox[] = new int[4];

    public Sprite() {
        frameIndex = 0;
    }

    static final void setCanvas(GameCanvas gamecanvas) {
        canvas = gamecanvas;
        levelMap = canvas.gameData;
    }

    /**
     * Only when index is -1 does it load the animation data and frameCount. It always marks the
     * sprite active (state 1) at frame 0.
     */
    public final void reset(GameCanvas gamecanvas, int index, int startX, int startY, int act,
            byte ids[], short frames[][], int pos) {
        canvas = gamecanvas;
        levelMap = canvas.gameData;
        cartoonIndex = index;
        x = startX;
        y = startY;
        if (cartoonIndex == -1) {
            actType = act;
            cartoonIds = ids;
            frameTable = frames;
            cartoonPos = pos;
            frameCount = frameTable[cartoonIds[cartoonPos]].length;
        }
        state = 1;
        frameIndex = 0;
    }

    public final boolean isActive() {
        return state != 0;
    }

    public int[] getHitBox() {
        hitBox[0] = x - (width >> 1);
        hitBox[1] = y - height;
        hitBox[2] = width;
        hitBox[3] = height;
        return hitBox;
    }

    /**
     * Two boxes overlap when their combined span is shorter than the sum of their sizes on both
     * axes. For example, widths 10 and 10 with a span of 15 overlap, while a span of 20 does not.
     */
    public boolean overlapsRect(int rect[]) {
        int left = 0;
        int right = 0;

        if (rect[0] < x - (width >> 1)) {
            left = rect[0];
            right = x + (width >> 1);
        } else {
            left = x - (width >> 1);
            right = rect[0] + rect[2];
        }

        int top = 0;
        int bottom = 0;

        if (rect[1] < y - height) {
            top = rect[1];
            bottom = y;
        } else {
            top = y - height;
            bottom = rect[1] + rect[3];
        }  
        return right - left < rect[2] + width && bottom - top < rect[3] + height;
    }

    public boolean inRadius(int px, int py, int radius) {
        int dx = px - x;
        int dy = py - y;
        // Compares squared distances and uses a strict test, so a point exactly on the radius is
        // outside.
        if (dx * dx + dy * dy < radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Tests the given point, not x and y, against the screen using this sprite's size.
     */
    public boolean isOnScreen(int px, int py) {
        if(px + (width >> 1) >= 0 && px - (width >> 1) <= levelMap.screenWidth && py >= 0 && py - height <= levelMap.screenHeight) {
            return true;
        }
        return false;
    }

    public void draw(Graphics g) {
        try {
            // A frame entry of -1 draws nothing.
            if (frameTable[cartoonIds[cartoonPos]][frameIndex] != -1) {
                levelMap.paintActor(g,
                        frameTable[cartoonIds[cartoonPos]][frameIndex],
                        x, y, actType);
            }
        } catch (Exception e) {
            System.out.println("cartoon_index = " + cartoonPos + " ,frame = " + frameIndex + " ,id = " + cartoonIds[cartoonPos] + "act_id = " + actType + " , state = " + state + ",ex = " + e);
        }
    }

    /**
     * Waits animSpeed extra calls between frames and wraps frameIndex to 0 once it reaches mod.
     */
    public void nextFrame(int mod) {
        if (frameDelay-- <= 0) {
            frameDelay = animSpeed;
            frameIndex++;
        }
        if (frameIndex >= mod) {
            frameIndex = 0;
        }
    }
}
