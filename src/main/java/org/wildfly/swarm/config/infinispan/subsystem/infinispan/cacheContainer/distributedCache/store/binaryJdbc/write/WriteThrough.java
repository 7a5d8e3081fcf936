package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.distributedCache.store.binaryJdbc.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;

/**
 * A subsystem describing a write-through strategy to write to the cache store.
 */
@Address("/subsystem=infinispan/cache-container=*/distributed-cache=*/store=binary-jdbc/write=through")
@Implicit
public class WriteThrough<T extends WriteThrough> {

    public WriteThrough() {
    }

    private String key = "through";

    public String getKey() {
        return this.key;
    }

}
