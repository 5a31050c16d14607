/*
 * Drives a full-screen MIDP game. The constructor starts one thread that loops every 50 ms through
 * processInput, updateScreen, repaint and serviceRepaints, and paint then draws whatever the
 * current modes select. Control is layered: screenModeA picks splash, title, menus, play, pause or
 * intro; inside the menus screenState picks the page, and inside play gameMode picks play, dialog,
 * pause menu, results and so on. Key presses set bits in keyBits, and handlers call keyReleased
 * themselves after acting so that one press acts once. Fixed pools of NPCs, triggers, monsters,
 * collectibles and effects are built once by initObjects and refilled per level from GameScreen's
 * record tables, with each spawn taking the first idle slot. Missions advance through
 * checkMissions, which opens dialog sequences and sets levelDonePending for checkLevelFinished to
 * score the stage.
 */
package wellarel;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Raw key codes that keyPressed and keyReleased receive for the soft, clear and arrow keys.
     * keyToBit turns each into one bit of keyBits. The digit, star and pound keys are handled by
     * their character codes instead: 48 to 57, 42 and 35.
     */
    public static final int KEY_SOFT_RIGHT_ACTION = -6;//确定
    public static final int KEY_SOFT_LEFT_ACTION = -7; //取消
    public static final int KEY_FIRE = -10;
    public static final int KEY_SELECT = -11;
    public static final int KEY_CLEAR = -5;
    public static final int KEY_UP_ARROW = -1;
    public static final int KEY_DOWN_ARROW = -2;
    public static final int KEY_LEFT_ARROW = -3;
    public static final int KEY_RIGHT_ARROW = -4;
    /**
     * Top-level screen, chosen through setScreenMode. 0 and 1 show the splash image, 2 the title,
     * 3 the menus under screenState, 4 the game under gameMode, 5 the paused notice set by
     * hideNotify, and 6 the intro. processInput, updateScreen and paint all switch on it.
     */
    static int screenModeA;
    final static byte DIR_NONE = 0;
    final static byte DIR_UP = 1;
    final static byte DIR_DOWN = 2;
    final static byte DIR_LEFT = 3;
    final static byte DIR_RIGHT = 4;
    final static byte DIR_UP_LEFT = 5;
    final static byte DIR_UP_RIGHT = 6;
    /**
     * Menu page while screenModeA is 3. The values follow the MENU_STATE_ constants, but
     * updateMenuState and drawMenuScreen switch on the bare numbers, so both switches must change
     * together.
     */
    static int screenState;
    final static byte MENU_STATE_MAIN = 0;
    final static byte MENU_STATE_NO_SAVE = 1;
    final static byte MENU_STATE_LOADING = 2;
    final static byte MENU_STATE_START = 3;
    final static byte MENU_STATE_ABOUT = 4;
    final static byte MENU_STATE_HELP = 5;
    final static byte MENU_STATE_SETTINGS = 6;
    final static byte MENU_STATE_EXIT = 7;
    final static byte MENU_STATE_STAGE_SELECT = 8;
    final static byte MENU_STATE_SPARE = 9;
    final static byte MENU_STATE_STAGE_INFO = 10;
    /**
     * Sub-state while screenModeA is 4. 0 is normal play, 1 a dialog, 2 the pause menu, 3 results,
     * 4 the ending, 5 the notice after saving, 6 settings, 10 the item menu, 11 play without the
     * level timer, 12 the level-complete text and 13 help.
     */
    static int gameMode;
    final static byte STATE_IDLE = 0;
    final static byte STATE_WALK = 1;
    final static byte STATE_RUN = 2;
    final static byte STATE_JUMP = 3;
    final static byte STATE_FALL = 4;
    final static byte STATE_HURT = 5;
    final static byte STATE_DEAD = 6;
    final static byte STATE_ATTACK = 7;
    final static byte STATE_BLOCK = 8;
    final static byte STATE_CAST = 9;
    final static byte STATE_ITEM = 10;
    final static byte STATE_HIT = 11;
    final static byte STATE_STUN = 12;
    final static byte STATE_END = 13;
    /**
     * Cursor shared by every menu and list; each screen sets it when it is entered. On the splash
     * screens (screenModeA 0 or 1) it counts frames instead.
     */
    static int menuSelection;
    final static byte SEQ_MAX = 40;
    /**
     * gameMode stored by hideNotify when play is interrupted. processInput restores it when the 5
     * key is pressed on the paused screen.
     */
    static int savedGameMode;
    /**
     * Top-left corner of the view in map pixels. Everything drawn in play subtracts it from world
     * positions, and startShake saves it so the shake can be undone.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    static byte heroFlagA;
    /**
     * levelIndexB is the stage: it indexes missionLevels, timeLimits, bestScores, stageTexts and
     * stageMissions. levelIndexA is the map that startGameLoop loads, and a stage's first map is
     * missionLevels[levelIndexB][0].
     */
    static byte levelIndexB = 0;
    static byte levelIndexA = 0;
    static byte heroState = 0;
    /**
     * Last NPC position the hero was sent toward by isNpcInRange. A new path is requested only
     * when the NPC has left this point.
     */
    static int destX;
    static int destY;
    static int dialogTick;
    static int dialogTickB;
    static int dialogTickC;
    /**
     * Index into npcs of the NPC that isNpcInRange makes the hero follow.
     */
    static int followNpcIndex;
    static int selectedMonster;
    static int selectedSpriteIndex;
    static int selectedObjectIndex;
    static int selectState;
    int selectedReach;
    static int coinsEarned;
    static boolean startHeld;
    static boolean cursorLeadsCamera;
    static byte heroMoveSpeed;
    static byte spawnIndex;
    /**
     * Frame counter reused by several modes: the dialog box height (0 to BAR_TIME), loading
     * progress, the ending delay and the hero-death delay. Because they share one field, each user
     * starts from whatever value the previous one left unless it resets it.
     */
    static int timer;
    static int effectSize;
    static byte cartoonFrameA;
    static byte cartoonFrameB;
    /**
     * Width in pixels of the gauge drawn by drawCartoons, from 0 to 38. updateCursorFrame lowers
     * it while hero.stateIndex is 5 and raises it otherwise, one pixel at a time on frames where
     * GameScreen.random(20) is 0.
     */
    static int barWidthA = 38;
    static final int BAR_MAX = 10;
    /**
     * -1 means no dialog is running; otherwise it indexes dialogSequence. updateGameMode switches
     * to gameMode 1 whenever it is not -1, and isDialogDone tests it.
     */
    static int dialogIndex = -1;
    /**
     * Full extra height of the dialog box. updateDialogBox moves timer toward it or toward 0 by 5
     * per frame, so opening or closing takes 10 frames.
     */
    static final int BAR_TIME = 50;
    /**
     * Paging state of the text drawn by drawDialogText. dialogLines holds the wrapped lines and
     * dialogLineCount their count (-1 before wrapping). dialogPage is the page shown,
     * dialogCurrentLine the line being revealed and dialogCharIndex how many of its characters
     * show. resetDialog clears all of these.
     */
    static int dialogLinesPerPage;
    static int dialogPage;
    static int dialogCurrentLine = 0;
    static int dialogLineCount = -1;
    static int dialogCharIndex = 0;
    final static int MENU_A = 0;
    final static int MENU_B = 1;
    final static int MENU_C = 2;
    static int loadingTipIndex;
    static int shakeDx;
    static int shakeDy;
    static int shakeTicks;
    static int savedCameraX;
    static int savedCameraY;
    /**
     * Number of valid rows at the front of drawOrder after the last sortDrawList.
     */
    static int sortedCount = 0;
    static int menuFlagB;
    static int scrollY;
    static byte menuAnimFrame;
    static int pageCursor = -1;
    /**
     * scoreCount is the figure shown on the results screen. updateResult counts it up by 13 a
     * frame until it reaches score, the total set by computeScore. Both are shorts.
     */
    static short scoreCount = 0;
    static short score = 0;
    static int levelBonus;
    static int bonusItems;
    static int bonusUnits = 0;
    static int timeBonus = 0;
    static byte dialogCursorA;
    static byte dialogCursorB;
    static byte dialogCursorC;
    static byte hitFlag = 0;
    /**
     * Event id last passed to tryStartMission or tryFinishMission. Condition kind 3 (start) and
     * kind 5 (finish) compare against it and set it back to -1 when they match.
     */
    static short lastEventId = -1;
    /**
     * Which counter computeRescueBonus pays for: 0 and 2 use savedCount, 1 uses rescuedCount, and
     * -1 pays nothing. checkBonusMission sets it and clearScores resets it.
     */
    static byte bonusType = -1;
    /**
     * One bit per key currently held, as assigned by keyToBit. keyPressed sets a bit, keyReleased
     * clears it and hideNotify clears them all. Handlers call keyReleased after acting, so a held
     * key acts once rather than every frame.
     */
    static int keyBits;
    /**
     * Level time left. tickLevelTime takes one off on frames where random(15) is 0, and
     * computeTimeBonus and evaluateRank compare it with the stage's timeLimits entry. A new game
     * from the main menu sets it to timeLimits[levelIndexB]; resetKillCounts sets it to 600.
     */
    static int heroTimer = 0;
    /**
     * Row selected in the item menu; it indexes GameScreen.levelCounters.
     */
    static byte itemCursor;
    static int menuIndexA;
    /**
     * itemRevealCount is how many item rows are shown while the menu slides open or closed.
     * itemMenuPhase is 0 while it slides and 1 once it is fully open and the cursor label is
     * drawn.
     */
    static int itemRevealCount = 0;
    static int itemMenuPhase = 0;
    /**
     * Y of the first item icon; rows are 13 pixels apart.
     */
    static int itemMenuTop = 21;
    /**
     * Grid for the square-wipe effect. startEffect splits an area into effectCols by effectRows
     * cells, and updateEffect grows effectSize by effectStep until it reaches a cell width, then
     * shrinks it back to 0.
     */
    static int effectCols;
    static int effectRows;
    static int effectCellW;
    static int effectCellH;
    static int effectStep = 2;
    static byte introStateA = 0;
    static int introTimer;
    static byte introStateB;
    static byte introStateC;
    static boolean shakeActive;
    static boolean flagA;
    /**
     * Toggled by the 7 key in play and dialogs; drawGame shows the minimap while it is set.
     */
    static boolean minimapVisible;
    /**
     * True while the dialog box is growing or showing text, false while it is closing.
     * advanceDialog clears it after the last entry, and updateDialogBox sets it again once the box
     * has closed.
     */
    static boolean dialogOpening = true;
    /**
     * Set by updateLoading when loading has finished. The next frame acts on it and resetTimers
     * clears it.
     */
    static boolean loadingDone;
    /**
     * Set by drawDialogText once the last line of the current page is fully shown. advanceDialog
     * then turns the page instead of completing it.
     */
    static boolean dialogPageEnd;
    static boolean itemUsed;
    /**
     * True until the splash finishes for the first time; updateScreen then loads all shared data
     * once and clears it.
     */
    static boolean firstRun = true;
    static boolean resultShown;
    static boolean bonusEarned;
    static boolean flagC;
    static boolean menuDownPressed;
    static boolean menuUpPressed;
    /**
     * Set by handleMissionComplete when a stage-ending mission is finished. checkLevelFinished
     * consumes it.
     */
    static boolean levelDonePending;
    static boolean itemMenuOpening;
    static boolean effectActive;
    static boolean effectPeaked;
    static String[] dialogLines;
    static int[] dialogSequence = null;
    /**
     * updateCursorFrame's gauge takes a random entry of this table every frame, which makes its
     * colour flicker.
     */
    static int[] gaugeColors = {65322, 65322, 8192, 8192, 16777215, 16777215};
    /**
     * Points per kill category, filled by computeKillBonus and shown by drawResult. Its length of
     * 3 must match the point values there and the number of entries read from killCounts.
     */
    static int[] scoreTable = new int[3];
    /**
     * releaseIntro sets this to null, so nothing may read it after the intro ends.
     */
    static int[] fadeColors = {16777215, 10526880, 5263440, 0};
    /**
     * Time allowance per stage, indexed by levelIndexB.
     */
    final static short[] timeLimits = {800, 800, 800, 800, 800, 800};
    /**
     * Rows of {entity type, pool index, sort y} built by sortDrawList. Types are 0 hero, 1 NPC, 2
     * collectible, 3 trigger and 4 monster.
     */
    static int[][] drawOrder = new int[50][3];
    /**
     * Font used for all text; paint sets it on the Graphics every frame, and line heights in
     * drawDialogText come from it.
     */
    static Font dialogFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Sprite selectedTarget;
    /**
     * Instance used for the drawing and loading helpers; many other GameScreen members are used
     * statically.
     */
    static GameScreen gameData = new GameScreen();
    /**
     * hero and hud are created in initObjects at the end of the first splash, so they are null
     * until then.
     */
    static PlayerUnit hero;
    static CursorController hud;
    /**
     * Fixed pools. The spawn methods reuse idle slots, and a spawn is dropped when every slot is
     * busy.
     */
    static Sprite[] effects = new Sprite[10];
    static Collectible[] projectiles = new Collectible[10];
    static Enemy[] npcs = new Enemy[10];
    static Trigger[] triggers = new Trigger[38];
    static Monster[] monsters = new Monster[30];
    /**
     * Runs this canvas's run loop; the constructor starts it.
     */
    Thread thread = new Thread(this);
    static InputHandler overlay;
    public static int mapValue;
    static int drugLevel;
    static int pulseLevel;
    /**
     * Y positions where drawItemMenu draws the levels of the two locked-slot gauges.
     */
    static int drugBarY = 70;
    static int pulseBarY = 85;
    /**
     * Intro progress in pixels. drawIntro adds 2 per paint and updateIntroTimer ends the intro at
     * 420.
     */
    int introScroll = 0;
    /**
     * Filled cells of the loading bar, from 0 to 15.
     */
    int loadingFrame = 0;
    int actorSpeed = 0;
    static boolean actorJumping;
    static boolean menuConfirmed;
    static boolean menuLocked;
    /**
     * Main-menu rows that have finished flying in, from 0 to 6. Menu input is ignored until it
     * reaches 6.
     */
    static int menuRowCount = 0;
    /**
     * Distance the row currently flying in has travelled, in steps of 15 up to 90.
     */
    static int menuFlyDelta = 0;
    static int actorFrame;
    /**
     * X of the menu figure; -24 puts it off screen to the left, and every return to the main menu
     * resets it there.
     */
    static int actorX = -24;
    /**
     * Y of the menu figure for each main-menu row, indexed by menuSelection 0 to 5.
     */
    int[] menuRowY = {121, 139, 157, 175, 193, 211};
    /**
     * Facing of the menu figure. It forms the low 3 bits of actorIndex, which is (hero.state << 3)
     * + actorDirection.
     */
    static int actorDirection = 2;
    int actorId;
    short[][] actorFrames;
    int actorIndex;
    byte[] actorSequence;
    short[] actorSpriteIds;
    /**
     * Hint texts shown near the top in play while messageVisible is set, chosen by messageIndex
     * and shown for messageTimer frames.
     */
    String[] hintTexts = {"还未救出所有伤员", "还未救出女巫的两个孩子"};
    boolean messageVisible;
    int messageIndex;
    /**
     * Frames the hint stays up; the count restarts from 30 after each showing.
     */
    int messageTimer = 30;
    /**
     * One row per stage. The first pair is the stage marker's position and the remaining pairs are
     * its path dots. drawMenuBackground and drawStageSelect add (30, 60) to place them over the
     * map image.
     */
    int[][] stagePositions = {{119, 50, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10, -10},
            {83, 98, 115, 58, 109, 62, 102, 67, 97, 74, 93, 82, 89, 89},
            {33, 71, 79, 94, 74, 88, 67, 83, 59, 80, 51, 77, 43, 74},
            {66, 122, 39, 82, 43, 89, 46, 97, 49, 105, 54, 113, 60, 119},
            {100, 155, 67, 133, 65, 141, 70, 148, 77, 152, 85, 156, 93, 158},
            {142, 115, 112, 153, 120, 148, 127, 143, 133, 138, 138, 132, 142, 126}};
    /**
     * State of the pickup icon animated by updateFlyIcon. Its position is in world pixels and
     * flyTick counts its frames.
     */
    static byte flyIconIndex;
    static int flyX;
    static int flyY;
    static boolean flyActive;
    static short flyTick;

    /**
     * Full-screen mode is set and the splash image loaded before the game thread starts, so the
     * first paint has an image to draw; run then drives everything from the splash onward.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        setScreenMode(0);
        new InputHandler(this);
        thread.start();
    }
    /*
     * 清空子元素
     */
    static final void clearTileTables()
    {
        // Marks every saved per-map slot empty by writing -1, the value the loadGroup methods
        // skip. With recordedItems cleared, initLevelState normally finds no group and loads every
        // record. It is called from initObjects and resetLevel.
        GameScreen.recordIndex = 0;
        GameScreen.recordCursor = 0;
        for (int i = GameScreen.recordedItems.length - 1; i >= 0; --i) {
            GameScreen.recordedItems[i] = -1;
        }
        for (int i = GameScreen.npcSeeds.length - 1; i >= 0; --i) {
            for (int j = GameScreen.npcSeeds[i].length - 1; j >= 0; --j) {
                GameScreen.npcSeeds[i][j] = -1;
            }
        }
        for (int i = GameScreen.triggerStates.length - 1; i >= 0; --i) {
            for (int j = GameScreen.triggerStates[i].length - 1; j >= 0; --j) {
                GameScreen.triggerStates[i][j] = -1;
            }
        }
        for (int i = GameScreen.triggerValues.length - 1; i >= 0; --i) {
            for (int j = GameScreen.triggerValues[i].length - 1; j >= 0; --j) {
                GameScreen.triggerValues[i][j] = -1;
            }
        }
        for (int i = GameScreen.projectileStates.length - 1; i >= 0; --i) {
            for (int j = GameScreen.projectileStates[i].length - 1; j >= 0; --j) {
                GameScreen.projectileStates[i][j] = -1;
            }
        }
        for (int i = GameScreen.monsterStates.length - 1; i >= 0; --i) {
            for (int j = GameScreen.monsterStates[i].length - 1; j >= 0; --j) {
                GameScreen.monsterStates[i][j] = -1;
            }
        }
    }
    /*
     * 初始化实体
     */
    public void initObjects()
    {
        // Builds the hero, the HUD and every pool object. After this the pools are reused for the
        // rest of the run, and the spawn methods only reinitialise idle slots.
        // Sprite.setCanvas(this) runs before any sprite is created.
        Sprite.setCanvas(this);
        hero = new PlayerUnit();
        hud = new CursorController();
        for (int i = 0; i < effects.length; ++i) {
            effects[i] = new Sprite();
        }
        for (int i = 0; i < npcs.length; ++i) {
            npcs[i] = new Enemy();
        }
        for (int i = 0; i < projectiles.length; ++i) {
            projectiles[i] = new Collectible();
        }
        for (int i = 0; i < triggers.length; ++i) {
            triggers[i] = new Trigger();
        }
        for (int i = 0; i < monsters.length; ++i) {
            monsters[i] = new Monster();
        }
        clearTileTables();
    }

    /**
     * Returns every NPC, trigger, collectible and monster to its idle state through each class's
     * own reset call, which frees all pool slots for the next level's spawns. The hero is not
     * touched here.
     */
    public static void resetEntities()
    {
        for (int i = 0; i < npcs.length; ++i) {
            npcs[i].restore();
        }
        for (int i = 0; i < triggers.length; ++i) {
            triggers[i].stop();
        }
        for (int i = 0; i < projectiles.length; ++i) {
            projectiles[i].remove();
        }
        for (int i = 0; i < monsters.length; ++i) {
            monsters[i].deactivate();
        }
    }

    /**
     * True only when the active hero is both within range of (px, py), as inRadius judges it, and
     * overlapping box.
     */
    public boolean overlapsRect(int[] box, int px, int py, int range)
    {
        if (hero.isActive() && hero.inRadius(px, py, range) && hero.overlapsRect(box)) {
            return true;
        }
        return false;
    }

    /**
     * True when the active hero is within range of (px, py); no tile data is consulted.
     */
    public boolean isWalkable(int px, int py, int range)
    {
        if (hero.isActive() && hero.inRadius(px, py, range)) {
            return true;
        }
        return false;
    }

    /**
     * Besides testing whether the followed NPC is within range of (px, py), this steers the hero
     * after it. When the NPC has moved away from destX/destY and the hero has used up its current
     * path (pathIndex equals pathLength), the NPC's position is stored and a new path requested.
     * It returns false whenever that NPC is inactive.
     */
    public boolean isNpcInRange(int px, int py, int range)
    {
        if (npcs[followNpcIndex].isActive()) {
            if ((destX != npcs[followNpcIndex].x || destY != npcs[followNpcIndex].y) && hero.pathIndex == hero.pathLength) {
                destX = npcs[followNpcIndex].x;
                destY = npcs[followNpcIndex].y;
                hero.commandState = hero.findPath(hero.x, hero.y, destX, destY);
            }
            if (npcs[followNpcIndex].inRadius(px, py, range)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hero only when it is active and overlaps box, otherwise null.
     */
    public PlayerUnit heroAt(int[] box)
    {
        if (hero.isActive() && hero.overlapsRect(box)) {
            return hero;
        }
        return null;
    }

    /**
     * First active NPC in slot order that overlaps box, or null.
     */
    public Enemy findNpc(int[] box)
    {
        for (int index = 0; index < npcs.length; ++index) {
            if (npcs[index].isActive() && npcs[index].overlapsRect(box)) {
                return npcs[index];
            }
        }
        return null;
    }

    /**
     * First present collectible whose own radius covers (px, py), scanning slots in order, or
     * null.
     */
    public Collectible projectileAt(int px, int py)
    {
        for (int i = 0; i < projectiles.length; ++i) {
            if (projectiles[i].isPresent() && projectiles[i].inRadius(px, py, projectiles[i].radius)) {
                return projectiles[i];
            }
        }
        return null;
    }

    /**
     * Same scan as projectileAt but by rectangle overlap.
     */
    public Collectible findMapObject(int[] box)
    {
        for (int i = 0; i < projectiles.length; ++i) {
            if (projectiles[i].isPresent() && projectiles[i].overlapsRect(box)) {
                return projectiles[i];
            }
        }
        return null;
    }
    /***
     * 触发器
     */
    public Trigger findSprite(int[] box)
    {
        // Returns the first enabled trigger that overlaps box, scanning slots in order. Triggers
        // passed on the way are not just skipped: each enabled trigger of cartoonIndex 9 that does
        // not overlap is activated, and if its state is 2 every enabled trigger of cartoonIndex 10
        // or 11 is activated too. The call therefore has side effects even when it returns null,
        // and which triggers fire depends on where the match sits in the array.
        for (int i = 0; i < triggers.length; ++i) {
            if (triggers[i].isEnabled()) {
                if (triggers[i].overlapsRect(box)) {
                    if (triggers[i].cartoonIndex != 99 && triggers[i].cartoonIndex != 100) {
                        return triggers[i];
                    }
                    // exits carry the hero's spawn point for the next map
                    GameScreen.spawnX = triggers[i].getExitCoord(0);
                    GameScreen.spawnY = triggers[i].getExitCoord(1);
                    return triggers[i];
                }
                if (triggers[i].cartoonIndex == 9) {
                    if (triggers[i].state == 2) {
                        for (int j = 0; j < triggers.length; ++j) {
                            if (triggers[j].isEnabled()) {
                                if (triggers[j].cartoonIndex != 11 && triggers[j].cartoonIndex != 10) {
                                    continue;
                                }
                                triggers[j].activate();
                            }
                        }
                    }
                    triggers[i].activate();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first enabled trigger whose own radius covers (px, py). Enabled triggers with
     * radius -1 are never matched; among them, one of cartoonIndex 6 in state 2 is stopped as the
     * scan passes it, even when nothing is found.
     */
    public Trigger triggerAtCell(int px, int py)
    {
        for (int i = 0; i < triggers.length; ++i) {
            if (triggers[i].isEnabled()) {
                if (triggers[i].radius != -1) {
                    if (triggers[i].inRadius(px, py, triggers[i].radius)) {
                        return triggers[i];
                    }
                } else if (triggers[i].cartoonIndex == 6 && triggers[i].state == 2) {
                    triggers[i].stop();
                }
            }
        }
        return null;
    }

    /**
     * First alive monster in slot order that overlaps box, or null.
     */
    public Monster findMonster(int[] box)
    {
        for (int index = 0; index < monsters.length; ++index) {
            // Alive monsters with 0 reach are not hit.
            if (monsters[index].isAlive() && monsters[index].overlapsRect(box) && monsters[index].getReach() != 0) {
                return monsters[index];
            }
        }
        return null;
    }

    /**
     * Point form of findMonster. Each monster's own reach is its radius, so monsters with reach 0
     * or less are never found.
     */
    public Monster findMonster(int px, int py)
    {
        for (int index = 0; index < monsters.length; ++index) {
            if (monsters[index].isAlive() && monsters[index].reach > 0 && monsters[index].inRadius(px, py, monsters[index].reach)) {
                return monsters[index];
            }
        }
        return null;
    }

    /**
     * First alive monster in slot order, or null when none is alive.
     */
    public Monster firstActiveMonster()
    {
        for (int index = 0; index < monsters.length; ++index) {
            if (monsters[index].isAlive()) {
                return monsters[index];
            }
        }
        return null;
    }

    public boolean isReady()
    {
        return hero.finished;
    }

    /**
     * Scans NPCs in slot order and stops at the first active one that is waiting.
     */
    public boolean hasWaitingNpc()
    {
        for (int index = 0; index < npcs.length; ++index) {
            if (npcs[index].isActive() && npcs[index].isWaiting()) {
                // Besides answering, this copies the first waiting NPC's damage into the hero.
                hero.pendingDamage = npcs[index].getDamage();
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored while the hero is inactive.
     */
    public void setDestination(int tx, int ty)
    {
        if (hero.isActive()) {
            hero.setTarget(tx, ty);
        }
    }

    /**
     * Returns the HUD cursor's static pressOffsetY, not a value taken from the hero.
     */
    public int getHeadY()
    {
        return CursorController.pressOffsetY;
    }

    /**
     * Damage of the hero's current weapon, looked up by hero.stateIndex in
     * MarkerUnit.damageByWeapon, or -1 while the hero is inactive. stateIndex must be a valid
     * index into that table.
     */
    public int getDamage()
    {
        if (hero.isActive()) {
            return MarkerUnit.damageByWeapon[hero.stateIndex];
        }
        return -1;
    }

    /**
     * State code of the first active NPC in slot order rather than of a chosen NPC; -1 when none
     * is active.
     */
    public int getNpcState()
    {
        for (int index = 0; index < npcs.length; ++index) {
            if (npcs[index].isActive()) {
                return npcs[index].getStateCode();
            }
        }
        return -1;
    }

    /**
     * Spawns the NPCs stored for one saved map group. Each entry of npcSeeds[mapId] other than -1
     * is a record number into enemyRecords, which holds 8 values per NPC; record 3, for example,
     * reads enemyRecords[24] to [31]. enemyRecordId is set before each spawn because spawnEnemy
     * stamps it into the new NPC.
     */
    public static final void loadGroupEnemies(int mapId)
    {
        int element = 0;
        while (element < GameScreen.npcSeeds[mapId].length) {
            if (GameScreen.npcSeeds[mapId][element] != -1) {
                GameScreen.enemyRecordId = GameScreen.npcSeeds[mapId][element];
                byte recordId = GameScreen.npcSeeds[mapId][element];
                int base = recordId * 8;
                spawnEnemy(GameScreen.enemyRecords[base], GameScreen.enemyRecords[base + 1], GameScreen.enemyRecords[base + 2],
                        GameScreen.enemyRecords[base + 3], GameScreen.enemyRecords[base + 4], GameScreen.enemyRecords[base + 5],
                        GameScreen.enemyRecords[base + 6], GameScreen.enemyRecords[base + 7]);
            }
            ++element;
        }
    }

    /**
     * Same pattern for triggers, 6 values per record, so record 2 reads triggerRecords[12] to
     * [17]. The trigger's state comes from triggerValues at the same [mapId][element], which
     * restores a saved state where loadAllTriggers passes a default of 1.
     */
    public static final void loadGroupTriggers(int mapId)
    {
        int element = 0;
        while (element < GameScreen.triggerStates[mapId].length) {
            if (GameScreen.triggerStates[mapId][element] != -1) {
                GameScreen.triggerRecordId = GameScreen.triggerStates[mapId][element];
                byte recordId = GameScreen.triggerStates[mapId][element];
                int base = recordId * 6;
                spawnTrigger(GameScreen.triggerRecords[base], GameScreen.triggerRecords[base + 1], GameScreen.triggerRecords[base + 2],
                        GameScreen.triggerRecords[base + 3], GameScreen.triggerRecords[base + 4], GameScreen.triggerRecords[base + 5],
                        GameScreen.triggerValues[mapId][element]);
            }
            ++element;
        }
    }

    /**
     * Same pattern for collectibles, 5 values per record, so record 4 reads collectibleRecords[20]
     * to [24].
     */
    public static final void loadGroupCollectibles(int mapId)
    {
        int element = 0;
        while (element < GameScreen.projectileStates[mapId].length) {
            if (GameScreen.projectileStates[mapId][element] != -1) {
                GameScreen.collectibleRecordId = GameScreen.projectileStates[mapId][element];
                byte recordId = GameScreen.projectileStates[mapId][element];
                int base = recordId * 5;
                spawnCollectible(GameScreen.collectibleRecords[base], GameScreen.collectibleRecords[base + 1],
                        GameScreen.collectibleRecords[base + 2], GameScreen.collectibleRecords[base + 3],
                        GameScreen.collectibleRecords[base + 4]);
            }
            ++element;
        }
    }

    /**
     * Same pattern for monsters stored in enemyStates, 4 values per record (type, x, y, group), so
     * record 1 reads monsterRecords[4] to [7].
     */
    private void loadGroupMonsters(int mapId)
    {
        int i = 0;
        while (i < GameScreen.enemyStates[mapId].length) {
            if (GameScreen.enemyStates[mapId][i] != -1) {
                GameScreen.monsterRecordId = GameScreen.enemyStates[mapId][i];
                byte recordId = GameScreen.enemyStates[mapId][i];
                int offset = recordId * 4;
                if (GameScreen.monsterRecords[offset] != 11) {
                    spawnMonster(GameScreen.monsterRecords[offset], GameScreen.monsterRecords[offset + 1],
                            GameScreen.monsterRecords[offset + 2], GameScreen.monsterRecords[offset + 3]);
                } else if (GameScreen.monsterRecords[offset] == 11 && !Monster.uniqueSpawned) {
                    // type 11 is only placed while it has not been spawned yet
                    spawnMonster(GameScreen.monsterRecords[offset], GameScreen.monsterRecords[offset + 1],
                            GameScreen.monsterRecords[offset + 2], GameScreen.monsterRecords[offset + 3]);
                    Monster.uniqueSpawned = true;
                }
            }
            ++i;
        }
    }

    /**
     * Each entry of monsterStates[mapId] other than -1 is a record number into
     * extraMonsterRecords, 3 values per record, so record 5 reads offsets 15 to 17.
     */
    public static final void loadGroupExtraMonsters(int mapId)
    {
        int i = 0;
        while (i < GameScreen.monsterStates[mapId].length) {
            if (GameScreen.monsterStates[mapId][i] != -1) {
                GameScreen.extraMonsterRecordId = GameScreen.monsterStates[mapId][i];
                byte recordId = GameScreen.monsterStates[mapId][i];
                int offset = recordId * 3;
                // Extra monsters share the monster pool; their stored type is shifted up by 13
                // before spawning. Their records (type, x, y) carry no group, so -1 is passed.
                spawnExtraMonster(GameScreen.extraMonsterRecords[offset] + 13, GameScreen.extraMonsterRecords[offset + 1],
                        GameScreen.extraMonsterRecords[offset + 2], -1);
            }
            ++i;
        }
    }

    /**
     * Spawns one NPC per 8-value record in enemyRecords, in order, and sets enemyRecordId to the
     * record number before each spawn. The loop counter is the static byte spawnIndex, so these
     * tables must hold fewer than 128 records. Records beyond the 10 NPC slots are dropped by
     * spawnEnemy.
     */
    private static final void loadAllEnemies()
    {
        spawnIndex = 0;
        while (spawnIndex < GameScreen.enemyRecords.length / 8) {
            GameScreen.enemyRecordId = spawnIndex;
            int base = spawnIndex * 8;
            spawnEnemy(GameScreen.enemyRecords[base], GameScreen.enemyRecords[base + 1], GameScreen.enemyRecords[base + 2],
                    GameScreen.enemyRecords[base + 3], GameScreen.enemyRecords[base + 4], GameScreen.enemyRecords[base + 5],
                    GameScreen.enemyRecords[base + 6], GameScreen.enemyRecords[base + 7]);
            ++spawnIndex;
        }
    }

    /**
     * Runs for every level after the grouped or full load, so fixed triggers take whichever
     * trigger slots are still free. No record id is set for them.
     */
    private static final void loadFixedTriggers()
    {
        spawnIndex = 0;
        while (spawnIndex < GameScreen.fixedTriggerRecords.length / 9) {
            // Fixed trigger records are 9 values wide. The first value is narrowed to a byte for
            // the target map.
            int base = spawnIndex * 9;
            spawnFixedTrigger((byte) GameScreen.fixedTriggerRecords[base], GameScreen.fixedTriggerRecords[base + 1],
                    GameScreen.fixedTriggerRecords[base + 2], GameScreen.fixedTriggerRecords[base + 3],
                    GameScreen.fixedTriggerRecords[base + 4], GameScreen.fixedTriggerRecords[base + 5],
                    GameScreen.fixedTriggerRecords[base + 6], GameScreen.fixedTriggerRecords[base + 7],
                    GameScreen.fixedTriggerRecords[base + 8]);
            ++spawnIndex;
        }
    }

    /**
     * Spawns every 5-value collectible record in order, setting collectibleRecordId before each
     * spawn.
     */
    private static final void loadAllCollectibles()
    {
        spawnIndex = 0;
        while (spawnIndex < GameScreen.collectibleRecords.length / 5) {
            GameScreen.collectibleRecordId = spawnIndex;
            int base = spawnIndex * 5;
            spawnCollectible(GameScreen.collectibleRecords[base], GameScreen.collectibleRecords[base + 1],
                    GameScreen.collectibleRecords[base + 2], GameScreen.collectibleRecords[base + 3],
                    GameScreen.collectibleRecords[base + 4]);
            ++spawnIndex;
        }
    }

    /**
     * Spawns every 6-value trigger record with state 1, setting triggerRecordId before each spawn.
     */
    private static final void loadAllTriggers()
    {
        spawnIndex = 0;
        while (spawnIndex < GameScreen.triggerRecords.length / 6) {
            GameScreen.triggerRecordId = spawnIndex;
            int base = spawnIndex * 6;
            spawnTrigger(GameScreen.triggerRecords[base], GameScreen.triggerRecords[base + 1], GameScreen.triggerRecords[base + 2],
                    GameScreen.triggerRecords[base + 3], GameScreen.triggerRecords[base + 4], GameScreen.triggerRecords[base + 5], 1);
            ++spawnIndex;
        }
    }

    /**
     * Spawns every 4-value monster record. Unlike loadGroupMonsters, type 11 is not checked
     * against uniqueSpawned here.
     */
    private static final void loadAllMonsters()
    {
        spawnIndex = 0;
        while (spawnIndex < GameScreen.monsterRecords.length / 4) {
            GameScreen.monsterRecordId = spawnIndex;
            int base = spawnIndex * 4;
            spawnMonster(GameScreen.monsterRecords[base], GameScreen.monsterRecords[base + 1],
                    GameScreen.monsterRecords[base + 2], GameScreen.monsterRecords[base + 3]);
            ++spawnIndex;
        }
    }

    /**
     * Spawns every 3-value extra-monster record with its type shifted up by 13 and no group (-1),
     * setting extraMonsterRecordId before each spawn.
     */
    private static final void loadAllExtraMonsters()
    {
        spawnIndex = 0;
        while (spawnIndex < GameScreen.extraMonsterRecords.length / 3) {
            GameScreen.extraMonsterRecordId = spawnIndex;
            int base = spawnIndex * 3;
            spawnExtraMonster(GameScreen.extraMonsterRecords[base] + 13, GameScreen.extraMonsterRecords[base + 1],
                    GameScreen.extraMonsterRecords[base + 2], -1);
            ++spawnIndex;
        }
    }

    /**
     * Initialises the first inactive NPC slot, narrowing the record values to bytes where
     * Enemy.init takes them, and stamps in the current GameScreen.enemyRecordId. The slot index is
     * passed as the first argument. When all 10 slots are busy the spawn is silently dropped.
     */
    public static void spawnEnemy(int type, int target, int startX, int startY, int mode,
            int dir, int patrolRow, int cooldown)
    {
        for (byte index = 0; index < npcs.length; ++index) {
            if (!npcs[index].isActive()) {
                npcs[index].init(index, (byte) type, (byte) target, startX, startY, (byte) mode,
                        dir, (byte) patrolRow, cooldown, GameScreen.enemyRecordId);
                return;
            }
        }
    }

    /**
     * Fills the first disabled slot of the 38 triggers, stamping in GameScreen.triggerRecordId;
     * nothing happens when all are in use.
     */
    public static void spawnTrigger(int kind, int x, int y, int width, int height, int pathIndex, int state)
    {
        for (byte index = 0; index < triggers.length; ++index) {
            if (!triggers[index].isEnabled()) {
                triggers[index].init(index, kind, x, y, width, height, GameScreen.triggerRecordId, pathIndex, state);
                return;
            }
        }
    }

    /**
     * Fills the first slot of the 30 monsters that is not alive, stamping in
     * GameScreen.monsterRecordId. spawnExtraMonster differs only in stamping extraMonsterRecordId.
     */
    public static void spawnMonster(int monsterType, int x, int y, int groupId)
    {
        for (byte index = 0; index < monsters.length; ++index) {
            if (!monsters[index].isAlive()) {
                monsters[index].init(index, monsterType, x, y, GameScreen.monsterRecordId, groupId);
                return;
            }
        }
    }

    /**
     * Same slot search as spawnMonster, but the record id comes from
     * GameScreen.extraMonsterRecordId.
     */
    public static void spawnExtraMonster(int monsterType, int x, int y, int groupId)
    {
        for (byte index = 0; index < monsters.length; ++index) {
            if (!monsters[index].isAlive()) {
                monsters[index].init(index, monsterType, x, y, GameScreen.extraMonsterRecordId, groupId);
                return;
            }
        }
    }

    /**
     * Fills the first disabled trigger slot through initFixed with an exit position (exitX, exitY)
     * and the target map. Fixed triggers share the 38-slot pool with ordinary ones.
     */
    public static void spawnFixedTrigger(byte targetMap, int x, int y, int width, int height,
                                         int exitX, int exitY, int variant, int kind)
    {
        for (byte index = 0; index < triggers.length; ++index) {
            if (!triggers[index].isEnabled()) {
                triggers[index].initFixed(index, targetMap, x, y, width, height, exitX, exitY,
                        variant, kind);
                return;
            }
        }
    }

    /**
     * Fills the first collectible slot that is not present, stamping in
     * GameScreen.collectibleRecordId. It is used both for record loading and for the fixed spawns
     * in spawnLevelExtras and handleMissionComplete.
     */
    public static void spawnCollectible(int actionId, int type, int x, int y, int radius)
    {
        for (byte index = 0; index < projectiles.length; ++index) {
            if (!projectiles[index].isPresent()) {
                projectiles[index].setup(actionId, type, x, y, radius, GameScreen.collectibleRecordId);
                return;
            }
        }
    }

    /**
     * Starts an effect in the first idle effect slot. effectType indexes GameScreen.slotPairs: its
     * first value picks the animation set and its second is passed as the last reset argument.
     * Returns false, spawning nothing, when all 10 slots are busy.
     */
    public boolean spawnEffect(int startFrame, int effectType, int spawnX, int spawnY)
    {
        for (int index = 0; index < effects.length; ++index) {
            if (!effects[index].isActive()) {
                effects[index].reset(this, startFrame, spawnX, spawnY, GameScreen.slotPairs[effectType][0],
                        GameScreen.randomFlags, GameScreen.animations[GameScreen.slotPairs[effectType][0]],
                        GameScreen.slotPairs[effectType][1]);
                return true;
            }
        }
        return false;
    }

    /**
     * Per-frame gauge logic tied to hero.stateIndex 5. Outside that state barWidthA creeps back up
     * toward 38; in it, it creeps down, and at 0 the hero is given command 0 and cartoonFrameA
     * restarts. In that state both cartoon frame counters also advance and wrap at the lengths of
     * the two animations[8] sequences that drawCartoons indexes.
     */
    public void updateCursorFrame()
    {
        if (hero.stateIndex != 5) {
            if (barWidthA != 38) {
                if (GameScreen.random(20) == 0) {
                    ++barWidthA;
                }
            } else {
                barWidthA = 38;
            }
        } else {
            if (GameScreen.random(20) == 0) {
                --barWidthA;
            }
            if (barWidthA == 0) {
                hero.executeCommand(0);
                cartoonFrameA = 0;
            }
            ++cartoonFrameA;
            if (cartoonFrameA > GameScreen.animations[8][0].length - 1) {
                cartoonFrameA = 0;
            }
            ++cartoonFrameB;
            if (cartoonFrameB > GameScreen.animations[8][1].length - 1) {
                cartoonFrameB = 0;
            }
        }
    }

    /**
     * Draws both animations[8] layers at cameraX plus half the screen width and cameraY plus the
     * screen height, then a fixed white line frame and the gauge box. The bar inside is barWidthA
     * pixels wide, up to 38 inside a 39-pixel frame.
     */
    public void drawCartoons(Graphics g)
    {
        gameData.paintActor(g, GameScreen.animations[8][0][cartoonFrameA], cameraX + GameScreen.screenWidth / 2,
                cameraY + GameScreen.screenHeight, 8);
        gameData.paintActor(g, GameScreen.animations[8][1][cartoonFrameB], cameraX + GameScreen.screenWidth / 2,
                cameraY + GameScreen.screenHeight, 8);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xffffff);
        g.drawLine(18, 77, 18, 90);
        g.drawLine(18, 90, 35, 90);
        g.drawLine(35, 90, 35, 128);
        g.drawLine(23, 128, 35, 128);
        for (int frameIndex = 0; frameIndex < 2; ++frameIndex) {
            g.setColor(0xffffff);
            g.drawLine(99, 177 + frameIndex * 8, 138, 177 + frameIndex * 8);
            g.drawLine(98 + frameIndex * 41, 178, 98 + frameIndex * 41, 184);
        }
        g.setColor(0xf49aa1);
        g.drawRect(99, 178, 39, 6);
        g.setColor(gaugeColors[GameScreen.random(6)]);
        g.fillRect(100, 179, barWidthA, 5);
    }

    /**
     * Scales a map-pixel position to minimap pixels at 1:10 with truncation, so (125, 47) becomes
     * (12, 4). Each call allocates a new array.
     */
    static final int[] ObjectsToMapPoints(int px, int py)
    {
        int[] points = new int[2];
        points[0] = px / 10;
        points[1] = py / 10;
        return points;
    }

    /**
     * Draws the minimap at 1/10 scale, 10 pixels from the left and 20 pixels above the bottom
     * edge; a 320-pixel screen and a 480-pixel map put its top at 320 - 20 - 48 = 252. Over a
     * black area it outlines the view in white and marks the hero, active NPCs, enabled exit
     * triggers (cartoonIndex 99 or 100) and collectibles of nonzero type in state 1.
     */
    static final void drawMinimap(Graphics g)
    {
        int mappedX = 10;
        int mappedY = GameScreen.screenHeight - 20 - GameScreen.mapHeight / 10;
        g.setColor(0);
        g.fillRect(mappedX, mappedY, GameScreen.mapWidth / 10, GameScreen.mapHeight / 10);
        g.setColor(0xffffff);
        g.drawRect(mappedX + cameraX / 10, mappedY + cameraY / 10, GameScreen.screenWidth / 10, GameScreen.screenHeight / 10);
        if (hero.isActive()) {
            g.setColor(0xfff000);
            int[] mappedPos = ObjectsToMapPoints(hero.x, hero.y);
            g.fillRect(mappedX + mappedPos[0] - 1, mappedY + mappedPos[1] - 1, 2, 2);
        }
        for (int index = 0; index < npcs.length; ++index) {
            if (npcs[index].isActive()) {
                g.setColor(0xff0000);
                int[] mappedPos = ObjectsToMapPoints(npcs[index].x, npcs[index].y);
                g.fillRect(mappedX + mappedPos[0] - 1, mappedY + mappedPos[1] - 1, 2, 2);
            }
        }
        for (int index = 0; index < triggers.length; ++index) {
            if (!triggers[index].isEnabled() || (triggers[index].cartoonIndex != 99 && triggers[index].cartoonIndex != 100)) {
                continue;
            }
            g.setColor(0xfff000);
            int[] mappedPos = ObjectsToMapPoints(triggers[index].x, triggers[index].y);
            int mappedWidth = triggers[index].width / 10;
            int mappedHeight = triggers[index].height / 10;
            // The exit block is centred on the trigger's x and extends upward from its y, so a 40
            // by 30 trigger becomes a 4 by 3 block.
            g.fillRect(mappedX + mappedPos[0] - (mappedWidth >> 1), mappedY + mappedPos[1] - mappedHeight, mappedWidth, mappedHeight);
        }
        for (int index = 0; index < projectiles.length; ++index) {
            if (projectiles[index].getType() != 0 && projectiles[index].state == 1 && projectiles[index].isPresent()) {
                g.setColor(0x00ff00);
                int[] mappedPos = ObjectsToMapPoints(projectiles[index].x, projectiles[index].y);
                // Size and offset are random each frame (0 to 7 pixels), which makes collectible
                // marks shimmer.
                g.drawRect(mappedX + mappedPos[0] - GameScreen.random(8) / 2, mappedY + mappedPos[1] - GameScreen.random(8) / 2,
                        GameScreen.random(8), GameScreen.random(8));
            }
        }
    }

    /**
     * Animates the dialog box height. While dialogOpening is set, timer grows by 5 a frame up to
     * BAR_TIME. Once advanceDialog clears the flag, timer shrinks by 5, and at 0 the dialog ends:
     * play resumes in mode 0, dialogIndex goes back to -1, and dialogOpening is set again for the
     * next dialog.
     */
    static void updateDialogBox()
    {
        if (dialogOpening) {
            timer += 5;
            if (timer >= BAR_TIME) {
                timer = BAR_TIME;
            }
        } else {
            timer -= 5;
            if (timer <= 0) {
                timer = 0;
                setGameMode(0);
                dialogOpening = true;
                dialogIndex = -1;
                dialogSequence = null;
            }
        }
    }

    /**
     * Clears the paging state so the next drawDialogText call wraps its text from scratch, and
     * gives GameScreen a fresh 80-entry wrappedLines buffer before asking for garbage collection.
     */
    static void resetDialog()
    {
        dialogLines = null;
        dialogLinesPerPage = 0;
        dialogPage = 0;
        dialogCurrentLine = 0;
        dialogLineCount = -1;
        dialogCharIndex = 0;
        dialogPageEnd = false;
        GameScreen.lineCount = 0;
        GameScreen.wrappedLines = null;
        GameScreen.wrappedLines = new String[80];
        System.gc();
    }

    /**
     * Handles a confirm press during a dialog, and also serves the stage-info page. While the page
     * is still typing out, it jumps to the page's last line, or to the text's last line if the
     * text ends sooner, and snaps the box to full height. With 7 lines and 3 per page on page 1,
     * the target is min(7 - 1, 2 * 3 - 1) = 5. Once the page is complete it turns the page.
     */
    static void advanceDialog()
    {
        if (dialogOpening) {
            timer = BAR_TIME;
            if (!dialogPageEnd) {
                if (dialogLineCount <= dialogLinesPerPage * (dialogPage + 1)) {
                    dialogCurrentLine = dialogLineCount - 1;
                } else {
                    dialogCurrentLine = (dialogPage + 1) * dialogLinesPerPage - 1;
                }
                dialogCharIndex = dialogLines[dialogCurrentLine].length();
                return;
            }
            if (dialogLineCount != -1 && dialogPage < dialogLineCount / dialogLinesPerPage) {
                dialogPage++;
                dialogPageEnd = false;
            }
            // At the text's last line, the dialog moves to the next dialogSequence entry, or after
            // the last entry starts closing; either way the wrapped text is discarded.
            if (dialogCurrentLine == dialogLineCount - 1) {
                if (dialogIndex < dialogSequence.length - 1) {
                    dialogIndex++;
                } else {
                    dialogOpening = false;
                }
                resetDialog();
            }
        } else {
            // While the box is closing, a press drops timer to 0 so the next updateDialogBox ends
            // the dialog.
            timer = 0;
        }
    }

    /**
     * Copies the chosen list of dialog string ids into its own array and starts at the first
     * entry. A dialogIndex other than -1 is what moves play into dialog mode.
     */
    private static final void loadDialogSequence(int pageIndex)
    {
        dialogSequence = new int[GameScreen.dialogSequences[pageIndex].length];
        System.arraycopy(GameScreen.dialogSequences[pageIndex], 0, dialogSequence, 0, dialogSequence.length);
        dialogIndex = 0;
    }

    /**
     * True when no dialog is running.
     */
    public static final boolean isDialogDone()
    {
        if (dialogIndex == -1) {
            return true;
        }
        return false;
    }

    /**
     * Four overlapping grey rectangles, each one pixel lower and two pixels shorter than the last,
     * give the box a shaded top edge. The height follows timer: 22 pixels when closed and 72 at
     * BAR_TIME.
     */
    private static void drawDialogFrame(Graphics g)
    {
        g.setColor(0xd0d0d0);
        g.fillRect(15, 91, GameScreen.screenWidth - 30, timer + 6 + 16);
        g.setColor(0xc0c0c0);
        g.fillRect(15, 92, GameScreen.screenWidth - 30, timer + 4 + 16);
        g.setColor(0xb0b0b0);
        g.fillRect(15, 93, GameScreen.screenWidth - 30, timer + 2 + 16);
        g.setColor(0xa0a0a0);
        g.fillRect(15, 94, GameScreen.screenWidth - 30, timer + 16);
    }

    /**
     * Draws the current dialogSequence entry while the box is opening or open, up to 3 lines per
     * page in a box 40 pixels narrower than the screen. Any exception raised while drawing is
     * printed and swallowed so the rest of the frame still draws.
     */
    private static final void drawDialog(Graphics g)
    {
        drawDialogFrame(g);
        try {
            if (dialogOpening) {
                String monologue = GameScreen.dialogStrings[dialogSequence[dialogIndex]];
                // the first character selects the speaker's color
                int colorRecord = monologue.charAt(0) - '0';
                // The remaining characters after the colour digit are the text shown.
                String str = monologue.substring(1, monologue.length());
                drawDialogText(g, str, 20, 95, 3, GameScreen.screenWidth - 40, 0, 0, GameScreen.dialogColors[colorRecord]);
            }
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("dialog draw  err----").append(e1).toString());
        }
    }

    /**
     * Typewriter text renderer shared by dialogs, help, stage info, loading tips, the
     * level-complete text and the ending. The first call after resetDialog wraps text into
     * dialogLines at lineWidth; later calls ignore the text argument and reuse the cached lines,
     * so callers must call resetDialog before showing different text. Each call draws the page's
     * earlier lines in full and the current line up to dialogCharIndex, each with a black shadow
     * one pixel down and right.
     */
    private static final void drawDialogText(Graphics g, String text, int x, int y, int totalLinesPerPage, int lineWidth,
                                             int lineSpacing, int revealMode, int color)
    {
        dialogLinesPerPage = totalLinesPerPage;
        if (dialogLines == null) {
            dialogLines = GameScreen.splitText(text, dialogFont, lineWidth);
            dialogLineCount = GameScreen.lineCount;
        }
        // revealMode 0 types one more character per call, 1 completes the current line, and 2
        // shows the whole current page at once.
        if (revealMode == 1) {
            dialogCharIndex = dialogLines[dialogCurrentLine].length();
        } else if (revealMode == 2) {
            dialogCurrentLine = dialogLinesPerPage - 1 + dialogPage * dialogLinesPerPage;
            if (dialogCurrentLine >= dialogLineCount) {
                dialogCurrentLine = dialogLineCount - 1;
                dialogCharIndex = dialogLines[dialogCurrentLine].length();
            } else {
                dialogCharIndex = dialogLines[dialogCurrentLine].length();
            }
        }
        if (dialogCharIndex >= dialogLines[dialogCurrentLine].length()) {
            if (dialogCurrentLine < dialogLinesPerPage - 1 + dialogPage * dialogLinesPerPage) {
                ++dialogCurrentLine;
                dialogCharIndex = 0;
            } else {
                dialogPageEnd = true;
            }
            // Running past the text's last line clamps back to it and also ends the page, which is
            // how a short final page finishes.
            if (dialogCurrentLine >= dialogLineCount) {
                dialogCurrentLine = dialogLineCount - 1;
                dialogCharIndex = dialogLines[dialogCurrentLine].length();
                dialogPageEnd = true;
            }
        } else {
            ++dialogCharIndex;
        }
        String str = dialogLines[dialogCurrentLine].substring(0, dialogCharIndex);
        // row is the current line's position within its page, and the loop draws the rows above it
        // complete from the page's first line.
        int row = dialogCurrentLine % dialogLinesPerPage;
        for (int lineIndex = 0; lineIndex < row; ++lineIndex) {
            g.setColor(0);
            g.drawString(dialogLines[lineIndex + dialogPage * dialogLinesPerPage], x + 1,
                    y + lineIndex * (dialogFont.getHeight() + lineSpacing) + 1, 20);
            g.setColor(color);
            g.drawString(dialogLines[lineIndex + dialogPage * dialogLinesPerPage], x,
                    y + lineIndex * (dialogFont.getHeight() + lineSpacing), 20);
        }
        g.setColor(0);
        g.drawString(str, x + 1, y + row * (dialogFont.getHeight() + lineSpacing) + 1, 20);
        g.setColor(color);
        g.drawString(str, x, y + row * (dialogFont.getHeight() + lineSpacing), 20);
    }

    /**
     * Black screen with uiTexts[8] centred near the top and uiTexts[9] and [10] in the bottom
     * corners. The anchors are Graphics flags: 17 is HCENTER|TOP, 36 BOTTOM|LEFT and 40
     * BOTTOM|RIGHT.
     */
    private void drawTitle(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xffffff);
        g.drawString(GameScreen.uiTexts[8], GameScreen.screenWidth >> 1, 30, 17);
        g.drawString(GameScreen.uiTexts[9], 3, GameScreen.screenHeight - 3, 36);
        g.drawString(GameScreen.uiTexts[10], GameScreen.screenWidth - 3, GameScreen.screenHeight - 3, 40);
    }

    /**
     * Puts the camera and GameScreen's stored previous camera back at the origin and clears
     * mapDirty, ready for a new map.
     */
    public void resetFlags()
    {
        cameraX = 0;
        cameraY = 0;
        GameScreen.prevCameraX = 0;
        GameScreen.prevCameraY = 0;
        GameScreen.mapDirty = false;
    }

    /**
     * Loads everything for map levelIndexA from GameScreen in a fixed order (map, NPCs, items,
     * triggers, animations, monsters) and then builds the level state. The screen-sized ground
     * buffer is created only on the first call and reused after that.
     */
    public void startGameLoop()
    {
        if (GameScreen.groundBuffer == null) {
            GameScreen.groundBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        }
        GameScreen.loadLevelMap(levelIndexA);
        gameData.readEnemyData(levelIndexA);
        gameData.loadLevelItems(levelIndexA);
        gameData.loadLevelTriggers(levelIndexA);
        gameData.loadLevelAnimations(levelIndexA);
        gameData.loadLevelMonsters(levelIndexA);
        initLevelState(levelIndexA);
    }

    /**
     * 初始化地图缓冲区
     */
    public void setupMapBuffers()
    {
        // Sizes the tile grids to the map using GameScreen.mapWidth and mapHeight as they stand
        // when called, with 16-pixel tiles. A 320 by 480 map gives 20 by 30 tiles and flat arrays
        // of 20 * 30 + 2 = 602 entries; the two-dimensional tables get one spare column and row.
        // walkability is indexed [col][row].
        GameScreen.tileCols = GameScreen.mapWidth >> 4;
        GameScreen.tileRows = GameScreen.mapHeight >> 4;
        GameScreen.tileSize = 16;
        GameScreen.walkability = new byte[GameScreen.tileCols][GameScreen.tileRows];
        GameScreen.heap = new int[GameScreen.tileCols * GameScreen.tileRows + 2];
        GameScreen.visitStamp = new int[GameScreen.tileCols + 1][GameScreen.tileRows + 1];
        GameScreen.heapX = new int[GameScreen.tileCols * GameScreen.tileRows + 2];
        GameScreen.heapY = new int[GameScreen.tileCols * GameScreen.tileRows + 2];
        GameScreen.cameFromX = new int[GameScreen.tileCols + 1][GameScreen.tileRows + 1];
        GameScreen.cameFromY = new int[GameScreen.tileCols + 1][GameScreen.tileRows + 1];
        GameScreen.fScore = new int[GameScreen.tileCols * GameScreen.tileRows + 2];
        GameScreen.gCost = new int[GameScreen.tileCols + 1][GameScreen.tileRows + 1];
        GameScreen.heuristic = new int[GameScreen.tileCols * GameScreen.tileRows + 2];
    }
    /**
     * 默认填充可走
     */
    public void fillWalkability()
    {
        // Rebuilds the walkability grid from the tile map, reading gameData.getTile(col, row) for
        // each cell. Later steps such as markSolids add blocked cells on top.
        for (int row = 0; row < GameScreen.tileRows; ++row) {
            for (int col = 0; col < GameScreen.tileCols; ++col) {
                GameScreen.currentTile = Math.abs(gameData.getTile(col, row));
                // A cell ends at 0 when its tile equals any walkableTiles entry, and 1 otherwise.
                // Math.abs folds negative tile ids onto positive ones first. With an empty
                // walkableTiles, the cell keeps its previous value.
                for (int index = 0; index < GameScreen.walkableTiles.length; ++index) {
                    if (GameScreen.currentTile == GameScreen.walkableTiles[index]) {
                        GameScreen.walkability[col][row] = 0;
                        break;
                    }
                    if (GameScreen.currentTile != GameScreen.walkableTiles[index]) {
                        GameScreen.walkability[col][row] = 1;
                    }
                }
            }
        }
    }

    /**
     * Marks the cells under each alive monster as blocked (1), except for monster types 1, 2, 3,
     * 4, 5 and 7. The box is centred on x minus the type's footOffsetX, ends at y minus costByType
     * and is width by height pixels. A foot at x 100 with width 40 covers columns (80 >> 4) = 5 up
     * to but not including (120 >> 4) = 7. Negative edges clamp to 0, and any out-of-range index
     * ends the whole pass through the catch.
     */
    public void markSolids()
    {
        try {
            for (int index = 0; index < monsters.length; ++index) {
                if (monsters[index].isAlive()) {
                    int monsterType = monsters[index].cartoonIndex;
                    int footX = monsters[index].x - Monster.footOffsetX[monsterType];
                    int footY = monsters[index].y - Monster.costByType[monsterType];
                    int width = monsters[index].width;
                    int height = monsters[index].height;
                    int col1 = footX - width / 2 >> 4;
                    int col2 = footX + width / 2 >> 4;
                    int row1 = footY - height >> 4;
                    int row2 = footY >> 4;
                    if (col1 < 0) {
                        col1 = 0;
                    }
                    if (row1 < 0) {
                        row1 = 0;
                    }
                    if (monsterType != 2 && monsterType != 5 && monsterType != 1 && monsterType != 4 && monsterType != 3
                            && monsterType != 7) {
                        for (int col = col1; col < col2; ++col) {
                            for (int rowIndex = row1; rowIndex <= row2; ++rowIndex) {
                                GameScreen.walkability[col][rowIndex] = 1;
                            }
                        }
                        // When the box fits inside one column the loop above marks nothing, so
                        // this marks that single column.
                        if (col1 == col2) {
                            for (int rowIndex = row1; rowIndex <= row2; ++rowIndex) {
                                GameScreen.walkability[col1][rowIndex] = 1;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("unRemoraWalk err-----").append(e).toString());
        }
    }

    /**
     * Reverse of markSolids for one monster type: clears to 0 the cells under every monster whose
     * cartoonIndex equals monsterType, alive or not, using getYOffset instead of the per-type
     * tables. There is no catch here, so an index outside the grid throws to the caller.
     */
    void markWalkable(int monsterType)
    {
        for (int i = 0; i < monsters.length; ++i) {
            if (monsters[i].cartoonIndex == monsterType) {
                int col1 = monsters[i].x - monsters[i].width / 2 >> 4;
                int col2 = monsters[i].x + monsters[i].width / 2 >> 4;
                int row1 = monsters[i].y - monsters[i].getYOffset() - monsters[i].height >> 4;
                int row2 = monsters[i].y - monsters[i].getYOffset() >> 4;
                if (col1 < 0) {
                    col1 = 0;
                }
                if (row1 < 0) {
                    row1 = 0;
                }
                for (int col = col1; col < col2; ++col) {
                    for (int rowIndex = row1; rowIndex <= row2; ++rowIndex) {
                        GameScreen.walkability[col][rowIndex] = 0;
                    }
                }
                if (col1 == col2) {
                    for (int rowIndex = row1; rowIndex <= row2; ++rowIndex) {
                        GameScreen.walkability[col1][rowIndex] = 0;
                    }
                }
            }
        }
    }

    /**
     * Runs only when no spawn point is set (both -1, as resetLevel leaves them) and levelIndexA is
     * one of the listed maps. The hero's facing and spawn point then come from heroStarts, which
     * holds three values per stage (facing, x, y); stage 2 reads entries 6, 7 and 8. Otherwise the
     * spawn point left by an exit trigger in findSprite is kept.
     */
    public void placeHero()
    {
        if (GameScreen.spawnX == -1 && GameScreen.spawnY == -1) {
            switch (levelIndexA) {
                case 0:
                case 13:
                case 21:
                case 33:
                case 45:
                case 53:
                    hero.direction = GameScreen.heroStarts[levelIndexB * 3];
                    GameScreen.spawnX = GameScreen.heroStarts[levelIndexB * 3 + 1];
                    GameScreen.spawnY = GameScreen.heroStarts[levelIndexB * 3 + 2];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the playable state of a loaded map. The order matters: the camera is reset, the level
     * data loaded, the grids sized and filled, and the hero placed at the spawn point before any
     * entity is spawned, so markSolids sees the monsters just placed. Any exception aborts the
     * remaining steps and is only printed, leaving the level partly set up.
     */
    private void initLevelState(int level)
    {
        try {
            resetFlags();
            gameData.loadLevel(levelIndexA);
            setupMapBuffers();
            fillWalkability();
            placeHero();
            hud.setCursorMode(2);
            hero.place((byte) 0, (byte) 0, (byte) 0, GameScreen.spawnX, GameScreen.spawnY, (byte) 2, hero.direction);
            // Map size in pixels comes from the tile array here, 16 pixels per tile, with rows
            // first: 30 rows of 20 tiles give a map 320 wide and 480 high.
            GameScreen.mapHeight = GameScreen.mapTiles.length * 16;
            GameScreen.mapWidth = GameScreen.mapTiles[0].length * 16;
            hud.updateCamera(true);
            boolean grouped = false;
            int idx = 0;
            // A level is grouped when its offset from the stage's first level is listed in
            // recordedItems. It then loads only that group's records; otherwise every record in
            // the tables is loaded.
            for (int index = 0; index < GameScreen.recordedItems.length; ++index) {
                if (levelIndexA - GameScreen.missionLevels[levelIndexB][0] == GameScreen.recordedItems[index]) {
                    idx = index;
                    grouped = true;
                    break;
                }
            }
            if (grouped) {
                loadGroupEnemies(GameScreen.recordedItems[idx]);
                loadGroupTriggers(GameScreen.recordedItems[idx]);
                loadGroupCollectibles(GameScreen.recordedItems[idx]);
                loadGroupMonsters(GameScreen.recordedItems[idx]);
            } else {
                loadAllEnemies();
                loadAllTriggers();
                loadAllCollectibles();
                loadAllMonsters();
            }
            // Fixed triggers load on both paths.
            loadFixedTriggers();
            // Runs after all monsters are spawned so their cells are blocked in the grid that
            // fillWalkability built.
            markSolids();
            spawnLevelExtras();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("init err----------").append(e).toString());
        }
    }

    /**
     * Adds collectibles that depend on progress when entering maps 20 and 44: one extra is placed
     * on map 20 when rescuedCount is 4, and one on map 44 when it is 2. The hint message is hidden
     * in every case.
     */
    void spawnLevelExtras()
    {
        if (levelIndexA == 20 && GameScreen.rescuedCount == 4) {
            spawnCollectible(29, 0, 216, 104, 56);
            messageVisible = false;
            return;
        }
        if (levelIndexA == 44 && GameScreen.rescuedCount == 2) {
            spawnCollectible(47, 0, 48, 224, 48);
        }
        messageVisible = false;
    }

    /**
     * Repaints the tiles under the view. The right and bottom tile indices are the camera's tile
     * plus one screen of tiles, clamped to the last column and row. With cameraX 100, a 240-pixel
     * screen and a 20-column map, 100 / 16 + 240 / 16 = 6 + 15 = 21, which clamps to 19. The
     * camera is stored as prevCameraX/Y before painting.
     */
    public static void updateVisibleTiles()
    {
        int right;
        if (cameraX / 16 + GameScreen.screenWidth / 16 >= GameScreen.mapTiles[0].length) {
            right = GameScreen.mapTiles[0].length - 1;
        } else {
            right = cameraX / 16 + GameScreen.screenWidth / 16;
        }
        int bottom;
        if (cameraY / 16 + GameScreen.screenHeight / 16 >= GameScreen.mapTiles.length) {
            bottom = GameScreen.mapTiles.length - 1;
        } else {
            bottom = cameraY / 16 + GameScreen.screenHeight / 16;
        }
        GameScreen.prevCameraX = cameraX;
        GameScreen.prevCameraY = cameraY;
        gameData.paintTiles(cameraX / 16, cameraY / 16, right, bottom);
    }

    /**
     * Gives each supported key its own bit: arrows 1 to 8, digits 0 to 9 (codes 48 to 57) 16 to
     * 8192, star 16384, pound 32768, then the right soft key, the left soft key and clear. Other
     * keys map to 0, so they never read as held.
     */
    int keyToBit(int keyCode)
    {
        switch (keyCode) {
        case KEY_UP_ARROW:
            return 1;
        case KEY_DOWN_ARROW:
            return 2;
        case KEY_LEFT_ARROW:
            return 4;
        case KEY_RIGHT_ARROW:
            return 8;
        case 48:
            return 16;
        case 49:
            return 32;
        case 50:
            return 64;
        case 51:
            return 128;
        case 52:
            return 256;
        case 53:
            return 512;
        case 54:
            return 1024;
        case 55:
            return 2048;
        case 56:
            return 4096;
        case 57:
            return 8192;
        case 42:
            return 16384;
        case 35:
            return 32768;
        case KEY_SOFT_RIGHT_ACTION:
            return 65536;
        case KEY_SOFT_LEFT_ACTION:
            return 131072;
        case KEY_CLEAR:
            return 262144;
        }
        return 0;
    }

    /**
     * Keys outside keyToBit give bit 0 and so always read as not held.
     */
    public boolean isKeyHeld(int keyCode)
    {
        if ((keyBits & keyToBit(keyCode)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Platform callback on the event thread. It only records the bit and forwards the code to
     * InputHandler; the game thread acts on keyBits in its next frame.
     */
    public void keyPressed(int keyCode)
    {
        keyBits |= keyToBit(keyCode);
        InputHandler.onKeyPressed(keyCode);
    }

    /**
     * Called by the platform on release and by game code to consume a press after acting on it.
     */
    public void keyReleased(int keyCode)
    {
        keyBits &= ~keyToBit(keyCode);
    }

    /**
     * Moves the cursor back by one unless it is already at boundary, where it stays.
     * incMenuSelection is the mirror, for lists that stop at their ends.
     */
    private static void decMenuSelection(int boundary)
    {
        menuSelection = menuSelection != boundary ? (menuSelection - 1) : menuSelection;
    }

    private static void incMenuSelection(int boundary)
    {
        menuSelection = menuSelection != boundary ? (menuSelection + 1) : menuSelection;
    }

    /**
     * Wrapping version: moving back from boundary jumps to replacement, so setMenuSelectionDec(0,
     * 4) takes row 0 to row 4. setMenuSelectionInc is the forward mirror.
     */
    public static void setMenuSelectionDec(int boundary, int replacement)
    {
        menuSelection = menuSelection != boundary ? (menuSelection - 1) : replacement;
    }

    public static void setMenuSelectionInc(int boundary, int replacement)
    {
        menuSelection = menuSelection != boundary ? (menuSelection + 1) : replacement;
    }

    /**
     * Switches the menu page after page-specific setup. Entering loading (2) picks loadingTipIndex
     * from gameData.nextRandom(9); entering stage select (8) restarts its animation counter and
     * calls GameScreen.freeImages. Code that writes screenState directly skips this setup.
     */
    public static void setMenuState(int state)
    {
        switch (state) {
        case 2:
            loadingTipIndex = gameData.nextRandom(9);
            break;
        case 8:
            menuAnimFrame = 0;
            GameScreen.freeImages();
            break;
        default:
            break;
        }
        screenState = state;
    }

    private final void updateMenuState()
    {
        switch (screenState) {
        // Main menu. Arrows work only once all 6 rows have flown in and while no choice is
        // animating (menuLocked). Selecting takes two steps: updateMenuActor locks the menu, plays
        // the figure's walk and jump, and then sets menuConfirmed; only then is the selection
        // acted on here.
        case 0:
            updateMenuActor();
            if (isKeyHeld(KEY_DOWN_ARROW) && menuRowCount == 6 && !menuLocked) {
                actorDirection = 4;
                menuDownPressed = true;
                incMenuSelection(5);
                keyReleased(KEY_DOWN_ARROW);
            } else if (isKeyHeld(KEY_UP_ARROW) && menuRowCount == 6 && !menuLocked) {
                actorDirection = 0;
                menuUpPressed = true;
                decMenuSelection(0);
                keyReleased(KEY_UP_ARROW);
            } else if (menuConfirmed) {
                menuConfirmed = false;
                menuLocked = false;
                // Rows: 0 new game (to stage select, newest unlocked stage preselected, timer set
                // from timeLimits), 1 continue, 2 settings, 3 help, 4 about, 5 exit.
                switch (menuSelection) {
                case 0:
                    GameScreen.missionImages[0] = null;
                    levelIndexA = 0;
                    heroTimer = timeLimits[levelIndexB];
                    setMenuState(8);
                    menuSelection = GameScreen.unlockedStage;
                    break;
                case 1:
                    GameScreen.missionImages[0] = null;
                    // A successful read goes straight to the loading page; otherwise the no-save
                    // page (1) is shown.
                    if (GameScreen.readGame(this)) {
                        PlayerUnit.firstInit = false;
                        GameScreen.saveLoaded = false;
                        setMenuState(2);
                        GameScreen.freeImages();
                        return;
                    }
                    setMenuState(1);
                    break;
                case 2:
                    menuSelection = 0;
                    setMenuState(6);
                    break;
                case 3:
                    menuSelection = 0;
                    setMenuState(5);
                    break;
                case 4:
                    menuSelection = 0;
                    setMenuState(4);
                    break;
                case 5:
                    StartGame.exitGame();
                    setMenuState(7);
                    break;
                default:
                    break;
                }
            }
            // Confirm keys are dropped every frame, used or not, so a press made while rows are
            // still flying in or while the menu is locked is lost.
            keyReleased(KEY_SOFT_RIGHT_ACTION);
            keyReleased(KEY_CLEAR);
            keyReleased(53);
            break;
        // No-save page: the left soft key reloads the menu images and returns to the main menu
        // with the figure back off screen.
        case 1:
            if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                GameScreen.loadMenuImages();
                setMenuState(0);
                actorX = -24;
                keyReleased(KEY_SOFT_LEFT_ACTION);
            }
            break;
        case 2:
            updateScroll();
            updateLoading();
            break;
        // Loading has finished, so play starts in gameMode 0 on screen 4. For maps above 12 every
        // levelCounters index is also passed to PlayerUnit.recordValue.
        case 3:
            setScreenMode(4);
            setGameMode(0);
            if (levelIndexA > 12) {
                for (int i = 0; i < GameScreen.levelCounters.length; ++i) {
                    PlayerUnit.recordValue(i);
                }
            }
            break;
        // About page: the left soft key leaves it, going to the pause menu on row 1 when opened
        // from gameMode 13 and to the main menu otherwise.
        case 4:
            if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                menuSelection = 0;
                pageCursor = 0;
                resetDialog();
                if (gameMode == 13) {
                    setGameMode(2);
                    menuSelection = 1;
                } else {
                    setMenuState(0);
                }
                actorX = -24;
                keyReleased(KEY_SOFT_LEFT_ACTION);
            }
            break;
        case 5:
            updateHelpScroll();
            break;
        // Menu settings page: up and down choose sound (0) or volume (1) without wrapping, and the
        // left soft key returns to the main menu on row 2. The up and down keys are not released
        // here.
        case 6:
            if (isKeyHeld(KEY_DOWN_ARROW)) {
                incMenuSelection(1);
            } else if (isKeyHeld(KEY_UP_ARROW)) {
                decMenuSelection(0);
            } else if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                setMenuState(0);
                actorX = -24;
                menuSelection = 2;
            }
            switch (menuSelection) {
            case 0:
                if (!isKeyHeld(53) && !isKeyHeld(KEY_CLEAR) && !isKeyHeld(KEY_SOFT_RIGHT_ACTION)) {
                    break;
                }
                // The 5, clear or right soft key flips sound and applies it at once; these keys
                // are released so one press flips once.
                GameScreen.soundOn = !GameScreen.soundOn;
                GameScreen.setSoundEnabled(GameScreen.soundOn);
                keyReleased(53);
                keyReleased(KEY_CLEAR);
                keyReleased(KEY_SOFT_RIGHT_ACTION);
                break;
            case 1:
                // Volume moves in steps of 10 and is clamped to 0 to 100, which drawSettings shows
                // as a bar of that many pixels.
                if (isKeyHeld(KEY_LEFT_ARROW)) {
                    GameScreen.volume -= 10;
                    if (GameScreen.volume <= 0) {
                        GameScreen.volume = 0;
                    }
                    GameScreen.setVolume(GameScreen.volume);
                    keyReleased(KEY_LEFT_ARROW);
                    break;
                }
                if (isKeyHeld(KEY_RIGHT_ARROW)) {
                    GameScreen.volume += 10;
                    if (GameScreen.volume >= 100) {
                        GameScreen.volume = 100;
                    }
                    GameScreen.setVolume(GameScreen.volume);
                    keyReleased(KEY_RIGHT_ARROW);
                }
                break;
            default:
                break;
            }
            break;
        case 8:
            updateStageSelect();
            break;
        case 10:
            updateStageInfo();
            break;
        default:
            break;
        }
    }
    /**
     * 震动
     */
    public static final void startShake(int amplitudeX, int amplitudeY, int duration)
    {
        // Starts a camera shake lasting duration frames and saves the camera so updateShake and
        // stopShake can restore it exactly. The amplitudes are added alternately, with their sign
        // flipped after each use.
        shakeDx = amplitudeX;
        shakeDy = amplitudeY;
        shakeTicks = duration;
        shakeActive = true;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }

    /**
     * Each frame uses one tick. Two ticks in three move the camera by shakeDx and flip its sign,
     * and the third does the same for y, so with shakeDx 3 the camera x goes +3 and then -3 back
     * around its start. When the ticks run out the saved camera is restored.
     */
    public static void updateShake()
    {
        if (shakeTicks > 0) {
            --shakeTicks;
            if (shakeTicks % 3 != 0) {
                cameraX += shakeDx;
                shakeDx = -shakeDx;
            } else {
                cameraY += shakeDy;
                shakeDy = -shakeDy;
            }
        } else {
            shakeActive = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
        }
    }

    /**
     * Ends a shake at once and puts the saved camera back.
     */
    public static void stopShake()
    {
        shakeActive = false;
        cameraX = savedCameraX;
        cameraY = savedCameraY;
    }

    /**
     * Takes one unit off the level time on frames where GameScreen.random(15) is 0.
     */
    static void tickLevelTime()
    {
        if (GameScreen.random(15) == 0) {
            --heroTimer;
        }
    }

    /**
     * Only stores the mode; unlike setMenuState it does no setup.
     */
    public static void setGameMode(int mode)
    {
        gameMode = mode;
    }

    /**
     * Per-frame game logic. Modes 0, 10 and 11 run the world: cursor handling and the hero update
     * while the hero is active, then NPCs, triggers, monsters and on-screen collectibles, then a
     * rebuild of the draw list, and finally overlays, shake, hint timer, death and level end.
     * debug records the last step reached so the catch can print where an exception happened; it
     * ends that frame's update but not the game.
     */
    private final void updateGameMode() {
        int debug = 0;
        switch (gameMode) {
            case 0:
            case 10:
            case 11:
                try {
                    if (gameMode == 0) {
                        tickLevelTime();
                        debug = 1;
                    }
                    if (hero.isActive()) {
                        hud.updateInput();
                        debug = 2;
                        if (hero.stateIndex == 4) {
                            debug = 20;
                            hud.updateTargeting();
                            debug = 21;
                        } else if (CursorController.scrolling) {
                            debug = 22;
                            hud.updateDrag();
                        } else {
                            debug = 23;
                            hud.followDirection();
                        }
                        debug = 24;
                        hero.update();
                        gameData.updateEffects();
                    }
                    debug = 3;
                    for (int index = 0; index < npcs.length; ++index) {
                        if (npcs[index].isActive()) {
                            npcs[index].tick();
                        }
                    }
                    for (int index = 0; index < triggers.length; ++index) {
                        if (triggers[index].isEnabled()) {
                            debug = 4;
                            triggers[index].animate();
                            debug = 5;
                        }
                    }
                    for (int index = 0; index < monsters.length; ++index) {
                        if (monsters[index].isAlive()) {
                            debug = 6;
                            monsters[index].step();
                            debug = 7;
                        }
                    }
                    debug = 8;
                    // Only collectibles that isOnScreen accepts are refreshed, so off-screen ones
                    // stay as they are.
                    for (int index = 0; index < projectiles.length; ++index) {
                        if (projectiles[index].isPresent()
                                && projectiles[index].isOnScreen(projectiles[index].x - cameraX, projectiles[index].y - cameraY)) {
                            projectiles[index].refresh();
                        }
                    }
                    debug = 9;
                    sortDrawList();
                    debug = 10;
                    // A dialog started during this frame, for example by a mission, freezes play
                    // from the next frame by switching to mode 1.
                    if (dialogIndex != -1) {
                        setGameMode(1);
                    }
                    debug = 11;
                    if (gameMode == 10) {
                        updateItemMenu();
                    }
                    debug = 12;
                    updateCursorFrame();
                    debug = 13;
                    updateFlyIcon();
                    gameData.updateLayers();
                    gameData.updateOverlays();
                    debug = 14;
                    if (shakeActive) {
                        updateShake();
                    }
                    if (messageVisible) {
                        --messageTimer;
                        if (messageTimer <= 0) {
                            messageTimer = 30;
                            messageVisible = false;
                        }
                    }
                    debug = 15;
                    // Death and level-end checks come last so they see this frame's results.
                    checkHeroDeath();
                    debug = 16;
                    checkLevelFinished();
                    debug = 17;
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("game state update error ,debug = ").append(debug)
                            .append(" ,ex = ").append(e).toString());
                }
                break;
            // During a dialog only the box animation and a running shake advance; the world stands
            // still.
            case 1:
                updateDialogBox();
                if (shakeActive) {
                    updateShake();
                }
                break;
            case 2:
                updateScroll();
                break;
            case 3:
                updateResult();
                break;
            case 4:
                updateEnding();
                break;
            case 5:
                updateScroll();
                break;
            case 6:
                updateScroll();
                break;
            // Mode 7 has no update of its own; the left soft key returns to the pause menu on row
            // 0.
            case 7:
                if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                    setGameMode(2);
                    menuSelection = 0;
                }
                break;
            case 8:
                updateScroll();
                break;
            case 12:
                updateLevelComplete();
                break;
            case 13:
                updateHelpScroll();
                break;
            default:
                break;
        }
    }

    /**
     * Slides the item column open or closed one row per frame. Opening stops at
     * PlayerUnit.itemCount rows and switches to phase 1, where the cursor label is drawn. Closing
     * counts down, and at 0 play resumes in mode 0. With itemCount 0 the count stays 0, so the
     * menu closes on its first update.
     */
    static void updateItemMenu() {
        if (itemMenuOpening) {
            itemRevealCount = itemRevealCount < PlayerUnit.itemCount ? itemRevealCount + 1 : PlayerUnit.itemCount;
        } else {
            itemRevealCount = itemRevealCount > 0 ? itemRevealCount - 1 : 0;
        }
        if (PlayerUnit.itemCount != 0 && itemRevealCount == PlayerUnit.itemCount) {
            itemMenuPhase = 1;
            return;
        }
        if (itemRevealCount == 0) {
            setGameMode(0);
        }
    }

    /**
     * Phase 0 draws itemRevealCount rows 13 pixels apart from itemMenuTop. Phase 1 draws rows 0
     * through itemCount inclusive, and under the itemCursor row a yellow leader line with the
     * item's name shadowed in black. Each row shows the item id stored in levelCounters, which
     * also indexes itemNames.
     */
    static void drawItemMenu(Graphics g) {
        switch (itemMenuPhase) {
            case 0:
                for (int n = 0; n < itemRevealCount; ++n) {
                    gameData.drawItemIcon(g, 5, itemMenuTop + n * 13, GameScreen.levelCounters[n]);
                }
                break;
            case 1:
                // The label sits 17 pixels right of and below its icon: for row 2 with itemMenuTop
                // 21 the underline runs at y 21 + 26 + 17 = 64 from x 43, and a second line joins
                // it to (26, 53) beside the icon.
                int labelOffset = 17;
                for (int n = 0; n <= PlayerUnit.itemCount; ++n) {
                    gameData.drawItemIcon(g, 5, itemMenuTop + n * 13, GameScreen.levelCounters[n]);
                    if (n == itemCursor) {
                        int labelX = 26 + labelOffset;
                        int labelY = itemMenuTop + n * 13 + labelOffset;
                        g.setColor(16773120);
                        g.setClip(0, 0, 240, 320);
                        g.drawLine(labelX + dialogFont.stringWidth(GameScreen.itemNames[GameScreen.levelCounters[n]]), labelY, labelX, labelY);
                        g.drawLine(labelX, labelY, 26, itemMenuTop + n * 13 + 6);
                        g.setColor(0);
                        g.drawString(GameScreen.itemNames[GameScreen.levelCounters[n]], labelX - 1, labelY - 3, 36);
                        g.setColor(16776960);
                        g.drawString(GameScreen.itemNames[GameScreen.levelCounters[n]], labelX, labelY - 2, 36);
                    }
                }
                // Levels above 12 show the two slot gauges. A locked slot darkens its gauge and
                // overlays the bar at drugBarY/pulseBarY with heights drugLevel/pulseLevel.
                if (levelIndexA > 12) {
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    for (int k = 0; k < 2; ++k) {
                        g.setColor(13119277);
                        g.drawRect(20, 60 + k * 14, 3, 11);
                        g.setColor(16759235);
                        g.drawRect(21, 61 + k * 14, 1, 9);
                    }
                    if (gameData.slotThreeLocked) {
                        g.setColor(4860160);
                        g.drawRect(21, 61, 1, 9);
                        g.setColor(16759235);
                        g.drawRect(21, drugBarY, 1, drugLevel);
                    }
                    if (gameData.slotFourLocked) {
                        g.setColor(4860160);
                        g.drawRect(21, 75, 1, 9);
                        g.setColor(16759235);
                        g.drawRect(21, pulseBarY, 1, pulseLevel);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes one drawOrder row: the entity type (0 hero, 1 NPC, 2 collectible, 3 trigger, 4
     * monster), its pool index and its sort key.
     */
    static final void setDrawEntry(int poolIdx, int typeId, int entityId, int bottomY)
    {
        drawOrder[poolIdx][0] = typeId;
        drawOrder[poolIdx][1] = entityId;
        drawOrder[poolIdx][2] = bottomY;
    }
    /*
     * 可视列表, sorted by bottom y
     */
    private static final void sortDrawList()
    {
        // Collects every visible, active entity into drawOrder with its bottom y as the key, then
        // sorts ascending so drawObjects paints things higher on screen first and lower ones over
        // them. Triggers of cartoonIndex 9 sort by y minus their height and monsters by y minus
        // getYOffset. If an exception stops the collection, the rows gathered so far are still
        // sorted and drawn.
        int count = 0;
        int debug = 0;
        try {
            for (int indx = 0; indx < 1; ++indx) {
                if (hero.isOnScreen(hero.x - cameraX, hero.y - cameraY) && hero.isActive()) {
                    setDrawEntry(count, 0, 0, hero.y);
                    ++count;
                }
            }
            debug = 1;
            for (int index = 0; index < npcs.length; ++index) {
                if (npcs[index].isOnScreen(npcs[index].x - cameraX, npcs[index].y - cameraY) && npcs[index].isActive()) {
                    setDrawEntry(count, 1, index, npcs[index].y);
                    ++count;
                }
            }
            debug = 2;
            for (int index = 0; index < projectiles.length; ++index) {
                if (projectiles[index].isOnScreen(projectiles[index].x - cameraX, projectiles[index].y - cameraY)
                        && projectiles[index].isPresent()) {
                    setDrawEntry(count, 2, index, projectiles[index].y);
                    ++count;
                }
            }
            debug = 3;
            for (int index = 0; index < triggers.length; ++index) {
                if (triggers[index].isOnScreen(triggers[index].x - cameraX, triggers[index].y - cameraY) && triggers[index].isEnabled()) {
                    if (triggers[index].cartoonIndex == 9) {
                        setDrawEntry(count, 3, index, triggers[index].y - triggers[index].getHeight());
                    } else {
                        setDrawEntry(count, 3, index, triggers[index].y);
                    }
                    ++count;
                }
            }
            debug = 4;
            for (int index = 0; index < monsters.length; ++index) {
                debug = 11;
                if (monsters[index].isAlive() && monsters[index].isOnScreen(monsters[index].x - cameraX, monsters[index].y - cameraY)) {
                    debug = 12;
                    setDrawEntry(count, 4, index, monsters[index].y - monsters[index].getYOffset());
                    debug = 13;
                    ++count;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("-sort err----------").append(e).append(",debug = ").append(debug).toString());
        }
        sortedCount = count;
        for (int indexA = 0; indexA < sortedCount - 1; ++indexA) {
            for (int indexB = indexA + 1; indexB < sortedCount; ++indexB) {
                if (drawOrder[indexA][2] > drawOrder[indexB][2]) {
                    for (int sOffset = 0; sOffset < drawOrder[indexA].length; ++sOffset) {
                        // XOR swap of each field, which is valid here because indexA is always
                        // less than indexB and so never the same row.
                        drawOrder[indexA][sOffset] ^= drawOrder[indexB][sOffset];
                        drawOrder[indexB][sOffset] ^= drawOrder[indexA][sOffset];
                        drawOrder[indexA][sOffset] ^= drawOrder[indexB][sOffset];
                    }
                }
            }
        }
    }

    /**
     * Pause menu: five rows that wrap at both ends. The left soft key resumes play. A confirm key
     * acts on the row: 0 saves and on success shows the saved notice (mode 5), 1 resumes, 2 opens
     * settings, 3 help, and 4 quits to the main menu.
     */
    private void updatePauseMenu()
    {
        if (isKeyHeld(KEY_DOWN_ARROW)) {
            setMenuSelectionInc(5 - 1, 0);
            keyReleased(KEY_DOWN_ARROW);
        } else if (isKeyHeld(KEY_UP_ARROW)) {
            setMenuSelectionDec(0, 5 - 1);
            keyReleased(KEY_UP_ARROW);
        } else if (!isKeyHeld(KEY_SOFT_RIGHT_ACTION) && !isKeyHeld(KEY_CLEAR) && !isKeyHeld(53)) {
            if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                setGameMode(0);
                menuSelection = 0;
                keyReleased(KEY_SOFT_LEFT_ACTION);
            }
        } else {
            keyReleased(KEY_SOFT_RIGHT_ACTION);
            keyReleased(KEY_CLEAR);
            keyReleased(53);
            switch (menuSelection) {
            case 0:
                GameScreen.recordAction(this);
                if (GameScreen.saveGame(this)) {
                    setGameMode(5);
                }
                break;
            case 1:
                setGameMode(0);
                menuSelection = 0;
                break;
            case 2:
                menuSelection = 0;
                setGameMode(6);
                break;
            case 3:
                menuSelection = 0;
                setGameMode(13);
                break;
            // Quitting resets the level, the hero's command and the menu figure, and reloads the
            // menu images through setScreenMode(3).
            case 4:
                keyReleased(KEY_SOFT_RIGHT_ACTION);
                keyReleased(KEY_CLEAR);
                keyReleased(53);
                menuSelection = 0;
                pageCursor = 0;
                hero.commandState = 2;
                actorX = -24;
                setScreenMode(3);
                setMenuState(0);
                setGameMode(0);
                resetLevel();
                hero.executeCommand(0);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Called when the canvas is hidden, for example by another application taking the screen. All
     * keys are dropped so none stays stuck and sound is muted; during play the game is also paused
     * by saving gameMode and switching to screen 5, from which the 5 key resumes.
     */
    public void hideNotify()
    {
        keyBits = 0;
        if (screenModeA == 4) {
            savedGameMode = gameMode;
            setScreenMode(5);
            if (GameScreen.soundOn) {
                GameScreen.setSoundEnabled(false);
            }
        } else {
            if (GameScreen.soundOn) {
                GameScreen.setSoundEnabled(false);
            }
        }
    }

    /**
     * Sound comes back when it was on, unless screenModeA is 4. Play interrupted through
     * hideNotify is already on screen 5 by then, so it qualifies too.
     */
    public void showNotify()
    {
        if (screenModeA != 4) {
            if (GameScreen.soundOn) {
                GameScreen.setSoundEnabled(true);
            }
        }
    }

    private void updateGameInput()
    {
        switch (gameMode) {
        // Play: HUD keys are handled unless a shake is running, then 0 opens the item menu, 7
        // toggles the minimap and the right soft key opens the pause menu on row 1. Only one of
        // these last three acts per frame.
        case 0:
            if (hero.isActive()) {
                if (!shakeActive) {
                    hud.handleKeys();
                }
                if (isKeyHeld(48)) {
                    itemMenuOpening = true;
                    itemMenuPhase = 0;
                    setGameMode(10);
                    itemCursor = 0;
                    keyReleased(48);
                    break;
                }
                if (isKeyHeld(55)) {
                    minimapVisible = !minimapVisible;
                    keyReleased(55);
                    break;
                }
                if (isKeyHeld(KEY_SOFT_RIGHT_ACTION)) {
                    setGameMode(2);
                    menuSelection = 1;
                    keyReleased(KEY_SOFT_RIGHT_ACTION);
                }
            }
            break;
        // Dialog: the 5, right soft or clear key advances the text; otherwise 7 can still toggle
        // the minimap.
        case 1:
            if (!isKeyHeld(53) && !isKeyHeld(KEY_SOFT_RIGHT_ACTION) && !isKeyHeld(KEY_CLEAR)) {
                if (isKeyHeld(55)) {
                    minimapVisible = !minimapVisible;
                    keyReleased(55);
                }
                break;
            }
            advanceDialog();
            keyReleased(53);
            keyReleased(KEY_SOFT_RIGHT_ACTION);
            keyReleased(KEY_CLEAR);
            break;
        case 2:
            updatePauseMenu();
            break;
        case 3:
            updateResultInput();
            break;
        case 5:
            if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                setGameMode(2);
                menuSelection = 0;
                keyReleased(KEY_SOFT_LEFT_ACTION);
            }
            break;
        // In-game settings: the same controls as the menu page, but the arrows are released after
        // each step, and the left soft key returns to the pause menu on row 1. The inner switch
        // returns from the method instead of breaking.
        case 6:
            if (isKeyHeld(KEY_DOWN_ARROW)) {
                incMenuSelection(1);
                keyReleased(KEY_DOWN_ARROW);
            } else if (isKeyHeld(KEY_UP_ARROW)) {
                decMenuSelection(0);
                keyReleased(KEY_UP_ARROW);
            } else if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                setGameMode(2);
                menuSelection = 1;
                keyReleased(KEY_SOFT_LEFT_ACTION);
            }
            switch (menuSelection) {
            case 0:
                if (isKeyHeld(53) || isKeyHeld(KEY_CLEAR) || isKeyHeld(KEY_SOFT_RIGHT_ACTION)) {
                    GameScreen.soundOn = !GameScreen.soundOn;
                    GameScreen.setSoundEnabled(GameScreen.soundOn);
                }
                keyReleased(KEY_CLEAR);
                keyReleased(53);
                keyReleased(KEY_SOFT_RIGHT_ACTION);
                return;
            case 1:
                if (isKeyHeld(KEY_LEFT_ARROW)) {
                    GameScreen.volume -= 10;
                    if (GameScreen.volume <= 0) {
                        GameScreen.volume = 0;
                    }
                    GameScreen.setVolume(GameScreen.volume);
                    keyReleased(KEY_LEFT_ARROW);
                    return;
                }
                if (isKeyHeld(KEY_RIGHT_ARROW)) {
                    GameScreen.volume += 10;
                    if (GameScreen.volume >= 100) {
                        GameScreen.volume = 100;
                    }
                    GameScreen.setVolume(GameScreen.volume);
                    keyReleased(KEY_RIGHT_ARROW);
                }
                return;
            default:
                return;
            }
        case 7:
            if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                setGameMode(2);
                menuSelection = 0;
                keyReleased(KEY_SOFT_LEFT_ACTION);
            }
            break;
        case 10:
            // locked item slots (3 and 4) are skipped while moving the cursor
            if (isKeyHeld(KEY_DOWN_ARROW)) {
                // Down moves toward itemCount and wraps to 0 past it. With only slot 3 locked, 2
                // jumps to 4; with only slot 4 locked, 3 wraps to 0; with both locked the cursor
                // cycles 0, 1, 2, 0.
                if (itemCursor < PlayerUnit.itemCount) {
                    if (!gameData.slotFourLocked && !gameData.slotThreeLocked) {
                        itemCursor++;
                    } else if (gameData.slotThreeLocked && !gameData.slotFourLocked) {
                        if (itemCursor == 2) {
                            itemCursor = 4;
                        } else {
                            itemCursor++;
                        }
                    } else if (!gameData.slotThreeLocked && gameData.slotFourLocked) {
                        if (itemCursor == 3) {
                            itemCursor = 0;
                        } else {
                            itemCursor++;
                        }
                    } else if (itemCursor != 2 && itemCursor != 3) {
                        itemCursor++;
                    } else {
                        itemCursor = 0;
                    }
                } else {
                    itemCursor = 0;
                }
                keyReleased(KEY_DOWN_ARROW);
                break;
            }
            // Up mirrors this. From 0 it wraps to itemCount, or to 3 when only slot 4 is locked
            // and to 2 when both are; with both locked, any cursor above 2 snaps to 2.
            if (isKeyHeld(KEY_UP_ARROW)) {
                if (itemCursor > 0) {
                    if (!gameData.slotFourLocked && !gameData.slotThreeLocked) {
                        itemCursor--;
                    } else if (gameData.slotThreeLocked && !gameData.slotFourLocked) {
                        if (itemCursor == 4) {
                            itemCursor = 2;
                        } else {
                            itemCursor--;
                        }
                    } else if (!gameData.slotThreeLocked && gameData.slotFourLocked) {
                        if (itemCursor == 4) {
                            itemCursor = 3;
                        } else {
                            itemCursor--;
                        }
                    } else if (gameData.slotThreeLocked && gameData.slotFourLocked) {
                        if (itemCursor > 2) {
                            itemCursor = 2;
                        } else if (itemCursor == 0) {
                            itemCursor = 2;
                        } else {
                            itemCursor--;
                        }
                    }
                } else if (!gameData.slotThreeLocked && gameData.slotFourLocked) {
                    if (itemCursor == 0) {
                        itemCursor = 3;
                    } else {
                        itemCursor = (byte) PlayerUnit.itemCount;
                    }
                } else if (gameData.slotThreeLocked && gameData.slotFourLocked) {
                    if (itemCursor == 0) {
                        itemCursor = 2;
                    }
                } else {
                    itemCursor = (byte) PlayerUnit.itemCount;
                }
                keyReleased(KEY_UP_ARROW);
                break;
            }
            // The 5 key uses the item under the cursor unless its slot is locked: the menu starts
            // closing and the hero executes the item id from levelCounters.
            if (isKeyHeld(53)) {
                if (gameData.slotFourLocked && itemCursor == 4 || gameData.slotThreeLocked && itemCursor == 3) {
                    break;
                }
                itemMenuOpening = false;
                itemMenuPhase = 0;
                itemUsed = true;
                hero.executeCommand(GameScreen.levelCounters[itemCursor]);
                keyReleased(53);
                break;
            }
            // The 0 key closes the menu without using anything.
            if (isKeyHeld(48)) {
                itemMenuOpening = false;
                itemMenuPhase = 0;
                keyReleased(48);
            }
            break;
        case 12:
            updateLevelCompleteInput();
            break;
        default:
            break;
        }
    }

    /**
     * Loads what a screen needs before switching to it: the splash image for 0 and 1, the menu
     * images and (once) the help image for 3, and the intro images for 6. A failed image load is
     * printed and the switch still happens.
     */
    public static void setScreenMode(int state)
    {
        switch (state) {
        case 0:
        case 1:
            try {
                GameScreen.missionImages[0] = Image.createImage(GameScreen.resourcePath("L0"));
            } catch (IOException e) {
                System.out.println(new StringBuffer().append(e).append(":  LO").toString());
            }
            break;
        case 3:
            GameScreen.loadMenuImages();
            if (GameScreen.helpImage == null) {
                try {
                    GameScreen.helpImage = Image.createImage(GameScreen.resourcePath("help"));
                } catch (IOException e) {
                    System.out.println(new StringBuffer().append(e).append(":  help").toString());
                }
            }
            break;
        case 6:
            GameScreen.loadIntroImages();
            break;
        default:
            break;
        }
        screenModeA = state;
    }

    /**
     * Key handling that depends only on the top-level screen; play delegates to updateGameInput.
     */
    private void processInput()
    {
        switch (screenModeA) {
        // Title: the right soft key turns sound on and opens the menus; the left soft key opens
        // them without touching sound.
        case 2:
            if (isKeyHeld(KEY_SOFT_RIGHT_ACTION)) {
                GameScreen.soundOn = true;
                GameScreen.setSoundEnabled(GameScreen.soundOn);
                setScreenMode(3);
                keyReleased(KEY_SOFT_RIGHT_ACTION);
                break;
            }
            if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                setScreenMode(3);
                setScreenMode(3);
            }
            break;
        case 4:
            updateGameInput();
            break;
        case 5:
            // The 5 key resumes. screenModeA is written directly, so setScreenMode's loading is
            // skipped; sound returns to the saved setting and the mode saved by hideNotify is
            // restored.
            if (isKeyHeld(53)) {
                screenModeA = 4;
                GameScreen.setSoundEnabled(GameScreen.soundOn);
                setGameMode(savedGameMode);
                keyReleased(53);
            }
            break;
        case 6:
            // The right soft key skips the intro, stopping any wipe and freeing the intro images
            // before the menus open.
            if (isKeyHeld(KEY_SOFT_RIGHT_ACTION)) {
                stopEffect();
                releaseIntro();
                setScreenMode(3);
                keyReleased(KEY_SOFT_RIGHT_ACTION);
            }
            break;
        default:
            break;
        }
    }

    /**
     * With a cell width of 24 and a step of 2, effectSize climbs 2, 4, ... 24 over 12 frames, then
     * the step flips and the size shrinks back, stopping the effect at 0 about 12 frames later.
     * effectPeaked marks the turn.
     */
    final void updateEffect()
    {
        if (effectActive) {
            effectSize += effectStep;
            if (effectSize >= effectCellW) {
                effectStep = -effectStep;
                effectPeaked = true;
            } else if (effectSize <= 0) {
                stopEffect();
            }
        }
    }

    /**
     * Fills a black square of side effectSize centred in every cell, so the squares grow until
     * each is a cell wide and then shrink away.
     */
    final void drawEffect(Graphics g)
    {
        if (effectActive) {
            for (int sx = 0; sx < effectCols; sx++) {
                for (int sy = 0; sy < effectRows; sy++) {
                    g.setColor(0);
                    g.fillRect(sx * effectCellW + (effectCellW >> 1) - effectSize / 2, sy * effectCellH + (effectCellH >> 1) - effectSize / 2,
                            effectSize, effectSize);
                }
            }
        }
    }

    /**
     * cols and rows must be nonzero because the area is divided by them. The step is reset to +2
     * for a new run.
     */
    final void startEffect(int cols, int rows, int areaWidth, int areaHeight)
    {
        effectCols = cols;
        effectRows = rows;
        effectSize = 0;
        effectCellW = areaWidth / effectCols;
        effectCellH = areaHeight / effectRows;
        effectActive = true;
        effectStep = 2;
    }

    /**
     * Ends the wipe and clears its grid so drawEffect draws nothing.
     */
    final void stopEffect()
    {
        effectCols = 0;
        effectRows = 0;
        effectSize = 0;
        effectActive = false;
    }

    /**
     * Resets the intro counters and drops the intro images and fadeColors, then asks for garbage
     * collection. fadeColors is null afterwards.
     */
    final void releaseIntro()
    {
        introStateA = 0;
        timer = 0;
        introTimer = 0;
        introStateB = 0;
        introStateC = 0;
        effectPeaked = false;
        fadeColors = null;
        GameScreen.introImageA = null;
        GameScreen.introImageB = null;
        System.gc();
    }

    /**
     * drawIntro advances introScroll by 2 per paint, so the intro ends at 420, after about 210
     * frames, and the menus open.
     */
    final void updateIntroTimer()
    {
        if (introScroll >= 420) {
            setScreenMode(3);
            introScroll = 0;
        }
    }

    /**
     * Timeline driven by introScroll, which this paint method advances itself. Up to 176 image 0
     * slides left; up to 220 it holds; up to 300 image 1 joins it; below 380 image 2 is added;
     * from 380 to 419 only image 2 remains.
     */
    final void drawIntro(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        introScroll += 2;
        if (introScroll > 0 && introScroll <= 176) {
            g.drawImage(GameScreen.missionImages[0], -introScroll, 48, 20);
        } else if (introScroll > 176 && introScroll <= 220) {
            g.drawImage(GameScreen.missionImages[0], -176, 48, 20);
        } else if (introScroll > 220 && introScroll <= 300) {
            g.drawImage(GameScreen.missionImages[0], -176, 48, 20);
            g.drawImage(GameScreen.missionImages[1], 38, 56, 20);
        } else if (introScroll > 300 && introScroll < 380) {
            g.drawImage(GameScreen.missionImages[0], -176, 48, 20);
            g.drawImage(GameScreen.missionImages[2], 0, 48, 20);
            g.drawImage(GameScreen.missionImages[1], 38, 56, 20);
        } else if (introScroll >= 300 && introScroll < 420) {
            g.drawImage(GameScreen.missionImages[2], 0, 48, 20);
        }
    }

    /**
     * Per-frame update chosen by screenModeA; screens 2 and 5 only react to keys.
     */
    private final void updateScreen()
    {
        switch (screenModeA) {
        case 0:
        case 1:
            // splash delay; menuSelection doubles as the frame counter here
            if (menuSelection++ >= 40) {
                menuSelection = 0;
                setScreenMode(2);
                if (firstRun) {
                    initObjects();
                    gameData.loadTextData();
                    gameData.loadImages();
                    gameData.readMissionInfo();
                    gameData.loadAnimationData();
                    GameScreen.loadPermanent();
                    firstRun = false;
                    System.gc();
                }
                GameScreen.startTitleMusic();
            }
            // Audio is set up on splash frame 2, well before the title music starts.
            if (menuSelection == 2) {
                GameScreen.initAudio();
            }
            break;
        case 3:
            updateMenuState();
            break;
        case 4:
            updateGameMode();
            break;
        case 6:
            updateIntroTimer();
            break;
        default:
            break;
        }
        // Advanced every frame, whatever the screen.
        GameScreen.randomCounter++;
    }

    /**
     * Fixed-step loop: each pass handles input, updates, paints, and then busy-waits until 50 ms
     * after it began, giving at most 20 frames per second. A pass longer than 50 ms is not made
     * up. An exception escaping a pass ends the loop and with it the game thread.
     */
    public void run()
    {
        try {
            while (true) {
                long timeNow = System.currentTimeMillis() + 50L;
                processInput();
                updateScreen();
                repaint();
                // serviceRepaints waits until paint has finished, so the next update never runs
                // during a paint.
                serviceRepaints();
                Thread.yield();
                while (timeNow > System.currentTimeMillis()) {
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("run:   ").append(e).toString());
        }
    }

    /**
     * Clears the loading counters for the next load.
     */
    private void resetTimers()
    {
        timer = 0;
        loadingDone = false;
    }

    /**
     * Loading page logic. The first frame with loadRequested set starts gameData.startLoading and
     * clears the flag. timer rises by 5 a frame and adds a progress cell every other frame, up to
     * 15 by timer 150. Once GameScreen.loading is false and timer passes 150, loadingDone is set;
     * the next frame paints the tiles, moves to menu state 3 (which starts play) and sets
     * loadRequested again for the next load.
     */
    private void updateLoading() {
        int loadDoneTick = 150;
        if (GameScreen.loadRequested) {
            GameScreen.loadRequested = false;
            gameData.startLoading();
        }
        if (loadingDone) {
            updateVisibleTiles();
            setMenuState(3);
            GameScreen.loadRequested = true;
            resetTimers();
            resetDialog();
            loadingFrame = 0;
        }
        if (timer % 10 == 0 && timer != 0 && loadingFrame < 15) {
            loadingFrame++;
        }
        timer += 5;
        if (!GameScreen.loading && timer > loadDoneTick) {
            loadingDone = true;
            timer = loadDoneTick;
        }
    }

    /**
     * Down and up page through the text within 0 to dialogLineCount / dialogLinesPerPage;
     * dialogLinesPerPage is set when drawDialogText first draws the text. The left soft key
     * leaves, going to the pause menu on row 1 from in-game help (gameMode 13) and to the main
     * menu otherwise.
     */
    private void updateHelpScroll()
    {
        if (isKeyHeld(KEY_DOWN_ARROW)) {
            if (dialogPage < dialogLineCount / dialogLinesPerPage) {
                dialogPage++;
                dialogPageEnd = false;
            }
            keyReleased(KEY_DOWN_ARROW);
        } else if (isKeyHeld(KEY_UP_ARROW)) {
            if (dialogPage > 0) {
                dialogPage--;
                dialogPageEnd = false;
            }
            keyReleased(KEY_UP_ARROW);
        } else if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
            menuSelection = 0;
            pageCursor = 0;
            resetDialog();
            if (gameMode == 13) {
                setGameMode(2);
                menuSelection = 1;
            } else {
                setMenuState(0);
            }
            actorX = -24;
            keyReleased(KEY_SOFT_LEFT_ACTION);
        }
    }

    /**
     * Draws the help image four times with transforms 0 to 3 (none, vertical flip, mirror, 180
     * degrees) at (0,0), (0,160), (120,0) and (120,160), so the four quarters mirror each other.
     */
    void drawHelpBackground(Graphics g)
    {
        for (int regionIndex = 0; regionIndex < 4; ++regionIndex) {
            g.drawRegion(GameScreen.helpImage, 0, 0, GameScreen.helpImage.getWidth(), GameScreen.helpImage.getHeight(), regionIndex,
                    (regionIndex / 2) * 120, (regionIndex % 2) * 160, 20);
        }
    }

    /**
     * Help (screenState 5 or gameMode 13) shows uiTexts[29] and text 32 at 9 lines per page; about
     * (screenState 4) shows uiTexts[30] and text 33 at 7 lines. Both use revealMode 2, so each
     * page appears whole.
     */
    private void drawHelpScreen(Graphics g)
    {
        drawHelpBackground(g);
        if (screenState != 5 && gameMode != 13) {
            if (screenState == 4) {
                g.setColor(0);
                g.drawString(GameScreen.uiTexts[30], (GameScreen.screenWidth >> 1) - 1, 14, 17);
                g.setColor(0xffffff);
                g.drawString(GameScreen.uiTexts[30], GameScreen.screenWidth >> 1, 15, 17);
                drawDialogText(g, GameScreen.uiTexts[33], 15, 40, 7, GameScreen.screenWidth - 30, 5, 2, 0xffffff);
            }
        } else {
            g.setColor(0);
            g.drawString(GameScreen.uiTexts[29], (GameScreen.screenWidth >> 1) - 1, 14, 17);
            g.setColor(0xffffff);
            g.drawString(GameScreen.uiTexts[29], GameScreen.screenWidth >> 1, 15, 17);
            drawDialogText(g, GameScreen.uiTexts[32], 15, 40, 9, GameScreen.screenWidth - 30, 5, 2, 0xffffff);
            // The down arrow shows only while lines remain beyond this page, and it is skipped on
            // frames where random(5) is 0, which makes it flicker.
            if (dialogLineCount > dialogLinesPerPage * (dialogPage + 1) && GameScreen.random(5) != 0) {
                g.setColor(4095);
                gameData.drawArrow(g, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 15, 1, 3);
            }
        }
        g.setColor(0);
        g.drawString(GameScreen.uiTexts[3], GameScreen.screenWidth - 15 - 1, GameScreen.screenHeight - 14 - 1, 40);
        g.setColor(0xffffff);
        g.drawString(GameScreen.uiTexts[3], GameScreen.screenWidth - 15, GameScreen.screenHeight - 14, 40);
    }

    /**
     * Draws 15 empty cells 9 pixels apart from x 50 at y 305, then fills loadingFrame of them, or
     * 14 once timer has reached 150 while GameScreen.loading is still true.
     */
    private void drawLoading(Graphics g2)
    {
        g2.setColor(0xff);
        g2.drawString("加载中", GameScreen.screenWidth >> 1, 280, 17);
        for (int indexA = 0; indexA < 15; ++indexA) {
            gameData.paintImage(g2, 7, 13, 7, 9, 50 + indexA * 9, 305, GameScreen.images[11]);
        }
        if (GameScreen.loading && timer >= 150) {
            for (int fillIndex = 0; fillIndex < 14; ++fillIndex) {
                gameData.paintImage(g2, 0, 13, 7, 9, 20 + fillIndex * 9 + 30, 305, GameScreen.images[11]);
            }
        } else {
            for (int fillIndex = 0; fillIndex < loadingFrame; ++fillIndex) {
                gameData.paintImage(g2, 0, 13, 7, 9, 20 + fillIndex * 9 + 30, 305, GameScreen.images[11]);
            }
        }
    }

    /**
     * Draws the menu page chosen by screenState; the loading page shows loading tip number
     * loadingTipIndex from stageTexts, starting at index 32.
     */
    private void drawMenuScreen(Graphics g)
    {
        switch (screenState) {
        case 0:
            drawMainMenu(g);
            break;
        case 1:
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(65280);
            g.drawString(GameScreen.uiTexts[34], GameScreen.screenWidth >> 1, 80, 17);
            drawFooter(g, 18, 3);
            break;
        case 2:
            drawMenuBackground(g);
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.drawString(GameScreen.uiTexts[26], (GameScreen.screenWidth >> 1) + 1, 42, 17);
            g.setColor(0xffffff);
            g.drawString(GameScreen.uiTexts[26], GameScreen.screenWidth >> 1, 41, 17);
            drawDialogText(g, GameScreen.stageTexts[loadingTipIndex + 32], 16, 70, 11, GameScreen.screenWidth - 30, 0, 2, 0xffffff);
            break;
        case 4:
        case 5:
            drawHelpScreen(g);
            break;
        case 6:
            drawSettings(g);
            break;
        case 8:
            drawStageSelect(g);
            break;
        case 10:
            drawStageInfo(g);
            break;
        default:
            break;
        }
    }

    /**
     * Animates the figure beside the main menu and completes menu choices. Nothing moves until all
     * 6 rows are in. An unlocked confirm press locks the menu and starts a walk at 2 pixels a
     * frame, so from x -24 it takes 32 frames to reach 40. There it switches to state 3, and when
     * those frames run out menuConfirmed is set for updateMenuState. Frame timing borrows
     * hero.frameDelay and Sprite.animSpeed, and hero.state selects the sequence.
     */
    void updateMenuActor()
    {
        actorId = MarkerUnit.unitLevels[0];
        actorFrames = GameScreen.animations[actorId];
        actorSequence = PlayerUnit.animTable[2];
        if (menuRowCount == 6) {
            if ((isKeyHeld(KEY_SOFT_RIGHT_ACTION) || isKeyHeld(KEY_CLEAR) || isKeyHeld(53)) && !menuLocked) {
                actorDirection = 2;
                menuLocked = true;
                actorSpeed = 2;
                hero.setState(1);
                actorJumping = true;
            }
            actorIndex = (hero.state << 3) + actorDirection;
            if (hero.frameDelay-- <= 0) {
                hero.frameDelay = Sprite.animSpeed;
                actorFrame++;
            }
            if (actorX >= 40) {
                actorX = 40;
                actorSpeed = 0;
                if (actorJumping) {
                    actorFrame = 0;
                    actorJumping = false;
                    hero.setState(3);
                }
                if (actorFrame >= actorFrames[actorSequence[actorIndex]].length) {
                    actorFrame = 0;
                    // The row is picked once the jump has played.
                    menuConfirmed = hero.state == 3;
                    hero.setState(2);
                }
            } else {
                actorX += actorSpeed;
                if (actorFrame >= actorFrames[actorSequence[actorIndex]].length) {
                    actorFrame = 0;
                }
            }
            if (actorFrame == 3 && hero.state == 3) {
                gameData.playEffectSound();
            }
            gameData.updateEffects();
        }
    }

    /**
     * Draws the main menu and also advances its fly-in. menuFlyDelta rises by 15 a frame to 90,
     * the incoming row is drawn at x 210 minus the delta, and then the row count goes up. Finished
     * rows sit at x 120, 18 pixels apart from y 100, using source strips 6 to 11 of
     * missionImages[2]. Once all 6 are in, the selected row is redrawn from strips 0 to 5.
     */
    private void drawMainMenu(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawImage(GameScreen.missionImages[0], 0, 0, 20);
        g.drawImage(GameScreen.missionImages[1], GameScreen.screenWidth >> 1, 20, 17);
        try {
            if (actorFrames[actorSequence[actorIndex]][actorFrame] != -1) {
                gameData.paintActor(g, actorFrames[actorSequence[actorIndex]][actorFrame], actorX, menuRowY[menuSelection], actorId);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("draw menu actor error ,index = ").append(actorIndex)
                    .append(" ,frame = ").append(actorFrame)
                    .append(" ,id = ").append(actorSequence[actorIndex]).toString());
        }
        // menu rows fly in one at a time
        if (menuFlyDelta < 90 && menuRowCount < 6) {
            menuFlyDelta += 15;
        } else {
            if (menuRowCount < 6) {
                menuRowCount++;
            }
            menuFlyDelta = 0;
        }
        gameData.paintImage(g, 0, (menuRowCount + 6) * 12, 48, 12, 210 - menuFlyDelta, 100 + menuRowCount * 18, GameScreen.missionImages[2]);
        for (int rowIndex = 0; rowIndex < menuRowCount; rowIndex++) {
            gameData.paintImage(g, 0, (rowIndex + 6) * 12, 48, 12, 120, 100 + rowIndex * 18, GameScreen.missionImages[2]);
        }
        if (menuRowCount == 6) {
            gameData.paintImage(g, 0, menuSelection * 12, 48, 12, 120, 100 + menuSelection * 18, GameScreen.missionImages[2]);
        }
        gameData.drawMarker(g, 2, actorX + PlayerUnit.drawOffsets[1][actorDirection << 1],
                menuRowY[menuSelection] + PlayerUnit.drawOffsets[1][(actorDirection << 1) + 1] + 5);
    }

    /**
     * Shows the stage name at the top only for unlocked stages, and draws the cursor on the
     * stage's first stagePositions pair shifted by (30, 60) onto the map image.
     */
    private final void drawStageSelect(Graphics g)
    {
        drawMenuBackground(g);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (menuSelection <= GameScreen.unlockedStage) {
            g.setColor(0);
            g.drawString(GameScreen.stageTexts[menuSelection], GameScreen.screenWidth >> 1, 17, 17);
            g.setColor(0xffffff);
            g.drawString(GameScreen.stageTexts[menuSelection], (GameScreen.screenWidth >> 1) - 1, 16, 17);
        }
        gameData.paintImage(g, 0, 0, 17, 17, stagePositions[menuSelection][0] + 30, stagePositions[menuSelection][1] + 60,
                GameScreen.images[0]);
    }

    /**
     * Up and down wrap over stages 0 to unlockedStage. The right soft key picks a stage:
     * levelIndexB becomes it, levelIndexA its first map, and the stage info page opens. The left
     * soft key returns to the main menu by setting screenState directly.
     */
    private final void updateStageSelect()
    {
        scrollY += 3;
        if (scrollY >= GameScreen.screenHeight) {
            scrollY = 0;
        }
        menuAnimFrame = menuAnimFrame < 5 ? (byte) (menuAnimFrame + 1) : (byte) 0;
        if (isKeyHeld(KEY_UP_ARROW)) {
            setMenuSelectionDec(0, GameScreen.unlockedStage);
            keyReleased(KEY_UP_ARROW);
        } else if (isKeyHeld(KEY_DOWN_ARROW)) {
            setMenuSelectionInc(GameScreen.unlockedStage, 0);
            keyReleased(KEY_DOWN_ARROW);
        } else if (isKeyHeld(KEY_SOFT_RIGHT_ACTION)) {
            scrollY = 0;
            setMenuState(10);
            levelIndexB = (byte) menuSelection;
            levelIndexA = GameScreen.missionLevels[levelIndexB][0];
            PlayerUnit.firstInit = true;
            keyReleased(KEY_SOFT_RIGHT_ACTION);
        } else if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
            setScreenMode(3);
            actorX = -24;
            screenState = 0;
            menuSelection = 0;
            keyReleased(KEY_SOFT_LEFT_ACTION);
        }
    }

    /**
     * The stage description, stageTexts[levelIndexB + 6], types out one character per frame at 4
     * lines per page over the grey panel.
     */
    private final void drawStageInfo(Graphics g)
    {
        drawMenuBackground(g);
        if (menuSelection <= GameScreen.unlockedStage) {
            g.setColor(0);
            g.drawString(GameScreen.stageTexts[menuSelection], GameScreen.screenWidth >> 1, 17, 17);
            g.setColor(0xffffff);
            g.drawString(GameScreen.stageTexts[menuSelection], (GameScreen.screenWidth >> 1) - 1, 16, 17);
        }
        drawDialogText(g, GameScreen.stageTexts[levelIndexB + 6], 16, 155, 4, GameScreen.screenWidth - 30, 0, 0, 0xffffff);
    }

    private final void updateStageInfo()
    {
        scrollY += 3;
        if (scrollY >= GameScreen.screenHeight) {
            scrollY = 0;
        }
        // The 5 and clear keys advance the description page by page until its last line is
        // reached. The right soft key starts loading the chosen stage, and the left soft key
        // returns to stage select with the newest stage selected.
        if (!isKeyHeld(KEY_CLEAR) && !isKeyHeld(53)) {
            if (isKeyHeld(KEY_SOFT_RIGHT_ACTION)) {
                setMenuState(2);
                resetDialog();
                scrollY = 0;
                keyReleased(KEY_SOFT_RIGHT_ACTION);
            } else if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                screenState = 8;
                resetDialog();
                menuSelection = GameScreen.unlockedStage;
                keyReleased(KEY_SOFT_LEFT_ACTION);
            }
        } else {
            if (dialogCurrentLine == dialogLineCount - 1) {
                return;
            }
            advanceDialog();
            keyReleased(KEY_CLEAR);
            keyReleased(53);
        }
        if (isKeyHeld(KEY_DOWN_ARROW)) {
            if (dialogPage < dialogLineCount / dialogLinesPerPage) {
            }
            keyReleased(KEY_DOWN_ARROW);
        } else if (isKeyHeld(KEY_UP_ARROW)) {
            if (dialogPage > 0) {
            }
            keyReleased(KEY_UP_ARROW);
        }
    }

    /**
     * Draws the left and right soft-key labels from uiTexts in the bottom corners, first in black
     * and then in white one pixel up and left, which gives a shadow.
     */
    private static final void drawFooter(Graphics g, int leftText, int rightText)
    {
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                g.setColor(0);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(GameScreen.uiTexts[leftText], pass * -1 + 4, pass * -1 + GameScreen.screenHeight - 2, 36);
            g.drawString(GameScreen.uiTexts[rightText], pass * -1 + GameScreen.screenWidth - 2, pass * -1 + GameScreen.screenHeight - 2, 40);
        }
    }

    /**
     * Health bar at the bottom: one empty cell per 10 points of the hero type's maximum health,
     * filled while the cell index is below health / (max / 10). With a maximum of 100 and health
     * 45 there are 10 cells and 45 / 10 = 4 filled. Then the current weapon icon is drawn in a
     * framed box at the top left, clipped to that box.
     */
    public static final void drawHud(Graphics g)
    {
        for (int segment = 0; segment < MarkerUnit.maxHealthByType[0] / 10; segment++) {
            gameData.paintImage(g, 7, 13, 7, 9, 3 + (segment * 7 + 1), 304, GameScreen.images[11]);
            if (segment < hero.health / (MarkerUnit.maxHealthByType[0] / 10)) {
                gameData.paintImage(g, 0, 13, 7, 9, 3 + (segment * 7 + 1), 304, GameScreen.images[11]);
            }
        }
        g.setClip(3, 3, 18, 18);
        g.setColor(16777215);
        g.fillRect(3, 3, 17, 17);
        g.setColor(0);
        g.fillRect(4, 4, 15, 15);
        gameData.drawItemIcon(g, 5, 5, hero.weaponSlot);
    }

    /**
     * Paints the entities listed by sortDrawList in sorted order, checking visibility and activity
     * again for each entry. The hero's direction marker is drawn first, and the hero itself only
     * when stunTimer is a multiple of 3, so it blinks while that timer runs. Exceptions are
     * printed with the last type reached and an entity detail.
     */
    private static final void drawObjects(Graphics g) {
        int debug = 0;
        int entityInfo = 0;
        try {
            for (int indexA = 0; indexA < sortedCount; ++indexA) {
                int id = drawOrder[indexA][1];
                switch (drawOrder[indexA][0]) {
                case 0:
                    debug = 1;
                    if (hero.isOnScreen(hero.x - cameraX, hero.y - cameraY) && hero.isActive()) {
                        gameData.drawMarker(g, hero.direction,
                                hero.x - cameraX + PlayerUnit.drawOffsets[1][hero.direction << 1],
                                hero.y - cameraY + PlayerUnit.drawOffsets[1][(hero.direction << 1) + 1] + 5);
                        if (hero.stunTimer % 3 == 0) {
                            hero.draw(g);
                        }
                    }
                    break;
                case 1:
                    debug = 2;
                    entityInfo = npcs[id].state;
                    if (npcs[id].isOnScreen(npcs[id].x - cameraX, npcs[id].y - cameraY) && npcs[id].isActive()) {
                        npcs[id].draw(g);
                    }
                    break;
                case 2:
                    debug = 3;
                    if (projectiles[id].isOnScreen(projectiles[id].x - cameraX, projectiles[id].y - cameraY) && projectiles[id].isPresent()) {
                        projectiles[id].drawItem(g);
                    }
                    break;
                case 3:
                    debug = 4;
                    if (triggers[id].isOnScreen(triggers[id].x - cameraX, triggers[id].y - cameraY) && triggers[id].isEnabled()) {
                        triggers[id].drawTrigger(g);
                    }
                    break;
                case 4:
                    debug = 5;
                    if (monsters[id].isAlive() && monsters[id].isOnScreen(monsters[id].x - cameraX, monsters[id].y - cameraY)) {
                        entityInfo = monsters[id].cartoonIndex;
                        monsters[id].drawMonster(g);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("draw object err---------").append(e).append("  debug=").append(debug)
                    .append("  my_bug=").append(entityInfo).toString());
        }
    }

    /**
     * Draws each active effect and advances it one frame per paint. When frameIndex reaches
     * frameCount - 1 the effect is set to state 0, which frees the slot for spawnEffect.
     */
    final void drawEffects(Graphics g)
    {
        for (int index = 0; index < effects.length; ++index) {
            if (effects[index].isActive()) {
                effects[index].draw(g);
                effects[index].frameIndex++;
                if (effects[index].frameIndex >= effects[index].frameCount - 1) {
                    effects[index].frameIndex = 0;
                    effects[index].state = 0;
                }
            }
        }
    }

    /**
     * Five rows, uiTexts[42] to [46], 20 pixels apart with shadows, and the cursor image beside
     * row menuSelection.
     */
    final void drawPauseMenu(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawMenuBackground(g);
        for (int option = 0; option < 5; ++option) {
            g.setColor(0);
            g.drawString(GameScreen.uiTexts[42 + option], (GameScreen.screenWidth >> 1) + 1, 86 + option * 20, 17);
            g.setColor(0xffffff);
            g.drawString(GameScreen.uiTexts[42 + option], GameScreen.screenWidth >> 1, 85 + option * 20, 17);
        }
        gameData.paintImageRegion(g, 0, 0, 17, 17, 61, 89 + menuSelection * 20, GameScreen.images[0]);
    }

    /**
     * Shared by the menu settings page (screenModeA 3, help backdrop, options at y 80) and in-game
     * settings (menu backdrop, options at y 40). The selected option is drawn in yellow. Volume 0
     * to 100 becomes a bar that many pixels wide inside a 101-pixel frame.
     */
    final void drawSettings(Graphics g)
    {
        int optionY = screenModeA == 3 ? 80 : 40;
        boolean inMenu = screenModeA == 3;
        if (inMenu) {
            drawHelpBackground(g);
            g.setColor(0);
            g.drawString(GameScreen.uiTexts[31], (GameScreen.screenWidth >> 1) - 1, 14, 17);
            g.setColor(0xffffff);
            g.drawString(GameScreen.uiTexts[31], GameScreen.screenWidth >> 1, 15, 17);
        } else {
            drawMenuBackground(g);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawMenuBackground(g);
        }
        g.setColor(0xffffff);
        if (menuSelection == 0) {
            g.setColor(0xfff000);
        }
        if (GameScreen.soundOn) {
            g.drawString(new StringBuffer().append(GameScreen.uiTexts[35]).append(GameScreen.uiTexts[1]).append(GameScreen.uiTexts[36]).toString(),
                    GameScreen.screenWidth >> 1, optionY, 17);
        } else {
            g.drawString(new StringBuffer().append(GameScreen.uiTexts[35]).append(GameScreen.uiTexts[1]).append(GameScreen.uiTexts[37]).toString(),
                    GameScreen.screenWidth >> 1, optionY, 17);
        }
        g.setColor(0xffffff);
        if (menuSelection == 1) {
            g.setColor(0xfff000);
        }
        g.drawString(new StringBuffer().append(GameScreen.uiTexts[38]).append(GameScreen.uiTexts[1]).toString(),
                (GameScreen.screenWidth >> 1) - 40, optionY + 30, 17);
        g.setColor(0xffffff);
        g.drawRect(95, optionY + 32, 101, 11);
        g.setColor(0xfff000);
        g.fillRect(96, optionY + 33, GameScreen.volume, 10);
        if (inMenu) {
            g.setColor(0);
            g.drawString(GameScreen.uiTexts[3], GameScreen.screenWidth - 18 - 1, GameScreen.screenHeight - 18 - 1, 40);
            g.setColor(0xffffff);
            g.drawString(GameScreen.uiTexts[3], GameScreen.screenWidth - 18, GameScreen.screenHeight - 18, 40);
        } else {
            drawFooter(g, 18, 3);
        }
    }

    /**
     * Modes 0, 1, 10 and 11 draw the world in layers: ground, map, distance arrow, sorted
     * entities, shadows, cross, the gauge overlay when stateIndex is 5, effects, and the health
     * HUD unless hero.state is 4. The overlays after the try block draw even when a layer failed.
     * The game-over cover comes last so it hides everything while the hero is inactive.
     */
    private final void drawGame(Graphics g)
    {
        switch (gameMode) {
        case 0:
        case 1:
        case 10:
        case 11:
            int debug = 0;
            try {
                gameData.drawGround(g);
                debug = 1;
                gameData.drawMap(g);
                debug = 2;
                hud.drawDistanceArrow(g);//距离箭头
                debug = 111;
                drawObjects(g);
                debug = 3;
                drawShadows(g);
                debug = 4;
                hud.drawCross(g);//十字方向
                if (hero.stateIndex == 5) {
                    drawCartoons(g);
                }
                debug = 23;
                drawEffects(g);
                debug = 44;
                if (hero.state != 4) {
                    drawHud(g);
                }
                debug = 5;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("draw gaming err------").append(e).append("  debug=").append(debug).toString());
            }
            drawFlyIcon(g);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (gameMode == 1) {
                drawDialog(g);
            }
            if (gameMode == 10) {
                drawItemMenu(g);
            }
            gameData.drawStatusBar(g);
            gameData.drawSkillBar(g);
            if (minimapVisible) {
                drawMinimap(g);
            }
            if (messageVisible && messageTimer > 0) {
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(0xffffff);
                g.drawString(hintTexts[messageIndex], GameScreen.screenWidth >> 1, 60, 17);
            }
            drawGameOver(g);
            break;
        case 2:
            drawPauseMenu(g);
            break;
        case 3:
            drawResult(g);
            break;
        case 4:
            drawEnding(g);
            break;
        case 5:
            drawMenuBackground(g);
            g.setColor(16773120);
            g.drawString(GameScreen.uiTexts[39], (GameScreen.screenWidth >> 1) + 5, 50, 17);
            drawFooter(g, 18, 3);
            break;
        case 6:
            drawSettings(g);
            break;
        case 12:
            drawLevelComplete(g);
            break;
        case 13:
            drawHelpScreen(g);
            break;
        default:
            break;
        }
    }

    /**
     * Moves the background scroll 3 pixels a frame, wrapping at the screen height, and steps the
     * 6-frame menu animation counter.
     */
    private static final void updateScroll()
    {
        scrollY += 3;
        if (scrollY >= GameScreen.screenHeight) {
            scrollY = 0;
        }
        menuAnimFrame = menuAnimFrame < 5 ? (byte) (menuAnimFrame + 1) : (byte) 0;
    }

    /**
     * Two copies of missionImages[4] cover the screen at x 0 and 120. Stage select (screenState 8)
     * adds the map, the title, a marker for each unlocked stage and its path dots, and returns.
     * Outside the results mode, stage info adds a grey text panel and the loading page its
     * progress bar.
     */
    private final void drawMenuBackground(Graphics g)
    {
        g.drawImage(GameScreen.missionImages[4], 0, 0, 20);
        g.drawImage(GameScreen.missionImages[4], 120, 0, 20);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (screenState == 8) {
            g.drawImage(GameScreen.missionImages[0], 30, 60, 20);
            g.drawImage(GameScreen.missionImages[1], 79, 14, 20);
            for (int rowIndex = 0; rowIndex < GameScreen.unlockedStage + 1; ++rowIndex) {
                g.drawImage(GameScreen.missionImages[2], stagePositions[rowIndex][0] + 30, stagePositions[rowIndex][1] + 60, 20);
                // pointIndex walks the remaining coordinate pairs; the bound length - 1 keeps
                // pointIndex + 1 inside the row.
                for (int pointIndex = 2; pointIndex < stagePositions[rowIndex].length - 1; pointIndex += 2) {
                    g.drawImage(GameScreen.missionImages[3], stagePositions[rowIndex][pointIndex] + 30,
                            stagePositions[rowIndex][pointIndex + 1] + 60, 20);
                }
            }
            drawFooter(g, 2, 3);
            return;
        }
        if (gameMode != 3) {
            if (screenState == 10) {
                g.drawImage(GameScreen.missionImages[0], 30, 60, 20);
                g.drawImage(GameScreen.missionImages[1], 79, 14, 20);
                g.setColor(0x909090);
                g.fillRect(8, 152, 220, 94);
                drawFooter(g, 2, 3);
            } else if (screenState == 2) {
                drawLoading(g);
            }
        }
    }

    /**
     * The level-complete page shows stageTexts[levelIndexB + 12] typed out at 7 lines per page.
     */
    private final void drawLevelComplete(Graphics g)
    {
        drawMenuBackground(g);
        g.setColor(16773120);
        g.drawString(GameScreen.uiTexts[28], (GameScreen.screenWidth >> 1) + 1, 7, 17);
        drawDialogText(g, GameScreen.stageTexts[levelIndexB + 12], 10, 28, 7, GameScreen.screenWidth - 20, 1, 0, 0xffffff);
        drawFooter(g, 27, 18);
    }

    private final void updateLevelComplete()
    {
        updateScroll();
    }

    /**
     * The right soft key moves on to the results, discarding the level-complete text first.
     */
    private final void updateLevelCompleteInput()
    {
        if (isKeyHeld(KEY_SOFT_RIGHT_ACTION)) {
            setGameMode(3);
            resetDialog();
            keyReleased(KEY_SOFT_RIGHT_ACTION);
        }
    }

    /**
     * Sums killCounts and compares the remaining time with half the stage limit; with a limit of
     * 800, half is 400. Five or fewer kills with more than 400 left give 1. More than 5 kills with
     * 400 or less left give 0, as do 5 or fewer with 400 or less. More than 5 kills with more than
     * 400 left give -1.
     */
    private static final int evaluateRank() {
        int totalKills = 0;
        int rank = -1;
        for (int i = 0; i < GameScreen.killCounts.length; i++) {
            totalKills += GameScreen.killCounts[i];
        }
        if (totalKills <= 5 && heroTimer > timeLimits[levelIndexB] >> 1) {
            rank = 1;
        } else if (totalKills > 5 && heroTimer <= timeLimits[levelIndexB] >> 1) {
            rank = 0;
        } else if (totalKills <= 5 && heroTimer <= timeLimits[levelIndexB] >> 1) {
            rank = 0;
        }
        return rank;
    }

    /**
     * Counts the shown score up by 13 a frame until it equals score, so 1000 takes 77 frames. When
     * it arrives, resultShown is set once if evaluateRank gives 0 or 1.
     */
    private static final void updateResult()
    {
        updateScroll();
        scoreCount += 13;
        if (scoreCount >= score) {
            scoreCount = score;
            if (!resultShown && evaluateRank() != -1) {
                resultShown = true;
            }
        }
    }

    /**
     * Two passes, black and then white shifted up and left by one, give every line a shadow. The
     * total flickers yellow while it is above the stage's best. While it is still counting, a
     * prompt and footer 18/3 show; afterwards footer 17/3 shows.
     */
    private final void drawResult(Graphics g)
    {
        drawMenuBackground(g);
        g.setColor(0xffffff);
        for (int countIndex = 0; countIndex < 2; countIndex++) {
            if (countIndex == 0) {
                g.setColor(0x000000);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(new StringBuffer().append(GameScreen.uiTexts[19]).append(GameScreen.uiTexts[1]).toString(),
                    12 - countIndex, 35 - countIndex, 20);
            g.drawString(new StringBuffer().append(GameScreen.uiTexts[18]).append(timeBonus).toString(),
                    GameScreen.screenWidth - 12 - countIndex, 49 - countIndex, 40);
            g.drawString(new StringBuffer().append(GameScreen.uiTexts[12]).append(GameScreen.uiTexts[1]).toString(),
                    12 - countIndex, 55 - countIndex, 20);
            for (int countIndexB = 0; countIndexB < GameScreen.killCounts.length; countIndexB++) {
                g.drawString(new StringBuffer().append(GameScreen.uiTexts[13 + countIndexB]).append(GameScreen.uiTexts[16])
                        .append(GameScreen.killCounts[countIndexB]).toString(),
                        (GameScreen.screenWidth >> 1) + 12 - countIndex, 55 - countIndex + countIndexB * 18, 17);
                g.drawString(new StringBuffer().append(GameScreen.uiTexts[18]).append(scoreTable[countIndexB]).toString(),
                        GameScreen.screenWidth - 12 - countIndex, 55 - countIndex + countIndexB * 18, 24);
            }
            if (bonusEarned) {
                g.drawString(new StringBuffer().append(GameScreen.uiTexts[23]).append(GameScreen.uiTexts[1]).toString(),
                        12 - countIndex, 119 - countIndex, 20);
                g.drawString(new StringBuffer().append(GameScreen.uiTexts[18]).append(bonusItems).toString(),
                        GameScreen.screenWidth - 12 - countIndex, 119 - countIndex, 24);
            }
        }
        int scoreColor = 0xffffff;
        if (scoreCount > GameScreen.bestScores[levelIndexB] && GameScreen.random(2) == 0) {
            scoreColor = 0xfff000;
        }
        g.setColor(0);
        g.drawString(new StringBuffer().append(GameScreen.uiTexts[24]).append(GameScreen.uiTexts[1]).append(scoreCount).toString(),
                GameScreen.screenWidth >> 1, GameScreen.screenHeight - 50, 17);
        g.setColor(scoreColor);
        g.drawString(new StringBuffer().append(GameScreen.uiTexts[24]).append(GameScreen.uiTexts[1]).append(scoreCount).toString(),
                (GameScreen.screenWidth >> 1) - 1, GameScreen.screenHeight - 50 - 1, 17);
        if (scoreCount != score) {
            g.setColor(0);
            g.drawString(GameScreen.uiTexts[20], GameScreen.screenWidth >> 1, GameScreen.screenHeight - 25, 17);
            g.setColor(0xffffff);
            g.drawString(GameScreen.uiTexts[20], (GameScreen.screenWidth >> 1) - 1, GameScreen.screenHeight - 25 - 1, 17);
            drawFooter(g, 18, 3);
        } else {
            drawFooter(g, 17, 3);
        }
    }

    /**
     * Total = time bonus + kill points + rescue points and bonus, each part also kept for the
     * results screen. It must run before resetLevel, which zeroes the rescue counters.
     */
    private static final void computeScore() {
        score = 0;
        computeTimeBonus();
        computeKillBonus();
        computeRescueBonus();
    }

    /**
     * usedTime is the limit minus the time left. Any usedTime below the limit pays the limit times
     * four (800 << 2 = 3200); at or beyond the limit the bonus is 0.
     */
    private static final void computeTimeBonus() {
        timeBonus = 0;
        int usedTime = timeLimits[levelIndexB] - heroTimer;
        if (usedTime < timeLimits[levelIndexB] >> 1) {
            timeBonus = timeLimits[levelIndexB] << 2;
        } else if (usedTime < timeLimits[levelIndexB]) {
            timeBonus = timeLimits[levelIndexB] << 2;
        } else {
            timeBonus = 0;
        }
        score += timeBonus;
    }

    /**
     * Points per kill by category are 100, 300 and 200, so 2 kills in category 1 give 600.
     */
    private static final void computeKillBonus() {
        int[] scoreValues = {100, 300, 200};
        for (int i = 0; i < scoreTable.length; i++) {
            scoreTable[i] = GameScreen.killCounts[i] * scoreValues[i];
            score += scoreTable[i];
        }
    }

    /**
     * Pays 200 per unit of the counter chosen by bonusType (none for -1), plus 1000 when
     * bonusEarned is set. Saving 3 with bonusType 0 and the bonus earned adds 600 + 1000.
     */
    private static final void computeRescueBonus() {
        levelBonus = 0;
        bonusItems = 0;
        bonusUnits = 0;
        switch (bonusType) {
        case 0:
        case 2:
            bonusUnits = GameScreen.savedCount;
            break;
        case 1:
            bonusUnits = GameScreen.rescuedCount;
            break;
        default:
            break;
        }
        levelBonus = bonusUnits * 200;
        score += levelBonus;
        if (bonusEarned) {
            bonusItems = 1000;
            score += bonusItems;
        }
    }

    /**
     * Also sets heroTimer to 600, whatever the stage's timeLimits entry.
     */
    public static final void resetKillCounts()
    {
        for (int index = 0; index < GameScreen.killCounts.length; index++) {
            GameScreen.killCounts[index] = 0;
        }
        heroTimer = 600;
    }

    /**
     * Clears the result flags and the shown score before the next stage.
     */
    public static final void clearScores()
    {
        bonusEarned = false;
        bonusType = -1;
        resultShown = false;
        scoreCount = 0;
    }

    /**
     * The 5 key skips the count-up. The left soft key keeps the best score, saves records and
     * returns to stage select. Right soft or clear, once the count has finished and no shake is
     * running, keeps the best score and moves on: to the next stage's loading page or, after the
     * last stage, to the ending (mode 4). The confirm keys are released every frame.
     */
    private final void updateResultInput()
    {
        if (isKeyHeld(53)) {
            if (scoreCount != score) {
                scoreCount = score;
            }
        } else if (!isKeyHeld(KEY_SOFT_RIGHT_ACTION) && !isKeyHeld(KEY_CLEAR)) {
            if (isKeyHeld(KEY_SOFT_LEFT_ACTION)) {
                if (scoreCount > GameScreen.bestScores[levelIndexB]) {
                    GameScreen.bestScores[levelIndexB] = scoreCount;
                }
                clearScores();
                resetKillCounts();
                screenModeA = 3;
                screenState = 8;
                gameMode = 0;
                menuSelection = GameScreen.unlockedStage;
                GameScreen.saveRecords();
                keyReleased(KEY_SOFT_LEFT_ACTION);
            }
        } else if (scoreCount == score && !shakeActive) {
            if (scoreCount > GameScreen.bestScores[levelIndexB]) {
                GameScreen.bestScores[levelIndexB] = scoreCount;
            }
            clearScores();
            resetKillCounts();
            // The next stage's first map is loaded through the loading page, with the level intro
            // flag set again.
            if (levelIndexB < GameScreen.missionLevels.length - 1) {
                screenModeA = 3;
                setMenuState(2);
                levelIndexB++;
                levelIndexA = GameScreen.missionLevels[levelIndexB][0];
                PlayerUnit.firstInit = true;
                scrollY = 0;
            } else {
                System.out.println("< finish game >");
                setGameMode(4);
                if (scoreCount > GameScreen.bestScores[levelIndexB]) {
                    GameScreen.bestScores[levelIndexB] = scoreCount;
                }
                clearScores();
                resetKillCounts();
            }
            GameScreen.saveRecords();
            resetDialog();
        }
        keyReleased(KEY_SOFT_RIGHT_ACTION);
        keyReleased(KEY_CLEAR);
        keyReleased(53);
    }

    /**
     * Sets the dialog font and draws the screen chosen by screenModeA; InputHandler then draws its
     * layer over every screen. Exceptions are printed so a bad frame does not stop the repaint
     * cycle.
     */
    public void paint(Graphics g)
    {
        g.setFont(dialogFont);
        try {
            switch (screenModeA) {
            case 0:
            case 1:
                g.setColor(268435455);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.drawImage(GameScreen.missionImages[0], 0, 0, 20);
                break;
            case 2:
                drawTitle(g);
                break;
            case 3:
                drawMenuScreen(g);
                break;
            case 4:
                drawGame(g);
                break;
            case 5:
                drawMenuBackground(g);
                g.setColor(16773120);
                g.drawString(GameScreen.uiTexts[40], GameScreen.screenWidth >> 1, 80, 17);
                break;
            case 6:
                drawIntro(g);
                break;
            default:
                break;
            }
            InputHandler.draw(g);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Err paint:   ").append(e).toString());
        }
    }

    /**
     * Draws a shadow under the hero and under each NPC whose state is not 0, when its box, centred
     * on its position and sized from the MarkerUnit tables, is visible. NPC shadows use half the
     * unit height and the hero's the full height.
     */
    private static final void drawShadows(Graphics g)
    {
        int debug = 0;
        try {
            debug = 3;
            if (hero.state != 0) {
                if (gameData.isRectVisible(hero.x - cameraX - (MarkerUnit.unitWidths[hero.kind] >> 1),
                        hero.y - cameraY - (MarkerUnit.unitHeights[hero.kind] >> 1),
                        MarkerUnit.unitWidths[hero.kind], MarkerUnit.unitHeights[hero.kind])) {
                    debug = 4;
                    gameData.drawShadow(g, hero.x, hero.y, MarkerUnit.unitWidths[hero.kind], MarkerUnit.unitHeights[hero.kind]);
                    debug = 5;
                }
            }
            for (int index = 0; index < npcs.length; ++index) {
                if (npcs[index].state != 0) {
                    if (gameData.isRectVisible(npcs[index].x - cameraX - (MarkerUnit.unitWidths[npcs[index].cartoonIndex] >> 1),
                            npcs[index].y - cameraY - (MarkerUnit.unitHeights[npcs[index].cartoonIndex] >> 1),
                            MarkerUnit.unitWidths[npcs[index].cartoonIndex], MarkerUnit.unitHeights[npcs[index].cartoonIndex])) {
                        debug = 4;
                        gameData.drawShadow(g, npcs[index].x, npcs[index].y, MarkerUnit.unitWidths[npcs[index].cartoonIndex],
                                MarkerUnit.unitHeights[npcs[index].cartoonIndex] >> 1);
                        debug = 5;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("err in updateTop()------").append(e).append("  debug=").append(debug).toString());
        }
    }

    /**
     * Shows the ending for 150 frames counted on timer, then returns to the main menu with the
     * dialog state cleared.
     */
    public void updateEnding()
    {
        ++timer;
        if (timer > 150) {
            setScreenMode(3);
            screenState = 0;
            menuSelection = 0;
            pageCursor = 0;
            timer = 0;
            dialogCursorC = 0;
            actorX = -24;
            resetDialog();
        }
    }

    /**
     * The ending text, stageTexts[30], types out one character per frame at 4 lines per page.
     */
    public void drawEnding(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawImage(GameScreen.missionImages[4], 0, 0, 20);
        g.drawImage(GameScreen.missionImages[4], 120, 0, 20);
        drawDialogText(g, GameScreen.stageTexts[30], 10, 50, 4, GameScreen.screenWidth - 15, 0, 0, 0xffffff);
    }

    /**
     * Once the hero is inactive, 40 frames of the game-over cover pass, counted on timer, before
     * the game returns to the main menu and resets the hero, the kill counts and the level.
     */
    public void checkHeroDeath()
    {
        if (!hero.isActive()) {
            timer++;
            if (timer > 40) {
                effectSize = 0;
                timer = 0;
                hitFlag = 0;
                actorX = -24;
                setScreenMode(3);
                setMenuState(0);
                setGameMode(0);
                menuSelection = 0;
                pageCursor = 0;
                hero.reset();
                resetKillCounts();
                resetLevel();
            }
        }
    }

    /**
     * Covers the whole screen with the game-over image and text while the hero is inactive.
     */
    public void drawGameOver(Graphics g)
    {
        if (!hero.isActive()) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(GameScreen.missionImages[0], GameScreen.screenWidth >> 1, 35, 17);
            g.setColor(16773120);
            g.drawString(GameScreen.uiTexts[41], GameScreen.screenWidth >> 1, 163, 17);
        }
    }

    /**
     * Puts the run's per-level state back to its start: camera, spawn point (-1, -1, so placeHero
     * reads heroStarts), rescue counters, saved map groups, hero, all pools, kill tallies, and the
     * gate and unique-monster flags.
     */
    public void resetLevel() {
        messageVisible = false;
        cameraX = 0;
        cameraY = 0;
        GameScreen.spawnX = -1;
        GameScreen.spawnY = -1;
        GameScreen.rescuedCount = 0;
        GameScreen.savedCount = 0;
        clearTileTables();
        hero.reset();
        hero.resetState();
        resetEntities();
        for (int index = 0; index < Monster.killTallies.length; ++index) {
            Monster.killTallies[index] = 0;
        }
        Trigger.gateOpened = false;
        Monster.uniqueSpawned = false;
    }

    /**
     * Finishes the stage once a mission has set levelDonePending and both the shake and any dialog
     * are over. The score is computed first, while rescuedCount and savedCount are still intact,
     * because resetLevel zeroes them. The level-complete text then shows, and the next stage
     * unlocks if this was the newest one and another exists.
     */
    public void checkLevelFinished() {
        if (levelDonePending && !shakeActive && isDialogDone()) {
            System.out.println("<finishLevel>");
            computeScore();
            setGameMode(12);
            resetLevel();
            levelDonePending = false;
            if (GameScreen.unlockedStage == levelIndexB && GameScreen.unlockedStage < GameScreen.missionLevels.length - 1) {
                GameScreen.unlockedStage = (byte) (levelIndexB + 1);
            }
            hero.executeCommand(0);
            for (int index = 0; index < Monster.killTallies.length; ++index) {
                Monster.killTallies[index] = 0;
            }
            Trigger.gateOpened = false;
            Monster.uniqueSpawned = false;
        }
    }

    /**
     * Restarts from map index: stops any shake, records state in GameScreen, frees the pools,
     * resets the cursor sprite and opens the loading page, from which play begins.
     */
    public void loadSavedLevel(int index)
    {
        stopShake();
        PlayerUnit.firstInit = false;
        GameScreen.saveLoaded = false;
        heroState = (byte) index;
        GameScreen.recordAction(this);
        resetEntities();
        hud.cursorSprite.state = 0;
        levelIndexA = heroState;
        screenModeA = 3;
        setMenuState(2);
    }

    /**
     * Sets every mission of the stage back to 0, not started.
     */
    public static void clearMissionStates() {
        for (int index = 0; index < hero.missionStates.length; ++index) {
            hero.missionStates[index] = 0;
        }
    }

    /**
     * Offers an event to every mission of the current stage. A mission whose start event (column
     * 1) matches may start, one whose finish event (column 2) matches may finish, and each is then
     * checked for stage completion and bonus. Afterwards collectibles tied to finished missions
     * are removed. States are indexed by mission id minus the stage's first mission id, which must
     * be a valid index into hero.missionStates.
     */
    public void checkMissions(int eventId)
    {
        int debug = 0;
        int missionId = 0;
        try {
            for (int n = 0; n < GameScreen.stageMissions[levelIndexB].length; n++) {
                int mission = GameScreen.stageMissions[levelIndexB][n];
                missionId = mission;
                debug = 11;
                if (GameScreen.missions[mission][1] == eventId) {
                    debug = 2;
                    tryStartMission(eventId, mission);
                    debug = 3;
                }
                debug = 22;
                if (GameScreen.missions[mission][2] == eventId) {
                    debug = 1;
                    tryFinishMission(eventId, mission);
                }
                debug = 33;
                handleMissionComplete(mission);
                checkBonusMission(mission);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("mission err-----").append(e).append("  debug=").append(debug)
                    .append("   mission_id=").append(missionId).toString());
        }
        removeMissionCollectibles();
    }

    /**
     * A mission in state 0 moves to 1 when its start condition (column 3) holds or it has none
     * (-1). Its start dialog (column 5), if any, then opens, with the hero put in state 2 and
     * command 0. lastEventId is set first because condition kind 3 compares against it.
     */
    public static void tryStartMission(int eventId, int missionId)
    {
        byte[] states = hero.missionStates;
        if (states[missionId - GameScreen.stageMissions[levelIndexB][0]] == 0) {
            lastEventId = (short) eventId;
            if (GameScreen.missions[missionId][3] != -1) {
                if (isStartConditionMet(GameScreen.missions[missionId][3])) {
                    states[missionId - GameScreen.stageMissions[levelIndexB][0]] = 1;
                    if (GameScreen.missions[missionId][5] != -1) {
                        loadDialogSequence(GameScreen.missions[missionId][5]);
                        setGameMode(1);
                        hero.setState(2);
                        hero.commandState = 0;
                    }
                }
            } else {
                states[missionId - GameScreen.stageMissions[levelIndexB][0]] = 1;
                if (GameScreen.missions[missionId][5] != -1) {
                    loadDialogSequence(GameScreen.missions[missionId][5]);
                    setGameMode(1);
                    hero.setState(2);
                    hero.commandState = 0;
                }
            }
        }
    }

    /**
     * A mission in state 1 moves to 2 when its finish condition (column 4) holds, opening dialog
     * column 6. When the condition fails, dialog column 7 plays instead and the mission stays in
     * state 1. A mission with no finish condition (-1) never finishes here.
     */
    public static void tryFinishMission(int eventId, int missionId)
    {
        byte[] states = hero.missionStates;
        if (states[missionId - GameScreen.stageMissions[levelIndexB][0]] == 1) {
            lastEventId = (short) eventId;
            if (GameScreen.missions[missionId][4] != -1) {
                if (isFinishConditionMet(GameScreen.missions[missionId][4])) {
                    states[missionId - GameScreen.stageMissions[levelIndexB][0]] = 2;
                    if (GameScreen.missions[missionId][6] != -1) {
                        loadDialogSequence(GameScreen.missions[missionId][6]);
                        setGameMode(1);
                        hero.setState(2);
                        hero.commandState = 0;
                    }
                } else if (GameScreen.missions[missionId][7] != -1) {
                    loadDialogSequence(GameScreen.missions[missionId][7]);
                    setGameMode(1);
                    hero.setState(2);
                    hero.commandState = 0;
                }
            }
        }
    }

    /**
     * missionInfoB rows are (kind, value). Kind 0 always passes, 1 needs mission value finished
     * (state 2), 2 needs it started (state 1), and 3 needs lastEventId to equal value and consumes
     * it.
     */
    static boolean isStartConditionMet(int conditionId)
    {
        switch (GameScreen.missionInfoB[conditionId][0]) {
            case 0:
                return true;
            case 1:
                if (hero.missionStates[GameScreen.missionInfoB[conditionId][1] - GameScreen.stageMissions[levelIndexB][0]] == 2) {
                    return true;
                }
                break;
            case 2:
                if (hero.missionStates[GameScreen.missionInfoB[conditionId][1] - GameScreen.stageMissions[levelIndexB][0]] == 1) {
                    return true;
                }
                break;
            case 3:
                if (lastEventId == GameScreen.missionInfoB[conditionId][1]) {
                    lastEventId = -1;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * finishConditions rows are (kind, value). Kinds 1 and 2 compare rescuedCount and savedCount
     * with value exactly. Kind 5 needs the event to match and looks at the first collectible with
     * that actionId: with cartoonIndex 0 it passes at once, otherwise only in state 2, and it
     * fails when there is none. Kind 6 needs mission value finished.
     */
    static boolean isFinishConditionMet(int conditionId)
    {
        switch (GameScreen.finishConditions[conditionId][0]) {
            case 1:
                if (GameScreen.rescuedCount == GameScreen.finishConditions[conditionId][1]) {
                    System.out.println("help enough!!!!!!!!!!");
                    return true;
                }
                break;
            case 2:
                if (GameScreen.savedCount == GameScreen.finishConditions[conditionId][1]) {
                    return true;
                }
                break;
            case 5:
                if (lastEventId == GameScreen.finishConditions[conditionId][1]) {
                    for (int i = 0; i < projectiles.length; i++) {
                        if (projectiles[i].actionId == lastEventId) {
                            if (projectiles[i].cartoonIndex != 0) {
                                if (projectiles[i].state == 2) {
                                    lastEventId = -1;
                                    return true;
                                }
                                return false;
                            }
                            lastEventId = -1;
                            return true;
                        }
                    }
                }
                break;
            case 6:
                if (hero.missionStates[GameScreen.finishConditions[conditionId][1] - GameScreen.stageMissions[levelIndexB][0]] == 2) {
                    return true;
                }
                break;
            case 7:
                // Adds an item slot as a side effect; the mission moves to state 2 right after, so
                // this runs once per mission.
                PlayerUnit.itemCount++;
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs for every stage mission on every event. While mission 16 is finished, each call places
     * collectible 17 at (121, 382); any of missions 17, 29, 36, 47 or 52 finished marks the stage
     * done.
     */
    public void handleMissionComplete(int missionId)
    {
        if (hero.missionStates[missionId - GameScreen.stageMissions[levelIndexB][0]] == 2) {
            switch (missionId) {
                case 16:
                    spawnCollectible(17, 0, 121, 382, 40);
                    break;
                case 17:
                case 29:
                case 36:
                case 47:
                case 52:
                    levelDonePending = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For each finished mission of the stage, removes the collectibles whose actionId is its start
     * or finish event, except those with cartoonIndex 1.
     */
    public static void removeMissionCollectibles()
    {
        for (int n = 0; n < GameScreen.stageMissions[levelIndexB].length; n++) {
            int mission = GameScreen.stageMissions[levelIndexB][n];
            if (hero.missionStates[mission - GameScreen.stageMissions[levelIndexB][0]] == 2) {
                byte startEvent = GameScreen.missions[mission][1];
                byte finishEvent = GameScreen.missions[mission][2];
                for (int i = 0; i < projectiles.length; i++) {
                    if ((projectiles[i].actionId == startEvent || projectiles[i].actionId == finishEvent) && projectiles[i].cartoonIndex != 1) {
                        projectiles[i].remove();
                    }
                }
            }
        }
    }

    /**
     * Missions 14, 23, 30 and 36 set bonusType as soon as they are checked, whatever their state;
     * finishing one of them also earns the 1000-point bonus.
     */
    public static void checkBonusMission(int missionId)
    {
        switch (missionId) {
            case 14:
                bonusType = 0;
                break;
            case 23:
                bonusType = 2;
                break;
            case 30:
                bonusType = 1;
                break;
            case 36:
                bonusType = 1;
                break;
            default:
                break;
        }
        if (hero.missionStates[missionId - GameScreen.stageMissions[levelIndexB][0]] == 2
                && (missionId == 14 || missionId == 23 || missionId == 30 || missionId == 36)) {
            bonusEarned = true;
        }
    }

    /**
     * Starts the pickup icon at world position (x, y) with image index into GameScreen.iconRects.
     * flyTick is not reset here, only when a flight ends.
     */
    public static void startFlyIcon(int x, int y, int index)
    {
        flyIconIndex = (byte) index;
        flyActive = true;
        flyX = x;
        flyY = y;
    }

    // the icon rises, pauses, then flies to the top-left corner of the screen
    public static void updateFlyIcon()
    {
        // It rises 2 pixels a frame for ticks 0 to 15, holds for ticks 16 to 25, then moves 5 left
        // and 6 up a frame, clamped 5 pixels inside the view's top-left corner. The flight ends
        // once both clamps hold. Positions are in world pixels, so the target follows the camera.
        if (flyActive) {
            if (flyTick <= 15) {
                flyY -= 2;
            } else if (flyTick > 25) {
                flyX -= 5;
                flyY -= 6;
            }
            if (flyX - cameraX <= 5) {
                flyX = cameraX + 5;
            }
            if (flyY - cameraY <= 5) {
                flyY = cameraY + 5;
            }
            if (flyX - cameraX <= 5 && flyY - cameraY <= 5) {
                flyActive = false;
                flyTick = 0;
            }
            flyTick++;
        }
    }

    /**
     * During the hold (ticks 16 to 25) the icon is drawn only when random(2) is even, which makes
     * it flicker; otherwise it is drawn every frame.
     */
    public static void drawFlyIcon(Graphics g)
    {
        if (flyActive) {
            if (flyTick > 15 && flyTick <= 25) {
                if (GameScreen.random(2) % 2 == 0) {
                    gameData.paintImage(g, GameScreen.iconRects[flyIconIndex][0], GameScreen.iconRects[flyIconIndex][1],
                            GameScreen.iconRects[flyIconIndex][2], GameScreen.iconRects[flyIconIndex][3],
                            flyX - cameraX, flyY - cameraY, GameScreen.images[11]);
                }
            } else {
                gameData.paintImage(g, GameScreen.iconRects[flyIconIndex][0], GameScreen.iconRects[flyIconIndex][1],
                        GameScreen.iconRects[flyIconIndex][2], GameScreen.iconRects[flyIconIndex][3],
                        flyX - cameraX, flyY - cameraY, GameScreen.images[11]);
            }
        }
    }
}
