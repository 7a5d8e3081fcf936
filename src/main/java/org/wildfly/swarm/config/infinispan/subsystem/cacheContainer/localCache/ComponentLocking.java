/*
 * Holds the locking settings of a local cache, at the path in the Address annotation, as a
 * chainable builder. Each attribute is a nullable boxed field read through a getter bound by
 * ModelNodeBinding and written by a setter that returns this cast to T for chaining. Timeouts are
 * Long, and the level and lock counts are Integer.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/local-cache=*/component=locking")
@Implicit
public class ComponentLocking<T extends ComponentLocking> {


    public ComponentLocking() {
    }

    /**
     * Fixed to "locking" at the field, matching the path's component segment.
     */
    private String key = "locking";

    public String getKey() {
          return this.key;
    }

    private Long acquireTimeout;

    @ModelNodeBinding(detypedName = "acquire-timeout")
    public Long acquireTimeout() {
          return this.acquireTimeout;
    }

    public T acquireTimeout(Long value) {
          this.acquireTimeout = value;
          return (T) this;
    }

    /**
     * Integer rather than Long as acquireTimeout is, so a long argument must be narrowed before it
     * can be passed.
     */
    private Integer concurrencyLevel;

    @ModelNodeBinding(detypedName = "concurrency-level")
    public Integer concurrencyLevel() {
          return this.concurrencyLevel;
    }

    public T concurrencyLevel(Integer value) {
          this.concurrencyLevel = value;
          return (T) this;
    }

    /**
     * Built like the configured attributes: the setter just stores the value, and nothing here
     * ties it to concurrencyLevel.
     */
    private Integer currentConcurrencyLevel;

    @ModelNodeBinding(detypedName = "current-concurrency-level")
    public Integer currentConcurrencyLevel() {
          return this.currentConcurrencyLevel;
    }

    public T currentConcurrencyLevel(Integer value) {
          this.currentConcurrencyLevel = value;
          return (T) this;
    }

    private String isolation;

    @ModelNodeBinding(detypedName = "isolation")
    public String isolation() {
          return this.isolation;
    }

    public T isolation(String value) {
          this.isolation = value;
          return (T) this;
    }

    /**
     * numberOfLocksAvailable and numberOfLocksHeld are stored independently. The class does not
     * check that they agree with each other or with concurrencyLevel.
     */
    private Integer numberOfLocksAvailable;

    @ModelNodeBinding(detypedName = "number-of-locks-available")
    public Integer numberOfLocksAvailable() {
          return this.numberOfLocksAvailable;
    }

    public T numberOfLocksAvailable(Integer value) {
          this.numberOfLocksAvailable = value;
          return (T) this;
    }

    private Integer numberOfLocksHeld;

    @ModelNodeBinding(detypedName = "number-of-locks-held")
    public Integer numberOfLocksHeld() {
          return this.numberOfLocksHeld;
    }

    public T numberOfLocksHeld(Integer value) {
          this.numberOfLocksHeld = value;
          return (T) this;
    }

    /**
     * A Boolean, not boolean, so it has three states: null when never set, true, or false.
     */
    private Boolean striping;

    @ModelNodeBinding(detypedName = "striping")
    public Boolean striping() {
          return this.striping;
    }

    public T striping(Boolean value) {
          this.striping = value;
          return (T) this;
    }
}
