/*
 * Builds and loads a java.security.KeyStore from settings injected through setters: a name used
 * only in log text, a type, a password, a file and a ProviderHolder that must supply a Provider.
 * The file is required unless the type is PKCS11. init creates the store from the holder's
 * provider and reads the file from the classpath, or else from the file system. It then loads the
 * store with the password and marks the holder initialized. getKeyStore returns null until init
 * has got as far as creating the store.
 */
package cn.seltezo.sp.holder;

import cn.seltezo.sp.util.DataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreHolder {
    private static Logger log = LoggerFactory.getLogger(KeyStoreHolder.class);
    private static final String P11_KEY_STORE_TYPE = "PKCS11";
    /**
     * Set only after a successful load; while it is false, each init call starts over from the
     * beginning.
     */
    private boolean isInitialized;
    private KeyStore keyStore;

    private String keyStoreName;

    private String keyStorePass;

    private String keyStoreType;

    private String keyStoreFile;

    private ProviderHolder providerHolder;

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public ProviderHolder getProviderHolder() {
        return providerHolder;
    }

    public void setProviderHolder(ProviderHolder providerHolder) {
        this.providerHolder = providerHolder;
    }

    public String getKeyStoreName() {
        return keyStoreName;
    }

    public void setKeyStoreName(String keyStoreName) {
        this.keyStoreName = keyStoreName;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

    public void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }


    /**
     * 获得证书管理器
     * @return KeyStore 证书管理器
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Returns true or throws; once initialized, later calls skip all work. Exceptions propagate as
     * thrown, so a failed call leaves isInitialized false while keyStore may already hold a
     * created but unloaded store.
     */
    public boolean init() throws Exception {
        if (!isInitialized) {
            log.info("开始初始化密钥库[" + keyStoreName + "]");
            try {
                //校验密码服务提供者是否存在
                if ((providerHolder == null) || (providerHolder.getProvider() == null)) {
                    log.info("实例化密钥库[" + keyStoreName + "]失败，原因：没有配置密码服务提供者");
                    throw new Exception("实例化密钥库[" + keyStoreName + "]失败，原因：没有配置密码服务提供者");
                }
                // The type is looked up only in the configured provider, not across all registered
                // providers.
                keyStore = KeyStore.getInstance(keyStoreType, providerHolder.getProvider());
                log.info("实例化密钥库[" + keyStoreName + "]成功");

                InputStream inputStream = null;
                //非密码机方式，需要校验keyStoreFile
                if (!P11_KEY_STORE_TYPE.equalsIgnoreCase(keyStoreType)) {
                    if ((keyStoreFile == null) || (keyStoreFile.trim().length() == 0)) {
                        log.info("初始化密钥库[" + keyStoreName + "]失败，原因：密钥库类型为[" + keyStoreType + "],必须指定密钥库文件");
                        throw new Exception("初始化密钥库[" + keyStoreName + "]失败，原因：密钥库类型为[" + keyStoreType +
                            "],必须指定密钥库文件");
                    } else {
                        try {
                            // The classpath lookup comes first; only when it finds nothing is
                            // keyStoreFile treated as a file-system path.
                            inputStream = this.getClass().getClassLoader().getResourceAsStream(keyStoreFile);
                            if (inputStream == null) {
                                inputStream = new FileInputStream(new File(keyStoreFile));
                            }
                        } catch (FileNotFoundException e) {
                            log.info("初始化密钥库[" + keyStoreName + "]失败，原因：密钥库文件[" + keyStoreFile + "]不存在");
                            throw e;
                        }
                    }
                }

                try {
                    // keyStorePass must be non-null here, because calling toCharArray on null
                    // throws NullPointerException for every store type.
                    keyStore.load(inputStream, keyStorePass.toCharArray());
                } catch (Exception e) {
                    log.info("加载密钥库[" + keyStoreName + "]失败", e);
                    throw e;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                log.info("初始化密钥库[" + keyStoreName + "]成功");

                isInitialized = true;

                // Runs after the flag is set, so a KeyStoreException from listing aliases is
                // rethrown by init even though the store already counts as initialized.
                if (log.isDebugEnabled()) {
                    debugKeyInfo();
                }

            } catch (KeyStoreException e) {
                log.info("初始化密钥库[" + keyStoreName + "]", e);
                throw e;
            }
        }
        return true;
    }

    /**
     * Logs each key entry at debug level. getKey uses the key store's own password; an entry
     * under another password throws, and the catch skips it.
     */
    private void debugKeyInfo() throws KeyStoreException {
        Enumeration enumeration = keyStore.aliases();
        Key key = null;

        while (enumeration.hasMoreElements()) {
            String alias = (String) enumeration.nextElement();
            boolean isKeyEntry = keyStore.isKeyEntry(alias);

            if (isKeyEntry) {
                try {
                    key = keyStore.getKey(alias, keyStorePass.toCharArray());
                    log.debug("KeyStore[" + keyStoreName + "],Algorithm[" + key.getAlgorithm() + "],Alias:" + alias);
                    // When an alias has no certificate, getCertificate returns null, and the
                    // resulting NullPointerException is swallowed by the same catch as a
                    // wrong-password entry.
                    log.debug("EncodePubKey:" +
                        DataUtil.transformByteArrayToHexString(
                            keyStore.getCertificate(alias).getPublicKey().getEncoded()));
                } catch (Exception ignore) {

                }
            }
        }
    }
}
