package fentatix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

/**
 * Server configuration parameters. These should all be specified in a file
 * and read in at runtime.
 */
public class PConfig 
{
    /* if user account name is "root" then it is a privileged account */
    public static boolean privilegedJavaVM()
    {
	String username = System.getProperty("user.name");
	// A "/" file separator is taken to mean UNIX, and any other system always returns false. Only
	// the exact name root counts.
	if (System.getProperty("file.separator").equals("/"))
	{
	    // UNIX system
	    if (username.equals("root"))
		return true;
	    else
		return false;
	}
	else
	    return false;
    }

    public static String usercert()
    {
	String userhome = System.getProperty("user.home");
	String filesep = System.getProperty("file.separator");
	// A property in props overrides the default under the user's home directory.
	if (props.containsKey("server.fentatix.usercert"))
	{
	    return props.getProperty("server.fentatix.usercert");
	}
	else
	{
	    return userhome + filesep + ".dg"+filesep+"usercert.p12";
	}
    }

    public static String proxycert()
    {
	String userhome = System.getProperty("user.home");
	String filesep = System.getProperty("file.separator");
	if (props.containsKey("server.fentatix.userproxy"))
	{
	    return props.getProperty("server.fentatix.userproxy");
	}
	else
	{
	    return userhome + filesep + ".dg"+filesep+"usercert.pem";
	}
    }
    public static String servercert()
    {
	String install_root = "";
	String filesep = System.getProperty("file.separator");
	// The default location follows the separator: /etc/dg on UNIX, otherwise a folder under
	// Program Files.
	if (filesep.equals("/"))
	{
	    install_root = filesep+"etc"+filesep+"dg"+filesep+"hostcert.pem";
	}
	else
	{
	    install_root = "C:"+filesep+"Program Files"+filesep+
		"DataGrid"+filesep+"hostcert.pem";
	}
	if (props.containsKey("server.fentatix.servercert"))
	{
	    return props.getProperty("server.fentatix.servercert");
	}
	else
	{
	    return install_root;
	}
    }
    public static String serverkey()
    {
	String install_root = "";
	String filesep = System.getProperty("file.separator");
	if (filesep.equals("/"))
	{
	    install_root = filesep+"etc"+filesep+"dg"+filesep+"hostkey.pem";
	}
	else
	{
	    install_root = "C:"+filesep+"Program Files"+filesep+
		"DataGrid"+filesep+"hostkey.pem";
	}
	if (props.containsKey("server.fentatix.serverkey"))
	{
	    return props.getProperty("server.fentatix.serverkey");
	}
	else
	{
	    return install_root;
	}
    }
    /* get cacert. First look in /etc/dg or local c:/progfiles, then 
       in ~/.dg */
    public static String cacert()
    {
	String install_root = "";
	String filesep = System.getProperty("file.separator");
	if (filesep.equals("/"))
	{
	    install_root = filesep+"etc"+filesep+"dg"+filesep+"cacert.pem";
	}
	else
	{
	    install_root = "C:"+filesep+"Program Files"+filesep+
		"DataGrid"+filesep+"cacert.pem";
	}
	/* verify it exists */
	File cafile = new File(install_root);
	// If the system-wide file is missing, the default falls back to .dg under the user's home.
	// This check runs even when a property is set.
	if (!cafile.exists())
	{
	    String userhome = System.getProperty("user.home");
	    install_root = userhome+filesep+".dg"+filesep+"cacert.pem";
	}
	// The property still wins over either default location.
	if (props.containsKey("server.fentatix.cacert"))
	{
	    return props.getProperty("server.fentatix.cacert");
	}
	else
	{
	    return install_root;
	}
    }
    
    public static String mapfile()
    {
	String install_root = "";
	String filesep = System.getProperty("file.separator");
	
	if (filesep.equals("/"))
	    install_root = filesep+"etc"+filesep+"dg"+filesep+"dgmap";
	else
	    install_root = "C:"+filesep+"Program Files"+filesep+
		"DataGrid"+filesep+"dgmap";

	if (props.containsKey("server.fentatix.mapfile"))
	    return props.getProperty("server.fentatix.mapfile");
	else
	    return install_root;
    }

    /** File for logging these results */
    public static OutputStream loggingStream()
    {
	// The stream is opened once, on first use. If the log file cannot be opened, for example
	// because the directory is missing or permission is denied, output goes to System.out.
	if (stream_ == null)
	{
	    // set logging file based on OS
	    // for unix
	    if (System.getProperty("file.separator").equals("/"))
	    {
		try
		{
		    stream_ = new FileOutputStream("/var/log/fentatix.log");
		}
		catch (FileNotFoundException e)
		{
		    stream_ = System.out;
		}
	    }
	    else
	    {
		stream_ = System.out;
	    }
	}
	return stream_;
    }
    public static boolean setLoggingStream(String logfile)
    {
	try
	{
	    OutputStream old = stream_;
	    // The file opens in append mode. The new stream is installed before the old one is closed.
	    stream_ = new FileOutputStream(logfile,true);
	    // Only a FileOutputStream is closed, so System.out is never closed here.
	    if (old instanceof FileOutputStream)
		old.close();
	    return true;
	}
	catch (FileNotFoundException e)
	{
	    // The previous stream stays in place when the new file cannot be opened.
	    return false;
	}
	catch (IOException e)
	{
	    // A failure while closing the old file still reports success, because the new stream is
	    // already installed.
	    return true;
	}
    }
    public static void setLoggingStream(OutputStream out)
    {
	stream_ = out;
    }
    public static void logMessage(String msg)
    {
	// The writer is flushed rather than closed, since closing it would also close the shared
	// logging stream.
	PrintWriter wr = new PrintWriter(loggingStream());
	Date date = new Date();
	wr.print(date.toString()+": "+msg);
	wr.println();
	wr.flush();
    }
    // myproxy default server
    public static final boolean useMyProxy = true;
    public static String myProxyServer()
    {
	if (props.containsKey("server.fentatix.myproxy.server"))
	    return props.getProperty("server.fentatix.myproxy.server");
	else
	    return "myproxy.example";
    }
    public static int myProxyServerPort()
    {
	if (props.containsKey("server.fentatix.myproxy.port"))
	    return Integer.parseInt(props.getProperty("server.fentatix.myproxy.port"));
	else
	    return 7512;
    }
    public static String myProxyUsername()
    {
	if (props.containsKey("server.fentatix.myproxy.user"))
	    return props.getProperty("server.fentatix.myproxy.user");
	else
	    return "myproxy-user";
    }
    public static String myProxyPassword()
    {
	if (props.containsKey("server.fentatix.myproxy.password"))
	    return props.getProperty("server.fentatix.myproxy.password");
	else
	    return "YOUR_PASSWORD";
    }
    // lifetime in seconds
    public static int myProxyLifetime()
    {
	// 60 x 60 x 24 = 86400 seconds, one day. props is not consulted.
	return 60*60*24;
    }

    public static String baseDir()
    {
	if (props.containsKey("server.fentatix.basedir"))
	    return props.getProperty("server.fentatix.basedir");
	// The same default is used on every system.
	return "/tmp";
    }

    public static void setProperties(Properties props_)
    {
	// This replaces the whole property set. The getters read props on every call, so they see the
	// new values at once.
	props = props_;
	// The port is reset first so that a value from an earlier property set does not carry over
	// when the new set lacks the key. A non-numeric port throws after props has already been
	// replaced.
	serverPort = 7893;
	if (props.containsKey("server.fentatix.port"))
	    serverPort = Integer.parseInt(props.getProperty("server.fentatix.port"));
    }
    /* Procedural */
    /* Number of transfer buffers */
    public static int numBuffers = 8;
    /* Buffer transfer buffer size */
    public static int bufferSize = 256*1024;
    /* Overall magic flag for the server connection */
    public static final short magic = -12609;

    /* Header Length for procedural/server protocol */
    public static final int pheaderlen = 16;
    /* Header Length for server/client protocol */
    public static final int sheaderlen = 16;
    /* Read header length */
    public static final int rheaderlen = 8; //in bytes
    /* debugging flag */
    public static boolean debug = false;

    /* Magic number for the client/server headers */
    public static final int cmagic = 0xCEBFC011;

    /* Flag for whether to use threads as part of the control and data 
       parts of the app */
    public static final boolean usethreads = true;

    /* For reuse of jni connections */
    public static final boolean usejni = true;

    /* Specifies whether we should try and use ssl or not */
    public static boolean usessl = true;

    /* Port the server should listen on */
    public static int serverPort = 7893;
    /* Client timeout on waiting to handshake Before connections die */
    public static int handShakeTimeOut = 5*1000; 
    /* Logging place to write stuff out */
    private static OutputStream stream_ = null;
    /* data port offset for ftp style transfer */
    public static final int dataPortOffset = 100;

    /**
     * props starts empty, so every getter returns its default until setProperties is called.
     */
    private static Properties props = new java.util.Properties();

}
