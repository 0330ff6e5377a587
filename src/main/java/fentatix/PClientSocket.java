package fentatix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Establishes a number of socket connections to a server. A simple default 
 * type of connection with the same headers and structure but not using a 
 * socket wrapper 
 *
 */
public class PClientSocket extends PBaseSocket
{
    /**
     * Get a number of sockets for the client
     *
     * @param machineName  The server machine name
     * @param port_ The port on the server (data connections use port_ + 100)
     * @param numStreams_ The number of streams used to transfer data
     */
    public PClientSocket(String machineName, int port_, int numStreams_)
        throws UnknownHostException, IOException
    {
	try
	{
	    // PConfig.usessl chooses SSL or a plain socket for the command connection only. init()
	    // always opens plain data sockets.
	    this.numStreams_ = numStreams_;

	    /* Start command socket connection to server */
	    if (PConfig.usessl)
		comdSocket_ = SecurityUtil.createSSLClientSocket(machineName, 
								 port_);
	    else
		comdSocket_ = new Socket(machineName, port_);
                /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    /**
     * Same as above but with a user proxy for the SSL connection
     */
    public PClientSocket(String machineName, int port_, 
			 int numStreams_, Proxy proxy)
	throws UnknownHostException, IOException
    {
	try
	{
	    // The proxy is used only on the SSL path and is ignored when usessl is false.
	    this.numStreams_ = numStreams_;

	    /* Start command socket connection to server */
	    if (PConfig.usessl)
		comdSocket_ = SecurityUtil.createSSLClientSocket(machineName,
								 port_, 
								 proxy);
	    else
		comdSocket_ = new Socket(machineName, port_);
                /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    /**
     * same constructor as above but using inetaddress
     */
    public PClientSocket(InetAddress machineName, int port_, int numStreams_)
	throws IOException
    {
	try
	{
	    /* Now set the required variables */
	    this.numStreams_ = numStreams_;

	    /* Start command socket connection to server */
	    if (PConfig.usessl)
		comdSocket_ = SecurityUtil.createSSLClientSocket(machineName, 
								 port_);
	    else
		comdSocket_ = new Socket(machineName, port_);
                /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    public PClientSocket(InetAddress machineName, int port_, 
			 int numStreams_, Proxy proxy)
	throws IOException
    {
	try
	{
	    /* Now set the required variables */
	    this.numStreams_ = numStreams_;

	    /* Start command socket connection to server */
	    if (PConfig.usessl)
		comdSocket_ = SecurityUtil.createSSLClientSocket(machineName, 
								 port_, 
								 proxy);
	    else
		comdSocket_ = new Socket(machineName, port_);
                /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }

    /** version of constructor with local address
     * to let user choose to bind their local machine to a IP */
    public PClientSocket(String machineName, int port_, 
			 InetAddress localAddress, int localPort, 
			 int numStreams_)
	throws IOException
    {
	try
	{
            /* Now set the required variables */
	    this.numStreams_ = numStreams_;
	    // localAddress and localPort bind only the command socket. The data sockets opened in
	    // init() choose their own local end.
	    if (PConfig.usessl)
		comdSocket_ = SecurityUtil.createSSLClientSocket(machineName, 
								 port_, 
								 localAddress, 
								 localPort);
	    else
		comdSocket_ = new Socket(machineName, port_, localAddress, localPort);
            /* Initialise the comms */
	    init();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }
    
    /** inetaddress version of above */
    public PClientSocket(InetAddress machineName, int port_, 
			 InetAddress localAddress, int localPort, 
			 int numStreams_)
	throws IOException
    {
	try
	{
            /* Now set the required variables */
	    this.numStreams_ = numStreams_;
	    if (PConfig.usessl)
		comdSocket_ = SecurityUtil.createSSLClientSocket(machineName,
								 port_, 
								 localAddress, 
								 localPort);
	    else
		comdSocket_ = new Socket(machineName, port_, 
					 localAddress, localPort);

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
	    // The header must go out first. The server answers with the ID only after reading it.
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
	// Each data socket is opened and sent its header before the next one is opened. Zero streams
	// opens none.
	for (int i = 0; i < numStreams_; i++)
	{
	    try
	    {
		// Data ports are the command port plus dataPortOffset. For example, command port 7893
		// gives data port 7993 on every stream.
		sockets_[i] = new Socket(comdSocket_.getInetAddress(), 
					 comdSocket_.getPort() + PConfig.dataPortOffset);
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
    
    /** Close all the sockets associated with the connection */
    public void close()
	throws IOException
    {
	// Data sockets are closed before the command socket. sockets_ is null if init() never reached
	// its allocation.
	try
	{
	    /* Close data connections first */
	    if (sockets_ != null)
		for (int i = 0; i < numStreams_; i++)
		    sockets_[i].close();
	    if (comdSocket_ != null)
		comdSocket_.close();
	}
	catch (IOException e)
	{
	    throw e;
	}
    }


    /**
     * Send header information to the server
     */
    protected void talkToServer(Socket sock)
	throws IOException
    {
	/* Objects used for writing the data */
	ByteArrayOutputStream             outbuf = null;
	DataOutputStream                  outstr = null;

	/* Create an intermediate buffer for writing the header to */
	outbuf = new ByteArrayOutputStream(PConfig.pheaderlen);
	// The header is four big-endian ints: cmagic, id_, numStreams_, sslSocket_. That is 4 x 4 = 16
	// bytes.
	outstr = new DataOutputStream(outbuf);

	try
	{
	    outstr.writeInt(PConfig.cmagic);
	    outstr.writeInt(id_);
	    outstr.writeInt(numStreams_);
	    // This class never assigns sslSocket_. PClientSSLSocket sets it to 1.
	    outstr.writeInt(sslSocket_);
	}
	catch (IOException e)
	{
	    throw e;
	}

	/* Transfer the buffer to byte array */
	byte[] buf = outbuf.toByteArray();
	// This guards the wire format. If a field is added without changing sheaderlen, every
	// connection fails here before anything is written.
	if (buf.length != PConfig.sheaderlen)
	    throw new IOException("Incorrect header length\n");
	else
	{
	    OutputStream strlocal = sock.getOutputStream();
	    try
	    {
		/* Write data to (already) opened socket */
		strlocal.write(buf);
		// The flush sends the header before recvMessageFromServer blocks waiting for the reply.
		strlocal.flush();
	    }
	    catch (IOException e)
	    {
		throw e;
	    }
	}
    }

    /**
     * Receive ID bytes from the server
     * A deadlock situation can happen here if we get no response from the 
     * server and so are stuck here having blocked
     */
    protected int recvMessageFromServer()
	throws IOException
    {
	/* Objects used to read from the medium */
	ByteArrayInputStream           inbuf = null;
	DataInputStream                instr = null;
	DataInputStream                strlocal = null;
	// The reply is rheaderlen (8) bytes: the magic and then the ID, as two big-endian ints.
	byte[]                         buf = new byte[PConfig.rheaderlen]; 

	/* Create the stream view of the buffer */
	inbuf = new ByteArrayInputStream(buf);

	try
	{
	    /* Create the data input streams for the buffer and the socket */
	    instr = new DataInputStream(inbuf);
	    // The reply is read only from the command socket. readFully blocks until all 8 bytes
	    // arrive and throws EOFException if the stream ends first.
	    strlocal = new DataInputStream(comdSocket_.getInputStream());

	    /* Now try and read rheaderlen bytes from the wire */
	    strlocal.readFully(buf);
	}
	catch (IOException e)
	{
	    throw e;
	}

	/* Read the header from the buffer */
	try
	{
	    int magicno = instr.readInt();
	    int id = instr.readInt();
	    // A reply with the wrong magic is rejected, and its ID is never returned.
	    if (magicno != PConfig.cmagic)
	    {
		throw new IOException("Server sending back wrong magic" +
				      " number");
	    }
	    else
	    {
		if (PConfig.debug)
		    System.out.println("Server sends back a ID number " 
				       + String.valueOf(id));
		return id;
	    }
	}
	catch (IOException e)
	{
	    throw e;
	}

    }

    /* Protected simple constructor */
    protected PClientSocket()
    {
    }
}
