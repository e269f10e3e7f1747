package cn.seltezo.sp.pkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * PKCS#11 provider for one token: the JDK's SunPKCS11, configured with the given configuration,
 * does the work and its services are offered under the name "TopPKCS11-" + the configuration's
 * name, so that several tokens can be registered at once.
 */
public class TopPKCS11 extends Provider {
    private static final long serialVersionUID = -3094711534460591870L;

    /**
     * @param config SunPKCS11 configuration text, e.g. "name = SoftHSM" and "library = ..."; read
     *               to its end and not closed
     * @throws ProviderException when the configuration cannot be read or SunPKCS11 refuses it
     */
    public TopPKCS11(InputStream config) {
        this(configure(config));
    }

    private TopPKCS11(Provider p11) {
        // SunPKCS11 names a configured instance "SunPKCS11-" plus the configured name, and
        // everything after the first '-' is kept. For example, "name = SoftHSM" gives
        // "TopPKCS11-SoftHSM". A name with no '-' is kept whole.
        super("TopPKCS11-" + p11.getName().substring(p11.getName().indexOf('-') + 1),
                p11.getVersionStr(), "TopPKCS11 over " + p11.getInfo());
        for (Service service : p11.getServices()) {
            putService(new TokenService(this, service, aliases(p11, service)));
        }
    }

    private static Provider configure(InputStream config) {
        // This is null when no SunPKCS11 provider is installed.
        Provider sunPKCS11 = Security.getProvider("SunPKCS11");
        if (sunPKCS11 == null) {
            throw new ProviderException("SunPKCS11 is not available");
        }
        try {
            // SunPKCS11 takes an argument that starts with "--" as inline configuration text
            // instead of a file name.
            return sunPKCS11.configure("--" + new String(config.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ProviderException("cannot read the PKCS11 configuration", e);
        }
    }

    /**
     * Provider.Service does not give its aliases; they are read from the provider's
     * "Alg.Alias.type.alias" entries.
     */
    private static List<String> aliases(Provider provider, Service service) {
        String prefix = "Alg.Alias." + service.getType() + ".";
        List<String> aliases = new ArrayList<String>();
        // Alias values are compared with the algorithm name exactly, including case.
        for (Map.Entry<Object, Object> entry : provider.entrySet()) {
            String key = entry.getKey().toString();
            if (key.startsWith(prefix) && service.getAlgorithm().equals(entry.getValue())) {
                aliases.add(key.substring(prefix.length()));
            }
        }
        return aliases;
    }

    /**
     * A service of this provider that hands creation and key checks on to the token's service.
     */
    private static final class TokenService extends Service {
        private final Service delegate;

        TokenService(Provider provider, Service delegate, List<String> aliases) {
            // No attributes are set here; supportsParameter is answered by the delegate instead.
            super(provider, delegate.getType(), delegate.getAlgorithm(), delegate.getClassName(), aliases, null);
            this.delegate = delegate;
        }

        /**
         * The object is built by the token's own service, which is bound to the configured
         * SunPKCS11 instance.
         */
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return delegate.newInstance(constructorParameter);
        }

        public boolean supportsParameter(Object parameter) {
            return delegate.supportsParameter(parameter);
        }
    }
}
