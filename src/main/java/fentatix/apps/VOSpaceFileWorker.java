package fentatix.apps;

import edu.caltech.nvo.vospace.meta.MetaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import fentatix.BaseProtocol;
import fentatix.ByteBuffer;
import fentatix.FileBuffer;
import fentatix.FileInputHandler;
import fentatix.FileOutputHandler;
import fentatix.FileUtil;
import fentatix.PConfig;
import fentatix.PInputStream;
import fentatix.POutputStream;
import fentatix.PSocket;
import fentatix.Protocol;
import fentatix.WildcardFilenameFilter;

/**
 * Services VOSpace file transfer requests and VOSpace protocol messages.
 */
public class VOSpaceFileWorker implements Runnable
{
    private PSocket socket_ = null;
    private FileBuffer buffer_ = null;
    private String clientHost_ = null;
    private int localPort_ = 0;
    private String username_ = null;

    private static int[] states_ = {0,1,2,3};
    private static int IDLE = states_[0];
    private static int RECVING_FILE = states_[1];
    private static int WRITING_FILE = states_[2];
    private static int UNKNOWN = states_[3];
    private int state_ = IDLE;

    private PInputStream pistream_ = null;
    private POutputStream postream_ = null;

    private MetaStore meta = null;

    /**
     * Construct a VOSpaceFileWorker.
     */
    public VOSpaceFileWorker(PSocket socket, MetaStore meta)
    {
	// Host name and port are captured once here and used only in log messages.
	this.meta = meta;
	socket_ = socket;

	// Buffers shared between the network streams and the file handler threads
	buffer_ = new FileBuffer(PConfig.numBuffers, PConfig.bufferSize);

	clientHost_ = socket_.getInetAddress().getHostName();
	localPort_ = socket_.getLocalPort();
	PConfig.logMessage("FileServer received connection from " + clientHost_ + 
			   " at local port " + String.valueOf(localPort_));

	int numStreams = socket_.getNumStreams();
	PConfig.logMessage("This connection has " + String.valueOf(numStreams) +
			   " parallel streams");

	username_ = socket_.getUsername();
	if (username_ != null) {
	    PConfig.logMessage("This connection is mapped to local user: " + 
			       username_);
	}
    }


    /**
     * On garbage collection close the PInputStream, POutputStream and PSocket.
     */
    protected void finalize() throws java.lang.Throwable
    {
	// Mirrors the cleanup at the end of run(), with close errors ignored.
	try {
	    if (pistream_ != null) {
		pistream_.close();
	    }
	    if (postream_ != null) {
		postream_.close();
	    }
	    socket_.close();
	} catch (IOException e) {}
    }


    /**
     * Respond to a VOSpace get file request.
     *
     * @param protocol object containing the get file request.
     * @return true if successful, false otherwise.
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean getFileHandshake(Protocol protocol, 
				     InputStream comdIStr, 
				     OutputStream comdOStr) 
	throws java.io.IOException
    {
	Protocol response = new Protocol();
	String filename = protocol.getFilename();
	boolean isOK = true;
	File file = null;

	response.setOperation(BaseProtocol.GET);
	// Names are resolved against the mapped local user. A null result means there is no usable
	// name and is reported as NOFILENAME.
	filename = FileUtil.absolutePath(filename, username_);
	if (filename == null) {
	    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
			       clientHost_ + " at port " + 
			       String.valueOf(localPort_) + " has no file name");
	    response.setStatus(BaseProtocol.NOFILENAME);
	    isOK = false;
	}
	else {
	    file = new File(filename);
	    if (!file.exists())  {
		PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
				   clientHost_ + " at port " + 
				   String.valueOf(localPort_) + 
				   " cannot find file with name " + filename);
		response.setStatus(BaseProtocol.NOTFOUND);
		isOK = false;
	    }
	    else {
		if (!FileUtil.canRead(file, username_)) {
		    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
				       clientHost_ + " at port " + 
				       String.valueOf(localPort_) + 
				       " file " + filename + " is not readable");
		    response.setStatus(BaseProtocol.NOPERMISSION);
		    isOK = false;
		}
		else if (!file.isFile()) {
		    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
				       clientHost_ + " at port " + 
				       String.valueOf(localPort_) + 
				       " file " + filename + " is not a file");
		    response.setStatus(BaseProtocol.NOTFILE);
		    isOK = false;
		}
		else if (file.length() > 0xFFFFFFFFL) {
		    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
				       clientHost_ + " at port " + 
				       String.valueOf(localPort_) + " file " + filename + 
				       " is longer than a length field holds");
		    response.setStatus(BaseProtocol.ILLEGALARG);
		    isOK = false;
		}
	    }
	}

	// Exactly one response is written per request, whether the checks passed or failed. The client
	// reads it before any data stream traffic.
	if (!isOK) {
	    if (filename != null) {
		response.setFilename(filename);
	    }
	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }

	}
	else {
	    response.setStatus(BaseProtocol.OK);
	    response.setFilename(filename);
	    response.setLength((int) file.length());
	    // The offset is echoed from the request, and FileInputHandler starts reading at that same
	    // offset.
	    response.setOffset(protocol.getOffset());
	    response.setUsername(username_);

	    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
			       clientHost_ + " at port " + 
			       String.valueOf(localPort_) + " file "
			       + filename + " has length " + 
			       String.valueOf(file.length()) +
			       " starts at offset " + 
			       String.valueOf(protocol.getOffset()));
	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }
	}

	return isOK;
    }


    /**
     * Send a file using a pstream.
     */
    private void sendFile(POutputStream postream, FileBuffer fb) 
	throws java.io.IOException
    {
	ByteBuffer buffer = null;

	while (true) {
	    buffer = fb.pinContentBuffer();
	    // A negative byte count in a content buffer marks the end of the data. The loop stops on
	    // it without writing that buffer to the stream.
	    if (buffer.getBytes() < 0) {
		break;
	    }
	    else {
		try {
		    postream.write(buffer.getBuffer(), buffer.getOffset(), 
				   buffer.getBytes());
		} catch (java.io.IOException e) {
		    // let the receiver know we've trashed out
		    buffer.setBytes(-1);
		    fb.releaseContentBuffer();
		    throw e;
		}
		fb.releaseContentBuffer();
	    }
	}

	// Release the last buffer
	fb.releaseContentBuffer();
    }    


    /**
     * Send a local file to the client.
     *
     * @param protocol containing the relevant VOSpace get file request 
     *                 information.
     * @return true if the file was sent correctly, false otherwise.
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean doGetFile(Protocol protocol,
			      InputStream comdIStr, 
			      OutputStream comdOStr)
	throws java.io.IOException
    {
	// Filename already verified in getFileHandshake
	String filename = FileUtil.absolutePath(protocol.getFilename(), username_);

	boolean isOK = true;
	Thread fileSendThread = null;
	FileInputHandler fileInput = null;

	// The same FileBuffer serves every request on this connection. It is reset so nothing left
	// from an earlier transfer is consumed.
	buffer_.reset();

	try {
	    fileInput = new FileInputHandler(filename, protocol.getOffset(),
					     buffer_);
	} catch (java.io.FileNotFoundException e) {
		// the client was told the file is coming: end the connection
		PConfig.logMessage(e.getMessage());
		throw e;
	}

	fileSendThread = new Thread(fileInput);
	fileSendThread.start();

	// Now create a POutputStream from this Socket
	if (postream_ == null) {
	    try {
		// The data stream is created on first use and kept for later requests. run() closes it
		// when the connection ends.
		postream_ = (POutputStream) socket_.getOutputStream();
	    } catch (java.io.IOException e) {
		postream_ = null;
		// On failure, a content buffer is marked with -1, the end-of-data value, before
		// rethrowing.
		buffer_.pinContentBuffer().setBytes(-1);
		buffer_.releaseContentBuffer();
		throw e;
	    }
	}

	try {
	    sendFile(postream_, buffer_);
	} catch (java.io.IOException e) {
		PConfig.logMessage(e.getMessage());
		isOK = false;
	}
	
	if (!isOK) {
	    PConfig.logMessage("VOSpaceFileWorker Get: Interrupted sending file " + 
			       filename +
			       " to client " + clientHost_ + " at local port " 
			       + String.valueOf(localPort_));
	}
	else {
	    PConfig.logMessage("VOSpaceFileWorker Get: Finished sending file " + 
			       filename + 
			       " to client " + clientHost_ + " at local port " 
			       + String.valueOf(localPort_));
	}	    

	try {
	    // Waits at most 5000 ms for the reader thread. The result depends only on whether sendFile
	    // threw.
	    fileSendThread.join(5000);
	} catch (InterruptedException e) {}

	return isOK;
    }

    
    /**
     * Send a local file to the client.  
     *
     * @param protocol object containing the VOSpace file request
     * @return true if successful, false otherwise
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean getFile(Protocol protocol,
			    InputStream comdIStr, 
			    OutputStream comdOStr)
	throws java.io.IOException
    {
	boolean isOK = false;

	try {
	    // The data transfer only starts after an OK status has been sent on the command stream.
	    isOK = getFileHandshake(protocol, comdIStr, comdOStr);
	} catch (java.io.IOException e) {
	    throw e;
	}

	if (!isOK) {
	    return isOK;
	}

	// If this returns we'll have a file thats ready to be 
	// sent.
	try {
	    isOK = doGetFile(protocol, comdIStr, comdOStr);
	} catch (java.io.IOException e) {
	    throw e;
	}

	return isOK;
    }


    /**
     * @param path containing directory information.
     * @param unqualFileNames containing unqualified filenames.
     * @return array of unqualified filenames for which /path/filename exists.
     */
    private String[] existingFileList(String path, String[] unqualFileNames)
    {
	// File.list yields null for a path it cannot list, and null passes straight through.
	if  (unqualFileNames == null) {
	    return null;
	}

	File file = null;
	int i = 0;
	int fCount = 0;
	String qualFName = null;
	String[] existFileNames = null;

	// Exactly one separator joins directory and name, as in "/data" + "/" + "a.txt".
	if (path.endsWith(File.separator)) {
	    qualFName = path;
	}
	else {
	    qualFName = path + File.separator;
	}

	// The first pass counts readable entries so the result array has exact size. The second pass
	// fills it in the same order.
	for (i = 0; i < unqualFileNames.length; i++) {
	    file = new File(qualFName + unqualFileNames[i]);
	    if ((file.exists()) && (file.canRead())) {
		fCount++;
	    }
	}
	
	existFileNames = new String[fCount];
	fCount= 0;
	for (i = 0; i < unqualFileNames.length; i++) {
	    file = new File(qualFName + unqualFileNames[i]);
	    if ((file.exists()) && (file.canRead())) {
		existFileNames[fCount++] = unqualFileNames[i];
	    }
	}

	return existFileNames;	    
    }


    /**
     * Return the username for the client.
     *
     * @param protocol object containing the VOSpace username request.
     * @return true if successful, false otherwise.
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean getUsername(Protocol protocol,
			   InputStream comdIStr, 
			   OutputStream comdOStr)
	throws java.io.IOException
    {
	Protocol response = new Protocol();
	boolean isOK = true;

	response.setOperation(BaseProtocol.GETUSERNAME);
	if (username_ != null) {
	    response.setUsername(username_);
	    response.setStatus(BaseProtocol.OK);
	}
	else {
	    response.setStatus(BaseProtocol.UNKNOWNUSER);
	}
	
	try {
	    response.streamOut( comdOStr );
	} catch ( java.io.IOException e ) {
	    isOK = false;
	    throw e;
	}

	return isOK;
    }


    /**
     * Respond to a client request for a probe operation; finds out if a file 
     * or directory exists on the server.
     *
     * @param protocol object containing the probe request.
     * @return true if successful, false otherwise.
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean probeFile(Protocol protocol, InputStream comdIStr, 
			      OutputStream comdOStr)
	throws java.io.IOException
    {
	Protocol response = new Protocol();
	String filename = protocol.getFilename();
	boolean isOK = true;
	File file = null;

	response.setOperation(BaseProtocol.GET);
	filename = FileUtil.absolutePath(filename, username_);

	if (filename == null) {
	    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
			       clientHost_ + " at port " + 
			       String.valueOf(localPort_) + " has no file name");
	    response.setStatus(BaseProtocol.NOFILENAME);
	    isOK = false;
	}
	else {
	    file = new File(filename);
	    if (!file.exists())  {
		PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
				   clientHost_ + " at port " + 
				   String.valueOf(localPort_) + " cannot find file with name " + filename);
		response.setStatus(BaseProtocol.NOTFOUND);
		isOK = false;
	    }
	    else {
		if (!FileUtil.canRead(file, username_)) {
		    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
				       clientHost_ + " at port " + 
				       String.valueOf(localPort_) + " file " + 
				       filename + " is not readable");
		    response.setStatus(BaseProtocol.NOPERMISSION);
		    isOK = false;
		}
	    }
	}

	if (!isOK) {
	    if (filename != null) {
		// Wildcards are only tried after the literal lookup failed. A name such as
		// "/data/run*.fits" usually does not exist as given. It splits into dirname "/data/" and
		// pattern "run*.fits", and the reply becomes OK/GETWILDCARD carrying the directory name
		// with its trailing separator.
		if ((filename.indexOf('*') != -1) || (filename.indexOf('?') != -1)) {
		    File dir = null;
		    int lastSlash = 0;
		    String dirname = null;
		    String pattern = null;

		    lastSlash = filename.lastIndexOf(File.separator);
		    // With no separator there is no directory to search, so the earlier error status is
		    // sent without a filename.
		    if (lastSlash == -1) {
			PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
					   clientHost_ + " at port " + 
					   String.valueOf(localPort_) + 
					   " file " + filename + 
					   " has no path information");
		    }
		     
		    else {
			dirname = filename.substring(0, lastSlash+1);
			dir = new File(dirname);
			// A missing or unreadable directory keeps the earlier error status and sends no
			// filename.
			if ((!dir.exists()) || (!dir.canRead())) {
			    // No action
			}
			else {	    

			    pattern = filename.substring(lastSlash+1, 
							 filename.length());
			    WildcardFilenameFilter wcff = 
				new WildcardFilenameFilter(pattern);

			    response.setStatus(BaseProtocol.OK);
			    response.setOperation(BaseProtocol.GETWILDCARD);
			    response.setFilename(dirname);
			    response.setUsername(username_);
			    // File.list returns null if the directory cannot be listed, so the name list may
			    // be null.
			    String[] fileNames = dir.list(wcff);
			    response.setDirFileNames(fileNames);
			}
		    }
		}
		else {
		    response.setFilename(filename);
		}
	    }    

	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }
	}
	else {
	  // Here the path exists and is readable. A regular file gets a length reply, and a directory
	  // gets its name list.
	  if (file.isFile()) {
	    response.setStatus(BaseProtocol.OK);
	    response.setFilename(filename);
	    response.setLength((int) file.length());
	    response.setOffset(protocol.getOffset());
	    response.setUsername(username_);

	    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
			       clientHost_ + " at port " + 
			       String.valueOf(localPort_) + " file " + 
			       filename + " has length " + 
			       String.valueOf(file.length()) +
			       " starts at offset " + 
			       String.valueOf(protocol.getOffset()));
	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }
	  }
	  else if (file.isDirectory()) {
	    // Directory names always go out with a trailing separator, so the client can append entry
	    // names directly.
	    if (!filename.endsWith(File.separator)) {
	      filename = filename + File.separator;
	    }
	    response.setStatus(BaseProtocol.OK);
	    response.setOperation(BaseProtocol.GETDIR);
	    response.setFilename(filename);
	    response.setUsername(username_);

	    // getAbsolutePath() has no trailing separator, and existingFileList adds one before
	    // testing each entry.
	    response.setDirFileNames(existingFileList(file.getAbsolutePath(), 
			     file.list()));

	    PConfig.logMessage("VOSpaceFileWorker Get: client from " + 
			       clientHost_ + " at port " + 
			       String.valueOf(localPort_) + 
			       " directory " + filename);

	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }
	
	  }
	  
	}
	return isOK;
    }


   
    /**
     * Respond to a VOSpace put file request.  Creates the file, or deletes 
     * and recreates it if it exists and overwrite is set.
     *
     * @param protocol object containing the start file request information.
     * @param overwrite true if we should overwrite any existing file.
     * @return true if successful, false otherwise.
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean putFileHandshake(Protocol protocol,
				     InputStream comdIStr, 
				     OutputStream comdOStr,
				     boolean overwrite) 
	throws java.io.IOException
    {
	Protocol response = new Protocol();
	String filename = protocol.getFilename();
	boolean isOK = true;
	boolean didDelete = true;
	File file = null;

	filename = FileUtil.absolutePath(filename, username_);

	if (overwrite) {
	    response.setOperation(BaseProtocol.OVERWRITE);
	}
	else {
	    response.setOperation(BaseProtocol.PUT);
	}

	if (filename == null) {
	    file = null;
	}
	else {
	    file = new File(filename);
	}
	if (file == null) {  
	    PConfig.logMessage("VOSpaceFileWorker Put: client from " + 
			       clientHost_ + " at port " +
			       String.valueOf(localPort_) + " has no file name");
	    response.setStatus(BaseProtocol.NOFILENAME);
	    isOK = false;
	}
	// Check if this file already exists
	else {
	    // A new name is created. An existing one is deleted and recreated only when overwrite is
	    // set, and otherwise fails with FILEEXISTERR.
	    if (!(file.exists())) {
		try {
		    file = FileUtil.create(file, username_);
		}
		catch (Exception e) {
		    PConfig.logMessage("VOSpaceFileWorker Put: Cannot create file " + filename);
		    response.setStatus(BaseProtocol.NOPERMISSION);
		    isOK = false;
		}

		// create may either throw or return null, and both are reported as NOPERMISSION.
		if (file == null) {
		    PConfig.logMessage("VOSpaceFileWorker Put: Cannot create file " + filename);
		    response.setStatus(BaseProtocol.NOPERMISSION);
		    isOK = false;
		}

	    }
	    else {
		if (overwrite) {
		    try {
			didDelete = FileUtil.delete(file, username_);
		    }

		    catch (Exception e) {
			didDelete = false;
			PConfig.logMessage("VOSpaceFileWorker Put: Cannot delete file " + filename + " to do overwrite");
			response.setStatus(BaseProtocol.DELETEFILEERR);
			isOK = false;
		    }
		    
		    // A false return from delete and an exception both end with DELETEFILEERR, and no new
		    // file is created.
		    if (!didDelete) {
			response.setStatus(BaseProtocol.DELETEFILEERR);
			isOK = false;
		    }
		    else {
			try {
			    file = FileUtil.create(file, username_);
			}
			catch (Exception e) {
			    PConfig.logMessage("VOSpaceFileWorker Put: Cannot create file " + filename);
			    response.setStatus(BaseProtocol.NOPERMISSION);
			    isOK = false;
			}

			if (file == null) {
			    PConfig.logMessage("VOSpaceFileWorker Put: Cannot create file " + filename);
			    response.setStatus(BaseProtocol.NOPERMISSION);
			    isOK = false;
			}

		    }
		}
		else {
		    PConfig.logMessage("VOSpaceFileWorker Put: "+filename+" already exists.");
		    response.setStatus(BaseProtocol.FILEEXISTERR);
		    isOK = false;
		}
		
	    }
	}

	if (!isOK) {
	    if (filename != null) {
		response.setFilename(filename);
	    }
	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }

	}
	else {
	    response.setStatus(BaseProtocol.OK);
	    response.setFilename(filename);
	    // The reported offset is the file's current length after creation. The length is echoed
	    // from the request.
	    response.setOffset((int) file.length());
	    response.setLength(protocol.getLength());
	    PConfig.logMessage("VOSpaceFileWorker Put: client from " + 
			       clientHost_ + " at port " + 
			       String.valueOf(localPort_) + 
			       " file " + filename + " has length "+ 
			       String.valueOf(protocol.getLength()) +
			       " starts at offset " + 
			       String.valueOf((int) file.length()));
	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }
	}

	return isOK;
    }


    /**
     * Blocking receive the file on this pstream.
     *
     * @param pistream              the pstream to use
     * @param length                the length of file to read in
     * @param fb                    a file buffer
     * @return int the number of bytes received on this stream, at which 
     * point the content buffer in fb is set to -1 bytes to signal an EOF.
     * @exception java.io.IOException for socket IO errors.
     */
    private int recvFile(PInputStream pistream, int length, FileBuffer fb)
	throws java.io.IOException
    {
	ByteBuffer buffer = null;
	int bytesRead = 0;
	int bytesRecved = 0;

	while (true) {    
	    // Pin down a free buffer
	    buffer = fb.pinFreeBuffer();
	    
	    // The length check comes after pinning a free buffer so the -1 end marker has a buffer to
	    // travel in. With length 0, the first pass marks the end and returns 0.
	    if (bytesRecved == length) {
		buffer.setBytes(-1);
		fb.releaseFreeBuffer();
		return bytesRecved;
	    }
	    // A negative count already in a free buffer means the writing side has stopped. Receiving
	    // ends with the bytes counted so far.
	    if (buffer.getBytes() < 0) {
		fb.releaseFreeBuffer();
		return bytesRecved;
	    }
	    else {
		buffer.reset();
		try {
		    // Each read fills at most one buffer, so the file arrives in chunks of up to
		    // getBufferSize() bytes.
		    bytesRead = pistream.read(buffer.getBuffer(), 0, 
					      buffer.getBufferSize());
		} catch (java.io.IOException e) {
		    buffer.setBytes(-1);
		    fb.releaseFreeBuffer();
		    throw e;
		}
	    }

	    if (bytesRead == -1) {
		buffer.setBytes(bytesRead);
		fb.releaseFreeBuffer();
		return bytesRecved;
	    }
	    else {
		// A zero-byte read is handled like end of stream. The buffer is marked -1 so the writer
		// stops.
		if (bytesRead == 0) {
		    buffer.setBytes(-1);
		    fb.releaseFreeBuffer();
		    return bytesRecved;
		}
		else {
		    buffer.setBytes(bytesRead);
		    fb.releaseFreeBuffer();
		    bytesRecved += bytesRead;
		}
	    }	    
	}
    }



    /**
     * Receive a local file from the client.
     *
     * @param protocol containing the relevant VOSpace put file request 
     *        information.
     * @return true if the file was sent correctly, false otherwise.
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean doPutFile(Protocol protocol,
			      InputStream comdIStr, 
			      OutputStream comdOStr)
	throws java.io.IOException
    {
	// Filename already verified in putFileHandshake
	String filename = protocol.getFilename();
	// requested file length and offset already verified 
	int requestLength = protocol.getLength();

	boolean isOK = true;
	int bytesRecved = 0;
	Thread fileRecvThread = null;
	FileOutputHandler fileOutput = null;

	filename = FileUtil.absolutePath(filename, username_);

	// The buffer is reset before the writer thread starts, so the thread never sees stale buffers.
	buffer_.reset();

	// Enlist a thread to do the file writing
	try {
	    fileOutput = new FileOutputHandler(filename, buffer_);
	} catch (java.io.FileNotFoundException e) {
		PConfig.logMessage(e.getMessage());
		return false;	    
	}

	fileRecvThread = new Thread(fileOutput);
	fileRecvThread.start();

	// Now create a PInputStream from this Socket
	if (pistream_ == null) {
	    try {
		pistream_ = (PInputStream) socket_.getInputStream();
	    } catch (java.io.IOException e) {
		pistream_ = null;
		buffer_.pinFreeBuffer().setBytes(-1);
		buffer_.releaseFreeBuffer();
		throw e;
	    }
	}

	try {
	    bytesRecved = recvFile(pistream_, requestLength, buffer_);
	} catch (java.io.IOException e) {
	    isOK = false;
	}
	// A short transfer counts as a failure even when no exception was thrown. For example, 900 of
	// 1000 bytes gives false.
	if (bytesRecved != requestLength) {
	    isOK = false;
	}
	
	if (!isOK) {
	    PConfig.logMessage("Interrupted receiving file " + filename + 
			       " from client " + clientHost_ + " at local port " 
			       + String.valueOf(localPort_) + 
			       "got " + String.valueOf(bytesRecved) + 
			       " bytes of data and expected to get " + 
			       String.valueOf(requestLength) + " bytes");
	}
	else {
	    PConfig.logMessage("Finished receiving file " + filename +
			       " from client " + clientHost_ + 
			       " at local port " + 
			       String.valueOf(localPort_) + 
			       "got " + String.valueOf(bytesRecved) + 
			       " bytes of data and expected to get " + 
			       String.valueOf(requestLength) + " bytes");
	}	    

	try {
	    // This wait has no timeout, so the writer thread finishes with buffer_ before the next
	    // request resets it.
	    fileRecvThread.join();
	} catch (InterruptedException e) {}

	return isOK;
    }


    /**
     * Receive a VOSpace file from the client.  This is a blocking call 
     * receiving a file from the client.
     *
     * @param protocol object containing the VOSpace file request
     * @param comdIStr the control channel's InputStream
     * @param comdOStr the control channel's OutputStream
     * @param overwrite the file should be overwritten
     * @return true if successful, false otherwise.
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean putFile(Protocol protocol,
			    InputStream comdIStr, 
			    OutputStream comdOStr,
			    boolean overwrite)
	throws java.io.IOException
    {
	boolean isOK = false;

	try {
	    isOK = putFileHandshake(protocol, comdIStr, comdOStr, overwrite);
	} catch (java.io.IOException e) {
	    throw e;
	}

	if (!isOK) {
	    return isOK;
	}

	// If this returns we'll have a file thats ready to be 
	// received.
	try {
	    isOK = doPutFile(protocol, comdIStr, comdOStr);
	} catch (java.io.IOException e) {
	    throw e;
	}

	return isOK;
    }


    /**
     * Respond to a client request to create a directory.
     *
     * @param protocol object containing the directory request.
     * @param overwrite true if an existing directory should be overwritten.
     * @return true if successful, false otherwise.
     * @exception java.io.IOException for socket IO errors.
     */
    private boolean putDir(Protocol protocol,
			   InputStream comdIStr, 
			   OutputStream comdOStr,
			   boolean overwrite)
	throws java.io.IOException
    {
	Protocol response = new Protocol();
	String filename = protocol.getFilename();
	boolean isOK = true;
	boolean didDelete = true;
	File file = null;

	filename = FileUtil.absolutePath(filename, username_);

	if (overwrite) {
	    response.setOperation(BaseProtocol.OVERWRITEDIR);
	}
	else {
	    response.setOperation(BaseProtocol.PUTDIR);
	}

	// Every putDir reply carries the mapped username, including error replies.
	response.setUsername(username_);
	if (filename == null) {
	    file = null;
	}
	else {
	    file = new File(filename);
	}
	if (file == null) {  
	    PConfig.logMessage("VOSpaceFileWorker PutDir: client from " + 
			       clientHost_ + " at port " +
			       String.valueOf(localPort_) + " has no directory name");
	    response.setStatus(BaseProtocol.NOFILENAME);
	    isOK = false;
	}
	// Check if this file already exists
	else {
	    if (!(file.exists())) {

		try {
		    file = FileUtil.mkdirs(file, username_);
		}
		catch (Exception e) {
		    PConfig.logMessage("VOSpaceFileWorker Put: Cannot create directory " + filename);
		    response.setStatus(BaseProtocol.NOPERMISSION);
		    isOK = false;
		}

		if (file == null) {
		    PConfig.logMessage("VOSpaceFileWorker Put: Cannot create directory " + filename);
		    response.setStatus(BaseProtocol.NOPERMISSION);
		    isOK = false;
		}
	    }
	    else {
		if (overwrite) {
		    try {
			didDelete = FileUtil.deleteDir(file, username_);
		    }
		    
		    catch (Exception e) {
			didDelete = false;
			PConfig.logMessage("VOSpaceFileWorker Put: Cannot delete directory " + filename + " to do overwrite");
			response.setStatus(BaseProtocol.DELETEFILEERR);
			isOK = false;
		    }

		    if (!didDelete) {
			response.setStatus(BaseProtocol.DELETEFILEERR);
			isOK = false;
		    }

		    else {

			try {
			    file = FileUtil.mkdirs(file, username_);
			}
			catch (Exception e) {
			    PConfig.logMessage("VOSpaceFileWorker Put: Cannot create directory " + filename);
			    response.setStatus(BaseProtocol.NOPERMISSION);
			    isOK = false;
			}
			
			if (file == null) {
			    PConfig.logMessage("VOSpaceFileWorker Put: Cannot create directory " + filename);
			    response.setStatus(BaseProtocol.NOPERMISSION);
			    isOK = false;
			}
			
		    }
		}
		else {
		    PConfig.logMessage("VOSpaceFileWorker PutDIR: "    + filename+" already exists.");
		    response.setStatus(BaseProtocol.FILEEXISTERR);
		    isOK = false;
		}
		
	    }
	}

	// The trailing separator is added before the filename is set, so both success and failure
	// replies carry it.
	if (filename != null && !filename.endsWith(File.separator)) {
	    filename = filename + File.separator;
	}

	if (!isOK) {
	    if (filename != null) {
		response.setFilename(filename);
	    }
	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }

	}
	else {
	    response.setStatus(BaseProtocol.OK);
	    response.setFilename(filename);
	    PConfig.logMessage("VOSpaceFileWorker PutDIR: client from " +
			       clientHost_ + " at port " + 
			       String.valueOf(localPort_) + 
			       " file " + filename); 
	    try {
		response.streamOut( comdOStr );
	    } catch ( java.io.IOException e ) {
		PConfig.logMessage(e.getMessage());
		throw e;
	    }
	}

	return isOK;
    }


    /**
     * Complain about improper authorization to client.
     */
    private void sendBadUserInfo(Protocol protocol,
				 InputStream comdIStr, 
				 OutputStream comdOStr)
	throws java.io.IOException
    {
	Protocol response = new Protocol();

	// The reply echoes the rejected request's operation so the client can match it.
	response.setOperation(protocol.getOperation());
	response.setStatus(BaseProtocol.UNKNOWNUSER);
	
	try {
	    response.streamOut(comdOStr);
	} 
	catch (java.io.IOException e) {
	    PConfig.logMessage(e.getMessage());
	    throw e;
	}
    }


    /**
     * Runnable interface to do file and protocol processing work.
     */
    public void run()
    {
	Protocol protocol = new Protocol();
	InputStream comdIStr = null;
	OutputStream comdOStr = null;
	boolean success = false;

	try {
	    comdIStr = socket_.getComdInputStream();
	    comdOStr = socket_.getComdOutputStream();
	} 
	catch (java.io.IOException e) {
	    PConfig.logMessage(e.getMessage());
	    return;
	}

	while (true) {
	    try {
		// Any read failure on the command stream is treated as the client hanging up, and the loop
		// ends.
		protocol.streamIn( comdIStr );
	    } catch (java.io.IOException e ) {
		PConfig.logMessage("Client closed connection");
		break;
	    }

	    // With SSL on, a connection that has no mapped local user gets one UNKNOWNUSER reply to
	    // its first request and is then closed.
	    if ((username_ == null) && (PConfig.usessl)) {
		PConfig.logMessage("VOSpaceFileWorker: client from " + 
				   clientHost_ + " at local port " + 
				   String.valueOf(localPort_) +
				   " is not mapped correctly to any local user, shutdown this connection");
		try {
		    sendBadUserInfo(protocol, comdIStr, comdOStr);
                } catch (java.io.IOException e) {
		    PConfig.logMessage(e.getMessage());
                }
		break;
	    }

	    // Do the requested work based on the protocol
	    int operation = protocol.getOperation();
	    
	    if (operation == BaseProtocol.GETPROBE) {
		try {
		    success = this.probeFile(protocol, comdIStr, comdOStr);
		} catch (java.io.IOException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		}		
	    }

	    else if (operation == BaseProtocol.GET) {
		try {
		    success = this.getFile(protocol, comdIStr, comdOStr);
		    if (success) {
			// completeTransfer gets the name exactly as the client sent it, not the resolved
			// absolute path. It runs only after a successful transfer.
			meta.completeTransfer(protocol.getFilename());
		    }
		} catch (java.io.IOException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		} catch (SQLException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		}
	    }

	    else if (operation == BaseProtocol.PUT) {
		try {
		    success = this.putFile(protocol, comdIStr, comdOStr, false);
		    if (success) {
			meta.completeTransfer(protocol.getFilename());
		    }
		} catch (java.io.IOException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		} catch (SQLException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		}
	    }	    

	    else if (operation == BaseProtocol.OVERWRITE) {
		try {
		    success = this.putFile(protocol, comdIStr, comdOStr, true);
		    if (success) {
			meta.completeTransfer(protocol.getFilename());
		    }
		} catch (java.io.IOException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		} catch (SQLException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		}
	    }	    

	    else if (operation == BaseProtocol.PUTDIR) {
		try {
		    success = this.putDir(protocol, comdIStr, comdOStr, false);
		} catch (java.io.IOException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		}
	    }	    

	    else if (operation == BaseProtocol.OVERWRITEDIR) {
		try {
		    success = this.putDir(protocol, comdIStr, comdOStr, true);
		} catch (java.io.IOException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		}
	    }	    

	    // The client is done, time to hang up
	    else if (operation == BaseProtocol.DONE) {
		PConfig.logMessage("Client from " + clientHost_ + 
				   " at local port " + String.valueOf(localPort_) 
				   + " is done");
		break;
	    }
	    else if (operation == BaseProtocol.GETUSERNAME) {
		try {
		    success = this.getUsername(protocol, comdIStr, comdOStr);
		} catch (java.io.IOException e) {
		    PConfig.logMessage(e.getMessage());
		    break;
		}		
	    }

	    else if (operation == BaseProtocol.SHUTDOWN && PConfig.usessl 
		     && !System.getProperty("user.name").equals(username_)) {
		PConfig.logMessage("VOSpaceFileWorker: client from " + clientHost_ + 
				   " mapped to " + username_ + 
				   " may not shut down the file server");
		break;
	    }

	    else if (operation == BaseProtocol.SHUTDOWN) {	
		PConfig.logMessage("Shutdowning file server!!!");
		// This ends the whole server process, not just this connection. The stream and socket
		// cleanup below does not run.
		System.exit(0);
	    }

	    else {
		// Bad request
		PConfig.logMessage("Unknown protocol request");
		// An unknown operation ends the connection instead of getting a reply.
		break;
	    }
	}

	// Close the data streams, the command streams and the socket
	try {
	    // Closing goes from the data streams, to the command streams, to the socket. Close errors
	    // are ignored at each step so later steps still run.
	    if (pistream_ != null) {
		pistream_.close();
	    }
	    if (postream_ != null) {
		postream_.close();
	    }
	} catch (IOException e) {}

	 try {
	    comdIStr.close();
	    comdOStr.close();
	} catch (IOException e) {
	    // Do nothing
	}

	try {
	    socket_.close();
	} catch (IOException e) {
	    // Do nothing
	}
	PConfig.logMessage("VOSpaceFileWorker: client from " + clientHost_ + 
			   " at local port " + 
			   String.valueOf(localPort_) + " is finished");
    }

    
}
