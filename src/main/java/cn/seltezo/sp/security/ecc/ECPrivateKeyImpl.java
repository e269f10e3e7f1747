/*
 * Builds or parses an EC private key in PKCS#8 form. The value constructor takes the algorithm
 * identifier from the named curve, encodes d into the key bits and then calls encode(). The byte
 * constructor passes the encoding to PKCS8Key's decode().
 */
package cn.seltezo.sp.security.ecc;

import cn.seltezo.sp.security.pkcs.PKCS8Key;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * EC private key in PKCS#8 form: algorithm id-ecPublicKey with the named curve OID, key bits the
 * SEQUENCE {INTEGER 1, OCTET STRING d}.
 */
public class ECPrivateKeyImpl extends PKCS8Key implements ECPrivateKey {

	private static final long serialVersionUID = 2139546744402385722L;
	protected BigInteger s;
	protected ECParameterSpec params;

	public ECPrivateKeyImpl(BigInteger s, ECParameterSpec params) throws InvalidKeyException {
		this.s = s;
		this.params = params;
		// Throws InvalidKeyException when params match no named curve, so only known curves can be
		// built this way.
		algorithmId = ECParameters.getAlgorithmId(params);
		// d is fixed to the order's byte length: a 256-bit order gives (256+7)/8 = 32 bytes. A d
		// with 31 significant bytes gets a leading zero, and the sign byte of a d with its top bit
		// set is dropped.
		byte[] d = ECParameters.toByteArray(s, (params.getOrder().bitLength() + 7) / 8);
		key = new DERSequence(new ASN1Encodable[] {new DERInteger(1), new DEROctetString(d)}).getDEREncoded();
		encode();
	}

	public ECPrivateKeyImpl(byte[] encoded) throws InvalidKeyException {
		decode(encoded);
	}

	public String getAlgorithm() {
		return "EC";
	}

	public BigInteger getS() {
		return s;
	}

	public ECParameterSpec getParams() {
		return params;
	}
}
