/*
 * Fills its bounds with a sprite, else an image, else a solid color.
 */
package com.garsazo.sapi;

import com.garsazo.engine.Rectangle;
import com.garsazo.lcdui.Image;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;

public class SpriteControl extends Control {
	public int color;
	public Sprite sprite;
	public Image image;

	public SpriteControl(Rectangle bounds, int color) {
		super(bounds);
		this.color = color;
	}

	public SpriteControl(Rectangle bounds, Sprite sprite) {
		super(bounds);
		this.sprite = sprite;
	}

        public SpriteControl(Rectangle bounds, Image image) {
		super(bounds);
		this.image = image;
	}

	/**
	 * Only one source is drawn: a set sprite hides the image, and with neither set, the color fill
	 * covers the whole bounds.
	 */
	public void paint() {
            if(sprite != null)
                PaintHandler.drawSprite(sprite, 0, 0);
            else if(image != null)
                PaintHandler.drawImage(image, 0, 0, 0);
            else{
                PaintHandler.setColor(color);
                PaintHandler.fillRect(0, 0, bounds.width, bounds.height);
            }
	}
}
