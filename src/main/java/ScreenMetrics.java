/**
 * Screen metrics and spacing calculations.
 *
 * All values are computed once at class initialization from the screen
 * dimensions and cached as static constants.
 */
interface ScreenMetrics {
    int titleHeight = Screen.getHeight() - 40;

    int halfWidth = Screen.getWidth() >> 1;

    int panelHeight = Screen.getHeight() - 20;
    int margin = Screen.getWidth() - 40;

    int innerMargin = Screen.getWidth() - 20;
    /**
     * Reduces to 20 >> 1 = 10 for any height, because panelHeight is initialized first.
     */
    int halfPanelWidth = (Screen.getHeight() - panelHeight) >> 1;

    /**
     * Width cancels out: (W-20) - (W-40) - 7 = 13 on any screen.
     */
    int boardSize = innerMargin - margin - 7;

    /**
     * Likewise 20 + 77 = 97, whatever the width.
     */
    int boardSizeWithPad = innerMargin - margin + 77;

    int footerHeight = Screen.getHeight() - 110;
    /**
     * Always 13 + 75 = 88; it depends on boardSize appearing above it.
     */
    int boardOffset = boardSize + 75;

    int sideWidth = Screen.getWidth() - 220;

    static int initMinSpeed() { return 60; }
    int minSpeed = initMinSpeed();

    static int initMaxSpeed() { return 280; }
    int maxSpeed = initMaxSpeed();

    static int initFrameCount() { return 280; }
    int frameCount = initFrameCount();

    int smallGap = Screen.scale(2);
    int smallPad = Screen.scale(2);

    int bottomGap = Screen.getHeight() - 112;
}
