package org.wildfly.swarm.config.ejb3.subsystem.service;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.Implicit;
import org.wildfly.apigen.invocation.ModelNodeBinding;

/**
 * 
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/service=iiop")
@Implicit
public class Iiop<T extends Iiop> {

    private String key = "iiop";
    /**
     * Both flags are boxed, so an unset flag stays null rather than false.
     */
    private Boolean enableByDefault;
    private Boolean useQualifiedName;

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
     Whether EJBs should be enabled for iiop invocations by default
     */
    @ModelNodeBinding( detypedName = "enable-by-default" )
    public Boolean enableByDefault() {
        return this.enableByDefault;
    }

    public T enableByDefault(Boolean value) {
        this.enableByDefault = value;
        return (T) this;
    }

    /**
     Whether to use an application-specific unique name when binding CORBA objects in the JNDI namespace
     */
    @ModelNodeBinding( detypedName = "use-qualified-name" )
    public Boolean useQualifiedName() {
        return this.useQualifiedName;
    }

    public T useQualifiedName(Boolean value) {
        this.useQualifiedName = value;
        return (T) this;
    }

}
