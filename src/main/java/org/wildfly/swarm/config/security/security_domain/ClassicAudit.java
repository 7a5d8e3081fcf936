package org.wildfly.swarm.config.security.security_domain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ResourceType;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.security_domain.audit.ProviderModule;

@ResourceType("audit")
@Implicit
public class ClassicAudit {

    /**
     * The key is fixed to "classic" here and has no setter, so every audit resource built this way
     * has that name.
     */
    public ClassicAudit() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Returns the live holder, so changes to its list are seen by this resource and by later
     * providerModule calls.
     */
    public ClassicAuditResources subresources() {
        return this.subresources;
    }



    /**
     * A resource used to contain definitions of which audit providers should provide audit logging for actions against
     * the security domain.
     *
     * @param value The providerModules
     * @return The Audit instance to continue configuring.
     */
    public ClassicAudit providerModules(final java.util.List<ProviderModule> value) {
        // Appends in list order after any modules already added. Passing null throws
        // NullPointerException.
        this.subresources().providerModules.addAll(value);
        return this;
    }

    /**
     * A resource used to contain definitions of which audit providers should provide audit logging for actions against
     * the security domain.
     *
     * @param value The providerModule
     * @return The Audit instance to continue configuring.
     */
    public ClassicAudit providerModule(final ProviderModule value) {
        // There is no null or duplicate check, so a module added twice appears twice.
        this.subresources.providerModules.add(value);
        return this;
    }



    public class ClassicAuditResources {
        @Subresource
        public List<ProviderModule> providerModules() { return providerModules; }
        private List<ProviderModule> providerModules = new ArrayList<>();
    }


    private ClassicAuditResources subresources = new ClassicAuditResources();
    private String key;
}
