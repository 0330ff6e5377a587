/*
 * Describes one file transfer request and its progress, and converts it to a length-prefixed
 * binary message and back. Hosts, users, file lists and a port are plain fields. The append,
 * recursive, overwrite and secure choices share one bit set. Optional progress data (byte count,
 * start time, time stamp, error text, proxy) is flagged in a second bit set, which decides both
 * what the getters return and which fields go on the wire. streamOut buffers the body to learn its
 * length, then writes magic, version, length and body; streamIn checks that header and reads
 * fields back in the same order, so the two methods must change together.
 */
package fentatix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class TransObj extends BaseProtocol {
	/**
	 * Public bits of transOption_, each a distinct power of two so they combine with OR: append
	 * plus overwrite gives 1|4=5.
	 */
	public static int append_on=1;
	public static int recursive_on=2;
	public static int overwrite_on=4;
	public static int secure_on=8;
	
	/**
	 * Private bits of optionMask_ marking which optional fields hold a value; streamOut writes,
	 * and streamIn reads, only fields whose bit is set, in the order bytes, start, time stamp,
	 * message, proxy.
	 */
	private static int bytesOn_=1;
	private static int startOn_=2;
	private static int currtOn_=4;
	private static int exmsgOn_=8;
	private static int proxyOn_=16;
	
	/**
	 * Request id starts at -1 and the stream count at 4; both are sent by every streamOut whatever
	 * their value.
	 */
	private int reqid_=-1;
	private int numStreams_=4;
	
	private String sourceHostUser_=null;
	private String sourceHost_=null;
	private String[] sourceRequest_=null;
	private String currSourceFile_=null;
	
	private String destHost_=null;
	/**
	 * Defaults to the port configured in PConfig, read when the object is built.
	 */
	private int destServerPort_=PConfig.serverPort;
	private String[] destRequest_=null;	
	private String currDestFile_=null;
	
	private int transOption_=0;
	private int optionMask_=0;
	/**
	 * bytes_, start_ and currt_ count only while their optionMask_ bit is set; otherwise the
	 * getters ignore the stored value. Times are kept as millisecond counts in a double.
	 */
	private int bytes_=-1;
	private double start_=0;
	private double currt_=0;
	private Proxy proxy_=null;
	private String exceptionMsg_=null;
	
	public TransObj() {
   }
	
	/**
	 * Copies the BaseProtocol header fields and the request description into new file-name arrays,
	 * but clears every optional progress field: the copy starts with optionMask_ 0, so getBytes
	 * returns -1 and getProxy, getStartingTime and getTimeStamp return null until they are set
	 * again.
	 */
	public TransObj(TransObj obj) {
		operation_=obj.operation_;
		status_=obj.status_;
		length_=obj.length_;
		offset_=obj.offset_;
		user_=obj.user_;

		reqid_=obj.reqid_;
		numStreams_=obj.numStreams_;
		sourceHostUser_=obj.sourceHostUser_;
		sourceHost_=obj.sourceHost_;
		if (obj.sourceRequest_!=null) {
			sourceRequest_=new String[obj.sourceRequest_.length];
			for (int i=0;i<sourceRequest_.length;i++)
				sourceRequest_[i]=obj.sourceRequest_[i];
		}
		else
			sourceRequest_=null;
		currSourceFile_=obj.currSourceFile_;
		destHost_=obj.destHost_;
		destServerPort_=obj.destServerPort_;

		if (obj.destRequest_!=null) {
			destRequest_=new String[obj.destRequest_.length];
			for (int i=0;i<destRequest_.length;i++)
				destRequest_[i]=obj.destRequest_[i];
		}
		else
			destRequest_=null;
		
		currDestFile_=obj.currDestFile_;
		
		transOption_=obj.transOption_;
		optionMask_=0;
		bytes_=-1;
		start_=0;
		currt_=0;
		proxy_=null;
		exceptionMsg_=null;
	}
	
	public void setReqid(int reqid) { reqid_=reqid;}
	
	public int getReqid() { return reqid_;}
	
	
	public void setNumberOfStreams(int numStreams) {numStreams_=numStreams;}
	
	public int getNumberOfStreams() {return numStreams_;}
	
	public void setSourceHostUser(String user) {sourceHostUser_=user;}
	
	public String getSourceHostUser() {return sourceHostUser_;}
	
	public void setSourceHost(String host) {sourceHost_=host;}
	
	public String getSourceHost() { return sourceHost_;}
	
	public void setCurrentSourceFile(String filename) { currSourceFile_=filename;}
	
	public String getCurrentSourceFile() {return currSourceFile_;}
	
	/**
	 * Stores a new array with the same entries, so later changes to the caller's array do not
	 * reach this object; null clears the request.
	 */
	public void setSourceRequest(String[] files) { 
		if (files!=null) {
			sourceRequest_=new String[files.length];
			for (int i=0;i<files.length;i++)
				sourceRequest_[i]=files[i];
		}
		else 
			sourceRequest_=null;
	}
	
	/**
	 * Wraps a single name as a one-element request; null clears it.
	 */
	public void setSourceRequest(String file) {
		if (file!=null) {
			sourceRequest_=new String[1];
			sourceRequest_[0]=file;
		}
		else
			sourceRequest_=null;
	}
	
	/**
	 * Returns the stored array itself, so changing its entries changes this request and what
	 * streamOut sends.
	 */
	public String[] getSourceRequest() { return sourceRequest_;}
	
	public void setDestHost(String host) { destHost_=host;}
	
	public String getDestHost() {return destHost_;}
	
	public void setDestServerPort(int port) { destServerPort_=port;}
	
	public int getDestServerPort() { return destServerPort_;}
	
	public void setCurrentDestFile(String filename) { currDestFile_=filename;}
	
	public String getCurrentDestFile() { return currDestFile_;}
	
	public void setDestRequest(String[] files) {
		if (files!=null) {
			destRequest_=new String[files.length];
			for (int i=0;i<files.length;i++)
				destRequest_[i]=files[i];
		}
		else
			destRequest_=null;	
	}
	
	public void setDestRequest(String file) {
		if (file!=null) {
			destRequest_=new String[1];
			destRequest_[0]=file;
		}
		else
			destRequest_=null;
	}
	
	public String[] getDestRequest() { return destRequest_;}
	
	/**
	 * Sets or clears only the append bit and leaves the other options alone: with transOption_ 5
	 * (append and overwrite), setAppend(false) gives 5&~1=4.
	 */
	public void setAppend(boolean on) {
		if (on)
			transOption_|=append_on;
		else
			transOption_&=(~append_on);
	}
	
	/**
	 * True when the append bit is set; the recursive, overwrite and secure getters use the same
	 * test on their own bits.
	 */
	public boolean getAppend() {
		if ((transOption_&append_on)>0)
			return true;
		else
			return false;
	}
	
	public void setRecursive(boolean on) {
		if (on)
			transOption_|=recursive_on;
		else
			transOption_&=(~recursive_on);
	}
	
	public boolean getRecursive() {
		if ((transOption_&recursive_on)>0)
			return true;
		else
			return false;	
	}
	
	public void setOverwrite(boolean on) {
		if (on)
			transOption_|=overwrite_on;
		else
			transOption_&=(~overwrite_on);
	}
	
	public boolean getOverwrite() {
		if ((transOption_&overwrite_on)>0)
			return true;
		else
			return false;	
	}
	
	public void setSecureTransfer(boolean on) {
		if (on)
			transOption_|=secure_on;
		else
			transOption_&=(~secure_on);
	}
	
	public boolean getSecureTransfer() {
		if ((transOption_&secure_on)>0)
			return true;
		else
			return false;
	}
	
	/**
	 * A non-negative count sets the bytes bit and stores the value; a negative one clears the bit,
	 * after which getBytes reports -1 whatever bytes_ still holds.
	 */
	public void setBytes(int bytes) {
		if (bytes>=0) {
			optionMask_|=bytesOn_;
			bytes_=bytes;
		}
		else {
			optionMask_&=(~bytesOn_);
			bytes=-1;
		}
	}
	
	public int getBytes() {
		if ((optionMask_&bytesOn_)>0)
			return bytes_;
		else
			return -1;
	}
	
	/**
	 * true records the current clock time in milliseconds and marks it present; false only clears
	 * the bit, so the stored value is hidden and no longer sent.
	 */
	public void setStartingTime(boolean on) {
		if (on) {
			start_=(new java.util.Date()).getTime();
			optionMask_|=startOn_;
		}
		else
			optionMask_&=(~startOn_);
	}
	
	public void setStartingTime(Date d) {
		if (d!=null) {
			start_=d.getTime();
			optionMask_|=startOn_;
		}
		else
			optionMask_&=(~startOn_);
	}
	
	/**
	 * Builds a fresh Date from the stored milliseconds on each call, so callers cannot change the
	 * stored time through it; returns null when no start time is marked.
	 */
	public Date getStartingTime() {
		Date d=null;
		if ((optionMask_&startOn_)>0) {
			d=new Date();
			d.setTime((long)start_);
		}
		return d;
	}
	
	/**
	 * Same scheme as setStartingTime(boolean), applied to the currt_ field and its own bit.
	 */
	public void setTimeStamp(boolean on) {
		if (on) {
			currt_=(new java.util.Date()).getTime();
			optionMask_|=currtOn_;
		}
		else
			optionMask_&=(~currtOn_);		
	}
	
	public Date getTimeStamp() {
		Date d=null;
		if ((optionMask_&currtOn_)>0) {
			d=new Date();
			d.setTime((long)currt_);
		}
		return d;
	}
	
	/**
	 * null clears both the proxy and its bit, so getProxy and streamOut then skip it.
	 */
	public void setProxy(Proxy proxy) {
		if (proxy!=null) {
			optionMask_|=proxyOn_;
			proxy_=proxy;
		}
		else {
			optionMask_&=(~proxyOn_);
			proxy_=null;
		}
	}
	
	public Proxy getProxy() {
		if ((optionMask_&proxyOn_)>0)
			return proxy_;
		else
			return null;
	}
	
	public void setExceptionMsg(String msg) {
		if (msg!=null) {
			optionMask_|=exmsgOn_;
			exceptionMsg_=msg;
		}
		else {
			optionMask_&=(~exmsgOn_);
			exceptionMsg_=null;
		}
	}
	
	public String getExceptionMsg() {
		if ((optionMask_&exmsgOn_)>0)
			return exceptionMsg_;
		else
			return null;
	}
	
   /**
    * Produces a multi-line text dump for debugging; operation and status names come from
    * BaseProtocol tables indexed by the offset from GET and OK, so the codes must fall within
    * those tables.
    */
   public String toString() {
     StringBuffer stringBuffer=new StringBuffer();
     Date date;
     stringBuffer.append("Protocol: \n");
     stringBuffer.append("operation: ");
     stringBuffer.append(operationNames_[operation_-GET]);
     stringBuffer.append("\n");
     stringBuffer.append("status: ");
     stringBuffer.append(statusNames_[status_-OK]);
     stringBuffer.append("\n");
     stringBuffer.append("length: ");
     stringBuffer.append(length_);
     stringBuffer.append("\n");
     stringBuffer.append("offset: ");
     stringBuffer.append(offset_);
     stringBuffer.append("\n");
     stringBuffer.append("destination host username: ");
     if (user_!=null) stringBuffer.append(user_); else stringBuffer.append("null");
     stringBuffer.append("\n");
     stringBuffer.append("request id: ");
     stringBuffer.append(reqid_);
     stringBuffer.append("\n");
     stringBuffer.append("source host username: ");
     if (sourceHostUser_!=null) stringBuffer.append(sourceHostUser_); else stringBuffer.append("null");
     stringBuffer.append("\n");
     stringBuffer.append("source host: ");
     stringBuffer.append(sourceHost_);
     stringBuffer.append("\n");
     stringBuffer.append("source request: ");
     if (sourceRequest_!=null) {
    	 for (int i=0;i<sourceRequest_.length;i++) {
    		stringBuffer.append(sourceRequest_[i]);
    		stringBuffer.append("\n");    		 
    	 }
     }
     else
    	 stringBuffer.append("null");
     
     stringBuffer.append("current source file name: ");
     if (currSourceFile_!=null) stringBuffer.append(currSourceFile_); else stringBuffer.append("null");
     stringBuffer.append("\n");
     stringBuffer.append("destination host: ");
     stringBuffer.append(destHost_);
     stringBuffer.append("\n");
     stringBuffer.append("destination server port: ");
     stringBuffer.append(destServerPort_);
     stringBuffer.append("\n");
     stringBuffer.append("destination host request: ");
     if (destRequest_!=null) {
    	 for (int i=0;i<destRequest_.length;i++) {
    		stringBuffer.append(destRequest_[i]);
    		stringBuffer.append("\n");    		 
    	 }
     }
     else
    	 stringBuffer.append("null");     
     stringBuffer.append("destination current  filename: ");
     if (currDestFile_!=null) stringBuffer.append(currDestFile_); else stringBuffer.append("null");
     stringBuffer.append("\n");
     stringBuffer.append("transaction option : ");
     // Option sets print in binary, so append plus overwrite shows as 101.
     stringBuffer.append(Integer.toBinaryString(transOption_));
     stringBuffer.append("\n");
     stringBuffer.append("option mask: ");
     stringBuffer.append(Integer.toBinaryString(optionMask_));
     stringBuffer.append("\n");
     // Optional fields appear only when their mask bit is set, matching what streamOut sends.
     if (getBytes()!=-1) {
    	 stringBuffer.append("bytes transfered so far: ");
    	 stringBuffer.append(bytes_);
    	 stringBuffer.append("\n");
     }
    
     date=null;
     if ((date=getStartingTime())!=null) {
    	 stringBuffer.append("transaction starting time: ");
    	 stringBuffer.append(date.toString());
    	 stringBuffer.append("\n");
       }
     date=null;
     if ((date=getTimeStamp())!=null) {
    	 stringBuffer.append("transaction time stamp: ");
    	 stringBuffer.append(date.toString());
    	 stringBuffer.append("\n");
       }
    String st=null;
    if ((st=getExceptionMsg())!=null) {
    	 stringBuffer.append("exception message: ");
    	 stringBuffer.append(st);
    	 stringBuffer.append("\n");
      }
        	
    Proxy p=null;
    if ((p=getProxy())!=null) {
    	 stringBuffer.append("user proxy: ");
    	 stringBuffer.append(p.toString());
    	 stringBuffer.append("\n");
      }
     return new String(stringBuffer);
   }
  
   /**
    * The body is built in a memory buffer first because the header must give its byte length ahead
    * of it; nothing reaches outstream until the whole body is built.
    */
   public void streamOut(OutputStream outstream) throws IOException {  
     int bodyLength=0;
      	 	
   	  ByteArrayOutputStream bytearrayStream=new ByteArrayOutputStream(); 
   	  DataOutputStream dataout=new DataOutputStream(bytearrayStream);
   	  try {
   	  dataout.writeInt(operation_);
   	  dataout.writeInt(status_);
   	  dataout.writeInt(length_);
   	  dataout.writeInt(offset_);
   	  // Strings and string arrays go through writeString and writeStrings, which readString and
   	  // readStrings in streamIn must mirror field for field in this order.
   	  writeString(user_,dataout);
   	  dataout.writeInt(reqid_);
   	  dataout.writeInt(numStreams_);
   	  writeString(sourceHostUser_,dataout);
   	  writeString(sourceHost_,dataout);
   	  writeStrings(sourceRequest_,dataout);
   	  writeString(currSourceFile_,dataout);
   	  writeString(destHost_,dataout);
   	  dataout.writeInt(destServerPort_);
   	  writeStrings(destRequest_,dataout);
   	  writeString(currDestFile_,dataout);
   	 dataout.writeInt(transOption_);
   	 // The mask goes out before the optional fields so the reader knows which of them follow: a
   	 // mask of 3 means an int byte count and then a double start time come next.
   	 dataout.writeInt(optionMask_);
   	 if (getBytes()!=-1)
   	 	dataout.writeInt(bytes_);
     Date date=null;
	 if ((date=getStartingTime())!=null) {
		dataout.writeDouble(start_);
	 }
	 date=null;
	 if ((date=getTimeStamp())!=null) {
		dataout.writeDouble(currt_);
	 }
	 String st=null;
	 if ((st=getExceptionMsg())!=null) 
		writeString(st,dataout);
	 
 	 Proxy p;
	 // The proxy is handed the stream through delegate; streamIn reads that part back with
	 // Proxy.load, so both must use the same layout.
	 if ((p=getProxy())!=null) 
		p.delegate(dataout);
   	  }
   	  catch(IOException e) {
   	  	throw e;
   	  }
   	  // bodyLength counts only the buffered body, not the header written below.
   	  bodyLength=bytearrayStream.size();
   	  if (PConfig.debug)
   	  	System.out.println("Send transcation body length "+String.valueOf(bodyLength));
   	  
   	  
   	  dataout=new DataOutputStream(outstream);
   	  try {
     // The header is two shorts and an int, followed directly by the buffered body: for a 120-byte
     // body the receiver sees magic, version, 120, then those 120 bytes.
     dataout.writeShort(BaseProtocol.PMAGIC);
     dataout.writeShort(BaseProtocol.PVERSION);
     dataout.writeInt(bodyLength);
      bytearrayStream.writeTo(outstream);
        }
   		catch(IOException e) {
  		throw e;
  	}
  	return;
  }
  	
  /**
   * Reads one message: a fixed header, then a body of the announced length, and parses the fields
   * from an in-memory copy of that body.
   */
  public void streamIn(InputStream instream) throws IOException {
    int bodyLength;
    short magicNumber;
    short version;
    
  	// headerLength must equal the two shorts and an int that streamOut writes; readFully blocks
  	// until the header is complete or throws EOFException if the stream ends first.
  	byte[] header=new byte[headerLength];
	DataInputStream header_dagram_in=new DataInputStream(new ByteArrayInputStream(header));
	DataInputStream datain=new DataInputStream(instream);
	try {
      datain.readFully(header);
	}
	catch(IOException e) {
		throw e;
    }
    try {
	 magicNumber=header_dagram_in.readShort();
	 version=header_dagram_in.readShort();
	 bodyLength=header_dagram_in.readInt();
    }
	catch(IOException e) {
	   	throw e;
	}
	// A wrong magic number or version, or a length of zero or less, rejects the message before any
	// field is overwritten, so the object keeps its previous state.
	if (magicNumber!=BaseProtocol.PMAGIC) {
	   System.err.println("Transaction magic number error");
	   throw new java.io.IOException("Transaction magic number error");
	}
	if (version!=BaseProtocol.PVERSION) {
	   System.err.println("Transaction object version number error");
	   throw new java.io.IOException("Transaction version number error");
	}
	
	if (bodyLength<=0) {
	   System.err.println("Transaction object bytes number error");
	   throw new java.io.IOException("Transaction bytes number error");
	}

	if (PConfig.debug)
		System.out.println("Transaction body length is "+String.valueOf(bodyLength));
	byte[] body;
	try {
	body=readBody(datain,bodyLength);
	}
	catch(IOException e) {
		throw e;
	}
	DataInputStream dagram_in=new DataInputStream(new ByteArrayInputStream(body));
	try {
     // Fields are reassigned in exactly streamOut's order; a failure part way leaves earlier
     // fields updated and later ones unchanged.
     operation_=dagram_in.readInt();
     status_=dagram_in.readInt();
     length_=dagram_in.readInt();
     offset_=dagram_in.readInt();
     user_=readString(dagram_in);
     reqid_=dagram_in.readInt();
     numStreams_=dagram_in.readInt();
     sourceHostUser_=readString(dagram_in);
     sourceHost_=readString(dagram_in);
     sourceRequest_=readStrings(dagram_in);
     currSourceFile_=readString(dagram_in);
     destHost_=readString(dagram_in);
     destServerPort_=dagram_in.readInt();
     destRequest_=readStrings(dagram_in);
     currDestFile_=readString(dagram_in);
     transOption_=dagram_in.readInt();
     optionMask_=dagram_in.readInt();
     // Each optional field is read only if its bit arrived set; a field whose bit is clear keeps
     // its old value, which the getters hide because the received mask has that bit cleared.
     if ((optionMask_&bytesOn_)>0)
    	 bytes_=dagram_in.readInt();
     if ((optionMask_&startOn_)>0)
    	 start_=dagram_in.readDouble();
     if ((optionMask_&currtOn_)>0)
    	 currt_=dagram_in.readDouble();
     if ((optionMask_&exmsgOn_)>0)
    	 exceptionMsg_=readString(dagram_in);
     if ((optionMask_&proxyOn_)>0) {
    	 try {
			proxy_=Proxy.load(dagram_in);
         } 
    	 catch(Exception e) {
				throw new IOException(e.getMessage());
    	 }
     }
	}
	catch(IOException e) {
		throw e;
    }
     if (PConfig.debug)
		System.out.println("Transaction object looks like: "+this.toString());
   }

}
