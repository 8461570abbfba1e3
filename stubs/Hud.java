/*
 * Stand-in for the screen of the third-party in-game promotion service (see Igp), not rebuilt
 * here. It draws a plain page with the title label the game hands it, and reports the service's
 * back action (the code 26 that the canvas's keyToIndex gives the right soft key) as the one
 * that closes the page.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Hud {

    /** The service's code for its back action. */
    static final int BACK = 26;

    private static String title = "";
    private static boolean shown = true;

    /** Whether the service has a promotion page to show. */
    static boolean isFlagSet() {
        return Igp.isEnabled();
    }

    /** Whether the service's extra half-size entry is available. */
    static boolean isHalfMode() {
        return false;
    }

    static void setLabel(String label, int page) {
        title = label == null ? "" : label;
        shown = true;
    }

    static void clear() {
        title = "";
        shown = true;
    }

    /** True for the action that leaves the page while the page is shown. */
    static boolean isVisible(int action) {
        return shown && action == BACK;
    }

    static void setVisible(boolean visible) {
        shown = visible;
    }

    static void paint(Graphics g) {
        if (!shown) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, Igp.screenWidth, Igp.screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(title, Igp.screenWidth >> 1, Igp.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }
}
