/*
 * Checks saving from the pause menu, quitting, starting again and continuing. The continued game
 * must reopen map 13 with the hero's saved position, rescue count and health. It then hides the
 * canvas behind another Displayable to check that the game pauses with music stopped, and opens
 * settings and help from the pause menu.
 */
package wellarel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Pause, save and continue. The statics outlive a MIDlet restart in one JVM: quit (resetLevel) and a new game stand in for it. */
public class SaveTest {

    /**
     * The 15 seconds allow for a map load before the menu appears.
     */
    static void menu(int state) {
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 3 && GameCanvas.screenState == state, 15000);
    }

    static void pick(int row) {
        // Waits for all six main-menu rows so the loop below can reach any row.
        GameHarness.waitUntil(() -> GameCanvas.menuRowCount == 6, 5000);
        while (GameCanvas.menuSelection != row) GameHarness.tap(GameCanvas.menuSelection < row ? GameHarness.DOWN : GameHarness.UP);
        GameHarness.tap(53);
    }

    /** Opens the pause menu (on 返回游戏), goes up to the row and confirms. */
    static void pause(int row) {
        // The first left soft key opens the pause menu and the second confirms the row, which is
        // reached by UP presses only.
        GameHarness.tap(GameHarness.SOFT_LEFT);
        while (GameCanvas.menuSelection != row) GameHarness.tap(GameHarness.UP);
        GameHarness.tap(GameHarness.SOFT_LEFT);
    }

    /**
     * From the main menu: new game, stage select (state 8), then state 10, each confirmed with the
     * left soft key, until map 0 plays.
     */
    static void newGame() {
        pick(0);
        menu(8);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        menu(10);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        MissionTest.play(0);
    }

    @Test
    public void savedGameContinuesOnItsMapAtItsPosition() {
        GameHarness.start();
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 2 && !GameCanvas.firstRun, 20000);
        GameHarness.sleep(300);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        // Continue reaches state 1 only while nothing has been saved yet.
        pick(1);
        menu(1); // 记录为空
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        menu(0);
        newGame();
        KeyCodeTest.type("*11#1#");
        MissionTest.play(13);
        GameHarness.waitUntil(() -> GameCanvas.hud.x == 80, 5000);
        // 55 is not a fresh hero's 80, so the check after continuing shows the value came from the
        // save.
        KeyCodeTest.type("*13#55#"); // the health code
        ItemTest.go(176, 864);
        GameHarness.waitUntil(() -> GameScreen.rescuedCount == 1, 30000); // the hostage rescued
        GameHarness.sleep(300);
        // The position is read after the rescue and before saving, to compare once the game is
        // continued.
        int x = GameCanvas.hero.x, y = GameCanvas.hero.y;
        pause(0);
        GameHarness.waitUntil(() -> GameCanvas.gameMode == 5, 5000); // 保存成功！
        GameHarness.tap(GameHarness.SOFT_RIGHT); // back to the pause menu, then to play
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        pause(4); // 结束游戏, wrapping up
        menu(0);
        // The new game replaces the live statics, so the values checked after continuing must come
        // from the save.
        newGame();
        pause(4);
        menu(0);
        pick(1);
        MissionTest.play(13);
        assertEquals(x, GameCanvas.hero.x);
        assertEquals(y, GameCanvas.hero.y);
        assertEquals(1, GameScreen.rescuedCount);
        assertEquals(55, GameCanvas.hero.health);

        Display d = GameHarness.displayAccess().getDisplay();
        // Showing another Displayable hides the canvas, which puts the game into screen mode 5
        // with music not playing.
        d.setCurrent(new Form("call"));
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 5, 5000);
        assertTrue(GameScreen.musicPlayer == null || GameScreen.musicPlayer.getState() != Player.STARTED);
        d.setCurrent(StartGame.gameCanvas);
        // With the canvas shown again, 5 resumes play, which the loop waits for before each pause.
        GameHarness.tap(53);
        for (int row = 2; row <= 3; row++) { // settings, help: -7 comes back to the pause menu
            // Settings opens game mode 6 and help opens 13. The first right soft key returns to
            // the pause menu (mode 2), the second to play.
            final int mode = row == 2 ? 6 : 13;
            GameHarness.waitUntil(() -> GameCanvas.screenModeA == 4 && GameCanvas.gameMode == 0, 5000);
            pause(row);
            GameHarness.waitUntil(() -> GameCanvas.gameMode == mode, 5000);
            GameHarness.tap(GameHarness.SOFT_RIGHT);
            GameHarness.waitUntil(() -> GameCanvas.gameMode == 2, 5000);
            GameHarness.tap(GameHarness.SOFT_RIGHT);
        }
    }
}
