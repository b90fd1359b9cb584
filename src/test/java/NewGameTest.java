/*
 * Drives the game from the start through the level menu into the first level and checks what a new
 * game resets. The level menu lists one entry per reached level plus Back. Choosing Back leaves
 * the state at 1, while choosing a level enters state 9, which is stepped until it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameListsTheReachedLevelsAndStartsTheChosenOne() throws Exception {
        Harness.start();
        Harness.press(Harness.FIRE);
        MenuWidget levels = Config.menu[1];
        assertEquals(2, Config.menuMask);
        assertEquals("Level 1|Back", Harness.items(levels));
        // the last entry starts no game
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(1, Config.state);
        levels.selected = 0;
        Harness.press(Harness.FIRE);
        assertEquals(9, Config.state);
        int progress = 0;
        // State 9 lasts only while the test steps the game, so the peak loading progress is
        // recorded on each step until the state changes.
        while (Config.state == 9) {
            Harness.step();
            progress = Math.max(progress, Config.loadProgress);
        }
        assertEquals(124, progress);
        assertEquals(2, Config.state);
        assertEquals(0, Config.levelIndex);
        assertEquals(10, Actor.ammoCount);
        assertEquals(0, Actor.gemCount);
        assertEquals(0, Actor.killCount);
        assertTrue(Config.hero != null && Config.monsterCount >= 2 && Config.itemCount > 0);
    }
}
