package wellarel;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions, dialogs, stage end, score and ending. b goes on from a. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

    /** Moves the cursor with the arrows to (x,y), then presses 5. */
    static void walkTo(int x, int y) {
        for (int k = 0; k < 2; k++) {
            final boolean h = k == 0;
            final int t = h ? x : y;
            int d;
            while (Math.abs(d = t - (h ? GameCanvas.hud.x : GameCanvas.hud.y)) > 3) {
                final int key = h ? (d > 0 ? GameHarness.RIGHT : GameHarness.LEFT) : (d > 0 ? GameHarness.DOWN : GameHarness.UP);
                final int s = d > 0 ? 1 : -1;
                GameHarness.press(key);
                if (s * d > 30) GameHarness.waitUntil(() -> s * (t - (h ? GameCanvas.hud.x : GameCanvas.hud.y)) < 25, 10000);
                GameHarness.release(key);
            }
        }
        GameHarness.tap(53);
    }

    static void walkOn(int x, int y) {
        walkTo(x, y);
        GameHarness.waitUntil(() -> Math.abs(GameCanvas.hero.x - x) < 12 && Math.abs(GameCanvas.hero.y - y) < 12
                || GameCanvas.gameMode != 0 || GameCanvas.screenModeA != 4, 20000);
    }

    static void play(int map) {
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 4 && GameCanvas.gameMode == 0 && GameCanvas.levelIndexA == map, 20000);
    }

    /** 5 pages the dialog to the stage summary; -6 opens the score, 5 jumps to the total. */
    static int total() {
        GameHarness.waitUntil(() -> {
            if (GameCanvas.gameMode == 1) GameHarness.tap(53);
            return GameCanvas.gameMode == 12;
        }, 20000);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil(() -> GameCanvas.gameMode == 3, 5000);
        GameHarness.tap(53);
        GameHarness.waitUntil(() -> GameCanvas.scoreCount == GameCanvas.score, 5000);
        return GameCanvas.score;
    }

    @Test
    public void a_lastMissionOfStageZeroScoresUnlocksAndLoadsStageOne() {
        GameHarness.start();
        GameHarness.waitUntil(() -> GameCanvas.screenModeA == 2 && !GameCanvas.firstRun, 20000);
        GameHarness.sleep(300);
        GameHarness.newGame();
        GameHarness.waitUntil(() -> GameCanvas.hero.missionStates[0] == 1, 5000); // event 0 starts mission 0
        ItemTest.takeDagger();
        walkOn(228, 240);
        play(1);
        FightTest.stabGuard(); // one soldier down
        walkOn(260, 90);
        walkTo(440, 72); // event 1 finishes mission 0, then mission 17
        GameHarness.waitUntil(() -> GameCanvas.gameMode == 1 && GameCanvas.dialogSequence.length == 3, 20000);
        int total = total();
        assertEquals(1, GameScreen.unlockedStage);
        assertEquals(100, GameCanvas.scoreTable[0]);
        assertEquals(GameCanvas.timeBonus + 100, total);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        play(13);
        assertEquals(0, GameCanvas.hero.missionStates[0]); // stage 0's states are not stage 1's
        GameScreen.unlockedStage = 0; // a restart reloads the "data" store
        GameScreen.bestScores[0] = 0;
        GameScreen.loadPermanent();
        assertEquals(1, GameScreen.unlockedStage);
        assertEquals(total, GameScreen.bestScores[0]);
    }

    @Test
    public void b_bonusBackToStageSelectAndEndingAfterLastStage() {
        GameScreen.savedCount = 3; // stage 1's bonus mission 23 rewards savedCount
        walkOn(80, 864);
        total();
        assertEquals(600, GameCanvas.levelBonus);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        SaveTest.menu(8);
        while (GameCanvas.menuSelection != 2) GameHarness.tap(GameHarness.DOWN); // stage 2, just unlocked
        GameHarness.tap(GameHarness.SOFT_LEFT);
        SaveTest.menu(10);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        play(21);
        // *11#5# to the last stage: map 53's exit, then map 64's three levers end it
        KeyCodeTest.type("*11#5#");
        play(53);
        walkOn(128, 48);
        play(64);
        for (int[] lever : new int[][] {{120, 200}, {40, 96}, {200, 96}}) {
            final int worked = GameScreen.rescuedCount;
            walkTo(lever[0], lever[1] - 10);
            GameHarness.waitUntil(() -> GameScreen.rescuedCount > worked || GameCanvas.gameMode == 12, 20000);
        }
        int total = total();
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil(() -> GameCanvas.gameMode == 4, 5000); // ending text
        SaveTest.menu(0);
        assertEquals(2, GameScreen.unlockedStage); // a jumped-to stage unlocks nothing
        assertEquals(total, GameScreen.bestScores[5]);
        assertTrue(GameScreen.bestScores[1] > 0);
    }
}
