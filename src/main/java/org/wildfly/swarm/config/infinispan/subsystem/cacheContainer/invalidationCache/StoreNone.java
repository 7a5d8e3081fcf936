/*
 * Represents the store=none address with only a key, fixed to "none" by the constructor, and no
 * settings, setters or sub-resources.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.invalidationCache;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;

@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=none")
@Implicit
public class StoreNone<T extends StoreNone> {
    private String key;
    public String getKey() { return this.key; }
    public StoreNone() {
        this.key="none";
    }
}
