/*
 * Wraps a platform image together with a cached translucent copy for alpha blending. A PNG-backed
 * image keeps its opaque lcduiImage. When a lower alpha is requested, setAlpha rewrites the alpha
 * in the PNG bytes held in imageData, going through ResourceManager first if those bytes are
 * absent, and decodes a new trnsImage that paint then draws instead of the opaque one. Buffer
 * images are blank mutable images whose creation also resets the shared static cacheRect.
 */
package com.garsazo.lcdui;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.utils.PNG;

import javax.microedition.lcdui.Graphics;

public class Image {

    public int rawHandle;
    public int handle;
    public int width;
    public int height;
    protected javax.microedition.lcdui.Image lcduiImage;
    public byte[][] spriteChunk = null;
    /**
     * Last alpha applied after clamping and quantizing; images built from PNG bytes start at 255.
     */
    private int alpha;
    public byte[] imageData;
    protected javax.microedition.lcdui.Image trnsImage;
    protected boolean isBuffer;
    public static Rectangle cacheRect;

    ///////////////////////////////////////////////////////////////////////////
    public Image(byte[] imageData) {
        lcduiImage = PNG.createImage(imageData);
        width = lcduiImage.getWidth();
        height = lcduiImage.getHeight();
        alpha = 255;
    }

    ///////////////////////////////////////////////////////////////////////////
    public Image(int width, int height, boolean isBuffer) {
        this.width = width;
        this.height = height;
        this.isBuffer = isBuffer;

        if (isBuffer) {
            // Each buffer created replaces the static rectangle shared by all images.
            cacheRect = new Rectangle(0, 0, 0, 0);
            lcduiImage = javax.microedition.lcdui.Image.createImage(width, height);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public boolean needsAlphaProcessing() {
        return imageData == null;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void markForAlphaProcessing() {
        ResourceManager.markResourceForAlphaProcessing(handle);
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void createAlphaDependencies(int[] spriteDependencies, byte[] rawData, int rawOffset, int rawSize, int palette) {
        if (imageData == null) {
            // Built only once; later calls keep the existing PNG bytes.
            imageData = PNG.buildPNGArray(rawData, rawOffset, rawSize, palette, 1);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setAlpha(int alpha) {
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        } else if (alpha < 255) {
            // Values below 255 are rounded down to a multiple of 16, so 200 becomes 192 and 10
            // becomes 0, and nearby values share one rebuild.
            alpha &= ~0x0F;
        }
        if (this.alpha == alpha) {
            return;
        }
        this.alpha = alpha;
        // Nothing is drawn at zero alpha, so no translucent image is built, although the stored
        // alpha still changes.
        if (alpha == 0) {
            return;
        }
        if (needsAlphaProcessing()) {
            markForAlphaProcessing();
            ResourceManager.processResourcesMarkedForAlpha();
        }
        // Drop the old translucent image before building the new one
        trnsImage = null;
        PNG.changeAlphaOnPngArray(imageData, (byte) alpha);
        trnsImage = javax.microedition.lcdui.Image.createImage(imageData, 0, imageData.length);
    }

    ///////////////////////////////////////////////////////////////////////////
    protected void paint(Graphics g, int x, int y, int anchor, int alpha) {
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        } else if (alpha < 255) {
            // Same quantization as setAlpha, so the comparison below matches the stored value and
            // an equal request skips the rebuild.
            alpha &= ~0x0F;
        }
        if (alpha != this.alpha) {
            setAlpha(alpha);
        }
        if (alpha == 0) {
            return;
        }
        if (alpha == 255) {
            g.drawImage(lcduiImage, x, y, anchor);
        } else {
            g.drawImage(trnsImage, x, y, anchor);
        }
    }
}
