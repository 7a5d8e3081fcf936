package org.wildfly.swarm.config.ejb3.subsystem.clusterPassivationStore;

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
@Address("/subsystem=ejb3/cluster-passivation-store=*")
public class ClusterPassivationStore<T extends ClusterPassivationStore> {

    private String key;
    /**
     * Every attribute uses a boxed type, so one that is never set stays null rather than 0 or
     * false.
     */
    private String beanCache;
    private String cacheContainer;
    private String clientMappingsCache;
    private Long idleTimeout;
    private String idleTimeoutUnit;
    private Integer maxSize;
    private Boolean passivateEventsOnReplicate;

    /**
     * @param key the key
     */
    public ClusterPassivationStore(String key) {
        this.key = key;
    }

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
     The name of the cache used for storing passivated bean instances.
     */
    @ModelNodeBinding( detypedName = "bean-cache" )
    public String beanCache() {
        return this.beanCache;
    }

    /**
     * Returns this instance cast to T so setters can be chained. A subclass bound as T keeps its
     * own type through the chain.
     */
    public T beanCache(String value) {
        this.beanCache = value;
        return (T) this;
    }

    /**
     The name of the cache container used for distributing state across a cluster.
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
     The name of the cache used to store socket binding name -> cluster node name associations
     during replication, in order for clustered EJB client invocations to find the proper node on
     which the session is available.
     */
    @ModelNodeBinding( detypedName = "client-mappings-cache" )
    public String clientMappingsCache() {
        return this.clientMappingsCache;
    }

    public T clientMappingsCache(String value) {
        this.clientMappingsCache = value;
        return (T) this;
    }

    /**
     Number of intervals to wait before the passivated stateful session beans are removed.
     The interval value is configured by the Idle Timeout Unit setting.
     */
    @ModelNodeBinding( detypedName = "idle-timeout" )
    public Long idleTimeout() {
        return this.idleTimeout;
    }

    /**
     * Read together with idleTimeoutUnit: with a unit of minutes, 5 means five minutes. Neither
     * setter checks the other, so either may be set alone.
     */
    public T idleTimeout(Long value) {
        this.idleTimeout = value;
        return (T) this;
    }

    /**
     The unit of time to wait before the passivated stateful session beans are removed.
     */
    @ModelNodeBinding( detypedName = "idle-timeout-unit" )
    public String idleTimeoutUnit() {
        return this.idleTimeoutUnit;
    }

    public T idleTimeoutUnit(String value) {
        this.idleTimeoutUnit = value;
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
     * Stored as given, with no range check here. Passing null resets the attribute to unset.
     */
    public T maxSize(Integer value) {
        this.maxSize = value;
        return (T) this;
    }

    /**
     If true, passivation events will occur when the bean is replicated to the cluster.
     */
    @ModelNodeBinding( detypedName = "passivate-events-on-replicate" )
    public Boolean passivateEventsOnReplicate() {
        return this.passivateEventsOnReplicate;
    }

    /**
     * Null here is distinct from false and means the attribute was never set.
     */
    public T passivateEventsOnReplicate(Boolean value) {
        this.passivateEventsOnReplicate = value;
        return (T) this;
    }

}
