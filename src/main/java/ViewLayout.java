/**
 * Layout values derived from the screen size.
 */
interface ViewLayout {

    /**
     * Screen width minus 24; a 240-wide screen gives 216.
     */
    int rowGap = Screen.getWidth() - 24;

    int colGap = Screen.getHeight();
}
