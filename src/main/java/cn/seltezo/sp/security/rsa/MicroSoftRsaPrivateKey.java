/*
 * Holds an RSA private key with CRT components and converts it to and from a fixed-layout
 * little-endian blob. The blob has three 4-byte headers (magic, bit length, public exponent), then
 * the modulus, P, Q, DP, DQ, IQMP and the private exponent. Field widths come from the bit length:
 * bitLen/8 bytes for the modulus and private exponent, and bitLen/16 for the rest. The byte-array
 * constructor and getEncoded walk the fields in that order, while the other constructors just copy
 * components without checking that they are consistent.
 */
package cn.seltezo.sp.security.rsa;

import cn.seltezo.sp.util.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

public class MicroSoftRsaPrivateKey implements RSAPrivateCrtKey {

	private static final long serialVersionUID = 1L;
	private final BigInteger publicExponent;
	private final BigInteger primeP;
	private final BigInteger primeQ;
	private final BigInteger primeExponentP;
	private final BigInteger primeExponentQ;
	private final BigInteger crtCoefficient;
	private final BigInteger modulus;
	private final BigInteger privateExponent;

	public MicroSoftRsaPrivateKey(
			BigInteger modulus, 
			BigInteger publicExponent,
			BigInteger privateExponent, 
			BigInteger primeP, 
			BigInteger primeQ,
			BigInteger primeExponentP, 
			BigInteger primeExponentQ, 
			BigInteger crtCoefficient) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		this.privateExponent = privateExponent;
		this.primeP = primeP;
		this.primeQ = primeQ;
		this.primeExponentP = primeExponentP;
		this.primeExponentQ = primeExponentQ;
		this.crtCoefficient = crtCoefficient;
	}
	
	/**
	 * Copies the eight component values from any other CRT key implementation.
	 */
	public MicroSoftRsaPrivateKey(RSAPrivateCrtKey pk) {
		modulus = pk.getModulus();
		publicExponent = pk.getPublicExponent();
		privateExponent = pk.getPrivateExponent();
		primeP = pk.getPrimeP();
		primeQ = pk.getPrimeQ();
		primeExponentP = pk.getPrimeExponentP();
		primeExponentQ = pk.getPrimeExponentQ();
		crtCoefficient = pk.getCrtCoefficient();
	}
	
	/**
	 * Bytes 0..3 (the magic) are skipped without checking. For a 2048-bit key modulusLen is 256 and
	 * primeLen is 128, so the blob is 12 + 256 + 5*128 + 256 = 1164 bytes.
	 */
	public MicroSoftRsaPrivateKey(byte[] encoded) throws ProviderException {
		int offset = 4;
		int bitLen = DataUtil.bytes2int(this.reverseByteArray(DataUtil.subArray(encoded, offset, 4), false));
		// Widths follow from the bit count: 1024 bits gives a modulusLen of 128 and a primeLen of
		// 64, and a bit count not divisible by 16 is rounded down.
		int modulusLen = bitLen / 8;
		int primeLen = bitLen / 16;

		offset += 4;
		// The signum 1 makes each value unsigned, so a set top bit in the blob never yields a
		// negative number; the public exponent always takes exactly 4 bytes.
		this.publicExponent = new BigInteger(1, this.reverseByteArray(DataUtil.subArray(encoded, offset, 4), false));
		
		offset += 4;
		this.modulus = new BigInteger(1, this.reverseByteArray(DataUtil.subArray(encoded, offset, modulusLen), false));

		offset += modulusLen;
		this.primeP = new BigInteger(1, this.reverseByteArray(DataUtil.subArray(encoded, offset, primeLen), false));

		offset += primeLen;
		this.primeQ = new BigInteger(1, this.reverseByteArray(DataUtil.subArray(encoded, offset, primeLen), false));
	
		offset += primeLen;
		this.primeExponentP = new BigInteger(1, this.reverseByteArray(DataUtil.subArray(encoded, offset, primeLen), false));
	
		offset += primeLen;
		this.primeExponentQ = new BigInteger(1, this.reverseByteArray(DataUtil.subArray(encoded, offset, primeLen), false));

		offset += primeLen;
		this.crtCoefficient = new BigInteger(1, this.reverseByteArray(DataUtil.subArray(encoded, offset, primeLen), false));
		offset += primeLen;
		this.privateExponent = new BigInteger(1, this.reverseByteArray(DataUtil.subArray(encoded, offset, modulusLen), false));
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	@Override
	public byte[] getEncoded() {
		// MAGIC_NBITS_PUBEXP_MODULUS_P_Q_DP_DQ_IQMP_D, all little-endian
		int magic = 0x32415352;
		// Widths come from the modulus's actual bit length, so a 2048-bit modulus gives 256-byte
		// and 128-byte fields.
		int bitLen = this.modulus.bitLength();
		// intValue keeps only the low 32 bits, which matches the 4-byte field the reader expects.
		int e = this.publicExponent.intValue();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(reverseByteArray(DataUtil.int2bytes(magic), false));
			baos.write(reverseByteArray(DataUtil.int2bytes(bitLen), false));
			baos.write(reverseByteArray(DataUtil.int2bytes(e), false));
			// Each value fills its field's full width (bitLen/8 or bitLen/16 bytes), as the
			// fixed-offset reader expects.
			baos.write(toField(this.modulus, bitLen / 8));
			baos.write(toField(this.primeP, bitLen / 16));
			baos.write(toField(this.primeQ, bitLen / 16));
			baos.write(toField(this.primeExponentP, bitLen / 16));
			baos.write(toField(this.primeExponentQ, bitLen / 16));
			baos.write(toField(this.crtCoefficient, bitLen / 16));
			baos.write(toField(this.privateExponent, bitLen / 8));
		} catch (IOException e1) {
			// ByteArrayOutputStream does not throw on write, so this null return is not reached in
			// practice.
			e1.printStackTrace();
			return null;
		}
		
		return baos.toByteArray();
	}

	@Override
	public BigInteger getModulus() {
		return this.modulus;
	}

	@Override
	public BigInteger getPrivateExponent() {
		return this.privateExponent;
	}

	@Override
	public BigInteger getPublicExponent() {
		return this.publicExponent;
	}

	@Override
	public BigInteger getPrimeP() {
		return this.primeP;
	}

	@Override
	public BigInteger getPrimeQ() {
		return this.primeQ;
	}

	@Override
	public BigInteger getPrimeExponentP() {
		return this.primeExponentP;
	}

	@Override
	public BigInteger getPrimeExponentQ() {
		return this.primeExponentQ;
	}

	@Override
	public BigInteger getCrtCoefficient() {
		return this.crtCoefficient;
	}
	
	/**
	 * The value little-endian in exactly width bytes: zero bytes fill the high end.
	 */
	private byte[] toField(BigInteger value, int width) {
		// toByteArray is big-endian, so reversing puts the least significant byte first, and
		// copyOf pads or cuts at the high end: 258 gives 01 02, which reversed is 02 01 and at
		// width 4 becomes 02 01 00 00.
		return Arrays.copyOf(reverseByteArray(value.toByteArray(), true), width);
	}

	/**
	 * Reverses in place and returns the same array when stripZeroBytes is false, so the caller's
	 * array is changed; with stripping, the reversed array is whatever stripLeadingZeroBytes
	 * returned.
	 */
	private byte[] reverseByteArray(byte[] array, boolean stripZeroBytes) {
		byte[] bytes;
		if(stripZeroBytes)
			bytes = DataUtil.stripLeadingZeroBytes(array);
		else
			bytes = array;
		
		// Swaps bytes from both ends toward the middle; with an odd length, the middle byte stays
		// put.
		for (int i = 0; i < bytes.length / 2; i++) {
			byte b = bytes[i];
			bytes[i] = bytes[bytes.length - 1 - i];
			bytes[bytes.length - i - 1] = b;
		}

		return bytes;
	}
}
