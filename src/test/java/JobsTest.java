/*
 * Drives the real Skater MIDlet through the Game helper, one scenario per test. Each test starts
 * its own headless emulator and sends the raw key codes a player would press. It then waits on the
 * game's thread with waitFor, or, where a key is handled at once, checks straight after the tap.
 * Results are read from the canvas's private fields by reflection, and states are compared as bare
 * numbers: 6 is the state a level is played in, 10 is reached by pausing, 15 by the in-game menu
 * and 11 by its help entry.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

import com.cyrenor.midp.util.RecordStoreHelper;

/** One test for each job of the game, played through Skater and SkaterGameCanvas. */
public class JobsTest {

    /**
     * Overwrites record 1 of the named store with the value as four bytes, the form Game.record
     * reads back. setRecord fails when record 1 does not exist, so callers first start the game
     * once with "file" so that it creates its stores.
     */
    private static void save(String store, int value) throws Exception {
        RecordStore rs = RecordStoreHelper.openStore(store);
        byte[] b = RecordStoreHelper.toBytes(value);
        rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
    }

    @Test
    public void startShowsLoadingLogoAndMainMenu() throws Exception {
        Game g = Game.start("memory");
        g.waitFor("the canvas shown", () -> Display.getDisplay(g.midlet).getCurrent() == g.canvas, 5000);
        assertTrue(DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode());
        // Loading must have run its six steps by state 2, and at least 30 logo frames must have
        // been drawn by state 5. State 6 then follows without a key, with introTicks, read as menu
        // paints, above 0 and below 100.
        g.waitState(2, 10000);
        assertEquals(6, g.num("loadStep"));
        g.waitState(5, 10000);
        assertTrue(g.num("logoFrames") >= 30);
        g.waitState(6, 10000);
        int menuPaints = g.num("introTicks");
        assertTrue(menuPaints > 0 && menuPaints < 100);
    }

    @Test
    public void levelStartLoadsMapOneWithItsRiders() throws Exception {
        Game g = Game.play();
        // Tiles are 18 pixels, so the second of three actors at column 28 starts at x 504. The
        // skater starts one tile in, at x 18 and y 342 (19 * 18).
        assertEquals(54, g.num("mapCols"));
        assertEquals(22, g.num("mapRows"));
        GameObject[] riders = (GameObject[]) Game.get(g.canvas, "actors");
        assertEquals(3, riders.length);
        assertEquals(28 * 18, riders[1].posX);
        assertEquals(18, g.num("playerX"));
        assertEquals(342, g.num("playerY"));
        assertEquals(0, g.num("elapsedSeconds"));
    }

    @Test
    public void skatingSteersFallsLandsBrakesJumpsAndStopsAtWalls() throws Exception {
        Game g = Game.play();
        g.press(-5);
        g.waitFor("landing off the ledge", () -> g.num("playerX") > 150 && g.num("playerY") == 378 && !g.is("onGround"), 5000);
        assertTrue(g.num("cameraX") < 0);
        g.release(-5);
        // Releasing right lets friction bring velocityX below 2560, and key -6 then brakes it to
        // exactly 0.
        g.waitFor("friction", () -> g.num("velocityX") < 2560, 2000);
        g.press(-6);
        g.waitFor("brake", () -> g.num("velocityX") == 0, 2000);
        g.release(-6);
        g.press(-1);
        g.waitFor("jump", () -> g.is("airborne"), 2000);
        g.waitFor("landing", () -> !g.is("airborne") && !g.is("onGround") && g.num("playerY") == 378, 3000);
        g.press(-2);
        // Holding left must stop exactly at x 72 (4 * 18) with velocity 0, against the ledge's
        // face.
        g.waitFor("the ledge's wall", () -> g.num("playerX") == 4 * 18 && g.num("velocityX") == 0, 5000);
    }

    @Test
    public void pickUpsCountCoinsCheckpointAndLives() throws Exception {
        Game g = Game.play();
        g.set("coinCount", 98); // stands for 98 coins taken before
        g.press(-5);
        // Riding right from a count of 98 must reach 7 extra lives, leave coinCount at 1 after
        // passing 100, and give a score of 3 * 20 + 100 = 160.
        g.waitFor("extra life", () -> g.num("extraLives") == 7, 5000);
        g.release(-5);
        g.press(-6);
        g.waitFor("stop", () -> g.num("velocityX") == 0, 3000);
        assertEquals(1, g.num("coinCount"));
        assertEquals(3 * 20 + 100, g.num("score"));
        int spawn = g.num("spawnX");
        // The checkpoint moves spawnX past column 11 and no further than column 13. The picked-up
        // tiles at (9, 20) and (13, 20) are cleared to 0 in tileMap.
        assertTrue(spawn > 11 * 18 && spawn <= 13 * 18);
        assertEquals(0, g.tile(9, 20));
        assertEquals(0, g.tile(13, 20));
    }

    @Test
    public void bulletsKillRidersAndRidersKillTheSkater() throws Exception {
        Game g = Game.play();
        // The rider object is fetched once and watched directly. With fireUntil 0, rideRight never
        // fires, so the first ride ends in the skater's death past column 24 with the rider still
        // alive.
        GameObject rider = ((GameObject[]) Game.get(g.canvas, "actors"))[1];
        g.rideRight(0, () -> g.is("dead"));
        assertTrue(g.num("playerX") > 24 * 18);
        assertFalse(rider.dead);
        assertEquals(5, g.num("extraLives"));
        g.waitFor("respawn", () -> !g.is("dead") && g.num("playerX") == g.num("spawnX"), 5000);
        int score = g.num("score");
        // After respawn, firing while x is under 600 kills the rider, which must add exactly 100
        // to the score.
        g.rideRight(600, () -> rider.dead);
        assertEquals(score + 100, g.num("score"));
    }

    @Test
    public void deathByHazardClockAndGameOver() throws Exception {
        Game g = Game.play();
        g.press(-5);
        // Holding right with no jump runs into the hazard that rideRight would jump. The death
        // must happen where the point 16 pixels right of playerX lies in column 20.
        g.waitFor("hazard", () -> g.is("dead"), 5000);
        g.waitFor("the death tune", () -> g.num("musicId") == 2, 2000);
        assertEquals(20, (g.num("playerX") + 16) / 18);
        assertEquals(5, g.num("extraLives"));
        // Besides a live skater, the wait needs gameStartTime to be non-zero, so that the
        // backdated clock below takes effect. The skater must be back exactly on spawnX.
        g.waitFor("respawn", () -> !g.is("dead") && g.num("gameStartTime") != 0, 5000);
        assertEquals(g.num("spawnX"), g.num("playerX"));
        assertTrue(g.num("spawnX") > 18);
        g.set("gameStartTime", System.currentTimeMillis() - 400000L); // stands for 400 s of play
        // A start 400 seconds back runs the clock out, and the death costs a life, taking
        // extraLives from 5 to 4.
        g.waitFor("time out", () -> g.is("dead"), 2000);
        assertEquals(4, g.num("extraLives"));
        g.waitFor("respawn", () -> !g.is("dead") && g.num("gameStartTime") != 0, 5000);
        ((byte[][]) Game.get(g.canvas, "tileMap"))[19][8] = 42; // stands for a spike in a map
        g.press(-2);
        g.waitFor("the spike near", () -> g.num("playerX") < 9 * 18 + 14, 5000);
        g.press(-1);
        g.waitFor("the spike", () -> g.is("dead"), 5000);
        assertEquals(8, g.num("playerX") / 18);
        assertTrue("y " + g.num("playerY"), g.num("playerY") > 20 * 18); // at the first touch, still low
        g.waitFor("respawn", () -> !g.is("dead") && g.num("gameStartTime") != 0, 5000);
        g.set("extraLives", 1); // stands for the lives lost before
        g.set("gameStartTime", System.currentTimeMillis() - 400000L);
        // With one life and the clock run out, the game goes to state 8 with tune 3, then to state
        // 5 with lives reset to 5 and score to 0.
        g.waitState(8, 5000);
        g.waitFor("the game-over tune", () -> g.num("musicId") == 3, 2000);
        g.waitState(5, 5000);
        assertEquals(5, g.num("extraLives"));
        assertEquals(0, g.num("score"));
    }

    @Test
    public void levelClearSavesAndStartsTheNextLevelWhenTheTuneEnds() throws Exception {
        Game g = Game.play();
        // Clearing level 1 gives state 7 and tune 4. levelIndex then moves to 1, and LevelDB1 must
        // hold 1 before level 2, 72 columns wide, is played.
        g.rideRight(600, () -> g.state() == 7);
        g.waitFor("the clear tune", () -> g.num("musicId") == 4, 2000);
        g.waitFor("next level", () -> g.num("levelIndex") == 1, 10000);
        assertEquals(1, Game.record("LevelDB1"));
        g.waitFor("level 2", () -> g.state() == 6 && g.num("mapCols") == 72, 10000);
    }

    @Test
    public void clearingLevelEightLetsThePlayerChooseAnyLevel() throws Exception {
        // The stores are wiped, and one start creates them for save to overwrite. The next start
        // reads levels 1 to 7 as cleared and opens at level 8.
        Game.clearStores();
        Game.start("file").waitState(5, 10000);
        save("LevelDB1", 7); // stands for levels 1 to 7 cleared before
        Game g = Game.start("file");
        g.waitFor("level 8", () -> g.state() == 6 && g.is("hudReady"), 20000);
        g.tap(42); // sound off: the level moves on at once
        // Clearing level 8 leads to state 9 and writes 1 to AllPassDB1.
        g.rideRight(600, () -> g.state() == 9);
        assertEquals(1, Game.record("AllPassDB1"));
        g.waitState(5, 5000);
        // In state 5, down, down and up leave levelIndex at 6. Fire starts that level at once, 41
        // columns wide.
        g.tap(-6);
        g.tap(-6);
        g.tap(-1);
        assertEquals(6, g.num("levelIndex"));
        g.tap(-20);
        assertEquals(6, g.state());
        assertEquals(41, g.num("mapCols"));
    }

    @Test
    public void savedProgressIsReadBackOnTheNextStart() throws Exception {
        Game.clearStores();
        Game.start("file").waitState(5, 10000);
        // A fresh start writes 0 to both stores. The values saved next are checked right after
        // start returns, with no wait, together with maxLevel 7.
        assertEquals(0, Game.record("LevelDB1"));
        assertEquals(0, Game.record("AllPassDB1"));
        save("LevelDB1", 3);
        save("AllPassDB1", 1);
        Game g = Game.start("file");
        assertEquals(3, g.num("levelIndex"));
        assertEquals(1, g.num("allPassFlag"));
        assertEquals(7, g.num("maxLevel"));
    }

    @Test
    public void pauseHoldsTheClockAndResumeClearsHeldKeys() throws Exception {
        Game g = Game.play();
        g.waitFor("the clock", () -> g.num("gameStartTime") != 0, 2000);
        // Key 35 ('#') pauses to state 10 and resumes at once. The 1.5 s spent paused must not
        // count, so elapsedSeconds is still 0 once a tick has cleared pauseTime.
        g.tap(35);
        assertEquals(10, g.state());
        Thread.sleep(1500);
        g.tap(35);
        assertEquals(6, g.state());
        g.waitFor("a tick", () -> g.num("pauseTime") == 0, 2000);
        assertEquals(0, g.num("elapsedSeconds"));
        // A key held when the MIDlet is paused and started again must come back released.
        g.press(-5);
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(g.midlet).startApp();
        assertFalse(g.canvas.moveRightHeld);
    }

    @Test
    public void soundTurnsOffAndOnAndThePlayTuneLoops() throws Exception {
        Game g = Game.play();
        assertEquals(1, g.num("musicId"));
        // Tune 1, which lasts two seconds, is still STARTED after three, so it loops. Key 42 ('*')
        // turns sound off, which drops the player to null, and then turns it on again.
        Thread.sleep(3000); // the tune lasts two seconds
        assertEquals(Player.STARTED, ((Player) Game.get(g.canvas, "musicPlayer")).getState());
        g.tap(42);
        assertFalse(g.is("soundOn"));
        assertNull(Game.get(g.canvas, "musicPlayer"));
        g.tap(42);
        assertEquals(Player.STARTED, ((Player) Game.get(g.canvas, "musicPlayer")).getState());
        // In the in-game menu (key 48), two downs reach the entry on which each fire flips
        // soundOn.
        g.tap(48);
        g.tap(-6);
        g.tap(-6);
        g.tap(-20);
        assertFalse(g.is("soundOn"));
        g.tap(-20);
        assertTrue(g.is("soundOn"));
    }

    @Test
    public void inGameMenuContinuesClosesAndStartsANewGame() throws Exception {
        Game g = Game.play();
        g.press(-5);
        g.waitFor("a coin", () -> g.num("score") > 0, 5000);
        g.tap(48);
        assertEquals(15, g.state());
        g.tap(-1);
        // Up from the first entry wraps the cursor to 4, and two downs move it on to the entry
        // that continues the game.
        assertEquals(4, g.canvas.menuCursor);
        g.tap(-6);
        g.tap(-6);
        g.tap(-20);
        assertEquals(6, g.state());
        assertFalse(g.is("paused"));
        // A second 48 closes the menu. When it is opened again, fire on the first entry starts a
        // new game: score, lives and position are reset and the coin tile at (9, 20) is back.
        g.tap(48);
        g.tap(48);
        assertEquals(6, g.state());
        g.tap(48);
        g.tap(-20);
        assertEquals(6, g.state());
        assertEquals(0, g.num("score"));
        assertEquals(5, g.num("extraLives"));
        assertEquals(18, g.num("playerX"));
        assertEquals(48, g.tile(9, 20));
    }

    @Test
    public void helpPagesThroughItsThreeTabs() throws Exception {
        Game g = Game.play();
        g.tap(48);
        g.tap(-1);
        g.tap(-1);
        g.tap(-20);
        assertEquals(11, g.state());
        // These are the tab and page pairs after each down. On the last page of the last tab, down
        // changes nothing, up steps back and fire returns to the menu.
        int[][] forward = {{0, 2}, {1, 1}, {1, 2}, {2, 1}, {2, 1}};
        for (int i = 0; i < forward.length; i++) {
            g.tap(-6);
            assertEquals(forward[i][0], g.num("tabIndex"));
            assertEquals(forward[i][1], g.num("pageNum"));
        }
        g.tap(-1);
        assertEquals(1, g.num("tabIndex"));
        assertEquals(2, g.num("pageNum"));
        g.tap(-20);
        assertEquals(15, g.state());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game g = Game.play();
        g.tap(48);
        // Up from the first entry wraps to the last one, and fire there ends the MIDlet, so the
        // emulator no longer holds a context for it.
        g.tap(-1);
        g.tap(-20);
        assertNull(MIDletBridge.getMIDletContext(g.midlet));
    }
}
