/*
 * Selects the seventh main-menu entry, holds the left soft key on the prompt that opens, and
 * expects MainClass.instance to become null.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import c3d.MainClass;

public class ExitTest {
    @Test
    public void exitAndYesEndTheMidlet() {
        GameDriver.startToMenu(false);
        GameDriver.choose(6);
        GameDriver.waitFor("the exit prompt", 5000, () -> GameDriver.screen() == 12);
        GameDriver.hold(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the end", 5000, () -> MainClass.instance == null);
        assertNull(MainClass.instance);
    }
}
