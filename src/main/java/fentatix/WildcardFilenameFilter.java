/*
 * Filters directory listings by matching each file name against a pattern where '?' stands for
 * exactly one character and '*' for any run, including none. The directory argument is ignored, a
 * null pattern accepts every name, and matching is case-sensitive.
 */
package fentatix;

import java.io.File;
import java.io.FilenameFilter;

public class WildcardFilenameFilter implements FilenameFilter {
	private String wexp_=null;
	
	public WildcardFilenameFilter(String wexp) {
		wexp_=wexp;
	}
	
	public void setWildcardExpression(String wexp) { wexp_=wexp;} 
	
	public String getWildcardExpression() {return wexp_;}
	
	public boolean accept(File dir, String name) {
		if (wexp_==null)
			return true;
		else
			return wildcardEqual(wexp_,name);
	}

	  /**
	   * Consumes pattern and text from the front; on '*' it first tries the rest of the pattern at
	   * the current position, then drops one text character and retries. Example: "a*c" against
	   * "abc" fails "c" against "bc", then succeeds against "c".
	   */
	  private static boolean wildcardEqual(String reg, String text) {
	    while (text.length() != 0) {
	      if (reg.length() == 0)
	      // pattern exhausted while text remains
	        return false;
	      if (reg.charAt(0) == text.charAt(0)) {
	        reg = reg.substring(1);
	        text = text.substring(1);
	        continue;
	      }
	      else if (reg.charAt(0) == '?') {
	        reg = reg.substring(1);
	        text = text.substring(1);
	        continue;
	      }
	      else if (reg.charAt(0) == '*') {
	        if (wildcardEqual(reg.substring(1), text))
	          return true;
	        text = text.substring(1);
	      }
	      else return false;
	    }
	    // The text is used up, so it is a match only if the pattern is empty or a lone '*'.
	    if (reg.length() ==  0)
	      return true;
	    else if (reg.charAt(0) == '*' && reg.length() == 1)
	      return true;
	    else
	      return false;
	  }

	  // standalone test: lists the files in a directory matching a pattern
	  public static void main(String[] args) {
	    if (args.length < 2) {
	      System.err.println("Usage: java WildcardFilenameFilter dir pattern");
	      System.exit(-1);
	    }
	    String pattern = args[1];
	    String dir = args[0];
	    WildcardFilenameFilter filenameFilter = new WildcardFilenameFilter(pattern);
	    File fdir = new File(dir);
	    String files[] = fdir.list(filenameFilter);
	    if (files!=null) {
	       for (int i = 0; i < files.length; i++)
	        System.out.println(files[i]);
	    }
	  }
}
