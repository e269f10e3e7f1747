/*
 * Abstract EC public key in X.509 form. The point constructor derives the algorithm identifier
 * from the named curve and sets the key bits to the uncompressed point. The byte constructor
 * passes the encoding to X509Key's decode().
 */
package cn.seltezo.sp.security.ecc;

import cn.seltezo.sp.security.x509.X509Key;

import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * EC public key in X.509 form: algorithm id-ecPublicKey with the named curve OID, key bits the
 * uncompressed point.
 */
public abstract class ECPublicKeyImpl extends X509Key implements ECPublicKey {

	private static final long serialVersionUID = -2462037275160462289L;
	protected ECPoint w;
	protected ECParameterSpec params;

	public ECPublicKeyImpl(ECPoint w, ECParameterSpec params) throws InvalidKeyException {
		this.w = w;
		this.params = params;
		// Throws InvalidKeyException unless params match a named curve.
		algorithmId = ECParameters.getAlgorithmId(params);
		// For a 256-bit field this is 1 + 2 × 32 = 65 bytes.
		key = ECParameters.encodePoint(w, params.getCurve());
	}

	public ECPublicKeyImpl(byte[] encoded) throws InvalidKeyException {
		decode(encoded);
	}

	public String getAlgorithm() {
		return "EC";
	}

	public ECPoint getW() {
		return w;
	}

	public ECParameterSpec getParams() {
		return params;
	}
}
