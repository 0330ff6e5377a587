/*
 * Client side of a file-transfer protocol over a multi-stream socket. Protocol records go over the
 * command streams, and file bytes go over a separate data stream that is cached. For a download,
 * get probes the remote path and recurses into directories. getFile sends GET with the local
 * resume offset, then fills buffer_ from the network while a FileOutputHandler thread drains it to
 * disk. Uploads reverse this: a FileInputHandler thread fills buffer_ and sendNetworkData writes
 * it to the data stream. Progress listeners get a STARTED event, events roughly each fifth of the
 * transfer, and a FINISHED event.
 */
package fentatix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileClient {
	private String serverHost_;
	private int serverPort_;
	/**
	 * Set from the constructor's streams argument; 4 is only the value before the connection
	 * succeeds.
	 */
	private int numStreams_;
	private PClientSocket socket_;
	private String remoteMappedUser_;
	private String localUser_;
	/**
	 * Only the first numlisteners_ slots are in use, kept contiguous; slots past that are null.
	 */
	private FileProgressListener[] listeners_;
	private int numlisteners_;

	/**
	 * Data streams opened on first download or upload and reused by later transfers; reset to null
	 * after a transfer error so the next call reopens them.
	 */
	private PInputStream pistream_;
	private POutputStream postream_;
	/**
	 * Buffer pool shared by the network loop and the file handler thread; reset at the start of
	 * each transfer.
	 */
	private FileBuffer buffer_;

	// constructors
	public FileClient(String host, int port, int streams) throws IOException {
		serverHost_ = null;
		serverPort_ = 0;
		numStreams_ = 4;
		socket_ = null;
		remoteMappedUser_ = null;
		localUser_ = null;
		listeners_ = null;
		numlisteners_ = 0;
		pistream_ = null;
		postream_ = null;
		buffer_ = null;
		try {
			// Any connection failure is rethrown unchanged, so no FileClient is returned for a
			// socket that could not be opened.
			socket_ = new PClientSocket(host, port, streams);
		} catch (IOException e) {
			throw e;
		}
		if (PConfig.debug)
			PConfig.logMessage("Connected to server at " + host + ":" + port
					+ " with " + streams + " streams");

		serverHost_ = host;
		serverPort_ = port;
		numStreams_ = streams;

		// Starts with room for 10 listeners; addFileProgressListener grows it in steps of 10.
		listeners_ = new FileProgressListener[10];
		for (int i = 0; i < listeners_.length; i++)
			listeners_[i] = null;
		numlisteners_ = 0;

		// Buffer count and size come from PConfig, so every transfer on this client uses the same
		// pool dimensions.
		buffer_ = new FileBuffer(PConfig.numBuffers, PConfig.bufferSize);
	}

	public FileClient(String host, int port, int streams, boolean ssl)
			throws IOException {
		serverHost_ = null;
		serverPort_ = 0;
		numStreams_ = 4;
		socket_ = null;
		remoteMappedUser_ = null;
		localUser_ = null;
		listeners_ = null;
		numlisteners_ = 0;
		pistream_ = null;
		postream_ = null;
		buffer_ = null;
		try {
			// The SSL socket is used only when the caller asks for it and PConfig.usessl is on;
			// otherwise a plain socket is opened with no error.
			if (ssl && PConfig.usessl)
				socket_ = new PClientSSLSocket(host, port, streams);
			else
				socket_ = new PClientSocket(host, port, streams);
		} catch (IOException e) {
			throw e;
		}
		if (PConfig.debug)
			PConfig.logMessage("Connected to server at " + host + ":" + port
					+ " with " + streams + " streams");

		serverHost_ = host;
		serverPort_ = port;
		numStreams_ = streams;

		listeners_ = new FileProgressListener[10];
		for (int i = 0; i < listeners_.length; i++)
			listeners_[i] = null;
		numlisteners_ = 0;

		buffer_ = new FileBuffer(PConfig.numBuffers, PConfig.bufferSize);
	}

	public FileClient(String host, int port, int streams, Proxy proxy)
			throws IOException {
		serverHost_ = null;
		serverPort_ = 0;
		numStreams_ = 4;
		socket_ = null;
		remoteMappedUser_ = null;
		localUser_ = null;
		listeners_ = null;
		numlisteners_ = 0;
		pistream_ = null;
		postream_ = null;
		buffer_ = null;
		try {
			// Same setup as the first constructor, but the connection goes through the given
			// proxy.
			socket_ = new PClientSocket(host, port, streams, proxy);
		} catch (IOException e) {
			throw e;
		}
		if (PConfig.debug)
			PConfig.logMessage("Connected to server at " + host + ":" + port
					+ " with " + streams + " streams");

		serverHost_ = host;
		serverPort_ = port;
		numStreams_ = streams;

		listeners_ = new FileProgressListener[10];
		for (int i = 0; i < listeners_.length; i++)
			listeners_[i] = null;
		numlisteners_ = 0;

		buffer_ = new FileBuffer(PConfig.numBuffers, PConfig.bufferSize);
	}

	public FileClient(String host, int port, int streams, Proxy proxy,
			boolean ssl) throws IOException {
		serverHost_ = null;
		serverPort_ = 0;
		numStreams_ = 4;
		socket_ = null;
		remoteMappedUser_ = null;
		localUser_ = null;
		listeners_ = null;
		numlisteners_ = 0;
		pistream_ = null;
		postream_ = null;
		buffer_ = null;
		try {
			// Same SSL rule as the two-argument SSL constructor, applied to a proxied connection.
			if (ssl && PConfig.usessl)
				socket_ = new PClientSSLSocket(host, port, streams, proxy);
			else
				socket_ = new PClientSocket(host, port, streams, proxy);
		} catch (IOException e) {
			throw e;
		}
		if (PConfig.debug)
			PConfig.logMessage("Connected to server at " + host + ":" + port
					+ " with " + streams + " streams");

		serverHost_ = host;
		serverPort_ = port;
		numStreams_ = streams;

		listeners_ = new FileProgressListener[10];
		for (int i = 0; i < listeners_.length; i++)
			listeners_[i] = null;
		numlisteners_ = 0;

		buffer_ = new FileBuffer(PConfig.numBuffers, PConfig.bufferSize);
	}

	/**
	 * Closes any cached data streams and then the socket when the object is garbage collected;
	 * IOExceptions during close are ignored.
	 */
	protected void finalize() throws Throwable {
		try {
			if (pistream_ != null)
				pistream_.close();
			if (postream_ != null)
				postream_.close();

			socket_.close();
		} catch (IOException e) {
		}
	}

	/**
	 * When set, local paths are opened as UserFile with this user rather than as plain File
	 * objects.
	 */
	public void setLocalUser(String user) {
		localUser_ = user;
	}

	public String getLocalUser() {
		return localUser_;
	}

	// listeners
	public synchronized void addFileProgressListener(FileProgressListener l) {
		// Full array is copied into one 10 slots larger; for example, adding an 11th listener
		// grows capacity from 10 to 20. Duplicates are not checked, so a listener added twice is
		// notified twice.
		if (numlisteners_ >= listeners_.length) {
			FileProgressListener[] listeners = new FileProgressListener[listeners_.length + 10];
			int i = 0;
			for (i = 0; i < listeners_.length; i++)
				listeners[i] = listeners_[i];
			for (int j = i; j < listeners.length; j++)
				listeners[j] = null;

			listeners_ = listeners;
		}
		listeners_[numlisteners_++] = l;
	}

	public synchronized void removeFileProgressListener(FileProgressListener l) {
		// A null or unregistered listener is ignored.
		if (l == null)
			return;

		int i;
		// Finds the first slot holding the same object (identity, not equals).
		for (i = 0; i < numlisteners_ && l != listeners_[i]; i++)
			;
		if (i >= numlisteners_)
			return;

		int j = 0;
		// Shifts later listeners down by one so the in-use slots stay contiguous and order is
		// kept.
		for (j = i; j < numlisteners_ - 1; j++) {
			listeners_[j] = listeners_[j + 1];
		}

		// Clears the now-duplicated last slot so the removed listener is not referenced.
		listeners_[j] = null;
		numlisteners_--;
	}

	/**
	 * Synchronized with add and remove, so the list cannot change while a transfer thread is
	 * reporting.
	 */
	private synchronized void notifyListeners(FileProgressEvent event) {
		for (int i = 0; i < numlisteners_; i++)
			listeners_[i].reportFileProgress(event);
	}

	// local file operations
	private int localFileStatus(String filename, boolean resume, boolean nodel)
			throws FileNotFoundException, IOException {
		// Prepares the local target and returns the byte offset to resume from. Without resume, an
		// existing file is an error unless nodel is set, in which case it is deleted and recreated
		// and 0 is returned. With resume, an existing writable regular file is kept and its length
		// is returned.
		int length = 0;
		boolean ret = false;
		File f = null;

		if (localUser_ == null)
			f = new File(filename);
		else
			f = new UserFile(filename, localUser_);
		if (!nodel) {
			if (f.exists() && !resume) {
				throw new IOException("Local file " + filename
						+ " exists already");
			}
		}

		if (!resume) {
			if (f.exists()) {
				if (!f.delete()) {
					throw new IOException("Cannot remove a local file "
							+ filename);
				}
			}
		}

		if (!f.exists()) {
			try {
				ret = f.createNewFile();
			} catch (IOException e) {
				throw new IOException("Local file " + filename + " "
						+ e.getMessage());
			}
			if (!ret)
				throw new FileNotFoundException(
						"Cannot create local file: " + filename);
		} else {
			if (!f.isFile())
				throw new IOException("Local file " + filename
						+ " is not a file");
			if (!f.canWrite())
				throw new IOException(
						"No write permission for a local file " + filename);
			// The existing length becomes the GET offset, so the server sends only the bytes after
			// it.
			length = (int) f.length();
		}

		return length;
	}

	private int localFileReadStatus(String filename)
			throws FileNotFoundException, IOException {
		// Returns the size of a readable regular local file, which is sent as the upload length; a
		// missing file gives FileNotFoundException.
		int length = 0;
		File f = null;

		if (localUser_ == null)
			f = new File(filename);
		else
			f = new UserFile(filename, localUser_);
		if (!f.exists()) {
			throw new FileNotFoundException("Local File " + filename
					+ " not found");
		} else {
			if (!f.isFile())
				throw new IOException("Local file " + filename
						+ " is not a file");
			if (!f.canRead())
				throw new IOException("Local file " + filename
						+ " has no read permission");
			length = (int) f.length();
		}

		return length;
	}

	// protocol subroutines
	private Protocol preGetFile(String filename, int offset)
			throws IOException {
		// Sends a GET for the remote file starting at offset and blocks until the reply is read;
		// the reply's length and offset give the byte count to expect.
		Protocol p = new Protocol();
		Protocol ret = new Protocol();
		OutputStream out = socket_.getComdOutputStream();
		InputStream in = socket_.getComdInputStream();

		// send a get-file request
		p.setOperation(BaseProtocol.GET);
		p.setStatus(BaseProtocol.OK);
		p.setOffset(offset);
		p.setFilename(filename);
		// Flushing before the blocking read makes sure the request reaches the server before
		// waiting for its reply.
		p.streamOut(out);
		out.flush();

		// receive a get-file response
		ret.streamIn(in);
		if (PConfig.debug)
			PConfig.logMessage("Received server response " + ret.toString());

		return ret;
	}

	private Protocol probeRemoteInfo(String filename) throws IOException {
		// GETPROBE asks what the remote path is. The reply's operation (GET, GETDIR or
		// GETWILDCARD), file name and entry list drive the dispatch in get.
		Protocol p = new Protocol();
		Protocol ret = new Protocol();
		OutputStream out = socket_.getComdOutputStream();
		InputStream in = socket_.getComdInputStream();

		// send a get-file info request
		p.setOperation(BaseProtocol.GETPROBE);
		p.setStatus(BaseProtocol.OK);
		p.setOffset(0);
		p.setFilename(filename);
		p.streamOut(out);
		out.flush();

		// receive a get-info response
		ret.streamIn(in);
		if (PConfig.debug)
			PConfig.logMessage("Received server response " + ret.toString());

		return ret;
	}

	private Protocol prePutDir(String filename, boolean resume)
			throws IOException {
		// With resume the request is OVERWRITEDIR, otherwise PUTDIR; the reply's file name is used
		// as the prefix for entries uploaded under it.
		Protocol p = new Protocol();
		Protocol ret = new Protocol();
		OutputStream out = socket_.getComdOutputStream();
		InputStream in = socket_.getComdInputStream();

		// send a put-directory request with/without resume flag
		if (resume) {
			p.setOperation(BaseProtocol.OVERWRITEDIR);
		} else {
			p.setOperation(BaseProtocol.PUTDIR);
		}
		p.setStatus(BaseProtocol.OK);
		p.setOffset(0);
		p.setFilename(filename);
		p.streamOut(out);
		out.flush();

		// receive a put-directory response
		ret.streamIn(in);
		if (PConfig.debug)
			PConfig.logMessage("Received server response " + ret.toString());

		return ret;
	}

	private Protocol prePutFile(String filename, int length, boolean resume)
			throws IOException {
		// Sends OVERWRITE or PUT with the full local length; the offset in the reply is where the
		// server wants the upload to start.
		Protocol p = new Protocol();
		Protocol ret = new Protocol();
		OutputStream out = socket_.getComdOutputStream();
		InputStream in = socket_.getComdInputStream();

		// send a put-file request with/without resume flag
		if (resume) {
			p.setOperation(BaseProtocol.OVERWRITE);
		} else {
			p.setOperation(BaseProtocol.PUT);
		}
		p.setStatus(BaseProtocol.OK);
		p.setOffset(0);
		p.setLength(length);
		p.setFilename(filename);
		p.streamOut(out);
		out.flush();

		// receive a put-file response
		ret.streamIn(in);
		if (PConfig.debug)
			PConfig.logMessage("Received server response " + ret.toString());

		return ret;
	}

	private int recvNetworkData(PInputStream pis, FileBuffer buffer,
			FileProgressEvent event) throws IOException {
		// Producer loop: reads the data stream into free buffers for the writer thread and returns
		// the total bytes received.
		ByteBuffer p = null;
		int ret = 0;
		int count = 0;
		while (true) {
			p = buffer.pinFreeBuffer();
			// Once the expected count has arrived, a -1 buffer is queued as the end marker and no
			// further read is attempted. With a transfer length of 0, this ends the loop before
			// any read.
			if (ret == event.getTransferLength()) {
				p.setBytes(-1);
				buffer.releaseFreeBuffer();
				break;
			}
			// A free buffer that already holds a negative count ends the loop without being
			// released.
			if (p.getBytes() < 0)
				break;

			p.reset();

			try {
				count = pis.read(p.getBuffer(), 0, p.getBufferSize());
			} catch (IOException e) {
				// Before rethrowing, a -1 marker is queued so the writer thread stops rather than
				// waiting for more buffers.
				p.setBytes(-1);
				buffer.releaseFreeBuffer();
				throw e;
			}
			// A read of 0 or less means the stream ended early; the end marker is queued and the
			// short total is returned to getFile.
			if (count <= 0) {
				p.setBytes(-1);
				buffer.releaseFreeBuffer();
				break;
			} // end data

			p.setBytes(count);
			buffer.releaseFreeBuffer();
			ret += count;
			// Reports progress once more than a fifth of the transfer has passed since the last
			// report. For a length of 1000, an event fires each time more than 200 new bytes have
			// arrived.
			if (ret - event.getBytes() > event.getTransferLength() / 5) {
				event.setBytes(ret);
				notifyListeners(event);
			}
		}

		return ret;
	}

	// public functions
	public String remoteMappedUserName() throws IOException {
		// Returns null when SSL is disabled. Otherwise the server is asked once with GETUSERNAME
		// and the answer is cached for later calls.
		if (!PConfig.usessl)
			return null;
		if (remoteMappedUser_ != null)
			return remoteMappedUser_;

		Protocol p = new Protocol();
		Protocol ret = new Protocol();
		OutputStream out = socket_.getComdOutputStream();
		InputStream in = socket_.getComdInputStream();

		// send a mapped-user request
		p.setOperation(BaseProtocol.GETUSERNAME);
		p.setStatus(BaseProtocol.OK);
		p.streamOut(out);
		out.flush();

		// receive the mapped-user response
		ret.streamIn(in);
		if (PConfig.debug)
			PConfig.logMessage("Received server response " + ret.toString());

		remoteMappedUser_ = ret.getUsername();

		return remoteMappedUser_;
	}

	public int getFile(String remoteFileName, String localFileName,
			boolean resume, boolean nodel) throws FileNotFoundException,
			IOException {
		// Downloads one regular file and returns the bytes received in this call, which excludes
		// any resumed prefix.
		Protocol status = null;
		int localoffset = 0;
		int remoterecvsize = 0;
		FileOutputHandler fobj = null;
		Thread ft = null;
		FileProgressEvent event = new FileProgressEvent(0);
		event.setTransferFilename(localFileName);
		event.setRemoteTransferFilename(remoteFileName);

		// check local status
		localoffset = localFileStatus(localFileName, resume, nodel);
		if (PConfig.debug) {
			PConfig.logMessage("Local file " + localFileName + " has "
					+ String.valueOf(localoffset) + " bytes already");
		}

		// preparing get file
		status = preGetFile(remoteFileName, localoffset);
		if (status.getStatus() != BaseProtocol.OK)
			throw new IOException("Getting remote file " + remoteFileName
					+ " error " + status.getStatusString());

		// Bytes still to come, for example a remote length of 1000 and a reply offset of 400 gives
		// 600.
		remoterecvsize = status.getLength() - status.getOffset();
		event.setStartingTime();
		event.setTransferLength(remoterecvsize);
		event.setBytes(0);
		event.setStatus(BaseProtocol.STARTED);
		notifyListeners(event);

		// STARTED is sent only once; the intermediate progress events then carry OK.
		event.setStatus(BaseProtocol.OK);

		// put the file thread to work
		buffer_.reset();
		fobj = null;
		ft = null;
		try {
			fobj = new FileOutputHandler(localFileName, buffer_);
		} catch (FileNotFoundException e) {
			// the server sends the file anyway: end the connection
			PConfig.logMessage(e.getMessage());
			socket_.close();
			throw e;
		}
		ft = new Thread(fobj);
		// The writer thread consumes buffers while this thread produces them in recvNetworkData.
		ft.start();

		// receive data from socket
		if (pistream_ == null)
			try {
				// Opened only on the first download and then reused for later calls on this
				// client.
				pistream_ = (PInputStream) socket_.getInputStream();
			} catch (IOException e) {
				pistream_ = null;
				// Queues an end marker so the writer thread that was just started can finish.
				buffer_.pinFreeBuffer().setBytes(-1);
				buffer_.releaseFreeBuffer();
				throw e;
			}
		int ret = 0;
		try {
			ret = recvNetworkData(pistream_, buffer_, event);
		} catch (IOException e) {
			try {
				pistream_.close();
			} catch (IOException ee) {
			}
			// Forgets the failed stream so a later transfer opens a fresh one.
			pistream_ = null;
			throw e;
		}
		// A short count is reported as an error after recvNetworkData has already queued the end
		// marker for the writer.
		if (ret != remoterecvsize)
			throw new IOException("Getting remote file " + remoteFileName
					+ " ended after " + ret + " of " + remoterecvsize + " bytes");
		event.setBytes(ret);
		event.setStatus(BaseProtocol.FINISHED);
		notifyListeners(event);

		try {
			// Waits for the writer to drain all buffers to disk before returning; an interrupt
			// ends the wait early.
			ft.join();
		} catch (InterruptedException e) {
		}

		return ret;
	}

	private static boolean isInsideDirectory(String directory, String file)
			throws IOException {
		// Compares canonical paths, so ".." and links are resolved first. Adding the separator
		// stops "/out" from matching "/out2/x", and the length test rejects the directory itself.
		// For example, an entry "../x" under "/tmp/out/" resolves to "/tmp/x" and returns false.
		String base = new File(directory).getCanonicalPath();
		String target = new File(file).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return target.startsWith(base) && target.length() > base.length();
	}

	private String createDirectory(String directory) throws IOException {
		// Returns the directory path with a trailing separator, creating it and its parents if
		// missing; an existing path must be a writable directory. It throws rather than returning
		// null.
		String path = null;
		boolean ret = false;
		File f = null;

		if (!directory.endsWith(File.separator))
			path = directory + File.separator;
		else
			path = directory;

		if (localUser_ == null)
			f = new File(path);
		else
			f = new UserFile(path, localUser_);
		if (!f.exists()) {
			ret = f.mkdirs();
			if (!ret)
				throw new IOException("Cannot create directory " + path);
		} else {
			if (!f.isDirectory())
				throw new IOException("Path " + path
						+ " is not a directory");
			if (!f.canWrite())
				throw new IOException("Directory " + path
						+ " has no writing permission");
		}

		return path;
	}

	public void get(String remotefile, String localfile, boolean resume,
			boolean withSubdirecctory, boolean nodel)
			throws FileNotFoundException, IOException, IllegalArgumentException {
		// Probes first so the remote path's kind decides between a single-file download and a
		// recursive one.
		Protocol ret = probeRemoteInfo(remotefile);
		if (ret.getStatus() == BaseProtocol.NOTFOUND) {
			throw new FileNotFoundException("Remote file " + remotefile
					+ " not found");
		}

		if (ret.getStatus() != BaseProtocol.OK) {
			throw new IOException("Getting remote file " + remotefile
					+ " error " + ret.getStatusString());
		}

		// A remote directory is refused unless withSubdirecctory is set; recursive calls always
		// pass true.
		if (ret.getOperation() == BaseProtocol.GETDIR
				&& !withSubdirecctory) {
			throw new IllegalArgumentException("Remote file " + remotefile
					+ " is a directory");
		}

		if (ret.getOperation() == BaseProtocol.GET) {
			try {
				// Uses the file name from the server's reply, not the name the caller passed.
				getFile(ret.getFilename(), localfile, resume, nodel);
			} catch (IOException e) {
				throw e;
			}
		} else if (ret.getOperation() == BaseProtocol.GETDIR) {
			// Each entry is fetched as the server's name plus the entry name into the matching
			// path under the local directory.
			String filename = ret.getFilename();
			String path = null;

			if ((path = createDirectory(localfile)) != null) {
				String[] entries = ret.getDirFileNames();

				if (entries != null) {
					try {
						for (int i = 0; i < entries.length; i++) {
							String lf = path + entries[i];
							// Rejects entries whose local path would land outside the target
							// directory, such as ones containing "..".
							if (!isInsideDirectory(path, lf))
								throw new IOException("Remote entry " + entries[i]
										+ " resolves outside local directory " + path);
							get(filename + entries[i], lf, resume, true, nodel);
						}
					} catch (IOException e) {
						throw e;
					}
				}
			}
		} else if (ret.getOperation() == BaseProtocol.GETWILDCARD) {
			// Wildcard replies are handled like directories: each matched entry is downloaded into
			// the local directory.
			String filename = ret.getFilename();
			String path = null;

			if ((path = createDirectory(localfile)) != null) {
				String[] entries = ret.getDirFileNames();

				if (entries != null) {
					try {
						for (int i = 0; i < entries.length; i++) {
							String lf = path + entries[i];
							if (!isInsideDirectory(path, lf))
								throw new IOException("Remote entry " + entries[i]
										+ " resolves outside local directory " + path);
							get(filename + entries[i], lf, resume, true, nodel);
						}
					} catch (IOException e) {
						throw e;
					}
				}
			}
		}
	}

	public void get(String[] remotefiles, String localdir, boolean resume,
			boolean nodel) throws FileNotFoundException, IOException,
			IllegalArgumentException {
		// The target directory must already be a writable directory or be creatable; otherwise
		// IllegalArgumentException is thrown before any transfer.
		File f = new File(localdir);
		if (f.exists()) {
			if (!f.isDirectory()) {
				throw new IllegalArgumentException("Local path " + localdir
						+ " is not a directory");
			}
			if (!f.canWrite()) {
				throw new IllegalArgumentException(
						"Local directory " + localdir + " has no write permission");
			}
		} else {
			if (!f.mkdirs()) {
				throw new IllegalArgumentException(
						"Cannot create local directory " + localdir);
			}
		}

		for (int i = 0; i < remotefiles.length; i++) {
			String localfile = null;
			String filename = null;

			// Keeps the text after the last local separator as the local name; for example,
			// "a/b/c.txt" becomes "c.txt" where the separator is "/".
			int p = remotefiles[i].lastIndexOf(File.separator);
			if (p == -1)
				filename = remotefiles[i];
			else
				filename = remotefiles[i].substring(p + 1,
						remotefiles[i].length());

			// Avoids a doubled separator when localdir already ends with one.
			if (localdir.charAt(localdir.length() - 1) == File.separatorChar)
				localfile = localdir + filename;
			else
				localfile = localdir + File.separator + filename;

			get(remotefiles[i], localfile, resume, false, nodel);
		}
	}

	// put
	private int sendNetworkData(POutputStream pos, FileBuffer buffer,
			FileProgressEvent event) throws IOException {
		// Consumer loop: writes each content buffer filled by the reader thread to the data stream
		// until a buffer with a negative count marks the end.
		ByteBuffer p = null;
		int ret = 0;
		int count = 0;
		while (true) {
			p = buffer_.pinContentBuffer();
			if (p.getBytes() < 0)
				break;

			try {
				pos.write(p.getBuffer(), p.getOffset(), p.getBytes());
				count = p.getBytes();
			} catch (IOException e) {
				// Marks the buffer -1 before rethrowing so the reader thread is not left waiting
				// on a full pool.
				p.setBytes(-1);
				buffer.releaseContentBuffer();
				throw e;
			}
			buffer_.releaseContentBuffer();
			ret += count;
			// Same progress rule as downloads: an event fires after more than a fifth of the
			// transfer length since the last report.
			if (ret - event.getBytes() > event.getTransferLength() / 5) {
				event.setBytes(ret);
				notifyListeners(event);
			}
		}

		return ret;
	}

	public int putFile(String remoteFileName, String localFileName,
			boolean resume) throws FileNotFoundException, IOException,
			IllegalArgumentException {
		// Uploads one regular file and returns the bytes sent, which excludes any part the server
		// already has.
		int fsize = 0;
		Protocol status = null;
		int remoteoffset = 0;
		int localsendsize = 0;
		FileInputHandler fobj = null;
		Thread ft = null;
		FileProgressEvent event = new FileProgressEvent(1);
		event.setTransferFilename(localFileName);
		event.setRemoteTransferFilename(remoteFileName);

		// check local status
		try {
			fsize = localFileReadStatus(localFileName);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}

		// preparing put file
		status = prePutFile(remoteFileName, fsize, resume);
		if (status.getStatus() != BaseProtocol.OK)
			throw new IOException("Upload to a remote file "
					+ remoteFileName + " error " + status.getStatusString());
		// The server decides the resume point; for example, a 1000-byte file with a reply offset
		// of 300 sends 700 bytes, starting at byte 300.
		remoteoffset = status.getOffset();
		localsendsize = fsize - remoteoffset;

		// update
		event.setStartingTime();
		event.setTransferLength(localsendsize);
		event.setBytes(0);
		event.setStatus(BaseProtocol.STARTED);
		notifyListeners(event);
		event.setStatus(BaseProtocol.OK);

		// put the file thread to work
		buffer_.reset();
		fobj = null;
		ft = null;
		try {
			// The reader thread starts reading the local file at the server's offset.
			fobj = new FileInputHandler(localFileName, remoteoffset,
					buffer_);
		} catch (FileNotFoundException e) {
			PConfig.logMessage(e.getMessage());
			throw e;
		}
		ft = new Thread(fobj);
		ft.start();

		// send data to socket
		if (postream_ == null)
			try {
				// Opened only on the first upload and then reused.
				postream_ = (POutputStream) socket_.getOutputStream();
			} catch (IOException e) {
				postream_ = null;
				// Queues an end marker on the content side so sendNetworkData-style consumers and
				// the reader stop together.
				buffer_.pinContentBuffer().setBytes(-1);
				buffer_.releaseContentBuffer();
				throw e;
			}
		int ret = 0;
		try {
			ret = sendNetworkData(postream_, buffer_, event);
		} catch (IOException e) {
			try {
				postream_.close();
			} catch (IOException ee) {
			}
			// Forgets the failed stream so the next upload opens a new one.
			postream_ = null;
			throw e;
		}
		event.setBytes(ret);
		event.setStatus(BaseProtocol.FINISHED);
		notifyListeners(event);

		try {
			// Waits at most 5 seconds for the reader thread, so this method can return while that
			// thread is still running.
			ft.join(5000);
		} catch (InterruptedException e) {
		}

		return ret;
	}

	public void put(String remotefile, String localfile, boolean resume,
			boolean withSubdirecctory) throws FileNotFoundException,
			IOException, IllegalArgumentException {
		// Uploads a file, or a directory tree when withSubdirecctory is set; the local path is
		// resolved as UserFile when a local user is configured.
		File f = null;

		if (localUser_ == null)
			f = new File(localfile);
		else
			f = new UserFile(localfile, localUser_);
		if (!f.exists())
			throw new FileNotFoundException("Local file " + localfile
					+ " does not exist");

		// A readable regular file goes straight to putFile. A directory first creates the remote
		// directory and then recurses; anything else is an error.
		if (f.isFile() && f.canRead()) {
			putFile(remotefile, localfile, resume);
		} else if (f.isDirectory()) {
			if (!withSubdirecctory)
				throw new IllegalArgumentException(
						"Trying to upload a directory without recursive flag.");

			Protocol status = null;
			try {
				status = prePutDir(remotefile, resume);
			} catch (IOException e) {
				throw e;
			}
			if (status.getStatus() != BaseProtocol.OK)
				throw new IOException("Uploading to a remote directory "
						+ remotefile + " error " + status.getStatusString());

			// Children are uploaded under the remote name returned by the server, not the name the
			// caller gave.
			String filename = status.getFilename();
			// Entry order follows File.list, which does not guarantee any order.
			String[] entries = f.list();

			// upload sub files
			if (entries != null) {
				String path = null;
				if (localfile.endsWith(File.separator))
					path = localfile;
				else
					path = localfile + File.separator;

				for (int i = 0; i < entries.length; i++) {
					String lf = path + entries[i];
					put(filename + entries[i], lf, resume, true);
				}
			}
		} else {
			throw new IOException("Local file " + localfile
					+ " has no read permission or is not a regular file");
		}
	}

	public void put(String remotepath, String[] localfiles, int count,
			boolean resume, boolean withSubdirecctory)
			throws FileNotFoundException, IOException, IllegalArgumentException {
		// With more than one file, remotepath is created as a remote directory and each file goes
		// under it by its base name. With one file, it is uploaded to remotepath itself. Only the
		// first count entries are used, and a count of 0 uploads nothing.
		if (count > 1) {
			Protocol status = null;
			try {
				status = prePutDir(remotepath, resume);
			} catch (IOException e) {
				throw e;
			}
			if (status.getStatus() != BaseProtocol.OK)
				throw new IOException("Uploading to a remote directory "
						+ remotepath + " error " + status.getStatusString());

			for (int i = 0; i < count; i++) {
				String f = null;

				String filename = null;
				int p = localfiles[i].lastIndexOf(File.separator);
				if (p == -1)
					filename = localfiles[i];
				else
					filename = localfiles[i].substring(p + 1,
							localfiles[i].length());
				// Joins the server's directory name with the local base name, for example "dir/"
				// and "c.txt".
				f = status.getFilename() + filename;

				put(f, localfiles[i], resume, withSubdirecctory);
			}
		} else {
			for (int i = 0; i < count; i++)
				put(remotepath, localfiles[i], resume, withSubdirecctory);
		}
	}

	// disconnect
	public void disconnect() throws IOException {
		// Sends DONE on the command stream without reading a reply.
		Protocol p = new Protocol();
		OutputStream out = socket_.getComdOutputStream();

		p.setOperation(BaseProtocol.DONE);
		p.setStatus(BaseProtocol.OK);
		p.streamOut(out);
		out.flush();

		try {
			// Pauses one second after DONE before closing any streams.
			Thread.sleep(1 * 1000);
		} catch (Exception e) {
		}

		if (pistream_ != null)
			pistream_.close();
		if (postream_ != null)
			postream_.close();

		socket_.close();
		// Clears the cached streams so they are not reused after the socket is closed.
		pistream_ = null;
		postream_ = null;
	}
}
