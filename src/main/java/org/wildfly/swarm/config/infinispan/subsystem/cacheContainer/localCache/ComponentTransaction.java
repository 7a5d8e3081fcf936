/*
 * Holds the transaction settings of a local cache, at the path in the Address annotation, as a
 * chainable builder. Each attribute is a boxed field with a ModelNodeBinding getter and a setter
 * that stores the value and returns this cast to T, so calls such as mode(...).locking(...) chain.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/local-cache=*/component=transaction")
@Implicit
public class ComponentTransaction<T extends ComponentTransaction> {


    public ComponentTransaction() {
    }

    /**
     * Fixed to "transaction" at the field, matching the path's component segment, and never
     * reassigned.
     */
    private String key = "transaction";

    public String getKey() {
          return this.key;
    }

    private Long commits;

    @ModelNodeBinding(detypedName = "commits")
    public Long commits() {
          return this.commits;
    }

    public T commits(Long value) {
          this.commits = value;
          return (T) this;
    }

    /**
     * Both locking and mode are plain strings, so any text, including null, is stored without
     * checking it against allowed names.
     */
    private String locking;

    @ModelNodeBinding(detypedName = "locking")
    public String locking() {
          return this.locking;
    }

    public T locking(String value) {
          this.locking = value;
          return (T) this;
    }

    private String mode;

    @ModelNodeBinding(detypedName = "mode")
    public String mode() {
          return this.mode;
    }

    public T mode(String value) {
          this.mode = value;
          return (T) this;
    }

    /**
     * The commits, prepares and rollbacks counts are separate Long fields. The class keeps no
     * relation between them.
     */
    private Long prepares;

    @ModelNodeBinding(detypedName = "prepares")
    public Long prepares() {
          return this.prepares;
    }

    public T prepares(Long value) {
          this.prepares = value;
          return (T) this;
    }

    private Long rollbacks;

    @ModelNodeBinding(detypedName = "rollbacks")
    public Long rollbacks() {
          return this.rollbacks;
    }

    public T rollbacks(Long value) {
          this.rollbacks = value;
          return (T) this;
    }

    /**
     * Stored as given, with no range check, so zero and negative values pass through unchanged.
     */
    private Long stopTimeout;

    @ModelNodeBinding(detypedName = "stop-timeout")
    public Long stopTimeout() {
          return this.stopTimeout;
    }

    public T stopTimeout(Long value) {
          this.stopTimeout = value;
          return (T) this;
    }
}
