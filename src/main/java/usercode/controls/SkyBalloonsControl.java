/*
 * Lays out one floating balloon per level entry, bobs the unselected balloons on a repeating timer
 * and lets the user pick one with left/right keys or a pointer tap. Confirming a pick pops that
 * balloon, raises fillInEvent with its text and a right/wrong marker, and detaches the control
 * from key and pointer input. Label order and sprites are either generated fresh or restored from
 * General.smIdx and General.smSpritesIds, so a reinit shows the same arrangement. dispose stops
 * the timer and unregisters input.
 */
package usercode.controls;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.sapi.Control;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import usercode.General;

public class SkyBalloonsControl extends Control implements IEventProcessor {

	/**
	 * Tick period passed to the bobbing timer.
	 */
	private final int TIME = 100;
	/**
	 * Pixels a balloon moves per tick.
	 */
	private final int SPEED = 1;
	
	Balloon[] balloons; 
	Timer updateBalloonsTimer;
	
	/**
	 * Upper end of each balloon's bobbing range, fixed at its starting top.
	 */
	private int[] balloonsTops;
	private int[] balloonsSpeeds;
	
	int[] idxs = null;
	int[] spritesIds = null;
	
	/**
	 * Index into balloons, not into children.
	 */
	private int selection; //the id of current selection
	/** the zone where the balloons are placed */
	private Rectangle balloonsZone;
	/** the bounds of a balloon */
	private Rectangle balloonBounds;
	
	AString correctAnswer;
	
	public Event fillInEvent;
	
	
	public SkyBalloonsControl(Rectangle bounds, Rectangle balloonsZone, Rectangle balloonBounds, String[] levelInfo, boolean generate) {
		super(bounds);
		
		balloonsZone = new Rectangle(0, 50, Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT * 2/3);
		
		this.balloonsZone = balloonsZone;
		this.balloonBounds = balloonBounds;
		
		fillInEvent = new Event();
		fillInEvent.type = Event.TYPE_USER_EVENT;
		// The last level entry is the expected answer, yet it is still shown as a balloon because
		// count uses the full length.
		correctAnswer = new AString(levelInfo[levelInfo.length - 1]);
		
		// Centres the zone inside the control; >> 1 halves the leftover width and height.
		balloonsZone.moveTo((bounds.width - balloonsZone.width) >> 1, (bounds.height - balloonsZone.height) >> 1);
		
		int count = levelInfo.length;
		balloons = new Balloon[count]; 
		balloonsTops = new int[count];
		balloonsSpeeds = new int[count];
		
		// Spreads the balloons evenly: with a 240-wide zone, 4 balloons 40 wide, freeSpace is 80,
		// offset 20, diff 0, so left is 10 plus the zone left and the balloons sit at 10, 70, 130,
		// 190. diff keeps the remainder of the integer division centred.
		int freeSpace = balloonsZone.width - count * balloonBounds.width;
		int offset = (balloonsZone.width - count * balloonBounds.width) / count;
		int width = count * offset;
		int diff = freeSpace - width;
		int left = (offset >> 1) + (diff >> 1) + balloonsZone.left;
		
		// Must run before the loop, which reads idxs and spritesIds.
		init(levelInfo.length, generate);
		
		for(int i = 0; i < count; i++) {
			// Random top chosen so the whole balloon stays inside the zone vertically.
			int top = Utils.getNextRandomInt(balloonsZone.height - balloonBounds.height) + balloonsZone.top;
			Rectangle finalBounds = new Rectangle(left, top,
			                             balloonBounds.width, balloonBounds.height);
			
			balloonsTops[i] = finalBounds.top;
			// Even balloons start rising and odd ones sinking, so neighbours bob out of phase.
			balloonsSpeeds[i] = i % 2 == 0 ? -SPEED : SPEED;
			
			left += balloonBounds.width + offset;
			//no setBounds cause it's not visible yet
			balloons[i] = new Balloon(finalBounds, new AString(levelInfo[idxs[i]]), (i == selection),
			                          spritesIds[i]);
			addChildControl(balloons[i]);
		}
		
		bringSelectionToFront();
		
		updateBalloonsTimer = new Timer(TIME, true);
		updateBalloonsTimer.tickEvent.addProcessor(this);
		updateBalloonsTimer.start();
		
		//register to UI events
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.registerToPointerEvents(this);
	}
	
	private void init(int balloonsNb, boolean generate) {
		//first level - generate
		if(generate) {
			// Fresh order: the indices and random sprites are also saved into General so a later
			// reinit can rebuild the same layout.
			idxs = Utils.generateUnique(balloonsNb, balloonsNb);
	
			spritesIds = new int[balloonsNb];
			
			int i;
			for(i = 0; i < idxs.length; i ++) {
				spritesIds[i] = Balloon.BALLOONS_SPRITE_IDS[Utils.getNextRandomInt(Balloon.BALLOONS_SPRITE_IDS.length)];
				
				//put those ids into ram for reuse
				General.smIdx[i] = idxs[i];
				General.smSpritesIds[i] = spritesIds[i];
			}
			
			// Clears the remaining slots so stale entries from a longer level are not kept.
			for(; i < General.smIdx.length; i++) {
				General.smIdx[i] = -1;
				General.smSpritesIds[i] = -1;
			}
		}
		//reinit
		else {
			idxs = new int[balloonsNb];
			spritesIds = new int[balloonsNb];
			
			// Reinit copies the saved order; the saved arrays must hold at least balloonsNb
			// entries.
			System.arraycopy(General.smIdx, 0, idxs, 0, balloonsNb);
			System.arraycopy(General.smSpritesIds, 0, spritesIds, 0, balloonsNb);
		}
	}
	
	public void processEvent(EventArgs args) {
		
		if(updateBalloonsTimer != null && args.event == updateBalloonsTimer.tickEvent) {
			updateBalloons();
		}
		else if (args.event == WindowManager.KEY_PRESSED_EVENT) {
			
			// Focus is removed before and restored after handling, so only the final selection
			// keeps it.
			balloons[selection].setFocus(false);
			
			switch (args.keyCode) {
				case WindowManager.KEY_SELECT:
				case WindowManager.KEY_SOFT_LEFT:
					select();
					break;
				case WindowManager.KEY_RIGHT:
				case WindowManager.KEY_LEFT:
					updateSelection(args.keyCode);
					break;
			}
		
			balloons[selection].setFocus(true);
			
		}
		else if (args.event == WindowManager.POINTER_PRESSED_EVENT) {
			
			// The first balloon hit wins when bounds overlap; tapping the selected balloon
			// confirms it, tapping another only moves the selection.
			for(int i = 0; i < balloons.length; i++) {
				//find the pressed balloon
				if (balloons[i].bounds.contains(args.pointerX, args.pointerY)) {
					balloons[selection].setFocus(false);
					
					if (selection == i) {
						select();
					}
					else {
						selection = i;
					}
					
					balloons[selection].setFocus(true);
					
					return;
				}
			}
			
		}
		else if (args.event == WindowManager.POINTER_DRAGGED_EVENT) {
			
		}
		else if (args.event == WindowManager.POINTER_RELEASED_EVENT) {
			
		}
	}
	
	private void select() {
		balloons[selection].startBoom();
		
		// Event info is a two-element array: the chosen text and General.RIGHT or General.WRONG.
		AString theAnswer = balloons[selection].numberLabel.getText();
		fillInEvent.args.info = new AString[] {theAnswer,
		                                       theAnswer.equals(correctAnswer) ? General.RIGHT : General.WRONG};
		fillInEvent.raise();
		
		//disable input while waiting for the answer
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);
	}
	
	/**
	 * Called when the user wants to move selection
	 * 
	 * @param keyCode   move selection to "right" or "left"
	 */
	private void updateSelection(int keyCode) {
		//update ids - move the selection

		switch (keyCode) {
		case WindowManager.KEY_LEFT:
			// Selection wraps: with 4 balloons, left from 0 gives 3 and right from 3 gives 0.
			selection--;
			if (selection < 0) {
				selection = balloons.length - 1;
			}
			break;
		case WindowManager.KEY_RIGHT:
			selection++;
			selection %= balloons.length;
			break;
		}
		
		bringSelectionToFront();
	}
	
	private void bringSelectionToFront() {
		int focusedIdx = 0;
		
		// Finds the selected balloon among the children, then swaps it into slot balloons.length -
		// 1, which relies on the balloons being the control's first children.
		for(; focusedIdx < childrenCount; focusedIdx++) {
			if (children[focusedIdx].equals(balloons[selection])) {
				break;
			}
		}
		
		Control temp = children[balloons.length - 1];
		children[balloons.length - 1] = children[focusedIdx];
		children[focusedIdx] = temp;
		
		invalidate();
	}
	
	/**
	 * Redoes the constructor's horizontal spacing while keeping each balloon's current top; null
	 * balloons still advance left so the others keep their slots.
	 */
	public void updateChildsBounds() {
		int freeSpace = balloonsZone.width - balloons.length * balloonBounds.width;
		int offset = (balloonsZone.width - balloons.length * balloonBounds.width) / balloons.length;
		int width = balloons.length * offset;
		int diff = freeSpace - width;
		int left = (offset >> 1) + (diff >> 1) + balloonsZone.left;
		
		for(int i = 0; i < balloons.length; i++) {
			//when bounds change, 'invalidate' might not be called, therefor the balloons
			//might not be initialized yet
			if(balloons[i] == null) {
				left += balloonBounds.width + offset;
			}
			else {
				Rectangle finalBounds = new Rectangle(left, balloons[i].bounds.top,
                            						  balloonBounds.width, balloonBounds.height);
				
				balloons[i].bounds = finalBounds;
				
				left += balloonBounds.width + offset;
			}
		}
	}
	
	/**
	 * Called during timer
	 */
	private void updateBalloons() {
		for(int i = 0; i < balloons.length; i++) {
			
			// The selected balloon holds still.
			if(i == selection || balloons[i] == null) continue;
			
			balloons[i].bounds.top += balloonsSpeeds[i];
			
			//reverse the direction at the ends of the floating range
			if (balloons[i].bounds.top <= balloonsTops[i] && balloonsSpeeds[i] < 0
				||
				(balloons[i].bounds.top >= (balloonsTops[i] + (balloons[i].balloonHeight >> 2))
				 && balloonsSpeeds[i] > 0)) {
				balloonsSpeeds[i] *= -1;
			}
		}
	}
	
	public void dispose() {
		super.dispose();
		updateBalloonsTimer.kill();
		updateBalloonsTimer = null;
		
		//theoretically should be already unregistered from pointer events -> see select
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);
	}
}
