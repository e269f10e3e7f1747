package cn.seltezo.sp.security.x509;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;

import org.bouncycastle.asn1.x509.CertificateList;

/**
 * BouncyCastle CRL whose verify(PublicKey) takes the signature from any provider that accepts the
 * key, so SM3withSM2 CRLs verify through SelteZo and nothing needs "BC" to be registered.
 */
public class X509CRLObject extends org.bouncycastle.jce.provider.X509CRLObject {
    private final CertificateList list;

    public X509CRLObject(CertificateList list) throws CRLException {
        super(list);
        this.list = list;
    }

    /**
     * The signature is found by its OID, e.g. 1.2.156.10197.1.501 for SM3withSM2.
     */
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        // The outer and inner signature algorithms must match before any verification runs.
        if (!list.getSignatureAlgorithm().equals(list.getTBSCertList().getSignature())) {
            throw new CRLException("Signature algorithm on CertificateList does not match TBSCertList.");
        }
        // With no provider named, the JCA picks the first registered provider that supports this
        // algorithm.
        Signature signature = Signature.getInstance(getSigAlgOID());
        signature.initVerify(key);
        signature.update(getTBSCertList());
        // A failed check throws SignatureException; verify never returns a result.
        if (!signature.verify(getSignature())) {
            throw new SignatureException("CRL does not verify with supplied public key.");
        }
    }
}
