package fentatix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
   RemoteTransfer represents a connection between a client and a TransferDaemon.
   It provides API for directing remote transfers between storage sites.
 */
public class RemoteTransfer {
    private static int id_ = 3456;

    private String tdhost_ = null;
    private int tdport_ = PConfig.serverPort;
    private Socket socket_ = null;

    private FileProgressListener[] listeners_ = null;
    private int numlisteners_ = 0;

    private InputStream istream_ = null;
    private OutputStream ostream_ = null;

    private Proxy userProxy_ = null;

    // talk to the server with a packet
    private void talkToServer(Socket socket, int serverid, int sid)
        throws IOException {
        byte[] buf = null;
        // Four ints are written at 4 bytes each, so the header is 16 bytes and the check below
        // passes only when PConfig.sheaderlen is 16.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(PConfig.pheaderlen);
        DataOutputStream dos = new DataOutputStream(bos);
        int result = -1;
        dos.writeInt(PConfig.cmagic);
        dos.writeInt(serverid);
        // The result slot is always sent as -1 from the client side.
        dos.writeInt(result);
        dos.writeInt(sid);
        buf = bos.toByteArray();
        // Guards against the written header and PConfig.sheaderlen drifting apart when fields are
        // added or removed.
        if(buf.length != PConfig.sheaderlen) {
            throw new IOException("Incorrect header length\n");
        }
        OutputStream ostream = socket.getOutputStream();
        ostream.write(buf);
        ostream.flush();
        return;
    }

    // receive back from the server with a packet
    private int recvMessageFromServer(Socket socket,
        int id) throws IOException {
        byte[] buf = null;
        buf = new byte[PConfig.rheaderlen];
        // The reader wraps the array before it is filled; it reads the array when parsed, so it
        // sees the bytes readFully stores below.
        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bis);
        DataInputStream istream = new DataInputStream(socket.getInputStream());
        try {
            // Blocks until exactly PConfig.rheaderlen bytes arrive and throws EOFException if the
            // server closes first; only the first two ints are parsed and any remaining bytes are
            // ignored.
            istream.readFully(buf);
        } catch(IOException ex) {
            throw ex;
        }
        int magicnb = 0;
        int stid = 0;
        try {
            magicnb = dis.readInt();
            stid = dis.readInt();
        } catch(IOException ex) {
            throw ex;
        }
        if(magicnb != PConfig.cmagic) {
            throw new IOException("Server sends back a wrong magic number");
        }
        if(PConfig.debug) {
            System.out.println("Server sends back a ID number " +
                String.valueOf(stid));
        }
        // An expected id of 0 accepts whatever id the server returns; any other value must be
        // echoed back exactly.
        if(id == 0) {
            return stid;
        } else {
            if(stid != id) {
                throw new IOException("Server returns a wrong id number");
            }
            return stid;
        }
    }

    /**
     * Two round trips: the first sends id 0 and learns the server's id, the second sends that id
     * with a client-chosen number and requires the server to echo the number back.
     */
    private void handShake(Socket socket) throws IOException {
        int serverid = 0;
        talkToServer(socket, serverid, 0);
        int id = recvMessageFromServer(socket, 0);
        // generate the second handshake id
        int sid = (int) (Math.random() * Integer.MAX_VALUE);
        talkToServer(socket, id, sid);
        id = recvMessageFromServer(socket, sid);
        return;
    }

    private void initRemoteTransfer(String tdhost, int tdport) throws IOException {
        // send HandShaking information to the server
        try {
            handShake(socket_);
        } catch(IOException ex) {
            socket_.close();
            throw ex;
        }

        if(PConfig.debug) {
            PConfig.logMessage("Connected to a transfer daemon at " +
                               tdhost + ":" + String.valueOf(tdport));
        }
        tdhost_ = tdhost;
        tdport_ = tdport;
        // Listener storage starts with 10 slots and grows in steps of 10 in
        // addFileProgressListener.
        listeners_ = new FileProgressListener[10];
        for(int i = 0;i < listeners_.length;i ++) {
            listeners_[i] = null;
        }
        numlisteners_ = 0;
        ostream_ = socket_.getOutputStream();
        istream_ = socket_.getInputStream();
    }

    /**
       Constructor. Connect to a given TransferDaemon.

       @param tdhost A string that represents a host running a TransferDaemon
                     that participates in file transfers.
       @param tdport During transfers between storage sites, a server hosts a
                     port number. (Usually the default value is used.)
       @exception java.io.IOException Communication errors.
     */
    public RemoteTransfer(String tdhost, int tdport) throws IOException {
        if(PConfig.usessl) {
            socket_ = SecurityUtil.createSSLClientSocket(tdhost, tdport);
        } else {
            socket_ = new Socket(tdhost, tdport);
        }

        initRemoteTransfer(tdhost, tdport);
    }

    /**
       Constructor. Connect to a given TransferDaemon.

       @param tdhost A string that represents a host running a TransferDaemon
                     that participates in file transfers.
       @param tdport During transfers between storage sites, a server hosts a
                     port number. (Usually the default value is used.)
       @param proxy  The user proxy certificate required to authorize
                     transfers using the GSI.
       @exception java.io.IOException Communication errors.
     */
    public RemoteTransfer(String tdhost, int tdport, Proxy proxy) throws IOException {
        if(PConfig.usessl) {
            socket_ = SecurityUtil.createSSLClientSocket(tdhost, tdport, proxy);
        } else {
            socket_ = new Socket(tdhost, tdport);
        }

        initRemoteTransfer(tdhost, tdport);

        // set the user proxy
        userProxy_ = proxy;
    }

    /**
       Closes the connection to the server when the object is garbage
       collected.
     */
    protected void finalize() throws Throwable {
        try {
            // Close errors are ignored because nothing can handle them during finalization.
            socket_.close();
        }catch(IOException ex) {
        }
    }

    /**
       Subsequent file transfers with this object will use the provided proxy
       certificate for authorization.

       @param proxy Proxy certificate.
     */
    public void setProxyCertificate(Proxy proxy) {
        userProxy_ = proxy;
    }

    /**
       Register an object that listens to a file transfer. A file transfer
       generates progress events and notifies the event listener to handle
       them when necessary.

       @param f FileProgressListener that listens to the file transfer.
     */
    public synchronized void addFileProgressListener(FileProgressListener f) {
        // When full, the array grows by 10, for example from 10 to 20 slots, with the old entries
        // copied to the front.
        if(numlisteners_ >= listeners_.length) {
            FileProgressListener[] newlsts = new FileProgressListener[listeners_.length + 10];
            int i = 0;
            for(i = 0;i < listeners_.length;i ++) {
                newlsts[i] = listeners_[i];
            }
            for(;i < newlsts.length;i ++) {
                newlsts[i] = null;
            }
            listeners_ = newlsts;
        }

        // Listeners are not checked for duplicates, so one added twice is notified twice and needs
        // two removals.
        listeners_[numlisteners_++] = f;
    }

    /**
       Unregister a listener. No more progress events will be reported to the
       listener.
       
       @param f FileProgressListener that listens to the file transfer.
       @see FileProgressListener
     */
    public synchronized void removeFileProgressListener(FileProgressListener f) {
        if(f == null) {
            return;
        }

        int i = 0;
        // Matching is by identity, not equals(), and only the first occurrence is removed.
        for(i = 0;i < numlisteners_;i ++) {
            if(f == listeners_[i])
                break;
        }

        if(i >= numlisteners_) {
            return;
        }

        // Later entries shift left to keep the used slots contiguous; the freed last slot is
        // cleared.
        for(;i < numlisteners_-1;i ++) {
            listeners_[i] = listeners_[i+1];
        }

        listeners_[i] = null;
        numlisteners_ --;
    }

    /**
     * The lock is held while listeners run, so add and remove calls from other threads wait until
     * every listener has returned.
     */
    private synchronized void notifyListeners(RemoteFileProgEvent rfpe) {
        for(int i = 0;i < numlisteners_;i ++) {
            listeners_[i].reportFileProgress(rfpe);
        }
    }

    /**
     * Shared by all instances. After 89765433 is returned the counter restarts, so the next id is
     * 3457; 3456 is returned only the first time.
     */
    private static synchronized int getRequestId() {
        int ret = id_;

        if(id_ > 89765432) {
            id_ = 3456;
        }
        id_ ++;
        return ret;
    }

    /**
       Direct a server to fetch remote files. This is a blocking method.

       @param dhost The destination host that the files will be stored. This
                    is not necessarily the same as the TransferDaemon that 
                    controls the transfers.
       @param dfiles Destination files the remote files will be stored to.
       @param sfiles Source files stored in some remote servers.
       @param nstreams The number of streams used for parallel transfer.
       @param append Whether append data to destination files or not.
       @param recursive If a file is a directory, this flag determines whether
                        subdirectories are recursively visited.
       @param overwrite Whether overwrite the destination files or not.
       @param secure Whether require secure transfer or not.
       @exception java.io.FileNotFoundException Some source files were not found.
       @exception java.io.IOException Internal errors.
       @exception java.lang.IllegalArgumentException Bad argument.
     */
    public void get(String dhost, String[] dfiles, String[] sfiles,
                    int nstreams,
                    boolean append, boolean recursive,
                    boolean overwrite, boolean secure)
                    throws FileNotFoundException, IOException, IllegalArgumentException {
        TransObj req = new TransObj();
        // One event object is reused for every progress message, so a listener that keeps it sees
        // it change on the next report.
        RemoteFileProgEvent rfpe = new RemoteFileProgEvent();
        req.setReqid(getRequestId());
        req.setOperation(BaseProtocol.GET);
        req.setSourceHost(tdhost_);
        req.setDestHost(dhost);
        req.setSourceRequest(sfiles);
        req.setDestRequest(dfiles);
        req.setNumberOfStreams(nstreams);
        req.setAppend(append);
        req.setRecursive(recursive);
        req.setOverwrite(overwrite);
        req.setSecureTransfer(secure);

        // Without a proxy set on this object, the default certificate is loaded for every request;
        // any failure is rethrown as IOException keeping only its message.
        if(userProxy_ == null) {
            Proxy p = null;
            try {
                p = SecurityUtil.getProxyCertificate();
            }catch(Exception ex) {
                throw new IOException(ex.getMessage());
            }
            req.setProxy(p);
        } else {
            req.setProxy(userProxy_);
        }

        req.streamOut(ostream_);
        ostream_.flush();

        int res = 0;
        TransObj res_obj = new TransObj();
        int status = BaseProtocol.OK;
        // Reads replies from the shared stream until a status other than INPROGRESS, STARTED or
        // FINISHED arrives, so a transfer must finish before another call uses this connection.
        while(res == 0) {
            res_obj.streamIn(istream_);
            // now analyze the returned value
            status = res_obj.getStatus();
            switch(status) {
                case BaseProtocol.INPROGRESS:
                case BaseProtocol.STARTED:
                case BaseProtocol.FINISHED:
                    rfpe.init(res_obj);
                    notifyListeners(rfpe);
                    break;
                default:
                    res = 1;
                    break;
            } 
        }
        // The loop exits only on other statuses, so success here means OK or COMPLETE; error
        // statuses map to the documented exceptions.
        switch(status) {
            case BaseProtocol.OK:
            case BaseProtocol.STARTED:
            case BaseProtocol.FINISHED:
            case BaseProtocol.COMPLETE:
                break;
            case BaseProtocol.NOTFOUND:
                throw new FileNotFoundException(res_obj.getExceptionMsg());
            case BaseProtocol.ILLEGALARG:
                throw new IllegalArgumentException(res_obj.getExceptionMsg());
            case BaseProtocol.IOERROR:
                throw new IOException(res_obj.getExceptionMsg());
            default:
                throw new IOException("Unknown error");
        }
    }

    /**
       Direct a TransferDaemon to transferfiles to a remote storage site.
       This is a blocking method.

       @param dhost The destination host that the files will be stored. This
                    is not necessarily the same as the TransferDaemon that 
                    controls the transfers.
       @param dfiles Destination files. Data are stored to these destination
                     files.
       @param sfiles Source files that exist in this site.
       @param nstreams The number of streams used for data transfer.
       @param recursive If a file is a directory, this flag determines whether
                        subdirectories are recursively visited.
       @param overwrite Whether destination files are overwritten.
       @param secure Whether data is sent in cleartext or in secure mode.
       @exception java.io.FileNotFoundException A destination file already exists.
       @exception java.io.IOException Internal errors.
       @exception java.lang.IllegalArgumentException Wrong arguments passed to
                  the method.
     */
    public void put(String dhost, String[] dfiles, String[] sfiles,
                    int nstreams, boolean recursive,
                    boolean overwrite, boolean secure)
                    throws FileNotFoundException, IOException, IllegalArgumentException {
        TransObj req = new TransObj();
        RemoteFileProgEvent rfpe = new RemoteFileProgEvent();
        // Unlike get, no append flag is set on a put request.
        req.setReqid(getRequestId());
        req.setOperation(BaseProtocol.PUT);
        req.setSourceHost(tdhost_);
        req.setDestHost(dhost);
        req.setSourceRequest(sfiles);
        req.setDestRequest(dfiles);
        req.setNumberOfStreams(nstreams);
        req.setRecursive(recursive);
        req.setOverwrite(overwrite);
        req.setSecureTransfer(secure);

        // Without a proxy set on this object, the default certificate is loaded for every request;
        // any failure is rethrown as IOException keeping only its message.
        if(userProxy_ == null) {
            Proxy p = null;
            try {
                p = SecurityUtil.getProxyCertificate();
            }catch(Exception ex) {
                throw new IOException(ex.getMessage());
            }
            req.setProxy(p);
        } else {
            req.setProxy(userProxy_);
        }

        req.streamOut(ostream_);
        ostream_.flush();

        int res = 0;
        TransObj res_obj = new TransObj();
        int status = BaseProtocol.OK;
        // Reads replies from the shared stream until a status other than INPROGRESS, STARTED or
        // FINISHED arrives, reporting progress on the reused event object.
        while(res == 0) {
            res_obj.streamIn(istream_);
            // now analyze the returned value
            status = res_obj.getStatus();
            switch(status) {
                case BaseProtocol.INPROGRESS:
                case BaseProtocol.STARTED:
                case BaseProtocol.FINISHED:
                    rfpe.init(res_obj);
                    notifyListeners(rfpe);
                    break;
                default:
                    res = 1;
                    break;
            } 
        }
        // The loop exits only on other statuses, so success here means OK or COMPLETE.
        switch(status) {
            case BaseProtocol.OK:
            case BaseProtocol.STARTED:
            case BaseProtocol.FINISHED:
            case BaseProtocol.COMPLETE:
                break;
            case BaseProtocol.NOTFOUND:
                throw new FileNotFoundException(res_obj.getExceptionMsg());
            case BaseProtocol.ILLEGALARG:
                throw new IllegalArgumentException(res_obj.getExceptionMsg());
            case BaseProtocol.IOERROR:
                throw new IOException(res_obj.getExceptionMsg());
            default:
                throw new IOException("Unknown error");
        }
    }

    /**
       Disconnect from a TransferDaemon.
       
       @exception java.io.IOException Internal communication errors.
     */
    public void disconnect() throws IOException {
        // The DONE message carries no request id and no reply is read for it.
        TransObj req = new TransObj();
        req.setOperation(BaseProtocol.DONE);
        req.setStatus(BaseProtocol.OK);

        req.streamOut(ostream_);
        ostream_.flush();
        // Any exception during the pause is swallowed, including an interruption, so the thread's
        // interrupt status is lost.
        try {
            // wait a second before closing the streams
            Thread.sleep(1000);
        }catch(Exception ex) {}
        if(istream_ != null) {
            istream_.close();
        }
        if(ostream_ != null) {
            ostream_.close();
        }
        // The streams are closed before the socket; the object cannot be used for transfers
        // afterwards.
        socket_.close();
    }
}
