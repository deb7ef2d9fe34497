package com.garsazo.lcdui;

import com.garsazo.engine.ResourceManager;
import com.garsazo.utils.PNG;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int width, height;
    public Image image;
    public int handle;
    public int spriteIndex;
    
    // used when a PNG is used entirely to create a sprite (ie all)
    private boolean isWholeImageSprite = false;
        
    private int alpha ;
    
    // parameter positions for one tile - each can be accessed directly
    // by <arrayName>[<position>] starting from 0 up to TILE_DATA_SIZE - 1
    static final int TILE_LEFT		= 0;
    static final int TILE_TOP		= 1;
    static final int TILE_WIDTH		= 2;
    static final int TILE_HEIGHT	= 3;
    static final int TILE_REL_LEFT	= 4;
    static final int TILE_REL_TOP	= 5;
    static final int TILE_TRANSFORM = 6;
    
    static final int TILE_DATA_SIZE = 7;
    
    public short[][] spriteData = null;
    
    /**
     * Creates a new sprite, given an image. 
     * @param image the image. Cannot be null or an exception will be raised.
     * The dimensions of the created sprite will be the dimensions of the image.
     * 
     * @param spriteBytes  the original sprite to get information
     * from as: original tile positions, etc. If null, uses only the image
     * 
     */
    public Sprite(Image image, byte[] spriteBytes) {
        if (spriteBytes != null) {
            int tileNr = PNG.getSpriteTileNr(spriteBytes);
            spriteData = new short[tileNr][];
            for(int i=0; i<tileNr; i++) {
                spriteData[i] = new short[TILE_DATA_SIZE];
            }
            
            for(int i=0; i<tileNr; i++) {
                // the tile descriptions begin at bit 32, each tile takes 64 bits
                int offset = 32 + 64 * i;
                spriteData[i][TILE_LEFT] =
                    (short) PNG.readBits(10, spriteBytes, offset, false);
                    
                spriteData[i][TILE_TOP] =
                    (short) PNG.readBits(10, spriteBytes, offset + 10, false);
                                    
                // Right and bottom are inclusive: left 4 and right 13 give width 10.
                spriteData[i][TILE_WIDTH] =
                    (short) (PNG.readBits(10, spriteBytes, offset + 20, false) - spriteData[i][TILE_LEFT] + 1);
                
                spriteData[i][TILE_HEIGHT] =
                    (short) (PNG.readBits(10, spriteBytes, offset + 30, false) - spriteData[i][TILE_TOP] + 1);

            
                spriteData[i][TILE_REL_LEFT] =
                    (short) PNG.readBits(10, spriteBytes, offset + 40, true);
                    
                spriteData[i][TILE_REL_TOP] =
                    (short) PNG.readBits(10, spriteBytes, offset + 50, true);
                    
                spriteData[i][TILE_TRANSFORM] =
                    (short) PNG.convertToMIDPSpriteTrans(PNG.readBits(4, spriteBytes, offset + 60, false));
            }
            
            // The size comes from the sprite header, not from the image.
            width = PNG.getSpriteWidth(spriteBytes);
            height = PNG.getSpriteHeight(spriteBytes);
            
            // image is read on this path too, so it must be non-null either way. A single
            // untransformed tile covering the whole image is drawn with one image.paint call.
            if (tileNr == 1 &&
               (spriteData[0][TILE_TRANSFORM] == 0) &&
               (spriteData[0][TILE_LEFT] == 0) &&
               (spriteData[0][TILE_TOP] == 0) &&
               (spriteData[0][TILE_WIDTH] == image.width) &&
               (spriteData[0][TILE_HEIGHT] == image.height)) {
                this.isWholeImageSprite = true;
            }
            
        } else {
            width = image.width;
            height = image.height;
        }
            
        this.image = image;

        alpha = 255;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public boolean needsAlphaProcessing() {
    	return image.needsAlphaProcessing();
    }
    
    public void markForAlphaProcessing() {
    	ResourceManager.markResourceForAlphaProcessing(handle);
    }
    
    public void setAlpha(int newAlpha) {
    	
        // round the alpha to one of these values : 0, 16, 32, .... 255
        
        if (newAlpha < 0) {
            newAlpha =  0;
        } else if (newAlpha > 255) {
            newAlpha = 255;
        } else if (newAlpha < 255) {
            // Rounds down to a multiple of 16: 200 gives 192, 15 gives 0, and 255 is kept.
            newAlpha &= ~0xF;
        }
    	// Compared after rounding, so changes within the same step of 16 do no work.
    	if (this.alpha == newAlpha) {
    		return;
    	}
    	
    	this.alpha = newAlpha;
    	// At 0 the image is not updated; paint draws nothing at that level.
    	if (this.alpha == 0) {
            return;
        }
    	// Marked resources are processed before the image takes the new alpha.
    	if (needsAlphaProcessing()) {
    		// we mark the sprite as needed for alpha processing
    		markForAlphaProcessing();
    		// we now process all resources marked for alpha processing
    		ResourceManager.processResourcesMarkedForAlpha();
    	}
    	image.setAlpha(this.alpha);
    } 

    public void paint(Graphics g, int x, int y, int newAlpha) {
    	// Same clamping and rounding as setAlpha, so the comparison with this.alpha matches.
    	if (newAlpha < 0) {
    		newAlpha = 0;
    	} else if (newAlpha > 255) {
    		newAlpha = 255;
    	} else if (newAlpha < 255) {
    		newAlpha &= ~0xF;
    	}
        if (newAlpha != this.alpha) {
        	setAlpha(newAlpha);
        }
        if (this.alpha == 0) {
            return;
        }

        // if we have no tile data, then we have a sprite resulting from a single image
        if (spriteData == null) {
            image.paint(g, x, y, Graphics.TOP | Graphics.LEFT, newAlpha);
            return;
        } else if (isWholeImageSprite) {
            image.paint(g, x + spriteData[0][TILE_REL_LEFT], y + spriteData[0][TILE_REL_TOP], Graphics.TOP | Graphics.LEFT, this.alpha);
            return;
        }
        
        javax.microedition.lcdui.Image drawImg;
        // Alpha 0 has already returned, so any value below 255 draws from the alpha-processed
        // trnsImage.
        if (newAlpha == 255) {
            drawImg = image.lcduiImage;
        
        // otherwise we draw the image processed for the alpha value (TRNS method) 
        } else {
            drawImg = image.trnsImage;
        }
        
    	for (int i = 0; i < spriteData.length; i++) {       
            g.drawRegion(
                drawImg, 
                spriteData[i][TILE_LEFT], 
                spriteData[i][TILE_TOP], 
                spriteData[i][TILE_WIDTH],
                spriteData[i][TILE_HEIGHT],
                spriteData[i][TILE_TRANSFORM], 
                x + spriteData[i][TILE_REL_LEFT], 
                y + spriteData[i][TILE_REL_TOP], 
                Graphics.LEFT | Graphics.TOP);
    	}
    }
}
