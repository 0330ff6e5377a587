/*
 * Runs FileBuffer and WildcardFilenameFilter through their main methods on files in a temp
 * directory, then compares the copy byte for byte or the printed names as a sorted list.
 */
package fentatix;

import static fentatix.TestSetup.assertSameFile;
import static fentatix.TestSetup.randomFile;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The two programs that work on local files only. */
@Timeout(60)
class LocalToolsTest {
	@TempDir
	Path dir;

	@Test
	void fileBufferCopiesThroughTheRing() throws Exception {
		// 8*16*1024*3 = 393216 bytes, which is 24 pieces of 16 KiB; the extra 17 bytes leave a
		// final partial piece.
		Path in = randomFile(dir.resolve("in.bin"), 8 * 16 * 1024 * 3 + 17);
		Path out = dir.resolve("out.bin");
		FileBuffer.main(new String[] { in.toString(), out.toString() });
		// The copy may still be going on when main returns, so the test polls until the output is
		// as long as the input, then waits a little more for the last write to finish.
		while (!Files.exists(out) || Files.size(out) < Files.size(in))
			Thread.sleep(50);
		Thread.sleep(200);
		assertSameFile(in, out);
	}

	@Test
	void wildcardFilterListsMatchingNames() throws Exception {
		for (String name : new String[] { "a.txt", "ab.txt", "abc.txt", "b.txt", "a.txt.bak" })
			Files.createFile(dir.resolve(name));
		// Patterns must match the whole name, so a.txt.bak is left out, and "?" stands for exactly
		// one character.
		assertEquals("[a.txt, ab.txt, abc.txt]", list("a*.txt"));
		assertEquals("[ab.txt]", list("a?.txt"));
	}

	String list(String pattern) throws Exception {
		String out = TestSetup.stdout(() -> WildcardFilenameFilter.main(new String[] { dir.toString(), pattern }));
		// Sorting makes the result independent of the order in which the directory lists its
		// files.
		return out.lines().sorted().toList().toString();
	}
}
