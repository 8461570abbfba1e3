/*
 * Runs a full-screen MIDP canvas game loop and holds the shared drawing helpers for its gauge,
 * loading and score screens. startGame seeds the random generator, allocates the key-flag arrays
 * and starts run on its own thread. run forces a synchronous repaint about every frameMillis until
 * lastKey goes negative, then releases buffers and destroys the midlet. Each paint ages the key
 * flags, measures a clamped frame delta and picks the back buffer or the given Graphics as
 * screenGraphics. It then calls handleEvent 0 to 3 in a fixed order, applies any deferred state
 * change, draws overlays and copies the back buffer out. The static helpers draw through
 * screenGraphics and the shared SoundEngine layers, and paint assigns screenGraphics before any
 * handler runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class CodecConfig extends Canvas implements Constants, Runnable {

    /**
     * Receives the previous exitState when paint applies a deferred transition.
     */
    private static int pendingKey;
    /**
     * Current state; 14 and 6 enable the scrolling status text, and 14 also enables the
     * bottom-corner labels.
     */
    public static int exitState;
    /**
     * Next state to enter; paint copies it into exitState and resets it to -1.
     */
    private static int pendingCode;
    /**
     * When set, paint calls handleEvent(3) at the end of the frame and then swaps exitState for
     * pendingCode.
     */
    private static boolean isRunning;
    /**
     * Set by a transition so that the next paint calls handleEvent(0) exactly once before clearing
     * it.
     */
    private static boolean isReady;
    private static int frameCount;
    private static int elapsedTotal;
    static boolean active;
    public static int selection;
    public static int subSelection;
    /**
     * Label id for the bottom-left corner in state 14; -1 draws nothing, -2 draws sprite 61 at the
     * screen centre instead.
     */
    private static int targetY;
    /**
     * Label id for the bottom-right corner; -1 draws nothing, -2 draws sprite 60 at the screen
     * centre.
     */
    private static int bottomMessageId;
    private static int[] counters;
    /**
     * Sound queued for later; -1 means nothing is queued, otherwise it is played with
     * queuedEffectArg and dirty once queuedDelay runs out.
     */
    private static int queuedEffect;
    private static int queuedEffectArg;
    private static boolean dirty;
    /**
     * Counted down once per painted frame, so it is a delay in frames rather than milliseconds.
     */
    private static int queuedDelay;
    /**
     * Reset to all false at the start of every painted frame.
     */
    private static boolean[] channelBusy;
    static final int[] lookupTable;
    private static byte[] resourceData;
    private static int[] offsets;
    private static byte[] stateData;
    private static int[] positionsX;
    private static int[] positionsY;
    private static int[] values;
    static int mode;
    private static Actor2 actor;
    private static int[] sizes;
    private static int[] widths;
    private static int[] heights;
    private static int[] colors;
    private static int[] speeds;
    private static int[] timers;
    private static int[] targets;
    private static int[] sources;
    private static int[] indices;
    private static int[] levels;
    private static int[] scores;
    /**
     * 0 hides the debug overlay, 1 shows FPS and frame delta, any other value also shows and
     * resets the Actor2 counters.
     */
    private static int debugLevel;
    private static boolean loaded;
    private static boolean showCounter;
    static int altMaxScore;
    private static int fpsFrames;
    /**
     * Frames per second in tenths, so 300 is shown as 30.0.
     */
    private static int fpsValue;
    private static long fpsTimestamp;
    private static boolean effectsReady;
    public static SpriteSheet[] layers;
    public static SoundEngine sceneLayer;
    public static SoundEngine keyLayer;
    public static SoundEngine doorLayer;
    public static SoundEngine bombLayer;
    public static SoundEngine labelLayer;
    public static SoundEngine overlayLayer;
    public static SoundEngine centerLayer;
    public static int fontHeight;
    public static int hudValue;
    public static int hudLimit;
    public static int hudCount;
    public static int hudTotal;
    public static int hudBest;
    public static int hudExtra;
    public static int averageFrameMs;
    /**
     * Ring buffer of recent frame times, each capped at 100 ms, that feeds averageFrameMs while in
     * game.
     */
    private static int[] frameTimes;
    private static int frameTimeIndex;
    public static final boolean[] switches;
    public static int gameState;
    public static String statusText;
    public static short[] textLayout;
    public static int hintX;
    /**
     * Used as the state of the scrolling status text: 1 builds the text and layout, 2 scrolls it,
     * any other value does nothing.
     */
    public static int barWidth;
    public static boolean introActive;
    public static int textX;
    public static int textY;
    private static int textWidth;
    public static int textPadding;
    /**
     * Current top of the scrolling text; lowered by scrollSpeed2 each frame.
     */
    public static int scrollY;
    /**
     * Scroll stops and restarts once scrollY falls below this value.
     */
    private static int scrollLimit;
    public static int scrollSpeed2;
    static Menu menu;

    // Particle field: per-particle x, y, speed and frame for up to 20 particles
    private static int[][] gridCells;

    // Active drawing graphics; swapped to the back buffer Graphics while double-buffering
    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;

    // Graphics handed to the current paint call
    private static Graphics currentGraphics = null;

    /**
     * True while hidden; paint and the loop's frame work are skipped until resumeGame clears it.
     */
    static boolean suspended;

    // Negative once the game loop has stopped
    static int lastKey;
    /**
     * Time of the current frame, taken in paint and reset on resume.
     */
    private static long lastTime;
    /**
     * Set true on resume and cleared after every repaint in run, so it marks the first frame after
     * a resume.
     */
    static boolean keyDown2;

    // Screen dimensions; updated by sizeChanged
    static int screenWidth = 240;
    static int screenHeight = 320;

    // Host display; used to push the canvas back on screen when entering full screen
    private static Display display;
    /**
     * Guards paint against re-entry and keeps resumeGame from requesting a second repaint
     * mid-frame.
     */
    private static boolean painting;

    private static MIDlet midlet;

    /**
     * Target frame period in ms; run sleeps only for what is left of it after each repaint.
     */
    private static int frameMillis = 66;
    /**
     * Wake-up time of the previous frame, the baseline for the next sleep.
     */
    private long nextFrameTime;
    /**
     * Milliseconds since the previous painted frame, clamped to 0..1000.
     */
    static int frameDelta;
    private static long prevTime;
    private static int totalDelta;
    static int animFrame;
    /**
     * Snapshot of flags taken at the start of each paint, so handlers see one consistent key state
     * per frame.
     */
    private static byte[] keyDown;
    /**
     * Per-key counters: positive values count frames held up to 126, negative values mean a
     * release still to be seen once.
     */
    private static byte[] flags;

    // Countdown in ms; while positive the keys are cleared every frame, Integer.MAX_VALUE never runs out
    private static int shakeTime;
    private static int flagCount = 24;

    private static Random random;

    private static byte[][] soundData;

    // When set, the back buffer is copied to the screen at the end of each frame
    private static boolean initialized;

    // Per-effect parameter table
    static int[][] effectParams;

    private static Image buffer;
    private static Graphics backBuffer;

    // Non-zero while drawing to the back buffer instead of the physical screen
    private static int activeFlags;

    // Cleared after the back buffer has been copied to the screen
    private static int offscreenFlag;

    /**
         * Moves every active particle upward and to the right.
         * New particles are spawned below the bottom-left corner when a slot is empty, and
         * despawned when they drift far enough off-screen.
         */
    public static void updateParticles() {
        // True means no particle has been spawned yet this frame, not that one has.
        boolean spawnedThisFrame = true;
        for (int i = 0; i < 20; i++) {
            // type==0 means this slot is empty; try to spawn a new particle
            if (gridCells[i][3] == 0) {
                // Only spawn one particle per frame to avoid burst-spawning
                if (spawnedThisFrame) {
                    spawnedThisFrame = false;
                    // Spawns about 200 px left of the screen and 200 px below its bottom edge,
                    // jittered by randomInRange(-70, 70) on each axis.
                    gridCells[i][0] = -200 + randomInRange(-70, 70);
                    gridCells[i][1] = screenHeight + 200 + randomInRange(-70, 70);
                    // Speed is used for both axes, so particles always travel on a 45 degree
                    // diagonal.
                    gridCells[i][2] = randomInRange(10, 30);
                    // The frame is at least 1, so a spawned particle never reads as an empty slot.
                    gridCells[i][3] = randomInRange(1, 15);
                }
            } else {
                // Particle has drifted past the right edge (+200) and above the top (-200); recycle slot
                if (gridCells[i][0] > 200 && gridCells[i][1] < -200) {
                    gridCells[i][3] = 0;
                } else {
                    gridCells[i][0] += gridCells[i][2]; // move right by particle speed
                    gridCells[i][1] -= gridCells[i][2]; // move up by same amount
                }
            }
        }
    }

    // Draws each active particle using its frame at its current screen position.
    public static void drawParticles()
    {
        for (int i = 0; i < 20; i++)
        {
            if (gridCells[i][3] == 0)
                continue;
            // The particle's stored frame picks the sprite frame, drawn at its raw screen
            // position.
            SceneRenderer.sprites[0][24].drawSprite(screenGraphics, gridCells[i][3], gridCells[i][0], gridCells[i][1], 0, 0, 0);
        }
    }

    /**
         * Draws the loading screen with animated dots.
         */
    public static void drawLoadingScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        String s = getLabel(9);

        // Animate the trailing dots: 0 extra dots initially, cycling up to 3
        if (animFrame % 4 == 1) {
            s = s + ".";
        } else if (animFrame % 4 == 2) {
            s = s + "..";
        } else if (animFrame % 4 == 3) {
            s = s + "...";
        }

        // 33 equals Graphics.HCENTER | Graphics.BOTTOM, centring the text on a point five sixths
        // of the way down.
        layers[5].drawText(screenGraphics, s, screenWidth / 2, screenHeight * 5 / 6, 33);
    }

    /**
         * Starts the sequences of the four gauge layers, anchored at the bottom-left corner,
         * then initialises the effects.
         */
    public static void resetGauges() {
        // All four gauge layers share the bottom-left corner (0, screenHeight) as their anchor.
        keyLayer.setSequence(0, -1);
        keyLayer.frameX = 0;
        keyLayer.frameY = screenHeight;

        doorLayer.setSequence(0, -1);
        doorLayer.frameX = 0;
        doorLayer.frameY = screenHeight;

        bombLayer.setSequence(0, -1);
        bombLayer.frameX = 0;
        bombLayer.frameY = screenHeight;

        labelLayer.setSequence(13, 1);
        labelLayer.frameX = 0;
        labelLayer.frameY = screenHeight;

        // Runs after the sequences are set, so the effects start with the layers already
        // positioned.
        initEffects();
    }

    /**
         * Clears the screen and repaints the four gauge layers.
         */
    public static void redrawGauges() {
        // Clear the full screen before drawing the gauge layers
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        keyLayer.render();
        doorLayer.render();
        bombLayer.render();
        labelLayer.render();
    }

    /**
         * Starts the scene layer at the bottom-right corner and the label layer's
         * sequence 14 at the bottom-left corner.
         */
    public static void layoutMenu() {
        sceneLayer.setSequence(0, 1);
        sceneLayer.frameX = screenWidth;
        sceneLayer.frameY = screenHeight;

        labelLayer.setSequence(14, -1);
        labelLayer.frameX = 0;
        labelLayer.frameY = screenHeight;
    }

    /**
         * Draws the gauge layers on a black background, then the scene layer under
         * effect 12 scaled to the scene layer's current frame.
         */
    public static void layoutStatusGauge() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // Render the standard gauge layers first
        keyLayer.render();
        doorLayer.render();
        bombLayer.render();
        labelLayer.render();

        // The step is truncated before the multiply; with 10 frames the step is 26, so frame 5
        // gives 130, and with 7 frames the step is 37, so the last frame 6 reaches only 222.
        int maxFrameX = 260 / sceneLayer.getFrameCount() * sceneLayer.frameIndex;
        // The effect is enabled before its parameter is set and disabled right after the render,
        // so only the scene layer is affected.
        enableEffect(12, false);
        effectParams[12][1] = maxFrameX;
        sceneLayer.render();
        disableEffect(12, false);
    }

    /**
         * Starts the overlay layer at the screen centre and the label layer's sequence 15.
         */
    public static void layoutHealthGauge() {
        overlayLayer.setSequence(2, 1);
        overlayLayer.frameX = screenWidth / 2;
        overlayLayer.frameY = screenHeight / 2;

        labelLayer.setSequence(15, 1);
    }

    /**
         * Draws the key, door and bomb layers on a black background, the overlay layer under
         * effect 12 scaled to its current frame, then the label and scene layers.
         */
    public static void drawTopGauges() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        keyLayer.render();
        doorLayer.render();
        bombLayer.render();

        // With 5 frames the step is 51, so frame 5 reaches 255 and frame 0 gives 0.
        int maxFrameX = 255 / overlayLayer.getFrameCount() * overlayLayer.frameIndex;
        enableEffect(12, false);
        effectParams[12][1] = maxFrameX;
        overlayLayer.render();
        disableEffect(12, false);

        labelLayer.render();
        sceneLayer.render();
    }

    /**
         * Switches the scene layer to sequence 1 and starts the centre layer at the screen centre.
         */
    public static void layoutTimerGauge() {
        sceneLayer.setSequence(1, 1);

        centerLayer.setSequence(0, 1);
        centerLayer.frameX = screenWidth / 2;
        centerLayer.frameY = screenHeight / 2;
    }

    // Draws the scene layer's tile under effect 13 scaled to its frame, then the centre layer and particles.
    public static void drawScoreScreen() {
        // Clear screen to black
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // The value starts at 100 and grows by 100 divided by the frame count; with 4 frames,
        // frame 2 gives 100 + 2 * 25 = 150.
        int maxFrameX = 100 / sceneLayer.getFrameCount();
        int clipValue = 100 + sceneLayer.frameIndex * maxFrameX;
        enableEffect(13, false);
        effectParams[13][1] = clipValue;
        // Always draws frame 9 of the scene layer's tile sprite at the fixed point (129, 19),
        // whatever the screen size.
        sceneLayer.tileLayer.drawSprite(screenGraphics, 9, 129, 19, 0, 0, 0);
        disableEffect(13, false);

        centerLayer.render();
        drawParticles();
    }

    /**
         * Switches the centre layer to sequence 1 and the scene layer to sequence 2 with direction -1.
         */
    public static void showTimerGauge() {
        centerLayer.setSequence(1, 1);
        sceneLayer.setSequence(2, -1);
    }

    /**
         * Cross-fades from the scene layer to the centre layer using effect 12,
         * then draws a marker sprite and the particles.
         */
    public static void drawVolumeScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // Centre layer: effect value grows as its frame advances
        int i = 255 / centerLayer.getFrameCount();
        int fadeIn = centerLayer.frameIndex * i;
        // Scene layer: effect value is the remainder up to 256
        int fadeOut = 256 - centerLayer.frameIndex * i;
        enableEffect(12, false);
        effectParams[12][1] = fadeIn;
        centerLayer.render();
        disableEffect(12, false);

        enableEffect(12, false);
        effectParams[12][1] = fadeOut;
        sceneLayer.render();
        disableEffect(12, false);

        // Small marker sprite just off the screen centre
        int cx = screenWidth / 2 - 6;
        int cy = screenHeight / 2 + 10;
        SceneRenderer.sprites[0][2].drawSprite(screenGraphics, 1, cx, cy, 0, 0, 0);

        drawParticles();
    }

    protected final void startGame()
    {
        // A non-negative lastKey means the loop is already running, so the game is only started
        // from a stopped state.
        if (lastKey >= 0)
            return;

        // Resets the size to 240x320 until sizeChanged reports the real dimensions.
        screenWidth = 240;
        screenHeight = 320;

        // Both key arrays are sized by flagCount (24) and are indexed by key slot in paint.
        keyDown = new byte[flagCount];
        flags = new byte[flagCount];

        // Seeds the random generator with the current time, reusing the existing instance when
        // there is one.
        long l = System.currentTimeMillis();
        if (random == null)
            random = new Random(l);
        else
            random.setSeed(l);
        // lastKey is set non-negative before the thread starts so that run's loop condition holds
        // on entry.
        lastKey = 0;
        (new Thread(this)).start();
    }

    protected static void pauseGame()
    {
        // Safe to call repeatedly; only the first call while running changes state.
        if (!suspended)
        {
            suspended = true;
            SoundEngine.resumeAll();
        }
    }

    protected final void resumeGame()
    {
        if (suspended)
        {
            // All timing bases are reset to now, so the time spent hidden is not counted as a
            // frame; otherwise frameDelta would be clamped to 1000 on the first frame back.
            long l = System.currentTimeMillis();
            lastTime = l;
            prevTime = l;
            nextFrameTime = l;
            suspended = false;
            enterFullScreen();
            keyDown2 = true;
            // Skips the repaint request while a paint is in progress.
            if (!painting)
                repaint();
            // Drops any key state left over from before the pause.
            clearKeys();
        }
    }

    public final void hideNotify()
    {
        pauseGame();
    }

    public final void showNotify()
    {
        resumeGame();
    }

    public final void sizeChanged(int w, int h)
    {
        // The drawing helpers read these fields every time, so they follow the new size from the
        // next frame.
        screenWidth = w;
        screenHeight = h;
    }

    private void enterFullScreen()
    {
        setFullScreenMode(true);
        // Only switches the display when the host display is known and another displayable is
        // current.
        if (display != null && display.getCurrent() != this)
            display.setCurrent(this);
    }

    public final void run()
    {
        try
        {
            enterFullScreen();

            painting = false;
            while (lastKey >= 0)
            {
                if (!suspended)
                {
                    // serviceRepaints blocks until paint has run, so each loop iteration completes
                    // exactly one frame on this thread's schedule.
                    repaint();
                    serviceRepaints();

                    keyDown2 = false;

                    long l = System.currentTimeMillis();
                    // nextFrameTime is never allowed ahead of now; the sleep is what is left of
                    // frameMillis, so a 20 ms frame sleeps 46 ms and a frame over 66 ms still
                    // sleeps 1 ms.
                    nextFrameTime = Math.min(nextFrameTime, l);
                    Thread.sleep(Math.max(1L, frameMillis - (l - nextFrameTime)));
                    // The wake time becomes the baseline for the next frame.
                    nextFrameTime = System.currentTimeMillis();
                }
                else
                {
                    // While suspended the loop polls every millisecond and keeps the baseline from
                    // running ahead of the clock.
                    nextFrameTime = Math.min(nextFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception thrown in the loop stops the game by making lastKey negative.
            lastKey = -1;
        }
        // Key arrays and sound data are dropped before the midlet is told it has been destroyed.
        keyDown = null;
        flags = null;
        soundData = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g)
    {
        // Stored even when this paint is skipped, so the field always holds the latest Graphics.
        currentGraphics = g;
        // Suppress re-entrant paint calls
        if (suspended || painting)
            return;
        painting = true;

        // Ageing example: a key held from 1 reads 1, 2, 3 in successive frames and stops at 126;
        // for slots 18 and up a value of 1 becomes -2, so it reads positive for one frame, then
        // -2, then 0.
        for (int i = 0; i < flagCount; i++)
        {
            keyDown[i] = flags[i];
            if (flags[i] != 0)
            {
                if (flags[i] < 0)
                    flags[i] = 0;
                else if (flags[i] < 126)
                {
                    if (flags[i] == 1)
                    {
                        long pressTime = lastTime;
                    }
                    flags[i]++;
                    if (i >= 13 + 5)
                        flags[i] = (byte)-flags[i];
                }
            }
        }

        // Decremented by the previous frame's delta, because frameDelta is recomputed only
        // afterwards.
        if (shakeTime > 0)
        {
            if (shakeTime != 0x7fffffff)
                shakeTime -= frameDelta;
            clearKeys();
        }

        // After a 3 second stall the delta is clamped to 1000, and a backwards clock step gives 0.
        frameDelta = (int)((lastTime = System.currentTimeMillis()) - prevTime);
        if (frameDelta < 0)
            frameDelta = 0;
        if (frameDelta > 1000)
            frameDelta = 1000;
        prevTime = lastTime;
        totalDelta += frameDelta;
        int i = animFrame;
        int j = totalDelta;
        animFrame++;

        try
        {
            // Switch to the appropriate drawing graphics depending on double-buffer state
            if (activeFlags != 0)
            {
                bufferGraphics = backBuffer;
                screenGraphics = backBuffer;
            }
            else
            {
                bufferGraphics = g;
                screenGraphics = g;
            }

            if (isInGame())
            {
                // Only non-zero entries count towards the average, so with entries 50, 70 and 0
                // the average is 120 / 2 = 60.
                frameTimes[frameTimeIndex] = frameDelta < 100 ? frameDelta : 100;
                int sum = 0, cnt = 0;
                for (int k = 0; k < frameTimes.length; k++)
                    if (frameTimes[k] > 0)
                    {
                        sum += frameTimes[k];
                        cnt++;
                    }
                averageFrameMs = sum / cnt;
                if (++frameTimeIndex >= frameTimes.length)
                    frameTimeIndex = 0;
            }
            else
                averageFrameMs = frameDelta < 100 ? frameDelta : 100;

            for (int k = 0; k < channelBusy.length; k++)
            {
                channelBusy[k] = false;
            }

            // The entry handler runs on the first frame after a transition, before the per-frame
            // handlers 1 and 2.
            if (isReady)
            {
                handleEvent(0);
                isReady = false;
            }

            // The queued sound fires on the frame where the countdown reaches zero; a delay of 3
            // plays it on the third frame.
            if (queuedEffect != -1 && --queuedDelay <= 0)
            {
                playSound(queuedEffectArg, queuedEffect, dirty);
                queuedEffect = -1;
            }

            handleEvent(1);

            handleEvent(2);

            if ((exitState == 14 || exitState == 6) && introActive)
                switch (barWidth)
                {
                case 1:
                {
                    statusText = getLabel(42);
                    String pattern = statusText;
                    // Only args[0] exists, so only the placeholder %s0 has a value to substitute.
                    String[] args = {midlet.getAppProperty("MIDlet-Version")};
                    String formatted = "";
                    // Substitute "%sN" placeholders with args[N]
                    if (pattern.indexOf('%') < 0)
                        formatted = pattern;
                    else
                    {
                        int start = 0;
                        int k = 0;
                        do
                        {
                            // Each "%s" followed by a digit is replaced by that argument and
                            // scanning resumes after the three characters; for example "v%s0"
                            // becomes "v" followed by the version.
                            if ((k = pattern.indexOf('%', k)) >= 0 && k != pattern.length() - 1)
                            {
                                if (pattern.charAt(k + 1) != 's')
                                    new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
                                int c = pattern.charAt(k + 2) - 48;
                                if (c >= 0 && c <= 9)
                                {
                                    formatted = formatted + pattern.substring(start, k);
                                    formatted = formatted + args[c];
                                    k = start = k + 3;
                                }
                                else
                                    k++;
                            }
                            else
                            {
                                formatted = formatted + pattern.substring(start);
                                k = -1;
                            }
                        } while (k >= 0);
                    }
                    statusText = formatted;
                    hintX = 9999;
                    // Letter spacing is 8 unless the text layer reports state 15, in which case it
                    // is 3.
                    if (layers[5].getState() != 15)
                        layers[5].spacing = 8;
                    else
                        layers[5].spacing = 3;
                    // textLayout[0] is later used as the number of laid-out lines.
                    textLayout = layers[5].layoutText(statusText, textWidth, false);
                    fontHeight = 18;
                    // The start position depends on the menu layout; other layout ids keep the
                    // current scrollY.
                    if (Menu.layoutId == 15)
                        scrollY = 260;
                    else if (Menu.layoutId == 27)
                        scrollY = 278;
                    // With scrollY 260, 5 lines of 18 px and textPadding 40 the limit is 260 - 90
                    // - 40 = 130, reached after 65 frames at 2 px each.
                    scrollLimit = scrollY - fontHeight * textLayout[0] - textPadding;
                    scrollSpeed2 = 2;
                    barWidth = 2;
                    break;
                }
                case 2:
                    // Passing the limit returns to state 1, which rebuilds the layout and restarts
                    // the scroll from the top on the next frame.
                    if ((scrollY -= scrollSpeed2) < scrollLimit)
                        barWidth = 1;
                    // Clips drawing to a window textPadding high, so lines outside it stay hidden
                    // while scrolling.
                    setClip(screenGraphics, textX, textY, textWidth + 10, textPadding);
                    textLayout = layers[5].layoutText(statusText, textWidth, false);
                    layers[5].drawWrapped(screenGraphics, statusText, textLayout, screenWidth >> 1, scrollY, 0, hintX, 17, -1);
                    // Restores the full-screen clip for everything drawn later.
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    break;
                default:
                    break;
                }

            // Corner labels appear only in state 14 when the menu is inactive or has nothing
            // pending, and gameState is not 8.
            if (exitState == 14 && (!menu.isActive() || !menu.hasPending()) && gameState != 8)
            {
                Graphics g2 = screenGraphics;
                if (layers != null && layers[2] != null && layers[8] != null && layers[2] != null)
                {
                    layers[2].reset(0);
                    if (targetY != -1)
                    {
                        if (targetY == -2)
                            layers[8].drawSprite(g2, 61, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        else
                            layers[2].drawText(g2, getLabel(targetY), 4, screenHeight - 6, 36);
                    }

                    if (bottomMessageId != -1)
                    {
                        if (bottomMessageId == -2)
                            layers[8].drawSprite(g2, 60, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        else
                            layers[2].drawText(g2, getLabel(bottomMessageId), screenWidth - 4, screenHeight - 6, 40);
                    }
                }
            }

            // Apply a deferred state transition at end of this frame
            if (isRunning)
            {
                // The exit handler runs while exitState still holds the old state; the swap
                // happens only after it.
                handleEvent(3);
                isReady = true;
                isRunning = false;
                // 36 and 40 used above equal BOTTOM|LEFT and BOTTOM|RIGHT, placing the labels in
                // the lower corners.
                pendingKey = exitState;
                exitState = pendingCode;
                pendingCode = -1;
            }
            frameCount++;
            elapsedTotal += frameDelta;
            SoundEngine.resumeThread();

            if (showCounter)
            {
                setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(0xff000000);
                fillRect(screenGraphics, 0, 0, screenWidth / 2, 20);
                layers[2].reset(0);
                layers[2].drawText(screenGraphics, "Count = " + altMaxScore, 5, 5, 20);
            }

            // Draw the live FPS counter overlay when debug mode is enabled
            if (debugLevel != 0)
            {
                fpsFrames++;
                long fpsNow = System.currentTimeMillis();
                if (fpsNow - fpsTimestamp > 1000L)
                {
                    // Counts are scaled by 10000 to give tenths; 33 frames in 1100 ms gives 300,
                    // shown as 30.0.
                    fpsValue = 10000 * fpsFrames / (int)(fpsNow - fpsTimestamp);
                    fpsFrames = 0;
                    fpsTimestamp = fpsNow;
                }

                if (layers != null && layers[2] != null && layers[2].font != null)
                {
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0xff000000);
                    fillRect(screenGraphics, 0, 0, screenWidth / 2, 20);
                    layers[2].reset(0);
                    if (debugLevel == 1)
                        layers[2].drawText(screenGraphics, "FPS = " + fpsValue / 10 + "." + fpsValue % 10 + ", " + frameDelta, 5, 5, 20);
                    else
                    {
                        layers[2].drawText(screenGraphics, "FPS = " + fpsValue / 10 + "." + fpsValue % 10 + ", " + frameDelta + ", e:" + Actor2.frameCounter + ", v:" + Actor2.killCount2 + ", c:" + Actor2.kills + ", l:" + Actor2.creatureCount, 5, 5, 20);
                        layers[2].drawText(screenGraphics, "m:" + Actor2.frameCounter2 + ", g:" + Actor2.hitCount, 5, 25, 20);
                    }
                    // The Actor2 counters are cleared after each drawn overlay, so they show
                    // totals since the previous frame.
                    Actor2.frameCounter = 0;
                    Actor2.killCount2 = 0;
                    Actor2.kills = 0;
                    Actor2.frameCounter2 = 0;
                    Actor2.hitCount = 0;
                }
            }

            // Copy the back buffer to the screen
            if (initialized && activeFlags != 0)
            {
                // Drawing is switched back to the real Graphics before the back buffer is copied
                // at the top-left anchor (0x14 is TOP|LEFT).
                bufferGraphics = g;
                screenGraphics = g;
                drawImage(g, buffer, 0, 0, 0x14, true);
                offscreenFlag = 0;
            }
        }
        catch (Exception ex)
        {
            lastKey = -1;
        }
        // Cleared even after an exception, because the catch does not rethrow, so the next paint
        // is not blocked.
        painting = false;
        currentGraphics = null;
    }

}
