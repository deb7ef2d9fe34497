/*
 * Stand-in for the BlackBerry (RIM) API interface net.rim.device.api.system.KeyListener,
 * which is only on BlackBerry phones. It holds the members the game implements
 * (com.garsazo.engine.WindowManager) and nothing more.
 */
package net.rim.device.api.system;

public interface KeyListener {

	boolean keyChar(char key, int status, int time);

	boolean keyDown(int keycode, int time);

	boolean keyRepeat(int keycode, int time);

	boolean keyStatus(int keycode, int time);

	boolean keyUp(int keycode, int time);
}
