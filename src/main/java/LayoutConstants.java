/**
 * Screen layout offsets derived from GameCanvas.screenWidth and screenHeight2. In several of them
 * the screen size cancels out: panelWidth is 20 + 10 = 30, panelHeight is 20 - 10 - 12 + 45 = 43,
 * and centeredOffset is (screenWidth - bottomRowY) >> 1 = 20 >> 1 = 10.
 */
interface LayoutConstants {
    int bottomInset = GameCanvas.screenWidth - 5;
    int centerX = (GameCanvas.screenHeight2 >> 1) + 10;
    int bottomRowY = GameCanvas.screenWidth - 20;
    int rightEdge = GameCanvas.screenHeight2 - 40;
    int bottomEdge = GameCanvas.screenHeight2 - 20;
    int centeredOffset = GameCanvas.screenWidth - LayoutConstants.bottomRowY >> 1;
    int panelWidth = LayoutConstants.bottomEdge - LayoutConstants.rightEdge + 10;
    int panelHeight = LayoutConstants.bottomEdge - LayoutConstants.rightEdge - 10 - 12 + 45;
    int titleY = GameCanvas.screenWidth - 25;
    int leftColumnX = GameCanvas.screenHeight2 - 80;
    int defaultMargin = 24;
    int defaultWidth = 130;
    int defaultStepX = 512;
    int defaultStepY = 512;
    int footerY = GameCanvas.screenWidth - 34;
}
