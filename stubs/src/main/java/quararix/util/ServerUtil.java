// Stand-in for the Quararix BI framework (the host program): only what the module calls.
package quararix.util;

public final class ServerUtil {

	public static String getProductName() {
		return "Quararix";
	}

	public static String getProductNameLowerCase() {
		return getProductName().toLowerCase();
	}
}
