package quararix.bytecode.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.bytecode.intensifier.FileUtil;

/** FileUtil with and without the host's config file, which the stand-in's ConfigHelper names */
public class FileUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void forgetConfigFile() {
		System.clearProperty("quararix.config.file");
	}

	@Test
	public void withTheConfigFile() throws Exception {
		File tmpDir = folder.newFolder("tmp");
		Properties prop = new Properties();
		prop.setProperty("configFileDir", folder.newFolder("conf") + "/..");
		prop.setProperty("tmpDir", tmpDir.getPath());
		File config = folder.newFile("config.properties");
		try (OutputStream out = new FileOutputStream(config)) {
			prop.store(out, null);
		}
		System.setProperty("quararix.config.file", config.getPath());

		assertEquals(folder.getRoot().getCanonicalPath(), FileUtil.getConfigFileDir());
		assertEquals(new File(tmpDir, "tmp-quararix").getCanonicalFile(), FileUtil.createTempFile("intensifier", ".tmp").getParentFile());
	}

	@Test
	public void withoutTheConfigFile() throws Exception {
		System.setProperty("quararix.config.file", new File(folder.getRoot(), "none.properties").getPath());

		assertNull(FileUtil.getConfigFileDir());
		File file = FileUtil.createTempFile("intensifier", ".tmp");
		file.deleteOnExit();
		assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), file.getParentFile().getCanonicalFile());
	}
}
