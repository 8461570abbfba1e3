/**
 * Numeric constants for gameplay, mostly scaled to the screen size.
 */
interface GameConfig extends ScreenMetrics {

    /**
     * Interface fields are implicitly public static final, so each Screen call runs once when
     * GameConfig is initialized, and the values stay fixed afterwards.
     */
    int sheetA = Screen.scale(250);
    int sheetB = Screen.scale(36);

    int screenHeight = Screen.getHeight();
    int screenWidth = Screen.getWidth();

    // Number of 16-pixel tiles covering the screen, plus a border
    int tilesTall = ((screenHeight + 16 - 1) / 16) + 2;
    /**
     * Same ceiling division as tilesTall but with a border of 4; for example, a width of 240 gives
     * (240 + 15) / 16 = 15, plus 4 = 19 columns.
     */
    int tilesWide = ((screenWidth + 16 - 1) / 16) + 4;

    static int initMaxLevelMask() { return 1023; }
    /**
     * 1023 has the low ten bits set, so masking with it keeps a value in 0..1023.
     */
    int maxLevelMask = initMaxLevelMask();

    int[] levelSteps = {0, 9, 18, 38};

    int speedA = Screen.scale(60);
    int speedB = Screen.scale(30);


    /**
     * Same formula as ScreenMetrics.panelHeight.
     */
    int topLimit = Screen.getHeight() - 20;
    /**
     * Derived from the width, not the height; a width of 240 gives 120 + 40 = 160.
     */
    int centerY = (Screen.getWidth() >> 1) + 40;


    int speedC = Screen.scale(10);
    int speedD = Screen.scale(10);


    int zeroOffset = Screen.scale(0);


    int fuel = Screen.scale(7);
    int rateG = Screen.scale(2);
    int rateH = Screen.scale(2);
    int negRateI = Screen.scale(-2);
    int negRateJ = Screen.scale(-2);


    int rateK = Screen.scale(4);
    int rateL = Screen.scale(2);


    int gapM = Screen.scale(106);
    int gapN = Screen.scale(85);
    int maxO = Screen.scale(200);

    static int initInitialScore() { return 80 << 8; }
    /**
     * 80 << 8 = 20480, which is 80 in the same 256-per-unit fixed-point form that Offset uses.
     */
    int initialScore = initInitialScore();


    int qty = Screen.scale(32);


    int limitR = Screen.scale(100);
    int limitS = Screen.scale(300);
    int limitT = Screen.scale(400);
    int stepU = Screen.scale(10);
    int stepV = Screen.scale(15);
    int wLimit = Screen.scale(250);
    int stepX = Screen.scale(15);
    int spanY = Screen.scale(40);
    int spanZ = Screen.scale(30);
    int spanAa = Screen.scale(40);
    int spanAb = Screen.scale(40);
    int spanAc = Screen.scale(20);
}
