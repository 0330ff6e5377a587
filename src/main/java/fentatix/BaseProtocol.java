/*
 * Defines the wire format for file-transfer requests: a magic number, a version, operation codes
 * 100–112 and status codes 200–220, each with a table of display names, plus a message object that
 * holds operation, status, length, offset and user. The static helpers write a string as a 4-byte
 * length followed by its bytes, zero-padded to a multiple of BYTE_UNIT. They write a string array
 * as a count followed by each string, and the readers undo both, returning null for a zero length
 * or count. readBody reads a raw body of a known length.
 */
package fentatix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BaseProtocol
{
    public static final int BYTE_UNIT = 4;

    /**
     * Adds BYTE_UNIT-1 and then truncates with integer division, which rounds up to the next
     * multiple of 4. For example, 5 becomes (5+3)/4*4 = 8, 8 stays 8, and 0 stays 0.
     */
    public static final int roundup( int length ) {
        return ( ( ( length + BYTE_UNIT ) - 1 ) / BYTE_UNIT ) * BYTE_UNIT;
    }    

    //constants
    public static short PMAGIC   = (short)0xCE0D;
    public static short PVERSION = 0x0010;
    
    //parss operations
    public static final int GET          = 100;
    public static final int GETDIR       = 101;
    public static final int GETPROBE     = 102;
    public static final int GETWILDCARD  = 103;
    public static final int PUT          = 104;
    public static final int PUTDIR       = 105;
    public static final int OVERWRITE    = 106;
    public static final int OVERWRITEDIR = 107;
    public static final int PUTWILDCARD  = 108;
    public static final int FIND         = 109;
    public static final int DONE         = 110;
    public static final int GETUSERNAME  = 111;
    public static final int SHUTDOWN = 112;
    
    /**
     * Entries follow the order of the codes from GET to SHUTDOWN, so each name sits at its code
     * minus GET: 13 names for codes 100 to 112.
     */
    public static final String operationNames_[] = {
	"GET",
	"GET DIR",
	"GET PROBE",
	"GET WILDCARD",
	"PUT",
	"PUTDIR",
	"OVERWRITE FILE",
	"OVERWRITE DIR",
	"PUT WILDCARD",
	"FIND",
	"DONE",
        "GET Remote Mapped User Name",
        "Server Shutdown"
    };
    
    //status reports
    public static final int OK               = 200;
    public static final int NOTFOUND         = 201;
    public static final int NOPERMISSION     = 202;
    public static final int SKIPBYTESERR     = 203;
    public static final int READFINISHED     = 204;
    public static final int READERR          = 205;    
    public static final int WRITEERR         = 206;
    public static final int WRITEFINISHED    = 207;
    public static final int NOFILENAME       = 208;
    public static final int NOTFILE          = 209;
    public static final int HIDDENFILE       = 210;
    public static final int DELETEFILEERR    = 211;
    public static final int FILEEXISTERR     = 212;
    public static final int UNKNOWNUSER      = 213;
    public static final int INPROGRESS       = 214;
    public static final int BADREQUEST       = 215;
    public static final int ILLEGALARG       = 216;
    public static final int IOERROR          = 217;
    public static final int STARTED          = 218;
    public static final int FINISHED         = 219;
    public static final int COMPLETE         = 220;
    
    /**
     * The 21 names follow the codes from OK to COMPLETE in order, because getStatusString indexes
     * this array by status minus OK.
     */
    public static String statusNames_[] = { 
	"OK",
	"NOT FOUND",
	"NO PERMISSION",
	"SKIP BYTES ERR",
	"READ FINISHED",
	"READ ERR",
	"WRITE ERR",
	"WRITEFINISHED",
	"NO FILE NAME",
	"NOT A FILE",
	"HIDDEN FILE",
	"DELETE FILE ERROR",
	"FILE ALREADY EXISTS",
	"UNKNOWN USER ERROR",
	"FILE TRANSFER IN PROGRESS",
	"BAD REMOTE REQUEST",
	"ILLEGAL ARGUMENTS",
	"INPUT/OUTPUT ERROR",
	"FILE TRANSFER STARTED",
	"FILE TRANSFER FINISHED",
	"WHOLE TRANSACTION COMPLETE"
    };
    
    //header length is fixed for the base
    protected static int headerLength = 8; 
    //declaring protect to allow other extending classes access
    protected int operation_ = 0;
    protected int status_    = OK;
    protected int length_    = 0;
    protected int offset_    = 0;
    protected String user_   = null;
    
    public int getOperation() {
	return ( operation_ );
    }
    public void setOperation( int operation ) {
	operation_ = operation;
    }
    
    public int getStatus() {
	return( status_);
    }
    /**
     * Turns the code into an array index, so NOTFOUND (201) maps to index 1, "NOT FOUND". A status
     * outside 200–220 throws ArrayIndexOutOfBoundsException.
     */
    public String getStatusString() {
	return( statusNames_[ status_ - OK ] );
    }
    public void setStatus( int status ) {
	status_ = status;
    }
    
    public int getLength() {
	return( length_ );
    }
    public void setLength( int length ) {
	length_ = length;
    }
 
    public int getOffset() {
	return( offset_ );
    }
    public void setOffset( int offset ) {
	offset_ = offset;
    }

    public String getUsername() {
	return( user_ );
    }
    public void setUsername( String user ) {
	user_ = user;
    }

    //utility methods
    protected static void writeString( String str, DataOutputStream stream )
        throws IOException {
        
        // A null string goes out as a bare length of 0. readString turns that back into null, so
        // an empty string also reads back as null.
        if ( str == null ) {
            try {
                stream.writeInt( 0 );
            } 
            catch ( IOException ex ) {
                throw ex;
            }
            return;
        }
        
        // The length counts chars, and writeBytes sends only the low 8 bits of each char, so the
        // char count equals the number of bytes sent. For "abcde", len is 5, roundup is 8, and 3
        // zero bytes follow.
        int len = str.length();
        int roundup = roundup(len);
        
        try {
            //write string's length
            stream.writeInt( len );
            //write string
            stream.writeBytes( str );
            
            //write padding byte
            for( int i = 0; i < (roundup - len); i++ ) {
                stream.writeByte( 0 );
            }//for
        }
        catch( IOException ex ) {
            throw ex;
        }
    }

    protected static void writeStrings( String str[], DataOutputStream stream )
        throws IOException {
        
        // A null array is sent as a count of 0, which readStrings decodes as null, so an empty
        // array also arrives as null.
        if ( str == null ) {
            try {
                stream.writeInt( 0 );
            } 
            catch ( IOException ex ) {
                throw ex;
            }
            return;
        }

        int len = str.length;   

        try {
            //write number of strings
            stream.writeInt( len );
   
            //send each string
            for ( int i = 0; i< len; i++ ) {
                // Each element is length-prefixed on its own, so a null element is sent as length
                // 0 and comes back as a null entry.
                writeString( str[i], stream );
            }
        }
        catch( IOException ex ) {
            throw ex;
        }//catch
    }

    protected static String readString( DataInputStream stream )
        throws IOException {

            int len = 0;

            byte buffer[] = null;

            String str = null;

            try {
                len = stream.readInt();

                //no string
                if ( len == 0 ) {
                    return null;
                }

                // A negative length is rejected before any buffer is sized from it.
                if ( len < 0 ) {
                    throw new IOException( "String length less than zero" );
                }

                //number of padding bytes following the string
                int padding = ( BYTE_UNIT - ( len % BYTE_UNIT ) ) % BYTE_UNIT;

                //read data in chunks, so memory grows only with the
                //bytes actually received
                int chunkSize = Math.min( len, 8192 );
                ByteArrayOutputStream data = new ByteArrayOutputStream( chunkSize );
                byte chunk[] = new byte[ chunkSize ];
                int remaining = len;
                while ( remaining > 0 ) {
                    int n = Math.min( remaining, chunk.length );
                    // readFully blocks until n bytes arrive, or throws EOFException if the stream
                    // ends first, so a short string is never returned.
                    stream.readFully( chunk, 0, n );
                    data.write( chunk, 0, n );
                    remaining -= n;
                }

                //read padding bytes
                if ( padding > 0 ) {
                    // Sized to BYTE_UNIT because padding is at most 3. The pad bytes are read only
                    // so the stream lines up with the next field.
                    byte pad[] = new byte[ BYTE_UNIT ];
                    stream.readFully( pad, 0, padding );
                }

                buffer = data.toByteArray();

                //zero terminate
                if ( padding != 0 ) {
                    for( int i = 0; i < len; i++ ) {
                        if ( buffer[i] == 0 ) {
                            len = i;
                            break;
                        }
                    }
                }
                
            }
            catch( IOException ex ) {
                throw ex;
            }

            // Decodes with the platform default charset, the inverse of writeBytes only for
            // single-byte characters.
            str = new String( buffer, 0, len );
        
            return str;
    }
    
    //read a message body of length bytes in chunks, so memory grows only
    //with the bytes actually received
    protected static byte[] readBody(InputStream in,int length) throws IOException {
        // InputStream.read may return fewer bytes than asked, so the loop adds up partial reads
        // until length bytes are in. A length of 0 returns an empty array at once, and a negative
        // length makes the ByteArrayOutputStream constructor throw IllegalArgumentException.
        ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(length,8192));
        byte[] buf=new byte[8192];
        int remaining=length;
        while (remaining>0) {
            int n=in.read(buf,0,Math.min(buf.length,remaining));
            // A negative return means the stream ended before the body was complete.
            if (n<0)
                throw new java.io.EOFException();
            out.write(buf,0,n);
            remaining-=n;
        }
        return out.toByteArray();
    }

    protected static String[] readStrings( DataInputStream stream )
        throws IOException {
     
            int numstr = 0;

            try {
                numstr = stream.readInt();
            } 
            catch( IOException ex ) {
                throw ex;
            }
        
            //no strings 
            if ( numstr == 0 ) {
                return null;
            }
            
            if ( numstr < 0 ) {
                throw new IOException( "Number of strings is less than zero." );
            }
            
            List<String> strings = new ArrayList<String>();
       
            try {
                //read each string
                for ( int i = 0; i < numstr; i++ ) {
                    // Strings are read in the order they were sent, and a null element (length 0)
                    // is kept as a null entry, so positions keep matching the sender's array.
                    strings.add( readString( stream ) );
                }
            }
            catch ( IOException ex ) {
                throw ex;
            }
            
            String str[] = strings.toArray( new String[ strings.size() ] );
            
            return str;
    }
}
