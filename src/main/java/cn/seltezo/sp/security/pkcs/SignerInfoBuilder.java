/*
 * Builds a CMS SignerInfo around a certificate and a signature computed elsewhere, rather than
 * signing anything itself. The constructor stores the values, getDigestAlgorithm and
 * getCalculatingOutputStream answer the generator's queries, and generate assembles the result
 * from the stored fields.
 */
package cn.seltezo.sp.security.pkcs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.operator.OperatorCreationException;

public class SignerInfoBuilder extends SignerInfoGenerator{
	private X509Certificate _cert = null;
	private AlgorithmIdentifier _digestAlgId = null;
	private AlgorithmIdentifier _signatureAlgId = null;
	private byte[] _signature = null;
	
	public SignerInfoBuilder(X509Certificate cert, AlgorithmIdentifier digestAlgId,
                        AlgorithmIdentifier signatureAlgId, byte[] signature)
		throws OperatorCreationException {
		// Nulls go to the superclass; the overrides below answer from the stored fields instead.
		super(null, null, null, true);
		_cert = cert;
		_digestAlgId = digestAlgId;
		_signatureAlgId = signatureAlgId;
		_signature = signature;
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return _digestAlgId;
	}
	
	public OutputStream getCalculatingOutputStream() {
        // Each call returns a new buffer that nothing keeps, so bytes written to it have no effect
        // on the SignerInfo.
        return new ByteArrayOutputStream();
    }

	public SignerInfo generate(ASN1ObjectIdentifier contentType) {
		X500Name issuer = X500Name.getInstance(_cert.getIssuerX500Principal().getEncoded());
		BigInteger serialNumber = _cert.getSerialNumber();
		IssuerAndSerialNumber issuerAndSerialNumber =
			new IssuerAndSerialNumber(issuer, serialNumber);
	
		// Signed and unsigned attributes are both null, so under CMS the given signature has to
		// cover the content itself; the signer is named by the certificate's issuer and serial
		// number.
		return new SignerInfo(
			new SignerIdentifier(issuerAndSerialNumber), 
			this._digestAlgId, 
			null,
			this._signatureAlgId, 
			new DEROctetString(this._signature), 
			null);
	}
}
