/*
 * Runs a four-row matching board: each row pairs a fixed name with an object, image or text, that
 * the player cycles with left and right, while up and down move the highlighted row. All visuals
 * live in slots of frame 0 of the LINKS_TABLE animation data, addressed through the index tables,
 * and each row's chosen object is kept in selectedObject and mirrored into
 * General.lnSelectedObjects so a later instance can resume it. Key presses and joystick actions
 * follow one path: change the selection, restyle rows, then flash the pressed arrow through a
 * one-shot timer whose tick restores it. checkObjects scores the board and stops key handling.
 */
package usercode.controls;

import com.garsazo.engine.Controller;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;

import resources.IAni;

import usercode.General;

public class LinksControl extends Control implements IEventProcessor {
//================================================================
	/** left */
//================================================================	
	private final byte LEFT = 0;	

//================================================================
	/** right */
//================================================================	
	private final byte RIGHT = 1;
	
//================================================================
	/** up */
//================================================================	
	private final byte UP = 2;
	
//================================================================
	/** down */
//================================================================	
	private final byte DOWN = 3;
	
//================================================================
	/** Duration of the arrow flash (ms) */
//================================================================	
	private final int FLASH_TIME = 100;
	
//================================================================
	/** Image type */
//================================================================	
	public static final byte TYPE_IMG = 0;
	
//================================================================
	/** Text type */	
//================================================================	
	public static final byte TYPE_TXT = 1;
	
//================================================================
	/** Indexes for the labels */
//================================================================	
	private final int[] NAMES_IDX = {2, 8, 14, 20};
	
//================================================================
	/** Indexes for the images */
//================================================================	
	private final int[] OBJECTS_IDX = {3, 9, 15, 21};
	
//================================================================
	/** Indexes for the arrows left and right */
//================================================================	
	private int[][] ARROWS_IDX = {{4, 5}, {10, 11}, {16, 17}, {22, 23}};

//================================================================
	/** Sprite ids of the arrows for each direction */
//================================================================	
	private final int[][] ARROWS = {{526, 528}, 
			{527, 529}, 
			{524, 525},
			{531, 530}};
	
//================================================================
	/** Indexes for the object´s bubble */
//================================================================	
	private final int[] OBJECT_BUBBLES_IDX = {1, 7, 13, 19};
	
//================================================================
	/** Indexes for the names´ bubble */
//================================================================	
	private final int[] NAME_BUBBLES_IDX = {0, 6, 12, 18};
	
//================================================================
	/** Indexes for the arrows up and down */
//================================================================	
	private final int[] VERTICAL_ARROWS_IDX = {24, 25}; 
	
//================================================================
	/** used for animating objects */
//================================================================	
	private SpriteControl[] objectSprites = new SpriteControl[4];
	
//================================================================
	/** used for animating names */
//================================================================	
	private Label[] nameLabels = new Label[4];
	
//================================================================
	/** used instead of sprite control when the objects are names */
//================================================================	
	private Label[] objectNames = new Label[4];
	
//================================================================
	/** selected object */
//================================================================	
	public byte[] selectedObject = new byte[4];
	
//================================================================
	/** the selected row */
//================================================================	
	public byte selectedRow;

//================================================================
	/** used to anim on arrows */
//================================================================	
	private Animation ani;
	
//================================================================
	/** used to access the control´s different states */
//================================================================	
	private RawAnimation aniData;
	
//================================================================
	/** used to simulate arrow animation */
//================================================================	
	private Timer flashTimer;
	
//================================================================
	/** the type of to be loaded links (text or images) */
//================================================================	
	private byte type;
	
//================================================================
	/** indexes of text labels */
//================================================================	
	private int[] names;
	
//================================================================
	/** images id or indexes of text labels */
//================================================================	
	private int[] objects;
	
//================================================================
	/** used for checking answers */
//================================================================	
	private byte[] rightAnswers;
	
//================================================================
	/**
	 * 	Constructor
	 * 	@param bounds
	 * 	@param type
	 * 	@param names
	 * 	@param objects
	 * 	@param rightAnswers
	 * 	@param resume
	 */
//================================================================	
	public LinksControl(Rectangle bounds, byte type, int[] names, int[] objects, byte[] rightAnswers, boolean resume){
		super(bounds);
		
		// type picks image or text objects; objects holds resource ids indexed by the values in
		// selectedObject, so it needs at least four entries, as do names and rightAnswers.
		this.type = type;
		this.names = names;
		this.objects = objects;
		this.rightAnswers = rightAnswers;
		
		//init control
		aniData = RawAnimation.createCopy((RawAnimation)ResourceManager.getResourceItem(IAni.LINKS_TABLE));
		
		// Frame 0 holds six slots per row, row r starting at 6r: name bubble, object bubble, name,
		// object, left arrow, right arrow; slots 24 and 25 are the up and down arrows. Width sums
		// row 0's two bubbles and height reaches the bottom of the down arrow.
		this.bounds.width = aniData.getControl(0, NAME_BUBBLES_IDX[0]).getWidth() + aniData.getControl(0, OBJECT_BUBBLES_IDX[0]).getWidth();
		this.bounds.height = aniData.getControl(0, VERTICAL_ARROWS_IDX[1]).getBounds().getBottom();
		
		ani = new Animation(aniData, this.bounds);
		// Every slot lookup in this class also reads frame 0.
		ani.start(0, Animation.FORWARD, Animation.ONCE);
		addChildControl(ani);
		
		// focusRow(0) with lastFocused 0 first resets row 0 and then restyles it as selected, so
		// only row 0 shows arrows at start.
		selectedRow = 0;
		//focus on the original row
		focusRow(selectedRow);
		
		// Resuming restores the per-row choices saved by updateObjectSprite; otherwise row i
		// starts on object i. Either way selectedObject must be filled before populateObjects,
		// which reads it.
		if (resume)
			System.arraycopy(General.lnSelectedObjects, 0, selectedObject, 0, selectedObject.length);
		else
			for (byte i = 0; i < selectedObject.length; i++)
				selectedObject[i] = i;
		
		populateObjects();
	}
	
//================================================================
	/**
	 * processes events
	 * @param args
	 */
//================================================================	
	public void processEvent(EventArgs args) {
		if (args.event == WindowManager.KEY_PRESSED_EVENT) {
			// Kept so focusRow can restyle the row being left.
			byte lastSelected = selectedRow;
			
			switch (args.keyCode) {
			case WindowManager.KEY_RIGHT:
				// The object index wraps around the four choices, e.g. 3 + 1 gives 0.
				selectedObject[selectedRow] = (byte)((selectedObject[selectedRow] + 1) % selectedObject.length);
				updateObjectSprite(selectedRow);
				updateArrows(RIGHT);
				break;
			case WindowManager.KEY_LEFT:
				// Adding the length before subtracting keeps the result non-negative, e.g. (4 + 0
				// - 1) % 4 = 3.
				selectedObject[selectedRow] = (byte)((selectedObject.length + selectedObject[selectedRow] - 1) % selectedObject.length);
				updateObjectSprite(selectedRow);
				updateArrows(LEFT);
				break;
			case WindowManager.KEY_DOWN:
				// Rows wrap too, down from row 3 to 0 and up from row 0 to 3.
				selectedRow = (byte)((selectedRow + 1) % ARROWS_IDX.length);
				focusRow(lastSelected);
				updateArrows(DOWN);
				break;
			case WindowManager.KEY_UP:
				selectedRow = (byte)((ARROWS_IDX.length + selectedRow - 1) % ARROWS_IDX.length); 
				focusRow(lastSelected);
				updateArrows(UP);
				break;
			}
		}
		else if (args.event == flashTimer.tickEvent) {
			// The tick carries the direction stored when the flash started; this second
			// updateArrows call restores that arrow and discards the timer.
			updateArrows(((Byte)flashTimer.tickEvent.args.info).byteValue());
		}
	}
	
	/**
	 * Static, so one throttle window is shared by every instance; it starts from the time read
	 * when the class is initialised.
	 */
	static long lastJoystickTime = Controller.getAppCurentTime();
	static final long DT = 300L;

	private int joystickType = 0;
	
//================================================================
	/**
     * Called when a JoyStick action was performed
     * @param type type of JoyStick action.
     */
//================================================================
	public void onJoystickAction(int type) {
		// Drops actions arriving less than DT (300 ms) after the last accepted one. The stamp is
		// taken before the switch, so an unknown type also starts a new window while changing
		// nothing.
		if (Controller.getAppCurentTime() - lastJoystickTime < DT) {
			return;
		}
		lastJoystickTime = Controller.getAppCurentTime();
		byte lastSelected = selectedRow;
		
		// Same transitions as the arrow keys in processEvent.
		switch (type) {
			case JoystickControl.TYPE_UP:
				selectedRow = (byte)((ARROWS_IDX.length + selectedRow - 1) % ARROWS_IDX.length); 
				focusRow(lastSelected);
				updateArrows(UP);
			break;
			case JoystickControl.TYPE_RIGHT:
				selectedObject[selectedRow] = (byte)((selectedObject[selectedRow] + 1) % selectedObject.length);
				updateObjectSprite(selectedRow);
				updateArrows(RIGHT);
			break;
			case JoystickControl.TYPE_DOWN:
				selectedRow = (byte)((selectedRow + 1) % ARROWS_IDX.length);
				focusRow(lastSelected);
				updateArrows(DOWN);
			break;
			case JoystickControl.TYPE_LEFT:
				selectedObject[selectedRow] = (byte)((selectedObject.length + selectedObject[selectedRow] - 1) % selectedObject.length);
				updateObjectSprite(selectedRow);
				updateArrows(LEFT);
			break;
			default:
				return;
		}
		joystickType = type;
	}

//================================================================
	/**
	 * Focus on a new row
	 * @param lastFocused index of the last selected row
	 */
//================================================================	
	private void focusRow(byte lastFocused) {
		// Turn Off old selection

		aniData.getControl(0, OBJECT_BUBBLES_IDX[lastFocused]).setSprite((Sprite)ResourceManager.getResourceItem(554));
		// Only the row being left is reset; rows other than it and the new one keep their current
		// bubble sprites.
		aniData.getControl(0, NAME_BUBBLES_IDX[lastFocused]).setSprite((Sprite)ResourceManager.getResourceItem(558));

		// Turn On new selection

		for (int i = 0; i < ARROWS_IDX.length; i++) {
			// Left and right arrows are shown only on the selected row, whose bubbles get the
			// selected-state pair of sprites.
			if (i == selectedRow) {
				aniData.getControl(0, ARROWS_IDX[i][LEFT]).setVisible(true);
				aniData.getControl(0, ARROWS_IDX[i][RIGHT]).setVisible(true);
				aniData.getControl(0, OBJECT_BUBBLES_IDX[i]).setSprite((Sprite)ResourceManager.getResourceItem(556));
				aniData.getControl(0, NAME_BUBBLES_IDX[i]).setSprite((Sprite)ResourceManager.getResourceItem(559));
			} else {
				aniData.getControl(0, ARROWS_IDX[i][LEFT]).setVisible(false);
				aniData.getControl(0, ARROWS_IDX[i][RIGHT]).setVisible(false);
			}
		}
		invalidate();
	}
	
//================================================================
	/**
	 * Updates the image that corresponds to the current row
	 * @param row index of the row whose image we need to update
	 */
//================================================================	
	private void updateObjectSprite(int row) {
		if (type == TYPE_IMG) {			
			// The row's chosen index selects a resource id from objects, which must name a sprite
			// in image mode and a string in text mode.
			Sprite newSprite = (Sprite)ResourceManager.getResourceItem(objects[selectedObject[row]]);
			objectSprites[row].sprite = newSprite;
			// Bounds are resized to the new sprite and recentred in the row's object slot, since
			// objects can differ in size.
			objectSprites[row].bounds = new Rectangle(objectSprites[row].bounds.left, objectSprites[row].bounds.top, newSprite.getWidth(), newSprite.getHeight());
			objectSprites[row].bounds.center(aniData.getControl(0, OBJECTS_IDX[row]).getBounds(), false);
		}
		else {
			objectNames[row].setText(ResourceManager.getString(objects[selectedObject[row]]));
		}
		
		invalidate();
		
		// Saves every row's choice after each change, the data a resume=true constructor reads;
		// nothing is saved until the first change.
		System.arraycopy(selectedObject, 0, General.lnSelectedObjects, 0, selectedObject.length);
	}
	
//================================================================
	/**
	 * Updates arrows
	 * @param position position of the arrow to update
	 */
//================================================================	
	private void updateArrows(byte position) {
		// The first call for a press shows the arrow's flash sprite ARROWS[position][1] and starts
		// a one-shot 100 ms timer; the next call, normally from its tick, restores
		// ARROWS[position][0] and discards the timer. Directions 0 and 1 map to the selected row's
		// side arrows, 2 and 3 to slots 24 and 25 via position % 2.
		if (flashTimer == null) {
			aniData.getControl(0, (position / 2 == 0) ? ARROWS_IDX[selectedRow][position] : VERTICAL_ARROWS_IDX[position % 2]).setSprite((Sprite)ResourceManager.getResourceItem(ARROWS[position][1]));
			
			flashTimer = new Timer(FLASH_TIME, false);
			flashTimer.tickEvent.addProcessor(this);
			// Boxed so processEvent can read the direction back from the tick.
			flashTimer.tickEvent.args.info = new Byte(position);
			flashTimer.start();
		}else {
			aniData.getControl(0, (position / 2 == 0) ? ARROWS_IDX[selectedRow][position] : VERTICAL_ARROWS_IDX[position % 2]).setSprite((Sprite)ResourceManager.getResourceItem(ARROWS[position][0]));
			
			// Unhooked before the kill so this control gets no further ticks from it.
			flashTimer.tickEvent.removeProcessor(this);
			
			flashTimer.kill();
			flashTimer = null;
		}
		
		invalidate();
	}
	
//================================================================
	/**
	 * populates the objects on the different rows
	 */
//================================================================	
	private void populateObjects() {
		Rectangle boundsObject;
		Font font = (Font)ResourceManager.getResourceItem(1073);
		// One pass per row builds the fixed name label and, by type, either a sprite sized to its
		// image and centred in the object slot or a label filling the slot; all become children of
		// the animation.
		for (int i = 0; i < objectSprites.length; i++) {
			boundsObject = new Rectangle(aniData.getControl(0, NAMES_IDX[i]).getBounds());
			nameLabels[i] = new Label(boundsObject, ResourceManager.getString(names[i]), font, 18);
			ani.addChildControl(nameLabels[i]);
			nameLabels[i].setAnchors(4);
			
			if (type == TYPE_IMG) {
				Sprite sprite = (Sprite)ResourceManager.getResourceItem(objects[selectedObject[i]]);
				boundsObject = new Rectangle(0, 0, sprite.getWidth(), sprite.getHeight());
				boundsObject.center(aniData.getControl(0, OBJECTS_IDX[i]).getBounds(), false);
				objectSprites[i] = new SpriteControl(boundsObject, sprite);
				ani.addChildControl(objectSprites[i]);
			}
			else {
				boundsObject = new Rectangle(aniData.getControl(0, OBJECTS_IDX[i]).getBounds());
				
				objectNames[i] = new Label(boundsObject, ResourceManager.getString(objects[selectedObject[i]]), font, 18);
				ani.addChildControl(objectNames[i]);
			}
		}
	}

//================================================================
	/**
	 * Updates the bounds of the children
	 */
//================================================================	
	public void updateChildsBounds() {
		ani.alignToParent(3, true);
	}
	
//================================================================
	/**
	 * Checks objects for right answers and hides the arrows 
	 */
//================================================================	
	public byte checkObjects() {
		// The local count shadows the field; expected answers are read through this.rightAnswers,
		// one expected object index per row.
		byte rightAnswers = 0;
		
		for (int i = 0; i < selectedObject.length; i++) {
			if (selectedObject[i] == this.rightAnswers[i]) {
				// Each row's object bubble takes one of two sprites by whether its choice matches.
				aniData.getControl(0, OBJECT_BUBBLES_IDX[i]).setSprite((Sprite)ResourceManager.getResourceItem(555));
				rightAnswers++;
			}
			else {
				aniData.getControl(0, OBJECT_BUBBLES_IDX[i]).setSprite((Sprite)ResourceManager.getResourceItem(557));
			}
		}

		// Only the selected row shows arrows, so hiding its two clears them all.
		aniData.getControl(0, ARROWS_IDX[selectedRow][LEFT]).setVisible(false);
		aniData.getControl(0, ARROWS_IDX[selectedRow][RIGHT]).setVisible(false);
		
		invalidate();
		
		// Key presses stop reaching this control, so keys no longer change the scored board; the
		// count returned is 0 to 4.
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		
		return rightAnswers;
	}
	
//================================================================
	/**
	 * disposes all components
	 */
//================================================================	
	public void dispose() {
		super.dispose();
		
		// Only a flash in progress has a live timer; otherwise flashTimer is already null.
		if (flashTimer != null) {
			flashTimer.kill();
			flashTimer = null;
		}
	}
}
