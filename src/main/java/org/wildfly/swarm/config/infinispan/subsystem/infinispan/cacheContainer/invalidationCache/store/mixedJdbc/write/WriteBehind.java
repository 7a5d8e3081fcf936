package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.mixedJdbc.write;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * <p>
 * Write behind configuration
 * <p>
 * [standalone.xml] Maps to model node value at <code>/subsystem=infinispan/cache-container=*&#47;invalidation-cache=*&#47;store=mixed-jdbc&#47;write=behind</code>.
 * </p>
 *
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=mixed-jdbc/write=behind")
@Implicit
public class WriteBehind<T extends WriteBehind> {

    private String key = "behind";

    public String getKey() {
        return this.key;
    }

    /**
     * Stays null until set. Values are not checked, so zero or negative counts are kept unchanged.
     */
    private Integer modificationQueueSize;

    /**
     * modification queue size
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>modification-queue-size</code>.
     * </p>
     *
     * @return The field's value.
     *
     */
    @ModelNodeBinding(detypedName = "modification-queue-size")
    public Integer modificationQueueSize() {
        return this.modificationQueueSize;
    }

    /**
     * modification queue size
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>modification-queue-size</code>.
     * </p>
     *
     * @return This instance.
     *
     * @param value The field's value.
     *
     */
    public T modificationQueueSize(Integer value) {
        this.modificationQueueSize = value;
        // Returns this instance cast to T so setter calls can be chained.
        return (T) this;
    }

    private Integer threadPoolSize;

    /**
     * thread pool size
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>thread-pool-size</code>.
     * </p>
     *
     * @return The field's value.
     *
     */
    @ModelNodeBinding(detypedName = "thread-pool-size")
    public Integer threadPoolSize() {
        return this.threadPoolSize;
    }

    /**
     * thread pool size
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>thread-pool-size</code>.
     * </p>
     *
     * @return This instance.
     *
     * @param value The field's value.
     *
     */
    public T threadPoolSize(Integer value) {
        this.threadPoolSize = value;
        return (T) this;
    }

    /**
     * Both sizes start null; only the key has a value.
     */
    public WriteBehind() {
        super();
    }
}
