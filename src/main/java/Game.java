/*
 * Singleton that holds the sprite tables, plus routines that draw or animate one object. Each
 * routine takes an int[] state block, which Widget supplies as its stateSlots. Slots 0 and 1 pick
 * a sprite in spriteGrid, slots 2 and 3 give the position, and other slots hold animation, palette
 * and shape. drawObject writes frame offsets back into slots 23 and 24, and updateObject writes
 * packed animation progress back into slot 10. The constructor must run before any of them,
 * because it sets instance and allocates the static tables.
 */
import javax.microedition.lcdui.Image;

public final class Game {

    public static int currentScene = 1;
    /**
     * Row lengths for spriteGrid and visitedFlags, one per group. Group 0 is as long as
     * Screen.spriteCodes, and the others hold 10, 2 and 131 slots.
     */
    private static int[] sizeConfig = {
        Screen.spriteCodes.length, 10, 2, 131
    };
    public static Game instance = null;

    private DrawContext drawContext;
    public static TextSprite[][] spriteGrid;
    public static boolean[][] visitedFlags;
    public TextSprite[] textSprites;

    private static Image[] images;

    public Game() {
        instance = this;
        drawContext = new DrawContext();
        // Every spriteGrid[g] gets sizes[g] null slots, with a parallel visitedFlags row. Sprites
        // must be stored elsewhere before any draw call reaches them.
        allocateTables(sizeConfig);
        // There is only one image slot, so drawImage works only with state[22] equal to 0.
        images = new Image[1];
    }

    private void allocateTables(int[] sizes) {
        spriteGrid = new TextSprite[sizes.length][];
        visitedFlags = new boolean[sizes.length][];
        for (int i = 0; i < spriteGrid.length; i++) {
            spriteGrid[i] = new TextSprite[sizes[i]];
            visitedFlags[i] = new boolean[sizes[i]];
        }
        // Six text sprite slots, all null until assigned; drawText indexes into this array.
        textSprites = new TextSprite[6];
    }

    public static void drawFrame(int[] state) {
        // state[15] chooses the layer; state[20] and state[21] go to prepareLayer before the layer
        // is painted at 0, 0.
        int layerId = state[15];
        DrawContext.prepareLayer(layerId, state[20], state[21]);
        DrawContext.paintLayer(Display.graphics, 0, 0, layerId);
    }

    public final void drawObject(int[] state) {
        int group = state[0];
        int index = state[1];
        TextSprite sprite = spriteGrid[group][index];
        // The sprite is attached to the shared drawContext only for this call and is detached at
        // the end.
        drawContext.setSprite(sprite);
        
        Display.graphics.setColor(0xFF0000);
        int posX = state[2];
        int posY = state[3];
        drawContext.posX = posX;
        drawContext.posY = posY;
        
        int animId = state[7];
        int frameIndex = state[9];
        int palette = state[11];
        int shape = state[13];

        // A negative palette or shape keeps whatever the sprite already has.
        if (palette >= 0) {
            sprite.setPalette(palette);
        }
        if (shape >= 0) {
            sprite.setShape(shape);
        }
        
        // Sets the default animation first, then the requested one, before the frame index and the
        // paint.
        drawContext.setAnimation(DrawContext.defaultAnimation, 1);
        drawContext.setAnimation(animId, -1);
        drawContext.setFrameIndex(frameIndex);
        drawContext.paint();

        int offsetX = sprite.frameOffsetX(animId, frameIndex);
        int offsetY = sprite.frameOffsetY(animId, frameIndex);

        // Stored in fixed point; a frame offset of 3 pixels becomes 768.
        state[23] = offsetX << 8;
        state[24] = offsetY << 8;

        drawContext.setSprite(null);
    }

    public static void drawLayer(int[] state) {
        int group = state[0];
        int index = state[1];
        TextSprite sprite = spriteGrid[group][index];
        int frame = state[6];
        int palette = state[11];
        int shape = state[13];

        if (palette >= 0) {
            sprite.setPalette(palette);
        }
        if (shape >= 0) {
            sprite.setShape(shape);
        }

        // Screen type 15 is special. Index 32 paints the whole screen black instead of a sprite,
        // and other indices paint the sprite and then a black band 156 high starting at y 104.
        if (Screen.screenType != 15) {
            sprite.paintFrame(Display.graphics, frame, state[2], state[3], 0, 0, 0);
        } else if (index == 32) {
            Display.graphics.setColor(0);
            Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        } else {
            sprite.paintFrame(Display.graphics, frame, state[2], state[3], 0, 0, 0);
            
            Display.graphics.setColor(0);
            Display.graphics.fillRect(0, 104, Display.screenWidth, 156);
        }
    }

    public static void drawImage(int[] state) {
        int imageIndex = state[22];
        Image img = images[imageIndex];
        // 0x14 is Graphics.TOP | LEFT, so state[2] and state[3] are the top-left corner of the
        // image.
        Display.drawImage(Display.graphics, img, state[2], state[3], 0x14, true);
    }

    public final void drawText(String text, int index, int fontId, int fontColor, int spacing, int x, int y, int maxWidth, int align) {
        TextSprite spr = textSprites[index];
        
        // spr is the same object as textSprites[index], so the colour and the later palette and
        // spacing all apply to one sprite.
        spr.textColor = fontColor;
        if (fontId >= 0) {
            textSprites[index].setPalette(fontId);
        }
        textSprites[index].setSpacing(spacing);
        
        // The layout, wrapped at maxWidth, is computed on every call and passed to drawText.
        short[] layout = textSprites[index].layoutText(text, maxWidth, false);
        textSprites[index].drawText(Display.graphics, text, layout, x, y, 0, 9999, align, -1);
    }

    public final int updateObject(int[] state) {
        int group = state[0];
        int index = state[1];
        TextSprite sprite = spriteGrid[group][index];
        drawContext.setSprite(sprite);

        Display.graphics.setColor(0xFF0000);

        int animId = state[7];
        int mirror = state[8];
        // Any non-zero state[8] mirrors the animation by passing -1.
        int flipX = (mirror != 0) ? -1 : 1;

        int oldPacked = state[10];
        // Unpacks slot 10: bits 24 to 30 hold the frame index and bits 0 to 11 the timer. For
        // example, 0x03000010 gives frame 3 and timer 16, and bits 12 to 23 are ignored on input.
        int frameIndex = (oldPacked >> 24) & 0x7F;
        int frameTimer = oldPacked & 0xFFF;
        int deltaTime = state[12];

        drawContext.setAnimation(animId, flipX);
        drawContext.setFrameIndex(frameIndex);
        drawContext.frameTimer = frameTimer;
        drawContext.advance(deltaTime);

        int doneBit = drawContext.isAnimationDone() ? 1 : 0;
        int newFrameIndex = drawContext.frameIndex;
        int frameId = drawContext.currentFrameId();

        // 位元 31：動畫結束，24-30：影格索引，12-23：影格編號，0-11：計時
        int packed = (doneBit << 31) | (newFrameIndex << 24) | (frameId << 12);
        // The frame index must fit in 7 bits and the frame id in 12 bits, or the fields overlap.
        // Bit 31 makes the packed value negative once the animation is done.
        packed |= (drawContext.frameTimer & 0xFFF);

        state[10] = packed;
        state[6] = frameId;
        state[9] = newFrameIndex;

        drawContext.setSprite(null);
        // Returns the packed value from before the update, not the new one.
        return oldPacked;
    }

    public static void loadResources() {
        // Opens the pack, reads its 31 entries in order into Screen.screenData, then closes it.
        Display.openPack("/12");
        Screen.screenData = new byte[31][];
        for (int i = 0; i < Screen.screenData.length; i++) {
            Screen.screenData[i] = Display.readPackEntry(i);
        }
        Display.closePack();
    }
}
