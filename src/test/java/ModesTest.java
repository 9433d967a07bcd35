import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J9 brawl, J10 challenge and J14 result and retry, from the mode select (67) of the started game.
 * A fight is driven to its end through the round state: the loser's hit points are lowered and
 * the round timer is set to its last tick, so the game's own code ends the round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.startToMainMenu(GameHost.RIGHT_SOFT);
		GameHost.toModeSelect();
	}

	private static int score() throws Exception
	{
		Object player = GameHost.get("GameCanvas", "player");
		return GameHost.fieldOf(player, "gold").getInt(player);
	}

	private static void addScore(int amount) throws Exception
	{
		Object player = GameHost.get("GameCanvas", "player");
		GameHost.fieldOf(player, "gold").setInt(player, score() + amount);
	}

	private static int intField(String name) throws Exception
	{
		return ((Number) GameHost.get("GameCanvas", name)).intValue();
	}

	private static short[] stats() throws Exception
	{
		return (short[]) GameHost.get("Fighter", "matchStats");
	}

	private static Vector opponents() throws Exception
	{
		return (Vector) GameHost.get("GameCanvas", "optionList");
	}

	private static boolean messageShown() throws Exception
	{
		Object hud = GameHost.get("GameCanvas", "hud");
		int[] ids = (int[]) GameHost.fieldOf(hud, "textIds").get(hud);
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] != -1)
			{
				return true;
			}
		}
		return false;
	}

	/** Any key turns the message box's pages until it closes. */
	private static void closeMessage() throws Exception
	{
		for (int i = 0; i < 20 && messageShown(); i++)
		{
			Thread.sleep(300);
			GameHost.key(GameHost.FIRE);
		}
		assertFalse(messageShown());
	}

	/** On the mode select: Down the given times, then OK. */
	private static void chooseMode(int downs) throws Exception
	{
		assertEquals(67, GameHost.waitFor(67, 10000));
		Thread.sleep(2000);
		for (int i = 0; i < 4 && intField("modeIndex") != downs; i++)
		{
			GameHost.key(GameHost.DOWN);
		}
		GameHost.key(GameHost.FIRE);
	}

	/** On the hero select: OK rolls the opponent, OK on the first button starts the fight. */
	private static void pickHeroAndFight() throws Exception
	{
		assertEquals(108, GameHost.waitFor(108, 5000));
		Thread.sleep(1500);
		GameHost.key(GameHost.FIRE);
		// The roll shows the opponent, then the fight button takes OK.
		for (int i = 0; i < 100 && !((Boolean) GameHost.get("GameCanvas", "isResultShown")).booleanValue(); i++)
		{
			Thread.sleep(50);
		}
		Thread.sleep(300);
		GameHost.key(GameHost.FIRE);
		assertEquals(9, GameHost.waitFor(9, 3000));
	}

	/**
	 * Ends the running round: the loser keeps 1 hit point and the timer runs out, so the game
	 * gives the round to the other side, which has the given round wins before. Returns the
	 * screen after the round end (65).
	 */
	private static int endRound(boolean won, int winsBefore) throws Exception
	{
		assertEquals(10, GameHost.waitFor(10, 40000));
		Thread.sleep(500);
		stats()[won ? 15 : 16] = (short) winsBefore;
		stats()[won ? 1 : 0] = 1;
		for (int i = 0; i < 100 && GameHost.screen() == 10; i++)
		{
			GameHost.set("GameCanvas", "roundTimer", 1);
			Thread.sleep(50);
		}
		assertEquals(65, GameHost.waitFor(65, 20000));
		long end = System.currentTimeMillis() + 15000;
		while (GameHost.screen() == 65 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return GameHost.screen();
	}

	/** The result's three bonus rows added up, as the result panel (76) shows them. */
	private static int resultTotal() throws Exception
	{
		int combo = intField("maxCombo");
		return (1 + combo) * combo / 10 + intField("scoreTotal") / 12 + intField("extraTotal") / 4;
	}

	@Test
	public void a_j9BrawlWinAddsThePointsAndBringsTheNextOpponent() throws Exception
	{
		chooseMode(2);
		pickHeroAndFight();
		int player = intField("currentLevel");
		int first = intField("enemyId");
		assertFalse(opponents().contains(String.valueOf(player)));
		// The second round won takes the match.
		assertEquals(76, endRound(true, 1));
		Thread.sleep(500);
		int total = resultTotal();
		assertTrue(total > 0);
		int before = score();
		GameHost.key(GameHost.FIRE);
		assertEquals(before + total, score());
		assertFalse(opponents().contains(String.valueOf(first)));
		int next = intField("enemyId");
		assertTrue(next != first && next != player);
		assertEquals(10, GameHost.waitFor(10, 40000));
	}

	@Test
	public void b_brawlAllBeatenAddsTheBonusAndReturnsToTheModeSelect() throws Exception
	{
		// Only the opponent being fought is left, and one round more takes the match.
		Vector left = opponents();
		left.removeAllElements();
		left.addElement(String.valueOf(intField("enemyId")));
		assertEquals(76, endRound(true, 1));
		Thread.sleep(500);
		int total = resultTotal();
		int before = score();
		GameHost.key(GameHost.FIRE);
		assertEquals(before + total + 1000, score());
		assertTrue(messageShown());
		closeMessage();
		assertEquals(67, GameHost.waitFor(67, 10000));
	}

	@Test
	public void c_j14LoseOkRetriesAndBackSavesToTheModeSelect() throws Exception
	{
		chooseMode(2);
		pickHeroAndFight();
		assertEquals(66, endRound(false, 1));
		Thread.sleep(1000);
		assertEquals(66, GameHost.screen());
		// OK retries the match from its first round: the curtain opens (61) on round one.
		GameHost.key(GameHost.FIRE);
		int screen = GameHost.screen();
		assertTrue(screen == 61 || screen == 62);
		assertEquals(0, stats()[15]);
		assertEquals(0, stats()[16]);
		assertEquals(66, endRound(false, 1));
		Thread.sleep(1000);
		addScore(7);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(121, GameHost.screen());
		String[] saved = GameHost.savedRecord();
		assertEquals(String.valueOf(score()), saved[0]);
		assertEquals(67, GameHost.waitFor(67, 10000));
	}

	@Test
	public void d_challengeStaysLockedWhileTheFeatureIsOff() throws Exception
	{
		GameHost.set("Inventory", "settingC", Byte.valueOf((byte) 0));
		chooseMode(3);
		Thread.sleep(1500);
		assertEquals(67, GameHost.screen());
	}

	@Test
	public void e_challengeEntryCostsAHundredOrShowsAMessage() throws Exception
	{
		// The story cleared (the ending sets settingC) opens the challenge.
		GameHost.set("Inventory", "settingC", Byte.valueOf((byte) 1));
		GameHost.key(GameHost.FIRE);
		assertEquals(124, GameHost.waitFor(124, 5000));
		Thread.sleep(1500);
		addScore(99 - score());
		GameHost.key(GameHost.FIRE);
		assertTrue(messageShown());
		assertEquals(99, score());
		Thread.sleep(1000);
		assertEquals(124, GameHost.screen());
		closeMessage();
		addScore(1);
		GameHost.key(GameHost.FIRE);
		assertEquals(0, score());
		assertEquals(108, GameHost.waitFor(108, 5000));
	}

	@Test
	public void f_j10ChallengeStreakRewardAndBackCashesOut() throws Exception
	{
		pickHeroAndFight();
		int first = intField("enemyId");
		// One round decides a challenge fight.
		assertEquals(76, endRound(true, 0));
		Thread.sleep(500);
		GameHost.key(GameHost.FIRE);
		assertEquals(9, GameHost.screen());
		assertTrue(intField("enemyId") != first);
		assertEquals(76, endRound(true, 0));
		Thread.sleep(500);
		// Two wins in a row: 50 for the first, doubled for the second.
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(100, score());
		assertTrue(messageShown());
		closeMessage();
		assertEquals(67, GameHost.waitFor(67, 10000));
	}

	@Test
	public void g_pauseResumedThenALostMatchLeavesAModeSelectThatTakesKeys() throws Exception
	{
		chooseMode(2);
		pickHeroAndFight();
		assertEquals(10, GameHost.waitFor(10, 40000));
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(11, GameHost.waitFor(11, 3000));
		Thread.sleep(1500);
		GameHost.key(GameHost.FIRE);
		assertEquals(10, GameHost.waitFor(10, 5000));
		// Player one stands still and the AI wins both rounds: the lose panel.
		long end = System.currentTimeMillis() + 90000;
		while (!(GameHost.screen() == 66 && stats()[16] == 2) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		Thread.sleep(1000);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(67, GameHost.waitFor(67, 10000));
		Thread.sleep(2000);
		int mode = intField("modeIndex");
		GameHost.key(GameHost.DOWN);
		assertEquals((mode + 1) % 4, intField("modeIndex"));
	}
}
