/*
 * Works on one game booted once for the class. Before each test, loadTrack resets the RaceCanvas
 * statics, loads the first track's mesh and sets up two racers in slots 0 and 1 with the player in
 * slot 0. The tests then call Racer.update in a loop with 2 ms pauses, or call the private
 * RaceCanvas methods by reflection, and check the racers' fields afterwards. GameData arrays are
 * static and shared by every test in this JVM, so a test that changes them puts them back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the races rest on, on a loaded track with the game resting in its menu: laps and the
 * finish, the order of the racers, overspeed in corners, collisions, the championship points
 * and the camera's view of the field.
 */
public class RacerRulesTest {
    @BeforeClass
    public static void start() {
        GameDriver.startToMenu(false);
    }

    @Before
    public void setUp() throws Exception {
        loadTrack();
    }

    /**
     * Sets the race statics, calls the private static loadTrackMesh, then initialises both racers.
     * The first argument of init is 1 only for slot 0, and the third is the slot number, which the
     * points test below shows also selects the driver whose totals are loaded.
     */
    private static void loadTrack() throws Exception {
        RaceCanvas.trackIndex = 0;
        RaceCanvas.raceMode = 1;
        RaceCanvas.championshipFlag = 0;
        RaceCanvas.lapCount = 2;
        // Starting the countdown at 0 lets the finish test see it raised above 1 when the player
        // finishes.
        RaceCanvas.raceStartCountdown = 0;
        call("loadTrackMesh");
        RaceCanvas.racerCount = 2;
        for (byte i = 0; i < 2; ++i) {
            RaceCanvas.racers[i].init((byte) (i == 0 ? 1 : 0), (byte) 5, i, (byte) 0);
            RaceCanvas.rankOrder[i] = i;
            RaceCanvas.racers[i].rankIndex = i;
        }
        RaceCanvas.playerIndex = 0;
        RaceCanvas.playerRacerIndex = 0;
    }

    @Test
    public void aLapIsCountedAtTheLineAndTheLastOneFinishesThePlayersRace() {
        Racer player = RaceCanvas.racers[0];
        assertEquals("the grid lies behind the line", Racer.segmentCount - 1, player.segment);
        // Moving from raceState 1 across the line counts lap 1 and sets raceState to 2.
        player.raceState = 1;
        ride(player, 20000, () -> player.lap == 1);
        assertEquals(2, player.raceState);
        int firstCrossing = player.lineTime;
        placeBeforeLine(player);
        ride(player, 5000, () -> player.lap == 2);
        assertEquals(0, player.lapsToGo);
        // The last lap time is the race time at this crossing minus the time at the previous
        // crossing.
        assertEquals(player.raceTime - firstCrossing, player.lastLapTime);
        assertEquals(player.raceTime, player.lineTime);
        assertEquals(0, player.finished);
        placeBeforeLine(player);
        // The crossing that takes lap to lapCount + 1, here 3, finishes the race: mode becomes 5,
        // targetFlag is set and the countdown is raised.
        ride(player, 5000, () -> player.finished == 1);
        assertEquals(3, player.lap);
        assertEquals(5, player.mode);
        assertTrue(player.targetFlag != 0);
        assertTrue(RaceCanvas.raceStartCountdown > 1);
        int finishTime = player.raceTime;
        // An always-false condition over 100 ms just keeps calling update; ride skips its timeout
        // check for waits this short.
        ride(player, 100, () -> false);
        assertEquals("the clock stops at the finish", finishTime, player.raceTime);
    }

    @Test
    public void theGapToTheRiderAheadAtTheLineIsNeverNegativeAndZeroUntilHeCrosses() {
        Racer player = RaceCanvas.racers[0];
        Racer ahead = RaceCanvas.racers[1];
        // Racer 1 is placed first and the player second, so that racer 1 is the one ahead when the
        // player crosses.
        RaceCanvas.rankOrder[0] = 1;
        RaceCanvas.rankOrder[1] = 0;
        player.rankIndex = 1;
        ahead.rankIndex = 0;
        player.raceState = 2;
        player.lap = 1;
        player.raceTime = 30000;
        player.progress = 99.0F;
        ahead.lap = 2;
        ahead.lineTime = 40000;
        placeBeforeLine(player);
        ride(player, 5000, () -> player.lap == 2);
        // Racer 1 is already on lap 2 with lineTime 40000, so the gap is 40000 minus the player's
        // own new lineTime.
        assertEquals("started earlier, crossed first", ahead.lineTime - player.lineTime, player.gapToAhead);
        player.lap = 1;
        // With racer 1 back on lap 1, it has not reached the lap the player is entering, and the
        // gap stays 0.
        ahead.lap = 1;
        ahead.lineTime = 1000;
        placeBeforeLine(player);
        ride(player, 5000, () -> player.lap == 2);
        assertEquals("the rider ahead has not crossed yet", 0, player.gapToAhead);
    }

    @Test
    public void racersAreOrderedByFinishThenLapSegmentAndStep() throws Exception {
        Racer a = RaceCanvas.racers[0];
        Racer b = RaceCanvas.racers[1];
        a.lap = 2;
        b.lap = 1;
        // Racer 1 is three segments further on but a lap down, so racer 0 must still lead.
        b.segment = a.segment + 3;
        assertEquals(0, sort()[0]);
        b.lap = 2;
        assertEquals(1, sort()[0]);
        // On the same lap and segment, the higher segmentStep (5 against 4) decides the order.
        a.segment = b.segment;
        a.segmentStep = 5;
        b.segmentStep = 4;
        assertEquals(0, sort()[0]);
        b.finished = 1;
        // The finished racer leads even though it is behind on segmentStep, and sortRacers also
        // writes the new rankIndex of each racer.
        assertEquals("a finished racer ranks ahead", 1, sort()[0]);
        assertEquals(1, a.rankIndex);
    }

    @Test
    public void brakingForACornerKeepsTheBikeOnTheTrackAndGivesAnotherTime() {
        int cornered = throughCorner(true);
        Racer player = RaceCanvas.racers[0];
        assertEquals("braked: no crash", 0, player.mode);
        int flatOut = throughCorner(false);
        // A crash shows as throttleState 4 and tutorialFlags[10] set to -1, both reset at the
        // start of throughCorner.
        assertEquals("too fast: the bike crashed", 4, RaceCanvas.throttleState);
        assertEquals(-1, GameData.tutorialFlags[10]);
        // The crash costs more race time than braking down for the corner.
        assertTrue("braking " + cornered + " ms, flat out " + flatOut + " ms", cornered < flatOut);
    }

    @Test
    public void twoBikesSideBySideArePushedApartAndTheOneBehindSlows() {
        Racer a = RaceCanvas.racers[0];
        Racer b = RaceCanvas.racers[1];
        // Both racers are on the same lap and segment and in the middle of the track, 40 units
        // apart along it.
        for (Racer r : RaceCanvas.racers) {
            r.lap = 1;
            r.segment = 2;
            r.offset = 0.0F;
        }
        a.along = 100.0F;
        b.along = 140.0F;
        a.progress = 90.0F;
        b.progress = 60.0F;
        a.interact(b);
        assertTrue(b.offset - a.offset >= 60.0F || a.offset - b.offset >= 60.0F);
        // Racer 0 was the faster one (90 against 60); contact drops its progress to racer 1's 60
        // and marks it blocked.
        assertEquals(60.0F, a.progress, 0.0F);
        assertEquals(1, a.blocked);
        assertEquals(0, b.blocked);
        assertEquals(2, a.warnDistance);
        // 300 units apart along the segment is out of contact range, so interact leaves progress
        // alone.
        b.along = 400.0F;
        a.progress = 90.0F;
        a.interact(b);
        assertEquals("apart: no contact", 90.0F, a.progress, 0.0F);
    }

    @Test
    public void championshipPointsGoBackToTheirDriverAndComeWithHimToTheNextRace() {
        // Driver 1's points and wins live at indices 2 and 3 (driver << 1 and the one after it).
        GameData.CHAMP_POINT_INIT[2] = 45;
        GameData.CHAMP_POINT_INIT[3] = 1;
        RaceCanvas.racers[0].init((byte) 0, (byte) 5, (byte) 1, (byte) 0);
        assertEquals(45, RaceCanvas.racers[0].points);
        assertEquals(1, RaceCanvas.racers[0].wins);
        RaceCanvas.racers[0].points += 25;
        ++RaceCanvas.racers[0].wins;
        // reset writes the racer's totals back to the driver's entries: 45 + 25 = 70 points and 1
        // + 1 = 2 wins.
        RaceCanvas.racers[0].reset();
        assertEquals(70, GameData.CHAMP_POINT_INIT[2]);
        assertEquals(2, GameData.CHAMP_POINT_INIT[3]);
        // A different slot set up as driver 1 picks up the 70 points and driver 1's name, so
        // totals follow the driver, not the slot.
        RaceCanvas.racers[1].init((byte) 0, (byte) 3, (byte) 1, (byte) 0);
        assertEquals(70, RaceCanvas.racers[1].points);
        assertEquals(GameData.driverNames[1], RaceCanvas.racers[1].name);
        // Clears the shared table so other tests see driver 1 start from zero.
        GameData.CHAMP_POINT_INIT[2] = 0;
        GameData.CHAMP_POINT_INIT[3] = 0;
    }

    @Test
    public void aRiderAheadOfTheCameraIsInRangeWhicheverWayTheTrackRuns() throws Exception {
        Racer player = RaceCanvas.racers[0];
        Racer rider = RaceCanvas.racers[1];
        player.raceState = 2;
        for (int segment = 0; segment < Racer.segmentCount; ++segment) {
            player.segment = segment;
            rider.segment = segment;
            player.along = 0.0F;
            // Puts the rider halfway into the same segment as the player, ahead of it, measured by
            // face(segment, 9), the value placeBeforeLine counts back from.
            rider.along = Racer.face(segment, 9) / 2;
            player.update();
            rider.update();
            // The camera is set to distance 200 and follows the player before positions are
            // computed, so the rider's inRange and renderLayer come from that view.
            RaceCanvas.camera.setDistance(200);
            RaceCanvas.camera.follow(player);
            call("updateRacerPositions");
            assertTrue("segment " + segment, rider.inRange);
            assertNotEquals(6, rider.renderLayer);
        }
    }

    // From 600 units before the slowest corner at full speed, until 600 units past it.
    private static int throughCorner(boolean brake) {
        // Each call needs a freshly loaded track, since the braking and flat-out runs take place
        // one after the other in the same test.
        try {
            loadTrack();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        RaceCanvas.throttleState = 0;
        GameData.tutorialFlags[10] = 0;
        Racer player = RaceCanvas.racers[0];
        // Finds the segment from 1 onward with the lowest face(i, 5); with a strict < the first of
        // equal values wins, and starting at 1 keeps corner - 1 a valid segment.
        int corner = 1;
        for (int i = 1; i < Racer.segmentCount; ++i) {
            if (Racer.face(i, 5) < Racer.face(corner, 5)) {
                corner = i;
            }
        }
        player.raceState = 2;
        player.lap = 1;
        player.segment = corner - 1;
        // Starts 600 units before the end of the segment leading into the corner, and at 0 if that
        // segment is shorter than 600.
        player.along = Math.max(0, Racer.face(corner - 1, 9) - 600);
        player.offset = 0.0F;
        player.progress = 99.0F;
        player.raceTime = 0;
        long end = System.currentTimeMillis() + 30000;
        // Runs until the bike has left the segment after the corner, or for at most 30 seconds.
        while (player.segment <= corner + 1 && System.currentTimeMillis() < end) {
            // While braking, throttle 3 is held whenever progress is above the next segment's
            // face(.., 5): progress 99 against 70 brakes. Otherwise a 3 is cleared to 0, and any
            // other value, such as the crash's 4, is left as it is.
            RaceCanvas.throttleState = brake && player.progress > Racer.face(player.segment + 1, 5) ? (byte) 3 : (RaceCanvas.throttleState == 3 ? 0 : RaceCanvas.throttleState);
            player.update();
            GameDriver.pause(2);
        }
        return player.raceTime;
    }

    private static void placeBeforeLine(Racer racer) {
        racer.segment = Racer.segmentCount - 1;
        // 300 units before the end of the last segment, so the next updates carry the racer over
        // the line.
        racer.along = Racer.face(racer.segment, 9) - 300;
    }

    private static void ride(Racer racer, long millis, java.util.function.BooleanSupplier until) {
        long end = System.currentTimeMillis() + millis;
        do {
            racer.update();
            GameDriver.pause(2);
        } while (!until.getAsBoolean() && System.currentTimeMillis() < end);
        // Waits of 100 ms or less are meant to run out, so only longer ones fail on timeout.
        assertFalse("rode out of time", System.currentTimeMillis() >= end && millis > 100);
    }

    private static byte[] sort() throws Exception {
        Method sort = RaceCanvas.class.getDeclaredMethod("sortRacers", byte.class);
        sort.setAccessible(true);
        // sortRacers rewrites the static rankOrder in place; the returned array is that live
        // array, so read it before the next sort.
        sort.invoke(GameDriver.canvas, (byte) 0);
        return RaceCanvas.rankOrder;
    }

    private static void call(String method) throws Exception {
        Method m = RaceCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        // A null target works because the methods called this way are static.
        m.invoke(null);
    }
}
