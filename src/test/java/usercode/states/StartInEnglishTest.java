/*
 * Drives the game from launch through the language and sound prompts to the main menu, checking
 * English with sounds off.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.garsazo.engine.Controller;
import com.garsazo.media.SoundManager;

import usercode.Game;

public class StartInEnglishTest {

	@Test
	public void englishWithoutSoundsThenTheMenuAfterNineSeconds() {
		Game.start();
		assertEquals(2, Game.waitForState(LanguageScreen.class).lang.childrenCount); // English, Português
		MenuTest.assertTwoOptionsTogether(((LanguageScreen) Game.state()).lang);
		Game.press(Game.SELECT);
		SoundsScreen sounds = Game.waitForState(SoundsScreen.class);
		assertEquals("Turn the sounds on?", sounds.confirmationLabel.getText().getNativeString());

		// SOFT_RIGHT answers the prompt, and sounds are expected to stay off.
		Game.press(Game.SOFT_RIGHT);
		Game.waitForState(Splash.class);
		assertFalse(SoundManager.soundsOn);
		// With no key pressed, the menu must appear more than 8.5 seconds after the splash, read
		// on the engine clock.
		long splash = Controller.getAppCurentTime();
		Game.waitFor("the menu", () -> Game.state() instanceof Menu, 15000);
		assertTrue(Controller.getAppCurentTime() - splash > 8500);
	}
}
