package usercode.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import usercode.Game;
import usercode.General;

public class LinksTest {

	/** Easy: Dog-Barks, Cat-Meows, Cow-Moos, Duck-Quacks, from the objects as they start (0 1 2 3). */
	private static final int[] EASY_LINKS = {Game.RIGHT, Game.RIGHT, Game.DOWN, Game.LEFT, Game.DOWN, Game.RIGHT,
			Game.DOWN, Game.RIGHT, Game.RIGHT};

	@Test
	public void linksTheFourEasyRowsAndShowsTheResults() {
		startLinks();
		for (int key : EASY_LINKS) {
			Game.press(key);
		}
		Game.press(Game.SELECT);
		Game.waitForState(ResultsPopup.class);
		// Four right links: 90 points and a time bonus of 24.
		assertArrayEquals(new int[] {90, 24}, General.lnPoints[0]);
		assertTrue(General.getMGCompleted(General.MG_LINKS));

		Game.resultsToMap();
	}

	@Test
	public void partlyRightLinksScoreInProportionWithoutTheTimeBonus() {
		startLinks();
		for (int i = 0; i < 4; i++) {
			Game.press(EASY_LINKS[i]); // Dog and Cat only
		}
		Game.press(Game.SOFT_LEFT);
		Game.waitForState(ResultsPopup.class);
		// Two of four right gives half of 90, and no time bonus unless all are right.
		assertArrayEquals(new int[] {45, 0}, General.lnPoints[0]);
	}

	@Test
	public void timeRunningOutChecksTheLinksAsTheyAre() {
		startLinks();
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT); // Dog-Barks
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		// One second left, so time runs out right after Continue.
		General.lnTimeElapsed = 1;
		Game.press(Game.SELECT); // Continue
		Game.waitForState(Links.class);
		Game.waitForState(ResultsPopup.class);
		// One of four right: a quarter of 90 is 22.5, kept as 22.
		assertArrayEquals(new int[] {22, 0}, General.lnPoints[0]);
		// The time used is recorded as the easy level's whole 120 seconds.
		assertEquals(120, General.lnTime[0]);
	}

	@Test
	public void continueComesBackWithTheSameChoices() {
		startLinks();
		Links links = pauseAndContinue();
		// The 3 3 3 3 left in General must not carry over: a new table starts at 0 1 2 3.
		assertArrayEquals(new byte[] {0, 1, 2, 3}, links.linksControl.selectedObject);

		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		links = pauseAndContinue();
		// After down and right the second row's choice is 2, and Continue must keep it.
		assertArrayEquals(new byte[] {0, 2, 2, 3}, links.linksControl.selectedObject);
	}

	private static Links pauseAndContinue() {
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Menu.class);
		Game.press(Game.SELECT);
		return Game.waitForState(Links.class);
	}

	/** Links on the easy level of a game started afresh (but for the choices kept), past its intro. */
	private static void startLinks() {
		// Only starts the emulator; the state may be wherever an earlier test left it.
		Game.start();
		// an earlier test may have left a table or its results: through them to the game map
		if (Game.state() instanceof Links) {
			Game.press(Game.SELECT);
			Game.waitForState(ResultsPopup.class);
		}
		if (Game.state() instanceof ResultsPopup) {
			Game.press(Game.SELECT);
			Game.waitForState(TimeResults.class);
		}
		if (Game.state() instanceof TimeResults) {
			Game.press(Game.SELECT);
			Game.waitForState(GameMap.class);
		}
		Game.toMainMenu();
		General.reset(false);
		General.lnSelectedObjects = new byte[] {3, 3, 3, 3}; // the choices left from an earlier table
		Game.startMinigame(General.MG_LINKS, Links.class);
	}
}
