/**
 * Kind 0 fills the start point and kind 1 fills the end point. Any other kind leaves all four
 * coordinates at 0.
 */
final class EffectValue
{
	byte kind;
	int startX;
	int endX;
	int startY;
	int endY;

	EffectValue(Effect parent, byte type, int val1, int val2)
	{
		kind = type;
		if (kind == 0)
		{
			startX = val1;
			startY = val2;
			return;
		}
		if (kind == 1)
		{
			endX = val1;
			endY = val2;
		}
	}

	EffectValue(Effect parent, EffectValue source)
	{
		kind = source.kind;
		if (kind == 0)
		{
			startX = source.startX;
			startY = source.startY;
			return;
		}
		if (kind == 1)
		{
			endX = source.endX;
			endY = source.endY;
		}
	}
}
