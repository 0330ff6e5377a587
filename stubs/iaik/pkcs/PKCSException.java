/*
 * Stand-in for the IAIK class of the same name (a commercial library that
 * no registry serves): a PKCS#12 file could not be opened.
 */
package iaik.pkcs;

public class PKCSException extends Exception
{
    public PKCSException( String msg )
    {
        super( msg );
    }
}
