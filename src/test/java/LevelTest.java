import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing level 1 as a player does; each test starts from a restarted level. */
public class LevelTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
        Harness.newGame(0);
    }

    @Before
    public void restartLevel() {
        // The previous test's changes are undone, and ten frames let the level settle.
        Harness.restart();
        Harness.step(10);
    }

    @Test
    public void heroWalksJumpsIsStoppedByWallsAndDiesOffTheMap() {
        Actor hero = Config.hero;
        int camX = Config.camX;
        Harness.hold(Harness.RIGHT, 30);
        assertTrue(hero.posX > 50);
        assertTrue("camera follows", Config.camX > camX);
        Harness.hold(Harness.LEFT, 20);
        assertTrue("turned", hero.facingLeft);
        // the wall at x 256: the body stops flush with it
        Harness.teleport(200, 110);
        Harness.hold(Harness.RIGHT, 60);
        assertEquals(256 - 34, hero.posX);
        // up jumps straight, 3 jumps to the right
        Harness.teleport(880, 110);
        // UP alone jumps straight up, so posX stays 880.
        Harness.press(Harness.UP);
        Harness.step(12);
        assertTrue(hero.posY < 60);
        assertEquals(880, hero.posX);
        // The hero must be back in state 0 before the next key.
        Harness.stepUntilHero(0, 200);
        // Holding 3 jumps up and to the right.
        Game.config.keyPressed('3');
        Harness.step(15);
        assertTrue(hero.posY < 80 && hero.posX > 890);
        Game.config.keyReleased('3');
        Harness.stepUntilHero(0, 200);
        // down looks down: the camera goes as far down as the map allows
        Game.config.keyPressed(Harness.DOWN);
        Harness.step(10);
        // Looking down reaches the lowest camera, 192 - 160 = 32.
        assertEquals(192 - 160, Config.camY);
        Game.config.keyReleased(Harness.DOWN);
        // the gap at x 480-576 has no floor
        Harness.teleport(560, 100);
        // Falling through the gap for 60 frames leaves the hero in state 3.
        Harness.step(60);
        assertEquals(3, hero.state);
    }

    @Test
    public void thrownAmmoFliesBreaksOnWallsAndKillsEnemies() {
        Actor hero = Config.hero;
        Actor walker = Config.monsters[0];
        Harness.teleport(40, 110);
        Harness.press(Harness.FIRE);
        Harness.step(10);
        // One throw takes one shot from the ammo.
        assertEquals(9, Actor.ammoCount);
        assertEquals(1, Config.shotCount);
        Harness.step(40);
        // Within 50 frames the shot kills the walker and is removed.
        assertEquals(3, walker.state);
        assertEquals(1, Actor.killCount);
        assertEquals(0, Config.shotCount);
        // thrown at the wall at x 256, the shot breaks there
        Harness.teleport(200, 110);
        Harness.press(Harness.FIRE);
        while (Config.shotCount == 0) Harness.step();
        Actor shot = Config.shots[0];
        Harness.step(8);
        // The shot is in state 1 short of x 288 and is gone 20 frames later.
        assertEquals(1, shot.state);
        assertTrue(shot.posX < 288);
        Harness.step(20);
        assertEquals(0, Config.shotCount);
        // with no ammo nothing is thrown
        Actor.ammoCount = 0;
        Harness.press(Harness.FIRE);
        Harness.step(10);
        assertEquals(0, Config.shotCount);
        assertNotEquals(4, hero.state);
    }

    @Test
    public void enemiesPatrolShootAndKillTheHeroUnlessStompedOn() {
        Actor walker = Config.monsters[0];
        Actor shooter = Config.monsters[1];
        boolean facing = walker.facingLeft;
        int turns = 0;
        // For 600 frames, 12 s, the walker stays between 100 and 150 and turns at least twice.
        for (int i = 0; i < 600; i++) {
            Harness.step();
            assertTrue(walker.posX >= 100 && walker.posX <= 150);
            if (walker.facingLeft != facing) {
                facing = walker.facingLeft;
                turns++;
            }
        }
        assertTrue(turns >= 2);
        // the shooter fires at intervals; its shot kills the hero
        Harness.teleport(300, 110);
        assertTrue(shooter.inView);
        int frames = 0;
        while (Config.shotCount == 0 && frames++ < 600) Harness.step();
        // The first shot comes from the shooter, not the hero.
        assertFalse(Config.shots[0].fromHero);
        Harness.stepUntilHero(3, 600);
        // The hero is dead, so the level is restarted.
        Harness.restart();
        // landing on the walker kills it: the hero bounces and debris flies
        walker = Config.monsters[0];
        // The hero starts 15 px left of the walker at y 20 so that it falls onto it.
        Harness.teleport(walker.posX - 15, 20);
        frames = 0;
        while (walker.state != 3 && frames++ < 200) Harness.step();
        assertEquals(3, walker.state);
        // A negative dy is the upward bounce.
        assertTrue(Config.hero.dy < 0);
        assertEquals(8, Config.debrisCount);
        assertEquals(1, Actor.killCount);
        assertNotEquals(3, Config.hero.state);
        // walking into an enemy kills the hero
        Harness.restart();
        Harness.hold(Harness.RIGHT, 200);
        assertEquals(3, Config.hero.state);
    }

    @Test
    public void pickupsSpringPlatformAndCrusher() {
        Actor hero = Config.hero;
        int items = Config.itemCount;
        // two ammo pickups at x 80 and 96
        Harness.hold(Harness.RIGHT, 30);
        // Two pickups add two shots, and both items leave the list.
        assertEquals(12, Actor.ammoCount);
        assertEquals(items - 2, Config.itemCount);
        // the coin at x 370
        Harness.teleport(340, 110);
        assertEquals(1, Actor.gemCount);
        // falling onto the spring at x 226 bounces the hero
        Harness.teleport(205, 20);
        int lowest = 0;
        // Steps until dy is -26, at most 100 frames.
        for (int i = 0; i < 100 && hero.dy > -26; i++) {
            Harness.step();
            lowest = Math.max(lowest, hero.posY);
        }
        assertEquals(-26, hero.dy);
        // The spring threw the hero back before it sank to y 110.
        assertTrue(lowest < 110);
        // the platform over the gap carries the hero
        while (Config.movers[0].posX != 480) Harness.step();
        // Waits for the platform at x 480 before the hero steps on.
        Harness.teleport(470, 100);
        Harness.step(10);
        assertSame(Config.movers[0], Actor.carrier);
        int start = hero.posX;
        int platformStart = Config.movers[0].posX;
        // it waits 3 s at each end
        Harness.step(200);
        assertTrue(hero.posX > start);
        // The hero moved exactly as far as the platform carrying it.
        assertEquals(Config.movers[0].posX - platformStart, hero.posX - start);
        // the crusher at x 770 kills a hero under it
        Harness.teleport(760, 110);
        Harness.stepUntilHero(3, 600);
    }

    @Test
    public void leverSceneMovesTheDoorWhileKeysAreIgnored() {
        Actor hero = Config.hero;
        Actor lever = Config.levers[0];
        // The lever's rangeEnd indexes the door among the movers.
        Actor door = Config.movers[lever.rangeEnd];
        assertEquals(112, door.posY);
        Harness.teleport(640, 110);
        Harness.press(Harness.FIRE);
        // State 10 is the lever scene, and the RIGHT press that follows is ignored.
        assertEquals(10, Config.state);
        assertEquals(1, lever.state);
        Harness.press(Harness.RIGHT);
        assertEquals(640, hero.posX);
        int frames = 0;
        while (Config.current != door && frames++ < 200) Harness.step();
        // The camera is on the door during the scene, with camMode 0.
        assertEquals(0, Config.camMode);
        Harness.stepUntilState(2, 1000);
        // The door moved from 112 to 64 and camMode is 1 again once play resumes.
        assertEquals(64, door.posY);
        assertEquals(1, Config.camMode);
        // the door is open: the hero walks past it
        Harness.hold(Harness.RIGHT, 60);
        assertTrue(hero.posX > 700);
    }

    @Test
    public void checkpointsSaveAndTheHeroComesBackThreeTimes() throws Exception {
        Actor hero = Config.hero;
        Harness.teleport(320, 110);
        // Reaching x 320 sets checkpoint 1 and writes the save with the life byte at 3.
        assertEquals(1, Config.lastCheckpoint);
        DataInputStream save = Game.readRecord("fxcbsv");
        assertEquals(0, save.readShort());
        assertEquals(3, save.readByte());
        // Each death passes through state 4 and returns to the checkpoint at x 320 with one life
        // fewer.
        for (int life = 2; life >= 0; life--) {
            Harness.teleport(560, 100);
            Harness.stepUntilHero(3, 200);
            Harness.stepUntilState(4, 400);
            Harness.stepUntilState(2, 2000);
            assertEquals(life, Config.lives);
            assertEquals(320, Config.hero.posX);
        }
        Harness.teleport(560, 100);
        // The fourth death leads to state 6, whose menu has two items.
        Harness.stepUntilState(6, 600);
        assertEquals(2, Config.menu[0].itemCount);
    }
}
