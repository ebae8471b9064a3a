package quararix.bytecode.tests;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.bytecode.intensifier.QuararixVirtualMachine;

public class QuararixVirtualMachineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void attachesAndDumpsThreadsHistogramAndHeap() throws Exception {
		QuararixVirtualMachine vm = QuararixVirtualMachine.attach(String.valueOf(ProcessHandle.current().pid()));
		try {
			assertTrue(read(vm.remoteDataDump("-l")).contains("Full thread dump"));
			assertTrue(read(vm.heapHisto("-all")).contains("java.lang.String"));
			File dump = new File(folder.getRoot(), "heap.hprof");
			read(vm.dumpHeap(dump.getPath(), "-all"));
			assertTrue(dump.length() > 0);
		} finally {
			vm.detach();
		}
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
