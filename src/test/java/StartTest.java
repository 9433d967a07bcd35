/*
 * Runs in name order against one game started once for the class, so each test begins on the
 * screen the previous test left: splash and sound prompt (100), then 122, title (126), main menu
 * (7), and mode select (67).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 to J5: from the start of the MIDlet to the mode select, one step after another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.start();
	}

	@Test
	public void j1StartShowsTheSplashThenTheSoundPrompt() throws Exception
	{
		assertTrue(GameHost.canvas() != null);
		// The 15-second wait covers the splash before the prompt appears.
		assertEquals(100, GameHost.waitFor(100, 15000));
	}

	@Test
	public void j2LeftSoftKeyTurnsTheSoundOn() throws Exception
	{
		GameHost.key(GameHost.LEFT_SOFT);
		// The sound setting and the 122 screen are checked right after the key, with no wait.
		assertEquals(5, ((Number) GameHost.get("GameCanvas", "soundSetting")).intValue());
		assertEquals(122, GameHost.screen());
	}

	@Test
	public void j3LoadingEndsOnTheTitleAndAnyKeyOpensTheMainMenu() throws Exception
	{
		assertEquals(126, GameHost.waitFor(126, 20000));
		Thread.sleep(1000);
		GameHost.key('7');
		assertEquals(7, GameHost.waitFor(7, 3000));
		// The menu slides in before it takes keys.
		Thread.sleep(1500);
	}

	@Test
	public void j4MainMenuWrapsAndBackOpensTheQuitPrompt() throws Exception
	{
		GameHost.key(GameHost.UP);
		// From cursor 0, Up wraps to 4, the last entry, and Down wraps back to 0.
		assertEquals(4, ((Number) GameHost.get("GameCanvas", "mainMenuCursor")).intValue());
		GameHost.key(GameHost.DOWN);
		assertEquals(0, ((Number) GameHost.get("GameCanvas", "mainMenuCursor")).intValue());
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "confirmExit"));
		// The second Back closes the quit prompt, leaving the main menu ready for j5.
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(Boolean.FALSE, GameHost.get("GameCanvas", "confirmExit"));
	}

	@Test
	public void j5OkOpensTheModeSelectAndBackReturns() throws Exception
	{
		Thread.sleep(500);
		GameHost.key(GameHost.FIRE);
		assertEquals(67, GameHost.waitFor(67, 5000));
		Thread.sleep(2000);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(7, GameHost.waitFor(7, 10000));
	}
}
