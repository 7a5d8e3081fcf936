/*
 * Builds the authentication=jaspi child of a security domain, keyed jaspi. It carries two separate
 * ordered lists: LoginModuleStack children and AuthModule children. Each kind has a list adder and
 * a single adder, and both append to that kind's own list in the shared resources object. Calls
 * for one kind never touch the other list, so only the order of calls within a kind is kept.
 */
package org.wildfly.swarm.config.security.subsystem.securityDomain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.subsystem.securityDomain.authentication.authModule.AuthModule;
import org.wildfly.swarm.config.security.subsystem.securityDomain.authentication.loginModuleStack.LoginModuleStack;

@Address("/subsystem=security/security-domain=*/authentication=jaspi")
@Implicit
public class AuthenticationJaspi<T extends AuthenticationJaspi> {
    public AuthenticationJaspi() {
        // Unlike its classic siblings, this resource's key is jaspi, the last segment of its
        // address.
        this.key = "jaspi";
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private AuthenticationJaspiResources subresources = new AuthenticationJaspiResources();

    public AuthenticationJaspiResources subresources() {
        return this.subresources;
    }

    /**
     * Appends to any stacks already added; two calls with two-element lists leave four entries, in
     * call order.
     */
    public T loginModuleStacks(List<LoginModuleStack> value) {
        this.subresources.loginModuleStacks.addAll( value );
        return (T) this;
    }

    public T loginModuleStack(LoginModuleStack value) {
        this.subresources.loginModuleStacks.add( value );
        return (T) this;
    }

    public T authModules(List<AuthModule> value) {
        this.subresources.authModules.addAll( value );
        return (T) this;
    }

    public T authModule(AuthModule value) {
        this.subresources.authModules.add( value );
        return (T) this;
    }

    public class AuthenticationJaspiResources {
        private List<LoginModuleStack> loginModuleStacks = new ArrayList<>();
        private List<AuthModule> authModules = new ArrayList<>();

        @Subresource
        public List<LoginModuleStack> loginModuleStacks() {
            return this.loginModuleStacks;
        }

        @Subresource
        public List<AuthModule> authModules() {
            return this.authModules;
        }

    }

}
