/*
 * Holds the settings for a custom cache store under a replicated cache as a chainable
 * configuration bean. Scalar attributes are nullable fields, each bound by annotation to a
 * hyphenated attribute name. Write-through and write-behind children are single fields, while
 * property children accumulate in a list inside the nested resources holder. Every setter changes
 * this instance and returns it, so settings can be chained in any order.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.replicatedCache;

import java.util.ArrayList;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.custom.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.custom.write.WriteThrough;

/**
 * The wildcards take the container and cache names; the fixed last segment matches key.
 */
@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=custom")
@Implicit
public class StoreCustom<T extends StoreCustom> {
  /**
   * Has no setter, so getKey always returns "custom".
   */
  private String key = "custom";

  public String getKey() {
    return key;
  }

  /**
   * Null until set, which keeps "unset" apart from a count of zero.
   */
  private Long cacheLoaderLoads;

  @ModelNodeBinding(detypedName = "cache-loader-loads")
  public Long cacheLoaderLoads() {
    return this.cacheLoaderLoads;
  }

  /**
   * Returns this cast to T, so chained calls keep the subclass type; the other setters work the
   * same way.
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

  /**
   * The bound attribute is named "class", which is a Java keyword and so cannot be used as a
   * method name; the accessor pair is named attributeClass instead.
   */
  private String attributeClass;

  @ModelNodeBinding(detypedName = "class")
  public String attributeClass() {
    return this.attributeClass;
  }

  public T attributeClass(String value) {
    this.attributeClass = value;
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
   * Keeps the caller's map object itself, so changes the caller makes later are visible here.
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
   * Built once per instance and never swapped, so the property list persists across calls.
   */
  private StoreCustomResources subresources = new StoreCustomResources();

  public StoreCustomResources subresources() {
    return this.subresources;
  }

  public class StoreCustomResources {
    private java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.custom.property.Property> propertys = new ArrayList<>();

    @Subresource
    public java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.custom.property.Property> propertys() {
      return this.propertys;
    }
  }

  /**
   * Appends every element, so lists passed in separate calls add up; a null list throws
   * NullPointerException from addAll.
   */
  public T propertys(java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.custom.property.Property> value) {
    this.subresources.propertys.addAll(value);
    return (T) this;
  }

  /**
   * Appends a single property, keeping nulls and duplicates.
   */
  public T property(org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.custom.property.Property value) {
    this.subresources.propertys.add(value);
    return (T) this;
  }

  /**
   * Independent of writeBehind; assigning one leaves the other unchanged.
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
