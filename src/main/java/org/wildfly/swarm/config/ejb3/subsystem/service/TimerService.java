package org.wildfly.swarm.config.ejb3.subsystem.service;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.Implicit;
import org.wildfly.apigen.invocation.ModelNodeBinding;
import org.wildfly.apigen.invocation.Subresource;
import org.wildfly.swarm.config.ejb3.subsystem.service.databaseDataStore.DatabaseDataStore;
import org.wildfly.swarm.config.ejb3.subsystem.service.fileDataStore.FileDataStore;

/**
 * 
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/service=timer-service")
@Implicit
public class TimerService<T extends TimerService> {

    private String key;
    private String defaultDataStore;
    private String threadPoolName;
    /**
     * Holds two independent lists, one for each kind of data store. The lists are created once and
     * never replaced.
     */
    private TimerService<T>.TimerServiceResources subresources = new TimerServiceResources();

    public TimerService() {
        this.key = "timer-service";
    }

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
     The default EJB3 timer data store implementation.
     */
    @ModelNodeBinding( detypedName = "default-data-store" )
    public String defaultDataStore() {
        return this.defaultDataStore;
    }

    /**
     * Stored as a plain name. Nothing here checks that it names a store in fileDataStores or
     * databaseDataStores.
     */
    public T defaultDataStore(String value) {
        this.defaultDataStore = value;
        return (T) this;
    }

    /**
     The thread pool used to service timer invocations.
     */
    @ModelNodeBinding( detypedName = "thread-pool-name" )
    public String threadPoolName() {
        return this.threadPoolName;
    }

    public T threadPoolName(String value) {
        this.threadPoolName = value;
        return (T) this;
    }

    /** @return the child resources of this service */
    public TimerService<T>.TimerServiceResources subresources() {
        return this.subresources;
    }

    /**
     * Appends to the existing list rather than replacing it. Order and duplicates are kept, and a
     * null list throws NullPointerException from addAll.
     */
    public T fileDataStores(List<FileDataStore> value) {
        this.subresources.fileDataStores.addAll(value);
        return (T) this;
    }

    public T fileDataStore(FileDataStore value) {
        this.subresources.fileDataStores.add(value);
        return (T) this;
    }

    /**
     * The same append rule applies to the database list. The two lists never mix.
     */
    public T databaseDataStores(List<DatabaseDataStore> value) {
        this.subresources.databaseDataStores.addAll(value);
        return (T) this;
    }

    public T databaseDataStore(DatabaseDataStore value) {
        this.subresources.databaseDataStores.add(value);
        return (T) this;
    }

    /**
     * Child resources of the timer service.
     */
    public class TimerServiceResources {

        private List<FileDataStore> fileDataStores = new ArrayList<>();
        private List<DatabaseDataStore> databaseDataStores = new ArrayList<>();

        /**
         Returns the list of file based stores for persisting EJB3 timers.
         */
        @Subresource
        public List<FileDataStore> fileDataStores() {
            // Returns the live list, not a copy. The same holds for databaseDataStores().
            return this.fileDataStores;
        }

        /**
         Returns the list of database based stores for persisting EJB3 timers.
         */
        @Subresource
        public List<DatabaseDataStore> databaseDataStores() {
            return this.databaseDataStores;
        }
    }

}
