/*
 * Builds the identity-trust=classic child of a security domain, keyed classic, which collects
 * TrustModule children in one ordered list. The adders append to the list held by the inner
 * resources object, and subresources() returns that holder.
 */
package org.wildfly.swarm.config.security.subsystem.securityDomain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.subsystem.securityDomain.identityTrust.trustModule.TrustModule;

@Address("/subsystem=security/security-domain=*/identity-trust=classic")
@Implicit
public class IdentityTrustClassic<T extends IdentityTrustClassic> {
    public IdentityTrustClassic() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private IdentityTrustClassicResources subresources = new IdentityTrustClassicResources();

    public IdentityTrustClassicResources subresources() {
        return this.subresources;
    }

    /**
     * Adds every module of value after the existing ones; a null list throws NullPointerException.
     */
    public T trustModules(List<TrustModule> value) {
        this.subresources.trustModules.addAll( value );
        return (T) this;
    }

    public T trustModule(TrustModule value) {
        this.subresources.trustModules.add( value );
        return (T) this;
    }

    /**
     * An inner instance class created with its outer object, so each IdentityTrustClassic has its
     * own list.
     */
    public class IdentityTrustClassicResources {
        private List<TrustModule> trustModules = new ArrayList<>();

        @Subresource
        public List<TrustModule> trustModules() {
            return this.trustModules;
        }

    }

}
