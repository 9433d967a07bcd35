public final class StageData
{
	public boolean loaded;
	public boolean dirty;
	public byte count;
	public short[][] data;
	public int[] ids;
	public int[] limits;
	public byte[] flags;
	public byte state;
	public short centerX = 120;

	StageData(byte maxCount)
	{
		// Three slots are always created, whatever maxCount is.
		count = 3;
		data = new short[count][];
		ids = new int[count];
		limits = new int[count];
		flags = new byte[count];
		state = 0;
	}

	public final void loadDefaults()
	{
		for (int i = 0; i < count; ++i)
		{
			// Each slot gets id 1, limit -1 and the eight values after the first two. Each slot
			// gets a fresh array, so the slots never share one.
			short[] defaults = new short[] { 1, (short)(-1), 1, 2, 3, 4, 5, 6, 7, 20 };
			ids[i] = defaults[0];
			limits[i] = defaults[1];
			data[i] = new short[defaults.length - 2];
			System.arraycopy(defaults, 2, data[i], 0, defaults.length - 2);
		}

		loaded = true;
		dirty = false;
	}
}
