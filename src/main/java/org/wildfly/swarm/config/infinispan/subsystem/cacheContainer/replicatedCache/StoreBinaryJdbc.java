/*
 * Holds the settings for a binary JDBC cache store under a replicated cache as a chainable
 * configuration bean. Attribute values sit in nullable fields, and each getter is tagged with the
 * hyphenated attribute name it binds to. Child resources live in separate fields: write-through,
 * write-behind and table settings directly on this object, and property children in a list inside
 * the nested resources holder. Setters mutate this instance in place and return it, so a
 * configuration is built by one call chain with no required order.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.replicatedCache;

import java.util.ArrayList;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.binaryJdbc.table.TableBinary;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.binaryJdbc.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.binaryJdbc.write.WriteThrough;

/**
 * The two wildcards take the cache-container and replicated-cache names; the last segment is fixed
 * and matches the value of key.
 */
@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=binary-jdbc")
@Implicit
public class StoreBinaryJdbc<T extends StoreBinaryJdbc> {
  /**
   * Never reassigned and has no setter, so every instance reports "binary-jdbc".
   */
  private String key = "binary-jdbc";

  public String getKey() {
    return key;
  }

  /**
   * Boxed rather than primitive, so null means "not set", which is distinct from a real count of
   * zero.
   */
  private Long cacheLoaderLoads;

  @ModelNodeBinding(detypedName = "cache-loader-loads")
  public Long cacheLoaderLoads() {
    return this.cacheLoaderLoads;
  }

  /**
   * Assigns and returns this cast to T, so a chain started on a subclass keeps the subclass type;
   * every setter below follows the same pattern.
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
   * A raw map, stored as the caller's own object rather than a copy, so later changes to that map
   * show through here.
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
   * Created once with this object and never replaced, so the list it holds keeps every property
   * added through propertys or property.
   */
  private StoreBinaryJdbcResources subresources = new StoreBinaryJdbcResources();

  public StoreBinaryJdbcResources subresources() {
    return this.subresources;
  }

  public class StoreBinaryJdbcResources {
    private java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.binaryJdbc.property.Property> propertys = new ArrayList<>();

    @Subresource
    public java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.binaryJdbc.property.Property> propertys() {
      return this.propertys;
    }
  }

  /**
   * Appends rather than replaces, so two calls with lists of 2 and 3 entries leave 5; passing null
   * makes addAll throw NullPointerException.
   */
  public T propertys(java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.binaryJdbc.property.Property> value) {
    this.subresources.propertys.addAll(value);
    return (T) this;
  }

  /**
   * Adds one entry to the same list; nulls and duplicates are kept as given.
   */
  public T property(org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.binaryJdbc.property.Property value) {
    this.subresources.propertys.add(value);
    return (T) this;
  }

  /**
   * Held separately from writeBehind, and setting one does not clear the other.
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

  /**
   * Stays null until tableBinary(value) is called.
   */
  private TableBinary tableBinary;

  @Subresource
  public TableBinary tableBinary() {
    return this.tableBinary;
  }

  public T tableBinary(TableBinary value) {
    this.tableBinary = value;
    return (T) this;
  }
}
