/*
 * A Canvas subclass that keeps the program's shared state in static fields: frame timing, key and
 * text input, two sound channels, cinematic and script tables, camera, text layout, resource-pack
 * and record-store fields. A static block sets their starting values once, when the class is first
 * loaded. onKeyPressed and openTextInput set the text-input fields that other code reads later.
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

/**
 * Nearly every field is static, so all instances and all callers share one copy. The static
 * instance field can hold a reference to one CodecConfig for code that needs the Canvas itself.
 */
public final class CodecConfig extends Canvas implements Constants, Runnable {
    private static int pageIndex;
    public static int exitState;
    /**
     * Written together with hasText by onKeyPressed. Each call overwrites the previous key code,
     * so if two keys arrive before anything reads this field, only the later one is kept.
     */
    private static int pendingKey;
    private static boolean hasText;
    private static boolean isReady;
    private static int frameCount;
    private static int elapsedTotal;
    static boolean requestGC;
    /**
     * inputMode, inputLength and maxInputLength are reset as a group by openTextInput. The mode
     * selects the length cap.
     */
    private static int inputMode;
    private static int inputLength;
    private static int maxInputLength;
    public static int cursorX;
    public static int cursorY;
    private static boolean inputActive;
    public static boolean inputDone;
    private static boolean inDialog;
    public static boolean loading;
    private static String inputText;
    private static int targetY;
    private static int bottomMessageId;
    private static int[] eventFlags;
    private static int[] keyMap;
    private static int[] pixelBuffer;
    private static int queuedEffect;
    private static int queuedEffectArg;
    private static boolean dirty;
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
    static final int[] specialKeys;
    static int activeChannel;
    /**
     * Holds 45 small values, between 1 and 5, set in the static block.
     */
    private static int[] levelData;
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
    private static String currentResource;
    private static Actor2 focusActor;
    private static int menuCount;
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
    public static boolean cheatToggle;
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
    private static boolean cheatActiveG;
    private static int cheatIndexH;
    private static int[] cheatCodeH;
    private static boolean debugOverlay;
    private static int cheatIndexI;
    private static int[] cheatCodeI;
    private static int cheatIndexJ;
    private static int[] cheatCodeJ;
    private static boolean cheatActiveJ;
    static int maxScore;
    static int altMaxScore;
    static int currentScore;
    static int scrollSpeed;
    static int hitCount;
    static int rank;
    static int hitLimit;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsTimestamp;
    private static int dimTimer;
    private static int alertCode;
    private static int cameraDeltaY;
    private static int alertArg;
    private static boolean effectActive;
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
    private static TileLayer mainSprite;
    private static TileLayer focusedItem;
    private static TileLayer shadowSprite;
    private static SoundEngine audioPlayer;
    private static SoundEngine menuLayer;
    public static SoundEngine hudLayer;
    private static SoundEngine fxLayer;
    private static SoundEngine glowLayer;
    public static SoundEngine heroLayer;
    private static SoundEngine spawnLayer;
    public static SoundEngine coinLayer;
    public static SoundEngine keyLayer;
    public static SoundEngine doorLayer;
    public static SoundEngine bombLayer;
    public static SoundEngine fontLayer;
    public static SoundEngine flagLayer;
    public static SoundEngine iconLayer;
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
    private static int progressA;
    private static int progressB;
    private static int progressC;
    private static int progressD;
    public static int pointsLeft;
    public static int playerHealth;
    public static int scoreValue;
    public static int statLoads;
    public static int statEvals;
    public static int enemyCount;
    public static int itemCount;
    public static int statMisses;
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
     * Has twelve entries, the same count as backgroundResources, levelThemes and levelVariants. An
     * index valid in one of these arrays is valid in all four.
     */
    private static String[] levelResources;
    private static String[] titleResources;
    private static int[] titleIds;
    static Image logoImage;
    private static Graphics pageGraphics;
    static int mapWidth;
    static int pageTop;
    static int pageWidth;
    private static int pageHeight;
    /**
     * featureDefaults and featureStates both hold 19 entries. featureStates starts with every
     * entry false, and featureDefaults is final, so its array reference can never be replaced.
     */
    public static final boolean[] featureDefaults;
    private static boolean[] featureStates;
    private static int[] levelThemes;
    private static String[] backgroundResources;
    private static int[] levelVariants;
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
    public static int difficulty;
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
    public static int scrollPos;
    public static int textWidth;
    public static int textPage;
    public static boolean textDone;
    public static int textMarginX;
    public static int textMarginY;
    private static int textAreaWidth;
    public static int textAreaBottom;
    public static int textAreaHeight;
    private static int scrollLimit;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    public static int scrollStepSize;
    static int effectTime;
    static int effectBase;
    static short phraseEnd;
    private static int effectKind;
    private static int effectDuration;
    private static int effectTicks;
    private static int effectTarget;
    private static int[] effectPoints;
    static int scriptCount;
    private static int effectX;
    private static int effectY;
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
    static Player musicPlayer;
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
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static boolean displaySet;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private long nextFrameTime;
    private static int lastKey = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean doubleBuffered = true;
    static int tickCount;
    private static long startTime;
    private static int loadStep;
    static int loadProgress;
    static CodecConfig instance;
    private static byte[] keyStates;
    private static byte[] keyPrevStates;
    /**
     * Starts at -9999, far outside a 240-pixel-wide screen, so this value cannot match any real
     * on-screen pointer position.
     */
    private static int lastPointerX = -9999;
    private static int lastPointerY;
    private static Hashtable imageCache;
    private static Hashtable resourceCache;
    private static int fontHeight = 24;
    /**
     * The angle fields divide a full turn into 256 steps. A quarter is 256 / 4 = 64, a half is 128
     * and three quarters is 192. angleSteps and angleQuarter are final, while the others are
     * ordinary statics that are only set here.
     */
    static final int angleSteps;
    private static Random random;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int angleRange;
    static final int angleQuarter;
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
    private static RecordStore recordStore;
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
        inputText = "";
        targetY = -1;
        bottomMessageId = -1;
        // Eleven flag slots, all starting at zero.
        eventFlags = new int[11];
        int[] menuKeys = {45, 35, 39, 46, 44};
        int[] sideKeys = {37, 38};
        int[] pairIds = {1, 2};
        int[] sideKeysAlt = {37, 38};
        keyMap = new int[]{0};
        // Reads TextBank.lines during class initialisation, so TextBank's own static setup runs as
        // soon as this class loads.
        String[] texts = TextBank.lines;
        queuedEffect = -1;
        channelSound = new int[2];
        channelPriority = new int[2];
        channelStartTime = new long[2];
        channelBusy = new boolean[2];
        // specialKeys is final and gets its only assignment here. As the language requires for a
        // blank static final, this block gives it exactly one value.
        specialKeys = new int[]{124, 122, 97, 38};
        levelData = new int[]{1, 1, 1, 2, 3, 3, 3, 5, 4, 5, 5, 2, 5, 5, 2, 2, 3, 4, 4, 3, 5, 3, 4, 2, 2, 3, 3, 3, 3, 2, 2, 3,
                5, 4, 3, 4, 3, 5, 5, 5, 1, 1, 1, 1, 1};
        // Constructs a Bootstrap during class initialisation, before any CodecConfig method can
        // run. Whatever that constructor does therefore happens the first time this class is
        // touched.
        new Bootstrap();
        canSkip = false;
        currentDialog = -1;
        dialogCategory = 0;
        dialogDuration = 0;
        dialogTimer = 0;
        dialogPose = -1;
        // screenWidth is already 240 here, so textCenterX becomes 240 >> 1 = 120, the horizontal
        // middle of the screen.
        textCenterX = screenWidth >> 1;
        currentResource = null;
        focusActor = null;
        menuCount = 0;
        // Each entry is a fraction of VIEW_WIDTH shifted left by 8, that is, multiplied by 256.
        // The unary minus applies before the shift. With a width of 240, the second entry is -(240
        // / 8) << 8 = -30 * 256 = -7680. The twelve entries line up index by index with the twelve
        // in offsetsY.
        int[] offsetsX = {0, -(Constants.VIEW_WIDTH / 8) << 8, Constants.VIEW_WIDTH / 8 << 8, 0,
                -(Constants.VIEW_WIDTH / 8) << 8, Constants.VIEW_WIDTH / 8 << 8, -(Constants.VIEW_WIDTH / 3) << 8,
                -(Constants.VIEW_WIDTH / 4) << 8, -(Constants.VIEW_WIDTH / 4) << 8, Constants.VIEW_WIDTH / 3 << 8,
                Constants.VIEW_WIDTH / 4 << 8, Constants.VIEW_WIDTH / 4 << 8};
        // Built the same way as offsetsX, but from VIEW_HEIGHT. Index i of both arrays together
        // forms one offset pair.
        int[] offsetsY = {-(Constants.VIEW_HEIGHT / 3) << 8, -(Constants.VIEW_HEIGHT / 4) << 8,
                -(Constants.VIEW_HEIGHT / 4) << 8, Constants.VIEW_HEIGHT / 3 << 8, Constants.VIEW_HEIGHT / 4 << 8,
                Constants.VIEW_HEIGHT / 4 << 8, 0, -(Constants.VIEW_HEIGHT / 8) << 8, Constants.VIEW_HEIGHT / 8 << 8, 0,
                -(Constants.VIEW_HEIGHT / 8) << 8, Constants.VIEW_HEIGHT / 8 << 8};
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
        cheatToggle = false;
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
        cheatActiveG = false;
        cheatIndexH = 0;
        cheatCodeH = new int[]{7, 9, 13, 15, 17};
        debugOverlay = false;
        cheatIndexI = 0;
        cheatCodeI = new int[]{6, 12, 8, 8, 17};
        cheatIndexJ = 0;
        cheatCodeJ = new int[]{9, 9, 13, 15, 17};
        cheatActiveJ = false;
        maxScore = 0;
        altMaxScore = 0;
        currentScore = 0;
        scrollSpeed = 0;
        hitCount = 0;
        rank = 0;
        hitLimit = 0;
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
        scoreValue = 0;
        statLoads = 0;
        statEvals = 0;
        enemyCount = 0;
        itemCount = 0;
        statMisses = 0;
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
        featureDefaults = new boolean[]{true, false, true, true, true, true, true, true, true, false, true, false, false, false,
                false, false, false, false, false};
        featureStates = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false};
        levelThemes = new int[]{1, 4, 4, 7, 6, 4, 7, 6, 1, 6, 4, 6};
        backgroundResources = new String[]{"/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24"};
        levelVariants = new int[]{0, 2, 3, 0, 5, 3, 0, 5, 0, 2, 3, 5};
        cameraLocked = false;
        stateChanged = false;
        inTransition = false;
        difficulty = 0;
        targetDifficulty = 0;
        statusText = null;
        // A fixed buffer of 100 shorts, allocated once here and not resized by anything in this
        // class.
        lineBreaks = new short[100];
        textLayout = null;
        // The text-area defaults place the area 20 pixels in from the left and top, 200 wide, with
        // a bottom value of 280 and a height of 300, on the 240 by 320 screen.
        textPage = 1;
        textMarginX = 20;
        textMarginY = 20;
        textAreaWidth = 200;
        textAreaBottom = 280;
        textAreaHeight = 300;
        scrollStepSize = 1;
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
     * Stores only the latest key code and raises hasText. It does not queue keys, so a key
     * arriving before the previous one is read replaces it.
     */
    public static void onKeyPressed(int keyCode) {
        pendingKey = keyCode;
        hasText = true;
    }

    /**
     * Resets the text-input state for a new entry and then caps its length by mode: 5, 62, 147 or
     * 60 characters for modes 0 to 3. inDialog is set for every mode.
     */
    public static void openTextInput(int mode) {
        inputDone = false;
        inputActive = true;
        inputLength = 0;
        inputMode = mode;
        inputText = "";
        // An unlisted mode hits the default branch and leaves maxInputLength at whatever the
        // previous call set.
        switch (inputMode) {
            case 0:
                maxInputLength = 5;
                break;
            case 1:
                maxInputLength = 62;
                break;
            case 2:
                // Mode 2 clears slot 14 of layers, so layers must already be allocated with at
                // least 15 entries before this mode is opened. Otherwise this line throws.
                layers[14] = null;
                maxInputLength = 147;
                break;
            case 3:
                maxInputLength = 60;
                break;
            default:
                break;
        }
        inDialog = true;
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
        layer.setWindow(0, 0, -1, -1);
        TileLayer target = layer;
        layer.setVisible(true);
    }
}
