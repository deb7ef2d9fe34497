/*
 * Drives the game from launch through language and sound choices to the main menu, checking
 * Portuguese with sounds on.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.garsazo.media.SoundManager;
import com.garsazo.sapi.Label;

import usercode.Game;

public class StartInPortugueseTest {

	@Test
	public void portugueseWithSoundsThenTheMenuOnAKey() {
		Game.start();
		Game.waitForState(LanguageScreen.class);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// One step down from the first entry selects language index 1.
		assertEquals(1, GameMap.selLanguage);
		SoundsScreen sounds = Game.waitForState(SoundsScreen.class);
		assertEquals("Ligar os sons?", sounds.confirmationLabel.getText().getNativeString());

		Game.press(Game.SELECT);
		Game.waitForState(Splash.class);
		assertTrue(SoundManager.soundsOn);
		// A key press ends the splash early, so the menu appears without waiting.
		Game.press(Game.RIGHT);
		Menu menu = MenuTest.menu(Menu.TYPE_MAIN_MENU);
		assertEquals("Jogar", ((Label) menu.menu.children[0].children[0]).getText().getNativeString());
	}
}
