/*
 * Shows a joystick sprite that switches among five images by the pointer's direction from its
 * center. Presses and drags pick a direction, and a release returns to the neutral type. Every
 * processed event raises actionEvent with the current type. The control sizes itself to the
 * neutral sprite and registers for pointer events on construction, and dispose unregisters it.
 */
package usercode.controls;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;
import com.garsazo.utils.Utils;

public class JoystickControl extends Control 
{
	// type constants
	public static final byte TYPE_NORMAL	= 0;
	public static final byte TYPE_UP		= 1;
	public static final byte TYPE_RIGHT		= 2;
	public static final byte TYPE_DOWN		= 3;
	public static final byte TYPE_LEFT		= 4;
	
	// sprite constants
	private final int[] SPRITES_IDS = new int[] {
			492,
			493,
			494,
			495,
			496,
	};
	
	// properties
	private byte type;
	
	// sprite image
	Sprite joystickSprite;
	
	// events
	public Event actionEvent;
	
	public JoystickControl() {
		super(new Rectangle(0, 0, 0, 0));
		
		// set default type
		type = TYPE_NORMAL;
		
		// get sprite image
		joystickSprite = (Sprite)ResourceManager.getResourceItem(SPRITES_IDS[type]);
		
		// set bounds
		bounds = new Rectangle(0, 0, joystickSprite.width, joystickSprite.height);

		// create events
		actionEvent = new Event();
	 
		WindowManager.registerToPointerEvents(this);
	} // JoystickControl
	
	public void paint() {
		PaintHandler.drawSprite(joystickSprite, 0, 0);
	} // paint

	public void processEvent(EventArgs args) 
	{		
		// check for stylus interaction
		byte oldType = type;
		if(args.event == WindowManager.POINTER_PRESSED_EVENT || args.event == WindowManager.POINTER_DRAGGED_EVENT) {
			type = getType(args.pointerX, args.pointerY);
		} else if (args.event == WindowManager.POINTER_RELEASED_EVENT) {
			type = TYPE_NORMAL;
		} // else
		
		// raise action event
		actionEvent.type = type;
		actionEvent.raise();
		
		// change sprite image
		if (oldType == type) return;
		joystickSprite = (Sprite)ResourceManager.getResourceItem(SPRITES_IDS[type]);
		invalidate();
	} // processEvent
 
	/**
	 * Picks the axis on which the pointer is farther from the center, with ties going to the
	 * vertical axis. Example: 40 by 40 bounds give center (20, 20). Pointer (30, 22) has offsets
	 * 10 and 2, so the result is TYPE_RIGHT.
	 */
	private byte getType(int pointerX, int pointerY) {
		// calculate center
		int ox = bounds.width >> 1;
		int oy = bounds.height >> 1;
		
		// evaluate x type
		byte xType = pointerX < ox ? TYPE_LEFT : TYPE_RIGHT;
		
		// evaluate y type
		byte yType = pointerY < oy ? TYPE_UP : TYPE_DOWN;
		
		// calculate offsets
		int xOffset = Utils.abs(ox - pointerX);
		int yOffset = Utils.abs(oy - pointerY);
		
		// determine correct joystick type
		return xOffset > yOffset ? xType : yType;
	} // getType

	/**
	 * Returns to the neutral sprite without raising actionEvent.
	 */
	public void reset() {
		type = TYPE_NORMAL;
		joystickSprite = (Sprite)ResourceManager.getResourceItem(SPRITES_IDS[type]);
		invalidate();
	} // reset

	public void dispose() {
		super.dispose();
		WindowManager.unregisterFromPointerEvents(this);
	} // dispose
	
} // JoystickControl
