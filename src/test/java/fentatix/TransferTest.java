/*
 * Starts one non-SSL FileServer for the class and drives it with FileClient using three streams,
 * or with Jaft's main. It covers plain get and put, directory trees and wildcards, several sources
 * at once, resuming, overwriting and refusals, and a stop command that ends a separate server
 * process. Results are checked by comparing files and trees byte for byte, and failures by their
 * exception types and message texts.
 */
package fentatix;

import static fentatix.TestSetup.assertSameFile;
import static fentatix.TestSetup.assertSameTree;
import static fentatix.TestSetup.randomFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fentatix.apps.Jaft;

/** FileServer and FileClient/Jaft without SSL, several streams each. */
@Timeout(120)
class TransferTest {
	static int port;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws IOException {
		// usessl is global, so switching it off before the server starts also makes every client
		// in this class connect without SSL.
		PConfig.usessl = false;
		port = TestSetup.startFileServer();
	}

	static FileClient client() throws IOException {
		return new FileClient("127.0.0.1", port, 3);
	}

	String path(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void jaftDownloadsAndUploads() throws Exception {
		// An odd size of 1000003 bytes cannot be split evenly over the four streams.
		Path src = randomFile(dir.resolve("src.bin"), 1000003);
		Jaft.main(new String[] { "-n", "4", "-P", "" + port, path("got.bin"), "127.0.0.1:" + src, "get" });
		assertSameFile(src, dir.resolve("got.bin"));
		Jaft.main(new String[] { "-P", "" + port, src.toString(), "127.0.0.1:" + path("put.bin"), "put" });
		assertSameFile(src, dir.resolve("put.bin"));
	}

	@Test
	void directoriesAndWildcards() throws Exception {
		Path src = dir.resolve("src");
		randomFile(src.resolve("a.txt"), 10);
		randomFile(src.resolve("ab.txt"), 20);
		randomFile(src.resolve("b.txt"), 30);
		randomFile(src.resolve("sub/c.bin"), 700000);
		FileClient fc = client();
		// With the fourth flag set, the whole tree is copied, including sub/c.bin.
		fc.get(src.toString(), path("tree"), false, true, false);
		assertSameTree(src, dir.resolve("tree"));
		fc.get(src + File.separator + "a*.txt", path("wild"), false, false, false);
		assertEquals(Arrays.asList("a.txt", "ab.txt"), Arrays.asList(new File(path("wild")).list()).stream().sorted().toList());
		// A directory source without that flag is refused with IllegalArgumentException, and so is
		// the put of a directory below.
		assertThrows(IllegalArgumentException.class, () -> fc.get(src.toString(), path("flat"), false, false, false));
		// put takes the target first and the source second, the reverse of get.
		fc.put(path("up"), src.toString(), false, true);
		assertThrows(IllegalArgumentException.class, () -> fc.put(path("up2"), src.toString(), false, false));
		fc.disconnect();
		assertSameTree(src, dir.resolve("up"));
	}

	@Test
	void severalFilesIntoADirectory() throws Exception {
		Path a = randomFile(dir.resolve("src/a.bin"), 300000);
		Path b = randomFile(dir.resolve("src/b.bin"), 5);
		FileClient fc = client();
		// Several sources go into one target directory, which must end up holding the same files
		// as src.
		fc.get(new String[] { a.toString(), b.toString() }, path("got"), false, false);
		fc.put(path("up"), new String[] { a.toString(), b.toString() }, 2, false, false);
		fc.disconnect();
		assertSameTree(dir.resolve("src"), dir.resolve("got"));
		assertSameTree(dir.resolve("src"), dir.resolve("up"));
	}

	@Test
	void resumeOverwriteAndRefusals() throws Exception {
		Path src = randomFile(dir.resolve("src.bin"), 900000);
		Path part = dir.resolve("part.bin");
		// part.bin holds the first 250000 of the 900000 bytes. Resuming with the third flag must
		// complete it to match src.bin.
		Files.write(part, Arrays.copyOf(Files.readAllBytes(src), 250000));
		Path other = randomFile(dir.resolve("other.bin"), 1234);
		FileClient fc = client();
		fc.get(src.toString(), part.toString(), true, false, false);
		assertSameFile(src, part);

		// An existing local target is refused unless the fifth flag allows overwriting, as on the
		// next call.
		IOException local = assertThrows(IOException.class, () -> fc.get(other.toString(), part.toString(), false, false, false));
		assertTrue(local.getMessage().contains("exists already"));
		fc.get(other.toString(), part.toString(), false, false, true);
		assertSameFile(other, part);

		// On a put, the server refuses the existing target with FILE ALREADY EXISTS. The call
		// after it uses the overwrite flag to replace src.bin with other.bin, which the last
		// checks confirm.
		IOException remote = assertThrows(IOException.class, () -> fc.put(src.toString(), other.toString(), false, false));
		assertTrue(remote.getMessage().contains("FILE ALREADY EXISTS"));
		fc.put(src.toString(), other.toString(), true, false);
		assertThrows(FileNotFoundException.class, () -> fc.get(path("missing"), path("m"), false, false, false));
		// getFile on a directory must fail with NOT A FILE.
		IOException notFile = assertThrows(IOException.class, () -> fc.getFile(dir.toString(), path("d"), false, false));
		assertTrue(notFile.getMessage().contains("NOT A FILE"), notFile.getMessage());
		fc.disconnect();
		assertSameFile(other, src);
		assertFalse(Files.exists(dir.resolve("m")));
	}

	@Test
	void stopEndsTheServer() throws Exception {
		int stopPort = TestSetup.freePort();
		// The server runs in its own JVM through TestSetup.main without SSL, because stop ends the
		// whole process. The test waits for the word "listening" in server.out before sending
		// stop.
		Process server = java("-P", "" + stopPort, "-l", "stdout");
		while (server.isAlive() && !Files.readString(dir.resolve("server.out")).contains("listening"))
			Thread.sleep(100);
		Process stop = java("-P", "" + stopPort, "stop");
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
		// A clean stop exits with status 0.
		assertEquals(0, server.exitValue());
		assertTrue(stop.waitFor(20, TimeUnit.SECONDS));
	}

	Process java(String... args) throws IOException {
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), TestSetup.class.getName() };
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.command().addAll(Arrays.asList(args));
		// The output file is chosen by the last argument, so the stop client and the server write
		// to separate files.
		return pb.redirectErrorStream(true).redirectOutput(dir.resolve(args[args.length - 1].equals("stop") ? "stop.out" : "server.out").toFile()).start();
	}
}
