/**
 * A quarter of GameCanvas.screenWidth, and the position 35 before its end.
 */
interface ScreenFractions {
    int quarterHeight = GameCanvas.screenWidth >> 2;
    int bottomOffset = GameCanvas.screenWidth - 35;
}
