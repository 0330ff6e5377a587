/*
 * Holds a user certificate, an optional private key and trusted certificates, filled in only by
 * the static load method through SecurityUtil. Load rejects missing certificate paths and reads
 * the three sources in order. Before returning, it checks that the user certificate and each
 * trusted one is valid at the current time.
 */
package fentatix;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class X509Cert {
	private PrivateKey privKey_=null;
	private X509Certificate usercert_=null;
	private X509Certificate[] trusted_=null;
	
	public PrivateKey getPrivateKey() {return privKey_;}
	public X509Certificate getUserCertificate() {return usercert_;}
	/**
	 * Returns a one-element chain holding only the user certificate, or null when none is loaded.
	 */
	public X509Certificate[] getCertificateChain() {
		X509Certificate[] chain=null;
		if (usercert_!=null) {
			chain=new X509Certificate[1];
			chain[0]=usercert_;
		}
		return chain;
	}
	public X509Certificate[] getTrustedCertificates() {return trusted_;}
	
	public static X509Cert load(String userCert,String userKey,String trustedCert) 
		throws IOException,CertificateException {
	if (userCert==null) {
		throw new IOException("Certificate file not specified");
	}

	if (trustedCert==null) {
		throw new IOException("No CA certificate file specified");
	}
	
	X509Cert cert=new X509Cert();
	
	try {
	  cert.usercert_=SecurityUtil.loadUserCertificate(userCert);
	}
	catch(IOException ie) {
		throw ie;
	}
	catch (CertificateException ce) {
		throw new CertificateException(ce.getMessage());
	}
	// The key file is optional; without it getPrivateKey returns null.
	if (userKey!=null) {
	try {
		cert.privKey_=SecurityUtil.loadUserKey(userKey);
	}
	catch(IOException ie) {
		throw ie;
	}
	}
	
	try {		
		cert.trusted_=SecurityUtil.loadTrustedCertificates(trustedCert);
	}
	catch(IOException ie) {
		throw ie;
	}
	catch (CertificateException ce) {
		throw new CertificateException(ce.getMessage());
	}
	
	try {
		cert.usercert_.checkValidity();
		if (cert.trusted_!=null) {
		  for (int i=0;i<cert.trusted_.length;i++)
		 	cert.trusted_[i].checkValidity();
		}
	}
	catch (CertificateExpiredException e) {
		throw new CertificateException(e.getMessage());
	}
	catch (CertificateNotYetValidException e) {
		throw new CertificateException(e.getMessage());
	}
	
	return cert;     

	}
}
