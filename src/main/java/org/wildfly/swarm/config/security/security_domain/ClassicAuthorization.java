package org.wildfly.swarm.config.security.security_domain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ResourceType;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.security_domain.authorization.PolicyModule;

@ResourceType("authorization")
@Implicit
public class ClassicAuthorization{

    /**
     * The key is always "classic"; there is no setter for it.
     */
    public ClassicAuthorization() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    public ClassicAuthorizationResources subresources() {
        return this.subresources;
    }



    /**
     * A list of policy modules in stacking order that should be used to provide authorization for the security domain.
     *
     * @param value The policyModules
     * @return The Authorization instance to continue configuring.
     */
    public ClassicAuthorization policyModules(final java.util.List<PolicyModule> value) {
        // Appends without clearing, so repeated calls grow the stack, and insertion order is
        // stacking order. A null list throws NullPointerException from ArrayList.addAll.
        this.subresources().policyModules.addAll(value);
        return this;
    }

    /**
     * A list of policy modules in stacking order that should be used to provide authorization for the security domain.
     *
     * @param value The policyModule
     * @return The Authorization instance to continue configuring.
     */
    public ClassicAuthorization policyModule(final PolicyModule value) {
        // Uses the same list as subresources(); duplicates and null are kept.
        this.subresources.policyModules.add(value);
        return this;
    }



    /**
     * This is an inner class, so each holder belongs to one ClassicAuthorization and cannot be
     * created without it.
     */
    public class ClassicAuthorizationResources {
        @Subresource
        public List<PolicyModule> policyModules() { return policyModules; }
        private List<PolicyModule> policyModules = new ArrayList<>();
    }


    private ClassicAuthorizationResources subresources = new ClassicAuthorizationResources();
    private String key;
}
