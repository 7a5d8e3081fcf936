package org.wildfly.swarm.config.security.security_domain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ResourceType;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.security_domain.mapping.MappingModule;

/**
 * mapping resource used to control calls to mapping modules right after authentication.
 */
@ResourceType("mapping")
@Implicit
public class ClassicMapping {

    /**
     * The key is always "classic"; there is no setter.
     */
    public ClassicMapping() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Returns the same holder every time, so edits to its list affect this resource directly.
     */
    public ClassicMappingResources subresources() {
        return this.subresources;
    }



    /**
     * A list of mapping modules loaded to add mapping functionality to the domain after authentication is completed.
     *
     * @param value The mappingModules
     * @return The Mapping instance to continue configuring.
     */
    public ClassicMapping mappingModules(final java.util.List<MappingModule> value) {
        // Appends after modules already added, preserving call order, and repeated calls grow the
        // list. A null list throws NullPointerException.
        this.subresources().mappingModules.addAll(value);
        return this;
    }

    /**
     * A list of mapping modules loaded to add mapping functionality to the domain after authentication is completed.
     *
     * @param value The mappingModule
     * @return The Mapping instance to continue configuring.
     */
    public ClassicMapping mappingModule(final MappingModule value) {
        // Null and duplicate modules are stored as given.
        this.subresources.mappingModules.add(value);
        return this;
    }



    public class ClassicMappingResources {
        @Subresource
        public List<MappingModule> mappingModules() { return mappingModules; }
        private List<MappingModule> mappingModules = new ArrayList<>();
    }


    private ClassicMappingResources subresources = new ClassicMappingResources();
    private String key;
}
