/**
 * Global mode, sound and pause flags, plus a fixed screen height of 320.
 */
public final class GameState
{
	public static byte mode = 0;
	public static boolean soundEnabled = true;
	public static boolean paused = false;
	public static final int screenHeight;

	static 
	{
		screenHeight = 320;
	}
}
