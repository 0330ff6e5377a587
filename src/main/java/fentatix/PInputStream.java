package fentatix;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reads what a POutputStream wrote over the data connections of a parallel
 * socket, the pieces put back together in order.
 *
 */
public class PInputStream extends InputStream
{
    /**
     * Each piece is an int length followed by that many bytes, and pieces follow the connections
     * in turn, starting with the first.
     */
    private DataInputStream[] ins_ = null;
    /* connection that carries the current piece */
    private int current_ = 0;
    /* bytes of the current piece not read yet */
    private int remaining_ = 0;

    public PInputStream(Socket[] sockets)
	throws IOException
    {
	ins_ = new DataInputStream[sockets.length];
	for (int i = 0; i < sockets.length; i++)
	    ins_[i] = new DataInputStream(sockets[i].getInputStream());
    }

    @Override
    public int read()
	throws IOException
    {
	byte[] buf = new byte[1];
	if (read(buf, 0, 1) <= 0)
	    return -1;
	return buf[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len)
	throws IOException
    {
	// Zero bytes asked gives 0 without touching a connection, as InputStream requires.
	if (len == 0)
	    return 0;
	if (remaining_ == 0)
	{
	    try
	    {
		remaining_ = ins_[current_].readInt();
	    }
	    catch (EOFException e)
	    {
		// The end of the current connection at a piece boundary ends the stream.
		return -1;
	    }
	}
	// Never read past the piece, so the next length prefix stays unread on its connection.
	int count = ins_[current_].read(b, off, Math.min(len, remaining_));
	if (count < 0)
	    return -1;
	remaining_ -= count;
	if (remaining_ == 0)
	    current_ = (current_ + 1) % ins_.length;
	return count;
    }
}
