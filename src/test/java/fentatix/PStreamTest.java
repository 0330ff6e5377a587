/*
 * Splits bytes over three loopback connections with POutputStream and rebuilds them with
 * PInputStream, checking that order is kept whatever the sizes of the writes and reads. A second
 * test feeds Protocol.streamIn a header with no body after it and expects EOFException.
 */
package fentatix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The bytes split over the data connections come back in order; messages are read as they arrive. */
@Timeout(60)
class PStreamTest {
	@Test
	void piecesComeBackInOrderWhateverTheSizes() throws Exception {
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		Socket[] writers = new Socket[3];
		Socket[] readers = new Socket[3];
		// Each connect is accepted at once, so a backlog of 3 is enough. Closing the listener
		// leaves the accepted sockets open.
		try (ServerSocket ss = new ServerSocket(0, 3, InetAddress.getLoopbackAddress())) {
			for (int i = 0; i < 3; i++) {
				writers[i] = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
				readers[i] = ss.accept();
			}
		}
		POutputStream out = new POutputStream(writers);
		// Writing runs on its own thread so the reader drains the sockets at the same time;
		// otherwise full socket buffers could block the writes.
		Thread writer = new Thread(() -> {
			try {
				int[] sizes = { 1, 2, 7, 1000, 65536, 3 };
				// The sizes cycle, so writes start at offsets 0, 1, 3, 10, 1010, 66546, 66549,
				// 66550 and so on, and the last one is cut to what remains of the 200000 bytes.
				for (int off = 0, i = 0; off < data.length; off += sizes[i++ % sizes.length])
					out.write(data, off, Math.min(sizes[i % sizes.length], data.length - off));
				// Closing the stream and then every socket is what lets the reading side see the
				// end of data.
				out.close();
				for (Socket s : writers)
					s.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		PInputStream in = new PInputStream(readers);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[333];
		int n;
		// The 333-byte reads do not line up with the write sizes; the loop stops on a non-positive
		// count, which must be -1.
		while ((n = in.read(buf, 0, buf.length)) > 0)
			got.write(buf, 0, n);
		assertEquals(-1, n);
		assertArrayEquals(data, got.toByteArray());
	}

	@Test
	void aMessageLongerThanWhatArrivesEndsShort() throws Exception {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		// The header is written but no body follows, so the large amount the header announces
		// never arrives.
		out.writeShort(BaseProtocol.PMAGIC);
		out.writeShort(BaseProtocol.PVERSION);
		out.writeInt(Integer.MAX_VALUE);
		out.writeInt(100);
		assertThrows(EOFException.class, () -> new Protocol().streamIn(new ByteArrayInputStream(header.toByteArray())));
	}
}
