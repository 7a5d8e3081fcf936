/*
 * Holds the settings of a custom store under an invalidation cache as a chainable object. Scalar
 * settings sit in nullable fields that stay null until set, and every setter returns this cast to
 * T. Property entries gather in a list inside the resources object, while write-through and
 * write-behind are single values that a later call replaces. The constructor fixes the key to
 * "custom".
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.invalidationCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.custom.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.custom.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.custom.write.WriteThrough;

/**
 * The wildcards take the container and cache names; the last segment matches the key set in the
 * constructor.
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=custom")
@Implicit
public class StoreCustom<T extends StoreCustom> {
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
    private String attributeClass;
    /**
     * The detyped name is "class", but the Java member is attributeClass because class is a
     * keyword and cannot name a method.
     */
    @ModelNodeBinding(detypedName = "class")
    public String attributeClass() { return this.attributeClass; }
    /**
     * The string is stored without any check, so null or an empty value is kept as given.
     */
    public T attributeClass(String value) { this.attributeClass = value; return (T) this; }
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
     * Raw map kept by reference: the setter stores the caller's map and the getter hands back that
     * same object.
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
     * Created once with the store and never replaced; only its list's contents change.
     */
    private StoreCustomResources subresources=new StoreCustomResources();
    public StoreCustomResources subresources() { return this.subresources; }
    public class StoreCustomResources {
        private List<Property> propertys=new ArrayList<>();
        @Subresource
        public List<Property> propertys() { return this.propertys; }
    }
    /**
     * Adds to what is already there: property(a) then propertys(List.of(b, a)) gives [a, b, a],
     * since duplicates are kept; a null list throws NullPointerException from ArrayList.addAll.
     */
    public T propertys(List<Property> value) {
        this.subresources.propertys.addAll(value);
        return (T) this;
    }
    /**
     * Appends a single entry, null included, with no duplicate check.
     */
    public T property(Property value) {
        this.subresources.propertys.add(value);
        return (T) this;
    }
    private WriteThrough writeThrough;
    @Subresource
    public WriteThrough writeThrough() { return this.writeThrough; }
    /**
     * Replaces any earlier value; null clears it.
     */
    public T writeThrough(WriteThrough value) { this.writeThrough = value; return (T) this; }
    private WriteBehind writeBehind;
    @Subresource
    public WriteBehind writeBehind() { return this.writeBehind; }
    public T writeBehind(WriteBehind value) { this.writeBehind = value; return (T) this; }
    /**
     * The only assignment of the key; the other fields start null.
     */
    public StoreCustom() {
        this.key="custom";
    }
}
