/*
 * Tests how SecurityUtils loads and caches key stores, creates certificate requests and their PEM
 * text, and stores a signing key with its certificate. The default store at ~/Experitest/.keystore
 * is deleted and loaded once before all tests, using the password from the xign.keystore.password
 * property. Later tests compare against that instance and read back the file it writes.
 */
package xign.keystore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SecurityUtilsTest {

	private static final String home = System.getProperty("user.home");
	private static final String keystorePath = home + "/Experitest/.keystore";
	private static final String keystorePass = System.getProperty("xign.keystore.password");
	/**
	 * Instance returned by the first load of the default store, used to check what
	 * getOrLoadKeyStore(null, null) returns.
	 */
	private static KeyStore firstLoaded;

	@BeforeAll
	static void loadDefaultKeyStore() throws Exception {
		new File(keystorePath).delete();
		firstLoaded = SecurityUtils.loadKeyStore(keystorePath, keystorePass);
	}

	@Test
	void keyStoresAreCreatedAndLoadedOnce() throws Exception {
		File file = new File(home, "stores/test.p12");
		file.delete();
		KeyStore keyStore = SecurityUtils.loadKeyStore(file.getPath(), "secret");
		// Loading a missing path creates the file and an empty PKCS12 store.
		assertTrue(file.isFile());
		assertEquals(0, keyStore.size());
		assertEquals("pkcs12", keyStore.getType());

		// The same file reached through a path containing .. counts as already loaded, so a second
		// load throws instead of returning a new store.
		assertThrows(IllegalStateException.class, () -> SecurityUtils.loadKeyStore(home + "/stores/../stores/test.p12", "secret"));
		// Later lookups by absolute path return the cached instance itself.
		assertSame(keyStore, SecurityUtils.getOrLoadKeyStore(file.getAbsolutePath(), "secret"));
		assertSame(firstLoaded, SecurityUtils.getOrLoadKeyStore(null, null));
	}

	@Test
	void certificateRequestKeepsEscapedSubjectValues() throws Exception {
		// Leading and trailing spaces, commas, plus signs, angle brackets and quotes must each
		// come back unchanged, not split into extra RDNs.
		PKCS10CertificationRequest csr = SecurityUtils.newCertificateRequest(" Acme, Inc. ", "R+D <QA>", "\"Jane\" Doe ", "US").getRight();
		// verify checks the request's signature against the public key it carries.
		assertTrue(csr.verify());

		X500Name subject = X500Name.getInstance(csr.getCertificationRequestInfo().getSubject());
		assertEquals("\"Jane\" Doe ", onlyValue(subject, BCStyle.CN));
		assertEquals("R+D <QA>", onlyValue(subject, BCStyle.OU));
		assertEquals(" Acme, Inc. ", onlyValue(subject, BCStyle.O));
		assertEquals("US", onlyValue(subject, BCStyle.C));
	}

	private static String onlyValue(X500Name subject, ASN1ObjectIdentifier attribute) {
		// Each attribute must appear exactly once in the subject.
		assertEquals(1, subject.getRDNs(attribute).length);
		return subject.getRDNs(attribute)[0].getFirst().getValue().toString();
	}

	@Test
	void certificateRequestPemDecodesToTheRequest() throws Exception {
		PKCS10CertificationRequest csr = SecurityUtils.newCertificateRequest("Acme", "QA", "Jane", "US").getRight();
		String pem = SecurityUtils.CertificateRequestToString(csr);

		PemObject decoded = new PemReader(new StringReader(pem)).readPemObject();
		assertEquals("CERTIFICATE REQUEST", decoded.getType());
		// The PEM body must decode to the request's exact DER bytes.
		assertArrayEquals(csr.getEncoded(), decoded.getContent());
	}

	@Test
	void signingKeyIsStoredInTheDefaultKeyStore() throws Exception {
		Pair<PrivateKey, PKCS10CertificationRequest> request = SecurityUtils.newCertificateRequest("Acme", "QA", "Jane", "US");
		X500Name subject = new X500Name("CN=Jane");
		Date now = new Date();
		// Self-signed certificate valid for one day (86400000 ms), signed with the request's
		// private key.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
				now, new Date(now.getTime() + 86400000L), subject, request.getRight().getPublicKey())
				.build(new JcaContentSignerBuilder("SHA256WithRSA").build(request.getLeft())));
		SecurityUtils.storeP12(request.getLeft(), cert);

		KeyStore stored = KeyStore.getInstance("pkcs12");
		try (FileInputStream fis = new FileInputStream(keystorePath))
		{
			stored.load(fis, keystorePass.toCharArray());
		}
		// The entry alias is DevelopmentCertForTester, and the key password equals the store
		// password.
		assertEquals(request.getLeft(), stored.getKey("DevelopmentCertForTester", keystorePass.toCharArray()));
		assertEquals(cert, stored.getCertificate("DevelopmentCertForTester"));
	}
}
