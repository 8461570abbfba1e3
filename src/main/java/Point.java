/**
 * Integer point. normalizeToGrid turns its fixed-point coordinates into rounded pixels relative to
 * layer 1's offsets.
 */
final class Point {

    int posX;
    int posY;

    public Point() {
        posX = 0;
        posY = 0;
    }

    public Point(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void normalizeToGrid() {
        // Adding 128 rounds to the nearest whole pixel: 640 becomes 3 before the offset is
        // subtracted.
        posX = ((posX + 128) >> 8) - DrawContext.layerParams[1][13]; // 0x080
        posY = ((posY + 128) >> 8) - DrawContext.layerOffsetY(1); // 0x080
    }
}
