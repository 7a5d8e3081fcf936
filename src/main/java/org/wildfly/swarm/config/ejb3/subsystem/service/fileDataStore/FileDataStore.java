/*
 * Holds one file-based store under the ejb3 timer service as a key plus a path and the name it is
 * relative to. Both strings start as null, and each setter replaces its value and returns this as
 * T.
 */
package org.wildfly.swarm.config.ejb3.subsystem.service.fileDataStore;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=ejb3/service=timer-service/file-data-store=*")
public class FileDataStore<T extends FileDataStore> {

    public FileDataStore(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return this.key;
    }

    private String path;
    private String relativeTo;

    @ModelNodeBinding(detypedName = "path")
    public String path() {
        return this.path;
    }

    public T path(String value) {
        this.path = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "relative-to")
    public String relativeTo() {
        return this.relativeTo;
    }

    /**
     * No check ties relativeTo to path; either one may be set alone or left null.
     */
    public T relativeTo(String value) {
        this.relativeTo = value;
        return (T) this;
    }

}
