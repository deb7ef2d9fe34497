/*
 * Shows one multiple-choice question in a popup and reports the answer back through the static
 * feedback field before returning to Labyrinth. Questions are taken through questionOrder by the
 * static questionIdx, which resetQuiz clears for each labyrinth session and each entry advances by
 * one. For each level, QUIZ_INFO holds two ints per question: a string id and an answer count; the
 * id plus 2 gives the right-answer string, and the id plus 4, 6, ... gives the answer texts. Keys
 * or taps move the selection and confirm it, and arrow keys or drags scroll the question, while a
 * short timer restores the arrow sprites.
 */
package usercode.states;

import com.garsazo.engine.EventArgs;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.Font;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.Label;
import com.garsazo.states.IStateBuilder;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;
import com.garsazo.utils.AString;
import com.garsazo.utils.Utils;

import resources.IAni;
import resources.IGroup;

import usercode.General;
import usercode.controls.AnswerControl;

public class LabyrinthQuiz extends State implements ILabyrinth {

	public LabyrinthQuiz() {
		UPDATE_ARROW_TIME = 100; // ms to keep arrow sprite

		// Indices of items in frame 0 of the popup animation, read with getControl(0, idx) for the
		// bounds of the robot, question, answers and the two arrows.
		ROBO_BACK_IDX = 0;
		QUESTION_BACK_IDX = 2;
		ANSWERS_BACK_IDX = 3;
		UP_ARROW_IDX = 4;
		DOWN_ARROW_IDX = 5;

		// Ordered to match the roboState values 0 to 2, so roboState indexes straight into this
		// array.
		MAD_ROBO_ANI = new int[] { IAni.MAD_ROBO_HAPPY, IAni.MAD_ROBO_INDIFFERENT, IAni.MAD_ROBO_ANGRY };

		// scroll situations (whether is scrolling or nor and in which
		// direction)
		DIRECTION_NONE = -1;
		DIRECTION_UP = 0;
		DIRECTION_DOWN = 1;

		scrollDirection = DIRECTION_NONE;
	}

	public static int stateHandler = StateMachine
			.registerState(getStateCreator());

	private final int UPDATE_ARROW_TIME;
	private final int ROBO_BACK_IDX;
	private final int QUESTION_BACK_IDX;
	private final int ANSWERS_BACK_IDX;
	private final int UP_ARROW_IDX;
	private final int DOWN_ARROW_IDX;

	private static final byte MAD_ROBO_HAPPY = 0;
	private static final byte MAD_ROBO_INDIFFERENT = 1;
	private static final byte MAD_ROBO_ANGRY = 2;

	public static final byte FEEDBACK_NONE = -1;
	public static final byte FEEDBACK_GOOD = 0;
	public static final byte FEEDBACK_WRONG = 1;

	private final int[] MAD_ROBO_ANI;

	public static IStateBuilder getStateCreator() {
		return new IStateBuilder() {
			public State getState() {
				return new LabyrinthQuiz();
			}
		};
	}

	protected void setResourceHandler() {

		resourceHandler = IGroup.LABYRINTH_QUIZ; // labirinth quiz resources handler

	}

	/**
	 * Static so that Labyrinth.resumeState can read the result without a reference to this state;
	 * Labyrinth checks it against -1.
	 */
	public static byte feedback = FEEDBACK_NONE;

	Animation popup;
	Animation madRoboAni;
	Label question;
	AnswerControl[] answers;

	int selection;
	int rightAnswerIdx;

	/**
	 * Static, so the robot's face carries over from one question to the next within a run.
	 */
	private static byte roboState = MAD_ROBO_INDIFFERENT;

	Timer updateArrowsTimer;
	AnimationControl upArrow;
	AnimationControl downArrow;

	private static int questionIdx;

	public static int[] questionOrder;

	// scrolling
	private final byte DIRECTION_NONE;
	private final byte DIRECTION_UP;
	private final byte DIRECTION_DOWN;

	private byte scrollDirection;

	public void entryState() {
		StateMachine.lastRegisteredStateForFlip = stateHandler;
		inputMode = WindowManager.KEYBOARD_NAVIGATE_MODE;

		// generate a unique set for question random selection
		if (questionOrder == null) {
			// Built only while null, so once per session until resetQuiz; its size is the question
			// count, i.e. half the level table, e.g. 10 ints give 5 questions. Because questionIdx
			// is incremented before use, a fresh run of 5 reads positions 1, 2, 3, 4 and then
			// wraps to 0.
			questionOrder = Utils.generateUnique(
					QUIZ_INFO[General.level].length >> 1,
					QUIZ_INFO[General.level].length >> 1);
		}

		// advance to next question
		questionIdx++;

		// modulus to avoid overflow
		questionIdx %= (QUIZ_INFO[General.level].length >> 1);

		/*
		 * POP-UP
		 */
		popup = new Animation(
				RawAnimation.createCopy((RawAnimation) ResourceManager
						.getResourceItem(IAni.LABYRINTH_POPUP)), new Rectangle(0, 0,
						Utils.activeBounds.width, Utils.activeBounds.height));

		// These arrow controls belong to the popup animation; scrolling swaps their sprites and
		// toggles their visibility.
		upArrow = popup.data.getControl(0, UP_ARROW_IDX);
		downArrow = popup.data.getControl(0, DOWN_ARROW_IDX);

		// MAD ROBO
		Rectangle roboBounds = popup.data.getControl(0, ROBO_BACK_IDX)
				.getBounds();
		popup.bounds.moveTo(Utils.activeBounds.left, Utils.activeBounds.top);
		// Centres the robot horizontally and sets its top at a third of the popup width minus a
		// third of its own; e.g. a popup 240 wide and robot 60 wide gives x = 90 and y = 60.
		madRoboAni = new Animation(MAD_ROBO_ANI[roboState], new Rectangle(
				(popup.bounds.width >> 1) - (roboBounds.width >> 1),
				(popup.bounds.width / 3) - (roboBounds.width / 3),
				roboBounds.width, roboBounds.height));

		popup.addChildControl(madRoboAni);
		madRoboAni.start(0, 1, 8);

		// question position to retrieve right answer index
		rightAnswerIdx = getTheRightAnswerIdx();

		// ADD QUESTION
		addQuestion();

		// ADD ANSWERS
		addAnswers();

		parentControl.addChildControl(popup);
		popup.alignToParent(3, true);

		updateArrowsTimer = new Timer(UPDATE_ARROW_TIME, false);
		updateArrowsTimer.tickEvent.addProcessor(this);

		// now add event listeners
		WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
		WindowManager.registerToPointerEvents(this);

		setSoftButtons(1108 + GameMap.selLanguage,
				-1);
	}

	public static void resetQuiz() {
		questionOrder = null;
		questionIdx = 0;
	}

	/**
	 * The string at question id + 2 holds the 1-based position of the correct answer; its bytes go
	 * through Utils.toInt and 1 is subtracted so the result compares directly with selection.
	 */
	private int getTheRightAnswerIdx() {
		AString answerIdx = ResourceManager
				.getString(QUIZ_INFO[General.level][questionOrder[questionIdx] << 1] + 2);// right
																					// answer
																					// pos
		// convert bytes to int and subtract to correct index (index + 1)
		return Utils.toInt(answerIdx.getNativeString().getBytes()) - 1;
	}

	private void addQuestion() {
		question = new Label(popup.data.getControl(0, QUESTION_BACK_IDX)
				.getBounds(), ResourceManager
				.getString(QUIZ_INFO[General.level][questionOrder[questionIdx] << 1]),
				(Font) ResourceManager.getResourceItem(1073),
				18);
		popup.addChildControl(question);

		upArrow.setVisible(false);
		// The down arrow appears only when the question text exceeds its area, i.e. when the
		// scroll range is above zero.
		downArrow.setVisible(question.getScrollRange() > 0);
	}

	/**
	 * Creates every answer first to learn its width, then spreads the leftover width of the
	 * answers area as equal gaps in one row.
	 */
	private void addAnswers() {
		// ANSWERS
		int length = QUIZ_INFO[General.level][(questionOrder[questionIdx] << 1) + 1];
		answers = new AnswerControl[length];

		Font font = (Font) ResourceManager
				.getResourceItem(1073);

		// Get answers area bounds
		Rectangle answersBounds = popup.data.getControl(0, ANSWERS_BACK_IDX)
				.getBounds();

		int totalWidth = 0;
		for (int i = 0; i < answers.length; i++) {
			answers[i] = new AnswerControl(
					Utils.activeBounds,
					ResourceManager
							.getString(QUIZ_INFO[General.level][questionOrder[questionIdx] << 1] + 4
									+ (i * 2)), font);
			answers[i].bounds.top = answersBounds.top;
			// Focus goes to the answer at the current selection, which is 0 unless it was set
			// earlier.
			answers[i].setFocus(i == selection);
			totalWidth += answers[i].bounds.width;
		}

		// Worked example: area left 10, width 200, three answers totalling 138 give diff 62,
		// offset 20 and realDiff 60, so the first answer starts at 10 + 10 + 1 = 21 and each next
		// one follows its predecessor's width plus 20.
		int diff = answersBounds.width - totalWidth;
		int offset = diff / answers.length;
		int realDiff = offset * answers.length;
		int left = answersBounds.left + (offset >> 1) + ((diff - realDiff) >> 1);

		for (int i = 0; i < answers.length; i++) {
			answers[i].bounds.left = left;
			popup.addChildControl(answers[i]);
			left += answers[i].bounds.width + offset;
		}
	}

	/**
	 * Key handling
	 */
	public void processEvent(EventArgs args) {
		if (args.event == WindowManager.KEY_PRESSED_EVENT) {
			switch (args.keyCode) {
			case WindowManager.KEY_SELECT:
			case WindowManager.KEY_SOFT_LEFT: {
				// A correct answer raises roboState by one and a wrong one lowers it, kept within
				// the three faces; feedback is set before the transit so that Labyrinth sees it on
				// resume.
				if (selection == rightAnswerIdx) { // give happy faeedback
					feedback = FEEDBACK_GOOD;
					if (roboState < MAD_ROBO_ANGRY) {
						roboState++;
					}
				} else {
					feedback = FEEDBACK_WRONG;
					if (roboState > MAD_ROBO_HAPPY) {
						roboState--;
					}
				}
				StateMachine.transitTo(Labyrinth.stateHandler, true);
				setSoftButtons(-1, -1);
				break;
			}

			/*
			 * SELECTING OPTION
			 */
			case WindowManager.KEY_RIGHT:
				// Right moves wrap with a modulo; left moves wrap by hand, because in Java -1 % n
				// stays negative.
				answers[selection].setFocus(false);
				selection++;
				selection %= answers.length;
				answers[selection].setFocus(true);

				break;

			case WindowManager.KEY_LEFT:
				answers[selection].setFocus(false);
				selection--;
				if (selection < 0) {
					selection = answers.length - 1;
				}
				answers[selection].setFocus(true);

				break;

			/*
			 * SCROLLING UP AND DOWN
			 */
			case WindowManager.KEY_DOWN:
				// Returns early when the text fits, so the arrows and redraw are left alone.
				if (question.getScrollRange() == 0) {
					return;
				}
				// When scrollDown returns false the down arrow takes its pressed sprite until the
				// next timer tick swaps it back; a true result hides it instead, and the up arrow
				// is shown either way.
				if (!question.scrollDown()) {
					downArrow
							.setSprite((Sprite) ResourceManager
									.getResourceItem(530));
					updateArrowsTimer.start(); // update touched arrow icon
				} else {
					downArrow.setVisible(false);
				}
				upArrow.setVisible(true);

				parentControl.invalidate();
				break;

			case WindowManager.KEY_UP:
				if (question.getScrollRange() == 0) {
					return;
				}
				if (!question.scrollUp()) {
					upArrow.setSprite((Sprite) ResourceManager
							.getResourceItem(525));
					updateArrowsTimer.start(); // update touched arrow icon
				} else {
					upArrow.setVisible(false);
				}

				downArrow.setVisible(true);

				parentControl.invalidate();
				break;

			default:
				break;
			}
		} else if (args.event == WindowManager.POINTER_PRESSED_EVENT) {
			// check pressed answer
			for (int i = 0; i < answers.length; i++) {
				// convert answers relative coordinates to absolute
				Rectangle answerScreenRect = new Rectangle(answers[i].bounds);
				// Answer bounds are relative to the popup, so the popup's left and top are added
				// before testing the absolute pointer position.
				answerScreenRect.move(popup.bounds.left, popup.bounds.top);
				if (answerScreenRect.contains(args.pointerX, args.pointerY)) {
					// A first tap on an answer only moves focus; tapping the focused answer again
					// confirms it, exactly like the select key.
					if (selection != i) {
						answers[selection].setFocus(false);
						selection = i;
						answers[selection].setFocus(true);
					} else {
						if (selection == rightAnswerIdx) { // give happy
															// faeedback
							feedback = FEEDBACK_GOOD;
							if (roboState < MAD_ROBO_ANGRY) {
								roboState++;
							}
						} else {
							feedback = FEEDBACK_WRONG;
							if (roboState > MAD_ROBO_HAPPY) {
								roboState--;
							}
						}
						StateMachine
								.transitTo(Labyrinth.stateHandler, true);
						setSoftButtons(-1, -1);
					}
					break;
				}
			}
		} else if (args.event == WindowManager.POINTER_DRAGGED_EVENT) {
			// drags inside the question area only restart the arrows timer
			for (int i = 0; i < question.getNumberOfLines(); i++) {
				if (question.bounds.contains(args.pointerX, args.pointerY)) {
					if (i != question.getNumberOfLines()) {
						if (question.getScrollRange() == 0) {
							return;
						}
						// start timer to make up and down arrow loose the
						// activity state
						updateArrowsTimer.start();
						scrollDirection = DIRECTION_NONE;
						return;
					}
				}
			}

			// The direction is locked by the first drag event while it is DIRECTION_NONE; a
			// positive Y difference locks DIRECTION_DOWN, which calls scrollUp.
			if (scrollDirection == DIRECTION_NONE) { // define scroll
														// direction
				scrollDirection = args.pointerDragDifY > 0 ? DIRECTION_DOWN
						: DIRECTION_UP;
			}

			if (args.pointerDragDifY > 0 && scrollDirection == DIRECTION_DOWN) {
				question.scrollUp();
				updateArrowsTimer.start(); // update touched arrow icon
				downArrow.setVisible(true);
				upArrow.setVisible(false);
			} else if (scrollDirection == DIRECTION_UP) {
				question.scrollDown();
				updateArrowsTimer.start(); // update touched arrow icon
				upArrow.setVisible(true);
				downArrow.setVisible(false);
			}
		}

		/*
		 * TIMER
		 */
		else if (args.event == updateArrowsTimer.tickEvent) {
			// The timer was created non-repeating, so restarting it here keeps it firing every
			// UPDATE_ARROW_TIME ms and restores the arrows to sprites 524 and 531 each time.
			updateArrowsTimer.start();
			upArrow.setSprite((Sprite) ResourceManager
					.getResourceItem(524));
			downArrow.setSprite((Sprite) ResourceManager
					.getResourceItem(531));
			parentControl.invalidate();
		}
	}

	/**
	 * Static function to show quiz
	 */
	public static void showQuiz() {
		// Entry point for other code to open the quiz; it passes false to transitTo, whereas
		// returning to Labyrinth passes true.
		StateMachine.transitTo(stateHandler, false);
	}

}
