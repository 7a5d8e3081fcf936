/*
 * Describes one ACL module entry, named by a key the caller gives at construction. Its code, flag,
 * module and module options are each read through a getter bound to a detyped name and set through
 * a chained setter that returns this.
 */
package org.wildfly.swarm.config.security.security_domain.acl;

import java.util.Map;

import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.ResourceType;

/**
 * To define a module for the acl resource.
 */
@ResourceType("acl-module")
public class AclModule {

    /**
     * The key is stored as given and no setter changes it later.
     */
    public AclModule(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }






    @ModelNodeBinding(
            detypedName = "code"
    )
    public String code() {
        return this.code;
    }

    public AclModule code(String value) {
        this.code = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "flag"
    )
    public String flag() {
        return this.flag;
    }

    public AclModule flag(String value) {
        this.flag = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "module"
    )
    public String module() {
        return this.module;
    }

    public AclModule module(String value) {
        this.module = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "module-options"
    )
    public Map moduleOptions() {
        return this.moduleOptions;
    }

    /**
     * Keeps the caller's map reference, not a copy, so later edits to that map are seen here.
     */
    public AclModule moduleOptions(Map value) {
        this.moduleOptions = value;
        return this;
    }


    /**
     * Apart from the key, every field stays null until its setter is called.
     */
    private String key;
    private String code;
    private String flag;
    private String module;
    private Map moduleOptions;
}
