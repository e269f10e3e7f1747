/*
 * Wraps a TopPKCS11 provider built from a configuration given as a classpath resource, a file path
 * or an open stream. By default it registers the provider with java.security.Security, but only
 * when no provider of the same name is registered yet.
 */
package cn.seltezo.sp.holder;

import cn.seltezo.sp.pkcs11.TopPKCS11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * P11Provider
 */
public class P11ProviderHolder implements ProviderHolder {
    private static Logger log = LoggerFactory.getLogger(P11ProviderHolder.class);

    private Provider provider;


    public P11ProviderHolder(String configFile) {
        this(configFile, true);
    }

    /**
     * If reading the configuration throws IOException, only a warning is logged and provider stays
     * null, which KeyStoreHolder.init then rejects.
     */
    public P11ProviderHolder(String configFile, boolean addToSecurity) {
        try {
            //从classpath中获取该资源，如果获得为空，则从绝对路径处读取
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(configFile);
            if (inputStream == null) {
                inputStream = new FileInputStream(new File(configFile));
            }
            //申明provider
            provider = new TopPKCS11(inputStream);
            inputStream.close();
            //是否添加默认provider
            if (addToSecurity && (Security.getProvider(provider.getName()) == null)) {
                Security.addProvider(provider);
            }
        } catch (IOException e) {
            log.warn("初始化密码服务失败");
        }

    }

    /**
     * The caller keeps ownership of inputStream: this constructor neither closes it nor catches
     * any exception.
     */
    public P11ProviderHolder(InputStream inputStream, boolean addToSecurity) {
        //申明provider
        provider = new TopPKCS11(inputStream);
        //是否添加默认provider
        if (addToSecurity && (Security.getProvider(provider.getName()) == null)) {
            Security.addProvider(provider);
        }
    }

    public Provider getProvider() {
        return provider;
    }
}
