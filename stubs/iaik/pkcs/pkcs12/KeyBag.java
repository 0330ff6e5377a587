/*
 * Stand-in for the IAIK class of the same name (a commercial library that
 * no registry serves): the private key of a PKCS#12 file.
 */
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag
{
    private PrivateKey key_ = null;

    public KeyBag( PrivateKey key )
    {
        key_ = key;
    }

    public PrivateKey getPrivateKey()
    {
        return key_;
    }
}
