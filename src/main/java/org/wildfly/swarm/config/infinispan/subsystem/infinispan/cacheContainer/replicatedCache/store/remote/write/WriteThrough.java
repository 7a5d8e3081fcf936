package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.remote.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;

/**
 * Marker element to configure the cache store to act in write-through mode.
 * Modifications to the cache are written synchronously.
 *
 */
@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=remote/write=through")
@Implicit
public class WriteThrough<T extends WriteThrough> {
    private String key = "through";

    public String getKey() {
        return this.key;
    }

}
