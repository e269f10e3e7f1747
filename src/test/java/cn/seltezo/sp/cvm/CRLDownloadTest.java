/*
 * Runs a CVM whose CRLs must be fetched from a local HTTP server or an in-memory LDAP directory.
 * It checks that a missing CRL is downloaded, saved under its CrlFileName and used, that CRLs with
 * a wrong signature or a past next update are refused, that RetryPolicy controls repeat attempts,
 * and that TimingDownload repeats until clear. Each test registers routes whose body depends on
 * the request count, writes cvm.xml through Pki, then waits on the CA's download thread or polls
 * verifyCertificate, because downloads run in the background.
 */
package cn.seltezo.sp.cvm;

import static cn.seltezo.sp.cvm.Pki.DAY;
import static cn.seltezo.sp.cvm.Pki.RSA;
import static cn.seltezo.sp.cvm.Pki.SM2;
import static cn.seltezo.sp.cvm.Pki.ctx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.seltezo.sp.x509.X509Certificate;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CRLDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /** Per path: the body for the n-th request (from 1), null for 404. */
    private final Map<String, IntFunction<byte[]>> routes = new ConcurrentHashMap<>();
    /**
     * Request counts per path, raised by the HTTP handler and read through hits(path).
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer http;
    private InMemoryDirectoryServer ldap;
    /**
     * Set by config; tearDown clears it so no download thread outlives the test.
     */
    private CVM cvm;

    @Before
    public void setUp() throws Exception {
        // Only certificate files are written (the CRL argument is null), so every CRL has to come
        // from a download.
        RSA.write(tmp.getRoot(), "rsa", null);
        SM2.write(tmp.getRoot(), "sm2", null);
        // Port 0 lets the system pick a free port; url() reads the real port back from the server
        // address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The counter is incremented before the body is chosen, so the first request to a path
            // gets n = 1, the second n = 2, and so on.
            byte[] body = routes.get(path).apply(hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet());
            // A null body becomes a 404 with length -1, which tells HttpServer no body follows.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    @After
    public void tearDown() {
        // The CVM is cleared before the servers stop, which ends its download threads (the timing
        // test relies on this) while their URLs still answer.
        if (cvm != null) cvm.clear();
        http.stop(0);
        if (ldap != null) ldap.shutDown(true);
    }

    private String url(String path, IntFunction<byte[]> body) {
        routes.put(path, body);
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private int hits(String path) {
        // A path never requested falls back to a fresh counter and reads as 0.
        return hits.getOrDefault(path, new AtomicInteger()).get();
    }

    private void config(String... contexts) throws Exception {
        cvm = Pki.cvm(new File(tmp.getRoot(), "cvm.xml").getPath(), contexts);
    }

    private File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    /** Waits for the CA's download thread to end, at most 5 s. */
    private void awaitDownload(Pki ca) throws InterruptedException {
        // join returns after 5000 ms even if the thread is still running; the later assertions
        // catch that case.
        cvm.getCRLContext(ca.cert.getSubjectDNString()).getCRLDownloadThread().join(5000);
    }

    /** Verifies until the code is want, at most 5 s; returns the last code. */
    private int verifyUntil(int want, X509Certificate cert) throws InterruptedException {
        int code = cvm.verifyCertificate(cert);
        // Polls every 50 ms; returning the last code lets the caller's assertEquals show the real
        // status on timeout.
        for (long end = System.currentTimeMillis() + 5000; code != want && System.currentTimeMillis() < end; code = cvm.verifyCertificate(cert))
            Thread.sleep(50);
        return code;
    }

    @Test
    public void downloadsMissingCrlOverHttpSavesAndUsesIt() throws Exception {
        // Next update is one day ahead, and the CRL lists serial 2.
        byte[] crl = RSA.crl(DAY);
        // The latch holds back the HTTP response, so the first verify runs while the download is
        // still pending.
        CountDownLatch served = new CountDownLatch(1);
        config(ctx("rsa", "CrlUrl", url("/rsa.crl", n -> {
            try {
                served.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            return crl;
        })));
        X509Certificate revoked = RSA.issue(2, false, null);
        // A pending download does not block verification; the CA just has no CRL yet.
        assertEquals(CertificateStatus.CRL_UNAVAILABLE, cvm.verifyCertificate(revoked));
        served.countDown();
        assertEquals(CertificateStatus.REVOKED, verifyUntil(CertificateStatus.REVOKED, revoked));
        assertArrayEquals(crl, Files.readAllBytes(file("rsa.crl").toPath()));
        // A single request shows the early CRL_UNAVAILABLE verify did not start a second download.
        assertEquals(1, hits("/rsa.crl"));
    }

    @Test
    public void downloadsCrlOverLdapWithDefaultOrNamedAttribute() throws Exception {
        InMemoryDirectoryServerConfig conf = new InMemoryDirectoryServerConfig("dc=test");
        // Turning the schema off lets the entry carry the non-standard crlData attribute.
        conf.setSchema(null);
        conf.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(conf);
        // The RSA CRL sits in certificateRevocationList;binary and the SM2 CRL in crlData, so each
        // CA can only succeed through its own attribute.
        ldap.add(new Entry("dc=test", new Attribute("objectClass", "domain"), new Attribute("dc", "test"),
                new Attribute("certificateRevocationList;binary", RSA.crl(DAY)), new Attribute("crlData", SM2.crl(DAY))));
        ldap.startListening();
        String dn = "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=test";
        // The plain URL relies on the default attribute; the "@crlData" suffix names the attribute
        // to read.
        config(ctx("rsa", "CrlUrl", dn), ctx("sm2", "CrlUrl", dn + "@crlData"));
        for (Pki ca : new Pki[] {RSA, SM2})
            assertEquals(CertificateStatus.REVOKED, verifyUntil(CertificateStatus.REVOKED, ca.issue(2, false, null)));
        assertTrue(file("rsa.crl").exists() && file("sm2.crl").exists());
    }

    @Test
    public void refusesCrlSignedByAnotherCaOrOutOfDate() throws Exception {
        // forged has the RSA CA's DN but a fresh key, so its signature does not match; old has its
        // next update one day in the past.
        byte[] forged = new Pki(RSA.dn, "RSA").crl(DAY), old = SM2.crl(-DAY);
        config(ctx("rsa", "CrlUrl", url("/forged.crl", n -> forged)), ctx("sm2", "CrlUrl", url("/old.crl", n -> old)));
        awaitDownload(RSA);
        awaitDownload(SM2);
        // Two requests in total across both paths: a refused CRL is not fetched again when no
        // RetryPolicy is set.
        assertEquals(2, hits("/forged.crl") + hits("/old.crl"));
        assertEquals(CertificateStatus.CRL_UNAVAILABLE, cvm.verifyCertificate(RSA.issue(1, false, null)));
        assertEquals(CertificateStatus.CRL_UNAVAILABLE, cvm.verifyCertificate(SM2.issue(1, false, null)));
        // Refused CRLs are not written to their CrlFileName.
        assertFalse(file("rsa.crl").exists() || file("sm2.crl").exists());
    }

    @Test
    public void retriesAfterThePolicysPausesOrTriesOnceWithoutPolicy() throws Exception {
        byte[] crl = RSA.crl(DAY);
        long start = System.currentTimeMillis();
        // The RSA route answers 404 first and the CRL on the second request, with RetryPolicy "1";
        // the SM2 route always answers 404 and has no policy.
        config(ctx("rsa", "CrlUrl", url("/flaky.crl", n -> n == 1 ? null : crl), "RetryPolicy", "1"),
                ctx("sm2", "CrlUrl", url("/down.crl", n -> null)));
        awaitDownload(RSA);
        awaitDownload(SM2);
        // The retry came at least 1000 ms after start, showing the policy's pause of 1.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(2, hits("/flaky.crl"));
        assertEquals(1, hits("/down.crl"));
        // Serial 1 is not in the retried CRL, so the downloaded CRL gives VALID.
        assertEquals(CertificateStatus.VALID, cvm.verifyCertificate(RSA.issue(1, false, null)));
    }

    @Test
    public void timingDownloadRepeatsAtNextUpdateUntilCleared() throws Exception {
        // Each request builds a fresh CRL whose next update is 2000 ms away, so with
        // TimingDownload the thread fetches again about two seconds later.
        config(ctx("rsa", "CrlUrl", url("/rsa.crl", n -> RSA.crl(2000)), "TimingDownload", "true"));
        // The thread is taken before clear so it can still be joined afterwards.
        Thread thread = cvm.getCRLContext(RSA.cert.getSubjectDNString()).getCRLDownloadThread();
        for (long end = System.currentTimeMillis() + 5000; hits("/rsa.crl") < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(2, hits("/rsa.crl"));
        cvm.clear();
        // After clear the timing thread must end within 2000 ms instead of waiting for the next
        // update.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
