/*
 * Displays completion times at the current General.level for one mini-game, or only a title for a
 * round. showTimeResults stores the result type and next handler in static fields and then
 * transitions. entryState builds a background, creates labels from the matching time array in
 * General, and adds a language-specific difficulty title. It then stacks the labels so they are
 * vertically centred in the parent. The select key or the left soft key moves to GameMap, and
 * disposeState drops the key subscription.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IGroup;

import usercode.General;

public class TimeResults extends State {
	public static int stateHandler = StateMachine.registerState(TimeResults.getStateCreator());
	
	/**
	 * These codes are matched by the switch in entryState. Round-based games give three labels,
	 * labyrinth and links give one, and TYPE_ROUND gives none.
	 */
	public static final int TYPE_PARKING_MG 	= 0;
	public static final int TYPE_LABYRINTH_MG 	= 1;
	public static final int TYPE_LINKS_MG 		= 2;
	public static final int TYPE_ROADBLOCKS_MG 	= 3;
	public static final int TYPE_SEQUENCE_MG 	= 4;
	public static final int TYPE_SKYMATH_MG 	= 5;
	public static final int TYPE_ROUND			= 6;
	/**
	 * Static, written by showTimeResults before the transition and read when entryState runs.
	 */
	public static int type;
	public static int nextStateHandler;
	
	/**
	 * Filled in entryState, with one label per time line for the current type.
	 */
	public Label[] labels;
	
	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {

			public State getState() {
				return new TimeResults();
			}
		};
	}
	
	protected void setResourceHandler() {
		resourceHandler = IGroup.TIME_SCREEN;
	}
	
	@Override
	public void entryState() {
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
	
		SpriteControl back = new SpriteControl(Utils.screenBounds, ResourceManager.getSprite(568));
		parentControl.addChildControl(back);
		back.alignToParent(60, true);
		
		Font font = (Font)ResourceManager.getResourceItem(1073);
		// Every label is created with top 0, and its real vertical position is assigned later in
		// the stacking loop.
		int top = 0;
		AString str;
		switch(type) {
			// Per-round time arrays are indexed [level][round], and the loop reads rounds 0 to 2.
			// Round index 1 prints as "Round 2 time: ...". Each label's rectangle is sized to the
			// string's width and the font's height.
			case TYPE_PARKING_MG:
				labels = new Label[3];
				for(int i=0; i<labels.length; i++) {
					str = new AString("Round " + (i+1) + " time: " + General.peTime[General.level][i] + " sec");
					labels[i] = new Label(new Rectangle(0, top, font.getStringWidth(str), font.getHeight()),
							str, font, 18);
				}
				break;
			case TYPE_LABYRINTH_MG:
				labels = new Label[1];
				// The single-time arrays are indexed by level only.
				str = new AString("Time: " + General.lbTime[General.level] + " sec");
				labels[0] = new Label(new Rectangle(0, top, font.getStringWidth(str), font.getHeight()),
						str, font, 18);
				break;
			case TYPE_LINKS_MG:
				labels = new Label[1];
				str = new AString("Time: " + General.lnTime[General.level] + " sec");
				labels[0] = new Label(new Rectangle(0, top, font.getStringWidth(str), font.getHeight()),
						str, font, 18);
				break;
			case TYPE_ROADBLOCKS_MG:
				labels = new Label[3];
				for(int i=0; i<labels.length; i++) {
					str = new AString("Round " + (i+1) + " time: " + General.rbTime[General.level][i] + " sec");
					labels[i] = new Label(new Rectangle(0, top, font.getStringWidth(str), font.getHeight()),
							str, font, 18);
				}
				break;
			case TYPE_SEQUENCE_MG:
				labels = new Label[3];
				for(int i=0; i<labels.length; i++) {
					str = new AString("Round " + (i+1) + " time: " + General.seTime[General.level][i] + " sec");
					labels[i] = new Label(new Rectangle(0, top, font.getStringWidth(str), font.getHeight()),
							str, font, 18);
				}
				break;
			case TYPE_SKYMATH_MG:
				labels = new Label[3];
				for(int i=0; i<labels.length; i++) {
					str = new AString("Round " + (i+1) + " time: " + General.smTime[General.level][i] + " sec");
					labels[i] = new Label(new Rectangle(0, top, font.getStringWidth(str), font.getHeight()),
							str, font, 18);
				}
				break;
			case TYPE_ROUND:
				labels = new Label[0];
				break;
				
		}
		
		// difficulty level title
		switch(General.level) {
			case General.LEVEL_EASY:
				str = ResourceManager.getString(1184 + GameMap.selLanguage);
				break;
			case General.LEVEL_MEDIUM:
				str = ResourceManager.getString(1186 + GameMap.selLanguage);
				break;
			case General.LEVEL_HARD:
				str = ResourceManager.getString(1188 + GameMap.selLanguage);
				break;
			case General.LEVEL_VERY_HARD:
				str = ResourceManager.getString(1190 + GameMap.selLanguage);
				break;
			default:
				str = new AString("");
		}
		
		Label title = new Label(new Rectangle(0, 0, font.getStringWidth(str), font.getHeight()),
								str, font, 18);
		parentControl.addChildControl(title);
		title.alignToParent(17, true);
		
		// The total height of all labels is used to centre the stack as one block.
		int height = 0;
		for(int i=0; i<labels.length; i++)
			height += labels[i].bounds.height;
		
		// stack the labels vertically centered
		top = (parentControl.bounds.height - height) >> 1;
		for(int i=0; i<labels.length; i++) {
			// top is set before the label is added and aligned, and it advances by each label's
			// height so the labels never overlap.
			labels[i].bounds.top = top;
			parentControl.addChildControl(labels[i]);
			labels[i].alignToParent(1, true);
			top += labels[i].bounds.height; 
		}
		
		setSoftButtons(1102 + GameMap.selLanguage, -1);
		
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
	}
	
	public void processEvent(EventArgs args) {
		if(args.event == WindowManager.KEY_PRESSED_EVENT) {
			switch(args.keyCode) {
				case WindowManager.KEY_SELECT:
				case WindowManager.KEY_SOFT_LEFT:
					// The select key and the left soft key both lead to GameMap.
					StateMachine.transitTo(GameMap.stateHandler, true);
					break;
			}
		} 
	}
	
	public void disposeState() {
		// Only the key processor added in entryState is removed, because this state never
		// registers for pointer events.
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
	}
	
	public static void showTimeResults(int nextState, int resultType) {
		// Both statics must be written before transitTo, since the new state's entryState reads
		// type.
		type = resultType;
		nextStateHandler = nextState;
		StateMachine.transitTo(stateHandler, true);
	}
}
