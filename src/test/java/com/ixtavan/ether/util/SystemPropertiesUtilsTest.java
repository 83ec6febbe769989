/*
 * Checks that replaceProperty substitutes system properties that are set, keeps unknown
 * placeholders as written, and returns null for null.
 */
package com.ixtavan.ether.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SystemPropertiesUtilsTest {

	@Test
	public void replacesSetPropertiesAndLeavesTheRest() {
		assertEquals(System.getProperty("java.io.tmpdir") + "/ether/${no.such.property}",
				SystemPropertiesUtils.replaceProperty("${java.io.tmpdir}/ether/${no.such.property}"));
		assertNull(SystemPropertiesUtils.replaceProperty(null));
	}
}
