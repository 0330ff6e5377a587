package fentatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import fentatix.apps.FileServer;

/** Servers, credentials and files for the tests. */
public class TestSetup {

	/** A FileServer without SSL, as FileServer.main runs it: for the stop test's own process. */
	public static void main(String[] args) {
		// Must be set before main runs. The stop test's client process also runs this main with
		// "stop", so both ends run without SSL.
		PConfig.usessl = false;
		FileServer.main(args);
	}

	/** A port that is free, and so is the one 100 above it that the data connections use. */
	public static int freePort() throws IOException {
		// The search starts at a random port in 20000–39999 and counts upward until both port and
		// port + dataPortOffset can be bound. Both sockets close again on return.
		for (int port = 20000 + new Random().nextInt(20000);; port++) {
			try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + PConfig.dataPortOffset)) {
				return port;
			} catch (IOException e) {
			}
		}
	}

	/** A FileServer on a free port, serving in the background. */
	public static int startFileServer() throws IOException {
		// Log output goes to a file before the server is built, so later tests can redirect it and
		// restore this path.
		PConfig.setLoggingStream("target/fentatix-test.log");
		int port = freePort();
		FileServer server = new FileServer(port);
		// An IOException from loop ends the thread silently. As a daemon, the thread does not keep
		// the JVM alive after the tests.
		Thread t = new Thread(() -> {
			try {
				server.loop();
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return port;
	}

	/** Sends the proxy's SHUTDOWN request, then waits for the server to end the connection, if it lives on. */
	public static void askToShutDown(int port, Proxy proxy) throws IOException {
		PClientSocket socket = new PClientSocket("localhost", port, 1, proxy);
		Protocol shutdown = new Protocol();
		shutdown.setOperation(BaseProtocol.SHUTDOWN);
		shutdown.streamOut(socket.getComdOutputStream());
		try {
			// This blocks until the server replies or closes. A closed or reset connection counts
			// as the end, and the byte read is ignored.
			socket.getComdInputStream().read();
		} catch (IOException ended) {
		}
	}

	public static Path credential(String name) throws Exception {
		// The resource must be a plain file. A resource inside a jar gives a URI that Paths.get
		// cannot open.
		return Paths.get(TestSetup.class.getResource("/credentials/" + name).toURI());
	}

	/** SSL on, with the test CA, host and Alice's credential; Alice maps to the user running the tests. */
	public static void useCredentials(Path dir) throws Exception {
		Path map = dir.resolve("dgmap");
		// This overwrites any earlier map, leaving Alice as the only entry. Tests append to it or
		// restore it afterwards.
		Files.writeString(map, "\"/C=UK/O=Grid/CN=Alice\" " + System.getProperty("user.name") + "\n");
		Properties p = new Properties();
		p.setProperty("server.fentatix.servercert", credential("hostcert.pem").toString());
		p.setProperty("server.fentatix.serverkey", credential("hostkey.pem").toString());
		p.setProperty("server.fentatix.cacert", credential("cacert.pem").toString());
		p.setProperty("server.fentatix.userproxy", credential("usercert.pem").toString());
		p.setProperty("server.fentatix.usercert", credential("usercert.p12").toString());
		p.setProperty("server.fentatix.mapfile", map.toString());
		PConfig.setProperties(p);
		PConfig.usessl = true;
	}

	public static Path randomFile(Path file, int size) throws IOException {
		byte[] data = new byte[size];
		// The seed is the size, so equal sizes give equal bytes: every 100-byte file has the same
		// content.
		new Random(size).nextBytes(data);
		Files.createDirectories(file.getParent());
		return Files.write(file, data);
	}

	public static void assertSameFile(Path expected, Path actual) throws IOException {
		assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual), actual.toString());
	}

	public static void assertSameTree(Path expected, Path actual) throws IOException {
		List<Path> files = files(expected);
		// Both sides compare sorted relative paths of regular files only. Empty directories are
		// not compared.
		assertEquals(files, files(actual));
		for (Path f : files)
			assertSameFile(expected.resolve(f), actual.resolve(f));
	}

	private static List<Path> files(Path root) throws IOException {
		try (Stream<Path> s = Files.walk(root)) {
			return s.filter(Files::isRegularFile).map(root::relativize).sorted().collect(Collectors.toList());
		}
	}

	public interface Action {
		void run() throws Exception;
	}

	/** What the action prints on System.out, from any thread. */
	public static String stdout(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, and System.out is global, so prints from other threads are captured
		// too. The old stream is restored even on failure.
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}
}
