/*
 * Gathers all input from update calls and does the SM2 work in doFinal. engineInit records the
 * mode, clears the buffer, and takes the public point or the private scalar from the key through
 * SM2Signature. Encryption draws a fresh k and builds C1, C3 and C2. Decryption checks that C1
 * lies on the curve, multiplies it by d, regenerates the keystream and compares C3.
 */
package cn.seltezo.sp.security.sm2;

import cn.seltezo.sp.jce.digest.SM3Digest;
import cn.seltezo.sp.util.DataUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 encryption (GB/T 32918.4): the ciphertext is C1 || C3 || C2, C1 the point kG as
 * 04||x||y, C3 = SM3(x2 || M || y2) and C2 the message XOR the SM3 KDF of x2 || y2. Mode "None"
 * and padding "NoPadding"; the input is gathered and handled in doFinal.
 */
public class SM2Cipher extends CipherSpi {

	/**
	 * An uncompressed 256-bit point is 1 + 32 + 32 = 65 bytes; 32 is the SM3 output size.
	 */
	private static final int C1_LENGTH = 65;
	private static final int C3_LENGTH = 32;

	/**
	 * Reused by c3 and kdf, each of which ends with digest(), resetting it before the next use.
	 */
	private final MessageDigest digest = new SM3Digest();
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private int mode;
	private BigInteger d;
	private ECPoint publicPoint;
	private SecureRandom random;

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!"None".equalsIgnoreCase(mode)) {
			throw new NoSuchAlgorithmException("unsupported mode " + mode);
		}
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!"NoPadding".equalsIgnoreCase(padding)) {
			throw new NoSuchPaddingException("unsupported padding " + padding);
		}
	}

	protected int engineGetBlockSize() {
		return 0;
	}

	/**
	 * Example: with 10 bytes buffered and 5 more, this gives 10 + 5 + 65 + 32 = 112, the encrypted
	 * size. When decrypting it is an upper bound.
	 */
	protected int engineGetOutputSize(int inputLen) {
		return buffer.size() + inputLen + C1_LENGTH + C3_LENGTH;
	}

	protected byte[] engineGetIV() {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * Only ENCRYPT_MODE takes a public key; any other mode is treated as decryption and casts the
	 * key to PrivateKey.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		mode = opmode;
		buffer.reset();
		if (opmode == Cipher.ENCRYPT_MODE) {
			publicPoint = SM2Signature.getQ((PublicKey) key);
			this.random = random == null ? new SecureRandom() : random;
		} else {
			d = SM2Signature.getD((PrivateKey) key);
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	/**
	 * Nothing is output before doFinal, so an empty array is returned.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		buffer.write(input, inputOffset, inputLen);
		return new byte[0];
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		buffer.write(input, inputOffset, inputLen);
		return 0;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
		if (input != null) {
			buffer.write(input, inputOffset, inputLen);
		}
		// The buffer is cleared before the work starts, so it is empty again even when decryption
		// throws.
		byte[] in = buffer.toByteArray();
		buffer.reset();
		return mode == Cipher.ENCRYPT_MODE ? encrypt(in) : decrypt(in);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, BadPaddingException {
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		if (output.length - outputOffset < out.length) {
			throw new ShortBufferException("output buffer too short");
		}
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}

	private byte[] encrypt(byte[] m) {
		BigInteger n = SM2ParamUtil.ecc_n;
		while (true) {
			// k is drawn from [1, n-1], where n is the curve order.
			BigInteger k = BigIntegers.createRandomInRange(SM2ParamUtil.ONE, n.subtract(SM2ParamUtil.ONE), random);
			byte[] c1 = SM2ParamUtil.ecc_G.multiply(k).getEncoded();
			ECPoint p2 = publicPoint.multiply(k);
			byte[] x2 = SM2Signature.toBytes(p2.getX().toBigInteger());
			byte[] y2 = SM2Signature.toBytes(p2.getY().toBigInteger());
			byte[] t = kdf(x2, y2, m.length);
			// An all-zero keystream would leave C2 equal to the message, so a new k is drawn.
			// isAllZero returns true for an empty array, so without the length test an empty
			// message would loop forever.
			if (m.length > 0 && isAllZero(t)) {
				continue;
			}
			// Example: a 20-byte message gives 65 + 32 + 20 = 117 bytes.
			byte[] out = new byte[C1_LENGTH + C3_LENGTH + m.length];
			System.arraycopy(c1, 0, out, 0, C1_LENGTH);
			System.arraycopy(c3(x2, m, y2), 0, out, C1_LENGTH, C3_LENGTH);
			for (int i = 0; i < m.length; i++) {
				out[C1_LENGTH + C3_LENGTH + i] = (byte) (m[i] ^ t[i]);
			}
			return out;
		}
	}

	private byte[] decrypt(byte[] c) throws BadPaddingException {
		// 97 bytes is C1 plus C3 with an empty C2.
		if (c.length < C1_LENGTH + C3_LENGTH) {
			throw new BadPaddingException("SM2 ciphertext too short");
		}
		ECPoint p2;
		try {
			ECPoint c1 = SM2ParamUtil.ecc_curve.decodePoint(DataUtil.subArray(c, 0, C1_LENGTH));
			// Checks that y² = x³ + ax + b, computed as (x² + a)·x + b.
			if (!c1.getY().square().equals(c1.getX().square().add(SM2ParamUtil.ecc_curve.getA()).multiply(c1.getX()).add(SM2ParamUtil.ecc_curve.getB()))) {
				throw new BadPaddingException("SM2 ciphertext point is not on the curve");
			}
			p2 = c1.multiply(d);
		} catch (RuntimeException e) {
			throw new BadPaddingException("invalid SM2 ciphertext point");
		}
		byte[] x2 = SM2Signature.toBytes(p2.getX().toBigInteger());
		byte[] y2 = SM2Signature.toBytes(p2.getY().toBigInteger());
		int len = c.length - C1_LENGTH - C3_LENGTH;
		byte[] t = kdf(x2, y2, len);
		byte[] m = new byte[len];
		for (int i = 0; i < len; i++) {
			m[i] = (byte) (c[C1_LENGTH + C3_LENGTH + i] ^ t[i]);
		}
		// C3 is recomputed over the recovered message; a mismatch means a wrong key or altered
		// ciphertext.
		if (!Arrays.equals(c3(x2, m, y2), DataUtil.subArray(c, C1_LENGTH, C3_LENGTH))) {
			throw new BadPaddingException("SM2 ciphertext check failed");
		}
		return m;
	}

	private byte[] c3(byte[] x2, byte[] m, byte[] y2) {
		digest.update(x2);
		digest.update(m);
		digest.update(y2);
		return digest.digest();
	}

	/**
	 * KDF on SM3: SM3(x2 || y2 || ct) for ct = 1, 2, ... until len bytes are made.
	 */
	private byte[] kdf(byte[] x2, byte[] y2, int len) {
		byte[] out = new byte[len];
		// ct starts at 1, and each pass adds up to 32 bytes. For example, len 70 takes three
		// hashes, with ct 1 to 3, and the last one contributes 6 bytes.
		for (int off = 0, ct = 1; off < len; off += 32, ct++) {
			digest.update(x2);
			digest.update(y2);
			digest.update(DataUtil.int2bytes(ct));
			byte[] h = digest.digest();
			System.arraycopy(h, 0, out, off, Math.min(32, len - off));
		}
		return out;
	}

	private static boolean isAllZero(byte[] t) {
		for (byte b : t) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}
}
