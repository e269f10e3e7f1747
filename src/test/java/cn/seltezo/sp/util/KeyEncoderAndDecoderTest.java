/*
 * Checks KeyEncoderAndDecoder on RSA and SM2 private keys in RAW and PKCS#8 form, on RSA public
 * keys and DESede secret keys, and also MicroSoftRsaPrivateKey's blob layout and PKCS5PaddingUtil.
 * Most cases encode a key, decode the bytes again, and compare the key's numbers; others show
 * which form is chosen when no format is named.
 */
package cn.seltezo.sp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.Test;

import cn.seltezo.sp.TestData;
import cn.seltezo.sp.security.rsa.MicroSoftRsaPrivateKey;
import cn.seltezo.sp.security.sm2.SM2PrivateKey;

public class KeyEncoderAndDecoderTest {
	static {
		new TestData();
	}

	/**
	 * A 1024-bit key fixes the field sizes counted in the blob test below.
	 */
	private static KeyPair rsa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	@Test
	public void rsaPrivateKeysToAndFromRawAndPKCS8() throws Exception {
		KeyPair kp = rsa();
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) kp.getPrivate();
		// The RAW form of the RSA key is decoded as a MicroSoft RSA blob, and the private exponent
		// must survive the round trip.
		byte[] raw = KeyEncoderAndDecoder.encodePrivateKey(key, "RAW");
		assertEquals(key.getPrivateExponent(),
				((RSAPrivateCrtKey) KeyEncoderAndDecoder.decodePrivateKey(raw, "RSA", "RAW")).getPrivateExponent());
		// Bytes that are no PKCS#8 key are read as the RAW blob.
		assertEquals(key.getModulus(), ((RSAPrivateCrtKey) KeyEncoderAndDecoder.decodePrivateKey(raw, "RSA")).getModulus());

		// A RAW key asked for as PKCS#8 is converted.
		byte[] pkcs8 = KeyEncoderAndDecoder.encodePrivateKey(new MicroSoftRsaPrivateKey(key), "PKCS#8");
		// The converted PKCS#8 bytes equal, byte for byte, the encoding of the JCE key the blob
		// was made from.
		assertArrayEquals(key.getEncoded(), pkcs8);
		assertEquals(key, KeyEncoderAndDecoder.decodePrivateKey(pkcs8, "RSA", "PKCS#8"));
		// The public key decodes from its X.509 encoding and re-encodes to the same bytes.
		assertArrayEquals(kp.getPublic().getEncoded(),
				KeyEncoderAndDecoder.decodePublicKey(kp.getPublic().getEncoded(), "RSA").getEncoded());
	}

	@Test
	public void sm2PrivateKeysToAndFromRaw() throws Exception {
		SM2PrivateKey key = (SM2PrivateKey) KeyPairGenerator.getInstance("SM2").generateKeyPair().getPrivate();
		byte[] raw = KeyEncoderAndDecoder.encodePrivateKey(key, "RAW");
		// RAW for an SM2 key is d as an unsigned big-endian number.
		assertEquals(key.getD(), new BigInteger(1, raw));
		assertEquals(key.getD(), ((SM2PrivateKey) KeyEncoderAndDecoder.decodePrivateKey(raw, "SM2", "RAW")).getD());
		assertEquals(key.getD(), ((SM2PrivateKey) KeyEncoderAndDecoder.decodePrivateKey(raw, "SM2")).getD());
		// A scalar that the PKCS#8 parser reads as BER still falls back to RAW.
		raw = new byte[32];
		System.arraycopy(new byte[] {0x24, (byte) 0x80, (byte) 0xA0, 0x10}, 0, raw, 0, 4);
		raw[31] = 1;
		// The result is the whole 32-byte array read as an unsigned number, which shows the RAW
		// path was taken after PKCS#8 parsing failed.
		assertEquals(new BigInteger(1, raw), ((SM2PrivateKey) KeyEncoderAndDecoder.decodePrivateKey(raw, "SM2")).getD());
	}

	@Test
	public void secretKeysAreDecoded() throws Exception {
		byte[] bytes = new byte[24];
		java.util.Arrays.fill(bytes, (byte) 1);
		// The 24 bytes decode into a DESede key whose encoding is the same bytes.
		assertArrayEquals(bytes, KeyEncoderAndDecoder.decodeSecretKey(bytes, "DESede").getEncoded());
	}

	@Test
	public void microSoftRsaBlobReadsBackEveryKey() throws Exception {
		// Each of the three rounds uses a fresh key and the coefficients 1, 2 and 3.
		for (int i = 0; i < 3; i++) {
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa().getPrivate();
			// Small CRT values, as a key may have, must keep their field's full width.
			MicroSoftRsaPrivateKey blob = new MicroSoftRsaPrivateKey(key.getModulus(), key.getPublicExponent(),
					key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
					key.getPrimeExponentQ(), BigInteger.valueOf(i + 1));
			MicroSoftRsaPrivateKey back = new MicroSoftRsaPrivateKey(blob.getEncoded());
			assertEquals(key.getModulus(), back.getModulus());
			assertEquals(key.getPublicExponent(), back.getPublicExponent());
			assertEquals(key.getPrivateExponent(), back.getPrivateExponent());
			assertEquals(key.getPrimeP(), back.getPrimeP());
			assertEquals(key.getPrimeQ(), back.getPrimeQ());
			assertEquals(key.getPrimeExponentP(), back.getPrimeExponentP());
			assertEquals(key.getPrimeExponentQ(), back.getPrimeExponentQ());
			assertEquals(BigInteger.valueOf(i + 1), back.getCrtCoefficient());
			// 12 + 256 + 320 = 588 bytes: 128 bytes each for the modulus and the private exponent,
			// 64 each for the five half-size CRT fields, and 12 more, whatever their values.
			assertEquals(12 + 128 * 2 + 64 * 5, blob.getEncoded().length);
		}
	}

	@Test
	public void pkcs5PaddingIsAddedAndRemoved() throws Exception {
		byte[] in = new byte[16];
		byte[] padded = PKCS5PaddingUtil.padding(in, 8);
		// A 16-byte input already fills two blocks of 8, so a whole extra block of eight bytes of
		// value 8 is added, making 24.
		assertEquals(24, padded.length);
		assertEquals(8, padded[23]);
		assertArrayEquals(in, PKCS5PaddingUtil.unpadding(padded, 8));
		// A 3-byte input gets five pad bytes to reach 8, and unpadding returns the 3 bytes.
		assertEquals(3, PKCS5PaddingUtil.unpadding(PKCS5PaddingUtil.padding(new byte[3], 8), 8).length);
		// A last byte of 0, or of 9 (larger than the block size 8), is no valid pad length and
		// must raise IllegalArgumentException.
		for (byte bad : new byte[] {0, 9}) {
			padded[23] = bad;
			try {
				PKCS5PaddingUtil.unpadding(padded, 8);
				fail("pad value " + bad + " accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
