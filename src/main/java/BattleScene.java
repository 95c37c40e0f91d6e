/*
 * Runs one turn-based battle: heroes taken from roleIds fight enemies built from enemyIdLevels,
 * and the scene draws itself and advances its logic one tick at a time. The constructor only
 * stores settings. init must run before loadSprites, which reads heroPos and enemyPos, and
 * loadBattleImages must run before paint. update drives a state machine held in the state field:
 * heroes pick commands (states 0 to 7 and 12), enemies act in state 8, and a win passes through
 * giveRewards (11) to the reward pages (9). A win, a defeat or an escape ends by setting
 * GameCanvas.currentScreen to 47. Cursor and step fields such as menuCursor, menuState, skillStep,
 * moveState and waitTimer are shared by several states, so their values only mean something
 * together with the current state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all battle state in instance fields. Both paint and update read the same fields, so the
 * timers that paint advances (shake, flash, floating numbers) are what some update steps wait on.
 */
public final class BattleScene {
    /**
     * Only update and the methods it calls write this field. paint reads it to pick the overlay
     * and draws nothing extra for states 6 and 12.
     */
    private int state = 0;                  // 0=选择角色, 1=选择指令, 2=选择目标, 3=技能, 4=商店, 5=药品, 6=防御, 7=灭, 8=敌人回合, 9=战斗奖励, 10=失败, 11=胜利, 12=混乱角色自动行动
    /**
     * init sets this to the hero count, and every per-hero array has this length. init places
     * heroes only for counts 1 to 3, which matches the three entries of heroSlots.
     */
    public int partySize = 0;             // 角色数量
    /**
     * Set by init; every per-enemy array (enemyData, enemyPos, enemyCanAct, e_LW_Effect,
     * enemyActors) has this length.
     */
    private int enemyCount = 0;           // 敌人数量
    /**
     * A position in heroActors and roleIds, not a role id; roleIds[heroIndex] is the value
     * RoleManager methods take. It marks the hero whose command is being chosen or carried out.
     */
    public int heroIndex = 0;            // 当前角色索引
    /**
     * Indexes enemies in state 2 and heroes in the item menu's target page. Each of those pages
     * sets it before reading it.
     */
    private int targetIndex = 0;            // 目标索引
    /**
     * A shared cursor. In state 1 it is the command slot: 0 enemy attack, 1 skills, 2 shop, 3
     * items, 4 defend, 5 the command gated by isRunEnable, 6 that command's refusal message. In
     * list menus it is the highlighted row, 0 to 2. In states 2, 7 and 9 it counts sub-steps.
     */
    private int menuCursor = 0;      // 菜单光标
    /**
     * Step of updateEnemyTurn: 0 finds the next enemy, 1 chooses an action, 2 and 3 run an attack,
     * 4 and 5 run the skill in slot 0 or slot 1.
     */
    private int enemyTurnStep = 0;            // 敌人回合状态
    /**
     * Index into enemyData and enemyActors for the enemy acting in state 8.
     */
    private int actingEnemy = 0;         // 当前行动的敌人
    /**
     * A hero index for an enemy's normal attack (step 2), or an enemy index when a confused enemy
     * strikes its own side (step 3).
     */
    private int enemyTarget = 0;    // 敌人普通攻击的目标
    /**
     * Each rollHit call writes this, and heals set it to 3. The damage code reads it right after
     * the roll to zero or double the value.
     */
    private int hitResult = 0;
    /**
     * Index of the first row shown in the skill, shop and item lists; the selected entry is
     * menuCursor + listOffset.
     */
    private int listOffset = 0;          // 列表滚动偏移
    /**
     * Sub-page inside states 3, 4 and 5. The numbering differs per menu; see drawSkillMenu,
     * drawShop and drawItemMenu.
     */
    private int menuState = 0;
    /**
     * Step of a running skill. The hero skill flow in state 3 and updateEnemyAction both use it,
     * and each flow sets it back to 0 when it ends.
     */
    private int skillStep = 0;
    /**
     * Step of state 12: 0 finds a confused hero that has not acted, 1 rolls a target, 2 and 3 run
     * the attack.
     */
    private int randomActionStep = 0;
    /**
     * Step of heroAttackEnemy and heroAttackHero: 0 approach, 1 strike, 2 short pause, 3 finish.
     */
    private int moveState = 0;
    /**
     * The confused hero acting in state 12.
     */
    private int attackerIndex = 0;
    /**
     * The target chosen in state 12: an enemy index when randomActionStep is 2, a hero index when
     * it is 3.
     */
    private int defenderIndex = 0;
    /**
     * Quantity in the shop's buy dialog. update keeps it from 1 up to 99 minus the count already
     * held.
     */
    private int buyCount = 0;
    /**
     * Result page after a purchase: 0 bought, 1 not enough gold, 2 would exceed 99 of that item.
     */
    private byte purchaseMessage = 0;
    /**
     * giveRewards rebuilds this with ten rows of {-1, -1}. Filled rows come first and lootCount
     * counts them. Item id 50 stands for the stone drop, which is added to crystals instead of the
     * inventory.
     */
    private int[][] loot = null;        // 战利品 {物品id, 数量}
    private int lootCount = 0;                 // 战利品条数
    private int moneyGained = 0;           // 获得金钱
    /**
     * First loot row shown when there are more than two loot rows; 0 also shows the money line.
     */
    private int scrollY = 0;
    /**
     * Which levelUps record the third reward page is showing.
     */
    private int levelUpIndex = 0;
    private int levelUpCount = 0;       // 升级角色数
    private int[][] levelUps = null; // 升级记录 {角色, 学习结果, 技能}
    /**
     * drawSkillMenu recomputes this while painting, and update's down-key handling reads it. The
     * skill list must therefore be drawn once before its cursor moves.
     */
    private int skillCount = 0;                 // 技能数量
    /**
     * Number of targets the current skill hits, capped at what can be chosen. The damage and
     * recoil loops run over this many entries of skillTargets.
     */
    private int selectCount;
    /**
     * Indices of the chosen targets: enemy indices for enemy-aimed hero skills, hero indices for
     * ally skills and for enemy skills.
     */
    private int[] skillTargets = null;            // 技能目标
    /**
     * Multi-target skills set this. paint fills the screen black while it stays set, and only the
     * end of a flash clears it.
     */
    private boolean isDarkScreen = false;
    /**
     * Only state 7's first step sets this, together with a flash and a shake.
     */
    private boolean isRedFlash = false;
    /**
     * While set, paint draws the background 5 pixels left on odd values of shakeTimer and stops
     * once the timer passes 20.
     */
    private boolean isShaking = false;
    private int shakeTimer = 0;
    /**
     * Starts the flicker that paint runs; its end is the only place the dark and red flags are
     * cleared.
     */
    private boolean isFlashing = false;
    private int flashTimer = 0;
    /**
     * Ticks spent in state 10 before the battle is marked lost.
     */
    private int defeatTimer = 0;
    public boolean defeated = false;
    /**
     * Starts true. It shows command slot 5 and lets the up key from slot 2 and the down key from
     * slot 3 reach it.
     */
    private boolean canUseSkill = true;
    /**
     * Source of each hero's life, getMp gauge, rage, armor, damage range, level and exp, always
     * keyed by role id.
     */
    private RoleManager roleManager = null;
    /**
     * Used to hand off to GameCanvas states and to read the bonusStage and bonusLevel multipliers.
     */
    private GameCanvas canvas = null;
    /**
     * One Enemy per enemyIdLevels row; its hp decides whether that enemy is alive everywhere in
     * this class.
     */
    private Enemy[] enemyData = null;
    /**
     * Hero actors hold the battle-only values: position, floating number value, status turn
     * counters, atkPercent and armorBonus.
     */
    private Actor[] heroActors = null;
    private Layer[] heroSprites = null;
    /**
     * Enemy actors hold the same per-battle values for each enemy; visible false marks a dead
     * enemy.
     */
    private Actor[] enemyActors = null;
    private Layer[] enemySprites = null;
    /**
     * Effect slots. Only the first battleEffectActsNumber entries are in use, and every loop stops
     * there. addEffect reuses a hidden slot with the same action before appending a new one.
     */
    private Actor[] battleEffectActs = new Actor[100];
    private int battleEffectActsNumber = 0;
    /**
     * One shared layer for every effect actor created by addEffect.
     */
    private Layer battleEffectSprite = null;
    /**
     * Item list of the battle shop, rebuilt each time the shop is opened.
     */
    private SkillTable shopStock = null;
    /**
     * Stand points for up to three heroes; init decides which ones a smaller party uses.
     */
    private static final int[][] heroSlots = {{180, 160}, {200, 200}, {180, 240}};
    /**
     * Stand points for up to five enemies.
     */
    private static final int[][] enemySlots = {{60, 159}, {40, 189}, {20, 219}, {80, 174}, {60, 204}};
    /**
     * Drop tiers by enemy level. giveRewards uses row level / 30, so levels 0 to 29 use row 0,
     * levels 30 to 59 use row 1, and higher levels use row 2. Each entry is a drug id passed to
     * Drug and addDrugStack.
     */
    private static final int[][] dropTable = new int[][]{{0, 1, 3, 4, 5}, {6, 7, 8, 9, 10}, {11, 12, 13}};
    /**
     * Home positions. Attacks move actors away, and every attack step that finishes writes these
     * back into posX and posY.
     */
    private int[][] heroPos = null;
    private int[][] enemyPos = null;
    /**
     * {enemy id, level} rows from the constructor. The id picks the sprite and the Enemy stats.
     */
    private int[][] enemyIdLevels = null;
    /**
     * Role id for each hero slot, in the same order as heroActors.
     */
    private int[] roleIds = null;
    /**
     * The meaning changes with the phase. In the hero phase, true means the hero has not acted
     * yet. In the enemy phase, endHeroAction sets true for each living hero an enemy may target.
     */
    public boolean[] heroCanAct = null;
    /**
     * refreshEnemyCanAct sets this true for each visible enemy. An entry is cleared when that
     * enemy has acted or died, so it means "still to act" and "alive" at once.
     */
    private boolean[] enemyCanAct = null;
    /**
     * endHeroAction clears this and sets it again only if some hero is still flagged; staying
     * false there starts the enemy phase.
     */
    private boolean isHeroTurn = false;
    /**
     * One value per hero, zeroed by init. applyDrug resets an entry to 0 when a category-2 drug's
     * hpPercent + 1 equals it.
     */
    private int[] rLW_Effect = null;
    /**
     * One value per enemy, zeroed by init.
     */
    private int[] e_LW_Effect = null;
    /**
     * Loaded by loadBattleImages; the index of each image fixes its role in paint.
     */
    private Image[] battleImages;
    /**
     * Three frame pieces passed to ResourceLoader.drawFrame for every message box.
     */
    private Image[] uiImage;
    /**
     * When set, a category-3 drug ends the battle through the escape page; otherwise the drug
     * shows the cannot-use page.
     */
    private boolean canEscape = false;
    /**
     * When set, command slot 5 hands control to GameCanvas state 31; otherwise slot 5 shows a
     * refusal message.
     */
    private boolean isRunEnable = false;
    /**
     * Shared pause counter for the pre-strike wait, the recoil wait and the wait before each enemy
     * acts. Every user sets it back to 0 when its wait ends.
     */
    private int waitTimer;
    /**
     * When set, the enemy panel leaves out the level, no drops are rolled or listed, and each
     * hero's exp is the plain sum of expReward.
     */
    private boolean isDebugMode = false;
    /**
     * Scroll offset for descriptions wider than the screen. It is reset whenever the list
     * selection or page changes.
     */
    private int textRollTick = 0;

    /**
     * Stores the setup only; the arrays and sprites come later from init and loadSprites.
     */
    BattleScene(GameCanvas gameCanvas, int[] partyIds, int[][] enemies, boolean escapeAllowed, boolean isRunEnable, boolean isDebugMode) {
        this.canvas = gameCanvas;
        this.enemyIdLevels = enemies;
        this.roleIds = partyIds;
        this.canEscape = escapeAllowed;
        this.isRunEnable = isRunEnable;
        this.isDebugMode = isDebugMode;
        this.defeatTimer = 0;
        this.defeated = false;
    }

    /**
     * Sizes every per-hero and per-enemy array and fixes the stand points. roles must be the
     * manager whose role ids match partyIds. The battle starts in the hero phase, while heroCanAct
     * and enemyCanAct start all false.
     */
    public final void init(RoleManager roles, int playerNumber, int enemyNumber) {
        this.partySize = playerNumber;
        this.enemyCount = enemyNumber;
        this.roleManager = roles;
        this.enemyData = new Enemy[enemyNumber];
        this.heroPos = new int[playerNumber][2];
        this.enemyPos = new int[enemyNumber][2];
        this.heroCanAct = new boolean[playerNumber];
        this.enemyCanAct = new boolean[enemyNumber];
        this.rLW_Effect = new int[playerNumber];
        this.e_LW_Effect = new int[enemyNumber];
        this.isHeroTurn = true;
        this.waitTimer = 0;
        int i2;
        // The effect arrays are new, but they are filled explicitly so every entry starts at 0.
        for(i2 = 0; i2 < this.rLW_Effect.length; ++i2) {
            this.rLW_Effect[i2] = 0;
        }

        for(i2 = 0; i2 < this.e_LW_Effect.length; ++i2) {
            this.e_LW_Effect[i2] = 0;
        }

        for(i2 = 0; i2 < this.enemyData.length; ++i2) {
            // Each enemy's stats come from its id and level pair.
            this.enemyData[i2] = new Enemy(this.enemyIdLevels[i2][0], this.enemyIdLevels[i2][1]);
        }

        // One hero stands on the middle slot (200,200). Two heroes use slots 0 and 2 through i <<
        // 1, which is (180,160) and (180,240), so the middle stays free. Three heroes use the
        // slots in order.
        switch(playerNumber) {
        case 1:
            this.heroPos[0][0] = heroSlots[1][0];
            this.heroPos[0][1] = heroSlots[1][1];
            break;
        case 2:
            for(i2 = 0; i2 < this.heroPos.length; ++i2) {
                this.heroPos[i2][0] = heroSlots[i2 << 1][0];
                this.heroPos[i2][1] = heroSlots[i2 << 1][1];
            }
            break;
        case 3:
            for(i2 = 0; i2 < this.heroPos.length; ++i2) {
                this.heroPos[i2][0] = heroSlots[i2][0];
                this.heroPos[i2][1] = heroSlots[i2][1];
            }
        }

        // Enemy slots follow the same scheme; three or more enemies take slots in order, up to the
        // five positions in enemySlots.
        if(enemyNumber == 1) {
            this.enemyPos[0][0] = enemySlots[1][0];
            this.enemyPos[0][1] = enemySlots[1][1];
        } else if(enemyNumber == 2) {
            for(i2 = 0; i2 < this.enemyPos.length; ++i2) {
                this.enemyPos[i2][0] = enemySlots[i2 << 1][0];
                this.enemyPos[i2][1] = enemySlots[i2 << 1][1];
            }
        } else if(enemyNumber >= 3) {
            for(i2 = 0; i2 < this.enemyPos.length; ++i2) {
                this.enemyPos[i2][0] = enemySlots[i2][0];
                this.enemyPos[i2][1] = enemySlots[i2][1];
            }
        }

    }

    /**
     * Needs init first, because it reads the counts, heroPos and enemyPos. It creates one Layer
     * and Actor per combatant at its home position. Action 5 marks a downed hero and action 4 a
     * hero at or below 30% of maximum life.
     */
    public final void loadSprites() {
        this.heroSprites = new Layer[this.partySize];
        this.enemySprites = new Layer[this.enemyCount];
        this.heroActors = new Actor[this.partySize];

        int index;
        for(index = 0; index < this.partySize; ++index) {
            // The hero's role id picks the sprite pair; the Actor's kind 0 is what paint checks to
            // send a hero back to heroPos.
            this.heroSprites[index] = new Layer(heroSpritePaths(this.roleIds[index])[0], heroSpritePaths(this.roleIds[index])[1]);
            this.heroActors[index] = new Actor(this.heroSprites[index], 0, this.heroPos[index][0], this.heroPos[index][1]);
            // Only downed heroes get their flag cleared here. Living heroes become ready through
            // refreshHeroCanAct, which is public.
            if(this.roleManager.getHp(this.roleIds[index]) <= 0) {
                this.heroActors[index].setAction(5);
                this.heroCanAct[index] = false;
            } else if(this.roleManager.getHp(this.roleIds[index]) <= this.roleManager.getMaxHp(this.roleIds[index]) * 3 / 10) {
                this.heroActors[index].setAction(4);
            }
        }

        this.enemyActors = new Actor[this.enemyCount];

        for(index = 0; index < this.enemyCount; ++index) {
            this.enemySprites[index] = new Layer(enemySpritePaths(this.enemyIdLevels[index][0])[0], enemySpritePaths(this.enemyIdLevels[index][0])[1]);
            // Kind 1 marks an enemy; paint uses it to send the actor back to enemyPos after a hit.
            this.enemyActors[index] = new Actor(this.enemySprites[index], 1, this.enemyPos[index][0], this.enemyPos[index][1]);
            // Enemy ids 16, 17 and 29 draw from hero sprite files in enemySpritePaths, and these
            // three start in action 6 instead of the default.
            if(this.enemyIdLevels[index][0] == 16 || this.enemyIdLevels[index][0] == 17 || this.enemyIdLevels[index][0] == 29) {
                this.enemyActors[index].setAction(6);
            }
        }

        // A single effect Layer is shared by every Actor that addEffect creates.
        this.battleEffectSprite = new Layer("/battle/act/effect.sprite", "/battle/act/effect.png");

        // Clears slots left from an earlier load so that the array and battleEffectActsNumber
        // agree.
        for(index = 0; index < this.battleEffectActs.length; ++index) {
            this.battleEffectActs[index] = null;
        }

        this.battleEffectActsNumber = 0;
    }

    /**
     * Drops the actor and layer references. update and paint dereference heroActors and
     * enemyActors, so neither should run again until loadSprites has rebuilt them.
     */
    public final void releaseSprites() {
        this.heroActors = null;
        this.heroSprites = null;
        this.enemyActors = null;
        this.enemySprites = null;
    }

    /**
     * Maps role ids 0 to 4 to a .sprite and .png pair, which loadSprites passes straight to the
     * Layer constructor.
     */
    private static String[] heroSpritePaths(int role) {
        String[] spritePath = new String[]{"", ""};
        switch(role) {
        case 0:
            spritePath[0] = "/battle/act/feng.sprite";
            spritePath[1] = "/battle/act/feng.png";
            break;
        case 1:
            spritePath[0] = "/battle/act/liu.sprite";
            spritePath[1] = "/battle/act/liu.png";
            break;
        case 2:
            spritePath[0] = "/battle/act/chen.sprite";
            spritePath[1] = "/battle/act/chen.png";
            break;
        case 3:
            spritePath[0] = "/battle/act/han.sprite";
            spritePath[1] = "/battle/act/han.png";
            break;
        case 4:
            spritePath[0] = "/battle/act/yue.sprite";
            spritePath[1] = "/battle/act/yue.png";
        }

        return spritePath;
    }

    /**
     * Maps enemy ids 0 to 31 to a sprite pair. Several ids share files: 16, 17 and 29 use hero
     * files, 19 and 20 use the same files as 11, 30 uses 23's and 31 uses 24's.
     */
    private static String[] enemySpritePaths(int enemy) {
        String[] spritePath = new String[]{"", ""};
        switch(enemy) {
        case 0:
            spritePath[0] = "/battle/act/xiaomaozui.sprite";
            spritePath[1] = "/battle/act/xiaomaozui.png";
            break;
        case 1:
            spritePath[0] = "/battle/act/qiangdao.sprite";
            spritePath[1] = "/battle/act/qiangdao.png";
            break;
        case 2:
            spritePath[0] = "/battle/act/mengmiancike.sprite";
            spritePath[1] = "/battle/act/mengmiancike.png";
            break;
        case 3:
            spritePath[0] = "/battle/act/jianghudaoke.sprite";
            spritePath[1] = "/battle/act/jianghudaoke.png";
            break;
        case 4:
            spritePath[0] = "/battle/act/jianghujianke.sprite";
            spritePath[1] = "/battle/act/jianghujianke.png";
            break;
        case 5:
            spritePath[0] = "/battle/act/fanjiesenren.sprite";
            spritePath[1] = "/battle/act/fanjiesenren.png";
            break;
        case 6:
            spritePath[0] = "/battle/act/yinsen.sprite";
            spritePath[1] = "/battle/act/yinsen.png";
            break;
        case 7:
            spritePath[0] = "/battle/act/milindaoke.sprite";
            spritePath[1] = "/battle/act/milindaoke.png";
            break;
        case 8:
            spritePath[0] = "/battle/act/milinjianke.sprite";
            spritePath[1] = "/battle/act/milinjianke.png";
            break;
        case 9:
            spritePath[0] = "/battle/act/daijianyizhe.sprite";
            spritePath[1] = "/battle/act/daijianyizhe.png";
            break;
        case 10:
            spritePath[0] = "/battle/act/baigujianke.sprite";
            spritePath[1] = "/battle/act/baigujianke.png";
            break;
        case 11:
            spritePath[0] = "/battle/act/mojiaodizi.sprite";
            spritePath[1] = "/battle/act/mojiaodizi.png";
            break;
        case 12:
            spritePath[0] = "/battle/act/baihuahufa.sprite";
            spritePath[1] = "/battle/act/baihuahufa.png";
            break;
        case 13:
            spritePath[0] = "/battle/act/huhuadizi.sprite";
            spritePath[1] = "/battle/act/huhuadizi.png";
            break;
        case 14:
            spritePath[0] = "/battle/act/mojiaoshengtu.sprite";
            spritePath[1] = "/battle/act/mojiaoshengtu.png";
            break;
        case 15:
            spritePath[0] = "/battle/act/huashandizi.sprite";
            spritePath[1] = "/battle/act/huashandizi.png";
            break;
        case 16:
            spritePath[0] = "/battle/act/chen.sprite";
            spritePath[1] = "/battle/act/chen.png";
            break;
        case 17:
            spritePath[0] = "/battle/act/chen.sprite";
            spritePath[1] = "/battle/act/chen.png";
            break;
        case 18:
            spritePath[0] = "/battle/act/qiangdaotoumu.sprite";
            spritePath[1] = "/battle/act/qiangdaotoumu.png";
            break;
        case 19:
            spritePath[0] = "/battle/act/mojiaodizi.sprite";
            spritePath[1] = "/battle/act/mojiaodizi.png";
            break;
        case 20:
            spritePath[0] = "/battle/act/mojiaodizi.sprite";
            spritePath[1] = "/battle/act/mojiaodizi.png";
            break;
        case 21:
            spritePath[0] = "/battle/act/zhanglao01.sprite";
            spritePath[1] = "/battle/act/zhanglao01.png";
            break;
        case 22:
            spritePath[0] = "/battle/act/renwoxing.sprite";
            spritePath[1] = "/battle/act/renwoxing.png";
            break;
        case 23:
            spritePath[0] = "/battle/act/zhanglao02.sprite";
            spritePath[1] = "/battle/act/zhanglao02.png";
            break;
        case 24:
            spritePath[0] = "/battle/act/zhanglao03.sprite";
            spritePath[1] = "/battle/act/zhanglao03.png";
            break;
        case 25:
            spritePath[0] = "/battle/act/zhanglao04.sprite";
            spritePath[1] = "/battle/act/zhanglao04.png";
            break;
        case 26:
            spritePath[0] = "/battle/act/hufa01.sprite";
            spritePath[1] = "/battle/act/hufa01.png";
            break;
        case 27:
            spritePath[0] = "/battle/act/hufa02.sprite";
            spritePath[1] = "/battle/act/hufa02.png";
            break;
        case 28:
            spritePath[0] = "/battle/act/dongfangjue.sprite";
            spritePath[1] = "/battle/act/dongfangjue.png";
            break;
        case 29:
            spritePath[0] = "/battle/act/liu.sprite";
            spritePath[1] = "/battle/act/liu.png";
            break;
        case 30:
            spritePath[0] = "/battle/act/zhanglao02.sprite";
            spritePath[1] = "/battle/act/zhanglao02.png";
            break;
        case 31:
            spritePath[0] = "/battle/act/zhanglao03.sprite";
            spritePath[1] = "/battle/act/zhanglao03.png";
        }

        return spritePath;
    }

    /**
     * Loads the three frame pieces and the 18 battle images; backgroundId picks the file under
     * /battle/b_bat/. From their use in paint: 0 background, 1 and 2 top and bottom strips, 3
     * target marker, 4 and 5 the plain and highlighted command icons, 6 small digits, 7 the
     * command ring backdrop, 8 and 9 the slot-5 label and its highlight, 10 to 14 gauge labels and
     * bars, 15 to 17 the floating-number glyphs.
     */
    public final void loadBattleImages(int backgroundId) {
        this.uiImage = new Image[3];
        this.uiImage[0] = ResourceLoader.loadImage("/battle/k0.png");
        this.uiImage[1] = ResourceLoader.loadImage("/battle/k1.png");
        this.uiImage[2] = ResourceLoader.loadImage("/battle/k2.png");
        this.battleImages = new Image[18];
        this.battleImages[0] = ResourceLoader.loadImage("/battle/b_bat/" + backgroundId + ".png");
        this.battleImages[1] = ResourceLoader.loadImage("/battle/top_back.png");
        this.battleImages[2] = ResourceLoader.loadImage("/battle/bottom_back.png");
        this.battleImages[3] = ResourceLoader.loadImage("/battle/a_zhishi.png");
        this.battleImages[4] = ResourceLoader.loadImage("/battle/c_zi.png");
        this.battleImages[5] = ResourceLoader.loadImage("/battle/cs_zi.png");
        this.battleImages[6] = ResourceLoader.loadImage("/battle/b_num.png");
        this.battleImages[7] = ResourceLoader.loadImage("/battle/c_back.png");
        this.battleImages[8] = ResourceLoader.loadImage("/battle/zi_mie.png");
        this.battleImages[9] = ResourceLoader.loadImage("/battle/mie_back.png");
        this.battleImages[10] = ResourceLoader.loadImage("/battle/hm_zi.png");
        this.battleImages[11] = ResourceLoader.loadImage("/battle/hm_cao.png");
        this.battleImages[12] = ResourceLoader.loadImage("/battle/z_nu.png");
        this.battleImages[13] = ResourceLoader.loadImage("/battle/nu_cao.png");
        this.battleImages[14] = ResourceLoader.loadImage("/battle/ahm_cao.png");
        this.battleImages[15] = ResourceLoader.loadImage("/battle/h_num.png");
        this.battleImages[16] = ResourceLoader.loadImage("/battle/sanb.png");
        this.battleImages[17] = ResourceLoader.loadImage("/battle/bo_num.png");
    }

    /**
     * After this, paint needs loadBattleImages again before it can draw.
     */
    public final void freeImages() {
        this.uiImage = null;
        this.battleImages = null;
    }

    /**
     * Draws one frame in this order: background with optional shake, a flash or steady tint, every
     * actor and effect sorted by y with floating numbers, the top and bottom strips, then the
     * overlay for the current state. paint also advances the shake, flash and floating-number
     * timers, so those effects only progress while paint is called.
     */
    public final void paint(Graphics graphics) {
        try {
            int drawCount;
            int index;
            ResourceLoader.resetClip(graphics);
            if(this.isShaking) {
                ++this.shakeTimer;
                // Odd ticks draw the background 5 pixels left; the first tick after a shake starts
                // is 1, so the shake opens with the offset frame.
                if(this.shakeTimer % 2 == 0) {
                    graphics.drawImage(this.battleImages[0], 0, 0, 0);
                } else {
                    graphics.drawImage(this.battleImages[0], -5, 0, 0);
                }

                if(this.shakeTimer > 20) {
                    this.shakeTimer = 0;
                    this.isShaking = false;
                }
            } else {
                // Resetting here means the next shake starts counting from 0 again.
                this.shakeTimer = 0;
                graphics.drawImage(this.battleImages[0], 0, 0, 0);
            }

            // Flash: for about 10 frames the screen is filled black when isDarkScreen is set or red
            // when isRedFlash is set, skipping every third frame so it flickers. When the flash
            // ends both flags are cleared.
            if(this.isFlashing) {
                ++this.flashTimer;
                // One frame in three is skipped (values 3, 6, 9), which gives the flicker; the
                // fill covers the full 240 by 320 screen.
                if(this.flashTimer % 3 != 0) {
                    if(this.isDarkScreen) {
                        graphics.setColor(0);
                    }

                    if(this.isRedFlash) {
                        graphics.setColor(16711680);
                    }

                    graphics.fillRect(0, 0, 240, 320);
                }

                if(this.flashTimer > 10) {
                    this.flashTimer = 0;
                    this.isFlashing = false;
                    this.isDarkScreen = false;
                    this.isRedFlash = false;
                }
            } else {
                // Outside a flash the overlay is drawn steadily. The flags are cleared only when a
                // flash ends, so a dark screen lasts from a multi-target skill's start until its
                // flash.
                this.flashTimer = 0;
                if(this.isDarkScreen) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }

                if(this.isRedFlash) {
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 240, 320);
                }
            }

            ResourceLoader.resetClip(graphics);
            // Every used effect slot counts, hidden or not; hidden entries are skipped when
            // drawing but still take part in the sort.
            drawCount = this.partySize + this.enemyCount;
            if(this.battleEffectActs != null) {
                drawCount += this.battleEffectActsNumber;
            }

            // Every hero, enemy and effect is gathered into one list and drawn in order of posY,
            // so actors lower on screen cover those above. order holds each entry's position
            // before sorting, which keeps heroes below partySize and enemies in the following
            // range.
            Actor[] drawList = new Actor[drawCount];
            int[] order = new int[drawCount];
            int[] sortY = new int[drawCount];

            for(index = 0; index < drawCount; ++index) {
                if(index < this.partySize) {
                    drawList[index] = this.heroActors[index];
                    // The +3 bias works with addEffect, which stores posY as y + 1, and with hit
                    // effects on heroes, which pass posY + 1. An effect at a hero's feet therefore
                    // sorts at y + 1 or y + 2 and is drawn before the hero, which sorts at y + 3.
                    sortY[index] = this.heroActors[index].posY + 3;
                    order[index] = index;
                } else if(index < this.partySize + this.enemyCount) {
                    drawList[index] = this.enemyActors[index - this.partySize];
                    sortY[index] = this.enemyActors[index - this.partySize].posY;
                    order[index] = index;
                } else {
                    drawList[index] = this.battleEffectActs[index - this.partySize - this.enemyCount];
                    sortY[index] = this.battleEffectActs[index - this.partySize - this.enemyCount].posY;
                    order[index] = index;
                }
            }

            // 按纵坐标排序，决定绘制顺序
            for(index = 0; index < drawCount; ++index) {
                // Exchange sort on sortY that carries the original positions along in order.
                // Draw order is decided here, and the same indices are used below to put actors
                // back in their home slots.
                for(int other = index + 1; other < drawCount; ++other) {
                    if(sortY[index] > sortY[other]) {
                        int tempY = sortY[index];
                        sortY[index] = sortY[other];
                        sortY[other] = tempY;
                        int tempIndex = order[index];
                        order[index] = order[other];
                        order[other] = tempIndex;
                    }
                }
            }

            for(index = 0; index < drawCount; ++index) {
                // Visibility only decides drawing. The floating-number logic below also runs for
                // hidden actors, so a dead enemy's last damage still floats after the enemy
                // disappears.
                if(drawList[order[index]] != null) {
                    if(drawList[order[index]].visible) {
                        drawList[order[index]].draw(graphics, 0, 0);
                    }

                    if(drawList[order[index]].active) {
                        drawList[order[index]].floatTick += 2;
                        // hitResult is one shared field, so every active floating number in a
                        // frame uses the style of the most recent hit: 0 damage, 1 dodge image, 2
                        // critical digits, 3 healing with a plus sign.
                        int hitType = this.hitResult;
                        int value = drawList[order[index]].value;
                        // The number starts 50 pixels above posY and rises 2 pixels a frame with
                        // floatTick; textX sits 20 pixels left of posX.
                        int textY = drawList[order[index]].posY - 50 - drawList[order[index]].floatTick;
                        ResourceLoader.resetClip(graphics);
                        int textX = drawList[order[index]].posX - 20;
                        if(hitType == 0) {
                            ResourceLoader.drawNumber(graphics, "-" + value, this.battleImages[15], textX, textY);
                        } else if(hitType == 1) {
                            graphics.drawImage(this.battleImages[16], textX, textY, 0);
                        } else if(hitType == 2) {
                            ResourceLoader.drawNumber(graphics, "-" + value, this.battleImages[17], textX, textY);
                        } else if(hitType == 3) {
                            ResourceLoader.drawNumber(graphics, "+" + value, this.battleImages[15], textX, textY);
                        }

                        // After about ten frames, with floatTick rising by 2 per frame up to over
                        // 20, the floating number stops. An actor with no damage-over-time left is
                        // moved back to its home x, undoing the 5-pixel recoil. The index
                        // arithmetic relies on heroes filling the first partySize entries and
                        // enemies the next ones.
                        if(drawList[order[index]].floatTick > 20) {
                            drawList[order[index]].floatTick = 0;
                            drawList[order[index]].active = false;
                            if(drawList[order[index]].poisonTurns <= 0) {
                                if(drawList[order[index]].kind == 0) {
                                    drawList[order[index]].posX = this.heroPos[order[index]][0];
                                } else if(drawList[order[index]].kind == 1) {
                                    drawList[order[index]].posX = this.enemyPos[order[index] - this.partySize][0];
                                }
                            }
                        }
                    } else {
                        drawList[order[index]].floatTick = 0;
                    }
                }
            }

            // The strips are drawn after the actors so they cover anything that strays into the
            // bars. Anchor 36 is BOTTOM|LEFT, which puts the bottom strip's lower edge on y 320.
            graphics.drawImage(this.battleImages[1], 0, 0, 0);
            graphics.drawImage(this.battleImages[2], 0, 320, 36);
            switch(this.state) {
                case 0:
                    ResourceLoader.resetClip(graphics);
                    // Anchor 33 (BOTTOM|HCENTER) centres the marker above the selected hero,
                    // lifted by the height of its current animation.
                    graphics.drawImage(this.battleImages[3], this.heroPos[this.heroIndex][0], this.heroPos[this.heroIndex][1] - this.heroActors[this.heroIndex].animation.height(), 33);
                    this.drawHeroInfo(graphics, this.heroIndex);
                    break;
                case 1:
                    ResourceLoader.resetClip(graphics);
                    this.drawHeroInfo(graphics, this.heroIndex);
                    // The command ring is a cross around (120,160). Slot 0 is at the centre, 1 on
                    // the left at x 90, 2 above at y 130, 3 below at y 190 and 4 on the right at x
                    // 150. Each icon is one fifth of a five-frame strip, cut from image 5 when
                    // highlighted and image 4 otherwise. Slots 0 to 4 use frames 0, 1, 2, 4 and 3,
                    // and anchor 3 centres each icon.
                    graphics.drawImage(this.battleImages[7], 120, 160, 3);
                    if(this.menuCursor == 0) {
                        ResourceLoader.drawRegion(graphics, this.battleImages[5], 120, 160, 0, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.battleImages[4], 120, 160, 0, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
                    }

                    if(this.menuCursor == 1) {
                        ResourceLoader.drawRegion(graphics, this.battleImages[5], 90, 160, this.battleImages[4].getWidth() / 5, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.battleImages[4], 90, 160, this.battleImages[5].getWidth() / 5, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
                    }

                    if(this.menuCursor == 2) {
                        ResourceLoader.drawRegion(graphics, this.battleImages[5], 120, 130, this.battleImages[4].getWidth() / 5 * 2, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.battleImages[4], 120, 130, this.battleImages[5].getWidth() / 5 * 2, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
                    }

                    if(this.menuCursor == 3) {
                        ResourceLoader.drawRegion(graphics, this.battleImages[5], 120, 190, this.battleImages[4].getWidth() / 5 * 4, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.battleImages[4], 120, 190, this.battleImages[5].getWidth() / 5 * 4, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
                    }

                    if(this.menuCursor == 4) {
                        ResourceLoader.drawRegion(graphics, this.battleImages[5], 150, 160, this.battleImages[4].getWidth() / 5 * 3, 0, this.battleImages[5].getWidth() / 5, this.battleImages[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.battleImages[4], 150, 160, this.battleImages[5].getWidth() / 5 * 3, 0, this.battleImages[4].getWidth() / 5, this.battleImages[4].getHeight(), 3);
                    }

                    // Slot 5 sits above the ring at (120,100). When it is selected, highlight
                    // image 9 is drawn under label image 8.
                    if(this.canUseSkill) {
                        if(this.menuCursor == 5) {
                            graphics.drawImage(this.battleImages[9], 120, 100, 3);
                        }

                        graphics.drawImage(this.battleImages[8], 120, 100, 3);
                    }

                    // Cursor 6 is the refusal shown when slot 5 is confirmed without isRunEnable;
                    // update moves back to slot 5 on the next confirm.
                    if(this.menuCursor == 6) {
                        ResourceLoader.drawFrame(graphics, this.uiImage, 9216436, 40, 143, 160, 35);
                        graphics.setColor(0);
                        graphics.drawString("当前战斗不能用灭", 120, 154, 17);
                    }
                    break;
                case 2:
                    ResourceLoader.resetClip(graphics);
                    // In state 2, cursor 0 is choosing the enemy and cursor 1 is the running
                    // attack, during which the party's gauges replace the enemy panel.
                    if(this.menuCursor == 0) {
                        graphics.drawImage(this.battleImages[3], this.enemyPos[this.targetIndex][0], this.enemyPos[this.targetIndex][1] - this.enemyActors[this.targetIndex].animation.height(), 33);
                        this.drawEnemyInfo(graphics, this.targetIndex);
                    } else if(this.menuCursor == 1) {
                        this.drawAllHeroInfo(graphics);
                    }
                    break;
                case 3:
                    this.drawSkillMenu(graphics);
                    break;
                case 4:
                    this.drawShop(graphics);
                    break;
                case 5:
                    this.drawItemMenu(graphics);
                    break;
                case 6:
                default:
                    break;
                case 7:
                    this.drawAllHeroInfo(graphics);
                    break;
                case 8:
                    // Steps 0 and 1 show the acting enemy's panel; from step 2 on, the party's
                    // gauges are shown while the attack or skill plays.
                    if(this.enemyTurnStep != 0 && this.enemyTurnStep != 1) {
                        this.drawAllHeroInfo(graphics);
                    } else {
                        this.drawEnemyInfo(graphics, this.actingEnemy);
                    }
                    break;
                case 9:
                    this.drawReward(graphics);
                    break;
                case 10:
                    ResourceLoader.resetClip(graphics);
                    ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 145, 160, 35);
                    graphics.setColor(0);
                    graphics.drawString("战斗失败", 120, 150, 17);
                    break;
                case 11:
                    ResourceLoader.resetClip(graphics);
                    ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 145, 160, 35);
                    graphics.setColor(0);
                    graphics.drawString("战斗胜利", 120, 150, 17);
                    break;
                case 12:
            }
        } catch(RuntimeException exception) {
            // A runtime error while drawing is logged and the rest of that frame is skipped; the
            // next call starts from the top again.
            ResourceLoader.log("画出错" + exception);
        }

    }

    /**
     * Bottom panel for one hero: portrait, name, life and getMp bars with current and maximum
     * numbers, and the vertical rage gauge. A new Layer and Actor are built from
     * GameCanvas.getSpritePaths on every call, so this work repeats each frame the panel is shown.
     * Bars scale as width * current / maximum, which needs a maximum above 0.
     */
    private void drawHeroInfo(Graphics graphics, int player) {
        ResourceLoader.resetClip(graphics);
        Layer portraitLayer = new Layer(GameCanvas.getSpritePaths(this.roleIds[player])[0], GameCanvas.getSpritePaths(this.roleIds[player])[1]);
        Actor portrait;
        (portrait = new Actor(portraitLayer, 4, 0, 315)).setAction(7);
        portrait.draw(graphics, 0, 0);
        graphics.setColor(16777215);
        graphics.drawString(this.roleManager.roleNames[this.roleIds[player]], 30, 8, 20);
        graphics.drawImage(this.battleImages[10], 93, 315, 36);
        // The current value with its slash is right-anchored (24, TOP|RIGHT) and the maximum is
        // left-anchored (20) at the same x, the bar's centre, so the slash sits mid-bar.
        ResourceLoader.drawNumber(graphics, this.roleManager.getHp(this.roleIds[player]) + "/", this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), 300 - this.battleImages[11].getHeight() / 3 - 7, 24);
        ResourceLoader.drawNumber(graphics, this.roleManager.getMaxHp(this.roleIds[player]) + "", this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), 300 - this.battleImages[11].getHeight() / 3 - 7, 20);
        // Image 11 has three rows: row 0 is the life fill, row 1 the getMp fill, row 2 the empty
        // track. The track is drawn full width first, then the fill is cut to width * current /
        // maximum. For example, width 60 with 45 of 100 gives 27 pixels.
        ResourceLoader.drawRegion(graphics, this.battleImages[11], 128, 300, 0, this.battleImages[11].getHeight() / 3 * 2, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
        ResourceLoader.drawRegion(graphics, this.battleImages[11], 128, 300, 0, 0, this.battleImages[11].getWidth() * this.roleManager.getHp(this.roleIds[player]) / this.roleManager.getMaxHp(this.roleIds[player]), this.battleImages[11].getHeight() / 3, 36);
        ResourceLoader.drawNumber(graphics, this.roleManager.getMp(this.roleIds[player]) + "/", this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), 320 - this.battleImages[11].getHeight() / 3 - 7, 24);
        ResourceLoader.drawNumber(graphics, this.roleManager.getMaxMp(this.roleIds[player]) + "", this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), 320 - this.battleImages[11].getHeight() / 3 - 7, 20);
        ResourceLoader.drawRegion(graphics, this.battleImages[11], 128, 320, 0, this.battleImages[11].getHeight() / 3 * 2, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
        ResourceLoader.drawRegion(graphics, this.battleImages[11], 128, 320, 0, this.battleImages[11].getHeight() / 3, this.battleImages[11].getWidth() * this.roleManager.getMp(this.roleIds[player]) / this.roleManager.getMaxMp(this.roleIds[player]), this.battleImages[11].getHeight() / 3, 36);
        // Rage is drawn as a bare number next to its label (image 12), with no maximum shown.
        ResourceLoader.drawNumber(graphics, this.roleManager.getRage(this.roleIds[player]) + "", this.battleImages[6], 215, 304, 24);
        graphics.drawImage(this.battleImages[12], 190, 304, 36);
        // The right half of image 13 is the empty gauge and the left half the fill, cut from the
        // bottom. With height 40 and rage 25 the fill is 40 * 25 / 100 = 10 pixels taken from
        // source y 30, so with anchor 36 it rises from the base.
        ResourceLoader.drawRegion(graphics, this.battleImages[13], 220, 312, this.battleImages[13].getWidth() / 2, 0, this.battleImages[13].getWidth() / 2, this.battleImages[13].getHeight(), 36);
        ResourceLoader.drawRegion(graphics, this.battleImages[13], 220, 312, 0, this.battleImages[13].getHeight() - this.battleImages[13].getHeight() * this.roleManager.getRage(this.roleIds[player]) / 100, this.battleImages[13].getWidth() / 2, this.battleImages[13].getHeight() * this.roleManager.getRage(this.roleIds[player]) / 100, 36);
    }

    /**
     * Enemy panel: name, plus the level unless isDebugMode is set, the upper half of image 10 as a
     * label, and a life bar from row 0 of image 11 scaled by hp / maxHp.
     */
    private void drawEnemyInfo(Graphics graphics, int enemy) {
        ResourceLoader.resetClip(graphics);
        graphics.setColor(16777215);
        if(this.isDebugMode) {
            graphics.drawString(this.enemyData[enemy].displayName, 10, 8, 20);
        } else {
            graphics.drawString(this.enemyData[enemy].displayName + " 等级" + this.enemyData[enemy].level, 10, 8, 20);
        }

        ResourceLoader.drawRegion(graphics, this.battleImages[10], 93, 293, 0, 0, this.battleImages[10].getWidth(), this.battleImages[10].getHeight() >> 1, 36);
        ResourceLoader.drawNumber(graphics, this.enemyData[enemy].hp + "/", this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), 300 - this.battleImages[11].getHeight() / 3 - 7, 24);
        ResourceLoader.drawNumber(graphics, this.enemyData[enemy].maxHp + "", this.battleImages[6], 128 + (this.battleImages[11].getWidth() >> 1), 300 - this.battleImages[11].getHeight() / 3 - 7, 20);
        ResourceLoader.drawRegion(graphics, this.battleImages[11], 128, 300, 0, this.battleImages[11].getHeight() / 3 * 2, this.battleImages[11].getWidth(), this.battleImages[11].getHeight() / 3, 36);
        ResourceLoader.drawRegion(graphics, this.battleImages[11], 128, 300, 0, 0, this.battleImages[11].getWidth() * this.enemyData[enemy].hp / this.enemyData[enemy].maxHp, this.battleImages[11].getHeight() / 3, 36);
    }

    /**
     * Compact gauges for every hero, in columns 80 pixels apart starting at x 10 (10, 90, 170).
     * The life bar sits above the getMp bar; both come from the three-row image 14 and use the
     * same current/maximum scaling as drawHeroInfo.
     */
    private void drawAllHeroInfo(Graphics graphics) {
        ResourceLoader.resetClip(graphics);

        for(int index = 0; index < this.partySize; ++index) {
            // Numbers use the same right- and left-anchored split around the bar's centre as the
            // single-hero panel.
            ResourceLoader.drawNumber(graphics, this.roleManager.getHp(this.roleIds[index]) + "/", this.battleImages[6], 10 + index * 80 + (this.battleImages[14].getWidth() >> 1), 315 - this.battleImages[14].getHeight() - 7, 24);
            ResourceLoader.drawNumber(graphics, this.roleManager.getMaxHp(this.roleIds[index]) + "", this.battleImages[6], 10 + index * 80 + (this.battleImages[14].getWidth() >> 1), 315 - this.battleImages[14].getHeight() - 7, 20);
            ResourceLoader.drawRegion(graphics, this.battleImages[14], 10 + index * 80, 315 - this.battleImages[14].getHeight() * 2 / 3, 0, this.battleImages[14].getHeight() * 2 / 3, this.battleImages[14].getWidth(), this.battleImages[14].getHeight() / 3, 36);
            ResourceLoader.drawRegion(graphics, this.battleImages[14], 10 + index * 80, 315 - this.battleImages[14].getHeight() * 2 / 3, 0, 0, this.battleImages[14].getWidth() * this.roleManager.getHp(this.roleIds[index]) / this.roleManager.getMaxHp(this.roleIds[index]), this.battleImages[14].getHeight() / 3, 36);
            ResourceLoader.drawNumber(graphics, this.roleManager.getMp(this.roleIds[index]) + "/", this.battleImages[6], 10 + index * 80 + (this.battleImages[14].getWidth() >> 1), 315 - this.battleImages[14].getHeight() / 3 - 7, 24);
            ResourceLoader.drawNumber(graphics, this.roleManager.getMaxMp(this.roleIds[index]) + "", this.battleImages[6], 10 + index * 80 + (this.battleImages[14].getWidth() >> 1), 315 - this.battleImages[14].getHeight() / 3 - 7, 20);
            ResourceLoader.drawRegion(graphics, this.battleImages[14], 10 + index * 80, 315, 0, this.battleImages[14].getHeight() * 2 / 3, this.battleImages[14].getWidth(), this.battleImages[14].getHeight() / 3, 36);
            ResourceLoader.drawRegion(graphics, this.battleImages[14], 10 + index * 80, 315, 0, this.battleImages[14].getHeight() / 3, this.battleImages[14].getWidth() * this.roleManager.getMp(this.roleIds[index]) / this.roleManager.getMaxMp(this.roleIds[index]), this.battleImages[14].getHeight() / 3, 36);
        }

    }

    /**
     * Reward pages chosen by menuCursor: 0 money and loot, 1 exp per hero, 2 one level-up record
     * at a time. Item id 50 is printed with a fixed label because it is not built as a Drug.
     */
    private void drawReward(Graphics graphics) {
        switch(this.menuCursor) {
            case 0:
                if(this.lootCount <= 2) {
                    // The box grows with the number of rows. For lootCount 2 the top is 160 - (10
                    // + 30) = 120 and the height 20 + 80 = 100; the money line sits at 155 and the
                    // two loot lines at 175 and 195.
                    ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 20, 160 - (10 + 10 * (this.lootCount + 1)), 200, 20 + 20 * (this.lootCount + 2));
                    ResourceLoader.drawOutlinedString(graphics, "战斗奖励", 120, 160 - (10 + 10 * (this.lootCount + 1)) + 5, 16777215, 0, 17);
                    graphics.setColor(0);
                    graphics.drawString("获得金钱:" + this.moneyGained, 120, 160 - (10 + 10 * (this.lootCount + 1)) + 15 + 20, 17);
                    if(!this.isDebugMode) {
                        for(int index = 0; index < this.lootCount; ++index) {
                            if(this.loot[index][0] != 50) {
                                Drug drug = new Drug(this.loot[index][0], 0);
                                graphics.setColor(0);
                                graphics.drawString("获得物品:" + drug.displayName + "x" + this.loot[index][1], 120, 160 - (10 + 10 * (this.lootCount + 1)) + 15 + 20 * (index + 2), 17);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString("获得物品:强化石头x" + this.loot[index][1], 120, 160 - (10 + 10 * (this.lootCount + 1)) + 15 + 20 * (index + 2), 17);
                            }
                        }
                    }
                } else {
                    // More than two loot rows use a fixed 120-pixel box with three lines. scrollY
                    // 0 shows the money line and loot rows 0 and 1. A scrollY s above 0 shows loot
                    // rows s-1 to s+1 at y 155, 175 and 195, so s = 2 shows rows 1 to 3.
                    ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 20, 120, 200, 120);
                    ResourceLoader.drawOutlinedString(graphics, "战斗奖励", 120, 125, 16777215, 0, 17);

                    for(int index = 0; index < 3; ++index) {
                        if(this.scrollY == 0) {
                            graphics.setColor(0);
                            graphics.drawString("获得金钱:" + this.moneyGained, 120, 155, 17);
                            if(!this.isDebugMode) {
                                if(this.loot[0][0] != 50) {
                                    Drug drug = new Drug(this.loot[0][0], 0);
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品:" + drug.displayName + "x" + this.loot[0][1], 120, 175, 17);
                                } else {
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品:强化石头x" + this.loot[0][1], 120, 175, 17);
                                }

                                if(this.loot[1][0] != 50) {
                                    Drug drug = new Drug(this.loot[1][0], 0);
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品:" + drug.displayName + "x" + this.loot[1][1], 120, 195, 17);
                                } else {
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品:强化石头x" + this.loot[1][1], 120, 195, 17);
                                }
                            }
                        } else if(!this.isDebugMode) {
                            if(this.loot[index + this.scrollY - 1][0] != 50) {
                                Drug drug = new Drug(this.loot[index + this.scrollY - 1][0], 0);
                                graphics.setColor(0);
                                graphics.drawString("获得物品:" + drug.displayName + "x" + this.loot[index + this.scrollY - 1][1], 120, 135 + 20 * (index + 2 - 1), 17);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString("获得物品:强化石头x" + this.loot[index + this.scrollY - 1][1], 120, 135 + 20 * (index + 2 - 1), 17);
                            }
                        }
                    }
                }
                break;
            case 1:
                // One line per hero with the expGain that giveRewards stored on that hero's actor;
                // the box height follows partySize the same way the loot box follows lootCount.
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 20, 160 - (10 + 10 * (this.partySize + 1)), 200, 20 + 20 * (this.partySize + 2));
                ResourceLoader.drawOutlinedString(graphics, "战斗获得经验", 120, 160 - (10 + 10 * (this.partySize + 1)) + 5, 16777215, 0, 17);

                for(int i2 = 0; i2 < this.partySize; ++i2) {
                    graphics.setColor(0);
                    graphics.drawString(this.roleManager.roleNames[this.roleIds[i2]] + "获得:" + this.heroActors[i2].expGain, 120, 160 - (10 + 10 * (this.partySize + 1)) + 15 + 20 * (i2 + 1), 17);
                }
                break;
            case 2:
                // A second line is added when the record's column 1 holds a skill result, that is,
                // not -1. Column 0 is the hero slot and column 2 the skill slot into
                // RoleManager.skillIds.
                int lineCount = 0;
                if(this.levelUps[this.levelUpIndex][1] != -1) {
                    ++lineCount;
                }

                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 20, 160 - (10 + 10 * (lineCount + 1)), 200, 20 + 20 * (lineCount + 2));
                ResourceLoader.drawOutlinedString(graphics, this.roleManager.roleNames[this.roleIds[this.levelUps[this.levelUpIndex][0]]] + "升级", 120, 160 - (10 + 10 * (lineCount + 1)) + 5, 16777215, 0, 17);
                graphics.setColor(0);
                // The old level comes from heroActors.level, which giveRewards saved before adding
                // exp; the new level is read live from RoleManager.
                graphics.drawString(this.heroActors[this.levelUps[this.levelUpIndex][0]].level + "级->" + this.roleManager.getLevel(this.roleIds[this.levelUps[this.levelUpIndex][0]]) + "级", 120, 160 - (10 + 10 * (lineCount + 1)) + 15 + 20, 17);
                // Column 1 equal to 0 shows a newly learned skill; 1 shows a skill whose level
                // went up. Both build the SkillInfo from the role's skill id and current skill
                // level.
                if(this.levelUps[this.levelUpIndex][1] == 0) {
                    SkillInfo skill = new SkillInfo(RoleManager.skillIds[this.roleIds[this.levelUps[this.levelUpIndex][0]]][this.levelUps[this.levelUpIndex][2]], this.roleManager.skillLevels[this.roleIds[this.levelUps[this.levelUpIndex][0]]][this.levelUps[this.levelUpIndex][2]]);
                    graphics.setColor(0);
                    graphics.drawString("习得" + skill.displayName, 120, 160 - (10 + 10 * (lineCount + 1)) + 15 + 40, 17);
                } else if(this.levelUps[this.levelUpIndex][1] == 1) {
                    SkillInfo skill = new SkillInfo(RoleManager.skillIds[this.roleIds[this.levelUps[this.levelUpIndex][0]]][this.levelUps[this.levelUpIndex][2]], this.roleManager.skillLevels[this.roleIds[this.levelUps[this.levelUpIndex][0]]][this.levelUps[this.levelUpIndex][2]]);
                    graphics.setColor(0);
                    graphics.drawString(skill.displayName + "等级提升", 120, 160 - (10 + 10 * (lineCount + 1)) + 15 + 40, 17);
                }
        }

    }

    /**
     * Battle shop pages chosen by menuState: 0 the three-row list with price and description, 1
     * the quantity dialog, 2 the purchase result.
     */
    private void drawShop(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString("战斗商店", 30, 8, 20);
        switch(this.menuState) {
            case 0:
                ResourceLoader.resetClip(graphics);
                graphics.setColor(3176074);
                graphics.fillRect(40, 100, 160, 123);

                // Exactly three rows are drawn starting at listOffset, so the stock needs at least
                // listOffset + 3 items.
                for(int index = 0; index < 3; ++index) {
                    graphics.setColor(6669003);
                    graphics.drawString(this.shopStock.items[index + this.listOffset].displayName, 120, 110 + index * 30, 17);
                }

                graphics.setColor(9038303);
                // The highlight bar sits 3 pixels above the selected row's text; rows are 30
                // pixels apart from y 110.
                graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 25);
                graphics.setColor(0);
                graphics.drawString(this.shopStock.items[this.menuCursor + this.listOffset].displayName, 120, 110 + 30 * this.menuCursor, 17);
                graphics.setColor(1192013);
                graphics.fillRect(40, 197, 160, 25);
                graphics.setColor(6011091);
                graphics.drawString(this.shopStock.items[this.menuCursor + this.listOffset].price + " 两", 120, 200, 17);

                // 说明文字过长时横向滚动
                if(this.shopStock.items[this.menuCursor + this.listOffset].effectText.length() * 23 > 240) {
                    ++this.textRollTick;
                    if(this.textRollTick > this.shopStock.items[this.menuCursor + this.listOffset].effectText.length() * 23 - 240 + 20) {
                        this.textRollTick = -240;
                    }

                    graphics.setColor(16777215);
                    graphics.drawString(this.shopStock.items[this.menuCursor + this.listOffset].effectText, 20 - this.textRollTick, 290, 20);
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString(this.shopStock.items[this.menuCursor + this.listOffset].effectText, 120, 290, 17);
                }

                ResourceLoader.drawFrame(graphics, this.uiImage, 40, 100, 160, 123);
                break;
            case 1:
                ResourceLoader.resetClip(graphics);
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 85, 160, 155);
                graphics.setColor(10092543);
                graphics.drawString(this.shopStock.items[this.menuCursor + this.listOffset].displayName, 120, 95, 17);
                graphics.setColor(9038303);
                graphics.fillRect(40, 122, 160, 25);
                graphics.setColor(1192013);
                graphics.drawString(this.buyCount + "个", 120, 125, 17);
                graphics.setColor(10092543);
                // The total is price * buyCount, the same amount update deducts on confirming.
                graphics.drawString("总价：" + this.shopStock.items[this.menuCursor + this.listOffset].price * this.buyCount + "两", 120, 155, 17);
                graphics.setColor(10092543);
                graphics.drawString("金钱：" + this.roleManager.gold + "两", 120, 185, 17);
                graphics.drawString("确定", 45, 215, 20);
                graphics.drawString("取消", 195, 215, 24);
                graphics.setColor(16777215);
                graphics.drawString(this.shopStock.items[this.menuCursor + this.listOffset].effectText, 120, 290, 17);
                break;
            case 2:
                ResourceLoader.resetClip(graphics);
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 145, 160, 35);
                graphics.setColor(0);
                // purchaseMessage picks the text: 0 success, 1 not enough gold, 2 over the
                // carrying limit.
                if(this.purchaseMessage == 0) {
                    graphics.drawString("购买成功", 120, 150, 17);
                } else if(this.purchaseMessage == 1) {
                    graphics.drawString("金钱不够", 120, 150, 17);
                } else if(this.purchaseMessage == 2) {
                    graphics.drawString("超过最大携带数量", 120, 150, 17);
                }
        }

    }

    /**
     * Item pages chosen by menuState: 0 the drug list, 1 target markers with gauges, 4 the escape
     * message, 5 the cannot-use message. Pages 2 and 3 add nothing here. When drugItems is null
     * the list is an empty box.
     */
    private void drawItemMenu(Graphics graphics) {
        ResourceLoader.resetClip(graphics);
        switch(this.menuState) {
            case 0:
                graphics.setColor(16777215);
                graphics.drawString("使用药品", 30, 8, 20);
                ResourceLoader.resetClip(graphics);
                graphics.setColor(3176074);
                graphics.fillRect(40, 100, 160, 123);
                if(this.roleManager.inventory.drugItems != null) {
                    int index;
                    // Three or fewer drugs draw only as many rows as exist; longer lists draw
                    // three rows from listOffset. Otherwise both branches draw the same highlight,
                    // held count and scrolling description.
                    if(this.roleManager.inventory.drugItems.length <= 3) {
                        for(index = 0; index < this.roleManager.inventory.drugItems.length; ++index) {
                            graphics.setColor(6669003);
                            graphics.drawString(this.roleManager.inventory.drugItems[index].displayName, 120, 110 + index * 30, 17);
                        }

                        graphics.setColor(9038303);
                        graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].displayName, 120, 110 + 30 * this.menuCursor, 17);
                        graphics.setColor(1192013);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(6011091);
                        graphics.drawString(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].count + "个", 120, 195, 17);
                        if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectText.length() * 23 > 240) {
                            ++this.textRollTick;
                            if(this.textRollTick > this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectText.length() * 23 - 240 + 20) {
                                this.textRollTick = -240;
                            }

                            graphics.setColor(16777215);
                            graphics.drawString(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectText, 20 - this.textRollTick, 290, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectText, 120, 290, 17);
                        }
                    } else {
                        for(index = 0; index < 3; ++index) {
                            graphics.setColor(6669003);
                            graphics.drawString(this.roleManager.inventory.drugItems[index + this.listOffset].displayName, 120, 110 + index * 30, 17);
                        }

                        graphics.setColor(9038303);
                        graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].displayName, 120, 110 + 30 * this.menuCursor, 17);
                        graphics.setColor(1192013);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(6011091);
                        graphics.drawString(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].count + "个", 120, 195, 17);
                        if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectText.length() * 23 > 240) {
                            ++this.textRollTick;
                            if(this.textRollTick > this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectText.length() * 23 - 240 + 20) {
                                this.textRollTick = -240;
                            }

                            graphics.setColor(16777215);
                            graphics.drawString(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectText, 20 - this.textRollTick, 290, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectText, 120, 290, 17);
                        }
                    }
                }

                ResourceLoader.drawFrame(graphics, this.uiImage, 40, 100, 160, 123);
                break;
            case 1:
                // Target 0 means a single hero at targetIndex; any other value marks every hero
                // and shows all gauges.
                if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].target == 0) {
                    graphics.drawImage(this.battleImages[3], this.heroPos[this.targetIndex][0], this.heroPos[this.targetIndex][1] - this.heroActors[this.targetIndex].animation.height(), 33);
                    this.drawHeroInfo(graphics, this.targetIndex);
                } else {
                    for(int index = 0; index < this.partySize; ++index) {
                        graphics.drawImage(this.battleImages[3], this.heroPos[index][0], this.heroPos[index][1] - this.heroActors[index].animation.height(), 33);
                    }

                    this.drawAllHeroInfo(graphics);
                }
                break;
            case 4:
                ResourceLoader.resetClip(graphics);
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 145, 160, 33);
                graphics.setColor(0);
                graphics.drawString("逃跑成功", 120, 150, 17);
                break;
            case 5:
                ResourceLoader.resetClip(graphics);
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 145, 160, 35);
                graphics.setColor(0);
                graphics.drawString("不能使用", 120, 150, 17);
                break;
            default:
                break;
        }

    }

    /**
     * Skill pages chosen by menuState: 0 the learned-skill list for the current hero's role, 1
     * markers on chosen enemies, 2 markers on chosen heroes, 3 and 4 the getMp and rage shortfall
     * messages. The list page also writes skillCount.
     */
    private void drawSkillMenu(Graphics graphics) {
        ResourceLoader.resetClip(graphics);
        switch(this.menuState) {
            case 0:
                graphics.setColor(16777215);
                graphics.drawString("使用技能", 30, 8, 20);
                ResourceLoader.resetClip(graphics);
                graphics.setColor(3176074);
                graphics.fillRect(40, 100, 160, 123);
                // update's list navigation relies on this value, so it must be refreshed here
                // before any key handling on this page.
                this.skillCount = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]].length;
                if(this.skillCount != 0) {
                    int index;
                    if(this.skillCount <= 3) {
                        for(index = 0; index < this.skillCount; ++index) {
                            graphics.setColor(6669003);
                            graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][index].displayName, 120, 110 + index * 30, 17);
                        }

                        graphics.setColor(9038303);
                        graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 25);
                        graphics.setColor(0);
                        graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].displayName, 120, 110 + 30 * this.menuCursor, 17);
                        graphics.setColor(1192013);
                        graphics.fillRect(40, 197, 160, 25);
                        graphics.setColor(6011091);
                        // The bottom row shows the skill's summary and the description line shows
                        // costText, which scrolls like the shop's descriptions.
                        graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].summary, 120, 200, 17);
                        if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].costText.length() * 23 > 240) {
                            ++this.textRollTick;
                            if(this.textRollTick > this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].costText.length() * 23 - 240 + 20) {
                                this.textRollTick = -240;
                            }

                            graphics.setColor(16777215);
                            graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].costText, 20 - this.textRollTick, 290, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].costText, 120, 290, 17);
                        }
                    } else {
                        for(index = 0; index < 3; ++index) {
                            graphics.setColor(6669003);
                            graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][index + this.listOffset].displayName, 120, 110 + index * 30, 17);
                        }

                        graphics.setColor(9038303);
                        graphics.fillRect(40, 110 + 30 * this.menuCursor - 3, 160, 25);
                        graphics.setColor(0);
                        graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].displayName, 120, 110 + 30 * this.menuCursor, 17);
                        graphics.setColor(1192013);
                        graphics.fillRect(40, 197, 160, 25);
                        graphics.setColor(6011091);
                        graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].summary, 120, 200, 17);
                        if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].costText.length() * 23 > 240) {
                            ++this.textRollTick;
                            if(this.textRollTick > this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].costText.length() * 23 - 240 + 20) {
                                this.textRollTick = -240;
                            }

                            graphics.setColor(16777215);
                            graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].costText, 20 - this.textRollTick, 290, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].costText, 120, 290, 17);
                        }
                    }
                }

                ResourceLoader.drawFrame(graphics, this.uiImage, 40, 100, 160, 123);
                break;
            case 1:
                if(this.skillStep == 0) {
                    // Markers appear only while skillStep is 0, that is, while the targets can
                    // still be moved.
                    for(int index = 0; index < this.selectCount; ++index) {
                        graphics.drawImage(this.battleImages[3], this.enemyPos[this.skillTargets[index]][0], this.enemyPos[this.skillTargets[index]][1] - this.enemyActors[this.skillTargets[index]].animation.height(), 33);
                    }
                }

                // Only the first target's panel is shown, however many targets are chosen.
                this.drawEnemyInfo(graphics, this.skillTargets[0]);
                break;
            case 2:
                if(this.skillStep == 0) {
                    for(int index = 0; index < this.selectCount; ++index) {
                        graphics.drawImage(this.battleImages[3], this.heroPos[this.skillTargets[index]][0], this.heroPos[this.skillTargets[index]][1] - this.heroActors[this.skillTargets[index]].animation.height(), 33);
                    }
                }

                this.drawAllHeroInfo(graphics);
                break;
            case 3:
                ResourceLoader.resetClip(graphics);
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 145, 160, 35);
                graphics.setColor(0);
                graphics.drawString("真气不足", 120, 150, 17);
                break;
            case 4:
                ResourceLoader.resetClip(graphics);
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 145, 160, 35);
                graphics.setColor(0);
                graphics.drawString("怒气不足", 120, 150, 17);
        }

    }

    /**
     * One logic tick. It steps every actor and effect, waits out death animations, handles a
     * wiped-out party, then runs the handler for the current state. Handlers call
     * GameCanvas.clearKeys after using a key so that one press acts once.
     */
    public final void update() {
        try {
            int index;
            for(index = 0; index < this.partySize; ++index) {
                // Actors animate every tick, even when the logic below is paused for a death
                // effect.
                this.heroActors[index].update();
            }

            for(index = 0; index < this.enemyCount; ++index) {
                this.enemyActors[index].update();
            }

            // 有死亡动画在播放时暂停逻辑
            boolean deathPlaying = false;
            if(this.battleEffectActs != null) {
                for(index = 0; index < this.battleEffectActsNumber; ++index) {
                    if(this.battleEffectActs[index].visible) {
                        // Kind-4 effects are moved onto their owner each tick, so they follow an
                        // actor that is walking to attack or recoiling.
                        if(this.battleEffectActs[index].kind == 4 && this.battleEffectActs[index].heroSide) {
                            this.battleEffectActs[index].posX = this.heroActors[this.battleEffectActs[index].index].posX;
                            this.battleEffectActs[index].posY = this.heroActors[this.battleEffectActs[index].index].posY;
                        } else if(this.battleEffectActs[index].kind == 4 && !this.battleEffectActs[index].heroSide) {
                            this.battleEffectActs[index].posX = this.enemyActors[this.battleEffectActs[index].index].posX;
                            this.battleEffectActs[index].posY = this.enemyActors[this.battleEffectActs[index].index].posY;
                        } else if(this.battleEffectActs[index].kind == 2) {
                            deathPlaying = true;
                        }

                        this.battleEffectActs[index].update();
                        // Death (kind 2) and hit (kind 5) effects play once, then hide themselves.
                        if((this.battleEffectActs[index].kind == 2 || this.battleEffectActs[index].kind == 5) && this.battleEffectActs[index].isDone()) {
                            this.battleEffectActs[index].visible = false;
                        }
                    }
                }
            }

            // Nothing below runs while a death effect is visible, so the state handlers resume
            // only after update has hidden every finished kind-2 effect.
            if(deathPlaying) {
                return;
            }

            // The value read by getHp acts as a hero's remaining life throughout this class.
            // At 0 a hero is down (frame 5); at or below 30% of getMaxHp the hero shows the
            // low-life frame 4.
            boolean allAttackerDead = true;
            for(index = 0; index < this.heroActors.length; ++index) {
                if(this.roleManager.getHp(this.roleIds[index]) > 0) {
                    allAttackerDead = false;
                }
            }

            // When every hero is down, a trial battle fully restores the party once and goes on
            // with the random-action phase (state 12). Otherwise the battle either hands off to
            // GameCanvas state 31 or, when GameCanvas.mustLose is set, shows defeat (state 10).
            // isTrial is cleared, so the restore happens only once.
            if(allAttackerDead) {
                if(!GameCanvas.mustLose) {
                    if(GameCanvas.isTrial) {
                        // The restore runs over canvas.roleManager.teamMembers, so it covers every
                        // team member id, not just the battle slots.
                        for(index = 0; index < this.canvas.roleManager.teamMembers.length; ++index) {
                            this.canvas.roleManager.setHp(this.canvas.roleManager.teamMembers[index], this.canvas.roleManager.getMaxHp(this.canvas.roleManager.teamMembers[index]));
                            this.canvas.roleManager.setMp(this.canvas.roleManager.teamMembers[index], this.canvas.roleManager.getMaxMp(this.canvas.roleManager.teamMembers[index]));
                            // Full restore also sets the rage value, read through getRage, to
                            // its cap of 100.
                            this.canvas.roleManager.setRage(this.canvas.roleManager.teamMembers[index], 100);
                        }

                        // clearHeroStatus leaves atkPercent and armorBonus alone; only the freeze,
                        // poison and confuse counters reset.
                        for(index = 0; index < this.partySize; ++index) {
                            this.heroActors[index].setAction(0);
                            this.clearHeroStatus(index);
                        }

                        this.isHeroTurn = true;
                        this.menuCursor = 0;
                        // The enemy side's turn counters tick as they would at the start of a hero
                        // phase.
                        this.tickEnemyStatus();
                        this.refreshEnemyCanAct();

                        for(index = 0; index < this.heroCanAct.length; ++index) {
                            this.heroCanAct[index] = true;
                        }

                        // Every hero-side effect is hidden, including status icons that would
                        // otherwise keep following their owner.
                        for(index = 0; index < this.battleEffectActsNumber; ++index) {
                            if(this.battleEffectActs[index].heroSide) {
                                this.battleEffectActs[index].visible = false;
                            }
                        }

                        this.heroIndex = 0;
                        this.heroIndex = this.nextSelectable(this.heroCanAct, 0, this.partySize);
                        this.randomActionStep = 0;
                        this.state = 12;
                        GameCanvas.isTrial = false;
                    } else {
                        // Outside a trial, the loss is handed to GameCanvas with boxState 11
                        // through state 31.
                        GameCanvas.boxState = 11;
                        this.canvas.setState(31);
                    }
                } else {
                    this.state = 10;
                }
            }

            // GameCanvas.debugMode acts as a one-shot request: it is cleared here and sends the
            // scene into state 7, which removes every living enemy.
            if(GameCanvas.debugMode) {
                this.state = 7;
                this.menuCursor = 0;
                GameCanvas.debugMode = false;
            }

            int other;
            switch(this.state) {
                case 0:
                    // Up and down move through heroes still flagged in heroCanAct. prevSelectable
                    // turns -1 into the last slot and nextSelectable turns partySize into 0, so
                    // both ends wrap.
                    if(GameCanvas.upKey) {
                        GameCanvas.clearKeys();
                        --this.heroIndex;
                        this.heroIndex = this.prevSelectable(this.heroCanAct, this.heroIndex, this.partySize);
                    }

                    if(GameCanvas.downKey) {
                        GameCanvas.clearKeys();
                        ++this.heroIndex;
                        this.heroIndex = this.nextSelectable(this.heroCanAct, this.heroIndex, this.partySize);
                    }

                    // The hero itself is not confirmed here; the command menu always opens at slot
                    // 0.
                    if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                        GameCanvas.clearKeys();
                        this.state = 1;
                        this.menuCursor = 0;
                    }
                    break;
                case 1:
                    // The right soft key goes back to hero choice, starting at the first flagged
                    // hero.
                    if(GameCanvas.rightSoftKey) {
                        GameCanvas.clearKeys();
                        this.heroIndex = 0;
                        this.heroIndex = this.nextSelectable(this.heroCanAct, this.heroIndex, this.partySize);
                        this.state = 0;
                    }

                    // Arrow keys move between the five ring slots like a cross. Up from slot 2 or
                    // down from slot 3 reaches slot 5 when canUseSkill is set. Fire or the left
                    // soft key confirms the slot.
                    if(this.menuCursor == 0) {
                        if(GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 2;
                        }

                        if(GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 3;
                        }

                        if(GameCanvas.leftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 1;
                        }

                        if(GameCanvas.rightKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 4;
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            this.state = 2;
                            this.menuCursor = 0;
                            this.targetIndex = 0;
                            // Target choice starts on the first enemy still flagged in
                            // enemyCanAct.
                            this.targetIndex = this.nextSelectable(this.enemyCanAct, this.targetIndex, this.enemyCount);
                        }
                    } else if(this.menuCursor == 1) {
                        if(GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 2;
                        }

                        if(GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 3;
                        }

                        if(GameCanvas.leftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 4;
                        }

                        if(GameCanvas.rightKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 0;
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            this.state = 3;
                            // Opening a list resets the row, scroll offset, sub-page and text
                            // scroll together, so no earlier position carries over.
                            this.textRollTick = 0;
                            this.menuCursor = 0;
                            this.listOffset = 0;
                            this.menuState = 0;
                        }
                    } else if(this.menuCursor == 2) {
                        if(this.canUseSkill && GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 5;
                        }

                        if(GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 0;
                        }

                        if(GameCanvas.leftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 1;
                        }

                        if(GameCanvas.rightKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 4;
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            // A fresh stock table is built every time the shop is entered.
                            this.shopStock = new SkillTable(11, 6);
                            this.state = 4;
                            this.textRollTick = 0;
                            this.menuCursor = 0;
                            this.listOffset = 0;
                            this.menuState = 0;
                        }
                    } else if(this.menuCursor == 3) {
                        if(GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 0;
                        }

                        if(this.canUseSkill && GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 5;
                        }

                        if(GameCanvas.leftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 1;
                        }

                        if(GameCanvas.rightKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 4;
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            this.state = 5;
                            this.textRollTick = 0;
                            this.menuCursor = 0;
                            this.listOffset = 0;
                            this.menuState = 0;
                        }
                    } else if(this.menuCursor == 4) {
                        if(GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 2;
                        }

                        if(GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 3;
                        }

                        if(GameCanvas.leftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 0;
                        }

                        if(GameCanvas.rightKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 1;
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            // Defend needs no target, so it runs at once and ends the hero's
                            // action.
                            this.defend();
                        }
                    } else if(this.menuCursor == 5) {
                        if(GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 3;
                        }

                        if(GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 2;
                        }

                        if(GameCanvas.leftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 1;
                        }

                        if(GameCanvas.rightKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 4;
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            // Without isRunEnable the cursor moves to the refusal message. With
                            // it, control goes to GameCanvas state 31 with boxState 10, unless
                            // GameCanvas.debugMode is set.
                            if(!this.isRunEnable) {
                                this.menuCursor = 6;
                            } else if(!GameCanvas.debugMode) {
                                GameCanvas.boxState = 10;
                                this.canvas.setState(31);
                            }
                        }
                    } else if(this.menuCursor == 6 && (GameCanvas.fireKey || GameCanvas.leftSoftKey)) {
                        GameCanvas.clearKeys();
                        this.menuCursor = 5;
                    }
                    break;
                case 2:
                    // Cursor 0 chooses the enemy; cursor 1 hands every following tick to
                    // heroAttackEnemy until it ends the action.
                    if(this.menuCursor == 0) {
                        if(GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                            --this.targetIndex;
                            this.targetIndex = this.prevSelectable(this.enemyCanAct, this.targetIndex, this.enemyCount);
                        }

                        if(GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                            ++this.targetIndex;
                            this.targetIndex = this.nextSelectable(this.enemyCanAct, this.targetIndex, this.enemyCount);
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 1;
                            this.moveState = 0;
                            // Action 1 is set as the hero leaves; heroAttackEnemy's first step
                            // then moves the actor toward the target.
                            this.heroActors[this.heroIndex].setAction(1);
                        }

                        if(GameCanvas.rightSoftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 0;
                            this.moveState = 0;
                            this.state = 1;
                            // Backing out keeps targetIndex; re-entering state 2 picks the first
                            // living enemy again.
                            return;
                        }
                    } else if(this.menuCursor == 1) {
                        this.heroAttackEnemy(this.heroIndex, this.targetIndex);
                    }
                    break;
                case 3:
                    switch(this.menuState) {
                        case 0:
                            // Up at the top row scrolls the list up by one while listOffset is
                            // above 0, and the cursor stays on row 0.
                            if(GameCanvas.upKey) {
                                GameCanvas.clearKeys();
                                --this.menuCursor;
                                if(this.menuCursor < 0) {
                                    if(this.listOffset > 0) {
                                        --this.listOffset;
                                    }

                                    this.menuCursor = 0;
                                }

                                this.textRollTick = 0;
                            }

                            if(GameCanvas.downKey) {
                                GameCanvas.clearKeys();
                                ++this.menuCursor;
                                // With more than two skills, down past row 2 scrolls while entries
                                // remain. With 5 skills at offset 0, cursor 3 + 0 < 5 gives offset
                                // 1; at offset 2, 3 + 2 = 5 is not below 5, so the list stops.
                                // With one or two skills the cursor is clamped to the last entry.
                                if(this.skillCount > 2) {
                                    if(this.menuCursor > 2) {
                                        if(this.menuCursor + this.listOffset < this.skillCount) {
                                            ++this.listOffset;
                                            this.menuCursor = 2;
                                        } else {
                                            this.menuCursor = 2;
                                        }
                                    }
                                } else if(this.menuCursor > this.skillCount - 1) {
                                    this.menuCursor = this.skillCount - 1;
                                }

                                this.textRollTick = 0;
                            }

                            // Left and right are consumed without effect so that they do not
                            // linger into another page.
                            if(GameCanvas.leftKey) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.rightKey) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                                GameCanvas.clearKeys();
                                // Skill mode 0 costs the value read by getMp and mode 1 costs
                                // the rage value read by getRage. The cost is only checked
                                // here; paySkillCost subtracts it once the target is confirmed. kind 0
                                // aims at enemies (menuState 1), anything else at heroes
                                // (menuState 2).
                                this.selectCount = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].targetCount;
                                int mode;
                                // When the check fails, page 3 (getMp shortfall) or page 4 (rage
                                // shortfall) opens and nothing is spent.
                                if((mode = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].mode) == 0) {
                                    int cost = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].totalCost;
                                    if(this.roleManager.getMp(this.roleIds[this.heroIndex]) >= cost) {
                                        if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].kind == 0) {
                                            this.menuState = 1;
                                            int living = this.countSelectable(this.enemyCanAct, this.enemyCount);
                                            if(this.selectCount > living) {
                                                this.selectCount = living;
                                            }

                                            this.skillTargets = new int[this.selectCount];

                                            // Chooses selectCount different living enemies for the
                                            // initial targets: each slot starts at its own index,
                                            // moves to the next selectable enemy, and skips past
                                            // any enemy an earlier slot already holds. selectCount
                                            // is first capped to the number of living enemies.
                                            for(index = 0; index < this.skillTargets.length; ++index) {
                                                this.skillTargets[index] = index;
                                                this.skillTargets[index] = this.nextSelectable(this.enemyCanAct, this.skillTargets[index], this.enemyCount);

                                                for(other = 0; other < index; ++other) {
                                                    if(this.skillTargets[index] == this.skillTargets[other]) {
                                                        this.skillTargets[index]++;
                                                        this.skillTargets[index] = this.nextSelectable(this.enemyCanAct, this.skillTargets[index], this.enemyCount);
                                                    }
                                                }
                                            }
                                        } else {
                                            this.menuState = 2;
                                            // Ally targets start as slots 0 to n-1 whether or not
                                            // those heroes are alive. Mode 0 caps n at partySize
                                            // and mode 1 caps it at 3.
                                            if(this.selectCount > this.partySize) {
                                                this.selectCount = this.partySize;
                                            }

                                            this.skillTargets = new int[this.selectCount];

                                            for(index = 0; index < this.skillTargets.length; ++index) {
                                                this.skillTargets[index] = index;
                                            }
                                        }

                                        this.skillStep = 0;
                                    } else {
                                        this.menuState = 3;
                                        this.skillStep = 0;
                                    }
                                } else if(mode == 1) {
                                    int cost = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].totalCost;
                                    if(this.roleManager.getRage(this.roleIds[this.heroIndex]) >= cost) {
                                        if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].kind == 0) {
                                            this.menuState = 1;
                                            int living = this.countSelectable(this.enemyCanAct, this.enemyCount);
                                            if(this.selectCount > living) {
                                                this.selectCount = living;
                                            }

                                            this.skillTargets = new int[this.selectCount];

                                            for(index = 0; index < this.skillTargets.length; ++index) {
                                                this.skillTargets[index] = index;
                                                this.skillTargets[index] = this.nextSelectable(this.enemyCanAct, this.skillTargets[index], this.enemyCount);

                                                for(other = 0; other < index; ++other) {
                                                    if(this.skillTargets[index] == this.skillTargets[other]) {
                                                        this.skillTargets[index]++;
                                                        this.skillTargets[index] = this.nextSelectable(this.enemyCanAct, this.skillTargets[index], this.enemyCount);
                                                    }
                                                }
                                            }
                                        } else {
                                            this.menuState = 2;
                                            if(this.selectCount > 3) {
                                                this.selectCount = 3;
                                            }

                                            this.skillTargets = new int[this.selectCount];

                                            for(index = 0; index < this.skillTargets.length; ++index) {
                                                this.skillTargets[index] = index;
                                            }
                                        }
                                    } else {
                                        this.menuState = 4;
                                    }

                                    this.skillStep = 0;
                                }
                            }

                            // Backing out of the list returns to the command menu with the list
                            // position and skill step reset.
                            if(GameCanvas.rightSoftKey) {
                                GameCanvas.clearKeys();
                                this.menuState = 0;
                                this.menuCursor = 0;
                                this.listOffset = 0;
                                this.skillStep = 0;
                                this.state = 1;
                                return;
                            }
                            break;
                        case 1:
                            // Up and down shift every target together: each moves to the previous
                            // or next living enemy and past any earlier slot it would duplicate.
                            // With three living enemies, targets {0,1} become {1,2} on down, then
                            // {2,0}.
                            switch(this.skillStep) {
                                case 0:
                                    if(GameCanvas.upKey) {
                                        GameCanvas.clearKeys();

                                        for(index = 0; index < this.skillTargets.length; ++index) {
                                            --this.skillTargets[index];
                                            this.skillTargets[index] = this.prevSelectable(this.enemyCanAct, this.skillTargets[index], this.enemyCount);

                                            for(other = 0; other < index; ++other) {
                                                if(this.skillTargets[index] == this.skillTargets[other]) {
                                                    --this.skillTargets[index];
                                                    this.skillTargets[index] = this.prevSelectable(this.enemyCanAct, this.skillTargets[index], this.enemyCount);
                                                }
                                            }
                                        }
                                    }

                                    if(GameCanvas.downKey) {
                                        GameCanvas.clearKeys();

                                        for(index = 0; index < this.skillTargets.length; ++index) {
                                            ++this.skillTargets[index];
                                            this.skillTargets[index] = this.nextSelectable(this.enemyCanAct, this.skillTargets[index], this.enemyCount);

                                            for(other = 0; other < index; ++other) {
                                                if(this.skillTargets[index] == this.skillTargets[other]) {
                                                    ++this.skillTargets[index];
                                                    this.skillTargets[index] = this.nextSelectable(this.enemyCanAct, this.skillTargets[index], this.enemyCount);
                                                }
                                            }
                                        }
                                    }

                                    if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                                        GameCanvas.clearKeys();
                                        // The cost is paid when the targets are confirmed. The
                                        // caster plays action 2 with effect 28 at its feet; that
                                        // kind-5 effect hides itself when done.
                                        this.paySkillCost();
                                        this.heroActors[this.heroIndex].setAction(2);
                                        this.addEffect(this.heroIndex, 5, 28, this.heroActors[this.heroIndex].posX, this.heroActors[this.heroIndex].posY, true);
                                        this.skillStep = 1;
                                    }

                                    // Backing out returns to the list with the same highlighted
                                    // skill, since menuCursor and listOffset are untouched.
                                    if(GameCanvas.rightSoftKey) {
                                        GameCanvas.clearKeys();
                                        this.menuState = 0;
                                        this.skillStep = 0;
                                        this.targetIndex = 0;
                                    }
                                    break;
                                case 1:
                                    // Waits for the cast animation, then sets the caster's pose
                                    // from its life: 5 downed, 4 at or below 30%, 0 otherwise.
                                    if(this.heroActors[this.heroIndex].isDone()) {
                                        if(this.roleManager.getHp(this.roleIds[this.heroIndex]) <= 0) {
                                            this.heroActors[this.heroIndex].setAction(5);
                                            this.heroCanAct[this.heroIndex] = false;
                                        } else if(this.roleManager.getHp(this.roleIds[this.heroIndex]) <= this.roleManager.getMaxHp(this.roleIds[this.heroIndex]) * 3 / 10) {
                                            this.heroActors[this.heroIndex].setAction(4);
                                        } else {
                                            this.heroActors[this.heroIndex].setAction(0);
                                        }

                                        // A skill with more than one target darkens the screen;
                                        // mode-1 multi-target skills also shake it (isShaking) once
                                        // their effect has finished.
                                        if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].targetCount > 1) {
                                            this.isDarkScreen = true;
                                        }

                                        // Kind-3 effects with the skill's effectAction go on each
                                        // target; they stay until isEffectDone hides them.
                                        for(index = 0; index < this.skillTargets.length; ++index) {
                                            this.addEffect(this.skillTargets[index], 3, this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].effectAction, this.enemyActors[this.skillTargets[index]].posX, this.enemyActors[this.skillTargets[index]].posY, false);
                                        }

                                        this.skillStep = 2;
                                    }
                                    break;
                                case 2:
                                    // isEffectDone reports the first finished effect with this
                                    // action and hides every effect with it, so all targets move
                                    // on together.
                                    if(this.isEffectDone(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].effectAction)) {
                                        this.skillStep = 3;
                                        if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].targetCount > 1) {
                                            if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].mode == 1) {
                                                this.isShaking = true;
                                            }

                                            this.isFlashing = true;
                                        }
                                    }
                                    break;
                                case 3:
                                    for(index = 0; index < this.selectCount; ++index) {
                                        // Each target is pushed 5 pixels left as a recoil; it is
                                        // put back after three ticks in skillStep 4.
                                        this.enemyActors[this.skillTargets[index]].posX = this.enemyPos[this.skillTargets[index]][0] - 5;
                                        // Skill hits roll with a dodge chance of 0, so only the
                                        // critical roll, using the attacker's getExp value as its
                                        // chance, can change the result.
                                        this.hitResult = rollHit(0, this.roleManager.getExp(this.roleIds[this.heroIndex]));
                                        // Damage is a roll between getMinDamage and getMaxDamage,
                                        // then multiplied by (100 + atkPercent) / 100 and by the
                                        // skill's percent / 100, minus defense, with at least 1. A
                                        // roll of 50 with atkPercent 20 and percent 150 gives 90;
                                        // defense 30 cut by statusEffect 4 with turns 50 becomes
                                        // 15, leaving 75, and a critical doubles it to 150.
                                        int damage = ResourceLoader.randInt(this.roleManager.getMinDamage(this.roleIds[this.heroIndex]), this.roleManager.getMaxDamage(this.roleIds[this.heroIndex]));
                                        int defense;
                                        if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].statusEffect == 4) {
                                            defense = this.enemyData[this.skillTargets[index]].defense * (100 - this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].turns) / 100;
                                        } else {
                                            defense = this.enemyData[this.skillTargets[index]].defense;
                                        }

                                        this.enemyActors[this.skillTargets[index]].value = subClamp(damage * (100 + this.heroActors[this.heroIndex].atkPercent) * this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].percent / 100 / 100, defense);
                                        if(this.enemyActors[this.skillTargets[index]].value == 0) {
                                            this.enemyActors[this.skillTargets[index]].value = 1;
                                        }

                                        // statusEffects 1 to 3 set freezeTurns, damage-over-time or
                                        // confuseTurns on the enemy unless it wins a roll of its
                                        // matching resistance out of 1000. Each one first clears
                                        // any earlier status, so an enemy carries only one at a
                                        // time.
                                        if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].statusEffect == 1) {
                                            if(!ResourceLoader.rollChance(this.enemyData[this.skillTargets[index]].resistances[0], 1000)) {
                                                this.clearEnemyStatus(this.skillTargets[index]);
                                                this.enemyActors[this.skillTargets[index]].freezeTurns = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].turns;
                                                this.addEffect(this.skillTargets[index], 4, 26, this.enemyActors[this.skillTargets[index]].posX, this.enemyActors[this.skillTargets[index]].posY, false);
                                            }
                                        } else if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].statusEffect == 2) {
                                            if(!ResourceLoader.rollChance(this.enemyData[this.skillTargets[index]].resistances[1], 1000)) {
                                                this.clearEnemyStatus(this.skillTargets[index]);
                                                this.enemyActors[this.skillTargets[index]].poisonTurns = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].turns;
                                                // Poison damage is 30% of the value before the
                                                // critical doubling: a value of 75 gives 22 per
                                                // tick.
                                                this.enemyActors[this.skillTargets[index]].poisonDamage = this.enemyActors[this.skillTargets[index]].value * 30 / 100;
                                                this.addEffect(this.skillTargets[index], 4, 25, this.enemyActors[this.skillTargets[index]].posX, this.enemyActors[this.skillTargets[index]].posY, false);
                                            }
                                        } else if(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].statusEffect == 3 && !ResourceLoader.rollChance(this.enemyData[this.skillTargets[index]].resistances[2], 1000)) {
                                            this.clearEnemyStatus(this.skillTargets[index]);
                                            this.enemyActors[this.skillTargets[index]].confuseTurns = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].turns;
                                            this.addEffect(this.skillTargets[index], 4, 27, this.enemyActors[this.skillTargets[index]].posX, this.enemyActors[this.skillTargets[index]].posY, false);
                                        }

                                        // hitResult is overwritten for each target, so this check
                                        // uses that target's own roll, while paint later styles
                                        // all numbers with the last one.
                                        if(this.hitResult == 1) {
                                            this.enemyActors[this.skillTargets[index]].value = 0;
                                        } else if(this.hitResult == 2) {
                                            this.enemyActors[this.skillTargets[index]].value += this.enemyActors[this.skillTargets[index]].value;
                                        }

                                        // subClamp stops life at 0, so hp <= 0 below means exactly
                                        // 0 for a killed enemy.
                                        this.enemyData[this.skillTargets[index]].hp = subClamp(this.enemyData[this.skillTargets[index]].hp, this.enemyActors[this.skillTargets[index]].value);
                                        // Effect 31 is the kind-5 hit flash; active starts the
                                        // floating number that paint draws.
                                        this.addEffect(this.skillTargets[index], 5, 31, this.enemyActors[this.skillTargets[index]].posX, this.enemyActors[this.skillTargets[index]].posY, false);
                                        this.enemyActors[this.skillTargets[index]].active = true;
                                    }

                                    this.waitTimer = 0;
                                    this.skillStep = 4;
                                    break;
                                case 4:
                                    ++this.waitTimer;
                                    // After three ticks the recoil is undone and killed targets
                                    // are removed: their status is cleared, a death effect 14
                                    // plays, and the enemy is hidden and unflagged.
                                    if(this.waitTimer > 2) {
                                        for(index = 0; index < this.selectCount; ++index) {
                                            this.enemyActors[this.skillTargets[index]].posX = this.enemyPos[this.skillTargets[index]][0];
                                        }

                                        for(index = 0; index < this.selectCount; ++index) {
                                            if(this.enemyData[this.skillTargets[index]].hp <= 0) {
                                                this.clearEnemyStatus(this.skillTargets[index]);
                                                this.addEffect(this.skillTargets[index], 2, 14, this.enemyActors[this.skillTargets[index]].posX, this.enemyActors[this.skillTargets[index]].posY, false);
                                                this.enemyActors[this.skillTargets[index]].visible = false;
                                                this.enemyCanAct[this.skillTargets[index]] = false;
                                            }
                                        }

                                        this.waitTimer = 0;
                                        this.skillStep = 5;
                                    }
                                    break;
                                case 5:
                                    // A skill ends the hero's action; endHeroAction picks the next
                                    // hero or starts the enemy turn.
                                    this.heroCanAct[this.heroIndex] = false;
                                    this.endHeroAction(this.heroIndex);
                                    this.menuState = 0;
                                    this.skillStep = 0;
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch(this.skillStep) {
                                case 0:
                                    // Ally targets shift as a group and wrap within the party,
                                    // with no check for downed heroes or duplicates.
                                    if(GameCanvas.upKey) {
                                        GameCanvas.clearKeys();

                                        for(index = 0; index < this.skillTargets.length; ++index) {
                                            --this.skillTargets[index];
                                            if(this.skillTargets[index] < 0) {
                                                this.skillTargets[index] = this.partySize - 1;
                                            }
                                        }
                                    }

                                    if(GameCanvas.downKey) {
                                        GameCanvas.clearKeys();

                                        for(index = 0; index < this.skillTargets.length; ++index) {
                                            ++this.skillTargets[index];
                                            if(this.skillTargets[index] > this.partySize - 1) {
                                                this.skillTargets[index] = 0;
                                            }
                                        }
                                    }

                                    // The same payment and casting pose as the enemy-aimed path.
                                    if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                                        GameCanvas.clearKeys();
                                        this.paySkillCost();
                                        this.addEffect(this.heroIndex, 5, 28, this.heroActors[this.heroIndex].posX, this.heroActors[this.heroIndex].posY, true);
                                        this.heroActors[this.heroIndex].setAction(2);
                                        this.skillStep = 1;
                                    }

                                    if(GameCanvas.rightSoftKey) {
                                        GameCanvas.clearKeys();
                                        this.menuState = 0;
                                        this.skillStep = 0;
                                        this.targetIndex = 0;
                                    }
                                    break;
                                case 1:
                                    // The caster returns to pose 0, and kind-5 effects with the
                                    // skill's effectAction play on each chosen hero.
                                    if(this.heroActors[this.heroIndex].isDone()) {
                                        this.heroActors[this.heroIndex].setAction(0);

                                        for(index = 0; index < this.skillTargets.length; ++index) {
                                            this.addEffect(this.skillTargets[index], 5, this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].effectAction, this.heroActors[this.skillTargets[index]].posX, this.heroActors[this.skillTargets[index]].posY, true);
                                        }

                                        this.skillStep = 2;
                                    }
                                    break;
                                case 2:
                                    if(this.isEffectDone(this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].effectAction)) {
                                        this.skillStep = 3;
                                    }
                                    break;
                                case 3:
                                    int kind;
                                    // A kind-1 heal on a hero with 150 of 200 life and percent 40
                                    // adds 80, clamped to 200, so value shows 50.
                                    if((kind = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].kind) == 1) {
                                        for(index = 0; index < this.selectCount; ++index) {
                                            // A downed hero (action 5) is skipped, while the
                                            // kind-4 branch below heals without that check. The
                                            // heal is a percent of the target's maximum life,
                                            // capped at the maximum, and value holds the amount
                                            // actually restored for the floating number.
                                            if(this.heroActors[this.skillTargets[index]].currentAction != 5) {
                                                this.heroActors[this.skillTargets[index]].active = true;
                                                this.hitResult = 3;
                                                int restored = clampAdd(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]), this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]) * this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].percent / 100, this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]));
                                                this.heroActors[this.skillTargets[index]].value = restored - this.roleManager.getHp(this.roleIds[this.skillTargets[index]]);
                                                this.roleManager.setHp(this.roleIds[this.skillTargets[index]], restored);
                                                if(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]) > this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]) * 3 / 10) {
                                                    this.heroActors[this.skillTargets[index]].setAction(0);
                                                } else if(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]) <= this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]) * 3 / 10 && this.roleManager.getHp(this.roleIds[this.skillTargets[index]]) > 0) {
                                                    this.heroActors[this.skillTargets[index]].setAction(4);
                                                }
                                            }
                                        }
                                    } else if(kind == 2) {
                                        // The buff clears the chosen heroes' statuses and sets
                                        // atkPercent for the given number of turns.
                                        for(index = 0; index < this.selectCount; ++index) {
                                            this.clearHeroStatus(this.skillTargets[index]);
                                            this.heroActors[this.skillTargets[index]].atkPercent = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].percent;
                                            this.heroActors[this.skillTargets[index]].atkPercentTurns = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].turns;
                                        }
                                    } else if(kind == 4) {
                                        for(index = 0; index < this.selectCount; ++index) {
                                            this.heroActors[this.skillTargets[index]].active = true;
                                            this.hitResult = 3;
                                            int restored = clampAdd(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]), this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]) * this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].percent / 100, this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]));
                                            this.heroActors[this.skillTargets[index]].value = restored - this.roleManager.getHp(this.roleIds[this.skillTargets[index]]);
                                            this.roleManager.setHp(this.roleIds[this.skillTargets[index]], restored);
                                            // After healing, above 30% shows pose 0 and 30% or
                                            // less shows pose 4; a hero still at 0 keeps its pose.
                                            if(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]) > this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]) * 3 / 10) {
                                                this.heroActors[this.skillTargets[index]].setAction(0);
                                            } else if(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]) <= this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]) * 3 / 10 && this.roleManager.getHp(this.roleIds[this.skillTargets[index]]) > 0) {
                                                this.heroActors[this.skillTargets[index]].setAction(4);
                                            }
                                        }
                                    }

                                    // The result is applied in one tick, then skillStep 4 waits
                                    // three ticks before the action ends.
                                    this.skillStep = 4;
                                    break;
                                case 4:
                                    ++this.waitTimer;
                                    if(this.waitTimer > 2) {
                                        this.waitTimer = 0;
                                        this.skillStep = 5;
                                    }
                                    break;
                                case 5:
                                    // Ending an ally skill also resets the attack and state-12
                                    // steps, then endHeroAction picks the next hero or starts the
                                    // enemy phase.
                                    this.menuCursor = 0;
                                    this.moveState = 0;
                                    this.randomActionStep = 0;
                                    this.heroCanAct[this.heroIndex] = false;
                                    this.endHeroAction(this.heroIndex);
                                    this.menuState = 0;
                                    this.skillStep = 0;
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                        case 4:
                            // Both shortfall messages close on fire or the left soft key and
                            // return to the list.
                            if(GameCanvas.leftKey) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.rightKey) {
                                GameCanvas.clearKeys();
                            }

                            if(!GameCanvas.fireKey && !GameCanvas.leftSoftKey) {
                                break;
                            }

                            GameCanvas.clearKeys();
                            this.menuState = 0;
                            this.skillStep = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch(this.menuState) {
                        case 0:
                            // Up at the top row scrolls the shop list up while listOffset is above
                            // 0.
                            if(GameCanvas.upKey) {
                                GameCanvas.clearKeys();
                                --this.menuCursor;
                                if(this.menuCursor < 0) {
                                    if(this.listOffset > 0) {
                                        --this.listOffset;
                                    }

                                    this.menuCursor = 0;
                                }

                                this.textRollTick = 0;
                            }

                            if(GameCanvas.downKey) {
                                GameCanvas.clearKeys();
                                ++this.menuCursor;
                                if(this.menuCursor > 2) {
                                    // Shop scrolling: three rows are shown; moving past the last
                                    // row scrolls listOffset while items remain, and the cursor
                                    // stays on row 2.
                                    if(this.menuCursor + this.listOffset < this.shopStock.items.length) {
                                        ++this.listOffset;
                                    }

                                    this.menuCursor = 2;
                                }

                                this.textRollTick = 0;
                            }

                            if(GameCanvas.leftKey) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.rightKey) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                                GameCanvas.clearKeys();
                                this.menuState = 1;
                                this.buyCount = 1;
                            }

                            if(GameCanvas.rightSoftKey) {
                                GameCanvas.clearKeys();
                                this.menuState = 0;
                                this.menuCursor = 0;
                                this.listOffset = 0;
                                this.state = 1;
                                return;
                            }
                            break;
                        case 1:
                            // This dialog never calls clearKeys for up and down, unlike other
                            // pages, so the count keeps changing for as long as the key flag stays
                            // set.
                            if(GameCanvas.upKey) {
                                --this.buyCount;
                                if(this.buyCount <= 0) {
                                    this.buyCount = 1;
                                }
                            }

                            if(GameCanvas.downKey) {
                                ++this.buyCount;
                                // Down caps the count so the stack stays within 99: holding 90
                                // allows at most 9. An item not yet held allows up to 99.
                                if(this.roleManager.inventory.findDrugIndex(this.shopStock.items[this.menuCursor + this.listOffset].id) != -1) {
                                    if(this.buyCount > 99 - this.roleManager.inventory.drugItems[this.roleManager.inventory.findDrugIndex(this.shopStock.items[this.menuCursor + this.listOffset].id)].count) {
                                        this.buyCount = 99 - this.roleManager.inventory.drugItems[this.roleManager.inventory.findDrugIndex(this.shopStock.items[this.menuCursor + this.listOffset].id)].count;
                                    }
                                } else if(this.buyCount > 99) {
                                    this.buyCount = 99;
                                }
                            }

                            if(GameCanvas.leftKey) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.rightKey) {
                                GameCanvas.clearKeys();
                            }

                            // A held item whose count would pass 99 is refused before money is
                            // checked. Otherwise gold must cover price * buyCount; on success the
                            // gold is deducted and the stack added.
                            if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                                GameCanvas.clearKeys();
                                if(this.roleManager.inventory.findDrugIndex(this.shopStock.items[this.menuCursor + this.listOffset].id) != -1) {
                                    if(this.buyCount + this.roleManager.inventory.drugItems[this.roleManager.inventory.findDrugIndex(this.shopStock.items[this.menuCursor + this.listOffset].id)].count > 99) {
                                        this.purchaseMessage = 2;
                                    } else if(this.roleManager.gold >= this.shopStock.items[this.menuCursor + this.listOffset].price * this.buyCount) {
                                        this.roleManager.gold -= this.shopStock.items[this.menuCursor + this.listOffset].price * this.buyCount;
                                        this.roleManager.inventory.addDrugStack(this.shopStock.items[this.menuCursor + this.listOffset].id, this.buyCount);
                                        this.purchaseMessage = 0;
                                    } else {
                                        this.purchaseMessage = 1;
                                    }
                                } else if(this.roleManager.gold >= this.shopStock.items[this.menuCursor + this.listOffset].price * this.buyCount) {
                                    this.roleManager.gold -= this.shopStock.items[this.menuCursor + this.listOffset].price * this.buyCount;
                                    this.roleManager.inventory.addDrugStack(this.shopStock.items[this.menuCursor + this.listOffset].id, this.buyCount);
                                    this.purchaseMessage = 0;
                                } else {
                                    this.purchaseMessage = 1;
                                }

                                this.menuState = 2;
                            }

                            // Backing out returns to the list without buying.
                            if(GameCanvas.rightSoftKey) {
                                GameCanvas.clearKeys();
                                this.menuState = 0;
                                return;
                            }
                            break;
                        case 2:
                            if(!GameCanvas.fireKey && !GameCanvas.leftSoftKey) {
                                break;
                            }

                            GameCanvas.clearKeys();
                            // Closing the "not enough money" message hands off to GameCanvas state
                            // 31 with count 11.
                            if(this.purchaseMessage == 1) {
                                this.canvas.count = 11;
                                GameCanvas.boxState = 5;
                                this.canvas.setState(31);
                            }

                            // Closing the result page returns to the list and clears the quantity.
                            this.menuState = 0;
                            this.buyCount = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    this.updateItemMenu();
                    break;
                case 6:
                    this.defend();
                    break;
                case 7:
                    // State 7 runs in sub-steps: 0 starts a red flash with a shake, 1 waits for
                    // both to end and kills every living enemy, 2 waits for the death effects, 3
                    // ends the action.
                    switch(this.menuCursor) {
                        case 0:
                            this.isRedFlash = true;
                            this.isFlashing = true;
                            this.isShaking = true;
                            this.menuCursor = 1;
                            return;
                        case 1:
                            // The shake and flash flags are cleared only in paint, so this step
                            // advances only if paint runs between ticks.
                            if(!this.isShaking && !this.isFlashing && !this.isRedFlash) {
                                for(index = 0; index < this.enemyData.length; ++index) {
                                    if(this.enemyData[index].hp > 0) {
                                        this.enemyData[index].hp = 0;
                                        this.clearEnemyStatus(index);
                                        this.enemyActors[index].visible = false;
                                        // Each living enemy drops to 0 life, loses its statuses,
                                        // is hidden and gets death effect 14.
                                        this.addEffect(index, 2, 14, this.enemyActors[index].posX, this.enemyActors[index].posY, false);
                                    }
                                }

                                this.menuCursor = 2;
                                return;
                            }
                            break;
                        case 2:
                            // isEffectDone(14) returns true once any death effect has finished and
                            // hides all of them.
                            if(this.isEffectDone(14)) {
                                this.menuCursor = 3;
                                return;
                            }
                            break;
                        case 3:
                            this.menuCursor = 0;
                            // With every enemy at 0, endHeroAction moves to the victory state 11.
                            this.endHeroAction(this.heroIndex);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    this.updateEnemyTurn();
                    break;
                case 9:
                    // Page 0 lets up and down scroll the loot when there are more than two rows;
                    // confirm or back moves to the exp page.
                    if(this.menuCursor == 0) {
                        if(this.lootCount > 2) {
                            if(GameCanvas.upKey) {
                                GameCanvas.clearKeys();
                                --this.scrollY;
                                if(this.scrollY < 0) {
                                    this.scrollY = 0;
                                }
                            }

                            if(GameCanvas.downKey) {
                                GameCanvas.clearKeys();
                                ++this.scrollY;
                                // With 4 loot rows the scroll stops at 2, showing rows 1 to 3.
                                if(this.scrollY > this.lootCount - 2) {
                                    this.scrollY = this.lootCount - 2;
                                }
                            }
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 1;
                        }

                        if(GameCanvas.rightSoftKey) {
                            GameCanvas.clearKeys();
                            this.menuCursor = 1;
                            return;
                        }
                    } else if(this.menuCursor == 1) {
                        if(GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                        }

                        if(GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                        }

                        if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                            GameCanvas.clearKeys();
                            // Level-up records, if any, come next; otherwise the scene ends
                            // through currentScreen 47 and the cursor is reset for any later use.
                            if(this.levelUpCount > 0) {
                                this.menuCursor = 2;
                            } else {
                                this.menuCursor = 0;
                                GameCanvas.currentScreen = 47;
                            }
                        }

                        if(GameCanvas.rightSoftKey) {
                            GameCanvas.clearKeys();
                            return;
                        }
                    } else if(this.menuCursor == 2) {
                        if(GameCanvas.upKey) {
                            GameCanvas.clearKeys();
                        }

                        if(GameCanvas.downKey) {
                            GameCanvas.clearKeys();
                        }

                        // Each press moves to the next level-up record; after the last one, the
                        // scene signals its end through currentScreen 47.
                        if(GameCanvas.fireKey) {
                            GameCanvas.clearKeys();
                            ++this.levelUpIndex;
                            if(this.levelUpIndex >= this.levelUpCount) {
                                this.menuCursor = 0;
                                this.levelUpIndex = 0;
                                GameCanvas.currentScreen = 47;
                            }
                        }

                        if(GameCanvas.rightSoftKey) {
                            GameCanvas.clearKeys();
                        }
                    }
                    break;
                case 10:
                    // State 10 ends the battle with wonLastBattle set to false and currentScreen
                    // set to 47.
                    ++this.defeatTimer;
                    // The defeat message stays for about 30 ticks before defeated is set.
                    if(this.defeatTimer > 30) {
                        this.defeatTimer = 0;
                        this.defeated = true;
                        GameCanvas.wonLastBattle = false;
                        GameCanvas.currentScreen = 47;
                    }
                    break;
                case 11:
                    // giveRewards runs in a single tick and moves to state 9, so rewards are
                    // granted once.
                    this.giveRewards();
                    break;
                case 12:
                    switch(this.randomActionStep) {
                        case 0:
                            boolean found = false;

                            // Step 0 takes the first flagged hero whose confuseTurns is above 0
                            // and spends that hero's flag at once. With none left, normal command
                            // choice resumes in state 0.
                            for(index = 0; index < this.heroActors.length; ++index) {
                                if(this.heroCanAct[index] && this.heroActors[index].confuseTurns > 0) {
                                    this.attackerIndex = index;
                                    this.heroCanAct[index] = false;
                                    found = true;
                                    break;
                                }
                            }

                            if(found) {
                                this.randomActionStep = 1;
                                return;
                            }

                            this.attackerIndex = 0;
                            this.defenderIndex = 0;
                            this.randomActionStep = 0;
                            this.state = 0;
                            return;
                        case 1:
                            // One time in six a sealed hero attacks a random living enemy;
                            // otherwise it attacks another living hero. Rolls that hit an invalid
                            // target leave randomActionStep unchanged, so the roll is repeated on
                            // the next tick.
                            if(ResourceLoader.randInt(0, 5) == 0) {
                                this.defenderIndex = ResourceLoader.randInt(0, this.enemyCount - 1);
                                if(this.enemyData[this.defenderIndex].hp > 0) {
                                    this.randomActionStep = 2;
                                    this.moveState = 0;
                                    return;
                                }
                                break;
                            }

                            // Any target index is rolled, and only a living hero other than the
                            // attacker is accepted.
                            this.defenderIndex = ResourceLoader.randInt(0, this.partySize - 1);
                            if(this.roleManager.getHp(this.roleIds[this.defenderIndex]) > 0 && this.defenderIndex != this.attackerIndex) {
                                this.randomActionStep = 3;
                                this.moveState = 0;
                            }

                            // With a single living hero there is no ally to strike, so the
                            // confused hero's action is dropped and step 0 looks for another.
                            int aliveCount = 0;

                            for(index = 0; index < this.heroActors.length; ++index) {
                                if(this.roleManager.getHp(this.roleIds[index]) > 0) {
                                    ++aliveCount;
                                }
                            }

                            if(aliveCount == 1) {
                                this.heroCanAct[this.attackerIndex] = false;
                                this.randomActionStep = 0;
                                return;
                            }
                            break;
                        case 2:
                            // heroAttackEnemy ends with endHeroAction, which leaves this state.
                            this.heroAttackEnemy(this.attackerIndex, this.defenderIndex);
                            return;
                        case 3:
                            // heroAttackHero also ends with endHeroAction once its steps finish.
                            this.heroAttackHero(this.attackerIndex, this.defenderIndex);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch(RuntimeException exception) {
            // A runtime error in the logic is logged and the tick ends; the next tick runs the
            // same state again.
            ResourceLoader.log("逻辑出错" + exception);
        }

    }

    /**
     * Runs one enemy skill over several ticks using skillStep; the skill is skillIds[skillSlot],
     * read at level 0. Step 0 picks targets and starts effects, 1 waits for them, 2 applies damage
     * and statuses, 3 ends the recoil and marks downed heroes after three ticks, and 4 hands back
     * to enemyTurnStep 0.
     */
    private void updateEnemyAction(int skillSlot) {
        SkillInfo skill;
        int index;
        switch(this.skillStep) {
            case 0:
                skill = new SkillInfo(this.enemyData[this.actingEnemy].skillIds[skillSlot], 0);
                this.selectCount = skill.targetCount;
                int living = this.countSelectable(this.heroCanAct, this.partySize);
                if(this.selectCount > living) {
                    this.selectCount = living;
                }

                // Targets and effects are set up only for kind-0 skills.
                if(skill.kind == 0) {
                    this.skillTargets = new int[this.selectCount];

                    for(index = 0; index < this.skillTargets.length; ++index) {
                        // Enemy skill targets are random living heroes, no more than are living; a
                        // duplicate is moved to the next living hero and checked again from the
                        // first target, so no hero is hit twice by one cast.
                        this.skillTargets[index] = ResourceLoader.randInt(0, this.partySize - 1);
                        this.skillTargets[index] = this.nextSelectable(this.heroCanAct, this.skillTargets[index], this.partySize);

                        for(int other = 0; other < index; ++other) {
                            if(this.skillTargets[index] == this.skillTargets[other]) {
                                this.skillTargets[index]++;
                                this.skillTargets[index] = this.nextSelectable(this.heroCanAct, this.skillTargets[index], this.partySize);
                                other = -1;
                            }
                        }
                    }

                    for(index = 0; index < this.skillTargets.length; ++index) {
                        this.addEffect(this.skillTargets[index], 3, skill.effectAction, this.heroActors[this.skillTargets[index]].posX, this.heroActors[this.skillTargets[index]].posY, false);
                    }

                    // More than one target darkens the screen until the flash that step 1 starts.
                    if(this.selectCount > 1) {
                        this.isDarkScreen = true;
                    }
                }

                this.skillStep = 1;
                break;
            case 1:
                // The SkillInfo is rebuilt each tick only to read its effectAction for the wait.
                if(this.isEffectDone(new SkillInfo(this.enemyData[this.actingEnemy].skillIds[skillSlot], 0).effectAction)) {
                    this.skillStep = 2;
                    if(this.selectCount > 1) {
                        this.isFlashing = true;
                    }
                }
                break;
            case 2:
                skill = new SkillInfo(this.enemyData[this.actingEnemy].skillIds[skillSlot], 0);
                for(index = 0; index < this.selectCount; ++index) {
                    // Effect 30 marks each hit, and the hero is pushed 5 pixels right as a recoil.
                    this.addEffect(this.skillTargets[index], 5, 30, this.heroActors[this.skillTargets[index]].posX, this.heroActors[this.skillTargets[index]].posY + 1, true);
                    this.heroActors[this.skillTargets[index]].posX = this.heroPos[this.skillTargets[index]][0] + 5;
                    this.heroActors[this.skillTargets[index]].active = true;
                    // The dodge chance is 0 here, so only the enemy's critChance can change the
                    // result.
                    this.hitResult = rollHit(0, this.enemyData[this.actingEnemy].critChance);
                    // Skill damage is attack * (100 + atkPercent) / 100 * percent / 100 minus
                    // armor plus armorBonus, with at least 1. Attack 80 at percent 120 gives 96;
                    // armor 40 plus a defend bonus of 20 leaves 36, and a critical doubles it to
                    // 72.
                    int damage = this.enemyData[this.actingEnemy].attack;
                    int armor;
                    if(skill.statusEffect == 4) {
                        armor = (this.roleManager.getArmor(this.roleIds[this.skillTargets[index]]) + this.heroActors[this.skillTargets[index]].armorBonus) * (100 - skill.turns) / 100;
                    } else {
                        armor = this.roleManager.getArmor(this.roleIds[this.skillTargets[index]]) + this.heroActors[this.skillTargets[index]].armorBonus;
                    }

                    this.heroActors[this.skillTargets[index]].value = subClamp(damage * (100 + this.enemyActors[this.actingEnemy].atkPercent) * skill.percent / 100 / 100, armor);
                    if(this.heroActors[this.skillTargets[index]].value == 0) {
                        this.heroActors[this.skillTargets[index]].value = 1;
                    }

                    if(skill.statusEffect == 1) {
                        if(!ResourceLoader.rollChance(this.roleManager.getResistance(this.roleIds[this.skillTargets[index]], 0), 1000)) {
                            this.clearHeroStatus(this.skillTargets[index]);
                            this.heroActors[this.skillTargets[index]].freezeTurns = skill.turns;
                            this.addEffect(this.skillTargets[index], 4, 26, this.heroActors[this.skillTargets[index]].posX, this.heroActors[this.skillTargets[index]].posY, true);
                        }
                    } else if(skill.statusEffect == 2) {
                        if(!ResourceLoader.rollChance(this.roleManager.getResistance(this.roleIds[this.skillTargets[index]], 1), 1000)) {
                            this.clearHeroStatus(this.skillTargets[index]);
                            this.heroActors[this.skillTargets[index]].poisonTurns = skill.turns;
                            // Poison is 30% of the value before the critical doubling.
                            this.heroActors[this.skillTargets[index]].poisonDamage = this.heroActors[this.skillTargets[index]].value * 30 / 100;
                            this.addEffect(this.skillTargets[index], 4, 25, this.heroActors[this.skillTargets[index]].posX, this.heroActors[this.skillTargets[index]].posY, true);
                        }
                    } else if(skill.statusEffect == 3 && !ResourceLoader.rollChance(this.roleManager.getResistance(this.roleIds[this.skillTargets[index]], 2), 1000)) {
                        this.clearHeroStatus(this.skillTargets[index]);
                        this.heroActors[this.skillTargets[index]].confuseTurns = skill.turns;
                        this.addEffect(this.skillTargets[index], 4, 27, this.heroActors[this.skillTargets[index]].posX, this.heroActors[this.skillTargets[index]].posY, true);
                    }

                    if(this.hitResult == 1) {
                        this.heroActors[this.skillTargets[index]].value = 0;
                    } else if(this.hitResult == 2) {
                        this.heroActors[this.skillTargets[index]].value += this.heroActors[this.skillTargets[index]].value;
                    }

                    this.roleManager.setHp(this.roleIds[this.skillTargets[index]], subClamp(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]), this.heroActors[this.skillTargets[index]].value));
                    // Each hit hero gains 10 rage, capped at 100.
                    this.roleManager.setRage(this.roleIds[this.skillTargets[index]], clampAdd(this.roleManager.getRage(this.roleIds[this.skillTargets[index]]), 10, 100));
                }

                this.waitTimer = 0;
                this.skillStep = 3;
                break;
            case 3:
                ++this.waitTimer;
                if(this.waitTimer > 2) {
                    // After three ticks the heroes return to their home x; downed heroes get pose
                    // 5 and lose their flag, and low ones get pose 4.
                    for(index = 0; index < this.selectCount; ++index) {
                        this.heroActors[this.skillTargets[index]].posX = this.heroPos[this.skillTargets[index]][0];
                    }

                    for(index = 0; index < this.selectCount; ++index) {
                        if(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]) <= 0) {
                            this.heroActors[this.skillTargets[index]].setAction(5);
                            this.heroCanAct[this.skillTargets[index]] = false;
                        } else if(this.roleManager.getHp(this.roleIds[this.skillTargets[index]]) <= this.roleManager.getMaxHp(this.roleIds[this.skillTargets[index]]) * 3 / 10) {
                            this.heroActors[this.skillTargets[index]].setAction(4);
                        }
                    }

                    this.waitTimer = 0;
                    // The acting enemy is marked done, so step 0 of the enemy turn moves on to the
                    // next one.
                    this.enemyCanAct[this.actingEnemy] = false;
                    this.skillStep = 4;
                }
                break;
            case 4:
                // Resetting menuState and skillStep leaves both free for the hero skill flow.
                this.enemyTurnStep = 0;
                this.menuState = 0;
                this.skillStep = 0;
        }

    }

    /**
     * Item flow chosen by menuState: 0 list navigation, 1 target choice and use, 2 waiting for
     * effect 19 before the floating numbers, 3 consuming one item and ending the action, 4 the
     * escape confirmation, 5 the cannot-use message. The selected drug is drugItems[menuCursor +
     * listOffset] throughout.
     */
    private void updateItemMenu() {
        int index;
        switch(this.menuState) {
            case 0:
                // Backing out sets state 1. The rest of this tick still runs, but clearKeys has
                // already emptied the key flags.
                if(GameCanvas.rightSoftKey) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    this.menuCursor = 0;
                    this.listOffset = 0;
                    this.state = 1;
                }

                // With no drugs, only the back key works.
                if(this.roleManager.inventory.drugItems == null) {
                    return;
                }

                if(GameCanvas.upKey) {
                    GameCanvas.clearKeys();
                    --this.menuCursor;
                    if(this.menuCursor < 0) {
                        if(this.listOffset > 0) {
                            --this.listOffset;
                        }

                        this.menuCursor = 0;
                    }

                    this.textRollTick = 0;
                }

                // Down uses the same scrolling rule as the skill list, against the number of drug
                // stacks.
                if(GameCanvas.downKey) {
                    GameCanvas.clearKeys();
                    ++this.menuCursor;
                    if(this.roleManager.inventory.drugItems.length > 2) {
                        if(this.menuCursor > 2) {
                            if(this.menuCursor + this.listOffset < this.roleManager.inventory.drugItems.length) {
                                ++this.listOffset;
                                this.menuCursor = 2;
                            } else {
                                this.menuCursor = 2;
                            }
                        }
                    } else if(this.menuCursor > this.roleManager.inventory.drugItems.length - 1) {
                        this.menuCursor = this.roleManager.inventory.drugItems.length - 1;
                    }

                    this.textRollTick = 0;
                }

                if(GameCanvas.leftKey) {
                    GameCanvas.clearKeys();
                }

                if(GameCanvas.rightKey) {
                    GameCanvas.clearKeys();
                }

                if(!GameCanvas.fireKey && !GameCanvas.leftSoftKey) {
                    break;
                }

                // buyCount is reset here as well, although the item pages never read it.
                GameCanvas.clearKeys();
                this.menuState = 1;
                this.buyCount = 1;
                this.targetIndex = 0;
                return;
            case 1:
                // Up and down wrap through every hero slot, downed heroes included.
                if(GameCanvas.upKey) {
                    GameCanvas.clearKeys();
                    --this.targetIndex;
                    if(this.targetIndex < 0) {
                        this.targetIndex = this.partySize - 1;
                    }
                }

                if(GameCanvas.downKey) {
                    GameCanvas.clearKeys();
                    ++this.targetIndex;
                    if(this.targetIndex > this.partySize - 1) {
                        this.targetIndex = 0;
                    }
                }

                if(GameCanvas.fireKey || GameCanvas.leftSoftKey) {
                    GameCanvas.clearKeys();
                    // Category 3 ends the battle through an escape message when canEscape allows
                    // it; otherwise it shows "cannot use".
                    if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectType == 3) {
                        if(this.canEscape) {
                            this.roleManager.inventory.removeDrugStack(this.menuCursor + this.listOffset, 1);
                            this.menuState = 4;
                        } else {
                            this.menuState = 5;
                        }
                    } else if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectType == 2) {
                        if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].target != 0) {
                            for(index = 0; index < this.partySize; ++index) {
                                // Category 2 cures statuses; hpPercent picks the cure. 1 clears
                                // freezeTurns only; 2 and 3 fall through to clearHeroStatus, which
                                // clears every status.
                                switch(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent) {
                                    case 1:
                                        this.heroActors[index].freezeTurns = 0;
                                        break;
                                    case 2:
                                        this.heroActors[index].freezeTurns = 0;
                                    case 3:
                                        this.heroActors[index].freezeTurns = 0;
                                    case 4:
                                        this.clearHeroStatus(index);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            this.menuState = 3;
                        } else {
                            switch(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent) {
                                case 1:
                                    this.heroActors[this.targetIndex].freezeTurns = 0;
                                    break;
                                case 2:
                                    this.heroActors[this.targetIndex].freezeTurns = 0;
                                case 3:
                                    this.heroActors[this.targetIndex].freezeTurns = 0;
                                case 4:
                                    this.clearHeroStatus(this.targetIndex);
                                    break;
                                default:
                                    break;
                            }

                            this.menuState = 3;
                        }
                    } else if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].target != 0) {
                        for(index = 0; index < this.partySize; ++index) {
                            this.hitResult = 3;
                            this.applyDrug(index);
                            if(this.roleManager.getHp(this.roleIds[index]) > 0) {
                                this.addEffect(index, 5, 19, this.heroActors[index].posX, this.heroActors[index].posY, true);
                            }
                        }

                        this.menuState = 2;
                    } else {
                        // A single target with life gets the effect. A downed target is only
                        // accepted when both hpPercent and mentalPercent are above 0, the
                        // combination applyDrug uses to restore a hero from 0; anything else shows
                        // the cannot-use page.
                        this.hitResult = 3;
                        this.applyDrug(this.targetIndex);
                        if(this.roleManager.getHp(this.roleIds[this.targetIndex]) > 0) {
                            this.addEffect(this.targetIndex, 5, 19, this.heroActors[this.targetIndex].posX, this.heroActors[this.targetIndex].posY, true);
                            this.menuState = 2;
                        } else if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent > 0 && this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalPercent > 0) {
                            this.addEffect(this.targetIndex, 5, 19, this.heroActors[this.targetIndex].posX, this.heroActors[this.targetIndex].posY, true);
                            this.menuState = 2;
                        } else {
                            this.menuState = 5;
                        }
                    }
                }

                // Backing out returns to the list with the target reset.
                if(GameCanvas.rightSoftKey) {
                    GameCanvas.clearKeys();
                    this.menuState = 0;
                    this.targetIndex = 0;
                    return;
                }
                break;
            case 2:
                // After effect 19 ends, each living receiver gets its floating number with the
                // heal style.
                if(this.isEffectDone(19)) {
                    if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].target != 0) {
                        for(index = 0; index < this.partySize; ++index) {
                            this.hitResult = 3;
                            if(this.roleManager.getHp(this.roleIds[index]) > 0) {
                                this.heroActors[index].active = true;
                            }
                        }
                    } else {
                        this.hitResult = 3;
                        if(this.roleManager.getHp(this.roleIds[this.targetIndex]) > 0) {
                            this.heroActors[this.targetIndex].active = true;
                        }
                    }

                    this.menuState = 3;
                    return;
                }
                break;
            case 3:
                // freeAction 0 spends the hero's action. Otherwise the hero stays flagged, and
                // endHeroAction hands control back to the first flagged hero.
                if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].freeAction == 0) {
                    this.heroCanAct[this.heroIndex] = false;
                }

                // One item is removed from the stack before the action ends.
                this.roleManager.inventory.removeDrugStack(this.menuCursor + this.listOffset, 1);
                this.endHeroAction(this.heroIndex);
                return;
            case 4:
                if(!GameCanvas.fireKey && !GameCanvas.leftSoftKey) {
                    break;
                }

                GameCanvas.clearKeys();
                // Escape ends the battle at once with currentScreen 47, without the reward or
                // defeat pages.
                GameCanvas.currentScreen = 47;
                return;
            case 5:
                if(!GameCanvas.fireKey && !GameCanvas.leftSoftKey) {
                    break;
                }

                GameCanvas.clearKeys();
                // The cannot-use message returns to target choice, not to the list.
                this.menuState = 1;
                break;
            default:
                break;
        }

    }

    // 防御：本回合减伤
    private void defend() {
        this.heroActors[this.heroIndex].armorBonus = this.roleManager.getArmor(this.roleIds[this.heroIndex]) >> 1;
        this.heroActors[this.heroIndex].armorBonusTurns = 2;
        this.addEffect(this.heroIndex, 5, 29, this.heroActors[this.heroIndex].posX, this.heroActors[this.heroIndex].posY, true);
        this.heroCanAct[this.heroIndex] = false;
        this.endHeroAction(this.heroIndex);
    }

    /**
     * Reports whether any effect slot with this action has finished. Kinds 2 and 5 count even when
     * hidden, because update hides them itself once done; other kinds must still be visible. On
     * success every slot with that action is hidden, so effects sharing an action end together.
     * Returns false when no slot carries the action.
     */
    private boolean isEffectDone(int action) {
        boolean done = false;

        int index;
        for(index = 0; index < this.battleEffectActsNumber; ++index) {
            if(this.battleEffectActs[index].currentAction == action) {
                if(this.battleEffectActs[index].kind != 2 && this.battleEffectActs[index].kind != 5) {
                    if(this.battleEffectActs[index].visible && this.battleEffectActs[index].isDone()) {
                        done = true;
                        break;
                    }
                } else if(this.battleEffectActs[index].isDone()) {
                    done = true;
                    break;
                }
            }
        }

        if(done) {
            for(index = 0; index < this.battleEffectActsNumber; ++index) {
                if(this.battleEffectActs[index].currentAction == action) {
                    this.battleEffectActs[index].visible = false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Closes one hero's action and picks what comes next. Poison ticks on the acting hero first;
     * then a win goes to state 11, the first still-flagged hero goes to state 0 (or to state 12 if
     * confused), and with none left the round-end counters tick and the enemy phase starts in
     * state 8.
     */
    private void endHeroAction(int attacker) {
        // Poison hits the acting hero at the end of its own action, even a free-action item use.
        // The floating number is restarted from floatTick 0 in the damage style.
        if(this.heroActors[attacker].poisonTurns > 0) {
            this.heroActors[attacker].active = true;
            this.heroActors[attacker].floatTick = 0;
            this.hitResult = 0;
            this.heroActors[attacker].value = this.heroActors[attacker].poisonDamage;
            this.roleManager.setHp(this.roleIds[attacker], subClamp(this.roleManager.getHp(this.roleIds[attacker]), this.heroActors[attacker].value));
            if(this.roleManager.getHp(this.roleIds[attacker]) <= 0) {
                this.heroActors[attacker].setAction(5);
                this.heroCanAct[attacker] = false;
            } else if(this.roleManager.getHp(this.roleIds[attacker]) <= this.roleManager.getMaxHp(this.roleIds[attacker]) * 3 / 10) {
                this.heroActors[attacker].setAction(4);
            }
        }

        this.isHeroTurn = false;
        boolean allEnemiesDown = true;

        int index;
        for(index = 0; index < this.enemyData.length; ++index) {
            if(this.enemyData[index].hp > 0) {
                allEnemiesDown = false;
            }
        }

        // Victory is checked before any other hero is chosen, so the last kill always ends the
        // battle at once.
        if(allEnemiesDown) {
            this.menuCursor = 0;
            GameCanvas.wonLastBattle = true;
            this.state = 11;
            return;
        }

        // The next hero is the first flagged one by index, not the one after the current hero.
        for(index = 0; index < this.heroCanAct.length; ++index) {
            if(!this.heroCanAct[index]) {
                continue;
            }

            if(this.heroActors[index].confuseTurns > 0) {
                this.isHeroTurn = true;
                this.randomActionStep = 0;
                this.state = 12;
            } else {
                this.isHeroTurn = true;
                this.heroIndex = index;
                this.state = 0;
            }
            break;
        }

        // Round end for heroes: each counter drops by one, and when it reaches 0 the matching
        // value is cleared and the hero's first visible status icon is hidden.
        if(!this.isHeroTurn) {
            this.menuCursor = 0;
            this.heroIndex = 0;

            for(index = 0; index < this.partySize; ++index) {
                if(this.heroActors[index].atkPercentTurns > 0) {
                    --this.heroActors[index].atkPercentTurns;
                    if(this.heroActors[index].atkPercentTurns == 0) {
                        this.heroActors[index].atkPercent = 0;
                        if(this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                            this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                        }
                    }
                }

                if(this.heroActors[index].armorBonusTurns > 0) {
                    --this.heroActors[index].armorBonusTurns;
                    if(this.heroActors[index].armorBonusTurns == 0) {
                        this.heroActors[index].armorBonus = 0;
                        if(this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                            this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                        }
                    }
                }

                if(this.heroActors[index].freezeTurns > 0) {
                    --this.heroActors[index].freezeTurns;
                    if(this.heroActors[index].freezeTurns == 0 && this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                    }
                }

                if(this.heroActors[index].poisonTurns > 0) {
                    --this.heroActors[index].poisonTurns;
                    // Poison damage shrinks to two thirds each round end: 30, then 20, 13 and 8.
                    this.heroActors[index].poisonDamage = this.heroActors[index].poisonDamage * 2 / 3;
                    if(this.heroActors[index].poisonTurns == 0) {
                        this.heroActors[index].poisonDamage = 0;
                        if(this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                            this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                        }
                    }
                }

                if(this.heroActors[index].confuseTurns > 0) {
                    --this.heroActors[index].confuseTurns;
                    if(this.heroActors[index].confuseTurns == 0 && this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                    }
                }
            }

            // In the enemy turn the flags mark the heroes an enemy may strike: every living one,
            // blocked or not.
            for(index = 0; index < this.heroCanAct.length; ++index) {
                this.heroCanAct[index] = this.roleManager.getHp(this.roleIds[index]) > 0;
            }

            this.refreshEnemyCanAct();
            this.enemyTurnStep = 0;
            this.state = 8;
        }

    }

    /**
     * Enemy turn: state 0 picks the first enemy yet to act, 1 chooses its action, 2 is a normal
     * attack on a hero, 3 a sealed enemy hitting another enemy, 4 and 5 skills. Each enemy is
     * marked done in enemyCanAct once it has acted; a blocked enemy is passed over.
     */
    private void updateEnemyTurn() {
        switch(this.enemyTurnStep) {
            case 0:
                boolean found = false;

                int index;
                for(index = 0; index < this.enemyCanAct.length; ++index) {
                    // Frozen enemies are passed over but keep their flag; when only frozen or
                    // finished enemies remain, the hero phase begins.
                    if(this.enemyCanAct[index] && this.enemyActors[index].freezeTurns <= 0) {
                        found = true;
                        this.actingEnemy = index;
                        break;
                    }
                }

                if(found) {
                    ++this.waitTimer;
                    // Each enemy waits 11 ticks before acting, which spaces out the enemy actions.
                    if(this.waitTimer > 10) {
                        this.waitTimer = 0;
                        // Poison hits an enemy at the start of its action. If that kills it, the
                        // enemy is removed and its action ends; the next tick looks for another
                        // enemy.
                        if(this.enemyActors[this.actingEnemy].poisonTurns > 0) {
                            this.enemyActors[this.actingEnemy].active = true;
                            this.enemyActors[this.actingEnemy].floatTick = 0;
                            this.hitResult = 0;
                            this.enemyActors[this.actingEnemy].value = this.enemyActors[this.actingEnemy].poisonDamage;
                            this.enemyData[this.actingEnemy].hp = subClamp(this.enemyData[this.actingEnemy].hp, this.enemyActors[this.actingEnemy].poisonDamage);
                            if(this.enemyData[this.actingEnemy].hp <= 0) {
                                this.clearEnemyStatus(this.actingEnemy);
                                this.addEffect(this.actingEnemy, 2, 14, this.enemyActors[this.actingEnemy].posX, this.enemyActors[this.actingEnemy].posY, false);
                                this.enemyActors[this.actingEnemy].visible = false;
                                this.enemyCanAct[this.actingEnemy] = false;
                                return;
                            }

                            this.enemyTurnStep = 1;
                            return;
                        }

                        this.enemyTurnStep = 1;
                        return;
                    }
                    break;
                }

                // No enemy is left to act, so control returns to the heroes. Enemy counters tick,
                // living unfrozen heroes are flagged, and living enemies are flagged as targets.
                this.isHeroTurn = true;
                this.menuCursor = 0;
                this.tickEnemyStatus();
                this.refreshHeroCanAct();
                this.refreshEnemyCanAct();
                boolean allEnemiesDown = true;

                for(index = 0; index < this.enemyData.length; ++index) {
                    if(this.enemyData[index].hp > 0) {
                        allEnemiesDown = false;
                        break;
                    }
                }

                // If poison killed the last enemies, endHeroAction(0) takes the victory path.
                if(allEnemiesDown) {
                    this.menuCursor = 0;
                    this.moveState = 0;
                    this.randomActionStep = 0;
                    this.endHeroAction(0);
                    this.menuState = 0;
                    this.skillStep = 0;
                    return;
                }

                boolean anyHeroReady = false;

                for(index = 0; index < this.heroCanAct.length; ++index) {
                    if(this.heroCanAct[index]) {
                        anyHeroReady = true;
                        break;
                    }
                }

                // State 12 lets confused heroes act first, then hands over to state 0 with
                // heroIndex already on the first flagged hero.
                if(anyHeroReady) {
                    this.heroIndex = 0;
                    this.heroIndex = this.nextSelectable(this.heroCanAct, 0, this.partySize);
                    this.randomActionStep = 0;
                    this.state = 12;
                    return;
                }

                // With every hero downed or frozen, endHeroAction(0) finds no flagged hero and
                // starts another enemy phase; hero 0's poison ticks on the way.
                this.menuCursor = 0;
                this.moveState = 0;
                this.randomActionStep = 0;
                this.endHeroAction(0);
                this.menuState = 0;
                this.skillStep = 0;
                return;
            case 1:
                // A confused enemy hits a random hero one time in six; otherwise it hits another
                // living enemy. Invalid rolls repeat on the next tick, and an enemy that is the
                // only visible one gives up its action.
                if(this.enemyActors[this.actingEnemy].confuseTurns > 0) {
                    if(ResourceLoader.randInt(0, 5) == 0) {
                        this.enemyTarget = ResourceLoader.randInt(0, this.partySize - 1);
                        if(this.heroCanAct[this.enemyTarget]) {
                            this.enemyTurnStep = 2;
                            return;
                        }
                        break;
                    }

                    this.enemyTarget = ResourceLoader.randInt(0, this.enemyCount - 1);
                    if(this.enemyData[this.enemyTarget].hp > 0 && this.enemyTarget != this.actingEnemy) {
                        this.enemyTurnStep = 3;
                    }

                    int visibleCount = 0;

                    for(int other = 0; other < this.enemyActors.length; ++other) {
                        if(this.enemyActors[other].visible) {
                            ++visibleCount;
                        }
                    }

                    if(visibleCount == 1) {
                        this.enemyCanAct[this.actingEnemy] = false;
                        this.enemyTurnStep = 0;
                        return;
                    }
                    break;
                }

                // One time in five an enemy tries a skill. With two skill slots the slot is picked
                // by a coin flip, with only slot 0 that slot is used, and an enemy without skills
                // makes a normal attack instead.
                if(ResourceLoader.randInt(0, 4) == 0) {
                    if(this.enemyData[this.actingEnemy].skillIds[0] >= 0) {
                        if(this.enemyData[this.actingEnemy].skillIds[1] >= 0) {
                            if(ResourceLoader.randInt(0, 1) == 0) {
                                this.enemyTurnStep = 4;
                                return;
                            }
                            this.enemyTurnStep = 5;
                            return;
                        }
                        this.enemyTurnStep = 4;
                        return;
                    }

                    this.enemyTarget = ResourceLoader.randInt(0, this.partySize - 1);
                    if(this.heroCanAct[this.enemyTarget]) {
                        this.enemyTurnStep = 2;
                        return;
                    }
                    break;
                }

                // Heroes are rolled until a flagged one is hit; during the enemy phase the flag
                // means alive.
                this.enemyTarget = ResourceLoader.randInt(0, this.partySize - 1);
                if(this.heroCanAct[this.enemyTarget]) {
                    this.enemyTurnStep = 2;
                    return;
                }
                break;
            case 2:
                boolean reachedX = false;
                boolean reachedY = false;
                // Each step covers one fifth of the gap between the home positions. An enemy at
                // (40,189) going for the hero at (180,160) moves stepX = (180 - 60) / 5 = 24 and
                // stepY = 30 / 5 = 6, stopping 20 pixels left of the hero.
                int stepX = (this.heroPos[this.enemyTarget][0] - (this.enemyPos[this.actingEnemy][0] + 20)) / 5;
                int stepY = Math.abs(this.heroPos[this.enemyTarget][1] - (this.enemyPos[this.actingEnemy][1] + 1)) / 5;
                if(this.enemyActors[this.actingEnemy].posX + 20 < this.heroActors[this.enemyTarget].posX) {
                    this.enemyActors[this.actingEnemy].posX += stepX;
                } else {
                    reachedX = true;
                }

                if(this.enemyActors[this.actingEnemy].posY + 1 > this.heroActors[this.enemyTarget].posY + stepY) {
                    this.enemyActors[this.actingEnemy].posY -= stepY;
                } else if(this.enemyActors[this.actingEnemy].posY + 1 < this.heroActors[this.enemyTarget].posY - stepY) {
                    this.enemyActors[this.actingEnemy].posY += stepY;
                } else {
                    reachedY = true;
                }

                // After arriving, the enemy waits 6 more ticks before the hit lands.
                if(reachedX && reachedY) {
                    ++this.waitTimer;
                    if(this.waitTimer > 5) {
                        this.addEffect(this.enemyTarget, 5, 30, this.heroActors[this.enemyTarget].posX, this.heroActors[this.enemyTarget].posY + 1, true);
                        // The target gains 10 rage before the damage, capped at 100.
                        this.roleManager.setRage(this.roleIds[this.enemyTarget], clampAdd(this.roleManager.getRage(this.roleIds[this.enemyTarget]), 10, 100));
                        this.heroActors[this.enemyTarget].posX = this.heroPos[this.enemyTarget][0] + 5;
                        this.heroActors[this.enemyTarget].active = true;
                        // Normal enemy damage is attack minus the hero's armor plus armorBonus,
                        // with at least 1; unlike skills, atkPercent is not applied.
                        this.heroActors[this.enemyTarget].value = subClamp(this.enemyData[this.actingEnemy].attack, this.roleManager.getArmor(this.roleIds[this.enemyTarget]) + this.heroActors[this.enemyTarget].armorBonus);
                        if(this.heroActors[this.enemyTarget].value == 0) {
                            this.heroActors[this.enemyTarget].value = 1;
                        }

                        // The hero's getDodgeChance is rolled first, then the enemy's critChance.
                        this.hitResult = rollHit(this.roleManager.getDodgeChance(this.roleIds[this.enemyTarget]), this.enemyData[this.actingEnemy].critChance);
                        if(this.hitResult == 1) {
                            this.heroActors[this.enemyTarget].value = 0;
                        } else if(this.hitResult == 2) {
                            this.heroActors[this.enemyTarget].value += this.heroActors[this.enemyTarget].value;
                        }

                        this.roleManager.setHp(this.roleIds[this.enemyTarget], subClamp(this.roleManager.getHp(this.roleIds[this.enemyTarget]), this.heroActors[this.enemyTarget].value));
                        if(this.roleManager.getHp(this.roleIds[this.enemyTarget]) <= 0) {
                            this.heroActors[this.enemyTarget].setAction(5);
                            this.heroCanAct[this.enemyTarget] = false;
                        } else if(this.roleManager.getHp(this.roleIds[this.enemyTarget]) * 10 / 3 <= this.roleManager.getMaxHp(this.roleIds[this.enemyTarget])) {
                            this.heroActors[this.enemyTarget].setAction(4);
                        }

                        this.enemyTurnStep = 0;
                        // The attacker snaps back home and is marked done.
                        this.enemyActors[this.actingEnemy].posX = this.enemyPos[this.actingEnemy][0];
                        this.enemyActors[this.actingEnemy].posY = this.enemyPos[this.actingEnemy][1];
                        this.enemyCanAct[this.actingEnemy] = false;
                        this.waitTimer = 0;
                        return;
                    }
                }
                break;
            case 3:
                boolean arrivedX = false;
                boolean arrivedY = false;
                // A confused enemy walks toward another enemy in the same way, 20 pixels short on
                // x.
                int moveX = (this.enemyPos[this.enemyTarget][0] - (this.enemyPos[this.actingEnemy][0] + 20)) / 5;
                int moveY = Math.abs(this.enemyPos[this.enemyTarget][1] - this.enemyPos[this.actingEnemy][1]) / 5;
                if(this.enemyActors[this.actingEnemy].posX + 20 < this.enemyActors[this.enemyTarget].posX) {
                    this.enemyActors[this.actingEnemy].posX += moveX;
                } else {
                    arrivedX = true;
                }

                if(this.enemyActors[this.actingEnemy].posY > this.enemyActors[this.enemyTarget].posY + moveY) {
                    this.enemyActors[this.actingEnemy].posY -= moveY;
                } else if(this.enemyActors[this.actingEnemy].posY < this.enemyActors[this.enemyTarget].posY - moveY) {
                    this.enemyActors[this.actingEnemy].posY += moveY;
                } else {
                    arrivedY = true;
                }

                if(arrivedX && arrivedY) {
                    ++this.waitTimer;
                    if(this.waitTimer > 5) {
                        this.addEffect(this.enemyTarget, 5, 30, this.enemyActors[this.enemyTarget].posX, this.enemyActors[this.enemyTarget].posY + 1, false);
                        this.enemyActors[this.enemyTarget].posX = this.enemyPos[this.enemyTarget][0] + 5;
                        this.enemyActors[this.enemyTarget].active = true;
                        // Damage is the attacker's attack minus the target's defense, with at
                        // least 1; the target's evasion and the attacker's critChance are rolled.
                        this.enemyActors[this.enemyTarget].value = subClamp(this.enemyData[this.actingEnemy].attack, this.enemyData[this.enemyTarget].defense);
                        if(this.enemyActors[this.enemyTarget].value == 0) {
                            this.enemyActors[this.enemyTarget].value = 1;
                        }

                        this.hitResult = rollHit(this.enemyData[this.enemyTarget].evasion, this.enemyData[this.actingEnemy].critChance);
                        if(this.hitResult == 1) {
                            this.enemyActors[this.enemyTarget].value = 0;
                        } else if(this.hitResult == 2) {
                            this.enemyActors[this.enemyTarget].value += this.enemyActors[this.enemyTarget].value;
                        }

                        this.enemyData[this.enemyTarget].hp = subClamp(this.enemyData[this.enemyTarget].hp, this.enemyActors[this.enemyTarget].value);
                        // A killed enemy is removed exactly as when a hero kills it.
                        if(this.enemyData[this.enemyTarget].hp <= 0) {
                            this.clearEnemyStatus(this.enemyTarget);
                            this.addEffect(this.enemyTarget, 2, 14, this.enemyActors[this.enemyTarget].posX, this.enemyActors[this.enemyTarget].posY, false);
                            this.enemyActors[this.enemyTarget].visible = false;
                            this.enemyCanAct[this.enemyTarget] = false;
                        }

                        this.enemyTurnStep = 0;
                        this.enemyActors[this.actingEnemy].posX = this.enemyPos[this.actingEnemy][0];
                        this.enemyActors[this.actingEnemy].posY = this.enemyPos[this.actingEnemy][1];
                        this.enemyCanAct[this.actingEnemy] = false;
                        this.waitTimer = 0;
                        return;
                    }
                }
                break;
            case 4:
                this.updateEnemyAction(0);
                return;
            case 5:
                this.updateEnemyAction(1);
                break;
            default:
                break;
        }

    }

    // 战斗胜利：结算金钱、掉落和经验
    private void giveRewards() {
        this.moneyGained = 0;
        this.loot = new int[10][2];
        this.lootCount = 0;

        int index;
        for(index = 0; index < this.loot.length; ++index) {
            this.loot[index][0] = -1;
            this.loot[index][1] = -1;
        }

        for(index = 0; index < this.enemyData.length; ++index) {
            this.moneyGained += this.enemyData[index].moneyReward;
        }

        // Gold gets the money multiplied by canvas.bonusStage, while moneyGained keeps the plain
        // sum for display: three enemies worth 20 with bonusStage 2 show 60 and add 120.
        this.roleManager.gold += this.moneyGained * this.canvas.bonusStage;

        if(!this.isDebugMode) {
            for(index = 0; index < this.enemyData.length; ++index) {
                // Each enemy has its own 5-in-100 roll for a drug from its level tier.
                if(ResourceLoader.rollChance(5, 100)) {
                    int tier;
                    int pick;

                    if(this.enemyData[index].level / 30 == 0) {
                        tier = 0;
                        pick = ResourceLoader.randInt(0, dropTable[0].length - 1);
                    } else if(this.enemyData[index].level / 30 == 1) {
                        tier = 1;
                        pick = ResourceLoader.randInt(0, dropTable[1].length - 1);
                    } else {
                        tier = 2;
                        pick = ResourceLoader.randInt(0, dropTable[2].length - 1);
                    }

                    boolean isNew = true;

                    // A drug already in the list raises that row's count instead of taking a new
                    // row.
                    for(int other = 0; other < this.lootCount; ++other) {
                        if(this.loot[other][0] == dropTable[tier][pick]) {
                            this.loot[other][1]++;
                            isNew = false;
                            break;
                        }
                    }

                    if(isNew) {
                        this.loot[this.lootCount][0] = dropTable[tier][pick];
                        this.loot[this.lootCount][1] = 1;
                        ++this.lootCount;
                    }
                }

                // With GameCanvas.canDropStone set, each enemy also has a 5-in-100 roll for id 50,
                // merged into a single row.
                if(GameCanvas.canDropStone) {
                    boolean found = false;
                    if(ResourceLoader.rollChance(5, 100)) {
                        for(int other = 0; other < this.lootCount; ++other) {
                            if(this.loot[other][0] == 50) {
                                this.loot[other][1]++;
                                found = true;
                                break;
                            }
                        }

                        if(!found) {
                            this.loot[this.lootCount][0] = 50;
                            this.loot[this.lootCount][1] = 1;
                            ++this.lootCount;
                        }
                    }
                }
            }

            // Rows other than id 50 go to the inventory with their count; each id-50 row adds one
            // to crystals.
            for(index = 0; index < this.loot.length; ++index) {
                if(this.loot[index][0] != 50) {
                    this.roleManager.inventory.addDrugStack(this.loot[index][0], this.loot[index][1]);
                } else {
                    this.roleManager.crystals++;
                }
            }
        }

        for(index = 0; index < this.heroActors.length; ++index) {
            // The level before exp is saved on the actor, so the level-up check below and the
            // reward page can compare it.
            this.heroActors[index].level = this.roleManager.getLevel(this.roleIds[index]);
            if(this.roleManager.getHp(this.roleIds[index]) > 0) {
                this.heroActors[index].expGain = 0;
                if(!this.isDebugMode) {
                    for(int enemy = 0; enemy < this.enemyData.length; ++enemy) {
                        // Against an enemy at or above the hero's level, the hero gets expReward
                        // plus 10% of it per level of difference. More than 7 levels below gives
                        // 5%, and 1 to 7 below gives 30%. With expReward 40 at hero level 10:
                        // level 13 gives 52, level 5 gives 12, level 2 gives 2.
                        if(this.enemyData[enemy].level >= this.roleManager.getLevel(this.roleIds[index])) {
                            this.heroActors[index].expGain += (this.enemyData[enemy].level - this.roleManager.getLevel(this.roleIds[index])) * 10 * this.enemyData[enemy].expReward / 100 + this.enemyData[enemy].expReward;
                        } else if(this.roleManager.getLevel(this.roleIds[index]) - this.enemyData[enemy].level > 7) {
                            this.heroActors[index].expGain += 5 * this.enemyData[enemy].expReward / 100;
                        } else if(this.roleManager.getLevel(this.roleIds[index]) - this.enemyData[enemy].level <= 7 && this.roleManager.getLevel(this.roleIds[index]) > this.enemyData[enemy].level) {
                            this.heroActors[index].expGain += 30 * this.enemyData[enemy].expReward / 100;
                        }
                    }
                } else {
                    for(int enemy = 0; enemy < this.enemyData.length; ++enemy) {
                        this.heroActors[index].expGain += this.enemyData[enemy].expReward;
                    }
                }

                // The sum is split by party size and multiplied by bonusLevel: 66 for a party of
                // three is 22, and with bonusLevel 2 it becomes 44. Only living heroes get exp,
                // but the split still counts downed ones.
                this.heroActors[index].expGain = this.heroActors[index].expGain / this.partySize * this.canvas.bonusLevel;
                this.heroActors[index].pendingExp = this.heroActors[index].expGain;
                this.gainExp(index);
            }
        }

        this.levelUpCount = 0;
        // Room for one record per hero; only living heroes whose level changed get one.
        this.levelUps = new int[3][3];

        for(index = 0; index < this.heroActors.length; ++index) {
            if(this.roleManager.getHp(this.roleIds[index]) > 0 && this.heroActors[index].level != this.roleManager.getLevel(this.roleIds[index])) {
                this.levelUps[this.levelUpCount][0] = index;
                // upgradeSkills returns {result, skill slot}; the reward page reads result 0 as
                // learned, 1 as raised, and -1 as nothing to show.
                int[] learned = this.roleManager.upgradeSkills(this.roleIds[index]);
                this.levelUps[this.levelUpCount][1] = learned[0];
                this.levelUps[this.levelUpCount][2] = learned[1];
                ++this.levelUpCount;
            }
        }

        this.menuCursor = 0;
        this.state = 9;
    }

    /**
     * Applies the selected item to one hero. Category 0 restores life and/or the getMp value
     * by percent of the maximum plus a flat amount, capped at the maximum; 100/100 is a full
     * restore. Category 1 adds hpPercent to rage, capped at 100. Only the both-values branch works
     * on a downed hero.
     */
    private void applyDrug(int target) {
        // The drug is always the selected entry, menuCursor + listOffset, so the item menu's
        // cursor must not move before use.
        if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectType == 0) {
            if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent > 0 && this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalPercent > 0) {
                if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent == 100 && this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalPercent == 100) {
                    // The 100/100 drug's value is the life actually restored, maximum minus
                    // current, and it also sets rage to 100 and pose 0.
                    this.heroActors[target].value = clampAdd(this.roleManager.getHp(this.roleIds[target]), this.roleManager.getMaxHp(this.roleIds[target]), this.roleManager.getMaxHp(this.roleIds[target])) - this.roleManager.getHp(this.roleIds[target]);
                    this.roleManager.setHp(this.roleIds[target], this.roleManager.getMaxHp(this.roleIds[target]));
                    this.roleManager.setMp(this.roleIds[target], this.roleManager.getMaxMp(this.roleIds[target]));
                    this.roleManager.setRage(this.roleIds[target], 100);
                    this.heroActors[target].setAction(0);
                    return;
                }

                // Life gain is maximum * hpPercent / 100 + hpFlat, clamped at the maximum. With a
                // maximum of 400, 100 life, hpPercent 30 and hpFlat 50, the gain is 170, giving
                // 270. value holds 170 for the floating number.
                this.heroActors[target].value = clampAdd(this.roleManager.getHp(this.roleIds[target]), this.roleManager.getMaxHp(this.roleIds[target]) * this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent / 100 + this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpFlat, this.roleManager.getMaxHp(this.roleIds[target])) - this.roleManager.getHp(this.roleIds[target]);
                this.roleManager.setHp(this.roleIds[target], clampAdd(this.roleManager.getHp(this.roleIds[target]), this.roleManager.getMaxHp(this.roleIds[target]) * this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent / 100 + this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpFlat, this.roleManager.getMaxHp(this.roleIds[target])));
                this.roleManager.setMp(this.roleIds[target], clampAdd(this.roleManager.getMp(this.roleIds[target]), this.roleManager.getMaxMp(this.roleIds[target]) * this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalPercent / 100 + this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalFlat, this.roleManager.getMaxMp(this.roleIds[target])));
                if(this.roleManager.getHp(this.roleIds[target]) > this.roleManager.getMaxHp(this.roleIds[target]) * 3 / 10) {
                    this.heroActors[target].setAction(0);
                    return;
                }

                this.heroActors[target].setAction(4);
                return;
            }

            // Single-value drugs work only on a living hero; on a downed one they change nothing.
            if(this.roleManager.getHp(this.roleIds[target]) > 0) {
                if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent > 0 && this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalPercent == 0) {
                    this.heroActors[target].value = clampAdd(this.roleManager.getHp(this.roleIds[target]), this.roleManager.getMaxHp(this.roleIds[target]) * this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent / 100 + this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpFlat, this.roleManager.getMaxHp(this.roleIds[target])) - this.roleManager.getHp(this.roleIds[target]);
                    this.roleManager.setHp(this.roleIds[target], clampAdd(this.roleManager.getHp(this.roleIds[target]), this.roleManager.getMaxHp(this.roleIds[target]) * this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent / 100 + this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpFlat, this.roleManager.getMaxHp(this.roleIds[target])));
                    if(this.roleManager.getHp(this.roleIds[target]) > this.roleManager.getMaxHp(this.roleIds[target]) * 3 / 10) {
                        this.heroActors[target].setAction(0);
                        return;
                    }

                    this.heroActors[target].setAction(4);
                    return;
                }

                if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent == 0 && this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalPercent > 0) {
                    // For a getMp-only drug the floating number shows the getMp restored.
                    this.heroActors[target].value = clampAdd(this.roleManager.getMp(this.roleIds[target]), this.roleManager.getMaxMp(this.roleIds[target]) * this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalPercent / 100 + this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalFlat, this.roleManager.getMaxMp(this.roleIds[target])) - this.roleManager.getMp(this.roleIds[target]);
                    this.roleManager.setMp(this.roleIds[target], clampAdd(this.roleManager.getMp(this.roleIds[target]), this.roleManager.getMaxMp(this.roleIds[target]) * this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalPercent / 100 + this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].mentalFlat, this.roleManager.getMaxMp(this.roleIds[target])));
                    return;
                }
            }
        } else {
            if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectType == 1) {
                // Category 1 reuses hpPercent as a flat rage amount, capped at 100.
                this.roleManager.setRage(this.roleIds[target], clampAdd(this.roleManager.getRage(this.roleIds[target]), this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent, 100));
                return;
            }

            if(this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].effectType == 2 && this.rLW_Effect[target] == this.roleManager.inventory.drugItems[this.menuCursor + this.listOffset].hpPercent + 1) {
                this.rLW_Effect[target] = 0;
            }
        }

    }

    /**
     * A hero's normal attack over several ticks: 0 runs toward the enemy and pauses about six
     * ticks, 1 strikes when the swing animation ends, 2 waits three ticks then removes a killed
     * enemy, 3 ends the action. moveState and waitTimer are shared fields, so only one
     * attack can be in progress at a time.
     */
    private void heroAttackEnemy(int attacker, int defender) {
        switch(this.moveState) {
            case 0:
                boolean reachedX = false;
                boolean reachedY = false;
                int stepX = (this.heroPos[attacker][0] - (this.enemyPos[defender][0] + 20)) / 5;
                int stepY = Math.abs(this.heroPos[attacker][1] - (this.enemyPos[defender][1] + 1)) / 5;
                if(this.heroActors[attacker].posX > this.enemyActors[defender].posX + 20) {
                    this.heroActors[attacker].posX -= stepX;
                } else {
                    reachedX = true;
                }

                if(this.heroActors[attacker].posY > this.enemyActors[defender].posY + 1 + stepY) {
                    this.heroActors[attacker].posY -= stepY;
                } else if(this.heroActors[attacker].posY < this.enemyActors[defender].posY + 1) {
                    this.heroActors[attacker].posY += stepY;
                } else {
                    reachedY = true;
                }

                if(reachedX && reachedY) {
                    ++this.waitTimer;
                    // After arriving the hero waits 6 ticks, then pushes the target 5 pixels left
                    // and starts swing action 2.
                    if(this.waitTimer > 5) {
                        this.enemyActors[defender].posX = this.enemyPos[defender][0] - 5;
                        this.heroActors[attacker].setAction(2);
                        this.moveState = 1;
                        this.waitTimer = 0;
                    }
                }
                break;
            case 1:
                // The hit lands when the swing animation finishes.
                if(this.heroActors[attacker].isDone()) {
                    this.addEffect(defender, 5, 31, this.enemyActors[defender].posX, this.enemyActors[defender].posY, false);
                    this.enemyActors[defender].active = true;
                    // The enemy's evasion is the dodge chance; the attacker's getExp value is the
                    // critical chance.
                    this.hitResult = rollHit(this.enemyData[defender].evasion, this.roleManager.getExp(this.roleIds[attacker]));
                    int damage = ResourceLoader.randInt(this.roleManager.getMinDamage(this.roleIds[attacker]), this.roleManager.getMaxDamage(this.roleIds[attacker]));
                    // Damage is a roll between the hero's damage bounds times (100 + atkPercent) /
                    // 100, minus defense, with at least 1. A roll of 50 with atkPercent 20 gives
                    // 60; defense 25 leaves 35, and a critical makes 70.
                    this.enemyActors[defender].value = subClamp(damage * (100 + this.heroActors[attacker].atkPercent) / 100, this.enemyData[defender].defense);
                    if(this.enemyActors[defender].value == 0) {
                        this.enemyActors[defender].value = 1;
                    }

                    if(this.hitResult == 1) {
                        this.enemyActors[defender].value = 0;
                    } else if(this.hitResult == 2) {
                        this.enemyActors[defender].value += this.enemyActors[defender].value;
                    }

                    this.enemyData[defender].hp = subClamp(this.enemyData[defender].hp, this.enemyActors[defender].value);
                    // The attacker goes back to pose 4 or 0 by its life and snaps home in the same
                    // tick as the hit.
                    if(this.roleManager.getHp(this.roleIds[attacker]) <= this.roleManager.getMaxHp(this.roleIds[attacker]) * 3 / 10) {
                        this.heroActors[attacker].setAction(4);
                    } else {
                        this.heroActors[attacker].setAction(0);
                    }

                    this.heroActors[attacker].posX = this.heroPos[attacker][0];
                    this.heroActors[attacker].posY = this.heroPos[attacker][1];
                    this.moveState = 2;
                }
                break;
            case 2:
                ++this.waitTimer;
                if(this.waitTimer > 2) {
                    // After three ticks a killed enemy gets death effect 14, which pauses update
                    // until it ends.
                    if(this.enemyData[defender].hp <= 0) {
                        this.clearEnemyStatus(defender);
                        this.addEffect(defender, 2, 14, this.enemyActors[defender].posX, this.enemyActors[defender].posY, false);
                        this.enemyActors[defender].visible = false;
                        this.enemyCanAct[defender] = false;
                    }

                    this.waitTimer = 0;
                    this.moveState = 3;
                }
                break;
            case 3:
                // The attack is over: the steps reset, the hero's flag is spent, and endHeroAction
                // decides what follows.
                this.menuCursor = 0;
                this.moveState = 0;
                this.randomActionStep = 0;
                this.heroCanAct[attacker] = false;
                this.endHeroAction(attacker);
        }

    }

    /**
     * A confused hero striking an ally runs the same four steps as heroAttackEnemy against a hero
     * target. The defender recoils 5 pixels left, and damage uses the defender's armor plus
     * armorBonus and its getDodgeChance, with the attacker's getExp value as the critical chance.
     */
    private void heroAttackHero(int attacker, int defender) {
        switch(this.moveState) {
            case 0:
                boolean reachedX = false;
                boolean reachedY = false;
                int stepX = (this.heroPos[attacker][0] - (this.heroPos[defender][0] + 20)) / 5;
                int stepY = Math.abs(this.heroPos[attacker][1] - this.heroPos[defender][1]) / 5;
                if(this.heroActors[attacker].posX > this.heroActors[defender].posX + 20) {
                    this.heroActors[attacker].posX -= stepX;
                } else {
                    reachedX = true;
                }

                if(this.heroActors[attacker].posY > this.heroPos[defender][1] + stepY) {
                    this.heroActors[attacker].posY -= stepY;
                } else if(this.heroActors[attacker].posY < this.heroPos[defender][1] - stepY) {
                    this.heroActors[attacker].posY += stepY;
                } else {
                    reachedY = true;
                }

                if(this.heroActors[attacker].posX > this.heroActors[defender].posX + 20) {
                    this.heroActors[attacker].posX -= stepX;
                } else {
                    reachedX = true;
                }

                if(this.heroActors[attacker].posY > this.heroActors[defender].posY + stepY) {
                    this.heroActors[attacker].posY -= stepY;
                } else if(this.heroActors[attacker].posY < this.heroActors[defender].posY - stepY) {
                    this.heroActors[attacker].posY += stepY;
                } else {
                    reachedY = true;
                }

                if(reachedX && reachedY) {
                    ++this.waitTimer;
                    if(this.waitTimer > 5) {
                        this.heroActors[defender].posX = this.heroPos[defender][0] - 5;
                        this.heroActors[attacker].setAction(2);
                        this.moveState = 1;
                        this.waitTimer = 0;
                    }
                }
                break;
            case 1:
                if(this.heroActors[attacker].isDone()) {
                    // Effect 30 marks the hit, placed one pixel lower so it sorts near the
                    // defender.
                    this.addEffect(defender, 5, 30, this.heroActors[defender].posX, this.heroActors[defender].posY + 1, true);
                    this.heroActors[defender].active = true;
                    this.hitResult = rollHit(this.roleManager.getDodgeChance(this.roleIds[defender]), this.roleManager.getExp(this.roleIds[attacker]));
                    int damage = ResourceLoader.randInt(this.roleManager.getMinDamage(this.roleIds[attacker]), this.roleManager.getMaxDamage(this.roleIds[attacker]));
                    this.heroActors[defender].value = subClamp(damage * (100 + this.heroActors[attacker].atkPercent) / 100, this.roleManager.getArmor(this.roleIds[defender]) + this.heroActors[defender].armorBonus);
                    if(this.heroActors[defender].value == 0) {
                        this.heroActors[defender].value = 1;
                    }

                    if(this.hitResult == 1) {
                        this.heroActors[defender].value = 0;
                    } else if(this.hitResult == 2) {
                        this.heroActors[defender].value += this.heroActors[defender].value;
                    }

                    this.roleManager.setHp(this.roleIds[defender], subClamp(this.roleManager.getHp(this.roleIds[defender]), this.heroActors[defender].value));
                    // A downed ally loses its flag at once, so it cannot act later in this phase.
                    if(this.roleManager.getHp(this.roleIds[defender]) <= 0) {
                        this.heroActors[defender].setAction(5);
                        this.heroCanAct[defender] = false;
                    } else if(this.roleManager.getHp(this.roleIds[defender]) <= this.roleManager.getMaxHp(this.roleIds[defender]) * 3 / 10) {
                        this.heroActors[defender].setAction(4);
                    }

                    if(this.roleManager.getHp(this.roleIds[attacker]) <= this.roleManager.getMaxHp(this.roleIds[attacker]) * 3 / 10) {
                        this.heroActors[attacker].setAction(4);
                    } else {
                        this.heroActors[attacker].setAction(0);
                    }

                    this.heroActors[attacker].posX = this.heroPos[attacker][0];
                    this.heroActors[attacker].posY = this.heroPos[attacker][1];
                    this.moveState = 2;
                }
                break;
            case 2:
                ++this.waitTimer;
                if(this.waitTimer > 2) {
                    // The pause ends with no kill handling, since a downed hero only needs the
                    // pose and flag set above.
                    this.waitTimer = 0;
                    this.moveState = 3;
                }
                break;
            case 3:
                this.menuCursor = 0;
                this.moveState = 0;
                this.randomActionStep = 0;
                this.heroCanAct[attacker] = false;
                this.endHeroAction(attacker);
        }

    }

    /**
     * Returns the slot of the first visible hero-side kind-4 effect owned by this hero index, or
     * -1. Callers hide that one slot when a status ends, so each hero carries at most one visible
     * icon that this finds.
     */
    private int findAllyEffect(int actor) {
        try {
            for(int index = 0; index < this.battleEffectActsNumber; ++index) {
                if(this.battleEffectActs[index].visible && this.battleEffectActs[index].heroSide && this.battleEffectActs[index].kind == 4 && this.battleEffectActs[index].index == actor) {
                    return index;
                }
            }

            return -1;
        } catch(Exception exception) {
            ResourceLoader.log("roleskilld" + exception);
        }
        return -1;
    }

    /**
     * The enemy-side counterpart of findAllyEffect: the first visible kind-4 effect owned by this
     * enemy, or -1.
     */
    private int findEnemyEffect(int actor) {
        try {
            for(int index = 0; index < this.battleEffectActsNumber; ++index) {
                if(this.battleEffectActs[index].visible && !this.battleEffectActs[index].heroSide && this.battleEffectActs[index].kind == 4 && this.battleEffectActs[index].index == actor) {
                    return index;
                }
            }

            return -1;
        } catch(Exception exception) {
            ResourceLoader.log("enemykilld" + exception);
        }
        return -1;
    }

    // 扣除技能消耗
    private void paySkillCost() {
        int mode;
        if((mode = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].mode) == 0) {
            int cost = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].totalCost;
            this.roleManager.setMp(this.roleIds[this.heroIndex], this.roleManager.getMp(this.roleIds[this.heroIndex]) - cost);
            return;
        }

        if(mode == 1) {
            int cost = this.roleManager.learnedSkills[this.roleIds[this.heroIndex]][this.menuCursor + this.listOffset].totalCost;
            this.roleManager.setRage(this.roleIds[this.heroIndex], this.roleManager.getRage(this.roleIds[this.heroIndex]) - cost);
        }

    }

    /**
     * Zeroes the freeze, poison and confuse counters. atkPercent and armorBonus stay, and no icon
     * is hidden, unlike clearEnemyStatus.
     */
    private void clearHeroStatus(int actor) {
        this.heroActors[actor].freezeTurns = 0;
        this.heroActors[actor].poisonDamage = 0;
        this.heroActors[actor].poisonTurns = 0;
        this.heroActors[actor].confuseTurns = 0;
    }

    /**
     * Enemy round-end countdown, run when control returns to the heroes. It mirrors
     * endHeroAction's hero countdown: counters drop by one, cleared values hide the enemy's first
     * icon, and poison damage shrinks to two thirds.
     */
    private void tickEnemyStatus() {
        for(int index = 0; index < this.enemyCount; ++index) {
            if(this.enemyActors[index].atkPercentTurns > 0) {
                --this.enemyActors[index].atkPercentTurns;
                if(this.enemyActors[index].atkPercentTurns == 0) {
                    this.enemyActors[index].atkPercent = 0;
                    if(this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                    }
                }
            }

            if(this.enemyActors[index].armorBonusTurns > 0) {
                --this.enemyActors[index].armorBonusTurns;
                if(this.enemyActors[index].armorBonusTurns == 0) {
                    this.enemyActors[index].armorBonus = 0;
                    if(this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                    }
                }
            }

            if(this.enemyActors[index].freezeTurns > 0) {
                --this.enemyActors[index].freezeTurns;
                if(this.enemyActors[index].freezeTurns == 0 && this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                    this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                }
            }

            if(this.enemyActors[index].poisonTurns > 0) {
                --this.enemyActors[index].poisonTurns;
                this.enemyActors[index].poisonDamage = this.enemyActors[index].poisonDamage * 2 / 3;
                if(this.enemyActors[index].poisonTurns == 0) {
                    this.enemyActors[index].poisonDamage = 0;
                    if(this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                    }
                }
            }

            if(this.enemyActors[index].confuseTurns > 0) {
                --this.enemyActors[index].confuseTurns;
                if(this.enemyActors[index].confuseTurns == 0 && this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                    this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                }
            }
        }

    }

    /**
     * Clears an enemy's statuses and hides its first status icon; called before a new status and
     * on death.
     */
    private void clearEnemyStatus(int enemy) {
        this.enemyActors[enemy].freezeTurns = 0;
        this.enemyActors[enemy].poisonDamage = 0;
        this.enemyActors[enemy].poisonTurns = 0;
        this.enemyActors[enemy].confuseTurns = 0;
        if(this.findEnemyEffect(enemy) >= 0) {
            this.battleEffectActs[this.findEnemyEffect(enemy)].visible = false;
        }

    }

    /**
     * Adds the pending exp; each level gained carries the remainder over and fully restores the
     * two gauges. For example, 80 of 100 plus 50 pending gives one level and 30 left over, which
     * is stored through setExp.
     */
    private void gainExp(int actor) {
        // Each pass adds at most one level. The recursion reads getExpToLevel again after
        // setLevel, so a large gain climbs several levels, each one restoring life and the getMp
        // gauge.
        int level = this.roleManager.getLevel(this.roleIds[actor]);
        if(this.roleManager.getExp(this.roleIds[actor]) + this.heroActors[actor].pendingExp >= this.roleManager.getExpToLevel(this.roleIds[actor])) {
            this.heroActors[actor].pendingExp = this.heroActors[actor].pendingExp - (this.roleManager.getExpToLevel(this.roleIds[actor]) - this.roleManager.getExp(this.roleIds[actor]));
            ++level;
            this.roleManager.setLevel(this.roleIds[actor], level);
            this.roleManager.setHp(this.roleIds[actor], this.roleManager.getMaxHp(this.roleIds[actor]));
            this.roleManager.setMp(this.roleIds[actor], this.roleManager.getMaxMp(this.roleIds[actor]));
            this.roleManager.setExp(this.roleIds[actor], 0);
            this.gainExp(actor);
            return;
        }

        this.roleManager.setExp(this.roleIds[actor], this.roleManager.getExp(this.roleIds[actor]) + this.heroActors[actor].pendingExp);
    }

    /**
     * Steps backward from start to the nearest true flag, wrapping -1 to count - 1. With flags
     * {true, false, true} and start 1 it returns 0. It keeps recursing until it finds a flag, so
     * at least one of the first count flags must be true.
     */
    private int prevSelectable(boolean[] flags, int start, int count) {
        int index = start;
        if(start < 0) {
            index = count - 1;
        }

        if(!flags[index]) {
            --index;
            if(index < 0) {
                index = count - 1;
            }

            index = this.prevSelectable(flags, index, count);
        }

        return index;
    }

    /**
     * Steps forward from start to the nearest true flag, wrapping past count - 1 to 0. With flags
     * {false, true, false} and start 2 it moves to 0, then returns 1. It needs at least one true
     * flag among the first count.
     */
    public final int nextSelectable(boolean[] flags, int start, int count) {
        int index = start;
        if(start > count - 1) {
            index = 0;
        }

        if(!flags[index]) {
            ++index;
            if(index > count - 1) {
                index = 0;
            }

            index = this.nextSelectable(flags, index, count);
        }

        return index;
    }

    /**
     * How many of the first count flags are true: the most distinct targets a cast can take.
     */
    private int countSelectable(boolean[] flags, int count) {
        int found = 0;
        for(int index = 0; index < count; ++index) {
            if(flags[index]) {
                ++found;
            }
        }

        return found;
    }

    // 返回 1 = 闪避, 2 = 暴击, 0 = 普通
    private static int rollHit(int dodgeChance, int critChance) {
        if(ResourceLoader.rollChance(dodgeChance, 100)) {
            return 1;
        }
        if(ResourceLoader.rollChance(critChance, 100)) {
            return 2;
        }
        return 0;
    }

    /**
     * Subtracts but never goes below 0: 30 - 45 gives 0.
     */
    private static int subClamp(int base, int sub) {
        int result = 0;
        if(base - sub >= 0) {
            result = base - sub;
        }
        return result;
    }

    /**
     * Adds but never goes above the ceiling: 90 + 25 with ceiling 100 gives 100.
     */
    private static int clampAdd(int base, int add, int ceiling) {
        int result;
        if(base + add >= ceiling) {
            result = ceiling;
        } else {
            result = base + add;
        }
        return result;
    }

    /**
     * Starts a hero phase: a hero may act when alive and not frozen, so a frozen hero loses its
     * turn while freezeTurns counts down at round end.
     */
    public final void refreshHeroCanAct() {
        for(int index = 0; index < this.heroCanAct.length; ++index) {
            if(this.roleManager.getHp(this.roleIds[index]) > 0 && this.heroActors[index].freezeTurns <= 0) {
                this.heroCanAct[index] = true;
            } else {
                this.heroCanAct[index] = false;
            }
        }

    }

    /**
     * An enemy is a target, and still to act, while visible, meaning alive; a blocked one stays a
     * target, and the enemy turn passes it over.
     */
    public final void refreshEnemyCanAct() {
        for(int index = 0; index < this.enemyCanAct.length; ++index) {
            if(this.enemyActors[index].visible) {
                this.enemyCanAct[index] = true;
            } else {
                this.enemyCanAct[index] = false;
            }
        }

    }

    /**
     * Creates an effect actor owned by index. Kinds used here: 2 death, 3 skill effects on
     * enemies, 4 status icons that follow their owner, 5 one-shot hits and casts. posY is stored
     * as y + 1 for draw sorting. A hidden slot with the same action is replaced first; otherwise
     * the effect is appended and battleEffectActsNumber grows.
     */
    private void addEffect(int index, int kind, int action, int x, int y, boolean heroSide) {
        Actor effect;
        (effect = new Actor(this.battleEffectSprite, index, kind, x, y)).index = index;
        effect.kind = kind;
        effect.posX = x;
        effect.posY = y + 1;
        effect.heroSide = heroSide;
        effect.setAction(action);
        effect.visible = true;
        boolean reused = false;

        // 优先复用同一动作已结束的特效槽
        for(int slotIndex = 0; slotIndex < this.battleEffectActsNumber; ++slotIndex) {
            if(this.battleEffectActs[slotIndex].currentAction == action && !this.battleEffectActs[slotIndex].visible) {
                this.battleEffectActs[slotIndex] = effect;
                reused = true;
                break;
            }
        }

        if(!reused) {
            this.battleEffectActs[this.battleEffectActsNumber++] = effect;
        }

    }
}
