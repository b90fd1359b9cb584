/*
 * Checks that the best level, the music and sound options and the high score table survive
 * destroying the MIDlet and starting a new one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void settingsOutliveTheMidlet() throws Exception {
        Harness.start();
        // the host destroys the MIDlet; the next start reads the settings back
        Config.bestLevel = 1;
        Config.musicOn = true;
        Config.soundOn = false;
        Config.addHighScore("Zed", 70);
        Game.instance.destroyApp(true);
        Config.bestLevel = 0;
        Config.musicOn = false;
        Config.soundOn = true;
        // Clearing these in memory shows that the values checked below come from what destroyApp
        // stored.
        Config.highScores[1] = 0;
        new Game().startApp();
        Game.config.stopThread();
        Harness.stepUntilState(1, 3000);
        assertEquals(1, Config.bestLevel);
        assertEquals("Level 1|Level 2|Back", Harness.items(Config.menu[1]));
        assertTrue(Config.menu[2].checked[1]);
        assertFalse(Config.menu[2].checked[0]);
        // Zed at 70 sits between 80 and 68 and pushes the lowest entry, 32, out.
        assertEquals("Ann - 80|Zed - 70|Bob - 68|Cid - 55", Harness.items(Config.menu[4]));
    }
}
