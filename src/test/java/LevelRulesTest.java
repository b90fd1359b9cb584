/*
 * Checks, on the loaded level 1, the pieces that play relies on. These are Resource collisions
 * with boxes and map cells, drawing a TileMap from its origin, reading pack data whole from a
 * stream that hands it over in parts, camera clamping, removal from actor lists, and saving then
 * loading actor state. All tests share the one level loaded once in startLevel, so a change made
 * by one test can be seen by the others.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, on the loaded level 1. */
public class LevelRulesTest {

    @BeforeClass
    public static void startLevel() throws Exception {
        Harness.start();
        Harness.newGame(0);
    }

    /**
     * Builds a Resource with one blank image of the given size and one zero drawing offset shared
     * by both offset arrays. The constructor makes its collision box the whole sprite.
     */
    static Resource box(int x, int y, int width, int height) {
        SpriteSet set = new SpriteSet();
        set.images = new Image[]{Image.createImage(width, height)};
        set.offsetX = set.offsetY = new short[1];
        Resource resource = new Resource(set, width, height);
        resource.setPosition(x, y);
        return resource;
    }

    @Test
    public void resourceCollisionsWithBoxesAndMapCells() {
        Resource a = box(0, 0, 10, 10);
        // The first box spans 0 to 10 and the second 9 to 14, so they share the strip from 9 to
        // 10.
        assertTrue(a.collidesWith(box(9, 9, 5, 5), false));
        // sharing an edge is no overlap
        assertFalse(a.collidesWith(box(10, 0, 5, 5), false));
        // the collision box inside the sprite counts, not the sprite
        a.setBounds(2, 2, 4, 4);
        // With bounds 2, 2, 4, 4 the box spans 2 to 6. A box starting at 7 misses it, and one
        // starting at 5 overlaps.
        assertFalse(a.collidesWith(box(7, 7, 5, 5), false));
        assertTrue(a.collidesWith(box(5, 5, 5, 5), false));

        // the map: floor at rows 10-11, the wall at columns 16-17 rows 8-9, 16 px cells
        TileMap map = Config.mapLayer;
        // The feet's last pixel row is 155 + 3 - 1 = 157, which is map row 9 (157 / 16), so
        // nothing is hit. At 158 that row is 160, map row 10, and the first column scanned is 300
        // / 16 = 18.
        Resource feet = box(300, 155, 12, 3);
        assertFalse(feet.collidesWith(map, false));
        feet.setPosition(300, 158);
        assertTrue(feet.collidesWith(map, false));
        assertEquals(10, feet.hitRow);
        assertEquals(18, feet.hitColumn);
        // The side box covers x 254 to 257 and y 130 to 139, so columns 15 to 16 in row 8. The
        // scan finds nothing at column 15 and hits at column 16.
        Resource side = box(254, 130, 4, 10);
        assertTrue(side.collidesWith(map, false));
        assertEquals(8, side.hitRow);
        assertEquals(16, side.hitColumn);
        // above the map and past its right edge nothing is hit
        assertFalse(box(100, -40, 10, 30).collidesWith(map, false));
        assertFalse(box(1030, 150, 20, 40).collidesWith(map, false));
    }

    @Test
    public void aMapIsDrawnFromItsOrigin() {
        // A 2 by 1 map of red 16 px tiles in which only the first cell is set, with its origin
        // moved to 16, 16.
        Image tile = Image.createImage(16, 16);
        Graphics g = tile.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 16, 16);
        SpriteSet set = new SpriteSet();
        set.images = new Image[]{tile};
        set.offsetX = set.offsetY = new short[1];
        TileMap map = new TileMap(2, 1, set, 16, 16);
        map.cells[0] = 1;
        map.originX = map.originY = 16;
        Image screen = Image.createImage(132, 160);
        map.draw(screen.getGraphics());
        int[] pixel = new int[1];
        // Pixel 20, 20 lies in the first cell, drawn over 16 to 31, so it is red. Pixel 36, 20
        // lies in the empty second cell and keeps the new image's white.
        screen.getRGB(pixel, 0, 1, 20, 20, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 36, 20, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }

    @Test
    public void packDataIsReadWholeFromAStreamThatHandsItOverInParts() throws Exception {
        // Each read hands over at most 2 bytes, so readFully must loop: 2, then 2, then 1 byte of
        // the 5.
        byte[] data = {1, 2, 3, 4, 5};
        DataInputStream parts = new DataInputStream(new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }
        });
        byte[] read = new byte[5];
        Game.readFully(parts, read, 0, 5);
        assertArrayEquals(data, read);
    }

    @Test
    public void cameraIsClampedToTheMap() {
        Actor hero = Config.hero;
        int x = hero.posX;
        boolean left = hero.facingLeft;
        hero.facingLeft = false;
        hero.posX = 3;
        assertEquals(0, Config.cameraX());
        hero.posX = 400;
        assertEquals(395, Config.cameraX());
        hero.facingLeft = true;
        assertEquals(400 - 77, Config.cameraX());
        hero.posX = 1000;
        assertEquals(1024 - 132, Config.cameraX());
        assertEquals(0, Config.cameraY(40));
        assertEquals(20, Config.cameraY(100));
        assertEquals(192 - 160, Config.cameraY(150));
        // The level is shared with the other tests, so the hero's x and facing are put back.
        hero.posX = x;
        hero.facingLeft = left;
    }

    @Test
    public void removeActorTakesTheLastMatchAndShiftsTheRest() {
        Actor a = new Actor(Config.findImage(800), 4, 4), b = new Actor(Config.findImage(800), 4, 4);
        Actor c = new Actor(Config.findImage(800), 4, 4);
        Actor[] list = {a, b, c, b, null};
        // b is at indices 1 and 3, and the later one goes. Only null followed it, the count drops
        // from 4 to 3, and the removed actor's sprite is cleared.
        assertEquals(3, Config.removeActor(list, 4, b));
        assertArrayEquals(new Actor[]{a, b, c, null, null}, list);
        assertNull(b.sprite);
        // An actor absent from the list leaves the count at 3. Removing a at index 0 shifts b and
        // c down and nulls the freed slot.
        assertEquals(3, Config.removeActor(list, 3, new Actor(Config.findImage(800), 4, 4)));
        assertEquals(2, Config.removeActor(list, 3, a));
        assertArrayEquals(new Actor[]{b, c, null, null, null}, list);
    }

    @Test
    public void savedActorStatesAreReadBack() throws Exception {
        Actor walker = Config.monsters[0];
        Actor platform = Config.movers[0];
        Actor lever = Config.levers[0];
        Actor.ammoCount = 7;
        Actor.gemCount = 4;
        Actor.killCount = 2;
        // State 3 is the state a killed enemy takes in LevelTest; after loading, such a walker
        // must be out of view.
        walker.state = 3;
        // The lever is toggled once before saving and once after, so only the load can return it
        // to state 1.
        lever.toggleState();
        Config.hero.posX = 345;
        Config.hero.facingLeft = true;
        int patrol = platform.patrolPos;
        int items = Config.itemCount;
        // One item is removed before saving, so the load must give one fewer than at the start.
        Config.itemCount = Config.removeActor(Config.items, Config.itemCount, Config.items[0]);
        Config.saveGame();

        walker.state = 1;
        lever.toggleState();
        platform.patrolPos += 10;
        Config.hero.posX = 40;
        Config.hero.facingLeft = false;
        Actor.ammoCount = Actor.gemCount = Actor.killCount = 0;
        Config.loadGame();

        assertEquals(3, walker.state);
        assertFalse(walker.inView);
        assertEquals(1, lever.state);
        assertEquals(patrol, platform.patrolPos);
        assertEquals(items - 1, Config.itemCount);
        assertEquals(345, Config.hero.posX);
        assertTrue(Config.hero.facingLeft);
        assertEquals(7, Actor.ammoCount);
        assertEquals(4, Actor.gemCount);
        assertEquals(2, Actor.killCount);
        // each load lowers the stored life byte
        assertEquals(2, Config.lives);
    }
}
