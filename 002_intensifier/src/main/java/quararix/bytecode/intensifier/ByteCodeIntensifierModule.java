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
    
    private ByteCodeIntensifierModule() {

    }

    /**
     * 静态内部类
     */
    private static class SingletonInnerClassHolder {

        private static final ByteCodeIntensifierModule instance = new ByteCodeIntensifierModule();

    }

    /**
     * 得到类实例
     *
     * @return 类实例
     */
    public static ByteCodeIntensifierModule getInstance() {

        return SingletonInnerClassHolder.instance;
    }

    /**
     * 获取框架对象
     * 
     * @return 框架对象
     */
    public IFramework getFramework() {
        return framework;
    }

    /**
     * 设置框架对象
     * 
     * @param framework
     *            框架对象
     */
    public void setFramework(IFramework framework) {
        this.framework = framework;
    }

    public ISystemConfigService getSystemConfigService() {
        return systemConfigService;
    }

    public void setSystemConfigService(ISystemConfigService systemConfigService) {
        this.systemConfigService = systemConfigService;
    }

    @Override
    public void activate() {
    }

    /**
     * 在方法前面增强，失败时只记录日志
     * @param clazz 增强类
     * @param method 增强方法
     * @param content 增强内容
     */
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
     * 创建代理包
     * 
     * @param directory
     *            在指定文件夹下生成代理包
     * @return 代理包文件对象
     * @throws Exception
     *             异常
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

        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), manifest);) {
            JarEntry agent = new JarEntry(RedefineClassAgent.class.getName().replace('.', '/') + ".class");
            jos.putNextEntry(agent);

            ClassPool pool = ByteCodeIntensifierUtils.getDefault();
            CtClass ctClass = pool.get(RedefineClassAgent.class.getName());
            jos.write(ctClass.toBytecode());

            jos.closeEntry();

        }

        return jarFile;
    }

    /**
     * 增强类
     * 
     * @param directory
     *            在指定文件夹下生成增强包
     * @param limitPath
     *            可以加载文件路径
     * @return 增强包文件对象
     * @throws Exception
     *             异常
     */
    private File intensifierJavaToJarFile(File directory, String limitPath) throws Exception {

        File jarFile = File.createTempFile("QuararixIntensifierContent", ".jar", directory);
        jarFile.deleteOnExit();

        Manifest manifest = new Manifest();

        Attributes mainAttributes = manifest.getMainAttributes();
        mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        

        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), manifest);) {

            ClassPool pool = ByteCodeIntensifierUtils.getDefault();

            limitPath = limitPath.replaceAll("\\\\", "/");

            JarEntry intensifier = new JarEntry(MariadbIntensifier.class.getName().replace('.', '/') + ".class");
            jos.putNextEntry(intensifier);

            CtClass ctClass = pool.get(MariadbIntensifier.class.getName());
            CtMethod ctMethod = ctClass.getDeclaredMethod("verifyPathIsValid");
            ctMethod.insertBefore("{limitPath = \"" + limitPath + "\";}");
            jos.write(ctClass.toBytecode());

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
     * 向工具类中添加 类路径
     */
    private void insertClassPath() {
        ByteCodeIntensifierUtils.getDefault().appendClassPath(new ClassClassPath(RedefineClassAgent.class));

        insertClassPath(INTENSIFIER_MYSQL_V5);
        insertClassPath(INTENSIFIER_MYSQL_V6);
        insertClassPath(INTENSIFIER_MYSQL_V8);

        insertClassPath(INTENSIFIER_MARIADB_V2);
        insertClassPath(INTENSIFIER_MARIADB_V3);
    }

    /**
     * 向工具类中添加 类路径
     * @param classpath 类路径
     */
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
     * 初始化
     *
     */
    private void init() {

        String limitPath = systemConfigService.getValue("ALLOW_LOAD_LOCAL_INFILE_LIMIT_PATH");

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

            //使用java 提供的获取临时文件路径的方法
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

        // 向类池中添加 类路径
        insertClassPath();

        String libDirectory = ((System.getProperty("os.name").startsWith("Win")) ? "" : "/")
                + ByteCodeIntensifierModule.class.getResource("").toString().replace("wsjar:file:/", "")
                        .replace("jar:file:/", "").replace("file:/", "")
                        .replace("classes/quararix/bytecode/intensifier/", "lib");

        // 创建代理包
        File agentJarFile = null;

        // 增强包
        File intensifierJarFile = null;

        try {
            File libFile = new File(libDirectory);
            agentJarFile = createAgentJarFile(libFile);
            intensifierJarFile = intensifierJavaToJarFile(libFile, limitPath);
        } catch (Exception e) {
            LOG.error(e);
            LOG.error("createAgentJarFile fail, message --> " + e.getMessage());
            return;
        }

        // 初始化
        boolean isInit = ByteCodeIntensifierHandle.getInstance().init(agentJarFile, intensifierJarFile);

        if (!isInit) {
            LOG.error("ByteCodeIntensifierHandle init fail");
            return;
        }

        // MySQL
        intensifierBefore("com.mysql.jdbc.MysqlIO", "sendFileToServer",
                "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");

        intensifierBefore("com.mysql.cj.jdbc.MysqlIO", "sendFileToServer",
                "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");

        intensifierBefore("com.mysql.cj.protocol.a.NativeProtocol", "sendFileToServer",
                "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($1);}");

        // MariaDB
        intensifierConstructors("org.mariadb.jdbc.internal.com.read.dao.Results", 1,
                "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierResults($10);}");

        intensifierConstructors("org.mariadb.jdbc.message.client.QueryPacket", 0,
                "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierQueryPacket($1);}");
    }

    /**
     * 获取在系统目录下 可以创建的目录路径
     * @param names 文件夹名称
     * @return 文件路径字符串 有多个带逗号分隔
     */
    private String getDefaultPath(List<String> names) {

        if (names == null) {
            return "";
        }

        List<String> tmpPaths = new ArrayList<>();

        String configFileDir = FileUtil.getConfigFileDir();

        String vConfigFileDir = System.getProperty("Quararix.ConfigFileDir");

        String xConfigFileDir = System.getProperty("QuararixX.ConfigFileDir");

        for (String name : names) {

            // 当前目录
            String canonicalPath = getCanonicalPathByName(name);
            if (!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)) {
                tmpPaths.add(canonicalPath);
            }

            if (!StringUtil.isNullOrEmpty(configFileDir)) {
                if (!configFileDir.endsWith("/") && !configFileDir.endsWith("\\")) {
                    configFileDir = configFileDir + "/";
                }

                canonicalPath = getCanonicalPathByName(configFileDir + name);
                if (!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)) {
                    tmpPaths.add(canonicalPath);
                }
            }

            if (!StringUtil.isNullOrEmpty(vConfigFileDir)) {
                if (!vConfigFileDir.endsWith("/") && !vConfigFileDir.endsWith("\\")) {
                    vConfigFileDir = vConfigFileDir + "/";
                }

                canonicalPath = getCanonicalPathByName(vConfigFileDir + name);
                if (!StringUtil.isNullOrEmpty(canonicalPath) && !tmpPaths.contains(canonicalPath)) {
                    tmpPaths.add(canonicalPath);
                }
            }

            if (!StringUtil.isNullOrEmpty(xConfigFileDir) && "QuararixX-ExtractData".equals(name)) {
                if (!xConfigFileDir.endsWith("/") && !xConfigFileDir.endsWith("\\")) {
                    xConfigFileDir = xConfigFileDir + "/";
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

        File file;
        try {
            file = new File(new File(name).getCanonicalPath());

            if (!file.exists()) {
                file.mkdir();
            }

            return file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }

    }

    @Override
    public void afterStartup() {
        init();
    }

}
