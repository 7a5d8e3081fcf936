package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.mixedJdbc.table;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * <p>
 * Table information for database storage of binary data.
 * <p>
 * [standalone.xml] Maps to model node value at <code>/subsystem=infinispan/cache-container=*&#47;invalidation-cache=*&#47;store=mixed-jdbc&#47;table=binary</code>.
 * </p>
 *
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=mixed-jdbc/table=binary")
@Implicit
public class TableBinary<T extends TableBinary> {

    private String key = "binary";

    public String getKey() {
        return this.key;
    }

    /**
     * Stays null until set. The setter does no range check, so zero or negative sizes are stored
     * unchanged.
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
        // Returns this same instance, cast to T, so chained setter calls keep the subclass type.
        return (T) this;
    }

    /**
     * Holds the caller's map reference directly, so later changes to that map show through the
     * getter.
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
        // Stores the reference without a copy. Passing null clears the value.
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
     * Stays null until set. The prefix is stored exactly as given, with no check.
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
     * Follows the same reference rules as the other column maps: it is stored and returned without
     * a copy.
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
     * Every setting starts null; only the key has a value.
     */
    public TableBinary() {
        super();
    }
}
