import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher, then steps the game by hand: the
 * animation thread is stopped, and each step moves AudioCanvas.lastTick and paints once.
 */
class Harness {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    static Graphics graphics;

    static void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "Game"});
        long end = System.currentTimeMillis() + 30000;
        while (Game.config == null || Config.state != 1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no main menu, state " + Config.state);
            Thread.sleep(20);
        }
        Game.config.stopThread();
        Thread.sleep(100);
        graphics = Image.createImage(132, 176).getGraphics();
    }

    /** One frame, 20 ms after the last. */
    static void step() {
        AudioCanvas.lastTick += 20;
        Game.config.paint(graphics);
    }

    static void step(int frames) {
        while (--frames >= 0) step();
    }

    /** Steps until the game reaches the state, at most the given number of frames. */
    static void stepUntilState(int state, int frames) {
        while (Config.state != state && --frames >= 0) step();
        if (Config.state != state) throw new AssertionError("state " + Config.state + ", not " + state);
    }

    static void press(int key) {
        Game.config.keyPressed(key);
        step();
        Game.config.keyReleased(key);
        step();
    }

    static void hold(int key, int frames) {
        Game.config.keyPressed(key);
        step(frames);
        Game.config.keyReleased(key);
    }

    static void select() {
        Game.config.commandAction(new Command("", Command.OK, 1), Game.config);
    }

    /** From the main menu: New game, then the level at index. */
    static void newGame(int index) {
        while (Config.menu[0].selected != (Config.loaded ? 1 : 0)) press(RIGHT);
        press(FIRE);
        while (Config.menu[1].selected != index) press(DOWN);
        press(FIRE);
        stepUntilState(2, 2000);
    }
}
