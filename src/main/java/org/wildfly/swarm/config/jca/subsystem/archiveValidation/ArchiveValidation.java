/*
 * Holds three optional Boolean settings for the JCA archive-validation resource at a fixed
 * address, with a key that the constructor always sets to archive-validation. Each setting has a
 * no-argument getter bound to a dashed attribute name and a same-named setter that returns the
 * instance for chaining.
 */
package org.wildfly.swarm.config.jca.subsystem.archiveValidation;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.Implicit;
import org.wildfly.apigen.invocation.ModelNodeBinding;

@Address("/subsystem=jca/archive-validation=archive-validation")
@Implicit
public class ArchiveValidation<T extends ArchiveValidation> {

    /**
     * The key has no setter, so every instance keeps this fixed value.
     */
    public ArchiveValidation() {
        this.key = "archive-validation";
    }

    private String key;

    private Boolean enabled;

    private Boolean failOnError;

    private Boolean failOnWarn;

    public String getKey() {
        return this.key;
    }

    @ModelNodeBinding(detypedName = "enabled")
    public Boolean enabled() {
        return this.enabled;
    }

    public T enabled(Boolean value) {
        this.enabled = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "fail-on-error")
    public Boolean failOnError() {
        return this.failOnError;
    }

    public T failOnError(Boolean value) {
        this.failOnError = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "fail-on-warn")
    public Boolean failOnWarn() {
        return this.failOnWarn;
    }

    public T failOnWarn(Boolean value) {
        this.failOnWarn = value;
        return (T) this;
    }

}
