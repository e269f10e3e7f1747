package cn.seltezo.sp.jce;

import cn.seltezo.sp.jce.digest.SHA1Digest;
import cn.seltezo.sp.jce.digest.SHA224Digest;
import cn.seltezo.sp.jce.digest.SHA256Digest;
import cn.seltezo.sp.jce.digest.SM3Digest;
import cn.seltezo.sp.security.sm2.SM2Cipher;
import cn.seltezo.sp.security.sm2.SM2KeyFactory;
import cn.seltezo.sp.security.sm2.SM2KeyPairGenerator;
import cn.seltezo.sp.security.sm2.SM2Signature;

import java.security.Provider;

/**
 * The "SelteZo" JCA provider: the project's SHA digests, SM3, and SM2 key pairs, keys,
 * signatures and encryption.
 */
public class SelteZoProvider extends Provider {

	private static final long serialVersionUID = -2952781442233862263L;

	public SelteZoProvider() {
		// "SelteZo" is the name that getInstance calls pass to pick this provider.
		super("SelteZo", "1.0", "SelteZo provider (SM2, SM3, SHA1, SHA224, SHA256)");
		// Each "Type.Algorithm" key maps to a class name that the JCA instantiates by reflection,
		// so each class needs a public no-argument constructor.
		put("MessageDigest.SHA1", SHA1Digest.class.getName());
		put("MessageDigest.SHA224", SHA224Digest.class.getName());
		put("MessageDigest.SHA256", SHA256Digest.class.getName());
		put("MessageDigest.SM3", SM3Digest.class.getName());
		put("KeyPairGenerator.SM2", SM2KeyPairGenerator.class.getName());
		put("KeyFactory.SM2", SM2KeyFactory.class.getName());
		put("Signature.SM3withSM2", SM2Signature.class.getName());
		// BouncyCastle's certificate, CRL and PKCS#10 code asks for an unknown name by its OID.
		put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3withSM2");
		put("Cipher.SM2", SM2Cipher.class.getName());
	}
}
