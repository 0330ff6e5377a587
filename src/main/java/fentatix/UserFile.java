/*
 * A java.io.File that hands permission checks, creation, deletion, directory making, renaming and
 * timestamp changes to FileUtil together with a user name fixed at construction; every other File
 * method is inherited unchanged.
 */
package fentatix;

import java.io.File;
import java.io.IOException;

public class UserFile extends File {
	private String user_=null;
	
	public UserFile(String pathname,String user) {
		super(pathname);
		user_=user;
	}
	
	public boolean canRead() {
		return FileUtil.canRead(this,user_);
	}
	
	public boolean canWrite() {
		return FileUtil.canWrite(this,user_);
	}
	
	public boolean createNewFile() throws IOException {
		return FileUtil.createNewFile(this,user_);
	}
	
	/**
	 * Any exception from FileUtil is turned into false, so callers see only File's boolean result;
	 * mkdirs does the same.
	 */
	public boolean delete() {
	try {
		return FileUtil.delete(this,user_);
		}
	catch(Exception e) {
		return false;
	}
    }
	
	public boolean mkdir() {
		return FileUtil.mkdir(this,user_);
	}
	
	public boolean mkdirs() {
	    try {
			return FileUtil.createAllDirs(this,user_);
	    	}
		catch(Exception e) {
			return false;
		}
    }
	
	public boolean renameTo(File f) {
		return FileUtil.rename(this,f,user_);	
	}
	
	public boolean setLastModified(long time) {
		return FileUtil.setLastModifiedTime(this,time,user_);
	}
	
}
