/*
 * Runs a timed sequence minigame, one problem at a time, with a background, a HUD showing the
 * correct-answer count and a countdown, and a SequenceControl for the current problem. The current
 * problem is picked from the level tables by General.level, General.seRound and General.seProblem.
 * Progress lives in static General fields, so it outlives this state instance across popups and
 * resumes. Key presses, answer feedback and timer ticks all arrive through processEvent.
 * updateLevel moves to the next problem or round, stores points through updatePoints, and shows
 * either the next round's popup or the results popup that leads to Links.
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
import usercode.controls.LevelControl;
import usercode.controls.SequenceControl;

public class Sequence extends State implements ISequence {
	
	/**
	 * Registered when the class is initialised; the returned handle is what popups and transitions
	 * use to come back to this state.
	 */
	public static int stateHandler = StateMachine.registerState(getStateCreator());
	
	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {			
			public State getState() {
				return new Sequence();
			}
		};
	}
	

	protected void setResourceHandler() {
		// General.level indexes the four groups below, so it must stay within 0 to 3.
		resourceHandler = LOADING_GROUPS[General.level];
	}
	
	/* resource group per level */
	private static final int LOADING_GROUPS[] = {
		IGroup.SEQUENCE_EASY,
		IGroup.SEQUENCE_MEDIUM,
		IGroup.SEQUENCE_HARD,
		IGroup.SEQUENCE_VERY_HARD,
		};
	
	private final int BACK_IDX = 0;
	Animation backAni;
	SequenceControl sequenceControl;
	HudControl hudControl;
	Timer oneSecondTimer;
	LevelControl lvControl;
	
	public void entryState() {
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
		
		RawAnimation raw = (RawAnimation)ResourceManager.getResourceItem(IAni.SEQUENCE_BKG);
		backAni = new Animation(raw, raw.getControl(0, 0).getBounds());
		parentControl.addChildControl(backAni);
		backAni.alignToParent(3, true);
		
		hudControl = new HudControl(Utils.screenBounds);
		parentControl.addChildControl(hudControl);
		hudControl.alignToParent(12, true);
		
		//initialize sequence
		initSequence();
		
		
		
		// The reset flag is consumed once here, so re-entering after a flip keeps the countdown
		// that was already running.
		if(FlipScreen.resetTimer) {
			General.seTimeElapsed = Score.SE_TIME[General.level];
			FlipScreen.resetTimer = false;
		}
		
		// Each tick of this timer calls updateTimeLabel, which shows the remaining time and then
		// decrements it.
		oneSecondTimer = new Timer(General.ONE_SECOND_TIME, true);
		oneSecondTimer.tickEvent.addProcessor(this);
		oneSecondTimer.start();
		
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		
		/* show intro before game start */
		if( General.wasPopupShown[4] == 0 ) {
			Popup.ShowPopup(Sequence.stateHandler,
        		1632 + GameMap.selLanguage,
        		Popup.TYPE_SEQUENCE_MG);
			General.wasPopupShown[4] = 1;
		} else {
			Popup.ShowPopup(Sequence.stateHandler,
					1176 + General.seRound,
					Popup.TYPE_SEQUENCE_MG,
					true);
			setSoftButtons(1108 + GameMap.selLanguage, 1098 + GameMap.selLanguage);
		}

		SoundManager.playSound(ISnd.SEQUENCE, -1);
	}
	
	/**
	 * Rebuilds the problem control on return from a popup; fromResume is cleared only after
	 * initSequence has read it.
	 */
	public void resumeState() {
		super.resumeState();
		initSequence();
		General.fromResume = false;
		setSoftButtons(1108 + GameMap.selLanguage, 1098 + GameMap.selLanguage);
	}
	
	public void disposeState() {
		oneSecondTimer.kill();
		oneSecondTimer = null;
		
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
	}
	
	
	private void initSequence() {
		// The previous control is disposed before a new one is built, so only one problem control
		// is live at a time.
		if(sequenceControl != null) {
			sequenceControl.dispose();
			sequenceControl = null;
		}
		
		// Flattens level, round and problem into one table index with strides of 9 and 3; for
		// example level 1, round 2, problem 0 gives 9 + 6 + 0 = 15.
		int level = General.level*3*3 + General.seRound*3 + General.seProblem;
		
		sequenceControl = new SequenceControl(
				new Rectangle(0, Utils.activeBounds.top, Utils.min(Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT), Utils.activeBounds.height),
				LEVEL_SPRITES_INFO[level], LEVEL_TXT_INFO[level],
				!General.fromResume);
		sequenceControl.feedbackEvent.addProcessor(this);
		// Inserted at child position 1, just after the background, so each rebuilt control takes
		// the same slot.
		parentControl.insertChildControl(sequenceControl, 1);
		sequenceControl.alignToParent(3, true);
		updateStepLabel();
		updateTimeLabel();
		
		parentControl.invalidate();
	}
	public void processEvent(EventArgs args) {
		if(args.event == WindowManager.KEY_PRESSED_EVENT) {
			switch(args.keyCode) {
				case WindowManager.KEY_SOFT_RIGHT:
					Menu.goToMenu(Menu.TYPE_FEATURES_MENU);
					break;
			}
		}
		else if(args.event == sequenceControl.feedbackEvent) {
			// Only a RIGHT answer raises the count; any other answer still moves on to the next
			// problem below.
			if(((AString)args.info).equals(General.RIGHT)) {
				General.seCorrectAnswers++;
				updateStepLabel();
			}
			
			updateLevel(false);
		}
		else if(args.event == oneSecondTimer.tickEvent) {
			updateTimeLabel();
		}
	}
	
	private void updateStepLabel() {
		hudControl.updateLeftLabel(new AString(ResourceManager.getString(1140 + GameMap.selLanguage).getNativeString() +
				+ General.seCorrectAnswers
				));
	}
	
	private void updateTimeLabel() {
		// A zero remaining time ends the round through updateLevel(true). Because the value is
		// shown before it is decremented, 00:00 is never displayed.
		if(General.seTimeElapsed == 0) {
			updateLevel(true);
			return;
		}
		
		// For example, 75 seconds left gives minutes 1 and seconds 15, shown as 01:15.
		int minutes = General.seTimeElapsed / 60;
		int seconds = General.seTimeElapsed % 60;
		hudControl.updateRigtLabel(new AString(
				"" + (minutes > 9 ? "" + minutes : "0" + minutes)
				+ ":"
				+ (seconds > 9 ? "" + seconds : "0" + seconds)
				));
		General.seTimeElapsed--;
		// The time label starts to flicker once the remaining seconds drop to FLICKER_TIME or
		// below.
		hudControl.updateFlickers(false, (General.seTimeElapsed <= General.FLICKER_TIME));
	}
	
	private void updateLevel(boolean timeElapsed) {
		// A timeout ends the round even when problems remain; otherwise the round ends after
		// SE_PROBLEMS problems.
		General.seProblem++;
		if(General.seProblem < Score.SE_PROBLEMS && !timeElapsed) {
			initSequence();
			return;
		}

		//update points
		updatePoints();

		// The round advances only after updatePoints has stored the score and time under the round
		// that just finished.
		General.seRound++;
		General.seCorrectAnswers = 0;
		// The countdown is reset here because the next round's popup leads straight back into
		// play.
		General.seTimeElapsed = Score.SE_TIME[General.level];
		General.seProblem = 0;
		
		//check for next round or go to links
		if(General.seRound < Score.SE_ROUNDS) {
			Popup.ShowPopup(Sequence.stateHandler,
					1176 + General.seRound,
					Popup.TYPE_SEQUENCE_MG,
					true);
		}
		else {
			// Wraps the round back to 0 so a later replay of this minigame starts from the first
			// round.
			General.seRound = 0;
			General.setMGCompleted(General.MG_SEQUENCE);
			ResultsPopup.ShowResults(Links.stateHandler,
					Score.getSELevelScore(General.level),
					Score.getSELevelBonus(General.level),
					Popup.TYPE_SEQUENCE_MG);
		}
	}
	
	/** update points... */
	public void updatePoints() {
		int tb = 0;
		// The time bonus is earned only if at least SE_DIFF_TIME seconds remain.
		if(General.seTimeElapsed >= Score.SE_DIFF_TIME) {
			tb = Score.SE_TIME_BONUS;
		}
		
		int pb = General.seCorrectAnswers * Score.SE_POINTS;
		// Each level row holds two slots per round, points at the even index and bonus at the odd
		// one; round 1 uses slots 2 and 3.
		General.sePoints[General.level][General.seRound << 1] = pb;
		General.sePoints[General.level][(General.seRound << 1) + 1] = tb;
		General.seCorrectAnswers = 0;
		
		// Stores time used, the allotted time minus what remains; for example 90 allotted with 30
		// left stores 60.
		General.seTime[General.level][General.seRound] = Score.SE_TIME[General.level] - General.seTimeElapsed;
		
		System.out.println("LEVEL POINTS: " + General.sePoints[General.level][General.seRound << 1]);
		System.out.println("BONUS POINTS: " + General.sePoints[General.level][(General.seRound << 1) + 1]);
	}

}
