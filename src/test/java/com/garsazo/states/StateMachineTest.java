/*
 * Enters Road Blocks from the game map and checks that StateMachine.transitTo replaces the
 * registered state with a new object. It does this first for Road Blocks itself and then for its
 * popup, and checks that the rebuilt popup still has Road Blocks as its background state.
 */
package com.garsazo.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import usercode.Game;
import usercode.states.Popup;
import usercode.states.RoadBlocks;

public class StateMachineTest {

	@Test
	public void aResetBuildsTheStateAfreshOverTheSameBackground() {
		Game.openGameMap();
		Game.press(Game.SELECT);
		Game.waitFor("the intro popup over Road Blocks", () -> Game.state() instanceof Popup, 10000);
		// Kept so that the later wait can tell a rebuilt instance from this one by identity.
		State game = StateMachine.registeredStates[RoadBlocks.stateHandler];
		assertTrue(game instanceof RoadBlocks);
		StateMachine.transitTo(RoadBlocks.stateHandler, true, true);
		Game.waitFor("Road Blocks built afresh", () -> StateMachine.registeredStates[RoadBlocks.stateHandler] instanceof RoadBlocks
				&& StateMachine.registeredStates[RoadBlocks.stateHandler] != game, 10000);

		Game.waitFor("its round popup", () -> Game.state() instanceof Popup, 10000);
		State popup = Game.state();
		StateMachine.transitTo(Popup.stateHandler, false, true);
		Game.waitFor("the popup built afresh", () -> Game.state() instanceof Popup && Game.state() != popup, 10000);
		assertEquals(RoadBlocks.stateHandler, Game.state().bkgState);
	}
}
