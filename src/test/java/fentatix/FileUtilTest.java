/*
 * Checks that FileUtil resolves relative paths against a user's home directory or the configured
 * base directory. When the JVM runs privileged, it also checks that creating, reading and deleting
 * on a user's behalf gives that user ownership and holds to that user's permissions. The path test
 * installs its properties through PConfig and puts back an empty set in finally, so no other test
 * sees the /data base directory.
 */
package fentatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
	@TempDir
	Path dir;

	@Test
	void pathsResolveUnderHomeOrBaseDir() {
		Properties p = new Properties();
		p.setProperty("server.fentatix.basedir", "/data");
		PConfig.setProperties(p);
		try {
			assertNull(FileUtil.absolutePath(null, "root"));
			assertEquals("/x/y", FileUtil.absolutePath("/x/y", "root"));
			// A relative name and one starting with "~/" resolve the same way: under /root for
			// user root, and under the base directory when the user is null.
			assertEquals("/root/x", FileUtil.absolutePath("x", "root"));
			assertEquals("/root/x", FileUtil.absolutePath("~/x", "root"));
			assertEquals("/data/x", FileUtil.absolutePath("x", null));
			assertEquals("/data/x", FileUtil.absolutePath("~/x", null));
		} finally {
			PConfig.setProperties(new Properties());
		}
	}

	@Test
	void privilegedServerActsForTheUser() throws Exception {
		// Acting as another account such as nobody needs a privileged JVM, so the test is skipped
		// otherwise.
		assumeTrue(PConfig.privilegedJavaVM());
		// The temp dir is opened to all so that a failure below can only come from the file
		// itself, not from nobody being unable to enter the directory.
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
		File made = FileUtil.create(dir.resolve("made").toFile(), "nobody");
		assertEquals("nobody", Files.getOwner(made.toPath()).getName());
		assertTrue(FileUtil.canWrite(made, "nobody"));
		// The intermediate directory d must be owned by nobody too, which the next line checks.
		assertTrue(FileUtil.mkdirs(dir.resolve("d/e").toFile(), "nobody") != null);
		assertEquals("nobody", Files.getOwner(dir.resolve("d")).getName());

		Path secret = Files.createDirectory(dir.resolve("secret"));
		Files.setPosixFilePermissions(secret, PosixFilePermissions.fromString("rwx------"));
		Path file = Files.createFile(secret.resolve("f"));
		// secret is rwx------ for the account running the tests, so nobody can neither read it nor
		// reach into it.
		assertFalse(FileUtil.canRead(secret.toFile(), "nobody"));
		Path open = Files.createFile(secret.resolve("open"));
		Files.setPosixFilePermissions(open, PosixFilePermissions.fromString("rw-rw-rw-"));
		// Even a world-readable file is refused, because its directory cannot be traversed by
		// nobody.
		assertFalse(FileUtil.canRead(open.toFile(), "nobody"));
		assertTrue(FileUtil.canRead(file.toFile(), "root"));
		// A refused create returns null and a refused delete returns false, and the file stays
		// where it was.
		assertNull(FileUtil.create(secret.resolve("g").toFile(), "nobody"));
		assertFalse(FileUtil.delete(file.toFile(), "nobody"));
		assertTrue(Files.exists(file));
	}
}
