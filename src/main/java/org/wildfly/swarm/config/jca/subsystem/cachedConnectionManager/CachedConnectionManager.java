/*
 * Holds four optional Boolean settings for the JCA cached-connection-manager resource at a fixed
 * address, keyed by a constant set in the constructor. Each setting pairs a getter bound to a
 * dashed attribute name with a same-named setter that stores the value and returns the instance,
 * so calls can be chained.
 */
package org.wildfly.swarm.config.jca.subsystem.cachedConnectionManager;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.Implicit;
import org.wildfly.apigen.invocation.ModelNodeBinding;

@Address("/subsystem=jca/cached-connection-manager=cached-connection-manager")
@Implicit
public class CachedConnectionManager<T extends CachedConnectionManager> {

    public CachedConnectionManager() {
        this.key = "cached-connection-manager";
    }

    private String key;

    /**
     * All four flags are wrappers with no initializer, so each reads null until its setter runs,
     * which lets an unset value be told apart from false.
     */
    private Boolean debug;

    private Boolean error;

    private Boolean ignoreUnknownConnections;

    private Boolean install;

    public String getKey() {
        return this.key;
    }

    @ModelNodeBinding(detypedName = "debug")
    public Boolean debug() {
        return this.debug;
    }

    public T debug(Boolean value) {
        this.debug = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "error")
    public Boolean error() {
        return this.error;
    }

    public T error(Boolean value) {
        this.error = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "ignore-unknown-connections")
    public Boolean ignoreUnknownConnections() {
        return this.ignoreUnknownConnections;
    }

    public T ignoreUnknownConnections(Boolean value) {
        this.ignoreUnknownConnections = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "install")
    public Boolean install() {
        return this.install;
    }

    public T install(Boolean value) {
        this.install = value;
        return (T) this;
    }

}
