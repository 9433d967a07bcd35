/*
 * Shows training hints one at a time in a box centred on the screen. Callers fill 20 slots with
 * the add methods. Each draw call either activates the lowest occupied slot, paging text kinds
 * into the shared static textPages, or renders the active entry over the background. advance steps
 * through the pages once the entry has been drawn and frees the slot after the last page. A
 * separate 20-entry queue, filled by enqueue, shows short yellow messages near the bottom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrainingHint
{
	public static byte currentType = 0;

	/**
	 * Kind codes stored in kinds. addNumber stores 0 directly, and draw treats 0 as a label
	 * followed by a number.
	 */
	private static byte KIND_TEXT = 1;
	private static byte KIND_HIGHLIGHT = 2;
	private static byte KIND_VALUE = 3;
	private static byte KIND_STORY_TEXT = 5;

	/**
	 * visible means a slot is active. ready turns true on the first draw of that slot, and advance
	 * ignores calls until then.
	 */
	private boolean visible;
	private boolean ready;
	private int activeSlot;
	/**
	 * -1 marks a free slot; kinds, values and textSources hold the rest of each entry at the same
	 * index.
	 */
	private int[] textIds;
	private byte[] kinds;
	private int[] values;
	private int pageTotal = 0;
	private int currentPage = 0;
	private byte[] textSources;

	static Image background;
	/**
	 * Pages of the active text entry, each an array of glyph entries. It is static, so every
	 * instance shares it, and advance sets it to null when an entry ends.
	 */
	public static byte[][][] textPages;

	/**
	 * A queue apart from the slots: a kind of 0 marks a free entry, and each timer counts
	 * drawQueue calls.
	 */
	private byte[] queueKinds = new byte[20];
	private int[] queueValues = new int[20];
	private int[] queueTimers = new int[20];

	TrainingHint()
	{
		textIds = new int[20];
		kinds = new byte[20];
		values = new int[20];
		textSources = new byte[20];

		for (byte i = 0; i < textIds.length; ++i)
			textIds[i] = -1;

		background = GameCanvas.loadImage("/helpTrainingBack.img");
	}

	public final void addText(int id, byte textSource)
	{
		// Each add method fills the lowest free slot; when all 20 are taken, the entry is dropped
		// without notice.
		for (byte i = 0; i < 20; ++i)
		{
			if (textIds[i] == -1)
			{
				textIds[i] = id;
				kinds[i] = KIND_TEXT;
				textSources[i] = textSource;
				return;
			}
		}
	}

	/**
	 * The flag argument is ignored. Storing 0 makes splitTextPages read the text from GameCanvas.screenFontTexts.
	 */
	public final void addStoryText(int id, byte flag)
	{
		for (byte i = 0; i < 20; ++i)
		{
			if (textIds[i] == -1)
			{
				textIds[i] = id;
				kinds[i] = KIND_STORY_TEXT;
				textSources[i] = 0;
				return;
			}
		}
	}

	public final void addNumber(int id, int value, byte flag)
	{
		for (byte i = 0; i < 20; ++i)
		{
			if (textIds[i] == -1)
			{
				textIds[i] = id;
				kinds[i] = 0;
				// The value is cut to short, so 70000 is stored as 4464.
				values[i] = (short)value;
				textSources[i] = flag;
				return;
			}
		}
	}

	public final void addHighlight(int id, byte flag)
	{
		for (byte i = 0; i < 20; ++i)
		{
			if (textIds[i] == -1)
			{
				textIds[i] = id;
				kinds[i] = KIND_HIGHLIGHT;
				textSources[i] = 1;
				return;
			}
		}
	}

	public final void addValue(int id, int value)
	{
		for (byte i = 0; i < 20; ++i)
		{
			if (textIds[i] == -1)
			{
				textIds[i] = id;
				kinds[i] = KIND_VALUE;
				values[i] = value;
				textSources[i] = 1;
				return;
			}
		}
	}

	public final void draw(Graphics gfx)
	{
		if (visible)
		{
			// Four copies of the background, each with its own transform and anchor, meet at
			// 120,160 so the box surrounds that point.
			gfx.drawImage(background, 120, 160, gfx.BOTTOM | gfx.RIGHT);
			GameCanvas.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0x1, 120, 160, gfx.TOP | gfx.RIGHT);
			GameCanvas.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0x2, 120, 160, gfx.BOTTOM | gfx.LEFT);
			GameCanvas.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0x3, 120, 160, gfx.TOP | gfx.LEFT);
			ready = true;
			
			if (kinds[activeSlot] == KIND_TEXT)
			{
				GameCanvas.drawGlyphGrid(textPages[currentPage], gfx, 120, 155, 222, 15, 2, 0xffffff);
			}
			else if (kinds[activeSlot] == 0)
			{
				// A label, then text 67, then the number, each placed from GameCanvas.glyphEndX as
				// it stands after the call before it, so the order of these calls matters.
				GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[textIds[activeSlot]], gfx, 100, 155, 222, 15, 2, 0xffffff);
				GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[67], gfx, GameCanvas.glyphEndX + 8, 155, 222, 15, 2, 0xffffff);
				GameCanvas.drawNumber(values[activeSlot], gfx, GameCanvas.glyphEndX, 155, 0xffffff);
			}
			else if (kinds[activeSlot] == KIND_HIGHLIGHT)
			{
				GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[textIds[activeSlot]], gfx, 30, 155, 222, 15, 0, 0xff0000);
				GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[4], gfx, GameCanvas.glyphEndX + 12, 155, 222, 15, 0, 0xffffff);
			}
			else if (kinds[activeSlot] == KIND_VALUE)
			{
				GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[textIds[activeSlot]], gfx, 120, 147, 222, 15, 2, 0xffffff);
				// Centres the number on x 120 at 12 pixels a digit: 250 has 3 digits, 36 >> 1 is
				// 18, so it starts at 102.
				GameCanvas.drawNumber(values[activeSlot], gfx, 120 - (String.valueOf(values[activeSlot]).length() * 12 >> 1), 162, 0xffc600);
			}
			else if (kinds[activeSlot] == KIND_STORY_TEXT)
			{
				GameCanvas.drawGlyphGrid(textPages[currentPage], gfx, 9, 147, 222, 15, 0, 0xffffff);
			}
		}
		else
		{
			// With nothing shown, this call only picks the next entry, which is first drawn on the
			// following call.
			activateNext();
		}
	}

	/**
	 * Entries without pages have a pageTotal of 0, so the first advance after drawing ends them.
	 * The last page frees the slot and the shared textPages.
	 */
	public final void advance()
	{
		if (ready)
		{
			++currentPage;
			if (currentPage >= pageTotal)
			{
				visible = false;
				ready = false;
				textPages = null;
				textIds[activeSlot] = -1;
			}
		}
	}

	/**
	 * Picks the lowest occupied slot. Text is paged 20 pixels high, which is 1 row; story
	 * text is paged 40 pixels high, which is 2 rows.
	 */
	private void activateNext()
	{
		for (byte i = 0; i < 20; ++i)
		{
			if (textIds[i] != -1)
			{
				activeSlot = i;
				ready = false;
				visible = true;
				pageTotal = 0;
				currentPage = 0;

				if (kinds[activeSlot] == KIND_TEXT)
				{
					pageTotal = splitTextPages(textIds[activeSlot], textSources[activeSlot], 222, 20);
					break;
				}

				if (kinds[activeSlot] == KIND_STORY_TEXT)
				{
					pageTotal = splitTextPages(textIds[activeSlot], textSources[activeSlot], 222, 40);
				}

				break;
			}
		}
	}

	// Splits a text entry into pages of 12-pixel columns by 15-pixel rows; returns the page count.
	public static int splitTextPages(int textId, int source, int maxWidth, int maxHeight)
	{
		// When source is 1, the text is read from GameCanvas.loadingFontTexts; otherwise it comes from
		// GameCanvas.screenFontTexts. With a width of 222 there are 18 entries per row. For example, 40
		// entries with 2 rows per page make 3 rows and 2 pages, and the last page holds 4 entries.
		// Empty text still gets one row and one page.
		textPages = null;
		int charsPerRow = maxWidth / 12;
		int rowCount;
		if (source == 1)
		{
			rowCount = GameCanvas.loadingFontTexts[textId].length / charsPerRow;
		}
		else
		{
			rowCount = GameCanvas.screenFontTexts[textId].length / charsPerRow;
		}

		if (source == 1)
		{
			if (GameCanvas.loadingFontTexts[textId].length % charsPerRow != 0 || rowCount == 0)
				++rowCount;
		}
		else
		{
			if (GameCanvas.screenFontTexts[textId].length % charsPerRow != 0 || rowCount == 0)
				++rowCount;
		}

		int rowsPerPage = maxHeight / 15;
		int pageCount = rowCount / rowsPerPage + ((rowCount % rowsPerPage == 0) ? 0 : 1);

		textPages = new byte[pageCount][][];

		for (byte page = 0; page < pageCount; ++page)
		{
			int pageSize = charsPerRow * rowsPerPage;
			if (page == pageCount - 1)
			{
				// What is left after the full pages: a whole page when the text fills it, none for
				// empty text.
				if (source == 1)
				{
					pageSize = GameCanvas.loadingFontTexts[textId].length - page * pageSize;
				}
				else
				{
					pageSize = GameCanvas.screenFontTexts[textId].length - page * pageSize;
				}
			}

			textPages[page] = new byte[pageSize][];
			if (source == 1)
			{
				// arraycopy copies references to the glyph arrays, so the pages share them with
				// the font table.
				System.arraycopy(GameCanvas.loadingFontTexts[textId], 0 + page * charsPerRow * rowsPerPage, textPages[page], 0, pageSize);
			}
			else
			{
				System.arraycopy(GameCanvas.screenFontTexts[textId], 0 + page * charsPerRow * rowsPerPage, textPages[page], 0, pageSize);
			}
		}

		return pageCount;
	}

	/**
	 * Draws the same four-copy background as draw, meeting at 120 and y instead of 120,160, and
	 * always returns true.
	 */
	public static boolean drawBackground(Graphics gfx, int x, int y)
	{
		gfx.drawImage(background, 120, y, gfx.BOTTOM | gfx.RIGHT);
		GameCanvas.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0x1, 120, y, gfx.TOP | gfx.RIGHT);
		GameCanvas.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0x2, 120, y, gfx.BOTTOM | gfx.LEFT);
		GameCanvas.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0x3, 120, y, gfx.TOP | gfx.LEFT);

		return true;
	}

	public final boolean isVisible()
	{
		return visible;
	}

	/**
	 * The active entry still counts as occupied until advance frees its slot.
	 */
	public final boolean isEmpty()
	{
		for (byte i = 0; i < 20; ++i)
		{
			if (textIds[i] != -1)
				return false;
		}

		return true;
	}

	/**
	 * Fills the lowest free queue entry and restarts its timer; a full queue drops the message.
	 */
	public final void enqueue(byte type, int value)
	{
		for (byte i = 0; i < queueKinds.length; ++i)
		{
			if (queueKinds[i] == 0)
			{
				queueKinds[i] = type;
				queueValues[i] = value;
				queueTimers[i] = 0;
				return;
			}
		}
	}

	public final void drawQueue(Graphics gfx, int posX, int posY)
	{
		// Draws only the first occupied entry per call, so messages appear one after another in
		// queue order.
		byte i = 0;
		while (i < queueKinds.length)
		{
			if (queueKinds[i] != 0)
			{
				if (queueKinds[i] == 1)
				{
					// Centres text 5 followed by the value's text on x 120 at 12 pixels each: 4
					// and 6 entries give 120 >> 1, so drawing starts at x 60.
					int halfWidth = (GameCanvas.loadingFontTexts[5].length + GameCanvas.loadingFontTexts[queueValues[i]].length) * 12 >> 1;
					GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[5], gfx, 120 - halfWidth, 303, 120, 15, 0, 0xffff00);
					GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[queueValues[i]], gfx, GameCanvas.glyphEndX, 303, 120, 15, 0, 0xffff00);
				}
				else if (queueKinds[i] != 1 && queueKinds[i] == 3)
				{
					// Type 3 shows only the value's text, centred with align 2.
					GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[queueValues[i]], gfx, 120, 303, 120, 15, 2, 0xffff00);
				}

				break;
			}
			++i;
		}

		// Ages only that same first occupied entry. For types 1 and 3, the timer reaching 10 frees
		// the entry, so each is drawn on 10 calls.
		byte j = 0;
		while (j < queueKinds.length)
		{
			if (queueKinds[j] != 0)
			{
				if (queueKinds[j] == 1)
				{
					queueTimers[j]++;
					if (queueTimers[j] >= 10)
					{
						queueKinds[j] = 0;
						queueTimers[j] = 0;
					}

					break;
				}

				if (queueKinds[j] == 3)
				{
					queueTimers[j]++;
					if (queueTimers[j] >= 10)
					{
						queueKinds[j] = 0;
						queueTimers[j] = 0;
					}

					break;
				}

				break;
			}
			++j;
		}
	}
}
