/*
 * Takes the file named in a LOAD DATA LOCAL INFILE statement and checks that it lies under one of
 * the comma-separated folders in the shared static limitPath, throwing SQLException otherwise.
 * Both public intensifier methods run the same two steps: getPathFromSql, then verifyPathIsValid.
 * When the path or limitPath is null or empty, only a log line is written and no exception is
 * thrown.
 */
package quararix.bytecode.intensifier.jdbc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;

public class MariadbIntensifier {

    private static void log(String message){
        System.out.println(MariadbIntensifier.class.getName() + " : " + message);
    }

    private static String limitPath = "";

    /**
    * Mariadb intensifier results whether sql is valid.
    *
    */
    public static void intensifierResults(String sql) throws SQLException {
        verifyPathIsValid(getPathFromSql(sql));
    }

    /**
    * Mariadb intensifier getQueryPacket whether sql is valid.
    *
    */
    public static void intensifierQueryPacket(String sql) throws SQLException {
        verifyPathIsValid(getPathFromSql(sql));
    }

    /**
    * Get sql path. 
    *
    */
    public static String getPathFromSql(String sql) throws SQLException{
        if(sql != null){
            String tmp = sql.toLowerCase();

            // A cheap pre-check: the four keywords may appear anywhere, in any case, before the
            // exact statement prefix is matched.
            if(tmp.contains("load") && tmp.contains("data") && tmp.contains("local") && tmp.contains("infile")){
                // Collapsing whitespace lets the split pattern below rely on single spaces, so
                // "LOAD  DATA\nLOCAL" still matches.
                tmp = sql.trim().replaceAll("\\s+", " ");
                // With limit 2, "load data local infile '/tmp/a b.csv' into table t" yields
                // "'/tmp/a b.csv' into table t" as the second part.
                String[] tmps = tmp.split("(?i)load data (low_priority |concurrent )?local infile ", 2);

                if(tmps.length ==2){
                    // A quoted name is taken up to the closing quote, so "/tmp/a b.csv" keeps its
                    // space. An unquoted name ends at the first space.
                    tmps = tmps[1].startsWith("'") ? tmps[1].substring(1).split("'") : tmps[1].split(" ");
                    String fileName = tmps[0];
                    if(fileName != null){
                        // Strips quotes left in an unquoted token, for example /tmp/x' becomes
                        // /tmp/x.
                        fileName = fileName.replaceAll("'","");
                        return fileName;
                    }
                }
            }
        }
        return null;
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
        // The folder check runs only when both values are non-empty.
        if(fileName != null && !"".equals(fileName) && limitPath != null && !"".equals(limitPath) ){
            File readFile = new File(fileName);
            if (!readFile.exists()) {
                log("allowLoadLocalInfile read file is not exists." + fileName);
                throw new SQLException("allowLoadLocalInfile read file is not exists. ");
            }
            try {
                // The canonical form resolves ".." segments and links before the prefix
                // comparison.
                String nowPath = readFile
                        .getCanonicalPath();
                boolean hasLimitPath = false;
                String userDir = System.getProperty("user.dir");
                File userDirFile = new File(userDir);
                userDir = userDirFile.getCanonicalPath();

                // Every listed folder must exist. One missing entry throws, even if another entry
                // would match.
                String[] limitPaths = limitPath.split(",");
                for (String tmpLimitPath : limitPaths) {
                    File fixedFolder = new File(tmpLimitPath);
                    if (!fixedFolder.exists()) {
                        log("allowLoadLocalInfile limit folder is not exists. " + tmpLimitPath);
                        throw new SQLException("allowLoadLocalInfile limit folder is not exists.");
                    }
                    String fixedFolderStr = fixedFolder.getCanonicalPath();
                    // inside the working directory only csv files are allowed
                    if (fixedFolderStr.equals(userDir)
                            && Paths.get(nowPath).startsWith(Paths.get(userDir)) && (nowPath.endsWith(".csv") || nowPath.endsWith(".CSV"))) {
                        // One matching entry is enough. Path.startsWith compares whole name
                        // elements, so /data/in does not match /data/input.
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
                // An IOException from canonicalization is reported as an SQLException, so callers
                // handle a single exception type.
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
