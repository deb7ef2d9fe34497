/*
 * Rotates the screen by calling WindowManager.sizeChanged and checks that the options menu and the
 * help screen come back as new state objects laid out for 640x480. The After method resizes to
 * 480x640 again, so each test starts upright.
 */
package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.garsazo.engine.WindowManager;
import com.garsazo.states.State;
import com.garsazo.utils.Utils;

import usercode.Game;
import usercode.controls.TextScreenPopup;

public class FlipTest {

	@After
	public void standUp() {
		resize(480, 640);
	}

	@Test
	public void theMenuComesBackLaidOutForTheNewSize() {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Menu before = MenuTest.menu(Menu.TYPE_OPTIONS_MENU);

		resize(640, 480);
		Menu after = MenuTest.menu(Menu.TYPE_OPTIONS_MENU);
		assertNotSame(before, after);
		assertEquals(640, Utils.SCREEN_WIDTH);
		assertEquals(480, Utils.SCREEN_HEIGHT);
		// Centred across the new width: a menu 400 wide must start at left 120.
		assertEquals((640 - after.menu.bounds.width) / 2, after.menu.bounds.left);
	}

	@Test
	public void theHelpComesBackWithItsTextAboveTheSoftBar() {
		Game.toMainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		TextScreen before = Game.waitForState(TextScreen.class);

		resize(640, 480);
		Game.waitFor("the help again", () -> Game.state() instanceof TextScreen && Game.state() != before, 5000);
		TextScreen after = Game.waitForState(TextScreen.class);
		assertEquals(TextScreen.TYPE_HELP, TextScreen.type);
		TextScreenPopup text = (TextScreenPopup) MenuTest.text(after).parent;
		assertTrue(text.bounds.top >= 0);
		assertTrue(text.bounds.getBottom() <= after.parentControl.bounds.height);
		// Of the 480 pixels of height, 30 are left out of the screen's parent control.
		assertEquals(480 - 30, after.parentControl.bounds.height);
	}

	/** The canvas gets a new size, as MicroEmulator tells it when its display is resized. */
	static void resize(int width, int height) {
		State before = Game.state();
		WindowManager.getInstance().sizeChanged(width, height);
		// Comparing with the state from before the resize keeps the wait from ending on the old
		// screen or on the FlipScreen shown in between.
		Game.waitFor("the screen again", () -> Game.state() != before && !(Game.state() instanceof FlipScreen), 5000);
		Game.frames(3);
	}
}
