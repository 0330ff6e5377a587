/*
 * Builds TLS sockets authenticated with X.509 credentials read from PEM files, checks certificate
 * chains that may include proxy certificates, maps a peer to a local user, and creates and writes
 * proxy credentials. Server and client sockets are both built through sslContext. Its key manager
 * offers a single credential under one alias, and its trust manager runs checkCertificates against
 * a list of CA certificates. Client sockets also pass checkServer, which matches the server
 * certificate's CN to the host. identity steps past proxy certificates to the holder's own
 * certificate, which both checkServer and username use.
 */
package fentatix;

import iaik.asn1.structures.Name;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * SSL connections authenticated with X.509 grid credentials, grid proxies,
 * and the mapping of a client's certificate to a local user.
 *
 */
public class SecurityUtil
{
    /**
     * The alias argument is never examined, so any alias handed back returns the same chain and
     * key.
     */
    private static final String ALIAS = "fentatix";

    //-------------------------------------------------------------------------
    //	SSL connections
    //-------------------------------------------------------------------------

    /* An SSL context with one credential, trusting the chains that 
       checkCertificates accepts */
    private static SSLContext sslContext(PrivateKey key, 
					 X509Certificate[] chain,
					 X509Certificate[] trusted)
	throws IOException
    {
	X509KeyManager km = new X509KeyManager() {
		public String[] getClientAliases(String type, Principal[] issuers) {
		    return new String[] { ALIAS };
		}
		public String chooseClientAlias(String[] types, Principal[] issuers, 
						Socket socket) {
		    // The credential is offered only when the key's algorithm, such as "RSA", is among the
		    // requested types; otherwise null means no client certificate is sent.
		    return Arrays.asList(types).contains(key.getAlgorithm()) ? ALIAS : null;
		}
		public String[] getServerAliases(String type, Principal[] issuers) {
		    return new String[] { ALIAS };
		}
		public String chooseServerAlias(String type, Principal[] issuers, 
						Socket socket) {
		    // The server compares a single key type per call, so suites for other key types find
		    // no credential.
		    return type.equals(key.getAlgorithm()) ? ALIAS : null;
		}
		public X509Certificate[] getCertificateChain(String alias) {
		    return chain;
		}
		public PrivateKey getPrivateKey(String alias) {
		    return key;
		}
	    };
	X509TrustManager tm = new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] peer, String authType)
		    throws CertificateException {
		    // Peers on both sides go through the same chain check, and its CertificateException
		    // aborts the handshake.
		    checkCertificates(peer, trusted);
		}
		public void checkServerTrusted(X509Certificate[] peer, String authType)
		    throws CertificateException {
		    checkCertificates(peer, trusted);
		}
		public X509Certificate[] getAcceptedIssuers() {
		    // The same list serves as the CAs the server names as acceptable issuers.
		    return trusted;
		}
	    };
	try
	{
	    SSLContext ctx = SSLContext.getInstance("TLS");
	    // A null SecureRandom lets the provider choose its default source.
	    ctx.init(new KeyManager[] { km }, new TrustManager[] { tm }, null);
	    return ctx;
	}
	catch (Exception e)
	{
	    // Any failure to build the context surfaces to socket callers as IOException.
	    throw new IOException(e.getMessage());
	}
    }

    /** Server side: the host certificate and key; client certificates 
	required */
    public static ServerSocket createSSLServerSocket(int port, int count, 
						     InetAddress bindaddr)
	throws IOException
    {
	SSLContext ctx = null;
	try
	{
	    // The chain holds only the first certificate of the server certificate file.
	    X509Certificate[] chain = { loadUserCertificate(PConfig.servercert()) };
	    ctx = sslContext(loadUserKey(PConfig.serverkey()), chain,
			     loadTrustedCertificates(PConfig.cacert()));
	}
	catch (CertificateException e)
	{
	    throw new IOException(e.getMessage());
	}
	SSLServerSocket socket = 
	    (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, count, 
									 bindaddr);
	// Clients must present a certificate; username later maps it to a local user.
	socket.setNeedClientAuth(true);
	return socket;
    }

    public static ServerSocket createSSLServerSocket(int port, int count)
	throws IOException
    {
	return createSSLServerSocket(port, count, null);
    }

    public static ServerSocket createSSLServerSocket(int port)
	throws IOException
    {
	// 50 is the backlog of pending connections.
	return createSSLServerSocket(port, 50);
    }

    /* Client side: the proxy's key and chain, trusting its trusted 
       certificates (else those of cacert()); the user's proxy when none 
       is given */
    private static SSLSocketFactory clientFactory(Proxy proxy)
	throws IOException
    {
	try
	{
	    if (proxy == null)
		proxy = getProxyCertificate();
	    X509Certificate[] trusted = proxy.getTrustedCertificates();
	    // A CA file holding no certificates leaves trusted null, and checkCertificates then
	    // rejects every server chain.
	    if (trusted == null)
		trusted = loadTrustedCertificates(PConfig.cacert());
	    return sslContext(proxy.getPrivateKey(), proxy.getCertificateChain(), 
			      trusted).getSocketFactory();
	}
	catch (CertificateException e)
	{
	    throw new IOException(e.getMessage());
	}
    }

    /* The server's certificate names the host asked for in its CN: as 
       given, as the address resolves, or, for a loopback address, as this 
       machine is named */
    private static Socket checkServer(Socket socket, String host)
	throws IOException
    {
	// The host check uses the identity certificate, so a server presenting proxies is judged by
	// their holder's CN.
	X509Certificate cert = identity(((SSLSocket) socket).getSession().getPeerCertificates());
	RDN[] cns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded())
	    .getRDNs(BCStyle.CN);
	// With several CN values, the last one in the encoded subject is used.
	String cn = cns.length == 0 ? "" 
	    : IETFUtils.valueToString(cns[cns.length - 1].getFirst().getValue());
	InetAddress address = socket.getInetAddress();
	// Example: connecting to "localhost" succeeds when the CN names this machine, through the
	// loopback branch.
	if (cn.equalsIgnoreCase(host) 
	    || cn.equalsIgnoreCase(address.getCanonicalHostName())
	    || (address.isLoopbackAddress() 
		&& cn.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())))
	    return socket;
	// The socket is closed before the throw, so callers never hold a connection that failed the
	// check.
	socket.close();
	throw new IOException("Server certificate " + cert.getSubjectX500Principal() 
			      + " is not for host " + host);
    }

    public static Socket createSSLClientSocket(String host, int port, Proxy proxy)
	throws IOException
    {
	// getSession in checkServer starts the handshake if needed, so the trust manager's chain check
	// runs before the CN comparison.
	return checkServer(clientFactory(proxy).createSocket(host, port), host);
    }

    public static Socket createSSLClientSocket(String host, int port)
	throws IOException
    {
	return createSSLClientSocket(host, port, null);
    }

    public static Socket createSSLClientSocket(InetAddress host, int port, 
					       Proxy proxy)
	throws IOException
    {
	return checkServer(clientFactory(proxy).createSocket(host, port), 
			   host.getHostName());
    }

    public static Socket createSSLClientSocket(InetAddress host, int port)
	throws IOException
    {
	return createSSLClientSocket(host, port, null);
    }

    public static Socket createSSLClientSocket(String host, int port, 
					       InetAddress localAddress, 
					       int localPort)
	throws IOException
    {
	// The overloads taking a local address always use the user's proxy.
	return checkServer(clientFactory(null).createSocket(host, port, localAddress, 
							    localPort), host);
    }

    public static Socket createSSLClientSocket(InetAddress host, int port, 
					       InetAddress localAddress, 
					       int localPort)
	throws IOException
    {
	return checkServer(clientFactory(null).createSocket(host, port, localAddress, 
							    localPort), host.getHostName());
    }

    /** The user's proxy */
    public static Proxy getProxyCertificate()
	throws IOException, CertificateException
    {
	return Proxy.load(PConfig.proxycert(), PConfig.cacert());
    }

    //-------------------------------------------------------------------------
    //	Trust and user mapping
    //-------------------------------------------------------------------------

    /* Each certificate in date and signed by the next, the last signed by 
       one of the trusted CAs */
    private static void checkCertificates(X509Certificate[] chain, 
					  X509Certificate[] trusted)
	throws CertificateException
    {
	if (chain == null || chain.length == 0)
	    throw new CertificateException("No certificates");
	for (int i = 0; i < chain.length; i++)
	{
	    // Validity is checked against the current time for every certificate, CA-signed or proxy.
	    chain[i].checkValidity();
	    if (i + 1 < chain.length)
	    {
		// Each certificate must verify with the next one's public key, so the chain runs leaf
		// first. Example of the naming rule: "CN=123,CN=User,O=Grid", signed by non-CA
		// "CN=User,O=Grid", ends with ",CN=User,O=Grid" and passes.
		verify(chain[i], chain[i + 1]);
		/* one that is no CA signs only its proxies, named after it */
		if (chain[i + 1].getBasicConstraints() < 0 
		    && !chain[i].getSubjectX500Principal().getName().endsWith(
			"," + chain[i + 1].getSubjectX500Principal().getName()))
		    throw new CertificateException("Certificate " 
						   + chain[i].getSubjectX500Principal()
						   + " is no proxy of " 
						   + chain[i + 1].getSubjectX500Principal());
	    }
	}
	// Only the last certificate's issuer is looked up by name. The first trusted CA with that
	// subject is verified, and a failed signature throws without trying others.
	X509Certificate last = chain[chain.length - 1];
	for (int i = 0; trusted != null && i < trusted.length; i++)
	{
	    if (trusted[i].getSubjectX500Principal().equals(last.getIssuerX500Principal()))
	    {
		verify(last, trusted[i]);
		return;
	    }
	}
	throw new CertificateException("Certificate " + last.getSubjectX500Principal() 
				       + " is not issued by a trusted CA");
    }

    private static void verify(X509Certificate cert, X509Certificate issuer)
	throws CertificateException
    {
	try
	{
	    // Any exception from verify, whether a bad signature, an unknown algorithm or a wrong key
	    // type, becomes one CertificateException naming both certificates.
	    cert.verify(issuer.getPublicKey());
	}
	catch (Exception e)
	{
	    throw new CertificateException("Certificate " + cert.getSubjectX500Principal()
					   + " is not signed by " 
					   + issuer.getSubjectX500Principal());
	}
    }

    /** Checks a chain against the CA certificates of cacert() */
    public static void checkCertificates(X509Certificate[] chain)
	throws CertificateException
    {
	try
	{
	    // The CA file is read again on each call.
	    checkCertificates(chain, loadTrustedCertificates(PConfig.cacert()));
	}
	catch (IOException e)
	{
	    throw new CertificateException(e.getMessage());
	}
    }

    /* The certificate a chain speaks for: the first one a CA issued, past 
       the proxies that its holder signed */
    private static X509Certificate identity(Certificate[] chain)
    {
	int i = 0;
	// Advances while the next certificate has basic constraints -1 (not a CA). Example: [proxy,
	// user, CA] stops at user, and [proxy, user] also yields user.
	while (i + 1 < chain.length 
	       && ((X509Certificate) chain[i + 1]).getBasicConstraints() < 0)
	    i++;
	return (X509Certificate) chain[i];
    }

    /** The local user that the peer's certificate, past its proxies, maps 
	to in mapfile(), or null. Map file lines: "DN" user, the DN in slash or comma form */
    public static String username(Socket socket)
    {
	// Only SSL peers carry certificates, so plain sockets never map.
	if (!(socket instanceof SSLSocket))
	    return null;
	BufferedReader br = null;
	try
	{
	    // The map file is reread on each call, so edits apply to the next connection.
	    br = new BufferedReader(new FileReader(PConfig.mapfile()));
	    X509Certificate peer = identity(((SSLSocket) socket).getSession()
					    .getPeerCertificates());
	    PName peerName = new PName(peer.getSubjectDN().getName());
	    String line = null;
	    while ((line = br.readLine()) != null)
	    {
		line = line.trim();
		// The DN ends at the last quote, so it may contain quotes itself. Blank lines and lines
		// not starting with a quote are skipped.
		int end = line.lastIndexOf('"');
		if (!line.startsWith("\"") || end <= 0)
		    continue;
		String dn = line.substring(1, end);
		String user = line.substring(end + 1).trim();
		// The slash form becomes comma form textually: "/O=Grid/CN=User" becomes "O=Grid,CN=User",
		// then it is compared through PName. The first matching line with a non-empty user wins.
		if (dn.startsWith("/"))
		    dn = dn.substring(1).replace('/', ',');
		if (user.length() > 0 && new PName(dn).equals(peerName))
		    return user;
	    }
	}
	catch (Exception e)
	{
	    // A missing map file, a failed name parse or any other error is logged, and the method
	    // then returns null.
	    PConfig.logMessage("Cannot map the client to a local user: " + e.getMessage());
	}
	finally
	{
	    try
	    {
		if (br != null)
		    br.close();
	    }
	    catch (IOException e) { }
	}
	return null;
    }

    //-------------------------------------------------------------------------
    //	Proxy certificates
    //-------------------------------------------------------------------------

    public static KeyPair generateKeyPair(String algorithm, int bits)
	throws NoSuchAlgorithmException
    {
	KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
	// The meaning of bits depends on the algorithm, for example the modulus size for RSA.
	kpg.initialize(bits);
	return kpg.generateKeyPair();
    }

    public static Name dupSubjectName(Name name)
    {
	return new Name(name.toX500Name());
    }

    /** A certificate for the key with the names given, signed with signKey, 
	valid for the given hours but not beyond the signer's certificate; 
	null on failure */
    public static iaik.x509.X509Certificate createCertificate(
	iaik.x509.X509Certificate signer, Name subject, PublicKey key, 
	Name issuer, PrivateKey signKey, int hours)
    {
	try
	{
	    Date start = new Date();
	    // The long literals keep the product in long: 12 hours gives 43,200,000 ms.
	    Date end = new Date(start.getTime() + hours * 3600L * 1000L);
	    // A signer's expiry caps the new certificate, so a proxy never outlives the certificate
	    // that signs it.
	    if (signer != null && signer.getNotAfter().before(end))
		end = signer.getNotAfter();
	    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
		issuer.toX500Name(), new BigInteger(63, new SecureRandom()), 
		start, end, subject.toX500Name(), key);
	    // SHA256withRSA requires signKey to be an RSA key; any other type fails into the catch
	    // below.
	    X509CertificateHolder holder = builder.build(
		new JcaContentSignerBuilder("SHA256withRSA").build(signKey));
	    return new iaik.x509.X509Certificate(
		new JcaX509CertificateConverter().getCertificate(holder));
	}
	catch (Exception e)
	{
	    // Every failure is printed and yields null, so callers must test for it.
	    System.err.println(e);
	    return null;
	}
    }

    /* PEM: the certificate, its key as RSA PRIVATE KEY, the rest of the 
       chain */
    private static JcaPEMWriter writeProxy(OutputStream os, X509Certificate cert,
					   PrivateKey key, X509Certificate[] chain)
	throws IOException
    {
	// The writer is returned open; the caller's close or flush pushes the buffered text into os.
	JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(os));
	writer.writeObject(cert);
	writer.writeObject(key);
	// Index 0 is skipped because cert already went out first, so chain is expected leaf first.
	for (int i = 1; chain != null && i < chain.length; i++)
	    writer.writeObject(chain[i]);
	return writer;
    }

    public static void writeProxyFile(X509Certificate cert, PrivateKey key,
				      X509Certificate[] chain, String file)
	throws IOException
    {
	// Deleting first lets createFile apply the owner-only permissions at creation; createFile
	// throws if the path reappears meanwhile.
	Files.deleteIfExists(Paths.get(file));
	Files.createFile(Paths.get(file), PosixFilePermissions.asFileAttribute(
			     PosixFilePermissions.fromString("rw-------")));
	OutputStream os = new FileOutputStream(file);
	try
	{
	    // Closing the writer flushes the PEM text and closes the underlying stream.
	    writeProxy(os, cert, key, chain).close();
	}
	finally
	{
	    os.close();
	}
    }

    /** The proxy as writeProxyFile writes it, then the trusted CA 
	certificates (those of cacert() when none are given) */
    public static void streamProxy(OutputStream os, X509Certificate cert,
				   PrivateKey key, X509Certificate[] chain,
				   X509Certificate[] trusted)
	throws IOException
    {
	if (trusted == null)
	{
	    try
	    {
		trusted = loadTrustedCertificates(PConfig.cacert());
	    }
	    catch (CertificateException e)
	    {
		throw new IOException(e.getMessage());
	    }
	}
	JcaPEMWriter writer = writeProxy(os, cert, key, chain);
	// This plain marker line separates the proxy from the CA certificates written after it.
	writer.write("-----BEGIN TRUSTED CERTIFICATES-----\n");
	for (int i = 0; trusted != null && i < trusted.length; i++)
	    writer.writeObject(trusted[i]);
	// Flushed, not closed, so os stays open for the caller.
	writer.flush();
    }

    //-------------------------------------------------------------------------
    //	PEM files
    //-------------------------------------------------------------------------

    private static X509Certificate[] readCertificates(Reader reader)
	throws IOException, CertificateException
    {
	List<X509Certificate> certs = new ArrayList<X509Certificate>();
	PEMParser parser = new PEMParser(reader);
	Object o = null;
	while ((o = parser.readObject()) != null)
	{
	    // Other PEM objects, such as keys, are skipped, so a proxy file yields its certificates in
	    // file order.
	    if (o instanceof X509CertificateHolder)
		certs.add(new JcaX509CertificateConverter()
			  .getCertificate((X509CertificateHolder) o));
	}
	return certs.toArray(new X509Certificate[certs.size()]);
    }

    private static PrivateKey readKey(Reader reader)
	throws IOException
    {
	PEMParser parser = new PEMParser(reader);
	JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
	Object o = null;
	while ((o = parser.readObject()) != null)
	{
	    // Accepts the traditional RSA key-pair form and PKCS#8; an encrypted key matches neither
	    // and ends in the exception below.
	    if (o instanceof PEMKeyPair)
		return converter.getKeyPair((PEMKeyPair) o).getPrivate();
	    if (o instanceof PrivateKeyInfo)
		return converter.getPrivateKey((PrivateKeyInfo) o);
	}
	throw new IOException("No private key found");
    }

    public static X509Certificate decodeCertificate(InputStream is)
	throws IOException, CertificateException
    {
	X509Certificate[] certs = readCertificates(new InputStreamReader(is));
	if (certs.length == 0)
	    throw new CertificateException("No certificate found");
	return certs[0];
    }

    public static PrivateKey decodePrivateKey(InputStream is)
	throws IOException
    {
	return readKey(new InputStreamReader(is));
    }

    /** Every certificate of a PEM file, null if it holds none */
    public static X509Certificate[] loadTrustedCertificates(String file)
	throws IOException, CertificateException
    {
	Reader reader = new FileReader(file);
	try
	{
	    X509Certificate[] certs = readCertificates(reader);
	    // A file without certificates gives null, so checkCertificates would reject every chain.
	    return certs.length == 0 ? null : certs;
	}
	finally
	{
	    reader.close();
	}
    }

    public static X509Certificate loadUserCertificate(String file)
	throws IOException, CertificateException
    {
	Reader reader = new FileReader(file);
	try
	{
	    X509Certificate[] certs = readCertificates(reader);
	    if (certs.length == 0)
		throw new CertificateException("No certificate in " + file);
	    // Only the first certificate is returned; for a proxy file that is the proxy itself.
	    return certs[0];
	}
	finally
	{
	    reader.close();
	}
    }

    public static PrivateKey loadUserKey(String file)
	throws IOException
    {
	Reader reader = new FileReader(file);
	try
	{
	    return readKey(reader);
	}
	finally
	{
	    reader.close();
	}
    }
}
