package cn.seltezo.sp.security.x509;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * BouncyCastle certificate whose public key is read by X509Key, so a key on the SM2 curve comes
 * out as a SelteZo SM2 key. verify is BouncyCastle's: it looks the signature up by its OID, first
 * in "BC" and then in any provider, which finds SelteZo for SM3withSM2.
 */
public class X509CertificateObject extends org.bouncycastle.jce.provider.X509CertificateObject {
    /**
     * Kept so getPublicKey can read the SubjectPublicKeyInfo again.
     */
    private final X509CertificateStructure structure;

    public X509CertificateObject(X509CertificateStructure structure) throws CertificateParsingException {
        super(structure);
        this.structure = structure;
    }

    /**
     * Like the BouncyCastle base, an unreadable key gives a runtime failure, not null.
     */
    public PublicKey getPublicKey() {
        try {
            // The key is parsed on every call; nothing is cached.
            return X509Key.parse(structure.getSubjectPublicKeyInfo().getDEREncoded());
        } catch (IOException e) {
            throw new IllegalArgumentException("unreadable public key: " + e.getMessage(), e);
        }
    }
}
