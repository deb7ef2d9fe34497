/*
 * Shows an equation split between an equation box and a result box, with a check box beside them,
 * spread across the screen width. fillInTheBlank writes a chosen answer into the label holding the
 * blank and starts a repeating flicker timer that switches fonts. After FLICKERS_NB ticks the
 * default font returns, the check box shows the right or wrong sprite, and a one-shot feedback
 * timer raises feedback with a Boolean. The constructor must measure totalWidth and build the
 * boxes before updateChildsBounds and createEquation run.
 */
package usercode.controls;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IAni;

import usercode.General;

public class SkyProblemControl extends Control {
	
	private final int BACK_IDX = 0;
	private final int EQUATION_BOUNDS_IDX = 3;
	private final int RESULT_BOUNDS_IDX = 3;
	
	/**
	 * Indexed by the numeric answer in the power case, so that answer must be 0 to 9.
	 */
	private final String[] powSymbolMap = new String[] {"l", "z", "x", "c", "v", "b", "n", "m", "j", "k"};
	
	private final int ANSW_IDX = 2;
	
	//check box modes
	private final byte MODE_HIDDEN = 0;
	private final byte MODE_WRONG = 1;
	private final byte MODE_RIGHT = 2;
	
	private final int FLICKER_TIME = 100;
	private final int FLICKERS_NB = 10;
	private final int FEEDBACK_TIME = 1000;
	
	Animation equationBox;
	Animation resultBox;
	Animation checkBox;
	
	Label[] equationLabels;
	
	Rectangle equationBounds;
	Rectangle resultBounds;
	
	int missingLabelIdx;
	
	/**
	 * Summed width of the three box backgrounds, used to share the spare screen width.
	 */
	int totalWidth;
	
	Font defaultFont;
	Font rightAnswerFont;
	Font wrongAnswerFont;
	
	Timer flickerTimer;
	int flickerCount;
	
	public Event feedback;
	Timer feedbackTimer;
	
	boolean isTheCorrectOne;
	
	public SkyProblemControl(String[] equation) {
		super(new Rectangle(0,0,0,0));
		
		feedback = new Event();
		feedbackTimer = new Timer(FEEDBACK_TIME, false);
		feedbackTimer.tickEvent.addProcessor(this);
		
		flickerTimer = new Timer(FLICKER_TIME, true);
		flickerTimer.tickEvent.addProcessor(this);
		
		// Default, wrong and right label fonts in that order; the flicker swaps between them.
		defaultFont = (Font)ResourceManager.getResourceItem(1076);
		wrongAnswerFont = (Font)ResourceManager.getResourceItem(1077);
		rightAnswerFont = (Font)ResourceManager.getResourceItem(1078);
		
		totalWidth = 0;
		
		RawAnimation raw = (RawAnimation)ResourceManager.getResourceItem(IAni.EQUATION_BOX);
		Rectangle aniBounds = new Rectangle(raw.getControl(0, BACK_IDX).getBounds());
		equationBox = new Animation(raw, aniBounds);
		equationBounds = equationBox.data.getControl(0, EQUATION_BOUNDS_IDX).getBounds();
		
		totalWidth += aniBounds.width;
		
		raw = (RawAnimation)ResourceManager.getResourceItem(IAni.RESULT_BOX);
		aniBounds = new Rectangle(raw.getControl(0, BACK_IDX).getBounds());
		resultBox = new Animation(raw, aniBounds);
		resultBounds = resultBox.data.getControl(0, RESULT_BOUNDS_IDX).getBounds();
		
		totalWidth += aniBounds.width;
		
		raw = (RawAnimation)ResourceManager.getResourceItem(IAni.CHECK_BOX);
		aniBounds = new Rectangle(raw.getControl(0, BACK_IDX).getBounds());
		checkBox = new Animation(raw, aniBounds);
		
		totalWidth += aniBounds.width;
		
		//spread the three boxes horizontally
		updateChildsBounds();
		
		//no answer was given yet so the check box starts hidden
		updateCheckBox(MODE_HIDDEN);
		
		createEquation(equation);
		
		addChildControl(equationBox);
		addChildControl(resultBox);
		addChildControl(checkBox);
		
		//set bounds
		for(int i = 0; i < childrenCount; i++)
			if (bounds.height < children[i].bounds.height)
				bounds.height = children[i].bounds.height;
		
		bounds.width = Utils.SCREEN_WIDTH;
		
		equationBox.alignToParent(32, true);
		resultBox.alignToParent(32, true);
		checkBox.alignToParent(32, true);
		
	}
	
	public void updateChildsBounds() {
		// Same gap between and around boxes: with screen 240 and totalWidth 200, diff 40, offset
		// 13, left 6, and each next box starts 13 pixels after the previous one ends.
		int diff = (Utils.SCREEN_WIDTH - totalWidth);
		int offset = diff / 3;
		
		int realDiff = offset * 3;
		int left = (offset >> 1) + ((diff - realDiff) >> 1);
		
		equationBox.bounds.left = left;
		left += equationBox.bounds.width + offset;
		
		resultBox.bounds.left = left;
		left += resultBox.bounds.width + offset;
		
		checkBox.bounds.left = left;
	}
	
	private void updateCheckBox(int mode) {
		// The answer mark inside frame 0 of the check box is hidden, or shown with the right or
		// wrong sprite.
		AnimationControl theAnswer = checkBox.data.getControl(0, ANSW_IDX);
		
		if (mode == MODE_HIDDEN) {
			theAnswer.setVisible(false);
		}
		else {
			theAnswer.setSprite((Sprite)ResourceManager.getResourceItem(mode == MODE_RIGHT ?
					1042 : 1041));
			theAnswer.setVisible(true);
		}
	}
	
	public void fillInTheBlank(AString[] answerInfo) {
		// Edits the blank label's text in place, then re-measures it.
		AString answer = equationLabels[missingLabelIdx].getText();
		//there is a missing number as answer
		if (answer.indexOf(General.ANSWER_FIELD) != -1) {
			answer.replace(General.ANSWER_FIELD, answerInfo[0]);
		}
		//there is a pow(number, answer) => calculate exponent
		else {
			// Power blanks map the numeric answer to a symbol instead of inserting the digits.
			int exponent = Utils.toInt(answerInfo[0].toString());
			answer.replace(General.POW_ANSWER_FIELD, new AString(powSymbolMap[exponent]));
		}

		int width = equationLabels[missingLabelIdx].getFont().getStringWidth(answer);
		
		Rectangle newBounds = new Rectangle(equationLabels[missingLabelIdx].bounds);
		
		//keep center position
		newBounds.left +=  (newBounds.width - width) >> 1;
		newBounds.width = width;
		
		equationLabels[missingLabelIdx].updateBounds(newBounds); 
		
		equationLabels[missingLabelIdx].setText(answer);
		
		// answerInfo[1] is compared with General.RIGHT, matching the pair SkyBalloonsControl puts
		// in fillInEvent.
		isTheCorrectOne = answerInfo[1].equals(General.RIGHT);
		
		//start flickering the correct equation
		flickerCount = 0;
		flickerTimer.start();
		
		invalidate();

	}
	
	private void createEquation(String[] equation) {
		equationLabels = new Label[equation.length];
		
		AString str;
		int width = 0;
		
		// All entries but the last go in the equation box; the last goes in the result box. When
		// several contain a blank, the later one wins, and missingLabelIdx stays 0 when none does.
		for(int i = 0; i < equationLabels.length - 1; i++)  {
			str = new AString(equation[i]);
			equationLabels[i] = new Label(new Rectangle(0, equationBounds.top, 
					defaultFont.getStringWidth(str), equationBounds.height),
					str, 
					defaultFont,
					18
					);
			
			width += equationLabels[i].bounds.width;
			
			if (str.indexOf(General.ANSWER_FIELD) != -1 ||
				str.indexOf(General.POW_ANSWER_FIELD) != -1) {
				missingLabelIdx = i;
			}
			
		}
		
		int diff = equationBounds.width - width;
		// Needs at least two entries, or this divides by zero. With a 150-wide area and labels
		// totalling 120 over 3 labels, offset is 10 and the first label starts 5 in.
		int offset = diff / (equationLabels.length - 1);

		int realDiff = offset * (equationLabels.length - 1);
		int left = (offset >> 1) + ((diff - realDiff) >> 1) + equationBounds.left;
		
		for(int i = 0; i < equationLabels.length - 1; i++)  {
			equationLabels[i].bounds.left = left;
			left += equationLabels[i].bounds.width + offset;
			
			equationBox.addChildControl(equationLabels[i]);
		}
		
		str = new AString(equation[equationLabels.length - 1]);
		
		width = defaultFont.getStringWidth(str);
		equationLabels[equationLabels.length - 1] = new Label(new Rectangle(
				(resultBounds.width - width >> 1) + resultBounds.left,
				resultBounds.top, 
				width, 
				resultBounds.height), 
				str, 
				defaultFont,
				18);
		
		if (str.indexOf(General.ANSWER_FIELD) != -1 ||
			str.indexOf(General.POW_ANSWER_FIELD) != -1) {
			missingLabelIdx = equationLabels.length - 1;
		}
		
		resultBox.addChildControl(equationLabels[equationLabels.length - 1]);
		
	}
	
	public void updateLabels(Font font) {
		for(int i = 0; i < equationLabels.length; i++) {
			equationLabels[i].setFont(font);
		}
		
		invalidate();
	}
	
	public void processEvent(EventArgs args) {
	
		if (args.event == flickerTimer.tickEvent) {
			// Odd ticks show the right or wrong font and even ticks the default, until the count
			// passes FLICKERS_NB.
			flickerCount++;
			
			if (flickerCount > FLICKERS_NB) {
				
				updateLabels(defaultFont);
				
				flickerTimer.stop();
				feedbackTimer.start();
				
				updateCheckBox(isTheCorrectOne ? MODE_RIGHT : MODE_WRONG);
			}
			else {
			
				updateLabels(flickerCount % 2 == 0 ?
						defaultFont :
							(isTheCorrectOne ? rightAnswerFont : wrongAnswerFont));
			}
		}
		else if (args.event == feedbackTimer.tickEvent) {
			// The feedback timer is not repeating, so this fires once per answer.
			feedback.args.info = new Boolean(isTheCorrectOne);
			feedback.raise();
		}
	}
	
	public void dispose() {
		super.dispose();
		
		// Both timers are killed and cleared on dispose.
		flickerTimer.kill();
		flickerTimer = null;
		
		feedbackTimer.kill();
		feedbackTimer = null;
	}
}
