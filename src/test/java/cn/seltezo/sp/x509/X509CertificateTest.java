/*
 * Checks the library's X509Certificate and X509CRL, plus CertificateRequest and the Bouncy Castle
 * content signer and verifier adapters, on RSA and SM2. Certificates made by TestData are read
 * back from PEM, DER, a stream, a file, a JCE certificate and a PKCS#7 message, and must give back
 * the same DER each time. Then their names, serial, validity, extensions and issuer checks are
 * tested. CRLs are built with Bouncy Castle, read back the same ways, and asked about revocation.
 */
package cn.seltezo.sp.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import cn.seltezo.sp.TestData;
import cn.seltezo.sp.bc.SimpleContentSigner;
import cn.seltezo.sp.bc.SimpleContentVerifier;
import cn.seltezo.sp.security.sm2.SM2PrivateKeyImpl;
import cn.seltezo.sp.svm.SVM;

public class X509CertificateTest {
	static {
		new TestData();
	}

	/** Written in encoding order; the DN strings give the most specific name first. */
	static final String CA_DN = "C=CN, O=SelteZo, CN=Test CA";
	/**
	 * CA_DN as the DN strings print it, with the most specific name first.
	 */
	static final String CA_NAME = "CN=Test CA, O=SelteZo, C=CN";

	private static String pem(String type, byte[] der) {
		// Puts the whole Base64 text on one line between the markers.
		return "-----BEGIN " + type + "-----\n" + new String(Base64.encode(der)) + "\n-----END " + type + "-----\n";
	}

	private static File file(byte[] bytes) throws Exception {
		// The temp file is deleted when the JVM exits, so tests leave no files behind.
		File f = File.createTempFile("x509", ".der");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	@Test
	public void certificatesAreReadAndDescribed() throws Exception {
		KeyPair ca = TestData.keyPair("RSA");
		KeyPair user = TestData.keyPair("RSA");
		// The last two arguments place a CRL distribution point URL and an account hash in the
		// certificate, and the subject has two OU values in the order Dev, Ops.
		X509Certificate cert = TestData.cert("C=CN, O=SelteZo, OU=Dev, OU=Ops, CN=Alice", user.getPublic(), CA_DN,
				ca.getPrivate(), -1, 1, "http://127.0.0.1/ca.crl", "abcdef");
		byte[] der = cert.getEncoded();
		java.security.cert.X509Certificate jce = (java.security.cert.X509Certificate)
				CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		// The last source is a detached PKCS#7 signature from SVM, from which the signer
		// certificate is taken out.
		for (X509Certificate c : new X509Certificate[] {X509Certificate.getInstance(pem("CERTIFICATE", der)),
				X509Certificate.getInstance(der), X509Certificate.getInstance(new ByteArrayInputStream(der)),
				X509Certificate.getInstanceFromFile(file(der).getPath()), X509Certificate.getInstance(jce),
				X509Certificate.getInstance(SVM.signMessageToPKCS7(der, user.getPrivate(), null, cert, false))}) {
			assertArrayEquals(der, c.getEncoded());
		}
		assertEquals("Alice", cert.getAlias());
		// The printed DN lists names in reverse encoding order, so the two OUs come out as Ops,
		// Dev.
		assertEquals("CN=Alice, OU=Ops, OU=Dev, O=SelteZo, C=CN", cert.getSubjectDNString());
		assertEquals(CA_NAME, cert.getIssuerDNString());
		// getItems returns OU values in the same reversed order as the DN string.
		assertEquals("[Ops, Dev]", cert.getCertSubjectNames().getItems("OU").toString());
		assertEquals("Test CA", cert.getCertIssuerNames().getItem("CN"));
		assertEquals(new BigInteger(cert.getHexSerialNumber(), 16), cert.getSerialNumber());
		// The ICA serial is the serial in upper-case hexadecimal, as BigInteger.toString(16) gives
		// it.
		assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), cert.getICASerialNumber());
		assertTrue(cert.isOnValidPeriod());
		assertEquals("http://127.0.0.1/ca.crl", cert.getCRLDistributionPointURL());
		assertEquals("abcdef", cert.getAccountHash());
		assertEquals(cert.getSerialNumber(), cert.getIssuerAndSerialNumber().getSerialNumber().getValue());
		assertTrue(cert.getCertID().matches("[0-9A-Za-z]+"));

		X509Certificate ca2 = TestData.cert(CA_DN, ca.getPublic(), CA_DN, ca.getPrivate(), -1, 1, null, null);
		assertTrue(cert.verify(ca2));
		// The certificate was signed with the CA's key, so checking it against its own public key
		// must fail.
		assertFalse(cert.verify(cert));
		// A certificate made without a CRL URL or account hash returns null for both.
		assertNull(ca2.getCRLDistributionPointURL());
		assertNull(ca2.getAccountHash());
		// The alias is the CN value; here "Test CA".
		assertEquals("Test CA", ca2.getAlias());
		// Without a CN, SERIALNUMBER gives the alias ahead of O.
		assertEquals("42", TestData.cert("O=SelteZo, SERIALNUMBER=42", ca.getPublic(), CA_DN, ca.getPrivate(), -1, 1, null, null).getAlias());
		// With neither CN nor SERIALNUMBER, the alias falls to O.
		assertEquals("SelteZo", TestData.cert("C=CN, O=SelteZo", ca.getPublic(), CA_DN, ca.getPrivate(), -1, 1, null, null).getAlias());
		assertFalse(ca2.getCertID().equals(cert.getCertID()));
		// The pair -3, -1 puts the whole validity period in the past.
		assertFalse(TestData.cert(CA_DN, ca.getPublic(), CA_DN, ca.getPrivate(), -3, -1, null, null).isOnValidPeriod());

		// Only the attribute E becomes emailAddress in the ICA DN strings.
		X509Certificate named = TestData.cert("C=CN, E=san@example.com, CN=San", ca.getPublic(),
				"C=CN, SURNAME=Zhang, GIVENNAME=San", ca.getPrivate(), -1, 1, null, null);
		// E is printed as emailAddress, while SURNAME and GIVENNAME keep their short names.
		assertEquals("CN=San, emailAddress=san@example.com, C=CN", named.getICASubjectDNString());
		assertEquals("GIVENNAME=San, SURNAME=Zhang, C=CN", named.getICAIssuerDNString());
	}

	@Test
	public void sm2CertificatesVerifyAgainstTheirCA() throws Exception {
		X509Certificate ca = X509Certificate.getInstance(TestData.pem("sm2-ca.pem"));
		assertEquals("SM2", ca.getPublicKey().getAlgorithm());
		// The openssl CA certificate is self-signed, so it verifies against itself.
		assertTrue(ca.verify(ca));
		KeyPair user = TestData.keyPair("SM2");
		// The new certificate's issuer is the CA's subject string, and it is signed with the
		// openssl CA key, so the CA certificate must verify it.
		X509Certificate cert = TestData.cert("CN=Bob", user.getPublic(), ca.getSubjectDNString(),
				new SM2PrivateKeyImpl(TestData.pem("sm2-key.pem")), -1, 1, null, null);
		assertTrue(cert.verify(ca));
		assertFalse(cert.verify(cert));
		assertArrayEquals(user.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
	}

	@Test
	public void crlsAreReadAndTellRevocation() throws Exception {
		KeyPair ca = TestData.keyPair("SM2");
		X509Certificate caCert = TestData.cert(CA_DN, ca.getPublic(), CA_DN, ca.getPrivate(), -1, 1, null, null);
		X509Certificate revoked = TestData.cert("CN=Revoked", ca.getPublic(), CA_DN, ca.getPrivate(), -1, 1, null, null);
		// The CRL's validity runs from one minute ago to one hour ahead, so isOnValidPeriod holds
		// now.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(CA_DN), new Date(System.currentTimeMillis() - 60000));
		builder.setNextUpdate(new Date(System.currentTimeMillis() + 3600000));
		// Lists the revoked certificate's serial number with reason code 1.
		builder.addCRLEntry(revoked.getSerialNumber(), new Date(), 1);
		byte[] der = builder.build(new SimpleContentSigner(ca.getPrivate(), "SM3withSM2")).getEncoded();

		for (X509CRL crl : new X509CRL[] {X509CRL.getInstance(pem("X509 CRL", der)), X509CRL.getInstance(der),
				X509CRL.getInstanceFromFile(file(der).getPath())}) {
			assertArrayEquals(der, crl.getEncoded());
		}
		X509CRL crl = X509CRL.getInstance(der);
		// Both certificates have the same issuer, but only the one entered in the CRL is reported
		// revoked.
		assertTrue(crl.isRevoked(revoked));
		assertFalse(crl.isRevoked(caCert));
		assertTrue(crl.isOnValidPeriod());
		// The CRL issuer prints in the same reversed order as certificate DNs.
		assertEquals(CA_NAME, crl.getIssuerDNString());
		// The result is not asserted, so this line passes only if verify throws nothing.
		crl.verify(caCert.getPublicKey());
	}

	@Test
	public void requestsAndContentSignersVerify() throws Exception {
		for (String alg : new String[] {"RSA", "SM2"}) {
			KeyPair kp = TestData.keyPair(alg);
			CertificateRequest csr = new CertificateRequest("CN=Request, O=SelteZo", kp.getPublic(), kp.getPrivate());
			// The request is rebuilt from its encoding, so the checks below run on parsed data.
			CertificateRequest back = new CertificateRequest(csr.getEncoded());
			assertTrue(alg, back.verify(kp.getPublic(), null));
			// The Bouncy Castle subject string gives the names in encoding order with no spaces,
			// the reverse of the order passed in.
			assertEquals("O=SelteZo,CN=Request", back.getCSRInfo().getSubject().toString());

			String sigAlg = "RSA".equals(alg) ? "SHA1withRSA" : "SM3withSM2";
			SimpleContentSigner signer = new SimpleContentSigner(kp.getPrivate(), sigAlg);
			signer.getOutputStream().write("content".getBytes());
			// The verifier is built from the signer's algorithm identifier, and the one below from
			// the algorithm name, so both constructors are covered.
			SimpleContentVerifier verifier = new SimpleContentVerifier(kp.getPublic(), signer.getAlgorithmIdentifier());
			verifier.getOutputStream().write("content".getBytes());
			assertTrue(verifier.verify(signer.getSignature()));
			verifier = new SimpleContentVerifier(kp.getPublic(), sigAlg);
			verifier.getOutputStream().write("changed".getBytes());
			// Different content written to the verifier must make the same signature fail.
			assertFalse(verifier.verify(signer.getSignature()));
		}
	}
}
