package fentatix;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file, from an offset on, into the free buffers of a FileBuffer.
 * A buffer holding -1 bytes marks the end of the file.
 */
public class FileInputHandler implements Runnable {

    private RandomAccessFile file_ = null;
    private FileBuffer buffer_ = null;

    public FileInputHandler( String file, int offset, FileBuffer buffer )
        throws FileNotFoundException {

	file_ = new RandomAccessFile( file, "r" );
	buffer_ = buffer;
	try {
	    file_.seek( offset );
	}
	catch( IOException ex ) {
	    throw new FileNotFoundException( file + ": " + ex.getMessage() );
	}
    }

    public void run() {

	ByteBuffer bb = null;
	int count = 0;

	while ( true ) {
	    bb = buffer_.pinFreeBuffer();
	    //the other side gave up
	    if ( bb.getBytes() < 0 ) {
		buffer_.releaseFreeBuffer();
		break;
	    }
	    bb.reset();
	    try {
		count = file_.read( bb.getBuffer(), 0, bb.getBufferSize() );
	    }
	    catch( IOException ex ) {
		PConfig.logMessage( ex.getMessage() );
		count = -1;
	    }
	    if ( count <= 0 ) {
		bb.setBytes( -1 );
		buffer_.releaseFreeBuffer();
		break;
	    }
	    bb.setBytes( count );
	    buffer_.releaseFreeBuffer();
	}//while

	try {
	    file_.close();
	}
	catch( IOException ex ) {
	}
    }
}
