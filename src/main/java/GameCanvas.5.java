import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// This file holds one section of the GameCanvas class: the dialog playback, the
// screen-state switching and the scene setup code. The other sections of the class
// hold its remaining fields and methods.
public final class GameCanvas extends Canvas implements Runnable {

	private static boolean cgSkipped = false;

	private String[] tab_about = null;
	private String[] tab_begin = null;
	private int scrollOffset = 0;
	private int help_tiaoDir = 0;
	private int help_tiaoOff = 0;
	private int animFrame = 0;
	private int animTimer = 0;

	private String[] tab_help = null;

	private int mapId = 0;
	private int dialogCount = 0;
	private int offsetB;
	private int offsetA;
	private int offsetC;
	private int dropY;
	private int lineIndex; // 当前显示的第一行
	private String[] choiceLabels; // 当前对话的文字行
	private int dy; // 说话人编号

	static int cachedX = -1;
	static int gameState = -1;
	private static int frameCounter = 0;
	static boolean actionKey = false;
	static boolean dirUp = false;
	static boolean altHeld = false;
	static boolean dirDown = false;
	static boolean dirLeft = false;
	static boolean dirRight = false;
	private static boolean attackQueued = false;

	private int spriteCount;
	private static int objectCount;
	private Actor player;
	private Actor[] sprites;

	public static Font font; //字体
	private Image backgroundImage;
	private static Image[] backgroundFrames = null;

	private Image hudImage;
	private Image loadingMenu;
	private Image iconImage;
	private Image[] effectImages; // 对话框图片

	private Layer mapLayer; // 对话人物立绘

	private static int frameCounter2 = 0;

	private int[][] eventTable;

	private boolean advancing;
	private int selectedTask;
	private int[] cameraOffsets; // 两行文字各自已显示的字数

	private String[] itemNames; // 说话人名字
	private String lastMessage;
	private String inputText;
	private int inputLength;

	private String[] hintLines;

	private String dialogText;
	private String[] creditLines;

	private int scrollOffset2;

	private int facing;

	private boolean inShop;
	private boolean finished;

	private int cameraX2;
	private int cameraY;

	private boolean hasSave;  //判断是否有记录

	RoleManager engine;

	private int battleMode;

	private ShopPanel mainMenu;
	private EnhanceMenu aboutPanel;
	private EquipmentScreen helpPanel;

	private Image[] dialogFrame;
	private Image[] overlayImages;

	private Image defaultPortrait;

	private int selectedItem;

	private boolean[][] eventFlags;

	private boolean dialogDone;

	private int chapter;
	private int cutsceneTarget;
	private boolean battleOver;
	private boolean fadeActive;
	private int fadeTimer2;

	private String[] lines;

	private static int boxType;

	public static int boxState;
	public int bonusLevel;
	private String confirmText;

	private static final String[] promptMessages;
	private static int[] prices;
	private static int[] heroLevels;

	/**
	 * Starts a dialog: index1 is the speaker number, index2 the paragraph in that speaker's say
	 * file, index3 the portrait action. Ignored while already in state 10, so a running dialog is
	 * never restarted or overwritten.
	 */
	private void startDialog(int index1, int index2, int index3) {// 说话人编号，对话段落，立绘动作
		if (gameState != 10) {
			// Two counters, one per visible line, hold how many characters of each are shown so
			// far.
			cameraOffsets = new int[2];
			cameraOffsets[0] = 0;
			cameraOffsets[1] = 0;

			effectImages = new Image[5];
			// Only slots 0..2 take the talk images in this loop; slots 3 and 4 are filled with the
			// k images right after. The array is new, so the null check is always true here.
			for (int i = 0; i < effectImages.length - 2; i++) {
				if (effectImages[i] == null) {
					effectImages[i] = ResourceLoader.loadImage("/ui/team2/talk" + i + ".png");
				}
			}
			effectImages[3] = ResourceLoader.loadImage("/ui/team2/k3.png");
			effectImages[4] = ResourceLoader.loadImage("/ui/team2/k4.png");
			lineIndex = 0;
			choiceLabels = null;
			mapLayer = null;

			dy = index1;

			// 只有这几位说话人有立绘
			if (dy == 1)
				mapLayer = new Layer("/spx/feng.sprite", "/spx/feng.png");
			else if (dy == 2)
				mapLayer = new Layer("/spx/liu.sprite", "/spx/liu.png");
			else if (dy == 3)
				mapLayer = new Layer("/spx/chen.sprite", "/spx/chen.png");
			else if (dy == 4)
				mapLayer = new Layer("/spx/han.sprite", "/spx/han.png");
			else if (dy == 5)
				mapLayer = new Layer("/spx/yue.sprite", "/spx/yue.png");

			// 商人和任务不显示立绘
			if (dy == 32 || dy == 33 || dy == 34 || dy == 127) {
				// Shop, enhance, stranger and task speakers never show a portrait, even if an
				// earlier branch set one.
				mapLayer = null;
			}

			if (mapLayer != null) {
				mapLayer.setAction(index3);
			}

			if (dy == 1)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/fengqingyang.say", index2), 192);
			else if (dy == 2)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/liuwenhuan.say", index2), 192);
			else if (dy == 3)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/chenruoyu.say", index2), 192);
			else if (dy == 4)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/hanxueyi.say", index2), 192);
			else if (dy == 5)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/yueting.say", index2), 192);
			else if (dy == 6)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/chensinan.say", index2), 192);
			else if (dy == 7)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/canjian.say", index2), 192);
			else if (dy == 8)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/daoshou.say", index2), 192);
			else if (dy == 9)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/dongfangfuren.say", index2), 192);
			else if (dy == 10)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/dongfangjue.say", index2), 192);
			else if (dy == 11) {
				// Speaker 11 paragraphs 1 to 3 are built-in question texts; every other paragraph
				// comes from that speaker's say file.
				if (index2 == 1)
					choiceLabels = ResourceLoader.wrapText("\u5E08\u7236\u8981\u95EE\u4F60\u4E00\u4E9B\u95EE\u9898\uFF1A\u5728\u4F60\u770B\u6765\u4E60\u6B66\u4E4B\u4EBA\u5C06\u6765\u4EE5\u4F55\u4E3A\u91CD\uFF1F", 192);
				else if (index2 == 2)
					choiceLabels = ResourceLoader.wrapText("\u4F60\u8BA4\u4E3A\u4E60\u6B66\u5E94\u6CE8\u91CD\u5185\u5728\u4FEE\u4E3A\u8FD8\u662F\u5916\u5728\u6C14\u529B?", 192);
				else if (index2 == 3)
					choiceLabels = ResourceLoader.wrapText("\u5728\u4F60\u770B\u6765\u9632\u5B88\u6700\u597D\u662F\u4EE5\u653B\u4EE3\u5B88\u8FD8\u662F\u907F\u91CD\u5C31\u8F7B\uFF1F", 192);
				else
					choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/duanziyu.say", index2), 192);
			} else if (dy == 12)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/kanmenseng.say", index2), 192);
			else if (dy == 13)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/laozhe.say", index2), 192);
			else if (dy == 14)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/mojiaodizi.say", index2), 192);
			else if (dy == 15)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/qizhongdizi.say", index2), 192);
			else if (dy == 16)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/qintian.say", index2), 192);
			else if (dy == 17)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/renwoxing.say", index2), 192);
			else if (dy == 18)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/sitian.say", index2), 192);
			else if (dy == 19)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/wentian.say", index2), 192);
			else if (dy == 20)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/wuming.say", index2), 192);
			else if (dy == 21)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/xiangtian.say", index2), 192);
			else if (dy == 22)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/youhufa.say", index2), 192);
			else if (dy == 23)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/yuebuqun.say", index2), 192);
			else if (dy == 24)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/yuefan.say", index2), 192);
			else if (dy == 25)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/zhanggui.say", index2), 192);
			else if (dy == 26)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/zouhufa.say", index2), 192);
			else if (dy == 27)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/smr.say", index2), 192);
			else if (dy == 29)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/hanyuefeng.say", index2), 192);
			else if (dy == 35)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/chensinansm.say", index2), 192);
			else if (dy == 37)
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/dugu.say", index2), 192);
			else if (dy == 32 || dy == 33 || dy == 34) {
				choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/business.say", index2), 192);
			} else if (dy == 127) {
				// Only the task file load is guarded; on failure the dialog shows a single empty
				// line so the drawing and advance code still has one entry to index.
				try {
					choiceLabels = ResourceLoader.wrapText(ResourceLoader.loadText("/say/task.say", index2), 192);
				} catch (Exception e) {
					choiceLabels = new String[1];
					choiceLabels[0] = "";
				}
			}

			GameCanvas.frameCounter = 0;
			lineIndex = 0;
			// Set here and cleared after the first drawDialog pass and on several setState cases.
			cgSkipped = true;
			setState(10);
		}
	}

	private void advanceDialog() {
		try {
			// 逐字显示第一行，第一行显示完后再逐字显示第二行
			if (cameraOffsets[0] < choiceLabels[lineIndex].length())
				cameraOffsets[0]++;
			else {
				cameraOffsets[0] = choiceLabels[lineIndex].length();

				if (choiceLabels.length > lineIndex + 1 && cameraOffsets[0] == choiceLabels[lineIndex].length()) {
					if (cameraOffsets[1] < choiceLabels[lineIndex + 1].length())
						cameraOffsets[1]++;
					else
						cameraOffsets[1] = choiceLabels[lineIndex + 1].length();
				}
			}

			// Entered once lineIndex+1 reaches the last index, so this branch handles the final
			// one or two lines; with three lines (indices 0..2) it is taken at lineIndex 2, and
			// with four lines at lineIndex 2 as well, after one page step.
			if (lineIndex + 1 >= choiceLabels.length - 1) {
				if (altHeld || actionKey) {
					updateDialog();
					// A key press while either visible line is still being typed completes both
					// lines at once instead of closing or turning the page; only a press after
					// both are fully shown moves on.
					if (cameraOffsets[0] < choiceLabels[lineIndex].length() || (choiceLabels.length > lineIndex + 1
							&& cameraOffsets[1] < choiceLabels[lineIndex + 1].length())) {
						cameraOffsets[0] = choiceLabels[lineIndex].length();
						if (choiceLabels.length > lineIndex + 1)
							cameraOffsets[1] = choiceLabels[lineIndex + 1].length();
					} else {
						// Counters and lineIndex are reset before finishDialog and the state
						// change, so the next startDialog or redraw starts from the first line at
						// zero characters.
						frameCounter = 0;
						lineIndex = 0;
						cameraOffsets[0] = 0;
						cameraOffsets[1] = 0;
						finishDialog();

						if (advancing) {
							selectedTask++;
						}

						// Speakers 33 and 32 leave the dialog for the enhance screen (42) or the
						// shop (40) and return before setState(11), so those never fall back to
						// the normal play state.
						if (dy == 33) {   // 开启强化
							setState(42);
							return;
						} else if (dy == 32) {
							setState(40);// 打开商店
							return;
						}

						setState(11);
					}
				} else
					return;
			} else {
				if (altHeld || actionKey) {
					updateDialog();
					if (cameraOffsets[0] < choiceLabels[lineIndex].length() || (choiceLabels.length > lineIndex + 1
							&& cameraOffsets[1] < choiceLabels[lineIndex + 1].length())) {
						cameraOffsets[0] = choiceLabels[lineIndex].length();
						if (choiceLabels.length > lineIndex + 1)
							cameraOffsets[1] = choiceLabels[lineIndex + 1].length();
					} else {
						// Pages advance two lines at a time because the box shows two lines; for
						// five lines the pages start at 0, 2 and 4, and the last page has one
						// line.
						lineIndex += 2;

						cameraOffsets[0] = 0;
						cameraOffsets[1] = 0;
					}
				} else
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws portrait, panel, speaker name and the typed-out lines. Speakers 1 and 2 place the
	 * portrait at the right edge (x 240), others at x 0.
	 */
	private void drawDialog(Graphics g, int width, int height) {  //人名剧情部分
		try {
			if (mapLayer != null) {
				if (dy == 1 || dy == 2)
					mapLayer.draw(g, 240, 256);
				else
					mapLayer.draw(g, 0, 256);
			}
			drawPanel(g, 0, 256, 240, 64, 0xD7AC6E);

			// Speaker 32 and 34 names depend on player.kind; a kind not listed draws no name.
			if (dy == 32) {  // 商人名称
				if (player.kind == 4) {
					ResourceLoader.drawOutlinedString(g, "\u6B66\u5668\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 1) {
					ResourceLoader.drawOutlinedString(g, "\u88C5\u5907\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 0) {
					ResourceLoader.drawOutlinedString(g, "\u836F\u54C1\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 2) {
					ResourceLoader.drawOutlinedString(g, "\u978B\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 3) {
					ResourceLoader.drawOutlinedString(g, "\u9970\u54C1\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 5) {
					ResourceLoader.drawOutlinedString(g, "\u795E\u79D8\u5546\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}

			} else if (dy == 34) {
				if (player.kind == 7) {
					ResourceLoader.drawOutlinedString(g, "\u7537\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 8) {
					ResourceLoader.drawOutlinedString(g, "\u6C5F\u6E56\u6E38\u4FA0", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 9) {
					ResourceLoader.drawOutlinedString(g, "\u8001\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 10) {
					ResourceLoader.drawOutlinedString(g, "\u4E2D\u5E74\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 11) {
					ResourceLoader.drawOutlinedString(g, "\u7537\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 12) {
					ResourceLoader.drawOutlinedString(g, "\u9752\u5E74", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 13) {
					ResourceLoader.drawOutlinedString(g, "\u7537\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 14) {
					ResourceLoader.drawOutlinedString(g, "\u4E2D\u5E74\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 15) {
					ResourceLoader.drawOutlinedString(g, "\u4E2D\u5E74\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 16) {
					ResourceLoader.drawOutlinedString(g, "\u8001\u6C49", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 17) {
					ResourceLoader.drawOutlinedString(g, "\u4E66\u751F", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 18) {
					ResourceLoader.drawOutlinedString(g, "\u9152\u9B3C", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 19) {
					ResourceLoader.drawOutlinedString(g, "\u4E66\u751F", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 20) {
					ResourceLoader.drawOutlinedString(g, "\u6B66\u8005", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 21) {
					ResourceLoader.drawOutlinedString(g, "\u5251\u5B97\u5F1F\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 22) {
					ResourceLoader.drawOutlinedString(g, "\u5251\u5B97\u5F1F\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 23) {
					ResourceLoader.drawOutlinedString(g, "\u6C14\u5B97\u5F1F\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 24) {
					ResourceLoader.drawOutlinedString(g, "\u5251\u5B97\u5F1F\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.kind == 25) {
					ResourceLoader.drawOutlinedString(g, "\u66F9\u638C\u67DC", 38, 235, 0, 0xFFFFFF, 17);
				}

			} else if (dy == 33) {
				ResourceLoader.drawOutlinedString(g, "\u5F3A\u5316\u5546", 38, 235, 0, 0xFFFFFF, 17);
			} else if (dy != 127) {
				ResourceLoader.drawOutlinedString(g, itemNames[dy - 1], 38, 235, 0, 0xffffff, 17);
			}

			// With at least two lines left from lineIndex both are drawn, otherwise only the last
			// one.
			if (lineIndex < choiceLabels.length - 1) {
				drawColoredText(g, choiceLabels[lineIndex], 20, 266, 0, 0xFF0000, cameraOffsets[0]);
				drawColoredText(g, choiceLabels[lineIndex + 1], 20, 288, 0, 0xFF0000, cameraOffsets[1]);
			} else {
				drawColoredText(g, choiceLabels[lineIndex], 20, 266, 0, 0xFF0000, cameraOffsets[0]);
			}
			cgSkipped = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the setup for the entered state before storing it, and frameCounter is reset for every
	 * state change.
	 */
	public final void setState(int newState) {
		GameCanvas.frameCounter = 0;
		switch (newState) {
		case 11:
			dialogDone = false;
			cgSkipped = false;
			break;
		case 12:
			loadTeamImages();
			if (defaultPortrait == null) {
				defaultPortrait = ResourceLoader.loadImage("/u_0.png");
			}

			// The overlay images are loaded once and kept; later entries to state 12 reuse them.
			if (overlayImages == null) {
				overlayImages = new Image[11];
				overlayImages[0] = ResourceLoader.loadImageAlpha("/ui/team2/black.png", 80);
				overlayImages[1] = ResourceLoader.loadImageAlpha("/ui/team2/white.png", 50);
				overlayImages[2] = ResourceLoader.loadImageAlpha("/ui/team2/wenli.png", 90);
				overlayImages[3] = ResourceLoader.loadImage("/ui/team2/zi_rolem.png");
				overlayImages[4] = ResourceLoader.loadImage("/ui/team2/mid.png");
				overlayImages[5] = ResourceLoader.loadImage("/ui/team2/zi_ming.png");
				overlayImages[6] = ResourceLoader.loadImage("/ui/team2/ui_lv.png");

				overlayImages[7] = ResourceLoader.loadImage("/ui/team2/zi_hmn.png");
				overlayImages[8] = ResourceLoader.loadImage("/ui/team2/shu_hmn.png");
				overlayImages[9] = ResourceLoader.loadImage("/ui/team2/b_num.png");
				overlayImages[10] = ResourceLoader.loadImage("/ui/team2/zi_dui.png");
			}
			helpPanel = new EquipmentScreen(this, dialogFrame, overlayImages, defaultPortrait);
			break;
		case 13:
			help_tiaoDir = 0;
			tab_help = null;
			break;
		case 14:
			resetSubState();
			break;
		case 15:
			tab_help = null;
			help_tiaoDir = 0;
			break;
		case 17:
			inputLength = 0;
			lastMessage = "听听看";
			inputText = "我已经知道了";
			break;
		case 27:
			hintLines = null;
			if (dialogText != null) {
				hintLines = ResourceLoader.wrapText(dialogText, 144);
			}
			dialogText = null;
			break;
		case 28:
			loadTeamImages();
			selectedItem = 0;
			break;
		case 29:
			scrollOffset2 = 0;
			creditLines = null;
			creditLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/story" + (cutsceneTarget + 1) + ".say", 0), 220);
			cgSkipped = false;
			break;
		case 30:
			loadTeamImages();
			cgSkipped = false;
			break;
		case 31:
			preparePrompt();
			cgSkipped = false;
			dialogText = null;
			// The prompt text joins confirmText, the message and price for boxState; boxType
			// becomes 1 when the price is at least the matching heroLevels value.
			dialogText = confirmText + promptMessages[boxState] + prices[boxState]
					+ "\u6761\u3002\n\u5BA2\u670D\u7535\u8BDD\uFF1A010-00000000";
			lines = null;
			lines = ResourceLoader.wrapText(dialogText, 208);
			boxType = 0;
			if (prices[boxState] >= heroLevels[boxState]) {
				boxType = 1;
			}
			break;
		case 32:
			animTimer = 0;
			resetSubState();
			break;
		case 40: // 商店
			loadTeamImages();
			if (defaultPortrait == null) {
				defaultPortrait = ResourceLoader.loadImage("/u_0.png");
			}
			mainMenu = new ShopPanel(this, dialogFrame, defaultPortrait, mapId, player.kind);
			break;
		case 42: // 强化
			loadTeamImages();
			if (defaultPortrait == null) {
				defaultPortrait = ResourceLoader.loadImage("/u_0.png");
			}
			aboutPanel = new EnhanceMenu(this, dialogFrame, defaultPortrait);
			break;
		default:
			break;
		}
		gameState = newState;
	}

	private void resetSubState() {
		animFrame = 0;
		loadTeamImages();
	}

	/**
	 * Switches the screen stage. cachedX is set and a repaint is forced first so the new stage is
	 * drawn before the loading work below blocks.
	 */
	private void changeScreen(int stateIndex) {  //画面转移
		GameCanvas.cachedX = stateIndex;
		repaint();
		serviceRepaints();
		GameCanvas.frameCounter = 0;
		offsetB = 0;
		offsetA = 0;
		offsetC = 0;
		dropY = 0;

		switch (stateIndex) {
		case 0:
			backgroundImage = ResourceLoader.loadImage("/l0.png");
			return;
		case 1:
			offsetB = 0;
			offsetA = 0;
			offsetC = 0;
			dropY = 0;
			backgroundImage = null;
			backgroundFrames = null;
			return;
		case 2:
			frameCounter2 = 0;
			gameState = 0;
			tab_about = null;
			tab_begin = null;
			repaint();
			serviceRepaints();
			cameraX2 = 0;
			cameraY = 0;
			offsetB = 0;
			offsetA = 0;
			offsetC = 0;
			dropY = 0;
			spriteCount = 0;
			objectCount = 0;
			player = null;
			releaseImages();
			clearImageCache();
			hudImage = ResourceLoader.loadImage("/other/load0.png");
			loadingMenu = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 3:
			hudImage = null;
			loadingMenu = null;
			iconImage = null;
			dialogCount = 0;
			try {
				RecordStore recordStore;
				// Opening with create set makes the store if absent; hasSave is true only when it
				// holds at least one record. Failures leave hasSave unchanged.
				if ((recordStore = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
					this.hasSave = true;
				} else {
					hasSave = false;
				}
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}

			gameState = 0;
			return;
		case 5:
			creditLines = null;
			offsetB = 0;
			offsetA = 0;
			offsetC = 0;
			dropY = 0;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			hudImage = ResourceLoader.loadImage("/other/load0.png");
			loadingMenu = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 6:
			hudImage = null;
			loadingMenu = null;
			iconImage = null;
			gameState = 0;
			return;
		case 7:
			tab_about = null;
			tab_begin = null;
			creditLines = null;
			offsetB = 0;
			offsetA = 0;
			offsetC = 0;
			dropY = 0;
			battleOver = true;
			fadeActive = false;
			dialogDone = true;
			fadeTimer2 = 0;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			hudImage = ResourceLoader.loadImage("/other/load0.png");
			loadingMenu = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 8:
			hudImage = null;
			loadingMenu = null;
			iconImage = null;
			break;
		case 41:
			gameState = 0;
			creditLines = null;
			offsetB = 0;
			offsetA = 0;
			offsetC = 0;
			dropY = 0;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			hudImage = ResourceLoader.loadImage("/other/load0.png");
			loadingMenu = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 42:
			hudImage = null;
			loadingMenu = null;
			iconImage = null;
			gameState = 0;
			return;
		case 43:
			gameState = 0;
			creditLines = null;
			offsetB = 0;
			offsetA = 0;
			offsetC = 0;
			dropY = 0;
			player = null;
			scrollOffset2 = 0;
			spriteCount = 0;
			objectCount = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			hudImage = ResourceLoader.loadImage("/other/load0.png");
			loadingMenu = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 44:
			hudImage = null;
			loadingMenu = null;
			iconImage = null;
			scrollOffset2 = 0;
			gameState = 0;
			return;
		case 45:
			tab_about = null;
			tab_begin = null;
			creditLines = null;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			resetStage();
			releaseImages();
			clearImageCache();
			// Sprite slots are cleared one by one while the array itself is kept for reuse.
			for (int i = 0; i < sprites.length; i++)
				sprites[i] = null;
			spriteCount = 0;
			repaint();
			serviceRepaints();
			return;
		case 46:
			hudImage = null;
			loadingMenu = null;
			iconImage = null;
			break;
		case 48:
			tab_about = null;
			tab_begin = null;
			creditLines = null;
			offsetB = 0;
			offsetA = 0;
			offsetC = 0;
			dropY = 0;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			// inShop takes the previous finished value before finished is reset.
			inShop = finished;
			finished = false;
			dialogDone = true;
			battleOver = true;
			fadeActive = false;
			fadeTimer2 = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			hudImage = ResourceLoader.loadImage("/other/load0.png");
			loadingMenu = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 49:
			hudImage = null;
			loadingMenu = null;
			iconImage = null;
			// In chapter 7 with battleMode 1 or 13, or when the first event is not type 15, the
			// stage goes to state 11; otherwise the event's second value picks the story file.
			if (chapter == 7 && battleMode == 1 || chapter == 7 && battleMode == 13 || eventTable[0][0] != 15) {
				break;
			}
			// 播放事件指定的剧情
			cgSkipped = false;
			cutsceneTarget = eventTable[0][1];
			// cutsceneTarget 0 loads story1.say in state 29.
			setState(29);
			return;
		default:
			return;
		}

		setState(11);
	}

	private void initGame() {
		scrollOffset = 0;
		facing = 1;
		chapter = 0;
		cutsceneTarget = 0;
		mapId = 0;
		// 46 groups of 6 event flags, all false at the start of a new game.
		eventFlags = new boolean[46][6];
		for (int i = 0; i < eventFlags.length; i++) {
			for (int j = 0; j < eventFlags[i].length; j++) {
				eventFlags[i][j] = false;
			}
		}
		engine = new RoleManager();
		System.gc();
	}
}
