/*
 * Base for grid-placed sprites: the constructor multiplies grid coordinates by the 18-pixel size
 * to get pixel positions, then subclasses move the object in update and draw it in paint, shifted
 * by a camera offset. Point and collision tests ignore dead objects, and a detected collision
 * calls die, which stops horizontal motion and gives an upward speed for subclasses to animate.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject 
{
  protected int height = 18;
  protected int width = 18;
  protected boolean visible;
  protected boolean offScreen;
  protected int speedX;
  protected int startSpeedX;
  protected int speedY;
  protected int startSpeedY;
  protected boolean dead;
  protected int fallLimit;
  protected int targetX, targetY;
  protected int posX, posY;

  protected GameObject(int x, int y, int startSpeedX, int startSpeedY, int fallLimit) 
  {
    this.targetX = x * this.width;
    this.posX = this.targetX;
    this.targetY = y * this.height;
    this.posY = this.targetY;
    this.fallLimit = fallLimit;
    this.speedX = startSpeedX;
    this.startSpeedX = startSpeedX;
    this.speedY = startSpeedY;
    this.startSpeedY = startSpeedY;
    this.visible = true;
  }

  public abstract void update();

  public void updateVisible(int ox, int oy, int screenWidth, int screenHeight) 
  {
    // Screen position is pos plus offset, so the window is shifted by -ox with a 50-pixel margin;
    // e.g. ox = -100 and screenWidth 176 make posX visible strictly between 50 and 326.
    if(posX < -ox + screenWidth + 50 && posX > -ox -50 &&
       posY < -oy + screenHeight + 50 && posY > -oy -50)
    {
      this.visible = true;
    }
    else
    {
      this.visible = false;
    }
  }
 
  public boolean containsPoint(int x, int y) 
  {
    // Inclusive box test widened by 3 pixels on every side.
    return (!this.dead && this.posX -3 <= x && this.posX + this.width + 3  >= x &&
      this.posY -3 <= y && this.posY + this.height + 3 >= y);
  }

  public boolean checkCollision(int colLeft, int colRight, int colTop, int colBottom) 
  {
    // Each axis must overlap, with inclusive edges; e.g. posX 36 spans 36..54, so a box from 50 to
    // 60 overlaps because colLeft 50 lies inside.
    boolean hit = !this.dead &&
      ( ((colRight >= this.posX) && (colRight <= this.posX + this.width  )) ||
        ((colLeft >= this.posX) && (colLeft <= this.posX + this.width )) ||
        ((colRight < this.posX) && (colLeft > this.posX + this.width )) ||
        ((colLeft < this.posX) && (colRight > this.posX + this.width )) ) && 
      ( ((colBottom >= this.posY) && (colBottom <= this.posY + this.height )) ||
        ((colTop >= this.posY) && (colTop <= this.posY + this.height )) ||
        ((colBottom < this.posY) && (colTop > this.posY + this.height )) ||
        ((colTop < this.posY) && (colBottom > this.posY + this.height )) );

    if(hit) this.die();
    return hit;
  }

  public void die() 
  {
    this.dead = true;
    // Negative speedY moves up, since Rider adds speedY to posY.
    this.speedY = -4;
    this.speedX = 0;
  }

  public abstract void paint(Graphics g, int ox, int oy);
}
