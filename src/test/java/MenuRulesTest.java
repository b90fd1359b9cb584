/*
 * Checks rules that need no play: the order of the high-score table, a titled menu showing all its
 * rows, multi-tap name entry with its one-second repeat and fifteen-character limit, settings
 * written and read back with defaults for a broken record, and when a saved game counts as
 * present.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules behind high scores, name entry, settings and saved games. */
public class MenuRulesTest {
    /**
     * loadSettings takes these texts; the tests expect the entries from index 2 on as the default
     * high-score names.
     */
    static final String[] TEXTS = {"", "", "A", "B", "C", "D"};

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void highScoresStaySortedAndATieDoesNotBeatAnEntry() {
        // From the defaults A 80, B 68, C 55, D 32: E 68 ties B and goes below it, pushing out D.
        // F 90 goes first and pushes out C, and G 10 is too low to enter.
        Config.loadSettings(TEXTS);
        Config.addHighScore("E", 68);
        Config.addHighScore("F", 90);
        Config.addHighScore("G", 10);
        assertArrayEquals(new String[]{"F", "A", "B", "E"}, Config.highScoreNames);
        assertArrayEquals(new int[]{90, 80, 68, 68}, Config.highScores);
    }

    @Test
    public void aTitledMenuWithRoundedRowsShowsEveryRow() {
        MenuWidget menu = new MenuWidget(0, 3, "Title", 512, Config.menu[2].font, 0, 0xffffff, 0x3949ab, 0x9fa8da);
        menu.addItem("One");
        menu.addItem("Two");
        menu.addItem("Three");
        menu.measure();
        menu.draw(Harness.graphics);
        assertEquals(3, menu.visibleRows);
    }

    @Test
    public void multiTapCyclesWithinASecondAndKeepsFifteenCharacters() {
        MenuWidget entry = Config.menu[5];
        entry.tapLabels = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        // Six taps of 7 at the same tick cycle p, q, r, s, 7 and back to p, each replacing the
        // last character rather than adding one.
        String text = "";
        // p q r s 7, then p again
        for (int i = 0; i < 6; i++) text = entry.typeKey(text, '7');
        assertEquals("p", text);
        // Once a second has passed, a 7 starts a new character.
        AudioCanvas.lastTick += 1000;
        text = entry.typeKey(text, '7');
        assertEquals("pp", text);
        // Within the second, # switches case and the p just typed becomes P.
        text = entry.typeKey(text, '#');
        assertEquals("pP", text);
        // This 8 gives an upper-case T while the case switch holds.
        text = entry.typeKey(text, '8');
        // a second later # only switches back to lower case
        AudioCanvas.lastTick += 1000;
        // The * key leaves the text unchanged.
        text = entry.typeKey(text, '#');
        assertEquals("pPT", text);
        text = entry.typeKey(text, '*');
        assertEquals("pPT", text);
        // Each 2 a second apart adds an a until the text has 15 characters. At the limit, an
        // immediate 2 still cycles the last character, from a to b.
        for (int i = 0; i < 20; i++) {
            AudioCanvas.lastTick += 1000;
            text = entry.typeKey(text, '2');
        }
        assertEquals("pPTaaaaaaaaaaaa", text);
        text = entry.typeKey(text, '2');
        assertEquals("pPTaaaaaaaaaaab", text);
    }

    @Test
    public void settingsAreWrittenAndReadBackAndBrokenOnesGiveTheDefaults() throws Exception {
        // bestLevel is cleared between the two loads, so the 7 seen afterwards can only come from
        // the record.
        Config.bestLevel = 7;
        Config.musicOn = true;
        Config.vibrationOn = false;
        Config.soundOn = false;
        Config.addHighScore("H", 99);
        Config.saveSettings();
        Config.loadSettings(TEXTS);
        Config.bestLevel = 0;
        Config.loadSettings(TEXTS);
        assertEquals(7, Config.bestLevel);
        assertTrue(Config.musicOn);
        assertFalse(Config.vibrationOn || Config.soundOn);
        assertEquals("H", Config.highScoreNames[0]);
        assertEquals(99, Config.highScores[0]);

        // A record holding nothing but the short 5 gives the defaults: no best level, music off,
        // vibration and sound on, and the default table.
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        new DataOutputStream(broken).writeShort(5);
        Game.writeRecord("fxcbcfg", broken);
        Config.loadSettings(TEXTS);
        assertEquals(0, Config.bestLevel);
        assertFalse(Config.musicOn);
        assertTrue(Config.vibrationOn && Config.soundOn);
        assertArrayEquals(new String[]{"A", "B", "C", "D"}, Config.highScoreNames);
        assertArrayEquals(new int[]{80, 68, 55, 32}, Config.highScores);
    }

    @Test
    public void aSaveIsUsableWhileItsLifeByteIsAboveZero() throws Exception {
        // Before any write here, the saved game must count as absent.
        Config.checkSaveGame();
        assertFalse(Config.saveExists);
        for (int life = 2; life >= 0; life--) {
            ByteArrayOutputStream save = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(save);
            // The life byte follows the leading short. Values 2 and 1 make a usable save; 0 does
            // not.
            out.writeShort(4);
            out.writeByte(life);
            Game.writeRecord("fxcbsv", save);
            Config.checkSaveGame();
            assertEquals(life > 0, Config.saveExists);
        }
    }
}
