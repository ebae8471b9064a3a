// Stand-in for the Quararix BI framework (the host program): only what the module calls.
package quararix.framework;

import javax.servlet.ServletContext;

public interface IFramework {

	ServletContext getServletContext();
}
