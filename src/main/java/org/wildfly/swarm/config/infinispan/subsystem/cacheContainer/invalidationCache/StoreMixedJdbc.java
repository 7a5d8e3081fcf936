/*
 * Holds the settings of a mixed-jdbc store under an invalidation cache as a chainable object. It
 * carries the datasource and dialect strings and the shared store settings, each in a field that
 * stays null until its setter runs. Two table objects, string and binary, are kept as independent
 * single values, and setting one never touches the other. Property entries accumulate in the
 * resources object's list, and every setter returns this cast to T. The constructor fixes the key
 * to "mixed-jdbc".
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.invalidationCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.mixedJdbc.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.mixedJdbc.table.TableBinary;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.mixedJdbc.table.TableString;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.mixedJdbc.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.mixedJdbc.write.WriteThrough;

/**
 * The wildcards take the container and cache names; the last segment matches the key set in the
 * constructor.
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=mixed-jdbc")
@Implicit
public class StoreMixedJdbc<T extends StoreMixedJdbc> {
    private String key;
    public String getKey() { return this.key; }
    private Long cacheLoaderLoads;
    @ModelNodeBinding(detypedName = "cache-loader-loads")
    public Long cacheLoaderLoads() { return this.cacheLoaderLoads; }
    public T cacheLoaderLoads(Long value) { this.cacheLoaderLoads = value; return (T) this; }
    private Long cacheLoaderMisses;
    @ModelNodeBinding(detypedName = "cache-loader-misses")
    public Long cacheLoaderMisses() { return this.cacheLoaderMisses; }
    public T cacheLoaderMisses(Long value) { this.cacheLoaderMisses = value; return (T) this; }
    /**
     * Stored as given, with no check that it is non-null or non-empty.
     */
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
    private Map properties;
    @ModelNodeBinding(detypedName = "properties")
    public Map properties() { return this.properties; }
    /**
     * Raw map kept by reference: the setter stores the caller's map and the getter returns that
     * same object, so changes made through either are shared.
     */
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
     * Created together with the store and never replaced, so the list it wraps belongs to this
     * store for its whole life.
     */
    private StoreMixedJdbcResources subresources=new StoreMixedJdbcResources();
    public StoreMixedJdbcResources subresources() { return this.subresources; }
    /**
     * A non-static inner class, so each instance is tied to the store that built it.
     */
    public class StoreMixedJdbcResources {
        private List<Property> propertys=new ArrayList<>();
        @Subresource
        public List<Property> propertys() { return this.propertys; }
    }
    /**
     * Appends to earlier entries: property(p1) then propertys(List.of(p2, p3)) yields [p1, p2,
     * p3]; duplicates stay, and a null list makes ArrayList.addAll throw NullPointerException.
     */
    public T propertys(List<Property> value) {
        this.subresources.propertys.addAll(value);
        return (T) this;
    }
    /**
     * Adds one entry at the end; null and repeated entries are accepted.
     */
    public T property(Property value) {
        this.subresources.propertys.add(value);
        return (T) this;
    }
    private WriteThrough writeThrough;
    @Subresource
    public WriteThrough writeThrough() { return this.writeThrough; }
    public T writeThrough(WriteThrough value) { this.writeThrough = value; return (T) this; }
    private WriteBehind writeBehind;
    @Subresource
    public WriteBehind writeBehind() { return this.writeBehind; }
    /**
     * Each single sub-resource setter overwrites the earlier value, and null clears it.
     */
    public T writeBehind(WriteBehind value) { this.writeBehind = value; return (T) this; }
    private TableString tableString;
    @Subresource
    public TableString tableString() { return this.tableString; }
    /**
     * Independent of tableBinary: either, both or neither may be set, and nothing here checks how
     * they combine.
     */
    public T tableString(TableString value) { this.tableString = value; return (T) this; }
    private TableBinary tableBinary;
    @Subresource
    public TableBinary tableBinary() { return this.tableBinary; }
    public T tableBinary(TableBinary value) { this.tableBinary = value; return (T) this; }
    /**
     * The only assignment of the key; every other field except the resources object starts null.
     */
    public StoreMixedJdbc() {
        this.key="mixed-jdbc";
    }
}
