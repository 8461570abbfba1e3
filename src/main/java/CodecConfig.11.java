/*
 * Turns device key events into per-slot key counters and answers queries about them, supplies
 * fixed-point angle math from lookup tables, and reads numbered entries from resource archives
 * that may be split across several files, unpacking LZMA-packed entries in memory. Key codes go
 * through imageCache, then keyDefaults, to a slot index; keyPressed and keyReleased update flags,
 * while the query methods read keyDown. For archives, setArchive must run first to read the header
 * and the first part's offset table. readCompressed and readObject then go through seekEntry,
 * which picks the part, positions the stream using bytesRead and reads the entry's flag byte.
 * loadCompressed then decodes with decodeBit and decodeBits, which share the static range-coder
 * registers, so only one archive and one decode can be active at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class CodecConfig extends Canvas
        implements Constants, Runnable {

    public static int screenWidth;
    public static int screenHeight;

    private static String assetFolder;

    private static int[] eventFlags;
    private static int[] keyMap;

    private static int[] pixelBuffer;

    private static boolean[] channelBusy;

    private static short[] cineTrackIds;
    private static byte[] cineTrackLengths;

    private static int[] counters;

    private static Actor2[] backSprites;
    static Actor2 activeSprite;
    private static String currentResource;
    static boolean paused;

    private static int[] spriteDelay;

    public static boolean cheatToggle, forcePause;
    private static int[] cheatCodeF;
    private static int[] cheatCodeG;
    private static int[] cheatCodeH;
    private static boolean debugOverlay;

    private static int[] angleTable;

    private static boolean flagK;
    private static long fpsTimestamp;

    public static boolean debugMode;
    public static byte archiveMode;
    public static boolean processingFlag;

    private static Image[] images;
    public static TileLayer[] layers;
    public static SoundEngine gameFont;
    static CodecConfig instance;

    /**
     * Per-slot key state read by the query methods: above zero means held, exactly 1 is what
     * lastPressedKey and isKeyPressed test for, below zero means released.
     */
    private static byte[] keyDown;
    /**
     * Per-slot state written by keyPressed and keyReleased: 0 is idle, a press makes it 1 and a
     * release negates it to -1; a press while it is positive is ignored, so auto-repeat does not
     * advance it.
     */
    private static byte[] flags;

    /**
     * Key-code to slot mapping filled by putKeyValue and consulted before keyDefaults; both map
     * Integer key codes to Integer slot indexes.
     */
    private static Hashtable imageCache;
    private static Hashtable keyDefaults;
    /**
     * Number of key slots scanned and cleared; both key arrays must hold at least this many
     * entries.
     */
    private static int flagCount = 24;

    private static Random random;

    /**
     * cosTable covers one quarter of the wave, indexes 0 to quarterTurn, and sinLookup mirrors it
     * over the full turn; atanTable is built on first use by angleCombine.
     */
    private static int[] cosTable;
    private static int[] atanTable;
    static int quarterTurn;
    private static int angleOffsetA;
    private static int angleOffsetB;
    /**
     * Angle units per full turn; sinLookup masks with fullTurn - 1, so this must be a power of
     * two.
     */
    private static int fullTurn;

    /**
     * Base name of the open archive; setting it to null makes setArchive reread the header even
     * for the same name.
     */
    private static String encodingName;

    private static InputStream resourceStream;
    /**
     * Source selector for openStream: 1 loads a class resource and 3 reads archiveBytes from
     * archivePosition onward.
     */
    private static int archiveType;
    private static byte[] archiveBytes;
    private static int archivePosition;
    /**
     * Byte position in resourceStream, kept by every read and skip helper and reset by
     * closeStream; seekEntry compares it with entry offsets to decide whether to skip forward or
     * reopen.
     */
    private static int bytesRead;
    /**
     * entryBase is the total entry count and marks the end of the last part; entryStarts holds
     * each part's first entry index, and entryOffsets holds the current part's entry offsets plus
     * one closing offset.
     */
    private static short entryBase;
    private static int[] entryOffsets;
    private static short entryCount;
    private static short[] entryStarts;
    private static int currentEntry;
    /**
     * First payload byte of the last entry sought, reduced by 127 when that byte marks the entry
     * as packed.
     */
    static int packedByte;
    private static boolean packedFlag;
    private static byte[] skipBuffer;
    private static byte[][] soundData;
    private static byte[] inputBuffer;
    private static int inputLength;
    /**
     * Range decoder registers shared by decodeBit, decodeBits and loadCompressed; they hold
     * unsigned 32-bit values in longs.
     */
    private static long rangeRange;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPosition;
    /**
     * Adaptive 11-bit bit probabilities, where 1024 means even odds; a new array is made for each
     * decode and released afterwards.
     */
    private static short[] probs;
    private static int bytesRead2;

    /**
     * Moves the slot's counter from idle or released to 1; key codes with no mapping land in slot
     * 0, and nothing happens before flags is allocated.
     */
    protected final void keyPressed(int key) {
        byte index = getKeyValue(key);
        if (flags == null) {
            return;
        }
        if (flags[index] > 0) {
            return;
        }
        // A slot still negative from an earlier release is reset before counting, so a fresh press
        // always yields 1.
        if (flags[index] < 0) {
            flags[index] = 0;
        }
        // The cap keeps the byte counter from wrapping past 127.
        if (flags[index] < 126) {
            flags[index] = (byte) (flags[index] + 1);
        }
    }

    /**
     * Negating the positive counter records the release while keeping the count it had reached, so
     * 1 becomes -1; releasing an idle slot leaves it unchanged.
     */
    protected final void keyReleased(int key) {
        byte index = getKeyValue(key);
        if (flags == null) {
            return;
        }
        if (flags[index] > 0) {
            flags[index] = (byte) (-flags[index]);
        }
    }

    /**
     * Binds keyCode to keyIndex in imageCache, replacing any earlier binding, so getKeyValue finds
     * it ahead of keyDefaults.
     */
    private static void putKeyValue(boolean prefix, int keyCode, int keyIndex) {
        Integer keyObj = new Integer(keyCode);
        Hashtable hashtable = imageCache;
        Integer oldObj;
        if ((oldObj = (Integer) hashtable.get(keyObj)) != null) {
            hashtable.remove(keyObj);
        }
        hashtable.put(keyObj, new Integer(keyIndex));
    }

    /**
     * Looks the code up in imageCache first, then in keyDefaults, and falls back to slot 0; the
     * slot is cut to a byte, so indexes above 127 would wrap.
     */
    private static byte getKeyValue(int key) {
        Integer obj = new Integer(key);
        if (imageCache == null) {
            return 0;
        }
        Integer foundObj;
        if ((foundObj = (Integer) imageCache.get(obj)) != null) {
            return foundObj.byteValue();
        } else if ((foundObj = (Integer) keyDefaults.get(obj)) != null) {
            return foundObj.byteValue();
        } else {
            return 0;
        }
    }

    /**
     * Zeroes the first flagCount slots of both arrays, so no key reads as held, pressed or
     * released until new input arrives; it does nothing when either array is missing.
     */
    public static void clearKeys() {
        if (keyDown != null && flags != null) {
            int i = 0;
            for (; i < flagCount; i++) {
                keyDown[i] = 0;
                flags[i] = 0;
            }
        }
    }

    /**
     * Resets slot 6 of both key arrays to idle.
     */
    public static void clearActionKey(int key) {
        keyDown[6] = (byte) 0;
        flags[6] = (byte) 0;
    }

    /**
     * Scans from the highest slot down, so when several keys are held the largest index wins;
     * returns -1 when none is held.
     */
    public static int lastHeldKey() {
        int i = flagCount;
        while (--i >= 0) {
            if (keyDown[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyHeld(int keyIndex) {
        if (keyDown[keyIndex] > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same downward scan, matching only slots whose value is exactly 1.
     */
    public static int lastPressedKey() {
        int i = flagCount;
        while (--i >= 0) {
            if (keyDown[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches negative slots, the released keys, again preferring the highest index.
     */
    public static int lastReleasedKey() {
        int i = flagCount;
        while (--i >= 0) {
            if (keyDown[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyPressed(int keyIndex) {
        if (keyDown[keyIndex] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyReleased(int keyIndex) {
        if (keyDown[keyIndex] < 0) {
            return true;
        } else {
            return false;
        }
    }

    static void onPause() {

    }

    static void onResume() {

    }

    /**
     * Returns a value from min up to but not including max, using the magnitude of nextInt modulo
     * the span; for min 3 and max 8 the result lies in 3..7. Equal bounds return that bound
     * without drawing a number.
     */
    static int randomInRange(int min, int max) {
        if (max != min) {
            int j;
            return min + (((j = random.nextInt()) < 0 ? -j : j) % (max - min));
        } else {
            return max;
        }
    }

    // Periodic lookup into the quarter-wave table.
    static int sinLookup(int x) {
        // Negative angles are mirrored, so x and -x give the same result.
        if (x < 0) {
            x = -x;
        }

        int v;
        // Masking folds any angle into one turn, so fullTurn + 3 becomes 3 and returns
        // cosTable[3]. The later branches mirror the table about angleOffsetA and fullTurn, and
        // negate the values in the middle half.
        if ((v = x & fullTurn - 1) <= quarterTurn) {
            return cosTable[v];
        } else if (v < angleOffsetA) {
            int i = angleOffsetA - v;
            int val = cosTable[i];
            return -val;
        } else if (v <= angleOffsetB) {
            int i = v - angleOffsetA;
            int val = cosTable[i];
            return -val;
        } else {
            int i = fullTurn - v;
            int val = cosTable[i];
            return val;
        }
    }

    /**
     * Returns the value a quarter turn back divided by the value at x, scaled by 256; a zero
     * divisor gives Integer.MAX_VALUE, so searchAngle treats it as larger than any target.
     */
    private static int tangentLookup(int x) {
        int v1;
        if ((v1 = sinLookup(x)) == 0) {
            return Integer.MAX_VALUE;
        } else {
            int v2 = sinLookup(quarterTurn - x);
            return (v2 << 8) / v1;
        }
    }

    // Binary search for the angle whose ratio matches the 8.8 fixed-point target.
    private static int searchAngle(int min, int max, int target) {
        int mid = 0;
        // Keeps target between tangentLookup(min) and tangentLookup(max), which assumes the ratio
        // rises over the range; the loop ends when the bounds are adjacent.
        while (min + 1 < max) {
            mid = min + max >> 1;
            if (target > tangentLookup(mid)) {
                min = mid;
                continue;
            }
            max = mid;
        }

        // Picks max only when target reaches its ratio, so the result rounds down to the lower of
        // the two neighbouring angles.
        return target >= tangentLookup(max) ? max : min;
    }

    /**
     * Picks the quadrant from the signs of x and y and returns the exact axis angle when either is
     * zero. Otherwise it binary-searches that quadrant for the ratio y/x, scaled by 256.
     */
    private static int arcTangent(int x, int y) {
        if (x > 0) {
            if (y > 0) {
                return searchAngle(0, quarterTurn, (y << 8) / x);
            } else if (y == 0) {
                return 0;
            } else {
                return searchAngle(angleOffsetB, fullTurn, (y << 8) / x);
            }
        } else if (x == 0) {
            if (y > 0) {
                return quarterTurn;
            } else if (y == 0) {
                return 0;
            } else {
                return angleOffsetB;
            }
        } else if (y > 0) {
            return searchAngle(quarterTurn, angleOffsetA, (y << 8) / x);
        } else if (y == 0) {
            return angleOffsetA;
        } else {
            return searchAngle(angleOffsetA, angleOffsetB, (y << 8) / x);
        }
    }

    // Angle of the vector (x, y), using a lazily built arc table per octant.
    static int angleCombine(int x, int y) {

        // The 257 entries hold the angles for ratios 0/256 through 256/256, computed as
        // arcTangent(256, i), so the table spans one octant from the x axis to the diagonal.
        if (atanTable == null) {
            atanTable = new int[257];

            for (int i = 0; i < 257; i++) {
                atanTable[i] = arcTangent(256, i);
            }
        }

        if (x == 0) {
            if (y > 0) {
                return quarterTurn;
            } else if (y == 0) {
                return 0;
            } else {
                return angleOffsetB;
            }
        }

        // Each octant is folded onto the table: the smaller coordinate is divided by the larger,
        // so the index stays within 0..256, and the angle is then reflected from the nearest axis.
        // For x 10, y 5 the index is 128 and atanTable[128] is returned; for x 5, y 10 the result
        // is quarterTurn - atanTable[128].
        if (x > 0) {

            if (y >= 0) {
                if (x >= y) {
                    int idx = (y << 8) / x;
                    return atanTable[idx];
                } else {
                    int idx = (x << 8) / y;
                    return quarterTurn - atanTable[idx];
                }
            } else {
                // Below the x axis the angle is measured back from a full turn, or forward from
                // angleOffsetB when the y component is larger.
                y = -y;
                if (x >= y) {
                    int idx = (y << 8) / x;
                    return fullTurn - atanTable[idx];
                } else {
                    int idx = (x << 8) / y;
                    return angleOffsetB + atanTable[idx];
                }
            }
        } else {
            // In the left half-plane the angle is measured from angleOffsetA when x is larger,
            // otherwise from quarterTurn or angleOffsetB.
            x = -x;

            if (y >= 0) {
                if (x >= y) {
                    int idx = (y << 8) / x;
                    return angleOffsetA - atanTable[idx];
                } else {
                    int idx = (x << 8) / y;
                    return quarterTurn + atanTable[idx];
                }
            } else {
                y = -y;
                if (x >= y) {
                    int idx = (y << 8) / x;
                    return angleOffsetA + atanTable[idx];
                } else {
                    int idx = (x << 8) / y;
                    return angleOffsetB - atanTable[idx];
                }
            }
        }
    }

    /**
     * Returns 64 whatever maxVal is.
     */
    static final int getTileLimit(int maxVal) {
        return 64;
    }

    // Reads an archive entry. Packed entries hold an LZMA stream: a properties byte,
    // the unpacked size at offset 5 and the range-coded data from offset 13.
    private static byte[] loadCompressed(int index) {
        // seekEntry leaves the stream at the entry's data, just after its flag byte, and sets
        // packedFlag.
        int length = seekEntry(index);
        byte[] result = null;

        // Any exception while decoding leaves result null, and that null is what the caller
        // receives.
        if (packedFlag) {
            try {
                InputStream stream = resourceStream;
                // One extra byte is allocated and later set to 0xFF, so normalising after the
                // final bit can read a byte past the end of the data.
                byte[] packed = new byte[length + 1];
                readStreamFully(stream, packed, 0, length);

                int outSize = 0;
                // Only the low four bytes of the unpacked size are read, little-endian, so bytes
                // 00 10 00 00 give 4096.
                for (int j = 0; j < 4; j++) {
                    outSize += (packed[j + 5] & 255) << (j << 3);
                }

                // The properties byte packs the three parameters as pb*45 + lp*9 + lc; the value
                // 93 gives pb 2, lp 0, lc 3 and a table of 1846 + 768*8 = 7990 probabilities.
                int props = packed[0] & 255;
                int pb = props / 45;
                int rest = props % 45;
                int lp = rest / 9;
                int lc = rest % 9;

                int probSize = 1846 + (768 << lc + lp);
                outputBuffer = new byte[outSize];
                probs = new short[probSize];
                int probCount = 1846 + (768 << lc + lp);
                short[] probs1 = probs;
                int state = 0;
                boolean afterMatch = false;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                // These masks take the low bits of the output position that select probability
                // contexts; with pb 2 the mask is 3.
                int posStateMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probSize << 1 >= probCount << 1) {
                    for (int j = 0; j < probCount; j++) {
                        probs1[j] = 1024;
                    }

                    int length1 = packed.length;
                    inputBuffer = packed;
                    inputLength = length1;
                    // The range coder starts at offset 13 and loads five bytes into the code
                    // register, with the range at its 32-bit maximum.
                    inputPosition = 13;
                    rangeCode = 0L;
                    rangeRange = 4294967295L;
                    packed[inputLength - 1] = -1;
                    for (int j = 0; j < 5; j++) {
                        rangeCode = rangeCode << 8 | inputBuffer[inputPosition++] & 255;
                    }

                    // Each pass decodes either one literal byte or one match, chosen by a bit
                    // whose context combines the state and the low bits of the position.
                    while (outPos < outSize) {
                        int posState = outPos & posStateMask;
                        if (decodeBit((state << 4) + posState) == 0) {
                            // literal
                            int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));
                            // The state moves back toward the literal states: below 4 it resets to
                            // 0, otherwise it drops by 3 or 6.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the literal is decoded against the byte rep0
                            // back. The match-bit contexts are used until the first bit that
                            // differs, and the plain contexts for the rest.
                            if (afterMatch) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(literalBase + ((matchBit + 1) << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {
                                        }
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 255;
                                afterMatch = false;
                            } else {
                                int symbol = 1;
                                // Eight bits are decoded through a bit tree, with symbol running
                                // from 1 up into 256..511; the low eight bits form the byte.
                                while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {
                                }
                                prevByte = symbol & 255;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }

                        // afterMatch sends the next literal down the matched-literal path.
                        afterMatch = true;
                        int len;
                        if (decodeBit(state + 192) == 1) {
                            // repeated match
                            if (decodeBit(state + 204) == 0) {
                                // A zero bit here marks a one-byte repeat: the byte rep0 back is
                                // copied once, with no length decoded.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 255;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                // Using rep1, rep2 or rep3 moves that distance to rep0 and shifts
                                // the more recent ones down, keeping the four distances in
                                // most-recent-first order.
                                int dist;
                                if (decodeBit(state + 216) == 0) {
                                    dist = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        dist = rep2;
                                    } else {
                                        dist = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = dist;
                            }
                            len = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // new match
                            rep3 = rep2;
                            // A new match pushes the old distances down one place before rep0 is
                            // replaced.
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            len = decodeLength(818, posState);
                            int posSlot;
                            // The distance slot is a 6-bit tree whose context set is chosen by the
                            // length, capped at 3.
                            if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                                // Slots 4 and up give a base plus extra bits: slot 9 has 3 extra
                                // bits and base (2|1)<<3 = 24, so the distance is 24..31 before
                                // the increment.
                                int numDirectBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << numDirectBits;
                                if (posSlot < 14) {
                                    rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    // Large slots read their middle bits straight from the range
                                    // coder at even odds, with no adapting probabilities, then
                                    // four reverse-coded aligned bits.
                                    int count = numDirectBits - 4;
                                    long range = rangeRange;
                                    long code = rangeCode;
                                    int direct = 0;
                                    for (int k = count; k > 0; k--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | inputBuffer[inputPosition++] & 255;
                                        }
                                    }
                                    rangeRange = range;
                                    rangeCode = code;
                                    rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                                }
                            } else {
                                rep0 = posSlot;
                            }
                            // Distances are stored one-based, so a rep0 of 1 copies the previous
                            // byte.
                            rep0++;
                        }

                        // Decoded lengths start at the minimum match of 2, and the copy stops
                        // early if outSize is reached. Overlapping copies repeat bytes, so a rep0
                        // of 1 with a length of 4 writes the last byte four times.
                        len += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 255;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--len > 0 && outPos < outSize);
                    }
                }
                // The tables are released before returning so the collector can reclaim them; the
                // decoded buffer goes to the caller and the static reference is cleared.
                probs = null;
                inputBuffer = null;
                System.gc();
                bytesRead += length;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception ex) {
            }
        } else {
            readFully(result = new byte[length], 0, result.length);
        }

        return result;
    }

    /**
     * Reads one offset more than the part has entries, each a little-endian 32-bit int, so entry
     * lengths come from adjacent differences. With entryStarts {0, 40} and entryBase 70, part 0
     * reads 41 offsets and part 1 reads 31.
     */
    private static void loadEntryTable() {
        int i;
        if (currentEntry == entryCount - 1) {
            i = entryBase - entryStarts[currentEntry];
        } else {
            i = entryStarts[currentEntry + 1] - entryStarts[currentEntry];
        }

        entryOffsets = new int[i + 1];
        for (i = 0; i < entryOffsets.length; i++) {
            entryOffsets[i] = (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
        }
    }

    /**
     * Opens the archive as a class resource and reads its header: the total entry count, the
     * number of parts and each part's first entry index, all little-endian shorts, followed by
     * part 0's offset table. Calling it again with the same name does nothing.
     */
    static final void setArchive(String filename) {
        archiveType = 1;

        String name = filename;

        if (encodingName == null || name == null || name.compareTo(encodingName) != 0) {
            closeArchive();
            encodingName = name;
            archiveBytes = null;
            archivePosition = 0;
            resourceStream = openStream(encodingName);
            entryBase = (short) readShort();
            entryCount = (short) readShort();
            entryStarts = new short[entryCount];

            for (int i = 0; i < entryCount; i++) {
                entryStarts[i] = (short) readShort();
            }

            currentEntry = 0;
            loadEntryTable();
        }

    }

    /**
     * Mode 3 wraps archiveBytes from archivePosition onward, mode 1 loads a class resource, and
     * any other mode yields null.
     */
    private static InputStream openStream(String filename) {
        InputStream stream = null;
        if (archiveType == 3) {
            stream = new ByteArrayInputStream(archiveBytes, archivePosition, archiveBytes.length - archivePosition);
        } else if (archiveType != 2) {
            if (archiveType == 1) {
                stream = "".getClass().getResourceAsStream(filename);
            }
        }
        return stream;
    }

    /**
     * Closes the stream and, for the in-memory mode, drops the archive bytes.
     */
    static final void closeArchive() {
        closeStream();
        if (archiveType == 3) {
            archiveBytes = null;
        } else {
            int i = archiveType;
        }
        System.gc();
    }

    /**
     * Resetting bytesRead keeps it equal to the position in whatever stream is opened next.
     */
    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }

        bytesRead = 0;
    }

    // Positions the stream at the given entry, opening the matching archive part
    // ("name" or "name.N"), and returns the entry's payload length.
    private static int seekEntry(int index) {
        // The part is the last one whose first entry index is not above index.
        int i;
        for (i = entryCount - 1; i >= 0; i--) {
            if (entryStarts[i] <= index) {
                break;
            }
        }

        // Changing part closes the current file and opens the new one, reading its offset table;
        // part 0 goes through setArchive, with encodingName cleared so the header is reread.
        if (currentEntry != i) {
            currentEntry = i;
            closeArchive();
            if (currentEntry == 0) {
                String name = encodingName;
                encodingName = null;
                setArchive(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(currentEntry).toString());
                loadEntryTable();
            }
        } else if (resourceStream == null) {
            if (currentEntry == 0) {
                String name = encodingName;
                encodingName = null;
                setArchive(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(currentEntry).toString());
            }
        }

        // Offsets are absolute within the part file, since bytesRead counts header bytes too; a
        // target behind the current position forces a reopen and a skip from the start.
        int rel = index - entryStarts[currentEntry];
        int start = entryOffsets[rel];
        int len = entryOffsets[rel + 1] - entryOffsets[rel];
        i = start;
        if (bytesRead != i) {
            if (bytesRead > i) {
                closeStream();
                if (currentEntry == 0) {
                    resourceStream = openStream(encodingName);
                } else {
                    resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(currentEntry).toString());
                }
            } else {
                i -= bytesRead;
            }
            skipBytes(i);
        }

        // The first payload byte is a flag: 127 or more marks a packed entry and packedByte keeps
        // the excess, so 130 gives packed with 3, and 5 gives unpacked with 5. The returned length
        // excludes this byte.
        packedFlag = false;
        if (len > 0) {
            i = readByte() & 255;
            packedByte = i;
            if (i >= 127) {
                packedByte -= 127;
                packedFlag = true;
            }
            --len;
        }
        return len;

    }

    static final byte[] readCompressed(int index) {

        return loadCompressed(index);
    }

    /**
     * Advances the stream by x bytes and keeps bytesRead in step. Mode 3 uses skip(); other modes
     * read through a 256-byte scratch buffer, so 600 bytes become two full reads and one of 88.
     */
    private static void skipBytes(int x) {
        if (x != 0) {
            if (archiveType == 3) {
                bytesRead += x;

                try {
                    while (x > 0) {
                        x = (int) (x - resourceStream.skip(x));
                    }

                    return;
                } catch (Exception e) {
                    return;
                }
            }

            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }

            for (; x > 256; x -= 256) {
                readFully(skipBuffer, 0, 256);
            }

            if (x > 0) {
                readFully(skipBuffer, 0, x);
            }
        }

    }

    /**
     * Returns the next byte, -1 at end of stream, or 0 if reading throws; bytesRead grows by one
     * in every case.
     */
    private static int readByte() {
        int b = 0;

        try {
            b = resourceStream.read();
        } catch (Exception e) {

        }

        ++bytesRead;
        return b;
    }

    /**
     * Little-endian, so bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort() {
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    /**
     * Loops until length bytes have arrived, since read may return fewer; bytesRead advances by
     * length even if an exception ends the loop.
     */
    private static int readFully(byte[] buf, int off, int length) {
        int pos = 0;
        int rem = length;

        try {
            while (rem > 0) {
                int read = resourceStream.read(buf, pos, rem);
                rem -= read;
                pos += read;
            }
        } catch (Exception e) {
        }

        bytesRead += length;
        return length;
    }

    /**
     * Parses a value from an entry. A packed entry is first decoded in full and parsed from
     * memory, and loadCompressed seeks the entry again itself. An unpacked entry is parsed
     * straight from the stream, and the bytes consumed, counted in bytesRead2, are added to
     * bytesRead.
     */
    private static Object readObject(int index) {
        seekEntry(index);
        bytesRead2 = 0;
        Object value;
        if (packedFlag) {
            value = readArrayValue(new ByteArrayInputStream(loadCompressed(index)));
        } else {
            value = readArrayValue(resourceStream);
            bytesRead += bytesRead2;
        }
        return value;
    }

    /**
     * Loads the string table only once: a count byte, then for each string a length byte and that
     * many bytes. The current archive stream is set aside while the file is read and restored
     * afterwards.
     */
    private static void loadStrings(String filename) {
        if (soundData == null) {
            InputStream stream = resourceStream;
            resourceStream = openStream(filename);
            soundData = new byte[readByte()][];
            for (int i = 0; i < soundData.length; i++) {
                int len = readByte();
                soundData[i] = new byte[len];
                readFully(soundData[i], 0, len);
            }

            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = stream;
        }

    }

    /**
     * Decodes an entry as UTF-8; an index past the table or a decoding failure yields an empty
     * string.
     */
    static String getString(int index) {
        if (index >= soundData.length) return "";
        try {
            return new String(soundData[index], "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    // Range decoder: decodes one bit with an adaptive probability.
    private static int decodeBit(int index) {
        // The probability is an 11-bit fraction of the range; with p 1024 and a full range, bound
        // is 2097151 * 1024. A 0 bit keeps the lower part and raises p by 1/32 of its distance to
        // 2048 (1024 becomes 1056); a 1 bit keeps the upper part and lowers p by 1/32 (1024
        // becomes 992).
        long bound = (rangeRange >> 11) * probs[index];
        if (rangeCode < bound) {
            rangeRange = bound;
            probs[index] = (short) (probs[index] + (2048 - probs[index] >> 5));
            // When the range falls below 2^24, one more input byte is shifted in, keeping at least
            // 24 bits of precision.
            if (rangeRange < 16777216L) {
                byte[] input = inputBuffer;
                int inputPos = inputPosition++;
                rangeCode <<= 8;
                rangeCode |= input[inputPos] & 255;
                rangeRange <<= 8;
            }

            return 0;
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            probs[index] = (short) (probs[index] - (probs[index] >> 5));
            if (rangeRange < 16777216L) {
                byte[] buffer = inputBuffer;
                int offset = inputPosition++;
                rangeCode <<= 8;
                rangeCode |= buffer[offset] & 255;
                rangeRange <<= 8;
            }

            return 1;
        }
    }

    /**
     * Decodes numBits bits, most significant first, through a bit tree whose node index starts at
     * 1; for 6 bits the node ends in 64..127, and subtracting 64 gives 0..63.
     */
    private static int decodeBits(int startIndex, int numBits) {
        int result = 1;

        for (int i = numBits; i > 0; i--) {
            result = (result << 1) + decodeBit(startIndex + result);
        }

        return result - (1 << numBits);
    }
}
