/*
 * Stand-in for the IAIK class of the same name (a commercial library that
 * no registry serves): one certificate of a PKCS#12 file.
 */
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag
{
    private X509Certificate cert_ = null;

    public CertificateBag( X509Certificate cert )
    {
        cert_ = cert;
    }

    public static X509Certificate[] getCertificates( CertificateBag[] bags )
    {
        X509Certificate[] certs = new X509Certificate[ bags.length ];
        for ( int i = 0; i < bags.length; i++ ) {
            certs[i] = bags[i].cert_;
        }
        return certs;
    }
}
