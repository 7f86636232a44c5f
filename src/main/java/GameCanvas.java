/*
 * Runs a tile-based side-scrolling platform game on a MIDP Canvas, with screens for a splash
 * loader, a level map menu, play, pause, a pause menu, help and game over, selected by the byte
 * field state. A thread started by the constructor loops forever: it sleeps frameDelay, advances
 * the logic for the current state (timer, input flags, per-pixel physics, shots, enemies, gravity)
 * and asks for a repaint, while paint draws whatever state holds. Key events arrive on the UI
 * thread and only set flags or switch state, and handleInput and updatePhysics consume those flags
 * on the next tick. Levels come from map resources, and the level reached is kept in a record
 * store so it survives restarts. Motion uses fixed-point values in 1/256 pixel units.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can drive run() on its own thread; the fields below are
 * shared between that thread and the UI thread's keyPressed, keyReleased and paint.
 */
public class GameCanvas extends Canvas implements Runnable
{
      /** Standard font **/
      public Font small = Font.getDefaultFont();
      /** Canvas graphics context **/
      public Graphics canvasGraphics;
      /**
       * The screen is taken as 128x128; playHeight leaves 13 px at the bottom for the time bar
       * that paint draws.
       */
      static int screenWidth=128, screenHeight=128, playHeight=screenHeight-13;
      /**
       * Tiles are 18x18 px. playerX is the sprite's left edge and playerY its bottom edge, so
       * halfTile and hitboxOffset give the centre point (playerX+9, playerY-9) that is used for
       * shots and enemy contact.
       */
      static byte tileWidth=18, tileHeight=18, halfTile=9, hitboxOffset=9;
      /**
       * Camera dead zone for paint: the player's left edge stays at least 50 px from the left of
       * the screen and 68 px from the right; vertically, playerY stays between 40 and 115-58=57 on
       * screen.
       */
      static int leftBound=50, rightBound=leftBound+tileWidth, topBound=40, bottomBound=topBound+tileHeight;
      /**
       * Extra tile columns and rows that paint draws past the first visible one: 128/18+1 = 8 and
       * 115/18+1 = 7, so 9 columns and 8 rows cover a view that is scrolled partway into a tile.
       */
      static int viewTilesX=(screenWidth/tileWidth)+1, viewTilesY=(playHeight/tileHeight)+1;
      /** State constants **/
      final static byte splashState=0, titleScreenState=1, gameMenuState=2, gameState=3, gameOverState=4,levelCompleteState=5,
      nextLevelState=6,pauseState=7,helpState=8,pauseMenuState=9;
      /**
       * setState runs entry actions for some states, while keyPressed and paint assign this field
       * directly when no entry action is wanted, as for pause.
       */
      private byte state;
      /* Intro variables */
      private int loadStep=0,frameCounter;
      /**
       * paint sets these to null once their screen is left, so the memory can be reclaimed.
       */
      private Image logoImage=null,titleImage=null,titleWideImage=null;
      private Image gameMenuImage,goImage,gapImage,stripImage;
      /**
       * Selected pause-menu row, 0 to 4, wrapped by keyPressed; the rows follow the order of
       * menuItems.
       */
      public int menuSel=0;
      /** Level completion checkpoints **/
      private int completed,maxLevel,currentLevel;
      /** Main fields **/
      private Skater skater;
      /**
       * coins wraps at 100 into an extra life; totalCoins counts the coin tiles (code 48) that
       * loadLevel reads.
       */
      private int coins,totalCoins,score,lives;
      /** Tile arrays **/
      private byte[][] tileMatrix;
      /**
       * Map size in tiles, read from the header of the level file.
       */
      private int levelCols,levelRows;
      /** Enemies **/
      private int[][][] enemyPosA={{{29,11,1,10,2},{28,20,10,0,2},{24,6,5,5,2}},{{67,8,0,10,2},{54,8,10,0,2},{46,6,0,10,2},{37,3,1,10,2},{4,2,1,0,1},{52,24,8,0,2},{12,33,10,0,2}},{{31,5,0,8,2},{34,5,0,8,2},{1,14,0,10,2},{46,22,0,10,2},{34,27,0,15,2}},{{22,39,10,0,2},{30,39,10,0,2},{12,30,5,5,2},{26,14,1,10,2}},{{31,26,5,5,2},{31,32,5,5,2},{44,19,1,10,2},{5,18,1,10,2},{25,9,0,15,2},{37,3,0,0,2}},{{24,16,10,0,2},{26,9,1,10,2},{6,6,1,8,2},{21,4,1,10,2},{78,4,1,15,2},{63,16,15,0,2}},{{19,22,1,10,2},{9,14,1,10,2},{21,8,10,0,2},{31,5,1,10,2},{40,3,1,10,2},{31,15,10,0,2},{29,19,1,10,2}},{{12,34,1,10,2},{31,36,10,0,2},{37,36,10,0,2},{75,24,5,5,2},{30,26,10,0,2},{11,20,10,0,2},{9,17,10,0,2},{6,14,10,0,2},{79,9,1,10,2}}};
      /**
       * The number of enemies built for each level, indexed like enemyPosA; each count equals the
       * number of five-value rows given for that level.
       */
      private int[] enemyAmounts={3,7,5,4,6,6,7,9};
      /**
       * Screen pixel position of each level's marker on the level map, one entry for each of
       * levels 0 to 7.
       */
      private static final int[][] markerPositions={{5,114},{30,109},{58,99},{84,88},{110,76},{88,50},{62,35},{85,8}};
      /**
       * Rebuilt by loadLevel. An enemy whose posX is -256 is treated as removed and skipped by
       * both run and paint.
       */
      private GameObject[] enemies;
      /* movement variable */
      public boolean upPressed,downPressed,leftPressed,rightPressed,airborne,grounded,firePressed;
      /**
       * Millisecond times from Date, where 0 means not set. updateTimer moves levelStartTime
       * forward by the length of each pause, so paused time is not counted.
       */
      private long levelStartTime,pauseStartTime;
      /**
       * Loaded by the splash steps; paint reloads any of these that are still null before drawing
       * with it.
       */
      private Image numbers,menuImage,levelPane,timebar,tileset,playerImageA,playerImageB,statusBar,shotImage,popup;
      /**
       * Tile indexes around the player's box, recomputed by setRows from playerX and playerY after
       * each pixel step.
       */
      private int aboveRow,feetRow,bottomRowRight,topRowLeft,topRowRight,rightEdgeCol,leftEdgeCol;
      /**
       * Positions are in pixels. spawnX/spawnY is where a respawn puts the player, and checkpoints
       * move it. maxSpeedY is in 1/256 px per tick, like every speed here, so 2560 means 10 px per
       * tick.
       */
      private int levelHeight,levelWidth,playerX,playerY,spawnX,spawnY,prevY,maxSpeedY,spin,shotDir;
      /**
       * Maps the pause spinner counter 0..3 onto the three frames of levelPane as 0,1,2,1.
       */
      private static final int[] spinImages={0,1,2,1};
      /**
       * Floating score and life labels, each an int[4] holding {kind, x, y, rise}.
       */
      private Vector popups;
      /**
       * Start tile {column,row} for each level. loadLevel converts it with (n+1)*18, so {0,18}
       * gives x=18 and y=342.
       */
      private int[][] startPositions={{0,18},{69,1},{0,2},{1,26},{1,32},{1,15},{1,26},{1,32}};
      /**
       * Shot slots, each null or {x, previous x, y, previous y, vx, vy} in 1/256 px.
       */
      private int[][] shots;
      /**
       * blink toggles every menu tick to flash the current level's marker. dying blocks input and
       * physics until the death fall ends.
       */
      private boolean blink,dying;
      /**
       * angle is the surface slope in degrees and angleStage the sprite frame that setAngle picks
       * for it. cameraY is the vertical screen offset.
       */
      private int playerCol,angleStage,angle,leftCol,rightCol,rightOverCol,bottomRowLeft,cameraY;
      /**
       * Flipped between 1 and -1 by handleInput while keys are held, which swaps the player sprite
       * between playerImageA and playerImageB.
       */
      private byte frame=1;
      /**
       * bumpedLeft/bumpedRight mark that the player is riding a slope found on that side. While
       * either is set, handleInput lets the slope angle change the speed.
       */
      private boolean bumpedLeft,bumpedRight,playSound=true,paused,done;
      /**
       * tapCount paces acceleration, and timeInSecs is the elapsed level time that updateTimer
       * computes.
       */
      private int playerSpeedX,tapCount,timeInSecs,menuFrame;
      /**
       * The single MIDI player for the current track; it is null when no track is loaded.
       */
      private Player player=null;
      /**
       * cameraX and cameraY are added to world coordinates, so they are zero or negative while the
       * view is scrolled. stepsLeft and stepsLeftY are the whole pixels still to move this tick,
       * and moveStep and moveStepY are their signs (-1, 0 or 1).
       */
      private int cameraX, stepsLeft, moveStep, speedY, stepsLeftY, moveStepY, slideTimer, maxSpeedX;
      /**
       * Tick length in ms: 150 when the java.vendor property is absent, 50 otherwise.
       */
      private static final int frameDelay=System.getProperty("java.vendor")==null?150:50;
      /** Slope surface heights per tile type and half-pixel column **/
      private static final byte[][] slopeH={new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],new byte[0],{1,2,3,4,5,6,7,8,9},{10,11,12,13,14,15,16,17,18},{2,4,6,8,10,12,14,16,18},{2,2,2,2,4,4,4,4,6},{8,8,10,12,14,16,20,24,32},{0,0,0,0,0,0,2,6,14},{18,17,16,15,14,13,12,11,10},{9,8,7,6,5,4,3,2,1},{18,16,14,12,10,8,6,4,2},{32,24,20,16,14,12,10,8,8},{6,4,4,4,4,2,2,2,2},{14,6,2,0,0,0,0,0,0}};
      /** Slope angles per tile type and half-pixel column **/
      private static final int[][] slopes={new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],new int[0],{30,30,30,30,30,30,30,30,30},{30,30,30,30,30,30,30,30,30},{45,45,45,45,45,45,45,45,45},{0,0,0,0,0,0,0,30,30},{30,45,45,45,45,60,60,75,75},{0,0,0,0,0,0,0,75,90},{330,330,330,330,330,330,330,330,330},{330,330,330,330,330,330,330,330,330},{315,315,315,315,315,315,315,315,315},{285,285,300,300,315,315,315,315,330},{330,330,0,0,0,0,0,0,0},{270,285,0,0,0,0,0,0,0}};

      /**
       * Order matters here. Progress is loaded before anything reads currentLevel, localeIndex is
       * set before setState(splashState) loads the first image through loadImage, and the thread
       * starts last so that run sees a fully set-up object.
       */
      public GameCanvas(Skater skater) {
            this.skater=skater;
            loadProgress();
            final String localeString = System.getProperty("microedition.locale");
            // Only an exact "ru-RU" or "uk-UA" selects the second or third string set. A null
            // locale, or any other one, uses the English strings, and localeIndex 0 also selects
            // the _en images.
            if(localeString!=null&&localeString.compareTo("ru-RU")==0) {
                  localeIndex = 1;
                  loadingTitle=loadingRU;
                  menuItems = menuItemsRU;
                  onoff = onoffRU;
                  helpText = helpTextRU;
            } else if(localeString!=null&&localeString.compareTo("uk-UA")==0) {
                  localeIndex = 2;
                  loadingTitle=loadingUK;
                  menuItems = menuItemsUK;
                  onoff = onoffUK;
                  helpText = helpTextUK;
            } else {
                  localeIndex = 0;
                  loadingTitle=loadingEN;
                  menuItems = menuItemsEN;
                  onoff = onoffEN;
                  helpText = helpTextEN;
            }
            setState(splashState);
            // Both caps equal 10 px per tick. handleInput limits horizontal acceleration by
            // maxSpeedX, and run stops adding gravity at maxSpeedY.
            maxSpeedY=2560;
            maxSpeedX=2560;
            new Thread(this).start();
      }
      /**
       * The file is chosen by currentLevel. Inside it, '!' opens a level name ending at '~'. The
       * name is followed by two 2-character ASCII fields, columns then rows, and then one
       * 2-character decimal code per tile, row by row.
       */
      public void loadLevel(final String levelToLoad) {
            InputStream stream=null;
            try {
                  // Each level has its own resource file, named by currentLevel+1, so levelToLoad
                  // only has to be found inside that file; setState passes "map" followed by the
                  // same number.
                  stream=getClass().getResourceAsStream("/res/map/"+(currentLevel+1)+".map");
                  boolean correctLevel = false;
                  int lastByteRead = stream.read();
                  // Scans one byte at a time. After a matching name, the loop stops with the
                  // stream just past '~', ready for the size fields; for example, a header of
                  // "6030" after the name gives 60 columns and 30 rows.
                  while(lastByteRead!=-1 && !correctLevel) {
                        if(lastByteRead=='!') {
                              final String levelName = this.readUntil(stream,(byte)'~').toLowerCase();
                              if(levelName.equals(levelToLoad.toLowerCase())) {
                                    System.out.println("now loading!! "+levelName);
                                    correctLevel = true;
                                    }

                              }
                        if(!correctLevel)lastByteRead=stream.read();
                  } // end while
                  // Reaching end of file means no name matched. The exception is caught below, so
                  // the level arrays are left as they were.
                  if(lastByteRead==-1) throw new Exception("unknown level : "+levelToLoad);
                  byte[] data=new byte[2];
                  stream.read(data);
                  String w=(new String(data,0,2)).trim();
                  stream.read(data);
                  final String h=(new String(data,0,2)).trim();
                  levelCols=Integer.parseInt(w);
                  levelRows=Integer.parseInt(h);
                  // For example, 60 columns give levelWidth 1080 px; paint uses these sizes to
                  // clamp the camera and run uses levelHeight to end the death fall.
                  levelWidth=levelCols*tileWidth;
                  levelHeight=levelRows*tileHeight;
                  // The start point is also the first spawn point, until a checkpoint tile
                  // replaces it.
                  spawnX=playerX=(startPositions[currentLevel][0]+1)*18;
                  spawnY=playerY=(startPositions[currentLevel][1]+1)*18;
                  // enemyAmounts[level] must not exceed the number of rows in enemyPosA[level].
                  // Each row's five values go to Rider in order.
                  enemies=new GameObject[enemyAmounts[currentLevel]];
                  for(int e=0;e<enemies.length;e++) {
                        enemies[e]=new Rider(enemyPosA[currentLevel][e][0],enemyPosA[currentLevel][e][1],enemyPosA[currentLevel][e][2],enemyPosA[currentLevel][e][3],enemyPosA[currentLevel][e][4],levelHeight);
                  }
                  // Rows come first in the index, so a tile is tileMatrix[row][col]; code 0 is
                  // empty.
                  tileMatrix=new byte[levelRows][levelCols];
                  for(int r=0;r<levelRows;r++) {
                        for(int c=0;c<levelCols;c++) {
                              if(stream.read(data)>0) {
                                    // Each code is two trimmed characters, so " 7" and "07" both
                                    // give 7. paint takes the tileset cell from code%10 and
                                    // code/10, which puts 48 in the fifth row and ninth column.
                                    byte tile=Byte.parseByte(new String(data,0,2).trim());
                                    if(tile==48) totalCoins++; // coin tile
                                    tileMatrix[r][c]=tile;
                              }
                        }
                  }
            } catch(Exception e) {System.out.println("Exception loading map file : "+e);e.printStackTrace();}
            finally {
                  // Close errors are ignored, so they cannot replace an error already reported
                  // above.
                  try { if(stream!=null) stream.close(); } catch(Exception e) {}
            }
      }
      /**
       * Starts a fresh run with 5 lives and zero score and coins. currentLevel and the saved
       * progress are left as they are, and the level itself is loaded only when the menu moves on
       * to gameState.
       */
      private void resetLevel() {
            lives=5;
            coins=0;
            score=0;
            done=false;
            setState(gameMenuState);
      }

      /**
       * Record 1 holds currentLevel and record 2 the completed flag, both as decimal text. A new
       * store gets two "0" records. Once completed is 1, every level up to 7 can be chosen;
       * otherwise the menu only reaches the saved level. On any exception the fields keep their
       * default of 0.
       */
      private void loadProgress() {
        byte[] data = null;
        RecordStore recordStore = null;
        try  {
            recordStore = RecordStore.openRecordStore("SKZ2", true);
            if(recordStore.getNumRecords()==0) {
              data = Integer.toString(0).getBytes();
              recordStore.addRecord(data, 0, data.length);
              recordStore.addRecord(data, 0, data.length);
            }
            else {
              data = recordStore.getRecord(1);
              currentLevel=Integer.parseInt(new String(data));
              data = recordStore.getRecord(2);
              completed=Integer.parseInt(new String(data));
              if(completed==1)  maxLevel=7;
              else maxLevel=currentLevel;
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e) {

            }
      }
      /**
       * Overwrites the two records that loadProgress created; nothing is written when the store
       * has no records.
       */
      private void saveProgress() {
            byte[] data;
            RecordStore recordStore = null;
            try {
                  recordStore = RecordStore.openRecordStore("SKZ2", true );
                  if(recordStore.getNumRecords()>0) {
                        data=Integer.toString(currentLevel).getBytes();
                        recordStore.setRecord(1,data,0,data.length);
                        data=Integer.toString(completed).getBytes();
                        recordStore.setRecord(2,data,0,data.length);
                  }
                  recordStore.closeRecordStore();
            } catch(Exception e) { e.printStackTrace(); }

      }
      /**
       * Keeps only the first pause start, so repeated pause keys before play resumes do not
       * shorten the counted pause; updateTimer consumes the value and clears it.
       */
      private void markPause() {
            if(pauseStartTime==0)pauseStartTime=(new Date()).getTime();
      }
      /**
       * After the last level (7), completed becomes 1 and currentLevel stays at 7. Otherwise the
       * next level becomes both the current and the highest reached. Progress is saved before the
       * switch to the ending image (completed is 1) or back to the level map.
       */
      private void nextLevel() {
            if(currentLevel==7) {
                  completed=1;
            }
            else {
                  currentLevel++;
                  maxLevel=currentLevel;
            }
            saveProgress();
            done=false;
            if( completed==1 ) {
                setState(nextLevelState);
            }
            else {
                setState(gameMenuState);
            }
      }
      /**
       * Runs the entry action for some states. For gameState, loadLevel must come before
       * resetPlayer, because resetPlayer's setRows reads the position that loadLevel has just set.
       */
      public void setState(final byte state) {
            this.state=state;
            switch(state) {
                  case splashState:
                        loadStep=0;
                        if(logoImage==null) logoImage=loadImage("iscreen");
                        break;
                  case gameState:
                        paused=false;
                        loadLevel("map"+(currentLevel+1));
                        resetPlayer();
                        break;
                  case gameOverState:
                        playTrack(trackGameOver);
                        break;
                  // nextLevel calls setState itself, so when this case returns, state already
                  // holds gameMenuState or nextLevelState. The 1 s sleep runs on the game loop
                  // thread when this is reached from collectItem.
                  case levelCompleteState:
                        frameCounter=0;
                        nextLevel();
                        playTrack(trackLevelComplete);
                        sleep(1000);
                        break;
                  case helpState:
                        helpCursor=1;
                        break;
                  default:
                        break;
            }
      }
      /**
       * Picked-up items are cleared from tileMatrix so each counts once, but the exit tiles stay.
       * Each popup is {kind, x, y, rise}, with kind 1 for a life and 0 for points.
       */
      private void collectItem(int col,int row,int type) {
          /** 43, 44 - level exit
                * 46 - extra life
                * 47 - checkpoint
                * 48 - coin */
              switch(type) {
                  case 43:
                  case 44:
                        // Clearing the remaining steps ends updatePhysics' per-pixel loop for this
                        // tick.
                        stepsLeftY=0;
                        stepsLeft=0;
                        setState(levelCompleteState);
                        break;
                  case 46:
                        tileMatrix[row][col]=0;
                        lives++;
                        popups.addElement(new int[] {1,col*tileHeight+8,row*tileWidth,0});
                        break;
                  case 47:
                        tileMatrix[row][col]=0;
                        score+=100;
                        popups.addElement(new int[] {0,col*tileHeight+8,row*tileWidth,0});
                        // The checkpoint saves the player's current pixel position as the spawn
                        // point, so a later death respawns here and not at the level start.
                        spawnX=playerX;
                        spawnY=playerY;
                        break;
                  case 48:
                        tileMatrix[row][col]=0;
                        coins++;
                        score+=20;
                        // Example: the 100th coin resets coins to 0, adds a life and shows a life
                        // popup; every coin adds 20 points.
                        if(coins==100) {
                              coins=0;
                              lives++;
                              popups.addElement(new int[] {1,col*tileHeight+8,row*tileWidth,0});
                        }
                        break;
                  default:
                        break;
            }
      }
      /**
       * Starts the death fall. speedY -1024 throws the player up 4 px per tick, and because
       * airborne is set, run's gravity then pulls the player down below the level, where run
       * respawns or ends the game. Held keys are cleared, and angleStage 10 matches the 180 px
       * sprite column that paint uses while dying.
       */
      private void killSkater() {
            playTrack(trackDeath);
            speedY=-1024;
            lives--;
            dying=true;
            airborne=true;
            grounded=false;
            upPressed=false;
            downPressed=false;
            rightPressed=false;
            leftPressed=false;
            angleStage=10;
      }
      /**
       * Draws the width x height area at (srcX,srcY) of the image at (x,y). It clips to the
       * destination rectangle and draws the whole image shifted by the source offset. The clip is
       * then reset to the full 128x128 screen, so any clip set by a caller is lost.
       */
      static void drawRegion(Graphics g,int x,int y,Image image,int srcX,int srcY,int width,int height) {
            g.setClip(x,y,width,height);
            g.drawImage(image,x-srcX,y-srcY,0);
            g.setClip(0,0,screenWidth,screenHeight);
      }
      private void drawCenteredImage(Image image,int y) {
            if(image!=null) canvasGraphics.drawImage(image,screenWidth/2,y,Graphics.HCENTER|Graphics.TOP);
      }
      private void drawCenteredText(String text,int y) {
            if(text!=null) canvasGraphics.drawString(text,screenWidth/2,y,Graphics.HCENTER|Graphics.TOP);
      }
      /**
       * Fills the first free slot and fires at most one shot; if all slots are in use, nothing
       * happens. The shot starts at the player's centre, in 1/256 px, with its previous position
       * equal to its current one.
       */
      private void fire() {
            for(int shot=0;shot<shots.length;shot++) {
                  if(shots[shot]!=null) continue;
                  shots[shot]=new int[6];
                  shots[shot][0]=(playerX+halfTile)<<8;
                  shots[shot][1]=(playerX+halfTile)<<8;
                  shots[shot][2]=(playerY-hitboxOffset)<<8;
                  shots[shot][3]=(playerY-hitboxOffset)<<8;
                  switch(shotDir) {
                        case 0:
                              // Direction 0 is to the right: 2048 (8 px per tick) along the slope
                              // is added to the player's speed. On flat ground cosOf(0)=256, so vx
                              // = playerSpeedX + 2048 and vy = 0.
                              shots[shot][4]=playerSpeedX+((cosOf(angle)*2048)>>8);
                              // On a slope, vy adds the player's last vertical move
                              // (playerY-prevY, scaled to 1/256 units) to the slope part. At 30
                              // degrees sinOf gives 127, and (127*-2048)>>8 = -1016.
                              if(angle!=0) shots[shot][5]=((playerY-prevY)<<8)+((sinOf(angle)*-2048)>>8);
                              else shots[shot][5]=0;
                              break;
                        case 1:
                              // Direction 1 mirrors direction 0 for a shot fired to the left.
                              shots[shot][4]=playerSpeedX-((cosOf(angle)*2048)>>8);
                              if(angle!=0) shots[shot][5]=((playerY-prevY)<<8)-((sinOf(angle)*-2048)>>8);
                              else shots[shot][5]=0;
                              break;
                        default:
                              break;
                  }
                  break;
            }
      }
      /**
       * Returns 256*cos(degrees) from the 15-degree sin table, by folding the angle into the first
       * quadrant; angles are expected in 0..360. Examples: cosOf(30) = sin[60/15] = sin[4] = 221,
       * and cosOf(330) = sin[(90-30)/15] = 221.
       */
      private int cosOf(int toConvert) {
            if(toConvert<=90) {
                  return sin[(90-toConvert)/15];
            } else if(toConvert<=180) {
                  return -sin[(90-(180-toConvert))/15];
            } else if(toConvert<=270) {
                  return -sin[(90-(toConvert-180))/15];
            } else {
                  return sin[(90-(360-toConvert))/15];
            }
      }
      /**
       * Builds /res/image/<name>.png. The images go, m and title_w have a file per language: _en
       * for localeIndex 0 and _uk for 2, while localeIndex 1 uses the plain name. Returns null
       * when the image cannot be created.
       */
      public static Image loadImage(final String name) {
            try {
                  final String nameExt;
                  // localized variants exist for go, m and title_w
                  if(localeIndex==0&&(name.compareTo("go")==0||name.compareTo("m")==0||name.compareTo("title_w")==0)) nameExt="/res/image/"+name+"_en.png";
                  else if(localeIndex==2&&(name.compareTo("go")==0||name.compareTo("m")==0||name.compareTo("title_w")==0)) nameExt="/res/image/"+name+"_uk.png";
                  else nameExt="/res/image/"+name+".png";
                  return Image.createImage(nameExt);
            } catch(final Exception e) {e.printStackTrace();return null;}
      }
      /**
       * Creates a MIDI player from a resource, then realizes and prefetches it so playTrack's
       * start() finds it ready. Returns null if the player cannot be created.
       */
      private Player loadMidi(String filename) {
            Player p = null;
            try {
                  p = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream(filename)),"audio/midi");
                  if (p.getState() == Player.UNREALIZED) p.realize();
                  if (p.getState() != Player.PREFETCHED) p.prefetch();
            } catch (Exception e) {}
            return p;
      }
      /**
       * Returns 256*sin(degrees), folded the same way as cosOf; the result is negative from 181 to
       * 359. Example: sinOf(315) = -sin[45/15] = -181.
       */
      private int sinOf(int toConvert) {
            if(toConvert<=90) {
                  return sin[(toConvert)/15];
            } else if(toConvert<=180) {
                  return sin[(180-toConvert)/15];
            } else if(toConvert<=270) {
                  return -sin[(toConvert-180)/15];
            } else {
                  return -sin[(360-toConvert)/15];
            }
      }
      /**
       * Jumps only from a surface (airborne and grounded both false), or from a vertical wall at
       * 270 or 90 degrees when a solid tile is beside the player on that side. The push of 1792 (7
       * px per tick) is perpendicular to the slope: on flat ground vx is unchanged and speedY
       * gains -1792, upward. Setting airborne starts the rising part of the jump.
       */
      private void jumpOff() {
            if((!airborne&&!grounded)||(angle==270&&playerX>0&&(tileMatrix[topRowLeft][(playerX-1)/tileWidth]>0||tileMatrix[bottomRowLeft][(playerX-1)/tileWidth]>0))||(angle==90&&(tileMatrix[topRowRight][rightOverCol]>0||tileMatrix[bottomRowRight][rightOverCol]>0))) {
                  playerSpeedX=playerSpeedX+((sinOf(angle)*-1792)>>8);
                  speedY=speedY+((cosOf(angle)*-1792)>>8);
                  setAngle(0);
                  airborne=true;
                  bumpedLeft=false;
                  bumpedRight=false;
            }
      }

      /**
       * Runs on the UI thread, so during play it only sets flags that handleInput reads on the
       * next tick. The pause keys assign state directly instead of calling setState, which leaves
       * the loaded level and the player untouched.
       */
      protected void keyPressed(final int key) {
            final int action=getGameAction(key);
            switch(state) {
                  case gameMenuState:
                        // Choosing a level by key is possible only after the game has been
                        // completed once; before that, run starts the saved level by itself.
                        if(completed==1) {
                              if(action==Canvas.UP) {
                                    // UP moves to a later level, up to maxLevel, and DOWN moves to
                                    // an earlier one.
                                    if(currentLevel<maxLevel) currentLevel++;
                              } else if(action==Canvas.DOWN) {
                                    if(currentLevel>0) currentLevel--;
                              } else if(action==Canvas.FIRE) {
                                 setState(gameState);
                                 // Processes pending paints at once, so the new level's first
                                 // frame is drawn before this handler returns.
                                 serviceRepaints();
                              }
                        }
                        break;
                case gameState:
                      // Keys are ignored during the death fall.
                      if(dying) break;
                      if(key==Canvas.KEY_POUND) {
                              state=pauseState;
                              markPause();
                              paused=true;
                        }
                        else if(key==Canvas.KEY_STAR) {
                              // pauseMusic acts only while playSound is true, so it must run
                              // before the flag is cleared; resumeMusic, the other way round,
                              // needs the flag set first.
                              if(playSound)
                              {
                                    pauseMusic();
                                    playSound=false;
                              }
                              else {
                                    playSound=true;
                                    resumeMusic();
                              }
                        }
                        else if(key==Canvas.KEY_NUM0) {
                              state=pauseMenuState;
                              markPause();
                              // loadStep is reused here as the pause menu's sprite frame counter.
                              loadStep=0;
                              paused=true;
                        }
                        else if(action==Canvas.DOWN) downPressed=true;
                        else if(action==Canvas.LEFT) leftPressed=true;
                        else if(action==Canvas.RIGHT) rightPressed=true;
                        else if(action==Canvas.UP) upPressed=true;
                        else if(action==Canvas.FIRE&&!paused) firePressed=true;
                        break;
                  case gameOverState:
                        if(action==Canvas.FIRE) {
                              // Waits 2 s, stops the game-over track and goes back to the level
                              // map with lives and score reset, at the same level.
                              sleep(2000);
                              stopMusic();
                              resetLevel();
                        }
                        break;
                    case pauseState:
                        if(key==Canvas.KEY_POUND) {
                              // Resuming clears the direction flags, because keyReleased ignores
                              // releases that happen during a pause.
                              state=gameState;
                              paused=false;
                              upPressed=false;
                              downPressed=false;
                              rightPressed=false;
                              leftPressed=false;
                        }
                        break;
                  case helpState:
                        // Both 0 and FIRE return to the pause menu and not straight to play.
                        if(key==Canvas.KEY_NUM0||action==Canvas.FIRE) {
                              state=pauseMenuState;
                        } else if(action==Canvas.UP) {
                              // helpCursor stays at 1 or above, because helpText[0] is the heading
                              // that paint draws on its own. DOWN works only while paint has
                              // reported that the last line is still off screen.
                              if(helpCursor>1) {
                                    helpCursor--;repaint();
                              }
                        } else if(action==Canvas.DOWN) {
                              if(helpCursor<helpText.length-1&&canHelpCycle) {
                                    helpCursor++;repaint();
                              }
                        }
                        break;
                    case pauseMenuState:
                        if(key==Canvas.KEY_NUM0) {
                              menuSel=0;
                              state=gameState;
                              paused=false;
                              upPressed=false;
                              downPressed=false;
                              rightPressed=false;
                              leftPressed=false;
                        }
                        else if(action==Canvas.UP) {
                              // The five rows wrap around in both directions.
                              if(--menuSel<0) menuSel=4;
                        }
                        else if(action==Canvas.DOWN) {
                              if(++menuSel>4) menuSel=0;
                        }
                        else if(action==Canvas.FIRE) {
                              switch(menuSel) {
                                    case 0:
                                          // New game sends the player back to the level map at the
                                          // same level, with lives and score reset.
                                          resetLevel();
                                          break;
                                    case 1:
                                          menuSel=0;
                                          state=gameState;
                                          paused=false;
                                          upPressed=false;
                                          downPressed=false;
                                          rightPressed=false;
                                          leftPressed=false;
                                          break;
                                    case 2:
                                          if(playSound)
                                          {
                                                pauseMusic();
                                                playSound=false;
                                          }
                                          else {
                                                playSound=true;
                                                resumeMusic();
                                          }
                                          break;
                                    case 3:
                                          setState(helpState);
                                          break;
                                    // Leaves the application through the owning Skater.
                                    case 4: skater.quit();break;
                                    default: break;
                              }
                        }
                        break;
                  default:
                        break;
                  }
            }

            /**
             * Clears the held direction flags. upPressed is also cleared by handleInput after one
             * jump, so holding the key does not repeat jumps.
             */
            protected void keyReleased(final int key) {
                  final int action=getGameAction(key);
                  if(state==gameState&&!dying) {
                        if(action==Canvas.UP) {
                              upPressed=false;
                        } else if(action==Canvas.DOWN) {
                              downPressed=false;
                        } else if(action==Canvas.LEFT) {
                              leftPressed=false;
                        } else if(action==Canvas.RIGHT) {
                              rightPressed=false;
                        }
                  }
            }

      /**
       * Moves the player one pixel at a time along x and y for this tick's whole speed, checking
       * tiles after each step so a fast player cannot pass through a tile. Codes 0..18 never count
       * as solid, 19..24 are slopes whose surface rises with x, 25..30 slopes that fall, 42 kills,
       * 43..48 go to collectItem, and other codes from 31 up block. The player is on a surface
       * when airborne and grounded are both false; airborne marks the rising part of a jump and
       * grounded the falling part.
       */
      private synchronized void updatePhysics() {
            try {
                  // Converts the current speeds into the pixel counts this loop works through.
                  computeSpeed();
                  while(!dying&&(stepsLeft!=0||stepsLeftY!=0)) {
                        /* move by one step */
                        if(stepsLeft!=0) {
                              playerX+=moveStep;
                              stepsLeft-=moveStep;
                        }
                        if(stepsLeftY!=0) {
                              playerY+=moveStepY;
                              stepsLeftY-=moveStepY;
                        }
                        // left bound
                        if(playerX<0) {
                              playerCol=0;
                              playerX=0;
                              stepsLeft=0;
                              playerSpeedX=0;
                              // right bound
                        }
                        else if(playerX+tileWidth>=levelCols*tileWidth) {
                              stepsLeft=0;
                              playerSpeedX=0;
                              playerX=(levelCols*tileWidth)-tileWidth-1;
                        }
                        // Tile indexes must follow each one-pixel move before the checks below
                        // read them.
                        setRows();
                        // collision on the left side
                        if(playerY>=tileHeight&&((tileMatrix[topRowLeft][playerCol]>=19)||(tileMatrix[bottomRowLeft][playerCol]>=19))) {
                              // A falling slope in the player's own column is ridden: playerY is
                              // put on its surface and the angle is taken from slopes. xPix>>1
                              // maps the 0..17 px offset within the tile onto the 9 table entries.
                              if(tileMatrix[bottomRowLeft][playerCol]>=25&&tileMatrix[bottomRowLeft][playerCol]<=30) {
                                    int xPix=playerX-playerCol*tileWidth;
                                    // Example: bottomRowLeft=5, tile 26, offset 4 gives index
                                    // 2, height 7, so topY = 90+18+1-7 = 102.
                                    int topY=bottomRowLeft*tileWidth+tileWidth+1-(slopeH[tileMatrix[bottomRowLeft][playerCol]][xPix>>1]);
                                    // Once on the slope (bumpedLeft), the player is pinned to the
                                    // surface even when above it, so it follows the slope down
                                    // instead of dropping off at each pixel. A fall that was under
                                    // way (grounded) stops here.
                                    if(playerY>topY||bumpedLeft) {
                                          playerY=topY;
                                          setAngle(slopes[tileMatrix[bottomRowLeft][playerCol]][xPix>>1]);
                                          if(grounded) {
                                                stepsLeftY=0;
                                                speedY=0;
                                                grounded=false;
                                          }
                                          bumpedLeft=true;
                                    }
                              }
                              else if(tileMatrix[bottomRowLeft][playerCol]>=19&&tileMatrix[bottomRowLeft][playerCol]<=24) {
                                    // A rising slope in the left column acts as a wall only when
                                    // the feet are at or below its surface at this offset.
                                    int xPix=playerX-playerCol*tileWidth;
                                    int topY=bottomRowLeft*tileHeight+tileHeight+1-(slopeH[tileMatrix[bottomRowLeft][playerCol]][xPix>>1]);
                                    if(playerY>=topY) {
                                          correctLeftMovement();
                                    }
                              }
                              else if(tileMatrix[topRowLeft][playerCol]>=43&&tileMatrix[topRowLeft][playerCol]<=48) {
                                    // An item beside the player is collected instead of blocking
                                    // movement.
                                    collectItem(playerCol,topRowLeft, tileMatrix[topRowLeft][playerCol]);
                              }
                              else if(tileMatrix[bottomRowLeft][playerCol]>=43&&tileMatrix[bottomRowLeft][playerCol]<=48) {
                                    collectItem(playerCol,bottomRowLeft, tileMatrix[bottomRowLeft][playerCol]);
                              }
                              else if(tileMatrix[topRowLeft][playerCol]==42||tileMatrix[bottomRowLeft][playerCol]==42) {
                                    // A code-42 tile at the left side kills on contact.
                                    killSkater();
                              }
                              else if(bumpedLeft) {
                                    // Leaving the slope sideways while moving left turns the
                                    // horizontal speed into an upward launch through the slope's
                                    // sine; the steps are then recomputed, so the loop continues
                                    // with the new speeds.
                                    if(playerSpeedX<0) {
                                          speedY=-(playerSpeedX*sinOf(angle))>>8;
                                          correctLeftMovement();
                                          airborne=true;
                                          grounded=false;
                                          computeSpeed();
                                    }
                                    bumpedLeft=false;
                              }
                              else {
                                    // An ordinary wall blocks when its upper tile is solid, or
                                    // when only the lower one is solid and the feet are 2 px or
                                    // more past a row boundary (playerY%18>=2).
                                    if(tileMatrix[topRowLeft][playerCol]>=19||((tileMatrix[topRowLeft][playerCol]<19)&&(playerY%tileHeight>=2))) {
                                          correctLeftMovement();
                                    }
                              }
                        }
                        // collision on the right side
                        if(playerY>=tileHeight&&(tileMatrix[topRowRight][rightOverCol]>=19||tileMatrix[bottomRowRight][rightOverCol]>=19)) {
                              // A rising slope just past the right edge is ridden, mirroring the
                              // left-side falling slope above.
                              if(tileMatrix[bottomRowRight][rightOverCol]>=19&&tileMatrix[bottomRowRight][rightOverCol]<=24) {
                                    int xPix=playerX+tileWidth-(rightOverCol)*tileWidth;
                                    int topY=bottomRowRight*tileHeight+tileWidth+1-(slopeH[tileMatrix[bottomRowRight][rightOverCol]][xPix>>1]);
                                    // Pinned to the surface once on the slope, as on the left, so
                                    // the player follows it up instead of being pushed off.
                                    if(playerY>topY||bumpedRight) {
                                          playerY=topY;
                                          setAngle(slopes[tileMatrix[bottomRowRight][rightOverCol]][xPix>>1]);
                                          if(grounded) {
                                                stepsLeftY=0;
                                                speedY=0;
                                                grounded=false;
                                          }
                                          bumpedRight=true;
                                    }
                              }
                              else if(tileMatrix[bottomRowRight][rightOverCol]>=25&&tileMatrix[bottomRowRight][rightOverCol]<=30) {
                                    // A falling slope on the right acts as a wall only when the
                                    // feet are below its surface.
                                    int xPix=playerX+tileWidth-rightOverCol*tileWidth;
                                    int topY;
                                    if(xPix<18) topY=bottomRowRight*tileHeight+tileHeight+1-(slopeH[tileMatrix[bottomRowRight][rightOverCol]][xPix>>1]);
                                    else topY=bottomRowRight*tileHeight+tileHeight+1-(slopeH[tileMatrix[bottomRowRight][rightOverCol]][(xPix-2)>>1]);
                                    if(playerY>topY) {
                                          correctRightMovement();
                                    }
                              }
                              else if(tileMatrix[topRowRight][rightOverCol]>=43&&tileMatrix[topRowRight][rightOverCol]<=48) {
                                    // Items on the right are collected instead of blocking
                                    // movement.
                                    collectItem(rightOverCol,topRowRight, tileMatrix[topRowRight][rightOverCol]);
                              }
                              else if(tileMatrix[bottomRowRight][rightOverCol]>=43&&tileMatrix[bottomRowRight][rightOverCol]<=48) {
                                    collectItem(rightOverCol,bottomRowRight, tileMatrix[bottomRowRight][rightOverCol]);
                              }
                              else if(tileMatrix[topRowRight][rightOverCol]==42||tileMatrix[bottomRowRight][rightOverCol]==42) {
                                    killSkater();
                              }
                              else {
                                    // The mirror of the left side: moving right off a ridden slope
                                    // launches the player, otherwise the slope flag just clears.
                                    if(bumpedRight) {
                                          if(playerSpeedX>0) {
                                                speedY=-(playerSpeedX*sinOf(angle))>>8;
                                                correctRightMovement();
                                                airborne=true;
                                                grounded=false;
                                                computeSpeed();
                                          }
                                          bumpedRight=false;
                                    }
                                    else if(tileMatrix[topRowRight][rightOverCol]>=19||((tileMatrix[topRowRight][rightOverCol]<19)&&(playerY%tileHeight>=2))) {
                                          correctRightMovement();
                                    }

                              }
                        }
                        // head collision
                        if(playerY>=tileHeight&&(tileMatrix[aboveRow][leftEdgeCol]>30||tileMatrix[aboveRow][rightEdgeCol]>30)) {
                              // Only codes above 30 count here, so slope tiles never block the
                              // head.
                              if(tileMatrix[aboveRow][leftEdgeCol]>=43&&tileMatrix[aboveRow][leftEdgeCol]<=48) {
                                    collectItem(leftEdgeCol,aboveRow, tileMatrix[aboveRow][leftEdgeCol]);
                              }
                              else if(tileMatrix[aboveRow][rightEdgeCol]>=43&&tileMatrix[aboveRow][rightEdgeCol]<=48) {
                                    collectItem(rightEdgeCol,aboveRow, tileMatrix[aboveRow][rightEdgeCol]);
                              }
                              else if(tileMatrix[aboveRow][leftEdgeCol]==42||tileMatrix[aboveRow][rightEdgeCol]==42) {
                                    killSkater();
                              }
                              else if(airborne) {
                                    // Hitting the head while rising stops the rise and starts the
                                    // fall, with the head flush under the blocking row. Example:
                                    // playerY=100 gives aboveRow=4, so playerY becomes 108 and the
                                    // head top sits at 90, the bottom of row 4.
                                    stepsLeftY=0;
                                    playerY=(aboveRow+1)*tileHeight+tileHeight;
                                    if(speedY<0) speedY=0;
                                    setAngle(0);
                                    grounded=true;
                                    airborne=false;
                              }
                        }
                        // feet collision
                        if(playerY>=0&&(tileMatrix[feetRow][leftCol]>=19||tileMatrix[feetRow][rightCol]>=19)) {
                              // rising slope under the right foot
                              if(tileMatrix[feetRow][rightCol]>=19&&tileMatrix[feetRow][rightCol]<=24) {
                                    // xPix is capped at 16 so that xPix>>1 stays within the
                                    // 9-entry tables.
                                    int xPix=playerX+tileWidth-(rightCol)*tileWidth;
                                    if(xPix>16) xPix=16;
                                    int topY=feetRow*tileHeight+tileHeight-(slopeH[tileMatrix[feetRow][rightCol]][xPix>>1]);
                                    // Walking or landing onto the slope. If the player was
                                    // falling, the vertical speed is folded into horizontal speed
                                    // along the slope and the steps are recomputed; for example,
                                    // speedY 1024 on a 30 degree slope subtracts (1024*127)>>8 =
                                    // 508.
                                    if(!airborne&&(playerY>=topY||bumpedRight)) {
                                          playerY=topY;
                                          setAngle(slopes[tileMatrix[feetRow][rightCol]][xPix>>1]);
                                          if(grounded) {
                                                playerSpeedX=playerSpeedX-((speedY*sinOf(angle))>>8);
                                                stepsLeft=playerSpeedX>>8;
                                                if(playerSpeedX>0) moveStep=1;
                                                else if(playerSpeedX<0) moveStep=-1;
                                                stepsLeftY=0;
                                                speedY=0;
                                                grounded=false;
                                          }
                                          bumpedRight=true;
                                    }
                                    else if(!airborne) grounded=true;
                              }
                              // falling slope under the left foot
                              else if(tileMatrix[feetRow][leftCol]>=25&&tileMatrix[feetRow][leftCol]<=30) {
                                    // The falling slope under the left foot mirrors the right-foot
                                    // case; a negative offset is clamped to 0.
                                    int xPix=playerX-(leftCol)*tileWidth;
                                    if(xPix<0) xPix=0;
                                    int topY=feetRow*tileHeight+tileHeight-(slopeH[tileMatrix[feetRow][leftCol]][xPix>>1]);
                                    if(!airborne&&(playerY>=topY||bumpedLeft)) {
                                          playerY=topY;
                                          setAngle(slopes[tileMatrix[feetRow][leftCol]][xPix>>1]);
                                          if(grounded) {
                                                playerSpeedX=playerSpeedX-((speedY*sinOf(angle))>>8);
                                                stepsLeft=playerSpeedX>>8;
                                                if(playerSpeedX>0) moveStep=1;
                                                else if(playerSpeedX<0) moveStep=-1;
                                                stepsLeftY=0;
                                                speedY=0;
                                                grounded=false;
                                          }
                                          bumpedLeft=true;
                                    }
                                    else if(!airborne) grounded=true;
                              }
                              // flat floor
                              else if(!bumpedLeft&&!bumpedRight) {
                                    // Items under the feet are collected before any landing test.
                                    if(tileMatrix[feetRow][leftCol]>=43&&tileMatrix[feetRow][leftCol]<=48) {
                                          collectItem(leftCol,feetRow, tileMatrix[feetRow][leftCol]);
                                    }
                                    else if(tileMatrix[feetRow][rightCol]>=43&&tileMatrix[feetRow][rightCol]<=48) {
                                          collectItem(rightCol,feetRow, tileMatrix[feetRow][rightCol]);
                                    }
                                    else if(tileMatrix[feetRow][leftCol]==42||tileMatrix[feetRow][rightCol]==42) {
                                          killSkater();
                                    }
                                    else if(grounded&&(playerY%tileHeight<=2)) {
                                          // The player lands only while falling and no more than 2
                                          // px past a row boundary, and the feet snap to the top
                                          // of the floor row. Example: playerY=110 gives feetRow=6
                                          // and 110%18=2, so playerY becomes 108.
                                          stepsLeftY=0;
                                          speedY=0;
                                          playerY=(feetRow)*tileHeight;
                                          setAngle(0);
                                          grounded=false;
                                    }
                              }
                        }
                        // sliding from right slope
                        if(bumpedRight) {
                              // slide off slope into air
                              if((tileMatrix[bottomRowRight][rightOverCol]<19||tileMatrix[bottomRowRight][rightOverCol]>24)&&(tileMatrix[feetRow][rightCol]<19||tileMatrix[feetRow][rightCol]>24)) {
                                    // Leaving a right-side slope while moving right turns the
                                    // slope speed into a launch. At 30 degrees with playerSpeedX
                                    // 2560, speedY = -(2560*127)>>8 = -1270 and playerSpeedX
                                    // becomes (2560*221)>>8 = 2210. At 90 degrees the player is
                                    // first moved 2 px back from the wall.
                                    if(playerSpeedX>0) {
                                          if(angle==90) playerX-=2;
                                          speedY=-(playerSpeedX*sinOf(angle))>>8;
                                          playerSpeedX=playerSpeedX*cosOf(angle)>>8;
                                          airborne=true;
                                          grounded=false;
                                          computeSpeed();
                                    }
                                    else {
                                          // Without rightward speed, the player only straightens
                                          // out on the flat.
                                          setAngle(0);
                                    }
                                    bumpedRight=false;
                              }
                        }
                        // sliding from left slope
                        if(bumpedLeft) {
                              // slide off slope into air
                              if((tileMatrix[bottomRowLeft][playerCol]<25||tileMatrix[bottomRowLeft][playerCol]>30)&&(tileMatrix[feetRow][leftCol]<25||tileMatrix[feetRow][leftCol]>30)) {
                                    // The mirror of the right-side launch, for leaving a falling
                                    // slope while moving left; at 270 degrees the player first
                                    // moves 2 px right.
                                    if(playerSpeedX<0) {
                                          if(angle==270) playerX+=2;
                                          speedY=-(playerSpeedX*sinOf(angle))>>8;
                                          playerSpeedX=playerSpeedX*cosOf(angle)>>8;
                                          airborne=true;
                                          grounded=false;
                                          computeSpeed();
                                    }
                                    else {
                                          setAngle(0);
                                    }
                                    bumpedLeft=false;
                              }
                        }
                  }
                  // free fall when no solid tile is under the player
                  if(playerY>=0&&!airborne&&tileMatrix[bottomRowRight][rightOverCol]<19&&tileMatrix[feetRow][leftCol]<19&&tileMatrix[feetRow][rightCol]<19&&tileMatrix[bottomRowLeft][playerCol]<19) {
                        // After all the steps, a player on a surface with nothing solid under
                        // either foot or at either side's lower row starts to fall.
                        grounded=true;
                  }
            } catch(Exception e) {}
      }

       /**
        * Draws the screen for the current state. paint also advances several animations (splash
        * load steps, title delay, popup rise, level banner, pause-menu sprite), so their speed
        * follows the rate at which run asks for repaints.
        */
       public void paint(Graphics g) {
            int h=small.getHeight();
            canvasGraphics=g;
            g.setFont(small);
            switch(state) {
                  case splashState:
                        // The splash loads one group of images per frame, so the progress bar is
                        // drawn between loads. Steps 0 to 5 each add 20 px to the bar, and the
                        // paint after step 5 switches to the title without drawing anything.
                        if(loadStep==0) {
                              playerImageA=loadImage("pa");
                              playerImageB=loadImage("pb");
                        } else if(loadStep==1) {
                              tileset=loadImage("map");
                        } else if(loadStep==2) {
                              numbers=loadImage("n");
                              statusBar=loadImage("sb");
                        } else if(loadStep==3) {
                              timebar=loadImage("gt");
                              shotImage=loadImage("b");
                        } else if(loadStep==4) {
                              popup=loadImage("s");
                        } else if(loadStep==5) {
                              menuImage=loadImage("m");
                        }
                        if(loadStep>5) {
                              state=titleScreenState;
                              loadStep=0;
                              break;
                        }
                        g.setColor(0xffffff);
                        g.fillRect(0,0,screenWidth,screenHeight);
                        g.setColor(0);
                        drawCenteredImage(logoImage,8);
                        drawCenteredText(loadingTitle,75);
                        drawCenteredText("(c) Pixelbrook",screenHeight-h);
                        g.drawRect(14,95,101,6);
                        g.setColor(74,140,251);
                        g.fillRect(15,96,loadStep*20,5);
                        loadStep++;
                        break;
                  case titleScreenState:
                        // The splash logo is released once the title shows. The title stays for 30
                        // paints, after which resetLevel moves to the level map.
                        logoImage=null;
                        System.gc();
                        if(titleImage==null) {
                              titleImage=loadImage("title");
                        }
                        if(titleWideImage==null) {
                              titleWideImage=loadImage("title_w");
                        }
                        g.drawImage(titleImage,0,0,Graphics.TOP|Graphics.LEFT);
                        g.drawImage(titleWideImage,0,1,Graphics.TOP|Graphics.LEFT);
                        loadStep++;
                        if(loadStep>=30) {
                              resetLevel();
                        }
                        break;
                  case gameMenuState:
                        // The title images are dropped once the level map is reached.
                        titleImage=null;
                        titleWideImage=null;
                        System.gc();
                        // display screen
                        if(gameMenuImage==null) {
                              gameMenuImage=loadImage("gm");
                        }
                        drawRegion(g,0,0,gameMenuImage,0,0,screenWidth,screenHeight);

                        for(int i=0;i<=currentLevel;i++) {
                              // The current level's marker blinks as blink toggles. Markers are
                              // taken from the 11x11 cell to the right of the 128 px menu
                              // background.
                              if(i!=currentLevel||(i==currentLevel&&!blink)) {
                                       drawRegion(g,markerPositions[i][0],markerPositions[i][1],gameMenuImage,screenWidth,0,11,11);
                              }
                        }

                        serviceRepaints();
                        break;
                  case gameState:
                  {
                        // Horizontal follow. Example: playerX=200 with cameraX=0 exceeds the right
                        // bound, so cameraX = -(200+68-128) = -140 and the player is drawn at
                        // x=60.
                        if(playerX+cameraX<leftBound) {
                              cameraX=-(playerX-leftBound);
                        }
                        else if(playerX+rightBound>screenWidth-cameraX) {
                              cameraX=-(playerX+rightBound-screenWidth);
                        }
                        // Clamps the view to the level: it never shows past the right edge, and
                        // cameraX never rises above 1. With levelWidth 1080, cameraX stops at
                        // -(1080-128) = -952.
                        if(levelWidth+cameraX<screenWidth) {
                              cameraX=-(levelWidth-screenWidth);
                        }
                        else if(cameraX>1) cameraX=1;
                        // Vertical follow. Example: playerY=300 with cameraY=0 gives cameraY =
                        // -(300+58-115) = -243, so the feet are drawn at y=57.
                        if(playerY+cameraY<topBound) {
                              cameraY=-(playerY-topBound);
                        } else if(playerY+bottomBound>playHeight-cameraY) {
                              cameraY=-(playerY+bottomBound-playHeight);
                        }
                        if(levelHeight+cameraY<playHeight) {
                              cameraY=-(levelHeight-playHeight);
                        }
                        else if(cameraY>1) cameraY=1;
                        g.setColor(128,255,255);
                        g.fillRect(0,0,screenWidth,playHeight);
                        // First visible tile column and row; for example, cameraX -140 gives x=7.
                        // Tiles are drawn from the far corner back to this one, and indexes past
                        // the level are skipped.
                        int x=Math.max(-(cameraX/tileHeight),0),y=Math.max(-(cameraY/tileHeight),0);
                        if(tileset==null) tileset=loadImage("map");
                        for(int i=x+viewTilesX;i>=x;i--) {
                              for(int j=y+viewTilesY;j>=y;j--) {
                                    // The tile code picks the tileset cell: column code%10 and row
                                    // code/10, each 18 px.
                                    if(i<levelCols&&j<levelRows) drawRegion(g,cameraX+i*tileHeight,cameraY+j*tileWidth,tileset,(tileMatrix[j][i]%10)*18,(tileMatrix[j][i]/10)*18,18,18);
                              }
                        }
                        if(playerImageA==null) playerImageA=loadImage("pa");
                        if(playerImageB==null) playerImageB=loadImage("pb");
                        // The facing follows the last horizontal step. Sprite columns are
                        // (shotDir*5+angleStage)*18, which gives five angle frames per facing; the
                        // death frame sits at x=180.
                        if(moveStep==-1) shotDir=1;
                        else if(moveStep==1) shotDir=0;
                        if(dying)  {
                              if(shotDir==1) drawRegion(g,cameraX+playerX,cameraY+playerY-tileHeight,playerImageB,180,0,18,18);
                              else drawRegion(g,cameraX+playerX,cameraY+playerY-tileHeight,playerImageA,180,0,18,18);
                        }
                        else if(frame==1) drawRegion(g,cameraX+playerX,cameraY+playerY-tileHeight,playerImageA,(shotDir*5+angleStage)*18,0,18,18);
                        else drawRegion(g,cameraX+playerX,cameraY+playerY-tileHeight,playerImageB,(shotDir*5+angleStage)*18,0,18,18);
                        // Removed enemies, parked at posX -256, are not drawn.
                        for(int e=0;e<enemies.length;e++) if(enemies[e].posX!=-256) enemies[e].paint(g,cameraX,cameraY);
                        if(popup==null) popup=loadImage("s");
                        for(int i=0;i<popups.size();i++){
                              int[] pp=(int[])popups.elementAt(i);
                              // A popup rises 2 px per paint from its start and is removed after
                              // 15 paints, when rise reaches 30. kind picks its 22 px frame and
                              // lifts kind 1 another 7 px.
                              drawRegion(g,cameraX+pp[1]-11,cameraY+pp[2]-pp[3]-(pp[0]*7),popup,pp[0]*22,0,22,17);
                              pp[3]+=2;
                              if(pp[3]==30) {
                                    popups.removeElementAt(i);
                                    i--;
                              }
                        }
                        if(shotImage==null) shotImage=loadImage("b");
                        for(int sh=0;sh<shots.length;sh++) {
                              if(shots[sh]!=null) g.drawImage(shotImage,cameraX+(shots[sh][0]>>8),cameraY+(shots[sh][2]>>8),Graphics.LEFT|Graphics.TOP);
                        }
                        if(statusBar==null) statusBar=loadImage("sb");
                        g.drawImage(statusBar,0,0,Graphics.LEFT|Graphics.TOP);
                        x=18;
                        y=2;
                        int xgap=6;
                        if(numbers==null) numbers=loadImage("n");
                        if(lives>=0) {
                              // Digit d is taken from the 6x9 strip at x=d*6. Lives show two
                              // digits and are hidden once negative.
                              drawRegion(g,x,y,numbers,((lives/10)%10)*6,0,6,9);
                              drawRegion(g,x+=xgap,y,numbers,(lives%10)*6,0,6,9);
                        }
                        x=45;
                        drawRegion(g,x,y,numbers,((coins/10)%10)*6,0,6,9);
                        drawRegion(g,x+=xgap,y,numbers,(coins%10)*6,0,6,9);
                        x=92;
                        // Five score digits, from ten-thousands down, are drawn at x 98 to 122;
                        // 1230 shows as 01230, and larger scores show only their last five digits.
                        for(int i=5,z=10000;i>0;i--,z/=10) drawRegion(g,x+=xgap,y,numbers,((score/z)%10)*6,0,6,9);
                        if(timebar==null) timebar=loadImage("gt");
                        // The time bar shows 400 minus the elapsed seconds as three digits; for
                        // example, 57 s elapsed shows 343.
                        if(timeInSecs<=400) {
                              drawRegion(g,0,playHeight,timebar,0,0,screenWidth,13);
                              x=54;
                              y+=playHeight;
                              for(int i=3,z=100;i>0;i--,z/=10) drawRegion(g,x+=xgap,y,numbers,((400-timeInSecs)/z%10)*6,0,6,9);
                        }
                        g.setColor(0);
                        // Until done is set, each level start shows a banner from menuImage: a
                        // 75x50 label plus the level's 25x50 digit cell. After 5 paints the game
                        // track starts and done lets run begin updating the level.
                        if(!done) {
                              if(menuImage==null) menuImage=loadImage("m");
                              drawRegion(g,(screenWidth-100)/2,(screenHeight-50)/2,menuImage,200,0,75,50);
                              drawRegion(g,(screenWidth-100)/2+85,(screenHeight-50)/2,menuImage,(currentLevel)*25,0,25,50);
                              frameCounter++;
                              if(frameCounter>=5) {
                                    this.playTrack(trackGame);
                                    System.gc();
                                    done=true;
                                    frameCounter=0;
                              }
                        }
                        // Moves into the pause screen once keyPressed has marked the game paused.
                        if(paused) state=pauseState;
                        break;
                  }
                  case gameOverState:
                        if(goImage==null) goImage=loadImage("go");
                        g.drawImage(goImage,0,0,Graphics.TOP|Graphics.LEFT);
                        break;
                  // Shown after the last level is completed, for the 40 ticks that run counts.
                  case nextLevelState:
                        if(gapImage==null) gapImage=loadImage("gap");
                        g.drawImage(gapImage,0,0,Graphics.TOP|Graphics.LEFT);
                        break;
                case pauseState:
                  {
                        // Redraws the frozen play scene the same way as gameState but without
                        // moving the camera, then covers it with the strip and the spinning level
                        // pane.
                        g.setColor(128,255,255);
                        g.fillRect(0,0,screenWidth,playHeight);
                        int x=Math.max(-(cameraX/tileHeight),0);
                        int y=Math.max(-(cameraY/tileHeight),0);
                        if(tileset==null) tileset=loadImage("map");
                        for(int i=x+viewTilesX;i>=x;i--) {
                              for(int j=y+viewTilesY;j>=y;j--) {
                                    if(i<levelCols&&j<levelRows) drawRegion(g,cameraX+i*tileHeight,cameraY+j*tileWidth,tileset,(tileMatrix[j][i]%10)*18,(tileMatrix[j][i]/10)*18,18,18);
                              }
                        }
                        if(playerImageA==null) playerImageA=loadImage("pa");
                        if(playerImageB==null) playerImageB=loadImage("pb");
                        if(moveStep==-1) shotDir=1;
                        else if(moveStep==1) shotDir=0;
                        if(dying)  {
                              if(shotDir==1) drawRegion(g,cameraX+playerX,cameraY+playerY-tileHeight,playerImageB,180,0,18,18);
                              else drawRegion(g,cameraX+playerX,cameraY+playerY-tileHeight,playerImageA,180,0,18,18);
                        }
                        else if(frame==1) drawRegion(g,cameraX+playerX,cameraY+playerY-tileHeight,playerImageA,(shotDir*5+angleStage)*18,0,18,18);
                        else drawRegion(g,cameraX+playerX,cameraY+playerY-tileHeight,playerImageB,(shotDir*5+angleStage)*18,0,18,18);
                        for(int e=0;e<enemies.length;e++) if(enemies[e].posX!=-256) enemies[e].paint(g,cameraX,cameraY);
                        if(popup==null) popup=loadImage("s");
                        for(int i=0;i<popups.size();i++){
                              int[] pp=(int[])popups.elementAt(i);
                              drawRegion(g,cameraX+pp[1]-11,cameraY+pp[2]-pp[3]-(pp[0]*7),popup,pp[0]*22,0,22,17);
                              pp[3]+=2;
                              if(pp[3]==30) {
                                    popups.removeElementAt(i);
                                    i--;
                              }
                        }
                        if(shotImage==null) shotImage=loadImage("b");
                        for(int sh=0;sh<shots.length;sh++) {
                              if(shots[sh]!=null) g.drawImage(shotImage,cameraX+(shots[sh][0]>>8),cameraY+(shots[sh][2]>>8),Graphics.LEFT|Graphics.TOP);
                        }
                        if(statusBar==null) statusBar=loadImage("sb");
                        g.drawImage(statusBar,0,0,Graphics.LEFT|Graphics.TOP);
                        x=18;
                        y=2;
                        int xgap=6;
                        if(numbers==null) numbers=loadImage("n");
                        if(lives>=0) {
                              drawRegion(g,x,y,numbers,((lives/10)%10)*6,0,6,9);
                              drawRegion(g,x+=xgap,y,numbers,(lives%10)*6,0,6,9);
                        }
                        x=45;
                        drawRegion(g,x,y,numbers,((coins/10)%10)*6,0,6,9);
                        drawRegion(g,x+=xgap,y,numbers,(coins%10)*6,0,6,9);
                        x=92;
                        for(int i=5,z=10000;i>0;i--,z/=10) drawRegion(g,x+=xgap,y,numbers,((score/z)%10)*6,0,6,9);
                        if(timebar==null) timebar=loadImage("gt");
                        if(timeInSecs<=400) {
                              drawRegion(g,0,playHeight,timebar,0,0,screenWidth,13);
                              x=54;
                              y+=playHeight;
                              for(int i=3,z=100;i>0;i--,z/=10) drawRegion(g,x+=xgap,y,numbers,((400-timeInSecs)/z%10)*6,0,6,9);
                        }
                        if(levelPane==null) levelPane=loadImage("gp");
                        if(stripImage==null) stripImage=loadImage("ggs");
                        // The strip is repeated 22 times at 8 px steps, 176 px in all, wider than
                        // the screen.
                        for(int tl=0;tl<22;tl++) g.drawImage(stripImage,tl*8,0,Graphics.LEFT|Graphics.TOP);
                        // levelPane holds three equal frames side by side, and spinImages selects
                        // one from spin.
                        x=levelPane.getWidth()/3;
                        y=levelPane.getHeight();
                        drawRegion(g,(screenWidth-x)/2,(playHeight-y)/2,levelPane,x*spinImages[spin],0,x,y);
                        break;
                  }
                  case helpState:
                        {
                              int x=5;
                              int y=h+4;
                              g.setColor(0xF4FFC1);
                              g.fillRect(0,0,screenWidth,screenHeight);
                              g.setColor(0xCCCCFF);
                              g.fillRect(0,0,screenWidth,h+2);
                              g.setColor(0);
                              drawCenteredText(helpText[0],1);
                              int line=0;
                              // Draws lines from helpCursor for as long as they fit above the last
                              // text row. canHelpCycle ends up false only when the final line is
                              // among those drawn, which stops keyPressed from scrolling further
                              // down.
                              for(int i=helpCursor;i<helpText.length;i++) {
                                    if(y+(line*h)<screenHeight-h) {
                                          g.drawString(helpText[i],x,y+(line*h),Graphics.TOP|Graphics.LEFT);
                                          line++;
                                          if(i==helpText.length-1) canHelpCycle=false;
                                          else canHelpCycle=true;
                                    }
                              }
                        }
                        break;
                  case pauseMenuState:
                  {
                        g.setColor(79,175,239);
                        g.fillRect(0,0,screenWidth,screenHeight);
                        // Rows are spaced screenHeight/(items+2), which is 18 px for five items.
                        // If the font is taller than that, the block is centred with font-height
                        // spacing instead.
                        int spacing=screenHeight/(menuItems.length+2);
                        int y;
                        if(spacing<h) {
                              y=(screenHeight-(menuItems.length*h))/2;
                              spacing=h;
                        }
                        else y=spacing;
                        for(int i=0;i<menuItems.length;i++) {
                              if(i==menuSel) g.setColor(255,255,0);
                              else g.setColor(0);
                              g.drawString(menuItems[i],screenWidth/2-30,y+spacing*i,Graphics.TOP|Graphics.LEFT);
                              // The sound row also shows its On or Off text from onoff.
                              if(i==2) g.drawString(onoff[(playSound)?0:1],screenWidth/2+18,y+spacing*2,Graphics.TOP|Graphics.LEFT);
                        }
                        // loadStep cycles 0..4 here as the frame of the player sprite drawn beside
                        // the selected row.
                        if(loadStep>=5) loadStep=0;
                        drawRegion(g,screenWidth/2-52,y-1+spacing*menuSel,playerImageB,loadStep*18,0,18,18);
                        loadStep++;
                        break;
                  }
                  default:
                        break;
            }
        }

      /**
       * Stops the player without releasing it, so resumeMusic can start it again; does nothing
       * while sound is off.
       */
      public void pauseMusic() {
            // do nothing if player object is empty or sound disabled
            if(player!=null&&playSound) {
                  try {
                        player.stop();
                  } catch(Exception e){}
            }
      }
      /**
       * Loads /res/sound/<value>.mid only when a different track is requested, after releasing the
       * old one. The game track loops without end and the others play once. With sound off nothing
       * plays and currentTrack is unchanged.
       */
      private void playTrack(final int value){
            if(playSound) {
                  try {
                        if(value!=currentTrack) {
                              stopMusic();
                              player=loadMidi("/res/sound/"+value+".mid");
                        }
                        if(player!=null) {
                              currentTrack = value;
                              if(value==trackGame) player.setLoopCount(-1);
                              else player.setLoopCount(1);
                              player.start();
                        }
                  } catch(Exception e) {}
            } // if playSound
      } // playTrack()
      /**
       * Returns the characters read before the delimiter and consumes the delimiter itself,
       * turning each byte into one char. Returns null if the stream ends first or reading fails.
       */
      public String readUntil(final InputStream stream, final byte by) {
            try {
                  final StringBuffer sb=new StringBuffer();
                  int a =stream.read();
                  while(a!=-1) {
                        if(a==by) return sb.toString();
                        sb.append((char)a);
                        a =stream.read();
                  }
                  return null;
            } catch(final IOException io) { io.printStackTrace(); return null; }
      } // readUntil()
      /**
       * Resets motion, camera, shots, popups and the clock for a fresh life, but not playerX or
       * playerY. The caller sets those: loadLevel before this call for a new level, run after it
       * for a respawn. grounded=true makes the player start by falling, and clearing done shows
       * the level banner again.
       */
      private void resetPlayer() {
            upPressed=false;
            downPressed=false;
            rightPressed=false;
            leftPressed=false;
            angle=0;
            speedY=0;
            playerSpeedX=0;
            cameraY=0;
            cameraX=0;
            grounded=true;
            dying=false;
            airborne=false;
            bumpedLeft=false;
            bumpedRight=false;
            angleStage=0;
            shotDir=0;
            // Four shot slots; fire takes the first free one.
            shots=new int[4][];
            popups=new Vector(2);
            timeInSecs=0;
            levelStartTime=pauseStartTime=0;
            setRows();
            done=false;
      }
      private void setRows() {
            /** The positions of the top and bottom rows,
             * and the leftmost and rightmost columns around the
             * player coordinates.
             */
            leftEdgeCol=(playerX+4)/tileWidth;
            // Example for playerX=40 and playerY=108: leftEdgeCol 2, rightEdgeCol 3, leftCol 2,
            // rightCol 3, playerCol 2, rightOverCol 3, feetRow 6, aboveRow 5, topRowLeft 5,
            // bottomRowLeft 5. The insets of 4 px and 2 px keep a tile that only touches the box's
            // side from counting.
            rightEdgeCol=(playerX+tileWidth-4)/tileWidth;
            aboveRow=(playerY-tileHeight)/tileHeight;
            leftCol=(playerX+2)/tileWidth;
            rightCol=(playerX+tileWidth-2)/tileWidth;
            feetRow=playerY/tileHeight;
            playerCol=playerX/tileWidth;
            topRowLeft=(playerY-tileHeight+4)/tileHeight;
            bottomRowLeft=(playerY-2)/tileHeight;
            rightOverCol=(playerX+tileWidth)/tileWidth;
            topRowRight=(playerY-tileHeight+4)/tileHeight;
            bottomRowRight=(playerY-2)/tileHeight;
      }
      /**
       * Restarts a player that pauseMusic stopped, and only while sound is on.
       */
      public void resumeMusic() {
            // play track if track object exists
            if(player!=null&&playSound) {
                  try { player.start(); } catch(Exception e) {}
            }
      }
      /**
       * The game loop: each pass sleeps frameDelay, updates the current state and asks for a
       * repaint. Any exception leaves the loop and ends the thread.
       */
      public void run() {
            try {
                  while(true) {
                        sleep(frameDelay);
                        switch(this.state) {
                              case titleScreenState:
                                    repaint();
                                    break;
                              case gameMenuState:
                                    // The level map blinks once per tick. Before the game has been
                                    // completed, the saved level starts by itself once more than
                                    // 20 ticks have passed on a blink-on tick.
                                    blink=!blink;
                                    menuFrame++;
                                    if(menuFrame>20&&blink) {
                                          menuFrame=0;
                                          if(completed==0) setState(gameState);
                                    }
                                    break;
                              case gameState:
                                    // Play logic waits until paint has finished the level banner
                                    // and set done.
                                    if(!done) break;
                                    if(!dying) {
                                          updateTimer();
                                          handleInput();
                                          updatePhysics();
                                          moveShots();
                                          // Each enemy still present gets its view check and
                                          // update, then is tested against every shot and the
                                          // player.
                                          for(int enemy=0;enemy<enemies.length;enemy++) if(enemies[enemy].posX!=-256) {
                                                enemies[enemy].updateVisible(cameraX,cameraY,screenWidth,playHeight);
                                                enemies[enemy].update();
                                                if(enemies[enemy].visible) {
                                                      for(int shot=0;shot<shots.length;shot++) {
                                                            // Shots are tested with their current and previous
                                                            // positions in whole pixels. A hit removes the shot,
                                                            // adds 100 points and shows a popup above the enemy.
                                                            if(shots[shot]!=null&&enemies[enemy].checkCollision(shots[shot][0]>>8,shots[shot][1]>>8,shots[shot][2]>>8,shots[shot][3]>>8)) {
                                                                  shots[shot]=null;
                                                                  score+=100;
                                                                  popups.addElement(new int[] {0,enemies[enemy].posX+(tileWidth/2),enemies[enemy].posY-tileHeight,0});
                                                            }
                                                      }
                                                      // Contact is tested at the player's centre point
                                                      // only.
                                                      if(enemies[enemy].containsPoint(playerX+halfTile,playerY-hitboxOffset)) killSkater();
                                                }
                                                if(enemies[enemy].dead) enemies[enemy].posX=-256;
                                          }
                                    }
                                    else {
                                          // falling off screen after death
                                          if(playerY>levelHeight+20) {
                                                // The dying player falls until 20 px below the
                                                // level. After 1 s, either the game ends or the
                                                // player returns to the last spawn point with a
                                                // fresh clock.
                                                sleep(1000);
                                                if(lives<=0) setState(gameOverState);
                                                else {
                                                      resetPlayer();
                                                      playerX=spawnX;
                                                      playerY=spawnY;
                                                      sleep(1000);
                                                }
                                          }
                                          // The death fall moves playerY directly, without tile
                                          // checks.
                                          playerY+=speedY>>8;
                                    }
                                    // gravity
                                    if((!airborne&&!grounded)||speedY>=maxSpeedY) break;
                                    // Gravity adds 256 (1 px per tick) each tick while rising or
                                    // falling, and stops adding once speedY reaches maxSpeedY. A
                                    // jump at -1792 therefore reaches its top after 7 ticks, when
                                    // rising turns into falling.
                                    speedY+=256;
                                    if(airborne&&speedY>=0) {
                                          grounded=true;
                                          airborne=false;
                                          setAngle(0);
                                    }
                                    break;
                              case levelCompleteState:
                              case nextLevelState:
                                    frameCounter++;
                                    // Both states wait 40 ticks before returning to the level map.
                                    if(frameCounter>40) {
                                          frameCounter=0;
                                          setState(gameMenuState);
                                    }
                                    break;
                              case pauseState:
                                    // Advances the pane spinner and sleeps a second frameDelay, so
                                    // each pause tick lasts two frameDelays.
                                    spin=(spin+1)%4;
                                    sleep(frameDelay);
                                    break;
                              case pauseMenuState:
                                    repaint();
                                    break;
                              default:
                                    break;
                        }
                        repaint();
                  }
            } catch(Exception exc) {}
      }
      /**
       * Stores the angle and picks the sprite frame. Only 0, 30, 45, 315 and 330 degrees have
       * their own frames; every other angle uses frame 0.
       */
      public void setAngle(int ang) {
          angle=ang;
          switch(angle) {
              case 0: angleStage=0;break;
              case 30: angleStage=1;break;
              case 45: angleStage=2;break;
              case 315: angleStage=3;break;
              case 330: angleStage=4;break;
              default: angleStage=0;break;
          }
      }
      /**
       * Turns the speeds into whole pixel steps for updatePhysics. The shift rounds down, so a
       * negative speed moves at least 1 px: -100>>8 = -1, while +100>>8 = 0.
       */
      private void computeSpeed() {
            stepsLeft=playerSpeedX>>8;
            stepsLeftY=speedY>>8;
            moveStep=0;
            moveStepY=0;
            if(playerSpeedX>0) moveStep=1;
            else if(playerSpeedX<0) moveStep=-1;
            if(speedY>0) moveStepY=1;
            else if(speedY<0) moveStepY=-1;
      }
      /**
       * Interruptions are ignored, so the sleep may end early.
       */
      private void sleep(int millis) {
            try {
                  Thread.sleep(millis);
            } catch(Exception e) {}
      }
      /**
       * Releases the player and sets currentTrack to -1, so the next playTrack loads its file
       * again even for the same track.
       */
      private void stopMusic() {
            if(player!=null) {
                  try {
                        player.stop();
                        player.deallocate();
                        player.close();
                        player=null;
                        currentTrack=-1;
                  } catch(Exception e) {}
            }
      }
      /**
       * Keeps the previous position for the collision test, then advances each shot. A shot more
       * than a screen width or a play height away from the player is removed.
       */
      private void moveShots() {
            for(int shot=0;shot<shots.length;shot++) {
                  if(shots[shot]==null) continue;
                  shots[shot][1]=shots[shot][0];
                  shots[shot][3]=shots[shot][2];
                  shots[shot][0]=shots[shot][0]+shots[shot][4];
                  shots[shot][2]=shots[shot][2]+shots[shot][5];
                  if((shots[shot][0]>>8)>playerX+screenWidth||(shots[shot][0]>>8)<playerX-screenWidth||(shots[shot][2]>>8)>playerY+playHeight||(shots[shot][2]>>8)<playerY-playHeight) shots[shot]=null;
            }
      }
      private void handleInput() {
            if(upPressed) {
                  // up-arrow
                  jumpOff();
                  // The jump request is used once per key press.
                  upPressed=false;
                  frame*=-1;
            }
            // On a surface (both flags false), a held key adds 512 every tick, because tapCount
            // resets whenever it reaches 1; in the air it adds 512 only every third tick. Speed is
            // added only while below maxSpeedX.
            if(leftPressed) {
                  // left-arrow
                  tapCount++;
                  if(
                  (!airborne&&!grounded&&tapCount==1)||(tapCount==3)) {
                        tapCount=0;
                        if(playerSpeedX>-maxSpeedX) {
                              playerSpeedX-=512;
                        }
                  }
                  frame*=-1;
            }
            if(rightPressed) {
                  tapCount++;
                  if((!airborne&&!grounded&&tapCount==1)||(tapCount==3)) {
                        tapCount=0;
                        if(playerSpeedX<maxSpeedX) {
                              playerSpeedX+=512;
                        }
                  }
                  frame*=-1;
            }
            // Braking works only on a surface, taking 512 off the speed per tick and zeroing it
            // once less than 512 remains.
            if(downPressed&&!airborne&&!grounded) {
                  // brake
                  if(playerSpeedX>=512) {
                        playerSpeedX-=512;
                  }
                  else if(playerSpeedX<=-512) {
                        playerSpeedX+=512;
                  }
                  else {
                        playerSpeedX=0;
                  }
            }
            if(firePressed) {
                  fire();
                  firePressed=false;
            }
            // Without direction keys, friction takes 512 off the speed every fourth tick.
            if(!downPressed&&!leftPressed&&!rightPressed&&playerSpeedX!=0) {
                  // friction if not navigating
                  slideTimer++;
                  if(slideTimer==4) {
                        slideTimer=0;
                        if(playerSpeedX<=-512) playerSpeedX+=512;
                        else if(playerSpeedX>=512) playerSpeedX-=512;
                        else playerSpeedX=0;
                  }
            }

            // While a slope is ridden, the speed loses 256*sin(angle) per tick: 127 on a 30 degree
            // slope, while at 330 degrees sinOf is -127, so the speed grows by 127.
            if(bumpedLeft||bumpedRight) {
                  playerSpeedX-=sinOf(angle);
            }
            // Taken before updatePhysics moves the player, so on the next tick fire sees
            // playerY-prevY as this tick's vertical move.
            prevY=playerY;
      }
      /**
       * Example: the level starts at T, a pause is marked at T+10 s and play resumes at T+25 s;
       * levelStartTime becomes T+15 s, so timeInSecs reads 10 on resuming.
       */
      private void updateTimer() {
            if(levelStartTime==0) levelStartTime=(new Date()).getTime();
            if(pauseStartTime>0) {
                  levelStartTime+=((new Date()).getTime()-pauseStartTime);
                  pauseStartTime=0;
            }
            timeInSecs=(int)(((new Date()).getTime()-levelStartTime)/1000);
            // At 400 s the player dies. run calls this only while the player is alive, and a
            // respawn restarts the clock.
            if(timeInSecs>=400) killSkater();
      }
      /**
       * Puts the player's right edge flush against the left side of column rightOverCol and stops
       * horizontal motion.
       */
      private void correctRightMovement() {
            stepsLeft=0;
            playerSpeedX=0;
            playerX=(rightOverCol*tileWidth)-tileWidth;
      }
      /**
       * Puts the player's left edge just right of column playerCol and stops horizontal motion.
       */
      private void correctLeftMovement() {
            stepsLeft=0;
            playerSpeedX=0;
            playerX=(playerCol*tileWidth)+tileWidth;
      }

      /**
       * 256*sin for 0, 15, ..., 90 degrees; cosOf and sinOf fold every angle onto these seven
       * entries.
       */
      private static final int sin[]={0,66,127,181,221,247,256};
      /**
       * Static because the static loadImage reads it; the constructor sets it.
       */
      private static int localeIndex=0;
      /**
       * The string set for the locale, chosen by the constructor.
       */
      private String menuItems[],onoff[],helpText[];
      /**
       * Element 0 is the heading, and the remaining lines are scrolled by helpCursor.
       */
      private static String helpTextEN[]={"Help","To enter the next","level, you need to","reach the destinat","ion on time safely.","An extra life value","will be sent to you","after you gather","100 gold coins.","","[L/4]: Move left","[R/6]: Move right","[U/2]: Jump","[Sel/5]: Shoot","[*]: Sound on/off","[#]: Pause","[0]: Menu","","Presented By Pixelbrook"};
      private static String helpTextRU[]={"\u041f\u043e\u043c\u043e\u0449\u044c","\u0427\u0442\u043e\u0431\u044b \u043f\u043e\u043f\u0430\u0441\u0442\u044c \u043d\u0430","\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c,","\u0432\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u0437\u0430 ","\u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f","\u0434\u043e\u0441\u0442\u0438\u0447\u044c \u0446\u0435\u043b\u0438.","\u0412\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u0435 ","\u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u0443\u044e ","\u0436\u0438\u0437\u043d\u044c \u0437\u0430 100 ","\u043d\u0430\u0431\u0440\u0430\u043d\u043d\u044b\u0445 \u0437\u043e\u043b\u043e\u0442\u044b\u0445 ","\u043c\u043e\u043d\u0435\u0442.","","[\u041b/4]: \u0412\u043b\u0435\u0432\u043e","[\u041f/6]: \u0412\u043f\u0440\u0430\u0432\u043e","[\u0412/2]: \u041f\u0440\u044b\u0436\u043e\u043a","[\u0426/5]: \u041e\u0433\u043e\u043d\u044c","[*]: \u0417\u0432\u0443\u043a \u0432\u043a\u043b/\u0432\u044b\u043a\u043b","[#]: \u041f\u0430\u0443\u0437\u0430","[0]: \u041c\u0435\u043d\u044e","","\u041f\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u043e Pixelbrook"};
      private static String helpTextUK[]={"\u0414\u043e\u0432\u0456\u0434\u043a\u0430","\u0429\u043e\u0431 \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u043d\u0430","\u043d\u0430\u0441\u0442\u0443\u043f. \u0440\u0456\u0432\u0435\u043d\u044c,","\u043d\u0435\u043e\u0431\u0445\u0456\u0434\u043d\u043e \u0432\u0447\u0430\u0441\u043d\u043e","\u0442\u0430 \u0431\u0435\u0437 \u0443\u0448\u043a\u043e\u0434\u0436\u0435\u043d\u044c","\u0434\u043e\u0441\u044f\u0433\u0442\u0438 \u043c\u0456\u0441\u0446\u044f","\u043f\u0440\u0438\u0437\u043d\u0430\u0447.","\u0412\u0438 \u043e\u0442\u0440\u0438\u043c\u0430\u0454\u0442\u0435 \u0434\u043e\u0434.","\u0436\u0438\u0442\u0442\u044f, \u044f\u043a \u0437\u0431\u0435\u0440\u0435\u0442\u0435","100 \u0437\u043e\u043b\u043e\u0442\u0438\u0445 \u043c\u043e\u043d\u0435\u0442.","","[\u041b/4]: \u0412\u043b\u0456\u0432\u043e","[\u041f/6]: \u0412\u043f\u0440\u0430\u0432\u043e","[\u0412\u0433\u043e\u0440\u0443/2]: \u0421\u0442\u0440\u0438\u0431\u043e\u043a","[\u0412\u0438\u0431/5]: \u0423\u0434\u0430\u0440","[*]: \u0412\u0432\u0456\u043c./\u0432\u0438\u043c.\u0437\u0432.","[#]: \u041f\u0430\u0443\u0437\u0430","[0]: \u041c\u0435\u043d\u044e","","\u043f\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u043e Pixelbrook"};
      private static String[] onoffEN={"On","Off"},onoffRU={"\u0412\u043a\u043b","\u0412\u044b\u043a\u043b"},onoffUK={"\u0423\u0432\u0456\u043c.","\u0412\u0438\u043c\u043a."};
      /**
       * -1 means no track is loaded.
       */
      private int currentTrack=-1;
      /**
       * Each number names the file /res/sound/<n>.mid.
       */
      private static int trackGame=1,trackDeath=2,trackGameOver=3,trackLevelComplete=4;
      /**
       * Index of the first body line shown on the help screen; it never goes below 1.
       */
      private int helpCursor;
      /**
       * Set by paint and read by keyPressed to allow scrolling down.
       */
      private boolean canHelpCycle;
      private static String loadingEN="Loading",loadingRU="\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430",loadingUK="\u0417\u0430\u0432\u0430\u043d\u0442.";
      private static String[] menuItemsEN={"New Game","Continue","Sound","Help","Exit"},menuItemsRU={"\u041d\u043e\u0432\u0430\u044F \u0438\u0433\u0440\u0430","\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044c","\u0417\u0432\u0443\u043A","\u041F\u043E\u043C\u043E\u0449\u044C","\u0412\u044B\u0445\u043E\u0434"},menuItemsUK={"\u041d\u043e\u0432\u0430 \u0433\u0440\u0430","\u041f\u0440\u043e\u0434\u043e\u0432\u0436.","\u0417\u0432\u0443\u043a","\u003f","\u0412\u0438\u0439\u0442\u0438"};
      private String loadingTitle;
}
