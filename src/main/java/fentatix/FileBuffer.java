package fentatix;

import java.io.FileNotFoundException;

public class FileBuffer {

    //array of buffers
    private ByteBuffer[] buffers_ = null;
    //current free buffer
    private int freeIndex_ = 0;
    //current filled buffer to be written
    private int contentIndex_ = 0;
    //number of free buffers
    private int numFreeBuffers_ = 0;
    //number of buffers 
    private int numbuf_    = 0;
    //size of a buffer
    private int bufsize_   = 0;

    public FileBuffer( int numbuf, int bufsize ) {

	ByteBuffer fb = null;

	numbuf_     = numbuf;
	bufsize_    = bufsize;

	//create buffers
	buffers_ = new ByteBuffer[ numbuf_ ];

	for( int i = 0; i< numbuf_; i++ ) {
	    fb = new ByteBuffer(bufsize_);
            buffers_[i] = fb;
	}//for

	//initialize
	freeIndex_      = 0;
	contentIndex_   = 0;
        numFreeBuffers_ = numbuf_;

    }//constructor

    //reset all buffers
    public void reset() {

	//initialize
        freeIndex_      = 0;
        contentIndex_   = 0;
        numFreeBuffers_ = numbuf_;

	for( int i = 0; i < numbuf_; i++ ) {
	    buffers_[i].reset();
	}//for

    }//reset

    //return true if buffer is empty
    public synchronized boolean isEmpty() {
	if ( numFreeBuffers_ == numbuf_ ) {
	    return( true );
	}
	else {
	    return( false );
	}
    }

    //return true if buffer is full
    public synchronized boolean isFull() {
	if ( numFreeBuffers_ == 0 ) {
	    return( true );
	}
	else {
	    return( false );
	}
    }

    //current free ByteBuffer object
    public synchronized ByteBuffer pinFreeBuffer() {

	boolean interrupted = false;

	//will keep waiting here if all buffers are full, 
	//since cannot get a free ByteBuffer
	while ( numFreeBuffers_ == 0 ) {

	    if (PConfig.debug) {
		System.out.println("pinFreeBuffer wait at index " + String.valueOf(freeIndex_));
	    }
	    try {
		wait();
	    }
	    catch( InterruptedException ex ) {
		interrupted = true;
	    }
	}

	ByteBuffer bp = buffers_[ freeIndex_ ];

	//thread interrupted, mark the buffer
	if ( interrupted == true ) {
	    bp.setBytes( -1 );//will cause reading thread to get out of loop
	}

	return( bp );
    }

    //release free buffer
    public synchronized void releaseFreeBuffer() {

	//move onto next buffer
	freeIndex_++;
	if ( freeIndex_ >= numbuf_ ) {
	    freeIndex_ = 0;
	}
	//if buffer is empty
	if ( numFreeBuffers_ == numbuf_ ) {
	    notify();
	}
	//one more filled buffer or decrement free buffer
	numFreeBuffers_--;

    }//releaseFreeBuffer

    public synchronized ByteBuffer pinContentBuffer() {

	boolean interrupted = false;

	//will keep waiting here if all buffers are free i.e. need to be filled
	while ( numFreeBuffers_ == numbuf_ ) {
	    if (PConfig.debug) {
		System.out.println("PinContentBuffer waiting at " + String.valueOf(contentIndex_) );
	    }
	    try {
		wait(); //wait for another thread to call notify
	    }
	    catch( InterruptedException ex ) {
		interrupted = true;
	    }
	}

	ByteBuffer bp = buffers_[ contentIndex_ ];

	//thread interrupted, mark the buffer
        if ( interrupted == true ) {
	    bp.setBytes( -1 );//will cause writing thread to get out of loop
	}

	return( bp );
    }

    public synchronized void releaseContentBuffer() {

        contentIndex_++;
        if ( contentIndex_ >= numbuf_ ) {
            contentIndex_ = 0;
        }
        //if buffer is full
        if ( numFreeBuffers_ == 0 ) {
            notify();
        }

        //one more free buffer
        numFreeBuffers_++;

    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: java FileBuffer inputfile outputfile");
            System.exit(1);
        }

        FileInputHandler fih = null;
        FileOutputHandler foh = null;

        FileBuffer fb = new FileBuffer(8, 1024*16);

        try {
            fih = new FileInputHandler(args[0], 0, fb);

        }
        catch (FileNotFoundException ex) {
            System.err.println(ex);
            System.exit(1);
        }

        try {
            foh = new FileOutputHandler(args[1], fb);
        }
        catch (FileNotFoundException ex) {
            System.err.println(ex);
            System.exit(1);
        }

        Thread ft    = new Thread(fih);
        Thread ft2   = new Thread(foh);
        ft.start();
        ft2.start();
    }
}
