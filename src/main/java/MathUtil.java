/*
 * Shared helpers: a random integer in a range, overlap and shifting of boxes stored as left, top,
 * right, bottom, a batch read of config rows, and parsers that split a list into a typed array.
 * Each parser counts separators first to size its array, then fills it in a second pass.
 */
import java.util.Random;

public final class MathUtil
{
	private static Random random = new Random();

	public static int randomInt(int min, int max)
	{
		// Requires max >= min. For 3..5 the span is 3, the remainder lies in -2..2, its absolute
		// value in 0..2, and adding 3 gives 3..5.
		return Math.abs(random.nextInt() % (max - min + 1)) + min;
	}

	static boolean collides(short[] boxA, short[] boxB)
	{
		// Edges that only touch do not count: [0,0,10,10] and [10,0,20,10] fail 10 > 10. A box
		// whose left equals its right never collides.
		if (boxA[0] != boxA[2] && boxB[0] != boxB[2] && boxA[0] < boxB[2] && boxA[2] > boxB[0] && boxA[1] < boxB[3] && boxA[3] > boxB[1])
			return true;
		else
			return false;
	}

	static void offset(short[] box, int dx, int dy)
	{
		box[0] += dx;
		box[2] += dx;
		box[1] += dy;
		box[3] += dy;
	}

	/**
	 * Loads the ids firstRow through firstRow + rowCount - 1 and marks each one as loaded.
	 */
	static short[][] takeConfigRows(int firstRow, int rowCount)
	{
		short[][] result = new short[rowCount][];
		for (int i = 0; i < rowCount; ++i)
		{
			result[i] = GameCanvas.getConfigRow(firstRow + i);
			GameCanvas.clearConfigRow(firstRow + i);
		}
		return result;
	}

	static short[] parseShorts(String value)
	{
		int pos = 0;
		// Only the whole string is trimmed, so a space inside a field makes parseInt throw
		// NumberFormatException.
		String text = value.trim();
		int count = 0;
		int comma;
		while ((comma = text.indexOf(",", pos)) != -1)
		{
			++count;
			pos = comma + 1;
		}

		// n commas give n + 1 fields, so 1,-2,30 gives {1, -2, 30}.
		short[] result = new short[count + 1];
		pos = 0;
		count = 0;

		while ((comma = text.indexOf(",", pos)) != -1)
		{
			// Values outside the short range wrap, so 40000 becomes -25536.
			result[count] = (short)Integer.parseInt(text.substring(pos, comma));
            ++count;
			pos = comma + 1;
		}

		result[count] = (short)Integer.parseInt(text.substring(pos, text.length()));

		return result;
	}

	static int[] parseInts(String value)
    {
		int pos = 0;
		String text = value.trim();
		int count = 0;
		int comma;
		while ((comma = text.indexOf(",", pos)) != -1)
        {
			++count;
			pos = comma + 1;
		}

		int[] result = new int[count + 1];
		pos = 0;
		count = 0;

		while ((comma = text.indexOf(",", pos)) != -1)
        {
			result[count] = Integer.parseInt(text.substring(pos, comma));
			++count;
			pos = comma + 1;
		}

		result[count] = Integer.parseInt(text.substring(pos, text.length()));

		return result;
	}

	static String[] parseStrings(String value)
	{
		int pos = 0;
		String text = value.trim();
		int count = 0;
		int comma;
		while ((comma = text.indexOf(",", pos)) != -1)
		{
			++count;
			pos = comma + 1;
		}

		String[] result = new String[count + 1];
		pos = 0;
		count = 0;
		
		while ((comma = text.indexOf(",", pos)) != -1)
		{
			result[count] = text.substring(pos, comma);
			++count;
			pos = comma + 1;
		}

		// Empty fields are kept: a,,b gives three strings, and the middle one is empty.
		result[count] = text.substring(pos, text.length());

		return result;
	}

	static byte[] parseBytes(String value, String separator)
	{
		int pos = 0;
		String text = value.trim();
		int count = 0;
        
		int found;
		while ((found = text.indexOf(separator, pos)) != -1)
		{
			++count;
			pos = found + separator.length();
		}

		byte[] result = new byte[count + 1];
		pos = 0;
		count = 0;

		while ((found = text.indexOf(separator, pos)) != -1)
		{
			result[count] = Byte.parseByte(text.substring(pos, found));
			++count;
			pos = found + separator.length();
		}

		// Byte.parseByte throws for values outside -128..127 rather than wrapping them.
		result[count] = Byte.parseByte(text.substring(pos, text.length()));
		
		return result;
	}
}
