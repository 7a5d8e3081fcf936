/*
 * Holds the settings for a file-based cache store under a replicated cache as a chainable
 * configuration bean. Attribute values, including the path and relative-to strings, are nullable
 * fields whose getters carry the attribute names they bind to. Write-through and write-behind
 * children are single fields, and property children collect in a list inside the nested resources
 * holder. Each setter mutates this instance and returns it, so a store is configured through one
 * call chain.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.replicatedCache;

import java.util.ArrayList;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.file.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.file.write.WriteThrough;

/**
 * The wildcards stand for the container and cache names; the fixed "file" segment matches key.
 */
@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=file")
@Implicit
public class StoreFile<T extends StoreFile> {
  /**
   * Fixed with no setter, so each instance reports "file".
   */
  private String key = "file";

  public String getKey() {
    return key;
  }

  /**
   * Boxed so that null can mean "not set", separate from zero.
   */
  private Long cacheLoaderLoads;

  @ModelNodeBinding(detypedName = "cache-loader-loads")
  public Long cacheLoaderLoads() {
    return this.cacheLoaderLoads;
  }

  /**
   * Returns this cast to T so chaining keeps the subclass type; each setter below behaves alike.
   */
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

  /**
   * Stored as given; nothing here joins it with relativeTo or checks it.
   */
  private String path;

  @ModelNodeBinding(detypedName = "path")
  public String path() {
    return this.path;
  }

  public T path(String value) {
    this.path = value;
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
   * Stores the caller's map by reference, not a copy.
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
   * Kept as a separate string from path; the two are only held side by side.
   */
  private String relativeTo;

  @ModelNodeBinding(detypedName = "relative-to")
  public String relativeTo() {
    return this.relativeTo;
  }

  public T relativeTo(String value) {
    this.relativeTo = value;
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
   * Created with the object and never replaced, so added properties accumulate in one list.
   */
  private StoreFileResources subresources = new StoreFileResources();

  public StoreFileResources subresources() {
    return this.subresources;
  }

  public class StoreFileResources {
    private java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.file.property.Property> propertys = new ArrayList<>();

    @Subresource
    public java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.file.property.Property> propertys() {
      return this.propertys;
    }
  }

  /**
   * Adds all elements to the existing list, so calls with 1 and then 2 entries leave 3; a null
   * list throws NullPointerException.
   */
  public T propertys(java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.file.property.Property> value) {
    this.subresources.propertys.addAll(value);
    return (T) this;
  }

  /**
   * Appends one property; duplicates and nulls are not filtered.
   */
  public T property(org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.file.property.Property value) {
    this.subresources.propertys.add(value);
    return (T) this;
  }

  /**
   * Set independently of writeBehind; neither setter clears the other.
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
