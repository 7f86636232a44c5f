/*
 * A sprite that steers toward its target position by changing its axis speeds by one step every
 * speedInterval ticks, so it overshoots and swings back rather than stopping dead. Once dead it
 * falls with speeds set by die until posY passes fallLimit, then becomes offScreen and stops
 * updating. paint loads its image strip lazily and chooses one of four 18-pixel frames from facing
 * and a two-step toggle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Rider extends GameObject 
{
  protected final int facingLeft = 0;
  protected final int facingRight = 1;
  int facing;
  int frame;
  final int[][] offsets = {{0,-6}, {-6,-6}};
  private Image image;
  int speedInterval;
  int speedTimer;

  public Rider(int x, int y, int startSpeedX, int startSpeedY, int runSpeed, int fallLimit) 
  {
    super(x, y, startSpeedX, startSpeedY, fallLimit);
    // Integer division: runSpeed 8 gives 2048/409 = 5; runSpeed 0 or 1 gives 0, which the
    // pre-incremented timer never equals, so speeds never change.
    this.speedInterval = (runSpeed * 256)/ 409 ;
    this.speedTimer = 0;
    this.facing = facingLeft;
    this.frame = 0;
  }

  public void update() 
  {
    if(this.visible && !this.dead && !this.offScreen)
    {
      this.speedTimer++;
      // Every speedInterval ticks, each axis speed moves one step toward the target position.
      if(this.speedTimer == this.speedInterval)
      {
        this.speedTimer = 0;

        if(this.posX > this.targetX) this.speedX--;
        else if(this.posX < this.targetX) this.speedX++;

        if(this.posY > this.targetY) this.speedY--;
        else if(this.posY < this.targetY) this.speedY++;
      }

      this.posX += this.speedX;
      this.posY += this.speedY;

      // A speed of zero counts as facing right.
      if(this.speedX >= 0) this.facing = facingRight;
      else if(this.speedX < 0) this.facing = facingLeft;
    }
    else if(this.dead && !this.offScreen) 
    {
      this.posX += this.speedX;
      this.posY += this.speedY;
      // Fall speed rises by one per tick up to 8, so after die it goes -4, -3 ... 8.
      if (this.speedY < 8)  this.speedY++;

      if (this.posY > this.fallLimit)  this.offScreen = true;
    }
  }

  public void paint(Graphics g, int ox, int oy) 
  {
    if(this.image == null) this.image = SkaterGameCanvas.loadImage("fm");
    if(this.visible) 
    {
      // frame toggles 0,1 each paint; source x is (facing*2+frame)*18, e.g. right-facing frame 1
      // reads from 54.
      this.frame = ++this.frame % 2;
      int drawWidth = 18;
      // Trims the sprite at the right screen edge: screen x 170 on a 176-wide screen draws 6
      // pixels.
      if(ox + this.posX > SkaterGameCanvas.screenWidth - 18)
      {
        drawWidth = SkaterGameCanvas.screenWidth - ox - this.posX;
      }
      if(drawWidth < 0) drawWidth = 0;
      SkaterGameCanvas.drawClipped(g, ox + this.posX, oy + this.posY, this.image, (facing*2+frame)*18, 0, drawWidth, 18);
    }
  }
}
