/*
 * Builds the authentication=classic child of a security domain, keyed classic, which collects
 * LoginModule children in one ordered list. The single and list adders both append to the list
 * held by the inner resources object, and subresources() exposes that same object to readers.
 */
package org.wildfly.swarm.config.security.subsystem.securityDomain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.subsystem.securityDomain.authentication.loginModule.LoginModule;

@Address("/subsystem=security/security-domain=*/authentication=classic")
@Implicit
public class AuthenticationClassic<T extends AuthenticationClassic> {
    /**
     * The key is set here rather than passed in, so every instance reports classic, the final
     * segment of its address.
     */
    public AuthenticationClassic() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private AuthenticationClassicResources subresources = new AuthenticationClassicResources();

    /**
     * Returns the live holder, so changes made through its loginModules() list change what this
     * resource carries.
     */
    public AuthenticationClassicResources subresources() {
        return this.subresources;
    }

    public T loginModules(List<LoginModule> value) {
        this.subresources.loginModules.addAll( value );
        return (T) this;
    }

    public T loginModule(LoginModule value) {
        this.subresources.loginModules.add( value );
        return (T) this;
    }

    public class AuthenticationClassicResources {
        private List<LoginModule> loginModules = new ArrayList<>();

        @Subresource
        public List<LoginModule> loginModules() {
            return this.loginModules;
        }

    }

}
