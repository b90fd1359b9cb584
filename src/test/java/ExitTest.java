/*
 * Selects Exit from the main menu and checks that the MIDlet is gone with exit code 9, and that
 * the settings record holds a zero short, three flags, then a name and a score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidletAndLeavesTheSettingsRecord() throws Exception {
        Harness.start();
        while (!Config.menu[0].items[Config.menu[0].selected].equals("Exit")) Harness.press(Harness.LEFT);
        Harness.press(Harness.FIRE);
        assertNull(Game.instance);
        assertEquals(9, Config.exitCode);
        DataInputStream settings = Game.readRecord("fxcbcfg");
        assertEquals(0, settings.readShort());
        settings.readBoolean();
        settings.readBoolean();
        settings.readBoolean();
        assertEquals("Dee", settings.readUTF());
        assertEquals(32, settings.readInt());
    }
}
