/*
 * MIDlet entry: the constructor makes the game canvas full-screen and shows it, and startApp
 * clears every held-input flag so no key state carries over into a start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Skater extends MIDlet
{
	private SkaterGameCanvas canvas;
	
	public Skater()
	{
		canvas = new SkaterGameCanvas(this);
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void destroyApp(boolean unconditional) 
	{
		// notifyDestroyed is called whatever unconditional is; quit goes through here.
		notifyDestroyed();
	}

	public void pauseApp() 
	{

	}

	public void startApp() 
	{
		this.canvas.moveRightHeld = false;
		this.canvas.moveLeftHeld = false;
		this.canvas.jumpHeld = false;
		this.canvas.brakeHeld = false;
		this.canvas.fireRequested = false;
	}

	void quit()
	{
		this.destroyApp(true);
	}
}
