package fentatix;

import java.net.InetAddress;
import java.net.Socket;

/**
 * One client's parallel connection on the server side. PServerSocket
 * builds it from the client's command connection and adds the data
 * connections as they join.
 *
 */
public class PSocket extends PBaseSocket
{
    private PServerSocket server_ = null;
    /* data connections joined so far */
    private int joined_ = 0;

    public void init(PServerSocket server, Socket comdSocket, int id, 
		     int numStreams)
    {
	server_ = server;
	comdSocket_ = comdSocket;
	id_ = id;
	numStreams_ = numStreams;
	sockets_ = new Socket[numStreams];
    }

    /** One more data connection; the last one takes this client off the 
	server's list of connecting clients */
    public synchronized void addSocketStream(Socket socket)
    {
	sockets_[joined_++] = socket;
	if (joined_ == numStreams_)
	    server_.removeClientSocket(id_);
    }

    public synchronized boolean clientConnectionDone()
    {
	return joined_ >= numStreams_;
    }

    public void sslSocket(boolean on)
    {
	sslSocket_ = on ? 1 : 0;
    }

    public boolean sslSocket()
    {
	return sslSocket_ == 1;
    }

    public int getId()
    {
	return id_;
    }

    public int getNumStreams()
    {
	return numStreams_;
    }

    /** The local user the client's certificate maps to, null without SSL */
    public String getUsername()
    {
	return SecurityUtil.username(comdSocket_);
    }

    @Override
    public InetAddress getInetAddress()
    {
	return comdSocket_.getInetAddress();
    }

    @Override
    public int getLocalPort()
    {
	return comdSocket_.getLocalPort();
    }
}
