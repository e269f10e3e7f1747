/*
 * Checks CVM verification of certificates issued by the test RSA and SM2 CAs, with the CAs set up
 * from cvm.xml or through addSupportCA. It covers status codes, expiry being checked before
 * revocation, issuer and CRL signature checks, NotCheckCRL, account hashes, configuration errors,
 * relative paths, adding and removing CAs, listing contexts, reConfig and clear. setUp writes each
 * CA's certificate and a CRL that revokes serial 2 and is valid for a day.
 */
package cn.seltezo.sp.cvm;

import static cn.seltezo.sp.cvm.Pki.DAY;
import static cn.seltezo.sp.cvm.Pki.RSA;
import static cn.seltezo.sp.cvm.Pki.SM2;
import static cn.seltezo.sp.cvm.Pki.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.seltezo.sp.x509.X509CRL;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CVMTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private CVM cvm;
    /**
     * The previous java.io.tmpdir value, returned by setProperty, so tearDown can restore it for
     * later tests.
     */
    private String tmpDir;

    @Before
    public void setUp() throws Exception {
        RSA.write(tmp.getRoot(), "rsa", RSA.crl(DAY));
        SM2.write(tmp.getRoot(), "sm2", SM2.crl(DAY));
        // addSupportCA's certificate form keeps its files in java.io.tmpdir
        tmpDir = System.setProperty("java.io.tmpdir", tmp.newFolder().getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
        if (cvm != null) cvm.clear();
    }

    private void config(String... contexts) throws Exception {
        cvm = Pki.cvm(path("cvm.xml"), contexts);
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Issues an unexpired certificate with no account hash; serial 1 should be VALID and serial 2
     * REVOKED.
     */
    private int verify(Pki ca, long serial) throws Exception {
        return cvm.verifyCertificate(ca.issue(serial, false, null));
    }

    @Test
    public void verifiesCertificatesOfRsaAndSm2CasFromConfig() throws Exception {
        config(ctx("rsa"), ctx("sm2"));
        for (Pki ca : new Pki[] {RSA, SM2}) {
            assertEquals(CertificateStatus.VALID, verify(ca, 1));
            assertEquals(CertificateStatus.REVOKED, verify(ca, 2));
        }
    }

    @Test
    public void expiredIsCheckedBeforeRevocation() throws Exception {
        config(ctx("sm2"));
        // The default call stops at expiry and reports EXPIRED even though serial 2 is revoked;
        // the three-argument form with true, false reports both.
        assertEquals(CertificateStatus.EXPIRED, cvm.verifyCertificate(SM2.issue(2, true, null)));
        assertEquals(CertificateStatus.REVOKED_AND_EXPIRED, cvm.verifyCertificate(SM2.issue(2, true, null), true, false));
    }

    @Test
    public void issuerMustBeConfiguredAndHaveSigned() throws Exception {
        config(ctx("rsa"), ctx("sm2"));
        // A DN that no context configures gives UNKNOWN_ISSUER.
        assertEquals(CertificateStatus.UNKNOWN_ISSUER, verify(new Pki("CN=Other CA", "RSA"), 1));
        // Same DN as the SM2 CA but a different key, so the certificate signature fails:
        // ILLEGAL_ISSUER rather than UNKNOWN_ISSUER.
        assertEquals(CertificateStatus.ILLEGAL_ISSUER, verify(new Pki(SM2.dn, "SM2"), 1));
    }

    @Test
    public void crlFileSignedByAnotherCaIsUnavailableUnlessNotChecked() throws Exception {
        // Both CRL files are replaced with CRLs signed by a same-DN CA with another key.
        RSA.write(tmp.getRoot(), "rsa", new Pki(RSA.dn, "RSA").crl(DAY));
        SM2.write(tmp.getRoot(), "sm2", new Pki(SM2.dn, "SM2").crl(DAY));
        config(ctx("rsa"), ctx("sm2", "NotCheckCRL", "true"));
        assertEquals(CertificateStatus.CRL_UNAVAILABLE, verify(RSA, 1));
        // With NotCheckCRL the foreign-signed CRL is still used and revokes serial 2.
        assertEquals(CertificateStatus.REVOKED, verify(SM2, 2));
    }

    @Test
    public void accountHashMustMatchIgnoringCase() throws Exception {
        config(ctx("rsa", "AccountHash", "abc123"));
        // "abc123" against "ABC123" passes, so the comparison ignores case.
        assertEquals(CertificateStatus.VALID, cvm.verifyCertificate(RSA.issue(1, false, "ABC123")));
        assertEquals(CertificateStatus.ACCOUNT_MISMATCH, cvm.verifyCertificate(RSA.issue(1, false, "other")));
    }

    @Test
    public void unreadableConfigGivesInitError() throws Exception {
        cvm = new CVM();
        // config on a missing file throws nothing here; the failure shows up at verify as
        // CVM_INIT_ERROR.
        cvm.config(path("missing.xml"));
        assertEquals(CertificateStatus.CVM_INIT_ERROR, verify(RSA, 1));
    }

    @Test
    public void configFileWithoutFolderResolvesAgainstWorkingDirectory() throws Exception {
        // The XML is created in the working directory and deleted in finally; CaFileName is given
        // relative to that directory.
        File here = new File("").getAbsoluteFile(), xml = File.createTempFile("cvm", ".xml", here);
        try {
            cvm = Pki.cvm(xml.getName(), ctx(here.toPath().relativize(tmp.getRoot().toPath()) + "/rsa"));
            assertEquals(CertificateStatus.VALID, verify(RSA, 1));
        } finally {
            xml.delete();
        }
    }

    @Test
    public void managesSupportedCas() throws Exception {
        cvm = new CVM();
        // a file of another CA left in the temp folder under this CA's name is not trusted
        new Pki(SM2.dn, "SM2").write(new File(System.getProperty("java.io.tmpdir")), SM2.cert.getCertID(), null);
        // RSA is added from a file path and SM2 from a certificate object with a parsed CRL.
        cvm.addSupportCA(path("rsa.cer"), null, null, true);
        cvm.addSupportCA(SM2.cert, X509CRL.getInstance(SM2.crl(DAY)), null, null, true);
        assertEquals(CertificateStatus.REVOKED, verify(RSA, 2));
        assertEquals(CertificateStatus.REVOKED, verify(SM2, 2));
        // One CA is removed by certificate and the other by subject DN string.
        cvm.removeSupportCA(RSA.cert);
        cvm.removeSupportCA(SM2.cert.getSubjectDNString());
        assertEquals(CertificateStatus.UNKNOWN_ISSUER, verify(RSA, 1));
        assertEquals(CertificateStatus.UNKNOWN_ISSUER, verify(SM2, 1));
    }

    @Test
    public void addingTheSameCaAgainOrANonCertificateFileChangesNothing() throws Exception {
        cvm = new CVM();
        for (int i = 0; i < 2; i++) {
            cvm.addSupportCA(path("rsa.cer"), null, null, true);
            cvm.addSupportCA(SM2.cert, null, null, true);
        }
        // rsa.txt was never written, and adding it must not create a context.
        cvm.addSupportCA(path("rsa.txt"), null, null, true);
        // Splitting on the marker gives one more piece than there are contexts, so 2 means exactly
        // one context per CA.
        assertEquals(2, cvm.listCRLContexts().split("BEGIN CRLContext").length - 1);
    }

    @Test
    public void listsContextsWithAndWithoutRetryPolicy() throws Exception {
        // empty optional tags count as unset
        config(ctx("rsa", "RetryPolicy", "1, 2"), ctx("sm2", "RetryPolicy", "", "CrlUrl", "", "AccountHash", ""));
        String list = cvm.listCRLContexts();
        // "1, 2" is listed as [1,2], and an empty RetryPolicy as [].
        assertTrue(list, list.contains("RetryPolicy=[1,2]") && list.contains("RetryPolicy=[]"));
        // With CrlUrl empty, SM2 still uses its local CRL file and verifies.
        assertEquals(CertificateStatus.VALID, verify(SM2, 1));
    }

    @Test
    public void reConfigRereadsTheFileAndClearDropsAllCas() throws Exception {
        config(ctx("rsa"));
        // The file now holds only sm2, but the running CVM keeps rsa until reConfig reads the file
        // again.
        cvm.config(Pki.xml(path("cvm.xml"), ctx("sm2")));
        assertEquals(CertificateStatus.VALID, verify(RSA, 1));
        cvm.reConfig(path("cvm.xml"));
        assertEquals(CertificateStatus.UNKNOWN_ISSUER, verify(RSA, 1));
        assertEquals(CertificateStatus.VALID, verify(SM2, 1));
        cvm.clear();
        assertEquals(CertificateStatus.UNKNOWN_ISSUER, verify(SM2, 1));
    }
}
