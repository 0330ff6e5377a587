/*
 * Starts VOSpaceServer on a daemon thread with the SSL test credentials and drives a FileClient
 * through a get, two puts and a refused getFile. It checks the files, and it checks the stdout
 * lines that report each completed transfer. Then it adds Bob to the map as nobody and checks that
 * his SHUTDOWN request leaves the host serving. Last, when the JVM is privileged, it checks that
 * Bob cannot get a file only its owner may read.
 */
package fentatix;

import static fentatix.TestSetup.assertSameFile;
import static fentatix.TestSetup.randomFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import edu.caltech.nvo.vospace.VOSpaceServer;

/** VOSpaceFileWorker, run by the VOSpace host stand-in, in the default SSL mode. */
@Timeout(120)
class VOSpaceTest {
	@TempDir
	Path dir;

	@Test
	void transfersAreReportedToTheMetaStore() throws Exception {
		TestSetup.useCredentials(dir);
		PConfig.setLoggingStream("target/fentatix-test.log");
		int port = TestSetup.freePort();
		Thread host = new Thread(() -> {
			try {
				VOSpaceServer.main(new String[] { "" + port });
			} catch (Exception e) {
			}
		});
		host.setDaemon(true);
		host.start();
		Path src = randomFile(dir.resolve("src.bin"), 300000);
		String out = TestSetup.stdout(() -> {
			// The host starts in the background, so a ConnectException means it is not listening
			// yet and the whole sequence is retried; any other failure ends the test.
			while (true) {
				try {
					FileClient fc = new FileClient("localhost", port, 2);
					fc.get(src.toString(), dir.resolve("got.bin").toString(), false, false, false);
					fc.put(dir.resolve("put.bin").toString(), src.toString(), false, false);
					// The second put to the same target succeeds only because the overwrite flag
					// is set.
					fc.put(dir.resolve("put.bin").toString(), src.toString(), true, false);
					IOException e = assertThrows(IOException.class, () -> fc.getFile(dir.toString(), dir.resolve("d").toString(), false, false));
					assertTrue(e.getMessage().contains("NOT A FILE"), e.getMessage());
					fc.disconnect();
					return;
				} catch (java.net.ConnectException e) {
					Thread.sleep(100);
				}
			}
		});
		assertSameFile(src, dir.resolve("got.bin"));
		assertSameFile(src, dir.resolve("put.bin"));
		assertTrue(out.contains("VOSpace transfer completed: " + src + "\n"), out);
		// Splitting with limit -1 gives 3 pieces, which means the completion line for put.bin
		// appears twice, once for each put.
		assertEquals(3, out.split("VOSpace transfer completed: " + dir.resolve("put.bin") + "\n", -1).length, out);

		// Bob, mapped to another user, may not stop the host, nor get a file that only root reads
		Files.writeString(dir.resolve("dgmap"), "\"/C=UK/O=Grid/CN=Bob\" nobody\n", StandardOpenOption.APPEND);
		Proxy bob = Proxy.load(TestSetup.credential("bobcert.pem").toString(), TestSetup.credential("cacert.pem").toString());
		TestSetup.askToShutDown(port, bob);
		// The directory stays readable to others, but src.bin is rw-------, so only the owner can
		// read it.
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
		Files.setPosixFilePermissions(src, PosixFilePermissions.fromString("rw-------"));
		// This new connection only works if the host is still running after Bob's shutdown
		// request.
		FileClient fc = new FileClient("localhost", port, 1, bob);
		// The host can act as nobody only in a privileged JVM, so the NO PERMISSION check runs
		// only there.
		if (PConfig.privilegedJavaVM()) {
			IOException e = assertThrows(IOException.class, () -> fc.getFile(src.toString(), dir.resolve("b").toString(), false, false));
			assertTrue(e.getMessage().contains("NO PERMISSION"), e.getMessage());
		}
		fc.disconnect();
	}
}
