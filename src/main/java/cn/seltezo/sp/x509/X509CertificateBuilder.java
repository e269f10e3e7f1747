/*
 * Builds X.509 v3 certificates through Bouncy Castle's X509v3CertificateBuilder, taking either its
 * native name and key types or DN strings and a JCA public key.
 */
package cn.seltezo.sp.x509;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;

public class X509CertificateBuilder extends X509v3CertificateBuilder {
    public X509CertificateBuilder(final X500Name issuer, final BigInteger serial
            , final Date notBefore, final Date notAfter, final X500Name subject, final SubjectPublicKeyInfo publickeyInfo) {
        super(issuer, serial, notBefore, notAfter, subject, publickeyInfo);
    }

    public X509CertificateBuilder(final String issuerDN, final BigInteger serial
            , final Date notBefore, final Date notAfter, final String subjectDN, final PublicKey publickey) {
        // Both DN strings are parsed by X500Name, and the key's encoded form, which for
        // X.509-format keys is SubjectPublicKeyInfo DER, is re-read into that structure.
        super(new X500Name(issuerDN), serial, notBefore, notAfter, new X500Name(subjectDN), SubjectPublicKeyInfo.getInstance(publickey.getEncoded()));
    }

}
