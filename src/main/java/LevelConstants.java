/**
 * Gameplay and layout constants, mostly in 8-bit fixed point, where x << 8 means x * 256, so 100
 * << 8 is 25600 and 512 is 2.0. Sizes that depend on the screen come from Screen2 and
 * HudConstants, and are fixed when the interface is first initialized. Each init method returns
 * only a literal, so those constants behave like the plain literals beside them.
 */
interface LevelConstants {

    int maxSpeedA = 100 << 8;
    int speedB = 250 << 8;
    int speedC = 350 << 8;
    int gravityA = 75 << 8;
    int jumpHeight = 115 << 8;
    int speedD = 170 << 8;
    int bounceLimit = 80 << 8;
    int screenWidth = Screen2.viewWidth;
    int screenHeight = Screen2.viewHeight;
    /**
     * For example, a viewWidth of 176 gives (176 + 15) / 16 = 11 tiles, plus 2, so 13 columns.
     */
    int tileColumns = (screenWidth + 16 - 1) / 16 + 2; // 以 16 像素圖塊計算，向上取整後加上邊界
    /**
     * Rounds up the same way as the columns but adds 4 spare rows; a viewHeight of 208 gives 13 +
     * 4 = 17.
     */
    int tileRows = (screenHeight + 16 - 1) / 16 + 4;
    int maskFull = 1023;
    int rowStride = 7680;
    int listHeight = 180;
    /**
     * Pixels, not fixed point: 20 pixels in from the right side of the view.
     */
    int rightEdge = Screen2.viewWidth - 20;
    /**
     * In pixels, 40 below the vertical centre of the view; a viewHeight of 208 gives 144.
     */
    int groundLine = 40 + (Screen2.viewHeight >> 1);
    int maskHigh = 3840;
    int maskLow = 2560;
    int maskHighB = 3840;
    int maskLowB = 2560;
    int zeroOffset = 0;
    int tileOffsetA = 1792;
    /**
     * Like the other tile values below, this is already in fixed point: 512 is 2.0 and 768 is 3.0.
     */
    int halfTile = 512;
    int halfTileB = 512;
    int negHalfTile = -512;
    int negHalfTileB = -512;
    int threeQuarterTile = 768;
    int threeQuarterTileB = 768;
    int tileDoubled = 1536;
    /**
     * Copies HudConstants.hudBarY, which is 20480, so reading this constant also initializes
     * HudConstants.
     */
    int frameOffsetA = HudConstants.hudBarY;
    int spriteWidthA = initSpriteWidthA();
    int halfTileC = initHalfTileC();
    int threeQuarterTileC = initThreeQuarterTileC();
    int spriteHeightA = initSpriteHeightA();
    int spriteHeightB = initSpriteHeightB();
    int negHalfTileC = initNegHalfTileC();
    int spriteHeightC = initSpriteHeightC();
    int spriteWidthB = initSpriteWidthB();
    /**
     * Copies hudStepSize, which is 256, that is 1.0 in fixed point.
     */
    int hudStep = HudConstants.hudStepSize;
    int hudOffsetA = initHudOffsetA();
    int hudOffsetB = initHudOffsetB();
    int hudOffsetC = initHudOffsetC();
    int quarterArena = initQuarterArena();
    int negLargeOffset = initNegLargeOffset();
    int offsetLarge = initOffsetLarge();
    int bigTile = 100 << 8;
    int speedE = initSpeedE();
    int speedF = initSpeedF();
    int gridStep = 10 << 8;
    /**
     * Unlike its neighbours, this value is not written as a shift.
     */
    int gridLimit = 1600;
    int angleUnit = 2133;
    int tileFraction = 3 << 8;
    int spriteWidthC = initSpriteWidthC();
    int spriteWidthD = initSpriteWidthD();
    int spriteWidthE = initSpriteWidthE();
    int gridStepB = 10 << 8;
    int spriteWidthF = 40 << 8;
    int spriteWidthG = initSpriteWidthG();
    int spriteWidthH = 120 << 8;
    int speedG = initSpeedG();
    int halfSmall = initHalfSmall();
    int halfSmallB = initHalfSmallB();


    static int initSpriteWidthA() {
        return 40 << 8;
    }

    static int initHalfTileC() {
        return 512;
    }

    static int initThreeQuarterTileC() {
        return 768;
    }

    static int initSpriteHeightA() {
        return 80 << 8;
    }

    static int initSpriteHeightB() {
        return 85 << 8;
    }

    static int initNegHalfTileC() {
        return -512;
    }

    static int initSpriteHeightC() {
        return 80 << 8;
    }

    static int initSpriteWidthB() {
        return 40 << 8;
    }

    static int initHudOffsetA() {
        return 14 << 8;
    }

    static int initHudOffsetB() {
        return 15 << 8;
    }

    static int initHudOffsetC() {
        return 25 << 8;
    }

    static int initQuarterArena() {
        return 16 << 8;
    }

    static int initNegLargeOffset() {
        return -61 << 8;
    }

    static int initOffsetLarge() {
        return 70 << 8;
    }

    static int initSpeedE() {
        return 300 << 8;
    }

    static int initSpeedF() {
        return 400 << 8;
    }

    static int initSpriteWidthC() {
        return 18 << 8;
    }

    static int initSpriteWidthD() {
        return 15 << 8;
    }

    static int initSpriteWidthE() {
        return 35 << 8;
    }

    static int initSpriteWidthG() {
        return 20 << 8;
    }

    static int initSpeedG() {
        return 200 << 8;
    }

    static int initHalfSmall() {
        return 512;
    }

    static int initHalfSmallB() {
        return 512;
    }
}
