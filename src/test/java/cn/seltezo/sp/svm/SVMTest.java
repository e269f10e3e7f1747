/*
 * Exercises SVM's signing, verification and encryption helpers for RSA and SM2 keys with
 * self-signed certificates from TestData. Raw signatures are checked with default and named
 * algorithms. PKCS#7 signatures are checked both attached and detached, including one made by
 * Bouncy Castle with signed attributes. Envelope encryption is checked to a certificate and to a
 * bare public key.
 */
package cn.seltezo.sp.svm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.SignatureException;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;

import org.junit.Test;

import cn.seltezo.sp.TestData;
import cn.seltezo.sp.x509.X509Certificate;

public class SVMTest {
	static {
		new TestData();
	}

	private static final byte[] PLAIN = "plain text".getBytes();

	/**
	 * Subject and issuer are the same and the signing key is the pair's own private key, so the
	 * certificate verifies under its own public key.
	 */
	private static X509Certificate selfSigned(KeyPair kp) throws Exception {
		return TestData.cert("CN=Signer", kp.getPublic(), "CN=Signer", kp.getPrivate(), -1, 1, null, null);
	}

	@Test
	public void rawSignaturesWithDefaultAlgorithms() throws Exception {
		for (String alg : new String[] {"RSA", "SM2"}) {
			KeyPair kp = TestData.keyPair(alg);
			X509Certificate cert = selfSigned(kp);
			byte[] sig = SVM.signMessageToRawData(PLAIN, kp.getPrivate());
			// A raw signature verifies against either the certificate or the bare public key.
			assertTrue(alg, SVM.verifyRawSignedData(sig, PLAIN, cert));
			assertTrue(alg, SVM.verifyRawSignedData(sig, PLAIN, kp.getPublic()));
			assertFalse(alg, SVM.verifyRawSignedData(sig, "other".getBytes(), cert));
		}
		KeyPair rsa = TestData.keyPair("RSA");
		byte[] sig = SVM.signMessageToRawData(PLAIN, rsa.getPrivate());
		// A signature made with the default algorithm verifies when SHA256withRSA is named, so
		// SHA256withRSA is the RSA default.
		assertTrue(SVM.verifyRawSignedData(sig, PLAIN, rsa.getPublic(), "SHA256withRSA"));
		sig = SVM.signMessageToRawData(PLAIN, rsa.getPrivate(), "SHA1withRSA");
		// An SHA1withRSA signature must fail under that default.
		assertFalse(SVM.verifyRawSignedData(sig, PLAIN, rsa.getPublic()));
	}

	@Test
	public void pkcs7AttachedAndDetached() throws Exception {
		for (String alg : new String[] {"RSA", "SM2"}) {
			KeyPair kp = TestData.keyPair(alg);
			X509Certificate cert = selfSigned(kp);
			for (boolean attached : new boolean[] {true, false}) {
				byte[] p7 = SVM.signMessageToPKCS7(PLAIN, kp.getPrivate(), null, cert, attached);
				// Verification returns the signer's certificate, which must match the one passed
				// when signing, byte for byte.
				assertArrayEquals(cert.getEncoded(), SVM.verifyPKCS7SignedData(p7, PLAIN).getEncoded());
				if (attached) {
					// Only an attached signature carries its content, so only it can be checked
					// with a null plain text.
					assertEquals("CN=Signer", SVM.verifyPKCS7SignedData(p7, null).getSubjectDNString());
				}
				try {
					// Any exception counts as refusal here, since the exception type is not fixed
					// for a wrong plain text.
					SVM.verifyPKCS7SignedData(p7, "other".getBytes());
					fail(alg + " accepted another plain text");
				} catch (Exception expected) {
				}
			}
		}
	}

	@Test
	public void pkcs7WithSignedAttributes() throws Exception {
		KeyPair kp = TestData.keyPair("RSA");
		X509Certificate cert = selfSigned(kp);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Bouncy Castle's generator adds signed attributes, so the signature covers those
		// attributes and the message digest inside them, not the plain text directly.
		gen.addSigner(kp.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA256);
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// false makes the signature detached, and "BC" names the provider that signs.
		byte[] p7 = gen.generate(new CMSProcessableByteArray(PLAIN), false, "BC").getEncoded();
		assertArrayEquals(cert.getEncoded(), SVM.verifyPKCS7SignedData(p7, PLAIN).getEncoded());
		try {
			// A wrong plain text must raise SignatureException in this signed-attributes case.
			SVM.verifyPKCS7SignedData(p7, "other".getBytes());
			fail("accepted another plain text");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void encryptAndDecrypt() throws Exception {
		for (String alg : new String[] {"RSA", "SM2"}) {
			KeyPair kp = TestData.keyPair(alg);
			byte[] cipher = SVM.encrypt(PLAIN, selfSigned(kp));
			assertArrayEquals(alg, PLAIN, SVM.decrypt(cipher, kp.getPrivate()));
			// The public-key overloads with a null last argument must also round trip.
			assertArrayEquals(alg, PLAIN, SVM.decrypt(SVM.encrypt(PLAIN, kp.getPublic(), null), kp.getPrivate(), null));
		}
	}
}
