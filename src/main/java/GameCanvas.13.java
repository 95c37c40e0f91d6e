import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	private static boolean sceneFinished = false;
	private boolean stateFlag;
	private int offsetA;
	private int offsetB;
	private int dropY;

	private int offsetC;
	static int cachedX = -1;
	static int cachedY = -1;
	private static int frameCounter = 0;
	
	static boolean actionKey = false;
	static boolean altHeld = false;
	static boolean archiveCancelled = false;
	static boolean dirDown = false;
	static boolean dirLeft = false;

	static boolean battleActive = false;
	
	static boolean exitRequested = false;
	
	private Actor[] sprites;
	public static Font font;

	private static Image[] tileImages = null;
	private boolean advancing;

	private int counterValue;
	
	private String[] creditLines;
	private int scrollOffset2;
	private int[] bonusSlots;
	
	private int cameraX2;
	private int cameraY;
	
	RoleManager engine;

	public static boolean battleResult;
	
	private boolean ended;

	private int battleMode;
	private boolean buyMode;
	private boolean fresh; 
	private Image[] dialogFrame;
	
	private int animFrame2;
	private boolean animRunning;
	private Actor[] enemies;
	private Layer effectLayer;
	private Actor actorSprite;
	private Layer actorSheet;
	private Image cgImage;

	private int[] cutsceneParams;
	private int cutsceneTarget;

	private int menuType;
	private int cursor;
	private String[] choices;
	private String[] lines;
	
	private static int boxType;
	
	public static int boxState;
	
	public int bonusLevel;
	public int bonusStage;
	
	public static boolean cutsceneDone;
	
	private static int[] prices;

	// Draws one frame of the scene effect with the given id and advances it.
	private void drawSceneEffect(Graphics graphics, int stage) {
		ResourceLoader.resetClip(graphics);
		// Each case draws one frame per call; finished effects clear animRunning and, only while
		// advancing, bump counterValue and reset animFrame2 so the next scripted step can start.
		switch (stage) {
		case 0:
			return;
		case 1:
			// Alternating -5/+5 shakes the camera; after an even number of frames cameraX2 is back
			// where it started, e.g. 12 frames leave it unchanged.
			if (animFrame2 % 2 == 0) {
				cameraX2 -= 5;
			} else {
				cameraX2 += 5;
			}

			animFrame2++;
			// Frames 0..11 run, so the shake or flash lasts 12 calls before it ends.
			if (animFrame2 > 11) {
				animRunning = false;
				if (advancing) {
					counterValue++;
					animFrame2 = 0;
					return;
				}
			}
			break;
		case 2:
		case 3:
			// Filling white then black on even frames makes the screen flash, with 6 black and 6
			// white frames over the 12-frame run.
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			if (animFrame2 % 2 == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			animFrame2++;
			if (animFrame2 > 11) {
				animRunning = false;
				if (advancing) {
					counterValue++;
					animFrame2 = 0;
					return;
				}
			}
			break;
		case 4:
			// The petal sheet and its 30 actors are built once and kept until resetEffects clears
			// them; this case never ends on its own.
			if (effectLayer == null) {
				effectLayer = new Layer("/ui/taohua.sprite", "/ui/taohua.png");
				enemies = new Actor[30];
				for (int i = 0; i < 30; i++) {
					int startX = Math.abs(ResourceLoader.randInt(0, 240));
					enemies[i] = new Actor(effectLayer, 0, startX, 0);
					enemies[i].setAction(Math.abs(ResourceLoader.randInt(0, 3)));
					enemies[i].speedX = ResourceLoader.randInt(-5, 5);
					enemies[i].speedY = 0;
				}
				// Only one petal starts falling; the others begin with speedY 0 and gain speed
				// when the petal before them rerolls.
				enemies[0].speedY = Math.abs(ResourceLoader.randInt(1, 5));
			}
			for (int i = 0; i < 30; i++)
				enemies[i].draw(graphics, cameraX2, cameraY);
			for (int i = 0; i < 30; i++) {
				enemies[i].x += enemies[i].speedX;
				enemies[i].y += enemies[i].speedY;
				// tick is rerolled every frame, so the speedX change below fires only when
				// randomInt returns a value above 15.
				enemies[i].tick = Math.abs(ResourceLoader.randInt(0, 16));
				if (enemies[i].tick > 15) {
					enemies[i].speedX = ResourceLoader.randInt(-5, 5);
					enemies[i].tick = 0;
					// Rerolling hands a fall speed to the next petal, wrapping from 29 back to 0,
					// so falling spreads along the array.
					if (i < 29)
						enemies[i + 1].speedY = Math.abs(ResourceLoader.randInt(1, 5));
					else if (i == 29)
						enemies[0].speedY = Math.abs(ResourceLoader.randInt(1, 5));
				}
				// Petals that fall below the screen restart at the top.
				if (enemies[i].y > 320) {
					enemies[i].y = 0;
					enemies[i].x = Math.abs(ResourceLoader.randInt(0, 240));
					enemies[i].speedX = ResourceLoader.randInt(-5, 5);
					enemies[i].tick = 0;
				}
				enemies[i].update();
			}
			return;
		case 5:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			if (animFrame2 % 2 == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			animFrame2++;
			if (animFrame2 > 11) {
				animRunning = false;
				if (advancing) {
					counterValue++;
					animFrame2 = 0;
					return;
				}
			}
			break;
		case 6:
			// These eight values are passed to WipeEffect.draw in order; the wipe ends when draw
			// returns false.
			int[] arr = { 6, 0, 0, 240, 320, 0, 2, 10 };
			boolean flag;
			if (!(flag = WipeEffect.draw(graphics, true, false, arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7]))) {
				animRunning = false;
				if (advancing) {
					counterValue++;
					animFrame2 = 0;
					return;
				}
			}
			break;
		case 7:
			if (actorSheet == null) {
				actorSheet = new Layer("/ui/shan.sprite", "/ui/shan.png");
				// The sprite is placed at cutsceneParams[1] and [2], so cutsceneParams must hold
				// at least three entries before this case runs.
				actorSprite = new Actor(actorSheet, 0, cutsceneParams[1], cutsceneParams[2]);
			}
			actorSprite.draw(graphics, cameraX2, cameraY);
			actorSprite.update();
			if (actorSprite.animation.finished) {
				animRunning = false;
				if (advancing) {
					counterValue++;
					animFrame2 = 0;
				}
				// Dropping the sprite and sheet lets a later case 7, 10 or 11 build a fresh one,
				// since each checks actorSheet for null.
				actorSprite = null;
				actorSheet = null;
				return;
			}
			break;
		case 8:
			int[] params = { 6, 0, 0, 240, 320, 0, 2, 10 };
			if (!(flag = WipeEffect.draw(graphics, true, true, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]))) {
				animRunning = false;
				if (advancing) {
					counterValue++;
					animFrame2 = 0;
					return;
				}
			}
			break;
		case 9:
			if (cgImage == null)
				cgImage = ResourceLoader.loadImage("/cg/cg0.png");
			ResourceLoader.resetClip(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(cgImage, 120, 160, 3);
			ResourceLoader.drawOutlinedString(graphics, "按右键跳过", 235, 315, 14125633, 16777215, 40);
			
			// sceneFinished is cleared every frame and set only on the frame the skip key is taken
			// while advancing.
			sceneFinished = false;
			// Keys are cleared even when not advancing, so a skip press is swallowed rather than
			// kept for later.
			if (altHeld) {
				clearKeys();
				if (advancing) {
					// Clearing cgImage makes the next CG case load its own picture instead of
					// reusing this one.
					cgImage = null;

					animRunning = false;
					sceneFinished = true;
					counterValue++;
					animFrame2 = 0;
					return;
				}
			}
			break;
		case 10:
			if (actorSheet == null) {
				// Cases 10 and 11 share the same sheet and differ only in the action set here.
				actorSheet = new Layer("/ui/daogua.sprite", "/ui/daogua.png");
				actorSprite = new Actor(actorSheet, 0, cutsceneParams[1], cutsceneParams[2]);
				actorSprite.setAction(0);
			}
			actorSprite.draw(graphics, cameraX2, cameraY);
			actorSprite.update();
			if (actorSprite.animation.finished) {
				animRunning = false;
				if (advancing) {
					counterValue++;
					animFrame2 = 0;
				}
				actorSprite = null;
				actorSheet = null;
				return;
			}
			break;
		case 11:
			if (actorSheet == null) {
				actorSheet = new Layer("/ui/daogua.sprite", "/ui/daogua.png");
				actorSprite = new Actor(actorSheet, 0, cutsceneParams[1], cutsceneParams[2]);
				actorSprite.setAction(1);
			}
			actorSprite.draw(graphics, cameraX2, cameraY);
			actorSprite.update();
			if (actorSprite.animation.finished) {
				animRunning = false;
				if (advancing) {
					counterValue++;
					animFrame2 = 0;
				}
				actorSprite = null;
				actorSheet = null;
				return;
			}
			break;
		case 12:
			if (cgImage == null)
				cgImage = ResourceLoader.loadImage("/cg/cg2.png");
			ResourceLoader.resetClip(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(cgImage, 120, 160, 3);
			ResourceLoader.drawOutlinedString(graphics, "按右键跳过", 235, 315, 14125633, 16777215, 40);
			
			sceneFinished = false;
			if (altHeld) {
				clearKeys();
				if (advancing) {
					cgImage = null;

					animRunning = false;
					sceneFinished = true;
					counterValue++;
					animFrame2 = 0;
					return;
				}
			}
			break;
		case 13:
			if (cgImage == null)
				cgImage = ResourceLoader.loadImage("/cg/cg3.png");
			ResourceLoader.resetClip(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(cgImage, 120, 160, 3);
			ResourceLoader.drawOutlinedString(graphics, "按右键跳过", 235, 315, 14125633, 16777215, 40);
			
			sceneFinished = false;
			if (altHeld) {
				clearKeys();
				if (advancing) {
					cgImage = null;

					animRunning = false;
					sceneFinished = true;
					counterValue++;
					// Unlike cases 9 and 12 this case does not return after advancing, but break
					// leads straight to the method end, so the result is the same.
					animFrame2 = 0;
				}
			}
			break;
		}
	}

	/**
	 * Releases the petal effect so the next case 4 rebuilds it, and resets the frame count shared
	 * by the timed effects.
	 */
	private void resetEffects() {
		enemies = null;
		effectLayer = null;
		animFrame2 = 0;
		animRunning = false;
	}

	private void drawCredits(Graphics graphics) {
		// creditLines must be loaded before the credits state is drawn.
		if (creditLines == null)
			throw new NullPointerException("字幕没有加载进来");
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Clipping to 260 pixels keeps scrolling lines out of the hint row at the bottom.
		graphics.setClip(0, 0, 240, 260);
		graphics.setColor(16777215);
		for (int i = 0; i < creditLines.length; i++)
			graphics.drawString(creditLines[i], 5, 260 + i * 22 - scrollOffset2, 0);

		ResourceLoader.resetClip(graphics);
		graphics.setColor(16711680);
		
		// Blinking hint
		if (frameCounter / 4 % 2 == 0)
			graphics.drawString("按下键加速", 120, 298, 17);
	}

	private void updateCredits() {
		scrollOffset2++;
		// The roll ends once every line has passed plus 100 pixels; with 10 lines that is after
		// 320 updates.
		if (scrollOffset2 > creditLines.length * 22 + 100) {
			scrollOffset2 = 0;

			GameCanvas self = this;

			clearKeys();
			// Target 6 leaves the script and returns to screen 2 with counterValue reset; any
			// other target moves to the next script step in state 11.
			switch (self.cutsceneTarget) {
			case 0:
				self.resetEffects();
				self.counterValue++;
				self.setState(11);
				break;

			case 6:
				self.resetEffects();
				self.advancing = false;
				sceneFinished = false;
				self.counterValue = 0;
				self.changeScreen(2);
				break;

			default:
				self.resetEffects();
				self.counterValue++;
				self.setState(11);

			}
		}
		// Holding this key adds two more pixels, so the roll runs three times as fast.
		if (dirLeft)
			scrollOffset2 += 2;
	}

	private void drawChoices(Graphics graphics) {
		int count = this.choices.length;
		int selected = this.cursor;
		String[] arr;
		// Each choice takes 25 pixels plus 15 of padding, centred on y 160; 2 choices give a
		// 65-pixel box starting at y 128.
		int boxHeight = count * 25 + 15;
		int startYPos = 160 - boxHeight / 2 + 5;
		ResourceLoader.drawFrame(graphics, dialogFrame, 9216436, 45, 160 - boxHeight / 2, 150, boxHeight);
		ResourceLoader.drawBox(graphics, 70, startYPos + 25 * selected, 100, 25, 12419421, 12419421, 12342546, 9126164);
		// The selected entry is drawn on its highlight bar; the loop below draws only the others.
		ResourceLoader.drawOutlinedString(graphics, (arr = this.choices)[selected], 120, startYPos + 25 * selected + 5, 7546642, 16777215, 17);
		for (int i = 0; i < count; i++)
			if (selected != i) {
				graphics.setColor(0);
				graphics.drawString(arr[i], 120, startYPos + 25 * i + 5, 17);
			}
	}

	private void handleChoice() {
		int handled = 0;
		// dirDown moves the cursor up and dirLeft moves it down; both clamp to the list instead of
		// wrapping.
		if (dirDown) {
			clearKeys();
			cursor--;
			if (cursor < 0)
				cursor = 0;
		}
		if (dirLeft) {
			clearKeys();
			cursor++;
			if (cursor > choices.length - 1)
				cursor = choices.length - 1;
		}
		// Either confirm key applies the choice for this menuType; a cursor past 1 grants nothing
		// but still counts as handled.
		if (archiveCancelled || actionKey) {
			clearKeys();
			switch (menuType) {
			case 0:
				if (cursor == 0) {
					engine.bonusCritical++;
					showDialog("暴击+1");
				} else if (cursor == 1) {
					engine.bonusSpeed += 2;
					showDialog("防御＋2");
				}
				handled = 1;
				break;

			case 1:
				if (cursor == 0) {
					engine.bonusDefense += 20;
					showDialog("真气+20");
				} else if (cursor == 1) {
					engine.bonusAttack += 20;
					showDialog("生命+20");
				}
				handled = 1;
				break;

			case 3:
				if (cursor == 0) {
					engine.battle.addEquipStack(26, 0, 1);
					showDialog("得到木剑");
				} else if (cursor == 1) {
					engine.battle.addEquipStack(0, 0, 1);
					showDialog("得到布衣");
				}
				handled = 1;
				break;

			case 4:
				if (cursor == 0) {
					engine.battle.addEquipStack(18, 0, 1);
					showDialog("得到翡翠项链");
				} else if (cursor == 1) {
					engine.battle.addEquipStack(9, 0, 1);
					showDialog("得到草鞋");
				}
				handled = 1;
				break;

			case 6:
				if (cursor == 0) {
					setScriptMode(1);
					startDialog(1, 40, 0);
				} else if (cursor == 1) {
					setScriptMode(1);
					startDialog(1, 41, 0);
				}
				handled = 1;
				break;

			case 7:
				if (cursor == 0) {
					advancing = false;
					sceneFinished = false;
					battleMode = 13;
					fresh = false;
					buyMode = true;
					ended = true;
					// battleMode was just set to 13, so this always leaves battleResult false.
					if (battleMode == 1)
						battleResult = true;
					else
						battleResult = false;
					counterValue = 0;
					// Menu type 7 with cursor 1, and any menu type without a case, fall through to
					// the next script step.
					handled = 1;
				}
				break;
			}
			if (handled == 0) {
				choices = null;
				counterValue++;
				setState(11);
				return;
			}
		}
	}

	private void storePlayerState() {
		// Saves the leader sprite's position and facing so the map can be restored in the same
		// place.
		RoleManager.defaultState[0] = sprites[0].x;
		RoleManager.defaultState[1] = sprites[0].y;
		RoleManager.defaultState[2] = sprites[0].direction;
	}

	private void drawMessageBox(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		int height = 320;
		int width = 240;
		int left = 0;
		int top = 0;
		Graphics g1 = graphics;
		int origin = 0;
		int boxWidth = 240;
		int boxHeight = 320;
		graphics.setColor(9216436);
		// Fills one pixel in from each side so the border tiles drawn next cover the edges.
		g1.fillRect(1, 0, 238, 320);
		// Border edges
		for (int i = 0; i < 15; i++) {
			g1.drawImage(tileImages[1], origin + i * 16, 0, 0);
			ResourceLoader.drawTransformedImage(g1, tileImages[1], (byte) 1, origin + i * 16, boxHeight - 3);
		}
		for (int i = 0; i < 20; i++) {
			g1.drawImage(tileImages[2], 0, origin + (i << 4), 20);
			ResourceLoader.drawTransformedImage(g1, tileImages[2], (byte) 2, boxWidth - 3, origin + (i << 4));
		}
		// Border corners
		g1.drawImage(tileImages[0], 0, 0, 0);
		ResourceLoader.drawTransformedImage(g1, tileImages[0], (byte) 2, boxWidth - 16, 0);
		ResourceLoader.drawTransformedImage(g1, tileImages[0], (byte) 1, 0, boxHeight - 16);
		ResourceLoader.drawTransformedImage(g1, tileImages[0], (byte) 3, boxWidth - 16, boxHeight - 16);
		// boxType 0 lists lines with confirm and cancel, 1 shows a success message and 2 a failure
		// message for the boxState item.
		if (boxType == 0) {
			graphics.setColor(16777215);
			for (int i = 0; i < lines.length; i++)
				graphics.drawString(lines[i], 120, 20 + i * 22, 17);
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 284, 0);
			graphics.drawString("取消", 196, 284, 0);
		}
		if (boxType == 1) {
			
			if (boxState == 0) {
				graphics.setColor(16777215);
				graphics.drawString("开启御剑飞行", 120, 140, 17);
				graphics.drawString("按9键调用", 120, 180, 17);
			}

			if (boxState == 1) {
				graphics.setColor(16777215);
				graphics.drawString("开启妙手空空成功", 120, 140, 17);
			}
			if (boxState == 2) {
				graphics.setColor(16777215);
				graphics.drawString("开启双倍经验成功", 120, 140, 17);
			}
			if (boxState == 3) {
				graphics.setColor(16777215);
				graphics.drawString("开启双倍金钱成功", 120, 140, 17);
			}

			if (boxState == 4) {
				graphics.setColor(16777215);
				graphics.drawString("开启四倍经验成功", 120, 140, 17);
			}
			if (boxState == 5) {
				graphics.setColor(16777215);
				graphics.drawString("购买金钱成功", 120, 140, 17);
			}
			if (boxState == 6) {
				graphics.setColor(16777215);
				graphics.drawString("开启即时存档成功", 120, 140, 17);
			}
			if (boxState == 7) {
				graphics.setColor(16777215);
				graphics.drawString("韩雪依复活成功", 120, 140, 17);
			}
			if (boxState == 8) {
				graphics.setColor(16777215);
				graphics.drawString("成功得到残剑消息", 120, 140, 17);
			}
			if (boxState == 9) {
				graphics.setColor(16777215);
				graphics.drawString("学习万剑归心", 120, 140, 17);
			}
			if (boxState == 10) {
				graphics.setColor(16777215);
				graphics.drawString("成功使用灭", 120, 140, 17);
			}
			if (boxState == 11) {
				graphics.setColor(16777215);
				graphics.drawString("成功复活所有人", 120, 140, 17);
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 284, 0);
		}
		if (boxType == 2) {
			graphics.setColor(16777215);
			if (boxState == 0) {
				graphics.drawString("开启御剑飞行失败", 120, 140, 17);
				graphics.drawString("按9键可以继续开启", 120, 180, 17);
			}
			if (boxState == 1) {
				graphics.drawString("开启妙手空空失败", 120, 140, 17);
			}

			if (boxState == 2) {
				graphics.setColor(16777215);
				graphics.drawString("开启双倍经验失败", 120, 140, 17);
			}
			if (boxState == 3) {
				graphics.setColor(16777215);
				graphics.drawString("开启双倍金钱失败", 120, 140, 17);
			}

			if (boxState == 4) {
				graphics.setColor(16777215);
				graphics.drawString("开启四倍经验失败", 120, 140, 17);
			}
			if (boxState == 5) {
				graphics.setColor(16777215);
				graphics.drawString("购买金钱失败", 120, 140, 17);
			}
			if (boxState == 6) {
				graphics.setColor(16777215);
				graphics.drawString("开启即时存档失败", 120, 140, 17);
			}
			if (boxState == 7) {
				graphics.setColor(16777215);
				graphics.drawString("韩雪依复活失败", 120, 140, 17);
			}
			if (boxState == 8) {
				graphics.setColor(16777215);
				graphics.drawString("没有得到残剑消息", 120, 140, 17);
			}
			if (boxState == 9) {
				graphics.setColor(16777215);
				graphics.drawString("学习万剑归心失败", 120, 140, 17);
			}
			if (boxState == 10) {
				graphics.setColor(16777215);
				graphics.drawString("使用灭失败", 120, 140, 17);
			}

			if (boxState == 11) {
				graphics.setColor(16777215);
				graphics.drawString("复活队友失败", 120, 140, 17);
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 284, 0);
		}
	}

	// Saves the purchase state to the "sms" record store; errors are ignored.
	private void saveSmsRecord() {
		try {
			RecordStore rs = RecordStore.openRecordStore("sms", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			DataOutputStream dos = new DataOutputStream(baos);

			// The record layout is every price as an int, then bonusStage, bonusLevel and
			// cutsceneDone; a reader must use the same order and count.
			for (int i = 0; i < prices.length; i++) {
				dos.writeInt(prices[i]);
			}

			dos.writeInt(bonusStage);
			dos.writeInt(bonusLevel);

			dos.writeBoolean(cutsceneDone);
			
			byte[] data = baos.toByteArray();
			// The store keeps a single record, so an existing one is overwritten as id 1 instead
			// of adding a second.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			dos.close();
			baos.close();
			rs.closeRecordStore();

		} catch (Exception e) {

		}

	}
}
