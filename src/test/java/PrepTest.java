import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J15 preparation hub, J16 status, J17 bag, J18 shop, J19 SMS shop and J26 saved game, in one
 * started game: brawl hero select, the hub, a fight, the pause menu and back into the hub. Then
 * the rules of the shop and the bag. The placeholder items (properties.bin): 0 and 1 weapons
 * (kind 0, 100 and 200 gold), 2 and 3 scrolls (kind 1; 3 gives the revive status 2), 5 the doll
 * of hero 2, 6 the card of hero 2 (hero 2 starts locked), 7 and 8 SMS items, 9 the story gift
 * (price -1, unsellable).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrepTest
{
	private static final int OK = '5';

	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHost.startToMainMenu(GameHost.RIGHT_SOFT);
		GameHost.toModeSelect();
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertEquals(108, GameHost.waitFor(108, 5000));
		Thread.sleep(2500);
	}

	private static Object player() throws Exception
	{
		return GameHost.get("GameCanvas", "player");
	}

	private static Object playerField(String name) throws Exception
	{
		return GameHost.fieldOf(player(), name).get(player());
	}

	private static int score() throws Exception
	{
		return ((Integer) playerField("gold")).intValue();
	}

	private static void setScore(int value) throws Exception
	{
		GameHost.fieldOf(player(), "gold").setInt(player(), value);
	}

	private static Vector<?> bag() throws Exception
	{
		return (Vector<?>) playerField("bag");
	}

	private static Object item(int index) throws Exception
	{
		return ((Object[]) GameHost.get("GameCanvas", "items"))[index];
	}

	/** Group is the item's own number (1-based) in the placeholder data. */
	private static int group(Object item) throws Exception
	{
		return GameHost.fieldOf(item, "group").getByte(item);
	}

	private static int countInBag(int itemIndex) throws Exception
	{
		int count = 0;
		for (Object item : bag())
		{
			if (group(item) == group(item(itemIndex)))
			{
				count++;
			}
		}
		return count;
	}

	private static void addToBag(int itemIndex) throws Exception
	{
		GameHost.call(player(), "Inventory", "addItem", new Class<?>[] { GameHost.type("Effect") }, item(itemIndex));
	}

	/** By keys, player one walks up to player two and attacks until its hit points drop below the value. */
	private static void attackUntilBelow(short[] stats, int value) throws Exception
	{
		Object one = GameHost.get("Fighter", "playerOne");
		Object two = GameHost.get("Fighter", "playerTwo");
		long end = System.currentTimeMillis() + 30000;
		while (stats[1] >= value && GameHost.screen() == 10 && System.currentTimeMillis() < end)
		{
			int gap = GameHost.fieldOf(two, "xPos").getInt(two) - GameHost.fieldOf(one, "xPos").getInt(one) >> 8;
			if (Math.abs(gap) > 40)
			{
				GameHost.key(gap > 0 ? GameHost.RIGHT : GameHost.LEFT);
			}
			GameHost.key(OK);
		}
	}

	private static boolean heroLocked(int hero) throws Exception
	{
		return !((boolean[]) playerField("slotTaken"))[hero];
	}

	private static int intField(String name) throws Exception
	{
		return ((Number) GameHost.get("GameCanvas", name)).intValue();
	}

	private static boolean flag(String name) throws Exception
	{
		return ((Boolean) GameHost.get("GameCanvas", name)).booleanValue();
	}

	private static boolean messageShown() throws Exception
	{
		Object hud = GameHost.get("GameCanvas", "hud");
		Thread.sleep(300);
		return GameHost.fieldOf(hud, "visible").getBoolean(hud);
	}

	/** Any key turns the message box's pages; the keys go nowhere else while it shows. */
	private static void dismissMessages() throws Exception
	{
		for (int i = 0; i < 10 && messageShown(); i++)
		{
			GameHost.key(OK);
		}
		assertFalse(messageShown());
	}

	private static void openTab(int tab) throws Exception
	{
		assertEquals(71, GameHost.screen());
		for (int i = 0; i < 3 && intField("columnIndex") != tab; i++)
		{
			GameHost.key(GameHost.RIGHT);
		}
		GameHost.key(GameHost.FIRE);
		assertEquals(new int[] { 102, 103, 105 }[tab], GameHost.waitFor(new int[] { 102, 103, 105 }[tab], 3000));
		Thread.sleep(1000);
	}

	/** From the shop's buy/sell choice (pointer on buy): the first item of the first category. */
	private static void openFirstShopItem(boolean buy) throws Exception
	{
		assertTrue(flag("choosingMode"));
		GameHost.key(buy ? GameHost.UP : GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertTrue(flag("choosingCategory"));
		GameHost.key(GameHost.FIRE);
		assertTrue(flag("browsing"));
		GameHost.key(GameHost.FIRE);
		assertTrue(flag("showingDetail"));
	}

	/** From the shop's item detail back to the buy/sell choice. */
	private static void backToShopChoice() throws Exception
	{
		GameHost.key(GameHost.RIGHT_SOFT);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertTrue(flag("choosingMode"));
	}

	@Test
	public void a1J15HubOpensFromHeroSelectAndBackReturns() throws Exception
	{
		// Hero 0 is owned: OK rolls the opponent, then the second button opens the hub.
		GameHost.key(GameHost.FIRE);
		for (int i = 0; i < 50 && !flag("isResultShown"); i++)
		{
			Thread.sleep(100);
		}
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertEquals(71, GameHost.waitFor(71, 3000));
		Thread.sleep(1500);
		int tab = intField("columnIndex");
		GameHost.key(GameHost.RIGHT);
		assertEquals((tab + 1) % 3, intField("columnIndex"));
		GameHost.key(GameHost.LEFT);
		assertEquals(tab, intField("columnIndex"));
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(108, GameHost.waitFor(108, 3000));
		Thread.sleep(1500);
	}

	@Test
	public void a2J19SmsShopFromALockedHeroDeliversNothingUnpaid() throws Exception
	{
		assertTrue(heroLocked(2));
		// Back to the hero cursor (the buttons of the roll are still up), then down to hero 2.
		GameHost.key(GameHost.RIGHT_SOFT);
		Thread.sleep(1500);
		while (intField("currentLevel") != 2)
		{
			GameHost.key(GameHost.DOWN);
		}
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		assertEquals(132, GameHost.waitFor(132, 3000));
		Thread.sleep(1500);
		int gold = score();
		int items = bag().size();
		// The first cell is the card of hero 2: OK opens its confirm, OK again the billing menu.
		GameHost.key(GameHost.FIRE);
		assertTrue(flag("confirming"));
		GameHost.key(GameHost.FIRE);
		Object billing = GameHost.call(null, "PaymentMenu", "getInstance", new Class<?>[0]);
		assertTrue(GameHost.fieldOf(billing, "_visible").getBoolean(billing));
		// The stand-in answers unpaid; Back closes the billing menu.
		GameHost.key(GameHost.LEFT_SOFT);
		Thread.sleep(500);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertFalse(GameHost.fieldOf(billing, "_visible").getBoolean(billing));
		Thread.sleep(300);
		assertEquals(gold, score());
		assertEquals(items, bag().size());
		assertTrue(heroLocked(2));
		GameHost.key(GameHost.RIGHT_SOFT);
		assertTrue(flag("browsing"));
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(108, GameHost.waitFor(108, 3000));
		Thread.sleep(1500);
	}

	@Test
	public void a3J16EquippedItemsCountInTheNextFight() throws Exception
	{
		addToBag(0);
		addToBag(1);
		addToBag(3);
		while (intField("currentLevel") != 0)
		{
			GameHost.key(GameHost.UP);
		}
		GameHost.key(GameHost.FIRE);
		for (int i = 0; i < 50 && !flag("isResultShown"); i++)
		{
			Thread.sleep(100);
		}
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		assertEquals(71, GameHost.waitFor(71, 3000));
		Thread.sleep(1500);
		openTab(0);
		// Slots 0 and 1 (top) take weapons: OK lists them, OK equips the first. The cursor then
		// goes back to slot 0.
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.RIGHT);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		// Slot 2 (bottom left) takes scrolls: the revive scroll.
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		Object[] equipped = (Object[]) playerField("equipped");
		assertEquals(group(item(0)), group(equipped[0]));
		assertEquals(group(item(1)), group(equipped[1]));
		assertEquals(group(item(3)), group(equipped[2]));
		assertEquals(0, countInBag(0));
		assertEquals(0, countInBag(1));
		assertEquals(0, countInBag(3));
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(71, GameHost.waitFor(71, 3000));
		Thread.sleep(1000);
		// 0 starts the fight from the hub.
		GameHost.key('0');
		assertEquals(10, GameHost.waitFor(10, 30000));
		Object one = GameHost.get("Fighter", "playerOne");
		// The scroll gave player one the revive status and was used up; the weapon stays on.
		assertEquals(2, GameHost.fieldOf(one, "statusFlags").getInt(one) & 2);
		assertNull(equipped[2]);
		assertNotNull(equipped[0]);
	}

	@Test
	public void a3bTheWeaponsContactHarmsPlayerTwoAndItsKnockOutStays() throws Exception
	{
		// A landed hit gives player two the weapons' status 1 (its guard and armour stop
		// counting), never the revive, status 2.
		short[] stats = (short[]) GameHost.get("Fighter", "matchStats");
		attackUntilBelow(stats, 100);
		Object two = GameHost.get("Fighter", "playerTwo");
		int status = GameHost.fieldOf(two, "statusFlags").getInt(two);
		assertEquals(1, status & 1);
		assertEquals(0, status & 2);
		// So the knock-out stands: player one takes the round.
		stats[1] = 1;
		attackUntilBelow(stats, 1);
		assertEquals(65, GameHost.waitFor(65, 5000));
		assertTrue(stats[1] <= 0);
		assertEquals(1, stats[15]);
		assertEquals(10, GameHost.waitFor(10, 30000));
	}

	@Test
	public void a4J19SmsShopFromTheFightReturnsToIt() throws Exception
	{
		int gold = score();
		GameHost.key(GameHost.LEFT_SOFT);
		assertEquals(131, GameHost.waitFor(131, 3000));
		Thread.sleep(1000);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.LEFT_SOFT);
		Thread.sleep(500);
		GameHost.key(GameHost.RIGHT_SOFT);
		GameHost.key(GameHost.RIGHT_SOFT);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(10, GameHost.waitFor(10, 3000));
		assertEquals(gold, score());
		assertTrue(heroLocked(2));
	}

	@Test
	public void a5J15HubOpensFromThePauseMenuAndBackReturns() throws Exception
	{
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(11, GameHost.waitFor(11, 3000));
		Thread.sleep(1500);
		for (int pass = 0; pass < 2; pass++)
		{
			while (intField("pauseCursor") != 1)
			{
				GameHost.key(GameHost.DOWN);
			}
			GameHost.key(GameHost.FIRE);
			assertEquals(71, GameHost.waitFor(71, 3000));
			Thread.sleep(1500);
			if (pass == 0)
			{
				GameHost.key(GameHost.RIGHT_SOFT);
				assertEquals(11, GameHost.waitFor(11, 3000));
				Thread.sleep(1500);
			}
		}
	}

	@Test
	public void a6J17DollAnd20000GoldUnlockTheHero() throws Exception
	{
		addToBag(5);
		openTab(1);
		// The third category lists the dolls; OK enters the grid, OK opens the first doll.
		GameHost.key(GameHost.RIGHT);
		GameHost.key(GameHost.RIGHT);
		assertEquals(2, intField("buttonIndex"));
		GameHost.key(GameHost.FIRE);
		assertTrue(flag("browsing"));
		setScore(19999);
		GameHost.key(GameHost.FIRE);
		assertTrue(flag("confirming"));
		GameHost.key(GameHost.FIRE);
		assertTrue(messageShown());
		dismissMessages();
		assertEquals(19999, score());
		assertTrue(heroLocked(2));
		assertEquals(1, countInBag(5));

		setScore(20000);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		dismissMessages();
		assertEquals(0, score());
		assertFalse(heroLocked(2));
		assertEquals(0, countInBag(5));
		assertEquals(1, countInBag(6));
		GameHost.key(GameHost.RIGHT_SOFT);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(71, GameHost.waitFor(71, 3000));
		Thread.sleep(1000);
	}

	@Test
	public void a7J18ShopBuysAtThePriceAndSellsAtATenth() throws Exception
	{
		setScore(1000);
		openTab(2);
		// Buy: the first weapon, 100 gold.
		openFirstShopItem(true);
		GameHost.key(GameHost.FIRE);
		dismissMessages();
		assertEquals(900, score());
		assertEquals(1, countInBag(0));
		backToShopChoice();
		// Sell: the first weapon in the bag, for a tenth.
		openFirstShopItem(false);
		GameHost.key(GameHost.FIRE);
		assertEquals(910, score());
		assertEquals(0, countInBag(0));
		backToShopChoice();
	}

	@Test
	public void a8J26ASaveIsReadBackOnTheNextStart() throws Exception
	{
		Class<?> inventory = GameHost.type("Inventory");
		// The story's chapter and flags, set as the story and the activation leave them.
		GameHost.set("GameCanvas", "holdCount", Byte.valueOf((byte) 2));
		GameHost.set("Inventory", "freeScrollGiven", Byte.valueOf((byte) 1));
		GameHost.set("Inventory", "settingC", Byte.valueOf((byte) 1));
		GameHost.set("Inventory", "modeFlag", Byte.valueOf((byte) 1));
		// A purchase saves (scroll 2, 300 gold).
		setScore(1000);
		GameHost.key(GameHost.UP);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.RIGHT);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		dismissMessages();
		assertEquals(700, score());
		backToShopChoice();
		Vector<?> saved = bag();
		Object[] equipped = (Object[]) playerField("equipped");

		// The next start: the game's own loader on the same record store.
		GameHost.set("GameCanvas", "holdCount", Byte.valueOf((byte) 0));
		GameHost.set("Inventory", "freeScrollGiven", Byte.valueOf((byte) 0));
		GameHost.set("Inventory", "settingC", Byte.valueOf((byte) 0));
		GameHost.set("Inventory", "modeFlag", Byte.valueOf((byte) 0));
		Constructor<?> create = inventory.getDeclaredConstructor();
		create.setAccessible(true);
		Object loaded = create.newInstance();
		GameHost.call(loaded, "Inventory", "init", new Class<?>[0]);
		assertEquals(700, GameHost.fieldOf(loaded, "gold").getInt(loaded));
		Vector<?> bag = (Vector<?>) GameHost.fieldOf(loaded, "bag").get(loaded);
		assertEquals(saved.size(), bag.size());
		for (int i = 0; i < bag.size(); i++)
		{
			assertEquals(group(saved.elementAt(i)), group(bag.elementAt(i)));
		}
		Object[] slots = (Object[]) GameHost.fieldOf(loaded, "equipped").get(loaded);
		assertEquals(group(equipped[0]), group(slots[0]));
		assertNull(slots[2]);
		// Hero 2's card is in the bag, so hero 2 stays unlocked.
		assertTrue(((boolean[]) GameHost.fieldOf(loaded, "slotTaken").get(loaded))[2]);
		assertEquals(2, intField("holdCount"));
		assertEquals(1, ((Number) GameHost.get("Inventory", "freeScrollGiven")).intValue());
		assertEquals(1, ((Number) GameHost.get("Inventory", "settingC")).intValue());
		assertEquals(1, ((Number) GameHost.get("Inventory", "modeFlag")).intValue());
		GameHost.set("GameCanvas", "holdCount", Byte.valueOf((byte) 0));
	}

	@Test
	public void b1BuyingNeedsThePriceInGold() throws Exception
	{
		int items = bag().size();
		setScore(99);
		openFirstShopItem(true);
		GameHost.key(GameHost.FIRE);
		assertTrue(messageShown());
		dismissMessages();
		assertEquals(99, score());
		assertEquals(items, bag().size());
		backToShopChoice();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void b2AFullBagBuysNothing() throws Exception
	{
		Vector<Object> bag = (Vector<Object>) bag();
		int items = bag.size();
		while (bag.size() < 30)
		{
			bag.addElement(item(1));
		}
		setScore(1000);
		openFirstShopItem(true);
		GameHost.key(GameHost.FIRE);
		assertTrue(messageShown());
		dismissMessages();
		assertEquals(1000, score());
		assertEquals(30, bag.size());
		backToShopChoice();
		bag.setSize(items);
	}

	@Test
	public void b3AnUnsellableItemStaysAndShowsTheMessage() throws Exception
	{
		addToBag(9);
		setScore(0);
		// Sell, second category (scrolls): the cursor to the story gift, the last scroll.
		GameHost.key(GameHost.DOWN);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.RIGHT);
		assertEquals(1, intField("categoryIndex"));
		GameHost.key(GameHost.FIRE);
		for (int i = 1; i < ((Vector<?>) playerField("filtered")).size(); i++)
		{
			GameHost.key(GameHost.RIGHT);
		}
		GameHost.key(GameHost.FIRE);
		assertTrue(flag("showingDetail"));
		GameHost.key(GameHost.FIRE);
		assertTrue(messageShown());
		dismissMessages();
		assertEquals(0, score());
		assertEquals(1, countInBag(9));
		backToShopChoice();
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(71, GameHost.waitFor(71, 3000));
		Thread.sleep(1000);
	}

	@Test
	public void b4APaidSmsPurchaseDeliversItsGoldOnceAndSaves() throws Exception
	{
		// Back to the fight: the hub returns to the pause menu, whose first entry resumes.
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(11, GameHost.waitFor(11, 3000));
		Thread.sleep(1500);
		while (intField("pauseCursor") != 0)
		{
			GameHost.key(GameHost.UP);
		}
		GameHost.key(GameHost.FIRE);
		assertEquals(10, GameHost.waitFor(10, 3000));
		GameHost.key(GameHost.LEFT_SOFT);
		assertEquals(131, GameHost.waitFor(131, 3000));
		Thread.sleep(1000);
		setScore(5);
		// The third cell: 20000 gold (plan 3). The test's own call makes the stand-in answer paid.
		GameHost.key(GameHost.RIGHT);
		GameHost.key(GameHost.RIGHT);
		GameHost.key(GameHost.FIRE);
		GameHost.key(GameHost.FIRE);
		Object billing = GameHost.call(null, "PaymentMenu", "getInstance", new Class<?>[0]);
		assertTrue(GameHost.fieldOf(billing, "_visible").getBoolean(billing));
		for (int i = 0; i < 3 && GameHost.fieldOf(billing, "_visible").getBoolean(billing); i++)
		{
			GameHost.call(null, "SmsSender", "resetSent", new Class<?>[] { boolean.class }, Boolean.TRUE);
			GameHost.key(GameHost.LEFT_SOFT);
			Thread.sleep(500);
			// 2: all sent; 4: one of more messages sent, back to send the next.
			int state = GameHost.fieldOf(billing, "_subState").getInt(billing);
			assertTrue(state == 2 || state == 4);
			GameHost.key(GameHost.RIGHT_SOFT);
		}
		assertFalse(GameHost.fieldOf(billing, "_visible").getBoolean(billing));
		Thread.sleep(500);
		dismissMessages();
		assertEquals(20005, score());
		Thread.sleep(500);
		assertEquals(20005, score());
		String[] record = GameHost.savedRecord();
		assertEquals("20005", record[0]);
		GameHost.key(GameHost.RIGHT_SOFT);
		assertEquals(10, GameHost.waitFor(10, 3000));
	}
}
