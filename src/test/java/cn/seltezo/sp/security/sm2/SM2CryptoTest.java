/*
 * Checks SM2 signing and encryption against themselves, against a certificate and key made by
 * openssl and loaded from test resources, and against damaged or forged input. Signatures go
 * through the standard Signature API by the name SM3withSM2. Encryption goes through CipherAgent,
 * which also carries an RSA round trip. The static block builds a TestData only for its
 * constructor's side effects, since the instance is dropped, and this runs before any test method.
 */
package cn.seltezo.sp.security.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.junit.Test;

import cn.seltezo.sp.TestData;
import cn.seltezo.sp.crypto.CipherAgent;

public class SM2CryptoTest {
	static {
		new TestData();
	}

	/**
	 * Uses a fresh Signature on every call, so no state is carried over from an earlier sign or
	 * verify.
	 */
	private static boolean verify(PublicKey key, byte[] msg, byte[] sig) throws Exception {
		Signature s = Signature.getInstance("SM3withSM2");
		s.initVerify(key);
		s.update(msg);
		return s.verify(sig);
	}

	@Test
	public void signaturesAreMadeAndChecked() throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("SM2").generateKeyPair();
		Signature s = Signature.getInstance("SM3withSM2");
		s.initSign(kp.getPrivate());
		s.update("message".getBytes());
		byte[] sig = s.sign();
		assertTrue(verify(kp.getPublic(), "message".getBytes(), sig));
		// A single changed letter in the message must make the same signature fail.
		assertFalse(verify(kp.getPublic(), "messagE".getBytes(), sig));
		// The public key of a second, freshly generated pair must not accept a signature made with
		// the first pair's private key.
		assertFalse(verify(KeyPairGenerator.getInstance("SM2").generateKeyPair().getPublic(), "message".getBytes(), sig));
	}

	@Test
	public void opensslSignatureVerifies() throws Exception {
		// TestData.pem gives the DER bytes behind the PEM text, which the ASN.1 parser reads as a
		// certificate.
		X509CertificateStructure cert = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(TestData.pem("sm2-ca.pem")));
		PublicKey key = new SM2PublicKeyImpl(cert.getSubjectPublicKeyInfo().getDEREncoded());
		// The certificate's signature covers the DER encoding of its TBS part, so those bytes are
		// the message checked against the signature field.
		byte[] tbs = cert.getTBSCertificate().getDEREncoded();
		assertTrue(verify(key, tbs, cert.getSignature().getBytes()));
		// The key openssl signed with verifies this library's signatures too.
		Signature s = Signature.getInstance("SM3withSM2");
		s.initSign(new SM2PrivateKeyImpl(TestData.pem("sm2-key.pem")));
		s.update(tbs);
		assertTrue(verify(key, tbs, s.sign()));
	}

	/**
	 * Passes the whole input in one update and then finishes, so the result is the full output of
	 * one operation.
	 */
	private static byte[] crypt(String transformation, int mode, java.security.Key key, byte[] in) throws Exception {
		CipherAgent agent = CipherAgent.getInstance(transformation);
		agent.init(mode, key);
		agent.update(in);
		return agent.doFinal();
	}

	@Test
	public void encryptionRoundTripsAndRefusesDamage() throws Exception {
		// This is 55 bytes, more than the 32 bytes of one SM3 output, so SM2's key derivation must
		// produce more than one digest block of key stream.
		byte[] plain = "a message longer than one SM3 block of thirty-two bytes".getBytes();
		KeyPair kp = KeyPairGenerator.getInstance("SM2").generateKeyPair();
		byte[] c = crypt("SM2/None/NoPadding", Cipher.ENCRYPT_MODE, kp.getPublic(), plain);
		assertArrayEquals(plain, crypt("SM2/None/NoPadding", Cipher.DECRYPT_MODE, kp.getPrivate(), c));
		// Flipping the lowest bit of the last byte must make decryption throw BadPaddingException
		// instead of returning altered plain text.
		c[c.length - 1] ^= 1;
		try {
			crypt("SM2/None/NoPadding", Cipher.DECRYPT_MODE, kp.getPrivate(), c);
			fail("damaged ciphertext accepted");
		} catch (BadPaddingException expected) {
		}

		// The same CipherAgent path handles RSA, and the 55-byte message fits under the 117-byte
		// PKCS#1 limit of a 1024-bit key (128 minus 11).
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(1024);
		kp = rsa.generateKeyPair();
		c = crypt("RSA/None/PKCS1Padding", Cipher.ENCRYPT_MODE, kp.getPublic(), plain);
		assertArrayEquals(plain, crypt("RSA/None/PKCS1Padding", Cipher.DECRYPT_MODE, kp.getPrivate(), c));
	}

	@Test
	public void ciphertextPointOffTheCurveIsRefused() throws Exception {
		SM2PrivateKey key = (SM2PrivateKey) KeyPairGenerator.getInstance("SM2").generateKeyPair().getPrivate();
		// (Gx, Gy + 1) is not on the curve; C3 of the empty message is made with [d]C1 as a sender would.
		org.bouncycastle.math.ec.ECPoint c1 = SM2ParamUtil.ecc_curve.createPoint(SM2ParamUtil.ecc_gx,
				SM2ParamUtil.ecc_gy.add(SM2ParamUtil.ONE), false);
		// The shared point [d]C1 is computed the way a sender would, so C3 below is valid for this
		// C1, and the only thing wrong with the ciphertext is that C1 is off the curve.
		org.bouncycastle.math.ec.ECPoint p2 = c1.multiply(key.getD());
		java.security.MessageDigest sm3 = java.security.MessageDigest.getInstance("SM3");
		// With an empty message, the hash input is x2 followed directly by y2.
		sm3.update(SM2Signature.toBytes(p2.getX().toBigInteger()));
		byte[] c3 = sm3.digest(SM2Signature.toBytes(p2.getY().toBigInteger()));
		// 65 bytes is the uncompressed encoding of a 256-bit point (one prefix byte plus two
		// 32-byte coordinates), and the copy is widened by 32 zero bytes that C3 then fills.
		byte[] c = java.util.Arrays.copyOf(c1.getEncoded(), 65 + 32);
		System.arraycopy(c3, 0, c, 65, 32);
		try {
			crypt("SM2/None/NoPadding", Cipher.DECRYPT_MODE, key, c);
			fail("point off the curve accepted");
		} catch (BadPaddingException expected) {
		}
	}

	@Test
	public void opensslPKCS8KeyIsRoutedToSM2() throws Exception {
		// A PKCS#8 file that openssl wrote for an SM2 key must come back as SM2PrivateKeyImpl,
		// both from the PKCS8Key parser and from KeyEncoderAndDecoder.
		PrivateKey key = cn.seltezo.sp.security.pkcs.PKCS8Key.parseKey(new java.io.ByteArrayInputStream(TestData.pem("sm2-key.pem")));
		assertTrue(key instanceof SM2PrivateKeyImpl);
		key = cn.seltezo.sp.util.KeyEncoderAndDecoder.decodePrivateKey(TestData.pem("sm2-key.pem"), "SM2");
		assertTrue(key instanceof SM2PrivateKeyImpl);
	}
}
