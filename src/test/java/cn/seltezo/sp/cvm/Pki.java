package cn.seltezo.sp.cvm;

import cn.seltezo.sp.bc.SimpleContentSigner;
import cn.seltezo.sp.jce.SelteZoProvider;
import cn.seltezo.sp.x509.X509Certificate;
import cn.seltezo.sp.x509.X509CertificateBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;

/** A test CA (RSA or SM2) issuing certificates and CRLs; serial 2 is revoked in every CRL. */
final class Pki {
    /**
     * One day in milliseconds.
     */
    static final long DAY = 86_400_000L;
    static final Pki RSA = new Pki("CN=RSA CA, O=Test, C=CN", "RSA"), SM2 = new Pki("CN=SM2 CA, O=Test, C=CN", "SM2");

    final String dn, sigAlg;
    final KeyPair keys;
    final X509Certificate cert;

    Pki(String dn, String alg) {
        // addProvider does nothing when a provider of that name is already installed, so every Pki
        // can call it.
        Security.addProvider(new SelteZoProvider());
        this.dn = dn;
        sigAlg = alg.equals("SM2") ? "SM3withSM2" : "SHA256withRSA";
        try {
            // SM2 keys come from SelteZo and RSA keys from the JDK's SunRsaSign.
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg, alg.equals("SM2") ? "SelteZo" : "SunRsaSign");
            if (alg.equals("RSA")) g.initialize(1024);
            keys = g.generateKeyPair();
            // The CA certificate is self-issued, with subject and issuer both dn and serial 1.
            cert = issue(dn, 1, false, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    X509Certificate issue(long serial, boolean expired, String accountHash) throws Exception {
        return issue("CN=User " + serial, serial, expired, accountHash);
    }

    private X509Certificate issue(String subject, long serial, boolean expired, String accountHash) throws Exception {
        // Validity is the two days before end. An unexpired certificate runs from yesterday to
        // tomorrow. An expired one runs from three days ago to yesterday.
        long end = System.currentTimeMillis() + (expired ? -DAY : DAY);
        X509CertificateBuilder b = new X509CertificateBuilder(dn, BigInteger.valueOf(serial),
                new Date(end - 2 * DAY), new Date(end), subject, keys.getPublic());
        // The account hash is added as a non-critical UTF8String extension.
        if (accountHash != null)
            b.addExtension(new ASN1ObjectIdentifier(X509Certificate.AccountHashOID), false, new DERUTF8String(accountHash));
        return X509Certificate.getInstance(b.build(new SimpleContentSigner(keys.getPrivate(), sigAlg)).getEncoded());
    }

    /** A CRL made two days ago whose next update is nextUpdate ms from now. */
    byte[] crl(long nextUpdate) {
        long now = System.currentTimeMillis();
        // thisUpdate is two days ago. With nextUpdate = DAY, the CRL is current until tomorrow.
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(dn), new Date(now - 2 * DAY));
        // Serial 2 is revoked in every CRL, dated two days ago, with reason code 0.
        b.setNextUpdate(new Date(now + nextUpdate)).addCRLEntry(BigInteger.valueOf(2), new Date(now - 2 * DAY), 0);
        try {
            return b.build(new SimpleContentSigner(keys.getPrivate(), sigAlg)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes name.cer and, if crl is not null, name.crl into dir. */
    void write(File dir, String name, byte[] crl) throws Exception {
        Files.write(new File(dir, name + ".cer").toPath(), cert.getEncoded());
        if (crl != null) Files.write(new File(dir, name + ".crl").toPath(), crl);
    }

    /** A CRLContext element for CA file name.cer and CRL file name.crl, with more tag/value pairs. */
    static String ctx(String name, String... more) {
        StringBuilder s = new StringBuilder("<CRLContext><CaFileName>" + name + ".cer</CaFileName><CrlFileName>" + name + ".crl</CrlFileName>");
        // more holds tag/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
        // last tag.
        for (int i = 0; i < more.length; i += 2) s.append('<').append(more[i]).append('>').append(more[i + 1]).append("</").append(more[i]).append('>');
        return s.append("</CRLContext>").toString();
    }

    /** Writes a cvm.xml at path holding the contexts and returns the path. */
    static String xml(String path, String... contexts) throws Exception {
        Files.writeString(new File(path).toPath(), "<CVM>" + String.join("", contexts) + "</CVM>");
        return path;
    }

    /** A CVM configured from a cvm.xml written at path. */
    static CVM cvm(String path, String... contexts) throws Exception {
        CVM cvm = new CVM();
        cvm.config(xml(path, contexts));
        return cvm;
    }
}
