/*
 * Holds a Provider passed in by the caller and, unless told otherwise, registers it with
 * java.security.Security when no provider of that name is registered.
 */
package cn.seltezo.sp.holder;

import java.security.Provider;
import java.security.Security;

/**
 * 软件密码机密码服务供应者
 */
public class SoftProviderHolder implements ProviderHolder {
    private Provider provider;

    public SoftProviderHolder(Provider provider) {
        this(provider, true);
    }

    public SoftProviderHolder(Provider provider, boolean addToSecurity) {
        this.provider = provider;
        // A null provider is stored but never registered.
        if (addToSecurity && provider != null &&
            (Security.getProvider(provider.getName()) == null)) {
            Security.addProvider(provider);
        }
    }

    public Provider getProvider() {
        return provider;
    }
}
