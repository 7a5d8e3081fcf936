/*
 * Describes the binary JDBC store of a local cache as attribute fields, each with a getter and a
 * fluent setter, plus a list of property children and single write-through, write-behind and table
 * children. Attributes and single children are replaced each time they are set. Property children
 * sit in an inner holder object and are only ever appended to. LocalCache holds one instance
 * through its storeBinaryJdbc field.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.binaryJdbc.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.binaryJdbc.table.TableBinary;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.binaryJdbc.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.binaryJdbc.write.WriteThrough;

/**
 * The store segment of the path is fixed, so the key set in the constructor always matches the
 * last part of this path.
 */
@Address("/subsystem=infinispan/cache-container=*/local-cache=*/store=binary-jdbc")
@Implicit
public class StoreBinaryJdbc<T extends StoreBinaryJdbc> {

    private String key;


    /**
     * Unlike LocalCache, the constructor takes no argument: every instance gets the same name,
     * binary-jdbc.
     */
    public StoreBinaryJdbc() {
        this.key = "binary-jdbc";
    }

    public String getKey() {
        return key;
    }

    /**
     * Counter values are held as plain fields; nothing in this class computes or updates them.
     */
    private Long cacheLoaderLoads;

    @ModelNodeBinding(detypedName = "cache-loader-loads")
    public Long cacheLoaderLoads() {
        return this.cacheLoaderLoads;
    }

    public T cacheLoaderLoads(Long cacheLoaderLoads) {
        this.cacheLoaderLoads = cacheLoaderLoads;
        return (T) this;
    }

    private Long cacheLoaderMisses;

    @ModelNodeBinding(detypedName = "cache-loader-misses")
    public Long cacheLoaderMisses() {
        return this.cacheLoaderMisses;
    }

    public T cacheLoaderMisses(Long cacheLoaderMisses) {
        this.cacheLoaderMisses = cacheLoaderMisses;
        return (T) this;
    }

    private String datasource;

    /**
     * Stored as the given text; no lookup or existence check happens here.
     */
    @ModelNodeBinding(detypedName = "datasource")
    public String datasource() {
        return this.datasource;
    }

    public T datasource(String datasource) {
        this.datasource = datasource;
        return (T) this;
    }

    private String dialect;

    @ModelNodeBinding(detypedName = "dialect")
    public String dialect() {
        return this.dialect;
    }

    public T dialect(String dialect) {
        this.dialect = dialect;
        return (T) this;
    }

    private Boolean fetchState;

    @ModelNodeBinding(detypedName = "fetch-state")
    public Boolean fetchState() {
        return this.fetchState;
    }

    public T fetchState(Boolean fetchState) {
        this.fetchState = fetchState;
        return (T) this;
    }

    private Boolean passivation;

    @ModelNodeBinding(detypedName = "passivation")
    public Boolean passivation() {
        return this.passivation;
    }

    public T passivation(Boolean passivation) {
        this.passivation = passivation;
        return (T) this;
    }

    private Boolean preload;

    @ModelNodeBinding(detypedName = "preload")
    public Boolean preload() {
        return this.preload;
    }

    public T preload(Boolean preload) {
        this.preload = preload;
        return (T) this;
    }

    /**
     * A raw Map of free-form properties, separate from the Property children list below. Setting
     * it replaces the whole map and keeps a reference to the caller's map object, so later changes
     * to that map show up here.
     */
    private Map properties;

    @ModelNodeBinding(detypedName = "properties")
    public Map properties() {
        return this.properties;
    }

    public T properties(Map properties) {
        this.properties = properties;
        return (T) this;
    }

    private Boolean purge;

    @ModelNodeBinding(detypedName = "purge")
    public Boolean purge() {
        return this.purge;
    }

    public T purge(Boolean purge) {
        this.purge = purge;
        return (T) this;
    }

    private Boolean shared;

    @ModelNodeBinding(detypedName = "shared")
    public Boolean shared() {
        return this.shared;
    }

    public T shared(Boolean shared) {
        this.shared = shared;
        return (T) this;
    }

    private Boolean singleton;

    @ModelNodeBinding(detypedName = "singleton")
    public Boolean singleton() {
        return this.singleton;
    }

    public T singleton(Boolean singleton) {
        this.singleton = singleton;
        return (T) this;
    }

    /**
     * Created together with the store object, so the holder and its list are never null; the
     * getter returns this live holder.
     */
    private StoreBinaryJdbcResources subresources = new StoreBinaryJdbcResources();

    public StoreBinaryJdbcResources subresources() {
        return this.subresources;
    }


    /**
     * Appends every element of value after any already present. Duplicates are kept, an empty list
     * changes nothing, and a null list makes addAll throw NullPointerException.
     */
    public T propertys(List<Property> value) {
        this.subresources.propertys.addAll(value);
        return (T) this;
    }

    /**
     * Adds one element to the end of the list; the list also accepts a null element.
     */
    public T property(Property value) {
        this.subresources.propertys.add(value);
        return (T) this;

    }


    /**
     * A non-static inner class, so each holder belongs to exactly one store object and its list
     * has a single owner.
     */
    public class StoreBinaryJdbcResources {
        private List<Property> propertys = new ArrayList<>();

        /**
         * Returns the live list, not a copy, so changes made through it show up in the store.
         */
        @Subresource
        public List<Property> propertys() {
            return propertys;
        }
    }

    private WriteThrough writeThrough;

    @Subresource
    public WriteThrough writeThrough() {
        return this.writeThrough;
    }

    public T writeThrough(WriteThrough writeThrough) {
        this.writeThrough = writeThrough;
        return (T) this;
    }

    private WriteBehind writeBehind;

    @Subresource
    public WriteBehind writeBehind() {
        return this.writeBehind;
    }

    public T writeBehind(WriteBehind writeBehind) {
        this.writeBehind = writeBehind;
        return (T) this;
    }

    /**
     * The table settings child; its setter replaces any earlier table object.
     */
    private TableBinary tableBinary;

    @Subresource
    public TableBinary tableBinary() {
        return this.tableBinary;
    }

    public T tableBinary(TableBinary tableBinary) {
        this.tableBinary = tableBinary;
        return (T) this;
    }

}
