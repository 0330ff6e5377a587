package fentatix;

import static fentatix.TestSetup.assertSameFile;
import static fentatix.TestSetup.randomFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fentatix.apps.Jaft;

/** Third-party transfers: hostA and hostB are the one SSL FileServer under two names. */
@Timeout(120)
class RemoteTransferTest {
	static int port;

	@TempDir
	static Path conf;
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		TestSetup.useCredentials(conf);
		port = TestSetup.startFileServer();
		// Any later code that reads PConfig.serverPort gets the test server's port.
		PConfig.serverPort = port;
	}

	@Test
	void jaftDirectsGetAndPut() throws Exception {
		Path src = randomFile(dir.resolve("b/src.bin"), 500000);
		randomFile(dir.resolve("a/sub/c.txt"), 100);
		Path a = dir.resolve("a");
		String out = TestSetup.stdout(() -> Jaft.main(new String[] { "-P", "" + port,
				"localhost:" + a.resolve("got.bin"), "127.0.0.1:" + src, "get" }));
		// The printed summary must count all 500000 bytes as delivered.
		assertTrue(out.contains("achieved 500000/500000 bytes"), out);
		assertSameFile(src, a.resolve("got.bin"));

		Jaft.main(new String[] { "-r", "-P", "" + port, "localhost:" + a.resolve("got.bin"),
				"localhost:" + a.resolve("sub"), "127.0.0.1:" + dir.resolve("up"), "put" });
		assertSameFile(src, dir.resolve("up/got.bin"));
		assertSameFile(a.resolve("sub/c.txt"), dir.resolve("up/sub/c.txt"));
	}

	@Test
	void missingSourceComesBackAsAnError() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The log goes to memory so the completion lines can be counted below.
		PConfig.setLoggingStream(log);
		RemoteTransfer rt = new RemoteTransfer("localhost", port);
		String[] missing = { dir.resolve("missing").toString() };
		String[] target = { dir.resolve("target").toString() };
		// A get whose source is missing must fail with FileNotFoundException and must not create
		// the target.
		assertThrows(FileNotFoundException.class, () -> rt.get("127.0.0.1", missing, target, 2, false, false, false, false));
		assertTrue(Files.notExists(dir.resolve("target")));
		RemoteTransfer put = new RemoteTransfer("localhost", port);
		assertThrows(FileNotFoundException.class, () -> put.put("127.0.0.1", target, missing, 2, false, false, false));
		// hostA's file client to hostB ends after a failed get as after a failed put
		for (int i = 0; i < 50 && log.toString().split("Client from .* is done", -1).length < 3; i++)
			Thread.sleep(100);
		// The test waits up to about five seconds for the lines. Splitting with limit -1 gives one
		// more piece than matches, so 3 pieces means two "Client from ... is done" lines, one for
		// each failed transfer.
		assertEquals(3, log.toString().split("Client from .* is done", -1).length, log.toString());
		// The file log used by the other tests is put back.
		PConfig.setLoggingStream("target/fentatix-test.log");
	}
}
