package quararix.bytecode.intensifier;

import java.lang.instrument.Instrumentation;

/**
 * agent：ByteCodeIntensifierHandle.init 将其加载到当前 jvm，把 Instrumentation 交给 ByteCodeIntensifierHandle
 *
 */
public class RedefineClassAgent {

	/**
	 * agentmain
	 * The JVM loads the agent through the system class loader, while the module may live in a webapp's
	 * class loader: reach the loaded ByteCodeIntensifierHandle by name and by reflection.
	 * @param args
	 * @param inst
	 * @throws Exception
	 */
	public static void agentmain(String args, Instrumentation inst) throws Exception {
		for (Class<?> clazz : inst.getAllLoadedClasses()) {
			if ("quararix.bytecode.intensifier.ByteCodeIntensifierHandle".equals(clazz.getName())) {
				Object handle = clazz.getMethod("getInstance").invoke(null);
				clazz.getMethod("initInstrumentationByAgentMain", Instrumentation.class).invoke(handle, inst);
			}
		}
	}
}
