/*
 * Runs one level of the parking mini-game as a state registered with the state machine. Entry
 * builds the background, plays the parking-zone intro animation, shows a popup and adds a reset
 * button. When the zone animation's end event arrives, it builds the board through init, adds the
 * HUD, starts the one-second countdown and subscribes to keys and pointer. Round progress is kept
 * in static fields of General (level, peRound, peMoves, peTimeElapsed, pePoints), which other
 * states also read and write. updateLevel moves to the next round when the board reports
 * completion or the time runs out, and after the last round it shows the results popup.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.media.SoundManager;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.SpriteControl;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IAni;
import resources.IGroup;
import resources.ISnd;

import usercode.General;
import usercode.Score;
import usercode.controls.HudControl;
import usercode.controls.ParkingControl;

public class ParkingEscape extends State implements IParkingEscape
{

	public ParkingEscape()
	{
		BACK_IDX = 0;
		PARKING_AREA_IDX = 0;
	}

	/**
	 * Registered in the static initializer, so the handle exists before any instance does; popups
	 * use it to return to this state.
	 */
	public static int stateHandler = StateMachine.registerState(getStateCreator());

	public static IStateBuilder getStateCreator()
	{

		return new IStateBuilder() {

			public State getState()
			{
				return new ParkingEscape();
			}
		};
	}

	@Override
	protected void setResourceHandler()
	{
		resourceHandler = IGroup.PARKING_ESCAPE;
	}

	private final byte BACK_IDX;
	private final byte PARKING_AREA_IDX;
	Animation parkingBackAni;
	Animation parkingZoneAni;
	ParkingControl parkingControl;
	Rectangle parkingArea;
	HudControl hudControl;
	Timer oneSecondTimer;
	String movesStr;
	public Sprite reset;
	SpriteControl button;

	@Override
	public void entryState()
	{
		StateMachine.lastRegisteredStateForFlip = stateHandler;

		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
		RawAnimation raw = ((RawAnimation) (ResourceManager.getResourceItem(IAni.PARKING_BACK)));

		Rectangle backRect = raw.getControl(0, 0).getBounds();
		parkingBackAni = new Animation(raw, backRect);
		parentControl.addChildControl(parkingBackAni);
		parkingBackAni.alignToParent(20, true);

		raw = ((RawAnimation) (ResourceManager.getResourceItem(IAni.PARKING_ZONE)));

		// The board is built from the last frame of this animation, so init cannot run until its
		// endEvent fires; processEvent waits for that event.
		parkingZoneAni = new Animation(IAni.PARKING_ZONE, Utils.activeBounds);
		parentControl.addChildControl(parkingZoneAni);
		parkingZoneAni.alignToParent(20, true);
		parkingZoneAni.endEvent.addProcessor(this);
		parkingZoneAni.start(0, 1, 4);

		// The countdown is reloaded from the level's PE_TIME only when FlipScreen has set this
		// flag, and the flag is then cleared; otherwise peTimeElapsed keeps the value left by the
		// previous entry.
		if (FlipScreen.resetTimer)
		{
			General.peTimeElapsed = Score.PE_TIME[General.level] ;
			FlipScreen.resetTimer = false;
		}
		// The timer is created here but started only in the zone animation's end handler, so no
		// time is lost during the intro.
		oneSecondTimer = new Timer(General.ONE_SECOND_TIME, true);
		oneSecondTimer.tickEvent.addProcessor(this);

		// Slot 0 of wasPopupShown marks the parking intro as seen: the first entry shows intro
		// text 1628 plus the language index, and later entries show the round caption 1176 plus
		// peRound as a round popup.
		if (General.wasPopupShown[0] == 0)
		{
			Popup.ShowPopup(stateHandler, 1628 + GameMap.selLanguage, Popup.TYPE_PARKING_MG);
			General.wasPopupShown[0] = 1;
			softBarControl.setLabels(1102 + GameMap.selLanguage, 1098 + GameMap.selLanguage);
		} else {
			Popup.ShowPopup(stateHandler,1176 + General.peRound,Popup.TYPE_PARKING_MG,true); 
			softBarControl.setLabels(1102 + GameMap.selLanguage, 1098 + GameMap.selLanguage);
		}

		reset = (Sprite) ResourceManager.getResourceItem(1067);
		// The button's hit area is the reset sprite plus 10 pixels in each dimension, at a fixed
		// position of (200, 15).
		button = new SpriteControl(new Rectangle(200, 15, reset.getWidth() + 10, reset.getHeight() + 10), reset);
		parentControl.addChildControl(button);
		
		SoundManager.playSound(ISnd.PARKING_ESCAPE, -1);
	}

	@Override
	public void disposeState()
	{
		oneSecondTimer.kill();
		oneSecondTimer = null;

		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);

	}

	/**
	 * Rebuilds the board from scratch, disposing any previous ParkingControl first, so it serves
	 * both the first build and every retry. The generate flag is passed straight to
	 * ParkingControl.
	 */
	private void init(boolean generate)
	{

		//check if another control exisits and dispose it if so
		if (parkingControl != null)
		{
			parkingControl.dispose();
			parkingControl = null;
		}

		
		//get parking area of the animation's control
		parkingArea = parkingZoneAni.data.getControl(parkingZoneAni.data.getCountFrames() - 1, 0).getBounds();
		parkingArea.moveTo(Utils.activeBounds.left, Utils.activeBounds.height / 2);
		
		//get a reference to the set of data for this level 
		int level = General.level * 3 + General.peRound;
		
		
		// Rows of the level table are laid out three rounds per level: level 2, round 1 selects
		// row 2*3+1 = 7.
		byte[] levelInfo = null;
		// A resumed game uses the saved General.peLevelInfo instead of the table row. fromResume
		// is cleared once the control is built, so later retries and rounds read LEVEL_INFO.
		if (General.fromResume)
		{
			levelInfo = General.peLevelInfo;
		}
		else
		{
			levelInfo = LEVEL_INFO[level];
		}
		
		//get the parking control to setup the level in using the chosen level data index
		parkingControl = new ParkingControl(parkingArea, levelInfo, SELECTION_TYPES, CAR_TYPES, EXIT_TYPES, generate);
		General.fromResume = false;
		parkingControl.endEvent.addProcessor(this);
		parkingControl.movingEvent.addProcessor(this);
		// The board is inserted at child position 2, after the two animations added in entryState,
		// rather than appended after the button and HUD.
		parentControl.insertChildControl(parkingControl, 2);
		parkingControl.alignToParent(3, true);
	}

	/**
	 * Events are told apart by comparing the event object with each known source, so every
	 * subscription made in this class ends up here.
	 */
	public void processEvent(EventArgs args)
	{
		if (args.event == WindowManager.KEY_PRESSED_EVENT)
		{
			switch (args.keyCode)
			{
			case WindowManager.KEY_SOFT_RIGHT:
				Menu.goToMenu(Menu.TYPE_FEATURES_MENU);
				break;
			// The star key retries the current round with the same level data and does not reset
			// the timer or the move count.
			case WindowManager.KEY_STAR: //retry
				init(false);
				break;
			default:
				break;
			}
		} else if (args.event == WindowManager.POINTER_PRESSED_EVENT ||
				args.event == WindowManager.POINTER_DRAGGED_EVENT ||
				args.event == WindowManager.POINTER_RELEASED_EVENT
				)
		{
			// Press, drag and release all count as a hit on the reset button, but it is ignored
			// while General.peStartMotion is set.
			if(button.bounds.contains(args.pointerX, args.pointerY) && !General.peStartMotion)
				{
					init(false);
				}
			else if (parkingControl.bounds.contains(args.pointerX, args.pointerY))
			{
				// ParkingControl works in its own local coordinates, so the pointer is shifted
				// into board space for the call and shifted back afterwards for any later
				// processor of the same args.
				args.pointerX -= parkingControl.bounds.left;
				args.pointerY -= parkingControl.bounds.top;
				
				parkingControl.processEvent(args);
				
				args.pointerX += parkingControl.bounds.left;
				args.pointerY += parkingControl.bounds.top;
				//restores the coordinates to this state's space

			}
		} else if (args.event == parkingZoneAni.endEvent)
		{
			//at this point, the animation has finished playing. 
			//Can now reference its internal data
			init(!General.fromResume);

			// This runs after init(!General.fromResume) has built the board: a fresh board is
			// generated unless the game is being resumed. The HUD labels must exist before
			// updateTimeLabel and updateMovesLabel are called.
			hudControl = new HudControl(Utils.screenBounds);
			parentControl.addChildControl(hudControl);
			hudControl.alignToParent(12, true);

			updateTimeLabel();
			updateMovesLabel();

			oneSecondTimer.start();

			WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
			WindowManager.registerToPointerEvents(this);
		} else if (args.event == parkingControl.endEvent)
		{
			// A completed board scores the round before moving on. A timeout goes through
			// updateTimeLabel instead and scores nothing.
			updateLevel(true);
		} else if (args.event == parkingControl.movingEvent)
		{
			// Each movingEvent from the board counts as one move.
			General.peMoves++;
			updateMovesLabel();
		} else if (args.event == oneSecondTimer.tickEvent)
		{
			updateTimeLabel();
		}
	}

	private void updateMovesLabel()
	{
		// The localized prefix is fetched once and cached, so later updates only append the count.
		if (movesStr == null)
		{
			movesStr = ResourceManager.getString((1138 + GameMap.selLanguage)).getNativeString();
		}
		hudControl.updateLeftLabel(new AString(movesStr + General.peMoves));
	}

	/**
	 * Shows the remaining time and then decrements it, so each tick shows the value before it is
	 * decreased. For example, 75 seconds shows "01:15" and leaves 74. When the value reaches 0,
	 * the round ends through updateLevel(false) and the label is not redrawn.
	 */
	private void updateTimeLabel()
	{
		int minutes = General.peTimeElapsed / 60;
		int seconds = General.peTimeElapsed % 60;

		//Time is up, update level
		if (General.peTimeElapsed == 0)
		{
			updateLevel(false);
			return;
		}

		hudControl.updateRigtLabel(new AString(""
				+ (minutes > 9 ? ("" + minutes) : ("0" + minutes))
				+ ":" + (seconds > 9 ? ("" + seconds) : ("0" + seconds))));
		General.peTimeElapsed--;

		// The right label starts to flicker once the remaining seconds drop to FLICKER_TIME or
		// less.
		hudControl.updateFlickers(false, General.peTimeElapsed <= General.FLICKER_TIME);
	}

	/**
	 * Points are recorded before peRound is incremented, so updatePoints writes to the slots of
	 * the round that just finished. With PE_ROUNDS rounds, finishing the last one resets peRound
	 * to 0, marks the mini-game completed and opens the results popup, which returns to SkyMath's
	 * state.
	 */
	private void updateLevel(boolean getPoints)
	{

		if (getPoints)
		{
			updatePoints();
		}

		//Reset all values
		General.peTimeElapsed = Score.PE_TIME[General.level] ;
		General.peRound++;
		General.peMoves = 0;

		//We reached the end of the rounds for this level, show the results
		if (General.peRound >= Score.PE_ROUNDS)
		{
			General.peRound = 0;
			General.setMGCompleted(General.MG_PARKING);
			
			ResultsPopup.ShowResults(SkyMath.stateHandler, Score.getPELevelScore(General.level), Score.getPELevelBonus(General.level), Popup.TYPE_PARKING_MG);
		} //Go to next round
		else
		{
			// The next round always gets a freshly generated board, and its labels are refreshed
			// because the timer and move count were just reset.
			init(true);
			updateTimeLabel();
			updateMovesLabel();

			Popup.ShowPopup(stateHandler, 1176 + General.peRound, Popup.TYPE_PARKING_MG,true);
		}
	}

	/**
	 * Each round uses two slots of pePoints: slot 2*round holds the base points for the level and
	 * slot 2*round+1 holds the bonus. For example, round 1 writes to slots 2 and 3. The time bonus
	 * is given if at least PE_DIFF_TIME seconds remain. The move bonus is given if the move count
	 * does not exceed the minimum for row level*3+round. peTime stores the seconds used, which is
	 * PE_TIME minus the seconds remaining.
	 */
	public void updatePoints()
	{
		int tb = 0;

		if (General.peTimeElapsed >= Score.PE_DIFF_TIME)
			tb = Score.PE_TIME_BONUS;

		int mb = 0;
		if (General.peMoves <= MINIMUM_AMOUNT_OF_MOVES[General.level * 3 + General.peRound])
			mb = Score.PE_MIN_MOVES_BONUS;

		General.pePoints[General.level][General.peRound << 1] = Score.PE_POINTS[General.level] ;
		
		General.pePoints[General.level][(General.peRound << 1) + 1] = (tb + mb);
		
		General.peTime[General.level][General.peRound] =  Score.PE_TIME[General.level] - General.peTimeElapsed;
	}
}
