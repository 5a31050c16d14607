/*
 * Holds the game's shared static state and the routines that load, draw and store it. Images, MIDI
 * music, text, mission tables and per-map object tables come from /res resources, the tile map is
 * decoded into mapTiles, and progress is kept in RMS record stores. A level is set up in order:
 * findMapIndex sets mapIndex and mapSubIndex, loadLevelMap and readMapData read them, then
 * loadLevel sizes the map. Each frame, drawGround scrolls a cached ground image, drawMap adds
 * animated tiles and drawShadow repaints top tile layers over actors. Three timed effects each
 * pair a start method with a per-tick update and a draw method.
 */
package wellarel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * One instance serves as the loader thread's Runnable and owns the per-instance effect timers and
 * pathResult; most other state is static and shared through the class.
 */
public class GameScreen implements Runnable {
    /**
     * The position of each name is the index of its image in images; paintActor uses a texture id
     * as that index, and loadImages leaves slots 1, 8, 9, 10 and 15 for per-level or menu loading.
     */
    static final String[] imageNames = {"cursor", "R0", "R1", "R3", "R5", "R6", "B0", "B1", "R10", "R11", "R12", "R9", "Arrow", "S0", "S1", "R13"};
    static Image mapImage;
    static Image[] images = new Image[imageNames.length];
    static Image[] missionImages = new Image[5];
    static Image titleImage;
    static Image helpImage;
    static Image introImageA;
    static Image introImageB;
    static final byte TILE_SIZE = 16;
    static RecordStore recordStore;
    static Player musicPlayer;
    static VolumeControl volumeControl;
    static Random random = new Random();
    static int randomCounter;
    static Image groundBuffer;
    static Graphics groundGraphics;
    /**
     * Camera position at the last successful drawGround; its difference to the current camera
     * decides how far the cached ground is shifted.
     */
    static int prevCameraX;
    static int prevCameraY;
    static boolean mapDirty;
    /**
     * Inclusive tile bounds of the visible area, set by updateViewBounds and used by drawGround
     * and drawMap.
     */
    static int viewStartCol;
    static int viewEndCol;
    static int viewStartRow;
    static int viewEndRow;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static final byte HINT_STEPS = 5;
    static byte mapFlag = 0;
    static final byte STATE_IDLE = 0;
    static final byte STATE_ACTIVE = 1;
    static final byte STATE_DONE = 2;
    static final byte STATE_SKIP = 3;
    static final byte STATE_FADE = 4;
    /**
     * Only its length is read: recordAction calls recordState once per entry, for phases 0 to 4.
     */
    static final byte[] cycleOrder = {0, 1, 2, 3, 4};
    /**
     * Written by saveGame as ints and cast back to bytes by readGame.
     */
    static byte[] killCounts = new byte[3];
    static byte unlockedStage = 0;
    /**
     * Six best scores, stored by saveRecords as shorts after unlockedStage.
     */
    static short[] bestScores = new short[6];
    static int storedScore = 0;
    static int storedEnergy = 0;
    static byte enemyRecordId = 0;
    static byte triggerRecordId = 0;
    static byte collectibleRecordId = 0;
    static byte extraMonsterRecordId = 0;
    static byte monsterRecordId = 0;
    /**
     * Per-map tables with 13 rows, one per position of a map inside its mission (the longest row
     * of missionLevels has 13 codes); recordState fills one row, using -1 for an entry that is not
     * kept, and saveGame stores every row.
     */
    static byte[][] npcSeeds = new byte[13][10];
    static byte[][] triggerStates = new byte[13][38];
    static byte[][] triggerValues = new byte[13][38];
    static byte[][] projectileStates = new byte[13][10];
    static byte[][] monsterStates = new byte[13][5];
    static byte[][] enemyStates = new byte[13][30];
    static byte recordIndex = 0;
    static int recordCursor = 0;
    /**
     * Map positions already recorded by recordAction; recordIndex is the next slot to fill.
     */
    static byte[] recordedItems = new byte[13];
    static int[] levelCounters = {0, 0, 0, 0, 0};
    /**
     * Hero position restored by readGame; -1 until a save has been read.
     */
    static int spawnX = -1;
    static int spawnY = -1;
    static int rescuedCount;
    static int savedCount;
    static boolean saveLoaded;
    static boolean loadRequested = true;
    static boolean ready;
    static boolean loading;
    static boolean soundOn = true;
    static boolean fadeActive;
    static int volume = 50;
    static int mapIndex;
    static int mapSubIndex;
    /**
     * Rebuilt on every drawShadow call with the five tiles it checks.
     */
    static int[][] tileCoords;
    static int lineCount;
    static final int[] dialogColors = {16777215, 16762032, 16777215};
    /**
     * Output of splitText, filled from index lineCount onward; 80 lines at most.
     */
    static String[] wrappedLines = new String[80];
    /**
     * Returned by findFreeTile itself, so each call overwrites the result of the previous one.
     */
    int[] pathResult = new int[2];
    static int mapWidth = 0;
    static int mapHeight = 0;
    static int tileCols;
    static int tileRows;
    static int currentTile;
    static int searchId;
    static byte tileSize = 16;
    static final byte DEFAULT_MODE = 0;
    static final byte ROUTE_NONE = 0;
    static final byte ROUTE_FORWARD = 1;
    static final byte ROUTE_BACK = 2;
    static final byte DRAW_NORMAL = 0;
    static final byte DRAW_MIRRORED = 1;
    /**
     * Indexed [column][row]; isBlocked treats 1 as blocked and findFreeTile treats 0 as free.
     */
    static byte[][] walkability;
    static int[] heap;
    static int[][] visitStamp;
    static int[] heapX;
    static int[] heapY;
    static int[][] cameFromX;
    static int[][] cameFromY;
    static int[] fScore;
    static int[][] gCost;
    static int[] heuristic;
    /**
     * Map codes per mission. A map's position in its row selects its mapOffsets entry and its row
     * in the recordState tables; codes run on without gaps, so a code minus its row's first entry
     * gives that position.
     */
    static final byte[][] missionLevels = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, {13, 14, 15, 16, 17, 18, 19, 20}, {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32}, {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44}, {45, 46, 47, 48, 49, 50, 51, 52}, {53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64}};
    static final byte[] bobOffsets = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 4, 3, 2, 1};
    static final byte[] frameSizes = {0, 16, 16, 13, 29, 13, 42, 12, 54, 10, 64, 13};
    static byte[] hintCosts = {1, 2, 1, 1, 2, 3};
    static String[] missionNames = {"英国空降特勤队", "专门负责高难度的情报收", "集和反恐怖活动", "拉斯维加斯", "渡假的最佳圣地", "英国空降特勤队精英队员", "安东尼进入了悠闲的长假", "一名联络部的人员找到了", "安东尼，传达了总部要他", "火速归队的命令……"};
    static final String[] uiTexts = {"任务 ", "：", "进入", "返回", "最高得分", "任务选择", "必要任务", "可选任务", "是否开启音乐？", "是", "否", "得分统计", "打倒敌人", "巡逻兵", "弓弩兵", "巨剑战士", "×", "继续", " ", "时间得分", "按“5”键跳过", "解救人质", "安装炸弹", "任务奖励", "最后得分", "新记录", "---小提示---", "跳过", "任务总结", "游戏帮助", "关于", "音乐设置", "详细介绍\n玩家扮演传奇人物罗宾汉逃出牢狱并一次又一次地潜入并打击邪恶州长的地盘暗杀是游戏中最常见的攻击方式如果距离合适弩箭也是不错的选择但是要注意尽量避免进入敌人的视野。场景中的机关种类十分丰富，看似平静的地面往往隐藏着锋利的尖刺，玩家需要在可疑的地方使用光明之粉来探索隐藏的机关游戏中的任务种类十分丰富由逃狱、救人、盗取信件、破坏等任务类型构成了故事的主线合理使用得到的物品是顺利完成任务的一个重要环节光明之粉可以显示场景中隐藏的机关，也可以在小地图上显示敌人的分布状况；加速药水可以在短时间内大幅提高玩家的移动速度最适合那些偷盗类任务.\n 操作方法：\n左软键确定,右软键返回\n游戏中按左软键弹出菜单\n用方向键控制光标移动或用手机键盘的2,8,4,6键控制光标的上、下、左、右移动，然后在目标点按下5键，人物会根据目标点的不同而做出相应的动作。\n点击空地：人物行走\n点击敌人：发动攻击\n点击物品：获得物品\n点击士兵：解救士兵\n点击文件：获取文件\n按“0”键可以弹出装备菜单，选择目标装备后按“5”键确定。\n按“7”键可以打开/关闭缩略地图。", "运营：\n示例运营\n示例科技公司\n网址：www.operator.example\n客服电话：0000000000\nE-mail：service@operator.example\n开发商：示例工作室\n", "记录为空", "音乐已", " [开]", " [关]", "音量", "保存成功！", "按“5”键返回游戏", "任务失败", "存储游戏", "返回游戏", "游戏设置", "游戏帮助", "结束游戏"};
    static final short[] heroStarts = {4, 65, 150, 4, 80, 960, 0, 160, 432, 6, 208, 336, 4, 592, 128, 0, 128, 304};
    public static final int MAX_TOUCH = 8;
    public static short[] enemyRecords;
    /**
     * Byte offset of each map's block in /res/enemy; npcOffsets, remoraOffsets, supplyOffsets,
     * trapOffsets and doorOffsets do the same for their own resource files.
     */
    public static final int[] enemyOffsets = {0, 4, 24, 44, 80, 148, 184, 220, 224, 260, 328, 364, 368, 372, 408, 476, 512, 548, 632, 684, 752, 756, 776, 796, 832, 868, 888, 908, 928, 980, 984, 1020, 1040, 1044, 1064, 1084, 1088, 1108, 1128, 1164, 1200, 1268, 1320, 1388, 1424, 1460, 1496, 1548, 1584, 1620, 1656, 1692, 1760, 1764, 1768, 1772, 1808, 1876, 1912, 1980, 2048, 2116, 2248, 2252, 2336, 2436};
    public static final int LEVEL_COUNT = 5;
    public static short[] collectibleRecords;
    public static final int[] npcOffsets = {0, 34, 58, 82, 96, 120, 124, 128, 132, 146, 150, 164, 178, 192, 226, 240, 274, 298, 302, 306, 330, 334, 348, 352, 366, 380, 384, 388, 392, 396, 410, 424, 428, 452, 466, 470, 474, 488, 512, 536, 550, 564, 568, 582, 586, 600, 614, 628, 642, 646, 650, 654, 668, 682, 696, 720, 724, 738, 742, 756, 760, 774, 788, 792, 806, 820};
    public static final byte DRUG_SLOTS = 4;
    public static short[] monsterRecords;
    public static final int[] remoraOffsets = {0, 36, 200, 244, 280, 396, 504, 540, 640, 708, 768, 860, 880, 940, 952, 956, 984, 996, 1016, 1020, 1032, 1036, 1040, 1052, 1056, 1060, 1064, 1076, 1080, 1100, 1104, 1116, 1128, 1132, 1216, 1268, 1296, 1348, 1400, 1492, 1584, 1668, 1880, 2068, 2152, 2284, 2296, 2308, 2328, 2340, 2352, 2364, 2376, 2380, 2400, 2484, 2512, 2548, 2560, 2604, 2616, 2644, 2672, 2684, 2696, 2700};
    public static final byte TRAP_COUNT = 3;
    public static short[] extraMonsterRecords;
    public static final int[] supplyOffsets = {0, 4, 14, 24, 34, 44, 48, 52, 62, 66, 76, 80, 84, 88, 98, 102, 112, 116, 126, 130, 134, 138, 148, 158, 174, 178, 182, 186, 202, 212, 222, 232, 242, 246, 250, 260, 270, 286, 290, 306};
    public static final byte DOOR_COUNT = 6;
    public static short[] triggerRecords;
    public static final int[] trapOffsets = {0, 2, 4, 90, 92, 358, 360, 362, 424, 426, 428, 430, 624, 638, 784, 786, 884, 1054, 1200, 1202, 1372, 1374, 1424, 1426, 1428, 1430, 1432, 1434, 1604, 1690, 1704, 1706, 1852, 2106, 2108, 2254, 2256, 2258, 2320, 2418, 2420, 2494, 2556, 2762, 2764, 2910, 2936, 3070, 3156, 3218, 3376, 3438, 3464, 3466, 3468, 3470, 3808, 4098, 4172, 4390, 4512, 4826, 4864, 4866, 5084, 5506};
    public static final byte MAX_ITEMS = 9;
    public static short[] fixedTriggerRecords;
    public static final int[] doorOffsets = {0, 22, 80, 102, 142, 182, 258, 280, 302, 342, 400, 422, 462, 484, 506, 546, 586, 662, 702, 742, 782, 804, 862, 884, 906, 964, 1004, 1026, 1066, 1124, 1146, 1186, 1226, 1248, 1270, 1328, 1350, 1426, 1448, 1470, 1510, 1550, 1590, 1648, 1670, 1692, 1714, 1754, 1794, 1834, 1874, 1914, 1954, 1976, 1998, 2110, 2150, 2316, 2356, 2522, 2598, 2620, 2660, 2682, 2758, 2816};
    /**
     * For each hint frame, pairs of (start, end) distances from the marker point, one pair per
     * line drawMarker draws; hintLineCounts holds the number of pairs, so each row has twice that
     * many entries.
     */
    static final short[][] hintLines = {new short[]{6, 95, 0, 89}, new short[]{0, 87}, new short[]{0, 19, 22, 31, 44, 57, 64, 74, 82, 90}};
    static final byte[] hintLineCounts = {2, 1, 5};
    static boolean hintActive;
    static byte hintFrame;
    /**
     * Five frames of four shorts (source x, y, width, height in images[13]) indexed by drugFrame,
     * which updateLayers keeps between 0 and 4.
     */
    static final short[] drugFrames = {0, 23, 7, 7, 7, 17, 13, 13, 20, 0, 28, 30, 48, 0, 28, 30, 76, 0, 28, 30};
    static boolean drugStarted;
    static boolean drugActive;
    static byte drugCycle;
    static byte drugFrame;
    int[] drugPoint = new int[2];
    static boolean revealHidden;
    boolean slotThreeLocked;
    boolean drugRunning;
    int drugTimer;
    /**
     * Three frames of four shorts indexed by pulseTick (0 to 2) and drawn from images[14].
     */
    static final short[] pulseFrames = {0, 8, 16, 16, 16, 3, 26, 26, 42, 0, 32, 32};
    /**
     * Horizontal and vertical distance of the four pulse copies for pulseFrame 0 and 1.
     */
    static final short[][] pulseOffsets = {new short[]{39, 40}, new short[]{19, 20}};
    static boolean pulseActive;
    static byte pulseFrame;
    static byte pulseTick;
    static int pulseX;
    static int pulseY;
    boolean pulseRunning;
    int pulseTimer;
    boolean slotFourLocked;
    static final int INDEX_A = 0;
    static final int INDEX_B = 1;
    static final int[][] slotPairs = {new int[]{6, 0}, new int[]{7, 1}};
    static final byte[] randomFlags = {0, 0};
    static String[] stageTexts;
    static String[] dialogStrings;
    static byte[][] missions;
    static byte[][] missionInfoB;
    static byte[][] finishConditions;
    static short[][] picData;
    static short[][][] picFrames;
    static short[][][] animations;
    static int mapCount;
    static byte[] mapTileIds;
    static byte[][] mapTiles;
    static byte[][] tileVariants;
    static byte[] walkableTiles;
    /**
     * Byte offset of each sub-map inside /res/map<mapIndex>, indexed [mapIndex][mapSubIndex].
     */
    static final int[][] mapOffsets = {new int[]{0, 468, 1866, 2376, 3241, 5003, 6015, 6731, 7237, 7868, 8649, 9615, 10410, 10854}, new int[]{0, 1316, 2437, 3754, 4919, 6708, 7487, 8920, 9446}, new int[]{0, 743, 1240, 1785, 2387, 2799, 3247, 3915, 4740, 5123, 5850, 6464, 7286}, new int[]{0, 764, 1286, 1693, 2160, 2549, 3138, 4018, 4710, 5750, 6921, 7526, 8444}, new int[]{0, 1088, 2239, 3568, 4673, 5534, 6318, 7422, 7889}, new int[]{0, 492, 1465, 2624, 3873, 5118, 7175, 8147, 9507, 11753, 12139, 13499, 15090}};
    /**
     * Source rectangles (x, y, width, height) inside images[11], used by drawItemIcon.
     */
    static final int[][] iconRects = {new int[]{0, 0, 13, 13}, new int[]{13, 0, 13, 13}, new int[]{26, 0, 13, 13}, new int[]{39, 0, 13, 13}, new int[]{52, 0, 13, 13}, new int[]{0, 13, 7, 9}, new int[]{7, 13, 7, 9}};
    /**
     * Maps a frame number passed to drawItemIcon to a row of iconRects.
     */
    final byte[] iconIndex = {0, 1, 2, 3, 4};
    static final String[] itemNames = {"空手", "短刀", "弓箭", "显隐形药剂", "加速药剂"};
    static final int[][] dialogSequences = {new int[]{0}, new int[]{1}, new int[]{2}, new int[]{3}, new int[]{4, 5, 6}, new int[]{7}, new int[]{8}, new int[]{9}, new int[]{10}, new int[]{11}, new int[]{12}, new int[]{13}, new int[]{14, 15, 16}, new int[]{17, 18}, new int[]{19}, new int[]{20}, new int[]{21}, new int[]{22}, new int[]{23, 24}, new int[]{25, 26, 27, 28, 29}, new int[]{30}, new int[]{31}, new int[]{32}, new int[]{33}, new int[]{34, 35}, new int[]{36}, new int[]{37}, new int[]{38}, new int[]{39, 40, 41, 42, 43, 44}, new int[]{45}, new int[]{46}, new int[]{47}, new int[]{48}, new int[]{49}, new int[]{50}, new int[]{51}, new int[]{52}, new int[]{53, 54}, new int[]{55, 56, 57}, new int[]{58}, new int[]{59}, new int[]{60}, new int[]{61, 62, 63, 64, 65}, new int[]{66, 67}, new int[]{68, 69, 70, 71}, new int[]{72}, new int[]{73}, new int[]{74}, new int[]{75, 76}, new int[]{77}, new int[]{78}, new int[]{79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89}, new int[]{90}, new int[]{91}, new int[]{92}, new int[]{93}, new int[]{94, 95}, new int[]{96}, new int[]{97}, new int[]{98}, new int[]{99}};
    static final int[][] stageMissions = {new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17}, new int[]{18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29}, new int[]{30, 31, 32, 33, 34, 35, 36}, new int[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47}, new int[]{48, 49, 50, 51, 52}, new int[]{53, 54, 55, 56, 57, 58, 59, 60, 61}};
    /**
     * Rows of tile values for animated tiles; a tile value t of 90 or more uses row t - 90.
     */
    static byte[][] cartoonPool = {new byte[]{0}};

    /**
     * Starting at -1 makes the first updateEffects show frame 0, and drawMarker draws nothing until
     * then.
     */
    public void startHint() {
        hintActive = true;
        hintFrame = -1;
    }

    /**
     * Call once per tick after startHint: frames go -1, 0, 1, 2, and the tick after frame 2 ends
     * the hint and sets GameCanvas.startHeld.
     */
    public void updateEffects() {
        if (hintActive) {
            hintFrame++;
            if (hintFrame > 2) {
                hintFrame = -1;
                hintActive = false;
                GameCanvas.startHeld = true;
            }
        }
    }

    /**
     * Draws the current hint frame as straight lines leading away from (x, y): direction 0 goes
     * up, 2 right, 4 down and 6 left; any other direction draws nothing.
     */
    public void drawMarker(Graphics g, int direction, int x, int y) {
        if (hintActive && hintFrame >= 0) {
            // The clip is widened to the full screen because paintImage leaves a small clip on g.
            g.setClip(0, 0, screenWidth, screenHeight);
            int color = 0;
            byte lineCount = hintLineCounts[hintFrame];
            for (int i = 0; i < lineCount; i++) {
                // The first line of frame 0 gets a different colour and is moved one pixel
                // sideways, since color also serves as that offset.
                if (hintFrame == 0 && i == 0) {
                    g.setColor(16777215);
                    color = 1;
                } else {
                    g.setColor(16773120);
                    color = 0;
                }
                switch (direction) {
                    case 0:
                        g.drawLine(x - color, y - hintLines[hintFrame][0 + (i * 2)], x - color, y - hintLines[hintFrame][1 + (i * 2)]);
                        break;
                    case 2:
                        g.drawLine(x + hintLines[hintFrame][0 + (i * 2)], y - color, x + hintLines[hintFrame][1 + (i * 2)], y - color);
                        break;
                    case 4:
                        g.drawLine(x - color, y + hintLines[hintFrame][0 + (i * 2)], x - color, y + hintLines[hintFrame][1 + (i * 2)]);
                        break;
                    case 6:
                        g.drawLine(x - hintLines[hintFrame][0 + (i * 2)], y - color, x - hintLines[hintFrame][1 + (i * 2)], y - color);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * revealHidden stays set, because updateLayers does not change it; the burst restarts, and the
     * 450-tick timer in updateLayers starts on its next call.
     */
    public void startDrug() {
        revealHidden = true;
        drugActive = true;
        drugFrame = 0;
        drugCycle = 0;
    }

    /**
     * Runs two timers per tick. The burst (drugActive) jumps to a new random point every 5 ticks
     * and stops after 6 jumps, 30 ticks in all; the longer drugRunning timer keeps slot three
     * locked and fills the bar.
     */
    public void updateLayers() {
        if (drugActive) {
            drugRunning = true;
            drugFrame++;
            // drugFrame reaches 5 here and is reset at once, so drawStatusBar only sees 0 to 4.
            if (drugFrame % 5 == 0) {
                drugFrame = 0;
                // randomRange(40, 140) gives 40 to 139 and randomRange(40, 160) gives 40 to 159.
                drugPoint[0] = randomRange(40, 140);
                drugPoint[1] = randomRange(40, 160);
                drugCycle++;
            }
            if (drugCycle >= 6) {
                drugCycle = 0;
                drugActive = false;
            }
        }
        if (drugRunning) {
            this.slotThreeLocked = true;
            this.drugTimer++;
            // Every 50 ticks the level rises by one and the bar moves up a pixel; 450 / 50 = 9
            // steps, so the cap of 9 is reached on the same tick that the reset below clears it.
            if (this.drugTimer % 50 == 0) {
                GameCanvas.drugLevel++;
                GameCanvas.drugBarY--;
                if (GameCanvas.drugLevel >= 9) {
                    GameCanvas.drugLevel = 9;
                }
            }
            // After 450 ticks, slot three is released and the bar and timer are reset, so the next
            // startDrug begins from zero.
            if (this.drugTimer >= 450) {
                this.drugRunning = false;
                this.slotThreeLocked = false;
                GameCanvas.drugLevel = 0;
                GameCanvas.drugBarY = 70;
                this.drugTimer = 0;
            }
        }
    }

    /**
     * Draws the burst frame centred on drugPoint by halving its size; frame 0 is 7 by 7, so at
     * point (100, 60) it lands at (97, 57).
     */
    public void drawStatusBar(Graphics g) {
        if (drugActive) {
            try {
                short oX = drugFrames[drugFrame << 2];
                short oY = drugFrames[1 + (drugFrame << 2)];
                short w = drugFrames[2 + (drugFrame << 2)];
                short h = drugFrames[3 + (drugFrame << 2)];
                paintImage(g, oX, oY, w, h, this.drugPoint[0] - (w >> 1), this.drugPoint[1] - (h >> 1), images[13]);
            } catch (Exception e) {
                System.out.println("HideDrug err------------" + e + ",hidedrug_frame=" + ((int) drugFrame));
            }
        }
    }

    /**
     * Starts the pulse animation at (x, y); the speed timer in updateOverlays starts on its next
     * call.
     */
    public void startPulse(int x, int y) {
        pulseActive = true;
        pulseX = x;
        pulseY = y;
        pulseFrame = 0;
        pulseTick = 0;
    }

    /**
     * Advances pulseFrame every third tick, so frames 0, 1 and 2 last three ticks each and the
     * ninth call ends the animation; the separate pulseRunning timer keeps slot four locked and
     * sets the hero's speed.
     */
    public void updateOverlays() {
        if (pulseActive) {
            pulseRunning = true;
            pulseTick = (byte) (pulseTick + 1);
            if (pulseTick > 2) {
                pulseTick = 0;
                pulseFrame = (byte) (pulseFrame + 1);
            }
            if (pulseFrame > 2) {
                pulseFrame = 0;
                pulseActive = false;
            }
        }
        if (pulseRunning) {
            this.pulseTimer++;
            // Uses the same 50-tick bar step as the drug timer, with pulseLevel capped at 9.
            if (this.pulseTimer % 50 == 0) {
                GameCanvas.pulseLevel++;
                GameCanvas.pulseBarY--;
                if (GameCanvas.pulseLevel >= 9) {
                    GameCanvas.pulseLevel = 9;
                }
            }
            this.slotFourLocked = true;
            // The hero moves at speed 6 for the first 100 ticks and at 4 afterwards. At tick 450
            // the effect ends and pulseLevel and pulseBarY return to 0 and 84.
            if (this.pulseTimer <= 100) {
                GameCanvas.hero.moveSpeed = 6;
            } else if (this.pulseTimer > 100) {
                GameCanvas.hero.moveSpeed = 4;
                if (this.pulseTimer >= 450) {
                    this.pulseRunning = false;
                    this.slotFourLocked = false;
                    this.pulseTimer = 0;
                    GameCanvas.pulseLevel = 0;
                    GameCanvas.pulseBarY = 84;
                }
            }
        }
    }

    /**
     * Frames 0 and 1 draw four copies at the corners of a box around (pulseX, pulseY), first 39 by
     * 40 pixels out and then 19 by 20, so the copies close in; frame 2 draws one copy at the
     * centre.
     */
    public void drawSkillBar(Graphics g) {
        if (pulseActive) {
            // pulseTick (0 to 2) picks the image part, so the part changes every tick, while
            // pulseFrame picks the spread.
            short oX = pulseFrames[pulseTick << 2];
            short oY = pulseFrames[1 + (pulseTick << 2)];
            short w = pulseFrames[2 + (pulseTick << 2)];
            short h = pulseFrames[3 + (pulseTick << 2)];
            if (pulseFrame < 2) {
                paintImage(g, oX, oY, w, h, (pulseX - pulseOffsets[pulseFrame][0]) - (w >> 1), (pulseY - pulseOffsets[pulseFrame][1]) - (h >> 1), images[14]);
                paintImage(g, oX, oY, w, h, ((pulseOffsets[pulseFrame][0] + pulseX) - (w >> 1)) - 0, (pulseY - pulseOffsets[pulseFrame][1]) - (h >> 1), images[14]);
                paintImage(g, oX, oY, w, h, (pulseX - pulseOffsets[pulseFrame][0]) - (w >> 1), (pulseOffsets[pulseFrame][1] + pulseY) - (h >> 1), images[14]);
                paintImage(g, oX, oY, w, h, ((pulseOffsets[pulseFrame][0] + pulseX) - (w >> 1)) - 0, ((pulseOffsets[pulseFrame][1] + pulseY) - (h >> 1)), images[14]);
                return;
            }
            paintImage(g, oX, oY, w, h, pulseX - (w >> 1), pulseY - (h >> 1), images[14]);
        }
    }

    GameScreen() {}

    /**
     * Clearing the sign bit keeps the value non-negative, so the result is 0 to mod - 1; a mod of
     * 0 throws ArithmeticException.
     */
    public int nextRandom(int mod) {
        return (random.nextInt() & Integer.MAX_VALUE) % mod;
    }

    /**
     * Gives min up to max - 1; when max equals min the division is by zero.
     */
    public int randomRange(int min, int max) {
        return (random.nextInt() & Integer.MAX_VALUE) % (max - min) + min;
    }

    // Integer square root, bit by bit.
    public static final int sqrt(int x) {
        // Returns the floor of the root, and 0 for negative input. For x = 10, nothing happens
        // until i = 4: 4 <= 10, so x becomes 6 and y becomes 4. At i = 1, yd = 5 <= 6, so y halves
        // to 2 and then becomes 3, the result.
        int y = 0;
        for (int i = 1073741824; i != 0; i >>= 2) {
            int yd = y + i;
            y >>= 1;
            if (yd <= x) {
                x -= yd;
                y += i;
            }
        }
        return y;
    }

    /**
     * Loads every image that all levels need, skipping slots already filled, then the extra ones
     * that some levels need, chosen by levelIndexA. An exception ends the whole method, so later
     * images stay null; the per-level slots are loaded again even when already set.
     */
    public static final void loadImages() {
        try {
            for (int i = 0; i < images.length; i++) {
                // Slots 1, 8, 9, 10 and 15 are left to the switch below or to loadMenuImages.
                if (images[i] == null && i != 1 && i != 8 && i != 9 && i != 10 && i != 15) {
                    images[i] = Image.createImage(resourcePath(imageNames[i]));
                }
            }
            switch (GameCanvas.levelIndexA) {
                case 13:
                case 16:
                case 19:
                case 37:
                case 38:
                    images[15] = Image.createImage(resourcePath(imageNames[15]));
                    return;
                case 15:
                    images[9] = Image.createImage(resourcePath(imageNames[9]));
                    images[15] = Image.createImage(resourcePath(imageNames[15]));
                    images[10] = Image.createImage(resourcePath(imageNames[10]));
                    return;
                case 53:
                case 55:
                case 56:
                case 58:
                    images[8] = Image.createImage(resourcePath(imageNames[8]));
                    return;
                case 54:
                    images[8] = Image.createImage(resourcePath(imageNames[8]));
                    images[10] = Image.createImage(resourcePath(imageNames[10]));
                    return;
                case 61:
                    images[10] = Image.createImage(resourcePath(imageNames[10]));
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            System.out.println("load image error ,ex = " + e);
        }
    }

    /**
     * Loads images on the loader thread and then starts the game loop. loading must already be
     * true, which startLoading ensures; clearing it ends the loop after one pass unless it is set
     * again in the meantime.
     */
    public void run() {
        while (loading) {
            loadImages();
            StartGame.gameCanvas.startGameLoop();
            loading = false;
        }
    }

    public void startLoading() {
        Thread thread = new Thread(this);
        // loading is set before the thread starts, so run never finds it false on entry.
        loading = true;
        thread.start();
    }

    public static final void initAudio() {
        try {
            // The player is realized but not started; setSoundEnabled(true) starts it. A loop count of
            // -1 repeats the tune until it is stopped.
            musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/res/rts.mid"), "audio/midi");
            musicPlayer.realize();
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            // When the player offers no VolumeControl, setVolume has no effect.
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
            musicPlayer.setLoopCount(-1);
        } catch (Exception e) {
            System.out.println("load music err: " + e);
        }
    }

    /**
     * Does nothing when musicPlayer is null, for example after initAudio failed; media errors are
     * printed, not thrown.
     */
    public static final void setSoundEnabled(boolean on) {
        try {
            if (musicPlayer != null) {
                if (on) {
                    musicPlayer.start();
                } else {
                    musicPlayer.stop();
                }
            }
        } catch (Exception e) {
            System.out.println("musicoff:   " + e);
        }
    }

    public static final void startTitleMusic() {
        setSoundEnabled(soundOn);
    }

    /**
     * Plays a short tone, note 72 for 60 ms at the stored volume, but only while sound is on.
     */
    public void playEffectSound() {
        try {
            if (soundOn) {
                Manager.playTone(72, 60, volume);
            }
        } catch (Exception e) {
            System.out.println("tone err: " + e);
        }
    }

    /**
     * Changes the device level only; the parameter shadows the static volume field, which
     * playEffectSound and initAudio use and which stays unchanged.
     */
    public static final void setVolume(int volume) {
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    public static final void findMapIndex(int mapCode) {
        // The search starts at the current mission, not at mission 0. If the code is not found,
        // mapIndex and mapSubIndex keep their previous values. For example, with levelIndexB 0,
        // code 15 gives mapIndex 1 and mapSubIndex 2.
        int i = GameCanvas.levelIndexB;
        while (i < missionLevels.length) {
            for (int j = 0; j < missionLevels[i].length; j++) {
                if (mapCode == missionLevels[i][j]) {
                    mapIndex = i;
                    mapSubIndex = j;
                    return;
                }
            }
            i++;
        }
    }

    /**
     * Missions 0 to 4 share three tile sheets through mapIndex % 3, so mapIndex 4 loads
     * /res/map1.png, while mission 5 has its own map3. On failure mapImage keeps the previous
     * sheet.
     */
    public static final void loadLevelMap(int mapCode) {
        findMapIndex(mapCode);
        try {
            if (mapIndex != 5) {
                mapImage = Image.createImage(resourcePath(new StringBuffer().append("map").append(mapIndex % 3).toString()));
            } else {
                mapImage = Image.createImage(resourcePath("map3"));
            }
        } catch (IOException e) {
            System.out.println(e + ":  map" + (mapIndex % 3));
        }
    }

    /**
     * Loads the mission-select images M0 to M4 and reloads the cursor and images[11]; one failed
     * image stops the rest.
     */
    public static final void freeImages() {
        try {
            for (int i = 0; i < 5; i++) {
                missionImages[i] = Image.createImage(resourcePath(new StringBuffer().append("M").append(i).toString()));
            }
            images[0] = Image.createImage(resourcePath("cursor"));
            images[11] = Image.createImage(resourcePath("R9"));
        } catch (Exception e) {
            System.out.println("load mission image error ,ex = " + e);
        }
    }

    /**
     * Drops the mission images before loading P0 to P2 so their memory can be reclaimed first;
     * slots 3 and 4 stay null. Each image is tried on its own, so one failure does not stop the
     * others.
     */
    public static final void loadIntroImages() {
        for (int i = 0; i < missionImages.length; i++) {
            missionImages[i] = null;
        }
        System.gc();
        for (int i = 0; i < 3; i++) {
            try {
                missionImages[i] = Image.createImage(resourcePath(new StringBuffer().append("P").append(i).toString()));
            } catch (IOException e) {
                System.out.println(e + ": P" + i);
            }
        }
    }

    /**
     * Clears slots as loadIntroImages does, then loads R0 into images[1] and L1 to L3 into slots 0
     * to 2; here the first failure skips the rest.
     */
    public static final void loadMenuImages() {
        for (int i = 0; i < missionImages.length; i++) {
            missionImages[i] = null;
        }
        System.gc();
        try {
            images[1] = Image.createImage(resourcePath("R0"));
            for (int i = 0; i < 3; i++) {
                missionImages[i] = Image.createImage(resourcePath(new StringBuffer().append("L").append(i + 1).toString()));
            }
        } catch (IOException e) {
            System.out.println("load main menu image error ,ex = " + e);
        }
    }

    /**
     * For example, "cursor" becomes "/res/cursor.png".
     */
    static final String resourcePath(String baseName) {
        return new StringBuffer().append("/res/").append(baseName).append(".png").toString();
    }

    /**
     * The result comes from randomCounter % bound, not from the Random object, so it changes only
     * when randomCounter changes; values above 1000 wrap to 0 first. Example: randomCounter 7 with
     * bound 3 gives 1.
     */
    public static byte random(int bound) {
        if (randomCounter > 1000) {
            randomCounter = 0;
        }
        return (byte) (randomCounter % bound);
    }

    /**
     * Repaints the top layer of layered tiles under five points of an actor's box: left, bottom,
     * right, top and centre around (x, y). Example: x 40, y 50, w 16, h 20 gives tiles (2,3),
     * (2,3), (3,3), (2,2), (2,3), and a tile hit twice is painted twice. Points off the map throw
     * and are caught, and i reports how far it got.
     */
    public void drawShadow(Graphics g, int x, int y, int w, int h) {
        int i = 0;
        try {
            tileCoords = null;
            tileCoords = new int[][]{new int[]{(x - (w >> 1)) >> 4, y >> 4}, new int[]{x >> 4, (y + (h >> 1)) >> 4}, new int[]{(x + (w >> 1)) >> 4, y >> 4}, new int[]{x >> 4, (y - (h >> 1)) >> 4}, new int[]{x >> 4, y >> 4}};
            i = 1;
            for (int n = 0; n < tileCoords.length; n++) {
                // Values -127 to -90 are layered tiles whose top layer sits in tileVariants[t +
                // 127][1].
                if (mapTiles[tileCoords[n][1]][tileCoords[n][0]] < -89 && mapTiles[tileCoords[n][1]][tileCoords[n][0]] >= -127) {
                    i = 2;
                    paintTileTop(g, tileCoords[n][0], tileCoords[n][1]);
                    i = 3;
                }
            }
        } catch (Exception e) {
            System.out.println("UpdateMapTop:  " + e + "   x>>4:   " + (x >> 4) + "   y>>4:   " + (y >> 4) + "  h:   " + h + "  w:  " + w + "   debug=" + i);
        }
    }

    /**
     * Treats x as the horizontal centre and y as the bottom edge of a w by h box; the box counts
     * as visible unless it lies wholly left of, right of, above or below the screen. Example: x -5
     * with w 16 reaches x 3, so it is visible.
     */
    public boolean isRectVisible(int x, int y, int w, int h) {
        if (x + (w >> 1) < 0 || x - (w >> 1) > screenWidth || y < 0 || y - h > screenHeight) {
            return false;
        }
        return true;
    }

    public void readEnemyData(int mapIdx) {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        try {
            // /res/enemy is a chain of per-map blocks. enemyOffsets gives each block's byte
            // offset, and a block is an int count followed by that many shorts: block 1 spans
            // bytes 4..24, i.e. a 4-byte count and 8 shorts. If reading fails before the count,
            // enemyRecords keeps the previous map's data.
            dis = new DataInputStream(getClass().getResourceAsStream("/res/enemy"));
            i = 1;
            dis.skip(enemyOffsets[mapIdx]);
            i = 5;
            int num = dis.readInt();
            // The old array is dropped before the new one is filled, so a failure inside the loop
            // leaves a partly filled array.
            enemyRecords = null;
            enemyRecords = new short[num];
            for (int i3 = 0; i3 < num; i3++) {
                enemyRecords[i3] = dis.readShort();
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readEnemy 1: " + e + "   debug=" + i);
        }
    }

    /**
     * Same block format as readEnemyData, reading /res/npc into collectibleRecords; block 0 spans
     * bytes 0 to 34, a 4-byte count and 15 shorts.
     */
    public void loadLevelItems(int mapIdx) {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/res/npc"));
            i = 1;
            dis.skip(npcOffsets[mapIdx]);
            i = 5;
            int num = dis.readInt();
            collectibleRecords = null;
            collectibleRecords = new short[num];
            for (int i3 = 0; i3 < num; i3++) {
                collectibleRecords[i3] = dis.readShort();
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readEnemy 2: " + e + "   debug=" + i);
        }
    }

    /**
     * Same block format, reading /res/remora into monsterRecords; block 0 is 36 bytes, a count and
     * 16 shorts.
     */
    public void loadLevelMonsters(int mapIdx) {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/res/remora"));
            i = 1;
            dis.skip(remoraOffsets[mapIdx]);
            i = 5;
            int num = dis.readInt();
            monsterRecords = null;
            monsterRecords = new short[num];
            for (int i3 = 0; i3 < num; i3++) {
                monsterRecords[i3] = dis.readShort();
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readEnemy 3: " + e + "   debug=" + i);
        }
    }

    /**
     * Same block format, reading /res/supply into extraMonsterRecords; block 0 is only its 4-byte
     * count, and block 1 spans bytes 4 to 14, a count and 3 shorts.
     */
    public void readSupplyData(int mapIdx) {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/res/supply"));
            i = 1;
            dis.skip(supplyOffsets[mapIdx]);
            i = 5;
            int num = dis.readInt();
            extraMonsterRecords = null;
            extraMonsterRecords = new short[num];
            for (int i3 = 0; i3 < num; i3++) {
                extraMonsterRecords[i3] = dis.readShort();
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readEnemy 4: " + e + "   debug=" + i);
        }
    }

    /**
     * Reads /res/trap into triggerRecords, but here the count is a short. Block 0 spans bytes 0 to
     * 2 and holds only its count; block 2 spans 4 to 90, a count and 42 shorts.
     */
    public void loadLevelTriggers(int mapIdx) {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/res/trap"));
            i = 1;
            dis.skip(trapOffsets[mapIdx]);
            i = 5;
            // readShort is signed, so a stored count above 32767 reads as negative and creating
            // the array throws.
            int num = dis.readShort();
            triggerRecords = null;
            triggerRecords = new short[num];
            for (int i3 = 0; i3 < num; i3++) {
                triggerRecords[i3] = dis.readShort();
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readEnemy 5: " + e + "   debug=" + i);
        }
    }

    /**
     * Reads /res/door into fixedTriggerRecords with an int count; block 0 is 22 bytes, a count and
     * 9 shorts.
     */
    public void loadLevelAnimations(int mapIdx) {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/res/door"));
            i = 1;
            dis.skip(doorOffsets[mapIdx]);
            i = 5;
            int num = dis.readInt();
            fixedTriggerRecords = null;
            fixedTriggerRecords = new short[num];
            for (int i3 = 0; i3 < num; i3++) {
                fixedTriggerRecords[i3] = dis.readShort();
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readEnemy 6: " + e + "   debug=" + i);
        }
    }

    /**
     * Fills stageTexts and then dialogStrings; each reader catches its own errors, so one can fail
     * while the other succeeds.
     */
    public final void loadTextData() {
        readOtherStrings();
        readDialogStrings();
    }

    /**
     * Reads at most 3542 bytes into memory, then an int count followed by that many strings in the
     * DataOutputStream.writeUTF format. A shorter resource leaves zeros at the end, which are
     * never parsed while the count is right; a longer one is cut off at 3542 bytes.
     */
    public final void readOtherStrings() {
        try {
            InputStream is = getClass().getResourceAsStream("/res/other_str");
            byte[] stream_byte = new byte[3542];
            int read = 0, n;
            while (read < stream_byte.length && (n = is.read(stream_byte, read, stream_byte.length - read)) > 0) read += n;
            ByteArrayInputStream bis = new ByteArrayInputStream(stream_byte);
            DataInputStream dis = new DataInputStream(bis);
            int str_num = dis.readInt();
            stageTexts = new String[str_num];
            for (int i = 0; i < str_num; i++) {
                stageTexts[i] = dis.readUTF();
            }
            dis.close();
            bis.close();
            is.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("readother_str: " + e);
        }
    }

    /**
     * Same layout as readOtherStrings with a 10400-byte buffer, filling dialogStrings.
     */
    public final void readDialogStrings() {
        try {
            InputStream is = getClass().getResourceAsStream("/res/dialog_str");
            byte[] stream_byte = new byte[10400];
            int read = 0, n;
            while (read < stream_byte.length && (n = is.read(stream_byte, read, stream_byte.length - read)) > 0) read += n;
            ByteArrayInputStream bis = new ByteArrayInputStream(stream_byte);
            DataInputStream dis = new DataInputStream(bis);
            int str_num = dis.readInt();
            dialogStrings = new String[str_num];
            for (int i = 0; i < str_num; i++) {
                dialogStrings[i] = dis.readUTF();
            }
            dis.close();
            bis.close();
            is.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("readDialog_Str: " + e);
        }
    }

    /**
     * Reads an int mission count, then for each mission three int-prefixed byte arrays in this
     * order: missions, missionInfoB, finishConditions. All three tables are replaced before
     * filling, so a failure leaves the later rows null.
     */
    public void readMissionInfo() {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/res/mission_info"));
            i = 1;
            int i3 = dis.readInt();
            i = 5;
            missions = null;
            missions = new byte[i3][];
            missionInfoB = null;
            missionInfoB = new byte[i3][];
            finishConditions = null;
            finishConditions = new byte[i3][];
            for (int n = 0; n < i3; n++) {
                int k = dis.readInt();
                missions[n] = new byte[k];
                for (int k2 = 0; k2 < k; k2++) {
                    missions[n][k2] = dis.readByte();
                }
                int k3 = dis.readInt();
                missionInfoB[n] = new byte[k3];
                for (int k22 = 0; k22 < k3; k22++) {
                    missionInfoB[n][k22] = dis.readByte();
                }
                int k4 = dis.readInt();
                finishConditions[n] = new byte[k4];
                for (int k23 = 0; k23 < k4; k23++) {
                    finishConditions[n][k23] = dis.readByte();
                }
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readMissionInfo: " + e + "   debug=" + i);
        }
    }

    /**
     * Three sections, all counts as shorts. picData[texture] holds four shorts per patch (x, y,
     * width, height). picFrames[group][frame] holds four shorts per part, as read by paintActor;
     * animations has the same shape.
     */
    public void loadAnimationData() {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/res/pic_info"));
            i = 5;
            int numA = dis.readShort();
            // Each table is dropped before it is refilled, so a read error leaves the earlier
            // tables complete and the current one with null rows.
            picData = null;
            picData = new short[numA][];
            for (int nA = 0; nA < numA; nA++) {
                int sA = dis.readShort();
                picData[nA] = new short[sA];
                for (int suA = 0; suA < sA; suA++) {
                    picData[nA][suA] = dis.readShort();
                }
            }
            i = 55;
            int numB = dis.readShort();
            picFrames = null;
            picFrames = new short[numB][][];
            for (int nB = 0; nB < numB; nB++) {
                int sB = dis.readShort();
                picFrames[nB] = new short[sB][];
                for (int suB = 0; suB < sB; suB++) {
                    int sC = dis.readShort();
                    picFrames[nB][suB] = new short[sC];
                    for (int suC = 0; suC < sC; suC++) {
                        picFrames[nB][suB][suC] = dis.readShort();
                    }
                }
            }
            i = 56;
            int numC = dis.readShort();
            animations = null;
            animations = new short[numC][][];
            for (int nC = 0; nC < numC; nC++) {
                int sD = dis.readShort();
                animations[nC] = new short[sD][];
                for (int suD = 0; suD < sD; suD++) {
                    int sE = dis.readShort();
                    animations[nC][suD] = new short[sE];
                    for (int suE = 0; suE < sE; suE++) {
                        animations[nC][suD][suE] = dis.readShort();
                    }
                }
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readPICInfo: " + e + "   debug=" + i);
        }
    }

    /**
     * Returns the stored value for everything below 90, that is plain tiles (-89 to 89), layered
     * tiles (-127 to -90) and -128; only values 90 to 127 go through randomCartoonTile.
     */
    public byte getTile(int col, int row) {
        if (mapTiles[row][col] < 90 && mapTiles[row][col] > -90) {
            return mapTiles[row][col];
        }
        if (mapTiles[row][col] > -128 && mapTiles[row][col] < -89) {
            return mapTiles[row][col];
        }
        if (mapTiles[row][col] <= 89 || mapTiles[row][col] >= 128) {
            return mapTiles[row][col];
        }
        return randomCartoonTile(mapTiles[row][col]);
    }

    // Tiles from 90 upward pick one entry of their animation pool.
    public byte randomCartoonTile(byte t) {
        // Example: tile 90 uses cartoonPool[0], which has one entry, so random(1) is 0 and the
        // result is 0.
        byte r = random(cartoonPool[t - 90].length);
        return cartoonPool[t - 90][r];
    }

    /**
     * Reads the sub-map at mapOffsets[mapIndex][mapSubIndex] from /res/map<mapIndex>, so
     * findMapIndex must have run for the wanted code first. Each count is a signed byte: tile ids
     * come first, then rows each with its own length, then tileVariants rows each with a length,
     * then walkableTiles. Example: mapIndex 1 and mapSubIndex 2 skip the first 2437 bytes of
     * /res/map1.
     */
    public void readMapData() {
        DataInputStream dis;
        int i = 0;
        int i2 = 0;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/map").append(mapIndex).toString()));
            i = 1;
            dis.skip(mapOffsets[mapIndex][mapSubIndex]);
            i = 2;
            // A signed byte limits each count to 127; a higher stored count reads as negative and
            // creating the array throws.
            int tile = dis.readByte();
            i = 21;
            mapTileIds = null;
            mapTileIds = new byte[tile];
            i = 22;
            for (int n = 0; n < tile; n++) {
                mapTileIds[n] = dis.readByte();
            }
            i = 3;
            int row = dis.readByte();
            i = 30;
            mapTiles = null;
            mapTiles = new byte[row][];
            for (int n2 = 0; n2 < row; n2++) {
                i = 31;
                int col = dis.readByte();
                i = 32;
                mapTiles[n2] = new byte[col];
                i = 33;
                // Rows carry their own length, but loadLevel and updateViewBounds take the width
                // from row 0, so all rows are taken to be as long as row 0.
                dis.readFully(mapTiles[n2]);
            }
            i = 4;
            int extra = dis.readByte();
            tileVariants = null;
            tileVariants = new byte[extra][];
            for (int n3 = 0; n3 < extra; n3++) {
                int v = dis.readByte();
                tileVariants[n3] = new byte[v];
                dis.readFully(tileVariants[n3]);
            }
            i = 5;
            int bonus = dis.readByte();
            walkableTiles = null;
            walkableTiles = new byte[bonus];
            for (int n4 = 0; n4 < bonus; n4++) {
                walkableTiles[n4] = dis.readByte();
            }
            i = 6;
            dis.close();
            i = 7;
        } catch (Exception e) {
            System.out.println("err readMap: " + e + "   debug=" + i);
        }
    }

    /**
     * The ground buffer is screen-sized and created only once, while its Graphics is fetched again
     * for each level. Width and height in pixels are 16 times the column count of row 0 and 16
     * times the row count, so 30 columns give 480.
     */
    void loadLevel(byte mapCode) {
        if (groundBuffer == null) {
            groundBuffer = Image.createImage(screenWidth, screenHeight);
        }
        groundGraphics = groundBuffer.getGraphics();
        readMapData();
        mapWidth = mapTiles[0].length << 4;
        mapHeight = mapTiles.length << 4;
    }

    /**
     * A positive value draws sheet cell mapTileIds[k] as it is, a negative value draws
     * mapTileIds[-k] mirrored, and 0 draws nothing. Example: -3 draws the cell given by
     * mapTileIds[3], mirrored.
     */
    static void paintTile(Graphics g, int k, int x, int y) {
        if (k > 0) {
            paintFrame(g, x, y, 16, 16, mapTileIds[k], mapImage);
        } else if (k < 0) {
            paintRegionFrame(g, x, y, 16, 16, mapTileIds[Math.abs(k)], mapImage);
        }
    }

    /**
     * Start tiles are clamped at 0 and end tiles at the last column or row. The end includes a
     * tile that is only partly on screen: with cameraX 8 and width 240 the right edge is 248, 248
     * >> 4 is 15 and 248 % 16 is 8, so viewEndCol is 16.
     */
    static final void updateViewBounds() {
        viewStartCol = GameCanvas.cameraX >> 4;
        if (viewStartCol < 0) {
            viewStartCol = 0;
        }
        viewStartRow = GameCanvas.cameraY >> 4;
        if (viewStartRow < 0) {
            viewStartRow = 0;
        }
        viewEndCol = (GameCanvas.cameraX + screenWidth) >> 4;
        if ((GameCanvas.cameraX + screenWidth) % 16 != 0) {
            viewEndCol++;
        }
        if (viewEndCol > mapTiles[0].length - 1) {
            viewEndCol = mapTiles[0].length - 1;
        }
        viewEndRow = (GameCanvas.cameraY + screenHeight) >> 4;
        if ((GameCanvas.cameraY + screenHeight) % 16 != 0) {
            viewEndRow++;
        }
        if (viewEndRow > mapTiles.length - 1) {
            viewEndRow = mapTiles.length - 1;
        }
    }

    // Scrolls the cached ground image and repaints only the newly exposed tiles.
    void drawGround(Graphics g) {
        updateViewBounds();
        int i = 0;
        try {
            i = 1;
            // Tile painting leaves a 16 by 16 clip on groundGraphics, so the full-screen clip is
            // restored before the copy.
            groundGraphics.setClip(0, 0, screenWidth, screenHeight);
            int srcX = 0;
            int srcY = 0;
            int destX = 0;
            int destY = 0;
            // When the camera moved right by srcX pixels, the old image is copied from x = srcX to
            // x = 0; when it moved left, it is copied from 0 to destX instead.
            if (prevCameraX < GameCanvas.cameraX) {
                srcX = GameCanvas.cameraX - prevCameraX;
            } else if (prevCameraX > GameCanvas.cameraX) {
                destX = prevCameraX - GameCanvas.cameraX;
            }
            i = 21;
            if (prevCameraY < GameCanvas.cameraY) {
                srcY = GameCanvas.cameraY - prevCameraY;
            } else if (prevCameraY > GameCanvas.cameraY) {
                destY = prevCameraY - GameCanvas.cameraY;
            }
            i = 22;
            // Example: prevCameraX 100 and cameraX 104 copy a 236-pixel-wide strip from x 4 to x
            // 0, then paint columns (100 + 240) / 16 = 21 to viewEndCol 22 to fill the 4 newly
            // exposed pixels.
            groundGraphics.copyArea(srcX, srcY, screenWidth - srcX, screenHeight - srcY, destX, destY, 4 | 16);
            i = 2;
            // Only the newly exposed strips are repainted, so the buffer must already hold the
            // full previous view; when the camera has not moved, nothing is painted.
            if (prevCameraX < GameCanvas.cameraX) {
                paintTiles((prevCameraX + screenWidth) / 16, viewStartRow, viewEndCol, viewEndRow);
            } else if (prevCameraX > GameCanvas.cameraX) {
                paintTiles(viewStartCol, viewStartRow, prevCameraX / 16, viewEndRow);
            }
            i = 31;
            if (prevCameraY < GameCanvas.cameraY) {
                paintTiles(viewStartCol, (prevCameraY + screenHeight) / 16, viewEndCol, viewEndRow);
            } else if (prevCameraY > GameCanvas.cameraY) {
                paintTiles(viewStartCol, viewStartRow, viewEndCol, prevCameraY / 16);
            }
            i = 3;
            // The previous camera is stored only after a successful draw, so after an exception
            // the next frame compares against the older camera.
            g.drawImage(groundBuffer, 0, 0, 4 | 16);
            prevCameraX = GameCanvas.cameraX;
            prevCameraY = GameCanvas.cameraY;
        } catch (Exception e) {
            System.out.println("drawGround err-------------" + e + "  debug=" + i);
        }
    }

    /**
     * Paints tiles from col_start to col_end and from row_start to row_end, both ends included,
     * into groundGraphics rather than onto the screen. Layered tiles draw their bottom layer and
     * then their top layer; animated tiles (90 and up) and -128 are skipped here.
     */
    void paintTiles(int col_start, int row_start, int col_end, int row_end) {
        int col = 0;
        int row = 0;
        int drawX = 0;
        int drawY = 0;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        try {
            for (row = row_start; row <= row_end; row++) {
                for (col = col_start; col <= col_end; col++) {
                    i3 = 1;
                    drawX = (col << 4) - GameCanvas.cameraX;
                    drawY = (row << 4) - GameCanvas.cameraY;
                    if (mapTiles[row][col] > -90 && mapTiles[row][col] < 90) {
                        i3 = 2;
                        paintTile(groundGraphics, mapTiles[row][col], drawX, drawY);
                        i3 = 3;
                    } else if (mapTiles[row][col] < -89 && mapTiles[row][col] >= -127) {
                        i3 = 4;
                        // Adding 127 maps -127 to row 0 and -90 to row 37 of tileVariants.
                        paintTile(groundGraphics, tileVariants[mapTiles[row][col] + 127][0], drawX, drawY);
                        i3 = 5;
                        paintTile(groundGraphics, tileVariants[mapTiles[row][col] + 127][1], drawX, drawY);
                        i3 = 6;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("find out err-----------" + e + "  debug=" + i3 + "  tile_bottom[" + row + "][" + col + "]=" + mapTiles[row][col]);
        }
    }

    void drawMap(Graphics g) {
        int screenX = 0;
        int screenY = 0;
        updateViewBounds();
        int i = 0;
        try {
            // End row and column are included, as in paintTiles. Animated tiles are drawn straight
            // to g each frame, not into the cached ground.
            for (int row = viewStartRow; row <= viewEndRow; row++) {
                for (int col = viewStartCol; col <= viewEndCol; col++) {
                    i = 1;
                    screenX = (col << 4) - GameCanvas.cameraX;
                    screenY = (row << 4) - GameCanvas.cameraY;
                    if (mapTiles[row][col] > 89) {
                        i = 5;
                        // A pool entry is picked through random on every frame; tile 90, with its
                        // one-entry pool, always draws tile value 0.
                        paintTile(g, cartoonPool[mapTiles[row][col] - 90][random(cartoonPool[mapTiles[row][col] - 90].length)], screenX, screenY);
                        i = 6;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("cartoon err-------------" + e + "   debug=" + i);
        }
    }

    /**
     * Draws only the top layer, so the tile must be layered (-127 to -90); drawShadow checks this
     * before calling.
     */
    static void paintTileTop(Graphics g, int col, int row) {
        int i = 0;
        int i2 = 0;
        paintTile(g, tileVariants[mapTiles[row][col] + 127][1], (col << 4) - GameCanvas.cameraX, (row << 4) - GameCanvas.cameraY);
    }

    /**
     * frame picks an entry of iconIndex, which picks a rectangle of images[11], so frame must be 0
     * to 4.
     */
    void drawItemIcon(Graphics g, int x, int y, int frame) {
        byte i = this.iconIndex[frame];
        paintImage(g, iconRects[i][0], iconRects[i][1], iconRects[i][2], iconRects[i][3], x, y, images[11]);
    }

    /**
     * Shows part of an image by clipping to the target rectangle and drawing the whole image
     * shifted by -oX and -oY, anchored left and top (4 | 16). The clip stays set afterwards, so
     * later drawing that needs the whole screen must reset it, as drawMarker does.
     */
    void paintImage(Graphics g, int oX, int oY, int w, int h, int x, int y, Image image) {
        g.setClip(x, y, w, h);
        g.drawImage(image, x - oX, y - oY, 4 | 16);
    }

    /**
     * Copies the same region with drawRegion and transform 2, Sprite.TRANS_MIRROR, so the part
     * appears flipped left to right.
     */
    void paintImageRegion(Graphics g, int oX, int oY, int w, int h, int x, int y, Image image) {
        g.setClip(x, y, w, h);
        g.drawRegion(image, oX, oY, w, h, 2, x, y, 4 | 16);
    }

    /**
     * Treats the image as a grid of width by height cells numbered row by row. Example: a
     * 128-pixel-wide sheet of 16-pixel cells has 8 cells per row, so frame 19 is column 3, row 2,
     * and the image is drawn 48 and 32 pixels up and left of (x, y) under a 16 by 16 clip.
     */
    static void paintFrame(Graphics g, int x, int y, int width, int height, int frameIdx, Image image) {
        int cellsPerRow = image.getWidth() / width;
        g.setClip(x, y, width, height);
        g.drawImage(image, x - (frameIdx % cellsPerRow) * width, y - (frameIdx / cellsPerRow) * height, 4 | 16);
    }

    /**
     * Uses the same cell numbering as paintFrame, but draws the cell mirrored with drawRegion.
     */
    static void paintRegionFrame(Graphics g, int x, int y, int width, int height, int frameIdx, Image image) {
        int cellsPerRow = image.getWidth() / width;
        int sx = (frameIdx % cellsPerRow) * width;
        int sy = (frameIdx / cellsPerRow) * height;
        g.setClip(x, y, width, height);
        g.drawRegion(image, sx, sy, width, height, 2, x, y, 4 | 16);
    }

    /**
     * Draws one frame of picFrames[groupId], where each part is four shorts: texture id, signed
     * patch number, x offset and y offset. base = 4 * index - 3 points at the patch number, so
     * parts start at 0, 4 and 8. The patch number counts from 1 into picData[texture] in groups of
     * four, and a negative sign draws the patch mirrored. Positions are world coordinates made
     * screen-relative by the camera.
     */
    public void paintActor(Graphics g, int actorId, int screenX, int screenY, int groupId) {
        int partHalf = 0;
        int p = 0;
        short[] unit = picFrames[groupId][actorId];
        for (int index = 1; index <= unit.length / 4; index++) {
            int base = index + (p * 3);
            p++;
            // Example: a part {2, -3, 5, -10} uses picData[2][8..11] from images[2], mirrored, at
            // (screenX + 5, screenY - 10) minus the camera.
            int patch = (Math.abs(unit[base]) - 1) * 4;
            int tex = unit[base - 1];
            short sx = picData[tex][patch];
            short sy = picData[tex][patch + 1];
            short sw = picData[tex][patch + 2];
            short sh = picData[tex][patch + 3];
            int bx = (screenX + unit[base + 1]) - GameCanvas.cameraX;
            int by = (screenY + unit[base + 2]) - GameCanvas.cameraY;
            // Each part catches its own drawing error, so one bad part does not stop the others;
            // the lookups before the try are not covered by it.
            try {
                if (unit[base] > 0) {
                    paintImage(g, sx, sy, sw, sh, bx, by, images[tex]);
                } else {
                    paintImageRegion(g, sx, sy, sw, sh, bx, by, images[tex]);
                }
            } catch (Exception e) {
                System.out.println("paint_actor_err: " + e + ",AcID:" + groupId + ",frame:" + actorId);
            }
        }
    }

    /**
     * newSize must be at least original.length or arraycopy throws; the added bytes are 0.
     */
    public static final byte[] resizeByteArray(byte[] original, int newSize) {
        byte[] copy = new byte[newSize];
        System.arraycopy(original, 0, copy, 0, original.length);
        return copy;
    }

    /**
     * The new outer array shares the old rows rather than copying them, and any added rows are
     * null.
     */
    public static final byte[][] resizeByteRows(byte[][] original, int newSize) {
        byte[][] copy = new byte[newSize][];
        System.arraycopy(original, 0, copy, 0, original.length);
        return copy;
    }

    /**
     * Breaks text into lines no wider than maxWidth, honouring newlines, and appends them to
     * wrappedLines from index lineCount, which it never resets; a caller wanting a fresh list sets
     * lineCount to 0 first and reads lineCount lines afterwards. More than 80 lines in all throws,
     * is caught, and keeps the lines stored so far.
     */
    public static String[] splitText(String text, Font font, int maxWidth) {
        int debug = 0;
        int limit = 0;
        String input = text;
        int defaultStep = 1;
        int d = 0;
        try {
            while (!input.equals("")) {
                limit = input.indexOf("\n");
                // A newline ends the line only when the text before it fits; otherwise the width
                // search below runs. A newline at position 0 gives an empty line.
                if (limit > 0 && font.stringWidth(input.substring(0, limit)) > maxWidth) {
                    limit = -1;
                }
                if (limit == -1) {
                    // When the rest is shorter than the previous line, it becomes the last line as
                    // it is.
                    if (defaultStep > input.length()) {
                        limit = input.length();
                    } else {
                        // The search starts at the previous line's length and steps by d, upward
                        // if that prefix fits and downward if not, until prefix(limit) fits and
                        // prefix(limit + 1) does not. Example with 10-pixel characters, maxWidth
                        // 30 and abcdefg: 1, 2, 3 stops at abc; def follows from 3; g is shorter
                        // than 3 and is taken whole.
                        limit = defaultStep;
                        d = 1;
                        if (font.stringWidth(input.substring(0, limit)) > maxWidth) {
                            d = -1;
                        }
                        if (limit < input.length()) {
                            while (true) {
                                if (font.stringWidth(input.substring(0, limit)) > maxWidth || font.stringWidth(input.substring(0, limit + 1)) <= maxWidth) {
                                    limit += d;
                                    if (limit == input.length()) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                defaultStep = limit;
                lineCount++;
                wrappedLines[lineCount - 1] = input.substring(0, limit);
                if (limit == input.length()) {
                    input = "";
                } else {
                    input = input.substring(limit);
                    // The newline that ended the line is dropped so the next line does not begin
                    // with it.
                    if (input.substring(0, 1).equals("\n")) {
                        input = input.substring(1);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("getSubsection:" + e + "  debug=" + debug);
        }
        return wrappedLines;
    }

    /**
     * Each character must be a digit or parseInt throws, and that is not caught here. Digits are
     * drawn right to left, with the last one at x and each earlier one charSpacing further left;
     * digit d comes from srcX + d * width in images[imgId]. Example: 305 at x 100 with spacing 8
     * draws 5 at 100, 0 at 92 and 3 at 84.
     */
    public void paintNumber(Graphics g, String value, int srcX, int srcY, int x, int y, int width, int height, int charSpacing, int imgId) {
        int len = value.length();
        byte[] digits = new byte[len];
        for (int i = 0; i < len; i++) {
            digits[i] = (byte) Integer.parseInt(value.substring(i, i + 1));
        }
        for (int i2 = len - 1; i2 >= 0; i2--) {
            paintImage(g, (digits[i2] * width) + srcX, srcY, width, height, x - (((len - 1) - i2) * charSpacing), y, images[imgId]);
        }
    }

    /**
     * Draws a filled triangle with its tip at (cx, cy) from size lines of growing length. Type 0
     * widens downward and so points up, 1 points down, 2 points left and 3 points right; other
     * types draw only the tip. Example: type 0 with size 3 draws lines at cy (one pixel), cy + 1
     * (cx - 1 to cx + 1) and cy + 2 (cx - 2 to cx + 2).
     */
    public void drawArrow(Graphics g, int cx, int cy, int type, int size) {
        g.drawLine(cx, cy, cx, cy);
        for (int i = 0; i < size; i++) {
            switch (type) {
                case 0:
                    g.drawLine(cx - i, cy + i, cx + i, cy + i);
                    break;
                case 1:
                    g.drawLine((cx - i) - 0, cy - i, (cx + i) - 0, cy - i);
                    break;
                case 2:
                    g.drawLine(cx + i, cy - i, cx + i, cy + i);
                    break;
                case 3:
                    g.drawLine(cx - i, cy - i, cx - i, cy + i);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * readGame reads these fields back in exactly this order, so any change must be mirrored
     * there. hero.x and hero.y come back as spawnX and spawnY.
     */
    static boolean saveGame(GameCanvas c) {
        System.out.println("<saveGame>");
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // levelIndexB and levelIndexA are written as single bytes, so only their low 8 bits
            // are kept.
            dos.writeByte(GameCanvas.levelIndexB);
            dos.writeByte(GameCanvas.levelIndexA);
            dos.writeInt(GameCanvas.heroTimer);
            dos.writeInt(GameCanvas.hero.x);
            dos.writeInt(GameCanvas.hero.y);
            dos.writeInt(GameCanvas.hero.stateIndex);
            dos.writeInt(GameCanvas.hero.weaponSlot);
            dos.writeInt(GameCanvas.hero.health);
            dos.writeInt(GameCanvas.hero.chargeBonus);
            // Only ammo[0] carries a usable length prefix. missionStates is written without
            // one, so its length must be the same when reading.
            dos.writeInt(GameCanvas.hero.ammo[0].length);
            for (int n = 0; n < GameCanvas.hero.ammo[0].length; n++) {
                dos.writeInt(GameCanvas.hero.ammo[0][n]);
            }
            for (int n2 = 0; n2 < GameCanvas.hero.missionStates.length; n2++) {
                dos.writeInt(GameCanvas.hero.missionStates[n2]);
            }
            dos.writeByte(recordIndex);
            dos.writeInt(recordedItems.length);
            for (int n3 = 0; n3 < recordedItems.length; n3++) {
                dos.writeByte(recordedItems[n3]);
            }
            // Each table is written with a byte row count and a byte length per row; readGame
            // reads and discards these and uses its own array sizes, so table shapes must not
            // change between save and load.
            dos.writeByte(npcSeeds.length);
            for (int n4 = 0; n4 < npcSeeds.length; n4++) {
                dos.writeByte(npcSeeds[n4].length);
                for (int n32 = 0; n32 < npcSeeds[n4].length; n32++) {
                    dos.writeByte(npcSeeds[n4][n32]);
                }
            }
            dos.writeByte(triggerStates.length);
            for (int n5 = 0; n5 < triggerStates.length; n5++) {
                dos.writeByte(triggerStates[n5].length);
                for (int n33 = 0; n33 < triggerStates[n5].length; n33++) {
                    dos.writeByte(triggerStates[n5][n33]);
                }
            }
            dos.writeByte(triggerValues.length);
            for (int n6 = 0; n6 < triggerValues.length; n6++) {
                dos.writeByte(triggerValues[n6].length);
                for (int n34 = 0; n34 < triggerValues[n6].length; n34++) {
                    dos.writeByte(triggerValues[n6][n34]);
                }
            }
            dos.writeByte(projectileStates.length);
            for (int n7 = 0; n7 < projectileStates.length; n7++) {
                dos.writeByte(projectileStates[n7].length);
                for (int n35 = 0; n35 < projectileStates[n7].length; n35++) {
                    dos.writeByte(projectileStates[n7][n35]);
                }
            }
            dos.writeByte(monsterStates.length);
            for (int n8 = 0; n8 < monsterStates.length; n8++) {
                dos.writeByte(monsterStates[n8].length);
                for (int n36 = 0; n36 < monsterStates[n8].length; n36++) {
                    dos.writeByte(monsterStates[n8][n36]);
                }
            }
            dos.writeByte(enemyStates.length);
            for (int n9 = 0; n9 < enemyStates.length; n9++) {
                dos.writeByte(enemyStates[n9].length);
                for (int n37 = 0; n37 < enemyStates[n9].length; n37++) {
                    dos.writeByte(enemyStates[n9][n37]);
                }
            }
            dos.writeInt(rescuedCount);
            dos.writeInt(savedCount);
            // killCounts go out as ints, but readGame casts them back to bytes.
            for (int n10 = 0; n10 < killCounts.length; n10++) {
                dos.writeInt(killCounts[n10]);
            }
            dos.writeInt(levelCounters.length);
            for (int n11 = 0; n11 < levelCounters.length; n11++) {
                dos.writeInt(levelCounters[n11]);
            }
            dos.writeByte(GameCanvas.hero.itemCount);
            dos.writeInt(GameCanvas.coinsEarned);
            dos.writeInt(Monster.monsterLevels.length);
            for (int n12 = 0; n12 < Monster.monsterLevels.length; n12++) {
                dos.writeInt(Monster.monsterLevels[n12]);
            }
            dos.writeBoolean(Trigger.gateOpened);
            dos.writeBoolean(Monster.monsterFlag);
            dos.writeInt(GameCanvas.hero.maxHealthByType[0]);
            byte[] buffer = bos.toByteArray();
            bos.close();
            dos.close();
            // Store 3win keeps one record: the first save adds it, and RMS numbers it 1; later
            // saves overwrite record 1.
            RecordStore rs = RecordStore.openRecordStore("3win", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println("save game err--------" + e);
            return false;
        }
    }

    /**
     * Reads the record written by saveGame field by field in the same order. It returns false when
     * the store is missing, since openRecordStore with createIfNecessary false throws
     * RecordStoreNotFoundException, or when the record is too short; fields read before the
     * failure keep their new values.
     */
    static final boolean readGame(GameCanvas c) {
        System.out.println("<readGame>");
        int i = 0;
        int i2 = 0;
        try {
            recordStore = RecordStore.openRecordStore("3win", false);
            if (recordStore == null) {
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            i = 1;
            GameCanvas.levelIndexB = dis.readByte();
            GameCanvas.levelIndexA = dis.readByte();
            GameCanvas.heroTimer = dis.readInt();
            i = 2;
            spawnX = dis.readInt();
            spawnY = dis.readInt();
            i = 3;
            GameCanvas.hero.stateIndex = dis.readInt();
            i = 31;
            GameCanvas.hero.weaponSlot = dis.readInt();
            i = 4;
            GameCanvas.hero.health = dis.readInt();
            GameCanvas.hero.chargeBonus = dis.readInt();
            i = 5;
            int n1 = dis.readInt();
            // Unlike the other arrays, ammo[0] is resized to the saved length.
            GameCanvas.hero.ammo[0] = new byte[n1];
            for (int n = 0; n < GameCanvas.hero.ammo[0].length; n++) {
                GameCanvas.hero.ammo[0][n] = (byte) dis.readInt();
            }
            i = 6;
            for (int n2 = 0; n2 < GameCanvas.hero.missionStates.length; n2++) {
                GameCanvas.hero.missionStates[n2] = (byte) dis.readInt();
            }
            i = 7;
            recordIndex = dis.readByte();
            // The length prefixes written by saveGame are read and dropped here and before each
            // table.
            dis.readInt();
            for (int n4 = 0; n4 < recordedItems.length; n4++) {
                recordedItems[n4] = dis.readByte();
            }
            i = 8;
            dis.readByte();
            for (int n6 = 0; n6 < npcSeeds.length; n6++) {
                dis.readByte();
                for (int n8 = 0; n8 < npcSeeds[n6].length; n8++) {
                    npcSeeds[n6][n8] = dis.readByte();
                }
            }
            i = 9;
            dis.readByte();
            for (int n10 = 0; n10 < triggerStates.length; n10++) {
                dis.readByte();
                for (int n12 = 0; n12 < triggerStates[n10].length; n12++) {
                    triggerStates[n10][n12] = dis.readByte();
                }
            }
            i = 10;
            dis.readByte();
            for (int n14 = 0; n14 < triggerValues.length; n14++) {
                dis.readByte();
                for (int n16 = 0; n16 < triggerValues[n14].length; n16++) {
                    triggerValues[n14][n16] = dis.readByte();
                }
            }
            dis.readByte();
            for (int n18 = 0; n18 < projectileStates.length; n18++) {
                dis.readByte();
                for (int n20 = 0; n20 < projectileStates[n18].length; n20++) {
                    projectileStates[n18][n20] = dis.readByte();
                }
            }
            i = 11;
            dis.readByte();
            for (int n22 = 0; n22 < monsterStates.length; n22++) {
                dis.readByte();
                for (int n24 = 0; n24 < monsterStates[n22].length; n24++) {
                    monsterStates[n22][n24] = dis.readByte();
                }
            }
            i = 12;
            dis.readByte();
            for (int n26 = 0; n26 < enemyStates.length; n26++) {
                dis.readByte();
                for (int n28 = 0; n28 < enemyStates[n26].length; n28++) {
                    enemyStates[n26][n28] = dis.readByte();
                }
            }
            rescuedCount = dis.readInt();
            savedCount = dis.readInt();
            for (int n29 = 0; n29 < killCounts.length; n29++) {
                killCounts[n29] = (byte) dis.readInt();
            }
            i = 13;
            dis.readInt();
            for (int n31 = 0; n31 < levelCounters.length; n31++) {
                levelCounters[n31] = dis.readInt();
            }
            GameCanvas.hero.itemCount = dis.readByte();
            GameCanvas.coinsEarned = dis.readInt();
            dis.readInt();
            for (int n33 = 0; n33 < Monster.monsterLevels.length; n33++) {
                Monster.monsterLevels[n33] = dis.readInt();
            }
            Trigger.gateOpened = dis.readBoolean();
            Monster.monsterFlag = dis.readBoolean();
            GameCanvas.hero.maxHealthByType[0] = dis.readInt();
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.err.println("E: " + e + "  debug=" + i);
            return false;
        }
    }

    /**
     * Stores unlockedStage and the six bestScores, 13 bytes, as record 1 of store data, apart from
     * the 3win game save.
     */
    static void saveRecords() {
        DataOutputStream dos;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeByte(unlockedStage);
            for (int n = 0; n < bestScores.length; n++) {
                dos.writeShort(bestScores[n]);
            }
            byte[] buffer = bos.toByteArray();
            bos.close();
            dos.close();
            RecordStore rs = RecordStore.openRecordStore("data", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("savePermanentData err----" + e);
        }
    }

    /**
     * Reads that record back in the same order; a missing store throws, the exception is caught,
     * and the default values stay in place.
     */
    static void loadPermanent() {
        try {
            recordStore = RecordStore.openRecordStore("data", false);
            if (recordStore == null) {
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            unlockedStage = dis.readByte();
            for (int n = 0; n < bestScores.length; n++) {
                bestScores[n] = dis.readShort();
            }
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.err.println("loadPermanentData_err---------" + e);
        }
    }

    /**
     * Remembers the current map's objects: adds the map position to recordedItems if it is not
     * there yet, then records all five object groups.
     */
    public static void recordAction(GameCanvas c) {
        boolean recorded = false;
        // The position of the current map within its mission, e.g. levelIndexB 1 and levelIndexA
        // 15 give 15 - 13 = 2; it selects the row in every state table.
        byte mapIdx = (byte) (GameCanvas.levelIndexA - missionLevels[GameCanvas.levelIndexB][0]);
        for (int i = 0; i < recordedItems.length; i++) {
            if (recordedItems[i] == mapIdx) {
                recorded = true;
                break;
            }
        }
        if (!recorded) {
            recordedItems[recordIndex] = mapIdx;
            // recordIndex stops at the last slot, 12, so once the table is full each new map
            // overwrites that slot.
            if (recordIndex < recordedItems.length - 1) {
                recordIndex = (byte) (recordIndex + 1);
            }
        }
        for (int n = 0; n < cycleOrder.length; n++) {
            recordState(c, n, mapIdx);
        }
    }

    // Stores the state of one object group for the given map; -1 marks an entry that is not kept.
    public static void recordState(GameCanvas c, int phase, byte mapIdx) {
        switch (phase) {
            case 0:
                // The object arrays must fit the table rows (10 NPCs, 38 triggers, 10 projectiles,
                // 30 monsters) or the write throws.
                for (int i = 0; i < GameCanvas.npcs.length; i++) {
                    npcSeeds[mapIdx][i] = -1;
                    if (GameCanvas.npcs[i].isActive()) {
                        npcSeeds[mapIdx][i] = GameCanvas.npcs[i].spawnSeed;
                    }
                }
                break;
            case 1:
                for (int i2 = 0; i2 < GameCanvas.triggers.length; i2++) {
                    triggerStates[mapIdx][i2] = -1;
                    if (GameCanvas.triggers[i2].isEnabled()) {
                        // Triggers whose cartoonIndex is 99 or 100 are never kept.
                        if (!(GameCanvas.triggers[i2].cartoonIndex == 99 || GameCanvas.triggers[i2].cartoonIndex == 100)) {
                            triggerStates[mapIdx][i2] = GameCanvas.triggers[i2].recordId;
                            triggerValues[mapIdx][i2] = (byte) GameCanvas.triggers[i2].state;
                        }
                    }
                }
                break;
            case 2:
                for (int i3 = 0; i3 < GameCanvas.projectiles.length; i3++) {
                    projectileStates[mapIdx][i3] = -1;
                    if (GameCanvas.projectiles[i3].isPresent() && GameCanvas.projectiles[i3].state != 2) {
                        projectileStates[mapIdx][i3] = GameCanvas.projectiles[i3].recordId;
                    }
                }
                break;
            case 3:
                for (int i4 = 0; i4 < GameCanvas.monsters.length; i4++) {
                    // Only monsters with cartoonIndex 13 or more are stored here, packed one after
                    // another by recordCursor, so slot n holds the nth such monster rather than
                    // monster n; each monsterStates row holds 5.
                    if (GameCanvas.monsters[i4].cartoonIndex >= 13) {
                        monsterStates[mapIdx][recordCursor] = -1;
                        if (GameCanvas.monsters[i4].isAlive()) {
                            monsterStates[mapIdx][recordCursor] = GameCanvas.monsters[i4].recordId;
                        }
                        recordCursor++;
                    }
                }
                break;
            case 4:
                for (int i5 = 0; i5 < GameCanvas.monsters.length; i5++) {
                    enemyStates[mapIdx][i5] = -1;
                    if (GameCanvas.monsters[i5].isAlive()) {
                        // Living monsters with a stage below 0 are kept, those above 0 only when
                        // their state is not 2, and stage 0 ones only when they have a groupId on
                        // map code 54.
                        if (GameCanvas.monsters[i5].getStage() < 0) {
                            enemyStates[mapIdx][i5] = GameCanvas.monsters[i5].recordId;
                        } else if (GameCanvas.monsters[i5].getStage() > 0 && GameCanvas.monsters[i5].state != 2) {
                            enemyStates[mapIdx][i5] = GameCanvas.monsters[i5].recordId;
                        } else if (GameCanvas.monsters[i5].groupId != -1 && GameCanvas.levelIndexA == 54) {
                            enemyStates[mapIdx][i5] = GameCanvas.monsters[i5].recordId;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The cursor and record ids are reset after every phase, so phase 3 always fills from slot
        // 0.
        recordCursor = 0;
        enemyRecordId = 0;
        triggerRecordId = 0;
        collectibleRecordId = 0;
        extraMonsterRecordId = 0;
        monsterRecordId = 0;
    }

    /**
     * Returns the first free neighbour (walkability 0) in the order up, right, down, left, or the
     * tile itself if none is free. The result is the shared pathResult array, so a caller must
     * copy it before calling again. Each neighbour is read until one is free, so a tile in row 0
     * throws at once.
     */
    public int[] findFreeTile(int col, int row) {
        this.pathResult[0] = col;
        this.pathResult[1] = row;
        if (walkability[col][row - 1] == 0) {
            this.pathResult[1] = row - 1;
        } else if (walkability[col + 1][row] == 0) {
            this.pathResult[0] = col + 1;
        } else if (walkability[col][row + 1] == 0) {
            this.pathResult[1] = row + 1;
        } else if (walkability[col - 1][row] == 0) {
            this.pathResult[0] = col - 1;
        }
        return this.pathResult;
    }

    /**
     * Reports a block if any of four points lies on a tile marked 1: the left, right and centre of
     * the bottom edge at y, and the centre of the top edge at y - h. Example: x 40, y 50, w 16, h
     * 20 checks tiles (3,3), (2,3), (2,3) and (2,1). Points off the map throw, are caught, and
     * give false.
     */
    public boolean isBlocked(int x, int y, int w, int h) {
        try {
            if (!(walkability[(x + (w >> 1)) >> 4][y >> 4] == 1 || walkability[(x - (w >> 1)) >> 4][y >> 4] == 1 || walkability[x >> 4][y >> 4] == 1)) {
                if (walkability[x >> 4][(y - h) >> 4] != 1) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("mapCollide err-------" + e + ",walkability.length=" + walkability.length + ",walkability[0].length=" + walkability[0].length + "  ,tx=" + x + ",ty=" + y);
            return false;
        }
    }
}
