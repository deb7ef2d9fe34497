/*
 * Runs a sequence screen where the player picks which answer completes a row of items. The
 * constructor lays out one animation per sequence sprite in one or two rows. A repeating 100 ms
 * timer then starts those animations one at a time, in the order from Utils.generateUnique, and
 * key input is attached from the first tick. Left/right keys or arrow taps cycle through the
 * answer sprites. General.seSelection and General.seAnswersOrder hold the choice and the answer
 * order, so a control built with generate false restores them. Confirming detaches input and shows
 * a right or wrong mark; the feedback timer's tick then raises feedbackEvent.
 */
package usercode.controls;

import com.garsazo.engine.Event;
import com.garsazo.engine.EventArgs;
import com.garsazo.engine.IEventProcessor;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.Timer;
import com.garsazo.engine.WindowManager;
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

public class SequenceControl extends Control implements IEventProcessor {

	// Checkbox modes
	private final byte MODE_HIDDEN = 0;
	private final byte MODE_WRONG = 1;
	private final byte MODE_RIGHT = 2;

	// Bounds/Sprites indexes
	private final int CHECK_SPRITE_IDX = 1;
	/**
	 * Control indexes within frame 0 of the sequence zone animation. ARROW_BOUNDS_FRAME is instead
	 * the frame of each arrow's own raw animation whose control 0 gives the arrow's size.
	 */
	private final int LEFT_ARROW_BOUNDS_IDX = 2;
	private final int RIGHT_ARROW_BOUDNS_IDX = 3;
	private final int ANSWER_IDX = 4;
	private final int ARROW_BOUNDS_FRAME = 1;

	/**
	 * Control indexes inside every frame of a sequence item animation: the sprite slot and the
	 * optional text slot.
	 */
	private final int MECHANIC_ARM_ITEM_IDX = 1;
	private final int MECHANIC_ARM_LABEL_IDX = 2;

	private final int START_SEQUENCE_TIME = 100; // in ms
	private final int FEEDBACK_TIME = 1000; // in ms

	/**
	 * Row 0 holds the sequence sprite resource ids and row 1 the answer sprite ids; the last entry
	 * of row 1 is treated as the correct answer.
	 */
	private int[][] levelSpritesInfo;
	/**
	 * Text rows parallel to levelSpritesInfo; a null row means no labels are set for that part.
	 */
	private String[][] levelTextInfo;

	private Sprite[] answersSprites;

	private Animation sequenceZone;
	private Animation leftArrowAni;
	private Animation rightArrowAni;

	private Animation[] sequenceAni;

	private Rectangle answBounds;
	private AnimationControl answSprite;
	private Label answLabel;

	/**
	 * Width of the first sequence sprite; updateSequenceAni centers with it and updateChildsBounds
	 * uses it as every item's width.
	 */
	int itemWidth;
	/**
	 * Slot in the reordered answersSprites that holds the correct answer, compared with
	 * General.seSelection when the player confirms.
	 */
	int correctAnswerIdx;

	/**
	 * Next position in aniPlayingOrder for the start timer. Unlike the answer order, this order is
	 * rebuilt on every construction and not kept in General.
	 */
	private int aniIdx;
	private int[] aniPlayingOrder;

	/**
	 * Raised on the feedback timer's tick with args.info set to General.RIGHT or General.WRONG.
	 */
	public Event feedbackEvent;

	private Timer startSequenceTimer;
	private Timer feedbackTimer;

	private final byte DIRECTION_NONE = -1;
	private final byte DIRECTION_LEFT = 0;
	private final byte DIRECTION_RIGHT = 1;
	private byte scrollDirection = DIRECTION_NONE;

	/**
	 * @param bounds
	 * @param levelSpritesInfo
	 * @param levelTextInfo
	 *            its rows can be null if not needed
	 * @param generate
	 */
	public SequenceControl(Rectangle bounds, int[][] levelSpritesInfo, String[][] levelTextInfo, boolean generate) {
		super(bounds);
		this.levelSpritesInfo = levelSpritesInfo;
		this.levelTextInfo = levelTextInfo;

		// init must run before the children are added, because it creates sequenceZone, both
		// arrows and the sequence animations.
		init(generate);

		addChildControl(sequenceZone);
		sequenceZone.alignToParent(3, true);

		addChildControl(leftArrowAni);
		leftArrowAni.alignToParent(4, true);

		addChildControl(rightArrowAni);
		rightArrowAni.alignToParent(8, true);

		for (int i = 0; i < sequenceAni.length; i++) {
			addChildControl(sequenceAni[i]);
			sequenceAni[i].alignToParent(16, true);
		}

		aniIdx = 0;
		// Starts the sequence at once; processEvent launches one item per tick and stops this
		// timer after the last.
		startSequenceTimer = new Timer(START_SEQUENCE_TIME, true);
		startSequenceTimer.tickEvent.addProcessor(this);
		startSequenceTimer.start();

		// Not started here; it starts only when an answer is confirmed, and while it is active the
		// sequence ticks do not re-attach key input.
		feedbackTimer = new Timer(FEEDBACK_TIME, false);
		feedbackTimer.tickEvent.addProcessor(this);

		feedbackEvent = new Event();
		// Pointer input is live from construction, while keys are attached only on the first
		// sequence tick.
		WindowManager.registerToPointerEvents(this);
	}

	private void init(boolean generate) {
		if (generate) {
			// A generated round starts on the first answer; otherwise the selection saved in
			// General is kept.
			General.seSelection = 0;
		}

		// Built first because the arrow slots, the check mark and the answer area are all read
		// from this animation's frame 0 controls.
		sequenceZone = new Animation(IAni.SEQUENCE_ZONE, Utils.activeBounds);

		// LEFT ARROW
		RawAnimation raw = (RawAnimation) ResourceManager.getResourceItem(IAni.LEFT_ARROW_SELECTION);
		// The arrow is sized from its own animation and then moved to the slot position taken from
		// the zone.
		leftArrowAni = new Animation(raw, raw.getControl(ARROW_BOUNDS_FRAME, 0).getBounds());
		Rectangle arrowBounds = sequenceZone.data.getControl(0, LEFT_ARROW_BOUNDS_IDX).getBounds();
		leftArrowAni.bounds.moveTo(arrowBounds.left, arrowBounds.top);
		leftArrowAni.changeFrameEvent.addProcessor(this);
		// Started looping and then paused. A press resumes it and processEvent pauses it again on
		// the last frame, so each press plays one pass.
		leftArrowAni.start(0, Animation.FORWARD, Animation.LOOP);
		leftArrowAni.pause();

		// RIGHT ARROW
		raw = (RawAnimation) ResourceManager.getResourceItem(IAni.RIGHT_ARROW_SELECTION);
		rightArrowAni = new Animation(raw, raw.getControl(ARROW_BOUNDS_FRAME, 0).getBounds());
		arrowBounds = sequenceZone.data.getControl(0, RIGHT_ARROW_BOUDNS_IDX).getBounds();
		rightArrowAni.bounds.moveTo(arrowBounds.left, arrowBounds.top);
		rightArrowAni.changeFrameEvent.addProcessor(this);
		rightArrowAni.start(0, Animation.FORWARD, Animation.LOOP);
		rightArrowAni.pause();

		// CHECKED/UNCHECKED SPRITE
		updateCheckBox(MODE_HIDDEN);

		// SEQUENCE
		setSequenceAnimations(generate);

		// ANSWERS
		setAnswers(generate);
	}

	/**
	 * With generate, builds an order over the answer indexes and saves it in
	 * General.seAnswersOrder, padding the unused entries with -1. Otherwise it reads the saved
	 * order back up to the first -1. answersOrder[i] is the original index shown in slot i, so the
	 * slot holding index length - 1 is correct: with 3 answers, order {2,0,1} makes slot 0
	 * correct.
	 */
	private void setAnswers(boolean generate) {
		// ANSWERS SPRITES
		answersSprites = new Sprite[levelSpritesInfo[1].length];

		// the correct answer is the last one in the array

		int[] answersOrder = null;
		if (generate) {
			answersOrder = Utils.generateUnique(answersSprites.length, answersSprites.length);
			int count = 0;
			for (; count < answersOrder.length; count++) {
				// General.seAnswersOrder must have at least as many entries as there are answers.
				General.seAnswersOrder[count] = (byte) answersOrder[count];
			}

			// fill remaining items with -1
			for (; count < General.seAnswersOrder.length; count++) {
				General.seAnswersOrder[count] = -1;
			}
		} else {

			int count = 0;
			for (; count < General.seAnswersOrder.length; count++) {
				if (General.seAnswersOrder[count] == -1) {
					break;
				}
			}
			// The restored count must match the number of answer sprites, since the loop below
			// reads answersOrder for every sprite.
			answersOrder = new int[count];

			for (int i = 0; i < count; i++) {
				answersOrder[i] = General.seAnswersOrder[i];
			}
		}

		for (int i = 0; i < answersSprites.length; i++) {
			answersSprites[i] = (Sprite) ResourceManager.getResourceItem(levelSpritesInfo[1][answersOrder[i]]);
			if (answersOrder[i] == answersOrder.length - 1) {
				correctAnswerIdx = i;
			}
		}

		// ANSWERS SPRITE AREA
		answSprite = sequenceZone.data.getControl(0, ANSWER_IDX);
		// Read once, before updateAnswer first sets a sprite; used for centering and for the tap
		// test on the answer.
		answBounds = answSprite.getBounds();
		updateAnswer();
	}

	/**
	 * Centers the selected sprite in the slot; for example, a 60-wide slot and a 40-wide sprite
	 * give dx = 10. The label text is looked up by the original answer index, so it stays paired
	 * with its sprite after reordering.
	 */
	private void updateAnswer() {
		answSprite.setSprite(answersSprites[General.seSelection]);
		int dx = (answBounds.width - answSprite.getWidth()) >> 1;
		int dy = (answBounds.height - answSprite.getHeight()) >> 1;
		answSprite.setLeft(answBounds.left + dx);
		answSprite.setTop(answBounds.top + dy);

		if (levelTextInfo[1] != null) {
			if (answLabel == null) {
				// The label is created on first use and afterwards only moved and given new text.
				answLabel = new Label(answSprite.getBounds(), new AString(levelTextInfo[1][General.seAnswersOrder[General.seSelection]]), (Font) ResourceManager.getResourceItem(1073), 18);
				sequenceZone.addChildControl(answLabel);
			} else {
				answLabel.updateBounds(answSprite.getBounds());
				answLabel.setText(new AString(levelTextInfo[1][General.seAnswersOrder[General.seSelection]]));
			}

		}

		invalidate();

	}

	/**
	 * Shifts the item in every frame by half the gap between the template's item width and the
	 * field itemWidth, not the sprite's own width; a 50-wide template and itemWidth 40 move it 5
	 * right. When text is given, the label slot of every frame gets it too.
	 */
	private void updateSequenceAni(Animation sequenceAni, Sprite sprite, String labelStr) {
		int defaultItemWidth = sequenceAni.data.getControl(0, MECHANIC_ARM_ITEM_IDX).getWidth();
		int offset = (defaultItemWidth - itemWidth) >> 1;

		Font font = null;
		if (labelStr != null) {
			font = (Font) ResourceManager.getResourceItem(1073);
		}

		AnimationControl item;
		for (int i = 0; i < sequenceAni.data.getCountFrames(); i++) {
			item = sequenceAni.data.getControl(i, MECHANIC_ARM_ITEM_IDX);
			item.setSprite(sprite);
			item.setLeft(item.getLeft() + offset);
			if (labelStr != null) {
				item = sequenceAni.data.getControl(i, MECHANIC_ARM_LABEL_IDX);
				item.setText(new AString(labelStr));
				item.setFont(font);
			}

		}

	}

	/**
	 * An item joins the first row if the first-row width plus its own width stays strictly below
	 * the control width; otherwise it joins the second row. The layout loops below treat the
	 * leading firstRowItemsNb indexes as the first row. The local itemWidth shadows the field,
	 * which keeps the first sprite's width.
	 */
	private void setSequenceAnimations(boolean generate) {
		sequenceAni = new Animation[levelSpritesInfo[0].length];
		itemWidth = ((Sprite) ResourceManager.getResourceItem(levelSpritesInfo[0][0])).getWidth();

		// find out whether the animations occupy more than one row
		int firstRowWidth = 0;
		int firstRowItemsNb = 0;
		int secondRowWidth = 0;
		int secondRowItemsNb = 0;
		int itemWidth;
		for (int i = 0; i < levelSpritesInfo[0].length; i++) {
			itemWidth = ((Sprite) ResourceManager.getResourceItem(levelSpritesInfo[0][i])).getWidth();
			if (firstRowWidth + itemWidth < bounds.width) {
				firstRowWidth += itemWidth;
				firstRowItemsNb++;
			} else {
				secondRowWidth += itemWidth;
				secondRowItemsNb++;
			}
		}

		// secondRowWidth is only considered if we actually have items really on
		// this row
		int diff;
		int realDiff;
		int offset;
		int count;
		int left = 0;
		// The second row is laid out only when it has items, so offset never divides by zero here.
		if (secondRowItemsNb > 0) {
			diff = bounds.width - secondRowWidth;
			offset = diff / secondRowItemsNb;
			realDiff = offset * secondRowItemsNb;

			RawAnimation secondRowRaw = (RawAnimation) ResourceManager.getResourceItem(IAni.MECHANIC_ARM_ANI_2);
			RawAnimation sequenceRaw;

			count = firstRowItemsNb + secondRowItemsNb;

			Sprite item;
			for (int i = firstRowItemsNb; i < count; i++) {

				item = (Sprite) ResourceManager.getResourceItem(levelSpritesInfo[0][i]);

				if (i == firstRowItemsNb) {
					// distribute the blank space among the items of the second row
					left = (offset >> 1) + (diff - realDiff >> 1) - (Utils.activeBounds.width - item.width >> 1);
				}

				// Each item gets its own copy because updateSequenceAni rewrites the sprite,
				// position and text of its controls.
				sequenceRaw = RawAnimation.createCopy(secondRowRaw);
				sequenceAni[i] = new Animation(sequenceRaw, Utils.activeBounds);
				sequenceAni[i].bounds.left = left;

				updateSequenceAni(sequenceAni[i], item, levelTextInfo[0] != null ? levelTextInfo[0][i] : null);

				// advance past the item and its spacing
				left += item.width + offset;
			}
		}

		// first row
		diff = bounds.width - firstRowWidth;
		// The first row needs at least one item, since offset divides by firstRowItemsNb.
		offset = diff / firstRowItemsNb;
		realDiff = offset * firstRowItemsNb;

		RawAnimation firstRowRaw = (RawAnimation) ResourceManager.getResourceItem(IAni.MECHANIC_ARM_ANI_2);
		RawAnimation sequenceRaw;
		Sprite item;

		for (int i = 0; i < firstRowItemsNb; i++) {

			item = (Sprite) ResourceManager.getResourceItem(levelSpritesInfo[0][i]);
			if (i == 0) {
				// distribute the blank space among the items of the first row
				left = (offset >> 1) + (diff - realDiff >> 1) - (Utils.activeBounds.width - item.width >> 1);
			}

			sequenceRaw = RawAnimation.createCopy(firstRowRaw);
			sequenceAni[i] = new Animation(sequenceRaw, Utils.activeBounds);
			sequenceAni[i].bounds.left = left;

			updateSequenceAni(sequenceAni[i], item, levelTextInfo[0] != null ? levelTextInfo[0][i] : null);

			// advance past the item and its spacing
			left += item.width + offset;
		}

		// Order in which the start timer launches the items.
		aniPlayingOrder = Utils.generateUnique(sequenceAni.length, sequenceAni.length);
	}

	/**
	 * Hidden mode only hides the mark. Any other mode shows it, with one sprite resource for
	 * MODE_RIGHT and another for every other mode.
	 */
	private void updateCheckBox(byte mode) {
		AnimationControl check = sequenceZone.data.getControl(0, CHECK_SPRITE_IDX);

		if (mode == MODE_HIDDEN) {
			check.setVisible(false);
			return;
		}

		// a mode has been selected so make the checkbox visible and update the
		// sprite
		check.setVisible(true);

		Sprite checkSprite = (Sprite) ResourceManager.getResourceItem(mode == MODE_RIGHT ? 937 : 938);
		check.setSprite(checkSprite);
		invalidate();
	}

	/**
	 * Re-lays out all items in a single row as if each had the first sprite's width, using the
	 * same spacing formula as setSequenceAnimations, then realigns each item.
	 */
	public void updateChildsBounds() {
		int sequenceWidth = itemWidth * levelSpritesInfo[0].length;
		int diff = bounds.width - sequenceWidth;
		int offset = diff / levelSpritesInfo[0].length;
		int realDiff = offset * levelSpritesInfo[0].length;

		int left = (offset >> 1) + (diff - realDiff >> 1) - (Utils.activeBounds.width - itemWidth >> 1);

		for (int i = 0; i < sequenceAni.length; i++) {
			sequenceAni[i].bounds.left = left;
			left += itemWidth + offset;
			sequenceAni[i].alignToParent(16, true);
		}
	}

	public void processEvent(EventArgs args) {
		if (args.event == WindowManager.KEY_PRESSED_EVENT) {
			switch (args.keyCode) {
			case WindowManager.KEY_RIGHT:
				rightArrowAni.resume();
				General.seSelection++;
				// Wraps forward: with 4 answers, selection 3 becomes 0.
				General.seSelection %= answersSprites.length;
				updateAnswer();
				break;
			case WindowManager.KEY_LEFT:
				leftArrowAni.resume();
				General.seSelection--;
				if (General.seSelection < 0) {
					// Wraps backward from the first answer to the last.
					General.seSelection = answersSprites.length - 1;
				}
				updateAnswer();
				break;
			case WindowManager.KEY_SELECT:
			case WindowManager.KEY_SOFT_LEFT:
				// Both inputs are detached before the mark is shown, so the choice stays fixed
				// while the feedback timer runs.
				WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
				WindowManager.unregisterFromPointerEvents(this);
				updateCheckBox(General.seSelection == correctAnswerIdx ? MODE_RIGHT : MODE_WRONG);
				feedbackTimer.start();
				break;
			}
		}
		else if (args.event == WindowManager.POINTER_PRESSED_EVENT) {
			boolean ok = false;
			// A tap is handled only inside one of the first answersSprites.length children, taken
			// in the order the constructor added them: zone, left arrow, right arrow, then
			// sequence items.
			for (int i = 0; i < answersSprites.length; i++) {
				if (children[i].bounds.contains(args.pointerX, args.pointerY)) {
					ok = true;
					break;
				}
			}

			if (!ok) {
				// out of arrows/answer
				return;
			}

			if (rightArrowAni.bounds.contains(args.pointerX, args.pointerY)) {
				rightArrowAni.resume();
				General.seSelection++;
				General.seSelection %= answersSprites.length;
				updateAnswer();
			} else if (leftArrowAni.bounds.contains(args.pointerX, args.pointerY)) {
				leftArrowAni.resume();
				General.seSelection--;
				if (General.seSelection < 0) {
					General.seSelection = answersSprites.length - 1;
				}
				updateAnswer();
			}
			else if (answBounds.contains(args.pointerX, args.pointerY)) {
				WindowManager.unregisterFromPointerEvents(this);
				WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
				updateCheckBox(General.seSelection == correctAnswerIdx ? MODE_RIGHT : MODE_WRONG);
				feedbackTimer.start();
			}
		} else if (args.event == leftArrowAni.changeFrameEvent) {
			// Pausing on the last frame makes each resume play exactly one pass.
			if (leftArrowAni.getFrame() == leftArrowAni.data.getCountFrames() - 1) {
				leftArrowAni.pause();
			}
		} else if (args.event == rightArrowAni.changeFrameEvent) {
			if (rightArrowAni.getFrame() == rightArrowAni.data.getCountFrames() - 1) {
				rightArrowAni.pause();
			}
		} else if (startSequenceTimer != null && args.event == startSequenceTimer.tickEvent) {
			// Starts the next item once. The timer stops after the last item, so aniIdx never runs
			// past aniPlayingOrder.
			sequenceAni[aniPlayingOrder[aniIdx++]].start(0, Animation.FORWARD, Animation.ONCE);

			if (aniIdx == aniPlayingOrder.length) {
				startSequenceTimer.stop();
			}
			// Key input is attached on sequence ticks unless feedback is already running.
			if (!feedbackTimer.isActive()) {
				WindowManager.KEY_PRESSED_EVENT.addProcessor(this);
			}
		} else if (feedbackTimer != null && args.event == feedbackTimer.tickEvent) {
			feedbackEvent.args.info = General.seSelection == correctAnswerIdx ? General.RIGHT : General.WRONG;
			feedbackEvent.raise();
		}
	}

	/**
	 * Detaches both inputs and kills both timers; the nulls make the timer checks in processEvent
	 * skip any later ticks.
	 */
	public void dispose() {
		super.dispose();
		WindowManager.KEY_PRESSED_EVENT.removeProcessor(this);
		WindowManager.unregisterFromPointerEvents(this);
		startSequenceTimer.kill();
		startSequenceTimer = null;
		feedbackTimer.kill();
		feedbackTimer = null;
	}
}
