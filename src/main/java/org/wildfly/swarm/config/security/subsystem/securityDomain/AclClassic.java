/*
 * Builds the acl=classic child of a security domain. The resource's key is always classic, and it
 * holds an ordered list of AclModule children. Both adder methods append to one list kept in an
 * inner resources object, and subresources() returns that same object.
 */
package org.wildfly.swarm.config.security.subsystem.securityDomain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.subsystem.securityDomain.acl.aclModule.AclModule;

@Address("/subsystem=security/security-domain=*/acl=classic")
@Implicit
public class AclClassic<T extends AclClassic> {
    public AclClassic() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private AclClassicResources subresources = new AclClassicResources();

    public AclClassicResources subresources() {
        return this.subresources;
    }

    /**
     * Appends every element of value in order and keeps entries added earlier; a null list throws
     * NullPointerException from ArrayList.addAll.
     */
    public T aclModules(List<AclModule> value) {
        this.subresources.aclModules.addAll( value );
        return (T) this;
    }

    public T aclModule(AclModule value) {
        this.subresources.aclModules.add( value );
        return (T) this;
    }

    public class AclClassicResources {
        private List<AclModule> aclModules = new ArrayList<>();

        @Subresource
        public List<AclModule> aclModules() {
            return this.aclModules;
        }

    }

}
