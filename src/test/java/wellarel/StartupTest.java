/*
 * Starts the MIDlet, waits for the title, and checks that the hero, animations, stage texts,
 * dialogs and missions are loaded, with at least 41 stage texts.
 */
package wellarel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void splashLeadsToTitleWithDataLoaded() {
        GameHarness.start();
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 2, 10000);
        GameHarness.waitUntil(() -> GameScreen.animations != null, 5000);
        assertNotNull(GameCanvas.hero);
        assertNotNull(GameScreen.stageTexts);
        assertNotNull(GameScreen.dialogStrings);
        assertNotNull(GameScreen.missions);
        assertTrue(GameScreen.stageTexts.length >= 41);
    }
}
