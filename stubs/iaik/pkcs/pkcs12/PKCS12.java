/*
 * Stand-in for the IAIK class of the same name (a commercial library that
 * no registry serves): a PKCS#12 file, opened with the JDK's PKCS12
 * KeyStore once the password is given.
 */
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.Pfx;

/**
 * Reads and closes the whole stream, checking only that the bytes parse as a PKCS#12 PFX. decrypt
 * keeps the key of the last key entry, plus one certificate bag for each distinct certificate,
 * whether it comes from a key's chain or stands alone; any failure there becomes a PKCSException
 * carrying the cause's message.
 */
public class PKCS12
{
    private byte[] data_ = null;
    private KeyBag keyBag_ = null;
    private List<CertificateBag> certBags_ = new ArrayList<CertificateBag>();
    // each certificate once, the key's chain and any others
    private Set<Certificate> certs_ = new LinkedHashSet<Certificate>();

    public PKCS12( InputStream is )
        throws PKCSParsingException, IOException
    {
        data_ = is.readAllBytes();
        is.close();
        try {
            Pfx.getInstance( ASN1Primitive.fromByteArray( data_ ) );
        }
        catch ( Exception e ) {
            throw new PKCSParsingException( "Not a PKCS#12 file: " + e.getMessage() );
        }
    }

    public void decrypt( char[] password )
        throws PKCSException
    {
        try {
            KeyStore ks = KeyStore.getInstance( "PKCS12" );
            ks.load( new ByteArrayInputStream( data_ ), password );
            Enumeration<String> aliases = ks.aliases();
            while ( aliases.hasMoreElements() ) {
                String alias = aliases.nextElement();
                Certificate[] certs = { ks.getCertificate( alias ) };
                if ( ks.isKeyEntry( alias ) ) {
                    keyBag_ = new KeyBag( (PrivateKey) ks.getKey( alias, password ) );
                    certs = ks.getCertificateChain( alias );
                }
                Collections.addAll( certs_, certs );
            }
            Certificate[] all = certs_.toArray( new Certificate[ certs_.size() ] );
            for ( int i = 0; i < all.length; i++ ) {
                certBags_.add( new CertificateBag(
                    new X509Certificate( (java.security.cert.X509Certificate) all[i] ) ) );
            }
        }
        catch ( Exception e ) {
            throw new PKCSException( e.getMessage() );
        }
    }

    public KeyBag getKeyBag()
    {
        return keyBag_;
    }

    public CertificateBag[] getCertificateBags()
    {
        return certBags_.toArray( new CertificateBag[ certBags_.size() ] );
    }
}
