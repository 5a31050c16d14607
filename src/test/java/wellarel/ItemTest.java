package wellarel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Searching a monster, the item menu, weapons, potions and the hostage (on stage 1's map 13). */
public class ItemTest {

    /** Moves the cursor with the arrow keys (the camera follows) to (x,y), then presses 5 there. */
    static void go(int x, int y) {
        point(x, y);
        GameHarness.tap(53);
    }

    /** Moves the cursor with the arrow keys (the camera follows) to (x,y). */
    static void point(int x, int y) {
        int k = x > GameCanvas.hud.x ? GameHarness.RIGHT : GameHarness.LEFT;
        GameHarness.press(k);
        GameHarness.waitUntil(() -> Math.abs(GameCanvas.hud.x - x) < 8, 10000);
        GameHarness.release(k);
        k = y > GameCanvas.hud.y ? GameHarness.DOWN : GameHarness.UP;
        GameHarness.press(k);
        GameHarness.waitUntil(() -> Math.abs(GameCanvas.hud.y - y) < 8, 10000);
        GameHarness.release(k);
        GameCanvas.hud.x = x;
        GameCanvas.hud.y = y;
        GameHarness.sleep(100);
    }

    static void menuPick(int downs) {
        GameHarness.waitUntil(() -> GameCanvas.gameMode == 0 && GameCanvas.itemRevealCount == 0, 5000);
        GameHarness.tap(48);
        GameHarness.waitUntil(() -> GameCanvas.gameMode == 10 && GameCanvas.itemMenuPhase == 1, 5000);
        for (int i = 0; i < downs; i++) GameHarness.tap(GameHarness.DOWN);
    }

    /** On map 0: the searchable monster gives the dagger (item 1), taken up from the item menu. */
    static void takeDagger() {
        go(200, 96);
        GameHarness.waitUntil(() -> PlayerUnit.itemCount == 1, 20000);
        menuPick(1);
        GameHarness.tap(53);
        GameHarness.waitUntil(() -> GameCanvas.gameMode == 0 && GameCanvas.hero.stateIndex == 1, 5000);
    }

    @Test
    public void searchUseItemsAndRescue() {
        GameHarness.start();
        GameHarness.newGame();
        GameHarness.waitUntil(() -> GameCanvas.hud.x == 65, 5000);
        takeDagger();
        assertEquals(1, GameScreen.levelCounters[1]);
        assertEquals(2, GameCanvas.monsters[0].state);
        // *11#1# jumps to stage 1's map 13: its maps hand over every item, the dagger only once
        KeyCodeTest.type("*11#1#");
        MissionTest.play(13);
        GameHarness.waitUntil(() -> GameCanvas.hud.x == 80, 5000);
        assertEquals(4, PlayerUnit.itemCount);
        // the reveal potion, then the menu skips its slot to the speed potion, which wears off
        menuPick(3);
        GameHarness.tap(53);
        GameHarness.waitUntil(() -> GameCanvas.gameData.slotThreeLocked, 5000);
        assertTrue(GameScreen.revealHidden);
        menuPick(3);
        assertEquals(4, GameCanvas.itemCursor);
        GameHarness.tap(53);
        GameHarness.waitUntil(() -> GameCanvas.hero.moveSpeed == 6, 5000);
        GameHarness.waitUntil(() -> GameCanvas.hero.moveSpeed == 4, 15000);
        assertNotNull(GameScreen.images[15]); // the hostage's sheet R13
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        go(176, 864);
        GameHarness.waitUntil(() -> GameScreen.rescuedCount == 1, 30000); // event 3 starts no stage-1 mission
        System.setOut(out);
        assertFalse(log.toString(), log.toString().contains("draw object err"));
    }
}
