/*
 * Builds a PKCS12 key store holding one RSA key and its self-signed certificate, and writes it to
 * the root of the class path. It then loads that store through two KeyStoreHolder instances, one
 * naming a class-path resource and one naming an absolute path. Both holders are registered in a
 * KeyStoreManager, which is asked for the private key by certificate, by public key and by
 * identity string, and for its default provider.
 */
package cn.seltezo.sp.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;

import org.junit.Test;

import cn.seltezo.sp.TestData;
import cn.seltezo.sp.holder.KeyStoreHolder;
import cn.seltezo.sp.holder.SoftProviderHolder;
import cn.seltezo.sp.x509.X509Certificate;

public class KeyStoreManagerTest {
	static {
		new TestData();
	}

	private static final Provider SUN = Security.getProvider("SUN");

	/**
	 * Every holder shares the PKCS12 type, the password "secret" and a provider holder wrapping
	 * the SUN provider, so only the name and the file differ.
	 */
	private static KeyStoreHolder holder(String name, String file) {
		KeyStoreHolder holder = new KeyStoreHolder();
		holder.setKeyStoreName(name);
		holder.setKeyStoreType("PKCS12");
		holder.setKeyStorePass("secret");
		holder.setKeyStoreFile(file);
		holder.setProviderHolder(new SoftProviderHolder(SUN));
		return holder;
	}

	@Test
	public void softKeyStoresAreLoadedAndTheirKeysFound() throws Exception {
		KeyPair kp = TestData.keyPair("RSA");
		// The -1 and 1 bracket the present, which gives a currently valid certificate;
		// X509CertificateTest shows that a negative pair gives one outside its period.
		X509Certificate cert = TestData.cert("CN=Holder", kp.getPublic(), "CN=Holder", kp.getPrivate(), -1, 1, null, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null stream and password creates an empty store that entries can be added
		// to.
		ks.load(null, null);
		ks.setKeyEntry("key", kp.getPrivate(), "secret".toCharArray(), new Certificate[] {cert});
		// Written where the class path reaches it, so one holder reads it as a resource.
		File file = new File(new File(getClass().getResource("/").toURI()), "holder-test.p12");
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, "secret".toCharArray());
		out.close();

		// The bare file name has to be found as a class-path resource, which works only because
		// the file was written to the class-path root above.
		KeyStoreHolder fromClasspath = holder("classpath", "holder-test.p12");
		KeyStoreHolder fromPath = holder("path", file.getAbsolutePath());
		assertTrue(fromClasspath.init());
		assertTrue(fromPath.init());
		try {
			// A missing file makes init throw FileNotFoundException rather than return false.
			holder("missing", file.getAbsolutePath() + ".none").init();
			fail("missing key store file accepted");
		} catch (FileNotFoundException expected) {
		}

		KeyStoreManager manager = new KeyStoreManager();
		manager.addKeyStore(fromClasspath, false);
		try {
			// A second holder with the name "classpath" is refused with DuplicateNameException
			// even though its file differs, so names must be unique in a manager.
			manager.addKeyStore(holder("classpath", "any"), false);
			fail("duplicate name accepted");
		} catch (DuplicateNameException expected) {
		}
		manager.addKeyStore(fromPath);
		manager.init();

		// Both registered stores hold the same single entry, and size reports 1.
		assertEquals(1, manager.size());
		assertEquals(kp.getPrivate(), manager.getPrivateKey(cert));
		assertEquals(kp.getPrivate(), manager.getPrivateKey(kp.getPublic()));
		// The identity string is looked up from the public key's encoding and then serves as a key
		// for the other lookups.
		String uuid = manager.getPublicKeyIdentity(kp.getPublic().getEncoded()).getKeyIdentity();
		assertEquals(kp.getPrivate(), manager.getPrivateKey(uuid));
		assertEquals("key", manager.getPublicKeyIdentity(uuid).getKeyAlias());
		assertTrue(manager.containsPrivateKey(kp.getPublic().getEncoded()));
		assertTrue(manager.containsPrivateKey(uuid));
		// A public key with no entry in any store gives null, not an exception.
		assertNull(manager.getPrivateKey(TestData.keyPair("RSA").getPublic()));

		// The holders' SUN provider is the default, and naming the registered holder "path" keeps
		// it.
		assertSame(SUN, manager.getDefaultProvider());
		manager.setDefaultProviderName("path");
		assertSame(SUN, manager.getDefaultProvider());
		// A name that matches no holder makes the default fall back to the provider named SelteZo.
		manager.setDefaultProviderName("none");
		assertEquals("SelteZo", manager.getDefaultProvider().getName());
	}
}
