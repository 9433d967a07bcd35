/*
 * Reads sprite data from a stream and draws frames built from positioned tile parts. load fills,
 * in stream order, the tile sizes, a part list for each frame with up to three optional boxes,
 * animations as key-frame byte pairs with a motion id, and blocks of motion values. paintFrame
 * walks a frame's parts, applies the flip flags to each offset and transform, clips, and draws
 * through imageBank when it is set or through GameCanvas.drawRegion otherwise.
 */
import java.io.DataInputStream;

public final class SpriteSheet
{
	private boolean useCompactIndex;
	private short[] tileRects;
	public byte[] frameBoxes;
	private byte[] framePartCounts;
	private short[] frameStarts;
	private byte[] partData;
	public byte[] animLengths;
	public byte[][] animKeyFrames;
	public byte[] animMotionIds;
	public short[] motionValues;
	public ImageBank imageBank;
	public static int[] scratchInts;
	public static long[] loadMasks;
	public int count;

	public final void load(DataInputStream in)
	{
		this.count = GameCanvas.readIntValue(in);
		GameCanvas.readUnsignedShort(in);
		int entryCount = GameCanvas.readUnsignedShort(in);
		this.tileRects = new short[entryCount << 1];

		// Set true here, so each tile entry is two shorts, width then height, and paintFrame takes
		// the compact branch.
		this.useCompactIndex = true;
		int refStride = this.useCompactIndex ? 2 : 4;
		for (int j = 0; j < entryCount; j++)
		{
			for (int m = 0; m < refStride; m++) {
				this.tileRects[(j * refStride + m)] = GameCanvas.readShortValue(in);
			}
		}
		entryCount = GameCanvas.readUnsignedShort(in);
		this.frameBoxes = new byte[entryCount * 12];
		this.framePartCounts = new byte[entryCount];
		this.frameStarts = new short[entryCount];
		short nextPart = 0;
		// Four bytes per part: tile index bits, then transform and high index bits, then signed x
		// and y offsets.
		this.partData = new byte[GameCanvas.readUnsignedShort(in) << 2];
		for (int frame = 0; frame < entryCount; frame++)
		{
			byte boxFlags = GameCanvas.readByteValue(in);
			byte partCount = GameCanvas.readByteValue(in);
			this.framePartCounts[frame] = partCount;
			// Frames share partData, and the starts are running part counts: counts 3 and 2 give
			// starts 0 and 3, so the second frame's bytes run from 12 to 19.
			this.frameStarts[frame] = nextPart;
			int partByte = nextPart << 2;
			nextPart += partCount;
			for (int remaining = partCount << 2; --remaining >= 0;) {
				this.partData[(partByte++)] = GameCanvas.readUnsignedByte(in);
			}
			// Each frame has three optional four-byte boxes, at 0, 4 and 8 of its 12 bytes,
			// present when bits 0x80, 0x40 and 0x20 are set; absent boxes stay zero.
			if ((boxFlags & 0x80) != 0)
			{
				this.frameBoxes[(frame * 12)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 1)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 2)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 3)] = GameCanvas.readUnsignedByte(in);
			}
			if ((boxFlags & 64) != 0)
			{
				this.frameBoxes[(frame * 12 + 4)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 5)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 6)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 7)] = GameCanvas.readUnsignedByte(in);
			}
			if ((boxFlags & 0x20) != 0)
			{
				this.frameBoxes[(frame * 12 + 8)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 9)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 10)] = GameCanvas.readUnsignedByte(in);
				this.frameBoxes[(frame * 12 + 11)] = GameCanvas.readUnsignedByte(in);
			}
		}
		entryCount = GameCanvas.readUnsignedShort(in);
		this.animLengths = new byte[entryCount];
		this.animKeyFrames = new byte[entryCount][];
		this.animMotionIds = new byte[entryCount];
		for (int anim = 0; anim < entryCount; anim++)
		{
			byte animLength = GameCanvas.readByteValue(in);
			this.animLengths[anim] = animLength;
			this.animKeyFrames[anim] = new byte[animLength << 1];
			// If an animation's read throws, its key frames and motion id keep zeros and the loop
			// goes on.
			try
			{
				GameCanvas.readBytes(in, this.animKeyFrames[anim], 0, animLength << 1);
				this.animMotionIds[anim] = GameCanvas.readByteValue(in);
			}
			catch (Exception e) {}
		}
		int boxCount = GameCanvas.readByteValue(in);
		// The stored count is one less than the number of blocks, so 2 means 3 blocks of four
		// shorts.
		boxCount++;
		this.motionValues = new short[boxCount << 2];
		for (int j = 0; j < boxCount; j++)
		{
			this.motionValues[(j << 2)] = GameCanvas.readShortValue(in);
			this.motionValues[((j << 2) + 1)] = GameCanvas.readShortValue(in);
			this.motionValues[((j << 2) + 2)] = GameCanvas.readShortValue(in);
			this.motionValues[((j << 2) + 3)] = GameCanvas.readShortValue(in);
		}
	}

	public final void paintFrame(int colorSet, int frameIndex, int posX, int posY, boolean flipH, boolean flipV)
	{
		byte[] parts = this.partData;
		int i = this.frameStarts[frameIndex] << 2;
		int startByte = i;
		int end = i + (this.framePartCounts[frameIndex] << 2);
		int refIndex;
		int tx;
		int ty;
		int tw;
		int th;
		for (i = startByte; i < end; i += 4)
		{
			// The top two bits give 0 to 3, which in Sprite numbering mean no change, vertical
			// mirror, horizontal mirror and both.
			int transform = (parts[(i + 1)] & 0xFF) >> 6;
			if (this.useCompactIndex) {
				// Example: bytes 0x05, 0x41 give tile 5 + (1 << 8) = 261, a tileRects offset of
				// 522 and transform 1.
				refIndex = ((parts[i] & 0xFF) + ((parts[(i + 1)] & 0x3F) << 8) << 1);
				tx = ty = 0;
				tw = this.tileRects[refIndex];
				th = this.tileRects[(refIndex + 1)];
			}
			else {
				refIndex = (parts[i] & 0xFF) << 2;
				tx = this.tileRects[refIndex];
				ty = this.tileRects[(refIndex + 1)];
				tw = this.tileRects[(refIndex + 2)];
				th = this.tileRects[(refIndex + 3)];
			}
			int px;
			int py;
			if (flipH)
			{
				px = posX - parts[(i + 2)];
				transform ^= 2;
			}
			else {
				px = posX + parts[(i + 2)];
			}
			if (flipV)
			{
				py = posY - parts[(i + 3)];
				transform ^= 0x1;
			}
			else {
				py = posY + parts[(i + 3)];
			}
			// A mirrored part moves back by its size so it lands on the other side of the anchor:
			// with posX 100, offset 10 and width 16, the part covers 74 to 90 mirrored and 110 to
			// 126 unmirrored.
			if ((transform & 0x2) != 0) {
				px -= tw;
			}
			if ((transform & 0x1) != 0) {
				py -= th;
			}
			int clipX0 = px;
			int clipY0 = py;
			int clipX1 = px + tw;
			int clipY1 = py + th;
			// Only the right and bottom edges are limited, and a part is drawn only if those edges
			// pass 0 and its clipped size stays positive.
			if (clipX1 > 240) {
		        clipX1 = 240;
		    }
			if (clipY1 > 320) {
		       clipY1 = 320;
		    }
			if ((clipX1 > 0) && (clipY1 > 0) && (clipX1 - clipX0 > 0) && (clipY1 - clipY0 > 0))
			{
					GameCanvas.screenGraphics.setClip(clipX0, clipY0, clipX1 - clipX0, clipY1 - clipY0);
					if (this.imageBank != null)
					{
						this.imageBank.setPalette(colorSet);
						if (this.useCompactIndex) {	
							this.imageBank.draw(GameCanvas.screenGraphics, refIndex >> 1, px, py, transform);
						} else {
							this.imageBank.draw(GameCanvas.screenGraphics, refIndex >> 2, px, py, transform);
						}
					}
					else
					{
						try
						{
							GameCanvas.drawRegion(null, tx, ty, tw, th, transform, px, py, 20);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
			}
		}
	}

}
