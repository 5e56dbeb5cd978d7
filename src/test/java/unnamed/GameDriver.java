package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import c3d.MainClass;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the phone would, and plays it through
 * the device's keys. Each test class runs in a JVM of its own.
 */
final class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static RaceCanvas canvas;

    private GameDriver() {
    }

    static void start() {
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "c3d.MainClass", "--propertiesjad", "src/main/jad/race.jad"}));
        host.setDaemon(true);
        host.start();
        waitFor("the canvas", 20000, () -> MainClass.instance != null && Display.getDisplay(MainClass.instance).getCurrent() instanceof RaceCanvas);
        canvas = (RaceCanvas) Display.getDisplay(MainClass.instance).getCurrent();
    }

    /** Boots, answers the sound prompt and waits for the menu. */
    static void startToMenu(boolean sound) {
        start();
        waitFor("the sound prompt", 10000, () -> screen() == 12);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the menu", 20000, () -> screen() == 1 && idle());
    }

    static void press(int key) {
        hold(key);
        release(key);
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess(MainClass.instance).getDisplayAccess().keyPressed(key);
        pause(200);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess(MainClass.instance).getDisplayAccess().keyReleased(key);
        pause(200);
    }

    static int screen() {
        return ((Number) get("screenState")).intValue();
    }

    /** The menu has finished sliding in and waits for a key. */
    static boolean idle() {
        return ((Number) get("menuPhase")).intValue() == 0;
    }

    static Object get(String field) {
        try {
            Field f = RaceCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
