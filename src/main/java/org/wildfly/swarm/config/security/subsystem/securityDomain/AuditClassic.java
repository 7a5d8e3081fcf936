/*
 * Builds the audit=classic child of a security domain, a resource keyed classic that gathers
 * ProviderModule children in one ordered list. Both adders write to the list inside the resources
 * object, so repeated calls add to the list rather than replace it.
 */
package org.wildfly.swarm.config.security.subsystem.securityDomain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.subsystem.securityDomain.audit.providerModule.ProviderModule;

@Address("/subsystem=security/security-domain=*/audit=classic")
@Implicit
public class AuditClassic<T extends AuditClassic> {
    public AuditClassic() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private AuditClassicResources subresources = new AuditClassicResources();

    public AuditClassicResources subresources() {
        return this.subresources;
    }

    public T providerModules(List<ProviderModule> value) {
        this.subresources.providerModules.addAll( value );
        return (T) this;
    }

    /**
     * Adds one module at the end of the list; ArrayList accepts both duplicates and null.
     */
    public T providerModule(ProviderModule value) {
        this.subresources.providerModules.add( value );
        return (T) this;
    }

    /**
     * A non-static inner class, so each instance is tied to the AuditClassic that creates it in
     * its field initializer.
     */
    public class AuditClassicResources {
        private List<ProviderModule> providerModules = new ArrayList<>();

        @Subresource
        public List<ProviderModule> providerModules() {
            return this.providerModules;
        }

    }

}
