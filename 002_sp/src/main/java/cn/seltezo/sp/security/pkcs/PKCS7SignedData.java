package cn.seltezo.sp.security.pkcs;

import cn.seltezo.sp.security.x509.AlgorithmId;
import cn.seltezo.sp.x509.X509Certificate;

import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * PKCS#7 SignedData as SVM makes it: each SignerInfo holds the raw signature over the content,
 * without signed attributes, with the digest and encryption algorithms named apart.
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
     * @throws SignatureException when there is no content, no signer or a signature does not verify
     * @throws CertificateException when a signer's certificate is not carried
     */
    public java.security.cert.X509Certificate verify(byte[] plain) throws Exception {
        byte[] content = (plain != null) ? plain : getContent();
        if (content == null) {
            throw new SignatureException("no content to verify: detached signature and no plain text");
        }
        X509Certificate first = null;
        Iterator signers = signedData.getSignerInfos().getSigners().iterator();
        while (signers.hasNext()) {
            SignerInformation signer = (SignerInformation) signers.next();
            Collection matches = signedData.getCertificates().getMatches(signer.getSID());
            if (matches.isEmpty()) {
                throw new CertificateException("signer certificate not found");
            }
            X509Certificate cert = X509Certificate.getInstance(((X509CertificateHolder) matches.iterator().next()).getEncoded());

            String algorithm = AlgorithmId.getAlgorithmAlias(new ASN1ObjectIdentifier(signer.getDigestAlgOID()))
                    + "with" + AlgorithmId.getAlgorithmAlias(new ASN1ObjectIdentifier(signer.getEncryptionAlgOID()));
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(cert.getPublicKey());
            signature.update(content);
            if (!signature.verify(signer.getSignature())) {
                throw new SignatureException("signature of [" + cert.getSubjectDNString() + "] does not verify");
            }
            if (first == null) {
                first = cert;
            }
        }
        if (first == null) {
            throw new SignatureException("no signer");
        }
        return first;
    }
}
