package cn.seltezo.sp.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Public key kept as an X.509 SubjectPublicKeyInfo: the AlgorithmIdentifier and the key bits; the
 * public-key twin of PKCS8Key. Subclasses read the key bits in parseKeyBits.
 */
public abstract class X509Key implements PublicKey {

	private static final long serialVersionUID = -5359250853002055002L;
	/**
	 * Both fields are set by decode, and getEncoded rebuilds the encoding from them.
	 */
	protected AlgorithmIdentifier algorithmId;
	protected byte[] key;

	/**
	 * Reads a SubjectPublicKeyInfo into its typed key through a KeyFactory, the SelteZo one first;
	 * an EC key on the SM2 curve goes to the "SM2" factory.
	 */
	public static PublicKey parse(byte[] encoded) throws IOException {
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
		AlgorithmIdentifier algid = info.getAlgorithmId();
		// An OID not in the table comes back as its dotted string and is looked up as an algorithm
		// name.
		String alg = AlgorithmId.getAlgorithmAlias(algid.getAlgorithm());
		// Only a named-curve OID equal to SM2 switches to "SM2"; other curves and explicit
		// parameters stay "EC".
		if ("EC".equals(alg) && algid.getParameters() instanceof ASN1ObjectIdentifier
				&& AlgorithmId.isSM2Oid((ASN1ObjectIdentifier) algid.getParameters())) {
			alg = "SM2";
		}
		try {
			KeyFactory keyFac = null;
			try {
				// Any failure to get the SelteZo factory, whether the provider or the algorithm is
				// missing, falls back to any provider.
				keyFac = KeyFactory.getInstance(alg, "SelteZo");
			} catch (Exception ex) {
				keyFac = KeyFactory.getInstance(alg);
			}
			return keyFac.generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			// Every failure becomes IOException with the algorithm name in the message.
			throw new IOException("unreadable public key: " + alg, e);
		}
	}

	/**
	 * Fills algorithmId and key from an encoded SubjectPublicKeyInfo, then calls parseKeyBits.
	 */
	public void decode(byte[] encoded) throws InvalidKeyException {
		try {
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
			algorithmId = info.getAlgorithmId();
			// The BIT STRING contents are kept as the raw key bits for parseKeyBits.
			key = info.getPublicKeyData().getBytes();
			parseKeyBits();
		} catch (IOException e) {
			throw new InvalidKeyException("invalid X.509 key", e);
		} catch (IllegalArgumentException e) {
			// BouncyCastle's getInstance signals a wrong structure with IllegalArgumentException,
			// so that case is mapped as well.
			throw new InvalidKeyException("invalid X.509 key", e);
		}
	}

	protected abstract void parseKeyBits() throws IOException, InvalidKeyException;

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		// The encoding is rebuilt as DER on each call.
		return new SubjectPublicKeyInfo(algorithmId, key).getDEREncoded();
	}
}
