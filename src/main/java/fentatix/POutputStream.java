package fentatix;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Writes over all the data connections of a parallel socket: the bytes of
 * each write are split into as many pieces as there are connections (as
 * many as there are bytes when the write is shorter), each piece sent as
 * its length and its bytes, the connections taken in turn. PInputStream
 * puts them back together.
 *
 */
public class POutputStream extends OutputStream
{
    private DataOutputStream[] outs_ = null;
    /* connection that carries the next piece */
    private int next_ = 0;

    public POutputStream(Socket[] sockets)
	throws IOException
    {
	outs_ = new DataOutputStream[sockets.length];
	for (int i = 0; i < sockets.length; i++)
	    outs_[i] = new DataOutputStream(
		new BufferedOutputStream(sockets[i].getOutputStream(), 64*1024));
    }

    @Override
    public void write(int b)
	throws IOException
    {
	byte[] buf = { (byte) b };
	write(buf, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len)
	throws IOException
    {
	int pieces = Math.min(len, outs_.length);
	Thread[] writers = new Thread[pieces];
	IOException[] error = new IOException[1];

	/* all pieces but the last go out on their own threads */
	for (int i = 0; i < pieces; i++)
	{
	    final DataOutputStream out = outs_[next_];
	    final int start = off;
	    final int size = len / pieces + (i < len % pieces ? 1 : 0);
	    next_ = (next_ + 1) % outs_.length;
	    off += size;
	    Runnable piece = new Runnable() {
		public void run()
		{
		    try
		    {
			out.writeInt(size);
			out.write(b, start, size);
			out.flush();
		    }
		    catch (IOException e)
		    {
			error[0] = e;
		    }
		}
	    };
	    if (i < pieces - 1)
	    {
		writers[i] = new Thread(piece);
		writers[i].start();
	    }
	    else
		piece.run();
	}
	for (int i = 0; i < pieces - 1; i++)
	{
	    try
	    {
		writers[i].join();
	    }
	    catch (InterruptedException e)
	    {
		throw new IOException(e.getMessage());
	    }
	}
	if (error[0] != null)
	    throw error[0];
    }

    @Override
    public void flush()
	throws IOException
    {
	for (int i = 0; i < outs_.length; i++)
	    outs_[i].flush();
    }

    /** The connections themselves close with their socket */
    @Override
    public void close()
	throws IOException
    {
	flush();
    }
}
