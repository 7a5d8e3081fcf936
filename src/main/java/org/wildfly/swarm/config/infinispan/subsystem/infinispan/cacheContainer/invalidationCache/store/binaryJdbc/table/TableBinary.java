/*
 * Holds six optional settings for the binary-jdbc table resource whose @Address pattern ends in
 * table=binary, matching the fixed key. Batch and fetch sizes, a prefix and three raw Map column
 * settings each have a getter bound to a detyped name and a fluent setter returning this cast to
 * T. Fields start null and take whatever value is passed, with no check.
 */
package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.binaryJdbc.table;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=binary-jdbc/table=binary")
@Implicit
public class TableBinary<T extends TableBinary> {


    public TableBinary() {
    }


    private String key = "binary";

    public String getKey() {
        return key;
    }

    private Integer batchSize;

    @ModelNodeBinding(detypedName = "batch-size")
    public Integer batchSize() {
        return this.batchSize;
    }

    public T batchSize(Integer value) {
        this.batchSize = value;
        return (T) this;
    }

    /**
     * The setter keeps the passed map itself rather than a copy, so edits the caller makes
     * afterwards remain visible here.
     */
    private Map dataColumn;

    @ModelNodeBinding(detypedName = "data-column")
    public Map dataColumn() {
        return this.dataColumn;
    }

    public T dataColumn(Map value) {
        this.dataColumn = value;
        return (T) this;
    }

    private Integer fetchSize;

    @ModelNodeBinding(detypedName = "fetch-size")
    public Integer fetchSize() {
        return this.fetchSize;
    }

    public T fetchSize(Integer value) {
        this.fetchSize = value;
        return (T) this;
    }

    private Map idColumn;

    @ModelNodeBinding(detypedName = "id-column")
    public Map idColumn() {
        return this.idColumn;
    }

    public T idColumn(Map value) {
        this.idColumn = value;
        return (T) this;
    }

    /**
     * A null prefix is stored like any other value; the getter returns it unchanged.
     */
    private String prefix;

    @ModelNodeBinding(detypedName = "prefix")
    public String prefix() {
        return this.prefix;
    }

    public T prefix(String value) {
        this.prefix = value;
        return (T) this;
    }

    private Map timestampColumn;

    @ModelNodeBinding(detypedName = "timestamp-column")
    public Map timestampColumn() {
        return this.timestampColumn;
    }

    public T timestampColumn(Map value) {
        this.timestampColumn = value;
        return (T) this;
    }

}
