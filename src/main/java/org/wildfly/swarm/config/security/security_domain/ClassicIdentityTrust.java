package org.wildfly.swarm.config.security.security_domain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ResourceType;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.security_domain.identity_trust.TrustModule;

/**
 * A resource for loading trust modules used during client authentication.
 */
@ResourceType("identity-trust")
@Implicit
public class ClassicIdentityTrust {

    /**
     * The key is fixed to "classic" with no setter.
     */
    public ClassicIdentityTrust() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Returns the live holder, so edits made through trustModules() change this resource.
     */
    public ClassicIdentityTrustResources subresources() {
        return this.subresources;
    }



    /**
     * A list of trust modules that are used in client authentication.
     *
     * @param value The trustModules
     * @return The IdentityTrust instance to continue configuring.
     */
    public ClassicIdentityTrust trustModules(final java.util.List<TrustModule> value) {
        // Adds to the end of the existing list and never replaces it. A null list throws
        // NullPointerException, and an empty one changes nothing.
        this.subresources().trustModules.addAll(value);
        return this;
    }

    /**
     * A list of trust modules that are used in client authentication.
     *
     * @param value The trustModule
     * @return The IdentityTrust instance to continue configuring.
     */
    public ClassicIdentityTrust trustModule(final TrustModule value) {
        // There is no check for null or for a module already present.
        this.subresources.trustModules.add(value);
        return this;
    }



    public class ClassicIdentityTrustResources {
        @Subresource
        public List<TrustModule> trustModules() { return trustModules; }
        private List<TrustModule> trustModules = new ArrayList<>();
    }


    private ClassicIdentityTrustResources subresources = new ClassicIdentityTrustResources();
    private String key;
}
