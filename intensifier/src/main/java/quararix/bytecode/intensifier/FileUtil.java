/*
 * Creates temporary files and resolves directories named in the application's config properties
 * file. getConfigFileDir and getTmpDir each load the properties file named by ConfigHelper, look
 * up a key name built by CommonUtil for the servlet context, and return null instead of throwing.
 * The two-argument createTempFile uses a "tmp-" subfolder of the configured tmpDir when there is
 * one, and otherwise falls back to the JVM temp directory through the three-argument overload.
 */
package quararix.bytecode.intensifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.ServerUtil;

public class FileUtil {

    private static File fetchTempDir() {
        String path = System.getProperty("java.io.tmpdir");
        File dir = new File(path);

        return dir;
    }

    /**
     * 获取配置文件目录
     */
    public static String getConfigFileDir(){

        String configFile = ConfigHelper.getInstance().getConfigPropFileName();

        File file = new File(configFile);

        // Returns null only when the file does not exist, because a missing file also fails
        // isFile.
        if(!file.exists() && !file.isFile())
            return null;

        FileInputStream fis = null;
        try{
            fis = new FileInputStream(file);
            Properties prop = new Properties();
            prop.load(fis);

            ServletContext context = ConfigHelper.getInstance().getContext();
            String configFileDirKey = CommonUtil.getInstance().getConfigKeyName(context,"configFileDir");

            // If the key is absent, getProperty yields null and new File(null) throws
            // NullPointerException, which the catch below turns into a null result.
            file = new File(prop.getProperty(configFileDirKey));
            return file.getCanonicalPath();
        }
        catch (Exception e) {
            return null;
        }
        finally{
            if(fis!=null) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }

    }

    private static String getTmpDir(){
        ServletContext context = ConfigHelper.getInstance().getContext();
        String configFile = ConfigHelper.getInstance().getConfigPropFileName();
        File file = new File(configFile);

        String tmpDir = null;

        try{
            if(file.exists() && file.isFile())
            {
                FileInputStream fis = new FileInputStream(file);
                Properties prop = new Properties();
                try {
                    prop.load(fis);
                } finally {
                    fis.close();
                }

                String tmpDirKey = CommonUtil.getInstance().getConfigKeyName(context,"tmpDir");
                tmpDir = prop.getProperty(tmpDirKey);
            }

            // The result is null when the config file is missing or has no entry for the key.
            return tmpDir;

        }
        catch (Exception e) {}

        return tmpDir;
    }

    public static File createTempFile(String prefix, String suffix, File directory) {
        File file = null;
        try {
            if (directory == null) {
                directory = fetchTempDir();
            }
            // File.createTempFile throws if the directory does not exist, so it is created first.
            if (directory.exists() == false) {
                directory.mkdirs();
            }
            file = File.createTempFile(prefix, suffix, directory);
        } catch (Exception e) {
            // Every failure, such as an unwritable directory, is rethrown as a QuararixException
            // with the unknown-error code.
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR);
        }

        if (file == null) {
            throw new QuararixException(CommonErrorCode.UNKOWN_ERROR);
        }

        return file;
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        String tmpDir = getTmpDir();

        if(tmpDir!=null){
            // For example, a configured tmpDir of /data becomes /data/tmp- followed by the
            // lowercase product name.
            tmpDir = tmpDir + "/tmp-" + ServerUtil.getProductNameLowerCase();

            // 创建临时文件夹
            File tmpDirFile = new File(tmpDir).getCanonicalFile();
            if(!tmpDirFile.exists() && !tmpDirFile.isDirectory() ) {
                tmpDirFile.mkdirs();
            }

            return createTempFile(prefix, suffix, tmpDirFile);
        }

        return createTempFile(prefix, suffix, null);
    }
}
