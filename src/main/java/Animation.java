import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
* 
* Plays image based animation sequences loaded from the /cg/ resources.
* 
*/
public final class Animation {

	 Sequence[] sequences;
	 private String[] imagePaths;
	 private Image[] images;
	 int sequenceIndex;
     private int time;
     private Sequence currentSequence;
	
	public final void load(String cgDataName, String animDir)
	{
		DataInputStream content;
		String animURL = "/cg/" + cgDataName;
		// Any Class finds the resource, because the path is absolute.
		Class c = animURL.getClass();
        content = new DataInputStream(c.getResourceAsStream(animURL));
        // Any read failure stops loading silently, leaving the arrays filled only up to that
        // point.
        try {
        	short imageCount = this.readShort(content);   
        	this.imagePaths = new String[imageCount];
        	
        	for(int i=0; i<imageCount; i++){  
        		byte[] byteArray = new byte[content.readByte()];  	
            	content.read(byteArray);  
            	this.imagePaths[i] = "/cg/" + new String(byteArray) + animDir; 
        	}  
        	this.sequences = new Sequence[this.readShort(content)];    
    		for(int i=0; i<this.sequences.length; i++){
    			this.sequences[i] = new Sequence();
    			this.sequences[i].duration = this.readShort(content);
    			this.sequences[i].frames = new Frame[this.readShort(content)];
    			for(int j=0; j<this.sequences[i].frames.length; j++){
    				this.sequences[i].frames[j] = new Frame();
    				this.sequences[i].frames[j].offsetX = this.readShort(content); 
    				this.sequences[i].frames[j].offsetY = this.readShort(content);
    				this.sequences[i].frames[j].rotation = this.readShort(content);
    				// Flips are stored as 16-bit values, and only exactly 1 sets them.
    				if(this.readShort(content) == 1)
    					this.sequences[i].frames[j].flipX = true; 
    				if(this.readShort(content) == 1)
    					this.sequences[i].frames[j].flipY = true;
    				this.sequences[i].frames[j].imageIndex =this.readShort(content); 
    			}	
    		}
        } catch (Exception e) {  
        	
        }	
        try {
        	content.close();
        } catch (Exception e) {
        }
	}
	
	
	// little-endian 16 bit value; 0 if the stream ends early
	private static short readShort(DataInputStream in)  
	{
		int bytes = 0;  
        try  
        {    
            int low = in.readByte();    
            int high = in.readByte();    
            // The low byte comes first, so bytes 0x34, 0x12 give 0x1234.
            bytes = ((high & 0xFF) << 8) + (low & 0xFF);    
        } catch (IOException e){ 
        
        }    
        return (short)bytes;
	}
	
	
	/**
	 * Restarts at the first sequence and reloads every image; an image that fails to load stays
	 * null. Needs a completed load.
	 */
	public final void reset() {		
		this.sequenceIndex = 0;
        this.time = 0;
        this.currentSequence = this.sequences[this.sequenceIndex];
        this.images = new Image[this.imagePaths.length];
    	for(int k=0; k<this.imagePaths.length; k++){   		
    		try {
    			this.images[k] = Image.createImage(this.imagePaths[k]);
    		} catch (IOException e) {
    			
    		}
    	}
	}
	
	
	/**
	 * After this, load must run again before reset or render.
	 */
	public final void unload() {
		 this.sequences = null;
	     this.imagePaths = null;
	        if(this.images != null) {
	            for(int k = 0; k < this.images.length; k++) {
	                this.images[k] = null;
	            }
	        }
	        this.images = null;
	        this.sequenceIndex = 0;
	        this.time = 0;

	        System.gc();
	}
  
	
	public final void render(int posX, int posY)
	{
        for(int l=0;l<this.currentSequence.frames.length;l++)
	    {
	    	Frame dFrame = this.currentSequence.frames[l];
	        int dTransform = 0;
	
	        if (dFrame.flipX) {
	            dTransform = 2;
	        }
	
	        if (dFrame.flipY) {
	            dTransform |= 1;
	        }
	
	        // In MIDP Sprite transform numbering, types 1, 2 and 3 OR in the 90, 180 and 270
	        // degree rotation values.
	        switch (dFrame.rotation) {
	            case 1:
	                dTransform |= 5;
	                break;
	            case 2:
	                dTransform |= 3;
	                break;
	            case 3:
	                dTransform |= 6;
	                break;
	            default:
	                break;
	        }
	
	        // Offsets are relative to 119, 159, near the centre of a 240x320 screen; anchor 20 is
	        // TOP|LEFT.
	        GameCanvas.drawRegion(
	        		this.images[dFrame.imageIndex], 0, 0, 
	        		this.images[dFrame.imageIndex].getWidth(), 
	        		this.images[dFrame.imageIndex].getHeight(),
	        		dTransform,
	        		119 + dFrame.offsetX,
	        		159 + dFrame.offsetY,
	        		20);
	    }
        this.time++;

        // Past the last sequence, the last one keeps playing while sequenceIndex rises beyond
        // sequences.length.
        if (this.time >= this.currentSequence.duration)
        {
            this.sequenceIndex++;
            this.time = 0;
            if (this.sequenceIndex < this.sequences.length)
            {
                this.currentSequence = this.sequences[this.sequenceIndex];
            }
        }
	}
	
}
