/*
 * Holds the settings of a remote store under an invalidation cache, at the management path named
 * in the Address annotation, as a chainable builder. Each plain attribute is a boxed field left
 * null until set, with a getter whose ModelNodeBinding gives the attribute's detyped name and a
 * setter that stores the value and returns this. Property children collect in a list inside the
 * inner StoreRemoteResources object, while write-through and write-behind children are single
 * fields. The constructor fixes the key to "remote", the same as the last segment of the path.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.invalidationCache;

import java.util.ArrayList;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.remote.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.remote.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.invalidationCache.store.remote.write.WriteThrough;

/**
 * T is the self type: each setter returns (T) this through an unchecked cast, so a subclass
 * declared as Sub extends StoreRemote<Sub> gets Sub back from every chained call, while a raw
 * StoreRemote gets StoreRemote.
 */
@Address("/subsystem=infinispan/cache-container=*/invalidation-cache=*/store=remote")
@Implicit
public class StoreRemote<T extends StoreRemote> {


    /**
     * The key is set here rather than at the field, and there is no setter for it, so every
     * instance keeps "remote".
     */
    public StoreRemote() {
          this.key = "remote";
    }

    private String key;

    public String getKey() {
          return this.key;
    }

    /**
     * Like every attribute field here it is a boxed type, so a getter returns null for an
     * attribute that was never set.
     */
    private String cache;

    @ModelNodeBinding(detypedName = "cache")
    public String cache() {
          return this.cache;
    }

    public T cache(String value) {
          this.cache = value;
          return (T) this;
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
     * A raw Map held by reference. The setter replaces it whole, unlike propertys and property
     * below, which append to a separate list of Property children.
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

    /**
     * The setter keeps the caller's list object itself, so changes the caller makes to that list
     * afterwards show through the getter.
     */
    private java.util.List<String> remoteServers;

    @ModelNodeBinding(detypedName = "remote-servers")
    public java.util.List<String> remoteServers() {
          return this.remoteServers;
    }

    public T remoteServers(java.util.List<String> value) {
          this.remoteServers = value;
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

    private Long socketTimeout;

    @ModelNodeBinding(detypedName = "socket-timeout")
    public Long socketTimeout() {
          return this.socketTimeout;
    }

    public T socketTimeout(Long value) {
          this.socketTimeout = value;
          return (T) this;
    }

    private Boolean tcpNoDelay;

    @ModelNodeBinding(detypedName = "tcp-no-delay")
    public Boolean tcpNoDelay() {
          return this.tcpNoDelay;
    }

    public T tcpNoDelay(Boolean value) {
          this.tcpNoDelay = value;
          return (T) this;
    }

    /**
     * Created with each instance and never reassigned, so subresources() returns the same object
     * on every call, and its list is the one that propertys and property add to.
     */
    private StoreRemoteResources subresources = new StoreRemoteResources();

    public StoreRemoteResources subresources() {
         return this.subresources;
    }

    /**
     * A non-static inner class, so each instance is bound to the StoreRemote that created it, and
     * the outer class reads its private list directly.
     */
    public class StoreRemoteResources {



        /**
         * Starts as an empty ArrayList and is never reassigned, so it is never null. The getter
         * hands out the live list, not a copy.
         */
        private java.util.List<Property> propertys = new ArrayList<>();

        @Subresource
        public java.util.List<Property> propertys() {
               return this.propertys;
        }
    }

    /**
     * Appends every element of value instead of replacing the list. Calls with [a] and then [b]
     * leave [a, b], and duplicates are kept. A null value makes ArrayList.addAll throw
     * NullPointerException.
     */
    public T propertys(java.util.List<Property> value) {
        this.subresources.propertys.addAll(value);
        return (T) this;
    }

    /**
     * Adds one child at the end of the shared list. A null argument is stored as a null element.
     */
    public T property(Property value) {
        this.subresources.propertys.add(value);
        return (T) this;
    }

    /**
     * A single child, null until set. A later call to the setter replaces the earlier value rather
     * than adding a second one.
     */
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
}
