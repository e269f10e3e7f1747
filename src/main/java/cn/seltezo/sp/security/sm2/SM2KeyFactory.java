package cn.seltezo.sp.security.sm2;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * KeyFactory for SM2: PKCS#8 and SM2PrivateKeySpec give SM2PrivateKeyImpl, X.509 and
 * SM2PublicKeySpec give SM2PublicKeyImpl.
 */
public class SM2KeyFactory extends KeyFactorySpi {

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		try {
			if (keySpec instanceof PKCS8EncodedKeySpec) {
				// Construction errors are wrapped in InvalidKeySpecException and the cause is
				// kept.
				return new SM2PrivateKeyImpl(((PKCS8EncodedKeySpec) keySpec).getEncoded());
			}
			if (keySpec instanceof ECPrivateKeySpec) {
				ECPrivateKeySpec spec = (ECPrivateKeySpec) keySpec;
				// Any ECPrivateKeySpec is accepted, and its params are passed on as given.
				return new SM2PrivateKeyImpl(spec.getS(), spec.getParams());
			}
		} catch (InvalidKeyException | RuntimeException e) {
			throw new InvalidKeySpecException(e);
		}
		// Any other spec type, including null, ends here.
		throw new InvalidKeySpecException("unsupported key spec " + keySpec);
	}

	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		try {
			if (keySpec instanceof X509EncodedKeySpec) {
				return new SM2PublicKeyImpl(((X509EncodedKeySpec) keySpec).getEncoded());
			}
			if (keySpec instanceof ECPublicKeySpec) {
				ECPublicKeySpec spec = (ECPublicKeySpec) keySpec;
				return new SM2PublicKeyImpl(spec.getW(), spec.getParams());
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e);
		}
		throw new InvalidKeySpecException("unsupported key spec " + keySpec);
	}

	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		// This always throws, so KeyFactory.getKeySpec cannot export these keys.
		throw new InvalidKeySpecException("unsupported key spec " + keySpec);
	}

	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		// SM2 keys are returned as the same instance. All other keys are rejected.
		if (key instanceof SM2PrivateKey || key instanceof SM2PublicKey) {
			return key;
		}
		throw new InvalidKeyException("not an SM2 key");
	}
}
