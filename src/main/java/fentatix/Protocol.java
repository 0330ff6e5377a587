package fentatix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents a protocol in the PARSS framework. It controls how 
 * requests will be interpreted by the server. 
 *
 */
public class Protocol extends BaseProtocol 
{
    private String file_ = null;  
    /**
     * Null until set or read. A null array is passed to writeStrings as it stands.
     */
    private String[] fnames_ = null;

    //------------------------------------------------------
    //	Base Protocol Details
    //------------------------------------------------------
    //	Size	    Description
    //	------------------------------------------------------
    //	2	        Protocol magic number
    //	2	        Protocol version number
    //	4	        Protocol body length
    //	variable	Protocol body
    //------------------------------------------------------
    //	Body field	    Length
    //	------------------------------------------------------
    //	operation	    4
    //	status		    4
    //	length		    4
    //	offset		    4
    //	filename	    Variable
    //	username	    Variable
    //	dirfilenames	Variable
    //------------------------------------------------------

    /*
     * Retrieve the filename.
     *
     * @return the filename.
     */
    public String getFilename() 
    {
        return file_;
    }

    /*
     * Set the filename.
     *
     * @param filename a filename.
     */
    public void setFilename(String filename) 
    {
        this.file_ = filename;
    }

    /*
     * Retrieve the filenames under a directory from the server.
     *
     * @return an array of filenames.
     */
    public String[] getDirFileNames() 
    {
        return fnames_;
    }

    /*
     * Set the filenames list (for this protocol).
     *
     * @param fnames the filenames.
     */
    public void setDirFileNames(String[] fnames) 
    {
        // The array is copied, so later changes to the caller's array do not reach this protocol.
        // A null argument throws NullPointerException.
        fnames_ = new String[fnames.length];

        for (int i = 0; i < fnames.length; i++)
            fnames_[i] = fnames[i];
    }

    /*
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    @Override
    public String toString() 
    {
        StringBuffer sbuf = new StringBuffer();

        sbuf.append("Protocol: ");
        sbuf.append("\n");
        sbuf.append("operation: ");
        // Codes are mapped by their offset from GET, so GET + 1 shows operationNames_[1]. Codes
        // outside the table are printed as numbers.
        if (operation_ >= GET && operation_ - GET < operationNames_.length)
            sbuf.append(operationNames_[operation_ - GET]);
        else
            sbuf.append(operation_);
        sbuf.append("\n");
        sbuf.append("status: ");
        // Status names use the same offset scheme, starting from OK.
        if (status_ >= OK && status_ - OK < statusNames_.length)
            sbuf.append(statusNames_[status_ - OK]);
        else
            sbuf.append(status_);
        sbuf.append("\n");
        sbuf.append("length: ");
        sbuf.append(length_);
        sbuf.append("\n");
        sbuf.append("offset: ");
        sbuf.append(offset_);
        sbuf.append("\n");
        sbuf.append("filename: ");

        if (file_ != null)
            sbuf.append(file_);
        else
            sbuf.append("null");

        sbuf.append("\n");
        sbuf.append("username: ");

        if (user_ != null)
            sbuf.append(user_);
        else
            sbuf.append("null");

        sbuf.append("\n");
        sbuf.append("Directory filenames: ");

        if (fnames_ != null) {
            for (int i = 0; i < fnames_.length; i++) {
                sbuf.append(fnames_[i]);
                sbuf.append("\n");
            }
        }
        else
            sbuf.append("null");

        sbuf.append("\n");

        return sbuf.toString();
    }

    /*
     * Write a protocol to the output stream.
     *
     * @param os the output stream for writing the protocol.
     * @exception IOException if an I/O error has occurred when writing the 
     * connection protocol.
     */
    public void streamOut(OutputStream os) 
        throws IOException
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dl = null; 
        DataOutputStream dos = null;
        int len = 0;

        // The body is built in memory first so its byte count can go into the header before the
        // body is sent.
        baos = new ByteArrayOutputStream();
        dl = new DataOutputStream(baos);

        try {
            dl.writeInt(operation_);
            dl.writeInt(status_);
            dl.writeInt(length_);
            dl.writeInt(offset_);
            writeString(file_, dl);
            writeString(user_, dl);
            writeStrings(fnames_, dl);
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        // This is four ints (16 bytes) plus the encoded strings, and the same figure the reader
        // checks as len.
        len = baos.size();

        // Send the parameters out.
        dos = new DataOutputStream(os);

        try {
            // The header is 2 + 2 + 4 = 8 bytes and must match the layout streamIn parses.
            dos.writeShort(PMAGIC);
            dos.writeShort(PVERSION);
            dos.writeInt(len);
            // The body is written straight to os, bypassing dos. Nothing here flushes os, so a
            // buffered stream needs flushing by the caller.
            baos.writeTo(os);
        }
        catch (IOException ioe) {
            throw ioe; 
        }
      
        return; 
    }

    /*
     * Read a protocol from the input stream.
     *
     * @param is the input stream for reading the protocol.
     * @exception IOException if an I/O error has occurred when reading the 
     * connection protocol.
     */
    public void streamIn(InputStream is) 
        throws IOException
    {
        DataInputStream dis = null;
        // headerLength must equal the 8-byte header that streamOut writes, or the body reads start
        // at the wrong offset.
        byte[] buf = new byte[headerLength];
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream di = new DataInputStream(bais);

        dis = new DataInputStream(is);

        try {
            dis.readFully(buf);
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        short magic;
        short version;
        int len;

        try {
            magic = di.readShort(); 
            version = di.readShort(); 
            len = di.readInt(); 
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        if (magic != PMAGIC) {
            System.err.println("Protocol magic number error");
            throw new IOException("Protocol magic number error");
        }

        if (version != PVERSION) {
            System.err.println("Protocol version number error");
            throw new IOException("Protocol version number error");
        }

        // A zero or negative length is rejected before any body bytes are requested.
        if (len <= 0) {
            System.err.println("Protocol bytes number error");
            throw new IOException("Protocol bytes number error");
        }

        if (PConfig.debug)
            System.out.println("Protocol body length is " + String.valueOf(len));

        try {
            buf = readBody(dis, len);
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        bais = new ByteArrayInputStream(buf);
        // Fields are parsed from an in-memory copy, so a body shorter than its fields throws
        // EOFException here instead of blocking on the socket.
        di = new DataInputStream(bais);

        try {
            // The read order must match the write order in streamOut exactly.
            operation_ = di.readInt(); 
            status_ = di.readInt(); 
            length_ = di.readInt(); 
            offset_ = di.readInt(); 
            file_ = readString(di);
            user_ = readString(di);
            fnames_ = readStrings(di);
        }
        catch (IOException ioe) {
            throw ioe; 
        }

        if (PConfig.debug)
            System.out.println("Protocol looks like: " + toString());

        return;
    }
}
