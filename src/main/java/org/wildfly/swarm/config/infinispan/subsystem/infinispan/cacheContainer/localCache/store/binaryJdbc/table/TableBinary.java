package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.binaryJdbc.table;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * <p>
 * Table information for database storage of binary data.
 * <p>
 * [standalone.xml] Maps to model node value at <code>/subsystem=infinispan/cache-container=*&#47;local-cache=*&#47;store=binary-jdbc&#47;table=binary</code>.
 * </p>
 *
 */
@Address("/subsystem=infinispan/cache-container=*/local-cache=*/store=binary-jdbc/table=binary")
@Implicit
public class TableBinary<T extends TableBinary> {

    private String key = "binary";

    public String getKey() {
        return this.key;
    }

    /**
     * Stays null until set. No range check is applied, so zero or negative sizes are kept as
     * given.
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
        // Returns null if no batch size was set.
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
        // Returns this same instance cast to T, so setters chain without losing the subclass type.
        return (T) this;
    }

    /**
     * Holds the caller's map reference rather than a copy. Later edits to that map show through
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
        // Stores the reference directly. A null argument clears the value.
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
     * Stays null until set. The prefix is stored as passed, without checks.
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
     * Is treated like the other column maps: the same reference is stored and returned.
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
     * Every setting starts null; only the key is initialised.
     */
    public TableBinary() {
        super();
    }
}
