import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher, then steps the game by hand: the
 * animation thread is stopped, and each step moves AudioCanvas.lastTick and paints once.
 */
class Harness {
    /**
     * Soft keys, arrows and fire use negative codes. Digits, * and # are passed as their
     * characters.
     */
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    static Graphics graphics;

    static void start() throws Exception {
        // With the system class loader, the MIDlet's static Config and Game are the ones the tests
        // read. A separate loader would hold other copies.
        Headless.main(new String[]{"--usesystemclassloader", "Game"});
        // Waits up to 30 s for the main menu, state 1.
        long end = System.currentTimeMillis() + 30000;
        while (Game.config == null || Config.state != 1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no main menu, state " + Config.state);
            Thread.sleep(20);
        }
        // Only step advances the game from now on, so frame counts in the tests do not depend on
        // real time.
        Game.config.stopThread();
        Thread.sleep(100);
        // An off-screen 132 by 176 image receives each paint.
        graphics = Image.createImage(132, 176).getGraphics();
    }

    /**
     * Gives the game the MIDI data that the emulator window finds through String's class, which
     * under the system class loader finds nothing.
     */
    static void loadMusic() throws Exception {
        for (int i = 0; i < AudioCanvas.musicFiles.length; i++) {
            AudioCanvas.musicData[i] = new byte[AudioCanvas.musicSizes[i]];
            new DataInputStream(Harness.class.getResourceAsStream(AudioCanvas.musicFiles[i])).readFully(AudioCanvas.musicData[i]);
        }
    }

    static String items(MenuWidget menu) {
        return String.join("|", Arrays.copyOf(menu.items, menu.itemCount));
    }

    /** One frame, 20 ms after the last. */
    static void step() {
        // Game time is lastTick, so 50 steps are always one second of game time.
        AudioCanvas.lastTick += 20;
        Game.config.paint(graphics);
    }

    /**
     * Runs exactly frames steps. Zero or a negative count runs none.
     */
    static void step(int frames) {
        while (--frames >= 0) step();
    }

    /** Steps until the game reaches the state, at most the given number of frames. */
    static void stepUntilState(int state, int frames) {
        while (Config.state != state && --frames >= 0) step();
        // The state is checked before each step, so nothing is stepped if the game is already
        // there.
        if (Config.state != state) throw new AssertionError("state " + Config.state + ", not " + state);
    }

    static void press(int key) {
        Game.config.keyPressed(key);
        // The key stays down for one whole frame before its release.
        step();
        Game.config.keyReleased(key);
        step();
    }

    /** Holds the key; in play, then waits while the hero walks to a stop, which ignores keys. */
    static void hold(int key, int frames) {
        Game.config.keyPressed(key);
        step(frames);
        Game.config.keyReleased(key);
        // Waits at most 50 frames, and only while in play with the hero in state 8.
        for (int i = 0; i < 50 && Config.state == 2 && Config.hero.state == 8; i++) step();
    }

    /** Puts the hero at x, y with the camera on it, as after a walk there. */
    static void teleport(int x, int y) {
        Actor hero = Config.hero;
        // The sprite and posX are set together so drawing and collisions agree.
        hero.sprite.setPosition(hero.posX = x, hero.posY = y);
        hero.dy = 0;
        // The view is 132 by 160 pixels, so camRight and camBottom are the camera plus those
        // sizes.
        Config.camX = Config.cameraX();
        Config.camY = Config.cameraY(y);
        Config.camRight = Config.camX + 132;
        Config.camBottom = Config.camY + 160;
        // Ten frames let pickups, checkpoints and the level end trigger at the new place.
        step(10);
    }

    /** Steps until the hero's state is the given one, at most the given number of frames. */
    static void stepUntilHero(int state, int frames) {
        while (Config.hero.state != state && --frames >= 0) step();
        if (Config.hero.state != state) throw new AssertionError("hero state " + Config.hero.state + ", not " + state);
    }

    /** In play: the pause menu's Restart reloads the level with the counters cleared. */
    static void restart() {
        // a dead hero takes no keys: wait for the resume or the game over menu
        for (int i = 0; i < 3000 && Config.state != 6 && (Config.state != 2 || Config.hero.state == 3); i++) step();
        // Only in play does soft-left open the pause menu. In state 6 the menu is already shown.
        if (Config.state == 2) press(SOFT_LEFT);
        // Index 1 of the pause or game over menu is Restart.
        Config.menu[0].selected = 1;
        press(FIRE);
        stepUntilState(2, 2000);
    }

    /** In play: the pause menu's End game, with no high score, back to the main menu. */
    static void endGame() {
        press(SOFT_LEFT);
        Config.menu[0].selected = 0;
        press(FIRE);
        stepUntilState(1, 3000);
    }

    /** From the main menu: New game, then the level at index. */
    static void newGame(int index) {
        while (Config.menu[0].selected != (Config.saveExists ? 1 : 0)) press(RIGHT);
        // New game sits at index 1 behind Continue when a save exists, so the loop above stops
        // there.
        press(FIRE);
        while (Config.menu[1].selected != index) press(DOWN);
        press(FIRE);
        stepUntilState(2, 2000);
    }
}
