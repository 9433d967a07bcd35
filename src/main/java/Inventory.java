import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's saved data: gold, the bag of items, the four equipment slots, the skill keys of
 * each hero and the progress flags. It is kept in record store "player" through SaveStore.
 *
 * Items are Effects. Kind 0 items go into equipment slots 0 and 1 and act when player one hits
 * (onContact); kind 1 items are scrolls for slots 2 and 3 (useScroll); a kind 3 item is the card of
 * the hero named by its param3; a kind 4 item is a doll of the hero named by its dollHero.
 */
public final class Inventory
{
	private static final String STORE_NAME = "player";
	private static final int HERO_COUNT = 6;
	private static final int MAX_ITEMS = 30;
	// Top-left corners of the 2x2 equipment grid (GameCanvas.runStatusScreen's cursor positions, rows 31 px apart).
	private static final int[] SLOT_X = { 50, 158 };
	private static final int[] SLOT_Y = { 100, 131 };

	static byte freeScrollGiven;
	static byte endingSaved;
	static byte settingC;
	static byte modeFlag;
	static byte rewardBoost;
	/** For hero h (1 to 5) at h - 1: the 1-based index in GameCanvas.items of the hero's card. */
	static int[] heroCardIds = new int[HERO_COUNT - 1];

	/** Set by a save made inside a story chapter: holdCount has already passed that chapter. */
	boolean dirty;
	/** Bag indices, as decimal strings, of the items of the last filterItems kind. */
	Vector filtered = new Vector();
	Effect[] equipped = new Effect[4];

	private int gold;
	private Vector bag = new Vector();
	private byte filterKind = -1;
	private boolean[] slotTaken = new boolean[HERO_COUNT];
	private int[][] skillKeyMasks = new int[HERO_COUNT][3];
	private int[][] extraSkillKeyMasks = new int[HERO_COUNT][2];

	/**
	 * Loads the saved record, or keeps the empty new player when there is none.
	 */
	final void init()
	{
		for (int i = 0; i < GameCanvas.items.length; i++)
		{
			Effect item = GameCanvas.items[i];
			if (item.getKind() == 3 && item.getParam3() >= 1 && item.getParam3() < HERO_COUNT)
			{
				heroCardIds[item.getParam3() - 1] = i + 1;
			}
		}
		SaveStore.open(STORE_NAME);
		String[] record = SaveStore.readData();
		if (record != null)
		{
			gold = Integer.parseInt(record[0]);
			int[] ids = parseInts(record[1]);
			for (int i = 0; i < ids.length; i++)
			{
				bag.addElement(new Effect(GameCanvas.items[ids[i]]));
			}
			ids = parseInts(record[2]);
			for (int i = 0; i < equipped.length; i++)
			{
				equipped[i] = ids[i] < 0 ? null : new Effect(GameCanvas.items[ids[i]]);
			}
			int[] keys = parseInts(record[3]);
			int[] extraKeys = parseInts(record[4]);
			for (int h = 0; h < HERO_COUNT; h++)
			{
				for (int i = 0; i < 3; i++)
				{
					skillKeyMasks[h][i] = keys[h * 3 + i];
				}
				for (int i = 0; i < 2; i++)
				{
					extraSkillKeyMasks[h][i] = extraKeys[h * 2 + i];
				}
			}
			freeScrollGiven = Byte.parseByte(record[5]);
			endingSaved = Byte.parseByte(record[6]);
			settingC = Byte.parseByte(record[7]);
			modeFlag = Byte.parseByte(record[8]);
			rewardBoost = Byte.parseByte(record[9]);
			// The story resumes at the saved chapter (runStoryMenu and loadLevel read holdCount).
			GameCanvas.holdCount = Byte.parseByte(record[10]);
		}
		filterItems((byte) -1);
		refreshSlotTaken();
	}

	final void save()
	{
		int chapter = GameCanvas.holdCount;
		if (dirty && chapter > 0)
		{
			chapter--;
		}
		dirty = false;
		int[] ids = new int[bag.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = indexOf((Effect) bag.elementAt(i));
		}
		int[] slots = new int[equipped.length];
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = equipped[i] == null ? -1 : indexOf(equipped[i]);
		}
		int[] keys = new int[HERO_COUNT * 3];
		int[] extraKeys = new int[HERO_COUNT * 2];
		for (int h = 0; h < HERO_COUNT; h++)
		{
			for (int i = 0; i < 3; i++)
			{
				keys[h * 3 + i] = skillKeyMasks[h][i];
			}
			for (int i = 0; i < 2; i++)
			{
				extraKeys[h * 2 + i] = extraSkillKeyMasks[h][i];
			}
		}
		String[] record = { String.valueOf(gold), join(ids), join(slots), join(keys), join(extraKeys),
				String.valueOf(freeScrollGiven), String.valueOf(endingSaved), String.valueOf(settingC),
				String.valueOf(modeFlag), String.valueOf(rewardBoost), String.valueOf(chapter) };
		SaveStore.open(STORE_NAME);
		SaveStore.writeData(record);
	}

	final int getGold()
	{
		return gold;
	}

	final void addGold(int amount)
	{
		gold += amount;
	}

	final void spendGold(int amount)
	{
		gold -= amount;
	}

	/** The challenge mode opens once the story has been cleared (the ending sets settingC). */
	static boolean isFeatureOn()
	{
		return settingC != 0;
	}

	final Effect getItem(int id)
	{
		return (Effect) bag.elementAt(id);
	}

	/**
	 * False when the bag holds MAX_ITEMS items, and then message 7 shows.
	 */
	final boolean canAdd(Effect item)
	{
		if (bag.size() < MAX_ITEMS)
		{
			return true;
		}
		GameCanvas.hud.addText(7, (byte) 1);
		return false;
	}

	final void addItem(Effect item)
	{
		bag.addElement(new Effect(item));
		filterItems(filterKind);
		refreshSlotTaken();
	}

	final void removeItem(int id)
	{
		bag.removeElementAt(id);
		filterItems(filterKind);
		refreshSlotTaken();
	}

	/** Kind -1 lists the whole bag. */
	final void filterItems(byte kind)
	{
		filterKind = kind;
		filtered.removeAllElements();
		for (int i = 0; i < bag.size(); i++)
		{
			if (kind == -1 || ((Effect) bag.elementAt(i)).getKind() == kind)
			{
				filtered.addElement(String.valueOf(i));
			}
		}
	}

	/**
	 * Draws the icons of the filtered list into a grid of rows x cols cells, stepX and stepY apart
	 * plus gap, starting at entry (rowOffset * cols + colOffset); the icons move left by scroll.
	 */
	final void drawItems(Graphics g, int x, int y, int rows, int cols, int stepX, int stepY, int gap, int colOffset, int rowOffset, int scroll)
	{
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				int index = (r + rowOffset) * cols + c + colOffset;
				if (index < filtered.size())
				{
					getItem(Integer.parseInt((String) filtered.elementAt(index))).drawIcon(x + c * (stepX + gap) + 2, y + r * (stepY + gap) + 2, scroll);
				}
			}
		}
	}

	final void drawEquipped(Graphics g, int scroll)
	{
		for (int i = 0; i < equipped.length; i++)
		{
			if (equipped[i] != null)
			{
				equipped[i].drawIcon(SLOT_X[i & 1] + 2, SLOT_Y[i >> 1] + 2, scroll);
			}
		}
	}

	/**
	 * Puts entry idx of the filtered list into the slot; an item already there goes back to the
	 * bag. An index past the list changes nothing.
	 */
	final void equipSlot(int idx, int slot)
	{
		if (idx >= filtered.size())
		{
			return;
		}
		int id = Integer.parseInt((String) filtered.elementAt(idx));
		Effect item = getItem(id);
		removeItem(id);
		if (equipped[slot] != null)
		{
			addItem(equipped[slot]);
		}
		equipped[slot] = item;
	}

	final Effect getEquipped(int slot)
	{
		return equipped[slot];
	}

	final void consumeEquipped(int slot)
	{
		equipped[slot] = null;
	}

	/** True while the hero is locked: a card for the hero exists and the player holds none. */
	final boolean isSlotFree(int hero)
	{
		return !slotTaken[hero];
	}

	final void refreshSlotTaken()
	{
		for (int h = 0; h < HERO_COUNT; h++)
		{
			slotTaken[h] = true;
		}
		for (int i = 0; i < GameCanvas.items.length; i++)
		{
			markCard(GameCanvas.items[i], false);
		}
		for (int i = 0; i < bag.size(); i++)
		{
			markCard((Effect) bag.elementAt(i), true);
		}
		for (int i = 0; i < equipped.length; i++)
		{
			markCard(equipped[i], true);
		}
	}

	private void markCard(Effect item, boolean taken)
	{
		if (item != null && item.getKind() == 3 && item.getParam3() >= 0 && item.getParam3() < HERO_COUNT)
		{
			slotTaken[item.getParam3()] = taken;
		}
	}

	final int getSkillKey(int hero, int index)
	{
		return skillKeyMasks[hero][index];
	}

	final int getExtraSkillKey(int hero, int index)
	{
		return extraSkillKeyMasks[hero][index];
	}

	final void setSkillKey(int hero, int index, int keyMask)
	{
		skillKeyMasks[hero][index] = keyMask;
	}

	final void setExtraSkillKey(int hero, int index, int keyMask)
	{
		extraSkillKeyMasks[hero][index] = keyMask;
	}

	final void clearSkillKeys(int hero)
	{
		for (int i = 0; i < 3; i++)
		{
			skillKeyMasks[hero][i] = 0;
		}
		for (int i = 0; i < 2; i++)
		{
			extraSkillKeyMasks[hero][i] = 0;
		}
	}

	/**
	 * A scroll (kind 1) gives its holder the status bit statusBit when the holder lacks it, and is
	 * then used up (true). Status 2, for example, is the revive that Fighter spends on a knock-out.
	 */
	static boolean useScroll(Fighter holder, Effect item)
	{
		if (item == null || item.getKind() != 1)
		{
			return false;
		}
		int status = 1 << item.getStatusBit();
		if (holder.hasStatus(status))
		{
			return false;
		}
		holder.addStatus(status);
		return true;
	}

	/**
	 * When player one's side hits, an equipped kind 0 item puts the status bit named by its value's
	 * kind on the target, unless the target has it already.
	 */
	static void onContact(Fighter attacker, Fighter target, Effect item)
	{
		if (item == null || item.getKind() != 0 || item.contactEffect == null)
		{
			return;
		}
		int status = 1 << item.contactEffect.kind;
		if (!target.hasStatus(status))
		{
			target.addStatus(status);
		}
	}

	/** Index in GameCanvas.items of the entry the item was copied from. */
	private static int indexOf(Effect item)
	{
		for (int i = 0; i < GameCanvas.items.length; i++)
		{
			if (sameItem(GameCanvas.items[i], item))
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean sameItem(Effect a, Effect b)
	{
		if (a.getGroup() != b.getGroup() || a.getKind() != b.getKind() || a.isFlipped() != b.isFlipped()
				|| a.getDuration() != b.getDuration() || a.getShopPrice() != b.getShopPrice() || a.getStatusBit() != b.getStatusBit()
				|| a.getDollHero() != b.getDollHero() || a.getParam3() != b.getParam3() || a.getVariant() != b.getVariant())
		{
			return false;
		}
		if (a.contactEffect == null || b.contactEffect == null)
		{
			return a.contactEffect == b.contactEffect;
		}
		return a.contactEffect.kind == b.contactEffect.kind && a.contactEffect.startX == b.contactEffect.startX && a.contactEffect.startY == b.contactEffect.startY
				&& a.contactEffect.endX == b.contactEffect.endX && a.contactEffect.endY == b.contactEffect.endY;
	}

	private static String join(int[] values)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				text.append(',');
			}
			text.append(values[i]);
		}
		return text.toString();
	}

	private static int[] parseInts(String text)
	{
		if (text.length() == 0)
		{
			return new int[0];
		}
		int count = 1;
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ',')
			{
				count++;
			}
		}
		int[] values = new int[count];
		int start = 0;
		for (int n = 0; n < count; n++)
		{
			int end = text.indexOf(',', start);
			if (end < 0)
			{
				end = text.length();
			}
			values[n] = Integer.parseInt(text.substring(start, end));
			start = end + 1;
		}
		return values;
	}
}
