package wellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WalkTest {

    static boolean walkable(int tx, int ty) {
        return GameScreen.walkability[tx][ty] == 0;
    }

    @Test
    public void cursorSendsHeroAroundWallNotIntoIt() {
        GameHarness.start();
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 2, 20000);
        GameHarness.sleep(1500); // the title loads its resources after showing
        GameHarness.newGame();
        PlayerUnit hero = GameCanvas.hero;
        CursorController hud = GameCanvas.hud;
        GameHarness.sleep(300);
        // the held key speeds the cursor up from the hero to below the wall of row 12
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil(() -> hud.y >= 236, 5000);
        GameHarness.release(GameHarness.DOWN);
        assertEquals(65, hud.x);
        GameHarness.waitUntil(() -> hud.cursorState == CursorController.STATE_ATTACK, 2000);
        int tx = hud.x, ty = hud.y;
        GameHarness.press(53);
        GameHarness.waitUntil(() -> hero.commandState == 1, 3000);
        GameHarness.release(53);
        long end = System.currentTimeMillis() + 15000;
        while (!(hero.x == tx && hero.y == ty && hero.commandState == 0)) {
            assertTrue("hero stepped into a wall at " + hero.x + "," + hero.y, walkable(hero.x >> 4, hero.y >> 4));
            assertTrue("hero did not arrive", System.currentTimeMillis() < end);
            GameHarness.sleep(20);
        }
        // the A* path went round the wall (column 1 or 8) and cut no corner
        int[] p = hero.pathPoints;
        boolean round = false;
        for (int i = 0; i < p.length; i += 2) {
            assertTrue(walkable(p[i], p[i + 1]));
            round |= p[i] == 1 || p[i] == 8;
            if (i > 0 && p[i] != p[i - 2] && p[i + 1] != p[i - 1]) {
                assertTrue("corner cut", walkable(p[i - 2], p[i + 1]) && walkable(p[i], p[i - 1]));
            }
        }
        assertTrue(round);
        // 5 with the cursor on the wall leaves the hero standing
        ItemTest.point(hud.x, 204);
        GameHarness.waitUntil(() -> hud.cursorState == CursorController.STATE_WAIT, 2000);
        GameHarness.tap(53);
        GameHarness.sleep(500);
        assertEquals(tx, hero.x);
        assertEquals(ty, hero.y);
        assertEquals(0, hero.commandState);
        // near the right edge the cursor scrolls the camera, never off the map
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitUntil(() -> hud.x == GameScreen.mapWidth - hud.width / 2, 8000);
        GameHarness.sleep(300);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(GameScreen.mapWidth - hud.width / 2, hud.x);
        assertEquals(GameScreen.mapWidth - GameScreen.screenWidth, GameCanvas.cameraX);
        // 7 toggles the minimap
        GameHarness.tap(55);
        GameHarness.waitUntil(() -> GameCanvas.minimapVisible, 2000);
        GameCanvas.drawMinimap(Image.createImage(240, 320).getGraphics());
        GameHarness.tap(55);
        GameHarness.waitUntil(() -> !GameCanvas.minimapVisible, 2000);
        assertFalse(GameCanvas.minimapVisible);
        // a far walk still arrives after 128 more searches (their ids come round in a byte)
        ItemTest.point(216, 56);
        GameHarness.tap(53);
        int far = GameScreen.searchId;
        for (int i = 0; GameScreen.searchId < far + 254; i++) {
            ItemTest.point(i % 2 == 0 ? 40 : 88, 56);
            while (GameScreen.searchId < far + 254 && hero.x >> 4 != hud.x >> 4) GameHarness.tap(53);
        }
        ItemTest.point(216, 56);
        GameHarness.tap(53);
        GameHarness.waitUntil(() -> hero.x == 216 && hero.y == 56 && hero.commandState == 0, 15000);
    }
}
