/*
 * Builds or parses PKCS#10 certificate signing requests by delegating to Bouncy Castle's
 * PKCS10CertificationRequest. The parsing constructors take DER bytes or an ASN.1 sequence. The
 * building constructors take a subject, the public key to certify, optional attributes and the
 * private key that signs the request. The signature algorithm is either given as a JCE name and
 * turned into an OID by AlgorithmId, or chosen from the signing key's algorithm by
 * getDefaultSignAlgorithm. A null provider is passed unless one is named.
 */
package cn.seltezo.sp.x509;

import cn.seltezo.sp.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.jce.PKCS10CertificationRequest;

public class CertificateRequest extends PKCS10CertificationRequest {
    public CertificateRequest(byte[] bytes) {
        super(bytes);
    }

    public CertificateRequest(ASN1Sequence sequence) {
        super(sequence);
    }

    /**
     * Uses an empty attribute set, so the request carries no attributes, and picks the algorithm
     * from signKey; subjectDN is parsed by X500Principal and must be a valid DN string.
     */
    public CertificateRequest(String subjectDN, PublicKey key, PrivateKey signKey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        super(getDefaultSignAlgorithm(signKey), new X500Principal(subjectDN),
                key, new DERSet(), signKey, null);
    }

    public CertificateRequest(String subjectDN, PublicKey key, ASN1Set attrs, PrivateKey signKey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        super(getDefaultSignAlgorithm(signKey), new X500Principal(subjectDN),
                key, attrs, signKey, null);
    }

    /**
     * Takes the subject as an X500Principal directly instead of parsing a DN string.
     */
    public CertificateRequest(javax.security.auth.x500.X500Principal subject, PublicKey key, ASN1Set attrs
            , PrivateKey signKey) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException {
        super(getDefaultSignAlgorithm(signKey), subject, key, attrs, signKey, null);
    }

    public CertificateRequest(String sigAlgJceName, javax.security.auth.x500.X500Principal subject,
                              PublicKey key, ASN1Set attrs, PrivateKey signKey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        // The name is converted by AlgorithmId.getAlgorithmOId, the same lookup
        // getDefaultSignAlgorithm uses, before the superclass signs with signKey.
        super(AlgorithmId.getAlgorithmOId(sigAlgJceName), subject, key, attrs, signKey, null);
    }

    /**
     * Same as the form above, but signProvider names the JCE provider used for signing instead of
     * null.
     */
    public CertificateRequest(String sigAlgJceName, javax.security.auth.x500.X500Principal subject,
                              PublicKey key, ASN1Set attrs, PrivateKey signKey, String signProvider)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        super(AlgorithmId.getAlgorithmOId(sigAlgJceName), subject, key, attrs, signKey, signProvider);
    }

    /**
     * Same as the X500Principal form, with the subject given as a Bouncy Castle X509Name.
     */
    public CertificateRequest(org.bouncycastle.asn1.x509.X509Name subject,
                              PublicKey key, ASN1Set attrs, PrivateKey signKey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        super(getDefaultSignAlgorithm(signKey), subject, key, attrs, signKey, null);
    }

    public CertificateRequest(String sigAlgJceName, org.bouncycastle.asn1.x509.X509Name subject,
                              PublicKey key, ASN1Set attrs, PrivateKey signKey)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        super(AlgorithmId.getAlgorithmOId(sigAlgJceName), subject, key, attrs, signKey, null);
    }

    public CertificateRequest(String sigAlgJceName, org.bouncycastle.asn1.x509.X509Name subject,
                              PublicKey key, ASN1Set attrs, PrivateKey signKey, String signProvider)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        super(AlgorithmId.getAlgorithmOId(sigAlgJceName), subject, key, attrs, signKey, signProvider);
    }

    /**
     * Returns the superclass's CertificationRequestInfo, the signed body of the request that holds
     * the subject, public key and attributes.
     */
    public CertificationRequestInfo getCSRInfo() throws IOException {
        return getCertificationRequestInfo();
    }

    /**
     * Get the default signature algorithm for the private key.
     * For SM2 private key: "SM3withSM2"
     * Else (The default for ICA, RSA private key): "SHA1withRSA"
     *
     * @param priKey the signing private key
     * @return the OID of the signature algorithm
     */
    static String getDefaultSignAlgorithm(PrivateKey priKey) {
        // priKey must not be null; its algorithm name is compared case-insensitively, so "SM2" or
        // "sm2" selects SM3withSM2 and any other name falls back to SHA1withRSA.
        if ("SM2".equalsIgnoreCase(priKey.getAlgorithm()))
            return AlgorithmId.getAlgorithmOId("SM3withSM2");
        else
            return AlgorithmId.getAlgorithmOId("SHA1withRSA");
    }
}
