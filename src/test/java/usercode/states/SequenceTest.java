/*
 * Plays Sequence with keys and taps: the nine easy problems to the results, a wrong answer on
 * medium, Continue on hard, and input after an answer is given. answer() takes the problem's
 * labels from ISequence.LEVEL_TXT_INFO, where the last label is the right one. It presses RIGHT
 * until the shown label is right or wrong as asked, then SELECT, and waits for the step to change.
 * The shown label is labels[seAnswersOrder[seSelection]], so the answer order and selection in
 * General are the state the test shares with the game.
 */
package usercode.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.garsazo.engine.Rectangle;
import com.garsazo.sapi.Animation;
import com.garsazo.sapi.Control;

import usercode.Game;
import usercode.General;
import usercode.Score;
import usercode.controls.SequenceControl;

public class SequenceTest {

	@Test
	public void answersTheEasyLevelAndReachesTheResults() {
		play(General.LEVEL_EASY);
		for (int i = 0; i < 9; i++) {
			answer(true);
			// Three problems make a round, so a round popup follows the third and the sixth
			// answer.
			if (i == 2 || i == 5) {
				Game.waitForState(Popup.class); // "Round N"
				Game.press(Game.SELECT);
				Game.waitForState(Sequence.class);
			}
		}
		Game.waitForState(ResultsPopup.class);
		assertArrayEquals(new int[] {30, 8, 30, 8, 30, 8}, General.sePoints[General.LEVEL_EASY]);
		assertTrue(General.getMGCompleted((byte) 3));
		Game.resultsToMap();
	}

	@Test
	public void aWrongAnswerScoresNothingAndTheRoundGoesOn() {
		play(General.LEVEL_MEDIUM);
		answer(false);
		assertEquals(1, General.seProblem);
		assertEquals(0, General.seCorrectAnswers);
		answer(true);
		answer(true);
		assertEquals(1, General.seRound);
		// The two right answers of the round's three earn 20 points on medium.
		assertEquals(20, General.sePoints[General.LEVEL_MEDIUM][0]);
	}

	@Test
	public void continueComesBackToTheSameProblemAndAnswerOrder() {
		play(General.LEVEL_HARD);
		answer(true);
		Game.frames(10);
		Game.press(Game.RIGHT);
		// The order taken after one RIGHT press, with seSelection at 1, is what Continue must
		// restore.
		byte[] order = (byte[]) General.seAnswersOrder.clone();
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		Game.press(Game.SELECT); // Continue
		Game.waitFor("the round popup", () -> Game.state() instanceof Popup, 10000);
		Game.press(Game.SELECT);
		Game.waitForState(Sequence.class);
		assertEquals(1, General.seProblem);
		assertArrayEquals(order, General.seAnswersOrder);
		assertEquals(1, General.seSelection);
		answer(true);
		// The count holds the answer given before the menu and the one given after it.
		assertEquals(2, General.seCorrectAnswers);
	}

	@Test
	public void onceAnsweredNeitherATapNorAKeyTurnsTheSlot() throws Exception {
		play(General.LEVEL_EASY);
		Game.frames(30); // every arm has started
		SequenceControl control = ((Sequence) Game.state()).sequenceControl;
		Game.press(Game.SELECT);
		tap(control, control.children[2].bounds); // the right arrow
		assertEquals(0, General.seSelection);

		Game.waitFor("the next problem", () -> General.seProblem == 1, 5000);
		Game.frames(30);
		control = ((Sequence) Game.state()).sequenceControl;
		tap(control, ((Animation) control.children[0]).data.getControl(0, 4).getBounds()); // the answer slot
		Game.press(Game.RIGHT);
		assertEquals(0, General.seSelection);
	}

	/** A tap in the middle of that area of the control, through the canvas the way the phone delivers it. */
	private static void tap(Control control, Rectangle area) throws Exception {
		// Starts at the area's centre relative to the control, then adds the left and top of the
		// control and each ancestor to reach canvas coordinates. For example, an area at left 10,
		// width 20, in a control at left 100 with no offset above it gives x 120.
		int x = area.left + area.width / 2, y = area.top + area.height / 2;
		for (Control c = control; c != null; c = c.parent) {
			x += c.bounds.left;
			y += c.bounds.top;
		}
		MenuTest.pointer("pointerPressed", x, y);
		MenuTest.pointer("pointerReleased", x, y);
		Game.frames(3);
	}

	/** A fresh Sequence of that difficulty, from the main menu through the game map. */
	private static void play(byte level) {
		Game.toMainMenu();
		General.level = level;
		General.minigamesCompleted[level] = 0;
		General.seRound = 0;
		General.seProblem = 0;
		General.seCorrectAnswers = 0;
		General.seTimeElapsed = Score.SE_TIME[level];
		Game.startMinigame(General.MG_SEQUENCE, Sequence.class);
	}

	/** Turns the answer slot to the right (or a wrong) label, gives it and waits for the next problem. */
	private static void answer(boolean right) {
		Game.frames(10); // the arms start and the keys come on
		// Nine problems per level and three per round: level 2, round 1, problem 2 reads entry 18
		// + 3 + 2 = 23.
		int problem = General.level * 9 + General.seRound * 3 + General.seProblem;
		String[] labels = ISequence.LEVEL_TXT_INFO[problem][1];
		// Compares label text, so the loop stops when the shown label's equality with the last
		// label matches the wanted answer.
		while (labels[General.seAnswersOrder[General.seSelection]].equals(labels[labels.length - 1]) != right) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.SELECT);
		// The step is taken before waiting, and round * 3 + problem is compared, because a new
		// round resets seProblem.
		int step = General.seRound * 3 + General.seProblem;
		Game.waitFor("the next problem", () -> General.seRound * 3 + General.seProblem != step, 5000);
		Game.frames(2);
	}
}
