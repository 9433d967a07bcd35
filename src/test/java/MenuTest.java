import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * J20 settings, J21 help, J22 about, J25 the message box and J23 exit, each reached from the main
 * menu (7) of the started game; the exit comes last, as it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void startToTheMainMenu() throws Exception
	{
		GameHost.startToMainMenu(GameHost.LEFT_SOFT);
	}

	private static int number(String type, String field) throws Exception
	{
		return ((Number) GameHost.get(type, field)).intValue();
	}

	/** Moves the main menu cursor to the entry and opens it; waits until the screen has slid in. */
	private static void open(int entry, int screen) throws Exception
	{
		while (number("GameCanvas", "mainMenuCursor") != entry)
		{
			GameHost.key(GameHost.DOWN);
		}
		GameHost.key(GameHost.FIRE);
		assertEquals(screen, GameHost.waitFor(screen, 5000));
		Thread.sleep(1500);
	}

	private static void back() throws Exception
	{
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(7, GameHost.waitFor(7, 5000));
		Thread.sleep(1500);
	}

	private static Object field(Object target, String type, String name) throws Exception
	{
		Field field = GameHost.type(type).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void t1J20SettingsTurnTheSoundOffAndTheMusicStops() throws Exception
	{
		open(1, 18);
		// The cursor starts on the current choice: sound on.
		assertEquals(0, number("GameCanvas", "soundOptionCursor"));
		GameHost.key(GameHost.DOWN);
		assertEquals(1, number("GameCanvas", "soundOptionCursor"));
		GameHost.key(GameHost.FIRE);
		assertEquals(7, GameHost.waitFor(7, 5000));
		assertEquals(0, number("GameCanvas", "soundSetting"));
		assertEquals(-1, number("GameCanvas", "currentTrackIndex"));
		Thread.sleep(1500);
		// Back leaves without a change; the cursor showed the sound-off choice.
		open(1, 18);
		assertEquals(1, number("GameCanvas", "soundOptionCursor"));
		GameHost.key(GameHost.UP);
		back();
		assertEquals(0, number("GameCanvas", "soundSetting"));
		// Sound on again: the menu music starts.
		open(1, 18);
		GameHost.key(GameHost.UP);
		GameHost.key(GameHost.FIRE);
		assertEquals(7, GameHost.waitFor(7, 5000));
		assertEquals(5, number("GameCanvas", "soundSetting"));
		assertEquals(1, number("GameCanvas", "currentTrackIndex"));
		Thread.sleep(1500);
	}

	@Test
	public void t2J21HelpShowsItsPageScrollsAndBackReturns() throws Exception
	{
		open(2, 22);
		assertNotNull(GameHost.get("GameCanvas", "helpImage"));
		GameHost.key(GameHost.UP);
		assertEquals(0, number("GameCanvas", "pageScroll"));
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.DOWN);
		assertEquals(2, number("GameCanvas", "pageScroll"));
		GameHost.key(GameHost.UP);
		assertEquals(1, number("GameCanvas", "pageScroll"));
		back();
		assertEquals(0, number("GameCanvas", "pageScroll"));
	}

	@Test
	public void t3J22AboutScrollsToTheEndOfItsPage() throws Exception
	{
		open(3, 6);
		Object page = GameHost.get("GameCanvas", "aboutImage");
		assertNotNull(page);
		int height = ((javax.microedition.lcdui.Image) page).getHeight();
		// Rows of 17 pixels scroll until the rest of the page fits the 110-pixel window.
		int last = 0;
		while (height - last * 17 > 110)
		{
			last++;
		}
		for (int i = 0; i < last + 2; i++)
		{
			GameHost.key(GameHost.DOWN);
		}
		assertEquals(last, number("GameCanvas", "pageScroll"));
		back();
	}

	@Test
	public void t4MainMenuTouchSelectsTheEntryUnderTheFinger() throws Exception
	{
		org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(GameHost.midlet).getDisplayAccess();
		display.pointerPressed(120, 125);
		display.pointerReleased(120, 125);
		Thread.sleep(300);
		assertEquals(1, number("GameCanvas", "mainMenuCursor"));
	}

	@Test
	public void t5J25MessagePagesAdvanceOnAnyKeyThenTheScreenGoesOn() throws Exception
	{
		open(0, 67);
		// A player who has cleared the story (the ending sets settingC) with no points: the
		// challenge intro shows message 6, three pages of text.
		GameHost.set("Inventory", "settingC", Byte.valueOf((byte) 1));
		for (int i = 0; i < 3; i++)
		{
			GameHost.key(GameHost.DOWN);
		}
		GameHost.key(GameHost.FIRE);
		assertEquals(124, GameHost.waitFor(124, 5000));
		Thread.sleep(1500);
		Object hud = GameHost.get("GameCanvas", "hud");
		GameHost.key(GameHost.FIRE);
		assertEquals(Boolean.TRUE, field(hud, "TrainingHint", "visible"));
		assertEquals(3, ((Number) field(hud, "TrainingHint", "pageTotal")).intValue());
		GameHost.key('3');
		assertEquals(Boolean.TRUE, field(hud, "TrainingHint", "visible"));
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(Boolean.TRUE, field(hud, "TrainingHint", "visible"));
		// Keys that advance the box do not reach the screen below.
		assertEquals(124, GameHost.screen());
		GameHost.key(GameHost.LEFT);
		assertFalse((Boolean) field(hud, "TrainingHint", "visible"));
		assertEquals(124, GameHost.screen());
		// The screen goes on: Back leaves the intro for the mode select, then the main menu.
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(67, GameHost.waitFor(67, 5000));
		Thread.sleep(2000);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(7, GameHost.waitFor(7, 10000));
		Thread.sleep(1500);
	}

	@Test
	public void t6J23ExitSavesThePlayerAndEndsTheMidlet() throws Exception
	{
		Object player = GameHost.get("GameCanvas", "player");
		Field score = GameHost.type("Inventory").getDeclaredField("gold");
		score.setAccessible(true);
		score.setInt(player, 4321);
		open(4, 7);
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "confirmExit"));
		GameHost.key(GameHost.FIRE);
		Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		for (int i = 0; i < 100 && !destroyed.getBoolean(GameHost.midlet); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(destroyed.getBoolean(GameHost.midlet));
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "isPaused"));
		// Main dropped its canvas on the way to notifyDestroyed.
		assertEquals(null, GameHost.get("Main", "canvas"));
		String[] record = GameHost.savedRecord();
		assertEquals("4321", record[0]);
	}
}
