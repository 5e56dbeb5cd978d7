/*
 * Boots from a JAD with the MoreGames and ClubGames entries off and declines sound. It then checks
 * the main menu's enabled flags and its count of shown entries, and how UP moves the cursor past
 * the disabled entries.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With MoreGames and ClubGames off, their entries leave the main menu and Exit stays. */
public class HiddenEntriesTest {
    @Test
    public void moreGamesAndClubAreHiddenAndTheChoiceWrapsToExit() {
        GameDriver.start("src/test/resources/off.jad");
        GameDriver.waitFor("the sound prompt", 10000, () -> GameDriver.screen() == 12);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the menu", 20000, () -> GameDriver.screen() == 1 && GameDriver.idle());
        assertArrayEquals(new byte[] {1, 1, 1, 1, 0, 0, 1}, (byte[]) GameDriver.get("menuEnabled"));
        assertEquals(5, ((Number) GameDriver.get("menuItemCount")).intValue());
        GameDriver.press(GameDriver.UP);
        // The first UP lands on 6, the last entry. The second UP skips 5 and 4, whose flags are 0,
        // and so reaches 3.
        assertEquals(6, ((Number) GameDriver.get("menuCursor")).intValue());
        GameDriver.press(GameDriver.UP);
        assertEquals(3, ((Number) GameDriver.get("menuCursor")).intValue());
    }
}
