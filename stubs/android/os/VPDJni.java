package android.os;

/**
 * Stand-in for the device firmware's JNI class, which only the device has.
 * The versions come from the Java system properties vpd.softVersion and
 * vpd.hardVersion (null when unset); the device is never activated here.
 * Not packaged: a device brings its own android.os.VPDJni.
 */
public class VPDJni {

	public byte[] getSoftVersion() {
		return bytes(System.getProperty("vpd.softVersion"));
	}

	public byte[] getHardVersion() {
		return bytes(System.getProperty("vpd.hardVersion"));
	}

	/** 0: activated; non-zero: not activated */
	public int isActivated() {
		return 1;
	}

	private static byte[] bytes(String value) {
		return value == null ? null : value.getBytes();
	}
}
