/*
 * Serves one client connection on its own thread by reading TransObj requests in a loop until the
 * client says DONE or something fails. For GET and PUT the worker acts as a client of a
 * destination host through FileClient. Progress events from that transfer go through
 * FileProgMonitor and are written back to the client on the same connection. Under SSL the local
 * username is resolved from the socket on the first request and cached. It is then used to resolve
 * local paths and, in a privileged JVM, as the FileClient's local user. If the loop ends on a
 * failure, one TransObj carrying the status and message is sent before the streams and socket are
 * closed.
 */
package fentatix.apps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import fentatix.BaseProtocol;
import fentatix.FileClient;
import fentatix.FileEvent;
import fentatix.FileProgressEvent;
import fentatix.FileProgressListener;
import fentatix.FileUtil;
import fentatix.PConfig;
import fentatix.Proxy;
import fentatix.SecurityUtil;
import fentatix.TransObj;

/**
 * This class is for the FileServer to accept and process client 
 * download/ upload request. The messages is in the form of TransObj.
 */
public class FileTransferWorker implements Runnable {

	/**
	 * Owned by this worker and closed at the end of run, and again in finalize as a fallback.
	 */
	private Socket socket_ = null;
    private String client_host_ = null;
    private int local_port_ = 0;
	/**
	 * Stays null while PConfig.usessl is false, because it is only filled in under SSL. In that
	 * case getUsername replies UNKNOWNUSER and paths are resolved with a null user.
	 */
	private String username_ = null;

    /**
     * This inner class is for monitoring the transfer progress of
     * file(s). The progress of one transaction is monitored. At the
     * end of the transaction, a TransObj is sent back to the client
     * to notify of the progress.
     *
     */
	class FileProgMonitor implements FileProgressListener {

		/**
		 * rep_ is built once and then changed and resent for every event, so fields set by one
		 * event stay in later messages. For example, the file name from an OK event is still
		 * present when an error status is sent.
		 */
		private TransObj comd_ = null;
        private TransObj rep_ = null;
		private InputStream istream_ = null;
        private OutputStream ostream_ = null; 

		public FileProgMonitor(TransObj comd,InputStream in, OutputStream out) {
			comd_ = comd;
			istream_ = in;
			ostream_ = out;
			rep_ = new TransObj(comd_);
		}

		/**
         * This is called to indicate that the transaction is done.
         * A TransObj message is sent to client.
		 */
		public void transactionDone() {
			// A write failure is ignored, so the caller still goes on to disconnect the
			// FileClient.
			rep_.setStatus(BaseProtocol.COMPLETE);
			try { rep_.streamOut(ostream_); } catch (IOException ioe) { }
		}

		/**
         * This is called to send FileProgressEvent of an individual
         * file. Again, a TransObj is sent back to the client.
		 */
		public void reportFileProgress(FileEvent fe) {
			// Every event passed in must be a FileProgressEvent; any other type raises
			// ClassCastException.
			FileProgressEvent e= (FileProgressEvent) fe; 
			int status = e.getStatus();
			int bytes = e.getBytes();
			int length = e.getTransferLength();

			// OK is sent to the client as INPROGRESS, while STARTED and FINISHED pass through
			// unchanged. Only these three statuses update the file names, bytes and length; any
			// other status changes only the status.
			if (status == BaseProtocol.OK || 
				status== BaseProtocol.FINISHED || 
				status == BaseProtocol.STARTED ) {
				if (status== BaseProtocol.OK)
					rep_.setStatus(BaseProtocol.INPROGRESS);
				else 
					rep_.setStatus(status);
				rep_.setCurrentSourceFile(e.getTransferFilename());
				rep_.setCurrentDestFile(e.getRemoteTransferFilename());
                rep_.setBytes(bytes);
				rep_.setLength(length);
			} else {
				rep_.setStatus(status);
			}
			// The start time and the timestamp flag are set on every message, whatever the status.
			rep_.setStartingTime(e.getStartingTime());
			rep_.setTimeStamp(true);
			try { rep_.streamOut(ostream_); } catch (IOException ioe) {}
            
		}
	}

    /**
	 * Constructor to our worker. 
	 * 
     * @param socket Socket to talk to a client
	 */
	public FileTransferWorker(Socket socket) {
		socket_ = socket; 
        // The constructor runs on FileServer's accepting thread before the worker thread starts,
        // so this lookup happens there.
        client_host_ = socket_.getInetAddress().getHostName();
        local_port_ = socket_.getLocalPort();
		PConfig.logMessage("FileTransferD received connection " + 
			                            "from " + client_host_ + " at local port " + 
						                String.valueOf(local_port_));
		
	}
    
	@Override
	protected void finalize() throws Throwable {
		try { socket_.close(); } catch (IOException ioe) {}
	}

    /**
     * Getting local username.
     * 
     * @param comd TransObj communicate with client
     * @param istream InputStream
     * @param ostream OutputStream
     * @return boolean true if succeed
     * @exception IOException
     */
	private boolean getUsername(TransObj comd, InputStream istream, OutputStream ostream) throws IOException {
		// Always true when the method returns, because a write failure is rethrown instead of
		// returning false.
		boolean rc = true;
		TransObj tran = new TransObj(comd);
		tran.setOperation(BaseProtocol.GETUSERNAME);
  
		// Replies with the cached user and OK, or with UNKNOWNUSER when no user has been resolved.
		if (username_ != null) {
			tran.setSourceHostUser(username_);
			tran.setStatus(BaseProtocol.OK);
		} else { 
			tran.setStatus(BaseProtocol.UNKNOWNUSER);
		}
        
		try { tran.streamOut(ostream); } 
		catch (IOException e) { rc = false; throw e;}
		return rc;
	}

    /**
     * Forward exception information from server side to client.
     * 
     * @param status Protocol status code
     * @param exceptionMsg Exception message
     * @param comd TransObj
     * @param istream InputStream
     * @param ostream OutputStream
     * @exception IOException      
     */
	private void sendExceptionInfo(int status, String exceptionMsg, TransObj comd, 
		                           InputStream istream,OutputStream ostream) throws IOException {

		// The reply is based on the last request read, with its status and message overwritten.
		TransObj tran = new TransObj(comd);

		tran.setStatus(status);
        tran.setExceptionMsg(exceptionMsg);

		// Logged here, then rethrown; run ignores the exception.
		try { tran.streamOut(ostream); }
		catch (IOException e) { PConfig.logMessage(e.getMessage()); throw e; }
        
	}

    /**
	 * Execute the file download operation.
     * 
	 * @param comd TransObj
     * @param istream InputStream
     * @param ostream OutputStream  
	 * @return boolean True if succeed
	 * @exception FileNotFoundException If a file is not found
	 * @exception IOException
     * @exception IllegalArgumentException If no proxy is provided or the request is malformed
	 */
	private boolean getFile(TransObj comd, InputStream istream, 
			                OutputStream ostream) throws FileNotFoundException, 
                            IOException, IllegalArgumentException {

		boolean rc = true;
		FileClient c = null;
		String[] sRequest = null;
        String[] dRequest = null;
		Proxy proxy = null;
         
		sRequest = comd.getSourceRequest();
		dRequest = comd.getDestRequest();
  
		proxy = comd.getProxy();
	    // Under SSL a delegated proxy is required, and this is checked before any connection is
	    // made; without SSL the proxy is not used.
	    if (proxy == null && PConfig.usessl) {  //if proxy is null
			throw new IllegalArgumentException("No delegated user proxy provided");
		} 
        
		if (PConfig.usessl) {
			c = new FileClient(comd.getDestHost(), 
							   comd.getDestServerPort(), 
							   comd.getNumberOfStreams(), 
							   proxy, 
							   comd.getSecureTransfer());
		} else {
			c = new FileClient(comd.getDestHost(), 
							   comd.getDestServerPort(), 
							   comd.getNumberOfStreams());
		}
         
		// The local user is set on the client only when PConfig reports a privileged JVM.
		if (PConfig.privilegedJavaVM()) {
			c.setLocalUser(username_);
		}
  
		// This runs before the monitor is built, so rep_ is created from the request after it
		// already holds the mapped name.
		String remoteUser = c.remoteMappedUserName();
		if (remoteUser != null)
			comd.setUsername(remoteUser);

		FileProgMonitor prg = new FileProgMonitor(comd, istream, ostream);
		c.addFileProgressListener(prg);
       
		try {
		// The remote names are in dRequest and the local target is sRequest[0]. For example,
		// {"out"} with {"a","b"} fetches both remote files into out, without the recursive flag.
		// More than one source is rejected, and empty arrays fall through to the final error.
		if (sRequest.length == 1 && dRequest.length == 1) {
            String localFrom = FileUtil.absolutePath(sRequest[0], username_);
            c.get(dRequest[0], 
		          localFrom, 
				  comd.getAppend(), 
				  comd.getRecursive(), 
				  comd.getOverwrite());
		} else if (sRequest.length == 1 && dRequest.length > 1) {
            c.get(dRequest, 
                  FileUtil.absolutePath(sRequest[0], username_), 
                  comd.getAppend(), 
                  comd.getOverwrite());
		} else if (sRequest.length > 1) { //mget
            throw new IllegalArgumentException
            ("Bad request: multiple source files specified for download operation");
		} else {
			throw new IllegalArgumentException("Bad request for download operation");
		}
		} catch (IOException e) {
			try { c.disconnect(); } catch (IOException ee) { }
			throw e;
		} catch (IllegalArgumentException e) {
			try { c.disconnect(); } catch (IOException ee) { }
			throw e;
		}
 
		// On success COMPLETE is sent to the client before the destination connection is closed.
		prg.transactionDone();
		c.disconnect();

		return rc;
	}

	/**
	 * Uploads in the opposite direction to getFile, with the same proxy check, FileClient setup,
	 * user mapping and progress relay. Here local sources in sRequest are sent to the remote names
	 * in dRequest.
	 */
	private boolean putFile(TransObj comd, InputStream istream, 
			                OutputStream ostream) throws FileNotFoundException, 
			                IOException, IllegalArgumentException {

		boolean rc = true;                                     
		FileClient c = null;  
		String[] sRequest = null;
		String[] dRequest = null;

		Proxy proxy = null;
         
		sRequest = comd.getSourceRequest();
        dRequest = comd.getDestRequest();

		proxy = comd.getProxy();
		if (proxy == null && PConfig.usessl) {  //if proxy is null
			throw new IllegalArgumentException("No delegated user proxy provided");
		} 

		
		if (PConfig.usessl) {
			c = new FileClient(comd.getDestHost(), 
							   comd.getDestServerPort(), 
							   comd.getNumberOfStreams(), 
							   proxy, 
							   comd.getSecureTransfer());
		} else {
			c = new FileClient(comd.getDestHost(), 
							   comd.getDestServerPort(), 
							   comd.getNumberOfStreams());
		}
   
		if (PConfig.privilegedJavaVM()) {
			c.setLocalUser(username_);
		}

		String remoteUser = c.remoteMappedUserName();
		if (remoteUser != null)
			comd.setUsername(remoteUser);

		FileProgMonitor prg = new FileProgMonitor(comd, istream, ostream);
		c.addFileProgressListener(prg);
    
		// Every local source is resolved against username_ before any transfer starts.
		String[] localFrom = new String[sRequest.length];
        for (int i = 0; i < localFrom.length; i++) {
			localFrom[i] = FileUtil.absolutePath(sRequest[i], username_);
		}
       
		try {
		// One source to one destination is a single put. Several sources to one destination pass
		// the array and its count, for example 3 for {"a","b","c"}. More than one destination is
		// rejected, and zero sources fall through to the final error.
		if (sRequest.length == 1 && dRequest.length == 1)
			c.put(dRequest[0], localFrom[0], comd.getOverwrite(), comd.getRecursive());
		else if (dRequest.length == 1 && sRequest.length > 1) //mput
			c.put(dRequest[0], localFrom, 
				  sRequest.length, comd.getOverwrite(), comd.getRecursive());
		else if (dRequest.length > 1)
			throw new IllegalArgumentException
            ("Bad request: multiple destination files specified for upload operation");
		else
			throw new IllegalArgumentException("Bad request for upload operation");
		} catch (IOException e) {
			// This follows the same pattern as getFile: disconnect, ignore any error from the
			// disconnect, and rethrow the original exception.
			try { c.disconnect(); } catch (IOException ee) { }
			throw e;
		} catch (IllegalArgumentException e) {
			try { c.disconnect(); } catch (IOException ee) { }
			throw e;
		}
 
		prg.transactionDone();
        c.disconnect();
		return rc;
	}

    public void reportFileProgress(FileEvent fe) {
		FileProgressEvent e = (FileProgressEvent) fe;
		e.reportProgress();
	}

    /**
	 * This is the main routine of our worker.
	 */
	public void run() {

		// One TransObj is reused: every streamIn overwrites it, and after the loop it holds the
		// last request, which is the base of any error reply.
		TransObj comd = new TransObj();
		InputStream istream = null; 
		OutputStream ostream = null;
		boolean isLoop = true;
		String exceptionMsg = null;
		int status = BaseProtocol.OK;

		try {
			istream = socket_.getInputStream();
			ostream = socket_.getOutputStream();
		} catch (IOException e) { 
			PConfig.logMessage(e.getMessage()); 
			return;
		}

		while (isLoop) {
			//try to read IO
			try {
				// A failed read, including the client closing the connection, ends the loop with
				// status OK, so no error reply is sent.
				comd.streamIn(istream);
			} catch (IOException e) {
				PConfig.logMessage("Web service closed connection");
				isLoop = false;
				break; 
			}
             
			// The status and message are reset for each request, so they only ever describe the
			// current one.
			status = BaseProtocol.OK;
            exceptionMsg = null;

			//if I have not got the local username, disconnect
			if (username_ == null && PConfig.usessl) {
				 username_ = SecurityUtil.username(socket_);

				 if (username_ == null) {
					 exceptionMsg = "FileTransferWorker: client from " + client_host_ + 
			                        " at local port " + String.valueOf(local_port_) +
			                        " is not mapped correctly to any local user, " +
			                        "shutdown this connection";
		             status = BaseProtocol.UNKNOWNUSER;
					 break;
				 } else {
					comd.setSourceHostUser(username_);
					if (PConfig.debug) System.out.println("FileTransferWorker: " + 
						                       "Remote connection is mapped to local user: "+ username_);
				 }
			}

		
			int op = comd.getOperation();
			// DONE and unknown operations end the loop quietly, with status OK. GETUSERNAME is
			// answered and the loop continues, and a successful GET or PUT also continues.
			if (op == BaseProtocol.DONE) {
				// client is done
				isLoop = false;
				PConfig.logMessage("Web service from " + client_host_ + " at local port " + 
						            String.valueOf(local_port_) + " is done");
				break;
			} else if ( op == BaseProtocol.GETUSERNAME) {
				try { 
					getUsername(comd, istream, ostream);
				} catch (IOException e) { PConfig.logMessage(e.getMessage()); isLoop = false; }
			} else if (op == BaseProtocol.GET) {
				try {
					// FileNotFoundException is caught before IOException because it is a subclass,
					// which keeps the NOTFOUND status distinct from IOERROR. Any failure ends the
					// loop.
					getFile(comd, istream, ostream);
				} catch (FileNotFoundException e) {
					status = BaseProtocol.NOTFOUND; 
	                exceptionMsg = e.getMessage();
					isLoop = false;
				} catch (IOException e) {
					status = BaseProtocol.IOERROR; 
			        exceptionMsg = e.getMessage();
					isLoop = false;
				} catch (IllegalArgumentException e) {
					status = BaseProtocol.ILLEGALARG; 
	                exceptionMsg = e.getMessage();
					isLoop = false;
				}
			} else if (op == BaseProtocol.PUT) {
				try {
					putFile(comd, istream, ostream);
				} catch (FileNotFoundException e) {
					status = BaseProtocol.NOTFOUND; 
				    exceptionMsg = e.getMessage();
					isLoop = false;
				} catch (IOException e) {
					status = BaseProtocol.IOERROR; 
				    exceptionMsg = e.getMessage();
					isLoop = false;
				} catch (IllegalArgumentException e) {
					status = BaseProtocol.ILLEGALARG; 
			        exceptionMsg = e.getMessage();
					isLoop = false;
				}
			} else {
				isLoop = false;
				PConfig.logMessage("Unknown protocol request");
				break;
			}
		  
		}//while

		try { 
			// Only a non-OK status sends a reply. Any IOException from the reply or from the
			// closes is ignored, and the remaining steps are skipped.
			if (status != BaseProtocol.OK) {
				if (exceptionMsg != null)
					PConfig.logMessage(exceptionMsg);

				sendExceptionInfo(status, exceptionMsg, comd, istream, ostream);
			}

			istream.close(); 
			ostream.close(); 
			socket_.close(); 
		} catch (IOException ioe) { }

		// Logged however the loop ended.
		PConfig.logMessage("FileTransferWorker: client from " + client_host_ + 
			                        " at local port " + String.valueOf(local_port_) +
			                        " is finished");
	}




}
