/*
 * Stand-in for the third-party in-game promotion service, which is not part of this project and
 * is not rebuilt here. It keeps the game's two calls working: init records the host screen
 * size, and isEnabled reports whether init has run, so the promotion entry and its key map are
 * set up as they would be with the service present.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

final class Igp {

    static int screenWidth;
    static int screenHeight;
    private static boolean initialised;

    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        initialised = true;
    }

    static boolean isEnabled() {
        return initialised;
    }
}
