package fentatix;

import java.util.Date;

/**
 * Progress event that describes one transfer between two hosts. reqid is -1 and the stream count
 * is 4 until init or the setters run.
 */
public class RemoteFileProgEvent
    extends FileEvent
{
    private int reqid_= -1;
    private int numStreams_= 4;
    private String sourceHostUser_ = null;
    private String destHostUser_ = null;
    private String sourceHost_ = null;
    private String[] sourceRequest_ = null;
    private String currSourceFile_ = null;
    private String destHost_ = null;
    private String[] destRequest_ = null;
    private String currDestFile_ = null;
    private Date currt_ = null;

    public RemoteFileProgEvent()
    {
        super(0);
    }

    public void setReqid( int reqid ) {
        reqid_= reqid;
    }
    
    public int getReqid() {
        return reqid_;
    }

    public void setNumberOfStreams( int n ) {
        numStreams_= n;
    }
    
    public int getNumberOfStreams() {
        return numStreams_;
    }

    public void setSourceHostUser( String p ) {
        sourceHostUser_ = p;
    }
    
    /**
     * The argument is not used.
     */
    public String getSourceHostUser( String p ) {
        return sourceHostUser_;
    }

    public void setDestHostUser( String p ) {
        destHostUser_ = p;
    }
    
    public String getDestHostUser( String p ) {
        return destHostUser_;
    }

    public void setSourceHost( String p ) {
        sourceHost_ = p;
    }
    
    public String getSourceHost() {
        return sourceHost_;
    }
    
    public void setCurrentSourceFile( String p ) {
        currSourceFile_ = p;
    }
    
    public String getCurrentSourceFile() {
        return currSourceFile_;
    }

    /**
     * The elements are copied into a new array, so later changes to the caller's array do not show
     * here. null clears the field. The getter returns this internal array itself.
     */
    public void setSourceRequest( String[] p ) {
        if ( p != null ) {
            sourceRequest_ = new String[p.length]; 
            for ( int i=0; i<p.length; i++ ) {
                sourceRequest_[i] = p[i];
            }
        }
        else {
            sourceRequest_ = null;
        }
    }
    
    public String[] getSourceRequest() {
        return sourceRequest_;
    }

    public void setDestHost( String p ) {
        destHost_ = p;
    }
    
    public String getDestHost() {
        return destHost_;
    }

    public void setCurrentDestFile( String p ) {
        currDestFile_ = p;
    }
    
    public String getCurrentDestFile() {
        return currDestFile_;
    }

    public void setDestRequest( String[] p ) {
        if ( p != null ) {
            destRequest_ = new String[p.length]; 
            for ( int i=0; i<p.length; i++ ) {
                destRequest_[i] = p[i];
            }
        }
        else {
            destRequest_ = null;
        }
    }
    
    public String[] getDestRequest() {
        return destRequest_;
    }

    public Date getTimeStamp() {
        return currt_;
    }

    /**
     * Copies the state of a TransObj. The destination user comes from getUsername, and both
     * request arrays must be non-null because their lengths are read.
     */
    public void init( TransObj to )
    {
        String[] str = null;

        // operation codes below 104 are downloads (type 0), the rest uploads (type 1)
        if ( to.getOperation() < BaseProtocol.PUT ) {
            type_ = 0;
        }
        else {
            type_ = 1;
        }

        status_= to.getStatus();
        length_= to.getLength();
        bytes_= to.getBytes();
        start_= to.getStartingTime();

        reqid_ = to.getReqid();
        numStreams_ = to.getNumberOfStreams();
        sourceHostUser_= to.getSourceHostUser();
        destHostUser_ = to.getUsername();
        sourceHost_ = to.getSourceHost();
        currSourceFile_ = to.getCurrentSourceFile();

        str = to.getSourceRequest();
        sourceRequest_ = new String[str.length];
        for ( int i=0; i<str.length; i++ ) {
            sourceRequest_[i] = str[i];
        }

        destHost_ = to.getDestHost();
        currDestFile_ = to.getCurrentDestFile();

        str = to.getDestRequest();
        destRequest_ = new String[str.length];
        for ( int i=0; i<str.length; i++ ) {
            destRequest_[i] = str[i];
        }
 
        currt_ = to.getTimeStamp();
    }
    
    @Override
    public void reportProgress() {
        // Needs init first, since it reads currt_ and start_.
        long tmill= currt_.getTime()-start_.getTime();
        
        // A zero interval is raised to 10 ms, so getBandwidth is never passed 0.
        if ( tmill == 0 ) tmill+= 10;
        String bandwidth= getBandwidth(tmill);
        String type= null;
        if ( type_ == 0 ) {
            type= "Downloading ";
        }
        else {
            type= "Uploading ";
        }
        
        System.out.println( type + sourceHostUser_ + "@"
                            + sourceHost_ + ":" + currSourceFile_ + " from " 
                            + destHostUser_ + "@"
                            + destHost_ + ":" + currDestFile_ + 
                            " with request id " + String.valueOf(reqid_) + 
                            " using " + String.valueOf(numStreams_) +
                            " Java streams" );
        // Elapsed milliseconds are printed as seconds: 2500 gives "2.5 seconds".
        System.out.println( "achieved " + String.valueOf( bytes_ ) +
                            "/" + String.valueOf( length_ ) +
                            " bytes at " + bandwidth + " MBytes/s in " +
                            String.valueOf((tmill)/1000.0) + " seconds" );
    }
}
