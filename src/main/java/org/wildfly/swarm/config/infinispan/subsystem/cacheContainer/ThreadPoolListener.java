/*
 * Holds the listener thread pool settings of a cache container: keepalive time, thread limits and
 * queue length. The key is fixed to the last address segment, so there is no constructor argument,
 * and the setters chain by returning this as T.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/thread-pool=listener")
@Implicit
public class ThreadPoolListener<T extends ThreadPoolListener> {

    private String key = "listener";

    public String getKey() {
        return this.key;
    }

    /**
     * keepaliveTime is a plain Long here, not the raw Map used by the ejb3 ThreadPool class, and
     * it carries no unit of its own.
     */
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

    public T minThreads(Integer value) {
        this.minThreads = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "queue-length")
    public Integer queueLength() {
        return this.queueLength;
    }

    /**
     * Stores the given length as is; null, zero and negative values are all accepted.
     */
    public T queueLength(Integer value) {
        this.queueLength = value;
        return (T) this;
    }

}
