/*
 * Drives every screen of the game from one canvas whose state lives almost entirely in static
 * fields. handleEvent switches on exitState to choose a screen. Cases 20, 27 and 28 hand off to
 * their own update methods, while 4 (scrolling text with a fire-to-continue prompt), 19 (spending
 * a pool of points across three stats) and 14 (the main play loop) are handled inline, and 6
 * defers to updateLoadState. Enter sets up values such as textLen, the stat snapshot or the start
 * sound, which later update and draw events read, so enter must run first. Afterwards the shared
 * menu gets the same event unless a case returned early.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only screenDelay is an instance field; everything else is static. A value left by one screen,
 * such as pointsLeft or textLayout, is still there when another screen reads it, and every reset
 * is explicit in an enter or leave branch.
 */
public final class CodecConfig extends Canvas implements GameConstants, Runnable {

    /**
     * Target of all drawing in handleEvent; during a play update it is pointed at backBuffer
     * whenever activeFlags is nonzero.
     */
    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    static int screenWidth = 240;
    static int screenHeight = 320;
    /**
     * Time taken by the last frame, in the same units as the 1000 / 15 play tick and the 500-unit
     * blink period; timers are advanced by adding or subtracting it rather than by counting
     * frames.
     */
    static int frameDelta;
    /**
     * While set, fire does nothing on the text screen; in play it opens the pause panel whenever
     * debugMode is off.
     */
    static boolean keyDown2;
    /**
     * Bit 0 enables the ramp held in effectParams[0], which the play update advances each frame.
     */
    static int effectFlags;
    /**
     * Row 0 of the ramp uses [1] as the ceiling, [2] as the current value, [3] as the phase (0
     * rising, 1 at top, 2 falling, 3 finished) and [4] as the rate per unit of frameDelta.
     */
    static int[][] effectParams;
    private static Graphics backBuffer;
    private static int activeFlags;
    private static int elapsed;
    private static int pendingKey;
    /**
     * Selects which screen handleEvent runs; a value matching no case still reaches the menu
     * handling at the end.
     */
    public static int exitState;
    private static boolean isRunning;
    private static int frameCount;
    static boolean dirty3;
    /**
     * Read together with cursorX to pick the text-screen variant: 2 or 4 shows the difficulty
     * text, 0 and 1 skip opening the menu on entry, and 0 also disables drawing.
     */
    private static int mode;
    public static int cursorX;
    /**
     * State handed to requestState when fire is pressed on a fully revealed text page; it is then
     * set to -1.
     */
    public static int cursorY;
    /**
     * Must be true for fire to leave the text screen; it is cleared after that one request so the
     * request is made only once.
     */
    private static boolean active;
    public static boolean fireDown;
    private static boolean renderEnabled;
    public static boolean loading;
    private static int[] eventFlags;
    private static int[] keyMap;
    private static int[] pixelBuffer;
    private static boolean dirty;
    private static int[] channelSound;
    private static long[] channelStartTime;
    private static boolean[] channelBusy;

    static final int[] colorTable;

    private static byte[] scriptData;
    private static byte[] cineData;
    private static byte[] bitmapData;
    private static int[] cineStarts;
    private static int[] counters;
    private static Actor2[] sprites;
    /**
     * Number of consecutive script slots, starting at activeStart, advanced on each play tick
     * while gameState is 2.
     */
    private static int activeCount;
    private static int activeStart;
    private static boolean canSkip;
    static Actor2 activeSprite;
    static int cameraOffsetY;
    private static int currentCinematicId;
    /**
     * fadeStep accumulates frameDelta until it reaches fadeTarget; then, outside states 1 and 2,
     * runCommand 100 receives fadeSpeed and fadeColor, and all four fields return to their idle
     * values (0, 0, 0, -1).
     */
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeColor;
    private static int fadeSpeed;
    private static String currentResource;
    private static int[] rowsA;
    private static int[] rowsB;
    private static int[] rowsC;
    private static int[] rowTable;
    private static int[] cheatCodeE;
    private static int[] cheatCodeF;
    private static boolean flagI;
    static int maxScore;
    static int altMaxScore;
    static int currentScore;
    static int scrollSpeed;
    static int hitCount;
    static int hitLimit;
    private static long fpsTimestamp;
    private static int dimTimer;
    private static int alertCode;
    /**
     * Reused as the timer that measures how long the alert effect has been on or off.
     */
    private static int cameraDeltaY;
    /**
     * Counts down by frameDelta; the flicker starts on the frame it equals alertCode, so it must
     * start at alertCode or the effect is never switched on.
     */
    private static int alertArg;
    private static boolean effectActive;
    public static boolean debugMode;
    /**
     * Gates both the stat-editing keys and the bar drawing on screen 19; while false only the
     * blinking caption is shown.
     */
    private static boolean bannerShown;
    private static boolean inputLocked;
    private static boolean blinkVisible;
    /**
     * Set when the blink hides the caption, so the next draw repaints the whole frame and
     * background to erase it.
     */
    private static boolean blinkPending;
    private static int blinkTimer;
    /**
     * Counted down once per play tick in gameState 3; reaching zero ends that phase.
     */
    private static int phaseTimer;
    private static Image[] images;
    public static TileLayer[] layers;
    private static SoundEngine menuLayer;
    public static boolean gameOver;
    private static int score;
    /**
     * livesLeft, powerB and coinsTotal are the three stats edited on screen 19, each capped at 300
     * and drawn as a bar.
     */
    public static int livesLeft;
    private static int powerB;
    public static int coinsTotal;
    /**
     * Selected stat row on screen 19, always 0 to 2 through the modulo updates.
     */
    private static int cursor;
    private static boolean dirtyBg;
    /**
     * resetA and resetB are only zeroed on entering play.
     */
    private static int resetA;
    private static int resetB;
    /**
     * overlayAlpha is the value each held frameTable entry is moved toward, overlayR the period in
     * frames between moves (0 means pass the value through unchanged), and maxStep the largest
     * change per move.
     */
    public static int overlayAlpha;
    public static int overlayR;
    public static int maxStep;
    /**
     * Snapshot of the pool and the three stats taken when the screen is confirmed or a stat
     * reaches 300; a stat can never be lowered below its snapshot, so points already committed
     * cannot be refunded.
     */
    private static int savedPoints;
    private static int savedA;
    private static int progressA;
    private static int progressB;
    /**
     * Point pool spent on the three stats; it is only decremented after a check that it is above
     * zero.
     */
    public static int pointsLeft;
    public static int playerHealth;
    public static int countA;
    public static int countB;
    public static final boolean[] effectEnabled;
    static int[][] grid;
    static boolean fxActive;
    /**
     * Set whenever the stat screen changes.
     */
    private static boolean flagV;
    /**
     * Leftover time carried between play ticks so the 1000 / 15 step does not drift.
     */
    private static int frameAccum;
    public static int gameState;
    public static int previousState;
    private static boolean dirty2;
    public static boolean inTransition;
    /**
     * Values below 8 select label 101 + difficulty as the text page; 8 and above skip the page and
     * apply mode 8 on entering play.
     */
    public static int difficulty;
    private static boolean switchScreen;
    /**
     * Number of events for which the menu handling is skipped; leaving the text screen in modes 0,
     * 1 or 3 sets it to 5.
     */
    private int screenDelay;
    public static Actor2 player;
    public static Actor2 playerSprite;
    public static byte[] config;
    /**
     * Count of characters of statusText revealed so far, used as the substring end; equal to
     * textLen means the page is fully shown.
     */
    public static int textColor;
    public static int textLen;
    public static String statusText;
    /**
     * Result of layoutText for the revealed text; element 0 is compared with a window of 10 to
     * decide scrolling, so scrollPos ranges from 0 to textLayout[0] - 10.
     */
    public static short[] textLayout;
    public static int hintX;
    public static int scrollPos;
    /**
     * Arrow flags for the text page, recomputed only when the layout has more than 10 entries and
     * otherwise left as they were set on entry.
     */
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static int effectKind;
    /**
     * effectX is the shake amplitude in pixels and effectY the number of play ticks still to
     * shake.
     */
    private static int effectX;
    private static int effectY;

    public static SoundEngine particleLayerA;
    /**
     * Direction index the player is asked to press; a matching release counts down effectDir, and
     * when that reaches zero the sequence 32 + pendingKey2 is started.
     */
    public static int pendingKey2;
    public static boolean gameOver2;
    public static boolean keyWasPressed;
    /**
     * Number of matching key releases still needed; wrong keys do not reset it.
     */
    private static int effectDir;
    /**
     * When set, the player sprite's x is pinned to dialog.posX + camOffset every update.
     */
    private static Actor2 dialog;
    private static int camOffset;
    private static int camStep;
    private static int camCounter;
    private static int camPulse;
    /**
     * Panel shared by all screens; handleEvent ticks it on update and checks it on draw after the
     * screen-specific code.
     */
    static Player menu;

    // Dispatches a screen event (0 enter, 1 update, 2 draw, 3 leave) to the current state.
    private void handleEvent(int event) {
        Actor2 gameRef;
        // Cases that break, rather than return, fall through to the menu handling after the
        // switch.
        switch (exitState) {
            case 20:
                updateTitle(event);
                break;
            case 20 + 7:
                updateMenuA(event);
                break;
            case 28:
                updateMenuB(event);
                break;
            case 4: {
                CodecConfig Core = this;
                if (event == 0) {
                    // Entering the text screen clears the target and all score counters, and
                    // starts playerHealth from the current point pool.
                    setTarget(-1, -1, false);
                    setMode(cursorX);
                    altMaxScore = 0;
                    countB = 0;
                    hitLimit = 0;
                    int sound = 0;
                    countA = sound;
                    scrollSpeed = sound;
                    maxScore = sound;
                    hitCount = sound;
                    currentScore = sound;
                    playerHealth = pointsLeft;
                    SoundEngine.stopChannel(0);
                    // Only the difficulty-based page is prepared here, for example difficulty 3
                    // loads label 104; textColor starts at 0 so the page is revealed from empty.
                    if (cursorX == 2 || mode == 2 || mode == 4) {
                        if (difficulty < 8) {
                            textColor = 0;
                            canScrollUp = false;
                            canScrollDown = false;
                            textLen = (statusText = Core.getLabel(101 + difficulty)).length();
                            hintX = 10;
                            scrollPos = 0;
                        }
                    }
                    if (layers[2] != null) {
                        layers[2].clearState(0);
                    }
                    // The menu is opened only when neither cursorX nor mode is 0 or 1; the
                    // difficulty page uses panel 18 plus randomInRange(0, 4), otherwise panel 22.
                    if (cursorX != 0 && cursorX != 1 && mode != 0 && mode != 1) {
                        if (mode != 2 && mode != 4 || difficulty >= 8) {
                            menu.open(Player.panelType, 22, 0);
                        } else {
                            menu.open(Player.panelType, 18 + randomInRange(0, 4), 0);
                        }
                        menu.setVisible(true);
                        menu.setActive(true);
                    }
                }
                if (event == 3) {
                    // Leaving in modes 0, 1 or 3 shows the menu and delays its handling by five
                    // events; cursorX is then always set to 5 and loading cleared.
                    if (mode == 0 || mode == 1 || mode == 3) {
                        if (Core.isLateState()) {
                            menu.open(Player.panelType, 25, 0);
                        }
                        menu.setVisible(true);
                        menu.setActive(true);
                        Core.screenDelay = 5;
                    }
                    cursorX = 5;
                    loading = false;
                }
                if (event == 1) {
                    // runStep happens on every update before key handling, including updates later
                    // cut short by the scroll break.
                    Core.runStep();
                    if (cursorX == 2 || mode == 2) {
                        int key = Core.lastReleasedKey();
                        if (!inTransition) {
                            // Keys 5 and 11 skip the scroll handling and continue to the fire
                            // check below; every other key, handled or not, ends the update after
                            // recomputing the arrows.
                            if (key != 5 && key != 11) {
                                switch (key) {
                                    case 1:
                                    case 8: {
                                        // Scrolling is allowed only once the page is fully
                                        // revealed; while revealing, the draw code forces
                                        // scrollPos to the bottom.
                                        if (textColor == textLen && scrollPos > 0) {
                                            scrollPos--;
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 14: {
                                        // For example, with 14 entries the page can scroll from 0
                                        // to 4.
                                        if (textLayout != null && textColor == textLen && scrollPos < textLayout[0] - 10)
                                            scrollPos++;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                if (textLayout != null && textLayout[0] > 10) {
                                    if (scrollPos + 10 < textLayout[0]) {
                                        canScrollDown = true;
                                    } else {
                                        canScrollDown = false;
                                    }
                                    if (scrollPos != 0) {
                                        canScrollUp = true;
                                    } else {
                                        canScrollUp = false;
                                    }
                                }
                                // Any key other than fire ends this update here.
                                break;
                            }
                            if (fireDown) {
                                playSound(1, 11, false);
                            }
                        }
                    }
                    // The first fire press on a partly revealed page shows it all and resets the
                    // scroll (textColor 12 of 40 jumps to 40); only a press on a complete page
                    // requests cursorY.
                    if (fireDown && !keyDown2) {
                        if (textColor >= textLen) {
                            if (active && fireDown) {
                                Core.requestState(cursorY);
                                active = false;
                                cursorY = -1;
                            }
                        } else {
                            textColor = textLen;
                            scrollPos = 0;
                        }
                    }
                }
                // Every draw first clears the whole screen to black before the page is drawn.
                if (event == 2 && mode != 0) {
                    if (renderEnabled) {
                        Core.setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        Core.fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        if (cursorX == 2 || mode == 2) {
                            if (active && fireDown) {
                                SceneRenderer.instance.sprites[0][3].drawTile(screenGraphics, 2, screenWidth / 2, screenHeight + 50, 0, 0, 0);
                                if (difficulty < 8 && !inTransition) {
                                    // The layout is rebuilt from the revealed prefix on each draw,
                                    // and two characters are revealed per draw: with textLen 40,
                                    // textColor 37 becomes 39, and 39 (greater than 38) jumps
                                    // straight to 40 so it never overshoots.
                                    String partial = statusText.substring(0, textColor);
                                    textLayout = layers[5].layoutText(partial, 200, false);
                                    if (textColor < textLen) {
                                        textColor = textColor > textLen - 2 ? textLen : textColor + 2;
                                        scrollPos = textLayout[0] > 10 ? textLayout[0] - 10 : 0;
                                    }
                                    (layers[5]).fontStyle = 18;
                                    layers[5].clearState(0);
                                    layers[5].drawText(screenGraphics, partial, textLayout, screenWidth >> 1, 45, scrollPos,
                                            hintX, 17, -1);
                                    (layers[5]).fontStyle = 15;
                                    if (canScrollUp) {
                                        SceneRenderer.instance.sprites[0][6].drawTile(screenGraphics, 4, (screenWidth >> 1) - 12, 20, 0, 0, 0);
                                    }
                                    if (canScrollDown) {
                                        SceneRenderer.instance.sprites[0][6].drawTile(screenGraphics, 3, (screenWidth >> 1) - 12, 253, 0, 0, 0);
                                    }
                                }

                                // Bit 8 of the millisecond clock flips every 256 ms, so the prompt
                                // caption is visible half the time.
                                boolean noClip = (System.currentTimeMillis() & 256L) != 0L;
                                if (noClip && !inTransition)
                                    Core.drawCaption(4, 0, Core.getLabel(10), screenWidth >> 1, 289, 17);
                            }
                        } else if ((cursorX == 1 || mode == 1) && (SceneRenderer.instance.sprites[0][3] != null) && !menu.isVisible()) {
                            menu.open(Player.panelType, 22, 0);
                            menu.setVisible(true);
                            menu.setActive(true);
                        }
                    }
                }
                break;
            }

            case 19: {
                CodecConfig Core = this;
                // Entering marks the background for a full repaint and starts the idle caption
                // blink in the visible phase.
                if (event == 0) {
                    dirtyBg = true;
                    flagV = true;
                    blinkTimer = 0;
                    blinkVisible = true;
                }
                if (event == 3) bannerShown = false;
                if (event == 1) {
                    int key = Core.lastReleasedKey();
                    // Keys 18, 5 and 11 confirm: switchScreen sends the next text screen to
                    // variant 3 and rewinds the menu, otherwise to variant 4, and the current
                    // values are saved as the new snapshot.
                    if (key == 18 || key == 5 || key == 11) {

                        if (switchScreen) {
                            cursorX = 3;
                            switchScreen = false;
                            menu.menuIndex = 0;
                        } else {
                            cursorX = 4;
                        }
                        Core.requestState(4);

                        savedPoints = pointsLeft;
                        savedA = livesLeft;
                        progressA = powerB;
                        progressB = coinsTotal;
                        Core.saveStats();
                    } else if (bannerShown) {
                        if (key == 8 || key == 1) {
                            // Adding 2 modulo 3 steps back with wrap-around, so row 0 goes to row
                            // 2.
                            cursor = (cursor + 2) % 3;
                            flagV = true;
                        } else if (key == 14 || key == 2) {
                            cursor = (cursor + 1) % 3;
                            flagV = true;
                        } else if (Core.isKeyHeld(10) || Core.isKeyHeld(3)) {
                            switch (cursor) {
                                case 0: {
                                    // A stat is lowered only above its snapshot and refunds one
                                    // point; with savedA 50 and livesLeft 52, two presses return 2
                                    // points and a third does nothing.
                                    if (livesLeft > 0 && livesLeft > savedA) {
                                        livesLeft--;
                                        pointsLeft++;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (powerB > 0 && powerB > progressA) {
                                        powerB--;
                                        pointsLeft++;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (coinsTotal > 0 && coinsTotal > progressB) {
                                        coinsTotal--;
                                        pointsLeft++;
                                    }
                                    break;
                                }
                            }
                            flagV = true;
                        } else if (Core.isKeyHeld(12) || Core.isKeyHeld(4)) {
                            // Raising a stat costs one point and stops at 300; reaching 300
                            // immediately saves a snapshot, so that stat can no longer be lowered.
                            if (pointsLeft > 0) {
                                switch (cursor) {
                                    case 0: {
                                        if (livesLeft < 300) {
                                            livesLeft++;
                                            pointsLeft--;
                                            if (livesLeft == 300) {
                                                savedPoints = pointsLeft;
                                                savedA = livesLeft;
                                                progressA = powerB;
                                                progressB = coinsTotal;
                                                Core.saveStats();
                                            }
                                        }
                                        break;
                                    }

                                    case 1: {
                                        if (powerB < 300) {
                                            powerB++;
                                            pointsLeft--;
                                            if (powerB == 300) {

                                                savedPoints = pointsLeft;
                                                savedA = livesLeft;
                                                progressA = powerB;
                                                progressB = coinsTotal;

                                                Core.saveStats();
                                            }
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (coinsTotal < 300) {
                                            coinsTotal++;
                                            pointsLeft--;
                                            if (coinsTotal == 300) {
                                                savedPoints = pointsLeft;
                                                savedA = livesLeft;
                                                progressA = powerB;
                                                progressB = coinsTotal;
                                                Core.saveStats();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            flagV = true;
                        }
                    }
                }
                if (event == 2) {
                    // After the blink has hidden the caption, the whole frame is redrawn and the
                    // background marked dirty so the old caption disappears.
                    if (blinkPending) {
                        blinkPending = false;
                        Core.renderFrame();
                        dirtyBg = true;
                    }
                    // The background is repainted only on entry and after a blink redraw, not
                    // every frame.
                    if (dirtyBg) {
                        Core.paintBackground(1342177280);
                        Core.fillScreenRect(0, 0, screenWidth, screenHeight);
                        dirtyBg = false;
                    }
                    boolean show10 = true;
                    flagV = true;
                    if ((show10 ? 1 : 0) != 0) {
                        if (bannerShown) {
                            layers[8].drawTile(screenGraphics, 122, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            screenGraphics.setColor(0);
                            Core.fillRect(screenGraphics, 0, screenHeight - 30, screenWidth, 30);
                        }
                        if (bannerShown) {
                            layers[9].drawTile(screenGraphics, 0, 170, 150, 0, 0, 0);

                            // Each bar length is the stat times 80 divided by 100 with integer
                            // truncation; for example a stat of 50 gives 40.
                            int len = livesLeft * 80 / 100;
                            Core.drawStatusBar(33, 79, 80, len, true);
                            len = powerB * 80 / 100;
                            Core.drawStatusBar(33, 109, 80, len, true);
                            len = coinsTotal * 80 / 100;
                            Core.drawStatusBar(33, 139, 80, len, true);
                            layers[8].drawTile(screenGraphics, 147, screenWidth - 37, 72, 0, 0, 0);
                            layers[2].drawLabel(screenGraphics, score + "", screenWidth - 37, 85, 17);

                            // Rows are 30 pixels apart, so the marker sits at y 83, 113 or 143
                            // next to the bars drawn at 79, 109 and 139.
                            int y = 83 + 30 * cursor;
                            // Bit 9 of the millisecond clock alternates between tiles 132 and 133
                            // every 512 ms.
                            if ((System.currentTimeMillis() & 512L) != 0L) {
                                layers[8].drawTile(screenGraphics, 132, 29, y, 0, 0, 0);
                            } else {
                                layers[8].drawTile(screenGraphics, 133, 29, y, 0, 0, 0);
                            }
                        }
                    }

                    boolean show = (System.currentTimeMillis() & 256L) != 0L;
                    if (show && bannerShown)
                        Core.drawCaption(2, 0, Core.getLabel(10), screenWidth >> 1, 168, 3);
                    // With the banner hidden, the caption toggles each time the timer runs out and
                    // the timer is reset to 500; the timer is not decremented on the toggling
                    // frame itself.
                    if (!bannerShown && blinkTimer <= 0) {
                        blinkVisible = !blinkVisible;
                        blinkTimer = 500;
                        if (blinkVisible) {
                            Core.drawCaption(2, 0, Core.getLabel(10), screenWidth >> 1, 225, 3);
                        } else {
                            blinkPending = true;
                        }
                    } else {
                        blinkTimer -= frameDelta;
                    }
                }
                break;
            }

            case 14: {
                // While paused, the play update is skipped entirely and only the menu handling
                // after the switch runs.
                if (debugMode && event == 1) break;
                CodecConfig Core = this;

                // Entering play unpauses the actors, clears the phase timers, starts either
                // looping sound 1 or a one-shot chosen by randomInRange(0, 5), and makes
                // playerSprite the active sprite.
                if (event == 0) {
                    Actor2.paused = false;
                    cursorX = 5;
                    resetB = 0;
                    phaseTimer = 0;
                    resetA = 0;
                    if (Core.isInGame()) {
                        Core.playSound(0, 1, true);
                    } else {
                        Core.playSound(0, 40 + Core.randomInRange(0, 5), false);
                    }
                    debugMode = false;
                    activeSprite = playerSprite;
                    // The target is retargeted only for a skippable cinematic, except for the one
                    // case of inTransition with difficulty 0 on cinematic 404.
                    if (canSkip && (!inTransition || difficulty != 0 || currentCinematicId != 404)) {
                        if (gameState == 2 || gameState == 1 && previousState == 2)
                            setTarget(-2, 11, false);
                    }
                    if (pendingKey == 4) {
                        effectKind = 1;
                    }
                    inputLocked = true;
                    if (difficulty >= 8) {
                        applyMode(8);
                    }
                }
                if (event == 3 && Core.isLateState())
                    Actor2.reset();
                if (event == 1) {

                    // In gameState 8 the whole update is handed to the Actor2 instance, and the
                    // pause check below is skipped.
                    if (gameState == 8) {
                        gameRef = Actor2.getInstance();
                        gameRef.update2();
                        break;
                    }

                    // lastX and lastY are reused: first as camera steps, then as shake offsets,
                    // and later lastY holds frameDelta.
                    int lastY = 0, lastX = 0;
                    Actor2.countReady();
                    // With flagI set, held keys move the camera by 5120 per update on each axis;
                    // if two opposite keys are held, the one tested later (12 or 14) wins.
                    if (flagI) {
                        if (Core.isKeyHeld(10)) {
                            lastX = -5120;
                        }
                        if (Core.isKeyHeld(12)) {
                            lastX = 5120;
                        }
                        if (Core.isKeyHeld(8)) {
                            lastY = -5120;
                        }
                        if (Core.isKeyHeld(14)) {
                            lastY = 5120;
                        }
                        moveCamera(lastX, lastY, null);
                    } else {

                        // For each of the 131 slots that is loaded and held, the value is moved
                        // toward overlayAlpha by at most maxStep every overlayR frames; for
                        // example val 10, target 50 and maxStep 8 give 18.
                        for (int i = 0; i < 131; ++i) {
                            if (Actor2.spriteLoaded[i] && Actor2.keyHeld[i]) {
                                int val = Actor2.frameTable[i].init();

                                if (overlayR == 0) {
                                    Actor2.frameTable[i].onEvent3(val);
                                } else if (frameCount % overlayR == 0) {
                                    int diff = overlayAlpha - val;
                                    int step = (diff < 0 ? -diff : diff) > maxStep ? maxStep : diff < 0 ? -diff : diff;
                                    if (diff > 0)
                                        Actor2.frameTable[i].onEvent3(val + step);
                                    else if (diff < 0)
                                        Actor2.frameTable[i].onEvent3(val - step);
                                }
                            }
                        }

                        boolean r = false;

                        if (pendingKey2 >= 0 && gameOver2) {
                            int key = Core.lastReleasedKey();
                            // A release matches when it equals 6 + pendingKey2 or one of the
                            // listed alternate keys for that direction.
                            r = key == 6 + pendingKey2
                                    || (pendingKey2 == 2 && key == 1)
                                    || (pendingKey2 == 6 && key == 4)
                                    || (pendingKey2 == 4 && key == 3)
                                    || (pendingKey2 == 8 && key == 2)
                                    || (pendingKey2 == 5 && key == 5);
                            // Each match decrements effectDir, and the sequence fires only on the
                            // match that brings it to zero or below.
                            if (r && --effectDir <= 0)
                                r = true;
                            else
                                r = false;
                            if (r) {
                                keyWasPressed = true;
                                particleLayerA.setSequence(32 + pendingKey2, -1);
                                gameOver2 = false;
                                Core.clearKeys();
                            }
                        }
                        // Presses of 5 or 11 are counted; every fifth update without such a press
                        // pulls camOffset in by camStep, never below 5120, and the counters
                        // restart.
                        if (dialog != null) {
                            if (Core.isKeyPressed(5) || Core.isKeyPressed(11))
                                camPulse++;
                            if (++camCounter >= 5) {
                                if (camPulse <= 0 && (camOffset -= camStep) < 5120)
                                    camOffset = 5120;
                                camCounter = 0;
                                camPulse = 0;
                            }
                            playerSprite.posX = dialog.posX + camOffset;
                        }
                        // cut marks a fixed tick every 1000 / 15 = 66 units; the remainder is
                        // kept, so an accumulator of 70 fires and leaves 4.
                        boolean cut = false;
                        frameAccum += frameDelta;
                        if (frameAccum >= 1000 / 15) {
                            frameAccum %= 1000 / 15;
                            cut = true;
                        }
                        switch (gameState) {
                            case 2: {
                                if (cut) {
                                    // Each shake tick resets the player to the layer-1 scroll
                                    // origin in 8-bit fixed point, adds a random offset of up to
                                    // effectX pixels each way (effectX 3 gives -3 to 3), and
                                    // rounds back to pixels by adding 128 before shifting.
                                    if (effectY > 0) {
                                        --effectY;
                                        int oX = (SoundEngine.layerAttributes[1][13]) << 8;
                                        int oY = (SoundEngine.getScrollY(1)) << 8;

                                        player.posX = oX;
                                        player.posY = oY;
                                        int mX = Core.randomInRange(0, effectX << 1) - effectX;
                                        lastX = mX << 8;
                                        lastY = Core.randomInRange(0, effectX << 1) - effectX;
                                        lastY <<= 8;

                                        player.posX = player.posX + lastX;
                                        player.posY = player.posY + lastY;
                                        SoundEngine.setScroll(1, player.posX + 128 >> 8, player.posY + 128 >> 8);
                                    }

                                    updateBackgroundCinematics();
                                    boolean complete;
                                    // Every active script slot is advanced, and the cinematic
                                    // stops only when all of them report completion; when dirty2
                                    // is set during the loop, the object update is skipped for
                                    // that tick.
                                    if (!matchCheatA()) {
                                        complete = true;
                                        dirty2 = false;
                                        for (int i = 0; i < activeCount; i++) {
                                            complete &= advanceScript(activeStart + i);
                                        }
                                        if (!dirty2)
                                            Actor2.updateObjects();
                                        if (complete) {
                                            stopCinematic();
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                // The phase ends on the tick phaseTimer drops to zero or below,
                                // restoring the player and returning to mode 0; sequences 222 and
                                // 223 at that moment end the game.
                                if (cut && --phaseTimer <= 0) {
                                    phaseTimer = 0;
                                    player.setBoundsCheck(23, -1, -1);
                                    Actor2.updateObjects();
                                    if (phaseTimer <= 0) {
                                        setTarget(-2, -1, false);
                                        playerSprite.hidden = false;
                                        playerSprite.flags &= ~2;
                                        applyMode(0);
                                    }
                                    playerSprite.hidden = false;
                                    if ((playerSprite.sprite.sequence == 222) || (playerSprite.sprite.sequence == 223)) {
                                        gameOver = true;
                                    }
                                }
                                // isMovingFlag is cleared on every update in this state, not only
                                // on ticks.
                                Actor2.isMovingFlag = false;
                                break;
                            }

                            case 0:
                            case 5:
                            case 7: {
                                if (cut)
                                    updateBackgroundCinematics();
                                // The camera is updated on every update in these states, while
                                // background cinematics only advance on ticks.
                                updateCamera();
                                if (gameState == 5 && previousState == 2)
                                    matchCheatA();
                                break;
                            }

                            case 6: {
                                if (cut)
                                    updateBackgroundCinematics();
                                break;
                            }

                            case 8: {
                                gameRef = Actor2.getInstance();
                                gameRef.update2();
                                break;
                            }
                        }
                        // States 2 and 3 update objects on their own tick above; every other state
                        // updates them here on every frame.
                        if (gameState != 2 && gameState != 3) {
                            Actor2.bannerOn = false;
                            Actor2.pruneDeadTargets();
                            Actor2.updateObjects();
                        }
                        if (fadeTarget > 0) {
                            if (fadeStep >= fadeTarget) {
                                if (gameState != 2) {
                                    if (gameState != 1) {
                                        if (fadeColor > 0 || playerSprite.pendingValue > 0) {
                                            Core.runCommand(100, fadeSpeed, fadeColor, -1, -1);
                                            fadeStep = 0;
                                            fadeTarget = 0;
                                            fadeColor = 0;
                                            fadeSpeed = -1;
                                        }
                                    }
                                }
                            } else {
                                fadeStep += frameDelta;
                            }
                        }
                        // Buckets 6 and 8 get their bounds converted to screen space by
                        // subtracting the layer-1 scroll from the counters stored in world space.
                        Actor2.reinsertMoved(1);
                        Actor2.buildVisible(1);
                        Actor2 ref = Actor2.actorBuckets[6];
                        int v = SoundEngine.layerAttributes[1][13];
                        int l6 = SoundEngine.getScrollY(1);
                        while (ref != null) {
                            ref.bounds[0] = ref.counters[0] - v;
                            ref.bounds[1] = ref.counters[1] - l6;
                            ref.bounds[2] = ref.counters[2] - v;
                            ref.bounds[3] = ref.counters[3] - l6;
                            ref = ref.next;
                        }
                        ref = Actor2.actorBuckets[8];
                        while (ref != null) {
                            ref.bounds[0] = ref.counters[0] - v;
                            ref.bounds[1] = ref.counters[1] - l6;
                            ref.bounds[2] = ref.counters[2] - v;
                            ref.bounds[3] = ref.counters[3] - l6;
                            ref = ref.next;
                        }
                        if (fxActive || dimTimer > 0)
                            menuLayer.advance(frameDelta);
                        // Once started, the effect is switched off after a random 1200 to 1500 and
                        // back on after 900 to 1200 until alertArg runs out; the limit is re-drawn
                        // on every frame.
                        if (alertArg > 0) {
                            if (alertArg == alertCode) {
                                Core.resetLayerZero(0, 100, 0);
                                Core.enableEffect(0, false);
                                effectActive = true;
                                cameraDeltaY = 0;
                            }
                            alertArg -= frameDelta;
                            cameraDeltaY += frameDelta;
                            if (effectActive) {
                                if (cameraDeltaY > Core.randomInRange(1200, 1500)) {
                                    Core.disableEffect(0, false);
                                    effectActive = false;
                                    cameraDeltaY = 0;
                                }
                            } else if (cameraDeltaY > Core.randomInRange(900, 1200)) {
                                Core.resetLayerZero(0, 100, 0);
                                Core.enableEffect(0, false);
                                effectActive = true;
                                cameraDeltaY = 0;
                            }
                        }
                        lastY = frameDelta;
                        // Rising phase example: current 90, ceiling 100, rate 1 and frameDelta 20
                        // give 110, which is clamped to 100 and moves the phase to 1; the falling
                        // phase clamps at 0, then marks phase 3 and disables effect 0.
                        if (((effectFlags & 1) != 0 ? 1 : 0) != 0) {
                            lastX = effectParams[0][2];
                            if (effectParams[0][3] == 0) {
                                if (lastX < effectParams[0][1]) {
                                    lastX += effectParams[0][4] * lastY;
                                    if (lastX >= effectParams[0][1]) {
                                        lastX = effectParams[0][1];
                                        effectParams[0][3] = 1;
                                    }
                                    effectParams[0][2] = lastX;
                                }
                            } else if (effectParams[0][3] == 2 && lastX > 0) {
                                lastX -= effectParams[0][4] * lastY;
                                if (lastX <= 0) {
                                    lastX = 0;
                                    effectParams[0][3] = 3;
                                    Core.disableEffect(0, false);
                                }
                                effectParams[0][2] = lastX;
                            }
                        }
                        if ((activeFlags != 0 ? 1 : 0) != 0) {
                            screenGraphics = backBuffer;
                            bufferGraphics = backBuffer;
                        }
                        elapsed += lastY;
                    }
                    int key = Core.lastReleasedKey();
                    // Key 19, or keyDown2 while not already paused, pauses play unless isRunning
                    // is set: both sound channels stop, keys are cleared, and menu panel 4 opens.
                    if ((key == 19 || keyDown2 && !debugMode) && !isRunning) {
                        debugMode = true;
                        for (int i = 0; i < 2; i++) {
                            SoundEngine.stopChannel(i);
                        }
                        Core.clearKeys();
                        menu.open(Player.panelType, 4, 0);
                        menu.setVisible(true);
                        menu.setActive(true);
                    }
                    if (matchCheatB())
                        break;
                }
                if (event == 2) {
                    Core.renderFrame();
                }
                break;
            }

            case 6:

                // A true result returns before the menu handling; false falls through to it.
                if (updateLoadState()) return;
        }

        // screenDelay swallows whole events, enter and leave included, one per call until it
        // reaches zero.
        if (menu != null) {
            if (screenDelay > 0) {
                screenDelay--;
                return;
            }

            if (event == 1) {
                menu.tick();
                return;
            }

            // On draw the menu's isDone is called and its result is not used here.
            if (event == 2)
                menu.isDone();
        }
    }

}
