package fentatix;

import static fentatix.TestSetup.assertSameFile;
import static fentatix.TestSetup.randomFile;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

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
			while (true) {
				try {
					FileClient fc = new FileClient("localhost", port, 2);
					fc.get(src.toString(), dir.resolve("got.bin").toString(), false, false, false);
					fc.put(dir.resolve("put.bin").toString(), src.toString(), false, false);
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
		assertTrue(out.contains("VOSpace transfer completed: " + dir.resolve("put.bin") + "\n"), out);
	}
}
