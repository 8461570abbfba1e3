import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite, tileset or font loaded from one archive entry (CodecConfig.createWidgetFull), plus the
 * shared pixel scratch buffers of the canvas's effects. No art exists: a frame or tile draws as a
 * filled box of its size in the colour of the current palette (or its own colour, see t+3), and
 * a font draws and measures its text with the host's default font in the palette's colour.
 *
 * Sprite entry (the bytes load(data, offset) reads from offset on). Little-endian; s16 is a signed
 * 16-bit word, u16 an unsigned one, u8 a byte, argb a 32-bit colour 0xAARRGGBB. Byte offsets are
 * from the start of the entry; each section follows the previous one with no padding.
 *   0        u16  F, the frame count
 *   2        F records of 10 bytes, frame f at 2 + 10*f:
 *              +0 s16 x, +2 s16 y, +4 s16 w, +6 s16 h: the frame's box relative to its origin
 *              +8 s16 tile: the tile this frame shows (mapTile), -1 none
 *   a=2+10F  u16  A, the animation count
 *   a+2      A animations back to back, each:
 *              u16 n, the number of its frames (at least 1), then n records of 8 bytes:
 *              +0 s16 frame id, +2 s16 duration in units of 62 ms (0 holds the frame),
 *              +4 s16 offset x, +6 s16 offset y (the frame's origin from the animation's)
 *   p        u16  P, the palette count (at least 1), then P argb colours, palette i at p+2+4i
 *   m=p+2+4P u16  M, the module map count, then M maps of P argb colours each: map k at
 *              m+2+4Pk holds the colour of palette 0..P-1 drawn through that map
 *   t=m+2+4PM u16 T, the tile count; tiles are 16x16 boxes at the cell's corner
 *   t+2      u8   font line height in pixels; 0 = not a font
 *   t+3      optional, to the end of the entry: u16 K, K argb own colours of frames 0..K-1, then
 *              u16 L, L argb own colours of tiles 0..L-1. Drawn in palette 0 with no module
 *              map, a frame or tile with an own colour (alpha not 0) takes it instead.
 * Record (loadRecord(index, data), from offset 0): u16 n, then n argb colours: module map
 * `index`, the colour of palette 0..n-1 through it (it replaces map `index` of the entry).
 *
 * A colour whose alpha byte is 0 draws nothing.
 */
final class TileLayer {

    /** Right and bottom clip limits of the scaling effect: the screen. */
    static final int layerWidth = 240;
    static final int layerHeight = 320;

    /**
     * Shared ARGB scratch of 16 screen rows: the smear effect works in bands of (length / width -
     * 1) rows and the line drawer uses its first two ints.
     */
    static int[] lineBuffer = new int[layerWidth * 16];
    private static int[] transformA, transformB, prepared;

    /** Width in pixels of the text measured by the last measureText. */
    static int textWidth;

    /** Frame boxes, 4 shorts per frame: x, y, w, h relative to the frame's origin. */
    short[] frameBoxes;
    /** The host font once a font entry is loaded, otherwise null. */
    Font font;
    /** Extra pixels between two lines of text. */
    int lineSpacing;
    /** Line height of the text in pixels (from the entry; callers may change it). */
    int lineHeight;

    private short[] frameTiles;
    private short[][] anims;
    private int[] palettes;
    private int[][] maps;
    private int[][] builtPalettes;
    private int tileCount;
    private int palette;
    private int moduleMap = -1;
    private boolean enabled;
    private boolean looping;
    private int drawMode = 1;
    private int alpha = 255;
    private int charSpacing;
    private int spaceWidth;
    private short[] glyphs;
    private int[] frameColours, tileColours;

    /** Reads a sprite entry (format above) from data at offset. */
    void load(byte[] data, int offset) {
        int at = offset;
        int frames = u16(data, at);
        at += 2;
        frameBoxes = new short[frames * 4];
        frameTiles = new short[frames];
        for (int f = 0; f < frames; f++, at += 10) {
            for (int k = 0; k < 4; k++) {
                frameBoxes[f * 4 + k] = (short) u16(data, at + 2 * k);
            }
            frameTiles[f] = (short) u16(data, at + 8);
        }
        anims = new short[u16(data, at)][];
        at += 2;
        for (int a = 0; a < anims.length; a++) {
            int n = u16(data, at) * 4;
            at += 2;
            anims[a] = new short[n];
            for (int k = 0; k < n; k++, at += 2) {
                anims[a][k] = (short) u16(data, at);
            }
        }
        palettes = colours(data, at, u16(data, at));
        at += 2 + 4 * palettes.length;
        maps = new int[u16(data, at)][];
        at += 2;
        for (int k = 0; k < maps.length; k++, at += 4 * palettes.length) {
            maps[k] = colours(data, at - 2, palettes.length);
        }
        builtPalettes = new int[palettes.length][];
        tileCount = u16(data, at);
        lineHeight = data[at + 2] & 0xff;
        if (lineHeight > 0) {
            font = Font.getDefaultFont();
            spaceWidth = font.charWidth(' ');
        }
        at += 3;
        if (at + 2 <= data.length) {
            frameColours = colours(data, at, u16(data, at));
            at += 2 + 4 * frameColours.length;
            tileColours = colours(data, at, u16(data, at));
        }
    }

    /** Loads module map index from a record (format above). */
    void loadRecord(int index, byte[] data) {
        if (index >= maps.length) {
            int[][] grown = new int[index + 1][];
            System.arraycopy(maps, 0, grown, 0, maps.length);
            maps = grown;
        }
        maps[index] = colours(data, 0, u16(data, 0));
    }

    /** Past the last frame of an animation, true wraps to its first frame, false holds the last. */
    void setLooping(boolean b) {
        looping = b;
    }

    /**
     * Builds palette p for the frames and tiles first..last (last -1: to the end), in the colour of
     * module map `map` (-1: the palette's own colour). A later build of p replaces the earlier one.
     */
    void buildPalette(int p, int first, int last, int map) {
        builtPalettes[p] = new int[] {first, last, map < 0 ? palettes[p] : maps[map][p], map};
    }

    /** true: frames and tiles draw only where their palette was built; false: all of them draw. */
    void setEnabled(boolean b) {
        enabled = b;
    }

    /** Selects module map v for drawing (its colour of the current palette); -1 none. */
    void setModuleMap(int v) {
        moduleMap = v;
    }

    /** Selects palette p for the frames, tiles and text drawn next. */
    void setColor(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    /** 0: the tile maps drawn with this tileset hold tile ids; otherwise frame ids (default). */
    void setMode(int mode) {
        drawMode = mode;
    }

    int getDrawMode() {
        return drawMode;
    }

    /** Opacity 0..255 of the frames and tiles drawn (255 at load). */
    int getAlpha() {
        return alpha;
    }

    void setAlpha(int a) {
        alpha = a;
    }

    void release() {
        frameBoxes = frameTiles = glyphs = null;
        anims = null;
        frameColours = tileColours = null;
        palettes = null;
        maps = builtPalettes = null;
        font = null;
        tileCount = 0;
    }

    // ---- frames and animations --------------------------------------------------------------

    int getFrameCount(int anim) {
        return anims[anim].length >> 2;
    }

    int getFrameId(int anim, int i) {
        return anims[anim][step(anim, i) * 4];
    }

    int getFrameDuration(int anim, int i) {
        return anims[anim][step(anim, i) * 4 + 1];
    }

    int getOffsetX(int anim, int i) {
        return anims[anim][step(anim, i) * 4 + 2];
    }

    int getOffsetY(int anim, int i) {
        return anims[anim][step(anim, i) * 4 + 3];
    }

    int getSpriteWidth(int frame) {
        return frameBoxes[frame * 4 + 2];
    }

    /** The tile that frame shows; frames have a single part, so k is 0. */
    int mapTile(int frame, int k) {
        return frameTiles[frame];
    }

    /**
     * Draws frame with its origin at x, y. Flags bit 1 mirrors it about the origin in x, bit 2 in
     * y, so a 16x16 frame at (0, 0) flipped and drawn at x + 16 covers x..x+15 again. a and b are
     * unused (callers pass 0).
     */
    void drawSprite(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        int colour = colourOf(frame, frameBoxes.length >> 2, frameColours);
        if (colour >>> 24 == 0) {
            return;
        }
        int f = frame * 4;
        int left = (flags & 1) != 0 ? x - frameBoxes[f] - frameBoxes[f + 2] : x + frameBoxes[f];
        int top = (flags & 2) != 0 ? y - frameBoxes[f + 1] - frameBoxes[f + 3] : y + frameBoxes[f + 1];
        box(g, colour, left, top, frameBoxes[f + 2], frameBoxes[f + 3]);
    }

    /** Draws frame i of anim at x, y plus its offset (mirrored with the flags). */
    void drawFrame(Graphics g, int anim, int i, int x, int y, int flags, int a, int b) {
        int dx = getOffsetX(anim, i);
        int dy = getOffsetY(anim, i);
        drawSprite(g, getFrameId(anim, i), (flags & 1) != 0 ? x - dx : x + dx,
                (flags & 2) != 0 ? y - dy : y + dy, flags, a, b);
    }

    /** Draws a 16x16 tile at x, y; a flip keeps it in place (a blank tile looks the same). */
    void drawTile(Graphics g, int tile, int x, int y, int flags) {
        int colour = colourOf(tile, tileCount, tileColours);
        if (colour >>> 24 != 0) {
            box(g, colour, x, y, 16, 16);
        }
    }

    /**
     * Blends a tile over w x h pixels of background (the image g draws into) at x, y: mode 2
     * adds, 3 multiplies, 4 overlays (multiply below 128, screen above), 5 colour-dodges. A blank
     * tile looks the same flipped, so the flags change nothing.
     */
    void drawBlended(Graphics g, int tile, Image background, int mode, int x, int y, int w, int h, int flags) {
        int colour = colourOf(tile, tileCount, tileColours);
        int x0 = Math.max(x, 0);
        int y0 = Math.max(y, 0);
        int bw = Math.min(x + w, background.getWidth()) - x0;
        int bh = Math.min(y + h, background.getHeight()) - y0;
        if (colour >>> 24 == 0 || bw <= 0 || bh <= 0) {
            return;
        }
        int[] px = prepareBuffer(null, bw, bh);
        background.getRGB(px, 0, bw, x0, y0, bw, bh);
        for (int i = bw * bh - 1; i >= 0; i--) {
            int out = 0xff000000;
            for (int s = 0; s < 24; s += 8) {
                out |= blend(mode, px[i] >> s & 0xff, colour >> s & 0xff) << s;
            }
            px[i] = out;
        }
        g.drawRGB(px, 0, bw, x0, y0, bw, bh, false);
    }

    // ---- text -------------------------------------------------------------------------------

    /** Character map shared by the fonts: characters c with no map[c] >= 0 have no glyph. */
    void setGlyphMap(short[] map) {
        glyphs = map;
    }

    /** Width in pixels of a space. */
    void setSpaceWidth(int width) {
        spaceWidth = width;
    }

    /** Extra pixels between two characters. */
    void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    int getLineHeight() {
        return lineHeight;
    }

    /** Measures s into textWidth. The second argument is unused (callers pass null). */
    void measureText(String s, Object unused) {
        textWidth = width(s, 0, s.length());
    }

    /**
     * Wraps s into lines at most maxWidth wide, breaking at spaces (the space is dropped) and at
     * '\n'; a word wider than a line is cut. Returns {line count, start, end, start, end, ...}
     * with end exclusive. b is unused (callers pass false).
     */
    short[] layoutText(String s, int maxWidth, boolean b) {
        int n = s.length();
        short[] out = new short[1 + 2 * (n + 1)];
        int lines = 0;
        int start = 0;
        while (start < n) {
            int end = start;
            int cut = -1;
            int sum = 0;
            while (end < n && s.charAt(end) != '\n') {
                char c = s.charAt(end);
                if (c == ' ') {
                    cut = end;
                }
                int adv = advance(c);
                if (adv > 0 && sum + adv - charSpacing > maxWidth && end > start) {
                    break;
                }
                sum += adv;
                end++;
            }
            int next = end;
            if (end < n && s.charAt(end) != '\n' && s.charAt(end) != ' ' && cut > start) {
                end = cut;
            }
            if (end < n && (s.charAt(end) == ' ' || s.charAt(end) == '\n')) {
                next = end + 1;
            }
            out[1 + 2 * lines] = (short) start;
            out[2 + 2 * lines] = (short) end;
            lines++;
            start = next;
        }
        out[0] = (short) lines;
        short[] layout = new short[1 + 2 * lines];
        System.arraycopy(out, 0, layout, 0, layout.length);
        return layout;
    }

    /** Draws s on one line at x, y, placed by the MIDP anchor (VCENTER included). */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        }
        line(g, s, 0, s.length(), x, y, anchor);
    }

    /**
     * Draws lines firstLine..firstLine+lineCount-1 of layout (from layoutText), each placed across
     * by the anchor, lineHeight + lineSpacing pixels apart; the anchor's vertical part places the
     * block of drawn lines at y. The last argument is unused (callers pass -1).
     */
    void drawText(Graphics g, String s, short[] layout, int x, int y, int firstLine, int lineCount, int anchor, int unused) {
        int last = Math.min(layout[0], firstLine + lineCount);
        int pitch = lineHeight + lineSpacing;
        int height = (last - firstLine) * pitch - lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        for (int i = firstLine; i < last; i++, y += pitch) {
            line(g, s, layout[1 + 2 * i], layout[2 + 2 * i], x, y, anchor);
        }
    }

    // ---- pixel helpers ----------------------------------------------------------------------

    /** The shared scratch lineBuffer; the argument is unused (callers pass null). */
    static int[] getPixelBuffer(int[] unused) {
        return lineBuffer;
    }

    /**
     * Returns px flipped or turned into a w x h result (w and h are the result's size): without
     * bit 4, bit 1 mirrors the columns and bit 2 the rows; with bit 4 the axes swap, result row r
     * column k taking source row (bit 2 ? k : w-1-k), column (bit 1 ? h-1-r : r) of the h wide
     * source. The result goes to dst, or with dst null to a shared scratch that is never px.
     */
    static int[] transform(int[] px, int w, int h, int mode, int[] dst) {
        int n = w * h;
        if (dst == null) {
            if (transformA == px) {
                transformA = transformB;
                transformB = px;
            }
            if (transformA == null || transformA.length < n) {
                transformA = new int[n];
            }
            dst = transformA;
        }
        for (int r = 0; r < h; r++) {
            for (int k = 0; k < w; k++) {
                int src;
                if ((mode & 4) != 0) {
                    src = ((mode & 2) != 0 ? k : w - 1 - k) * h + ((mode & 1) != 0 ? h - 1 - r : r);
                } else {
                    src = ((mode & 2) != 0 ? h - 1 - r : r) * w + ((mode & 1) != 0 ? w - 1 - k : k);
                }
                dst[r * w + k] = px[src];
            }
        }
        return dst;
    }

    /**
     * A shared output scratch of at least w*h ints and at least one screen row, which is never px
     * and never a result of transform.
     */
    static int[] prepareBuffer(int[] px, int w, int h) {
        int n = Math.max(w * h, layerWidth);
        if (prepared == null || prepared.length < n || prepared == px) {
            prepared = new int[n];
        }
        return prepared;
    }

    // ---- internals --------------------------------------------------------------------------

    private int step(int anim, int i) {
        int n = anims[anim].length >> 2;
        return i < n ? i : looping ? i % n : n - 1;
    }

    /**
     * Colour of frame or tile index of count in the current palette (or its own colour from own);
     * alpha 0 if it is not drawn.
     */
    private int colourOf(int index, int count, int[] own) {
        if (index < 0 || index >= count) {
            return 0;
        }
        int colour = currentColour();
        boolean plain = palette == 0 && moduleMap < 0;
        if (enabled) {
            int[] c = builtPalettes[palette];
            if (c == null || index < c[0] || c[1] >= 0 && index > c[1]) {
                return 0;
            }
            if (moduleMap < 0) {
                colour = c[2];
                plain &= c[3] < 0;
            }
        }
        return plain && own != null && index < own.length && own[index] >>> 24 != 0 ? own[index] : colour;
    }

    private int currentColour() {
        return moduleMap < 0 ? palettes[palette] : maps[moduleMap][palette];
    }

    /** Fills a box in colour at the sprite's opacity (a translucent one row by row). */
    private void box(Graphics g, int colour, int x, int y, int w, int h) {
        if (alpha >= 255) {
            int old = g.getColor();
            g.setColor(colour);
            g.fillRect(x, y, w, h);
            g.setColor(old);
        } else if (alpha > 0 && w > 0) {
            int[] row = prepareBuffer(null, w, 1);
            for (int i = 0; i < w; i++) {
                row[i] = alpha << 24 | colour & 0xffffff;
            }
            for (int r = 0; r < h; r++) {
                g.drawRGB(row, 0, w, x, y + r, w, 1, true);
            }
        }
    }

    private static int blend(int mode, int bg, int c) {
        switch (mode) {
            case 2:
                return Math.min(255, bg + c);
            case 3:
                return bg * c / 255;
            case 4:
                return bg < 128 ? bg * c >> 7 : 255 - ((255 - bg) * (255 - c) >> 7);
            default:
                return c == 255 ? 255 : Math.min(255, (bg << 8) / (255 - c));
        }
    }

    /** Horizontal advance of c with the character spacing; 0 for a character with no glyph. */
    private int advance(char c) {
        if (c == ' ') {
            return spaceWidth + charSpacing;
        }
        if (glyphs != null && (c >= glyphs.length || glyphs[c] < 0)) {
            return 0;
        }
        return font.charWidth(c) + charSpacing;
    }

    private int width(String s, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += advance(s.charAt(i));
        }
        return sum > 0 ? sum - charSpacing : 0;
    }

    /** Draws s[from, to) with its top at y, placed across x by the anchor's HCENTER / RIGHT. */
    private void line(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        int colour = currentColour();
        if (colour >>> 24 == 0) {
            return;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, from, to);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(s, from, to) / 2;
        }
        int oldColour = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(colour);
        g.setFont(font);
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            int adv = advance(c);
            if (adv > 0 && c != ' ') {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += adv;
        }
        g.setColor(oldColour);
        g.setFont(oldFont);
    }

    private static int u16(byte[] d, int at) {
        return d[at] & 0xff | (d[at + 1] & 0xff) << 8;
    }

    /** n argb colours starting 2 bytes after at (after a count word). */
    private static int[] colours(byte[] d, int at, int n) {
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            int p = at + 2 + 4 * i;
            c[i] = u16(d, p) | u16(d, p + 2) << 16;
        }
        return c;
    }
}
