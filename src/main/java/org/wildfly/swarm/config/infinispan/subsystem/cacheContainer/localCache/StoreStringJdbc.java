/*
 * Describes one string-jdbc store under a local cache, with a datasource and dialect next to the
 * common store flags. Each setting is a nullable field read through a getter annotated with its
 * model attribute name, and written by a setter that returns this as T for chaining. Scalars and
 * the write-through, write-behind and string-table children are overwritten on each set. Property
 * children are appended to a list in an inner holder made with the object. Unlike the mixed store,
 * this one keeps a string table only, with no binary table.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.stringJdbc.property.Property;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.stringJdbc.table.TableString;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.stringJdbc.write.WriteBehind;
import org.wildfly.swarm.config.infinispan.subsystem.infinispan.cacheContainer.localCache.store.stringJdbc.write.WriteThrough;

/**
 * A descriptor for the "string-jdbc" local-cache.store resource in the infinispan subsystem
 */
@Address("/subsystem=infinispan/cache-container=*/local-cache=*/store=string-jdbc")
@Implicit
public class StoreStringJdbc<T extends StoreStringJdbc> {

  /**
   * Initialises nothing itself; configurable fields remain null until set.
   */
  public StoreStringJdbc() {
  }

  public String getKey() {
    return key;
  }

  private String key = "string-jdbc";

  @ModelNodeBinding(detypedName = "cache-loader-loads")
  public Long cacheLoaderLoads() {
    return this.cacheLoaderLoads;
  }

  /**
   * The returned (T) this cast is unchecked, so a mismatched T fails only later, where the result
   * is used.
   */
  public T cacheLoaderLoads(Long value) {
    this.cacheLoaderLoads = value;
    return (T) this;
  }

  private Long cacheLoaderLoads;

  @ModelNodeBinding(detypedName = "cache-loader-misses")
  public Long cacheLoaderMisses() {
    return this.cacheLoaderMisses;
  }

  public T cacheLoaderMisses(Long value) {
    this.cacheLoaderMisses = value;
    return (T) this;
  }

  private Long cacheLoaderMisses;

  @ModelNodeBinding(detypedName = "datasource")
  public String datasource() {
    return this.datasource;
  }

  public T datasource(String value) {
    this.datasource = value;
    return (T) this;
  }

  private String datasource;

  @ModelNodeBinding(detypedName = "dialect")
  public String dialect() {
    return this.dialect;
  }

  public T dialect(String value) {
    this.dialect = value;
    return (T) this;
  }

  private String dialect;

  @ModelNodeBinding(detypedName = "fetch-state")
  public Boolean fetchState() {
    return this.fetchState;
  }

  public T fetchState(Boolean value) {
    this.fetchState = value;
    return (T) this;
  }

  private Boolean fetchState;

  @ModelNodeBinding(detypedName = "passivation")
  public Boolean passivation() {
    return this.passivation;
  }

  public T passivation(Boolean value) {
    this.passivation = value;
    return (T) this;
  }

  private Boolean passivation;

  @ModelNodeBinding(detypedName = "preload")
  public Boolean preload() {
    return this.preload;
  }

  public T preload(Boolean value) {
    this.preload = value;
    return (T) this;
  }

  private Boolean preload;

  @ModelNodeBinding(detypedName = "properties")
  public Map properties() {
    return this.properties;
  }

  /**
   * Replaces the whole raw map; the Property subresource list is stored elsewhere and stays
   * unchanged.
   */
  public T properties(Map value) {
    this.properties = value;
    return (T) this;
  }

  private Map properties;

  @ModelNodeBinding(detypedName = "purge")
  public Boolean purge() {
    return this.purge;
  }

  public T purge(Boolean value) {
    this.purge = value;
    return (T) this;
  }

  private Boolean purge;

  @ModelNodeBinding(detypedName = "shared")
  public Boolean shared() {
    return this.shared;
  }

  public T shared(Boolean value) {
    this.shared = value;
    return (T) this;
  }

  private Boolean shared;

  @ModelNodeBinding(detypedName = "singleton")
  public Boolean singleton() {
    return this.singleton;
  }

  public T singleton(Boolean value) {
    this.singleton = value;
    return (T) this;
  }

  private Boolean singleton;


  /**
   * Returns the holder itself, so callers can change its list directly.
   */
  public StoreStringJdbcResources subresources() {
    return this.subresources;
  }

  /**
   * Adds the given entries after any already present, keeping duplicates; passing null throws
   * NullPointerException from addAll. Example: propertys([a]) then property(b) gives [a, b].
   */
  public T propertys(java.util.List<Property> value) {
    this.subresources.propertys.addAll(value);
    return (T) this;
  }

  /**
   * Built along with the object, so the property methods never find the holder null.
   */
  private StoreStringJdbcResources subresources = new StoreStringJdbcResources();

  /**
   * Appends one Property; null and repeats are accepted.
   */
  public T property(Property value) {
    this.subresources.propertys.add(value);
    return (T) this;
  }

  public class StoreStringJdbcResources {

    private List<Property> propertys = new ArrayList<>();

    /**
     * The list of properties
     */
    @Subresource
    public List<Property> propertys() {
      return this.propertys;
    }


  }

  /**
   * A single child reference: a later set replaces it, and null clears it.
   */
  @Subresource
  public WriteThrough writeThrough() {
    return this.writeThrough;
  }

  public T writeThrough(WriteThrough value) {
    this.writeThrough = value;
    return (T) this;
  }

  private WriteThrough writeThrough;


  @Subresource
  public WriteBehind writeBehind() {
    return this.writeBehind;
  }

  public T writeBehind(WriteBehind value) {
    this.writeBehind = value;
    return (T) this;
  }

  private WriteBehind writeBehind;


  /**
   * This is the only table child here; the string store has no binary-table setter.
   */
  @Subresource
  public TableString tableString() {
    return this.tableString;
  }

  public T tableString(TableString value) {
    this.tableString = value;
    return (T) this;
  }

  private TableString tableString;


}
