/*
 * Goes from the title through all six main-menu rows and back. It checks the selection bounds, the
 * sound toggle, the volume limits, help paging, and that the last row ends the MIDlet. pick steps
 * the selection with UP or DOWN until it matches, confirms with 5 and waits for that row's screen
 * state; back uses the right soft key to return to state 0.
 */
package wellarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    static void waitState(int state) {
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 3 && GameCanvas.screenState == state, 8000);
    }

    /** Moves the main menu cursor to the row, confirms with 5 and waits for the entry's screen state. */
    static void pick(int row, int state) {
        // row must lie within the menu's rows, or this loop never ends.
        while (GameCanvas.menuSelection != row) {
            GameHarness.tap(GameCanvas.menuSelection < row ? GameHarness.DOWN : GameHarness.UP);
        }
        GameHarness.tap(53);
        waitState(state);
    }

    static void back(int state) {
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        waitState(state);
    }

    @Test
    public void titleToEveryMainMenuEntryAndBack() {
        GameHarness.start();
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 2 && !GameCanvas.firstRun, 10000);
        // Sound is turned off directly, so the assert below shows that leaving the title did not
        // turn it back on.
        GameScreen.soundOn = false;
        GameHarness.tap(GameHarness.SOFT_RIGHT); // keeps the sound setting
        waitState(0);
        assertFalse(GameScreen.soundOn);
        GameHarness.waitUntil(() -> GameCanvas.menuRowCount == 6, 5000);
        GameHarness.tap(GameHarness.UP); // stops at the top row
        assertEquals(0, GameCanvas.menuSelection);

        pick(0, 8); // stage select
        back(0);
        pick(1, 1); // continue without a save: 记录为空
        back(0);

        pick(2, 6); // settings
        // The settings cursor starts on the sound row, where 5 switches sound on.
        GameHarness.tap(53);
        assertTrue(GameScreen.soundOn);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(GameHarness.RIGHT);
        // One RIGHT raised the volume to 60. Each loop below then presses once more past the limit
        // to show it stays at 100 and at 0.
        assertEquals(60, GameScreen.volume);
        while (GameScreen.volume < 100) GameHarness.tap(GameHarness.RIGHT);
        GameHarness.tap(GameHarness.RIGHT);
        assertEquals(100, GameScreen.volume);
        while (GameScreen.volume > 0) GameHarness.tap(GameHarness.LEFT);
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(0, GameScreen.volume);
        GameHarness.tap(GameHarness.UP);
        GameHarness.tap(53);
        assertFalse(GameScreen.soundOn);
        back(0);
        // Coming back from settings leaves the cursor on the settings row.
        assertEquals(2, GameCanvas.menuSelection);

        pick(3, 5); // help, in pages
        // The help text must fill more than one page, or DOWN could not reach page 1.
        GameHarness.waitUntil(() -> GameCanvas.dialogLineCount > GameCanvas.dialogLinesPerPage, 3000);
        GameHarness.tap(GameHarness.DOWN);
        assertEquals(1, GameCanvas.dialogPage);
        GameHarness.tap(GameHarness.UP);
        assertEquals(0, GameCanvas.dialogPage);
        back(0);
        pick(4, 4); // about
        GameHarness.waitUntil(() -> GameCanvas.dialogLineCount > 0, 3000);
        back(0);

        pick(5, 7); // exit destroys the MIDlet
        GameHarness.waitUntil(GameHarness::launcherShown, 5000);
        // Destroying the MIDlet clears its static instance.
        assertNull(StartGame.instance);
    }
}
