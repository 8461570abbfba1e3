/*
 * A drawable element whose 25-slot stateSlots array is the state block read by Game's draw and
 * update routines. drawMode picks the routine used by draw: 0 draws an image, 1 an object, 2 a
 * layer, 3 a frame, and -1 draws nothing. resetTo chooses a sprite in group 0 and clears the
 * animation slots. setLayerFrame then turns on layer drawing. syncState advances the animation
 * through Game.updateObject until the done bit sets animFinished.
 */
import javax.microedition.lcdui.Graphics;

public class Widget {

    /**
     * It is never changed in this class, so syncState depends only on animFinished.
     */
    private boolean updatesEnabled = true;
    /**
     * Slots follow Game's layout: 0 and 1 choose the sprite, 2 and 3 the position, 6 the layer
     * frame, 10 the packed animation, 11 the palette and 13 the shape.
     */
    public int[] stateSlots = new int[25];
    public boolean visible;
    public int baseX;
    public int baseY;
    public int drawMode = -1;
    public int subState = -1;
    public boolean animFinished = true;
    public boolean paused;
    public boolean hasOverlay;

    /**
     * An invisible widget draws nothing, whatever its drawMode.
     */
    public void draw() {
        if (!visible) {
            return;
        }

        // The position is copied in on every call, so each draw uses the current parameters.
        stateSlots[2] = baseX;
        stateSlots[3] = baseY;

        switch (drawMode) {
            case 0: {
                Game.drawImage(stateSlots);
                break;
            }
            case 1: {
                Game.instance.drawObject(stateSlots);
                break;
            }
            case 2: {
                if (hasOverlay) {
                    // Resource 7 is locked for the whole layer draw and unlocked afterwards in
                    // this same branch; resourceParams[7][2] is set to 80 while it is locked.
                    Display.lockResource(7, false);
                    Display.resourceParams[7][2] = 80;
                    Game.drawLayer(stateSlots);

                    // Draws frame 0 of animation 2 from group 0, sprite 2, 6 pixels left of and 10
                    // below the screen centre; a 240 by 320 screen puts it at 114, 170.
                    if (subState == 1) {
                        Graphics graphics = Display.graphics;

                        TextSprite cell = Game.spriteGrid[0][2];
                        int x = (Display.screenWidth >> 1) - 6;
                        int y = (Display.screenHeight >> 1) + 10;
                        cell.paintAnimFrame(graphics, 2, 0, x, y, 0, 0, 0);
                    }

                    Display.unlockResource(7, false);
                } else {
                    Game.drawLayer(stateSlots);
                    // The animated cells are drawn only for screen types 2 and 3, and only when
                    // subState is 1.
                    if (subState == 1 && (Screen.screenType == 3 || Screen.screenType == 2)) {
                        Graphics graphics = Display.graphics;

                        TextSprite cell = Game.spriteGrid[0][2];
                        // Taking the frame counter modulo the frame count loops each animation;
                        // with 4 frames and a frameCounter of 10, frame 2 is shown.
                        int cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(3);
                        int x = 0xc3;
                        int y = 0x41;
                        cell.paintAnimFrame(graphics, 3, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(4);
                        x = 0xcd;
                        y = 0x46;
                        cell.paintAnimFrame(graphics, 4, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(5);
                        x = 0xc0;
                        y = 0x4e;
                        cell.paintAnimFrame(graphics, 5, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(5);
                        x = 0xaf;
                        y = 0x54;
                        cell.paintAnimFrame(graphics, 5, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(4);
                        x = 0xb9;
                        y = 0x52;
                        cell.paintAnimFrame(graphics, 4, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(3);
                        x = 0xe6;
                        y = 0x6b;
                        cell.paintAnimFrame(graphics, 3, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(4);
                        x = 0xcf;
                        y = 0x6e;
                        cell.paintAnimFrame(graphics, 4, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(5);
                        x = 0xdc;
                        y = 0x62;
                        cell.paintAnimFrame(graphics, 5, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(5);
                        x = 0xce;
                        y = 0x56;
                        cell.paintAnimFrame(graphics, 5, cellIndex, x, y, 0, 0, 0);
                        
                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(4);
                        x = 0xce;
                        y = 0x59;
                        cell.paintAnimFrame(graphics, 4, cellIndex, x, y, 0, 0, 0);

                        cellIndex = Display.frameCounter % Game.spriteGrid[0][2].frameCount(2);
                        x = (Display.screenWidth >> 1) - 6;
                        y = (Display.screenHeight >> 1) + 10;
                        cell.paintAnimFrame(graphics, 2, cellIndex, x, y, 0, 0, 0);

                        // The overlay and the foreground are drawn after the cells, so they appear
                        // on top of them.
                        Display.drawOverlay();

                        Display.drawForeground();
                    }
                }
                break;
            }
            case 3: {
                Game.drawFrame(stateSlots);
                break;
            }
        }
    }

    public final void setLayerFrame(int frame) {
        // Layer drawing needs a non-negative group, index and frame. A negative one sets drawMode
        // to -1, so draw paints nothing.
        if (stateSlots[0] >= 0 && stateSlots[1] >= 0 && frame >= 0) {
            stateSlots[6] = frame;
            drawMode = 2;
        } else {
            drawMode = -1;
        }
        // animFinished is set in both branches, so syncState skips animation updates after this
        // call.
        animFinished = true;
    }

    public final void setLayerFrameAndPalette(int frame, int palette) {
        setLayerFrame(frame);
        // drawLayer applies slot 11 as the palette when it is not negative; it is written even if
        // setLayerFrame turned drawing off.
        stateSlots[11] = palette;
    }

    public final void resetTo(int group, int sprite) {
        // A negative sprite keeps the current group and sprite slots. Else sprite must be below the
        // length of group 0.
        if (sprite >= 0) {
            stateSlots[0] = 0;
            stateSlots[1] = sprite;

            Game.visitedFlags[0][sprite] = true;
        }
        // A value of -1 in slot 13 leaves the sprite's shape alone. Slot 11 is set to 0, so
        // palette 0 is applied on the next draw.
        stateSlots[6] = -1;
        stateSlots[10] = -1;
        stateSlots[7] = -1;
        stateSlots[13] = -1;
        stateSlots[11] = 0;
        animFinished = true;
        drawMode = -1;
    }

    protected final void syncState() {
        // Runs only while animFinished is false. Bit 31 of the new slot 10 is the done flag, so a
        // negative packed value sets animFinished and stops further updates.
        if (!animFinished && updatesEnabled) {
            Game.instance.updateObject(stateSlots);
            animFinished = ((stateSlots[10] >> 31) & 1) != 0;
        }
    }
}
