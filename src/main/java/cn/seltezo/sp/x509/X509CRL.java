/*
 * Reads X.509 certificate revocation lists from files, URLs, strings, byte arrays or streams and
 * wraps them in this subclass of X509CRLObject. Every loader ends in engineGenerateCRL, which
 * peeks at the first byte to choose between DER and PEM parsing. PEM text is stripped of its
 * armour lines, Base64-decoded and then parsed as DER. Instances add a string form of the issuer
 * and a check of the current time against the list's update window.
 */
package cn.seltezo.sp.x509;

import cn.seltezo.sp.security.x509.X509CRLObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRLException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.util.encoders.Base64;

public class X509CRL extends X509CRLObject {
	/**
	 * Contructor
	 * @param structure CertificateList
	 * @throws java.security.cert.CRLException
	 */
	public X509CRL(CertificateList structure) throws CRLException {
		super(structure);
	}

    /**
     * 获得XMLDSign规范所定义的证书颁发者主题字符串,格式为: [proprityName]=[values] ...
     */
    public String getIssuerDNString() {
        // Uses the principal's own toString, not the CertUtil formatting that X509Certificate
        // applies to its names.
        return getIssuerX500Principal().toString();
    }

    public boolean isOnValidPeriod() {
        Date notBefore = getThisUpdate();
        Date notAfter  = getNextUpdate();
        Date now       = new Date();

        // before and after are strict comparisons, so a time equal to thisUpdate or nextUpdate
        // still counts as valid.
        if (now.before(notBefore) || now.after(notAfter)) {
            return false;
        }

        return true;
    }


    /**
     * 通过URL，下载CRL实例
     * @param crlURLString URL，可以是HTTP URL
     * @throws java.security.cert.CRLException
     * @throws java.io.IOException
     */
    public static X509CRL getInstanceFromURL(String crlURLString)
            throws IOException, CRLException {
        X509CRL crl = null;

        HttpURLConnection conn = null;
        try {
            URL crlURL = new URL(crlURLString);
            // The cast requires an http or https URL; a scheme such as file yields a connection
            // that is not an HttpURLConnection and fails with ClassCastException.
            conn = (HttpURLConnection) crlURL.openConnection();
            conn.addRequestProperty(
                    "User-agent", "Mozilla/4.0+(compatible;+MSIE+6.0;+Windows+NT+5.1;+SV1)");
            // The CRL is fully parsed before the finally block runs, so disconnecting afterwards
            // cannot cut the read short.
            crl = getInstance(conn.getInputStream());

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return crl;
    }

    /**
     * 读取证书吊销列表CRL文件（证书标准格式要求PEM或DER编码）并生成X509CRL实例;
     * @param crlFileName CRL文件路径与文件名称
     * @return X509CRL证书吊销列表实例
     * @throws FileNotFoundException
     * @throws CRLException
     */
    public static X509CRL getInstanceFromFile(String crlFileName) throws FileNotFoundException, CRLException {
        // The stream is closed in finally whether parsing succeeds or throws, and an error from
        // close is ignored so it cannot replace the parse result.
        FileInputStream  fis=new FileInputStream(crlFileName);
        try {
            return engineGenerateCRL(fis);
        } finally {
            try {
                fis.close();
            } catch (IOException ignore) {
            }
        }
    }

	/**
	 * 获取一个X509CRL实例. 现有JCE的java.security.cert.CRL对象转换为X509CRL对象.
	 * @param other 现有JCE的java.security.cert.CRL对象.
	 * @return X509CRL实例
	 * @throws java.security.cert.CRLException
	 */
	public static X509CRL getInstance(final java.security.cert.X509CRL other) throws CRLException {
		return getInstance(other.getEncoded());
	}

	/**
	 * 获取一个X509CRL实例；
	 * @param pemCRL  为字符串形式的BASE64编码证书吊销PEM or DER 数据.
	 * @return X509CRL实例
	 * @throws java.security.cert.CRLException
	 */ 
	public static X509CRL getInstance(final String pemCRL) throws CRLException {
        // The string is turned into bytes with the platform default charset; the ASN1InputStream
        // serves only as a byte stream here, and engineGenerateCRL still decides between PEM and
        // DER.
        return engineGenerateCRL(new ASN1InputStream(pemCRL.getBytes()));
	}

    /**
     * 获取一个X509CRL实例；
     * @param derCRL  为二进制的BASE64编码证书吊销 DER 数据.
     * @return X509CRL实例
     * @throws java.security.cert.CRLException
     */
    public static X509CRL getInstance(final byte[] derCRL) throws CRLException {
        return engineGenerateCRL(new ASN1InputStream(derCRL));
    }

    /**
     * 获取一个X509CRL实例；
     * @param crlStream 可以是为BASE64编码证书吊销PEM or DER 的文件输入流.
     * @return X509CRL实例
     * @throws java.security.cert.CRLException
     */
    public static X509CRL getInstance(final InputStream crlStream) throws CRLException {
        return engineGenerateCRL(crlStream);
    }

    /**
     * 从 PEM or DER编码的证书吊销的输入流生成一个 X509 CRL 证书吊销对象；
     * @param inStream 可以是为BASE64编码证书吊销 or DER 的文件输入流.
     * @exception java.security.cert.CRLException PEM or DER不正确
     */
    public static X509CRL engineGenerateCRL(InputStream inStream) throws CRLException{

        // mark and reset let the first byte be inspected and then handed back unread;
        // BufferedInputStream supplies them when the source stream does not.
        if (!inStream.markSupported()) {
            inStream = new BufferedInputStream(inStream);
        }

        try {
            inStream.mark(10);

            int tag = inStream.read();

            // 0x30 is the DER tag of a SEQUENCE, which an encoded CRL starts with; any other first
            // byte, such as '-' of a PEM header, is taken as PEM. An empty stream reads -1 and
            // also goes to the PEM path, which then returns null.
            if (tag != 0x30) {
                inStream.reset();
                return readPEMCRL(inStream);
            } else {
                inStream.reset();
                return readDERCRL(inStream);
            }
        } catch (Exception e) {
            // Any failure, including a cast or Base64 error, is rethrown as CRLException carrying
            // only the original's toString text, not the exception itself as cause.
            throw new CRLException(e.toString());
        }
    }

    static private X509CRL readDERCRL(
            InputStream input) throws IOException, CRLException {
        ASN1InputStream aIn = new ASN1InputStream(input);

        // Reads a single ASN.1 object and casts it to a sequence; any bytes after it are left
        // unread.
        return new X509CRL(new CertificateList((ASN1Sequence)aIn.readObject()));
    }

    static private String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int            c;

        // Reads up to a line feed and drops carriage returns, so "AB\r\n" yields "AB"; each byte
        // becomes one char, as in ISO-8859-1.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                break;
            }

            if (c == '\r') {
                continue;
            }

            line.append((char)c);
        }

        // null signals end of input only when nothing was read, so a final line without a line
        // feed is still returned and a blank line yields an empty string.
        return ((line.length() == 0) && (c < 0)) ? null : line.toString();
    }

    static private X509CRL readPEMCRL(InputStream input) throws IOException, CRLException {
        String line;
        StringBuilder pemBuf = new StringBuilder();


        // Every line except the four exact armour lines is appended, so multi-line Base64 is
        // joined into one string; a header with trailing spaces would be appended as data.
        while ((line = readLine(input)) != null) {
            if (line.equals("-----BEGIN CRL-----")) {
                continue;
            }
            else if (line.equals("-----BEGIN X509 CRL-----")) {
                continue;
            }
            else if (line.equals("-----END CRL-----")) {
                continue;
            }
            else if (line.equals("-----END X509 CRL-----")) {
                continue;
            }
            else{
                pemBuf.append(line); 
            }
        }
        // Input with no body lines gives null rather than an exception.
        if(pemBuf.length() != 0){

            ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(pemBuf.toString()));
            return readDERCRL(bIn);
        }
        return null;
    }

}
