package usercode.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import com.garsazo.engine.ResourceManager;
import com.garsazo.engine.WindowManager;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.sapi.Control;

import usercode.Game;
import usercode.General;
import usercode.controls.GameIcon;

public class GameMapTest {

	/** Arrows and taps move the focus over the six games in the map's order; select starts the focused one. */
	@Test
	public void movesTheFocusAndStartsTheFocusedGame() throws Exception {
		Game.toMainMenu();
		General.init();
		GameMap map = Game.openGameMap();
		GameIcon[] icons = (GameIcon[]) field(map, "icons");
		int[] order = {646, 645, 648, 647, 644, 643}; // Road Blocks, Parking, Sky Math, Sequence, Links, Labyrinth
		for (int i = 0; i < order.length; i++) {
			RawAnimation icon = (RawAnimation) field(icons[i], "raw");
			// Each icon must show its game's sprite, the same instance ResourceManager holds, in
			// the order given above.
			assertSame(ResourceManager.getSprite(order[i]), icon.getControl(0, 1).getSprite());
		}

		// From icon 0: right goes to 1, down a row of three to 4, left to 3, and up back to 0.
		int[] keys = {Game.RIGHT, Game.DOWN, Game.LEFT, Game.UP};
		int[] focus = {1, 4, 3, 0}; // three icons a row
		for (int i = 0; i < keys.length; i++) {
			Game.press(keys[i]);
			assertEquals(focus[i], ((Byte) field(map, "focusedItem")).intValue());
		}
		tap(icons[2]);
		// The tap must focus icon 2, Sky Math in the map's order, which the select below then
		// starts.
		assertEquals(2, ((Byte) field(map, "focusedItem")).intValue());

		WindowManager.getInstance().keyDown(Game.SELECT, 0); // only the state that starts is looked at, not its screen
		WindowManager.getInstance().keyUp(Game.SELECT, 0);
		Game.waitFor("Sky Math", () -> Game.state() instanceof SkyMath, 10000);
		assertEquals(General.MG_SKYMATH, General.currentMinigame);
	}

	/**
	 * Finds only fields declared in the owner's own class, not inherited ones.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A tap in the middle of the control, through the canvas the way the phone delivers it. */
	static void tap(Control c) throws Exception {
		// Centred across and a quarter of the height down: bounds 0,0,100,80 are tapped at 50,20.
		int x = c.bounds.left + c.bounds.width / 2, y = c.bounds.top + c.bounds.height / 4;
		for (String name : new String[] {"pointerPressed", "pointerReleased"}) {
			// The pointer methods are not public, so they are reached by reflection.
			Method m = WindowManager.class.getDeclaredMethod(name, int.class, int.class);
			m.setAccessible(true);
			m.invoke(WindowManager.getInstance(), x, y);
		}
		Game.frames(3);
	}
}
