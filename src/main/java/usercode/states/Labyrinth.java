/*
 * Runs the labyrinth mini-game screen: a centred background, a LabyrinthControl built from either
 * a saved resume snapshot or the level table, and a HUD with a countdown. Maze events drive the
 * flow: once the maze reports it is generated, a joystick is added and a repeating one-second
 * timer starts, and each tick counts General.lbTimeElapsed down and refreshes the label. The maze
 * finishing, or the count reaching zero, leads to goToNextState, which may show the results popup.
 * Moves are counted in General.lbMoves and become bonus points at the finish, and quiz answers
 * come back through LabyrinthQuiz.feedback when this state resumes.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.media.SoundManager;
import com.garsazo.sapi.Animation;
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
import usercode.controls.JoystickControl;
import usercode.controls.LabyrinthControl;

public class Labyrinth extends State implements ILabyrinth {

	public Labyrinth(){
		
	}

	/**
	 * Registered once when the class loads; LabyrinthQuiz uses this handle to transit back here.
	 */
	public static int stateHandler = StateMachine
			.registerState(getStateCreator());

	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new Labyrinth();
			}
		};
	}

	protected void setResourceHandler() {

		resourceHandler = IGroup.LABYRINTH; // labirinth resources handler

	}

	Timer oneSecondTimer;

	HudControl hudControl;

	LabyrinthControl labyrinthControl;

	JoystickControl joystick;

	int lastJoystickType;

	public void entryState() {
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;

		LabyrinthQuiz.resetQuiz();

		RawAnimation bkgAniData = (RawAnimation) ResourceManager
				.getResourceItem(IAni.ROADBLOCKS_BKG);
		Rectangle bkgRect = bkgAniData.getControl(0, 0).getBounds();
		// Each offset is half of the size surplus, so moving by the negated offsets centres an
		// oversized background; e.g. a 400-wide image on a 240-wide screen gets xOffset 80 and
		// starts at x = -80.
		int xOffset = (bkgRect.width - Utils.SCREEN_WIDTH) >> 1;
		int yOffset = (bkgRect.height - Utils.SCREEN_HEIGHT) >> 1;
		bkgRect.move(-xOffset, -yOffset);
		Animation bkgAni = new Animation(bkgAniData, bkgRect);
		bkgAni.setAnchors(3);

		parentControl.addChildControl(bkgAni);

		int[] levelInfo;
		int ballX;
		int ballY;

		// On resume, the layout and ball position saved in General are restored and the flag is
		// cleared so that the next entry starts fresh; otherwise the level's static layout is used
		// and -1 is passed for both ball coordinates.
		if (General.fromResume) {
			levelInfo = General.lbLevelInfo;
			ballX = General.lbBallX;
			ballY = General.lbBallY;
			General.fromResume = false;
		} else {
			levelInfo = LABYRINTH_INFO[General.level];
			ballX = -1;
			ballY = -1;
		}

		labyrinthControl = new LabyrinthControl(Utils.activeBounds, levelInfo,
				COLUMNS_NB, ROWS_NB, ballX, ballY);
		parentControl.addChildControl(labyrinthControl);
		labyrinthControl.alignToParent(3, true);

		// These three listeners drive the whole state; generated must fire before the countdown
		// timer is ever started.
		labyrinthControl.generated.addProcessor(this);
		labyrinthControl.finished.addProcessor(this);
		labyrinthControl.movingEvent.addProcessor(this);

		// Despite its name, lbTimeElapsed holds the seconds remaining: it starts at the level's
		// allowance and updateTimeLabel decrements it.
		General.lbTimeElapsed = Score.LB_TIME[General.level];

		hudControl = new HudControl(Utils.screenBounds);
		hudControl.hudLeft.setVisible(false);

		parentControl.addChildControl(hudControl);
		hudControl.alignToParent(12, true);

		oneSecondTimer = new Timer(General.ONE_SECOND_TIME, true);
		oneSecondTimer.tickEvent.addProcessor(this);
		// Called once before the timer starts so the HUD shows the full time at once; this call
		// also takes the first second off the counter.
		updateTimeLabel();

		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);

		// Slot 1 of wasPopupShown is this mini-game's flag, so the help popup appears only on the
		// first entry; later entries set the pause soft button directly.
		if (General.wasPopupShown[1] == 0) {
			// Shows help popup text
			Popup.ShowPopup(
					stateHandler,
					new int[] { 503, 509, 515, 516, 505 },
					new AString[] {
							ResourceManager.getString(1610
									+ GameMap.selLanguage),
							ResourceManager.getString(1612
									+ GameMap.selLanguage),
							ResourceManager.getString(1614
									+ GameMap.selLanguage),
							ResourceManager.getString(1616
									+ GameMap.selLanguage),
							ResourceManager.getString(1618
									+ GameMap.selLanguage) }, Popup.TYPE_LABYRINTH_MG);
			// Save to not show again
			General.wasPopupShown[1] = 1;
		} else {
			setSoftButtons(-1, 1098 + GameMap.selLanguage); // special "pause
															// menu" back key
		}

		SoundManager.playSound(ISnd.LABYRINTH, -1);
	}

	/**
	 * Returning from the quiz lands here; any feedback other than -1 is handed to the maze, and
	 * the joystick is reset only if it already exists.
	 */
	public void resumeState() {
		super.resumeState();

		// process feedback from quiz
		if (LabyrinthQuiz.feedback != -1) {
			labyrinthControl.processFeedback();
		}

		if (joystick != null)
			joystick.reset();

		setSoftButtons(-1, 1098 + GameMap.selLanguage); // special "pause menu"
														// back key
	}

	public void screenSizeChanged(Rectangle oldRect, Rectangle newRect) {
		super.screenSizeChanged(oldRect, newRect);

		if (joystick != null)
			alignJoystick();
	}

	/**
	 * Picks the joystick anchor by orientation; it runs when the joystick is created and again on
	 * each screen resize.
	 */
	private void alignJoystick() {
		if (Utils.SCREEN_HEIGHT > Utils.SCREEN_WIDTH)
			joystick.alignToParent(33, true);
		else
			joystick.alignToParent(6, true);
	}

	public void disposeState() {
		oneSecondTimer.kill();
		oneSecondTimer = null;

		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
	}

	/**
	 * Dispatches by comparing the event object with each known source; the right soft key leaves
	 * for the features menu from any point in the game.
	 */
	public void processEvent(EventArgs args) {
		if (args.event == WindowManager.KEY_PRESSED_EVENT) {

			switch (args.keyCode) {
			
			case WindowManager.KEY_SOFT_RIGHT:
				Menu.goToMenu(Menu.TYPE_FEATURES_MENU);
				break;

			default:
				break;
			}

		} else if (args.event == oneSecondTimer.tickEvent) {
			updateTimeLabel();
			
		} else if (args.event == labyrinthControl.generated) {
			addJoyStickControl();
			// Start counting
			oneSecondTimer.start();
			
		} else if (args.event == labyrinthControl.finished) {
			// Points are computed before lbMoves is cleared, because updatePoints reads the move
			// count.
			updatePoints();
			General.lbMoves = 0;
			goToNextState();
			
		} else if (args.event == labyrinthControl.movingEvent) {
			General.lbMoves++;
			
		} else if (args.event == joystick.actionEvent) {
			labyrinthControl.onJoystickAction(args.event.type);
			
		}
	}

	private void goToNextState() {
		// Results are shown only for levels up to LEVEL_VERY_HARD, passing RoadBlocks' state
		// handle together with the level's score and bonus.
		if (General.level <= General.LEVEL_VERY_HARD) {
			General.setMGCompleted(General.MG_LABYRINTH);
			ResultsPopup.ShowResults(RoadBlocks.stateHandler,
			Score.getLBLevelScore(General.level),
			Score.getLBLevelBonus(General.level), Popup.TYPE_LABYRINTH_MG);
		}
	}

	/**
	 * Only created after the maze reports generated, so joystick stays null until then, which the
	 * null checks in resumeState and screenSizeChanged rely on.
	 */
	private void addJoyStickControl() {
		joystick = new JoystickControl();
		joystick.actionEvent.addProcessor(this);

		parentControl.addChildControl(joystick);
		alignJoystick();
		joystick.invalidate();
	}

	/**
	 * Updates time label
	 */
	private void updateTimeLabel() {
		// Splits the remaining seconds into a zero-padded mm:ss string; e.g. 125 gives 2 and 5,
		// shown as "02:05". At 0 the label reads "00:00" and the level ends; otherwise the shown
		// value is decremented afterwards, and the HUD flickers once it is at or below
		// FLICKER_TIME.
		int minutes = General.lbTimeElapsed / 60;
		int seconds = General.lbTimeElapsed % 60;
		if (General.lbTimeElapsed == 0) {
			hudControl
					.updateRigtLabel(new AString(""
							+ (minutes > 9 ? "" + minutes : "0" + minutes) + ":"
							+ (seconds > 9 ? "" + seconds : "0" + seconds)));

			goToNextState();
		} else {
			hudControl
					.updateRigtLabel(new AString(""
							+ (minutes > 9 ? "" + minutes : "0" + minutes) + ":"
							+ (seconds > 9 ? "" + seconds : "0" + seconds)));

			General.lbTimeElapsed--;
			hudControl.updateFlickers(false, General.lbTimeElapsed <= General.FLICKER_TIME);
		}
	}

	/**
	 * Update points awarded according to:
	 * 15 bonus points for finishing with at least 5 seconds left
	 * 9 bonus points for moving no more than the minimum amount of moves
	 */
	public void updatePoints() {	
		// The time bonus needs at least LB_DIFF_TIME seconds left, and the shortest-way bonus
		// needs a move count no greater than the level's minimum.
		int tb = 0;	
		if(General.lbTimeElapsed >= Score.LB_DIFF_TIME) tb = Score.LB_TIME_BONUS;	
		int swb = 0;	
		if(General.lbMoves <= MINIMUM_AMOUNT_OF_MOVES[General.level]) swb = Score.LB_SHORTEST_WAY_BONUS;
		
		// Slot 0 holds base points and slot 1 the summed bonuses; lbTime records seconds used,
		// e.g. 60 allowed with 18 left stores 42.
		General.lbPoints[General.level][0] = Score.LB_POINTS[General.level];
		General.lbPoints[General.level][1] = tb + swb;
		General.lbTime[General.level] = Score.LB_TIME[General.level] - General.lbTimeElapsed;
		
		System.out.println("LEVEL POINTS: " + General.lbPoints[General.level][0]);
		System.out.println("BONUS POINTS: " + General.lbPoints[General.level][1]);
	}
}
