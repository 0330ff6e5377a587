/*
 * Command-line tool that turns flags and host:path arguments into settings, then runs one file
 * transfer. main calls parseOptions first, and only if it returns true does it choose
 * localTransfer or remoteTransfer from sourceHost_ and local_. Both transfer methods copy the
 * collected source and destination vectors into string arrays, register this object as the
 * progress listener, call get or put, and then disconnect. During the transfer, reportFileProgress
 * hands each event back to the event's own reportProgress.
 */
package fentatix.apps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import fentatix.FileClient;
import fentatix.FileEvent;
import fentatix.FileProgressEvent;
import fentatix.FileProgressListener;
import fentatix.PConfig;
import fentatix.RemoteFileProgEvent;
import fentatix.RemoteTransfer;

public class Jaft implements FileProgressListener {
	private boolean recursive_ = false;
	private boolean secureData_ = false;
	private boolean verbose_ = false;
	/**
	 * Default stream count; parseOptions accepts only values from 1 to 24 for -n.
	 */
	private int numStreams_ = 8;
	private boolean restart_ = false;
	private boolean overwrite_ = false;
	private int port_ = PConfig.serverPort;
	private String sourceHost_ = null;
	private String destHost_ = null;
	private Vector sourceFiles_ = null;
	private Vector destFiles_ = null;
	/**
	 * True selects get and false selects put; the last "get" or "put" word on the command line
	 * decides it.
	 */
	private boolean get_ = true;
	/**
	 * Set once a path without a host prefix is seen; from then on, host:path arguments are taken
	 * as destinations.
	 */
	private boolean local_ = false;

	public Jaft() {
		sourceFiles_ = new Vector();
		destFiles_ = new Vector();
	}

	/**
	 * Prints every parsed setting; parseOptions calls it only after all checks pass and
	 * PConfig.debug is true.
	 */
	private void outputInfo() {
		System.out.println("Jaft has the following information: ");
		System.out.print("Recursive:            ");
		if (recursive_)
			System.out.println("[ON]");
		else
			System.out.println("[OFF]");

		System.out.print("Verbose Mode:         ");
		if (verbose_)
			System.out.println("[ON]");
		else
			System.out.println("[OFF]");

		System.out.print("Secure Data Transfer: ");
		if (secureData_)
			System.out.println("[ON]");
		else
			System.out.println("[OFF]");

		System.out.print("Restart downloading: ");
		if (restart_)
			System.out.println("[ON]");
		else
			System.out.println("[OFF]");
		
		System.out.print("Overwrite a remote file when uploading a file: ");
		if (overwrite_)
			System.out.println("[ON]");
		else
			System.out.println("[OFF]");

		System.out.print("Number of Streams:    ");
		System.out.println(String.valueOf(numStreams_));

		System.out.print("Remote Port:          ");
		System.out.println(String.valueOf(port_));

		System.out.print("Source Host:          ");
		System.out.println(sourceHost_);

		System.out.print("Destination Host:     ");
		System.out.println(destHost_);

		System.out.println("Source file(Dir):      ");
		for (int i = 0; i < sourceFiles_.size(); i++) {
			String f = (String) sourceFiles_.elementAt(i);
			System.out.println(f);
		}

		System.out.println("Destination file(Dir):     ");
		for (int i = 0; i < destFiles_.size(); i++) {
			String f = (String) destFiles_.elementAt(i);
			System.out.println(f);
		}

		System.out.print("Get:                  ");
		if (get_)
			System.out.println("[YES]");
		else
			System.out.println("[NO]");

		System.out.print("Local file transfer:  ");
		if (local_)
			System.out.println("[YES]");
		else
			System.out.println("[NO]");
	}

	public void addSourceFileName(String s) {
		sourceFiles_.add(s);
	}

	public void addDestFileName(String s) {
		destFiles_.add(s);
	}

	private void usage() {
		System.err
				.println("Jaft usage: -[rsv] -n streams -P port [sourceHost]:file[s] destinationHost:file[s] get (put)");
		System.err.println("              -r: recursive copy.");
		System.err.println("              -s: secure data transfer. (very slow.)");
		System.err.println("              -v: verbose mode.");
		System.err.println("              -n: number of parallel streams. (default is 8.)");
		System.err.println("              -P: remote port. (default is 7893.)");
		System.err.println("              -R: restart downloading an existing file.");
		System.err.println("              -O: overwrite an existing file when uploading/downloading a file.");
		System.err.println("              -h: print out the above.");
	}

	/**
	 * Walks args once, setting flags and sorting paths into source or destination, and stops at
	 * the first error. It then checks the combination of settings and, on any failure, prints
	 * usage and returns false.
	 */
	public boolean parseOptions(String[] args) {
		int i;
		boolean operationFlag = false;
		boolean usageFlag = false;
		String str;
		String tmpstr;
		int l;

		for (i = 0; i < args.length; i++) {
			if (args[i].equals("-r"))
				recursive_ = true;
			else if (args[i].equals("-h"))
				usageFlag = true;
			else if (args[i].equals("-s"))
				secureData_ = true;
			else if (args[i].equals("-v")) {
				verbose_ = true;
				// Also turns on the shared PConfig.debug flag, which later makes parseOptions
				// print the settings.
				PConfig.debug = true;
			} else if (args[i].equals("-R"))
				restart_ = true;
			else if (args[i].equals("-O"))
				overwrite_ = true;
			else if (args[i].equals("-P")) {
				try {
					// The value is consumed before parsing, so a trailing -P makes args[i] throw
					// ArrayIndexOutOfBoundsException, which is treated as a usage error.
					i++;
					port_ = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					usageFlag = true;
				} catch (ArrayIndexOutOfBoundsException e) {
					usageFlag = true;
				}
				// If parsing failed, port_ still holds its earlier value, so this check applies to
				// that value.
				if (port_ <= 0)
					usageFlag = true;
				if (usageFlag == true)
					System.err.println("Incorrect format for -P option");
			} else if (args[i].equals("-n")) {
				try {
					i++;
					numStreams_ = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					usageFlag = true;
				} catch (ArrayIndexOutOfBoundsException e) {
					usageFlag = true;
				}
				// For example, "-n 0" or "-n 30" sets usageFlag, while "-n 24" is accepted.
				if (numStreams_ <= 0 || numStreams_ > 24)
					usageFlag = true;
				if (usageFlag == true)
					System.err.println("Incorrect argument for -n option");
			} else if ((l = args[i].indexOf(":")) != -1 && args[i].charAt(1) != ':') {
				// For example, "hostA:/tmp/x" gives str "hostA" and tmpstr "/tmp/x".
				str = args[i].substring(0, l); // We have a host name
				tmpstr = args[i].substring(l + 1, args[i].length()); // Get the
																		// path
				if (local_) {
					if (destHost_ == null) {
						destHost_ = str;
						addDestFileName(tmpstr);
					} else {
						if (destHost_.equals(str)) {
							addDestFileName(tmpstr);
						} else {
							usageFlag = true;
							System.err
									.println("Cannot specify a host that is not a source or destination host");
						}
					}
				} else if (sourceHost_ == null) {
					sourceHost_ = str;
					addSourceFileName(tmpstr);
				} else {
					if (sourceHost_.equals(str)) {
						addSourceFileName(tmpstr);
					} else {
						if (destHost_ == null) {
							destHost_ = str;
							addDestFileName(tmpstr);
						} else {
							if (destHost_.equals(str))
								addDestFileName(tmpstr);
							else {
								usageFlag = true;
								System.err
										.println("Cannot specify a host that is not a source or destination host");
							}
						}
					}
				}
			} else if (args[i].length() > 1 && args[i].charAt(1) == ':') {
				// Mixing a local path with a named source host is refused.
				if (sourceHost_ != null) {
					System.err.println("Cannot specify a local file name without a host name");
					usageFlag = true;
				} else {
					local_ = true;
					addSourceFileName(args[i]);
				}
			} else {
				if (args[i].equals("get")) {
					get_ = true;
					operationFlag = true;
				} else if (args[i].equals("put")) {
					get_ = false;
					operationFlag = true;
				} else {
					if (sourceHost_ != null) {
						System.err.println("Cannot specify a local file name without a host name");
						usageFlag = true;
					} else {
						local_ = true;
						addSourceFileName(args[i]);
					}
				}
			}

			// Leaving the loop early skips the remaining arguments, but the checks below still run
			// before usage is printed.
			if (usageFlag == true) {
				break;
			}
		}

		if (operationFlag == false) { // No get or put specified
			System.err.println("You have to specify either get or put operation");
			usageFlag = true;
		}
		// A source (a host or a local path) and a destination host are required, with at least one
		// path on each side.
		if ((sourceHost_ == null && local_ == false) || destHost_ == null || sourceFiles_.size() == 0
				|| destFiles_.size() == 0) {
			usageFlag = true;
		}

		// get accepts a single source path, and put accepts a single destination path.
		if ((operationFlag == true) && (get_ == true && sourceFiles_.size() > 1)) {
			System.err.println("Cannot specify more than one local path name for the get operation");
			usageFlag = true;
		}
		if ((operationFlag == true) && (get_ == false && destFiles_.size() > 1)) {
			System.err.println("Cannot specify more than one destination path name for the put operation");
			usageFlag = true;
		}
		// -R and -O cannot be combined.
		if (restart_ && overwrite_) {
			System.err.println("Cannot specify restart and overwrite at the same time");
			usageFlag = true;
		}

		if (usageFlag == true) {
			usage();
			return false;
		}

		if (PConfig.debug == true) {
			outputInfo();
		}

		return true;
	}

	/**
	 * Dispatches on the concrete event type; any other FileEvent subtype ends the process with
	 * status -1.
	 */
	public void reportFileProgress(FileEvent e) {
		FileProgressEvent fpe = null;
		RemoteFileProgEvent rfpe = null;

		if (e instanceof FileProgressEvent) {
			fpe = (FileProgressEvent) e;
			fpe.reportProgress();
		} else if (e instanceof RemoteFileProgEvent) {
			rfpe = (RemoteFileProgEvent) e;
			rfpe.reportProgress();
		} else {
			System.exit(-1);
		}

		return;
	}

	/**
	 * Connects to destHost_ with the stream count and the secure flag. get uses the array form
	 * when several destination paths were given, with src[0] as the single target; otherwise it
	 * uses the single-path form, which also takes recursive_. put likewise uses the array form for
	 * several sources.
	 */
	private void localTransfer() throws IOException, FileNotFoundException {
		Object[] objs1 = null, objs2 = null;
		FileClient fc = null;
		int i;
		String[] dest = null;
		String[] src = null;
		String user = null;

		/* Use FileClient to do the local transfer */
		src = new String[sourceFiles_.size()];
		dest = new String[destFiles_.size()];
		objs1 = sourceFiles_.toArray();
		for (i = 0; i < src.length; i++)
			src[i] = (String) objs1[i];
		objs2 = destFiles_.toArray();
		for (i = 0; i < dest.length; i++)
			dest[i] = (String) objs2[i];

		fc = new FileClient(destHost_, port_, numStreams_, secureData_);
		// Prints the remote user name only when one is returned.
		user = fc.remoteMappedUserName();
		if (user != null)
			System.out.println("This connection is mapped to user <" + user + "> remotely");
		// The listener is registered before get or put, so progress from the whole transfer
		// reaches reportFileProgress.
		fc.addFileProgressListener(this);
		if (get_) {
			if (dest.length > 1)
				fc.get(dest, src[0], restart_, overwrite_);
			else
				fc.get(dest[0], src[0], restart_, recursive_, overwrite_);
		} else {
			if (src.length > 1)
				fc.put(dest[0], src, src.length, overwrite_, recursive_);
			else
				fc.put(dest[0], src[0], overwrite_, recursive_);
		}

		fc.disconnect();
	}

	/**
	 * Connects to the source host and passes destHost_ with both path arrays. get passes restart_
	 * and put does not.
	 */
	private void remoteTransfer() throws IOException, FileNotFoundException, IllegalArgumentException {
		Object[] objs1 = null, objs2 = null;
		int i;
		RemoteTransfer rt;
		String[] src;
		String[] dest;

		rt = new RemoteTransfer(sourceHost_, port_);
		rt.addFileProgressListener(this);

		src = new String[sourceFiles_.size()];
		dest = new String[destFiles_.size()];
		objs1 = sourceFiles_.toArray();

		for (i = 0; i < src.length; i++)
			src[i] = (String) objs1[i];
		objs2 = destFiles_.toArray();

		for (i = 0; i < dest.length; i++)
			dest[i] = (String) objs2[i];

		if (get_)
			rt.get(destHost_, dest, src, numStreams_, restart_, recursive_, overwrite_, secureData_);
		else
			rt.put(destHost_, dest, src, numStreams_, recursive_, overwrite_, secureData_);
		
		rt.disconnect();
	}

	/**
	 * Any exception from either transfer prints its message and exits with -1; when parseOptions
	 * fails, main just returns.
	 */
	public static void main(String argv[]) {
		Jaft jaft = null;

		jaft = new Jaft();

		if (jaft.parseOptions(argv)) {
			// Now check local transfer or remote transfer
			if (jaft.sourceHost_ == null && jaft.local_) { // We need to use
															// FileClient to do
															// local transfer
				try {
					jaft.localTransfer();
				} catch (Exception e) {
					System.err.println(e.getMessage());
					System.exit(-1);
				}
			} else {
				try {
					jaft.remoteTransfer();
				} catch (Exception e) {
					System.err.println(e.getMessage());
					System.exit(-1);
				}
			}
		}
	}

}
