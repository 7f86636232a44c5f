/*
 * Runs a side-scrolling skating game on a fixed 128x128 canvas. A background thread in run() ticks
 * every frameDelay milliseconds, advances the current state and requests a repaint, while paint()
 * draws that state and the key handlers turn key codes into held-key flags and state changes. A
 * byte state drives everything through setState(), which also does the entry work for some states,
 * such as resetting lives, resetting the level or choosing a font. Positions are whole pixels and
 * velocities are in 1/256-pixel fixed point; updatePhysics() walks the player one pixel at a time
 * through the tile map built by loadLevel(), using slope tables and tile ids to settle landings,
 * walls, pickups and death. Progress (the highest reached level and an all-levels-cleared flag)
 * lives in two record stores read by the constructor and written by nextLevel(), and MIDI music
 * runs through a Player whose end-of-media events also move the game to the next level.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.cyrenor.midp.util.RecordStoreHelper;

public class SkaterGameCanvas extends Canvas
implements Runnable, PlayerListener {
    // =========================================================================
    // variables

    private final static int frameDelay;
    /**
     * Set to screenHeight - 13 (115), leaving a 13-pixel strip below it for the time bar.
     */
    static int playAreaHeight; // height of the play area
    /**
     * Tile counts past the first one drawn each frame: 115 / 18 + 1 = 7 rows and 128 / 18 + 1 = 8
     * columns, so paint covers 8 rows and 9 columns of 18-pixel tiles.
     */
    private static int visibleRows;
    private static int visibleCols;
    static int screenHeight;

    static int screenWidth;
    /**
     * Scroll margins set in the constructor (left 50, right 68, top 40, bottom 58); paint moves
     * the camera so the player's screen x stays between 50 and 128 - 68 = 60, and the feet between
     * 40 and 115 - 58 = 57.
     */
    private int leftBound, rightBound, bottomBound, topBound;
    /**
     * Ticks a move key has been held since the last speed step; left and right share it, and it
     * returns to 0 each time a 512 step is applied.
     */
    private int tapCount;
    /**
     * Slope angle in degrees fed to sine() and cosine(); set through setAngle(), except in
     * resetLevel, which zeroes it together with angleFrame.
     */
    private int angle;
    /**
     * Sprite frame for the angle: 0 to 4 from setAngle(), 10 while dead; paint adds 5 when the
     * player faces left.
     */
    private int angleFrame;
    /**
     * Per tile id, nine angles indexed by the 2-pixel column inside the tile (xPix >> 1);
     * updatePhysics only reads rows for ids 19 to 30.
     */
    private final static int[][] jumpAngles;
    /**
     * Flipped every tick on the level map (state 5); the current level icon is hidden while it is
     * true, and the automatic level start waits for a true tick.
     */
    private boolean blink;
    /**
     * False until the level banner has been painted five times; run() skips all gameplay in state
     * 6 while it is false, and resetLevel uses it to choose between restarting music and going to
     * the level map.
     */
    private boolean hudReady;
    private boolean paused;
    /**
     * While false, playMusic() does nothing; the star key and menu item 2 toggle it.
     */
    private boolean soundOn;

    /**
     * Map size in pixels: the tile counts times 18.
     */
    private int mapHeightPx;
    private int mapWidthPx;
    /**
     * Current mode, read by run(), paint() and both key handlers; 4 is only passed through by
     * setState on the way to another state.
     */
    private byte state;

    /**
     * Id of the track last created by playMusic(); it names /res/music/<id>.mid and playerUpdate()
     * branches on it.
     */
    private byte musicId;

    /**
     * Either 1 or -1, flipped on every tick a move key is held and on every jump tick; paint draws
     * from playerImageA when it is 1 and playerImageB otherwise, which alternates the two sprite
     * sheets.
     */
    private byte animDir;
    // bullets info
    private int[][] bullets;
    /**
     * 0 facing right, 1 facing left; paint sets it from velocitySign and keeps it while the player
     * is still, and it offsets the sprite by five frames and chooses the bullet direction.
     */
    private int facingDir;
    /**
     * 1-based page within help tab tabIndex.
     */
    private int pageNum;

    private boolean dead;
    /**
     * Counts ticks with no move or brake key and non-zero speed; every fourth such tick moves
     * velocityX 512 toward zero.
     */
    private int slideTimer;
    /**
     * Indexed by languageIndex, like every three-element label array here: 0 and 1 are the two
     * Chinese scripts, 2 is English.
     */
    private static final String[] loadingTexts;
    /**
     * Player frame 0 to 4 on the in-game menu, wrapped when it reaches 5.
     */
    private int titleFrame;
    private Font font;
    private static final String[] aboutTitles;
    private static final String[] controlsTitles;

    private static final String[] helpTitles;
    private static final String[] rulesTitles;
    /**
     * Per tile id, nine surface heights in pixels indexed by xPix >> 1; a surface y is the tile's
     * bottom edge minus the entry, so a larger entry means a higher surface.
     */
    private static final byte[][] slopeOffsets;

    /**
     * 1 once the last level (index 7) is cleared, kept in AllPassDB1; it lets the player pick any
     * level on the map and stops the map from starting a level by itself.
     */
    private int allPassFlag;
    /**
     * Level being played or picked on the map, 0 to 7; it selects the map file, start tile, spawn
     * list and banner digit.
     */
    private int levelIndex;
    /**
     * Frame counter shared by the level banner (5 paints) and the game-over and all-clear screens
     * (21 ticks).
     */
    private int fadeCounter;
    private int splashTimer;
    /**
     * Index 0 to 3 into walkFrames for the pause panel animation.
     */
    private int walkFrame;

    /**
     * Highest level selectable on the map: the saved level, or 7 after a full clear.
     */
    private int maxLevel;
    /**
     * Screen positions of the eight 11x11 level icons on the map, one per level index.
     */
    private final static int[][] levelIconPos;

    /**
     * Pause panel frame order, so its three frames play forward and then back.
     */
    private final static int[] walkFrames = {0, 1, 2, 1};
    /**
     * Images are loaded from /res/pic/<name>.png by loadImage(); most draw sites load one again
     * while it is still null.
     */
    private Image arrowImage;
    private Image bulletImage;
    private Image bottomBarImage;

    private Image gameOverImage;
    private Image gameAllPassImage;
    private Image stripImage;
    private Image splashLogo;
    private Image authImage;
    private Image titleLogoImage;
    private Image tilesetImage;
    private Image menuBgImage;
    private Image menuImage;
    private Image digitImage;
    private Image panelImage;
    private Image playerImageA;
    private Image playerImageB;
    private Image popupImage;
    private Image hudBarImage;
    private Image timeBarImage;
    public int languageIndex;
    private final static Font menuFont;
    /**
     * Lives left: setState(4) sets 5, tile 46 and every 100 coins add one, die() removes one; a
     * fall off the map with 0 or fewer ends the game.
     */
    private int extraLives;
    /**
     * Resource group the next loading-screen paint loads, 0 to 5; it also sets the progress bar
     * length in 20-pixel units.
     */
    private int loadStep;
    public int logoFrames = 0;
    /**
     * Tile ids indexed [row][column], each cell 18x18 pixels. Ids of 19 or more are solid to the
     * feet and sides, 42 kills, and 43 to 48 go to hitTile(), which clears 46 to 48 when they are
     * taken.
     */
    private byte[][] tileMap;
    private int mapRows;
    private int mapCols;
    String[] continueLabels;
    String[] exitLabels;
    String[] helpLabels;
    /**
     * Selected in-game menu item 0 to 4, wrapping in both directions.
     */
    public int menuCursor = 0;
    String[] newGameLabels;
    /**
     * paint shows soundOffLabels while sound is on and soundOnLabels while it is off.
     */
    String[] soundOnLabels;
    String[] soundOffLabels;
    private Skater midlet;
    /**
     * Per level, one five-int row per actor, passed unchanged to the Rider constructor along with
     * the map height.
     */
    private int[][][] spawnData;
    /**
     * Actors per level; each count equals the number of rows in that level's spawnData.
     */
    private int[] spawnCounts;
    /**
     * Actors of the current level; run() and paint() treat an actor whose posX is -256 as removed.
     */
    private GameObject[] actors;
    /**
     * Held-key flags: set by keyPressed, cleared by keyReleased (only in state 6), by resuming, by
     * resetLevel and by die(); run() reads them once per tick.
     */
    public boolean brakeHeld;


    /**
     * True while falling: run() applies gravity while this or airborne is set. updatePhysics sets
     * it when nothing solid is under the feet and clears it on landing; with both flags false the
     * player is supported.
     */
    private boolean onGround;
    /**
     * Set by a fire key while not paused and consumed by run() on its next tick.
     */
    public boolean fireRequested;

    /**
     * True while rising after a jump or a launch off a slope; run() turns it into the falling
     * phase once velocityY reaches 0.
     */
    private boolean airborne;
    public boolean moveLeftHeld;
    public boolean moveRightHeld;
    public boolean jumpHeld;
    /**
     * Coins since the last extra life; it goes back to 0 at 100.
     */
    private int coinCount;
    private int totalCoins;
    /**
     * Set while the player rides a tile of ids 25 to 30 (left) or 19 to 24 (right); while either
     * is set, run() pulls velocityX by sine(angle) each tick and the flat-ground landing is
     * skipped.
     */
    private boolean onSlopeLeft;
    private boolean onSlopeRight;
    private Player musicPlayer;

    /**
     * Help tab: 0 rules, 1 controls, 2 about, matching the titles paint draws.
     */
    private int tabIndex;
    /**
     * Clock time in ms when play stopped for pause or menu, 0 when none is pending;
     * updateElapsed() shifts gameStartTime by the gap and clears it.
     */
    private long pauseTime;
    int introTicks;
    private RecordStore allPassStore;
    private RecordStore levelStore;
    private int savedLevel;
    private int savedAllPass;
    private String addStatus;
    private String writeStatus;

    private String storeStatus;
    private String storeInfo;
    /**
     * 20 per coin and 100 per checkpoint tile or shot actor; the HUD shows its last five digits.
     */
    private int score;
    /**
     * Floating popups, each int[4]: image frame (0 or 1), x, y, rise so far; paint raises each by
     * 2 per frame and removes it at 30.
     */
    private Vector pickups;
    /**
     * Sine at 0, 15, ... 90 degrees, scaled so 90 gives 0x100; sine() and cosine() fold every
     * other angle onto these seven entries.
     */
    private static final int[] sinTable;
    private int titleScrollB;
    private long gameStartTime;
    /**
     * Start tile column and row per level; loadLevel converts with (n + 1) * 18, so {0, 18} gives
     * playerX 18 and playerY 342.
     */
    private int[][] levelStarts;
    int lastKey;

    /**
     * Help text as [language][tab][line]; paint shows five lines per page.
     */
    private String[][][] pageTexts;
    /**
     * Pages per help tab, used by the paging keys; each must match its tab's line count at five
     * lines per page.
     */
    private int[] pagesPerTab;
    private int elapsedSeconds;
    private int titleScrollA;
    /**
     * Horizontal speed in 1/256 pixel per tick: 512 is 2 pixels, maxSpeed 2560 is 10.
     */
    private int velocityX;
    /**
     * -1, 0 or 1 from syncVelocity(): the pixel step updatePhysics takes per loop and the
     * direction paint uses for facing.
     */
    private int velocitySign;
    /**
     * Whole pixels still to move on this tick, counted toward 0 by one velocitySign per loop.
     */
    private int pendingX;
    /**
     * Probe tiles from updateTileIndices(), all taken around the 18x18 box whose top-left corner
     * is (playerX, playerY - 18).
     */
    private int colBodyLeft;

    private int colBodyRight;
    private int colFootLeft;
    /**
     * Offset added to world pixels when drawing; at most 1, and negative once the view has
     * scrolled right or down.
     */
    private int cameraX;
    /**
     * Left edge of the player box in world pixels.
     */
    private int playerX;
    private int colFootRight;
    /**
     * Respawn point: set when the level loads and moved to the player's position by checkpoint
     * tile 47.
     */
    private int spawnX;
    private int colHeadLeft;
    private int colHeadRight;
    private int maxSpeed;
    /**
     * Vertical speed in 1/256 pixel per tick, positive downward; gravity adds 256 per tick up to
     * maxVelocityY.
     */
    private int velocityY;
    private int velocityYSign;
    private int pendingY;
    private int rowFeet;
    private int rowTopLeft;
    private int rowBottomLeft;
    private int cameraY;
    /**
     * Feet (bottom edge) of the player box in world pixels; the sprite is drawn 18 pixels above
     * it.
     */
    private int playerY;
    /**
     * playerY before this tick's physics; fireBullet() adds the tick's vertical movement to a shot
     * fired on a slope.
     */
    private int prevPlayerY;

    private int rowTopRight;
    private int rowBottomRight;

    private int spawnY;
    /**
     * Tile row just above the head.
     */
    private int rowAbove;
    /**
     * Fall speed cap, 2560, i.e. 10 pixels per tick.
     */
    private int maxVelocityY;

    // =========================================================================
    // class initializer

    static {
        levelIconPos = new int[][]{{5, 114}, {30, 109}, {58, 99}, {84, 88}, {110, 76}, {88, 50}, {62, 35}, {85, 8}};
        // Index n holds the value for n * 15 degrees, e.g. index 2 is 30 degrees.
        sinTable = new int[]{0x0000, 0x0042, 0x007F, 0x00B5, 0x00DD, 0x00F7, 0x0100};
        // Rows for ids 0 to 18 are empty; only ids 19 to 30 are looked up here.
        final byte[] slope0 = new byte[0];
        final byte[] slope1 = new byte[0];
        final byte[] slope2 = new byte[0];
        final byte[] slope3 = new byte[0];
        final byte[] slope4 = new byte[0];
        final byte[] slope5 = new byte[0];
        final byte[] slope6 = new byte[0];
        final byte[] slope7 = new byte[0];
        final byte[] slope8 = new byte[0];
        final byte[] slope9 = new byte[0];
        final byte[] slope10 = new byte[0];
        final byte[] slope11 = new byte[0];
        final byte[] slope12 = new byte[0];
        final byte[] slope13 = new byte[0];
        final byte[] slope14 = new byte[0];
        final byte[] slope15 = new byte[0];
        final byte[] slope16 = new byte[0];
        final byte[] slope17 = new byte[0];
        final byte[] slope18 = new byte[0];
        // Each non-empty row has nine entries, one per 2-pixel column for xPix 0 to 17; e.g. tile
        // 19 at xPix 6 reads index 3, value 0x04.
        final byte[] slope19 = new byte[9];
        slope19[0] = 0x01;
        slope19[1] = 0x02;
        slope19[2] = 0x03;
        slope19[3] = 0x04;
        slope19[4] = 0x05;
        slope19[5] = 0x06;
        slope19[6] = 0x07;
        slope19[7] = 0x08;
        slope19[8] = 0x09;
        final byte[] slope20 = new byte[9];
        slope20[0] = 0x0A;
        slope20[1] = 0x0B;
        slope20[2] = 0x0C;
        slope20[3] = 0x0D;
        slope20[4] = 0x0E;
        slope20[5] = 0x0F;
        slope20[6] = 0x10;
        slope20[7] = 0x11;
        slope20[8] = 0x12;
        final byte[] slope21 = new byte[9];
        slope21[0] = 0x02;
        slope21[1] = 0x04;
        slope21[2] = 0x06;
        slope21[3] = 0x08;
        slope21[4] = 0x0A;
        slope21[5] = 0x0C;
        slope21[6] = 0x0E;
        slope21[7] = 0x10;
        slope21[8] = 0x12;
        final byte[] slope22 = new byte[9];
        slope22[0] = 0x02;
        slope22[1] = 0x02;
        slope22[2] = 0x02;
        slope22[3] = 0x02;
        slope22[4] = 0x04;
        slope22[5] = 0x04;
        slope22[6] = 0x04;
        slope22[7] = 0x04;
        slope22[8] = 0x06;
        final byte[] slope23 = new byte[9];
        slope23[0] = 0x08;
        slope23[1] = 0x08;
        slope23[2] = 0x0A;
        slope23[3] = 0x0C;
        slope23[4] = 0x0E;
        slope23[5] = 0x10;
        slope23[6] = 0x14;
        slope23[7] = 0x18;
        slope23[8] = 0x20;
        final byte[] slope24 = new byte[9];
        // Entries of a new byte[9] that are not set stay 0, so in this tile only columns 6 to 8
        // raise the surface.
        slope24[6] = 0x02;
        slope24[7] = 0x06;
        slope24[8] = 0x0E;
        final byte[] slope25 = new byte[9];
        slope25[0] = 0x12;
        slope25[1] = 0x11;
        slope25[2] = 0x10;
        slope25[3] = 0x0F;
        slope25[4] = 0x0E;
        slope25[5] = 0x0D;
        slope25[6] = 0x0C;
        slope25[7] = 0x0B;
        slope25[8] = 0x0A;
        final byte[] slope26 = new byte[9];
        slope26[0] = 0x09;
        slope26[1] = 0x08;
        slope26[2] = 0x07;
        slope26[3] = 0x06;
        slope26[4] = 0x05;
        slope26[5] = 0x04;
        slope26[6] = 0x03;
        slope26[7] = 0x02;
        slope26[8] = 0x01;
        final byte[] slope27 = new byte[9];
        slope27[0] = 0x12;
        slope27[1] = 0x10;
        slope27[2] = 0x0E;
        slope27[3] = 0x0C;
        slope27[4] = 0x0A;
        slope27[5] = 0x08;
        slope27[6] = 0x06;
        slope27[7] = 0x04;
        slope27[8] = 0x02;
        final byte[] slope28 = new byte[9];
        slope28[0] = 0x20;
        slope28[1] = 0x18;
        slope28[2] = 0x14;
        slope28[3] = 0x10;
        slope28[4] = 0x0E;
        slope28[5] = 0x0C;
        slope28[6] = 0x0A;
        slope28[7] = 0x08;
        slope28[8] = 0x08;
        final byte[] slope29 = new byte[9];
        slope29[0] = 0x06;
        slope29[1] = 0x04;
        slope29[2] = 0x04;
        slope29[3] = 0x04;
        slope29[4] = 0x04;
        slope29[5] = 0x02;
        slope29[6] = 0x02;
        slope29[7] = 0x02;
        slope29[8] = 0x02;
        final byte[] slope30 = new byte[9];
        slope30[0] = 0x0E;
        slope30[1] = 0x06;
        slope30[2] = 0x02;

        // The array position is the tile id, so each row must sit at the index of the id it
        // describes.
        slopeOffsets = new byte[][]{slope0, slope1, slope2, slope3, slope4, slope5, slope6, slope7, slope8, slope9, slope10, slope11, slope12, slope13, slope14, slope15, slope16, slope17, slope18, slope19, slope20, slope21, slope22, slope23, slope24, slope25, slope26, slope27, slope28, slope29, slope30};
        // Angles for the same tiles and columns as slopeOffsets; setAngle() gives 0, 30, 45, 315
        // and 330 their own sprite frames and shows frame 0 for any other value.
        final int[] jump0 = new int[0];
        final int[] jump1 = new int[0];
        final int[] jump2 = new int[0];
        final int[] jump3 = new int[0];
        final int[] jump4 = new int[0];
        final int[] jump5 = new int[0];
        final int[] jump6 = new int[0];
        final int[] jump7 = new int[0];
        final int[] jump8 = new int[0];
        final int[] jump9 = new int[0];
        final int[] jump10 = new int[0];
        final int[] jump11 = new int[0];
        final int[] jump12 = new int[0];
        final int[] jump13 = new int[0];
        final int[] jump14 = new int[0];
        final int[] jump15 = new int[0];
        final int[] jump16 = new int[0];
        final int[] jump17 = new int[0];
        final int[] jump18 = new int[0];
        final int[] jump19 = new int[9];
        jump19[0] = 30;
        jump19[1] = 30;
        jump19[2] = 30;
        jump19[3] = 30;
        jump19[4] = 30;
        jump19[5] = 30;
        jump19[6] = 30;
        jump19[7] = 30;
        jump19[8] = 30;
        final int[] jump20 = new int[9];
        jump20[0] = 30;
        jump20[1] = 30;
        jump20[2] = 30;
        jump20[3] = 30;
        jump20[4] = 30;
        jump20[5] = 30;
        jump20[6] = 30;
        jump20[7] = 30;
        jump20[8] = 30;
        final int[] jump21 = new int[9];
        jump21[0] = 45;
        jump21[1] = 45;
        jump21[2] = 45;
        jump21[3] = 45;
        jump21[4] = 45;
        jump21[5] = 45;
        jump21[6] = 45;
        jump21[7] = 45;
        jump21[8] = 45;
        final int[] jump22 = new int[9];
        // Entries not set stay 0, so the first seven columns of tile 22 count as flat.
        jump22[7] = 30;
        jump22[8] = 30;
        final int[] jump23 = new int[9];
        jump23[0] = 30;
        jump23[1] = 45;
        jump23[2] = 45;
        jump23[3] = 45;
        jump23[4] = 45;
        jump23[5] = 60;
        jump23[6] = 60;
        jump23[7] = 75;
        jump23[8] = 75;
        final int[] jump24 = new int[9];
        jump24[7] = 75;
        jump24[8] = 90;
        final int[] jump25 = new int[9];
        jump25[0] = 330;
        jump25[1] = 330;
        jump25[2] = 330;
        jump25[3] = 330;
        jump25[4] = 330;
        jump25[5] = 330;
        jump25[6] = 330;
        jump25[7] = 330;
        jump25[8] = 330;
        final int[] jump26 = new int[9];
        jump26[0] = 330;
        jump26[1] = 330;
        jump26[2] = 330;
        jump26[3] = 330;
        jump26[4] = 330;
        jump26[5] = 330;
        jump26[6] = 330;
        jump26[7] = 330;
        jump26[8] = 330;
        final int[] jump27 = new int[9];
        jump27[0] = 315;
        jump27[1] = 315;
        jump27[2] = 315;
        jump27[3] = 315;
        jump27[4] = 315;
        jump27[5] = 315;
        jump27[6] = 315;
        jump27[7] = 315;
        jump27[8] = 315;
        final int[] jump28 = new int[9];
        jump28[0] = 285;
        jump28[1] = 285;
        jump28[2] = 300;
        jump28[3] = 300;
        jump28[4] = 315;
        jump28[5] = 315;
        jump28[6] = 315;
        jump28[7] = 315;
        jump28[8] = 330;
        final int[] jump29 = new int[9];
        jump29[0] = 330;
        jump29[1] = 330;
        final int[] jump30 = new int[9];
        jump30[0] = 270;
        jump30[1] = 285;

        // As with slopeOffsets, the position in this list is the tile id.
        jumpAngles = new int[][]{jump0, jump1, jump2, jump3, jump4, jump5, jump6, jump7, jump8, jump9, jump10, jump11, jump12, jump13, jump14, jump15, jump16, jump17, jump18, jump19, jump20, jump21, jump22, jump23, jump24, jump25, jump26, jump27, jump28, jump29, jump30};
        // Chooses the tick length once for the whole class from whether the java.vendor property
        // is reported.
        frameDelay = System.getProperty("java.vendor") != null ? 50 : 150;


        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Three variants per text, indexed by languageIndex.
        loadingTexts = new String[]{"下載中...", "下载中...", "Loading..."};
        helpTitles = new String[]{"遊戲說明", "游戏说明", "Help"};
        rulesTitles = new String[]{"遊戲規則", "游戏规则", "Rules"};
        controlsTitles = new String[]{"如何操作", "如何操作", "Controls"};
        aboutTitles = new String[]{"關於", "关于", "About"};

    }

    // =========================================================================
    // constructor

    /**
     * Creates the canvas, reads the saved progress and starts the game thread.
     */
    public SkaterGameCanvas(Skater midlet) {
        soundOn = true;
        this.loadStep = 0;
        introTicks = 0;
        // Chained assignments: leftBound 50, then rightBound 68; topBound 40, then bottomBound 58.
        rightBound = (leftBound = 50) + 18;
        bottomBound = (topBound = 40) + 18;
        animDir = 1;
        savedLevel = -1;
        savedAllPass = -1;
        writeStatus = "";
        storeStatus = "";
        addStatus = "";
        storeInfo = "";
        tabIndex = 0;
        exitLabels = new String[]{"離開", "离开", "Exit"};
        helpLabels = new String[]{"遊戲說明", "游戏说明", "Help"};
        soundOnLabels = new String[]{"音效關", "音效关", "Sound On"};
        soundOffLabels = new String[]{"音效開", "音效开", "Sound Off"};
        continueLabels = new String[]{"繼續遊戲", "继续游戏", "Continue"};
        newGameLabels = new String[]{"新遊戲", "新游戏", "New Game"};
        pageTexts = new String[][][]{
                {{"在限制時間內通", "過各項危險，順", "利抵達終點即算", "過關。", "吃滿100個金幣可", "增加一個生命值。"},
                        {"[左/3]:向左", "[右/4]:向右", "[上/1/2]:跳", "[選擇/5/6]:射子彈", "[*]:靜音切換", "[#]:暫停", "[0]:選單"},
                        {"Presented By", "Starlit", "星光工作室"}},
                {{"在限制时间内通", "过各项危险，顺", "利抵达终点即算", "过关。", "吃满100个金币可", "增加一个生命值。"},
                        {"[左/3]:向左", "[右/4]:向右", "[上/1/2]:跳", "[选择/5/6]:射子弹", "[*]:静音切换", "[#]:暂停", "[0]:选单"},
                        {"Presented By", "Starlit", "星光工作室"}},
                {{"To enter the next", "level, you need to", "reach the destinat", "ion on time safely.",
                        "An extra life value", "will be sent to you", "after you gather", "100 gold coins."},
                        {"[L/3]:Move left", "[R/4]:Move right", "[U/1/2]:Jump", "[Sel/5/6]:Shoot", "[*]:Sound on/off",
                                "[#]:Pause", "[0]:Menu"},
                        {"Presented By", "Starlit", "Starlit Corp."}}};
        pagesPerTab = new int[]{2, 2, 1};
        // Starts in English (2); image names m<n> and logo<n> also follow this index.
        languageIndex = 2;
        // One {column, row} start tile per level, eight in all, indexed by levelIndex.
        levelStarts = new int[][]{{0, 18}, {69, 1}, {0, 2}, {1, 26}, {1, 32}, {1, 15}, {1, 26}, {1, 32}};
        // Five values per actor; each level's list length must match spawnCounts.
        spawnData = new int[][][]{{{29, 11, 1, 10, 2}, {28, 20, 10, 0, 2}, {24, 6, 5, 5, 2}},
                {{67, 8, 0, 10, 2}, {54, 8, 10, 0, 2}, {46, 6, 0, 10, 2}, {37, 3, 1, 10, 2}, {4, 2, 1, 0, 1},
                        {52, 24, 8, 0, 2}, {12, 33, 10, 0, 2}},
                {{31, 5, 0, 8, 2}, {34, 5, 0, 8, 2}, {1, 14, 0, 10, 2}, {46, 22, 0, 10, 2}, {34, 27, 0, 15, 2}},
                {{22, 39, 10, 0, 2}, {30, 39, 10, 0, 2}, {12, 30, 5, 5, 2}, {26, 14, 1, 10, 2}},
                {{31, 26, 5, 5, 2}, {31, 32, 5, 5, 2}, {44, 19, 1, 10, 2}, {5, 18, 1, 10, 2}, {25, 9, 0, 15, 2},
                        {37, 3, 0, 0, 2}},
                {{24, 16, 10, 0, 2}, {26, 9, 1, 10, 2}, {6, 6, 1, 8, 2}, {21, 4, 1, 10, 2}, {78, 4, 1, 15, 2},
                        {63, 16, 15, 0, 2}},
                {{19, 22, 1, 10, 2}, {9, 14, 1, 10, 2}, {21, 8, 10, 0, 2}, {31, 5, 1, 10, 2}, {40, 3, 1, 10, 2},
                        {31, 15, 10, 0, 2}, {29, 19, 1, 10, 2}},
                {{12, 34, 1, 10, 2}, {31, 36, 10, 0, 2}, {37, 36, 10, 0, 2}, {75, 24, 5, 5, 2}, {30, 26, 10, 0, 2},
                        {11, 20, 10, 0, 2}, {9, 17, 10, 0, 2}, {6, 14, 10, 0, 2}, {79, 9, 1, 10, 2}}};
        spawnCounts = new int[]{3, 7, 5, 4, 6, 6, 7, 9};
        titleScrollA = 128;
        titleScrollB = 55;
        titleFrame = 0;
        this.midlet = midlet;
        // The layout assumes a 128x128 screen. These sizes are fixed here rather than read from
        // the canvas.
        screenWidth = 128;
        screenHeight = 128;

        // 115 pixels for the map, 13 left for the time bar.
        playAreaHeight = screenHeight - 13;

        // With 18-pixel tiles: 8 columns and 7 rows, each one short of what paint draws.
        visibleCols = screenWidth / 18 + 1;
        visibleRows = playAreaHeight / 18 + 1;
        font = Font.getDefaultFont();


        // openStore() writes record 1 holding 0 into an empty store, so record 1 normally exists
        // here; if the read fails the game starts at level 0.
        openStore("LevelDB1");
        try {
            levelIndex = maxLevel = readIntRecord(levelStore, 1);
        } catch (Exception e) {
            levelIndex = 0;
        }

        closeStore(levelStore);

        openStore("AllPassDB1");
        try {
            allPassFlag = readIntRecord(allPassStore, 1);
        } catch (Exception e) {
            allPassFlag = 0;
        }

        // After a full clear every level, 0 to 7, can be picked on the map.
        if (allPassFlag == 1) {
            maxLevel = 7;
        }

        closeStore(allPassStore);

        // State -1 makes the first tick repaint and enter the loading state 0.
        setState((byte) -1);
        // Both caps are 10 pixels per tick in 1/256 units.
        maxVelocityY = maxSpeed = 2560;


        // The thread runs run() for the life of the canvas; its loop ends only when an exception
        // escapes it.
        final Thread gameThread = new Thread(this);
        gameThread.start(); // call run();
    } // constructor

    /**
     * Keeps the first stop time: a second call before updateElapsed() consumes it, such as opening
     * the menu from the pause screen, leaves the earlier time so no paused seconds are lost.
     */
    private void markPauseStart() {
        if (pauseTime == 0L)
            pauseTime = new Date().getTime();
    }
    // =========================================================================
    // overridden protected methods from parent classes


    /**
     * Receives user input and handles it according to the state of the game.
     *
     * @param keyCode The raw code of the pushed button.
     */
    protected void keyPressed(int keyCode) {

        lastKey = keyCode;

        // On the record-store list (state 12) any key quits.
        if (state == 12) {
            midlet.quit();
        } else {
            switch (state) {
                // Level map: keys work only after a full clear; -20 starts the selected level, -6
                // and -1 move the selection within 0 and maxLevel.
                case 5:
                    if (allPassFlag == 1) {
                        switch (keyCode) {

                            case -20:
                                // setState(4) resets lives, coins and score before setState(6)
                                // resets the level; state 6 alone keeps the old totals.
                                loadLevel("map" + (levelIndex + 1));
                                setState((byte) 4);
                                setState((byte) 6);
                                serviceRepaints();
                                break;
                            case -6:
                                if (levelIndex > 0)
                                    levelIndex--;
                                break;
                            case -1:
                                if (levelIndex < maxLevel)
                                    levelIndex++;
                                break;
                        }
                    }
                    break;
                case 6:
                // Play and pause share key handling: '#' flips between them and '*' toggles music,
                // and movement flags are set in both, though run() reads them only in state 6.
                case 10: // in-game state
                    if (!dead) {
                        // '#' toggles pause
                        if (keyCode == KEY_POUND) // pound
                        { // 假如沒有暫停，則先pause遊戲
                            if (!paused) {
                                state = 10;
                                markPauseStart();
                                paused = true;
                            } // 恢復遊戲
                            else {
                                state = 6;
                                paused = false;
                                // Clears flags pressed while paused so resuming doesn't move the
                                // player.
                                jumpHeld = brakeHeld = moveRightHeld = moveLeftHeld = false;
                            }
                        } else if (keyCode == KEY_STAR) {
                            if (soundOn) {
                                stopMusic();
                                soundOn = false;
                            } else {
                                soundOn = true;
                                playMusic(musicId);
                            }
                        }
                        // Each key sets a flag that run() reads on its next tick; keyReleased
                        // clears the held ones.
                        if (keyCode == -6)
                            brakeHeld = true;

                        if (keyCode == -2 || keyCode == KEY_NUM3)
                            moveLeftHeld = true;

                        if (keyCode == -5 || keyCode == KEY_NUM4)
                            moveRightHeld = true;

                        if (keyCode == -1 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2)
                            jumpHeld = true;

                        // Fire is ignored while paused so no shot is queued for the resume.
                        if ((keyCode == -20 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6) && !paused)
                            fireRequested = true;
                        // 0 opens the in-game menu (state 15) and restarts its scrolling tiles
                        // from the right edge.
                        if (keyCode == KEY_NUM0) { //選單
                            state = 15;
                            markPauseStart();
                            titleScrollA = 128;
                            titleScrollB = 55;
                            titleFrame = 0;
                            paused = true;
                        }


                    }

                    break;

                case 7:
                    if (keyCode == -20)
                    {
                        // Leaving state 7 before stopping the music means a late end-of-media
                        // event fails playerUpdate's state 7 test, so nextLevel() runs once; the
                        // sleep then holds the key-event thread for about two seconds.
                        state = 5;
                        stopMusic();
                        nextLevel();
                        sleep(1950);
                    }
                    break;
                case 11:
                    if (keyCode == -20)
                    {
                        state = 15;

                    } else if (keyCode == -1) {
                        // -1 pages back; from page 1 of tab 1 or 2 it moves to the last page of
                        // the tab before.
                        switch (tabIndex) {
                            case 0:
                                if (pageNum > 1) pageNum--;
                                break;
                            case 1:
                                if (pageNum == 1) {
                                    pageNum = pagesPerTab[0];
                                    tabIndex = 0;
                                } else if (pageNum > 1) pageNum--;
                                break;
                            case 2:
                                if (pageNum == 1) {
                                    pageNum = pagesPerTab[1];
                                    tabIndex = 1;
                                } else if (pageNum > 1) pageNum--;
                                break;
                        }
                    } else if (keyCode == -6) {
                        // -6 pages forward, moving from a tab's last page to page 1 of the next
                        // tab; tab 2 stops at its last page.
                        switch (tabIndex) {
                            case 0:
                                if (pageNum < pagesPerTab[0]) pageNum++;
                                else if (pageNum == pagesPerTab[0]) {
                                    tabIndex = 1;
                                    pageNum = 1;
                                }
                                break;
                            case 1:
                                if (pageNum < pagesPerTab[1]) pageNum++;
                                else if (pageNum == pagesPerTab[1]) {
                                    tabIndex = 2;
                                    pageNum = 1;
                                }
                                break;
                            case 2:
                                if (pageNum < pagesPerTab[2]) pageNum++;
                                break;
                        }
                    }
                    break;
                case 15:
                    // 0 closes the menu and resumes, like Continue.
                    if (keyCode == KEY_NUM0) { //結束
                        menuCursor = 0;
                        state = 6;
                        paused = false;
                        jumpHeld = brakeHeld = moveRightHeld = moveLeftHeld = false;
                        break;
                    }
                    // The cursor wraps over the five items 0 to 4 in both directions.
                    if (keyCode == -1) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 4;
                        }

                    } else if (keyCode == -6) {
                        menuCursor++;
                        if (menuCursor > 4) {
                            menuCursor = 0;
                        }

                    } else if (keyCode == -20) {
                        switch (menuCursor) {
                            case 0: //new game
                                // Reloads the current level's map and resets lives and score, the
                                // same sequence as starting from the level map.
                                loadLevel("map" + (levelIndex + 1));
                                menuCursor = 0;
                                paused = false;
                                jumpHeld = brakeHeld = moveRightHeld = moveLeftHeld = false;
                                setState((byte) 4);
                                setState((byte) 6);
                                serviceRepaints();
                                break;
                            case 1: //continue
                                menuCursor = 0;
                                state = 6;
                                paused = false;
                                jumpHeld = brakeHeld = moveRightHeld = moveLeftHeld = false;
                                break;
                            case 2:// 開關背景音
                                if (soundOn) {
                                    stopMusic();
                                    soundOn = false;
                                } else {
                                    soundOn = true;
                                    playMusic(musicId);
                                }
                                break;
                            case 3: //help
                                // setState(11) also starts at tab 0, page 1, and picks the help
                                // font.
                                setState((byte) 11); //go to the help menu
                                break;
                            case 4: //exit
                                midlet.quit();
                                break;
                        }//switch
                    }//if key event
                    break;
            }//switch state
        }
    }

    /**
     * Releases count only in play (state 6); a key released during pause or menu keeps its flag
     * until resuming clears it.
     */
    protected void keyReleased(int keyCode) {
        if (state == 6)//in-game
        {
            if (!dead) {
                if (keyCode == -6)
                    brakeHeld = false;

                if (keyCode == -2 || keyCode == KEY_NUM3)
                    moveLeftHeld = false;

                if (keyCode == -5 || keyCode == KEY_NUM4)
                    moveRightHeld = false;

                if (keyCode == -1 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2)
                    jumpHeld = false;
            }
        }
    }

    /**
     * Reads /res/map/<levelIndex + 1>.map, which holds records that start with '!' and a name
     * ending in '~'; the first record whose name equals levelName, ignoring case, is used. After
     * the name come two 2-character fields (columns, then rows) and 2 characters per tile, row by
     * row, each trimmed and parsed as a byte. It also sets the start position and builds the
     * actors. Any failure is printed and swallowed, leaving the fields set so far.
     */
    public void loadLevel(String levelName) {
        InputStream mapStream = null;
        try {
            mapStream = getClass().getResourceAsStream("/res/map/" + (levelIndex + 1) + ".map");

            // look for requested level
            boolean levelFound = false;
            // Scans byte by byte for a '!' that starts a record with the wanted name.
            int lastByteRead = mapStream.read();
            while (lastByteRead != -1 && !levelFound) {
                if (lastByteRead == '!') {
                    // readToken() consumes up to and including the '~', so after a match the
                    // stream sits at the size fields.
                    String lvlName = readToken(mapStream, (byte) '~').toLowerCase();
                    if (lvlName.equals(levelName.toLowerCase()))
                    {
                        System.out.println("now loading!! " + lvlName);
                        levelFound = true;
                    }

                }

                // didn't find the level yet, keep scanning
                if (!levelFound)
                    lastByteRead = mapStream.read();
            }

            // read past end of record
            if (lastByteRead == -1)
                throw new Exception("unknown level : " + levelName);

            // map width and height, two characters each
            byte[] bytes = new byte[2];
            // Each size is two characters, padded with spaces, e.g. " 9" trims to 9.
            mapStream.read(bytes);
            String maxX = new String(bytes, 0, 2).trim();
            mapStream.read(bytes);
            String maxY = new String(bytes, 0, 2).trim();
            mapCols = Integer.parseInt(maxX);
            mapRows = Integer.parseInt(maxY);
            // set the maps correct width
            mapWidthPx = mapCols * 18;
            mapHeightPx = mapRows * 18;
            // A start tile n becomes (n + 1) * 18: playerX is the box's left edge and playerY its
            // feet.
            spawnX = playerX = (levelStarts[levelIndex][0] + 1) * 18;
            spawnY = playerY = (levelStarts[levelIndex][1] + 1) * 18;

            // Actors are rebuilt from spawnData on every load, so shot or retired ones return.
            actors = new GameObject[spawnCounts[levelIndex]];
            for (int i = 0; i < actors.length; i++)
                actors[i] = new Rider(spawnData[levelIndex][i][0], spawnData[levelIndex][i][1], spawnData[levelIndex][i][2], spawnData[levelIndex][i][3], spawnData[levelIndex][i][4], mapHeightPx);

            tileMap = new byte[mapRows][mapCols];

            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapCols; x++) {
                    // Cells are read two characters at a time; a cell whose read yields nothing
                    // stays 0.
                    if (mapStream.read(bytes) > 0) // two characters per tile
                    {
                        String tile = new String(bytes, 0, 2).trim();

                        if (tile.indexOf("-") != -1) {
                            System.out.println("Oops, read a - at" + x + ", " + y);
                        }

                        byte tileInt = Byte.parseByte(tile);
                        //read and write to tileMap
                        if (tileInt == 48) {
                            // Coins (id 48) are counted as the map is read.
                            totalCoins++;
                            System.out.println("numMapTotalCoin=" + totalCoins);
                        }
                        tileMap[y][x] = tileInt;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Exception loading map file : " + e);
            e.printStackTrace();
        } finally {
            try {
                if (mapStream != null)
                    mapStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Moves the player by this tick's velocity one pixel per loop on each axis, so no tile is
     * skipped at speed, and after each step refreshes the probe tiles and resolves left, right,
     * head and feet, then slope exits. Collisions change velocity and call syncVelocity(), which
     * refills pendingX and pendingY and so can lengthen or end the loop. It starts by calling
     * syncVelocity(); e.g. velocityX 1300 gives pendingX 5. Synchronized; any exception is
     * swallowed and ends this tick's movement.
     */
    private synchronized void updatePhysics() {
        try {
            // converts velocity into whole-pixel steps
            syncVelocity();

            // move one pixel at a time so every tile is checked
            while (!dead && (pendingX != 0 || pendingY != 0)) {

                // move horizontally
                if (pendingX != 0) {

                    // Both axes step together until each count reaches 0, so a 5-by-2 move goes
                    // diagonally for two pixels, then straight.
                    playerX += velocitySign;
                    pendingX -= velocitySign;
                }

                // move vertically
                if (pendingY != 0) {
                    playerY += velocityYSign;
                    pendingY -= velocityYSign;
                }

                // check for left wall
                if (playerX < 0) {
                    // Map edges: the left stops at x 0, the right keeps the 18-pixel box one pixel
                    // inside mapCols * 18.
                    colFootLeft = 0;
                    pendingX = velocityX = playerX = 0;
                } // check for right wall
                else if (playerX + 18 >= mapCols * 18) {
                    pendingX = velocityX = 0;
                    playerX = mapCols * 18 - 18 - 1;
                }
                // Probes must be refreshed after every pixel step. Below, an id of 19 or
                // more is solid. Side and head checks run only once the feet are at y 18 or lower.
                updateTileIndices();
                // LEFT
                if (playerY >= 18 && (tileMap[rowTopLeft][colFootLeft] >= 19 || tileMap[rowBottomLeft][colFootLeft] >= 19)) {

                    // slope tiles
                    if (tileMap[rowBottomLeft][colFootLeft] >= 25 && tileMap[rowBottomLeft][colFootLeft] <= 30) {
                        // The left side is settled in order: ride a 25-30 tile, stop against a
                        // 19-24 tile's surface, pickups, spikes (42), slope launch, then a plain
                        // wall. The plain wall stops the player when the head-height tile is
                        // solid, or when only the foot-height tile is solid and the feet are at
                        // least 2 pixels into their row.
                        int xPix = playerX - colFootLeft * 18;
                        // Example: tile 25 at xPix 4 with rowBottomLeft 3 reads index 2, offset
                        // 0x10, so newY = 4 * 18 + 1 - 16 = 57. The player is snapped to it when
                        // below that line or already riding.
                        int adjustment = slopeOffsets[tileMap[rowBottomLeft][colFootLeft]][xPix >> 1];
                        int newY = (rowBottomLeft + 1) * 18 + 1 - adjustment;
                        if (playerY > newY || onSlopeLeft) {
                            playerY = newY;
                            setAngle(jumpAngles[tileMap[rowBottomLeft][colFootLeft]][xPix >> 1]);
                            // Meeting the slope while falling stops vertical motion and ends the
                            // falling phase.
                            if (onGround) {
                                pendingY = velocityY = 0;
                                onGround = false;
                            }
                            onSlopeLeft = true;
                        }
                    } else if (tileMap[rowBottomLeft][colFootLeft] >= 19 && tileMap[rowBottomLeft][colFootLeft] <= 24) {
                        // A 19-24 tile on the left acts as a wall once the feet reach its surface.
                        int xPos = playerX - colFootLeft * 18;
                        int adjust = slopeOffsets[tileMap[rowBottomLeft][colFootLeft]][xPos >> 1];
                        int yPix = (rowBottomLeft + 1) * 18 + 1 - adjust;
                        if (playerY >= yPix)
                            stopAtLeftWall();

                    } else if (tileMap[rowTopLeft][colFootLeft] >= 43 && tileMap[rowTopLeft][colFootLeft] <= 48)
                        hitTile(colFootLeft, rowTopLeft, tileMap[rowTopLeft][colFootLeft]);
                    else if (tileMap[rowBottomLeft][colFootLeft] >= 43 && tileMap[rowBottomLeft][colFootLeft] <= 48)
                        hitTile(colFootLeft, rowBottomLeft, tileMap[rowBottomLeft][colFootLeft]);
                    else if (tileMap[rowTopLeft][colFootLeft] == 42 || tileMap[rowBottomLeft][colFootLeft] == 42)
                        die();

                    else if (onSlopeLeft) {
                        // A rider moving left into solid ground off the slope is launched upward
                        // by the slope's vertical share and loses horizontal speed.
                        if (velocityX < 0) {
                            // Example: velocityX -1024 at angle 330 (sine -127): -(-1024 * -127)
                            // >> 8 = -130048 >> 8 = -508.
                            velocityY = -(velocityX * sine(angle)) >> 8;
                            stopAtLeftWall();
                            airborne = true;
                            onGround = false;
                            syncVelocity();
                        }
                        onSlopeLeft = false;
                    } else if (tileMap[rowTopLeft][colFootLeft] >= 19 ||
                            (tileMap[rowTopLeft][colFootLeft] < 19 && playerY % 18 >= 2))
                        stopAtLeftWall();
                }

                // RIGHT
                if (playerY >= 18 && (tileMap[rowTopRight][colFootRight] >= 19 || tileMap[rowBottomRight][colFootRight] >= 19)) {

                    // slope tiles
                    if (tileMap[rowBottomRight][colFootRight] >= 19 && tileMap[rowBottomRight][colFootRight] <= 24) {
                        // xPix counts from the box's right edge, playerX + 18, so it runs 0 to 17
                        // across the tile; the right side follows the same order as the left with
                        // the tile ranges swapped.
                        int xPix = playerX + 18 - colFootRight * 18;
                        int yPix = (rowBottomRight + 1) * 18 + 1 - slopeOffsets[tileMap[rowBottomRight][colFootRight]][xPix >> 1];
                        if (playerY > yPix || onSlopeRight) {
                            playerY = yPix;
                            setAngle(jumpAngles[tileMap[rowBottomRight][colFootRight]][xPix >> 1]);
                            if (onGround) {
                                pendingY = velocityY = 0;
                                onGround = false;
                            }
                            onSlopeRight = true;
                        }
                    }

                    //side tiles
                    else if (tileMap[rowBottomRight][colFootRight] >= 25 && tileMap[rowBottomRight][colFootRight] <= 30) {
                        // A 25-30 tile on the right acts as a wall once the feet pass its surface;
                        // below 18 the index is xPix >> 1.
                        int xPix = playerX + 18 - colFootRight * 18;
                        int yPix;
                        if (xPix < 18)
                            yPix = (rowBottomRight + 1) * 18 + 1 - slopeOffsets[tileMap[rowBottomRight][colFootRight]][xPix >> 1];
                        else
                            yPix = (rowBottomRight + 1) * 18 + 1 - slopeOffsets[tileMap[rowBottomRight][colFootRight]][(xPix - 2) >> 1];
                        if (playerY > yPix)
                            stopAtRightWall();
                    }
                    // pickups
                    else if (tileMap[rowTopRight][colFootRight] >= 43 && tileMap[rowTopRight][colFootRight] <= 48)
                        hitTile(colFootRight, rowTopRight, tileMap[rowTopRight][colFootRight]);
                    else if (tileMap[rowBottomRight][colFootRight] >= 43 && tileMap[rowBottomRight][colFootRight] <= 48)
                        hitTile(colFootRight, rowBottomRight, tileMap[rowBottomRight][colFootRight]);
                        // death
                    else if (tileMap[rowTopRight][colFootRight] == 42 || tileMap[rowBottomRight][colFootRight] == 42)
                        die();

                        // walls
                    else if (onSlopeRight) {
                        // The mirror of the left launch: moving right off a right-side ride throws
                        // the player upward.
                        if (velocityX > 0) {
                            velocityY = -(velocityX * sine(angle)) >> 8;
                            stopAtRightWall();
                            airborne = true;
                            onGround = false;
                            syncVelocity();
                        }
                        onSlopeRight = false;
                    } else if (tileMap[rowTopRight][colFootRight] >= 19 ||
                            (tileMap[rowTopRight][colFootRight] < 19 && playerY % 18 >= 2))
                        stopAtRightWall();
                }

                // UP
                if (playerY >= 18 && (tileMap[rowAbove][colHeadLeft] > 30 || tileMap[rowAbove][colHeadRight] > 30)) {
                    // pickups
                    if (tileMap[rowAbove][colHeadLeft] >= 43 && tileMap[rowAbove][colHeadLeft] <= 48)
                        hitTile(colHeadLeft, rowAbove, tileMap[rowAbove][colHeadLeft]);
                    else if (tileMap[rowAbove][colHeadRight] >= 43 && tileMap[rowAbove][colHeadRight] <= 48)
                        hitTile(colHeadRight, rowAbove, tileMap[rowAbove][colHeadRight]);

                        // death
                    else if (tileMap[rowAbove][colHeadLeft] == 42 || tileMap[rowAbove][colHeadRight] == 42) die();

                        // walls
                    else if (airborne) {
                        // Overhead, only ids above 30 count, so slope and low solid ids are
                        // ignored. While rising, a solid tile ends the jump: the feet go to
                        // (rowAbove + 1) * 18 + 18, upward speed is cut to 0 and the falling phase
                        // begins.
                        pendingY = 0;
                        playerY = (rowAbove + 1) * 18 + 18;
                        if (velocityY < 0)
                            velocityY = 0;
                        setAngle(0);
                        onGround = true;
                        airborne = false;
                    }
                }

                // DOWN
                if (playerY >= 0 && (tileMap[rowFeet][colBodyLeft] >= 19 || tileMap[rowFeet][colBodyRight] >= 19)) {
                    // slope tiles
                    if (tileMap[rowFeet][colBodyRight] >= 19 && tileMap[rowFeet][colBodyRight] <= 24) {
                        // Here xPix from the right body edge is 2 to 19 and is clamped to 16 so
                        // the index stays within 0 to 8; e.g. playerX 36 gives colBodyRight 2 and
                        // xPix 54 - 36 = 18, clamped to 16, index 8.
                        int xPix = playerX + 18 - colBodyRight * 18;
                        if (xPix > 16)
                            xPix = 16;
                        int yPix = rowFeet * 18 + 18 - slopeOffsets[tileMap[rowFeet][colBodyRight]][xPix >> 1];
                        // Only when not rising is the player snapped to the surface; above it and
                        // not rising, the fall simply continues.
                        if (!airborne && (playerY >= yPix || onSlopeRight)) {
                            playerY = yPix;
                            setAngle(jumpAngles[tileMap[rowFeet][colBodyRight]][xPix >> 1]);
                            if (onGround) {
                                // Landing turns the fall into speed along the slope: e.g.
                                // velocityY 1024 at angle 30 (sine 127) gives 130048 >> 8 = 508
                                // off velocityX.
                                velocityX -= (velocityY * sine(angle)) >> 8;
                                // pendingX is refilled so the new speed still applies inside this
                                // tick's loop.
                                pendingX = velocityX >> 8;
                                if (velocityX > 0)
                                    velocitySign = 1;
                                else if (velocityX < 0)
                                    velocitySign = -1;
                                pendingY = velocityY = 0;
                                onGround = false;
                            }
                            onSlopeRight = true;
                        } else if (!airborne)
                            onGround = true;
                    }

                    //side tiles
                    else if (tileMap[rowFeet][colBodyLeft] >= 25 && tileMap[rowFeet][colBodyLeft] <= 30) {
                        // Here xPix from the left body edge is -2 to 15 and is clamped to 0; e.g.
                        // playerX 34 gives colBodyLeft 2 and xPix 34 - 36 = -2, clamped to 0.
                        int xPix = playerX - colBodyLeft * 18;
                        if (xPix < 0)
                            xPix = 0;
                        int yPix = rowFeet * 18 + 18 - slopeOffsets[tileMap[rowFeet][colBodyLeft]][xPix >> 1];
                        if (!airborne && (playerY >= yPix || onSlopeLeft)) {
                            playerY = yPix;
                            setAngle(jumpAngles[tileMap[rowFeet][colBodyLeft]][xPix >> 1]);
                            if (onGround) {
                                velocityX -= (velocityY * sine(angle)) >> 8;
                                pendingX = velocityX >> 8;
                                if (velocityX > 0)
                                    velocitySign = 1;
                                else if (velocityX < 0)
                                    velocitySign = -1;
                                pendingY = velocityY = 0;
                                onGround = false;
                            }
                            onSlopeLeft = true;
                        } else if (!airborne)
                            onGround = true;
                    } else if (!onSlopeLeft && !onSlopeRight) {
                        // pickups
                        if (tileMap[rowFeet][colBodyLeft] >= 43 && tileMap[rowFeet][colBodyLeft] <= 48)
                            hitTile(colBodyLeft, rowFeet, tileMap[rowFeet][colBodyLeft]);
                        else if (tileMap[rowFeet][colBodyRight] >= 43 && tileMap[rowFeet][colBodyRight] <= 48)
                            hitTile(colBodyRight, rowFeet, tileMap[rowFeet][colBodyRight]);

                            // death
                        else if (tileMap[rowFeet][colBodyLeft] == 42 || tileMap[rowFeet][colBodyRight] == 42) die();

                            // walls
                        else if (onGround && playerY % 18 <= 2) {
                            // Flat ground with no slope ride: after pickups and spikes, a fall
                            // lands when the feet are at most 2 pixels into the row, and the feet
                            // are snapped to the row's top edge.
                            pendingY = velocityY = 0;
                            playerY = rowFeet * 18;
                            setAngle(0);
                            onGround = false;
                        }
                    }
                }

                // reset for slope right (not side)
                if (onSlopeRight && (tileMap[rowBottomRight][colFootRight] < 19 || tileMap[rowBottomRight][colFootRight] > 24)
                        && (tileMap[rowFeet][colBodyRight] < 19 || tileMap[rowFeet][colBodyRight] > 24)) {
                    // Off a right-side slope entirely (neither probe on ids 19 to 24): moving
                    // right launches along the slope, otherwise the angle flattens. At 90 degrees
                    // the box first moves 2 pixels back left. Example at 45 with velocityX 2048:
                    // sine and cosine are both 181, giving velocityY -1448 and velocityX 1448.
                    if (velocityX > 0) {
                        if (angle == 90)
                            playerX -= 2;
                        velocityY = -(velocityX * sine(angle)) >> 8;
                        velocityX = (velocityX * cosine(angle)) >> 8;
                        airborne = true;
                        onGround = false;
                        syncVelocity();
                    } else
                        setAngle(0);

                    onSlopeRight = false;
                }

                // reset for slope left (not side)
                if (onSlopeLeft && (tileMap[rowBottomLeft][colFootLeft] < 25 || tileMap[rowBottomLeft][colFootLeft] > 30)
                        && (tileMap[rowFeet][colBodyLeft] < 25 || tileMap[rowFeet][colBodyLeft] > 30)) {
                    // The mirror case for a left-side slope (ids 25 to 30); at 270 degrees the box
                    // moves 2 pixels right first.
                    if (velocityX < 0) {
                        if (angle == 270)
                            playerX += 2;
                        velocityY = -(velocityX * sine(angle)) >> 8;
                        velocityX = (velocityX * cosine(angle)) >> 8;
                        airborne = true;
                        onGround = false;
                        syncVelocity();
                    } else
                        setAngle(0);
                    onSlopeLeft = false;
                }
            }
            // nothing solid under the player
            if (playerY >= 0 && !airborne && tileMap[rowBottomRight][colFootRight] < 19 &&
                    tileMap[rowFeet][colBodyLeft] < 19 && tileMap[rowFeet][colBodyRight] < 19 &&
                    tileMap[rowBottomLeft][colFootLeft] < 19) {
                // After the loop: with no solid tile at any foot probe and not rising, the falling
                // phase starts so gravity applies next tick.
                onGround = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Draws the current state, and some paints also advance the game: the loading screen loads one
     * resource group per call and then moves to state 2, the logo moves on after 30 frames, the
     * level banner starts music and sets hudReady, popups rise, and states 13 and 14 change state
     * or quit directly.
     */
    public void paint(Graphics g) {
        Font defaultFont;
        switch (state) {
            case 0: //等待載入資源

                // The splash logo is loaded again on every loading frame while authImage is null.
                if (authImage == null) {
                    try {
                        splashLogo = Image.createImage("/res/pic/iscreen.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // run() has no case for state 0; the repaint at the end of each tick calls this
                // once per frame, one load step per call.
                if (loadStep == 0) {
                    playerImageA = loadImage("pa");
                } else if (loadStep == 1) {
                    try {
                        tilesetImage = Image.createImage("/res/pic/map.png");
                    } catch (IOException e) {
                        System.out.println("load map.png error!!");
                    }
                    playerImageB = loadImage("pb");
                } else if (loadStep == 2) {
                    digitImage = loadImage("n");
                    hudBarImage = loadImage("sb");
                } else if (loadStep == 3) {
                    timeBarImage = loadImage("gt");
                    bulletImage = loadImage("b");
                } else if (loadStep == 4) {
                    popupImage = loadImage("s");
                    bottomBarImage = loadImage("gb");

                } else if (loadStep == 5) {
                    menuImage = loadImage("m" + languageIndex);
                }

                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                defaultFont = Font.getDefaultFont();
                g.setColor(0x0);
                g.drawString(loadingTexts[languageIndex], screenWidth / 2, 75, Graphics.HCENTER | Graphics.TOP);
                g.drawString("(C) 2004 Starlit", screenWidth / 2, screenHeight - defaultFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
                g.drawImage(splashLogo, screenWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
                g.drawRect(14, 95, 101, 6);
                g.setColor(74, 140, 251);
                // The outline's inner width is 100 pixels, so step 5 (5 * 20) fills it.
                g.fillRect(15, 96, loadStep * 20, 5);
                // Step 5 is drawn before the switch, so the full bar shows for one frame.
                if (loadStep == 5) {
                    state = 2; //進入遊戲片頭

                }
                loadStep++;

                break;
            case 2:  // game logo
                // Drops the authImage reference and requests garbage collection before the
                // full-screen logo is loaded.
                authImage = null;
                System.gc();
                if (titleLogoImage == null)
                    titleLogoImage = loadImage("logo" + languageIndex);
                g.drawImage(titleLogoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                logoFrames++;
                if (logoFrames == 1) {
                }
                // About 30 frames of logo, then the level map.
                if (logoFrames >= 30)
                    setState((byte) 5);
                break;
            case 5: //主選單
                introTicks++;
                if (introTicks == 10) {
                }

                if (menuBgImage == null) {
                    menuBgImage = loadImage("gm");
                }
                // The map background is the top-left 128x128 of gm.png; the level icon is the
                // 11x11 cell just right of it at x 128.
                drawClipped(g, 0, 0, menuBgImage, 0, 0, screenWidth, screenHeight);
                // Icons for every level up to levelIndex; the current one is skipped on blink
                // frames so it flashes.
                for (int i = 0; i <= levelIndex; i++)
                    if (i != levelIndex || (i == levelIndex && !blink)) {
                        drawClipped(g, levelIconPos[i][0], levelIconPos[i][1], menuBgImage, screenWidth, 0, 11, 11);
                    }
                break;
            case 6: //遊戲中

                // Left margin: e.g. playerX 30 with cameraX 0 is under 50, so cameraX = -(30 - 50)
                // = 20, which the clamp below then limits to 1.
                if (playerX + cameraX < leftBound) {
                    cameraX = -(playerX - leftBound);
                } else if (playerX + rightBound > screenWidth - cameraX) {
                    // Right margin: e.g. playerX 300 with cameraX 0 gives 368 > 128, so cameraX =
                    // -(300 + 68 - 128) = -240 and the player is drawn at x 60. The clamps below
                    // keep the map edges on screen: a 720-pixel-wide map never scrolls past 128 -
                    // 720 = -592.
                    cameraX = -(playerX + rightBound - screenWidth);
                }

                // keep map within left and right border
                if (mapWidthPx + cameraX < screenWidth)
                    cameraX = -(mapWidthPx - screenWidth);
                else if (cameraX > 1)
                    cameraX = 1;

                //keep video within U and D border
                if (playerY + cameraY < topBound) {
                    // Same scheme vertically: e.g. playerY 342 gives cameraY = -(342 + 58 - 115) =
                    // -285, drawing the feet at y 57, clamped so the map bottom never rises above
                    // the time bar.
                    cameraY = -(playerY - topBound);
                } else if (playerY + bottomBound > playAreaHeight - cameraY) {
                    cameraY = -(playerY + bottomBound - playAreaHeight);
                }

                // keep map within U and D border
                if (mapHeightPx + cameraY < playAreaHeight)
                    cameraY = -(mapHeightPx - playAreaHeight);

                else if (cameraY > 1)
                    cameraY = 1;

                g.setColor(128, 255, 255);
                g.fillRect(0, 0, screenWidth, playAreaHeight);
                // The first visible tile comes from the camera offset; the loops then draw
                // visibleCols + 1 columns and visibleRows + 1 rows, from the far corner back to
                // the start.
                int startTileX = Math.max(-(cameraX / 18), 0);
                int startTileY = Math.max(-(cameraY / 18), 0);
                if (tilesetImage == null)
                    tilesetImage = loadImage("map");
                for (int x = startTileX + visibleCols; x >= startTileX; x--)
                    for (int y = startTileY + visibleRows; y >= startTileY; y--) {
                        if (x < mapCols && y < mapRows)
                        {
                            int tx, ty;
                            // The tileset is a grid 10 cells wide of 18-pixel tiles: id 48 is
                            // column 8, row 4.
                            tx = tileMap[y][x] % 10;
                            ty = tileMap[y][x] / 10;
                            drawClipped(g, cameraX + x * 18, cameraY + y * 18, tilesetImage, tx * 18, ty * 18, 18, 18);
                        }
                    }

                if (playerImageA == null)
                    playerImageA = loadImage("pa");

                if (playerImageB == null) {

                    playerImageB = loadImage("pb");
                }

                if (velocitySign == -1)
                    facingDir = 1; //set to left motion
                else if (velocitySign == 1)
                    facingDir = 0; //set to rightmotion

                // Dead shows frame 10 (x 180) from the sheet for the current facing; otherwise the
                // frame is (angleFrame + facingDir * 5) * 18, e.g. angle 330 facing left is frame
                // 9 at x 162.
                if (dead) {
                    if (facingDir == 1) {
                        drawClipped(g, cameraX + playerX, cameraY + playerY - 18, playerImageB, 180, 0, 18, 18);
                    } else {
                        drawClipped(g, cameraX + playerX, cameraY + playerY - 18, playerImageA, 180, 0, 18, 18);
                    }
                } else if (animDir == 1)
                    drawClipped(g, cameraX + playerX, cameraY + playerY - 18, playerImageA, (angleFrame + facingDir * 5) * 18, 0, 18, 18);
                else
                    drawClipped(g, cameraX + playerX, cameraY + playerY - 18, playerImageB, (angleFrame + facingDir * 5) * 18, 0, 18, 18);

                // Actors draw themselves with the camera offset; removed ones (posX -256) are
                // skipped.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].posX != -256) {
                        actors[i].paint(g, cameraX, cameraY);
                    }
                }

                //draw popups for extras
                if (popupImage == null)
                    popupImage = loadImage("s");

                // Popups rise 2 pixels per paint and go after 15 paints; i-- keeps the next
                // element from being skipped after a removal. Type 1 uses the second 22-pixel
                // frame and sits 7 pixels higher.
                for (int i = 0; i < pickups.size(); i++) {
                    int[] p = (int[]) pickups.elementAt(i);
                    drawClipped(g, cameraX + p[1] - 11, cameraY + p[2] - p[3] - p[0] * 7, popupImage, 22 * p[0], 0, 22, 17);
                    p[3] += 2;
                    if (p[3] == 30) {
                        pickups.removeElementAt(i);
                        i--;
                    }
                }

                // bullets
                if (bulletImage == null)
                    bulletImage = loadImage("b");
                // Shot positions are stored << 8, so >> 8 gives pixels.
                for (int i = 0; i < bullets.length; i++) {
                    if (bullets[i] != null)
                        g.drawImage(bulletImage, cameraX + (bullets[i][0] >> 8), cameraY + (bullets[i][2] >> 8), Graphics.TOP | Graphics.LEFT);
                }

                //draw the top status bar
                int x = 18;
                int y = 2;

                if (hudBarImage == null)
                    hudBarImage = loadImage("sb");
                g.drawImage(hudBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                int xgap = 6;    //number width gap
                if (digitImage == null)
                    digitImage = loadImage("n");

                // Two life digits, tens then units, at x 18 and 24 from 6-pixel cells in the digit
                // strip, e.g. 12 draws cells 1 and 2.
                if (extraLives >= 0) {
                    drawClipped(g, x, y, digitImage, 6 * (extraLives / 10 % 10), 0, 6, 9);
                    x += xgap;
                    drawClipped(g, x, y, digitImage, 6 * (extraLives % 10), 0, 6, 9);
                }

                x = 45;
                drawClipped(g, x, y, digitImage, 6 * (coinCount / 10 % 10), 0, 6, 9);
                x += xgap;
                drawClipped(g, x, y, digitImage, 6 * (coinCount % 10), 0, 6, 9);

                // Five score digits from x 98, e.g. 1340 shows 01340; digits above five places are
                // dropped.
                x = 92;
                for (int e = 5, p = 10000; e > 0; e--, p /= 10) {
                    x += xgap;
                    drawClipped(g, x, y, digitImage, 6 * (score / p % 10), 0, 6, 9);
                }

                if (timeBarImage == null)
                    timeBarImage = loadImage("gt");
                if (bottomBarImage == null)
                    bottomBarImage = loadImage("gb");

                //draw the bottom status bar
                if (elapsedSeconds <= 400) {
                    int timeBarHeight = 13;
                    drawClipped(g, 0, playAreaHeight, timeBarImage, 0, 0, screenWidth, timeBarHeight);
                    // Remaining time, 400 - elapsedSeconds, as three digits on the time bar; e.g.
                    // 37 seconds shows 363.
                    x = 54;
                    for (int e = 3, p = 100; e > 0; e--, p /= 10) {
                        x += xgap;
                        drawClipped(g, x, playAreaHeight + 2, digitImage, 6 * ((400 - elapsedSeconds) / p % 10), 0, 6, 9);
                    }
                }

                g.setColor(0);
                if (!hudReady) {
                    if (menuImage == null)
                        menuImage = loadImage("m" + languageIndex);
                    // level banner
                    if (languageIndex != 2) {
                        // Non-English banner: a 38-pixel left part, the level digit from x
                        // levelIndex * 25, then a 37-pixel right part; English uses one 75-pixel
                        // label and the digit 10 pixels after it.
                        drawClipped(g, (screenWidth - 100) / 2, (screenHeight - 50) / 2, menuImage, 200, 0, 38, 50);
                        drawClipped(g, (screenWidth - 100) / 2 + 38, (screenHeight - 50) / 2, menuImage, levelIndex * 25, 0, 25, 50);
                        drawClipped(g, (screenWidth - 100) / 2 + 63, (screenHeight - 50) / 2, menuImage, 238, 0, 37, 50);
                    } else {
                        drawClipped(g, (screenWidth - 100) / 2, (screenHeight - 50) / 2, menuImage, 200, 0, 75, 50);
                        drawClipped(g, (screenWidth - 100) / 2 + 85, (screenHeight - 50) / 2, menuImage, levelIndex * 25, 0, 25, 50);
                    }

                    // The first banner frame starts the level music.
                    if (fadeCounter == 0)
                        playMusic((byte) 1);

                    fadeCounter++;
                    // After five banner frames run() begins the gameplay ticks.
                    if (fadeCounter >= 5) {
                        System.gc();
                        hudReady = true;
                        fadeCounter = 0;
                    }
                }
                // check if game is paused
                if (paused)
                    state = 10;
                break;
            case 8:
                if (gameOverImage == null) {
                    gameOverImage = loadImage("go");
                }
                g.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 9:
                if (gameAllPassImage == null) {
                    gameAllPassImage = loadImage("gap");
                }
                g.drawImage(gameAllPassImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            // Pause redraws the play scene with the camera left where it was, then a strip across
            // the top and the animated pause panel; popups keep rising here because they advance
            // per paint.
            case 10: //paused
                g.setColor(128, 255, 255);
                g.fillRect(0, 0, screenWidth, playAreaHeight);
                startTileX = Math.max(-(cameraX / 18), 0);
                startTileY = Math.max(-(cameraY / 18), 0);
                if (tilesetImage == null)
                    tilesetImage = loadImage("map");
                for (int tx = startTileX + visibleCols; tx >= startTileX; tx--)
                    for (int ty = startTileY + visibleRows; ty >= startTileY; ty--) {
                        if (tx < mapCols && ty < mapRows)
                        {
                            int xx, yy;
                            xx = tileMap[ty][tx] % 10;
                            yy = tileMap[ty][tx] / 10;
                            drawClipped(g, cameraX + tx * 18, cameraY + ty * 18, tilesetImage, xx * 18, yy * 18, 18, 18);
                        }
                    }

                if (playerImageA == null)
                    playerImageA = loadImage("pa");

                if (playerImageB == null) {
                    playerImageB = loadImage("pb");
                }

                if (velocitySign == -1)
                    facingDir = 1; //set to left motion
                else if (velocitySign == 1)
                    facingDir = 0; //set to rightmotion

                if (dead) {
                    if (facingDir == 1) {
                        drawClipped(g, cameraX + playerX, cameraY + playerY - 18, playerImageB, 180, 0, 18, 18);
                    } else {
                        drawClipped(g, cameraX + playerX, cameraY + playerY - 18, playerImageA, 180, 0, 18, 18);
                    }
                } else if (animDir == 1)
                    drawClipped(g, cameraX + playerX, cameraY + playerY - 18, playerImageA, (angleFrame + facingDir * 5) * 18, 0, 18, 18);
                else
                    drawClipped(g, cameraX + playerX, cameraY + playerY - 18, playerImageB, (angleFrame + facingDir * 5) * 18, 0, 18, 18);


                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].posX != -256) {
                        actors[i].paint(g, cameraX, cameraY);
                    }
                }


                //draw popups for extras
                if (popupImage == null)
                    popupImage = loadImage("s");

                for (int i = 0; i < pickups.size(); i++) {
                    int[] p = (int[]) pickups.elementAt(i);
                    drawClipped(g, cameraX + p[1] - 11, cameraY + p[2] - p[3] - p[0] * 7, popupImage, 22 * p[0], 0, 22, 17);
                    p[3] += 2;
                    if (p[3] == 30) {
                        pickups.removeElementAt(i);
                        i--;
                    }
                }

                // bullets
                if (bulletImage == null)
                    bulletImage = loadImage("b");
                for (int i = 0; i < bullets.length; i++) {
                    if (bullets[i] != null)
                        g.drawImage(bulletImage, cameraX + (bullets[i][0] >> 8), cameraY + (bullets[i][2] >> 8), Graphics.TOP | Graphics.LEFT);
                }

                //draw the top status bar
                x = 18;
                y = 2;

                if (hudBarImage == null)
                    hudBarImage = loadImage("sb");
                g.drawImage(hudBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                xgap = 6;    //number width gap
                if (digitImage == null)
                    digitImage = loadImage("n");

                if (extraLives >= 0) {
                    drawClipped(g, x, y, digitImage, 6 * (extraLives / 10 % 10), 0, 6, 9);
                    x += xgap;
                    drawClipped(g, x, y, digitImage, 6 * (extraLives % 10), 0, 6, 9);
                }

                x = 45;
                drawClipped(g, x, y, digitImage, 6 * (coinCount / 10 % 10), 0, 6, 9);
                x += xgap;
                drawClipped(g, x, y, digitImage, 6 * (coinCount % 10), 0, 6, 9);

                x = 92;
                for (int e = 5, p = 10000; e > 0; e--, p /= 10) {
                    x += xgap;
                    drawClipped(g, x, y, digitImage, 6 * (score / p % 10), 0, 6, 9);
                }

                if (timeBarImage == null)
                    timeBarImage = loadImage("gt");
                if (bottomBarImage == null)
                    bottomBarImage = loadImage("gb");

                //draw the bottom status bar
                if (elapsedSeconds <= 400) {
                    int timeBarHeight = 13;
                    drawClipped(g, 0, playAreaHeight, timeBarImage, 0, 0, screenWidth, timeBarHeight);
                    x = 54;
                    for (int e = 3, p = 100; e > 0; e--, p /= 10) {
                        x += xgap;
                        drawClipped(g, x, playAreaHeight + 2, digitImage, 6 * ((400 - elapsedSeconds) / p % 10), 0, 6, 9);
                    }
                }

                if (panelImage == null)
                    panelImage = loadImage("gp");
                if (stripImage == null)
                    stripImage = loadImage("ggs");

                // 22 copies 8 pixels apart cover 176 pixels, more than the 128-pixel width.
                for (int c = 0; c < 22; c++) {
                    g.drawImage(stripImage, c * 8, 0, Graphics.TOP | Graphics.LEFT);
                }

                // The panel image holds three equal frames side by side; walkFrames[walkFrame]
                // picks one.
                x = panelImage.getWidth() / 3;
                y = panelImage.getHeight();
                drawClipped(g, (screenWidth - x) / 2, (playAreaHeight - y) / 2, panelImage, x * walkFrames[walkFrame], 0, x, y);
                break;
            case 11: //help panel

                String title = "";
                int lineSpacing = font.getHeight();
                g.setColor(0xF4FFC1);
                g.setFont(font);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0x000000);

                g.drawString(helpTitles[languageIndex], screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                if (tabIndex == 0)
                    title = rulesTitles[languageIndex];
                else if (tabIndex == 1)
                    title = controlsTitles[languageIndex];
                else if (tabIndex == 2)
                    title = aboutTitles[languageIndex];

                // Header arrows: page 1 of tab 0 shows only the lower arrow, tabs 0 and 1
                // otherwise both, and tab 2 only the upper one.
                if (tabIndex == 0 && pageNum == 1) {
                    drawHeader(g, title, false, true);
                } else if (pageNum < 5 && tabIndex != 2) {
                    drawHeader(g, title, true, true);
                } else {
                    drawHeader(g, title, true, false);
                }

                int pgLinesAt = (pageNum - 1) * 5;
                int linesPage = 5;

                // Lines start one font height below the header band and are spaced a font height
                // plus 5 pixels apart.
                for (int f = 0; f < linesPage && pgLinesAt < pageTexts[languageIndex][tabIndex].length; f++, pgLinesAt++) {
                    g.drawString(pageTexts[languageIndex][tabIndex][pgLinesAt], 5, 17 + lineSpacing + f * (lineSpacing + 5),
                            Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 12:
                g.setColor(0xF4FFC1);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Lists the names from RecordStoreHelper.getNames(), centered across and stacked
                // from above the middle; e.g. with 3 names the first sits at 64 - 2 * font height.
                String[] recordnames = RecordStoreHelper.getNames();
                if (recordnames != null && recordnames.length != 0) {
                    g.setColor(0);
                    g.setFont(font);

                    for (int k = 0; k < recordnames.length; k++) {
                        int strWidth = font.stringWidth(recordnames[k]);
                        g.drawString(recordnames[k], (screenWidth - strWidth) / 2, screenHeight / 2 - font.getHeight() * (recordnames.length - 1) + k * font.getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;

            // Draws the authentication screen and moves to the logo (state 2); if that throws, it
            // draws an error line and goes to state 14, which quits.
            case 13:  // auth process

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                defaultFont = Font.getDefaultFont();

                g.setColor(0xffff00);
                String p = "身份认证中...";
                g.drawString(p, (screenWidth - defaultFont.stringWidth(p)) / 2, 120 - defaultFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                g.drawString("(C) 2004 Starlit", (screenWidth - defaultFont.stringWidth("(C) 2004 Starlit")) / 2, screenHeight - defaultFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(authImage, (screenWidth - authImage.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
                try {
                    System.out.println("pass");
                    setState((byte) 2);
                } catch (Exception e) {
                    String p2 = "使用者代码 错误!!...";
                    g.drawString(p2, (screenWidth - defaultFont.stringWidth(p2)) / 2, 120 - defaultFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    setState((byte) 14);

                }
                break;
            // Blocks the painting thread for a second, then quits the application.
            case 14://sleep
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                midlet.quit();
                break;
            case 15: // in-game menu
                //clear the screen
                g.setColor(79, 175, 239);
                g.fillRect(0, 0, screenWidth, screenHeight);
                font = Font.getDefaultFont();

                g.setFont(font);
                // The cursor is the tileset cell tile 48 uses, 20 pixels left of the labels and
                // one row (font height + 5) down per item.
                drawClipped(g, (screenWidth - font.stringWidth(newGameLabels[languageIndex])) / 2 - 20, (font.getHeight() + 5) * menuCursor,
                        tilesetImage, 18 * 8, 18 * 4, 18, 18);
                g.setColor(0);
                g.drawString(newGameLabels[languageIndex], (screenWidth - font.stringWidth(newGameLabels[languageIndex])) / 2, 0,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(continueLabels[languageIndex], (screenWidth - font.stringWidth(newGameLabels[languageIndex])) / 2, 0 + font.getHeight() + 5,
                        Graphics.TOP | Graphics.LEFT);
                // The sound item names the action it takes: while sound is on it shows
                // soundOffLabels.
                if (soundOn) {
                    g.drawString(soundOffLabels[languageIndex], (screenWidth - font.stringWidth(newGameLabels[languageIndex])) / 2, 0 + font.getHeight() * 2 + 10,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(soundOnLabels[languageIndex], (screenWidth - font.stringWidth(newGameLabels[languageIndex])) / 2, 0 + font.getHeight() * 2 + 10,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.drawString(helpLabels[languageIndex], (screenWidth - font.stringWidth(newGameLabels[languageIndex])) / 2, 0 + font.getHeight() * 3 + 15,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(exitLabels[languageIndex], (screenWidth - font.stringWidth(newGameLabels[languageIndex])) / 2, 0 + font.getHeight() * 4 + 20,
                        Graphics.TOP | Graphics.LEFT);

                // The menu player cycles frames 0 to 4.
                if (titleFrame >= 5)
                    titleFrame = 0;
                // The scrolling tiles move 1 pixel left per frame and come back at x 128 once they
                // reach -18, fully off the left edge.
                if (titleScrollA <= -18) titleScrollA = 128;
                if (titleScrollB <= -18) titleScrollB = 128;
                // decorative tiles
                drawClipped(g, 19, 18 * 5 + 2, tilesetImage, 108, 18, 18, 18);
                drawClipped(g, 37, 18 * 5 + 2, tilesetImage, 144, 18, 18, 18);
                drawClipped(g, 92, 18 * 5 + 2, tilesetImage, 108, 18, 18, 18);
                drawClipped(g, 110, 18 * 5 + 2, tilesetImage, 144, 18, 18, 18);

                // scrolling tiles
                drawClipped(g, titleScrollB, 110, tilesetImage, 90, 18, 18, 18);
                drawClipped(g, titleScrollA, 18 * 5 + 2, tilesetImage, 18, 0, 18, 18);
                drawClipped(g, titleScrollA, 110, tilesetImage, 54, 0, 18, 18);
                //draw the hero
                drawClipped(g, 0, 110, playerImageB, 18 * titleFrame, 0, 18, 18);

                titleFrame++;
                titleScrollA--;
                titleScrollB--;
                break;

        }
    }

    /**
     * Plays /res/music/<id>.mid. With the same id and a live player it just starts that player
     * again; for a new id or no player it closes the old one and creates, prefetches and starts a
     * new one. Errors are swallowed, and nothing happens while sound is off, so turning sound back
     * on must call it again.
     */
    private void playMusic(byte bgMusicNumber) {
        if (soundOn)
            try {
                if (musicPlayer == null || bgMusicNumber != musicId) {

                    stopMusic();
                    musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/music/" + bgMusicNumber + ".mid"), "audio/midi");
                    musicPlayer.addPlayerListener(this);
                    musicPlayer.prefetch();
                    musicPlayer.start();
                    musicId = bgMusicNumber;
                    // Track 0 moves the game to state 3, which run() turns into a reset and the
                    // level map.
                    if (musicId == 0)
                    {
                        setState((byte) 3);
                    }

                } else {
                    musicPlayer.start();
                }

            } catch (Exception exception) {
            }

    }

    /**
     * Called by the Player on media events; only end-of-media is acted on.
     */
    public void playerUpdate(Player player, String event, Object eventData) {

        if (event == PlayerListener.END_OF_MEDIA)
        {
            // Track 0 is stopped at its end.
            if (musicId == 0) {
                try {
                    player.stop();
                } catch (MediaException e) {
                }
            }

            // The level-clear track (4) ending while still in state 7 moves to the next level;
            // skipping it by key leaves state 7 first.
            if (musicId == 4 && state == 7) {
                nextLevel();
            } else if (musicId == 1) // background music loops
            {
                // Track 1 loops by starting again from its end.
                try {
                    player.start();
                } catch (Exception exception) {
                    // A host that closes the player at its end cannot start it again: play anew.
                    musicPlayer = null;
                    playMusic((byte) 1);
                }
            }

        }
    }

    /**
     * Puts the player at rest for a start or restart of the current level: clears input,
     * velocities, camera, slope and death flags, shots, popups and the clock. It leaves the
     * position alone; loadLevel or the respawn code sets it. With the banner already shown it
     * restarts level music; otherwise it sets state 5, which setState(6) then overrides with 6.
     */
    private void resetLevel() {
        jumpHeld = brakeHeld = moveRightHeld = moveLeftHeld = false;

        // Camera 0 is corrected by the scroll clamps on the first paint.
        angle = velocityY = velocityX = cameraY = cameraX = 0;
        // Starts in the falling phase so the player drops onto whatever lies under the start
        // point.
        onGround = true;
        dead = airborne = onSlopeLeft = onSlopeRight = false;

        angleFrame = facingDir = 0;
        bullets = new int[4][];
        pickups = new Vector(2);
        // gameStartTime 0 makes updateElapsed() restart the 400-second clock on the next tick.
        pauseTime = gameStartTime = elapsedSeconds = 0;
        // The after-loop ground check in updatePhysics reads the probes even on a tick with no
        // movement, so they are refreshed here.
        updateTileIndices();
        if (hudReady) {
            playMusic((byte) 1);
        } else {
            setState((byte) 5);
        }
    }

    /**
     * Game loop on the background thread: sleep frameDelay, advance the current state one tick,
     * then repaint. It only leaves the loop when an exception escapes, which is swallowed.
     */
    public void run() {
        try {
            for (;;) {
                sleep(frameDelay);

                switch (state) {

                    // -1 paints once and moves to the loading state 0.
                    case -1:
                        this.repaint();
                        setState((byte) 0);
                        break;

                    case 1:
                        this.repaint();
                        setState((byte) 2);
                        break;
                    case 2: //片頭
                        this.repaint();
                        serviceRepaints();
                        break;

                    // State 3 resets lives and score, then shows the level map.
                    case 3:
                        setState((byte) 4);
                        setState((byte) 5);
                        break;

                    // Level map: without a full clear the current level starts by itself after
                    // about 21 ticks, on a tick where blink is true.
                    case 5: //主選單
                        blink = !blink;
                        splashTimer++;
                        if (splashTimer > 20 && blink) {
                            splashTimer = 0;
                            if (allPassFlag == 0) {
                                loadLevel("map" + (levelIndex + 1));
                                setState((byte) 4);
                                setState((byte) 6);
                            }
                        }
                        break;

                    // Only after the banner. Per tick: clock, input to speed, slope pull, physics,
                    // shots, actors, death fall, gravity.
                    case 6:
                        if (hudReady) {
                            if (!dead) {
                                updateElapsed();
                            }

                            // One jump per press: the flag is cleared even when jump() refuses it.
                            if (jumpHeld) {
                                jump();
                                jumpHeld = false;
                                animDir *= -1;
                            }

                            if (moveLeftHeld) {
                                tapCount++;
                                // While supported, tapCount hits 1 and resets every tick, so speed
                                // steps every tick; in the air it steps every third tick. Each
                                // step is 512 (2 pixels per tick) until maxSpeed.
                                if ((!airborne && !onGround && tapCount == 1) || tapCount == 3) {
                                    tapCount = 0;
                                    if (velocityX > -maxSpeed)
                                        velocityX -= 512;
                                }
                                animDir *= -1;
                            }

                            if (moveRightHeld) {
                                tapCount++;
                                if ((!airborne && !onGround && tapCount == 1) || tapCount == 3) {
                                    tapCount = 0;
                                    if (velocityX < maxSpeed)
                                        velocityX += 512;
                                }
                                animDir *= -1;
                            }

                            // Braking works only while supported, 512 per tick toward zero.
                            if (brakeHeld && !airborne && !onGround) {
                                if (velocityX >= 512)
                                    velocityX -= 512;
                                else if (velocityX <= -512)
                                    velocityX += 512;
                                else
                                    velocityX = 0;
                            }

                            if (fireRequested) {
                                fireBullet();
                                fireRequested = false;
                            }

                            // With no move or brake key held, every fourth tick moves speed 512
                            // toward zero, or to zero when within 512.
                            if (!brakeHeld && !moveLeftHeld && !moveRightHeld) {
                                if (velocityX != 0) {
                                    slideTimer++;
                                    if (slideTimer == 4) {
                                        slideTimer = 0;
                                        if (velocityX <= -512)
                                            velocityX += 512;
                                        else if (velocityX >= 512)
                                            velocityX -= 512;
                                        else
                                            velocityX = 0;
                                    }
                                }
                            }

                            // Slope pull: e.g. at 30 degrees sine is 127, slowing rightward speed
                            // by 127 each tick; at 330 it adds 127.
                            if (onSlopeLeft || onSlopeRight)
                                velocityX -= sine(angle);

                            // Saved for fireBullet(), which uses this tick's vertical movement.
                            prevPlayerY = playerY;

                            if (!dead) {
                                updatePhysics();
                                // Each shot keeps its old position for the segment test, then
                                // moves by its speed; shots farther than a screen width or a
                                // play-area height from the player are freed.
                                for (int f = 0; f < bullets.length; f++) {
                                    if (bullets[f] != null) {
                                        bullets[f][1] = bullets[f][0];
                                        bullets[f][3] = bullets[f][2];
                                        bullets[f][0] += bullets[f][4];
                                        bullets[f][2] += bullets[f][5];
                                        if (bullets[f][0] >> 8 > playerX + screenWidth ||
                                                bullets[f][0] >> 8 < playerX - screenWidth ||
                                                bullets[f][2] >> 8 > playerY + playAreaHeight ||
                                                bullets[f][2] >> 8 < playerY - playAreaHeight)
                                            bullets[f] = null;
                                    }
                                }
                                // update state of objects
                                for (int c = 0; c < actors.length; c++) {

                                    // Each live actor first learns whether it is on screen, then
                                    // updates; only visible ones can be shot or kill the player,
                                    // and one reporting offScreen is retired by posX -256.
                                    if (actors[c].posX != -256) {
                                        actors[c].updateVisible(cameraX, cameraY, screenWidth, playAreaHeight);

                                        actors[c].update();
                                        if (actors[c].visible) {
                                            for (int f = 0; f < bullets.length; f++) {


                                                // The actor gets the shot's current and previous
                                                // pixel positions; a hit frees the shot, scores 100
                                                // and raises a popup above the actor.
                                                if (bullets[f] != null &&
                                                        actors[c].checkCollision(bullets[f][0] >> 8, bullets[f][1] >> 8,
                                                                bullets[f][2] >> 8, bullets[f][3] >> 8)) {
                                                    bullets[f] = null;
                                                    score += 100;
                                                    pickups.addElement(new int[]{0, actors[c].posX + actors[c].width / 2, actors[c].posY - 18, 0});
                                                }
                                            }

                                            // Contact is tested at the centre of the player box.
                                            if (actors[c].containsPoint(playerX + 9, playerY - 9)) die();
                                        }

                                        if (actors[c].offScreen)
                                            actors[c].posX = -256;
                                    }
                                }
                            }
                            // While dead the player moves by velocityY alone, ignoring tiles,
                            // starting at -1024 so it hops up first. Once below the map it is game
                            // over with track 3, or a respawn at the last checkpoint; each sleep
                            // holds this thread and so the whole game.
                            if (dead) {
                                playerY += velocityY >> 8;
                                if (playerY > mapHeightPx) {
                                    sleep(1000);
                                    if (extraLives <= 0) {
                                        state = 8;
                                        playMusic((byte) 3);
                                    } else {
                                        resetLevel();
                                        playerX = spawnX;
                                        playerY = spawnY;
                                        sleep(1000);
                                    }
                                }
                            }

                            // Gravity adds 256 per tick up to maxVelocityY, and rising turns to
                            // falling once velocityY is 0 or more; e.g. a jump from rest at -1792
                            // reaches 0 after 7 ticks.
                            if ((airborne || onGround) && velocityY < maxVelocityY) {
                                velocityY += 256;
                                if (airborne)
                                    if (velocityY >= 0) {
                                        onGround = true;
                                        airborne = false;
                                        setAngle(0);
                                    }
                            }
                        }
                        break;

                    // After more than 20 ticks, back to the level map; game over also resets lives
                    // and score through state 4.
                    case 8: // gameOver
                    case 9: // game ALLPass

                        fadeCounter++;
                        if (fadeCounter > 20) {
                            fadeCounter = 0;
                            if (state == 8) {
                                setState((byte) 4);
                            }
                            setState((byte) 5);

                        }
                        break;

                    case 10: //paused

                        // The extra sleep makes the pause panel change every two frame delays.
                        walkFrame = (walkFrame + 1) % 4;
                        sleep(frameDelay);
                        break;

                    case 13:
                        this.repaint();
                        serviceRepaints();
                        break;
                    case 15:
                        this.repaint();
                        serviceRepaints();
                        break;

                    default:
                        break;
                }

                this.repaint();
            }
        } catch (Exception e) {

        }
    }
    // ..............................................................

    public void setAngle(int newAngle) {
        angle = newAngle;
        // Other angles (60, 75, 90, 270, 285, 300) show frame 0.
        switch (angle) {
            case 0:
                angleFrame = 0;
                break;

            case 30:
                angleFrame = 1;
                break;

            case 45:
                angleFrame = 2;
                break;

            case 315:
                angleFrame = 3;
                break;

            case 330:
                angleFrame = 4;
                break;

            default:
                angleFrame = 0;
                break;
        }
    }

    /**
     * Splits the speeds into whole pixels to move this tick and step signs; the remainder stays in
     * the velocity. >> 8 rounds toward negative infinity: velocityX -300 gives pendingX -2, while
     * 300 gives 1.
     */
    private void syncVelocity() {
        pendingX = velocityX >> 8;
        pendingY = velocityY >> 8;
        velocitySign = 0;
        velocityYSign = 0;
        if (velocityX > 0)
            velocitySign = 1;
        else if (velocityX < 0)
            velocitySign = -1;
        if (velocityY > 0)
            velocityYSign = 1;
        else if (velocityY < 0)
            velocityYSign = -1;
    }

    /**
     * Sleeps the calling thread; interruptions are ignored.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * The player is closed and dropped, so the next playMusic() always creates a fresh one.
     */
    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }
    // .............................................................

    private int readIntRecord(RecordStore r, int id) {

        // Assembles the record as a big-endian int, byte i shifted left by 24 - 8i; e.g. {0, 0, 0,
        // 5} gives 5. Record-store errors return 0, and other exceptions reach the caller, which
        // in the constructor falls back to level 0.
        int n = 0;
        try {
            byte[] b = r.getRecord(id);
            for (int i = 0; i < b.length; i++) {
                n = n + (b[i] << (32 - 8 * (i + 1)));
            }
            return n;
        } catch (RecordStoreException e) {

        }
        return n;
    }

    /**
     * Overwrites record id with RecordStoreHelper.toBytes(value); failures are ignored.
     */
    private void writeIntRecord(RecordStore r, int value, int id) {
        byte[] bytes = RecordStoreHelper.toBytes(value);
        try {
            r.setRecord(id, bytes, 0, bytes.length);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Reads bytes up to endToken, consuming it, and returns them as one char each; null at end of
     * stream or on an I/O error.
     */
    public String readToken(InputStream in, byte endToken) {
        try {
            StringBuffer tokenValue = new StringBuffer();
            int lastRead = in.read();
            while (lastRead != -1) {
                if (lastRead == endToken)
                    return tokenValue.toString();
                else
                    tokenValue.append((char) lastRead);

                lastRead = in.read();
            }
            // if we get here, something is wrong.
            return null;
        } catch (IOException e) {
            System.out.println("IOException : " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends value as a new record and returns its id, or -1 if the store refuses it.
     */
    private int addIntRecord(RecordStore r, int value) {
        int result = -1;
        byte[] bytes = RecordStoreHelper.toBytes(value);
        try {
            writeStatus = "before addRecord";
            result = r.addRecord(bytes, 0, bytes.length);
            addStatus = "addRecord ok";

        } catch (RecordStoreException e) {
        }
        return result;
    }

    /**
     * Example: playerX 40, playerY 72 (box spans x 40 to 57, y 54 to 71) gives head columns 2 and
     * 3, rowAbove 3, body columns 2 and 3, rowFeet 4, foot columns 2 and 3, and rows 3 for both
     * the top and the bottom side probes.
     */
    private void updateTileIndices() {
        // determine player tile index
        colHeadLeft = (playerX + 4) / 18;
        colHeadRight = (playerX + 18 - 4) / 18;
        rowAbove = (playerY - 18) / 18;
        colBodyLeft = (playerX + 2) / 18;
        colBodyRight = (playerX + 18 - 2) / 18;
        rowFeet = playerY / 18;
        colFootLeft = playerX / 18;
        rowTopLeft = (playerY - 18 + 4) / 18;
        rowBottomLeft = (playerY - 2) / 18;
        colFootRight = (playerX + 18) / 18;
        rowTopRight = (playerY - 18 + 4) / 18;
        rowBottomRight = (playerY - 2) / 18;
    }

    /**
     * After the last level (index 7) it saves the all-clear flag and shows state 9. Otherwise it
     * moves to the next level, saves the highest selectable level, clears hudReady so the banner
     * shows again, and resets, which lands on the level map.
     */
    private void nextLevel() {
        if (levelIndex == 7) {
            allPassFlag = 1;
            openStore("AllPassDB1");
            try {
                writeIntRecord(allPassStore, allPassFlag, 1);
            } catch (Exception e) {
            }
            closeStore(allPassStore);
            setState((byte) 9);
        } else {
            levelIndex++;

            if (allPassFlag == 1) {
                maxLevel = 7;
            } else {
                maxLevel = levelIndex;
            }
            hudReady = false;
            openStore("LevelDB1");
            try {
                writeIntRecord(levelStore, maxLevel, 1);
            } catch (Exception e) {
            }
            closeStore(levelStore);
            resetLevel();
        }
    }

    /**
     * Does the entry work for a state, then stores it: 4 resets lives to 5 and coins and score to
     * 0; 6 loads the map if none is loaded and resets the level; 7 starts the level-clear music or
     * advances at once; 11 and 12 choose a font.
     */
    private void setState(byte newState) {

        switch (newState) {
            case 4:
                extraLives = 5;
                coinCount = score = 0;
                break;
            case 6:
                if (tileMap == null) loadLevel("map" + (levelIndex + 1));

                resetLevel();
                break;
            case 7: //下一關
                if (soundOn) {
                    playMusic((byte) 4);
                } else {
                    // Without sound no end-of-media event comes, so the level advances at once and
                    // state stays as nextLevel() left it: 5, or 9 after the last level.
                    nextLevel();
                    sleep(1950);
                    return;
                }
                break;
            case 11:
            case 12:
                if (newState == 11) {
                    tabIndex = 0;
                    pageNum = 1;
                }

                // Takes the smallest bold system font whose two-character test string is at least
                // 10 pixels wide, stepping to medium and then to large when it is not.
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                if (font.stringWidth("測試") < 10) {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    if (font.stringWidth("測試") < 6) {
                        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    }
                }

                break;
        }
        state = newState;
    }

    /**
     * Closes the store; errors, including a store that never opened, are swallowed.
     */
    private void closeStore(RecordStore r) {
        try {
            r.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void hitTile(int x, int y, int id) {
        switch (id) {
            // Tiles 43 and 44 clear the level; zeroing the pending steps ends this tick's physics
            // loop, and run() stops ticking physics in state 7.
            case 43:
            case 44:
                setState((byte) 7);
                pendingX = pendingY = 0;
                break;

            // Extra life: the tile is taken and a type 1 popup rises from it.
            case 46:
                tileMap[y][x] = 0;
                extraLives++;
                pickups.addElement(new int[]{1, x * 18 + 8, y * 18, 0});
                break;
            // Checkpoint: 100 points, a popup, and the respawn point moves to where the player
            // touched it.
            case 47:
                tileMap[y][x] = 0;
                score += 100;
                pickups.addElement(new int[]{0, x * 18 + 8, y * 18, 0});
                spawnX = playerX;
                spawnY = playerY;
                break;
            // Coin: 20 points; the hundredth turns into an extra life and resets the count.
            case 48:
                tileMap[y][x] = 0;
                coinCount++;
                score += 20;
                if (coinCount == 100) {
                    coinCount = 0;
                    extraLives++;
                    pickups.addElement(new int[]{1, x * 18 + 8, y * 18, 0});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the death fall: a small upward hop, one life gone, movement flags cleared, the dead
     * sprite frame and track 2. run() stops physics and the clock while dead.
     */
    private void die() {
        velocityY = -1024;
        extraLives--;
        dead = airborne = true;
        onGround = false;
        jumpHeld = brakeHeld = moveRightHeld = moveLeftHeld = false;
        // Frame 10, the x 180 cell paint uses for the dead sprite.
        angleFrame = 5 * 2;
        playMusic((byte) 2);
    }

    /**
     * Puts the box's right edge on the left boundary of column colFootRight and stops horizontal
     * motion.
     */
    private void stopAtRightWall() {
        pendingX = 0;
        velocityX = 0;
        playerX = colFootRight * 18 - 18;
    }

    /**
     * Puts the box's left edge on the right boundary of column colFootLeft and stops horizontal
     * motion.
     */
    private void stopAtLeftWall() {
        pendingX = 0;
        velocityX = 0;
        playerX = colFootLeft * 18 + 18;
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted so source (cax, cay)
     * lands at (cx, cy), then restores a full-screen clip; e.g. source (36, 18) to (10, 20) draws
     * the image at (-26, 2).
     */
    static void drawClipped(Graphics g, int cx, int cy, Image img, int cax, int cay, int caw, int cah) {
        g.setClip(cx, cy, caw, cah);
        g.drawImage(img, cx - cax, cy - cay, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Grey title band at y 17. hasPrevious draws the upper arrow (arrowImage y 0) and hasNext the
     * lower one (y 6), each 11x5.
     */
    private void drawHeader(Graphics g, String text, boolean hasPrevious, boolean hasNext) {
        g.setColor(0xccccff);
        int headerTop = 17;
        g.fillRect(0, headerTop, screenWidth, font.getHeight());

        g.setColor(0x0);
        // The title sits 3 pixels above the band's bottom edge.
        g.drawString(text, 5, headerTop + font.getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);

        int arrowWidth = 11;
        int arrowHeight = 5;
        int arrowFrameHeight = 6;

        if (arrowImage == null)
            arrowImage = loadImage("ga");

        if (hasPrevious) {
            // Both arrows sit 13 pixels from the right edge, just above and just below the band's
            // middle.
            drawClipped(g, screenWidth - 13, headerTop + font.getHeight() / 2 - 6, arrowImage, 0, 0, arrowWidth, arrowHeight);
        }
        if (hasNext) {
            drawClipped(g, screenWidth - 13, headerTop + 2 + font.getHeight() / 2, arrowImage, 0, arrowFrameHeight, arrowWidth, arrowHeight);
        }
    }

    /**
     * Uses the first free of the four slots, or does nothing when all are in flight. A shot starts
     * at the box centre and moves at the player's speed plus 2048 (8 pixels per tick) along the
     * slope angle; e.g. facing right at angle 0 with velocityX 1024 it moves 3072, 12 pixels per
     * tick.
     */
    private void fireBullet() {
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i] != null) {
                continue;
            }
            bullets[i] = new int[6];
            bullets[i][0] = bullets[i][1] = (playerX + 9) << 8;
            bullets[i][2] = bullets[i][3] = (playerY - 9) << 8;
            switch (facingDir) {
                case 0:
                    bullets[i][4] = velocityX + ((cosine(angle) * 2048) >> 8);
                    // On a slope the shot also gets this tick's vertical movement (playerY -
                    // prevPlayerY, shifted << 8) plus the slope's rise; e.g. at 30 degrees the
                    // rise is 127 * -2048 >> 8 = -1016 facing right and +1016 facing left.
                    if (angle != 0)
                        bullets[i][5] = (playerY - prevPlayerY << 8) + ((sine(angle) * -2048) >> 8);
                    else
                        bullets[i][5] = 0;
                    break;
                case 1:
                    bullets[i][4] = velocityX - ((cosine(angle) * 2048) >> 8);
                    if (angle != 0)
                        bullets[i][5] = (playerY - prevPlayerY << 8) - ((sine(angle) * -2048) >> 8);
                    else
                        bullets[i][5] = 0;
                    break;
            }
            return;
        }
    }

    private void updateElapsed() {
        if (gameStartTime == 0L) {
            gameStartTime = new Date().getTime();
        }
        // A pending pause moves the start later by the paused time: started at 1000, paused at
        // 5000, resumed at 8000 gives start 4000, so elapsed reads 4 seconds.
        if (pauseTime > 0L) {
            gameStartTime = gameStartTime + new Date().getTime() - pauseTime;
            pauseTime = 0L;
        }

        // At 400 seconds the player dies; the clock is checked only while alive.
        elapsedSeconds = (int) ((new Date().getTime() - gameStartTime) / 1000L);
        if (elapsedSeconds >= 400) {
            die();
        }
    }

    /**
     * Returns null and prints the trace on failure; draw sites load again while the image is null.
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/res/pic/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Folds the angle into 0 to 90 and reads sinTable; angles between 15-degree steps round down.
     * Examples: sine(330) = -sinTable[2] = -0x7F and sine(200) = -sinTable[1].
     */
    private int sine(int angle) {
        if (angle <= 90)
            return sinTable[angle / 15];
        if (angle <= 180)
            return sinTable[(180 - angle) / 15];
        if (angle <= 270)
            return -sinTable[(angle - 180) / 15];
        else
            return -sinTable[(360 - angle) / 15];
    }

    /**
     * Same folding as sine() with the complementary angle: cosine(330) = sinTable[(90 - 30) / 15]
     * = sinTable[4] = 0xDD, and cosine(120) = -sinTable[2].
     */
    private int cosine(int angle) {
        if (angle <= 90)
            return sinTable[(90 - angle) / 15];
        if (angle <= 180)
            return -sinTable[(90 - (180 - angle)) / 15];
        if (angle <= 270)
            return -sinTable[(90 - (angle - 180)) / 15];
        else
            return sinTable[(90 - (360 - angle)) / 15];
    }

    /**
     * Opens LevelDB1, or AllPassDB1 for any other name, through RecordStoreHelper and keeps it in
     * the matching field; errors are swallowed, leaving that field as it was.
     */
    private void openStore(String name) {
        try {
            if (name.equals("LevelDB1")) {
                levelStore = RecordStoreHelper.openStore("LevelDB1");

                storeStatus = "lv open after!!!";
                storeInfo = RecordStoreHelper.getLastError();
                // A new, empty store gets one record holding 0, so record id 1 exists for the
                // later reads and writes.
                if (levelStore.getNumRecords() == 0) {
                    storeStatus = "before write int!!!";
                    savedLevel = addIntRecord(levelStore, 0);
                } else {
                    storeStatus = "level db has records!!!";
                }

            } else {
                allPassStore = RecordStoreHelper.openStore("AllPassDB1");

                if (allPassStore.getNumRecords() == 0) {

                    savedAllPass = addIntRecord(allPassStore, 0);
                }

            }

            storeStatus = "outside the if!!!";
        } catch (Exception e) {

            storeStatus = e.toString();
        }
    }

    // jumps when standing, or pushes off a vertical wall when riding up it
    private void jump() {
        // Allowed when supported (neither rising nor falling), or riding a wall at 270 degrees
        // with any non-zero tile in the column just left of the box, or at 90 with one in the
        // right foot column. The 1792 impulse (7 pixels per tick) is added to the current speed
        // and points away from the surface: at 0 velocityY gains -1792, at 90 velocityX gains
        // -1792, at 270 +1792.
        if ((!airborne && !onGround)
                || (angle == 270 && playerX > 0
                        && (tileMap[rowTopLeft][(playerX - 1) / 18] > 0 || tileMap[rowBottomLeft][(playerX - 1) / 18] > 0))
                || (angle == 90
                        && (tileMap[rowTopRight][colFootRight] > 0 || tileMap[rowBottomRight][colFootRight] > 0))) {
            velocityX += (sine(angle) * -1792) >> 8;
            velocityY += (cosine(angle) * -1792) >> 8;
            setAngle(0);
            airborne = true;
            onSlopeLeft = onSlopeRight = false;
        }
    }
}
