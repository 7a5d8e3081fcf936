/*
 * Configures one bean instance pool in the ejb3 subsystem by key: a derive-size string, a maximum
 * pool size, and a timeout stored separately from its unit string. Setters chain by returning this
 * as T and accept null, which leaves the matching getter returning null.
 */
package org.wildfly.swarm.config.ejb3.subsystem.strictMaxBeanInstancePool;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=ejb3/strict-max-bean-instance-pool=*")
public class StrictMaxBeanInstancePool<T extends StrictMaxBeanInstancePool> {

    public StrictMaxBeanInstancePool(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return this.key;
    }

    private String deriveSize;
    private Integer maxPoolSize;
    /**
     * The timeout number and timeoutUnit are independent fields. Nothing here checks that both are
     * set or that the unit string is meaningful, so any reader has to combine them itself.
     */
    private Long timeout;
    private String timeoutUnit;

    @ModelNodeBinding(detypedName = "derive-size")
    public String deriveSize() {
        return this.deriveSize;
    }

    public T deriveSize(String value) {
        this.deriveSize = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "max-pool-size")
    public Integer maxPoolSize() {
        return this.maxPoolSize;
    }

    public T maxPoolSize(Integer value) {
        this.maxPoolSize = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "timeout")
    public Long timeout() {
        return this.timeout;
    }

    public T timeout(Long value) {
        this.timeout = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "timeout-unit")
    public String timeoutUnit() {
        return this.timeoutUnit;
    }

    public T timeoutUnit(String value) {
        this.timeoutUnit = value;
        return (T) this;
    }

}
