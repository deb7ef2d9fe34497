/*
 * Builds a title from three sprite controls, each sized to its own sprite and added as a child.
 * Only the first is aligned in the constructor, so updateChildsBounds must run for the other two
 * to be laid out. That method takes the available width and decides whether the first two parts
 * share one row. It then sets this control's height and positions the second and third parts to
 * match.
 */
package usercode.states;

import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.SpriteControl;

class Title extends Control {
	
	public SpriteControl iqControl;
	
	public SpriteControl boosterControl;
	
	public SpriteControl logicControl;
	
	public Title(Rectangle bounds) {
		super(bounds);

		Sprite titleSprite = (Sprite)ResourceManager.getResourceItem(1056);
		iqControl = new SpriteControl(new Rectangle(0, 0, titleSprite.getWidth(), titleSprite.getHeight()), 
										titleSprite);
		addChildControl(iqControl);
		iqControl.alignToParent(20, true);
		
		titleSprite = (Sprite)ResourceManager.getResourceItem(1055);
		boosterControl = new SpriteControl(new Rectangle(0, 0, titleSprite.getWidth(), titleSprite.getHeight()), 
										titleSprite);
		addChildControl(boosterControl);
		
		titleSprite = (Sprite)ResourceManager.getResourceItem(1057);
		logicControl = new SpriteControl(new Rectangle(0, 0, titleSprite.getWidth(), titleSprite.getHeight()), 
										titleSprite);
		addChildControl(logicControl);
	}
	
	/**
	 * Lays out the title parts for the given width, putting the second part
	 * below the first when both don't fit on one line.
	 * @param width
	 */
	public void updateChildsBounds(int width){
		bounds.width = width;
		// Example: with widths 100 and 80 and an available width of 150, 180 > 150, so the parts
		// stack. The height becomes the sum of all three, and the second part moves to x 0 at the
		// first part's bottom.
		if(iqControl.bounds.width + boosterControl.bounds.width > bounds.width) {
			bounds.height = iqControl.bounds.height + boosterControl.bounds.height + logicControl.bounds.height;
			boosterControl.bounds.moveTo(0, iqControl.bounds.getBottom());
			logicControl.alignToParent(40, true);
		} else {
			// Here the second part shares the first part's row, so only the first and third
			// heights are added.
			bounds.height = iqControl.bounds.height + logicControl.bounds.height;
			boosterControl.alignToParent(24, false);
			logicControl.alignToParent(40, true);
		}
	}
}
