/*
 * Checks SM2 key handling: the generator of the SelteZo provider, encoding and parsing of private
 * and public keys, KeyFactory conversion from encoded and SM2-specific specs, reading an openssl
 * key, range checks on d and on the public point, and refusal of keys and specs on any other
 * curve. Keys made here are turned into encodings and read back, and the values of d and W are
 * compared after each step.
 */
package cn.seltezo.sp.security.sm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

import cn.seltezo.sp.TestData;

public class SM2KeyTest {
	static {
		new TestData();
	}

	/** d of the key openssl made in sm2-key.pem */
	static final BigInteger OPENSSL_D = new BigInteger("F160B149DDF3F993280434DFFAFF9585BE36A3A9BD3DBA876C14D3C0B11F460F", 16);

	@Test
	public void keyPairGeneratorMakes256BitPairsOnly() throws Exception {
		// The provider is named explicitly, so these are the SelteZo classes and not some other
		// registered SM2 implementation.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", "SelteZo");
		kpg.initialize(256);
		KeyPair kp = kpg.generateKeyPair();
		assertEquals(256, ((SM2PrivateKey) kp.getPrivate()).getD().bitLength());
		assertEquals("SM2", kp.getPublic().getAlgorithm());
		try {
			// Only a 256-bit size is accepted, and 384 must fail with InvalidParameterException.
			kpg.initialize(384);
			fail("384 bits accepted");
		} catch (InvalidParameterException expected) {
		}
	}

	@Test
	public void keysAreEncodedAndReadBack() throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("SM2", "SelteZo").generateKeyPair();
		SM2PrivateKeyImpl priv = new SM2PrivateKeyImpl(kp.getPrivate().getEncoded());
		assertEquals(((SM2PrivateKey) kp.getPrivate()).getD(), priv.getD());
		// toString must not print d in decimal.
		assertFalse(priv.toString().contains(priv.getD().toString()));
		SM2PublicKeyImpl pub = new SM2PublicKeyImpl(kp.getPublic().getEncoded());
		assertEquals(((SM2PublicKeyImpl) kp.getPublic()).getW(), pub.getW());

		// Private keys are compared with equals, while public keys are compared by their point W.
		KeyFactory kf = KeyFactory.getInstance("SM2", "SelteZo");
		assertEquals(priv, kf.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded())));
		assertEquals(pub.getW(), ((SM2PublicKey) kf.generatePublic(new X509EncodedKeySpec(pub.getEncoded()))).getW());
		// The SM2 specs pair d or W with SM2ParamUtil.ecParameterSpec, the parameter object SM2
		// keys are expected to carry.
		assertEquals(priv, kf.generatePrivate(new SM2PrivateKeySpec(priv.getD(), SM2ParamUtil.ecParameterSpec)));
		assertEquals(pub.getW(), ((SM2PublicKey) kf.generatePublic(new SM2PublicKeySpec(pub.getW(), SM2ParamUtil.ecParameterSpec))).getW());
	}

	@Test
	public void opensslKeyIsReadBack() throws Exception {
		SM2PrivateKeyImpl key = new SM2PrivateKeyImpl(TestData.pem("sm2-key.pem"));
		assertEquals(OPENSSL_D, key.getD());
		// The key file's SM2 curve OID gives the one SM2 spec instance.
		assertTrue(SM2ParamUtil.isSM2Params(key.getParams()));
	}

	@Test
	public void newInstanceChecksTheRange() throws Exception {
		// The accepted range of d is 1 to n-2, so n-2 is the largest value that passes.
		BigInteger max = SM2ParamUtil.ecc_n.subtract(BigInteger.valueOf(2));
		assertEquals(max, SM2PrivateKeyImpl.newInstance(max).getD());
		// Each of null, 0, -1 and n-1 (one past the maximum) must be refused with
		// InvalidKeyException.
		for (BigInteger d : new BigInteger[] {null, BigInteger.ZERO, BigInteger.ONE.negate(), max.add(BigInteger.ONE)}) {
			try {
				SM2PrivateKeyImpl.newInstance(d);
				fail("accepted " + d);
			} catch (InvalidKeyException expected) {
			}
		}
		try {
			// A null public point is refused in the same way.
			SM2PublicKeyImpl.newInstance(null);
			fail("null point accepted");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void otherCurvesAreRefused() throws Exception {
		// The P-256 parameters come from the JCA "EC" AlgorithmParameters, so they describe a
		// valid curve that is not SM2.
		AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
		ap.init(new ECGenParameterSpec("secp256r1"));
		ECParameterSpec p256 = ap.getParameterSpec(ECParameterSpec.class);
		try {
			// The spec constructors reject a non-SM2 curve with InvalidKeySpecException even
			// though d = 1 lies in range.
			new SM2PrivateKeySpec(BigInteger.ONE, p256);
			fail("P-256 private spec accepted");
		} catch (InvalidKeySpecException expected) {
		}
		try {
			new SM2PublicKeySpec(p256.getGenerator(), p256);
			fail("P-256 public spec accepted");
		} catch (InvalidKeySpecException expected) {
		}
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		ec.initialize(p256);
		KeyPair kp = ec.generateKeyPair();
		try {
			// Encoded keys on another curve fail with InvalidKeyException instead, when the SM2
			// key classes parse them.
			new SM2PrivateKeyImpl(kp.getPrivate().getEncoded());
			fail("P-256 private key accepted");
		} catch (InvalidKeyException expected) {
		}
		try {
			new SM2PublicKeyImpl(kp.getPublic().getEncoded());
			fail("P-256 public key accepted");
		} catch (InvalidKeyException expected) {
		}
	}
}
