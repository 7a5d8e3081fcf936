package org.wildfly.swarm.config.ejb3.subsystem.passivationStore;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.ModelNodeBinding;

/**
 * 
 <p>
 The passivation store used to passivate stateful session beans.
 </p>
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/passivation-store=*")
public class PassivationStore<T extends PassivationStore> {

    private String key;
    private String beanCache;
    private String cacheContainer;
    private Integer maxSize;

    /**
     * @param key the key
     */
    public PassivationStore(String key) {
        this.key = key;
    }

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
     The bean cache used for passivating stateful session beans.
     */
    @ModelNodeBinding( detypedName = "bean-cache" )
    public String beanCache() {
        return this.beanCache;
    }

    /**
     * Returns this instance cast to T so setters can be chained.
     */
    public T beanCache(String value) {
        this.beanCache = value;
        return (T) this;
    }

    /**
     The cache container used.
     */
    @ModelNodeBinding( detypedName = "cache-container" )
    public String cacheContainer() {
        return this.cacheContainer;
    }

    public T cacheContainer(String value) {
        this.cacheContainer = value;
        return (T) this;
    }

    /**
     Maximum number of bean instances that are allowed to be passivated per bean type.
     */
    @ModelNodeBinding( detypedName = "max-size" )
    public Integer maxSize() {
        return this.maxSize;
    }

    /**
     * Stored as given, with no range check here.
     */
    public T maxSize(Integer value) {
        this.maxSize = value;
        return (T) this;
    }

}
