package cn.seltezo.sp.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;

import sun.security.jca.GetInstance;

/**
 * Same pattern as KeyGeneratorAgent, for SecretKeyFactory: look up a SecretKeyFactorySpi through
 * GetInstance and wrap it in a subclass that can reach the protected constructor.
 */
public class SecretKeyFactoryAgent {

	public static SecretKeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        GetInstance.Instance instance = GetInstance.getInstance("SecretKeyFactory",
                SecretKeyFactorySpi.class, algorithm);
        // The cast is valid because GetInstance was asked for SecretKeyFactorySpi.class.
        return new SecretKeyFactoryDelegate((SecretKeyFactorySpi) instance.impl,
                instance.provider, algorithm);
    }
	
	/**
	 * Throws NoSuchProviderException when no provider is registered under that name.
	 */
	public static SecretKeyFactory getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        GetInstance.Instance instance = GetInstance.getInstance("SecretKeyFactory",
                SecretKeyFactorySpi.class, algorithm, provider);
        return new SecretKeyFactoryDelegate((SecretKeyFactorySpi) instance.impl,
                instance.provider, algorithm);
    }
	
	public static SecretKeyFactory getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        GetInstance.Instance instance = GetInstance.getInstance("SecretKeyFactory",
                SecretKeyFactorySpi.class, algorithm, provider);
        return new SecretKeyFactoryDelegate((SecretKeyFactorySpi) instance.impl,
                instance.provider, algorithm);
    }
	
	/**
	 * Exists only to call the protected SecretKeyFactory constructor.
	 */
	public static final class SecretKeyFactoryDelegate extends SecretKeyFactory {
        protected SecretKeyFactoryDelegate(SecretKeyFactorySpi keyFactorySpi, Provider provider, String algorithm)
        {
            super(keyFactorySpi, provider, algorithm);
        }
    }

}
