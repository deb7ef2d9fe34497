package usercode.states;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import usercode.Game;

public class StartTest {

	@Test
	public void startsOnTheLanguageList() {
		Game.start();
		LanguageScreen screen = Game.waitForState(LanguageScreen.class);
		assertEquals(2, screen.lang.childrenCount);
	}
}
