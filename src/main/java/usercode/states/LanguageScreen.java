/*
 * Shows a language chooser over a centred menu background and then moves on to the sounds screen.
 * The option texts come from the row of TXT selected by the static type, and LanguageControl
 * reports picks through optionSelected. The select key or the left soft key transits to
 * returnStateHandler, while a picked option leads to SoundsScreen only when its string id equals
 * 1084 plus the current language.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.sapi.Animation;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.Utils;

import resources.IAni;
import resources.IGroup;

import usercode.controls.LanguageControl;

public class LanguageScreen extends State {
	
	public LanguageScreen(){
		MENU_BACK_IDX = 3;
		
		// Each row holds the string resource ids passed to LanguageControl; processEvent compares
		// these same ids to decide whether to leave.
		TXT = new int[][]{
				{1084, 1085},
		};
	}
	
	public static int stateHandler = StateMachine.registerState(getStateCreator());
	
	// types of menus
	public static final byte TYPE_MAIN_MENU = 0;
	public static final byte TYPE_MAIN_MENU_MG = 1;
	public static final byte TYPE_FEATURES_MENU = 2;
	public static final byte TYPE_OPTIONS_MENU = 3;
	
	// indexes of background's items
	private final int MENU_BACK_IDX;
	
	// text to show in each menu
	private final int[][] TXT;
	
	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new LanguageScreen();
			}
		};
	}

	protected void setResourceHandler() {
		
		resourceHandler = IGroup.LANGUAGE_SCREEN; // language resources handler
		
	}
	
	// currently active menu
	public static byte type;
	
	LanguageControl lang;
	
	/**
	 * Static and taken from SoundsScreen's handle when this class initialises; the key handler
	 * transits there.
	 */
	private static int returnStateHandler = SoundsScreen.stateHandler;
	
	public void entryState()
	{
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
		
		RawAnimation bkgAniData = (RawAnimation)ResourceManager.getResourceItem(IAni.MENU_BACK);
		Rectangle bkgRect = bkgAniData.getControl(0, 0).getBounds();
		int xOffset = (bkgRect.width - Utils.SCREEN_WIDTH)>>1;
		int yOffset = (bkgRect.height - Utils.SCREEN_HEIGHT)>>1;
		bkgRect.move(-xOffset, -yOffset);
		Animation bkgAni = new Animation(bkgAniData, bkgRect);
		
		parentControl.addChildControl(bkgAni);
		bkgAni.alignToParent(3, true);
		
		/*
		 * LANGUAGE OPTIONS
		 */
		lang = new LanguageControl(bkgAniData.getControl(0, MENU_BACK_IDX).getBounds(), TXT[type]);
		parentControl.addChildControl(lang);
		lang.alignToParent(3, true);
		lang.optionSelected.addProcessor(this);
		
		// Restyles the soft bar with font resource 1075 and an opaque white (ARGB 0xFFFFFFFF)
		// background for this screen.
		softBarControl.setFont(1075);
		softBarControl.setBackgroundColor(0xFFFFFFFF);
		setSoftButtons(1114 + GameMap.selLanguage, -1);
		
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.POINTER_PRESSED_EVENT.addProcessor(this);
	}
	
	public void processEvent(EventArgs args)
	{
	
		if(args.event == WindowManager.KEY_PRESSED_EVENT)
		{
			switch(args.keyCode)
			{
				case WindowManager.KEY_SELECT:
				case WindowManager.KEY_SOFT_LEFT:
				{
					StateMachine.transitTo(returnStateHandler, true);
					break;
				}	
			
				default:
					break;
			}
		}
		else if(args.event == lang.optionSelected)
		{
			int selection = lang.getSelected();
			// Compares the string id of the chosen entry; e.g. selection 0 yields 1084, which
			// matches only while selLanguage is 0.
			if(TXT[type][selection] == 1084 + GameMap.selLanguage) {
				StateMachine.transitTo(SoundsScreen.stateHandler, true);
			}
		}
	}
	
	/**
	 * Unregisters this state from the window manager's key and pointer event sources.
	 */
	public void disposeState()
	{
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.KEY_RELEASED_EVENT.removeProcessor(this);
		WindowManager.POINTER_PRESSED_EVENT.removeProcessor(this);
		WindowManager.POINTER_RELEASED_EVENT.removeProcessor(this);
	}
	
}
