import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Built from a record: [0] group, [1] kind, [2] flipped when 1, [3] a kind-specific byte, [4]
 * duration, [5] delay, and [6] and [7] the coordinates of the kind 0 child.
 */
public final class Effect
{
	EffectValue child = null;

	private byte param1 = -1;
	private byte variant = -1;
	private byte param3 = -1;
	private byte param2 = -1;
	private byte group;

	private boolean flipped = false;
	private int duration = -1;
	private int delay = -1;
	private byte kind = -1;

	/**
	 * Copies only the fields the kind uses; the rest stay -1. Kind 0 gets its own EffectValue, so
	 * the copies never share a child.
	 */
	Effect(Effect sourceEffect)
	{
		group = sourceEffect.group;
		kind = sourceEffect.kind;
		flipped = sourceEffect.flipped;
		duration = sourceEffect.duration;
		delay = sourceEffect.delay;

		switch (kind)
		{
		case 0:
			child = new EffectValue(this, sourceEffect.child);
			return;

		case 1:
			param1 = sourceEffect.param1;
			return;

		case 2:
			return;

		case 3:
			// Kind 3 always starts with variant 0.
			variant = 0;
			param3 = sourceEffect.param3;
			return;

		case 4:
			param2 = sourceEffect.param2;
			return;

		case 5:
			this.variant = sourceEffect.variant;
			break;
		}
	}

	Effect(short[] data)
	{
		group = (byte)data[0];
		kind = (byte)data[1];
		flipped = false;

		if (data[2] == 1)
			flipped = true;

		duration = data[4];
		delay = data[5];

		switch (kind)
		{
		case 0:
			// Coordinates are read only for child kinds 0 and 1.
			if (data[3] != 0 && data[3] != 1)
			{
				child = new EffectValue(this, (byte)data[3], 0, 0);
				return;
			}

			child = new EffectValue(this, (byte)data[3], data[6], data[7]);
			return;

		case 1:
			param1 = (byte)data[3];
			return;

		case 2:
			return;

		case 3:
			variant = 0;
			param3 = (byte)data[3];
			return;

		case 4:
			param2 = (byte)data[3];
			return;

		case 5:
			variant = (byte)data[3];
			break;
		}
	}

	public final void drawFrame(int posX, int posY, int mode)
	{
		Image sourceImage = GameCanvas.propsImg;
		Effect self = this;
		// Group is 1-based. The icon sheet is cut into GameCanvas.items.length equal strips, and group 1
		// uses the top strip.
		GameCanvas.drawRegion(sourceImage, 0, (group - 1) * (GameCanvas.propsImg.getHeight() / GameCanvas.items.length), GameCanvas.propsImg.getWidth(), GameCanvas.propsImg.getHeight() / GameCanvas.items.length, 0, posX - mode, posY, 0);
	}

	public final int draw(Graphics gfx, int posX, int posY, int direction, int offset, int flags)
	{
		byte[][][] source = GameCanvas.loadingFontTexts;
		Effect self = this;
		// Group 1 uses entry 140, group 2 uses entry 142, and so on, two entries apart.
		return GameCanvas.drawGlyphGrid(source[140 + (group - 1 << 1)], gfx, posX, posY, 240, 15, offset, flags);
	}

	public final int getFrameIndex()
	{
		Effect self = this;
		return 140 + (group - 1 << 1);
	}

	public final boolean isFlipped()
	{
		return flipped;
	}

	public final int getDuration()
	{
		return duration;
	}

	public final void setDuration(int dur)
	{
		duration = dur;
	}

	public final int getDelay()
	{
		return delay;
	}

	public final byte getParam1()
	{
		return param1;
	}

	public final byte getKind()
	{
		return kind;
	}

	public final byte getParam2()
	{
		return param2;
	}

	public final byte getParam3()
	{
		return param3;
	}

	public final byte getGroup()
	{
		return group;
	}

	public final byte getVariant()
	{
		return variant;
	}
}
