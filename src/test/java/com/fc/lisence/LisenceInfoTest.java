/*
 * Checks how LisenceInfo reads the device versions through the VPDJni stub, which takes them from
 * JVM system properties.
 */
package com.fc.lisence;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LisenceInfoTest {

	@After
	public void tearDown() {
		// System properties are shared by the whole JVM, so each one set here is cleared before
		// other tests run.
		System.clearProperty("vpd.softVersion");
		System.clearProperty("vpd.hardVersion");
	}

	@Test
	public void showVersionsTakeTheThirdPartOfTheDeviceVersions() {
		LisenceInfo info = new LisenceInfo();
		// With no property set, the stub returns null bytes, and LisenceInfo still reports ""
		// rather than null.
		assertEquals("", info.getVersion());
		assertEquals("", info.getShowHardVersion());

		// Surrounding spaces are trimmed, and the show versions are the third dash-separated part:
		// "HW-1-B2" gives "B2".
		System.setProperty("vpd.softVersion", " T100-2-V3.1 ");
		System.setProperty("vpd.hardVersion", "HW-1-B2");
		assertEquals("T100-2-V3.1", info.getVersion());
		assertEquals("V3.1", info.getShowSoftVersion());
		assertEquals("B2", info.getShowHardVersion());

		System.setProperty("vpd.softVersion", "T100");
		System.setProperty("vpd.hardVersion", "HW1");
		// With no dash, the soft show version falls back to the whole string, but the hard one
		// becomes "".
		assertEquals("T100", info.getShowSoftVersion());
		assertEquals("", info.getShowHardVersion());
	}
}
