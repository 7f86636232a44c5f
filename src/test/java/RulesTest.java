/*
 * Checks single rules one at a time: slope tilt in a played level, the bullet and contact tests of
 * a bare Rider, and the record-store helpers' byte order and name limit. The canvas's private
 * reader is reached through reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.cyrenor.midp.util.RecordStoreHelper;

/** The rules the jobs rest on. */
public class RulesTest {

    @Test
    public void slopesOfBothKindsTiltAndLiftTheSkater() throws Exception {
        Game g = Game.play();
        g.rideRight(600, () -> g.is("onSlopeRight"));
        assertEquals(30, g.num("angle"));
        assertTrue(g.num("playerY") < 378);
        g.rideRight(600, () -> g.is("airborne") && g.num("playerX") > 35 * 18);
        g.rideRight(600, () -> g.num("playerX") > 42 * 18 && g.num("playerY") == 378);
        g.release(-5);
        g.press(-2);
        g.waitFor("the left-rising slope", () -> g.is("onSlopeLeft"), 5000);
        assertEquals(330, g.num("angle"));
        assertTrue(g.num("playerY") < 378);
    }

    @Test
    public void aBulletKillsARiderWhoseBoxItsPathCrosses() {
        Rider rider = new Rider(10, 5, 0, 0, 2, 500);
        // The last pair stays at 99, 99 while the first pair moves. 170, 150 misses, while 230,
        // 150 hits and marks the rider dead, and a dead rider collides no more.
        assertFalse(rider.checkCollision(170, 150, 99, 99));
        assertFalse(rider.dead);
        assertTrue(rider.checkCollision(230, 150, 99, 99));
        assertTrue(rider.dead);
        assertFalse(rider.checkCollision(190, 185, 99, 99));
        assertTrue(new Rider(10, 5, 0, 0, 2, 500).checkCollision(150, 230, 99, 99));
        assertTrue(new Rider(10, 5, 0, 0, 2, 500).checkCollision(185, 185, 80, 120));
    }

    @Test
    public void aRiderKillsOnlyWithTheSkatersCentreInItsBox() {
        Rider rider = new Rider(10, 5, 0, 0, 2, 500);
        // The corners x 177, y 87 and x 201, y 111 are inside this rider's box, while x 176 and y
        // 112 are outside. After die, even the centre 189, 99 is not.
        assertTrue(rider.containsPoint(177, 87));
        assertTrue(rider.containsPoint(201, 111));
        assertFalse(rider.containsPoint(176, 99));
        assertFalse(rider.containsPoint(189, 112));
        rider.die();
        assertFalse(rider.containsPoint(189, 99));
    }

    @Test
    public void theSavedLevelIsReadBackBigEndian() throws Exception {
        Game g = Game.start("memory");
        // toBytes writes 258 big-endian as 0, 0, 1, 2, and the canvas's private readIntRecord
        // reads record 1 back as 258.
        assertArrayEquals(new byte[]{0, 0, 1, 2}, RecordStoreHelper.toBytes(258));
        RecordStore rs = RecordStoreHelper.openStore("LevelDB1");
        rs.setRecord(1, RecordStoreHelper.toBytes(258), 0, 4);
        Method read = SkaterGameCanvas.class.getDeclaredMethod("readIntRecord", RecordStore.class, int.class);
        read.setAccessible(true);
        assertEquals(258, read.invoke(g.canvas, rs, 1));
    }

    @Test
    public void openStoreRefusesNamesOverThirtyTwoCharacters() {
        Game.start("memory");
        // A name of 33 characters gives null and one of 32 opens a store, since MIDP caps record
        // store names at 32 characters.
        assertNull(RecordStoreHelper.openStore("abcdefghijklmnopqrstuvwxyz0123456"));
        assertNotNull(RecordStoreHelper.openStore("abcdefghijklmnopqrstuvwxyz012345"));
    }

    @Test
    public void loadLevelOfAnUnknownRecordKeepsTheLoadedMap() throws Exception {
        Game g = Game.play();
        Object map = Game.get(g.canvas, "tileMap");
        // loadLevel with a name that has no record leaves the same tileMap array and its 54
        // columns.
        g.canvas.loadLevel("map9");
        assertSame(map, Game.get(g.canvas, "tileMap"));
        assertEquals(54, g.num("mapCols"));
    }
}
