package cn.seltezo.sp.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * Wraps a JCA Cipher for callers that feed it with update and take the whole result from doFinal:
 * what update gives back is kept and handed out with the final block.
 */
public class CipherAgent {

	private final Cipher cipher;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	private CipherAgent(Cipher cipher) {
		this.cipher = cipher;
	}

	public static CipherAgent getInstance(String transformation) throws GeneralSecurityException {
		return new CipherAgent(Cipher.getInstance(transformation));
	}

	public void init(int mode, Key key) throws InvalidKeyException {
		// Reset so output left from an unfinished earlier run is not prepended to this one.
		output.reset();
		cipher.init(mode, key);
	}

	public void update(byte[] input) {
		byte[] out = cipher.update(input);
		// Cipher.update returns null when the input gives no output yet, for example less than one
		// block.
		if (out != null) {
			output.write(out, 0, out.length);
		}
	}

	public byte[] doFinal() throws GeneralSecurityException {
		byte[] out = cipher.doFinal();
		output.write(out, 0, out.length);
		byte[] result = output.toByteArray();
		// Cleared so the next run starts empty.
		output.reset();
		return result;
	}
}
