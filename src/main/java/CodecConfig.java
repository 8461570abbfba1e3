/*
 * A Canvas subclass that keeps the program's shared state in static fields: frame timing, key and
 * text input, three sound channels, cinematic and script tables, camera, text layout, resource-pack
 * and record-store fields. A static block sets their starting values once, when the class is first
 * loaded. requestState and setLoadMode set the next-step fields that other code reads later.
 * loadObjects and loadScript walk the same packed record format. loadObjects fills the enemyStats
 * and weaponStats tables or registers Actor2 objects. loadScript passes every record to
 * Actor2.create, between Actor2.resetScript and Actor2.finishScript.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Command;

/**
 * Nearly every field is static, so all instances and all callers share one copy. The static
 * instance field can hold a reference to one CodecConfig for code that needs the Canvas itself.
 */
public final class CodecConfig extends Canvas implements Runnable {
    private static int previousScreen;
    public static int screenState;
    /**
     * Written together with screenRequested by requestState. Each call overwrites the previous requested screen,
     * so if two requests arrive before anything reads this field, only the later one is kept.
     */
    private static int requestedScreen;
    private static boolean screenRequested;
    private static boolean enterPending;
    static int frameCount;
    private static int elapsedTotal;
    static boolean requestGC;
    /**
     * loadMode, stepIndex and stepTotal are reset as a group by setLoadMode. The mode
     * selects the step count.
     */
    private static int loadMode;
    private static int stepIndex;
    private static int stepTotal;
    public static int nextLoadMode;
    public static int afterLoadScreen;
    private static boolean active;
    public static boolean loadDone;
    private static boolean renderEnabled;
    public static boolean loading;
    private static String stepLabel;
    private static int targetY;
    private static int bottomMessageId;
    private static int[] eventFlags;
    private static int[] keyMap;
    private static int[] pixelBuffer;
    static int queuedSound;
    private static int queuedSoundClass;
    static boolean queuedLoop;
    private static int queuedDelay;
    /**
     * channelSound, channelPriority, channelStartTime and channelBusy are parallel arrays of two
     * slots each, allocated in the static block. Index 0 or 1 picks a channel, and all four arrays
     * must be read with the same index.
     */
    private static int[] channelSound;
    private static int[] channelPriority;
    private static long[] channelStartTime;
    private static boolean[] channelBusy;
    static int[] soundModeLabels;
    static int soundMode;
    /**
     * Holds 45 small values, between 1 and 5, set in the static block.
     */
    private static int[] soundPriorities;
    private static int cineTrackCount;
    private static short[] cineTrackIds;
    private static byte[] cineTrackLengths;
    private static byte[] cinematicFlags;
    private static int cinematicCount;
    private static short[] trackOffsets;
    private static byte[] scriptData;
    private static boolean[] cineVisible;
    private static int[] entryParent;
    private static byte[] cineData;
    private static byte[] bitmapData;
    private static int[] entryLinks;
    private static int[] entryEndOffsets;
    private static int[] cineStarts;
    private static int[] entryCounters;
    private static int[] counters;
    private static Actor2[] sprites;
    private static Actor2[] backSprites;
    private static int activeCount;
    private static int activeStart;
    private static boolean canSkip;
    private static int cineSlot;
    static Actor2 activeSprite;
    static Actor2 pendingSprite;
    static int animTick;
    static int cameraOffsetY;
    private static int currentDialog;
    private static int dialogCategory;
    private static int dialogDuration;
    private static int dialogTimer;
    private static int dialogPose;
    static int anchorSum;
    static int anchorCount;
    static int frameTick;
    private static int textCenterX;
    private static String focusName;
    public static Actor2 focusActor;
    private static int focusMaxHealth;
    static int listIndex;
    static int lastScrollX;
    static int lastScrollY;
    static boolean paused;
    static int tileOffset;
    static int waitCount;
    private static int lastTileX;
    static int spawnTimer;
    static int lastAmount;
    private static int[] rowsA;
    private static int[] rowsB;
    private static int[] rowsC;
    private static int[] shadeColors;
    private static int[] overlayColors;
    private static boolean overlayVisible;
    private static int loopIndex;
    private static int initPhase;
    private static int holdTimer;
    private static int[][] tileCache;
    public static boolean allLevelsOpen;
    /**
     * Each cheatCode array has its own cheatIndex counter. The static block sets every counter to
     * 0 and fixes each array's contents, which range from four to six entries.
     */
    private static int cheatIndexA;
    private static int[] cheatCodeA;
    public static boolean hasTarget;
    private static int cheatIndexB;
    private static int[] cheatCodeB;
    private static int cheatIndexC;
    private static int[] cheatCodeC;
    private static int cheatIndexD;
    private static int[] cheatCodeD;
    private static int cheatIndexE;
    private static int[] cheatCodeE;
    private static int cheatIndexF;
    private static int[] cheatCodeF;
    private static int debugLevel;
    private static int cheatIndexG;
    private static int[] cheatCodeG;
    private static boolean freeCamera;
    private static int cheatIndexH;
    private static int[] cheatCodeH;
    private static boolean debugOverlay;
    private static int cheatIndexI;
    private static int[] cheatCodeI;
    private static int cheatIndexJ;
    private static int[] cheatCodeJ;
    private static boolean cheatToggleF;
    static int maxScore;
    static int altMaxScore;
    static int currentScore;
    static int shownScore;
    static int scorePerStar;
    static int rank;
    static int starProgress;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsTimestamp;
    private static int dimTimer;
    private static int alertCode;
    private static int flickerTimer;
    private static int flickerTimeLeft;
    private static boolean flickerOn;
    private static int cameraMode;
    public static boolean menuShown;
    private static boolean bannerShown;
    private static boolean introSeen;
    public static byte hudScale;
    private static boolean layoutDirty;
    public static boolean inputLocked;
    private static int blinkTimer;
    private static int blinkPhase;
    private static boolean soundReady;
    private static boolean scrollHeld;
    public static boolean blinkPending;
    public static int selectedItem;
    private static boolean musicReady;
    private static boolean vibrationOn;
    private static int vibrateTimer;
    public static boolean gamePaused;
    public static boolean pauseToggle;
    private static int spriteCount;
    private static int[] spriteOffsets;
    private static Image[] images;
    public static TileLayer[] layers;
    private static TileLayer baseTileset;
    private static TileLayer backTileset;
    private static TileLayer overlayTileset;
    private static SoundEngine audioPlayer;
    private static SoundEngine menuLayer;
    public static SoundEngine hudLayer;
    private static SoundEngine fxLayer;
    private static SoundEngine glowLayer;
    public static SoundEngine heroLayer;
    private static SoundEngine spawnLayer;
    public static SoundEngine sceneLayer;
    public static SoundEngine keyLayer;
    public static SoundEngine doorLayer;
    public static SoundEngine bombLayer;
    public static SoundEngine labelLayer;
    public static SoundEngine overlayLayer;
    public static SoundEngine centerLayer;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibraOn;
    public static boolean showFps;
    public static boolean cheatsOn;
    private static int bestScoreA;
    private static int bestScoreB;
    private static int score;
    public static int livesLeft;
    private static int powerLevel;
    public static int coinsTotal;
    private static int cursor;
    private static Actor2[] actors;
    private static boolean dirtyBg;
    public static String versionText;
    public static int overlayAlpha;
    private static int savedPoints;
    private static int savedLevel;
    public static int levelIndex;
    public static int worldIndex;
    public static int stageIndex;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointLevel;
    private static int savedPower;
    private static int savedCoins;
    private static int progressC;
    private static int progressD;
    public static int pointsLeft;
    public static int playerHealth;
    public static int level8Unlocked;
    public static int level10Unlocked;
    public static int level11Unlocked;
    public static int collectedCount;
    public static int collectableTotal;
    public static int bonusLeft;
    public static int statHits;
    public static Actor2 targetSprite;
    public static Actor2 lockedSprite;
    public static Actor2 heldSprite;
    public static int pendingEffect;
    public static int averageFrameMs;
    /**
     * A five-slot array, zero-filled in the static block, with frameTimeIndex as its companion
     * position.
     */
    private static int[] frameTimes;
    private static int frameTimeIndex;
    private static int[] effectIds;
    private static boolean tileDirty;
    /**
     * Has twelve entries, the same count as backgroundResources, backTilesetIds and baseTilesetIds. An
     * index valid in one of these arrays is valid in all four.
     */
    private static String[] levelResources;
    private static String[] titleResources;
    private static int[] titleIds;
    static Image backdropImage;
    private static Graphics backdropGraphics;
    static int backdropX;
    static int backdropY;
    static int backdropWidth;
    private static int backdropHeight;
    /**
     * levelHasBackLayer and levelHasOverlay both hold 19 entries. levelHasOverlay starts with every
     * entry false, and levelHasBackLayer is assigned once, so its array reference is never replaced.
     */
    public static boolean[] levelHasBackLayer;
    private static boolean[] levelHasOverlay;
    private static int[] backTilesetIds;
    private static String[] backgroundResources;
    private static int[] baseTilesetIds;
    private static int lastSoundId;
    public static int pageCount;
    static int[][] enemyStats;
    static short[][] weaponStats;
    static boolean paletteDirty;
    static int cameraTargetX;
    static int cameraTick;
    private static boolean cameraLocked;
    private static int frameAccum;
    public static int gameState;
    public static int previousState;
    private static boolean stateChanged;
    public static boolean inTransition;
    public static int levelNumber;
    public static int targetDifficulty;
    private static boolean bossMode;
    public static Actor2 player;
    public static Actor2 playerSprite;
    public static int statusIndex;
    public static Actor2 ghostActor;
    public static Actor2 bossActor;
    public static Actor2 shadowActor;
    public static int bonusCount;
    public static int bonusTotal;
    public static byte[] saveData;
    private static boolean saveDirty;
    private static boolean loadPending;
    private static int scrollTarget;
    private static int scrollStep;
    private static SoundEngine bgLayer;
    public static int textLen;
    public static int textLines;
    public static String statusText;
    private static short[] lineBreaks;
    public static short[] textLayout;
    public static int topLine;
    public static int textWidth;
    public static int scrollTextState;
    public static boolean textDone;
    public static int textX;
    public static int textY;
    private static int textAreaWidth;
    public static int textPadding;
    public static int scrollTextY;
    private static int scrollLimit;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    public static int scrollTextSpeed;
    static int effectTime;
    static int effectBase;
    static short phraseEnd;
    private static int effectKind;
    private static int effectDuration;
    private static int effectTicks;
    private static int effectTarget;
    private static int[] effectPoints;
    static int scriptCount;
    private static int shakeRange;
    private static int shakeFrames;
    public static SoundEngine dialogLayer;
    public static int dialogLine;
    public static boolean dialogWaiting;
    public static boolean dialogSkipped;
    public static SoundEngine portraitLayer;
    private static int turnCount;
    private static int fadeDelay;
    private static Actor2 speaker;
    private static int camOffset;
    private static int camPulse;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int[] itemTable;
    static Player menu;
    private int screenDelay;
    private static int[][] clipStack;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    private static Graphics overlayGraphics = null;
    static boolean painting;
    static int frameTime;
    private static long lastFrameTime;
    static boolean suspended;
    /**
     * The 240 by 320 size is assigned by these field initializers. They appear above the static
     * block, so they run before it, and the block's textCenterX calculation already sees 240.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static Display display;
    private static boolean displaySet;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private long nextFrameTime;
    static int runState = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean doubleBuffered = true;
    static int tickCount;
    private static long startTime;
    private static int loadStep;
    static int loadProgress;
    static CodecConfig instance;
    private static byte[] keyDown;
    private static byte[] keyCounters;
    /**
     * Starts at -9999, far outside a 240-pixel-wide screen, so this value cannot match any real
     * on-screen pointer position.
     */
    private static int lastPointerX = -9999;
    private static int lastPointerY;
    private static Hashtable keyBindings;
    private static Hashtable keyDefaults;
    public static int fontHeight = 24;
    /**
     * The angle fields divide a full turn into 256 steps. A quarter is 256 / 4 = 64, a half is 128
     * and three quarters is 192. angleSteps is final, while the others are
     * ordinary statics that are only set here.
     */
    static final int angleSteps;
    private static Random random;
    private static int[] sinTable;
    private static int[] atanTable;
    private static int angleRange;
    static int angleQuarter;
    private static int angleHalf;
    private static int angleThreeQuarters;
    private static int angleFull;
    private static int piScaled;
    private static final int degreeScale;
    private static String resourceName;
    private static InputStream inputStream;
    private static int streamPosition;
    private static byte[] packBuffer;
    private static int packOffset;
    private static int packSize;
    private static short entryCount;
    private static int[] entryOffsets;
    private static short entryIndex;
    private static short[] entrySizes;
    private static int entryLength;
    static int loadedBytes;
    private static boolean packOpen;
    private static byte[] decodeBuffer;
    private static byte[][] chunks;
    private static byte[] chunk;
    private static int chunkIndex;
    private static long rangeCode;
    private static long rangeRange;
    private static byte[] inputBuffer;
    private static int inputPosition;
    private static short[] probs;
    private static long outPosition;
    private static int dictPosition;
    private static int dictSize;
    private static String encoding;
    private static byte[] recordBuffer;
    private static int[] recordIds;
    private static String[] recordNames;
    private static RecordStore recordStore = null;
    private static int recordCount;
    private static int[] settings;
    private static boolean firstRun;
    static final boolean soundSupported;
    private static boolean saveLoaded;
    static int loadCounter;
    static int[][] collisionMap;
    static boolean mapLoaded;
    static int mapRows;
    static int mapCols;
    private static Image snapshotImage;
    private static Graphics snapshotGraphics;
    static Image bufferSnapshot;
    private static int snapshotX;
    private static int snapshotY;
    private static int snapshotWidth;
    private static int snapshotHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;

    static {
        // Java runs static field initializers and this block in textual order, once per class
        // load. Any field read in here must therefore be declared above this block or assigned
        // earlier within it.
        angleSteps = 256;
        angleRange = 256;
        angleQuarter = 64;
        angleHalf = 128;
        angleThreeQuarters = 192;
        angleFull = 256;
        piScaled = 804;
        degreeScale = 182;
        dictPosition = 0;
        encoding = "UTF-8";
        firstRun = true;
        soundSupported = true;
        saveLoaded = false;
        loadCounter = 0;
        collisionMap = null;
        snapshotImage = null;
        snapshotGraphics = null;
        bufferSnapshot = null;
        snapshotX = 0;
        snapshotY = 0;
        requestGC = false;
        stepLabel = "";
        targetY = -1;
        bottomMessageId = -1;
        // Eleven flag slots, all starting at zero.
        eventFlags = new int[11];
        int[] menuKeys = {45, 35, 39, 46, 44};
        int[] sideKeys = {37, 38};
        int[] pairIds = {1, 2};
        int[] sideKeysAlt = {37, 38};
        keyMap = new int[]{0};
        queuedSound = -1;
        channelSound = new int[3];
        channelPriority = new int[3];
        channelStartTime = new long[3];
        channelBusy = new boolean[3];
        // soundModeLabels gets its only assignment here.
        soundModeLabels = new int[]{124, 122, 97, 38};
        soundPriorities = new int[]{1, 1, 1, 2, 3, 3, 3, 5, 4, 5, 5, 2, 5, 5, 2, 2, 3, 4, 4, 3, 5, 3, 4, 2, 2, 3, 3, 3, 3, 2, 2, 3,
                5, 4, 3, 4, 3, 5, 5, 5, 1, 1, 1, 1, 1};
        canSkip = false;
        currentDialog = -1;
        dialogCategory = 0;
        dialogDuration = 0;
        dialogTimer = 0;
        dialogPose = -1;
        // screenWidth is already 240 here, so textCenterX becomes 240 >> 1 = 120, the horizontal
        // middle of the screen.
        textCenterX = screenWidth >> 1;
        focusName = null;
        focusActor = null;
        focusMaxHealth = 0;
        // Each entry is a fraction of screenWidth shifted left by 8, that is, multiplied by 256.
        // The unary minus applies before the shift. With a width of 240, the second entry is -(240
        // / 8) << 8 = -30 * 256 = -7680. The twelve entries line up index by index with the twelve
        // in offsetsY.
        int[] offsetsX = {0, -(screenWidth / 8) << 8, screenWidth / 8 << 8, 0,
                -(screenWidth / 8) << 8, screenWidth / 8 << 8, -(screenWidth / 3) << 8,
                -(screenWidth / 4) << 8, -(screenWidth / 4) << 8, screenWidth / 3 << 8,
                screenWidth / 4 << 8, screenWidth / 4 << 8};
        // Built the same way as offsetsX, but from screenHeight. Index i of both arrays together
        // forms one offset pair.
        int[] offsetsY = {-(screenHeight / 3) << 8, -(screenHeight / 4) << 8,
                -(screenHeight / 4) << 8, screenHeight / 3 << 8, screenHeight / 4 << 8,
                screenHeight / 4 << 8, 0, -(screenHeight / 8) << 8, screenHeight / 8 << 8, 0,
                -(screenHeight / 8) << 8, screenHeight / 8 << 8};
        lastScrollX = -99999;
        lastScrollY = -99999;
        paused = false;
        lastTileX = 0;
        // rowsA, rowsB and rowsC each get 64 zeroed slots.
        rowsA = new int[64];
        rowsB = new int[64];
        rowsC = new int[64];
        shadeColors = new int[]{10790052, 6052956, 4079166, 2368548};
        overlayColors = new int[]{-1996488705, -1426063361};
        overlayVisible = false;
        loopIndex = 0;
        initPhase = 0;
        holdTimer = 0;
        allLevelsOpen = false;
        cheatIndexA = 0;
        cheatCodeA = new int[]{7, 15, 13, 15, 9, 9};
        hasTarget = false;
        int[] spareCodeA = {12, 8, 10, 10, 8};
        cheatIndexB = 0;
        cheatCodeB = new int[]{8, 9, 8, 14, 10, 14};
        cheatIndexC = 0;
        cheatCodeC = new int[]{13, 12, 15, 9, 13};
        cheatIndexD = 0;
        cheatCodeD = new int[]{12, 12, 9, 10, 10, 14};
        int[] spareCodeB = {8, 12, 12, 10, 8, 13};
        cheatIndexE = 0;
        cheatCodeE = new int[]{7, 7, 9, 7, 7};
        cheatIndexF = 0;
        cheatCodeF = new int[]{7, 14, 13, 6};
        debugLevel = 0;
        cheatIndexG = 0;
        cheatCodeG = new int[]{7, 15, 14, 8};
        freeCamera = false;
        cheatIndexH = 0;
        cheatCodeH = new int[]{7, 9, 13, 15, 17};
        debugOverlay = false;
        cheatIndexI = 0;
        cheatCodeI = new int[]{6, 12, 8, 8, 17};
        cheatIndexJ = 0;
        cheatCodeJ = new int[]{9, 9, 13, 15, 17};
        cheatToggleF = false;
        maxScore = 0;
        altMaxScore = 0;
        currentScore = 0;
        shownScore = 0;
        scorePerStar = 0;
        rank = 0;
        starProgress = 0;
        cameraMode = 0;
        hudScale = 0;
        layoutDirty = false;
        soundReady = true;
        scrollHeld = false;
        pauseToggle = false;
        heroLayer = null;
        levelIndex = 0;
        worldIndex = 1;
        stageIndex = 1;
        checkpointX = 0;
        checkpointY = 0;
        checkpointLevel = 0;
        pointsLeft = 0;
        playerHealth = 0;
        level8Unlocked = 0;
        level10Unlocked = 0;
        level11Unlocked = 0;
        collectedCount = 0;
        collectableTotal = 0;
        bonusLeft = 0;
        statHits = 0;
        targetSprite = null;
        lockedSprite = null;
        heldSprite = null;
        pendingEffect = -1;
        frameTimes = new int[]{0, 0, 0, 0, 0};
        effectIds = new int[]{85, 86, 87};
        tileDirty = false;
        // Contains the same twelve resource paths as backgroundResources, but the two arrays are
        // separate objects, so changing one does not change the other.
        levelResources = new String[]{"/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24"};
        // titleResources and titleIds both have two entries and line up by index.
        titleResources = new String[]{"/10", "/11"};
        titleIds = new int[]{8, 9};
        levelHasBackLayer = new boolean[]{true, false, true, true, true, true, true, true, true, false, true, false, false, false,
                false, false, false, false, false};
        levelHasOverlay = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false};
        backTilesetIds = new int[]{1, 4, 4, 7, 6, 4, 7, 6, 1, 6, 4, 6};
        backgroundResources = new String[]{"/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24"};
        baseTilesetIds = new int[]{0, 2, 3, 0, 5, 3, 0, 5, 0, 2, 3, 5};
        cameraLocked = false;
        stateChanged = false;
        inTransition = false;
        levelNumber = 0;
        targetDifficulty = 0;
        statusText = null;
        // A fixed buffer of 100 shorts, allocated once here and not resized by anything in this
        // class.
        lineBreaks = new short[100];
        textLayout = null;
        // The text-area defaults place the area 20 pixels in from the left and top, 200 wide, with
        // a bottom value of 280 and a height of 300, on the 240 by 320 screen.
        scrollTextState = 1;
        textX = 20;
        textY = 20;
        textAreaWidth = 200;
        textPadding = 280;
        scrollTextY = 300;
        scrollTextSpeed = 1;
        effectBase = -50000;
        effectKind = -1;
        effectDuration = 0;
        effectTicks = 0;
        effectTarget = 0;
        dialogLayer = null;
        portraitLayer = null;
        fadeDelay = 5120;
        speaker = null;
        itemTable = null;
        // A two-row table of five columns each, held in a local variable of this block.
        int[][] scoreTable = {{10, 20, 30, 40, 50}, {360, 330, 300, 270, 240}};
    }

    /**
     * Stores only the latest requested screen and raises screenRequested. It does not queue screens, so a screen
     * arriving before the previous one is read replaces it.
     */
    public static void requestState(int screen) {
        requestedScreen = screen;
        screenRequested = true;
    }

    /**
     * Resets the step-loader state for a new sequence and then sets its total by mode: 5, 62, 147 or
     * 60 steps for modes 0 to 3. renderEnabled is set for every mode.
     */
    public static void setLoadMode(int newMode) {
        loadDone = false;
        active = true;
        stepIndex = 0;
        loadMode = newMode;
        stepLabel = "";
        // An unlisted mode hits the default branch and leaves stepTotal at whatever the
        // previous call set.
        switch (loadMode) {
            case 0:
                stepTotal = 5;
                break;
            case 1:
                stepTotal = 62;
                break;
            case 2:
                // Mode 2 clears slot 14 of layers, so layers must already be allocated with at
                // least 15 entries before this mode is opened. Otherwise this line throws.
                layers[14] = null;
                stepTotal = 147;
                break;
            case 3:
                stepTotal = 60;
                break;
            default:
                break;
        }
        renderEnabled = true;
    }

    // Records are little-endian 16-bit words; word 4 holds the record's length minus its 5-word header.
    private static void loadObjects(byte[] data) {
        // pos always points at the first byte of the next record. The loop ends once it reaches
        // data.length, so a zero-length array parses no records.
        int pos = 0;
        while (pos < data.length) {
            // Word 4 starts 4 * 2 = 8 bytes into the record.
            int lengthPos = pos + 8;
            int count;
            // count is the whole record size in 16-bit words. For example, if the two bytes at
            // lengthPos are 0x0A and 0x00, the low byte comes first, so count is 10 + 5 = 15
            // words, or 30 bytes. A record whose bytes run past the end of data throws
            // ArrayIndexOutOfBoundsException.
            int[] fields = new int[count = ((data[lengthPos + 1] & 0xff) << 8 | data[lengthPos] & 0xff) + 5];
            // Copies every word, the header included, into fields. Each step advances pos by 2, so
            // when the loop finishes pos sits exactly at the next record's start. No separate skip
            // is needed.
            for (int idx = 0; idx < count; idx++) {
                int readPos = pos;
                fields[idx] = (data[readPos + 1] & 0xff) << 8 | data[readPos] & 0xff;
                pos += 2;
            }
            // Type 16 records fill one row of a lazily created 28 by 9 table. Word 5 selects the
            // row, and words 6 to 14 land in columns 0 to 8. Word 5 must be below 28, and the
            // record must be at least 15 words long.
            if (fields[0] == 16) {
                if (enemyStats == null) {
                    enemyStats = new int[28][9];
                }
                enemyStats[fields[5]][0] = fields[6];
                enemyStats[fields[5]][1] = fields[7];
                enemyStats[fields[5]][2] = fields[8];
                enemyStats[fields[5]][3] = fields[9];
                enemyStats[fields[5]][4] = fields[10];
                enemyStats[fields[5]][5] = fields[11];
                enemyStats[fields[5]][6] = fields[12];
                enemyStats[fields[5]][8] = fields[14];
                enemyStats[fields[5]][7] = fields[13];
                // Skipping to the next record here keeps a stats record from also becoming an
                // actor below.
                continue;
            }
            // Type 17 records fill a lazily created 34 by 11 table of shorts. Word 6 selects the
            // row, and words 7 to 17 go to columns 0 to 10. The row must be below 34, and the
            // record must be at least 18 words long.
            if (fields[0] == 17) {
                if (weaponStats == null) {
                    weaponStats = new short[34][11];
                }
                // The casts keep only the low 16 bits, so a stored word of 65535 reads back as -1.
                weaponStats[fields[6]][0] = (short) fields[7];
                weaponStats[fields[6]][1] = (short) fields[8];
                weaponStats[fields[6]][2] = (short) fields[9];
                weaponStats[fields[6]][3] = (short) fields[10];
                weaponStats[fields[6]][4] = (short) fields[11];
                weaponStats[fields[6]][5] = (short) fields[12];
                weaponStats[fields[6]][6] = (short) fields[13];
                weaponStats[fields[6]][7] = (short) fields[14];
                weaponStats[fields[6]][8] = (short) fields[15];
                weaponStats[fields[6]][9] = (short) fields[16];
                weaponStats[fields[6]][10] = (short) fields[17];
                continue;
            }
            // Every record type except 16, 17, 22 and 23 becomes a new Actor2, initialised from
            // the whole fields array and then passed to Actor2.register with 5. Types 22 and 23
            // are read past and otherwise ignored.
            if (fields[0] != 23 && fields[0] != 22) {
                Actor2 actor;
                (actor = new Actor2()).init(fields);
                Actor2.register(actor, 5);
            }
        }
    }

    /**
     * Parses the same length-prefixed little-endian records as loadObjects. Here every record,
     * whatever its type word, goes to Actor2.create.
     */
    private static void loadScript(byte[] data) {
        int pos = 0;
        // scriptCount is reset before any record is parsed.
        scriptCount = 0;
        // The player is created from a fixed five-word array before Actor2.resetScript runs. The
        // remaining records are added only after that reset, and Actor2.finishScript closes the
        // sequence once the last record has been passed in.
        player = Actor2.create(new int[]{3, -1, 0, 0, 0});
        Actor2.resetScript();
        while (pos < data.length) {
            int lengthPos = pos + 8;
            int count;
            // The size rule is the same as in loadObjects: word 4 plus the 5 header words. For
            // example, a stored 3 means an 8-word, 16-byte record.
            int[] fields = new int[count = ((data[lengthPos + 1] & 0xff) << 8 | data[lengthPos] & 0xff) + 5];
            for (int idx = 0; idx < count; idx++) {
                int readPos = pos;
                fields[idx] = (data[readPos + 1] & 0xff) << 8 | data[readPos] & 0xff;
                pos += 2;
            }
            // The Actor2 returned here is not kept by this method.
            Actor2.create(fields);
        }
        Actor2.finishScript();
    }

    /**
     * Calls setWindow on the layer with 0, 0, -1, -1, then makes the layer visible. The layer must
     * be non-null, or the first call throws.
     */
    private static void resetLayer(TileLayer layer, int unused) {
        layer.buildPalette(0, 0, -1, -1);
        TileLayer target = layer;
        layer.setEnabled(true);
    }

    /*
     * Runs the game's resource loading and unloading as a series of small numbered steps, one step per
     * call to runStep, so other code can spread the work across frames. The pair (loadMode, stepIndex)
     * picks the step: mode 0 loads the first splash widgets and the shared sprite bank, mode 1 loads
     * common text, sprites, animations and sound, mode 2 builds one level chosen by levelNumber, and modes
     * 3 and 4 tear a level down. Many steps depend on earlier ones, because they reuse widgets created
     * before or read from an archive that an earlier step opened. All state lives in static fields
     * that other classes read through the class name.
     */

	private static int[] menuValues;
	private static byte[] packData;
	private static byte[] packIndex;

	static int stageTimer;

	private static boolean resourcesReady;
	public static boolean optionEnabled;
	private static int[] offsets;
	static int awardTimer;

	private static int killCount;
	private static int scoreDelta;
	private static boolean bossActive;
	private static int overlayMode;
	public static boolean playPaused;
	private static boolean menuOpen;
	private static boolean overlayShown;
	private static int centerXShifted;
	private static int centerYShifted;
	private static boolean pendingReset;
	private static int[] viewBounds;

	private static Actor2[] entitySlots;

	private static boolean flagV;

	public static int viewWidth;
	public static int viewHeight;

	private static SoundEngine cursor2;
	static int entityIds;
	public static SoundEngine promptAnim;
	public static int promptKey;
	public static boolean promptActive;
	public static boolean promptAnswered;
	public static SoundEngine particleAnim;
	private static Actor2 dialog;
	private static int[] igpKeyMap;

	private static int[][] particles;

	/**
	 * Open stream of the current archive; in mode 1 step 0 the string table is read from it
	 * directly when packedFlag is false.
	 */
	private static InputStream resourceStream;
	/**
	 * When true, archive entries must go through loadCompressed before use instead of being read
	 * from resourceStream.
	 */
	private static boolean packedFlag;
	static int spawnCount;

	/**
	 * Runs one loading step of the current mode and advances the step counter.
	 */
	public final void runStep() {
		// Mode 0 does its real work in steps 1 to 4; step 0 and any later step do nothing here and
		// only advance the counter.
		if (CodecConfig.loadMode == 0) {
			switch (CodecConfig.stepIndex) {
				case 1:
					// Each group of createWidget calls runs while an archive opened by setArchive
					// is in use, and closeArchive follows the last one in the group.
					setArchive("/4");
					SceneRenderer.sprites[0][0] = createWidget(0, 1, true, true);
					SceneRenderer.sprites[0][17] = createWidget(1, 1, true, true);
					SceneRenderer.sprites[0][21] = createWidget(2, 1, true, true);
					SceneRenderer.sprites[0][23] = createWidget(3, 1, true, true);
					closeArchive();
					// Create splash animation
					CodecConfig.heroLayer = new SoundEngine(SceneRenderer.sprites[0][0], 0, 0);
					CodecConfig.heroLayer.setSequence(0, 1);
					// Center in screen
					CodecConfig.heroLayer.frameX = screenWidth >> 1;
					CodecConfig.heroLayer.frameY = screenHeight >> 1;
					break;
				case 2:
					setArchive("/2");
					CodecConfig.layers[2] = createWidget(1, 7, false, true);
					CodecConfig.layers[4] = createWidget(4, 1, false, true);
					CodecConfig.layers[5] = createWidget(5, 3, false, true);
					CodecConfig.layers[6] = createWidget(6, 1, false, true);
					// A single table from archive entry 0 is shared by the four sprite-bank layers
					// created just above.
					short[] anim = (short[]) readObject(0);
					CodecConfig.layers[2].setGlyphMap(anim);
					CodecConfig.layers[4].setGlyphMap(anim);
					CodecConfig.layers[5].setGlyphMap(anim);
					CodecConfig.layers[6].setGlyphMap(anim);
					// Only layers 2 and 4 get a count of 7; layers 5 and 6 keep the counts given
					// at creation.
					CodecConfig.layers[2].setSpaceWidth(7);
					CodecConfig.layers[4].setSpaceWidth(7);
					TileLayer layer = CodecConfig.layers[2];
					layer.lineSpacing = 4;
					layer = CodecConfig.layers[4];
					layer.lineSpacing = 10;
					layer = CodecConfig.layers[5];
					layer.lineSpacing = 3;
					closeArchive();
					// Renderer slots 0 and 2 point at the same layer, and slot 1 is left as it
					// was.
					SceneRenderer.instance.slots[0] = CodecConfig.layers[2];
					SceneRenderer.instance.slots[2] = CodecConfig.layers[2];
					SceneRenderer.instance.slots[3] = CodecConfig.layers[4];
					SceneRenderer.instance.slots[4] = CodecConfig.layers[5];
					SceneRenderer.instance.slots[5] = CodecConfig.layers[6];
					CodecConfig.flagV = true;
					break;
				case 3:
					SceneRenderer.loadData();
					break;
				case 4:
					CodecConfig.viewBounds = new int[4];
					break;
				default:
					break;
			}
		} else if (CodecConfig.loadMode == 1) {
			switch (CodecConfig.stepIndex) {
				case 0:
					// stepLabel only holds a label for the current step; later steps overwrite
					// it.
					CodecConfig.stepLabel = "COMMON TEXT --";
					try {
						String language;
						// saveData[0] picks a two-letter folder name, and the string table is read
						// from entry 0 of that archive.
						switch (saveData[0]) {
							case 0: language = "EN"; break;
							case 1: language = "DE"; break;
							case 2: language = "FR"; break;
							case 3: language = "IT"; break;
							case 4: language = "ES"; break;
							case 5: language = "BR"; break;
							case 6: language = "PT"; break;
							case 7: language = "JP"; break;
							case 8: language = "CN"; break;
							case 9: language = "KR"; break;
							case 10: language = "RU"; break;
							case 11: language = "TR"; break;
							case 12: language = "PL"; break;
							case 13: language = "CZ"; break;
							case 14: language = "NL"; break;
							default: language = null; break;
						}
						String file = new StringBuffer().append("/").append(language).toString();
						clearStringCache();
						setArchive(file);
						seekEntry(0);
						// Packed archives go through loadCompressed into a memory stream.
						// Otherwise the table is read straight from the open archive stream after
						// seekEntry(0).
						if (CodecConfig.packedFlag) readStringTable(new ByteArrayInputStream(loadCompressed(0)));
						else readStringTable(CodecConfig.resourceStream);
						closeArchive();
						loadStringCache();
					}
					catch (Exception e) {}
					break;
				case 1:
					CodecConfig.stepLabel = "OPEN SYSTEM PACK --";
					// Archive "/6" stays open from here through step 8 and is closed only in step
					// 9, so steps 2 to 8 read their widgets from it.
					setArchive("/6");
					SceneRenderer.sprites[0][4] = createWidget(10, 1, true, true);
					SceneRenderer.sprites[0][3] = createWidget(9, 1, true, true);
					SceneRenderer.sprites[0][6] = createWidget(12, 1, true, true);
					SceneRenderer.sprites[0][30] = createWidget(30, 1, true, true);
					SceneRenderer.sprites[0][31] = createWidget(31, 1, true, true);
					SceneRenderer.sprites[0][32] = createWidget(32, 1, true, true);
					break;
				case 2:
					SceneRenderer.sprites[0][13] = createWidget(17, 3, true, true);
					SceneRenderer.sprites[0][14] = createWidget(18, 3, true, true);
					SceneRenderer.sprites[0][15] = createWidget(19, 3, true, true);
					SceneRenderer.sprites[0][16] = createWidget(20, 3, true, true);
					break;
				case 3:
					CodecConfig.stepLabel = "SPRITES --";
					CodecConfig.layers[7] = createWidget(0, 1, true, true);
					CodecConfig.layers[8] = createWidget(13, 1, true, true);
					CodecConfig.layers[9] = createWidget(1, 1, true, true);
					break;
				case 4:
					CodecConfig.layers[11] = createWidget(3, 1, true, true);
					CodecConfig.layers[12] = createWidget(4, 1, true, true);
					CodecConfig.layers[13] = createWidget(14, 1, true, true);
					// Created with a count of 255 where the other widgets in this step use 1.
					CodecConfig.layers[15] = createWidget(6, 255, true, true);
					break;
				case 5:
					SceneRenderer.sprites[0][12] = createWidget(16, 1, true, true);
					break;
				case 6:
					SceneRenderer.sprites[0][2] = createWidget(8, 1, true, true);
					SceneRenderer.sprites[0][5] = createWidget(11, 3, true, true);
					// Steps 3 and 4 must run before this step because three of these bitmap slots
					// reuse sprite-bank layers created there.
					SceneRenderer.sprites[0][8] = CodecConfig.layers[13];
					SceneRenderer.sprites[0][7] = CodecConfig.layers[8];
					SceneRenderer.sprites[0][10] = CodecConfig.layers[12];
					SceneRenderer.sprites[0][11] = createWidget(15, 1, true, true);
					break;
				case 7:
					SceneRenderer.sprites[0][18] = createWidget(22, 1, true, true);
					SceneRenderer.sprites[0][24] = createWidget(28, 1, true, true);
					break;
				case 8:
					CodecConfig.stepLabel = "PARTICLES TABLE --";
					// Both objects start at the screen centre: with 240 by 320 that is (120, 160).
					CodecConfig.promptAnim = new SoundEngine(CodecConfig.layers[12], screenWidth >> 1,
						screenHeight >> 1);
					CodecConfig.particleAnim = new SoundEngine(CodecConfig.layers[12], screenWidth >> 1,
						screenHeight >> 1);
					// Entry 7 is still read from "/6", which step 9 closes.
					loadObjects(loadCompressed(7));
					break;
				case 9:
					CodecConfig.stepLabel = "CLOSE SYSTEM PACK --";
					closeArchive();
					CodecConfig.audioPlayer = new SoundEngine(CodecConfig.layers[8], screenWidth >> 1,
						screenHeight >> 1);
					CodecConfig.fxLayer = new SoundEngine(CodecConfig.layers[8],
						screenWidth >> 1, screenHeight >> 1);
					// Each of these objects gets a fixed sequence on the shared layer
					// layers[8]; cursor2 and audioPlayer keep the one set by the constructor.
					CodecConfig.fxLayer.setSequence(15, -1);
					CodecConfig.glowLayer = new SoundEngine(CodecConfig.layers[8],
						screenWidth >> 1, screenHeight >> 1);
					CodecConfig.glowLayer.setSequence(20, -1);
					CodecConfig.cursor2 = new SoundEngine(CodecConfig.layers[8],
						screenWidth >> 1, screenHeight >> 1);
					CodecConfig.hudLayer = new SoundEngine(CodecConfig.layers[8], 0, 0);
					CodecConfig.hudLayer.setSequence(11, -1);
					break;
				case 10:
					setArchive("/9");
					SceneRenderer.sprites[0][9] = createWidget(0, 1, true, false);
					closeArchive();
					break;
				case 11:
					CodecConfig.stepLabel = "LOAD ANIM SPLASH DATA --";
					setArchive("/7");
					SceneRenderer.sprites[0][19] = createWidget(7, 1, true, true);
					SceneRenderer.sprites[0][20] = createWidget(1, 1, true, true);
					SceneRenderer.sprites[0][25] = createWidget(0, 1, true, true);
					closeArchive();
					break;
				case 12:
					CodecConfig.stepLabel = "LOAD ANIM SPLASH DATA --";
					setArchive("/8");
					SceneRenderer.sprites[0][22] = createWidget(52, 1, true, true);
					closeArchive();
					break;
				case 13:
					// Wraps bitmaps filled by mode 0 step 1 and by this mode's steps 6, 7, 11 and
					// 12, so all of them must have run first.
					CodecConfig.sceneLayer = new SoundEngine(SceneRenderer.sprites[0][18], 0, 0);
					CodecConfig.keyLayer = new SoundEngine(SceneRenderer.sprites[0][19], 0, 0);
					CodecConfig.doorLayer = new SoundEngine(SceneRenderer.sprites[0][20], 0, 0);
					CodecConfig.bombLayer = new SoundEngine(SceneRenderer.sprites[0][25], 0, 0);
					CodecConfig.labelLayer = new SoundEngine(SceneRenderer.sprites[0][22], 0, 0);
					CodecConfig.overlayLayer = new SoundEngine(SceneRenderer.sprites[0][17], 0, 0);
					CodecConfig.centerLayer = new SoundEngine(SceneRenderer.sprites[0][2], 0, 0);
					// Twenty rows of four ints, all starting at zero.
					CodecConfig.particles = new int[20][4];
					break;
				case 15:
					CodecConfig.stepLabel = "-- LOAD SOUND ENGINE --";
					try {
						// The sound setup runs in one block, and a failure at any call skips the
						// rest of it while the step still advances.
						loadStrings("/0");
						SoundEngine.init(45);
						SoundEngine.applyVolume(100);
						SoundEngine.loadSound("/3", 0, true);
					} catch (Exception e) {}
					break;
				case 60:
					CodecConfig.stepLabel = "LOAD SPLASH IMAGE --";
					CodecConfig.stepLabel = "LOAD ARROW IMAGE --";
					// Step 60 only queries Igp; its two labels overwrite each other at once.
					Igp.isEnabled();
					break;
				case 61:
					CodecConfig.stepLabel = "INITIALIZE IGP --";
					Igp.init(GloftLEGO.instance, CodecConfig.instance, screenWidth,
						screenHeight);
					if (Igp.isEnabled()) {
						// Only the indices listed below get a value; every other entry of the 24
						// stays zero.
						CodecConfig.igpKeyMap = new int[24];
						CodecConfig.igpKeyMap[0] = 0;
						CodecConfig.igpKeyMap[1] = 21;
						CodecConfig.igpKeyMap[2] = 32;
						CodecConfig.igpKeyMap[3] = 23;
						CodecConfig.igpKeyMap[4] = 24;
						CodecConfig.igpKeyMap[5] = 25;
						CodecConfig.igpKeyMap[16] = 0;
						CodecConfig.igpKeyMap[18] = 25;
						CodecConfig.igpKeyMap[19] = 26;
					}
					break;
				default:
					try {
						// Remaining steps load one sound track each
						int trackIndex = CodecConfig.stepIndex - 15;
						SoundEngine.loadSound("/3", trackIndex, true);
					} catch (Exception e) {}
					break;
			}
		} else if (CodecConfig.loadMode == 2) {
			switch (CodecConfig.stepIndex) {
				case 3:
					// Mode 2 steps 0 to 2 do nothing. Mode 4 re-enters at step 3 after its unload,
					// so the whole level build from here is repeated.
					Actor2.initSpriteTables();
					Actor2.characterLoaded[0] = true;
					Actor2.characterSprites[0] = SceneRenderer.sprites[0][9];
					// Both coordinates are set far outside any screen position.
					CodecConfig.lastScrollX = -99999;
					CodecConfig.lastScrollY = -99999;
					break;
				case 4:
					setArchive("/7");
					// The level's tileset ids come from tables indexed by levelNumber; a back tileset
					// is loaded only when the level has a back layer.
					CodecConfig.baseTileset = createWidget(CodecConfig.baseTilesetIds[CodecConfig.levelNumber], 1, false,
						false);
					CodecConfig.baseTileset.setMode(0);
					if (CodecConfig.levelHasBackLayer[CodecConfig.levelNumber]) {
						CodecConfig.backTileset = createWidget(CodecConfig.backTilesetIds[CodecConfig.levelNumber], 1, false,
							false);
						CodecConfig.backTileset.setMode(0);
					}
					// The overlay tileset, entry 8 of "/7", exists only during gameplay; step 5
					// passes it as layer 3.
					if (isInGame()) CodecConfig.overlayTileset = createWidgetFull(8, 1, 0, 0,
							true, true, true);
					closeArchive();
					break;
				case 5:
					// When a back layer exists, the base layer in the next block is given
					// ownsTiles false.
					boolean ownsTiles = true;
					if (CodecConfig.levelHasBackLayer[CodecConfig.levelNumber]) {
						ownsTiles = false;
						// Renderer setup happens here when a back layer exists, and only after
						// this does the level code call it when there is none.
						SoundEngine.initRenderer(240, 320, 16, 16);
						setArchive(CodecConfig.backgroundResources[CodecConfig.levelNumber]);
						SoundEngine
							.setLayerData(0, loadCompressed(5),
								loadCompressed(6),
								loadCompressed(7), CodecConfig.backTileset, true,
								isInGame() ? 32 : 16, 1, 0);
						SoundEngine.setScroll(0, 0, 0);
						closeArchive();
						resetLayer(CodecConfig.backTileset, 0);
						if (!isInGame()) {
							// Pre-render the back layer into an off-screen image
							CodecConfig.backdropWidth = SoundEngine.layerAttributes[0][5];
							CodecConfig.backdropHeight = SoundEngine.layerAttributes[0][6];
							CodecConfig.backdropImage = Image.createImage(CodecConfig.backdropWidth, CodecConfig.backdropHeight);
							CodecConfig.backdropGraphics = CodecConfig.backdropImage.getGraphics();
							int row = 0;
							// Integer division drops any part-tile edge. A buffer 250 pixels wide
							// gives 250 / 16 = 15 columns.
							while (row < CodecConfig.backdropHeight / 16) {
								int column = 0;
								while (column < CodecConfig.backdropWidth / 16) {
									// Offset of 16 pixels per set flag bit
									int offsetX = 0;
									int offsetY = 0;
									int flags;
									if (((flags = SoundEngine.getTileFlags(0,
										column, row)) & 1) != 0) offsetX = 16;
									if ((flags & 2) != 0) offsetY = 16;
									try {
										CodecConfig.backTileset.drawSprite(CodecConfig.backdropGraphics,
											SoundEngine.getTileAt(0, column,
												row), (column << 4) + offsetX, (row << 4)
												+ offsetY, flags, 0, 0);
									}
									catch (Exception e1) {}
									++column;
								}
								++row;
							}
							// Once baked, the back tileset and layer 0 are released, so outside
							// gameplay only the backdropImage keeps the back layer.
							CodecConfig.backTileset.release();
							CodecConfig.backTileset = null;
							SoundEngine.clearLayer(0);
						}
					}
					// The level archive stays open through steps 6 and 7; step 7 closes it.
					setArchive(CodecConfig.levelResources[CodecConfig.levelNumber]);
					try {
						CodecConfig.viewWidth = screenWidth;
						CodecConfig.viewHeight = screenHeight;
						// Centre in fixed point with 8 fractional bits: 240 >> 1 = 120, and 120 <<
						// 8 = 30720.
						CodecConfig.centerXShifted = (CodecConfig.viewWidth >> 1) << 8;
						CodecConfig.centerYShifted = (CodecConfig.viewHeight >> 1) << 8;
						// With a 240 by 320 screen this gives 5, 5, 230 and 310.
						CodecConfig.viewBounds[0] = 5;
						CodecConfig.viewBounds[1] = 5;
						CodecConfig.viewBounds[2] = CodecConfig.viewWidth - 10;
						CodecConfig.viewBounds[3] = CodecConfig.viewHeight - 10;
						if (!CodecConfig.levelHasBackLayer[CodecConfig.levelNumber]) SoundEngine.initRenderer(240, 320, 16, 16);
						if (isInGame()) {
							SoundEngine
								.setLayerData(1, loadCompressed(0),
									loadCompressed(1),
									loadCompressed(2), CodecConfig.baseTileset, ownsTiles, 16,
									1, 0);
							SoundEngine.setScroll(1, 0, 0);
							SoundEngine
								.setLayerData(3, loadCompressed(8),
									loadCompressed(9),
									loadCompressed(10), CodecConfig.overlayTileset,
									false, 32, 1, 0);
							SoundEngine.setScroll(3, 0, 0);
							int baseRows = SoundEngine.layerAttributes[0][3];
							int overlayRows = SoundEngine.layerAttributes[3][3];
							// Subtraction binds before the shift, so this is the row difference
							// times 16. For example, 30 and 20 rows give 160.
							if (baseRows > overlayRows) Actor2.counter2 = baseRows - overlayRows << 4;
						} else {
							SoundEngine
								.setLayerData(1, loadCompressed(0),
									loadCompressed(1),
									loadCompressed(2), CodecConfig.baseTileset, ownsTiles, 16,
									0, 0);
							SoundEngine.setScroll(1, 0, 0);
						}
						// Layer 2 gets no tileset, and overlayMode records 2 or 0 depending on
						// whether this level has that layer.
						if (CodecConfig.levelHasOverlay[CodecConfig.levelNumber]) {
							SoundEngine
								.setLayerData(2, loadCompressed(5),
									loadCompressed(6),
									loadCompressed(7), null, false, 16,
									0, 0);
							SoundEngine.setScroll(2, 0, 0);
							CodecConfig.overlayMode = 2;
							SoundEngine.setOverlay(1, 2, CodecConfig.overlayMode);
						} else {
							CodecConfig.overlayMode = 0;
							SoundEngine.setOverlay(-1, -1, CodecConfig.overlayMode);
						}
						resetLayer(CodecConfig.baseTileset, 0);
					}
					catch (Exception e) { }
					break;
				case 6:
					// The four actor references are cleared before the level records are parsed,
					// so none is carried over from a previous level.
					CodecConfig.playerSprite = null;
					CodecConfig.ghostActor = null;
					CodecConfig.bossActor = null;
					CodecConfig.shadowActor = null;
					loadScript(loadCompressed(3));
					break;
				case 7:
					// Entry 4 is the last one read from the level archive that step 5 opened.
					parseCinematics(loadCompressed(4));
					closeArchive();
					break;
				case 8:
					break;
				case 9:
					// The menu layer is placed at the fixed point (215, 70) on sprite layer 7.
					CodecConfig.menuLayer = new SoundEngine(CodecConfig.layers[7], 215, 70);
					CodecConfig.menuLayer.setSequence(29, -1);
					break;
				case 10:
					setArchive("/8");
					// Step 10 opens "/8" and loads sprite 0. The default branch then handles steps
					// 11 to 140 with that archive still open.
					Actor2.loadSprite(CodecConfig.stepIndex - 10);
					break;
				case 141:
					// Step 141 switches from "/8" to "/9" and loads effect 0; step 142 in the
					// default branch loads effect 1 from the same archive.
					closeArchive();
					setArchive("/9");
					Actor2.loadCharacter(CodecConfig.stepIndex - 141); 
					break;
				case 143: {
					closeArchive();
					// Step 143 handles slot 0. The default branch handles slot 1 at step 144,
					// because step 145 has its own case.
					int slot = CodecConfig.stepIndex - 143;
					// A slot is rebuilt only when both flags are set; step 3 marks slot 0 loaded.
					if (Actor2.characterUsed[slot]) {
						if (Actor2.characterLoaded[slot]) {
							setArchive(CodecConfig.titleResources[slot]);
							int record = 0;
							// Record i comes from archive entry i, for titleIds[slot] records.
							while (record < CodecConfig.titleIds[slot]) {
								Actor2.characterSprites[slot].loadRecord(record,
									loadCompressed(record));
								++record;
							}
							closeArchive();
							int group = 0;
							while (group < 10) {
								int bit = 0;
								// Each set bit of a group's value triggers buildPalette for that bit. A
								// value of 5 (binary 101) calls it for bits 0 and 2, and the loop
								// ends when the shifted value reaches zero.
								while (Actor2.paletteMasks[slot][group] >> bit != 0) {
									if ((Actor2.paletteMasks[slot][group] >> bit & 1) != 0)
										Actor2.characterSprites[slot].buildPalette(bit,
											0, -1, group);
									++bit;
								}
								++group;
							}
						}
					}
					break;
				}
				case 145:
					// Step 145 finishes the level: it links and updates the actors, then resets
					// the per-stage counters and flags.
					Actor2.mapAnimCount = 0;
					Actor2.cursorSet = false;
					Actor2.mapField = null;
					markBackgroundDirty();
					Actor2.createSprites();
					Actor2.placeAll();
					Actor2.markerAnim = new SoundEngine(CodecConfig.layers[12], 0, 0);
					CodecConfig.dialog = null;
					if (!isNotLoaded()) Actor2.resetWorld();
					CodecConfig.promptKey = 0;
					CodecConfig.promptAnswered = false;
					CodecConfig.promptActive = false;
					CodecConfig.gameOver = false;
					CodecConfig.stageTimer = 0;
					CodecConfig.scorePerStar = 0;
					CodecConfig.killCount = 0;
					CodecConfig.scoreDelta = 0;
					CodecConfig.bossActive = false;
					Actor2.pickupCount = 0;
					// The level value comes from saveData[36] and is multiplied by 100 during
					// gameplay.
					Actor2.level = CodecConfig.saveData[36];
					switch (CodecConfig.levelNumber) {
						case 1:
						case 5:
						// Levels 1, 5 and 7 add 50 to awardTimer each time they load.
						case 7: CodecConfig.awardTimer += 50; break;
					}
					if (isInGame()) {
						Actor2.stageActive = true;
						Actor2.scrolling = true;
						Actor2.enabled = true;
						Actor2.lastSlot = -1;
						Actor2.laneIndex = -1;
						Actor2.paused2 = false;
						Actor2.facingRight2 = true;
						Actor2.active2 = false;
						Actor2.lockedCamera = false;
						Actor2.alarm = false;
						Actor2.level *= 100;
						// The actors below copy playerSprite's position and screen coordinates, so
						// loadScript in step 6 must have set playerSprite during gameplay.
						if (CodecConfig.ghostActor == null) { 
							CodecConfig.ghostActor = new Actor2();
							CodecConfig.ghostActor.serial = CodecConfig.entityIds++;
							CodecConfig.ghostActor.posX = CodecConfig.playerSprite.posX;
							CodecConfig.ghostActor.posY = CodecConfig.playerSprite.posY;
							CodecConfig.ghostActor.depth = CodecConfig.playerSprite.depth + 1;
							CodecConfig.ghostActor.kind = 2;
							CodecConfig.ghostActor.spriteId = 127;
							CodecConfig.ghostActor.variant = 0;
							CodecConfig.ghostActor.createSprite();
							CodecConfig.ghostActor.sprite.frameX = CodecConfig.playerSprite.screenX;
							CodecConfig.ghostActor.sprite.frameY = CodecConfig.playerSprite.screenY;
							CodecConfig.ghostActor.attachAnim(0);
						}
						// The boss and hook actors are created together, and only when isBonusLevel
						// holds.
						if (CodecConfig.bossActor == null && isBonusLevel()) {
							CodecConfig.bossActor = new Actor2();
							CodecConfig.bossActor.serial = CodecConfig.entityIds++;
							CodecConfig.bossActor.posX = CodecConfig.playerSprite.posX;
							CodecConfig.bossActor.posY = CodecConfig.playerSprite.posY;
							CodecConfig.bossActor.depth = CodecConfig.playerSprite.depth + 1;
							CodecConfig.bossActor.kind = 2;
							CodecConfig.bossActor.spriteId = 129;
							CodecConfig.bossActor.variant = 0;
							CodecConfig.bossActor.createSprite();
							CodecConfig.bossActor.sprite.frameX = CodecConfig.playerSprite.screenX;
							CodecConfig.bossActor.sprite.frameY = CodecConfig.playerSprite.screenY;
							CodecConfig.bossActor.changeState(0);
							CodecConfig.shadowActor = new Actor2();
							CodecConfig.shadowActor.serial = CodecConfig.entityIds++;
							CodecConfig.shadowActor.posX = CodecConfig.playerSprite.posX;
							CodecConfig.shadowActor.posY = CodecConfig.playerSprite.posY;
							CodecConfig.shadowActor.depth = CodecConfig.playerSprite.depth + 1;
							CodecConfig.shadowActor.kind = 2;
							CodecConfig.shadowActor.spriteId = 130;
							CodecConfig.shadowActor.variant = 0;
							CodecConfig.shadowActor.createSprite();
							CodecConfig.shadowActor.sprite.frameX = CodecConfig.playerSprite.screenX;
							CodecConfig.shadowActor.sprite.frameY = CodecConfig.playerSprite.screenY;
						}
						// Gameplay starts with the coin count set to 20.
						Actor2.coins = 20;
					}
					// Levels 8 and above are prepared and started here, whether or not the game is
					// in progress.
					if (CodecConfig.levelNumber >= 8) {
						Actor2.reset();
						Actor2.startStage();
					}
					break;
				case 146:
					// Eight slots are created, filled, and slot 0 is selected.
					CodecConfig.entitySlots = new Actor2[8];
					initEntitySlots();
					selectEntitySlot(0);
					break;
				default:
					// Steps with nothing to load are passed over within the same call. At step 11,
					// if loadSprite(1) fails and loadSprite(2) succeeds, stepIndex stops at 12 and
					// the final increment makes it 13. The skipping stops at 140.
					if (CodecConfig.stepIndex > 10 && CodecConfig.stepIndex < 141) {
						// Skip sprite steps that have nothing to load
						while (!Actor2
							.loadSprite(CodecConfig.stepIndex - 10))
							if (CodecConfig.stepIndex < 140) ++CodecConfig.stepIndex;
							else break;
					} else if (CodecConfig.stepIndex > 141 && CodecConfig.stepIndex < 143) {
						// Step 142 loads effect 1 from "/9", which step 141 opened.
						Actor2.loadCharacter(CodecConfig.stepIndex - 141);
					} else if (CodecConfig.stepIndex > 143 && CodecConfig.stepIndex < 146) {
						// This branch runs only for step 144 (slot 1); unlike step 143, it also
						// marks the slot ready.
						int slot = CodecConfig.stepIndex - 143;
						if (Actor2.characterUsed[slot]) {
							if (Actor2.characterLoaded[slot]) {
								setArchive(CodecConfig.titleResources[slot]);
								int record = 0;
								while (record < CodecConfig.titleIds[slot]) {
									Actor2.characterSprites[slot].loadRecord(record,
										loadCompressed(record));
									++record;
								}
								closeArchive();
								int group = 0;
								while (group < 10) {
									int bit = 0;
									while (Actor2.paletteMasks[slot][group] >> bit != 0) {
										if ((Actor2.paletteMasks[slot][group] >> bit & 1) != 0)
											Actor2.characterSprites[slot].buildPalette(bit,
												0, -1, group);
										++bit;
									}
									++group;
								}
								Actor2.characterSprites[slot].setEnabled(true);
							}
						}
					}
					break;
			}
		} else if (CodecConfig.loadMode == 3 || CodecConfig.loadMode == 4) {
			// Steps 21 to 59 reload menu widgets only when afterLoadScreen is 6 or 27.
			boolean reloadMenu = CodecConfig.afterLoadScreen == 6;
			if (CodecConfig.afterLoadScreen == 27) reloadMenu = true;
			switch (CodecConfig.stepIndex) {
				case 0:
					CodecConfig.stepLabel = "ENTITIES --";
					try {
						// Step 0 clears the actors, the entity slots and the car list. Any
						// exception is ignored, so the unload still advances.
						Actor2.clearAll();
						Actor2.init();
						int slot = 0;
						while (slot < 8) {
							CodecConfig.entitySlots[slot] = null;
							++slot;
						}
						// Mode 2 step 146 creates the eight slots again.
						CodecConfig.entitySlots = null;
						Actor2.markedActor = null;
						Actor2.activeBoss = null;
						if (Actor2.cars != null) {
							int car = 0;
							while (car < Actor2.cars.length) {
								Actor2.cars[car] = null;
								++car;
							}
							Actor2.cars = null;
						}
						CodecConfig.spawnCount = 0;
						CodecConfig.spawnTimer = 0;
						clearMenuBackground();
					}
					catch (Exception ex) {
					}
					break;
				case 1:
					CodecConfig.stepLabel = "SPRITES --";
					Actor2.releaseTables();
					CodecConfig.menuLayer = null;
					break;
				case 2:
					CodecConfig.stepLabel = "TILESETS --";
					CodecConfig.backdropGraphics = null;
					CodecConfig.backdropImage = null;
					CodecConfig.backdropX = 0;
					CodecConfig.backdropY = 0;
					CodecConfig.backdropWidth = 0;
					CodecConfig.backdropHeight = 0;
					// Step 2 assumes a base tileset is loaded; the back and overlay tilesets are
					// released only if present.
					CodecConfig.baseTileset.release();
					CodecConfig.baseTileset = null;
					SoundEngine.clearLayer(1);
					if (CodecConfig.backTileset != null) {
						CodecConfig.backTileset.release();
						CodecConfig.backTileset = null;
						SoundEngine.clearLayer(0);
					}
					if (CodecConfig.overlayTileset != null) {
						CodecConfig.overlayTileset.release();
						CodecConfig.overlayTileset = null;
						SoundEngine.clearLayer(3);
					}
					CodecConfig.spawnLayer = null;
					// Mode 4 jumps back into the level build: stepIndex 2 plus the final increment
					// makes the next call run mode 2 step 3.
					if (CodecConfig.loadMode == 4) {
						CodecConfig.loadMode = 2;
						CodecConfig.stepIndex = 2;
					}
					break;
				case 21:
					// Archive "/6" opened at step 21 stays open until step 57 closes it, and steps
					// 43, 51 and 54 read from it.
					if (reloadMenu) {
						CodecConfig.playPaused = false;
						CodecConfig.inTransition = false;
						setArchive("/6");
						SceneRenderer.sprites[0][2] = createWidget(8, 1, true, true);
						markBackgroundDirty();
					}
					break;
				case 43:
					if (reloadMenu) {
						SceneRenderer.sprites[0][13] = createWidget(17, 3, true, true);
					}
					break;
				case 51:
					if (reloadMenu) {
						SceneRenderer.sprites[0][14] = createWidget(18, 3, true, true);
					}
					break;
				case 54:
					if (reloadMenu) {
						SceneRenderer.sprites[0][15] = createWidget(19, 3, true, true);
					}
					break;
				case 57:
					if (reloadMenu) {
						SceneRenderer.sprites[0][16] = createWidget(20, 3, true, true);
						closeArchive();
					}
					break;
				case 58:
					// Step 58 asks for garbage collection after the widgets above are replaced.
					System.gc();
					break;
				case 59:
					// Step 59 calls loadWidget only for afterLoadScreen 6, not for 27.
					if (reloadMenu && CodecConfig.afterLoadScreen != 27) loadWidget(0, 0, true, 8);
					break;
				default:
					break;
			}
		}
		// The counter advances only while loadDone is false. Reaching stepTotal sets loadDone, and
		// when screenState is 4 the menu is stopped and started again.
		if (!CodecConfig.loadDone) {
			CodecConfig.stepIndex += 1;
			if (CodecConfig.stepIndex >= CodecConfig.stepTotal) {
				CodecConfig.loadDone = true;
				if (CodecConfig.screenState == 4) {
					CodecConfig.menu.setUpdating(false);
					CodecConfig.menu.setInputEnabled(false);
				}
			}
		}
	}

	// The helpers below are called only by runStep; each does what its steps need.

	// Steps 21 and 145 change what the screen shows behind the menu or the level, so the
	// background is painted again on the next frame.
	private static void markBackgroundDirty() {
		CodecConfig.dirtyBg = true;
	}

	// True when the level build produced no player, that is when nothing was loaded from the
	// level's records.
	private static boolean isNotLoaded() {
		return CodecConfig.player == null || CodecConfig.playerSprite == null;
	}

	// Unload step 0: the frame of the level left behind the menu is cleared to black.
	private static void clearMenuBackground() {
		if (CodecConfig.screenGraphics != null) {
			CodecConfig.screenGraphics.setColor(0);
			fillRect(CodecConfig.screenGraphics, 0, 0, screenWidth, screenHeight);
		}
	}

	// Step 146: each of the eight slots gets a new actor with its own serial.
	private static void initEntitySlots() {
		for (int slot = 0; slot < CodecConfig.entitySlots.length; ++slot) {
			CodecConfig.entitySlots[slot] = new Actor2();
			CodecConfig.entitySlots[slot].serial = CodecConfig.entityIds++;
		}
	}

	private static int selectedSlot;

	private static void selectEntitySlot(int slot) {
		selectedSlot = slot;
	}

	// Unload step 59, back to the main menu: step 21 replaced the sprite of "/6" entry 8
	// (sprites[0][2]), so the animation that mode 1 step 13 built on it (centerLayer) is built again
	// at x, y on the new sprite.
	private static void loadWidget(int x, int y, boolean rebuild, int entry) {
		if (rebuild) {
			CodecConfig.centerLayer = new SoundEngine(SceneRenderer.sprites[0][2], x, y);
		}
	}

    /*
     * A single Canvas class holds the game's global state as static fields and offers helpers that the
     * rest of the program calls directly: a loading bar and a tiled background, checks on key
     * combinations, a 74-byte save record, allocation of sound channels, throttled vibration, and
     * collision of rectangles against actors and the tiles of layer 1. The save fields move between
     * the in-memory statics and fixed offsets in saveData through writeSave and loadSave, so both must
     * use the same offsets. keyMap must be set before initSaveData or loadSave runs, because both copy
     * or check its first entry. saveData must be loaded before vibrate or isFreshSave is called.
     * collideRects and collideSolids both end in collideTiles, which either redraws or only visits the
     * tiles under a rectangle.
     */

    private static boolean flagN;
    public static byte archiveMode;

    private static int powerB;

    private static int scoreSlotA;
    private static int scoreSlotB;
    private static int saveFlags;

    private static int savedLives;

    public static int level9Unlocked;

    private static long lastTime;

    private static long nextVibrateTime;
    
    /**
     * Draws up to 20 bar segments, where the count is stepIndex*20/stepTotal + 1. In mode 2 the
     * first 10 items weigh 6 each and the total grows by 60. For example, in mode 2 with stepIndex
     * 5 and stepTotal 40, progress is 30 and total is 100, so 30*20/100+1 = 7 segments are drawn. Outside
     * mode 2, stepTotal is the divisor, so it must be non-zero.
     */
    public static void drawProgressBar() {
        if (!CodecConfig.loadDone) {
            // Nothing is drawn until the scene sprite in slot [0][4] has been loaded.
            if (SceneRenderer.sprites[0][4] != null) {
                int progress = CodecConfig.stepIndex;
                int total = CodecConfig.stepTotal;
                if (CodecConfig.loadMode == 2) {
                    progress = (CodecConfig.stepIndex <= 10) ? (CodecConfig.stepIndex * 6) : (CodecConfig.stepIndex + 60);
                    total += 60;
                }
                final int segments = progress * 20 / total + 1;
                for (int i = 0; i < segments && i < 20; ++i) {
                    // Segments go two to a column: i/2 picks the column x = 20 + 20*(i/2), and an
                    // even i takes row 268 while an odd i takes row 289. For example, i=5 gives x
                    // 60 and y 289.
                    final int segX = 20 + i / 2 * 20;
                    final int segY = (i % 2 == 0) ? 268 : 289;
                    final TileLayer tileLayer = SceneRenderer.sprites[0][6];
                    tileLayer.drawSprite(CodecConfig.screenGraphics, 9, segX, segY, 0, 0, 0);
                }
            }
        }
    }
    
    /**
     * Shorthand for createWidgetFull with zero offsets and looping off.
     */
    static TileLayer createWidget(final int id, final int mask, final boolean resetTiles, final boolean enable) {
        return createWidgetFull(id, mask, 0, 0, resetTiles, enable, false);
    }
    
    /**
     * Loads compressed entry id into a new TileLayer and treats mask as a bit mask of tile slots.
     * For example, mask=5 sets bits 0 and 2, so tiles 0 and 2 are reset when resetTiles is true. The loop
     * stops once no higher bits remain.
     */
    private static TileLayer createWidgetFull(final int id, final int mask, final int offsetX, final int offsetY, final boolean resetTiles, final boolean enable, final boolean looping) {
        final TileLayer layer = new TileLayer();
        layer.load(loadCompressed(id), 0);
        if (looping) {
            layer.setLooping(true);
        }
        for (int i = 0; mask >> i != 0; ++i) {
            if ((mask >> i & 0x1) != 0x0) {
                if (resetTiles) {
                    layer.buildPalette(i, 0, -1, -1);
                }
            }
        }
        // The layer is enabled only when both resetTiles and enable are true, so enable alone has no effect.
        if (resetTiles && enable) {
            layer.setEnabled(true);
        }
        return layer;
    }
    
    private static void setTarget(final int bottomMessageId, final int targetY, final boolean b) {
        CodecConfig.targetY = targetY;
        CodecConfig.bottomMessageId = bottomMessageId;
    }
    
    /**
     * Only the low 10 bits of id select the string, so ids wrap at 1024. For example, 0x405 reads
     * string 5.
     */
    static String getLabel(final int id) {
        return getString(id & 0x3FF);
    }
    
    /**
     * Maps a combined key code to one or two held keys, found through Actor2 key slots. Any code
     * not listed, or a listed code with none of its keys held, returns false.
     */
    public static boolean isDeviceKey(final int code) {
        switch (code) {
            case 1028: {
                if (isKeyHeld(Actor2.slotUp()) || isKeyHeld(Actor2.slotNum2())) {
                    return true;
                }
                break;
            }
            case 8256: {
                if (isKeyHeld(Actor2.slotRight()) || isKeyHeld(Actor2.slotNum6())) {
                    return true;
                }
                break;
            }
            case 4112: {
                boolean held = isKeyHeld(Actor2.slotLeft()) || isKeyHeld(Actor2.slotNum4());
                return held;
            }
            case 2304: {
                if (isKeyHeld(Actor2.slotDown()) || isKeyHeld(Actor2.slotNum8())) {
                    return true;
                }
                break;
            }
            case 2: {
                if (isKeyHeld(Actor2.slotNum1())) {
                    return true;
                }
                break;
            }
            case 8: {
                if (isKeyHeld(Actor2.slotNum3())) {
                    return true;
                }
                break;
            }
            case 128: {
                if (isKeyHeld(Actor2.slotNum7())) {
                    return true;
                }
                break;
            }
            case 512: {
                if (isKeyHeld(Actor2.slotNum9())) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Lazily allocates the 256-entry block that paintBackground draws as 16x16 pixels. The block
     * is refilled only when its first entry differs from the fill value, so repeated calls cost
     * one comparison.
     */
    private static void clearPixelBuffer(final int color) {
        if (CodecConfig.pixelBuffer == null) {
            CodecConfig.pixelBuffer = new int[256];
        }
        if (CodecConfig.pixelBuffer[0] != 1342177280) {
            for (int i = 0; i < CodecConfig.pixelBuffer.length; ++i) {
                CodecConfig.pixelBuffer[i] = 1342177280;
            }
        }
    }
    
    /**
     * Tiles the 16x16 pixelBuffer block, with alpha, over the area from the origin to (width, height).
     * pixelBuffer must already be filled by clearPixelBuffer.
     */
    private static void paintBackground(final int x, final int y, final int width, final int height) {
        final int clipX = CodecConfig.screenGraphics.getClipX();
        final int clipY = CodecConfig.screenGraphics.getClipY();
        final int clipWidth = CodecConfig.screenGraphics.getClipWidth();
        final int clipHeight = CodecConfig.screenGraphics.getClipHeight();
        // the filled area starts at the origin and is limited by the current clip
        final int left = (clipX < 0) ? 0 : clipX;
        final int top = (clipY < 0) ? 0 : clipY;
        // The width and height run to the smaller of the area edge and the clip edge. For example,
        // with clip (10,20,100,100), width=240 and height=50, the new clip is left 10, top 20, width
        // min(240,110)-10 = 100 and height min(50,120)-20 = 30.
        final int areaWidth = ((width < clipX + clipWidth) ? width : (clipX + clipWidth)) - left;
        final int areaHeight = ((height < clipY + clipHeight) ? height : (clipY + clipHeight)) - top;
        setClip(CodecConfig.screenGraphics, left, top, areaWidth, areaHeight);
        // Whole 16-pixel blocks are drawn, and the temporary clip crops any block that overhangs
        // the area. The caller's clip is put back afterwards.
        for (int i = 0; i < width; i += 16) {
            for (int j = 0; j < height; j += 16) {
                CodecConfig.screenGraphics.drawRGB(CodecConfig.pixelBuffer, 0, 16, i, j, 16, 16, true);
            }
        }
        setClip(CodecConfig.screenGraphics, clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Builds a new zeroed 74-byte record with default values and resets every in-memory counter
     * that writeSave stores. Byte 36 and Actor2.level both start at 3 so that they agree.
     */
    private static void initSaveData() {
        (CodecConfig.saveData = new byte[74])[7] = 0;
        CodecConfig.saveData[8] = 0;
        CodecConfig.saveData[3] = 0;
        CodecConfig.saveData[4] = 1;
        CodecConfig.saveData[6] = 0;
        CodecConfig.saveData[9] = 0;
        // The first key mapping becomes the stored default, so keyMap must be filled before this
        // runs.
        CodecConfig.saveData[0] = (byte)CodecConfig.keyMap[0];
        CodecConfig.saveData[38] = CodecConfig.archiveMode;
        CodecConfig.saveData[44] = 0;
        CodecConfig.saveData[40] = 0;
        CodecConfig.saveData[49] = 0;
        CodecConfig.saveData[54] = 0;
        CodecConfig.saveData[58] = 0;
        CodecConfig.saveData[62] = 0;
        CodecConfig.saveData[66] = 0;
        CodecConfig.saveData[70] = 0;
        CodecConfig.saveData[71] = 0;
        CodecConfig.saveData[72] = 0;
        CodecConfig.saveData[73] = 0;
        CodecConfig.level8Unlocked = 0;
        CodecConfig.level9Unlocked = 0;
        CodecConfig.level10Unlocked = 0;
        CodecConfig.level11Unlocked = 0;
        CodecConfig.scoreSlotA = 0;
        CodecConfig.scoreSlotB = 0;
        CodecConfig.saveFlags = 0;
        CodecConfig.bestScoreB = 0;
        CodecConfig.bestScoreA = 0;
        CodecConfig.flagN = false;
        CodecConfig.savedPoints = 0;
        CodecConfig.pointsLeft = 0;
        CodecConfig.savedLives = 0;
        CodecConfig.livesLeft = 0;
        CodecConfig.savedPower = 0;
        CodecConfig.powerB = 0;
        CodecConfig.saveData[36] = 3;
        Actor2.level = 3;
        CodecConfig.savedCoins = 0;
        Actor2.bonus = 0;
        CodecConfig.powerB = 0;
        CodecConfig.saveData[37] = 0;
    }
    
    /**
     * Stores each in-memory field as a 4-byte int at a fixed offset: 10 and 14, four ints from 20
     * to 35, 40 and 44, and five ints from 50 to 69. Single bytes go to 18, 38 and 49. The whole
     * array is then written as one record under the fixed name. Any exception is swallowed, so a
     * failed write leaves the in-memory values unchanged and reports nothing.
     */
    public static void writeSave() {
        try {
            ByteUtils.writeIntBigEndian(CodecConfig.scoreSlotA, CodecConfig.saveData, 10);
            ByteUtils.writeIntBigEndian(CodecConfig.scoreSlotB, CodecConfig.saveData, 14);
            CodecConfig.saveData[18] = (byte)CodecConfig.saveFlags;
            CodecConfig.saveData[38] = CodecConfig.archiveMode;
            ByteUtils.writeIntBigEndian(CodecConfig.savedPoints, CodecConfig.saveData, 20);
            ByteUtils.writeIntBigEndian(CodecConfig.savedLives, CodecConfig.saveData, 24);
            ByteUtils.writeIntBigEndian(CodecConfig.savedPower, CodecConfig.saveData, 28);
            ByteUtils.writeIntBigEndian(CodecConfig.savedCoins, CodecConfig.saveData, 32);
            ByteUtils.writeIntBigEndian(CodecConfig.bestScoreA, CodecConfig.saveData, 44);
            ByteUtils.writeIntBigEndian(CodecConfig.bestScoreB, CodecConfig.saveData, 40);
            ByteUtils.writeIntBigEndian(CodecConfig.pointsLeft, CodecConfig.saveData, 50);
            ByteUtils.writeIntBigEndian(CodecConfig.level8Unlocked, CodecConfig.saveData, 54);
            ByteUtils.writeIntBigEndian(CodecConfig.level9Unlocked, CodecConfig.saveData, 58);
            ByteUtils.writeIntBigEndian(CodecConfig.level10Unlocked, CodecConfig.saveData, 62);
            ByteUtils.writeIntBigEndian(CodecConfig.level11Unlocked, CodecConfig.saveData, 66);
            if (CodecConfig.flagN) {
                CodecConfig.saveData[49] = 1;
            }
            else {
                CodecConfig.saveData[49] = 0;
            }
            writeRecord("LegoBatman", CodecConfig.saveData, 0, CodecConfig.saveData.length);
        }
        catch (Exception ex) {}
    }
    
    /**
     * With no stored record, the defaults are built and written at once, so the next load finds a
     * record. Otherwise every writeSave offset is read back.
     */
    private static void loadSave() {
        if ((CodecConfig.saveData = readRecord("LegoBatman")) == null) {
            initSaveData();
            writeSave();
        }
        else {
            CodecConfig.scoreSlotA = ByteUtils.readIntBigEndian(CodecConfig.saveData, 10);
            CodecConfig.scoreSlotB = ByteUtils.readIntBigEndian(CodecConfig.saveData, 14);
            CodecConfig.saveFlags = CodecConfig.saveData[18];
            CodecConfig.archiveMode = CodecConfig.saveData[38];
            // Each chained assignment fills both the saved value and its live counterpart: score
            // from savedPoints, livesLeft from savedLives, powerB from savedPower and coinsTotal from
            // savedCoins.
            CodecConfig.score = (CodecConfig.savedPoints = ByteUtils.readIntBigEndian(CodecConfig.saveData, 20));
            CodecConfig.livesLeft = (CodecConfig.savedLives = ByteUtils.readIntBigEndian(CodecConfig.saveData, 24));
            CodecConfig.powerB = (CodecConfig.savedPower = ByteUtils.readIntBigEndian(CodecConfig.saveData, 28));
            CodecConfig.coinsTotal = (CodecConfig.savedCoins = ByteUtils.readIntBigEndian(CodecConfig.saveData, 32));
            CodecConfig.bestScoreB = ByteUtils.readIntBigEndian(CodecConfig.saveData, 40);
            CodecConfig.bestScoreA = ByteUtils.readIntBigEndian(CodecConfig.saveData, 44);
            CodecConfig.pointsLeft = ByteUtils.readIntBigEndian(CodecConfig.saveData, 50);
            CodecConfig.level8Unlocked = ByteUtils.readIntBigEndian(CodecConfig.saveData, 54);
            CodecConfig.level9Unlocked = ByteUtils.readIntBigEndian(CodecConfig.saveData, 58);
            CodecConfig.level10Unlocked = ByteUtils.readIntBigEndian(CodecConfig.saveData, 62);
            CodecConfig.level11Unlocked = ByteUtils.readIntBigEndian(CodecConfig.saveData, 66);
            Actor2.level = CodecConfig.saveData[36];
            CodecConfig.flagN = (CodecConfig.saveData[49] == 1);
            // Byte 37 is cleared on every load, so its value never carries across a restart.
            CodecConfig.saveData[37] = 0;
        }
        // The stored key mapping is checked against keyMap. If no entry matches, it falls back to
        // keyMap[0], so saveData[0] always holds a known mapping after loading.
        boolean b = false;
        for (int i = 0; i < CodecConfig.keyMap.length; ++i) {
            if (CodecConfig.keyMap[i] == CodecConfig.saveData[0]) {
                b = true;
                break;
            }
        }
        if (!b) {
            CodecConfig.saveData[0] = (byte)CodecConfig.keyMap[0];
        }
    }
    
    /**
     * True when the checked bytes still hold the values initSaveData gives them. The offsets 54 to
     * 66 are checked only as the single bytes at those positions.
     */
    public static boolean isFreshSave() {
        return CodecConfig.saveData[7] == 0 && CodecConfig.saveData[8] == 0 && CodecConfig.saveData[3] == 0 && CodecConfig.saveData[6] == 0 && CodecConfig.saveData[9] == 0 && CodecConfig.saveData[0] == (byte)CodecConfig.keyMap[0] && CodecConfig.saveData[54] == 0 && CodecConfig.saveData[58] == 0 && CodecConfig.saveData[62] == 0 && CodecConfig.saveData[66] == 0;
    }
    
    /**
     * Keeps bytes 0 to 4, including the vibration setting at byte 3, and resets the rest to
     * defaults. It then writes the record and reloads it, so the in-memory fields match what was
     * stored.
     */
    public static void rewriteSave() {
        try {
            final byte[] array = new byte[5];
            for (int i = 0; i < 5; ++i) {
                array[i] = CodecConfig.saveData[i];
            }
            initSaveData();
            for (int j = 0; j < 5; ++j) {
                CodecConfig.saveData[j] = array[j];
            }
            writeSave();
            loadSave();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Switches layer layerIndex to mode 0 before drawing the label at (x, y) with anchor.
     */
    private static void drawMenuItem(final int layerIndex, final int n2, final String text, final int x, final int y, final int anchor) {
        CodecConfig.layers[layerIndex].setMode(0);
        CodecConfig.layers[layerIndex].drawText(CodecConfig.screenGraphics, text, x, y, anchor);
    }
    
    private static void clearScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, CodecConfig.screenWidth, CodecConfig.screenHeight);
    }
    
    /**
     * Packs the rectangle as {minX, minY, maxX, maxY}, the layout collideRects compares against
     * each actor's bounds, and takes the non-b path.
     */
    public static void collideAt(final int minX, final int minY, final int maxX, final int maxY, final boolean b, final Actor2 actor) {
        collideRects(new int[] { minX, minY, maxX, maxY }, false, actor);
    }
    
    /**
     * Walks the linked list of actors in bucket 8 when b is set, or in bucket 6 otherwise, and
     * redraws the tiles under each overlap. Returns true only for the special cases of kinds 13,
     * 24 and 5 below.
     */
    public static boolean collideRects(final int[] rect, final boolean b, final Actor2 actor) {
        boolean hit = false;
        int i;
        if (b) {
            i = 8;
        }
        else {
            i = 6;
        }
        Actor2 next = Actor2.actorBuckets[i];
        while (next != null) {
            // Without b, an actor is hit when the rectangle's bottom edge lies inside its vertical
            // span and the two overlap horizontally. With b, the stricter checks below decide.
            if (b || (rect[3] <= next.bounds[3] && rect[3] >= next.bounds[1] && rect[0] <= next.bounds[2] && rect[2] >= next.bounds[0])) {
                if (b) {
                    Actor2.refreshFrameGraphics();
                    // Kinds 5, 13 and 24 pass through every candidate while the current platform's
                    // first stat is 0.
                    if ((actor.kind == 5 || actor.kind == 13 || actor.kind == 24) && (Actor2.platform != null && Actor2.platform.stats[0] == 0)) {
                        next = next.next;
                        continue;
                    }
                    // In b mode, kind 6 never collides. Otherwise the rectangles must overlap on
                    // both axes, and the rectangle must not start left of the candidate's left
                    // edge.
                    if (actor.kind == 6 || rect[1] > next.bounds[3] || rect[3] < next.bounds[1] || rect[0] > next.bounds[2] || rect[2] < next.bounds[0]) {
                        next = next.next;
                        continue;
                    }
                    if (rect[0] < next.bounds[0]) {
                        next = next.next;
                        continue;
                    }
                }
                // The intersection rectangle is computed from the larger minimums and smaller
                // maximums. It is the region whose tiles are redrawn.
                final int left = (rect[0] > next.bounds[0]) ? rect[0] : next.bounds[0];
                final int top = (rect[1] > next.bounds[1]) ? rect[1] : next.bounds[1];
                final int right = (rect[2] < next.bounds[2]) ? rect[2] : next.bounds[2];
                final int bottom = (rect[3] < next.bounds[3]) ? rect[3] : next.bounds[3];
                if (actor.kind == 13 || actor.kind == 24) {
                    if (right > 0) {
                        hit = true;
                    }
                }
                else if (b && next.bounds[2] - rect[0] > 26) {
                    final int screenY = actor.screenY;
                    final int altitude = actor.altitude;
                    final int candidateTop = next.bounds[1];
                    final int offsetX = actor.posX - next.posX;
                    final int height;
                    // altitude and the horizontal offset are 8.8 fixed point, rounded by +128>>8.
                    // For example, altitude 640 becomes 3. The result is true for kind 5 when its
                    // adjusted screenY lies below the candidate's top plus half the offset, the
                    // intersection is more than 40 pixels tall, and the actor is left of the
                    // candidate's right edge.
                    if (screenY - (altitude + 128 >> 8) - 44 > candidateTop + (offsetX + 128 >> 8) / 2 && (((height = top - bottom) < 0) ? (-height) : height) > 40 && right > 0 && actor.kind == 5 && actor.screenX < next.bounds[2]) {
                        hit = true;
                    }
                }
                // The -1 turns the exclusive right and bottom edges into inclusive pixels before
                // the tile conversion.
                collideTiles(left, top, right - 1, bottom - 1, false);
                // Only the player sprite is checked against every actor in the bucket. Any other
                // actor stops at its first overlap.
                if (actor != playerSprite) {
                    break;
                }
            }
            next = next.next;
        }
        return hit;
    }
    
    static void setSoundMode(final int soundMode) {
        CodecConfig.soundMode = soundMode;
    }
    
    /**
     * Advances soundMode and wraps it at the table length. For example, with a length of 3 it
     * goes 0, 1, 2, 0.
     */
    static int nextSoundMode() {
        if (++CodecConfig.soundMode >= CodecConfig.soundModeLabels.length) {
            CodecConfig.soundMode = 0;
        }
        return CodecConfig.soundMode;
    }
    
    /**
     * soundMode 0 allows both sound classes, 1 allows only class 0, and 2 allows only the other
     * class. playSound uses these checks.
     */
    static boolean canUseFirstChannels() {
        return CodecConfig.soundMode == 0 || CodecConfig.soundMode == 1;
    }
    
    static boolean canUseSecondChannels() {
        return CodecConfig.soundMode == 0 || CodecConfig.soundMode == 2;
    }
    
    /**
     * Latches a sound only while none is pending (queuedSound is -1). Later calls are ignored
     * until the latch is reset.
     */
    static void queueSound(final int soundClass, final int soundId, final boolean loop, final int delay) {
        if (CodecConfig.queuedSound == -1) {
            CodecConfig.queuedSound = soundId;
            CodecConfig.queuedSoundClass = soundClass;
            CodecConfig.queuedLoop = loop;
            CodecConfig.queuedDelay = delay;
        }
    }
    
    /**
     * Plays sound soundId in class soundClass. Class 0 owns channel 0 exclusively, and any other class shares
     * channels 1 and 2. A negative id is ignored, and sounds 5, 6 and 26 are muted while
     * difficulty or invulnTimer is positive.
     */
    static void playSound(final int soundClass, final int soundId, final boolean loop) {
        if (soundId < 0) {
            return;
        }
        if ((Actor2.difficulty > 0 || Actor2.invulnTimer > 0) && (soundId == 5 || soundId == 6 || soundId == 26)) {
            return;
        }
        // Per-sound priority from soundPriorities: a lower value outranks a higher one when channels
        // must be reused.
        final int priority = CodecConfig.soundPriorities[soundId];
        int channel = soundClass;
        if (!canUseFirstChannels() && channel == 0) {
            return;
        }
        if (!canUseSecondChannels() && channel == 1) {
            return;
        }
        try {
            if (channel != 0) {
                for (int i = 0; i < 3; ++i) {
                    // A sound already recorded on, or playing on, any channel is not started
                    // again, so a repeated trigger doesn't stack.
                    if ((CodecConfig.channelBusy[i] && CodecConfig.channelSound[i] == soundId) || (SoundEngine.isPlaying(i) && SoundEngine.getSoundId(i) == soundId)) {
                        return;
                    }
                }
                // In shell state 14 outside the game, an idle channel 0 is used first.
                if (CodecConfig.screenState == 14 && !isInGame() && !CodecConfig.channelBusy[0] && !SoundEngine.isPlaying(0)) {
                    channel = 0;
                }
                else if (!CodecConfig.channelBusy[1] && !SoundEngine.isPlaying(1)) {
                    channel = 1;
                }
                else if (!CodecConfig.channelBusy[2] && !SoundEngine.isPlaying(2)) {
                    channel = 2;
                }
                else {
                    // both channels are busy: replace the one with the lower priority, or the older one
                    if (priority >= CodecConfig.channelPriority[1] && priority >= CodecConfig.channelPriority[2]) {
                        return;
                    }
                    if (priority < CodecConfig.channelPriority[1] && priority < CodecConfig.channelPriority[2]) {
                        if (CodecConfig.channelPriority[1] > CodecConfig.channelPriority[2]) {
                            channel = 1;
                        }
                        else if (CodecConfig.channelPriority[1] < CodecConfig.channelPriority[2]) {
                            channel = 2;
                        }
                        else if (CodecConfig.channelStartTime[1] < CodecConfig.channelStartTime[2]) {
                            channel = 1;
                        }
                        else {
                            channel = 2;
                        }
                    }
                    else if (priority < CodecConfig.channelPriority[1]) {
                        channel = 1;
                    }
                    else {
                        channel = 2;
                    }
                }
            }
            else {
                // Channel 0 restarts a different sound at once but skips the same id while it is
                // still playing.
                if (SoundEngine.isPlaying(0) && CodecConfig.lastSoundId == soundId) {
                    return;
                }
                CodecConfig.lastSoundId = soundId;
            }
            SoundEngine.stopChannel(channel);
            SoundEngine.playSound(channel, soundId, loop ? 0 : 1, 100, priority);
            // This bookkeeping is what later calls read when they compare duplicates, priorities
            // and ages.
            CodecConfig.channelSound[channel] = soundId;
            CodecConfig.channelPriority[channel] = priority;
            CodecConfig.channelStartTime[channel] = System.currentTimeMillis();
            CodecConfig.channelBusy[channel] = true;
        }
        catch (Exception ex) {}
    }
    
    static void stopSoundChannel(final int channel) {
        SoundEngine.stopChannel(channel);
    }
    
    static void playMoveSound() {
        playSound(1, 31, false);
    }
    
    static void playClickSound() {
        playSound(1, 11, false);
    }
    
    static void playBackSound() {
        playSound(1, 3, false);
    }
    
    /**
     * Vibrates only when byte 3 of the save is 1, at most once per 200 ms. The interval is
     * measured against lastTime rather than the clock, so it moves only as lastTime is advanced.
     */
    public static void vibrate(final int duration) {
        if (CodecConfig.saveData[3] == 1) {
            try {
                if (CodecConfig.nextVibrateTime < CodecConfig.lastTime) {
                    CodecConfig.display.vibrate(duration);
                    CodecConfig.nextVibrateTime = CodecConfig.lastTime + 200L;
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Passes true so the tiles under the rectangle are only visited, never drawn.
     */
    public static void collideSolids(final int[] rect, final boolean b) {
        collideTiles(rect[0], rect[1], rect[2], rect[3], true);
    }
    
    /**
     * Converts the pixel rectangle into 16-pixel tile coordinates on layer 1. It adds the layer's
     * x offset from attribute 13 and its y scroll, then clamps each value to [0, columns-1] or [0,
     * rows-1]. For example, x 40 with offset 10 gives (50>>4) = tile 3.
     */
    private static void collideTiles(final int left, final int top, final int right, final int bottom, final boolean visitOnly) {
        final int scrollX = SoundEngine.layerAttributes[1][13];
        final int scrollY = SoundEngine.getScrollY(1);
        final int tileLeft = left + scrollX >> 4;
        final int tileTop = top + scrollY >> 4;
        final int tileRight = right + scrollX >> 4;
        final int tileBottom = bottom + scrollY >> 4;
        final int cappedLeft = (SoundEngine.layerAttributes[1][2] - 1 < tileLeft) ? (SoundEngine.layerAttributes[1][2] - 1) : tileLeft;
        final int firstColumn = (cappedLeft < 0) ? 0 : cappedLeft;
        final int cappedTop = (SoundEngine.layerAttributes[1][3] - 1 < tileTop) ? (SoundEngine.layerAttributes[1][3] - 1) : tileTop;
        final int firstRow = (cappedTop < 0) ? 0 : cappedTop;
        final int cappedRight = (SoundEngine.layerAttributes[1][2] - 1 < tileRight) ? (SoundEngine.layerAttributes[1][2] - 1) : tileRight;
        final int lastColumn = (cappedRight < 0) ? 0 : cappedRight;
        final int cappedBottom = (SoundEngine.layerAttributes[1][3] - 1 < tileBottom) ? (SoundEngine.layerAttributes[1][3] - 1) : tileBottom;
        final int lastRow = (cappedBottom < 0) ? 0 : cappedBottom;
        final int columns = SoundEngine.layerAttributes[1][2];
        for (int i = firstRow; i <= lastRow; ++i) {
            int cellIndex = firstColumn + i * columns;
            for (int j = firstColumn; j <= lastColumn; ++j) {
                int shiftX = 0;
                int shiftY = 0;
                final int tileIndex;
                // Bits 0 and 1 of the tile index shift where the tile is drawn by 16 pixels in x
                // and y.
                if (((tileIndex = SoundEngine.getTileFlags(1, j, i)) & 0x1) != 0x0) {
                    shiftX = 16;
                }
                if ((tileIndex & 0x2) != 0x0) {
                    shiftY = 16;
                }
                // cellIndex tracks the linear tile index. The walk stops entirely once it passes
                // (rows+1)*(columns+1).
                if (cellIndex > (SoundEngine.layerAttributes[1][3] + 1) * (SoundEngine.layerAttributes[1][2] + 1)) {
                    return;
                }
                // with visitOnly set the tiles are only visited, not drawn
                if (!visitOnly) {
                    try {
                        // A tile that fails to draw is skipped without stopping the rest of the
                        // rectangle.
                        CodecConfig.baseTileset.drawSprite(CodecConfig.screenGraphics, SoundEngine.getTileAt(1, j, i), (j << 4) - scrollX + shiftX, (i << 4) - scrollY + shiftY, tileIndex, 0, 0);
                    }
                    catch (Exception ex) {}
                }
                ++cellIndex;
            }
        }
    }

    /*
     * Parses a packed cinematic script into parallel static arrays, then starts, activates and stops
     * groups of script entries, called tracks, by their numeric ID. parseCinematics must run before
     * any other method, because every later lookup reads the track tables and per-entry arrays it
     * allocates. A track's entries are contiguous, starting at the sum of the lengths of all earlier
     * tracks. startCinematic finds a track by ID and hands its index to beginCinematic, which records
     * the entry range. stopCinematic later deactivates that same range, so the two calls are meant to
     * be paired.
     */

    /* package */ 

    /**
     * The arrays from here to backSprites are indexed by global entry number and are sized to
     * cinematicCount by parseCinematics. cineEntryOffsets has one extra slot for the end offset.
     */
    private static short[] cineEntryOffsets;

    private static int[] entryLinkB;

    private static int currentCinematicId;

    /**
     * phaseTimer is incremented once per beginCinematic call and is never reset in this class.
     */
    private static int phaseTimer;
    static boolean fxActive;

    // 16-bit values in the script are little-endian signed shorts.
    private static void parseCinematics(byte[] src) {
        // Makes two passes over the script. The first reads, for each track, a 2-byte ID and a
        // 1-byte entry count, and sums the counts. The second walks every entry's commands mainly
        // to advance off, so that entry i spans cineEntryOffsets[i] up to cineEntryOffsets[i+1].
        cinematicCount = 0;
        // Offsets are kept as short here and in cineEntryOffsets, so the walk assumes every offset
        // fits below 32768.
        short off = 1;
        cineTrackCount = src[0] & 0xFF;
        cineTrackIds = new short[cineTrackCount];
        cineTrackLengths = new byte[cineTrackCount];
        cinematicFlags = new byte[cineTrackCount];
        for (int t = 0; t < cineTrackCount; t++) {
            cineTrackIds[t] = (short)(src[off++] & 0xFF);
            // The low byte is read first and the high byte is merged in afterwards. For example,
            // bytes 0x34 then 0x12 give ID 0x1234.
            cineTrackIds[t] = (short)(((src[off++] & 0xFF) << 8) | (cineTrackIds[t] & 0xFF));
            cineTrackLengths[t] = src[off++];
            cinematicCount += cineTrackLengths[t];
        }
        cineEntryOffsets = new short[cinematicCount + 1];
        cineVisible = new boolean[cinematicCount];
        entryParent = new int[cinematicCount];
        cineData = new byte[cinematicCount];
        bitmapData = new byte[cinematicCount];
        entryLinkB = new int[cinematicCount];
        entryEndOffsets = new int[cinematicCount];
        cineStarts = new int[cinematicCount];
        entryCounters = new int[cinematicCount];
        counters = new int[cinematicCount];
        sprites = new Actor2[cinematicCount];
        backSprites = new Actor2[cinematicCount];
        // The script is kept so that activateEntry can reread entry headers later using the stored
        // offsets.
        scriptData = src;
        int index = 0;
        for (int t = 0; t < cineTrackCount; t++) {
            // The track flag starts at 0 and becomes 1 if any command in any of the track's
            // entries has code 75.
            cinematicFlags[t] = 0;
            for (int a = 0; a < cineTrackLengths[t]; a++) {
                // Each entry header holds a type byte and a flag byte, then a 2-byte field only
                // for types 2 and 3, then a 2-byte command count. Only the type 2 field is kept,
                // as spriteKey.
                cineEntryOffsets[index] = (short)off;
                cineData[index] = src[off++];
                bitmapData[index] = src[off++];
                // spriteKey stays -1 for entries that are not type 2, and that -1 is what reaches
                // markTemplateUsed for code 25.
                short spriteKey = -1;
                if (cineData[index] == 2 || cineData[index] == 3) {
                    if (cineData[index] == 2) {
                        spriteKey = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                    }
                    off += 2;
                }
                short opCount = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                off += 2;
                // Each command skips 2 bytes, then reads a count byte and that many sub-commands.
                // Each sub-command is a code byte followed by operands whose length depends on the
                // code.
                for (int i = 0; i < opCount; i++) {
                    off += 2;
                    byte opcount = src[off++];
                    for (int j = 0; j < opcount; j++) {
                        short objId;
                        // Every code the script uses must be listed here with its exact operand
                        // size. An unlisted code advances off by the code byte only, which
                        // misaligns every offset that follows.
                        switch (src[off++] & 0xFF) {
                        case 11:
                            // These fields are overwritten each time code 11 appears, so after
                            // parsing they hold the values from the last code 11 in the whole
                            // script.
                            lastScrollX = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                            lastScrollY = (short) ((src[off + 3] & 0xFF) << 8 | src[off + 2] & 0xFF);
                            off += 4;
                            break;
                        case 12:
                            off += 4;
                            break;
                        case 13:
                            off += 5;
                            break;
                        case 21:
                            off += 4;
                            break;
                        case 22:
                            off += 2;
                            break;
                        case 23:
                            off += 4;
                            break;
                        case 24:
                            off += 4;
                            break;
                        case 25:
                            // Code 25 is the only code whose operands are acted on during parsing.
                            // It passes both shorts and the entry's spriteKey to
                            // Actor2.markTemplateUsed.
                            objId = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                            off += 2;
                            short objId2 = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                            off += 2;
                            Actor2.markTemplateUsed(objId, spriteKey, objId2);
                            break;
                        case 26:
                            off += 6;
                            break;
                        case 31:
                            off += 4;
                            break;
                        case 32:
                            off += 2;
                            break;
                        case 34:
                            off += 4;
                            break;
                        case 35:
                            off += 6;
                            break;
                        case 36:
                            off += 8;
                            break;
                        case 37:
                            off += 2;
                            break;
                        case 38:
                            off += 4;
                            break;
                        case 39:
                            off += 6;
                            break;
                        case 41:
                            off += 4;
                            break;
                        case 42:
                            off++;
                            break;
                        case 43:
                            off += 4;
                            break;
                        case 44:
                            off += 4;
                            break;
                        case 50:
                            off += 4;
                            break;
                        case 51:
                            off += 4;
                            break;
                        case 52:
                            off += 4;
                            break;
                        case 53:
                            off += 2;
                            break;
                        case 54:
                            off += 2;
                            break;
                        case 55:
                            off += 10;
                            break;
                        case 56:
                            off += 4;
                            break;
                        case 57:
                            off += 8;
                            break;
                        case 58:
                            off += 4;
                            break;
                        case 59:
                            off += 8;
                            break;
                        case 60:
                            off += 6;
                            break;
                        case 61:
                            off += 6;
                            break;
                        case 62:
                            off += 2;
                            break;
                        case 63:
                            off += 8;
                            break;
                        case 64:
                            off += 2;
                            break;
                        case 65:
                            off += 6;
                            break;
                        case 66:
                            off += 6;
                            break;
                        case 67:
                            off += 4;
                            break;
                        case 68:
                            off += 6;
                            break;
                        case 69:
                            off += 2;
                            break;
                        case 70:
                            off += 2;
                            break;
                        case 71:
                            off += 2;
                            break;
                        case 72:
                            off += 6;
                            break;
                        case 73:
                            off += 2;
                            break;
                        case 74:
                            off += 4;
                            break;
                        case 75:
                            // Code 75 has no operand bytes, so off is not advanced.
                            cinematicFlags[t] = 1;
                            break;
                        case 76:
                            off += 2;
                            break;
                        }
                    }
                }
                index++;
            }
        }
        // This end offset gives the last entry an upper bound, so cineStarts for it is read from
        // this slot.
        cineEntryOffsets[cinematicCount] = (short)off;
    }

    private static void activateEntry(int idx, boolean withDialog) {
        // Deactivating first releases any actor still bound to this slot before the entry is
        // re-bound.
        deactivateEntry(idx);
        cineVisible[idx] = true;
        entryParent[idx] = -1;
        entryLinkB[idx] = -1;
        // cineStarts begins at the start of the following entry, which is the end of this entry's
        // data.
        cineStarts[idx] = cineEntryOffsets[idx + 1];
        entryCounters[idx] = 0;
        counters[idx] = 0;
        int off = cineEntryOffsets[idx];
        // Skips the type and flag bytes so that off points at the optional 2-byte field.
        off += 2;
        // For type 2, the stored key is looked up. A found actor is bound to the slot and sets
        // Actor2.fastForward, and only the listed kinds and weapon kinds also receive command 22.
        // deactivateEntry later sends command 23 and clears fastForward.
        switch (cineData[idx]) {
        case 2:
            short objId = (short) ((scriptData[off + 1] & 0xFF) << 8 | scriptData[off] & 0xFF);
            off += 2;
            Actor2 object;
            if ((object = Actor2.findByKey(objId)) != null) {
                Actor2.fastForward = true;
                sprites[idx] = object;
                if (object.kind != 3 && object.kind != 1 && object.kind != 6 && object.kind != 5 && object.kind != 2 && object.kind != 46 && !Actor2.isWeaponKind(object.kind)) {
                    break;
                }
                object.onCommand(22, -1, -1);
            }
            break;
        case 3:
            off += 2;
            break;
        }
        // For type 2 this skips the command count, so entryEndOffsets points at the entry's first
        // command.
        off += 2;
        entryEndOffsets[idx] = off;
        // Bit 0x2 of the entry's flag byte records withDialog. 0xFD keeps every other bit, and
        // clearCinematicFlags clears the same bit for a whole track.
        if (withDialog) {
            bitmapData[idx] |= 0x2;
        } else {
            bitmapData[idx] &= 0xFD;
        }
    }

    /**
     * Sends command 23 to the bound actor unless it is kind 40, 47 or 57, or kind 6 with attribute
     * 29 equal to 1. A kind 5 actor is then restored or set back to state 0 depending on isInGame,
     * except that states 137, 138, 2 and 132 are left alone outside the game.
     */
    private static void deactivateEntry(int idx) {
        Actor2 characterObject;
        cineVisible[idx] = false;
        if ((characterObject = sprites[idx]) != null) {
            Actor2.fastForward = false;
            if ((characterObject.kind != 6 || characterObject.record[29] != 1) && characterObject.kind != 40 && characterObject.kind != 47 && characterObject.kind != 57) {
                characterObject.onCommand(23, -1, -1);
                if (characterObject.kind == 5) {
                    if (isInGame()) {
                        characterObject.setStateOnly(0);
                    } else if (characterObject.state != 137 && characterObject.state != 138 && characterObject.state != 2 && characterObject.state != 132) {
                        characterObject.changeState(0);
                    }
                }
            }
        }
        // Both slots are cleared in every case, even when no actor was bound.
        sprites[idx] = null;
        backSprites[idx] = null;
    }

    /**
     * Clears bit 0x2 on every entry of the matching track and returns whether the ID was found.
     * The track's first entry is the prefix sum of earlier lengths: with lengths 3 and 4 before
     * it, track 2 starts at entry 7.
     */
    private static boolean clearCinematicFlags(int cID) {
        for (int t = 0; t < cineTrackCount; t++) {
            if (cineTrackIds[t] == cID) {
                int first = 0;
                for (int i = 0; i < t; i++) {
                    first += cineTrackLengths[i];
                }
                for (int i = 0; i < cineTrackLengths[t]; i++) {
                    bitmapData[first + i] = (byte)(bitmapData[first + i] & 0xFFFFFFFD);
                }
                return true;
            }
        }
        return false;
    }

    private static boolean startCinematic(int cID, boolean fastForward) {
        // IDs 0, any negative ID and 65535 are rejected before any state changes.
        if (cID <= 0 || cID == 65535) {
            return false;
        }
        // The player reset, the lastPlayer state and the fx and skip flags are all applied before the
        // lookup, so they still take effect when the ID matches no track and false is returned.
        if (playerSprite.state == 126 || playerSprite.state == 127) {
            playerSprite.changeState(0);
        }
        Actor2.lastPlayer.stopInState(0);
        fxActive = false;
        canSkip = fastForward;
        // setTarget is skipped only when fastForward is set together with inTransition, levelNumber
        // 0 and ID 404 all at once.
        if (fastForward && (!inTransition || levelNumber != 0 || cID != 404)) {
            setTarget(-2, 11, false);
        }
        for (int t = 0; t < cineTrackCount; t++) {
            if (cineTrackIds[t] == cID) {
                currentCinematicId = cID;
                beginCinematic(t);
                return true;
            }
        }
        return false;
    }

    private static void beginCinematic(int cidx) {
        // setGameState(2) runs before the player is hidden and the entries are activated.
        // stopCinematic uses setGameState(3) after deactivating them.
        setGameState(2);
        phaseTimer++;
        Actor2 object = activeSprite;
        pendingSprite = null;
        if (playerSprite != null) {
            playerSprite.hidden = true;
            // A player with a rider is reset to state 0 and detached from its rider before the
            // cinematic begins.
            if (playerSprite.rider != null) {
                playerSprite.changeState(0);
                playerSprite.detachRider();
            }
        }
        int idx = 0;
        for (int i = 0; i < cidx; i++) {
            idx += cineTrackLengths[i];
        }
        // This range is remembered for stopCinematic. Starting another track overwrites it without
        // deactivating the previous range.
        activeStart = idx;
        activeCount = cineTrackLengths[cidx];
        for (int i = 0; i < activeCount; i++) {
            // Entries begun here always have the dialog bit cleared.
            activateEntry(activeStart + i, false);
        }
    }

    /**
     * Activates a track's entries with or without the dialog bit but leaves activeStart and
     * activeCount untouched, so stopCinematic does not deactivate these entries. An unknown ID
     * does nothing.
     */
    private static void activateCinematic(int cID, boolean withDialog) {
        for (int t = 0; t < cineTrackCount; t++) {
            if (cineTrackIds[t] == cID) {
                int idx = 0;
                for (int i = 0; i < t; i++) {
                    idx += cineTrackLengths[i];
                }
                for (int i = 0; i < cineTrackLengths[t]; i++) {
                    activateEntry(idx + i, withDialog);
                }
                return;
            }
        }
    }

    private static void stopCinematic() {
        // Needs playerSprite to be set. The player always receives command 23, even when the
        // cinematic was never begun.
        playerSprite.onCommand(23, -1, -1);
        // Before any beginCinematic, activeCount is 0, so this loop does nothing and only
        // setGameState(3) runs.
        for (int i = 0; i < activeCount; i++) {
            deactivateEntry(activeStart + i);
        }
        setGameState(3);
    }

    /*
     * Plays scripted cinematics: each cinematic owns a byte range of the shared scriptData, split into
     * keyframes that each carry a frame number and a list of opcode commands. Every call to
     * advanceScript moves one cinematic on by one frame. When the frame counter reaches the next
     * keyframe it runs that keyframe's commands and works out a per-frame step towards the position
     * set by the following keyframe. On the frames in between it moves the camera, sprite or back
     * sprite by that step. updateBackgroundCinematics drives every visible cinematic outside the
     * active window and restarts or stops each one when its script ends, while skipCinematic stops the
     * current cinematic and starts cineSlot. All of these methods share the static per-cinematic
     * arrays, and camera moves also rewrite player's position.
     */

    /**
     * All cinematic state is static and held in parallel arrays indexed by cinematic number, so every
     * method here works on one shared set of cinematics rather than on an instance.
     */

    static int phase;
    private static int[] valueTable;
    static int pointX;
    static int pointY;

    public static int stateFlags;

    static short[][] shortTable;
    /**
     * Set to true whenever a cinematic moves the camera, through opcode 11 or camera
     * interpolation; opcode 12 moves the camera without setting it.
     */
    private static boolean objectsUpdated;

    /**
     * Gates opcodes 57 and 59 in opposite ways: 57 runs its command only while this is true and 59
     * only while it is false, and both consume their arguments either way.
     */
    private static boolean scriptCondition;
    static short shortParam;

    /**
     * Advances cinematic i by one frame and returns true only if its script had already ended
     * before this call; in that case the frame counter is not advanced. Otherwise it increments
     * the counter, compares it with the frame number of the keyframe at entryEndOffsets[i], and
     * either runs that keyframe or, if flag bit 1 is set, moves the target by the stored step. The
     * call that runs the last keyframe still returns false, so the caller learns of the end one
     * call later.
     */
    private static boolean advanceScript(int i) {
        if (entryEndOffsets[i] == -1) {
            return true;
        }
        // Incremented before the comparison, so a keyframe stamped with frame 5 runs on the call
        // that takes the counter from 4 to 5.
        entryParent[i]++;
        int headerOffset = entryEndOffsets[i];
        // Keyframe header: bytes 0 and 1 hold the frame number as a signed little-endian short
        // (0x05, 0x00 gives 5), byte 2 holds the command count, and the commands follow. Every
        // short argument below is read with the same pattern.
        short scriptHeader = (short) ((scriptData[headerOffset + 1] & 0xff) << 8 | scriptData[headerOffset] & 0xff);

        // The current frame has reached the next keyframe: run its commands
        if (entryParent[i] == scriptHeader) {
            // Skips the two frame bytes so that the unsigned count byte is read next; a count of 0
            // runs no commands but still counts as a keyframe.
            int readOffset = entryEndOffsets[i] + 2;
            int count = scriptData[readOffset++] & 0xff;

            // Each command is one opcode byte followed by its arguments. Every case must advance
            // readOffset by exactly its argument size, or the next opcode is read from inside an
            // argument. Opcodes that are not listed fall to default and consume no bytes.
            for (int idx = 0; idx < count; idx++) {
                int command = scriptData[readOffset++] & 0xff;
                switch (command) {
                    case 11: {
                        // Move the camera
                        short x = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short y = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // x and y are the pixel scroll for layer 1, with no centering, unlike
                        // opcode 12.
                        SoundEngine.setScroll(1, x, y);
                        // Read back from SoundEngine after setScroll rather than copied from x and
                        // y, so player holds whatever scroll SoundEngine kept, in 8.8 fixed point.
                        player.posX = SoundEngine.layerAttributes[1][13] << 8;
                        player.posY = SoundEngine.getScrollY(1) << 8;
                        // Only opcode 11 and camera interpolation call updateObjects; opcode 12
                        // does not.
                        Actor2.updateObjects();
                        objectsUpdated = true;
                        pendingSprite = null;
                        break;
                    }
                    case 12: {
                        // Center the camera on a point
                        short x = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short y = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // Example: point (200, 120) with viewWidth 176 and viewHeight 208
                        // scrolls to (112, 16), because 200 - 88 = 112 and 120 - 104 = 16.
                        SoundEngine.setScroll(1, x - viewWidth / 2, y - viewHeight / 2);
                        player.posX = SoundEngine.layerAttributes[1][13] << 8;
                        player.posY = SoundEngine.getScrollY(1) << 8;
                        pendingSprite = null;
                        break;
                    }
                    case 13:
                        // Arguments are skipped
                        readOffset++;
                        readOffset += 2;
                        readOffset += 2;
                        break;
                    case 21: {
                        // Place the sprite
                        short x = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short y = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // A null sprite slot is tolerated here: the coordinates are still
                        // consumed, so the following commands stay aligned.
                        if (sprites[i] != null) {
                            // Converted to 8.8 fixed point; for example, x 40 is stored as 10240.
                            sprites[i].posX = x << 8;
                            sprites[i].posY = y << 8;
                        }
                        break;
                    }
                    case 22: {
                        // Set the sprite's animation
                        short animDirection = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        if (sprites[i] != null) {
                            // Actors of kind 5 get special handling: in state 2 the animation
                            // change is dropped, and otherwise the id may be remapped first.
                            if (sprites[i].kind == 5) {
                                if (sprites[i].state == 2) {
                                    break;
                                }
                                // The remap applies only while Actor2.paused is set and Actor2.counter
                                // is above 0: 1 becomes 291, 2 becomes 292, 5 and 146 become 283,
                                // 6 and 147 become 284, and any other id passes unchanged.
                                if (Actor2.paused && Actor2.counter > 0) {
                                    switch (animDirection) {
                                        case 1:
                                            animDirection = 291;
                                            break;
                                        case 2:
                                            animDirection = 292;
                                            break;
                                        case 5:
                                        case 146:
                                            animDirection = 283;
                                            break;
                                        case 6:
                                        case 147:
                                            animDirection = 284;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Every animation change in this method passes -1 as the second
                            // argument.
                            sprites[i].sprite.setSequence(animDirection, -1);
                        }
                        break;
                    }
                    case 23: {
                        // Set behavior flags on the sprite
                        int animBehaviorFlags = ByteUtils.readIntLittleEndian(scriptData, readOffset);
                        readOffset += 4;
                        if (sprites[i] != null) {
                            // Bit 0x00800000 is mirrored into dead and bit 0x20000000 into bit 2
                            // of flags before the mask is stored; opcode 24 undoes the same two
                            // side effects.
                            if ((animBehaviorFlags & 0x00800000) != 0) {
                                sprites[i].dead = true;
                            }
                            if ((animBehaviorFlags & 0x20000000) != 0) {
                                sprites[i].flags |= 2;
                            }
                            // This is an assignment, not an OR, so any behaviour bit set earlier
                            // that is missing from this mask is cleared.
                            sprites[i].behaviorFlags = animBehaviorFlags;
                        }
                        break;
                    }
                    case 24: {
                        // Clear behavior flags on the sprite
                        int stopBehaviorFlags = ByteUtils.readIntLittleEndian(scriptData, readOffset);
                        readOffset += 4;
                        if (sprites[i] != null) {
                            if ((stopBehaviorFlags & 0x00800000) != 0) {
                                sprites[i].dead = false;
                            }
                            if ((stopBehaviorFlags & 0x20000000) != 0) {
                                sprites[i].flags &= ~2;
                            }
                            // Only the bits in the mask are cleared; all other behaviour bits keep
                            // their values.
                            sprites[i].behaviorFlags &= ~stopBehaviorFlags;
                        }
                        break;
                    }
                    case 25: {
                        short engineId = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short param1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // An engineId of 0 or below skips the lookup, but both shorts have already
                        // been consumed. The found actor runs param1 only when bit 0x1000 of its
                        // flags is set, and it receives this cinematic's sprite position in 8.8
                        // fixed point.
                        if (engineId > 0) {
                            Actor2 engine = Actor2.findByKey(engineId);
                            if ((engine.flags & 0x1000) != 0) {
                                engine.spawn(param1, sprites[i].posX, sprites[i].posY, 0);
                            }
                        }
                        break;
                    }
                    case 26: {
                        short data1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short state = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short zoomLevel = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // An out-of-range state falls back to 1; for example, 0 or 9 both become
                        // 1.
                        if (state <= 0 || state > 8) {
                            state = 1;
                        }
                        int[] statePair;
                        // Both values are passed zero-based. Example: state 3 with zoomLevel 2
                        // gives {2, 1}, while zoomLevel 0 gives the single-element {-1} and state
                        // is dropped.
                        if (zoomLevel > 0) {
                            statePair = new int[]{state - 1, zoomLevel - 1};
                        } else {
                            statePair = new int[]{zoomLevel - 1};
                        }
                        // Unlike opcodes 21 to 24, this reads sprites[i] with no null test, so a
                        // script using opcode 26 needs the sprite slot set.
                        sprites[i].spawnGroup(data1, 0, statePair);
                        break;
                    }
                    case 31:
                        // Arguments are skipped
                        readOffset += 2;
                        readOffset += 2;
                        break;
                    case 32:
                        // Argument is skipped
                        readOffset += 2;
                        break;
                    case 34: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // -1 fills the argument slots that a shorter opcode does not supply;
                        // opcodes 35 and 36 pass three and four real values.
                        applyToSprite(arg1, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        applyToSprite(arg1, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg4 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        applyToSprite(arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 37: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // Opcodes 37 to 39 take the command id from the script and pad the rest
                        // with -1, the same way applyToSprite is padded.
                        runCommand(arg1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(arg1, arg2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(arg1, arg2, arg3, -1, -1);
                        break;
                    }
                    case 41: {
                        // Place the back sprite
                        short x = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short y = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // backSprites[i] has no null test here or in opcodes 42 to 44, so back
                        // sprite commands need that slot set.
                        backSprites[i].posX = x << 8;
                        backSprites[i].posY = y << 8;
                        break;
                    }
                    case 42: {
                        // Unlike opcode 22, the animation id here is a single unsigned byte from 0
                        // to 255.
                        int world = scriptData[readOffset++] & 0xff;
                        backSprites[i].sprite.setSequence(world, -1);
                        break;
                    }
                    case 43: {
                        int hudMask = ByteUtils.readIntLittleEndian(scriptData, readOffset);
                        readOffset += 4;
                        // When the 0x00800000 bit is present, only dead changes and none of the
                        // mask's other bits are merged into behaviorFlags.
                        if ((hudMask & 0x00800000) != 0) {
                            backSprites[i].dead = true;
                            break;
                        }
                        backSprites[i].behaviorFlags |= hudMask;
                        break;
                    }
                    case 44: {
                        int hudMask = ByteUtils.readIntLittleEndian(scriptData, readOffset);
                        readOffset += 4;
                        // Mirror of opcode 43: with the 0x00800000 bit only dead is cleared;
                        // without it, the mask's bits are cleared from behaviorFlags.
                        if ((hudMask & 0x00800000) != 0) {
                            backSprites[i].dead = false;
                            break;
                        }
                        backSprites[i].behaviorFlags &= ~hudMask;
                        break;
                    }
                    case 50: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // Opcodes 50 to 74 forward their shorts to runCommand under a fixed
                        // command id; opcode 50 uses 100.
                        runCommand(100, arg1, arg2, -1, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(104, arg1, arg2, -1, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(105, arg1, arg2, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(103, arg1, -1, -1, -1);
                        break;
                    }
                    case 54: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(106, arg1, -1, -1, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg4 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg5 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // One script command issues three calls in this order: 104 with the first
                        // two shorts, 105 with the fourth and fifth, and then 106 with the third.
                        runCommand(104, arg1, arg2, -1, -1);
                        runCommand(105, arg4, arg5, -1, -1);
                        runCommand(106, arg3, -1, -1, -1);
                        break;
                    }
                    case 56: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(107, arg1, arg2, -1, -1);
                        break;
                    }
                    case 57: {
                        short cheatId = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short cheatX = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short cheatY = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short cheatDirection = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // The four shorts are always consumed; the command runs only while
                        // scriptCondition is true.
                        if (scriptCondition) {
                            runCommand(cheatId, cheatX, cheatY, cheatDirection, -1);
                        }
                        break;
                    }
                    case 58: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(109, arg1, arg2, -1, -1);
                        break;
                    }
                    case 59: {
                        short insideDepth = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short outsideDepth = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short minDepth = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short maxDepth = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // The inverse gate of opcode 57: runCommand 110 runs only while
                        // scriptCondition is false.
                        if (!scriptCondition) {
                            runCommand(110, insideDepth, outsideDepth, minDepth, maxDepth);
                        }
                        break;
                    }
                    case 60: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(111, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 61: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(112, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 62: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(113, arg1, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg4 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // The first short is itself the command id, so a script can reach any
                        // runCommand id through this opcode.
                        runCommand(arg1, arg2, arg3, arg4, -1);
                        break;
                    }
                    case 64: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(116, arg1, -1, -1, -1);
                        break;
                    }
                    case 65: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(118, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(119, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(121, arg1, arg2, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(122, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 69: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(123, arg1, -1, -1, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(124, arg1, -1, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(129, arg1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(134, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 73: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(135, arg1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(136, arg1, arg2, -1, -1);
                        break;
                    }
                    case 76: {
                        short target = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        Actor2 crosshair;
                        // Looks up target with 1 as the second argument; when findInList returns
                        // null the command does nothing.
                        if ((crosshair = Actor2.findInList(target, 1)) != null) {
                            crosshair.strike();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // Keyframe reached: stop moving until the next one is set up
            entryCounters[i] = 0;
            counters[i] = 0;
            // Records the keyframe just run before entryEndOffsets moves on to the next one.
            entryLinkB[i] = entryEndOffsets[i];

            // We've reached the end of the script
            if (readOffset >= cineStarts[i]) {
                entryEndOffsets[i] = -1;
            } else {
                entryEndOffsets[i] = readOffset;
                // The counter equals the frame of the keyframe just run, so frame - parent is the
                // number of calls until the next keyframe fires.
                int parent = entryParent[i];
                short frame = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);

                // Compute the per-frame step towards the position in the next keyframe
                switch (cineData[i]) {
                    case 1:
                        if (scriptData[readOffset + 3] == 11) {
                            int xOffset = readOffset + 4;
                            short scrollX = (short) ((scriptData[xOffset + 1] & 0xff) << 8 | scriptData[xOffset] & 0xff);
                            int yOffset = readOffset + 6;
                            short scrollY = (short) ((scriptData[yOffset + 1] & 0xff) << 8 | scriptData[yOffset] & 0xff);
                            int distX = (scrollX - SoundEngine.layerAttributes[1][13]) << 8;
                            int framesX = (frame - parent) << 8;
                            // distX and framesX are both scaled by 256, so the quotient is pixels
                            // × 256 / frames, found with one extra bit and rounded half up by +1
                            // then >> 1. Example: 10 pixels over 3 frames gives (2560 << 9) / 768
                            // = 1706, plus 1 is 1707, and >> 1 gives 853, about 3.33 pixels per
                            // frame. A next keyframe on the current frame makes framesX 0, and the
                            // division throws ArithmeticException.
                            entryCounters[i] = (int) (((long) distX << 8 << 1) / framesX + 1L) >> 1;
                            int distY = (scrollY - SoundEngine.getScrollY(1)) << 8;
                            int framesY = (frame - parent) << 8;
                            counters[i] = (int) (((long) distY << 8 << 1) / framesY + 1L) >> 1;
                            break;
                        }
                        if (scriptData[readOffset + 3] == 12) {
                            int xOffset = readOffset + 4;
                            // The target gets the same centering as opcode 12, so the step aims
                            // where that command will put the camera.
                            int scrollX = (short) ((scriptData[xOffset + 1] & 0xff) << 8 | scriptData[xOffset] & 0xff) - viewWidth / 2;
                            int yOffset = readOffset + 6;
                            int scrollY = (short) ((scriptData[yOffset + 1] & 0xff) << 8 | scriptData[yOffset] & 0xff) - viewHeight / 2;
                            int distX = (scrollX - SoundEngine.layerAttributes[1][13]) << 8;
                            int framesX = (frame - parent) << 8;
                            entryCounters[i] = (int) (((long) distX << 8 << 1) / framesX + 1L) >> 1;
                            int distY = (scrollY - SoundEngine.getScrollY(1)) << 8;
                            int framesY = (frame - parent) << 8;
                            counters[i] = (int) (((long) distY << 8 << 1) / framesY + 1L) >> 1;
                        }
                        break;

                    case 2:
                        if (scriptData[readOffset + 3] == 21) {
                            int xOffset = readOffset + 4;
                            short scrollX = (short) ((scriptData[xOffset + 1] & 0xff) << 8 | scriptData[xOffset] & 0xff);
                            int yOffset = readOffset + 6;
                            short scrollY = (short) ((scriptData[yOffset + 1] & 0xff) << 8 | scriptData[yOffset] & 0xff);
                            if (sprites[i] != null) {
                                // The target is in pixels while posX is already 8.8, so only the
                                // target is shifted. A null sprite slot leaves both steps at zero.
                                int distX = (scrollX << 8) - sprites[i].posX;
                                int framesX = (frame - parent) << 8;
                                entryCounters[i] = (int) (((long) distX << 8 << 1) / framesX + 1L) >> 1;
                                int distY = (scrollY << 8) - sprites[i].posY;
                                int framesY = (frame - parent) << 8;
                                counters[i] = (int) (((long) distY << 8 << 1) / framesY + 1L) >> 1;
                            }
                        }
                        break;

                    case 3:
                        if (scriptData[readOffset + 3] == 41) {
                            int xOffset = readOffset + 4;
                            short scrollX = (short) ((scriptData[xOffset + 1] & 0xff) << 8 | scriptData[xOffset] & 0xff);
                            int yOffset = readOffset + 6;
                            short scrollY = (short) ((scriptData[yOffset + 1] & 0xff) << 8 | scriptData[yOffset] & 0xff);
                            // Same calculation as the sprite case but against the back sprite's
                            // position, with no null test on the slot.
                            int distX = (scrollX << 8) - backSprites[i].posX;
                            int framesX = (frame - parent) << 8;
                            entryCounters[i] = (int) (((long) distX << 8 << 1) / framesX + 1L) >> 1;
                            int distY = (scrollY << 8) - backSprites[i].posY;
                            int framesY = (frame - parent) << 8;
                            counters[i] = (int) (((long) distY << 8 << 1) / framesY + 1L) >> 1;
                        }
                        break;

                    default:
                        break;
                }
            }
        } else if ((bitmapData[i] & 1) != 0) {
            // Between keyframes: move by the per-frame step
            switch (cineData[i]) {
                case 1:
                    player.posX = (SoundEngine.layerAttributes[1][13] << 8) + entryCounters[i];
                    player.posY = (SoundEngine.getScrollY(1) << 8) + counters[i];
                    // Adding 128 before >> 8 rounds to the nearest pixel. Because the position is
                    // rebuilt from the integer scroll on each call, the fraction is not carried: a
                    // step of 640 (2.5 pixels) moves 3 pixels every call, and the keyframe command
                    // then sets the exact position.
                    SoundEngine.setScroll(1, player.posX + 128 >> 8, player.posY + 128 >> 8);
                    player.posX = SoundEngine.layerAttributes[1][13] << 8;
                    player.posY = SoundEngine.getScrollY(1) << 8;
                    Actor2.updateObjects();
                    objectsUpdated = true;
                    break;
                case 2:
                    if (sprites[i] != null) {
                        // Sprites keep their full 8.8 position, so fractional steps accumulate
                        // across calls rather than being rounded away each time.
                        sprites[i].posX += entryCounters[i];
                        sprites[i].posY += counters[i];
                        // Only sprite movement calls updatePosition; back sprite movement below does
                        // not.
                        sprites[i].updatePosition();
                    }
                    break;
                case 3:
                    backSprites[i].posX += entryCounters[i];
                    backSprites[i].posY += counters[i];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Advances every visible cinematic outside the active window by one frame. When advanceScript
     * reports the end, flag bit 2 restarts the cinematic through activateEntry(index, true);
     * otherwise deactivateEntry stops it. Since the end is reported one call after the last
     * keyframe, a looping cinematic has one call between its final keyframe and its restart.
     */
    private static void updateBackgroundCinematics() {
        boolean endReached;
        for (int index = 0; index < cinematicCount; index++) {
            if (cineVisible[index]) {
                // Indices in [activeStart, activeStart + activeCount) are skipped here even when
                // they are visible.
                if (index < activeStart || index >= activeStart + activeCount) {
                    endReached = advanceScript(index);
                    if (endReached) {
                        if ((bitmapData[index] & 2) != 0) {
                            activateEntry(index, true);
                        } else {
                            deactivateEntry(index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when it actually stopped the running cinematic; a false result leaves all
     * state untouched. A skip needs canSkip plus either key 18 being pressed or the automatic
     * condition of inTransition, levelNumber 0 and cinematic id 404.
     */
    private static boolean skipCinematic() {
        if (canSkip) {
            if (isKeyPressed(18) ||
            	(inTransition && levelNumber == 0 && currentCinematicId == 404)) {
                // The order is fixed: stop the current cinematic, start cineSlot with false,
                // restore the player phase, and then play sound 1, 11 without the final flag.
                stopCinematic();
                startCinematic(cineSlot, false);
                if (isInGame()) {
                	// A bossPhase of 2 maps to phase 0, and every other value passes through; for
                	// example, 1 stays 1.
                	playerSprite.changeState(Actor2.bossPhase == 2 ? 0 : Actor2.bossPhase);
                }
                playSound(1, 11, false);
                return true;
            }
        }
        return false;
    }

    /*
     * Holds the game's shared static state and runs the numbered commands that drive it, from an MIDP
     * canvas that is also a Runnable. runCommand is a single dispatcher: each command code reads up to
     * four integer arguments and changes actors found through Actor2.findByKey, cinematic tracks,
     * camera and overlay settings, screen effects or the persisted saveData bytes. Commands 103 to 110
     * form a small condition machine: operands are loaded into compareA and compareB, comparisons fold
     * into scriptCondition, and later commands run only when that flag matches. Several commands call
     * runCommand again, so one command can lead to another. drawStatusBar draws through
     * screenGraphics, which must already be set.
     */

    static boolean replaying;

    static boolean stateFlag;

    private static int[] workBuffer;
    private static int[] lookupTable;

    private static byte[] trackData;

    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeColor;
    private static int fadeSpeed;

    private static Actor2 sceneSprite;

    private static int[] valueList;

    private static long savedTime;

    private static int flickerDuration;

    public static boolean followMode;
    public static boolean isActive;

    public static boolean moveToggle;
    public static boolean hideToggle;

    public static boolean fastForward;
    public static boolean hasFocus;

    public static int overlayR;
    public static int maxStep;

    private static boolean switchScreen;

    /**
     * Chooses how command 106 folds a comparison into the running result: when set, a true
     * comparison turns the result on; when clear, the result stays true only while every
     * comparison holds.
     */
    private static boolean conditionOr;
    /**
     * Left operand of command 106, loaded by command 104.
     */
    private static int compareA;
    /**
     * Right operand of command 106, loaded by command 105.
     */
    private static int compareB;

    private static int pressesLeft;

    /**
     * Commands 160 and 161 share these camera values: the horizontal distance from the player to
     * the dialog actor and the step derived from it.
     */
    private static int slideOrigin;

    private static int camStep;
    private static int camCounter;

    /**
     * Executes one script command; the meaning of the arguments depends on the command.
     */
    static void runCommand(int command, int arg1, int arg2, int arg3, int arg4) {
        switch (command) {
            // Sprite commands with no extra data: the command code is passed through to the actor
            // so it can tell which one it got.
            case 10: 
            case 11: 
            case 12: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 26: {
                CodecConfig.applyToSprite(arg1, command, -1, -1);
                return;
            }
            // Same forwarding as above, but these codes also carry one value in arg2.
            case 25: 
            case 166: 
            case 167: {
                CodecConfig.applyToSprite(arg1, command, arg2, -1);
                return;
            }
            // Starts or activates a cinematic: arg1 0 starts arg2 as a normal cinematic, 1 and 2
            // activate it without or with the flag, and 10000 or more stores a slot first, so
            // 10003 sets cineSlot to 3 and starts with the flag set. Values from 3 to 9999 do
            // nothing after movement is stopped.
            case 100: {
                if (CodecConfig.isPaused() || CodecConfig.isInGame()) {
                    Actor2.stopMovement();
                }
                if (arg1 == 0) {
                    CodecConfig.startCinematic(arg2, false);
                    return;
                }
                if (arg1 == 1) {
                    CodecConfig.activateCinematic(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    CodecConfig.activateCinematic(arg2, true);
                    return;
                }
                if (arg1 < 10000) break;
                cineSlot = arg1 % 10000;
                CodecConfig.startCinematic(arg2, true);
                return;
            }
            // Finds the first track whose id equals arg1 and applies arg2 to each of its entries;
            // only that first match is handled.
            case 101: {
                for (int track = 0; track < cineTrackCount; ++track) {
                    if (cineTrackIds[track] != arg1) continue;
                    int start = 0;
                    // Sums the lengths of the earlier tracks to get the flat start: with lengths
                    // 3, 2, 4, track 2 starts at 5 and covers entries 5 to 8.
                    for (int i = 0; i < track; ++i) {
                        start += cineTrackLengths[i];
                    }
                    activeStart = start;
                    activeCount = cineTrackLengths[track];
                    for (int i = 0; i < activeCount; ++i) {
                        // arg2 chooses the action for each entry: 0 deactivates it, 1 hides it and
                        // 2 shows it; any other value leaves the entries unchanged.
                        switch (arg2) {
                            case 0: {
                                CodecConfig.deactivateEntry(activeStart + i);
                                break;
                            }
                            case 1: {
                                cineVisible[activeStart + i] = false;
                                break;
                            }
                            case 2: {
                                cineVisible[activeStart + i] = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                return;
            }
            case 102: {
                CodecConfig.clearCinematicFlags(arg1);
                return;
            }
            // Starts a new condition: mode 0 starts from true so later comparisons can only keep
            // it true, and mode 1 starts from false so any single true comparison turns it on.
            case 103: {
                switch (arg1) {
                    case 0: {
                        scriptCondition = true;
                        conditionOr = false;
                        return;
                    }
                    case 1: {
                        scriptCondition = false;
                        conditionOr = true;
                        return;
                    }
                }
                return;
            }
            // Operand sources: below 2 the code itself (0 or 1), 2 the literal arg2, 3 the current
            // condition as 0 or 1, 4 the saveData byte at arg2. Codes above 5 leave compareA
            // unchanged.
            case 104: {
                if (arg1 < 2) {
                    compareA = arg1;
                    return;
                }
                if (arg1 == 2) {
                    compareA = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (scriptCondition) {
                        compareA = 1;
                        return;
                    }
                    compareA = 0;
                    return;
                }
                if (arg1 == 4) {
                    compareA = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    compareA = eventFlags[arg2];
                    return;
                }
                if (arg1 <= 5) break;
                return;
            }
            // Loads compareB from the same sources as command 104 loads compareA.
            case 105: {
                if (arg1 < 2) {
                    compareB = arg1;
                    return;
                }
                if (arg1 == 2) {
                    compareB = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (scriptCondition) {
                        compareB = 1;
                        return;
                    }
                    compareB = 0;
                    return;
                }
                if (arg1 == 4) {
                    compareB = saveData[arg2];
                    return;
                }
                if (arg1 == 5) {
                    compareB = eventFlags[arg2];
                    return;
                }
                if (arg1 <= 5) break;
                return;
            }
            case 106: {
                // With conditionOr set a failed comparison keeps the previous result; otherwise results are combined.
                switch (arg1) {
                    case 0: {
                        if (conditionOr) {
                            if (compareA != compareB) break;
                            scriptCondition = true;
                            return;
                        }
                        if (compareA == compareB && scriptCondition) {
                            scriptCondition = true;
                            return;
                        }
                        scriptCondition = false;
                        return;
                    }
                    case 1: {
                        if (conditionOr) {
                            if (compareA == compareB) break;
                            scriptCondition = true;
                            return;
                        }
                        if (compareA != compareB && scriptCondition) {
                            scriptCondition = true;
                            return;
                        }
                        scriptCondition = false;
                        return;
                    }
                    case 2: {
                        if (conditionOr) {
                            if (compareA >= compareB) break;
                            scriptCondition = true;
                            return;
                        }
                        if (compareA < compareB && scriptCondition) {
                            scriptCondition = true;
                            return;
                        }
                        scriptCondition = false;
                        return;
                    }
                    case 3: {
                        if (conditionOr) {
                            if (compareA <= compareB) break;
                            scriptCondition = true;
                            return;
                        }
                        if (compareA > compareB && scriptCondition) {
                            scriptCondition = true;
                            return;
                        }
                        scriptCondition = false;
                        return;
                    }
                    case 4: {
                        if (conditionOr) {
                            if (compareA < compareB) break;
                            scriptCondition = true;
                            return;
                        }
                        if (compareA >= compareB && scriptCondition) {
                            scriptCondition = true;
                            return;
                        }
                        scriptCondition = false;
                        return;
                    }
                    case 5: {
                        if (conditionOr) {
                            if (compareA > compareB) break;
                            scriptCondition = true;
                            return;
                        }
                        if (compareA <= compareB && scriptCondition) {
                            scriptCondition = true;
                            return;
                        }
                        scriptCondition = false;
                        return;
                    }
                }
                return;
            }
            // Same cinematic dispatch as command 100, but only while the condition is true and
            // without stopping movement.
            case 107: {
                if (!scriptCondition) break;
                if (arg1 == 0) {
                    CodecConfig.startCinematic(arg2, false);
                    return;
                }
                if (arg1 == 1) {
                    CodecConfig.activateCinematic(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    CodecConfig.activateCinematic(arg2, true);
                    return;
                }
                if (arg1 < 10000) break;
                cineSlot = arg1 % 10000;
                CodecConfig.startCinematic(arg2, true);
                return;
            }
            // Runs another command only when the condition is true; the arguments move left by
            // one, so (116, 3, x, y) plays sound 3, and the last argument becomes -1.
            case 108: {
                if (!scriptCondition) break;
                CodecConfig.runCommand(arg1, arg2, arg3, arg4, -1);
                return;
            }
            // Mirror of command 107: runs the cinematic dispatch only while the condition is
            // false.
            case 109: {
                if (scriptCondition) break;
                if (arg1 == 0) {
                    CodecConfig.startCinematic(arg2, false);
                    return;
                }
                if (arg1 == 1) {
                    CodecConfig.activateCinematic(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    CodecConfig.activateCinematic(arg2, true);
                    return;
                }
                if (arg1 < 10000) break;
                cineSlot = arg1 % 10000;
                CodecConfig.startCinematic(arg2, true);
                return;
            }
            // Mirror of command 108, running the nested command only while the condition is false.
            case 110: {
                if (scriptCondition) break;
                CodecConfig.runCommand(arg1, arg2, arg3, arg4, -1);
                return;
            }
            case 111: {
                return;
            }
            // Writes saveData[arg3] from the same sources that command 104 reads, with values cut to
            // a byte.
            case 112: {
                if (arg1 < 2) {
                    saveData[arg3] = (byte)arg1;
                } else if (arg1 == 2) {
                    saveData[arg3] = (byte)arg2;
                } else if (arg1 == 3) {
                    if (scriptCondition) {
                        saveData[arg3] = 1;
                    } else {
                        saveData[arg3] = 0;
                    }
                } else if (arg1 == 4) {
                    saveData[arg3] = saveData[arg2];
                } else if (arg1 == 5) {
                    saveData[arg3] = (byte)eventFlags[arg2];
                }
                // Writing slot 19 can raise the unlocked level in slot 9: with saveData[9] at 4,
                // writing 6 into slot 19 makes saveData[9] 6 and saves, while values of 13 or more,
                // or not above the current level, change nothing.
                if (arg3 != 19 || saveData[arg3] <= saveData[9] || saveData[arg3] >= 13) break;
                saveData[9] = saveData[arg3];
                CodecConfig.writeSave();
                return;
            }
            case 113: {
                if (Actor2.findByKey(arg1) == null) break;
                Actor2 actor = Actor2.findByKey(arg1);
                if (actor != null) {
                    pendingSprite = null;
                    activeSprite = actor;
                    return;
                }
                return;
            }
            case 114: {
                // Any value other than 52 is replaced by 51, so the code below takes either the 52
                // branch or the 51 branch.
                if (arg1 != 52) {
                    arg1 = 51;
                }
                if (arg1 > saveData[9] && arg1 < 13 || arg1 == 15) {
                    if (arg1 != 15) {
                        saveData[9] = (byte)arg1;
                    }
                    saveData[36] = (byte)Actor2.level;
                    CodecConfig.writeSave();
                }
                // Branch 52: arg2 -1 clears the banner flag and 1 sets it, any other value keeps
                // it; the cursor goes to (3, 6) and state 19 is requested.
                if (arg1 == 52) {
                    if (arg2 == -1) {
                        bannerShown = false;
                    } else if (arg2 == 1) {
                        bannerShown = true;
                    }
                    switchScreen = true;
                    nextLoadMode = 3;
                    afterLoadScreen = 6;
                    CodecConfig.requestState(19);
                    return;
                }
                // Branch 51 puts the cursor at (3, 27), requests state 4 and saves.
                if (arg1 == 51) {
                    afterLoadScreen = 27;
                    nextLoadMode = 3;
                    CodecConfig.requestState(4);
                    CodecConfig.writeSave();
                    return;
                }
                if (arg1 != 50 && !isActive) {
                    if (arg2 == -1) {
                        levelNumber = arg1;
                        afterLoadScreen = 14;
                        nextLoadMode = 4;
                        CodecConfig.requestState(19);
                        bannerShown = false;
                        return;
                    }
                    if (arg2 == 1) {
                        bannerShown = true;
                        levelNumber = arg1;
                        afterLoadScreen = 14;
                        nextLoadMode = 4;
                        CodecConfig.requestState(19);
                        return;
                    }
                    if (arg2 != 0) break;
                    levelNumber = arg1;
                    afterLoadScreen = 14;
                    nextLoadMode = 4;
                    CodecConfig.requestState(4);
                    return;
                }
                isActive = false;
                eventFlags[0] = 0;
                nextLoadMode = 3;
                afterLoadScreen = 6;
                CodecConfig.requestState(4);
                audioPlayer.setSequence(10, 1);
                afterLoadScreen = 6;
                return;
            }
            case 116: {
                // Only sound ids 0 to 44 are played; anything outside is ignored.
                if (arg1 < 0 || arg1 >= 45) break;
                CodecConfig.playSound(1, arg1, false);
                return;
            }
            case 117: {
                CodecConfig.vibrate(arg1);
                return;
            }
            case 118: {
                return;
            }
            case 163: {
                // Starts the countdown only when it is not already running, so repeating the
                // command does not restart it.
                if (Actor2.countdown2 != 0) break;
                Actor2.countdown2 = 1;
                return;
            }
            case 121: {
                // Sets up a screen effect: arg1 0 and 1 choose parallel families of kinds for the
                // same arg2 sub-codes, 2 sets a fixed effect aimed at arg3, and 3 chooses kinds
                // 100 to 102 with arg3 as the length.
                switch (arg1) {
                    case 0: {
                        switch (arg2) {
                            case 0: {
                                effectKind = 0;
                                return;
                            }
                            case 1: {
                                effectKind = 3;
                                effectDuration = 10;
                                effectTicks = 10;
                                return;
                            }
                            case 2: {
                                effectKind = 5;
                                effectDuration = 4;
                                effectTicks = 4;
                                return;
                            }
                            case 3: {
                                effectKind = 9;
                                effectDuration = 5;
                                effectTicks = 5;
                                return;
                            }
                            case 4: {
                                effectKind = 12;
                                effectDuration = 5;
                                effectTicks = 5;
                                return;
                            }
                            // Sub-codes 5 to 7 set effectTicks one above effectDuration, and
                            // sub-code 8 leaves effectTicks as it was.
                            case 5: {
                                effectKind = 15;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 6: {
                                effectKind = 17;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 7: {
                                effectKind = 19;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 8: {
                                effectKind = 21;
                                effectDuration = 4;
                                return;
                            }
                            case 9: {
                                effectKind = 23;
                                effectDuration = 6;
                                effectTicks = 6;
                                return;
                            }
                            // A nonzero arg3 sets the length; 0 uses 12 ticks.
                            case 10: {
                                effectKind = 25;
                                if (arg3 != 0) {
                                    effectTicks = arg3;
                                    effectDuration = arg3;
                                    return;
                                }
                                effectTicks = 12;
                                effectDuration = 12;
                                return;
                            }
                        }
                        return;
                    }
                    case 1: {
                        switch (arg2) {
                            case 0: {
                                effectKind = 1;
                                return;
                            }
                            case 1: {
                                effectKind = 4;
                                effectDuration = 10;
                                effectTicks = 10;
                                return;
                            }
                            case 2: {
                                effectKind = 6;
                                effectDuration = 4;
                                effectTicks = 4;
                                return;
                            }
                            case 3: {
                                effectKind = 10;
                                effectDuration = 5;
                                effectTicks = 5;
                                return;
                            }
                            case 4: {
                                effectKind = 13;
                                effectDuration = 5;
                                effectTicks = 5;
                                return;
                            }
                            case 5: {
                                effectKind = 16;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 6: {
                                effectKind = 18;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 7: {
                                effectKind = 20;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 8: {
                                effectKind = 22;
                                effectDuration = 4;
                                return;
                            }
                            case 9: {
                                effectKind = 24;
                                effectDuration = 6;
                                effectTicks = 6;
                                return;
                            }
                            case 10: {
                                effectKind = 26;
                                if (arg3 != 0) {
                                    effectTicks = arg3;
                                    effectDuration = arg3;
                                    return;
                                }
                                effectTicks = 12;
                                effectDuration = 12;
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        effectKind = 11;
                        effectDuration = 10;
                        effectTicks = 10;
                        effectTarget = arg3;
                        return;
                    }
                    case 3: {
                        switch (arg2) {
                            case 0: {
                                effectKind = 100;
                                effectDuration = arg3;
                                effectTicks = arg3;
                                return;
                            }
                            case 1: {
                                effectKind = 101;
                                effectDuration = arg3;
                                effectTicks = arg3;
                                return;
                            }
                            case 2: {
                                effectKind = 102;
                                effectDuration = arg3;
                                effectTicks = arg3;
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 119: {
                if (arg1 < 2) {
                    eventFlags[arg3] = (byte)arg1;
                    return;
                }
                if (arg1 == 2) {
                    eventFlags[arg3] = (byte)arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (scriptCondition) {
                        eventFlags[arg3] = 1;
                        return;
                    }
                    eventFlags[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    eventFlags[arg3] = (byte)eventFlags[arg2];
                    return;
                }
                if (arg1 != 5) break;
                eventFlags[arg3] = (byte)eventFlags[arg2];
                return;
            }
            case 120: {
                // Ends the current focus actor's chase only when there is a focus actor.
                if (Actor2.focus == null) break;
                Actor2.focus.endChase(false);
                return;
            }
            // Finishes the sequence begun by command 127: shows the player again and starts
            // cinematic arg1 when a key press was recorded, consuming it, and arg2 otherwise.
            case 128: {
                playerSprite.hidden = false;
                promptActive = false;
                if (gameState == 2) {
                    CodecConfig.stopCinematic();
                }
                if (promptAnswered) {
                    CodecConfig.runCommand(100, 0, arg1, -1, -1);
                    promptAnswered = false;
                    return;
                }
                CodecConfig.runCommand(100, 0, arg2, -1, -1);
                return;
            }
            case 185: {
                Actor2.killFarEntities();
                break;
            }
            case 129: {
                // Puts the player on the platform actor with key arg1; the player's platformKey field
                // keeps that actor's serial, which command 125 later uses as a lookup key.
                if (Actor2.findByKey(arg1) == null) break;
                Actor2 actor2 = Actor2.findByKey(arg1);
                playerSprite.altitude = 0;
                Actor2.platform = actor2;
                playerSprite.platformKey = actor2.serial;
                return;
            }
            case 140: {
                CodecConfig.fastForward = arg1 == 1;
                return;
            }
            case 139: {
                // Changes follow mode only when the request differs from the current mode: 0 turns
                // it on and 1 turns it off.
                if (arg1 == 0 && CodecConfig.followMode || !CodecConfig.followMode && arg1 == 1) break;
                if (arg1 == 0) {
                    CodecConfig.followMode = true;
                } else if (arg1 == 1) {
                    CodecConfig.followMode = false;
                }
                CodecConfig.cameraTick = 0;
                // Shifts by 4 and then by 8, 12 bits in all, so a layer attribute of 10 gives a
                // camera target of 40960.
                CodecConfig.cameraTargetX = SoundEngine.layerAttributes[1][2] << 4;
                cameraTargetX <<= 8;
                return;
            }
            case 141: {
                if (arg1 == 1) {
                    inputLocked = true;
                    return;
                }
                inputLocked = false;
                return;
            }
            case 142: {
                Actor2 actor = Actor2.findByKey(arg1);
                if (actor != null) {
                    actor.kind = -1;
                    return;
                }
                break;
            }
            case 143: {
                playerSprite.altitude = 0;
                return;
            }
            case 144: {
                CodecConfig.hasFocus = true;
                return;
            }
            // In follow mode only the camera tick restarts; otherwise the target is recomputed
            // with the same 12-bit shift as command 139.
            case 162: {
                if (CodecConfig.followMode) {
                    CodecConfig.cameraTick = 0;
                    return;
                }
                CodecConfig.cameraTargetX = SoundEngine.layerAttributes[1][2] << 4;
                cameraTargetX <<= 8;
                return;
            }
            case 134: {
                CodecConfig.overlayAlpha = arg1;
                CodecConfig.overlayR = arg2;
                CodecConfig.maxStep = arg3;
                // Only the alpha is clamped, and only from above; overlayR and maxStep are stored
                // as given.
                if (overlayAlpha <= 255) break;
                overlayAlpha = 255;
                return;
            }
            case 135: {
                // focusActor is overwritten even when no actor matches, but state 5 is entered
                // only for a found actor.
                if ((focusActor = Actor2.findByKey(arg1)) != null) {
                    CodecConfig.setGameState(5);
                    return;
                }
                break;
            }
            case 133: {
                CodecConfig.pauseToggle = !CodecConfig.pauseToggle;
                return;
            }
            case 182: {
                // Moves the player to whole units arg1, arg2, which are scaled by 256: arg1 3
                // gives posX 768. Adding the difference makes the result the same as assigning it.
                int shiftX = (arg1 << 8) - playerSprite.posX;
                int shiftY = (arg2 << 8) - playerSprite.posY;
                playerSprite.posX += shiftX;
                playerSprite.posY += shiftY;
                return;
            }
            case 176: {
                Actor2 actor = Actor2.findByKey(arg1);
                // Needs an actor of kind 4 whose stats[0] is 20; it then starts cinematic arg2 if
                // the player stands inside the actor's bounds and arg3 otherwise.
                if (actor == null || actor.kind != 4 || actor.stats[0] != 20) break;
                if (Actor2.pointInRect(playerSprite.posX, playerSprite.posY, actor.bounds)) {
                    CodecConfig.startCinematic(arg2, false);
                    return;
                }
                CodecConfig.startCinematic(arg3, false);
                return;
            }
            case 183: {
                playerSprite.dead = arg1 == 0;
                return;
            }
            case 150: {
                // Alias for command 114 with the same first two arguments.
                CodecConfig.runCommand(114, arg1, arg2, -1, -1);
                return;
            }
            case 132: {
                // Flips the hide toggle, but arg2 1 always leaves it off.
                CodecConfig.hideToggle = !CodecConfig.hideToggle;
                if (arg2 == 1) {
                    CodecConfig.hideToggle = false;
                }
                if (!CodecConfig.hideToggle) break;
                Actor2.findByKey(arg1);
                return;
            }
            case 155: {
                return;
            }
            case 178: {
                // While the result menu is already loaded and shown, a repeated call only plays
                // the sound, so the results are not counted twice.
                if (menu.isInputEnabled() && menu.isUpdating()) {
                    playSound(0, 2, false);
                    return;
                }
                playPaused = true;
                clearKeys();
                // Unlocks the next level unless this run is a replay; only levels below 8 count.
                if (levelNumber < 8 && !replaying) {
                    saveData[9] = (byte)(levelNumber + 1);
                }
                // The points to spend start from the player's health and are capped at 9999.
                if ((pointsLeft = playerHealth) > 9999) {
                    pointsLeft = 9999;
                }
                menu.loadScene(Player.scripts, 12, 0);
                // maxScore, and altMaxScore when no game is active, must be nonzero or the
                // division throws ArithmeticException.
                int percent = currentScore * 100 / maxScore;
                if (!CodecConfig.isActiveGame()) {
                    percent = currentScore * 100 / altMaxScore;
                }
                MenuEntry menuEntry = menu.findEntry(2, 0);
                MenuEntry menuEntry2 = menu.findEntry(4, 0);
                MenuEntry menuEntry3 = menu.findEntry(404, 0);
                menuEntry.setText("0");
                menuEntry3.setText(collectedCount + "/" + collectableTotal);
                // Player's results count the collection bonus from resultCollected and resultTotal.
                resultCollected = collectedCount;
                resultTotal = collectableTotal;
                bonusLeft = 0;
                // Five ranks in 20 percent bands: a score of 45 out of 60 is 75 percent, which
                // gives rank 4 and the label with index 110.
                if (percent >= 80) {
                    menuEntry2.setText(CodecConfig.getLabel(109));
                    rank = 5;
                } else if (percent >= 60) {
                    menuEntry2.setText(CodecConfig.getLabel(110));
                    rank = 4;
                } else if (percent >= 40) {
                    menuEntry2.setText(CodecConfig.getLabel(111));
                    rank = 3;
                } else if (percent >= 20) {
                    menuEntry2.setText(CodecConfig.getLabel(112));
                    rank = 2;
                } else {
                    menuEntry2.setText(CodecConfig.getLabel(113));
                    rank = 1;
                }
                // rank is always between 1 and 5 here, so this division is well defined; with the
                // example above scorePerStar is 45 / 4 = 11.
                scorePerStar = currentScore / rank;
                menu.setUpdating(true);
                menu.setInputEnabled(true);
                menu.timerActive = false;
                // Raises completion progress to the level after the one just played; when progress
                // first reaches 8 with the marker in slot 8 still clear, the marker is set and the
                // menu blinks for a 2500 timer.
                if (saveData[7] <= levelNumber && saveData[7] < 8) {
                    saveData[7] = (byte)(levelNumber + 1);
                    if (saveData[7] == 8 && saveData[8] == 0) {
                        saveData[8] = 1;
                        menu.timerActive = true;
                        menu.timer = 2500;
                    }
                }
                menu.finalLevel = levelNumber == 7;
                // A full collection earns a 100 point bonus, but only when there was something to
                // collect.
                if (collectedCount == collectableTotal && collectedCount != 0) {
                    pointsLeft += 100;
                }
                CodecConfig.writeSave();
                playSound(0, 2, false);
                return;
            }
            case 179: {
                // Both fields take the same value; flickerDuration keeps the starting value.
                flickerTimeLeft = arg1;
                flickerDuration = arg1;
                return;
            }
            case 122: {
                // The coordinates are scaled by 256, the same as command 182.
                Actor2.placeByKey(arg1, arg2 << 8, arg3 << 8);
                return;
            }
            case 123: {
                Actor2.viewLayer = arg1;
                return;
            }
            case 158: {
                // Removes the actor with key arg1 from list 4 when it is there.
                if (Actor2.findInList(arg1, 4) == null) break;
                Actor2.findInList(arg1, 4).unlink();
                return;
            }
            case 168: {
                // Starts a new fade: the step returns to 0, and the target, speed and color come
                // from the arguments.
                CodecConfig.fadeStep = 0;
                CodecConfig.fadeTarget = arg1;
                CodecConfig.fadeSpeed = arg2;
                CodecConfig.fadeColor = arg3;
                return;
            }
            case 169: {
                Actor2.linkMode = arg1;
                Actor2.linkSpeed = arg2;
                Actor2.linkRange = arg3;
                // The lower 16 bits hold the duration: arg4 = (7 << 16) | 300 gives duration 300
                // and target key 7. The target must exist, since its position is read without a
                // null check.
                Actor2.linkDuration = arg4 & 0xFFFF;
                // the upper half of the last argument holds the target's key
                Actor2 target = Actor2.findByKey(arg4 >> 16);
                Actor2.linkTargetX = target.posX;
                // The target's stats[2] is raised by 8 bits to the same scale as the position.
                Actor2.linkTargetY = target.posY + (target.stats[2] << 8);
                Actor2.linkActive = true;
                return;
            }
            case 151: {
                Actor2 actor = Actor2.findByKey(arg1);
                // Only actors of kind 8 can be made to spawn.
                if (actor != null && actor.kind == 8) {
                    actor.startSpawn();
                    return;
                }
                break;
            }
            case 152: {
                Actor2.stepCount++;
                return;
            }
            case 127: {
                // Accepts pending keys 0 to 9 only. It hides the player and plays the matching
                // sequence, offset by 21 when arg2 is 1, until command 128 resolves it.
                if (arg1 < 0 || arg1 > 9) break;
                promptActive = true;
                promptAnswered = false;
                promptKey = arg1;
                promptAnim.setSequence((arg2 == 1 ? 21 : 0) + arg1, -1);
                playerSprite.hidden = true;
                pressesLeft = arg2;
                return;
            }
            case 153: {
                alertCode = arg1;
                return;
            }
            case 154: {
                playerSprite.facing = arg1;
                return;
            }
            case 160: {
                // The dialog actor must exist. camStep is the distance times 5 divided by arg2, so
                // arg2 must be nonzero: a distance of 2560 over 10 gives 1280.
                dialog = Actor2.findByKey(arg1);
                int distance = playerSprite.posX - dialog.posX;
                camOffset = distance;
                CodecConfig.slideOrigin = distance;
                CodecConfig.camStep = distance * 5 / arg2;
                CodecConfig.camCounter = 0;
                CodecConfig.camPulse = 0;
                playerSprite.facing = 1;
                // With facing fixed at 1 this always picks sequence 147.
                playerSprite.sprite.setSequence(146 + playerSprite.facing, -1);
                return;
            }
            // Picks the follow-up cinematic from how far the player was from the dialog actor:
            // more than 5120, that is 20 units at 256 per unit, starts arg1, otherwise arg2.
            case 161: {
                dialog = null;
                if (gameState == 2) {
                    CodecConfig.stopCinematic();
                }
                if (camOffset > 5120) {
                    CodecConfig.runCommand(100, 0, arg1, -1, -1);
                    return;
                }
                CodecConfig.runCommand(100, 0, arg2, -1, -1);
                return;
            }
            case 165: {
                Actor2 actor = Actor2.findByKey(arg1);
                // Revives only actors of kind 6 that still have health, choosing the sequence from
                // whether the actor uses its alternate sprite.
                if (actor == null || actor.kind != 6 || actor.health <= 0) break;
                actor.dead = false;
                actor.hidden = false;
                actor.playSequence(2011, actor.usesCharacterSprite() ? 23 : 186, 3);
                return;
            }
            case 130: {
                return;
            }
            case 131: {
                // Each call flips moveToggle. On the way in the player gets a variant chosen by
                // arg2, state 101, facing 1 and posX arg1, with arg1 not scaled. On the way out
                // the player is put down at (arg1, arg4).
                Actor2.releaseAll();
                if (moveToggle = !moveToggle) {
                    if (arg2 == 0) {
                        playerSprite.variant = 127;
                    } else {
                        playerSprite.variant = 145;
                    }
                    playerSprite.changeState(101);
                    playerSprite.facing = 1;
                    playerSprite.posX = arg1;
                    if (playerSprite.rider != null) {
                        int lift = 0;
                        // The rider's lift is how far the player sits below arg4, and is never
                        // negative.
                        if (playerSprite.posY < arg4) {
                            lift = arg4 - playerSprite.posY;
                        }
                        playerSprite.adjustHeight(lift);
                        return;
                    }
                    break;
                }
                playerSprite.altitude = 0;
                playerSprite.setStateOnly(0);
                playerSprite.posX = arg1;
                playerSprite.posY = arg4;
                return;
            }
            case 159: {
                targetSprite = Actor2.findByKey(arg1);
                // Needs a living target actor; the player then takes state 115 and the game moves
                // to state 7.
                if (targetSprite == null || targetSprite.dead) break;
                playerSprite.changeState(115);
                setGameState(7);
                return;
            }
            case 181: {
                // Stores the offsets from the player to the scaled point (arg1, arg2) and marks a
                // shift as pending for Actor2 to apply.
                Actor2.shiftX = (arg1 << 8) - playerSprite.posX;
                Actor2.shiftY = (arg2 << 8) - playerSprite.posY;
                Actor2.shiftPending = true;
                return;
            }
            case 137: {
                playerSprite.detachRider();
                playerSprite.queueIdle();
                // Damage is capped at one less than the player's health, so with health 5 a
                // request of 8 becomes 4. A capped hit also records a return position and platform
                // unless arg2 is 1.
                if (arg1 >= playerSprite.health) {
                    arg1 = playerSprite.health - 1;
                    Actor2.bossActive2 = true;
                    if (arg2 != 1) {
                        Actor2.returnX = playerSprite.posX;
                        Actor2.returnY = playerSprite.posY;
                        Actor2.returnPlatform = Actor2.platform;
                    }
                }
                // arg2 selects extra behaviour: 2 sets flagZ, 4 delays the hit, and 1 stuns the
                // player in state 102 for a 200 timer.
                if (arg2 == 2) {
                    Actor2.flagZ = true;
                }
                if (arg2 == 4) {
                    playerSprite.applyHitWithDelay(arg1, 0, 0, true);
                } else {
                    playerSprite.applyHit(arg1);
                }
                if (arg2 == 1) {
                    playerSprite.changeState(102);
                    playerSprite.timer = 200;
                }
                playerSprite.recoverTimer = 500;
                return;
            }
            case 138: {
                return;
            }
            case 124: {
                if (Actor2.findByKey(arg1) == null) break;
                Actor2.findByKey(arg1).setStateOnly(1);
                return;
            }
            case 125: {
                if (Actor2.findByKey(arg1) == null || Actor2.findByKey(arg2) == null) break;
                Actor2 actor = Actor2.findByKey(arg1);
                Actor2 platform = Actor2.findByKey(arg2);
                Actor2 previous;
                // A platformKey value of 0 means no current platform, so the new platform counts as the
                // previous one and the shift is 0.
                if (actor.platformKey == 0) {
                    previous = platform;
                } else {
                    previous = Actor2.findByKey(actor.platformKey);
                }
                // keep the actor's height relative to the new platform
                int shift = platform.bounds[1] - previous.bounds[1];
                // Example: platforms whose bounds[1] are 1000 and 1500 move the actor down by 500
                // in both posY and altitude.
                actor.platformKey = platform.serial;
                actor.posY += shift;
                actor.altitude += shift;
                // Nonzero stats[1] and stats[2] of the platform clamp posY to a range, and
                // altitude changes by the same amount so that it follows posY.
                if (platform.stats[1] != 0 && actor.posY < platform.stats[1]) {
                    actor.altitude += platform.stats[1] - actor.posY;
                    actor.posY = platform.stats[1];
                }
                if (platform.stats[2] != 0 && actor.posY > platform.stats[2]) {
                    actor.altitude += platform.stats[2] - actor.posY;
                    actor.posY = platform.stats[2];
                }
                Actor2.platform = platform;
                return;
            }
            case 126: {
                Actor2 actor = Actor2.findByKey(arg1);
                // The actor must exist; only kind 4 actors take the value into stats[13].
                if (actor.kind != 4) break;
                actor.stats[13] = arg2;
                return;
            }
            case 149: {
                // Outside the range 40 to 80 the measured rate is replaced by 60.
                Actor2.frameDelta = averageFrameMs;
                if (Actor2.frameDelta < 40 || Actor2.frameDelta > 80) {
                    Actor2.frameDelta = 60;
                }
                Actor2.fromArray(new int[]{-11, 0, 0, 0});
                CodecConfig.setGameState(6);
                return;
            }
            case 175: {
                // Only positive speeds are accepted.
                if (arg1 <= 0) break;
                Actor2.baseSpeed = arg1;
                return;
            }
            case 174: {
                Actor2.bossActive = true;
                return;
            }
            case 170: {
                Actor2 actor2 = Actor2.findByKey(arg1);
                // Takes the midpoints of two edges of the actor's path, picks a random Y between
                // them and finds X on the line joining them. With a start of (0, 0), an end of
                // (500, 1000) and a Y of 400, X is 200. The two midpoints must differ in Y, or the
                // division fails.
                int startX = actor2.path[0] + actor2.path[2] >> 1;
                int startY = actor2.path[1] + actor2.path[3] >> 1;
                int endX = actor2.path[4] + actor2.path[6] >> 1;
                int endY = actor2.path[5] + actor2.path[7] >> 1;
                int spawnY = CodecConfig.randomInRange(startY, endY);
                long dx = endX - startX;
                long dy = endY - startY;
                long spawnX = (long)(spawnY - startY) * dx / dy + startX;
                int speed = CodecConfig.randomInRange(70, 90);
                // Speed is random between 70 and 90; the cosine comes from the sine lookup at
                // angleQuarter minus the angle.
                int angle = CodecConfig.arcTangent((int)dx, (int)dy);
                int cosPart = CodecConfig.sinLookup(angleQuarter - angle) * speed;
                int sinPart = CodecConfig.sinLookup(angle) * speed;
                Actor2 spawned = new Actor2();
                spawned.depth = 10;
                spawned.kind = -10;
                spawned.spriteId = 2;
                spawned.variant = 5;
                spawned.posX = (int)spawnX;
                spawned.posY = spawnY;
                spawned.stats = new int[3];
                spawned.stats[0] = sinPart;
                spawned.stats[1] = cosPart;
                spawned.serial = entityIds++;
                spawned.animStep = 3;
                spawned.createSprite();
                spawned.flags |= 0x100;
                Actor2.register(spawned, 1);
                // The sprite's current tile gives a height s that sets the landing Y: half a tile
                // above the path end, or on a random half of the calls half a tile below it.
                int tile = spawned.sprite.getFrameId();
                short s = spawned.sprite.tileLayer.frameBoxes[(tile << 2) + 3];
                spawned.stats[2] = endY - (s << 8) / 2;
                boolean bl = CodecConfig.randomInRange(0, 100) % 2 == 1;
                if (bl) {
                    spawned.stats[2] = spawned.stats[2] + (s << 8);
                }
                Actor2.soundOn = true;
                return;
            }
            case 173: {
                // Pausing applies only while a lane is selected, that is while laneIndex is not
                // -1.
                if (Actor2.laneIndex == -1) break;
                Actor2.paused2 = true;
                return;
            }
            case 171: {
                Actor2.fireHeld = arg1 == 1;
                Actor2.allowDrag = arg2 == 1;
                Actor2.crashed = arg3 == 1;
                return;
            }
            case 172: {
                // Leaving the no-lane state clears the pause; the previous lane is kept in
                // lastSlot before it is replaced.
                if (Actor2.laneIndex == -1) {
                    Actor2.paused2 = false;
                }
                Actor2.lastSlot = Actor2.laneIndex;
                Actor2.laneIndex = arg1;
                if (arg2 > 0) {
                    // A positive arg2 is divided by 66, so 1320 gives 20; 0 or a negative value
                    // gives 60. A positive arg3 also replaces the base speed.
                    Actor2.laneTimer = arg2 / 66;
                } else {
                    Actor2.laneTimer = 60;
                }
                if (arg3 > 0) {
                    Actor2.baseSpeed = arg3;
                }
                int laneKind = -1;
                switch (Actor2.laneIndex) {
                    case 0: {
                        laneKind = 53;
                        break;
                    }
                    case 1: {
                        laneKind = 54;
                        break;
                    }
                    case 2: {
                        laneKind = 55;
                        break;
                    }
                }
                // Revives the actors in bucket 1 whose kind belongs to the chosen lane: kinds 53,
                // 54 and 55 for lanes 0, 1 and 2.
                for (Actor2 actor = Actor2.actorBuckets[1]; actor != null; actor = actor.next) {
                    if (actor.kind == laneKind) {
                        actor.dead = false;
                    }
                }
                return;
            }
            case 136: {
                shakeRange = arg1;
                shakeFrames = arg2;
                return;
            }
            case 177: {
                Actor2.cutscene = true;
                return;
            }
            case 164: {
                // Each call flips moveToggle. On the way in the rider is lifted by 2560 and
                // detached; on the way out the player is put down 3840 lower.
                if (moveToggle = !moveToggle) {
                    playerSprite.changeState(131);
                    if (playerSprite.rider != null) {
                        playerSprite.rider.posY += 2560;
                        playerSprite.rider.altitude = 2560;
                        playerSprite.detachRider();
                        return;
                    }
                    break;
                }
                playerSprite.altitude = 0;
                playerSprite.setStateOnly(0);
                playerSprite.posY += 3840;
                return;
            }
            case 180: {
                Actor2.showHud = true;
                Actor2.bridgeRight = arg1 == 0;
                Actor2.stopMovement();
                return;
            }
            case 145: {
                // Only arg1 0 clears fast forward and the pause toggle; other values do nothing.
                if (arg1 != 0) break;
                CodecConfig.fastForward = false;
                pauseToggle = false;
                return;
            }
            case 146: {
                return;
            }
            case 147: {
                return;
            }
            case 148: {
                Actor2 actor = Actor2.findByKey(arg1);
                // Only kind 19 actors take the fixed impulse, and arg2 0 chooses its direction
                // flag.
                if (actor != null && actor.kind == 19) {
                    actor.applyImpulse(131072, arg2 == 0);
                    return;
                }
                break;
            }
            case 156: {
                return;
            }
            case 157: {
                // arg1 1 pauses with arg2 as the counter; any other value unpauses and leaves the
                // counter as it was.
                if (arg1 == 1) {
                    Actor2.paused = true;
                    Actor2.counter = arg2;
                    return;
                }
                Actor2.paused = false;
                return;
            }
        }
    }

    /**
     * Forwards a command to the actor with the given key; a key that matches no actor is ignored
     * without any error.
     */
    static void applyToSprite(int key, int command, int arg1, int arg2) {
        Actor2 actor2;
        if ((actor2 = Actor2.findByKey(key)) != null) {
            actor2.onCommand(command, arg1, arg2);
        }
    }

    /**
     * Stores the sprite, resource name and count for later use by other code.
     */
    public static void setFocusBar(Actor2 actor, String name, int maxHealth) {
        sceneSprite = actor;
        focusName = name;
        focusMaxHealth = maxHealth;
    }

    /**
     * amount is capped at 240, three bands of 80. Each band fills from the start, so amount 170
     * fills (169 % 80 + 1) * 140 / 100 = 14 pixels, and an exact multiple of 80 shows a full bar
     * of 112.
     */
    private static void drawStatusBar(int x, int y, int width, int amount, boolean flash) {
        if (amount > 240) {
            amount = 240;
        }
        int frameWidth = 80 * 140 / 100;
        int fillWidth = ((amount - 1) % 80 + 1) * 140 / 100;
        // Above 160 the bar uses the top band's color, above 80 the middle one, and otherwise the
        // lowest.
        if (amount > 80 << 1) {
            screenGraphics.setColor(2359082);
            CodecConfig.fillRect(screenGraphics, 34, y + 1, fillWidth, 10);
        } else if (amount > 80) {
            screenGraphics.setColor(16764451);
            CodecConfig.fillRect(screenGraphics, 34, y + 1, fillWidth, 10);
        } else {
            screenGraphics.setColor(16743201);
            CodecConfig.fillRect(screenGraphics, 34, y + 1, fillWidth, 10);
        }
        // The frame is clipped to 112 pixels wide and 12 high, then the clip goes back to the
        // whole screen so later drawing is not cut off.
        CodecConfig.setClip(screenGraphics, 34, y, frameWidth, 12);
        if (playerSprite != null) {
            int health = playerSprite.health;
        }
        if (Actor2.trackedUnit != null) {
            int health = Actor2.trackedUnit.health;
        }
        CodecConfig.setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    /*
     * Draws one game frame onto the shared static screenGraphics. The world and actors are drawn
     * through Actor2 first, then targeting marks, particle animations and, in some game states, a HUD
     * with bars, counters and a letterbox. After that comes the screen transition chosen by
     * effectKind, and last an optional smear of the pixel buffer. All state is static and shared with
     * the rest of the program. Timers such as effectDuration, dimTimer, alertTimer and animTick only
     * move when renderFrame runs, so it must be called once per frame for transitions and blinks to
     * finish.
     */

    /**
     * Game canvas whose static fields hold the whole render and HUD state; the clip is often narrowed
     * to crop a sprite into a partial bar and then always reset to the full screen so later drawing is
     * not cut off.
     */

	public static boolean targetLocked;

	static int viewX;
	static int viewY;
	static int viewScreenX;
	static int viewScreenY;

	public static int alertTimer;
	public static boolean focusActive;

	/**
	 * Letterbox state: 0 means the HUD is shown and no bars are drawn, 1 means bars are growing
	 * and 2 means bars are shrinking; letterboxStep is the bar step, held in the range 0 to 5.
	 */
	private static int letterboxState;

	private static int letterboxStep;

	private static String[] labels;

	public static int revealCount;

	private static short[] textWidths;
	public static int visibleLines;
	public static int direction;
	public static int stage;

	/**
	 * One band of 8 rows of ARGB pixels, allocated on first fade using the screenWidth of that
	 * moment and refilled with the tint each frame.
	 */
	private static int[] fadeBuffer;

	static int frameDelta;
	static int animFrame;

	static int effectFlags;
	static int[][] effectParams;

	private static int bufferWidth;

	private static int bufferHeight;

	/**
	 * Draws in a fixed order: world, overlays, HUD, letterbox, text box, transition, background,
	 * smear. Because the transition is drawn after the HUD, a closing transition covers the HUD
	 * too.
	 */
	private void renderFrame()
	{
		setClip(screenGraphics, 0, 0, screenWidth, screenHeight);

		// In this state only the Actor2 instance is painted and the method returns, so no HUD or
		// transition is drawn and no timer is advanced.
		if (gameState == 8 && screenState == 14)
		{
			Actor2 actor = Actor2.getRunner();
			actor.paint();
			return;
		}

		Actor2.drawScene();

		if (dialog != null)
		{
			// Loops animation 5 of layer 12 at the screen centre; animFrame modulo the frame count
			// cycles the frame, so that count must not be zero.
			int timePhase = layers[12].getFrameCount(5);
			TileLayer layer = layers[12];
			int frameIdx = animFrame % timePhase;
			int centerX = screenWidth >> 1;
			int centerY = screenHeight >> 1;
			layer.drawFrame(screenGraphics, 5, frameIdx, centerX, centerY, 0, 0, 0);
		}

		// Draws sprite 171 in full, then draws 172 clipped to a window barWidth wide that starts
		// at the sprite's left edge, so 172 covers only part of it. For example, a width of 40 and
		// tileX 100 give a window starting at x 80. scrollPos counts down one per frame.
		if (Actor2.scrollPos > 0)
		{
			int tileX = Actor2.toScreenX(playerSprite.posX);
			int baseY = Actor2.toScreenY(playerSprite.posY) - 80;
			int halfW = layers[8].getSpriteWidth(171) >> 1;
			TileLayer layer = layers[8];
			layer.drawSprite(screenGraphics, 171, tileX, baseY, 0, 0, 0);
			int barW = Actor2.barWidth;
			setClip(screenGraphics, tileX - halfW, 0, barW, screenHeight);
			TileLayer layer2 = layers[8];
			layer2.drawSprite(screenGraphics, 172, tileX, baseY, 0, 0, 0);
			setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
			Actor2.scrollPos--;
		}
		else if (Actor2.markedActor != null)
		{
			// Places the shared animation 80 pixels above the target's screen position before
			// rendering it.
			SoundEngine min = Actor2.markerAnim;
			int x = Actor2.markedActor.screenX;
			int y = Actor2.markedActor.screenY - 80;
			min.frameX = x;
			min.frameY = y;
			Actor2.markerAnim.render();
		}

		Actor2.drawOverlayActors();
		// While promptActive is set, the animation runs every frame and animTick is forced to 0, so
		// the next block cannot advance it a second time in the same frame.
		if (promptAnim != null && promptActive)
		{
			SoundEngine pl = promptAnim;
			pl.frameX = screenWidth >> 1;
			pl.frameY = screenHeight >> 1;
			promptAnim.advance(frameDelta);
			promptAnim.render();
			animTick = 0;
		}
		if (promptAnim != null)
		{
			if (animTick > 0)
			{
				animTick -= frameDelta;
				SoundEngine pl = promptAnim;
				pl.frameX = screenWidth >> 1;
				pl.frameY = screenHeight >> 1;
				promptAnim.advance(frameDelta);
				promptAnim.render();
			}
		}
		if (gameState == 0 || gameState == 2 || gameState == 1
				|| gameState == 5 || gameState == 7)
		{
			if (screenState == 14)
			{
				int w = screenWidth;
				int h = screenHeight;
				setClip(screenGraphics, 0, 0, w, h);
				// States 2, 1 and 5 push letterboxState to 1 and grow letterboxStep up to 5. State 0 moves it
				// from 1 to 2 and shrinks letterboxStep to 0, then returns letterboxState to 0. State 7 leaves
				// both unchanged.
				if (gameState != 2 && gameState != 1 && gameState != 5)
				{
					if (gameState == 0)
					{
						if (letterboxState == 1)
							letterboxState = 2;
						if (letterboxState == 2)
						{
							if (letterboxStep > 0)
								letterboxStep = letterboxStep - 1;
							else
								letterboxState = 0;
						}
					}
				}
				else
				{
					if (letterboxState == 0)
						letterboxState = 1;
					if (letterboxState == 1 && letterboxStep < 5)
						letterboxStep = letterboxStep + 1;
				}

				if (letterboxState == 0)
				{
					TileLayer layer = layers[8];
					layer.drawSprite(screenGraphics, 136, 55, 32, 0, 0, 0);
					int barW = layers[8].getSpriteWidth(136);
					// Scales the full sprite width by health over maxHealth: a width of 100 with
					// 30 of 120 gives 25 pixels. maxHealth must not be zero.
					barW = barW * playerSprite.health / playerSprite.maxHealth;
					setClip(screenGraphics, 55, 0, barW, screenHeight);
					TileLayer layer2 = layers[8];
					layer2.drawSprite(screenGraphics, 135, 55, 32, 0, 0, 0);

					int sw3 = screenWidth;
					int sh4 = screenHeight;
					setClip(screenGraphics, 0, 0, sw3, sh4);
					TileLayer layer4 = layers[8];
					layer4.drawSprite(screenGraphics, 147, 65, 20, 0, 0, 0);
					String healthText = formatNumber(playerHealth, saveData[0]);
					layers[6].drawText(screenGraphics, healthText, 80, 18, 6);
					if (levelNumber != 3)
					{
						// Up to three segments, one per 100 of coinsTotal, each showing up to 1000
						// energy; for example, 2500 energy gives segment values 1000, 1000 and
						// 500.
						int sv = Actor2.bonus;
						int i = 50;
						int j = coinsTotal / 100;
						if (j > 3)
							j = 3;
						for (int k = 0; k < j; k++)
						{
							int n;
							if ((k + 1) * 1000 <= sv)
								n = 1000;
							else
							{
								n = sv - k * 1000;
								if (n < 0)
									n = 0;
							}
							// Maps a segment value onto 0 to 40 pixels: 1000 gives 40, 250 gives
							// 10, and 0 gives ((-1 % 1000) + 1) * 40 / 1000 = 0.
							int t = ((n - 1) % 1000 + 1) * 40 / 1000;
							w = screenWidth;
							h = screenHeight;
							setClip(screenGraphics, 0, 0, w, h);
							if (k == 0)
							{
								screenGraphics.setColor(51666);
								fillRect(screenGraphics, i + 1, 33, t, 4);
								setClip(screenGraphics, i + 1, 32, 40, 6);
							}
							// The first segment advances x by 38 and the later ones by 43.
							if (k > 0)
								i = i + 40 + 3;
							else
								i = i + 40 - 2;
						}

						sw3 = screenWidth;
						sh4 = screenHeight;
						setClip(screenGraphics, 0, 0, sw3, sh4);
					}

					// blink the warning marker
					boolean numV = (System.currentTimeMillis() & 0x40L) != 0L;
					// Bit 0x40 of the clock flips every 64 ms, so the marker is on and off for
					// equal spans.
					if (numV)
					{
						Actor2.updatePlatform();
						if (Actor2.platform != null)
						{
							if (Actor2.platform.hidden)
							{
								int ac = playerSprite.state;
								// The marker is withheld while the player is in any of these four
								// states.
								if (ac != 101 && ac != 131
										&& ac != 102 && ac != 4)
								{
									screenGraphics.setColor(16776960);
									int mid = screenWidth >> 1;
									screenGraphics.setColor(16776960);
									fillTriangle(screenGraphics, mid, 253, mid - 12, 274,
											mid + 12, 274);

									// Any exception from drawing the glyph is swallowed so the
									// rest of the HUD still draws.
									try
									{
										drawMenuItem(2, 0, "!",
												(screenWidth >> 1) - 2, 263, 17);
									}
									catch (Exception ignored)
									{
									}
								}
							}
						}
					}

					TileLayer layer6 = layers[8];
					layer6.drawSprite(screenGraphics, 134, 8, 8, 0, 0, 0);
				}

				// alertTimer only counts down while this HUD branch runs, and it may go below
				// zero.
				if (alertTimer > 0)
					alertTimer -= frameDelta;
				// Draws effectIds[k], then effectIds[k-1] and so on, one per frame, stopping once
				// pendingEffect reaches -1.
				if (pendingEffect >= 0)
				{
					TileLayer layer = layers[8];
					int eid = effectIds[pendingEffect];
					int midX = screenWidth >> 1;
					int midY = screenHeight >> 1;
					layer.drawSprite(screenGraphics, eid, midX, midY, 0, 0, 0);
					pendingEffect--;
				}
				isActiveGame();
				if (focusActor != null && gameState == 0)
				{
					// Segment bar centred on textCenterX with focusMaxHealth / 2 segments; the filled extent
					// is width times health halved. For example, a width of 10, focusMaxHealth 8 and
					// health 5 give 4 segments starting at textCenterX - 20, and the fill is clipped to
					// 25 pixels from that start.
					int count = focusMaxHealth >> 1;
					int n = layers[8].getSpriteWidth(164);
					int k = textCenterX - (n * count >> 1);
					int extent = n * focusActor.health >> 1;
					int posX = k;

					for (int c = 0; c < count; c++)
					{
						TileLayer layer = layers[8];
						layer.drawSprite(screenGraphics, 164, posX, 65, 0, 0, 0);
						if (posX <= k + extent)
						{
							setClip(screenGraphics, k, 0, extent, screenHeight);
							TileLayer layer2 = layers[8];
							layer2.drawSprite(screenGraphics, 163, posX, 65, 0, 0, 0);
							setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
						}
						posX += n;
					}

					try
					{
						drawMenuItem(2, 0, focusName, textCenterX, 60, 33);
					}
					catch (Exception ignored)
					{
					}
				}
				// Cleared every frame, so the bar only shows while other code sets focusActor
				// again before each frame.
				focusActor = null;
			}
		}
		if (letterboxState != 0 && inputLocked)
		{
			// Bar height follows letterboxStep: step 3 gives 40 * 3 / 5 = 24 pixels, top and bottom.
			int j = 40 * letterboxStep / 5;
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, screenWidth, j);
			int k = screenHeight - j;
			fillRect(screenGraphics, 0, k, screenWidth, j);
		}

		if (gameState == 1)
		{
			cursor2.render();
			layers[2].setColor(0);
			TileLayer tile = layers[2];
			tile.drawText(screenGraphics, statusText, textWidths, 20, 239, revealCount, visibleLines, 20, -1);
		}

		if (gameState == 2)
		{
			Actor2.cameraTick = 0;
			Actor2.cameraStep = 0;
		}

		// Reads as (fxActive and no focus) or dimTimer > 0. Label 125 blinks on 4 of every 6
		// frames, on the right when followMode is set and on the left otherwise; state 6 clears
		// both flags instead.
		if (fxActive && Actor2.focus == null || dimTimer > 0)
		{
			if (gameState != 6)
			{
				dimTimer -= frameDelta;
				if (dimTimer < 0)
					dimTimer = 0;
				if (animFrame % 6 < 4)
					if (followMode)
						layers[4].drawText(screenGraphics, getLabel(125), 215, 70, 10);
					else
						layers[4].drawText(screenGraphics, getLabel(125), 25, 70, 6);
			}
			else
			{
				dimTimer = 0;
				fxActive = false;
			}
		}

		Graphics gEff = screenGraphics;
		// Every case counts effectDuration down once per frame and divides by effectTicks or a
		// value derived from it, so effectTicks must be large enough to avoid a division by zero.
		switch (effectKind)
		{
		default:
			break;

		case 0:
			effectKind = -1;
			break;

		// Clears the screen every frame; nothing here changes effectKind, so the black screen
		// holds until other code replaces it.
		case 1:
			clearScreen(gEff);
			break;

		case 14: // fall through

		case 4: // fall through

		case 3:
		{
			// Bars closing from the top and bottom: with ticks 10, duration 7, height 320, kind 3
			// gives n = 3 * 160 / 10 = 48. Kind 3 then stays black by switching to 1, while 4 and
			// 14 end.
			int n = effectKind == 4 ? effectDuration : effectTicks - effectDuration;
			n *= screenHeight >> 1;
			n /= effectTicks;
			gEff.setColor(0);
			gEff.fillRect(0, 0, screenWidth, n);
			gEff.fillRect(0, screenHeight - n, screenWidth, n);
			effectDuration--;
			if (effectDuration == 0)
				if (effectKind == 3)
					effectKind = 1;
				else
					effectKind = -1;
			break;
		}

		case 6:

		case 5:
		{
			// Alpha fade to black: ticks 20 with duration 5 for kind 5 gives alpha 255 * 5 / 20 =
			// 63. The 8-row band is drawn down the screen with alpha processing on.
			int n = effectKind == 6 ? effectTicks - effectDuration : effectDuration;
			n = 255 * n / effectTicks;
			effectDuration--;
			int tint = n << 24;
			if (fadeBuffer == null)
				fadeBuffer = new int[screenWidth << 3];
			for (int i = 0; i < screenWidth << 3; i++)
				fadeBuffer[i] = tint;

			for (int i = 0; i < screenHeight; i += 8)
				gEff.drawRGB(fadeBuffer, 0, screenWidth, 0, i, screenWidth, 8,
						true);

			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 9:

		case 10:
		{
			int n = effectKind == 10 ? effectDuration : effectTicks
					- effectDuration;
			// Kind 9 divides by ticks - 1 so that its last frame, where n = ticks - 1, covers the
			// full width: ticks 10 give 9 * 240 / 9 = 240.
			n = n * screenWidth
					/ (effectTicks - (effectKind != 10 ? 1 : 0));
			gEff.setColor(0);
			gEff.fillRect(0, 0, n, screenHeight);
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 11:
		{
			// At the midpoint the screen is cleared and effectTarget is decremented instead of
			// effectDuration, so black is held for effectTarget extra frames before the bars
			// reopen. Example: ticks 20, duration 15 gives 5 * 160 / 10 = 80.
			if (effectDuration == effectTicks >> 1 && effectTarget > 0)
			{
				clearScreen(gEff);
				effectTarget--;
			}
			else
			{
				int n;
				if (effectDuration > effectTicks >> 1)
				{
					n = effectTicks - effectDuration;
					n *= screenHeight >> 1;
					n /= effectTicks >> 1;
				}
				else
				{
					n = effectDuration;
					n *= screenHeight >> 1;
					n /= effectTicks >> 1;
				}
				gEff.setColor(0);
				gEff.fillRect(0, 0, screenWidth, n);
				gEff.fillRect(0, screenHeight - n, screenWidth, n);
				effectDuration--;
				if (effectDuration == 0)
				{
					effectKind = -1;
					effectTarget = 0;
				}
			}
			break;
		}

		case 13:

		case 12:
		{
			int n = effectKind == 13 ? effectDuration : effectTicks
					- effectDuration;
			n = n * screenHeight
					/ (effectTicks - (effectKind != 13 ? 1 : 0));
			if (effectKind == 13 && effectDuration == effectTicks
					|| effectKind == 12 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				int posX = (screenWidth >> 1) - (n >> 1);
				int posY = (screenHeight >> 1) - (n >> 1);
				// A round rect whose arc equals its size is a circle of diameter n at the centre;
				// its first or last frame clears the screen instead.
				gEff.fillRoundRect(posX, posY, n, n, n, n);
			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 16:

		case 15:
		{
			int n = effectKind == 16 ? effectDuration : effectTicks
					- effectDuration;
			n = n * screenWidth
					/ (effectTicks - (effectKind != 16 ? 1 : 0));
			if (effectKind == 16 && effectDuration == effectTicks
					|| effectKind == 15 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				// Eight strips of 40 pixels, alternately from the left and the right edge; 8 * 40
				// matches the 320 height.
				for (int i = 0; i < 8; i++)
				{
					gEff.setColor(0);
					if (i % 2 == 0)
						gEff.fillRect(0, i * 40, n, 40);
					else
						gEff.fillRect(screenWidth - n, i * 40, n, 40);
				}

			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 18:

		case 17:
		{
			int n = effectKind == 18 ? effectDuration : effectTicks
					- effectDuration;
			int w = n * screenWidth
					/ (effectTicks - (effectKind != 18 ? 1 : 0));
			int h = n * screenHeight
					/ (effectTicks - (effectKind != 18 ? 1 : 0));
			if (effectKind == 18 && effectDuration == effectTicks
					|| effectKind == 17 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				// Legs twice the scaled size put the hypotenuse through (w, h), so at full
				// progress it passes the bottom-right corner and covers the screen.
				gEff.fillTriangle(0, 0, w << 1, 0, 0, h << 1);
			}

			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 20:

		case 19:
		{
			int n = effectKind == 20 ? effectDuration : effectTicks
					- effectDuration;
			int w = n * screenWidth
					/ (effectTicks - (effectKind != 20 ? 1 : 0));
			int h = n * screenHeight
					/ (effectTicks - (effectKind != 20 ? 1 : 0));
			int cellW = w / 6;
			int cellH = h / 8;
			if (effectKind == 20 && effectDuration == effectTicks
					|| effectKind == 19 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				for (int k = 0; k < 6; k++)
				{
					for (int j = 0; j < 8; j++)
					{
						// Forty-eight cells of 40 pixels on a 6 by 8 grid, each a rectangle of
						// size w/6 by h/8 growing around its cell centre.
						int posX = k * 40 + 20;
						posX -= cellW >> 1;
						int posY = j * 40 + 20;
						posY -= cellH >> 1;
						gEff.fillRect(posX, posY, cellW, cellH);
					}

				}

			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 22:

		case 21:
		{
			int n = effectKind == 22 ? effectDuration : effectTicks
					- effectDuration;
			int w = n * screenWidth
					/ (effectTicks - (effectKind != 22 ? 1 : 0));
			int h = n * screenHeight
					/ (effectTicks - (effectKind != 22 ? 1 : 0));
			int halfW = w >> 1;
			int halfH = h >> 1;
			if (effectKind == 22 && effectDuration == effectTicks
					|| effectKind == 21 && effectDuration == 1)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				// Four corner rectangles, each half the scaled width and height.
				gEff.fillRect(0, 0, halfW, halfH);
				gEff.fillRect(screenWidth - halfW, 0, halfW, halfH);
				gEff.fillRect(0, screenHeight - halfH, halfW, halfH);
				gEff.fillRect(screenWidth - halfW, screenHeight - halfH, halfW, halfH);
			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 24:

		case 23:
		{
			if (effectKind == 24 && effectDuration == effectTicks
					|| effectKind == 23 && effectDuration == 0)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				// Redraws every step from 0 to the current progress each frame, so 40-pixel tiles
				// build up; alternate rows fill from opposite ends.
				for (int i = 0; i <= effectTicks - effectDuration; i++)
					if (i < effectTicks / 2)
					{
						for (int k = 0; k < 8; k += 2)
						{
							int j = i * 2 * 40;
							int h = k * 40;
							gEff.fillRect(j, h, 40, 40);
							j = effectTicks / 2 - i;
							j *= 2;
							j--;
							j *= 40;
							h = (k + 1) * 40;
							gEff.fillRect(j, h, 40, 40);
						}

					}
					else
						for (int k = 0; k < 8; k += 2)
						{
							int j = i - effectTicks / 2;
							j = j * 2 * 40;
							j += 40;
							int h = k * 40;
							gEff.fillRect(j, h, 40, 40);
							j = effectTicks - i - 1;
							j *= 2;
							j *= 40;
							h = (k + 1) * 40;
							gEff.fillRect(j, h, 40, 40);
						}

			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 26:

		case 25:
		{
			int n = effectKind == 26 ? effectDuration : effectTicks
					- effectDuration;
			int side = screenWidth + screenHeight;
			// Sweep angle per step is 360 / ticks, truncated: ticks 7 give 51 degrees. The square
			// of side width + height, offset by (-H/2, -W/2), is centred on the screen: with 240
			// by 320 its centre is (120, 160) and its radius 280 exceeds the half-diagonal 200.
			int angle = (n + (effectKind != 25 ? 0 : 1)) * (360 / effectTicks);
			int i = screenWidth / 2;
			int k = screenHeight / 2;
			if (effectKind == 26 && effectDuration == effectTicks
					|| effectKind == 25 && effectDuration == 0)
				clearScreen(gEff);
			else
			{
				gEff.setColor(0);
				gEff.fillArc(-k, -i, side, side, 90, angle);
			}
			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 102:

		case 100:
		{
			int n = effectKind == 102 ? effectDuration : effectTicks
					- effectDuration;
			// White overlay whose alpha is clamped to 0..255 and placed above the 0xffffff colour.
			n = n * 255 / effectTicks;
			if (n > 255)
				n = 255;
			if (n < 0)
				n = 0;
			int dvp_color2 = n << 24 | 0xffffff;
			fillBufferWith(dvp_color2);
			fillTintedRect(gEff, 0, 0, screenWidth, screenHeight);

			effectDuration--;
			if (effectDuration == 0)
				effectKind = -1;
			break;
		}

		case 101:
		{
			// Solid white held for effectDuration frames.
			int dvp_color = 0xffffff;
			gEff.setColor(dvp_color);
			gEff.fillRect(0, 0, screenWidth, screenHeight);
			effectDuration--;
			if (effectDuration == 0)
			{
				effectKind = -1;
				break;
			}
			break;
		}
		}
		if (screenState != 14)
		{
			paintBackground(0, 0, screenWidth, screenHeight);

		}

		// The smear runs only when flickerTimeLeft is positive and bit 0 of effectFlags is set; when
		// flickerTimeLeft is not positive, disableEffect runs every frame.
		if (flickerTimeLeft > 0)
		{
			Graphics gc = screenGraphics;
			if ((effectFlags & 1) != 0)
			{
				int pixels[] = TileLayer.getPixelBuffer(null);
				if (pixels != null)
				{
					int w = bufferWidth;
					int h = bufferHeight;
					int mode = effectParams[0][0];
					// Blend weight out of 128: each pixel becomes clr + (prev - clr) * value /
					// 128, so a value of 64 mixes them half and half. Red and blue share one
					// masked word and green uses another, so three channels take two operations
					// and the masks drop bits that spill between channels.
					int value = effectParams[0][2] >> 10;
					int count = pixels.length / w;
					boolean done = false;
					int pixelRef = 0;

					// smear each row band towards the colour carried over from the previous pixel
					if (mode == 0)
					{
						// Top-down bands of count - 1 rows, with the last one trimmed. With h 320
						// and count 51, bands start at 0, 50, and so on, then 300 with 20 rows.
						// pixelRef carries the blend across band edges.
						int cy = 0;
						int blockH = count - 1;
						while (!done)
						{
							if (h - cy < count)
							{
								blockH = h - cy;
								done = true;
							}

							drawBufferRegion(pixels, 0, w, 0, cy, w, blockH);
							if (cy == 0)
								pixelRef = pixels[0];
							int area = w * blockH;
							int rb = pixelRef & 0xff00ff;
							int g2 = pixelRef & 0xff00;
							for (int p1 = 0; p1 < area; p1++)
							{
								int clr = pixels[p1];
								int r2 = clr & 0xff00ff;
								int g = clr & 0xff00;
								rb = r2 + ((rb - r2) * value >> 7) & 0xff00ff;
								g2 = g + ((g2 - g) * value >> 7) & 0xff00;
								pixels[p1] = 0xff000000 | rb | g2;
							}

							pixelRef = rb | g2;
							drawPixelBlock(gc, pixels, 0, w, 0, cy, w, blockH, false);
							cy += blockH;
						}
					}
					else if (mode == 1)
					{
						// Bottom-up bands processed from the last pixel backwards. With h 320 and
						// count 51, bands start at 270, 220, down to 20, then the start goes to
						// -30 and a final band of 20 rows at 0 is drawn.
						int blockH = h - (count - 1);
						int blocks = count - 1;
						while (!done)
						{
							if (blockH < 0)
							{
								blocks = (count - 1) + blockH;
								blockH = 0;
								done = true;
							}

							drawBufferRegion(pixels, 0, w, 0, blockH, w, blocks);

							if (blockH == h - (count - 1))
								pixelRef = pixels[(w * blocks) - 1];
							int end = w * blocks;
							int rb = pixelRef & 0xff00ff;
							int g2 = pixelRef & 0xff00;
							for (int p1 = end - 1; p1 >= 0; p1--)
							{
								int clr = pixels[p1];
								int r2 = clr & 0xff00ff;
								int g = clr & 0xff00;
								rb = r2 + ((rb - r2) * value >> 7) & 0xff00ff;
								g2 = g + ((g2 - g) * value >> 7) & 0xff00;
								pixels[p1] = 0xff000000 | rb | g2;
							}

							pixelRef = rb | g2;
							drawPixelBlock(gc, pixels, 0, w, 0, blockH, w, blocks, false);
							blockH -= blocks;
						}
					}
				}
			}
		}
		else
			disableEffect(0, false);
	}

    /*
     * Runs as a full-screen MIDP Canvas that keeps nearly all game state in static fields shared with
     * Actor2, SoundEngine, Hud and Player, so any method can read or change it without passing
     * references. The constructor fills key lookup tables, creates the menu Player, and loads save
     * data and the archive "/1" before other work. The camera step does several things in order. It
     * follows activeSprite, clamps the target into a focus box or scroll limit, and adds shake. It
     * then eases player toward that target, pushes it out of blocking actors, and scrolls the tile
     * layers with parallax. Released keys drive the menu and title handlers and also advance several
     * key-sequence matchers.
     */

    // INPUT

    // TRANSIENT VALS

    private static String pendingText;

    private static int[] rowTable;
    private static boolean sceneFlag;

    /**
     * Title-screen blink state: blinkTimer counts down by frameDelta, and blinkPending asks for a
     * full redraw on the frame after blinking turns off.
     */
    private static boolean blinkOn;

    private static boolean hudDirty;

    public static int chosenDifficulty;

    private static long prevTime;

    /**
     * Entering state 3, or the state already current, leaves previousState as it was. For example,
     * going from 1 to 2 stores 1, and a later switch to 3 still keeps 1. Entering 2 also starts
     * action 22 on player.
     */
    static void setGameState(int newState) {
        if (newState != 3 && gameState != newState) {
            previousState = gameState;
        }
        switch (newState) {
        case 2:
            player.onCommand(22, -1, -1);
            break;
        }
        gameState = newState;
    }

    private static void updateCamera() {
        if (activeSprite == null) {
            return;
        }
        // Past this point, the camera moves only while paused or while shake frames remain.
        if (!paused && shakeFrames <= 0) {
        	return;
        }
        int camX = activeSprite.posX - centerXShifted;
        int followY = activeSprite.posY - centerYShifted;
        // camY is the vertical target; for the followed player sprite it is rebuilt below,
        // including altitude and a fixed offset.
        int camY = followY;
        if(activeSprite == playerSprite) {
        	// In these states the vertical offset is only a tenth of the centre offset, so the
        	// sprite sits far nearer the top of the view.
        	if((playerSprite.state==107&& playerSprite.sprite.sequence != 271 && playerSprite.sprite.sequence != 272) || (playerSprite.state == 134) || (playerSprite.state == 5)) {
            	followY = activeSprite.posY - (centerYShifted/10);
            }
            camY = (followY - activeSprite.altitude) - 0x05000;
            if(!(playerSprite.state == 101) && !(playerSprite.state == 131) && !(playerSprite.state == 102)) {
            	// In an active game, the horizontal lead depends on the lane and slot. Lanes 0 to
            	// 2 and slots 0 to 2 place the target a fixed distance behind the sprite, except
            	// lane 2 with debugDraw, which puts it ahead. Any other case pushes the centred
            	// target right by 0x07300.
            	if(isActiveGame()) {
                	if((Actor2.laneIndex == 0 && !Actor2.running) || Actor2.lastSlot == 0) {
                		camX = activeSprite.posX - 0x0E100;
                	}else if((Actor2.laneIndex == 1 && !Actor2.musicEnabled) || Actor2.lastSlot == 1) {
                		camX = activeSprite.posX - 0x0E100;
                	}else if((Actor2.laneIndex == 2 && !Actor2.enabled) || Actor2.lastSlot == 2) {
                		if (Actor2.debugDraw == false) {
                			camX = activeSprite.posX - 0x0E100;
                		}
                		else {
                			camX = activeSprite.posX - -12800;
                		}
                	} else {
                		camX += 0x07300;
                	}
                	// Boss phase 3 adds a further rightward shift on top of the lane offset.
                	if(Actor2.bossPhase == 3) {
                		camX += 0x0A800;
                	}
                } 
                else {
                	@SuppressWarnings("unused")
					boolean hidden = playerSprite.hidden;
                }
            }
        }
        // Clamps a view of viewWidth by viewHeight into focus.bounds, read as left, top, right,
        // bottom. For example, with right 0x10000 and viewWidth 240, camX is capped at 0x10000 -
        // 0xF000 = 0x1000. The right and bottom checks run last, so they win when the box is
        // smaller than the view.
        if (Actor2.focus != null) {
            if (camX < Actor2.focus.bounds[0]) {
                camX = Actor2.focus.bounds[0];
            }
            if (camX + (viewWidth << 8) > Actor2.focus.bounds[2]) {
                camX = Actor2.focus.bounds[2] - (viewWidth << 8);
            }
            if (camY < Actor2.focus.bounds[1]) {
                camY = Actor2.focus.bounds[1];
            }
            if (camY + (viewHeight << 8) > Actor2.focus.bounds[3]) {
                camY = Actor2.focus.bounds[3] - (viewHeight << 8);
            }
        } else {
            if (followMode) {
                if (camX < cameraTick) {
                    camX = cameraTick;
                }
            } else if (camX > cameraTargetX - (screenWidth << 8)) {
                camX = cameraTargetX - (screenWidth << 8);
            }
        }
        // random shake offset while the effect lasts
        int jitterX = 0;
        int jitterY = 0;
        // shakeFrames counts remaining shake frames; each frame adds a random offset of about plus or
        // minus shakeRange on each axis, shifted into fixed point.
        if (shakeFrames > 0) {
            shakeFrames--;
            jitterX = randomInRange(0, shakeRange << 1) - shakeRange;
            jitterX = jitterX << 8;
            jitterY = randomInRange(0, shakeRange << 1) - shakeRange;
            jitterY = jitterY << 8;
        }
        // speed is the value handed to moveTo; it defaults to 0x15E00 in an active game and 0x0FA00
        // otherwise.
        if(isActiveGame()) {
        	// A current platform overrides the vertical target so its position lies at the bottom edge
        	// of the view.
        	if (Actor2.platform != null) {
                camY = Actor2.platform.posY - (screenHeight << 8);
            }
        	int speed = 0x15E00;
        	if(!Actor2.bossActive) {
        		// A fast sprite raises the speed to four thirds of its velocity. For example,
        		// velocityX 0x18000 gives 0x60000 / 3 = 0x20000.
        		if(playerSprite.velocityX > 0x15E00) {
        			speed = (playerSprite.velocityX << 2) / 3;
        		}
        	}
        	// targetBehind is true when the shaken target lies left of the camera, so the catch-up speed
        	// omits the sprite's own velocity.
        	boolean targetBehind = false;
        	if((camX + jitterX) < player.posX) {
        		targetBehind = true;
        	}
        	if(Actor2.active) {
        		speed = targetBehind ? 0x4B00 : playerSprite.velocityX + 0x4B00;
        	}
        	// Overrides any earlier speed: a fixed speed while the camera is right of the sprite
        	// minus 0x6E00, otherwise the sprite's own velocity.
        	if(Actor2.active2) {
        		if(player.posX > activeSprite.posX - 0x6E00) {
        			speed = 0x0FA00;
        		}else {
        			speed = activeSprite.velocityX;
        		}
        	}
        	player.moveTo(camX + jitterX, camY + jitterY, speed);
        	// Catch-up mode ends once the camera is within 3840 units, which is 15 whole steps
        	// after the >> 8, of its shaken target.
        	if (Actor2.active && Math.abs(player.posX - (camX + jitterX)) < 3840) {
        		Actor2.active = false;
        	}
        }else {
        	player.moveTo(camX + jitterX, camY + jitterY, 0x0FA00);
        }
        
        // keep the camera out of blocking regions
        for(Actor2 blocker = Actor2.actorBuckets[9]; blocker != null; blocker=blocker.next) {
        	if(blocker.hidden == false && blocker.dead == false) {
        		if(blocker.bounds[0] < player.posX + (screenWidth << 8) && blocker.bounds[2] > player.posX
        				&& blocker.bounds[1] < player.posY + (screenHeight << 8) && blocker.bounds[3] > player.posY) {
        			if(blocker.bounds[2] - blocker.bounds[0] > blocker.bounds[3] - blocker.bounds[1]) {
        				if(blocker.bounds[1] < player.posY + ((screenHeight>>1) << 8)) {
        					player.posY = blocker.bounds[3];
        				}else {
        					player.posY = blocker.bounds[1] - (screenHeight << 8);
        				}
        			}else{
        				if(blocker.bounds[0] < player.posX + ((screenWidth>>1) << 8)) {
        					player.posX = blocker.bounds[2];
        				}else {
        					player.posX = blocker.bounds[0] - (screenWidth << 8);
        				}
        				
        			}
        		}
        	}
        }

        // scroll layer 1 to the camera and move the other layers by part of the change
        lastTileX = SoundEngine.layerAttributes[1][13];
        // Both copies hold layer 1's attribute before scrolling, and scrolledX and newTileX hold it
        // after. Parallax therefore runs only when this horizontal value changes, and a purely
        // vertical move leaves the other layers alone.
        int oldTileX = SoundEngine.layerAttributes[1][13];
        int oldScrollY = SoundEngine.getScrollY(1);
        // Adding 128 before >> 8 rounds to the nearest whole unit. For example, 0x1280 becomes
        // (4736 + 128) >> 8 = 19.
        SoundEngine.setScroll(1, (player.posX + 128) >> 8,
                (player.posY + 128) >> 8);
        int scrolledX = SoundEngine.layerAttributes[1][13];
        int newTileX = SoundEngine.layerAttributes[1][13];
        int newScrollY = SoundEngine.getScrollY(1);
        int diffX = newTileX - oldTileX;
        int diffY = newScrollY - oldScrollY;
        if (scrolledX != lastTileX) {
            // In game, layer 0 moves by a quarter of layer 1's change and layer 3 by half, with
            // both clamped at 0. For example, diffX 8 moves them by 2 and 4. The arithmetic shift
            // rounds negatives down, so -3 >> 2 is -1.
            if (isInGame()) {
                int backX = SoundEngine.layerAttributes[0][13]
                        + (diffX >> 2);
                int backY = SoundEngine.getScrollY(0) + (diffY >> 2);
                int layer3X = SoundEngine.layerAttributes[3][13]
                        + (diffX >> 1);
                int layer3Y = SoundEngine.getScrollY(3) + (diffY >> 1);
                if (backX < 0) {
                    backX = 0;
                }
                if (backY < 0) {
                    backY = 0;
                }
                if (layer3X < 0) {
                    layer3X = 0;
                }
                if (layer3Y < 0) {
                    layer3Y = 0;
                }
                if(levelHasBackLayer[levelNumber]){
                	SoundEngine.setScroll(0, backX, backY);
                }
                SoundEngine.setScroll(3, layer3X, layer3Y);
                return;
            }
            // Outside the in-game states, the background offsets move at half rate. backdropX wraps
            // modulo backdropWidth once it passes backdropWidth - 240, so 500 with backdropWidth 480 becomes
            // 20. backdropY is capped at backdropHeight - 320.
            if(levelHasBackLayer[levelNumber]){
	            int backX = backdropX + (diffX >> 1);
	            int backY = backdropY + (diffY >> 1);
	            if (backX < 0) {
	                backX = 0;
	            }
	            if (backY < 0) {
	                backY = 0;
	            }
	            if (backX > backdropWidth - 240) {
	                backX = backX % backdropWidth;
	            }
	            if (backY > backdropHeight - 320) {
	                backY = backdropHeight - 320;
	            }
	            backdropX = backX;
	            backdropY = backY;
            }
        }
    }

    /**
     * Shifts the camera, the followed sprite and an optional extra actor by the same delta. Layer
     * 1 is rescrolled after the camera moves so the view matches. Every creature then refreshes
     * its screen position through updatePosition.
     */
    static void moveCamera(int dx, int dy, Actor2 other) {
        player.posX += dx;
        player.posY += dy;
        SoundEngine.setScroll(1, (player.posX + 128) >> 8,
                (player.posY + 128) >> 8);
        playerSprite.posX += dx;
        playerSprite.posY += dy;
        if (other != null) {
            other.posX += dx;
            other.posY += dy;
        }
        for (int i = 0; i < Actor2.visibleCount; i++) {
            Actor2.visibleActors[i].updatePosition();
        }
    }

    /**
     * Needs rowsA, rowsB and rowsC with at least 64 slots, and rowTable with at least 2, allocated
     * before the call; tileCache is rebuilt from scratch on every call.
     */
    private static void initStarfield() {
        for (int i = 0; i < 64; i++) {
            rowsA[i] = randomInRange(0, 241);
            rowsB[i] = randomInRange(0, 321);
            rowsC[i] = randomInRange(5, 18);
        }
        tileCache = new int[2][];
        for (int layer = 0; layer < 2; layer++) {
            tileCache[layer] = new int[4096];
            for (int j = 0; j < 4096; j++) {
                tileCache[layer][j] = rowTable[layer];
            }
        }
    }

    /**
     * Maps a key code to the Hud index that the menu handlers test, and returns 0 for any code not
     * listed. Codes share indices in pairs, for example 4 and 12 both give 24, and 5, 11 and 18
     * all give 25.
     */
    private static int keyToIndex(int key) {
        int index = 0;
        switch (key) {
        case 1:
        case 8:
            index = 21;
            break;
        case 19:
            index = 26;
            break;
        case 2:
        case 14:
            index = 32;
            break;
        case 3:
        case 10:
            index = 23;
            break;
        case 18:
            index = 25;
            break;
        case 4:
        case 12:
            index = 24;
            break;
        case 5:
        case 11:
            index = 25;
        }
        return index;
    }

    /**
     * Works from the last pressed key rather than the released one, and clears keys on each match
     * so the key is consumed. -1 (no key) keeps progress; any other wrong key resets to 0 without
     * testing whether it starts the sequence again. Completing the sequence flips allLevelsOpen.
     */
    private static boolean matchCheatA() {
        int key;
        if ((key = lastPressedKey()) == cheatCodeA[cheatIndexA]) {
            clearKeys();
            System.out
                    .println(new StringBuffer().append("key _____________ ")
                            .append(key).toString());
            if (++cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                allLevelsOpen = !allLevelsOpen;
                return true;
            }
        }
        else {
            if (key != -1) {
                cheatIndexA = 0;
            }
        }
        return false;
    }

    // advances every key sequence with the last released key; a completed sequence triggers its action
    private static boolean matchCheatB() {
        int _key;
        // Completing sequence B runs command 114 with levelNumber + 1. The method returns at the
        // first completed sequence, so the later matchers skip that key.
        if ((_key = lastReleasedKey()) == cheatCodeB[cheatIndexB]) {
            if (++cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                runCommand(114, levelNumber + 1, -1, -1, -1);
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexB = 0;
            }
        }
        // Once sequence C is fully matched, the next released key is taken as a choice. 7, 8 and 9
        // set bonus to 1000, 2000 or 3000 and coinsTotal to 100, 200 or 300. Any other key just
        // resets, and the method still returns true.
        if (cheatIndexC == cheatCodeC.length) {
            if (_key != -1) {
                cheatIndexC = 0;
                if(_key==7){
                    Actor2.bonus = 1000;
                    coinsTotal = 100;
                }else if(_key==8){
                    Actor2.bonus = 2000;
                    coinsTotal = 200;
                }else if(_key==9){
                    Actor2.bonus = 3000;
                    coinsTotal = 300;
                }
                return true;
            }
            else {
                return false;
            }
        }
        if (_key == cheatCodeC[cheatIndexC]) {
            cheatIndexC++;
        }
        else {
            if (_key != -1) {
                cheatIndexC = 0;
            }
        }
        // Completing sequence D flips Actor2.cheat.
        if (_key == cheatCodeD[cheatIndexD]) {
            if (++cheatIndexD == cheatCodeD.length) {
                cheatIndexD = 0;
                if (Actor2.cheat) {
                    Actor2.cheat = false;
                }else {
                	Actor2.cheat = true;
                }
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexD = 0;
            }
        }
        // Completing sequence E calls Actor2.strikeEnemies once.
        if (_key == cheatCodeE[cheatIndexE]) {
            if (++cheatIndexE == cheatCodeE.length) {
                cheatIndexE = 0;
                Actor2.strikeEnemies();
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexE = 0;
            }
        }
        if (_key == cheatCodeF[cheatIndexF]) {
            if (++cheatIndexF == cheatCodeF.length) {
                cheatIndexF = 0;
                cheatToggleF = !cheatToggleF;
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexF = 0;
            }
        }
        // Completing sequence G steps debugLevel through 0, 1 and 2, then back to 0.
        if (_key == cheatCodeG[cheatIndexG]) {
            if (++cheatIndexG == cheatCodeG.length) {
                cheatIndexG = 0;
                if (++debugLevel >= 3) {
                    debugLevel = 0;
                }
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexG = 0;
            }
        }
        // Completing this sequence flips debugOverlay.
        if (_key == cheatCodeI[cheatIndexI]) {
            if (++cheatIndexI == cheatCodeI.length) {
                cheatIndexI = 0;
                debugOverlay = !debugOverlay;
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexI = 0;
            }
        }
        if (_key == cheatCodeH[cheatIndexH]) {
            if (++cheatIndexH == cheatCodeH.length) {
                cheatIndexH = 0;
                freeCamera = !freeCamera;
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexH = 0;
            }
        }
        // Completing sequence J copies altMaxScore into currentScore outside the in-game states,
        // then runs command 178.
        if (_key == cheatCodeJ[cheatIndexJ]) {
            if (++cheatIndexJ == cheatCodeJ.length) {
                cheatIndexJ = 0;
                if (!isInGame())
                    currentScore = altMaxScore;
                runCommand(178, -1, -1, -1, -1);
                return true;
            }
        }
        else {
            if (_key != -1) {
                cheatIndexJ = 0;
            }
        }
        return false;
    }

    /**
     * event 0 prepares the screen: it resets the blink, writes 3 into saveData[36] and Actor2.level,
     * and saves. Event 1 reads a released key. Keys 18, 5 and 11 set nextLoadMode to 4; key 19 plays
     * sequence 10, clears eventFlags[0] and sets the loader to 3, 6. Both paths request state 4.
     * Event 2 paints.
     */
    private void updateTitle(int event) {
        switch (event) {
        case 0:
            setTarget(2, 1, false);
            hudDirty = true;
            dirtyBg = true;
            blinkTimer = 0;
            blinkOn = true;
            saveData[36] = 3;
            Actor2.level = 3;
            writeSave();
            break;
        case 1:
            int _key;
            if ((_key = lastReleasedKey()) == 18 || _key == 5 || _key == 11) {
                nextLoadMode = 4;
                requestState(4);
            } else if (_key == 19) {
            	audioPlayer.setSequence(10, 1);
        		eventFlags[0] = 0;
            	nextLoadMode = 3;
                afterLoadScreen = 6;
            	requestState(4);
            }
            break;
        case 2:
            if (blinkPending) {
                blinkPending = false;
                renderFrame();
                dirtyBg = true;
                hudDirty = true;
            }
            if (dirtyBg) {
                clearPixelBuffer(0x50000000);
                paintBackground(0, 0, screenWidth, screenHeight);
                dirtyBg = false;
            }
            if (hudDirty) {
                hudDirty = false;
            }
            // With frameDelta 50, the timer falls from 500 to 0 over ten frames and flips on the
            // eleventh. Turning off returns early and sets blinkPending, so the next frame renders
            // a full frame and repaints the background.
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = 500;
                if (!blinkOn) {
                    blinkPending = true;
                    return;
                }
            } else {
                blinkTimer -= frameDelta;
            }
            break;
        }
    }

    /**
     * Same flow as updateMenuB except that entering sets Hud label 9 instead of clearing the Hud.
     * Event 1 first unlocks the menu and then tests the released key's Hud index. If that index is
     * visible, the handler either sets screen 18 when screenId is 26, or opens pendingScreen,
     * requests state 6 and plays sound 0. In both cases it locks and enables the menu again.
     * Events 4 and 5 hide and show the Hud.
     */
    private static void updateMenuA(int event) {
        switch (event) {
        case 0:
            setTarget(-1, -1, false);
            menu.setInputEnabled(false);
            menu.setUpdating(false);
            Hud.setLabel(getLabel(9), 0);
            break;
        case 1:
            int _index;
            // An unlisted key maps to index 0, so whether Hud entry 0 is visible decides whether
            // that key acts.
            if (Hud.isVisible(_index = keyToIndex(lastReleasedKey()))) {
                if (Player.sceneType == 26) {
                    menu.onAction(18, null);
                } else {
                    menu.loadScene(Player.scripts, 3, 0);
                    requestState(6);
                    playSound(0, 0, true);
                }
                menu.setUpdating(true);
                menu.setInputEnabled(true);
            }
            break;
        case 2:
            Hud.paint(screenGraphics);
            break;
        case 4:
            Hud.setVisible(false);
            break;
        case 5:
            Hud.setVisible(true);
            break;
        }
    }

    /**
     * Entering clears the Hud and sets no label; every other event behaves as in updateMenuA.
     */
    private static void updateMenuB(int event) {
        switch (event) {
        case 0:
            setTarget(-1, -1, false);
            menu.setInputEnabled(false);
            menu.setUpdating(false);
            Hud.clear();
            break;
        case 1:
            int _index;
            if (Hud.isVisible(_index = keyToIndex(lastReleasedKey()))) {
                if (Player.sceneType == 26) {
                    menu.onAction(18, null);
                } else {
                    menu.loadScene(Player.scripts, 3, 0);
                    requestState(6);
                    playSound(0, 0, true);
                }
                menu.setUpdating(true);
                menu.setInputEnabled(true);
            }
            break;
        case 2:
            Hud.paint(screenGraphics);
            break;
        case 4:
            Hud.setVisible(false);
            break;
        case 5:
            Hud.setVisible(true);
            break;
        }
    }

    /**
     * instance is set first so static code can reach this canvas. prevTime and nextFrameTime start
     * equal so the first frame delta is measured from construction. The SceneRenderer created here
     * is not stored.
     */
    CodecConfig(MIDlet app, Display appDisplay) {
        instance = this;
        runState = -1;
        painting = true;
        midlet = app;
        display = appDisplay;
        enterFullScreen();
        keyDefaults = new Hashtable();
        keyBindings = new Hashtable();
        keyBindings.put(new Integer(48), new Integer(6));
        keyBindings.put(new Integer(49), new Integer(7));
        keyBindings.put(new Integer(50), new Integer(1));
        keyBindings.put(new Integer(51), new Integer(9));
        keyBindings.put(new Integer(52), new Integer(3));
        keyBindings.put(new Integer(53), new Integer(5));
        keyBindings.put(new Integer(54), new Integer(4));
        keyBindings.put(new Integer(55), new Integer(13));
        keyBindings.put(new Integer(56), new Integer(2));
        keyBindings.put(new Integer(57), new Integer(15));
        keyBindings.put(new Integer(35), new Integer(17));
        keyBindings.put(new Integer(42), new Integer(16));
        keyBindings.put(new Integer(-6), new Integer(18));
        keyBindings.put(new Integer(-7), new Integer(19));
        keyDefaults.put(new Integer(-5), new Integer(5));
        keyDefaults.put(new Integer(-1), new Integer(1));
        keyDefaults.put(new Integer(-2), new Integer(2));
        keyDefaults.put(new Integer(-3), new Integer(3));
        keyDefaults.put(new Integer(-4), new Integer(4));
        prevTime = System.currentTimeMillis();
        nextFrameTime = prevTime;
        new SceneRenderer();
        menu = new Player();
        putKeyValue(false, 50, 8);
        putKeyValue(false, 52, 10);
        putKeyValue(false, 54, 12);
        putKeyValue(false, 56, 14);
        putKeyValue(false, 53, 11);
        previousScreen = -1;
        requestedScreen = -1;
        screenRequested = false;
        enterPending = true;
        frameCount = 0;
        elapsedTotal = 0;
        screenState = 4;
        loadMode = 0;
        nextLoadMode = 0;
        afterLoadScreen = 2;
        menu.menuState = 0;
        menu.setUpdating(true);
        menu.setInputEnabled(true);
        // Any exception from save or archive loading is swallowed and skips the remaining steps of
        // this block. In that case sinTable stays null; the result of readObject(1) is not kept
        // either way.
        try {
            initSaveData();
            loadSave();
			String archiveName = "/1";
			setArchive(archiveName);
			sinTable = (int[]) readObject(0);
			readObject(1);
			closeArchive();
        } catch (Exception e) {}
        encoding = "UTF-8";
		images = new Image[2];
		layers = new TileLayer[16];
		int cycleStart = 3;
		soundMode = cycleStart;
        playPaused = false;
    }

    /**
     * True only for levelNumber 3 or 6, whether or not the canvas has focus.
     */
    public static boolean isInGame() {
    	if(levelNumber == 3 || levelNumber ==6) {
    		return true;
    	}
    	return false;
    }
    /**
     * Passes when the roll is at most 50, or at most 30 once chosenDifficulty is nonzero.
     */
    public static boolean rollChance() {
    	if(randomInRange(0, 100) <= (chosenDifficulty == 0 ? 50 : 30)) {
    		return true;
    	}
    	return false;
    }
    /**
     * True for levelNumber 8 and every higher value.
     */
    public static boolean isBonusLevel() {
    	if(levelNumber >= 8) {
    		return true;
    	}
    	return false;
    }
    /**
     * Like isInGame, but also requires hasFocus, so losing focus stops the lane-based camera
     * offsets and the catch-up speed logic.
     */
    public static boolean isActiveGame() {
    	if(!hasFocus) {
    		return false;
    	}
    	if(levelNumber == 3 || levelNumber == 6) {
    		return true;
    	}
    	return false;
    }
    /**
     * True only for levelNumber 6, which isInGame and isActiveGame also count as in game.
     */
    public static boolean isPaused() {
    	if(levelNumber==6) {
    		return true;
    	}
    	return false;
    }

    /*
     * Drives every screen of the game from one canvas whose state lives almost entirely in static
     * fields. handleEvent switches on screenState to choose a screen. Cases 20, 27 and 28 hand off to
     * their own update methods, while 4 (scrolling text with a fire-to-continue prompt), 19 (spending
     * a pool of points across three stats) and 14 (the main play loop) are handled inline, and 6
     * defers to updateLoadState. Enter sets up values such as textLen, the stat snapshot or the start
     * sound, which later update and draw events read, so enter must run first. Afterwards the shared
     * menu gets the same event unless a case returned early.
     */

    /**
     * Only screenDelay is an instance field; everything else is static. A value left by one screen,
     * such as pointsLeft or textLayout, is still there when another screen reads it, and every reset
     * is explicit in an enter or leave branch.
     */

    /**
     * While set, fire does nothing on the text screen; in play it opens the pause panel whenever
     * playPaused is off.
     */
    static boolean justResumed;

    private static Graphics backBuffer;
    private static int activeFlags;
    private static int elapsed;

    static boolean dirty3;

    private static boolean blinkVisible;

    public static int resultCollected;
    public static int resultTotal;

    static int[][] grid;

    // Dispatches a screen event (0 enter, 1 update, 2 draw, 3 leave) to the current state.
    private void handleEvent(int event) {
        Actor2 gameRef;
        // Cases that break, rather than return, fall through to the menu handling after the
        // switch.
        switch (screenState) {
            case 20:
                updateTitle(event);
                break;
            case 20 + 7:
                updateMenuA(event);
                break;
            case 28:
                updateMenuB(event);
                break;
            case 4: {
                CodecConfig canvas = this;
                if (event == 0) {
                    // Entering the text screen clears the target and all score counters, and
                    // starts playerHealth from the current point pool.
                    setTarget(-1, -1, false);
                    setLoadMode(nextLoadMode);
                    altMaxScore = 0;
                    resultTotal = 0;
                    starProgress = 0;
                    int zero = 0;
                    resultCollected = zero;
                    shownScore = zero;
                    maxScore = zero;
                    scorePerStar = zero;
                    currentScore = zero;
                    playerHealth = pointsLeft;
                    SoundEngine.stopChannel(0);
                    // Only the levelNumber-based page is prepared here, for example levelNumber 3
                    // loads label 104; revealCount starts at 0 so the page is revealed from empty.
                    if (nextLoadMode == 2 || loadMode == 2 || loadMode == 4) {
                        if (levelNumber < 8) {
                            revealCount = 0;
                            canScrollUp = false;
                            canScrollDown = false;
                            textLen = (statusText = canvas.getLabel(101 + levelNumber)).length();
                            visibleLines = 10;
                            topLine = 0;
                        }
                    }
                    if (layers[2] != null) {
                        layers[2].setColor(0);
                    }
                    // The menu is opened only when neither nextLoadMode nor loadMode is 0 or 1; the
                    // levelNumber page uses panel 18 plus randomInRange(0, 4), otherwise panel 22.
                    if (nextLoadMode != 0 && nextLoadMode != 1 && loadMode != 0 && loadMode != 1) {
                        if (loadMode != 2 && loadMode != 4 || levelNumber >= 8) {
                            menu.loadScene(Player.scripts, 22, 0);
                        } else {
                            menu.loadScene(Player.scripts, 18 + randomInRange(0, 4), 0);
                        }
                        menu.setUpdating(true);
                        menu.setInputEnabled(true);
                    }
                }
                if (event == 3) {
                    // Leaving in modes 0, 1 or 3 shows the menu and delays its handling by five
                    // events; nextLoadMode is then always set to 5 and loading cleared.
                    if (loadMode == 0 || loadMode == 1 || loadMode == 3) {
                        if (canvas.isBonusLevel()) {
                            menu.loadScene(Player.scripts, 25, 0);
                        }
                        menu.setUpdating(true);
                        menu.setInputEnabled(true);
                        canvas.screenDelay = 5;
                    }
                    nextLoadMode = 5;
                    loading = false;
                }
                if (event == 1) {
                    // runStep happens on every update before key handling, including updates later
                    // cut short by the scroll break.
                    canvas.runStep();
                    if (nextLoadMode == 2 || loadMode == 2) {
                        int key = canvas.lastReleasedKey();
                        if (!inTransition) {
                            // Keys 5 and 11 skip the scroll handling and continue to the fire
                            // check below; every other key, handled or not, ends the update after
                            // recomputing the arrows.
                            if (key != 5 && key != 11) {
                                switch (key) {
                                    case 1:
                                    case 8: {
                                        // Scrolling is allowed only once the page is fully
                                        // revealed; while revealing, the draw code forces
                                        // topLine to the bottom.
                                        if (revealCount == textLen && topLine > 0) {
                                            topLine--;
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 14: {
                                        // For example, with 14 entries the page can scroll from 0
                                        // to 4.
                                        if (textLayout != null && revealCount == textLen && topLine < textLayout[0] - 10)
                                            topLine++;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                if (textLayout != null && textLayout[0] > 10) {
                                    if (topLine + 10 < textLayout[0]) {
                                        canScrollDown = true;
                                    } else {
                                        canScrollDown = false;
                                    }
                                    if (topLine != 0) {
                                        canScrollUp = true;
                                    } else {
                                        canScrollUp = false;
                                    }
                                }
                                // Any key other than fire ends this update here.
                                break;
                            }
                            if (loadDone) {
                                playSound(1, 11, false);
                            }
                        }
                    }
                    // The first fire press on a partly revealed page shows it all and resets the
                    // scroll (revealCount 12 of 40 jumps to 40); only a press on a complete page
                    // requests afterLoadScreen.
                    if (loadDone && !justResumed) {
                        if (revealCount >= textLen) {
                            if (active && loadDone) {
                                canvas.requestState(afterLoadScreen);
                                active = false;
                                afterLoadScreen = -1;
                            }
                        } else {
                            revealCount = textLen;
                            topLine = 0;
                        }
                    }
                }
                // Every draw first clears the whole screen to black before the page is drawn.
                if (event == 2 && loadMode != 0) {
                    if (renderEnabled) {
                        canvas.setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        canvas.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        if (nextLoadMode == 2 || loadMode == 2) {
                            if (active && loadDone) {
                                SceneRenderer.instance.sprites[0][3].drawSprite(screenGraphics, 2, screenWidth / 2, screenHeight + 50, 0, 0, 0);
                                if (levelNumber < 8 && !inTransition) {
                                    // The layout is rebuilt from the revealed prefix on each draw,
                                    // and two characters are revealed per draw: with textLen 40,
                                    // revealCount 37 becomes 39, and 39 (greater than 38) jumps
                                    // straight to 40 so it never overshoots.
                                    String partial = statusText.substring(0, revealCount);
                                    textLayout = layers[5].layoutText(partial, 200, false);
                                    if (revealCount < textLen) {
                                        revealCount = revealCount > textLen - 2 ? textLen : revealCount + 2;
                                        topLine = textLayout[0] > 10 ? textLayout[0] - 10 : 0;
                                    }
                                    (layers[5]).lineHeight = 18;
                                    layers[5].setColor(0);
                                    layers[5].drawText(screenGraphics, partial, textLayout, screenWidth >> 1, 45, topLine,
                                            visibleLines, 17, -1);
                                    (layers[5]).lineHeight = 15;
                                    if (canScrollUp) {
                                        SceneRenderer.instance.sprites[0][6].drawSprite(screenGraphics, 4, (screenWidth >> 1) - 12, 20, 0, 0, 0);
                                    }
                                    if (canScrollDown) {
                                        SceneRenderer.instance.sprites[0][6].drawSprite(screenGraphics, 3, (screenWidth >> 1) - 12, 253, 0, 0, 0);
                                    }
                                }

                                // Bit 8 of the millisecond clock flips every 256 ms, so the prompt
                                // caption is visible half the time.
                                boolean noClip = (System.currentTimeMillis() & 256L) != 0L;
                                if (noClip && !inTransition)
                                    canvas.drawMenuItem(4, 0, canvas.getLabel(10), screenWidth >> 1, 289, 17);
                            }
                        } else if ((nextLoadMode == 1 || loadMode == 1) && (SceneRenderer.instance.sprites[0][3] != null) && !menu.isUpdating()) {
                            menu.loadScene(Player.scripts, 22, 0);
                            menu.setUpdating(true);
                            menu.setInputEnabled(true);
                        }
                    }
                }
                break;
            }

            case 19: {
                CodecConfig canvas = this;
                // Entering marks the background for a full repaint and starts the idle caption
                // blink in the visible phase.
                if (event == 0) {
                    dirtyBg = true;
                    flagV = true;
                    blinkTimer = 0;
                    blinkVisible = true;
                }
                if (event == 3) bannerShown = false;
                if (event == 1) {
                    int key = canvas.lastReleasedKey();
                    // Keys 18, 5 and 11 confirm: switchScreen sends the next text screen to
                    // variant 3 and rewinds the menu, otherwise to variant 4, and the current
                    // values are saved as the new snapshot.
                    if (key == 18 || key == 5 || key == 11) {

                        if (switchScreen) {
                            nextLoadMode = 3;
                            switchScreen = false;
                            menu.subState = 0;
                        } else {
                            nextLoadMode = 4;
                        }
                        canvas.requestState(4);

                        savedPoints = pointsLeft;
                        savedLives = livesLeft;
                        savedPower = powerB;
                        savedCoins = coinsTotal;
                        canvas.writeSave();
                    } else if (bannerShown) {
                        if (key == 8 || key == 1) {
                            // Adding 2 modulo 3 steps back with wrap-around, so row 0 goes to row
                            // 2.
                            cursor = (cursor + 2) % 3;
                            flagV = true;
                        } else if (key == 14 || key == 2) {
                            cursor = (cursor + 1) % 3;
                            flagV = true;
                        } else if (canvas.isKeyHeld(10) || canvas.isKeyHeld(3)) {
                            switch (cursor) {
                                case 0: {
                                    // A stat is lowered only above its snapshot and refunds one
                                    // point; with savedLives 50 and livesLeft 52, two presses return 2
                                    // points and a third does nothing.
                                    if (livesLeft > 0 && livesLeft > savedLives) {
                                        livesLeft--;
                                        pointsLeft++;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (powerB > 0 && powerB > savedPower) {
                                        powerB--;
                                        pointsLeft++;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (coinsTotal > 0 && coinsTotal > savedCoins) {
                                        coinsTotal--;
                                        pointsLeft++;
                                    }
                                    break;
                                }
                            }
                            flagV = true;
                        } else if (canvas.isKeyHeld(12) || canvas.isKeyHeld(4)) {
                            // Raising a stat costs one point and stops at 300; reaching 300
                            // immediately saves a snapshot, so that stat can no longer be lowered.
                            if (pointsLeft > 0) {
                                switch (cursor) {
                                    case 0: {
                                        if (livesLeft < 300) {
                                            livesLeft++;
                                            pointsLeft--;
                                            if (livesLeft == 300) {
                                                savedPoints = pointsLeft;
                                                savedLives = livesLeft;
                                                savedPower = powerB;
                                                savedCoins = coinsTotal;
                                                canvas.writeSave();
                                            }
                                        }
                                        break;
                                    }

                                    case 1: {
                                        if (powerB < 300) {
                                            powerB++;
                                            pointsLeft--;
                                            if (powerB == 300) {

                                                savedPoints = pointsLeft;
                                                savedLives = livesLeft;
                                                savedPower = powerB;
                                                savedCoins = coinsTotal;

                                                canvas.writeSave();
                                            }
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (coinsTotal < 300) {
                                            coinsTotal++;
                                            pointsLeft--;
                                            if (coinsTotal == 300) {
                                                savedPoints = pointsLeft;
                                                savedLives = livesLeft;
                                                savedPower = powerB;
                                                savedCoins = coinsTotal;
                                                canvas.writeSave();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            flagV = true;
                        }
                    }
                }
                if (event == 2) {
                    // After the blink has hidden the caption, the whole frame is redrawn and the
                    // background marked dirty so the old caption disappears.
                    if (blinkPending) {
                        blinkPending = false;
                        canvas.renderFrame();
                        dirtyBg = true;
                    }
                    // The background is repainted only on entry and after a blink redraw, not
                    // every frame.
                    if (dirtyBg) {
                        canvas.clearPixelBuffer(1342177280);
                        canvas.paintBackground(0, 0, screenWidth, screenHeight);
                        dirtyBg = false;
                    }
                    boolean show10 = true;
                    flagV = true;
                    if (show10) {
                        if (bannerShown) {
                            layers[8].drawSprite(screenGraphics, 122, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            screenGraphics.setColor(0);
                            canvas.fillRect(screenGraphics, 0, screenHeight - 30, screenWidth, 30);
                        }
                        if (bannerShown) {
                            layers[9].drawSprite(screenGraphics, 0, 170, 150, 0, 0, 0);

                            // Each bar length is the stat times 80 divided by 100 with integer
                            // truncation; for example a stat of 50 gives 40.
                            int len = livesLeft * 80 / 100;
                            canvas.drawStatusBar(33, 79, 80, len, true);
                            len = powerB * 80 / 100;
                            canvas.drawStatusBar(33, 109, 80, len, true);
                            len = coinsTotal * 80 / 100;
                            canvas.drawStatusBar(33, 139, 80, len, true);
                            layers[8].drawSprite(screenGraphics, 147, screenWidth - 37, 72, 0, 0, 0);
                            layers[2].drawText(screenGraphics, pointsLeft + "", screenWidth - 37, 85, 17);

                            // Rows are 30 pixels apart, so the marker sits at y 83, 113 or 143
                            // next to the bars drawn at 79, 109 and 139.
                            int y = 83 + 30 * cursor;
                            // Bit 9 of the millisecond clock alternates between tiles 132 and 133
                            // every 512 ms.
                            if ((System.currentTimeMillis() & 512L) != 0L) {
                                layers[8].drawSprite(screenGraphics, 132, 29, y, 0, 0, 0);
                            } else {
                                layers[8].drawSprite(screenGraphics, 133, 29, y, 0, 0, 0);
                            }
                        }
                    }

                    boolean show = (System.currentTimeMillis() & 256L) != 0L;
                    if (show && bannerShown)
                        canvas.drawMenuItem(2, 0, canvas.getLabel(10), screenWidth >> 1, 168, 3);
                    // With the banner hidden, the caption toggles each time the timer runs out and
                    // the timer is reset to 500; the timer is not decremented on the toggling
                    // frame itself.
                    if (!bannerShown && blinkTimer <= 0) {
                        blinkVisible = !blinkVisible;
                        blinkTimer = 500;
                        if (blinkVisible) {
                            canvas.drawMenuItem(2, 0, canvas.getLabel(10), screenWidth >> 1, 225, 3);
                        } else {
                            blinkPending = true;
                        }
                    } else {
                        blinkTimer -= frameDelta;
                    }
                }
                break;
            }

            case 14: {
                // While paused, the play update is skipped entirely and only the menu handling
                // after the switch runs.
                if (playPaused && event == 1) break;
                CodecConfig canvas = this;

                // Entering play unpauses the actors, clears the phase timers, starts either
                // looping sound 1 or a one-shot chosen by randomInRange(0, 5), and makes
                // playerSprite the active sprite.
                if (event == 0) {
                    Actor2.paused = false;
                    nextLoadMode = 5;
                    letterboxStep = 0;
                    phaseTimer = 0;
                    letterboxState = 0;
                    if (canvas.isInGame()) {
                        canvas.playSound(0, 1, true);
                    } else {
                        canvas.playSound(0, 40 + canvas.randomInRange(0, 5), false);
                    }
                    playPaused = false;
                    activeSprite = playerSprite;
                    // The target is retargeted only for a skippable cinematic, except for the one
                    // case of inTransition with levelNumber 0 on cinematic 404.
                    if (canSkip && (!inTransition || levelNumber != 0 || currentCinematicId != 404)) {
                        if (gameState == 2 || gameState == 1 && previousState == 2)
                            setTarget(-2, 11, false);
                    }
                    if (previousScreen == 4) {
                        effectKind = 1;
                    }
                    inputLocked = true;
                    if (levelNumber >= 8) {
                        setGameState(8);
                    }
                }
                if (event == 3 && canvas.isBonusLevel())
                    Actor2.reset();
                if (event == 1) {

                    // In gameState 8 the whole update is handed to the Actor2 instance, and the
                    // pause check below is skipped.
                    if (gameState == 8) {
                        gameRef = Actor2.getRunner();
                        gameRef.update();
                        break;
                    }

                    // lastX and lastY are reused: first as camera steps, then as shake offsets,
                    // and later lastY holds frameDelta.
                    int lastY = 0, lastX = 0;
                    Actor2.countDownTimers();
                    // With freeCamera set, held keys move the camera by 5120 per update on each axis;
                    // if two opposite keys are held, the one tested later (12 or 14) wins.
                    if (freeCamera) {
                        if (canvas.isKeyHeld(10)) {
                            lastX = -5120;
                        }
                        if (canvas.isKeyHeld(12)) {
                            lastX = 5120;
                        }
                        if (canvas.isKeyHeld(8)) {
                            lastY = -5120;
                        }
                        if (canvas.isKeyHeld(14)) {
                            lastY = 5120;
                        }
                        moveCamera(lastX, lastY, null);
                    } else {

                        // For each of the 131 slots that is loaded and held, the value is moved
                        // toward overlayAlpha by at most maxStep every overlayR frames; for
                        // example val 10, target 50 and maxStep 8 give 18.
                        for (int i = 0; i < 131; ++i) {
                            if (Actor2.spriteLoaded[i] && Actor2.spriteUsed[i]) {
                                int val = Actor2.levelSprites[i].getAlpha();

                                if (overlayR == 0) {
                                    Actor2.levelSprites[i].setAlpha(val);
                                } else if (frameCount % overlayR == 0) {
                                    int diff = overlayAlpha - val;
                                    int step = (diff < 0 ? -diff : diff) > maxStep ? maxStep : diff < 0 ? -diff : diff;
                                    if (diff > 0)
                                        Actor2.levelSprites[i].setAlpha(val + step);
                                    else if (diff < 0)
                                        Actor2.levelSprites[i].setAlpha(val - step);
                                }
                            }
                        }

                        boolean r = false;

                        if (promptKey >= 0 && promptActive) {
                            int key = canvas.lastReleasedKey();
                            // A release matches when it equals 6 + promptKey or one of the
                            // listed alternate keys for that direction.
                            r = key == 6 + promptKey
                                    || (promptKey == 2 && key == 1)
                                    || (promptKey == 6 && key == 4)
                                    || (promptKey == 4 && key == 3)
                                    || (promptKey == 8 && key == 2)
                                    || (promptKey == 5 && key == 5);
                            // Each match decrements pressesLeft, and the sequence fires only on the
                            // match that brings it to zero or below.
                            if (r && --pressesLeft <= 0)
                                r = true;
                            else
                                r = false;
                            if (r) {
                                promptAnswered = true;
                                promptAnim.setSequence(32 + promptKey, -1);
                                promptActive = false;
                                canvas.clearKeys();
                            }
                        }
                        // Presses of 5 or 11 are counted; every fifth update without such a press
                        // pulls camOffset in by camStep, never below 5120, and the counters
                        // restart.
                        if (dialog != null) {
                            if (canvas.isKeyPressed(5) || canvas.isKeyPressed(11))
                                camPulse++;
                            if (++camCounter >= 5) {
                                if (camPulse <= 0 && (camOffset -= camStep) < 5120)
                                    camOffset = 5120;
                                camCounter = 0;
                                camPulse = 0;
                            }
                            playerSprite.posX = dialog.posX + camOffset;
                        }
                        // cut marks a fixed tick every 1000 / 15 = 66 units; the remainder is
                        // kept, so an accumulator of 70 fires and leaves 4.
                        boolean cut = false;
                        frameAccum += frameDelta;
                        if (frameAccum >= 1000 / 15) {
                            frameAccum %= 1000 / 15;
                            cut = true;
                        }
                        switch (gameState) {
                            case 2: {
                                if (cut) {
                                    // Each shake tick resets the player to the layer-1 scroll
                                    // origin in 8-bit fixed point, adds a random offset of up to
                                    // shakeRange pixels each way (shakeRange 3 gives -3 to 3), and
                                    // rounds back to pixels by adding 128 before shifting.
                                    if (shakeFrames > 0) {
                                        --shakeFrames;
                                        int oX = (SoundEngine.layerAttributes[1][13]) << 8;
                                        int oY = (SoundEngine.getScrollY(1)) << 8;

                                        player.posX = oX;
                                        player.posY = oY;
                                        int mX = canvas.randomInRange(0, shakeRange << 1) - shakeRange;
                                        lastX = mX << 8;
                                        lastY = canvas.randomInRange(0, shakeRange << 1) - shakeRange;
                                        lastY <<= 8;

                                        player.posX = player.posX + lastX;
                                        player.posY = player.posY + lastY;
                                        SoundEngine.setScroll(1, player.posX + 128 >> 8, player.posY + 128 >> 8);
                                    }

                                    updateBackgroundCinematics();
                                    boolean complete;
                                    // Unless the skip key ends it, every active script slot is
                                    // advanced, and the cinematic stops only when all of them
                                    // report completion; when objectsUpdated is set during the loop, the
                                    // object update is skipped for that tick.
                                    if (!matchCheatA() && !skipCinematic()) {
                                        complete = true;
                                        objectsUpdated = false;
                                        for (int i = 0; i < activeCount; i++) {
                                            complete &= advanceScript(activeStart + i);
                                        }
                                        if (!objectsUpdated)
                                            Actor2.updateObjects();
                                        if (complete) {
                                            stopCinematic();
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                // The phase ends on the tick phaseTimer drops to zero or below,
                                // restoring the player and returning to mode 0; sequences 222 and
                                // 223 at that moment end the game.
                                if (cut && --phaseTimer <= 0) {
                                    phaseTimer = 0;
                                    player.onCommand(23, -1, -1);
                                    Actor2.updateObjects();
                                    if (phaseTimer <= 0) {
                                        setTarget(-2, -1, false);
                                        playerSprite.hidden = false;
                                        playerSprite.flags &= ~2;
                                        setGameState(0);
                                    }
                                    playerSprite.hidden = false;
                                    if (!gameOver && ((playerSprite.sprite.sequence == 222) || (playerSprite.sprite.sequence == 223))) {
                                        gameOver = true;
                                        // Leaves as the pause menu's main menu entry does (action 18):
                                        // loader mode 3 tears the level down.
                                        menu.onAction(18, null);
                                    }
                                }
                                // isMovingFlag is cleared on every update in this state, not only
                                // on ticks.
                                Actor2.isMovingFlag = false;
                                break;
                            }

                            case 0:
                            case 5:
                            case 7: {
                                if (cut)
                                    updateBackgroundCinematics();
                                // The camera is updated on every update in these states, while
                                // background cinematics only advance on ticks.
                                updateCamera();
                                if (gameState == 5 && previousState == 2)
                                    matchCheatA();
                                break;
                            }

                            case 6: {
                                if (cut)
                                    updateBackgroundCinematics();
                                break;
                            }

                            case 8: {
                                gameRef = Actor2.getRunner();
                                gameRef.update();
                                break;
                            }
                        }
                        // States 2 and 3 update objects on their own tick above; every other state
                        // updates them here on every frame.
                        if (gameState != 2 && gameState != 3) {
                            Actor2.bannerOn = false;
                            Actor2.pruneRemoved();
                            Actor2.updateObjects();
                        }
                        if (fadeTarget > 0) {
                            if (fadeStep >= fadeTarget) {
                                if (gameState != 2) {
                                    if (gameState != 1) {
                                        if (fadeColor > 0 || playerSprite.pendingDamage > 0) {
                                            canvas.runCommand(100, fadeSpeed, fadeColor, -1, -1);
                                            fadeStep = 0;
                                            fadeTarget = 0;
                                            fadeColor = 0;
                                            fadeSpeed = -1;
                                        }
                                    }
                                }
                            } else {
                                fadeStep += frameDelta;
                            }
                        }
                        // Buckets 6 and 8 get their bounds converted to screen space by
                        // subtracting the layer-1 scroll from the worldBox stored in world space.
                        Actor2.sortByDepth(1);
                        Actor2.buildVisible(1);
                        Actor2 ref = Actor2.actorBuckets[6];
                        int v = SoundEngine.layerAttributes[1][13];
                        int layerScrollY = SoundEngine.getScrollY(1);
                        while (ref != null) {
                            ref.bounds[0] = ref.worldBox[0] - v;
                            ref.bounds[1] = ref.worldBox[1] - layerScrollY;
                            ref.bounds[2] = ref.worldBox[2] - v;
                            ref.bounds[3] = ref.worldBox[3] - layerScrollY;
                            ref = ref.next;
                        }
                        ref = Actor2.actorBuckets[8];
                        while (ref != null) {
                            ref.bounds[0] = ref.worldBox[0] - v;
                            ref.bounds[1] = ref.worldBox[1] - layerScrollY;
                            ref.bounds[2] = ref.worldBox[2] - v;
                            ref.bounds[3] = ref.worldBox[3] - layerScrollY;
                            ref = ref.next;
                        }
                        if (fxActive || dimTimer > 0)
                            menuLayer.advance(frameDelta);
                        // Once started, the effect is switched off after a random 1200 to 1500 and
                        // back on after 900 to 1200 until flickerTimeLeft runs out; the limit is re-drawn
                        // on every frame.
                        if (flickerTimeLeft > 0) {
                            if (flickerTimeLeft == alertCode) {
                                canvas.resetLayerZero(0, 100, 0);
                                canvas.enableEffect(0, false);
                                flickerOn = true;
                                flickerTimer = 0;
                            }
                            flickerTimeLeft -= frameDelta;
                            flickerTimer += frameDelta;
                            if (flickerOn) {
                                if (flickerTimer > canvas.randomInRange(1200, 1500)) {
                                    canvas.disableEffect(0, false);
                                    flickerOn = false;
                                    flickerTimer = 0;
                                }
                            } else if (flickerTimer > canvas.randomInRange(900, 1200)) {
                                canvas.resetLayerZero(0, 100, 0);
                                canvas.enableEffect(0, false);
                                flickerOn = true;
                                flickerTimer = 0;
                            }
                        }
                        lastY = frameDelta;
                        // Rising phase example: current 90, ceiling 100, rate 1 and frameDelta 20
                        // give 110, which is clamped to 100 and moves the phase to 1; the falling
                        // phase clamps at 0, then marks phase 3 and disables effect 0.
                        if ((effectFlags & 1) != 0) {
                            lastX = effectParams[0][2];
                            if (effectParams[0][3] == 0) {
                                if (lastX < effectParams[0][1]) {
                                    lastX += effectParams[0][4] * lastY;
                                    if (lastX >= effectParams[0][1]) {
                                        lastX = effectParams[0][1];
                                        effectParams[0][3] = 1;
                                    }
                                    effectParams[0][2] = lastX;
                                }
                            } else if (effectParams[0][3] == 2 && lastX > 0) {
                                lastX -= effectParams[0][4] * lastY;
                                if (lastX <= 0) {
                                    lastX = 0;
                                    effectParams[0][3] = 3;
                                    canvas.disableEffect(0, false);
                                }
                                effectParams[0][2] = lastX;
                            }
                        }
                        if (activeFlags != 0) {
                            screenGraphics = backBuffer;
                            bufferGraphics = backBuffer;
                        }
                        elapsed += lastY;
                    }
                    int key = canvas.lastReleasedKey();
                    // Key 19, or justResumed while not already paused, pauses play unless screenRequested
                    // is set: both sound channels stop, keys are cleared, and menu panel 4 opens.
                    if ((key == 19 || justResumed && !playPaused) && !screenRequested) {
                        playPaused = true;
                        for (int i = 0; i < 2; i++) {
                            SoundEngine.stopChannel(i);
                        }
                        canvas.clearKeys();
                        menu.loadScene(Player.scripts, 4, 0);
                        menu.setUpdating(true);
                        menu.setInputEnabled(true);
                    }
                    if (matchCheatB())
                        break;
                }
                if (event == 2) {
                    canvas.renderFrame();
                }
                break;
            }

            case 6:

                // A true result returns before the menu handling; false falls through to it.
                if (updateLoadState()) return;
        }

        // screenDelay swallows whole events, enter and leave included, one per call until it
        // reaches zero.
        if (menu != null) {
            if (screenDelay > 0) {
                screenDelay--;
                return;
            }

            if (event == 1) {
                menu.updateScene();
                return;
            }

            // On draw the menu draws its entries.
            if (event == 2)
                menu.renderEntries();
        }
    }

    /**
     * State 6, the main menu: while a loader sequence that was set up from the menu still has
     * steps left, one step runs per event and the menu waits; once loadDone is set the menu takes
     * over again.
     */
    private boolean updateLoadState() {
        if (loadDone) {
            return false;
        }
        runStep();
        return true;
    }

    /*
     * Runs a full-screen MIDP canvas game loop and holds the shared drawing helpers for its intro,
     * loading and score screens. startGame seeds the random generator, allocates the key-flag arrays
     * and starts run on its own thread. run forces a synchronous repaint about every frameMillis until
     * runState goes negative, then releases buffers and destroys the midlet. Each paint ages the key
     * flags, measures a clamped frame delta and picks the back buffer or the given Graphics as
     * screenGraphics. It then calls handleEvent 0 to 3 in a fixed order, applies any deferred state
     * change, draws overlays and copies the back buffer out. The static helpers draw through
     * screenGraphics and the shared SoundEngine layers, and paint assigns screenGraphics before any
     * handler runs.
     */

    private static byte[] resourceData;

    private static byte[] stateData;
    private static int[] positionsX;
    private static int[] positionsY;
    private static int[] values;

    private static Actor2 actor;
    private static int[] sizes;
    private static int[] widths;
    private static int[] heights;
    private static int[] colors;
    private static int[] speeds;
    private static int[] timers;
    private static int[] targets;
    private static int[] sources;
    private static int[] indices;
    private static int[] levels;
    private static int[] scores;

    private static boolean loaded;

    private static boolean effectsReady;

    public static int hudValue;
    public static int hudLimit;
    public static int hudCount;
    public static int hudTotal;
    public static int hudBest;
    public static int hudExtra;

    public static boolean introActive;

    // Particle field: per-particle x, y, speed and frame for up to 20 particles

    // Active drawing graphics; swapped to the back buffer Graphics while double-buffering

    // Graphics handed to the current paint call
    private static Graphics currentGraphics = null;

    // Negative once the game loop has stopped

    // Screen dimensions; updated by sizeChanged

    // Host display; used to push the canvas back on screen when entering full screen

    /**
     * Target frame period in ms; run sleeps only for what is left of it after each repaint.
     */
    private static int frameMillis = 66;

    private static int totalDelta;

    // Countdown in ms; while positive the keys are cleared every frame, Integer.MAX_VALUE never runs out
    
    private static int keySlotCount = 24;

    private static byte[][] soundData;

    // When set, the back buffer is copied to the screen at the end of each frame
    private static boolean initialized;

    // Per-effect parameter table

    private static Image buffer;

    // Non-zero while drawing to the back buffer instead of the physical screen

    // Cleared after the back buffer has been copied to the screen
    private static int offscreenFlag;

    /**
         * Moves every active particle upward and to the right.
         * New particles are spawned below the bottom-left corner when a slot is empty, and
         * despawned when they drift far enough off-screen.
         */
    public static void updateParticles() {
        // True means no particle has been spawned yet this frame, not that one has.
        boolean spawnedThisFrame = true;
        for (int i = 0; i < 20; i++) {
            // type==0 means this slot is empty; try to spawn a new particle
            if (particles[i][3] == 0) {
                // Only spawn one particle per frame to avoid burst-spawning
                if (spawnedThisFrame) {
                    spawnedThisFrame = false;
                    // Spawns about 200 px left of the screen and 200 px below its bottom edge,
                    // jittered by randomInRange(-70, 70) on each axis.
                    particles[i][0] = -200 + randomInRange(-70, 70);
                    particles[i][1] = screenHeight + 200 + randomInRange(-70, 70);
                    // Speed is used for both axes, so particles always travel on a 45 degree
                    // diagonal.
                    particles[i][2] = randomInRange(10, 30);
                    // The frame is at least 1, so a spawned particle never reads as an empty slot.
                    particles[i][3] = randomInRange(1, 15);
                }
            } else {
                // Particle has drifted past the right edge (+200) and above the top (-200); recycle slot
                if (particles[i][0] > 200 && particles[i][1] < -200) {
                    particles[i][3] = 0;
                } else {
                    particles[i][0] += particles[i][2]; // move right by particle speed
                    particles[i][1] -= particles[i][2]; // move up by same amount
                }
            }
        }
    }

    // Draws each active particle using its frame at its current screen position.
    public static void drawParticles()
    {
        for (int i = 0; i < 20; i++)
        {
            if (particles[i][3] == 0)
                continue;
            // The particle's stored frame picks the sprite frame, drawn at its raw screen
            // position.
            SceneRenderer.sprites[0][24].drawSprite(screenGraphics, particles[i][3], particles[i][0], particles[i][1], 0, 0, 0);
        }
    }

    /**
         * Draws the loading screen with animated dots.
         */
    public static void drawLoadingScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        String s = getLabel(9);

        // Animate the trailing dots: 0 extra dots initially, cycling up to 3
        if (animFrame % 4 == 1) {
            s = s + ".";
        } else if (animFrame % 4 == 2) {
            s = s + "..";
        } else if (animFrame % 4 == 3) {
            s = s + "...";
        }

        // 33 equals Graphics.HCENTER | Graphics.BOTTOM, centring the text on a point five sixths
        // of the way down.
        layers[5].drawText(screenGraphics, s, screenWidth / 2, screenHeight * 5 / 6, 33);
    }

    /**
         * Starts the sequences of the four intro layers, anchored at the bottom-left corner,
         * then initialises the effects.
         */
    public static void startIntro() {
        // All four intro layers share the bottom-left corner (0, screenHeight) as their anchor.
        keyLayer.setSequence(0, -1);
        keyLayer.frameX = 0;
        keyLayer.frameY = screenHeight;

        doorLayer.setSequence(0, -1);
        doorLayer.frameX = 0;
        doorLayer.frameY = screenHeight;

        bombLayer.setSequence(0, -1);
        bombLayer.frameX = 0;
        bombLayer.frameY = screenHeight;

        labelLayer.setSequence(13, 1);
        labelLayer.frameX = 0;
        labelLayer.frameY = screenHeight;

        // Runs after the sequences are set, so the effects start with the layers already
        // positioned.
        initEffects();
    }

    /**
         * Clears the screen and repaints the four intro layers.
         */
    public static void drawIntroLayers() {
        // Clear the full screen before drawing the intro layers
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        keyLayer.render();
        doorLayer.render();
        bombLayer.render();
        labelLayer.render();
    }

    /**
         * Starts the scene layer at the bottom-right corner and the label layer's
         * sequence 14 at the bottom-left corner.
         */
    public static void startIntroScene() {
        sceneLayer.setSequence(0, 1);
        sceneLayer.frameX = screenWidth;
        sceneLayer.frameY = screenHeight;

        labelLayer.setSequence(14, -1);
        labelLayer.frameX = 0;
        labelLayer.frameY = screenHeight;
    }

    /**
         * Draws the intro layers on a black background, then the scene layer under
         * effect 12 scaled to the scene layer's current frame.
         */
    public static void drawIntroScene() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // Render the standard intro layers first
        keyLayer.render();
        doorLayer.render();
        bombLayer.render();
        labelLayer.render();

        // The step is truncated before the multiply; with 10 frames the step is 26, so frame 5
        // gives 130, and with 7 frames the step is 37, so the last frame 6 reaches only 222.
        int maxFrameX = 260 / sceneLayer.getFrameCount() * sceneLayer.frameIndex;
        // The effect is enabled before its parameter is set and disabled right after the render,
        // so only the scene layer is affected.
        enableEffect(12, false);
        effectParams[12][1] = maxFrameX;
        sceneLayer.render();
        disableEffect(12, false);
    }

    /**
         * Starts the overlay layer at the screen centre and the label layer's sequence 15.
         */
    public static void startIntroOverlay() {
        overlayLayer.setSequence(2, 1);
        overlayLayer.frameX = screenWidth / 2;
        overlayLayer.frameY = screenHeight / 2;

        labelLayer.setSequence(15, 1);
    }

    /**
         * Draws the key, door and bomb layers on a black background, the overlay layer under
         * effect 12 scaled to its current frame, then the label and scene layers.
         */
    public static void drawIntroOverlay() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        keyLayer.render();
        doorLayer.render();
        bombLayer.render();

        // With 5 frames the step is 51, so frame 5 reaches 255 and frame 0 gives 0.
        int maxFrameX = 255 / overlayLayer.getFrameCount() * overlayLayer.frameIndex;
        enableEffect(12, false);
        effectParams[12][1] = maxFrameX;
        overlayLayer.render();
        disableEffect(12, false);

        labelLayer.render();
        sceneLayer.render();
    }

    /**
         * Switches the scene layer to sequence 1 and starts the centre layer at the screen centre.
         */
    public static void startIntroCenter() {
        sceneLayer.setSequence(1, 1);

        centerLayer.setSequence(0, 1);
        centerLayer.frameX = screenWidth / 2;
        centerLayer.frameY = screenHeight / 2;
    }

    // Draws the scene layer's tile under effect 13 scaled to its frame, then the centre layer and particles.
    public static void drawIntroCenter() {
        // Clear screen to black
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // The value starts at 100 and grows by 100 divided by the frame count; with 4 frames,
        // frame 2 gives 100 + 2 * 25 = 150.
        int maxFrameX = 100 / sceneLayer.getFrameCount();
        int clipValue = 100 + sceneLayer.frameIndex * maxFrameX;
        enableEffect(13, false);
        effectParams[13][1] = clipValue;
        // Always draws frame 9 of the scene layer's tile sprite at the fixed point (129, 19),
        // whatever the screen size.
        sceneLayer.tileLayer.drawSprite(screenGraphics, 9, 129, 19, 0, 0, 0);
        disableEffect(13, false);

        centerLayer.render();
        drawParticles();
    }

    /**
         * Switches the centre layer to sequence 1 and the scene layer to sequence 2 with direction -1.
         */
    public static void startIntroFade() {
        centerLayer.setSequence(1, 1);
        sceneLayer.setSequence(2, -1);
    }

    /**
         * Cross-fades from the scene layer to the centre layer using effect 12,
         * then draws a marker sprite and the particles.
         */
    public static void drawIntroFade() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // Centre layer: effect value grows as its frame advances
        int i = 255 / centerLayer.getFrameCount();
        int fadeIn = centerLayer.frameIndex * i;
        // Scene layer: effect value is the remainder up to 256
        int fadeOut = 256 - centerLayer.frameIndex * i;
        enableEffect(12, false);
        effectParams[12][1] = fadeIn;
        centerLayer.render();
        disableEffect(12, false);

        enableEffect(12, false);
        effectParams[12][1] = fadeOut;
        sceneLayer.render();
        disableEffect(12, false);

        // Small marker sprite just off the screen centre
        int cx = screenWidth / 2 - 6;
        int cy = screenHeight / 2 + 10;
        SceneRenderer.sprites[0][2].drawSprite(screenGraphics, 1, cx, cy, 0, 0, 0);

        drawParticles();
    }

    protected final void startGame()
    {
        // A non-negative runState means the loop is already running, so the game is only started
        // from a stopped state.
        if (runState >= 0)
            return;

        // Resets the size to 240x320 until sizeChanged reports the real dimensions.
        screenWidth = 240;
        screenHeight = 320;

        // Both key arrays are sized by keySlotCount (24) and are indexed by key slot in paint.
        keyDown = new byte[keySlotCount];
        keyCounters = new byte[keySlotCount];

        // Seeds the random generator with the current time, reusing the existing instance when
        // there is one.
        long l = System.currentTimeMillis();
        if (random == null)
            random = new Random(l);
        else
            random.setSeed(l);
        // runState is set non-negative before the thread starts so that run's loop condition holds
        // on entry.
        runState = 0;
        (new Thread(this)).start();
    }

    protected static void pauseGame()
    {
        // Safe to call repeatedly; only the first call while running changes state.
        if (!suspended)
        {
            suspended = true;
            SoundEngine.stopAll();
        }
    }

    protected final void resumeGame()
    {
        if (suspended)
        {
            // All timing bases are reset to now, so the time spent hidden is not counted as a
            // frame; otherwise frameDelta would be clamped to 1000 on the first frame back.
            long l = System.currentTimeMillis();
            lastTime = l;
            prevTime = l;
            nextFrameTime = l;
            suspended = false;
            enterFullScreen();
            justResumed = true;
            // Skips the repaint request while a paint is in progress.
            if (!painting)
                repaint();
            // Drops any key state left over from before the pause.
            clearKeys();
        }
    }

    public final void hideNotify()
    {
        pauseGame();
    }

    public final void showNotify()
    {
        resumeGame();
    }

    public final void sizeChanged(int w, int h)
    {
        // The drawing helpers read these fields every time, so they follow the new size from the
        // next frame.
        screenWidth = w;
        screenHeight = h;
    }

    private void enterFullScreen()
    {
        setFullScreenMode(true);
        // Only switches the display when the host display is known and another displayable is
        // current.
        if (display != null && display.getCurrent() != this)
            display.setCurrent(this);
    }

    public final void run()
    {
        try
        {
            // The constructor already made this canvas current; asking again before the host
            // has done so can leave it hidden (hideNotify after showNotify), so only full screen.
            setFullScreenMode(true);

            painting = false;
            while (runState >= 0)
            {
                if (!suspended)
                {
                    // serviceRepaints blocks until paint has run, so each loop iteration completes
                    // exactly one frame on this thread's schedule.
                    repaint();
                    serviceRepaints();

                    justResumed = false;

                    long l = System.currentTimeMillis();
                    // nextFrameTime is never allowed ahead of now; the sleep is what is left of
                    // frameMillis, so a 20 ms frame sleeps 46 ms and a frame over 66 ms still
                    // sleeps 1 ms.
                    nextFrameTime = Math.min(nextFrameTime, l);
                    Thread.sleep(Math.max(1L, frameMillis - (l - nextFrameTime)));
                    // The wake time becomes the baseline for the next frame.
                    nextFrameTime = System.currentTimeMillis();
                }
                else
                {
                    // While suspended the loop polls every millisecond and keeps the baseline from
                    // running ahead of the clock.
                    nextFrameTime = Math.min(nextFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception thrown in the loop stops the game by making runState negative.
            runState = -1;
        }
        // Key arrays and sound data are dropped before the midlet is told it has been destroyed.
        keyDown = null;
        keyCounters = null;
        soundData = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g)
    {
        // Stored even when this paint is skipped, so the field always holds the latest Graphics.
        currentGraphics = g;
        // Suppress re-entrant paint calls
        if (suspended || painting)
            return;
        painting = true;

        // Ageing example: a key held from 1 reads 1, 2, 3 in successive frames and stops at 126;
        // for slots 18 and up a value of 1 becomes -2, so it reads positive for one frame, then
        // -2, then 0.
        for (int i = 0; i < keySlotCount; i++)
        {
            keyDown[i] = keyCounters[i];
            if (keyCounters[i] != 0)
            {
                if (keyCounters[i] < 0)
                    keyCounters[i] = 0;
                else if (keyCounters[i] < 126)
                {
                    if (keyCounters[i] == 1)
                    {
                        long pressTime = lastTime;
                    }
                    keyCounters[i]++;
                    if (i >= 13 + 5)
                        keyCounters[i] = (byte)-keyCounters[i];
                }
            }
        }

        // Decremented by the previous frame's delta, because frameDelta is recomputed only
        // afterwards.
        if (shakeTime > 0)
        {
            if (shakeTime != 0x7fffffff)
                shakeTime -= frameDelta;
            clearKeys();
        }

        // After a 3 second stall the delta is clamped to 1000, and a backwards clock step gives 0.
        frameDelta = (int)((lastTime = System.currentTimeMillis()) - prevTime);
        if (frameDelta < 0)
            frameDelta = 0;
        if (frameDelta > 1000)
            frameDelta = 1000;
        prevTime = lastTime;
        totalDelta += frameDelta;
        int i = animFrame;
        int j = totalDelta;
        animFrame++;

        try
        {
            // Switch to the appropriate drawing graphics depending on double-buffer state
            if (activeFlags != 0)
            {
                bufferGraphics = backBuffer;
                screenGraphics = backBuffer;
            }
            else
            {
                bufferGraphics = g;
                screenGraphics = g;
            }

            if (isInGame())
            {
                // Only non-zero entries count towards the average, so with entries 50, 70 and 0
                // the average is 120 / 2 = 60.
                frameTimes[frameTimeIndex] = frameDelta < 100 ? frameDelta : 100;
                int sum = 0, cnt = 0;
                for (int k = 0; k < frameTimes.length; k++)
                    if (frameTimes[k] > 0)
                    {
                        sum += frameTimes[k];
                        cnt++;
                    }
                averageFrameMs = cnt > 0 ? sum / cnt : 0;
                if (++frameTimeIndex >= frameTimes.length)
                    frameTimeIndex = 0;
            }
            else
                averageFrameMs = frameDelta < 100 ? frameDelta : 100;

            for (int k = 0; k < channelBusy.length; k++)
            {
                channelBusy[k] = false;
            }

            // The entry handler runs on the first frame after a transition, before the per-frame
            // handlers 1 and 2.
            if (enterPending)
            {
                handleEvent(0);
                enterPending = false;
            }

            // The queued sound fires on the frame where the countdown reaches zero; a delay of 3
            // plays it on the third frame.
            if (queuedSound != -1 && --queuedDelay <= 0)
            {
                playSound(queuedSoundClass, queuedSound, queuedLoop);
                queuedSound = -1;
            }

            handleEvent(1);

            handleEvent(2);

            if ((screenState == 14 || screenState == 6) && introActive)
                switch (scrollTextState)
                {
                case 1:
                {
                    statusText = getLabel(42);
                    String pattern = statusText;
                    // Only args[0] exists, so only the placeholder %s0 has a value to substitute.
                    String[] args = {midlet.getAppProperty("MIDlet-Version")};
                    String formatted = "";
                    // Substitute "%sN" placeholders with args[N]
                    if (pattern.indexOf('%') < 0)
                        formatted = pattern;
                    else
                    {
                        int start = 0;
                        int k = 0;
                        do
                        {
                            // Each "%s" followed by a digit is replaced by that argument and
                            // scanning resumes after the three characters; for example "v%s0"
                            // becomes "v" followed by the version.
                            if ((k = pattern.indexOf('%', k)) >= 0 && k != pattern.length() - 1)
                            {
                                if (pattern.charAt(k + 1) != 's')
                                    new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
                                int c = pattern.charAt(k + 2) - 48;
                                if (c >= 0 && c <= 9)
                                {
                                    formatted = formatted + pattern.substring(start, k);
                                    formatted = formatted + args[c];
                                    k = start = k + 3;
                                }
                                else
                                    k++;
                            }
                            else
                            {
                                formatted = formatted + pattern.substring(start);
                                k = -1;
                            }
                        } while (k >= 0);
                    }
                    statusText = formatted;
                    visibleLines = 9999;
                    // Letter spacing is 8 unless the text layer reports state 15, in which case it
                    // is 3.
                    if (layers[5].getLineHeight() != 15)
                        layers[5].lineSpacing = 8;
                    else
                        layers[5].lineSpacing = 3;
                    // textLayout[0] is later used as the number of laid-out lines.
                    textLayout = layers[5].layoutText(statusText, textAreaWidth, false);
                    fontHeight = 18;
                    // The start position depends on the menu layout; other layout ids keep the
                    // current scrollTextY.
                    if (Player.sceneType == 15)
                        scrollTextY = 260;
                    else if (Player.sceneType == 27)
                        scrollTextY = 278;
                    // With scrollTextY 260, 5 lines of 18 px and textPadding 40 the limit is 260 - 90
                    // - 40 = 130, reached after 65 frames at 2 px each.
                    scrollLimit = scrollTextY - fontHeight * textLayout[0] - textPadding;
                    scrollTextSpeed = 2;
                    scrollTextState = 2;
                    break;
                }
                case 2:
                    // Passing the limit returns to state 1, which rebuilds the layout and restarts
                    // the scroll from the top on the next frame.
                    if ((scrollTextY -= scrollTextSpeed) < scrollLimit)
                        scrollTextState = 1;
                    // Clips drawing to a window textPadding high, so lines outside it stay hidden
                    // while scrolling.
                    setClip(screenGraphics, textX, textY, textAreaWidth + 10, textPadding);
                    textLayout = layers[5].layoutText(statusText, textAreaWidth, false);
                    layers[5].drawText(screenGraphics, statusText, textLayout, screenWidth >> 1, scrollTextY, 0, visibleLines, 17, -1);
                    // Restores the full-screen clip for everything drawn later.
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    break;
                default:
                    break;
                }

            // Corner labels appear only in state 14 when the menu is inactive or has nothing
            // pending, and gameState is not 8.
            if (screenState == 14 && (!menu.isInputEnabled() || !menu.isUpdating()) && gameState != 8)
            {
                Graphics g2 = screenGraphics;
                if (layers != null && layers[2] != null && layers[8] != null && layers[2] != null)
                {
                    layers[2].setColor(0);
                    if (targetY != -1)
                    {
                        if (targetY == -2)
                            layers[8].drawSprite(g2, 61, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        else
                            layers[2].drawText(g2, getLabel(targetY), 4, screenHeight - 6, 36);
                    }

                    if (bottomMessageId != -1)
                    {
                        if (bottomMessageId == -2)
                            layers[8].drawSprite(g2, 60, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        else
                            layers[2].drawText(g2, getLabel(bottomMessageId), screenWidth - 4, screenHeight - 6, 40);
                    }
                }
            }

            // Apply a deferred state transition at end of this frame
            if (screenRequested)
            {
                // The exit handler runs while screenState still holds the old state; the swap
                // happens only after it.
                handleEvent(3);
                enterPending = true;
                screenRequested = false;
                // 36 and 40 used above equal BOTTOM|LEFT and BOTTOM|RIGHT, placing the labels in
                // the lower corners.
                previousScreen = screenState;
                screenState = requestedScreen;
                requestedScreen = -1;
            }
            frameCount++;
            elapsedTotal += frameDelta;
            SoundEngine.resumeThread();

            if (debugOverlay)
            {
                setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(0xff000000);
                fillRect(screenGraphics, 0, 0, screenWidth / 2, 20);
                layers[2].setColor(0);
                layers[2].drawText(screenGraphics, "Count = " + altMaxScore, 5, 5, 20);
            }

            // Draw the live FPS counter overlay when debug mode is enabled
            if (debugLevel != 0)
            {
                fpsFrames++;
                long fpsNow = System.currentTimeMillis();
                if (fpsNow - fpsTimestamp > 1000L)
                {
                    // Counts are scaled by 10000 to give tenths; 33 frames in 1100 ms gives 300,
                    // shown as 30.0.
                    fpsValue = 10000 * fpsFrames / (int)(fpsNow - fpsTimestamp);
                    fpsFrames = 0;
                    fpsTimestamp = fpsNow;
                }

                if (layers != null && layers[2] != null && layers[2].font != null)
                {
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0xff000000);
                    fillRect(screenGraphics, 0, 0, screenWidth / 2, 20);
                    layers[2].setColor(0);
                    if (debugLevel == 1)
                        layers[2].drawText(screenGraphics, "FPS = " + fpsValue / 10 + "." + fpsValue % 10 + ", " + frameDelta, 5, 5, 20);
                    else
                    {
                        layers[2].drawText(screenGraphics, "FPS = " + fpsValue / 10 + "." + fpsValue % 10 + ", " + frameDelta + ", e:" + Actor2.updateCount + ", v:" + Actor2.removedCount + ", c:" + Actor2.kills + ", l:" + Actor2.visibleCount, 5, 5, 20);
                        layers[2].drawText(screenGraphics, "m:" + Actor2.paintCount + ", g:" + Actor2.hitCount, 5, 25, 20);
                    }
                    // The Actor2 counters are cleared after each drawn overlay, so they show
                    // totals since the previous frame.
                    Actor2.updateCount = 0;
                    Actor2.removedCount = 0;
                    Actor2.kills = 0;
                    Actor2.paintCount = 0;
                    Actor2.hitCount = 0;
                }
            }

            // Copy the back buffer to the screen
            if (initialized && activeFlags != 0)
            {
                // Drawing is switched back to the real Graphics before the back buffer is copied
                // at the top-left anchor (0x14 is TOP|LEFT).
                bufferGraphics = g;
                screenGraphics = g;
                drawImage(g, buffer, 0, 0, 0x14, true);
                offscreenFlag = 0;
            }
        }
        catch (Exception ex)
        {
            runState = -1;
        }
        // Cleared even after an exception, because the catch does not rethrow, so the next paint
        // is not blocked.
        painting = false;
        currentGraphics = null;
    }

    /*
     * Turns device key events into per-slot key counters and answers queries about them, supplies
     * fixed-point angle math from lookup tables, and reads numbered entries from resource archives
     * that may be split across several files, unpacking LZMA-packed entries in memory. Key codes go
     * through keyBindings, then keyDefaults, to a slot index; keyPressed and keyReleased update keyCounters,
     * while the query methods read keyDown. For archives, setArchive must run first to read the header
     * and the first part's offset table. readCompressed and readObject then go through seekEntry,
     * which picks the part, positions the stream using bytesRead and reads the entry's flag byte.
     * loadCompressed then decodes with decodeBit and decodeBits, which share the static range-coder
     * registers, so only one archive and one decode can be active at a time.
     */

    private static int[] spriteDelay;

    public static boolean forcePause;

    private static boolean flagK;

    public static boolean processingFlag;

    /**
     * Base name of the open archive; setting it to null makes setArchive reread the header even
     * for the same name.
     */
    private static String encodingName;

    /**
     * Source selector for openStream: 1 loads a class resource and 3 reads archiveBytes from
     * archivePosition onward.
     */
    private static int archiveType;
    private static byte[] archiveBytes;
    private static int archivePosition;
    /**
     * Byte position in resourceStream, kept by every read and skip helper and reset by
     * closeStream; seekEntry compares it with entry offsets to decide whether to skip forward or
     * reopen.
     */
    private static int bytesRead;
    /**
     * entryBase is the total entry count and marks the end of the last part; entryStarts holds
     * each part's first entry index, and entryOffsets holds the current part's entry offsets plus
     * one closing offset.
     */
    private static short entryBase;

    private static short[] entryStarts;
    private static int currentEntry;
    /**
     * First payload byte of the last entry sought, reduced by 127 when that byte marks the entry
     * as packed.
     */
    static int packedByte;

    private static byte[] skipBuffer;

    private static int inputLength;

    private static byte[] outputBuffer;

    private static int tableBytesRead;

    /**
     * Moves the slot's counter from idle or released to 1; key codes with no mapping land in slot
     * 0, and nothing happens before keyCounters is allocated.
     */
    protected final void keyPressed(int key) {
        byte index = getKeyValue(key);
        if (keyCounters == null) {
            return;
        }
        if (keyCounters[index] > 0) {
            return;
        }
        // A slot still negative from an earlier release is reset before counting, so a fresh press
        // always yields 1.
        if (keyCounters[index] < 0) {
            keyCounters[index] = 0;
        }
        // The cap keeps the byte counter from wrapping past 127.
        if (keyCounters[index] < 126) {
            keyCounters[index] = (byte) (keyCounters[index] + 1);
        }
    }

    /**
     * Negating the positive counter records the release while keeping the count it had reached, so
     * 1 becomes -1; releasing an idle slot leaves it unchanged.
     */
    protected final void keyReleased(int key) {
        byte index = getKeyValue(key);
        if (keyCounters == null) {
            return;
        }
        if (keyCounters[index] > 0) {
            keyCounters[index] = (byte) (-keyCounters[index]);
        }
    }

    /**
     * Binds keyCode to keyIndex in keyBindings, replacing any earlier binding, so getKeyValue finds
     * it ahead of keyDefaults.
     */
    private static void putKeyValue(boolean prefix, int keyCode, int keyIndex) {
        Integer keyObj = new Integer(keyCode);
        Hashtable hashtable = keyBindings;
        Integer oldObj;
        if ((oldObj = (Integer) hashtable.get(keyObj)) != null) {
            hashtable.remove(keyObj);
        }
        hashtable.put(keyObj, new Integer(keyIndex));
    }

    /**
     * Looks the code up in keyBindings first, then in keyDefaults, and falls back to slot 0; the
     * slot is cut to a byte, so indexes above 127 would wrap.
     */
    private static byte getKeyValue(int key) {
        Integer obj = new Integer(key);
        if (keyBindings == null) {
            return 0;
        }
        Integer foundObj;
        if ((foundObj = (Integer) keyBindings.get(obj)) != null) {
            return foundObj.byteValue();
        } else if ((foundObj = (Integer) keyDefaults.get(obj)) != null) {
            return foundObj.byteValue();
        } else {
            return 0;
        }
    }

    /**
     * Zeroes the first keySlotCount slots of both arrays, so no key reads as held, pressed or
     * released until new input arrives; it does nothing when either array is missing.
     */
    public static void clearKeys() {
        if (keyDown != null && keyCounters != null) {
            int i = 0;
            for (; i < keySlotCount; i++) {
                keyDown[i] = 0;
                keyCounters[i] = 0;
            }
        }
    }

    /**
     * Resets slot 6 of both key arrays to idle.
     */
    public static void clearActionKey(int key) {
        keyDown[6] = 0;
        keyCounters[6] = 0;
    }

    /**
     * Scans from the highest slot down, so when several keys are held the largest index wins;
     * returns -1 when none is held.
     */
    public static int lastHeldKey() {
        int i = keySlotCount;
        while (--i >= 0) {
            if (keyDown[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyHeld(int keyIndex) {
        if (keyDown[keyIndex] > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same downward scan, matching only slots whose value is exactly 1.
     */
    public static int lastPressedKey() {
        int i = keySlotCount;
        while (--i >= 0) {
            if (keyDown[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches negative slots, the released keys, again preferring the highest index.
     */
    public static int lastReleasedKey() {
        int i = keySlotCount;
        while (--i >= 0) {
            if (keyDown[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyPressed(int keyIndex) {
        if (keyDown[keyIndex] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyReleased(int keyIndex) {
        if (keyDown[keyIndex] < 0) {
            return true;
        } else {
            return false;
        }
    }

    static void onPause() {

    }

    static void onResume() {

    }

    /**
     * Returns a value from min up to but not including max, using the magnitude of nextInt modulo
     * the span; for min 3 and max 8 the result lies in 3..7. Equal bounds return that bound
     * without drawing a number.
     */
    static int randomInRange(int min, int max) {
        if (max != min) {
            int j;
            return min + (((j = random.nextInt()) < 0 ? -j : j) % (max - min));
        } else {
            return max;
        }
    }

    // Periodic lookup into the quarter-wave table.
    static int sinLookup(int x) {
        // Negative angles are mirrored, so x and -x give the same result.
        if (x < 0) {
            x = -x;
        }

        int v;
        // Masking folds any angle into one turn, so angleFull + 3 becomes 3 and returns
        // sinTable[3]. The later branches mirror the table about angleHalf and angleFull, and
        // negate the values in the middle half.
        if ((v = x & angleFull - 1) <= angleQuarter) {
            return sinTable[v];
        } else if (v < angleHalf) {
            int i = angleHalf - v;
            int val = sinTable[i];
            return -val;
        } else if (v <= angleThreeQuarters) {
            int i = v - angleHalf;
            int val = sinTable[i];
            return -val;
        } else {
            int i = angleFull - v;
            int val = sinTable[i];
            return val;
        }
    }

    /**
     * Returns the value a quarter turn back divided by the value at x, scaled by 256; a zero
     * divisor gives Integer.MAX_VALUE, so searchAngle treats it as larger than any target.
     */
    private static int tangentLookup(int x) {
        int v1;
        if ((v1 = sinLookup(x)) == 0) {
            return Integer.MAX_VALUE;
        } else {
            int v2 = sinLookup(angleQuarter - x);
            return (v2 << 8) / v1;
        }
    }

    // Binary search for the angle whose ratio matches the 8.8 fixed-point target.
    private static int searchAngle(int min, int max, int target) {
        int mid = 0;
        // Keeps target between tangentLookup(min) and tangentLookup(max), which assumes the ratio
        // rises over the range; the loop ends when the bounds are adjacent.
        while (min + 1 < max) {
            mid = min + max >> 1;
            if (target > tangentLookup(mid)) {
                min = mid;
                continue;
            }
            max = mid;
        }

        // Picks max only when target reaches its ratio, so the result rounds down to the lower of
        // the two neighbouring angles.
        return target >= tangentLookup(max) ? max : min;
    }

    /**
     * Picks the quadrant from the signs of x and y and returns the exact axis angle when either is
     * zero. Otherwise it binary-searches that quadrant for the ratio y/x, scaled by 256.
     */
    private static int arcTangent(int x, int y) {
        if (x > 0) {
            if (y > 0) {
                return searchAngle(0, angleQuarter, (y << 8) / x);
            } else if (y == 0) {
                return 0;
            } else {
                return searchAngle(angleThreeQuarters, angleFull, (y << 8) / x);
            }
        } else if (x == 0) {
            if (y > 0) {
                return angleQuarter;
            } else if (y == 0) {
                return 0;
            } else {
                return angleThreeQuarters;
            }
        } else if (y > 0) {
            return searchAngle(angleQuarter, angleHalf, (y << 8) / x);
        } else if (y == 0) {
            return angleHalf;
        } else {
            return searchAngle(angleHalf, angleThreeQuarters, (y << 8) / x);
        }
    }

    // Angle of the vector (x, y), using a lazily built arc table per octant.
    static int angleCombine(int x, int y) {

        // The 257 entries hold the angles for ratios 0/256 through 256/256, computed as
        // arcTangent(256, i), so the table spans one octant from the x axis to the diagonal.
        if (atanTable == null) {
            atanTable = new int[257];

            for (int i = 0; i < 257; i++) {
                atanTable[i] = arcTangent(256, i);
            }
        }

        if (x == 0) {
            if (y > 0) {
                return angleQuarter;
            } else if (y == 0) {
                return 0;
            } else {
                return angleThreeQuarters;
            }
        }

        // Each octant is folded onto the table: the smaller coordinate is divided by the larger,
        // so the index stays within 0..256, and the angle is then reflected from the nearest axis.
        // For x 10, y 5 the index is 128 and atanTable[128] is returned; for x 5, y 10 the result
        // is angleQuarter - atanTable[128].
        if (x > 0) {

            if (y >= 0) {
                if (x >= y) {
                    int idx = (y << 8) / x;
                    return atanTable[idx];
                } else {
                    int idx = (x << 8) / y;
                    return angleQuarter - atanTable[idx];
                }
            } else {
                // Below the x axis the angle is measured back from a full turn, or forward from
                // angleThreeQuarters when the y component is larger.
                y = -y;
                if (x >= y) {
                    int idx = (y << 8) / x;
                    return angleFull - atanTable[idx];
                } else {
                    int idx = (x << 8) / y;
                    return angleThreeQuarters + atanTable[idx];
                }
            }
        } else {
            // In the left half-plane the angle is measured from angleHalf when x is larger,
            // otherwise from angleQuarter or angleThreeQuarters.
            x = -x;

            if (y >= 0) {
                if (x >= y) {
                    int idx = (y << 8) / x;
                    return angleHalf - atanTable[idx];
                } else {
                    int idx = (x << 8) / y;
                    return angleQuarter + atanTable[idx];
                }
            } else {
                y = -y;
                if (x >= y) {
                    int idx = (y << 8) / x;
                    return angleHalf + atanTable[idx];
                } else {
                    int idx = (x << 8) / y;
                    return angleThreeQuarters - atanTable[idx];
                }
            }
        }
    }

    /**
     * Returns 64 whatever maxVal is.
     */
    static final int getTileLimit(int maxVal) {
        return 64;
    }

    // Reads an archive entry. Packed entries hold an LZMA stream: a properties byte,
    // the unpacked size at offset 5 and the range-coded data from offset 13.
    static byte[] loadCompressed(int index) {
        // seekEntry leaves the stream at the entry's data, just after its flag byte, and sets
        // packedFlag.
        int length = seekEntry(index);
        byte[] result = null;

        // Any exception while decoding leaves result null, and that null is what the caller
        // receives.
        if (packedFlag) {
            try {
                InputStream stream = resourceStream;
                // One extra byte is allocated and later set to 0xFF, so normalising after the
                // final bit can read a byte past the end of the data.
                byte[] packed = new byte[length + 1];
                readFully(stream, packed, 0, length);

                int outSize = 0;
                // Only the low four bytes of the unpacked size are read, little-endian, so bytes
                // 00 10 00 00 give 4096.
                for (int j = 0; j < 4; j++) {
                    outSize += (packed[j + 5] & 255) << (j << 3);
                }

                // The properties byte packs the three parameters as pb*45 + lp*9 + lc; the value
                // 93 gives pb 2, lp 0, lc 3 and a table of 1846 + 768*8 = 7990 probabilities.
                int props = packed[0] & 255;
                int pb = props / 45;
                int rest = props % 45;
                int lp = rest / 9;
                int lc = rest % 9;

                int probSize = 1846 + (768 << lc + lp);
                outputBuffer = new byte[outSize];
                probs = new short[probSize];
                int probCount = 1846 + (768 << lc + lp);
                short[] probs1 = probs;
                int state = 0;
                boolean afterMatch = false;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                // These masks take the low bits of the output position that select probability
                // contexts; with pb 2 the mask is 3.
                int posStateMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probSize << 1 >= probCount << 1) {
                    for (int j = 0; j < probCount; j++) {
                        probs1[j] = 1024;
                    }

                    int length1 = packed.length;
                    inputBuffer = packed;
                    inputLength = length1;
                    // The range coder starts at offset 13 and loads five bytes into the code
                    // register, with the range at its 32-bit maximum.
                    inputPosition = 13;
                    rangeCode = 0L;
                    rangeRange = 4294967295L;
                    packed[inputLength - 1] = -1;
                    for (int j = 0; j < 5; j++) {
                        rangeCode = rangeCode << 8 | inputBuffer[inputPosition++] & 255;
                    }

                    // Each pass decodes either one literal byte or one match, chosen by a bit
                    // whose context combines the state and the low bits of the position.
                    while (outPos < outSize) {
                        int posState = outPos & posStateMask;
                        if (decodeBit((state << 4) + posState) == 0) {
                            // literal
                            int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));
                            // The state moves back toward the literal states: below 4 it resets to
                            // 0, otherwise it drops by 3 or 6.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the literal is decoded against the byte rep0
                            // back. The match-bit contexts are used until the first bit that
                            // differs, and the plain contexts for the rest.
                            if (afterMatch) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(literalBase + ((matchBit + 1) << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {
                                        }
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 255;
                                afterMatch = false;
                            } else {
                                int symbol = 1;
                                // Eight bits are decoded through a bit tree, with symbol running
                                // from 1 up into 256..511; the low eight bits form the byte.
                                while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {
                                }
                                prevByte = symbol & 255;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }

                        // afterMatch sends the next literal down the matched-literal path.
                        afterMatch = true;
                        int len;
                        if (decodeBit(state + 192) == 1) {
                            // repeated match
                            if (decodeBit(state + 204) == 0) {
                                // A zero bit here marks a one-byte repeat: the byte rep0 back is
                                // copied once, with no length decoded.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 255;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                // Using rep1, rep2 or rep3 moves that distance to rep0 and shifts
                                // the more recent ones down, keeping the four distances in
                                // most-recent-first order.
                                int dist;
                                if (decodeBit(state + 216) == 0) {
                                    dist = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        dist = rep2;
                                    } else {
                                        dist = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = dist;
                            }
                            len = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // new match
                            rep3 = rep2;
                            // A new match pushes the old distances down one place before rep0 is
                            // replaced.
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            len = decodeLength(818, posState);
                            int posSlot;
                            // The distance slot is a 6-bit tree whose context set is chosen by the
                            // length, capped at 3.
                            if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                                // Slots 4 and up give a base plus extra bits: slot 9 has 3 extra
                                // bits and base (2|1)<<3 = 24, so the distance is 24..31 before
                                // the increment.
                                int numDirectBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << numDirectBits;
                                if (posSlot < 14) {
                                    rep0 = base + readBits(base + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    // Large slots read their middle bits straight from the range
                                    // coder at even odds, with no adapting probabilities, then
                                    // four reverse-coded aligned bits.
                                    int count = numDirectBits - 4;
                                    long range = rangeRange;
                                    long code = rangeCode;
                                    int direct = 0;
                                    for (int k = count; k > 0; k--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | inputBuffer[inputPosition++] & 255;
                                        }
                                    }
                                    rangeRange = range;
                                    rangeCode = code;
                                    rep0 = base + (direct << 4) + readBits(802, 4);
                                }
                            } else {
                                rep0 = posSlot;
                            }
                            // Distances are stored one-based, so a rep0 of 1 copies the previous
                            // byte.
                            rep0++;
                        }

                        // Decoded lengths start at the minimum match of 2, and the copy stops
                        // early if outSize is reached. Overlapping copies repeat bytes, so a rep0
                        // of 1 with a length of 4 writes the last byte four times.
                        len += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 255;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--len > 0 && outPos < outSize);
                    }
                }
                // The tables are released before returning so the collector can reclaim them; the
                // decoded buffer goes to the caller and the static reference is cleared.
                probs = null;
                inputBuffer = null;
                System.gc();
                bytesRead += length;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception ex) {
            }
        } else {
            readFully(result = new byte[length], 0, result.length);
        }

        return result;
    }

    /**
     * Reads one offset more than the part has entries, each a little-endian 32-bit int, so entry
     * lengths come from adjacent differences. With entryStarts {0, 40} and entryBase 70, part 0
     * reads 41 offsets and part 1 reads 31.
     */
    private static void loadEntryTable() {
        int i;
        if (currentEntry == entryCount - 1) {
            i = entryBase - entryStarts[currentEntry];
        } else {
            i = entryStarts[currentEntry + 1] - entryStarts[currentEntry];
        }

        entryOffsets = new int[i + 1];
        for (i = 0; i < entryOffsets.length; i++) {
            entryOffsets[i] = (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
        }
    }

    /**
     * Opens the archive as a class resource and reads its header: the total entry count, the
     * number of parts and each part's first entry index, all little-endian shorts, followed by
     * part 0's offset table. Calling it again with the same name does nothing.
     */
    static final void setArchive(String filename) {
        archiveType = 1;

        String name = filename;

        if (encodingName == null || name == null || name.compareTo(encodingName) != 0) {
            closeArchive();
            encodingName = name;
            archiveBytes = null;
            archivePosition = 0;
            resourceStream = openStream(encodingName);
            entryBase = (short) readShort();
            entryCount = (short) readShort();
            entryStarts = new short[entryCount];

            for (int i = 0; i < entryCount; i++) {
                entryStarts[i] = (short) readShort();
            }

            currentEntry = 0;
            loadEntryTable();
        }

    }

    /**
     * Mode 3 wraps archiveBytes from archivePosition onward, mode 1 loads a class resource, and
     * any other mode yields null.
     */
    private static InputStream openStream(String filename) {
        InputStream stream = null;
        if (archiveType == 3) {
            stream = new ByteArrayInputStream(archiveBytes, archivePosition, archiveBytes.length - archivePosition);
        } else if (archiveType != 2) {
            if (archiveType == 1) {
                stream = "".getClass().getResourceAsStream(filename);
            }
        }
        return stream;
    }

    /**
     * Closes the stream and, for the in-memory mode, drops the archive bytes.
     */
    static final void closeArchive() {
        closeStream();
        if (archiveType == 3) {
            archiveBytes = null;
        } else {
            int i = archiveType;
        }
        System.gc();
    }

    /**
     * Resetting bytesRead keeps it equal to the position in whatever stream is opened next.
     */
    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }

        bytesRead = 0;
    }

    // Positions the stream at the given entry, opening the matching archive part
    // ("name" or "name.N"), and returns the entry's payload length.
    private static int seekEntry(int index) {
        // The part is the last one whose first entry index is not above index.
        int i;
        for (i = entryCount - 1; i >= 0; i--) {
            if (entryStarts[i] <= index) {
                break;
            }
        }

        // Changing part closes the current file and opens the new one, reading its offset table;
        // part 0 goes through setArchive, with encodingName cleared so the header is reread.
        if (currentEntry != i) {
            currentEntry = i;
            closeArchive();
            if (currentEntry == 0) {
                String name = encodingName;
                encodingName = null;
                setArchive(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(currentEntry).toString());
                loadEntryTable();
            }
        } else if (resourceStream == null) {
            if (currentEntry == 0) {
                String name = encodingName;
                encodingName = null;
                setArchive(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(currentEntry).toString());
            }
        }

        // Offsets are absolute within the part file, since bytesRead counts header bytes too; a
        // target behind the current position forces a reopen and a skip from the start.
        int rel = index - entryStarts[currentEntry];
        int start = entryOffsets[rel];
        int len = entryOffsets[rel + 1] - entryOffsets[rel];
        i = start;
        if (bytesRead != i) {
            if (bytesRead > i) {
                closeStream();
                if (currentEntry == 0) {
                    resourceStream = openStream(encodingName);
                } else {
                    resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(currentEntry).toString());
                }
            } else {
                i -= bytesRead;
            }
            skipBytes(i);
        }

        // The first payload byte is a flag: 127 or more marks a packed entry and packedByte keeps
        // the excess, so 130 gives packed with 3, and 5 gives unpacked with 5. The returned length
        // excludes this byte.
        packedFlag = false;
        if (len > 0) {
            i = readByte() & 255;
            packedByte = i;
            if (i >= 127) {
                packedByte -= 127;
                packedFlag = true;
            }
            --len;
        }
        return len;

    }

    static final byte[] readCompressed(int index) {

        return loadCompressed(index);
    }

    /**
     * Advances the stream by x bytes and keeps bytesRead in step. Mode 3 uses skip(); other modes
     * read through a 256-byte scratch buffer, so 600 bytes become two full reads and one of 88.
     */
    private static void skipBytes(int x) {
        if (x != 0) {
            if (archiveType == 3) {
                bytesRead += x;

                try {
                    while (x > 0) {
                        x = (int) (x - resourceStream.skip(x));
                    }

                    return;
                } catch (Exception e) {
                    return;
                }
            }

            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }

            for (; x > 256; x -= 256) {
                readFully(skipBuffer, 0, 256);
            }

            if (x > 0) {
                readFully(skipBuffer, 0, x);
            }
        }

    }

    /**
     * Returns the next byte, -1 at end of stream, or 0 if reading throws; bytesRead grows by one
     * in every case.
     */
    private static int readByte() {
        int b = 0;

        try {
            b = resourceStream.read();
        } catch (Exception e) {

        }

        ++bytesRead;
        return b;
    }

    /**
     * Little-endian, so bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort() {
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    /**
     * Loops until length bytes have arrived, since read may return fewer; bytesRead advances by
     * length even if an exception ends the loop.
     */
    private static int readFully(byte[] buf, int off, int length) {
        int pos = 0;
        int rem = length;

        try {
            while (rem > 0) {
                int read = resourceStream.read(buf, pos, rem);
                rem -= read;
                pos += read;
            }
        } catch (Exception e) {
        }

        bytesRead += length;
        return length;
    }

    /**
     * Parses a value from an entry. A packed entry is first decoded in full and parsed from
     * memory, and loadCompressed seeks the entry again itself. An unpacked entry is parsed
     * straight from the stream, and the bytes consumed, counted in tableBytesRead, are added to
     * bytesRead.
     */
    private static Object readObject(int index) {
        seekEntry(index);
        tableBytesRead = 0;
        Object value;
        if (packedFlag) {
            value = readArrayValue(new ByteArrayInputStream(loadCompressed(index)));
        } else {
            value = readArrayValue(resourceStream);
            bytesRead += tableBytesRead;
        }
        return value;
    }

    /**
     * Loads the string table only once: a count byte, then for each string a length byte and that
     * many bytes. The current archive stream is set aside while the file is read and restored
     * afterwards.
     */
    private static void loadStrings(String filename) {
        if (soundData == null) {
            InputStream stream = resourceStream;
            int position = bytesRead;
            resourceStream = openStream(filename);
            soundData = new byte[readByte()][];
            for (int i = 0; i < soundData.length; i++) {
                int len = readByte();
                soundData[i] = new byte[len];
                readFully(soundData[i], 0, len);
            }

            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = stream;
            bytesRead = position;
        }

    }

    /**
     * Decodes an entry as UTF-8; an index past the table or a decoding failure yields an empty
     * string.
     */
    static String getMimeType(int index) {
        if (index >= soundData.length) return "";
        try {
            return new String(soundData[index], "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    // Range decoder: decodes one bit with an adaptive probability.
    private static int decodeBit(int index) {
        // The probability is an 11-bit fraction of the range; with p 1024 and a full range, bound
        // is 2097151 * 1024. A 0 bit keeps the lower part and raises p by 1/32 of its distance to
        // 2048 (1024 becomes 1056); a 1 bit keeps the upper part and lowers p by 1/32 (1024
        // becomes 992).
        long bound = (rangeRange >> 11) * probs[index];
        if (rangeCode < bound) {
            rangeRange = bound;
            probs[index] = (short) (probs[index] + (2048 - probs[index] >> 5));
            // When the range falls below 2^24, one more input byte is shifted in, keeping at least
            // 24 bits of precision.
            if (rangeRange < 16777216L) {
                byte[] input = inputBuffer;
                int inputPos = inputPosition++;
                rangeCode <<= 8;
                rangeCode |= input[inputPos] & 255;
                rangeRange <<= 8;
            }

            return 0;
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            probs[index] = (short) (probs[index] - (probs[index] >> 5));
            if (rangeRange < 16777216L) {
                byte[] buffer = inputBuffer;
                int offset = inputPosition++;
                rangeCode <<= 8;
                rangeCode |= buffer[offset] & 255;
                rangeRange <<= 8;
            }

            return 1;
        }
    }

    /**
     * Decodes numBits bits, most significant first, through a bit tree whose node index starts at
     * 1; for 6 bits the node ends in 64..127, and subtracting 64 gives 0..63.
     */
    private static int decodeBits(int startIndex, int numBits) {
        int result = 1;

        for (int i = numBits; i > 0; i--) {
            result = (result << 1) + decodeBit(startIndex + result);
        }

        return result - (1 << numBits);
    }

    /*
     * Static helpers for decoding, reading data, drawing and saving. Bit-tree readers decode lengths
     * and multi-bit values. Little-endian stream readers rebuild nested primitive arrays and a string
     * table, and count consumed bytes in tableBytesRead. readStringTable must run before getString or
     * loadStringCache, which can then turn the raw bytes into a String array. Record-store helpers
     * keep one record per store. fillBufferWith must fill the shared 256-pixel buffer before
     * fillTintedRect draws from it, while blendAdd and blendMultiply combine RGB arrays with
     * per-channel clamping.
     */

   private static byte[] stringBytes;
   private static int[] stringOffsets;

   private static int fillValue;
   /**
    * 256 entries, enough for one 16x16 tile, all holding fillValue once fillBufferWith has run.
    */
   private static int[] fillBuffer = null;

   // Decodes a length: a choice bit selects the low or mid tree per position state, else the high tree.
   private static int decodeLength(int base, int posState) {
      // Each position state owns 8 slots in the low and mid tables; mid results add 8 and high
      // results add 16, so with choice bits 1 then 1 and a high-tree value of 5 the length is 21.
      return decodeBit(base) == 0 ? decodeBits(base + 2 + (posState << 3), 3) : (decodeBit(base + 1) == 0 ? 8 + decodeBits(base + 130 + (posState << 3), 3) : 16 + decodeBits(base + 258, 8));
   }

   // Reads numBits bits least significant first, walking the probability tree at base.
   private static int readBits(int base, int numBits) {
      // node starts at 1 and doubles plus the bit each step, so probability slots base+1 up to
      // base+2^numBits-1 are visited; for numBits 3 and bits 1,0,1 the nodes are 3, 6, 13 and
      // result is 1|0|4 = 5.
      int node = 1;
      int result = 0;

      for(int i = 0; i < numBits; ++i) {
         int bit = decodeBit(base + node);
         node = (node << 1) + bit;
         result |= bit << i;
      }

      return result;
   }

   /**
    * The clip, shape and line helpers that follow forward their arguments unchanged to the
    * matching Graphics call.
    */
   static final int getClipX(Graphics g) {
      return g.getClipX();
   }

   static final int getClipY(Graphics g) {
      return g.getClipY();
   }

   static final int getClipWidth(Graphics g) {
      return g.getClipWidth();
   }

   static final int getClipHeight(Graphics g) {
      return g.getClipHeight();
   }

   static final void clipRect(Graphics g, int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}
   
   static final void setClip(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
   }

   static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   static final void fillRect(Graphics g, int x, int y, int width, int height) {
      g.fillRect(x, y, width, height);
   }

   static final void drawRect(Graphics g, int x, int y, int width, int height) {
      g.drawRect(x, y, width, height);
   }

	static final void fillArc(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawArc(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		g.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawImage(Graphics g, Image image, int x, int y,
			int index, boolean isMIDP2) {
		try {
			// Always anchored top-left; index and isMIDP2 are not used, and any exception from the
			// draw is swallowed so the frame carries on.
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception localException) {
		}
	}

   static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      g.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

	static final void drawPixels(Graphics g, int[] pixels, int offset,
			int scanlength, int x, int y, int width, int height,
			boolean processAlpha, boolean componentSizeCheck, int transform,
			int reserved, boolean useMIDP2method) {
		// Only processAlpha among the flags reaches drawRGB; with transform 0 the pixel array is
		// drawn as given.
		if (transform != 0x0) {
			int srcLength = 0;
			// With bit 4 set, width becomes the old height, scanlength follows it, and the old
			// scanlength is passed as the height to transformPixels. Afterwards height becomes the
			// old width, so a w-by-h request is drawn h wide and w tall.
			if ((transform & 4) != 0) {
				srcLength = width;
				width = height;
				height = scanlength;
				scanlength = width;
			}
			pixels = TileLayer
					.transform(pixels, width, height, transform, null);
			if ((transform & 4) != 0)
				height = srcLength;
		}
		g.drawRGB(pixels, offset, scanlength, x, y, width, height,
				processAlpha);
	}

   public static final void readImagePixels(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
      image.getRGB(rgb, offset, scanlength, x, y, width, height);
   }

   static short readShort(byte[] buffer, int offset) {
      int index = offset + 1;
      // Little-endian: bytes 0x34, 0x12 give 0x1234, and a high byte of 0x80 or more yields a
      // negative short.
      short value = (short)((buffer[offset] & 255) | (buffer[index++] & 255) << 8);
      return value;
   }

   /**
    * Reads one tagged value and returns null if any read throws. The tag's high nibble is typeId,
    * its low three bits are kind, and bit 3 selects a 16-bit size instead of an 8-bit one.
    */
   private static Object readArrayValue(InputStream data) {
      Object object = null;

      try {
         int tag = readByte(data);
         int typeId = tag >> 4;
         int kind = tag & 7;
         // Example: tag 0x12 gives typeId 1, kind 2 and an 8-bit size, so the result is an int[]
         // filled from sign-extended 16-bit values.
         int size = (tag & 8) != 0 ? readUShort(data) : readByte(data);
         switch(kind) {
         case 0:
            byte[] byteArray = new byte[size];

            for(int i = 0; i < size; ++i) {
               byteArray[i] = (byte)readByte(data);
            }

            object = byteArray;
            break;
         case 1:
            short[] shortArray = new short[size];
            if(typeId == 0) {
               for(int i = 0; i < size; ++i) {
                  // With typeId 0 each element is one byte, sign-extended through the byte cast.
                  shortArray[i] = (byte)readByte(data);
               }
            } else {
               for(int i = 0; i < size; ++i) {
                  shortArray[i] = (short)readUShort(data);
               }
            }

            object = shortArray;
            break;
         case 2:
            int[] intArray = new int[size];
            if(typeId == 0) {
               for(int i = 0; i < size; ++i) {
                  intArray[i] = (byte)readByte(data);
               }
            } else if(typeId == 1) {
               for(int i = 0; i < size; ++i) {
                  intArray[i] = (short)readUShort(data);
               }
            } else {
               for(int i = 0; i < size; ++i) {
                  intArray[i] = readInt(data);
               }
            }

            object = intArray;
            break;
         // Kinds 3 to 7 build nested arrays: kind & 3 picks byte, short or int elements (3 falls
         // to int), typeId 2 gives a two-level array and any other a three-level one, and each
         // element is read recursively with its own tag.
         default:
            Object[] array;
            switch(kind & 3) {
            case 0:
               array = typeId == 2 ? (Object[])(new byte[size][]) : (Object[])(new byte[size][][]);
               break;
            case 1:
               array = typeId == 2 ? (Object[])(new short[size][]) : (Object[])(new short[size][][]);
               break;
            default:
               array = typeId == 2 ? (Object[])(new int[size][]) : (Object[])(new int[size][][]);
            }

            for(int i = 0; i < size; ++i) {
               array[i] = readArrayValue(data);
            }

            object = array;
         }
      } catch (Exception ignored) {
      }

      return object;
   }

   private static int readByte(InputStream data) throws IOException {
      int value = data.read();
      // End of stream (-1) is returned to the caller but not counted.
      if (value >= 0) {
         ++tableBytesRead;
      }

      return value;
   }

	private static int readUShort(InputStream data) throws IOException {
		int value = (readByte(data) & 255) | (readByte(data) & 255) << 8;
		return value;
	}

   private static int readInt(InputStream data) throws IOException {
      // Little-endian: bytes 01 02 03 04 give 0x04030201.
      int value = (readByte(data) & 255) | ((readByte(data) & 255) << 8) | ((readByte(data) & 255) << 16) | ((readByte(data) & 255) << 24);
      return value;
   }

   private static int readFully(InputStream res, byte[] buf, int off, int len) {
      int len2 = len;
      int off2 = 0;
      int bytesRead = 0;

      try {
         while(len2 > 0) {
            bytesRead = res.read(buf, off2, len2);
            len2 -= bytesRead;
            off2 += bytesRead;
         }
      } catch (Exception ignored) {
      }

      // The counter advances by the requested len and len is returned, whatever the individual
      // reads yielded.
      tableBytesRead += len;
      return len;
   }
    private static int stringCount;
    private static  int readStringTable(InputStream data) {
        try {
            stringCount = readInt(data);
            int i;
            // Entry 0 stays 0 and entries 1..count hold end offsets, so string i spans
            // stringOffsets[i] to stringOffsets[i+1] and the last offset is the total byte length.
            stringOffsets = new int[stringCount + 1];

            for(i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = readInt(data);

            }

            stringBytes = new byte[stringOffsets[stringCount]];
            readFully(data, stringBytes, 0, stringBytes.length);

        } catch (Exception ignored) {

        }

        // Bytes accounted for: the string data plus four bytes per offset slot, counting slot 0; 3
        // strings over 20 bytes give 20 + 16 = 36.
        return stringBytes.length + (stringCount + 1 << 2);
    }

    private static String[] cachedStrings;

   /**
    * Handles one-, two- and three-byte sequences and returns an empty string at the first
    * malformed one; for example C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
    */
   private static String decodeUtf8(byte[] data, int off, int len) {
      int end = off + len;
      // One char per input byte is the most any input can need, since every sequence yields at
      // most one char.
      char[] result = new char[len];
      int charPos = 0;
      int i = off;

      while(i < end) {
         if(((char)data[i] & 128) == 0) {
            result[charPos++] = (char)data[i++];
         } else if(((char)data[i] & 224) == 224 && i + 2 < end && ((char)data[i + 1] & 192) == 128 && ((char)data[i + 2] & 192) == 128) {
            result[charPos++] = (char)(((char)data[i] & 15) << 12 | ((char)data[i + 1] & 63) << 6 | (char)data[i + 2] & 63);
            i += 3;
         } else {
            if(((char)data[i] & 192) != 192 || i + 1 >= end || ((char)data[i + 1] & 192) != 128) {
               return "";
            }

            result[charPos++] = (char)(((char)data[i] & 31) << 6 | (char)data[i + 1] & 63);
            i += 2;
         }
      }

      return new String(result, 0, charPos);
   }

    private static  String getString(int index) {
      if(cachedStrings == null) {
         String value = null;
         int len;
         try {
            // A zero-length entry returns null rather than an empty string.
            if((len = stringOffsets[index + 1] - stringOffsets[index]) > 0) {
               if(!encoding.equals("UTF-8")) {
                  value = new String(stringBytes, stringOffsets[index], len, encoding);
               } else {
                  value = decodeUtf8(stringBytes, stringOffsets[index], len);
               }
            }

            return value;
         } catch (Exception ignored) {
            return null;
         }
      } else {
         return cachedStrings[index];
      }
   }

   private static  void loadStringCache() {
      // cachedStrings is assigned only after the loop, so each getString call here still decodes
      // from the raw table.
      String[] strings = new String[stringCount];

      for(int i = 0; i < stringCount; ++i) {
         strings[i] = getString(i);
      }

      cachedStrings = strings;
      // The raw buffers are released once decoded; afterwards getString serves only from the
      // cache.
      stringOffsets = null;
      stringBytes = null;
      System.gc();
   }

   private static  void clearStringCache() {
      if(cachedStrings != null) {
         for(int i = 0; i < stringCount; ++i) {
            cachedStrings[i] = null;
         }

         cachedStrings = null;
      }

      stringOffsets = null;
      stringBytes = null;
      // Resetting the count makes any later loadStringCache build an empty array until
      // readStringTable runs again.
      stringCount = 0;
   }

   static String formatNumber(int num, int acc) {
      String separator = "";
      int value = num;
      // Values below 1000, negatives included, skip grouping entirely.
      if(num < 1000) {
    	  return "" + value;
      } else {
         // acc selects the group separator. Some codes group only from 10000 upward; below that
         // the separator stays empty, so 1500 with acc 2 prints "1500". Unknown codes print the
         // number ungrouped.
         switch (acc) {
            case 1:
            case 3:
            case 5:
               separator = ".";
               break;
            case 2:
            case 4:
            case 6:
            case 10:
               if(value >= 10000) {
                  separator = " ";
               }
               break;
            case 0:
            case 7:
            case 8:
            case 9:
               separator = ",";
               break;
            case 11:
            case 14:
               if(value >= 10000) {
                  separator = ".";
               }
               break;
            case 12:
            case 13:
               separator = " ";
               break;
            default:
               return "" + value;
         }

         String result = "";

         int group = value % 1000 < 0?-(value % 1000):value % 1000;
         int rest = value / 1000;
         // Groups are prefixed right to left and zero-padded to three digits; only the leading
         // group is written unpadded. With acc 0, 1234567 builds "567", ",567", "234,567" and
         // finally "1,234,567", and 1005 gives "1,005".
         while(group != 0 || rest != 0) {
            if(group < 10) {
               result = "00" + (group < 0?-group:group) + result;
            } else if(group < 100) {
               result = "0" + (group < 0?-group:group) + result;
            } else {
               result = (group < 0?-group:group) + result;
            }

            group = rest % 1000;
            if((rest /= 1000) != 0) {
               result = separator + result;
               continue;
            }
            if(group != 0) {
               result = group + separator + result;
               group = 0;
            }
         }

         return result;
      }
   }

   private static void closeStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException localRecordStoreException) {
		}
		recordStore = null;
	}

   private static void openStore(String storeName) throws RecordStoreException {
		// The second argument creates the store if it does not exist yet.
		recordStore = RecordStore.openRecordStore(storeName, true);
	}

   private static byte[] readRecord(String storeName) {
		byte[] bytesToRead = null;
		try {
			openStore(storeName);
			if (recordStore.getNumRecords() > 0) {
				// Only record 1 is ever used, so each store holds a single blob; null is returned
				// when the store is empty or access fails.
				bytesToRead = recordStore.getRecord(1);
			}
		} catch (RecordStoreException localRecordStoreException) {
			bytesToRead = null;
		}
		closeStore();
		return bytesToRead;
	}

	private static void writeRecord(String storeName, byte[] bytesToWrite,
			int offset, int length) {
		try {
			openStore(storeName);
			if (recordStore.getNumRecords() > 0) {
				// The first addRecord in a new store gets id 1, so later writes replace that same
				// record; bytes are always taken from index 0 of the array.
				recordStore.setRecord(1, bytesToWrite, 0, length);
			} else {
				recordStore.addRecord(bytesToWrite, 0, length);
			}
		} catch (RecordStoreException localRecordStoreException) {
		}
		closeStore();
	}

   public static void fillBufferWith(int color) {
      // Refilling is skipped when the color is unchanged and the buffer already exists.
      if(color != fillValue || fillBuffer == null) {
	     fillValue = color;
	     if(fillBuffer == null) {
	        fillBuffer = new int[256];
	     }
	
	     for(int i = 256; i > 0; ) {
	        fillBuffer[--i] = color;
	     }
      }
   }

   /**
    * fillBufferWith must have run first, since pixels come from fillBuffer; drawn with alpha
    * processing, so a translucent color tints what lies beneath.
    */
   public static void fillTintedRect(Graphics g, int x, int y, int width, int height) {
      int clipX1 = g.getClipX();
      int clipY1 = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // The rectangle is intersected with the current clip; an empty intersection draws nothing
      // and leaves the clip untouched.
      int intersectX = x > clipX1?x:clipX1;
      int intersectY = y > clipY1?y:clipY1;
      int intersectW = (x + width < clipX1 + clipW?x + width:clipX1 + clipW) - intersectX;
      int intersectH = (y + height < clipY1 + clipH?y + height:clipY1 + clipH) - intersectY;
      if(intersectW > 0 && intersectH > 0) {
         setClip(g, intersectX, intersectY, intersectW, intersectH);
         // Below 256 pixels the whole area fits in the buffer in one call, for example 10x20 =
         // 200, read with a scanlength equal to the width.
         if(intersectW * intersectH < 256) {
            drawPixels(g, fillBuffer, 0, intersectW, intersectX, intersectY,
							intersectW, intersectH, true, true, 0, -1, true);
         } else {
            // Larger areas are covered in 16x16 tiles drawn from the 256-entry buffer.
            int right = intersectW + intersectX;
            int bottom = intersectH + intersectY;

            // Edge tiles may extend past the area; the clip set just above trims them.
            for(int tileX = intersectX; tileX < right; tileX += 16) {
               for(int tileY = intersectY; tileY < bottom; tileY += 16) {
                  drawPixels(g, fillBuffer, 0, 16, tileX,
							tileY, 16, 16,
							true, true, 0, -1, true);
               }
            }
         }

         // Restores the caller's clip, which was replaced by the intersection.
         setClip(g, clipX1, clipY1, clipW, clipH);
      }
   }

    static void drawBorder(Graphics g, int x, int y, int width, int height, int color) {
        // Alpha is taken from the top byte and the RGB kept separately, so 0x80FF0000 gives alpha
        // 128 and color 0xFF0000, passed to all four edges as both end values.
        int alpha = color >>> 24;
        color &= 16777215;
        drawGradientLine(g, x + 1, y, x + width, y, color, alpha, alpha);
        drawGradientLine(g, x, y, x, y + height, color, alpha, alpha);
        drawGradientLine(g, x + width, y + height, x + width, y, color, alpha, alpha);
        drawGradientLine(g, x + width - 1, y + height, x, y + height, color, alpha, alpha);
    }

   private static final void blendAdd(int[] src, int srcOff, int srcSkip, 
		    int numCols, int[] dst, int dstStart, int dstOff, 
		    int numRows, int numColsPerRow, int srcSkipBetweenRows, int color) {
		   int dstIdx = 0;
		   // The low byte of color becomes the alpha of every output pixel.
		   color = (color & 255) << 24;
		  
		   // Rows advance by dstOff until y equals numRows. Each row writes numColsPerRow + 1
		   // pixels to dst in sequence, stepping the source by srcSkipBetweenRows per pixel and by
		   // numCols per row.
		   for(int y = dstStart; y != numRows;  y += dstOff) {
		      int srcIdx = srcOff + srcSkip;
		  
		      for(int x = numColsPerRow; x >= 0; --x) {
		         int sr = src[srcIdx] & 16711680;
		         int sg = src[srcIdx] & '\uff00';
		         int sb = src[srcIdx] & 255;
		         int dr = dst[dstIdx] & 16711680;
		         int dg = dst[dstIdx] & '\uff00';
		         int db = dst[dstIdx] & 255;
		         // Channels are added in place and clamped at full: red 0xC00000 plus 0x800000
		         // gives 0x1400000, which is capped to 0xFF0000.
		         if((sr = sr + dr) > 16711680) {
		            sr = 16711680;
		         }
		  
		         if((sg = sg + dg) > '\uff00') {
		            sg = '\uff00';
		         }
		  
		         if((sb = sb + db) > 255) {
		            sb = 255;
		         }
		  
		         dst[dstIdx] = color | sr | sg | sb;
		         srcIdx += srcSkipBetweenRows;
		         ++dstIdx;
		      }
		  
		      srcSkip += numCols;
		   }
		  
		}

   private static final void blendMultiply(int[] src, int srcOff, int srcSkip, int numCols, int[] dst, int dstStart, int dstOff, int numRows, int numColsPerRow, int srcSkipBetweenRows, int color) {
      int dstIdx = 0;
      color = (color & 255) << 24;

      for(int y = dstStart; y != numRows; y += dstOff) {
         int srcIdx = srcOff + srcSkip;

         for(int x = numColsPerRow; x >= 0; --x) {
            int sr = src[srcIdx] >> 16 & 255;
            int sg = src[srcIdx] >> 8 & 255;
            int sb = src[srcIdx] & 255;
            int dr = dst[dstIdx] >> 16 & 255;
            int dg = dst[dstIdx] >> 8 & 255;
            int db = dst[dstIdx] & 255;
            // Each channel becomes d + s*d/64, clamped at 255: s = 0 leaves d unchanged, s = 64
            // with d = 100 gives 200, and s = 128 with d = 100 gives 300, which is capped to 255.
            if((sr = (sr * dr >> 6) + dr) > 255) {
               sr = 255;
            }

            if((sg = (sg * dg >> 6) + dg) > 255) {
               sg = 255;
            }

            if((sb = (sb * db >> 6) + db) > 255) {
               sb = 255;
            }

            dst[dstIdx] = color | sr << 16 | sg << 8 | sb;
            srcIdx += srcSkipBetweenRows;
            ++dstIdx;
         }

         srcSkip += numCols;
      }
   }

    /*
     * Composites pixels in software and draws gradients for a MIDP Canvas. blitTransformed clips a
     * rectangle against the Graphics clip and can read the background into an ARGB buffer, which it
     * spreads to full stride. It then runs one or more blend passes that read a source image through a
     * flip or axis-swap mapping and overwrite that buffer in place, and it leaves the buffer size and
     * an alpha flag in static fields for the caller. fillGradientRect interpolates between two RGB
     * colours in 16.16 fixed point, one line per step. drawGradientLine draws an anti-aliased line
     * whose alpha fades along its length, writing two weighted pixels per step through a shared line
     * buffer.
     */

    public static int primaryState;
    public static int secondaryState;
    private static int[] intTable;
    /**
     * Written only by blitTransformed at the end of a successful blend: the size of the dst layout
     * it produced, and whether the alpha it stamped into every pixel was below 255.
     */
    static boolean hasAlpha;
    static int lastWidth;
    static int lastHeight;

    /**
     * src is a row-major width by height image and dst must hold at least destWidth*destHeight
     * ints. dst is filled in destination order and returned. When nothing is visible, src is
     * returned instead and the static fields are left unchanged.
     */
    static final int[] blitTransformed(Graphics graphics, int[] src, int[] dst, int x, int y, int width,
            int height, int transform, int blendFlags, int alpha, int renderMode, boolean readBackground) {
        int offsetX = 0;
        int offsetY = 0;
        int destWidth = width;
        int destHeight = height;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // bit 4 of the transform swaps the axes
        if ((transform & 4) != 0) {
            destWidth = height;
            destHeight = width;
        }

        // Right and bottom edges are clipped first, then left and top. offsetX and offsetY record
        // where the visible area starts inside the full destination, and x and y move to the clip
        // corner. Example: x -3, clipX 0, destWidth 10 and a wide clip give offsetX 3,
        // visibleWidth 7 and x 0.
        int visibleWidth = destWidth;
        int visibleHeight = destHeight;
        if (y + visibleHeight > clipHeight + clipY) {
            visibleHeight = clipHeight + clipY - y;
        }

        if (x + visibleWidth > clipWidth + clipX) {
            visibleWidth = clipWidth + clipX - x;
        }

        if (x < clipX) {
            offsetX = clipX - x;
            visibleWidth -= offsetX;
            x += offsetX;
        }

        if (y < clipY) {
            offsetY = clipY - y;
            visibleHeight -= offsetY;
            y += offsetY;
        }

        if (destWidth <= 0 || visibleWidth <= 0) {
            return src;
        }

        if (destHeight <= 0 || visibleHeight <= 0) {
            return src;
        }

        // The visible area is packed at the start of dst with stride visibleWidth, as the
        // arguments give, which is why the next loop must re-space it.
        if (readBackground) {
            drawBufferRegion(dst, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
        }

        // spread the clipped rows out to the full destination stride
        if (visibleWidth != destWidth || visibleHeight != destHeight) {
            // Rows move from last to first because each target index is at least its source index
            // (destWidth >= visibleWidth), so a forward pass would overwrite rows not yet moved.
            // Pixels outside the visible area keep whatever dst held before.
            for (int row = visibleHeight - 1; row >= 0; row--) {
                System.arraycopy(dst, row * visibleWidth, dst, offsetX + (row + offsetY) * destWidth, visibleWidth);
            }
        }

        if ((transform & 4) != 0) {
            int startRow = 0;
            int endRow = destHeight;
            int rowStep = 1;
            if ((transform & 1) != 0) {
                startRow = destHeight - 1;
                endRow = -1;
                rowStep = -1;
            }

            // In the swapped case the source stride is width, which equals destHeight, so a
            // columnStep of -destHeight moves up one source row. With no bit 2, destination column
            // k reads source row destWidth-1-k at source column r, a quarter turn. Bit 2 starts at
            // source row 0 and steps down instead, and bit 1 reverses which source column each
            // destination row reads.
            int lastColumn = destWidth - 1;
            int columnStep = -destHeight;
            int columnBase = (destWidth - 1) * destHeight;
            if ((transform & 2) != 0) {
                columnStep = destHeight;
                columnBase = 0;
            }

            int rowStride = rowStep;
            int rowOffset = startRow;
            // Each flag is tested on its own, so several set bits run their passes one after
            // another in the order add, multiply, overlay, dodge. Each pass reads the previous
            // pass's result from dst.
            if ((blendFlags & 0x20) != 0) {
                blendAdd(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }

            if ((blendFlags & 0x40) != 0) {
                blendMultiply(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }

            if ((blendFlags & 0x80) != 0) {
                blendScreenAlpha(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha, renderMode);
            }

            if ((blendFlags & 0x100) != 0) {
                blendColorDodge(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }
        } else {
            // Without the swap, bit 2 flips vertically, so destination row i reads source row
            // destHeight-1-i. Bit 1 flips horizontally by reading each source row from its last
            // pixel backwards.
            int startRow = 0;
            int endRow = destHeight;
            int rowStep = 1;
            if ((transform & 2) != 0) {
                startRow = destHeight - 1;
                endRow = -1;
                rowStep = -1;
            }

            int lastColumn = destWidth - 1;
            int columnStep = 1;
            int columnBase = 0;
            if ((transform & 1) != 0) {
                columnStep = -1;
                columnBase = destWidth - 1;
            }

            // Row offsets are scaled by width, the source stride. Example: width 8, height 4 and
            // bit 2 start at source index 24 and move back 8 per row.
            int rowStride = rowStep * width;
            int rowOffset = startRow * width;
            if ((blendFlags & 0x20) != 0) {
                blendAdd(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }

            if ((blendFlags & 0x40) != 0) {
                blendMultiply(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }

            if ((blendFlags & 0x80) != 0) {
                blendScreenAlpha(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha, renderMode);
            }

            if ((blendFlags & 0x100) != 0) {
                blendColorDodge(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }
        }

        lastWidth = destWidth;
        lastHeight = destHeight;
        hasAlpha = alpha < 255;
        return dst;
    }

    /**
     * Per channel, a value below 128 multiplies (a*b>>7, that is 2ab/256) and any other value
     * screens (255-((255-a)*(255-b)>>7)). Mode 0 tests the source channel and any other mode tests
     * the destination channel. Results stay within 0..255 without clamping, since the largest
     * multiply is 127*255>>7 = 253. Every output pixel gets alpha as its top byte, discarding the
     * old alpha.
     */
    private static final void blendScreenAlpha(int[] src, int rowOffset, int columnBase, int rowStride, int[] dst,
            int startRow, int rowStep, int endRow, int lastColumn, int columnStep, int alpha, int mode) {
        int dstIndex = 0;
        if (mode == 0) {
            // the source pixel decides between multiply and screen
            for (int row = startRow; row != endRow; row += rowStep) {
                int srcIndex = rowOffset + columnBase;
                for (int column = lastColumn; column >= 0; column--) {
                    int dstPixel = dst[dstIndex];
                    int srcPixel = src[srcIndex];
                    int dstRed = dstPixel >> 16 & 0xff;
                    int dstGreen = dstPixel >> 8 & 0xff;
                    int dstBlue = dstPixel & 0xff;
                    int srcRed = srcPixel >> 16 & 0xff;
                    int srcGreen = srcPixel >> 8 & 0xff;
                    int srcBlue = srcPixel & 0xff;
                    int red;
                    // Example: srcRed 64 with dstRed 200 gives 64*200>>7 = 100. srcRed 200 with
                    // dstRed 100 gives 255-(55*155>>7) = 255-66 = 189.
                    if (srcRed < 128) {
                        red = srcRed * dstRed >> 7;
                    } else {
                        red = 255 - ((255 - srcRed) * (255 - dstRed) >> 7);
                    }

                    int green;
                    if (srcGreen < 128) {
                        green = srcGreen * dstGreen >> 7;
                    } else {
                        green = 255 - ((255 - srcGreen) * (255 - dstGreen) >> 7);
                    }

                    int blue;
                    if (srcBlue < 128) {
                        blue = srcBlue * dstBlue >> 7;
                    } else {
                        blue = 255 - ((255 - srcBlue) * (255 - dstBlue) >> 7);
                    }

                    dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += columnStep;
                    dstIndex++;
                }

                // dst is walked strictly in sequence, while srcIndex restarts at rowOffset plus
                // columnBase, so each destination row begins a fresh source row or column as
                // blitTransformed mapped it.
                rowOffset += rowStride;
            }
            return;
        }

        // the destination pixel decides between multiply and screen
        for (int row = startRow; row != endRow; row += rowStep) {
            int srcIndex = rowOffset + columnBase;
            for (int column = lastColumn; column >= 0; column--) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];
                int srcRed = srcPixel >> 16 & 0xff;
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int dstRed = dstPixel >> 16 & 0xff;
                int dstGreen = dstPixel >> 8 & 0xff;
                int dstBlue = dstPixel & 0xff;
                int red;
                if (dstRed < 128) {
                    red = dstRed * srcRed >> 7;
                } else {
                    red = 255 - ((255 - dstRed) * (255 - srcRed) >> 7);
                }

                int green;
                if (dstGreen < 128) {
                    green = dstGreen * srcGreen >> 7;
                } else {
                    green = 255 - ((255 - dstGreen) * (255 - srcGreen) >> 7);
                }

                int blue;
                if (dstBlue < 128) {
                    blue = dstBlue * srcBlue >> 7;
                } else {
                    blue = 255 - ((255 - dstBlue) * (255 - srcBlue) >> 7);
                }

                dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += columnStep;
                dstIndex++;
            }

            rowOffset += rowStride;
        }
    }

    /**
     * Colour dodge: each channel becomes dst*256/(255-src), capped at 255, and the alpha argument
     * replaces the top byte. A source channel of 255 maps straight to 255, which also keeps the
     * divisor from being zero.
     */
    private static final void blendColorDodge(int[] src, int rowOffset, int columnBase, int rowStride, int[] dst,
            int startRow, int rowStep, int endRow, int lastColumn, int columnStep, int alpha) {
        int dstIndex = 0;
        for (int row = startRow; row != endRow; row += rowStep) {
            int srcIndex = rowOffset + columnBase;
            for (int column = lastColumn; column >= 0; column--) {
                int dstPixel = dst[dstIndex];
                int srcPixel = src[srcIndex];
                int dstRed = dstPixel >> 16 & 0xff;
                int dstGreen = dstPixel >> 8 & 0xff;
                int dstBlue = dstPixel & 0xff;
                int srcRed = srcPixel >> 16 & 0xff;
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int red;
                // Example: dstRed 100 with srcRed 55 gives 25600/200 = 128. With srcRed 155 it
                // gives 25600/100 = 256, which is capped to 255.
                if (srcRed == 255) {
                    red = 255;
                } else if ((red = (dstRed << 8) / (255 - srcRed)) > 255) {
                    red = 255;
                }

                int green;
                if (srcGreen == 255) {
                    green = 255;
                } else if ((green = (dstGreen << 8) / (255 - srcGreen)) > 255) {
                    green = 255;
                }

                int blue;
                if (srcBlue == 255) {
                    blue = 255;
                } else if ((blue = (dstBlue << 8) / (255 - srcBlue)) > 255) {
                    blue = 255;
                }

                dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += columnStep;
                dstIndex++;
            }

            rowOffset += rowStride;
        }
    }

    /**
     * direction picks the edge that gets startColor: 4 draws columns right to left, 8 columns left
     * to right, 16 rows from the bottom up and 32 rows from the top down. Any other value draws
     * nothing. Only the RGB bytes of both colours are used.
     */
    public static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor,
            int endColor, int direction) {
        int startRed = startColor >> 16 & 0xff;
        int startGreen = startColor >> 8 & 0xff;
        int startBlue = startColor & 0xff;
        int endRed = endColor >> 16 & 0xff;
        int endGreen = endColor >> 8 & 0xff;
        int endBlue = endColor & 0xff;
        int redDiff = endRed - startRed;
        int greenDiff = endGreen - startGreen;
        int blueDiff = endBlue - startBlue;
        int right = x + width - 1;
        int bottom = y + height - 1;
        // colour channels in 16.16 fixed point
        int currentRed = startRed << 16;
        int currentGreen = startGreen << 16;
        int currentBlue = startBlue << 16;
        if (direction == 4) {
            // The step divides by width-1 so that the last of the width columns lands on endColor.
            // Example: red 0 to 255 over width 6 gives span 5, a redStep of 51<<16, and columns 0,
            // 51, 102, 153, 204, 255.
            int span = Math.max(1, right - x);
            int redStep = (redDiff << 16) / span;
            int greenStep = (greenDiff << 16) / span;
            int blueStep = (blueDiff << 16) / span;
            for (int column = right; column >= x; column--) {
                int blue = currentBlue >> 16;
                int green = currentGreen >> 16;
                int red = currentRed >> 16;
                graphics.setColor(red << 16 | green << 8 | blue);
                drawLine(graphics, column, y, column, bottom);
                currentRed += redStep;
                currentGreen += greenStep;
                currentBlue += blueStep;
            }
            return;
        }

        if (direction == 8) {
            int span = Math.max(1, right - x);
            int redStep = (redDiff << 16) / span;
            int greenStep = (greenDiff << 16) / span;
            int blueStep = (blueDiff << 16) / span;
            for (int column = x; column <= right; column++) {
                int blue = currentBlue >> 16;
                int green = currentGreen >> 16;
                int red = currentRed >> 16;
                graphics.setColor(red << 16 | green << 8 | blue);
                drawLine(graphics, column, y, column, bottom);
                currentRed += redStep;
                currentGreen += greenStep;
                currentBlue += blueStep;
            }
            return;
        }

        if (direction == 16) {
            // The same scheme runs vertically with span height-1. Direction 16 begins at the
            // bottom row and direction 32 at the top row.
            int span = Math.max(1, bottom - y);
            int redStep = (redDiff << 16) / span;
            int greenStep = (greenDiff << 16) / span;
            int blueStep = (blueDiff << 16) / span;
            for (int row = bottom; row >= y; row--) {
                int blue = currentBlue >> 16;
                int green = currentGreen >> 16;
                int red = currentRed >> 16;
                graphics.setColor(red << 16 | green << 8 | blue);
                drawLine(graphics, x, row, right, row);
                currentRed += redStep;
                currentGreen += greenStep;
                currentBlue += blueStep;
            }
            return;
        }

        if (direction == 32) {
            int span = Math.max(1, bottom - y);
            int redStep = (redDiff << 16) / span;
            int greenStep = (greenDiff << 16) / span;
            int blueStep = (blueDiff << 16) / span;
            for (int row = y; row <= bottom; row++) {
                int blue = currentBlue >> 16;
                int green = currentGreen >> 16;
                int red = currentRed >> 16;
                graphics.setColor(red << 16 | green << 8 | blue);
                drawLine(graphics, x, row, right, row);
                currentRed += redStep;
                currentGreen += greenStep;
                currentBlue += blueStep;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    // Touch input is ignored.
    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Steps along the major axis and splits each step's coverage between two neighbouring pixels
     * on the minor axis. Alpha moves linearly from startAlpha to endAlpha, which are taken as
     * 0..255. color is ORed under the computed alpha, so any bits it has above 0xffffff merge into
     * that alpha.
     */
    private static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int color,
            int startAlpha, int endAlpha) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
            // mostly horizontal: one column at a time, two vertically blended pixels each
            if (x2 < x1) {
                // Endpoints and their alphas swap together, so the loop always runs with
                // increasing x while each end keeps its own alpha.
                int temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
                temp = startAlpha;
                startAlpha = endAlpha;
                endAlpha = temp;
            }

            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if (spanX != 0) {
                // slope is dy/dx in 16.16 fixed point. Example: from (0,0) to (4,1) it is 0x4000,
                // a quarter pixel per column.
                slope = (spanY << 16) / spanX;
            }

            int startX = x1;
            int yFixed = (y1 << 16) + slope;
            int endX = x2;
            int alphaStep = 0;
            if (spanX != 0) {
                alphaStep = (endAlpha - startAlpha << 16) / spanX;
            }

            int[] pixels = TileLayer.getPixelBuffer(null);
            int alphaFixed = startAlpha << 16;
            boolean started = false;
            // The column range is clamped to the clip, with lastX exclusive. The y position and
            // alpha then advance by the skipped columns, so the visible part lies on the same line
            // as if drawing had started at x1.
            int firstX = startX > graphics.getClipX() ? startX : graphics.getClipX();
            int lastX = endX < graphics.getClipX() + graphics.getClipWidth() ? endX
                    : graphics.getClipX() + graphics.getClipWidth();
            int skipped = firstX - startX;
            yFixed += slope * skipped;
            alphaFixed += alphaStep * skipped;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();
            for (int column = firstX; column < lastX; column++) {
                int row = yFixed >> 16;
                // A straight line crosses the clip's row band only once. After the first drawn
                // pixel, the first column outside the band means no later column can be visible,
                // so the method returns.
                if (row >= clipTop && row < clipBottom) {
                    started = true;
                    int fraction = yFixed & 0xffff;
                    int inverse = 65535 - fraction;
                    // The 16-bit fraction is cut to an 8-bit weight and multiplied by the 16.16
                    // alpha, and only the top byte is kept, giving weight*alpha/256. Example:
                    // alpha 255 with fraction 0x4000 gives weights 191 and 64, and alphas 190 and
                    // 63. The product can pass Integer.MAX_VALUE and turn negative, but it fits in
                    // 32 bits, so the kept byte is still right.
                    pixels[0] = (inverse >> 8) * alphaFixed & ~0xffffff | color;
                    pixels[1] = (fraction >> 8) * alphaFixed & ~0xffffff | color;
                    // The block arguments 1 and 2 (2 and 1 in the other branch) lay the pair out
                    // along the minor axis. pixels[0] carries the inverse weight for row, and
                    // pixels[1] carries the fraction.
                    drawPixels(graphics, pixels, 0, 1, column, row, 1, 2, true, true, 0, -1, true);
                    yFixed += slope;
                    alphaFixed += alphaStep;
                } else {
                    yFixed += slope;
                    alphaFixed += alphaStep;
                    if (started) {
                        return;
                    }
                }
            }
            return;
        }

        // mostly vertical: one row at a time, two horizontally blended pixels each
        if (y2 < y1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
            temp = y1;
            y1 = y2;
            y2 = temp;
            temp = startAlpha;
            startAlpha = endAlpha;
            endAlpha = temp;
        }

        int spanX = x2 - x1;
        int spanY = y2 - y1;
        int slope = 0;
        if (spanY != 0) {
            slope = (spanX << 16) / spanY;
        }

        int startY = y1;
        int xFixed = (x1 << 16) + slope;
        int endY = y2;
        int alphaStep = 0;
        if (spanY != 0) {
            alphaStep = (endAlpha - startAlpha << 16) / spanY;
        }

        int alphaFixed = startAlpha << 16;
        int[] pixels = TileLayer.lineBuffer;
        boolean started = false;
        int firstY = startY > graphics.getClipY() ? startY : graphics.getClipY();
        int lastY = endY < graphics.getClipY() + graphics.getClipHeight() ? endY
                : graphics.getClipY() + graphics.getClipHeight();
        int skipped = firstY - startY;
        xFixed += slope * skipped;
        alphaFixed += alphaStep * skipped;
        int clipRight = graphics.getClipX() + graphics.getClipWidth();
        int clipLeft = graphics.getClipX();
        // As in the horizontal branch, leaving the clip's column band after the first drawn pixel
        // ends the line early.
        for (int row = firstY; row < lastY; row++) {
            int column = xFixed >> 16;
            if (column >= clipLeft && column < clipRight) {
                started = true;
                int fraction = xFixed & 0xffff;
                int inverse = 65535 - fraction;
                pixels[0] = (inverse >> 8) * alphaFixed & ~0xffffff | color;
                pixels[1] = (fraction >> 8) * alphaFixed & ~0xffffff | color;
                drawPixels(graphics, pixels, 0, 2, column, row, 2, 1, true, true, 0, -1, true);
                xFixed += slope;
                alphaFixed += alphaStep;
            } else {
                xFixed += slope;
                alphaFixed += alphaStep;
                if (started) {
                    return;
                }
            }
        }
    }

    /*
     * Applies pixel effects to a layer, chosen by the bits of a shared bitmask. initEffects allocates
     * per-id parameter arrays and an offscreen image, and it must run before any method that reads
     * effectParams. enableEffect and disableEffect toggle the bits. renderEffects then checks the bits
     * in a fixed priority. Scaling (bit 13) draws the layer itself in blocks of rows. The alpha (12),
     * gray blend (9) and band fade (10) effects instead return a processed pixel array. hasAlpha,
     * lastWidth and lastHeight are rewritten on every renderEffects call, so a caller can read them
     * after it returns. releaseResources nulls the buffers again.
     */

    /**
     * Game display canvas with per-layer pixel effects.
     */

    public static int state;

    private static int offsetX3;

    private static int offsetY3;

    /**
     * Turns pixels gray by copying the red channel into green and blue.
     * With a negative alpha value the original alpha is kept and the blend factor
     * moves green and blue back toward their original values (255 or more returns the source).
     * Otherwise the alpha value is applied: multiplied with the pixel alpha, set on
     * non-magenta pixels only, or set on all pixels.
     */
    private static final int[] blendPixels(int[] source, int[] target, int pixelCount, int blendFactor, int alphaValue, boolean unpremult, boolean rotated) {
        // Pixels are processed from index pixelCount-1 down to 0. A count of 0 leaves target
        // unwritten.
        int i = pixelCount;
        // A negative alphaValue keeps each pixel's alpha and red. blendFactor then picks pure gray
        // (≤0), a partial blend (1-254) or the untouched source (≥255).
        if (alphaValue < 0) {
            if (blendFactor <= 0) {
                while (i != 0) {
                    i--;
                    int c;
                    // Gray is the red channel alone, not an average of channels. For example,
                    // 0xFF336699 gives gray 0x33 and becomes 0xFF333333.
                    int gray = (c = source[i]) >> 16 & 0xFF & 0xFF;
                    target[i] = c & 0xFFFF0000 | (gray << 8 | gray);
                }
            } else if (blendFactor < 255) {
                while (i != 0) {
                    i--;
                    int c;
                    int gray = (c = source[i]) >> 16 & 0xFF & 0xFF;
                    int result = 0;
                    target[i] = c & 0xFFFF0000;
                    // Moves green from gray toward its original by blendFactor/256. With red 200,
                    // green 100 and factor 128: (100-200)*128 = -12800, then >>8 = -50, giving
                    // 150. The arithmetic shift rounds negative differences down, and &0xFF keeps
                    // the result in one byte.
                    result = gray + (((c >> 8 & 0xFF & 0xFF) - gray) * blendFactor >> 8) & 0xFF;
                    target[i] |= result << 8;
                    result = gray + (((c & 0xFF) - gray) * blendFactor >> 8) & 0xFF;
                    target[i] |= result;
                }
            } else {
                // At full strength the source array itself is returned. target is left unwritten,
                // so the caller receives the source reference.
                target = source;
            }
        } else {
            // Every branch below writes new alpha values, so the result is flagged as carrying
            // alpha.
            hasAlpha = true;
            // Multiply mode scales each pixel's own alpha by alphaValue/256 and writes red into
            // all three colour channels. Note that 255*255>>8 = 254, so even alphaValue 255 lowers
            // full alpha by one.
            if (rotated) {
                while (i != 0) {
                    i--;
                    int c;
                    int gray = (c = source[i]) >> 16 & 0xFF & 0xFF;
                    int alpha2 = 0;
                    alpha2 = (c = source[i] >>> 24) * alphaValue >> 8 & 255;
                    target[i] = alpha2 << 24 | gray << 16 | gray << 8 | gray;
                }
            } else if (unpremult) {
                // alphaValue is placed in the top byte unclamped, unlike setAlphaChannel.
                int col = alphaValue << 24;
                while (i != 0) {
                    i--;
                    int c;
                    // A pixel whose red and blue bytes are both 0xFF is treated as the
                    // transparency key and becomes 0, whatever its green byte holds.
                    if (((c = source[i]) & 0xFF00FF) != 0xFF00FF) {
                        int gray = c >> 16 & 0xFF & 0xFF;
                        target[i] = col | gray << 16 | gray << 8 | gray;
                    } else {
                        target[i] = 0;
                    }
                }
            } else {
                // Every pixel gets alphaValue, regardless of its original alpha.
                int col = alphaValue << 24;
                while (i != 0) {
                    i--;
                    int c;
                    int gray = (c = source[i]) >> 16 & 0xFF & 0xFF;
                    target[i] = col | gray << 16 | gray << 8 | gray;
                }
            }
        }
        return target;
    }

    /**
     * Sets the alpha channel of every pixel to the given value, preserving RGB.
     * Three modes: rotated — multiply existing alpha (zero stays zero);
     * unpremult — set alpha on non-transparent pixels only;
     * default — force set alpha on all pixels.
     *
     * @param source      ARGB pixel data
     * @param target      destination buffer
     * @param pixelCount  number of pixels
     * @param alphaValue  alpha value, clamped to 0-255
     * @param unpremult   true: set alpha only on non-transparent pixels
     * @param rotated     true: multiply existing alpha (zero stays zero)
     * @return target array
     */
    private static final int[] setAlphaChannel(int[] source, int[] target, int pixelCount, int alphaValue, boolean unpremult, boolean rotated) {
        // Clamps alphaValue to 0-255. For example, 300 becomes 255 and -5 becomes 0.
        int alpha = (alphaValue < 0 ? 0 : alphaValue > 255 ? 255 : alphaValue) & 0xFF;
        if (rotated) {
            while (pixelCount > 0) {
                pixelCount--;
                int srcAlpha;
                // A fully transparent pixel becomes 0, which clears its RGB too. Otherwise alpha
                // is scaled: source alpha 200 with alpha 128 gives 200*128>>8 = 100.
                if ((srcAlpha = source[pixelCount] >>> 24) != 0) {
                    int alpha2;
                    alpha2 = (alpha2 = srcAlpha * alpha >> 8) & 255;
                    target[pixelCount] = alpha2 << 24 | (source[pixelCount] & 0xFFFFFF);
                } else {
                    target[pixelCount] = 0;
                }
            }
        } else if (unpremult) {
            int col = alpha << 24;
            while (pixelCount > 0) {
                pixelCount--;
                // The mask is 0xFF000000. Any pixel with nonzero alpha gets the clamped value, and
                // this mode tests alpha rather than a colour key.
                if ((source[pixelCount] & -16777216) != 0) {
                    target[pixelCount] = col | (source[pixelCount] & 0xFFFFFF);
                } else {
                    target[pixelCount] = 0;
                }
            }
        } else {
            int col = alpha << 24;
            while (pixelCount > 0) {
                pixelCount--;
                // Every pixel gets the same alpha, even pixels that were fully transparent.
                target[pixelCount] = col | (source[pixelCount] & 0xFFFFFF);
            }
        }
        // Set after all three modes, so it is always true on return.
        hasAlpha = true;
        return target;
    }

    /**
     * Draws the source pixels, then builds a vertical band of a single colour over
     * the opaque pixels, most opaque at the band's centre and fading toward its edges.
     *
     * <p>Parameter slot layout:</p>
     * <ul>
     *   <li>slot[1] = band start column</li>
     *   <li>slot[2] = band width in pixels</li>
     *   <li>slot[3] = band RGB color (without alpha)</li>
     *   <li>slot[4] = non-zero: slot[1] is the band centre in screen coordinates (layerX is subtracted)</li>
     *   <li>slot[5] = fade shift (alpha range = (1 << shift) - 1)</li>
     * </ul>
     */
    private static final int[] applyEdgeFade(Graphics graphics, int[] source, int[] target, int layerX, int layerY, int width, int height, boolean unpremult) {
        // Band columns are those strictly greater than threshold and strictly less than threshold
        // + fadeWidth.
        int threshold = effectParams[10][1];
        int fadeWidth = effectParams[10][2];
        int color = effectParams[10][3] & 0xFFFFFF;
        int fadeShift = effectParams[10][5];
        // With the default shift of 8, alphaMax is 255.
        int alphaMax = (1 << fadeShift) - 1;
        int pixelIdx = 0;
        // Converts a screen-space centre into a layer-local left edge. For example, slot 1 = 100,
        // layerX = 30 and width 40 give 70 - 20 = 50. The band then covers columns 51 to 89,
        // centred on 70.
        if (effectParams[10][4] != 0) {
            int tmp;
            threshold = (tmp = threshold - layerX) - (fadeWidth >> 1);
        }
        // The layer's own pixels are drawn before the band is built, so the returned array holds
        // only the band colour with its alpha.
        drawPixelBlock(graphics, source, 0, width, layerX, layerY, width, height, true);
        // renderEffects passes its resolved multiply flag as this parameter. When false, band
        // alpha is used as is; when true, it is multiplied by the source pixel's alpha.
        if (!unpremult) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int alpha = 0;
                    // fadeWidth below 2 makes this range empty, so the division by fadeWidth >> 1
                    // never meets zero.
                    if (x > threshold && x < threshold + fadeWidth && (source[pixelIdx] & 0xFF000000) != 0) {
                        // Alpha falls linearly with distance from the band centre. With threshold
                        // 0, width 40 and shift 8 the centre is 20. At x = 20, (0-1)/20 truncates
                        // to 0, giving 255. At x = 30, 2559/20 = 127, giving 128. At x = 39,
                        // 4863/20 = 243, giving 12.
                        alpha = alphaMax - (((x - (threshold + (fadeWidth >> 1)) < 0 ? -(x - (threshold + (fadeWidth >> 1))) : x - (threshold + (fadeWidth >> 1))) << fadeShift) - 1) / (fadeWidth >> 1);
                    }
                    // Pixels outside the band, or transparent in the source, get alpha 0 but still
                    // carry the band colour.
                    target[pixelIdx] = (alpha & 255) << 24 | color;
                    pixelIdx++;
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int alpha = 0;
                    if (x > threshold && x < threshold + fadeWidth && (source[pixelIdx] & 0xFF000000) != 0) {
                        // Same fade without the -1. At x = 30 with the numbers above, 2560/20 =
                        // 128, giving 127.
                        alpha = alphaMax - ((x - (threshold + (fadeWidth >> 1)) < 0 ? -(x - (threshold + (fadeWidth >> 1))) : x - (threshold + (fadeWidth >> 1))) << fadeShift) / (fadeWidth >> 1);
                    }
                    int alpha2 = 0;
                    // Band alpha is scaled by the source alpha. A source alpha of 255 with band
                    // alpha 255 gives 254.
                    alpha2 = (alpha2 = source[pixelIdx] >>> 24) * alpha >> 8 & 255;
                    target[pixelIdx] = alpha2 << 24 | color;
                    pixelIdx++;
                }
            }
        }
        hasAlpha = true;
        return target;
    }

    /**
     * Copies the red channel value (bits 16-23) to green and blue channels,
     * producing a grayscale color. Alpha and red are preserved unchanged.
     *
     * @param color source pixel in ARGB format
     * @return pixel with R preserved, G=R, B=R
     */
    static final int copyRedToGreenBlue(int color) {
        // For example, 0x80FF1020 becomes 0x80FFFFFF. This is the same per-pixel step as the
        // pure-gray path of blendPixels.
        int gray = color >> 16 & 0xFF & 0xFF;
        return color & 0xFFFF0000 | (gray << 8 | gray);
    }

    /**
     * Forwards to readImagePixels with the offscreen buffer image as target, starting at pixel
     * index 0.
     */
    private static final void drawBufferRegion(int[] pixels, int offset, int x, int y, int w, int h, int drawMode) {
        readImagePixels(buffer, pixels, 0, x, y, w, h, drawMode);
    }

    /**
     * Forwards to drawPixels from index 0, using scanLength as the row stride and fixed
     * values for the remaining arguments.
     */
    private static final void drawPixelBlock(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int w, int h, boolean useAlpha) {
        drawPixels(graphics, pixels, 0, scanLength, x, y, w, h, useAlpha, true, 0, -1, true);
    }

    /**
     * Initialize the effect buffer, allocate slot parameter arrays, and set the
     * defaults of effects 0, 9, 10, 12 and 13.
     */
    private static void initEffects() {
        // Clears all effect bits and counters, so effects enabled before initialisation are lost.
        effectFlags = 0;
        elapsed = 0;
        offsetX3 = 0;
        offsetY3 = 0;
        // The offscreen buffer size is taken from the screen size at this moment.
        bufferWidth = screenWidth;
        bufferHeight = screenHeight;
        (effectParams = new int[16][])[0] = new int[5];
        // Each array is allocated before setupEffect writes into it. Only ids 0, 9, 10, 12 and 13
        // get arrays. The other entries stay null, and reading their parameters throws
        // NullPointerException.
        setupEffect(0);
        effectParams[9] = new int[3];
        setupEffect(9);
        effectParams[10] = new int[6];
        setupEffect(10);
        effectParams[12] = new int[2];
        setupEffect(12);
        effectParams[13] = new int[5];
        setupEffect(13);
        // The image is created after the parameter arrays, and its Graphics is kept for later
        // drawing.
        backBuffer = (buffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
        activeFlags = 0;
        initialized = true;
    }

    /**
     * Set default parameters for a single effect type.
     *
     * @param effect effect identifier (0-15)
     */
    private static void setupEffect(int effect) {
        // Ids 1 and 11, and any id without a case, leave their parameters untouched.
        switch (effect) {
            case 0:
                effectParams[0][4] = 250;
                break;
            case 9:
                // Effect 9 defaults: alphaValue -1 with factor 0 gives pure gray while keeping
                // alpha. Mode -1 defers to the caller's rotated flag.
                effectParams[9][1] = -1;
                effectParams[9][0] = -1;
                effectParams[9][2] = 0;
                break;
            case 10:
                // Effect 10 defaults: band at column 0, 40 wide, white, layer-relative, with shift
                // 8 (alphaMax 255). Mode -1 defers to the caller.
                effectParams[10][1] = 0;
                effectParams[10][2] = 40;
                effectParams[10][3] = 16777215;
                effectParams[10][4] = 0;
                effectParams[10][5] = 8;
                effectParams[10][0] = -1;
                break;
            case 12:
                // Effect 12 defaults to full alpha 255, with mode -1 deferring to the caller's
                // flag.
                effectParams[12][1] = 255;
                effectParams[12][0] = -1;
                break;
            case 13:
                // Effect 13 defaults to 100% on both axes. Alpha -1 selects the bottom-up path
                // that copies source alpha unchanged.
                effectParams[13][1] = 100;
                effectParams[13][2] = -1;
                effectParams[13][0] = -1;
                effectParams[13][3] = 100;
                effectParams[13][4] = 100;
                break;
            case 1:
            case 11:
                break;
        }
    }

    /**
     * Release effect buffer, slot parameters, and clear the initialized flag.
     */
    private static void releaseResources() {
        buffer = null;
        backBuffer = null;
        // Once effectParams is null, disableEffect(0), the strength methods and renderEffects with
        // parameter-reading bits throw NullPointerException until initEffects runs again.
        // enableEffect still works because it only touches the bitmasks.
        for (int i = 0; i < 16; i++) {
            effectParams[i] = null;
        }
        effectParams = null;
        initialized = false;
    }

    /**
     * Enable an effect by setting its bit in the effect flags bitmask.
     * Effects 0-4 are also recorded in the active flags.
     *
     * @param effect      effect identifier (0-15)
     * @param forceChange unused
     */
    static final void enableEffect(int effect, boolean forceChange) {
        // Java masks shift counts to five bits, so an id of 32 or more wraps. For example, id 33
        // sets bit 1.
        effectFlags |= 1 << effect;
        // 0x1F selects ids 0-4, which are also tracked in activeFlags.
        if ((1 << effect & 0x1F) != 0) {
            activeFlags |= 1 << effect;
        }
    }

    /**
     * Disable an effect by clearing its bit in the effect flags bitmask.
     * Effect 0 has special handling: instead of disabling immediately, it
     * sets its state to 2 when below 2; it is only cleared once the state is 3.
     * Effects 0-4 are also cleared from the active flags.
     *
     * @param effect      effect identifier (0-15)
     * @param forceChange unused
     */
    static final void disableEffect(int effect, boolean forceChange) {
        // For effect 0, slot 3 acts as a state. Values 0 or 1 are raised to 2 and a value of 2 is
        // kept, with the bit left set in both cases. The bit is cleared only when slot 3 already
        // equals 3.
        if (effect == 0 && effectParams[0][3] != 3) {
            if (effectParams[0][3] < 2) {
                effectParams[0][3] = 2;
            }
        } else {
            effectFlags &= ~(1 << effect);
            if ((1 << effect & 0x1F) != 0) {
                activeFlags &= ~(1 << effect);
            }
        }
    }

    /**
     * Reset effect slot 0 to its default values.
     */
    private static void resetLayerZero(int p1, int p2, int p3) {
        int[][] state = effectParams;
        // Slots 0-3 are rewritten. Slot 4, set to 250 by setupEffect, is left as is.
        effectParams[0][0] = 0;
        effectParams[0][1] = 102400;
        effectParams[0][2] = 0;
        effectParams[0][3] = 0;
    }

    /**
     * Returns the horizontal scale percentage of the scaling effect (slot 13).
     * If slot 1 is not 100, returns that; otherwise returns slot 3.
     *
     * @return horizontal scale in percent
     */
    static final int getStrengthLow() {
        int strength;
        // Slot 1 at 100 means the per-axis slots apply. For example, slot 1 = 100 and slot 3 = 50
        // return 50. Any other slot 1 value overrides both axes.
        if ((strength = effectParams[13][1]) != 100) {
            return strength;
        }
        return effectParams[13][3];
    }

    /**
     * Returns the vertical scale percentage of the scaling effect (slot 13).
     * If slot 1 is not 100, returns that; otherwise returns slot 4.
     *
     * @return vertical scale in percent
     */
    static final int getStrengthHigh() {
        int strength;
        if ((strength = effectParams[13][1]) != 100) {
            return strength;
        }
        return effectParams[13][4];
    }

    /**
     * Sets the scale percentage: stores it in slot 1 and mirrors it to slots 3 and 4.
     *
     * @param param scale in percent
     */
    static final void setStrength(int param) {
        // Writing all three slots keeps both getters consistent after a uniform change.
        effectParams[13][1] = param;
        effectParams[13][3] = param;
        effectParams[13][4] = param;
    }

    /**
     * Applies the enabled pixel effects to a layer. The scaling effect (13) draws the
     * layer itself; effects 12, 9 and 10 return the processed pixel buffer.
     *
     * @param graphics  target Graphics
     * @param pixels    source pixel data
     * @param layerX    draw X position
     * @param layerY    draw Y position
     * @param width     layer width
     * @param height    layer height
     * @param drawMode  transform bitmask (bit 0 = mirror, bit 2 = swap width and height)
     * @param unpremult true: transparent pixels stay transparent
     * @param rotated   default for multiplying the existing alpha
     * @return processed pixels, or null if nothing is left to draw
     */
    static final int[] renderEffects(Graphics graphics, int[] pixels, int layerX, int layerY, int width, int height, int drawMode, boolean unpremult, boolean rotated) {
        // hasAlpha starts from the caller's flag, and the effect paths may raise it.
        hasAlpha = unpremult;
        lastWidth = width;
        lastHeight = height;
        // 0x5600 covers bits 9, 10, 12 and 14, whose pixels are transformed up front. Scaling (bit
        // 13) does its own transform further down.
        if ((effectFlags & 0x5600) != 0) {
            // Bit 2 swaps the dimensions, so lastWidth and lastHeight report the transformed size.
            if ((drawMode & 4) != 0) {
                lastWidth = height;
                lastHeight = width;
                width = lastWidth;
                height = lastHeight;
            }
            pixels = TileLayer.transform(pixels, width, height, drawMode, null);
        }
        // rawPixels is the output array. In the scaling path its length also limits how many rows
        // are buffered before each draw.
        int[] rawPixels = TileLayer.prepareBuffer(pixels, width, height);

        // Scaling takes priority over every other effect and draws directly, so this branch always
        // returns null.
        if ((effectFlags & 0x2000) != 0) {
            int mode = effectParams[13][0];
            // Mode 1 forces fixed alpha, mode 2 forces multiplied alpha, and any other value
            // (default -1) uses the caller's rotated flag.
            boolean finalRotated = mode == 1 ? false : mode == 2 ? true : rotated;
            int strengthLow = getStrengthLow();
            int strengthHigh = getStrengthHigh();
            int alpha = effectParams[13][2];
            int outIdx = 0;
            int transformMode;
            // The mirror bit is excluded here because mirroring is done by sampling columns in
            // reverse instead of by transforming.
            if ((transformMode = drawMode & ~1) != 0) {
                if ((transformMode & 4) != 0) {
                    lastWidth = height;
                    lastHeight = width;
                    width = lastWidth;
                    height = lastHeight;
                }
                rawPixels = TileLayer.prepareBuffer(pixels = TileLayer.transform(pixels, width, height, transformMode, null), width, height);
            }
            // scaled size, rounded up
            int scaledW = width * strengthLow / 100 + (width * strengthLow % 100 != 0 ? 1 : 0);
            // For example, width 30 at 150% gives 4500/100 = 45 exactly. Width 33 at 50% gives
            // 1650/100 = 16 with remainder 50, so 17.
            int scaledH = height * strengthHigh / 100 + (height * strengthHigh % 100 != 0 ? 1 : 0);
            // A zero or negative scale draws nothing.
            if (scaledW > 0 && scaledH > 0) {
                // 8.8 fixed-point source steps per destination pixel
                int stepX = (width << 8) / scaledW;
                // For example, width 40 scaled to 80 gives step 128, which is half a source pixel
                // per destination pixel.
                int stepY = (height << 8) / scaledH;
                int maxWidth = TileLayer.layerWidth;
                int maxHeight = TileLayer.layerHeight;
                // The unclipped width is kept for computing mirrored sampling starts.
                int fullWidth = scaledW;
                int leftSkip = 0;
                int rightEnd = scaledW;
                int topSkip = 0;
                // Left clip: layerX -10 with scaledW 50 leaves 40 visible columns and skips the
                // first 10 destination columns.
                if (layerX < 0) {
                    if ((scaledW += layerX) <= 0) {
                        return null;
                    }
                    leftSkip = -layerX;
                    layerX = 0;
                }
                // Top clip: topSkip destination rows are skipped, and their source rows are
                // stepped over through the accumulator.
                if (layerY < 0) {
                    if ((scaledH += layerY) <= 0) {
                        return null;
                    }
                    topSkip = -layerY;
                    layerY = 0;
                }
                // Right clip: rightEnd is one past the last visible column, counted in the
                // unclipped row.
                if (layerX + scaledW > maxWidth) {
                    if ((scaledW = maxWidth - layerX) <= 0) {
                        return null;
                    }
                    rightEnd = leftSkip + scaledW;
                }
                int rows;
                // Trims height to the layer bottom, skipping the draw if nothing remains. rows is
                // how many clipped-width rows fit in rawPixels; if not even one fits, nothing is
                // drawn.
                if ((layerY + scaledH <= maxHeight || (scaledH = maxHeight - layerY) > 0) && (rows = rawPixels.length / scaledW) > 0) {
                    int rowsLeft = rows;
                    int drawY = layerY;
                    // With negative alpha, source pixels are copied unchanged, alpha included.
                    if (alpha < 0) {
                        // fill blocks of rows from the bottom up, right to left
                        int blockSize = rows * scaledW;
                        int xStart;
                        int xStep;
                        // Columns are written right to left. Unmirrored, the first sample is
                        // column rightEnd-1 and steps backward. Mirrored, that column maps to
                        // fullWidth - rightEnd and steps forward.
                        if ((drawMode & 1) != 0) {
                            xStart = (fullWidth - rightEnd) * stepX;
                            xStep = stepX;
                        } else {
                            xStart = (rightEnd - 1) * stepX;
                            xStep = -stepX;
                        }
                        int pending;
                        // The bottom block takes the remainder so that every later block is full.
                        // For example, scaledH 25 with rows 10 gives blocks of 5, 10 and 10. An
                        // exact multiple gives a full first block.
                        if ((pending = scaledH - scaledH / rows * rows) == 0) {
                            pending = rows;
                        }
                        int blockRows = pending;
                        int writePos = pending * scaledW;
                        // Top edge of the bottom block. Each later block is placed rows higher.
                        int blockY = layerY + scaledH - pending;
                        int rowCount = scaledH;
                        // Starts one step below the last visible row, because it is decremented
                        // before each use.
                        int accumY = (scaledH + topSkip) * stepY;
                        while (--rowCount >= 0) {
                            // Source row times width is shifted into 8.8 form and added to the
                            // column position, so xPos >> 8 indexes pixels directly.
                            int xPos = (((accumY -= stepY) >> 8) * width << 8) + xStart;
                            int col = rightEnd;
                            while (--col >= leftSkip) {
                                writePos--;
                                // Written backward, so each block fills from its end toward index
                                // 0.
                                rawPixels[writePos] = pixels[xPos >> 8];
                                xPos += xStep;
                            }
                            // Because the first block absorbed the remainder, the last row always
                            // completes a block, and no trailing flush is needed here.
                            if (--pending == 0) {
                                drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, blockY, scaledW, blockRows, unpremult);
                                blockRows = rows;
                                blockY -= rows;
                                pending = rows;
                                writePos = blockSize;
                            }
                        }
                    } else {
                        int xStart;
                        int xStep;
                        // Mirrored sampling starts at the source column for the first visible
                        // destination column, counted from the right edge.
                        if ((drawMode & 1) != 0) {
                            xStart = (fullWidth - leftSkip - 1) * stepX;
                            xStep = -stepX;
                        } else {
                            xStart = leftSkip * stepX;
                            xStep = stepX;
                        }
                        // Three alpha modes follow, matching setAlphaChannel: fixed alpha on all
                        // pixels, fixed alpha with a colour key, or alpha multiplied by the
                        // source.
                        if (!finalRotated && !unpremult) {
                            // Only the low byte is used. For example, 300 becomes 44.
                            int alphaBits = (alpha & 0xFF) << 24;
                            int row = 0;
                            int accumY = topSkip * stepY;
                            while (row < scaledH) {
                                // Start of the source row chosen by the 8.8 vertical accumulator.
                                int rowBase = (accumY >> 8) * width;
                                int col = 0;
                                int xPos = xStart;
                                while (col < scaledW) {
                                    rawPixels[outIdx++] = alphaBits | pixels[rowBase + (xPos >> 8)] & 0xFFFFFF;
                                    col++;
                                    xPos += xStep;
                                }
                                // Draws each full scratch block of rows at drawY, then restarts
                                // filling from index 0.
                                if (--rowsLeft == 0) {
                                    drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, drawY, scaledW, rows, true);
                                    drawY += rows;
                                    rowsLeft = rows;
                                    outIdx = 0;
                                }
                                row++;
                                accumY += stepY;
                            }
                        } else if (!finalRotated && unpremult) {
                            int alphaBits = (alpha & 0xFF) << 24;
                            int row = 0;
                            int accumY = topSkip * stepY;
                            while (row < scaledH) {
                                int rowBase = (accumY >> 8) * width;
                                int col = 0;
                                int xPos = xStart;
                                while (col < scaledW) {
                                    int pixel;
                                    // Only the exact colour 0xFF00FF is keyed out here.
                                    // blendPixels, by contrast, tests only the red and blue bytes.
                                    if ((pixel = pixels[rowBase + (xPos >> 8)] & 0xFFFFFF) != 0xFF00FF) {
                                        rawPixels[outIdx++] = alphaBits | pixel;
                                    } else {
                                        rawPixels[outIdx++] = 0;
                                    }
                                    col++;
                                    xPos += xStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, drawY, scaledW, rows, true);
                                    drawY += rows;
                                    rowsLeft = rows;
                                    outIdx = 0;
                                }
                                row++;
                                accumY += stepY;
                            }
                        } else {
                            int row = 0;
                            int accumY = topSkip * stepY;
                            while (row < scaledH) {
                                int rowBase = (accumY >> 8) * width;
                                int col = 0;
                                int xPos = xStart;
                                while (col < scaledW) {
                                    int srcIdx = rowBase + (xPos >> 8);
                                    // Scales source alpha. For example, 255*128>>8 = 127.
                                    int alphaBits = ((pixels[srcIdx] >>> 24) * alpha >> 8 & 0xFF) << 24;
                                    rawPixels[outIdx++] = alphaBits | pixels[srcIdx] & 0xFFFFFF;
                                    col++;
                                    xPos += xStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, drawY, scaledW, rows, true);
                                    drawY += rows;
                                    rowsLeft = rows;
                                    outIdx = 0;
                                }
                                row++;
                                accumY += stepY;
                            }
                        }
                        // Draws leftover rows that did not fill a block. For example, scaledH 25
                        // with rows 10 leaves a final 5-row draw.
                        if (rowsLeft != rows) {
                            drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, drawY, scaledW, rows - rowsLeft, true);
                        }
                    }
                }
                // The layer has already been drawn block by block, so there is no array to return.
                return null;
            }
            return null;
        } else if ((effectFlags & 0x1000) != 0) {
            int mode = effectParams[12][0];
            boolean finalRotated = mode == 1 ? false : mode == 2 ? true : rotated;
            // Uses the possibly transformed size, so width*height matches the transformed pixel
            // array.
            return setAlphaChannel(pixels, rawPixels, width * height, effectParams[12][1], unpremult, finalRotated);
        } else if ((effectFlags & 0x200) != 0) {
            int mode = effectParams[9][0];
            boolean finalRotated = mode == 1 ? false : mode == 2 ? true : rotated;
            // Slot 2 is the blend factor and slot 1 the alpha value, in the order blendPixels
            // expects.
            return blendPixels(pixels, rawPixels, width * height, effectParams[9][2], effectParams[9][1], unpremult, finalRotated);
        } else if ((effectFlags & 0x400) != 0) {
            // Resolves the multiply flag the same way as the other effects and passes it as
            // applyEdgeFade's unpremult argument.
            int mode = effectParams[10][0];
            boolean finalRotated;
            if (mode == 1) {
                finalRotated = false;
            } else if (mode == 2) {
                finalRotated = true;
            } else {
                finalRotated = rotated;
            }
            return applyEdgeFade(graphics, pixels, rawPixels, layerX, layerY, width, height, finalRotated);
        } else {
            if ((effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0 && (effectFlags & 0x4000) == 0) {
                int mask = effectFlags;
            }
            // None of the pixel-producing effects 9, 10, 12 or 13 is enabled, so the caller gets
            // null.
            return null;
        }
    }
}
