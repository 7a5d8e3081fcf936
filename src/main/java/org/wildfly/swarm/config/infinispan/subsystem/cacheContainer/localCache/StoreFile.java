/*
 * Describes a file store for a local cache: nullable attributes with a getter and a fluent setter,
 * property children appended to an inner holder, and single write-through and write-behind
 * children. Beyond the attributes the stores share, it adds path and relativeTo. Attributes and
 * single children are replaced when set, while properties only accumulate. LocalCache holds one
 * instance through its storeFile field.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.file.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.file.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.file.write.WriteThrough;

/**
 * The path ends in the fixed segment store=file, which matches the key set in the constructor.
 */
@Address("/subsystem=infinispan/cache-container=*/local-cache=*/store=file")
@Implicit
public class StoreFile<T extends StoreFile> {

    private String key;


    /**
     * Every instance gets the fixed name file; no constructor takes another name.
     */
    public StoreFile() {
        this.key = "file";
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

    /**
     * Kept as the given text with no check; path and relativeTo are separate fields and are not
     * joined in this class.
     */
    private String path;

    @ModelNodeBinding(detypedName = "path")
    public String path() {
        return this.path;
    }

    public T path(String path) {
        this.path = path;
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

    /**
     * Stored independently of path, so either one can be set without the other.
     */
    private String relativeTo;

    @ModelNodeBinding(detypedName = "relative-to")
    public String relativeTo() {
        return this.relativeTo;
    }

    public T relativeTo(String relativeTo) {
        this.relativeTo = relativeTo;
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
     * getter returns the live holder.
     */
    private StoreFileResources subresources = new StoreFileResources();

    public StoreFileResources subresources() {
        return this.subresources;
    }


    /**
     * Appends after any existing elements and keeps duplicates; an empty list changes nothing, and
     * a null list makes addAll throw NullPointerException.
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
     * A non-static inner class, so each holder belongs to the one store object that created it.
     */
    public class StoreFileResources {
        private List<Property> propertys = new ArrayList<>();

        /**
         * Returns the live list rather than a copy, so edits through it change the store.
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

    /**
     * Like write-through, this child stays null until set, and setting one does not clear the
     * other.
     */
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
