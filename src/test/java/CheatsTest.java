import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CheatsTest {

    @Test
    public void cheatsUnlockOnTheMainMenuAndWorkInPlay() throws Exception {
        Harness.start();
        // cheats: 1 3 0 1 3 0 shows the overlay, the next key closes it
        int[] code = {'1', '3', '0', '1', '3', '0'};
        for (int key : code) Harness.press(key);
        // 0x41 is the main menu's bit 1 plus the overlay's 0x40.
        assertEquals(0x41, Config.menuMask);
        Harness.press(Harness.RIGHT);
        assertEquals(1, Config.menuMask);
        // The key that closes the overlay does not move the selection, although RIGHT alone would
        // select Options.
        assertEquals("New game", Config.menu[0].items[Config.menu[0].selected]);

        // in play # makes the hero unhurt, * finishes the level
        Harness.newGame(0);
        Harness.press('#');
        Harness.hold(Harness.RIGHT, 200);
        // Holding right for 200 frames otherwise walks the hero into an enemy and to state 3.
        assertNotEquals(3, Config.hero.state);
        Harness.press('#');
        Harness.press('*');
        // Cheats are off again, and * alone reaches the results state 7.
        assertEquals(7, Config.state);
    }
}
