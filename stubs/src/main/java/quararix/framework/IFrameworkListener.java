// Stand-in for the Quararix BI framework (the host program): only what the module calls.
package quararix.framework;

public interface IFrameworkListener {

	void afterStartup();
}
