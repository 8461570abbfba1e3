/**
 * Spacing and thresholds.
 *
 * - stepSpacing: screen height / 4
 * - bottomLimit: screen height minus 35
 */
interface Spacing {
    /**
     * The shift rounds down; a 320-high screen gives 80.
     */
    int stepSpacing = Screen.getHeight() >> 2;
    int bottomLimit = Screen.getHeight() - 35;
}
