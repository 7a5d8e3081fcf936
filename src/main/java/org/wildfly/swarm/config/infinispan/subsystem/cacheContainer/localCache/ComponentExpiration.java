/*
 * Holds the expiration settings of a local cache, at the path in the Address annotation, as a
 * chainable builder whose setters store one boxed value each and return this cast to T.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/local-cache=*/component=expiration")
@Implicit
public class ComponentExpiration<T extends ComponentExpiration> {


    public ComponentExpiration() {
    }

    /**
     * Fixed at "expiration", the same as the path's component segment. There is no setter for it.
     */
    private String key = "expiration";

    public String getKey() {
          return this.key;
    }

    /**
     * All three values here are Long, and the setters accept them without range checks, so
     * negative or null values are stored as given.
     */
    private Long interval;

    @ModelNodeBinding(detypedName = "interval")
    public Long interval() {
          return this.interval;
    }

    public T interval(Long value) {
          this.interval = value;
          return (T) this;
    }

    private Long lifespan;

    @ModelNodeBinding(detypedName = "lifespan")
    public Long lifespan() {
          return this.lifespan;
    }

    public T lifespan(Long value) {
          this.lifespan = value;
          return (T) this;
    }

    private Long maxIdle;

    @ModelNodeBinding(detypedName = "max-idle")
    public Long maxIdle() {
          return this.maxIdle;
    }

    public T maxIdle(Long value) {
          this.maxIdle = value;
          return (T) this;
    }
}
