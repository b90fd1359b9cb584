/*
 * Checks that the three option toggles gate music tracks, sound effects and vibration in menus and
 * during play. Helpers walk the menus with simulated key presses, and a proxy around the emulator
 * device counts vibrate calls in a static counter. The test runs as one sequence: everything on,
 * then music off, then all off, with the same kinds of events checked each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsTest {
    /**
     * Counts vibrate calls for as long as the class is loaded and is never reset, so the final
     * check still expects only the one vibration from the first death.
     */
    static int vibrations;

    static void toMainMenuItem(String item) {
        while (!Config.menu[0].items[Config.menu[0].selected].equals(item)) Harness.press(Harness.RIGHT);
    }

    /** Options: toggles the entries given, then back. */
    static void toggle(int... entries) {
        toMainMenuItem("Options");
        Harness.press(Harness.FIRE);
        // As the checks below show, entry 0 is sound, 1 is music and 2 is vibration; with no
        // entries the options screen is only opened and closed.
        for (int entry : entries) {
            while (Config.menu[2].selected != entry) Harness.press(Harness.DOWN);
            Harness.press(Harness.FIRE);
        }
        Harness.press(Harness.SOFT_RIGHT);
    }

    static void die() {
        // The test treats this position as fatal: after it, the death track and one vibration are
        // expected.
        Harness.teleport(560, 100);
        Harness.stepUntilHero(3, 200);
    }

    @Test
    public void optionsGateMusicSoundAndVibration() throws Exception {
        Harness.start();
        Harness.loadMusic();
        // the emulator's device does not vibrate; this one counts the calls
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) vibrations++;
                        // Every call, vibrate included, is passed on to the original device, so
                        // behaviour is unchanged apart from the count.
                        return method.invoke(device, args);
                    }
                }));
        // defaults: Sound and Vibration on, Music off
        assertTrue(Config.soundOn && !Config.musicOn && Config.vibrationOn);
        assertNull(AudioCanvas.player);
        toggle(1);
        assertTrue(Config.menu[2].checked[1]);
        assertTrue(Config.musicOn);
        assertEquals(0, AudioCanvas.currentTrack);
        // closing the options again does not start the menu track over the playing one
        Player menuTrack = AudioCanvas.player;
        toggle();
        // The earlier player is closed before a new one starts, so only one track plays after the
        // screen closes.
        assertEquals(Player.CLOSED, menuTrack.getState());
        assertEquals(Player.STARTED, AudioCanvas.player.getState());

        // music: the jingle at level start; sound: the shot; vibration: the death
        Harness.newGame(0);
        assertEquals(6, AudioCanvas.currentTrack);
        Harness.step(10);
        Harness.press(Harness.FIRE);
        Harness.step(10);
        assertEquals(1, AudioCanvas.currentTrack);
        die();
        assertEquals(2, AudioCanvas.currentTrack);
        assertEquals(1, vibrations);
        Harness.restart();
        Harness.teleport(960, 110);
        assertEquals(7, AudioCanvas.currentTrack);
        Harness.press('5');
        Harness.stepUntilState(2, 2000);
        Harness.endGame();
        assertEquals(0, AudioCanvas.currentTrack);

        // music off silences the menu track while sound stays on
        toggle(1);
        assertTrue(Config.soundOn);
        assertNull(AudioCanvas.player);
        // all off: nothing plays and nothing vibrates
        toggle(0, 2);
        assertFalse(Config.soundOn || Config.musicOn || Config.vibrationOn);
        // A value of -1 means nothing plays, in contrast to track 0 in the menu earlier.
        assertEquals(-1, AudioCanvas.currentTrack);
        Harness.newGame(0);
        assertEquals(-1, AudioCanvas.currentTrack);
        Harness.step(10);
        Harness.press(Harness.FIRE);
        Harness.step(10);
        // The shot still uses one of the 10 starting rounds even though no sound plays.
        assertEquals(9, Actor.ammoCount);
        die();
        assertEquals(-1, AudioCanvas.currentTrack);
        assertEquals(1, vibrations);
    }
}
