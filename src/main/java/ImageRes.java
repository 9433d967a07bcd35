/*
 * Caches images by id, where an id is an index into the names table. loadImage reads the file for
 * an id once and keeps it. The size getters and both draw methods then use the cached image, and
 * while the slot is still null they return 0 or draw nothing, so an id must be loaded before it
 * shows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRes
{
	/**
	 * The order sets the ids: index 0 is the first name, and each name maps to the resource
	 * /name.img.
	 */
	private static String[] names = new String[]
	{
		"activateBack",
        "Alphabar",
		"anykeystart",
		"arrow",
		"back",
        "background1",
		"boxdown",
		"choosebox",
		"chooseBox2",
		"cloud",
		"downCloud",
        "DramStart",
		"gameAlphabar",
		"gameblackbar",
        "helpTrainingBack",
		"hero01_body",
		"hero02_body",
		"hero03_body",
		"hero04_body",
		"hero05_body",
		"hero06_body",
		"heroChooseBox",
        "heroIcon",
		"heroItemsBack",
		"heroItemsChooseBox",
		"heroKillFaceBack",
		"heroName",
		"heroStatusBack",
        "Hp01",
		"Hp01back",
		"Hp02",
		"Hp03",
		"hpshan01",
		"hpshan02",
		"hpshan03",
        "isbuyorsale",
		"isMixing",
		"isMixingBack",
        "isokorno",
		"issound",
		"isStartGame",
		"isStartGameBack",
        "isStartTask",
		"itmesBox",
		"itmesTipBack",
        "large2Title",
		"largeTitleChoose",
		"light1",
        "loadingBar",
		"mainMenu",
		"megafunlogo",
        "menu",
		"mifeng",
		"modechange",
		"MoneyBack",
		"MoneyICON",
        "moveCloud",
		"movecloud2",
		"Num01",
		"Num03",
		"Num04",
		"Num05",
		"Num06",
        "ok",
		"okbuy",
		"pausechoose",
        "props",
		"resultList",
		"resultTitle",
		"return",
		"rezhan",
		"selectEffect",
		"setchoose",
        "Shadow",
		"shopBack",
		"shopdownmin",
		"SkillNum",
        "smalltitle",
		"sound",
		"Sp",
		"Spback",
        "taskBack",
		"taskSmallTitle",
		"tiaoguo",
        "tipBack",
		"titlebox",
		"titleChooseDown",
		"titleLight",
		"Tp",
		"Tpback",
        "upCloud",
		"yuanbao"
	};

	/**
	 * One slot per name, null until loadImage succeeds for it.
	 */
	private static Image[] images = new Image[names.length];

	/**
	 * Loads nothing when the slot is already filled, so repeated calls are cheap. If loading fails,
	 * the slot stays null.
	 */
	public static void loadImage(int id)
	{
		if (images[id] == null)
		{
			try
			{
				// StringBuffer builds the path, for example /arrow.img for id 3.
				images[id] = Image.createImage(new StringBuffer("/").append(names[id]).append(".img").toString());
			}
			catch (IOException e)
			{
				// Only IOException is caught; an id outside the table throws
				// ArrayIndexOutOfBoundsException instead.
				System.out.println(new StringBuffer("Load IMGID=").append(id).toString());
				e.printStackTrace();
			}
		}
	}

	public static int getImageWidth(int id)
	{
		if (images[id] != null)
			return images[id].getWidth();
		else
			return 0;
	}

	public static int getImageHeight(int id)
	{
		if (images[id] != null)
			return images[id].getHeight();
		else
			return 0;
	}

	/**
	 * Passes the region and flip straight to GameCanvas.drawRegion, and skips an image that is not
	 * loaded.
	 */
	public static void drawSprite(int id, int sx, int sy, int width, int height, int flip, int x, int y, int anchor)
	{
		if (images[id] != null)
			GameCanvas.drawRegion(images[id], sx, sy, width, height, flip, x, y, anchor);
	}

	public static void drawBackground(int id, Graphics gfx, int x, int y, int sw)
	{
		// Draws the whole image with its top-left corner at x,y, since anchor 0 is treated as
		// TOP|LEFT in MIDP.
		if (images[id] != null)
			gfx.drawImage(images[id], x, y, 0);
	}
}
