package cn.seltezo.sp.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;

import sun.security.jca.GetInstance;

/**
 * Builds JCA KeyGenerator objects by looking up a KeyGeneratorSpi through GetInstance and wrapping
 * it, since the KeyGenerator constructor is protected and only a subclass can call it.
 */
public class KeyGeneratorAgent {
	
	public static KeyGenerator getInstance(String algorithm) throws NoSuchAlgorithmException
    {
        GetInstance.Instance instance = GetInstance.getInstance("KeyGenerator",
                KeyGeneratorSpi.class, algorithm);
        // The provider returned is the one that supplied the SPI, not one chosen here; the
        // algorithm string is kept exactly as the caller passed it.
        return new KeyGeneratorDelegate((KeyGeneratorSpi) instance.impl,
                instance.provider, algorithm);
    }
	
	/**
	 * Throws NoSuchProviderException when no provider is registered under that name.
	 */
	public static KeyGenerator getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException
    {
        GetInstance.Instance instance = GetInstance.getInstance("KeyGenerator",
                KeyGeneratorSpi.class, algorithm, provider);
        return new KeyGeneratorDelegate((KeyGeneratorSpi) instance.impl,
                instance.provider, algorithm);
    }
	
	public static KeyGenerator getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException
    {
        GetInstance.Instance instance = GetInstance.getInstance("KeyGenerator",
                KeyGeneratorSpi.class, algorithm, provider);
        return new KeyGeneratorDelegate((KeyGeneratorSpi) instance.impl,
                instance.provider, algorithm);
    }
	
	/**
	 * Its only purpose is to reach the protected KeyGenerator constructor; it adds no behaviour.
	 */
	public static final class KeyGeneratorDelegate extends KeyGenerator {
	    protected KeyGeneratorDelegate(KeyGeneratorSpi keyGeneratorSpi, Provider provider, String algorithm)
        {
            super(keyGeneratorSpi, provider, algorithm);
        }
	}

}
