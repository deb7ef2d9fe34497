package usercode.states;

import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.Utils;

import resources.IGroup;

/**
 * The entry state: loads the fonts and the texts every later screen uses, then asks for the language.
 */
public class LoadingScreen extends State {
	public static int stateHandler = StateMachine.registerState(getStateCreator());

	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new LoadingScreen();
			}
		};
	}

	protected void setResourceHandler() {
		resourceHandler = IGroup.LOADING; // loading resources handler
	}

	public void entryState() {
		// Registered so that a size change during loading comes back here.
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;

		// The soft bar is hidden, so the content takes the whole screen height.
		parentControl.bounds.height = Utils.SCREEN_HEIGHT;
		softBarControl.setVisible(false);

		SpriteControl back = new SpriteControl(Utils.screenBounds, ResourceManager.getSprite(568));
		parentControl.addChildControl(back);

		// fonts and texts stay loaded for the life of the game, apart from this state's own group
		ResourceManager.LoadResource(IGroup.ALL_FONTS);
		ResourceManager.LoadResource(IGroup.ALL_TXT);

		// Leaves at once; the texts the language screen needs are loaded by now.
		StateMachine.transitTo(LanguageScreen.stateHandler, true);
	}
}
