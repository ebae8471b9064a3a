// Stand-in for the Quararix BI framework (the host program): only what the module calls.
package quararix.util;

import javax.servlet.ServletContext;

public final class CommonUtil {

	private static final CommonUtil INSTANCE = new CommonUtil();

	public static CommonUtil getInstance() {
		return INSTANCE;
	}

	/** The key of a setting in the host's config file: the plain name here, one webapp per host. */
	public String getConfigKeyName(ServletContext context, String name) {
		return name;
	}
}
