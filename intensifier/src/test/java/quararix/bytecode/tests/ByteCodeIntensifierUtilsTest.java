package quararix.bytecode.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import quararix.bytecode.intensifier.ByteCodeIntensifierHandle;
import quararix.bytecode.intensifier.ByteCodeIntensifierModule;
import quararix.bytecode.intensifier.ByteCodeIntensifierUtils;

/** run-time redefinition through the handle that the module's own start initialises in this JVM */
public class ByteCodeIntensifierUtilsTest {

	public static class Greeter {
		public String greet() {
			return "hello";
		}
	}

	@Test
	public void insertsAfterAMethodOnceTheModuleHasStarted() throws Exception {
		String uninit = "instrumentation is null, agent un init or init fail";
		try {
			ByteCodeIntensifierHandle.getInstance().redefineClasses();
			fail();
		} catch (ClassNotFoundException e) {
			assertEquals(uninit, e.getMessage());
		}
		try {
			ByteCodeIntensifierHandle.getInstance().appendToSystemClassLoaderSearch(null);
			fail();
		} catch (Exception e) {
			assertEquals(uninit, e.getMessage());
		}

		ByteCodeIntensifierModule module = ByteCodeIntensifierModule.getInstance();
		module.setSystemConfigService(key -> null);
		module.afterStartup();

		String greeter = Greeter.class.getName();
		ByteCodeIntensifierUtils.intensifierAfter(greeter, "greet", "{ $_ = $_ + \", intensified\"; }");
		assertEquals("hello, intensified", new Greeter().greet());
		try {
			ByteCodeIntensifierUtils.intensifierAfter(greeter, "greet", "{ $_ = $_ + \" twice\"; }");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().endsWith("method has intensifier"));
		}
		assertEquals("hello, intensified", new Greeter().greet());
	}
}
