/*
 * Shows a vertical list of language names, scrolled through a window of as many rows as fit the
 * control's height, with a cog sprite drawn beside the highlighted row. Two indexes are kept in
 * step: selection is the position in the full options array, mirrored into the shared
 * GameMap.selLanguage, and visibleSelection is the highlighted child row; when the highlight
 * cannot move further, the rows are relabelled instead. Keys, taps and drags all lead into
 * scrollUp, scrollDown or focusSelection, and a repeating timer slides rows that lost focus back
 * to the left. dispose must be called to stop the timer and drop the event registrations.
 */
package usercode.controls;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Control;

import usercode.states.GameMap;

public class LanguageControl extends Control {
//================================================================
	/** selected language */
//================================================================	
	private int selection;

//================================================================
	// private members
//================================================================
	private final byte DIRECTION_NONE = -1;

	private final byte DIRECTION_UP = 0;

	private final byte DIRECTION_DOWN = 1;

	/**
	 * String resource ids, one per language, looked up with ResourceManager.getString; there may
	 * be more of them than rows that fit.
	 */
	private int[] options;

	/**
	 * Row index of the highlighted child, in 0..visibleOptionsNb-1, while selection indexes
	 * options; their difference is the index of the option shown in row 0.
	 */
	private int visibleSelection;

	/**
	 * Number of rows that fit in the control's height, set by init, and the count of children
	 * every loop walks.
	 */
	private int visibleOptionsNb;

	/**
	 * Direction locked by the first drag event that starts outside every row, so a drag scrolls
	 * only one way until a press, or a drag over a row, resets it.
	 */
	private byte scrollDirection = DIRECTION_NONE;

//================================================================
	/** The update time of the timer */
//================================================================	
	private static final int UPDATE_TIME = 40;

//================================================================
	/** Reference to the resource Cog */
//================================================================	
	private Sprite cogSprite;

//================================================================
	/** Accessed when any of the options is selected */
//================================================================	
	public Event optionSelected;

//================================================================
	/** The update timer for the positions */
//================================================================	
	Timer updatePosTimer;

//================================================================
	/** The font resource */
//================================================================	
	Font font;

//================================================================
	/** The x offset of the Cog */
//================================================================	
	int xOffset;

//================================================================
	/** The y offset of the Cog */
//================================================================	
	int yOffset;

//================================================================
	/**
	 * Constructor
	 */
//================================================================	
	public LanguageControl(Rectangle bounds, int[] options) {
		super(bounds);

		font = (Font) ResourceManager.getResourceItem(1073);
		this.options = options;
		optionSelected = new Event();
		// Reset to match selection, which starts at 0, so the shared value and the highlighted
		// option agree before any input.
		GameMap.selLanguage = 0;

		cogSprite = (Sprite) ResourceManager
				.getResourceItem(560);
		// The cog width is both where the highlighted row starts and the amount rows are shifted
		// right.
		xOffset = cogSprite.getWidth();

		init();

		// Repeating timer; each tick reaches processEvent and runs updatePos.
		updatePosTimer = new Timer(UPDATE_TIME, true);
		updatePosTimer.tickEvent.addProcessor(this);
		updatePosTimer.start();
		
		// Key repeats are handled like presses, so holding a direction keeps scrolling; dispose
		// removes these registrations.
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.KEY_REPEATED_EVENT.addProcessor(this);
		WindowManager.registerToPointerEvents(this);
	}

//================================================================
	/**
	 * Initializes the control
	 */
//================================================================	
	public void init() {
		// init options

		OptionLang o;
		int optionsHeight = 0;
		visibleOptionsNb = 0;

		// Adds rows until the next one would overflow the control's height; that row is dropped
		// and the loop stops, so later options are reached only by relabelling.
		for (int i = 0; i < options.length; i++) {
			o = new OptionLang(bounds, ResourceManager
					.getString(options[i]));

			optionsHeight += o.bounds.height;
			if (optionsHeight > bounds.height) {
				optionsHeight -= o.bounds.height;
				break;
			}

			addChildControl(o);
			// Only the row at index selection starts focused, which is row 0 since selection is
			// still 0 here.
			o.setFocus(selection == i);

			visibleOptionsNb++;
		}

		// Centres the cog vertically on a row, using the first row's height for all; at least one
		// row must fit, since children[0] is read here and visibleOptionsNb divides below.
		yOffset = (children[0].bounds.height - cogSprite.getHeight()) >> 1;

		// Spreads the spare height: offset is the gap per row, and the remainder lost to integer
		// division is halved before the first row. Example: height 100 with three 20-pixel rows
		// gives diff 40, offset 13, remainder 1, top 6, so rows land at 6, 39 and 72.
		int diff = bounds.height - optionsHeight;
		int offset = diff / visibleOptionsNb;
		int realDiff = offset * visibleOptionsNb;

		int top = (offset >> 1) + ((diff - realDiff) >> 1);
		
		// Widens the control so a row pushed right by the cog width still fits.
		bounds.width = xOffset + children[0].bounds.width;
		for (int i = 0; i < visibleOptionsNb; i++) {
			// With exactly two rows they are pushed down by a further half gap and separated by
			// only offset/30. Example: height 100 with two 20-pixel rows gives offset 30 and top
			// 15, so the rows sit at 30 and 51.
			if(visibleOptionsNb == 2){
				children[i].bounds.moveTo(i == selection ? xOffset : 0, top + (offset >> 1) + ((diff - realDiff) >> 1));
				top += children[i].bounds.height + (offset/30);
			}else{			
				children[i].bounds.moveTo(i == selection ? xOffset : 0, top);
				top += children[i].bounds.height + offset;
			}
		}
	}

//================================================================
	/**
	 * @see Control.paint()
	 */
//================================================================	
	public void paint() {
		// The cog is drawn at the control's left edge, level with the highlighted row.
		PaintHandler.drawSprite(cogSprite, 0, children[visibleSelection].bounds.top
				+ yOffset);
	}

	public void scrollUp(int step, boolean cricular) {
		// Moves the highlight up when the target row is visible; otherwise keeps the highlight row
		// and relabels, which scrolls the window by step. At the top, circular mode wraps to the
		// last option in the last row, showing the final visibleOptionsNb options; non-circular
		// mode does nothing.
		if (selection >= step) {
			selection -= step;
			GameMap.selLanguage = selection;

			if (visibleSelection >= step) {
				updateSelection(visibleSelection - step);
			} else {
				updateOptions();
			}
		} else {
			if (cricular) {
				selection = options.length - 1;
				GameMap.selLanguage = selection;
				updateSelection(visibleOptionsNb - 1);
				updateOptions();			
			}
		}
	}

	public void scrollDown(int step, boolean circular) {
		// Mirror of scrollUp: the highlight moves down while the row stays visible, else the
		// labels shift; past the end, circular mode returns to the first option in row 0.
		if (selection < options.length - step) {
			selection += step;
			GameMap.selLanguage = selection;

			if (visibleSelection < visibleOptionsNb - step) {
				updateSelection(visibleSelection + step);
			} else {
				updateOptions();
			}
		} else {
			if (circular) {
				selection = 0;
				GameMap.selLanguage = 0;
				updateSelection(0);
				updateOptions();
			}
		}
	}

//================================================================
	/**
	 * Updates the current selection
	 * @param selection new selection value
	 */
//================================================================	
	private void updateSelection(int selection) {
		((OptionLang) children[visibleSelection]).setFocus(false);

		visibleSelection = selection;

		// The newly focused row jumps right at once; only rows losing focus slide back, gradually,
		// in updatePos.
		children[visibleSelection].bounds.left = xOffset;
		((OptionLang) children[visibleSelection]).setFocus(true);

		invalidate();
	}

//================================================================
	/**
	 * Updates the positions of the children according to selection
	 */
//================================================================	
	private void updatePos() {
		for (int i = 0; i < visibleOptionsNb; i++) {
			if (children[i].bounds.left > 0 && visibleSelection != i) {
				// Each tick moves an unfocused, shifted row left by half the cog width, clamped at
				// 0. Example: with a cog 21 wide a row goes 21, 11, 1, then 0, taking three 40 ms
				// ticks.
				children[i].bounds.left -= xOffset >> 1;

				if (children[i].bounds.left < 0)
					children[i].bounds.left = 0;
			}
		}

		// update the whole control

		invalidate();
	}

//================================================================
	/**
	 * Updates selection so that it focuses on the given visible option
	 * @param selection The index of the option which will get the focus
	 */
//================================================================	
	public void focusSelection(int selection) {
		// Target rows are visible, so the scroll call only moves the highlight by that many rows
		// and never relabels; a difference of 0 goes to scrollUp and refocuses the same row.
		int steps = selection - visibleSelection;

		if (steps > 0)
			scrollDown(steps, true);
		else
			scrollUp(-steps, true);
	}

//================================================================
	/**
	 * Processes each event.
	 * @param args information used in the process.
	 */
//================================================================	
	public void processEvent(EventArgs args) {
		if ((args.event == WindowManager.KEY_PRESSED_EVENT)
				|| (args.event == WindowManager.KEY_REPEATED_EVENT)) {

			switch (args.keyCode) {
			case WindowManager.KEY_DOWN:
				scrollDown(1, true);
				break;
			case WindowManager.KEY_UP:
				scrollUp(1, true);
				break;
			case WindowManager.KEY_SELECT:
			case WindowManager.KEY_SOFT_LEFT:
				optionSelected.raise();
				break;
			}
		}else if (args.event == WindowManager.POINTER_PRESSED_EVENT) {
			// A tap on the highlighted row confirms it; a tap on another visible row only moves
			// the highlight there.
			for (int i = 0; i < visibleOptionsNb; i++) {
				if (children[i].bounds.contains(
						args.pointerX, args.pointerY)) {
					if (i == visibleSelection)
						optionSelected.raise();
					else
						focusSelection(i);
					break;
				}
			}
			// A press ends any drag direction lock.
			scrollDirection = DIRECTION_NONE;
		} else if (args.event == WindowManager.POINTER_DRAGGED_EVENT) {

			// focus the option under the pointer, if any
			for (int i = 0; i < visibleOptionsNb; i++) {
				if (children[i].bounds.contains(args.pointerX,
						args.pointerY)) {
					if (i != visibleSelection)
						focusSelection(i);

					scrollDirection = DIRECTION_NONE;
					return;
				}
			}

			// Dragging outside all rows: the sign of the first drag difference fixes the
			// direction, a difference of 0 choosing up; later drags scroll one non-circular step
			// per event, only in that direction.
			if (scrollDirection == DIRECTION_NONE)
				scrollDirection = (args.pointerDragDifY > 0) ? DIRECTION_DOWN
						: DIRECTION_UP;

			if (args.pointerDragDifY > 0 && scrollDirection == DIRECTION_DOWN) {
				// scroll down
				scrollDown(1, false);
			} else if (args.pointerDragDifY < 0 && scrollDirection == DIRECTION_UP) {
				// scroll up
				scrollUp(1, false);
			}
		}else if (updatePosTimer != null && args.event == updatePosTimer.tickEvent) {
			// update positions
			updatePos();
		}

	}

//================================================================
	/**
	 * @return index of selected option
	 */
//================================================================	
	public int getSelected() {
		// Index into the options array, not the visible row.
		return selection;
	}

//================================================================
	/**
	 * Updates the options label displaying the new selection's options
	 */
//================================================================	
	private void updateOptions() {
		// Option shown in row 0; e.g. selection 5 highlighted in row 2 of 3 rows shows options 3,
		// 4 and 5.
		int optionIdx = selection - visibleSelection;

		for (int i = 0; i < visibleOptionsNb; i++) {
			((OptionLang) children[i]).setLabel(ResourceManager
					.getString(options[optionIdx++]));
		}
	}

//================================================================
	/**
	 * disposes the control
	 */
//================================================================	
	public void dispose() {
		super.dispose();

		// After this, ticks are ignored by processEvent's null check on the timer.
		updatePosTimer.kill();
		updatePosTimer = null;
		
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.KEY_REPEATED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);
	}
}
