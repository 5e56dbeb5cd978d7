/*
 * Starts the game as a MIDlet. On start it creates the image loader, restores or creates the saved
 * settings, and loads palettes, music, fonts and menu images into static fields of RaceCanvas. It
 * then runs the RaceCanvas on its own thread and shows it. Settings live in record 1 of the
 * "HiScore" record store, and saveScore and loadSettings write and read the fields in the same
 * order, so a change to one must be matched in the other. Players come from loadSound, and
 * setVolume reapplies the same level formula to the click and effect players.
 */
package c3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameData;
import unnamed.ImageUtil;
import unnamed.RaceCanvas;

public class MainClass extends MIDlet implements GameData {
    /**
     * Created in startApp before loadSettings runs, because every image load in loadSettings goes
     * through it.
     */
    public static ImageUtil motorGrafico;
    /**
     * Set by the constructor and cleared by quitApp, so quitApp works only once, after
     * construction.
     */
    public static MainClass instance;
    /**
     * Opened and closed around each read or write rather than held open between calls.
     */
    public static RecordStore savedScore;
    public int vibration;
    /**
     * Turned into a player volume as sound * 10 + 50, so the default of 3 gives level 80.
     */
    public int sound;
    public byte tutorialEnabled;
    public byte totalLaps;
    public byte champLastTrack;
    /**
     * Three entries, filled from defaultRecords when no saved record exists.
     */
    public int[] trackRecords;
    /**
     * Six entries each here and in wins, zeroed for a new save and read back in that order.
     */
    public int[] totalPoints;
    public int[] wins;
    private RaceCanvas gameView;

    static {
        System.gc();
    }

    public MainClass() {
        instance = this;
    }

    public void startApp() {
        motorGrafico = new ImageUtil();
        loadSettings();
        // The canvas is built only after loadSettings has filled the static RaceCanvas resources;
        // the display switch follows the thread start.
        gameView = new RaceCanvas(true);
        new Thread(gameView).start();
        Display.getDisplay(this).setCurrent(gameView);
        System.gc();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        // Ends the MIDlet through the stored instance, then drops the reference.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    // mode 1 creates the record, any other value overwrites record 1
    public void saveScore(byte mode) {
        // Builds the record in memory first: 1 byte language, 4 sound, 4 vibration, 1 tutorial
        // flag, 9 flag bytes, 2 single bytes, then 3, 6 and 6 ints, 81 bytes in all.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            out.writeByte(RaceCanvas.languageIndex);
            out.writeInt(sound);
            out.writeInt(vibration);
            out.writeByte(tutorialEnabled);

            for (int i = 0; i < 9; ++i) {
                // Only the even slots of tutorialFlags are saved. The odd slots never change.
                out.writeByte(tutorialFlags[i * 2]);
            }

            out.writeByte(totalLaps);
            out.writeByte(champLastTrack);

            int index;
            for (index = 0; index < 3; ++index) {
                out.writeInt(trackRecords[index]);
            }

            for (index = 0; index < 6; ++index) {
                out.writeInt(totalPoints[index]);
            }

            for (index = 0; index < 6; ++index) {
                out.writeInt(wins[index]);
            }

            out.close();
            byte[] data = byteStream.toByteArray();
            // The store is opened with create true, so a first save also creates it.
            savedScore = RecordStore.openRecordStore("HiScore", true);
            try {
                if (mode == 1) {
                    savedScore.addRecord(data, 0, data.length);
                } else {
                    // Relies on the first record added to a fresh store getting ID 1, which
                    // loadSettings also reads.
                    savedScore.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The finally closes the store whether the add or set succeeds, and the outer
                // catch swallows any failure, so callers get no signal.
                savedScore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private void loadSettings() {
        try {
            savedScore = RecordStore.openRecordStore("HiScore", true);
            // The arrays are allocated before the branch, so both the default path and the read
            // path fill fresh zeroed arrays.
            this.trackRecords = new int[3];
            this.totalPoints = new int[6];
            this.wins = new int[6];
            if (savedScore.getNumRecords() == 0) {
                RaceCanvas.languageIndex = -1;
                this.sound = 3;
                this.vibration = 1;
                this.tutorialEnabled = 1;
                this.totalLaps = 3;
                this.champLastTrack = -1;

                int i;
                for (i = 0; i < 3; ++i) {
                    this.trackRecords[i] = GameData.defaultRecords[i];
                }

                for (i = 0; i < 6; ++i) {
                    this.totalPoints[i] = 0;
                }

                for (i = 0; i < 6; ++i) {
                    this.wins[i] = 0;
                }

                // The store is closed before saveScore, because saveScore opens and closes it
                // again itself.
                savedScore.closeRecordStore();
                // Mode 1 makes saveScore add the record instead of overwriting record 1.
                this.saveScore((byte) 1);
            } else {
                // Reads in exactly the order saveScore writes. If a read fails partway, fields
                // read so far keep their new values and the rest keep earlier values.
                byte[] record = savedScore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                RaceCanvas.languageIndex = in.readByte();
                this.sound = in.readInt();
                this.vibration = in.readInt();
                this.tutorialEnabled = in.readByte();

                int i;
                for (i = 0; i < 9; ++i) {
                    // This writes into the shared GameData array, so the loaded values are seen by
                    // every user of tutorialFlags.
                    tutorialFlags[i * 2] = in.readByte();
                }

                this.totalLaps = in.readByte();
                this.champLastTrack = in.readByte();

                for (i = 0; i < 3; ++i) {
                    this.trackRecords[i] = in.readInt();
                }

                for (i = 0; i < 6; ++i) {
                    this.totalPoints[i] = in.readInt();
                }

                for (i = 0; i < 6; ++i) {
                    this.wins[i] = in.readInt();
                }

                in.close();
                savedScore.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // The palette read has its own try, so a failed settings read above does not stop it, and
        // the sound and image loads run after both.
        try {
            DataInputStream paletteStream = new DataInputStream(this.getClass().getResourceAsStream("/c3d/Resources/paletas.bin"));
            RaceCanvas.dataBlocks = new byte[19][];

            for (int i = 0; i < RaceCanvas.dataBlocks.length; ++i) {
                // Each block is stored as a 2-byte length n followed by n + 4 bytes, and readFully
                // fills the whole array. For example, a length of 100 reads 104 bytes.
                RaceCanvas.dataBlocks[i] = new byte[paletteStream.readShort() + 4];
                paletteStream.readFully(RaceCanvas.dataBlocks[i]);
            }

            paletteStream.close();
        } catch (Exception e) {
        }

        // MIDI players are only realized. The AMR click sound is also prefetched.
        RaceCanvas.soundTestMusic = this.loadSound("soundtest.mid", (byte) 0);
        RaceCanvas.recordMusic = this.loadSound("record.mid", (byte) 0);
        RaceCanvas.menuMusic = this.loadSound("menu.mid", (byte) 0);
        RaceCanvas.clickSound = this.loadSound("Navegacion.amr", (byte) 1);
        // loadSound returns null where the phone cannot play AMR; the game then runs silent.
        if (RaceCanvas.clickSound != null) {
            VolumeControl volume = (VolumeControl) RaceCanvas.clickSound.getControl("VolumeControl");
            volume.setLevel(this.sound * 10 + 50);
        }
        // Left empty here: loadAmrSound fills the nine slots later and must run after this
        // allocation.
        RaceCanvas.effectPlayers = new Player[9];
        RaceCanvas.titleImages = motorGrafico.loadImages("/c3d/Resources/topgam.bin", (short) 2, (short) 0, titlePalettes, TRANSPARENT);
        // Each font file is loaded twice, differing only in the byte argument, to get the normal
        // and highlighted sets.
        RaceCanvas.fontImagesNormal = motorGrafico.loadFontImages("/c3d/Resources/typo.bin", (short) 19, (short) 8, gridSizes, (byte) 2, true);
        RaceCanvas.fontImagesHighlight = motorGrafico.loadFontImages("/c3d/Resources/typo.bin", (short) 19, (short) 8, gridSizes, (byte) 3, true);
        RaceCanvas.fontImagesSmall = motorGrafico.loadFontImages("/c3d/Resources/typo_small.bin", (short) 19, (short) 8, LINE_SPACING, (byte) 4, true);
        RaceCanvas.fontImagesSmallHighlight = motorGrafico.loadFontImages("/c3d/Resources/typo_small.bin", (short) 19, (short) 8, LINE_SPACING, (byte) 14, true);
        // Slots 0-7 come from menuPalettes, 8-9 (the highlighted bar) from highlightPalette, 10 from
        // leftPressedPalette and 11 from rightPressedPalette, 12 images in all. The null check makes
        // this load happen only once.
        if (RaceCanvas.buttonImages == null) {
            RaceCanvas.buttonImages = new Image[12];
            Image[] images = motorGrafico.loadImages("/c3d/Resources/menu.bin", (short) 8, (short) 0, menuPalettes, menuTransparency);

            int i;
            for (i = 0; i < images.length; ++i) {
                RaceCanvas.buttonImages[i] = images[i];
            }

            images = motorGrafico.loadImages("/c3d/Resources/menu.bin", (short) 2, (short) 0, highlightPalette, menuTransparency);

            for (i = 0; i < images.length; ++i) {
                RaceCanvas.buttonImages[i + 8] = images[i];
            }

            images = motorGrafico.loadImages("/c3d/Resources/menu.bin", (short) 1, (short) 4, leftPressedPalette, menuTransparency);
            RaceCanvas.buttonImages[10] = images[0];
            images = motorGrafico.loadImages("/c3d/Resources/menu.bin", (short) 1, (short) 4, rightPressedPalette, menuTransparency);
            RaceCanvas.buttonImages[11] = images[0];
            System.gc();
        }

    }

    /**
     * Fills effectPlayers in the order of amrSoundFiles. A slot stays null where loadSound fails.
     */
    public void loadAmrSound() {
        for (int i = 0; i < 9; ++i) {
            RaceCanvas.effectPlayers[i] = this.loadSound(amrSoundFiles[i], (byte) 1);
        }

    }

    /**
     * Applies the same sound * 10 + 50 level as loadSound. All the updates share one try, so the
     * first failure ends the rest.
     */
    public void setVolume() {
        try {
            VolumeControl volume = (VolumeControl) RaceCanvas.clickSound.getControl("VolumeControl");
            volume.setLevel(this.sound * 10 + 50);

            for (int i = 0; i < 9; ++i) {
                volume = (VolumeControl) RaceCanvas.effectPlayers[i].getControl("VolumeControl");
                volume.setLevel(this.sound * 10 + 50);
            }
        } catch (Exception e) {
        }

    }

    // type 0 loads a MIDI player, any other value an AMR player that is prefetched
    public Player loadSound(String fileName, byte type) {
        String contentType = "audio/";
        if (type == 0) {
            contentType = contentType + "midi";
        } else {
            contentType = contentType + "amr";
        }

        try {
            // Every sound is read from the /c3d/Resources/ folder inside the application.
            fileName = "/c3d/Resources/" + fileName;
            InputStream stream = this.getClass().getResourceAsStream(fileName);
            Player player = Manager.createPlayer(stream, contentType);
            player.realize();
            if (type != 0) {
                player.prefetch();
            }

            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            volume.setLevel(this.sound * 10 + 50);
            return player;
        } catch (Exception e) {
            // Any failure, such as a missing resource or an unsupported content type, returns null
            // instead of throwing.
            return null;
        }
    }
}
