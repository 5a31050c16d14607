/*
 * Plays stage 0 from map 0 through map 1 to map 4 and back. It checks that exits place the hero,
 * that a trap costs health, that standing on a switch opens a door, and that a hidden trap can be
 * set off once it is revealed. The helpers wait for an arrival, find an enabled trigger by its
 * cartoonIndex, and walk the hero to within 4 pixels of a point. The last check, back on map 1,
 * shows the guard stabbed earlier is still gone.
 */
package wellarel;

import static org.junit.Assert.*;

import org.junit.Test;

/** Exits between maps, the state a map keeps, traps, a switch and its door, and the hidden trap. */
public class MapTest {

    /**
     * Waits until the map shows with the cursor on the expected x, then asserts the hero's exact
     * position.
     */
    static void arrive(int map, int x, int y) {
        GameHarness.waitUntil(() -> GameCanvas.levelIndexA == map && GameCanvas.screenModeA == 4
                && GameCanvas.hud.x == x, 30000);
        assertEquals(x, GameCanvas.hero.x);
        assertEquals(y, GameCanvas.hero.y);
    }

    /**
     * Returns the first enabled trigger with that cartoonIndex, or null if there is none.
     */
    static Trigger trigger(int kind) {
        for (int i = 0; i < GameCanvas.triggers.length; i++) {
            if (GameCanvas.triggers[i].isEnabled() && GameCanvas.triggers[i].cartoonIndex == kind) return GameCanvas.triggers[i];
        }
        return null;
    }

    static void walk(int x, int y) {
        ItemTest.go(x, y);
        GameHarness.waitUntil(() -> Math.abs(GameCanvas.hero.x - x) < 4 && Math.abs(GameCanvas.hero.y - y) < 4, 15000);
    }

    @Test
    public void exitsKeepMapStateTrapHurtsSwitchOpensDoorPowderShowsHiddenTrap() {
        GameHarness.start();
        GameHarness.newGame();
        GameHarness.waitUntil(() -> GameCanvas.hud.x == 65, 5000);
        ItemTest.takeDagger();
        ItemTest.go(228, 240);
        arrive(1, 64, 200);
        FightTest.stabGuard();
        walk(240, 240);
        ItemTest.go(452, 240);
        arrive(4, 64, 200);
        // nobody on the switch: the door stays shut
        Trigger door = trigger(10);
        // The half second gives triggers time to update, so a state still at 1 means nothing
        // opened the door.
        GameHarness.sleep(500);
        assertEquals(1, door.state);
        assertEquals(232, door.x);
        int hp = GameCanvas.hero.health;
        walk(150, 262);
        // Any drop below the health read before the walk passes, whatever the damage is.
        GameHarness.waitUntil(() -> GameCanvas.hero.health < hp, 5000);
        walk(80, 302);
        // The open door shows both as state 2 and as its x moving left from 232.
        GameHarness.waitUntil(() -> door.state == 2 && door.x < 220, 5000);
        // the hidden trap: a floor spot for the cursor until the light powder from the box shows it
        Trigger hidden = trigger(8);
        ItemTest.point(72, 248);
        // Before the powder, the hidden trap's spot gets the attack cursor like plain floor, not
        // the target cursor.
        assertEquals(CursorController.STATE_ATTACK, GameCanvas.hud.cursorState);
        ItemTest.go(130, 300);
        GameHarness.waitUntil(() -> PlayerUnit.itemCount == 2 && GameScreen.levelCounters[2] == 3, 20000);
        ItemTest.menuPick(2);
        GameHarness.tap(53);
        GameHarness.waitUntil(() -> GameScreen.revealHidden, 5000);
        assertEquals(1, hidden.state);
        ItemTest.point(72, 248);
        GameHarness.waitUntil(() -> GameCanvas.hud.cursorState == CursorController.STATE_TARGET, 3000);
        GameHarness.tap(53);
        GameHarness.waitUntil(() -> hidden.state == 2, 15000);
        ItemTest.go(28, 208);
        // Map 4's left exit brings the hero back onto map 1 at its right side.
        arrive(1, 420, 224);
        GameHarness.sleep(500);
        // No npc is active, so the killed guard stayed dead after map 1 was left and entered
        // again.
        for (int i = 0; i < GameCanvas.npcs.length; i++) assertFalse(GameCanvas.npcs[i].isActive());
    }
}
