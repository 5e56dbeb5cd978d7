/*
 * Runs a six-racer race with sound on, on the first track. A daemon thread logs each change of
 * RaceCanvas.soundTrack for as long as the race screen lasts. After the player rides to the
 * results, the test checks that order of sounds and that rankOrder and each racer's rankIndex
 * agree. It also checks that finished racers come before unfinished ones and that every lineTime
 * is positive. Last, track 0's record, both in memory and in the store, must be the lesser of the
 * default and the player's race time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import c3d.MainClass;

public class RaceTest {
    @Test
    public void aRaceOfSixWithSoundRunsFromTheStartBarToPlacesTimesAndTheRecord() throws Exception {
        GameDriver.startToMenu(true);
        GameDriver.toRace(1);
        assertEquals(6, RaceCanvas.racerCount);
        List<Integer> sounds = new CopyOnWriteArrayList<>();
        Thread listener = new Thread(() -> {
            while (GameDriver.screen() == 4) {
                // Comparing with the last logged value stores only the changes, so a long run on
                // one sound leaves a single entry; the list tolerates this thread writing while
                // the test thread later reads it.
                if (sounds.isEmpty() || sounds.get(sounds.size() - 1) != RaceCanvas.soundTrack) {
                    sounds.add((int) RaceCanvas.soundTrack);
                }
                GameDriver.pause(2);
            }
        });
        listener.setDaemon(true);
        listener.start();
        // Racer 1 stays in raceState 0 until the player launches.
        assertEquals("the grid waits for the bar", 0, RaceCanvas.racers[1].raceState);
        GameDriver.launch();
        assertTrue("an effect plays", RaceCanvas.currentPlayer.getContentType() == "audio/amr");
        GameDriver.ride(240000);
        GameDriver.waitFor("the results", 10000, () -> GameDriver.screen() == 7);

        // Engine on the grid, the launch, then braking and the acceleration that follows it.
        assertEquals(Integer.valueOf(0), sounds.get(0));
        assertEquals(Integer.valueOf(5), sounds.get(1));
        int braking = sounds.indexOf(1);
        // The index of 1 must come after the first two entries, and a 2 must follow it somewhere
        // later in the log.
        assertTrue(sounds.toString(), braking > 1 && sounds.subList(braking, sounds.size()).contains(2));

        Racer player = RaceCanvas.racers[RaceCanvas.playerIndex];
        assertEquals(1, player.finished);
        boolean finishedSoFar = true;
        for (int place = 0; place < 6; ++place) {
            Racer racer = RaceCanvas.racers[RaceCanvas.rankOrder[place]];
            assertEquals(place, racer.rankIndex);
            // finishedSoFar tells whether the place above finished; finish flags 1,1,0,0 pass,
            // while 1,0,1 fails at the third place.
            assertTrue("finished racers come first", finishedSoFar || racer.finished == 0);
            finishedSoFar = racer.finished == 1;
            assertTrue(racer.lineTime > 0);
        }
        assertTrue(RaceCanvas.racers[RaceCanvas.rankOrder[0]].lineTime <= RaceCanvas.racers[RaceCanvas.rankOrder[1]].lineTime);
        // With a default of 90000 and a player time of 85000, the expected record is 85000; a
        // slower player leaves the default.
        int record = Math.min(GameData.defaultRecords[0], player.raceTime);
        assertEquals(record, MainClass.instance.trackRecords[0]);
        DataInputStream saved = MenuTest.savedRecord();
        // Offset 21 is track 0's int in the saved record.
        saved.skipBytes(21);
        assertEquals(record, saved.readInt());
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the menu", 5000, () -> GameDriver.screen() == 1);
    }
}
