/*
 * Holds the write-behind settings of the remote store: the size of the modification queue and of
 * the thread pool. Values pass through unchanged; a setter assigns its field and returns this as
 * T, so a caller can write modificationQueueSize(10).threadPoolSize(2).
 */
package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.remote.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * Configures the cache store to act in write-behind mode. Modifications to the cache are written asynchronously.
 *
 */
@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=remote/write=behind")
@Implicit
public class WriteBehind<T extends WriteBehind> {
    /**
     * Constant "behind", the last address segment; no setter exists.
     */
    private String key = "behind";

    public String getKey() {
        return this.key;
    }

    private Integer modificationQueueSize;

    @ModelNodeBinding(detypedName = "modification-queue-size")
    public Integer modificationQueueSize() {
        return this.modificationQueueSize;
    }

    /**
     * Passing null puts the attribute back to the unset state, the same as never calling it.
     */
    public T modificationQueueSize(Integer value) {

        this.modificationQueueSize = value;
        return (T) this;
    }

    private Integer threadPoolSize;

    @ModelNodeBinding(detypedName = "thread-pool-size")
    public Integer threadPoolSize() {
        return this.threadPoolSize;
    }

    public T threadPoolSize(Integer value) {

        this.threadPoolSize = value;
        return (T) this;
    }

}
