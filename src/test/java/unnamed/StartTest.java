package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughIntroSoundPromptAndLoadingToTheMenu() {
        GameDriver.startToMenu(true);
        assertEquals(1, GameDriver.screen());
    }
}
