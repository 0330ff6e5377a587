/*
 * Stand-in for the IAIK class of the same name (a commercial library that
 * no registry serves): a JDK X.509 certificate whose subject and issuer
 * are given as Names. Everything else is the wrapped certificate's.
 */
package iaik.x509;

import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Builds a new Name on each call to getSubjectDN or getIssuerDN by decoding the wrapped
 * certificate's DER-encoded X500Principal through BouncyCastle's X500Name.
 */
public class X509Certificate extends java.security.cert.X509Certificate
{
    private java.security.cert.X509Certificate cert_ = null;

    public X509Certificate( java.security.cert.X509Certificate cert )
    {
        cert_ = cert;
    }

    @Override
    public Principal getSubjectDN()
    {
        return new Name( X500Name.getInstance( cert_.getSubjectX500Principal().getEncoded() ) );
    }

    @Override
    public Principal getIssuerDN()
    {
        return new Name( X500Name.getInstance( cert_.getIssuerX500Principal().getEncoded() ) );
    }

    @Override
    public X500Principal getSubjectX500Principal() { return cert_.getSubjectX500Principal(); }
    @Override
    public X500Principal getIssuerX500Principal() { return cert_.getIssuerX500Principal(); }
    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert_.checkValidity(); }
    @Override
    public void checkValidity( Date date ) throws CertificateExpiredException, CertificateNotYetValidException { cert_.checkValidity( date ); }
    @Override
    public int getVersion() { return cert_.getVersion(); }
    @Override
    public BigInteger getSerialNumber() { return cert_.getSerialNumber(); }
    @Override
    public Date getNotBefore() { return cert_.getNotBefore(); }
    @Override
    public Date getNotAfter() { return cert_.getNotAfter(); }
    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException { return cert_.getTBSCertificate(); }
    @Override
    public byte[] getSignature() { return cert_.getSignature(); }
    @Override
    public String getSigAlgName() { return cert_.getSigAlgName(); }
    @Override
    public String getSigAlgOID() { return cert_.getSigAlgOID(); }
    @Override
    public byte[] getSigAlgParams() { return cert_.getSigAlgParams(); }
    @Override
    public boolean[] getIssuerUniqueID() { return cert_.getIssuerUniqueID(); }
    @Override
    public boolean[] getSubjectUniqueID() { return cert_.getSubjectUniqueID(); }
    @Override
    public boolean[] getKeyUsage() { return cert_.getKeyUsage(); }
    @Override
    public int getBasicConstraints() { return cert_.getBasicConstraints(); }
    @Override
    public byte[] getEncoded() throws CertificateEncodingException { return cert_.getEncoded(); }
    @Override
    public void verify( PublicKey key ) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert_.verify( key ); }
    @Override
    public void verify( PublicKey key, String provider ) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { cert_.verify( key, provider ); }
    @Override
    public PublicKey getPublicKey() { return cert_.getPublicKey(); }
    @Override
    public String toString() { return cert_.toString(); }
    @Override
    public boolean hasUnsupportedCriticalExtension() { return cert_.hasUnsupportedCriticalExtension(); }
    @Override
    public Set<String> getCriticalExtensionOIDs() { return cert_.getCriticalExtensionOIDs(); }
    @Override
    public Set<String> getNonCriticalExtensionOIDs() { return cert_.getNonCriticalExtensionOIDs(); }
    @Override
    public byte[] getExtensionValue( String oid ) { return cert_.getExtensionValue( oid ); }
}
