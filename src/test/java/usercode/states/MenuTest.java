/*
 * Drives the main, options, help, about and map menus with keys and touches, and checks where each
 * choice leads. The static helpers are shared with FlipTest: menu waits for a menu of one type,
 * text finds the help or about label, savedRecord reads the record store, and pointer calls the
 * canvas's pointer methods by reflection. Most tests end back on a menu, because later tests in
 * the same emulator carry on from whatever state is left.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.Rectangle;
import com.garsazo.engine.WindowManager;
import com.garsazo.io.RMSControl;
import com.garsazo.media.SoundManager;
import com.garsazo.sapi.Control;
import com.garsazo.sapi.Label;

import usercode.Game;
import usercode.General;
import usercode.controls.TextScreenPopup;

public class MenuTest {

	@Test
	public void playOpensTheGameMapAndThereIsNoMoreGamesWithoutTheList() {
		Menu menu = Game.toMainMenu();
		// With no list on the class path, hasIGA is false and the main menu has five entries.
		assertFalse(AMAMIDlet.hasIGA);
		assertEquals(Menu.TYPE_MAIN_MENU, Menu.type);
		assertEquals(5, menu.menu.childrenCount);
		Game.press(Game.SELECT);
		Game.waitForState(GameMap.class);
	}

	@Test
	public void soundAsksAgainAndComesBackToTheOptions() {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		menu(Menu.TYPE_OPTIONS_MENU);
		Game.press(Game.SELECT);
		Game.waitForState(SoundsScreen.class);
		Game.press(Game.SELECT);
		menu(Menu.TYPE_OPTIONS_MENU);
		assertTrue(SoundManager.soundsOn);

		Game.press(Game.SELECT);
		Game.waitForState(SoundsScreen.class);
		Game.press(Game.SOFT_RIGHT);
		menu(Menu.TYPE_OPTIONS_MENU);
		assertFalse(SoundManager.soundsOn);

		Game.press(Game.SOFT_RIGHT);
		menu(Menu.TYPE_MAIN_MENU);
	}

	@Test
	public void resetAsksFirstThenClearsTheSavedProgress() {
		Game.toMainMenu();
		// 0x3F sets the low six bits, so the reset has saved progress to clear.
		General.level = General.LEVEL_HARD;
		General.minigamesCompleted[0] = 0x3F;
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		menu(Menu.TYPE_OPTIONS_MENU);
		// Entering the options menu has already saved the hard level as byte 0.
		assertEquals(General.LEVEL_HARD, savedRecord()[0]);

		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitForState(ResetScreen.class);
		// Soft right declines, so both the saved level and the live level stay hard.
		Game.press(Game.SOFT_RIGHT);
		menu(Menu.TYPE_OPTIONS_MENU);
		assertEquals(General.LEVEL_HARD, savedRecord()[0]);
		assertEquals(General.LEVEL_HARD, General.level);

		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitForState(ResetScreen.class);
		// Select confirms, and the record is rewritten with the easy level and no completed games.
		Game.press(Game.SELECT);
		menu(Menu.TYPE_OPTIONS_MENU);
		byte[] record = savedRecord();
		assertEquals(General.LEVEL_EASY, record[0]);
		// Byte 0 holds the level and one byte follows per wasPopupShown entry, so with six entries
		// this reads index 7.
		assertEquals(0, record[1 + General.wasPopupShown.length]); // the easy level's completed games
		assertEquals(General.LEVEL_EASY, General.level);
	}

	@Test
	public void helpScrollsWithTheDownKeyAndADrag() throws Exception {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Label text = text(Game.waitForState(TextScreen.class));
		assertEquals(TextScreen.TYPE_HELP, TextScreen.type);
		assertEquals(0, text.getScrollPosition());

		Game.press(Game.DOWN);
		int byKey = text.getScrollPosition();
		assertTrue(byKey > 0);
		assertTrue(text.parent.children[2].isVisible); // more below: the down arrow shows

		// Dragging up by 100 pixels must scroll further than the single key press did.
		pointer("pointerPressed", 240, 400);
		pointer("pointerDragged", 240, 300);
		pointer("pointerReleased", 240, 300);
		Game.frames(3);
		assertTrue(text.getScrollPosition() > byKey);

		while (text.getScrollPosition() < text.getScrollRange()) {
			Game.press(Game.DOWN);
		}
		// One more press at the end of the range, so the arrow is checked after a key at the
		// limit.
		Game.press(Game.DOWN);
		assertFalse(text.parent.children[2].isVisible); // at the end it hides

		Game.press(Game.SOFT_RIGHT);
		menu(Menu.TYPE_MAIN_MENU);
	}

	@Test
	public void aboutShowsTheVersion() {
		Game.toMainMenu();
		Game.press(Game.UP); // from Play round to Exit, then up to About
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		String about = text(Game.waitForState(TextScreen.class)).getText().getNativeString();
		assertEquals(TextScreen.TYPE_ABOUT, TextScreen.type);
		assertTrue(about, about.contains("Version 1.0.0"));
		assertFalse(about.contains("{v}"));
	}

	@Test
	public void theMapsMenuGoesBackToTheMapTheIqScoreAndTheMainMenu() {
		Game.openGameMap();
		Game.press(Game.SOFT_RIGHT);
		assertEquals(4, menu(Menu.TYPE_FEATURES_MENU).menu.childrenCount);
		General.currentMinigame = -1; // no unfinished game: Continue opens the map
		Game.press(Game.SELECT);
		Game.waitForState(GameMap.class);

		Game.press(Game.SOFT_RIGHT);
		menu(Menu.TYPE_FEATURES_MENU);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitForState(GameMap.class);

		Game.press(Game.SOFT_RIGHT);
		menu(Menu.TYPE_FEATURES_MENU);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitForState(IQResult.class);
		Game.press(Game.SOFT_RIGHT);
		menu(Menu.TYPE_FEATURES_MENU);

		Game.press(Game.UP);
		Game.press(Game.SELECT);
		menu(Menu.TYPE_MAIN_MENU);
	}

	@Test
	public void theTwoOptionsSitTogetherInTheMiddle() {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertTwoOptionsTogether(menu(Menu.TYPE_OPTIONS_MENU).menu);
		Game.press(Game.SOFT_RIGHT);
		menu(Menu.TYPE_MAIN_MENU);
	}

	/** Two options, one under the other a few pixels apart, as far from the top of their list as from its bottom. */
	static void assertTwoOptionsTogether(Control list) {
		Rectangle first = list.children[0].bounds, second = list.children[1].bounds;
		// The gap must be under a quarter of the first option's height: for options 40 tall, 9
		// pixels passes and 10 fails.
		assertTrue("gap " + (second.top - first.getBottom()), second.top - first.getBottom() < first.height / 4);
		// The space above the first option and the space below the second, measured in the list's
		// coordinates, may differ by less than that same quarter.
		assertTrue("above " + first.top + ", below " + (list.bounds.height - second.getBottom()),
				Math.abs(list.bounds.height - second.getBottom() - first.top) < first.height / 4);
	}

	/** Waits for the menu of that type. */
	static Menu menu(byte type) {
		// Menu.type is static, so it is checked together with the state's class; waitForState then
		// lets the menu's entry finish.
		Game.waitFor("the menu of type " + type, () -> Game.state() instanceof Menu && Menu.type == type, 5000);
		return Game.waitForState(Menu.class);
	}

	/** The record the game keeps in the phone's record store. */
	static byte[] savedRecord() {
		return new RMSControl(General.RMS_NAME).loadData();
	}

	/** The text of the help or about screen. */
	static Label text(TextScreen screen) {
		// Returns the first child of the first TextScreenPopup among the screen's direct children,
		// and fails the test if there is none.
		for (int i = 0; i < screen.parentControl.childrenCount; i++) {
			if (screen.parentControl.children[i] instanceof TextScreenPopup) {
				return (Label) screen.parentControl.children[i].children[0];
			}
		}
		throw new AssertionError("no text on the screen");
	}

	/** A touch on the screen, as MicroEmulator passes it to the canvas. */
	static void pointer(String method, int x, int y) throws Exception {
		// Looked up and made accessible by reflection, then invoked on the WindowManager instance.
		Method m = WindowManager.class.getDeclaredMethod(method, int.class, int.class);
		m.setAccessible(true);
		m.invoke(WindowManager.getInstance(), x, y);
	}
}
