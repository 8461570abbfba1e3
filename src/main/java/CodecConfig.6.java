/*
 * Holds the game's shared static state and runs the numbered commands that drive it, from an MIDP
 * canvas that is also a Runnable. runCommand is a single dispatcher: each command code reads up to
 * four integer arguments and changes actors found through Actor2.findByKey, cinematic tracks,
 * camera and overlay settings, screen effects or the persisted config bytes. Commands 103 to 110
 * form a small condition machine: operands are loaded into compareA and compareB, comparisons fold
 * into suppressEffects, and later commands run only when that flag matches. Several commands call
 * runCommand again, so one command can lead to another. drawStatusBar draws through
 * screenGraphics, which must already be set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CodecConfig
extends Canvas
implements Constants,
Runnable {
    static boolean replaying;
    public static int cursorX;
    public static int cursorY;
    private static boolean stateFlag;
    /**
     * Slot 0 is cleared when command 114 reaches its final reset branch.
     */
    private static int[] eventFlags;
    private static int[] workBuffer;
    private static int[] lookupTable;
    private static int cineTrackCount;
    /**
     * Parallel to cineTrackLengths: entry i is the id of track i, and tracks are stored one after
     * another, so a track's first entry is the sum of the lengths of all earlier tracks.
     */
    private static short[] cineTrackIds;
    private static byte[] cineTrackLengths;
    private static byte[] scriptData;
    /**
     * Per-entry visibility for cinematic entries, indexed by the same flat positions that command
     * 101 computes from the track lengths.
     */
    private static boolean[] cineVisible;
    private static byte[] cineData;
    private static byte[] trackData;
    private static int[] cineStarts;
    private static int[] counters;
    /**
     * Together with activeStart, records the flat range of the last track that command 101 acted
     * on.
     */
    private static int activeCount;
    private static int activeStart;
    /**
     * Set by cinematic commands whose first argument is 10000 or more, taking the remainder after
     * division by 10000.
     */
    private static int cineSlot;
    static Actor2 activeSprite;
    static Actor2 pendingSprite;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeColor;
    private static int fadeSpeed;
    private static String currentResource;
    private static Actor2 sceneSprite;
    private static int menuCount;
    private static int[] valueList;
    static int maxScore;
    static int altMaxScore;
    static int currentScore;
    static int hitCount;
    static int rank;
    private static long savedTime;
    private static int alertCode;
    private static int alertArg;
    private static int alertReset;
    public static boolean debugMode;
    private static boolean bannerShown;
    private static boolean inputLocked;
    public static boolean followMode;
    public static boolean isActive;
    private static SoundEngine audioPlayer;
    public static boolean moveToggle;
    public static boolean hideToggle;
    public static boolean pauseToggle;
    public static boolean fastForward;
    public static boolean hasFocus;
    public static int overlayAlpha;
    public static int overlayR;
    public static int maxStep;
    public static int pointsLeft;
    public static int playerHealth;
    public static int collectedCount;
    public static int collectableTotal;
    public static int statMisses;
    public static Actor2 focusActor;
    public static Actor2 targetSprite;
    static int cameraTargetX;
    static int cameraTick;
    public static int gameState;
    public static int difficulty;
    private static boolean switchScreen;
    public static Actor2 playerSprite;
    /**
     * Byte settings written by commands 112, 114 and 178 and persisted by writeSave; index 9 holds
     * the highest unlocked level, index 7 the completion progress and index 8 a one-time unlock
     * marker.
     */
    public static byte[] config;
    /**
     * Running result of the script condition: commands 107 and 108 act only when it is true, 109
     * and 110 only when it is false.
     */
    private static boolean suppressEffects;
    /**
     * Chooses how command 106 folds a comparison into the running result: when set, a true
     * comparison turns the result on; when clear, the result stays true only while every
     * comparison holds.
     */
    private static boolean switchNegate;
    /**
     * Left operand of command 106, loaded by command 104.
     */
    private static int compareA;
    /**
     * Right operand of command 106, loaded by command 105.
     */
    private static int compareB;
    static int entityIds;
    /**
     * Chosen by command 121 from its sub-codes; effectDuration and effectTicks start equal in most
     * cases.
     */
    private static int effectKind;
    private static int effectDuration;
    private static int effectTicks;
    private static int effectTarget;
    private static int effectX;
    private static int effectY;
    public static SoundEngine particleLayerA;
    public static int pendingKey2;
    public static boolean gameOver2;
    public static boolean keyWasPressed;
    private static int effectDir;
    private static Actor2 dialog;
    /**
     * Commands 160 and 161 share these camera values: the horizontal distance from the player to
     * the dialog actor and the step derived from it.
     */
    private static int slideOrigin;
    private static int camOffset;
    private static int camStep;
    private static int camCounter;
    private static int camPulse;
    static GameMenu menu;
    public static Graphics screenGraphics = null;
    /**
     * Defaults for a portrait screen; drawStatusBar restores the clip to this full area when it
     * finishes.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int theSamesFPS;
    static final int QUARTER_ANGLE;

    /**
     * Executes one script command; the meaning of the arguments depends on the command.
     */
    static void runCommand(int command, int arg1, int arg2, int arg3, int arg4) {
        switch (command) {
            // Sprite commands with no extra data: the command code is passed through to the actor
            // so it can tell which one it got.
            case 10: 
            case 11: 
            case 12: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 26: {
                CodecConfig.applyToSprite(arg1, command, -1, -1);
                return;
            }
            // Same forwarding as above, but these codes also carry one value in arg2.
            case 25: 
            case 166: 
            case 167: {
                CodecConfig.applyToSprite(arg1, command, arg2, -1);
                return;
            }
            // Starts or activates a cinematic: arg1 0 starts arg2 as a normal cinematic, 1 and 2
            // activate it without or with the flag, and 10000 or more stores a slot first, so
            // 10003 sets cineSlot to 3 and starts with the flag set. Values from 3 to 9999 do
            // nothing after movement is stopped.
            case 100: {
                if (CodecConfig.isPaused() || CodecConfig.isInGame()) {
                    Actor2.stopMovement();
                }
                if (arg1 == 0) {
                    CodecConfig.startCinematic(arg2, false);
                    return;
                }
                if (arg1 == 1) {
                    CodecConfig.activateCinematic(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    CodecConfig.activateCinematic(arg2, true);
                    return;
                }
                if (arg1 < 10000) break;
                cineSlot = arg1 % 10000;
                CodecConfig.startCinematic(arg2, true);
                return;
            }
            // Finds the first track whose id equals arg1 and applies arg2 to each of its entries;
            // only that first match is handled.
            case 101: {
                for (int track = 0; track < cineTrackCount; ++track) {
                    if (cineTrackIds[track] != arg1) continue;
                    int start = 0;
                    // Sums the lengths of the earlier tracks to get the flat start: with lengths
                    // 3, 2, 4, track 2 starts at 5 and covers entries 5 to 8.
                    for (int i = 0; i < track; ++i) {
                        start += cineTrackLengths[i];
                    }
                    activeStart = start;
                    activeCount = cineTrackLengths[track];
                    for (int i = 0; i < activeCount; ++i) {
                        // arg2 chooses the action for each entry: 0 deactivates it, 1 hides it and
                        // 2 shows it; any other value leaves the entries unchanged.
                        switch (arg2) {
                            case 0: {
                                CodecConfig.deactivateEntry(activeStart + i);
                                break;
                            }
                            case 1: {
                                cineVisible[activeStart + i] = false;
                                break;
                            }
                            case 2: {
                                cineVisible[activeStart + i] = true;
                                break;
                            }
                        }
                    }
                    new StringBuffer().append("Stop Cinematic Track ").append(track);
                    break;
                }
                return;
            }
            case 102: {
                CodecConfig.clearCinematicFlags(arg1);
                return;
            }
            // Starts a new condition: mode 0 starts from true so later comparisons can only keep
            // it true, and mode 1 starts from false so any single true comparison turns it on.
            case 103: {
                switch (arg1) {
                    case 0: {
                        suppressEffects = true;
                        switchNegate = false;
                        return;
                    }
                    case 1: {
                        suppressEffects = false;
                        switchNegate = true;
                        return;
                    }
                }
                return;
            }
            // Operand sources: below 2 the code itself (0 or 1), 2 the literal arg2, 3 the current
            // condition as 0 or 1, 4 the config byte at arg2. Codes above 5 leave compareA
            // unchanged.
            case 104: {
                if (arg1 < 2) {
                    compareA = arg1;
                    return;
                }
                if (arg1 == 2) {
                    compareA = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (suppressEffects) {
                        compareA = 1;
                        return;
                    }
                    compareA = 0;
                    return;
                }
                if (arg1 == 4) {
                    compareA = config[arg2];
                    return;
                }
                if (arg1 == 5) {
                    compareA = ((int[]) null)[arg2];
                    return;
                }
                if (arg1 <= 5) break;
                return;
            }
            // Loads compareB from the same sources as command 104 loads compareA.
            case 105: {
                if (arg1 < 2) {
                    compareB = arg1;
                    return;
                }
                if (arg1 == 2) {
                    compareB = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (suppressEffects) {
                        compareB = 1;
                        return;
                    }
                    compareB = 0;
                    return;
                }
                if (arg1 == 4) {
                    compareB = config[arg2];
                    return;
                }
                if (arg1 == 5) {
                    compareB = ((int[]) null)[arg2];
                    return;
                }
                if (arg1 <= 5) break;
                return;
            }
            case 106: {
                // With switchNegate set a failed comparison keeps the previous result; otherwise results are combined.
                switch (arg1) {
                    case 0: {
                        if (switchNegate) {
                            if (compareA != compareB) break;
                            suppressEffects = true;
                            return;
                        }
                        if (compareA == compareB && suppressEffects) {
                            suppressEffects = true;
                            return;
                        }
                        suppressEffects = false;
                        return;
                    }
                    case 1: {
                        if (switchNegate) {
                            if (compareA == compareB) break;
                            suppressEffects = true;
                            return;
                        }
                        if (compareA != compareB && suppressEffects) {
                            suppressEffects = true;
                            return;
                        }
                        suppressEffects = false;
                        return;
                    }
                    case 2: {
                        if (switchNegate) {
                            if (compareA >= compareB) break;
                            suppressEffects = true;
                            return;
                        }
                        if (compareA < compareB && suppressEffects) {
                            suppressEffects = true;
                            return;
                        }
                        suppressEffects = false;
                        return;
                    }
                    case 3: {
                        if (switchNegate) {
                            if (compareA <= compareB) break;
                            suppressEffects = true;
                            return;
                        }
                        if (compareA > compareB && suppressEffects) {
                            suppressEffects = true;
                            return;
                        }
                        suppressEffects = false;
                        return;
                    }
                    case 4: {
                        if (switchNegate) {
                            if (compareA < compareB) break;
                            suppressEffects = true;
                            return;
                        }
                        if (compareA >= compareB && suppressEffects) {
                            suppressEffects = true;
                            return;
                        }
                        suppressEffects = false;
                        return;
                    }
                    case 5: {
                        if (switchNegate) {
                            if (compareA > compareB) break;
                            suppressEffects = true;
                            return;
                        }
                        if (compareA <= compareB && suppressEffects) {
                            suppressEffects = true;
                            return;
                        }
                        suppressEffects = false;
                        return;
                    }
                }
                return;
            }
            // Same cinematic dispatch as command 100, but only while the condition is true and
            // without stopping movement.
            case 107: {
                if (!suppressEffects) break;
                if (arg1 == 0) {
                    CodecConfig.startCinematic(arg2, false);
                    return;
                }
                if (arg1 == 1) {
                    CodecConfig.activateCinematic(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    CodecConfig.activateCinematic(arg2, true);
                    return;
                }
                if (arg1 < 10000) break;
                cineSlot = arg1 % 10000;
                CodecConfig.startCinematic(arg2, true);
                return;
            }
            // Runs another command only when the condition is true; the arguments move left by
            // one, so (116, 3, x, y) plays sound 3, and the last argument becomes -1.
            case 108: {
                if (!suppressEffects) break;
                CodecConfig.runCommand(arg1, arg2, arg3, arg4, -1);
                return;
            }
            // Mirror of command 107: runs the cinematic dispatch only while the condition is
            // false.
            case 109: {
                if (suppressEffects) break;
                if (arg1 == 0) {
                    CodecConfig.startCinematic(arg2, false);
                    return;
                }
                if (arg1 == 1) {
                    CodecConfig.activateCinematic(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    CodecConfig.activateCinematic(arg2, true);
                    return;
                }
                if (arg1 < 10000) break;
                cineSlot = arg1 % 10000;
                CodecConfig.startCinematic(arg2, true);
                return;
            }
            // Mirror of command 108, running the nested command only while the condition is false.
            case 110: {
                if (suppressEffects) break;
                CodecConfig.runCommand(arg1, arg2, arg3, arg4, -1);
                return;
            }
            case 111: {
                return;
            }
            // Writes config[arg3] from the same sources that command 104 reads, with values cut to
            // a byte.
            case 112: {
                if (arg1 < 2) {
                    config[arg3] = (byte)arg1;
                } else if (arg1 == 2) {
                    config[arg3] = (byte)arg2;
                } else if (arg1 == 3) {
                    if (suppressEffects) {
                        config[arg3] = 1;
                    } else {
                        config[arg3] = 0;
                    }
                } else if (arg1 == 4) {
                    config[arg3] = config[arg2];
                } else if (arg1 == 5) {
                    config[arg3] = (byte)((int[]) null)[arg2];
                }
                // Writing slot 19 can raise the unlocked level in slot 9: with config[9] at 4,
                // writing 6 into slot 19 makes config[9] 6 and saves, while values of 13 or more,
                // or not above the current level, change nothing.
                if (arg3 != 19 || config[arg3] <= config[9] || config[arg3] >= 13) break;
                config[9] = config[arg3];
                CodecConfig.writeSave();
                return;
            }
            case 113: {
                if (Actor2.findByKey(arg1) == null) break;
                Actor2 actor = Actor2.findByKey(arg1);
                if (actor != null) {
                    pendingSprite = null;
                    activeSprite = actor;
                    return;
                }
                return;
            }
            case 114: {
                // Any value other than 52 is replaced by 51, so the code below takes either the 52
                // branch or the 51 branch.
                if (arg1 != 52) {
                    arg1 = 51;
                }
                if (arg1 > config[9] && arg1 < 13 || arg1 == 15) {
                    if (arg1 != 15) {
                        config[9] = (byte)arg1;
                    }
                    config[36] = (byte)Actor2.level;
                    CodecConfig.writeSave();
                }
                // Branch 52: arg2 -1 clears the banner flag and 1 sets it, any other value keeps
                // it; the cursor goes to (3, 6) and state 19 is requested.
                if (arg1 == 52) {
                    if (arg2 == -1) {
                        bannerShown = false;
                    } else if (arg2 == 1) {
                        bannerShown = true;
                    }
                    switchScreen = true;
                    cursorX = 3;
                    cursorY = 6;
                    CodecConfig.requestState(19);
                    return;
                }
                // Branch 51 puts the cursor at (3, 27), requests state 4 and saves.
                if (arg1 == 51) {
                    cursorY = 27;
                    cursorX = 3;
                    CodecConfig.requestState(4);
                    CodecConfig.writeSave();
                    return;
                }
                if (arg1 != 50 && !isActive) {
                    if (arg2 == -1) {
                        difficulty = arg1;
                        cursorY = 14;
                        cursorX = 4;
                        CodecConfig.requestState(19);
                        bannerShown = false;
                        return;
                    }
                    if (arg2 == 1) {
                        bannerShown = true;
                        difficulty = arg1;
                        cursorY = 14;
                        cursorX = 4;
                        CodecConfig.requestState(19);
                        return;
                    }
                    if (arg2 != 0) break;
                    difficulty = arg1;
                    cursorY = 14;
                    cursorX = 4;
                    CodecConfig.requestState(4);
                    return;
                }
                isActive = false;
                eventFlags[0] = 0;
                cursorX = 3;
                cursorY = 6;
                CodecConfig.requestState(4);
                audioPlayer.setSequence(10, 1);
                cursorY = 6;
                return;
            }
            case 116: {
                // Only sound ids 0 to 44 are played; anything outside is ignored.
                if (arg1 < 0 || arg1 >= 45) break;
                CodecConfig.playSound(1, arg1, false);
                return;
            }
            case 117: {
                CodecConfig.vibrate(arg1);
                return;
            }
            case 118: {
                return;
            }
            case 163: {
                // Starts the countdown only when it is not already running, so repeating the
                // command does not restart it.
                if (Actor2.countdown2 != 0) break;
                Actor2.countdown2 = 1;
                return;
            }
            case 121: {
                // Sets up a screen effect: arg1 0 and 1 choose parallel families of kinds for the
                // same arg2 sub-codes, 2 sets a fixed effect aimed at arg3, and 3 chooses kinds
                // 100 to 102 with arg3 as the length.
                switch (arg1) {
                    case 0: {
                        switch (arg2) {
                            case 0: {
                                effectKind = 0;
                                return;
                            }
                            case 1: {
                                effectKind = 3;
                                effectDuration = 10;
                                effectTicks = 10;
                                return;
                            }
                            case 2: {
                                effectKind = 5;
                                effectDuration = 4;
                                effectTicks = 4;
                                return;
                            }
                            case 3: {
                                effectKind = 9;
                                effectDuration = 5;
                                effectTicks = 5;
                                return;
                            }
                            case 4: {
                                effectKind = 5;
                                effectDuration = 5;
                                effectTicks = 5;
                                return;
                            }
                            // Sub-codes 5 to 7 set effectTicks one above effectDuration, and
                            // sub-code 8 leaves effectTicks as it was.
                            case 5: {
                                effectKind = 15;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 6: {
                                effectKind = 17;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 7: {
                                effectKind = 19;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 8: {
                                effectKind = 21;
                                effectDuration = 4;
                                return;
                            }
                            case 9: {
                                effectKind = 23;
                                effectDuration = 6;
                                effectTicks = 6;
                                return;
                            }
                            // A nonzero arg3 sets the length; 0 uses 12 ticks.
                            case 10: {
                                effectKind = 25;
                                if (arg3 != 0) {
                                    effectTicks = arg3;
                                    effectDuration = arg3;
                                    return;
                                }
                                effectTicks = 12;
                                effectDuration = 12;
                                return;
                            }
                        }
                        return;
                    }
                    case 1: {
                        switch (arg2) {
                            case 0: {
                                effectKind = 1;
                                return;
                            }
                            case 1: {
                                effectKind = 4;
                                effectDuration = 10;
                                effectTicks = 10;
                                return;
                            }
                            case 2: {
                                effectKind = 6;
                                effectDuration = 4;
                                effectTicks = 4;
                                return;
                            }
                            case 3: {
                                effectKind = 10;
                                effectDuration = 5;
                                effectTicks = 5;
                                return;
                            }
                            case 4: {
                                effectKind = 13;
                                effectDuration = 5;
                                effectTicks = 5;
                                return;
                            }
                            case 5: {
                                effectKind = 16;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 6: {
                                effectKind = 18;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 7: {
                                effectKind = 20;
                                effectDuration = 4;
                                effectTicks = 5;
                                return;
                            }
                            case 8: {
                                effectKind = 22;
                                effectDuration = 4;
                                return;
                            }
                            case 9: {
                                effectKind = 24;
                                effectDuration = 6;
                                effectTicks = 6;
                                return;
                            }
                            case 10: {
                                effectKind = 26;
                                if (arg3 != 0) {
                                    effectTicks = arg3;
                                    effectDuration = arg3;
                                    return;
                                }
                                effectTicks = 12;
                                effectDuration = 12;
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        effectKind = 11;
                        effectDuration = 10;
                        effectTicks = 10;
                        effectTarget = arg3;
                        return;
                    }
                    case 3: {
                        switch (arg2) {
                            case 0: {
                                effectKind = 100;
                                effectDuration = arg3;
                                effectTicks = arg3;
                                return;
                            }
                            case 1: {
                                effectKind = 101;
                                effectDuration = arg3;
                                effectTicks = arg3;
                                return;
                            }
                            case 2: {
                                effectKind = 102;
                                effectDuration = arg3;
                                effectTicks = arg3;
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 119: {
                if (arg1 < 2) {
                    ((int[]) null)[arg3] = (byte)arg1;
                    return;
                }
                if (arg1 == 2) {
                    ((int[]) null)[arg3] = (byte)arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (suppressEffects) {
                        ((int[]) null)[arg3] = 1;
                        return;
                    }
                    ((int[]) null)[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    ((int[]) null)[arg3] = (byte)((int[]) null)[arg2];
                    return;
                }
                if (arg1 != 5) break;
                ((int[]) null)[arg3] = (byte)((int[]) null)[arg2];
                return;
            }
            case 120: {
                // Ends the current focus actor's chase only when there is a focus actor.
                if (Actor2.focus == null) break;
                Actor2.focus.endChase(false);
                return;
            }
            // Finishes the sequence begun by command 127: shows the player again and starts
            // cinematic arg1 when a key press was recorded, consuming it, and arg2 otherwise.
            case 128: {
                playerSprite.hidden = false;
                gameOver2 = false;
                if (gameState == 2) {
                    CodecConfig.stopCinematic();
                }
                if (keyWasPressed) {
                    CodecConfig.runCommand(100, 0, arg1, -1, -1);
                    keyWasPressed = false;
                    return;
                }
                CodecConfig.runCommand(100, 0, arg2, -1, -1);
                return;
            }
            case 185: {
                Actor2.killFarEntities();
                break;
            }
            case 129: {
                // Puts the player on the platform actor with key arg1; the player's gold field
                // keeps that actor's serial, which command 125 later uses as a lookup key.
                if (Actor2.findByKey(arg1) == null) break;
                Actor2 actor2 = Actor2.findByKey(arg1);
                playerSprite.altitude = 0;
                Actor2.activeUnit = actor2;
                playerSprite.gold = actor2.serial;
                return;
            }
            case 140: {
                CodecConfig.fastForward = arg1 == 1;
                return;
            }
            case 139: {
                // Changes follow mode only when the request differs from the current mode: 0 turns
                // it on and 1 turns it off.
                if (arg1 == 0 && CodecConfig.followMode || !CodecConfig.followMode && arg1 == 1) break;
                if (arg1 == 0) {
                    CodecConfig.followMode = true;
                } else if (arg1 == 1) {
                    CodecConfig.followMode = false;
                }
                CodecConfig.cameraTick = 0;
                // Shifts by 4 and then by 8, 12 bits in all, so a layer attribute of 10 gives a
                // camera target of 40960.
                CodecConfig.cameraTargetX = SoundEngine.layerAttributes[1][2] << 4;
                cameraTargetX <<= 8;
                return;
            }
            case 141: {
                if (arg1 == 1) {
                    inputLocked = true;
                    return;
                }
                inputLocked = false;
                return;
            }
            case 142: {
                Actor2 actor = Actor2.findByKey(arg1);
                if (actor != null) {
                    actor.kind = -1;
                    return;
                }
                break;
            }
            case 143: {
                playerSprite.altitude = 0;
                return;
            }
            case 144: {
                CodecConfig.hasFocus = true;
                return;
            }
            // In follow mode only the camera tick restarts; otherwise the target is recomputed
            // with the same 12-bit shift as command 139.
            case 162: {
                if (CodecConfig.followMode) {
                    CodecConfig.cameraTick = 0;
                    return;
                }
                CodecConfig.cameraTargetX = SoundEngine.layerAttributes[1][2] << 4;
                cameraTargetX <<= 8;
                return;
            }
            case 134: {
                CodecConfig.overlayAlpha = arg1;
                CodecConfig.overlayR = arg2;
                CodecConfig.maxStep = arg3;
                // Only the alpha is clamped, and only from above; overlayR and maxStep are stored
                // as given.
                if (overlayAlpha <= 255) break;
                overlayAlpha = 255;
                return;
            }
            case 135: {
                // focusActor is overwritten even when no actor matches, but state 5 is entered
                // only for a found actor.
                if ((focusActor = Actor2.findByKey(arg1)) != null) {
                    CodecConfig.changeGameState(5);
                    return;
                }
                break;
            }
            case 133: {
                CodecConfig.pauseToggle = !CodecConfig.pauseToggle;
                return;
            }
            case 182: {
                // Moves the player to whole units arg1, arg2, which are scaled by 256: arg1 3
                // gives posX 768. Adding the difference makes the result the same as assigning it.
                int shiftX = (arg1 << 8) - playerSprite.posX;
                int shiftY = (arg2 << 8) - playerSprite.posY;
                playerSprite.posX += shiftX;
                playerSprite.posY += shiftY;
                return;
            }
            case 176: {
                Actor2 actor = Actor2.findByKey(arg1);
                // Needs an actor of kind 4 whose stats[0] is 20; it then starts cinematic arg2 if
                // the player stands inside the actor's bounds and arg3 otherwise.
                if (actor == null || actor.kind != 4 || actor.stats[0] != 20) break;
                if (Actor2.pointInRect(playerSprite.posX, playerSprite.posY, actor.bounds)) {
                    CodecConfig.startCinematic(arg2, false);
                    return;
                }
                CodecConfig.startCinematic(arg3, false);
                return;
            }
            case 183: {
                playerSprite.dead = arg1 == 0;
                return;
            }
            case 150: {
                // Alias for command 114 with the same first two arguments.
                CodecConfig.runCommand(114, arg1, arg2, -1, -1);
                return;
            }
            case 132: {
                // Flips the hide toggle, but arg2 1 always leaves it off.
                CodecConfig.hideToggle = !CodecConfig.hideToggle;
                if (arg2 == 1) {
                    CodecConfig.hideToggle = false;
                }
                if (!CodecConfig.hideToggle) break;
                Actor2.findByKey(arg1);
                return;
            }
            case 155: {
                return;
            }
            case 178: {
                // While the result menu is already loaded and shown, a repeated call only plays
                // the sound, so the results are not counted twice.
                if (menu.isLoaded() && menu.isVisible()) {
                    playSound(0, 2, false);
                    return;
                }
                debugMode = true;
                clearKeys();
                // Unlocks the next level unless this run is a replay; only levels below 8 count.
                if (difficulty < 8 && !replaying) {
                    config[9] = (byte)(difficulty + 1);
                }
                // The points to spend start from the player's health and are capped at 9999.
                if ((pointsLeft = playerHealth) > 9999) {
                    pointsLeft = 9999;
                }
                menu.setPanel(GameMenu.panelId, 12, 0);
                // maxScore, and altMaxScore when no game is active, must be nonzero or the
                // division throws ArithmeticException.
                int percent = currentScore * 100 / maxScore;
                if (!CodecConfig.isActiveGame()) {
                    percent = currentScore * 100 / altMaxScore;
                }
                MenuEntry menuEntry = menu.getEntry(2, 0);
                MenuEntry menuEntry2 = menu.getEntry(4, 0);
                MenuEntry menuEntry3 = menu.getEntry(404, 0);
                menuEntry.setText("0");
                menuEntry3.setText(collectedCount + "/" + collectableTotal);
                statMisses = 0;
                // Five ranks in 20 percent bands: a score of 45 out of 60 is 75 percent, which
                // gives rank 4 and the label with index 110.
                if (percent >= 80) {
                    menuEntry2.setText(CodecConfig.getLabel(109));
                    rank = 5;
                } else if (percent >= 60) {
                    menuEntry2.setText(CodecConfig.getLabel(110));
                    rank = 4;
                } else if (percent >= 40) {
                    menuEntry2.setText(CodecConfig.getLabel(111));
                    rank = 3;
                } else if (percent >= 20) {
                    menuEntry2.setText(CodecConfig.getLabel(112));
                    rank = 2;
                } else {
                    menuEntry2.setText(CodecConfig.getLabel(113));
                    rank = 1;
                }
                // rank is always between 1 and 5 here, so this division is well defined; with the
                // example above hitCount is 45 / 4 = 11.
                hitCount = currentScore / rank;
                menu.setVisible(true);
                menu.setShown(true);
                menu.blinking = false;
                // Raises completion progress to the level after the one just played; when progress
                // first reaches 8 with the marker in slot 8 still clear, the marker is set and the
                // menu blinks for a 2500 timer.
                if (config[7] <= difficulty && config[7] < 8) {
                    config[7] = (byte)(difficulty + 1);
                    if (config[7] == 8 && config[8] == 0) {
                        config[8] = 1;
                        menu.blinking = true;
                        menu.timer = 2500;
                    }
                }
                menu.lastLevel = difficulty == 7;
                // A full collection earns a 100 point bonus, but only when there was something to
                // collect.
                if (collectedCount == collectableTotal && collectedCount != 0) {
                    pointsLeft += 100;
                }
                CodecConfig.writeSave();
                playSound(0, 2, false);
                return;
            }
            case 179: {
                // Both fields take the same value; alertReset keeps the starting value.
                alertArg = arg1;
                alertReset = arg1;
                return;
            }
            case 122: {
                // The coordinates are scaled by 256, the same as command 182.
                Actor2.findByKey2(arg1, arg2 << 8, arg3 << 8);
                return;
            }
            case 123: {
                Actor2.viewLayer = arg1;
                return;
            }
            case 158: {
                // Removes the actor with key arg1 from list 4 when it is there.
                if (Actor2.findInList(arg1, 4) == null) break;
                Actor2.findInList(arg1, 4).unlink();
                return;
            }
            case 168: {
                // Starts a new fade: the step returns to 0, and the target, speed and color come
                // from the arguments.
                CodecConfig.fadeStep = 0;
                CodecConfig.fadeTarget = arg1;
                CodecConfig.fadeSpeed = arg2;
                CodecConfig.fadeColor = arg3;
                return;
            }
            case 169: {
                Actor2.linkMode = arg1;
                Actor2.linkSpeed = arg2;
                Actor2.linkRange = arg3;
                // The lower 16 bits hold the duration: arg4 = (7 << 16) | 300 gives duration 300
                // and target key 7. The target must exist, since its position is read without a
                // null check.
                Actor2.linkDuration = arg4 & 0xFFFF;
                // the upper half of the last argument holds the target's key
                Actor2 target = Actor2.findByKey(arg4 >> 16);
                Actor2.linkTargetX = target.posX;
                // The target's stats[2] is raised by 8 bits to the same scale as the position.
                Actor2.linkTargetY = target.posY + (target.stats[2] << 8);
                Actor2.linkActive = true;
                return;
            }
            case 151: {
                Actor2 actor = Actor2.findByKey(arg1);
                // Only actors of kind 8 can be made to spawn.
                if (actor != null && actor.kind == 8) {
                    actor.startSpawn();
                    return;
                }
                break;
            }
            case 152: {
                Actor2.stepCount++;
                return;
            }
            case 127: {
                // Accepts pending keys 0 to 9 only. It hides the player and plays the matching
                // sequence, offset by 21 when arg2 is 1, until command 128 resolves it.
                if (arg1 < 0 || arg1 > 9) break;
                gameOver2 = true;
                keyWasPressed = false;
                pendingKey2 = arg1;
                particleLayerA.setSequence((arg2 == 1 ? 21 : 0) + arg1, -1);
                playerSprite.hidden = true;
                effectDir = arg2;
                return;
            }
            case 153: {
                alertCode = arg1;
                return;
            }
            case 154: {
                playerSprite.facing = arg1;
                return;
            }
            case 160: {
                // The dialog actor must exist. camStep is the distance times 5 divided by arg2, so
                // arg2 must be nonzero: a distance of 2560 over 10 gives 1280.
                dialog = Actor2.findByKey(arg1);
                int distance = playerSprite.posX - dialog.posX;
                camOffset = distance;
                CodecConfig.slideOrigin = distance;
                CodecConfig.camStep = distance * 5 / arg2;
                CodecConfig.camCounter = 0;
                CodecConfig.camPulse = 0;
                playerSprite.facing = 1;
                // With facing fixed at 1 this always picks sequence 147.
                playerSprite.sprite.setSequence(146 + playerSprite.facing, -1);
                return;
            }
            // Picks the follow-up cinematic from how far the player was from the dialog actor:
            // more than 5120, that is 20 units at 256 per unit, starts arg1, otherwise arg2.
            case 161: {
                dialog = null;
                if (gameState == 2) {
                    CodecConfig.stopCinematic();
                }
                if (camOffset > 5120) {
                    CodecConfig.runCommand(100, 0, arg1, -1, -1);
                    return;
                }
                CodecConfig.runCommand(100, 0, arg2, -1, -1);
                return;
            }
            case 165: {
                Actor2 actor = Actor2.findByKey(arg1);
                // Revives only actors of kind 6 that still have health, choosing the sequence from
                // whether the actor uses its alternate sprite.
                if (actor == null || actor.kind != 6 || actor.health <= 0) break;
                actor.dead = false;
                actor.hidden = false;
                actor.doAction(2011, actor.usesAltSprite() ? 23 : 186, 3);
                return;
            }
            case 130: {
                return;
            }
            case 131: {
                // Each call flips moveToggle. On the way in the player gets a variant chosen by
                // arg2, state 101, facing 1 and posX arg1, with arg1 not scaled. On the way out
                // the player is put down at (arg1, arg4).
                Actor2.releaseAll();
                if (moveToggle = !moveToggle) {
                    if (arg2 == 0) {
                        playerSprite.variant = 127;
                    } else {
                        playerSprite.variant = 145;
                    }
                    playerSprite.changeState(101);
                    playerSprite.facing = 1;
                    playerSprite.posX = arg1;
                    if (playerSprite.attacker != null) {
                        int lift = 0;
                        // The rider's lift is how far the player sits below arg4, and is never
                        // negative.
                        if (playerSprite.posY < arg4) {
                            lift = arg4 - playerSprite.posY;
                        }
                        playerSprite.adjustHeight(lift);
                        return;
                    }
                    break;
                }
                playerSprite.altitude = 0;
                playerSprite.onEvent3(0);
                playerSprite.posX = arg1;
                playerSprite.posY = arg4;
                return;
            }
            case 159: {
                targetSprite = Actor2.findByKey(arg1);
                // Needs a living target actor; the player then takes state 115 and the game moves
                // to state 7.
                if (targetSprite == null || targetSprite.dead) break;
                playerSprite.changeState(115);
                changeGameState(7);
                return;
            }
            case 181: {
                // Stores the offsets from the player to the scaled point (arg1, arg2) and marks a
                // shift as pending for Actor2 to apply.
                Actor2.spawnObstacles = (arg1 << 8) - playerSprite.posX;
                Actor2.spawnCount2 = (arg2 << 8) - playerSprite.posY;
                Actor2.shiftPending = true;
                return;
            }
            case 137: {
                playerSprite.detachRider();
                playerSprite.queueIdle();
                // Damage is capped at one less than the player's health, so with health 5 a
                // request of 8 becomes 4. A capped hit also records a return position and platform
                // unless arg2 is 1.
                if (arg1 >= playerSprite.health) {
                    arg1 = playerSprite.health - 1;
                    Actor2.bossActive2 = true;
                    if (arg2 != 1) {
                        Actor2.lastSafeX = playerSprite.posX;
                        Actor2.boundMax = playerSprite.posY;
                        Actor2.homeUnit = Actor2.activeUnit;
                    }
                }
                // arg2 selects extra behaviour: 2 sets flagZ, 4 delays the hit, and 1 stuns the
                // player in state 102 for a 200 timer.
                if (arg2 == 2) {
                    Actor2.flagZ = true;
                }
                if (arg2 == 4) {
                    playerSprite.applyHitWithDelay(arg1, 0, 0, true);
                } else {
                    playerSprite.applyHit(arg1);
                }
                if (arg2 == 1) {
                    playerSprite.changeState(102);
                    playerSprite.timer = 200;
                }
                playerSprite.recoverTimer = 500;
                return;
            }
            case 138: {
                return;
            }
            case 124: {
                if (Actor2.findByKey(arg1) == null) break;
                Actor2.findByKey(arg1).onEvent3(1);
                return;
            }
            case 125: {
                if (Actor2.findByKey(arg1) == null || Actor2.findByKey(arg2) == null) break;
                Actor2 actor = Actor2.findByKey(arg1);
                Actor2 platform = Actor2.findByKey(arg2);
                Actor2 previous;
                // A gold value of 0 means no current platform, so the new platform counts as the
                // previous one and the shift is 0.
                if (actor.gold == 0) {
                    previous = platform;
                } else {
                    previous = Actor2.findByKey(actor.gold);
                }
                // keep the actor's height relative to the new platform
                int shift = platform.bounds[1] - previous.bounds[1];
                // Example: platforms whose bounds[1] are 1000 and 1500 move the actor down by 500
                // in both posY and altitude.
                actor.gold = platform.serial;
                actor.posY += shift;
                actor.altitude += shift;
                // Nonzero stats[1] and stats[2] of the platform clamp posY to a range, and
                // altitude changes by the same amount so that it follows posY.
                if (platform.stats[1] != 0 && actor.posY < platform.stats[1]) {
                    actor.altitude += platform.stats[1] - actor.posY;
                    actor.posY = platform.stats[1];
                }
                if (platform.stats[2] != 0 && actor.posY > platform.stats[2]) {
                    actor.altitude += platform.stats[2] - actor.posY;
                    actor.posY = platform.stats[2];
                }
                Actor2.activeUnit = platform;
                return;
            }
            case 126: {
                Actor2 actor = Actor2.findByKey(arg1);
                // The actor must exist; only kind 4 actors take the value into stats[13].
                if (actor.kind != 4) break;
                actor.stats[13] = arg2;
                return;
            }
            case 149: {
                // Outside the range 40 to 80 the measured rate is replaced by 60.
                Actor2.frameDelta = theSamesFPS;
                if (Actor2.frameDelta < 40 || Actor2.frameDelta > 80) {
                    Actor2.frameDelta = 60;
                }
                Actor2.fromArray(new int[]{-11, 0, 0, 0});
                CodecConfig.changeGameState(6);
                return;
            }
            case 175: {
                // Only positive speeds are accepted.
                if (arg1 <= 0) break;
                Actor2.baseSpeed = arg1;
                return;
            }
            case 174: {
                Actor2.bossActive = true;
                return;
            }
            case 170: {
                Actor2 actor2 = Actor2.findByKey(arg1);
                // Takes the midpoints of two edges of the actor's path, picks a random Y between
                // them and finds X on the line joining them. With a start of (0, 0), an end of
                // (500, 1000) and a Y of 400, X is 200. The two midpoints must differ in Y, or the
                // division fails.
                int startX = actor2.path[0] + actor2.path[2] >> 1;
                int startY = actor2.path[1] + actor2.path[3] >> 1;
                int endX = actor2.path[4] + actor2.path[6] >> 1;
                int endY = actor2.path[5] + actor2.path[7] >> 1;
                int spawnY = CodecConfig.randomInRange(startY, endY);
                long dx = endX - startX;
                long dy = endY - startY;
                long spawnX = (long)(spawnY - startY) * dx / dy + startX;
                int speed = CodecConfig.randomInRange(70, 90);
                // Speed is random between 70 and 90; the cosine comes from the sine lookup at
                // QUARTER_ANGLE minus the angle.
                int angle = CodecConfig.arcTangent((int)dx, (int)dy);
                int cosPart = CodecConfig.sinLookup(QUARTER_ANGLE - angle) * speed;
                int sinPart = CodecConfig.sinLookup(angle) * speed;
                Actor2 actor22 = new Actor2();
                actor22.depth = 10;
                actor22.kind = -10;
                actor22.spriteId = 2;
                actor22.variant = 5;
                actor22.posX = (int)spawnX;
                actor22.posY = spawnY;
                actor22.stats = new int[3];
                actor22.stats[0] = sinPart;
                actor22.stats[1] = cosPart;
                actor22.serial = entityIds++;
                actor22.animStep = 3;
                actor22.processAction();
                actor22.flags |= 0x100;
                Actor2.addToList(actor22, 1);
                // The sprite's current tile gives a height s that sets the landing Y: half a tile
                // above the path end, or on a random half of the calls half a tile below it.
                int tile = actor22.sprite.getCurrentTile();
                short s = actor22.sprite.tileLayer.tiles[(tile << 2) + 3];
                actor22.stats[2] = endY - (s << 8) / 2;
                boolean bl = CodecConfig.randomInRange(0, 100) % 2 == 1;
                if (bl) {
                    actor22.stats[2] = actor22.stats[2] + (s << 8);
                }
                Actor2.soundOn = true;
                return;
            }
            case 173: {
                // Pausing applies only while a lane is selected, that is while laneIndex is not
                // -1.
                if (Actor2.laneIndex == -1) break;
                Actor2.paused2 = true;
                return;
            }
            case 171: {
                Actor2.fireHeld = arg1 == 1;
                Actor2.allowDrag = arg2 == 1;
                Actor2.crashed = arg3 == 1;
                return;
            }
            case 172: {
                // Leaving the no-lane state clears the pause; the previous lane is kept in
                // lastSlot before it is replaced.
                if (Actor2.laneIndex == -1) {
                    Actor2.paused2 = false;
                }
                Actor2.lastSlot = Actor2.laneIndex;
                Actor2.laneIndex = arg1;
                if (arg2 > 0) {
                    // A positive arg2 is divided by 66, so 1320 gives 20; 0 or a negative value
                    // gives 60. A positive arg3 also replaces the base speed.
                    Actor2.laneTimer = arg2 / 66;
                } else {
                    Actor2.laneTimer = 60;
                }
                if (arg3 > 0) {
                    Actor2.baseSpeed = arg3;
                }
                int laneKind = -1;
                switch (Actor2.laneIndex) {
                    case 0: {
                        laneKind = 53;
                        break;
                    }
                    case 1: {
                        laneKind = 54;
                        break;
                    }
                    case 2: {
                        laneKind = 55;
                        break;
                    }
                }
                // Revives the actors in bucket 1 whose kind belongs to the chosen lane: kinds 53,
                // 54 and 55 for lanes 0, 1 and 2.
                for (Actor2 actor = Actor2.buckets[1]; actor != null; actor = actor.next) {
                    if (actor.kind == laneKind) {
                        actor.dead = false;
                    }
                }
                return;
            }
            case 136: {
                effectX = arg1;
                effectY = arg2;
                return;
            }
            case 177: {
                Actor2.cutscene = true;
                return;
            }
            case 164: {
                // Each call flips moveToggle. On the way in the rider is lifted by 2560 and
                // detached; on the way out the player is put down 3840 lower.
                if (moveToggle = !moveToggle) {
                    playerSprite.changeState(131);
                    if (playerSprite.attacker != null) {
                        playerSprite.attacker.posY += 2560;
                        playerSprite.attacker.altitude = 2560;
                        playerSprite.detachRider();
                        return;
                    }
                    break;
                }
                playerSprite.altitude = 0;
                playerSprite.onEvent3(0);
                playerSprite.posY += 3840;
                return;
            }
            case 180: {
                Actor2.showHud = true;
                Actor2.bridgeRight = arg1 == 0;
                Actor2.stopMovement();
                return;
            }
            case 145: {
                // Only arg1 0 clears fast forward and the pause toggle; other values do nothing.
                if (arg1 != 0) break;
                CodecConfig.fastForward = false;
                pauseToggle = false;
                return;
            }
            case 146: {
                return;
            }
            case 147: {
                return;
            }
            case 148: {
                Actor2 actor = Actor2.findByKey(arg1);
                // Only kind 19 actors take the fixed impulse, and arg2 0 chooses its direction
                // flag.
                if (actor != null && actor.kind == 19) {
                    actor.applyImpulse(131072, arg2 == 0);
                    return;
                }
                break;
            }
            case 156: {
                return;
            }
            case 157: {
                // arg1 1 pauses with arg2 as the counter; any other value unpauses and leaves the
                // counter as it was.
                if (arg1 == 1) {
                    Actor2.paused = true;
                    Actor2.counter = arg2;
                    return;
                }
                Actor2.paused = false;
                return;
            }
        }
    }

    /**
     * Forwards a command to the actor with the given key; a key that matches no actor is ignored
     * without any error.
     */
    static void applyToSprite(int key, int command, int arg1, int arg2) {
        Actor2 actor2;
        if ((actor2 = Actor2.findByKey(key)) != null) {
            actor2.onCommand(command, arg1, arg2);
        }
    }

    /**
     * Stores the sprite, resource name and count for later use by other code.
     */
    public static void setScene(Actor2 actor2, String string, int n) {
        sceneSprite = actor2;
        currentResource = string;
        menuCount = n;
    }

    /**
     * amount is capped at 240, three bands of 80. Each band fills from the start, so amount 170
     * fills (169 % 80 + 1) * 140 / 100 = 14 pixels, and an exact multiple of 80 shows a full bar
     * of 112.
     */
    private static void drawStatusBar(int x, int y, int width, int amount, boolean flash) {
        if (amount > 240) {
            amount = 240;
        }
        int frameWidth = Math.min(100, 80) * 140 / 100;
        int fillWidth = ((amount - 1) % Math.min(100, 80) + 1) * 140 / 100;
        // Above 160 the bar uses the top band's color, above 80 the middle one, and otherwise the
        // lowest.
        if (amount > Math.min(100, 80) << 1) {
            screenGraphics.setColor(2359082);
            CodecConfig.fillBox(screenGraphics, 34, y + 1, fillWidth - 42 - 2, 10);
        } else if (amount > Math.min(100, 80)) {
            screenGraphics.setColor(16764451);
            CodecConfig.fillBox(screenGraphics, 34, y + 1, fillWidth - 42 - 2, 10);
        } else {
            screenGraphics.setColor(16743201);
            CodecConfig.fillBox(screenGraphics, 34, y + 1, fillWidth - 42 - 2, 10);
        }
        // The frame is clipped to 112 pixels wide and 12 high, then the clip goes back to the
        // whole screen so later drawing is not cut off.
        CodecConfig.setClip(screenGraphics, 34, y, frameWidth, 12);
        if (playerSprite != null) {
            int health = playerSprite.health;
        }
        if (Actor2.trackedUnit != null) {
            int health = Actor2.trackedUnit.health;
        }
        CodecConfig.setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
    }
}
