/*
 * Checks PKCS8Key parsing: a standard RSA encoding comes back as a typed RSAPrivateCrtKey equal to
 * the original, while an encoding with an unrecognised algorithm OID stays a bare PKCS8Key. That
 * bare key must re-encode to the same bytes through both parse and decode, compare equal, report
 * the OID as its algorithm, keep its key bytes out of toString and be serialisable.
 */
package cn.seltezo.sp.security.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import cn.seltezo.sp.TestData;

public class PKCS8KeyTest {
	static {
		new TestData();
	}

	@Test
	public void rsaKeyIsParsedIntoItsTypedKey() throws Exception {
		PrivateKey rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		PrivateKey parsed = PKCS8Key.parseKey(new ByteArrayInputStream(rsa.getEncoded()));
		assertTrue(parsed instanceof RSAPrivateCrtKey);
		assertEquals(rsa, parsed);
	}

	@Test
	public void unknownAlgorithmStaysABarePKCS8Key() throws Exception {
		PKCS8Key raw = new PKCS8Key();
		// Fields are set directly to build a key with an OID no provider recognises.
		raw.algorithmId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.3.4"));
		raw.key = new byte[] {1, 2, 3};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		raw.encode(out);

		PKCS8Key parsed = PKCS8Key.parse(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("1.2.3.4", parsed.getAlgorithmIdentifier().getAlgorithm().getId());
		assertArrayEquals(out.toByteArray(), parsed.getEncoded());
		// toString must not show the key bytes 1, 2, 3 as hex.
		assertFalse(parsed.toString(), parsed.toString().contains("010203"));

		PKCS8Key decoded = new PKCS8Key();
		// Decoding the bytes must give the same result as parsing them from a stream.
		decoded.decode(parsed.getEncoded());
		assertArrayEquals(out.toByteArray(), decoded.getEncoded());
		assertEquals(parsed, decoded);
		for (PKCS8Key key : new PKCS8Key[] {parsed, decoded}) {
			assertEquals("1.2.3.4", key.getAlgorithm());
			// writeObject throws if the key cannot be serialised; getting past it is the check.
			new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(key);
		}
	}
}
