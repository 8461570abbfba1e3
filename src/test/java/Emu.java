import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts the real MIDlet in MicroEmulator's headless host, in this JVM and with the
 * system class loader, so a test can read the game's static state; sends keys the way the
 * device's keypad does and waits for the game to reach a state. Each test class runs in its own
 * JVM (pom.xml), so every class starts the game fresh with an empty record store.
 */
final class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** Starts the MIDlet once per JVM on a 240x320 screen. */
    static void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "240", "320", "GloftLEGO"});
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game a few frames to read each half. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(200);
        display().keyReleased(keyCode);
        sleep(200);
    }

    /** Holds a key for the given time. */
    static void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
        sleep(100);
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

    /** A static field of one of the game's classes, read whatever its access. */
    static Object field(Class owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static int intField(Class owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
