package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;

/**
 * A descriptor for the "none" local-cache.store resource in the infinispan subsystem
 */
@Address("/subsystem=infinispan/cache-container=*/local-cache=*/store=none")
@Implicit
public class StoreNone<T extends StoreNone> {

  /**
   * Carries no attributes or subresources; the fixed key "none" is its only state.
   */
  public StoreNone() {
  }

  public String getKey() {
    return key;
  }

  private String key = "none";


}
