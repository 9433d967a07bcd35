/*
 * Loads an animation description from a /cg/ resource and then plays it. load fills the image
 * paths and a list of sequences, each a set of frames with an offset, flips, a rotation code and
 * an image index. reset loads the images and rewinds to the first sequence, so it must run before
 * render. Each render call draws every frame of the current sequence and counts one tick, and
 * moves to the next sequence once the tick count reaches that sequence's duration. After unload,
 * load and reset must run again before playing.
 */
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
	 /**
	  * Parallel to imagePaths and indexed by Frame.imageIndex; a path that fails to load leaves
	  * its slot null.
	  */
	 private Image[] images;
	 /**
	  * Keeps counting past the last sequence, and currentSequence then stays on the last one.
	  */
	 int sequenceIndex;
     /**
      * Counts the render calls spent in the current sequence.
      */
     private int time;
     private Sequence currentSequence;
	
	public final void load(String cgDataName, String animDir)
	{
		String animURL = "/cg/" + cgDataName;
        DataInputStream content = new DataInputStream(animURL.getClass().getResourceAsStream(animURL));
        try {
        	// Stream layout, with all shorts little-endian: the image count, then a one-byte name
        	// length and the name for each image; then the sequence count, then the duration and
        	// frame count for each sequence, then six shorts for each frame.
        	short imageCount = this.readShort(content);   
        	this.imagePaths = new String[imageCount];
        	
        	for(int i=0; i<imageCount; i++){  
        		byte[] nameBytes = new byte[content.readByte()];  	
            	content.read(nameBytes);  
            	this.imagePaths[i] = "/cg/" + new String(nameBytes) + animDir; 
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
    				// Only a stored 1 sets a flip; any other value leaves it false.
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
		int value = 0;  
        try  
        {    
            int low = in.readByte();    
            int high = in.readByte();    
            // Example: bytes 0x34 then 0x12 give 0x1234, and 0xFF, 0xFF give -1 after the cast.
            value = ((high & 0xFF) << 8) + (low & 0xFF);    
        } catch (IOException e){ 
        
        }    
        return (short)value;
	}
	
	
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
        for(int i=0;i<this.currentSequence.frames.length;i++)
	    {
	    	Frame frame = this.currentSequence.frames[i];
	        // Flags and rotation codes are ORed into one transform value; both flips give 2|1 = 3,
	        // and flipX with rotation 1 gives 2|5 = 7.
	        int transform = 0;
	
	        if (frame.flipX) {
	            transform = 2;
	        }
	
	        if (frame.flipY) {
	            transform |= 1;
	        }
	
	        switch (frame.rotation) {
	            case 1:
	                transform |= 5;
	                break;
	            case 2:
	                transform |= 3;
	                break;
	            case 3:
	                transform |= 6;
	                break;
	            default:
	                break;
	        }
	
	        GameCanvas.drawRegion(
	        		this.images[frame.imageIndex], 0, 0, 
	        		this.images[frame.imageIndex].getWidth(), 
	        		this.images[frame.imageIndex].getHeight(),
	        		transform,
	        		119 + frame.offsetX,
	        		159 + frame.offsetY,
	        		20);
	    }
        this.time++;

        // Example: with duration 3, the sequence advances on its third render call.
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
