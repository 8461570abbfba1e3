/*
 * A single Canvas class holds the game's global state as static fields and offers helpers that the
 * rest of the program calls directly: a loading bar and a tiled background, checks on key
 * combinations, a 74-byte save record, allocation of sound channels, throttled vibration, and
 * collision of rectangles against actors and the tiles of layer 1. The save fields move between
 * the in-memory statics and fixed offsets in config through writeSave and loadSave, so both must
 * use the same offsets. keyMap must be set before initSaveData or loadSave runs, because both copy
 * or check its first entry. config must be loaded before vibrate or isFreshSave is called.
 * collideRects and collideSolids both end in collideTiles, which either redraws or only visits the
 * tiles under a rectangle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CodecConfig extends Canvas implements Constants, Runnable
{
    public static int shellState;
    private static boolean loaded2;
    private static boolean tick;
    static boolean dirty3;
    private static int mode;
    private static int listCount;
    private static int listTotal;
    public static int cursorX;
    public static int cursorY;
    public static boolean gamePaused;
    public static boolean transitioning;
    private static int targetY;
    private static int bottomMessageId;
    private static int[] keyMap;
    private static int[] pixelBuffer;
    private static int latchedAction;
    private static int latchedKey;
    private static boolean dirty;
    private static int latchedParam;
    private static int[] channelSound;
    private static int[] channelPriority;
    private static long[] channelStartTime;
    private static boolean[] channelBusy;
    static final int[] colorTable;
    static int cycleIndex;
    private static int[] levelData;
    private static byte[] cineTrackLengths;
    private static byte[] cinematicFlags;
    private static byte[] scriptData;
    private static int[] counters;
    private static Actor2[] sprites;
    private static boolean flagN;
    public static byte archiveMode;
    public static TileLayer[] layers;
    private static TileLayer mainSprite;
    private static int bestScoreA;
    private static int bestScoreB;
    private static int score;
    public static int livesLeft;
    private static int powerB;
    public static int coinsTotal;
    private static int scoreSlotA;
    private static int scoreSlotB;
    private static int saveFlags;
    private static int savedPoints;
    private static int savedA;
    private static int progressA;
    private static int progressB;
    public static int pointsLeft;
    public static int scoreValue;
    public static int timeC;
    public static int statLoads;
    public static int statEvals;
    static Image logoImage;
    private static int lastSoundId;
    public static Actor2 playerSprite;
    public static byte[] config;
    public static Graphics screenGraphics = null;
    private static long lastTime;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static long nextVibrateTime;
    
    /**
     * Draws up to 20 bar segments, where the count is listCount*20/listTotal + 1. In mode 2 the
     * first 10 items weigh 6 each and the total grows by 60. For example, in mode 2 with listCount
     * 5 and listTotal 40, n2 is 30 and n3 is 100, so 30*20/100+1 = 7 segments are drawn. Outside
     * mode 2, listTotal is the divisor, so it must be non-zero.
     */
    public static void drawProgressBar() {
        if (!CodecConfig.gamePaused) {
            // Nothing is drawn until the scene sprite in slot [0][4] has been loaded.
            if (SceneRenderer.sprites[0][4] != null) {
                int n2 = CodecConfig.listCount;
                int n3 = CodecConfig.listTotal;
                if (CodecConfig.mode == 2) {
                    n2 = (CodecConfig.listCount <= 10) ? (CodecConfig.listCount * 6) : (CodecConfig.listCount + 60);
                    n3 += 60;
                }
                final int n4 = n2 * 20 / n3 + 1;
                for (int i = 0; i < n4 && i < 20; ++i) {
                    // Segments go two to a column: i/2 picks the column x = 20 + 20*(i/2), and an
                    // even i takes row 268 while an odd i takes row 289. For example, i=5 gives x
                    // 60 and y 289.
                    final int n5 = 20 + i / 2 * 20;
                    final int n6 = (i % 2 == 0) ? 268 : 289;
                    final TileLayer tileLayer = SceneRenderer.sprites[0][6];
                    tileLayer.draw(CodecConfig.screenGraphics, 9, n5, n6, 0, 0, 0);
                }
            }
        }
    }
    
    /**
     * Shorthand for createWidgetFull with zero offsets and looping off.
     */
    static TileLayer createWidget(final int n, final int n2, final boolean b, final boolean b2) {
        return createWidgetFull(n, n2, 0, 0, b, b2, false);
    }
    
    /**
     * Loads compressed resource n into a new TileLayer and treats n2 as a bit mask of tile slots.
     * For example, n2=5 sets bits 0 and 2, so tiles 0 and 2 are reset when b is true. The loop
     * stops once no higher bits remain.
     */
    private static TileLayer createWidgetFull(final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2, final boolean b3) {
        final TileLayer mainSprite = new TileLayer();
        mainSprite.load(loadCompressed(n), 0);
        if (b3) {
            mainSprite.setLooping(true);
        }
        for (int i = 0; n2 >> i != 0; ++i) {
            if ((n2 >> i & 0x1) != 0x0) {
                if (b) {
                    mainSprite.setTile(i, 0, -1, -1);
                }
            }
        }
        // The layer is enabled only when both b and b2 are true, so b2 alone has no effect.
        if (b && b2) {
            mainSprite.setEnabled(true);
        }
        return mainSprite;
    }
    
    private static void setTarget(final int bottomMessageId, final int targetY, final boolean b) {
        CodecConfig.targetY = targetY;
        CodecConfig.bottomMessageId = bottomMessageId;
    }
    
    /**
     * Only the low 10 bits of n select the string, so ids wrap at 1024. For example, 0x405 reads
     * string 5.
     */
    static String getString(final int n) {
        return getString2(n & 0x3FF);
    }
    
    /**
     * Maps a combined key code to one or two held keys, found through Actor2 frame ids. Any code
     * not listed, or a listed code with none of its keys held, returns false.
     */
    public static boolean isDeviceKey(final int n) {
        switch (n) {
            case 1028: {
                if (isKeyHeld(Actor2.frameIdI()) || isKeyHeld(Actor2.frameIdD())) {
                    return true;
                }
                break;
            }
            case 8256: {
                if (isKeyHeld(Actor2.frameIdA()) || isKeyHeld(Actor2.frameIdK())) {
                    return true;
                }
                break;
            }
            case 4112: {
                // this combination also accepts the key checked for 2
                boolean held = isKeyHeld(Actor2.frameIdB()) || isKeyHeld(Actor2.frameIdL());
                if (isKeyHeld(Actor2.frameIdE())) {
                    held = true;
                }
                return held;
            }
            case 2304: {
                if (isKeyHeld(Actor2.frameIdJ()) || isKeyHeld(Actor2.frameIdC())) {
                    return true;
                }
                break;
            }
            case 2: {
                if (isKeyHeld(Actor2.frameIdE())) {
                    return true;
                }
                break;
            }
            case 8: {
                if (isKeyHeld(Actor2.frameIdG())) {
                    return true;
                }
                break;
            }
            case 128: {
                if (isKeyHeld(Actor2.frameIdH())) {
                    return true;
                }
                break;
            }
            case 512: {
                if (isKeyHeld(Actor2.frameIdF())) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Lazily allocates the 256-entry block that paintBackground draws as 16x16 pixels. The block
     * is refilled only when its first entry differs from the fill value, so repeated calls cost
     * one comparison.
     */
    private static void clearPixelBuffer(final int n) {
        if (CodecConfig.pixelBuffer == null) {
            CodecConfig.pixelBuffer = new int[256];
        }
        if (CodecConfig.pixelBuffer[0] != 1342177280) {
            for (int i = 0; i < CodecConfig.pixelBuffer.length; ++i) {
                CodecConfig.pixelBuffer[i] = 1342177280;
            }
        }
    }
    
    /**
     * Tiles the 16x16 pixelBuffer block, with alpha, over the area from the origin to (n3, n4).
     * pixelBuffer must already be filled by clearPixelBuffer.
     */
    private static void paintBackground(final int n, final int n2, final int n3, final int n4) {
        final int clipX = CodecConfig.screenGraphics.getClipX();
        final int clipY = CodecConfig.screenGraphics.getClipY();
        final int clipWidth = CodecConfig.screenGraphics.getClipWidth();
        final int clipHeight = CodecConfig.screenGraphics.getClipHeight();
        // the filled area starts at the origin and is limited by the current clip
        final int left = (clipX < 0) ? 0 : clipX;
        final int top = (clipY < 0) ? 0 : clipY;
        // The width and height run to the smaller of the area edge and the clip edge. For example,
        // with clip (10,20,100,100), n3=240 and n4=50, the new clip is left 10, top 20, width
        // min(240,110)-10 = 100 and height min(50,120)-20 = 30.
        final int n5 = ((n3 < clipX + clipWidth) ? n3 : (clipX + clipWidth)) - left;
        final int n6 = ((n4 < clipY + clipHeight) ? n4 : (clipY + clipHeight)) - top;
        setClip(CodecConfig.screenGraphics, left, top, n5, n6);
        // Whole 16-pixel blocks are drawn, and the temporary clip crops any block that overhangs
        // the area. The caller's clip is put back afterwards.
        for (int i = 0; i < n3; i += 16) {
            for (int j = 0; j < n4; j += 16) {
                CodecConfig.screenGraphics.drawRGB(CodecConfig.pixelBuffer, 0, 16, i, j, 16, 16, true);
            }
        }
        setClip(CodecConfig.screenGraphics, clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Builds a new zeroed 74-byte record with default values and resets every in-memory counter
     * that writeSave stores. Byte 36 and Actor2.level both start at 3 so that they agree.
     */
    private static void initSaveData() {
        (CodecConfig.config = new byte[74])[7] = 0;
        CodecConfig.config[8] = 0;
        CodecConfig.config[3] = 0;
        CodecConfig.config[4] = 1;
        CodecConfig.config[6] = 0;
        CodecConfig.config[9] = 0;
        // The first key mapping becomes the stored default, so keyMap must be filled before this
        // runs.
        CodecConfig.config[0] = (byte)CodecConfig.keyMap[0];
        CodecConfig.config[38] = CodecConfig.archiveMode;
        CodecConfig.config[44] = 0;
        CodecConfig.config[40] = 0;
        CodecConfig.config[49] = 0;
        CodecConfig.config[54] = 0;
        CodecConfig.config[58] = 0;
        CodecConfig.config[62] = 0;
        CodecConfig.config[66] = 0;
        CodecConfig.config[70] = 0;
        CodecConfig.config[71] = 0;
        CodecConfig.config[72] = 0;
        CodecConfig.config[73] = 0;
        CodecConfig.scoreValue = 0;
        CodecConfig.timeC = 0;
        CodecConfig.statLoads = 0;
        CodecConfig.statEvals = 0;
        CodecConfig.scoreSlotA = 0;
        CodecConfig.scoreSlotB = 0;
        CodecConfig.saveFlags = 0;
        CodecConfig.bestScoreB = 0;
        CodecConfig.bestScoreA = 0;
        CodecConfig.flagN = false;
        CodecConfig.savedPoints = 0;
        CodecConfig.pointsLeft = 0;
        CodecConfig.savedA = 0;
        CodecConfig.livesLeft = 0;
        CodecConfig.progressA = 0;
        CodecConfig.powerB = 0;
        CodecConfig.config[36] = 3;
        Actor2.level = 3;
        CodecConfig.progressB = 0;
        Actor2.bonus = 0;
        CodecConfig.powerB = 0;
        CodecConfig.config[37] = 0;
    }
    
    /**
     * Stores each in-memory field as a 4-byte int at a fixed offset: 10 and 14, four ints from 20
     * to 35, 40 and 44, and five ints from 50 to 69. Single bytes go to 18, 38 and 49. The whole
     * array is then written as one record under the fixed name. Any exception is swallowed, so a
     * failed write leaves the in-memory values unchanged and reports nothing.
     */
    public static void writeSave() {
        try {
            ByteUtils.writeBigEndianInt(CodecConfig.scoreSlotA, CodecConfig.config, 10);
            ByteUtils.writeBigEndianInt(CodecConfig.scoreSlotB, CodecConfig.config, 14);
            CodecConfig.config[18] = (byte)CodecConfig.saveFlags;
            CodecConfig.config[38] = CodecConfig.archiveMode;
            ByteUtils.writeBigEndianInt(CodecConfig.savedPoints, CodecConfig.config, 20);
            ByteUtils.writeBigEndianInt(CodecConfig.savedA, CodecConfig.config, 24);
            ByteUtils.writeBigEndianInt(CodecConfig.progressA, CodecConfig.config, 28);
            ByteUtils.writeBigEndianInt(CodecConfig.progressB, CodecConfig.config, 32);
            ByteUtils.writeBigEndianInt(CodecConfig.bestScoreA, CodecConfig.config, 44);
            ByteUtils.writeBigEndianInt(CodecConfig.bestScoreB, CodecConfig.config, 40);
            ByteUtils.writeBigEndianInt(CodecConfig.pointsLeft, CodecConfig.config, 50);
            ByteUtils.writeBigEndianInt(CodecConfig.scoreValue, CodecConfig.config, 54);
            ByteUtils.writeBigEndianInt(CodecConfig.timeC, CodecConfig.config, 58);
            ByteUtils.writeBigEndianInt(CodecConfig.statLoads, CodecConfig.config, 62);
            ByteUtils.writeBigEndianInt(CodecConfig.statEvals, CodecConfig.config, 66);
            if (CodecConfig.flagN) {
                CodecConfig.config[49] = 1;
            }
            else {
                CodecConfig.config[49] = 0;
            }
            writeRecord("LegoBatman", CodecConfig.config, 0, CodecConfig.config.length);
        }
        catch (Exception ex) {}
    }
    
    /**
     * With no stored record, the defaults are built and written at once, so the next load finds a
     * record. Otherwise every writeSave offset is read back.
     */
    private static void loadSave() {
        if ((CodecConfig.config = readRecord("LegoBatman")) == null) {
            initSaveData();
            writeSave();
        }
        else {
            CodecConfig.scoreSlotA = ByteUtils.readBigEndianInt(CodecConfig.config, 10);
            CodecConfig.scoreSlotB = ByteUtils.readBigEndianInt(CodecConfig.config, 14);
            CodecConfig.saveFlags = CodecConfig.config[18];
            CodecConfig.archiveMode = CodecConfig.config[38];
            // Each chained assignment fills both the saved value and its live counterpart: score
            // from savedPoints, livesLeft from savedA, powerB from progressA and coinsTotal from
            // progressB.
            CodecConfig.score = (CodecConfig.savedPoints = ByteUtils.readBigEndianInt(CodecConfig.config, 20));
            CodecConfig.livesLeft = (CodecConfig.savedA = ByteUtils.readBigEndianInt(CodecConfig.config, 24));
            CodecConfig.powerB = (CodecConfig.progressA = ByteUtils.readBigEndianInt(CodecConfig.config, 28));
            CodecConfig.coinsTotal = (CodecConfig.progressB = ByteUtils.readBigEndianInt(CodecConfig.config, 32));
            CodecConfig.bestScoreB = ByteUtils.readBigEndianInt(CodecConfig.config, 40);
            CodecConfig.bestScoreA = ByteUtils.readBigEndianInt(CodecConfig.config, 44);
            CodecConfig.pointsLeft = ByteUtils.readBigEndianInt(CodecConfig.config, 50);
            CodecConfig.scoreValue = ByteUtils.readBigEndianInt(CodecConfig.config, 54);
            CodecConfig.timeC = ByteUtils.readBigEndianInt(CodecConfig.config, 58);
            CodecConfig.statLoads = ByteUtils.readBigEndianInt(CodecConfig.config, 62);
            CodecConfig.statEvals = ByteUtils.readBigEndianInt(CodecConfig.config, 66);
            Actor2.level = CodecConfig.config[36];
            CodecConfig.flagN = (CodecConfig.config[49] == 1);
            // Byte 37 is cleared on every load, so its value never carries across a restart.
            CodecConfig.config[37] = 0;
        }
        // The stored key mapping is checked against keyMap. If no entry matches, it falls back to
        // keyMap[0], so config[0] always holds a known mapping after loading.
        boolean b = false;
        for (int i = 0; i < CodecConfig.keyMap.length; ++i) {
            if (CodecConfig.keyMap[i] == CodecConfig.config[0]) {
                b = true;
                break;
            }
        }
        if (!b) {
            CodecConfig.config[0] = (byte)CodecConfig.keyMap[0];
        }
    }
    
    /**
     * True when the checked bytes still hold the values initSaveData gives them. The offsets 54 to
     * 66 are checked only as the single bytes at those positions.
     */
    public static boolean isFreshSave() {
        return CodecConfig.config[7] == 0 && CodecConfig.config[8] == 0 && CodecConfig.config[3] == 0 && CodecConfig.config[6] == 0 && CodecConfig.config[9] == 0 && CodecConfig.config[0] == (byte)CodecConfig.keyMap[0] && CodecConfig.config[54] == 0 && CodecConfig.config[58] == 0 && CodecConfig.config[62] == 0 && CodecConfig.config[66] == 0;
    }
    
    /**
     * Keeps bytes 0 to 4, including the vibration setting at byte 3, and resets the rest to
     * defaults. It then writes the record and reloads it, so the in-memory fields match what was
     * stored.
     */
    public static void rewriteSave() {
        try {
            final byte[] array = new byte[5];
            for (int i = 0; i < 5; ++i) {
                array[i] = CodecConfig.config[i];
            }
            initSaveData();
            for (int j = 0; j < 5; ++j) {
                CodecConfig.config[j] = array[j];
            }
            writeSave();
            loadSave();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Switches layer n to mode 0 before drawing the label at (n3, n4) with n5.
     */
    private static void drawMenuItem(final int n, final int n2, final String s, final int n3, final int n4, final int n5) {
        CodecConfig.layers[n].setMode(0);
        CodecConfig.layers[n].drawLabel(CodecConfig.screenGraphics, s, n3, n4, n5);
    }
    
    private static void clearScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, CodecConfig.screenWidth, CodecConfig.screenHeight);
    }
    
    /**
     * Packs the rectangle as {minX, minY, maxX, maxY}, the layout collideRects compares against
     * each actor's bounds, and takes the non-b path.
     */
    public static void collideAt(final int n, final int n2, final int n3, final int n4, final boolean b, final Actor2 actor) {
        collideRects(new int[] { n, n2, n3, n4 }, false, actor);
    }
    
    /**
     * Walks the linked list of actors in bucket 8 when b is set, or in bucket 6 otherwise, and
     * redraws the tiles under each overlap. Returns true only for the special cases of kinds 13,
     * 24 and 5 below.
     */
    public static boolean collideRects(final int[] array, final boolean b, final Actor2 actor) {
        boolean b2 = false;
        int i;
        if (b) {
            i = 8;
        }
        else {
            i = 6;
        }
        Actor2 next = Actor2.actorBuckets[i];
        while (next != null) {
            // Without b, an actor is hit when the rectangle's bottom edge lies inside its vertical
            // span and the two overlap horizontally. With b, the stricter checks below decide.
            if (b || (array[3] <= next.bounds[3] && array[3] >= next.bounds[1] && array[0] <= next.bounds[2] && array[2] >= next.bounds[0])) {
                if (b) {
                    Actor2.refreshFrameGraphics();
                    // Kinds 5, 13 and 24 pass through every candidate while the active unit's
                    // first stat is 0.
                    if ((actor.kind == 5 || actor.kind == 13 || actor.kind == 24) && (Actor2.activeUnit != null && Actor2.activeUnit.stats[0] == 0)) {
                        next = next.next;
                        continue;
                    }
                    // In b mode, kind 6 never collides. Otherwise the rectangles must overlap on
                    // both axes, and the rectangle must not start left of the candidate's left
                    // edge.
                    if (actor.kind == 6 || array[1] > next.bounds[3] || array[3] < next.bounds[1] || array[0] > next.bounds[2] || array[2] < next.bounds[0]) {
                        next = next.next;
                        continue;
                    }
                    if (array[0] < next.bounds[0]) {
                        next = next.next;
                        continue;
                    }
                }
                // The intersection rectangle is computed from the larger minimums and smaller
                // maximums. It is the region whose tiles are redrawn.
                final int n = (array[0] > next.bounds[0]) ? array[0] : next.bounds[0];
                final int n2 = (array[1] > next.bounds[1]) ? array[1] : next.bounds[1];
                final int n3 = (array[2] < next.bounds[2]) ? array[2] : next.bounds[2];
                final int n4 = (array[3] < next.bounds[3]) ? array[3] : next.bounds[3];
                if (actor.kind == 13 || actor.kind == 24) {
                    if (n3 > 0) {
                        b2 = true;
                    }
                }
                else if (b && next.bounds[2] - array[0] > 26) {
                    final int screenY = actor.screenY;
                    final int altitude = actor.altitude;
                    final int n5 = next.bounds[1];
                    final int n6 = actor.posX - next.posX;
                    final int n7;
                    // altitude and the horizontal offset are 8.8 fixed point, rounded by +128>>8.
                    // For example, altitude 640 becomes 3. The result is true for kind 5 when its
                    // adjusted screenY lies below the candidate's top plus half the offset, the
                    // intersection is more than 40 pixels tall, and the actor is left of the
                    // candidate's right edge.
                    if (screenY - (altitude + 128 >> 8) - 44 > n5 + (n6 + 128 >> 8) / 2 && (((n7 = n2 - n4) < 0) ? (-n7) : n7) > 40 && n3 > 0 && actor.kind == 5 && actor.screenX < next.bounds[2]) {
                        b2 = true;
                    }
                }
                // The -1 turns the exclusive right and bottom edges into inclusive pixels before
                // the tile conversion.
                collideTiles(n, n2, n3 - 1, n4 - 1, false);
                // Only the player sprite is checked against every actor in the bucket. Any other
                // actor stops at its first overlap.
                if (actor != playerSprite) {
                    break;
                }
            }
            next = next.next;
        }
        return b2;
    }
    
    static void setChannelIndex(final int cycleIndex) {
        CodecConfig.cycleIndex = cycleIndex;
    }
    
    /**
     * Advances cycleIndex and wraps it at the table length. For example, with a length of 3 it
     * goes 0, 1, 2, 0.
     */
    static int nextChannel() {
        if (++CodecConfig.cycleIndex >= CodecConfig.colorTable.length) {
            CodecConfig.cycleIndex = 0;
        }
        return CodecConfig.cycleIndex;
    }
    
    /**
     * cycleIndex 0 allows both sound classes, 1 allows only class 0, and 2 allows only the other
     * class. playSound uses these checks.
     */
    static boolean canUseFirstChannels() {
        return CodecConfig.cycleIndex == 0 || CodecConfig.cycleIndex == 1;
    }
    
    static boolean canUseSecondChannels() {
        return CodecConfig.cycleIndex == 0 || CodecConfig.cycleIndex == 2;
    }
    
    /**
     * Latches an effect only while none is pending (latchedAction is -1). Later calls are ignored
     * until the latch is reset.
     */
    static void queueEffect(final int latchedAction, final int latchedKey, final boolean dirty, final int latchedParam) {
        if (CodecConfig.latchedAction == -1) {
            CodecConfig.latchedAction = latchedKey;
            CodecConfig.latchedKey = latchedAction;
            CodecConfig.dirty = dirty;
            CodecConfig.latchedParam = latchedParam;
        }
    }
    
    /**
     * Plays sound n2 in class n. Class 0 owns channel 0 exclusively, and any other class shares
     * channels 1 and 2. A negative id is ignored, and sounds 5, 6 and 26 are muted while
     * difficulty or invulnTimer is positive.
     */
    static void playSound(final int n, final int n2, final boolean b) {
        if (n2 < 0) {
            return;
        }
        if ((Actor2.difficulty > 0 || Actor2.invulnTimer > 0) && (n2 == 5 || n2 == 6 || n2 == 26)) {
            return;
        }
        // Per-sound priority from levelData: a lower value outranks a higher one when channels
        // must be reused.
        final int n3 = CodecConfig.levelData[n2];
        int n4 = n;
        if (!canUseFirstChannels() && n4 == 0) {
            return;
        }
        if (!canUseSecondChannels() && n4 == 1) {
            return;
        }
        try {
            if (n4 != 0) {
                for (int i = 0; i < 2; ++i) {
                    // A sound already recorded on, or playing on, channel 0 or 1 is not started
                    // again, so a repeated trigger doesn't stack.
                    if ((CodecConfig.channelBusy[i] && CodecConfig.channelSound[i] == n2) || (SoundEngine.isPlaying(i) && SoundEngine.getSoundId(i) == n2)) {
                        return;
                    }
                }
                // In shell state 14 outside the game, an idle channel 0 is used first.
                if (CodecConfig.shellState == 14 && !isInGame() && !CodecConfig.channelBusy[0] && !SoundEngine.isPlaying(0)) {
                    n4 = 0;
                }
                else if (!CodecConfig.channelBusy[1] && !SoundEngine.isPlaying(1)) {
                    n4 = 1;
                }
                else if (!CodecConfig.channelBusy[2] && !SoundEngine.isPlaying(2)) {
                    n4 = 2;
                }
                else {
                    // both channels are busy: replace the one with the lower priority, or the older one
                    if (n3 >= CodecConfig.channelPriority[1] && n3 >= CodecConfig.channelPriority[2]) {
                        return;
                    }
                    if (n3 < CodecConfig.channelPriority[1] && n3 < CodecConfig.channelPriority[2]) {
                        if (CodecConfig.channelPriority[1] > CodecConfig.channelPriority[2]) {
                            n4 = 1;
                        }
                        else if (CodecConfig.channelPriority[1] < CodecConfig.channelPriority[2]) {
                            n4 = 2;
                        }
                        else if (CodecConfig.channelStartTime[1] < CodecConfig.channelStartTime[2]) {
                            n4 = 1;
                        }
                        else {
                            n4 = 2;
                        }
                    }
                    else if (n3 < CodecConfig.channelPriority[1]) {
                        n4 = 1;
                    }
                    else {
                        n4 = 2;
                    }
                }
            }
            else {
                // Channel 0 restarts a different sound at once but skips the same id while it is
                // still playing.
                if (SoundEngine.isPlaying(0) && CodecConfig.lastSoundId == n2) {
                    return;
                }
                CodecConfig.lastSoundId = n2;
            }
            SoundEngine.stopChannel(n4);
            SoundEngine.playSound(n4, n2, b ? 0 : 1, 100, n3);
            // This bookkeeping is what later calls read when they compare duplicates, priorities
            // and ages.
            CodecConfig.channelSound[n4] = n2;
            CodecConfig.channelPriority[n4] = n3;
            CodecConfig.channelStartTime[n4] = System.currentTimeMillis();
            CodecConfig.channelBusy[n4] = true;
            new StringBuffer().append("Main Thread - start sound : ").append(n2).append(" channel ").append(n4);
        }
        catch (Exception ex) {}
    }
    
    static void stopSoundChannel(final int n) {
        SoundEngine.stopChannel(n);
    }
    
    static void playEffect31() {
        playSound(1, 31, false);
    }
    
    static void playEffect11() {
        playSound(1, 11, false);
    }
    
    static void playEffect3() {
        playSound(1, 3, false);
    }
    
    /**
     * Vibrates only when byte 3 of the save is 1, at most once per 200 ms. The interval is
     * measured against lastTime rather than the clock, so it moves only as lastTime is advanced.
     */
    public static void vibrate(final int n) {
        if (CodecConfig.config[3] == 1) {
            try {
                if (CodecConfig.nextVibrateTime < CodecConfig.lastTime) {
                    CodecConfig.display.vibrate(n);
                    CodecConfig.nextVibrateTime = CodecConfig.lastTime + 200L;
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Passes true so the tiles under the rectangle are only visited, never drawn.
     */
    public static void collideSolids(final int[] array, final boolean b) {
        collideTiles(array[0], array[1], array[2], array[3], true);
    }
    
    /**
     * Converts the pixel rectangle into 16-pixel tile coordinates on layer 1. It adds the layer's
     * x offset from attribute 13 and its y scroll, then clamps each value to [0, columns-1] or [0,
     * rows-1]. For example, x 40 with offset 10 gives (50>>4) = tile 3.
     */
    private static void collideTiles(final int n, final int n2, final int n3, final int n4, final boolean b) {
        final int n5 = SoundEngine.layerAttributes[1][13];
        final int scrollY = SoundEngine.getScrollY(1);
        final int n6 = n + n5 >> 4;
        final int n7 = n2 + scrollY >> 4;
        final int n8 = n3 + n5 >> 4;
        final int n9 = n4 + scrollY >> 4;
        final int n10 = (SoundEngine.layerAttributes[1][2] - 1 < n6) ? (SoundEngine.layerAttributes[1][2] - 1) : n6;
        final int n11 = (n10 < 0) ? 0 : n10;
        final int n12 = (SoundEngine.layerAttributes[1][3] - 1 < n7) ? (SoundEngine.layerAttributes[1][3] - 1) : n7;
        final int n13 = (n12 < 0) ? 0 : n12;
        final int n14 = (SoundEngine.layerAttributes[1][2] - 1 < n8) ? (SoundEngine.layerAttributes[1][2] - 1) : n8;
        final int n15 = (n14 < 0) ? 0 : n14;
        final int n16 = (SoundEngine.layerAttributes[1][3] - 1 < n9) ? (SoundEngine.layerAttributes[1][3] - 1) : n9;
        final int n17 = (n16 < 0) ? 0 : n16;
        final int columns = SoundEngine.layerAttributes[1][2];
        for (int i = n13; i <= n17; ++i) {
            int n18 = n11 + i * columns;
            for (int j = n11; j <= n15; ++j) {
                int n19 = 0;
                int n20 = 0;
                final int tileIndex;
                // Bits 0 and 1 of the tile index shift where the tile is drawn by 16 pixels in x
                // and y.
                if (((tileIndex = SoundEngine.getTileIndex(1, j, i)) & 0x1) != 0x0) {
                    n19 = 16;
                }
                if ((tileIndex & 0x2) != 0x0) {
                    n20 = 16;
                }
                // n18 tracks the linear tile index. The walk stops entirely once it passes
                // (rows+1)*(columns+1).
                if (n18 > (SoundEngine.layerAttributes[1][3] + 1) * (SoundEngine.layerAttributes[1][2] + 1)) {
                    return;
                }
                // with b set the tiles are only visited, not drawn
                if (!b) {
                    try {
                        // A tile that fails to draw is skipped without stopping the rest of the
                        // rectangle.
                        CodecConfig.mainSprite.draw(CodecConfig.screenGraphics, SoundEngine.getTileAt(1, j, i), (j << 4) - n5 + n19, (i << 4) - scrollY + n20, tileIndex, 0, 0);
                    }
                    catch (Exception ex) {}
                }
                ++n18;
            }
        }
    }
}
