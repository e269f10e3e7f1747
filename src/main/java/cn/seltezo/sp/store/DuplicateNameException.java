package cn.seltezo.sp.store;

/**
 * 注册同名的密钥容器且不允许替换时，KeyStoreManager.addKeyStore抛出此异常。
 */
public class DuplicateNameException extends Exception {
    private static final long serialVersionUID = 2406172367329876543L;

    /**
     * The message carries the duplicate key store name, as built by addKeyStore.
     */
    public DuplicateNameException(String message) {
        super(message);
    }
}
