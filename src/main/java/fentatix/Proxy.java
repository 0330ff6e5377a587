package fentatix;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds a private key, a certificate chain with the proxy certificate at index 0 and its issuer at
 * index 1, and optional CA certificates from the load methods.
 */
public class Proxy
{
    private PrivateKey privKey_ = null;

    private X509Certificate[] certs_ = null;

    private X509Certificate[] trusted_ = null;

    public Proxy( PrivateKey  key,            
                  X509Certificate[] certChain )
    {
        privKey_ = key;
        certs_ = certChain;
    }

    public Proxy( PrivateKey      key,            
                  X509Certificate[] certChain,
                  X509Certificate[] trustedCerts )
    {
        privKey_  = key;
        certs_   = certChain;
        trusted_ = trustedCerts;
    }

    public X509Certificate[] getTrustedCertificates()
    {
        return trusted_;
    }

    /**
     * Index 1 is the certificate that signed the proxy, because createProxyCertificate puts the
     * input chain right after the new certificate. Returns null for chains shorter than two.
     */
    public X509Certificate getUserCert()
    {
        if ( certs_ == null || certs_.length < 2 ) {
            return null;
        }
        return certs_[1];
    }

    public PrivateKey getPrivateKey()
    {
        return privKey_;
    }

    public X509Certificate[] getCertificateChain()
    {
        return certs_;
    }

    public X509Certificate getProxyCert()
    {
        return certs_[0];
    }


    /**
     * Counts the chain without its trailing self-signed certificates, walking back from the end.
     * [proxy, user, self-signed root] gives 2. A chain made only of self-signed certificates gives
     * its full length, and an empty one gives 0.
     */
    public int getNumberOfCertificates()
    {
        int numcerts = certs_.length;
        for ( int i=numcerts-1; i>=0; i-- ) {
            if ( certs_[i].getSubjectDN().equals( 
                     certs_[i].getIssuerDN() ) ) {
                continue;
            }
            return i+1;
        }
        return numcerts;
    }

    /**
     * Checks only the validity period of the certificate at index 0; any exception it throws
     * counts as invalid.
     */
    public boolean isValid()
    {
        try {
            certs_[0].checkValidity();
        }
        catch ( Exception e ) {
            return false;
        } 
        return true;
    }

    /**
     * cert[0] must be the certificate whose key is signKey, since its subject becomes the issuer
     * of the new certificate. Returns null when key generation or certificate creation fails.
     */
    private static Proxy createProxyCertificate( iaik.x509.X509Certificate[] cert,
                                                 PrivateKey                 signKey,
                                                 int                        bits,
                                                 int                        valid){

        iaik.x509.X509Certificate[] proxycerts = null;
        KeyPair                     kp = null;

        try {
            kp = SecurityUtil.generateKeyPair( "RSA", bits );
        }
        catch (Exception e) {
            System.err.println( e );
            return null;
        }

        // The new subject starts from cert[0]'s subject and gets one more common name, "<cn>'s
        // proxy".
        Name nm = SecurityUtil.dupSubjectName( (Name) cert[0].getSubjectDN() );

        String username = (String) nm.getRDNValue( ObjectID.commonName );
        nm.addRDN( ObjectID.commonName, username + "'s proxy" );

        iaik.x509.X509Certificate newcert =
            SecurityUtil.createCertificate( cert[0],
                                            nm,
                                            kp.getPublic(),
                                            (Name)cert[0].getSubjectDN(),
                                            signKey,
                                            valid );
        if ( newcert == null ) {
            return null;
        }


        // The new certificate goes first, followed by the input in order: [user, ca] becomes
        // [proxy, user, ca].
        proxycerts = new iaik.x509.X509Certificate[ cert.length + 1 ];
        proxycerts[0] = newcert;
        for ( int i = 0; i < cert.length; i++ ) {
            proxycerts[ i + 1 ] = cert[i];
        }

        return new Proxy( kp.getPrivate(), proxycerts );
    }


    /**
     * Orders the certificates from the one that issues none of the others up through its issuers.
     * At most one self-signed certificate is allowed, and it is left out of the result. Returns
     * null for empty input, a second self-signed certificate, two such end certificates or a
     * broken link.
     */
    private static iaik.x509.X509Certificate[] 
        constructCertChain( iaik.x509.X509Certificate[] inputcerts)
    {

        Vector certv = null;

        int number_root = 0;
        for( int i = 0; i < inputcerts.length; i++ ) {
            if ( inputcerts[i].getSubjectDN().equals( inputcerts[i].getIssuerDN() ) ) {
                if ( number_root == 1 ) {
                    return null;
                }
                number_root = 1;
            }
        }
        
        int size = 0;
        if ( number_root == 1 ) {
            // The self-signed certificate takes no slot: {root, inter, user} gives size 2 and the
            // result [user, inter].
            size = inputcerts.length - 1;
        }
        else {
            size = inputcerts.length;
        }

        certv = new Vector( size );
        iaik.x509.X509Certificate[] returncerts = 
            new iaik.x509.X509Certificate[size];

        // find the one certificate that does not issue any other in the set
        boolean foundroot = false;
        int rootIndex = 0;
        for( int i = 0; i < inputcerts.length; i++ ) {
            boolean isUserOrProxy = false;
            for( int j = 0; j < inputcerts.length; j++ ) {
                if ( i == j )
                    continue;
                if ( inputcerts[i].getSubjectDN().equals(
                         inputcerts[j].getIssuerDN() ) ) {
                    isUserOrProxy = true;
                    break;
                }
            }
            if ( !isUserOrProxy ) {
                if ( foundroot == true ) {
                    return null;
                }
                foundroot = true;
                rootIndex = i;
            }
        }
        if ( !foundroot ) {
            return null;
        }
        
        certv.add( inputcerts[rootIndex] );

        // The end certificate already fills slot 0, so this does one issuer lookup per remaining
        // slot. Stopping at size keeps the self-signed certificate out.
        for( int i = 0; i < returncerts.length - 1; i++ ) {
            iaik.x509.X509Certificate lastinorder = 
                (iaik.x509.X509Certificate) certv.lastElement();
            boolean foundnext = false;

            for( int j = 0; j < inputcerts.length; j++ ) {
                if (lastinorder.getIssuerDN().equals(
                        inputcerts[j].getSubjectDN() ) ) {
                    certv.add( inputcerts[j] );
                    foundnext = true;
                    break;
                }
            }
            if ( !foundnext ) {
                System.err.println( "Wrong certificate in this chain" );
                return null;
            }
        }
        
        // A lone self-signed certificate reaches here with size 0 but one element in certv, so it
        // yields null.
        if ( certv.size() != returncerts.length ) {
            System.err.println( "Error: Certificate chain length error" );
            return null;
        }
        for ( int i=0; i<returncerts.length; i++ ) {
            returncerts[i] = (iaik.x509.X509Certificate) certv.elementAt( i );
        }
        
        return returncerts;
    }

    /**
     * The key in the key bag signs the new proxy, so it has to belong to the first certificate of
     * the ordered chain.
     */
    public static Proxy loadPKCS12File( String filename,
                                        String pass,
                                        boolean prompt )
        throws IOException, CertificateException
    {
        PKCS12 p12=null;

        try {
            p12 = new PKCS12( new FileInputStream( filename ) );
        }
        catch ( FileNotFoundException e ) {
            System.out.println(e);
            throw new IOException( e.getMessage() );
        } 
        catch (PKCSParsingException e ) {
            System.out.println(e);
            throw new CertificateException( e.getMessage() );
        } 
        catch (IOException e ) {
            System.out.println(e);
            throw e;
        }
       
        if ( p12 == null ) {
            System.out.println("Cannot open PFX file: " + filename );
            throw new IOException("Cannot open PFX file: " + filename );
        }

        char [] passphrase = null;

        // If stdin is at end of input, readLine gives null and decrypt is then passed null.
        if ( pass == null && prompt== true ) {
            System.out.println( "Enter passphrase please" );
            BufferedReader br =
                new BufferedReader( new InputStreamReader( System.in ) );
            String pw = null;
            try {
                pw = br.readLine();
            }
            catch ( java.io.IOException e ) {
                System.err.println( e );
                // A read failure ends the whole JVM with status 1 instead of throwing.
                System.exit( 1 );
            }
            pass = pw;
        }
        if ( pass != null ) {
            passphrase = new char[ pass.length() ];
            pass.getChars(0, pass.length(), passphrase, 0);
        }
        else if (!prompt) {
            // Without prompting and without a password, decrypt gets a one-element array holding
            // the character U+0000.
            passphrase = new char[1];
            passphrase[0] = 0;
        }

        try {
            p12.decrypt( passphrase );
        } catch ( PKCSException e ) {
            throw new CertificateException( e.getMessage() );
        }


        // The key bag must hold an RSA key, or this cast throws ClassCastException.
        RSAPrivateKey rsa = 
            (RSAPrivateKey)p12.getKeyBag().getPrivateKey();


        CertificateBag[] cbag;
        cbag = p12.getCertificateBags();

        iaik.x509.X509Certificate[] inputcerts = 
            CertificateBag.getCertificates(cbag);

        System.out.println( "Generating proxy certificate" );

        iaik.x509.X509Certificate[] caproxy = 
            Proxy.constructCertChain( inputcerts );

        // Creates a 1024-bit RSA proxy key; 24 is passed through unchanged as the validity
        // argument.
        Proxy proxy = 
            Proxy.createProxyCertificate( caproxy ,
                                          rsa ,
                                          1024 ,
                                          24 );

        return proxy;
    }

    /**
     * Writes the proxy certificate, its key, the chain and the CA certificates in the format that
     * the load methods read.
     */
    public void delegate( OutputStream os ) 
        throws IOException
    {
        SecurityUtil.streamProxy( os, 
                                  certs_[0], 
                                  privKey_, 
                                  certs_, 
                                  trusted_ );
    }

    @Override
    public String toString() 
    {
        // The text is whatever streamProxy writes, and streamProxy is given the private key. An
        // IOException becomes the returned text rather than being thrown.
        ByteArrayOutputStream os = new ByteArrayOutputStream( 4096 );
        try {
            delegate( os );
        }
        catch ( java.io.IOException e ) {
            return "Proxy to String error: " + e.getMessage();
        }
        return os.toString();
    }

    public void saveProxy( String file )
        throws IOException
    {
        try {
            // Unlike delegate, this does not pass the CA certificates.
            SecurityUtil.writeProxyFile( certs_[0],
                              privKey_,
                              certs_,
                              file );
        }
        catch ( IOException e ) {
            throw e;
        }
    }

    /**
     * Reads blocks in PEM style. Certificates keep their file order, the last private key wins,
     * and the CA certificate that matches the issuer of the last certificate is appended to the
     * chain.
     */
    public static Proxy load( String proxyFile, String crFile )
        throws IOException, CertificateException
    {
        PrivateKey proxkey = null;
        X509Certificate[] cacerts = null;
        X509Certificate cert = null;
        Vector certv = new Vector(3);
        StringBuffer keybuff = new StringBuffer();
        BufferedReader br = null;
        
        X509Certificate[] certChainOut = null;

        if (proxyFile == null) {
            throw new IOException("Proxy file not specified.");
        }
        if (crFile == null) {
            throw new IOException("CA cert file not specified.");
        }

        int state = 0;
        try {
            br = new BufferedReader( new FileReader( proxyFile ) );
            String line = null;
            while ( (line = br.readLine()) != null ) {
                // The buffer is cleared only after an END line, so any text between blocks reaches
                // the decoder together with the next block.
                keybuff.append( line + "\n" );
                if ( line.indexOf( "BEGIN CERTIFICATE" ) != -1 ) {
                    state = 1;
                }
                else if ( line.indexOf( "BEGIN RSA PRIVATE KEY" ) != -1 ) {
                    state = 2;
                }
                else if ( line.indexOf( "-----END" ) != -1 ) {
                    ByteArrayInputStream bais =
                        new ByteArrayInputStream( keybuff.toString().getBytes() );
                    // An END line with no recognized BEGIN before it leaves state 0, and its
                    // buffer is dropped.
                    switch ( state ) {
                    case 1:
                        cert = SecurityUtil.decodeCertificate( bais );
                        certv.addElement( cert );
                        break;
                    case 2: 
                        proxkey = SecurityUtil.decodePrivateKey( bais );
                        break;
                    }
                    keybuff = new StringBuffer();
                    state = 0;
                }
            }
        }
        catch ( java.io.FileNotFoundException e ) {
            throw new IOException( "Proxy file not found: " + proxyFile );
        }
        catch ( Exception e ) {
            throw new IOException( "loadProxy error: " + e.getMessage() );
        }
        finally {
            try {
                if ( br != null ) {
                    br.close();
                }
            } 
            catch ( java.io.IOException e ) { }
        }
        try {
            cacerts = SecurityUtil.loadTrustedCertificates( crFile );
        }
        catch ( CertificateException e ) {
            throw e;
        }
        if ( cacerts == null ) {
            throw new IOException( "No CA certs loaded: " + crFile );
        }

        if ( cert == null ) {
            throw new IOException( "No certificates loaded" );
        }


        X509Certificate issCert = null;
        // Issuers are matched by the exact string form of the DN, so equal names with different
        // text do not match.
        String subject = cert.getIssuerDN().toString();
        for ( int i=0; i<cacerts.length; i++ ) {
            String match = cacerts[i].getSubjectDN().toString();
            if ( match.equals( subject ) ) {
                issCert = cacerts[i];
                break;
            }
        }
        if ( issCert == null ) {
            throw new IOException( "No CA cert for certificate: " + 
                                   cert.getSubjectDN() );
        }

        certv.addElement( issCert );

        certChainOut = new X509Certificate[certv.size()];
        certv.copyInto( certChainOut );

        try {
            SecurityUtil.checkCertificates( certChainOut );
        }
        catch ( CertificateException e ) {
            throw e;
        }

        // proxkey is null if no RSA private key block was read.
        return new Proxy( proxkey, certChainOut, cacerts );
    }

    /**
     * Same format as the file loader, except that every certificate after a "BEGIN TRUSTED
     * CERTIFICATES" line goes to the CA list. The reader wraps is but never closes it.
     */
    public static Proxy load( InputStream is )
        throws IOException, CertificateException
    {
        PrivateKey proxkey = null;
        X509Certificate[] cacerts = null;
        X509Certificate cert = null;
        X509Certificate cacert = null;
        Vector certv = new Vector(3);
        Vector cacertv = new Vector(10);
        StringBuffer keybuff = new StringBuffer();
        java.io.BufferedReader br = new java.io.BufferedReader( 
                                        new java.io.InputStreamReader( is ) );
        int state = 0;
        String line = null;
        // set once the trusted certificates section has started
        boolean usercert = false;
        while ( (line = br.readLine()) != null ) {
            keybuff.append( line + "\n" );
            if ( line.indexOf( "BEGIN CERTIFICATE" ) != -1 ) {
                state = 1;
            }
            else if ( line.indexOf( "BEGIN RSA PRIVATE KEY" ) != -1 ) {
                state = 2;
            }
            else if (line.indexOf("BEGIN TRUSTED CERTIFICATES") != -1) {
                // The marker line is dropped from the buffer so that it does not become part of
                // the next block.
                keybuff = new StringBuffer();
                state = 1; 
                usercert = true;
            }
            else if ( line.indexOf( "-----END" ) != -1 ) {
                ByteArrayInputStream bais =
                    new ByteArrayInputStream( keybuff.toString().getBytes() );
                switch ( state ) {
                case 1:
                    if ( usercert == false ) {
                        cert = SecurityUtil.decodeCertificate( bais );
                        certv.addElement( cert );
                    }
                    else {
                        cacert = SecurityUtil.decodeCertificate( bais );
                        cacertv.addElement( cacert );
                    }
                    break;
                case 2: 
                    try {
                        proxkey = SecurityUtil.decodePrivateKey( bais );
                    }
                    catch (Exception e) {
                        throw new CertificateException( e.getMessage() );
                    }
                    break;
                }
                keybuff = new StringBuffer();
                state = 0;
            }
        }

        // cacert holds the last CA certificate decoded, so this needs at least one after the
        // marker.
        if ( cacert == null ) {
            throw new IOException( "No CA certs found" );
        }
        
        if ( cert == null ) {
            throw new IOException( "No certificates loaded" );
        }
        

        cacerts = new X509Certificate[cacertv.size()];
        cacertv.copyInto( cacerts );


        X509Certificate issCert = null;
        String subject = cert.getIssuerDN().toString();
        for ( int i=0; i<cacerts.length; i++ ) {
            String match = cacerts[i].getSubjectDN().toString();
            if ( match.equals( subject ) ) {
                issCert = cacerts[i];
                break;
            }
        }
        if ( issCert == null ) {
            throw new IOException( "No CA cert for certificate: " + 
                                   cert.getSubjectDN() );
        }

        certv.addElement( issCert );

        X509Certificate[] certChainOut =
            new X509Certificate[certv.size()];
        certv.copyInto( certChainOut );

        try {
            SecurityUtil.checkCertificates( certChainOut );
        }
        catch ( CertificateException e ) {
            throw e;
        }
        return new Proxy( proxkey, certChainOut, cacerts );
    }

    /**
     * Rebuilds PEM text whose line breaks were lost. Tokens containing "-----" alternately open
     * and close a header, and the tokens between them are joined by spaces: "-----BEGIN", "RSA",
     * "PRIVATE", "KEY-----" becomes one header line. Each body token becomes its own line.
     */
    public static String formatSoapProxyString( String theProxy ) 
        throws IOException 
    {
        StringTokenizer st=new StringTokenizer(theProxy);
        StringBuffer sb=new StringBuffer();
        char [] buff= new char[64];
        boolean begin=false;
        StringReader sr=null;
        int ret=0;
        while (st.hasMoreTokens()) 
        {
            String tk=st.nextToken();
            if (tk.indexOf("-----") != -1)
            {
                if (begin==false)
                {
                    sb.append(tk+" ");
                    begin=true;
                }
                else
                {
                    sb.append(tk+"\n");
                    begin=false;
                }
            }
            else
            {
                if (begin==true)
                {
                    sb.append(tk+" ");
                }
                else
                {
                    sr=new StringReader(tk);
                    // Only the first 64 characters of a body token are kept, so a 76-character
                    // token loses its last 12.
                    ret=sr.read(buff,0,64);
                    if (ret>0) sb.append(String.valueOf(buff,0,ret)+"\n");
                }
                
            }
        }
        return new String(sb);
    }

}
