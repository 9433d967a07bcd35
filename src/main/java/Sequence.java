/**
 * Frames drawn together, held for duration render calls.
 */
final class Sequence
{
	Frame[] frames;
	int duration;
	
	public Sequence()
	{
	}
}
