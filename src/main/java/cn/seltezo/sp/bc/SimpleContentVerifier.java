/*
 * Counterpart of SimpleContentSigner for Bouncy Castle's ContentVerifier: data written to
 * getOutputStream is buffered, and verify checks all buffered bytes against a given signature with
 * the public key.
 */
package cn.seltezo.sp.bc;

import cn.seltezo.sp.security.x509.AlgorithmId;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentVerifier;

public class SimpleContentVerifier  implements ContentVerifier 
{
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	PublicKey publicKey;
	String algorithm;
	AlgorithmIdentifier algorithmIdentifier;
	public SimpleContentVerifier(PublicKey publicKey, String algorithm)
	{
		this.publicKey = publicKey;
		this.algorithm = algorithm;
		algorithmIdentifier = new AlgorithmIdentifier(AlgorithmId.getAlgorithmId(algorithm).getOId(), new DERNull());
	}
	public SimpleContentVerifier(PublicKey publicKey, AlgorithmIdentifier algorithmIdentifier)
	{
		this.publicKey = publicKey;
		this.algorithmIdentifier = algorithmIdentifier;
		// The JCA name comes from the identifier's OID, so verify can create the Signature engine
		// from it.
		this.algorithm = AlgorithmId.getAlgorithmAlias(algorithmIdentifier.getAlgorithm());
	}
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return this.algorithmIdentifier;
	}

	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	public boolean verify(byte[] expected) {
		try
		{
			Signature sig = Signature.getInstance(this.algorithm);
			sig.initVerify(this.publicKey);
			sig.update(this.outputStream.toByteArray());
			return sig.verify(expected);
		} catch(Exception ignore) {
			// Every exception, such as an unknown algorithm, a wrong key type or malformed
			// signature bytes, gives false, the same result as a signature that does not match.
			return false;
		}
	}

}
