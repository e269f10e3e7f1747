/*
 * Turns a JCA RSA CRT private key into PKCS#8 form: the rsaEncryption identifier with NULL
 * parameters, and key bits holding the DER RSAPrivateKey structure. encode() then builds the full
 * encoding.
 */
package cn.seltezo.sp.security.rsa;

import cn.seltezo.sp.security.pkcs.PKCS8Key;

import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateCrtKey;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA CRT private key in its PKCS#8 form.
 */
public class RSAPrivateCrtKeyImpl extends PKCS8Key {

	private static final long serialVersionUID = 4510276024327218520L;

	public RSAPrivateCrtKeyImpl(RSAPrivateCrtKey pk) throws InvalidKeyException {
		algorithmName = "RSA";
		algorithmId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		// The values go in structure order: modulus, public and private exponents, both primes,
		// both prime exponents, then the CRT coefficient.
		key = new RSAPrivateKeyStructure(pk.getModulus(), pk.getPublicExponent(), pk.getPrivateExponent(),
				pk.getPrimeP(), pk.getPrimeQ(), pk.getPrimeExponentP(), pk.getPrimeExponentQ(),
				pk.getCrtCoefficient()).getDEREncoded();
		encode();
	}
}
