/*
 * Exercises the sapi controls and RawAnimation painting with no emulator and no screen:
 * PaintHandler.g is set to a graphics stub that records only its last fillRect. The tests cover
 * removing the last child from a list of ten, a colour SpriteControl filling its area in its own
 * coordinates, a rectangle animation control keeping its colour, and painting frames whose atom or
 * sprite has nothing to draw.
 */
package com.garsazo.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsazo.engine.Rectangle;
import com.garsazo.lcdui.PaintHandler;
import com.garsazo.lcdui.RawAnimation;
import com.garsazo.utils.AString;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The controls and animations on their own, without a screen: a graphics that notes what is filled. */
public class ControlTest {

	/** Notes the last rectangle filled. */
	static class FillNotingGraphics extends Graphics {
		/**
		 * Null until the first fillRect; each call replaces it, so a test sees only the last fill.
		 */
		Rectangle filled;

		/**
		 * A no-op, since the tests look only at what is filled.
		 */
		public void setColor(int color) {
		}

		public void fillRect(int x, int y, int width, int height) {
			filled = new Rectangle(x, y, width, height);
		}
	}

	@Test
	public void theTenthOfTenChildrenIsRemoved() {
		Control parent = new Control(new Rectangle(0, 0, 100, 100));
		Control[] children = new Control[10];
		for (int i = 0; i < children.length; i++) {
			children[i] = new Control(new Rectangle(i * 10, 0, 10, 10));
			parent.addChildControl(children[i]);
		}
		// Taking out index 9 must clear that slot and the child's parent link, and must leave
		// index 8 in place.
		parent.removeChildControl(children[9]);
		assertEquals(9, parent.childrenCount);
		assertNull(parent.children[9]);
		assertNull(children[9].parent);
		assertEquals(children[8], parent.children[8]);
	}

	@Test
	public void aColourControlFillsItsOwnArea() {
		FillNotingGraphics g = new FillNotingGraphics();
		PaintHandler.g = g;
		new SpriteControl(new Rectangle(40, 30, 20, 10), 0xFFFFFF).paint(); // painted in its own coordinates
		assertEquals("[0,0,20,10]", g.filled.toString());
	}

	@Test
	public void aRectangleKeepsItsGreenAndBlue() {
		RawAnimation ani = new RawAnimation();
		ani.controls = new short[9];
		ani.controls[0] = RawAnimation.TYPE_RECTANGLE;
		AnimationControl rectangle = new AnimationControl(RawAnimation.TYPE_RECTANGLE, ani, 0);
		rectangle.setColor(0x40C0A0);
		assertEquals(0x40C0A0, rectangle.getColor());
	}

	@Test
	public void aFramePaintedInADirtyAreaSkipsAnAtomAndAMissingSprite() {
		RawAnimation ani = new RawAnimation();
		// frame 0: an atom (after a label's text in the references); frame 1: a sprite that is not loaded
		ani.frames = new short[][] {{100, 0}, {100, 9}};
		ani.controls = new short[] {RawAnimation.TYPE_ATOM, 0, 0, 0, 0, 0, 0, 0, 0, RawAnimation.TYPE_SPRITE, 0, 0, 1};
		ani.references = new Object[] {new AString("text"), null};
		// Nothing is asserted: the test passes as long as painting either frame over the whole
		// 480x640 area throws nothing.
		ani.paintFrame(0, new Rectangle(0, 0, 480, 640));
		ani.paintFrame(1, new Rectangle(0, 0, 480, 640));
	}
}
