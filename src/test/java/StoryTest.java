import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J7 and J8: the story mode and its activation gate, played on from one test to the next. Fights
 * are shortened by setting the round state (one round already won, the opponent's hit points and
 * the round timer low) and letting the game's code finish the round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{

	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.startToMainMenu(GameHost.LEFT_SOFT);
		GameHost.recordScreens();
		GameHost.toModeSelect();
	}

	@Test
	public void j7NewStoryStartsAtChapterZeroAndPlaysItsScenesAndFights() throws Exception
	{
		// A chapter left over from earlier play must not carry into a new story, nor the flags of
		// the mode played before it (1: training, which checks a fighter the story has not yet).
		GameHost.set("GameCanvas", "holdCount", Byte.valueOf((byte) 2));
		GameHost.set("GameCanvas", "stageFlags", Integer.valueOf(1));
		openStoryMenu();
		GameHost.key(GameHost.FIRE);
		assertEquals(72, GameHost.waitFor(72, 5000));
		assertEquals("0", savedRecord()[10]);
		Thread.sleep(500);
		// The prologue scrolls up, and Back skips it.
		assertTrue(intField("scrollOffset") > 0);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(9, GameHost.waitFor(9, 3000));
		// Loading, battle init, curtain, opening scene with its dialogue, cut-scene, then the first
		// fight. 5 turns the dialogue's one page and the scene goes on.
		mark();
		assertEquals(16, GameHost.waitFor(16, 30000));
		Thread.sleep(1500);
		assertEquals(16, GameHost.screen());
		GameHost.key('5');
		assertEquals(1, intField("pageIndex"));
		assertEquals(62, GameHost.waitFor(62, 30000));
		assertVisited(new int[] { 9, 99, 123, 113, 16, 113, 114, 128, 113, 114, 62 });
		assertEquals(0, intField("bonusCount"));
		assertEquals(2, intField("enemyId"));
		winFight();
		mark();
		GameHost.key(GameHost.FIRE);
		// The next scene of the chapter brings the second opponent.
		assertEquals(62, GameHost.waitFor(62, 20000));
		assertVisited(new int[] { 76, 127, 113, 114, 128, 113, 114, 62 });
		assertEquals(0, intField("bonusCount"));
		assertEquals(1, intField("enemyId"));
	}

	@Test
	public void j7bScriptLinesParseWithoutTheSpaceAroundThem()
	{
		// A scene line read with its line end, and a field list with a space after it.
		assertArrayEquals(new short[] { 0, 1, 2, 3, 4, 5 }, MathUtil.parseShorts(" 0,1,2,3,4,5\r\n"));
		assertArrayEquals(new byte[] { 0, 100, 1 }, MathUtil.parseBytes("0&100&1 ", "&"));
	}

	@Test
	public void j8SecondChapterAsksForTheActivationAndRefusingLosesTheChapter() throws Exception
	{
		winFight();
		GameHost.key(GameHost.FIRE);
		// The chapter ends saved at chapter 1, which loads and stops at the activation offer.
		assertEquals(133, GameHost.waitFor(133, 30000));
		assertEquals(1, intField("bonusCount"));
		assertTrue(paymentMenuVisible());
		assertEquals(0, ((Number) GameHost.get("Inventory", "modeFlag")).intValue());
		Thread.sleep(500);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(67, GameHost.waitFor(67, 10000));
		assertEquals(1, intField("holdCount"));
		assertEquals("1", savedRecord()[10]);
		assertEquals("0", savedRecord()[8]);
		Thread.sleep(2000);
	}

	@Test
	public void k1ContinueResumesAtTheSavedChapterAndTheGateHoldsAgain() throws Exception
	{
		GameHost.set("GameCanvas", "holdCount", Byte.valueOf((byte) 0));
		// The saved chapter comes back as a new start reads it.
		Object data = GameHost.type("Inventory").getDeclaredConstructor().newInstance();
		GameHost.call(data, "Inventory", "init", new Class<?>[0]);
		assertEquals(1, intField("holdCount"));
		openStoryMenu();
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertEquals(133, GameHost.waitFor(133, 30000));
		assertEquals(1, intField("bonusCount"));
		assertEquals(5, intField("enemyId"));
		Thread.sleep(500);
		// Sending through the stand-in fails: nothing is paid, the offer stays.
		GameHost.key(GameHost.LEFT_SOFT);
		Thread.sleep(1000);
		assertEquals(133, GameHost.screen());
		assertTrue(paymentMenuVisible());
		assertEquals(0, ((Number) GameHost.get("Inventory", "modeFlag")).intValue());
		assertFalse(((Boolean) GameHost.call(null, "PaymentMenu", "getSentFlag", new Class<?>[0])).booleanValue());
	}

	@Test
	public void k2PaidActivationLetsTheStoryGoOnAndIsSaved() throws Exception
	{
		GameHost.call(null, "SmsSender", "resetSent", new Class<?>[] { boolean.class }, Boolean.TRUE);
		// Retry on the failure page, send again, then Back closes the success page.
		GameHost.key(GameHost.LEFT_SOFT);
		GameHost.key(GameHost.LEFT_SOFT);
		Thread.sleep(1000);
		assertTrue(((Boolean) GameHost.call(null, "PaymentMenu", "getSentFlag", new Class<?>[0])).booleanValue());
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(62, GameHost.waitFor(62, 20000));
		assertEquals(1, ((Number) GameHost.get("Inventory", "modeFlag")).intValue());
		assertEquals("1", savedRecord()[8]);
		// The save inside the chapter keeps chapter 1 as the one to resume.
		assertEquals("1", savedRecord()[10]);
		Object menu = GameHost.call(null, "PaymentMenu", "getInstance", new Class<?>[0]);
		assertEquals(0, ((Number) GameHost.call(menu, "PaymentMenu", "loadRecords", new Class<?>[] { int.class }, 0)).intValue());
		assertEquals(1, intField("bonusCount"));
		assertEquals(5, intField("enemyId"));
	}

	@Test
	public void k4QuitFromThePauseMenuLosesOneChapterStep() throws Exception
	{
		winFight();
		GameHost.key(GameHost.FIRE);
		assertEquals(62, GameHost.waitFor(62, 20000));
		assertEquals(10, GameHost.waitFor(10, 20000));
		assertEquals(2, intField("holdCount"));
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(11, GameHost.waitFor(11, 3000));
		Thread.sleep(1000);
		GameHost.key(GameHost.UP);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.LEFT_SOFT);
		assertEquals(67, GameHost.waitFor(67, 10000));
		assertEquals(1, intField("holdCount"));
		assertEquals("1", savedRecord()[10]);
		Thread.sleep(2000);
	}

	@Test
	public void k5LastChapterEndsOnTheEndingAndReturnsToModeSelect() throws Exception
	{
		// As if chapter 2 were saved.
		GameHost.set("GameCanvas", "holdCount", Byte.valueOf((byte) 2));
		openStoryMenu();
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertEquals(62, GameHost.waitFor(62, 30000));
		assertEquals(2, intField("bonusCount"));
		assertEquals(3, intField("enemyId"));
		winFight();
		GameHost.key(GameHost.FIRE);
		assertEquals(62, GameHost.waitFor(62, 20000));
		assertEquals(2, intField("enemyId"));
		winFight();
		GameHost.key(GameHost.FIRE);
		assertEquals(125, GameHost.waitFor(125, 20000));
		Thread.sleep(500);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(67, GameHost.waitFor(67, 10000));
		assertEquals(1, ((Number) GameHost.get("Inventory", "endingSaved")).intValue());
		assertEquals("1", savedRecord()[6]);
		assertEquals("2", savedRecord()[10]);
	}

	private static void mark()
	{
		synchronized (GameHost.screens)
		{
			GameHost.screens.clear();
		}
	}

	/** The screens were shown in this order since the last mark(), others possibly between. */
	private static void assertVisited(int[] screens) throws InterruptedException
	{
		// The recorder may not have noted the screen the test has just seen.
		Thread.sleep(100);
		synchronized (GameHost.screens)
		{
			int next = 0;
			for (int i = 0; i < GameHost.screens.size() && next < screens.length; i++)
			{
				if (GameHost.screens.get(i).intValue() == screens[next])
				{
					next++;
				}
			}
			assertEquals("screens " + GameHost.screens, screens.length, next);
		}
	}

	/** From the mode select (cursor on the first entry): Down, OK, to the story menu. */
	private static void openStoryMenu() throws Exception
	{
		assertEquals(67, GameHost.screen());
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertEquals(129, GameHost.waitFor(129, 5000));
		Thread.sleep(2000);
	}

	/** Wins the story fight: one round already won, the opponent nearly out and out of time. */
	private static void winFight() throws Exception
	{
		assertEquals(10, GameHost.waitFor(10, 20000));
		Object bounds = GameHost.get("Fighter", "matchStats");
		Array.setShort(bounds, 15, (short) 1);
		Array.setShort(bounds, 1, (short) 1);
		GameHost.set("GameCanvas", "roundTimer", Integer.valueOf(1));
		assertEquals(76, GameHost.waitFor(76, 15000));
		Thread.sleep(500);
	}

	private static int intField(String name) throws Exception
	{
		return ((Number) GameHost.get("GameCanvas", name)).intValue();
	}

	private static boolean paymentMenuVisible() throws Exception
	{
		Object menu = GameHost.call(null, "PaymentMenu", "getInstance", new Class<?>[0]);
		return ((Boolean) GameHost.call(menu, "PaymentMenu", "getVisible", new Class<?>[0])).booleanValue();
	}

	/** The player's saved record: 6 story cleared, 8 activated, 10 the chapter to resume. */
	private static String[] savedRecord() throws Exception
	{
		return GameHost.savedRecord();
	}
}
