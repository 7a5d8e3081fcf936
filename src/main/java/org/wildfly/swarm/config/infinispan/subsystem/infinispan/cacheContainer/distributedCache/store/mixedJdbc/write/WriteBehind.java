package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.distributedCache.store.mixedJdbc.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * A subsystem describing a write-behind strategy to write to the cache store.
 */
@Address("/subsystem=infinispan/cache-container=*/distributed-cache=*/store=mixed-jdbc/write=behind")
@Implicit
public class WriteBehind<T extends WriteBehind> {

    /**
     * Leaves both sizes null, so an unset value reads back as null.
     */
    public WriteBehind() {
    }

    private String key = "behind";

    public String getKey() {
        return this.key;
    }

    private Integer modificationQueueSize;
    private Integer threadPoolSize;


    /**
    * The maximum number of async modifications that can be reordered in back-off mode.
    */
    @ModelNodeBinding(detypedName = "modification-queue-size")
    public Integer modificationQueueSize() {
        return this.modificationQueueSize;
    }

    /**
     * The maximum number of async modifications that can be reordered in back-off mode.
     * @param value
     */
     @SuppressWarnings("unchecked")
    public T modificationQueueSize(Integer value) {
        // Stored without checks; zero, negative or null pass through as given.
        this.modificationQueueSize = value;
        // The unchecked cast lets chained calls keep the subclass type T.
        return (T) this;
    }
    /**
    * The maximum number of threads used to perform the asynchronous writes to the cache store.
    */
    @ModelNodeBinding(detypedName = "thread-pool-size")
    public Integer threadPoolSize() {
        return this.threadPoolSize;
    }

    /**
     * The maximum number of threads used to perform the asynchronous writes to the cache store.
     * @param value
     */
     @SuppressWarnings("unchecked")
    public T threadPoolSize(Integer value) {
        this.threadPoolSize = value;
        return (T) this;
    }

}
