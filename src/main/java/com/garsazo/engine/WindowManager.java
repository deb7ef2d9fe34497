package com.garsazo.engine;

import com.garsazo.lcdui.PaintHandler;
import com.garsazo.sapi.Control;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.Debug;
import com.garsazo.utils.Utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import net.rim.device.api.system.KeyListener;

public final class WindowManager extends GameCanvas implements KeyListener
{	
	public static WindowManager instance = null;
	/** Reference to the controller object. */
	public Controller controller = null;
	/** Reference to the handler for this form. */
	public static Control theForm = null;

	/** Rectangle that will hold the part of the screen that needs to be redrawn. */
	public static final Rectangle dirtyRect = new Rectangle(0, 0, 0, 0); 

	/** The index of the no key. */
	public static final int KEYBOARD_NONE = -1;
	/** The index of the default keyboard mode. */
	public static final int KEYBOARD_DEFAULT_MODE = 27;
	/** The index of the keyboard mode for navigation. */
	public static final int KEYBOARD_NAVIGATE_MODE = 23;
	/** The index of the no key. */
	public static final int KEY_NONE = -128;
	/** The index of the zero key. */
	public static final int KEY_0 = 48;
	/** The index of the nine key. */
	public static final int KEY_9 = 57;
	/** The index of the star key. */
	public static final int KEY_STAR = 42;
	/** The index of the pound key. */
	public static final int KEY_POUND = 35;
	/** The index of the up arrow key. */
	public static final int KEY_UP = -1;
	/** The index of the down arrow key. */
	public static final int KEY_DOWN = -2;
	/** The index of the left arrow key. */
	public static final int KEY_LEFT = -3;
	/** The index of the right arrow key. */
	public static final int KEY_RIGHT = -4;
	/** The index of the fire/select/ok key. */
	public static final int KEY_SELECT = -8;
	/** The index of the left soft key. */
	public static final int KEY_SOFT_LEFT = 268566528;
	/** The index of the right soft key. */
	public static final int KEY_SOFT_RIGHT = 1769472;
	/** The index of the cancel key. */
	public static final int KEY_CANCEL = 524288;

	/** State of the UP key. */
	public static boolean keyUpPressed = false;
	/** State of the DOWN key. */
	public static boolean keyDownPressed = false;
	/** State of the LEFT key. */
	public static boolean keyLeftPressed = false;
	/** State of the RIGHT key. */
	public static boolean keyRightPressed = false;
	/** State of the SELECT key. */
	public static boolean keySelectPressed = false;
	
	/** The index of the space key while editing mode. */
	public static final int EDIT_SPACE_KEY = 48;
	/** The index of the caps key while editing mode. */
	public static final int EDIT_CAPS_KEY = 35;	

	public static final Event KEY_PRESSED_EVENT  = new Event();
	public static final Event KEY_REPEATED_EVENT  = new Event();
	public static final Event KEY_RELEASED_EVENT  = new Event();
	public static final Event POINTER_PRESSED_EVENT  = new Event();
	public static final Event POINTER_DRAGGED_EVENT  = new Event();
	public static final Event POINTER_RELEASED_EVENT  = new Event();
	/** Hash codes of the controls hit by the last pointer press, from the deepest one up to the root. */
	public static int[] touchProcessingTreeHash = null;
	public static int[] touchProcessingRelDifX = null;
	public static int[] touchProcessingRelDifY = null;
	public static final Event CANVAS_SIZE_CHANGED  = new Event();
	
	WindowManager(boolean suppressKeyEvents) 
	{
		super(suppressKeyEvents);
		// Input events are restricted to the current state. The size-change event is not.
		KEY_PRESSED_EVENT.type = Event.TYPE_KEY_PRESSED_EVENT;
		KEY_PRESSED_EVENT.restrictedToCurrentState = true;
		KEY_REPEATED_EVENT.type = Event.TYPE_KEY_REPEATED_EVENT;
		KEY_REPEATED_EVENT.restrictedToCurrentState = true;
		KEY_RELEASED_EVENT.type = Event.TYPE_KEY_RELEASED_EVENT;
		KEY_RELEASED_EVENT.restrictedToCurrentState = true;
		POINTER_PRESSED_EVENT.type = Event.TYPE_POINTER_PRESSED_EVENT;
		POINTER_PRESSED_EVENT.restrictedToCurrentState = true;
		POINTER_DRAGGED_EVENT.type = Event.TYPE_POINTER_DRAGGED_EVENT;
		POINTER_DRAGGED_EVENT.restrictedToCurrentState = true;
		POINTER_RELEASED_EVENT.type = Event.TYPE_POINTER_RELEASED_EVENT;
		POINTER_RELEASED_EVENT.restrictedToCurrentState = true;
		
		// activeBounds must exist before setScreenCoordinates runs, so it gets centred on the real
		// canvas. theForm is created afterwards so it starts at the current screen size.
		Utils.GFX_WIDTH = 480;
		Utils.GFX_HEIGHT = 640;
		Utils.activeBounds = new Rectangle(0, 0, Utils.GFX_WIDTH, Utils.GFX_HEIGHT);
		// Check the initial size
		setScreenCoordinates(getWidth(), getHeight());
		// Canvas size changed event (propagated from a notification sent by the system)
		CANVAS_SIZE_CHANGED.type = Event.TYPE_RECT_CHANGED_EVENT;
		// Initialize the global form
		theForm = new Control(Utils.screenBounds);
	} 
	
	public static WindowManager getInstance() 
	{
		// Created lazily, with key events not suppressed, so the key callbacks reach this class.
		if (instance == null)
			instance = new WindowManager(false);
		return instance;
	}
   
	/**
	 * Removes all the controls from the global form.
	 */
	public static void removeAllControls() {
		if (theForm != null){
			theForm.clear();
		}
	}
	
    /**
     * Adapt screen coordinates after receiving a notification that the canvas size changed.
     * Raises the CANVAS_SIZE_CHANGED event.
     * 
     * @param newWidth New canvas width.
     * @param newHeight New canvas height.
     */
    protected static void processCanvasSizeChanged(int newWidth, int newHeight) {
		// Clone before setScreenCoordinates, which resizes screenBounds in place. Without the
		// clone, oldRect and newRect would describe the same size.
		CANVAS_SIZE_CHANGED.args.oldRect = Utils.screenBounds.getClone();
		// Adapt the coordinate system according to the new size
		setScreenCoordinates(newWidth, newHeight);
		// Also adapt the size of the root control
		if (theForm != null) {
			theForm.bounds.resize(newWidth, newHeight);
		}
		CANVAS_SIZE_CHANGED.args.newRect = Utils.screenBounds.getClone();
		CANVAS_SIZE_CHANGED.raise();
    }
    
    /**
     * Only logs the size and requests a resume. Coordinates are adapted in
     * processCanvasSizeChanged.
     */
    public void sizeChanged(int width, int height) {
    	Controller.logCanvasSizeChanged(width, height);
    	Controller.flipScreenReturnState = false;
    	AMAMIDlet.theMidlet.resumeRequest();
    }
    
	private static void setScreenCoordinates(int width, int height) {
		Utils.SCREEN_WIDTH = width;
		Utils.SCREEN_HEIGHT = height; 
		// Also adapt the size of the global screenBounds
		if (Utils.screenBounds == null) {
			Utils.screenBounds = new Rectangle(0, 0, width, height);
		}
		else {
			Utils.screenBounds.resize(width, height);
		}
		// Also adapt the position of the active bounds
		if (Utils.activeBounds != null) {
			Utils.activeBounds.align(Utils.ALIGN_CENTER, Utils.screenBounds);
		}
	}
	
	@Override
	protected synchronized void hideNotify() {
		if (controller != null) {
			controller.pause();
		}
	} 

	@Override
	protected synchronized void showNotify() {
		if (controller != null) {
			controller.resume();
		}
	}  
    
	@Override
	protected void keyPressed(int keyCode) 
	{
		if (!Utils.KEYS_ACTIVE)
			return;
		logKeyEvent(keyCode, Event.TYPE_KEY_PRESSED_EVENT);
	}
	
	@Override
	protected void keyRepeated(int keyCode) {
		if (!Utils.KEYS_ACTIVE)
			return;
		logKeyEvent(keyCode, Event.TYPE_KEY_REPEATED_EVENT);
	}

	@Override
	protected void keyReleased(int keyCode) {
		if (!Utils.KEYS_ACTIVE)
			return;
		logKeyEvent(keyCode, Event.TYPE_KEY_RELEASED_EVENT);
	}
	
	
	/** Circular buffer used to save recent user events (for processing in the game loop); both sides hold the class lock. */
	private static int[] keyLog = new int[10 * 2];
	/** Number of keys logged. */
	static int nbKeysLogged = 0;
	/** Maximum number of user keys saved. */
	private final static int MAX_KEYS_LOGGED = 10;
	/** Number of integers allocated for each key event. */
	private final static int LOGGED_KEY_SIZE = 2;
	
    private static synchronized void logKeyEvent(int keyCode, int eventType)	 
    {
		// Save the key and event type
		// Circular buffer  
		if (nbKeysLogged == MAX_KEYS_LOGGED) {
			// When the log is full, shift everything left by one event, dropping the oldest one.
			// The 11th key event therefore discards the 1st.
			for (int i = 0 ; i < keyLog.length - LOGGED_KEY_SIZE ; ++i) {
				keyLog[i] = keyLog[i + LOGGED_KEY_SIZE];
			}
			--nbKeysLogged;
		}
		int pos = nbKeysLogged * LOGGED_KEY_SIZE; 
		// Save the minimal info about the event
		keyLog[pos++] = keyCode;
		keyLog[pos++] = eventType;
		// Increment the numbers of received KeyEvents, to be processed in the game loop
		++nbKeysLogged;
    }
	
	public static synchronized void processKeyEvents() {
		// Events queued while keys are disabled are dropped, not kept for later.
		if (!Utils.KEYS_ACTIVE) {
			nbKeysLogged = 0;
			return;
		}
		if (nbKeysLogged == 0) {
			return;
		}
		// Go through all the key event logged and process them.
		int pos = 0;	// Position in the key log
		int keyCode;
		// Without a current state handler, the default keyboard mode filters the keys.
		int inputMode = (StateMachine.currentStateHandler == StateMachine.STATE_HANDLER_NULL ? KEYBOARD_DEFAULT_MODE : StateMachine.getCurrentState().inputMode);
		Event e;
		for (int i = 0 ; i < nbKeysLogged ; ++i, pos += LOGGED_KEY_SIZE) 
		{
			int eventType = keyLog[pos + 1];
			e = null;
			// Get the normalized code based on the current input mode.
			// Ignore keys not allowed in the current state.
			if ((keyCode = getNormalKeyCode(keyLog[pos], inputMode)) == KEY_NONE) {
				continue;
			}
			// Default key process
			switch (eventType) {
				case Event.TYPE_KEY_PRESSED_EVENT:
					e = KEY_PRESSED_EVENT;
					break;
				case Event.TYPE_KEY_REPEATED_EVENT:
					e = KEY_REPEATED_EVENT;
					break;
				case Event.TYPE_KEY_RELEASED_EVENT:
					e = KEY_RELEASED_EVENT;
					break;
				default:
					continue;
			}
			
			// Update the status of arrow and select keys
			if (eventType != Event.TYPE_KEY_REPEATED_EVENT) {
				boolean set = (eventType == Event.TYPE_KEY_PRESSED_EVENT);
				switch (keyCode) {
				case KEY_UP:
					keyUpPressed = set;
					break;
				case KEY_DOWN:
					keyDownPressed = set;
					break;
				case KEY_LEFT:
					keyLeftPressed = set;
					break;
				case KEY_RIGHT:
					keyRightPressed = set;
					break;
				case KEY_SELECT:
					keySelectPressed = set;
				}
			}
			// The same Event object is reused for every key, so its args only hold the latest key
			// once raise returns.
			e.args.keyCode = keyCode;
			e.raise();
		}
		nbKeysLogged = 0;	
	}

	/**
	 * The order matters. Navigation, function, star/pound and extended-navigation checks all run
	 * before the numeric pass-through. With KEYS_EXTENDED_NAVIGATE set, digit 5 becomes KEY_SELECT
	 * even when KEYS_NUMERIC is also set. Keys matched by none of the enabled modes return
	 * KEY_NONE and are skipped.
	 */
	private static int getNormalKeyCode(int keyCode, int inputMode)
	{
    	// Check directions modes
		if ((inputMode & KeyCodes.KEYS_NAVIGATE) != 0) {
			switch (keyCode) {
			case KEY_RIGHT:
				return KEY_RIGHT;
			case KEY_LEFT:
				return KEY_LEFT;
			case KEY_DOWN:
				return KEY_DOWN;
			case KEY_UP:
				return KEY_UP;
			}
		}
		// Check function modes
		if ((inputMode & KeyCodes.KEYS_SELECT) != 0) {
			switch (keyCode) {
			case KEY_SELECT:
				return KEY_SELECT;
			case KEY_CANCEL:
				return KEY_CANCEL;
			case KEY_SOFT_RIGHT:
				return KEY_SOFT_RIGHT;
			case KEY_SOFT_LEFT:
				return KEY_SOFT_LEFT;
			}
		}	
		// Check digit modes
		if ((inputMode & KeyCodes.KEYS_STAR_POUND) != 0) {
			switch (keyCode) {
			case KEY_POUND:
				return KEY_POUND;
			case KeyCodes.KEY_STAR:
				return KEY_STAR;
			}
		}	
		// Check alternate navigation keys
		if ((inputMode & KeyCodes.KEYS_EXTENDED_NAVIGATE) != 0) {
			switch (keyCode) {
			case KeyCodes.KEY_5:
				return KEY_SELECT;
			case KeyCodes.KEY_2:
				return KEY_UP;
			case KeyCodes.KEY_6:
				return KEY_RIGHT;
			case KeyCodes.KEY_4:
				return KEY_LEFT;
			case KeyCodes.KEY_8:
				return KEY_DOWN;
			}
		}		
		// Return all other keys automatically depending on the input mode
		if ((inputMode & KeyCodes.KEYS_NUMERIC) != 0) {
			return keyCode;
		}
		return KEY_NONE;
	}

	public static void registerToKeyEvents(IEventProcessor processor) {
		KEY_PRESSED_EVENT.addProcessor(processor);
		KEY_REPEATED_EVENT.addProcessor(processor);
		KEY_RELEASED_EVENT.addProcessor(processor);
	}

	public static void unregisterFromKeyEvents(IEventProcessor processor) {
		KEY_PRESSED_EVENT.removeProcessor(processor);
		KEY_REPEATED_EVENT.removeProcessor(processor);
		KEY_RELEASED_EVENT.removeProcessor(processor);
	}
	
	/** Value used by the pointerDragged method to send only the last position. */
	public static int pointerDraggedLocation = -1;
	/** Value used by the pointerDragged method to compute dragging size. */
	public static int pointerPrevLocation = -1;
	
	@Override
	protected void pointerPressed(int x, int y) {
		// Check that it is in a valid range
		if (y > Utils.SCREEN_HEIGHT) {
			return;
		}
    	// Directly send a pointer pressed event with a drag difference on <0,0>
		logPointerEvent(x, y, Event.TYPE_POINTER_PRESSED_EVENT);
	}

	@Override
    protected void pointerDragged(int x, int y) {
    	// Save for later processing - send only the last position
		pointerDraggedLocation = x << 16 | (y & 0xFFFF);
    }
	
	@Override
	protected void pointerReleased(int x, int y) {	
		// A pending drag is logged before the release so processors see the final position first.
		if (pointerDraggedLocation >= 0) {
			// First process the previously stored drag event
			logPointerEvent((pointerDraggedLocation >> 16), (pointerDraggedLocation & 0xFFFF), Event.TYPE_POINTER_DRAGGED_EVENT);
			// Reset the pointerDraggedLocation value
			pointerDraggedLocation = -1;
		}
		// Send the release event
    	logPointerEvent(x, y, Event.TYPE_POINTER_RELEASED_EVENT);
	}
	
	/** Circular buffer used to save recent user events (for processing in the game loop); both sides hold the class lock. */
	private static int[] pointerLog = new int[5 * 5];
	/** Number of pointer events logged. */
	public static int nbPointerLogged = 0;
	/** Maximum number of pointer events saved. */
	private final static int MAX_POINTERS_LOGGED = 5;
	/** Number of integers allocated for each pointer event. */
	private final static int LOGGED_POINTER_SIZE = 5;
	
	public static void registerToPointerEvents(IEventProcessor processor) {
		POINTER_PRESSED_EVENT.addProcessor(processor);
		POINTER_DRAGGED_EVENT.addProcessor(processor);
		POINTER_RELEASED_EVENT.addProcessor(processor);
	}

	public static void unregisterFromPointerEvents(IEventProcessor processor) {
		POINTER_PRESSED_EVENT.removeProcessor(processor);
		POINTER_DRAGGED_EVENT.removeProcessor(processor);
		POINTER_RELEASED_EVENT.removeProcessor(processor);
	}
	
	private static synchronized void logPointerEvent(int x, int y, int eventType)
	{
		// Save the pointer position and event type
		// Circular buffer  
		if (nbPointerLogged == MAX_POINTERS_LOGGED) {
			// Same shifting scheme as the key log: the 6th pending pointer event discards the
			// oldest.
			for (int i = 0 ; i < pointerLog.length - LOGGED_POINTER_SIZE ; ++i) {
				pointerLog[i] = pointerLog[i + LOGGED_POINTER_SIZE];
			}
			--nbPointerLogged;
		}
		// Save the drag difference
		int difX = 0, difY = 0;
		if (eventType == Event.TYPE_POINTER_PRESSED_EVENT) {
			pointerPrevLocation = (x << 16) | (y & 0xFFFF);
		}
		else if (eventType == Event.TYPE_POINTER_DRAGGED_EVENT) {
			difX = x - (pointerPrevLocation >> 16);
			difY = y - (pointerPrevLocation & 0xFFFF);
			pointerPrevLocation = (x << 16) | (y & 0xFFFF);
		}
		int pos = nbPointerLogged * LOGGED_POINTER_SIZE; 
		// Save the minimal info about the event
		pointerLog[pos++] = eventType;
		pointerLog[pos++] = x;
		pointerLog[pos++] = y;
		pointerLog[pos++] = difX;
		pointerLog[pos++] = difY;
		// Increment the numbers of received pointer events, to be processed in the game loop
		++nbPointerLogged;
	}
	
	public static synchronized void processPointerEvents()
	{
		// Process the pointerDragged buffer value if needed
		if (pointerDraggedLocation >= 0) {
			// First process the previously stored drag event
			logPointerEvent((pointerDraggedLocation >> 16), (pointerDraggedLocation & 0xFFFF), Event.TYPE_POINTER_DRAGGED_EVENT);
			// Reset the pointerDraggedLocation value
			pointerDraggedLocation = -1;
		}
		// Go through all the pointer events logged and process them.
		int pos = 0;	// Position in the pointer log
		for (int i = 0 ; i < nbPointerLogged ; ++i, pos += LOGGED_POINTER_SIZE) 
		{
			Event e = null;
			// Default pointer process
			switch (pointerLog[pos]) {
				case Event.TYPE_POINTER_PRESSED_EVENT:
					e = POINTER_PRESSED_EVENT;
					break;
				case Event.TYPE_POINTER_DRAGGED_EVENT:
					e = POINTER_DRAGGED_EVENT;
					break;
				case Event.TYPE_POINTER_RELEASED_EVENT:
					e = POINTER_RELEASED_EVENT;
					break;
				default:
					continue;
			}
			e.args.pointerX = pointerLog[pos + 1];
			e.args.pointerY = pointerLog[pos + 2];
			e.args.pointerDragDifX = pointerLog[pos + 3];
			e.args.pointerDragDifY = pointerLog[pos + 4];
			e.raise();
			// Keep track of the pressed position - used during processing for pointer release
			// When the event is processed, it is possible to locate in the process tree the control that receives the pressed pointer
			if (e == POINTER_PRESSED_EVENT) {
				// Walk down from the root form, at each level taking the last visible child whose
				// bounds contain the point and converting the point into that child's local
				// coordinates. Later children win over earlier ones. Example: root at 0, child
				// left 100, grandchild left 20, pointerX 150 gives a local pX of 50, then 30.
				Control top, crt;
				top = theForm;
				// Make the relative coordinates according to the current top control 
				int pX = e.args.pointerX, pY = e.args.pointerY;
				pX -= theForm.bounds.left;
				pY -= theForm.bounds.top;
				// Search descendants for a matching control
				while (top.childrenCount > 0) {
					int p;
					for (p = top.childrenCount - 1 ; p >= 0 ; --p) {
						if (top.children[p].isVisible && top.children[p].bounds.contains(pX, pY)) {
							top = top.children[p];
							// Adjust the relative coordinate system
							pX -= top.bounds.left;
							pY -= top.bounds.top;
							// Break if the control matches
							break;
						}
					}
					// Exit the loop if no child matched - the for loop checked all children of top
					if (p < 0) {
						break;
					}
				}
				// Save the touch tree and its relative coordinates
				if (top != theForm) {
					touchProcessingTreeHash = new int[top.getDepthLevel() + 1];
					touchProcessingRelDifX = new int[touchProcessingTreeHash.length];
					touchProcessingRelDifY = new int[touchProcessingTreeHash.length];
					int k = 0;
					// Store entries from the deepest control up to the root. Each RelDif entry is
					// the screen offset of that control's coordinate space, so the example above
					// stores 120, 100 and 0. If the press hit no child, the arrays keep their
					// previous contents.
					for (crt = top ; crt != null ; crt = crt.parent) {
						touchProcessingTreeHash[k] = crt.hashCode();
						touchProcessingRelDifX[k] = e.args.pointerX - pX;
						touchProcessingRelDifY[k++] = e.args.pointerY - pY;
						pX += crt.bounds.left;
						pY += crt.bounds.top;
					}
				}
			}
		}
		nbPointerLogged = 0;	
	}
	
	public static void registerToUserInputEvents(IEventProcessor processor) {
		registerToKeyEvents(processor);
		registerToPointerEvents(processor);
	}

	public static void unregisterFromUserInputEvents(IEventProcessor processor) {
		unregisterFromKeyEvents(processor);
		unregisterFromPointerEvents(processor);
	}

	
	
	/**
	 * Flag "true" if the last paint request is completed.
	 */
	public static boolean paintFinished = true;

	/**
	 * Flag "true" if it's necessary to run paintPleaseWait()
	 */
	public static boolean forcePaintPW = false;

	/**
	 * Last please-wait box, reused when PLEASE_WAIT_BOUNDS is absent.
	 */
	private static int pwLeft, pwTop, pwWidth, pwHeight;
	
	/** Time in milliseconds after which a trackball direction key is released. */
	public static final int RIM_KEY_CHECK_TIME = 1000;
	
	/**
	 * Invalidates the global form so that it gets repainted.
	 **/
	public static void refreshCanvas() {
		if(theForm!=null){
			theForm.invalidate();
		}
	}
	
	/**
	 * If is possible - flush on screen everything that has been painted using "g.".
	 * Reset the dirty rectangle
	 **/
	public static void flushCanvas() {
		//Can't flush if there is nothing to flush - the dirty rect is empty
		if (dirtyRect == null || dirtyRect.width == 0 || dirtyRect.height == 0) {
			return;
		}
		// Always flush the paint on the canvas graphics
		paintFinished = false;
		// Call paint manually
		getInstance().gamePaint(null);
		getInstance().flushGraphics();
		while (!paintFinished) { Thread.yield(); }
		// Reset the dirty rectangle 
		dirtyRect.resize(0, 0);
	}

	protected void gamePaint(Graphics g) 
	{
		if (g == null) {
			g = getGraphics();
		}
		if (paintFinished) {
			return;
		}
		
		PaintHandler.g = g;
		// If a "please wait" request was made, display the sign and exit
		if (forcePaintPW) {
			paintPleaseWait(g);
			forcePaintPW = false;
		}
		else { // Perform the usual paining: paint the current screen along with debugging overlays
			// Paint only the dirty rect that requested a flush
			dirtyRect.setClipRect(g);
			if(theForm!= null) {
				theForm.paintChilds();
			}
			
			Debug.paintDebug();
		}
		// Set ahead the flag: paint finished
		paintFinished = true;
	}
	
	
	public static void paintPleaseWait(Graphics g) {
		// Without PLEASE_WAIT_BOUNDS the previous box is reused. Before any bounds are seen, all
		// four values are 0.
		if(Utils.PLEASE_WAIT_BOUNDS != null){
			pwLeft = Utils.PLEASE_WAIT_BOUNDS.left;
			pwTop = Utils.PLEASE_WAIT_BOUNDS.top;
			pwWidth = Utils.PLEASE_WAIT_BOUNDS.width;
			pwHeight = Utils.PLEASE_WAIT_BOUNDS.height;
		}
		
		g.setClip(pwLeft, pwTop, pwWidth, pwHeight);
		// Draw the background
		g.setColor(Utils.PLEASE_WAIT_BG_COLOR);
		g.fillRect(pwLeft, pwTop, pwWidth, pwHeight);
		// Draw "Please Wait"
		if(Utils.PLEASE_WAIT_FONT == null){
			g.setColor(0);
			// The default-font text is centred both ways, while the custom-font text is only
			// centred horizontally at the box top. Example: box width 200 and text width 80 give x
			// = left + 60.
			g.drawString(Utils.PLEASE_WAIT_TEXT.getNativeString(), pwLeft + pwWidth / 2, pwTop + (pwHeight - Font.getDefaultFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
		else {
			if(Utils.PLEASE_WAIT_TEXT != null){
				PaintHandler.printString(Utils.PLEASE_WAIT_TEXT, Utils.PLEASE_WAIT_FONT, pwLeft + (pwWidth - Utils.PLEASE_WAIT_FONT.getStringWidth(Utils.PLEASE_WAIT_TEXT)) / 2, pwTop, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	


	// Trackball events handling
	
    /** Initialization times (change between [0 - RIM_KEY_CHECK_TIME)) (-1 for no initialization). */
	private static int rimLeftTime = -1;
	private static int rimUpTime = -1;
	private static int rimRightTime = -1;
	private static int rimDownTime = -1;
	/** Time of the last call to setTrackballEvents. */
	private static long rimLastLoopTime = -1;
	
    protected boolean navigationClick(int status, int time) {
		// A trackball click acts as KEY_SELECT and is still subject to Utils.KEYS_ACTIVE.
		keyPressed(WindowManager.KEY_SELECT);
    	return true;
    }

    protected boolean navigationUnclick(int status, int time) {
		keyReleased(WindowManager.KEY_SELECT);
    	return true;
    }
	
	/**
	 * A trackball move synthesizes a single press per direction. Further moves in that direction
	 * are ignored until setTrackballEvents releases it. Left/right and up/down are each exclusive
	 * within one call.
	 */
	protected boolean navigationMovement(int dx, int dy, int status, int time)
	{
		// Start to account the movement represented by dx, dy
		if (dx < 0 && rimLeftTime == -1) {
			keyPressed(WindowManager.KEY_LEFT);
			rimLeftTime = 0;
		}
		else if (dx > 0 && rimRightTime == -1) {
			keyPressed(WindowManager.KEY_RIGHT);
			rimRightTime = 0;
		}
		if (dy < 0 && rimUpTime == -1) {
			keyPressed(WindowManager.KEY_UP);
			rimUpTime = 0;
		}
		else if (dy > 0 && rimDownTime == -1) {
			keyPressed(WindowManager.KEY_DOWN);
			rimDownTime = 0;
		}
    	return true;
	}
	
	/**
	 * Releases each synthesized direction once RIM_KEY_CHECK_TIME ms of loop time have
	 * accumulated. Example: with 400 ms loops, the release comes on the third call (1200 >= 1000).
	 */
	public static void setTrackballEvents(long newTimeMillis) {
		int loopTime = 0;
		// Check if a previous loop time is known
		if (rimLastLoopTime >= 0) {
			loopTime = (int)(newTimeMillis - rimLastLoopTime);
		}
		rimLastLoopTime = newTimeMillis;
		// The first call only records the time. A zero or backward step adds nothing.
		if (loopTime <= 0) {
			return;		
		}
		// If current times are initialized, account for them
		if (rimLeftTime >= 0) {
			if ((rimLeftTime += loopTime) >= RIM_KEY_CHECK_TIME) {
				rimLeftTime = -1;
				getInstance().keyReleased(WindowManager.KEY_LEFT);
			}
		}
		// If current times are initialized, account for them
		if (rimUpTime >= 0) {
			if ((rimUpTime += loopTime) >= RIM_KEY_CHECK_TIME) {
				rimUpTime = -1;
				getInstance().keyReleased(WindowManager.KEY_UP);
			}
		}
		// If current times are initialized, account for them
		if (rimRightTime >= 0) {
			if ((rimRightTime += loopTime) >= RIM_KEY_CHECK_TIME) {
				rimRightTime = -1;
				getInstance().keyReleased(WindowManager.KEY_RIGHT);
			}
		}
		// If current times are initialized, account for them
		if (rimDownTime >= 0) {
			if ((rimDownTime += loopTime) >= RIM_KEY_CHECK_TIME) {
				rimDownTime = -1;
				getInstance().keyReleased(WindowManager.KEY_DOWN);
			}
		}
	}
	
	//////////////////////////////////////////
    //Listener method implementations
    /**
     * {@inheritDoc}
     *
     * @see net.rim.device.api.system.KeyListener#keyChar(char,int,int)
     */
	public boolean keyChar( char character, int status, int time ) { return true; }

    /**
     * {@inheritDoc}
     *
     * @see net.rim.device.api.system.KeyListener#keyDown(int,int)
     */
	public boolean keyDown( int keyCode, int time ) 
	{
		// Check for canvas
		if (getInstance() == null)
			return true;
		// Keys are forwarded only once a Controller instance exists.
		if(Controller.getInstance() != null){
			// The language-change key is consumed and never forwarded. Returning false for the
			// close key leaves it to the system.
			if ( keyCode == KeyCodes.KEY_LANG_CHANGE ) {
				return true;
			} else if ( keyCode == KeyCodes.KEY_CLOSE ) {
				return false;
			}
			
			getInstance().keyPressed(keyCode);
		}	
		
		return true;
	}

    /**
     * {@inheritDoc}
     *
     * @see net.rim.device.api.system.KeyListener#keyRepeat(int,int)
     */
	public boolean keyRepeat( int keyCode, int time ) { return true; }

    /**
     * {@inheritDoc}
     *
     * @see net.rim.device.api.system.KeyListener#keyStatus(int,int)
     */
    public boolean keyStatus( int keyCode, int time ) {
 	   // Forces a synchronous repaint on every key status change.
 	   repaint();
 	   serviceRepaints();
 	   return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see net.rim.device.api.system.KeyListener#keyUp(int,int)
     */
    public boolean keyUp( int keyCode, int time ) {
    	// Check for canvas
		if (getInstance() == null)
			return true;
		if(Controller.getInstance() != null){
			if ( keyCode == KeyCodes.KEY_LANG_CHANGE ) {
				return true;
			} else if ( keyCode == KeyCodes.KEY_CLOSE ) {
				return false;
			}
			
			getInstance().keyReleased(keyCode);
		}		
   	    return true;
       }
}
