/*
 * Has no attributes, only the constant key "through", which repeats the final segment of its
 * @Address pattern; getKey always returns it.
 */
package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.distributedCache.store.stringJdbc.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;

@Address("/subsystem=infinispan/cache-container=*/distributed-cache=*/store=string-jdbc/write=through")
@Implicit
public class WriteThrough<T extends WriteThrough> {


    public WriteThrough() {
    }


    private String key = "through";

    public String getKey() {
        return key;
    }


}
