/*
 * Describes a custom store for a local cache, laid out like the binary JDBC store: nullable
 * attributes with a getter and a fluent setter, property children appended to an inner holder, and
 * single write-through and write-behind children. Its own attribute is the store's class name, and
 * it has no table child. LocalCache holds one instance through its storeCustom field.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.custom.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.custom.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.custom.write.WriteThrough;

/**
 * The path ends in the fixed segment store=custom, which matches the key set in the constructor.
 */
@Address("/subsystem=infinispan/cache-container=*/local-cache=*/store=custom")
@Implicit
public class StoreCustom<T extends StoreCustom> {

    private String key;


    /**
     * Every instance gets the fixed name custom; there is no constructor that takes another name.
     */
    public StoreCustom() {
        this.key = "custom";
    }

    public String getKey() {
        return key;
    }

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

    /**
     * Named attributeClass because class is a reserved word in Java; it binds to the class
     * attribute and holds the class name as plain text, with no check.
     */
    private String attributeClass;

    @ModelNodeBinding(detypedName = "class")
    public String attributeClass() {
        return this.attributeClass;
    }

    public T attributeClass(String attributeClass) {
        this.attributeClass = attributeClass;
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
     * A raw Map kept by reference, separate from the Property children; setting it replaces the
     * whole map.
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
     * Created together with the store object, so the holder and its list are never null.
     */
    private StoreCustomResources subresources = new StoreCustomResources();

    public StoreCustomResources subresources() {
        return this.subresources;
    }


    /**
     * Appends after any existing elements and keeps duplicates; a null list makes addAll throw
     * NullPointerException.
     */
    public T propertys(List<Property> value) {
        this.subresources.propertys.addAll(value);
        return (T) this;
    }

    /**
     * Adds a single element to the end of the list; a null element is accepted.
     */
    public T property(Property value) {
        this.subresources.propertys.add(value);
        return (T) this;

    }


    /**
     * A non-static inner class, so each holder is tied to the one store object that created it.
     */
    public class StoreCustomResources {
        private List<Property> propertys = new ArrayList<>();

        /**
         * Returns the live list rather than a copy.
         */
        @Subresource
        public List<Property> propertys() {
            return propertys;
        }
    }

    /**
     * Setting write-through does not clear write-behind, so both children can be held at once.
     */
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

}
