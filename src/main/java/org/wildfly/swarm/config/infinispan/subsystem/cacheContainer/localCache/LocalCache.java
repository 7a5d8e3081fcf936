/*
 * Holds the settings and statistics of one local cache as plain fields, so a cache can be
 * described in Java and matched to the management model path in @Address. Each value lives in a
 * nullable field with two methods of the same name. The getter carries @ModelNodeBinding, which
 * ties it to a hyphenated attribute name, and the setter stores the value and returns this
 * instance so calls chain. Child resources such as eviction, locking and the stores are held the
 * same way, with getters marked @Subresource. No method reads another's field, so calls may come
 * in any order.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;

/**
 * The two wildcards stand for the container name and the cache name; the annotation gives a
 * pattern, not one concrete path.
 */
@Address("/subsystem=infinispan/cache-container=*/local-cache=*")
public class LocalCache<T extends LocalCache> {

    /**
     * Name of this cache instance, set once at construction and never changed, since no setter
     * exists for it.
     */
    private String key;


    /**
     * Stores the name as given with no check, so null or an empty string is kept; unlike the store
     * classes, there is no built-in default name.
     */
    public LocalCache(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Boxed types are used throughout so that null can mean no value was given; every field starts
     * as null until its setter runs.
     */
    private Long activations;

    /**
     * The detypedName is the attribute name in the management model, and the Java name is its
     * camel-case form, for example average-read-time becomes averageReadTime.
     */
    @ModelNodeBinding(detypedName = "activations")
    public Long activations() {
        return this.activations;
    }

    /**
     * Returns this instance cast to T so a chain keeps the caller's declared type; for example
     * cache.activations(3L).hits(10L) sets both fields on the same object. The cast is unchecked:
     * because T is erased, a wrong T shows up only as a ClassCastException where the result is
     * used.
     */
    public T activations(Long activations) {
        this.activations = activations;
        return (T) this;
    }

    private Long averageReadTime;

    @ModelNodeBinding(detypedName = "average-read-time")
    public Long averageReadTime() {
        return this.averageReadTime;
    }

    public T averageReadTime(Long averageReadTime) {
        this.averageReadTime = averageReadTime;
        return (T) this;
    }

    private Long averageWriteTime;

    @ModelNodeBinding(detypedName = "average-write-time")
    public Long averageWriteTime() {
        return this.averageWriteTime;
    }

    public T averageWriteTime(Long averageWriteTime) {
        this.averageWriteTime = averageWriteTime;
        return (T) this;
    }

    private String cacheStatus;

    @ModelNodeBinding(detypedName = "cache-status")
    public String cacheStatus() {
        return this.cacheStatus;
    }

    public T cacheStatus(String cacheStatus) {
        this.cacheStatus = cacheStatus;
        return (T) this;
    }

    private Long elapsedTime;

    @ModelNodeBinding(detypedName = "elapsed-time")
    public Long elapsedTime() {
        return this.elapsedTime;
    }

    public T elapsedTime(Long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return (T) this;
    }

    /**
     * Ratios are Double while the counters are Long; the setter takes any Double and does not
     * check its range.
     */
    private Double hitRatio;

    @ModelNodeBinding(detypedName = "hit-ratio")
    public Double hitRatio() {
        return this.hitRatio;
    }

    public T hitRatio(Double hitRatio) {
        this.hitRatio = hitRatio;
        return (T) this;
    }

    private Long hits;

    @ModelNodeBinding(detypedName = "hits")
    public Long hits() {
        return this.hits;
    }

    public T hits(Long hits) {
        this.hits = hits;
        return (T) this;
    }

    private Long invalidations;

    @ModelNodeBinding(detypedName = "invalidations")
    public Long invalidations() {
        return this.invalidations;
    }

    public T invalidations(Long invalidations) {
        this.invalidations = invalidations;
        return (T) this;
    }

    private String jndiName;

    @ModelNodeBinding(detypedName = "jndi-name")
    public String jndiName() {
        return this.jndiName;
    }

    public T jndiName(String jndiName) {
        this.jndiName = jndiName;
        return (T) this;
    }

    private Long misses;

    @ModelNodeBinding(detypedName = "misses")
    public Long misses() {
        return this.misses;
    }

    public T misses(Long misses) {
        this.misses = misses;
        return (T) this;
    }

    private String module;

    @ModelNodeBinding(detypedName = "module")
    public String module() {
        return this.module;
    }

    public T module(String module) {
        this.module = module;
        return (T) this;
    }

    /**
     * The entry count uses Integer, unlike the Long counters, so a caller holding a long value
     * must narrow it first.
     */
    private Integer numberOfEntries;

    @ModelNodeBinding(detypedName = "number-of-entries")
    public Integer numberOfEntries() {
        return this.numberOfEntries;
    }

    public T numberOfEntries(Integer numberOfEntries) {
        this.numberOfEntries = numberOfEntries;
        return (T) this;
    }

    private Long passivations;

    @ModelNodeBinding(detypedName = "passivations")
    public Long passivations() {
        return this.passivations;
    }

    public T passivations(Long passivations) {
        this.passivations = passivations;
        return (T) this;
    }

    private Double readWriteRatio;

    @ModelNodeBinding(detypedName = "read-write-ratio")
    public Double readWriteRatio() {
        return this.readWriteRatio;
    }

    public T readWriteRatio(Double readWriteRatio) {
        this.readWriteRatio = readWriteRatio;
        return (T) this;
    }

    private Long removeHits;

    @ModelNodeBinding(detypedName = "remove-hits")
    public Long removeHits() {
        return this.removeHits;
    }

    public T removeHits(Long removeHits) {
        this.removeHits = removeHits;
        return (T) this;
    }

    private Long removeMisses;

    @ModelNodeBinding(detypedName = "remove-misses")
    public Long removeMisses() {
        return this.removeMisses;
    }

    public T removeMisses(Long removeMisses) {
        this.removeMisses = removeMisses;
        return (T) this;
    }

    /**
     * Null here means unset, not false; unboxing the result in a condition such as if
     * (statisticsEnabled()) throws NullPointerException while the field is null.
     */
    private Boolean statisticsEnabled;

    @ModelNodeBinding(detypedName = "statistics-enabled")
    public Boolean statisticsEnabled() {
        return this.statisticsEnabled;
    }

    public T statisticsEnabled(Boolean statisticsEnabled) {
        this.statisticsEnabled = statisticsEnabled;
        return (T) this;
    }

    private Long stores;

    @ModelNodeBinding(detypedName = "stores")
    public Long stores() {
        return this.stores;
    }

    public T stores(Long stores) {
        this.stores = stores;
        return (T) this;
    }

    private Long timeSinceReset;

    @ModelNodeBinding(detypedName = "time-since-reset")
    public Long timeSinceReset() {
        return this.timeSinceReset;
    }

    public T timeSinceReset(Long timeSinceReset) {
        this.timeSinceReset = timeSinceReset;
        return (T) this;
    }

    /**
     * From here on, each field holds one child resource object, and its setter replaces any
     * earlier object rather than merging with it.
     */
    private ComponentEviction componentEviction;

    @Subresource
    public ComponentEviction componentEviction() {
        return this.componentEviction;
    }

    public T componentEviction(ComponentEviction componentEviction) {
        this.componentEviction = componentEviction;
        return (T) this;
    }

    /**
     * Each store kind has its own field, and setting one does not clear the others, so several
     * store objects can be held at once.
     */
    private StoreStringJdbc storeStringJdbc;

    @Subresource
    public StoreStringJdbc storeStringJdbc() {
        return this.storeStringJdbc;
    }

    public T storeStringJdbc(StoreStringJdbc storeStringJdbc) {
        this.storeStringJdbc = storeStringJdbc;
        return (T) this;
    }

    private StoreCustom storeCustom;

    @Subresource
    public StoreCustom storeCustom() {
        return this.storeCustom;
    }

    public T storeCustom(StoreCustom storeCustom) {
        this.storeCustom = storeCustom;
        return (T) this;
    }

    private ComponentExpiration componentExpiration;

    @Subresource
    public ComponentExpiration componentExpiration() {
        return this.componentExpiration;
    }

    public T componentExpiration(ComponentExpiration componentExpiration) {
        this.componentExpiration = componentExpiration;
        return (T) this;
    }

    private StoreFile storeFile;

    @Subresource
    public StoreFile storeFile() {
        return this.storeFile;
    }

    public T storeFile(StoreFile storeFile) {
        this.storeFile = storeFile;
        return (T) this;
    }

    private StoreNone storeNone;

    @Subresource
    public StoreNone storeNone() {
        return this.storeNone;
    }

    public T storeNone(StoreNone storeNone) {
        this.storeNone = storeNone;
        return (T) this;
    }

    private ComponentTransaction componentTransaction;

    @Subresource
    public ComponentTransaction componentTransaction() {
        return this.componentTransaction;
    }

    public T componentTransaction(ComponentTransaction componentTransaction) {
        this.componentTransaction = componentTransaction;
        return (T) this;
    }

    private ComponentLocking componentLocking;

    @Subresource
    public ComponentLocking componentLocking() {
        return this.componentLocking;
    }

    public T componentLocking(ComponentLocking componentLocking) {
        this.componentLocking = componentLocking;
        return (T) this;
    }

    private StoreBinaryJdbc storeBinaryJdbc;

    @Subresource
    public StoreBinaryJdbc storeBinaryJdbc() {
        return this.storeBinaryJdbc;
    }

    public T storeBinaryJdbc(StoreBinaryJdbc storeBinaryJdbc) {
        this.storeBinaryJdbc = storeBinaryJdbc;
        return (T) this;
    }

    private StoreMixedJdbc storeMixedJdbc;

    @Subresource
    public StoreMixedJdbc storeMixedJdbc() {
        return this.storeMixedJdbc;
    }

    public T storeMixedJdbc(StoreMixedJdbc storeMixedJdbc) {
        this.storeMixedJdbc = storeMixedJdbc;
        return (T) this;
    }

    /**
     * Like every field here, this stays null until set, so code walking the children must check
     * for null.
     */
    private StoreRemote storeRemote;

    @Subresource
    public StoreRemote storeRemote() {
        return this.storeRemote;
    }

    public T storeRemote(StoreRemote storeRemote) {
        this.storeRemote = storeRemote;
        return (T) this;
    }

}
