/*
 * Runs FileServer and Jaft in SSL mode with the test CA's credentials, where the default identity
 * Alice maps through the dgmap file to the account running the tests. The tests check the mapping
 * rules and the refusal of unmapped, foreign, forged and wrongly named peers. They also cover
 * loading proxies from PKCS#12, saving them as PEM and delegating them. The server and the map
 * file are shared, so each test that edits dgmap puts its text back in finally. The one test that
 * changes PConfig's properties restores the shared credentials with useCredentials.
 */
package fentatix;

import static fentatix.TestSetup.assertSameFile;
import static fentatix.TestSetup.credential;
import static fentatix.TestSetup.randomFile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fentatix.apps.Jaft;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

/** FileServer and Jaft in their default SSL mode, and the grid proxies. */
@Timeout(120)
class SecurityTest {
	static int port;
	/**
	 * Every mapping assertion compares against this account, because useCredentials maps Alice to
	 * it.
	 */
	static String user = System.getProperty("user.name");

	@TempDir
	static Path conf;
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		TestSetup.useCredentials(conf);
		port = TestSetup.startFileServer();
	}

	static String cred(String name) throws Exception {
		return credential(name).toString();
	}

	@Test
	void jaftMovesFilesForTheMappedUser() throws Exception {
		Path src = randomFile(dir.resolve("src.bin"), 600000);
		String out = TestSetup.stdout(() -> Jaft.main(new String[] { "-s", "-n", "3", "-P", "" + port,
				dir.resolve("got.bin").toString(), "localhost:" + src, "get" }));
		// The client's output must report the remote account chosen by the map.
		assertTrue(out.contains("This connection is mapped to user <" + user + "> remotely"), out);
		assertSameFile(src, dir.resolve("got.bin"));
		Jaft.main(new String[] { "-P", "" + port, src.toString(), "localhost:" + dir.resolve("put.bin"), "put" });
		assertSameFile(src, dir.resolve("put.bin"));
	}

	@Test
	void mapFileTakesTheCommaFormAndEmailAddresses() throws Exception {
		Path map = conf.resolve("dgmap");
		String slash = Files.readString(map);
		// The new map holds a comment line, a comma-form name whose quoted value itself has a
		// comma, Alice in comma form, and Eve in slash form with an Email part. Both Alice and Eve
		// map to the test account.
		Files.writeString(map, "# grid users\n\"/C=UK/O=Grid, Inc./CN=Carol\" carol\n\"CN=Alice, O=Grid, C=UK\" " + user
				+ "\n\"/C=UK/O=Grid/CN=Eve/Email=eve@example.org\" " + user + "\n");
		try {
			for (FileClient fc : new FileClient[] { new FileClient("localhost", port, 1),
					new FileClient("localhost", port, 1, userProxy("evecert.pem")) }) {
				// The default credential (Alice) and Eve's own certificate must each map to the
				// test account.
				assertEquals(user, fc.remoteMappedUserName());
				fc.disconnect();
			}
		} finally {
			Files.writeString(map, slash);
		}
	}

	@Test
	void unmappedAndForeignClientsGetNoFileNorStop() throws Exception {
		Path src = randomFile(dir.resolve("src.bin"), 100);
		// Bob is certified by the test CA but absent from the map, so he connects but is refused
		// with UNKNOWN USER, and no file is written.
		Proxy bob = Proxy.load(cred("bobcert.pem"), cred("cacert.pem"));
		FileClient fc = new FileClient("localhost", port, 2, bob);
		IOException e = assertThrows(IOException.class, () -> fc.get(src.toString(), dir.resolve("bob").toString(), false, false, false));
		assertTrue(e.getMessage().contains("UNKNOWN USER"), e.getMessage());
		assertFalse(Files.exists(dir.resolve("bob")));
		// A user of another CA is refused while the connection is still being made.
		assertThrows(IOException.class, () -> new FileClient("localhost", port, 2, userProxy("othercert.pem")));

		// mapped to another user, Bob may not stop the server
		Path map = conf.resolve("dgmap");
		String alice = Files.readString(map);
		// Bob is now mapped to nobody, which lets him in, and his SHUTDOWN request must still
		// leave the server running; the next client checks this.
		Files.writeString(map, "\"/C=UK/O=Grid/CN=Bob\" nobody\n", StandardOpenOption.APPEND);
		try {
			TestSetup.askToShutDown(port, bob);
		} finally {
			Files.writeString(map, alice);
		}
		FileClient still = new FileClient("localhost", port, 1);
		assertEquals(user, still.remoteMappedUserName());
		still.disconnect();
	}

	@Test
	void chainsAndServersAreWhatTheyName() throws Exception {
		// a user's certificate signs only proxies named after it: Eve cannot be Alice
		X509Certificate eve = SecurityUtil.loadUserCertificate(cred("evecert.pem"));
		KeyPair kp = SecurityUtil.generateKeyPair("RSA", 2048);
		// The forged proxy is signed with Eve's key but named after Alice. A chain of [forged,
		// eve] must not be accepted as Alice.
		X509Certificate forged = SecurityUtil.createCertificate(new iaik.x509.X509Certificate(eve),
				new Name(new X500Name("C=UK,O=Grid,CN=Alice")), kp.getPublic(), name(eve),
				SecurityUtil.loadUserKey(cred("evecert.pem")), 1);
		Proxy asAlice = new Proxy(kp.getPrivate(), new X509Certificate[] { forged, eve });
		assertThrows(IOException.class, () -> new FileClient("localhost", port, 1, asAlice));

		// a server's certificate must name its host: Bob's names none
		Properties p = new Properties();
		// Bob's certificate and key serve as a second server's credentials, and they name no host.
		p.setProperty("server.fentatix.servercert", cred("bobcert.pem"));
		p.setProperty("server.fentatix.serverkey", cred("bobcert.pem"));
		p.setProperty("server.fentatix.cacert", cred("cacert.pem"));
		PConfig.setProperties(p);
		int bobPort = TestSetup.startFileServer();
		// PConfig's properties are global, so the shared credentials are restored before the
		// client connects.
		TestSetup.useCredentials(conf);
		IOException e = assertThrows(IOException.class, () -> new FileClient("localhost", bobPort, 1));
		// The client must reject the server, because its certificate does not match localhost.
		assertTrue(e.getMessage().contains("is not for host localhost"), e.getMessage());

		// the SSL listener keeps its bind address; an SSL client with a local address says it is SSL
		PServerSocket bound = new PServerSocket(TestSetup.freePort(), 5, InetAddress.getLoopbackAddress());
		// The listener must report the loopback address it was bound to.
		assertEquals(InetAddress.getLoopbackAddress(), bound.getInetAddress());
		bound.close();
		// An SSL client socket given an explicit local address must connect to the SSL server and
		// close within 30 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new PClientSSLSocket(InetAddress.getByName("localhost"),
				port, InetAddress.getLoopbackAddress(), 0, 2).close());
	}

	static Name name(X509Certificate cert) {
		// The subject is rebuilt from its encoded form as the name type used for signing.
		return new Name(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
	}

	// a user's certificate and key as a proxy (othercert.pem: a user of another CA)
	static Proxy userProxy(String name) throws Exception {
		// The key and the one certificate both come from the same PEM file, so the chain has a
		// single entry.
		return new Proxy(SecurityUtil.loadUserKey(cred(name)),
				new X509Certificate[] { SecurityUtil.loadUserCertificate(cred(name)) });
	}

	@Test
	void proxiesFromPkcs12SavedAndDelegated() throws Exception {
		// A wrong password must fail with CertificateException.
		assertThrows(CertificateException.class, () -> Proxy.loadPKCS12File(cred("usercert.p12"), "wrong", false));
		Proxy p = Proxy.loadPKCS12File(cred("usercert.p12"), "secret", false);
		X509Certificate alice = SecurityUtil.loadUserCertificate(cred("usercert.pem"));
		X509Certificate ca = SecurityUtil.loadUserCertificate(cred("cacert.pem"));
		assertEquals(alice, p.getUserCert());
		// The proxy's subject is Alice's name with one more CN added in front.
		assertEquals("CN=Alice's proxy,CN=Alice,O=Grid,C=UK", p.getProxyCert().getSubjectX500Principal().getName());
		SecurityUtil.checkCertificates(p.getCertificateChain());
		// The check must reject a chain from a user of another CA.
		assertThrows(CertificateException.class, () -> SecurityUtil.checkCertificates(userProxy("othercert.pem").getCertificateChain()));

		Path file = dir.resolve("proxy.pem");
		p.saveProxy(file.toString());
		Proxy saved = Proxy.load(file.toString(), cred("cacert.pem"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		saved.delegate(out);
		// Newlines become spaces as in SOAP text; formatSoapProxyString must turn that back into a
		// loadable proxy.
		String soap = out.toString().replace('\n', ' ');
		Proxy delegated = Proxy.load(new ByteArrayInputStream(Proxy.formatSoapProxyString(soap).getBytes()));
		for (Proxy q : new Proxy[] { saved, delegated }) {
			assertEquals(p.getProxyCert(), q.getProxyCert());
			assertEquals(alice, q.getUserCert());
			// Both the saved and the delegated proxy must keep the proxy certificate, Alice and
			// the CA at index 2, along with the same private key.
			assertEquals(ca, q.getCertificateChain()[2]);
			assertEquals(2, q.getNumberOfCertificates());
			assertTrue(q.isValid());
			assertArrayEquals(p.getPrivateKey().getEncoded(), q.getPrivateKey().getEncoded());
		}

		// The delegated proxy must still authenticate as Alice and map to the test account.
		FileClient fc = new FileClient("localhost", port, 1, delegated);
		assertEquals(user, fc.remoteMappedUserName());
		fc.disconnect();

		// a line of base64 may hold the letters END: only an -----END line ends a block
		Name proxyName = name(alice);
		proxyName.addRDN(ObjectID.commonName, "proxy");
		KeyPair kp = SecurityUtil.generateKeyPair("RSA", 1024);
		PrivateKey aliceKey = SecurityUtil.loadUserKey(cred("usercert.pem"));
		// New proxy certificates are made with the same key pair until the PEM file has a base64
		// line containing END. Delegating and loading that file must still give Alice's
		// certificate.
		do {
			X509Certificate cert = SecurityUtil.createCertificate(new iaik.x509.X509Certificate(alice), proxyName,
					kp.getPublic(), name(alice), aliceKey, 1);
			SecurityUtil.writeProxyFile(cert, kp.getPrivate(), new X509Certificate[] { cert, alice }, file.toString());
		} while (Files.readAllLines(file).stream().noneMatch(l -> !l.startsWith("-----") && l.contains("END")));
		out.reset();
		Proxy.load(file.toString(), cred("cacert.pem")).delegate(out);
		assertEquals(alice, Proxy.load(new ByteArrayInputStream(out.toByteArray())).getUserCert());
	}

	@Test
	void x509CertLoadsAndNeedsACaFile() throws Exception {
		// usercert.pem serves as both certificate and key file; the CA file yields exactly one
		// trusted certificate.
		X509Cert c = X509Cert.load(cred("usercert.pem"), cred("usercert.pem"), cred("cacert.pem"));
		assertEquals("CN=Alice,O=Grid,C=UK", c.getUserCertificate().getSubjectX500Principal().getName());
		assertNotNull(c.getPrivateKey());
		assertEquals(1, c.getTrustedCertificates().length);
		// Without a key file and a CA file, loading fails with IOException.
		assertThrows(IOException.class, () -> X509Cert.load(cred("usercert.pem"), null, null));
	}
}
