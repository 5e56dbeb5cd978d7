/*
 * Plays a whole championship through the headless game: from the menu it takes the first entry,
 * then the third, and on each of three tracks runs a one-lap qualifying session and then a points
 * race. The points race must start in the qualifying order, and the test checks the points given
 * out and the saved driver totals before the standings lead on. After the third track it expects
 * the champion screen, champLastTrack at -1 and a return to the menu. session() starts a session,
 * waits until every racer's lap is nonzero, then moves the whole field onto the last segment of
 * the final lap so that the ride ends quickly. All state is read from RaceCanvas statics and
 * MainClass.instance fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import c3d.MainClass;

public class ChampionshipTest {
    @Test
    public void threeTracksOfQualifyingPointsRaceAndStandingsLeadToTheChampion() {
        GameDriver.startToMenu(false);
        GameDriver.choose(0);
        GameDriver.choose(2);
        for (int track = 0; track < 3; ++track) {
            GameDriver.waitFor("the track page", 5000, () -> GameDriver.screen() == 11);
            // The track index follows the loop counter, so each round moves the championship on by
            // exactly one track, starting from 0.
            assertEquals(track, RaceCanvas.trackIndex);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("qualifying", 5000, () -> GameDriver.screen() == 4);
            // A championshipFlag of 1 with a single lap marks qualifying; the points race is
            // recognised further down by the flag falling back to 0.
            assertEquals(1, RaceCanvas.championshipFlag);
            assertEquals(1, RaceCanvas.lapCount);
            int[] qualified = session();

            GameDriver.press(GameDriver.SOFT_LEFT);
            GameDriver.waitFor("the points race", 5000, () -> GameDriver.screen() == 4 && RaceCanvas.championshipFlag == 0);
            for (int place = 0; place < 6; ++place) {
                // qualified[place] is the gridIndex of the racer that took that place, so the
                // points race's racers array, read slot by slot, must hold the drivers in
                // qualifying order.
                assertEquals("starts from the qualifying place", qualified[place], RaceCanvas.racers[place].gridIndex);
            }
            session();
            int total = 0;
            for (Racer racer : RaceCanvas.racers) {
                total += racer.points;
            }
            // Points carry over between tracks, so the field's sum grows by 95 a race: 95 after
            // track 0, 190 after track 1 and 285 after track 2.
            assertEquals(95 * (track + 1), total);

            GameDriver.press(GameDriver.SOFT_LEFT);
            GameDriver.waitFor("the standings", 5000, () -> RaceCanvas.rankingMode == 1 && GameDriver.screen() == 7);
            GameDriver.press(GameDriver.SOFT_LEFT);
            if (track < 2) {
                GameDriver.waitFor("the next track", 5000, () -> GameDriver.screen() == 11);
                // champLastTrack counts the tracks already run: 1 after the first, 2 after the
                // second.
                assertEquals(track + 1, MainClass.instance.champLastTrack);
                int saved = 0;
                for (int driver = 0; driver < 6; ++driver) {
                    // Each driver's saved total sits at the even index driver << 1 of
                    // CHAMP_POINT_INIT (driver 3 reads index 6), and the six totals must add up to
                    // the race total.
                    assertEquals(GameData.CHAMP_POINT_INIT[driver << 1], MainClass.instance.totalPoints[driver]);
                    saved += MainClass.instance.totalPoints[driver];
                }
                assertEquals(total, saved);
            }
        }
        GameDriver.waitFor("the champion", 5000, () -> GameDriver.screen() == 8);
        assertEquals(-1, MainClass.instance.champLastTrack);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the menu", 5000, () -> GameDriver.screen() == 1);
    }

    /** Starts, brings the field near the end of its last lap, rides to the results: the drivers by place. */
    private static int[] session() {
        GameDriver.launch();
        GameDriver.waitFor("all across the line", 20000, () -> {
            for (Racer racer : RaceCanvas.racers) {
                if (racer.lap == 0) {
                    return false;
                }
            }
            return true;
        });
        // Putting every racer on the final lap and the last segment makes the next crossing of the
        // line finish the session, instead of riding whole laps.
        for (Racer racer : RaceCanvas.racers) {
            racer.lap = RaceCanvas.lapCount;
            racer.segment = Racer.segmentCount - 1;
        }
        GameDriver.ride(60000);
        GameDriver.waitFor("the results", 10000, () -> GameDriver.screen() == 7);
        int[] drivers = new int[6];
        for (int place = 0; place < 6; ++place) {
            // rankOrder holds slot indices into racers; mapping each one to its gridIndex gives
            // driver identities that can be compared across sessions whose slots differ.
            drivers[place] = RaceCanvas.racers[RaceCanvas.rankOrder[place]].gridIndex;
        }
        return drivers;
    }
}
