/**
 * Fixed speeds, limits, offsets, masks and tile counts; it extends LayoutConstants so that
 * implementers see both sets. Several values are written as n << 8, which is n in 8.8 fixed point:
 * 250 << 8 is 64000. tileCountX and tileCountY round the screen size up to whole tiles of 8 and
 * add 2 or 4 spare ones, so 176 gives 22 + 2 = 24. maskLow keeps bits 0-9, maskMid bits 11-12 and
 * maskHigh bits 9-12.
 */
interface TileConstants extends LayoutConstants {
    int maxScale = 250 << 8;
    int mapSizeLimit = 9216;
    int screenRows = GameCanvas.screenWidth;
    int screenCols = GameCanvas.screenHeight2;
    int tileCountX = (TileConstants.screenRows + 8 - 1) / 8 + 2;
    int tileCountY = (TileConstants.screenCols + 8 - 1) / 8 + 4;
    int maskLow = 1023;
    int maskMid = 6144;
    int maskHigh = 7680;
    int shadowY = GameCanvas.screenWidth - 20;
    int shadowX = (GameCanvas.screenHeight2 >> 1) + 40;
    int startX = 2560;
    int startY = 2560;
    int startOffset = 0;
    int baseOffset = 1792;
    int stepX = 512;
    int stepY = 512;
    int backStepX = -512;
    int backStepY = -512;
    int doubleStep = 1024;
    int singleStep = 512;
    int lowerLimit = 13568;
    int upperLimit = 21760;
    int baseSpeed = 200 << 8;
    int nearLimit = 10240;
    int minDistance = 8192;
    int farLimit = 25600;
    int fastSpeed = 300 << 8;
    int maxLimit = 400 << 8;
    int spawnOffset = 2560;
    int sideOffset = 3840;
    int cruiseSpeed = 250 << 8;
    int edgeOffset = 3840;
    int rangeWidth = 10240;
    int originX = 7680;
    int limitY = 10240;
    int limitZ = 10240;
    int defaultDistance = 5120;
}
