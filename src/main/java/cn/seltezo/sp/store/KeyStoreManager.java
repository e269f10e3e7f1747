/*
 * Registers named key-store holders and, once init runs, loads each private-key entry from them
 * into a cache keyed by the SM3 digest of the matching public key's encoding. Lookups by
 * PublicKey, by encoded SubjectPublicKeyInfo bytes or by a hex digest string all build an
 * IdentityWrapper and rely on its digest-only equality, so each route reaches the same entry.
 * Holders must be added before init; holders added later are not cached until init runs again. The
 * static block installs the SelteZo provider, which the code relies on for SM3 and which
 * getDefaultProvider falls back to.
 */
package cn.seltezo.sp.store;

import cn.seltezo.sp.holder.KeyStoreHolder;
import cn.seltezo.sp.jce.SelteZoProvider;
import cn.seltezo.sp.util.DataUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥容器管理类,用于注册密钥容器并缓存其中的私钥
 */
public final class KeyStoreManager {
    private static Logger log = LoggerFactory.getLogger(KeyStoreManager.class);

    static {
        // 公钥以SM3摘要标识，SM3由SelteZo提供
        if (Security.getProvider("SelteZo") == null) {
            // The name check avoids installing a second instance when another class, such as SVM,
            // has already added it.
            Security.addProvider(new SelteZoProvider());
        }
    }
    /**
     * A HashMap, so the order init walks the stores in, and the store getDefaultProvider picks
     * first, follow hashing rather than registration order.
     */
    private Map<String, KeyStoreHolder> registeredKeyStore;
    /**
     * Insertion-ordered, so iterator() and the getPublicKeyIdentity scans see keys in load order;
     * a later put with an equal digest replaces the value but keeps the first wrapper, with its
     * store name and alias, and its position.
     */
    private Map<IdentityWrapper, PrivateKey> keyCache;
    /**
     * Null means no preference; getDefaultProvider then falls back to the first registered store.
     */
    private String defaultProviderName = null;

    public KeyStoreManager() {
        registeredKeyStore = new HashMap<String, KeyStoreHolder>();
        keyCache = new LinkedHashMap<IdentityWrapper, PrivateKey>();
    }

    /**
     * 返回已经注册的密钥容器
     * @return
     */
    public Map<String, KeyStoreHolder> getRegisteredKeyStore() {
        // The live map is returned, so changes made through it skip the duplicate check in
        // addKeyStore.
        return registeredKeyStore;
    }

    /**
     * 添加密钥容器组建
     * @param keyStoreHolder
     * @param replace
     * @throws DuplicateNameException
     */
    public void addKeyStore(KeyStoreHolder keyStoreHolder, boolean replace) throws DuplicateNameException {
        // A duplicate name is rejected only when replace is false; with replace true the new
        // holder overwrites the old one, and keys already cached from the old holder stay in
        // keyCache because nothing here removes them.
        if (registeredKeyStore.containsKey(keyStoreHolder.getKeyStoreName()) && !replace) {
            throw new DuplicateNameException("名字为[" + keyStoreHolder.getKeyStoreName() + "]的密钥容器已经存在");
        }
        registeredKeyStore.put(keyStoreHolder.getKeyStoreName(), keyStoreHolder);
    }

    /**
     * 添加密钥容器组件，如果名字存在，则替换原有内容, 该功能类似于Map.put(K, V)
     * @param keyStoreHolder
     */
    public void addKeyStore(KeyStoreHolder keyStoreHolder) throws DuplicateNameException {
        // Always passes replace as true, so the declared DuplicateNameException is not thrown by
        // this path.
        addKeyStore(keyStoreHolder, true);
    }

    /**
     * 得到缓存的私钥对象, 不建议直接使用该对象
     * @return
     */
    public Map<IdentityWrapper, PrivateKey> getKeyCache() {
        // Live map: edits through it change what every lookup in this class sees.
        return keyCache;
    }

    /**
     * 检查是否包含公钥对应的私钥
     * @param publicKey
     * @return
     */
    public boolean containsPrivateKey(PublicKey publicKey) {
        IdentityWrapper wrapper = new IdentityWrapper(publicKey);
        // Both checks are needed so that a key mapped to a null value counts as absent.
        return keyCache.containsKey(wrapper) && keyCache.get(wrapper) != null;
    }

    /**
     * 检查是否包含公钥对应的私钥, 这里的publicKey参数类型为 公钥字节数据/EncodedKeySpec
     * @param encodedSubjectPublicKeyInfo
     * @return
     */
    public boolean containsPrivateKey(byte[] encodedSubjectPublicKeyInfo) {
        // The raw bytes are hashed as given, so they match only when they equal the encoding that
        // PublicKey.getEncoded produced at init time.
        IdentityWrapper wrapper = IdentityWrapper.getIdentityFromEncodedKey(encodedSubjectPublicKeyInfo);
        return keyCache.containsKey(wrapper) && keyCache.get(wrapper) != null;
    }

    /**
     * 检查是否包含公钥对应的私钥, 这里的参数公钥摘要的 hex格式
     * @param keyUUID
     * @return
     */
    public boolean containsPrivateKey(String keyUUID) {
        // The hex is decoded back to digest bytes, so the comparison is byte-wise, unlike
        // getPublicKeyIdentity(String), which compares hex strings.
        byte[] pubKeySm3Hash = DataUtil.transformHexStringToByteArray(keyUUID);
        IdentityWrapper wrapper = new IdentityWrapper(pubKeySm3Hash);
        return keyCache.containsKey(wrapper) && keyCache.get(wrapper) != null;
    }

    /**
     * 根据公钥查找对应的私钥
     * @param certificate
     * @return
     */
    public PrivateKey getPrivateKey(X509Certificate certificate) {
        return getPrivateKey(certificate.getPublicKey());
    }

    /**
     * 根据公钥查找对应的私钥
     * @param publicKey
     * @return
     */
    public PrivateKey getPrivateKey(PublicKey publicKey) {
        IdentityWrapper wrapper = new IdentityWrapper(publicKey);
        // Null when no cached entry has the same digest.
        return keyCache.get(wrapper);
    }

    /**
     * 根据KeyUUID查找对应的私钥
     * @param keyUUID
     * @return
     */
    public PrivateKey getPrivateKey(String keyUUID) {
        byte[] pubKeySm3Hash = DataUtil.transformHexStringToByteArray(keyUUID);
        IdentityWrapper wrapper = new IdentityWrapper(pubKeySm3Hash);
        return keyCache.get(wrapper);
    }

    /**
     * 根据公钥证书摘要获取IdentityWrapper.
     * @param keyUUID 公钥摘要。
     * @return
     */
    public IdentityWrapper getPublicKeyIdentity(String keyUUID) {
        // Scans the keys instead of looking one up, because the caller needs the stored wrapper,
        // which carries the store name and alias that a freshly built wrapper lacks; the match
        // needs keyUUID to equal the hex text exactly as getKeyIdentity renders it.
        Iterator<IdentityWrapper> keyIter = keyCache.keySet().iterator();
        while (keyIter.hasNext()) {
            IdentityWrapper identityWrapper = keyIter.next();
            if (identityWrapper.getKeyIdentity().equals(keyUUID)) {
                return identityWrapper;
            }
        }

        return null;
    }

    /**
     * 根据公钥的 EncodedKeySpec 获取 IdentityWrapper.
     * @param encodedSubjectPublicKeyInfo
     * @return
     */
    public IdentityWrapper getPublicKeyIdentity(byte[] encodedSubjectPublicKeyInfo) {
        // Builds a digest-only probe, then scans so the stored wrapper itself, not the probe, is
        // returned.
        IdentityWrapper target = IdentityWrapper.getIdentityFromEncodedKey(encodedSubjectPublicKeyInfo);

        Iterator<IdentityWrapper> keyIter = keyCache.keySet().iterator();
        while (keyIter.hasNext()) {
            IdentityWrapper identityWrapper = keyIter.next();
            if (identityWrapper.equals(target)) {
                return identityWrapper;
            }
        }

        return null;
    }

    /**
     * 根据公钥PublicKey获取IdentityWrapper.
     * @param publicKey
     * @return
     */
    public IdentityWrapper getPublicKeyIdentity(PublicKey publicKey) {
        // Same scan as the byte-array overload, with the probe hashed from publicKey.getEncoded().
        IdentityWrapper target = new IdentityWrapper(publicKey);
        Iterator<IdentityWrapper> keyIter = keyCache.keySet().iterator();
        while (keyIter.hasNext()) {
            IdentityWrapper identityWrapper = keyIter.next();
            if (identityWrapper.equals(target)) {
                return identityWrapper;
            }
        }

        return null;
    }

    /**
     * 获得迭代器，其内容是所有的IdentityWrapper
     * @return
     */
    public Iterator iterator() {
        // The key-set iterator is live, so removing through it also drops the cached private key.
        return keyCache.keySet().iterator();
    }

    /**
     * 密钥对个数
     * @return
     */
    public int size() {
        // Counts cached private keys, not registered stores.
        return keyCache.size();
    }

    public void setDefaultProviderName(String defaultProviderName) {
        this.defaultProviderName = defaultProviderName;
    }

    /**
     * 得到默认的密码服务器的提供者
     * @return
     */
    public String getDefaultProviderName() {
        return defaultProviderName;
    }

    /**
     * 得到默认的 密码服务提供者
     * @return
     */
    public Provider getDefaultProvider() {
        // Order of choice: with no name, the first holder's provider; with a name, first the
        // installed JCA provider of that name, then a registered store of that name; if both fail,
        // SelteZo. Example: name "X" with no such provider and no store "X" ends at SelteZo.
        Provider provider = null;
        if (defaultProviderName == null) {
            if (registeredKeyStore.size() > 0) {
                provider = registeredKeyStore.values().toArray(new KeyStoreHolder[0])[0].getProviderHolder().getProvider();
            }
        } else {
            provider = Security.getProvider(defaultProviderName);
            if (provider == null) {
                // The provider name is reused here as a key-store name.
                KeyStoreHolder holder = registeredKeyStore.get(defaultProviderName);
                if (holder != null) {
                    provider = holder.getProviderHolder().getProvider();
                }
            }
        }

        if (provider == null) {
            // Also covers a holder whose provider is null and an empty registry.
            return Security.getProvider("SelteZo");
        }

        return provider;
    }

    /**
     * 读取密钥容器，完成初始化工作
     */
    public void init() {
        // For each alias that is a key entry, only a PrivateKeyEntry is cached, so secret-key
        // entries are skipped. A wrong password or unknown algorithm skips just that alias, and a
        // KeyStoreException skips the rest of that store; both are logged only at debug, so
        // failures show up only as fewer cached keys. Calling init again reloads and overwrites
        // values.
        for (String keyStoreName : registeredKeyStore.keySet()) {
            KeyStoreHolder keyStoreHolder = registeredKeyStore.get(keyStoreName);
            try {
                Enumeration aliases = keyStoreHolder.getKeyStore().aliases();
                KeyStore.ProtectionParameter protectionParameter =
                        new KeyStore.PasswordProtection(keyStoreHolder.getKeyStorePass().toCharArray());
                while (aliases.hasMoreElements()) {
                    String keyAlias = (String) aliases.nextElement();
                    if (keyStoreHolder.getKeyStore().isKeyEntry(keyAlias)) {
                        try {
                            KeyStore.Entry entry = keyStoreHolder.getKeyStore().getEntry(keyAlias, protectionParameter);
                            if (entry instanceof KeyStore.PrivateKeyEntry) {
                                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                                // The identity comes from the certificate stored under the same
                                // alias, not from the private key.
                                Certificate certificate = keyStoreHolder.getKeyStore().getCertificate(keyAlias);
                                PublicKey publicKey = certificate.getPublicKey();
                                // Store name and alias are recorded so a lookup result can be
                                // traced back to its source entry.
                                IdentityWrapper wrapper = new IdentityWrapper(publicKey, keyStoreName, keyAlias);
                                PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                                keyCache.put(wrapper, privateKey);
                            }
                        } catch (NoSuchAlgorithmException e) {
                            log.debug(e.getMessage(), e);
                        } catch (UnrecoverableEntryException e) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                }
            } catch (KeyStoreException e) {
                log.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * 公钥的wrapper，用于比较同一性
     */
    public static class IdentityWrapper {
        /**
         * Store name and alias are null in wrappers built only for lookups; publicKey is null in
         * wrappers built from a digest.
         */
        private String keyStoreName;
        private String keyAlias;
        private PublicKey publicKey;
        private byte[] pubKeySm3Hash;

        public IdentityWrapper(PublicKey key) {
            publicKey = key;
            // Hashes the X.509 encoding of the key; the digest alone decides equality.
            pubKeySm3Hash = hashPubKey(key.getEncoded());
        }

        public IdentityWrapper(PublicKey key, String keyStoreName, String alias) {
            publicKey = key;
            pubKeySm3Hash = hashPubKey(key.getEncoded());
            this.keyStoreName = keyStoreName;
            this.keyAlias = alias;
        }

        /**
         * Takes an existing digest and does not hash it again; the outer class uses it for
         * hex-string lookups.
         */
        private IdentityWrapper(byte[] pubKeySm3Hash) {
            this.pubKeySm3Hash = pubKeySm3Hash;
        }

        static IdentityWrapper getIdentityFromEncodedKey(byte[] encoded) {
            // Hashes the given encoded bytes first, so callers pass an encoded key, not a digest.
            return new IdentityWrapper(hashPubKey(encoded));
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }

        public byte[] getPubKeySm3Hash() {
            // A copy, so callers cannot alter the array that equals and hashCode depend on.
            return pubKeySm3Hash.clone();
        }

        public String getKeyIdentity() {
            // This hex form is what the String overloads accept as keyUUID.
            return DataUtil.transformByteArrayToHexString(pubKeySm3Hash);
        }

        public String getKeyStoreName() {
            return keyStoreName;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof IdentityWrapper)) {
                return false;
            }

            IdentityWrapper other = (IdentityWrapper) o;
            // Only the digest is compared; store name, alias and key object are ignored, so a
            // lookup wrapper equals the one stored by init.
            return Arrays.equals(pubKeySm3Hash, other.pubKeySm3Hash);
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals so HashMap lookups find digest-equal wrappers.
            return Arrays.hashCode(pubKeySm3Hash);
        }


        /**
         * Any failure, such as no provider offering SM3, yields null instead of an exception.
         */
        static byte[] hashPubKey(byte[] origin) {
            byte[] result = null;
            try{
                MessageDigest digest = MessageDigest.getInstance("SM3");
                digest.update(origin);
                result = digest.digest();
            } catch (Exception e) {
                result = null;
            }

            return result;
        }
    }


}
