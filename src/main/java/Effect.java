import javax.microedition.lcdui.Graphics;

/**
 * Built from a record: [0] group, [1] kind, [2] flipped when 1, [3] a kind-specific byte, [4]
 * duration, [5] shopPrice, and [6] and [7] the coordinates of the kind 0 contactEffect.
 */
public final class Effect
{
	EffectValue contactEffect = null;

	private byte statusBit = -1;
	private byte variant = -1;
	private byte param3 = -1;
	private byte dollHero = -1;
	private byte group;

	private boolean flipped = false;
	private int duration = -1;
	private int shopPrice = -1;
	private byte kind = -1;

	/**
	 * Copies only the fields the kind uses; the rest stay -1. Kind 0 gets its own EffectValue, so
	 * the copies never share a contactEffect.
	 */
	Effect(Effect sourceEffect)
	{
		group = sourceEffect.group;
		kind = sourceEffect.kind;
		flipped = sourceEffect.flipped;
		duration = sourceEffect.duration;
		shopPrice = sourceEffect.shopPrice;

		switch (kind)
		{
		case 0:
			contactEffect = new EffectValue(this, sourceEffect.contactEffect);
			return;

		case 1:
			statusBit = sourceEffect.statusBit;
			return;

		case 2:
			return;

		case 3:
			// Kind 3 always starts with variant 0.
			variant = 0;
			param3 = sourceEffect.param3;
			return;

		case 4:
			dollHero = sourceEffect.dollHero;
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
		shopPrice = data[5];

		switch (kind)
		{
		case 0:
			// Coordinates are read only for child kinds 0 and 1.
			if (data[3] != 0 && data[3] != 1)
			{
				contactEffect = new EffectValue(this, (byte)data[3], 0, 0);
				return;
			}

			contactEffect = new EffectValue(this, (byte)data[3], data[6], data[7]);
			return;

		case 1:
			statusBit = (byte)data[3];
			return;

		case 2:
			return;

		case 3:
			variant = 0;
			param3 = (byte)data[3];
			return;

		case 4:
			dollHero = (byte)data[3];
			return;

		case 5:
			variant = (byte)data[3];
			break;
		}
	}

	public final void drawIcon(int posX, int posY, int scroll)
	{
		// Group is 1-based. The icon sheet is cut into GameCanvas.items.length equal strips, and group 1
		// uses the top strip.
		GameCanvas.drawRegion(GameCanvas.propsImg, 0, (group - 1) * (GameCanvas.propsImg.getHeight() / GameCanvas.items.length), GameCanvas.propsImg.getWidth(), GameCanvas.propsImg.getHeight() / GameCanvas.items.length, 0, posX - scroll, posY, 0);
	}

	public final int drawName(Graphics gfx, int posX, int posY, int direction, int align, int color)
	{
		// Group 1 uses entry 140, group 2 uses entry 142, and so on, two entries apart.
		return GameCanvas.drawGlyphGrid(GameCanvas.loadingFontTexts[140 + (group - 1 << 1)], gfx, posX, posY, 240, 15, align, color);
	}

	public final int getNameTextId()
	{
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

	public final int getShopPrice()
	{
		return shopPrice;
	}

	public final byte getStatusBit()
	{
		return statusBit;
	}

	public final byte getKind()
	{
		return kind;
	}

	public final byte getDollHero()
	{
		return dollHero;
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
