/*
 * Composites pixels in software and draws gradients for a MIDP Canvas. blitTransformed clips a
 * rectangle against the Graphics clip and can read the background into an ARGB buffer, which it
 * spreads to full stride. It then runs one or more blend passes that read a source image through a
 * flip or axis-swap mapping and overwrite that buffer in place, and it leaves the buffer size and
 * an alpha flag in static fields for the caller. fillGradientRect interpolates between two RGB
 * colours in 16.16 fixed point, one line per step. drawGradientLine draws an anti-aliased line
 * whose alpha fades along its length, writing two weighted pixels per step through a shared line
 * buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class CodecConfig extends Canvas implements Constants, Runnable {
    public static int primaryState;
    public static int secondaryState;
    private static int[] intTable;
    /**
     * Written only by blitTransformed at the end of a successful blend: the size of the dst layout
     * it produced, and whether the alpha it stamped into every pixel was below 255.
     */
    static boolean hasAlpha;
    static int lastWidth;
    static int lastHeight;

    /**
     * src is a row-major width by height image and dst must hold at least destWidth*destHeight
     * ints. dst is filled in destination order and returned. When nothing is visible, src is
     * returned instead and the static fields are left unchanged.
     */
    static final int[] blitTransformed(Graphics graphics, int[] src, int[] dst, int x, int y, int width,
            int height, int transform, int blendFlags, int alpha, int renderMode, boolean readBackground) {
        int offsetX = 0;
        int offsetY = 0;
        int destWidth = width;
        int destHeight = height;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // bit 4 of the transform swaps the axes
        if ((transform & 4) != 0) {
            destWidth = height;
            destHeight = width;
        }

        // Right and bottom edges are clipped first, then left and top. offsetX and offsetY record
        // where the visible area starts inside the full destination, and x and y move to the clip
        // corner. Example: x -3, clipX 0, destWidth 10 and a wide clip give offsetX 3,
        // visibleWidth 7 and x 0.
        int visibleWidth = destWidth;
        int visibleHeight = destHeight;
        if (y + visibleHeight > clipHeight + clipY) {
            visibleHeight = clipHeight + clipY - y;
        }

        if (x + visibleWidth > clipWidth + clipX) {
            visibleWidth = clipWidth + clipX - x;
        }

        if (x < clipX) {
            offsetX = clipX - x;
            visibleWidth -= offsetX;
            x += offsetX;
        }

        if (y < clipY) {
            offsetY = clipY - y;
            visibleHeight -= offsetY;
            y += offsetY;
        }

        if (destWidth <= 0 || visibleWidth <= 0) {
            return src;
        }

        if (destHeight <= 0 || visibleHeight <= 0) {
            return src;
        }

        // The visible area is packed at the start of dst with stride visibleWidth, as the
        // arguments give, which is why the next loop must re-space it.
        if (readBackground) {
            drawBufferRegion(dst, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
        }

        // spread the clipped rows out to the full destination stride
        if (visibleWidth != destWidth || visibleHeight != destHeight) {
            // Rows move from last to first because each target index is at least its source index
            // (destWidth >= visibleWidth), so a forward pass would overwrite rows not yet moved.
            // Pixels outside the visible area keep whatever dst held before.
            for (int row = visibleHeight - 1; row >= 0; row--) {
                System.arraycopy(dst, row * visibleWidth, dst, offsetX + (row + offsetY) * destWidth, visibleWidth);
            }
        }

        if ((transform & 4) != 0) {
            int startRow = 0;
            int endRow = destHeight;
            int rowStep = 1;
            if ((transform & 1) != 0) {
                startRow = destHeight - 1;
                endRow = -1;
                rowStep = -1;
            }

            // In the swapped case the source stride is width, which equals destHeight, so a
            // columnStep of -destHeight moves up one source row. With no bit 2, destination column
            // k reads source row destWidth-1-k at source column r, a quarter turn. Bit 2 starts at
            // source row 0 and steps down instead, and bit 1 reverses which source column each
            // destination row reads.
            int lastColumn = destWidth - 1;
            int columnStep = -destHeight;
            int columnBase = (destWidth - 1) * destHeight;
            if ((transform & 2) != 0) {
                columnStep = destHeight;
                columnBase = 0;
            }

            int rowStride = rowStep;
            int rowOffset = startRow;
            // Each flag is tested on its own, so several set bits run their passes one after
            // another in the order add, multiply, overlay, dodge. Each pass reads the previous
            // pass's result from dst.
            if ((blendFlags & 0x20) != 0) {
                blendAdd(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }

            if ((blendFlags & 0x40) != 0) {
                blendMultiply(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }

            if ((blendFlags & 0x80) != 0) {
                blendScreenAlpha(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha, renderMode);
            }

            if ((blendFlags & 0x100) != 0) {
                blendColorDodge(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }
        } else {
            // Without the swap, bit 2 flips vertically, so destination row i reads source row
            // destHeight-1-i. Bit 1 flips horizontally by reading each source row from its last
            // pixel backwards.
            int startRow = 0;
            int endRow = destHeight;
            int rowStep = 1;
            if ((transform & 2) != 0) {
                startRow = destHeight - 1;
                endRow = -1;
                rowStep = -1;
            }

            int lastColumn = destWidth - 1;
            int columnStep = 1;
            int columnBase = 0;
            if ((transform & 1) != 0) {
                columnStep = -1;
                columnBase = destWidth - 1;
            }

            // Row offsets are scaled by width, the source stride. Example: width 8, height 4 and
            // bit 2 start at source index 24 and move back 8 per row.
            int rowStride = rowStep * width;
            int rowOffset = startRow * width;
            if ((blendFlags & 0x20) != 0) {
                blendAdd(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }

            if ((blendFlags & 0x40) != 0) {
                blendMultiply(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }

            if ((blendFlags & 0x80) != 0) {
                blendScreenAlpha(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha, renderMode);
            }

            if ((blendFlags & 0x100) != 0) {
                blendColorDodge(src, rowOffset, columnBase, rowStride, dst, startRow, rowStep, endRow, lastColumn, columnStep, alpha);
            }
        }

        lastWidth = destWidth;
        lastHeight = destHeight;
        hasAlpha = alpha < 255;
        return dst;
    }

    /**
     * Per channel, a value below 128 multiplies (a*b>>7, that is 2ab/256) and any other value
     * screens (255-((255-a)*(255-b)>>7)). Mode 0 tests the source channel and any other mode tests
     * the destination channel. Results stay within 0..255 without clamping, since the largest
     * multiply is 127*255>>7 = 253. Every output pixel gets alpha as its top byte, discarding the
     * old alpha.
     */
    private static final void blendScreenAlpha(int[] src, int rowOffset, int columnBase, int rowStride, int[] dst,
            int startRow, int rowStep, int endRow, int lastColumn, int columnStep, int alpha, int mode) {
        int dstIndex = 0;
        if (mode == 0) {
            // the source pixel decides between multiply and screen
            for (int row = startRow; row != endRow; row += rowStep) {
                int srcIndex = rowOffset + columnBase;
                for (int column = lastColumn; column >= 0; column--) {
                    int dstPixel = dst[dstIndex];
                    int srcPixel = src[srcIndex];
                    int dstRed = dstPixel >> 16 & 0xff;
                    int dstGreen = dstPixel >> 8 & 0xff;
                    int dstBlue = dstPixel & 0xff;
                    int srcRed = srcPixel >> 16 & 0xff;
                    int srcGreen = srcPixel >> 8 & 0xff;
                    int srcBlue = srcPixel & 0xff;
                    int red;
                    // Example: srcRed 64 with dstRed 200 gives 64*200>>7 = 100. srcRed 200 with
                    // dstRed 100 gives 255-(55*155>>7) = 255-66 = 189.
                    if (srcRed < 128) {
                        red = srcRed * dstRed >> 7;
                    } else {
                        red = 255 - ((255 - srcRed) * (255 - dstRed) >> 7);
                    }

                    int green;
                    if (srcGreen < 128) {
                        green = srcGreen * dstGreen >> 7;
                    } else {
                        green = 255 - ((255 - srcGreen) * (255 - dstGreen) >> 7);
                    }

                    int blue;
                    if (srcBlue < 128) {
                        blue = srcBlue * dstBlue >> 7;
                    } else {
                        blue = 255 - ((255 - srcBlue) * (255 - dstBlue) >> 7);
                    }

                    dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += columnStep;
                    dstIndex++;
                }

                // dst is walked strictly in sequence, while srcIndex restarts at rowOffset plus
                // columnBase, so each destination row begins a fresh source row or column as
                // blitTransformed mapped it.
                rowOffset += rowStride;
            }
            return;
        }

        // the destination pixel decides between multiply and screen
        for (int row = startRow; row != endRow; row += rowStep) {
            int srcIndex = rowOffset + columnBase;
            for (int column = lastColumn; column >= 0; column--) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];
                int srcRed = srcPixel >> 16 & 0xff;
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int dstRed = dstPixel >> 16 & 0xff;
                int dstGreen = dstPixel >> 8 & 0xff;
                int dstBlue = dstPixel & 0xff;
                int red;
                if (dstRed < 128) {
                    red = dstRed * srcRed >> 7;
                } else {
                    red = 255 - ((255 - dstRed) * (255 - srcRed) >> 7);
                }

                int green;
                if (dstGreen < 128) {
                    green = dstGreen * srcGreen >> 7;
                } else {
                    green = 255 - ((255 - dstGreen) * (255 - srcGreen) >> 7);
                }

                int blue;
                if (dstBlue < 128) {
                    blue = dstBlue * srcBlue >> 7;
                } else {
                    blue = 255 - ((255 - dstBlue) * (255 - srcBlue) >> 7);
                }

                dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += columnStep;
                dstIndex++;
            }

            rowOffset += rowStride;
        }
    }

    /**
     * Colour dodge: each channel becomes dst*256/(255-src), capped at 255, and the alpha argument
     * replaces the top byte. A source channel of 255 maps straight to 255, which also keeps the
     * divisor from being zero.
     */
    private static final void blendColorDodge(int[] src, int rowOffset, int columnBase, int rowStride, int[] dst,
            int startRow, int rowStep, int endRow, int lastColumn, int columnStep, int alpha) {
        int dstIndex = 0;
        for (int row = startRow; row != endRow; row += rowStep) {
            int srcIndex = rowOffset + columnBase;
            for (int column = lastColumn; column >= 0; column--) {
                int dstPixel = dst[dstIndex];
                int srcPixel = src[srcIndex];
                int dstRed = dstPixel >> 16 & 0xff;
                int dstGreen = dstPixel >> 8 & 0xff;
                int dstBlue = dstPixel & 0xff;
                int srcRed = srcPixel >> 16 & 0xff;
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int red;
                // Example: dstRed 100 with srcRed 55 gives 25600/200 = 128. With srcRed 155 it
                // gives 25600/100 = 256, which is capped to 255.
                if (srcRed == 255) {
                    red = 255;
                } else if ((red = (dstRed << 8) / (255 - srcRed)) > 255) {
                    red = 255;
                }

                int green;
                if (srcGreen == 255) {
                    green = 255;
                } else if ((green = (dstGreen << 8) / (255 - srcGreen)) > 255) {
                    green = 255;
                }

                int blue;
                if (srcBlue == 255) {
                    blue = 255;
                } else if ((blue = (dstBlue << 8) / (255 - srcBlue)) > 255) {
                    blue = 255;
                }

                dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += columnStep;
                dstIndex++;
            }

            rowOffset += rowStride;
        }
    }

    /**
     * direction picks the edge that gets startColor: 4 draws columns right to left, 8 columns left
     * to right, 16 rows from the bottom up and 32 rows from the top down. Any other value draws
     * nothing. Only the RGB bytes of both colours are used.
     */
    public static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor,
            int endColor, int direction) {
        int startRed = startColor >> 16 & 0xff;
        int startGreen = startColor >> 8 & 0xff;
        int startBlue = startColor & 0xff;
        int endRed = endColor >> 16 & 0xff;
        int endGreen = endColor >> 8 & 0xff;
        int endBlue = endColor & 0xff;
        int redDiff = endRed - startRed;
        int greenDiff = endGreen - startGreen;
        int blueDiff = endBlue - startBlue;
        int right = x + width - 1;
        int bottom = y + height - 1;
        // colour channels in 16.16 fixed point
        int currentRed = startRed << 16;
        int currentGreen = startGreen << 16;
        int currentBlue = startBlue << 16;
        if (direction == 4) {
            // The step divides by width-1 so that the last of the width columns lands on endColor.
            // Example: red 0 to 255 over width 6 gives span 5, a redStep of 51<<16, and columns 0,
            // 51, 102, 153, 204, 255.
            int span = right - x;
            int redStep = (redDiff << 16) / span;
            int greenStep = (greenDiff << 16) / span;
            int blueStep = (blueDiff << 16) / span;
            for (int column = right; column >= x; column--) {
                int blue = currentBlue >> 16;
                int green = currentGreen >> 16;
                int red = currentRed >> 16;
                graphics.setColor(red << 16 | green << 8 | blue);
                drawLine(graphics, column, y, column, bottom);
                currentRed += redStep;
                currentGreen += greenStep;
                currentBlue += blueStep;
            }
            return;
        }

        if (direction == 8) {
            int span = right - x;
            int redStep = (redDiff << 16) / span;
            int greenStep = (greenDiff << 16) / span;
            int blueStep = (blueDiff << 16) / span;
            for (int column = x; column <= right; column++) {
                int blue = currentBlue >> 16;
                int green = currentGreen >> 16;
                int red = currentRed >> 16;
                graphics.setColor(red << 16 | green << 8 | blue);
                drawLine(graphics, column, y, column, bottom);
                currentRed += redStep;
                currentGreen += greenStep;
                currentBlue += blueStep;
            }
            return;
        }

        if (direction == 16) {
            // The same scheme runs vertically with span height-1. Direction 16 begins at the
            // bottom row and direction 32 at the top row.
            int span = bottom - y;
            int redStep = (redDiff << 16) / span;
            int greenStep = (greenDiff << 16) / span;
            int blueStep = (blueDiff << 16) / span;
            for (int row = bottom; row >= y; row--) {
                int blue = currentBlue >> 16;
                int green = currentGreen >> 16;
                int red = currentRed >> 16;
                graphics.setColor(red << 16 | green << 8 | blue);
                drawLine(graphics, x, row, right, row);
                currentRed += redStep;
                currentGreen += greenStep;
                currentBlue += blueStep;
            }
            return;
        }

        if (direction == 32) {
            int span = bottom - y;
            int redStep = (redDiff << 16) / span;
            int greenStep = (greenDiff << 16) / span;
            int blueStep = (blueDiff << 16) / span;
            for (int row = y; row <= bottom; row++) {
                int blue = currentBlue >> 16;
                int green = currentGreen >> 16;
                int red = currentRed >> 16;
                graphics.setColor(red << 16 | green << 8 | blue);
                drawLine(graphics, x, row, right, row);
                currentRed += redStep;
                currentGreen += greenStep;
                currentBlue += blueStep;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    // Touch input is ignored.
    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Steps along the major axis and splits each step's coverage between two neighbouring pixels
     * on the minor axis. Alpha moves linearly from startAlpha to endAlpha, which are taken as
     * 0..255. color is ORed under the computed alpha, so any bits it has above 0xffffff merge into
     * that alpha.
     */
    private static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int color,
            int startAlpha, int endAlpha) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
            // mostly horizontal: one column at a time, two vertically blended pixels each
            if (x2 < x1) {
                // Endpoints and their alphas swap together, so the loop always runs with
                // increasing x while each end keeps its own alpha.
                int temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
                temp = startAlpha;
                startAlpha = endAlpha;
                endAlpha = temp;
            }

            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if (spanX != 0) {
                // slope is dy/dx in 16.16 fixed point. Example: from (0,0) to (4,1) it is 0x4000,
                // a quarter pixel per column.
                slope = (spanY << 16) / spanX;
            }

            int startX = x1;
            int yFixed = (y1 << 16) + slope;
            int endX = x2;
            int alphaStep = 0;
            if (spanX != 0) {
                alphaStep = (endAlpha - startAlpha << 16) / spanX;
            }

            int[] pixels = TileLayer.getLineBuffer((int[]) null);
            int alphaFixed = startAlpha << 16;
            boolean started = false;
            // The column range is clamped to the clip, with lastX exclusive. The y position and
            // alpha then advance by the skipped columns, so the visible part lies on the same line
            // as if drawing had started at x1.
            int firstX = startX > graphics.getClipX() ? startX : graphics.getClipX();
            int lastX = endX < graphics.getClipX() + graphics.getClipWidth() ? endX
                    : graphics.getClipX() + graphics.getClipWidth();
            int skipped = firstX - startX;
            yFixed += slope * skipped;
            alphaFixed += alphaStep * skipped;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();
            for (int column = firstX; column < lastX; column++) {
                int row = yFixed >> 16;
                // A straight line crosses the clip's row band only once. After the first drawn
                // pixel, the first column outside the band means no later column can be visible,
                // so the method returns.
                if (row >= clipTop && row < clipBottom) {
                    started = true;
                    int fraction = yFixed & 0xffff;
                    int inverse = 65535 - fraction;
                    // The 16-bit fraction is cut to an 8-bit weight and multiplied by the 16.16
                    // alpha, and only the top byte is kept, giving weight*alpha/256. Example:
                    // alpha 255 with fraction 0x4000 gives weights 191 and 64, and alphas 190 and
                    // 63. The product can pass Integer.MAX_VALUE and turn negative, but it fits in
                    // 32 bits, so the kept byte is still right.
                    pixels[0] = (inverse >> 8) * alphaFixed & ~0xffffff | color;
                    pixels[1] = (fraction >> 8) * alphaFixed & ~0xffffff | color;
                    // The block arguments 1 and 2 (2 and 1 in the other branch) lay the pair out
                    // along the minor axis. pixels[0] carries the inverse weight for row, and
                    // pixels[1] carries the fraction.
                    drawPixels(graphics, pixels, 0, 1, column, row, 1, 2, true, true, 0, -1, true);
                    yFixed += slope;
                    alphaFixed += alphaStep;
                } else {
                    yFixed += slope;
                    alphaFixed += alphaStep;
                    if (started) {
                        return;
                    }
                }
            }
            return;
        }

        // mostly vertical: one row at a time, two horizontally blended pixels each
        if (y2 < y1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
            temp = y1;
            y1 = y2;
            y2 = temp;
            temp = startAlpha;
            startAlpha = endAlpha;
            endAlpha = temp;
        }

        int spanX = x2 - x1;
        int spanY = y2 - y1;
        int slope = 0;
        if (spanY != 0) {
            slope = (spanX << 16) / spanY;
        }

        int startY = y1;
        int xFixed = (x1 << 16) + slope;
        int endY = y2;
        int alphaStep = 0;
        if (spanY != 0) {
            alphaStep = (endAlpha - startAlpha << 16) / spanY;
        }

        int alphaFixed = startAlpha << 16;
        int[] pixels = TileLayer.lineBuffer;
        boolean started = false;
        int firstY = startY > graphics.getClipY() ? startY : graphics.getClipY();
        int lastY = endY < graphics.getClipY() + graphics.getClipHeight() ? endY
                : graphics.getClipY() + graphics.getClipHeight();
        int skipped = firstY - startY;
        xFixed += slope * skipped;
        alphaFixed += alphaStep * skipped;
        int clipRight = graphics.getClipX() + graphics.getClipWidth();
        int clipLeft = graphics.getClipX();
        // As in the horizontal branch, leaving the clip's column band after the first drawn pixel
        // ends the line early.
        for (int row = firstY; row < lastY; row++) {
            int column = xFixed >> 16;
            if (column >= clipLeft && column < clipRight) {
                started = true;
                int fraction = xFixed & 0xffff;
                int inverse = 65535 - fraction;
                pixels[0] = (inverse >> 8) * alphaFixed & ~0xffffff | color;
                pixels[1] = (fraction >> 8) * alphaFixed & ~0xffffff | color;
                drawPixels(graphics, pixels, 0, 2, column, row, 2, 1, true, true, 0, -1, true);
                xFixed += slope;
                alphaFixed += alphaStep;
            } else {
                xFixed += slope;
                alphaFixed += alphaStep;
                if (started) {
                    return;
                }
            }
        }
    }
}
