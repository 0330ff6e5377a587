/*
 * Runs a file server that accepts connections on one port and serves each connection on its own
 * thread. The constructor opens the listening socket, and loop() then accepts connections forever.
 * A PSocket connection goes to FileWorker, and any other socket goes to FileTransferWorker. main
 * parses the command line and can redirect logging. With "stop" it sends a SHUTDOWN request to a
 * server already running on this host instead of starting one; otherwise it builds the server and
 * calls loop(), exiting with status 1 if either step fails.
 */
package fentatix.apps;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import fentatix.BaseProtocol;
import fentatix.PClientSocket;
import fentatix.PConfig;
import fentatix.PServerSocket;
import fentatix.PSocket;
import fentatix.Protocol;

public class FileServer {

	/**
	 * Set by the constructor, so loop() may only run on an instance whose constructor returned
	 * normally.
	 */
	private PServerSocket serverSocket_ = null;

    /** 
	 * Constructor. Set up server socket.
	 *
	 * @param port  server agent port
	 * @exception IOException  if the server socket cannot be created
	 */
	public FileServer (int port) throws IOException {
		// The failure is logged before it is rethrown because main exits on it without printing
		// anything.
		try { serverSocket_ = new PServerSocket(port); } 
		catch (IOException e) { PConfig.logMessage(e.getMessage()); throw e; }

		PConfig.logMessage("Server is listening on port " + String.valueOf(port));
	}

    /**
	 * Shutdown the server.
	 *
	 * @param port  port server agent is listening
	 * @exception IOException  if shutdown operation fails
	 */
	public static void shutdown(int port) throws IOException {
		// Connects to the server already listening at this port on the same machine.
		PClientSocket socket = new PClientSocket("localhost",port, 1);
		Protocol header = new Protocol();
		OutputStream out = socket.getComdOutputStream();
		// shutdown request
		header.setOperation(BaseProtocol.SHUTDOWN);
		header.setStatus(BaseProtocol.OK);
		// The flush pushes the header out of the stream before the method returns; the catch
		// rethrows the exception unchanged.
		try { header.streamOut(out); out.flush(); } 
		catch (IOException e) { throw e; } 
	}

    /**
	 * Keep accepting client connection, start a worker thread for each.
	 */
	public void loop() throws IOException {
        Socket socket = null;
        PSocket psocket = null;
		while (true) {
		    // A failed accept is logged and the loop goes on listening, so the server keeps
		    // running; loop() never returns normally.
		    try { socket = serverSocket_.accept(); } 
			catch (IOException e) { 
				PConfig.logMessage(e.getMessage());
				continue;
			}
           
		    // Each connection gets its own thread, so accept is called again at once; the socket's
		    // type decides which worker serves it.
		    if (socket instanceof PSocket) 
			{
				psocket = (PSocket) socket;
				FileWorker w = new FileWorker(psocket);
				(new Thread(w)).start();
			} else {
		        FileTransferWorker w = new FileTransferWorker(socket);
			    (new Thread(w)).start();
			}
	    }
	}


	private static void usage() {
		System.err.println("FileServer usage: -P port -l logfile [stop] -h");
		System.err.println("                  -P: port server listens at this port (default is 7893).");
		System.err.println("                  -l: an output file for server logging message (default is /var/log/fentatix).");
		System.err.println("                      If stdout the name of the logging file, messages are dumped on the terminal.");
		System.err.println("                  -h: print out these messages.");	
	}


	/**
	 * Start program.
	 */ 
	public static void main(String[] args) {
		FileServer server = null;
		String logFilename = null;
		boolean usage = false;
		boolean stop = false;
		int port = PConfig.serverPort;

		// Options that take a value read the next argument with ++i, so "-P abc" raises
		// NumberFormatException and a trailing "-P" raises ArrayIndexOutOfBoundsException; both
		// end parsing with the usage text.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-P")) {
				try { port = Integer.parseInt(args[++i]); }
				catch (NumberFormatException e) { usage = true; }
				catch (ArrayIndexOutOfBoundsException e) { usage = true; }
			} else if (args[i].equals("-l")) {
				try { logFilename = args[++i]; }
				catch (ArrayIndexOutOfBoundsException e) { usage = true; }
            } else if (args[i].equals("stop")) {
				stop = true;
			} else if (args[i].equals("-h")) {
				usage = true;
			}  else {
				usage = true;
			}
         
			if (usage == true) break;
		}

		if (usage == true) {
			usage();
			System.exit(-1);
		}

		// The name "stdout" sends log output to the console; for any other name, a failure to open
		// it keeps the default log and prints a notice.
		if (logFilename != null) {
            if (logFilename.equals("stdout")) {
				PConfig.setLoggingStream(System.out);
			} else {
				if (PConfig.setLoggingStream(logFilename) == false) 
					System.err.println("Cannot change log file to " + logFilename + 
									   ". Use default log file.");
			}
		}
       
		// The 3 second sleep gives the running server time to act on the request before this
		// process exits; errors are printed and the exit status is 0 in every case.
		if (stop == true) {
			try {
				shutdown(port);
				Thread.sleep(3000);
		    }
		    catch (Exception e) {
		    	System.out.println(e.getMessage());
		    }
		    System.exit(0);
		}

		try {
			server = new FileServer(port);
		} catch (IOException e) { System.exit(1); }

        try {
			server.loop();
		} catch (IOException e) { System.exit(1); }

	}
  
}
