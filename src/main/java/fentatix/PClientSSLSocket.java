package fentatix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Establishes a number of SSL socket connections to a server, using the
 * same headers and structure as the plain client socket
 *
 */
public class PClientSSLSocket extends PClientSocket
{
    /**
     * Get a number of sockets for the client
     *
     * @param machineName  The server machine name
     * @param port_ The port on the server
     * @param numStreams_ The number of streams used to transfer data
     */
    public PClientSSLSocket(String machineName, int port_, int numStreams_)
        throws UnknownHostException, IOException
    {
	try
	{
	    // Marks the header as coming from an SSL client. talkToServer sends this as the fourth
	    // int, so it must be set before init() runs.
	    sslSocket_ = 1;
	    // init() sizes the data socket array from numStreams_ and sends it in every header, so it
	    // is assigned before init().
	    this.numStreams_ = numStreams_;
	    comdSocket_ = SecurityUtil.createSSLClientSocket 
		                                        (machineName, port_);
            /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    /**
     * Get a number of sockets for the client
     *
     * @param machineName  The server machine name
     * @param port_ The port on the server
     * @param numStreams_ The number of streams used to transfer data
     */
    public PClientSSLSocket(String machineName, int port_, 
			    int numStreams_, Proxy proxy)
        throws UnknownHostException, IOException
    {
	try
	{
	    sslSocket_ = 1;
	    this.numStreams_ = numStreams_;
	    // Stored before init() so that every data connection goes through the same proxy as the
	    // command socket.
	    userProxy_ = proxy;
	    comdSocket_ = SecurityUtil.createSSLClientSocket 
		(machineName, port_, proxy);
            /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    /** inetaddress variant */
    public PClientSSLSocket(InetAddress machineName, int port_, 
			    int numStreams_)    
	throws IOException
    {
	try
	{
	    sslSocket_ = 1;
	    this.numStreams_ = numStreams_;
	    comdSocket_ = SecurityUtil.createSSLClientSocket(machineName, port_);
            /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    /** inetaddress variant */
    public PClientSSLSocket(InetAddress machineName, int port_, 
			    int numStreams_, Proxy userProxy)    
	throws IOException
    {
	try
	{
	    sslSocket_ = 1;
	    this.numStreams_ = numStreams_;
	    userProxy_ = userProxy;
	    comdSocket_ = SecurityUtil.createSSLClientSocket(machineName, 
							     port_, 
							     userProxy_);
                /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    /**
     * Same as other constructors but allows user to specify
     * a local host address and port.
     *
     * @param machineName  The server machine name
     * @param port_ The port on the server
     * @param localAddress The local address used to connect to the server
     * @param localPort The local port used to connect to the server
     * @param numStreams_ The number of streams used to transfer data
     */
    public PClientSSLSocket(String machineName, int port_, 
			    InetAddress localAddress, int localPort, 
			    int numStreams_)    
	throws IOException
    {
	try
	{
	    sslSocket_ = 1;
	    this.numStreams_ = numStreams_;
	    comdSocket_ = SecurityUtil.createSSLClientSocket(machineName,
							     port_, 
							     localAddress, 
							     localPort);
	    /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }
    /** inetaddress variant */
    public PClientSSLSocket(InetAddress machineName, int port_, 
			    InetAddress localAddress, int localPort, 
			    int numStreams_)    
	throws IOException
    {
	try
	{
	    sslSocket_ = 1;
	    this.numStreams_ = numStreams_;
	    comdSocket_ = SecurityUtil.createSSLClientSocket(machineName, 
							     port_, 
							     localAddress, 
							     localPort);
	    /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    /** Initialise the connection */
    protected void init()
	throws IOException
    {	
	/* Send the numStreams and ID (if any) to the server on the command 
	   socket */
	try
	{
	    // The first header carries the current id_. The server's reply then supplies the ID used
	    // on the data connections.
	    talkToServer(comdSocket_);
	}
	catch (IOException e)
	{
	    throw e;
	}

	/* Receive back the ID we are requiring */
	try
	{
	    // The server-assigned ID replaces id_ before any data socket is opened, so each data
	    // header below carries it.
	    id_ = recvMessageFromServer();
	}
	catch (IOException e)
	{
	    throw e;
	}

	/* Set up the data connections */
	sockets_ = new Socket[numStreams_];
	// A numStreams_ of zero opens no data connections. A negative value makes the array allocation
	// above throw.
	for (int i = 0; i < numStreams_; i++)
	{
	    try
	    {

		// Data connections go to the same address and port as the command socket, with no
		// dataPortOffset added. The proxy is used only when one was given.
		if ( userProxy_==null )
		    sockets_[i] = SecurityUtil.createSSLClientSocket(comdSocket_.getInetAddress(), 
								     comdSocket_.getPort());	
		else 
		    sockets_[i] = SecurityUtil.createSSLClientSocket(comdSocket_.getInetAddress(), 
								     comdSocket_.getPort(),
								     userProxy_);	
		
		/* Send the header out */
		talkToServer(sockets_[i]);
	    }
	    catch (IOException e)
	    {
		throw e;
	    }
	}
	if (PConfig.debug)
	    System.out.println("Client finished server connections");	 
    }
    
    /**
     * This initializer runs after the implicit super() and before the constructor body, so the
     * proxy assigned in a constructor is not overwritten.
     */
    private Proxy userProxy_=null;
}
