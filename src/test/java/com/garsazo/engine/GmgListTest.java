package com.garsazo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

import usercode.Game;

/** Runs with an unfinished distributor's list (src/test/gmg-unfinished) on the class path, see pom.xml. */
public class GmgListTest {

	@Test
	public void aPictureWithoutTextOrLinkIsLeftOut() {
		// Skipped when the unfinished list is not on the class path, so plain runs still pass.
		assumeTrue(GmgListTest.class.getResource("/gmg.txt") != null);
		Game.toMainMenu();
		assertTrue(AMAMIDlet.hasIGA);
		// Only the complete entry is counted.
		assertEquals(1, AMAMIDlet.GMG_NO);
		assertEquals(1, AMAMIDlet.gmg_images.size());
	}
}
