import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game canvas: holds the game state and drives the game loop on its own thread.
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * These are the default panel size in pixels, 160 wide by 128 high.
	 */
	private int panelWidth = 160;
	private int panelHeight = 128;
	/**
	 * Set while a dialog or scripted move runs: keyPressed then ignores the keys. Static, so it is
	 * shared by every canvas instance.
	 */
	private static boolean inputBlocked = false;
	private String[] helpLines = null;
	private String[] aboutLines = null;
	private int pageIndex = 0;
	private int scrollOffset = 0;
	private int startTileX = 0;
	private int startTileY = 0;
	/**
	 * The player's new-game start tile: column newGameTileX[0] and row newGameTileY[0], both 12.
	 */
	private int[] newGameTileX = { 12 };
	private int[] newGameTileY = { 12 };
	private boolean musicOn = false;
	private int optionIndex = 0;
	private int savePage = 0;
	private String[] labels = null;
	// 当前场景编号，决定随机遭遇的敌人
	private int mapId = 0;
	private int menuIndex = 0;
	private boolean menuOpened;
	private int refreshCount;
	private int titleScroll;
	private int dropY;
	private int wobbleStep;
	// 当前显示的第一行
	private int lineIndex;
	// 当前对话的文字行
	private String[] dialogLines;
	// 说话人编号
	private int speakerId;
	/**
	 * The screen (currentScreen, set by changeScreen) and its sub-state (currentState, set by
	 * setState); -1 until the first is set. They are static, so every instance and every caller
	 * shares one screen state.
	 */
	static int currentScreen = -1;
	static int currentState = -1;
	private int menuPage;
	private static int frameCounter = 0;
	private int stripOffset;
	private iApp app;
	private Thread gameThread;
	static boolean leftSoftKey = false;
	static boolean rightSoftKey = false;
	static boolean fireKey = false;
	static boolean upKey = false;
	static boolean downKey = false;
	static boolean leftKey = false;
	static boolean rightKey = false;
	private static boolean starKey = false;
	private static boolean poundKey = false;
	private static boolean anyKeyDown = false;
	private static boolean num0Key = false;
	private static boolean num1Key = false;
	private static boolean num3Key = false;
	private static boolean num7Key = false;
	private static boolean num9Key = false;
	private int spriteCount;
	private static int objectCount;
	/**
	 * This is the next free slot in the two cache arrays. It must stay within 0..100.
	 */
	private static int cachedImageCount = 0;
	/**
	 * cachedImageNames and cachedImages are parallel arrays. Index i holds the name and the image
	 * loaded for that name. cachedImageCount tracks how many slots are filled, up to the fixed
	 * capacity of 100.
	 */
	private static String[] cachedImageNames = new String[100];
	private static Image[] cachedImages = new Image[100];
	private Actor player;
	private Actor[] sprites;
	private Effect[] objects;
	public static Font font;
	private int backgroundColor;
	private static Image[] buttonImages = null;
	private static Image[] frameTiles = null;
	private Image backgroundImage;
	private static Image[] titleImages = null;
	private Image leftSoftImage;
	private Image rightSoftImage;
	private Image leftKeyLabel;
	private Image rightKeyLabel;
	private Image chapterImage;
	private Image loadStrip;
	private Image logoImage;
	private Image iconImage;
	private Image fullScreenImage;
	// 对话框图片
	private Image[] dialogBoxImages;
	// 对话人物立绘
	private Layer portrait;
	private static int bannerFade = 0;
	private int tickCount;
	private int[][] eventTable;
	private boolean waiting;
	private int waitTicks;
	private boolean actionPending;
	private int actionKind;
	private boolean scriptRunning;
	private int scriptStep;
	private boolean targetPending;
	private int targetTileX;
	private int targetTileY;
	// 两行文字各自已显示的字数
	private int[] typedChars;
	// 说话人名字
	private String[] characterNames;
	private String firstChoice;
	private String secondChoice;
	private int choiceIndex;
	private String[] hintLines;
	private String dialogText;
	private String[] creditLines;
	private int creditsScroll;
	private int facing;
	private boolean forcedMove;
	private boolean gateMessageShown;
	private int moveStartX;
	private int moveStartY;
	private int moveSteps;
	private boolean npcWalking;
	private int walkStartX;
	private int walkStartY;
	private int walkTiles;
	private int walkerKind;
	private int walkDirection;
	private int historyCount;
	private boolean savedFlying;
	private boolean flying;
	private int[] followerSlots;
	private String mapName;
	private Vector entryNames;
	private Vector entryData;
	private int itemsPerPage;
	private boolean hasNextHelpPage;
	private boolean hasNextAboutPage;
	private int aboutPage;
	private int helpPage;
	private int targetX;
	private int lastTileIndex;
	private boolean scriptPending;
	private int playerTileIndex;
	private int scrollX;
	private int scrollY;
	private Image tileImage;
	private int tileSetCount;
	private Image backBuffer;
	private Image rowBuffer;
	private Graphics backGraphics;
	private Graphics rowBufferGraphics;
	private int mapWidth;
	private int mapHeight;
	private int tileWidth;
	private int tileHeight;
	private int layerCount;
	private byte[][][] groundLayers;
	private byte[][][] tileTransforms;
	private int[][] walkMap;
	private int tileSize;
	// when set, the whole visible map is redrawn into the buffer on the next frame
	private boolean mapDirty;
	private int visibleCols;
	private int visibleRows;
	private int lastCameraTileX;
	private int lastCameraTileY;
	private static Player bgmPlayer;
	/**
	 * -1 means no track has been started. Real track numbers are 0 or higher.
	 */
	private static int currentBgm = -1;
	private VolumeControl volumeControl;
	private int volume;
	private static final int[] cartoonChapters;
	// 判断是否有记录
	private boolean hasSave;
	private boolean noEquipStacks;
	private boolean noDrugStacks;
	RoleManager roleManager;
	private BattleScene battle;
	/**
	 * Static fields, so the must-lose flag and the last battle's result are shared across the
	 * whole application rather than held per canvas.
	 */
	public static boolean mustLose;
	public static boolean wonLastBattle;
	private boolean scriptedBattle;
	private int battleMode;
	private boolean battleStarting;
	private boolean escapeAllowed;
	private boolean cpuTurn;
	public int count;
	private boolean returnToMap;
	public static boolean canDropStone;
	private int fadeFrame;
	private int[][] respawnTimers;
	private ShopPanel shopPanel;
	public static int panelClosed;
	private EnhanceMenu enhanceMenu;
	private EquipmentScreen equipmentScreen;
	private Image[] dialogFrame;
	private Image[] overlayImages;
	private Image defaultPortrait;
	private RewardBox rewardBox;
	private int selectedItem;
	private int rewardRow;
	private int effectFrame;
	private boolean[][] eventFlags;
	private boolean blackedOut;
	private boolean animRunning;
	private int chapter;
	private boolean triggerLocked;
	private int cutsceneTarget;
	private int triggerDelay;
	private boolean eventActive;
	private boolean focusWalk;
	private Actor[] petals;
	private Layer petalSheet;
	private Actor actorSprite;
	private Layer actorSheet;
	private Image cgImage;
	private boolean fadeInActive;
	private boolean fadeOutActive;
	private int fadeTimer2;
	private int[] cutsceneParams;
	private int menuType;
	private int cursor;
	private String[] choices;
	private int bannerTimer;
	private static final String[] mapNames;
	private String[] lines;
	// 0 = not yet handled, 1 = already bought, 2 = sending failed
	private static int boxType;
	public static int boxState;
	public int bonusLevel;
	public int bonusStage;
	public static boolean debugMode;
	public static boolean cutsceneDone;
	public static boolean isTrial;
	private PayPanel messenger;
	private String portNumber;
	private String serviceCode;
	private String confirmText;
	// prompt text for each purchase item, indexed by boxState
	private static final String[] promptMessages;
	// times each item has been bought
	private static int[] prices;
	// purchases needed before each item counts as unlocked
	private static int[] heroLevels;

	static {
		// 13 chapters in ascending order. Slot 0 is left at the int default of 0, so chapter 0 is
		// the first.
		int[] table = new int[13];
		table[1] = 20;
		table[2] = 26;
		table[3] = 27;
		table[4] = 33;
		table[5] = 44;
		table[6] = 45;
		table[7] = 46;
		table[8] = 49;
		table[9] = 51;
		table[10] = 54;
		table[11] = 55;
		table[12] = 57;
		cartoonChapters = table;
		mustLose = false;
		wonLastBattle = false;
		canDropStone = false;
		panelClosed = 0;
		mapNames = new String[] { "\u5251\u5b97\u5927\u6bbf", "\u534e\u5c71\u5468\u8fb91", "\u534e\u5c71\u5468\u8fb92",
				"\u534e\u5c71\u5468\u8fb93", "\u601d\u8fc7\u6daf", "\u534e\u9634\u9547", "\u534e\u9634\u5ba2\u6808",
				"\u534e\u9634\u5ba2\u623f", "\u534e\u5c71\u540e\u5c711", "\u534e\u5c71\u540e\u5c712",
				"\u534e\u5c71\u5d16\u9876", "\u534e\u5c71\u5ead\u9662", "\u4e71\u98ce\u5cad1", "\u4e71\u98ce\u5cad2",
				"\u4e71\u98ce\u5cad3", "\u94c1\u5251\u5c71\u5e84\u5927\u6bbf", "\u94c1\u5251\u5c71\u5e84\u5ead\u9662",
				"\u94c1\u5251\u540e\u5c711", "\u94c1\u5251\u540e\u5c712", "\u94c1\u5251\u5c71\u6d1e1",
				"\u94c1\u5251\u5c71\u6d1e2", "\u94c1\u5251\u5c71\u6d1e3", "\u5c11\u6797\u5468\u8fb91",
				"\u5c11\u6797\u5468\u8fb92", "\u5c11\u6797\u5468\u8fb93", "\u5c11\u6797\u5ead\u9662",
				"\u5c11\u6797\u5927\u6bbf", "\u5c11\u6797\u50e7\u820d", "\u5bc6\u67971", "\u5bc6\u67972",
				"\u5bc6\u67973", "\u5bc6\u6797\u5c71\u6d1e", "\u957f\u5b89", "\u6c11\u5b85",
				"\u6566\u714c\u5468\u8fb91", "\u6566\u714c\u5468\u8fb92", "\u6566\u714c\u5c0f\u6751",
				"\u6b8b\u5251\u5c0f\u5c4b", "\u9ed1\u6728\u5d16\u5468\u8fb91", "\u9ed1\u6728\u5d16\u5468\u8fb92",
				"\u9ed1\u6728\u5d16\u5468\u8fb93", "\u9ed1\u6728\u5d16\u540e\u5c711", "\u9ed1\u6728\u5d16\u540e\u5c712",
				"\u9ed1\u6728\u5d16\u5883\u5730", "\u9b54\u6559\u5927\u6bbf", "\u6c14\u5b97\u5927\u6bbf" };
		boxType = 0;
		boxState = 0;
		debugMode = false;
		cutsceneDone = false;
		isTrial = false;
		promptMessages = new String[] {
				"\u5f00\u542f\u5fa1\u5251\u98de\u884c\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u5f00\u542f\u5999\u624b\u7a7a\u7a7a\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u8d2d\u4e705000\u91d1\u94b1,10\u6676\u77f3\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u5f00\u542f\u5373\u65f6\u5b58\u6863\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u97e9\u96ea\u4f9d\u590d\u6d3b\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u5f97\u5230\u6b8b\u5251\u7684\u6d88\u606f\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u5b66\u4e60\u4e07\u5251\u5f52\u5fc3\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u4f7f\u7528\u706d\uff0c\u6d88\u706d\u6240\u6709\u654c\u4eba\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001",
				"\u590d\u6d3b\u6240\u6709\u4eba\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d11\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001" };
		// Has 12 slots, one per entry in promptMessages and heroLevels, so the same index
		// addresses all three. Every price stays 0 until something assigns it.
		prices = new int[12];
		// All 12 entries start at level 1. They are static, so they are shared by every GameCanvas
		// instance.
		heroLevels = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	}

	public GameCanvas(iApp app) {
		menuOpened = false;
		refreshCount = 0;
		titleScroll = 0;
		dropY = 0;
		wobbleStep = 0;
		dialogLines = null;
		speakerId = 0;
		// -1 until the system menu picks its first page.
		menuPage = -1;
		stripOffset = 0;
		// Stays null until the constructor assigns the argument further down.
		this.app = null;
		gameThread = null;
		player = null;
		sprites = new Actor[100];
		objects = new Effect[100];
		// 16777215 is 0xFFFFFF, which is white in the 24-bit RGB form that Graphics.setColor
		// takes.
		backgroundColor = 16777215;
		backgroundImage = null;
		leftSoftImage = null;
		rightSoftImage = null;
		leftKeyLabel = null;
		rightKeyLabel = null;
		chapterImage = null;
		loadStrip = null;
		logoImage = null;
		iconImage = null;
		fullScreenImage = null;
		dialogBoxImages = null;
		portrait = null;
		tickCount = 0;
		eventTable = null;
		waiting = false;
		waitTicks = 0;
		actionPending = false;
		actionKind = 0;
		scriptRunning = false;
		scriptStep = 0;
		targetPending = false;
		targetTileX = 0;
		targetTileY = 0;
		typedChars = null;
		characterNames = new String[] { "\u98ce\u6e05\u626c", "\u5218\u6587\u7115 ", "\u9648\u82e5\u96e8", "\u97e9\u96ea\u4f9d",
				"\u73a5\u5a77", "\u9648\u53f8\u5357", "\u6b8b\u5251", "\u76d7\u9996", "\u4e1c\u65b9\u592b\u4eba",
				"\u4e1c\u65b9\u51b3 ", "\u6bb5\u5b50\u7fbd", "\u770b\u95e8\u50e7", "\u8001\u8005 ",
				"\u9b54\u6559\u5f1f\u5b50", "\u6c14\u5b97\u5f1f\u5b50", "\u64ce\u5929 ", "\u4efb\u6211\u884c ",
				"\u5f11\u5929 ", "\u95ee\u5929", "\u65e0\u540d", "\u5411\u5929", "\u6cd5\u4e0d\u8bba",
				"\u5cb3\u4e0d\u7fa4", "\u5cb3\u6a0a", "\u66f9\u638c\u67dc", "\u6cd5\u4e0d\u4f26", "\u9ed1\u8863\u4eba",
				"\u5251\u5b97\u5f1f\u5b50", "\u97e9\u5cb3\u5cf0", "\u5927\u96d5", "", "", "", "", "\u795e\u79d8\u4eba",
				"\u5a74\u513f", "\u72ec\u5b64\u6c42\u8d25" };
		firstChoice = null;
		secondChoice = null;
		choiceIndex = 0;
		hintLines = null;
		dialogText = null;
		creditLines = null;
		creditsScroll = 0;
		facing = 0;
		forcedMove = false;
		gateMessageShown = false;
		moveStartX = 0;
		moveStartY = 0;
		moveSteps = 0;
		npcWalking = false;
		walkStartX = 0;
		walkStartY = 0;
		walkTiles = 0;
		walkerKind = 0;
		walkDirection = 0;
		historyCount = 0;
		savedFlying = false;
		flying = false;
		// The history slots (of 12) that the three followers trail behind the leader.
		followerSlots = new int[] { 3, 7, 11 };
		mapName = null;
		entryNames = null;
		entryData = null;
		itemsPerPage = 12;
		hasNextHelpPage = false;
		hasNextAboutPage = false;
		aboutPage = 0;
		helpPage = 0;
		// -1 means no tile script is pending.
		lastTileIndex = -1;
		playerTileIndex = 0;
		scrollX = 0;
		scrollY = 0;
		tileImage = null;
		tileSetCount = 0;
		backBuffer = null;
		rowBuffer = null;
		mapWidth = 0;
		mapHeight = 0;
		tileWidth = 0;
		tileHeight = 0;
		layerCount = 0;
		// Tiles are 16 pixels square. For example, a 160-pixel-wide panel shows 10 whole columns.
		tileSize = 16;
		mapDirty = false;
		volumeControl = null;
		// Volume uses the 0..100 scale of VolumeControl.setLevel, and starts at the maximum.
		volume = 100;
		hasSave = false;
		noEquipStacks = false;
		noDrugStacks = false;
		scriptedBattle = false;
		battleMode = 0;
		battleStarting = false;
		escapeAllowed = true;
		cpuTurn = true;
		count = 0;
		returnToMap = false;
		fadeFrame = 0;
		respawnTimers = null;
		shopPanel = null;
		enhanceMenu = null;
		equipmentScreen = null;
		dialogFrame = null;
		overlayImages = null;
		defaultPortrait = null;
		rewardBox = null;
		selectedItem = 0;
		rewardRow = 0;
		eventFlags = null;
		blackedOut = false;
		animRunning = true;
		chapter = 0;
		triggerLocked = false;
		cutsceneTarget = 0;
		petals = null;
		petalSheet = null;
		actorSprite = null;
		actorSheet = null;
		cgImage = null;
		fadeInActive = false;
		fadeOutActive = false;
		fadeTimer2 = 0;
		cutsceneParams = new int[3];
		menuType = 0;
		cursor = 0;
		choices = null;
		bannerTimer = 0;
		lines = null;
		// A rate of 1 means normal experience and money gains. Larger values multiply the amount
		// gained.
		bonusLevel = 1;
		bonusStage = 1;
		messenger = null;
		portNumber = "106610985";
		serviceCode = "YOUR_SERVICE_CODE";
		confirmText = "\u60a8\u5c06\u4f7f\u7528\u7531\u5317\u7eac\u901a\u4fe1\u63d0\u4f9b\u7684\u52a9\u7406\u4e1a\u52a1\uff0c\u9700\u652f\u4ed82\u5143\uff0c\u5171\u9700\u53d1\u90011\u6761\u4f9b\u8d39\u77ed\u4fe1\u3002\u8bf7\u70b9\u51fb\u786e\u5b9a\u53d1\u9001\u7b2c1\u6761\u3002";
		setFullScreenMode(true);
		// The field is cleared with the other defaults above and only assigned here. Anything
		// between those two points sees a null app.
		this.app = app;
		// The arguments 0, 0, 8 are Font.FACE_SYSTEM, Font.STYLE_PLAIN and Font.SIZE_SMALL. The
		// result is stored in a static field, so the most recently constructed canvas decides the
		// font for all of them.
		font = Font.getFont(0, 0, 8);
		// Both team frame images are loaded here, before changeScreen(0). This way the first
		// screen can draw them.
		leftKeyLabel = ResourceLoader.loadImage("/ui/team2/k6.png");
		rightKeyLabel = ResourceLoader.loadImage("/ui/team2/k7.png");
		menuOpened = false;
		facing = 1;
		// Sets up the initial screen before the loop thread starts, so the first frame already has
		// a screen to draw.
		changeScreen(0);
		// The loop thread starts here, inside the constructor, so run() can already be executing
		// before the constructor returns. Anything run() reads must be set above this point.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Drops references to loaded images so the garbage collector can reclaim them. Several of
	 * these fields are static, so nulling them affects every instance. clearImageCache runs first,
	 * so the name-keyed cache is emptied before the individual fields.
	 */
	private void releaseImages() {
		// Empties the shared name-to-image cache before the individual image fields are cleared.
		clearImageCache();
		frameTiles = null;
		backBuffer = null;
		rowBuffer = null;
		loadStrip = null;
		logoImage = null;
		iconImage = null;
		cgImage = null;
		chapterImage = null;
		titleImages = null;
		buttonImages = null;
		fullScreenImage = null;
	}


    protected final void paint(Graphics g)
    {
        g.setFont(font);
        switch(currentScreen)
        {
        case 0:
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(backgroundImage, 120, 160, 3);
            break;

        case 1:
            String prompt[] = {
                "\u5F00\u542F\u97F3\u4E50\u5417\uFF1F", "\uFF08\u5173\u95ED\u97F3\u4E50\u6E38\u620F\u66F4\u52A0\u6D41\u7545\uFF09"
            };
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawString(prompt[0], 120, 149, 17);
            g.drawString(prompt[1], 120, 171, 17);
            g.setColor(0xffffff);
            g.drawString("\u662F", 0, 320, 36);
            g.drawString("\u5426", 240, 320, 40);
            break;

        case 2:
        case 7:
        case 41:
        case 43:
        case 45:
        case 48:
            renderLoading(g);
            break;

        case 8:
            renderScene(g);
            break;

        case 5:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if(loadStrip == null)
                loadStrip = ResourceLoader.loadImage("/other/load0.png");
            if(logoImage == null)
                logoImage = ResourceLoader.loadImage("/menu/m2.png");
            if(iconImage == null)
                iconImage = ResourceLoader.loadImage("/other/load1.png");
            // Two copies of the strip, one shifted left by its own width, tile seamlessly while
            // the offset wraps modulo the width. In this state nothing advances stripOffset, so the
            // strip stays still unless stripOffset is changed somewhere else.
            g.drawImage(loadStrip, stripOffset % loadStrip.getWidth(), 160, 6);
            g.drawImage(loadStrip, -loadStrip.getWidth() + stripOffset % loadStrip.getWidth(), 160, 6);
            ResourceLoader.resetClip(g);
            break;

        case 49:
            try
            {
                ResourceLoader.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if(chapter != 14)
                {
                    drawMap(g);
                } else
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(chapterImage, 120, 160, 3);
                }
                g.setClip(0, 0, 240, 320);
                if(currentState == 10)
                {
                    g.setClip(0, 0, 240, 320);
                    drawDialog(g, 0, 256);
                }
                if(currentState == 17)
                {
                    g.setClip(0, 0, 240, 320);
                    drawOptionBar(g, 0, 256);
                }
                if(currentState == 27)
                {
                    ResourceLoader.resetClip(g);
                    drawMessageLines(g, 126, 230, 54);
                }
                if(currentState == 29)
                {
                    // Entering the credits clears blackedOut so the black cover below does not
                    // hide them.
                    blackedOut = false;
                    drawCredits(g);
                }
                if(currentState == 30)
                    drawChoices(g);
                if(currentState == 31)
                    drawMessageBox(g);
                if(animRunning)
                    drawSceneEffect(g, cutsceneParams[0]);
                // Once a fade-out has finished, this blanks everything drawn above it.
                // paintFadeEffect still runs afterwards.
                if(blackedOut)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                paintFadeEffect(g);
                if(currentState != 29 && fadeInActive)
                {
                    ResourceLoader.resetClip(g);
                    // WipeEffect.draw returns false when the wipe is finished, and that is the
                    // only place fadeInActive is cleared.
                    if(!WipeEffect.draw(g, true, true, 5, 0, 0, 240, 320, 0, 3, 10))
                        fadeInActive = false;
                }
                if(currentState != 29 && fadeOutActive)
                {
                    ResourceLoader.resetClip(g);
                    fadeTimer2 = 10;
                    // When the closing wipe finishes, blackedOut is set, so the following frames
                    // stay black.
                    if(!WipeEffect.draw(g, true, false, 5, 0, 0, 240, 320, 0, 3, 10))
                    {
                        fadeOutActive = false;
                        blackedOut = true;
                    }
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        case 42:
            if(fullScreenImage != null)
                g.drawImage(fullScreenImage, 0, 0, 0);
            break;

        case 44:
            drawPrologue(g);
            break;

        case 46:
            battle.paint(g);
            if(currentState == 31)
                drawMessageBox(g);
            break;

        case 3:
            ResourceLoader.resetClip(g);
            // panRange is how far the title backdrop is wider than the screen. titleScroll pans
            // from 0 to panRange and then stops.
            int panRange = titleImages[0].getWidth() - 240;
            if(currentState == 0)
            {
                g.drawImage(titleImages[0], -titleScroll, 0, 20);
                // The foreground layer moves at twice the backdrop's speed and reaches x = 0
                // exactly when titleScroll == panRange. For example, with panRange = 60 it
                // starts at -120.
                g.drawImage(titleImages[1], (titleScroll << 1) - (panRange << 1), 320, 36);
                if(titleScroll < panRange)
                    titleScroll++;
                if(titleScroll == panRange)
                    if(dropY < titleImages[2].getHeight() + 10)
                    {
                        dropY += 10;
                        g.drawImage(titleImages[2], 120, dropY, 33);
                    } else
                    if(wobbleStep < 5)
                    {
                        // wobbleStep runs 0 through 4. Steps 0, 1 and 4 offset the logo downward
                        // and steps 2 and 3 offset it upward, which gives a short wobble.
                        if(wobbleStep % 4 < 2)
                            g.drawImage(titleImages[2], 120, 20 + wobbleStep, 17);
                        else
                            g.drawImage(titleImages[2], 120, 20 - wobbleStep, 17);
                        wobbleStep++;
                    } else
                    {
                        g.drawImage(titleImages[2], 120, 15, 17);
                        g.drawImage(titleImages[4], 120, 287, 17);
                    }
            }
            if(currentState == 4)
            {
                g.drawImage(titleImages[0], -panRange, 0, 0);
                g.drawImage(titleImages[1], 0, 320, 36);
                g.drawImage(titleImages[2], 120, 15, 17);
                g.drawImage(titleImages[5], 120, 315, 33);
                // The last menu entry uses image 17 rather than 9 + menuIndex, so images 9 onward
                // must cover every other entry.
                if(menuIndex == MenuText.menuItems.length - 1)
                    g.drawImage(titleImages[17], 120, 305, 33);
                else
                    g.drawImage(titleImages[9 + menuIndex], 120, 305, 33);
                // The side arrows pulse 0, 4 and 8 px inward as tick cycles modulo 3.
                g.drawImage(titleImages[15], 52 + 4 * (frameCounter % 3), 305, 36);
                g.drawImage(titleImages[16], 180 - 4 * (frameCounter % 3), 305, 36);
            }
            if(currentState == 1)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawBackground(g, 0, 0, 240, 320, 0);
                g.setColor(0xffffff);
                g.drawString("\u5E2E\u52A9", 120, 10, 17);
                if(helpLines != null)
                {
                    // Pages before length / itemsPerPage are drawn full, and the final page shows
                    // the remainder. For example, 23 lines at 10 per page gives pages 0 and 1 full
                    // and page 2 with 3 lines. When the length is an exact multiple, the page at
                    // length / itemsPerPage draws nothing. itemsPerPage must be nonzero here.
                    if(helpPage < helpLines.length / itemsPerPage)
                    {
                        for(int line = helpPage * itemsPerPage; line < helpPage * itemsPerPage + itemsPerPage; line++)
                            g.drawString(helpLines[line], 120, 32 + (line - helpPage * itemsPerPage) * 22, 17);

                    } else
                    {
                        for(int line = helpPage * itemsPerPage; line < helpPage * itemsPerPage + helpLines.length % itemsPerPage; line++)
                            g.drawString(helpLines[line], 120, 32 + (line - helpPage * itemsPerPage) * 22, 17);

                    }
                }
                if(hasNextHelpPage)
                {
                    g.setColor(0xffffff);
                    g.drawString("\u7FFB\u9875", 0, 298, 0);
                }
            }
            if(currentState == 2)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawBackground(g, 0, 0, 240, 320, 0);
                g.setColor(0xffffff);
                g.drawString("\u5173\u4E8E", 120, 10, 17);
                if(aboutLines != null)
                {
                    // Same paging rule as the help text, but left-aligned and starting lower on
                    // the screen.
                    if(aboutPage < aboutLines.length / itemsPerPage)
                    {
                        for(int line = aboutPage * itemsPerPage; line < aboutPage * itemsPerPage + itemsPerPage; line++)
                            g.drawString(aboutLines[line], 10, 62 + (line - aboutPage * itemsPerPage) * 22, 0);

                    } else
                    {
                        for(int line = aboutPage * itemsPerPage; line < aboutPage * itemsPerPage + aboutLines.length % itemsPerPage; line++)
                            g.drawString(aboutLines[line], 10, 62 + (line - aboutPage * itemsPerPage) * 22, 0);

                    }
                }
                if(hasNextAboutPage)
                {
                    g.setColor(0xffffff);
                    g.drawString("\u7FFB\u9875", 10, 298, 0);
                }
            }
            if(currentState == 3)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawBackground(g, 0, 0, 240, 320, 0);
                g.setColor(0xffffff);
                if(musicOn)
                    g.drawString(new StringBuffer(String.valueOf(MenuText.settings[0])).append("\u5F00").toString(), 120, 60, 17);
                else
                    g.drawString(new StringBuffer(String.valueOf(MenuText.settings[0])).append("\u5173").toString(), 120, 60, 17);
                g.setColor(0xffffff);
                g.drawString("\u97F3\u91CF", 120, 138, 17);
                g.drawRect(80, 160, 80, 20);
                g.setColor(0xff0000);
                // The clip width scales the red fill to the volume percentage. For example, volume
                // 50 gives 39 of the 78 px. volume is expected to be in 0..100.
                g.setClip(81, 161, (78 * volume) / 100, 18);
                g.fillRect(81, 161, 78, 18);
            }
            break;
        }
        // Soft-key images are drawn after every state, so they always appear on top.
        ResourceLoader.resetClip(g);
        if(leftSoftImage != null)
            g.drawImage(leftSoftImage, 0, 320 - leftSoftImage.getHeight(), 0);
        if(rightSoftImage != null)
            g.drawImage(rightSoftImage, 240 - rightSoftImage.getWidth(), 320 - rightSoftImage.getHeight(), 0);
    }

	private void renderLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (loadStrip == null)
			loadStrip = ResourceLoader.loadImage("/other/load0.png");
		if (logoImage == null)
			logoImage = ResourceLoader.loadImage("/menu/m2.png");
		if (iconImage == null)
			iconImage = ResourceLoader.loadImage("/other/load1.png");
		graphics.drawImage(loadStrip, stripOffset % loadStrip.getWidth(), 283, 36);
		graphics.drawImage(loadStrip, -loadStrip.getWidth() + stripOffset % loadStrip.getWidth(),
				283, 36);
		// Moves the loading strip 10 px every frame it is painted. Because the drawing uses
		// stripOffset modulo the strip width, growth only matters near int overflow.
		stripOffset += 10;
		graphics.drawImage(logoImage, 120, 20, 17);
		graphics.drawImage(iconImage, 240, 292, 40);
		ResourceLoader.resetClip(graphics);
	}

	private void renderScene(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			drawMap(graphics);
			graphics.setClip(0, 0, 240, 320);
			if (currentState == 10) {
				graphics.setClip(0, 0, 240, 320);
				drawDialog(graphics, 0, 256);
			}
			if (currentState == 17) {
				graphics.setClip(0, 0, 240, 320);
				drawOptionBar(graphics, 0, 256);
			}
			if (currentState == 27) {
				ResourceLoader.resetClip(graphics);
				drawMessageLines(graphics, 126, 230, 54);
			}
			if (currentState == 15) {
				// Centres the box. For the default 160x128 size, left is 40 and top is 96.
				int left = (240 - panelWidth) / 2;
				int top = (320 - panelHeight) / 2;
				// frame size clamped to the screen; the fill keeps the raw size
				int width = panelWidth;
				int height = panelHeight;
				if (panelWidth < 32)
					width = 32;
				else if (panelWidth > 240)
					width = 240;
				// The frame uses the clamped size, at least 32 and at most the screen, but the
				// fill below uses the raw panelWidth and panelHeight. So a box smaller than 32 px gets
				// a frame larger than its fill.
				if (panelHeight <= 32)
					height = 32;
				else if (panelHeight > 320)
					height = 320;
				graphics.setColor(10450988);
				graphics.fillRect(left + 2, top + 2, panelWidth - 4, panelHeight - 4);
				// Edge tiles fill the columns between the two 16-px corners. For example, a width
				// of 160 gives columns 1 through 8.
				for (int col = 1; col < width / 16 - 1; col++) {
					graphics.drawImage(frameTiles[1], left + col * 16, top, 0);
					// A height of exactly 16 is handled by placing the bottom edge 8 px down,
					// overlapping the top. The clamping above never produces 16, though.
					if (height == 16)
						ResourceLoader.drawTransformedImage(graphics, frameTiles[1], (byte) 1, left + col * 16, top + 8);
					else
						ResourceLoader.drawTransformedImage(graphics, frameTiles[1], (byte) 1, left + col * 16, (top
								+ height - 16));
				}

				for (int row = 1; row < height / 16 - 1; row++) {
					graphics.drawImage(frameTiles[2], left, top + (row << 4), 20);
					ResourceLoader.drawTransformedImage(graphics, frameTiles[2], (byte) 2, left + width - 16, top
							+ (row << 4));
				}

				// Corners are drawn after the edges so they sit on top. The transform argument
				// mirrors the same corner tile for each side.
				graphics.drawImage(frameTiles[0], left, top, 20);
				ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 2, left + width - 16, top);
				if (height == 16) {
					ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 1, left, top + 8);
					ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 3, left + width - 16, top + 8);
				} else {
					ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 1, left, (top + height - 16));
					ResourceLoader.drawTransformedImage(graphics, frameTiles[0], (byte) 3, left + width - 16, (top + height - 16));
				}
				// The text clip is inset 10 px at the top and bottom so scrolled lines do not
				// overdraw the frame.
				graphics.setClip((240 - panelWidth) / 2, (320 - panelHeight) / 2 + 10, panelWidth, panelHeight - 20);
				for (int line = 0; line < labels.length; line++) {
					// A black copy offset by 1 px sits under the yellow text as a shadow.
					graphics.setColor(0);
					graphics.drawString(labels[line], 121, (320 - panelHeight) / 2 + 10
							+ line * 22 + scrollOffset + 1, 17);
					graphics.setColor(0xffe400);
					graphics.drawString(labels[line], 120, (320 - panelHeight) / 2 + 10 + line
							* 22 + scrollOffset, 17);
				}

				ResourceLoader.resetClip(graphics);
				// A negative scrollOffset means the text has been scrolled, so an indicator is
				// drawn near the bottom of the box. The second indicator is shown while more lines
				// remain beyond the box height.
				if (scrollOffset < 0)
					graphics.drawImage(null, 120, 320 - (320 - panelHeight) / 2 - 8, 17);
				if ((labels.length - 1) * 22 > panelHeight - 20
						&& scrollOffset > -((labels.length - 2) * 22))
					graphics.drawImage(null, 120, (320 - panelHeight) / 2 + 5, 17);
			}
			if (currentState == 13) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setClip(0, 22, 240, 276);
				for (int line = 0; line < labels.length; line++) {
					graphics.setColor(0xffffff);
					graphics.drawString(labels[line], 0, (320 - panelHeight) / 2 + 10 + line * 22 + scrollOffset, 0);
				}

				ResourceLoader.resetClip(graphics);
			}
			if (currentState == 12)
				equipmentScreen.render(graphics);
			if (currentState == 40)
				if (panelClosed == 0)
					shopPanel.paint(graphics);
			if (currentState == 42)
				if (panelClosed == 0)
					enhanceMenu.render(graphics);
			if (currentState == 28) {
				String s = rewardBox.descriptions[selectedItem];
				ResourceLoader.resetClip(graphics);
				ResourceLoader.drawFrame(graphics, dialogFrame, 0x30768a, 5, 145, 230, 35);
				graphics.setColor(0xffffff);
				graphics.drawString(s, 120, 150, 17);
			}
			if (currentState == 14) {
				int optionCount = MenuText.options.length;
				// The options box grows by 30 px per entry and is centred vertically. For example,
				// 4 options give a height of 140 and a top of 90.
				int height = 20 + optionCount * 30;
				ResourceLoader.drawFrame(graphics, dialogFrame, 0xeee3b0, 20, ((320 - height) >> 1), 200, height);
				for (int option = 0; option < optionCount; option++)
					ResourceLoader.drawOutlinedString(graphics, MenuText.options[option], 120, ((320 - height) >> 1)
							+ 10 + option * 30, 0xff6600, 0x592211, 17);

				// The selected entry is redrawn over the normal list in highlight colours.
				ResourceLoader.drawOutlinedString(graphics, MenuText.options[optionIndex],
						120,
						((320 - height) >> 1) + 10 + 30 * optionIndex, 0xff0000, 0xffff00,
						17);
				ResourceLoader.resetClip(graphics);
				// menuPage chooses which confirmation popup covers the options menu: 1 for
				// music, 2 for the archive prompt, 3 for the load question.
				if (menuPage == 1) {
					ResourceLoader.drawFrame(graphics, dialogFrame, 0x8ca1b4, 20, 133, 200, 54);
					graphics.setColor(0);
					if (musicOn)
						graphics.drawString("\u97F3\u4E50\u5F00\u542F", 120,
								144, 17);
					else
						graphics.drawString("\u97F3\u4E50\u5173\u95ED", 120,
								144, 17);
				} else if (menuPage == 2)
					drawArchivePrompt(graphics);
				else if (menuPage == 3) {
					ResourceLoader.drawFrame(graphics, dialogFrame, 0x8ca1b4, 20, 133, 200, 54);
					graphics.setColor(0);
					graphics.drawString("\u662F\u5426\u8BFB\u6863\uff1F", 120,
							144, 17);
					graphics.drawString("\u662F", 25, 182, 36);
					graphics.drawString("\u5426", 215,
							182, 40);
				}
			}
			if (currentState == 32)
				drawArchivePrompt(graphics);
			if (currentState == 29)
				drawCredits(graphics);
			if (currentState == 30)
				drawChoices(graphics);
			if (currentState == 31)
				drawMessageBox(graphics);
			if (mapId != 50) {
				// The name banner shows only for the first 50 frames after bannerTimer is reset.
				// mapId 50 never gets a banner, and any other mapId must be a valid index into
				// mapNames.
				if (bannerTimer < 50) {
					// translucent strip behind the area name
					bannerFade = 92;
					int row[] = new int[240 << 2];
					for (int k = 0; k < 240; k++)
						row[k] = 10450988 | 128 - (-127 + bannerFade) << 24;

					// Paints the same 240-pixel row once per line for the top 40 lines. rest is at
					// least 1 while k < 40, so each call draws exactly one row.
					for (int k = 0; k < 40; k++) {
						int rest = 40 - k;
						graphics.drawRGB(row, 0, 240, 0, k, 240, rest > 1 ? 1 : rest, true);
					}

					ResourceLoader.resetClip(graphics);
					graphics.setColor(0);
					graphics.drawString(mapNames[mapId], 120, 10, 17);
				}
				if (bannerTimer < 50)
					bannerTimer++;
			}
			if (fadeInActive) {
				ResourceLoader.resetClip(graphics);
				if (!WipeEffect.draw(graphics, true, true, 5, 0, 0, 240, 320, 0, 3, 10))
					fadeInActive = false;
			}
			if (fadeOutActive) {
				ResourceLoader.resetClip(graphics);
				fadeTimer2 = 10;
				if (!WipeEffect.draw(graphics, true, false, 5, 0, 0, 240, 320, 0, 3, 10)) {
					blackedOut = true;
					fadeOutActive = false;
				}
			}
			if (blackedOut) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			paintFadeEffect(graphics);
		} catch (Exception exception2) {
			exception2.printStackTrace();
		}
	}


  /**
   * savePage selects the dialog: 0 asks whether to save, 1 shows the success text and 2 shows the
   * failure text.
   */
  private void drawArchivePrompt(Graphics g)
  {
    ResourceLoader.resetClip(g);

    if (this.savePage == 0) {
      ResourceLoader.drawFrame(g, this.dialogFrame, 9216436, 20, 110, 200, 100);
      g.setColor(0);
      g.drawString("是否存档？", 120, 121, 17);
      g.drawString("是", 25, 205, 36);
      g.drawString("否", 215, 205, 40);
    } else if (this.savePage == 1) {
      ResourceLoader.drawFrame(g, this.dialogFrame, 9216436, 20, 143, 200, 35);
      g.setColor(0);
      g.drawString("存档成功", 120, 154, 17);
    } else if (this.savePage == 2) {
      ResourceLoader.drawFrame(g, this.dialogFrame, 9216436, 20, 143, 200, 35);
      g.setColor(0);
      g.drawString("存档失败", 120, 154, 17);
    }
  }

  /**
   * This is the save prompt's state machine. The action key saves and shows success, or the
   * failure text when the save fails, and the alternate key declines and shows the failure text.
   * From either result, a key press returns to state 11 and resets savePage to 0, so the next
   * prompt asks again.
   */
  private void updateArchivePrompt() {
    if (this.savePage == 0) {
      if (leftSoftKey) {
        // Keys are cleared before the state changes, so the same press cannot also close the
        // result dialog on the next frame.
        clearKeys();
        this.savePage = saveProgress() ? 1 : 2;
      } else if (rightSoftKey) {
        clearKeys();
        this.savePage = 2;
      }
    } else if (this.savePage == 1) {
      if ((leftSoftKey) || (fireKey)) {
        clearKeys();
        this.savePage = 0;
        setState(11);
      }
    } else if ((this.savePage == 2) && (
      (leftSoftKey) || (fireKey))) {
      clearKeys();
      this.savePage = 0;
      setState(11);
    }
  }

  private void drawMessageLines(Graphics g, int x, int y, int width)
  {
    ResourceLoader.drawFrame(g, this.dialogFrame, 3176074, 5, 133, 230, 54);

    // Characters marked '@' take no width, so only the other characters are counted when centring.
    // With 5 counted characters 12 pixels wide, the line starts at (240 - 60) / 2 = 90.
    if (this.hintLines.length == 1) {
      int plen = 0;
      for (int i = 0; i < this.hintLines[0].length(); i++) {
        if (this.hintLines[0].charAt(i) != '@') plen++;
      }
      int len = font.charWidth('笑') * plen;
      drawColoredText(g, this.hintLines[0], (240 - len) / 2, 148, 0, 16711680, this.hintLines[0].length());
    } else {
      // Multi-line hints are stacked 22 pixels apart, starting at y = 137 instead of the
      // single-line y of 148.
      for (int i = 0; i < this.hintLines.length; i++) {
        int plen = 0;
        for (int j = 0; j < this.hintLines[i].length(); j++) {
          if (this.hintLines[i].charAt(j) != '@') plen++;
        }
        int len = font.charWidth('笑') * plen;
        drawColoredText(g, this.hintLines[i], (240 - len) / 2, 137 + i * 22, 0, 16711680, this.hintLines[i].length());
      }
    }
  }

  private void drawOptionBar(Graphics g, int x, int y)
  {
    drawPanel(g, 0, 256, 240, 64, 14134382);

    g.setColor(0);
    g.drawString(this.firstChoice, 60, 266, 0);
    g.drawString(this.secondChoice, 60, 288, 0);

    // Both lines are first drawn in black, and then the line picked by choiceIndex (0 or 1) is
    // drawn again in red over it to highlight it.
    if (this.choiceIndex == 0) {
      g.setColor(16711680);
      g.drawString(this.firstChoice, 60, 266, 0);
    }
    if (this.choiceIndex == 1) {
      g.setColor(16711680);
      g.drawString(this.secondChoice, 60, 288, 0);
    }
  }

  /**
   * Draws the map from an off-screen buffer that holds one extra tile in each direction, then the
   * effects, the depth-sorted sprites, their markers and a name panel. When mapDirty is set
   * the buffer is rebuilt in full; otherwise only one edge is patched per call.
   */
  private void drawMap(Graphics g)
  {
    if (this.mapDirty)
    {
      for (int i = 0; i < this.tileSetCount; i++) {
        // Each cell takes its source tile from this one sheet. Its id is a row-major index into
        // the sheet, so with 8 columns and 16-pixel tiles, id 13 comes from (80, 16).
        Image tiles = this.tileImage;
        // The camera offsets are negative as the view scrolls right or down, so negating them and
        // dividing by tileSize gives the first visible tile. For example, scrollX = -37 with
        // tileSize 16 gives tile 2.
        int startX = -this.scrollX / this.tileSize;
        int startY = -this.scrollY / this.tileSize;
        // One extra column and one extra row are drawn so the partly visible tiles at the far
        // edges are covered when the buffer is drawn at a sub-tile offset.
        int xEnd = startX + this.visibleCols + 1;
        int yEnd = startY + this.visibleRows + 1;
        int cols = this.tileImage.getWidth() / this.tileSize;
        for (int y = startY; y < yEnd; y++) {
          int yDraw = (y - startY) * this.tileSize;
          if ((y >= 0) && (y < this.mapHeight))
            for (int x = startX; x < xEnd; x++)
              if ((x >= 0) && (x < this.mapWidth))
              {
                int sx = (x - startX) * this.tileSize;
                // A negative id marks an empty cell and nothing is drawn for it. The matching
                // tileTransforms byte chooses the transform: 1, 2 or 3 mirrors the tile, and any
                // other value draws it as stored.
                byte id = this.groundLayers[i][x][y];
                byte transform = this.tileTransforms[i][x][y];
                if (id >= 0)
                {
                  // The clip limits drawing to this one cell, because the whole sheet is drawn
                  // shifted so the wanted tile lands under the clip.
                  this.backGraphics.setClip(sx, yDraw, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (transform == 1) {
                    // For a transformed draw the sheet is mirrored, so the source offset is
                    // measured from the opposite edge of the sheet. Otherwise the wrong tile would
                    // land in the clip.
                    ResourceLoader.drawTransformedImage(this.backGraphics, tiles, (byte) 1, sx - xSrc, yDraw - (tiles.getHeight() - ySrc - this.tileSize));
                  }
                  else if (transform == 2) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, tiles, (byte) 2, sx - (tiles.getWidth() - xSrc - this.tileSize), yDraw - ySrc);
                  }
                  else if (transform == 3) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, tiles, (byte) 3, sx - (tiles.getWidth() - xSrc - this.tileSize), yDraw - (tiles.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.backGraphics.drawImage(tiles, sx - xSrc, yDraw - ySrc, 0);
                  }
                }
              }
        }
        // Remembering the tile origin lets the incremental path below detect a one-tile scroll on
        // later frames.
        this.lastCameraTileX = startX;
        this.lastCameraTileY = startY;
        // The buffer clip is reset to the full screen, because later draws would otherwise stay
        // limited to the last tile cell.
        this.backGraphics.setClip(0, 0, 240, 320);
      }
      this.mapDirty = false;
    } else {
      // shift the buffered map by one tile and draw only the newly exposed column or row
      int startX = -this.scrollX / this.tileSize;
      int startY = -this.scrollY / this.tileSize;
      int colCount = this.visibleCols + 1;
      int rowCount = this.visibleRows + 1;
      int yEnd = startY + rowCount - 1;
      int xEnd = startX + colCount - 1;
      int cols = this.tileImage.getWidth() / this.tileSize;
      this.backGraphics.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
      // Only one of these four branches runs per call, and horizontal moves are checked first.
      // After a diagonal tile change, the row is patched on a following frame, because
      // lastCameraTileY is only updated in the vertical branches.
      if (this.lastCameraTileX < startX)
      {
        // Each row strip of the buffer is copied through rowBuffer and redrawn one tile to
        // the left. This frees the rightmost column, which is then filled from map column xEnd.
        for (int i = this.visibleRows; i >= 0; i--) {
          int yOff = i * this.tileWidth;
          this.rowBufferGraphics.fillRect(0, 0, this.rowBuffer.getWidth(), this.rowBuffer.getHeight());
          this.rowBufferGraphics.drawImage(this.backBuffer, -this.tileWidth, -yOff, 0);
          this.backGraphics.drawImage(this.rowBuffer, 0, yOff, 0);
        }
        for (int i = 0; i < this.tileSetCount; i++) {
          if ((xEnd >= 0) && (xEnd < this.mapWidth))
            for (int y = startY; y < startY + rowCount; y++)
              if ((y >= 0) && (y < this.mapHeight))
              {
                int yDraw = (y - startY) * this.tileSize;
                int sx = (xEnd - startX) * this.tileSize;
                byte id = this.groundLayers[i][xEnd][y];
                byte transform = this.tileTransforms[i][xEnd][y];
                if (id >= 0)
                {
                  this.backGraphics.setClip(sx, yDraw, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (transform == 1) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 1, sx - xSrc, yDraw - (this.tileImage.getHeight() - ySrc - this.tileSize));
                  }
                  else if (transform == 2) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 2, sx - (this.tileImage.getWidth() - xSrc - this.tileSize), yDraw - ySrc);
                  }
                  else if (transform == 3) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 3, sx - (this.tileImage.getWidth() - xSrc - this.tileSize), yDraw - (this.tileImage.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.backGraphics.drawImage(this.tileImage, sx - xSrc, yDraw - ySrc, 0);
                  }
                }
              }
        }
        this.lastCameraTileX = startX;
      } else if (this.lastCameraTileX > startX) {
        // This mirrors the branch above: strips are moved one tile right and column startX is
        // redrawn at buffer x = 0.
        for (int i = this.visibleRows; i >= 0; i--) {
          this.rowBufferGraphics.drawImage(this.backBuffer, 0, -(i * this.tileSize), 0);
          this.backGraphics.drawImage(this.rowBuffer, this.tileWidth, i * this.tileSize, 0);
        }
        for (int i = 0; i < this.tileSetCount; i++) {
          if ((startX >= 0) && (startX < this.mapWidth))
            for (int y = startY; y < startY + rowCount; y++)
              if ((y >= 0) && (y < this.mapHeight))
              {
                int yDraw = (y - startY) * this.tileSize;
                byte id = this.groundLayers[i][startX][y];
                byte transform = this.tileTransforms[i][startX][y];
                if (id >= 0)
                {
                  // Here the new column always sits at buffer x = 0, so the clip and draw
                  // positions use 0 instead of sx.
                  this.backGraphics.setClip(0, yDraw, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (transform == 1) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 1, 0 - xSrc, yDraw - (this.tileImage.getHeight() - ySrc - this.tileSize));
                  }
                  else if (transform == 2) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 2, 0 - (this.tileImage.getWidth() - xSrc - this.tileSize), yDraw - ySrc);
                  }
                  else if (transform == 3) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 3, 0 - (this.tileImage.getWidth() - xSrc - this.tileSize), yDraw - (this.tileImage.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.backGraphics.drawImage(this.tileImage, 0 - xSrc, yDraw - ySrc, 0);
                  }
                }
              }
        }
        this.lastCameraTileX = startX;
      } else if (this.lastCameraTileY < startY) {
        // Strips are moved up one row, starting from row 1, so that row yEnd can be drawn into the
        // freed bottom row.
        for (int i = 1; i <= this.visibleRows; i++) {
          this.rowBufferGraphics.fillRect(0, 0, this.rowBuffer.getWidth(), this.rowBuffer.getHeight());
          this.rowBufferGraphics.drawImage(this.backBuffer, 0, -i * this.tileHeight, 0);
          this.backGraphics.drawImage(this.rowBuffer, 0, (i - 1) * this.tileHeight, 0);
        }
        for (int i = 0; i < this.tileSetCount; i++) {
          if ((yEnd >= 0) && (yEnd < this.mapHeight))
            for (int x = startX; x < startX + colCount; x++)
              if ((x >= 0) && (x < this.mapWidth))
              {
                int yDraw = (yEnd - startY) * this.tileSize;
                int sx = (x - startX) * this.tileSize;
                byte id = this.groundLayers[i][x][yEnd];
                byte transform = this.tileTransforms[i][x][yEnd];
                if (id >= 0)
                {
                  this.backGraphics.setClip(sx, yDraw, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (transform == 1) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 1, sx - xSrc, yDraw - (this.tileImage.getHeight() - ySrc - this.tileSize));
                  }
                  else if (transform == 2) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 2, sx - (this.tileImage.getWidth() - xSrc - this.tileSize), yDraw - ySrc);
                  }
                  else if (transform == 3) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 3, sx - (this.tileImage.getWidth() - xSrc - this.tileSize), yDraw - (this.tileImage.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.backGraphics.drawImage(this.tileImage, sx - xSrc, yDraw - ySrc, 0);
                  }
                }
              }
        }
        this.lastCameraTileY = startY;
      } else if (this.lastCameraTileY > startY) {
        // Strips are moved down one row, and the freed top row at buffer y = 0 is filled from map
        // row startY.
        for (int i = this.visibleRows; i >= 0; i--) {
          this.rowBufferGraphics.fillRect(0, 0, this.rowBuffer.getWidth(), this.rowBuffer.getHeight());
          this.rowBufferGraphics.drawImage(this.backBuffer, 0, -(i * this.tileSize), 0);
          this.backGraphics.drawImage(this.rowBuffer, 0, (i + 1) * this.tileSize, 0);
        }
        for (int i = 0; i < this.tileSetCount; i++) {
          if ((startY >= 0) && (startY < this.mapHeight))
            for (int x = startX; x < startX + colCount; x++)
              if ((x >= 0) && (x < this.mapWidth))
              {
                int sx = (x - startX) * this.tileSize;
                byte id = this.groundLayers[i][x][startY];
                byte transform = this.tileTransforms[i][x][startY];
                if (id >= 0)
                {
                  this.backGraphics.setClip(sx, 0, this.tileWidth, this.tileHeight);
                  int xSrc = id % cols * this.tileSize;
                  int ySrc = id / cols * this.tileSize;
                  if (transform == 1) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 1, sx - xSrc, 0 - (this.tileImage.getHeight() - ySrc - this.tileSize));
                  }
                  else if (transform == 2) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 2, sx - (this.tileImage.getWidth() - xSrc - this.tileSize), 0 - ySrc);
                  }
                  else if (transform == 3) {
                    ResourceLoader.drawTransformedImage(this.backGraphics, this.tileImage, (byte) 3, sx - (this.tileImage.getWidth() - xSrc - this.tileSize), 0 - (this.tileImage.getHeight() - ySrc - this.tileSize));
                  }
                  else
                  {
                    this.backGraphics.drawImage(this.tileImage, sx - xSrc, 0 - ySrc, 0);
                  }
                }
              }
        }
        this.lastCameraTileY = startY;
      }
    }
    // This is the sub-tile remainder of the camera offset, never positive, used to place the
    // buffer. For example, scrollX = -37 and tileSize 16 give -37 + 32 = -5.
    int cacheX = this.scrollX + -this.scrollX / this.tileSize * this.tileSize;
    int cacheY = this.scrollY + -this.scrollY / this.tileSize * this.tileSize;
    g.setClip(0, 0, 240, 320);
    g.drawImage(this.backBuffer, cacheX, cacheY, 0);

    ResourceLoader.resetClip(g);

    for (int i = 0; i < objectCount; i++) {
      if (this.objects[i] != null) {
        Effect effect = this.objects[i];
        // Effects are culled by their centre plus half their size against the 240x320 view. On map
        // 50 every visible effect is drawn, whatever its position.
        if (((effect.posX + effect.size / 2 > -this.scrollX) && (effect.posY + effect.size / 2 > -this.scrollY) && (effect.posX - effect.size / 2 < -this.scrollX + 240) && (effect.posY - effect.size / 2 < -this.scrollY + 320) || (this.mapId == 50)) && effect.visible)
        {
          effect.animation.draw(g, effect.posX + this.scrollX, effect.posY + this.scrollY);
        }
      }
    }
    int spritesCount = 0;
    // Only sprites that pass isOnScreen are collected, together with their y, so the sort below
    // works on the visible subset.
    int[] spritesSortedIndex = new int[this.spriteCount];
    int[] spritesBaseY = new int[this.spriteCount];
    for (int i = 0; i < spritesBaseY.length; i++) {
      if (isOnScreen(this.sprites[i])) {
        spritesBaseY[spritesCount] = this.sprites[i].posY;
        spritesSortedIndex[spritesCount] = i;
        spritesCount++;
      }
    }

    // The sort orders sprites by ascending y, so sprites lower on screen are drawn later and
    // overlap those above them.
    for (int i = 0; i < spritesCount; i++) {
      for (int n = i + 1; n < spritesCount; n++) {
        if (spritesBaseY[i] > spritesBaseY[n]) {
          int tmp = spritesBaseY[i];
          spritesBaseY[i] = spritesBaseY[n];
          spritesBaseY[n] = tmp;
          tmp = spritesSortedIndex[i];
          spritesSortedIndex[i] = spritesSortedIndex[n];
          spritesSortedIndex[n] = tmp;
        }
      }
    }

    for (int i = 0; i < spritesCount; i++) {
      if ((this.sprites[spritesSortedIndex[i]] != null) && (this.sprites[spritesSortedIndex[i]].visible))
      {
        // Sprite 0 is drawn here only while not flying. Other sprites are drawn if their index
        // lies outside teamMembers, or if their teamMembers entry is nonzero and the game is not
        // flying.
        if (spritesSortedIndex[i] == 0 ? !this.flying
            : (spritesSortedIndex[i] == 0) || (spritesSortedIndex[i] > this.roleManager.teamMembers.length - 1) || ((this.roleManager.teamMembers[spritesSortedIndex[i]] != 0) && (!this.flying)))
        {
          this.sprites[spritesSortedIndex[i]].draw(g, this.scrollX, this.scrollY);
        }
        // Kind 65 shows its marker 10 pixels above its position, and every other kind except 1
        // shows it 35 pixels above.
        if ((this.sprites[spritesSortedIndex[i]].kind != 1) && (this.sprites[spritesSortedIndex[i]].hasAction))
          if (this.sprites[spritesSortedIndex[i]].kind == 65)
            this.sprites[spritesSortedIndex[i]].drawMarker(g, this.sprites[spritesSortedIndex[i]].posX + this.scrollX, this.sprites[spritesSortedIndex[i]].posY + this.scrollY - 10);
          else {
            this.sprites[spritesSortedIndex[i]].drawMarker(g, this.sprites[spritesSortedIndex[i]].posX + this.scrollX, this.sprites[spritesSortedIndex[i]].posY + this.scrollY - 35);
          }
        if ((this.actionPending) && (this.actionKind == this.sprites[spritesSortedIndex[i]].kind))
          this.sprites[spritesSortedIndex[i]].drawMarker(g, this.sprites[spritesSortedIndex[i]].posX + this.scrollX, this.sprites[spritesSortedIndex[i]].posY + this.scrollY - 35);
      }
    }
    // For each marked sprite of a kind other than 1 or 65, a title panel is drawn at the top of
    // the screen. For kinds 32 and 34, the label is chosen by the player's actionTarget, not by the
    // sprite.
    for (int i = 0; i < this.sprites.length; i++)
      if ((this.sprites[i] != null) && (this.sprites[i].visible) && (this.sprites[i].kind != 1) && (this.sprites[i].hasAction) && (this.sprites[i].kind != 65)) {
        ResourceLoader.resetClip(g);
        loadDialogFrame();
        ResourceLoader.drawFrame(g, this.dialogFrame, 9216436, 80, 0, 80, 40);
        ResourceLoader.resetClip(g);
        if (this.sprites[i].kind == 32) {
          if (this.player.actionTarget == 4) ResourceLoader.drawOutlinedString(g, "武器商", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 1) ResourceLoader.drawOutlinedString(g, "装备商", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 0) ResourceLoader.drawOutlinedString(g, "药品商", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 2) ResourceLoader.drawOutlinedString(g, "鞋商", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 3) ResourceLoader.drawOutlinedString(g, "饰品商", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 5) ResourceLoader.drawOutlinedString(g, "神秘商人", 118, 9, 0, 16777215, 17);
        }
        else if (this.sprites[i].kind == 34) {
          if (this.player.actionTarget == 7) ResourceLoader.drawOutlinedString(g, "男子", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 8) ResourceLoader.drawOutlinedString(g, "江湖游侠", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 9) ResourceLoader.drawOutlinedString(g, "老人", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 10) ResourceLoader.drawOutlinedString(g, "中年人", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 11) ResourceLoader.drawOutlinedString(g, "男子", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 12) ResourceLoader.drawOutlinedString(g, "青年", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 13) ResourceLoader.drawOutlinedString(g, "男子", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 14) ResourceLoader.drawOutlinedString(g, "中年人", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 15) ResourceLoader.drawOutlinedString(g, "中年人", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 16) ResourceLoader.drawOutlinedString(g, "老汉", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 17) ResourceLoader.drawOutlinedString(g, "书生", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 18) ResourceLoader.drawOutlinedString(g, "酒鬼", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 19) ResourceLoader.drawOutlinedString(g, "书生", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 20) ResourceLoader.drawOutlinedString(g, "武者", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 21) ResourceLoader.drawOutlinedString(g, "剑宗弟子", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 22) ResourceLoader.drawOutlinedString(g, "剑宗弟子", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 23) ResourceLoader.drawOutlinedString(g, "气宗弟子", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 24) ResourceLoader.drawOutlinedString(g, "剑宗弟子", 118, 9, 0, 16777215, 17);
          if (this.player.actionTarget == 25) ResourceLoader.drawOutlinedString(g, "曹掌柜", 118, 9, 0, 16777215, 17);
        }
        else if (this.sprites[i].kind == 33) {
          ResourceLoader.drawOutlinedString(g, "强化商", 118, 9, 0, 16777215, 17);
        }
        else if (this.sprites[i].kind == 39) {
          ResourceLoader.drawOutlinedString(g, "存档点", 118, 9, 0, 16777215, 17);
        }
      }
    // When flying, sprite 0 is drawn last so it appears above everything else in the scene.
    if (this.flying) {
      this.sprites[0].draw(g, this.scrollX, this.scrollY);
    }
  }


    /**
     * Main loop of the canvas thread. It runs forever, yields on every pass, and keeps two timers:
     * a 100 ms tick that drives tickCount and a 50 ms frame tick that runs game logic and
     * repaints. Any exception from a frame is caught inside the loop, so that frame is dropped and
     * the thread keeps running.
     */
    public final void run() {
        long lastFrameTime = 0, lastTickTime = 0;
        while (true) {
            Thread.yield();

            try {
                // 100 ms tick counter
                if (System.currentTimeMillis() - lastTickTime >= (1000 / 10)) {
                    lastTickTime = System.currentTimeMillis();
                    // tickCount counts 100 ms ticks and wraps from 1000 back to 0, so it spans
                    // about 100 seconds. finishMove compares it with waitTicks, so a waitTicks
                    // above 999 is never reached.
                    tickCount++;
                    if (tickCount > 999) {
                        tickCount = 0;
                    }
                }

                // 1000 / 20 is 50 ms, so logic and repaint run at most 20 times a second. Frame
                // counts below convert at 20 frames per second.
                if (System.currentTimeMillis() - lastFrameTime >= (1000 / 20)) {
                    lastFrameTime = System.currentTimeMillis();

                    // soft-key images for the current screen
                    switch (currentScreen) {
                        // Each currentState value from 0 to 4 is tested on its own. Any other
                        // currentState on screen 3 leaves the soft-key images as they were on the
                        // previous frame.
                        case 3:
                            if (currentState == 4) {
                                leftSoftImage = null;
                                rightSoftImage = null;
                            }
                            if (currentState == 0) {
                                leftSoftImage = null;
                                rightSoftImage = null;
                            }
                            if (currentState == 1) {
                                leftSoftImage = null;
                                rightSoftImage = rightKeyLabel;
                            }
                            if (currentState == 2) {
                                leftSoftImage = null;
                                rightSoftImage = rightKeyLabel;
                            }
                            if (currentState == 3) {
                                leftSoftImage = leftKeyLabel;
                                rightSoftImage = rightKeyLabel;
                            }
                            break;
                        case 8:
                            // A sub-state not listed here, such as 10, keeps whatever soft-key
                            // images were set before rather than clearing them.
                            switch (currentState) {
                                case 11:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                case 12:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                case 13:
                                    leftSoftImage = null;
                                    rightSoftImage = rightKeyLabel;
                                    break;
                                case 14:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                case 17:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                case 27:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                case 28:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                case 29:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                case 30:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                case 32:
                                    leftSoftImage = null;
                                    rightSoftImage = null;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            // Every screen other than 3 and 8 shows no soft-key images.
                            leftSoftImage = null;
                            rightSoftImage = null;
                            break;
                    }

                    switch (currentScreen) {
                        case 0:
                            // At 20 frames per second, frameCounter 20 is about 1 second into the
                            // run and anything above 40 is about 2 seconds. The background image
                            // is loaded once, on the exact frame 20.
                            if (frameCounter == 20) {
                                backgroundColor = 0x00000000;
                                backgroundImage = ResourceLoader.loadImage("/l1.png");
                            }
                            if (frameCounter > 40) {
                                changeScreen(1);
                            }
                            break;
                        case 1:
                             {
                                // The action key starts with musicOn set to true and the alternate
                                // key with musicOn set to false. Both paths go to screen 2.
                                if (leftSoftKey) {
                                    clearKeys();
                                    musicOn = true;
                                    changeScreen(2);
                                }
                                if (rightSoftKey) {
                                    clearKeys();
                                    musicOn = false;
                                    changeScreen(2);
                                }
                            }
                            break;
                        case 2:
                             {
                                // Screen 2 empties the object and sprite slots and reloads the
                                // menu assets in one frame, then moves to screen 3. Option 6 of
                                // the system menu returns here to rebuild the same state.
                                menuOpened = false;

                                refresh();
                                for (int i = 0; i < objects.length; i++) {
                                    objects[i] = null;
                                }

                                refresh();
                                for (int i = 0; i < sprites.length; i++) {
                                    sprites[i] = null;
                                }
                                spriteCount = 0;

                                refresh();
                                // The array is created new just above, so every slot is null and
                                // all 21 frames m0 to m20 are loaded on each visit.
                                titleImages = new Image[21];
                                refresh();
                                for (int i = 0; i < titleImages.length; i++) {
                                    if (titleImages[i] == null) {
                                        titleImages[i] = ResourceLoader.loadImage("/menu/m" + i + ".png");
                                    }
                                }

                                refresh();
                                loadBorderTiles();

                                refresh();
                                refresh();
                                helpLines = ResourceLoader.wrapText("5键对话，左软件系统菜单。数字键2、8、4、6或上下左右导航键分别为向上、下、左、右移动。", 220);

                                refresh();
                                aboutLines = ResourceLoader.wrapText("发行：示例发行商", 220);

                                refresh();

                                changeScreen(3);
                            }
                            break;
                        case 3:
                            updateMenu();
                            break;
                        case 7:
                            loadMap();
                            break;
                        case 8:
                             {
                                updateMusic(1);

                                // While the opening or closing wipe runs, no sub-state logic
                                // runs. frameCounter is also held still below.
                                if (fadeInActive || fadeOutActive) {
                                    break;
                                }

                                switch (currentState) {
                                    case 10:
                                         {
                                            if (!inputBlocked) {
                                                advanceDialog();
                                            }
                                        }
                                        break;
                                    case 11:
                                         {
                                            updateWorld();
                                        }
                                        break;
                                    case 12:
                                         {
                                            equipmentScreen.update();
                                        }
                                        break;
                                    case 13:
                                         {
                                            if ((labels.length - 1) * 22 > panelHeight - 20) {
                                                scrollOffset -= 3;
                                                if (scrollOffset < -((labels.length - 2) * 22)) {
                                                    scrollOffset = -((labels.length - 2) * 22);
                                                }
                                            }
                                        }
                                        break;
                                    case 14:
                                         {

                                            // menuPage selects the page of the system menu. 0 is
                                            // the option list, 1 follows a toggle, 2 is the save
                                            // prompt and 3 is the load prompt.
                                            if (menuPage == 0) {
                                                if (upKey == true) {
                                                    clearKeys();
                                                    // optionIndex wraps within 0 to
                                                    // MenuText.options.length - 1. With 7 options, stepping back from 0 gives 6,
                                                    // and stepping forward from 6 gives 0.
                                                    optionIndex -= 1;
                                                    if (optionIndex < 0) {
                                                        optionIndex = MenuText.options.length - 1;
                                                    }
                                                }

                                                if (downKey == true) {
                                                    clearKeys();
                                                    optionIndex += 1;
                                                    if (optionIndex > MenuText.options.length - 1) {
                                                        optionIndex = 0;
                                                    }
                                                }

                                                // Either the action key or the alternate key closes
                                                // the menu. The team images are released before
                                                // returning to sub-state 11.
                                                if ((rightSoftKey == true) || (leftSoftKey == true)) {
                                                    clearKeys();
                                                    releaseTeamImages();
                                                    setState(11);
                                                }

                                                if (fireKey == true) {
                                                    clearKeys();
                                                    // Confirming an option dispatches on optionIndex.
                                                    // Options 0, 2, 3 and 4 open state 31 with a
                                                    // boxState chosen here, and option 0 falls back to
                                                    // the save page when prices[6] is not below
                                                    // heroLevels[6].
                                                    if (optionIndex == 0) {
                                                        if (prices[6] < heroLevels[6]) {
                                                            boxState = 6;
                                                            setState(31);
                                                        } else {
                                                            menuPage = 2;
                                                        }
                                                    } else if (optionIndex == 1) {
                                                        menuPage = 3;
                                                    } else if (optionIndex == 2) {
                                                        if (prices[2] >= heroLevels[2]) {
                                                            boxState = 4;
                                                            setState(31);
                                                        } else {
                                                            boxState = 2;
                                                            setState(31);
                                                        }
                                                    } else if (optionIndex == 3) {
                                                        boxState = 3;
                                                        setState(31);
                                                    } else if (optionIndex == 4) {
                                                        count = 14;
                                                        boxState = 5;
                                                        setState(31);
                                                    } else if (optionIndex == 5) {
                                                        // Option 5 flips the musicOn flag and shows page 1
                                                        // until a key is pressed.
                                                        if (musicOn) {
                                                            musicOn = false;
                                                        } else {
                                                            musicOn = true;
                                                        }
                                                        menuPage = 1;
                                                    } else if (optionIndex == 6) {
                                                        // Option 6 drops text, the player, and the sprite
                                                        // and object counts, then releases the images before
                                                        // screen 2 reloads everything.
                                                        helpLines = null;
                                                        aboutLines = null;
                                                        creditLines = null;
                                                        player = null;
                                                        spriteCount = 0;
                                                        objectCount = 0;

                                                        releaseImages();
                                                        clearImageCache();
                                                        changeScreen(2);
                                                    }
                                                }
                                            } else if (menuPage == 1) {
                                                if ((fireKey == true) | (leftSoftKey == true)) {
                                                    clearKeys();
                                                    menuPage = 0;
                                                }
                                            } else if (menuPage == 2) {
                                                // savePage tracks the save page. 0 waits for a
                                                // choice, 1 follows a save and 2 follows a cancel
                                                // or a failed save.
                                                // From 1 or 2, the action key or fireKey
                                                // returns to the option list.
                                                if (savePage == 0) {
                                                    if (leftSoftKey == true) {
                                                        clearKeys();
                                                        savePage = saveProgress() ? 1 : 2;
                                                    } else if (rightSoftKey == true) {
                                                        clearKeys();

                                                        savePage = 2;
                                                    }
                                                } else if (savePage == 1) {
                                                    if ((leftSoftKey == true) || (fireKey == true)) {
                                                        clearKeys();
                                                        savePage = 0;
                                                        menuPage = 0;
                                                    }
                                                } else if (savePage == 2) {
                                                    if ((leftSoftKey == true) || (fireKey == true)) {
                                                        clearKeys();
                                                        savePage = 0;
                                                        menuPage = 0;
                                                    }
                                                }
                                            } else if (menuPage == 3) {
                                                if (leftSoftKey == true) {
                                                    clearKeys();
                                                    // The game is initialised first, then saved progress
                                                    // is loaded over it, and the tables are loaded last,
                                                    // before the menu assets are released and screen 7
                                                    // starts.
                                                    initGame();
                                                    loadProgress();
                                                    loadTables();

                                                    helpLines = null;
                                                    aboutLines = null;
                                                    creditLines = null;
                                                    player = null;
                                                    spriteCount = 0;
                                                    objectCount = 0;

                                                    releaseImages();
                                                    clearImageCache();
                                                    menuPage = 0;
                                                    changeScreen(7);
                                                } else if (rightSoftKey == true) {
                                                    clearKeys();
                                                    menuPage = 0;
                                                }
                                            }

                                        }
                                        break;

                                    case 15:
                                         {
                                            if ((labels.length - 1) * 22 > panelHeight - 20) {
                                                scrollOffset -= 10;
                                                if (scrollOffset < -((labels.length - 2) * 22)) {
                                                    scrollOffset = -((labels.length - 2) * 22);
                                                }
                                            }

                                            if (rightSoftKey == true) {
                                                clearKeys();
                                            }
                                        }
                                        break;

                                    case 17:
                                         {
                                            updateOptionBar();
                                        }
                                        break;

                                    case 27:
                                         {
                                            updateMessageLines();
                                        }
                                        break;

                                    case 28:
                                         {
                                            if (fireKey == true) {
                                                clearKeys();
                                                // The first column of rewardCodes for the reward id
                                                // selects the effect: 0 adds to gold, 1 adds that
                                                // drug, 2 adds that equipment and 3 adds to
                                                // crystals. Any other type applies nothing but
                                                // still advances to the next reward.
                                                if (RoleManager.rewardCodes[rewardBox.rewards[selectedItem][0]][0] == 0) {
                                                    roleManager.gold += rewardBox.rewards[selectedItem][1];
                                                } else if (RoleManager.rewardCodes[rewardBox.rewards[selectedItem][0]][0] == 1) {
                                                    this.roleManager.inventory.addDrugStack(RoleManager.rewardCodes[rewardBox.rewards[selectedItem][0]][1], rewardBox.rewards[selectedItem][1]);
                                                } else if (RoleManager.rewardCodes[rewardBox.rewards[selectedItem][0]][0] == 2) {
                                                    this.roleManager.inventory.addEquipStack(RoleManager.rewardCodes[rewardBox.rewards[selectedItem][0]][1], 0, rewardBox.rewards[selectedItem][1]);
                                                } else if (RoleManager.rewardCodes[rewardBox.rewards[selectedItem][0]][0] == 3) {
                                                    roleManager.crystals += rewardBox.rewards[selectedItem][1];
                                                }
                                                // Each confirmation applies one reward. After the
                                                // last index of descriptions, control returns to
                                                // sub-state 11. selectedItem is not reset here.
                                                selectedItem++;
                                                if (selectedItem > rewardBox.descriptions.length - 1) {
                                                    setState(11);
                                                }

                                            }
                                        }
                                        break;

                                    case 29:
                                         {
                                            updateCredits();
                                        }
                                        break;

                                    case 30:
                                         {
                                            handleChoice();
                                        }
                                        break;

                                    case 31:
                                         {
                                            updateStage();
                                        }
                                        break;

                                    case 32:
                                         {
                                            updateArchivePrompt();
                                        }
                                        break;
                                    case 40:
                                         {
                                            // panelClosed works as a close signal for the panel.
                                            // At 0 the panel updates; at 1 it is released and
                                            // dropped, the signal is reset to 0 and sub-state 11
                                            // resumes.
                                            if (panelClosed == 0) {
                                                shopPanel.update();
                                            } else if (panelClosed == 1) {
                                                panelClosed = 0;
                                                shopPanel.release();
                                                shopPanel = null;
                                                setState(11);
                                            }

                                        }
                                        break;
                                    case 42:
                                         {
                                            if (panelClosed == 0) {
                                                enhanceMenu.update();
                                            } else if (panelClosed == 1) {
                                                panelClosed = 0;
                                                enhanceMenu.release();
                                                enhanceMenu = null;
                                                setState(11);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;

                        case 41: {
                            refresh();
                            if (fullScreenImage == null) {
                                fullScreenImage = ResourceLoader.loadImage("/other/mmm.png");
                            }
                            refresh();
                            changeScreen(42);
                        }
                        break;
                        case 42: {
                            if (upKey == true) {
                                clearKeys();
                            }

                            if (downKey == true) {
                                clearKeys();
                            }

                            if ((leftSoftKey == true) || (fireKey == true)) {
                                clearKeys();
                            }
                        }
                        break;

                        case 43: {
                            refresh();
                            // A new RoleManager is created here before the credit text is split
                            // into 220-pixel lines.
                            roleManager = new RoleManager();

                            refresh();
                            creditLines = ResourceLoader.wrapText("微波总待风雨起，暗流涌，弥天际。人生难定，踌躇问周易。日出东方终归西，一抹红、两情迷。      江湖百味终一事，权财情，谁第一。情为何物，古贤未解疑。自古皆笑他人痴，花非花、残雾里。", 220);

                            refresh();
                            refresh();

                            refresh();

                            refresh();

                            refresh();

                            refresh();

                            refresh();

                            refresh();

                            refresh();

                            changeScreen(44);
                        }
                        break;
                        case 44: {
                            updateMusic(1);

                            // Credits scroll 1 pixel per frame, or 3 while downKey is held. With
                            // 10 lines the limit is 10 * 22 + 50 = 270, which is about 13.5
                            // seconds at normal speed, after which the game resets.
                            creditsScroll++;
                            if (creditsScroll > (creditLines.length * 22) + 50) {
                                creditsScroll = 0;
                                resetGame();
                            }

                            if (downKey == true) {
                                creditsScroll += 2;
                            }

                        }
                        break;
                        case 45: {
                            loadBattle();
                        }
                        break;
                        case 46:
                             {
                                updateMusic(2);
                                // On screen 46, only sub-states 11 and 31 have per-frame logic.
                                if (currentState == 11) {
                                    battle.update();
                                } else if (currentState == 31) {
                                    updateStage();
                                }

                            }
                            break;
                        case 47: {
                            onBattleEnd();
                        }
                        break;

                        case 48: {
                            loadScene();
                        }
                        break;
                        case 49: {
                            updateGame();
                        }
                        break;
                        default:
                            break;

                    }

                    repaint();
                    // frameCounter pauses while the opening or closing wipe runs, and it wraps
                    // to 0 after 999. Timings based on it, such as those on screen 0, stretch
                    // across those pauses.
                    if (!(fadeInActive || fadeOutActive)) {
                        frameCounter++;
                    }
                    if (frameCounter > 999) {
                        frameCounter = 0;
                    }
                }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Ends a locked move only once more 100 ms ticks have passed than waitTicks holds. It counts
     * one step when scriptRunning, and it resets tickCount, which also restarts the 100 ms tick
     * count in run.
     */
    private void finishMove() {
        if (waiting && tickCount > waitTicks) {
            if (scriptRunning) {
                scriptStep++;
            }
            tickCount = 0;
            waiting = false;
            waitTicks = 0;
        }
    }

    private void resetAdvance() {
        scriptRunning = false;
        scriptStep = 0;
    }

    /**
     * Clears the pending target and sets the player's step back to 4, from the 16 set
     * by focusSprite. player must be non-null here.
     */
    private void resetConfirm() {
        targetPending = false;
        targetTileX = 0;
        targetTileY = 0;
        player.speedX = 4;
        player.speedY = 4;
    }

    /**
     * Targets the tile of the first sprite whose kind matches. If none matches, the previous
     * targetTileX and targetTileY are reused. Tile coordinates are pixel positions divided by
     * tileSize, so a tileSize of 0 throws.
     */
    private void focusSprite(int kind) {
        for (int idx = 0; idx < spriteCount; idx++) {
            if (sprites[idx].kind == kind) {
                targetTileX = sprites[idx].posX / tileSize;
                targetTileY = sprites[idx].posY / tileSize;
                break;
            }
        }
        player.speedX = 16;
        player.speedY = 16;
        // focusWalk marks that this walk came from focusSprite. walkToward consumes it on arrival.
        inputBlocked = true;
        focusWalk = true;
        walkToward(targetTileX, targetTileY);
    }

    /**
     * Re-issues the step toward the stored target each time it is called while a confirmation is
     * pending.
     */
    private void refreshConfirm() {
        if (targetPending) {
            walkToward(targetTileX, targetTileY);
        }
    }

    // Presses the direction flag that moves the player toward the given tile.
    private void walkToward(int tileX, int tileY) {
        if (player == null) return;

        // The column is resolved before the row, and only one direction flag is raised per call. A
        // larger target x sets rightKey and a smaller one sets leftKey.
        if (tileX > player.posX / tileWidth) {
            rightKey = true;
            return;
        } else if (tileX < player.posX / tileWidth) {
            leftKey = true;
            return;
        } else {
            rightKey = false;
            leftKey = false;
        }

        // The row is checked only once the column matches. A larger target y sets downKey and a
        // smaller one sets upKey.
        if (tileY > player.posY / tileWidth) {
            downKey = true;
            return;
        } else if (tileY < player.posY / tileWidth) {
            upKey = true;
            return;
        }

        // Reached only when the player stands on the target tile. Keys are cleared and the target
        // is reset before the arrival is handled.
        clearKeys();

        resetConfirm();


        // An arrival that came from focusSprite only clears focusWalk. Any other arrival adds one
        // to scriptStep when scriptRunning is set.
        if (!focusWalk) {
            if (scriptRunning) {
                scriptStep++;
                return;
            }
        } else {
            focusWalk = false;

        }
    }

    private void releaseDialogImages() {
        dialogBoxImages = null;
        portrait = null;
    }


	/**
	 * Starts a dialog: speaker is the speaker number, paragraph the paragraph in that speaker's say
	 * file, portraitAction the portrait action. Ignored while already in state 10, so a running dialog is
	 * never restarted or overwritten.
	 */
	private void startDialog(int speaker, int paragraph, int portraitAction) {// 说话人编号，对话段落，立绘动作
		if (currentState != 10) {
			// Two counters, one per visible line, hold how many characters of each are shown so
			// far.
			typedChars = new int[2];
			typedChars[0] = 0;
			typedChars[1] = 0;

			dialogBoxImages = new Image[5];
			// Only slots 0..2 take the talk images in this loop; slots 3 and 4 are filled with the
			// k images right after. The array is new, so the null check is always true here.
			for (int i = 0; i < dialogBoxImages.length - 2; i++) {
				if (dialogBoxImages[i] == null) {
					dialogBoxImages[i] = ResourceLoader.loadImage("/ui/team2/talk" + i + ".png");
				}
			}
			dialogBoxImages[3] = ResourceLoader.loadImage("/ui/team2/k3.png");
			dialogBoxImages[4] = ResourceLoader.loadImage("/ui/team2/k4.png");
			lineIndex = 0;
			dialogLines = null;
			portrait = null;

			speakerId = speaker;

			// 只有这几位说话人有立绘
			if (speakerId == 1)
				portrait = new Layer("/spx/feng.sprite", "/spx/feng.png");
			else if (speakerId == 2)
				portrait = new Layer("/spx/liu.sprite", "/spx/liu.png");
			else if (speakerId == 3)
				portrait = new Layer("/spx/chen.sprite", "/spx/chen.png");
			else if (speakerId == 4)
				portrait = new Layer("/spx/han.sprite", "/spx/han.png");
			else if (speakerId == 5)
				portrait = new Layer("/spx/yue.sprite", "/spx/yue.png");

			// 商人和任务不显示立绘
			if (speakerId == 32 || speakerId == 33 || speakerId == 34 || speakerId == 127) {
				// Shop, enhance, stranger and task speakers never show a portrait, even if an
				// earlier branch set one.
				portrait = null;
			}

			if (portrait != null) {
				portrait.setAction(portraitAction);
			}

			if (speakerId == 1)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/fengqingyang.say", paragraph), 192);
			else if (speakerId == 2)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/liuwenhuan.say", paragraph), 192);
			else if (speakerId == 3)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/chenruoyu.say", paragraph), 192);
			else if (speakerId == 4)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/hanxueyi.say", paragraph), 192);
			else if (speakerId == 5)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/yueting.say", paragraph), 192);
			else if (speakerId == 6)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/chensinan.say", paragraph), 192);
			else if (speakerId == 7)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/canjian.say", paragraph), 192);
			else if (speakerId == 8)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/daoshou.say", paragraph), 192);
			else if (speakerId == 9)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/dongfangfuren.say", paragraph), 192);
			else if (speakerId == 10)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/dongfangjue.say", paragraph), 192);
			else if (speakerId == 11) {
				// Speaker 11 paragraphs 1 to 3 are built-in question texts; every other paragraph
				// comes from that speaker's say file.
				if (paragraph == 1)
					dialogLines = ResourceLoader.wrapText("\u5E08\u7236\u8981\u95EE\u4F60\u4E00\u4E9B\u95EE\u9898\uFF1A\u5728\u4F60\u770B\u6765\u4E60\u6B66\u4E4B\u4EBA\u5C06\u6765\u4EE5\u4F55\u4E3A\u91CD\uFF1F", 192);
				else if (paragraph == 2)
					dialogLines = ResourceLoader.wrapText("\u4F60\u8BA4\u4E3A\u4E60\u6B66\u5E94\u6CE8\u91CD\u5185\u5728\u4FEE\u4E3A\u8FD8\u662F\u5916\u5728\u6C14\u529B?", 192);
				else if (paragraph == 3)
					dialogLines = ResourceLoader.wrapText("\u5728\u4F60\u770B\u6765\u9632\u5B88\u6700\u597D\u662F\u4EE5\u653B\u4EE3\u5B88\u8FD8\u662F\u907F\u91CD\u5C31\u8F7B\uFF1F", 192);
				else
					dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/duanziyu.say", paragraph), 192);
			} else if (speakerId == 12)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/kanmenseng.say", paragraph), 192);
			else if (speakerId == 13)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/laozhe.say", paragraph), 192);
			else if (speakerId == 14)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/mojiaodizi.say", paragraph), 192);
			else if (speakerId == 15)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/qizhongdizi.say", paragraph), 192);
			else if (speakerId == 16)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/qintian.say", paragraph), 192);
			else if (speakerId == 17)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/renwoxing.say", paragraph), 192);
			else if (speakerId == 18)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/sitian.say", paragraph), 192);
			else if (speakerId == 19)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/wentian.say", paragraph), 192);
			else if (speakerId == 20)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/wuming.say", paragraph), 192);
			else if (speakerId == 21)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/xiangtian.say", paragraph), 192);
			else if (speakerId == 22)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/youhufa.say", paragraph), 192);
			else if (speakerId == 23)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/yuebuqun.say", paragraph), 192);
			else if (speakerId == 24)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/yuefan.say", paragraph), 192);
			else if (speakerId == 25)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/zhanggui.say", paragraph), 192);
			else if (speakerId == 26)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/zouhufa.say", paragraph), 192);
			else if (speakerId == 27)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/smr.say", paragraph), 192);
			else if (speakerId == 29)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/hanyuefeng.say", paragraph), 192);
			else if (speakerId == 35)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/chensinansm.say", paragraph), 192);
			else if (speakerId == 37)
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/dugu.say", paragraph), 192);
			else if (speakerId == 32 || speakerId == 33 || speakerId == 34) {
				dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/business.say", paragraph), 192);
			} else if (speakerId == 127) {
				// Only the task file load is guarded; on failure the dialog shows a single empty
				// line so the drawing and advance code still has one entry to index.
				try {
					dialogLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/task.say", paragraph), 192);
				} catch (Exception e) {
					dialogLines = new String[1];
					dialogLines[0] = "";
				}
			}

			GameCanvas.frameCounter = 0;
			lineIndex = 0;
			// Set here and cleared after the first drawDialog pass and on several setState cases.
			inputBlocked = true;
			setState(10);
		}
	}

	private void advanceDialog() {
		try {
			// 逐字显示第一行，第一行显示完后再逐字显示第二行
			if (typedChars[0] < dialogLines[lineIndex].length())
				typedChars[0]++;
			else {
				typedChars[0] = dialogLines[lineIndex].length();

				if (dialogLines.length > lineIndex + 1 && typedChars[0] == dialogLines[lineIndex].length()) {
					if (typedChars[1] < dialogLines[lineIndex + 1].length())
						typedChars[1]++;
					else
						typedChars[1] = dialogLines[lineIndex + 1].length();
				}
			}

			// Entered once lineIndex+1 reaches the last index, so this branch handles the final
			// one or two lines; with three lines (indices 0..2) it is taken at lineIndex 2, and
			// with four lines at lineIndex 2 as well, after one page step.
			if (lineIndex + 1 >= dialogLines.length - 1) {
				if (fireKey || leftSoftKey) {
					clearKeys();
					// A key press while either visible line is still being typed completes both
					// lines at once instead of closing or turning the page; only a press after
					// both are fully shown moves on.
					if (typedChars[0] < dialogLines[lineIndex].length() || (dialogLines.length > lineIndex + 1
							&& typedChars[1] < dialogLines[lineIndex + 1].length())) {
						typedChars[0] = dialogLines[lineIndex].length();
						if (dialogLines.length > lineIndex + 1)
							typedChars[1] = dialogLines[lineIndex + 1].length();
					} else {
						// Counters and lineIndex are reset before releaseDialogImages and the state
						// change, so the next startDialog or redraw starts from the first line at
						// zero characters.
						frameCounter = 0;
						lineIndex = 0;
						typedChars[0] = 0;
						typedChars[1] = 0;
						releaseDialogImages();

						if (scriptRunning) {
							scriptStep++;
						}

						// Speakers 33 and 32 leave the dialog for the enhance screen (42) or the
						// shop (40) and return before setState(11), so those never fall back to
						// the normal play state.
						if (speakerId == 33) {   // 开启强化
							setState(42);
							return;
						} else if (speakerId == 32) {
							setState(40);// 打开商店
							return;
						}

						setState(11);
					}
				} else
					return;
			} else {
				if (fireKey || leftSoftKey) {
					clearKeys();
					if (typedChars[0] < dialogLines[lineIndex].length() || (dialogLines.length > lineIndex + 1
							&& typedChars[1] < dialogLines[lineIndex + 1].length())) {
						typedChars[0] = dialogLines[lineIndex].length();
						if (dialogLines.length > lineIndex + 1)
							typedChars[1] = dialogLines[lineIndex + 1].length();
					} else {
						// Pages advance two lines at a time because the box shows two lines; for
						// five lines the pages start at 0, 2 and 4, and the last page has one
						// line.
						lineIndex += 2;

						typedChars[0] = 0;
						typedChars[1] = 0;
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
	private void drawDialog(Graphics g, int x, int y) {  //人名剧情部分
		try {
			if (portrait != null) {
				if (speakerId == 1 || speakerId == 2)
					portrait.draw(g, 240, 256);
				else
					portrait.draw(g, 0, 256);
			}
			drawPanel(g, 0, 256, 240, 64, 0xD7AC6E);

			// Speaker 32 and 34 names depend on player.actionTarget; a kind not listed draws no name.
			if (speakerId == 32) {  // 商人名称
				if (player.actionTarget == 4) {
					ResourceLoader.drawOutlinedString(g, "\u6B66\u5668\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 1) {
					ResourceLoader.drawOutlinedString(g, "\u88C5\u5907\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 0) {
					ResourceLoader.drawOutlinedString(g, "\u836F\u54C1\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 2) {
					ResourceLoader.drawOutlinedString(g, "\u978B\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 3) {
					ResourceLoader.drawOutlinedString(g, "\u9970\u54C1\u5546", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 5) {
					ResourceLoader.drawOutlinedString(g, "\u795E\u79D8\u5546\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}

			} else if (speakerId == 34) {
				if (player.actionTarget == 7) {
					ResourceLoader.drawOutlinedString(g, "\u7537\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 8) {
					ResourceLoader.drawOutlinedString(g, "\u6C5F\u6E56\u6E38\u4FA0", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 9) {
					ResourceLoader.drawOutlinedString(g, "\u8001\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 10) {
					ResourceLoader.drawOutlinedString(g, "\u4E2D\u5E74\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 11) {
					ResourceLoader.drawOutlinedString(g, "\u7537\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 12) {
					ResourceLoader.drawOutlinedString(g, "\u9752\u5E74", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 13) {
					ResourceLoader.drawOutlinedString(g, "\u7537\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 14) {
					ResourceLoader.drawOutlinedString(g, "\u4E2D\u5E74\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 15) {
					ResourceLoader.drawOutlinedString(g, "\u4E2D\u5E74\u4EBA", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 16) {
					ResourceLoader.drawOutlinedString(g, "\u8001\u6C49", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 17) {
					ResourceLoader.drawOutlinedString(g, "\u4E66\u751F", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 18) {
					ResourceLoader.drawOutlinedString(g, "\u9152\u9B3C", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 19) {
					ResourceLoader.drawOutlinedString(g, "\u4E66\u751F", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 20) {
					ResourceLoader.drawOutlinedString(g, "\u6B66\u8005", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 21) {
					ResourceLoader.drawOutlinedString(g, "\u5251\u5B97\u5F1F\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 22) {
					ResourceLoader.drawOutlinedString(g, "\u5251\u5B97\u5F1F\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 23) {
					ResourceLoader.drawOutlinedString(g, "\u6C14\u5B97\u5F1F\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 24) {
					ResourceLoader.drawOutlinedString(g, "\u5251\u5B97\u5F1F\u5B50", 38, 235, 0, 0xFFFFFF, 17);
				}
				if (player.actionTarget == 25) {
					ResourceLoader.drawOutlinedString(g, "\u66F9\u638C\u67DC", 38, 235, 0, 0xFFFFFF, 17);
				}

			} else if (speakerId == 33) {
				ResourceLoader.drawOutlinedString(g, "\u5F3A\u5316\u5546", 38, 235, 0, 0xFFFFFF, 17);
			} else if (speakerId != 127) {
				ResourceLoader.drawOutlinedString(g, characterNames[speakerId - 1], 38, 235, 0, 0xffffff, 17);
			}

			// With at least two lines left from lineIndex both are drawn, otherwise only the last
			// one.
			if (lineIndex < dialogLines.length - 1) {
				drawColoredText(g, dialogLines[lineIndex], 20, 266, 0, 0xFF0000, typedChars[0]);
				drawColoredText(g, dialogLines[lineIndex + 1], 20, 288, 0, 0xFF0000, typedChars[1]);
			} else {
				drawColoredText(g, dialogLines[lineIndex], 20, 266, 0, 0xFF0000, typedChars[0]);
			}
			inputBlocked = false;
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
			blackedOut = false;
			inputBlocked = false;
			break;
		case 12:
			loadDialogFrame();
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
			equipmentScreen = new EquipmentScreen(this, dialogFrame, overlayImages, defaultPortrait);
			break;
		case 13:
			scrollOffset = 0;
			labels = new String[0];
			break;
		case 14:
			resetSubState();
			break;
		case 15:
			labels = new String[0];
			scrollOffset = 0;
			break;
		case 17:
			choiceIndex = 0;
			firstChoice = "听听看";
			secondChoice = "我已经知道了";
			break;
		case 27:
			hintLines = null;
			if (dialogText != null) {
				hintLines = ResourceLoader.wrapText(dialogText, 144);
			}
			dialogText = null;
			break;
		case 28:
			loadDialogFrame();
			selectedItem = 0;
			break;
		case 29:
			creditsScroll = 0;
			creditLines = null;
			creditLines = ResourceLoader.wrapText(ResourceLoader.loadText("/say/story" + (cutsceneTarget + 1) + ".say", 0), 220);
			inputBlocked = false;
			break;
		case 30:
			loadDialogFrame();
			inputBlocked = false;
			break;
		case 31:
			loadBorderTiles();
			inputBlocked = false;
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
			savePage = 0;
			resetSubState();
			break;
		case 40: // 商店
			loadDialogFrame();
			if (defaultPortrait == null) {
				defaultPortrait = ResourceLoader.loadImage("/u_0.png");
			}
			shopPanel = new ShopPanel(this, dialogFrame, defaultPortrait, mapId, player.actionTarget);
			break;
		case 42: // 强化
			loadDialogFrame();
			if (defaultPortrait == null) {
				defaultPortrait = ResourceLoader.loadImage("/u_0.png");
			}
			enhanceMenu = new EnhanceMenu(this, dialogFrame, defaultPortrait);
			break;
		default:
			break;
		}
		currentState = newState;
	}

	private void resetSubState() {
		optionIndex = 0;
		loadDialogFrame();
	}

	/**
	 * Switches the screen stage. currentScreen is set and a repaint is forced first so the new
	 * stage is drawn before the loading work below blocks.
	 */
	private void changeScreen(int screen) {  //画面转移
		GameCanvas.currentScreen = screen;
		repaint();
		serviceRepaints();
		GameCanvas.frameCounter = 0;
		refreshCount = 0;
		titleScroll = 0;
		dropY = 0;
		wobbleStep = 0;

		switch (screen) {
		case 0:
			backgroundImage = ResourceLoader.loadImage("/l0.png");
			return;
		case 1:
			refreshCount = 0;
			titleScroll = 0;
			dropY = 0;
			wobbleStep = 0;
			backgroundImage = null;
			titleImages = null;
			return;
		case 2:
			bannerFade = 0;
			currentState = 0;
			helpLines = null;
			aboutLines = null;
			repaint();
			serviceRepaints();
			scrollX = 0;
			scrollY = 0;
			refreshCount = 0;
			titleScroll = 0;
			dropY = 0;
			wobbleStep = 0;
			spriteCount = 0;
			objectCount = 0;
			player = null;
			releaseImages();
			clearImageCache();
			loadStrip = ResourceLoader.loadImage("/other/load0.png");
			logoImage = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 3:
			loadStrip = null;
			logoImage = null;
			iconImage = null;
			menuIndex = 0;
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

			currentState = 0;
			return;
		case 5:
			creditLines = null;
			refreshCount = 0;
			titleScroll = 0;
			dropY = 0;
			wobbleStep = 0;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			loadStrip = ResourceLoader.loadImage("/other/load0.png");
			logoImage = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 6:
			loadStrip = null;
			logoImage = null;
			iconImage = null;
			currentState = 0;
			return;
		case 7:
			helpLines = null;
			aboutLines = null;
			creditLines = null;
			refreshCount = 0;
			titleScroll = 0;
			dropY = 0;
			wobbleStep = 0;
			fadeInActive = true;
			fadeOutActive = false;
			blackedOut = true;
			fadeTimer2 = 0;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			loadStrip = ResourceLoader.loadImage("/other/load0.png");
			logoImage = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 8:
			loadStrip = null;
			logoImage = null;
			iconImage = null;
			break;
		case 41:
			currentState = 0;
			creditLines = null;
			refreshCount = 0;
			titleScroll = 0;
			dropY = 0;
			wobbleStep = 0;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			loadStrip = ResourceLoader.loadImage("/other/load0.png");
			logoImage = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 42:
			loadStrip = null;
			logoImage = null;
			iconImage = null;
			currentState = 0;
			return;
		case 43:
			currentState = 0;
			creditLines = null;
			refreshCount = 0;
			titleScroll = 0;
			dropY = 0;
			wobbleStep = 0;
			player = null;
			creditsScroll = 0;
			spriteCount = 0;
			objectCount = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			loadStrip = ResourceLoader.loadImage("/other/load0.png");
			logoImage = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 44:
			loadStrip = null;
			logoImage = null;
			iconImage = null;
			creditsScroll = 0;
			currentState = 0;
			return;
		case 45:
			helpLines = null;
			aboutLines = null;
			creditLines = null;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			releaseMapImages();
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
			loadStrip = null;
			logoImage = null;
			iconImage = null;
			break;
		case 48:
			helpLines = null;
			aboutLines = null;
			creditLines = null;
			refreshCount = 0;
			titleScroll = 0;
			dropY = 0;
			wobbleStep = 0;
			player = null;
			spriteCount = 0;
			objectCount = 0;
			// savedFlying takes the previous flying value before flying is reset.
			savedFlying = flying;
			flying = false;
			blackedOut = true;
			fadeInActive = true;
			fadeOutActive = false;
			fadeTimer2 = 0;
			releaseImages();
			clearImageCache();
			repaint();
			serviceRepaints();
			loadStrip = ResourceLoader.loadImage("/other/load0.png");
			logoImage = ResourceLoader.loadImage("/menu/m2.png");
			iconImage = ResourceLoader.loadImage("/other/load1.png");
			return;
		case 49:
			loadStrip = null;
			logoImage = null;
			iconImage = null;
			// In chapter 7 with battleMode 1 or 13, or when the first event is not type 15, the
			// stage goes to state 11; otherwise the event's second value picks the story file.
			if (chapter == 7 && battleMode == 1 || chapter == 7 && battleMode == 13 || eventTable[0][0] != 15) {
				break;
			}
			// 播放事件指定的剧情
			inputBlocked = false;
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
		pageIndex = 0;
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
		roleManager = new RoleManager();
		System.gc();
	}


    private void loadTables() {
        for (int i = 0; i < roleManager.roleInfo.length; i++) {
            roleManager.loadRoleData("/role_data", roleManager.roleInfo[i][0]);
            roleManager.refreshSkillList(roleManager.roleInfo[i][0]);
        }
        roleManager.resetEquips();
        roleManager.inventory.equipItems = null;
        if (roleManager.inventory.equipStacks != null) {
            // The item arrays are rebuilt from the stack tables on every load. When a stack table
            // is null, the matching item array stays null rather than empty.
            roleManager.inventory.equipItems = new EquipStats[roleManager.inventory.equipStacks.length];
            for (int i = 0; i < roleManager.inventory.equipItems.length; i++) {
                roleManager.inventory.equipItems[i] = new EquipStats(roleManager.inventory.equipStacks[i][0], roleManager.inventory.equipStacks[i][1], roleManager.inventory.equipStacks[i][2]);
            }
        }
        roleManager.inventory.drugItems = null;
        if (roleManager.inventory.drugStacks != null) {
            roleManager.inventory.drugItems = new Drug[roleManager.inventory.drugStacks.length];
            for (int i = 0; i < roleManager.inventory.drugItems.length; i++) {
                roleManager.inventory.drugItems[i] = new Drug(roleManager.inventory.drugStacks[i][0], roleManager.inventory.drugStacks[i][1]);
            }
        }
    }

    private void resetGame() {
        clearKeys();
        pageIndex = 0;
        facing = 1;
        chapter = 0;
        cutsceneTarget = 0;
        mapId = 0;
        // A fresh 46 by 6 flag grid on every reset, so no event flag from an earlier game carries
        // over.
        eventFlags = new boolean[46][6];
        for (int i = 0; i < eventFlags.length; i++) {
            for (int j = 0; j < eventFlags[i].length; j++) {
                eventFlags[i][j] = false;
            }
        }
        resetEffects();
        // Both start coordinates come from the first entry of their arrays and must be set before
        // they are copied into the default state below.
        startTileX = newGameTileX[0];
        startTileY = newGameTileY[0];
        // Stored shifted left by 4, so the state holds the start position in sixteenths:
        // newGameTileX[0] of 12 becomes 192.
        RoleManager.startPosition[0] = startTileX << 4;
        RoleManager.startPosition[1] = startTileY << 4;
        RoleManager.startPosition[2] = 0;
        System.gc();
        // The screen change comes last, once every field and the default state have been reset.
        changeScreen(48);
    }

    private void drawPrologue(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        drawSceneEffect(g, 4);

        // The clip keeps the scrolling lines out of the bottom 60 pixels, where the hint is drawn.
        g.setClip(0, 0, 240, 260);
        g.setColor(0xffffff);
        for (int i = 0; i < creditLines.length; i++) {
            // Each line sits 22 pixels below the last and starts at y 260, just under the clip, so
            // it scrolls into view as creditsScroll grows.
            g.drawString(creditLines[i], 5, 260 + i * 22 - creditsScroll, 0);
        }
        ResourceLoader.resetClip(g);

        g.setColor(0xff0000);

        // blinking hint
        if ((frameCounter / 4) % 2 == 0) {
            g.drawString("按下键加速", 120, 298, 17);
        }
    }

    private void drawPanel(Graphics g, int x, int y, int w, int h, int color) {

        g.setColor(14134382);
        g.fillRect(x, y + 3, 240, 58);

        // With no panel images loaded, only the filled band is drawn.
        if (dialogBoxImages == null) {
            return;
        }
        ResourceLoader.resetClip(g);
        int repeats;
        int i;
        // Whole tiles only: an 82 pixel strip with a 16 pixel wide image gives 5 copies, and any
        // remainder is left to the two end caps drawn after.
        repeats = 82 / dialogBoxImages[4].getWidth();
        if (speakerId != 127) {
            for (i = 0; i < repeats; i++) {
                g.drawImage(dialogBoxImages[4], 0 + dialogBoxImages[4].getWidth() * i, y - dialogBoxImages[4].getHeight(), 0);
            }
            g.drawImage(dialogBoxImages[3], 0, y - dialogBoxImages[4].getHeight(), 0);
            // The mirrored end cap is placed so that its right edge sits at x 82.
            ResourceLoader.drawTransformedImage(g, dialogBoxImages[3], (byte) 2, 82 - dialogBoxImages[3].getWidth(), y - dialogBoxImages[4].getHeight());
        }
        ResourceLoader.resetClip(g);
        // Fifteen 16 pixel tiles span the 240 pixel width; the flipped copy on row y + 48 closes
        // the 64 pixel tall frame.
        for (i = 0; i < 15; i++) {
            g.drawImage(dialogBoxImages[1], x + i * 16, y, 0);
            ResourceLoader.drawTransformedImage(g, dialogBoxImages[1], (byte) 1, x + i * 16, y + 64 - 16);
        }
        for (i = 0; i < 4; i++) {
            g.drawImage(dialogBoxImages[2], x, y + (i << 4), 20);
            ResourceLoader.drawTransformedImage(g, dialogBoxImages[2], (byte) 2, x + 240 - 16, y + (i << 4));
        }
        // Corners are drawn last so that they cover the ends of the edge strips.
        g.drawImage(dialogBoxImages[0], x, y, 0);
        ResourceLoader.drawTransformedImage(g, dialogBoxImages[0], (byte) 2, x + 240 - 16, y);
        ResourceLoader.drawTransformedImage(g, dialogBoxImages[0], (byte) 1, x, y + 64 - 16);
        ResourceLoader.drawTransformedImage(g, dialogBoxImages[0], (byte) 3, x + 240 - 16, y + 64 - 16);
    }

    private static void drawBackground(Graphics g, int x, int y, int w, int h, int anchor) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 15; i++) {
            g.drawImage(frameTiles[1], 0 + i * 16, 0, 0);
            ResourceLoader.drawTransformedImage(g, frameTiles[1], (byte) 1, 0 + i * 16, 320 - 3);
        }
        for (int i = 0; i < 20; i++) {
            g.drawImage(frameTiles[2], 0 + 1, 0 + (i << 4), 20);
            ResourceLoader.drawTransformedImage(g, frameTiles[2], (byte) 2, 240 - 2, 0 + (i << 4));
        }
        g.drawImage(frameTiles[0], 0, 0, 0);
        ResourceLoader.drawTransformedImage(g, frameTiles[0], (byte) 2, 240 - 16, 0);
        ResourceLoader.drawTransformedImage(g, frameTiles[0], (byte) 1, 0, 320 - 16);
        ResourceLoader.drawTransformedImage(g, frameTiles[0], (byte) 3, 240 - 16, 320 - 16);
    }

    private void updateMessageLines() {
        // Past 30 frames the transition always ends. Frames 6 to 29 end early only on the archive
        // cancel key; at exactly 30 neither branch runs.
        if (frameCounter > 30) {
            if (!gateMessageShown) {
                // The party changes belong to the script row that showed the popup, so a hint on
                // the free map (no script running) applies none.
                if (scriptRunning)
                    handleEvent();
                releaseTeamImages();
                if (scriptRunning) {
                    // The event index only moves on when scriptRunning is set, and it moves after
                    // handleEvent has read the current row.
                    scriptStep++;
                }
                setState(11);
            } else {
                // frameCounter is set back to 0 before the move starts, so the next transition
                // counts from the beginning again.
                gateMessageShown = false;
                frameCounter = 0;
                setState(11);
                // step back away from the direction the player is facing
                if (player.direction == 2) {
                    startMove(3, 1);
                } else if (player.direction == 3) {
                    startMove(2, 1);
                } else if (player.direction == 0) {
                    startMove(1, 1);
                } else if (player.direction == 1) {
                    startMove(0, 1);
                }
            }
        } else if (frameCounter > 5 && frameCounter < 30) {
            if (fireKey) {
                // Input is cleared first so the same key press is not read again once the state
                // has changed.
                clearKeys();
                if (scriptRunning)
                    handleEvent();
                releaseTeamImages();
                if (scriptRunning) {
                    scriptStep++;
                }
                setState(11);
            }
        }
    }

    // applies the party changes tied to story events of certain chapters
    private void handleEvent() {
        // Only column 1 of the current eventTable row is checked, and scriptStep has to be a
        // valid row index for that table.
        if (chapter == 2) {
            if (eventTable[scriptStep][1] == 130) {
                roleManager.gold += 40;
                roleManager.inventory.addDrugStack(0, 2);
                roleManager.crystals += 2;
            } else if (eventTable[scriptStep][1] == 119) {
                roleManager.addRole(1);
            }
        } else if (chapter == 12) {
            if (eventTable[scriptStep][1] == 123) {
                roleManager.addRole(2);
                roleManager.changeLevel(2, 10);
            }
        } else if (chapter == 15) {
            if (eventTable[scriptStep][1] == 136) {
                roleManager.removeTeamMember(2);
            }
        } else if (chapter == 19) {
            if (eventTable[scriptStep][1] == 137) {
                roleManager.addTeamMember(2);
            }
        } else if (chapter == 23) {
            if (eventTable[scriptStep][1] == 124) {
                roleManager.addRole(3);
                roleManager.changeLevel(3, 20);
            }
        } else if (chapter == 44) {
            if (eventTable[scriptStep][1] == 135) {
                roleManager.removeTeamMember(1);
            }
        } else if (chapter == 45) {
            if (eventTable[scriptStep][1] == 127) {
                roleManager.addRole(4);
                roleManager.changeLevel(4, 55);
            } else if (eventTable[scriptStep][1] == 139) {
                // The member in slot 3's role is swapped for role 4. If role 3 is found, its slot
                // is freed first, so role 4 takes the first free slot, which may be that one. If
                // nothing is free, nothing changes.
                if (roleManager.findSlot(3) != -1) {
                    roleManager.slotRoles[roleManager.findSlot(3)] = -1;
                }
                for (int i = 0; i < roleManager.slotRoles.length; i++) {
                    if (roleManager.slotRoles[i] == -1) {
                        roleManager.slotRoles[i] = 4;
                        break;
                    }
                }
            }
        }
    }

    private void updateOptionBar()
    {
        // choiceIndex is kept at 0 or 1. Either direction toggles it, wrapping below 0 to 1 and
        // above 1 to 0.
        if (upKey) {
            clearKeys();
            choiceIndex--;
            if (choiceIndex < 0) choiceIndex = 1;
        }
        if (downKey) {
            clearKeys();
            choiceIndex++;
            if (choiceIndex > 1) choiceIndex = 0;
        }
        if (fireKey || leftSoftKey) {
            clearKeys();
            // A confirm key only turns the page when option 1 is selected; on option 0 the press
            // is still used up.
            if (choiceIndex == 1) {
                pageIndex++;
                setState(11);
            }
        }
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    private void updateEffects() {
        for (int i = 0; i < objectCount; i++) {
            // The null check has to come before visible is read, because not every slot below
            // objectCount holds an effect.
            if (objects[i] != null && objects[i].visible) {
                Effect effect = objects[i];
                effect.animation.update();
            }
        }
    }


   private void updateWorld() {
      try {
         this.updateEffects();

         for(int idx = 0; idx < this.spriteCount; ++idx) {
            if (this.sprites[idx].visible) {
               if (this.actionPending) {
                  this.endAttack(this.sprites[idx]);
               }

               if (this.npcWalking && this.walkerKind == this.sprites[idx].kind) {
                  this.walkSprite(this.sprites[idx]);
               }

               if (idx != 0 || !this.flying) {
                  this.scanNearby(this.player);
               }

               if (this.sprites[idx].kind != 0) {
                  if (idx != 0) {
                     this.scanNearbyNonZero(this.sprites[idx]);
                  } else if (!this.flying) {
                     this.scanNearbyNonZero(this.sprites[idx]);
                  }
               }

               this.sprites[idx].update();
            }

            // Only kind 63 sprites take part in the catch, chase, patrol and respawn logic below.
            // This runs whether or not the sprite is active, because inactive ones still have to
            // count toward their respawn.
            if (this.sprites[idx].kind == 63) {
               if (this.battleStarting) {
                  // Once a catch has set battleStarting, the loop stops here. Sprites after this index
                  // get no update for the rest of this frame.
                  break;
               }

               Actor npc = this.sprites[idx];
               // Squared distance from this sprite to the player, with no square root. The chase
               // branch below tests it against 2500, which is 50 pixels squared. For example, dx
               // 30 and dy 40 give 900 + 1600 = 2500, which is not below 2500, so that sprite does
               // not chase.
               int distanceSq = (npc.posX - this.player.posX) * (npc.posX - this.player.posX)
                  + (npc.posY - this.player.posY) * (npc.posY - this.player.posY);
               if (npc.kind == 63) {
                  if (npc.visible) {
                     // The player's top-left corner is found by taking half the width and height
                     // off its centre. A catch does not count while the leader is in flying
                     // mode.
                     if (npc.hitTest(this.player.posX - (this.player.width >> 1), this.player.posY - (this.player.height >> 1), this.player, 0)
                        && !this.flying) {
                        int caughtId = npc.index;
                        int caughtTimer = npc.respawnTimer;
                        // remember the caught one as an (id, timer) pair
                        if (this.respawnTimers != null) {
                           // Java arrays cannot grow, so the list is copied out and rebuilt one
                           // entry longer. The new (id, timer) pair always goes at the end. An id
                           // that is already present is not checked for, so it can appear twice.
                           int[][] links = new int[this.respawnTimers.length][2];

                           int index;
                           for(index = 0; index < links.length; ++index) {
                              System.arraycopy(this.respawnTimers[index], 0, links[index], 0, 2);
                           }

                           this.respawnTimers = null;
                           this.respawnTimers = new int[links.length + 1][2];

                           for(index = 0; index < links.length; ++index) {
                              System.arraycopy(links[index], 0, this.respawnTimers[index], 0, 2);
                           }

                           this.respawnTimers[links.length][0] = caughtId;
                           this.respawnTimers[links.length][1] = caughtTimer;
                        } else {
                           // The first catch creates a one-entry list. A null list means no caught
                           // sprites are recorded.
                           this.respawnTimers = new int[1][2];
                           this.respawnTimers[0][0] = caughtId;
                           this.respawnTimers[0][1] = caughtTimer;
                        }

                        // The sprite is hidden before battleStarting is set, so on later frames it takes
                        // the respawn branch and cannot be caught again.
                        npc.visible = false;
                        this.battleStarting = true;
                        if (npc.currentAction == 1) {
                           canDropStone = true;
                        } else {
                           canDropStone = false;
                        }

                        this.returnToMap = true;
                        // The player state is stored after every catch flag is set, so the stored
                        // state already includes this catch.
                        this.storePlayerState();
                     } else if (distanceSq < 2500 && !this.flying) {
                        // Within 50 pixels the sprite speeds up from 2 to 5 and turns toward the
                        // player. It only attacks when its way ahead is blocked.
                        npc.speedX = 5;
                        npc.speedY = 5;
                        npc.faceTarget(this.player);
                        if (!this.isFree(npc)) {
                           npc.turnAround();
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

                           if (!this.isFree(npc)) {
                              npc.turnAround();
                           } else if (npc.direction == 2) {
                              npc.direction = 3;
                           } else if (npc.direction == 3) {
                              npc.direction = 2;
                           }
                        } else if (npc.behavior == 2) {
                           if (frameCounter == 1) {
                              npc.direction = 0;
                           }

                           if (!this.isFree(npc)) {
                              npc.turnAround();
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
                     ++npc.respawnTimer;
                     if (this.respawnTimers != null) {
                        for(int i = 0; i < this.respawnTimers.length; ++i) {
                           if (this.respawnTimers[i][0] == npc.index) {
                              this.respawnTimers[i][1] = npc.respawnTimer;
                              break;
                           }
                        }
                     }

                     // respawn at home and drop its stored entry
                     if (npc.respawnTimer > 500) {
                        npc.respawnTimer = 0;
                        npc.visible = true;
                        npc.posX = npc.homeX;
                        npc.posY = npc.homeY;
                        int npcId = npc.index;
                        if (this.respawnTimers != null) {
                           boolean found = false;
                           int foundIndex = 0;

                           for(int j = 0; j < this.respawnTimers.length; ++j) {
                              if (this.respawnTimers[j][0] == npcId) {
                                 found = true;
                                 foundIndex = j;
                                 break;
                              }
                           }

                           if (found) {
                              // Removing the only entry sets the list back to null, which matches
                              // the "nothing recorded" state used above.
                              if (this.respawnTimers.length == 1) {
                                 this.respawnTimers = null;
                              } else {
                                 // Entries before foundIndex keep their place, and those after it
                                 // move down by one. For example, removing index 1 from [a,b,c]
                                 // gives [a,c]. Only the first matching id is removed.
                                 int[][] linksCopy = new int[this.respawnTimers.length - 1][2];

                                 for(int j = 0; j < linksCopy.length; ++j) {
                                    if (j < foundIndex) {
                                       System.arraycopy(this.respawnTimers[j], 0, linksCopy[j], 0, 2);
                                    } else if (j >= foundIndex) {
                                       System.arraycopy(this.respawnTimers[j + 1], 0, linksCopy[j], 0, 2);
                                    }
                                 }

                                 this.respawnTimers = null;
                                 this.respawnTimers = new int[linksCopy.length][2];

                                 for(int j = 0; j < this.respawnTimers.length; ++j) {
                                    System.arraycopy(linksCopy[j], 0, this.respawnTimers[j], 0, 2);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         if (this.scriptPending && !this.forcedMove) {
            // The pending script line is the labels entry that lastTileIndex points at: a
            // two-letter command followed by its number.
            String command = this.labels[this.lastTileIndex].substring(0, 2);
            int argument = Integer.parseInt(this.labels[this.lastTileIndex].substring(2));
            if (command.equals("go")) {
               // The argument packs two values as two decimal digits each. For example, 1234 gives
               // 12 and 34.
               this.placePlayer(argument / 100, argument % 100);
               this.scriptPending = false;
            }

            if (command.equals("to")) {
               // The argument packs three fields: scene, then two two-digit values. For example,
               // 31207 gives 3, 12 and 7.
               this.enterScene(argument / 10000, argument % 10000 / 100, argument % 100);
               this.scriptPending = false;
            }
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
               if (this.objects[idx].visible) {
                  if (this.objects[idx].hitTest(tX, tY, this.player, 0)) {
                     this.objects[idx].setAction(1);
                     // The entrance is only used when fireKey is set while touching it.
                     // clearKeys runs first, so one press cannot trigger twice.
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 0) {
                           this.enterScene(3, 7, 30);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].hitTest(tX, tY, this.player, 2)) {
                     this.objects[idx].setAction(2);
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 8) {
                           this.enterScene(5, 25, 30);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].hitTest(tX, tY, this.player, 3)) {
                     this.objects[idx].setAction(3);
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 19) {
                           this.enterScene(12, 3, 28);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].hitTest(tX, tY, this.player, 4)) {
                     this.objects[idx].setAction(4);
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 21) {
                           this.enterScene(16, 6, 24);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].hitTest(tX, tY, this.player, 5)) {
                     this.objects[idx].setAction(5);
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 42) {
                           this.enterScene(34, 4, 35);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].hitTest(tX, tY, this.player, 6)) {
                     this.objects[idx].setAction(6);
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 35) {
                           this.enterScene(32, 8, 37);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].hitTest(tX, tY, this.player, 7)) {
                     this.objects[idx].setAction(7);
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 29) {
                           this.enterScene(22, 18, 30);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].hitTest(tX, tY, this.player, 8)) {
                     this.objects[idx].setAction(8);
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 32) {
                           this.enterScene(28, 5, 38);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else if (this.objects[idx].hitTest(tX, tY, this.player, 9)) {
                     this.objects[idx].setAction(9);
                     if (fireKey) {
                        clearKeys();
                        if (this.chapter > 48) {
                           this.enterScene(38, 4, 39);
                        } else {
                           this.showDialog("现在不是进去的时候!");
                        }
                     }
                  } else {
                     // An object that is active but not touched gets setAction(0) on every frame.
                     this.objects[idx].setAction(0);
                  }
               }
            }
         }

         if (this.player != null) {
            this.sprites[0].posX = this.player.posX;
            this.sprites[0].posY = this.player.posY;
            // A forced move started by startMove ends once the player has gone moveSteps times
            // speed from the start point. startMove stores the start X in moveStartX and the
            // start Y in moveStartY. For example, at speed 4 with moveSteps 1 it ends after 4
            // pixels. Vertical directions measure Y and horizontal ones measure X.
            if (this.forcedMove) {
               if (this.player.direction == 0
                  && Math.abs(this.player.posY - this.moveStartY) >= this.moveSteps * this.player.speedY) {
                  this.forcedMove = false;
                  inputBlocked = false;
                  this.moveStartX = 0;
                  this.moveStartY = 0;
                  this.moveSteps = 0;
                  clearKeys();
               }

               if (this.player.direction == 1
                  && Math.abs(this.player.posY - this.moveStartY) >= this.moveSteps * this.player.speedY) {
                  this.forcedMove = false;
                  inputBlocked = false;
                  this.moveStartX = 0;
                  this.moveStartY = 0;
                  this.moveSteps = 0;
                  clearKeys();
               }

               if (this.player.direction == 2
                  && Math.abs(this.player.posX - this.moveStartX) >= this.moveSteps * this.player.speedX) {
                  this.forcedMove = false;
                  inputBlocked = false;
                  this.moveStartX = 0;
                  this.moveStartY = 0;
                  this.moveSteps = 0;
                  clearKeys();
               }

               if (this.player.direction == 3
                  && Math.abs(this.player.posX - this.moveStartX) >= this.moveSteps * this.player.speedX) {
                  this.forcedMove = false;
                  inputBlocked = false;
                  this.moveStartX = 0;
                  this.moveStartY = 0;
                  this.moveSteps = 0;
                  clearKeys();
               }
            }

            // These per-frame values are reset before the input checks, so nothing is left over
            // from the previous frame.
            this.scriptPending = false;
            this.lastTileIndex = -1;
            // Row-major index of the tile under the player's centre. For example, with posY 70,
            // tileHeight 16, mapWidth 20, posX 35 and tileWidth 16, this is 4 * 20 + 2 = 82. A
            // zero tile size throws, and the catch below then drops the rest of the frame.
            this.playerTileIndex = this.player.posY / this.tileHeight * this.mapWidth + this.player.posX / this.tileWidth;
            this.targetX = 0;
            this.facing = this.sprites[0].currentAction;
            // a break out of this block skips the final position sync
            moveBlock: {
               if (leftSoftKey) {
                  clearKeys();
                  this.setState(14);
               } else if (rightSoftKey) {
                  clearKeys();
                  this.setState(12);
               } else if (starKey) {
                  clearKeys();
               } else if (poundKey) {
                  clearKeys();
               } else if (num0Key) {
                  clearKeys();
               } else if (num1Key) {
                  clearKeys();
               } else if (num3Key) {
                  clearKeys();
               } else if (num7Key) {
                  clearKeys();
                  this.startDialog(127, this.chapter, 0);
               } else if (num9Key) {
                  clearKeys();
                  // The toggle only happens when prices[0] has reached heroLevels[0]. Otherwise
                  // state 31 opens with boxState 0.
                  if (prices[0] >= heroLevels[0]) {
                     if (this.flying && this.canMove()) {
                        // Leaving flying mode fills the whole path history with the current
                        // position and puts every present follower on the player. This way
                        // followers do not trail along an old path.
                        for(int a = 0; a < this.player.historyX.length; ++a) {
                           this.player.historyX[a] = this.player.posX;
                           this.player.historyY[a] = this.player.posY;
                        }

                        for(int a = 1; a < this.roleManager.teamMembers.length; ++a) {
                           if (this.roleManager.teamMembers[a] != 0) {
                              this.sprites[a].posX = this.player.posX;
                              this.sprites[a].posY = this.player.posY;
                           }
                        }

                        this.sprites[0].setAction(this.player.direction + 4);
                        this.flying = false;
                        // Breaking out here skips the sync at the end of this block. updateLeader
                        // still runs.
                        break moveBlock;
                     }

                     if (!this.flying) {
                        this.sprites[0].setAction(this.player.direction + 8);
                        this.flying = true;
                        break moveBlock;
                     }
                  } else {
                     boxState = 0;
                     this.setState(31);
                  }
               } else if (upKey) {
                  this.player.setDirection((byte)0);
                  if (!this.flying) {
                     this.sprites[0].setAction(Actor.WALK_UP);

                     for(int a = 1; a < this.roleManager.teamMembers.length; ++a) {
                        if (this.roleManager.teamMembers[a] != 0) {
                           // Each present follower is steered with its bonus slot. Slot index a -
                           // 1 lines up with team member a, since member 0 is the leader.
                           this.steerSprite(this.sprites[a], this.followerSlots[a - 1]);
                        }
                     }

                     // In normal mode the leader moves at speed 4 and records each step at the
                     // head of its path history. In flying mode it moves at speed 8 without
                     // recording, and only once inBounds is true.
                     if (this.canMove()) {
                        this.player.speedX = 4;
                        this.player.speedY = 4;
                        this.movePlayer(0);
                        this.shiftHistory();
                        this.player.historyX[0] = this.player.posX;
                        this.player.historyY[0] = this.player.posY;
                        ++this.historyCount;
                     }
                  } else {
                     this.sprites[0].setAction(8);
                     if (this.inBounds()) {
                        this.player.speedX = 8;
                        this.player.speedY = 8;
                        this.movePlayer(0);
                     }
                  }
               } else if (downKey) {
                  this.player.setDirection((byte)1);
                  if (!this.flying) {
                     this.sprites[0].setAction(Actor.WALK_DOWN);

                     for(int a = 1; a < this.roleManager.teamMembers.length; ++a) {
                        if (this.roleManager.teamMembers[a] != 0) {
                           this.steerSprite(this.sprites[a], this.followerSlots[a - 1]);
                        }
                     }

                     if (this.canMove()) {
                        this.player.speedX = 4;
                        this.player.speedY = 4;
                        this.movePlayer(1);
                        this.shiftHistory();
                        this.player.historyX[0] = this.player.posX;
                        this.player.historyY[0] = this.player.posY;
                        ++this.historyCount;
                     }
                  } else {
                     this.sprites[0].setAction(9);
                     if (this.inBounds()) {
                        this.player.speedX = 8;
                        this.player.speedY = 8;
                        this.movePlayer(1);
                     }
                  }
               } else if (leftKey) {
                  this.player.setDirection((byte)2);
                  if (!this.flying) {
                     this.sprites[0].setAction(Actor.WALK_LEFT);

                     for(int a = 1; a < this.roleManager.teamMembers.length; ++a) {
                        if (this.roleManager.teamMembers[a] != 0) {
                           this.steerSprite(this.sprites[a], this.followerSlots[a - 1]);
                        }
                     }

                     if (this.canMove()) {
                        this.player.speedX = 4;
                        this.player.speedY = 4;
                        this.movePlayer(2);
                        this.shiftHistory();
                        this.player.historyX[0] = this.player.posX;
                        this.player.historyY[0] = this.player.posY;
                        ++this.historyCount;
                     }
                  } else {
                     this.sprites[0].setAction(10);
                     if (this.inBounds()) {
                        this.player.speedX = 8;
                        this.player.speedY = 8;
                        this.movePlayer(2);
                     }
                  }
               } else if (rightKey) {
                  this.player.setDirection((byte)3);
                  if (!this.flying) {
                     this.sprites[0].setAction(Actor.WALK_RIGHT);

                     for(int a = 1; a < this.roleManager.teamMembers.length; ++a) {
                        if (this.roleManager.teamMembers[a] != 0) {
                           this.steerSprite(this.sprites[a], this.followerSlots[a - 1]);
                        }
                     }

                     if (this.canMove()) {
                        this.player.speedX = 4;
                        this.player.speedY = 4;
                        this.movePlayer(3);
                        this.shiftHistory();
                        this.player.historyX[0] = this.player.posX;
                        this.player.historyY[0] = this.player.posY;
                        ++this.historyCount;
                     }
                  } else {
                     this.sprites[0].setAction(11);
                     if (this.inBounds()) {
                        this.player.speedX = 8;
                        this.player.speedY = 8;
                        this.movePlayer(3);
                     }
                  }
               } else if (fireKey) {
                  clearKeys();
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
                        if (this.sprites[this.player.actionTarget].currentAction != 1) {
                           this.rewardBox = null;
                           this.rewardBox = new RewardBox(this.rewardRow);
                           if (this.rewardBox.gold == 0) {
                              this.sprites[this.player.actionTarget].setAction(1);
                              this.markChestOpened(this.mapId, this.player.actionTarget);
                              this.setState(28);
                           } else if (this.rewardBox.gold == 1) {
                              if (prices[1] < heroLevels[1]) {
                                 boxState = 1;
                                 this.setState(31);
                              } else {
                                 this.sprites[this.player.actionTarget].setAction(1);
                                 this.markChestOpened(this.mapId, this.player.actionTarget);
                                 this.setState(28);
                              }
                           }
                        }
                     } else if (this.player.actionCode == 39) {
                        this.setState(32);
                     }
                  }
               } else if (!this.flying) {
                  this.sprites[0].setAction(this.player.direction + 4);

                  // With no input, each present follower changes from its moving animation to the
                  // matching standing one.
                  for(int a = 1; a < this.roleManager.teamMembers.length; ++a) {
                     if (this.roleManager.teamMembers[a] != 0) {
                        Actor follower = this.sprites[a];
                        if (follower.currentAction == Actor.WALK_DOWN) {
                           follower.setAction(Actor.STAND_DOWN);
                        }

                        if (follower.currentAction == Actor.WALK_UP) {
                           follower.setAction(Actor.STAND_UP);
                        }

                        if (follower.currentAction == Actor.WALK_LEFT) {
                           follower.setAction(Actor.STAND_LEFT);
                        }

                        if (follower.currentAction == Actor.WALK_RIGHT) {
                           follower.setAction(Actor.STAND_RIGHT);
                        }
                     }
                  }
               } else {
                  this.sprites[0].setAction(this.player.direction + 8);
               }

               this.sprites[0].posX = this.player.posX;
               this.sprites[0].posY = this.player.posY;
            }

            // Followers were steered with the keys above, the camera scrolls in movePlayer and the
            // effects were updated by updateEffects at the top, so only the leader's triggers are
            // left to check.
            this.updateLeader();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * The pending attack is only cleared by the sprite whose kind matches actionKind, and only
    * once its task is done. scriptStep only goes up while scriptRunning is set.
    */
   private void endAttack(Actor enemy) {
      if (enemy.kind == this.actionKind && enemy.task.done) {
         this.actionPending = false;
         this.actionKind = 0;
         enemy.task = null;
         if (this.scriptRunning) {
            ++this.scriptStep;
         }
      }
   }

   private void clearMoveState() {
      this.forcedMove = false;
      this.moveStartX = 0;
      this.moveStartY = 0;
      this.moveSteps = 0;
   }

   /**
    * Records the start position and raises the direction flag so that updateWorld walks the player
    * until the distance check ends the move. Direction values outside 0 to 3 set no flag.
    */
   private void startMove(int direction, int steps) {
      this.moveStartX = this.player.posX;
      this.moveStartY = this.player.posY;
      this.moveSteps = 1;
      inputBlocked = true;
      this.forcedMove = true;
      if (direction == 0) {
         upKey = true;
      }

      if (direction == 1) {
         downKey = true;
      }

      if (direction == 2) {
         leftKey = true;
      }

      if (direction == 3) {
         rightKey = true;
      }
   }

   private void clearWalkState() {
      this.npcWalking = false;
      this.walkStartX = 0;
      this.walkStartY = 0;
      this.walkTiles = 0;
      this.walkerKind = 0;
      this.walkDirection = 0;
   }

   private void stepSprite(Actor actor, int direction) {
      actor.speedX = 4;
      actor.speedY = 4;
      int screenX = actor.screenX;
      // screenY is taken 30 lower before it is compared with the 160 centre line.
      int screenY = actor.screenY - 30;
      // true unless the sprite is already on the near side of the screen centre in that direction
      boolean outside = direction == 3 ? screenX >= 120
         : direction == 2 ? screenX <= 120
         : direction == 1 ? screenY >= 160
         : direction == 0 ? screenY <= 160 : true;
      if (outside) {
         // The sprite only steps when the target cell is free. In every other case it is given the
         // full 240 by 320 bounds in that direction.
         if (this.scrollCamera(direction, actor.speedX, actor.speedY)) {
            actor.step(direction);
            return;
         }
         actor.stepOnScreen(direction, 0, 0, 240, 320);
         return;
      }
      actor.stepOnScreen(direction, 0, 0, 240, 320);
   }

   /**
    * The leader's trigger checks after the move: links the player to a trigger sprite it touches
    * (shop, villager, box, save point) and runs the gate and story triggers in front of it.
    */
   private void updateLeader() {
      this.checkSpecialTriggers();
      this.checkEvents();
   }


    /**
     * Moves the actor 4 pixels per call in direction walkDirection (0 and 1 change y, 2 and 3
     * change x) until it has travelled walkTiles tiles from the start point held in walkStartY (y)
     * or walkStartX (x); it then resets the walk state and turns to stand.
     */
    private void walkSprite(Actor actor) {
        if (this.walkDirection == 0) {
            // The distance is checked before moving, so the last step can pass the target by up to
            // 3 pixels when tileWidth is not a multiple of 4.
            if (Math.abs(actor.posY - this.walkStartY) >= this.walkTiles * this.tileWidth) {
                this.npcWalking = false;
                inputBlocked = false;
                this.walkStartX = 0;
                this.walkStartY = 0;
                this.walkTiles = 0;
                actor.setAction(Actor.STAND_UP);
                if (this.scriptRunning) {
                    this.scriptStep++;
                }
            } else {
                actor.posY -= 4;
                actor.setAction(Actor.WALK_UP);
                stepSprite(this.player, 0);
            }
        }
        if (this.walkDirection == 1) {
            if (Math.abs(actor.posY - this.walkStartY) >= this.walkTiles * this.tileWidth) {
                this.npcWalking = false;
                inputBlocked = false;
                this.walkStartX = 0;
                this.walkStartY = 0;
                this.walkTiles = 0;
                actor.setAction(Actor.STAND_DOWN);
                if (this.scriptRunning) {
                    this.scriptStep++;
                }
            } else {
                actor.posY += 4;
                actor.setAction(Actor.WALK_DOWN);
                stepSprite(this.player, 1);
            }
        }
        if (this.walkDirection == 2) {
            if (Math.abs(actor.posX - this.walkStartX) >= this.walkTiles * this.tileWidth) {
                this.npcWalking = false;
                inputBlocked = false;
                this.walkStartX = 0;
                this.walkStartY = 0;
                this.walkTiles = 0;
                actor.setAction(Actor.STAND_LEFT);
                if (this.scriptRunning) {
                    this.scriptStep++;
                }
            } else {
                actor.posX -= 4;
                actor.setAction(Actor.WALK_LEFT);
                stepSprite(this.player, 2);
            }
        }
        if (this.walkDirection == 3) {
            if (Math.abs(actor.posX - this.walkStartX) >= this.walkTiles * this.tileWidth) {
                this.npcWalking = false;
                inputBlocked = false;
                this.walkStartX = 0;
                this.walkStartY = 0;
                this.walkTiles = 0;
                actor.setAction(Actor.STAND_RIGHT);
                if (this.scriptRunning) {
                    this.scriptStep++;
                    // Only direction 3 returns here; the other branches fall through, but
                    // walkDirection is not changed so no later branch matches.
                    return;
                }
            } else {
                actor.posX += 4;
                actor.setAction(Actor.WALK_RIGHT);
                stepSprite(this.player, 3);
            }
        }
    }

    /**
     * Moves an actor toward history point step of the player; x is corrected before y, so the path
     * always has an L shape.
     */
    private void steerSprite(Actor actor, int step) {
        if (actor.posX > this.player.historyX[step]) {
            actor.setDirection(2, this.player.speedX, this.player.speedY);
            actor.setAction(Actor.WALK_LEFT);
            // Clamps to the target once the step moves past it; the step itself is applied by
            // setDirection.
            if (actor.posX <= this.player.historyX[step]) {
                actor.posX = this.player.historyX[step];
            }
        } else if (actor.posX < this.player.historyX[step]) {
            actor.setDirection(3, this.player.speedX, this.player.speedY);
            actor.setAction(Actor.WALK_RIGHT);
            if (actor.posX >= this.player.historyX[step]) {
                actor.posX = this.player.historyX[step];
            }
        } else if (actor.posY > this.player.historyY[step]) {
            actor.setDirection(0, this.player.speedX, this.player.speedY);
            actor.setAction(Actor.WALK_UP);
            if (actor.posY <= this.player.historyY[step]) {
                actor.posY = this.player.historyY[step];
            }
        } else if (actor.posY < this.player.historyY[step]) {
            actor.setDirection(1, this.player.speedX, this.player.speedY);
            actor.setAction(Actor.WALK_DOWN);
            if (actor.posY >= this.player.historyY[step]) {
                actor.posY = this.player.historyY[step];
            }
        } else {
            // Reached the target point: switch the walking pose to the matching standing pose
            if (actor.currentAction == Actor.WALK_DOWN) {
                actor.setAction(Actor.STAND_DOWN);
            }
            if (actor.currentAction == Actor.WALK_UP) {
                actor.setAction(Actor.STAND_UP);
            }
            if (actor.currentAction == Actor.WALK_LEFT) {
                actor.setAction(Actor.STAND_LEFT);
            }
            if (actor.currentAction == Actor.WALK_RIGHT) {
                actor.setAction(Actor.STAND_RIGHT);
            }
        }
    }

    /**
     * Copies are made from high to low index, so each slot takes the value of the slot below it
     * before that one is overwritten, and the path history shifts by one step.
     */
    private void shiftHistory() {
        if (this.historyCount >= 11) {
            this.player.historyX[11] = this.player.historyX[10];
            this.player.historyY[11] = this.player.historyY[10];
            // Once all eleven slots are filled the count stays there, so every slot keeps shifting.
            this.historyCount = 10;
        }
        if (this.historyCount >= 10) {
            this.player.historyX[10] = this.player.historyX[9];
            this.player.historyY[10] = this.player.historyY[9];
        }
        if (this.historyCount >= 9) {
            this.player.historyX[9] = this.player.historyX[8];
            this.player.historyY[9] = this.player.historyY[8];
        }
        if (this.historyCount >= 8) {
            this.player.historyX[8] = this.player.historyX[7];
            this.player.historyY[8] = this.player.historyY[7];
        }
        if (this.historyCount >= 7) {
            this.player.historyX[7] = this.player.historyX[6];
            this.player.historyY[7] = this.player.historyY[6];
        }
        if (this.historyCount >= 6) {
            this.player.historyX[6] = this.player.historyX[5];
            this.player.historyY[6] = this.player.historyY[5];
        }
        if (this.historyCount >= 5) {
            this.player.historyX[5] = this.player.historyX[4];
            this.player.historyY[5] = this.player.historyY[4];
        }
        if (this.historyCount >= 4) {
            this.player.historyX[4] = this.player.historyX[3];
            this.player.historyY[4] = this.player.historyY[3];
        }
        if (this.historyCount >= 3) {
            this.player.historyX[3] = this.player.historyX[2];
            this.player.historyY[3] = this.player.historyY[2];
        }
        if (this.historyCount >= 2) {
            this.player.historyX[2] = this.player.historyX[1];
            this.player.historyY[2] = this.player.historyY[1];
        }
        if (this.historyCount > 0) {
            this.player.historyX[1] = this.player.historyX[0];
            this.player.historyY[1] = this.player.historyY[0];
        }
    }

    private void showDialog(String text) {
        this.choices = null;
        loadDialogFrame();
        this.dialogText = text;
        // choices is cleared first so state 27 shows plain text instead of choices left from an
        // earlier dialog.
        setState(27);
    }

    private void loadScene(boolean chapterScene) {
        if (chapterScene) {
            boolean spawnPoint = false;
            for (int j = 0; j < this.entryNames.size(); j++) {
                String sceneName = (String) this.entryNames.elementAt(j);
                int[] sceneEvent;
                if ((sceneEvent = (int[]) this.entryData.elementAt(j))[0] == 4 && sceneEvent[6] == 1) {
                    spawnPoint = true;
                    // The spawn entry is placed at its stored point; its pixel position divided by
                    // 16 gives the tile start, e.g. bytes 1 and 32 give (1 << 7) + 32 = 160
                    // pixels, tile 10.
                    addFlaggedNpc(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], sceneEvent[5], sceneEvent[6], sceneEvent[7]);
                    this.startTileX = ((sceneEvent[1] << 7) + sceneEvent[2]) / 16;
                    this.startTileY = ((sceneEvent[3] << 7) + sceneEvent[4]) / 16;
                }
            }
            if (!spawnPoint) {
                // With no kind-4 entry whose byte 6 is 1, the player sprite is spawned at the
                // origin so that sprites[0] always exists for initPlayerAt.
                addFlaggedNpc("fengqy", 0, 0, 0, 0, 1);
            }
        } else {
            // A fresh entry spawns the leader first so it takes slot 0, which initPlayerAt later
            // moves to the player's position.
            spawnCharacter(1, RoleManager.startPosition[2], RoleManager.startPosition[0], RoleManager.startPosition[1]);
            for (int i = 1; i < this.roleManager.teamMembers.length; i++) {
                if (this.roleManager.teamMembers[i] != 0) {
                    // When flying is set, followers spawn in state 0 instead of the saved
                    // facing.
                    if (this.flying) {
                        spawnCharacter(this.roleManager.teamMembers[i] + 1, 0, RoleManager.startPosition[0], RoleManager.startPosition[1]);
                    } else {
                        spawnCharacter(this.roleManager.teamMembers[i] + 1, RoleManager.startPosition[2], RoleManager.startPosition[0], RoleManager.startPosition[1]);
                    }
                }
            }
            // startPosition holds pixel coordinates (tile << 4, see enterScene), so dividing by 16
            // gives back the tile.
            this.startTileX = RoleManager.startPosition[0] / 16;
            this.startTileY = RoleManager.startPosition[1] / 16;
        }
        int npcIndex = 0;
        // Coordinates are stored as two 7-bit bytes: (high << 7) + low
        for (int i = 0; i < this.entryNames.size(); i++) {
            String sceneName = (String) this.entryNames.elementAt(i);
            int[] sceneEvent = (int[]) this.entryData.elementAt(i);
            // Each entry repaints first so the screen keeps updating during a long load.
            refresh();
            if (sceneEvent[0] == 0) {
                Layer layer = new Layer(new StringBuffer("/scene/").append(sceneName).append(".sprite").toString(), new StringBuffer("/scene/").append(sceneName).append(".png").toString());
                Actor actor;
                (actor = new Actor(layer)).posX = (sceneEvent[1] << 7) + sceneEvent[2];
                actor.posY = (sceneEvent[3] << 7) + sceneEvent[4];
                actor.setAction(sceneEvent[5]);
                actor.visible = true;
                actor.index = this.spriteCount;
                this.sprites[this.spriteCount++] = actor;
            }
            if (sceneEvent[0] == 1) {
                Layer layer = new Layer(new StringBuffer("/scene/").append(sceneName).append(".sprite").toString(), new StringBuffer("/scene/").append(sceneName).append(".png").toString());
                Effect effect;
                (effect = new Effect(layer, sceneEvent[5])).posX = (sceneEvent[1] << 7) + sceneEvent[2];
                effect.posY = (sceneEvent[3] << 7) + sceneEvent[4];
                effect.setAction(sceneEvent[5]);
                effect.visible = true;
                // objects and sprites are fixed arrays with no bound check; more entries than
                // slots throws and ends loadMap.
                this.objects[objectCount++] = effect;
            }
            if (sceneEvent[0] == 2) {
                // One flag per kind-2 entry in file order; npcIndex counts only kind-2 entries, so
                // reordering the scene file shifts which flag applies.
                if (this.eventFlags[this.mapId][npcIndex]) {
                    addChest(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], 1, sceneEvent[6]);
                } else {
                    addChest(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], 0, sceneEvent[6]);
                }
                npcIndex++;
            }
            if (sceneEvent[0] == 3) {
                Layer layer = new Layer(new StringBuffer("/scene/").append(sceneName).append(".sprite").toString(), new StringBuffer("/scene/").append(sceneName).append(".png").toString());
                Actor actor;
                (actor = new Actor(layer)).kind = 64;
                actor.posX = (sceneEvent[1] << 7) + sceneEvent[2];
                actor.posY = (sceneEvent[3] << 7) + sceneEvent[4];
                actor.destMap = sceneEvent[7];
                actor.destTileX = (sceneEvent[8] << 7) + sceneEvent[9];
                actor.destTileY = (sceneEvent[10] << 7) + sceneEvent[11];
                actor.setAction(sceneEvent[5]);
                actor.visible = true;
                actor.gateChapter = sceneEvent[6];
                actor.index = this.spriteCount;
                this.sprites[this.spriteCount++] = actor;
            }
            if (sceneEvent[0] == 4) {
                if (sceneEvent[6] == 63) {
                    addNpc(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], sceneEvent[5], sceneEvent[6], sceneEvent[7]);
                } else if (sceneEvent[6] != 1) {
                    addFlaggedNpc(sceneName, (sceneEvent[1] << 7) + sceneEvent[2], (sceneEvent[3] << 7) + sceneEvent[4], sceneEvent[5], sceneEvent[6], sceneEvent[7]);
                }
            }
        }
    }

    /**
     * The order matters: the arrays are cleared, parseSceneFile sets mapName, which loadMapFile
     * needs, loadScene fills the sprites, and only then can initPlayerAt copy into sprites[0].
     */
    private void loadMap() {
        try {
            refresh();
            bannerFade = 0;
            this.menuPage = 0;
            clearMoveState();
            refresh();
            clearWalkState();
            refresh();
            resetEffects();
            refresh();
            refresh();
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i] = null;
            }
            this.spriteCount = 0;
            for (int i = 0; i < this.objects.length; i++) {
                this.objects[i] = null;
            }
            objectCount = 0;
            refresh();
            // The array is new, so every null check below is true and all three buttons reload
            // each time.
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
            loadBorderTiles();
            refresh();
            String mapDir = "/map/";
            refresh();
            this.mapName = null;
            refresh();
            this.entryNames = null;
            this.entryData = null;
            this.entryData = new Vector();
            this.entryNames = new Vector();
            // Map 50 uses fixed world files and ignores the name read from the scene file.
            if (this.mapId == 50) {
                parseSceneFile(new StringBuffer(mapDir).append("world.scene").toString());
            } else {
                parseSceneFile(new StringBuffer(mapDir).append("map").append(this.mapId).append(".scene").toString());
            }
            refresh();
            if (this.mapId == 50) {
                loadMapFile(new StringBuffer(mapDir).append("world.map").toString());
            } else {
                loadMapFile(new StringBuffer(mapDir).append(this.mapName).append(".map").toString());
            }
            refresh();
            refresh();
            loadScene(false);
            refresh();
            initPlayerAt(this.startTileX, this.startTileY);
            this.bannerTimer = 0;
            // Every history slot starts at the player's position so followers begin on top of the
            // leader and do not walk in from stale points.
            for (int i = 0; i < this.player.historyX.length; i++) {
                this.player.historyX[i] = this.player.posX;
                this.player.historyY[i] = this.player.posY;
            }
            refresh();
            // mapName is cleared once the map file has been read; it is only valid between
            // parseSceneFile and loadMapFile.
            this.mapName = null;
            refresh();
            resetAdvance();
            refresh();
            inputBlocked = false;
            changeScreen(8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Text before the first '<' is the map name ('*' restarts it); each '<' is followed
    // by a 6-byte entry name and 12 bytes of entry data.
    private void parseSceneFile(String path) {
        // The loop relies on available() giving the full length of the resource; pos is moved past
        // the 18 bytes of each entry by hand.
        StringBuffer buffer = new StringBuffer();
        byte[] marker = new byte[1];
        byte[] nameBytes = new byte[6];
        byte[] dataBytes = new byte[12];
        int[] values = new int[12];
        try {
            DataInputStream resourceAsStream = new DataInputStream(getClass().getResourceAsStream(path));
            boolean collecting = true;
            int available = resourceAsStream.available();
            buffer = new StringBuffer();
            for (int pos = 0; pos < available; pos++) {
                resourceAsStream.read(marker);
                if (new String(marker).equals("<")) {
                    if (collecting) {
                        this.mapName = buffer.toString();
                    }
                    resourceAsStream.readFully(nameBytes);
                    pos += 6;
                    String name = new String(nameBytes);
                    this.entryNames.addElement(name);
                    collecting = false;
                    buffer = new StringBuffer();
                    resourceAsStream.readFully(dataBytes);
                    for (int k = 0; k < dataBytes.length; k++) {
                        // Bytes are signed, so a data byte above 127 becomes negative; coordinates
                        // built as (high << 7) + low assume 7-bit values.
                        values[k] = dataBytes[k];
                    }
                    pos += 12;
                    // A new values array is made after each add because the Vector keeps the
                    // reference.
                    this.entryData.addElement(values);
                    nameBytes = new byte[6];
                    dataBytes = new byte[12];
                    values = new int[12];
                }
                // The '<' marker is handled above, so collecting is already false here and the
                // marker is not added to the name.
                if (collecting) {
                    if (new String(marker).equals("*")) {
                        buffer = new StringBuffer();
                    } else {
                        buffer.append(new String(marker));
                    }
                }
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void enterScene(int map, int tileX, int tileY) {
        changeScreen(7);
        this.mapId = map;
        // Tiles are stored as pixels at 16 per tile, e.g. tile 5 gives 80.
        RoleManager.startPosition[0] = tileX << 4;
        RoleManager.startPosition[1] = tileY << 4;
        RoleManager.startPosition[2] = this.facing;
    }

    private void updateMenu() {
        updateMusic(0);
        // Menu modes in currentState: 0 waits, 4 main list, 1 help, 2 about, 3 sound settings.
        if (currentState == 0 && !this.menuOpened && anyKeyDown) {
            clearKeys();
            this.menuOpened = true;
            this.menuIndex = 0;
            currentState = 4;
        }
        if (currentState == 4) {
            if (leftKey) {
                clearKeys();
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    // Up and down wrap over the MenuText.menuItems list.
                    this.menuIndex = MenuText.menuItems.length - 1;
                }
            }
            if (rightKey) {
                clearKeys();
                this.menuIndex++;
                if (this.menuIndex > MenuText.menuItems.length - 1) {
                    this.menuIndex = 0;
                }
            }
            if (rightSoftKey) {
                clearKeys();
            }
            if (fireKey || leftSoftKey) {
                clearKeys();
                switch (this.menuIndex) {
                    case 0:
                        changeScreen(43);
                        break;
                    // Continuing clears the menu text and image caches before reloading so that
                    // the loaded game starts with an empty cache.
                    case 1:
                        if (this.hasSave) {
                            initGame();
                            loadProgress();
                            loadTables();
                            this.helpLines = null;
                            this.aboutLines = null;
                            this.creditLines = null;
                            this.player = null;
                            this.spriteCount = 0;
                            objectCount = 0;
                            releaseImages();
                            clearImageCache();
                            this.menuPage = 0;
                            changeScreen(7);
                        } else {
                            changeScreen(43);
                        }
                        break;
                    case 2:
                        currentState = 3;
                        break;
                    case 3:
                        this.hasNextHelpPage = false;
                        this.helpPage = 0;
                        // Page count is (lines - 1) / itemsPerPage + 1; e.g. 10 lines at 4 per
                        // page give pages 0 to 2.
                        if ((this.helpLines.length - 1) / this.itemsPerPage > 0) {
                            this.hasNextHelpPage = true;
                        } else {
                            this.hasNextHelpPage = false;
                        }
                        currentState = 1;
                        break;
                    case 4:
                        this.hasNextAboutPage = false;
                        if ((this.aboutLines.length - 1) / this.itemsPerPage > 0) {
                            this.hasNextAboutPage = true;
                            this.aboutPage = 0;
                        } else {
                            this.hasNextAboutPage = false;
                            this.aboutPage = 0;
                        }
                        currentState = 2;
                        break;
                    case 5:
                        try {
                            // musicOn is the music-on flag toggled in mode 3, so the
                            // player is only stopped when music was turned on.
                            if (this.musicOn) {
                                bgmPlayer.stop();
                                bgmPlayer.deallocate();
                                bgmPlayer.close();
                            }
                        } catch (Exception ex) {
                        }
                        this.app.destroyApp(false);
                        break;
                    case 6:
                        try {
                            ((MIDlet) this.app).platformRequest("http://portal.example");
                        } catch (ConnectionNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        }
        if (currentState == 1 && this.hasNextHelpPage && leftSoftKey) {
            clearKeys();
            this.helpPage++;
            if (this.helpPage > (this.helpLines.length - 1) / this.itemsPerPage) {
                this.helpPage = 0;
            }
        }
        if (currentState == 1 && rightSoftKey) {
            clearKeys();
            currentState = 4;
        }
        if (currentState == 2 && this.hasNextAboutPage && leftSoftKey) {
            clearKeys();
            this.aboutPage++;
            if (this.aboutPage > (this.aboutLines.length - 1) / this.itemsPerPage) {
                this.aboutPage = 0;
            }
        }
        if (currentState == 2 && rightSoftKey) {
            clearKeys();
            currentState = 4;
        }
        if (currentState == 3) {
            updateMusic(0);
            if (rightSoftKey) {
                clearKeys();
                currentState = 4;
            }
            if (leftSoftKey || fireKey) {
                clearKeys();
                if (this.musicOn) {
                    this.musicOn = false;
                } else {
                    this.musicOn = true;
                }
            }
            if (rightKey) {
                clearKeys();
                // Volume moves in steps of 5 and stays within 0 to 100.
                if (this.volume < 100) {
                    this.volume += 5;
                } else {
                    this.volume = 100;
                }
            }
            if (leftKey) {
                clearKeys();
                // Below 10 the value is set to 0 rather than reduced, so it never goes negative.
                if (this.volume >= 10) {
                    this.volume -= 5;
                } else {
                    this.volume = 0;
                }
            }
        }
    }

    /**
     * Repaints right away and blocks until the paint is done; refreshCount counts calls so that paint
     * can show progress during loading.
     */
    private int refresh() {
        this.refreshCount++;
        repaint();
        serviceRepaints();
        return this.refreshCount;
    }

    private static void loadBorderTiles() {
        frameTiles = new Image[3];
        for (int i = 0; i < frameTiles.length; i++) {
            if (frameTiles[i] == null) {
                frameTiles[i] = ResourceLoader.loadImage(new StringBuffer("/ui/team2/k").append(i).append(".png").toString());
            }
        }
    }

    /**
     * Clears the cache by replacing both arrays; images are only freed once nothing else refers to
     * them.
     */
    private static void clearImageCache() {
        cachedImageNames = null;
        cachedImages = null;
        cachedImageNames = new String[100];
        cachedImages = new Image[100];
        cachedImageCount = 0;
    }

    /**
     * Linear search by path; a miss loads the image and adds it. The cache holds 100 entries and
     * has no bound check, so the 101st distinct path throws.
     */
    public static Image cachedImage(String path) {
        int found = -1;
        for (int i = 0; i < cachedImageCount; i++) {
            if (path.compareTo(cachedImageNames[i]) == 0) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            cachedImageNames[cachedImageCount] = path;
            cachedImages[cachedImageCount] = ResourceLoader.loadImage(path);
            cachedImageCount++;
            return cachedImages[cachedImageCount - 1];
        }
        return cachedImages[found];
    }

    private void addChest(String name, int x, int y, int state, int rewardId) {
        Layer layer = new Layer(new StringBuffer("/scene/").append(name).append(".sprite").toString(), new StringBuffer("/scene/").append(name).append(".png").toString());
        Actor actor;
        (actor = new Actor(layer)).kind = 65;
        actor.posX = x;
        actor.posY = y;
        actor.chestId = rewardId;
        actor.setAction(state);
        actor.visible = true;
        actor.index = this.spriteCount;
        this.sprites[this.spriteCount++] = actor;
    }

    /**
     * The player is placed by replaying steps from the origin; the extra 8 pixels puts it in the
     * middle of a 16-pixel tile.
     */
    private void initPlayerAt(int tilesX, int tilesY) {
        this.player = new Actor(0);
        for (int i = 0; i < tilesX * this.tileWidth + 8; i += this.player.speedX) {
            movePlayer(3);
        }
        for (int i = 0; i < tilesY * this.tileHeight + 8; i += this.player.speedY) {
            movePlayer(1);
        }
        this.sprites[0].posX = this.player.posX;
        this.sprites[0].posY = this.player.posY;
        this.player.direction = this.facing % 4;
    }

    private void addNpc(String name, int x, int y, int state, int kind, int behavior) {
        Layer layer = new Layer(new StringBuffer("/npc/").append(name).append(".sprite").toString(), new StringBuffer("/npc/").append(name).append(".png").toString());
        Actor actor;
        (actor = new Actor(layer)).kind = kind;
        actor.posX = x;
        actor.posY = y;
        actor.homeX = x;
        actor.homeY = y;
        actor.behavior = behavior;
        actor.setAction(state);
        actor.index = this.spriteCount;
        this.sprites[this.spriteCount++] = actor;
        actor.visible = true;
        actor.respawnTimer = 0;
        // An NPC whose slot index is listed in respawnTimers starts hidden and keeps the linked
        // value; only the first matching row is used.
        if (this.respawnTimers != null) {
            for (int i = 0; i < this.respawnTimers.length; i++) {
                if (this.respawnTimers[i][0] == actor.index) {
                    actor.visible = false;
                    actor.respawnTimer = this.respawnTimers[i][1];
                    return;
                }
            }
        }
    }

    private void addFlaggedNpc(String name, int x, int y, int state, int kind, int value) {
        Layer layer = new Layer(new StringBuffer("/npc/").append(name).append(".sprite").toString(), new StringBuffer("/npc/").append(name).append(".png").toString());
        Actor actor;
        (actor = new Actor(layer)).kind = kind;
        actor.posX = x;
        actor.posY = y;
        actor.homeX = x;
        actor.homeY = y;
        actor.setAction(state);
        // Kinds 32 and 34 are always shown and keep value; kind 38 is shown only in the chapter
        // equal to value; other kinds are shown only when value is 0.
        if (kind == 32 || kind == 34 || kind == 38) {
            if (kind == 38) {
                if (value == this.chapter) {
                    actor.visible = true;
                } else {
                    actor.visible = false;
                }
            } else {
                actor.visible = true;
                actor.value = value;
            }
        } else if (value == 0) {
            actor.visible = true;
        } else {
            actor.visible = false;
        }
        actor.index = this.spriteCount;
        this.sprites[this.spriteCount++] = actor;
    }

    private void spawnCharacter(int type, int state, int x, int y) {
        boolean replaced = false;
        Layer layer = null;
        // Type 31 and types outside 1 to 5 get no layer.
        if (type == 31) {
            layer = null;
        } else if (type == 1) {
            layer = new Layer("/npc/fengqy.sprite", "/npc/fengqy.png");
        } else if (type == 2) {
            layer = new Layer("/npc/liuweh.sprite", "/npc/liuweh.png");
        } else if (type == 3) {
            layer = new Layer("/npc/chnv01.sprite", "/npc/chnv01.png");
        } else if (type == 4) {
            layer = new Layer("/npc/hanv02.sprite", "/npc/hanv02.png");
        } else if (type == 5) {
            layer = new Layer("/npc/yunv03.sprite", "/npc/yunv03.png");
        }
        Actor actor;
        (actor = new Actor(type, layer)).posX = x;
        actor.posY = y;
        actor.homeX = x;
        actor.homeY = y;
        actor.setAction(state);
        actor.visible = true;
        // Reuse the slot of a hidden sprite of the same type, if any
        for (int i = 0; i < this.spriteCount; i++) {
            // Reused slots keep their position in the array, but index is set to spriteCount, so
            // index then differs from the slot number.
            if (this.sprites[i].kind == type && !this.sprites[i].visible) {
                this.sprites[i] = actor;
                this.sprites[i].index = this.spriteCount;
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            actor.index = this.spriteCount;
            this.sprites[this.spriteCount++] = actor;
        }
    }

    /**
     * Moves the player by x and y pixels using movePlayer in fixed directions, so only
     * non-negative distances have any effect.
     */
    private void walkTo(int x, int y) {
        for (int i = 0; i < x; i += this.player.speedX) {
            movePlayer(3);
        }
        for (int i = 0; i < y; i += this.player.speedY) {
            movePlayer(1);
        }
    }


    /**
     * Checks only the map edges for the player's next step: the box is centred on (posX, posY) and
     * shifted one step in the facing direction, 0 up, 1 down, 2 left, 3 right. The top edge is 16
     * rather than 0, so the player never enters the top 16 pixels.
     */
    private boolean inBounds()
    {
        int ix = player.posX - (player.width >> 1), iy = player.posY - (player.height >> 1);

        switch (player.direction) {
            case 0:
                iy -= player.speedY;
                break;
            case 1:
                iy += player.speedY;
                break;
            case 2:
                ix -= player.speedX;
                break;
            case 3:
                ix += player.speedX;
                break;
        }
        // The right and bottom tests use >=, so a box touching the last pixel column or row is
        // refused. With 20 columns of 16 pixels, ix + width must stay below 320.
        if (ix < 0 || iy < 16 || ix + player.width >= mapWidth * tileWidth || iy + player.height >= mapHeight * tileHeight)
            return false;

        return true;
    }

    /**
     * Full walk test for the player's next step: the same shifted box as inBounds, then nine
     * walk-map probes, then collisions with nearby sprites. Any failure returns false.
     */
    private boolean canMove()
    {
        int ix = player.posX - (player.width >> 1), iy = player.posY - (player.height >> 1);

        switch (player.direction) {
            case 0:
                iy -= player.speedY;
                break;
            case 1:
                iy += player.speedY;
                break;
            case 2:
                ix -= player.speedX;
                break;
            case 3:
                ix += player.speedX;
                break;
        }
        if (ix < 0 || iy < 16 || ix + player.width >= mapWidth * tileWidth || iy + player.height >= mapHeight * tileHeight)
            return false;

        // The nine probes are the four edge midpoints, the four corners and the centre. Each is
        // divided down to a tile cell, so a box smaller than a tile cannot slip past a blocked
        // cell between probes.
        if (!isWalkable((ix + (player.width >> 1)) / tileWidth, iy / tileHeight))
            return false;
        if (!isWalkable((ix + (player.width >> 1)) / tileWidth, (iy + player.height) / tileHeight))
            return false;
        if (!isWalkable(ix / tileWidth, (iy + (player.height >> 1)) / tileHeight))
            return false;
        if (!isWalkable((ix + player.width) / tileWidth, (iy + (player.height >> 1)) / tileHeight))
            return false;
        if (!isWalkable(ix / tileWidth, iy / tileHeight))
            return false;
        if (!isWalkable((ix + player.width) / tileWidth, iy / tileHeight))
            return false;
        if (!isWalkable((ix + player.width) / tileWidth, (iy + player.height) / tileHeight))
            return false;
        if (!isWalkable(ix / tileWidth, (iy + player.height) / tileHeight))
            return false;
        if (!isWalkable((ix + (player.width >> 1)) / tileWidth, (iy + (player.height >> 1)) / tileHeight))
            return false;

        // i is set once and never reset, so after the first sprite that blocks, the remaining
        // sprites are not tested. The decision below is taken on that first hit.
        int i = 1;
        // Sprites with kind 2 to 5 never block the player here. Only selected, on-screen
        // sprites are tested.
        for (int j = 0; j < spriteCount; ++j)
            if (sprites[j].visible && isOnScreen(sprites[j]) && sprites[j].kind != 2 && 
                sprites[j].kind != 3 && sprites[j].kind != 4 && 
                sprites[j].kind != 5) {
                int nx = Math.abs(sprites[j].posX - player.posX) / tileWidth, ny = Math.abs(sprites[j].posY - player.posY) / tileHeight;

                // The player's own sprite (index 0) is skipped, as are sprites 20 or more tiles
                // away on either axis. Layer 1 of a sprite's frame is never used as a collision
                // layer.
                if (sprites[j].index != player.index && nx < 20 && ny < 20) {
                    for (int k = 0; k < sprites[j].boxCount(); ++k)
                        if (k != 1 && sprites[j].hitTest(ix, iy, player, k)) {
                            i = 0;
                            break;
                        }
                    if (i == 0) {
                        // A hit on a sprite with kind above 5 still lets the player move.
                        // Such sprites are trigger zones, which checkSpecialTriggers handles.
                        if (sprites[j].kind > 5)
                            return true;
                        return false;
                    }
                }
            }
        return true;
    }

    /**
     * Runs the same shifted-box hit test against every selected, on-screen sprite, with no
     * kind exclusion. Code 64 is a scene gate, code 38 switches to screen 48, and any other
     * positive code only reports a hit. Returns false only for a hit on a sprite with kind
     * 0 or below.
     */
    private boolean checkEvents()
    {
        int ix = player.posX - (player.width >> 1), iy = player.posY - (player.height >> 1);

        switch (player.direction) {
            case 0:
                iy -= player.speedY;
                break;
            case 1:
                iy += player.speedY;
                break;
            case 2:
                ix -= player.speedX;
                break;
            case 3:
                ix += player.speedX;
                break;
        }

        int i = 1;
        for (int j = 0; j < spriteCount; ++j)
            if (sprites[j].visible && isOnScreen(sprites[j])) {
                int nx = Math.abs(sprites[j].posX - player.posX) / tileWidth, ny = Math.abs(sprites[j].posY - player.posY) / tileHeight;

                if (sprites[j].index != player.index && nx < 20 && ny < 20) {
                    for (int k = 0; k < sprites[j].boxCount(); ++k)
                        if (k != 1 && sprites[j].hitTest(ix, iy, player, k)) {
                            i = 0;
                            break;
                        }
                    if (i == 0) {
                        if (sprites[j].kind > 0) {
                            if (sprites[j].kind == 64) {
                                // The gate opens only once chapter has passed the sprite's
                                // action value. Otherwise a message is chosen by target scene, and
                                // scenes with no message stay silent.
                                if (sprites[j].gateChapter < chapter) {
                                    // With triggerDelay at 0 (just arrived), triggerLocked is set
                                    // before it is tested, so the gate cannot fire until the player
                                    // has stepped off every trigger.
                                    if (triggerDelay == 0)
                                        triggerLocked = true;
                                    if (!triggerLocked) {
                                        enterScene(sprites[j].destMap, sprites[j].destTileX, sprites[j].destTileY);
                                        triggerDelay = 0;
                                        eventActive = false;
                                    }
                                } else {
                                    // respawnTimers is cleared for code 64 whether or not the gate
                                    // opened, so the map enemies touched before it are forgotten.
                                    gateMessageShown = true;
                                    if (sprites[j].destMap == 4)
                                        showDialog("\u524d\u9762\u662f\u534e\u5c71\u7981\u5730\u4e0d\u5f97\u64c5\u5165!");
                                    else if (sprites[j].destMap == 8)
                                        showDialog("\u524d\u65b9\u592a\u5371\u9669!");
                                    else if (sprites[j].destMap == 50)
                                        showDialog("\u73b0\u5728\u4e0d\u662f\u51fa\u53bb\u7684\u65f6\u5019!");
                                    else if (sprites[j].destMap == 17)
                                        showDialog("\u524d\u65b9\u592a\u5371\u9669!");
                                }
                                respawnTimers = null;
                            }
                            else if (sprites[j].kind == 38) {
                                if (triggerDelay == 0)
                                    triggerLocked = true;
                                if (!triggerLocked) {
                                    // Screen 48 starts an automatic move from step 0. While
                                    // scriptRunning is set, keyPressed only takes several keys on
                                    // screens 29 or 30.
                                    scriptRunning = true;
                                    scriptStep = 0;
                                    changeScreen(48);
                                    triggerDelay = 0;
                                    eventActive = false;
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                }
            }
        // Touching nothing re-arms the triggers: the next gate or story sprite touched fires.
        triggerLocked = false;
        triggerDelay = 1;
        return true;
    }

    /**
     * Links the player to a trigger sprite with kind above 5 that overlaps the shifted box.
     * Returns false when a link is made and true otherwise.
     */
    private boolean checkSpecialTriggers()
    {
        int ix = player.posX - (player.width >> 1), iy = player.posY - (player.height >> 1);

        switch (player.direction) {
            case 0:
                iy -= player.speedY;
                break;
            case 1:
                iy += player.speedY;
                break;
            case 2:
                ix -= player.speedX;
                break;
            case 3:
                ix += player.speedX;
                break;
        }

        int i = 1;
        for (int j = 0; j < spriteCount; ++j)
            if (sprites[j].visible && isOnScreen(sprites[j])) {
                int nx = Math.abs(sprites[j].posX - player.posX) / tileWidth, ny = Math.abs(sprites[j].posY - player.posY) / tileHeight;

                if (sprites[j].index != player.index && nx < 20 && ny < 20) {
                    // Unlike canMove, there is no lower bound, so only codes above 5 are
                    // examined. The unlink below also runs only for those sprites.
                    if (sprites[j].kind > 5) {
                        for (int k = 0; k < sprites[j].boxCount(); ++k)
                            if (k != 1 && sprites[j].hitTest(ix, iy, player, k)) {
                                i = 0;
                                break;
                            }
                        if (i == 0) {
                            if (sprites[j].kind == 65) {
                                player.hasAction = true;
                                // For code 65, actionTarget is the sprite's own index, and its
                                // chestId is kept as rewardRow. Codes 32, 34 and 39 store
                                // value instead, and code 33 leaves actionTarget unchanged.
                                player.actionCode = sprites[j].kind;
                                player.actionTarget = j;
                                rewardRow = sprites[j].chestId;
                                sprites[j].hasAction = true;
                            }
                            else if (sprites[j].kind == 32) {
                                player.hasAction = true;
                                player.actionCode = sprites[j].kind;
                                player.actionTarget = sprites[j].value;
                                sprites[j].hasAction = true;
                                sprites[j].setAction(0);
                            }
                            else if (sprites[j].kind == 33) {
                                player.hasAction = true;
                                player.actionCode = sprites[j].kind;
                                sprites[j].hasAction = true;
                                sprites[j].setAction(0);
                            }
                            else if (sprites[j].kind == 34) {
                                player.hasAction = true;
                                player.actionCode = sprites[j].kind;
                                player.actionTarget = sprites[j].value;
                                sprites[j].hasAction = true;
                                sprites[j].setAction(0);
                            }
                            else if (sprites[j].kind == 39) {
                                player.hasAction = true;
                                player.actionCode = sprites[j].kind;
                                player.actionTarget = sprites[j].value;
                                sprites[j].hasAction = true;
                                sprites[j].setAction(0);
                            }
                            // Any hit returns false, even for a code above 5 that none of the
                            // branches handle, so the first overlapping trigger ends the scan.
                            return false;
                        }
                        // A trigger sprite on the player's path that is no longer touched clears
                        // the link on both sides. This runs for each such sprite the loop reaches
                        // before a hit, so a later hit sets the link again.
                        player.hasAction = false;
                        sprites[j].hasAction = false;
                        player.actionTarget = 0;
                        player.actionCode = 0;
                    }
                }
            }
        return true;
    }

    private void scanNearby(Actor a)
    {
        for (int i = 0; i < spriteCount; ++i)
            if (sprites[i].visible && isOnScreen(sprites[i])) {
                int ix = Math.abs(sprites[i].posX - a.posX), iy = Math.abs(sprites[i].posY - a.posY);
            }
    }

    private void scanNearbyNonZero(Actor a)
    {
        for (int i = 0; i < spriteCount; ++i)
            if (sprites[i].visible && isOnScreen(sprites[i]) && sprites[i].kind != 0) {
                int ix = Math.abs(sprites[i].posX - a.posX), iy = Math.abs(sprites[i].posY - a.posY);
            }
    }

    /**
     * Same test as canMove's tile probes, for any sprite, with no sprite collision. Its top edge
     * is 0 where the player's is 16.
     */
    private boolean isFree(Actor a)
    {
        int ix = a.posX - (a.width >> 1), iy = a.posY - (a.height >> 1);
        int iw = a.width, ih = a.height;

        switch (a.direction) {
            case 0:
                iy -= a.speedY;
                break;
            case 1:
                iy += a.speedY;
                break;
            case 2:
                ix -= a.speedX;
                break;
            case 3:
                ix += a.speedX;
                break;
        }
        if (ix < 0 || iy < 0 || ix + iw >= mapWidth * tileWidth || iy + ih >= mapHeight * tileHeight)
            return false;

        if (!isWalkable((ix + (iw >> 1)) / tileWidth, iy / tileHeight))
            return false;
        if (!isWalkable((ix + (iw >> 1)) / tileWidth, (iy + ih) / tileHeight))
            return false;
        if (!isWalkable(ix / tileWidth, (iy + (ih >> 1)) / tileHeight))
            return false;
        if (!isWalkable((ix + iw) / tileWidth, (iy + (ih >> 1)) / tileHeight))
            return false;
        if (!isWalkable(ix / tileWidth, iy / tileHeight))
            return false;
        if (!isWalkable((ix + iw) / tileWidth, iy / tileHeight))
            return false;
        if (!isWalkable((ix + iw) / tileWidth, (iy + ih) / tileHeight))
            return false;
        if (!isWalkable(ix / tileWidth, (iy + ih) / tileHeight))
            return false;
        if (!isWalkable((ix + (iw >> 1)) / tileWidth, (iy + (ih >> 1)) / tileHeight))
            return false;

        return true;
    }

    /**
     * Uses the body box around the centre, and extends the lower bound by
     * extraHeight. Map 50 treats every sprite as on screen, so trigger and collision scans there
     * cover the whole sprite list.
     */
    private boolean isOnScreen(Actor a)
    {
        // scrollX and scrollY are zero or negative offsets, so -scrollX is the left edge of the
        // 240 by 320 view in map pixels.
        if (a.posX + a.width / 2 > -scrollX && a.posY + a.height / 2 > -scrollY && a.posX - a.width / 2 < -scrollX + 240 && a.posY - a.height / 2 < -scrollY + 320 + a.extraHeight || mapId == 50)
            return true;
        return false;
    }

    /**
     * Out-of-map cells are blocked, and so are cells whose walk value is 0.
     */
    private boolean isWalkable(int tileX, int tileY)
    {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight && walkMap[tileX][tileY] != 0)
            return true;
        return false;
    }

    /**
     * Resets the camera and player to the origin and marks the map for redraw before walkTo. The
     * new position is then worked out from a clean state. The player ends facing down, and during
     * an automatic move the step counter advances.
     */
    private void placePlayer(int x, int y)
    {
        scrollY = 0;
        scrollX = 0;
        player.posX = 0;
        player.posY = 0;
        player.screenX = 0;
        player.screenY = 0;
        mapDirty = true;
        walkTo(x, y);
        inputBlocked = false;
        player.direction = 1;
        if (scriptRunning)
            scriptStep++;
    }

    private void movePlayer(int dir)
    {
        // screenY is offset by 30, so the vertical centre test at 160 falls 30 pixels lower on
        // screen than the map centre.
        int dX = player.screenX, dY = player.screenY - 30;
        // scroll the map instead of the player while the player is past the screen centre
        int scroll;
        scroll = dir == 3 ? dX < 120 ? 0 : 1 : dir == 2 ? dX > 120 ? 0 : 1 : dir == 1 ? dY < 160 ? 0 : 1 : dir == 0 ? dY > 160 ? 0 : 1 : 1;
        if (scroll != 0) {
            // When the camera is already clamped at a map edge, scrollCamera returns false and the
            // player sprite moves instead. This lets the player walk into the last half screen.
            if (scrollCamera(dir, player.speedX, player.speedY))
                player.step(dir);
            else
                player.stepOnScreen(dir, 0, 0, 240, 320);
        } else
            player.stepOnScreen(dir, 0, 0, 240, 320);
    }

    /**
     * Scrolls the camera by one step and clamps it to the range 0 down to 240 - mapWidth*tileWidth
     * (or 320 - mapHeight*tileHeight). With 30 tiles of 16, scrollX stays in -240..0. Returns false
     * when no scroll is possible, and true for any unknown direction.
     */
    private boolean scrollCamera(int dir, int stepX, int stepY)
    {
        switch (dir) {
            case 0:
                if (scrollY < 0) {
                    scrollY += stepY;
                    if (scrollY > 0)
                        scrollY = 0;
                    return true;
                }
                return false;
            case 1:
                // Adding -speedY to both sides reduces this to scrollY > 320 - mapHeight*tileHeight,
                // meaning the camera has room left to scroll down.
                if (scrollY - stepY > 320 - (mapHeight * tileHeight) - stepY) {
                    scrollY -= stepY;
                    if (scrollY < 320 - (mapHeight * tileHeight))
                        scrollY = 320 - (mapHeight * tileHeight);
                    return true;
                }
                return false;
            case 2:
                if (scrollX < 0) {
                    scrollX += stepX;
                    if (scrollX > 0)
                        scrollX = 0;
                    return true;
                }
                return false;
            case 3:
                if (scrollX - stepX > 240 - mapWidth * tileWidth - stepX) {
                    scrollX -= stepX;
                    if (scrollX < 240 - mapWidth * tileWidth)
                        scrollX = 240 - mapWidth * tileWidth;
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * Resets the map state, then reads a '$'-name-'#' header ended by '^', and four single-byte
     * sizes. Next come layerCount row-major ground planes and layerCount-1 upper planes. Any
     * failure is printed and the map left partly loaded.
     */
    private void loadMapFile(String path)
    {
        mapDirty = true;
        layerCount = 0;
        try {
            StringBuffer sb = new StringBuffer();
            byte[] headerByte = new byte[1];
            String[] names = new String[6];
            int j = 0;
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));

            // The header loop is capped at half the available bytes, so a missing '^' cannot run
            // past the grid data.
            int len = is.available() / 2;
            layerCount = 0;

            // header: tile set names between '$' and '#', terminated by '^'
            for (int i = 0; i < len; i++) {
                is.read(headerByte);
                if ((new String(headerByte)).equals("^"))
                    break;
                // '#' is tested before '$' and before appending, so neither marker character
                // enters a name. At most six names fit in names.
                if ((new String(headerByte)).equals("#")) {
                    j = 0;
                    names[layerCount++] = sb.toString();
                    sb = new StringBuffer();
                }
                if (j != 0) {
                    sb.append(new String(headerByte));
                }
                if ((new String(headerByte)).equals("$")) {
                    j = 1;
                    sb = new StringBuffer();
                }
            }

            // The last name belongs to the walk layer, so only layerCount-1 names are tile sets. A
            // header with no names makes this size negative and sends control to the catch block.
            String[] tileSetNames = new String[layerCount - 1];
            for (int i = 0; i < tileSetNames.length; i++)
                tileSetNames[i] = names[i];

            byte[][] groundData;
            byte[][] upperData;
            // Each size is one unsigned byte, so maps are at most 255 by 255 tiles.
            mapWidth = is.read();
            mapHeight = is.read();
            tileWidth = is.read();
            tileHeight = is.read();
            groundData = new byte[layerCount][mapWidth * mapHeight];
            int k = 0;
            for (int k1 = 0; k1 < groundData.length; k1++)
                is.readFully(groundData[k1]);
            upperData = new byte[layerCount - 1][mapWidth * mapHeight];
            for (int k1 = 0; k1 < upperData.length; k1++)
                is.readFully(upperData[k1]);
            is.close();
            groundLayers = new byte[layerCount - 1][mapWidth][mapHeight];
            tileTransforms = new byte[layerCount - 1][mapWidth][mapHeight];
            walkMap = new int[mapWidth][mapHeight];
            int i2;
            for (int i3 = 0; i3 < groundLayers.length; i3++) {
                i2 = 0;
                for (int i4 = 0; i4 < mapHeight; i4++) {
                    for (int i5 = 0; i5 < mapWidth; i5++) {
                        // The file stores each plane row by row, and the arrays are indexed
                        // [column][row]. For a 3-column map, byte 4 goes to column 1 of row 1.
                        groundLayers[i3][i5][i4] = groundData[i3][i2++];
                    }
                }
            }
            for (int i6 = 0; i6 < tileTransforms.length; i6++) {
                k = 0;
                for (int i7 = 0; i7 < mapHeight; i7++) {
                    for (int i8 = 0; i8 < mapWidth; i8++)
                        tileTransforms[i6][i8][i7] = upperData[i6][k++];
                }
            }
            // the last layer holds the walkable tiles
            int l = 0;
            for (int j8 = 0; j8 < mapHeight; j8++) {
                for (int k8 = 0; k8 < mapWidth; k8++)
                    walkMap[k8][j8] = groundData[layerCount - 1][l++];
            }

            scrollX = 0;
            scrollY = 0;
            // 240 / tileWidth is 0 only when the tile is wider than the screen. In every other
            // case one spare column covers partial tiles, for example 240/16 + 1 = 16.
            if (240 / tileWidth == 0)
                visibleCols = 240 / tileWidth;
            else
                visibleCols = 240 / tileWidth + 1;
            if (320 / tileHeight == 0)
                visibleRows = 320 / tileHeight;
            else
                visibleRows = 320 / tileHeight + 1;
            if (backBuffer == null)
                backBuffer = Image.createImage(visibleCols + 1 << 4, visibleRows + 1 << 4);
            if (rowBuffer == null)
                rowBuffer = Image.createImage(visibleCols + 1 << 4, tileHeight);
            backGraphics = backBuffer.getGraphics();
            rowBufferGraphics = rowBuffer.getGraphics();

            // The old tile image is dropped before the new one loads, so both are never held at
            // once.
            releaseMapImages();

            tileSetCount = tileSetNames.length;

            try {
                // Only the first tile set name is loaded, although tileSetCount records all of
                // them.
                tileImage = ResourceLoader.loadImage("/map/" + tileSetNames[0] + ".png");
            } catch (Exception e) {
                ResourceLoader.log("地图碎片加载错误" + e);
            }
            System.gc();
            return;
        } catch (Exception ev) {
            ev.printStackTrace();
            return;
        }
    }

    private void releaseMapImages()
    {
        tileImage = null;
        tileSetCount = 0;
        System.gc();
    }

    /**
     * Keys are ignored while input is blocked, or during an event on screen 11. Each key sets a
     * flag that the game loop reads, and keyReleased clears it.
     */
    public final void keyPressed(int keyCode) {
        if (inputBlocked || (eventActive && currentState == 11))
            return;
        anyKeyDown = true;
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                fireKey = true;
                return;
            case -4:
            case Canvas.KEY_NUM6:
                // During an automatic move the direction keys work only on screen 30, with screen
                // 29 also allowed for the down key. Otherwise they fall through and set no flag.
                if (scriptRunning == false || currentState == 30) {
                    rightKey = true;
                    return;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (scriptRunning == false || currentState == 30) {
                    leftKey = true;
                    return;
                }
                break;
            case -22:
            case -11:
            case 22:
            case -7:
                rightSoftKey = true;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                if (scriptRunning == false || currentState == 30 ||
                    currentState == 29) {
                    downKey = true;
                    return;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (scriptRunning == false || currentState == 30) {
                    upKey = true;
                    return;
                }
                break;
            case Canvas.KEY_NUM1:
                num1Key = true;
                return;
            case Canvas.KEY_NUM7:
                num7Key = true;
                return;
            case Canvas.KEY_STAR:
                starKey = true;
                return;
            case Canvas.KEY_NUM0:
                num0Key = true;
                return;
            case Canvas.KEY_POUND:
                poundKey = true;
                return;
            case Canvas.KEY_NUM3:
                num3Key = true;
                return;
            case -21:
            case -6:
            case 21:
                leftSoftKey = true;
                return;
            case Canvas.KEY_NUM9:
                num9Key = true;
                return;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // This clears anyKeyDown on any release, even while other keys are still held.
        anyKeyDown = false;
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                fireKey = false;
                return;
            case -4:
            case Canvas.KEY_NUM6:
                rightKey = false;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                leftKey = false;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                downKey = false;
                return;
            case -1:
            case Canvas.KEY_NUM2:
                upKey = false;
                return;
            case -22:
            case -11:
            case 22:
            case -7:
                rightSoftKey = false;
                return;
            case Canvas.KEY_NUM1:
                num1Key = false;
                return;
            case Canvas.KEY_NUM7:
                num7Key = false;
                return;
            case Canvas.KEY_STAR:
                starKey = false;
                return;
            case Canvas.KEY_NUM0:
                num0Key = false;
                return;
            case Canvas.KEY_POUND:
                poundKey = false;
                return;
            case Canvas.KEY_NUM3:
                num3Key = false;
                return;
            case -21:
            case -6:
            case 21:
                leftSoftKey = false;
                return;
            case Canvas.KEY_NUM9:
                num9Key = false;
                return;
            default:
                break;
        }
    }

    /**
     * Clears every key flag at once, so keys held across a screen change do not keep firing after
     * it.
     */
    public static void clearKeys() {
        leftSoftKey = rightSoftKey = fireKey = upKey = downKey = leftKey = rightKey = starKey = num9Key = anyKeyDown = num0Key = num1Key = poundKey = num7Key = num3Key = false;
    }

    private static boolean containsSpecialId(int id) {
        for (int i = 0; i < cartoonChapters.length; ++i)
            if (cartoonChapters[i] == id)
                return true;
        return false;
    }


    /**
     * Music state machine. While musicOn is true, musicId 111 stops the track and 0, 1 or 2 start
     * menu, game or battle music. Asking for the id already playing only reapplies the volume.
     * When musicOn is false, the player is always torn down and the id is ignored.
     */
    private void updateMusic(int musicId) {
        // Cleared on every call, so the control is fetched again from whatever player is current
        // instead of a closed one.
        this.volumeControl = null;
        if (this.musicOn) {
            try {
                // 111 stops the current music
                if (musicId == 111 && bgmPlayer != null) {
                    // 400 and 300 are the MMAPI STARTED and PREFETCHED states. A started player is
                    // stopped and closed. A player still prefetched is deallocated to free the
                    // audio device.
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                    }
                    currentBgm = -1;
                    return;
                }
                if (bgmPlayer != null) {
                    if (this.volumeControl == null) {
                        this.volumeControl = (VolumeControl)((Controllable)bgmPlayer).getControl("VolumeControl");
                    }
                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(this.volume);
                    }
                }
            }
            catch (Exception e) {
                ResourceLoader.log(new StringBuffer("播放初始化音乐出错").append(e).toString());
                e.printStackTrace();
            }
            // Placed after the volume update so that repeating a request still applies a changed
            // volume without restarting the track.
            if (currentBgm == musicId) {
                return;
            }
            try {
                // Tear down the old player before creating a new one. Devices often allow only one
                // MIDI player at a time.
                if (bgmPlayer != null && currentBgm != -1) {
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                        bgmPlayer.close();
                    }
                }
                switch (musicId) {
                    case 0: {
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
                        break;
                    }
                    case 1: {
                        // For id 1 the track depends on the current chapter.
                        if (GameCanvas.containsSpecialId(this.chapter)) {
                            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/cartoonm.midd"), "audio/midi");
                            break;
                        }
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    }
                    case 2: {
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/battle.mid"), "audio/midi");
                        break;
                    }
                }
                // For an id other than 0, 1 or 2 no player is created, so the previous player
                // object is kept and restarted here.
                if (bgmPlayer != null) {
                    bgmPlayer.realize();
                    bgmPlayer.prefetch();
                    // A loop count of -1 repeats the track until it is stopped.
                    bgmPlayer.setLoopCount(-1);
                    bgmPlayer.start();
                }
                currentBgm = musicId;
            }
            catch (Exception e) {
                ResourceLoader.log(new StringBuffer("播放加载音乐出错").append(e).toString());
                e.printStackTrace();
                // Resetting to -1 makes the next request with the same id try again instead of
                // being treated as already playing.
                currentBgm = -1;
            }
        } else {
            try {
                if (bgmPlayer == null) {
                    return;
                }
                if (bgmPlayer.getState() == 400) {
                    bgmPlayer.stop();
                    bgmPlayer.close();
                }
                if (bgmPlayer.getState() == 300) {
                    bgmPlayer.deallocate();
                    bgmPlayer.close();
                }
                currentBgm = -1;
                // Dropping the reference makes the next loading call build a fresh player.
                bgmPlayer = null;
            }
            catch (Exception e) {
                ResourceLoader.log(new StringBuffer("关闭音乐出错").append(e).toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the state written by saveProgress from record 1 of the "wwtw" store. Any read or
     * store error is swallowed, so fields read before the failure keep their new values and later
     * ones keep their old values. With no records, nothing changes.
     */
    private void loadProgress() {
        try {
            RecordStore store;
            int i;
            if ((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
                ByteArrayInputStream stream;
                DataInputStream input = new DataInputStream(stream = new ByteArrayInputStream(store.getRecord(1)));
                this.roleManager.teamMembers = new int[input.readInt()];
                for (int j = 0; j < this.roleManager.teamMembers.length; ++j) {
                    this.roleManager.teamMembers[j] = input.readInt();
                }
                this.roleManager.slotRoles = new int[input.readInt()];
                for (i = 0; i < this.roleManager.slotRoles.length; ++i) {
                    this.roleManager.slotRoles[i] = input.readInt();
                }
                // The length of startPosition is not stored. Exactly 3 ints are read, so
                // saveProgress must write exactly 3.
                RoleManager.startPosition = new int[3];
                for (i = 0; i < RoleManager.startPosition.length; ++i) {
                    RoleManager.startPosition[i] = input.readInt();
                }
                this.roleManager.skillLevels = new int[input.readInt()][];
                for (i = 0; i < this.roleManager.skillLevels.length; ++i) {
                    this.roleManager.skillLevels[i] = new int[input.readInt()];
                    for (int j = 0; j < this.roleManager.skillLevels[i].length; ++j) {
                        this.roleManager.skillLevels[i][j] = input.readInt();
                    }
                }
                this.roleManager.roleInfo = new int[input.readInt()][];
                for (i = 0; i < this.roleManager.roleInfo.length; ++i) {
                    this.roleManager.roleInfo[i] = new int[input.readInt()];
                    for (int j = 0; j < this.roleManager.roleInfo[i].length; ++j) {
                        this.roleManager.roleInfo[i][j] = input.readInt();
                    }
                }
                // These flags are true when the matching battle table was null at save time. In
                // that case the table's data is absent from the stream and the table is left as it
                // is.
                this.noEquipStacks = input.readBoolean();
                this.noDrugStacks = input.readBoolean();
                if (!this.noEquipStacks) {
                    this.roleManager.inventory.equipStacks = new int[input.readInt()][];
                    for (i = 0; i < this.roleManager.inventory.equipStacks.length; ++i) {
                        this.roleManager.inventory.equipStacks[i] = new int[input.readInt()];
                        for (int j = 0; j < this.roleManager.inventory.equipStacks[i].length; ++j) {
                            this.roleManager.inventory.equipStacks[i][j] = input.readInt();
                        }
                    }
                }
                if (!this.noDrugStacks) {
                    this.roleManager.inventory.drugStacks = new int[input.readInt()][];
                    for (i = 0; i < this.roleManager.inventory.drugStacks.length; ++i) {
                        this.roleManager.inventory.drugStacks[i] = new int[input.readInt()];
                        for (int j = 0; j < this.roleManager.inventory.drugStacks[i].length; ++j) {
                            this.roleManager.inventory.drugStacks[i][j] = input.readInt();
                        }
                    }
                }
                // The flag grid is always read as 46 by 6 with no stored size, so the saved
                // eventFlags must have exactly that shape.
                this.eventFlags = new boolean[46][6];
                for (i = 0; i < this.eventFlags.length; ++i) {
                    for (int j = 0; j < this.eventFlags[i].length; ++j) {
                        this.eventFlags[i][j] = input.readBoolean();
                    }
                }
                this.mapId = input.readInt();
                this.roleManager.bonusMaxHp = input.readInt();
                this.roleManager.bonusMaxMp = input.readInt();
                this.roleManager.bonusArmor = input.readInt();
                this.roleManager.bonusCritical = input.readInt();
                this.roleManager.gold = input.readInt();
                this.roleManager.crystals = input.readInt();
                this.chapter = input.readInt();
                this.flying = input.readBoolean();
                input.close();
                stream.close();
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Writes the single save record in a fixed field order that loadProgress reads back field for
     * field, so any field added, removed or reordered here must change there in the same place, or
     * older saves will be read misaligned. Returns false when the record could not be written.
     */
    private boolean saveProgress() {
        RecordStore store = null;
        try {
            int i;
            this.storePlayerState();
            // A true flag means "table is null, nothing written". loadProgress uses the same
            // meaning to skip reading the table.
            this.noEquipStacks = this.roleManager.inventory.equipStacks == null;
            this.noDrugStacks = this.roleManager.inventory.drugStacks == null;
            store = RecordStore.openRecordStore("wwtw", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeInt(this.roleManager.teamMembers.length);
            for (i = 0; i < this.roleManager.teamMembers.length; ++i) {
                output.writeInt(this.roleManager.teamMembers[i]);
            }
            output.writeInt(this.roleManager.slotRoles.length);
            for (i = 0; i < this.roleManager.slotRoles.length; ++i) {
                output.writeInt(this.roleManager.slotRoles[i]);
            }
            // Written without a length prefix, to match the fixed 3-int read in loadProgress.
            for (i = 0; i < RoleManager.startPosition.length; ++i) {
                output.writeInt(RoleManager.startPosition[i]);
            }
            output.writeInt(this.roleManager.skillLevels.length);
            for (i = 0; i < this.roleManager.skillLevels.length; ++i) {
                output.writeInt(this.roleManager.skillLevels[i].length);
                for (int j = 0; j < this.roleManager.skillLevels[i].length; ++j) {
                    output.writeInt(this.roleManager.skillLevels[i][j]);
                }
            }
            output.writeInt(this.roleManager.roleInfo.length);
            for (i = 0; i < this.roleManager.roleInfo.length; ++i) {
                output.writeInt(this.roleManager.roleInfo[i].length);
                for (int j = 0; j < this.roleManager.roleInfo[i].length; ++j) {
                    output.writeInt(this.roleManager.roleInfo[i][j]);
                }
            }
            output.writeBoolean(this.noEquipStacks);
            output.writeBoolean(this.noDrugStacks);
            if (!this.noEquipStacks) {
                output.writeInt(this.roleManager.inventory.equipStacks.length);
                for (i = 0; i < this.roleManager.inventory.equipStacks.length; ++i) {
                    output.writeInt(this.roleManager.inventory.equipStacks[i].length);
                    for (int j = 0; j < this.roleManager.inventory.equipStacks[i].length; ++j) {
                        output.writeInt(this.roleManager.inventory.equipStacks[i][j]);
                    }
                }
            }
            if (!this.noDrugStacks) {
                output.writeInt(this.roleManager.inventory.drugStacks.length);
                for (i = 0; i < this.roleManager.inventory.drugStacks.length; ++i) {
                    output.writeInt(this.roleManager.inventory.drugStacks[i].length);
                    for (int j = 0; j < this.roleManager.inventory.drugStacks[i].length; ++j) {
                        output.writeInt(this.roleManager.inventory.drugStacks[i][j]);
                    }
                }
            }
            for (i = 0; i < this.eventFlags.length; ++i) {
                for (int j = 0; j < this.eventFlags[i].length; ++j) {
                    output.writeBoolean(this.eventFlags[i][j]);
                }
            }
            output.writeInt(this.mapId);
            output.writeInt(this.roleManager.bonusMaxHp);
            output.writeInt(this.roleManager.bonusMaxMp);
            output.writeInt(this.roleManager.bonusArmor);
            output.writeInt(this.roleManager.bonusCritical);
            output.writeInt(this.roleManager.gold);
            output.writeInt(this.roleManager.crystals);
            output.writeInt(this.chapter);
            output.writeBoolean(this.flying);
            byte[] data = stream.toByteArray();
            // Only record 1 is ever used: it is overwritten when present, otherwise it is created
            // as the first record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            output.close();
            stream.close();
            store.closeRecordStore();
        }
        catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
            return false;
        }
        return true;
    }

    // Draws up to maxChars characters; an "@" makes the following character red.
    private static void drawColoredText(Graphics g, String text, int x, int y, int textColor, int markColor, int maxChars) {
        // maxChars is clamped to 0..text.length(), so a typewriter counter can overshoot in either
        // direction. Markers count toward it; for "@AB" with maxChars 2, only "A" is shown.
        if (maxChars < 0) {
            maxChars = 0;
        }
        if (maxChars > text.length()) {
            maxChars = text.length();
        }
        g.setFont(font);
        int originalColor = g.getColor();
        g.setColor(0);
        // substr collects only the drawn characters. Its length times one full-width glyph width
        // gives the x offset, treating every character as one equal cell. With a 12 px glyph, the
        // third drawn character sits at x + 24.
        String substr = "";
        boolean nextIsColored = false;
        for (int i = 0; i < maxChars; ++i) {
            String currentChar = text.substring(i, i + 1);
            if (currentChar.equals("@")) {
                nextIsColored = true;
                // The marker is neither drawn nor given a cell, so the following character takes
                // its place.
                continue;
            }
            g.drawString(currentChar, GameCanvas.font.charWidth('陶') * substr.length() + x, y, 0);
            if (nextIsColored) {
                g.setColor(0xFF0000);
                // The colored character is first drawn in black, then drawn again in red at the
                // same spot, so red ends up on top. Black is restored so only that one character
                // is colored.
                g.drawString(currentChar, GameCanvas.font.charWidth('陶') * substr.length() + x, y, 0);
                g.setColor(0);
                nextIsColored = false;
            }
            substr = new StringBuffer(substr).append(currentChar).toString();
        }
        // Restores the caller's color. The font set above is not restored.
        g.setColor(originalColor);
    }


    /**
     * 加载战斗场景的资源数据等等。
     */
    private void loadBattle() {
        try {
            refresh();
            if (loadStrip == null) {
                loadStrip = ResourceLoader.loadImage("/other/load0.png");
            }
            if (logoImage == null) {
                logoImage = ResourceLoader.loadImage("/menu/m2.png");
            }
            if (iconImage == null) {
                iconImage = ResourceLoader.loadImage("/other/load1.png");
            }
            refresh();
            // 己方队员
            int heroCount = 0;
            int filled = 0;
            refresh();
            // Counting and filling must use the same condition, so heroIds is sized exactly to
            // the slots filled in the second pass.
            if (!scriptedBattle) {
                for (int i = 0; i < roleManager.slotRoles.length; i++) {
                    if (roleManager.slotRoles[i] >= 0) {
                        heroCount++;
                    }
                }
            } else if (this.battleMode != 1 && this.battleMode != 13) {
                for (int i = 0; i < roleManager.slotRoles.length; i++) {
                    if (roleManager.slotRoles[i] >= 0) {
                        heroCount++;
                    }
                }
            } else {
                // This single slot is filled with id 0 in the matching branch below.
                heroCount = 1;
            }
            refresh();
            int[] heroIds = new int[heroCount];       // 己方队员的id
            refresh();
            if (!scriptedBattle) {
                for (int i = 0; i < roleManager.slotRoles.length; i++) {
                    if (roleManager.slotRoles[i] >= 0) {
                        heroIds[filled++] = roleManager.slotRoles[i];
                    }
                }
            } else if (this.battleMode != 1 && this.battleMode != 13) {
                for (int i = 0; i < roleManager.slotRoles.length; i++) {
                    if (roleManager.slotRoles[i] >= 0) {
                        heroIds[filled++] = roleManager.slotRoles[i];
                    }
                }
            } else {
                heroIds[0] = 0;
            }
            refresh();
            // 敌人的类型和等级
            int[][] enemyTable;
            // scriptedBattle marks a scripted battle: enemies come from a fixed table by battleMode, not by
            // path. A battleMode outside 0 to 13 leaves the table null, with the same failure as
            // an unknown path.
            if (scriptedBattle) {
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
                enemyTable = table;
            } else {
                // 按场景随机生成敌人数量、类型和等级
                int[][] table = null;
                // A path with no case here leaves table null. enemyTable.length in
                // battle.init then throws, the catch only logs it, and the screen never changes to
                // 46.
                switch (mapId) {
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
                enemyTable = table;
            }
            refresh();
            // escapeAllowed and cpuTurn are worked out before scriptedBattle is cleared, because the BattleScene
            // constructor still needs the old scriptedBattle value.
            if (scriptedBattle) {
                escapeAllowed = false;
            } else {
                escapeAllowed = true;
            }
            if (mustLose) {
                cpuTurn = false;
            } else {
                cpuTurn = true;
            }
            battle = new BattleScene(this, heroIds, enemyTable, escapeAllowed, cpuTurn, scriptedBattle);
            battleStarting = false;
            fadeFrame = 0;
            // scriptedBattle is cleared only after BattleScene has captured it, so the next load falls back
            // to random encounters unless scriptedBattle is set again.
            scriptedBattle = false;
            refresh();
            battle.init(roleManager, heroIds.length, enemyTable.length);
            refresh();
            // 根据场景选择战斗背景
            int backgroundId = 1;
            // The background id comes from the path: group one uses 3, group two uses 4, group
            // three uses 2, and every other path, 28 to 30 included, keeps 1.
            if (mapId != 1 && mapId != 2 && mapId != 3 && mapId != 12 && mapId != 13 && mapId != 14 && mapId != 34
                    && mapId != 35 && mapId != 41 && mapId != 42 && mapId != 43) {
                if (mapId != 8 && mapId != 9 && mapId != 17 && mapId != 18 && mapId != 22 && mapId != 23 && mapId != 24
                        && mapId != 38 && mapId != 39 && mapId != 40) {
                    if (mapId != 19 && mapId != 20 && mapId != 21 && mapId != 31) {
                        if (mapId == 28 || mapId == 29 || mapId == 30) {
                            backgroundId = 1;
                        }
                    } else {
                        backgroundId = 2;
                    }
                } else {
                    backgroundId = 4;
                }
            } else {
                backgroundId = 3;
            }
            battle.loadBattleImages(backgroundId);
            refresh();
            battle.loadSprites();
            refresh();
            battle.refreshHeroCanAct();
            battle.refreshEnemyCanAct();
            refresh();
            // 从自己这一方开始，找到第一个可行动的角色
            battle.heroIndex = 0;
            battle.heroIndex = battle.nextSelectable(battle.heroCanAct, battle.heroIndex, battle.partySize);
            changeScreen(46);
            return;
        } catch (Exception e) {
            ResourceLoader.log("加载战斗出错" + e);
            return;
        }
    }

    /**
     * While battleStarting is set, each frame fills white and then black on even frames, so the screen
     * flickers. At frame 11 it moves to screen 45. When battleStarting is off, the counter is held at 0.
     */
    private void paintFadeEffect(Graphics g) { //闪烁动画
        ResourceLoader.resetClip(g);
        if (battleStarting) {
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
        // defeated is read before battle is nulled. It decides whether a must-lose battle restores
        // stats or goes back to the map.
        boolean wasDefeated = battle.defeated;
        battle.freeImages();
        battle.releaseSprites();
        battle = null;
        loadStrip = null;
        logoImage = null;
        iconImage = null;
        if (mustLose) {
            // A must-lose battle not ended by defeat goes to screen 7 when returnToMap is set, else 48.
            // Stats are not restored on this path.
            if (!wasDefeated) {
                mustLose = false;
                if (returnToMap) {
                    changeScreen(7);
                    return;
                }
                changeScreen(48);
                return;
            }
            // 恢复队员的生命和真气
            for (int i = 0; i < roleManager.teamMembers.length; i++) {
                roleManager.setHp(roleManager.teamMembers[i], roleManager.getMaxHp(roleManager.teamMembers[i]));
                roleManager.setMp(roleManager.teamMembers[i], roleManager.getMaxMp(roleManager.teamMembers[i]));
            }
            mustLose = false;
        } else {
            // A defeat in an ordinary battle goes to screen 2, ahead of the returnToMap check.
            if (wasDefeated) {
                changeScreen(2);
                return;
            }
            if (returnToMap) {
                changeScreen(7);
                return;
            }
        }
        changeScreen(48);
    }

    private void loadDialogFrame() {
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
     * chestNumber counts the sprites with tag 65 in indexes 0 to spriteIndex. The nth such sprite
     * sets eventFlags[map][n-1], so if none is found, index -1 throws.
     */
    private void markChestOpened(int map, int spriteIndex) {
        int chestNumber = 0;
        for (int i = 0; i < (spriteIndex + 1); ++i) {
            if (sprites[i].kind == 65) {
                ++chestNumber;
            }
        }
        // A null row for map is skipped without error.
        if (eventFlags[map] != null) {
            eventFlags[map][chestNumber - 1] = true;
        }
    }

    /**
     * 读取动画流程配置文件。
     * 文件以<行数>开头，每行数据以~开始、逗号分隔、|结束；每个字节存储时偏移了10。
     */
    private void loadCartoonData(int cartoonID) {
        InputStream dis = null;
        try {
            StringBuffer sb = new StringBuffer();
            byte[] bs = new byte[1];
            boolean isCountStart = false;
            boolean isValueStart = false;
            boolean isDataAreaStart = false;
            // Each byte has 10 subtracted before it is compared, so the file holds every character
            // shifted up by 10; the header "<3>" is stored as the bytes for '<'+10, '3'+10,
            // '>'+10.
            dis = this.getClass().getResourceAsStream("/cartoon/cartoon" + cartoonID + "_data");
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
                        // If the count text does not parse, infoCount stays 0 and eventTable gets
                        // zero rows, so the first '|' after that throws.
                        infoCount = Integer.parseInt(sb.toString());
                    } catch (Exception e) {
                        ResourceLoader.log("给值出错" + e);
                    }
                    // Each row has exactly 4 fields. A row with more than four comma-separated
                    // values overflows fieldIndex and the exception ends the whole load.
                    eventTable = new int[infoCount][4];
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
                        eventTable[dataIndex][fieldIndex] = Integer.parseInt(sb.toString());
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
                            eventTable[dataIndex][fieldIndex++] = Integer.parseInt(sb.toString());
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
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }


	/**
	 * Rebuilds the current chapter's scene from scratch. Any exception is printed and swallowed,
	 * so a failed load leaves the scene partly reset and never reaches changeScreen(49).
	 */
	private void loadScene()
	{
		try
		{
			bannerFade = 0;
			clearMoveState();
			refresh();
			clearWalkState();
			refresh();
			resetEffects();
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
			loadBorderTiles();
			refresh();
			String mapPrefix = "/map/";
			refresh();
			
			// mapName is cleared so it is only non-null if parseSceneFile sets it; loadMapFile and
			// the substring below rely on that for every chapter except 14.
			this.mapName = null;
			refresh();
			
			this.entryNames = null;
			this.entryData = null;
			this.entryNames = new Vector();
			this.entryData = new Vector();
			// Chapter 14 has no scene file or map; it shows a single full-screen image instead.
			if (this.chapter != 14) {
				parseSceneFile(new StringBuffer("/cartoon/c").append(this.chapter).append(".scene").toString());
			}
			refresh();
			if (this.chapter != 14) {
				loadMapFile(new StringBuffer(mapPrefix).append(this.mapName).append(".map").toString());
			}
			refresh();
			if (this.chapter != 14) {
				// The map id is the digits after the first three characters of the map name; a
				// name of three characters or fewer, or with non-digits after them, throws and
				// aborts the load.
				this.mapId = Integer.parseInt(this.mapName.substring(3));
			} else if (this.chapterImage == null) {
				this.chapterImage = ResourceLoader.loadImage("/cg/cg1.png");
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
				loadScene(true);
			} else {
				addFlaggedNpc("fengqy", 0, 0, 0, 1, 1);
				this.tileWidth = 16;
				this.tileHeight = 16;
				// Player start column and row for chapter 14 come from a 240 by 320 area split
				// into 16-pixel tiles: 240/16 = 15 and 320/16 = 20.
				this.startTileX = 240 / this.tileWidth;
				this.startTileY = 320 / this.tileHeight;
			}
			refresh();
			initPlayerAt(this.startTileX, this.startTileY);
			refresh();
			this.mapName = null;
			refresh();
			resetAdvance();
			refresh();
			this.scriptRunning = true;
			this.scriptStep = 0;
			refresh();
			inputBlocked = false;
			changeScreen(49);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Per-frame update. While fadeInActive or fadeOutActive is set, everything except state 29 is
	 * frozen for the frame.
	 */
	private void updateGame()
	{
		updateMusic(1);
		if (this.currentState != 29 && (this.fadeInActive || this.fadeOutActive)) {
			return;
		}
		switch (this.currentState) {
			case 10: 
				if (!inputBlocked) {
					advanceDialog();
				}
				break;
			case 11:
				try
				{
					// scriptRunning means the scene script is playing; otherwise the player moves
					// freely and map events are checked.
					if (this.scriptRunning)
					{
						if (upKey) {
							this.player.setDirection((byte) 0);
							movePlayer(0);
						} else if (downKey) {
							this.player.setDirection((byte) 1);
							movePlayer(1);
						} else if (leftKey) {
							this.player.setDirection((byte) 2);
							movePlayer(2);
						} else if (rightKey) {
							this.player.setDirection((byte) 3);
							movePlayer(3);
						}
						// Outside chapter 7 with battleMode 1 or 13 the event table runs; those two
						// battle modes use the fixed dialog sequences below, stepped by
						// scriptStep.
						if ((this.chapter != 7) || (this.battleMode != 1)) {
							if ((this.chapter != 7) || (this.battleMode != 13)) {
								// Only the entry whose index equals scriptStep runs, so at most
								// one script event is handled per frame. Most cases wait for
								// another step to advance scriptStep; cases 5, 8 and 11 advance
								// it themselves.
								for (int i = 0; i < this.eventTable.length; i += 1) {
									if (this.scriptStep == i) {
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
											// The pending flags (actionPending, targetPending,
											// waiting, npcWalking) make an entry start only once even
											// though it is seen again every frame until
											// scriptStep moves on.
											if (!this.actionPending) {
												this.actionPending = true;
												this.actionKind = id;
												for (int index = 0; index < this.spriteCount; index += 1) {
													if (this.sprites[index].kind == id) {
														this.sprites[index].startTask(val);
													}
												}
											}
											break;
										case 2:
											id = this.eventTable[i][1];
											int val2 = this.eventTable[i][2];
											if (!this.targetPending) {
												this.targetPending = true;
												this.targetTileX = id;
												this.targetTileY = val2;
												// The player's step is forced to 16 in both axes
												// while a scripted walk is pending.
												this.player.speedX = (this.player.speedY = 16);
												inputBlocked = true;
											}
											break;
										case 3:
											id = this.eventTable[i][1];
											if (!this.waiting) {
												this.waiting = true;
												this.waitTicks = id;
												this.tickCount  =0;
											}
											break;
										case 4:
											moveNpc(this.eventTable[i][1], this.eventTable[i][2]);
											break;
										case 5:
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											for (int index = 0; index < this.spriteCount; index += 1) {
												if (this.sprites[index].kind == id) {
													this.sprites[index].setAction(val2);
												}
											}
											if (this.scriptRunning) {
												this.scriptStep += 1;
											}
											break;
										case 6:
											showDialog(ResourceLoader.loadText("/say/tishi.say", this.eventTable[i][1]));
											break;
										case 7:
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											int val3 = this.eventTable[i][3];
											if (!this.npcWalking) {
												for (int index = 0; index < this.spriteCount; index += 1) {
													if (this.sprites[index].kind == id) {
														// walkStartX and walkStartY hold the target
														// sprite's position and walkerKind its id; the
														// sprite loop below follows only the sprite
														// whose id equals walkerKind.
														this.walkStartX =this.sprites[index].posX;
														this.walkStartY =this.sprites[index].posY;
														this.scrollY = 0;
														 this.scrollX = 0;
														this.player.posX =  this.player.posY = 0;
														this.player.screenX =  this.player.screenY = 0;
														 this.mapDirty = true;
														walkTo(this.sprites[index].posX, this.sprites[index].posY);
													}
												}
												this.walkDirection = val2;
												this.walkerKind=id;
												this.walkTiles=val3;
												inputBlocked = true;
												this.npcWalking = true;
											}
											break;
										case 8:
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											for (int index = 0; index < this.spriteCount; index += 1) {
												if (this.sprites[index].kind == id) {
													if (val2 == 0) {
														this.sprites[index].visible = false;
													}
													if (val2 == 1) {
														this.sprites[index].visible = true;
													}
												}
											}
											if (this.scriptRunning)
												this.scriptStep += 1;
											break;
										case 9:
											id = this.eventTable[i][1];
											if (!this.targetPending) {
												for (int index = 0; index < this.spriteCount; index += 1) {
													if (this.sprites[index].kind == id) {
														// Converts the sprite's pixel position to tile
														// indices; tileSize must be non-zero here. If no
														// sprite has the id, the previous targetTileX and
														// targetTileY are reused.
														this.targetTileX = (this.sprites[index].posX / this.tileSize);
														this.targetTileY = (this.sprites[index].posY / this.tileSize);
														break;
													}
												}
												this.targetPending = true;
												this.player.speedX = ( this.player.speedY = 16);
												inputBlocked = true;
											}
											break;
										case 10:
											id = this.eventTable[i][1];
											// First pass only starts the fade; the transition body
											// runs on a later frame once fadeOutActive has been
											// cleared, with fadeTimer2 back at 0.
											if (this.fadeTimer2 == 0) {
												this.fadeOutActive = true;
												
											}
											if (!this.fadeOutActive) {
												this.flying=savedFlying;
												savedFlying=false;
												if (id == 0) {
													this.currentState = -1;
													this.chapter += 1;
													this.changeScreen(48);
												} else if (id == 1) {
													storePlayerState();
													// scriptStep still equals i here, so this reads
													// the same entry being handled.
													this.mapId = this.eventTable[this.scriptStep][2];
													this.scriptRunning = false;
													inputBlocked = false;
													this.scriptStep = 0;
													this.chapter += 1;
													this.changeScreen(7);
												} else if (id == 2) {
													this.scriptRunning = false;
													inputBlocked = false;
													this.battleMode = this.eventTable[this.scriptStep][2];
													if ( this.eventTable[this.scriptStep][3]==0) {
														this.returnToMap=false;
													} else if ( this.eventTable[this.scriptStep][3]==1) {
														this.returnToMap=true;
													}
													this.battleStarting=true;
													this.scriptedBattle = true;
													// For battleMode 1, 7 or 12 every team member's
													// HP and MP are restored to their maximum
													// before mustLose is set.
													if ((this.battleMode == 1) || (this.battleMode == 7)
															|| (this.battleMode == 12)) {
														for (int i2 = 0; i2 < this.roleManager.teamMembers.length; i2 += 1) {
															this.roleManager.setHp(this.roleManager.teamMembers[i2],
																	this.roleManager.getMaxHp(this.roleManager.teamMembers[i2]));
															this.roleManager.setMp(this.roleManager.teamMembers[i2],
																	this.roleManager.getMaxMp(this.roleManager.teamMembers[i2]));
														}
														mustLose = true;
													} else {
														mustLose = false;
													}
													this.scriptStep = 0;
													this.chapter += 1;
												}
												// Shared cleanup for every id once the fade is over,
												// including ids other than 0, 1 and 2, which change
												// no screen.
												this.blackedOut = false;
												this.chapterImage = null;
												this.fadeTimer2 = 0;
											}
											break;
										case 11:
											
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											val3 = this.eventTable[i][3];
											for (int index = 0; index < this.spriteCount; index += 1) {
												if (this.sprites[index].kind == id) {
													this.sprites[index].posX = val2;
													this.sprites[index].posY = val3;
												}
											}
											if (this.scriptRunning) {
												this.scriptStep += 1;
											}
											break;
										case 12:
											
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											 val3 = this.eventTable[i][3];
											 // Cutscene parameters are stored as id, second value,
											 // third value in that order.
											this.animRunning = true;
											this.cutsceneParams[0] = id;
											this.cutsceneParams[1] = val2;
											this.cutsceneParams[2] = val3;
											break;
										case 13:
											showChoices(this.eventTable[i][1]);
											break;
										case 14:
											
											id = this.eventTable[i][1];
											boxState = id;
											setState(31);
											break;
										case 15:
											id = this.eventTable[i][1];
											val2 = this.eventTable[i][2];
											this.cutsceneTarget = id;
											this.animRunning = true;
											// Unlike case 12, the target id goes to cutsceneTarget
											// and only the second value is kept as a parameter.
											this.cutsceneParams[0] = val2;
											this.cutsceneParams[1] = 0;
											this.cutsceneParams[2] = 0;
											setState(29);
										}
									}
								}
							} else if (this.scriptStep == 0) {
								prepareDialog(1);
								startDialog(3, 6, 0);
							} else if (this.scriptStep == 1) {
								prepareDialog(2);
								startDialog(1, 26, 0);
							} else {
								this.battleMode = 0;
								this.currentState = -1;
								this.changeScreen(48);
							}
						} else if (wonLastBattle)
						{
							if (this.scriptStep == 0)
							{
								prepareDialog(1);
								startDialog(1, 25, 0);
							} else {
								if (this.scriptStep == 1)
								{
									prepareDialog(2);
									startDialog(3, 5, 0);
								} else {
									if (this.scriptStep == 2)
									{
										showDialog("\u662f\u5426\u8ddf\u5e08\u59b9\u518d\u6bd4\u4e00\u573a?");
									} else
									{
										if (this.scriptStep == 3)
										{
											showChoices(7);
										} else
										{
											if (this.scriptStep == 4)
											{
												prepareDialog(1);
												startDialog(1, 27, 0);
											} else
											{
												if (this.scriptStep == 5)
												{
													prepareDialog(1);
													startDialog(3, 7, 0);
												} else
												{
													this.battleMode = 0;
													this.currentState = -1;
													this.changeScreen(48);
												}
											}
										}
									}
								}
							}
						} else if (this.scriptStep == 0)
						{
							prepareDialog(1);
							startDialog(1, 28, 0);
						} else {
							if (this.scriptStep == 1)
							{
								prepareDialog(2);
								startDialog(3, 8, 0);
							} else {
								if (this.scriptStep == 2)
								{
									prepareDialog(2);
									startDialog(1, 29, 0);
								} else
								{
									this.battleMode = 0;
									this.currentState = -1;
									this.changeScreen(48);
								}
							}
						}
					} else if (this.player != null) {
						checkSpecialTriggers();
						checkEvents();
					}
					updateEffects();
					// Every visible sprite also triggers scanNearby on the player, so the player
					// is updated once per visible sprite per frame. Sprite id 0 is excluded from
					// scanNearbyNonZero.
					for (int j = 0; j < this.spriteCount; j += 1) {
						if (this.sprites[j].visible) {
							if (this.actionPending) {
								endAttack(this.sprites[j]);
							}
							if (this.npcWalking) {
								if (this.walkerKind == this.sprites[j].kind) {
									walkSprite(this.sprites[j]);
								}
							}
							scanNearby(this.player);
							if (this.sprites[j].kind != 0) {
								scanNearbyNonZero(this.sprites[j]);
							}
							this.sprites[j].update();
						}
					}
					finishMove();
					refreshConfirm();
					return;
				}catch (Exception e) {
					e.printStackTrace();
					return;
				}
			case 17:
				updateOptionBar();
				return;
			case 27: 
				updateMessageLines();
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
	private void showChoices(int style)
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


	/**
	 * Called before a scripted dialog or sprite action with the speaker or sprite id. Nothing in
	 * the game reads anything it could set up, so there is nothing to prepare.
	 */
	private void prepareDialog(int id)
	{
	}

	/**
	 * Script event 4: sprite id walks one tile in direction dir (0 up, 1 down, 2 left, 3 right).
	 * It uses the walk of event 7 without first putting the camera on the sprite; walkSprite moves it
	 * and moves the script on when the tile is done.
	 */
	private void moveNpc(int id, int dir)
	{
		if (!this.npcWalking) {
			for (int index = 0; index < this.spriteCount; index += 1) {
				if (this.sprites[index].kind == id) {
					this.walkStartX = this.sprites[index].posX;
					this.walkStartY = this.sprites[index].posY;
				}
			}
			this.walkDirection = dir;
			this.walkerKind = id;
			this.walkTiles = 1;
			inputBlocked = true;
			this.npcWalking = true;
		}
	}

	// Draws one frame of the scene effect with the given id and advances it.
	private void drawSceneEffect(Graphics graphics, int effectId) {
		ResourceLoader.resetClip(graphics);
		// Each case draws one frame per call; finished effects clear animRunning and, only while
		// scriptRunning, bump scriptStep and reset effectFrame so the next scripted step can start.
		switch (effectId) {
		case 0:
			return;
		case 1:
			// Alternating -5/+5 shakes the camera; after an even number of frames scrollX is back
			// where it started, e.g. 12 frames leave it unchanged.
			if (effectFrame % 2 == 0) {
				scrollX -= 5;
			} else {
				scrollX += 5;
			}

			effectFrame++;
			// Frames 0..11 run, so the shake or flash lasts 12 calls before it ends.
			if (effectFrame > 11) {
				animRunning = false;
				if (scriptRunning) {
					scriptStep++;
					effectFrame = 0;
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
			if (effectFrame % 2 == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			effectFrame++;
			if (effectFrame > 11) {
				animRunning = false;
				if (scriptRunning) {
					scriptStep++;
					effectFrame = 0;
					return;
				}
			}
			break;
		case 4:
			// The petal sheet and its 30 actors are built once and kept until resetEffects clears
			// them; this case never ends on its own.
			if (petalSheet == null) {
				petalSheet = new Layer("/ui/taohua.sprite", "/ui/taohua.png");
				petals = new Actor[30];
				for (int i = 0; i < 30; i++) {
					int startX = Math.abs(ResourceLoader.randInt(0, 240));
					petals[i] = new Actor(petalSheet, 0, startX, 0);
					petals[i].setAction(Math.abs(ResourceLoader.randInt(0, 3)));
					petals[i].speedX = ResourceLoader.randInt(-5, 5);
					petals[i].speedY = 0;
				}
				// Only one petal starts falling; the others begin with speedY 0 and gain speed
				// when the petal before them rerolls.
				petals[0].speedY = Math.abs(ResourceLoader.randInt(1, 5));
			}
			for (int i = 0; i < 30; i++)
				petals[i].draw(graphics, scrollX, scrollY);
			for (int i = 0; i < 30; i++) {
				petals[i].posX += petals[i].speedX;
				petals[i].posY += petals[i].speedY;
				// tick is rerolled every frame, so the speedX change below fires only when
				// randInt returns a value above 15.
				petals[i].tick = Math.abs(ResourceLoader.randInt(0, 16));
				if (petals[i].tick > 15) {
					petals[i].speedX = ResourceLoader.randInt(-5, 5);
					petals[i].tick = 0;
					// Rerolling hands a fall speed to the next petal, wrapping from 29 back to 0,
					// so falling spreads along the array.
					if (i < 29)
						petals[i + 1].speedY = Math.abs(ResourceLoader.randInt(1, 5));
					else if (i == 29)
						petals[0].speedY = Math.abs(ResourceLoader.randInt(1, 5));
				}
				// Petals that fall below the screen restart at the top.
				if (petals[i].posY > 320) {
					petals[i].posY = 0;
					petals[i].posX = Math.abs(ResourceLoader.randInt(0, 240));
					petals[i].speedX = ResourceLoader.randInt(-5, 5);
					petals[i].tick = 0;
				}
				petals[i].update();
			}
			return;
		case 5:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			if (effectFrame % 2 == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			effectFrame++;
			if (effectFrame > 11) {
				animRunning = false;
				if (scriptRunning) {
					scriptStep++;
					effectFrame = 0;
					return;
				}
			}
			break;
		case 6:
			// These eight values are passed to WipeEffect.draw in order; the wipe ends when draw
			// returns false.
			int[] arr = { 6, 0, 0, 240, 320, 0, 2, 10 };
			if (!WipeEffect.draw(graphics, true, false, arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7])) {
				animRunning = false;
				if (scriptRunning) {
					scriptStep++;
					effectFrame = 0;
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
			actorSprite.draw(graphics, scrollX, scrollY);
			actorSprite.update();
			if (actorSprite.animation.finished) {
				animRunning = false;
				if (scriptRunning) {
					scriptStep++;
					effectFrame = 0;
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
			if (!WipeEffect.draw(graphics, true, true, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7])) {
				animRunning = false;
				if (scriptRunning) {
					scriptStep++;
					effectFrame = 0;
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
			
			// inputBlocked is cleared every frame and set only on the frame the skip key is taken
			// while scriptRunning.
			inputBlocked = false;
			// Keys are cleared even when not scriptRunning, so a skip press is swallowed rather than
			// kept for later.
			if (rightSoftKey) {
				clearKeys();
				if (scriptRunning) {
					// Clearing cgImage makes the next CG case load its own picture instead of
					// reusing this one.
					cgImage = null;

					animRunning = false;
					inputBlocked = true;
					scriptStep++;
					effectFrame = 0;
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
			actorSprite.draw(graphics, scrollX, scrollY);
			actorSprite.update();
			if (actorSprite.animation.finished) {
				animRunning = false;
				if (scriptRunning) {
					scriptStep++;
					effectFrame = 0;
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
			actorSprite.draw(graphics, scrollX, scrollY);
			actorSprite.update();
			if (actorSprite.animation.finished) {
				animRunning = false;
				if (scriptRunning) {
					scriptStep++;
					effectFrame = 0;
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
			
			inputBlocked = false;
			if (rightSoftKey) {
				clearKeys();
				if (scriptRunning) {
					cgImage = null;

					animRunning = false;
					inputBlocked = true;
					scriptStep++;
					effectFrame = 0;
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
			
			inputBlocked = false;
			if (rightSoftKey) {
				clearKeys();
				if (scriptRunning) {
					cgImage = null;

					animRunning = false;
					inputBlocked = true;
					scriptStep++;
					// Unlike cases 9 and 12 this case does not return after advancing, but break
					// leads straight to the method end, so the result is the same.
					effectFrame = 0;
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
		petals = null;
		petalSheet = null;
		effectFrame = 0;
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
			graphics.drawString(creditLines[i], 5, 260 + i * 22 - creditsScroll, 0);

		ResourceLoader.resetClip(graphics);
		graphics.setColor(16711680);
		
		// Blinking hint
		if (frameCounter / 4 % 2 == 0)
			graphics.drawString("按下键加速", 120, 298, 17);
	}

	private void updateCredits() {
		creditsScroll++;
		// The roll ends once every line has passed plus 100 pixels; with 10 lines that is after
		// 320 updates.
		if (creditsScroll > creditLines.length * 22 + 100) {
			creditsScroll = 0;

			clearKeys();
			// Target 6 leaves the script and returns to screen 2 with scriptStep reset; any
			// other target moves to the next script step in state 11.
			switch (cutsceneTarget) {
			case 0:
				resetEffects();
				scriptStep++;
				setState(11);
				break;

			case 6:
				resetEffects();
				scriptRunning = false;
				inputBlocked = false;
				scriptStep = 0;
				changeScreen(2);
				break;

			default:
				resetEffects();
				scriptStep++;
				setState(11);

			}
		}
		// Holding this key adds two more pixels, so the roll runs three times as fast.
		if (downKey)
			creditsScroll += 2;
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
		// upKey moves the cursor up and downKey moves it down; both clamp to the list instead of
		// wrapping.
		if (upKey) {
			clearKeys();
			cursor--;
			if (cursor < 0)
				cursor = 0;
		}
		if (downKey) {
			clearKeys();
			cursor++;
			if (cursor > choices.length - 1)
				cursor = choices.length - 1;
		}
		// Either confirm key applies the choice for this menuType; a cursor past 1 grants nothing
		// but still counts as handled.
		if (fireKey || leftSoftKey) {
			clearKeys();
			switch (menuType) {
			case 0:
				if (cursor == 0) {
					roleManager.bonusCritical++;
					showDialog("暴击+1");
				} else if (cursor == 1) {
					roleManager.bonusArmor += 2;
					showDialog("防御＋2");
				}
				handled = 1;
				break;

			case 1:
				if (cursor == 0) {
					roleManager.bonusMaxMp += 20;
					showDialog("真气+20");
				} else if (cursor == 1) {
					roleManager.bonusMaxHp += 20;
					showDialog("生命+20");
				}
				handled = 1;
				break;

			case 3:
				if (cursor == 0) {
					roleManager.inventory.addEquipStack(26, 0, 1);
					showDialog("得到木剑");
				} else if (cursor == 1) {
					roleManager.inventory.addEquipStack(0, 0, 1);
					showDialog("得到布衣");
				}
				handled = 1;
				break;

			case 4:
				if (cursor == 0) {
					roleManager.inventory.addEquipStack(18, 0, 1);
					showDialog("得到翡翠项链");
				} else if (cursor == 1) {
					roleManager.inventory.addEquipStack(9, 0, 1);
					showDialog("得到草鞋");
				}
				handled = 1;
				break;

			case 6:
				if (cursor == 0) {
					prepareDialog(1);
					startDialog(1, 40, 0);
				} else if (cursor == 1) {
					prepareDialog(1);
					startDialog(1, 41, 0);
				}
				handled = 1;
				break;

			case 7:
				if (cursor == 0) {
					scriptRunning = false;
					inputBlocked = false;
					battleMode = 13;
					returnToMap = false;
					battleStarting = true;
					scriptedBattle = true;
					// battleMode was just set to 13, so this always leaves mustLose false.
					if (battleMode == 1)
						mustLose = true;
					else
						mustLose = false;
					scriptStep = 0;
					// Menu type 7 with cursor 1, and any menu type without a case, fall through to
					// the next script step.
					handled = 1;
				}
				break;
			}
			if (handled == 0) {
				choices = null;
				scriptStep++;
				setState(11);
				return;
			}
		}
	}

	private void storePlayerState() {
		// Saves the leader sprite's position and facing so the map can be restored in the same
		// place.
		RoleManager.startPosition[0] = sprites[0].posX;
		RoleManager.startPosition[1] = sprites[0].posY;
		RoleManager.startPosition[2] = sprites[0].direction;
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
			g1.drawImage(frameTiles[1], origin + i * 16, 0, 0);
			ResourceLoader.drawTransformedImage(g1, frameTiles[1], (byte) 1, origin + i * 16, boxHeight - 3);
		}
		for (int i = 0; i < 20; i++) {
			g1.drawImage(frameTiles[2], 0, origin + (i << 4), 20);
			ResourceLoader.drawTransformedImage(g1, frameTiles[2], (byte) 2, boxWidth - 3, origin + (i << 4));
		}
		// Border corners
		g1.drawImage(frameTiles[0], 0, 0, 0);
		ResourceLoader.drawTransformedImage(g1, frameTiles[0], (byte) 2, boxWidth - 16, 0);
		ResourceLoader.drawTransformedImage(g1, frameTiles[0], (byte) 1, 0, boxHeight - 16);
		ResourceLoader.drawTransformedImage(g1, frameTiles[0], (byte) 3, boxWidth - 16, boxHeight - 16);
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


    // sends the purchase message for the current item and updates its counters
    private void handleSmsStage()
    {
        // Every branch below has the same shape. Only the reward applied when prices reaches
        // heroLevels differs, so a new item needs a matching promptMessages, prices and heroLevels
        // entry at its index.
        if(boxState == 0 && !PayPanel.sent)
        {
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            // A failed send leaves prices untouched, so the item gets no credit. updateStage then
            // treats boxType 2 like a finished box and leaves on the next confirm.
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
		prices[boxState]++;
		// With heroLevels[0] = 3, the third successful send brings prices[0] to 3 and switches the
		// box to boxType 1, the already-bought state.
		if (prices[boxState] >= heroLevels[boxState]) {
            boxType = 1;
		}
            lines = null;
            // The shown count is read after the increment, so it includes this send. The text is
            // wrapped to a width of 210 and handed to saveSmsRecord before the messenger is closed.
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 1 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
		prices[boxState]++;
		if (prices[boxState] >= heroLevels[boxState]) {
            boxType = 1;
		}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 2 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    // The item at index 2 sets bonusLevel to 2 and the item at index 4 sets it to
                    // 4. Whichever unlocks last decides the value.
                    bonusLevel = 2;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 3 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    bonusStage = 2;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 4 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    bonusLevel = 4;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 5 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                // This item can be bought again. Its counter goes back to 0 after each grant, so
                // every full round of purchases adds another 5000 gold and 10
                // crystals.
                roleManager.gold += 5000;
                roleManager.crystals += 10;
                // The reset runs before the text is built, so after an unlock the confirmation
                // shows 0 rather than the threshold.
                prices[boxState] = 0;
                boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 6 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 7 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 8 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 9 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 10 && !PayPanel.sent)
	{
	messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
			// Items 10 and 11 also reset their counter. The flag they set stays true, and a later
			// round only sets it again.
			prices[boxState] = 0;
			debugMode = true;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
    if(boxState == 11 && !PayPanel.sent)
	{
		  messenger = PayPanel.getInstance();
		  messenger.setTarget(serviceCode, portNumber);
		  messenger.send();
            if (PayPanel.sent == false) {
                boxType = 2;
            }
		if (PayPanel.sent) {
			prices[boxState]++;
			if (prices[boxState] >= heroLevels[boxState]) {
			prices[boxState] = 0;
			isTrial = true;
                    boxType = 1;
			}
            lines = null;
            lines = ResourceLoader.wrapText(confirmText + promptMessages[boxState] + prices[boxState] + "条。\n客服电话：010-55501234", 210);
            saveSmsRecord();
            messenger.close();
	  }
	}
}

    // handles the confirm / back keys on the purchase box of the current item
    private void updateStage()
    {
        if(boxState == 0)
	{
		// Marks an item that has already reached its threshold as bought before any key is
		// handled. Confirm then leaves the box instead of sending again.
		if(prices[boxState] >= heroLevels[boxState]) {
            boxType = 1;
		}
            if(leftSoftKey || fireKey){
                clearKeys();
		// The boxType checks run in order, with boxType 0 last. If handleSmsStage changes boxType
		// during this press, the leave-the-box branches do not run until the next confirm.
		if(boxType == 2){
                    clearKeys();
			scriptStep++;
                    setState(11);
		}
		if(boxType == 1){
			scriptStep++;
                    setState(11);
		}
		if(boxType == 0){
	// Sends again only while the item is still below its threshold.
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                // Back only leaves while nothing has been sent. After a send succeeds or fails,
                // only confirm moves on.
                if (boxType == 0) {
                        scriptStep++;
                        setState(11);
                }
            }
	}

    if(boxState == 1)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		// Unlike state 0, states 1, 10 and 11 move to state 11 without raising scriptStep.
		if(leftSoftKey || fireKey){
                clearKeys();
                if (boxType == 2) {
                    setState(11);
                }
                if (boxType == 1) {
                    setState(11);
                }
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(11);
                }
            }
	}
		
    if(boxState == 2)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(leftSoftKey || fireKey){
                clearKeys();
                if (boxType == 2) {
                    // Items 2, 3, 4 and 6 all return to state 14 on every exit path.
                    setState(14);
                }
                if (boxType == 1) {
                    setState(14);
                }
		if(boxType ==0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(14);
                }
            }
	}
		
    if(boxState == 3)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(leftSoftKey || fireKey){
                clearKeys();
                if (boxType == 2) {
                    setState(14);
                }
                if (boxType == 1) {
                    setState(14);
                }
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(14);
                }
            }
	}
		
    if(boxState == 4)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(leftSoftKey || fireKey){
                clearKeys();
                if (boxType == 2) {
                    setState(14);
                }
                if (boxType == 1) {
                    setState(14);
                }
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(14);
                }
            }
	}
		
    if(boxState == 5)
	{
            // State 5 has no threshold check before the keys. Its counter goes back to 0 after
            // each unlock, so the box stays open for repeat purchases.
            if(leftSoftKey || fireKey){
                clearKeys();
                if (boxType == 2) {
                    // Goes back to the state held in count, not to a fixed state.
                    setState(count);
                }
                if (boxType == 1) {
                    setState(count);
                }
		if(boxType == 0){
            if (!(prices[boxState] >= heroLevels[boxState]))
                handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(count);
                }
            }
	}
		
    if(boxState == 6)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(leftSoftKey || fireKey){
                clearKeys();
                if (boxType == 2) {
                    setState(14);
                }
                if (boxType == 1) {
                    setState(14);
                }
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
                    setState(14);
                }
            }
	}
		
    if(boxState == 7)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(leftSoftKey || fireKey){
                clearKeys();
		if(boxType == 2){
			// A failed send and a back press both remove team member 3. Only a completed purchase
			// keeps that member.
			roleManager.removeTeamMember(3);
			scriptStep++;
                    setState(11);
		}
		if(boxType == 1){
			scriptStep++;
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
			roleManager.removeTeamMember(3);
			scriptStep++;
                        setState(11);
		}
		}
	}
		
    if(boxState == 8)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(leftSoftKey || fireKey){
                clearKeys();
		if(boxType == 2){
			// A failed send or a back press here resets scriptRunning, inputBlocked and scriptStep,
			// then switches to screen 2 instead of changing state.
			scriptRunning = false;
                inputBlocked = false;
			scriptStep = 0;
                    changeScreen(2);
		}
		if(boxType == 1){
			scriptStep++;
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
			scriptRunning = false;
                inputBlocked = false;
			scriptStep = 0;
                        changeScreen(2);
		}
		}
	}
		
    if(boxState == 9)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
    		if(leftSoftKey || fireKey){
                    clearKeys();
		if(boxType == 2){
			scriptStep++;
                    setState(11);
		}
		if(boxType == 1){
			// This runs on every confirm while the item counts as unlocked, so upgradeSkills(0) is
			// called again each time the box is confirmed.
			cutsceneDone = true;
			roleManager.upgradeSkills(0);
			scriptStep++;
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
				scriptStep++;
                        setState(11);
			}
		}
	}
		
    if(boxState == 10)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
		if(leftSoftKey || fireKey){
                clearKeys();
		if(boxType == 2){
                    setState(11);
		}
		if(boxType == 1){
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
			setState(11);
		}
		}
	}
		
    if(boxState == 11)
	{
            if(prices[boxState] >= heroLevels[boxState]) {
        boxType = 1;
            }
        		if(leftSoftKey || fireKey){
                    clearKeys();
		// For item 11, a failed send and a back press both switch to screen 2. Only an unlocked
		// item stays in state 11.
		if(boxType == 2){
                    changeScreen(2);
		}
		if(boxType == 1){
                    setState(11);
		}
		if(boxType == 0){
	if (!(prices[boxState] >= heroLevels[boxState]))
		handleSmsStage();
		}
	}
            if (rightSoftKey) {
                clearKeys();
                if (boxType == 0) {
			changeScreen(2);
		}
		}
	}
		
  }
}
