package fentatix.apps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
 * FileWorker is invoked by the file server to handle
 * the client's connect. It's in charge of doing actual file
 * transfer either from server to client or from client to server.
 **/
public class FileWorker implements Runnable {
  /**
   * The communication socket
   */
  private PSocket socket_ = null;
  /**
   * The buffer used in file transfer.
   */
  private FileBuffer buffer_ = null;
  /**
   * The client in host address
   */
  private String clientHost_ = null;
  /**
   * Local listening port
   */
  private int localPort_ = 0;
  /**
   * Local user this connection is mapped to
   */
   private String username_ = null;

  /**
   * The various running states of the FileWorker.
   */
  private static int [] states_ = { 0, 1, 2, 3 };
  private static int IDLE = 0, // I'm doing nothing
  RECVING_FILE = 1,            // I'm receiving a file
  WRITING_FILE = 2,            // I'm writing data into a file
  UNKNOWN = 3;                 // don't know what I'm doing
  /**
   * States of the current FileWorker
   */
  private int state_ =  IDLE;
  /**
   * Parallel input stream of the socket
   */
  private PInputStream pistream_ = null;
  private POutputStream postream_ = null;

  /**
   * Create a new FileWorker.
   *
   * @param socket PSocket for the client and this FileWorker after
   * it is accepted by the file server.
   */
  public FileWorker(PSocket socket) {
    socket_ = socket;
    // One FileBuffer of PConfig.numBuffers buffers of PConfig.bufferSize bytes per worker, reused
    // for every transfer on this connection.
    buffer_ = new FileBuffer(PConfig.numBuffers, PConfig.bufferSize);
    // getHostName may do a reverse name lookup, so the constructor can block on it.
    clientHost_ = socket_.getInetAddress().getHostName();
    localPort_ = socket_.getLocalPort();
    PConfig.logMessage("FileServer received connection from " +
				       clientHost_ + " at local port " +
				       String.valueOf(localPort_));
    int streams = socket_.getNumStreams();
    PConfig.logMessage("This connection has " + String.valueOf(streams) +
				       " parallel streams");
    username_ = socket_.getUsername();
    if(username_ != null )
      PConfig.logMessage("This connection is mapped to local user: " + username_);
  }

  /**
   * Cleanup when I'm done.
   */
  @Override
  protected void finalize() throws Throwable {
    // Closes the same resources that run closes. Errors are ignored since nothing can be reported
    // from here.
    try {
      if(pistream_ != null)
        pistream_.close();
      if(postream_ != null)
        postream_.close();
      socket_.close();
    } catch (IOException e) {
    }
  }


  /**
   * Use the already constructed Protocol object to handshake with
   * the requesting client to see what file he wants, what size of
   * the file, whether the file can be accessed or not.
   * @param command Protocol object used to communiate with the client
   * @param is InputStream from the client
   * @param os OutputStream to the client
   * @return true success, false: error
   */
  private boolean getFileHandshake(Protocol command,
										InputStream is,
										OutputStream os) throws IOException {
    Protocol response = new Protocol();
    // Unlike probeFile and the put paths, the name is used as sent and is not passed through
    // FileUtil.absolutePath.
    String filename = command.getFilename();
    boolean error = false;
    File fp = null;

    response.setOperation(BaseProtocol.GET);
    if(filename == null) {
      PConfig.logMessage("FileWorker Get: client from " +
				  clientHost_ + " at port " +
				  String.valueOf(localPort_) + " has no file name");
      response.setStatus(BaseProtocol.NOFILENAME);
      error = true;
    } else {
      fp = new File(filename);
      // Checks run in this order: existence, readability for the mapped user, type, then size. The
      // first failure decides the status.
      if(!(fp.exists())) {
		  PConfig.logMessage("FileWorker Get: client from " +
					  clientHost_ + " at port " +
					  String.valueOf(localPort_) + " cannot find file with name " +
					  filename);
		  response.setStatus(BaseProtocol.NOTFOUND);
		  error = true;
      } else if(!FileUtil.canRead(fp, username_)) {
		  PConfig.logMessage("FileWorker Get: client from " +
					  clientHost_ + " at port " +
					  String.valueOf(localPort_) + " file " + filename +
					  " is not readable");
		  response.setStatus(BaseProtocol.NOPERMISSION);
		  error = true;
      } else if(!fp.isFile()) {
		  PConfig.logMessage("FileWorker Get: client from " +
					  clientHost_ + " at port " +
					  String.valueOf(localPort_) + " file " + filename +
					  " is not a file");
		  response.setStatus(BaseProtocol.NOTFILE);
		  error = true;
      } else if(fp.length() > 0xFFFFFFFFL) {
		  PConfig.logMessage("FileWorker Get: client from " +
					  clientHost_ + " at port " +
					  String.valueOf(localPort_) + " file " + filename +
					  " is longer than a length field holds");
		  response.setStatus(BaseProtocol.ILLEGALARG);
		  error = true;
      }
    }

    // Either branch writes exactly one reply, and only a failed write throws. getFile therefore
    // starts sending data only after OK has been written.
    if(error) {
      if(filename != null)
		  response.setFilename(filename);
      try {
		  response.streamOut(os);
      } catch (IOException e) {
		  PConfig.logMessage(e.getMessage());
		  throw e;
      }
    } else {
      response.setStatus(BaseProtocol.OK);
      response.setFilename(filename);
      response.setLength((int)fp.length());
      // The client's requested offset is echoed back, and doGetFile starts reading the file from
      // that same offset.
      response.setOffset(command.getOffset());
	  response.setUsername(username_);
      PConfig.logMessage("FileWorker Get: client from " +
				  clientHost_ + " at port " +
				  String.valueOf(localPort_) + " file " + filename +
				  " has length " + String.valueOf(fp.length()) +
				  " starts at offset " + String.valueOf(command.getOffset()));
      try {
		  response.streamOut(os);
      } catch (IOException e) {
		  PConfig.logMessage(e.getMessage());
		  throw e;
      }
    }
    return(!error);
  }

  /**
   * Send the data from the buffer into the stream.
   * @param stream stream to send to the client
   * @param buffer where the data to be sent resides
   */
  private void sendFile(POutputStream stream, FileBuffer buffer) throws IOException {
    ByteBuffer bb = null;

    while(true) {
      // get one buffer full data
      bb = buffer.pinContentBuffer();
      // A negative byte count is the end marker. The loop leaves with that buffer still pinned,
      // and it is released after the loop.
      if(bb.getBytes() < 0)
		  break;
      try {
		  stream.write(bb.getBuffer(), bb.getOffset(), bb.getBytes());
      } catch (IOException e) {
		  // this may be caused by the write side or client side unexpected close
		  bb.setBytes(-1);
		  // The failed buffer was marked -1 just above, the same end marker tested at the loop
		  // head, before it is released.
		  buffer.releaseContentBuffer();
		  throw e;
      }
      buffer.releaseContentBuffer();
    }
    buffer.releaseContentBuffer();
  }

  /**
   * Using the existing protocol object sent from the server,
   * obtain the parallel output stream of the socket and start to send
   * file data through it.
   * @param command Protocol already sent to the client
   * @param is InputStream
   * @param os OutputStream
   * @return true: Success, false: Error
   */
  private boolean doGetFile(Protocol command,
							InputStream is,
							OutputStream os) throws IOException {
    FileInputHandler sh = null;
    Thread t = null;
    boolean status = true;
    String filename = command.getFilename();

    // buffer_ is shared by every transfer on this connection, so it is reset before a new handler
    // starts filling it.
    buffer_.reset();
    try {
      sh = new FileInputHandler(filename,
				command.getOffset(),
				buffer_);
    } catch (FileNotFoundException e) {
      // the client was told the file is coming: end the connection
      PConfig.logMessage(e.getMessage());
      throw e;
    }
    t = new Thread(sh);
    t.start();

	// The parallel output stream is fetched on the first GET and kept for later ones. run and
	// finalize close it.
	if(postream_ == null){
		try {
			postream_ = (POutputStream)socket_.getOutputStream();
		}catch(IOException e){
			postream_ = null;
			// The reader thread is already running. The pinned content buffer gets the -1 end
			// marker before the exception leaves, as sendFile does on a write error.
			buffer_.pinContentBuffer().setBytes(-1);
			buffer_.releaseContentBuffer();
			throw e;
		}
	}
    try {
      sendFile(postream_, buffer_);
    } catch (IOException e) {
    	PConfig.logMessage(e.getMessage());
    	status = false;
    }
    if(!status)
      PConfig.logMessage("FileWorker Get: Interrupted sending file " + filename +
						  " to client " + clientHost_ + " at local port " +
						  String.valueOf(localPort_));
    else
      PConfig.logMessage("FileWorker Get: Finished sending file " + filename +
						  " to client " + clientHost_ + " at local port " +
						  String.valueOf(localPort_));
    try {
      // Waits at most 5000 ms for the reader thread. If the thread has not finished by then, the
      // method returns anyway.
      t.join(5000);
    } catch (InterruptedException e) {
    }
    return(status);
  }

  /**
   * Handle a file get request. First the server and client need to have a
   * handshake over the status and file information and then start
   * to transfer the file if the status is Okay (can access file).
   * @param command Protocol command read from client
   * @param is InputStream from client
   * @param os OutputStream to client
   * @return true: success, false: error happens
   */
  private boolean getFile(Protocol command, InputStream is, OutputStream os) throws IOException {
    boolean status = true;

    try {
      status = getFileHandshake(command, is, os);
    } catch (IOException e) {
      throw e;
    }
    // The handshake has already replied with the error status, so nothing more is sent.
    if(!status) return(false);
    try {
      status = doGetFile(command, is, os);
    } catch (IOException e) {
      throw e;
    }
    return(status);
  }

  /**
   * From a list of file names in a directory, pick up the file names that match a specified
   * list of file name specified by names. the file names will be turned into absolute path names
   * to check for their readability.
   * @param dir  directory where we start with list of files
   * @param names list of file names
   * @return filtered new list of file names only contains file names that can be read from
   */
  private String [] existingFileList(String dir, String [] names) {
    if(names == null) return(null);
    String [] matched = null;
    String newf, fulldir;
    File fp = null;
    int cnt = 0;

    // A separator is added only if missing, so "/a" and "/a/" both give "/a/b" for entry "b".
    if(dir.endsWith(File.separator))
      fulldir = dir;
    else fulldir = dir + File.separator;
    // The first pass only counts, so the array fits exactly. The second pass keeps entries in list
    // order. Readability here is File.canRead, not the per-user FileUtil.canRead.
    for(int i = 0; i < names.length; i++) {
      newf = fulldir + names[i];
      fp = new File(newf);
      if(fp.exists() && fp.canRead())
	    cnt++;
    }
    matched = new String[cnt];
    cnt = 0;
    for(int i = 0; i < names.length; i++) {
      newf = fulldir + names[i];
      fp = new File(newf);
      if(fp.exists() && fp.canRead()) {
		matched[cnt++] = names[i];
      }
    }
    return(matched);
  }

  private boolean getUsername( Protocol command, InputStream is, OutputStream os)throws IOException {
      Protocol response = new Protocol();
      boolean error = false;

      // Always writes one reply: the mapped user with OK, or UNKNOWNUSER when no user is mapped.
      response.setOperation(BaseProtocol.GETUSERNAME);
      if(username_ != null){
          response.setUsername(username_);
          response.setStatus(BaseProtocol.OK);
      }else{
          response.setStatus(BaseProtocol.UNKNOWNUSER);
      }
      try {
        response.streamOut(os);
      }catch(IOException e){
          throw e;
      }
      return(!error);
  }

  /*
   * what can be returned (status, operation):
   * no file: (201, 100)
   * unreadable file: (202, 100)
   * reg file: (200, 100)
   * directory: (200, 101)
   * wildcard with readable parent directory: (200, 103)
   * wildcard with illegal path: (201, 100)
   */
  private boolean probeFile(Protocol command, InputStream is, OutputStream os) throws IOException {
    Protocol response = new Protocol();
    String filename = command.getFilename();
    boolean error = false;
    File fp = null;

    response.setOperation(BaseProtocol.GET);
	String tmpFilename = FileUtil.absolutePath(filename, username_);

    if(tmpFilename == null) {
      PConfig.logMessage("FileWorker Get: client from " +
				  clientHost_ + " at port " +
				  String.valueOf(localPort_) + " has no file name");
      response.setStatus(BaseProtocol.NOFILENAME);
      error = true;
    } else {
		fp = new File(tmpFilename);

      if(!(fp.exists())) {
		  PConfig.logMessage("FileWorker Get: client from " +
					  clientHost_ + " at port " +
					  String.valueOf(localPort_) + " cannot find file with name " +
					  tmpFilename);
		  response.setStatus(BaseProtocol.NOTFOUND);
		  error = true;
      } else if(!FileUtil.canRead(fp, username_)) {
		  PConfig.logMessage("FileWorker Get: client from " +
					  clientHost_ + " at port " +
					  String.valueOf(localPort_) + " file " + tmpFilename +
					  " is not readable");
		  response.setStatus(BaseProtocol.NOPERMISSION);
		  error = true;
      }
    }

    if(error) {
      if(tmpFilename != null) {
			// A name with * or ? usually does not exist as such, so wildcards are handled on the
			// error path. When the parent directory is readable, the status becomes OK and the
			// operation GETWILDCARD, but the method still returns false; run ignores that result.
			if((tmpFilename.indexOf('*') != -1) || (tmpFilename.indexOf('?') != -1)) {
				File parentDir = null;

				int pathindex = tmpFilename.lastIndexOf(File.separator);
				// With no separator, the original error status is sent and no file name is set.
				if(pathindex == -1) {
					PConfig.logMessage("FileWorker Get: client from " +
						clientHost_ + " at port " +
						String.valueOf(localPort_) + " file " + tmpFilename  +
						" has no path information");
				} else {
					String tmpParent = tmpFilename.substring(0, pathindex +
						File.separator.length());
					parentDir = new File(tmpParent);
					if((!parentDir.exists()) || (!parentDir.canRead()))
					{/*error */}
					else {
						String wildcard = tmpFilename.substring(pathindex +
							File.separator.length(),
							tmpFilename.length());
						WildcardFilenameFilter wf = new WildcardFilenameFilter(wildcard);
						response.setStatus(BaseProtocol.OK);
						response.setOperation(BaseProtocol.GETWILDCARD);
						response.setFilename(tmpParent);
						response.setUsername(username_);
						response.setDirFileNames(parentDir.list(wf));
					}
				}
			} else
				response.setFilename(tmpFilename);
      }
      try {
		  response.streamOut(os);
      } catch (IOException e) {
		  PConfig.logMessage(e.getMessage());
		  throw e;
      }
    } else {
      if(fp.isFile()) {
		  response.setStatus(BaseProtocol.OK);
		  response.setFilename(tmpFilename);
		  response.setLength((int)fp.length());
		  response.setOffset(command.getOffset());
		  response.setUsername(username_);
		  PConfig.logMessage("FileWorker Get: client from " +
					  clientHost_ + " at port " +
					  String.valueOf(localPort_) + " file " + tmpFilename +
					  " has length " + String.valueOf(fp.length()) +
					  " starts at offset " + String.valueOf(command.getOffset()));
		  try {
            response.streamOut(os);
		  } catch (IOException e) {
            PConfig.logMessage(e.getMessage());
            throw e;
		  }
      } else if(fp.isDirectory()) {
		  String tmpFile;
		  if(!tmpFilename.endsWith(File.separator))
            tmpFile = tmpFilename + File.separator;
		  else tmpFile = tmpFilename;
		  response.setStatus(BaseProtocol.OK);
		  response.setOperation(BaseProtocol.GETDIR);
		  response.setFilename(tmpFile);
		  response.setUsername(username_);
		  // fp.list() can give null, and existingFileList passes null through as the name list.
		  response.setDirFileNames(existingFileList(fp.getAbsolutePath(), fp.list()));
		  PConfig.logMessage("FileWorker Get: client from " +
					  clientHost_ + " at port " +
					  String.valueOf(localPort_) + " directory " + tmpFile);
		  try {
            response.streamOut(os);
		  } catch (IOException e) {
            PConfig.logMessage(e.getMessage());
            throw e;
		  }
      }
    }
    return(!error);
  }

  /*
   * Check if file already exists
   * overwrite is false: file exists then error
   *           is true: delete the original file then copy
   */
  private boolean putFileHandshake(Protocol command,
										InputStream is,
										OutputStream os,
										boolean overwrite) throws IOException {
    Protocol response = new Protocol();
    String filename = command.getFilename();
    boolean error = false;
    boolean success = true;
    File fp = null;

	filename = FileUtil.absolutePath(filename, username_);
    if(overwrite)
      response.setOperation(BaseProtocol.OVERWRITE);
    else response.setOperation(BaseProtocol.PUT);
    if(filename != null) {
      fp = new File(filename);
    }
    if(fp == null) {
      PConfig.logMessage("FileWorker Put: client from " +
				  clientHost_ + " at port " +
				  String.valueOf(localPort_) + " has no file name");
      response.setStatus(BaseProtocol.NOFILENAME);
      error = true;
    } else if(!fp.exists()) {
		// create the file first
		try {
			// A missing file is created whether or not overwrite was asked. Overwrite only matters
			// when the file already exists.
			fp = FileUtil.create(fp, username_);
		}catch(Exception e){
			PConfig.logMessage("FileWorker Put: Cannot create file " + filename);
			response.setStatus(BaseProtocol.NOPERMISSION);
			error = true;
		}
		if(fp == null) {
			PConfig.logMessage("FileWorker Put: Cannot create file " + filename);
			response.setStatus(BaseProtocol.NOPERMISSION);
			error = true;
		}
    } else if(overwrite) {
		// delete old files
		try {
			success = FileUtil.delete(fp, username_);
		}catch(Exception e){
			success = false;
			PConfig.logMessage("FileWorker Put: Cannot delete file " +
						filename + " to do overwrite");
			response.setStatus(BaseProtocol.DELETEFILEERR);
			error = true;
		}
		// A failed delete reports DELETEFILEERR and skips creating the file. On success, the file
		// is created again below.
		if(!success){
			// already failed to delete old file
			response.setStatus(BaseProtocol.DELETEFILEERR);
			error = true;
		}else{
			// try to create the file
			try {
				fp = FileUtil.create(fp, username_);
			}catch(Exception e){
				PConfig.logMessage("FileWorker Put: Cannot create file " + filename);
				response.setStatus(BaseProtocol.NOPERMISSION);
				error = true;
			}
			if(fp == null) {
				PConfig.logMessage("FileWorker Put: Cannot create file " + filename);
				response.setStatus(BaseProtocol.NOPERMISSION);
				error = true;
			}
		}
    } else {
      PConfig.logMessage("FileWorker Put: " + filename  + " already exists.");
      response.setStatus(BaseProtocol.FILEEXISTERR);
      error = true;
    }
    // Failures from FileUtil are turned into status codes. Only a failed reply write throws.
    if(error) {
      if(filename != null)
	    response.setFilename(filename);
      try {
	    response.streamOut(os);
      } catch (IOException e) {
	    PConfig.logMessage(e.getMessage());
	    throw e;
      }
    } else {
      response.setStatus(BaseProtocol.OK);
      response.setFilename(filename);
      // The offset reported is the length of the file just created, which tells the client where
      // its data will start.
      response.setOffset((int)(fp.length()));
      response.setLength(command.getLength());
      PConfig.logMessage("FileWorker Put: client from " +
				  clientHost_ + " at port " +
				  String.valueOf(localPort_) + " file " + filename +
				  " has length " + String.valueOf(command.getLength()) +
				  " starts at offset " + String.valueOf((int)(fp.length())));
      try {
	    response.streamOut(os);
      } catch (IOException e) {
	    PConfig.logMessage(e.getMessage());
	    throw e;
      }
    }
    return(!error);
  }

  /**
   * Receive file data from the stream.
   * @param istream InputStream where the data was residing
   * @param totallength Total length of file data to be received
   * @param buffer FileBuffer where the file data to be stored
   * @return int the received message length
   */
  private int recvFile(PInputStream istream, int totallength, FileBuffer buffer) throws IOException {
    ByteBuffer bb = null;
    int bytes = -1;
    int receivedbytes = 0;

    while(true) {
      // get one buffer full data
      bb = buffer.pinFreeBuffer();
      // The end check comes after pinning so that the pinned buffer carries the -1 end marker once
      // totallength bytes have been counted. With totallength 0, the first pinned buffer is marked
      // at once and nothing is read.
      if(receivedbytes == totallength) {
	    // transmission done
	    bb.setBytes(-1);
	    buffer.releaseFreeBuffer();
	    return(receivedbytes);
      }
      // A free buffer already marked negative means the transfer was ended from the other side of
      // the FileBuffer, so reading stops.
      if(bb.getBytes() < 0){
	    buffer.releaseFreeBuffer();
	    return(receivedbytes);
      }
      bb.reset();
      try {
	    bytes = istream.read(bb.getBuffer(), 0, bb.getBufferSize());
      } catch (IOException e) {
	    bb.setBytes(-1);
	    buffer.releaseFreeBuffer();
	    throw e;
      }
      if(bytes == -1) {
			break;
      } else if(bytes == 0){
			bytes = -1;
			break;
      } else {
			bb.setBytes(bytes);
			buffer.releaseFreeBuffer();
      }
      receivedbytes += bytes;
    }
    // Here bytes is always -1, so the last pinned buffer goes back as the end marker.
    bb.setBytes(bytes);
    buffer.releaseFreeBuffer();
    return(receivedbytes);
  }

  /**
   * Receive the file data through the parallel input stream of the socket.
   * @param command Protocol to send to receive file data
   * @param is Remote trasmission channel InputStream from client
   * @param os OutputStream to client
   * @return true: success, false: error occur
   */
  private boolean doPutFile(Protocol command,
							InputStream is,
							OutputStream os) throws IOException {
    FileOutputHandler rh = null;
    Thread t = null;
    boolean status = true;
    int receivedbytes = 0;
    String filename = command.getFilename();
    int filelength = command.getLength();

	// Resolved the same way as in putFileHandshake, so the data goes to the file that was just
	// created.
	filename = FileUtil.absolutePath(filename, username_);
    buffer_.reset();
    try {
      rh = new FileOutputHandler(filename, buffer_);
    } catch (FileNotFoundException e) {
      PConfig.logMessage(e.getMessage());
      // Unlike the GET side, this returns false instead of throwing, so run keeps the connection.
      return(false);
    }
    t = new Thread(rh);
    t.start();
	if(pistream_ == null){
		try {
			pistream_ = (PInputStream)socket_.getInputStream();
		}catch(IOException e){
			pistream_ = null;
			buffer_.pinFreeBuffer().setBytes(-1);
			buffer_.releaseFreeBuffer();
			throw e;
		}
	}
    try {
      receivedbytes = recvFile(pistream_, filelength, buffer_);
    } catch (IOException e) {
      status = false;
    }
    // A stream that ends short of the announced length is a failure even when no exception was
    // thrown.
    if(receivedbytes != filelength)
      status = false;
    if(!status)
      PConfig.logMessage("Interrupted receiving file " + filename +
						  " from client " + clientHost_ + " at local port " +
						  String.valueOf(localPort_) + "got " +
						  String.valueOf(receivedbytes) + " bytes of data and expected to get " +
						  String.valueOf(filelength) + " bytes");
    else
      PConfig.logMessage("Finished receiving file " + filename +
						  " from client " + clientHost_ + " at local port " +
						  String.valueOf(localPort_) + "got " +
						  String.valueOf(receivedbytes) + " bytes of data and expected to get " +
						  String.valueOf(filelength) + " bytes");
    try {
      // Unlike the GET side, there is no timeout here: the writer thread is waited for until it
      // has handled all queued data.
      t.join();
    } catch (InterruptedException e) {
    }
    return(status);
  }

  /*
   * File transfer after the filename is authenticated by the client user
   * First, a protocol is handshaked between the requesting client and server
   * for file creating permission and directory permission.
   * Then file transfer starts at doPutFile(...)
   */
  private boolean putFile(Protocol command,
							InputStream is,
							OutputStream os,
							boolean overwrite) throws IOException {
    boolean status = true;

    try {
      status = putFileHandshake(command, is, os, overwrite);
    } catch (IOException e) {
      throw e;
    }
    if(!status) return(false);
    try {
      status = doPutFile(command, is, os);
    } catch (IOException e) {
      throw e;
    }
    return(status);
  }

  /*
   * One of the responsibilities of running this putDir method is to make non-existing
   * directories.
   */
  private boolean putDir(Protocol command,
							InputStream is,
							OutputStream os,
							boolean overwrite) throws IOException {
    Protocol response = new Protocol();
    String filename = command.getFilename();
    boolean error = false;
    boolean success = true;
    File fp = null;

	filename = FileUtil.absolutePath(filename, username_);
    if(overwrite)
      response.setOperation(BaseProtocol.OVERWRITEDIR);
    else response.setOperation(BaseProtocol.PUTDIR);
    response.setUsername(username_);
    if(filename != null) {
      fp = new File(filename);
    }
    if(fp == null) {
      PConfig.logMessage("FileWorker PutDir: client from " +
				  clientHost_ + " at port " +
				  String.valueOf(localPort_) + " has no directory name");
      response.setStatus(BaseProtocol.NOFILENAME);
      error = true;
    } else if(!fp.exists()) {
		// create the dir first
		try {
			fp = FileUtil.mkdirs(fp, username_);
		}catch(Exception e){
			PConfig.logMessage("FileWorker Put: Cannot create directory " + filename);
			response.setStatus(BaseProtocol.NOPERMISSION);
			error = true;
		}
		if(fp == null) {
			PConfig.logMessage("FileWorker Put: Cannot create directory " + filename);
			response.setStatus(BaseProtocol.NOPERMISSION);
			error = true;
		}
    } else if(overwrite) {
		// delete old files
		try {
			success = FileUtil.deleteDir(fp, username_);
		}catch(Exception e){
			success = false;
			PConfig.logMessage("FileWorker Put: Cannot delete directory " +
						filename + " to do overwrite");
			response.setStatus(BaseProtocol.DELETEFILEERR);
			error = true;
		}
		if(!success){
			// already failed to delete old file
			response.setStatus(BaseProtocol.DELETEFILEERR);
			error = true;
		}else{
			// try to create the directory
			try {
				fp = FileUtil.mkdirs(fp, username_);
			}catch(Exception e){
				PConfig.logMessage("FileWorker Put: Cannot create directory " + filename);
				response.setStatus(BaseProtocol.NOPERMISSION);
				error = true;
			}
			if(fp == null) {
				PConfig.logMessage("FileWorker Put: Cannot create directory " + filename);
				response.setStatus(BaseProtocol.NOPERMISSION);
				error = true;
			}
		}
    } else {
      PConfig.logMessage("FileWorker PutDIR: " + filename  + " already exists.");
      response.setStatus(BaseProtocol.FILEEXISTERR);
      error = true;
    }
    // The separator is added only after the file system calls, so it appears in the reply name
    // only.
    if(filename != null && !(filename.endsWith(File.separator)))
      filename = filename + File.separator;

    if(error) {
      if(filename != null)
	    response.setFilename(filename);
      try {
	    response.streamOut(os);
      } catch (IOException e) {
	    PConfig.logMessage(e.getMessage());
	    throw e;
      }
    } else {
      response.setStatus(BaseProtocol.OK);
      response.setFilename(filename);
      PConfig.logMessage("FileWorker PutDIR: client from " +
				  clientHost_ + " at port " +
				  String.valueOf(localPort_) + " file " + filename);
      try {
	    response.streamOut(os);
      } catch (IOException e) {
	    PConfig.logMessage(e.getMessage());
	    throw e;
      }
    }
    return(!error);
  }

  private void sendBadUserInfo(Protocol command,
										InputStream is,
										OutputStream os) throws IOException {
    Protocol response = new Protocol();

    // The reply repeats the rejected request's operation so the client can match it.
    response.setOperation(command.getOperation());
    response.setStatus(BaseProtocol.UNKNOWNUSER);

    try {
      response.streamOut(os);
    } catch (IOException e) {
      PConfig.logMessage(e.getMessage());
      throw e;
    }
  }

  /**
   * The FileWorker's running: reads client requests from the command
   * stream and serves them until the client is done or an error occurs.
   */
  public void run() {
    // The same Protocol object is read into for every request on this connection.
    Protocol command = new Protocol();
    boolean execution = true;

    InputStream comdin = null;
    OutputStream comdout = null;

    try {
      comdin = socket_.getComdInputStream();
      comdout = socket_.getComdOutputStream();
    } catch (IOException e) {
      PConfig.logMessage(e.getMessage());
      return;
    }
    // Only an IOException, DONE, a refused SHUTDOWN or an unknown request ends the loop. A handler
    // returning false leaves the connection open for the next request.
    while(execution) {
      try {
	    command.streamIn(comdin);
      } catch (IOException e) {
	    PConfig.logMessage("Client closed connection");
	    break;
      }

	  // The request is read before this check so sendBadUserInfo can echo its operation. An
	  // unmapped client under SSL gets UNKNOWNUSER once, and then the connection closes.
	  if((username_ == null) && PConfig.usessl ) {
	    PConfig.logMessage("FileWorker: client from " + clientHost_ +
		    " at local port " + String.valueOf(localPort_) + 
			" is not mapped correctly to any local user, shutdown this connection");
		try {
	      sendBadUserInfo(command, comdin, comdout);
		}catch(IOException ex){
	      PConfig.logMessage(ex.getMessage());
		}
		break;
	  }

      int reqtype = command.getOperation();
      if(reqtype == BaseProtocol.GETPROBE) {
	    try {
			probeFile(command, comdin, comdout);
	    } catch (IOException e) {
	    	PConfig.logMessage(e.getMessage());
	    	execution = false;
	    }
	  } else if(reqtype == BaseProtocol.GET) {
			try {
				getFile(command, comdin, comdout);
			} catch (IOException e) {
				PConfig.logMessage(e.getMessage());
				execution = false;
			}
	  } else if(reqtype == BaseProtocol.PUT) {
			try {
				putFile(command, comdin, comdout, false);
			} catch (IOException e) {
				PConfig.logMessage(e.getMessage());
				execution = false;
			}
	  } else if(reqtype == BaseProtocol.OVERWRITE) {
			try {
				putFile(command, comdin, comdout, true);
			} catch (IOException e) {
				PConfig.logMessage(e.getMessage());
				execution = false;
			}
	  } else if(reqtype == BaseProtocol.PUTDIR) {
			try {
				putDir(command, comdin, comdout, false);
			} catch (IOException e) {
				PConfig.logMessage(e.getMessage());
				execution = false;
			}
	  } else if(reqtype == BaseProtocol.OVERWRITEDIR) {
			try {
				putDir(command, comdin, comdout, true);
			} catch (IOException e) {
	    		PConfig.logMessage(e.getMessage());
	    		execution = false;
			}
	  } else if(reqtype == BaseProtocol.DONE) {
			PConfig.logMessage("Client from " + clientHost_ + " at local port " +
				   String.valueOf(localPort_) + " is done");
			execution = false;
	  } else if(reqtype == BaseProtocol.GETUSERNAME) {
			try {
				getUsername(command, comdin, comdout);
			} catch (IOException e) {
				PConfig.logMessage(e.getMessage());
				execution = false;
			}
	  } else if(reqtype == BaseProtocol.SHUTDOWN && PConfig.usessl &&
				!System.getProperty("user.name").equals(username_)) {
			// Reached only under SSL when the mapped user differs from the user the server process
			// runs as. This test must stay ahead of the plain SHUTDOWN branch. Without SSL any
			// client reaches System.exit.
			PConfig.logMessage("FileWorker: client from " + clientHost_ +
				" mapped to " + username_ + " may not shut down the file server");
			execution = false;
	  } else if(reqtype == BaseProtocol.SHUTDOWN) {
			// shutdown PFS server.
			PConfig.logMessage("Shutdowning file server!!!");
			// System.exit ends the whole JVM, so the cleanup after the loop never runs and every
			// other worker's transfer stops with it.
			System.exit(0);
	  } else {
			PConfig.logMessage("Unknown protocol request");
			execution = false;
	  }
    }
    // Parallel streams are closed first, then command streams, then the socket. Each group has its
    // own try, so a failure in one does not stop the later closes.
    try {
	  	if(pistream_ != null)
				pistream_.close();
			if(postream_  != null)
	    	postream_.close();
    } catch (IOException e) {
    }
    try {
      comdin.close();
      comdout.close();
    } catch (IOException e) {
    }
    try {
      socket_.close();
    } catch (IOException e) {
    }
    PConfig.logMessage("FileWorker: client from " + clientHost_ +
				   " at local port " + String.valueOf(localPort_) + " is finished");
  }
}
