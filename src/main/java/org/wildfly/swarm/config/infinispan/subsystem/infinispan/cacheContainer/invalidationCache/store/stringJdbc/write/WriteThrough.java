package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.stringJdbc.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;

/**
 * <p>
 * Write through configuration.
 * <p>
 * [standalone.xml] Maps to model node value at <code>/subsystem=infinispan/cache-container=*&#47;invalidation-cache=*&#47;store=string-jdbc&#47;write=through</code>.
 * </p>
 *
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=string-jdbc/write=through")
@Implicit
public class WriteThrough<T extends WriteThrough> {

    private String key = "through";

    public String getKey() {
        return this.key;
    }

    public WriteThrough() {
        super();
    }
}
