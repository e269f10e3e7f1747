package cn.seltezo.sp.util;

import cn.seltezo.sp.x509.CertNames;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * 证书工具：主题名字符串与解析、序列号格式、CRL发布点、证书唯一标识与扩展值。
 */
public class CertUtil {

    /** X509Name.DefaultSymbols，但serialNumber为"SN"（证书别名按CN、SN取） */
    private static final Hashtable NAME_SYMBOLS = new Hashtable(X509Name.DefaultSymbols);

    static {
        NAME_SYMBOLS.put(X509Name.SN, "SN");
    }

    /**
     * 名称字符串，从最具体的一项开始，如 "CN=test1, O=test, C=CN"。
     * 属性名取NAME_SYMBOLS（邮件为"E"，serialNumber为"SN"，未知属性为OID），
     * 值按RFC 2253转义，多值RDN的各项也以", "分隔；同一编码的名称总得到同一字符串。
     */
    public static String getX509NameString(X500Principal principal) {
        RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs();
        StringBuffer buf = new StringBuffer();
        for (int i = rdns.length - 1; i >= 0; i--) {
            AttributeTypeAndValue[] typesAndValues = rdns[i].getTypesAndValues();
            for (int j = 0; j < typesAndValues.length; j++) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                IETFUtils.appendTypeAndValue(buf, typesAndValues[j], NAME_SYMBOLS);
            }
        }
        return buf.toString();
    }

    /**
     * 解析 "CN=a, O=b\, c" 形式的名称字符串：每个属性名对应其值的Vector，按出现顺序。
     * 分隔符前有反斜杠时不作分隔，值去掉首尾空白及转义反斜杠。
     * @param dn 名称字符串，null得到空结果
     * @param separator 项之间的分隔符，null表示","
     */
    public static CertNames parseCertDistinguishName(String dn, String separator) {
        CertNames names = new CertNames();
        if (dn == null) {
            return names;
        }
        String sep = (separator == null) ? "," : separator;
        StringBuilder item = new StringBuilder();
        for (int i = 0; i <= dn.length(); i++) {
            if (i == dn.length() || dn.startsWith(sep, i)) {
                addNameItem(names, item.toString());
                item.setLength(0);
                i += sep.length() - 1;
            } else {
                char c = dn.charAt(i);
                item.append(c);
                if (c == '\\' && i + 1 < dn.length()) {
                    item.append(dn.charAt(++i));
                }
            }
        }
        return names;
    }

    private static void addNameItem(CertNames names, String item) {
        int eq = item.indexOf('=');
        if (eq < 0) {
            return;
        }
        String name = item.substring(0, eq).trim();
        String value = item.substring(eq + 1).trim().replaceAll("\\\\(.)", "$1");
        Vector values = names.getItems(name);
        if (values == null) {
            values = new Vector();
            names.put(name, values);
        }
        values.add(value);
    }

    /**
     * IE格式的序列号：偶数位十六进制（奇数位时前补0），小写，如 "a1b" 得到 "0a1b"。
     */
    public static String getIEValidSerialNumber(String hexSerialNumber) {
        String hex = hexSerialNumber.toLowerCase();
        return (hex.length() % 2 == 0) ? hex : "0" + hex;
    }

    /**
     * ICA格式的序列号：十六进制大写，不补位，如 "a1b" 得到 "A1B"。
     */
    public static String getICAValidSerialNumber(String hexSerialNumber) {
        return hexSerialNumber.toUpperCase();
    }

    /**
     * cRLDistributionPoints扩展中第一个URI，没有该扩展或URI时为null。
     */
    public static String getCRLDistributionPointURL(X509Certificate cert) throws IOException {
        byte[] value = getExtensionValue(cert, X509Extensions.CRLDistributionPoints.getId());
        if (value == null) {
            return null;
        }
        DistributionPoint[] points = CRLDistPoint.getInstance(ASN1Object.fromByteArray(value)).getDistributionPoints();
        for (DistributionPoint point : points) {
            DistributionPointName name = point.getDistributionPoint();
            if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return ((DERString) generalName.getName()).getString();
                }
            }
        }
        return null;
    }

    public static IssuerAndSerialNumber getIssuerAndSerialNumber(X509Certificate cert) {
        return new IssuerAndSerialNumber(
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber());
    }

    /**
     * 证书唯一标识：IssuerAndSerialNumber的DER编码的SHA-1摘要，40位大写十六进制，可作文件名。
     */
    public static String getCertID(X509Certificate cert) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(getIssuerAndSerialNumber(cert).getDEREncoded());
            return DataUtil.transformByteArrayToHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 扩展的值：扩展OCTET STRING之内的字节；其中为DER字符串（UTF8String、PrintableString、
     * IA5String等）时为该字符串的UTF-8字节。没有该扩展时为null。
     */
    public static byte[] getExtensionValue(X509Certificate cert, String oid) {
        byte[] extension = cert.getExtensionValue(oid);
        if (extension == null) {
            return null;
        }
        byte[] value;
        try {
            value = ((ASN1OctetString) ASN1Object.fromByteArray(extension)).getOctets();
        } catch (IOException e) {
            throw new IllegalArgumentException("extension " + oid + " is not an OCTET STRING", e);
        }
        try {
            DERObject inner = ASN1Object.fromByteArray(value);
            if (inner instanceof DERString && !(inner instanceof DERBitString)) {
                return ((DERString) inner).getString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception notDer) {
            // the value holds raw bytes, not DER
        }
        return value;
    }
}
