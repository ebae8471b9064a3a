package quararix.bytecode.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The guard through the real start: the host's launcher (stubs/) in a JVM of its own, the JDBC driver on the
 * host's class path, the module in the webapp's class loader over target/classes and target/lib.
 */
public class LoadLocalInfileGuardTest {

	private static final File BASEDIR = new File(System.getProperty("basedir", "."));
	private static final File HOST = new File(BASEDIR, "../stubs/target");
	/** the local MariaDB server and its database */
	private static final String DATABASE = System.getProperty("intensifier.test.database", "//localhost:3306/test?user=root");
	private static final String MYSQL = "jdbc:mysql:" + DATABASE + "&allowLoadLocalInfile=true&useSSL=false";
	private static final String MARIADB = "jdbc:mariadb:" + DATABASE + "&allowLocalInfile=true";
	private static final String MYSQL_8 = "lib/mysql-connector-j-8.4.0.jar";
	private static final String MARIADB_3 = "lib/mariadb-java-client-3.0.6.jar";
	private static final String ATTACH_SELF = "-Djdk.attach.allowAttachSelf=true";
	private static final String INVALID = "The allowLoadLocalInfile path is invalid.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File work;
	private File tmp;
	private File outside;

	@Before
	public void files() throws IOException {
		work = folder.newFolder("work");
		tmp = folder.newFolder("tmp");
		outside = write(folder.newFolder("outside"), "data.csv");
		write(new File(work, "import"), "Sales.csv");
	}

	@Test
	public void mysql8() throws Exception {
		assertGuarded(MYSQL_8, MYSQL);
	}

	@Test
	public void mariadb3() throws Exception {
		assertGuarded(MARIADB_3, MARIADB);
	}

	@Test
	public void mysql51() throws Exception {
		assertGuarded("drivers/mysql-connector-java-5.1.49.jar", MYSQL);
	}

	@Test
	public void mysql60() throws Exception {
		assertGuarded("drivers/mysql-connector-java-6.0.3.jar", MYSQL);
	}

	@Test
	public void mariadb2() throws Exception {
		assertGuarded("drivers/mariadb-java-client-2.7.12.jar", MARIADB);
	}

	/** an allowed file with capitals in its name loads, a file outside the allowed folders is refused */
	private void assertGuarded(String driver, String url) throws Exception {
		assertResults(start(Arrays.asList(ATTACH_SELF), driver, url, load("import/Sales.csv"), load(outside.getPath())),
				"0", "2", INVALID);
	}

	@Test
	public void rulesOfTheGuard() throws Exception {
		File limit = folder.newFolder("limit");
		write(limit, "data.txt");
		write(work, "data.csv");
		write(work, "data.txt");
		for (String[] driver : new String[][] { { MYSQL_8, MYSQL }, { MARIADB_3, MARIADB } }) {
			assertResults(start(Arrays.asList(ATTACH_SELF, "-DALLOW_LOAD_LOCAL_INFILE_LIMIT_PATH=" + limit), driver[0], driver[1],
					load("import/missing.csv"), load(limit + "/data.txt"), load("data.csv"), load("data.txt")),
					"0", "read file is not exists.", "2", "2", INVALID);
			// a folder in the setting that does not exist refuses every load
			assertResults(start(Arrays.asList(ATTACH_SELF, "-DALLOW_LOAD_LOCAL_INFILE_LIMIT_PATH=" + limit + "/none"), driver[0], driver[1],
					load("import/Sales.csv")),
					"0", "limit folder is not exists.");
		}
	}

	/** MariaDB's guard reads the file name from the statement: a priority modifier, the phrase again, a space in the name */
	@Test
	public void mariadbStatementForms() throws Exception {
		write(new File(work, "import"), "My Sales.csv");
		assertResults(start(Arrays.asList(ATTACH_SELF), MARIADB_3, MARIADB,
				load(outside.getPath()).replace("DATA LOCAL", "DATA LOW_PRIORITY LOCAL"),
				load(outside.getPath()) + " /* load data local infile */", load("import/My Sales.csv")),
				"0", INVALID, INVALID, "2");
	}

	@Test
	public void hostGoesOnWhenTheAttachFails() throws Exception {
		String output = start(new ArrayList<String>(), MARIADB_3, MARIADB);
		assertTrue(output, output.contains("ByteCodeIntensifierHandle init fail"));
		assertResults(output, "0");
	}

	private static File write(File dir, String name) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), "1,a\n2,b\n".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String load(String path) {
		return "LOAD DATA LOCAL INFILE '" + path + "' INTO TABLE intensifier_guard FIELDS TERMINATED BY ','";
	}

	/** starts the host in the working folder, creating the table first; returns what it printed */
	private String start(List<String> flags, String driver, String url, String... sql) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "jdk.attach/sun.tools.attach=ALL-UNNAMED", "-Djava.io.tmpdir=" + tmp));
		command.addAll(flags);
		command.addAll(Arrays.asList("-cp", String.join(File.pathSeparator, HOST + "/classes",
				HOST + "/lib/javax.servlet-api-3.1.0.jar", HOST + "/" + driver), "quararix.framework.Launcher",
				new File(BASEDIR, "target").getPath(), url, "CREATE OR REPLACE TABLE intensifier_guard (a INT, b VARCHAR(20))"));
		command.addAll(Arrays.asList(sql));
		Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return output;
	}

	/** each statement's line, "=> " and the update count or the error's message, ends as expected */
	private static void assertResults(String output, String... expected) {
		List<String> results = new ArrayList<>();
		for (String line : output.split("\n")) {
			if (line.startsWith("=> ")) {
				results.add(line.substring(3).trim());
			}
		}
		assertEquals(output, expected.length, results.size());
		for (int i = 0; i < expected.length; i++) {
			assertTrue(output, results.get(i).endsWith(expected[i]));
		}
	}
}
