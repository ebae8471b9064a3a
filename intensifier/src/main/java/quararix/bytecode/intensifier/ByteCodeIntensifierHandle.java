/*
 * Attaches to the running JVM to load an agent jar, then keeps the Instrumentation that the agent
 * hands over so that classes can be redefined and jars added to the system class loader search
 * path. A single lazily created instance holds that state. initInstrumentationByAgentMain must
 * store the Instrumentation before init reaches its own appendToSystemClassLoaderSearch call, and
 * until then the other two methods throw.
 */
package quararix.bytecode.intensifier;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.management.ManagementFactory;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * 数据库字节码增强 ：通过 Instrumentation 注册 ClassFileTransformer 进行字节码修改
 *
 */
public class ByteCodeIntensifierHandle {
	
	private static final Logger LOG = Logger.getLogger(ByteCodeIntensifierModule.class);
	
	/**
	 * Set only after a fully successful init, so later calls return true at once, while a failed
	 * init can be tried again.
	 */
	private boolean isInit = false;
	
	/**
	 * Null until initInstrumentationByAgentMain runs; redefineClasses and
	 * appendToSystemClassLoaderSearch check it before use.
	 */
	private Instrumentation instrumentation = null;
	
	private ByteCodeIntensifierHandle(){
	}
	
	/**
     * 静态内部类实现单例
     */
	private static class SingletonInnerClassHolder {
        private static final ByteCodeIntensifierHandle instance = new ByteCodeIntensifierHandle();
    }
	
	public static ByteCodeIntensifierHandle getInstance(){
		return SingletonInnerClassHolder.instance;
	}
	
	/**
	 * init
	 * @param agentJarFile
	 * @param intensifierJarFile
	 * @return boolean false fail, true success
	 */
	public boolean init(File agentJarFile, File intensifierJarFile){
		
		if(isInit){
			return true;
		}
		
		QuararixVirtualMachine vm = null;
		
		try {
			
			//1) 获取进程pid
			String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
	        // The runtime name has the form pid@host, e.g. "12345@host" gives "12345"; a name
	        // without '@' makes substring throw, and the catch turns that into false.
	        String pid = nameOfRunningVM.substring(0, nameOfRunningVM.indexOf('@'));
	        
	        //2) attach 到当前 jvm 并加载 agent jar
			vm = QuararixVirtualMachine.attach(pid);
			if(vm == null){
				return false;
			}
			
			LOG.info("agentPath --> " + agentJarFile.getAbsolutePath());
			vm.loadAgent(agentJarFile.getAbsolutePath());
			
			//3) append to system class loader
			appendToSystemClassLoaderSearch(new JarFile(intensifierJarFile));
			
			isInit = true;
			
		} catch (Exception e) {
			
			LOG.error("ByteCodeIntensifierHandle init fail, message -> " + e.getMessage());
			
			return false;
		}
		finally{
			// Runs on success and on failure, so the attach handle is always released and both
			// temporary jars are marked for deletion at JVM exit.
			try {
				if(vm != null){
					vm.detach();
				}
			} catch (Exception e) {
				LOG.error("ByteCodeIntensifierHandle init vm.detach() fail, message -> " + e.getMessage());
			}
			
			//删除临时jar包
			if(intensifierJarFile != null) intensifierJarFile.deleteOnExit();
			
			//删除临时jar包
			if(agentJarFile != null) agentJarFile.deleteOnExit();
		}
		
		return true;
	}
	
	/**
	 * 通过agentMain 初始化instrumentation
	 * @param instrumentation
	 */
	public void initInstrumentationByAgentMain(Instrumentation instrumentation){
		this.instrumentation = instrumentation;
		// The transformer is registered here, so it only sees classes loaded or redefined after
		// this call.
		this.instrumentation.addTransformer(new ByteCodeIntensifierTransformer());
	}
	
	/**
	 * redefineClasses
	 * @param classDefinitions
	 * @throws UnmodifiableClassException
	 * @throws ClassNotFoundException
	 */
	public void redefineClasses(ClassDefinition... classDefinitions) throws UnmodifiableClassException, ClassNotFoundException {
		if (instrumentation == null) {
			LOG.error("instrumentation is null, agent un init or init fail");
			throw new ClassNotFoundException("instrumentation is null, agent un init or init fail");
		}
		instrumentation.redefineClasses(classDefinitions);
	}

	/**
	 * appendToSystemClassLoaderSearch
	 * @param jarfile
	 * @throws Exception
	 */
	public void appendToSystemClassLoaderSearch(JarFile jarfile) throws Exception {
		if (instrumentation == null) {
			LOG.error("instrumentation is null, agent un init or init fail");
			throw new Exception("instrumentation is null, agent un init or init fail");
		}
		instrumentation.appendToSystemClassLoaderSearch(jarfile);
	}
	
}
