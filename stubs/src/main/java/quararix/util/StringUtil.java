// Stand-in for the Quararix BI framework (the host program): only what the module calls.
package quararix.util;

public final class StringUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
