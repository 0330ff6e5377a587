/*
 * Holds the local and remote names, start time, length, byte count and status of one transfer, and
 * prints a progress line built from them; reportProgress needs setStartingTime to have run first,
 * since it times the transfer from that start.
 */
package fentatix;

import java.util.Date;

/**
 * Progress of one file moved by a FileClient.
 */
public class FileProgressEvent
    extends FileEvent
{
    private String transferFilename_ = null;
    private String remoteTransferFilename_ = null;

    public FileProgressEvent( int type )
    {
        super(type);
    }

    public void setTransferFilename( String p ) {
        transferFilename_ = p;
    }

    public String getTransferFilename() {
        return transferFilename_;
    }

    public void setRemoteTransferFilename( String p ) {
        remoteTransferFilename_ = p;
    }

    public String getRemoteTransferFilename() {
        return remoteTransferFilename_;
    }

    public void setStartingTime() {
        start_ = new Date();
    }

    public Date getStartingTime() {
        return start_;
    }

    public void setTransferLength( int length ) {
        length_ = length;
    }

    public int getTransferLength() {
        return length_;
    }

    public void setBytes( int bytes ) {
        bytes_ = bytes;
    }

    public int getBytes() {
        return bytes_;
    }

    public void setStatus( int status ) {
        status_ = status;
    }

    public int getStatus() {
        return status_;
    }

    @Override
    public void reportProgress() {
        // Elapsed milliseconds since setStartingTime.
        long tmill= new Date().getTime()-start_.getTime();

        // A zero interval is raised to 10 ms, so getBandwidth never gets a zero time.
        if ( tmill == 0 ) tmill+= 10;
        String bandwidth= getBandwidth(tmill);
        String type= null;
        // A type of 0 reads as a download, naming the remote file first; any other type reads as
        // an upload.
        if ( type_ == 0 ) {
            type= "Downloading " + remoteTransferFilename_ + " to " + transferFilename_;
        }
        else {
            type= "Uploading " + transferFilename_ + " to " + remoteTransferFilename_;
        }

        // The time is shown in seconds, so 1500 ms elapsed prints "in 1.5 seconds".
        System.out.println( type + ": achieved " + String.valueOf( bytes_ ) +
                            "/" + String.valueOf( length_ ) +
                            " bytes at " + bandwidth + " MBytes/s in " +
                            String.valueOf((tmill)/1000.0) + " seconds" );
    }
}
