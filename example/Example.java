import cn.seltezo.sp.jce.SelteZoProvider;
import cn.seltezo.sp.svm.SVM;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

/**
 * A caller's part: registers the SelteZo provider, makes an SM2 key pair, signs and verifies a
 * message with SVM, then encrypts and decrypts it.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// The provider must be registered before the lookups below name "SelteZo", or getInstance
		// throws NoSuchProviderException.
		Security.addProvider(new SelteZoProvider());
		KeyPair keyPair = KeyPairGenerator.getInstance("SM2", "SelteZo").generateKeyPair();
		byte[] message = "Hello, SM2".getBytes("UTF-8");

		byte[] signature = SVM.signMessageToRawData(message, keyPair.getPrivate());
		System.out.println("SM3withSM2 signature verifies: " + SVM.verifyRawSignedData(signature, message, keyPair.getPublic()));

		byte[] cipher = SVM.encrypt(message, keyPair.getPublic(), null);
		System.out.println("SM2 ciphertext bytes: " + cipher.length);
		// Decoded with the same charset used to encode the message, so the round trip prints the
		// original text.
		System.out.println("decrypted: " + new String(SVM.decrypt(cipher, keyPair.getPrivate()), "UTF-8"));
	}
}
