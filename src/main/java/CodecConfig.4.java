/*
 * Parses a packed cinematic script into parallel static arrays, then starts, activates and stops
 * groups of script entries, called tracks, by their numeric ID. parseCinematics must run before
 * any other method, because every later lookup reads the track tables and per-entry arrays it
 * allocates. A track's entries are contiguous, starting at the sum of the lengths of all earlier
 * tracks. startCinematic finds a track by ID and hands its index to beginCinematic, which records
 * the entry range. stopCinematic later deactivates that same range, so the two calls are meant to
 * be paired.
 */
import javax.microedition.lcdui.Canvas;

public final class CodecConfig extends Canvas implements Constants, Runnable {
    public static int cursorX;
    public static int cursorY;
    private static boolean active;
    private static int[] pixelBuffer;
    /* package */ static final int[] colorTable;
    private static int cineTrackCount;
    /**
     * The track tables (IDs, lengths, flags) hold one slot per track, in the order the tracks
     * appear in the script.
     */
    private static short[] cineTrackIds;
    private static byte[] cineTrackLengths;
    private static byte[] cinematicFlags;
    private static int cinematicCount;
    /**
     * The arrays from here to backSprites are indexed by global entry number and are sized to
     * cinematicCount by parseCinematics. entryOffsets2 has one extra slot for the end offset.
     */
    private static short[] entryOffsets2;
    private static byte[] scriptData;
    private static boolean[] cineVisible;
    private static int[] entryParent;
    private static byte[] cineData;
    private static byte[] bitmapData;
    private static int[] entryLinkB;
    private static int[] entryEndOffsets;
    private static int[] cineStarts;
    private static int[] entryCounters;
    private static int[] counters;
    private static Actor2[] sprites;
    private static Actor2[] backSprites;
    /**
     * activeStart and activeCount hold the entry range of the track most recently begun, which
     * stopCinematic relies on.
     */
    private static int activeCount;
    private static int activeStart;
    private static boolean canSkip;
    static Actor2 activeSprite;
    static Actor2 pendingSprite;
    private static int currentCinematicId;
    static int frameTick;
    static int lastScrollX;
    static int lastScrollY;
    private static int[] rowsC;
    /**
     * phaseTimer is incremented once per beginCinematic call and is never reset in this class.
     */
    private static int phaseTimer;
    static boolean fxActive;
    public static boolean inTransition;
    public static int difficulty;
    public static Actor2 playerSprite;

    // 16-bit values in the script are little-endian signed shorts.
    private static void parseCinematics(byte[] src) {
        // Makes two passes over the script. The first reads, for each track, a 2-byte ID and a
        // 1-byte entry count, and sums the counts. The second walks every entry's commands mainly
        // to advance off, so that entry i spans entryOffsets2[i] up to entryOffsets2[i+1].
        cinematicCount = 0;
        // Offsets are kept as short here and in entryOffsets2, so the walk assumes every offset
        // fits below 32768.
        short off = 1;
        cineTrackCount = src[0] & 0xFF;
        cineTrackIds = new short[cineTrackCount];
        cineTrackLengths = new byte[cineTrackCount];
        cinematicFlags = new byte[cineTrackCount];
        for (int t = 0; t < cineTrackCount; t++) {
            cineTrackIds[t] = (short)(src[off++] & 0xFF);
            // The low byte is read first and the high byte is merged in afterwards. For example,
            // bytes 0x34 then 0x12 give ID 0x1234.
            cineTrackIds[t] = (short)(((src[off++] & 0xFF) << 8) | (cineTrackIds[t] & 0xFF));
            cineTrackLengths[t] = src[off++];
            cinematicCount += cineTrackLengths[t];
        }
        entryOffsets2 = new short[cinematicCount + 1];
        cineVisible = new boolean[cinematicCount];
        entryParent = new int[cinematicCount];
        cineData = new byte[cinematicCount];
        bitmapData = new byte[cinematicCount];
        entryLinkB = new int[cinematicCount];
        entryEndOffsets = new int[cinematicCount];
        cineStarts = new int[cinematicCount];
        entryCounters = new int[cinematicCount];
        counters = new int[cinematicCount];
        sprites = new Actor2[cinematicCount];
        backSprites = new Actor2[cinematicCount];
        // The script is kept so that activateEntry can reread entry headers later using the stored
        // offsets.
        scriptData = src;
        int index = 0;
        for (int t = 0; t < cineTrackCount; t++) {
            // The track flag starts at 0 and becomes 1 if any command in any of the track's
            // entries has code 75.
            cinematicFlags[t] = 0;
            for (int a = 0; a < cineTrackLengths[t]; a++) {
                // Each entry header holds a type byte and a flag byte, then a 2-byte field only
                // for types 2 and 3, then a 2-byte command count. Only the type 2 field is kept,
                // as spriteKey.
                entryOffsets2[index] = (short)off;
                cineData[index] = src[off++];
                bitmapData[index] = src[off++];
                // spriteKey stays -1 for entries that are not type 2, and that -1 is what reaches
                // addToGroup for code 25.
                short spriteKey = -1;
                if (cineData[index] == 2 || cineData[index] == 3) {
                    if (cineData[index] == 2) {
                        spriteKey = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                    }
                    off += 2;
                }
                short opCount = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                off += 2;
                // Each command skips 2 bytes, then reads a count byte and that many sub-commands.
                // Each sub-command is a code byte followed by operands whose length depends on the
                // code.
                for (int i = 0; i < opCount; i++) {
                    off += 2;
                    byte opcount = src[off++];
                    for (int j = 0; j < opcount; j++) {
                        short objId;
                        // Every code the script uses must be listed here with its exact operand
                        // size. An unlisted code advances off by the code byte only, which
                        // misaligns every offset that follows.
                        switch (src[off++] & 0xFF) {
                        case 11:
                            // These fields are overwritten each time code 11 appears, so after
                            // parsing they hold the values from the last code 11 in the whole
                            // script.
                            lastScrollX = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                            lastScrollY = (short) ((src[off + 3] & 0xFF) << 8 | src[off + 2] & 0xFF);
                            off += 4;
                            break;
                        case 12:
                            off += 4;
                            break;
                        case 13:
                            off += 5;
                            break;
                        case 21:
                            off += 4;
                            break;
                        case 22:
                            off += 2;
                            break;
                        case 23:
                            off += 4;
                            break;
                        case 24:
                            off += 4;
                            break;
                        case 25:
                            // Code 25 is the only code whose operands are acted on during parsing.
                            // It passes both shorts and the entry's spriteKey to
                            // Actor2.addToGroup.
                            objId = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                            off += 2;
                            short objId2 = (short) ((src[off + 1] & 0xFF) << 8 | src[off] & 0xFF);
                            off += 2;
                            Actor2.addToGroup(objId, spriteKey, objId2);
                            break;
                        case 26:
                            off += 6;
                            break;
                        case 31:
                            off += 4;
                            break;
                        case 32:
                            off += 2;
                            break;
                        case 34:
                            off += 4;
                            break;
                        case 35:
                            off += 6;
                            break;
                        case 36:
                            off += 8;
                            break;
                        case 37:
                            off += 2;
                            break;
                        case 38:
                            off += 4;
                            break;
                        case 39:
                            off += 6;
                            break;
                        case 41:
                            off += 4;
                            break;
                        case 42:
                            off++;
                            break;
                        case 43:
                            off += 4;
                            break;
                        case 44:
                            off += 4;
                            break;
                        case 50:
                            off += 4;
                            break;
                        case 51:
                            off += 4;
                            break;
                        case 52:
                            off += 4;
                            break;
                        case 53:
                            off += 2;
                            break;
                        case 54:
                            off += 2;
                            break;
                        case 55:
                            off += 10;
                            break;
                        case 56:
                            off += 4;
                            break;
                        case 57:
                            off += 8;
                            break;
                        case 58:
                            off += 4;
                            break;
                        case 59:
                            off += 8;
                            break;
                        case 60:
                            off += 6;
                            break;
                        case 61:
                            off += 6;
                            break;
                        case 62:
                            off += 2;
                            break;
                        case 63:
                            off += 8;
                            break;
                        case 64:
                            off += 2;
                            break;
                        case 65:
                            off += 6;
                            break;
                        case 66:
                            off += 6;
                            break;
                        case 67:
                            off += 4;
                            break;
                        case 68:
                            off += 6;
                            break;
                        case 69:
                            off += 2;
                            break;
                        case 70:
                            off += 2;
                            break;
                        case 71:
                            off += 2;
                            break;
                        case 72:
                            off += 6;
                            break;
                        case 73:
                            off += 2;
                            break;
                        case 74:
                            off += 4;
                            break;
                        case 75:
                            // Code 75 has no operand bytes, so off is not advanced.
                            cinematicFlags[t] = 1;
                            break;
                        case 76:
                            off += 2;
                            break;
                        }
                    }
                }
                index++;
            }
        }
        // This end offset gives the last entry an upper bound, so cineStarts for it is read from
        // this slot.
        entryOffsets2[cinematicCount] = (short)off;
    }

    private static void activateEntry(int idx, boolean withDialog) {
        // Deactivating first releases any actor still bound to this slot before the entry is
        // re-bound.
        deactivateEntry(idx);
        cineVisible[idx] = true;
        entryParent[idx] = -1;
        entryLinkB[idx] = -1;
        // cineStarts begins at the start of the following entry, which is the end of this entry's
        // data.
        cineStarts[idx] = entryOffsets2[idx + 1];
        entryCounters[idx] = 0;
        counters[idx] = 0;
        int off = entryOffsets2[idx];
        // Skips the type and flag bytes so that off points at the optional 2-byte field.
        off += 2;
        // For type 2, the stored key is looked up. A found actor is bound to the slot and sets
        // Actor2.fastForward, and only the listed kinds and weapon kinds also receive command 22.
        // deactivateEntry later sends command 23 and clears fastForward.
        switch (cineData[idx]) {
        case 2:
            short objId = (short) ((scriptData[off + 1] & 0xFF) << 8 | scriptData[off] & 0xFF);
            off += 2;
            Actor2 object;
            if ((object = Actor2.findByKey(objId)) != null) {
                Actor2.fastForward = true;
                sprites[idx] = object;
                if (object.kind != 3 && object.kind != 1 && object.kind != 6 && object.kind != 5 && object.kind != 2 && object.kind != 46 && !Actor2.isWeaponKind(object.kind)) {
                    break;
                }
                object.onCommand(22, -1, -1);
            }
            break;
        }
        // For type 2 this skips the command count, so entryEndOffsets points at the entry's first
        // command.
        off += 2;
        entryEndOffsets[idx] = off;
        // Bit 0x2 of the entry's flag byte records withDialog. 0xFD keeps every other bit, and
        // clearCinematicFlags clears the same bit for a whole track.
        if (withDialog) {
            bitmapData[idx] |= 0x2;
        } else {
            bitmapData[idx] &= 0xFD;
        }
    }

    /**
     * Sends command 23 to the bound actor unless it is kind 40, 47 or 57, or kind 6 with attribute
     * 29 equal to 1. A kind 5 actor is then restored or set back to state 0 depending on isInGame,
     * except that states 137, 138, 2 and 132 are left alone outside the game.
     */
    private static void deactivateEntry(int idx) {
        Actor2 characterObject;
        cineVisible[idx] = false;
        if ((characterObject = sprites[idx]) != null) {
            Actor2.fastForward = false;
            if ((characterObject.kind != 6 || characterObject.attributes[29] != 1) && characterObject.kind != 40 && characterObject.kind != 47 && characterObject.kind != 57) {
                characterObject.onCommand(23, -1, -1);
                if (characterObject.kind == 5) {
                    if (isInGame()) {
                        characterObject.restoreState(0);
                    } else if (characterObject.state != 137 && characterObject.state != 138 && characterObject.state != 2 && characterObject.state != 132) {
                        characterObject.changeState(0);
                    }
                }
            }
        }
        // Both slots are cleared in every case, even when no actor was bound.
        sprites[idx] = null;
        backSprites[idx] = null;
    }

    /**
     * Clears bit 0x2 on every entry of the matching track and returns whether the ID was found.
     * The track's first entry is the prefix sum of earlier lengths: with lengths 3 and 4 before
     * it, track 2 starts at entry 7.
     */
    private static boolean clearCinematicFlags(int cID) {
        for (int t = 0; t < cineTrackCount; t++) {
            if (cineTrackIds[t] == cID) {
                int s1 = 0;
                for (int i = 0; i < t; i++) {
                    s1 += cineTrackLengths[i];
                }
                for (int i = 0; i < cineTrackLengths[t]; i++) {
                    bitmapData[s1 + i] = (byte)(bitmapData[s1 + i] & 0xFFFFFFFD);
                }
                return true;
            }
        }
        return false;
    }

    private static boolean startCinematic(int cID, boolean fastForward) {
        // IDs 0, any negative ID and 65535 are rejected before any state changes.
        if (cID <= 0 || cID == 65535) {
            return false;
        }
        // The player reset, the player2 state and the fx and skip flags are all applied before the
        // lookup, so they still take effect when the ID matches no track and false is returned.
        if (playerSprite.state == 126 || playerSprite.state == 127) {
            playerSprite.changeState(0);
        }
        Actor2.player2.setState4(0);
        fxActive = false;
        canSkip = fastForward;
        // setTarget is skipped only when fastForward is set together with inTransition, difficulty
        // 0 and ID 404 all at once.
        if (fastForward && (!inTransition || difficulty != 0 || cID != 404)) {
            setTarget(-2, 11, false);
        }
        for (int t = 0; t < cineTrackCount; t++) {
            if (cineTrackIds[t] == cID) {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(cID);
                currentCinematicId = cID;
                beginCinematic(t);
                return true;
            }
        }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(cID);
        return false;
    }

    private static void beginCinematic(int cidx) {
        // advanceScript(2) runs before the player is hidden and the entries are activated.
        // stopCinematic uses advanceScript(3) after deactivating them.
        advanceScript(2);
        phaseTimer++;
        new StringBuffer().append("Set Game State to Cinematic ").append(phaseTimer);
        Actor2 object = activeSprite;
        pendingSprite = null;
        if (playerSprite != null) {
            playerSprite.hidden = true;
            // A player with an attacker is reset to state 0 and detached from its rider before the
            // cinematic begins.
            if (playerSprite.attacker != null) {
                playerSprite.changeState(0);
                playerSprite.detachRider();
            }
        }
        int idx = 0;
        for (int i = 0; i < cidx; i++) {
            idx += cineTrackLengths[i];
        }
        // This range is remembered for stopCinematic. Starting another track overwrites it without
        // deactivating the previous range.
        activeStart = idx;
        activeCount = cineTrackLengths[cidx];
        for (int i = 0; i < activeCount; i++) {
            // Entries begun here always have the dialog bit cleared.
            activateEntry(activeStart + i, false);
        }
    }

    /**
     * Activates a track's entries with or without the dialog bit but leaves activeStart and
     * activeCount untouched, so stopCinematic does not deactivate these entries. An unknown ID
     * does nothing.
     */
    private static void activateCinematic(int cID, boolean withDialog) {
        for (int t = 0; t < cineTrackCount; t++) {
            if (cineTrackIds[t] == cID) {
                int idx = 0;
                for (int i = 0; i < t; i++) {
                    idx += cineTrackLengths[i];
                }
                for (int i = 0; i < cineTrackLengths[t]; i++) {
                    activateEntry(idx + i, withDialog);
                }
                return;
            }
        }
    }

    private static void stopCinematic() {
        // Needs playerSprite to be set. The player always receives command 23, even when the
        // cinematic was never begun.
        playerSprite.onCommand(23, -1, -1);
        // Before any beginCinematic, activeCount is 0, so this loop does nothing and only
        // advanceScript(3) runs.
        for (int i = 0; i < activeCount; i++) {
            deactivateEntry(activeStart + i);
        }
        advanceScript(3);
    }
}
