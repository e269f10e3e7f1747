/*
 * Fetches the CRL for one CRLContext in the background, over LDAP or through
 * X509CRL.getInstanceFromURL, retrying as the context's retry policy says. run repeats
 * downloadCRLInPolicy, sleeping until the CRL's next update after each success, for as long as the
 * context has timed download enabled. Before each step the thread checks that the context still
 * registers it, so cancelling ends it, and the finally block returns the context to idle. A CRL is
 * accepted only if it passes the CA check when checking is on and is in its validity period; it is
 * then written to the context's CRL file.
 */
package cn.seltezo.sp.cvm;

import cn.seltezo.sp.util.LdapUtil;
import cn.seltezo.sp.util.RegexUtil;
import cn.seltezo.sp.x509.X509CRL;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当CRLContext中调用getX509CRL方法时，下载线程将被启动
 *
 */
public class CRLDownloadThread extends Thread
{
	private static Logger log = LoggerFactory.getLogger(CRLDownloadThread.class);

	private CRLContext m_CRLContext = null;
	private String idAndAlias;

	public CRLDownloadThread(CRLContext crlContext)
	{
		super("CVM-CRLDownload["+crlContext.getCaCert().getCertID()+"]");
		m_CRLContext = crlContext;
		idAndAlias = crlContext.getIDAndAlias();
	}
	
	/**
	 * 根据CVM配置文件中的重试策略尝试下载CRL
	 * @return 成功返回下载到的CRL，失败返回null
	 */
	private X509CRL downloadCRLInPolicy()
	{
		int[] retryPolicy = m_CRLContext.getRetryPolicy();
		// Entries are delays in seconds between attempts, so n entries give n+1 attempts; for
		// example {5, 30} tries, waits 5 s, tries, waits 30 s, and tries a last time.
		int retryPolicyLength = retryPolicy == null ? 0 : retryPolicy.length; // none: one attempt

		//进行下载操作
		X509CRL crl = null;
		for(int i=0; i<=retryPolicyLength; i++)
		{
			if(Thread.currentThread() != m_CRLContext.getCRLDownloadThread())
				return null;
			log.info("("+idAndAlias+")一共尝试"+(retryPolicyLength+1)+"次，这是第"+(i+1)+"次下载。");

			crl = downloadCRL();
			if(crl != null)
			{
				// Published right away so getX509CRL callers see the new CRL while this thread
				// sleeps.
				m_CRLContext.setX509CRL(crl);
				log.info("("+idAndAlias+")下载CRL成功。");
				return crl;
			}
			
			//还需要进行下一次重新下载
			if(i < retryPolicyLength)
			{
				try
				{
					if(Thread.currentThread() != m_CRLContext.getCRLDownloadThread())
						return null;
					log.info("("+idAndAlias+")"+retryPolicy[i]+"秒后会重新尝试下载。");
					// An interrupt from cancelCRLDownloadThread ends the wait early; the next pass
					// of the loop then finds the thread deregistered and returns null.
					Thread.sleep(retryPolicy[i]*1000);
				}
				catch (InterruptedException ignore) {
				}
			}
		}
		return null;
	}
	
	public void run()
	{
		try
		{
			X509CRL crl = null;
			// Downloads at least once; further rounds run only while timing download is enabled.
			do
			{
				if(Thread.currentThread() != m_CRLContext.getCRLDownloadThread())
					return;
				crl = downloadCRLInPolicy();
				if(crl != null)
				{
					Date now = new Date();
					// Milliseconds from now until the CRL's nextUpdate, used as the wait before
					// the next round.
					long timeToNextDown = crl.getNextUpdate().getTime() - now.getTime();
					try
					{
						if(Thread.currentThread() != m_CRLContext.getCRLDownloadThread())
							return;
						log.info("("+idAndAlias+")将于["+crl.getNextUpdate().toString()+"]再进行下载。");
						Thread.sleep(timeToNextDown);
					}
					catch (InterruptedException ignore) {
					}
				}
				log.info("("+idAndAlias+")本轮重试下载失败，进入下一轮重试下载。");
			} while(m_CRLContext.isTimingDownload());
			log.warn("("+idAndAlias+")CRL下载线程终止");
		} finally {
			// Runs on every exit, cancellation included, so getX509CRL can start a new thread
			// later.
			m_CRLContext.setDownloaded();
		}
	}
	
	/*
	 * 下载CRL
	 * 支持HTTP（包含NFS和FILE），和LDAP协议
	 */
	private X509CRL downloadCRL()
	{
		X509CRL x509CRL = null;

		//首先确定CRL下载URL
		String strCrlUrl = m_CRLContext.getCrlUrl();
		// A configured URL takes precedence over one taken from the certificate being verified.
		if(strCrlUrl != null && !strCrlUrl.trim().equals(""))
		{
			log.info("("+idAndAlias+")从信任源配置中指定的URL["+strCrlUrl+"]下载CRL");
		}
		else
		{
			strCrlUrl = m_CRLContext.getUserCrlUrl();
			if(strCrlUrl == null || strCrlUrl.trim().equals(""))
			{
				log.info("("+idAndAlias+")未知定CRL下载地址");
				return null;
			}
			else
			{
				log.info("("+idAndAlias+")从待验证证书中指定URL["+strCrlUrl+"]下载CRL");
			}
		}
		
		//LDAP形式下载CRL
		if(strCrlUrl.startsWith("ldap://"))
		{
			String crlAttrName = "certificateRevocationList;binary";
			//CRL下载地址扩展支持LDAP属性声明方式
			if(RegexUtil.matches(strCrlUrl, "^ldap://.*/.*@.+"))
			{
				crlAttrName = RegexUtil.exceptMatches(strCrlUrl, "^ldap://.*/.*@");
				strCrlUrl = RegexUtil.exceptMatches(strCrlUrl, "@"+crlAttrName);
			}
			
			try
			{
				byte[] crlBuf = LdapUtil.getEntryBinaryAttr(strCrlUrl, crlAttrName);
				x509CRL = X509CRL.getInstance(crlBuf);
			}
			catch (Exception e) 
			{
				log.warn("("+idAndAlias+")从["+strCrlUrl+"]下载CRL时发生异常：",e);
			}
    	}
		//非LDAP形式下载CRL
		else
		{
			try
			{
				x509CRL = X509CRL.getInstanceFromURL(strCrlUrl);
			}
			catch (Exception e) 
			{
				log.warn("("+idAndAlias+")从["+strCrlUrl+"]下载CRL时发生异常：",e);
			}
		}
		if(null == x509CRL)
		{
			return null;
		}
		
		// Each rejection returns null, which makes downloadCRLInPolicy go on to its next attempt.
		if(m_CRLContext.isCheckCRL() && !m_CRLContext.isCRLIssuedByLegalCA(x509CRL, m_CRLContext.getCaCert()))
		{
			log.warn("("+idAndAlias+")从["+strCrlUrl+"]下载到的CRL不是由指定的CA所颁发！");
			return null;
		}
		if(!x509CRL.isOnValidPeriod())
		{
			log.warn("("+idAndAlias+")从["+strCrlUrl+"]下载到的CRL已过期！ThisUpdate:"+x509CRL.getThisUpdate()+", NextUpdate:"+x509CRL.getNextUpdate());
			return null;
		}
		log.info("("+idAndAlias+")从["+strCrlUrl+"]下载到了有效的CRL文件！");
		
		//保存文件
		try 
		{
			// A failed save is only logged; the CRL is still returned and used from memory.
			saveCRLToFile(x509CRL, m_CRLContext.getCrlFilePath());
			log.info("("+idAndAlias+")CRL文件写入成功！"+m_CRLContext.getCrlFilePath());
		}
		catch (Exception e) 
		{
			log.warn(e.getMessage(),e);
		}
		return x509CRL;
	}

	//保存CRL到文件
	private void saveCRLToFile(X509CRL x509CRL,String crlFilePath) throws IOException, CRLException, InterruptedException
	{
		byte[] bytesCRL = x509CRL.getEncoded();
		// Overwrites the cached file, and try-with-resources closes it even if the write fails.
		try (FileOutputStream fileOutputStream = new FileOutputStream(crlFilePath)) {
			fileOutputStream.write(bytesCRL);
		}
	}
}
