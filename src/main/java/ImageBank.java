/*
 * Decodes palette-indexed frames from one resource into MIDP images and draws them with a
 * transform. loadFromResource reads flags, then either a fixed tile size (flag 0x400) or a
 * run-length bit split, then palettes, the packed pixel bytes and per-frame byte offsets.
 * buildImages decodes every frame for one palette once. draw finds an image by frame and current
 * palette in the same cache, decoding a missing one on demand and evicting older on-demand images
 * in ring order. setPalette picks the palette used by draw and decoding, and clear drops the
 * packed data and palettes that decoding still needs.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank
{
	private int tileWidth;
    private int tileHeight;
    private int tileCount;
    /**
     * Reused for frames of up to 2048 pixels; larger frames get a new array.
     */
    private int[] buffer = new int[2048];
    private int[] pixels;
    private byte[] packedIndices;
    private int[] frameOffsets;
    private int[][] palettes;
    /**
     * Stays -1 until a bank is read, and draw does nothing while it is negative.
     */
    private int paletteIndex = -1;
    private Image[] cache;
    private int[] cacheKeys;
    private int cacheCursor;
    private int cacheSize;
    private int flags;
    private int bitShift;
    private int indexMask;
    private byte[] frameSizes;
    private int frameW;
    private int frameH;

	public final void loadFromResource(String resourcePath)
    {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			readBank(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
        System.gc();
    }
    
	private void readBank(DataInputStream in){
	    try
	    {
	      this.flags = GameCanvas.readIntValue(in);
	      

	      try
	      {
	        if ((this.flags & 0x400) != 0)
	        {
			  this.tileWidth = (GameCanvas.readUnsignedByte(in) & 0xFF);
			  this.tileHeight = (GameCanvas.readUnsignedByte(in) & 0xFF);
			  this.tileCount = GameCanvas.readUnsignedShort(in);
	        }
	        else
	        {
	          this.bitShift = (GameCanvas.readUnsignedByte(in) & 0xFF);
	          // Example: bitShift 5 gives 255 >> 3 = 31, so the low 5 bits index the palette and
	          // the top 3 bits hold a repeat count.
	          this.indexMask = (255 >> 8 - this.bitShift);
	        }
	    
	
	        int packedLength = GameCanvas.readIntValue(in);
	        this.palettes = new int[GameCanvas.readUnsignedByte(in) & 0xFF][];
	
	        int colorCount = GameCanvas.readUnsignedByte(in) & 0xFF;
	        int c = 0;
	        for (int j = 0; c < this.palettes.length; j = 0)
	        {
	          this.palettes[c] = new int[colorCount];
	          while (j < colorCount)
	          {
	            // Example: 0xF80F becomes 0xFF8800FF, since each nibble n turns into n * 0x11.
	            int argb4444 = GameCanvas.readUnsignedShort(in);
	            
	            // expand 4 bit ARGB channels to 8 bits each
	            this.palettes[c][j] = ((argb4444 & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((argb4444 & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((argb4444 & 0xF0) >>> 4) * 4352 & 0xFF00 | (argb4444 & 0xF) * 17;
	            j++;
	          }
	          c++;
	        }
	        this.packedIndices = new byte[packedLength];
	        GameCanvas.readBytes(in, this.packedIndices, 0, packedLength);
	      }
	      catch (Exception e) {}
	      System.gc();
	      if ((this.flags & 0x80000) != 0)
	      {
	        this.tileCount = GameCanvas.readUnsignedShort(in);
	        // Two bytes per frame, width then height, read by selectFrame.
	        this.frameSizes = new byte[this.tileCount << 1];
	        GameCanvas.readBytes(in, this.frameSizes, 0, this.frameSizes.length);
	      }
	      this.frameOffsets = new int[this.tileCount];
	      int offset = 0;
	      // Offsets are running sums of per-frame sizes, so sizes 10, 4, 7 give offsets 0, 10, 14;
	      // in tile mode each frame takes width times height bytes.
	      for (int j = 0; j < this.tileCount; j++)
	      {
	        this.frameOffsets[j] = offset;
	        if ((this.flags & 0x400) != 0) {
	          offset += this.tileWidth * this.tileHeight;
	        }
	        else if ((this.flags & 0x200000) == 0) {
	          offset += (GameCanvas.readUnsignedByte(in) & 0xFF);
	        }else {
	          offset += GameCanvas.readShortValue(in);
	        }
	      }
	      this.paletteIndex = 0;
	    }
	    catch (Exception e)
	    {
	    }
	    System.gc();
    }
	
	private void selectFrame(int frameIndex)
    {
        if ((this.flags & 0x400) != 0)
        {
            this.frameW = this.tileWidth;
            this.frameH = this.tileHeight;
            return;
        }
        int sizeIndex = frameIndex << 1;
        this.frameW = (this.frameSizes[sizeIndex] & 0xFF);
        this.frameH = (this.frameSizes[(sizeIndex + 1)] & 0xFF);
    }

	public final void clear() {
		this.packedIndices = null;
		this.frameOffsets = null;
		this.palettes = null;
	}
	
	private void decodeFrame(int frameIndex, int totalPixels)
    {
        int pixelIdx = 0;
        if (totalPixels > 2048) {
            this.pixels = new int[totalPixels];
        } else {
            this.pixels = this.buffer;
        }
        int[] pal = this.palettes[this.paletteIndex];
        int bytePos = this.frameOffsets[frameIndex];
        try
        {
            if ((this.flags & 0x400) != 0)
            {
            	// Both start one below, so the pre-increments begin at pixel 0 and at the frame's
            	// offset; each byte is one palette index.
            	pixelIdx--;bytePos--;
                while (++pixelIdx < totalPixels)
                {
                    this.pixels[pixelIdx] = pal[(this.packedIndices[(++bytePos)] & 0xFF)];
                }
                return;
            }
            // run-length encoded: upper bits hold the repeat count, lower bits the palette index
            while (pixelIdx < totalPixels)
            {
                // Example with bitShift 5: byte 101 repeats palette entry 5 four times.
                int repeatCount = ((this.packedIndices[bytePos] & 0xFF) >> this.bitShift) + 1;
                int colorIndex = this.packedIndices[bytePos++] & this.indexMask;
                int color = pal[colorIndex];
                while (--repeatCount >= 0) {
                	this.pixels[(pixelIdx++)] = color;
                }
            }
        }
        catch (Exception e) { }
    }

	public final boolean setPalette(int colorSet)
	{
	    // There is no range check here; the index is used for the palette lookup and for cache
	    // slots.
	    this.paletteIndex = colorSet;
	    return true;
	 }

	/**
	 * Runs only once, and later calls return at once. It fills just the given palette's tileCount
	 * slots.
	 */
	public final void buildImages(int palette, int frameIndex)
    {
        try
        {
        	if (this.cache != null) {
				return;
			}
            // Palette-major layout: slot = frame + tileCount * palette, so with 20 tiles, frame 3
            // of palette 2 is slot 43.
            this.cache = new Image[this.palettes.length * this.tileCount];
            // The ring draw uses for frames built later starts empty, with room for one palette.
            this.cacheSize = this.tileCount;
            this.cacheKeys = new int[this.cacheSize];
            for (int i = 0; i < this.cacheSize; i++)
            {
                this.cacheKeys[i] = -1;
            }
            this.paletteIndex = -1;

            this.paletteIndex = palette;
            for (int i = 0; i < this.tileCount; i++)
            {
                selectFrame(i);
                // Frames with a zero size keep a null slot, and draw returns before reaching them.
                if ((this.frameW > 0) && (this.frameH > 0))
                {
                    decodeFrame(i, this.frameW * this.frameH);
                    this.cache[i + this.tileCount * palette] = Image.createRGBImage(this.pixels, this.frameW, this.frameH, true);
                }
            }
        } catch (Exception ex) {
        	
        }
    }
    
	public final void draw(Graphics g, int frameIndex, int x, int y, int transform)
	{
		if ((frameIndex >= this.tileCount) || (this.paletteIndex < 0)) {
			return;
		}
		selectFrame(frameIndex);
		if ((this.frameW <= 0) || (this.frameH <= 0)) {
			return;
		}
		int cacheSlot = frameIndex + this.tileCount * this.paletteIndex;
		if (this.cache[cacheSlot] == null)
		{
			// A negative key marks an unused ring entry; otherwise the slot it stores in its upper
			// 16 bits is freed before reuse. Only images built here enter the ring, so images from
			// buildImages are never evicted.
			if (this.cacheKeys[this.cacheCursor] >= 0) {
				this.cache[(this.cacheKeys[this.cacheCursor] >> 16)] = null;
			}
			this.cacheKeys[this.cacheCursor] = (cacheSlot << 16);
			this.cacheKeys[this.cacheCursor] += 256;
			this.cacheCursor = ((this.cacheCursor + 1) % this.cacheSize);
			// cacheSlot % tileCount gives back frameIndex.
			decodeFrame(cacheSlot % this.tileCount, this.frameW * this.frameH);
			this.cache[cacheSlot] = Image.createRGBImage(this.pixels, this.frameW, this.frameH, true);
		}
		// The clip is set on GameCanvas.screenGraphics while drawing goes to g, whose clip is then
		// set to 0, 0, 240, 320.
		GameCanvas.screenGraphics.setClip(x, y, 240, 320);	
		g.drawRegion(this.cache[cacheSlot], 0, 0, this.frameW, this.frameH, transform, x, y, 20);
		g.setClip(0, 0, 240, 320);
		// Drops the reference to a large decoded array; the 2048-entry buffer stays held by its
		// own field.
		this.pixels = null;
	}

}
