/*
 * Plays Road Blocks with key presses. It covers winning the three easy rounds, losing a life off
 * screen, a glass that stops the ball once, a goal entered from the wrong side, Continue from the
 * features menu and a drag over the introduction popup. play() resets the progress and starts a
 * chosen round, and move() sends one arrow at a time, waiting for the ball to stop. The ball's
 * position is read back from General.rbResumeStatus, the values kept for a Continue.
 */
package usercode.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import usercode.Game;
import usercode.General;
import usercode.Score;
import usercode.controls.RoadBlocksControl;

public class RoadBlocksTest {

	/** Road Blocks from the game map on a fresh easy level, at that round (0-2). */
	private static RoadBlocks play(int round) {
		// A results or times screen left by an earlier test is pressed through, five frames per
		// press, until neither is showing.
		while (Game.state() instanceof ResultsPopup || Game.state() instanceof TimeResults) {
			Game.press(Game.SELECT);
			Game.frames(5);
		}
		Game.toMainMenu();
		General.init();
		General.rbRound = (byte) round;
		return Game.startMinigame(General.MG_ROADBLOCKS, RoadBlocks.class);
	}

	/** Arrow keys, each once the ball has stopped (and a broken glass is gone). */
	private static void move(int... keys) {
		for (int key : keys) {
			Game.press(key);
			// isMoving is a static flag of the control, polled for up to 10000 ms per key.
			Game.waitFor("the ball to stop", () -> !RoadBlocksControl.isMoving, 10000);
			Game.frames(15);
		}
	}

	private static void assertBallAt(int column, int row) {
		// Positions are pixels on a 24-pixel grid, with the board 48 pixels below the top: column
		// 15, row 12 is left 360 and top 336.
		assertEquals("ball left", column * 24, General.rbResumeStatus[0]);
		assertEquals("ball top", 48 + row * 24, General.rbResumeStatus[1]);
	}

	private static void nextRound() {
		Game.waitFor("the round popup", () -> Game.state() instanceof Popup, 5000);
		Game.press(Game.SELECT);
		Game.waitForState(RoadBlocks.class);
	}

	@Test
	public void winsTheThreeEasyRoundsAndSeesTheResults() {
		play(0);
		move(Game.LEFT, Game.UP, Game.RIGHT);
		nextRound();
		move(Game.RIGHT, Game.UP, Game.UP);
		nextRound();
		move(Game.RIGHT, Game.UP, Game.LEFT);

		Game.waitForState(ResultsPopup.class);
		// each round: its points, then 8 for the time left and 5 for each of the 3 lives
		assertArrayEquals(new int[] {15, 23, 15, 23, 15, 23}, General.rbPoints[General.LEVEL_EASY]);
		assertEquals(39, Score.getRBLevelScore(General.LEVEL_EASY));
		assertEquals(61, Score.getRBLevelBonus(General.LEVEL_EASY));
		assertTrue(General.getMGCompleted(General.MG_ROADBLOCKS));
		Game.resultsToMap();
	}

	@Test
	public void leavingTheScreenCostsALifeAndPutsTheBallBack() {
		play(0);
		move(Game.RIGHT);
		assertEquals(2, General.rbLives);
		assertBallAt(15, 12);
		// Continue after a size change (as a restart's first one), then one in the round: the life stays lost
		Game.press(Game.SOFT_RIGHT);
		MenuTest.menu(Menu.TYPE_FEATURES_MENU);
		FlipTest.resize(640, 480);
		Game.press(Game.SELECT); // Continue
		// After Continue and after each resize the test expects a round popup, which nextRound
		// closes.
		nextRound();
		FlipTest.resize(480, 640);
		nextRound();
		assertEquals(2, General.rbLives);
		move(Game.LEFT, Game.UP, Game.RIGHT);
		Game.waitFor("the round popup", () -> Game.state() instanceof Popup, 5000);
		// The round's bonus is 8 for the time plus 5 for each of the 2 lives left, 18 in all.
		assertEquals(8 + 2 * 5, General.rbPoints[General.LEVEL_EASY][1]);
	}

	@Test
	public void glassStopsTheBallOnceAndBreaks() {
		play(1);
		move(Game.RIGHT, Game.UP);
		assertBallAt(10, 9);
		assertTrue("the broken glass is kept for a Continue", General.rbResumeStatus[4] > 0);
		move(Game.UP);
		Game.waitFor("the round popup", () -> Game.state() instanceof Popup, 5000);
		assertEquals(2, General.rbRound);
	}

	@Test
	public void theGoalFromTheWrongSideDoesNotWin() {
		RoadBlocks game = play(0);
		move(Game.UP);
		assertBallAt(15, 5);
		assertEquals(game, Game.state());
		assertEquals(0, General.rbRound);
	}

	@Test
	public void continueComesBackToTheSameLevel() {
		play(2);
		int timeLeft = General.rbTimeElapsed;
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		Game.press(Game.SELECT); // Continue
		Game.waitFor("the round popup", () -> Game.state() instanceof Popup, 5000);
		Game.press(Game.SELECT);
		Game.waitForState(RoadBlocks.class);
		assertEquals(2, General.rbRound);
		assertBallAt(2, 15);
		// rbTimeElapsed counts down, so after Continue it is at most the value before.
		assertTrue("the time goes on", General.rbTimeElapsed <= timeLeft);
		move(Game.RIGHT, Game.UP, Game.LEFT); // through the teleports, up, into the goal
		Game.waitForState(ResultsPopup.class);
	}

	@Test
	public void aDragOverTheIntroductionLeavesItToClose() throws Exception {
		Game.toMainMenu();
		General.init();
		Game.openGameMap();
		Game.press(Game.SELECT);
		Game.waitForState(Popup.class);
		// A 50-pixel drag upward at x 240; after it the popup still takes the SELECT presses
		// below.
		MenuTest.pointer("pointerPressed", 240, 350);
		MenuTest.pointer("pointerDragged", 240, 300);
		MenuTest.pointer("pointerReleased", 240, 300);
		Game.frames(3);
		Game.press(Game.SELECT); // the round
		Game.press(Game.SELECT);
		Game.waitForState(RoadBlocks.class);
	}
}
