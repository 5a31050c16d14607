package wellarel;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyCodeTest {

    /** Holds each key for three frames: a shorter press may fall between two frames. */
    static void type(int... keys) {
        for (int k : keys) {
            GameHarness.press(k);
            GameHarness.sleep(150);
            GameHarness.release(k);
        }
    }

    static void type(String keys) {
        type(keys.chars().toArray());
    }

    @BeforeClass
    public static void play() {
        GameHarness.start();
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 2 && !GameCanvas.firstRun, 10000);
        type(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil(() -> GameCanvas.menuRowCount == 6, 10000);
        type(53);
        GameHarness.waitUntil(() -> GameCanvas.screenState == 8, 10000);
        type(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil(() -> GameCanvas.screenState == 10, 5000);
        type(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 4 && GameCanvas.gameMode == 0, 20000);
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
