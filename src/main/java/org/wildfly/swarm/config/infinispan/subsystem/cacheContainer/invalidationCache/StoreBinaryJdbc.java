/*
 * Holds the settings of one binary-jdbc store under an invalidation cache as a mutable object that
 * callers build by chaining calls. Each scalar setting lives in a nullable field that stays null
 * until its setter runs, and every setter returns this same object cast to T so the chain can go
 * on. Property entries gather in a list owned by the inner resources object, while write-through,
 * write-behind and table-binary are single objects that a later call replaces. The constructor
 * fixes the key to "binary-jdbc", and the class has no setter for it.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.invalidationCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.binaryJdbc.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.binaryJdbc.table.TableBinary;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.binaryJdbc.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.binaryJdbc.write.WriteThrough;

/**
 * The two wildcards take the cache-container and invalidation-cache names; the last segment is
 * fixed and matches the key set in the constructor.
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=binary-jdbc")
@Implicit
public class StoreBinaryJdbc<T extends StoreBinaryJdbc> {
    /**
     * Assigned only in the constructor; no method in the class changes it afterwards.
     */
    private String key;
    public String getKey() { return this.key; }
    private Long cacheLoaderLoads;
    @ModelNodeBinding(detypedName = "cache-loader-loads")
    public Long cacheLoaderLoads() { return this.cacheLoaderLoads; }
    /**
     * The cast to T is unchecked; with new StoreBinaryJdbc<>() T is the raw class, so
     * s.cacheLoaderLoads(5L).datasource("ds") compiles and returns s itself.
     */
    public T cacheLoaderLoads(Long value) { this.cacheLoaderLoads = value; return (T) this; }
    private Long cacheLoaderMisses;
    @ModelNodeBinding(detypedName = "cache-loader-misses")
    public Long cacheLoaderMisses() { return this.cacheLoaderMisses; }
    public T cacheLoaderMisses(Long value) { this.cacheLoaderMisses = value; return (T) this; }
    private String datasource;
    @ModelNodeBinding(detypedName = "datasource")
    public String datasource() { return this.datasource; }
    public T datasource(String value) { this.datasource = value; return (T) this; }
    private String dialect;
    @ModelNodeBinding(detypedName = "dialect")
    public String dialect() { return this.dialect; }
    public T dialect(String value) { this.dialect = value; return (T) this; }
    private Boolean fetchState;
    @ModelNodeBinding(detypedName = "fetch-state")
    public Boolean fetchState() { return this.fetchState; }
    public T fetchState(Boolean value) { this.fetchState = value; return (T) this; }
    private Boolean passivation;
    @ModelNodeBinding(detypedName = "passivation")
    public Boolean passivation() { return this.passivation; }
    public T passivation(Boolean value) { this.passivation = value; return (T) this; }
    private Boolean preload;
    @ModelNodeBinding(detypedName = "preload")
    public Boolean preload() { return this.preload; }
    public T preload(Boolean value) { this.preload = value; return (T) this; }
    /**
     * Raw map held by reference: the setter keeps the caller's map and the getter returns that
     * same object, so a change made through either is seen by both.
     */
    private Map properties;
    @ModelNodeBinding(detypedName = "properties")
    public Map properties() { return this.properties; }
    public T properties(Map value) { this.properties = value; return (T) this; }
    private Boolean purge;
    @ModelNodeBinding(detypedName = "purge")
    public Boolean purge() { return this.purge; }
    public T purge(Boolean value) { this.purge = value; return (T) this; }
    private Boolean shared;
    @ModelNodeBinding(detypedName = "shared")
    public Boolean shared() { return this.shared; }
    public T shared(Boolean value) { this.shared = value; return (T) this; }
    private Boolean singleton;
    @ModelNodeBinding(detypedName = "singleton")
    public Boolean singleton() { return this.singleton; }
    public T singleton(Boolean value) { this.singleton = value; return (T) this; }
    /**
     * Created along with the store and never replaced, so the property list lasts as long as this
     * object.
     */
    private StoreBinaryJdbcResources subresources=new StoreBinaryJdbcResources();
    public StoreBinaryJdbcResources subresources() { return this.subresources; }
    /**
     * A non-static inner class, so each resources object belongs to the store that made it, and
     * the outer class reads its private list directly.
     */
    public class StoreBinaryJdbcResources {
        private List<Property> propertys=new ArrayList<>();
        /**
         * Returns the live list, not a copy, so callers can add or remove entries without going
         * through the store.
         */
        @Subresource
        public List<Property> propertys() { return this.propertys; }
    }
    /**
     * Appends rather than replaces: property(p1) then propertys(List.of(p2, p3)) leaves [p1, p2,
     * p3]; passing the same list twice doubles its entries, and a null list makes ArrayList.addAll
     * throw NullPointerException.
     */
    public T propertys(List<Property> value) {
        this.subresources.propertys.addAll(value);
        return (T) this;
    }
    /**
     * Adds one entry at the end with no duplicate check; ArrayList accepts null, so a null entry
     * is kept as given.
     */
    public T property(Property value) {
        this.subresources.propertys.add(value);
        return (T) this;
    }
    private WriteThrough writeThrough;
    @Subresource
    public WriteThrough writeThrough() { return this.writeThrough; }
    /**
     * Unlike the property list, a second call overwrites the first value, and passing null clears
     * it.
     */
    public T writeThrough(WriteThrough value) { this.writeThrough = value; return (T) this; }
    private WriteBehind writeBehind;
    @Subresource
    public WriteBehind writeBehind() { return this.writeBehind; }
    public T writeBehind(WriteBehind value) { this.writeBehind = value; return (T) this; }
    private TableBinary tableBinary;
    @Subresource
    public TableBinary tableBinary() { return this.tableBinary; }
    public T tableBinary(TableBinary value) { this.tableBinary = value; return (T) this; }
    /**
     * The only place the key is set; every other field starts null except the resources object.
     */
    public StoreBinaryJdbc() {
        this.key="binary-jdbc";
    }
}
