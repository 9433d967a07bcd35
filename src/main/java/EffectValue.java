/**
 * Keeps one coordinate pair for an Effect: type 0 fills startX and startY, type 1 fills endX and
 * endY, and any other type leaves all four at 0.
 */
final class EffectValue
{
	byte kind;
	int startX;
	int endX;
	int startY;
	int endY;

	EffectValue(Effect parent, byte type, int x, int y)
	{
		kind = type;
		if (kind == 0)
		{
			startX = x;
			startY = y;
			return;
		}
		if (kind == 1)
		{
			endX = x;
			endY = y;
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
