/*
 * Handles PKCS#12 keystores and certificate signing requests. Loaded keystores are cached by
 * canonical path, and the first one loaded becomes the default that storeP12 writes into.
 * newCertificateRequest makes an RSA key pair and a CSR whose subject values are DN-escaped, and
 * CertificateRequestToString PEM-encodes that CSR. The BouncyCastle provider is registered once
 * when the class loads.
 */
package xign.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.util.io.pem.PemObject;

public class SecurityUtils
{
	/**
	 * Insertion order matters: getOrLoadKeyStore(null, …) returns the first entry put here.
	 */
	private static LinkedHashMap<String, KeyStore> localKeystoresMap = new LinkedHashMap<String, KeyStore>(1);
	/**
	 * storeP12 always writes here, even if the default keystore was loaded from another path.
	 */
	private static String keystorePath = new File(new File(new File(System.getProperty("user.home")), "Experitest"), ".keystore").getAbsolutePath();
	/**
	 * Overridable through the xign.keystore.password system property; used to protect entries and
	 * the file in storeP12.
	 */
	private static String keystorePass = System.getProperty("xign.keystore.password", "123456");
	
	static
	{
		// Runs once at class load, so BouncyCastle algorithms are available to every method below.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Each canonical path may be loaded only once; a second call for the same file throws
	 * IllegalStateException, and getOrLoadKeyStore is the way to reuse a cached one.
	 */
	public synchronized static KeyStore loadKeyStore(String path, String password) throws IllegalStateException, KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException
	{
		// Canonicalising makes different spellings of the same file share one map entry.
		final String canonicalPath = new File(path).getCanonicalPath();
		
		if (localKeystoresMap.get(canonicalPath) == null)
		{
			final KeyStore keystore = KeyStore.getInstance("pkcs12");
			if (new File(canonicalPath).isFile())
			{
				try (FileInputStream fis = new FileInputStream(canonicalPath))
				{
					// A wrong password makes load throw, and nothing is cached.
					keystore.load(fis, password.toCharArray());
				}
			} else
			{
				// A missing file gets an empty keystore that is saved at once, creating parent
				// directories, so the path exists afterwards.
				keystore.load(null, null);
				new File(canonicalPath).getParentFile().mkdirs();
				try (FileOutputStream fos = new FileOutputStream(canonicalPath))
				{
					keystore.store(fos, password.toCharArray());
				}
			}
			localKeystoresMap.put(canonicalPath, keystore);
			return keystore;
			
		} else
		{
			throw new IllegalStateException("Keystore already loaded");
		}		
	}
	
	/** @param path null for the first loaded keystore. */
	public static KeyStore getOrLoadKeyStore(String path, String password) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		// The password is ignored here; if no keystore was loaded yet, next() throws
		// NoSuchElementException.
		if (path == null)
			return localKeystoresMap.entrySet().iterator().next().getValue();
		
		final String canonicalPath = new File(path).getCanonicalPath();
		if (localKeystoresMap.containsKey(canonicalPath))
			return localKeystoresMap.get(canonicalPath);
		else
			return loadKeyStore(path, password);
	}

	/*
		Distinguished name values escape the characters , = + < > # ; " \
		anywhere, and space and CR only at the beginning or end of the value.
	 */
	private static boolean isWhitespace(char c)
	{
		// Only space and carriage return count, per the DN rule above.
		return c == ' ' || c == '\r';
	}

	private static String escapeStringValue(String val) {
		String escapees = ",=+<>#;\"\\";
		char[] chars = val.toCharArray();
		StringBuffer buf = new StringBuffer(2 * val.length());

		// lead ends at the first non-whitespace index and trail at the last. For " a,b " lead is 1
		// and trail is 3, giving "\ a\,b\ ". An all-whitespace value leaves lead at length and
		// trail at -1, so every character is escaped.
		var lead = 0;
		while((lead < chars.length)&&(isWhitespace(chars[lead]))) lead = lead + 1;
		var trail = chars.length - 1;
		while ((trail >= 0) && (isWhitespace(chars[trail]))) trail = trail - 1;

		for(var i = 0; i < chars.length; i++) {
			char c = chars[i];
			// One backslash goes before each char outside [lead, trail] or in escapees.
			if(( (i < lead) || (i > trail) ) || (escapees.indexOf(c) >= 0))    //Leading or trailing whitespace, or a special character
				buf.append('\\');
			buf.append(c);
		}
		return new String(buf);
	}

	public static Pair<PrivateKey, PKCS10CertificationRequest> newCertificateRequest(String organization, String organizationUnit, String name, String country) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA key seeded from a new SecureRandom.
		keyGen.initialize(2048, new SecureRandom());
		KeyPair keypair = keyGen.generateKeyPair();
		PublicKey publicKey = keypair.getPublic();
		PrivateKey privateKey = keypair.getPrivate();
		String sigAlg = "SHA512WithRSA";

		/* Subject values must have special characters escaped with a backslash,
		   e.g. a comma or a plus inside a value.
		 */
		var commonName = escapeStringValue (name) ;
		var orgUnit = escapeStringValue (organizationUnit) ;
		var org = escapeStringValue (organization) ;
		var countryName = escapeStringValue (country) ;
		// Comma-separated RDNs in CN, OU, O, C order; escaping keeps a comma inside a value from
		// splitting an RDN.
		var subjectName =  "CN="+ commonName +", OU="+ orgUnit +", O="+ org +", C="+ countryName;
		var subjectDN = new  X500Principal(subjectName);


		// The CSR is signed with the new private key and carries no extra attributes (null).
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(sigAlg,subjectDN,publicKey, null, privateKey);
		// The caller must keep the private key to pair it later with the issued certificate, for
		// example in storeP12.
		return new MutablePair<PrivateKey, PKCS10CertificationRequest>(privateKey, csr);
	}
	
	public static String CertificateRequestToString(PKCS10CertificationRequest csr) throws IOException
	{
		// The type string becomes the BEGIN/END CERTIFICATE REQUEST header of the PEM block.
		PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
		
		StringWriter writer = new StringWriter();
		PEMWriter pemWriter = new PEMWriter(writer);
		pemWriter.writeObject(pemObject);
		// Closing flushes PEMWriter's buffer into the StringWriter before toString reads it.
		pemWriter.close();
		writer.close();
		
		return writer.toString();
	}
	
	// Adds the key and certificate to the first loaded keystore and writes it to the default keystore path.
	public static void storeP12(PrivateKey key, Certificate cert) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		// Uses the first loaded keystore, so some keystore must have been loaded beforehand.
		KeyStore keyStore = getOrLoadKeyStore(null, null);
		// Fixed alias: an existing entry with the same alias is replaced, and the key is protected
		// with keystorePass.
		keyStore.setKeyEntry("DevelopmentCertForTester", key, keystorePass.toCharArray(), new Certificate[]{cert});
		try(FileOutputStream fos = new FileOutputStream(keystorePath))
		{
			keyStore.store(fos, keystorePass.toCharArray());
		}
	}
}
