/*
 * Holds the settings for a mixed JDBC cache store under a replicated cache as a chainable
 * configuration bean. Its scalar attributes, such as datasource and dialect, are nullable fields
 * bound by annotation to hyphenated attribute names. It carries write-through and write-behind
 * children plus two separate table children, one string and one binary, each held in its own
 * field. Property children accumulate in a list inside the nested resources holder. Setters mutate
 * this instance and return it, so configuration is one chain of calls in any order.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.replicatedCache;

import java.util.ArrayList;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.mixedJdbc.table.TableBinary;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.mixedJdbc.table.TableString;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.mixedJdbc.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.mixedJdbc.write.WriteThrough;

/**
 * Wildcards take the container and replicated-cache names; the fixed last segment equals key.
 */
@Address("/subsystem=infinispan/cache-container=*/replicated-cache=*/store=mixed-jdbc")
@Implicit
public class StoreMixedJdbc<T extends StoreMixedJdbc> {
  /**
   * No setter exists, so every instance reports "mixed-jdbc".
   */
  private String key = "mixed-jdbc";

  public String getKey() {
    return key;
  }

  /**
   * Null until set, so an unset value differs from a count of zero.
   */
  private Long cacheLoaderLoads;

  @ModelNodeBinding(detypedName = "cache-loader-loads")
  public Long cacheLoaderLoads() {
    return this.cacheLoaderLoads;
  }

  /**
   * Returns this cast to T so chained calls keep the subclass type; every setter in the class
   * follows this pattern.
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
   * A plain string stored as given; no lookup or check happens here.
   */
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
   * The caller's map is kept by reference, so later edits to it show through this getter.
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
   * One holder per instance, never replaced, so its property list collects every addition.
   */
  private StoreMixedJdbcResources subresources = new StoreMixedJdbcResources();

  public StoreMixedJdbcResources subresources() {
    return this.subresources;
  }

  public class StoreMixedJdbcResources {
    private java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.mixedJdbc.property.Property> propertys = new ArrayList<>();

    @Subresource
    public java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.mixedJdbc.property.Property> propertys() {
      return this.propertys;
    }
  }

  /**
   * Appends rather than replaces, so lists of 2 and 2 entries passed in two calls leave 4; null
   * input throws NullPointerException from addAll.
   */
  public T propertys(java.util.List<org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.mixedJdbc.property.Property> value) {
    this.subresources.propertys.addAll(value);
    return (T) this;
  }

  /**
   * Adds a single property, with no check for null or duplicates.
   */
  public T property(org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.replicatedCache.store.mixedJdbc.property.Property value) {
    this.subresources.propertys.add(value);
    return (T) this;
  }

  /**
   * Held apart from writeBehind; setting either leaves the other as it was.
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
   * The string table and binary table are separate fields; setting one leaves the other unchanged,
   * and each stays null until its setter is called.
   */
  private TableString tableString;

  @Subresource
  public TableString tableString() {
    return this.tableString;
  }

  public T tableString(TableString value) {
    this.tableString = value;
    return (T) this;
  }

  /**
   * Stays null until tableBinary(value) is called, independent of tableString.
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
