/*
 * Starts the MIDlet with no saved game and walks the main menu: six entries that wrap both ways.
 * Then Help, High scores and About each open with FIRE, set their own menuMask bit and close back
 * to mask 1. Finally the high-score menu must hold the four default entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void startShowsTheMainMenuAndItsScreensOpenAndClose() {
        MenuWidget main = Config.menu[0];
        assertEquals(1, Config.menuMask);
        assertEquals(5, main.type);
        // no saved game: Continue is absent
        assertEquals("New game", main.items[main.selected]);
        String[] seen = new String[6];
        for (int i = 0; i < 6; i++) {
            seen[i] = main.items[main.selected];
            // Six presses of RIGHT go once around and land on New game again.
            Harness.press(Harness.RIGHT);
        }
        assertEquals("New game|Options|Help|High scores|About|Exit", String.join("|", seen));
        assertEquals("New game", main.items[main.selected]);
        Harness.press(Harness.LEFT);
        assertEquals("Exit", main.items[main.selected]);

        // Help, High scores and About open with select and close with a command key
        int[] bits = {8, 16, 32};
        for (int i = 0; i < 3; i++) {
            while (!main.items[main.selected].equals(new String[]{"Help", "High scores", "About"}[i])) {
                Harness.press(Harness.RIGHT);
            }
            Harness.press(Harness.FIRE);
            assertEquals(bits[i], Config.menuMask);
            // High scores closes with FIRE; Help and About close with the right soft key.
            Harness.press(i == 1 ? Harness.FIRE : Harness.SOFT_RIGHT);
            assertEquals(1, Config.menuMask);
        }
        MenuWidget scores = Config.menu[4];
        assertEquals(4, scores.itemCount);
        assertEquals("Ann - 80|Bob - 68|Cid - 55|Dee - 32", String.join("|", scores.items));
    }
}
