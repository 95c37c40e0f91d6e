import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 负责游戏的界面绘制与更新；
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int viewHeight = 128;  //顶部变量
    private boolean isloading = false;
    private int AnimationT = 0;
    private int AnimationC = 0;
    private String[] textLines = null;
    private int path = 0;   //当前场景编号，决定随机遭遇的敌人
    static int preScreen = -1;
    static boolean arrowCost = false;
    static boolean currencyCost = false;
    static boolean optionFlag = false;
    private Actor[] sprites;
    public static Font font;
    private Image hudImage;
    private Image loadingMenu;
    private Image iconImage;
    private int[][] cartoonData;
    private int[] bonusSlots;
    RoleManager engine;
    private BattleScene battle;
    public static boolean battleWon;
    private boolean ended;
    private int battleMode;
    private boolean buyMode;
    private boolean autoSave;
    private boolean cpuTurn;
    public int count;
    private boolean fresh;
    private int fadeFrame;
    private Image[] dialogFrame;
    private Image[] overlayImages;
    private boolean[][] flags;

    /**
     * 加载战斗场景的资源数据等等。
     */
    private void loadBattle() {
        try {
            loadingStep();
            if (hudImage == null) {
                hudImage = ResourceLoader.loadImage("/other/load0.png");
            }
            if (loadingMenu == null) {
                loadingMenu = ResourceLoader.loadImage("/menu/m2.png");
            }
            if (iconImage == null) {
                iconImage = ResourceLoader.loadImage("/other/load1.png");
            }
            loadingStep();
            // 己方队员
            int heroCount = 0;
            int filled = 0;
            loadingStep();
            // Counting and filling must use the same condition, so chessIDList is sized exactly to
            // the slots filled in the second pass.
            if (!ended) {
                for (int i = 0; i < engine.partySlots.length; i++) {
                    if (engine.partySlots[i] >= 0) {
                        heroCount++;
                    }
                }
            } else if (this.battleMode != 1 && this.battleMode != 13) {
                for (int i = 0; i < engine.partySlots.length; i++) {
                    if (engine.partySlots[i] >= 0) {
                        heroCount++;
                    }
                }
            } else {
                // This single slot is filled with id 0 in the matching branch below.
                heroCount = 1;
            }
            loadingStep();
            int[] chessIDList = new int[heroCount];       // 己方队员的id
            loadingStep();
            if (!ended) {
                for (int i = 0; i < engine.partySlots.length; i++) {
                    if (engine.partySlots[i] >= 0) {
                        chessIDList[filled++] = engine.partySlots[i];
                    }
                }
            } else if (this.battleMode != 1 && this.battleMode != 13) {
                for (int i = 0; i < engine.partySlots.length; i++) {
                    if (engine.partySlots[i] >= 0) {
                        chessIDList[filled++] = engine.partySlots[i];
                    }
                }
            } else {
                chessIDList[0] = 0;
            }
            loadingStep();
            // 敌人的类型和等级
            int[][] enenyHeadAndLevel;
            // ended marks a scripted battle: enemies come from a fixed table by battleMode, not by
            // path. A battleMode outside 0 to 13 leaves the table null, with the same failure as
            // an unknown path.
            if (ended) {
                int[][] table = null;
                switch (this.battleMode) {
                    case 0:
                        table = new int[2][2];
                        for (int i = 0; i < 2; i++) {
                            table[i][0] = 15;
                            table[i][1] = 5;
                        }
                        break;
                    case 1:
                        table = new int[1][2];
                        for (int i = 0; i <= 0; i++) {
                            table[0][0] = 16;
                            table[0][1] = 8;
                        }
                        break;
                    case 2:
                        table = new int[1][2];
                        for (int i = 0; i <= 0; i++) {
                            table[0][0] = 18;
                            table[0][1] = 12;
                        }
                        break;
                    case 3:
                        table = new int[3][2];
                        for (int i = 0; i < 3; i++) {
                            table[i][0] = 19;
                            table[i][1] = 28;
                        }
                        break;
                    case 4:
                        table = new int[1][2];
                        for (int i = 0; i <= 0; i++) {
                            table[0][0] = 21;
                            table[0][1] = 32;
                        }
                        break;
                    case 5:
                        table = new int[3][2];
                        for (int i = 0; i < 3; i++) {
                            table[i][0] = 20;
                            table[i][1] = 48;
                        }
                        break;
                    case 6:
                        table = new int[1][2];
                        for (int i = 0; i <= 0; i++) {
                            table[0][0] = 22;
                            table[0][1] = 55;
                        }
                        break;
                    case 7:
                        table = new int[2][2];
                        table[0][0] = 23;
                        table[0][1] = 70;
                        table[1][0] = 24;
                        table[1][1] = 70;
                        break;
                    case 8:
                        table = new int[2][2];
                        table[0][0] = 30;
                        table[0][1] = 70;
                        table[1][0] = 31;
                        table[1][1] = 70;
                        break;
                    case 9:
                        table = new int[1][2];
                        for (int i = 0; i <= 0; i++) {
                            table[0][0] = 25;
                            table[0][1] = 75;
                        }
                        break;
                    case 10:
                        table = new int[2][2];
                        table[0][0] = 26;
                        table[0][1] = 82;
                        table[1][0] = 27;
                        table[1][1] = 82;
                        break;
                    case 11:
                        table = new int[1][2];
                        for (int i = 0; i <= 0; i++) {
                            table[0][0] = 28;
                            table[0][1] = 95;
                        }
                        break;
                    case 12:
                        table = new int[1][2];
                        for (int i = 0; i <= 0; i++) {
                            table[0][0] = 29;
                            table[0][1] = 99;
                        }
                        break;
                    case 13:
                        table = new int[1][2];
                        for (int i = 0; i <= 0; i++) {
                            table[0][0] = 17;
                            table[0][1] = 1;
                        }
                        break;
                    default:
                        break;
                }
                enenyHeadAndLevel = table;
            } else {
                // 按场景随机生成敌人数量、类型和等级
                int[][] table = null;
                // A path with no case here leaves table null. enenyHeadAndLevel.length in
                // battle.init then throws, the catch only logs it, and the screen never changes to
                // 46.
                switch (path) {
                    case 1: {
                        int enemyCount;
                        // Math.abs on each random draw keeps counts, types and levels
                        // non-negative. With random(1, 2) a random encounter here has one or two
                        // enemies.
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(1, 2))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(0, 1));
                            table[i][1] = Math.abs(ResourceLoader.randInt(1, 3));
                        }
                        break;
                    }
                    case 2: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(1, 2))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(0, 1));
                            table[i][1] = Math.abs(ResourceLoader.randInt(3, 6));
                        }
                        break;
                    }
                    case 3: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(1, 3))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(0, 1));
                            table[i][1] = Math.abs(ResourceLoader.randInt(6, 9));
                        }
                        break;
                    }
                    case 8: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(2, 3))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(0, 2));
                            table[i][1] = Math.abs(ResourceLoader.randInt(9, 12));
                        }
                        break;
                    }
                    case 9: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(2, 4))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(0, 2));
                            table[i][1] = Math.abs(ResourceLoader.randInt(12, 15));
                        }
                        break;
                    }
                    case 12: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(3, 5))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(1, 2));
                            table[i][1] = Math.abs(ResourceLoader.randInt(15, 19));
                        }
                        break;
                    }
                    case 13: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(3, 5))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(1, 3));
                            table[i][1] = Math.abs(ResourceLoader.randInt(19, 22));
                        }
                        break;
                    }
                    case 14: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(3, 5))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(1, 3));
                            table[i][1] = Math.abs(ResourceLoader.randInt(21, 25));
                        }
                        break;
                    }
                    case 17: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(3, 5))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(2, 3));
                            table[i][1] = Math.abs(ResourceLoader.randInt(25, 26));
                        }
                        break;
                    }
                    case 18: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(3, 5))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(3, 4));
                            table[i][1] = Math.abs(ResourceLoader.randInt(26, 27));
                        }
                        break;
                    }
                    case 19: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(3, 5))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            // pick indexes a three-entry choices array, so random(0, 2) must never
                            // return more than 2 or the lookup goes out of bounds.
                            int pick = Math.abs(ResourceLoader.randInt(0, 2));
                            int[] choices = {1, 2, 4};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(26, 28));
                        }
                        break;
                    }
                    case 20: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(3, 5))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 2));
                            int[] choices = {0, 3, 4};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(28, 29));
                        }
                        break;
                    }
                    case 21: {
                        int enemyCount;
                        table = new int[enemyCount = Math.abs(ResourceLoader.randInt(3, 5))][2];
                        for (int i = 0; i < enemyCount; i++) {
                            table[i][0] = Math.abs(ResourceLoader.randInt(1, 4));
                            table[i][1] = Math.abs(ResourceLoader.randInt(28, 30));
                        }
                        break;
                    }
                    case 22:
                        // From path 22 on, encounters always have exactly five enemies. Only the
                        // type and level are random.
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 2));
                            int[] choices = {0, 3, 5};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(30, 33));
                        }
                        break;
                    case 23:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {0, 4, 5, 6};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(33, 37));
                        }
                        break;
                    case 24:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {2, 3, 5, 6};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(37, 40));
                        }
                        break;
                    case 28:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {0, 1, 7, 8};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(40, 42));
                        }
                        break;
                    case 29:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 2));
                            int[] choices = {7, 8, 9};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(42, 45));
                        }
                        break;
                    case 30:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {7, 8, 9, 10};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(45, 48));
                        }
                        break;
                    case 31:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {0, 8, 9, 10};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(47, 50));
                        }
                        break;
                    case 34:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 2));
                            int[] choices = {11, 12, 13};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(50, 55));
                        }
                        break;
                    case 35:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {10, 11, 12, 13};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(55, 60));
                        }
                        break;
                    case 38:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {10, 11, 12, 13};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(60, 66));
                        }
                        break;
                    case 39:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {4, 11, 12, 13};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(67, 72));
                        }
                        break;
                    case 40:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 3));
                            int[] choices = {4, 11, 13, 14};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(73, 80));
                        }
                        break;
                    case 41:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 2));
                            int[] choices = {11, 13, 14};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(80, 86));
                        }
                        break;
                    case 42:
                        table = new int[5][2];
                        for (int i = 0; i < 5; i++) {
                            int pick = Math.abs(ResourceLoader.randInt(0, 4));
                            int[] choices = {1, 4, 11, 13, 14};
                            table[i][0] = choices[pick];
                            table[i][1] = Math.abs(ResourceLoader.randInt(87, 92));
                        }
                        break;
                    default:
                        break;
                }
                enenyHeadAndLevel = table;
            }
            loadingStep();
            // autoSave and cpuTurn are worked out before ended is cleared, because the BattleScene
            // constructor still needs the old ended value.
            if (ended) {
                autoSave = false;
            } else {
                autoSave = true;
            }
            if (battleWon) {
                cpuTurn = false;
            } else {
                cpuTurn = true;
            }
            battle = new BattleScene(this, chessIDList, enenyHeadAndLevel, autoSave, cpuTurn, ended);
            buyMode = false;
            fadeFrame = 0;
            // ended is cleared only after BattleScene has captured it, so the next load falls back
            // to random encounters unless ended is set again.
            ended = false;
            loadingStep();
            battle.init(engine, chessIDList.length, enenyHeadAndLevel.length);
            loadingStep();
            // 根据场景选择战斗背景
            int backGroundMapIconID = 1;
            // The background id comes from the path: group one uses 3, group two uses 4, group
            // three uses 2, and every other path, 28 to 30 included, keeps 1.
            if (path != 1 && path != 2 && path != 3 && path != 12 && path != 13 && path != 14 && path != 34
                    && path != 35 && path != 41 && path != 42 && path != 43) {
                if (path != 8 && path != 9 && path != 17 && path != 18 && path != 22 && path != 23 && path != 24
                        && path != 38 && path != 39 && path != 40) {
                    if (path != 19 && path != 20 && path != 21 && path != 31) {
                        if (path == 28 || path == 29 || path == 30) {
                            backGroundMapIconID = 1;
                        }
                    } else {
                        backGroundMapIconID = 2;
                    }
                } else {
                    backGroundMapIconID = 4;
                }
            } else {
                backGroundMapIconID = 3;
            }
            battle.loadBattleImages(backGroundMapIconID);
            loadingStep();
            battle.loadSprites();
            loadingStep();
            battle.refreshHeroCanAct();
            battle.refreshEnemyCanAct();
            loadingStep();
            // 从自己这一方开始，找到第一个可行动的角色
            battle.cursor = 0;
            battle.cursor = battle.nextSelectable(battle.canAct, battle.cursor, battle.heroCount);
            changeScreen(46);
            return;
        } catch (Exception e) {
            ResourceLoader.log("加载战斗出错" + e);
            return;
        }
    }

    /**
     * While buyMode is set, each frame fills white and then black on even frames, so the screen
     * flickers. At frame 11 it moves to screen 45. When buyMode is off, the counter is held at 0.
     */
    private void paintFadeEffect(Graphics g) { //闪烁动画
        ResourceLoader.resetClip(g);
        if (buyMode) {
            fadeFrame++;
            g.setColor(0xFFFFFF);
            // The fill covers a fixed 240x320 area whatever the real canvas size is.
            g.fillRect(0, 0, 240, 320);
            if (fadeFrame % 2 == 0) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
            }
            if (fadeFrame == 11) {
                changeScreen(45);
                return;
            }
        } else {
            fadeFrame = 0;
        }
    }

    private void onBattleEnd() {
        // finished is read before battle is nulled. It decides whether a won battle restores stats
        // or goes back to the map.
        boolean wasEnded = battle.finished;
        battle.freeImages();
        battle.releaseSprites();
        battle = null;
        hudImage = null;
        loadingMenu = null;
        iconImage = null;
        if (battleWon) {
            // On a win that was not finished, the screen is 7 when fresh is set and 48 otherwise.
            // Stats are not restored on this path.
            if (!wasEnded) {
                battleWon = false;
                if (fresh) {
                    changeScreen(7);
                    return;
                }
                changeScreen(48);
                return;
            }
            // 恢复队员的攻击和防御
            for (int i = 0; i < engine.teamMembers.length; i++) {
                engine.setAttack(engine.teamMembers[i], engine.getTotalAttack(engine.teamMembers[i]));
                engine.setDefense(engine.teamMembers[i], engine.getTotalDefense(engine.teamMembers[i]));
            }
            battleWon = false;
        } else {
            // A loss in a finished battle goes to screen 2, ahead of the fresh check.
            if (wasEnded) {
                changeScreen(2);
                return;
            }
            if (fresh) {
                changeScreen(7);
                return;
            }
        }
        changeScreen(48);
    }

    private void loadTeamImages() {
        // Images are loaded once, and later calls do nothing until releaseTeamImages clears
        // dialogFrame.
        if (dialogFrame == null) {
            dialogFrame = new Image[10];
            for (int i = 0; i < dialogFrame.length; i++) {
                dialogFrame[i] = ResourceLoader.loadImage("/ui/team2/k" + i + ".png");
            }
            return;
        }
    }

    private void releaseTeamImages() {
        dialogFrame = null;
        overlayImages = null;
    }

    /** 根据id取得角色动画文件路径 */
    public static String[] getSpritePaths(int id) {
        // An unknown id returns two empty paths, not null, so callers always get an array of
        // length 2.
        String[] pathList = new String[] { "", "" };
        switch (id) {
            case 0:
                pathList[0] = "/spx/feng.sprite";
                pathList[1] = "/spx/feng.png";
                break;
            case 1:
                pathList[0] = "/spx/liu.sprite";
                pathList[1] = "/spx/liu.png";
                break;
            case 2:
                pathList[0] = "/spx/chen.sprite";
                pathList[1] = "/spx/chen.png";
                break;
            case 3:
                pathList[0] = "/spx/han.sprite";
                pathList[1] = "/spx/han.png";
                break;
            case 4:
                pathList[0] = "/spx/yue.sprite";
                pathList[1] = "/spx/yue.png";
                break;
            default:
                break;
        }
        return pathList;
    }

    /**
     * foot counts the sprites with tag 65 in indexes 0 to slot. The nth such sprite sets
     * flags[number][n-1], so if none is found, index -1 throws.
     */
    private void markSlotUsed(int number, int slot) {
        int foot = 0;
        for (int i = 0; i < (slot + 1); ++i) {
            if (sprites[i].tag == 65) {
                ++foot;
            }
        }
        // A null row for number is skipped without error.
        if (flags[number] != null) {
            flags[number][foot - 1] = true;
        }
    }

    /**
     * 读取动画流程配置文件。
     * 文件以<行数>开头，每行数据以~开始、逗号分隔、|结束；每个字节存储时偏移了10。
     */
    private void loadCartoonData(int cartoonID) {
        try {
            StringBuffer sb = new StringBuffer();
            byte[] bs = new byte[1];
            boolean isCountStart = false;
            boolean isValueStart = false;
            boolean isDataAreaStart = false;
            // Each byte has 10 subtracted before it is compared, so the file holds every character
            // shifted up by 10; the header "<3>" is stored as the bytes for '<'+10, '3'+10,
            // '>'+10.
            InputStream dis = this.getClass().getResourceAsStream("/cartoon/cartoon" + cartoonID + "_data");
            // The read loop runs available() times, one byte each, so parsing only sees the whole
            // file when available() reports its full length.
            int len = dis.available();
            int dataIndex = 0;
            int fieldIndex = 0;
            int infoCount = 0;
            for (int i = 0; i < len; i++) {
                dis.read(bs);
                // The subtraction is on a signed byte, so a stored byte below 10 becomes negative
                // and matches none of the markers.
                bs[0] -= 10;
                // >为行数的结束，之后是数据区
                if (new String(bs).equals(">")) {
                    isCountStart = false;
                    isDataAreaStart = true;
                    try {
                        // If the count text does not parse, infoCount stays 0 and cartoonData gets
                        // zero rows, so the first '|' after that throws.
                        infoCount = Integer.parseInt(sb.toString());
                    } catch (Exception e) {
                        ResourceLoader.log("给值出错" + e);
                    }
                    // Each row has exactly 4 fields. A row with more than four comma-separated
                    // values overflows fieldIndex and the exception ends the whole load.
                    cartoonData = new int[infoCount][4];
                    sb = new StringBuffer();
                    bs = new byte[1];
                }
                if (isCountStart) {
                    sb.append(new String(bs));
                    bs = new byte[1];
                }
                // <为行数的开始
                if (new String(bs).equals("<")) {
                    isCountStart = true;
                    sb = new StringBuffer();
                    bs = new byte[1];
                }
                if (isDataAreaStart) {
                    // '|' stores the last field, which has no trailing comma. A row "~1,2,3,4|"
                    // thus fills fields 0 to 2 on commas and field 3 here.
                    if (new String(bs).equals("|")) {
                        isValueStart = false;
                        cartoonData[dataIndex][fieldIndex] = Integer.parseInt(sb.toString());
                        sb = new StringBuffer();
                        fieldIndex = 0;
                        // Parsing stops as soon as row infoCount-1 is complete, so any bytes after
                        // the last declared row are never read.
                        if (dataIndex >= infoCount - 1) {
                            return;
                        }
                        dataIndex++;
                    }
                    if (isValueStart) {
                        if (new String(bs).equals(",")) {
                            cartoonData[dataIndex][fieldIndex++] = Integer.parseInt(sb.toString());
                            sb = new StringBuffer();
                        } else {
                            sb.append(new String(bs));
                        }
                    }
                    // '~' is tested last, so the '~' byte is not appended to the value. Only bytes
                    // after it count as field text.
                    if (new String(bs).equals("~")) {
                        isValueStart = true;
                        fieldIndex = 0;
                        sb = new StringBuffer();
                    }
                    // This reset happens only inside the data area. Before '>', bytes outside the
                    // count are cleared only when they match a marker.
                    bs = new byte[1];
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
