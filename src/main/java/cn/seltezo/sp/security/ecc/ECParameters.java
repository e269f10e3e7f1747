package cn.seltezo.sp.security.ecc;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * EC point and parameter codecs: uncompressed points (04||x||y) and named curve OIDs.
 */
public class ECParameters {

	public static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
		// Each coordinate is the field size rounded up to whole bytes. For example, a 256-bit
		// field gives 32 bytes and a 65-byte point.
		int n = (curve.getField().getFieldSize() + 7) / 8;
		// Only the 0x04 prefix is accepted; compressed points (0x02 or 0x03) are rejected.
		if (data.length != 2 * n + 1 || data[0] != 4) {
			throw new IOException("Only uncompressed point format supported");
		}
		byte[] x = new byte[n];
		byte[] y = new byte[n];
		System.arraycopy(data, 1, x, 0, n);
		System.arraycopy(data, n + 1, y, 0, n);
		// The sign argument 1 keeps a coordinate with its top bit set from turning negative.
		return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
	}

	public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
		int n = (curve.getField().getFieldSize() + 7) / 8;
		byte[] out = new byte[2 * n + 1];
		out[0] = 4;
		System.arraycopy(toByteArray(point.getAffineX(), n), 0, out, 1, n);
		System.arraycopy(toByteArray(point.getAffineY(), n), 0, out, n + 1, n);
		return out;
	}

	/**
	 * The unsigned value in exactly n bytes, big-endian.
	 */
	public static byte[] toByteArray(BigInteger v, int n) {
		// toByteArray may add a leading 0x00 sign byte, giving 33 bytes for a 256-bit value, or
		// may be shorter than n. The copy drops leading bytes or pads with zeros on the left.
		byte[] b = v.toByteArray();
		byte[] out = new byte[n];
		int len = Math.min(b.length, n);
		System.arraycopy(b, b.length - len, out, n - len, len);
		return out;
	}

	/**
	 * @return the named curve instance with the same values as the spec, or null
	 */
	public static ECParameterSpec getNamedCurve(ECParameterSpec spec) {
		// A null spec, or a spec that matches no named curve, gives null.
		String oid = spec == null ? null : ECNamedCurve.getOid(spec);
		return oid == null ? null : ECNamedCurve.getECParameterSpec(oid);
	}

	/**
	 * Reads the parameters of an EC AlgorithmIdentifier, which must name a known curve.
	 */
	public static ECParameterSpec decodeParameters(DEREncodable params) throws IOException {
		ECParameterSpec spec = null;
		// Only a named curve OID is accepted; any other parameters throw.
		if (params instanceof DERObjectIdentifier) {
			spec = ECNamedCurve.getECParameterSpec(((DERObjectIdentifier) params).getId());
		}
		if (spec == null) {
			throw new IOException("Unsupported EC parameters: " + params);
		}
		return spec;
	}

	/**
	 * id-ecPublicKey with the OID of the spec's named curve, as EC keys are encoded.
	 */
	static AlgorithmIdentifier getAlgorithmId(ECParameterSpec params) throws InvalidKeyException {
		String oid = ECNamedCurve.getOid(params);
		if (oid == null) {
			throw new InvalidKeyException("unsupported EC parameters");
		}
		return new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new ASN1ObjectIdentifier(oid));
	}
}
