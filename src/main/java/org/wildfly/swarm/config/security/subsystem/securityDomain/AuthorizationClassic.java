/*
 * Builds the authorization=classic child of a security domain, keyed classic, which collects
 * PolicyModule children in one ordered list. The list and single adders both append to the list
 * inside the resources object, and each returns this instance so calls can be chained.
 */
package org.wildfly.swarm.config.security.subsystem.securityDomain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.subsystem.securityDomain.authorization.policyModule.PolicyModule;

@Address("/subsystem=security/security-domain=*/authorization=classic")
@Implicit
public class AuthorizationClassic<T extends AuthorizationClassic> {
    public AuthorizationClassic() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private AuthorizationClassicResources subresources = new AuthorizationClassicResources();

    public AuthorizationClassicResources subresources() {
        return this.subresources;
    }

    /**
     * Appends the given modules after any added earlier, in list order; nothing here ever clears
     * the list.
     */
    public T policyModules(List<PolicyModule> value) {
        this.subresources.policyModules.addAll( value );
        return (T) this;
    }

    /**
     * Returns this cast to T so that a subclass chaining calls keeps its own type.
     */
    public T policyModule(PolicyModule value) {
        this.subresources.policyModules.add( value );
        return (T) this;
    }

    public class AuthorizationClassicResources {
        private List<PolicyModule> policyModules = new ArrayList<>();

        @Subresource
        public List<PolicyModule> policyModules() {
            return this.policyModules;
        }

    }

}
