/*
 * Follows the same pattern as the other cache container pool classes, here for the persistence
 * pool. The key is fixed to the value that matches the address, and the four boxed settings start
 * as null and are replaced one at a time by chaining setters.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/thread-pool=persistence")
@Implicit
public class ThreadPoolPersistence<T extends ThreadPoolPersistence> {

    /**
     * With no setter and no constructor argument, this key cannot differ from the address segment,
     * so any two instances share the same key.
     */
    private String key = "persistence";

    public String getKey() {
        return this.key;
    }

    private Long keepaliveTime;
    private Integer maxThreads;
    private Integer minThreads;
    private Integer queueLength;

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

    @ModelNodeBinding(detypedName = "min-threads")
    public Integer minThreads() {
        return this.minThreads;
    }

    /**
     * Independent of maxThreads; a minimum larger than the maximum is stored without complaint.
     */
    public T minThreads(Integer value) {
        this.minThreads = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "queue-length")
    public Integer queueLength() {
        return this.queueLength;
    }

    public T queueLength(Integer value) {
        this.queueLength = value;
        return (T) this;
    }

}
