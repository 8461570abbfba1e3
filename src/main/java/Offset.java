/**
 * 2D offset with fixed-point arithmetic.
 *
 * Stores x,y coordinates as fixed-point (shifted by 8 bits, i.e., 256 units = 1 pixel).
 */

final class Offset {
    int offsetX;
    int offsetY;

    public Offset() {
    }

    public Offset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    // Converts the fixed-point values to pixels relative to the current view
    public final void applyOffset() {
        // Drops the 8 fraction bits, so 2560 becomes 10 pixels before the view shift.
        offsetX = (offsetX >> 8) - Scale.scaleX(1);
        // Overwrites the fields, so each value is converted only once.
        offsetY = (offsetY >> 8) - Scale.scaleY(1) + 24;
    }
}
