package cn.seltezo.sp.security.pkcs;

import cn.seltezo.sp.security.x509.AlgorithmId;
import cn.seltezo.sp.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * PKCS#7 SignedData: each SignerInfo names its digest and encryption algorithms apart, and holds
 * the signature over the content, as SVM makes it, or, where it has signed attributes, over their
 * DER encoding, whose messageDigest attribute is the digest of the content.
 */
public class PKCS7SignedData {
    private final CMSSignedData signedData;

    public PKCS7SignedData(byte[] der) throws CMSException {
        signedData = new CMSSignedData(der);
    }

    /**
     * True when the content is not encapsulated.
     */
    public boolean isDetached() {
        return signedData.getSignedContent() == null;
    }

    /**
     * The encapsulated content, null when detached.
     */
    public byte[] getContent() {
        CMSProcessable content = signedData.getSignedContent();
        return (content == null) ? null : (byte[]) content.getContent();
    }

    /**
     * Verifies every signer over plain, or over the encapsulated content when plain is null. Each
     * signer's certificate is found by issuer and serial among the certificates carried, and the
     * signature algorithm is the digest alias + "with" + the encryption alias, e.g. "SM3withSM2".
     * @return the first signer's certificate
     * @throws SignatureException when there is no content, no signer, a signature does not verify
     *         or a messageDigest attribute does not match the content
     * @throws CertificateException when a signer's certificate is not carried
     */
    public java.security.cert.X509Certificate verify(byte[] plain) throws Exception {
        // When given, plain is verified in place of any encapsulated content.
        byte[] content = (plain != null) ? plain : getContent();
        if (content == null) {
            throw new SignatureException("no content to verify: detached signature and no plain text");
        }
        X509Certificate first = null;
        Iterator signers = signedData.getSignerInfos().getSigners().iterator();
        while (signers.hasNext()) {
            SignerInformation signer = (SignerInformation) signers.next();
            // Only the certificates carried in the SignedData are searched.
            Collection matches = signedData.getCertificates().getMatches(signer.getSID());
            if (matches.isEmpty()) {
                throw new CertificateException("signer certificate not found");
            }
            // When several certificates match, the first one is used.
            X509Certificate cert = X509Certificate.getInstance(((X509CertificateHolder) matches.iterator().next()).getEncoded());

            String digestAlias = AlgorithmId.getAlgorithmAlias(new ASN1ObjectIdentifier(signer.getDigestAlgOID()));
            String algorithm = digestAlias + "with" + AlgorithmId.getAlgorithmAlias(new ASN1ObjectIdentifier(signer.getEncryptionAlgOID()));
            // A provider must register this name; for example, SelteZoProvider registers
            // "SM3withSM2".
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(cert.getPublicKey());
            if (signer.getSignedAttributes() == null) {
                signature.update(content);
            } else {
                // With signed attributes, the signature covers their DER encoding instead of the
                // content, so the content is bound only through messageDigest. That attribute is
                // checked first.
                Attribute digest = signer.getSignedAttributes().get(CMSAttributes.messageDigest);
                // The digest alias must also be a MessageDigest name.
                byte[] expected = MessageDigest.getInstance(digestAlias).digest(content);
                // A missing messageDigest attribute fails in the same way as a mismatch.
                if (digest == null || !MessageDigest.isEqual(expected, ((ASN1OctetString) digest.getAttrValues().getObjectAt(0)).getOctets())) {
                    throw new SignatureException("message digest of [" + cert.getSubjectDNString() + "] does not match the content");
                }
                signature.update(signer.getEncodedSignedAttributes());
            }
            if (!signature.verify(signer.getSignature())) {
                throw new SignatureException("signature of [" + cert.getSubjectDNString() + "] does not verify");
            }
            // Every signer must verify. Any failure throws, and no certificate is returned.
            if (first == null) {
                first = cert;
            }
        }
        // An empty set of SignerInfos is rejected here.
        if (first == null) {
            throw new SignatureException("no signer");
        }
        return first;
    }
}
