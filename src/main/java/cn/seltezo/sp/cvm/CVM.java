/*
 * Keeps a table from CA subject DN to a list of CRL contexts, one per CA certificate version, and
 * checks end-entity certificates against it. The table is filled from an XML file through
 * CVMConfigFactory, either by config/reConfig or lazily on the first verification using a default
 * path. At runtime, addSupportCA grows it and removeSupportCA or clear shrinks it, cancelling each
 * dropped context's CRL download thread. verifyCertificate picks the contexts by the certificate's
 * issuer DN and tries each in turn: CA signature, then CRL revocation, then account hash. The
 * mutating methods and the issuer lookup synchronize on the CVM instance.
 */
package cn.seltezo.sp.cvm;

import cn.seltezo.sp.jce.SelteZoProvider;
import cn.seltezo.sp.util.FileUtil;
import cn.seltezo.sp.util.RegexUtil;
import cn.seltezo.sp.x509.X509CRL;
import cn.seltezo.sp.x509.X509Certificate;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CVM(Certificate Verify Module)证书校验信任管理器 用于初始化并管理根证书信任库和证书撤销列表,
 * 并对信任库内的根证书和证书撤销列表进行增删改查功能;
 * 提供验证证书的方法, 根证书信任库和证书撤销列表存储在一个Hashtable对象内
 * 验证证书时,当证书撤销文件无法获取时判定为无效证书(拒绝策略)
 *
 */
public class CVM implements CertificateStatus {
	private static Logger log;

	static {
		// add provider
		if(Security.getProvider("SelteZo") == null){
			// Each provider is registered only if no provider of that name is present yet, so
			// loading this class never adds a second copy.
			Security.addProvider(new SelteZoProvider());
		}
		if(Security.getProvider("BC") == null){
			Security.addProvider(new BouncyCastleProvider());
		}
		log = LoggerFactory.getLogger(CVM.class);
	}

	/**
	 * Key为当前证书的Subject DN，如：cn=test1,o=test,c=cn
	 * Element为List<CRLContext>,可以同时处理同一个Subject DN的多个版本证书. 
	 * 此Hashtable可修改
	 */
	private Hashtable<String, List<CRLContext>> crlContexts = null;

	/**默认配置文件名*/
	final static String DEFAULT_CONFIG_FILE_NAME = "cvm.xml";
	
	/**指定的配置文件*/
	private String configFileName = null;

	/**addSupportCA(证书对象)保存证书和CRL的目录, 只有当前用户可读写*/
	private String tmpFilePath = null;

	/**
	 * 读取自定义配置文件并初始化CVM(已初始化时不做处理)
	 *
	 * @param configFileName
	 *            配置文件路径和名称
	 */
	public void config(String configFileName) {
		// A non-null table means already initialized, so a later config call with a different file
		// is ignored and only logged. Switching files needs reConfig.
		if (crlContexts != null) {
			log.debug("CVM已经初始化:[" + this.configFileName + "]");
		} else {
			this.configFileName = configFileName;
			this.init();
		}
	}

	// 重新读取配置文件
	public void reConfig(String configFileName) {
		log.debug("读取配置文件，重新初始化CVM");
		// 关闭所有CRLContext的下载线程
		this.clear();

		// 重新加载
		this.crlContexts = null;
		// config only reloads because the table was nulled just above. clear alone leaves an
		// empty, non-null table that config would treat as initialized.
		this.config(configFileName);
	}

	public Hashtable getCRLContexts() {
		// The field itself is returned, so changes a caller makes to this table affect later
		// verifications directly.
		return this.crlContexts;
	}

	public synchronized void clear() {
		// After clear the table is empty but not null. verifyCertificate then finds no issuer and
		// returns UNKNOWN_ISSUER instead of re-reading the configuration.
		if (this.crlContexts == null) {
			return;
		}
		Enumeration e = this.crlContexts.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			List<CRLContext> contexts = this.crlContexts.get(key);
			for (CRLContext crlContext : contexts) {
				// Download threads are cancelled before the lists are emptied, so no context is
				// dropped while its thread is still scheduled.
				crlContext.cancelCRLDownloadThread();
			}
			contexts.clear();
		}
		this.crlContexts.clear();
	}

	/**
	 * 增加支持的CA证书
	 *
	 * @param CAFileName
	 *            CA证书文件(认为证书和CRL放在统一目录,证书和CRL同名)
	 * @param crlURL
	 *            CRL更新地址
	 * @param strRetryPolicy
	 *            CRL更新失败重试策略
	 * @param checkCRL
	 *            是否检查CRL
	 * @param timingDownload
	 *            是否执行定时更新CRL          
	 */
	public synchronized void addSupportCA(String CAFileName, String crlURL, String strRetryPolicy, boolean checkCRL, boolean timingDownload)
			throws IOException, CertificateException, NoSuchProviderException {
        // Only the file suffix is checked here. On a mismatch the method logs and returns without
        // throwing, so the caller cannot tell that nothing was added.
        boolean match = RegexUtil.matchesIgnoreCase(CAFileName, ".*(.cer|.crt|.pem)$");
        if (!match) {
            log.error("(CVM.addSupportCA)第一个参数必须是后缀名为.cer或者.crt或者.pem的证书文件的绝对路径！");
            return;
        }

		// The certificate is read before the table is created or changed, so a failure to read it
		// leaves the table as it was.
		X509Certificate caCert = X509Certificate.getInstanceFromFile(CAFileName);

		if (this.crlContexts == null) {
			this.crlContexts = new Hashtable<String, List<CRLContext>>();
		}
		// Keys are CA subject DNs, which verifyCertificate later matches against a certificate's
		// issuer DN.
		List<CRLContext> contexts = crlContexts.get(caCert.getSubjectDNString());

		// 如果已经存在
		if (contexts != null) {
			// 检查序列号是否存在

			for (CRLContext existing : contexts) {
				// Versions are told apart by hex serial number, compared case-insensitively. On a
				// match the existing context is kept unchanged and the new arguments are
				// discarded.
				if (caCert.getHexSerialNumber().equalsIgnoreCase(
						existing.getCaCert().getHexSerialNumber())) {
					log.info("[" + caCert.getSubjectDNString() + "]["
							+ caCert.getHexSerialNumber() + "]已存在。");
					return;
				}
			}
		} else {
			// 不存在
			contexts = new ArrayList<CRLContext>();
			// The new list is stored before the context is built. If parsing the retry policy or
			// building the context throws, an empty list stays under this DN, and
			// verifyCertificate reports UNKNOWN_ISSUER for it.
			crlContexts.put(caCert.getSubjectDNString(), contexts);
		}

		CRLContextConfInfo confInfo = new CRLContextConfInfo();
        // The CRL file is expected beside the CA file with the suffix swapped, e.g. /ca/root.pem
        // becomes /ca/root.crl.
        String crlFileName = RegexUtil.replaceLastIgnoreCase(CAFileName, ".cer|.crt|.pem", ".crl");

		confInfo.setCAFilePath(CAFileName);
		confInfo.setCRLFilePath(crlFileName);
		confInfo.setCRLUrl(crlURL);
		int[] retryPolicy = null;
		// For example, "60, 300,900" gives {60, 300, 900}, because each part is trimmed. A null or
		// empty string leaves the policy null. A non-numeric part throws NumberFormatException.
		if(strRetryPolicy!=null && !strRetryPolicy.equals("") ){
			String[] arrayRetryPolicy = strRetryPolicy.split(",");
			 retryPolicy= new int[arrayRetryPolicy.length];
			for(int j=0;j<arrayRetryPolicy.length;j++){
				retryPolicy[j] = Integer.parseInt(arrayRetryPolicy[j].trim());
			}
		}
		confInfo.setRetryPolicy(retryPolicy);
		confInfo.setCheckCRL(checkCRL);
		confInfo.setTimingDownload(timingDownload);

		//创建CRLContext,自动创建定时下载CRL的线程
		CRLContext crlContext = new CRLContext(confInfo);

		// The context is appended only after its construction succeeds.
		contexts.add(crlContext);
		log.debug("CVM增加CA[" + crlContext.getIDAndAlias() + "]");
	}
	
	
    /**
     * 增加支持的CA证书(不定时更新CRL)
     * @param CAFileName
     * @param crlURL
     * @param strRetryPolicy
     * @param checkCRL
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    public synchronized void addSupportCA(String CAFileName,String crlURL,
			String strRetryPolicy, boolean checkCRL) throws IOException,
			CertificateException, NoSuchProviderException {
    	// Same as the full overload with timingDownload set to false.
    	this.addSupportCA(CAFileName, crlURL, strRetryPolicy, checkCRL, false);
    }

	/**
	 * 增加支持的CA(证书和CRL都已存在)
	 *
	 * @param caCert
	 *            CA证书对象
	 * @param crl
	 *            CRL对象
	 * @param crlURL
	 *            CRL更新地址
	 * @param strRetryPolicy
	 *            CRL更新失败重试策略
	 * @param checkCRL
	 *            是否检查CRL
	 * @param timingDownload
	 *            是否执行定时更新CRL                        
	 */
	public synchronized void addSupportCA(X509Certificate caCert, X509CRL crl, String crlURL, String strRetryPolicy, boolean checkCRL, boolean timingDownload)
			throws IOException, CertificateException, NoSuchProviderException, CRLException {
		if (caCert == null) {
			throw new IOException("CACert is null");
		}

		if (this.crlContexts == null) {
			this.crlContexts = new Hashtable<String, List<CRLContext>>();
		}
		List<CRLContext> contexts = crlContexts.get(caCert.getSubjectDNString());

		// 如果已经存在
		if (contexts != null) {
			// 检查序列号和subjectPublicKeyInfo字段是否存在
			for (CRLContext existing : contexts) {
				// Here a duplicate needs both the same serial and the same encoded public key. A
				// certificate with the same serial but a different key is added as another context
				// under the same DN.
				if (caCert.getHexSerialNumber().equalsIgnoreCase(
						existing.getCaCert().getHexSerialNumber())) {
					byte[] newKeyEncoded = caCert.getPublicKey().getEncoded();
					byte[] existingKeyEncoded = existing.getCaCert().getPublicKey().getEncoded();
					if(Arrays.equals(newKeyEncoded, existingKeyEncoded)){
						log.info("[" + caCert.getSubjectDNString() + "]["
							+ caCert.getHexSerialNumber() + "]已存在。");
						return;
					}				
				}
			}
		} else {
			// 不存在
			contexts = new ArrayList<CRLContext>();
			crlContexts.put(caCert.getSubjectDNString(), contexts);
		}
		
		

		// 初始化配置信息
		CRLContextConfInfo confInfo = new CRLContextConfInfo();

		// 保存到文件
		if (tmpFilePath == null) {
			// The directory is created once per CVM instance and reused by all later calls of the
			// object-based addSupportCA.
			tmpFilePath = Files.createTempDirectory(SystemUtils.getJavaIoTmpDir().toPath(), "cvm").toFile().getAbsolutePath();
		}
		// Both files go in this CVM's own folder under the JVM temp directory, named by the cert
		// ID, so the same certificate always maps to the same path.
		String caFileName = tmpFilePath+SystemUtils.FILE_SEPARATOR+caCert.getCertID()+".cer";
		String crlFileName = tmpFilePath+SystemUtils.FILE_SEPARATOR+caCert.getCertID()+".crl";

		// Existing files are not overwritten. A later call for the same certificate ID with a
		// newer CRL keeps the CRL file already on disk.
		if(!FileUtil.exists(caFileName)){
			FileUtil.saveBytesToFile(caCert.getEncoded(), caFileName);
		}
		// With a null CRL nothing is written, but the CRL path is still passed to the context
		// below.
		if(crl!=null && !FileUtil.exists(crlFileName)){
			FileUtil.saveBytesToFile(crl.getEncoded(), crlFileName);
		}

		confInfo.setCAFilePath(caFileName);
		confInfo.setCRLFilePath(crlFileName);
		confInfo.setCRLUrl(crlURL);
		int[] retryPolicy = null;
		if(strRetryPolicy!=null && !strRetryPolicy.equals("") ){
			String[] arrayRetryPolicy = strRetryPolicy.split(",");
			 retryPolicy= new int[arrayRetryPolicy.length];
			for(int j=0;j<arrayRetryPolicy.length;j++){
				retryPolicy[j] = Integer.parseInt(arrayRetryPolicy[j].trim());
			}
		}

		confInfo.setRetryPolicy(retryPolicy);
		confInfo.setCheckCRL(checkCRL);
		confInfo.setTimingDownload(timingDownload);

		// 创建CRLContext,自动创建定时下载CRL的线程
		CRLContext crlContext = new CRLContext(confInfo);

		contexts.add(crlContext);

		log.debug("CVM增加CA[" + crlContext.getIDAndAlias() + "]");
	}
	
	
    /**
     * 增加支持的CA(证书和CRL都已存在)(不定时更新CRL)
     * @param caCert
     * @param crl
     * @param crlURL
     * @param strRetryPolicy
     * @param checkCRL
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws CRLException
     */
    public synchronized void addSupportCA(X509Certificate caCert, X509CRL crl,String crlURL,
				String strRetryPolicy, boolean checkCRL) throws IOException,
				CertificateException, NoSuchProviderException, CRLException {
    	// Same as the full overload with timingDownload set to false.
    	this.addSupportCA(caCert, crl, crlURL, strRetryPolicy, checkCRL, false);
    }
	

	/**
	 * 增加支持的CA
	 *
	 * @param caCert
	 *            CA证书对象
	 * @param crlURL
	 *            CRL更新地址
	 * @param strRetryPolicy
	 *            CRL更新失败重试策略
	 * @param checkCRL
	 *            是否检查CRL
	 */
	public synchronized void addSupportCA(X509Certificate caCert, String crlURL,String strRetryPolicy,
			boolean checkCRL) throws IOException, CertificateException,
			NoSuchProviderException, CRLException {
		// Passes a null CRL, so no CRL file is written, and timingDownload is false.
		addSupportCA(caCert, null, crlURL, strRetryPolicy, checkCRL);
	}

	/**
	 * 删除支持的CA证书
	 *
	 * @param caCert
	 *            CA证书 删除后同时关闭相应的定时下载CRL的线程
	 */
	public synchronized void removeSupportCA(X509Certificate caCert) {
		if (this.crlContexts == null) {
			return;
		}
		// Only the serial number is compared, not the public key, so every context under this DN
		// with a matching serial is removed.
		if (this.crlContexts.containsKey(caCert.getSubjectDNString())) {
			List<CRLContext> contexts = crlContexts.get(caCert.getSubjectDNString());

			if (contexts != null) {
				Iterator<CRLContext> iterator = contexts.iterator();
				while (iterator.hasNext()) {
					CRLContext crlContext = iterator.next();
					String serialNumber = caCert.getHexSerialNumber();
					String contextSerialNumber = crlContext.getCaCert().getHexSerialNumber();
					if (serialNumber.equalsIgnoreCase(contextSerialNumber)) {
						// 取消线程
						crlContext.cancelCRLDownloadThread();
						// 从数组中移除
						iterator.remove();

						log.debug("删除CA支持[" + caCert.getSubjectDNString() + "]["
								+ caCert.getHexSerialNumber() + "]");
					}
				}

				// The DN key is dropped once its last version is gone, so verification then
				// reports UNKNOWN_ISSUER for it.
				if (contexts.size() == 0) {
					// 同时移除该证书的SubjectDN
					crlContexts.remove(caCert.getSubjectDNString());
				}
			} else {
				crlContexts.remove(caCert.getSubjectDNString());
			}
		}
	}

	/**
	 * 删除支持的CA证书
	 *
	 * @param cASubjectDNString
	 *            CA证书的SubjectDN
	 *
	 *            删除后同时关闭相应的定时下载CRL的线程
	 */
	public synchronized void removeSupportCA(String cASubjectDNString) {
		if (this.crlContexts == null) {
			return;
		}

		// Removes every version under the DN, cancelling each one's thread, and then the key
		// itself.
		if (this.crlContexts.containsKey(cASubjectDNString)) {
			List<CRLContext> contexts = this.crlContexts
					.get(cASubjectDNString);
			if (contexts != null) {
				Iterator<CRLContext> iterator = contexts.iterator();
				while (iterator.hasNext()) {
					CRLContext crlContext = iterator.next();
					// 取消线程
					crlContext.cancelCRLDownloadThread();

					// 从数组中移除
					iterator.remove();

					log.debug("删除CA支持[" + cASubjectDNString + "]["
							+ crlContext.getCaCert().getHexSerialNumber() + "]");
				}
				crlContexts.remove(cASubjectDNString);
			} else {
				crlContexts.remove(cASubjectDNString);
			}
		}
	}

	/**
	 * 列出所有CRLContext的信息
	 *
	 * @return CRLContext信息文本
	 */
	public String listCRLContexts() {
		// Each context becomes a block of CRLF-terminated key=[value] lines between BEGIN and END
		// markers.
		StringBuilder sb = new StringBuilder();

		if (this.crlContexts == null) {
			sb.append("CVM初始化失败，没有支持的CA。");
		} else {
			Enumeration e = this.crlContexts.keys();

			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				List<CRLContext> contexts = this.crlContexts.get(key);

				if (contexts != null) {
					for (CRLContext crlContext : contexts) {
						sb.append("-----BEGIN CRLContext-----\r\n");
						sb.append("CaSubjectDN=[").append(key).append("]\r\n");
						sb
								.append("CaSerialNumber=[")
								.append(
										crlContext.getCaCert()
												.getHexSerialNumber()).append(
										"]\r\n");
						sb.append("CaFileName=[").append(
								crlContext.getCAFilePath()).append("]\r\n");
						sb.append("CrlFileName=[").append(
								crlContext.getCrlFilePath()).append("]\r\n");
						sb.append("CrlExist=[").append(
								(crlContext.getX509CRL() != null)).append(
								"]\r\n");
						sb.append("CrlUrl=[").append(crlContext.getCrlUrl())
								.append("]\r\n");
						sb.append("UserCrlUrl=[").append(
								crlContext.getUserCrlUrl()).append("]\r\n");
						// The retry policy is joined with commas, e.g. {60, 300} becomes "60,300".
						int[] retryPolicy = crlContext.getRetryPolicy();
						StringBuilder policyBuilder= new StringBuilder();
						// A null retry policy is shown as empty.
						for(int i=0;retryPolicy!=null && i<retryPolicy.length;i++){
							if(i==0){
								policyBuilder.append(retryPolicy[i]);
							}else{
								policyBuilder.append(",").append(retryPolicy[i]);
							}
						}
						sb.append("RetryPolicy=[").append(policyBuilder.toString()).append("]\r\n");
						sb.append("IsCheckCRL=[").append(
								crlContext.isCheckCRL()).append("]\r\n");
						sb.append("-----END CRLContext-----\r\n");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 根据配置文件初始化CVM
	 */
	private synchronized void init() {
		// Failures are logged and swallowed; crlContexts then stays unchanged, which callers read
		// as not initialized. A table built meanwhile by another caller is kept.
		if (this.crlContexts != null) {
			return;
		}
		try {
			CVMConfigFactory factory = new CVMConfigFactory();
			this.crlContexts = factory.buildCRLContext(configFileName);
			log.debug("CVM初始化成功");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 验证证书
	 *
	 * @param cert
	 *            证书
	 * @return int 约定的证书状态码
	 */
	public int verifyCertificate(X509Certificate cert) {
		// All three checks are on: CA signature, revocation and validity period.
		return verifyCertificate(cert, true, true);
	}
	
	/**
	 * 验证证书
	 *
	 * @param cert
	 *            证书
	 * @param isOnLine
	 * 			 是否检查吊销状态
	 * @param isOnValidPeriod
	 * 			 是否检查有效期
	 * @return int 约定的证书状态码
	 */
	public int verifyCertificate(X509Certificate cert, boolean isOnLine, boolean isOnValidPeriod) {
		// The CA signature is always checked through this overload.
		return verifyCertificate(cert, true, isOnLine, isOnValidPeriod);
	}
	

	/**
	 * 验证证书,谨慎调用本方法！
	 *
	 * @param cert
	 *            证书
	 * @param isOnSign
	 * 			 是否验证CA签名
	 * @param isOnLine
	 * 			 是否检查吊销状态
	 * @param isOnValidPeriod
	 * 			 是否检查有效期
	 * @return int 约定的证书状态码
	 */
	public int verifyCertificate(X509Certificate cert, boolean isOnSign, boolean isOnLine, boolean isOnValidPeriod) {
		//如果不在有效期，直接返回
        if (isOnValidPeriod && !cert.isOnValidPeriod()) {
            log.info("证书已过期，Cert's SubjectDN=[" + cert.getSubjectDNString()+ "]");
            // The validity period is checked before any lazy init, so an expired certificate
            // returns EXPIRED even when the CVM cannot load.
            return EXPIRED;
        }
        // The configuration is loaded lazily. If no file was configured, a default path is derived
        // first and stored in configFileName, so later retries reuse it.
        if (crlContexts == null) {
            //自动初始化
            if(null == configFileName){
                //没有初始化，使用默认配置文件
                URL root = CVM.class.getResource("/");
                if (root == null) {
                    log.error("严重系统错误，CVM初始化失败，找不到默认配置文件。");
                    return CVM_INIT_ERROR;
                }
                // Example: a classpath root of /app/WEB-INF/classes/ gives /app/WEB-INF/cvm.xml. A
                // root without "classes" gives root + cvm.xml. Encoded spaces (%20) are turned
                // back into spaces first.
                String configFilePath = root.getPath();
                configFilePath = configFilePath.replaceAll("%20", " ");
                int classesIndex = configFilePath.indexOf("classes");
                if(classesIndex<0){
                    configFileName = configFilePath + DEFAULT_CONFIG_FILE_NAME;
                }else{
                    configFileName = configFilePath.substring(0,classesIndex)+DEFAULT_CONFIG_FILE_NAME;
                }
                log.info("自动初始化，使用默认配置文件["+configFileName+"]");
            }
            this.init();
            if(null == crlContexts){
                log.error("严重系统错误，CVM初始化失败，请检查配置文件和日志。");
                return CVM_INIT_ERROR;
            }
        }
		List<CRLContext> contexts;
		// A copy, so CAs added or removed meanwhile do not disturb the loop below.
		synchronized (this) {
			// Lookup is by exact issuer DN string, so the certificate's issuer must be formatted
			// the same way as the CA's subject DN key.
			contexts = this.crlContexts.get(cert.getIssuerDNString());
			contexts = contexts == null ? null : new ArrayList<CRLContext>(contexts);
		}

		if (contexts == null) {
			log.info("不支持的颁发者=[" + cert.getIssuerDNString() + "]，Cert's SubjectDN=["
					+ cert.getSubjectDNString() + "]");
			return UNKNOWN_ISSUER;
		}else if(contexts.size()==0){
			log.info("不支持的颁发者=[" + cert.getIssuerDNString() + "]，Cert's SubjectDN=["
					+ cert.getSubjectDNString() + "]");
			return UNKNOWN_ISSUER;
		}else{
			// Starts at UNKNOWN_ISSUER, so a list whose contexts all throw reports "unsupported issuer".
			// Otherwise the last context's code wins unless one returns VALID.
			int status = UNKNOWN_ISSUER;
			for ( CRLContext crlContext : contexts) {
				// 验证证书
				try {
					status = verifyCertificate(crlContext, cert, isOnSign, isOnLine);
                    // A VALID result stops the loop. Otherwise the next CA version is tried. For
                    // example, with two versions where the first gives ILLEGAL_ISSUER and the
                    // second gives CRL_UNAVAILABLE, the result is CRL_UNAVAILABLE.
                    if (status == VALID)
                        break;
				} catch (Exception e) {
					log.info("("+crlContext.getIDAndAlias()+")验证证书：Cert's SubjectDN=["+cert.getSubjectDNString()+"]时异常");
					log.info(e.getMessage(),e);
				}
			}
			return status;
		}
	}

	/**
	 * 获得CRLContext
	 *
	 */
	public CRLContext getCRLContext(String issuerDN){

		// Only the first CA version under the issuer DN is returned. The table is read without
		// taking the instance lock.
		List<CRLContext> contexts = this.crlContexts.get(issuerDN);
		if(contexts!=null && contexts.size()>0){
			return contexts.get(0);
		}else{
			return null;
		}
	}

	/**
	 * 验证证书
	 *
	 * @param crlContext
	 *            CRLContext
	 * @param cert
	 *            证书
	 * @return int 约定的证书状态码
	 */
	private int verifyCertificate(CRLContext crlContext, X509Certificate cert, boolean isOnLine) {
		// Delegates with the CA signature check switched on.
		return verifyCertificate(crlContext, cert, true, isOnLine);
	}
	
    /**
     * 验证证书
     *
     * @param crlContext
     *            CRLContext
     * @param cert
     *            证书
     * @return int 约定的证书状态码
     */
    private int verifyCertificate(CRLContext crlContext, X509Certificate cert, boolean isOnSign, boolean isOnLine) {
        // The checks run in order: signature, revocation, account hash. The first failure returns
        // its code, and the later checks are skipped.
        if (isOnSign) {
            X509Certificate caCert = crlContext.getCaCert();
            
            // A signature failure means this CA version did not issue the certificate. The
            // caller's loop may still accept it under another version.
            boolean signatureValid = cert.verify(caCert);
            if (!signatureValid) {
                log.info("(" + crlContext.getIDAndAlias()
                        + ")验证CA签名失败，疑是伪造证书，Cert's SubjectDN=[" + cert.getSubjectDNString()
                        + "]");
                return ILLEGAL_ISSUER;
            }
        }
        if (isOnLine) {
            // The CRL is picked using the certificate's distribution point URL. When no CRL is
            // available the certificate is rejected with CRL_UNAVAILABLE, as the class policy says.
            X509CRL x509CRL = crlContext.getX509CRL(cert.getCRLDistributionPointURL());

            if (x509CRL == null) {
                log.error("(" + crlContext.getIDAndAlias() + ")无法获取CRL，请检查配置文件和网络。");
                return CRL_UNAVAILABLE;
            }
            // Revocation is judged only against the CRL that was picked above.
            if (x509CRL.isRevoked(cert)) {
                //区分已吊销的证书是否仍在有效期内
                Date notBefore = cert.getNotBefore();
                Date notAfter = cert.getNotAfter();
                Date now = new Date();
                // Strict comparisons, so a time exactly equal to either bound counts as out of
                // period and gives REVOKED_AND_EXPIRED.
                boolean isOnValidPeriod = now.after(notBefore) && now.before(notAfter);
                if (isOnValidPeriod) {
                    log.info("(" + crlContext.getIDAndAlias() + ")证书已吊销，Cert's SubjectDN=["
                            + cert.getSubjectDNString() + "]");
                    return REVOKED;
                } else {
                    log.info("(" + crlContext.getIDAndAlias() + ")证书已被吊销而且已过期，Cert's SubjectDN=["
                            + cert.getSubjectDNString() + "]");
                    return REVOKED_AND_EXPIRED;
                }
            }
        }

		// 检查accountHash
		String accountHash = crlContext.getAccountHash();
		// If the context has no account hash, this check is skipped. The comparison ignores case,
		// and a certificate without an account hash never matches a configured one.
		if (accountHash!=null && !accountHash.equalsIgnoreCase(cert.getAccountHash())) {
			log.info("(" + crlContext.getIDAndAlias() + ")AccountHash不匹配，Cert's AccountHash=["
					+ cert.getAccountHash() + "]，RA's AccountHash=[" + accountHash
					+ "]，Cert's SubjectDN=[" + cert.getSubjectDNString() +"]");
			return ACCOUNT_MISMATCH;
		}

		log.debug("(" + crlContext.getIDAndAlias() + ")证书状态有效，Cert's SubjectDN=["
				+ cert.getSubjectDNString() + "]");
		return VALID;
	}

}
