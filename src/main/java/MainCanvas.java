/*
 * Applies pixel effects to a layer, chosen by the bits of a shared bitmask. initEffects allocates
 * per-id parameter arrays and an offscreen image, and it must run before any method that reads
 * effectParams. enableEffect and disableEffect toggle the bits. renderEffects then checks the bits
 * in a fixed priority. Scaling (bit 13) draws the layer itself in blocks of rows. The alpha (12),
 * gray blend (9) and band fade (10) effects instead return a processed pixel array. hasAlpha,
 * lastWidth and lastHeight are rewritten on every renderEffects call, so a caller can read them
 * after it returns. releaseResources nulls the buffers again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game display canvas with per-layer pixel effects.
 */
public final class MainCanvas extends Canvas implements GameConstants, Runnable {

    public static int state;

    private static short[] entryOffsets2;

    private static int[] counters;

    private static int[] rowTable;

    private static boolean layoutDirty;

    private static boolean inputLocked;

    public static SoundEngine doorLayer;

    public static SoundEngine bombLayer;

    public static final boolean[] effectEnabled;

    static int[][] grid;

    /** Default width of the effect buffer. */
    static int screenWidth = 240;

    /** Default height of the effect buffer. */
    static int screenHeight = 320;

    /** True once the effect buffer and parameter arrays are set up. */
    private static boolean initialized;

    /** Bitmask of enabled effects, one bit per effect id. */
    static int effectFlags;

    /** Per-effect parameter arrays. Indexed by effect id (0-15). */
    static int[][] effectParams;

    /**
     * Set to the unpremult argument at the start of each renderEffects call. Every path that
     * writes new alpha values then forces it to true.
     */
    static boolean hasAlpha;

    /** The last width set when rendering effects on a buffer. */
    static int lastWidth;

    /** The last height set when rendering effects on a buffer. */
    static int lastHeight;

    /**
     * Mutable offscreen image created by initEffects at bufferWidth by bufferHeight.
     * drawBufferRegion draws into it.
     */
    private static Image buffer;

    /**
     * Graphics of buffer, obtained once when the image is created.
     */
    private static Graphics backBuffer;

    /** Enabled effects among ids 0-4. */
    private static int activeFlags;

    private static int offsetX3;

    private static int offsetY3;

    /**
     * Copied from screenWidth only in initEffects, so changing screenWidth later does not resize
     * an existing buffer.
     */
    private static int bufferWidth;

    private static int bufferHeight;

    private static int elapsed;

    /**
     * Turns pixels gray by copying the red channel into green and blue.
     * With a negative alpha value the original alpha is kept and the blend factor
     * moves green and blue back toward their original values (255 or more returns the source).
     * Otherwise the alpha value is applied: multiplied with the pixel alpha, set on
     * non-magenta pixels only, or set on all pixels.
     */
    private static final int[] blendPixels(int[] source, int[] target, int pixelCount, int blendFactor, int alphaValue, boolean unpremult, boolean rotated) {
        // Pixels are processed from index pixelCount-1 down to 0. A count of 0 leaves target
        // unwritten.
        int i = pixelCount;
        // A negative alphaValue keeps each pixel's alpha and red. blendFactor then picks pure gray
        // (≤0), a partial blend (1-254) or the untouched source (≥255).
        if (alphaValue < 0) {
            if (blendFactor <= 0) {
                while (i != 0) {
                    i--;
                    int c;
                    // Gray is the red channel alone, not an average of channels. For example,
                    // 0xFF336699 gives gray 0x33 and becomes 0xFF333333.
                    int gray = (c = source[i]) >> 16 & 0xFF & 0xFF;
                    target[i] = c & 0xFFFF0000 | (gray << 8 | gray);
                }
            } else if (blendFactor < 255) {
                while (i != 0) {
                    i--;
                    int c;
                    int gray = (c = source[i]) >> 16 & 0xFF & 0xFF;
                    int result = 0;
                    target[i] = c & 0xFFFF0000;
                    // Moves green from gray toward its original by blendFactor/256. With red 200,
                    // green 100 and factor 128: (100-200)*128 = -12800, then >>8 = -50, giving
                    // 150. The arithmetic shift rounds negative differences down, and &0xFF keeps
                    // the result in one byte.
                    result = gray + (((c >> 8 & 0xFF & 0xFF) - gray) * blendFactor >> 8) & 0xFF;
                    target[i] |= result << 8;
                    result = gray + (((c & 0xFF) - gray) * blendFactor >> 8) & 0xFF;
                    target[i] |= result;
                }
            } else {
                // At full strength the source array itself is returned. target is left unwritten,
                // so the caller receives the source reference.
                target = source;
            }
        } else {
            // Every branch below writes new alpha values, so the result is flagged as carrying
            // alpha.
            hasAlpha = true;
            // Multiply mode scales each pixel's own alpha by alphaValue/256 and writes red into
            // all three colour channels. Note that 255*255>>8 = 254, so even alphaValue 255 lowers
            // full alpha by one.
            if (rotated) {
                while (i != 0) {
                    i--;
                    int c;
                    int gray = (c = source[i]) >> 16 & 0xFF & 0xFF;
                    int alpha2 = 0;
                    alpha2 = (c = source[i] >>> 24) * alphaValue >> 8 & 255;
                    target[i] = alpha2 << 24 | gray << 16 | gray << 8 | gray;
                }
            } else if (unpremult) {
                // alphaValue is placed in the top byte unclamped, unlike setAlphaChannel.
                int col = alphaValue << 24;
                while (i != 0) {
                    i--;
                    int c;
                    // A pixel whose red and blue bytes are both 0xFF is treated as the
                    // transparency key and becomes 0, whatever its green byte holds.
                    if (((c = source[i]) & 0xFF00FF) != 0xFF00FF) {
                        int gray = c >> 16 & 0xFF & 0xFF;
                        target[i] = col | gray << 16 | gray << 8 | gray;
                    } else {
                        target[i] = 0;
                    }
                }
            } else {
                // Every pixel gets alphaValue, regardless of its original alpha.
                int col = alphaValue << 24;
                while (i != 0) {
                    i--;
                    int c;
                    int gray = (c = source[i]) >> 16 & 0xFF & 0xFF;
                    target[i] = col | gray << 16 | gray << 8 | gray;
                }
            }
        }
        return target;
    }

    /**
     * Sets the alpha channel of every pixel to the given value, preserving RGB.
     * Three modes: rotated — multiply existing alpha (zero stays zero);
     * unpremult — set alpha on non-transparent pixels only;
     * default — force set alpha on all pixels.
     *
     * @param source      ARGB pixel data
     * @param target      destination buffer
     * @param pixelCount  number of pixels
     * @param alphaValue  alpha value, clamped to 0-255
     * @param unpremult   true: set alpha only on non-transparent pixels
     * @param rotated     true: multiply existing alpha (zero stays zero)
     * @return target array
     */
    private static final int[] setAlphaChannel(int[] source, int[] target, int pixelCount, int alphaValue, boolean unpremult, boolean rotated) {
        // Clamps alphaValue to 0-255. For example, 300 becomes 255 and -5 becomes 0.
        int alpha = (alphaValue < 0 ? 0 : alphaValue > 255 ? 255 : alphaValue) & 0xFF;
        if (rotated) {
            while (pixelCount > 0) {
                pixelCount--;
                int srcAlpha;
                // A fully transparent pixel becomes 0, which clears its RGB too. Otherwise alpha
                // is scaled: source alpha 200 with alpha 128 gives 200*128>>8 = 100.
                if ((srcAlpha = source[pixelCount] >>> 24) != 0) {
                    int alpha2;
                    alpha2 = (alpha2 = srcAlpha * alpha >> 8) & 255;
                    target[pixelCount] = alpha2 << 24 | (source[pixelCount] & 0xFFFFFF);
                } else {
                    target[pixelCount] = 0;
                }
            }
        } else if (unpremult) {
            int col = alpha << 24;
            while (pixelCount > 0) {
                pixelCount--;
                // The mask is 0xFF000000. Any pixel with nonzero alpha gets the clamped value, and
                // this mode tests alpha rather than a colour key.
                if ((source[pixelCount] & -16777216) != 0) {
                    target[pixelCount] = col | (source[pixelCount] & 0xFFFFFF);
                } else {
                    target[pixelCount] = 0;
                }
            }
        } else {
            int col = alpha << 24;
            while (pixelCount > 0) {
                pixelCount--;
                // Every pixel gets the same alpha, even pixels that were fully transparent.
                target[pixelCount] = col | (source[pixelCount] & 0xFFFFFF);
            }
        }
        // Set after all three modes, so it is always true on return.
        hasAlpha = true;
        return target;
    }

    /**
     * Draws the source pixels, then builds a vertical band of a single colour over
     * the opaque pixels, most opaque at the band's centre and fading toward its edges.
     *
     * <p>Parameter slot layout:</p>
     * <ul>
     *   <li>slot[1] = band start column</li>
     *   <li>slot[2] = band width in pixels</li>
     *   <li>slot[3] = band RGB color (without alpha)</li>
     *   <li>slot[4] = non-zero: slot[1] is the band centre in screen coordinates (layerX is subtracted)</li>
     *   <li>slot[5] = fade shift (alpha range = (1 << shift) - 1)</li>
     * </ul>
     */
    private static final int[] applyEdgeFade(Graphics graphics, int[] source, int[] target, int layerX, int layerY, int width, int height, boolean unpremult) {
        // Band columns are those strictly greater than threshold and strictly less than threshold
        // + fadeWidth.
        int threshold = effectParams[10][1];
        int fadeWidth = effectParams[10][2];
        int color = effectParams[10][3] & 0xFFFFFF;
        int fadeShift = effectParams[10][5];
        // With the default shift of 8, alphaMax is 255.
        int alphaMax = (1 << fadeShift) - 1;
        int pixelIdx = 0;
        // Converts a screen-space centre into a layer-local left edge. For example, slot 1 = 100,
        // layerX = 30 and width 40 give 70 - 20 = 50. The band then covers columns 51 to 89,
        // centred on 70.
        if (effectParams[10][4] != 0) {
            int tmp;
            threshold = (tmp = threshold - layerX) - (fadeWidth >> 1);
        }
        // The layer's own pixels are drawn before the band is built, so the returned array holds
        // only the band colour with its alpha.
        drawPixelBlock(graphics, source, 0, width, layerX, layerY, width, height, true);
        // renderEffects passes its resolved multiply flag as this parameter. When false, band
        // alpha is used as is; when true, it is multiplied by the source pixel's alpha.
        if (!unpremult) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int alpha = 0;
                    // fadeWidth below 2 makes this range empty, so the division by fadeWidth >> 1
                    // never meets zero.
                    if (x > threshold && x < threshold + fadeWidth && (source[pixelIdx] & 0xFF000000) != 0) {
                        // Alpha falls linearly with distance from the band centre. With threshold
                        // 0, width 40 and shift 8 the centre is 20. At x = 20, (0-1)/20 truncates
                        // to 0, giving 255. At x = 30, 2559/20 = 127, giving 128. At x = 39,
                        // 4863/20 = 243, giving 12.
                        alpha = alphaMax - (((x - (threshold + (fadeWidth >> 1)) < 0 ? -(x - (threshold + (fadeWidth >> 1))) : x - (threshold + (fadeWidth >> 1))) << fadeShift) - 1) / (fadeWidth >> 1);
                    }
                    // Pixels outside the band, or transparent in the source, get alpha 0 but still
                    // carry the band colour.
                    target[pixelIdx] = (alpha & 255) << 24 | color;
                    pixelIdx++;
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int alpha = 0;
                    if (x > threshold && x < threshold + fadeWidth && (source[pixelIdx] & 0xFF000000) != 0) {
                        // Same fade without the -1. At x = 30 with the numbers above, 2560/20 =
                        // 128, giving 127.
                        alpha = alphaMax - ((x - (threshold + (fadeWidth >> 1)) < 0 ? -(x - (threshold + (fadeWidth >> 1))) : x - (threshold + (fadeWidth >> 1))) << fadeShift) / (fadeWidth >> 1);
                    }
                    int alpha2 = 0;
                    // Band alpha is scaled by the source alpha. A source alpha of 255 with band
                    // alpha 255 gives 254.
                    alpha2 = (alpha2 = source[pixelIdx] >>> 24) * alpha >> 8 & 255;
                    target[pixelIdx] = alpha2 << 24 | color;
                    pixelIdx++;
                }
            }
        }
        hasAlpha = true;
        return target;
    }

    /**
     * Copies the red channel value (bits 16-23) to green and blue channels,
     * producing a grayscale color. Alpha and red are preserved unchanged.
     *
     * @param color source pixel in ARGB format
     * @return pixel with R preserved, G=R, B=R
     */
    static final int copyRedToGreenBlue(int color) {
        // For example, 0x80FF1020 becomes 0x80FFFFFF. This is the same per-pixel step as the
        // pure-gray path of blendPixels.
        int gray = color >> 16 & 0xFF & 0xFF;
        return color & 0xFFFF0000 | (gray << 8 | gray);
    }

    /**
     * Forwards to drawImagePixels with the offscreen buffer image as target, starting at pixel
     * index 0.
     */
    private static final void drawBufferRegion(int[] pixels, int offset, int x, int y, int w, int h, int drawMode) {
        drawImagePixels(buffer, pixels, 0, x, y, w, h, drawMode);
    }

    /**
     * Forwards to drawPixelRegion from index 0, using scanLength as the row stride and fixed
     * values for the remaining arguments.
     */
    private static final void drawPixelBlock(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int w, int h, boolean useAlpha) {
        drawPixelRegion(graphics, pixels, 0, scanLength, x, y, w, h, useAlpha, true, 0, -1, true);
    }

    /**
     * Initialize the effect buffer, allocate slot parameter arrays, and set the
     * defaults of effects 0, 9, 10, 12 and 13.
     */
    private static void initEffects() {
        // Clears all effect bits and counters, so effects enabled before initialisation are lost.
        effectFlags = 0;
        elapsed = 0;
        offsetX3 = 0;
        offsetY3 = 0;
        // The offscreen buffer size is taken from the screen size at this moment.
        bufferWidth = screenWidth;
        bufferHeight = screenHeight;
        (effectParams = new int[16][])[0] = new int[5];
        // Each array is allocated before setupEffect writes into it. Only ids 0, 9, 10, 12 and 13
        // get arrays. The other entries stay null, and reading their parameters throws
        // NullPointerException.
        setupEffect(0);
        effectParams[9] = new int[3];
        setupEffect(9);
        effectParams[10] = new int[6];
        setupEffect(10);
        effectParams[12] = new int[2];
        setupEffect(12);
        effectParams[13] = new int[5];
        setupEffect(13);
        // The image is created after the parameter arrays, and its Graphics is kept for later
        // drawing.
        backBuffer = (buffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
        activeFlags = 0;
        initialized = true;
    }

    /**
     * Set default parameters for a single effect type.
     *
     * @param effect effect identifier (0-15)
     */
    private static void setupEffect(int effect) {
        // Ids 1 and 11, and any id without a case, leave their parameters untouched.
        switch (effect) {
            case 0:
                effectParams[0][4] = 250;
                break;
            case 9:
                // Effect 9 defaults: alphaValue -1 with factor 0 gives pure gray while keeping
                // alpha. Mode -1 defers to the caller's rotated flag.
                effectParams[9][1] = -1;
                effectParams[9][0] = -1;
                effectParams[9][2] = 0;
                break;
            case 10:
                // Effect 10 defaults: band at column 0, 40 wide, white, layer-relative, with shift
                // 8 (alphaMax 255). Mode -1 defers to the caller.
                effectParams[10][1] = 0;
                effectParams[10][2] = 40;
                effectParams[10][3] = 16777215;
                effectParams[10][4] = 0;
                effectParams[10][5] = 8;
                effectParams[10][0] = -1;
                break;
            case 12:
                // Effect 12 defaults to full alpha 255, with mode -1 deferring to the caller's
                // flag.
                effectParams[12][1] = 255;
                effectParams[12][0] = -1;
                break;
            case 13:
                // Effect 13 defaults to 100% on both axes. Alpha -1 selects the bottom-up path
                // that copies source alpha unchanged.
                effectParams[13][1] = 100;
                effectParams[13][2] = -1;
                effectParams[13][0] = -1;
                effectParams[13][3] = 100;
                effectParams[13][4] = 100;
                break;
            case 1:
            case 11:
                break;
        }
    }

    /**
     * Release effect buffer, slot parameters, and clear the initialized flag.
     */
    private static void releaseResources() {
        buffer = null;
        backBuffer = null;
        // Once effectParams is null, disableEffect(0), the strength methods and renderEffects with
        // parameter-reading bits throw NullPointerException until initEffects runs again.
        // enableEffect still works because it only touches the bitmasks.
        for (int i = 0; i < 16; i++) {
            effectParams[i] = null;
        }
        effectParams = null;
        initialized = false;
    }

    /**
     * Enable an effect by setting its bit in the effect flags bitmask.
     * Effects 0-4 are also recorded in the active flags.
     *
     * @param effect      effect identifier (0-15)
     * @param forceChange unused
     */
    static final void enableEffect(int effect, boolean forceChange) {
        // Java masks shift counts to five bits, so an id of 32 or more wraps. For example, id 33
        // sets bit 1.
        effectFlags |= 1 << effect;
        // 0x1F selects ids 0-4, which are also tracked in activeFlags.
        if ((1 << effect & 0x1F) != 0) {
            activeFlags |= 1 << effect;
        }
    }

    /**
     * Disable an effect by clearing its bit in the effect flags bitmask.
     * Effect 0 has special handling: instead of disabling immediately, it
     * sets its state to 2 when below 2; it is only cleared once the state is 3.
     * Effects 0-4 are also cleared from the active flags.
     *
     * @param effect      effect identifier (0-15)
     * @param forceChange unused
     */
    static final void disableEffect(int effect, boolean forceChange) {
        // For effect 0, slot 3 acts as a state. Values 0 or 1 are raised to 2 and a value of 2 is
        // kept, with the bit left set in both cases. The bit is cleared only when slot 3 already
        // equals 3.
        if (effect == 0 && effectParams[0][3] != 3) {
            if (effectParams[0][3] < 2) {
                effectParams[0][3] = 2;
            }
        } else {
            effectFlags &= ~(1 << effect);
            if ((1 << effect & 0x1F) != 0) {
                activeFlags &= ~(1 << effect);
            }
        }
    }

    /**
     * Reset effect slot 0 to its default values.
     */
    private static void resetLayerZero(int p1, int p2, int p3) {
        int[][] state = effectParams;
        // Slots 0-3 are rewritten. Slot 4, set to 250 by setupEffect, is left as is.
        effectParams[0][0] = 0;
        effectParams[0][1] = 102400;
        effectParams[0][2] = 0;
        effectParams[0][3] = 0;
    }

    /**
     * Returns the horizontal scale percentage of the scaling effect (slot 13).
     * If slot 1 is not 100, returns that; otherwise returns slot 3.
     *
     * @return horizontal scale in percent
     */
    static final int getStrengthLow() {
        int strength;
        // Slot 1 at 100 means the per-axis slots apply. For example, slot 1 = 100 and slot 3 = 50
        // return 50. Any other slot 1 value overrides both axes.
        if ((strength = effectParams[13][1]) != 100) {
            return strength;
        }
        return effectParams[13][3];
    }

    /**
     * Returns the vertical scale percentage of the scaling effect (slot 13).
     * If slot 1 is not 100, returns that; otherwise returns slot 4.
     *
     * @return vertical scale in percent
     */
    static final int getStrengthHigh() {
        int strength;
        if ((strength = effectParams[13][1]) != 100) {
            return strength;
        }
        return effectParams[13][4];
    }

    /**
     * Sets the scale percentage: stores it in slot 1 and mirrors it to slots 3 and 4.
     *
     * @param param scale in percent
     */
    static final void setStrength(int param) {
        // Writing all three slots keeps both getters consistent after a uniform change.
        effectParams[13][1] = param;
        effectParams[13][3] = param;
        effectParams[13][4] = param;
    }

    /**
     * Applies the enabled pixel effects to a layer. The scaling effect (13) draws the
     * layer itself; effects 12, 9 and 10 return the processed pixel buffer.
     *
     * @param graphics  target Graphics
     * @param pixels    source pixel data
     * @param layerX    draw X position
     * @param layerY    draw Y position
     * @param width     layer width
     * @param height    layer height
     * @param drawMode  transform bitmask (bit 0 = mirror, bit 2 = swap width and height)
     * @param unpremult true: transparent pixels stay transparent
     * @param rotated   default for multiplying the existing alpha
     * @return processed pixels, or null if nothing is left to draw
     */
    static final int[] renderEffects(Graphics graphics, int[] pixels, int layerX, int layerY, int width, int height, int drawMode, boolean unpremult, boolean rotated) {
        // hasAlpha starts from the caller's flag, and the effect paths may raise it.
        hasAlpha = unpremult;
        lastWidth = width;
        lastHeight = height;
        // 0x5600 covers bits 9, 10, 12 and 14, whose pixels are transformed up front. Scaling (bit
        // 13) does its own transform further down.
        if ((effectFlags & 0x5600) != 0) {
            // Bit 2 swaps the dimensions, so lastWidth and lastHeight report the transformed size.
            if ((drawMode & 4) != 0) {
                lastWidth = height;
                lastHeight = width;
                width = lastWidth;
                height = lastHeight;
            }
            pixels = TileLayer.transform(pixels, width, height, drawMode, null);
        }
        // rawPixels is the output array. In the scaling path its length also limits how many rows
        // are buffered before each draw.
        int[] rawPixels = TileLayer.prepareBuffer(pixels, width, height);

        // Scaling takes priority over every other effect and draws directly, so this branch always
        // returns null.
        if ((effectFlags & 0x2000) != 0) {
            int mode = effectParams[13][0];
            // Mode 1 forces fixed alpha, mode 2 forces multiplied alpha, and any other value
            // (default -1) uses the caller's rotated flag.
            boolean finalRotated = mode == 1 ? false : mode == 2 ? true : rotated;
            int strengthLow = getStrengthLow();
            int strengthHigh = getStrengthHigh();
            int alpha = effectParams[13][2];
            int outIdx = 0;
            int transformMode;
            // The mirror bit is excluded here because mirroring is done by sampling columns in
            // reverse instead of by transforming.
            if ((transformMode = drawMode & ~1) != 0) {
                if ((transformMode & 4) != 0) {
                    lastWidth = height;
                    lastHeight = width;
                    width = lastWidth;
                    height = lastHeight;
                }
                rawPixels = TileLayer.prepareBuffer(pixels = TileLayer.transform(pixels, width, height, transformMode, null), width, height);
            }
            // scaled size, rounded up
            int scaledW = width * strengthLow / 100 + (width * strengthLow % 100 != 0 ? 1 : 0);
            // For example, width 30 at 150% gives 4500/100 = 45 exactly. Width 33 at 50% gives
            // 1650/100 = 16 with remainder 50, so 17.
            int scaledH = height * strengthHigh / 100 + (height * strengthHigh % 100 != 0 ? 1 : 0);
            // A zero or negative scale draws nothing.
            if (scaledW > 0 && scaledH > 0) {
                // 8.8 fixed-point source steps per destination pixel
                int stepX = (width << 8) / scaledW;
                // For example, width 40 scaled to 80 gives step 128, which is half a source pixel
                // per destination pixel.
                int stepY = (height << 8) / scaledH;
                int maxWidth = TileLayer.layerWidth;
                int maxHeight = TileLayer.layerHeight;
                // The unclipped width is kept for computing mirrored sampling starts.
                int fullWidth = scaledW;
                int leftSkip = 0;
                int rightEnd = scaledW;
                int topSkip = 0;
                // Left clip: layerX -10 with scaledW 50 leaves 40 visible columns and skips the
                // first 10 destination columns.
                if (layerX < 0) {
                    if ((scaledW += layerX) <= 0) {
                        return null;
                    }
                    leftSkip = -layerX;
                    layerX = 0;
                }
                // Top clip: topSkip destination rows are skipped, and their source rows are
                // stepped over through the accumulator.
                if (layerY < 0) {
                    if ((scaledH += layerY) <= 0) {
                        return null;
                    }
                    topSkip = -layerY;
                    layerY = 0;
                }
                // Right clip: rightEnd is one past the last visible column, counted in the
                // unclipped row.
                if (layerX + scaledW > maxWidth) {
                    if ((scaledW = maxWidth - layerX) <= 0) {
                        return null;
                    }
                    rightEnd = leftSkip + scaledW;
                }
                int rows;
                // Trims height to the layer bottom, skipping the draw if nothing remains. rows is
                // how many clipped-width rows fit in rawPixels; if not even one fits, nothing is
                // drawn.
                if ((layerY + scaledH <= maxHeight || (scaledH = maxHeight - layerY) > 0) && (rows = rawPixels.length / scaledW) > 0) {
                    int rowsLeft = rows;
                    int drawY = layerY;
                    // With negative alpha, source pixels are copied unchanged, alpha included.
                    if (alpha < 0) {
                        // fill blocks of rows from the bottom up, right to left
                        int blockSize = rows * scaledW;
                        int xStart;
                        int xStep;
                        // Columns are written right to left. Unmirrored, the first sample is
                        // column rightEnd-1 and steps backward. Mirrored, that column maps to
                        // fullWidth - rightEnd and steps forward.
                        if ((drawMode & 1) != 0) {
                            xStart = (fullWidth - rightEnd) * stepX;
                            xStep = stepX;
                        } else {
                            xStart = (rightEnd - 1) * stepX;
                            xStep = -stepX;
                        }
                        int pending;
                        // The bottom block takes the remainder so that every later block is full.
                        // For example, scaledH 25 with rows 10 gives blocks of 5, 10 and 10. An
                        // exact multiple gives a full first block.
                        if ((pending = scaledH - scaledH / rows * rows) == 0) {
                            pending = rows;
                        }
                        int blockRows = pending;
                        int writePos = pending * scaledW;
                        // Top edge of the bottom block. Each later block is placed rows higher.
                        int blockY = layerY + scaledH - pending;
                        int rowCount = scaledH;
                        // Starts one step below the last visible row, because it is decremented
                        // before each use.
                        int accumY = (scaledH + topSkip) * stepY;
                        while (--rowCount >= 0) {
                            // Source row times width is shifted into 8.8 form and added to the
                            // column position, so xPos >> 8 indexes pixels directly.
                            int xPos = (((accumY -= stepY) >> 8) * width << 8) + xStart;
                            int col = rightEnd;
                            while (--col >= leftSkip) {
                                writePos--;
                                // Written backward, so each block fills from its end toward index
                                // 0.
                                rawPixels[writePos] = pixels[xPos >> 8];
                                xPos += xStep;
                            }
                            // Because the first block absorbed the remainder, the last row always
                            // completes a block, and no trailing flush is needed here.
                            if (--pending == 0) {
                                drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, blockY, scaledW, blockRows, unpremult);
                                blockRows = rows;
                                blockY -= rows;
                                pending = rows;
                                writePos = blockSize;
                            }
                        }
                    } else {
                        int xStart;
                        int xStep;
                        // Mirrored sampling starts at the source column for the first visible
                        // destination column, counted from the right edge.
                        if ((drawMode & 1) != 0) {
                            xStart = (fullWidth - leftSkip - 1) * stepX;
                            xStep = -stepX;
                        } else {
                            xStart = leftSkip * stepX;
                            xStep = stepX;
                        }
                        // Three alpha modes follow, matching setAlphaChannel: fixed alpha on all
                        // pixels, fixed alpha with a colour key, or alpha multiplied by the
                        // source.
                        if (!finalRotated && !unpremult) {
                            // Only the low byte is used. For example, 300 becomes 44.
                            int alphaBits = (alpha & 0xFF) << 24;
                            int row = 0;
                            int accumY = topSkip * stepY;
                            while (row < scaledH) {
                                // Start of the source row chosen by the 8.8 vertical accumulator.
                                int rowBase = (accumY >> 8) * width;
                                int col = 0;
                                int xPos = xStart;
                                while (col < scaledW) {
                                    rawPixels[outIdx++] = alphaBits | pixels[rowBase + (xPos >> 8)] & 0xFFFFFF;
                                    col++;
                                    xPos += xStep;
                                }
                                // Draws each full scratch block of rows at drawY, then restarts
                                // filling from index 0.
                                if (--rowsLeft == 0) {
                                    drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, drawY, scaledW, rows, true);
                                    drawY += rows;
                                    rowsLeft = rows;
                                    outIdx = 0;
                                }
                                row++;
                                accumY += stepY;
                            }
                        } else if (!finalRotated && unpremult) {
                            int alphaBits = (alpha & 0xFF) << 24;
                            int row = 0;
                            int accumY = topSkip * stepY;
                            while (row < scaledH) {
                                int rowBase = (accumY >> 8) * width;
                                int col = 0;
                                int xPos = xStart;
                                while (col < scaledW) {
                                    int pixel;
                                    // Only the exact colour 0xFF00FF is keyed out here.
                                    // blendPixels, by contrast, tests only the red and blue bytes.
                                    if ((pixel = pixels[rowBase + (xPos >> 8)] & 0xFFFFFF) != 0xFF00FF) {
                                        rawPixels[outIdx++] = alphaBits | pixel;
                                    } else {
                                        rawPixels[outIdx++] = 0;
                                    }
                                    col++;
                                    xPos += xStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, drawY, scaledW, rows, true);
                                    drawY += rows;
                                    rowsLeft = rows;
                                    outIdx = 0;
                                }
                                row++;
                                accumY += stepY;
                            }
                        } else {
                            int row = 0;
                            int accumY = topSkip * stepY;
                            while (row < scaledH) {
                                int rowBase = (accumY >> 8) * width;
                                int col = 0;
                                int xPos = xStart;
                                while (col < scaledW) {
                                    int srcIdx = rowBase + (xPos >> 8);
                                    // Scales source alpha. For example, 255*128>>8 = 127.
                                    int alphaBits = ((pixels[srcIdx] >>> 24) * alpha >> 8 & 0xFF) << 24;
                                    rawPixels[outIdx++] = alphaBits | pixels[srcIdx] & 0xFFFFFF;
                                    col++;
                                    xPos += xStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, drawY, scaledW, rows, true);
                                    drawY += rows;
                                    rowsLeft = rows;
                                    outIdx = 0;
                                }
                                row++;
                                accumY += stepY;
                            }
                        }
                        // Draws leftover rows that did not fill a block. For example, scaledH 25
                        // with rows 10 leaves a final 5-row draw.
                        if (rowsLeft != rows) {
                            drawPixelBlock(graphics, rawPixels, 0, scaledW, layerX, drawY, scaledW, rows - rowsLeft, true);
                        }
                    }
                }
                // The layer has already been drawn block by block, so there is no array to return.
                return null;
            }
            return null;
        } else if ((effectFlags & 0x1000) != 0) {
            int mode = effectParams[12][0];
            boolean finalRotated = mode == 1 ? false : mode == 2 ? true : rotated;
            // Uses the possibly transformed size, so width*height matches the transformed pixel
            // array.
            return setAlphaChannel(pixels, rawPixels, width * height, effectParams[12][1], unpremult, finalRotated);
        } else if ((effectFlags & 0x200) != 0) {
            int mode = effectParams[9][0];
            boolean finalRotated = mode == 1 ? false : mode == 2 ? true : rotated;
            // Slot 2 is the blend factor and slot 1 the alpha value, in the order blendPixels
            // expects.
            return blendPixels(pixels, rawPixels, width * height, effectParams[9][2], effectParams[9][1], unpremult, finalRotated);
        } else if ((effectFlags & 0x400) != 0) {
            // Resolves the multiply flag the same way as the other effects and passes it as
            // applyEdgeFade's unpremult argument.
            int mode = effectParams[10][0];
            boolean finalRotated;
            if (mode == 1) {
                finalRotated = false;
            } else if (mode == 2) {
                finalRotated = true;
            } else {
                finalRotated = rotated;
            }
            return applyEdgeFade(graphics, pixels, rawPixels, layerX, layerY, width, height, finalRotated);
        } else {
            if ((effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0 && (effectFlags & 0x4000) == 0) {
                int mask = effectFlags;
            }
            // None of the pixel-producing effects 9, 10, 12 or 13 is enabled, so the caller gets
            // null.
            return null;
        }
    }
}
