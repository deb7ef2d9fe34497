/*
 * Checks that Utils.splitStrings turns ten separators into eleven parts and keeps the last part
 * whole.
 */
package com.garsazo.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void splitStringsTakesTenSeparators() {
		AString[] parts = Utils.splitStrings(new AString("0,1,2,3,4,5,6,7,8,9,10"), new AString(","));
		assertEquals(11, parts.length);
		assertEquals("10", parts[10].getNativeString());
	}
}
