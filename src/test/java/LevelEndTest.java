/*
 * Starts level 1 and finishes each of the twelve levels by teleporting the hero to x 960, checking
 * the results menu of state 7 and pressing 5 to go on. After the twelfth, state 8 shows the final
 * texts, and a further 5 returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest {

    @Test
    public void eachLevelEndsWithResultsAndTheTwelfthWithTheFinalTexts() throws Exception {
        Harness.start();
        Harness.newGame(0);
        Harness.step(50);
        for (int level = 0; level < 12; level++) {
            assertEquals(level, Config.levelIndex);
            Harness.teleport(960, 110);
            assertEquals(7, Config.state);
            String results = Harness.items(Config.menu[0]);
            assertEquals(true, results.startsWith("Level complete|Well done|Kills 0/2|Time 0:0:"));
            Harness.press('5');
            // No play state follows the last level, so bestLevel is checked only for the first
            // eleven.
            if (level < 11) {
                Harness.stepUntilState(2, 2000);
                assertEquals(level + 1, Config.bestLevel);
            }
        }
        assertEquals(8, Config.state);
        assertEquals("Congratulations|You finished|all twelve|levels!", Harness.items(Config.menu[0]));
        Harness.press('5');
        Harness.stepUntilState(1, 2000);
        // the level list now holds every level reached, then its last entry
        assertEquals(13, Config.menu[1].itemCount);
    }
}
