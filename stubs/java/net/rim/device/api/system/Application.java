/*
 * Stand-in for the BlackBerry (RIM) API class net.rim.device.api.system.Application,
 * which is only on BlackBerry phones. It holds the members the game calls
 * (com.garsazo.engine.AMAMIDlet): the running application keeps its key listeners
 * and whether key-up events are wanted; in MicroEmulator the keys reach the canvas
 * directly, and tests hand them to the listeners.
 */
package net.rim.device.api.system;

import java.util.Vector;

public class Application {

	private static final Application application = new Application();

	private final Vector keyListeners = new Vector();

	private boolean keyUpEvents;

	public static Application getApplication() {
		return application;
	}

	public void addKeyListener(KeyListener listener) {
		keyListeners.addElement(listener);
	}

	public final void enableKeyUpEvents(boolean enable) {
		keyUpEvents = enable;
	}
}
