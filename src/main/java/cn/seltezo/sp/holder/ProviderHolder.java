/*
 * A single accessor through which implementations supply a Provider.
 */
package cn.seltezo.sp.holder;

import java.security.Provider;

/**
 * 密码服务提供者的持有者，KeyStoreHolder从中取得加载密钥库的Provider。
 */
public interface ProviderHolder {
    Provider getProvider();
}
