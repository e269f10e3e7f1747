/*
 * Checks SelteZo message digests against fixed expected answers for short messages and for
 * messages that need two blocks, and that SM2/SM3 services resolve to the SelteZo provider by name
 * or OID. Each digest is computed three times on the same instance to show it resets after every
 * digest() call.
 */
package cn.seltezo.sp.jce;

import static org.junit.Assert.assertEquals;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;

import org.junit.Test;

import cn.seltezo.sp.TestData;
import cn.seltezo.sp.util.DataUtil;

public class SelteZoProviderTest {
	static {
		// Constructed once when the class loads, so its set-up runs before any test, including
		// lookups that name no provider.
		new TestData();
	}

	/**
	 * 56 bytes: with the padding byte and 8-byte length this overflows one 64-byte block, so the
	 * message takes two blocks.
	 */
	private static final String TWO_BLOCKS = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";

	private static String digest(String alg, String msg) throws Exception {
		MessageDigest md = MessageDigest.getInstance(alg, "SelteZo");
		md.update(msg.getBytes());
		// The digest resets itself, so a second round gives the same answer.
		assertEquals(DataUtil.transformByteArrayToHexString(md.digest()),
				DataUtil.transformByteArrayToHexString(md.digest(msg.getBytes())));
		// Hex is lower-cased to match the expected strings.
		return DataUtil.transformByteArrayToHexString(md.digest(msg.getBytes())).toLowerCase();
	}

	@Test
	public void digestsGiveTheStandardAnswers() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", digest("SHA1", "abc"));
		assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", digest("SHA1", TWO_BLOCKS));
		assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", digest("SHA224", "abc"));
		assertEquals("75388b16512776cc5dba5da1fd890150b0c6455cb4f58b1952522525", digest("SHA224", TWO_BLOCKS));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", digest("SHA256", "abc"));
		assertEquals("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1", digest("SHA256", TWO_BLOCKS));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", digest("SM3", "abc"));
		StringBuilder abcd = new StringBuilder();
		// 16 × "abcd" is exactly 64 bytes, one full block, so padding alone needs a second block.
		for (int i = 0; i < 16; i++) {
			abcd.append("abcd");
		}
		assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732", digest("SM3", abcd.toString()));
	}

	@Test
	public void servicesAreFoundByName() throws Exception {
		// No provider is named here, so the first registered provider offering SM3, SM2 key pairs
		// and SM2 keys must be SelteZo.
		assertEquals("SelteZo", MessageDigest.getInstance("SM3").getProvider().getName());
		assertEquals("SelteZo", KeyPairGenerator.getInstance("SM2").getProvider().getName());
		assertEquals("SelteZo", KeyFactory.getInstance("SM2").getProvider().getName());
		// The signature algorithm is asked for by OID instead of by name.
		assertEquals("SelteZo", Signature.getInstance("1.2.156.10197.1.501", "SelteZo").getProvider().getName());
		assertEquals("SelteZo", Cipher.getInstance("SM2/None/NoPadding", "SelteZo").getProvider().getName());
	}
}
