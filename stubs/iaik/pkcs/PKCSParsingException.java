/*
 * Stand-in for the IAIK class of the same name (a commercial library that
 * no registry serves): a PKCS#12 file is not well formed.
 */
package iaik.pkcs;

public class PKCSParsingException extends PKCSException
{
    public PKCSParsingException( String msg )
    {
        super( msg );
    }
}
