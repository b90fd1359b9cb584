/*
 * Exercises the pause menu and the end of a game, including high score entry into the shared
 * table. The MIDlet starts once for the class. Before each test, a new game starts from the menu
 * or the current level restarts, whichever the state allows, so the tests need no fixed order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PauseAndHighScoreTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Before
    public void play() {
        if (Config.state == 1) Harness.newGame(0);
        else Harness.restart();
        Harness.step(10);
    }

    @Test
    public void pauseMenuContinuesRestartsAndEndsTheGame() {
        Harness.hold(Harness.RIGHT, 30);
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(3, Config.state);
        assertEquals("End game|Restart|Continue", Harness.items(Config.menu[0]));
        // The pause menu opens with Restart selected, so DOWN moves to Continue.
        assertEquals(1, Config.menu[0].selected);
        Harness.press(Harness.SOFT_RIGHT);
        assertEquals(2, Config.state);
        Harness.press(Harness.SOFT_LEFT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(2, Config.state);
        // Restart: the level again, 10 ammo, counters cleared
        assertEquals(12, Actor.ammoCount);
        Harness.press(Harness.SOFT_LEFT);
        Harness.press(Harness.FIRE);
        Harness.stepUntilState(2, 2000);
        assertEquals(10, Actor.ammoCount);
        assertEquals(32, Config.hero.posX);
        // End game: coins + 3 x kills + 2 x (ammo - 10) = 1 + 3 + 2 is no high score
        Actor.gemCount = 1;
        Actor.killCount = 1;
        Actor.ammoCount = 11;
        Harness.press(Harness.SOFT_LEFT);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        // A score of 6 is below the lowest entry of 32, so the table stays unchanged.
        Harness.stepUntilState(1, 3000);
        assertEquals("Ann - 80|Bob - 68|Cid - 55|Dee - 32", Harness.items(Config.menu[4]));
    }

    @Test
    public void aHighScoreAsksForTheNameAndEntersTheTable() {
        Actor.gemCount = 40;
        Actor.killCount = 5;
        Actor.ammoCount = 9;
        Harness.press(Harness.SOFT_LEFT);
        Config.menu[0].selected = 0;
        Harness.press(Harness.FIRE);
        assertEquals(5, Config.state);
        // 53 matches the table entry below: 40 + 3 x 5 + 2 x (9 - 10).
        assertEquals(53, Config.menuMask);
        MenuWidget name = Config.menu[1];
        // the right soft key on an empty name does nothing
        Harness.press(Harness.SOFT_RIGHT);
        assertEquals("", name.items[0]);
        // multi-tap: 6 6 6 within a second gives o; # upper-cases it; a pause starts a new letter
        Harness.press('6');
        Harness.press('6');
        Harness.press('6');
        Harness.press('#');
        Harness.step(60);
        Harness.press('4');
        assertEquals("OG", name.items[0]);
        // The right soft key removes the last letter, turning OG into O; the 2 that follows gives
        // A, still in upper case.
        Harness.press(Harness.SOFT_RIGHT);
        Harness.press('2');
        assertEquals("OA", name.items[0]);
        Harness.press(Harness.SOFT_LEFT);
        Harness.stepUntilState(1, 3000);
        // 53 outranks 32, so Dee drops off and OA takes fourth place.
        assertEquals("Ann - 80|Bob - 68|Cid - 55|OA - 53", Harness.items(Config.menu[4]));
    }
}
