package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.stringJdbc.table;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * <p>
 * Table information for database storage of string keys.
 * <p>
 * [standalone.xml] Maps to model node value at <code>/subsystem=infinispan/cache-container=*&#47;invalidation-cache=*&#47;store=string-jdbc&#47;table=string</code>.
 * </p>
 *
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=string-jdbc/table=string")
@Implicit
public class TableString<T extends TableString> {

    private String key = "string";

    public String getKey() {
        return this.key;
    }

    /**
     * Stays null until set. The setter accepts any value, including zero or negative numbers.
     */
    private Integer batchSize;

    /**
     * Batch size.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>batch-size</code>.
     * </p>
     *
     * @return The field's value.
     *
     */
    @ModelNodeBinding(detypedName = "batch-size")
    public Integer batchSize() {
        // Returns null while no batch size has been set.
        return this.batchSize;
    }

    /**
     * Batch size.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>batch-size</code>.
     * </p>
     *
     * @return This instance.
     *
     * @param value The field's value.
     *
     */
    public T batchSize(Integer value) {
        this.batchSize = value;
        // Returns this instance cast to T so chained calls keep the subclass type.
        return (T) this;
    }

    /**
     * Stores the caller's map reference itself. Changes the caller makes later are seen through
     * the getter.
     */
    private Map dataColumn;

    /**
     * Table definition for a data column.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>data-column</code>.
     * </p>
     *
     * @return The field's value.
     *
     */
    @ModelNodeBinding(detypedName = "data-column")
    public Map dataColumn() {
        return this.dataColumn;
    }

    /**
     * Table definition for a data column.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>data-column</code>.
     * </p>
     *
     * @return This instance.
     *
     * @param value The field's value.
     *
     */
    public T dataColumn(Map value) {
        // Assigns without copying. Passing null clears the value.
        this.dataColumn = value;
        return (T) this;
    }

    private Integer fetchSize;

    /**
     * Fetch size.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>fetch-size</code>.
     * </p>
     *
     * @return The field's value.
     *
     */
    @ModelNodeBinding(detypedName = "fetch-size")
    public Integer fetchSize() {
        return this.fetchSize;
    }

    /**
     * Fetch size.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>fetch-size</code>.
     * </p>
     *
     * @return This instance.
     *
     * @param value The field's value.
     *
     */
    public T fetchSize(Integer value) {
        this.fetchSize = value;
        return (T) this;
    }

    private Map idColumn;

    /**
     * Table definition for id column.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>id-column</code>.
     * </p>
     *
     * @return The field's value.
     *
     */
    @ModelNodeBinding(detypedName = "id-column")
    public Map idColumn() {
        return this.idColumn;
    }

    /**
     * Table definition for id column.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>id-column</code>.
     * </p>
     *
     * @return This instance.
     *
     * @param value The field's value.
     *
     */
    public T idColumn(Map value) {
        this.idColumn = value;
        return (T) this;
    }

    /**
     * Stays null until set. The prefix is kept exactly as passed.
     */
    private String prefix;

    /**
     * Prefix.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>prefix</code>.
     * </p>
     *
     * @return The field's value.
     *
     */
    @ModelNodeBinding(detypedName = "prefix")
    public String prefix() {
        return this.prefix;
    }

    /**
     * Prefix.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>prefix</code>.
     * </p>
     *
     * @return This instance.
     *
     * @param value The field's value.
     *
     */
    public T prefix(String value) {
        this.prefix = value;
        return (T) this;
    }

    /**
     * Follows the same rule as the other column maps: no copy is made on set or get.
     */
    private Map timestampColumn;

    /**
     * Table definition for a timestamp column.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>timestamp-column</code>.
     * </p>
     *
     * @return The field's value.
     *
     */
    @ModelNodeBinding(detypedName = "timestamp-column")
    public Map timestampColumn() {
        return this.timestampColumn;
    }

    /**
     * Table definition for a timestamp column.
     *
     * <p>
     * [standalone.xml] Maps to model node field <code>timestamp-column</code>.
     * </p>
     *
     * @return This instance.
     *
     * @param value The field's value.
     *
     */
    public T timestampColumn(Map value) {
        this.timestampColumn = value;
        return (T) this;
    }

    /**
     * All settings start null except the key.
     */
    public TableString() {
        super();
    }
}
