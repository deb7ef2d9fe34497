/*
 * Asks the player to confirm a reset of saved progress. goToResetScreen records which state to
 * return to and opens this state, which shows a localized question with localized soft-button
 * labels. Select or the left soft key calls General.reset(true) and then returns; the right soft
 * key returns without resetting.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IGroup;

import usercode.General;

public class ResetScreen extends State
{

	public static int stateHandler = StateMachine.registerState(getStateCreator());

	public static IStateBuilder getStateCreator()
	{
		return new IStateBuilder() {

			public State getState()
			{
				return new ResetScreen();
			}
		};
	}

	@Override
	protected void setResourceHandler()
	{
		resourceHandler = IGroup.MENU;
	}
	/**
	 * Defaults to the splash state if goToResetScreen has not set a return target.
	 */
	private static int returnStateHandler = Splash.stateHandler;
	Label confirmationLabel;

	Sprite back;

	public void entryState()
	{
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;

		

		//Load background
		SpriteControl back = new SpriteControl(Utils.screenBounds,
				ResourceManager.getSprite(568));
		parentControl.addChildControl(back);
		back.alignToParent(60, true);


		//Create text to the user to confirm the chosen option
		Font font = (Font) ResourceManager.getResourceItem(1073);
		AString confirmationStr = new AString(
				ResourceManager.getString(1092 + GameMap.selLanguage));
		// The label is sized to exactly one line of the localized text in this font.
		confirmationLabel = new Label(new Rectangle(0, 0,
				font.getStringWidth(confirmationStr), font.getHeight()),
				confirmationStr, font, 18);


		parentControl.addChildControl(confirmationLabel);
		confirmationLabel.alignToParent(3, true);

		// The soft bar's font and white background are set before the labels so the buttons use
		// them.
		softBarControl.setFont(1075);
		softBarControl.setBackgroundColor(0xFFFFFFFF);
		setSoftButtons(1114 + GameMap.selLanguage, 1104 + GameMap.selLanguage);

		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
	}

	public void processEvent(EventArgs args)
	{
		if (args.event == WindowManager.KEY_PRESSED_EVENT)
		{

			switch (args.keyCode)
			{
				//Confirm the reset
				case WindowManager.KEY_SELECT:
				case WindowManager.KEY_SOFT_LEFT:
						
					// The reset runs before the transition, so the return state starts from the
					// cleared data.
					General.reset(true);
					StateMachine.transitTo(returnStateHandler, true);
					break;
					
				case WindowManager.KEY_SOFT_RIGHT:
						
					StateMachine.transitTo(returnStateHandler, true);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Stores the return target before switching, so both confirm and cancel go back to the
	 * caller's state.
	 */
	public static void goToResetScreen(int returnState)
	{
		returnStateHandler = returnState;
		StateMachine.transitTo(stateHandler, true);
	}
}
