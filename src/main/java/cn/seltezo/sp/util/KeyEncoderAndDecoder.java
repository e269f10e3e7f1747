/*
 * Converts keys between key objects and byte encodings. RAW private keys get special handling: RSA
 * CRT keys go through MicroSoftRsaPrivateKey, and SM2 keys are reduced to the bytes of their
 * private scalar. Other private keys are written through their own getEncoded or
 * RSAPrivateCrtKeyImpl, and decoders read them as PKCS#8. Every decoder except the secret-key one
 * asks the SelteZo provider for a KeyFactory first and falls back to the default provider lookup
 * on any exception.
 */
package cn.seltezo.sp.util;

import cn.seltezo.sp.security.rsa.MicroSoftRsaPrivateKey;
import cn.seltezo.sp.security.rsa.RSAPrivateCrtKeyImpl;
import cn.seltezo.sp.security.sm2.SM2PrivateKey;
import cn.seltezo.sp.security.sm2.SM2PrivateKeyImpl;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class KeyEncoderAndDecoder {

	public static byte[] encodePrivateKey(PrivateKey key, String format) throws InvalidKeyException {
		// When the key already reports the requested format (case-insensitive), its own encoding
		// is returned unchanged.
		if (key.getFormat().equalsIgnoreCase(format)) {
			return key.getEncoded();
		}
		else if (key instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsapk = (RSAPrivateCrtKey)key;
			if ("RAW".equalsIgnoreCase(format)) {
				return new MicroSoftRsaPrivateKey(rsapk).getEncoded();
			}
			else {
				// Any requested format other than RAW that the key does not already use lands
				// here.
				return new RSAPrivateCrtKeyImpl(rsapk).getEncoded();
			}
		}
		else if(key instanceof SM2PrivateKey && "RAW".equalsIgnoreCase(format)){
			SM2PrivateKey sm2PrivKey = (SM2PrivateKey)key;
			// BigInteger.toByteArray is big-endian two's complement and may add a leading 0x00
			// sign byte when the top bit of d is set.
			return DataUtil.trimZeroes(sm2PrivKey.getD().toByteArray());
		}
		else {
			return key.getEncoded();
		}
	}
	
	public static PrivateKey decodePrivateKey(byte[] encoded, String keyalg, String format) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		if (keyalg.equalsIgnoreCase("RSA") && "RAW".equalsIgnoreCase(format)) {
			return new MicroSoftRsaPrivateKey(encoded);
		}
		else if(keyalg.equalsIgnoreCase("SM2") && "RAW".equalsIgnoreCase(format)){
			// Signum 1 reads the bytes as an unsigned magnitude, so a first byte such as 0x80 does
			// not make d negative.
			return SM2PrivateKeyImpl.newInstance(new BigInteger(1,encoded));
		}
		else {
			KeyFactory kf = null;
			try {
				// Any failure to get the SelteZo provider, including its absence, falls back to the
				// default provider lookup.
				kf = KeyFactory.getInstance(keyalg, "SelteZo");
			} catch (Exception e) {
				kf = KeyFactory.getInstance(keyalg);
			}
			return kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
		}
	}
	
	/**
	 * Tries PKCS#8 first and only falls back to raw RSA or raw SM2 bytes when the spec is
	 * rejected. A NoSuchAlgorithmException from the fallback lookup still propagates.
	 */
	public static PrivateKey decodePrivateKey(byte[] encoded, String keyalg) throws NoSuchAlgorithmException, InvalidKeyException {
		KeyFactory kf = null;
		try {
			kf = KeyFactory.getInstance(keyalg, "SelteZo");
		} catch (Exception e) {
			kf = KeyFactory.getInstance(keyalg);
		}
		try {
			return kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (InvalidKeySpecException ikse) {
			if(keyalg.equalsIgnoreCase("RSA")){
				return new MicroSoftRsaPrivateKey(encoded);
			}
			else if(keyalg.equalsIgnoreCase("SM2")) return SM2PrivateKeyImpl.newInstance(new BigInteger(1, encoded));				
			else throw new InvalidKeyException(ikse);
		}
	}
	
	public static PublicKey decodePublicKey(byte[] encoded, String keyalg) throws NoSuchAlgorithmException, InvalidKeyException {
		KeyFactory kf = null;
		try {
			kf = KeyFactory.getInstance(keyalg, "SelteZo");
		} catch (Exception e) {
			kf = KeyFactory.getInstance(keyalg);
		}
		try {
			// An encoded public key is a SubjectPublicKeyInfo.
			return kf.generatePublic(new X509EncodedKeySpec(encoded));
		}
		catch (InvalidKeySpecException e) {
			// Wrapping the exception lets callers handle a single InvalidKeyException type.
			throw new InvalidKeyException(e);
		}
	}
	
	public static SecretKey decodeSecretKey(byte[] encoded, String keyalg) throws NoSuchAlgorithmException, InvalidKeyException  {
		// Unlike the other decoders, this one uses only the default provider lookup.
		SecretKeyFactory skf = SecretKeyFactory.getInstance(keyalg);
		try {
			return skf.generateSecret(new SecretKeySpec(encoded, keyalg));
		}
		catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e);
		}
	}
}
