import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    private int state = 0;                  // 0=选择角色, 1=选择指令, 2=选择目标, 3=技能, 4=商店, 5=药品, 6=防御, 7=灭, 8=敌人回合, 9=战斗奖励, 10=失败, 11=胜利, 12=混乱角色自动行动
    public int acter_count = 0;             // 角色数量
    private int menuTabCount = 0;           // 敌人数量
    public int player_index = 0;            // 当前角色索引
    private int enemy_index = 0;            // 目标索引
    private int selectacter_index = 0;      // 菜单光标
    private int battleState = 0;            // 敌人回合状态
    private int deadEnemyIndex = 0;         // 当前行动的敌人
    private int multipleSelectCount = 0;    // 敌人普通攻击的目标
    private int hitStringIndex = 0;
    private int shopItemIndex = 0;          // 列表滚动偏移
    private int itemMenuState = 0;
    private int skillMenuState = 0;
    private int enemyAttackConter = 0;
    private int moveState = 0;
    private int atkerIndex = 0;
    private int defenseIndex = 0;
    private int purcheseCount = 0;
    private byte purchaseMessage = 0;
    private int[][] bondList = null;        // 战利品 {物品id, 数量}
    private int hitbox = 0;                 // 战利品条数
    private int upgradeCount = 0;           // 获得金钱
    private int scrollY = 0;
    private int tempIndex = 0;
    private int upgradeTempIndex = 0;       // 升级角色数
    private int[][] playerItemIndex = null; // 升级记录 {角色, 学习结果, 技能}
    private int hitNum = 0;                 // 技能数量
    private int selectCount;
    private int[] tempAI = null;            // 技能目标
    private boolean isDrawBar = false;
    private boolean isRedFlash = false;
    private boolean rectDraw = false;
    private int rectDrawTime = 0;
    private boolean rectDraw2 = false;
    private int rectDrawTime2 = 0;
    private int defeatTimer = 0;
    public boolean BattleEnding = false;
    private boolean canUseSkill = true;
    private RoleManager bColleNo = null;
    private GameCanvas bMID = null;
    private Enemy[] enemyData = null;
    private Actor[] battleAct = null;
    private Layer[] role_Act = null;
    private Actor[] enemy_Act = null;
    private Layer[] enemy_Sprites = null;
    private Actor[] battleEffectActs = new Actor[100];
    private int battleEffectActsNumber = 0;
    private Layer battleEffectSprite = null;
    private SkillTable skillTabData = null;
    private static final int[][] rolePos = {{180, 160}, {200, 200}, {180, 240}};
    private static final int[][] enemyE_Pos = {{60, 159}, {40, 189}, {20, 219}, {80, 174}, {60, 204}};
    private static final int[][] drugStackNumber = new int[][]{{0, 1, 3, 4, 5}, {6, 7, 8, 9, 10}, {11, 12, 13}};
    private int[][] fighterPoses = null;
    private int[][] enemyE_Poses = null;
    private int[][] e_IIndex = null;
    private int[] rolesID = null;
    public boolean[] isValiableAttacker = null;
    private boolean[] isValiableDefender = null;
    private boolean isBattleTurnBegin = false;
    private int[] rLW_Effect = null;
    private int[] e_LW_Effect = null;
    private Image[] biteImage;
    private Image[] uiImage;
    private boolean isUseDrug = false;
    private boolean isRunEnable = false;
    private int InitialRemoveCounter;
    private boolean isDebugMode = false;
    private int textRollTick = 0;

    BattleScene(GameCanvas gameCanvas, int[] numbers, int[][] e_IIndex, boolean isUseDrug, boolean isRunEnable, boolean isDebugMode) {
        this.bMID = gameCanvas;
        this.e_IIndex = e_IIndex;
        this.rolesID = numbers;
        this.isUseDrug = isUseDrug;
        this.isRunEnable = isRunEnable;
        this.isDebugMode = isDebugMode;
        this.defeatTimer = 0;
        this.BattleEnding = false;
    }

    public final void init(RoleManager player, int playerNumber, int enemyNumber) {
        this.acter_count = playerNumber;
        this.menuTabCount = enemyNumber;
        this.bColleNo = player;
        this.enemyData = new Enemy[enemyNumber];
        this.fighterPoses = new int[playerNumber][2];
        this.enemyE_Poses = new int[enemyNumber][2];
        this.isValiableAttacker = new boolean[playerNumber];
        this.isValiableDefender = new boolean[enemyNumber];
        this.rLW_Effect = new int[playerNumber];
        this.e_LW_Effect = new int[enemyNumber];
        this.isBattleTurnBegin = true;
        this.InitialRemoveCounter = 0;
        int i2;
        for(i2 = 0; i2 < this.rLW_Effect.length; ++i2) {
            this.rLW_Effect[i2] = 0;
        }

        for(i2 = 0; i2 < this.e_LW_Effect.length; ++i2) {
            this.e_LW_Effect[i2] = 0;
        }

        for(i2 = 0; i2 < this.enemyData.length; ++i2) {
            this.enemyData[i2] = new Enemy(this.e_IIndex[i2][0], this.e_IIndex[i2][1]);
        }

        // With two heroes, slots 0 and 2 are used, leaving the middle slot empty; a single hero
        // takes the middle slot.
        switch(playerNumber) {
        case 1:
            this.fighterPoses[0][0] = rolePos[1][0];
            this.fighterPoses[0][1] = rolePos[1][1];
            break;
        case 2:
            for(i2 = 0; i2 < this.fighterPoses.length; ++i2) {
                this.fighterPoses[i2][0] = rolePos[i2 << 1][0];
                this.fighterPoses[i2][1] = rolePos[i2 << 1][1];
            }
            break;
        case 3:
            for(i2 = 0; i2 < this.fighterPoses.length; ++i2) {
                this.fighterPoses[i2][0] = rolePos[i2][0];
                this.fighterPoses[i2][1] = rolePos[i2][1];
            }
        }

        // Enemy slots follow the same scheme; three or more enemies take slots in order, up to the
        // five positions in enemyE_Pos.
        if(enemyNumber == 1) {
            this.enemyE_Poses[0][0] = enemyE_Pos[1][0];
            this.enemyE_Poses[0][1] = enemyE_Pos[1][1];
        } else if(enemyNumber == 2) {
            for(i2 = 0; i2 < this.enemyE_Poses.length; ++i2) {
                this.enemyE_Poses[i2][0] = enemyE_Pos[i2 << 1][0];
                this.enemyE_Poses[i2][1] = enemyE_Pos[i2 << 1][1];
            }
        } else if(enemyNumber >= 3) {
            for(i2 = 0; i2 < this.enemyE_Poses.length; ++i2) {
                this.enemyE_Poses[i2][0] = enemyE_Pos[i2][0];
                this.enemyE_Poses[i2][1] = enemyE_Pos[i2][1];
            }
        }

    }

    public final void loadSprites() {
        this.role_Act = new Layer[this.acter_count];
        this.enemy_Sprites = new Layer[this.menuTabCount];
        this.battleAct = new Actor[this.acter_count];

        int r_Sta;
        for(r_Sta = 0; r_Sta < this.acter_count; ++r_Sta) {
            this.role_Act[r_Sta] = new Layer(role_SpritePath(this.rolesID[r_Sta])[0], role_SpritePath(this.rolesID[r_Sta])[1]);
            this.battleAct[r_Sta] = new Actor(this.role_Act[r_Sta], 0, this.fighterPoses[r_Sta][0], this.fighterPoses[r_Sta][1]);
            // Heroes already down at the start show frame 5 and cannot act; those at or below 30%
            // life show frame 4.
            if(this.bColleNo.getHp(this.rolesID[r_Sta]) <= 0) {
                this.battleAct[r_Sta].setAction(5);
                this.isValiableAttacker[r_Sta] = false;
            } else if(this.bColleNo.getHp(this.rolesID[r_Sta]) <= this.bColleNo.getMaxHp(this.rolesID[r_Sta]) * 3 / 10) {
                this.battleAct[r_Sta].setAction(4);
            }
        }

        this.enemy_Act = new Actor[this.menuTabCount];

        for(r_Sta = 0; r_Sta < this.menuTabCount; ++r_Sta) {
            this.enemy_Sprites[r_Sta] = new Layer(enemy_SpritePath(this.e_IIndex[r_Sta][0])[0], enemy_SpritePath(this.e_IIndex[r_Sta][0])[1]);
            this.enemy_Act[r_Sta] = new Actor(this.enemy_Sprites[r_Sta], 1, this.enemyE_Poses[r_Sta][0], this.enemyE_Poses[r_Sta][1]);
            // Enemy ids 16, 17 and 29 start on frame 6.
            if(this.e_IIndex[r_Sta][0] == 16 || this.e_IIndex[r_Sta][0] == 17 || this.e_IIndex[r_Sta][0] == 29) {
                this.enemy_Act[r_Sta].setAction(6);
            }
        }

        this.battleEffectSprite = new Layer("/battle/act/effect.sprite", "/battle/act/effect.png");

        // Effect slots are cleared so a new battle starts with an empty effect list.
        for(r_Sta = 0; r_Sta < this.battleEffectActs.length; ++r_Sta) {
            this.battleEffectActs[r_Sta] = null;
        }

        this.battleEffectActsNumber = 0;
    }

    public final void releaseSprites() {
        this.battleAct = null;
        this.role_Act = null;
        this.enemy_Act = null;
        this.enemy_Sprites = null;
    }

    private static String[] role_SpritePath(int role) {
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

    private static String[] enemy_SpritePath(int enemy) {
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

    public final void loadBattleImages(int number) {
        this.uiImage = null;
        this.uiImage = new Image[3];
        this.uiImage[0] = ResourceLoader.loadImage("/battle/k0.png");
        this.uiImage[1] = ResourceLoader.loadImage("/battle/k1.png");
        this.uiImage[2] = ResourceLoader.loadImage("/battle/k2.png");
        this.biteImage = null;
        this.biteImage = new Image[18];
        this.biteImage[0] = ResourceLoader.loadImage("/battle/b_bat/" + number + ".png");
        this.biteImage[1] = ResourceLoader.loadImage("/battle/top_back.png");
        this.biteImage[2] = ResourceLoader.loadImage("/battle/bottom_back.png");
        this.biteImage[3] = ResourceLoader.loadImage("/battle/a_zhishi.png");
        this.biteImage[4] = ResourceLoader.loadImage("/battle/c_zi.png");
        this.biteImage[5] = ResourceLoader.loadImage("/battle/cs_zi.png");
        this.biteImage[6] = ResourceLoader.loadImage("/battle/b_num.png");
        this.biteImage[7] = ResourceLoader.loadImage("/battle/c_back.png");
        this.biteImage[8] = ResourceLoader.loadImage("/battle/zi_mie.png");
        this.biteImage[9] = ResourceLoader.loadImage("/battle/mie_back.png");
        this.biteImage[10] = ResourceLoader.loadImage("/battle/hm_zi.png");
        this.biteImage[11] = ResourceLoader.loadImage("/battle/hm_cao.png");
        this.biteImage[12] = ResourceLoader.loadImage("/battle/z_nu.png");
        this.biteImage[13] = ResourceLoader.loadImage("/battle/nu_cao.png");
        this.biteImage[14] = ResourceLoader.loadImage("/battle/ahm_cao.png");
        this.biteImage[15] = ResourceLoader.loadImage("/battle/h_num.png");
        this.biteImage[16] = ResourceLoader.loadImage("/battle/sanb.png");
        this.biteImage[17] = ResourceLoader.loadImage("/battle/bo_num.png");
    }

    public final void freeImages() {
        this.uiImage = null;
        this.biteImage = null;
    }

    public final void paint(Graphics graphics) {
        try {
            int clipHeight;
            int Cliplen;
            ResourceLoader.resetClip(graphics);
            // Screen shake: for about 20 frames the background is drawn 5 pixels to the left on
            // every other frame.
            if(this.rectDraw) {
                ++this.rectDrawTime;
                if(this.rectDrawTime % 2 == 0) {
                    graphics.drawImage(this.biteImage[0], 0, 0, 0);
                } else {
                    graphics.drawImage(this.biteImage[0], -5, 0, 0);
                }

                if(this.rectDrawTime > 20) {
                    this.rectDrawTime = 0;
                    this.rectDraw = false;
                }
            } else {
                this.rectDrawTime = 0;
                graphics.drawImage(this.biteImage[0], 0, 0, 0);
            }

            // Flash: for about 10 frames the screen is filled black when isDrawBar is set or red
            // when isRedFlash is set, skipping every third frame so it flickers. When the flash
            // ends both flags are cleared.
            if(this.rectDraw2) {
                ++this.rectDrawTime2;
                if(this.rectDrawTime2 % 3 != 0) {
                    if(this.isDrawBar) {
                        graphics.setColor(0);
                    }

                    if(this.isRedFlash) {
                        graphics.setColor(16711680);
                    }

                    graphics.fillRect(0, 0, 240, 320);
                }

                if(this.rectDrawTime2 > 10) {
                    this.rectDrawTime2 = 0;
                    this.rectDraw2 = false;
                    this.isDrawBar = false;
                    this.isRedFlash = false;
                }
            } else {
                this.rectDrawTime2 = 0;
                if(this.isDrawBar) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }

                if(this.isRedFlash) {
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 240, 320);
                }
            }

            ResourceLoader.resetClip(graphics);
            clipHeight = this.acter_count + this.menuTabCount;
            if(this.battleEffectActs != null) {
                clipHeight += this.battleEffectActsNumber;
            }

            // Every hero, enemy and effect is gathered into one list and drawn in order of posY,
            // so actors lower on screen cover those above. clipWidth holds each entry's position
            // before sorting, which keeps heroes below acter_count and enemies in the following
            // range.
            Actor[] Clipx = new Actor[clipHeight];
            int[] clipWidth = new int[clipHeight];
            int[] clipY = new int[clipHeight];

            for(Cliplen = 0; Cliplen < clipHeight; ++Cliplen) {
                if(Cliplen < this.acter_count) {
                    Clipx[Cliplen] = this.battleAct[Cliplen];
                    // Heroes sort as if three pixels lower, so at an equal row a hero is drawn
                    // over an enemy.
                    clipY[Cliplen] = this.battleAct[Cliplen].posY + 3;
                    clipWidth[Cliplen] = Cliplen;
                } else if(Cliplen < this.acter_count + this.menuTabCount) {
                    Clipx[Cliplen] = this.enemy_Act[Cliplen - this.acter_count];
                    clipY[Cliplen] = this.enemy_Act[Cliplen - this.acter_count].posY;
                    clipWidth[Cliplen] = Cliplen;
                } else {
                    Clipx[Cliplen] = this.battleEffectActs[Cliplen - this.acter_count - this.menuTabCount];
                    clipY[Cliplen] = this.battleEffectActs[Cliplen - this.acter_count - this.menuTabCount].posY;
                    clipWidth[Cliplen] = Cliplen;
                }
            }

            // 按纵坐标排序，决定绘制顺序
            for(Cliplen = 0; Cliplen < clipHeight; ++Cliplen) {
                // Exchange sort on clipY that carries the original positions along in clipWidth.
                // Draw order is decided here, and the same indices are used below to put actors
                // back in their home slots.
                for(int clipIndex = Cliplen + 1; clipIndex < clipHeight; ++clipIndex) {
                    if(clipY[Cliplen] > clipY[clipIndex]) {
                        int tempY = clipY[Cliplen];
                        clipY[Cliplen] = clipY[clipIndex];
                        clipY[clipIndex] = tempY;
                        int tempIndex = clipWidth[Cliplen];
                        clipWidth[Cliplen] = clipWidth[clipIndex];
                        clipWidth[clipIndex] = tempIndex;
                    }
                }
            }

            for(Cliplen = 0; Cliplen < clipHeight; ++Cliplen) {
                if(Clipx[clipWidth[Cliplen]] != null) {
                    if(Clipx[clipWidth[Cliplen]].visible) {
                        Clipx[clipWidth[Cliplen]].draw(graphics, 0, 0);
                    }

                    if(Clipx[clipWidth[Cliplen]].active) {
                        Clipx[clipWidth[Cliplen]].floatTick += 2;
                        // hitStringIndex is one shared field, so every active floating number in a
                        // frame uses the style of the most recent hit: 0 damage, 1 dodge image, 2
                        // critical digits, 3 healing with a plus sign.
                        int hitType = this.hitStringIndex;
                        int value = Clipx[clipWidth[Cliplen]].value;
                        int textY = Clipx[clipWidth[Cliplen]].posY - 50 - Clipx[clipWidth[Cliplen]].floatTick;
                        ResourceLoader.resetClip(graphics);
                        int textX = Clipx[clipWidth[Cliplen]].posX - 20;
                        if(hitType == 0) {
                            ResourceLoader.drawNumber(graphics, "-" + value, this.biteImage[15], textX, textY);
                        } else if(hitType == 1) {
                            graphics.drawImage(this.biteImage[16], textX, textY, 0);
                        } else if(hitType == 2) {
                            ResourceLoader.drawNumber(graphics, "-" + value, this.biteImage[17], textX, textY);
                        } else if(hitType == 3) {
                            ResourceLoader.drawNumber(graphics, "+" + value, this.biteImage[15], textX, textY);
                        }

                        // After about ten frames, with floatTick rising by 2 per frame up to over
                        // 20, the floating number stops. An actor with no damage-over-time left is
                        // moved back to its home x, undoing the 5-pixel recoil. The index
                        // arithmetic relies on heroes filling the first acter_count entries and
                        // enemies the next ones.
                        if(Clipx[clipWidth[Cliplen]].floatTick > 20) {
                            Clipx[clipWidth[Cliplen]].floatTick = 0;
                            Clipx[clipWidth[Cliplen]].active = false;
                            if(Clipx[clipWidth[Cliplen]].effectTurns <= 0) {
                                if(Clipx[clipWidth[Cliplen]].kind == 0) {
                                    Clipx[clipWidth[Cliplen]].posX = this.fighterPoses[clipWidth[Cliplen]][0];
                                } else if(Clipx[clipWidth[Cliplen]].kind == 1) {
                                    Clipx[clipWidth[Cliplen]].posX = this.enemyE_Poses[clipWidth[Cliplen] - this.acter_count][0];
                                }
                            }
                        }
                    } else {
                        Clipx[clipWidth[Cliplen]].floatTick = 0;
                    }
                }
            }

            graphics.drawImage(this.biteImage[1], 0, 0, 0);
            graphics.drawImage(this.biteImage[2], 0, 320, 36);
            switch(this.state) {
                case 0:
                    ResourceLoader.resetClip(graphics);
                    graphics.drawImage(this.biteImage[3], this.fighterPoses[this.player_index][0], this.fighterPoses[this.player_index][1] - this.battleAct[this.player_index].animation.height(), 33);
                    this.drawHeroInfo(graphics, this.player_index);
                    break;
                case 1:
                    ResourceLoader.resetClip(graphics);
                    this.drawHeroInfo(graphics, this.player_index);
                    graphics.drawImage(this.biteImage[7], 120, 160, 3);
                    if(this.selectacter_index == 0) {
                        ResourceLoader.drawRegion(graphics, this.biteImage[5], 120, 160, 0, 0, this.biteImage[5].getWidth() / 5, this.biteImage[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.biteImage[4], 120, 160, 0, 0, this.biteImage[4].getWidth() / 5, this.biteImage[4].getHeight(), 3);
                    }

                    if(this.selectacter_index == 1) {
                        ResourceLoader.drawRegion(graphics, this.biteImage[5], 90, 160, this.biteImage[4].getWidth() / 5, 0, this.biteImage[5].getWidth() / 5, this.biteImage[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.biteImage[4], 90, 160, this.biteImage[5].getWidth() / 5, 0, this.biteImage[4].getWidth() / 5, this.biteImage[4].getHeight(), 3);
                    }

                    if(this.selectacter_index == 2) {
                        ResourceLoader.drawRegion(graphics, this.biteImage[5], 120, 130, this.biteImage[4].getWidth() / 5 * 2, 0, this.biteImage[5].getWidth() / 5, this.biteImage[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.biteImage[4], 120, 130, this.biteImage[5].getWidth() / 5 * 2, 0, this.biteImage[4].getWidth() / 5, this.biteImage[4].getHeight(), 3);
                    }

                    if(this.selectacter_index == 3) {
                        ResourceLoader.drawRegion(graphics, this.biteImage[5], 120, 190, this.biteImage[4].getWidth() / 5 * 4, 0, this.biteImage[5].getWidth() / 5, this.biteImage[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.biteImage[4], 120, 190, this.biteImage[5].getWidth() / 5 * 4, 0, this.biteImage[4].getWidth() / 5, this.biteImage[4].getHeight(), 3);
                    }

                    if(this.selectacter_index == 4) {
                        ResourceLoader.drawRegion(graphics, this.biteImage[5], 150, 160, this.biteImage[4].getWidth() / 5 * 3, 0, this.biteImage[5].getWidth() / 5, this.biteImage[5].getHeight(), 3);
                    } else {
                        ResourceLoader.drawRegion(graphics, this.biteImage[4], 150, 160, this.biteImage[5].getWidth() / 5 * 3, 0, this.biteImage[4].getWidth() / 5, this.biteImage[4].getHeight(), 3);
                    }

                    if(this.canUseSkill) {
                        if(this.selectacter_index == 5) {
                            graphics.drawImage(this.biteImage[9], 120, 100, 3);
                        }

                        graphics.drawImage(this.biteImage[8], 120, 100, 3);
                    }

                    if(this.selectacter_index == 6) {
                        ResourceLoader.drawFrame(graphics, this.uiImage, 9216436, 40, 143, 160, 35);
                        graphics.setColor(0);
                        graphics.drawString("当前战斗不能用灭", 120, 154, 17);
                    }
                    break;
                case 2:
                    ResourceLoader.resetClip(graphics);
                    if(this.selectacter_index == 0) {
                        graphics.drawImage(this.biteImage[3], this.enemyE_Poses[this.enemy_index][0], this.enemyE_Poses[this.enemy_index][1] - this.enemy_Act[this.enemy_index].animation.height(), 33);
                        this.drawEnemyInfo(graphics, this.enemy_index);
                    } else if(this.selectacter_index == 1) {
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
                    if(this.battleState != 0 && this.battleState != 1) {
                        this.drawAllHeroInfo(graphics);
                    } else {
                        this.drawEnemyInfo(graphics, this.deadEnemyIndex);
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
            ResourceLoader.log("画出错" + exception);
        }

    }

    private void drawHeroInfo(Graphics graphics, int player) {
        ResourceLoader.resetClip(graphics);
        Layer portraitLayer = new Layer(GameCanvas.getSpritePaths(this.rolesID[player])[0], GameCanvas.getSpritePaths(this.rolesID[player])[1]);
        Actor portrait;
        (portrait = new Actor(portraitLayer, 4, 0, 315)).setAction(7);
        portrait.draw(graphics, 0, 0);
        graphics.setColor(16777215);
        graphics.drawString(this.bColleNo.roleNames[this.rolesID[player]], 30, 8, 20);
        graphics.drawImage(this.biteImage[10], 93, 315, 36);
        ResourceLoader.drawNumber(graphics, this.bColleNo.getHp(this.rolesID[player]) + "/", this.biteImage[6], 128 + (this.biteImage[11].getWidth() >> 1), 300 - this.biteImage[11].getHeight() / 3 - 7, 24);
        ResourceLoader.drawNumber(graphics, this.bColleNo.getMaxHp(this.rolesID[player]) + "", this.biteImage[6], 128 + (this.biteImage[11].getWidth() >> 1), 300 - this.biteImage[11].getHeight() / 3 - 7, 20);
        ResourceLoader.drawRegion(graphics, this.biteImage[11], 128, 300, 0, this.biteImage[11].getHeight() / 3 * 2, this.biteImage[11].getWidth(), this.biteImage[11].getHeight() / 3, 36);
        // Bar widths are proportional: a full-width bar times current over maximum. The maximum
        // must not be 0.
        ResourceLoader.drawRegion(graphics, this.biteImage[11], 128, 300, 0, 0, this.biteImage[11].getWidth() * this.bColleNo.getHp(this.rolesID[player]) / this.bColleNo.getMaxHp(this.rolesID[player]), this.biteImage[11].getHeight() / 3, 36);
        ResourceLoader.drawNumber(graphics, this.bColleNo.getMp(this.rolesID[player]) + "/", this.biteImage[6], 128 + (this.biteImage[11].getWidth() >> 1), 320 - this.biteImage[11].getHeight() / 3 - 7, 24);
        ResourceLoader.drawNumber(graphics, this.bColleNo.getMaxMp(this.rolesID[player]) + "", this.biteImage[6], 128 + (this.biteImage[11].getWidth() >> 1), 320 - this.biteImage[11].getHeight() / 3 - 7, 20);
        ResourceLoader.drawRegion(graphics, this.biteImage[11], 128, 320, 0, this.biteImage[11].getHeight() / 3 * 2, this.biteImage[11].getWidth(), this.biteImage[11].getHeight() / 3, 36);
        ResourceLoader.drawRegion(graphics, this.biteImage[11], 128, 320, 0, this.biteImage[11].getHeight() / 3, this.biteImage[11].getWidth() * this.bColleNo.getMp(this.rolesID[player]) / this.bColleNo.getMaxMp(this.rolesID[player]), this.biteImage[11].getHeight() / 3, 36);
        ResourceLoader.drawNumber(graphics, this.bColleNo.getRage(this.rolesID[player]) + "", this.biteImage[6], 215, 304, 24);
        graphics.drawImage(this.biteImage[12], 190, 304, 36);
        ResourceLoader.drawRegion(graphics, this.biteImage[13], 220, 312, this.biteImage[13].getWidth() / 2, 0, this.biteImage[13].getWidth() / 2, this.biteImage[13].getHeight(), 36);
        // The rage gauge fills upward from the bottom: at 40, 40% of the image height is drawn
        // starting 60% down.
        ResourceLoader.drawRegion(graphics, this.biteImage[13], 220, 312, 0, this.biteImage[13].getHeight() - this.biteImage[13].getHeight() * this.bColleNo.getRage(this.rolesID[player]) / 100, this.biteImage[13].getWidth() / 2, this.biteImage[13].getHeight() * this.bColleNo.getRage(this.rolesID[player]) / 100, 36);
    }

    private void drawEnemyInfo(Graphics graphics, int enemy) {
        ResourceLoader.resetClip(graphics);
        graphics.setColor(16777215);
        if(this.isDebugMode) {
            graphics.drawString(this.enemyData[enemy].displayName, 10, 8, 20);
        } else {
            graphics.drawString(this.enemyData[enemy].displayName + " 等级" + this.enemyData[enemy].level, 10, 8, 20);
        }

        ResourceLoader.drawRegion(graphics, this.biteImage[10], 93, 293, 0, 0, this.biteImage[10].getWidth(), this.biteImage[10].getHeight() >> 1, 36);
        ResourceLoader.drawNumber(graphics, this.enemyData[enemy].hp + "/", this.biteImage[6], 128 + (this.biteImage[11].getWidth() >> 1), 300 - this.biteImage[11].getHeight() / 3 - 7, 24);
        ResourceLoader.drawNumber(graphics, this.enemyData[enemy].maxHp + "", this.biteImage[6], 128 + (this.biteImage[11].getWidth() >> 1), 300 - this.biteImage[11].getHeight() / 3 - 7, 20);
        ResourceLoader.drawRegion(graphics, this.biteImage[11], 128, 300, 0, this.biteImage[11].getHeight() / 3 * 2, this.biteImage[11].getWidth(), this.biteImage[11].getHeight() / 3, 36);
        ResourceLoader.drawRegion(graphics, this.biteImage[11], 128, 300, 0, 0, this.biteImage[11].getWidth() * this.enemyData[enemy].hp / this.enemyData[enemy].maxHp, this.biteImage[11].getHeight() / 3, 36);
    }

    private void drawAllHeroInfo(Graphics graphics) {
        ResourceLoader.resetClip(graphics);

        for(int index = 0; index < this.acter_count; ++index) {
            ResourceLoader.drawNumber(graphics, this.bColleNo.getHp(this.rolesID[index]) + "/", this.biteImage[6], 10 + index * 80 + (this.biteImage[14].getWidth() >> 1), 315 - this.biteImage[14].getHeight() - 7, 24);
            ResourceLoader.drawNumber(graphics, this.bColleNo.getMaxHp(this.rolesID[index]) + "", this.biteImage[6], 10 + index * 80 + (this.biteImage[14].getWidth() >> 1), 315 - this.biteImage[14].getHeight() - 7, 20);
            ResourceLoader.drawRegion(graphics, this.biteImage[14], 10 + index * 80, 315 - this.biteImage[14].getHeight() * 2 / 3, 0, this.biteImage[14].getHeight() * 2 / 3, this.biteImage[14].getWidth(), this.biteImage[14].getHeight() / 3, 36);
            ResourceLoader.drawRegion(graphics, this.biteImage[14], 10 + index * 80, 315 - this.biteImage[14].getHeight() * 2 / 3, 0, 0, this.biteImage[14].getWidth() * this.bColleNo.getHp(this.rolesID[index]) / this.bColleNo.getMaxHp(this.rolesID[index]), this.biteImage[14].getHeight() / 3, 36);
            ResourceLoader.drawNumber(graphics, this.bColleNo.getMp(this.rolesID[index]) + "/", this.biteImage[6], 10 + index * 80 + (this.biteImage[14].getWidth() >> 1), 315 - this.biteImage[14].getHeight() / 3 - 7, 24);
            ResourceLoader.drawNumber(graphics, this.bColleNo.getMaxMp(this.rolesID[index]) + "", this.biteImage[6], 10 + index * 80 + (this.biteImage[14].getWidth() >> 1), 315 - this.biteImage[14].getHeight() / 3 - 7, 20);
            ResourceLoader.drawRegion(graphics, this.biteImage[14], 10 + index * 80, 315, 0, this.biteImage[14].getHeight() * 2 / 3, this.biteImage[14].getWidth(), this.biteImage[14].getHeight() / 3, 36);
            ResourceLoader.drawRegion(graphics, this.biteImage[14], 10 + index * 80, 315, 0, this.biteImage[14].getHeight() / 3, this.biteImage[14].getWidth() * this.bColleNo.getMp(this.rolesID[index]) / this.bColleNo.getMaxMp(this.rolesID[index]), this.biteImage[14].getHeight() / 3, 36);
        }

    }

    private void drawReward(Graphics graphics) {
        switch(this.selectacter_index) {
            case 0:
                if(this.hitbox <= 2) {
                    ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 20, 160 - (10 + 10 * (this.hitbox + 1)), 200, 20 + 20 * (this.hitbox + 2));
                    ResourceLoader.drawOutlinedString(graphics, "战斗奖励", 120, 160 - (10 + 10 * (this.hitbox + 1)) + 5, 16777215, 0, 17);
                    graphics.setColor(0);
                    graphics.drawString("获得金钱:" + this.upgradeCount, 120, 160 - (10 + 10 * (this.hitbox + 1)) + 15 + 20, 17);
                    if(!this.isDebugMode) {
                        for(int index = 0; index < this.hitbox; ++index) {
                            if(this.bondList[index][0] != 50) {
                                Drug drug = new Drug(this.bondList[index][0], 0);
                                graphics.setColor(0);
                                graphics.drawString("获得物品:" + drug.displayName + "x" + this.bondList[index][1], 120, 160 - (10 + 10 * (this.hitbox + 1)) + 15 + 20 * (index + 2), 17);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString("获得物品:强化石头x" + this.bondList[index][1], 120, 160 - (10 + 10 * (this.hitbox + 1)) + 15 + 20 * (index + 2), 17);
                            }
                        }
                    }
                } else {
                    ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 20, 120, 200, 120);
                    ResourceLoader.drawOutlinedString(graphics, "战斗奖励", 120, 125, 16777215, 0, 17);

                    for(int index = 0; index < 3; ++index) {
                        if(this.scrollY == 0) {
                            graphics.setColor(0);
                            graphics.drawString("获得金钱:" + this.upgradeCount, 120, 155, 17);
                            if(!this.isDebugMode) {
                                if(this.bondList[0][0] != 50) {
                                    Drug drug = new Drug(this.bondList[0][0], 0);
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品:" + drug.displayName + "x" + this.bondList[0][1], 120, 175, 17);
                                } else {
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品:强化石头x" + this.bondList[0][1], 120, 175, 17);
                                }

                                if(this.bondList[1][0] != 50) {
                                    Drug drug = new Drug(this.bondList[1][0], 0);
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品:" + drug.displayName + "x" + this.bondList[1][1], 120, 195, 17);
                                } else {
                                    graphics.setColor(0);
                                    graphics.drawString("获得物品:强化石头x" + this.bondList[1][1], 120, 195, 17);
                                }
                            }
                        } else if(!this.isDebugMode) {
                            if(this.bondList[index + this.scrollY - 1][0] != 50) {
                                Drug drug = new Drug(this.bondList[index + this.scrollY - 1][0], 0);
                                graphics.setColor(0);
                                graphics.drawString("获得物品:" + drug.displayName + "x" + this.bondList[index + this.scrollY - 1][1], 120, 135 + 20 * (index + 2 - 1), 17);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString("获得物品:强化石头x" + this.bondList[index + this.scrollY - 1][1], 120, 135 + 20 * (index + 2 - 1), 17);
                            }
                        }
                    }
                }
                break;
            case 1:
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 20, 160 - (10 + 10 * (this.acter_count + 1)), 200, 20 + 20 * (this.acter_count + 2));
                ResourceLoader.drawOutlinedString(graphics, "战斗获得经验", 120, 160 - (10 + 10 * (this.acter_count + 1)) + 5, 16777215, 0, 17);

                for(int i2 = 0; i2 < this.acter_count; ++i2) {
                    graphics.setColor(0);
                    graphics.drawString(this.bColleNo.roleNames[this.rolesID[i2]] + "获得:" + this.battleAct[i2].expGain, 120, 160 - (10 + 10 * (this.acter_count + 1)) + 15 + 20 * (i2 + 1), 17);
                }
                break;
            case 2:
                int lineCount = 0;
                if(this.playerItemIndex[this.tempIndex][1] != -1) {
                    ++lineCount;
                }

                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 20, 160 - (10 + 10 * (lineCount + 1)), 200, 20 + 20 * (lineCount + 2));
                ResourceLoader.drawOutlinedString(graphics, this.bColleNo.roleNames[this.rolesID[this.playerItemIndex[this.tempIndex][0]]] + "升级", 120, 160 - (10 + 10 * (lineCount + 1)) + 5, 16777215, 0, 17);
                graphics.setColor(0);
                graphics.drawString(this.battleAct[this.playerItemIndex[this.tempIndex][0]].level + "级->" + this.bColleNo.getLevel(this.rolesID[this.playerItemIndex[this.tempIndex][0]]) + "级", 120, 160 - (10 + 10 * (lineCount + 1)) + 15 + 20, 17);
                if(this.playerItemIndex[this.tempIndex][1] == 0) {
                    SkillInfo skill = new SkillInfo(RoleManager.skillIds[this.rolesID[this.playerItemIndex[this.tempIndex][0]]][this.playerItemIndex[this.tempIndex][2]], this.bColleNo.skillLevels[this.rolesID[this.playerItemIndex[this.tempIndex][0]]][this.playerItemIndex[this.tempIndex][2]]);
                    graphics.setColor(0);
                    graphics.drawString("习得" + skill.displayName, 120, 160 - (10 + 10 * (lineCount + 1)) + 15 + 40, 17);
                } else if(this.playerItemIndex[this.tempIndex][1] == 1) {
                    SkillInfo skill = new SkillInfo(RoleManager.skillIds[this.rolesID[this.playerItemIndex[this.tempIndex][0]]][this.playerItemIndex[this.tempIndex][2]], this.bColleNo.skillLevels[this.rolesID[this.playerItemIndex[this.tempIndex][0]]][this.playerItemIndex[this.tempIndex][2]]);
                    graphics.setColor(0);
                    graphics.drawString(skill.displayName + "等级提升", 120, 160 - (10 + 10 * (lineCount + 1)) + 15 + 40, 17);
                }
        }

    }

    private void drawShop(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString("战斗商店", 30, 8, 20);
        switch(this.itemMenuState) {
            case 0:
                ResourceLoader.resetClip(graphics);
                graphics.setColor(3176074);
                graphics.fillRect(40, 100, 160, 123);

                for(int index = 0; index < 3; ++index) {
                    graphics.setColor(6669003);
                    graphics.drawString(this.skillTabData.items[index + this.shopItemIndex].displayName, 120, 110 + index * 30, 17);
                }

                graphics.setColor(9038303);
                graphics.fillRect(40, 110 + 30 * this.selectacter_index - 3, 160, 25);
                graphics.setColor(0);
                graphics.drawString(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].displayName, 120, 110 + 30 * this.selectacter_index, 17);
                graphics.setColor(1192013);
                graphics.fillRect(40, 197, 160, 25);
                graphics.setColor(6011091);
                graphics.drawString(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].price + " 两", 120, 200, 17);

                // 说明文字过长时横向滚动
                if(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].effectText.length() * 23 > 240) {
                    ++this.textRollTick;
                    if(this.textRollTick > this.skillTabData.items[this.selectacter_index + this.shopItemIndex].effectText.length() * 23 - 240 + 20) {
                        this.textRollTick = -240;
                    }

                    graphics.setColor(16777215);
                    graphics.drawString(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].effectText, 20 - this.textRollTick, 290, 20);
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].effectText, 120, 290, 17);
                }

                ResourceLoader.drawFrame(graphics, this.uiImage, 40, 100, 160, 123);
                break;
            case 1:
                ResourceLoader.resetClip(graphics);
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 85, 160, 155);
                graphics.setColor(10092543);
                graphics.drawString(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].displayName, 120, 95, 17);
                graphics.setColor(9038303);
                graphics.fillRect(40, 122, 160, 25);
                graphics.setColor(1192013);
                graphics.drawString(this.purcheseCount + "个", 120, 125, 17);
                graphics.setColor(10092543);
                graphics.drawString("总价：" + this.skillTabData.items[this.selectacter_index + this.shopItemIndex].price * this.purcheseCount + "两", 120, 155, 17);
                graphics.setColor(10092543);
                graphics.drawString("金钱：" + this.bColleNo.gold + "两", 120, 185, 17);
                graphics.drawString("确定", 45, 215, 20);
                graphics.drawString("取消", 195, 215, 24);
                graphics.setColor(16777215);
                graphics.drawString(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].effectText, 120, 290, 17);
                break;
            case 2:
                ResourceLoader.resetClip(graphics);
                ResourceLoader.drawFrame(graphics, this.uiImage, 3176074, 40, 145, 160, 35);
                graphics.setColor(0);
                if(this.purchaseMessage == 0) {
                    graphics.drawString("购买成功", 120, 150, 17);
                } else if(this.purchaseMessage == 1) {
                    graphics.drawString("金钱不够", 120, 150, 17);
                } else if(this.purchaseMessage == 2) {
                    graphics.drawString("超过最大携带数量", 120, 150, 17);
                }
        }

    }

    private void drawItemMenu(Graphics graphics) {
        ResourceLoader.resetClip(graphics);
        switch(this.itemMenuState) {
            case 0:
                graphics.setColor(16777215);
                graphics.drawString("使用药品", 30, 8, 20);
                ResourceLoader.resetClip(graphics);
                graphics.setColor(3176074);
                graphics.fillRect(40, 100, 160, 123);
                if(this.bColleNo.inventory.drugItems != null) {
                    int index;
                    if(this.bColleNo.inventory.drugItems.length <= 3) {
                        for(index = 0; index < this.bColleNo.inventory.drugItems.length; ++index) {
                            graphics.setColor(6669003);
                            graphics.drawString(this.bColleNo.inventory.drugItems[index].displayName, 120, 110 + index * 30, 17);
                        }

                        graphics.setColor(9038303);
                        graphics.fillRect(40, 110 + 30 * this.selectacter_index - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].displayName, 120, 110 + 30 * this.selectacter_index, 17);
                        graphics.setColor(1192013);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(6011091);
                        graphics.drawString(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].count + "个", 120, 195, 17);
                        if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectText.length() * 23 > 240) {
                            ++this.textRollTick;
                            if(this.textRollTick > this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectText.length() * 23 - 240 + 20) {
                                this.textRollTick = -240;
                            }

                            graphics.setColor(16777215);
                            graphics.drawString(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectText, 20 - this.textRollTick, 290, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectText, 120, 290, 17);
                        }
                    } else {
                        for(index = 0; index < 3; ++index) {
                            graphics.setColor(6669003);
                            graphics.drawString(this.bColleNo.inventory.drugItems[index + this.shopItemIndex].displayName, 120, 110 + index * 30, 17);
                        }

                        graphics.setColor(9038303);
                        graphics.fillRect(40, 110 + 30 * this.selectacter_index - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].displayName, 120, 110 + 30 * this.selectacter_index, 17);
                        graphics.setColor(1192013);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(6011091);
                        graphics.drawString(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].count + "个", 120, 195, 17);
                        if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectText.length() * 23 > 240) {
                            ++this.textRollTick;
                            if(this.textRollTick > this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectText.length() * 23 - 240 + 20) {
                                this.textRollTick = -240;
                            }

                            graphics.setColor(16777215);
                            graphics.drawString(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectText, 20 - this.textRollTick, 290, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectText, 120, 290, 17);
                        }
                    }
                }

                ResourceLoader.drawFrame(graphics, this.uiImage, 40, 100, 160, 123);
                break;
            case 1:
                if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].target == 0) {
                    graphics.drawImage(this.biteImage[3], this.fighterPoses[this.enemy_index][0], this.fighterPoses[this.enemy_index][1] - this.battleAct[this.enemy_index].animation.height(), 33);
                    this.drawHeroInfo(graphics, this.enemy_index);
                } else {
                    for(int index = 0; index < this.acter_count; ++index) {
                        graphics.drawImage(this.biteImage[3], this.fighterPoses[index][0], this.fighterPoses[index][1] - this.battleAct[index].animation.height(), 33);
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

    private void drawSkillMenu(Graphics graphics) {
        ResourceLoader.resetClip(graphics);
        switch(this.itemMenuState) {
            case 0:
                graphics.setColor(16777215);
                graphics.drawString("使用技能", 30, 8, 20);
                ResourceLoader.resetClip(graphics);
                graphics.setColor(3176074);
                graphics.fillRect(40, 100, 160, 123);
                this.hitNum = this.bColleNo.learnedSkills[this.rolesID[this.player_index]].length;
                if(this.hitNum != 0) {
                    int index;
                    if(this.hitNum <= 3) {
                        for(index = 0; index < this.hitNum; ++index) {
                            graphics.setColor(6669003);
                            graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][index].displayName, 120, 110 + index * 30, 17);
                        }

                        graphics.setColor(9038303);
                        graphics.fillRect(40, 110 + 30 * this.selectacter_index - 3, 160, 25);
                        graphics.setColor(0);
                        graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].displayName, 120, 110 + 30 * this.selectacter_index, 17);
                        graphics.setColor(1192013);
                        graphics.fillRect(40, 197, 160, 25);
                        graphics.setColor(6011091);
                        graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].summary, 120, 200, 17);
                        if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].costText.length() * 23 > 240) {
                            ++this.textRollTick;
                            if(this.textRollTick > this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].costText.length() * 23 - 240 + 20) {
                                this.textRollTick = -240;
                            }

                            graphics.setColor(16777215);
                            graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].costText, 20 - this.textRollTick, 290, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].costText, 120, 290, 17);
                        }
                    } else {
                        for(index = 0; index < 3; ++index) {
                            graphics.setColor(6669003);
                            graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][index + this.shopItemIndex].displayName, 120, 110 + index * 30, 17);
                        }

                        graphics.setColor(9038303);
                        graphics.fillRect(40, 110 + 30 * this.selectacter_index - 3, 160, 25);
                        graphics.setColor(0);
                        graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].displayName, 120, 110 + 30 * this.selectacter_index, 17);
                        graphics.setColor(1192013);
                        graphics.fillRect(40, 197, 160, 25);
                        graphics.setColor(6011091);
                        graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].summary, 120, 200, 17);
                        if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].costText.length() * 23 > 240) {
                            ++this.textRollTick;
                            if(this.textRollTick > this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].costText.length() * 23 - 240 + 20) {
                                this.textRollTick = -240;
                            }

                            graphics.setColor(16777215);
                            graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].costText, 20 - this.textRollTick, 290, 20);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].costText, 120, 290, 17);
                        }
                    }
                }

                ResourceLoader.drawFrame(graphics, this.uiImage, 40, 100, 160, 123);
                break;
            // Marks every chosen enemy and shows the first one's details.
            case 1:
                if(this.skillMenuState == 0) {
                    for(int index = 0; index < this.selectCount; ++index) {
                        graphics.drawImage(this.biteImage[3], this.enemyE_Poses[this.tempAI[index]][0], this.enemyE_Poses[this.tempAI[index]][1] - this.enemy_Act[this.tempAI[index]].animation.height(), 33);
                    }
                }

                this.drawEnemyInfo(graphics, this.tempAI[0]);
                break;
            case 2:
                if(this.skillMenuState == 0) {
                    for(int index = 0; index < this.selectCount; ++index) {
                        graphics.drawImage(this.biteImage[3], this.fighterPoses[this.tempAI[index]][0], this.fighterPoses[this.tempAI[index]][1] - this.battleAct[this.tempAI[index]].animation.height(), 33);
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

    public final void update() {
        try {
            int index;
            for(index = 0; index < this.acter_count; ++index) {
                this.battleAct[index].update();
            }

            for(index = 0; index < this.menuTabCount; ++index) {
                this.enemy_Act[index].update();
            }

            // 有死亡动画在播放时暂停逻辑
            boolean deathPlaying = false;
            if(this.battleEffectActs != null) {
                for(index = 0; index < this.battleEffectActsNumber; ++index) {
                    if(this.battleEffectActs[index].visible) {
                        // Status effects (kind 4) follow the hero or enemy they sit on, so they
                        // stay attached through attack moves and recoil.
                        if(this.battleEffectActs[index].kind == 4 && this.battleEffectActs[index].heroSide) {
                            this.battleEffectActs[index].posX = this.battleAct[this.battleEffectActs[index].index].posX;
                            this.battleEffectActs[index].posY = this.battleAct[this.battleEffectActs[index].index].posY;
                        } else if(this.battleEffectActs[index].kind == 4 && !this.battleEffectActs[index].heroSide) {
                            this.battleEffectActs[index].posX = this.enemy_Act[this.battleEffectActs[index].index].posX;
                            this.battleEffectActs[index].posY = this.enemy_Act[this.battleEffectActs[index].index].posY;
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

            if(deathPlaying) {
                return;
            }

            // The value read by getHp acts as a hero's remaining life throughout this class.
            // At 0 a hero is down (frame 5); at or below 30% of getMaxHp the hero shows the
            // low-life frame 4.
            boolean allAttackerDead = true;
            for(index = 0; index < this.battleAct.length; ++index) {
                if(this.bColleNo.getHp(this.rolesID[index]) > 0) {
                    allAttackerDead = false;
                }
            }

            // When every hero is down, a trial battle fully restores the party once and goes on
            // with the random-action phase (state 12). Otherwise the battle either hands off to
            // GameCanvas state 31 or, when GameCanvas.battleWon is set, shows defeat (state 10).
            // isTrial is cleared, so the restore happens only once.
            if(allAttackerDead) {
                if(!GameCanvas.battleWon) {
                    if(GameCanvas.isTrial) {
                        for(index = 0; index < this.bMID.engine.teamMembers.length; ++index) {
                            this.bMID.engine.setHp(this.bMID.engine.teamMembers[index], this.bMID.engine.getMaxHp(this.bMID.engine.teamMembers[index]));
                            this.bMID.engine.setMp(this.bMID.engine.teamMembers[index], this.bMID.engine.getMaxMp(this.bMID.engine.teamMembers[index]));
                            // Full restore also sets the rage value, read through getRage, to
                            // its cap of 100.
                            this.bMID.engine.setRage(this.bMID.engine.teamMembers[index], 100);
                        }

                        for(index = 0; index < this.acter_count; ++index) {
                            this.battleAct[index].setAction(0);
                            this.roleRemoveTurn(index);
                        }

                        this.isBattleTurnBegin = true;
                        this.selectacter_index = 0;
                        this.tickEnemyStatus();
                        this.refreshEnemyCanAct();

                        for(index = 0; index < this.isValiableAttacker.length; ++index) {
                            this.isValiableAttacker[index] = true;
                        }

                        for(index = 0; index < this.battleEffectActsNumber; ++index) {
                            if(this.battleEffectActs[index].heroSide) {
                                this.battleEffectActs[index].visible = false;
                            }
                        }

                        this.player_index = 0;
                        this.player_index = this.nextSelectable(this.isValiableAttacker, 0, this.acter_count);
                        this.enemyAttackConter = 0;
                        this.state = 12;
                        GameCanvas.isTrial = false;
                    } else {
                        GameCanvas.boxState = 11;
                        this.bMID.setState(31);
                    }
                } else {
                    this.state = 10;
                }
            }

            // GameCanvas.debugMode forces the "灭" sequence (state 7), which kills every enemy, and
            // the flag is cleared so this happens only once.
            if(GameCanvas.debugMode) {
                this.state = 7;
                this.selectacter_index = 0;
                GameCanvas.debugMode = false;
            }

            int other;
            switch(this.state) {
                case 0:
                    if(GameCanvas.dirDown) {
                        GameCanvas.clearKeys();
                        --this.player_index;
                        this.player_index = this.prevSelectable(this.isValiableAttacker, this.player_index, this.acter_count);
                    }

                    if(GameCanvas.dirLeft) {
                        GameCanvas.clearKeys();
                        ++this.player_index;
                        this.player_index = this.nextSelectable(this.isValiableAttacker, this.player_index, this.acter_count);
                    }

                    if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                        GameCanvas.clearKeys();
                        this.state = 1;
                        this.selectacter_index = 0;
                    }
                    break;
                case 1:
                    if(GameCanvas.altHeld) {
                        GameCanvas.clearKeys();
                        this.player_index = 0;
                        this.player_index = this.nextSelectable(this.isValiableAttacker, this.player_index, this.acter_count);
                        this.state = 0;
                    }

                    if(this.selectacter_index == 0) {
                        if(GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 2;
                        }

                        if(GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 3;
                        }

                        if(GameCanvas.battleActive) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 1;
                        }

                        if(GameCanvas.exitRequested) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 4;
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            this.state = 2;
                            this.selectacter_index = 0;
                            this.enemy_index = 0;
                            this.enemy_index = this.nextSelectable(this.isValiableDefender, this.enemy_index, this.menuTabCount);
                        }
                    } else if(this.selectacter_index == 1) {
                        if(GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 2;
                        }

                        if(GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 3;
                        }

                        if(GameCanvas.battleActive) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 4;
                        }

                        if(GameCanvas.exitRequested) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 0;
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            this.state = 3;
                            this.textRollTick = 0;
                            this.selectacter_index = 0;
                            this.shopItemIndex = 0;
                            this.itemMenuState = 0;
                        }
                    } else if(this.selectacter_index == 2) {
                        if(this.canUseSkill && GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 5;
                        }

                        if(GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 0;
                        }

                        if(GameCanvas.battleActive) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 1;
                        }

                        if(GameCanvas.exitRequested) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 4;
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            this.skillTabData = new SkillTable(11, 6);
                            this.state = 4;
                            this.textRollTick = 0;
                            this.selectacter_index = 0;
                            this.shopItemIndex = 0;
                            this.itemMenuState = 0;
                        }
                    } else if(this.selectacter_index == 3) {
                        if(GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 0;
                        }

                        if(this.canUseSkill && GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 5;
                        }

                        if(GameCanvas.battleActive) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 1;
                        }

                        if(GameCanvas.exitRequested) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 4;
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            this.state = 5;
                            this.textRollTick = 0;
                            this.selectacter_index = 0;
                            this.shopItemIndex = 0;
                            this.itemMenuState = 0;
                        }
                    } else if(this.selectacter_index == 4) {
                        if(GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 2;
                        }

                        if(GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 3;
                        }

                        if(GameCanvas.battleActive) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 0;
                        }

                        if(GameCanvas.exitRequested) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 1;
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            this.useItemCostOnly();
                        }
                    } else if(this.selectacter_index == 5) {
                        if(GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 3;
                        }

                        if(GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 2;
                        }

                        if(GameCanvas.battleActive) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 1;
                        }

                        if(GameCanvas.exitRequested) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 4;
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            if(!this.isRunEnable) {
                                this.selectacter_index = 6;
                            } else if(!GameCanvas.debugMode) {
                                GameCanvas.boxState = 10;
                                this.bMID.setState(31);
                            }
                        }
                    } else if(this.selectacter_index == 6 && (GameCanvas.archiveCancelled || GameCanvas.actionKey)) {
                        GameCanvas.clearKeys();
                        this.selectacter_index = 5;
                    }
                    break;
                case 2:
                    if(this.selectacter_index == 0) {
                        if(GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                            --this.enemy_index;
                            this.enemy_index = this.prevSelectable(this.isValiableDefender, this.enemy_index, this.menuTabCount);
                        }

                        if(GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                            ++this.enemy_index;
                            this.enemy_index = this.nextSelectable(this.isValiableDefender, this.enemy_index, this.menuTabCount);
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 1;
                            this.moveState = 0;
                            this.battleAct[this.player_index].setAction(1);
                        }

                        if(GameCanvas.altHeld) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 0;
                            this.moveState = 0;
                            this.state = 1;
                            return;
                        }
                    } else if(this.selectacter_index == 1) {
                        this.heroAttackEnemy(this.player_index, this.enemy_index);
                    }
                    break;
                case 3:
                    switch(this.itemMenuState) {
                        case 0:
                            if(GameCanvas.dirDown) {
                                GameCanvas.clearKeys();
                                --this.selectacter_index;
                                if(this.selectacter_index < 0) {
                                    if(this.shopItemIndex > 0) {
                                        --this.shopItemIndex;
                                    }

                                    this.selectacter_index = 0;
                                }

                                this.textRollTick = 0;
                            }

                            if(GameCanvas.dirLeft) {
                                GameCanvas.clearKeys();
                                ++this.selectacter_index;
                                if(this.hitNum > 2) {
                                    if(this.selectacter_index > 2) {
                                        if(this.selectacter_index + this.shopItemIndex < this.hitNum) {
                                            ++this.shopItemIndex;
                                            this.selectacter_index = 2;
                                        } else {
                                            this.selectacter_index = 2;
                                        }
                                    }
                                } else if(this.selectacter_index > this.hitNum - 1) {
                                    this.selectacter_index = this.hitNum - 1;
                                }

                                this.textRollTick = 0;
                            }

                            if(GameCanvas.battleActive) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.exitRequested) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                                GameCanvas.clearKeys();
                                // Skill mode 0 costs the value read by getMp and mode 1 costs
                                // the rage value read by getRage. The cost is only checked
                                // here; useSkill subtracts it once the target is confirmed. kind 0
                                // aims at enemies (itemMenuState 1), anything else at heroes
                                // (itemMenuState 2).
                                this.selectCount = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].bodyType;
                                int mode;
                                if((mode = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].mode) == 0) {
                                    int cost = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].totalCost;
                                    if(this.bColleNo.getMp(this.rolesID[this.player_index]) >= cost) {
                                        if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].kind == 0) {
                                            this.itemMenuState = 1;
                                            this.tempAI = null;
                                            int living = this.countSelectable(this.isValiableDefender, this.menuTabCount);
                                            if(this.selectCount > living) {
                                                this.selectCount = living;
                                            }

                                            this.tempAI = new int[this.selectCount];

                                            // Chooses selectCount different living enemies for the
                                            // initial targets: each slot starts at its own index,
                                            // moves to the next selectable enemy, and skips past
                                            // any enemy an earlier slot already holds. selectCount
                                            // is first capped to the number of living enemies.
                                            for(index = 0; index < this.tempAI.length; ++index) {
                                                this.tempAI[index] = index;
                                                this.tempAI[index] = this.nextSelectable(this.isValiableDefender, this.tempAI[index], this.menuTabCount);

                                                for(other = 0; other < index; ++other) {
                                                    if(this.tempAI[index] == this.tempAI[other]) {
                                                        this.tempAI[index]++;
                                                        this.tempAI[index] = this.nextSelectable(this.isValiableDefender, this.tempAI[index], this.menuTabCount);
                                                    }
                                                }
                                            }
                                        } else {
                                            this.itemMenuState = 2;
                                            this.tempAI = null;
                                            // Skills aimed at heroes are capped at the party size,
                                            // and their targets start as heroes 0 to selectCount-1
                                            // regardless of whether those heroes are down.
                                            if(this.selectCount > this.acter_count) {
                                                this.selectCount = this.acter_count;
                                            }

                                            this.tempAI = new int[this.selectCount];

                                            for(index = 0; index < this.tempAI.length; ++index) {
                                                this.tempAI[index] = index;
                                            }
                                        }

                                        this.skillMenuState = 0;
                                    } else {
                                        this.itemMenuState = 3;
                                        this.skillMenuState = 0;
                                    }
                                } else if(mode == 1) {
                                    int cost = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].totalCost;
                                    if(this.bColleNo.getRage(this.rolesID[this.player_index]) >= cost) {
                                        if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].kind == 0) {
                                            this.itemMenuState = 1;
                                            this.tempAI = null;
                                            int living = this.countSelectable(this.isValiableDefender, this.menuTabCount);
                                            if(this.selectCount > living) {
                                                this.selectCount = living;
                                            }

                                            this.tempAI = new int[this.selectCount];

                                            for(index = 0; index < this.tempAI.length; ++index) {
                                                this.tempAI[index] = index;
                                                this.tempAI[index] = this.nextSelectable(this.isValiableDefender, this.tempAI[index], this.menuTabCount);

                                                for(other = 0; other < index; ++other) {
                                                    if(this.tempAI[index] == this.tempAI[other]) {
                                                        this.tempAI[index]++;
                                                        this.tempAI[index] = this.nextSelectable(this.isValiableDefender, this.tempAI[index], this.menuTabCount);
                                                    }
                                                }
                                            }
                                        } else {
                                            this.itemMenuState = 2;
                                            this.tempAI = null;
                                            // In rage mode the hero-side target count is capped at
                                            // 3, the largest possible party.
                                            if(this.selectCount > 3) {
                                                this.selectCount = 3;
                                            }

                                            this.tempAI = new int[this.selectCount];

                                            for(index = 0; index < this.tempAI.length; ++index) {
                                                this.tempAI[index] = index;
                                            }
                                        }
                                    } else {
                                        this.itemMenuState = 4;
                                    }

                                    this.skillMenuState = 0;
                                }
                            }

                            if(GameCanvas.altHeld) {
                                GameCanvas.clearKeys();
                                this.itemMenuState = 0;
                                this.selectacter_index = 0;
                                this.shopItemIndex = 0;
                                this.skillMenuState = 0;
                                this.state = 1;
                                this.selectacter_index = 0;
                                return;
                            }
                            break;
                        case 1:
                            switch(this.skillMenuState) {
                                case 0:
                                    if(GameCanvas.dirDown) {
                                        GameCanvas.clearKeys();

                                        // Moving the cursor shifts every target together by one
                                        // selectable enemy, keeping them distinct, so a
                                        // multi-target skill cycles as a group.
                                        for(index = 0; index < this.tempAI.length; ++index) {
                                            --this.tempAI[index];
                                            this.tempAI[index] = this.prevSelectable(this.isValiableDefender, this.tempAI[index], this.menuTabCount);

                                            for(other = 0; other < index; ++other) {
                                                if(this.tempAI[index] == this.tempAI[other]) {
                                                    --this.tempAI[index];
                                                    this.tempAI[index] = this.prevSelectable(this.isValiableDefender, this.tempAI[index], this.menuTabCount);
                                                }
                                            }
                                        }
                                    }

                                    if(GameCanvas.dirLeft) {
                                        GameCanvas.clearKeys();

                                        for(index = 0; index < this.tempAI.length; ++index) {
                                            ++this.tempAI[index];
                                            this.tempAI[index] = this.nextSelectable(this.isValiableDefender, this.tempAI[index], this.menuTabCount);

                                            for(other = 0; other < index; ++other) {
                                                if(this.tempAI[index] == this.tempAI[other]) {
                                                    ++this.tempAI[index];
                                                    this.tempAI[index] = this.nextSelectable(this.isValiableDefender, this.tempAI[index], this.menuTabCount);
                                                }
                                            }
                                        }
                                    }

                                    if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                                        GameCanvas.clearKeys();
                                        this.useSkill();
                                        this.battleAct[this.player_index].setAction(2);
                                        this.addEffect(this.player_index, 5, 28, this.battleAct[this.player_index].posX, this.battleAct[this.player_index].posY, true);
                                        this.skillMenuState = 1;
                                    }

                                    if(GameCanvas.altHeld) {
                                        GameCanvas.clearKeys();
                                        this.itemMenuState = 0;
                                        this.skillMenuState = 0;
                                        this.enemy_index = 0;
                                    }
                                    break;
                                case 1:
                                    if(this.battleAct[this.player_index].isDone()) {
                                        if(this.bColleNo.getHp(this.rolesID[this.player_index]) <= 0) {
                                            this.battleAct[this.player_index].setAction(5);
                                            this.isValiableAttacker[this.player_index] = false;
                                        } else if(this.bColleNo.getHp(this.rolesID[this.player_index]) <= this.bColleNo.getMaxHp(this.rolesID[this.player_index]) * 3 / 10) {
                                            this.battleAct[this.player_index].setAction(4);
                                        } else {
                                            this.battleAct[this.player_index].setAction(0);
                                        }

                                        // A skill with more than one target darkens the screen;
                                        // mode-1 multi-target skills also shake it (rectDraw) once
                                        // their effect has finished.
                                        if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].bodyType > 1) {
                                            this.isDrawBar = true;
                                        }

                                        for(index = 0; index < this.tempAI.length; ++index) {
                                            this.addEffect(this.tempAI[index], 3, this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].unlockLevel, this.enemy_Act[this.tempAI[index]].posX, this.enemy_Act[this.tempAI[index]].posY, false);
                                        }

                                        this.skillMenuState = 2;
                                    }
                                    break;
                                case 2:
                                    if(this.hasialDone(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].unlockLevel)) {
                                        this.skillMenuState = 3;
                                        if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].bodyType > 1) {
                                            if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].mode == 1) {
                                                this.rectDraw = true;
                                            }

                                            this.rectDraw2 = true;
                                        }
                                    }
                                    break;
                                case 3:
                                    for(index = 0; index < this.selectCount; ++index) {
                                        // Each target is pushed 5 pixels left as a recoil; it is
                                        // put back after three ticks in skillMenuState 4.
                                        this.enemy_Act[this.tempAI[index]].posX = this.enemyE_Poses[this.tempAI[index]][0] - 5;
                                        this.hitStringIndex = rollHit(0, this.bColleNo.getExp(this.rolesID[this.player_index]));
                                        // Skill damage: a random base from the hero's damage
                                        // range, scaled by the hero's buff and the skill's
                                        // percent, then reduced by defense. For example, base 100,
                                        // atkPercent 20 and percent 150 give 100*120*150/100/100 =
                                        // 180; against defense 30 that is 150.
                                        int damage = ResourceLoader.randInt(this.bColleNo.getMinDamage(this.rolesID[this.player_index]), this.bColleNo.getMaxDamage(this.rolesID[this.player_index]));
                                        int defense;
                                        if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].statusEffect == 4) {
                                            // statusEffect 4 ignores part of the defense: turns is
                                            // used as a percentage here, so turns 40 leaves 60% of
                                            // the defense.
                                            defense = this.enemyData[this.tempAI[index]].defense * (100 - this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].turns) / 100;
                                        } else {
                                            defense = this.enemyData[this.tempAI[index]].defense;
                                        }

                                        this.enemy_Act[this.tempAI[index]].value = subClamp(damage * (100 + this.battleAct[this.player_index].atkPercent) * this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].percent / 100 / 100, defense);
                                        // A hit that lands always does at least 1 damage; only a
                                        // dodge sets it to 0 below, and a critical hit doubles it.
                                        if(this.enemy_Act[this.tempAI[index]].value == 0) {
                                            this.enemy_Act[this.tempAI[index]].value = 1;
                                        }

                                        // statusEffects 1 to 3 set blockTurns, damage-over-time or
                                        // sealTurns on the enemy unless it wins a roll of its
                                        // matching resistance out of 1000. Each one first clears
                                        // any earlier status, so an enemy carries only one at a
                                        // time.
                                        if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].statusEffect == 1) {
                                            if(!ResourceLoader.rollChance(this.enemyData[this.tempAI[index]].resistances[0], 1000)) {
                                                this.removeEnemyBreath(this.tempAI[index]);
                                                this.enemy_Act[this.tempAI[index]].blockTurns = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].turns;
                                                this.addEffect(this.tempAI[index], 4, 26, this.enemy_Act[this.tempAI[index]].posX, this.enemy_Act[this.tempAI[index]].posY, false);
                                            }
                                        } else if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].statusEffect == 2) {
                                            if(!ResourceLoader.rollChance(this.enemyData[this.tempAI[index]].resistances[1], 1000)) {
                                                this.removeEnemyBreath(this.tempAI[index]);
                                                this.enemy_Act[this.tempAI[index]].effectTurns = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].turns;
                                                // The damage-over-time per round starts at 30% of
                                                // this hit, for example 45 from a 150 hit, and
                                                // shrinks by a third each round in tickEnemyStatus.
                                                this.enemy_Act[this.tempAI[index]].effectAmount = this.enemy_Act[this.tempAI[index]].value * 30 / 100;
                                                this.addEffect(this.tempAI[index], 4, 25, this.enemy_Act[this.tempAI[index]].posX, this.enemy_Act[this.tempAI[index]].posY, false);
                                            }
                                        } else if(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].statusEffect == 3 && !ResourceLoader.rollChance(this.enemyData[this.tempAI[index]].resistances[2], 1000)) {
                                            this.removeEnemyBreath(this.tempAI[index]);
                                            this.enemy_Act[this.tempAI[index]].sealTurns = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].turns;
                                            this.addEffect(this.tempAI[index], 4, 27, this.enemy_Act[this.tempAI[index]].posX, this.enemy_Act[this.tempAI[index]].posY, false);
                                        }

                                        if(this.hitStringIndex == 1) {
                                            this.enemy_Act[this.tempAI[index]].value = 0;
                                        } else if(this.hitStringIndex == 2) {
                                            this.enemy_Act[this.tempAI[index]].value += this.enemy_Act[this.tempAI[index]].value;
                                        }

                                        this.enemyData[this.tempAI[index]].hp = subClamp(this.enemyData[this.tempAI[index]].hp, this.enemy_Act[this.tempAI[index]].value);
                                        this.addEffect(this.tempAI[index], 5, 31, this.enemy_Act[this.tempAI[index]].posX, this.enemy_Act[this.tempAI[index]].posY, false);
                                        this.enemy_Act[this.tempAI[index]].active = true;
                                    }

                                    this.InitialRemoveCounter = 0;
                                    this.skillMenuState = 4;
                                    break;
                                case 4:
                                    ++this.InitialRemoveCounter;
                                    if(this.InitialRemoveCounter > 2) {
                                        for(index = 0; index < this.selectCount; ++index) {
                                            this.enemy_Act[this.tempAI[index]].posX = this.enemyE_Poses[this.tempAI[index]][0];
                                        }

                                        for(index = 0; index < this.selectCount; ++index) {
                                            if(this.enemyData[this.tempAI[index]].hp <= 0) {
                                                this.removeEnemyBreath(this.tempAI[index]);
                                                this.addEffect(this.tempAI[index], 2, 14, this.enemy_Act[this.tempAI[index]].posX, this.enemy_Act[this.tempAI[index]].posY, false);
                                                this.enemy_Act[this.tempAI[index]].visible = false;
                                                this.isValiableDefender[this.tempAI[index]] = false;
                                            }
                                        }

                                        this.InitialRemoveCounter = 0;
                                        this.skillMenuState = 5;
                                    }
                                    break;
                                case 5:
                                    // A skill ends the hero's action; stopexistence picks the next
                                    // hero or starts the enemy turn.
                                    this.isValiableAttacker[this.player_index] = false;
                                    this.stopexistence(this.player_index);
                                    this.itemMenuState = 0;
                                    this.skillMenuState = 0;
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch(this.skillMenuState) {
                                case 0:
                                    if(GameCanvas.dirDown) {
                                        GameCanvas.clearKeys();

                                        for(index = 0; index < this.tempAI.length; ++index) {
                                            --this.tempAI[index];
                                            if(this.tempAI[index] < 0) {
                                                this.tempAI[index] = this.acter_count - 1;
                                            }
                                        }
                                    }

                                    if(GameCanvas.dirLeft) {
                                        GameCanvas.clearKeys();

                                        for(index = 0; index < this.tempAI.length; ++index) {
                                            ++this.tempAI[index];
                                            if(this.tempAI[index] > this.acter_count - 1) {
                                                this.tempAI[index] = 0;
                                            }
                                        }
                                    }

                                    if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                                        GameCanvas.clearKeys();
                                        this.useSkill();
                                        this.addEffect(this.player_index, 5, 28, this.battleAct[this.player_index].posX, this.battleAct[this.player_index].posY, true);
                                        this.battleAct[this.player_index].setAction(2);
                                        this.skillMenuState = 1;
                                    }

                                    if(GameCanvas.altHeld) {
                                        GameCanvas.clearKeys();
                                        this.itemMenuState = 0;
                                        this.skillMenuState = 0;
                                        this.enemy_index = 0;
                                    }
                                    break;
                                case 1:
                                    if(this.battleAct[this.player_index].isDone()) {
                                        this.battleAct[this.player_index].setAction(0);

                                        for(index = 0; index < this.tempAI.length; ++index) {
                                            this.addEffect(this.tempAI[index], 5, this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].unlockLevel, this.battleAct[this.tempAI[index]].posX, this.battleAct[this.tempAI[index]].posY, true);
                                        }

                                        this.skillMenuState = 2;
                                    }
                                    break;
                                case 2:
                                    if(this.hasialDone(this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].unlockLevel)) {
                                        this.skillMenuState = 3;
                                    }
                                    break;
                                case 3:
                                    int kind;
                                    if((kind = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].kind) == 1) {
                                        for(index = 0; index < this.selectCount; ++index) {
                                            // Slot 5 skips the heal for that hero, while the
                                            // kind-4 branch below heals without that check. The
                                            // heal is a percent of the target's maximum life,
                                            // capped at the maximum, and value holds the amount
                                            // actually restored for the floating number.
                                            if(this.battleAct[this.tempAI[index]].state != 5) {
                                                this.battleAct[this.tempAI[index]].active = true;
                                                this.hitStringIndex = 3;
                                                int restored = clampAdd(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]), this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]) * this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].percent / 100, this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]));
                                                this.battleAct[this.tempAI[index]].value = restored - this.bColleNo.getHp(this.rolesID[this.tempAI[index]]);
                                                this.bColleNo.setHp(this.rolesID[this.tempAI[index]], restored);
                                                if(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]) > this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]) * 3 / 10) {
                                                    this.battleAct[this.tempAI[index]].setAction(0);
                                                } else if(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]) <= this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]) * 3 / 10 && this.bColleNo.getHp(this.rolesID[this.tempAI[index]]) > 0) {
                                                    this.battleAct[this.tempAI[index]].setAction(4);
                                                }
                                            }
                                        }
                                    } else if(kind == 2) {
                                        // The buff clears the chosen heroes' statuses and sets
                                        // atkPercent for the given number of turns.
                                        for(index = 0; index < this.selectCount; ++index) {
                                            this.roleRemoveTurn(this.tempAI[index]);
                                            this.battleAct[this.tempAI[index]].atkPercent = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].percent;
                                            this.battleAct[this.tempAI[index]].atkPercentTurns = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].turns;
                                        }
                                    } else if(kind == 4) {
                                        for(index = 0; index < this.selectCount; ++index) {
                                            this.battleAct[this.tempAI[index]].active = true;
                                            this.hitStringIndex = 3;
                                            int restored = clampAdd(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]), this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]) * this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].percent / 100, this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]));
                                            this.battleAct[this.tempAI[index]].value = restored - this.bColleNo.getHp(this.rolesID[this.tempAI[index]]);
                                            this.bColleNo.setHp(this.rolesID[this.tempAI[index]], restored);
                                            if(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]) > this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]) * 3 / 10) {
                                                this.battleAct[this.tempAI[index]].setAction(0);
                                            } else if(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]) <= this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]) * 3 / 10 && this.bColleNo.getHp(this.rolesID[this.tempAI[index]]) > 0) {
                                                this.battleAct[this.tempAI[index]].setAction(4);
                                            }
                                        }
                                    }

                                    this.skillMenuState = 4;
                                    break;
                                case 4:
                                    ++this.InitialRemoveCounter;
                                    if(this.InitialRemoveCounter > 2) {
                                        this.InitialRemoveCounter = 0;
                                        this.skillMenuState = 5;
                                    }
                                    break;
                                case 5:
                                    this.selectacter_index = 0;
                                    this.moveState = 0;
                                    this.enemyAttackConter = 0;
                                    this.isValiableAttacker[this.player_index] = false;
                                    this.stopexistence(this.player_index);
                                    this.itemMenuState = 0;
                                    this.skillMenuState = 0;
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                        case 4:
                            if(GameCanvas.battleActive) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.exitRequested) {
                                GameCanvas.clearKeys();
                            }

                            if(!GameCanvas.archiveCancelled && !GameCanvas.actionKey) {
                                break;
                            }

                            GameCanvas.clearKeys();
                            this.itemMenuState = 0;
                            this.skillMenuState = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch(this.itemMenuState) {
                        case 0:
                            if(GameCanvas.dirDown) {
                                GameCanvas.clearKeys();
                                --this.selectacter_index;
                                if(this.selectacter_index < 0) {
                                    if(this.shopItemIndex > 0) {
                                        --this.shopItemIndex;
                                    }

                                    this.selectacter_index = 0;
                                }

                                this.textRollTick = 0;
                            }

                            if(GameCanvas.dirLeft) {
                                GameCanvas.clearKeys();
                                ++this.selectacter_index;
                                if(this.selectacter_index > 2) {
                                    // Shop scrolling: three rows are shown; moving past the last
                                    // row scrolls shopItemIndex while items remain, and the cursor
                                    // stays on row 2.
                                    if(this.selectacter_index + this.shopItemIndex < this.skillTabData.items.length) {
                                        ++this.shopItemIndex;
                                    }

                                    this.selectacter_index = 2;
                                }

                                this.textRollTick = 0;
                            }

                            if(GameCanvas.battleActive) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.exitRequested) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                                GameCanvas.clearKeys();
                                this.itemMenuState = 1;
                                this.purcheseCount = 1;
                            }

                            if(GameCanvas.altHeld) {
                                GameCanvas.clearKeys();
                                this.itemMenuState = 0;
                                this.selectacter_index = 0;
                                this.shopItemIndex = 0;
                                this.state = 1;
                                this.selectacter_index = 0;
                                return;
                            }
                            break;
                        case 1:
                            if(GameCanvas.dirDown) {
                                // Buy count stays between 1 and 99 minus the number already
                                // carried, so no stack can go over 99.
                                --this.purcheseCount;
                                if(this.purcheseCount <= 0) {
                                    this.purcheseCount = 1;
                                }
                            }

                            if(GameCanvas.dirLeft) {
                                ++this.purcheseCount;
                                if(this.bColleNo.inventory.findDrugIndex(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].id) != -1) {
                                    if(this.purcheseCount > 99 - this.bColleNo.inventory.drugItems[this.bColleNo.inventory.findDrugIndex(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].id)].count) {
                                        this.purcheseCount = 99 - this.bColleNo.inventory.drugItems[this.bColleNo.inventory.findDrugIndex(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].id)].count;
                                    }
                                } else if(this.purcheseCount > 99) {
                                    this.purcheseCount = 99;
                                }
                            }

                            if(GameCanvas.battleActive) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.exitRequested) {
                                GameCanvas.clearKeys();
                            }

                            if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                                GameCanvas.clearKeys();
                                if(this.bColleNo.inventory.findDrugIndex(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].id) != -1) {
                                    // Money is only taken once the stack limit and the price check
                                    // have both passed; purchaseMessage chooses the result text (0
                                    // bought, 1 not enough money, 2 over the limit).
                                    if(this.purcheseCount + this.bColleNo.inventory.drugItems[this.bColleNo.inventory.findDrugIndex(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].id)].count > 99) {
                                        this.purchaseMessage = 2;
                                    } else if(this.bColleNo.gold >= this.skillTabData.items[this.selectacter_index + this.shopItemIndex].price * this.purcheseCount) {
                                        this.bColleNo.gold -= this.skillTabData.items[this.selectacter_index + this.shopItemIndex].price * this.purcheseCount;
                                        this.bColleNo.inventory.addDrugStack(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].id, this.purcheseCount);
                                        this.purchaseMessage = 0;
                                    } else {
                                        this.purchaseMessage = 1;
                                    }
                                } else if(this.bColleNo.gold >= this.skillTabData.items[this.selectacter_index + this.shopItemIndex].price * this.purcheseCount) {
                                    this.bColleNo.gold -= this.skillTabData.items[this.selectacter_index + this.shopItemIndex].price * this.purcheseCount;
                                    this.bColleNo.inventory.addDrugStack(this.skillTabData.items[this.selectacter_index + this.shopItemIndex].id, this.purcheseCount);
                                    this.purchaseMessage = 0;
                                } else {
                                    this.purchaseMessage = 1;
                                }

                                this.itemMenuState = 2;
                            }

                            if(GameCanvas.altHeld) {
                                GameCanvas.clearKeys();
                                this.itemMenuState = 0;
                                return;
                            }
                            break;
                        case 2:
                            if(!GameCanvas.archiveCancelled && !GameCanvas.actionKey) {
                                break;
                            }

                            GameCanvas.clearKeys();
                            // Closing the "not enough money" message hands off to GameCanvas state
                            // 31 with count 11.
                            if(this.purchaseMessage == 1) {
                                this.bMID.count = 11;
                                GameCanvas.boxState = 5;
                                this.bMID.setState(31);
                            }

                            this.itemMenuState = 0;
                            this.purcheseCount = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    this.updateItemMenu();
                    break;
                case 6:
                    this.useItemCostOnly();
                    break;
                case 7:
                    switch(this.selectacter_index) {
                        case 0:
                            this.isRedFlash = true;
                            this.rectDraw2 = true;
                            this.rectDraw = true;
                            this.selectacter_index = 1;
                            return;
                        case 1:
                            // Enemies are only removed once the shake and red flash from the first
                            // step have finished.
                            if(!this.rectDraw && !this.rectDraw2 && !this.isRedFlash) {
                                for(index = 0; index < this.enemyData.length; ++index) {
                                    if(this.enemyData[index].hp > 0) {
                                        this.enemyData[index].hp = 0;
                                        this.removeEnemyBreath(index);
                                        this.enemy_Act[index].visible = false;
                                        this.addEffect(index, 2, 14, this.enemy_Act[index].posX, this.enemy_Act[index].posY, false);
                                    }
                                }

                                this.selectacter_index = 2;
                                return;
                            }
                            break;
                        case 2:
                            if(this.hasialDone(14)) {
                                this.selectacter_index = 3;
                                return;
                            }
                            break;
                        case 3:
                            this.selectacter_index = 0;
                            this.stopexistence(this.player_index);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    // State 8 is the enemy turn.
                    this.updateEnemyTurn();
                    break;
                case 9:
                    if(this.selectacter_index == 0) {
                        if(this.hitbox > 2) {
                            if(GameCanvas.dirDown) {
                                GameCanvas.clearKeys();
                                --this.scrollY;
                                if(this.scrollY < 0) {
                                    this.scrollY = 0;
                                }
                            }

                            if(GameCanvas.dirLeft) {
                                GameCanvas.clearKeys();
                                ++this.scrollY;
                                if(this.scrollY > this.hitbox - 2) {
                                    this.scrollY = this.hitbox - 2;
                                }
                            }
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 1;
                        }

                        if(GameCanvas.altHeld) {
                            GameCanvas.clearKeys();
                            this.selectacter_index = 1;
                            return;
                        }
                    } else if(this.selectacter_index == 1) {
                        if(GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                        }

                        if(GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                        }

                        if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                            GameCanvas.clearKeys();
                            if(this.upgradeTempIndex > 0) {
                                this.selectacter_index = 2;
                            } else {
                                this.selectacter_index = 0;
                                GameCanvas.cachedX = 47;
                            }
                        }

                        if(GameCanvas.altHeld) {
                            GameCanvas.clearKeys();
                            return;
                        }
                    } else if(this.selectacter_index == 2) {
                        if(GameCanvas.dirDown) {
                            GameCanvas.clearKeys();
                        }

                        if(GameCanvas.dirLeft) {
                            GameCanvas.clearKeys();
                        }

                        // Each press moves to the next level-up record; after the last one, the
                        // scene signals its end through cachedX 47.
                        if(GameCanvas.archiveCancelled) {
                            GameCanvas.clearKeys();
                            ++this.tempIndex;
                            if(this.tempIndex >= this.upgradeTempIndex) {
                                this.selectacter_index = 0;
                                this.tempIndex = 0;
                                GameCanvas.cachedX = 47;
                            }
                        }

                        if(GameCanvas.altHeld) {
                            GameCanvas.clearKeys();
                        }
                    }
                    break;
                case 10:
                    ++this.defeatTimer;
                    // The defeat message stays for about 30 ticks before BattleEnding is set.
                    if(this.defeatTimer > 30) {
                        this.defeatTimer = 0;
                        this.BattleEnding = true;
                        GameCanvas.endingFlag = false;
                        GameCanvas.cachedX = 47;
                    }
                    break;
                case 11:
                    this.startRound();
                    break;
                case 12:
                    switch(this.enemyAttackConter) {
                        case 0:
                            // Random-action phase (state 12): sealed heroes act on their own, one
                            // per pass. Each one found is marked used; once none are left, normal
                            // command selection (state 0) resumes.
                            boolean found = false;

                            for(index = 0; index < this.battleAct.length; ++index) {
                                if(this.isValiableAttacker[index] && this.battleAct[index].sealTurns > 0) {
                                    this.atkerIndex = index;
                                    this.isValiableAttacker[index] = false;
                                    found = true;
                                    break;
                                }
                            }

                            if(found) {
                                this.enemyAttackConter = 1;
                                return;
                            }

                            this.atkerIndex = 0;
                            this.defenseIndex = 0;
                            this.enemyAttackConter = 0;
                            this.state = 0;
                            return;
                        case 1:
                            // One time in six a sealed hero attacks a random living enemy;
                            // otherwise it attacks another living hero. Rolls that hit an invalid
                            // target leave enemyAttackConter unchanged, so the roll is repeated on
                            // the next tick.
                            if(ResourceLoader.randInt(0, 5) == 0) {
                                this.defenseIndex = ResourceLoader.randInt(0, this.menuTabCount - 1);
                                if(this.enemyData[this.defenseIndex].hp > 0) {
                                    this.enemyAttackConter = 2;
                                    this.moveState = 0;
                                    return;
                                }
                                break;
                            }

                            this.defenseIndex = ResourceLoader.randInt(0, this.acter_count - 1);
                            if(this.bColleNo.getHp(this.rolesID[this.defenseIndex]) > 0 && this.defenseIndex != this.atkerIndex) {
                                this.enemyAttackConter = 3;
                                this.moveState = 0;
                            }

                            int aliveCount = 0;

                            for(index = 0; index < this.battleAct.length; ++index) {
                                if(this.bColleNo.getHp(this.rolesID[index]) > 0) {
                                    ++aliveCount;
                                }
                            }

                            // If only one hero is still alive there is no other hero to hit, so
                            // that hero's turn is skipped.
                            if(aliveCount == 1) {
                                this.isValiableAttacker[this.atkerIndex] = false;
                                this.enemyAttackConter = 0;
                                return;
                            }
                            break;
                        case 2:
                            this.heroAttackEnemy(this.atkerIndex, this.defenseIndex);
                            return;
                        case 3:
                            this.heroAttackHero(this.atkerIndex, this.defenseIndex);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch(RuntimeException exception) {
            ResourceLoader.log("逻辑出错" + exception);
        }

    }

    /**
     * Runs one enemy skill over several ticks: state 0 picks random living heroes and starts the
     * cast effects, 1 waits for them, 2 applies damage and statuses, 3 waits three ticks then
     * updates frames, 4 returns to choosing the next enemy. skillSlot picks skillIds[0] or [1].
     */
    private void updateEnemyAction(int skillSlot) {
        SkillInfo skill;
        int index;
        switch(this.skillMenuState) {
            case 0:
                skill = new SkillInfo(this.enemyData[this.deadEnemyIndex].skillIds[skillSlot], 0);
                this.selectCount = skill.bodyType;
                int living = this.countSelectable(this.isValiableAttacker, this.acter_count);
                if(this.selectCount > living) {
                    this.selectCount = living;
                }

                if(skill.kind == 0) {
                    this.tempAI = null;
                    this.tempAI = new int[this.selectCount];

                    for(index = 0; index < this.tempAI.length; ++index) {
                        // Enemy skill targets are random living heroes, no more than are living; a
                        // duplicate is moved to the next living hero and checked again from the
                        // first target, so no hero is hit twice by one cast.
                        this.tempAI[index] = ResourceLoader.randInt(0, this.acter_count - 1);
                        this.tempAI[index] = this.nextSelectable(this.isValiableAttacker, this.tempAI[index], this.acter_count);

                        for(int other = 0; other < index; ++other) {
                            if(this.tempAI[index] == this.tempAI[other]) {
                                this.tempAI[index]++;
                                this.tempAI[index] = this.nextSelectable(this.isValiableAttacker, this.tempAI[index], this.acter_count);
                                other = -1;
                            }
                        }
                    }

                    for(index = 0; index < this.tempAI.length; ++index) {
                        this.addEffect(this.tempAI[index], 3, skill.unlockLevel, this.battleAct[this.tempAI[index]].posX, this.battleAct[this.tempAI[index]].posY, false);
                    }

                    if(this.selectCount > 1) {
                        this.isDrawBar = true;
                    }
                }

                this.skillMenuState = 1;
                break;
            case 1:
                if(this.hasialDone(new SkillInfo(this.enemyData[this.deadEnemyIndex].skillIds[skillSlot], 0).unlockLevel)) {
                    this.skillMenuState = 2;
                    if(this.selectCount > 1) {
                        this.rectDraw2 = true;
                    }
                }
                break;
            case 2:
                skill = new SkillInfo(this.enemyData[this.deadEnemyIndex].skillIds[skillSlot], 0);
                for(index = 0; index < this.selectCount; ++index) {
                    this.addEffect(this.tempAI[index], 5, 30, this.battleAct[this.tempAI[index]].posX, this.battleAct[this.tempAI[index]].posY + 1, true);
                    this.battleAct[this.tempAI[index]].posX = this.fighterPoses[this.tempAI[index]][0] + 5;
                    this.battleAct[this.tempAI[index]].active = true;
                    this.hitStringIndex = rollHit(0, this.enemyData[this.deadEnemyIndex].speed);
                    int damage = this.enemyData[this.deadEnemyIndex].attack;
                    int armor;
                    if(skill.statusEffect == 4) {
                        // statusEffect 4 ignores turns percent of the hero's armor, counting the
                        // defend bonus.
                        armor = (this.bColleNo.getArmor(this.rolesID[this.tempAI[index]]) + this.battleAct[this.tempAI[index]].attackBonus) * (100 - skill.turns) / 100;
                    } else {
                        armor = this.bColleNo.getArmor(this.rolesID[this.tempAI[index]]) + this.battleAct[this.tempAI[index]].attackBonus;
                    }

                    this.battleAct[this.tempAI[index]].value = subClamp(damage * (100 + this.enemy_Act[this.deadEnemyIndex].atkPercent) * skill.percent / 100 / 100, armor);
                    if(this.battleAct[this.tempAI[index]].value == 0) {
                        this.battleAct[this.tempAI[index]].value = 1;
                    }

                    if(skill.statusEffect == 1) {
                        if(!ResourceLoader.rollChance(this.bColleNo.getResistance(this.rolesID[this.tempAI[index]], 0), 1000)) {
                            this.roleRemoveTurn(this.tempAI[index]);
                            this.battleAct[this.tempAI[index]].blockTurns = skill.turns;
                            this.addEffect(this.tempAI[index], 4, 26, this.battleAct[this.tempAI[index]].posX, this.battleAct[this.tempAI[index]].posY, true);
                        }
                    } else if(skill.statusEffect == 2) {
                        if(!ResourceLoader.rollChance(this.bColleNo.getResistance(this.rolesID[this.tempAI[index]], 1), 1000)) {
                            this.roleRemoveTurn(this.tempAI[index]);
                            this.battleAct[this.tempAI[index]].effectTurns = skill.turns;
                            this.battleAct[this.tempAI[index]].effectAmount = this.battleAct[this.tempAI[index]].value * 30 / 100;
                            this.addEffect(this.tempAI[index], 4, 25, this.battleAct[this.tempAI[index]].posX, this.battleAct[this.tempAI[index]].posY, true);
                        }
                    } else if(skill.statusEffect == 3 && !ResourceLoader.rollChance(this.bColleNo.getResistance(this.rolesID[this.tempAI[index]], 2), 1000)) {
                        this.roleRemoveTurn(this.tempAI[index]);
                        this.battleAct[this.tempAI[index]].sealTurns = skill.turns;
                        this.addEffect(this.tempAI[index], 4, 27, this.battleAct[this.tempAI[index]].posX, this.battleAct[this.tempAI[index]].posY, true);
                    }

                    if(this.hitStringIndex == 1) {
                        this.battleAct[this.tempAI[index]].value = 0;
                    } else if(this.hitStringIndex == 2) {
                        this.battleAct[this.tempAI[index]].value += this.battleAct[this.tempAI[index]].value;
                    }

                    this.bColleNo.setHp(this.rolesID[this.tempAI[index]], subClamp(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]), this.battleAct[this.tempAI[index]].value));
                    // Each hit taken raises the hero's rage by 10, capped at 100.
                    this.bColleNo.setRage(this.rolesID[this.tempAI[index]], clampAdd(this.bColleNo.getRage(this.rolesID[this.tempAI[index]]), 10, 100));
                }

                this.InitialRemoveCounter = 0;
                this.skillMenuState = 3;
                break;
            case 3:
                ++this.InitialRemoveCounter;
                if(this.InitialRemoveCounter > 2) {
                    for(index = 0; index < this.selectCount; ++index) {
                        this.battleAct[this.tempAI[index]].posX = this.fighterPoses[this.tempAI[index]][0];
                    }

                    for(index = 0; index < this.selectCount; ++index) {
                        if(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]) <= 0) {
                            this.battleAct[this.tempAI[index]].setAction(5);
                            this.isValiableAttacker[this.tempAI[index]] = false;
                        } else if(this.bColleNo.getHp(this.rolesID[this.tempAI[index]]) <= this.bColleNo.getMaxHp(this.rolesID[this.tempAI[index]]) * 3 / 10) {
                            this.battleAct[this.tempAI[index]].setAction(4);
                        }
                    }

                    this.InitialRemoveCounter = 0;
                    this.isValiableDefender[this.deadEnemyIndex] = false;
                    this.skillMenuState = 4;
                }
                break;
            case 4:
                this.battleState = 0;
                this.itemMenuState = 0;
                this.skillMenuState = 0;
        }

    }

    /**
     * Item menu states: 0 list, 1 choose a target, 2 wait for the heal effect, 3 consume one item
     * and end the turn, 4 escape-item message, 5 "cannot use" message.
     */
    private void updateItemMenu() {
        int index;
        switch(this.itemMenuState) {
            case 0:
                if(GameCanvas.altHeld) {
                    GameCanvas.clearKeys();
                    this.itemMenuState = 0;
                    this.selectacter_index = 0;
                    this.shopItemIndex = 0;
                    this.state = 1;
                    this.selectacter_index = 0;
                }

                if(this.bColleNo.inventory.drugItems == null) {
                    return;
                }

                if(GameCanvas.dirDown) {
                    GameCanvas.clearKeys();
                    --this.selectacter_index;
                    if(this.selectacter_index < 0) {
                        if(this.shopItemIndex > 0) {
                            --this.shopItemIndex;
                        }

                        this.selectacter_index = 0;
                    }

                    this.textRollTick = 0;
                }

                if(GameCanvas.dirLeft) {
                    GameCanvas.clearKeys();
                    ++this.selectacter_index;
                    if(this.bColleNo.inventory.drugItems.length > 2) {
                        if(this.selectacter_index > 2) {
                            if(this.selectacter_index + this.shopItemIndex < this.bColleNo.inventory.drugItems.length) {
                                ++this.shopItemIndex;
                                this.selectacter_index = 2;
                            } else {
                                this.selectacter_index = 2;
                            }
                        }
                    } else if(this.selectacter_index > this.bColleNo.inventory.drugItems.length - 1) {
                        this.selectacter_index = this.bColleNo.inventory.drugItems.length - 1;
                    }

                    this.textRollTick = 0;
                }

                if(GameCanvas.battleActive) {
                    GameCanvas.clearKeys();
                }

                if(GameCanvas.exitRequested) {
                    GameCanvas.clearKeys();
                }

                if(!GameCanvas.archiveCancelled && !GameCanvas.actionKey) {
                    break;
                }

                GameCanvas.clearKeys();
                this.itemMenuState = 1;
                this.purcheseCount = 1;
                this.enemy_index = 0;
                return;
            case 1:
                if(GameCanvas.dirDown) {
                    GameCanvas.clearKeys();
                    --this.enemy_index;
                    if(this.enemy_index < 0) {
                        this.enemy_index = this.acter_count - 1;
                    }
                }

                if(GameCanvas.dirLeft) {
                    GameCanvas.clearKeys();
                    ++this.enemy_index;
                    if(this.enemy_index > this.acter_count - 1) {
                        this.enemy_index = 0;
                    }
                }

                if(GameCanvas.archiveCancelled || GameCanvas.actionKey) {
                    GameCanvas.clearKeys();
                    // Category 3 ends the battle through an escape message when isUseDrug allows
                    // it; otherwise it shows "cannot use".
                    if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectType == 3) {
                        if(this.isUseDrug) {
                            this.bColleNo.inventory.removeDrugStack(this.selectacter_index + this.shopItemIndex, 1);
                            this.itemMenuState = 4;
                        } else {
                            this.itemMenuState = 5;
                        }
                    } else if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectType == 2) {
                        if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].target != 0) {
                            for(index = 0; index < this.acter_count; ++index) {
                                // Category 2 cures statuses; hpPercent picks the cure. 1 clears
                                // blockTurns only; 2 and 3 fall through to roleRemoveTurn, which
                                // clears every status.
                                switch(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent) {
                                    case 1:
                                        this.battleAct[index].blockTurns = 0;
                                        break;
                                    case 2:
                                        this.battleAct[index].blockTurns = 0;
                                    case 3:
                                        this.battleAct[index].blockTurns = 0;
                                    case 4:
                                        this.roleRemoveTurn(index);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            this.itemMenuState = 3;
                        } else {
                            switch(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent) {
                                case 1:
                                    this.battleAct[this.enemy_index].blockTurns = 0;
                                    break;
                                case 2:
                                    this.battleAct[this.enemy_index].blockTurns = 0;
                                case 3:
                                    this.battleAct[this.enemy_index].blockTurns = 0;
                                case 4:
                                    this.roleRemoveTurn(this.enemy_index);
                                    break;
                                default:
                                    break;
                            }

                            this.itemMenuState = 3;
                        }
                    } else if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].target != 0) {
                        for(index = 0; index < this.acter_count; ++index) {
                            this.hitStringIndex = 3;
                            this.useDrugPartOne(index);
                            if(this.bColleNo.getHp(this.rolesID[index]) > 0) {
                                this.addEffect(index, 5, 19, this.battleAct[index].posX, this.battleAct[index].posY, true);
                            }
                        }

                        this.itemMenuState = 2;
                    } else {
                        this.hitStringIndex = 3;
                        this.useDrugPartOne(this.enemy_index);
                        if(this.bColleNo.getHp(this.rolesID[this.enemy_index]) > 0) {
                            this.addEffect(this.enemy_index, 5, 19, this.battleAct[this.enemy_index].posX, this.battleAct[this.enemy_index].posY, true);
                            this.itemMenuState = 2;
                        } else if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent > 0 && this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalPercent > 0) {
                            this.addEffect(this.enemy_index, 5, 19, this.battleAct[this.enemy_index].posX, this.battleAct[this.enemy_index].posY, true);
                            this.itemMenuState = 2;
                        } else {
                            this.itemMenuState = 5;
                        }
                    }
                }

                if(GameCanvas.altHeld) {
                    GameCanvas.clearKeys();
                    this.itemMenuState = 0;
                    this.enemy_index = 0;
                    return;
                }
                break;
            case 2:
                if(this.hasialDone(19)) {
                    if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].target != 0) {
                        for(index = 0; index < this.acter_count; ++index) {
                            this.hitStringIndex = 3;
                            if(this.bColleNo.getHp(this.rolesID[index]) > 0) {
                                this.battleAct[index].active = true;
                            }
                        }
                    } else {
                        this.hitStringIndex = 3;
                        if(this.bColleNo.getHp(this.rolesID[this.enemy_index]) > 0) {
                            this.battleAct[this.enemy_index].active = true;
                        }
                    }

                    this.itemMenuState = 3;
                    return;
                }
                break;
            case 3:
                // An item with freeAction other than 0 does not use up the hero's action for this
                // round.
                if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].freeAction == 0) {
                    this.isValiableAttacker[this.player_index] = false;
                }

                this.bColleNo.inventory.removeDrugStack(this.selectacter_index + this.shopItemIndex, 1);
                this.stopexistence(this.player_index);
                return;
            case 4:
                if(!GameCanvas.archiveCancelled && !GameCanvas.actionKey) {
                    break;
                }

                GameCanvas.clearKeys();
                GameCanvas.cachedX = 47;
                return;
            case 5:
                if(!GameCanvas.archiveCancelled && !GameCanvas.actionKey) {
                    break;
                }

                GameCanvas.clearKeys();
                this.itemMenuState = 1;
                break;
            default:
                break;
        }

    }

    // 防御：本回合减伤
    private void useItemCostOnly() {
        this.battleAct[this.player_index].attackBonus = this.bColleNo.getArmor(this.rolesID[this.player_index]) >> 1;
        this.battleAct[this.player_index].attackBonusTurns = 2;
        this.addEffect(this.player_index, 5, 29, this.battleAct[this.player_index].posX, this.battleAct[this.player_index].posY, true);
        this.isValiableAttacker[this.player_index] = false;
        this.stopexistence(this.player_index);
    }

    /**
     * Reports whether the effect playing the given action has finished, and if so hides every
     * effect with that action so the next wait starts clean. Effects of kind 2 and 5 count as done
     * even when already hidden; other kinds must still be visible. Callers poll this once per tick
     * to move their own state machine on.
     */
    private boolean hasialDone(int action) {
        boolean done = false;

        int index;
        for(index = 0; index < this.battleEffectActsNumber; ++index) {
            if(this.battleEffectActs[index].state == action) {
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
                if(this.battleEffectActs[index].state == action) {
                    this.battleEffectActs[index].visible = false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Ends one hero's action. It applies that hero's damage-over-time, checks for victory, moves
     * to the next hero who can still act, and once all have acted ticks hero statuses and starts
     * the enemy turn (state 8).
     */
    private void stopexistence(int attacker) {
        if(this.battleAct[attacker].effectTurns > 0) {
            this.battleAct[attacker].active = true;
            this.battleAct[attacker].floatTick = 0;
            this.hitStringIndex = 0;
            this.battleAct[attacker].value = this.battleAct[attacker].effectAmount;
            this.bColleNo.setHp(this.rolesID[attacker], subClamp(this.bColleNo.getHp(this.rolesID[attacker]), this.battleAct[attacker].value));
            if(this.bColleNo.getHp(this.rolesID[attacker]) <= 0) {
                this.battleAct[attacker].setAction(5);
                this.isValiableAttacker[attacker] = false;
            } else if(this.bColleNo.getHp(this.rolesID[attacker]) <= this.bColleNo.getMaxHp(this.rolesID[attacker]) * 3 / 10) {
                this.battleAct[attacker].setAction(4);
            }
        }

        this.isBattleTurnBegin = false;
        boolean allEnemiesDown = true;

        int index;
        for(index = 0; index < this.enemyData.length; ++index) {
            if(this.enemyData[index].hp > 0) {
                allEnemiesDown = false;
            }
        }

        if(allEnemiesDown) {
            this.selectacter_index = 0;
            GameCanvas.endingFlag = true;
            this.state = 11;
            return;
        }

        // The first hero still able to act goes next; a sealed hero goes through the random-action
        // phase instead of taking commands.
        for(index = 0; index < this.isValiableAttacker.length; ++index) {
            if(!this.isValiableAttacker[index]) {
                continue;
            }

            if(this.battleAct[index].sealTurns > 0) {
                this.isBattleTurnBegin = true;
                this.enemyAttackConter = 0;
                this.state = 12;
            } else {
                this.isBattleTurnBegin = true;
                this.player_index = index;
                this.state = 0;
            }
            break;
        }

        if(!this.isBattleTurnBegin) {
            this.selectacter_index = 0;
            this.player_index = 0;

            for(index = 0; index < this.acter_count; ++index) {
                if(this.battleAct[index].atkPercentTurns > 0) {
                    --this.battleAct[index].atkPercentTurns;
                    if(this.battleAct[index].atkPercentTurns == 0) {
                        this.battleAct[index].atkPercent = 0;
                        if(this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                            this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                        }
                    }
                }

                if(this.battleAct[index].attackBonusTurns > 0) {
                    --this.battleAct[index].attackBonusTurns;
                    if(this.battleAct[index].attackBonusTurns == 0) {
                        this.battleAct[index].attackBonus = 0;
                        if(this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                            this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                        }
                    }
                }

                if(this.battleAct[index].blockTurns > 0) {
                    --this.battleAct[index].blockTurns;
                    if(this.battleAct[index].blockTurns == 0 && this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                    }
                }

                if(this.battleAct[index].effectTurns > 0) {
                    --this.battleAct[index].effectTurns;
                    // Damage-over-time shrinks by a third each round, for example 30 to 20 to 13,
                    // and stops when its turns run out.
                    this.battleAct[index].effectAmount = this.battleAct[index].effectAmount * 2 / 3;
                    if(this.battleAct[index].effectTurns == 0) {
                        this.battleAct[index].effectAmount = 0;
                        if(this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                            this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                        }
                    }
                }

                if(this.battleAct[index].sealTurns > 0) {
                    --this.battleAct[index].sealTurns;
                    if(this.battleAct[index].sealTurns == 0 && this.findAllyEffect(index) >= 0 && this.battleEffectActs[this.findAllyEffect(index)].kind == 4 && this.battleEffectActs[this.findAllyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findAllyEffect(index)].visible = false;
                    }
                }
            }

            // In the enemy turn the flags mark the heroes an enemy may strike: every living one,
            // blocked or not.
            for(index = 0; index < this.isValiableAttacker.length; ++index) {
                this.isValiableAttacker[index] = this.bColleNo.getHp(this.rolesID[index]) > 0;
            }

            this.refreshEnemyCanAct();
            this.battleState = 0;
            this.state = 8;
        }

    }

    /**
     * Enemy turn: state 0 picks the first enemy yet to act, 1 chooses its action, 2 is a normal
     * attack on a hero, 3 a sealed enemy hitting another enemy, 4 and 5 skills. Each enemy is
     * marked done in isValiableDefender once it has acted; a blocked enemy is passed over.
     */
    private void updateEnemyTurn() {
        switch(this.battleState) {
            case 0:
                boolean found = false;

                int index;
                for(index = 0; index < this.isValiableDefender.length; ++index) {
                    if(this.isValiableDefender[index] && this.enemy_Act[index].blockTurns <= 0) {
                        found = true;
                        this.deadEnemyIndex = index;
                        break;
                    }
                }

                if(found) {
                    // Waits about ten ticks between enemies so each action can be followed, then
                    // applies that enemy's damage-over-time before it acts. An enemy killed by it
                    // loses its action.
                    ++this.InitialRemoveCounter;
                    if(this.InitialRemoveCounter > 10) {
                        this.InitialRemoveCounter = 0;
                        if(this.enemy_Act[this.deadEnemyIndex].effectTurns > 0) {
                            this.enemy_Act[this.deadEnemyIndex].active = true;
                            this.enemy_Act[this.deadEnemyIndex].floatTick = 0;
                            this.hitStringIndex = 0;
                            this.enemy_Act[this.deadEnemyIndex].value = this.enemy_Act[this.deadEnemyIndex].effectAmount;
                            this.enemyData[this.deadEnemyIndex].hp = subClamp(this.enemyData[this.deadEnemyIndex].hp, this.enemy_Act[this.deadEnemyIndex].effectAmount);
                            if(this.enemyData[this.deadEnemyIndex].hp <= 0) {
                                this.removeEnemyBreath(this.deadEnemyIndex);
                                this.addEffect(this.deadEnemyIndex, 2, 14, this.enemy_Act[this.deadEnemyIndex].posX, this.enemy_Act[this.deadEnemyIndex].posY, false);
                                this.enemy_Act[this.deadEnemyIndex].visible = false;
                                this.isValiableDefender[this.deadEnemyIndex] = false;
                                return;
                            }

                            this.battleState = 1;
                            return;
                        }

                        this.battleState = 1;
                        return;
                    }
                    break;
                }

                // No enemy left to act: statuses tick, both sides refresh, and play returns to the
                // heroes, through the random-action phase when any hero can act.
                this.isBattleTurnBegin = true;
                this.selectacter_index = 0;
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

                if(allEnemiesDown) {
                    this.selectacter_index = 0;
                    this.moveState = 0;
                    this.enemyAttackConter = 0;
                    this.stopexistence(0);
                    this.itemMenuState = 0;
                    this.skillMenuState = 0;
                    return;
                }

                boolean anyHeroReady = false;

                for(index = 0; index < this.isValiableAttacker.length; ++index) {
                    if(this.isValiableAttacker[index]) {
                        anyHeroReady = true;
                        break;
                    }
                }

                if(anyHeroReady) {
                    this.player_index = 0;
                    this.player_index = this.nextSelectable(this.isValiableAttacker, 0, this.acter_count);
                    this.enemyAttackConter = 0;
                    this.state = 12;
                    return;
                }

                this.selectacter_index = 0;
                this.moveState = 0;
                this.enemyAttackConter = 0;
                this.stopexistence(0);
                this.itemMenuState = 0;
                this.skillMenuState = 0;
                return;
            case 1:
                // A sealed enemy hits a random living hero one time in six and otherwise another
                // living enemy. If it is the only visible enemy, it simply ends its turn.
                if(this.enemy_Act[this.deadEnemyIndex].sealTurns > 0) {
                    if(ResourceLoader.randInt(0, 5) == 0) {
                        this.multipleSelectCount = ResourceLoader.randInt(0, this.acter_count - 1);
                        if(this.isValiableAttacker[this.multipleSelectCount]) {
                            this.battleState = 2;
                            return;
                        }
                        break;
                    }

                    this.multipleSelectCount = ResourceLoader.randInt(0, this.menuTabCount - 1);
                    if(this.enemyData[this.multipleSelectCount].hp > 0 && this.multipleSelectCount != this.deadEnemyIndex) {
                        this.battleState = 3;
                    }

                    int visibleCount = 0;

                    for(int other = 0; other < this.enemy_Act.length; ++other) {
                        if(this.enemy_Act[other].visible) {
                            ++visibleCount;
                        }
                    }

                    if(visibleCount == 1) {
                        this.isValiableDefender[this.deadEnemyIndex] = false;
                        this.battleState = 0;
                        return;
                    }
                    break;
                }

                // One time in five an enemy with a skill uses it, choosing evenly between two
                // skills when it has both; otherwise it attacks a random living hero, rolling
                // again next tick if the hero is down.
                if(ResourceLoader.randInt(0, 4) == 0) {
                    if(this.enemyData[this.deadEnemyIndex].skillIds[0] >= 0) {
                        if(this.enemyData[this.deadEnemyIndex].skillIds[1] >= 0) {
                            if(ResourceLoader.randInt(0, 1) == 0) {
                                this.battleState = 4;
                                return;
                            }
                            this.battleState = 5;
                            return;
                        }
                        this.battleState = 4;
                        return;
                    }

                    this.multipleSelectCount = ResourceLoader.randInt(0, this.acter_count - 1);
                    if(this.isValiableAttacker[this.multipleSelectCount]) {
                        this.battleState = 2;
                        return;
                    }
                    break;
                }

                this.multipleSelectCount = ResourceLoader.randInt(0, this.acter_count - 1);
                if(this.isValiableAttacker[this.multipleSelectCount]) {
                    this.battleState = 2;
                    return;
                }
                break;
            case 2:
                boolean reachedX = false;
                boolean reachedY = false;
                // The attacker moves a fifth of the start-to-target distance per tick, so the
                // approach takes about five ticks before the six-tick pause and the hit.
                int stepX = (this.fighterPoses[this.multipleSelectCount][0] - (this.enemyE_Poses[this.deadEnemyIndex][0] + 20)) / 5;
                int stepY = Math.abs(this.fighterPoses[this.multipleSelectCount][1] - (this.enemyE_Poses[this.deadEnemyIndex][1] + 1)) / 5;
                if(this.enemy_Act[this.deadEnemyIndex].posX + 20 < this.battleAct[this.multipleSelectCount].posX) {
                    this.enemy_Act[this.deadEnemyIndex].posX += stepX;
                } else {
                    reachedX = true;
                }

                if(this.enemy_Act[this.deadEnemyIndex].posY + 1 > this.battleAct[this.multipleSelectCount].posY + stepY) {
                    this.enemy_Act[this.deadEnemyIndex].posY -= stepY;
                } else if(this.enemy_Act[this.deadEnemyIndex].posY + 1 < this.battleAct[this.multipleSelectCount].posY - stepY) {
                    this.enemy_Act[this.deadEnemyIndex].posY += stepY;
                } else {
                    reachedY = true;
                }

                if(reachedX && reachedY) {
                    ++this.InitialRemoveCounter;
                    if(this.InitialRemoveCounter > 5) {
                        this.addEffect(this.multipleSelectCount, 5, 30, this.battleAct[this.multipleSelectCount].posX, this.battleAct[this.multipleSelectCount].posY + 1, true);
                        this.bColleNo.setRage(this.rolesID[this.multipleSelectCount], clampAdd(this.bColleNo.getRage(this.rolesID[this.multipleSelectCount]), 10, 100));
                        this.battleAct[this.multipleSelectCount].posX = this.fighterPoses[this.multipleSelectCount][0] + 5;
                        this.battleAct[this.multipleSelectCount].active = true;
                        this.battleAct[this.multipleSelectCount].value = subClamp(this.enemyData[this.deadEnemyIndex].attack, this.bColleNo.getArmor(this.rolesID[this.multipleSelectCount]) + this.battleAct[this.multipleSelectCount].attackBonus);
                        if(this.battleAct[this.multipleSelectCount].value == 0) {
                            this.battleAct[this.multipleSelectCount].value = 1;
                        }

                        this.hitStringIndex = rollHit(this.bColleNo.getDodgeChance(this.rolesID[this.multipleSelectCount]), this.enemyData[this.deadEnemyIndex].speed);
                        if(this.hitStringIndex == 1) {
                            this.battleAct[this.multipleSelectCount].value = 0;
                        } else if(this.hitStringIndex == 2) {
                            this.battleAct[this.multipleSelectCount].value += this.battleAct[this.multipleSelectCount].value;
                        }

                        this.bColleNo.setHp(this.rolesID[this.multipleSelectCount], subClamp(this.bColleNo.getHp(this.rolesID[this.multipleSelectCount]), this.battleAct[this.multipleSelectCount].value));
                        if(this.bColleNo.getHp(this.rolesID[this.multipleSelectCount]) <= 0) {
                            this.battleAct[this.multipleSelectCount].setAction(5);
                            this.isValiableAttacker[this.multipleSelectCount] = false;
                        } else if(this.bColleNo.getHp(this.rolesID[this.multipleSelectCount]) * 10 / 3 <= this.bColleNo.getMaxHp(this.rolesID[this.multipleSelectCount])) {
                            this.battleAct[this.multipleSelectCount].setAction(4);
                        }

                        this.battleState = 0;
                        this.enemy_Act[this.deadEnemyIndex].posX = this.enemyE_Poses[this.deadEnemyIndex][0];
                        this.enemy_Act[this.deadEnemyIndex].posY = this.enemyE_Poses[this.deadEnemyIndex][1];
                        this.isValiableDefender[this.deadEnemyIndex] = false;
                        this.InitialRemoveCounter = 0;
                        return;
                    }
                }
                break;
            case 3:
                boolean arrivedX = false;
                boolean arrivedY = false;
                int moveX = (this.enemyE_Poses[this.multipleSelectCount][0] - (this.enemyE_Poses[this.deadEnemyIndex][0] + 20)) / 5;
                int moveY = Math.abs(this.enemyE_Poses[this.multipleSelectCount][1] - this.enemyE_Poses[this.deadEnemyIndex][1]) / 5;
                if(this.enemy_Act[this.deadEnemyIndex].posX + 20 < this.enemy_Act[this.multipleSelectCount].posX) {
                    this.enemy_Act[this.deadEnemyIndex].posX += moveX;
                } else {
                    arrivedX = true;
                }

                if(this.enemy_Act[this.deadEnemyIndex].posY > this.enemy_Act[this.multipleSelectCount].posY + moveY) {
                    this.enemy_Act[this.deadEnemyIndex].posY -= moveY;
                } else if(this.enemy_Act[this.deadEnemyIndex].posY < this.enemy_Act[this.multipleSelectCount].posY - moveY) {
                    this.enemy_Act[this.deadEnemyIndex].posY += moveY;
                } else {
                    arrivedY = true;
                }

                if(arrivedX && arrivedY) {
                    ++this.InitialRemoveCounter;
                    if(this.InitialRemoveCounter > 5) {
                        this.addEffect(this.multipleSelectCount, 5, 30, this.enemy_Act[this.multipleSelectCount].posX, this.enemy_Act[this.multipleSelectCount].posY + 1, false);
                        this.enemy_Act[this.multipleSelectCount].posX = this.enemyE_Poses[this.multipleSelectCount][0] + 5;
                        this.enemy_Act[this.multipleSelectCount].active = true;
                        this.enemy_Act[this.multipleSelectCount].value = subClamp(this.enemyData[this.deadEnemyIndex].attack, this.enemyData[this.multipleSelectCount].defense);
                        if(this.enemy_Act[this.multipleSelectCount].value == 0) {
                            this.enemy_Act[this.multipleSelectCount].value = 1;
                        }

                        this.hitStringIndex = rollHit(this.enemyData[this.multipleSelectCount].evasion, this.enemyData[this.deadEnemyIndex].speed);
                        if(this.hitStringIndex == 1) {
                            this.enemy_Act[this.multipleSelectCount].value = 0;
                        } else if(this.hitStringIndex == 2) {
                            this.enemy_Act[this.multipleSelectCount].value += this.enemy_Act[this.multipleSelectCount].value;
                        }

                        this.enemyData[this.multipleSelectCount].hp = subClamp(this.enemyData[this.multipleSelectCount].hp, this.enemy_Act[this.multipleSelectCount].value);
                        if(this.enemyData[this.multipleSelectCount].hp <= 0) {
                            this.removeEnemyBreath(this.multipleSelectCount);
                            this.addEffect(this.multipleSelectCount, 2, 14, this.enemy_Act[this.multipleSelectCount].posX, this.enemy_Act[this.multipleSelectCount].posY, false);
                            this.enemy_Act[this.multipleSelectCount].visible = false;
                            this.isValiableDefender[this.multipleSelectCount] = false;
                        }

                        this.battleState = 0;
                        this.enemy_Act[this.deadEnemyIndex].posX = this.enemyE_Poses[this.deadEnemyIndex][0];
                        this.enemy_Act[this.deadEnemyIndex].posY = this.enemyE_Poses[this.deadEnemyIndex][1];
                        this.isValiableDefender[this.deadEnemyIndex] = false;
                        this.InitialRemoveCounter = 0;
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
    private void startRound() {
        this.upgradeCount = 0;
        this.bondList = null;
        // Ten entries hold at most one table drop and one stone (id 50) per enemy, which is enough
        // for up to five enemies. Unused entries keep id -1.
        this.bondList = new int[10][2];
        this.hitbox = 0;

        int index;
        for(index = 0; index < this.bondList.length; ++index) {
            this.bondList[index][0] = -1;
            this.bondList[index][1] = -1;
        }

        for(index = 0; index < this.enemyData.length; ++index) {
            this.upgradeCount += this.enemyData[index].moneyReward;
        }

        this.bColleNo.gold += this.upgradeCount * this.bMID.bonusStage;

        if(!this.isDebugMode) {
            for(index = 0; index < this.enemyData.length; ++index) {
                if(ResourceLoader.rollChance(5, 100)) {
                    int tier;
                    int pick;

                    // Drop tier follows enemy level: 0-29 uses row 0, 30-59 row 1, and anything
                    // higher row 2.
                    if(this.enemyData[index].level / 30 == 0) {
                        tier = 0;
                        pick = ResourceLoader.randInt(0, drugStackNumber[0].length - 1);
                    } else if(this.enemyData[index].level / 30 == 1) {
                        tier = 1;
                        pick = ResourceLoader.randInt(0, drugStackNumber[1].length - 1);
                    } else {
                        tier = 2;
                        pick = ResourceLoader.randInt(0, drugStackNumber[2].length - 1);
                    }

                    boolean isNew = true;

                    for(int other = 0; other < this.hitbox; ++other) {
                        if(this.bondList[other][0] == drugStackNumber[tier][pick]) {
                            this.bondList[other][1]++;
                            isNew = false;
                            break;
                        }
                    }

                    if(isNew) {
                        this.bondList[this.hitbox][0] = drugStackNumber[tier][pick];
                        this.bondList[this.hitbox][1] = 1;
                        ++this.hitbox;
                    }
                }

                if(GameCanvas.isEnding) {
                    boolean found = false;
                    if(ResourceLoader.rollChance(5, 100)) {
                        for(int other = 0; other < this.hitbox; ++other) {
                            if(this.bondList[other][0] == 50) {
                                this.bondList[other][1]++;
                                found = true;
                                break;
                            }
                        }

                        if(!found) {
                            this.bondList[this.hitbox][0] = 50;
                            this.bondList[this.hitbox][1] = 1;
                            ++this.hitbox;
                        }
                    }
                }
            }

            for(index = 0; index < this.bondList.length; ++index) {
                if(this.bondList[index][0] != 50) {
                    this.bColleNo.inventory.addDrugStack(this.bondList[index][0], this.bondList[index][1]);
                } else {
                    this.bColleNo.crystals++;
                }
            }
        }

        for(index = 0; index < this.battleAct.length; ++index) {
            this.battleAct[index].level = this.bColleNo.getLevel(this.rolesID[index]);
            if(this.bColleNo.getHp(this.rolesID[index]) > 0) {
                this.battleAct[index].expGain = 0;
                if(!this.isDebugMode) {
                    for(int enemy = 0; enemy < this.enemyData.length; ++enemy) {
                        // Experience per enemy: at or above the hero's level, the base reward plus
                        // 10% per level of difference. Level 12 against hero level 10 with reward
                        // 50 gives 2*10*50/100 + 50 = 60. Up to 7 levels below gives 30%, and more
                        // than 7 below gives 5%.
                        if(this.enemyData[enemy].level >= this.bColleNo.getLevel(this.rolesID[index])) {
                            this.battleAct[index].expGain += (this.enemyData[enemy].level - this.bColleNo.getLevel(this.rolesID[index])) * 10 * this.enemyData[enemy].reward / 100 + this.enemyData[enemy].reward;
                        } else if(this.bColleNo.getLevel(this.rolesID[index]) - this.enemyData[enemy].level > 7) {
                            this.battleAct[index].expGain += 5 * this.enemyData[enemy].reward / 100;
                        } else if(this.bColleNo.getLevel(this.rolesID[index]) - this.enemyData[enemy].level <= 7 && this.bColleNo.getLevel(this.rolesID[index]) > this.enemyData[enemy].level) {
                            this.battleAct[index].expGain += 30 * this.enemyData[enemy].reward / 100;
                        }
                    }
                } else {
                    for(int enemy = 0; enemy < this.enemyData.length; ++enemy) {
                        this.battleAct[index].expGain += this.enemyData[enemy].reward;
                    }
                }

                // The total is divided by party size before being multiplied by bonusLevel, with
                // integer division: 100 exp in a party of 3 with bonus 2 gives 33*2 = 66.
                this.battleAct[index].expGain = this.battleAct[index].expGain / this.acter_count * this.bMID.bonusLevel;
                this.battleAct[index].expNeeded = this.battleAct[index].expGain;
                this.gainExp(index);
            }
        }

        this.upgradeTempIndex = 0;
        // Up to three level-up records of {hero slot, learn result, skill index}. Result 0 shows a
        // new skill, 1 a skill level-up, and -1 no skill line.
        this.playerItemIndex = new int[3][3];

        for(index = 0; index < this.battleAct.length; ++index) {
            if(this.bColleNo.getHp(this.rolesID[index]) > 0 && this.battleAct[index].level != this.bColleNo.getLevel(this.rolesID[index])) {
                this.playerItemIndex[this.upgradeTempIndex][0] = index;
                int[] learned = this.bColleNo.upgradeSkills(this.rolesID[index]);
                this.playerItemIndex[this.upgradeTempIndex][1] = learned[0];
                this.playerItemIndex[this.upgradeTempIndex][2] = learned[1];
                ++this.upgradeTempIndex;
            }
        }

        this.selectacter_index = 0;
        this.state = 9;
    }

    /**
     * Applies the selected item to one hero. Category 0 restores life and/or the getMp value
     * by percent of the maximum plus a flat amount, capped at the maximum; 100/100 is a full
     * restore. Category 1 adds hpPercent to rage, capped at 100. Only the both-values branch works
     * on a downed hero.
     */
    private void useDrugPartOne(int target) {
        if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectType == 0) {
            if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent > 0 && this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalPercent > 0) {
                if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent == 100 && this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalPercent == 100) {
                    this.battleAct[target].value = clampAdd(this.bColleNo.getHp(this.rolesID[target]), this.bColleNo.getMaxHp(this.rolesID[target]), this.bColleNo.getMaxHp(this.rolesID[target])) - this.bColleNo.getHp(this.rolesID[target]);
                    this.bColleNo.setHp(this.rolesID[target], this.bColleNo.getMaxHp(this.rolesID[target]));
                    this.bColleNo.setMp(this.rolesID[target], this.bColleNo.getMaxMp(this.rolesID[target]));
                    this.bColleNo.setRage(this.rolesID[target], 100);
                    this.battleAct[target].setAction(0);
                    return;
                }

                this.battleAct[target].value = clampAdd(this.bColleNo.getHp(this.rolesID[target]), this.bColleNo.getMaxHp(this.rolesID[target]) * this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent / 100 + this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpFlat, this.bColleNo.getMaxHp(this.rolesID[target])) - this.bColleNo.getHp(this.rolesID[target]);
                this.bColleNo.setHp(this.rolesID[target], clampAdd(this.bColleNo.getHp(this.rolesID[target]), this.bColleNo.getMaxHp(this.rolesID[target]) * this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent / 100 + this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpFlat, this.bColleNo.getMaxHp(this.rolesID[target])));
                this.bColleNo.setMp(this.rolesID[target], clampAdd(this.bColleNo.getMp(this.rolesID[target]), this.bColleNo.getMaxMp(this.rolesID[target]) * this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalPercent / 100 + this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalFlat, this.bColleNo.getMaxMp(this.rolesID[target])));
                if(this.bColleNo.getHp(this.rolesID[target]) > this.bColleNo.getMaxHp(this.rolesID[target]) * 3 / 10) {
                    this.battleAct[target].setAction(0);
                    return;
                }

                this.battleAct[target].setAction(4);
                return;
            }

            if(this.bColleNo.getHp(this.rolesID[target]) > 0) {
                if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent > 0 && this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalPercent == 0) {
                    this.battleAct[target].value = clampAdd(this.bColleNo.getHp(this.rolesID[target]), this.bColleNo.getMaxHp(this.rolesID[target]) * this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent / 100 + this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpFlat, this.bColleNo.getMaxHp(this.rolesID[target])) - this.bColleNo.getHp(this.rolesID[target]);
                    this.bColleNo.setHp(this.rolesID[target], clampAdd(this.bColleNo.getHp(this.rolesID[target]), this.bColleNo.getMaxHp(this.rolesID[target]) * this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent / 100 + this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpFlat, this.bColleNo.getMaxHp(this.rolesID[target])));
                    if(this.bColleNo.getHp(this.rolesID[target]) > this.bColleNo.getMaxHp(this.rolesID[target]) * 3 / 10) {
                        this.battleAct[target].setAction(0);
                        return;
                    }

                    this.battleAct[target].setAction(4);
                    return;
                }

                if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent == 0 && this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalPercent > 0) {
                    this.battleAct[target].value = clampAdd(this.bColleNo.getMp(this.rolesID[target]), this.bColleNo.getMaxMp(this.rolesID[target]) * this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalPercent / 100 + this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalFlat, this.bColleNo.getMaxMp(this.rolesID[target])) - this.bColleNo.getMp(this.rolesID[target]);
                    this.bColleNo.setMp(this.rolesID[target], clampAdd(this.bColleNo.getMp(this.rolesID[target]), this.bColleNo.getMaxMp(this.rolesID[target]) * this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalPercent / 100 + this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].mentalFlat, this.bColleNo.getMaxMp(this.rolesID[target])));
                    return;
                }
            }
        } else {
            if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectType == 1) {
                this.bColleNo.setRage(this.rolesID[target], clampAdd(this.bColleNo.getRage(this.rolesID[target]), this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent, 100));
                return;
            }

            if(this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].effectType == 2 && this.rLW_Effect[target] == this.bColleNo.inventory.drugItems[this.selectacter_index + this.shopItemIndex].hpPercent + 1) {
                this.rLW_Effect[target] = 0;
            }
        }

    }

    /**
     * A hero's normal attack over several ticks: 0 runs toward the enemy and pauses about six
     * ticks, 1 strikes when the swing animation ends, 2 waits three ticks then removes a killed
     * enemy, 3 ends the action. moveState and InitialRemoveCounter are shared fields, so only one
     * attack can be in progress at a time.
     */
    private void heroAttackEnemy(int attacker, int defender) {
        switch(this.moveState) {
            case 0:
                boolean reachedX = false;
                boolean reachedY = false;
                int stepX = (this.fighterPoses[attacker][0] - (this.enemyE_Poses[defender][0] + 20)) / 5;
                int stepY = Math.abs(this.fighterPoses[attacker][1] - (this.enemyE_Poses[defender][1] + 1)) / 5;
                if(this.battleAct[attacker].posX > this.enemy_Act[defender].posX + 20) {
                    this.battleAct[attacker].posX -= stepX;
                } else {
                    reachedX = true;
                }

                if(this.battleAct[attacker].posY > this.enemy_Act[defender].posY + 1 + stepY) {
                    this.battleAct[attacker].posY -= stepY;
                } else if(this.battleAct[attacker].posY < this.enemy_Act[defender].posY + 1) {
                    this.battleAct[attacker].posY += stepY;
                } else {
                    reachedY = true;
                }

                if(reachedX && reachedY) {
                    ++this.InitialRemoveCounter;
                    if(this.InitialRemoveCounter > 5) {
                        this.enemy_Act[defender].posX = this.enemyE_Poses[defender][0] - 5;
                        this.battleAct[attacker].setAction(2);
                        this.moveState = 1;
                        this.InitialRemoveCounter = 0;
                    }
                }
                break;
            case 1:
                if(this.battleAct[attacker].isDone()) {
                    this.addEffect(defender, 5, 31, this.enemy_Act[defender].posX, this.enemy_Act[defender].posY, false);
                    this.enemy_Act[defender].active = true;
                    this.hitStringIndex = rollHit(this.enemyData[defender].evasion, this.bColleNo.getExp(this.rolesID[attacker]));
                    int damage = ResourceLoader.randInt(this.bColleNo.getMinDamage(this.rolesID[attacker]), this.bColleNo.getMaxDamage(this.rolesID[attacker]));
                    // Normal damage: a random base scaled by the hero's buff and reduced by
                    // defense, at least 1. For example, base 50 with atkPercent 20 is 60, minus
                    // defense 25 gives 35.
                    this.enemy_Act[defender].value = subClamp(damage * (100 + this.battleAct[attacker].atkPercent) / 100, this.enemyData[defender].defense);
                    if(this.enemy_Act[defender].value == 0) {
                        this.enemy_Act[defender].value = 1;
                    }

                    if(this.hitStringIndex == 1) {
                        this.enemy_Act[defender].value = 0;
                    } else if(this.hitStringIndex == 2) {
                        this.enemy_Act[defender].value += this.enemy_Act[defender].value;
                    }

                    this.enemyData[defender].hp = subClamp(this.enemyData[defender].hp, this.enemy_Act[defender].value);
                    if(this.bColleNo.getHp(this.rolesID[attacker]) <= this.bColleNo.getMaxHp(this.rolesID[attacker]) * 3 / 10) {
                        this.battleAct[attacker].setAction(4);
                    } else {
                        this.battleAct[attacker].setAction(0);
                    }

                    this.battleAct[attacker].posX = this.fighterPoses[attacker][0];
                    this.battleAct[attacker].posY = this.fighterPoses[attacker][1];
                    this.moveState = 2;
                }
                break;
            case 2:
                ++this.InitialRemoveCounter;
                if(this.InitialRemoveCounter > 2) {
                    if(this.enemyData[defender].hp <= 0) {
                        this.removeEnemyBreath(defender);
                        this.addEffect(defender, 2, 14, this.enemy_Act[defender].posX, this.enemy_Act[defender].posY, false);
                        this.enemy_Act[defender].visible = false;
                        this.isValiableDefender[defender] = false;
                    }

                    this.InitialRemoveCounter = 0;
                    this.moveState = 3;
                }
                break;
            case 3:
                this.selectacter_index = 0;
                this.moveState = 0;
                this.enemyAttackConter = 0;
                this.isValiableAttacker[attacker] = false;
                this.stopexistence(attacker);
        }

    }

    /**
     * Attack by a sealed hero on another hero, with the same step structure as heroAttackEnemy;
     * the damage lands on the target's life.
     */
    private void heroAttackHero(int attacker, int defender) {
        switch(this.moveState) {
            case 0:
                boolean reachedX = false;
                boolean reachedY = false;
                int stepX = (this.fighterPoses[attacker][0] - (this.fighterPoses[defender][0] + 20)) / 5;
                int stepY = Math.abs(this.fighterPoses[attacker][1] - this.fighterPoses[defender][1]) / 5;
                if(this.battleAct[attacker].posX > this.battleAct[defender].posX + 20) {
                    this.battleAct[attacker].posX -= stepX;
                } else {
                    reachedX = true;
                }

                if(this.battleAct[attacker].posY > this.fighterPoses[defender][1] + stepY) {
                    this.battleAct[attacker].posY -= stepY;
                } else if(this.battleAct[attacker].posY < this.fighterPoses[defender][1] - stepY) {
                    this.battleAct[attacker].posY += stepY;
                } else {
                    reachedY = true;
                }

                if(this.battleAct[attacker].posX > this.battleAct[defender].posX + 20) {
                    this.battleAct[attacker].posX -= stepX;
                } else {
                    reachedX = true;
                }

                if(this.battleAct[attacker].posY > this.battleAct[defender].posY + stepY) {
                    this.battleAct[attacker].posY -= stepY;
                } else if(this.battleAct[attacker].posY < this.battleAct[defender].posY - stepY) {
                    this.battleAct[attacker].posY += stepY;
                } else {
                    reachedY = true;
                }

                if(reachedX && reachedY) {
                    ++this.InitialRemoveCounter;
                    if(this.InitialRemoveCounter > 5) {
                        this.battleAct[defender].posX = this.fighterPoses[defender][0] - 5;
                        this.battleAct[attacker].setAction(2);
                        this.moveState = 1;
                        this.InitialRemoveCounter = 0;
                    }
                }
                break;
            case 1:
                if(this.battleAct[attacker].isDone()) {
                    this.addEffect(defender, 5, 30, this.battleAct[defender].posX, this.battleAct[defender].posY + 1, true);
                    this.battleAct[defender].active = true;
                    this.hitStringIndex = rollHit(this.bColleNo.getDodgeChance(this.rolesID[defender]), this.bColleNo.getExp(this.rolesID[attacker]));
                    int damage = ResourceLoader.randInt(this.bColleNo.getMinDamage(this.rolesID[attacker]), this.bColleNo.getMaxDamage(this.rolesID[attacker]));
                    this.battleAct[defender].value = subClamp(damage * (100 + this.battleAct[attacker].atkPercent) / 100, this.bColleNo.getArmor(this.rolesID[defender]) + this.battleAct[defender].attackBonus);
                    if(this.battleAct[defender].value == 0) {
                        this.battleAct[defender].value = 1;
                    }

                    if(this.hitStringIndex == 1) {
                        this.battleAct[defender].value = 0;
                    } else if(this.hitStringIndex == 2) {
                        this.battleAct[defender].value += this.battleAct[defender].value;
                    }

                    this.bColleNo.setHp(this.rolesID[defender], subClamp(this.bColleNo.getHp(this.rolesID[defender]), this.battleAct[defender].value));
                    if(this.bColleNo.getHp(this.rolesID[defender]) <= 0) {
                        this.battleAct[defender].setAction(5);
                        this.isValiableAttacker[defender] = false;
                    } else if(this.bColleNo.getHp(this.rolesID[defender]) <= this.bColleNo.getMaxHp(this.rolesID[defender]) * 3 / 10) {
                        this.battleAct[defender].setAction(4);
                    }

                    if(this.bColleNo.getHp(this.rolesID[attacker]) <= this.bColleNo.getMaxHp(this.rolesID[attacker]) * 3 / 10) {
                        this.battleAct[attacker].setAction(4);
                    } else {
                        this.battleAct[attacker].setAction(0);
                    }

                    this.battleAct[attacker].posX = this.fighterPoses[attacker][0];
                    this.battleAct[attacker].posY = this.fighterPoses[attacker][1];
                    this.moveState = 2;
                }
                break;
            case 2:
                ++this.InitialRemoveCounter;
                if(this.InitialRemoveCounter > 2) {
                    this.InitialRemoveCounter = 0;
                    this.moveState = 3;
                }
                break;
            case 3:
                this.selectacter_index = 0;
                this.moveState = 0;
                this.enemyAttackConter = 0;
                this.isValiableAttacker[attacker] = false;
                this.stopexistence(attacker);
        }

    }

    /**
     * Index of the visible status effect on the given hero, or -1.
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
     * Index of the visible status effect on the given enemy, or -1.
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
    private void useSkill() {
        int mode;
        if((mode = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].mode) == 0) {
            int cost = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].totalCost;
            this.bColleNo.setMp(this.rolesID[this.player_index], this.bColleNo.getMp(this.rolesID[this.player_index]) - cost);
            return;
        }

        if(mode == 1) {
            int cost = this.bColleNo.learnedSkills[this.rolesID[this.player_index]][this.selectacter_index + this.shopItemIndex].totalCost;
            this.bColleNo.setRage(this.rolesID[this.player_index], this.bColleNo.getRage(this.rolesID[this.player_index]) - cost);
        }

    }

    /**
     * Clears every status on a hero: block, damage-over-time and seal. Buff and defend bonuses
     * stay.
     */
    private void roleRemoveTurn(int actor) {
        this.battleAct[actor].blockTurns = 0;
        this.battleAct[actor].effectAmount = 0;
        this.battleAct[actor].effectTurns = 0;
        this.battleAct[actor].sealTurns = 0;
    }

    /**
     * One round of enemy status countdowns; each status's effect is hidden when its turns reach 0.
     * Damage-over-time shrinks by a third each round.
     */
    private void tickEnemyStatus() {
        for(int index = 0; index < this.menuTabCount; ++index) {
            if(this.enemy_Act[index].atkPercentTurns > 0) {
                --this.enemy_Act[index].atkPercentTurns;
                if(this.enemy_Act[index].atkPercentTurns == 0) {
                    this.enemy_Act[index].atkPercent = 0;
                    if(this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                    }
                }
            }

            if(this.enemy_Act[index].attackBonusTurns > 0) {
                --this.enemy_Act[index].attackBonusTurns;
                if(this.enemy_Act[index].attackBonusTurns == 0) {
                    this.enemy_Act[index].attackBonus = 0;
                    if(this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                    }
                }
            }

            if(this.enemy_Act[index].blockTurns > 0) {
                --this.enemy_Act[index].blockTurns;
                if(this.enemy_Act[index].blockTurns == 0 && this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                    this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                }
            }

            if(this.enemy_Act[index].effectTurns > 0) {
                --this.enemy_Act[index].effectTurns;
                this.enemy_Act[index].effectAmount = this.enemy_Act[index].effectAmount * 2 / 3;
                if(this.enemy_Act[index].effectTurns == 0) {
                    this.enemy_Act[index].effectAmount = 0;
                    if(this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                        this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                    }
                }
            }

            if(this.enemy_Act[index].sealTurns > 0) {
                --this.enemy_Act[index].sealTurns;
                if(this.enemy_Act[index].sealTurns == 0 && this.findEnemyEffect(index) >= 0 && this.battleEffectActs[this.findEnemyEffect(index)].kind == 4 && !this.battleEffectActs[this.findEnemyEffect(index)].heroSide) {
                    this.battleEffectActs[this.findEnemyEffect(index)].visible = false;
                }
            }
        }

    }

    /**
     * Clears an enemy's statuses and hides its status effect, both when a new status replaces an
     * old one and when the enemy dies.
     */
    private void removeEnemyBreath(int enemy) {
        this.enemy_Act[enemy].blockTurns = 0;
        this.enemy_Act[enemy].effectAmount = 0;
        this.enemy_Act[enemy].effectTurns = 0;
        this.enemy_Act[enemy].sealTurns = 0;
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
        int level = this.bColleNo.getLevel(this.rolesID[actor]);
        if(this.bColleNo.getExp(this.rolesID[actor]) + this.battleAct[actor].expNeeded >= this.bColleNo.getExpToLevel(this.rolesID[actor])) {
            this.battleAct[actor].expNeeded = this.battleAct[actor].expNeeded - (this.bColleNo.getExpToLevel(this.rolesID[actor]) - this.bColleNo.getExp(this.rolesID[actor]));
            ++level;
            this.bColleNo.setLevel(this.rolesID[actor], level);
            this.bColleNo.setHp(this.rolesID[actor], this.bColleNo.getMaxHp(this.rolesID[actor]));
            this.bColleNo.setMp(this.rolesID[actor], this.bColleNo.getMaxMp(this.rolesID[actor]));
            this.bColleNo.setExp(this.rolesID[actor], 0);
            this.gainExp(actor);
            return;
        }

        this.bColleNo.setExp(this.rolesID[actor], this.bColleNo.getExp(this.rolesID[actor]) + this.battleAct[actor].expNeeded);
    }

    /**
     * Walks backwards from start to the nearest index whose flag is true, wrapping from 0 to
     * count-1. A start of -1, as left by a caller's decrement, is first moved to the last index.
     * At least one flag must be true; with none, the recursion never stops.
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
     * Walks forwards from start to the nearest index whose flag is true, wrapping past count-1 to
     * 0. A start of count, as left by a caller's increment, is first moved to 0. At least one flag
     * must be true; with none, the recursion never stops.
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
     * Subtraction that never goes below zero: 5 minus 8 gives 0, and 8 minus 5 gives 3. All
     * damage, life and status subtractions in this class go through it.
     */
    private static int subClamp(int base, int sub) {
        int result = 0;
        if(base - sub >= 0) {
            result = base - sub;
        }
        return result;
    }

    /**
     * Addition capped at ceiling: base 90 plus 20 with ceiling 100 gives 100. Rage and restored
     * life are capped this way.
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
     * A hero can act only while alive and not blocked.
     */
    public final void refreshHeroCanAct() {
        for(int index = 0; index < this.isValiableAttacker.length; ++index) {
            if(this.bColleNo.getHp(this.rolesID[index]) > 0 && this.battleAct[index].blockTurns <= 0) {
                this.isValiableAttacker[index] = true;
            } else {
                this.isValiableAttacker[index] = false;
            }
        }

    }

    /**
     * An enemy is a target, and still to act, while visible, meaning alive; a blocked one stays a
     * target, and the enemy turn passes it over.
     */
    public final void refreshEnemyCanAct() {
        for(int index = 0; index < this.isValiableDefender.length; ++index) {
            if(this.enemy_Act[index].visible) {
                this.isValiableDefender[index] = true;
            } else {
                this.isValiableDefender[index] = false;
            }
        }

    }

    /**
     * Creates an effect actor on top of the given hero or enemy. It takes the first hidden slot
     * already used for the same action; otherwise it appends at battleEffectActsNumber. The array
     * holds 100 slots and is only cleared in loadSprites.
     */
    private void addEffect(int index, int kind, int action, int x, int y, boolean heroSide) {
        // posY is stored one pixel lower than asked, so in paint's depth sort the effect is drawn
        // just after an actor on the same row.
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
            if(this.battleEffectActs[slotIndex].state == action && !this.battleEffectActs[slotIndex].visible) {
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
