/*
 * Checks the in-place AString replace and the static byte-array replace on texts where a partial
 * match at a repeated first byte must not hide the real match, and checks that an empty
 * replacement removes back-to-back occurrences.
 */
package com.garsazo.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AStringTest {

	@Test
	public void replaceFindsAPatternAfterARepeatOfItsFirstByte() {
		AString text = new AString("aab {{v} x");
		text.replace(new AString("ab"), new AString("X"));
		text.replace(new AString("{v}"), new AString("1.0"));
		assertEquals("aX {1.0 x", text.getNativeString());
		byte[][] version = {"1.0".getBytes()};
		assertEquals("Version {1.0", new String(AString.replace("Version {{v}".getBytes(), "{v}".getBytes(), version)));
	}

	@Test
	public void replaceByNothingTakesOutAdjacentPatterns() {
		AString text = new AString("ababx");
		text.replace(new AString("ab"), new AString(""));
		assertEquals("x", text.getNativeString());
	}
}
