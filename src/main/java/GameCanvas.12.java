import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas driving scene loading, the per-frame scene script and choice menus; the screen state
 * lives in the static cachedY and picks the per-frame branch in updateGame.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static int cachedX=-1, cachedY=-1;
	public static boolean battleWon;
	public static boolean duelFlag;
	private int menuType;
	private int cursor;
	private String[] choices;
	private int battleMode = 0;
	public int count =0;
	private boolean fresh=false;
	private boolean buyMode=false;
	private boolean finished=false;
	public static boolean fadeOut;
	private boolean battleOver = false;
	private boolean fadeActive = false;
	private int fadeTimer2 = 0;
	private boolean ended = false;

	public static int stageId;
	RoleManager engine;
	private int[][] eventTable;
	private boolean dialogDone;
	private boolean shopOpened=false;
	
	private int chapter = 0;
	private String[] labels = null;
	private int lineIndex;
	private int scrollOffset = 0;

	private int offsetC;
	private int offsetD;

	private String[] choiceLabels;

	private int pageIndex2 = 0;
	private int cursorTick = 0;
	private Actor player;

	public static Font font;
	private int frameCount = 0;
	private int animFrame = 0;
	private int animTimer = 0;

	static boolean archiveCancelled = false;
	static boolean dirDown = false;
	static boolean dirLeft = false;
	static boolean battleActive = false;
	static boolean exitRequested = false;
	private int shakeTimer;
	private static int frameCounter2 = 0;
	private Vector eventQueue;
	private boolean animRunning;
	private Effect[] objects;
	private int[] cutsceneParams;
	private boolean moveLocked;
	private Actor[] sprites;
	private Vector messageQueue;
	private int viewHeight = 128;
	private boolean confirmPending;
	private int confirmIndex;
	private boolean attackPending; 
	private int attackSourceId; 
	private boolean advancing; 
	private int counterValue; 
	private int cutsceneTarget;
	private int spriteCount; 
	private static int objectCount; 
	private String mapName;
	private boolean cameraLocked; 
	private int cameraX; 
	private int cameraY2;
	private int tileSize; 
	private int cameraX2; 
	private int fadeTimer; 
	private int tileWidth; 
	private int tileHeight;
	private int offsetA; 
	private int offsetB; 
	private int mapId = 0; 
 
	private static boolean cgSkipped = false; 
	private boolean loading = false; 
	private Image centerImage; 
	private static Image[] buttonImages = null;

	private int animationCounter;

	static boolean dirUp = false; 

	private boolean dead;
	private int hp ,mp ,exp ,level,gold;

	/**
	 * Rebuilds the current chapter's scene from scratch. Any exception is printed and swallowed,
	 * so a failed load leaves the scene partly reset and never reaches changeScreen(49).
	 */
	private void loadScene()
	{
		try
		{
			frameCounter2 = 0;
			clearMoveState();
			refresh();
			clearSkillState();
			refresh();
			resetScene();
			refresh();
			refresh();
			// Both sprite and object arrays keep their length; only the slots and the counts are
			// cleared, so loops bounded by spriteCount skip the old entries.
			for (int i = 0; i < this.sprites.length; ++i) {
				this.sprites[i] = null;
			}
			this.spriteCount = 0;
			for (int i = 0; i < this.objects.length; ++i) {
				this.objects[i] = null;
			}
			objectCount = 0;
			refresh();
			// A fresh array is made on every load, so the null checks below always pass and all
			// three button images are reloaded each time.
			buttonImages = new Image[3];
			if (buttonImages[0] == null) {
				buttonImages[0] = ResourceLoader.loadImage("/ui/b0.png");
			}
			if (buttonImages[1] == null) {
				buttonImages[1] = ResourceLoader.loadImage("/ui/b1.png");
			}
			if (buttonImages[2] == null) {
				buttonImages[2] = ResourceLoader.loadImage("/ui/bn.png");
			}
			refresh();
			loadTeamImages2();
			refresh();
			String mapPrefix = "/map/";
			refresh();
			
			// mapName is cleared so it is only non-null if parseSceneFile sets it; loadMap and the
			// substring below rely on that for every chapter except 14.
			this.mapName = null;
			refresh();
			
			this.messageQueue = null;
			this.eventQueue = null;
			this.messageQueue = new Vector();
			this.eventQueue = new Vector();
			// Chapter 14 has no scene file or map; it shows a single full-screen image instead.
			if (this.chapter != 14) {
				parseSceneFile(new StringBuffer("/cartoon/c").append(this.chapter).append(".scene").toString());
			}
			refresh();
			if (this.chapter != 14) {
				loadMap(new StringBuffer(String.valueOf(mapPrefix)).append(this.mapName).append(".map").toString());
			}
			refresh();
			if (this.chapter != 14) {
				// The map id is the digits after the first three characters of the map name; a
				// name of three characters or fewer, or with non-digits after them, throws and
				// aborts the load.
				this.mapId = Integer.parseInt(this.mapName.substring(3));
			} else if (this.centerImage == null) {
				this.centerImage = ResourceLoader.loadImage("/cg/cg1.png");
			}
			refresh();
			// Chapter 7 with battleMode 1 or 2 skips loadCartoonData; every other combination
			// loads it.
			if ((this.chapter != 7) || (this.battleMode != 1)) {
				if ((this.chapter != 7) || (this.battleMode != 2)) {
					loadCartoonData(this.chapter);
				}
			}
			refresh();
			if (this.chapter != 14) {
				buildMap(true);
			} else {
				addFlaggedNpc("fengqy", 0, 0, 0, 1, 1);
				this.tileWidth = 16;
				this.tileHeight = 16;
				// Player start column and row for chapter 14 come from a 240 by 320 area split
				// into 16-pixel tiles: 240/16 = 15 and 320/16 = 20.
				this.pageIndex2 = 240 / this.tileWidth;
				this.cursorTick = 320 / this.tileHeight;
			}
			refresh();
			initPlayerAt(this.pageIndex2, this.cursorTick);
			refresh();
			this.mapName = null;
			refresh();
			setupScene();
			refresh();
			this.advancing = true;
			this.counterValue = 0;
			refresh();
			cgSkipped = false;
			changeScreen(49);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Per-frame update. While battleOver or fadeActive is set, everything except state 29 is
	 * frozen for the frame.
	 */
	private void updateGame()
	{
		updateMusic(1);
		if (this.cachedY != 29 && (this.battleOver || this.fadeActive)) {
			return;
		}
		switch (this.cachedY) {
			case 10: 
				if (!cgSkipped) {
					advanceDialog();
				}
				break;
			case 11:
				try
				{
					// advancing means the scene script is playing; otherwise the player moves
					// freely and map events are checked.
					if (this.advancing)
					{
						if (dirUp) {
							this.player.setDirection((byte) 0);
							faceDirection(0);
						} else if (dirLeft) {
							this.player.setDirection((byte) 1);
							faceDirection(1);
						} else if (battleActive) {
							this.player.setDirection((byte) 2);
							faceDirection(2);
						} else if (exitRequested) {
							this.player.setDirection((byte) 3);
							faceDirection(3);
						}
						// Outside chapter 7 battleModes 1 and 13 the event table is run; those two
						// battle modes use the fixed dialog sequences below, stepped by
						// counterValue.
						if ((this.chapter != 7) || (this.battleMode != 1)) {
							if ((this.chapter != 7) || (this.battleMode != 13)) {
								// Only the entry whose index equals counterValue runs, so at most
								// one script event is handled per frame. Most cases wait for
								// another step to advance counterValue; cases 5, 8 and 11 advance
								// it themselves.
								for (int i = 0; i < this.eventTable.length; i += 1) {
									if (this.counterValue == i) {
										// run the current entry of the scene script by its event type
										switch (this.eventTable[i][0]) {
										case 0:
											prepareDialog(this.eventTable[i][1]);
											startDialog(this.eventTable[i][1], this.eventTable[i][2], this.eventTable[i][3]);
											break;
										case 1:
											prepareDialog(this.eventTable[i][1]);
											
											int id = this.eventTable[i][1];
									        int val = this.eventTable[i][2];
											// The pending flags (attackPending, confirmPending,
											// moveLocked, dead) make an entry start only once even
											// though it is seen again every frame until
											// counterValue moves on.
											if (!this.attackPending) {
												this.attackPending = true;
												this.attackSourceId = id;
												for (int index = 0; index < this.spriteCount; index += 1) {
													if (this.sprites[index].id == id) {
														this.sprites[index].startAttack(val);
													}
												}
											}
											break;
										case 2:
											id = this.eventTable[i][1];
											int val2 = this.eventTable[i][2];
											if (!this.confirmPending) {
												this.confirmPending = true;
												this.confirmIndex = id;
												this.cameraX = val2;
												// The player's step is forced to 16 in both axes
												// while a scripted walk is pending.
												this.player.stepX = (this.player.stepY = 16);
												cgSkipped = true;
											}
											break;
										case 3:
											id = this.eventTable[i][1];
											if (!this.moveLocked) {
												this.moveLocked = true;
												this.fadeTimer = id;
												this.shakeTimer  =0;
											}
											break;
										case 4:
											moveNpc(this.eventTable[i][1], this.eventTable[i][2]);
											break;
										case 5:
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											for (int index = 0; index < this.spriteCount; index += 1) {
												if (this.sprites[index].id == id) {
													this.sprites[index].setAction(val2);
												}
											}
											if (this.advancing) {
												this.counterValue += 1;
											}
											break;
										case 6:
											showDialog(ResourceLoader.loadText("/say/tishi.say", this.eventTable[i][1]));
											break;
										case 7:
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											int val3 = this.eventTable[i][3];
											if (!this.dead) {
												for (int index = 0; index < this.spriteCount; index += 1) {
													if (this.sprites[index].id == id) {
														// hp and mp hold the target sprite's position and
														// gold its id; the sprite loop below follows only
														// the sprite whose id equals gold.
														this.hp =this.sprites[index].posX;
														this.mp =this.sprites[index].posY;
														this.cameraY2 = 0;
														 this.cameraX2 = 0;
														this.player.posX =  this.player.posY = 0;
														this.player.moveX =  this.player.moveY = 0;
														 this.cameraLocked = true;
														walkTo(this.sprites[index].posX, this.sprites[index].posY);
													}
												}
												this.level = val2;
												this.gold=id;
												this.exp=val3;
												cgSkipped = true;
												this.dead = true;
											}
											break;
										case 8:
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											for (int index = 0; index < this.spriteCount; index += 1) {
												if (this.sprites[index].id == id) {
													if (val2 == 0) {
														this.sprites[index].visible = false;
													}
													if (val2 == 1) {
														this.sprites[index].visible = true;
													}
												}
											}
											if (this.advancing)
												this.counterValue += 1;
											break;
										case 9:
											id = this.eventTable[i][1];
											if (!this.confirmPending) {
												for (int index = 0; index < this.spriteCount; index += 1) {
													if (this.sprites[index].id == id) {
														// Converts the sprite's pixel position to tile
														// indices; tileSize must be non-zero here. If no
														// sprite has the id, the previous confirmIndex and
														// cameraX are reused.
														this.confirmIndex = (this.sprites[index].posX / this.tileSize);
														this.cameraX = (this.sprites[index].posY / this.tileSize);
														break;
													}
												}
												this.confirmPending = true;
												this.player.stepX = ( this.player.stepY = 16);
												cgSkipped = true;
											}
											break;
										case 10:
											id = this.eventTable[i][1];
											// First pass only starts the fade; the transition body
											// runs on a later frame once fadeActive has been
											// cleared, with fadeTimer2 back at 0.
											if (this.fadeTimer2 == 0) {
												this.fadeActive = true;
												
											}
											if (!this.fadeActive) {
												this.finished=shopOpened;
												shopOpened=false;
												if (id == 0) {
													this.cachedY = -1;
													this.chapter += 1;
													this.changeScreen(48);
												} else if (id == 1) {
													storePlayerState();
													// counterValue still equals i here, so this reads
													// the same entry being handled.
													this.mapId = this.eventTable[this.counterValue][2];
													this.advancing = false;
													cgSkipped = false;
													this.counterValue = 0;
													this.chapter += 1;
													this.changeScreen(7);
												} else if (id == 2) {
													this.advancing = false;
													cgSkipped = false;
													this.battleMode = this.eventTable[this.counterValue][2];
													if ( this.eventTable[this.counterValue][3]==0) {
														this.fresh=false;
													} else if ( this.eventTable[this.counterValue][3]==1) {
														this.fresh=true;
													}
													this.buyMode=true;
													this.ended = true;
													// For battleModes 1, 7 and 12 every team member's
													// attack and defense is reset to its total value
													// before battleWon is set.
													if ((this.battleMode == 1) || (this.battleMode == 7)
															|| (this.battleMode == 12)) {
														for (int i2 = 0; i2 < this.engine.teamMembers.length; i2 += 1) {
															this.engine.setAttack(this.engine.teamMembers[i2],
																	this.engine.getTotalAttack(this.engine.teamMembers[i2]));
															this.engine.setDefense(this.engine.teamMembers[i2],
																	this.engine.getTotalDefense(this.engine.teamMembers[i2]));
														}
														this.battleWon = true;
													} else {
														this.battleWon = false;
													}
													this.counterValue = 0;
													this.chapter += 1;
												}
												// Shared cleanup for every id once the fade is over,
												// including ids other than 0, 1 and 2, which change
												// no screen.
												this.dialogDone = false;
												this.centerImage = null;
												this.fadeTimer2 = 0;
											}
											break;
										case 11:
											
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											val3 = this.eventTable[i][3];
											for (int index = 0; index < this.spriteCount; index += 1) {
												if (this.sprites[index].id == id) {
													this.sprites[index].posX = val2;
													this.sprites[index].posY = val3;
												}
											}
											if (this.advancing) {
												this.counterValue += 1;
											}
											break;
										case 12:
											
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											 val3 = this.eventTable[i][3];
											 // Cutscene parameters are stored as id, second value,
											 // third value in that order.
											 int val4 = val2;
											 int val5 = id;
											this.animRunning = true;
											this.cutsceneParams[0] = val5;
											this.cutsceneParams[1] = val4;
											this.cutsceneParams[2] = val3;
											break;
										case 13:
											setTextStyle(this.eventTable[i][1]);
											break;
										case 14:
											
											id = this.eventTable[i][1];
											stageId = id;
											setState(31);
											break;
										case 15:
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											int val6 = val2;
											int val7 = id;
											this.cutsceneTarget = val7;
											this.animRunning = true;
											// Unlike case 12, the target id goes to cutsceneTarget
											// and only the second value is kept as a parameter.
											this.cutsceneParams[0] = val6;
											this.cutsceneParams[1] = 0;
											this.cutsceneParams[2] = 0;
											setState(29);
										}
									}
								}
							} else if (this.counterValue == 0) {
								prepareDialog(1);
								startDialog(3, 6, 0);
							} else if (this.counterValue == 1) {
								prepareDialog(2);
								startDialog(1, 26, 0);
							} else {
								this.battleMode = 0;
								this.cachedY = -1;
								this.changeScreen(48);
							}
						} else if (duelFlag)
						{
							if (this.counterValue == 0)
							{
								prepareDialog(1);
								startDialog(1, 25, 0);
							} else {
								if (this.counterValue == 1)
								{
									prepareDialog(2);
									startDialog(3, 5, 0);
								} else {
									if (this.counterValue == 2)
									{
										showDialog("\u662f\u5426\u8ddf\u5e08\u59b9\u518d\u6bd4\u4e00\u573a?");
									} else
									{
										if (this.counterValue == 3)
										{
											setTextStyle(7);
										} else
										{
											if (this.counterValue == 4)
											{
												prepareDialog(1);
												startDialog(1, 27, 0);
											} else
											{
												if (this.counterValue == 5)
												{
													prepareDialog(1);
													startDialog(3, 7, 0);
												} else
												{
													this.battleMode = 0;
													this.cachedY = -1;
													this.changeScreen(48);
												}
											}
										}
									}
								}
							}
						} else if (this.counterValue == 0)
						{
							prepareDialog(1);
							startDialog(1, 28, 0);
						} else {
							if (this.counterValue == 1)
							{
								prepareDialog(2);
								startDialog(3, 8, 0);
							} else {
								if (this.counterValue == 2)
								{
									prepareDialog(2);
									startDialog(1, 29, 0);
								} else
								{
									this.battleMode = 0;
									this.cachedY = -1;
									this.changeScreen(48);
								}
							}
						}
					} else if (this.player != null) {
						tryMove();
						checkEvents();
					}
					updateSprites();
					// Every visible sprite also triggers updatePlayer on the player, so the player
					// is updated once per visible sprite per frame. Sprite id 0 is excluded from
					// updateNpc.
					for (int j = 0; j < this.spriteCount; j += 1) {
						if (this.sprites[j].visible) {
							if (this.attackPending) {
								endAttack(this.sprites[j]);
							}
							if (this.dead) {
								if (this.gold == this.sprites[j].id) {
									walkSprite(this.sprites[j]);
								}
							}
							updatePlayer(this.player);
							if (this.sprites[j].id != 0) {
								updateNpc(this.sprites[j]);
							}
							this.sprites[j].update();
						}
					}
					postUpdate();
					finishUpdate();
					return;
				}catch (Exception e) {
					e.printStackTrace();
					return;
				}
			case 17:
				handleInput();
				return;
			case 27: 
				updateTransition();
				return;
			case 28: 
				return;
			case 29: 
				updateCredits();
				return;
			case 30: 
				handleChoice();
				return;
			case 31: 
				updateStage();
				return;
			default: 
				break;
		}
	}



	
	/**
	 * Sets up the choice menu for the given style and switches to the choice state 30. Styles
	 * outside 0 to 7 leave choices null while still switching state.
	 */
	private void setTextStyle(int style)
	{
		this.menuType = style;
		this.cursor = 0;
		this.choices = null;
		switch (style) {
		case 0: 
			this.choices = new String[2];
			this.choices[0] = "\u82f1\u52c7\u4ece\u620e";
			this.choices[1] = "\u9690\u5c45\u5c71\u6797";
			break;
		case 1: 
			this.choices = new String[2];
			this.choices[0] = "\u5e7f\u6d4e\u5929\u4e0b";
			this.choices[1] = "\u5e7f\u62db\u95e8\u5f92";
			break;
		case 2: 
			this.choices = new String[3];
			this.choices[0] = "\u9664\u5f3a\u6276\u5f31";
			this.choices[1] = "\u4fdd\u5bb6\u62a4\u56fd";
			this.choices[2] = "\u5f3a\u8eab\u5065\u4f53";
			break;
		case 3: 
			this.choices = new String[2];
			this.choices[0] = "\u4fee\u4e3a";
			this.choices[1] = "\u6c14\u529b";
			break;
		case 4: 
			this.choices = new String[2];
			this.choices[0] = "\u4ee5\u653b\u4ee3\u5b88";
			this.choices[1] = "\u4ee5\u67d4\u514b\u521a";
			break;
		case 5: 
			this.choices = new String[2];
			this.choices[0] = "\u6c14\u8d28\u5f88\u597d";
			this.choices[1] = "\u975e\u5e38\u6f02\u4eae";
			break;
		case 6:
		// Styles 6 and 7 share the same two-option menu.
		case 7: 
			this.choices = new String[2];
			this.choices[0]="\u662f";
			this.choices[1]="\u5426";
			break;
		}
		setState(30);
	}
}
