package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.distributedCache.store.mixedJdbc.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;

/**
 * A subsystem describing a write-through strategy to write to the cache store.
 */
@Address("/subsystem=infinispan/cache-container=*/distributed-cache=*/store=mixed-jdbc/write=through")
@Implicit
public class WriteThrough<T extends WriteThrough> {

    public WriteThrough() {
    }

    private String key = "through";

    public String getKey() {
        return this.key;
    }

}
