package org.wildfly.swarm.config.ejb3.subsystem.service;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.Implicit;
import org.wildfly.apigen.invocation.ModelNodeBinding;

/**
 * 
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/service=async")
@Implicit
public class Async<T extends Async> {

    private String key = "async";
    private String threadPoolName;

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
     The thread pool to use
     */
    @ModelNodeBinding( detypedName = "thread-pool-name" )
    public String threadPoolName() {
        return this.threadPoolName;
    }

    public T threadPoolName(String value) {
        this.threadPoolName = value;
        return (T) this;
    }

}
