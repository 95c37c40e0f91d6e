import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Main game canvas: holds the game state and drives the game loop on its own thread.
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * These are the default panel size in pixels, 160 wide by 128 high.
	 */
	private int panelWidth = 160;
	private int panelHeight = 128;
	/**
	 * Static, so setting it stops repaints for every canvas instance, not just one.
	 */
	private static boolean suppressRepaint = false;
	private String[] menuItems = null;
	private String[] aboutLines = null;
	private int menuScrollOffset = 0;
	private int menuCursorOffset = 0;
	private int menuCount = 0;
	private int menuAnimationCounter = 0;
	/**
	 * Both arrays hold a single entry of 12. The animation therefore has one phase lasting 12
	 * ticks.
	 */
	private int[] frameDurations = { 12 };
	private int[] frameCounts = { 12 };
	private boolean mapEntered = false;
	private int animationCounter = 0;
	private int mapX = 0;
	private String[] eventLines = null;
	private int eventIndex = 0;
	private int regionDepth = 0;
	private boolean moveReady;
	private int offsetPixels;
	private int startPixels;
	private int endPixels;
	private int labelListCount;
	private int choiceCursor;
	private String[] choiceSets;
	private int choiceMenuIndex;
	/**
	 * -1 in both coordinates means no touch has been recorded yet.
	 */
	static int lastTouchX = -1;
	static int lastTouchY = -1;
	private int walkTimer;
	private static int sceneTimer = 0;
	private int walkStep;
	private iApp app;
	private Thread thread;
	static boolean pauseRequested = false;
	static boolean exitRequested = false;
	static boolean saveRequested = false;
	static boolean loadRequested = false;
	static boolean keyLocked = false;
	static boolean screenDirty = false;
	static boolean soundOn = false;
	private static boolean battleInitialized = false;
	private static boolean shopOpened = false;
	private static boolean storyShown = false;
	private static boolean hintShown = false;
	private static boolean mapLoaded = false;
	private static boolean teamLoaded = false;
	private static boolean effectsLoaded = false;
	private static boolean dialogLoaded = false;
	private int loadProgress;
	private static int loadStep;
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
	private Sprite player;
	private Sprite[] sprites;
	private SceneObject[] sceneObjects;
	public static Font font;
	private int textColor;
	private static Image[] headImages = null;
	private static Image[] portraitImages = null;
	private Image topImage;
	private static Image[] directionIcons = null;
	private Image verticalImage;
	private Image rightImage;
	private Image teamBorderImage;
	private Image teamBackgroundImage;
	private Image menuImage;
	private Image[] attackFrames;
	private Image closeImage;
	private Image navigationImage;
	private Image scrollImage;
	private Image menuBackgroundImage;
	private Image[] tileImages;
	private Animation currentAnimation;
	private static int animationTick = 0;
	private int scrollOffset;
	private int[][] pathGrid;
	private boolean fadeInActive;
	private int fadeInStep;
	private boolean fadeOutActive;
	private int fadeOutStep;
	private boolean flashActive;
	private int flashStep;
	private boolean shakeActive;
	private int shakeStep;
	private int partyCount;
	private int[] partyMembers;
	private String[] characterNames;
	private String speakerName;
	private String dialogText;
	private int dialogLine;
	private int dialogPage;
	private String[] dialogLines;
	private String promptText;
	private String[] optionLabels;
	private int optionIndex;
	private int direction;
	private boolean dialogOpen;
	private boolean optionOpen;
	private int cameraX;
	private int cameraY;
	private int cameraSpeed;
	private boolean cameraLocked;
	private int targetX;
	private int targetY;
	private int moveStepX;
	private int moveStepY;
	private int moveFrame;
	private int moveDelay;
	private boolean autoWalking;
	private boolean walkBlocked;
	private int[] walkKeyFrames;
	private String eventName;
	private Vector pendingEvents;
	private Vector activeEvents;
	private int lineHeight;
	private boolean scrollUp;
	private boolean scrollDown;
	private int listTop;
	private int listCursor;
	private int listSize;
	private int listSelection;
	private boolean listActive;
	private int effectX;
	private int effectY;
	private int effectFrame;
	private Image effectImage;
	private int effectTimer;
	private boolean effectPlaying;
	private Image backBuffer;
	private Image mapBuffer;
	private Graphics backGraphics;
	private Graphics mapGraphics;
	private int mapOffsetX;
	private int mapOffsetY;
	private int mapColumns;
	private int mapRows;
	private int tileCount;
	private byte[][][] groundLayers;
	private byte[][][] objectLayers;
	private int[][] tileAttributes;
	private int tileSize;
	private boolean mapReady;
	private int viewX;
	private int viewY;
	private int viewColumns;
	private int viewRows;
	private static Player musicPlayer;
	/**
	 * -1 means no track has been started. Real track numbers are 0 or higher.
	 */
	private static int currentTrack = -1;
	private VolumeControl volumeControl;
	private int volume;
	private static final int[] mapGroupStarts;
	private boolean soundEnabled;
	private boolean musicEnabled;
	private boolean vibrationEnabled;
	GameData gameData;
	private BattleScene battleScene;
	/**
	 * Static fields, so the pause and interrupt state is shared across the whole application
	 * rather than held per canvas.
	 */
	public static boolean paused;
	public static boolean interrupted;
	private boolean saving;
	private int saveSlot;
	private boolean loading;
	private boolean showHints;
	private boolean autoSave;
	public int frameCount;
	private boolean fastMode;
	public static boolean debugMode;
	private int battleTurn;
	private int[][] battleGrid;
	private StatusPanel statusPanel;
	public static int pendingMap;
	private ItemMenu itemMenu;
	private SkillMenu skillMenu;
	private Image[] skillIcons;
	private Image[] itemIcons;
	private Image cursorImage;
	private WorldMap worldMap;
	private int worldCursorX;
	private int worldCursorY;
	private boolean[][] visitedAreas;
	private boolean worldMapOpen;
	private boolean worldMapEnabled;
	private int flightTimer;
	private boolean flying;
	private int followerCount;
	private Sprite[] followers;
	private Animation followerAnimation;
	private Sprite companion;
	private Animation companionAnimation;
	private Image overlayImage;
	private boolean overlayVisible;
	private boolean overlayFading;
	private int overlayAlpha;
	private int[] rewardValues;
	private int rewardIndex;
	private int rewardTimer;
	private int rewardCount;
	private String[] rewardTexts;
	private boolean[] unlockedMaps;
	private int mapCursor;
	private static final String[] mapNames;
	private String[] mapMenuItems;
	private static int mapScroll;
	public static int currentMap;
	public int expRate;
	public int moneyRate;
	public static boolean purchaseDone;
	public static boolean purchasePending;
	public static boolean purchaseFailed;
	private PayPanel messenger;
	private String smsNumber;
	private String smsContent;
	private String confirmText;
	private static final String[] promptMessages;
	private static int[] prices;
	private static int[] heroLevels;

	static {
		// There are 13 slots in ascending order. Slot 0 is left at the int default of 0, so the
		// first group starts at map 0.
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
		mapGroupStarts = table;
		paused = false;
		interrupted = false;
		debugMode = false;
		pendingMap = 0;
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
		mapScroll = 0;
		currentMap = 0;
		purchaseDone = false;
		purchasePending = false;
		purchaseFailed = false;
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
		int[] frameSequence = new int[6];
		frameSequence[1] = 1;
		frameSequence[2] = 2;
		frameSequence[3] = 3;
		frameSequence[4] = 4;
		frameSequence[5] = 6;
		moveReady = false;
		offsetPixels = 0;
		startPixels = 0;
		endPixels = 0;
		labelListCount = 0;
		choiceSets = null;
		choiceMenuIndex = 0;
		// -1 marks the walk timer as idle until a walk begins.
		walkTimer = -1;
		walkStep = 0;
		// Stays null until the constructor assigns the argument further down.
		this.app = null;
		thread = null;
		player = null;
		sprites = new Sprite[100];
		sceneObjects = new SceneObject[100];
		// 16777215 is 0xFFFFFF, which is white in the 24-bit RGB form that Graphics.setColor
		// takes.
		textColor = 16777215;
		topImage = null;
		verticalImage = null;
		rightImage = null;
		teamBorderImage = null;
		teamBackgroundImage = null;
		menuImage = null;
		attackFrames = null;
		closeImage = null;
		navigationImage = null;
		scrollImage = null;
		menuBackgroundImage = null;
		tileImages = null;
		currentAnimation = null;
		scrollOffset = 0;
		pathGrid = null;
		fadeInActive = false;
		fadeInStep = 0;
		fadeOutActive = false;
		fadeOutStep = 0;
		flashActive = false;
		flashStep = 0;
		shakeActive = false;
		shakeStep = 0;
		partyCount = 0;
		partyMembers = null;
		characterNames = new String[] { "\u98ce\u6e05\u626c", "\u5218\u6587\u7115 ", "\u9648\u82e5\u96e8", "\u97e9\u96ea\u4f9d",
				"\u73a5\u5a77", "\u9648\u53f8\u5357", "\u6b8b\u5251", "\u76d7\u9996", "\u4e1c\u65b9\u592b\u4eba",
				"\u4e1c\u65b9\u51b3 ", "\u6bb5\u5b50\u7fbd", "\u770b\u95e8\u50e7", "\u8001\u8005 ",
				"\u9b54\u6559\u5f1f\u5b50", "\u6c14\u5b97\u5f1f\u5b50", "\u64ce\u5929 ", "\u4efb\u6211\u884c ",
				"\u5f11\u5929 ", "\u95ee\u5929", "\u65e0\u540d", "\u5411\u5929", "\u6cd5\u4e0d\u8bba",
				"\u5cb3\u4e0d\u7fa4", "\u5cb3\u6a0a", "\u66f9\u638c\u67dc", "\u6cd5\u4e0d\u4f26", "\u9ed1\u8863\u4eba",
				"\u5251\u5b97\u5f1f\u5b50", "\u97e9\u5cb3\u5cf0", "\u5927\u96d5", "", "", "", "", "\u795e\u79d8\u4eba",
				"\u5a74\u513f", "\u72ec\u5b64\u6c42\u8d25" };
		speakerName = null;
		dialogText = null;
		dialogLine = 0;
		dialogPage = 0;
		dialogLines = null;
		promptText = null;
		optionLabels = null;
		int[] slotX = { 40, 50, 30, 90, 80 };
		int[] slotY = { 145, 110, 180, 125, 165 };
		optionIndex = 0;
		direction = 0;
		dialogOpen = false;
		optionOpen = false;
		cameraX = 0;
		cameraY = 0;
		cameraSpeed = 0;
		cameraLocked = false;
		targetX = 0;
		targetY = 0;
		moveStepX = 0;
		moveStepY = 0;
		moveFrame = 0;
		moveDelay = 0;
		autoWalking = false;
		walkBlocked = false;
		// These three frame numbers lie within a 12-step walk cycle.
		walkKeyFrames = new int[] { 3, 7, 11 };
		int[] optionX = { 145, 155, 165, 135 };
		int[] optionY = { 145, 180, 215, 110 };
		eventName = null;
		pendingEvents = null;
		activeEvents = null;
		lineHeight = 12;
		scrollUp = false;
		scrollDown = false;
		listTop = 0;
		listCursor = 0;
		// -1 means nothing in the list is selected.
		listSelection = -1;
		effectX = 0;
		effectY = 0;
		effectFrame = 0;
		effectImage = null;
		effectTimer = 0;
		effectPlaying = false;
		backBuffer = null;
		mapBuffer = null;
		mapOffsetX = 0;
		mapOffsetY = 0;
		mapColumns = 0;
		mapRows = 0;
		tileCount = 0;
		// Tiles are 16 pixels square. For example, a 160-pixel-wide panel shows 10 whole columns.
		tileSize = 16;
		mapReady = false;
		volumeControl = null;
		// Volume uses the 0..100 scale of VolumeControl.setLevel, and starts at the maximum.
		volume = 100;
		soundEnabled = false;
		musicEnabled = false;
		vibrationEnabled = false;
		saving = false;
		saveSlot = 0;
		loading = false;
		showHints = true;
		autoSave = true;
		frameCount = 0;
		fastMode = false;
		battleTurn = 0;
		battleGrid = null;
		statusPanel = null;
		itemMenu = null;
		skillMenu = null;
		skillIcons = null;
		itemIcons = null;
		cursorImage = null;
		worldMap = null;
		worldCursorX = 0;
		worldCursorY = 0;
		visitedAreas = null;
		worldMapOpen = false;
		worldMapEnabled = true;
		flightTimer = 0;
		flying = false;
		followerCount = 0;
		followers = null;
		followerAnimation = null;
		companion = null;
		companionAnimation = null;
		overlayImage = null;
		overlayVisible = false;
		overlayFading = false;
		overlayAlpha = 0;
		rewardValues = new int[3];
		rewardIndex = 0;
		rewardTimer = 0;
		rewardCount = 0;
		rewardTexts = null;
		mapCursor = 0;
		mapMenuItems = null;
		// A rate of 1 means normal experience and money gains. Larger values multiply the amount
		// gained.
		expRate = 1;
		moneyRate = 1;
		messenger = null;
		smsNumber = "106610985";
		smsContent = "YOUR_SERVICE_CODE";
		confirmText = "\u60a8\u5c06\u4f7f\u7528\u7531\u5317\u7eac\u901a\u4fe1\u63d0\u4f9b\u7684\u52a9\u7406\u4e1a\u52a1\uff0c\u9700\u652f\u4ed82\u5143\uff0c\u5171\u9700\u53d1\u90011\u6761\u4f9b\u8d39\u77ed\u4fe1\u3002\u8bf7\u70b9\u51fb\u786e\u5b9a\u53d1\u9001\u7b2c1\u6761\u3002";
		((Canvas) this).setFullScreenMode(true);
		// The field is cleared with the other defaults above and only assigned here. Anything
		// between those two points sees a null app.
		this.app = app;
		// The arguments 0, 0, 8 are Font.FACE_SYSTEM, Font.STYLE_PLAIN and Font.SIZE_SMALL. The
		// result is stored in a static field, so the most recently constructed canvas decides the
		// font for all of them.
		font = Font.getFont(0, 0, 8);
		// Both team frame images are loaded here, before changeScreen(0). This way the first
		// screen can draw them.
		teamBorderImage = ResourceLoader.loadImage("/ui/team2/k6.png");
		teamBackgroundImage = ResourceLoader.loadImage("/ui/team2/k7.png");
		moveReady = false;
		direction = 1;
		// Sets up the initial screen before the loop thread starts, so the first frame already has
		// a screen to draw.
		changeScreen(0);
		// The loop thread starts here, inside the constructor, so run() can already be executing
		// while the lines below still assign fields. Anything run() reads must be set above this
		// point.
		thread = new Thread(this);
		thread.start();
		// only the first map starts unlocked
		unlockedMaps = new boolean[46];
		// Only index 0 is set to true. A fresh canvas therefore offers just the first map until
		// other entries are flipped.
		for (int i = 0; i < unlockedMaps.length; i++) {
			if (i == 0) {
				unlockedMaps[i] = true;
			} else {
				unlockedMaps[i] = false;
			}
		}
	}

	/**
	 * Drops references to loaded images so the garbage collector can reclaim them. Several of
	 * these fields are static, so nulling them affects every instance. clearImageList runs first,
	 * so the name-keyed cache is emptied before the individual fields.
	 */
	private void releaseImages() {
		// Empties the shared name-to-image cache before the individual image fields are cleared.
		clearImageList();
		portraitImages = null;
		backBuffer = null;
		mapBuffer = null;
		closeImage = null;
		navigationImage = null;
		scrollImage = null;
		overlayImage = null;
		menuImage = null;
		attackFrames = null;
		directionIcons = null;
		headImages = null;
		menuBackgroundImage = null;
	}
}
