/*
 * Describes a cache container's expiration thread pool, with a fixed key that matches its address
 * and only two settings, keepalive time and maximum threads. Each setting is overwritten by a
 * setter that returns this as T.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/thread-pool=expiration")
@Implicit
public class ThreadPoolExpiration<T extends ThreadPoolExpiration> {

    private String key = "expiration";

    public String getKey() {
        return this.key;
    }

    /**
     * Unlike the listener, persistence and async-operations pools, this pool has no minThreads or
     * queueLength field.
     */
    private Long keepaliveTime;
    private Integer maxThreads;

    @ModelNodeBinding(detypedName = "keepalive-time")
    public Long keepaliveTime() {
        return this.keepaliveTime;
    }

    public T keepaliveTime(Long value) {
        this.keepaliveTime = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "max-threads")
    public Integer maxThreads() {
        return this.maxThreads;
    }

    public T maxThreads(Integer value) {
        this.maxThreads = value;
        return (T) this;
    }

}
