// Stand-in for the start of the Quararix BI server: it does the host's part and no more, as the servlet
// container and the framework would, then runs SQL statements so that the module's guard can be seen at work.
// Usage: Launcher <webapp folder, whose classes/ and lib/ play WEB-INF's> <JDBC URL> [<SQL statement> ...]
// For each statement it prints one line: "=> " and the update count, or the SQLException's message.
package quararix.framework;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import quararix.config.ISystemConfigService;
import quararix.util.ConfigHelper;

public final class Launcher {

	public static void main(String[] args) throws Exception {
		File webapp = new File(args[0]).getCanonicalFile();

		// the webapp's class loader over classes/ and lib/*.jar, under the container's (system) loader
		List<URL> urls = new ArrayList<>();
		urls.add(new File(webapp, "classes").toURI().toURL());
		File[] jars = new File(webapp, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			urls.add(jar.toURI().toURL());
		}
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader());
		Thread.currentThread().setContextClassLoader(loader);

		// getResource("/WEB-INF/...") resolves against the webapp folder
		ServletContext context = (ServletContext) Proxy.newProxyInstance(Launcher.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, a) -> "getResource".equals(method.getName())
						? new File(webapp, ((String) a[0]).replaceFirst("^/WEB-INF/", "")).toURI().toURL() : null);
		ConfigHelper.getInstance().setContext(context);

		Class<?> moduleClass = loader.loadClass("quararix.bytecode.intensifier.ByteCodeIntensifierModule");
		Object module = moduleClass.getMethod("getInstance").invoke(null);
		moduleClass.getMethod("setFramework", IFramework.class).invoke(module, (IFramework) () -> context);
		moduleClass.getMethod("setSystemConfigService", ISystemConfigService.class).invoke(module,
				(ISystemConfigService) System::getProperty);
		((IModule) module).activate();
		((IFrameworkListener) module).afterStartup();

		// one statement a connection: after the guard refuses a file, a MySQL connection is out of step
		for (int i = 2; i < args.length; i++) {
			try (Connection connection = DriverManager.getConnection(args[1]);
					Statement statement = connection.createStatement()) {
				System.out.println("=> " + statement.executeUpdate(args[i]));
			} catch (SQLException e) {
				System.out.println("=> " + e.getMessage());
			}
		}
	}
}
