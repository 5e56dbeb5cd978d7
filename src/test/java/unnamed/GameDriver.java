package unnamed;

import static org.junit.Assert.fail;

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
        start("src/main/jad/race.jad");
    }

    static void start(String jad) {
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "c3d.MainClass", "--propertiesjad", jad}));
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

    /** On a settled menu page: moves the choice down to an entry, selects it, waits out the slide. */
    static void choose(int entry) {
        for (int tries = 0; ((Number) get("menuCursor")).intValue() != entry; ++tries) {
            if (tries == 10) {
                fail("could not reach entry " + entry);
            }

            press(DOWN);
        }

        int page = ((Number) get("menuPage")).intValue();
        press(FIRE);
        waitFor("the choice to be taken", 5000, () -> screen() != 1 || ((Number) get("menuPage")).intValue() != page);
        if (screen() == 1) {
            waitFor("the menu to settle", 5000, GameDriver::idle);
        } else {
            // stateTimer restarts as the screen is set up and counts on once it is ready.
            waitFor("the new screen", 5000, () -> RaceCanvas.stateTimer >= 1);
        }
    }

    /**
     * Presses a key; on a menu page, once the page has settled, and a direction or FIRE is held
     * until the menu has read it and released until the menu has seen that, as a slow tick would
     * otherwise miss a short press.
     */
    static void press(int key) {
        boolean menuKey = screen() == 1 && key >= FIRE;
        if (screen() == 1) {
            waitFor("the menu to settle", 5000, GameDriver::idle);
        }

        hold(key);
        waitFor("the menu to read the key", 5000, () -> !menuKey || screen() != 1 || (Boolean) get("keyHeld"));
        release(key);
        waitFor("the menu to see the release", 5000, () -> !menuKey || screen() != 1 || !(Boolean) get("keyHeld"));
    }

    static void hold(int key) {
        key(key, true);
        pause(200);
    }

    static void release(int key) {
        key(key, false);
        pause(200);
    }

    /** From the main menu: Play, the race mode, the first track; waits for the race screen. */
    static void toRace(int mode) {
        choose(0);
        choose(mode);
        waitFor("the track page", 5000, () -> screen() == 11);
        press(FIRE);
        waitFor("the race", 5000, () -> screen() == 4);
    }

    /** Presses up once the start bar allows it (at once where there is none). */
    static void launch() {
        waitFor("the start bar", 20000, () -> RaceCanvas.startCountdown >= RaceCanvas.startThreshold);
        press(UP);
        waitFor("the start", 2000, () -> RaceCanvas.racers[RaceCanvas.playerIndex].raceState != 0);
    }

    /**
     * Rides the player's bike until the race screen closes: brakes while the corner light is on
     * and steers back toward the middle of the track.
     */
    static void ride(long millis) {
        long end = System.currentTimeMillis() + millis;
        int steer = 0;
        boolean braking = false;
        while (screen() == 4 && System.currentTimeMillis() < end) {
            Racer player = RaceCanvas.racers[RaceCanvas.playerIndex];
            boolean brake = RaceCanvas.cornerLightFrames != 0 && player.mode == 0;
            if (brake != braking) {
                key(DOWN, brake);
                braking = brake;
            }

            int side = player.offset > 40.0F ? LEFT : (player.offset < -40.0F ? RIGHT : 0);
            if (side != steer) {
                if (steer != 0) {
                    key(steer, false);
                }

                if (side != 0) {
                    key(side, true);
                }

                steer = side;
            }

            pause(10);
        }

        if (steer != 0) {
            key(steer, false);
        }

        if (braking) {
            key(DOWN, false);
        }
    }

    private static void key(int key, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess(MainClass.instance).getDisplayAccess().keyPressed(key);
        } else {
            MIDletBridge.getMIDletAccess(MainClass.instance).getDisplayAccess().keyReleased(key);
        }
    }

    static int screen() {
        return ((Number) get("screenState")).intValue();
    }

    /** The menu has finished sliding in and waits for a key. */
    static boolean idle() {
        return ((Number) get("menuPhase")).intValue() == 0 && ((Number) get("menuScrollY")).intValue() > 110;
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
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what + (canvas == null ? "" : " on screen " + screen() + ", page " + get("menuPage") + ", choice " + get("menuCursor")));
            }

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
