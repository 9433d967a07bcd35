import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * J6 training, J24 pause by the phone, J13 pause menu, J11 hero select and J12 battle, one after
 * another in one started game, then the round rules (hit points, timer, best of three).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest
{
	private static int farthest;

	@BeforeClass
	public static void startGameToModeSelect() throws Exception
	{
		GameHost.startToMainMenu(GameHost.LEFT_SOFT);
		GameHost.recordScreens();
		GameHost.toModeSelect();
	}

	@Test
	public void t1J6TrainingHasNoTimerAndTheHintStepsAdvanceByKey() throws Exception
	{
		GameHost.key(GameHost.FIRE);
		assertEquals(107, GameHost.waitFor(107, 5000));
		Thread.sleep(2000);
		GameHost.key(GameHost.FIRE);
		assertEquals(10, GameHost.waitFor(10, 20000));
		assertTrue(screens(), seen(107, 9, 10));
		int timer = integer("roundTimer");
		Thread.sleep(1000);
		assertEquals(timer, integer("roundTimer"));
		// Step 0 asks for 5, step 1 for 4; the bubble hides (hint actor in 17) between steps.
		assertEquals(0, integer("pageIndex"));
		assertNotEquals(17, fighterInt(GameHost.get("GameCanvas", "trainingHintActor"), "state"));
		GameHost.key('5');
		assertEquals(1, integer("pageIndex"));
		assertTrue(waitHint(5000));
		GameHost.key('4');
		assertEquals(2, integer("pageIndex"));
	}

	@Test
	public void t2TrainingStepAdvancesWhenItsMoveIsDone() throws Exception
	{
		// Step 2 waits for player one to reach state 1, walking forward: a key alone does not do.
		assertTrue(waitHint(5000));
		GameHost.key('5');
		assertEquals(2, integer("pageIndex"));
		Thread.sleep(500);
		hold(GameHost.RIGHT, 600);
		assertEquals(3, integer("pageIndex"));
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "trainingComplete"));
	}

	@Test
	public void t2bSpecialCEndsAndBringsPlayerOneBackToIdle() throws Exception
	{
		// Hero 0's special C dashes forward until it leaves the view or meets player two, then
		// puts player one back where it started.
		int start = x(1);
		GameHost.key('0');
		assertEquals(43, fighterInt(fighter(1), "moveId"));
		long end = System.currentTimeMillis() + 10000;
		while (fighterInt(fighter(1), "moveId") != 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertEquals(0, fighterInt(fighter(1), "moveId"));
		assertEquals(start, x(1));
	}

	@Test
	public void t2cTheChainGoesOnWhileFiveIsPressedInReach() throws Exception
	{
		// A press of 5 soon after a hit that landed starts the next state of the chain, 57 to 60.
		display().keyPressed(GameHost.RIGHT);
		long end = System.currentTimeMillis() + 5000;
		while (x(2) - x(1) > 40 && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		display().keyReleased(GameHost.RIGHT);
		Thread.sleep(300);
		Set<Integer> states = new TreeSet<Integer>();
		for (int i = 0; i < 8 && !states.contains(60); i++)
		{
			GameHost.key('5');
			states.add(fighterInt(fighter(1), "state"));
			end = System.currentTimeMillis() + 2000;
			while (fighterInt(fighter(1), "moveId") != 0 && System.currentTimeMillis() < end)
			{
				Thread.sleep(10);
			}
		}
		assertEquals("[57, 58, 59, 60]", states.toString());
	}

	@Test
	public void t3J24PhonePauseOpensThePauseMenuAndLocksUntilOk() throws Exception
	{
		assertEquals(10, GameHost.screen());
		MIDletBridge.getMIDletAccess(GameHost.midlet).pauseApp();
		assertEquals(11, GameHost.screen());
		MIDletBridge.getMIDletAccess(GameHost.midlet).startApp();
		Thread.sleep(1500);
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "wasHidden"));
		GameHost.key(GameHost.DOWN);
		assertEquals(0, integer("pauseCursor"));
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "wasHidden"));
		GameHost.key('5');
		assertEquals(Boolean.FALSE, GameHost.get("GameCanvas", "wasHidden"));
		assertEquals(11, GameHost.screen());
		// The menu slides in once the prompt is gone.
		Thread.sleep(1500);
	}

	@Test
	public void t4J13PauseMenuResumesOpensItsScreensAndQuits() throws Exception
	{
		GameHost.key(GameHost.DOWN);
		assertEquals(1, integer("pauseCursor"));
		GameHost.key(GameHost.UP);
		GameHost.key(GameHost.UP);
		assertEquals(4, integer("pauseCursor"));
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertEquals(10, GameHost.waitFor(10, 5000));
		// Entries 1 to 3 open preparation, help and settings; Back on each returns to the menu.
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(11, GameHost.waitFor(11, 3000));
		Thread.sleep(1500);
		int[] opened = { 71, 22, 18 };
		for (int entry = 1; entry <= 3; entry++)
		{
			pauseCursorTo(entry);
			GameHost.key(GameHost.FIRE);
			assertEquals(opened[entry - 1], GameHost.waitFor(opened[entry - 1], 5000));
			Thread.sleep(1500);
			GameHost.key(GameHost.RIGHT_SOFT);
			assertEquals(11, GameHost.waitFor(11, 3000));
			Thread.sleep(1500);
		}
		pauseCursorTo(4);
		GameHost.key(GameHost.FIRE);
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "confirmExit"));
		GameHost.key(GameHost.LEFT_SOFT);
		assertEquals(67, GameHost.waitFor(67, 10000));
		Thread.sleep(2000);
	}

	@Test
	public void t5J11HeroSelectPicksAnOwnedHeroRollsTheOpponentAndOffersTwoButtons() throws Exception
	{
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertEquals(108, GameHost.waitFor(108, 5000));
		Thread.sleep(2000);
		// Back returns to the mode select of brawl, which opens the hero select again.
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(67, GameHost.waitFor(67, 5000));
		Thread.sleep(2000);
		GameHost.key(GameHost.FIRE);
		assertEquals(108, GameHost.waitFor(108, 5000));
		Thread.sleep(2000);
		GameHost.key(GameHost.UP);
		assertEquals(5, integer("currentLevel"));
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.DOWN);
		assertEquals(2, integer("currentLevel"));
		// Hero 2 is locked: OK offers the SMS shop, Back cancels, no roll starts.
		GameHost.key(GameHost.FIRE);
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "awaitingKey"));
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(Boolean.FALSE, GameHost.get("GameCanvas", "awaitingKey"));
		assertEquals(Boolean.FALSE, GameHost.get("GameCanvas", "rollingOpponent"));
		GameHost.key(GameHost.UP);
		GameHost.key(GameHost.UP);
		GameHost.key(GameHost.FIRE);
		long end = System.currentTimeMillis() + 6000;
		while (GameHost.get("GameCanvas", "isResultShown") != Boolean.TRUE && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertEquals(0, integer("currentLevel"));
		int enemy = integer("enemyId");
		assertTrue(enemy >= 1 && enemy <= 5);
		GameHost.key(GameHost.DOWN);
		assertEquals(1, integer("innerSelection"));
		GameHost.key(GameHost.UP);
		assertEquals(0, integer("innerSelection"));
		GameHost.key(GameHost.FIRE);
		assertEquals(9, GameHost.waitFor(9, 3000));
	}

	@Test
	public void t6J12BattleKeysMovePlayerOneTheAiPlayerTwoAndHitsCostHitPoints() throws Exception
	{
		assertEquals(10, GameHost.waitFor(10, 30000));
		assertTrue(screens(), seen(9, 61, 62, 64, 10));
		int p2 = x(2);
		int timer = integer("roundTimer");
		// A double tap forward dashes (16), a press held walks forward (1). The AI may hit player
		// one meanwhile, so the states are sampled while the keys are down.
		display().keyPressed(GameHost.RIGHT);
		display().keyReleased(GameHost.RIGHT);
		display().keyPressed(GameHost.RIGHT);
		assertTrue(sample(16, 500));
		display().keyReleased(GameHost.RIGHT);
		Thread.sleep(800);
		int p1 = x(1);
		display().keyPressed(GameHost.RIGHT);
		assertTrue(sample(1, 600));
		display().keyReleased(GameHost.RIGHT);
		assertTrue(farthest > p1);
		assertTrue(x(2) < p2);
		assertTrue(integer("roundTimer") < timer);
		int hud = integer("hpRightLast");
		attack(100);
		assertTrue(hp(2) < 100);
		assertTrue(integer("hpRightLast") < hud);
	}

	@Test
	public void t6bRuleTheAiLeavesPlayerOneFreeToActBetweenItsHits() throws Exception
	{
		// Player one stands beside player two and takes the AI's hits. After each hit it gets back
		// to idle and stays free for some ticks of the round timer before the next hit lands.
		int hits = 0;
		int free = 0;
		int tick = integer("roundTimer");
		int hp = hp(1);
		long end = System.currentTimeMillis() + 20000;
		while (hits < 4 && System.currentTimeMillis() < end)
		{
			if (hp(1) < hp)
			{
				hp = hp(1);
				if (hits++ > 0)
				{
					assertTrue("free ticks " + free, free >= 4);
				}
				free = 0;
			}
			if (integer("roundTimer") != tick)
			{
				tick = integer("roundTimer");
				if (fighterInt(fighter(1), "moveId") == 0)
				{
					free++;
				}
			}
			Thread.sleep(5);
		}
		assertEquals(4, hits);
	}

	@Test
	public void t7RuleAHitAtLowHitPointsKnocksOutAndEndsTheRound() throws Exception
	{
		GameHost.set("GameCanvas", "roundTimer", 720);
		stats()[1] = 1;
		stats()[0] = 100;
		attack(1);
		assertTrue(hp(2) <= 0);
		assertEquals(1, stats()[15]);
		assertEquals(65, GameHost.waitFor(65, 15000));
		// One win of two: the curtain closes and the next round starts.
		assertEquals(61, GameHost.waitFor(61, 15000));
		assertEquals(1, stats()[10]);
	}

	@Test
	public void t7bRuleAShotCostsPlayerTwoHitPointsOutOfReachOfAHit() throws Exception
	{
		// Round two starts with the fighters apart. Hero 0's 9 throws two shots forward; a drop in
		// player two's hit points counts only while the two stand farther apart than a hit
		// reaches. The AI moves, so the throw is repeated.
		assertEquals(10, GameHost.waitFor(10, 30000));
		boolean hit = false;
		long end = System.currentTimeMillis() + 30000;
		while (!hit && GameHost.screen() == 10 && System.currentTimeMillis() < end)
		{
			stats()[0] = 100;
			if (x(2) - x(1) < 60)
			{
				hold(GameHost.LEFT, 300);
				continue;
			}
			int hp = hp(2);
			GameHost.key('9');
			for (int t = 0; t < 100 && !hit && x(2) - x(1) > 55; t++)
			{
				hit = hp(2) < hp;
				Thread.sleep(10);
			}
		}
		assertTrue(hit);
	}

	@Test
	public void t8RuleTheTimerEndsTheRoundAndTwoWinsEndTheMatch() throws Exception
	{
		assertEquals(10, GameHost.waitFor(10, 30000));
		stats()[1] = 50;
		stats()[0] = 100;
		GameHost.set("GameCanvas", "roundTimer", 3);
		assertEquals(65, GameHost.waitFor(65, 15000));
		// The round ended on time, won by the side with more hit points: the second win.
		assertEquals(0, integer("roundTimer"));
		assertTrue(hp(2) > 0);
		assertEquals(2, stats()[15]);
		assertEquals(76, GameHost.waitFor(76, 15000));
	}

	private static String screens()
	{
		synchronized (GameHost.screens)
		{
			return GameHost.screens.toString();
		}
	}

	/** True if the screens were shown in this order (others may come between). */
	private static boolean seen(int... order) throws InterruptedException
	{
		// The recorder may not have noted the screen the test has just seen.
		Thread.sleep(100);
		synchronized (GameHost.screens)
		{
			int from = GameHost.screens.size() - 1;
			for (int k = order.length - 1; k >= 0; k--)
			{
				while (from >= 0 && GameHost.screens.get(from) != order[k])
				{
					from--;
				}
				if (from < 0)
				{
					return false;
				}
			}
			return true;
		}
	}

	/** Samples player one for the given time: true if it was in moveId, its farthest x kept. */
	private static boolean sample(int moveId, long millis) throws Exception
	{
		boolean seen = false;
		farthest = x(1);
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			seen |= fighterInt(fighter(1), "moveId") == moveId;
			farthest = Math.max(farthest, x(1));
			Thread.sleep(10);
		}
		return seen;
	}

	/**
	 * Player one walks up to player two and attacks until its hit points drop below the given
	 * value. The AI may guard or hit back; player one's hit points are kept full, so the round
	 * goes on.
	 */
	private static void attack(int below) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (hp(2) >= below && GameHost.screen() == 10 && System.currentTimeMillis() < end)
		{
			stats()[0] = 100;
			int gap = x(2) - x(1);
			if (Math.abs(gap) > 40)
			{
				hold(gap > 0 ? GameHost.RIGHT : GameHost.LEFT, 200);
			}
			GameHost.key('5');
		}
	}

	private static void pauseCursorTo(int entry) throws Exception
	{
		while (integer("pauseCursor") != entry)
		{
			GameHost.key(GameHost.DOWN);
		}
	}

	private static boolean waitHint(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (fighterInt(GameHost.get("GameCanvas", "trainingHintActor"), "state") == 17 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return fighterInt(GameHost.get("GameCanvas", "trainingHintActor"), "state") != 17;
	}

	private static void hold(int key, long millis) throws Exception
	{
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(GameHost.midlet).getDisplayAccess();
	}

	private static int integer(String field) throws Exception
	{
		return ((Number) GameHost.get("GameCanvas", field)).intValue();
	}

	private static short[] stats() throws Exception
	{
		return (short[]) GameHost.get("Fighter", "matchStats");
	}

	private static int hp(int player) throws Exception
	{
		return stats()[player - 1];
	}

	private static Object fighter(int player) throws Exception
	{
		return GameHost.get("Fighter", player == 1 ? "playerOne" : "playerTwo");
	}

	private static int x(int player) throws Exception
	{
		return fighterInt(fighter(player), "xPos") >> 8;
	}

	private static int fighterInt(Object fighter, String name) throws Exception
	{
		Field field = fighter.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return ((Number) field.get(fighter)).intValue();
	}
}
