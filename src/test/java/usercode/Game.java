package usercode;

import static org.junit.Assert.fail;

import com.garsazo.engine.Controller;
import com.garsazo.engine.WindowManager;
import com.garsazo.states.State;
import com.garsazo.states.StateMachine;

import usercode.states.GameMap;
import usercode.states.LanguageScreen;
import usercode.states.LoadingScreen;
import usercode.states.Menu;
import usercode.states.Popup;
import usercode.states.SoundsScreen;
import usercode.states.Splash;
import usercode.states.TimeResults;

/**
 * Runs the game once per test JVM in MicroEmulator (headless, on the system class loader, so the tests
 * see the game's statics) and drives it the way a player does: keys through the BlackBerry key listener.
 */
public final class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -8;
	public static final int SOFT_LEFT = 268566528, SOFT_RIGHT = 1769472, STAR = 0x410000;

	/**
	 * Only read and set inside the synchronized start, so the emulator is launched at most once
	 * per JVM.
	 */
	private static boolean started;

	private Game() {
	}

	/** Starts the MIDlet, once. */
	public static synchronized void start() {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "blackberry/device.xml",
					"com.garsazo.engine.AMAMIDlet"});
		}
	}

	/**
	 * From wherever the game is to the main menu: the start screens (English, sounds off, splash), or back
	 * from a game and its menu.
	 */
	public static Menu toMainMenu() {
		start();
		// Twenty rounds bound the walk through the start screens; each round deals with one
		// screen, then waits.
		for (int i = 0; i < 20; i++) {
			State s = state();
			// Any menu type up to TYPE_MAIN_MENU_MG counts, so the main menu is accepted with or
			// without More games.
			if (s instanceof Menu && Menu.type <= Menu.TYPE_MAIN_MENU_MG) {
				return waitForState(Menu.class);
			} else if (s == null || s instanceof LoadingScreen) {
				frames(5);
			} else if (s instanceof LanguageScreen || s instanceof Splash || s instanceof Popup) {
				press(SELECT);
			} else {
				press(SOFT_RIGHT); // no sounds; back from a game or a menu
			}
			frames(3);
		}
		fail("the main menu was not reached (current state: " + state() + ")");
		// fail throws, so this return is never reached.
		return null;
	}

	/** The game map, through the main menu's Play. */
	public static GameMap openGameMap() {
		toMainMenu();
		press(SELECT);
		return waitForState(GameMap.class);
	}

	/** Starts a mini-game from the game map (its index in General.MG_*) and closes its intro or round popup. */
	public static <T extends State> T startMinigame(int index, Class<T> type) {
		openGameMap();
		for (int i = 0; i < index; i++) {
			press(RIGHT);
		}
		press(SELECT);
		waitFor("the popup of " + type.getSimpleName(), () -> state() instanceof Popup, 10000);
		// Select is pressed until no popup is current, so an intro followed by a round popup is
		// also closed.
		while (state() instanceof Popup) {
			press(SELECT);
			frames(2);
		}
		return waitForState(type);
	}

	/** From a game's results, through the time of each round, to the game map. */
	public static GameMap resultsToMap() {
		press(SELECT);
		waitForState(TimeResults.class);
		press(SELECT);
		return waitForState(GameMap.class);
	}

	/** A key pressed and released on the phone, then a few frames for the game to take it in. */
	public static void press(int keyCode) {
		// Down and up go straight to the window manager, so a single press never repeats.
		WindowManager.getInstance().keyDown(keyCode, 0);
		WindowManager.getInstance().keyUp(keyCode, 0);
		frames(3);
	}

	/** Waits for the game loop to run about that many frames. */
	public static void frames(int count) {
		// A frame is taken as 20 ms of the game's own clock, not wall time: 5 frames wait for the
		// clock to advance 100 ms.
		long until = Controller.getAppCurentTime() + count * 20L;
		waitFor("frames", () -> Controller.getAppCurentTime() >= until, 5000);
	}

	public static State state() {
		// A negative handler means no state is current yet, as during start-up.
		return StateMachine.currentStateHandler < 0 ? null : StateMachine.getCurrentState();
	}

	/** Waits until the current state is one of that class. */
	public static <T extends State> T waitForState(Class<T> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(state()), 10000);
		frames(2); // the state is current before its entry is done
		return type.cast(state());
	}

	public static void waitFor(String what, java.util.function.BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before each sleep, so one that already holds returns at
			// once.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (current state: " + state() + ")");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}
}
