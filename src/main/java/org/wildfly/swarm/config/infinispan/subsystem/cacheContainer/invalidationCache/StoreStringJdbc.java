/*
 * Holds the settings of a string-keyed JDBC store under an invalidation cache, at the path in the
 * Address annotation, as a chainable builder. Plain attributes such as datasource and dialect are
 * boxed fields with a getter carrying the ModelNodeBinding name and a setter that returns this
 * cast to T. Property children gather in a list owned by the inner StoreStringJdbcResources
 * object. Write-through, write-behind and string table children are each one nullable field. The
 * key is fixed to "string-jdbc", matching the store segment of the path.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.invalidationCache;

import java.util.ArrayList;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.stringJdbc.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.stringJdbc.table.TableString;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.stringJdbc.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.stringJdbc.write.WriteThrough;

/**
 * Every setter returns (T) this unchecked, so chaining keeps the subclass type when a subclass
 * passes itself as T.
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=string-jdbc")
@Implicit
public class StoreStringJdbc<T extends StoreStringJdbc> {


    /**
     * There is no setter for key, so it stays "string-jdbc" for the life of the instance.
     */
    public StoreStringJdbc() {
          this.key = "string-jdbc";
    }

    private String key;

    public String getKey() {
          return this.key;
    }

    private Long cacheLoaderLoads;

    @ModelNodeBinding(detypedName = "cache-loader-loads")
    public Long cacheLoaderLoads() {
          return this.cacheLoaderLoads;
    }

    public T cacheLoaderLoads(Long value) {
          this.cacheLoaderLoads = value;
          return (T) this;
    }

    private Long cacheLoaderMisses;

    @ModelNodeBinding(detypedName = "cache-loader-misses")
    public Long cacheLoaderMisses() {
          return this.cacheLoaderMisses;
    }

    public T cacheLoaderMisses(Long value) {
          this.cacheLoaderMisses = value;
          return (T) this;
    }

    /**
     * The datasource and dialect are free strings. No check is made on what they name, and null
     * stays null.
     */
    private String datasource;

    @ModelNodeBinding(detypedName = "datasource")
    public String datasource() {
          return this.datasource;
    }

    public T datasource(String value) {
          this.datasource = value;
          return (T) this;
    }

    private String dialect;

    @ModelNodeBinding(detypedName = "dialect")
    public String dialect() {
          return this.dialect;
    }

    public T dialect(String value) {
          this.dialect = value;
          return (T) this;
    }

    private Boolean fetchState;

    @ModelNodeBinding(detypedName = "fetch-state")
    public Boolean fetchState() {
          return this.fetchState;
    }

    public T fetchState(Boolean value) {
          this.fetchState = value;
          return (T) this;
    }

    private Boolean passivation;

    @ModelNodeBinding(detypedName = "passivation")
    public Boolean passivation() {
          return this.passivation;
    }

    public T passivation(Boolean value) {
          this.passivation = value;
          return (T) this;
    }

    private Boolean preload;

    @ModelNodeBinding(detypedName = "preload")
    public Boolean preload() {
          return this.preload;
    }

    public T preload(Boolean value) {
          this.preload = value;
          return (T) this;
    }

    /**
     * The whole map is replaced on each set, not merged. It is kept apart from the list of
     * Property subresources.
     */
    private java.util.Map properties;

    @ModelNodeBinding(detypedName = "properties")
    public java.util.Map properties() {
          return this.properties;
    }

    public T properties(java.util.Map value) {
          this.properties = value;
          return (T) this;
    }

    private Boolean purge;

    @ModelNodeBinding(detypedName = "purge")
    public Boolean purge() {
          return this.purge;
    }

    public T purge(Boolean value) {
          this.purge = value;
          return (T) this;
    }

    private Boolean shared;

    @ModelNodeBinding(detypedName = "shared")
    public Boolean shared() {
          return this.shared;
    }

    public T shared(Boolean value) {
          this.shared = value;
          return (T) this;
    }

    private Boolean singleton;

    @ModelNodeBinding(detypedName = "singleton")
    public Boolean singleton() {
          return this.singleton;
    }

    public T singleton(Boolean value) {
          this.singleton = value;
          return (T) this;
    }

    /**
     * One resources object per store, never reassigned. All property additions go into the list it
     * holds.
     */
    private StoreStringJdbcResources subresources = new StoreStringJdbcResources();

    public StoreStringJdbcResources subresources() {
         return this.subresources;
    }

    /**
     * This inner class is not static, so it can only be created through a StoreStringJdbc
     * instance.
     */
    public class StoreStringJdbcResources {



        /**
         * An empty list from the start, so propertys() never returns null. Callers get the live
         * list and may change it.
         */
        private java.util.List<Property> propertys = new ArrayList<>();

        @Subresource
        public java.util.List<Property> propertys() {
               return this.propertys;
        }
    }

    /**
     * Adds to the list rather than replacing it: starting from [x], passing [y, z] gives [x, y,
     * z]. A null list throws NullPointerException from addAll.
     */
    public T propertys(java.util.List<Property> value) {
        this.subresources.propertys.addAll(value);
        return (T) this;
    }

    /**
     * Appends a single child, even one already present or null.
     */
    public T property(Property value) {
        this.subresources.propertys.add(value);
        return (T) this;
    }

    private WriteThrough writeThrough;

    @Subresource
    public WriteThrough writeThrough() {
           return this.writeThrough;
    }

    public T writeThrough(WriteThrough value) {
           this.writeThrough = value;
           return (T) this;
    }

    private WriteBehind writeBehind;

    @Subresource
    public WriteBehind writeBehind() {
           return this.writeBehind;
    }

    public T writeBehind(WriteBehind value) {
           this.writeBehind = value;
           return (T) this;
    }

    /**
     * The string table child is null until set. Setting it again overwrites the previous table.
     */
    private TableString tableString;

    @Subresource
    public TableString tableString() {
           return this.tableString;
    }

    public T tableString(TableString value) {
           this.tableString = value;
           return (T) this;
    }
}
