/*
 * Drives the main menu with the distributor's list on the class path. It checks that the main menu
 * has six entries, that the More games screen shows a sprite and the listed description, and that
 * selecting the entry sends the link through the emulator's message listener. The right soft key
 * then leads back to the main menu.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.sapi.Label;
import com.garsazo.sapi.SpriteControl;

import usercode.Game;

/** Runs with the distributor's list (stubs/gmg) on the class path, see pom.xml. */
public class MoreGamesTest {

	@Test
	public void moreGamesShowsTheEntryAndOpensItsLink() {
		// Without gmg.txt on the class path the test is skipped rather than failed.
		assumeTrue(MoreGamesTest.class.getResource("/gmg.txt") != null);
		// A synchronized list, because waitFor polls it while the listener adds to it.
		List<String> messages = new Vector<>();
		Message.addListener((level, title, text, error) -> messages.add(text));

		Menu menu = Game.toMainMenu();
		assertEquals(Menu.TYPE_MAIN_MENU_MG, Menu.type);
		assertEquals(6, menu.menu.childrenCount);
		Game.press(Game.UP); // from Play round to Exit, then up to More games
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		menu = MenuTest.menu(Menu.TYPE_MORE_GAMES);
		assertTrue(menu.parentControl.children[1] instanceof SpriteControl);
		assertEquals("Brain Teasers: more puzzles for your phone, from the makers of IQ Booster Logic.",
				((Label) menu.parentControl.children[2]).getText().getNativeString());

		Game.press(Game.SELECT);
		// The link counts as opened once any message text contains it, waited for up to 5000 ms.
		Game.waitFor("the link", () -> messages.toString().contains("http://www.example.com/games/brain-teasers"), 5000);
		Game.press(Game.SOFT_RIGHT);
		MenuTest.menu(Menu.TYPE_MAIN_MENU_MG);
	}
}
