package fentatix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;

/**
 * This class represents the server-side sockets used by the PARSS server. The 
 * PARSS parallel socket connection is maintained by these sockets.
 *
 */
public class PServerSocket 
{
    /* 
     * The client initialises the multi-socket connections.
     */
    PSocket[] clients_ = null;  	/* multi-sockets */
    /**
     * Overwritten with a fresh random id on every first-connection handshake, so it holds the id
     * of the most recently admitted client.
     */
    private int clientId_ = 1234;	/* unsigned random number */
    private ServerSocket svrSocket_ = null;
    /**
     * Extra streams of non-SSL groups connect here, on port + PConfig.dataPortOffset. SSL groups
     * send them to svrSocket_ instead.
     */
    private ServerSocket dataSocket_ = null;

    //------------------------------------------------------
    //	Connection Handshake Details
    //------------------------------------------------------
    //	Offset	Size	Description
    //	------------------------------------------------------
    //
    //	CLIENT REQUEST
    //	0	4	Connection magic number
    //	4	4	Client id (0 for the first connection)
    //	8	4	Number of socket streams (-1 for 3rd party transfer)
    //  12  4   Indication if using SSL with the end point
    //
    //	SERVER REPLY
    //	0	4	Connection magic number
    //	4	4	Client id (random number)
    //
    //------------------------------------------------------
   
    /*
     * Constructor. Create a server socket which listens on the specified
     * port.
     *
     * @param port the port number.
     * @exception IOException if an I/O error occurs when creating the socket.
     */
    public PServerSocket(int port) throws IOException
    {
        if (PConfig.usessl) 
            svrSocket_ = SecurityUtil.createSSLServerSocket(port);
        else 
            svrSocket_ = new ServerSocket(port);

        // Always a plain listener, even when usessl is set. With port 5000 and an offset of 1 it
        // listens on 5001.
        dataSocket_ = new ServerSocket(port + PConfig.dataPortOffset);
    }

    /**
     * count is the backlog, and both listeners get the same value.
     */
    public PServerSocket(int port, int count) throws IOException
    {
        if (PConfig.usessl) 
            svrSocket_ = SecurityUtil.createSSLServerSocket(port, count);
        else 
            svrSocket_ = new ServerSocket(port, count);

        dataSocket_ = new ServerSocket(port + PConfig.dataPortOffset, count);
    }


    /**
     * Both listeners bind to bindaddr, so the data port is opened on the same interface.
     */
    public PServerSocket(int port, int count, InetAddress bindaddr)
        throws IOException
    {
        if (PConfig.usessl) 
            svrSocket_ = SecurityUtil.createSSLServerSocket(port, count, bindaddr);
        else 
            svrSocket_ = new ServerSocket(port, count, bindaddr);

        dataSocket_ = new ServerSocket(port + PConfig.dataPortOffset, count, bindaddr);
    }

    /**
     * Listens for a connection to be made to this socket and accepts it. The 
     * method blocks until a connection is made.
     *
     * @return the new Socket.
     * @exception IOException if an I/O error occurs when waiting for a
     * connection.
     */
    public Socket accept() throws IOException
    {
        //----------------------------------------------------------------
        //
        // When server starts up, any client can connect it. The first
        // connection from a client will set up the multi socket. After
        // that, any other connection with the same id in the handshake 
        // header will be added to that multi-sockets connection.
        //
        //----------------------------------------------------------------

        PSocket socket = null;
        // Stays null when a group already exists, because no new first connection is read in that
        // case.
        Socket dft = null;
        int[] cId = new int[1];

        // Once any group is registered, accept() waits only for the missing streams of clients_[0]
        // and returns that group again. If that group is already complete, it returns at once
        // without accepting anything.
        if (clients_ != null) {
            // Some clients are already connected to the server.
            socket = clients_[0];
        }
        else {
            try {
                dft = svrSocket_.accept();
            }
            catch (IOException ioe) {
                throw ioe;
            }

            try {
                socket = masterHandShake(dft, cId);
            }
            catch (IOException ioe) {
                dft.close();
                throw ioe;
            }
        }

        // Only a third-party first handshake returns null. The same socket then carries a second
        // header and is returned as a plain Socket.
        if (socket == null) {
            simpleHandShake(dft, cId[0]);
            return dft;
        }

        // Loops until the group reports all of its announced streams. A stream whose handshake
        // fails is closed and the loop keeps waiting, but a failing accept() ends the call.
        while (!socket.clientConnectionDone()) {
            Socket accSocket = null;

            try {
               // Only svrSocket_ can be an SSL listener, so SSL groups must add their streams
               // through it.
               if (!socket.sslSocket())
                   accSocket = dataSocket_.accept();
               else
                   accSocket = svrSocket_.accept();
            }
            catch (IOException ioe) {
                throw ioe;
            }
            try {
                // The stream joins whichever group its header id names, which need not be the
                // group this loop is waiting for.
                handShake(accSocket);
            }
            catch (IOException ioe) {
                accSocket.close();
                continue;
            }
        }
       
        return socket;
    }

    /*
     * This method performs the handshaking required for the first connection 
     * from a client. It will create a multi socket in this server for the 
     * client.
     *
     * @param socket a socket for this client.
     * @param svrId[] the auto-generated socket group ID of this client.
     * @return a multi socket, or null for a 3rd party transfer client.
     */
    private PSocket masterHandShake(Socket socket, int[] svrId) 
        throws IOException 
    {   
        DataInputStream dis = null;
        // Four ints are read from this buffer, so PConfig.sheaderlen must be at least 16.
        byte[] buf = new byte[PConfig.sheaderlen];	    /* 16 bytes handshake */
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream bdi = new DataInputStream(bais);

        // Only the header read is time-limited, so a silent peer cannot hold accept() forever. On
        // expiry readFully throws an IOException, and the caller closes the socket.
        socket.setSoTimeout(PConfig.handShakeTimeOut);
        dis = new DataInputStream(socket.getInputStream());

        try {
            dis.readFully(buf);
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        socket.setSoTimeout(0);		    /* revert to blocking mode */

        int pmagic, pid, sNum;
        int sslFlag;

        try {
            pmagic = bdi.readInt(); 
            pid = bdi.readInt(); 
            sNum = bdi.readInt(); 
            sslFlag = bdi.readInt(); 
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        if (pmagic != PConfig.cmagic)
            throw new IOException("Invalid connection magic number");

        // A first connection must carry id 0. Any other id belongs to an existing group and is
        // refused here.
        if (pid != 0)
            throw new IOException("Invalid client id");

        String remoteName = socket.getInetAddress().getHostName();

        if (PConfig.debug)
            System.out.println("Client from host " + remoteName + " open for " 
                                                   + String.valueOf(sNum) 
                                                   + " socket streams");

        // Generate a random id for this client.
        clientId_ = new SecureRandom().nextInt(0x7FFFFFFF);
        // Handed back so accept() can check the id repeated in a third-party client's second
        // header. nextInt(0x7FFFFFFF) yields 0 to 2147483646, never negative.
        svrId[0] = clientId_;

        try {
            // Sent before the stream count is checked, so third-party and multi-stream clients
            // both learn their id.
            reply(socket, clientId_);
        }
        catch (IOException ioe) {
            throw ioe;
        }

        // A stream count of -1 marks a third-party transfer. No PSocket is made and nothing is
        // added to clients_.
        if (sNum == -1) {
            PConfig.logMessage("Server assign 3rd party transfer client from " 
                               + remoteName 
                               + " with random client id " 
                               + String.valueOf(clientId_));
            return null;
        }

        PConfig.logMessage("Server assign client from " 
                           + remoteName 
                           + " with random client id " 
                           + String.valueOf(clientId_));

        PSocket ss = new PSocket();
        ss.init(this, socket, clientId_, sNum);

        // Only the exact value 1 enables SSL; every other value leaves the group plain.
        if (sslFlag == 1)
            ss.sslSocket(true);

        // Registered so that later stream handshakes can find this group by its id.
        addClientSocket(ss);

        return ss;
    }

    /*
     * This method performs the handshaking with a client for connections 
     * other than the first one from that client.
     *
     * @param socket a socket for this client.
     * @return a multi socket.
     */
    private PSocket handShake(Socket socket) 
        throws IOException 
    {   
        DataInputStream dis = null;
        byte[] buf = new byte[PConfig.sheaderlen];	    /* 16 bytes handshake */
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream bdi = new DataInputStream(bais);

        socket.setSoTimeout(PConfig.handShakeTimeOut);
        dis = new DataInputStream(socket.getInputStream());

        try {
            dis.readFully(buf);
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        socket.setSoTimeout(0);		    /* revert to blocking mode */

        int pmagic, pid;

        try {
            pmagic = bdi.readInt(); 
            pid = bdi.readInt(); 
            // The stream-count and SSL fields are consumed to keep the header aligned but are not
            // used for added streams.
            bdi.readInt(); 
            bdi.readInt(); 
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        if (pmagic != PConfig.cmagic)
            throw new IOException("Invalid connection magic number");

        String remoteName = socket.getInetAddress().getHostName();

        if (PConfig.debug)
            System.out.println("Client from host " + remoteName + " has id " + pid);

        PSocket ss = findClientSocket(pid);

        // An unknown id is refused, and accept() closes this socket and keeps waiting.
        if (ss == null) {
            PConfig.logMessage("Security Alert: this client from " 
                               + remoteName 
                               + " has wrong client id " 
                               + String.valueOf(pid));
            throw new IOException("Unexpected client connection: id error");
        }                  

        // One more socket connection.
        ss.addSocketStream(socket);
        return ss;
    }

    /*
     * This method performs the second handshake with a 3rd party transfer
     * client on its single socket.
     *
     * @param socket a socket for this client.
     * @param svrId the random server group ID assigned to this client.
     */
    private void simpleHandShake(Socket socket, int svrId) 
        throws IOException 
    {   
        DataInputStream dis = null;
        byte[] buf = new byte[PConfig.sheaderlen];	    /* 16 bytes handshake */
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream bdi = new DataInputStream(bais);

        socket.setSoTimeout(PConfig.handShakeTimeOut);
        dis = new DataInputStream(socket.getInputStream());

        try {
            dis.readFully(buf);
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        socket.setSoTimeout(0);		    /* revert to blocking mode */

        int pmagic, pid;
        int sNum, sslFlag;

        try {
            pmagic = bdi.readInt(); 
            pid = bdi.readInt(); 
            sNum = bdi.readInt(); 
            sslFlag = bdi.readInt(); 
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        if (pmagic != PConfig.cmagic)
            throw new IOException("Invalid connection magic number");

        // The second header must again declare -1 and repeat the id sent in the first reply.
        if (sNum != -1)
            throw new IOException("Invalid 3rd party transfer client");

        if (pid != svrId)
            throw new IOException("Invalid 3rd party transfer client id");

        String remoteName = socket.getInetAddress().getHostName();

        if (PConfig.debug)
            System.out.println("3rd party transfer client from host " 
                               + remoteName + " has id " + pid);

        // Echo the last handshake field back to the client.
        reply(socket, sslFlag);
    }

    /*
     * Send the server side socket group ID auto-generated.
     *
     * @param socket a socket for this client.
     * @param clientId the auto-generated socket group ID for this client.
     */
    private void reply(Socket socket, int clientId) 
        throws IOException 
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream daus = null;
        OutputStream os = socket.getOutputStream();
        // The reply is two ints, so PConfig.rheaderlen must be 8 or the check below throws before
        // anything is sent.
        baos = new ByteArrayOutputStream(PConfig.rheaderlen);
        daus = new DataOutputStream(baos);
        byte[] buf = null;

        try {
            daus.writeInt(PConfig.cmagic);
            daus.writeInt(clientId); 
        }
        catch (IOException ioe) {
            throw ioe;
        }

        buf = baos.toByteArray();

        if (buf.length != PConfig.rheaderlen)
            throw new IOException("Writing header length < reply header length");

        try {
            // The whole reply goes out in one write and is flushed, so the client is not left
            // waiting on buffered bytes.
            os.write(buf);
            os.flush(); 
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        return;
    }

    //-------------------------------------------------------------------------
    //	Methods for Managing a List of Client (Multi)Socket Connctions
    //-------------------------------------------------------------------------

    private synchronized boolean addClientSocket(PSocket socket) 
    {
        // Copy-on-write growth by one slot. Adding the same PSocket instance twice returns false
        // and leaves the array unchanged.
        if (clients_ == null) {
            clients_ = new PSocket[1];
            clients_[0] = socket;
        }
        else {
            for (int i = 0; i < clients_.length; i++) {
                if (socket == clients_[i])
                    return false;
            }

            /* create a new array with one additional */
            PSocket[] temp = new PSocket[clients_.length + 1];

            int i;

            for (i = 0; i < clients_.length; i++)
                temp[i] = clients_[i];

            temp[i] = socket;
            clients_ = temp;
        }

        return true;
    }

    /**
     * Returns the first group with a matching id. clients_ must be non-null when this is called.
     */
    private synchronized PSocket findClientSocket(int id) 
    {
        for (int i = 0; i < clients_.length; i++) {
            if (id == clients_[i].getId()) 
                return clients_[i];
        }

        return null;
    }

    public synchronized void removeClientSocket(int id) 
    {
        PSocket socket = null;
        PSocket[] temp = null;

        // With duplicate ids the last match is the one removed. An unknown id leaves the list
        // unchanged.
        for (int i = 0; i < clients_.length; i++) {
            if (id == clients_[i].getId()) 
                socket = clients_[i];
        }

        if (socket != null) {
            if (clients_.length > 1) {
                temp = new PSocket[clients_.length - 1];
                int j = 0;

                for (int i = 0; i < clients_.length; i++) {
                    if (clients_[i] != socket) 
                        temp[j++] = clients_[i];
                }

                clients_ = temp;
            }
            else {
                // Removing the last group resets the list, so the next accept() again reads a
                // fresh first connection.
                clients_ = null;
            }
        }
    }

    /**
     * Close this socket.
     *
     * @exception IOException if an I/O error occurs when closing this socket.
     */
    public void close() throws IOException 
    {
        // Close all connected (multi)sockets first.
        if (clients_ != null) {
            // The groups are closed before the listeners.
            for (int i = 0; i < clients_.length; i++)
                clients_[i].close();
        }

        svrSocket_.close();
        dataSocket_.close();
    }

    /**
     * Returns the InetAddress indicating the local address that this server 
     * is bound to, or null if the server is not bound yet.
     *
     * @return the InetAddress indicating the local address that this server 
     * is bound to, or null if the server is not bound yet.
     */
    public InetAddress getInetAddress()
    {
        // Reports the main listener only; the data listener has the same address but listens on a
        // different port.
        return svrSocket_.getInetAddress();
    }

    /**
     * Returns the local port this server socket is listening on.
     *
     * @return the local port number.
     */
    public int getLocalPort() 
    {
        return svrSocket_.getLocalPort();
    }

    /**
     * Get the current socket timeout value.
     *
     * @return the value of the SO_TIMEOUT.
     * @exception IOException occurred when attempting to read the socket
     * timeout.
     */
    public int getSoTimeout() throws IOException
    {
        return svrSocket_.getSoTimeout();
    }

    /**
     * Enable/disable SO_TIMEOUT with the specified timeout, in milliseconds. 
     * With this set to non-zero, the accept() method will block for no more 
     * than timeout.
     *
     * @param timeout the specified timeout, in milliseconds
     * @exception SocketException there is an error in the underlying protocol,
     * such as a TCP error.
     */
    public void setSoTimeout(int timeout) throws SocketException
    {
        // Applies to svrSocket_ only, so accepts on dataSocket_ for non-SSL streams still block
        // without limit.
        svrSocket_.setSoTimeout(timeout);
    }

    /**
     * Returns the address and port of this ServerSocket as a String.
     *
     * @return a string representation of this ServerSocket.
     */
    @Override
    public String toString() 
    {
        return svrSocket_.toString();
    }

}
