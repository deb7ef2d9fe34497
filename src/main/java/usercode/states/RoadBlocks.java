/*
 * Runs the road blocks mini-game, a series of Score.RB_ROUNDS rounds for the current level. Each
 * round builds a RoadBlocksControl from one level animation. Its win event scores the round and
 * moves on; its lose event takes a life and restarts the ball until no lives are left. A
 * one-second timer counts General.rbTimeElapsed down, and reaching zero ends the round unscored.
 * updateLevel resets the clock and lives for each round and, after the last round, shows the
 * results with the ParkingEscape state next.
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
import usercode.controls.RoadBlocksControl;

public class RoadBlocks extends State {

	public static int stateHandler = StateMachine
			.registerState(getStateCreator());

	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new RoadBlocks();
			}
		};
	}

	protected void setResourceHandler() {

		resourceHandler = IGroup.ROAD_BLOCKS; // road blocks resources handler

	}

	// the level animations: easy 1-3, medium 1-3, hard 1-3, very hard 1-3
	private final int FIRST_LEVEL_ANI = IAni.EASY_LEVEL_1;

	Timer oneSecondTimer;

	HudControl hudControl;

	RoadBlocksControl roadBlocksControl;

	JoystickControl joystick;

	/**
	 * The lives caption, read once from the texts and reused for every label update.
	 */
	String livesStr;

	public void entryState() {
		// a fresh start: not a Continue, nor the round rebuilt after a size change
		if (!General.fromResume && StateMachine.lastRegisteredStateForFlip != stateHandler) {
			General.rbLives = Score.RB_LIVES;
		}
		// Must come after the check above, which reads the previous value to tell a size-change
		// rebuild from a new game.
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;

		RawAnimation bkgAniData = (RawAnimation) ResourceManager
				.getResourceItem(IAni.ROADBLOCKS_BKG);
		Rectangle bkgRect = bkgAniData.getControl(0, 0).getBounds();
		int xOffset = (bkgRect.width - Utils.SCREEN_WIDTH) >> 1;
		int yOffset = (bkgRect.height - Utils.SCREEN_HEIGHT) >> 1;
		bkgRect.move(-xOffset, -yOffset);
		Animation bkgAni = new Animation(bkgAniData, bkgRect);
		bkgAni.setAnchors(3);

		parentControl.addChildControl(bkgAni);

		// The countdown restarts on a fresh entry or after FlipScreen's rebuild; the flag is
		// cleared so it acts on one entry only.
		if (!General.fromResume || FlipScreen.resetTimer) {
			General.rbTimeElapsed = Score.RB_TIME[General.level];
			FlipScreen.resetTimer = false;
		}
		initLevel(General.fromResume);
		// Cleared after initLevel used it, so the next round is built fresh.
		General.fromResume = false;

		hudControl = new HudControl(Utils.screenBounds);
		parentControl.addChildControl(hudControl);
		hudControl.alignToParent(12, true);
		updateLivesLabel();

		joystick = new JoystickControl();
		joystick.actionEvent.addProcessor(this);
		parentControl.addChildControl(joystick);
		alignJoystick();

		oneSecondTimer = new Timer(General.ONE_SECOND_TIME, true);
		oneSecondTimer.tickEvent.addProcessor(this);
		updateTimeLabel();
		oneSecondTimer.start();

		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);

		if (General.wasPopupShown[3] == 0) {
			// Shows help popup text
			Popup.ShowPopup(
					stateHandler,
					new int[] { 703, 710, 751, 752 },
					new AString[] {
							ResourceManager.getString(1620
									+ GameMap.selLanguage),
							ResourceManager.getString(1622
									+ GameMap.selLanguage),
							ResourceManager.getString(1624
									+ GameMap.selLanguage),
							ResourceManager.getString(1626
									+ GameMap.selLanguage) }, Popup.TYPE_ROADBLOCKS_MG);
			// Save to not show again
			General.wasPopupShown[3] = 1;
		} else {
			// The round's title popup, whose text id is 1176 plus the round.
			Popup.ShowPopup(stateHandler, 1176 + General.rbRound, Popup.TYPE_ROADBLOCKS_MG, true);
		}

		SoundManager.playSound(ISnd.ROAD_BLOCKS, -1);
	}

	/**
	 * Builds the control of the current round's level.
	 */
	private void initLevel(boolean resume) {
		// A previous round's control is disposed before the next one is built.
		if (roadBlocksControl != null) {
			roadBlocksControl.dispose();
		}
		if (!resume) {
			// A new round gets a zeroed resume status of the same length, so nothing from an
			// earlier round is restored.
			General.rbResumeStatus = new int[General.rbResumeStatus.length];
		}

		// Level animations run RB_ROUNDS per difficulty: with 3 rounds, level 2 round 1 uses
		// FIRST_LEVEL_ANI + 7.
		roadBlocksControl = new RoadBlocksControl(new Rectangle(0, 0,
				Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT), FIRST_LEVEL_ANI
				+ General.level * Score.RB_ROUNDS + General.rbRound, resume);
		roadBlocksControl.winEvent.addProcessor(this);
		roadBlocksControl.looseEvent.addProcessor(this);
		if (!resume) {
			// where the ball starts is where a Continue puts it back
			roadBlocksControl.reset();
		}
		// Index 1 puts the round just above the background and below the HUD and joystick. This
		// matters when updateLevel builds a round after those controls were added.
		parentControl.insertChildControl(roadBlocksControl, 1);
	}

	public void resumeState() {
		super.resumeState();

		if (joystick != null)
			joystick.reset();

		setSoftButtons(-1, 1098 + GameMap.selLanguage); // special "pause menu"
														// back key
	}

	public void screenSizeChanged(Rectangle oldRect, Rectangle newRect) {
		super.screenSizeChanged(oldRect, newRect);

		alignJoystick();
	}

	private void alignJoystick() {
		// Portrait and landscape screens anchor the joystick differently.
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

		} else if (args.event == roadBlocksControl.winEvent) {
			// Points come first, because updateLevel resets the clock and lives and advances the
			// round, and updatePoints reads all three.
			updatePoints();
			updateLevel();

		} else if (args.event == roadBlocksControl.looseEvent) {
			General.rbLives--;
			// With lives left, the ball restarts in the same round. Losing the last life ends the
			// round without calling updatePoints.
			if (General.rbLives > 0) {
				roadBlocksControl.reset();
				updateLivesLabel();
			} else {
				updateLevel();
			}

		} else if (args.event == joystick.actionEvent) {
			roadBlocksControl.onJoystickAction(args.event.type);
		}
	}

	private void updateLivesLabel() {
		if (livesStr == null) {
			livesStr = ResourceManager.getString(1170 + GameMap.selLanguage).getNativeString();
		}
		// The caption followed by the count, for example the lives text then 3.
		hudControl.updateLeftLabel(new AString(livesStr + General.rbLives));
	}

	/**
	 * Updates time label
	 */
	private void updateTimeLabel() {
		// Unlike the links clock, zero is checked before drawing, so the label shows the fresh
		// time that updateLevel sets.
		int minutes = General.rbTimeElapsed / 60;
		int seconds = General.rbTimeElapsed % 60;

		// Time is up: the round ends without points
		if (General.rbTimeElapsed == 0) {
			updateLevel();
			return;
		}

		hudControl.updateRigtLabel(new AString(""
				+ (minutes > 9 ? "" + minutes : "0" + minutes) + ":"
				+ (seconds > 9 ? "" + seconds : "0" + seconds)));
		// The label shows the value before this decrement: 90 shows 01:30 and leaves 89.
		General.rbTimeElapsed--;

		hudControl.updateFlickers(false, General.rbTimeElapsed <= General.FLICKER_TIME);
	}

	/**
	 * Ends the round: the next round's level, or the results after the last one.
	 */
	private void updateLevel() {
		General.rbTimeElapsed = Score.RB_TIME[General.level];
		General.rbLives = Score.RB_LIVES;
		General.rbRound++;

		// After the last round, the counter wraps to 0 for the next play, the clock stops and the
		// game is marked done.
		if (General.rbRound >= Score.RB_ROUNDS) {
			General.rbRound = 0;
			oneSecondTimer.stop();
			General.setMGCompleted(General.MG_ROADBLOCKS);

			ResultsPopup.ShowResults(ParkingEscape.stateHandler,
					Score.getRBLevelScore(General.level),
					Score.getRBLevelBonus(General.level),
					Popup.TYPE_ROADBLOCKS_MG);
		} else {
			initLevel(false);
			// Shows the new round's full time, and this first call already counts it down by one.
			updateTimeLabel();
			updateLivesLabel();

			Popup.ShowPopup(stateHandler, 1176 + General.rbRound, Popup.TYPE_ROADBLOCKS_MG, true);
		}
	}

	/**
	 * Update points awarded according to:
	 * 8 bonus points for finishing with at least 5 seconds left
	 * 5 bonus points for each life left
	 */
	public void updatePoints() {
		int tb = 0;
		if (General.rbTimeElapsed >= Score.RB_DIFF_TIME)
			tb = Score.RB_TIME_BONUS;

		// rbPoints holds two slots per round, base points and then bonus, so round 2 writes slots
		// 4 and 5.
		General.rbPoints[General.level][General.rbRound << 1] = Score.RB_POINTS[General.level];
		// For example, finishing with 2 lives and enough time gives RB_TIME_BONUS plus twice
		// RB_LIVES_BONUS.
		General.rbPoints[General.level][(General.rbRound << 1) + 1] = tb + General.rbLives * Score.RB_LIVES_BONUS;
		// The seconds used in this round, kept per round for the time breakdown.
		General.rbTime[General.level][General.rbRound] = Score.RB_TIME[General.level] - General.rbTimeElapsed;
	}
}
