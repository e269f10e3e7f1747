package cn.seltezo.sp.security.sm2;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;

/**
 * An SM2 private key: the scalar d on the SM2 curve.
 */
public interface SM2PrivateKey extends ECPrivateKey {
	/**
	 * Returns the private scalar; the implementation gives the same value as getS.
	 */
	BigInteger getD();
}
