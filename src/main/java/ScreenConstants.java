/**
 * Gives Screen2's view width and height as constants to classes that implement this interface.
 */
interface ScreenConstants {

    int displayWidth = Screen2.viewWidth;
    int displayHeight = Screen2.viewHeight;
}
