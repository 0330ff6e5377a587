package fentatix;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends the content buffers of a FileBuffer to a file, until a buffer
 * holding -1 bytes marks the end.
 */
public class FileOutputHandler implements Runnable {

    private FileOutputStream file_ = null;
    private FileBuffer buffer_ = null;

    public FileOutputHandler( String file, FileBuffer buffer )
        throws FileNotFoundException {

	file_ = new FileOutputStream( file, true );
	buffer_ = buffer;
    }

    public void run() {

	ByteBuffer bb = null;

	while ( true ) {
	    bb = buffer_.pinContentBuffer();
	    if ( bb.getBytes() < 0 ) {
		buffer_.releaseContentBuffer();
		break;
	    }
	    try {
		file_.write( bb.getBuffer(), bb.getOffset(), bb.getBytes() );
	    }
	    catch( IOException ex ) {
		PConfig.logMessage( ex.getMessage() );
		//let the receiving side know
		bb.setBytes( -1 );
		buffer_.releaseContentBuffer();
		break;
	    }
	    buffer_.releaseContentBuffer();
	}//while

	try {
	    file_.close();
	}
	catch( IOException ex ) {
	}
    }
}
