import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsAndCheatsTest {

    @Test
    public void settingsOutliveTheMidletAndCheatsUnlockOnTheMainMenu() throws Exception {
        Harness.start();
        // cheats: 1 3 0 1 3 0 shows the overlay, the next key closes it
        int[] code = {'1', '3', '0', '1', '3', '0'};
        for (int key : code) Harness.press(key);
        assertEquals(0x41, Config.menuMask);
        Harness.press(Harness.RIGHT);
        assertEquals(1, Config.menuMask);
        assertEquals("New game", Config.menu[0].items[Config.menu[0].selected]);

        // in play # makes the hero unhurt, * finishes the level
        Harness.newGame(0);
        Harness.press('#');
        Harness.hold(Harness.RIGHT, 200);
        assertNotEquals(3, Config.hero.state);
        Harness.press('#');
        Harness.press('*');
        assertEquals(7, Config.state);
        Harness.press('5');
        Harness.stepUntilState(2, 2000);
        assertEquals(1, Config.bestLevel);

        // the host destroys the MIDlet; the next start reads the settings back
        Config.autoStart = true;
        Config.mainOption = false;
        Config.addHighScore("Zed", 70);
        Game.instance.destroyApp(true);
        Config.bestLevel = 0;
        Config.autoStart = false;
        Config.mainOption = true;
        Config.highScores[1] = 0;
        new Game().startApp();
        Game.config.stopThread();
        Harness.stepUntilState(1, 3000);
        assertEquals(1, Config.bestLevel);
        assertEquals("Level 1|Level 2|Back", Harness.items(Config.menu[1]));
        assertTrue(Config.menu[2].checked[1]);
        assertFalse(Config.menu[2].checked[0]);
        assertEquals("Ann - 80|Zed - 70|Bob - 68|Cid - 55", Harness.items(Config.menu[4]));
    }
}
