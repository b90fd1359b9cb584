/*
 * Plays level 1 past a coin and a checkpoint, ends the game, then picks Continue from the main
 * menu three times. Each continue must bring back the checkpoint position, the coin count and the
 * remaining items, and lower the lives by one, both in Config and in the saved record. Once they
 * reach zero, the first entry is New game again.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueLoadsTheSavedLevelAndActorsUntilTheLivesRunOut() throws Exception {
        Harness.start();
        assertEquals("New game", Config.menu[0].items[0]);
        Harness.newGame(0);
        // the coin at x 300 taken, the checkpoint at x 330 saves
        Harness.teleport(280, 110);
        assertEquals(1, Actor.gemCount);
        int items = Config.itemCount;
        Harness.teleport(320, 110);
        Harness.endGame();
        for (int life = 2; life >= 0; life--) {
            assertEquals("Continue", Config.menu[0].items[0]);
            Config.menu[0].selected = 0;
            Harness.press(Harness.FIRE);
            // Selecting Continue leads to state 4 first; play, state 2, follows only after
            // stepping.
            assertEquals(4, Config.state);
            Harness.stepUntilState(2, 2000);
            assertEquals(320, Config.hero.posX);
            assertEquals(1, Actor.gemCount);
            assertEquals(items, Config.itemCount);
            assertEquals(life, Config.lives);
            // The saved record starts with a short, skipped here, and then holds the life byte.
            DataInputStream save = Game.readRecord("fxcbsv");
            save.readShort();
            assertEquals(life, save.readByte());
            Harness.endGame();
        }
        assertEquals("New game", Config.menu[0].items[0]);
    }
}
