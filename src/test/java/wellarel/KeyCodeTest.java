/*
 * Types key sequences into a running game and checks what they change: stage jumps, hero health,
 * move speed and how the input buffer handles a wrong key. The @BeforeClass method starts the
 * MIDlet and one new game, so both tests share that game's state.
 */
package wellarel;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyCodeTest {

    /** Taps the keys in turn. */
    static void type(int... keys) {
        for (int k : keys) {
            GameHarness.tap(k);
        }
    }

    static void type(String keys) {
        // Each char is sent as its own key code, so '*' sends 42 and '#' 35, matching STAR and
        // POUND, and digits send 48 to 57.
        type(keys.chars().toArray());
    }

    @BeforeClass
    public static void play() {
        GameHarness.start();
        GameHarness.newGame();
    }

    /** *11#n# starts stage n on its first map, the hero at the stage's start, whatever map it is typed on. */
    static void jump(int stage, int map, int x, int y) {
        type("*11#" + stage + "#");
        // The jump first shows menu state 2 and only then returns to play.
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 3 && GameCanvas.screenState == 2, 5000);
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 4 && GameCanvas.gameMode == 0, 20000);
        assertEquals(stage, GameCanvas.levelIndexB);
        assertEquals(map, GameCanvas.levelIndexA);
        assertEquals(x, GameCanvas.hero.x);
        assertEquals(y, GameCanvas.hero.y);
    }

    @Test
    public void starElevenStartsTheStagesFirstMapAtItsStart() {
        jump(1, 13, 80, 960);
        jump(5, 53, 128, 304);
    }

    @Test
    public void wrongKeyDropsStarRestartsAndDigitsFormTheValue() {
        // A 2 right after *1 is not accepted, so the buffer empties.
        type("*12");
        assertEquals(0, InputHandler.inputLength);
        // The second * restarts the sequence, so only *13# stays buffered.
        type("*1*13#");
        assertEquals("*13#", InputHandler.inputText);
        // The digits and # finish *13#45#, which sets health to 45.
        type("45#");
        assertEquals(45, GameCanvas.hero.health);
        type("*17#12#");
        assertEquals(12, GameCanvas.hero.moveSpeed);
        assertEquals(0, InputHandler.inputLength);
    }
}
