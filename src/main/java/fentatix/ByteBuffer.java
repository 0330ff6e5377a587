/*
 * Holds a fixed-size byte array plus a byte count and an offset, which callers update through the
 * setters; reset zeroes both counters but leaves the array contents as they are.
 */
package fentatix;

public class ByteBuffer {
    
    private byte[] buffer_    = null;
    private int bufsize_        = 0;
    private int bytes_          = 0;
    private int offset_         = 0;

    //constructor
    public ByteBuffer( int bufsize) {
	buffer_   = new byte[ bufsize ];
	bufsize_  = bufsize;
    }

    public int getBufferSize() {
	return( bufsize_ );
    }

    public int getBytes() {
	return( bytes_ );
    }

    public void setBytes( int bytes ) {
	bytes_ = bytes;
    }

    public int getOffset() {
	return( offset_ );
    }

    public void setOffset( int offset ) {
	offset_ = offset;
    }	

    public byte[] getBuffer() {
	// Returns the array itself rather than a copy, so writes through it change this buffer's
	// contents.
	return( buffer_ );
    }

    public void reset() {
	offset_ = 0;
	bytes_ = 0;
    }
}
