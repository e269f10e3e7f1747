/*
 * Carries one CA's CRL settings as plain mutable properties. Each getter returns exactly what its
 * setter stored, and nothing is checked or converted.
 */
package cn.seltezo.sp.cvm;

/**
 * 构建CRLContext所用的一个CA的配置：CA证书文件、CRL文件、CRL下载地址、重试策略等。
 */
public class CRLContextConfInfo {
    private String caFilePath;
    private String crlFilePath;
    private String crlUrl;
    /**
     * Kept by reference: setRetryPolicy stores the caller's array and getRetryPolicy hands out
     * that same array, so later edits to it by either side are seen here. It is null until set.
     */
    private int[] retryPolicy;
    /**
     * Both flags stay false until their setters are called.
     */
    private boolean checkCRL;
    private String accountHash;
    private boolean timingDownload;

    public String getCAFilePath() {
        return caFilePath;
    }

    public void setCAFilePath(String caFilePath) {
        this.caFilePath = caFilePath;
    }

    public String getCRLFilePath() {
        return crlFilePath;
    }

    public void setCRLFilePath(String crlFilePath) {
        this.crlFilePath = crlFilePath;
    }

    public String getCRLUrl() {
        return crlUrl;
    }

    public void setCRLUrl(String crlUrl) {
        this.crlUrl = crlUrl;
    }

    /**
     * 下载失败后每次重试前等待的秒数
     */
    public int[] getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(int[] retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public boolean isCheckCRL() {
        return checkCRL;
    }

    public void setCheckCRL(boolean checkCRL) {
        this.checkCRL = checkCRL;
    }

    public String getAccountHash() {
        return accountHash;
    }

    public void setAccountHash(String accountHash) {
        this.accountHash = accountHash;
    }

    public boolean isTimingDownload() {
        return timingDownload;
    }

    public void setTimingDownload(boolean timingDownload) {
        this.timingDownload = timingDownload;
    }
}
