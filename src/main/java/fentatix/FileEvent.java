package fentatix;

import java.util.Date;

/**
 * Base of the events that report the progress of a transfer.
 */
public abstract class FileEvent
{
    // 0 download, 1 upload
    protected int type_ = 0;
    protected int status_ = BaseProtocol.OK;
    protected int length_ = 0;
    protected int bytes_ = 0;
    protected Date start_ = null;

    public FileEvent( int type )
    {
        type_ = type;
    }

    // bytes_ moved in millis milliseconds, in MBytes/s
    public String getBandwidth( long millis )
    {
        double mbytes = bytes_ / ( 1024.0 * 1024.0 );
        // Rounded to three decimals: 1 MByte (1,048,576 bytes) in 500 ms gives 1 / 500 * 1000000 =
        // 2000, then 2.0 MBytes/s.
        return String.valueOf( Math.round( mbytes / millis * 1000000.0 ) / 1000.0 );
    }

    public abstract void reportProgress();
}
