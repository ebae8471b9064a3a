// Stand-in for the Quararix BI framework (the host program): only what the module calls.
package quararix.config;

public interface ISystemConfigService {

	String getValue(String key);
}
