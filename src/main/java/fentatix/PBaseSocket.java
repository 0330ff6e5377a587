package fentatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A parallel socket connection: one command connection and a number of
 * data connections that carry the file bytes.
 *
 */
public class PBaseSocket extends Socket
{
    /* command connection */
    protected Socket comdSocket_ = null;
    /* data connections */
    protected Socket[] sockets_ = null;
    protected int numStreams_ = 0;
    /* id the server gave this connection, 0 before the first handshake */
    protected int id_ = 0;
    /* 1 if the data connections are SSL too */
    protected int sslSocket_ = 0;

    public InputStream getComdInputStream()
	throws IOException
    {
	return comdSocket_.getInputStream();
    }

    public OutputStream getComdOutputStream()
	throws IOException
    {
	return comdSocket_.getOutputStream();
    }

    /** A PInputStream over the data connections */
    @Override
    public InputStream getInputStream()
	throws IOException
    {
	return new PInputStream(sockets_);
    }

    /** A POutputStream over the data connections */
    @Override
    public OutputStream getOutputStream()
	throws IOException
    {
	return new POutputStream(sockets_);
    }

    /** Close all the sockets associated with the connection */
    @Override
    public void close()
	throws IOException
    {
	if (sockets_ != null)
	    for (int i = 0; i < sockets_.length; i++)
		if (sockets_[i] != null)
		    sockets_[i].close();
	if (comdSocket_ != null)
	    comdSocket_.close();
    }
}
