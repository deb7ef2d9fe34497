/*
 * Shows a finished mini-game's score and bonus, then hands on to its time breakdown. ShowResults
 * stores the next state, the percentages and the game type in static fields and then transits; the
 * builder makes a fresh instance, so entryState reads those statics to fill the results animation.
 * Selecting passes the next state and the type on to TimeResults.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IAni;
import resources.IGroup;

import usercode.General;

/**
 * Shows the score and bonus percentages of a finished mini-game, then its time breakdown.
 */
public class ResultsPopup extends State
{

	public ResultsPopup()
	{
		TITLE_IDX = 1;
		SCORE_IDX = 2;
		BONUS_IDX = 3;
		ICON_IDX = 4;
		// Indexed by the type given to ShowResults, so that type must be 0 to 5.
		MINIGAME_ICONS = new int[]{645, 643, 644, 646, 647, 648};
	}

	public static int stateHandler = StateMachine.registerState(getStateCreator());
	private final int TITLE_IDX;
	private final int SCORE_IDX;
	private final int BONUS_IDX;
	private final int ICON_IDX;
	private final int[] MINIGAME_ICONS;

	private static int nextStateHandler;
	private static int levelScore;
	private static int levelBonus;
	private static int type;

	public static IStateBuilder getStateCreator()
	{
		return new IStateBuilder() {

			public State getState()
			{
				return new ResultsPopup();
			}
		};
	}

	protected void setResourceHandler()
	{
		resourceHandler = IGroup.RESULTS_SCREEN;
	}

	public void entryState()
	{
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;

		// the finished game is kept
		General.saveToRMS();

		SpriteControl back = new SpriteControl(Utils.screenBounds, ResourceManager.getSprite(568));
		parentControl.addChildControl(back);
		back.alignToParent(60, true);

		RawAnimation raw = (RawAnimation) ResourceManager.getResourceItem(IAni.RESULTS_BKG);
		Animation ani = new Animation(raw, raw.getControl(0, 0).getBounds());
		parentControl.addChildControl(ani);
		ani.alignToParent(3, true);
		// Puts the finished game's icon into the icon slot of the results animation.
		raw.getControl(0, ICON_IDX).setSprite(ResourceManager.getSprite(MINIGAME_ICONS[type]));

		Font font = (Font) ResourceManager.getResourceItem(1073);
		// The title id is two per level plus the language: level 2 with language 1 gives 1189.
		ani.addChildControl(new Label(raw.getControl(0, TITLE_IDX).getBounds(),
				ResourceManager.getString(1184 + (General.level << 1) + GameMap.selLanguage), font, 18));
		// the texts are Latin-1 bytes: the numbers are added to them as bytes
		AString scoreStr = ResourceManager.getString(1166 + GameMap.selLanguage);
		// getString returns a fresh copy, so appending the percentage leaves the loaded text
		// unchanged; a score of 75 adds "75%".
		scoreStr.concat(new AString(levelScore + "%"));
		ani.addChildControl(new Label(raw.getControl(0, SCORE_IDX).getBounds(), scoreStr, font, 18));
		AString bonusStr = ResourceManager.getString(1168 + GameMap.selLanguage);
		bonusStr.concat(new AString(levelBonus + "%"));
		ani.addChildControl(new Label(raw.getControl(0, BONUS_IDX).getBounds(), bonusStr, font, 18));

		RawAnimation robot = (RawAnimation) ResourceManager.getResourceItem(IAni.RESULTS_ROBOT);
		Rectangle robotRect = robot.getControl(0, 0).getBounds();
		// The robot starts at the origin with its own size, and the alignment below then places
		// it.
		Animation robotAni = new Animation(robot, new Rectangle(0, 0, robotRect.width, robotRect.height));
		parentControl.addChildControl(robotAni);
		robotAni.alignToParent(33, true);
		robotAni.start(0, Animation.FORWARD, Animation.LOOP);

		// Only the left soft button, which leads on to the time results.
		setSoftButtons(1102 + GameMap.selLanguage, -1);
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
	}

	public void processEvent(EventArgs args)
	{
		if (args.event == WindowManager.KEY_PRESSED_EVENT)
		{
			switch (args.keyCode)
			{
				case WindowManager.KEY_SELECT:
				case WindowManager.KEY_SOFT_LEFT:
					TimeResults.showTimeResults(nextStateHandler, type);
					break;
				default:
					break;
			}
		}
	}

	public void disposeState()
	{
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
	}

	/**
	 * The statics keep the last call's values, so this must run before every transition to this
	 * state.
	 */
	public static void ShowResults(int nextState, int score, int bonus, int _type)
	{
		nextStateHandler = nextState;
		levelScore = score;
		levelBonus = bonus;
		type = _type;

		StateMachine.transitTo(stateHandler, true);
	}
}
