/*
 * Limits which local files the MySQL and MariaDB JDBC drivers may send to a server, by rewriting
 * driver methods at startup. When the framework calls afterStartup, init builds a comma-separated
 * list of allowed directories from configuration and a set of default folders, creating those
 * folders as needed. It then writes two temporary jars into the application's lib directory and
 * hands them to ByteCodeIntensifierHandle, which attaches an agent. The second jar carries
 * MySqlIoIntensifier and MariadbIntensifier with that list baked into verifyPathIsValid. Once the
 * handle is ready, each driver class gets a call into those helpers inserted, and any failure
 * along the way is logged and stops the remaining steps.
 */
package quararix.bytecode.intensifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

import quararix.bytecode.intensifier.jdbc.MariadbIntensifier;
import quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier;
import quararix.config.ISystemConfigService;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkListener;
import quararix.framework.IModule;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class ByteCodeIntensifierModule implements IModule, IFrameworkListener
{
	private static final Logger LOG = Logger.getLogger(ByteCodeIntensifierModule.class);
	private IFramework framework;
    /**
     * Must be set before afterStartup, because init reads the limit path from it outside any try
     * block.
     */
    private ISystemConfigService systemConfigService;
    
    /**
     * Driver classes patched by init, one name per supported driver generation; a name whose class
     * is absent only produces logged errors.
     */
    public static final String INTENSIFIER_MYSQL_V5 = "com.mysql.jdbc.MysqlIO";
    public static final String INTENSIFIER_MYSQL_V6 = "com.mysql.cj.jdbc.MysqlIO";
    public static final String INTENSIFIER_MYSQL_V8 = "com.mysql.cj.protocol.a.NativeProtocol";
    public static final String INTENSIFIER_MARIADB_V2 = "org.mariadb.jdbc.internal.com.read.dao.Results";
    public static final String INTENSIFIER_MARIADB_V3 = "org.mariadb.jdbc.message.client.QueryPacket";
    
    /**
     * 私有构造方法
     */
    private ByteCodeIntensifierModule()
    {
    }
    
	/**
     * 静态内部类实现单例
     */
	private static class SingletonInnerClassHolder {
        private static final ByteCodeIntensifierModule instance = new ByteCodeIntensifierModule();
    }
	
	/**
	 * 获取实例
	 * @return
	 */
	public static ByteCodeIntensifierModule getInstance(){
		return SingletonInnerClassHolder.instance;
	}
	
	/**
	 * Framework
	 * @return
	 */
	public IFramework getFramework()
    {
        return framework;
    }

	/**
	 * setFramework
	 * @param framework
	 */
    public void setFramework(IFramework framework)
    {
        this.framework = framework;
    }

    /**
     * getSystemConfigService
     * @return
     */
    public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}

    /**
     * setSystemConfigService
     * @param systemConfigService
     */
	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}

	/**
	 * activate
	 */
	public void activate()
    {

    }

	/**
	 * intensifierBefore
	 * @param clazz
	 * @param method
	 * @param content
	 */
	private void intensifierBefore(String clazz, String method, String content)
    {
    	try {
			//字节码增强
			ByteCodeIntensifierUtils.intensifierBefore(clazz, method, content);
		} catch (Exception e) {
			LOG.info("intensifier fail, message -> " + e.getMessage());
		}
    }
	
	/**
	 * intensifierConstructors
	 * @param clazz
	 * @param constructorIndex
	 * @param content
	 */
	private void intensifierConstructors(String clazz, int constructorIndex, String content)
    {
    	try {
			//字节码增强
			ByteCodeIntensifierUtils.intensifierConstructors(clazz, constructorIndex, content);
		} catch (Exception e) {
			LOG.info("intensifierConstructors fail, message -> " + e.getMessage());
		}
    }
	
	/**
	 * Builds a jar holding only RedefineClassAgent, with a manifest that names it as Agent-Class
	 * and allows redefine and retransform, so the handle can load it into this JVM.
	 */
	private File createAgentJarFile(File directory) throws Exception {
		
		File jarFile = File.createTempFile("QuararixByteCodeIntensifierAgent", ".jar", directory);
		jarFile.deleteOnExit();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mainAttributes.put(new Attributes.Name("Agent-Class"), RedefineClassAgent.class.getName());
		mainAttributes.put(new Attributes.Name("Can-Retransform-Classes"), "true");
		mainAttributes.put(new Attributes.Name("Can-Redefine-Classes"), "true");

		JarOutputStream jos = null;
		
		try {
			jos = new JarOutputStream(new FileOutputStream(jarFile), manifest);
			
			// The entry name must be the class name with slashes plus .class, e.g.
			// quararix/bytecode/intensifier/RedefineClassAgent.class, so that the agent class can
			// be found in the jar.
			JarEntry agent = new JarEntry(RedefineClassAgent.class.getName().replace('.', '/') + ".class");
			jos.putNextEntry(agent);

			//将 RedefineClassAgent 的字节码写入 agent jar
			ClassPool pool = ByteCodeIntensifierUtils.getDefault();
			CtClass ctClass = pool.get(RedefineClassAgent.class.getName());
			// The bytes come from the Javassist pool, which can find the class because
			// insertClassPath registered its ClassClassPath before init calls this.
			jos.write(ctClass.toBytecode());
		}finally {
			if(jos != null){
				jos.closeEntry();
				jos.close();
			}
		}
		
		return jarFile;
	}
	
	/**
	 * Produces the jar that is appended to the system class loader: copies of the two JDBC helper
	 * classes whose verifyPathIsValid first assigns limitPath the given list.
	 */
	private File intensifierJavaToJarFile(File directory, String limitPath) throws Exception {
		
		File jarFile = File.createTempFile("QuararixIntensifierContent", ".jar", directory);
		jarFile.deleteOnExit();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");


		JarOutputStream jos = null;
		
		try {
			jos = new JarOutputStream(new FileOutputStream(jarFile), manifest);

			ClassPool pool = ByteCodeIntensifierUtils.getDefault();
			
			// Backslashes become forward slashes, e.g. C:\data\import becomes C:/data/import, so
			// no backslash escape sequences end up in the string literal built below.
			limitPath = limitPath.replaceAll("\\\\", "/");
			//转义引号，避免破坏插入的源码
			limitPath = limitPath.replace("\"", "\\\"");
			

			//MariadbIntensifier
			JarEntry intensifier = new JarEntry(MariadbIntensifier.class.getName().replace('.', '/') + ".class");
			jos.putNextEntry(intensifier);
			
			CtClass ctClass = pool.get(MariadbIntensifier.class.getName());
			CtMethod ctMethod = ctClass.getDeclaredMethod("verifyPathIsValid");
			// insertBefore compiles the snippet and runs it at the start of the method, so each
			// call sees this list whatever the field held before.
			ctMethod.insertBefore("{limitPath = \"" + limitPath + "\";}");
			jos.write(ctClass.toBytecode());
			
			
			//MySqlIoIntensifier
			intensifier = new JarEntry(MySqlIoIntensifier.class.getName().replace('.', '/') + ".class");
			jos.putNextEntry(intensifier);
			
			ctClass = pool.get(MySqlIoIntensifier.class.getName());
			ctMethod = ctClass.getDeclaredMethod("verifyPathIsValid");
			ctMethod.insertBefore("{limitPath = \"" + limitPath + "\";}");
			jos.write(ctClass.toBytecode());
			
		} finally {
			if (jos != null) {
				jos.closeEntry();
				jos.close();
			}
		}

		return jarFile;
	}
	
	/**
	 * insertClassPath
	 */
	private void insertClassPath(){
		
		// RedefineClassAgent is registered first, since createAgentJarFile reads it from this
		// pool.
		ByteCodeIntensifierUtils.getDefault().appendClassPath(new ClassClassPath(RedefineClassAgent.class));
		
		insertClassPath(INTENSIFIER_MYSQL_V5);
		insertClassPath(INTENSIFIER_MYSQL_V6);
		insertClassPath(INTENSIFIER_MYSQL_V8);
		insertClassPath(INTENSIFIER_MARIADB_V2);
		insertClassPath(INTENSIFIER_MARIADB_V3);
	}
	
	/**
	 * insertClassPath
	 * @param classpath
	 */
	private void insertClassPath(String classpath){
		
		LOG.debug("insertClassPath classpath --> " + classpath);
		
		if(classpath == null || "".equals(classpath)){
			return;
		}
		
		try {
			// Class.forName fails for a driver that is not on the classpath; the error is logged
			// and that driver is skipped, so one missing driver does not block the others.
			ByteCodeIntensifierUtils.getDefault().appendClassPath(new ClassClassPath(Class.forName(classpath)));
		} catch (Exception e) {
			LOG.error("insertClassPath by classpath fail, message --> " + e.getMessage());
		}
	}
	
	/**
	 * init
	 */
	private void init() {
		
		String limitPath = systemConfigService.getValue("ALLOW_LOAD_LOCAL_INFILE_LIMIT_PATH");
		
		try {
			
			String productName = ServerUtil.getProductName();
			
			List<String> paths = new ArrayList<String>();
			paths.add("import");
			paths.add("datapackage_tmp");
			paths.add(productName + "-ExtractData");
			paths.add("quararix-ExtractData");
			paths.add("QuararixX-ExtractData");
			paths.add("tmpCsv");
			paths.add("Tmp-" + productName);
			paths.add("Tmp-quararix");
			
			// Each name is resolved and created relative to the working directory and the config
			// directories; see getDefaultPath.
			String defaultPath = getDefaultPath(paths);
			
			try {
				
				// A missing property makes concat throw; the catch then keeps whatever had been
				// built before that step.
				defaultPath = defaultPath.concat(",").concat(System.getProperty("java.io.tmpdir"));
				defaultPath = defaultPath.concat(",").concat(System.getProperty("user.dir"));
				
			} catch (Exception e) {
				LOG.error("init defaultPath fail, message --> " + e.getMessage());
			}
			
			// Configured directories come first and the defaults follow, e.g. "/data" with
			// defaults "/a,/tmp" gives "/data,/a,/tmp".
			if(StringUtil.isNullOrEmpty(limitPath)){
				limitPath = defaultPath;
			}else{
				limitPath = limitPath.concat(",").concat(defaultPath);
			}
			
			LOG.info("ALLOW_LOAD_LOCAL_INFILE_LIMIT_PATH is empty, use default path. " + limitPath);
			
		} catch (Exception e) {
			LOG.error(e);
			LOG.error("get default limit path fail, message --> " + e.getMessage());
			return;
		}
		
		insertClassPath();
		
		//由当前类所在的 classes 目录推出 lib 目录
		String libDirectory = "";
		// getResource("") gives the URL of this class's package folder. Stripping the scheme and
		// replacing the package tail with lib yields the sibling lib directory, e.g.
		// file:/opt/app/WEB-INF/classes/quararix/bytecode/intensifier/ becomes
		// /opt/app/WEB-INF/lib on Linux (the leading slash is added back), and
		// file:/C:/app/classes/quararix/bytecode/intensifier/ becomes C:/app/lib on Windows.
		if(System.getProperty("os.name").startsWith("Win"))
		{
			// windows 系统
			libDirectory = ByteCodeIntensifierModule.class.getResource("").toString().replace("wsjar:file:/", "").replace("jar:file:/", "").replace("file:/", "").replace(
					"classes/quararix/bytecode/intensifier/", "lib");
		}
		else {
			// linux 系统
			libDirectory = "/" + ByteCodeIntensifierModule.class.getResource("").toString().replace("wsjar:file:/", "").replace("jar:file:/", "").replace("file:/", "").replace(
					"classes/quararix/bytecode/intensifier/", "lib");
		}
		
		File agentJarFile = null;
		File intensifierJarFile = null;
		try {
			
			final File temp = new File(libDirectory);
			
			// Both jars are written into that lib directory; if either fails, nothing is attached
			// or patched.
			agentJarFile = createAgentJarFile(temp);
			intensifierJarFile = intensifierJavaToJarFile(temp, limitPath);
		} catch (Exception e) {
			LOG.error(e);
			LOG.error("createAgentJarFile fail, message --> " + e.getMessage());
			return;
		}
		
		// Must succeed before the inserts below, because the inserted snippets call helper classes
		// that only reach the system class loader through this init.
		boolean isInit = ByteCodeIntensifierHandle.getInstance().init(agentJarFile, intensifierJarFile);
		
		if(!isInit){
			LOG.error("ByteCodeIntensifierHandle init fail");
			return;
		}
		
		//字节码增强 MySQL
		intensifierBefore(INTENSIFIER_MYSQL_V5, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");
		intensifierBefore(INTENSIFIER_MYSQL_V6, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");
		intensifierBefore(INTENSIFIER_MYSQL_V8, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($1);}");
		//字节码增强 mariadb
		intensifierConstructors(INTENSIFIER_MARIADB_V2, 1, "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierResults($10);}");
		intensifierConstructors(INTENSIFIER_MARIADB_V3, 0, "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierQueryPacket($1);}");
		
	}
	
	/**
	 * getDefaultPath
	 * @param names
	 * @return String
	 */
	private String getDefaultPath(List<String> names){
		
		if(names == null){
			return "";
		}
		
		List<String> tmpPaths = new ArrayList<String>();
		
		String configFileDir = FileUtil.getConfigFileDir();
		String vConfigFileDir = System.getProperty("Quararix.ConfigFileDir");
		String xConfigFileDir = System.getProperty("QuararixX.ConfigFileDir");
		String canonicalPath ;
		
		for(String name : names){
			
			canonicalPath = getCanonicalPathByName(name);
			
			//去重
			if(!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)){
				tmpPaths.add(canonicalPath);
			}
			
			//配置文件目录下
			if(!StringUtil.isNullOrEmpty(configFileDir)){
				// The separator is added once and stays in the variable, so later names reuse the
				// same base without doubling it.
				if(!configFileDir.endsWith("/") && !configFileDir.endsWith("\\")){
					configFileDir += "/";
				}
				canonicalPath = getCanonicalPathByName(configFileDir + name);
				
				//去重
				if(!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)){
					tmpPaths.add(canonicalPath);
				}
			}
			
			//Quararix.ConfigFileDir 目录下
			if(!StringUtil.isNullOrEmpty(vConfigFileDir)){
				if(!vConfigFileDir.endsWith("/") && !vConfigFileDir.endsWith("\\")){
					vConfigFileDir += "/";
				}
				canonicalPath = getCanonicalPathByName(vConfigFileDir + name);
				
				//去重
				if(!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)){
					tmpPaths.add(canonicalPath);
				}
			}
			
			//QuararixX.ConfigFileDir 目录下，仅 QuararixX-ExtractData
			if(!StringUtil.isNullOrEmpty(xConfigFileDir) && "QuararixX-ExtractData".equals(name)){
				if(!xConfigFileDir.endsWith("/") && !xConfigFileDir.endsWith("\\")){
					xConfigFileDir += "/";
				}
				canonicalPath = getCanonicalPathByName(xConfigFileDir + name);
				
				//去重
				if(!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)){
					tmpPaths.add(canonicalPath);
				}
			}
		}
		
		if(tmpPaths.size() == 0){
			return "";
		}
		
		String defaultPath = "";
		// Joins with commas and no trailing separator, e.g. [/a, /b] gives "/a,/b".
		for (int i = 0; i < tmpPaths.size(); i++) {
			
			if(i != 0){
				defaultPath = defaultPath.concat(",");
			}
			
			defaultPath = defaultPath.concat(tmpPaths.get(i));
		}
		
		return defaultPath;
	}
	
	/**
	 * 获取规范路径，目录不存在时创建
	 * @param name
	 * @return
	 */
	private String getCanonicalPathByName(String name){
		try {
			File file = new File(new File(name).getCanonicalPath());
			if(!file.exists()){
				file.mkdir();
			}
			return file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Framework hook where all setup happens; activate does nothing.
	 */
	@Override
	public void afterStartup() {
		init();
	}
}
