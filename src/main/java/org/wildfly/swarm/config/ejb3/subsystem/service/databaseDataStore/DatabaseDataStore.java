/*
 * Carries the settings of one database-backed store under the ejb3 timer service: whether
 * execution is allowed, a database, a data source JNDI name, a partition and a refresh interval.
 * Every field is a boxed type that starts as null, so a setting that was never touched can be told
 * apart from false or zero. Setters overwrite one field and return the instance as T for chaining.
 */
package org.wildfly.swarm.config.ejb3.subsystem.service.databaseDataStore;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=ejb3/service=timer-service/database-data-store=*")
public class DatabaseDataStore<T extends DatabaseDataStore> {

    public DatabaseDataStore(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return this.key;
    }

    private Boolean allowExecution;
    private String database;
    private String datasourceJndiName;
    private String partition;
    private Integer refreshInterval;

    @ModelNodeBinding(detypedName = "allow-execution")
    public Boolean allowExecution() {
        return this.allowExecution;
    }

    public T allowExecution(Boolean value) {
        this.allowExecution = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "database")
    public String database() {
        return this.database;
    }

    public T database(String value) {
        this.database = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "datasource-jndi-name")
    public String datasourceJndiName() {
        return this.datasourceJndiName;
    }

    public T datasourceJndiName(String value) {
        this.datasourceJndiName = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "partition")
    public String partition() {
        return this.partition;
    }

    public T partition(String value) {
        this.partition = value;
        return (T) this;
    }

    /**
     * Returned exactly as stored, with no unit attached and no range check; zero or negative
     * values are kept unchanged.
     */
    @ModelNodeBinding(detypedName = "refresh-interval")
    public Integer refreshInterval() {
        return this.refreshInterval;
    }

    public T refreshInterval(Integer value) {
        this.refreshInterval = value;
        return (T) this;
    }

}
