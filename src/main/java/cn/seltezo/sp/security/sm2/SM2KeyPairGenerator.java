/*
 * Generates SM2 key pairs. A random private scalar d is drawn until it passes the range and
 * bit-length check, and the public point is computed as d times the base point G from
 * SM2ParamUtil. Both halves are then wrapped in the SM2 key classes with the shared SM2 parameter
 * spec. initialize accepts only a 256-bit size and may store a SecureRandom; generateKeyPair also
 * works without it by creating one on first use.
 */
package cn.seltezo.sp.security.sm2;

import cn.seltezo.sp.security.ecc.ECParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

/**
 * The KeyPairGeneratorSpi for SM2
 * 
 */
public class SM2KeyPairGenerator extends KeyPairGeneratorSpi {

    private int keySize = 256;
    /**
     * Null until initialize supplies one or generateKeyPair creates one; a created instance is
     * kept and reused by later calls.
     */
    private SecureRandom random = null;

    public SM2KeyPairGenerator() {
    }

    public void initialize(int keySize, SecureRandom random) {
        try {
            checkKeyLengths(keySize);
        } catch (InvalidAlgorithmParameterException e) {
            // The SPI signature of this method declares no checked exception, so the size error is
            // rethrown as the unchecked InvalidParameterException with the same message.
            throw new InvalidParameterException(e.getMessage());
        }
        this.keySize = keySize;
        this.random = random;
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        throw new UnsupportedOperationException();
    }

	@Override
	public KeyPair generateKeyPair() {
		if(random == null){
			random = new SecureRandom();
		}
		BigInteger d;
		for (;;) {
			// For 256 bits, numBytes = (256 + 7) / 8 = 32 and excessBits is 0, so the mask below
			// is 0xFF and the forced bit is 0x80; setting the top bit gives d exactly 256 bits.
			int numBytes = (int) ((((long) keySize) + 7) / 8);
			byte[] randomBytes = new byte[numBytes];
			if (numBytes > 0) {
				random.nextBytes(randomBytes);
				int excessBits = 8 * numBytes - keySize;
				randomBytes[0] &= (1 << (8 - excessBits)) - 1;
				randomBytes[0] |= 1 << (8 - excessBits - 1);
			}
			d = new BigInteger(1, randomBytes);
			// Draws outside 1..n-2, or with a bit length other than keySize, are discarded and the
			// loop draws again.
			if (isValidKey(d)) {
				break;
			}
		}

		try {
			// BouncyCastle does the scalar multiplication, and its encoding is decoded back into a
			// JCA ECPoint on the spec's curve, which is the form the public key class takes.
			byte[] encodedPoint = SM2ParamUtil.ecc_G.multiply(d).getEncoded();
			ECPoint ecPoint = ECParameters.decodePoint(encodedPoint, SM2ParamUtil.ecParameterSpec.getCurve());
			return new KeyPair(new SM2PublicKeyImpl(ecPoint,
					SM2ParamUtil.ecParameterSpec), new SM2PrivateKeyImpl(d,
					SM2ParamUtil.ecParameterSpec));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Only 256 is accepted; any other length is rejected.
     */
    private void checkKeyLengths(int length) throws InvalidAlgorithmParameterException {
    	if(length != 256)
    		throw new InvalidAlgorithmParameterException(
    				"SM2 key size only support 256 now");
    }
    
	private boolean isValidKey(BigInteger d) {
		return d.compareTo(SM2ParamUtil.MIN_PRIVATE) >= 0
				&& d.compareTo(SM2ParamUtil.MAX_PRIVATE) <= 0
				&& d.bitLength() == this.keySize;
	}
}
