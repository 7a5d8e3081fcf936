/*
 * Holds the settings of a file store under an invalidation cache as a chainable object. Alongside
 * the shared store settings it keeps a path and a relative-to value as two separate strings. Every
 * setter stores its value, returns this cast to T, and leaves the other fields alone. Property
 * entries accumulate in the resources object's list, while write-through and write-behind are
 * single values that a later call overwrites. The constructor fixes the key to "file".
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.invalidationCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.file.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.file.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.file.write.WriteThrough;

/**
 * The wildcards take the container and cache names; the last segment matches the key set in the
 * constructor.
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=file")
@Implicit
public class StoreFile<T extends StoreFile> {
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
    private Boolean fetchState;
    @ModelNodeBinding(detypedName = "fetch-state")
    public Boolean fetchState() { return this.fetchState; }
    public T fetchState(Boolean value) { this.fetchState = value; return (T) this; }
    private Boolean passivation;
    @ModelNodeBinding(detypedName = "passivation")
    public Boolean passivation() { return this.passivation; }
    public T passivation(Boolean value) { this.passivation = value; return (T) this; }
    /**
     * Stored apart from relativeTo; nothing here joins the two or checks the form of either
     * string.
     */
    private String path;
    @ModelNodeBinding(detypedName = "path")
    public String path() { return this.path; }
    public T path(String value) { this.path = value; return (T) this; }
    private Boolean preload;
    @ModelNodeBinding(detypedName = "preload")
    public Boolean preload() { return this.preload; }
    public T preload(Boolean value) { this.preload = value; return (T) this; }
    private Map properties;
    @ModelNodeBinding(detypedName = "properties")
    public Map properties() { return this.properties; }
    /**
     * Raw map held by reference: the caller's map is kept, not copied, and the getter returns that
     * same map.
     */
    public T properties(Map value) { this.properties = value; return (T) this; }
    private Boolean purge;
    @ModelNodeBinding(detypedName = "purge")
    public Boolean purge() { return this.purge; }
    public T purge(Boolean value) { this.purge = value; return (T) this; }
    private String relativeTo;
    @ModelNodeBinding(detypedName = "relative-to")
    public String relativeTo() { return this.relativeTo; }
    /**
     * Setting this leaves path unchanged, and the reverse holds too, so either order of calls
     * gives the same state.
     */
    public T relativeTo(String value) { this.relativeTo = value; return (T) this; }
    private Boolean shared;
    @ModelNodeBinding(detypedName = "shared")
    public Boolean shared() { return this.shared; }
    public T shared(Boolean value) { this.shared = value; return (T) this; }
    private Boolean singleton;
    @ModelNodeBinding(detypedName = "singleton")
    public Boolean singleton() { return this.singleton; }
    public T singleton(Boolean value) { this.singleton = value; return (T) this; }
    /**
     * Built with the store and never replaced; its list only grows through the methods below or
     * through the live list.
     */
    private StoreFileResources subresources=new StoreFileResources();
    public StoreFileResources subresources() { return this.subresources; }
    public class StoreFileResources {
        private List<Property> propertys=new ArrayList<>();
        @Subresource
        public List<Property> propertys() { return this.propertys; }
    }
    /**
     * Appends, never replaces: property(p1) then propertys(List.of(p2)) gives [p1, p2]; the same
     * list passed twice is added twice, and a null list makes ArrayList.addAll throw
     * NullPointerException.
     */
    public T propertys(List<Property> value) {
        this.subresources.propertys.addAll(value);
        return (T) this;
    }
    /**
     * Appends one entry with no duplicate check; a null entry is stored as is.
     */
    public T property(Property value) {
        this.subresources.propertys.add(value);
        return (T) this;
    }
    private WriteThrough writeThrough;
    @Subresource
    public WriteThrough writeThrough() { return this.writeThrough; }
    /**
     * Overwrites any earlier value, and null clears it, unlike the property list, which only
     * accumulates.
     */
    public T writeThrough(WriteThrough value) { this.writeThrough = value; return (T) this; }
    private WriteBehind writeBehind;
    @Subresource
    public WriteBehind writeBehind() { return this.writeBehind; }
    public T writeBehind(WriteBehind value) { this.writeBehind = value; return (T) this; }
    /**
     * Sets the key and nothing else; all the settings start null.
     */
    public StoreFile() {
        this.key="file";
    }
}
