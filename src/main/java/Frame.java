/**
 * Holds one drawn part: offset, rotation code, flips and image index.
 */
final class Frame
{

	int offsetX;
	int offsetY;
	int rotation;
	boolean flipX = false;
	boolean flipY = false;
	int imageIndex;
	
	public Frame() {
		
	}

}
