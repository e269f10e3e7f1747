/*
 * Integer constants for certificate-check outcomes: VALID is zero, and the failure kinds run from
 * 1 through 8 in the order declared. Callers compare returned status codes against these values.
 */
package cn.seltezo.sp.cvm;

public interface CertificateStatus {
    /**
     * This is the only negative code and sits outside the 0 to 8 status range.
     */
    public static final int CVM_INIT_ERROR = -1;

    /**
     * 证书状态为有效
     */
    public static final int VALID = 0;

    /**
     * 证书状态为过期
     */
    public static final int EXPIRED = 1;

    /**
     * 证书状态为吊销
     */
    public static final int REVOKED = 2;

    /**
     * 签发者未知
     */
    public static final int UNKNOWN_ISSUER = 3;

    /**
     * 签发者非法
     */
    public static final int ILLEGAL_ISSUER = 4;

    /**
     * CRL文件无法获得或无效
     */
    public static final int CRL_UNAVAILABLE = 5;

    /**
     * 证书状态为吊销且过期
     */
    public static final int REVOKED_AND_EXPIRED = 6;

    /**
     * 证书状态未知
     */
    public static final int UNKNOWN_STATUS = 7;

    /**
     * 账户不一致
     */
    public static final int ACCOUNT_MISMATCH = 8;

}
