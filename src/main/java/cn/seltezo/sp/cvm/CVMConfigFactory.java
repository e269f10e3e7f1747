/*
 * Reads the CVM's XML configuration and turns each CRLContext element into a CRL context, grouped
 * by CA subject DN, with duplicate serials skipped. CaFileName is required; CrlUrl, CrlFileName,
 * NotCheckCRL, AccountHash, TimingDownload and RetryPolicy are optional. File names are resolved
 * against the configuration file's directory. External entity handling is switched off on the
 * parser before the file is read. Any missing CaFileName, wrong suffix or bad retry number throws
 * and aborts the build; CVM.init then logs the error and leaves its table unset.
 */
package cn.seltezo.sp.cvm;

import cn.seltezo.sp.util.RegexUtil;
import cn.seltezo.sp.x509.X509Certificate;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 读取配置文件，构建CVM所需配的置信息
 * 
 * 
 */
public class CVMConfigFactory {

	private static Logger log;

	static {

		// The logger is named after CVM, so messages from this factory appear under CVM's logger.
		log = LoggerFactory.getLogger(CVM.class);

	}

	/**
	 * 构造方法
	 * 
	 */
	public CVMConfigFactory() {
	}

	/**
	 * 从配置文件中构建CRLContext
	 * 
	 * @param configFileName -
	 *            配置文件
	 */
	public Hashtable<String, List<CRLContext>> buildCRLContext(String configFileName)
			throws ParserConfigurationException, SAXException, IOException,
			CertificateException, NoSuchProviderException {
		Hashtable<String, List<CRLContext>> crlContexts = new Hashtable<String, List<CRLContext>>();

		String configInfo = "（配置文件：" + configFileName + "）";
		String error = null;

		String configParent = null;
		Document doc = null;
		File file = new File(configFileName);
		// Relative file names in the config are resolved against the config file's own directory.
		configParent = file.getAbsoluteFile().getParent();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.parse(file);
		// All CRLContext elements at any depth are returned, in document order, and each becomes
		// one candidate context.
		NodeList nl = doc.getElementsByTagName("CRLContext");
		for (int i = 0; i < nl.getLength(); i++) {

			Element element = (Element) nl.item(i);
			String crlFilePath = null;
			String caFilePath = null;
			String accountHash = null;
			String crlUrl = null;
			int [] retryPolicy = null;
			boolean notCheckCRL = false;
			boolean timingDownload = false;

			// 获取CA证书路径
			if (element.getElementsByTagName("CaFileName").getLength() < 1
					|| element.getElementsByTagName("CaFileName").item(0).getFirstChild() == null) {
				// A CaFileName tag with no text is rejected the same way as a missing one.
				error = "<CRLContext>必须配置<CaFileName>！" + configInfo;
				throw new IOException(error);
			}
			// An optional tag below that is present but empty has no first child and counts as unset.
			caFilePath = configParent
					+ System.getProperty("file.separator")
					+ element.getElementsByTagName("CaFileName").item(0)
							.getFirstChild().getNodeValue().trim();

			// The check runs on the full path after the directory prefix, so only the file name's
			// ending matters.
			boolean match = RegexUtil.matchesIgnoreCase(caFilePath, ".*(.cer|.crt|.pem)$");
			if (!match) {
				error = "<CaFileName>必须是后缀名为.cer或者.crt或者.pem的证书文件！" + configInfo;
				throw new IOException(error);
			}
			
			// 获取CRL URL
			if (element.getElementsByTagName("CrlUrl").getLength() >= 1
					&& element.getElementsByTagName("CrlUrl").item(0).getFirstChild() != null) {
				crlUrl = element.getElementsByTagName("CrlUrl").item(0)
						.getFirstChild().getNodeValue().trim();
			}

			// 获取CRL路径
			if (element.getElementsByTagName("CrlFileName").getLength() >= 1
					&& element.getElementsByTagName("CrlFileName").item(0).getFirstChild() != null) {
				// Without a CrlFileName tag the CRL path stays null.
				crlFilePath = configParent
						+ System.getProperty("file.separator")
						+ element.getElementsByTagName("CrlFileName")
								.item(0).getFirstChild().getNodeValue()
								.trim();
			}

			// 是否检查CRL
			if (element.getElementsByTagName("NotCheckCRL").getLength() >= 1
					&& element.getElementsByTagName("NotCheckCRL").item(0).getFirstChild() != null) {
				String strNotCheckCRL = element.getElementsByTagName(
						"NotCheckCRL").item(0).getFirstChild().getNodeValue();
				// The value is not trimmed, so only an exact case-insensitive "true" turns the CRL
				// check off. A value such as " true " keeps checking on.
				notCheckCRL = (strNotCheckCRL != null && strNotCheckCRL
						.equalsIgnoreCase("true"));
			}
			// 获取accountHash
			if (element.getElementsByTagName("AccountHash").getLength() >= 1
					&& element.getElementsByTagName("AccountHash").item(0).getFirstChild() != null) {
				accountHash = element.getElementsByTagName("AccountHash").item(
						0).getFirstChild().getNodeValue().trim();
			}
			
			// 是否定时更新CRL
			if (element.getElementsByTagName("TimingDownload").getLength() >= 1
					&& element.getElementsByTagName("TimingDownload").item(0).getFirstChild() != null) {
				String strTimingDownload = element.getElementsByTagName(
						"TimingDownload").item(0).getFirstChild().getNodeValue();
				// As with NotCheckCRL, the untrimmed value must be exactly "true", ignoring case,
				// to turn on timed downloads.
				timingDownload = (strTimingDownload != null && strTimingDownload
						.equalsIgnoreCase("true"));
			}


			// 执行更新策略
			if (element.getElementsByTagName("RetryPolicy").getLength() >= 1
					&& element.getElementsByTagName("RetryPolicy").item(0).getFirstChild() != null) {
				String strRetryPolicy = element.getElementsByTagName(
						"RetryPolicy").item(0).getFirstChild().getNodeValue().trim();
				// Unlike addSupportCA, a <RetryPolicy> of only blanks gives a single "" entry, and
				// parseInt then throws.
				String[] arrayRetryPolicy = strRetryPolicy.split(",");
				retryPolicy= new int[arrayRetryPolicy.length];
				for(int j=0;j<arrayRetryPolicy.length;j++){
					retryPolicy[j] = Integer.parseInt(arrayRetryPolicy[j].trim());
				}
			}

			CRLContextConfInfo confInfo = new CRLContextConfInfo();
			confInfo.setCAFilePath(caFilePath);
			confInfo.setCRLFilePath(crlFilePath);
			confInfo.setCRLUrl(crlUrl);
			confInfo.setRetryPolicy(retryPolicy);
			// The configuration says "not check", so it is inverted into the context's check flag.
			confInfo.setCheckCRL(!notCheckCRL);
			confInfo.setAccountHash(accountHash);
			confInfo.setTimingDownload(timingDownload);

			// The CA certificate is known only after the context is built, so duplicate detection
			// has to come after construction; a duplicate's download thread is then cancelled.
			CRLContext context = new CRLContext(confInfo);
			log.debug("增加CA支持[" + context.getCaCert().getSubjectDNString()
					+ "]");

			X509Certificate caCert = context.getCaCert();
			List<CRLContext> contexts = crlContexts.get(caCert.getSubjectDNString());

			// 如果已经存在
			if (contexts != null) {
				// 检查序列号是否存在

				for (CRLContext existing:contexts) {
					// A duplicate serial is logged and not appended below, as in CVM.addSupportCA.
					if (caCert.getHexSerialNumber().equalsIgnoreCase(
							existing.getCaCert().getHexSerialNumber())) {
						log.info("[" + caCert.getSubjectDNString() + "]["
								+ caCert.getHexSerialNumber() + "]已存在。");
						context.cancelCRLDownloadThread();
						context = null;
						break;
					}
				}
			}else{
				// 不存在
				contexts = new ArrayList<CRLContext>();
				crlContexts.put(caCert.getSubjectDNString(), contexts);
			}

			// A duplicate leaves context null here, so only a new serial is appended. The list is
			// created and stored for a new DN before the append.
			if (context != null) {
				contexts.add(context);
			}
		}
		return crlContexts;
	}
}
