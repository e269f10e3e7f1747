package cn.seltezo.sp.security.sm2;

import cn.seltezo.sp.jce.digest.SM3Digest;
import cn.seltezo.sp.security.ecc.ECParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM3withSM2 signature (GB/T 32918.2): e = SM3(Z || M), Z from the default user ID and the
 * signer's public point; the signature is the DER SEQUENCE {r, s}.
 */
public class SM2Signature extends SignatureSpi {

	/**
	 * Sign and verify must use the same ID; another ID gives another Z, and signatures would not
	 * verify. Its 16 bytes make ENTL 128 bits.
	 */
	private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

	private final MessageDigest digest = new SM3Digest();
	private BigInteger d;
	private ECPoint publicPoint;
	private SecureRandom random;

	/**
	 * The scalar of an SM2 or EC private key.
	 */
	static BigInteger getD(PrivateKey key) throws InvalidKeyException {
		// SM2 keys also pass the ECPrivateKey test, so they are checked first to go through getD.
		if (key instanceof SM2PrivateKey) {
			return ((SM2PrivateKey) key).getD();
		}
		if (key instanceof ECPrivateKey) {
			return ((ECPrivateKey) key).getS();
		}
		throw new InvalidKeyException("not an SM2 private key");
	}

	/**
	 * The public point of an SM2 or EC public key on the SM2 curve.
	 */
	static ECPoint getQ(PublicKey key) throws InvalidKeyException {
		if (!(key instanceof ECPublicKey)) {
			throw new InvalidKeyException("not an SM2 public key");
		}
		java.security.spec.ECPoint w = ((ECPublicKey) key).getW();
		// The point is rebuilt on the SM2 curve from the affine coordinates.
		return SM2ParamUtil.buildSM2Point(w.getAffineX(), w.getAffineY());
	}

	static byte[] toBytes(BigInteger v) {
		// Each value goes into Z at a fixed 32 bytes, the size of the SM2 field.
		return ECParameters.toByteArray(v, 32);
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		engineInitSign(privateKey, null);
	}

	protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
		this.d = getD(privateKey);
		// The private key holds no public point, so it is derived from d for Z.
		this.publicPoint = SM2ParamUtil.ecc_G.multiply(d);
		// A null random gets a fresh SecureRandom, so signing always has a nonce source.
		this.random = random == null ? new SecureRandom() : random;
		// reset reads publicPoint, so it must run after publicPoint is set.
		reset();
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		// d is cleared so engineSign refuses an object last set up for verifying.
		this.d = null;
		this.publicPoint = getQ(publicKey);
		reset();
	}

	/**
	 * Starts the digest with Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA).
	 */
	private void reset() {
		digest.reset();
		// ENTL is the ID length in bits as two big-endian bytes: 16 * 8 = 128 gives 0x00 then
		// 0x80.
		digest.update((byte) (DEFAULT_USER_ID.length * 8 >> 8));
		digest.update((byte) (DEFAULT_USER_ID.length * 8));
		digest.update(DEFAULT_USER_ID);
		digest.update(toBytes(SM2ParamUtil.ecc_a));
		digest.update(toBytes(SM2ParamUtil.ecc_b));
		digest.update(toBytes(SM2ParamUtil.ecc_gx));
		digest.update(toBytes(SM2ParamUtil.ecc_gy));
		digest.update(toBytes(publicPoint.getX().toBigInteger()));
		digest.update(toBytes(publicPoint.getY().toBigInteger()));
		// digest() ends Z and resets the digest; Z then starts the next hash, so e = SM3(Z || M).
		byte[] z = digest.digest();
		digest.update(z);
	}

	protected void engineUpdate(byte b) {
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		if (d == null) {
			throw new SignatureException("not initialized for signing");
		}
		BigInteger n = SM2ParamUtil.ecc_n;
		// e is taken before reset, which starts the next message with Z again.
		BigInteger e = new BigInteger(1, digest.digest());
		reset();
		BigInteger r;
		BigInteger s;
		do {
			// The nonce k lies in 1..n-1.
			BigInteger k = BigIntegers.createRandomInRange(SM2ParamUtil.ONE, n.subtract(SM2ParamUtil.ONE), random);
			r = e.add(SM2ParamUtil.ecc_G.multiply(k).getX().toBigInteger()).mod(n);
			// r = 0 or r + k = n forces a new k.
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			// s = (1 + d)^-1 * (k - r * d) mod n
			s = d.add(SM2ParamUtil.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			// s = 0 forces a new k as well.
			if (s.signum() != 0) {
				break;
			}
		} while (true);
		try {
			// r and s go out as DER INTEGERs, so the signature length varies.
			return new DERSequence(new ASN1Encodable[] {new DERInteger(r), new DERInteger(s)}).getEncoded();
		} catch (IOException ex) {
			throw new SignatureException(ex);
		}
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		BigInteger n = SM2ParamUtil.ecc_n;
		BigInteger e = new BigInteger(1, digest.digest());
		// reset runs before parsing, so a bad encoding still leaves the digest primed with Z.
		reset();
		BigInteger r;
		BigInteger s;
		try {
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(sigBytes);
			r = ((DERInteger) seq.getObjectAt(0)).getValue();
			s = ((DERInteger) seq.getObjectAt(1)).getValue();
		} catch (Exception ex) {
			throw new SignatureException("invalid SM2 signature encoding", ex);
		}
		// r and s outside 1..n-1 give false, not an exception.
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		BigInteger t = r.add(s).mod(n);
		// t = 0 gives false.
		if (t.signum() == 0) {
			return false;
		}
		ECPoint p = SM2ParamUtil.ecc_G.multiply(s).add(publicPoint.multiply(t));
		// The point at infinity fails; otherwise (e + x1) mod n must equal r.
		return !p.isInfinity() && e.add(p.getX().toBigInteger()).mod(n).equals(r);
	}

	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		// No parameters are supported; setting or getting any always throws.
		throw new InvalidParameterException("no parameters");
	}

	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException("no parameters");
	}
}
