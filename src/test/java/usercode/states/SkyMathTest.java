/*
 * Plays Sky Math's easy level with key presses and checks its equation data. pop() finds, through
 * General.smIdx, the balloon holding the current equation's right answer (the last one listed in
 * ISkyMath.LEVEL_INFO) or a wrong one. It steps to that balloon with RIGHT, selects it, and waits
 * until the balloon control or the state is replaced. The tests cover three rounds to the results,
 * wrong balloons bringing an equation back, Continue restoring equations and balloons, and a round
 * timing out. A small recursive evaluator then checks that each equation holds with its last
 * answer only.
 */
package usercode.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import usercode.Game;
import usercode.General;
import usercode.Score;
import usercode.controls.SkyBalloonsControl;

public class SkyMathTest {

	@Test
	public void aPlayerSolvesTheThreeEasyRoundsAndSeesTheResults() {
		start();
		for (int round = 0; round < 3; round++) {
			// Five right pops end a round.
			for (int i = 0; i < 5; i++) {
				pop(true);
			}
			if (round < 2) {
				closeRoundPopup();
			}
		}
		Game.waitForState(ResultsPopup.class);
		Game.resultsToMap();
		// each round: five on the first try, and the time bonus
		assertArrayEquals(new int[] {25, 13, 25, 13, 25, 13}, General.smPoints[0]);
		assertTrue(General.getMGCompleted(General.MG_SKYMATH));
		// Were the clock to run on across rounds, the third round's time would exceed the first
		// two together.
		assertTrue("each round on its own clock", General.smTime[0][2] < General.smTime[0][0] + General.smTime[0][1]);
	}

	@Test
	public void aWrongBalloonBringsTheSameEquationBackForFewerPoints() {
		start();
		int[] order = (int[]) General.smEquationsOrder.clone();
		pop(false);
		assertEquals("not solved, one try", 0, General.smAnswers[0]);
		assertEquals(1, General.smAnswers[1]);
		assertEquals("the next equation", 1, General.smEquationId);
		pop(false);
		pop(true);
		pop(true);
		pop(true);
		assertEquals("the first wrong one comes back", 0, General.smEquationId);
		assertArrayEquals(order, General.smEquationsOrder);
		pop(true);
		pop(false);
		assertEquals("the last one left comes back at once", 1, General.smEquationId);
		pop(true);
		// tries: 2, 3, 1, 1, 1
		Game.waitFor("the round's end", () -> General.smRound == 1, 5000);
		// Points fall with the tries: 5 for one, 2 for two, 1 for three, so tries 2, 3, 1, 1, 1
		// give 2 + 1 + 5 + 5 + 5 = 18.
		assertEquals(2 + 1 + 5 + 5 + 5, General.smPoints[0][0]);
	}

	@Test
	public void continueComesBackToTheSameEquations() {
		SkyMath game = start();
		pop(true);
		int[] order = (int[]) General.smEquationsOrder.clone();
		int[] balloons = (int[]) General.smIdx.clone();
		byte[] answers = (byte[]) General.smAnswers.clone();
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		assertEquals(Menu.TYPE_FEATURES_MENU, Menu.type);
		Game.press(Game.SELECT); // Continue
		closeRoundPopup();
		// Continue builds a new SkyMath state, so everything compared here has to come back from
		// General.
		assertNotSame(game, Game.state());
		assertArrayEquals(order, General.smEquationsOrder);
		assertEquals(1, General.smEquationId);
		assertArrayEquals(answers, General.smAnswers);
		assertArrayEquals("the same balloons in the same places", balloons, General.smIdx);
		pop(true);
		assertEquals(2, General.smEquationId);
	}

	/** Every equation is true with its last balloon and false with every other one. */
	@Test
	public void everyEquationHasItsRightAnswerLast() {
		assertEquals(12, ISkyMath.LEVEL_INFO.length);
		for (int r = 0; r < 12; r++) {
			String[][] round = ISkyMath.LEVEL_INFO[r];
			// A round alternates an equation's tokens with its answers, hence the even length and
			// at least five equations.
			assertTrue(round.length % 2 == 0 && round.length >= 10);
			for (int e = 0; e < round.length; e += 2) {
				String[] equation = round[e];
				String[] answers = round[e + 1];
				String where = "round " + r + ", equation " + (e >> 1);
				assertTrue(where, answers.length >= 2 && answers.length <= 7);
				int blanks = 0;
				for (int t = 0; t < equation.length; t++) {
					// Exactly one token holds the blank: ? for the balloon's number, or ~ for it
					// as a raised digit.
					blanks += equation[t].indexOf('?') >= 0 || equation[t].indexOf('~') >= 0 ? 1 : 0;
				}
				assertEquals(where, 1, blanks);
				for (int a = 0; a < answers.length; a++) {
					// Only the last answer may make the equation true; a wrong one that also fits
					// fails here.
					assertEquals(where + " with " + answers[a], a == answers.length - 1, isTrue(equation, answers[a]));
				}
			}
		}
	}

	@Test
	public void aRoundWhoseTimeRunsOutHasNoBonusLeftFromAnEarlierGame() {
		// Points from an earlier game, which the timed-out round must replace with zeros.
		General.smPoints[0] = new int[] {25, 13, 25, 13, 25, 13};
		start();
		// A nearly spent clock, so the round ends before any balloon is popped.
		General.smTimeElapsed = 2;
		Game.waitFor("the round's end", () -> General.smRound == 1, 10000);
		assertEquals(0, General.smPoints[0][0]);
		assertEquals(0, General.smPoints[0][1]);
	}

	// ---- playing

	private static SkyMath start() {
		Game.toMainMenu();
		General.level = 0;
		// Only Sky Math's completed bit is cleared; the other games' bits stay as they are.
		General.minigamesCompleted[0] &= ~(1 << General.MG_SKYMATH);
		General.smRound = 0;
		General.smEquationId = 0;
		General.smTimeElapsed = Score.SM_TIME[0];
		return Game.startMinigame(General.MG_SKYMATH, SkyMath.class);
	}

	/** Pops the right balloon of the current equation, or a wrong one, and waits for what comes next. */
	private static void pop(boolean right) {
		SkyMath game = (SkyMath) Game.state();
		// The equation shown is smEquationsOrder[smEquationId], and its answers follow its tokens:
		// equation 3 reads entry 7.
		String[] answers = ISkyMath.LEVEL_INFO[SkyMath.level][(General.smEquationsOrder[General.smEquationId] << 1) + 1];
		int target = 0;
		// smIdx gives each balloon's answer index; target counts the RIGHT presses from the first
		// balloon.
		while ((General.smIdx[target] == answers.length - 1) != right) {
			target++;
		}
		for (int i = 0; i < target; i++) {
			Game.press(Game.RIGHT);
		}
		// The control is taken before SELECT because the game replaces it for the next equation,
		// or leaves the state when the round ends; either change ends the wait.
		SkyBalloonsControl balloons = game.skyBalloonsControl;
		Game.press(Game.SELECT);
		Game.waitFor("the next equation", () -> game.skyBalloonsControl != balloons || Game.state() != game, 5000);
		Game.frames(2);
	}

	private static void closeRoundPopup() {
		Game.waitFor("the round popup", () -> Game.state() instanceof Popup, 5000);
		// SELECT is pressed until no Popup state is current, so popups shown one after another are
		// all closed.
		while (Game.state() instanceof Popup) {
			Game.press(Game.SELECT);
		}
		Game.waitForState(SkyMath.class);
	}

	// ---- checking the data: "?" takes the balloon, "~" its raised digit; l z x c v b n m j k are raised 0-9

	private static final String RAISED = "lzxcvbnmjk";
	/**
	 * Shared by value, sum, product and power: the text being read and the index of its next
	 * character.
	 */
	private String text;
	private int at;

	private boolean isTrue(String[] equation, String answer) {
		StringBuffer left = new StringBuffer();
		for (int t = 0; t < equation.length - 1; t++) {
			left.append(fill(equation[t], answer));
		}
		// The last token is the right side and the others joined form the left side; the values
		// are compared within 1e-9 because division yields doubles, such as 1/3.
		return Math.abs(value(left.toString()) - value(fill(equation[equation.length - 1], answer))) < 1e-9;
	}

	private static String fill(String token, String answer) {
		if (token.indexOf('~') >= 0) {
			assertEquals("a power is one digit", 1, answer.length());
			// The digit picks its raised letter: answer 2 becomes x, so 5~ reads as 5 squared.
			return token.replace("~", "" + RAISED.charAt(answer.charAt(0) - '0'));
		}
		return token.replace("?", answer);
	}

	private double value(String s) {
		text = s;
		at = 0;
		double v = sum();
		// The whole string must be read, so a stray character fails the check instead of being
		// ignored.
		assertEquals("all of " + s + " is read", s.length(), at);
		return v;
	}

	/**
	 * Terms are taken left to right: 8-3+1 reads as (8-3)+1 = 6.
	 */
	private double sum() {
		double v = product();
		while (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) {
			v += text.charAt(at++) == '+' ? product() : -product();
		}
		return v;
	}

	private double product() {
		double v = power();
		while (at < text.length() && (text.charAt(at) == '*' || text.charAt(at) == '/')) {
			// Products are read inside each term, so * and / bind tighter: 2+3*4 gives 14.
			v = text.charAt(at++) == '*' ? v * power() : v / power();
		}
		return v;
	}

	private double power() {
		// A leading minus negates the whole power after it: -2x reads as -(2 squared) = -4.
		if (text.charAt(at) == '-') {
			at++;
			return -power();
		}
		double v;
		if (text.charAt(at) == '(') {
			at++;
			v = sum();
			// A bracket holds a full sum and must close with ).
			assertEquals(')', text.charAt(at++));
		} else {
			int from = at;
			while (at < text.length() && Character.isDigit(text.charAt(at))) {
				at++;
			}
			v = Integer.parseInt(text.substring(from, at));
		}
		// One raised letter after a number or bracket is its exponent: 3c is 3 cubed, 27.
		if (at < text.length() && RAISED.indexOf(text.charAt(at)) >= 0) {
			v = Math.pow(v, RAISED.indexOf(text.charAt(at++)));
		}
		return v;
	}
}
