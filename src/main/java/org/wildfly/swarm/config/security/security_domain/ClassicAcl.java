package org.wildfly.swarm.config.security.security_domain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ResourceType;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.security_domain.acl.AclModule;

/**
 * Every instance is named "classic"; the constructor sets the key and there is no setter to change
 * it.
 */
@ResourceType("acl")
@Implicit
public class ClassicAcl {

    public ClassicAcl() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    public ClassicAclResources subresources() {
        return this.subresources;
    }



    /**
     * To define modules for the acl resource provider this can be used.
     *
     * @param value The aclModules
     * @return The Acl instance to continue configuring.
     */
    public ClassicAcl aclModules(final java.util.List<AclModule> value) {
        // Appends rather than replaces, keeping list order. A null list throws
        // NullPointerException from ArrayList.addAll.
        this.subresources().aclModules.addAll(value);
        return this;
    }

    /**
     * To define modules for the acl resource provider this can be used.
     *
     * @param value The aclModule
     * @return The Acl instance to continue configuring.
     */
    public ClassicAcl aclModule(final AclModule value) {
        // Null and duplicates are stored as given, so calling this twice with one module lists it
        // twice.
        this.subresources.aclModules.add(value);
        return this;
    }



    public class ClassicAclResources {
        @Subresource
        public List<AclModule> aclModules() { return aclModules; }
        private List<AclModule> aclModules = new ArrayList<>();
    }


    private ClassicAclResources subresources = new ClassicAclResources();
    private String key;
}
