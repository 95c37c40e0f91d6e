import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable {
   private int viewWidth = 160;
   private int viewHeight = 128;
   private static boolean cgSkipped = false;
   private String[] menuItems = null;
   private String[] aboutLines = null;
   private int pageIndex = 0;
   private int scrollOffset = 0;
   private int pageIndex2 = 0;
   private int cursorTick = 0;
   private int[] frameDelays = new int[]{12};
   private int[] frameCounts = new int[]{12};
   private boolean loading = false;
   private int animFrame = 0;
   private int animTimer = 0;
   private String[] labels = null;
   private int mapId = 0;
   private int dialogCount = 0;
   private int dropY;
   private int optionRow;
   private int lineIndex;
   private String[] choiceLabels;
   private int menuSelection;
   static int cachedX = -1;
   static int cachedY = -1;
   private int frameCount;
   private static int frameCounter = 0;
   private Thread gameThread;
   static boolean actionKey = false;
   static boolean altHeld = false;
   static boolean archiveCancelled = false;
   static boolean dirDown = false;
   static boolean dirLeft = false;
   static boolean battleActive = false;
   static boolean exitRequested = false;
   private static boolean attackQueued = false;
   private static boolean itemQueued = false;
   private static boolean escapeQueued = false;
   private static boolean shopQueued = false;
   private static boolean chatQueued = false;
   private static boolean paused = false;
   private static boolean introShown = false;
   private static boolean recallQueued = false;
   private int spriteCount;
   private static int objectCount;
   private Actor player;
   private Actor[] sprites;
   private Effect[] objects;
   public static Font font;
   private boolean attackPending;
   private int attackSourceId;
   private boolean advancing;
   private int counterValue;
   private int facing;
   private boolean attacking;
   private int attackTimer;
   private int damageValue;
   private int comboCount;
   private boolean dead;
   private int hp;
   private int mp;
   private int exp;
   private int level;
   private int gold;
   private int historyCount;
   private boolean finished;
   private int[] bonusSlots;
   private int targetX;
   private int lastTileIndex;
   private boolean scriptPending;
   private int rewardIndex;
   private int mapWidth;
   private int tileWidth;
   private int tileHeight;
   RoleManager engine;
   private boolean buyMode;
   private boolean fresh;
   public static boolean fadeOut = false;
   private int[][] npcSpawnLinks;
   private RewardBox diceRoll;
   private int diceSides;
   private int chapter;
   public static int boxState = 0;
   public int bonusLevel;
   public static boolean debugMode = false;
   public static boolean isTrial;
   private static int[] prices;
   private static int[] heroLevels;

   private void updateWorld() {
      try {
         this.updateSprites();

         for(int idx = 0; idx < this.spriteCount; ++idx) {
            if (this.sprites[idx].active) {
               if (this.attackPending) {
                  this.endAttack(this.sprites[idx]);
               }

               if (this.dead && this.level == this.sprites[idx].kind) {
                  this.walkSprite(this.sprites[idx]);
               }

               if (idx != 0 || !this.finished) {
                  this.faceSprite(this.player);
               }

               if (this.sprites[idx].kind != 0) {
                  if (idx != 0) {
                     this.advanceSprite(this.sprites[idx]);
                  } else if (!this.finished) {
                     this.advanceSprite(this.sprites[idx]);
                  }
               }

               this.sprites[idx].updateAnim();
            }

            // Only kind 63 sprites take part in the catch, chase, patrol and respawn logic below.
            // This runs whether or not the sprite is active, because inactive ones still have to
            // count toward their respawn.
            if (this.sprites[idx].kind == 63) {
               if (this.buyMode) {
                  // Once a catch has set buyMode, the loop stops here. Sprites after this index
                  // get no update for the rest of this frame.
                  break;
               }

               Actor npc = this.sprites[idx];
               // Squared distance from this sprite to the player, with no square root. The chase
               // branch below tests it against 2500, which is 50 pixels squared. For example, dx
               // 30 and dy 40 give 900 + 1600 = 2500, which is not below 2500, so that sprite does
               // not chase.
               int born = (npc.posX - this.player.posX) * (npc.posX - this.player.posX)
                  + (npc.posY - this.player.posY) * (npc.posY - this.player.posY);
               if (npc.kind == 63) {
                  if (npc.active) {
                     // The player's top-left corner is found by taking half the width and height
                     // off its centre. A catch does not count while the leader is in finished
                     // mode.
                     if (npc.hitTest(this.player.posX - (this.player.width >> 1), this.player.posY - (this.player.height >> 1), this.player, 0)
                        && !this.finished) {
                        int childType = npc.id;
                        int childRole = npc.idleTimer;
                        // remember the caught one as an (id, timer) pair
                        if (this.npcSpawnLinks != null) {
                           // Java arrays cannot grow, so the list is copied out and rebuilt one
                           // entry longer. The new (id, timer) pair always goes at the end. An id
                           // that is already present is not checked for, so it can appear twice.
                           int[][] links = new int[this.npcSpawnLinks.length][2];

                           int index;
                           for(index = 0; index < links.length; ++index) {
                              System.arraycopy(this.npcSpawnLinks[index], 0, links[index], 0, 2);
                           }

                           this.npcSpawnLinks = null;
                           this.npcSpawnLinks = new int[links.length + 1][2];

                           for(index = 0; index < links.length; ++index) {
                              System.arraycopy(links[index], 0, this.npcSpawnLinks[index], 0, 2);
                           }

                           this.npcSpawnLinks[links.length][0] = childType;
                           this.npcSpawnLinks[links.length][1] = childRole;
                        } else {
                           // The first catch creates a one-entry list. A null list means no caught
                           // sprites are recorded.
                           this.npcSpawnLinks = new int[1][2];
                           this.npcSpawnLinks[0][0] = childType;
                           this.npcSpawnLinks[0][1] = childRole;
                        }

                        // The sprite is hidden before buyMode is set, so on later frames it takes
                        // the respawn branch and cannot be caught again.
                        npc.active = false;
                        this.buyMode = true;
                        if (npc.state == 1) {
                           fadeOut = true;
                        } else {
                           fadeOut = false;
                        }

                        this.fresh = true;
                        // The player state is stored after every catch flag is set, so the stored
                        // state already includes this catch.
                        this.storePlayerState();
                     } else if (born < 2500 && !this.finished) {
                        // Within 50 pixels the sprite speeds up from 2 to 5 and turns toward the
                        // player. It only attacks when its way ahead is blocked.
                        npc.speedX = 5;
                        npc.speedY = 5;
                        npc.faceTarget(this.player);
                        if (this.isBlocked(npc)) {
                           npc.attack();
                        }
                     } else {
                        npc.speedX = 2;
                        npc.speedY = 2;
                        // Behavior 1 paces between directions 2 and 3, and behavior 2 between 0
                        // and 1. The direction flips on every frame it is not blocked. When
                        // frameCounter is 1, a start direction is forced first.
                        if (npc.behavior == 1) {
                           if (frameCounter == 1) {
                              npc.direction = 2;
                           }

                           if (this.isBlocked(npc)) {
                              npc.attack();
                           } else if (npc.direction == 2) {
                              npc.direction = 3;
                           } else if (npc.direction == 3) {
                              npc.direction = 2;
                           }
                        } else if (npc.behavior == 2) {
                           if (frameCounter == 1) {
                              npc.direction = 0;
                           }

                           if (this.isBlocked(npc)) {
                              npc.attack();
                           } else if (npc.direction == 0) {
                              npc.direction = 1;
                           } else if (npc.direction == 1) {
                              npc.direction = 0;
                           }
                        }

                        // keep it within 30 pixels of its home point
                        if (npc.posX > npc.homeX + 30) {
                           npc.direction = 2;
                        }

                        if (npc.posX < npc.homeX - 30) {
                           npc.direction = 3;
                        }

                        if (npc.posY > npc.homeY + 30) {
                           npc.direction = 0;
                        }

                        if (npc.posY < npc.homeY - 30) {
                           npc.direction = 1;
                        }
                     }
                  } else {
                     // An inactive sprite counts frames toward its respawn. Only the first list
                     // entry with a matching id gets the new timer.
                     ++npc.idleTimer;
                     int partId = npc.id;
                     int timer = npc.idleTimer;
                     int savedId = partId;
                     int savedTimer = timer;
                     if (this.npcSpawnLinks != null) {
                        for(int i = 0; i < this.npcSpawnLinks.length; ++i) {
                           if (this.npcSpawnLinks[i][0] == savedId) {
                              this.npcSpawnLinks[i][1] = savedTimer;
                              break;
                           }
                        }
                     }

                     // respawn at home and drop its stored entry
                     if (npc.idleTimer > 500) {
                        npc.idleTimer = 0;
                        npc.active = true;
                        npc.posX = npc.homeX;
                        npc.posY = npc.homeY;
                        int itemId = npc.id;
                        if (this.npcSpawnLinks != null) {
                           boolean foundAt = false;
                           int foundId = 0;

                           for(int j = 0; j < this.npcSpawnLinks.length; ++j) {
                              if (this.npcSpawnLinks[j][0] == itemId) {
                                 foundAt = true;
                                 foundId = j;
                                 break;
                              }
                           }

                           if (foundAt) {
                              // Removing the only entry sets the list back to null, which matches
                              // the "nothing recorded" state used above.
                              if (this.npcSpawnLinks.length == 1) {
                                 this.npcSpawnLinks = null;
                              } else {
                                 // Entries before foundId keep their place, and those after it
                                 // move down by one. For example, removing index 1 from [a,b,c]
                                 // gives [a,c]. Only the first matching id is removed.
                                 int[][] linksCopy = new int[this.npcSpawnLinks.length - 1][2];

                                 for(int j = 0; j < linksCopy.length; ++j) {
                                    if (j < foundId) {
                                       System.arraycopy(this.npcSpawnLinks[j], 0, linksCopy[j], 0, 2);
                                    } else if (j >= foundId) {
                                       System.arraycopy(this.npcSpawnLinks[j + 1], 0, linksCopy[j], 0, 2);
                                    }
                                 }

                                 this.npcSpawnLinks = null;
                                 this.npcSpawnLinks = new int[linksCopy.length][2];

                                 for(int j = 0; j < this.npcSpawnLinks.length; ++j) {
                                    System.arraycopy(linksCopy[j], 0, this.npcSpawnLinks[j], 0, 2);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         if (this.scriptPending && !this.attacking) {
            String command = ((String)null).substring(0, 2);
            int argument = Integer.parseInt(((String)null).substring(2));
            if (command.equals("go")) {
               // The argument packs two values as two decimal digits each. For example, 1234 gives
               // 12 and 34.
               this.jumpTo(argument / 100, argument % 100);
               this.scriptPending = false;
            }

            if (command.equals("to")) {
               // The argument packs three fields: scene, then two two-digit values. For example,
               // 31207 gives 3, 12 and 7.
               this.enterScene(argument / 10000, argument % 10000 / 100, argument % 100);
               this.scriptPending = false;
            }

            command.equals("mm");
         }

         int tX = 0;
         int tY = 0;
         // Map 50 holds gated entrances. Each collision side from 1 to 9 leads to one scene, and
         // only when chapter is above that side's threshold. Otherwise a dialog is shown.
         if (this.mapId == 50) {
            if (this.player != null) {
               tX = this.player.posX - (this.player.width >> 1);
               tY = this.player.posY - (this.player.height >> 1);
            }

            for(int idx = 0; idx < objectCount; ++idx) {
               if (this.objects[idx].active) {
                  if (this.objects[idx].collides(tX, tY, this.player, 0)) {
                     this.objects[idx].trigger(1);
                     // The entrance is only used when archiveCancelled is set while touching it.
                     // resetAction runs first, so one press cannot trigger twice.
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 0) {
                           this.enterScene(3, 7, 30);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].collides(tX, tY, this.player, 2)) {
                     this.objects[idx].trigger(2);
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 8) {
                           this.enterScene(5, 25, 30);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].collides(tX, tY, this.player, 3)) {
                     this.objects[idx].trigger(3);
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 19) {
                           this.enterScene(12, 3, 28);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].collides(tX, tY, this.player, 4)) {
                     this.objects[idx].trigger(4);
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 21) {
                           this.enterScene(16, 6, 24);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].collides(tX, tY, this.player, 5)) {
                     this.objects[idx].trigger(5);
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 42) {
                           this.enterScene(34, 4, 35);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].collides(tX, tY, this.player, 6)) {
                     this.objects[idx].trigger(6);
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 35) {
                           this.enterScene(32, 8, 37);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].collides(tX, tY, this.player, 7)) {
                     this.objects[idx].trigger(7);
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 29) {
                           this.enterScene(22, 18, 30);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].collides(tX, tY, this.player, 8)) {
                     this.objects[idx].trigger(8);
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 32) {
                           this.enterScene(28, 5, 38);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].collides(tX, tY, this.player, 9)) {
                     this.objects[idx].trigger(9);
                     if (archiveCancelled) {
                        resetAction();
                        if (this.chapter > 48) {
                           this.enterScene(38, 4, 39);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else {
                     // An object that is active but not touched gets trigger(0) on every frame.
                     this.objects[idx].trigger(0);
                  }
               }
            }
         }

         if (this.player != null) {
            this.sprites[0].posX = this.player.posX;
            this.sprites[0].posY = this.player.posY;
            // A forced move started by startMove ends once the player has gone comboCount times
            // speed from the start point. startMove stores the start X in attackTimer and the
            // start Y in damageValue. For example, at speed 4 with comboCount 1 it ends after 4
            // pixels. Vertical directions measure Y and horizontal ones measure X.
            if (this.attacking) {
               if (this.player.direction == 0
                  && Math.abs(this.player.posY - this.damageValue) >= this.comboCount * this.player.speedY) {
                  this.attacking = false;
                  cgSkipped = false;
                  this.attackTimer = 0;
                  this.damageValue = 0;
                  this.comboCount = 0;
                  resetAction();
               }

               if (this.player.direction == 1
                  && Math.abs(this.player.posY - this.damageValue) >= this.comboCount * this.player.speedY) {
                  this.attacking = false;
                  cgSkipped = false;
                  this.attackTimer = 0;
                  this.damageValue = 0;
                  this.comboCount = 0;
                  resetAction();
               }

               if (this.player.direction == 2
                  && Math.abs(this.player.posX - this.attackTimer) >= this.comboCount * this.player.speedX) {
                  this.attacking = false;
                  cgSkipped = false;
                  this.attackTimer = 0;
                  this.damageValue = 0;
                  this.comboCount = 0;
                  resetAction();
               }

               if (this.player.direction == 3
                  && Math.abs(this.player.posX - this.attackTimer) >= this.comboCount * this.player.speedX) {
                  this.attacking = false;
                  cgSkipped = false;
                  this.attackTimer = 0;
                  this.damageValue = 0;
                  this.comboCount = 0;
                  resetAction();
               }
            }

            // These per-frame values are reset before the input checks, so nothing is left over
            // from the previous frame.
            this.scriptPending = false;
            this.lastTileIndex = -1;
            // Row-major index of the tile under the player's centre. For example, with posY 70,
            // tileHeight 16, mapWidth 20, posX 35 and tileWidth 16, this is 4 * 20 + 2 = 82. A
            // zero tile size throws, and the catch below then drops the rest of the frame.
            this.rewardIndex = this.player.posY / this.tileHeight * this.mapWidth + this.player.posX / this.tileWidth;
            this.targetX = 0;
            this.facing = this.sprites[0].state;
            // a break out of this block skips the final position sync
            moveBlock: {
               if (actionKey) {
                  resetAction();
                  this.setState(14);
               } else if (altHeld) {
                  resetAction();
                  this.setState(12);
               } else if (attackQueued) {
                  resetAction();
               } else if (itemQueued) {
                  resetAction();
               } else if (shopQueued) {
                  resetAction();
               } else if (chatQueued) {
                  resetAction();
               } else if (paused) {
                  resetAction();
               } else if (introShown) {
                  resetAction();
                  this.startDialog(127, this.chapter, 0);
               } else if (recallQueued) {
                  resetAction();
                  // The toggle only happens when prices[0] has reached heroLevels[0]. Otherwise
                  // state 31 opens with boxState 0.
                  if (prices[0] >= heroLevels[0]) {
                     if (this.finished && this.canGather()) {
                        // Leaving finished mode fills the whole path history with the current
                        // position and puts every present follower on the player. This way
                        // followers do not trail along an old path.
                        for(int a = 0; a < this.player.pathX.length; ++a) {
                           this.player.pathX[a] = this.player.posX;
                           this.player.pathY[a] = this.player.posY;
                        }

                        for(int a = 1; a < this.engine.teamMembers.length; ++a) {
                           if (this.engine.teamMembers[a] != 0) {
                              this.sprites[a].posX = this.player.posX;
                              this.sprites[a].posY = this.player.posY;
                           }
                        }

                        this.sprites[0].setAnim(this.player.direction + 4);
                        this.finished = false;
                        // Breaking out here skips the sync at the end of this block. updateLeader
                        // and updateFollowers still run.
                        break moveBlock;
                     }

                     if (!this.finished) {
                        this.sprites[0].setAnim(this.player.direction + 8);
                        this.finished = true;
                        break moveBlock;
                     }
                  } else {
                     boxState = 0;
                     this.setState(31);
                  }
               } else if (dirDown) {
                  this.player.setMoveMode((byte)0);
                  if (!this.finished) {
                     this.sprites[0].setAnim(0);

                     for(int a = 1; a < this.engine.teamMembers.length; ++a) {
                        if (this.engine.teamMembers[a] != 0) {
                           // Each present follower is steered with its bonus slot. Slot index a -
                           // 1 lines up with team member a, since member 0 is the leader.
                           this.steerSprite(this.sprites[a], this.bonusSlots[a - 1]);
                        }
                     }

                     // In normal mode the leader moves at speed 4 and records each step at the
                     // head of its path history. In finished mode it moves at speed 8 without
                     // recording, and only once allFollowersReady is true.
                     if (this.canGather()) {
                        this.player.speedX = 4;
                        this.player.speedY = 4;
                        this.setStance(0);
                        this.shiftHistory();
                        this.player.pathX[0] = this.player.posX;
                        this.player.pathY[0] = this.player.posY;
                        ++this.historyCount;
                     }
                  } else {
                     this.sprites[0].setAnim(Actor.WALK_DOWN);
                     if (this.allFollowersReady()) {
                        this.player.speedX = 8;
                        this.player.speedY = 8;
                        this.setStance(0);
                     }
                  }
               } else if (dirLeft) {
                  this.player.setMoveMode((byte)1);
                  if (!this.finished) {
                     this.sprites[0].setAnim(Actor.LEFT_MOVE);

                     for(int a = 1; a < this.engine.teamMembers.length; ++a) {
                        if (this.engine.teamMembers[a] != 0) {
                           this.steerSprite(this.sprites[a], this.bonusSlots[a - 1]);
                        }
                     }

                     if (this.canGather()) {
                        this.player.speedX = 4;
                        this.player.speedY = 4;
                        this.setStance(1);
                        this.shiftHistory();
                        this.player.pathX[0] = this.player.posX;
                        this.player.pathY[0] = this.player.posY;
                        ++this.historyCount;
                     }
                  } else {
                     this.sprites[0].setAnim(Actor.LEFT_ATTACK);
                     if (this.allFollowersReady()) {
                        this.player.speedX = 8;
                        this.player.speedY = 8;
                        this.setStance(1);
                     }
                  }
               } else if (battleActive) {
                  this.player.setMoveMode((byte)2);
                  if (!this.finished) {
                     this.sprites[0].setAnim(Actor.UP_MOVE);

                     for(int a = 1; a < this.engine.teamMembers.length; ++a) {
                        if (this.engine.teamMembers[a] != 0) {
                           this.steerSprite(this.sprites[a], this.bonusSlots[a - 1]);
                        }
                     }

                     if (this.canGather()) {
                        this.player.speedX = 4;
                        this.player.speedY = 4;
                        this.setStance(2);
                        this.shiftHistory();
                        this.player.pathX[0] = this.player.posX;
                        this.player.pathY[0] = this.player.posY;
                        ++this.historyCount;
                     }
                  } else {
                     this.sprites[0].setAnim(Actor.UP_ATTACK);
                     if (this.allFollowersReady()) {
                        this.player.speedX = 8;
                        this.player.speedY = 8;
                        this.setStance(2);
                     }
                  }
               } else if (exitRequested) {
                  this.player.setMoveMode((byte)3);
                  if (!this.finished) {
                     this.sprites[0].setAnim(Actor.RIGHT_ATTACK);

                     for(int a = 1; a < this.engine.teamMembers.length; ++a) {
                        if (this.engine.teamMembers[a] != 0) {
                           this.steerSprite(this.sprites[a], this.bonusSlots[a - 1]);
                        }
                     }

                     if (this.canGather()) {
                        this.player.speedX = 4;
                        this.player.speedY = 4;
                        this.setStance(3);
                        this.shiftHistory();
                        this.player.pathX[0] = this.player.posX;
                        this.player.pathY[0] = this.player.posY;
                        ++this.historyCount;
                     }
                  } else {
                     this.sprites[0].setAnim(Actor.RIGHT_MOVE);
                     if (this.allFollowersReady()) {
                        this.player.speedX = 8;
                        this.player.speedY = 8;
                        this.setStance(3);
                     }
                  }
               } else if (archiveCancelled) {
                  resetAction();
                  if (this.player.hasAction) {
                     if (this.player.actionCode == 32) {
                        this.startDialog(32, this.player.actionTarget, 0);
                     } else if (this.player.actionCode == 33) {
                        this.startDialog(33, 6, 0);
                     } else if (this.player.actionCode == 34) {
                        this.startDialog(34, this.player.actionTarget, 0);
                     } else if (this.player.actionCode == 65) {
                        // Only a box that is not yet opened (state 1) rolls a new RewardBox. A
                        // result of 0 opens it at once. A result of 1 needs prices[1] to reach
                        // heroLevels[1], or else state 31 opens with boxState 1. Any other result
                        // does nothing.
                        if (this.sprites[this.player.actionTarget].state != 1) {
                           this.diceRoll = null;
                           this.diceRoll = new RewardBox(this.diceSides);
                           if (this.diceRoll.gold == 0) {
                              this.sprites[this.player.actionTarget].setAnim(1);
                              this.markSlotUsed(this.mapId, this.player.actionTarget);
                              this.setState(28);
                           } else if (this.diceRoll.gold == 1) {
                              if (prices[1] < heroLevels[1]) {
                                 boxState = 1;
                                 this.setState(31);
                              } else {
                                 this.sprites[this.player.actionTarget].setAnim(1);
                                 this.markSlotUsed(this.mapId, this.player.actionTarget);
                                 this.setState(28);
                              }
                           }
                        }
                     } else if (this.player.actionCode == 39) {
                        this.setState(32);
                     }
                  }
               } else if (!this.finished) {
                  this.sprites[0].setAnim(this.player.direction + 4);

                  // With no input, each present follower changes from its moving animation to the
                  // matching standing one.
                  for(int a = 1; a < this.engine.teamMembers.length; ++a) {
                     if (this.engine.teamMembers[a] != 0) {
                        Actor follower = this.sprites[a];
                        if (follower.state == Actor.LEFT_MOVE) {
                           follower.setAnim(Actor.STAND_LEFT);
                        }

                        if (follower.state == 0) {
                           follower.setAnim(Actor.STAND_DOWN);
                        }

                        if (follower.state == Actor.UP_MOVE) {
                           follower.setAnim(Actor.STAND_UP);
                        }

                        if (follower.state == Actor.RIGHT_ATTACK) {
                           follower.setAnim(Actor.STAND_RIGHT);
                        }
                     }
                  }
               } else {
                  this.sprites[0].setAnim(this.player.direction + 8);
               }

               this.sprites[0].posX = this.player.posX;
               this.sprites[0].posY = this.player.posY;
            }

            this.updateLeader();
            this.updateFollowers();
         }

         this.updateCamera();
         this.updateEffects();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * The pending attack is only cleared by the sprite whose kind matches attackSourceId, and only
    * once its task is done. counterValue only goes up while advancing is set.
    */
   private void endAttack(Actor enemy) {
      if (enemy.kind == this.attackSourceId && enemy.task.done) {
         this.attackPending = false;
         this.attackSourceId = 0;
         enemy.task = null;
         if (this.advancing) {
            ++this.counterValue;
         }
      }
   }

   private void clearMoveState() {
      this.attacking = false;
      this.attackTimer = 0;
      this.damageValue = 0;
      this.comboCount = 0;
   }

   /**
    * Records the start position and raises the direction flag so that updateWorld walks the player
    * until the distance check ends the move. Direction values outside 0 to 3 set no flag.
    */
   private void startMove(int direction, int steps) {
      this.attackTimer = this.player.posX;
      this.damageValue = this.player.posY;
      this.comboCount = 1;
      cgSkipped = true;
      this.attacking = true;
      if (direction == 0) {
         dirDown = true;
      }

      if (direction == 1) {
         dirLeft = true;
      }

      if (direction == 2) {
         battleActive = true;
      }

      if (direction == 3) {
         exitRequested = true;
      }
   }

   private void clearSkillState() {
      this.dead = false;
      this.hp = 0;
      this.mp = 0;
      this.exp = 0;
      this.level = 0;
      this.gold = 0;
   }

   private void turnSprite(Actor enemy, int direction) {
      enemy.speedX = 4;
      enemy.speedY = 4;
      int rangeX = enemy.rangeX;
      // rangeY is taken 30 lower before it is compared with the 160 centre line.
      int rangeY = enemy.rangeY - 30;
      // true unless the sprite is already on the near side of the screen centre in that direction
      boolean outside = direction == 3 ? rangeX >= 120
         : direction == 2 ? rangeX <= 120
         : direction == 1 ? rangeY >= 160
         : direction == 0 ? rangeY <= 160 : true;
      if (outside) {
         // The sprite only steps when the target cell is free. In every other case it is given the
         // full 240 by 320 bounds in that direction.
         if (this.canStand(direction, enemy.speedX, enemy.speedY)) {
            enemy.step(direction);
            return;
         }
         enemy.setBounds(direction, 0, 0, 240, 320);
         return;
      }
      enemy.setBounds(direction, 0, 0, 240, 320);
   }
}
