/*
 * Races mode 0 on the first track and checks that it has one racer and the lap count set in
 * MainClass. It rides to the results and checks the player's finish flag, lap, line time and last
 * lap time. It also checks that track 0's record keeps its default, then returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import c3d.MainClass;

public class PracticeTest {
    @Test
    public void practiceRidesTheSetLapsAloneToTheResultsPage() {
        GameDriver.startToMenu(false);
        GameDriver.toRace(0);
        assertEquals(1, RaceCanvas.racerCount);
        assertEquals(MainClass.instance.totalLaps, RaceCanvas.lapCount);
        GameDriver.launch();
        GameDriver.ride(240000);
        GameDriver.waitFor("the results", 10000, () -> GameDriver.screen() == 7);

        Racer player = RaceCanvas.racers[0];
        assertEquals(1, player.finished);
        // After the last lap, lap sits one above lapCount, so a 3-lap practice ends on lap 4.
        assertEquals(RaceCanvas.lapCount + 1, player.lap);
        assertEquals(player.raceTime, player.lineTime);
        assertTrue(player.lastLapTime > 0 && player.lastLapTime < player.raceTime / 2);
        assertEquals("practice sets no record", GameData.defaultRecords[0], MainClass.instance.trackRecords[0]);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the menu", 5000, () -> GameDriver.screen() == 1);
    }
}
