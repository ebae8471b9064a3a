/*
 * Checks that a local file about to be sent to a MySQL server lies under one of the allowed
 * folders in the shared static limitPath. intensifierSendFileToServer hands off to
 * verifyPathIsValid, which resolves canonical paths and throws SQLException on any rejection.
 * limitPath must be set before calls are made for the check to take effect.
 */
package quararix.bytecode.intensifier.jdbc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;

public class MySqlIoIntensifier {

    private static void log(String message){
        System.out.println(MariadbIntensifier.class.getName() + " : " + message);
    }

    /**
     * Comma-separated list of allowed folders, shared by every caller; while it is null or empty,
     * verification only logs and returns normally.
     */
    public static String limitPath = "";
    /**
    * Mysql intensifier whether the file sent to the server is valid.
    *
    */
    public static void intensifierSendFileToServer(String fileName) throws SQLException {
        verifyPathIsValid(fileName);
    }

    /**
    * Determine whether the access path is valid.
    *
    */
    public static void verifyPathIsValid(String fileName) throws SQLException {
        if( fileName == null || "".equals(fileName)){
            log("allowLoadLocalInfile fileName is null.");
        }

        if( limitPath == null || "".equals(limitPath)){
            log("allowLoadLocalInfile limitPath is null.");
        }
        // The check runs only when both values are non-empty; otherwise the method returns without
        // throwing after the log lines above.
        if(fileName != null && !"".equals(fileName) && limitPath != null && !"".equals(limitPath) ){
            File readFile = new File(fileName);
            if (!readFile.exists()) {
                log("allowLoadLocalInfile read file is not exists. " + fileName);
                throw new SQLException("allowLoadLocalInfile read file is not exists. ");
            }
            try {
                // Canonical form resolves ".." and symbolic links, so the prefix tests below
                // compare real locations.
                String nowPath = readFile
                        .getCanonicalPath();
                boolean hasLimitPath = false;
                String userDir = System.getProperty("user.dir");
                File userDirFile = new File(userDir);
                userDir = userDirFile.getCanonicalPath();

                // Entries are not trimmed, so "/data, /srv" yields " /srv", which must exist
                // exactly as written; any missing entry fails the whole check, even after an
                // earlier match.
                String[] limitPaths = limitPath.split(",");
                for (String tmpLimitPath : limitPaths) {
                    File fixedFolder = new File(tmpLimitPath);
                    if (!fixedFolder.exists()) {
                        log("allowLoadLocalInfile limit folder is not exists. " + limitPath);
                        throw new SQLException("allowLoadLocalInfile limit folder is not exists. ");
                    }
                    // When the allowed folder is the working directory itself, only names ending
                    // in ".csv" or ".CSV" pass, so "a.Csv" is refused.
                    String fixedFolderStr = fixedFolder.getCanonicalPath();
                    // inside the working directory only csv files are allowed
                    if (fixedFolderStr.equals(userDir)
                            && Paths.get(nowPath).startsWith(Paths.get(userDir)) && (nowPath.endsWith(".csv") || nowPath.endsWith(".CSV"))) {
                        // Path.startsWith compares whole name elements, so with "/data" allowed,
                        // "/data/a.txt" matches but "/data2/a.txt" does not.
                        hasLimitPath = true;
                    } else if (!fixedFolderStr.equals(userDir)
                            && Paths.get(nowPath).startsWith(Paths.get(fixedFolderStr))) {
                        hasLimitPath = true;
                    }

                }

                if (!hasLimitPath) {
                    log("allowLoadLocalInfile Only files in '" + limitPath
                            + "' can be selected. now path is " + nowPath);
                    throw new SQLException(
                            "The allowLoadLocalInfile path is invalid.");
                }
            } catch (IOException e) {
                // Any I/O failure while resolving paths is reported to the caller as an
                // SQLException.
                log("allowLoadLocalInfile getCanonicalPath fail, " + "error message "
                        + e.getMessage());
                throw new SQLException(
                        "The allowLoadLocalInfile getCanonicalPath path fail.");
            }
        }
    }
    public void getDefault() {

    }

}
