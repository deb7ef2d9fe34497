/*
 * Drives the main menu up to its last option and selects it, then checks that the MIDlet reaches
 * its destroyed state and the controller's terminate flag is set.
 */
package com.garsazo.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import usercode.Game;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		Game.toMainMenu();
		Game.press(Game.UP); // from Play round to Exit, the last option
		Game.press(Game.SELECT);
		Game.waitFor("the end of the MIDlet", () -> AMAMIDlet.midletState == AMAMIDlet.STATE_DESTROYED, 5000);
		assertTrue(Controller.terminate);
	}
}
