/*
 * Prepares a PKCS#11 token once per class, then checks that KeyStoreHolder and KeyStoreManager can
 * use it. makeToken writes the SoftHSM conf at the path in SOFTHSM2_CONF, initialises a token with
 * softhsm2-util, reads the assigned slot from its output, and writes a provider config both into
 * the temp folder and into the test-classes directory so it also resolves by bare name from the
 * classpath. It then stores an RSA key with a self-signed certificate under "sp-key", which every
 * test expects to find.
 */
package cn.seltezo.sp.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.seltezo.sp.TestData;
import cn.seltezo.sp.store.KeyStoreManager;

/**
 * A SoftHSM2 token stands in for the PKCS#11 device. The library reads SOFTHSM2_CONF only at
 * C_Initialize, so surefire sets it (pom environmentVariables) and the conf is written here before
 * the first provider is made.
 */
public class P11KeyStoreTest {
	private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
	private static final String PIN = "123456";
	/**
	 * A bare name, not a path, so the holder has to find it on the classpath; makeToken writes it
	 * next to the compiled tests.
	 */
	private static final String CLASSPATH_CONFIG = "p11-softhsm.cfg";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File fileConfig;
	private static X509Certificate cert;

	@BeforeClass
	public static void makeToken() throws Exception {
		assertTrue("softhsm2 is missing (.ci/run installs it)", new File(LIBRARY).exists());
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull("SOFTHSM2_CONF is not set (surefire's environmentVariables set it)", conf);
		// A token directory inside the class's temp folder means each run starts with no tokens.
		write(new File(conf), "directories.tokendir = " + tmp.newFolder("tokens") + "\nobjectstore.backend = file\n");
		// --free puts the new token in a free slot; the slot number chosen is read from the tool's
		// output below.
		Process util = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "sp-test",
				"--so-pin", "12345678", "--pin", PIN).redirectErrorStream(true).start();
		// Output is read to the end before waitFor so the process cannot block on a full pipe;
		// stderr is merged so failure messages include it.
		String out = new String(util.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, util.waitFor());
		Matcher slot = Pattern.compile("slot (\\d+)").matcher(out);
		assertTrue(out, slot.find());
		String config = "name = SoftHSM\nlibrary = " + LIBRARY + "\nslot = " + slot.group(1) + "\n";
		fileConfig = tmp.newFile("p11.cfg");
		write(fileConfig, config);
		// The code-source location of this class is the test-classes directory, which is on the
		// classpath.
		File classes = new File(P11KeyStoreTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		write(new File(classes, CLASSPATH_CONFIG), config);

		KeyPair pair = TestData.keyPair("RSA");
		// Re-parsed with the platform CertificateFactory so it compares equal to the certificate
		// later read back from the token.
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
				TestData.cert("CN=p11", pair.getPublic(), "CN=p11", pair.getPrivate(), 0, 30, null, null).getEncoded()));
		KeyStore token = KeyStore.getInstance("PKCS11", new P11ProviderHolder(fileConfig.getPath(), false).getProvider());
		// Loading with the PIN logs into the token before the key entry is stored.
		token.load(null, PIN.toCharArray());
		// The password is null: the token login, not a per-entry password, guards the key.
		token.setKeyEntry("sp-key", pair.getPrivate(), null, new Certificate[] {cert});
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A PKCS11 key store with the user PIN, as a caller sets it up; init is left to the caller. */
	private static KeyStoreHolder keyStore(String name, ProviderHolder provider) {
		KeyStoreHolder holder = new KeyStoreHolder();
		holder.setKeyStoreName(name);
		holder.setKeyStoreType("PKCS11");
		holder.setKeyStorePass(PIN);
		holder.setProviderHolder(provider);
		return holder;
	}

	@Test
	public void keyStoreHolderLoadsTheTokenByPathAndFromTheClasspath() throws Exception {
		// The same token must load through the file path and through the classpath name.
		for (String config : new String[] {fileConfig.getPath(), CLASSPATH_CONFIG}) {
			KeyStoreHolder holder = keyStore(config, new P11ProviderHolder(config));
			assertTrue(holder.init());
			KeyStore store = holder.getKeyStore();
			assertTrue(store.isKeyEntry("sp-key"));
			assertEquals(cert, store.getCertificate("sp-key"));
		}

		// A config file that does not exist gives a null provider, and init of a store built on it
		// throws.
		P11ProviderHolder missing = new P11ProviderHolder(new File(tmp.getRoot(), "none.cfg").getPath());
		assertNull(missing.getProvider());
		assertThrows(Exception.class, keyStore("missing", missing)::init);
	}

	@Test
	public void keyStoreManagerFindsTheTokenKeyByCertificateAndUuid() throws Exception {
		KeyStoreHolder holder = keyStore("token", new P11ProviderHolder(fileConfig.getPath()));
		holder.init();
		KeyStoreManager manager = new KeyStoreManager();
		manager.addKeyStore(holder);
		manager.init();

		PrivateKey key = manager.getPrivateKey(cert);
		assertNotNull(key);
		// The key identity found from the certificate's public key must lead to the same private
		// key as the certificate lookup.
		String uuid = manager.getPublicKeyIdentity(cert.getPublicKey()).getKeyIdentity();
		assertEquals(key, manager.getPrivateKey(uuid));

		// Signing through the token's provider and verifying with the default provider against the
		// certificate shows the token key matches the stored certificate.
		Signature signer = Signature.getInstance("SHA256withRSA", holder.getProviderHolder().getProvider());
		signer.initSign(key);
		signer.update("message".getBytes(StandardCharsets.UTF_8));
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert);
		verifier.update("message".getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(signature));
	}
}
