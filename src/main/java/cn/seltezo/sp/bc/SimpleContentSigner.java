/*
 * Adapts a JCA Signature to the Bouncy Castle ContentSigner interface: callers write the data into
 * the stream from getOutputStream, then getSignature signs everything buffered so far with the
 * private key. Either constructor fills both the JCA algorithm name and the AlgorithmIdentifier,
 * deriving one from the other.
 */
package cn.seltezo.sp.bc;

import cn.seltezo.sp.security.x509.AlgorithmId;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

public class SimpleContentSigner implements ContentSigner 
{
	/**
	 * Never reset, so each getSignature call signs all bytes written since construction.
	 */
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	PrivateKey privateKey;
	String algorithm;
	AlgorithmIdentifier algorithmIdentifier;
	public SimpleContentSigner(PrivateKey privateKey, String algorithm)
	{
		this.privateKey = privateKey;
		this.algorithm = algorithm;
		// Pairs the OID found for the name with an explicit NULL parameter.
		algorithmIdentifier = new AlgorithmIdentifier(AlgorithmId.getAlgorithmId(algorithm).getOId(), new DERNull());
	}
	public SimpleContentSigner(PrivateKey privateKey, AlgorithmIdentifier algorithmIdentifier)
	{
		this.privateKey = privateKey;
		this.algorithmIdentifier = algorithmIdentifier;
		this.algorithm = AlgorithmId.getAlgorithmAlias(algorithmIdentifier.getAlgorithm());
	}
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return this.algorithmIdentifier;
	}

	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	public byte[] getSignature() {
		try
		{
			// Any failure, such as an unknown algorithm or a key of the wrong type, is rethrown as
			// the unchecked RuntimeOperatorException, since getSignature declares no checked
			// exceptions.
			Signature sig = Signature.getInstance(algorithm);
			sig.initSign(privateKey);
			sig.update(this.outputStream.toByteArray());
			return sig.sign();
		} catch(Exception e) {
			throw new RuntimeOperatorException("cannot sign with " + algorithm, e);
		}
	}
}
