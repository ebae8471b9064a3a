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

public class ByteCodeIntensifierModule implements IModule, IFrameworkListener {
    private static final Logger LOG = Logger.getLogger(ByteCodeIntensifierModule.class);
    private IFramework framework;
    private ISystemConfigService systemConfigService;

    public static final String INTENSIFIER_MYSQL_V5 = "com.mysql.jdbc.MysqlIO";
    public static final String INTENSIFIER_MYSQL_V6 = "com.mysql.cj.jdbc.MysqlIO";
    public static final String INTENSIFIER_MYSQL_V8 = "com.mysql.cj.protocol.a.NativeProtocol";
    public static final String INTENSIFIER_MARIADB_V2 = "org.mariadb.jdbc.internal.com.read.dao.Results";
    public static final String INTENSIFIER_MARIADB_V3 = "org.mariadb.jdbc.message.client.QueryPacket";

    private static class SingletonInnerClassHolder {
        private static final ByteCodeIntensifierModule instance = new ByteCodeIntensifierModule();
    }

    private ByteCodeIntensifierModule() {

    }

    public static ByteCodeIntensifierModule getInstance() {
        return SingletonInnerClassHolder.instance;
    }

    public IFramework getFramework() {
        return framework;
    }

    public void setFramework(IFramework framework) {
        this.framework = framework;
    }


    public ISystemConfigService getSystemConfigService() {
        return systemConfigService;
    }

    public void setSystemConfigService(ISystemConfigService systemConfigService) {
        this.systemConfigService = systemConfigService;
    }

    public void activate() {

    }


    private void intensifierBefore(String clazz, String method, String content) {
        try {
            ByteCodeIntensifierUtils.intensifierBefore(clazz, method, content);
        } catch (Exception e) {
            LOG.info("intensifier fail, message -> " + e.getMessage());
        }
    }

    private void intensifierConstructors(String clazz, int constructorIndex, String content) {
        try {
            ByteCodeIntensifierUtils.intensifierConstructors(clazz, constructorIndex, content);
        } catch (Exception e) {
            LOG.info("intensifierConstructors fail, message -> " + e.getMessage());
        }
    }

    /**
     * 创建一个agent jar包，用于在运行时对jdbc层增强
     *
     * @param directory 文件或文件夹,在里面创建一个临时的jar文件.在jvm退出时，删除这个文件
     */
    private File createAgentJarFile(File directory) throws Exception {
        File jarFile = File.createTempFile("QuararixByteCodeIntensifierAgent", ".jar", directory);
        //将要在退出时删除
        jarFile.deleteOnExit();
        //Mainfest
        Manifest manifest = new Manifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        //设置Mainfest内容
        mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mainAttributes.put(new Attributes.Name("Agent-Class"), RedefineClassAgent.class.getName());
        mainAttributes.put(new Attributes.Name("Can-Retransform-Classes"), "true");
        mainAttributes.put(new Attributes.Name("Can-Redefine-Classes"), "true");

        // 使用jar file 和 manifest 创建jar输出流
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
            //将RedefineClassAgent.class文件复制进去
            JarEntry agent = new JarEntry(RedefineClassAgent.class.getName().replace('.', '/') + ".class");
            jos.putNextEntry(agent);

            // Java agent
            ClassPool pool = ByteCodeIntensifierUtils.getDefault();
            CtClass ctClass = pool.get(RedefineClassAgent.class.getName());
            jos.write(ctClass.toBytecode());
            jos.closeEntry();

        }
        return jarFile;
    }

    /**
     * 将要增强的代码写入到jar包里面,具体通过javassit修改代码逻辑后生成的
     *
     * @param directory 文件或文件夹,在里面创建一个临时的jar文件.在jvm退出时，删除这个文件
     */
    private File intensifierJavaToJarFile(File directory, String limitPath) throws Exception {
        File jarFile = File.createTempFile("QuararixIntensifierContent", ".jar", directory);
        //将要在退出时删除
        jarFile.deleteOnExit();
        //Mainfest
        Manifest manifest = new Manifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        //设置Mainfest内容
        mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // 使用jar file 和 manifest 创建jar输出流
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
            ClassPool pool = ByteCodeIntensifierUtils.getDefault();
            limitPath = limitPath.replaceAll("\\\\", "/");
            // 路径会拼进javassist源码的字符串字面量,需转义双引号
            limitPath = limitPath.replace("\"", "\\\"");

            // MariadbIntensifier
            JarEntry intensifier = new JarEntry(MariadbIntensifier.class.getName().replace('.', '/') + ".class");
            jos.putNextEntry(intensifier);
            CtClass ctClass = pool.get(MariadbIntensifier.class.getName());
            CtMethod ctMethod = ctClass.getDeclaredMethod("verifyPathIsValid");
            ctMethod.insertBefore("{limitPath = \"" + limitPath + "\";}");
            jos.write(ctClass.toBytecode());

            // MySqlIoIntensifier
            intensifier = new JarEntry(MySqlIoIntensifier.class.getName().replace('.', '/') + ".class");
            jos.putNextEntry(intensifier);
            ctClass = pool.get(MySqlIoIntensifier.class.getName());
            ctMethod = ctClass.getDeclaredMethod("verifyPathIsValid");
            ctMethod.insertBefore("{limitPath = \"" + limitPath + "\";}");
            jos.write(ctClass.toBytecode());

            jos.closeEntry();

        }
        return jarFile;
    }

    /**
     * javasist内置一个类存储器，要拦截到那些类，需要将这些拦截的类的加载路径注入到类存储器中
     */
    private void insertClassPath() {
        ByteCodeIntensifierUtils.getDefault().appendClassPath(new ClassClassPath(RedefineClassAgent.class));
        insertClassPath(ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V5);
        insertClassPath(ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V6);
        insertClassPath(ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V8);
        insertClassPath(ByteCodeIntensifierModule.INTENSIFIER_MARIADB_V2);
        insertClassPath(ByteCodeIntensifierModule.INTENSIFIER_MARIADB_V3);
    }

    private void insertClassPath(String classpath) {
        LOG.debug("insertClassPath classpath --> " + classpath);
        if (classpath == null || "".equals(classpath)) {
            return;
        }
        try {
            Class.forName(classpath);
            ByteCodeIntensifierUtils.getDefault().appendClassPath(classpath);
        } catch (Exception e) {
            LOG.error("insertClassPath by classpath fail, message --> " + e.getMessage());
        }
    }

    /**
     * 应用启动完成后调用
     */
    private void init() {
        String limitPath = this.systemConfigService.getValue("ALLOW_LOAD_LOCAL_INFILE_LIMIT_PATH");
        try {
            String productName = ServerUtil.getProductName();
            List<String> paths = new ArrayList<>();
            paths.add("import");
            paths.add("datapackage_tmp");
            paths.add(productName + "-ExtractData");
            paths.add("quararix-ExtractData");
            paths.add("QuararixX-ExtractData");
            paths.add("tmpCsv");
            paths.add("Tmp-" + productName);
            paths.add("Tmp-quararix");
            String defaultPath = getDefaultPath(paths);

            try {
                defaultPath = defaultPath.concat(",").concat(System.getProperty("java.io.tmpdir"));
            } catch (Exception e) {
                LOG.error("init defaultPath fail, message --> " + e.getMessage());
            }
            if (StringUtil.isNullOrEmpty(limitPath)) {
                limitPath = defaultPath;
            } else {
                limitPath = limitPath.concat(",").concat(defaultPath);
            }
            LOG.info("ALLOW_LOAD_LOCAL_INFILE_LIMIT_PATH is empty, use default path. " + limitPath);
        } catch (Exception e) {
            LOG.error(e);
            LOG.error("get default limit path fail, message --> " + e.getMessage());
            return;
        }

        //注入到类存储器中,javassist才能获取到这些类
        this.insertClassPath();

        //根据当前类的位置推算出lib目录,临时jar包生成在其中
        String libDirectory = (System.getProperty("os.name").startsWith("Win") ? "" : "/") + ByteCodeIntensifierModule.class.getResource("").toString().replace("wsjar:file:/", "").replace("jar:file:/", "")
                .replace("file:/", "").replace("classes/quararix/bytecode/intensifier/", "lib");
        File agentJarFile = null;
        File intensifierJarFile = null;
        try {
            File libFile = new File(libDirectory);
            //创建agentjar包
            agentJarFile = createAgentJarFile(libFile);
            intensifierJarFile = intensifierJavaToJarFile(libFile, limitPath);
        } catch (Exception e) {
            LOG.error(e);
            LOG.error("createAgentJarFile fail, message --> " + e.getMessage());
            return;
        }
        //初始化 字节码拦截 句柄
        boolean isInit = ByteCodeIntensifierHandle.getInstance().init(agentJarFile, intensifierJarFile);
        if (!isInit) {
            LOG.error("ByteCodeIntensifierHandle init fail");
            return;
        }
        //运行时使用javassist对jdbc的方法进行增强
        this.intensifierBefore(ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V5, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");
        this.intensifierBefore(ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V6, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");
        this.intensifierBefore(ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V8, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($1);}");
        this.intensifierConstructors(ByteCodeIntensifierModule.INTENSIFIER_MARIADB_V2, 1, "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierResults($10);}");
        this.intensifierConstructors(ByteCodeIntensifierModule.INTENSIFIER_MARIADB_V3, 0, "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierQueryPacket($1);}");
    }

    /**
     * 系统默认路径
     * 类似Smartbi-ExtractData、quararix-ExtractData等目录
     */
    private String getDefaultPath(List<String> names) {

        if (names == null) {
            return "";
        }

        List<String> tmpPaths = new ArrayList<String>();
        String configFileDir = FileUtil.getConfigFileDir();
        String vConfigFileDir = System.getProperty("Quararix.ConfigFileDir");
        String xConfigFileDir = System.getProperty("QuararixX.ConfigFileDir");
        for (String name : names) {
            String canonicalPath = getCanonicalPathByName(name);
            if (!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)) {
                tmpPaths.add(canonicalPath);
            }

            if (!StringUtil.isNullOrEmpty(configFileDir)) {
                if (!configFileDir.endsWith("/") && !configFileDir.endsWith("\\")) {
                    configFileDir += "/";
                }
                canonicalPath = getCanonicalPathByName(configFileDir + name);
                if (!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)) {
                    tmpPaths.add(canonicalPath);
                }
            }

            if (!StringUtil.isNullOrEmpty(vConfigFileDir)) {
                if (!vConfigFileDir.endsWith("/") && !vConfigFileDir.endsWith("\\")) {
                    vConfigFileDir += "/";
                }
                canonicalPath = getCanonicalPathByName(vConfigFileDir + name);
                if (!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)) {
                    tmpPaths.add(canonicalPath);
                }
            }

            if (!StringUtil.isNullOrEmpty(xConfigFileDir) && "QuararixX-ExtractData".equals(name)) {
                if (!xConfigFileDir.endsWith("/") && !xConfigFileDir.endsWith("\\")) {
                    xConfigFileDir += "/";
                }
                canonicalPath = getCanonicalPathByName(xConfigFileDir + name);
                if (!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)) {
                    tmpPaths.add(canonicalPath);
                }
            }
        }

        if (tmpPaths.size() == 0) {
            return "";
        }

        String defaultPath = "";
        for (int i = 0; i < tmpPaths.size(); i++) {
            if (i != 0) {
                defaultPath = defaultPath.concat(",");
            }
            defaultPath = defaultPath.concat(tmpPaths.get(i));
        }
        return defaultPath;
    }

    private String getCanonicalPathByName(String name) {
        try {
            File file = new File(new File(name).getCanonicalPath());
            if (!file.exists()) {
                file.mkdir();
            }
            return file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    public void afterStartup() {
        this.init();
    }
}
