package cn.seltezo.sp;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.Date;
import java.util.Scanner;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import cn.seltezo.sp.bc.SimpleContentSigner;
import cn.seltezo.sp.jce.SelteZoProvider;
import cn.seltezo.sp.x509.X509Certificate;
import cn.seltezo.sp.x509.X509CertificateBuilder;

/** Test data from the classpath and the providers the library's callers register. */
public class TestData {
	static {
		// Each provider is added only if its name is not yet registered, so one installed by
		// another class is kept.
		if (Security.getProvider("SelteZo") == null) {
			Security.addProvider(new SelteZoProvider());
		}
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Starts from the clock and increments per certificate, so certificates made in one run get
	 * distinct serial numbers.
	 */
	private static long serial = System.currentTimeMillis();

	public static KeyPair keyPair(String alg) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
		if ("RSA".equals(alg)) {
			// Only RSA gets a fixed 1024-bit size. Other algorithms use the generator's default.
			kpg.initialize(1024);
		}
		return kpg.generateKeyPair();
	}

	/**
	 * A certificate issued with the library's builder and signer (SM3withSM2 by an SM2 key, else
	 * SHA256withRSA), valid from fromDays to toDays from now, with an optional CRL distribution
	 * point and account hash.
	 */
	public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
			int fromDays, int toDays, String crlUrl, String accountHash) throws Exception {
		// Day is long, so fromDays * day is computed in long. For example, toDays 30 adds
		// 2,592,000,000 ms without int overflow.
		long day = 24L * 3600 * 1000;
		X509CertificateBuilder builder = new X509CertificateBuilder(issuer, BigInteger.valueOf(serial++),
				new Date(System.currentTimeMillis() + fromDays * day), new Date(System.currentTimeMillis() + toDays * day),
				subject, key);
		if (crlUrl != null) {
			GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			builder.addExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] {new DistributionPoint(new DistributionPointName(uri), null, null)}));
		}
		if (accountHash != null) {
			builder.addExtension(new ASN1ObjectIdentifier(X509Certificate.AccountHashOID), false, new DERUTF8String(accountHash));
		}
		// SM2 keys sign with SM3withSM2. Every other key uses SHA256withRSA.
		String alg = "SM2".equals(signer.getAlgorithm()) ? "SM3withSM2" : "SHA256withRSA";
		// The certificate is re-parsed from its encoding so tests get this library's
		// X509Certificate class.
		return X509Certificate.getInstance(builder.build(new SimpleContentSigner(signer, alg)).getEncoded());
	}

	/** The DER bytes of a PEM resource. */
	public static byte[] pem(String name) {
		InputStream in = TestData.class.getResourceAsStream("/" + name);
		// The "\\A" delimiter makes the whole resource a single token.
		String text = new Scanner(in, "US-ASCII").useDelimiter("\\A").next();
		// Marker lines and all whitespace are stripped before decoding.
		return Base64.decode(text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
	}
}
