/*
 * Holds a game item's type flag and up to two sprites drawn centered in its bounds. Each sprite is
 * drawn only when it is non-null and its visibility flag is set. The type constants are distinct
 * single-bit values, so they can be combined and tested with bitwise masks.
 */
package usercode.controls;

import com.garsazo.engine.Rectangle;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;

class Item extends Control
{
	// type flag constants
	public static final int TYPE_STICKY_BRICK				= 0x00100000;
	public static final int TYPE_MOVABLE_BRICK				= 0x00200000;
	public static final int TYPE_LEFT_WHITE_ARROW			= 0x00001000;
	public static final int TYPE_TOP_WHITE_ARROW			= 0x00002000;
	public static final int TYPE_RIGHT_WHITE_ARROW			= 0x00004000;
	public static final int TYPE_BOTTOM_WHITE_ARROW			= 0x00008000;
	public static final int TYPE_LEFT_RED_ARROW				= 0x00010000;
	public static final int TYPE_TOP_RED_ARROW				= 0x00020000;
	public static final int TYPE_RIGHT_RED_ARROW			= 0x00040000;
	public static final int TYPE_BOTTOM_RED_ARROW			= 0x00080000;
	public static final int TYPE_WHITE_QUESTION_MARK		= 0x00000040;
	public static final int TYPE_WHITE_EXCLAMATION_MARK		= 0x00000080;
	public static final int TYPE_BLUE_QUESTION_MARK			= 0x00000010;
	public static final int TYPE_BLUE_EXCLAMATION_MARK		= 0x00000020;
	public static final int TYPE_GREEN_QUESTION_MARK		= 0x00000100;
	public static final int TYPE_GREEN_EXCLAMATION_MARK		= 0x00000200;
	public static final int TYPE_YELLOW_QUESTION_MARK		= 0x00000400;
	public static final int TYPE_YELLOW_EXCLAMATION_MARK	= 0x00000800;
	
	public static final int TYPE_EXIT_MARK					= 0x00400000;
	
	// properties
	public int type;
	
	// data
	Sprite sprite1;
	Sprite sprite2;
	
	int sprite1Left, sprite1Top;
	int sprite2Left, sprite2Top;
	
	public boolean sprite1Visible;
	public boolean sprite2Visible;
	
	public Item(Rectangle bounds, Sprite sprite1, Sprite sprite2, int type) {
		super(bounds);
		
		// set properties
		this.type = type; 
		
		// set and center sprites
		setSprites(sprite1, sprite2);
		// Both sprites start visible. The flags are public so a caller can hide one sprite without
		// removing it.
		sprite1Visible = sprite2Visible = true;
	} // Item
	
	/**
	 * Offsets are computed from the bounds at call time, so they go stale if the bounds later
	 * change. A null sprite leaves its old offsets untouched. Example: 20-pixel bounds and an
	 * 11-pixel sprite give (20 - 11) >> 1 = 4. A sprite larger than the bounds gets a negative
	 * offset.
	 */
	public void setSprites(Sprite sprite1, Sprite sprite2) {
		// set and center sprites
		this.sprite1 = sprite1;
		if (sprite1 != null) {
			sprite1Left = (bounds.width - sprite1.getWidth()) >> 1;
			sprite1Top = (bounds.height - sprite1.getHeight()) >> 1;
			
		} // if
		this.sprite2 = sprite2;
		if (sprite2 != null) {
			sprite2Left = (bounds.width - sprite2.getWidth()) >> 1;
			sprite2Top = (bounds.height - sprite2.getHeight()) >> 1;
		} // if
	} // setSprites
	
	public void paint() {
		if (sprite1 != null && sprite1Visible) PaintHandler.drawSprite(sprite1, sprite1Left, sprite1Top);
		if (sprite2 != null && sprite2Visible) PaintHandler.drawSprite(sprite2, sprite2Left, sprite2Top);
	} // paint

} // class Item
