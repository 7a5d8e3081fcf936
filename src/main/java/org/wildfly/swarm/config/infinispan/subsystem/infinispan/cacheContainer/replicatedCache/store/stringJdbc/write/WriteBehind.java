/*
 * Holds the write-behind settings of the string JDBC store: modification queue size and thread
 * pool size. Getters carry the detyped names and setters return this as T for chaining. Fields are
 * null until set, and any Integer, including zero or negative, is stored as given.
 */
package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.stringJdbc.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * Configures the cache store to act in write-behind mode. Modifications to the cache are written asynchronously.
 *
 */
@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=string-jdbc/write=behind")
@Implicit
public class WriteBehind<T extends WriteBehind> {
    /**
     * Always "behind", matching write=behind in the address.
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
