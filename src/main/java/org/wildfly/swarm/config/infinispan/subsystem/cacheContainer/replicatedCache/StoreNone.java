/*
 * Marks the "none" store choice for a replicated cache; it carries only its fixed key and no
 * attributes or children.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.replicatedCache;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;

@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=none")
@Implicit
public class StoreNone<T extends StoreNone> {
  private String key = "none";

  public String getKey() {
    return key;
  }
}
