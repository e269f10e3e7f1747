/*
 * Checks that KeyGeneratorAgent and SecretKeyFactoryAgent find a service three ways (by algorithm
 * alone, by provider name, and by a Provider object), and that an unknown provider name raises
 * NoSuchProviderException rather than falling back to another provider.
 */
package cn.seltezo.sp.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AgentTest {

	@Test
	public void keyGeneratorsByNameProviderNameAndProvider() throws Exception {
		// Without an explicit init the AES generator gives a 128-bit key, so its encoding is 16
		// bytes.
		assertEquals(16, KeyGeneratorAgent.getInstance("AES").generateKey().getEncoded().length);
		assertEquals("SunJCE", KeyGeneratorAgent.getInstance("AES", "SunJCE").getProvider().getName());
		assertEquals("AES", KeyGeneratorAgent.getInstance("AES", Security.getProvider("SunJCE")).generateKey().getAlgorithm());
		try {
			// Reaching fail on the next line means the lookup succeeded, which fails the test;
			// only NoSuchProviderException is caught.
			KeyGeneratorAgent.getInstance("AES", "NoSuchProvider");
			fail("unknown provider accepted");
		} catch (NoSuchProviderException expected) {
		}
	}

	@Test
	public void secretKeyFactoriesByNameProviderNameAndProvider() throws Exception {
		// One 24-byte spec, the three-key DESede length, serves all three factory lookups; each
		// generated secret must keep those 24 bytes and the algorithm name.
		SecretKeySpec spec = new SecretKeySpec(new byte[24], "DESede");
		assertEquals(24, SecretKeyFactoryAgent.getInstance("DESede").generateSecret(spec).getEncoded().length);
		assertEquals("SunJCE", SecretKeyFactoryAgent.getInstance("DESede", "SunJCE").getProvider().getName());
		assertEquals("DESede", SecretKeyFactoryAgent.getInstance("DESede", Security.getProvider("SunJCE"))
				.generateSecret(spec).getAlgorithm());
		try {
			SecretKeyFactoryAgent.getInstance("DESede", "NoSuchProvider");
			fail("unknown provider accepted");
		} catch (NoSuchProviderException expected) {
		}
	}
}
