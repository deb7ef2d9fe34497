/*
 * Runs the links mini-game, where the player links four names to four objects before a countdown
 * runs out. entryState builds the centred background, the LinksControl, the HUD and the joystick,
 * then starts a one-second timer whose ticks count General.lnTimeElapsed down. A confirming key or
 * the countdown reaching zero calls checkLinks, which scores the table once and starts a feedback
 * timer. When that timer fires, the results popup is shown with the Labyrinth state as the one
 * that follows.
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
import usercode.controls.LinksControl;

public class Links extends State {

	public static int stateHandler = StateMachine
			.registerState(getStateCreator());

	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new Links();
			}
		};
	}

	protected void setResourceHandler() {

		resourceHandler = IGroup.LINKS; // links resources handler

	}

	// the texts of each difficulty: 4 names then 4 objects, each in both languages
	private final int LEVEL_TEXTS = 1192;
	private final int LEVEL_TEXTS_COUNT = 16;

	// the object (its index) that links to each name, per difficulty
	private final byte[][] RIGHT_ANSWERS = { { 2, 0, 3, 1 },
			{ 1, 3, 0, 2 },
			{ 3, 2, 1, 0 },
			{ 2, 3, 1, 0 } };

	// how long the right and wrong links are shown before the results
	private final int FEEDBACK_TIME = 1000;

	/**
	 * Ticks once a second while the table is open; checkLinks stops it so the clock freezes during
	 * the feedback.
	 */
	Timer oneSecondTimer;

	/**
	 * Stays null until checkLinks runs. Once set, it marks the table as scored, so later checks
	 * and joystick moves are ignored.
	 */
	Timer feedbackTimer;

	HudControl hudControl;

	LinksControl linksControl;

	JoystickControl joystick;

	public void entryState() {
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;

		RawAnimation bkgAniData = (RawAnimation) ResourceManager
				.getResourceItem(IAni.LINKS_BKG);
		// Centres the background by taking half the size difference off its position: a 360-wide
		// background on a 320-wide screen gives xOffset 20 and spans -20 to 340.
		Rectangle bkgRect = bkgAniData.getControl(0, 0).getBounds();
		int xOffset = (bkgRect.width - Utils.SCREEN_WIDTH) >> 1;
		int yOffset = (bkgRect.height - Utils.SCREEN_HEIGHT) >> 1;
		bkgRect.move(-xOffset, -yOffset);
		Animation bkgAni = new Animation(bkgAniData, bkgRect);
		bkgAni.setAnchors(3);

		parentControl.addChildControl(bkgAni);

		// The countdown restarts on a fresh entry, or when FlipScreen rebuilt the game after a
		// size change; a Continue keeps the saved seconds left. The flag is cleared so it acts on
		// one entry only.
		if (!General.fromResume || FlipScreen.resetTimer) {
			General.lnTimeElapsed = Score.LN_TIME[General.level];
			FlipScreen.resetTimer = false;
		}

		int[] names = new int[4];
		int[] objects = new int[4];
		for (int i = 0; i < names.length; i++) {
			// Text ids come in language pairs, so name i sits at 1192 + level*16 + 2i plus the
			// language. For example, level 1, name 2, language 1 gives 1213, and its object, eight
			// ids on, is 1221.
			names[i] = LEVEL_TEXTS + General.level * LEVEL_TEXTS_COUNT + (i << 1) + GameMap.selLanguage;
			objects[i] = names[i] + 8;
		}
		linksControl = new LinksControl(new Rectangle(Utils.activeBounds), LinksControl.TYPE_TXT,
				names, objects, RIGHT_ANSWERS[General.level], General.fromResume);
		// Cleared once LinksControl has used it, so a later entry starts fresh unless Continue
		// sets it again.
		General.fromResume = false;
		// Continue brings back the choices as they stand, even when none was changed yet
		System.arraycopy(linksControl.selectedObject, 0, General.lnSelectedObjects, 0, linksControl.selectedObject.length);
		parentControl.addChildControl(linksControl);
		linksControl.alignToParent(3, true);
		linksControl.updateChildsBounds();
		WindowManager.KEY_PRESSED_EVENT.addProcessor(linksControl);

		hudControl = new HudControl(Utils.screenBounds);
		hudControl.hudLeft.setVisible(false);
		parentControl.addChildControl(hudControl);
		hudControl.alignToParent(12, true);

		joystick = new JoystickControl();
		joystick.actionEvent.addProcessor(this);
		parentControl.addChildControl(joystick);
		alignJoystick();

		oneSecondTimer = new Timer(General.ONE_SECOND_TIME, true);
		oneSecondTimer.tickEvent.addProcessor(this);
		updateTimeLabel();
		oneSecondTimer.start();

		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);

		// Slot 2 records that the links help popup was seen; the soft buttons are set here only
		// when no popup is shown.
		if (General.wasPopupShown[2] == 0) {
			Popup.ShowPopup(stateHandler, 1634 + GameMap.selLanguage, Popup.TYPE_LINKS_MG);
			// Save to not show again
			General.wasPopupShown[2] = 1;
		} else {
			setSoftButtons(1108 + GameMap.selLanguage, 1098 + GameMap.selLanguage);
		}

		SoundManager.playSound(ISnd.LINKS, -1);
	}

	public void resumeState() {
		super.resumeState();

		if (joystick != null)
			joystick.reset();

		// The same soft buttons that entryState sets when it shows no popup.
		setSoftButtons(1108 + GameMap.selLanguage, 1098 + GameMap.selLanguage);
	}

	public void screenSizeChanged(Rectangle oldRect, Rectangle newRect) {
		super.screenSizeChanged(oldRect, newRect);

		linksControl.updateChildsBounds();
		alignJoystick();
	}

	/**
	 * Portrait and landscape screens anchor the joystick differently.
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
		// Only present if checkLinks ran; both key processors added in entryState are removed
		// below.
		if (feedbackTimer != null) {
			feedbackTimer.kill();
			feedbackTimer = null;
		}

		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(linksControl);
	}

	public void processEvent(EventArgs args) {
		if (args.event == WindowManager.KEY_PRESSED_EVENT) {

			switch (args.keyCode) {

			case WindowManager.KEY_SOFT_RIGHT:
				Menu.goToMenu(Menu.TYPE_FEATURES_MENU);
				break;

			case WindowManager.KEY_SELECT:
			case WindowManager.KEY_SOFT_LEFT:
				checkLinks();
				break;

			default:
				break;
			}

		} else if (args.event == oneSecondTimer.tickEvent) {
			updateTimeLabel();

		} else if (feedbackTimer != null && args.event == feedbackTimer.tickEvent) {
			// The feedback pause is over, so the results follow, then the Labyrinth state.
			ResultsPopup.ShowResults(Labyrinth.stateHandler,
					Score.getLNLevelScore(General.level),
					Score.getLNLevelBonus(General.level),
					Popup.TYPE_LINKS_MG);

		} else if (args.event == joystick.actionEvent) {
			// After scoring, joystick moves are dropped so the links stay as they were scored.
			if (feedbackTimer == null) {
				linksControl.onJoystickAction(args.event.type);
			}
		}
	}

	/**
	 * Updates time label
	 */
	private void updateTimeLabel() {
		// lnTimeElapsed holds the seconds left and is shown as mm:ss before this tick's decrement:
		// 75 shows 01:15 and leaves 74.
		int minutes = General.lnTimeElapsed / 60;
		int seconds = General.lnTimeElapsed % 60;

		hudControl.updateRigtLabel(new AString(""
				+ (minutes > 9 ? "" + minutes : "0" + minutes) + ":"
				+ (seconds > 9 ? "" + seconds : "0" + seconds)));

		// Time is up: the links are checked as they are
		if (General.lnTimeElapsed == 0) {
			checkLinks();
			return;
		}

		General.lnTimeElapsed--;
		hudControl.updateFlickers(false, General.lnTimeElapsed <= General.FLICKER_TIME);
	}

	/**
	 * Marks the right and wrong links, awards the points and shows the results after a while.
	 */
	private void checkLinks() {
		// Both keys and the countdown call this; only the first call scores.
		if (feedbackTimer != null) {
			return;
		}
		oneSecondTimer.stop();
		byte right = linksControl.checkObjects();

		// Base points scale with the links that are right: with 3 right and LN_POINTS of 100 the
		// table earns 75, and the integer division truncates any fraction.
		General.lnPoints[General.level][0] = right * Score.LN_POINTS[General.level] / 4;
		// the time bonus goes to a table linked all right
		General.lnPoints[General.level][1] = right == 4 && General.lnTimeElapsed >= Score.LN_DIFF_TIME ? Score.LN_TIME_BONUS : 0;
		// Stored as seconds used: the level's full time less what is left.
		General.lnTime[General.level] = Score.LN_TIME[General.level] - General.lnTimeElapsed;
		General.setMGCompleted(General.MG_LINKS);

		// The left soft button is hidden while the feedback shows.
		setSoftButtons(-1, 1098 + GameMap.selLanguage);
		feedbackTimer = new Timer(FEEDBACK_TIME, false);
		feedbackTimer.tickEvent.addProcessor(this);
		feedbackTimer.start();
	}
}
