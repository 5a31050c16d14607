package wellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

    /** Puts the cursor on (x,y) and holds 5 until the hero takes the order. */
    static void send(int x, int y, GameHarness.Condition taken) {
        ItemTest.point(x, y);
        GameHarness.sleep(200);
        GameHarness.press(53);
        GameHarness.waitUntil(taken, 3000);
        GameHarness.release(53);
    }

    /** Taps the key until the condition holds: a menu drops presses made while it is busy. */
    static void tapUntil(int key, GameHarness.Condition c) {
        for (int i = 0; i < 20; i++) {
            GameHarness.tap(key);
            try {
                GameHarness.waitUntil(c, 1000);
                return;
            } catch (AssertionError e) {
                // pressed too early
            }
        }
        GameHarness.waitUntil(c, 1);
    }

    /** With the dagger in hand on map 1: its guard has its back to the way in, and one stab from behind kills it. */
    static void stabGuard() {
        Enemy guard = GameCanvas.npcs[0];
        MissionTest.walkTo(guard.x, guard.y - 10);
        GameHarness.waitUntil(() -> !guard.isActive() && GameScreen.killCounts[0] == 1, 10000);
    }

    /**
     * New game (from the title or the main menu), then through map 0's exit onto map 1, where the
     * enemy (type 0) stands. Armed, it first takes every item: *11#1# to stage 1, whose maps hand
     * them over, and *11## (no digits: stage 0) back.
     */
    static Enemy toMapOne(boolean armed) {
        if (GameCanvas.screenModeA == 2) {
            GameHarness.newGame();
        } else {
            tapUntil(53, () -> GameCanvas.screenState == 8);
            tapUntil(GameHarness.SOFT_LEFT, () -> GameCanvas.screenState == 10);
            tapUntil(GameHarness.SOFT_LEFT, () -> GameCanvas.screenModeA == 4 && GameCanvas.gameMode == 0);
        }
        if (armed) {
            KeyCodeTest.type("*11#1#");
            MissionTest.play(13);
            KeyCodeTest.type("*11##");
            MissionTest.play(0);
        }
        GameHarness.sleep(300);
        send(228, 240, () -> GameCanvas.hero.commandState == 1);
        GameHarness.waitUntil(() -> GameCanvas.levelIndexA == 1 && GameCanvas.screenModeA == 4 && GameCanvas.gameMode == 0, 30000);
        GameHarness.sleep(300);
        assertEquals(0, GameCanvas.npcs[0].enemyType);
        return GameCanvas.npcs[0];
    }

    @Test
    public void enemyHitsKillHeroThenBowKillsEnemy() {
        GameHarness.start();
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 2, 20000);
        GameHarness.sleep(1500); // the title loads its resources after showing
        PlayerUnit hero = GameCanvas.hero;
        Enemy enemy = toMapOne(false);
        // bare-handed in front of the enemy: each finished swing takes 5 and stuns (blinks)
        KeyCodeTest.type("*13#6#");
        send(enemy.x + 30, enemy.y + 7, () -> hero.commandState == 1);
        GameHarness.waitUntil(() -> hero.health == 1 && PlayerUnit.stunned, 15000);
        GameHarness.waitUntil(() -> !hero.isActive(), 15000);
        // game over: E0 over the map, then the main menu
        assertEquals(4, GameCanvas.screenModeA);
        assertEquals(60, GameScreen.missionImages[0].getHeight());
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 3 && GameCanvas.screenState == 0, 10000);
        // a new game starts whole; the bow shoots the enemy from range until it dies
        Enemy again = toMapOne(true);
        assertEquals(80, hero.health);
        ItemTest.menuPick(2);
        GameHarness.tap(53);
        GameHarness.waitUntil(() -> GameCanvas.gameMode == 0 && hero.weaponSlot == 2, 5000);
        // round its back to above its sight: the first arrow's noise alerts it, though it sees no one
        for (int[] p : new int[][] {{64, 70}, {140, 70}}) {
            send(p[0], p[1], () -> hero.commandState == 1);
            GameHarness.waitUntil(() -> hero.x == p[0] && hero.y == p[1] && hero.commandState == 0, 10000);
        }
        int hx = hero.x, hy = hero.y;
        ItemTest.point(again.x, again.y - 10);
        GameHarness.waitUntil(() -> GameCanvas.hud.cursorState == CursorController.STATE_MOVE, 3000);
        send(again.x, again.y - 10, () -> GameCanvas.selectedTarget == again);
        GameHarness.waitUntil(() -> again.alerted, 5000);
        // it comes up to strike; an arrow a press where it stands, till it dies
        GameHarness.waitUntil(() -> again.state == 3, 10000);
        for (int i = 0; i < 5 && again.isActive(); i++) {
            int hp = again.health;
            send(again.x, again.y - 10, () -> again.health < hp || !again.isActive());
        }
        GameHarness.waitUntil(() -> GameScreen.killCounts[0] == 1, 5000);
        assertTrue(!again.isActive() && hero.x == hx && hero.y == hy);
    }
}
