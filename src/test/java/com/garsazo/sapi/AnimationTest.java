/*
 * Checks that a key-blocking animation run does not leave the keys locked. A blocking run that is
 * stopped and then followed by a non-blocking single-frame start must leave Utils.KEYS_ACTIVE
 * true.
 */
package com.garsazo.sapi;

import static org.junit.Assert.assertTrue;

import com.garsazo.engine.Rectangle;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;

import usercode.Game;

public class AnimationTest {

	@BeforeClass
	public static void atTheMainMenu() {
		Game.toMainMenu(); // the engine runs the animation's timer
	}

	@Test
	public void aSingleFrameAfterAKeyBlockingRunLeavesTheKeysActive() {
		RawAnimation ani = new RawAnimation();
		ani.frames = new short[][] {{100}, {100}};
		Animation animation = new Animation(ani, new Rectangle(0, 0, 10, 10));
		// The true here makes this run block the keys; the later start passes false.
		animation.start(0, Animation.FORWARD, Animation.ONCE, true);
		animation.stop(); // as at its end
		assertTrue(Utils.KEYS_ACTIVE);
		animation.start(1, Animation.FORWARD, Animation.FRAME, false);
		assertTrue(Utils.KEYS_ACTIVE);
		animation.dispose();
	}
}
