/*
 * Holds two optional integer settings for the string-jdbc store's write=behind resource, named by
 * the fixed key. Each getter is bound to a detyped attribute name, and each setter stores its
 * value and returns this cast to T so calls can chain.
 */
package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.distributedCache.store.stringJdbc.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/distributed-cache=*/store=string-jdbc/write=behind")
@Implicit
public class WriteBehind<T extends WriteBehind> {


    public WriteBehind() {
    }


    private String key = "behind";

    public String getKey() {
        return key;
    }

    private Integer modificationQueueSize;

    @ModelNodeBinding(detypedName = "modification-queue-size")
    public Integer modificationQueueSize() {
        return this.modificationQueueSize;
    }

    public T modificationQueueSize(Integer value) {
        this.modificationQueueSize = value;
        // Returns the same instance, so queue size and thread pool size can be set in one chained
        // expression; neither value is checked.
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
