package com.garsazo.sapi;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.utils.AString;

/**
 * Single-line text box with multi-tap entry. Repeated presses of the same number key within the
 * keyAdvanceTimer period cycle the character just typed through that key's KBSTR entry; any other
 * key, edit or cursor move ends the cycle.
 */
public class EditBox extends Control
{
	public static final int INPUT_MODE_LETTERS = 1;
	public static final int INPUT_MODE_NUMBERS = 2;
	public static final int INPUT_MODE_SPACE = 4;
	public static final int INPUT_MODE_SYMBOLS = 8;
	public static final int INPUT_MODE_NO_CAPS_KEY = 16;
	public static final int TEXT_ALIGN_LEFT = 4;
	public static final int TEXT_ALIGN_CENTER = 1;
	public static final int TEXT_ALIGN_RIGHT = 8;
	
	/**
	 * Period of keyAdvanceTimer. Once it fires, the next press of the same key inserts a new
	 * character instead of changing the last one.
	 */
	public static final int KEY_PUSHES_INTERVAL = 1000;
	
	// The cursor visibility constants
	public static final int CURSOR_VISIBILITY_ON = 0; // always active, but if invisible, turned off
	public static final int CURSOR_VISIBILITY_BLINK = 1; // every blinkinterval, do "blink" operation
	public static final int CURSOR_VISIBILITY_OFF = 2; // the cursor doesnt appear

	public static final int CURSOR_BLINK_DEFAULT_INTERVAL = 500;
	public static final int CURSOR_DEFAULT_WIDTH = 2;
	public static final int CURSOR_DEFAULT_COLOR = 0x00;

	public static final int COLOR_TRANSPARENT = -1;
	
	
	// characters offered by each numeric key, indexed by the key digit
	protected static final String[] KBSTR ={
		"0",
		".,-?!:;/\\()'\"@1",
		"abc2",
		"def3",
		"ghi4",
		"jkl5",
		"mno6",
		"pqrs7",
		"tuv8",
		"wxyz9"
	};
	
	
	/**
	 * This is the text that has been given by the user, only that
	 * it contains the whole buffer, even though the text that we consider
	 * input has a length of textInputLength.
	 */
	protected AString text;
	
	/**
	 * Specifies how many characters of the buffer variable "text" (but from
	 * starting position) we consider "input".
	 * Calculate the width of the string assuming the first textInputLength 
	 * chars are the text.
	 */
	public int textInputLength;
	
	/**
	 * The flags to set the position of the text alignment.
	 * Valid options are: TEXT_ALIGN_LEFT, TEXT_ALIGN_CENTER, and
	 * TEXT_ALIGN_RIGHT, or any combination of them (| operation).
	 */
	protected int textAlign;
	
	/**
	 * The text font.
	 */
	protected com.garsazo.lcdui.Font font;
	
	/**
	 * The flags to enable input caracters. Valid options are: INPUT_MODE_LETTERS,
	 * INPUT_MODE_NUMBERS, INPUT_MODE_SYMBOLS and INPUT_MODE_SPACE,
	 * or any combination of them (| opperation).
	 */
	protected int inputModeFlags;
	
	/**
	 * This flag stores the current caps lock state (on/off).
	 */
	protected boolean isCapsOn;
	
	/**
	 * The key pushes counter that indicates which character will be taken
	 * from a given key (to advance in the KBSTR array string of characters).	
	 */
	private int keyPushes;
	
	/**
	 * Time to automatically stop a "key advance state".
	 */
	private Timer keyAdvanceTimer;
	
	/**
	 * The last key pushed, so we can check if while on the "key prestate",
	 * more taps occurred on the same key, or was other key pressed.
	 */
	private int lastKeyPressed;
	
	/**
	 * Keep track of the cursor position inside the box.
	 */
	protected int cursorPosition = 0;
	
	/**
	 * Defines the way the cursor behaves when the textbox is visible.
	 * Values can be CURSOR_VISIBILITY_ON (always show cursor), 
	 * CURSOR_VISIBILITY_OFF (never show cursor) and 
	 * CURSOR_VISIBILITY_BLINK (blink cursor every once in a while).
	 * If you're unshure, disable this with CURSOR_VISIBILITY_OFF.
	 */
	protected int cursorVisibility = CURSOR_VISIBILITY_OFF;
	
	/**
	 * Finally, if the cursor is on the screen (true) or turned
	 * off (false)?
	 */
	protected boolean cursorOnScreen = false;
	
	/**
	 * The timer that toggles the visibility of the cursor
	 * on and off until stoped.
	 */
	protected Timer cursorBlinkTimer;
	
	/**
	 * The time to wait before showing o turnning off the cursor
	 * when visibility is set to CURSOR_VISIBILITY_BLINK.
	 */
	protected int cursorBlinkInterval = CURSOR_BLINK_DEFAULT_INTERVAL;
	
	/**
	 * The cursor rectangle; makes calculations of positions easy
	 */
	public Rectangle cursorRectangle;
	
	/**
	 * The color used to paint the cursor
	 */
	public int cursorColor = CURSOR_DEFAULT_COLOR;
	
	/**
	 * shows if the cursor Navigation of the text box is enabled or not
	 */
	public boolean cursorNavigationEnabled = true;
	
	/**
	 * The background color; if (-1) transparent. It can be any way 0..0xFFFFFF
	 * and opacity will be ignored.
	 */
	protected int backColor = COLOR_TRANSPARENT;
	
	/**
	 * Constructor. Creates an empty EditBox, given its dimensions, font used,
	 * and number of chars that will be allowed in it. Input modes are auto
	 * set to all available (LETTERS, DIGITS, SYMBOLS and SPACE), and Caps to
	 * off.
	 * @param bnd
	 * @param font
	 * @param maxChars
	 */
	public EditBox(Rectangle bnd, Font font, int maxChars)
	{
		// 15 is LETTERS | NUMBERS | SPACE | SYMBOLS (1+2+4+8), without INPUT_MODE_NO_CAPS_KEY.
		this(bnd,font,maxChars,15);
	}
	
	/**
	 * Constructor. Creates an empty EditBox, given its dimensions, font used,
	 * number of chars that will be allowed in it, and the input mode flags to
	 * configure input, like letters digits or symbols. The caps are set to off
	 * @param bnd
	 * @param font
	 * @param maxChars
	 * @param inputModeFlags input modes (INPUT_MODE_LETTERS | INPUT_MODE_NUMBERS)
	 */
	public EditBox(Rectangle bnd, Font font, int maxChars, int inputModeFlags)
	{
		super(bnd);
		
		if (font == null) throw new RuntimeException("Font cannot be null");
		this.font = font;
		
		// Capacity is fixed at maxChars; only textInputLength changes afterwards.
		text = new AString(maxChars);
		this.inputModeFlags = inputModeFlags;
		
		textInputLength = 0;
		textAlign = TEXT_ALIGN_LEFT;
		isCapsOn = false;
		keyPushes = 0;
		lastKeyPressed = -1;
		keyAdvanceTimer = new Timer(KEY_PUSHES_INTERVAL,false);
		keyAdvanceTimer.tickEvent.addProcessor(this);
		
		cursorPosition = 0;
		cursorOnScreen = false;
		cursorBlinkTimer = new Timer();
		cursorBlinkTimer.tickEvent.addProcessor(this);
		// The cursor is as tall as the font; its left edge is kept equal to the width of the text
		// before cursorPosition.
		cursorRectangle = new Rectangle(0,0,CURSOR_DEFAULT_WIDTH,font.getHeight());
		
		registerToInputEvents();
		setCursorVisibility(CURSOR_VISIBILITY_BLINK);
	}
	
	// Paint the textbox field; Text Align is supposed to be ALIGN_LEFT
	public void paint()
	{
		paintBeforeText();
		paintText();
		paintAfterText();
	}
	
	// The x and y flags have already been applied to the translation
	protected void paintBeforeText()
	{
		// paint background
		if (this.backColor >= 0)
		{
			PaintHandler.setColor(this.backColor);
			PaintHandler.fillRect(0,0,bounds.width,bounds.height);
			
		}
	}
	
	protected void paintText()
	{
		// paint text
		PaintHandler.printString(text,font,0,textInputLength,0x00,0,0);
	}
	
	protected void paintAfterText()
	{
		paintCursor();
	}
	
	protected void paintCursor()
	{
		// dont paint if the cursor is turned off or hidden by the blinking
		if (cursorOnScreen == false) return;
		
		// now paint
		PaintHandler.setColor(cursorColor);
		PaintHandler.fillRect(cursorRectangle);
	}	
	
	public void setBackgroundColor(int backgroundColor)
	{
		this.backColor = backgroundColor;
	}
	
	public int getBackgroundColor()
	{
		return this.backColor;
	}
	
	public void processEvent(EventArgs args)
	{
		if (args.event == cursorBlinkTimer.tickEvent)
		{
			// Each tick flips the cursor, so one shown-and-hidden cycle takes two intervals.
			cursorOnScreen = !cursorOnScreen;
			invalidateCursorPosition();
		}
		else if (args.event == keyAdvanceTimer.tickEvent)
			stopKeyAdvanceState();
		else if (args.event.type == Event.TYPE_KEY_PRESSED_EVENT)
		{
			switch(args.keyCode) {
			case WindowManager.KEY_SELECT: case WindowManager.KEY_DOWN:
			case WindowManager.KEY_UP: case WindowManager.KEY_SOFT_RIGHT:
			case WindowManager.KEY_SOFT_LEFT:
				break; // ignored keys
			case WindowManager.KEY_RIGHT:
				if (cursorNavigationEnabled)
					setCursorPosition(cursorPosition+1);
				break;
			case WindowManager.KEY_LEFT:
				if (cursorNavigationEnabled)
					setCursorPosition(cursorPosition-1);
				break;
			// Deletes the character before the cursor; at position 0 this asks for -1, which
			// deleteCharacterAtPosition ignores.
			case WindowManager.KEY_CANCEL: // non-repeateable key
				deleteCharacterAtPosition(cursorPosition-1);
				break;
			case WindowManager.EDIT_CAPS_KEY: // non-repeateable key
				if ((inputModeFlags & INPUT_MODE_NO_CAPS_KEY) != 0) break; // is no caps key?
				else setCaps(!this.isCapsOn);
				break;
			default:
				onKeyPressed(args.keyCode);
			}
		}
	}
	
	/**
	 * So, when we press a number, we add/convert the character at cursor position (on a valid key)
	 *  to the key code given. Examples:
	 *	1/ first time to key 7= p; second time, q; third time, r; fourth time, s; fifth time p...
	 *	2/ cursorPosition = last character of textInputLength. Then press 7 3times. we get "s" letter 
	 *		at cursorPosition; now wait some time (without pressing key) and then press again 
	 *		key 7. we'll get a new character at cursorPosition; and cursorRectangle grows...
	 */
	protected void onKeyPressed(int keyCode)
	{
		// if the textbox is full & (the timeleft since key pressed key <0
		// or key dif from current)
		if (textInputLength == text.length() && 	
				(!keyAdvanceTimer.isActive() || keyCode != lastKeyPressed)) 
		{
			// A full box still accepts another press of the same key while the timer runs, because
			// that replaces the last character rather than adding one.
			stopKeyAdvanceState();
		    return;
		}

		// if we're on a key test (the same key pushed in a certain amount of time)
		StringBuffer str;
		byte newChar;
		// While the cycle is active, cursorPosition-1 is the character the previous press
		// inserted. Every cursor move and edit calls stopKeyAdvanceState, so the cursor cannot
		// have moved in between.
		if (keyAdvanceTimer.isActive() && keyCode == lastKeyPressed)
		{
			str = getFilteredKeyString(keyCode); 
			if(str.length() == 0) return; // there is no display number (for ex. key_num1)
			
			// With key 7 and all modes on the string is pqrs7: presses 0 to 4 give p, q, r, s, 7,
			// and press 5 wraps back to p. Caps is applied after the choice.
			newChar = (byte)str.charAt( (keyPushes++) % str.length() );
			
			if (isCapsOn) newChar = AString.toUpperCase(newChar);
				
        	byte oldChar = text.charAt(cursorPosition-1);
        	text.setChar(cursorPosition-1, newChar);
        	
        	// subtract the old width, add the new one to see growing rectangle
        	cursorRectangle.move(font.getCharWidth(newChar) - font.getCharWidth(oldChar), 0);
		}
		else
		{
			keyPushes = 0; // reset push number when the key pressed changes
			str = getFilteredKeyString(keyCode); 
			// Checked before textInputLength changes, so a key with no allowed characters leaves
			// text and state untouched. With only INPUT_MODE_LETTERS, key 1 yields an empty
			// string.
			if(str.length() == 0) return; // there is no display number (for ex. key_num1)
			
			newChar = (byte)str.charAt( (keyPushes++) % str.length() );
			
			if (isCapsOn) newChar = AString.toUpperCase(newChar);
						
	    	// add a new char at cursor position and move all the remaining chars to the right
	    	textInputLength++;
	    	
	    	// Shifts the tail one slot right to open cursorPosition; textInputLength was already
	    	// increased, so the last character has room.
	    	for (int i=textInputLength-1;i>cursorPosition; i--)
	    		text.setChar(i,text.charAt(i-1));
	    	
	    	text.setChar(cursorPosition++,newChar);
	    	cursorRectangle.move(font.getCharWidth(newChar),0);
		}
		
		lastKeyPressed = keyCode;
		
		// Ok. if the current key allows changing chars, prestate is ON, turn it
		if (str.length() > 1)
		{
			// Only keys with several choices start a cycle. With only INPUT_MODE_NUMBERS, key 2
			// yields just "2", so each press inserts a new digit.
			keyAdvanceTimer.start();
			if (cursorVisibility == CURSOR_VISIBILITY_BLINK)
			{
				cursorOnScreen = false; // turn off cursor until we stop this keypress stuff
				cursorBlinkTimer.kill();
			}
		}
		else if (keyAdvanceTimer.isActive())
			stopKeyAdvanceState(); // if repeated the single-caracter key before the (probably) next char can be written shortly
		
		// invalidate the area
		invalidate();
	}
	
	public void insertCharacterAtPosition(int position, byte character)
	{
		// the first character positions is 0
        if (position<0 || position > textInputLength) return;
        
        // skip unsupported characters 
        if(!EditBox.this.isValidChar(character)) return;
        
        // the text buffer is full
        if (textInputLength == text.length())
		{
		    stopKeyAdvanceState(); 
		    return;
		}
        
    	// add a new char at cursor position and move all the remaining chars to the right
    	textInputLength++;
    	
    	for (int i=textInputLength-1;i>position; i--)
    		text.setChar(i,text.charAt(i-1));
    	
    	text.setChar(position,character);
    	
    	// An insert at the cursor itself also moves the cursor, leaving it after the new
    	// character.
    	if (cursorPosition >= position)
    	{
    		cursorPosition++;
    		cursorRectangle.move(font.getCharWidth(character),0);
    	}
        
    	// stop the advancing of keys ticker, reactivate blink (if chosen so)
    	stopKeyAdvanceState();
    	resetCursorBlink();
        
		// invalidate the area
		invalidate();	
	}

	public void deleteCharacterAtPosition(int position)
	{
		// ignore positions outside the input text
		if (position < 0 || position >= textInputLength) return;
    	
    	stopKeyAdvanceState();
    	
    	byte oldChar = text.charAt(position);
    	// copy all to the left, is a shift, then delete last element
    	for(int i=position; i<textInputLength-1; i++)
    		text.setChar(i, text.charAt(i+1));
    	// Zeroes the freed last slot after the shift to the left.
    	text.setChar(--textInputLength, (byte)0);
    	
    	// Only deletions left of the cursor move it. With "abc" and the cursor at 3, deleting
    	// position 2 leaves "ab" with the cursor at 2 and the rectangle moved left by the width of
    	// c.
    	if (position < cursorPosition)
    	{
    		cursorPosition--;
    		cursorRectangle.move(-font.getCharWidth(oldChar),0);
    	}
		
		// invalidate the area
		invalidate();
	}
	
	protected StringBuffer getFilteredKeyString(int keyCode)
	{
		StringBuffer retVal = new StringBuffer();

		// Only used inside the range check below, which assumes KEY_0 to KEY_9 are consecutive
		// codes.
		int digit=keyCode-WindowManager.KEY_0;
		
		if (keyCode >= WindowManager.KEY_0 && keyCode <= WindowManager.KEY_9) // keys from 0..9
		{
			int strLen = KBSTR[digit].length();
			for(int i=0; i<strLen; i++)	// get possibly filtered string
			{
				// Key strings are filtered through isValidChar, so disabled modes shorten the
				// cycle.
				byte c = (byte)KBSTR[digit].charAt(i);
				if(EditBox.this.isValidChar(c))
					// use this key string
					retVal.append((char)c);
			}
		}
		
		// key 0 also offers a space as its first character
		if( keyCode == WindowManager.EDIT_SPACE_KEY && EditBox.this.isValidChar((byte)' ') )
			// prepend to key string the space character
			retVal.insert(0,' ');
		
		return retVal;
	}
    
    protected boolean isValidChar(byte c)
	{
		if((inputModeFlags & INPUT_MODE_NUMBERS) !=  0 &&
				AString.isDigit(c)) return true;
    	
    	if((inputModeFlags & INPUT_MODE_LETTERS) !=  0 &&
				AString.isAlpha(c)) return true;
    	
    	// Anything that is not a letter, digit or space counts as a symbol.
    	if((inputModeFlags & INPUT_MODE_SYMBOLS) !=  0 && 
				!AString.isAlpha(c) && !AString.isDigit(c) && c != ' ') return true;
    	
    	if((inputModeFlags & INPUT_MODE_SPACE) !=  0 && c == ' ') return true;
    	
    	return false;
	}
    
    public void setCaps(boolean isCapsOn)
	{
		this.isCapsOn = isCapsOn;
	}
	
    public boolean isCapsOn()
    {
    	return isCapsOn;
    }
    
	public Font getFont()
	{
		return font;
	}
	
	public void setFont(Font value)
	{
		font = value;
		// Character widths depend on the font, so both the cursor height and its left position are
		// recomputed.
		cursorRectangle.height = font.getHeight();
		resetCursorRectangle();
		invalidate();
	}
	
	public AString getText()
	{
		// Only the first textInputLength characters; later slots may still hold earlier text.
		return text.substring(0,textInputLength);
	}
	
	public void setText(AString text)
	{
		int len;
		// Longer input is cut to capacity: with maxChars 8, a 12-character text keeps its first 8.
		// Buffer slots past len are not cleared.
		if (text.length() <= this.text.length())
			len = text.length();
		else
			len = this.text.length();
		
		for (int i = 0; i < len; i++)
			this.text.setChar(i,text.charAt(i));
		
		textInputLength = len;
		// The cursor goes to the end of the new text.
		this.cursorPosition = len;
		this.resetCursorRectangle();
		stopKeyAdvanceState();
		invalidate();
	}
	
	public int getMaxInputLength()
	{
		return text.length();
	}
	
	public boolean isInputModeFlagSet(int inputModeFlag)
	{
		return (inputModeFlags & inputModeFlag) != 0;
	}
	
	public void setInputModeFlag(int inputModeFlag)
	{
		inputModeFlags |= inputModeFlag;
	}
	
	// helper functions
	
	public void registerToInputEvents()
	{
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.KEY_REPEATED_EVENT.addProcessor(this);
	}
	
	public void unregisterFromInputEvents()
	{
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.KEY_REPEATED_EVENT.removeProcessor(this);
	}
	
	
	// PRIVATE HELPER FUNCTIONS
	
	// Disable prestate. assume cursor currently is FALSE, needs to be turned ON(if true)
	private void stopKeyAdvanceState()
	{
		keyAdvanceTimer.kill(); 
		
		// Restarting the blink also shows the cursor again, which onKeyPressed hid during the
		// cycle.
		resetCursorBlink();
	}
	
	private void resetCursorBlink()
	{
		// if the cursor isn't blinking, dont do any reset of blink timer events
		if (cursorVisibility != CURSOR_VISIBILITY_BLINK) return;
		
		// now show cursor & set interval of change for blink
		cursorOnScreen = true; 
		// Restarting the timer keeps the cursor visible for a full interval after each edit.
		cursorBlinkTimer.start(cursorBlinkInterval,true);
		invalidateCursorPosition(); // invalidate and paint cursor
	}
	
	protected void invalidateCursorPosition()
	{
		invalidate(cursorRectangle);
	}
	
	public int getCursorPosition()
	{
		return cursorPosition;
	}
	
	public void setCursorPosition(int index)
	{
		// Clamped to 0 through textInputLength; -1 becomes 0.
		if(index > textInputLength) index = textInputLength;
		if(index < 0) index = 0;
		
		// like when moving cursor, should stop the last advancing of key events
		stopKeyAdvanceState(); 
		
		// Invalidated both before and after the move, so the old and new cursor areas are both
		// repainted.
		invalidateCursorPosition();
		
		cursorPosition = index;
		resetCursorRectangle();
		
		invalidateCursorPosition();
	}
	
	private void resetCursorRectangle()
	{
	    // Width of the first cursorPosition characters in the current font.
	    cursorRectangle.left = font.getStringWidth(text, 0, cursorPosition);
	}
	
	public int getCursorVisibility()
	{
		return cursorVisibility;
	}
	
	public void setCursorVisibility(int cursorVisibility)
	{
		// Stopped first so a previous blink timer does not keep toggling after a switch to ON or
		// OFF.
		cursorBlinkTimer.kill();
		cursorOnScreen = false;
		
		this.cursorVisibility = cursorVisibility;
				
		if(cursorVisibility == CURSOR_VISIBILITY_ON) cursorOnScreen = true;
		else if(cursorVisibility == CURSOR_VISIBILITY_BLINK)
		{
			cursorOnScreen = true;  // paint at first time the cursor, but then change
			cursorBlinkTimer.start(cursorBlinkInterval,true);	
		}
		// else, its OFF, so nothing to do. Nothing again when OFF
	}
	
	public int getCursorBlinkInterval()
	{
		return cursorBlinkInterval;
	}

	public void setCursorBlinkInterval(int blinkInterval)
	{
		// A non-positive interval while blinking turns the cursor off instead of restarting the
		// timer with it.
		if(blinkInterval <= 0 && cursorVisibility == CURSOR_VISIBILITY_BLINK)
			setCursorVisibility(CURSOR_VISIBILITY_OFF);
		else
		{
			cursorBlinkInterval = blinkInterval;
			// Restarted only if it is running, so a timer stopped during multi-tap stays stopped
			// until stopKeyAdvanceState.
			if( cursorBlinkTimer.isActive() )
				cursorBlinkTimer.start(cursorBlinkInterval,true);	
		}
	}
	
	public void dispose()
	{
		// Detaches from the parent first, then stops both timers and the global key events, so no
		// further ticks or key presses reach this box.
		super.dispose();
		
		cursorBlinkTimer.kill();
		cursorBlinkTimer = null;
		
		keyAdvanceTimer.kill();
		keyAdvanceTimer = null;
		
		unregisterFromInputEvents();
		
		font = null;
		text = null;
	}
}
