package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Intro, sound prompt and loading up to the menu; the images and meshes they load. */
public class StartTest {
    @BeforeClass
    public static void start() {
        GameDriver.startToMenu(true);
    }

    @Test
    public void startupLoadsEveryKindOfImageAndTheLoadingStepsReadTheMeshFiles() {
        assertEquals(1, GameDriver.screen());
        assertTrue("the menu tune plays", RaceCanvas.currentPlayer.getContentType() == "audio/midi");
        assertEquals(Player.STARTED, RaceCanvas.currentPlayer.getState());
        // Packs: the menu pieces in their plain, highlighted and pressed palettes.
        for (int i = 0; i < 12; ++i) {
            assertNotNull("button " + i, RaceCanvas.buttonImages[i]);
        }
        assertEquals(RaceCanvas.buttonImages[0].getHeight(), RaceCanvas.buttonImages[8].getHeight());
        assertNotEquals(pixel(RaceCanvas.buttonImages[0], 4, 7), pixel(RaceCanvas.buttonImages[8], 4, 7));
        // Font sheets cut into 19 x 8 glyphs of their cell size.
        assertEquals(152, RaceCanvas.fontImagesNormal.length);
        assertEquals(16, RaceCanvas.fontImagesNormal[33].getHeight());
        assertEquals(12, RaceCanvas.fontImagesSmall[33].getHeight());
        assertEquals(7, RaceCanvas.fontImagesSmallHighlight[33].getWidth());
        // A full screen, and the digits of the loading step.
        Image screen = (Image) GameDriver.get("screenImage");
        assertEquals(176, screen.getWidth());
        assertEquals(220, screen.getHeight());
        assertEquals(38, RaceCanvas.digitImages.length);
        assertNotNull(RaceCanvas.digitImages[37]);
        // The renderer's loading steps.
        assertEquals(22, RaceCanvas.renderer.textureNames.length);
        assertNotNull(RaceCanvas.renderer.textureNames[21]);
        assertEquals(42 + 85, RaceCanvas.renderer.meshes.length);
        assertEquals(22, RaceCanvas.pieceTexCount);
    }

    @Test
    public void drawImageTurnsBySpriteTransformAndTileImageFillsOnlyItsArea() {
        Image arrow = Image.createImage(4, 2);
        Graphics a = arrow.getGraphics();
        a.setColor(0xFFFFFF);
        a.fillRect(0, 0, 4, 2);
        a.setColor(0xFF0000);
        a.fillRect(0, 0, 1, 1);
        Image target = Image.createImage(20, 20);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        ImageUtil.drawImage(g, arrow, 0, 0, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_ROT90);
        // A quarter turn clockwise makes the 4 x 2 image 2 x 4 with its corner at the top right.
        assertEquals(0xFF0000, pixel(target, 1, 0) & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixel(target, 0, 3) & 0xFFFFFF);
        assertEquals(0, pixel(target, 2, 0) & 0xFFFFFF);
        ImageUtil.tileImage(g, arrow, 5, 10, 10, 3);
        assertEquals(0xFF0000, pixel(target, 9, 10) & 0xFFFFFF);
        assertEquals(0xFF0000, pixel(target, 13, 12) & 0xFFFFFF);
        assertEquals(0, pixel(target, 15, 10) & 0xFFFFFF);
        assertEquals(0, pixel(target, 5, 13) & 0xFFFFFF);
    }

    /**
     * On a phone that cannot play AMR (MicroEmulator's own media Manager, ahead of the stand-in)
     * the game starts and races silent; the run is in a JVM of its own, in {@link #main}.
     */
    @Test
    public void withoutAmrTheGameStartsAndRaces() throws Exception {
        String emulator = new File(Headless.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Dfile.encoding=ISO-8859-1",
                "-cp", emulator + File.pathSeparator + System.getProperty("java.class.path"), StartTest.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/no-amr.log")).start();
        assertTrue("ended within a minute", run.waitFor(60, TimeUnit.SECONDS));
        assertEquals("see target/no-amr.log", 0, run.exitValue());
    }

    public static void main(String[] args) {
        try {
            GameDriver.startToMenu(true);
            assertEquals(null, RaceCanvas.clickSound);
            GameDriver.toRace(0);
            GameDriver.launch();
            int timer = RaceCanvas.stateTimer;
            GameDriver.waitFor("the race to go on", 5000, () -> RaceCanvas.stateTimer > timer + 20);
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
