import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts the real MIDlet in MicroEmulator's headless host, in this JVM, loaded by
 * the emulator's own MIDlet class loader as a jar would be; reads and calls the game's static
 * members through that loader, sends keys the way the device's keypad does and waits for the game
 * to reach a state. Each test class runs in its own JVM (pom.xml), so every class starts the game
 * fresh.
 */
final class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader game;

    /**
     * Starts the MIDlet on a 240x320 screen with the properties of src/main/jad/game.jad; extra
     * emulator options (e.g. "--rms", "file") go first.
     */
    static void start(String... options) {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[options.length + 6];
        System.arraycopy(options, 0, args, 0, options.length);
        String[] rest = {"--propertiesjad", "src/main/jad/game.jad", "--resizableDevice", "240", "320", "GloftLEGO"};
        System.arraycopy(rest, 0, args, options.length, rest.length);
        Headless.main(args);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game a few frames to read each half. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
        sleep(250);
    }

    /** Holds a key for the given time. */
    static void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
        sleep(150);
    }

    /** The phone pauses and resumes the MIDlet (a call comes in, then ends). */
    static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    static void resumeApp() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    static Class type(String name) {
        try {
            return game.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Field find(Class c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of the game (`get("CodecConfig", "screenState")`), whatever its access. */
    static Object get(String className, String field) {
        try {
            return find(type(className), field).get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    /** An instance field of a game object. */
    static Object get(Object target, String field) {
        try {
            return find(target.getClass(), field).get(target);
        } catch (Exception e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    static int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    static boolean getBool(String className, String field) {
        return ((Boolean) get(className, field)).booleanValue();
    }

    static void set(String className, String field, Object value) {
        try {
            find(type(className), field).set(null, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    /** Calls a static method of the game by name (the first one with that many arguments). */
    static Object call(String className, String method, Object... args) {
        try {
            for (Method m : type(className).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new IllegalArgumentException(method, e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds; false after the timeout. */
    static boolean waitFor(Condition c, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return true;
                }
            } catch (RuntimeException racing) {
                // the game thread may be replacing what the condition reads
            }
            sleep(50);
        }
        return false;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A field of a game object, declared in its class or in a superclass. */
    static Object field(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return find(c, name).get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(name, e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The menu scene on screen (Player.sceneType). */
    static int scene() {
        return getInt("Player", "sceneType");
    }

    /** A text of the game's string table. */
    static String label(int id) {
        return (String) call("CodecConfig", "getLabel", id);
    }

    /** The record the game saved in the record store (74 bytes). */
    static byte[] savedRecord() {
        return (byte[]) call("CodecConfig", "readRecord", "LegoBatman");
    }

    /** The loaded scene's entry with the given script id, or null. */
    static Object entry(int id) {
        Object[] roots = (Object[]) get(get("CodecConfig", "menu"), "entries");
        for (Object e = roots[0]; e != null; e = ((Object[]) get(e, "next"))[0]) {
            if (((Integer) field(e, "scriptId")).intValue() == id) {
                return e;
            }
        }
        return null;
    }

    static String text(int id) {
        return (String) get(entry(id), "text");
    }

    static boolean shown(int id) {
        return ((Boolean) field(entry(id), "enabled")).booleanValue();
    }

    /** From the sound question: Yes, then 5 on the title, then the main menu once its rows have slid in. */
    static boolean toMainMenu() {
        waitFor(() -> scene() == 1, 40000);
        press('5');
        waitFor(() -> scene() == 2, 30000);
        sleep(500);
        press('5');
        return waitFor(() -> scene() == 3 && !getBool("Player", "firstRun"), 10000);
    }

    /** On the main menu: scrolls down to the row labelled with text id label and selects it. */
    static void openRow(int label) {
        for (int i = 0; i < 10 && rowLabel() != label; i++) {
            press('8');
        }
        press('5');
    }

    /** On a loading page: waits for the level, shows the whole intro text with 5, then 5 plays. */
    static boolean playFromIntro() {
        waitFor(() -> getBool("CodecConfig", "loadDone"), 30000);
        press('5');
        press('5');
        return waitFor(() -> getInt("CodecConfig", "screenState") == 14, 10000);
    }

    /** Once a level's intro cinematic runs: the left soft key skips it; true once play runs. */
    static boolean skipIntro() {
        waitFor(() -> getInt("CodecConfig", "gameState") == 2, 5000);
        press(SOFT_LEFT);
        return waitFor(() -> getInt("CodecConfig", "gameState") == 0, 2000);
    }

    private static int rowLabel() {
        int[] order = (int[]) get("Player", "slotOrder");
        return ((int[]) get("Player", "labelIds"))[order[getInt("Player", "scrollPos")]];
    }

    /** The phone closes the MIDlet (destroyApp): the game's run loop ends. */
    static void destroyApp() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    /** A field of the player's actor (CodecConfig.playerSprite). */
    static int player(String field) {
        return ((Number) get(get("CodecConfig", "playerSprite"), field)).intValue();
    }

    /** Walks the player with the arrow keys toward the pixel (x, y): across first, then up or down. */
    static void walkTo(int x, int y) {
        for (int n = 0; n < 40; n++) {
            int dx = x - (player("posX") >> 8), dy = y - (player("posY") >> 8);
            if (Math.abs(dx) > 6) {
                hold(dx > 0 ? RIGHT : LEFT, Math.min(Math.abs(dx) * 9, 400));
            } else if (Math.abs(dy) > 6) {
                hold(dy > 0 ? DOWN : UP, Math.min(Math.abs(dy) * 9, 400));
            } else {
                return;
            }
        }
    }

    /** On the main menu, with every story level finished in the save: Levels, level n, Normal; true once it plays. */
    static boolean toLevel(int n) {
        ((byte[]) get("CodecConfig", "saveData"))[7] = 8;
        openRow(16);
        for (int i = 0; i < n; i++) {
            press('8');
        }
        press('5');
        press('5');
        return playFromIntro();
    }
}
