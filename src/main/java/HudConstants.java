/**
 * Positions for the heads-up display. Some are pixel values taken from Display's screen size, and
 * the rest are fixed-point literals: 5120 is 20 << 8, 256 is 1 << 8, 20480 is 80 << 8 and 25600 is
 * 100 << 8.
 */
interface HudConstants {

    int hudTopY = initHudTopY();
    int hudStepSize = initHudStepSize();
    int hudRightX = Display.screenWidth - 25;
    int hudCenterX = (Display.screenWidth / 2) + 5;
    int hudBarY = initHudBarY();
    int hudMidY = initHudMidY();
    int hudBottomY = Display.screenHeight - 36;

    static int initHudTopY() {
        return 5120;
    }

    static int initHudStepSize() {
        return 256;
    }

    static int initHudBarY() {
        return 20480;
    }

    static int initHudMidY() {
        return 25600;
    }
}
