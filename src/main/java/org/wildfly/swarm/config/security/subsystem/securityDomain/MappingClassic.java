/*
 * Builds the mapping=classic child of a security domain, keyed classic, which collects
 * MappingModule children in one ordered list. Both adders append to the list inside the resources
 * object, so calls accumulate and each returns this instance for chaining.
 */
package org.wildfly.swarm.config.security.subsystem.securityDomain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.subsystem.securityDomain.mapping.mappingModule.MappingModule;

@Address("/subsystem=security/security-domain=*/mapping=classic")
@Implicit
public class MappingClassic<T extends MappingClassic> {
    public MappingClassic() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private MappingClassicResources subresources = new MappingClassicResources();

    public MappingClassicResources subresources() {
        return this.subresources;
    }

    public T mappingModules(List<MappingModule> value) {
        this.subresources.mappingModules.addAll( value );
        return (T) this;
    }

    /**
     * Adds a single module at the end; the same module added twice appears twice.
     */
    public T mappingModule(MappingModule value) {
        this.subresources.mappingModules.add( value );
        return (T) this;
    }

    public class MappingClassicResources {
        private List<MappingModule> mappingModules = new ArrayList<>();

        /**
         * Returns the backing list itself, so adding to it has the same effect as calling the
         * adders.
         */
        @Subresource
        public List<MappingModule> mappingModules() {
            return this.mappingModules;
        }

    }

}
