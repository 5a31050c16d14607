/*
 * Starts a new game and checks that map 0 begins with the hero at (65,150) facing direction 4.
 * Present projectiles and living monsters are counted together, and there must be at least two.
 */
package wellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameOnStageZeroPlaysMapZeroWithHeroAtStart() {
        GameHarness.start();
        GameHarness.newGame();
        assertEquals(0, GameCanvas.levelIndexA);
        assertEquals(65, GameCanvas.hero.x);
        assertEquals(150, GameCanvas.hero.y);
        assertEquals(4, GameCanvas.hero.direction);
        int active = 0;
        for (int i = 0; i < GameCanvas.projectiles.length; i++) {
            if (GameCanvas.projectiles[i].isPresent()) active++;
        }
        for (int i = 0; i < GameCanvas.monsters.length; i++) {
            if (GameCanvas.monsters[i].isAlive()) active++;
        }
        assertTrue(active >= 2);
    }
}
