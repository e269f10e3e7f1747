/*
 * Static helpers that sign, verify, encrypt and decrypt through the JCA, choosing a default
 * algorithm from the key's algorithm name when the caller passes none. Signatures come as raw
 * Signature output or as PKCS#7/CMS; the CMS path first computes the raw value through
 * signMessageToRawData and hands it to a SignerInfoBuilder, so both forms use the same algorithm.
 * Encryption and decryption go through CipherAgent, defaulting to PKCS#1 RSA or SM2. The static
 * block installs the SelteZo and Bouncy Castle providers when absent, before any method runs.
 */
package cn.seltezo.sp.svm;

import cn.seltezo.sp.crypto.CipherAgent;
import cn.seltezo.sp.jce.SelteZoProvider;
import cn.seltezo.sp.security.pkcs.PKCS7SignedData;
import cn.seltezo.sp.security.pkcs.SignerInfoBuilder;
import cn.seltezo.sp.security.x509.AlgorithmId;
import cn.seltezo.sp.x509.X509Certificate;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

/**
 * 签名验签及加解密工具类
 */
public class SVM {


    static {
        //添加topca的provider
        if (Security.getProvider("SelteZo") == null) {
            // Added only when missing, so loading this class after KeyStoreManager does not
            // install a second copy.
            Security.addProvider(new SelteZoProvider());
        }

        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

    }

    /**
     * 验证签名是否合法
     *
     * @param signedData sign data
     * @param plainData  原文信息
     * @return 签名者的证书信息
     * @throws Exception
     */
    public static X509Certificate verifyPKCS7SignedData(byte[] signedData, byte[] plainData) throws Exception {
        PKCS7SignedData pkcs7SignedData = new PKCS7SignedData(signedData);

        // Yields the signer's certificate, which is re-encoded below into the library's own
        // X509Certificate type.
        java.security.cert.X509Certificate certificate = pkcs7SignedData.verify(plainData);

        // When the signed data carries its own content and the caller gives plain data, the two
        // must match byte for byte; for detached data or null plainData, the result rests on
        // verify alone.
        if (plainData != null && !pkcs7SignedData.isDetached()) {
            //可以比较原文信息
            if (!Arrays.equals(plainData, pkcs7SignedData.getContent())) {
                throw new Exception("传入的签名原文与签名数据中的原文不匹配，验签失败");
            } else {
                return X509Certificate.getInstance(certificate.getEncoded());
            }

        } else {
            return X509Certificate.getInstance(certificate.getEncoded());
        }
    }

    /**
     * 验证Raw格式的签名
     *
     * @param signedData 签名数据
     * @param plainData  签名的原文
     * @param certificate  签名证书(RSA -> SHA256withRSA,SM2 -> SM3withSM2,EC -> SM3WithSM2)
     * @return true 验签通过，false 验签失败
     */
    public static boolean verifyRawSignedData(byte[] signedData, byte[] plainData, X509Certificate certificate) {
        // A null algorithm makes the four-argument overload pick a default from the key type.
        return verifyRawSignedData(signedData, plainData, certificate.getPublicKey(), null);
    }

    public static boolean verifyRawSignedData(byte[] signedData, byte[] plainData, X509Certificate certificate, String algorithm) {
        return verifyRawSignedData(signedData, plainData, certificate.getPublicKey(), algorithm);

    }


    public static boolean verifyRawSignedData(byte[] signedData, byte[] plainData, PublicKey publicKey) {
        return verifyRawSignedData(signedData, plainData, publicKey, null);
    }

    public static boolean verifyRawSignedData(byte[] signedData, byte[] plainData, PublicKey publicKey, String algorithm) {
        if (algorithm == null) {
            // Key types other than RSA, SM2 and EC give a null algorithm, which then fails inside
            // the try and returns false.
            algorithm = getDefaultSignAlgorithm(publicKey.getAlgorithm());
        }

        Signature signature = null;
        try {
            signature = Signature.getInstance(algorithm);
            signature.initVerify(publicKey);
            signature.update(plainData);
            return signature.verify(signedData);
        } catch (Exception e) {
            // Any exception, from a wrong key to malformed signature bytes, is printed and
            // reported as false, so callers cannot tell an error from a mismatch.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 创建PKCS7格式的签名
     * @param plainData
     * @param privateKey
     * @param algorithm
     * @param certificate
     * @param encapsulate 是否保留原文
     * @return
     * @throws Exception
     */
    public static byte[] signMessageToPKCS7(byte[] plainData, PrivateKey privateKey, String algorithm, X509Certificate certificate, boolean encapsulate) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer's certificate is embedded in the output so verifiers can find it.
        Store store = new CollectionStore(Arrays.asList(new X509CertificateHolder(certificate.getEncoded())));
        generator.addCertificates(store);

        if (algorithm == null) {
            algorithm = getDefaultSignAlgorithm(privateKey.getAlgorithm());
        }

        // Splits the name into digest and key parts after upper-casing: "SM3withSM2" gives "SM3"
        // and "SM2", whose OIDs fill the two identifiers; a name with no "WITH" leaves one part,
        // and reading the second part then throws.
        String [] algorithms = algorithm.toUpperCase().split("WITH");

        AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(AlgorithmId.getAlgorithmId(algorithms[0]).getOId());
        AlgorithmIdentifier digestEncAlg = new AlgorithmIdentifier(AlgorithmId.getAlgorithmId(algorithms[1]).getOId());
        // The signature is made here with the full algorithm name, outside the CMS generator, and
        // is passed to it ready-made.
        byte[] signature = signMessageToRawData(plainData, privateKey, algorithm);

        generator.addSignerInfoGenerator(new SignerInfoBuilder(certificate, digestAlg, digestEncAlg, signature));
        // With encapsulate false the content is left out, so verifying later needs the plain data
        // again.
        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(plainData), encapsulate);

        return signedData.getEncoded();
    }

    /**
     * 创建原始格式的签名
     * @param plainData
     * @param privateKey
     * @return
     * @throws Exception
     */
    public static byte[] signMessageToRawData(byte[] plainData, PrivateKey privateKey) throws Exception {
        return signMessageToRawData(plainData, privateKey, null);
    }

    /**
     * 创建原始格式的签名
     * @param plainData
     * @param privateKey
     * @param algorithm
     * @return
     * @throws Exception
     */
    public static byte[] signMessageToRawData(byte[] plainData, PrivateKey privateKey, String algorithm) throws Exception {
        if (algorithm == null) {
            algorithm = getDefaultSignAlgorithm(privateKey.getAlgorithm());
        }
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(privateKey);
        signature.update(plainData);

        return signature.sign();
    }

    /**
     * Maps a key algorithm name, ignoring case, to a signature name: "RSA" gives SHA256withRSA,
     * and both "SM2" and "EC" give SM3 with SM2; any other name gives null.
     */
    public static String getDefaultSignAlgorithm(String keyType) {
        if ("RSA".equalsIgnoreCase(keyType)) {
            return "SHA256withRSA";
        } else if ("SM2".equalsIgnoreCase(keyType)) {
            return "SM3withSM2";
        } else if ("EC".equalsIgnoreCase(keyType)) {
            return "SM3WithSM2";
        }

        return null;
    }

    public static byte[] encrypt(byte[] plain, X509Certificate x509Certificate) throws Exception {
        return encrypt(plain, x509Certificate.getPublicKey(), null);
    }

    public static byte[] encrypt(byte[] plain, X509Certificate x509Certificate, String algorithm) throws Exception {
        return encrypt(plain, x509Certificate.getPublicKey(), algorithm);
    }

    /**
     * 使用公钥对原文进行加密
     * @param plain 原文
     * @param publicKey 公钥
     * @param algorithm 算法
     * @return
     * @throws Exception
     */
    public static byte[] encrypt (byte[] plain, PublicKey publicKey, String algorithm) throws Exception {
        if (algorithm == null) {
            // Any key type other than RSA, EC included, defaults to SM2 without padding.
            algorithm = "RSA".equalsIgnoreCase(publicKey.getAlgorithm()) ? "RSA/None/PKCS1Padding" :"SM2/None/NoPadding";
        }

        CipherAgent cipherAgent = CipherAgent.getInstance(algorithm);
        cipherAgent.init(Cipher.ENCRYPT_MODE, publicKey);
        // The whole input goes in one update and comes out of doFinal, so output is not split per
        // block here.
        cipherAgent.update(plain);
        return cipherAgent.doFinal();

    }

    /**
     * 使用给定的算法对密文进行解密
     * @param cipherData
     * @param privateKey
     * @return
     * @throws Exception
     */
    public static byte[] decrypt(byte [] cipherData, PrivateKey privateKey) throws Exception {
        return decrypt(cipherData, privateKey, null);
    }

    public static byte[] decrypt(byte [] cipherData, PrivateKey privateKey, String algorithm) throws Exception {
        if (algorithm == null) {
            // The same default rule as encrypt, so data encrypted with defaults decrypts with
            // defaults when the key types match.
            algorithm = "RSA".equalsIgnoreCase(privateKey.getAlgorithm()) ? "RSA/None/PKCS1Padding" :"SM2/None/NoPadding";
        }

        CipherAgent cipherAgent = CipherAgent.getInstance(algorithm);
        cipherAgent.init(Cipher.DECRYPT_MODE, privateKey);
        cipherAgent.update(cipherData);
        return cipherAgent.doFinal();
    }
}
