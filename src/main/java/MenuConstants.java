/**
 * The menu's top edge is 81 pixels above the bottom of Screen2's view.
 */
interface MenuConstants {

    int menuTopY = Screen2.viewHeight - 81;
}
