/*
 * Plays scripted cinematics: each cinematic owns a byte range of the shared scriptData, split into
 * keyframes that each carry a frame number and a list of opcode commands. Every call to
 * advanceScript moves one cinematic on by one frame. When the frame counter reaches the next
 * keyframe it runs that keyframe's commands and works out a per-frame step towards the position
 * set by the following keyframe. On the frames in between it moves the camera, sprite or back
 * sprite by that step. updateBackgroundCinematics drives every visible cinematic outside the
 * active window and restarts or stops each one when its script ends, while skipCinematic stops the
 * current cinematic and starts cineSlot. All of these methods share the static per-cinematic
 * arrays, and camera moves also rewrite player's position.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All cinematic state is static and held in parallel arrays indexed by cinematic number, so every
 * method here works on one shared set of cinematics rather than on an instance.
 */
public final class CodecConfig extends Canvas implements Constants, Runnable {

    private static boolean isRunning;

    public static int cursorX, cursorY;

    private static boolean active;

    private static boolean renderEnabled;

    public static boolean loading;

    private static int[] keyMap;

    private static int[] pixelBuffer;

    private static int[] channelSound;
    private static long[] channelStartTime;

    static final int[] colorTable;

    /**
     * The total number of cinematics that the game has loaded
     */
    private static int cinematicCount;

    /**
     * Raw cinematic script data shared by all cinematics
     */
    private static byte[] scriptData;

    /**
     * True while that cinematic is running
     */
    private static boolean[] cineVisible;

    /**
     * Current frame of each cinematic
     */
    private static int[] entryParent;

    /**
     * Type of each cinematic: 1 moves the camera, 2 moves its sprite, 3 moves its back sprite
     */
    private static byte[] cineData;

    /**
     * Bitwise flags of each cinematic. Bit 1: interpolate movement between keyframes, Bit 2: restart when it ends
     */
    private static byte[] bitmapData;

    /**
     * Offset of the last keyframe that was run in that cinematic
     */
    private static int[] entryLinkB;

    /**
     * Offset of the next keyframe in that cinematic, -1 once the script has ended
     */
    private static int[] entryEndOffsets;

    /**
     * Offset at which the script of that cinematic ends
     */
    private static int[] cineStarts;

    /**
     * Per-frame x and y step (8.8 fixed point) towards the next keyframe
     */
    private static int[] entryCounters, counters;

    /**
     * Actor2 moved by each cinematic
     */
    private static Actor2[] sprites;

    /**
     * Similar to sprites, only used with back sprite cinematics
     */
    private static Actor2[] backSprites;

    /**
     * Together with activeStart this marks the index window [activeStart, activeStart +
     * activeCount) that updateBackgroundCinematics leaves alone; for example, start 2 and count 3
     * exclude indices 2, 3 and 4.
     */
    private static int activeCount;
    private static int activeStart;
    /**
     * skipCinematic does nothing unless this is true; when it is false, neither key 18 nor the
     * automatic condition stops a cinematic.
     */
    private static boolean canSkip;
    /**
     * Passed to startCinematic with false right after a skip has stopped the current cinematic.
     */
    private static int cineSlot;
    /**
     * Set to null whenever a camera command, opcode 11 or 12, runs.
     */
    static Actor2 pendingSprite;
    /**
     * skipCinematic compares this with 404; together with inTransition and difficulty 0 that ends
     * the cinematic with no key press.
     */
    private static int currentCinematicId;
    static int phase;
    private static int[] valueTable;
    static int pointX;
    static int pointY;
    public static TileLayer[] layers;
    public static int stateFlags;
    static int tickCount;
    static short[][] shortTable;
    /**
     * Set to true whenever a cinematic moves the camera, through opcode 11 or camera
     * interpolation; opcode 12 moves the camera without setting it.
     */
    private static boolean dirty2;
    /**
     * One of the three conditions for the automatic skip in skipCinematic.
     */
    public static boolean inTransition;
    public static int difficulty;
    /**
     * Whenever a cinematic moves the camera, posX and posY are overwritten with layer 1's scroll
     * in 8.8 fixed point, that is the pixel value shifted left by 8.
     */
    public static Actor2 player;
    /**
     * After a skip its phase is reset, but only while isInGame() is true.
     */
    public static Actor2 playerSprite;
    /**
     * Halved and subtracted from the x of opcode 12 and its interpolation target; playerRange does
     * the same for y.
     */
    public static int playerSpeed;
    public static int playerRange;
    /**
     * Gates opcodes 57 and 59 in opposite ways: 57 runs its command only while this is true and 59
     * only while it is false, and both consume their arguments either way.
     */
    private static boolean currentCinematic;
    static short shortParam;

    /**
     * Advances cinematic i by one frame and returns true only if its script had already ended
     * before this call; in that case the frame counter is not advanced. Otherwise it increments
     * the counter, compares it with the frame number of the keyframe at entryEndOffsets[i], and
     * either runs that keyframe or, if flag bit 1 is set, moves the target by the stored step. The
     * call that runs the last keyframe still returns false, so the caller learns of the end one
     * call later.
     */
    private static boolean advanceScript(int i) {
        if (entryEndOffsets[i] == -1) {
            return true;
        }
        // Incremented before the comparison, so a keyframe stamped with frame 5 runs on the call
        // that takes the counter from 4 to 5.
        entryParent[i]++;
        int headerOffset = entryEndOffsets[i];
        // Keyframe header: bytes 0 and 1 hold the frame number as a signed little-endian short
        // (0x05, 0x00 gives 5), byte 2 holds the command count, and the commands follow. Every
        // short argument below is read with the same pattern.
        short scriptHeader = (short) ((scriptData[headerOffset + 1] & 0xff) << 8 | scriptData[headerOffset] & 0xff);

        // The current frame has reached the next keyframe: run its commands
        if (entryParent[i] == scriptHeader) {
            // Skips the two frame bytes so that the unsigned count byte is read next; a count of 0
            // runs no commands but still counts as a keyframe.
            int readOffset = entryEndOffsets[i] + 2;
            int count = scriptData[readOffset++] & 0xff;

            // Each command is one opcode byte followed by its arguments. Every case must advance
            // readOffset by exactly its argument size, or the next opcode is read from inside an
            // argument. Opcodes that are not listed fall to default and consume no bytes.
            for (int idx = 0; idx < count; idx++) {
                int command = scriptData[readOffset++] & 0xff;
                switch (command) {
                    case 11: {
                        // Move the camera
                        short x = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short y = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // x and y are the pixel scroll for layer 1, with no centering, unlike
                        // opcode 12.
                        SoundEngine.setScroll(1, x, y);
                        // Read back from SoundEngine after setScroll rather than copied from x and
                        // y, so player holds whatever scroll SoundEngine kept, in 8.8 fixed point.
                        player.posX = SoundEngine.layerAttributes[1][13] << 8;
                        player.posY = SoundEngine.getScrollY(1) << 8;
                        // Only opcode 11 and camera interpolation call updateObjects; opcode 12
                        // does not.
                        Actor2.updateObjects();
                        dirty2 = true;
                        pendingSprite = null;
                        break;
                    }
                    case 12: {
                        // Center the camera on a point
                        short x = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short y = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // Example: point (200, 120) with playerSpeed 176 and playerRange 208
                        // scrolls to (112, 16), because 200 - 88 = 112 and 120 - 104 = 16.
                        SoundEngine.setScroll(1, x - playerSpeed / 2, y - playerRange / 2);
                        player.posX = SoundEngine.layerAttributes[1][13] << 8;
                        player.posY = SoundEngine.getScrollY(1) << 8;
                        pendingSprite = null;
                        break;
                    }
                    case 13:
                        // Arguments are skipped
                        readOffset++;
                        readOffset += 2;
                        readOffset += 2;
                        break;
                    case 21: {
                        // Place the sprite
                        short x = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short y = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // A null sprite slot is tolerated here: the coordinates are still
                        // consumed, so the following commands stay aligned.
                        if (sprites[i] != null) {
                            // Converted to 8.8 fixed point; for example, x 40 is stored as 10240.
                            sprites[i].posX = x << 8;
                            sprites[i].posY = y << 8;
                        }
                        break;
                    }
                    case 22: {
                        // Set the sprite's animation
                        short animDirection = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        if (sprites[i] != null) {
                            // Actors of kind 5 get special handling: in state 2 the animation
                            // change is dropped, and otherwise the id may be remapped first.
                            if (sprites[i].kind == 5) {
                                if (sprites[i].state == 2) {
                                    break;
                                }
                                // The remap applies only while Actor2.chasing is set and cooldown
                                // is above 0: 1 becomes 291, 2 becomes 292, 5 and 146 become 283,
                                // 6 and 147 become 284, and any other id passes unchanged.
                                if (Actor2.chasing && Actor2.cooldown > 0) {
                                    switch (animDirection) {
                                        case 1:
                                            animDirection = 291;
                                            break;
                                        case 2:
                                            animDirection = 292;
                                            break;
                                        case 5:
                                        case 146:
                                            animDirection = 283;
                                            break;
                                        case 6:
                                        case 147:
                                            animDirection = 284;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Every animation change in this method passes -1 as the second
                            // argument.
                            sprites[i].sprite.setAnimation(animDirection, -1);
                        }
                        break;
                    }
                    case 23: {
                        // Set behavior flags on the sprite
                        int animBehaviorFlags = ByteUtils.readInt(scriptData, readOffset);
                        readOffset += 4;
                        if (sprites[i] != null) {
                            // Bit 0x00800000 is mirrored into dead and bit 0x20000000 into bit 2
                            // of flags before the mask is stored; opcode 24 undoes the same two
                            // side effects.
                            if ((animBehaviorFlags & 0x00800000) != 0) {
                                sprites[i].dead = true;
                            }
                            if ((animBehaviorFlags & 0x20000000) != 0) {
                                sprites[i].flags |= 2;
                            }
                            // This is an assignment, not an OR, so any behaviour bit set earlier
                            // that is missing from this mask is cleared.
                            sprites[i].behaviorFlags = animBehaviorFlags;
                        }
                        break;
                    }
                    case 24: {
                        // Clear behavior flags on the sprite
                        int stopBehaviorFlags = ByteUtils.readInt(scriptData, readOffset);
                        readOffset += 4;
                        if (sprites[i] != null) {
                            if ((stopBehaviorFlags & 0x00800000) != 0) {
                                sprites[i].dead = false;
                            }
                            if ((stopBehaviorFlags & 0x20000000) != 0) {
                                sprites[i].flags &= ~2;
                            }
                            // Only the bits in the mask are cleared; all other behaviour bits keep
                            // their values.
                            sprites[i].behaviorFlags &= ~stopBehaviorFlags;
                        }
                        break;
                    }
                    case 25: {
                        short engineId = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short param1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // An engineId of 0 or below skips the lookup, but both shorts have already
                        // been consumed. The found actor runs param1 only when bit 0x1000 of its
                        // flags is set, and it receives this cinematic's sprite position in 8.8
                        // fixed point.
                        if (engineId > 0) {
                            Actor2 engine = Actor2.findByKey(engineId);
                            if ((engine.flags & 0x1000) != 0) {
                                engine.execute(param1, sprites[i].posX, sprites[i].posY, 0);
                            }
                        }
                        break;
                    }
                    case 26: {
                        short data1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short state = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short zoomLevel = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // An out-of-range state falls back to 1; for example, 0 or 9 both become
                        // 1.
                        if (state <= 0 || state > 8) {
                            state = 1;
                        }
                        int[] statePair;
                        // Both values are passed zero-based. Example: state 3 with zoomLevel 2
                        // gives {2, 1}, while zoomLevel 0 gives the single-element {-1} and state
                        // is dropped.
                        if (zoomLevel > 0) {
                            statePair = new int[]{state - 1, zoomLevel - 1};
                        } else {
                            statePair = new int[]{zoomLevel - 1};
                        }
                        // Unlike opcodes 21 to 24, this reads sprites[i] with no null test, so a
                        // script using opcode 26 needs the sprite slot set.
                        sprites[i].spawnGroup(data1, 0, statePair);
                        break;
                    }
                    case 31:
                        // Arguments are skipped
                        readOffset += 2;
                        readOffset += 2;
                        break;
                    case 32:
                        // Argument is skipped
                        readOffset += 2;
                        break;
                    case 34: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // -1 fills the argument slots that a shorter opcode does not supply;
                        // opcodes 35 and 36 pass three and four real values.
                        runAction(arg1, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runAction(arg1, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg4 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runAction(arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 37: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // Opcodes 37 to 39 take the command id from the script and pad the rest
                        // with -1, the same way runAction is padded.
                        runCommand(arg1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(arg1, arg2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(arg1, arg2, arg3, -1, -1);
                        break;
                    }
                    case 41: {
                        // Place the back sprite
                        short x = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short y = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // backSprites[i] has no null test here or in opcodes 42 to 44, so back
                        // sprite commands need that slot set.
                        backSprites[i].posX = x << 8;
                        backSprites[i].posY = y << 8;
                        break;
                    }
                    case 42: {
                        // Unlike opcode 22, the animation id here is a single unsigned byte from 0
                        // to 255.
                        int world = scriptData[readOffset++] & 0xff;
                        backSprites[i].sprite.setAnimation(world, -1);
                        break;
                    }
                    case 43: {
                        int hudMask = ByteUtils.readInt(scriptData, readOffset);
                        readOffset += 4;
                        // When the 0x00800000 bit is present, only dead changes and none of the
                        // mask's other bits are merged into behaviorFlags.
                        if ((hudMask & 0x00800000) != 0) {
                            backSprites[i].dead = true;
                            break;
                        }
                        backSprites[i].behaviorFlags |= hudMask;
                        break;
                    }
                    case 44: {
                        int hudMask = ByteUtils.readInt(scriptData, readOffset);
                        readOffset += 4;
                        // Mirror of opcode 43: with the 0x00800000 bit only dead is cleared;
                        // without it, the mask's bits are cleared from behaviorFlags.
                        if ((hudMask & 0x00800000) != 0) {
                            backSprites[i].dead = false;
                            break;
                        }
                        backSprites[i].behaviorFlags &= ~hudMask;
                        break;
                    }
                    case 50: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // Opcodes 50 to 74 forward their shorts to runCommand under a fixed
                        // command id; opcode 50 uses 100.
                        runCommand(100, arg1, arg2, -1, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(104, arg1, arg2, -1, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(105, arg1, arg2, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(103, arg1, -1, -1, -1);
                        break;
                    }
                    case 54: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(106, arg1, -1, -1, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg4 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg5 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // One script command issues three calls in this order: 104 with the first
                        // two shorts, 105 with the fourth and fifth, and then 106 with the third.
                        runCommand(104, arg1, arg2, -1, -1);
                        runCommand(105, arg4, arg5, -1, -1);
                        runCommand(106, arg3, -1, -1, -1);
                        break;
                    }
                    case 56: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(107, arg1, arg2, -1, -1);
                        break;
                    }
                    case 57: {
                        short cheatId = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short cheatX = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short cheatY = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short cheatDirection = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // The four shorts are always consumed; the command runs only while
                        // currentCinematic is true.
                        if (currentCinematic) {
                            runCommand(cheatId, cheatX, cheatY, cheatDirection, -1);
                        }
                        break;
                    }
                    case 58: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(109, arg1, arg2, -1, -1);
                        break;
                    }
                    case 59: {
                        short insideDepth = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short outsideDepth = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short minDepth = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short maxDepth = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // The inverse gate of opcode 57: runCommand 110 runs only while
                        // currentCinematic is false.
                        if (!currentCinematic) {
                            runCommand(110, insideDepth, outsideDepth, minDepth, maxDepth);
                        }
                        break;
                    }
                    case 60: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(111, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 61: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(112, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 62: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(113, arg1, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg4 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        // The first short is itself the command id, so a script can reach any
                        // runCommand id through this opcode.
                        runCommand(arg1, arg2, arg3, arg4, -1);
                        break;
                    }
                    case 64: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(116, arg1, -1, -1, -1);
                        break;
                    }
                    case 65: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(118, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(119, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(121, arg1, arg2, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(122, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 69: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(123, arg1, -1, -1, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(124, arg1, -1, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(129, arg1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg3 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(134, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 73: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(135, arg1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        short arg2 = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        runCommand(136, arg1, arg2, -1, -1);
                        break;
                    }
                    case 76: {
                        short target = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);
                        readOffset += 2;
                        Actor2 crosshair;
                        // Looks up target with 1 as the second argument; when findInList returns
                        // null the command does nothing.
                        if ((crosshair = Actor2.findInList(target, 1)) != null) {
                            crosshair.strike();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // Keyframe reached: stop moving until the next one is set up
            entryCounters[i] = 0;
            counters[i] = 0;
            // Records the keyframe just run before entryEndOffsets moves on to the next one.
            entryLinkB[i] = entryEndOffsets[i];

            // We've reached the end of the script
            if (readOffset >= cineStarts[i]) {
                entryEndOffsets[i] = -1;
            } else {
                entryEndOffsets[i] = readOffset;
                // The counter equals the frame of the keyframe just run, so frame - parent is the
                // number of calls until the next keyframe fires.
                int parent = entryParent[i];
                short frame = (short) ((scriptData[readOffset + 1] & 0xff) << 8 | scriptData[readOffset] & 0xff);

                // Compute the per-frame step towards the position in the next keyframe
                switch (cineData[i]) {
                    case 1:
                        if (scriptData[readOffset + 3] == 11) {
                            int xOffset = readOffset + 4;
                            short scrollX = (short) ((scriptData[xOffset + 1] & 0xff) << 8 | scriptData[xOffset] & 0xff);
                            int yOffset = readOffset + 6;
                            short scrollY = (short) ((scriptData[yOffset + 1] & 0xff) << 8 | scriptData[yOffset] & 0xff);
                            int distX = (scrollX - SoundEngine.layerAttributes[1][13]) << 8;
                            int framesX = (frame - parent) << 8;
                            // distX and framesX are both scaled by 256, so the quotient is pixels
                            // × 256 / frames, found with one extra bit and rounded half up by +1
                            // then >> 1. Example: 10 pixels over 3 frames gives (2560 << 9) / 768
                            // = 1706, plus 1 is 1707, and >> 1 gives 853, about 3.33 pixels per
                            // frame. A next keyframe on the current frame makes framesX 0, and the
                            // division throws ArithmeticException.
                            entryCounters[i] = (int) (((long) distX << 8 << 1) / framesX + 1L) >> 1;
                            int distY = (scrollY - SoundEngine.getScrollY(1)) << 8;
                            int framesY = (frame - parent) << 8;
                            counters[i] = (int) (((long) distY << 8 << 1) / framesY + 1L) >> 1;
                            break;
                        }
                        if (scriptData[readOffset + 3] == 12) {
                            int xOffset = readOffset + 4;
                            // The target gets the same centering as opcode 12, so the step aims
                            // where that command will put the camera.
                            int scrollX = (short) ((scriptData[xOffset + 1] & 0xff) << 8 | scriptData[xOffset] & 0xff) - playerSpeed / 2;
                            int yOffset = readOffset + 6;
                            int scrollY = (short) ((scriptData[yOffset + 1] & 0xff) << 8 | scriptData[yOffset] & 0xff) - playerRange / 2;
                            int distX = (scrollX - SoundEngine.layerAttributes[1][13]) << 8;
                            int framesX = (frame - parent) << 8;
                            entryCounters[i] = (int) (((long) distX << 8 << 1) / framesX + 1L) >> 1;
                            int distY = (scrollY - SoundEngine.getScrollY(1)) << 8;
                            int framesY = (frame - parent) << 8;
                            counters[i] = (int) (((long) distY << 8 << 1) / framesY + 1L) >> 1;
                        }
                        break;

                    case 2:
                        if (scriptData[readOffset + 3] == 21) {
                            int xOffset = readOffset + 4;
                            short scrollX = (short) ((scriptData[xOffset + 1] & 0xff) << 8 | scriptData[xOffset] & 0xff);
                            int yOffset = readOffset + 6;
                            short scrollY = (short) ((scriptData[yOffset + 1] & 0xff) << 8 | scriptData[yOffset] & 0xff);
                            if (sprites[i] != null) {
                                // The target is in pixels while posX is already 8.8, so only the
                                // target is shifted. A null sprite slot leaves both steps at zero.
                                int distX = (scrollX << 8) - sprites[i].posX;
                                int framesX = (frame - parent) << 8;
                                entryCounters[i] = (int) (((long) distX << 8 << 1) / framesX + 1L) >> 1;
                                int distY = (scrollY << 8) - sprites[i].posY;
                                int framesY = (frame - parent) << 8;
                                counters[i] = (int) (((long) distY << 8 << 1) / framesY + 1L) >> 1;
                            }
                        }
                        break;

                    case 3:
                        if (scriptData[readOffset + 3] == 41) {
                            int xOffset = readOffset + 4;
                            short scrollX = (short) ((scriptData[xOffset + 1] & 0xff) << 8 | scriptData[xOffset] & 0xff);
                            int yOffset = readOffset + 6;
                            short scrollY = (short) ((scriptData[yOffset + 1] & 0xff) << 8 | scriptData[yOffset] & 0xff);
                            // Same calculation as the sprite case but against the back sprite's
                            // position, with no null test on the slot.
                            int distX = (scrollX << 8) - backSprites[i].posX;
                            int framesX = (frame - parent) << 8;
                            entryCounters[i] = (int) (((long) distX << 8 << 1) / framesX + 1L) >> 1;
                            int distY = (scrollY << 8) - backSprites[i].posY;
                            int framesY = (frame - parent) << 8;
                            counters[i] = (int) (((long) distY << 8 << 1) / framesY + 1L) >> 1;
                        }
                        break;

                    default:
                        break;
                }
            }
        } else if ((bitmapData[i] & 1) != 0) {
            // Between keyframes: move by the per-frame step
            switch (cineData[i]) {
                case 1:
                    player.posX = (SoundEngine.layerAttributes[1][13] << 8) + entryCounters[i];
                    player.posY = (SoundEngine.getScrollY(1) << 8) + counters[i];
                    // Adding 128 before >> 8 rounds to the nearest pixel. Because the position is
                    // rebuilt from the integer scroll on each call, the fraction is not carried: a
                    // step of 640 (2.5 pixels) moves 3 pixels every call, and the keyframe command
                    // then sets the exact position.
                    SoundEngine.setScroll(1, player.posX + 128 >> 8, player.posY + 128 >> 8);
                    player.posX = SoundEngine.layerAttributes[1][13] << 8;
                    player.posY = SoundEngine.getScrollY(1) << 8;
                    Actor2.updateObjects();
                    dirty2 = true;
                    break;
                case 2:
                    if (sprites[i] != null) {
                        // Sprites keep their full 8.8 position, so fractional steps accumulate
                        // across calls rather than being rounded away each time.
                        sprites[i].posX += entryCounters[i];
                        sprites[i].posY += counters[i];
                        // Only sprite movement calls updateTile; back sprite movement below does
                        // not.
                        sprites[i].updateTile();
                    }
                    break;
                case 3:
                    backSprites[i].posX += entryCounters[i];
                    backSprites[i].posY += counters[i];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Advances every visible cinematic outside the active window by one frame. When advanceScript
     * reports the end, flag bit 2 restarts the cinematic through activateEntry(index, true);
     * otherwise deactivateEntry stops it. Since the end is reported one call after the last
     * keyframe, a looping cinematic has one call between its final keyframe and its restart.
     */
    private static void updateBackgroundCinematics() {
        boolean endReached;
        for (int index = 0; index < cinematicCount; index++) {
            if (cineVisible[index]) {
                // Indices in [activeStart, activeStart + activeCount) are skipped here even when
                // they are visible.
                if (index < activeStart || index >= activeStart + activeCount) {
                    endReached = advanceScript(index);
                    if (endReached) {
                        if ((bitmapData[index] & 2) != 0) {
                            activateEntry(index, true);
                        } else {
                            deactivateEntry(index);
                            new StringBuffer().append("Background Cinematic ").append(
                                    index).append(" Stopped");

                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when it actually stopped the running cinematic; a false result leaves all
     * state untouched. A skip needs canSkip plus either key 18 being pressed or the automatic
     * condition of inTransition, difficulty 0 and cinematic id 404.
     */
    private static boolean skipCinematic() {
        if (canSkip) {
            if (isKeyPressed(18) ||
            	(inTransition && difficulty == 0 && currentCinematicId == 404)) {
                // The order is fixed: stop the current cinematic, start cineSlot with false,
                // restore the player phase, and then play sound 1, 11 without the final flag.
                stopCinematic();
                startCinematic(cineSlot, false);
                if (isInGame()) {
                	// A bossPhase of 2 maps to phase 0, and every other value passes through; for
                	// example, 1 stays 1.
                	playerSprite.setPhase(Actor2.bossPhase == 2 ? 0 : Actor2.bossPhase);
                }
                playSound(1, 11, false);
                return true;
            }
        }
        return false;
    }
}
