/*
 * Runs a timed minigame in which balloons fill the blanks of equations, across several rounds.
 * Each LEVEL_INFO row stores equations as pairs, the problem data at the even slot and the balloon
 * data at the odd slot. General.smEquationsOrder holds a random order of equations for the round.
 * General.smAnswers keeps two bytes per equation: a correct count, then a try count. Answers cycle
 * through the equations not yet solved until all are solved or time runs out. updateLevel then
 * scores the round and either re-enters this state for the next round or shows results that lead
 * to Sequence.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.media.SoundManager;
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
import usercode.controls.SkyBackground;
import usercode.controls.SkyBalloonsControl;
import usercode.controls.SkyProblemControl;

public class SkyMath extends State implements ISkyMath {
	public static int stateHandler = StateMachine.registerState(getStateCreator());
	
	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {			
			public State getState() {
				return new SkyMath();
			}
		};
	}
	

	protected void setResourceHandler() {
		resourceHandler = IGroup.SKY_MATH;
	}
	
	private final int BALLOON_BOUNDS_IDX = 0;
	HudControl hudControl;
	SkyBackground skyBack;
	SkyBalloonsControl skyBalloonsControl;
	SkyProblemControl skyProblemControl;
	Timer oneSecondTimer;
	/**
	 * Row of LEVEL_INFO for the current level and round; it is static and public, so it is shared
	 * beyond the instance.
	 */
	public static int level;
	LevelControl lvControl;
	
	public void entryState() {
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;
		
		skyBack = new SkyBackground(Utils.screenBounds);
		parentControl.addChildControl(skyBack);
		skyBack.alignToParent(60, true);
		
		//gen. random eq. order
		level = General.level*3 + General.smRound;
		// On resume, the saved order and answer counts are kept, so progress within the round
		// survives.
		if(!General.fromResume) {
			// The first argument is the number of equation pairs in the row. The length of the
			// result sizes smAnswers at two bytes per entry.
			General.smEquationsOrder = Utils.generateUnique(ISkyMath.LEVEL_INFO[level].length >> 1, Score.SM_EQUATIONS_NB);
			General.smAnswers = new byte[General.smEquationsOrder.length << 1];
		}
		
		initEquation(!General.fromResume);
		General.fromResume = false;
		// Stays hidden while the entry popup is up; resumeState makes it visible again.
		skyProblemControl.setVisible(false);
		
		hudControl = new HudControl(Utils.screenBounds);
		parentControl.addChildControl(hudControl);
		hudControl.alignToParent(12, true);
		updateStepLabel();
		updateTimeLabel();
		
		if(FlipScreen.resetTimer) {
			General.smTimeElapsed = Score.SM_TIME[General.level];
			FlipScreen.resetTimer = false;
		}
		oneSecondTimer = new Timer(General.ONE_SECOND_TIME, true);
		oneSecondTimer.tickEvent.addProcessor(this);
		oneSecondTimer.start();
		
		/* show intro before game start */
		if( General.wasPopupShown[5] == 0 ) {
			Popup.ShowPopup(SkyMath.stateHandler,
        		1630 + GameMap.selLanguage,
        		Popup.TYPE_SKYMATH_MG);
			General.wasPopupShown[5] = 1;
		} else {
			Popup.ShowPopup(SkyMath.stateHandler,
					1176 + General.smRound,
					Popup.TYPE_SKYMATH_MG,
					true);
		}
		
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		
		SoundManager.playSound(ISnd.SKY_MATH, -1);
	}
	
	public void resumeState() {
		skyProblemControl.setVisible(true);
		setSoftButtons(1108 + GameMap.selLanguage, 1098 + GameMap.selLanguage);
	}
	
	public void disposeState() {
		oneSecondTimer.kill();
		oneSecondTimer = null;
		
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
	}
	
	/**
	 * Child controls recompute their own layout after the base class handles the new screen size.
	 */
	public void screenSizeChanged(Rectangle oldRect, Rectangle newRect) {
		super.screenSizeChanged(oldRect, newRect);
		
		skyBalloonsControl.updateChildsBounds();
		skyProblemControl.updateChildsBounds();
		skyBack.updateChildsBounds();
		parentControl.invalidate();
	}
	
	/**
	 * Builds a fresh pair of controls for each equation, disposing the previous ones first.
	 */
	private void initEquation(boolean generate) {
		if(skyBalloonsControl != null) {
			skyBalloonsControl.dispose();
		}
		if(skyBalloonsControl != null) {
			skyProblemControl.dispose();
		}
		
		RawAnimation raw = (RawAnimation)ResourceManager.getResourceItem(IAni.BALLOON_BOUNDS);
		// Balloons take the odd slot of the chosen pair, and the problem below takes the even
		// slot; an order entry of 4 uses slots 9 and 8.
		skyBalloonsControl = new SkyBalloonsControl(Utils.screenBounds, Utils.activeBounds,
				raw.getControl(0, 0).getBounds(), ISkyMath.LEVEL_INFO[level][(General.smEquationsOrder[General.smEquationId] << 1) + 1], generate);
		skyBalloonsControl.fillInEvent.addProcessor(this);
		
		skyProblemControl = new SkyProblemControl(ISkyMath.LEVEL_INFO[level][General.smEquationsOrder[General.smEquationId] << 1]);
		skyProblemControl.feedback.addProcessor(this);
		parentControl.insertChildControl(skyProblemControl, 1);
		skyProblemControl.alignToParent(44, true);
		
		// Inserting the balloons at position 1 after the problem pushes the problem control one
		// slot further along.
		parentControl.insertChildControl(skyBalloonsControl, 1);
		skyBalloonsControl.alignToParent(14, true);
	}
	
	public void processEvent(EventArgs args) {
		if(args.event == WindowManager.KEY_PRESSED_EVENT) {
			switch(args.keyCode) {
				case WindowManager.KEY_SOFT_RIGHT:
					Menu.goToMenu(Menu.TYPE_FEATURES_MENU);
					break;
			}
		}
		else if(args.event == skyBalloonsControl.fillInEvent) {
			// The balloon control passes its strings as an AString array, which is forwarded
			// unchanged to fill the blank.
			skyProblemControl.fillInTheBlank((AString[])args.info);
		}
		else if(args.event == skyProblemControl.feedback) {
			if(((Boolean)args.info).booleanValue()) {
				// A correct answer raises the equation's even byte, and every answer raises its
				// odd try count on the next line.
				General.smAnswers[General.smEquationId << 1]++;
			}
			
			General.smAnswers[(General.smEquationId << 1) + 1]++;
			// Stored as a byte; -1 means every equation has been solved.
			General.smEquationId = (byte)getNextEquationId();
			
			if(General.smEquationId != -1) {
				updateStepLabel();
				initEquation(true);
			}
			else {
				// The timer is stopped before scoring so no further tick can end the round a
				// second time.
				oneSecondTimer.stop();
				updateLevel();
			}
		}
		else if(args.event == oneSecondTimer.tickEvent) {
			updateTimeLabel();
		}
	}
	
	private void updateStepLabel() {
		hudControl.updateLeftLabel(new AString(ResourceManager.getString(1140 + GameMap.selLanguage).getNativeString() +
				+ getCorrectAnswers()
				+ "/"
				+ Score.SM_EQUATIONS_NB
				));
	}
	
	private void updateTimeLabel() {
		if(General.smTimeElapsed == 0) {
			updateLevel();
			return;
		}
		
		int minutes = General.smTimeElapsed / 60;
		int seconds = General.smTimeElapsed % 60;
		hudControl.updateRigtLabel(new AString(
			"" + (minutes > 9 ? "" + minutes : "0" + minutes)
			+ ":"
			+ (seconds > 9 ? "" + seconds : "0" + seconds)
			));
		General.smTimeElapsed--;
		hudControl.updateFlickers(false, (General.smTimeElapsed <= General.FLICKER_TIME));
	}
	
	/**
	 * Scores the finished round, then resets the equation index and timer. The next round is
	 * started by transiting back into this same state, which rebuilds everything in entryState.
	 */
	private void updateLevel() {
		updatePoints();
		General.smRound++;
		General.smEquationId = 0;
		General.smTimeElapsed = Score.SM_TIME[General.level];
		// After the last round, the round counter wraps to 0 and results are shown, leading to the
		// Sequence state.
		if(General.smRound >= Score.SM_ROUNDS) {
			General.smRound = 0;
			General.smEquationId = 0;
			General.setMGCompleted(General.MG_SKYMATH);
			ResultsPopup.ShowResults(Sequence.stateHandler,
					Score.getSMLevelScore(General.level),
					Score.getSMLevelBonus(General.level),
					Popup.TYPE_SKYMATH_MG);
		}
		else {
			StateMachine.transitTo(stateHandler, true);
		}
	}
	
	/* next equation not yet answered correctly, -1 when all are done */
	private int getNextEquationId() {
		// Searches forward from the equation after the current one, wrapping at SM_EQUATIONS_NB
		// and skipping solved equations. For example, with 3 equations, current 1 and equations 2
		// and 0 solved, it checks 2 and 0 and then returns 1 again. -1 is returned once the count
		// of solved equations seen reaches SM_EQUATIONS_NB.
		int id = General.smEquationId;
		id++;
		id %= Score.SM_EQUATIONS_NB;
		int count = 0;
		
		while(General.smAnswers[id << 1] > 0) {
			if(++count == Score.SM_EQUATIONS_NB) {
				return -1;
			}
				
			id++;
			id %= Score.SM_EQUATIONS_NB;
		}
		
		return id;
	}
	
	/**
	 * Counts equations whose correct byte is non-zero; the HUD shows this count over
	 * SM_EQUATIONS_NB.
	 */
	private int getCorrectAnswers() {
		int correctAnswers = 0;
		for(int i=0; i<General.smAnswers.length >> 1; i++) {
			if(General.smAnswers[i << 1] > 0) {
				correctAnswers++;
			}
		}
		
		return correctAnswers;
	}
	
	/**
	 * Each solved equation earns points by its try count: one try, two tries, or more. The time
	 * bonus is kept only if every equation was solved and at least SM_DIFF_TIME seconds remain;
	 * otherwise 0 is stored.
	 */
	public void updatePoints() {
		int tb = 0;
		if(General.smTimeElapsed >= Score.SM_DIFF_TIME) {
			tb = Score.SM_TIME_BONUS;
		}
		
		int points = 0;
		int correctAnswers = 0;
		
		for(int i=0; i<Score.SM_EQUATIONS_NB; i++) {
			if(General.smAnswers[i << 1] > 0) {
				correctAnswers++;
				int tries = General.smAnswers[(i << 1) + 1];
				
				switch(tries) {
					case 1: points += Score.SM_ONE_TRY_POINTS; break;
					case 2: points += Score.SM_TWO_TRIES_POINTS; break;
					default: points += Score.SM_MORE_TRIES_POINTS;
				}
			}
		}
		
		// Uses the same layout as the other per-round point tables: points at the even slot and
		// bonus at the odd slot for each round.
		General.smPoints[General.level][General.smRound << 1] = points;
		
		if(correctAnswers >= Score.SM_EQUATIONS_NB) {
			General.smPoints[General.level][(General.smRound << 1) + 1] = tb;
		} else {
			General.smPoints[General.level][(General.smRound << 1) + 1] = 0;
		}
		
		// Time used in the round is the allotted time minus the seconds that remain.
		General.smTime[General.level][General.smRound] = Score.SM_TIME[General.level] - General.smTimeElapsed;
		
		System.out.println("LEVEL POINTS: " + General.smPoints[General.level][General.smRound << 1]);
		System.out.println("BONUS POINTS: " + General.smPoints[General.level][(General.smRound << 1) + 1]);
	}
	

}
