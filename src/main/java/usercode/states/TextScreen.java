/*
 * Shows one of two full-screen text pages in the selected language, chosen by the static type that
 * showTextScreen sets before it starts the transition. entryState builds the screen in order: a
 * background sprite, a TextScreenPopup holding the text, and then two cog sprites placed relative
 * to the popup's bounds. It then subscribes to key and pointer events and sets the soft bar label.
 * processEvent sends the right soft key back to one of two main menu types. disposeState removes
 * both subscriptions.
 */
package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IGroup;

import usercode.controls.TextScreenPopup;

public class TextScreen extends State{
	
	//screen types
	public static byte TYPE_ABOUT 	= 0;
	public static byte TYPE_HELP	= 1;
	
	/**
	 * Static, so it is shared by every instance. showTextScreen writes it and entryState reads it,
	 * so it must be set before the state is entered.
	 */
	public static byte type;
	
	private RawAnimation raw;
	
	//animations
	private Animation ani;
	
	private TextScreenPopup textPopup;
	private int lastDragg;
	private boolean isDragged;
	
	/**
	 * The registration runs in the static initializer. The returned handle is what showTextScreen
	 * passes to transitTo and what entryState stores as lastRegisteredStateForFlip.
	 */
	public static int stateHandler = StateMachine.registerState(TextScreen.getStateCreator());

	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {

			public State getState() {
				return new TextScreen();
			}
		};
	}
	
	protected void setResourceHandler() {
		resourceHandler = IGroup.TEXT_SCREEN;
	}
	
	@Override
	public void entryState() {

		StateMachine.lastRegisteredStateForFlip = stateHandler;
		
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
		
		SpriteControl bkg = new SpriteControl(Utils.screenBounds, (Sprite)ResourceManager.getResourceItem(696));
		parentControl.addChildControl(bkg);
		
		// Text ids are a base id plus GameMap.selLanguage, so each text has one consecutive entry
		// per language. The about text is read as raw bytes and wrapped in an AString, while the
		// help text comes straight from the string table.
		if(type == TYPE_ABOUT)
			textPopup = new TextScreenPopup(Utils.activeBounds, new AString(GameMap.getTextBytes(1136 + GameMap.selLanguage)));
		else if(type == TYPE_HELP)
			textPopup = new TextScreenPopup(Utils.activeBounds, ResourceManager.getString(1134 + GameMap.selLanguage));
		
		// The cog rectangles below read textPopup.bounds, so they use the popup's bounds as they
		// stand after it is added and anchored.
		parentControl.addChildControl(textPopup);
		textPopup.setAnchors(3);
		
		Sprite lCog = ResourceManager.getSprite(561);
		// x is the popup's left edge, moved left by the cog's width beyond sprite 539's width,
		// plus 20. For example, left 10, cog width 50 and width 30 give 10 - 20 + 20 = 10. y is
		// the popup's bottom less sprite 539's height and 210 more.
		Rectangle leftCogBounds = new Rectangle(
				textPopup.bounds.left - (lCog.width - ResourceManager.getSprite(539).getWidth()) + 20,
				textPopup.bounds.getBottom() - ResourceManager.getSprite(539).height - 210,
				lCog.getWidth(),
				lCog.getHeight());
		Sprite rCog = ResourceManager.getSprite(563);
		// x is the popup's right edge less sprite 539's width and 20. y is the popup's top, moved
		// up by the cog's height beyond sprite 539's height, plus 100.
		Rectangle rightCogBounds = new Rectangle(
				textPopup.bounds.getRight() - ResourceManager.getSprite(539).getWidth() - 20,
				textPopup.bounds.top - (rCog.height - ResourceManager.getSprite(539).height) + 100,
				rCog.getWidth(),
				rCog.getHeight());
		
		SpriteControl leftCog = new SpriteControl(leftCogBounds, lCog);
		SpriteControl rightCog = new SpriteControl(rightCogBounds, rCog);
		parentControl.addChildControl(leftCog);
		parentControl.addChildControl(rightCog);
		
		// Both registrations are undone in disposeState, so they must be kept paired with it.
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.registerToPointerEvents(this);
		
		softBarControl.setLabels(-1, 1098 + GameMap.selLanguage);
	}
	
	public void processEvent(EventArgs args) {
		if(args.event == WindowManager.KEY_PRESSED_EVENT) {
			switch(args.keyCode) {
			case WindowManager.KEY_SOFT_RIGHT:
				// The right soft key is the only key handled here. AMAMIDlet.hasIGA selects which
				// main menu type to open.
				Menu.goToMenu(AMAMIDlet.hasIGA ? Menu.TYPE_MAIN_MENU_MG : Menu.TYPE_MAIN_MENU);
				break;
			}
		}
	}

	public static void showTextScreen(byte _type) {
		// The type must be stored before transitTo, because the new state's entryState reads it.
		type = _type;
		StateMachine.transitTo(TextScreen.stateHandler, true);
	}
	
	@Override
	public void disposeState() {
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);
	}
}
