/*
 * Holds the eviction settings of a local cache, at the path in the Address annotation, as a
 * chainable builder. Each attribute is a boxed field with a ModelNodeBinding getter and a setter
 * that returns this cast to T.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/local-cache=*/component=eviction")
@Implicit
public class ComponentEviction<T extends ComponentEviction> {


    public ComponentEviction() {
    }

    /**
     * The key is set in the field initializer, so the empty constructor needs no body. It equals
     * the component segment of the path, and nothing reassigns it.
     */
    private String key = "eviction";

    public String getKey() {
          return this.key;
    }

    private Long evictions;

    @ModelNodeBinding(detypedName = "evictions")
    public Long evictions() {
          return this.evictions;
    }

    public T evictions(Long value) {
          this.evictions = value;
          return (T) this;
    }

    /**
     * Long, so a null here means unset, as distinct from zero.
     */
    private Long maxEntries;

    @ModelNodeBinding(detypedName = "max-entries")
    public Long maxEntries() {
          return this.maxEntries;
    }

    public T maxEntries(Long value) {
          this.maxEntries = value;
          return (T) this;
    }

    private String strategy;

    @ModelNodeBinding(detypedName = "strategy")
    public String strategy() {
          return this.strategy;
    }

    public T strategy(String value) {
          this.strategy = value;
          return (T) this;
    }
}
