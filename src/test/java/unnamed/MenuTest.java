/*
 * Drives the options page, the reset-records prompt and the other pages the main menu opens, on
 * one game booted once without sound. Each test ends back on the settled main page, which the next
 * one needs because choose works from there. savedRecord reads record 1 of the "HiScore" store,
 * which the other test classes also use to check saved values at fixed byte offsets. Going by the
 * reads in these tests, that record holds the language byte at 0, the sound int at 1, the
 * vibration int at 5, two tutorial bytes at 9 and 10, the laps byte at 19, and from 21 one int per
 * track record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import c3d.MainClass;

/** The options page, the prompts and the pages the main menu opens. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        GameDriver.startToMenu(false);
    }

    @Test
    public void optionsChangeWithLeftAndRightAndAreSavedWhenThePageIsLeft() throws Exception {
        // The second main-menu entry opens the options page; each RIGHT or LEFT changes the row
        // the cursor rests on.
        GameDriver.choose(1);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        // Resting on the volume plays the sound test and sets every player's level.
        GameDriver.waitFor("the sound test", 3000, () -> RaceCanvas.soundTestPlaying);
        // After one RIGHT on the volume row, the click sound's VolumeControl reads 60.
        assertEquals(60, ((VolumeControl) ((Controllable) RaceCanvas.clickSound).getControl("VolumeControl")).getLevel());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        for (int i = 0; i < 3; ++i) {
            GameDriver.press(GameDriver.DOWN);
        }
        // The laps row gets LEFT and then RIGHT twice, which leaves it at the 5 checked below.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        // Leaving the page with the right soft key is what writes the options to the store, so the
        // record is read only after this.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the main page", 5000, () -> ((Number) GameDriver.get("menuPage")).intValue() == 0 && GameDriver.idle());

        DataInputStream record = savedRecord();
        // Skips the language byte at offset 0.
        record.readByte();
        assertEquals("sound", 1, record.readInt());
        assertEquals("vibration", 0, record.readInt());
        assertEquals("tutorials", 0, record.readByte());
        // With the tutorials set to 0, the byte after the tutorials flag is 1.
        assertEquals("tutorials off are all marked shown", 1, record.readByte());
        // Skips bytes 11 to 18, which lands the read on the laps byte at offset 19.
        record.skipBytes(8);
        assertEquals("laps, never below 3", 5, record.readByte());
    }

    @Test
    public void resetRecordsPromptPutsTheDefaultRecordsBack() throws Exception {
        // A non-default time in track 2's record gives the reset something to undo.
        MainClass.instance.trackRecords[2] = 61000;
        GameDriver.choose(1);
        GameDriver.choose(4);
        GameDriver.waitFor("the prompt", 5000, () -> GameDriver.screen() == 12);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the options page", 5000, () -> GameDriver.screen() == 1);
        assertEquals(GameData.defaultRecords[2], MainClass.instance.trackRecords[2]);
        DataInputStream record = savedRecord();
        // Track n's record is the int at 21 + 4n, so track 2's is at 29.
        record.skipBytes(29);
        assertEquals(GameData.defaultRecords[2], record.readInt());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the main page", 5000, () -> ((Number) GameDriver.get("menuPage")).intValue() == 0 && GameDriver.idle());
    }

    @Test
    public void creditsAboutMoreGamesClubAndExitPromptOpenAndGoBack() {
        GameDriver.choose(2);
        assertEquals(9, GameDriver.screen());
        int top = ((Number) GameDriver.get("scrollOffset")).intValue();
        GameDriver.press(GameDriver.DOWN);
        // One DOWN on this page lowers scrollOffset by 16.
        assertEquals(top - 16, ((Number) GameDriver.get("scrollOffset")).intValue());
        backToMenu();

        GameDriver.choose(3);
        assertEquals(10, GameDriver.screen());
        backToMenu();

        GameDriver.choose(4);
        assertEquals(13, GameDriver.screen());
        GameDriver.press(GameDriver.RIGHT);
        // RIGHT on the promo page moves promoIndex on to 1.
        assertEquals(1, ((Number) GameDriver.get("promoIndex")).intValue());
        // MoreGames is "wap": select offers the link, and no goes back to the page.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the link prompt", 5000, () -> GameDriver.screen() == 12);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the promo page", 5000, () -> GameDriver.screen() == 13);
        backToMenu();

        GameDriver.choose(5);
        assertEquals(13, GameDriver.screen());
        // The sixth entry opens the same page as the fifth, but with moreGamesMode at 1.
        assertEquals(1, ((Number) GameDriver.get("moreGamesMode")).intValue());
        backToMenu();

        GameDriver.choose(6);
        assertEquals(12, GameDriver.screen());
        // The prompt has not ended the MIDlet, and answering no keeps it running, unlike
        // ExitTest's yes.
        assertTrue(MainClass.instance != null);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the menu", 5000, () -> GameDriver.screen() == 1);
    }

    private static void backToMenu() {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the menu", 5000, () -> GameDriver.screen() == 1);
    }

    static DataInputStream savedRecord() throws Exception {
        // Opening with false does not create the store, so it must already have been saved; the
        // record is copied out in full before the store is closed.
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
