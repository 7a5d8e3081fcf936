package org.wildfly.swarm.config.ejb3.subsystem.filePassivationStore;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.ModelNodeBinding;

/**
 * 
 <p>
 File-based passivation store used to passivate stateful session beans.
 </p>
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/file-passivation-store=*")
public class FilePassivationStore<T extends FilePassivationStore> {

    private String key;
    private String groupsPath;
    private Long idleTimeout;
    private String idleTimeoutUnit;
    private Integer maxSize;
    private String relativeTo;
    private String sessionsPath;
    private Long subdirectoryCount;

    /**
     * @param key the key
     */
    public FilePassivationStore(String key) {
        this.key = key;
    }

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
     Relative path within the relative-to directory for passivated groups.
     */
    @ModelNodeBinding( detypedName = "groups-path" )
    public String groupsPath() {
        return this.groupsPath;
    }

    /**
     * Returns this instance cast to T so setters can be chained. The path lies under relativeTo,
     * so changing relativeTo moves it too.
     */
    public T groupsPath(String value) {
        this.groupsPath = value;
        return (T) this;
    }

    /**
     Number of intervals to wait before the passivated stateful session beans are removed.
     The interval value is configured by the Idle Timeout Unit setting.
     */
    @ModelNodeBinding( detypedName = "idle-timeout" )
    public Long idleTimeout() {
        return this.idleTimeout;
    }

    /**
     * Read together with idleTimeoutUnit: with a unit of minutes, 5 means five minutes. Neither
     * setter checks the other.
     */
    public T idleTimeout(Long value) {
        this.idleTimeout = value;
        return (T) this;
    }

    /**
     The unit of time to wait before the passivated stateful session beans are removed.
     */
    @ModelNodeBinding( detypedName = "idle-timeout-unit" )
    public String idleTimeoutUnit() {
        return this.idleTimeoutUnit;
    }

    public T idleTimeoutUnit(String value) {
        this.idleTimeoutUnit = value;
        return (T) this;
    }

    /**
     Maximum number of bean instances that are allowed to be passivated per bean type.
     */
    @ModelNodeBinding( detypedName = "max-size" )
    public Integer maxSize() {
        return this.maxSize;
    }

    /**
     * Stored as given, with no range check here.
     */
    public T maxSize(Integer value) {
        this.maxSize = value;
        return (T) this;
    }

    /**
     Name of a path that has been defined in the domain model.
     */
    @ModelNodeBinding( detypedName = "relative-to" )
    public String relativeTo() {
        return this.relativeTo;
    }

    public T relativeTo(String value) {
        this.relativeTo = value;
        return (T) this;
    }

    /**
     Relative path within the relative-to directory in which to store a passivated stateful bean.
     */
    @ModelNodeBinding( detypedName = "sessions-path" )
    public String sessionsPath() {
        return this.sessionsPath;
    }

    /**
     * Shares relativeTo with groupsPath, so both directories move together when relativeTo
     * changes.
     */
    public T sessionsPath(String value) {
        this.sessionsPath = value;
        return (T) this;
    }

    /**
     The number of subdirectories underneath the groups-path and sessions-path directories in which passivated
     entries will be stored.
     */
    @ModelNodeBinding( detypedName = "subdirectory-count" )
    public Long subdirectoryCount() {
        return this.subdirectoryCount;
    }

    /**
     * With a count of 3, entries are spread across three subdirectories under each of groups-path
     * and sessions-path. The value is stored with no range check.
     */
    public T subdirectoryCount(Long value) {
        this.subdirectoryCount = value;
        return (T) this;
    }

}
