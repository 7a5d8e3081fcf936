/*
 * Holds the settings of the string table under the string JDBC store, at the address in the
 * annotation. Every attribute pairs a getter, tagged with its detyped name, with a fluent setter
 * that assigns the field and returns this cast to T, so new
 * TableString().fetchSize(50).idColumn(m) sets two fields in one expression. Nothing is validated;
 * unset fields read back as null.
 */
package org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.stringJdbc.table;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=string-jdbc/table=string")
@Implicit
public class TableString<T extends TableString> {
    /**
     * Fixed to the table=string segment of the address; there is no way to change it.
     */
    private String key = "string";

    public String getKey() {
        return this.key;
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

    private Map dataColumn;

    @ModelNodeBinding(detypedName = "data-column")
    public Map dataColumn() {
        return this.dataColumn;
    }

    /**
     * Stores the map reference given, so changes the caller makes to it afterwards are visible
     * here.
     */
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
