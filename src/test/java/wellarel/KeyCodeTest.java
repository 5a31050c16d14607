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
        type(keys.chars().toArray());
    }

    @BeforeClass
    public static void play() {
        GameHarness.start();
        GameHarness.newGame();
    }

    @Test
    public void starElevenJumpsToStageTwosFirstMap() {
        type("*11#2#");
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 3 && GameCanvas.screenState == 2, 5000);
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 4 && GameCanvas.gameMode == 0, 20000);
        assertEquals(2, GameCanvas.levelIndexB);
        assertEquals(21, GameCanvas.levelIndexA);
    }

    @Test
    public void wrongKeyDropsStarRestartsAndDigitsFormTheValue() {
        type("*12");
        assertEquals(0, InputHandler.inputLength);
        type("*1*13#");
        assertEquals("*13#", InputHandler.inputText);
        type("45#");
        assertEquals(45, GameCanvas.hero.health);
        type("*17#12#");
        assertEquals(12, GameCanvas.hero.moveSpeed);
        assertEquals(0, InputHandler.inputLength);
    }
}
