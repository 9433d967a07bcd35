import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* Main entry point class of the Midlet.
* 
* This class is responsile for the Midlet flow, like start, resume, pause and destroy.
* 
*/
public class Main extends MIDlet { 
	public static Main instance = null;
	private static GameCanvas canvas = null;
	
	/**
	* Default constructor for main class
	* 
	*/
	public Main()  {
		instance = this;
	}

	/**
	* Event fired by applicaton manager to start applicaion
	* 
	*/
	public void startApp()
	{
		// The canvas outlives pauses, so only the first start builds it; later starts just tell it
		// that it is visible again.
		if (canvas == null)
		{
			canvas = new GameCanvas();
			// The game loop asks for the display from its own thread; taking it here first keeps
			// the host from making a second display for that thread.
			Display.getDisplay(instance);
			canvas.start();
		}
		else
		{
			canvas.showNotify();
		}
        Display.getDisplay(instance).setCurrent(canvas);  
	}
 
	/**
	* Event fired by applicaion manager to pause applcaion.
	* MIDlet is moved to background.
	* 
	*/
	public void pauseApp()
	{
		if (canvas != null) {
			canvas.hideNotify();
			if (GameCanvas.animStep == 10)
			{
				GameCanvas.setScreen(11);
			}
			GameCanvas.releaseResources();
		}
	}

	/**
	* Event fired by applicaion manager , asking applicaion to exit.
	* Applicaion then releases recources and notifies application manager
	* about its exit.
	* 
	*/
	public void destroyApp(boolean unconditional)
	{
		if (canvas != null) {
			GameCanvas.isPaused = true;	
			GameCanvas.releaseResources();
			// Clearing the canvas makes a later startApp build and initialize a new one.
			canvas = null;
		}
		try
		{
			// Exit waits about one second; an interrupt only cuts the wait short.
			Thread.sleep(1000);
		}
		catch (InterruptedException ex)
		{
		}
		notifyDestroyed();
	}
}
