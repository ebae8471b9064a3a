// Stand-in for the Quararix BI framework (the host program): only what the module calls, and the setter the start uses.
package quararix.util;

import javax.servlet.ServletContext;

public final class ConfigHelper {

	private static final ConfigHelper INSTANCE = new ConfigHelper();

	private ServletContext context;

	public static ConfigHelper getInstance() {
		return INSTANCE;
	}

	/** The host's config properties file: -Dquararix.config.file, else config.properties in the working directory. */
	public String getConfigPropFileName() {
		return System.getProperty("quararix.config.file", "config.properties");
	}

	public ServletContext getContext() {
		return context;
	}

	public void setContext(ServletContext context) {
		this.context = context;
	}
}
