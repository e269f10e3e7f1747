/*
 * Holds one CA certificate and its current CRL for chain validation, and starts a
 * CRLDownloadThread when the CRL is missing, outside its validity period, or timed download is on.
 * The constructor loads the CA certificate and any cached CRL file, then calls getX509CRL to
 * decide on a download. The status flag (0 idle, 1 downloading) and the thread field are shared
 * with the download thread, which checks that it is still the registered thread before each step,
 * stores new CRLs through setX509CRL and resets the status when it ends.
 */
package cn.seltezo.sp.cvm;

import cn.seltezo.sp.x509.X509CRL;
import cn.seltezo.sp.x509.X509Certificate;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//证书链验证中关于某张证书的CRL的相关的上下文
public class CRLContext 
{
	private static Logger log = LoggerFactory.getLogger(CVM.class);

	private X509Certificate m_CaCert = null;		//当前CA证书
	private volatile X509CRL m_X509CRL = null;				//当前正在使用的X509CRL
	private String m_CaAlias = null;				//当前CA的别名
	private String m_CAFilePath = null;				
	private String m_CrlFilePath = null;
	private String m_CrlUrl = null;
	private String m_UserCrlUrl = null;
	private String m_AccountHash = null;
	private int[] m_RetryPolicy = null;
	private boolean m_isCheckCRL = false;
	private boolean m_TimingDownload = false;
	private int m_status = 0; //CRL下载状态，0对应空闲，1对应下载中
	/**
	 * Volatile because the download thread reads it to learn whether it has been cancelled.
	 */
	private volatile CRLDownloadThread thread = null;
	private String m_IDAndAlias = null;

	public synchronized void cancelCRLDownloadThread()
	{
		if(thread != null)
		{
			Thread t = thread;
			thread = null;
			// Only a sleeping thread is interrupted; one in the middle of a download finishes that
			// attempt and then sees the cleared field at its next check.
			if(t.getState() == Thread.State.TIMED_WAITING)
				t.interrupt();
		}
	}
	
	public synchronized int getStatus()
	{
		return m_status;
	}
	
	public synchronized void setDownloaded()
	{
		m_status = 0;
	}
	
	public synchronized void setDownloading()
	{
		m_status = 1;
	}

	public CRLDownloadThread getCRLDownloadThread()
	{
		return thread;
	}
	
	public CRLContext(CRLContextConfInfo confInfo) throws IOException, CertificateException, NoSuchProviderException
	{
		//先得到一些必要信息
		m_CAFilePath = confInfo.getCAFilePath();
		m_CrlFilePath = confInfo.getCRLFilePath();
		m_CrlUrl = confInfo.getCRLUrl();
		m_RetryPolicy = confInfo.getRetryPolicy();
		m_isCheckCRL = confInfo.isCheckCRL();
		m_AccountHash = confInfo.getAccountHash();
		m_TimingDownload = confInfo.isTimingDownload();

		//再读取证书文件
		m_CaCert = X509Certificate.getInstanceFromFile(confInfo.getCAFilePath());
		m_CaAlias = m_CaCert.getAlias();
		// Log prefix, also copied by the download thread.
		m_IDAndAlias = "[ID:"+m_CaCert.getCertID()+"][Alias:"+m_CaAlias+"]";
		
		//试着读取CRL文件
		try
		{
			m_X509CRL = X509CRL.getInstanceFromFile(m_CrlFilePath);
			// When checking is on and verification fails, the cached CRL is dropped so the
			// getX509CRL call below will start a download; with checking off the file is used
			// unverified.
			if (m_isCheckCRL && !isCRLIssuedByLegalCA(m_X509CRL, m_CaCert))
			{
				m_X509CRL = null; //CRL文件存在但是非法，设置为空
				log.warn("(" + m_IDAndAlias + ")下载到的CRL不是由指定CA颁发的");
			}
			else {
				log.info("(" + m_IDAndAlias + ")加载CRL成功,(CrlFilePath:" + m_CrlFilePath +")");
			}
		}
		catch (Exception e) 
		{
			m_X509CRL = null; //CRL文件读取失败
			log.warn("(" + m_IDAndAlias +")读取CRL文件"+"["+m_CrlFilePath+"]错误:",e);
		}

		//判断CRL是否有效，决定是否下载
		this.getX509CRL();	
	}

	public boolean isCRLIssuedByLegalCA(X509CRL x509CRL,X509Certificate caCert)
	{
		try 
		{
			// Any verification failure, including a null CRL or certificate, counts as not issued
			// by this CA.
			x509CRL.verify(caCert.getPublicKey());
			return true;
		}
		catch (Exception e) 
		{
			log.debug(e.getMessage(),e);
			return false;
		}	
	}

	// 获得当前CA证书
	public X509Certificate getCaCert()
	{
		return m_CaCert;
	}

	//获得当前CRL，若当前CRL无效或需定时下载，则启动下载线程
	public X509CRL getX509CRL()
	{
		// The first status check is unlocked and is repeated inside the lock, so two callers that
		// both see 0 start only one thread. The current CRL, possibly null or stale, is returned
		// at once; a downloaded one is seen only by later calls.
		if(m_status==0 && (m_X509CRL == null || !(m_X509CRL.isOnValidPeriod()) || m_TimingDownload))
		{
			if((m_CrlUrl!=null && ! m_CrlUrl.trim().equals("")) || (m_UserCrlUrl!=null && ! m_UserCrlUrl.trim().equals("")))
			{
				synchronized (this) 
				{
					if(m_status == 0)
					{
						this.setDownloading();
						thread = new CRLDownloadThread(this);
						thread.start();
					}
				}
			}
			else
			{
				log.error("("+m_IDAndAlias+")"+"无法从配置文件或用户证书中取得CRL下载地址");
			}
		}
		return m_X509CRL;
	}
	
	//指定CRL地址去获取CRL，用在证书中指定CRL获取地址的情况
	public X509CRL getX509CRL(String userCrlUrl)
	{
		// The user URL is used only while no configured CRL URL is set, since downloadCRL prefers
		// the configured one.
		m_UserCrlUrl = userCrlUrl; //设置CRL下载地址
		return getX509CRL();	
	}
	
	//外部手动设置当前CA对应的X509CRL
	//有时候上一级外部调用者可能有对CRL处理的需求，这时调用者可以从外部获取到较新
	//的CRL，然后调用这个方法更新CVM中存储的CRL
	//(注意：调用这个方法时请自己确认设置的CRL对应是原设置的CA的)
	public void setX509CRL(X509CRL x509crl)
	{
		m_X509CRL = x509crl;
	}
	
	public String getCAFilePath() {
		return m_CAFilePath;
	}

	public String getCrlFilePath() {
		return m_CrlFilePath;
	}
	
	public String getCrlUrl() {
		return m_CrlUrl;
	}
	
	public String getUserCrlUrl() {
		return m_UserCrlUrl;
	}
	
	public String getCaAlias() {
		return m_CaAlias;
	}
	
	public String getAccountHash() {
		return m_AccountHash;
	}
	
	public boolean isCheckCRL() {
		return m_isCheckCRL;
	}
	
	public void setTimingDownload(boolean timingDownload) {
		m_TimingDownload = timingDownload;
	}
	
	public boolean isTimingDownload() {
		return m_TimingDownload;
	}
	
	public int[] getRetryPolicy() {
		return m_RetryPolicy;
	}
	
	public String getIDAndAlias()
	{
		return m_IDAndAlias;
	}
}
