import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Skater in MicroEmulator (headless, record stores in memory),
 * sends the raw key codes a player sends and reads the game's fields.
 */
class Game {
    interface Condition {
        boolean holds() throws Exception;
    }

    final Skater midlet;
    final SkaterGameCanvas canvas;

    private Game(String rms) {
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "--device", "skater/device.xml", "Skater"});
        midlet = (Skater) MIDletBridge.getCurrentMIDlet();
        canvas = (SkaterGameCanvas) get(midlet, "canvas");
    }

    /** Starts the game and waits until level 1 is being played behind its banner. */
    static Game play() throws Exception {
        Game game = new Game("memory");
        game.waitFor("play", () -> game.state() == 6 && game.is("hudReady"), 20000);
        return game;
    }

    /** Starts the game with record stores in memory, or in files under user.home ("file"). */
    static Game start(String rms) {
        return new Game(rms);
    }

    /** Deletes the record store files, so that the next start with "file" finds none. */
    static void clearStores() {
        File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void set(String name, Object value) throws Exception {
        Field f = SkaterGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    int num(String name) {
        return ((Number) get(canvas, name)).intValue();
    }

    boolean is(String name) {
        return ((Boolean) get(canvas, name)).booleanValue();
    }

    int state() {
        return num("state");
    }

    int tile(int x, int y) {
        return ((byte[][]) get(canvas, "tileMap"))[y][x];
    }

    void press(int key) {
        canvas.keyPressed(key);
    }

    void release(int key) {
        canvas.keyReleased(key);
    }

    void tap(int key) {
        press(key);
        release(key);
    }

    static int record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /**
     * Rides rightward as a player would until the condition holds: jumps level 1's hazard,
     * fires while short of fireUntil, and rides on after a respawn.
     */
    void rideRight(int fireUntil, Condition until) throws Exception {
        waitFor("riding", () -> {
            if (until.holds())
                return true;
            if (state() == 6 && is("hudReady") && !is("dead")) {
                int x = num("playerX");
                if (!canvas.moveRightHeld)
                    press(-5);
                if (num("levelIndex") == 0 && x > 290 && x < 360 && num("playerY") == 378)
                    press(-1);
                if (x < fireUntil && state() == 6)
                    tap(-20);
            }
            return false;
        }, 30000);
    }

    /** Waits, within a bound, for what the game's own thread does. */
    void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            Thread.sleep(5);
        }
    }

    void waitState(int s, long ms) throws Exception {
        waitFor("state " + s, () -> state() == s, ms);
    }
}
