/*
 * Sets up Medium progress and a Links game left in progress, then leaves the game map for the
 * features menu so the record is written. After a reset, loadFromRMS must bring back the level,
 * the completed game, the points and the Links timer, and Continue must open Links.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.garsazo.states.StateMachine;

import usercode.Game;
import usercode.General;

public class RestartTest {

	@Test
	public void progressLeftForTheMenuIsReadBackAndContinueResumesTheGame() {
		Game.openGameMap();
		General.level = General.LEVEL_MEDIUM;
		General.minigamesCompleted[General.LEVEL_MEDIUM] = 1 << General.MG_PARKING;
		General.pePoints[General.LEVEL_MEDIUM][0] = 30;
		General.currentMinigame = General.MG_LINKS;
		General.lnTimeElapsed = 42;
		Game.press(Game.SOFT_RIGHT);
		MenuTest.menu(Menu.TYPE_FEATURES_MENU);
		// The first value of the saved record holds the level.
		assertEquals(General.LEVEL_MEDIUM, MenuTest.savedRecord()[0]);

		// a new start: the splash reads the record
		General.init();
		assertTrue(General.loadFromRMS());
		assertEquals(General.LEVEL_MEDIUM, General.level);
		assertTrue(General.getMGCompleted(General.MG_PARKING));
		assertEquals(30, General.pePoints[General.LEVEL_MEDIUM][0]);
		assertTrue(General.resumeGame(General.MG_LINKS));
		assertEquals(42, General.lnTimeElapsed);

		Game.press(Game.SELECT);
		Game.waitFor("Links", () -> StateMachine.currentStateHandler == Links.stateHandler, 5000);
	}
}
