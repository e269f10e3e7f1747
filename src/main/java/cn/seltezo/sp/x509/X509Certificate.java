/*
 * Wraps X.509 certificates as a subclass of X509CertificateObject and loads them from files,
 * strings, byte arrays, streams or JCE certificates. Every loader reaches
 * engineGenerateCertificate, which inspects the first one or two bytes to choose PEM, an
 * indefinite-length PKCS#7 ContentInfo, or plain DER; PEM is reduced to Base64, decoded and parsed
 * as DER. Instance methods format and parse subject and issuer names through CertUtil, derive an
 * alias, render the serial in hex, check the validity window, verify against a CA certificate and
 * read extensions.
 */
package cn.seltezo.sp.x509;

import cn.seltezo.sp.security.x509.X509CertificateObject;
import cn.seltezo.sp.util.CertUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

public class X509Certificate extends X509CertificateObject {
    private static final long serialVersionUID = -6185937594117975468L;

    /**
     * The extension OID read by getAccountHash; the field is public and not final, so assigning it
     * changes what that method looks up for all instances.
     */
    public static String AccountHashOID = "1.2.156.112535.1.2.1";

    /**
     * create from BC class
     * @param structure X509CertificateStructure
     * @throws java.security.cert.CertificateParsingException
     */
    public X509Certificate(X509CertificateStructure structure) throws CertificateParsingException {
        super(structure);
    }

    /**
     * create from BC class
     * @param seq ASN1Sequence
     * @throws java.security.cert.CertificateParsingException
     */
    public X509Certificate(ASN1Sequence seq) throws CertificateParsingException {
        // Normalises the sequence through X509CertificateStructure.getInstance before delegating
        // to the main constructor.
        this(X509CertificateStructure.getInstance(seq));
    }

    /**
     * 获取证书别名，即主题（Subject）中的合适项，按顺序为CN,SN和第一项
     * @return String
     */
    public String getAlias() {
        // The subject is formatted by getSubjectDNString and parsed back into CertNames, so the
        // keys are whatever attribute labels that formatting produces.
        CertNames names = getCertSubjectNames();
        String alias = names.getItem("CN");
        // Fallback order is CN, then SN, then the first value of the first attribute in parsed
        // order; a subject with no attributes gives null.
        if (alias == null) {
            alias = names.getItem("SN");
            if (alias == null) {
                Set keys = names.keySet();
                Iterator iter = keys.iterator();
                if (iter.hasNext()) {

                    String key = (String) iter.next();
                    Vector values = names.getItems(key);
                    alias = (String) values.get(0);
                }
            }
        }
        return alias;
    }


    public String getICASubjectDNString() {
        // Only the first E= at the start or after ", " is renamed, with $1 keeping that prefix;
        // for example "CN=a, E=x@y" becomes "CN=a, emailAddress=x@y".
        return getSubjectDNString().replaceFirst("(^|, )E=", "$1emailAddress=");
    }
    public String getICAIssuerDNString() {
        return getIssuerDNString().replaceFirst("(^|, )E=", "$1emailAddress=");
    }

    /**
     * 获得XMLDSign规范所定义的证书持有者主题字符串,格式为: [proprityName]=[values] ...
     */
    public String getSubjectDNString() {
        return CertUtil.getX509NameString(getSubjectX500Principal());
    }
    /**
     * 获得XMLDSign规范所定义的证书颁发者主题字符串,格式为: [proprityName]=[values] ...
     */
    public String getIssuerDNString() {
        return CertUtil.getX509NameString(getIssuerX500Principal());
    }
    
    /**
     * 获得证书主体名称 Subject k/v
     * @return CertNames
     */
    public CertNames getCertSubjectNames() {
    	// Parses the formatted string produced by getSubjectDNString rather than the encoded name,
    	// passing null as the second argument as getCertIssuerNames also does.
    	return CertUtil.parseCertDistinguishName(getSubjectDNString(), null);
    }

    public CertNames getCertIssuerNames() {
    	return CertUtil.parseCertDistinguishName(getIssuerDNString(), null);
    }
    
    /**
     * get the BigInteger serial number of the cert and convert it to Hex string
     * @return String HexSerialNumber
     */
    public String getHexSerialNumber() {

        // toString(16) gives lowercase hex without leading zeros, so serial 255 becomes "ff"
        // before CertUtil.getIEValidSerialNumber receives it.
        return CertUtil.getIEValidSerialNumber(
                getSerialNumber().toString(16));
    }

    /**
     * 证书序列号，ICA格式
     * @return String
     */
    public String getICASerialNumber() {
        // Starts from the same hex text as getHexSerialNumber but hands it to the ICA variant of
        // the helper.
        return CertUtil.getICAValidSerialNumber(getSerialNumber().toString(16));
    }


    /**
     * 验证证书是否在有效期内
     * @return boolean true for valid
     */
    public boolean isOnValidPeriod() {
        Date notBefore = getNotBefore();
        Date notAfter  = getNotAfter();
        Date now       = new Date();

        // before and after are strict, so the instants notBefore and notAfter themselves still
        // count as valid.
        if (now.before(notBefore) || now.after(notAfter)) {
            return false;
        }

        return true;
    }

    /**
     * 用CA证书对该证书进行验证：
     *
     * @param caCert the X509Certificate.
     * @return true if the signature verifies, false otherwise.
     */
    public boolean verify(X509Certificate caCert) {
        // Every exception, whether a bad signature, an unsuitable key or a missing provider,
        // becomes false, so callers cannot tell the causes apart.
        try {
            verify(caCert.getPublicKey());
        }catch (Exception e)   {
            return false;
        }
        return true;
    }

    public String getCRLDistributionPointURL() {
        try {
            // An IOException from the distribution-point lookup becomes null, so callers must
            // handle a null URL.
            return CertUtil.getCRLDistributionPointURL(this);
        }catch (IOException ioe){
            return null;
        }
    }


    /**
     * 根据证书，生成唯一标识IssuerAndSerialNumber实例对象
     * @return IssuerAndSerialNumber
     */
    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return CertUtil.getIssuerAndSerialNumber(this);
    }

    /**
     * 根据证书中的证书颁发者（Issure）与证书序列号，生成唯一标识，作为证书的唯一标识
     * @return String
     */
    public String getCertID() {
        return CertUtil.getCertID(this);
    }

    /**
     * 提取证书扩展字段中的账号与证书用户名的哈希值
     */
    public String getAccountHash() {
        // The extension bytes are turned into text with the platform default charset; a null from
        // CertUtil passes through as null.
        byte[] value = CertUtil.getExtensionValue(this, AccountHashOID);
        if (value != null) {
            return new String(value);
        }
        return null;
    }


    /**
     * 读取证书文件（证书标准格式要求PEM或DER编码）并生成X509证书实例;
     * @param certFileName 证书文件路径与文件名称
     * @return X509Certificate证书实例
     * @throws FileNotFoundException
     * @throws CertificateException
     */
    public static X509Certificate getInstanceFromFile(String certFileName)
            throws FileNotFoundException, CertificateException {
        // Closed in finally whether parsing succeeds or throws; an error from close is ignored so
        // it cannot replace the result.
        FileInputStream  fis=new FileInputStream(certFileName);
        try {
            return engineGenerateCertificate(fis);
        } finally {
            try {
                fis.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * 获取一个X509Certificate实例. 现有JCE的java.security.cert.X509Certificate对象转换为X509Certificate对象.
     * @param other 现有JCE的java.security.cert.X509Certificate对象.
     * @return X509Certificate 实例
     * @throws CertificateException
     */
    public static X509Certificate getInstance(final java.security.cert.X509Certificate other)
            throws CertificateException {
        return getInstance(other.getEncoded());
    }

    /**
     * 获取一个X509Certificate实例；
     * @param pemCert  为字符串形式的BASE64编码证书PEM or DER 数据.
     * @return X509Certificate证书实例
     * @throws CertificateException
     */
    public static X509Certificate getInstance(final String pemCert) throws CertificateException {
        // The string becomes bytes in the platform default charset; the ASN1InputStream serves
        // only as a byte stream, and engineGenerateCertificate decides the format.
        return engineGenerateCertificate(new ASN1InputStream(pemCert.getBytes()));
    }

    /**
     * 获取一个X509Certificate实例；
     * @param derCert  为二进制的证书 DER 数据.
     * @return X509Certificate证书实例
     * @throws CertificateException
     */
    public static X509Certificate getInstance(final byte[] derCert) throws CertificateException {
        return engineGenerateCertificate(new ASN1InputStream(derCert));
    }

    /**
     * 获取一个X509Certificate实例；
     * @param certStream 可以是为BASE64编码证书PEM or DER 的文件输入流.
     * @return X509Certificate证书实例
     * @throws CertificateException
     */
    public static X509Certificate getInstance(final InputStream certStream) throws CertificateException {
        return engineGenerateCertificate(certStream);
    }

    /**
     * 从 PEM or DER编码的证书的输入流生成一个 X509 Certificate 证书对象；
     * @param input 可以是为BASE64编码证书PEM or DER 的文件输入流.
     * @return X509Certificate证书实例
     * @exception java.security.cert.CertificateException PEM or DER不正确
     */
    static private X509Certificate engineGenerateCertificate(
            InputStream input) throws CertificateException {
        try {

            // mark and reset let the first bytes be inspected and then reread; BufferedInputStream
            // supplies them when the source stream does not.
            if (!input.markSupported()) {
                input = new BufferedInputStream(input);
            }

            input.mark(10);

            int header = input.read();

            // An empty stream yields null instead of an exception.
            if (header == -1) {
                return null;
            }

            // 0x30 is the DER SEQUENCE tag; any other first byte, such as '-' of a PEM header,
            // selects the PEM path.
            if (header != 0x30) {
                input.reset();
                return readPEMCertificate(input);
            } else {
                int secondHeader = input.read();
                // A length byte of 0x80 marks indefinite-length BER, taken here to be a PKCS#7
                // ContentInfo; any definite length is read as a bare certificate.
                if (secondHeader == 0x80) {
                    input.reset();
                    return readPKCS7Certificate(input);
                } else {
                    input.reset();
                    return readDERCertificate(input);
                }
            }
        } catch (Exception e) {
            // Any failure, including a cast or decode error, is rethrown as CertificateException
            // holding only the original's toString text.
            throw new CertificateException(e.toString());
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;

        // Same line reader as in X509CRL: a line feed ends the line, carriage returns are dropped
        // and each byte becomes one char.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                break;
            }

            if (c == '\r') {
                continue;
            }

            line.append((char)c);
        }

        // null only at end of input with nothing read, so a final line without a line feed is
        // still returned.
        return ((line.length() == 0) && (c < 0)) ? null : line.toString();
    }

    static private X509Certificate readDERCertificate(
            InputStream input) throws IOException, CertificateParsingException {
        ASN1InputStream aIn = new ASN1InputStream(input);
        // One ASN.1 object is read and cast; a top-level object that is not a sequence fails here
        // and is wrapped by engineGenerateCertificate.
        ASN1Sequence seq = (ASN1Sequence)aIn.readObject();

        return new X509Certificate(X509CertificateStructure.getInstance(seq));
    }

    static private X509Certificate readPKCS7Certificate(
            InputStream input) throws IOException, CertificateParsingException {
        ASN1InputStream aIn = new ASN1InputStream(input);
        ASN1Sequence       seq = (ASN1Sequence)aIn.readObject();
        // The ContentInfo holds a SignedData; its first certificate is the one returned.
        SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(seq).getContent());

        return new X509Certificate(X509CertificateStructure.getInstance(signedData.getCertificates().getObjectAt(0)));
    }

    static private X509Certificate readPEMCertificate(InputStream input) throws IOException, CertificateParsingException {
        String line;
        StringBuilder pemBuf = new StringBuilder();

        // Every line except the four exact armour lines is appended, so Base64 spread over several
        // lines is joined into one string before decoding.
        while ((line = readLine(input)) != null) {
            if (line.equals("-----BEGIN CERTIFICATE-----")) {
                continue;
            }else if (line.equals("-----BEGIN X509 CERTIFICATE-----")) {
                continue;
            }
            else if (line.equals("-----END CERTIFICATE-----")) {
                continue;
            }else if (line.equals("-----END X509 CERTIFICATE-----")) {
                continue;
            }
            else{
                pemBuf.append(line);     
            }
        }    
        
        // Input with no body lines gives null rather than an exception.
        if(pemBuf.length() != 0){
            ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(pemBuf.toString()));
            return readDERCertificate(bIn);
        }
        return null;
    }

}
