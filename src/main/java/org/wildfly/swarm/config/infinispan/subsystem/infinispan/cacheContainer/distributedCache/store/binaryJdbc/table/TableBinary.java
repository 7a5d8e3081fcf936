package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.distributedCache.store.binaryJdbc.table;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * A resource describing the configuration of a the DB table used to store cache entries for binary-keyed caches.
 */
@Address("/subsystem=infinispan/cache-container=*/distributed-cache=*/store=binary-jdbc/table=binary")
@Implicit
public class TableBinary<T extends TableBinary> {

    /**
     * Leaves every attribute null, so an unset value reads back as null rather than as a default.
     */
    public TableBinary() {
    }

    private String key = "binary";

    public String getKey() {
        return this.key;
    }

    /**
     * Each stays null until its setter runs; no range or null check is applied on the way in.
     */
    private Integer batchSize;
    private Map dataColumn;
    private Integer fetchSize;
    private Map idColumn;
    private String prefix;
    private Map timestampColumn;


    /**
    * <p>The number of rows to batch in DB operations Loading and purging.
    */
    @ModelNodeBinding(detypedName = "batch-size")
    public Integer batchSize() {
        return this.batchSize;
    }

    /**
     * <p>The number of rows to batch in DB operations Loading and purging.
     * @param value
     */
     @SuppressWarnings("unchecked")
    public T batchSize(Integer value) {
        this.batchSize = value;
        // The cast to T is unchecked and erased, so a wrong T fails at the caller's assignment,
        // not here.
        return (T) this;
    }
    /**
    * A resource describing the mapping of a column to a database column.
    */
    @ModelNodeBinding(detypedName = "data-column")
    public Map dataColumn() {
        return this.dataColumn;
    }

    /**
     * A resource describing the mapping of a column to a database column.
     * @param value
     */
     @SuppressWarnings("unchecked")
    public T dataColumn(Map value) {
        // The map is kept by reference, not copied, so later changes by the caller show through.
        this.dataColumn = value;
        return (T) this;
    }
    /**
    * <p>The number of rows to read at a time while iterating.
    */
    @ModelNodeBinding(detypedName = "fetch-size")
    public Integer fetchSize() {
        return this.fetchSize;
    }

    /**
     * <p>The number of rows to read at a time while iterating.
     * @param value
     */
     @SuppressWarnings("unchecked")
    public T fetchSize(Integer value) {
        this.fetchSize = value;
        return (T) this;
    }
    /**
    * A resource describing the mapping of a column to a database column.
    */
    @ModelNodeBinding(detypedName = "id-column")
    public Map idColumn() {
        return this.idColumn;
    }

    /**
     * A resource describing the mapping of a column to a database column.
     * @param value
     */
     @SuppressWarnings("unchecked")
    public T idColumn(Map value) {
        this.idColumn = value;
        return (T) this;
    }
    /**
    * A string to prefix all cache names with.
    */
    @ModelNodeBinding(detypedName = "prefix")
    public String prefix() {
        return this.prefix;
    }

    /**
     * A string to prefix all cache names with.
     * @param value
     */
     @SuppressWarnings("unchecked")
    public T prefix(String value) {
        // Null or empty strings are stored as given.
        this.prefix = value;
        return (T) this;
    }
    /**
    * A resource describing the mapping of a column to a database column.
    */
    @ModelNodeBinding(detypedName = "timestamp-column")
    public Map timestampColumn() {
        return this.timestampColumn;
    }

    /**
     * A resource describing the mapping of a column to a database column.
     * @param value
     */
     @SuppressWarnings("unchecked")
    public T timestampColumn(Map value) {
        this.timestampColumn = value;
        return (T) this;
    }

}
