/*
 * Builds the configuration of one cache container in the infinispan subsystem. Scalar attributes
 * such as aliases, cluster name, default cache, JNDI name and the statistics flag live in boxed
 * fields that start as null. Caches of four kinds are collected in lists inside an inner holder
 * reached through subresources(), and each list only grows through its singular and plural adders.
 * Transport and thread pool children are single fields instead, so setting one replaces any
 * earlier object. Every mutator returns the instance cast to T, so a whole container can be built
 * in one chained expression.
 */
package org.wildfly.swarm.config.infinispan.subsystem.cacheContainer;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.distributedCache.DistributedCache;
import org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.invalidationCache.InvalidationCache;
import org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.localCache.LocalCache;
import org.wildfly.swarm.config.infinispan.subsystem.cacheContainer.replicatedCache.ReplicatedCache;

@Address("/subsystem=infinispan/cache-container=*")
public class CacheContainer<T extends CacheContainer> {

    /**
     * The key is stored as given and has no setter, so it cannot change after construction.
     */
    public CacheContainer(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return this.key;
    }

    /**
     * Unlike the cache lists, aliases are held by reference. aliases(List) replaces the whole list
     * rather than adding to it, and later edits to the passed list are visible through aliases().
     */
    private List<String> aliases;
    private String cacheManagerStatus;
    private String clusterName;
    private String coordinatorAddress;
    private String defaultCache;
    private Boolean isCoordinator;
    private String jndiName;
    private String localAddress;
    private String module;
    private Boolean statisticsEnabled;

    @ModelNodeBinding(detypedName = "aliases")
    public List<String> aliases() {
        return this.aliases;
    }

    public T aliases(List<String> value) {
        this.aliases = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "cache-manager-status")
    public String cacheManagerStatus() {
        return this.cacheManagerStatus;
    }

    public T cacheManagerStatus(String value) {
        this.cacheManagerStatus = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "cluster-name")
    public String clusterName() {
        return this.clusterName;
    }

    public T clusterName(String value) {
        this.clusterName = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "coordinator-address")
    public String coordinatorAddress() {
        return this.coordinatorAddress;
    }

    public T coordinatorAddress(String value) {
        this.coordinatorAddress = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "default-cache")
    public String defaultCache() {
        return this.defaultCache;
    }

    public T defaultCache(String value) {
        this.defaultCache = value;
        return (T) this;
    }

    /**
     * Returns a nullable Boolean, so a caller that unboxes it to boolean while it is unset gets a
     * NullPointerException.
     */
    @ModelNodeBinding(detypedName = "is-coordinator")
    public Boolean isCoordinator() {
        return this.isCoordinator;
    }

    public T isCoordinator(Boolean value) {
        this.isCoordinator = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "jndi-name")
    public String jndiName() {
        return this.jndiName;
    }

    public T jndiName(String value) {
        this.jndiName = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "local-address")
    public String localAddress() {
        return this.localAddress;
    }

    public T localAddress(String value) {
        this.localAddress = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "module")
    public String module() {
        return this.module;
    }

    public T module(String value) {
        this.module = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "statistics-enabled")
    public Boolean statisticsEnabled() {
        return this.statisticsEnabled;
    }

    public T statisticsEnabled(Boolean value) {
        this.statisticsEnabled = value;
        return (T) this;
    }

    public CacheContainer<T>.CacheContainerResources subresources() {
        return this.subresources;
    }

    /**
     * Created with the container and never replaced, so the reference returned by subresources()
     * stays valid for as long as the container exists.
     */
    private CacheContainer<T>.CacheContainerResources subresources = new CacheContainerResources();

    public class CacheContainerResources {

        private List<InvalidationCache> invalidationCaches = new ArrayList<>();
        private List<LocalCache> localCaches = new ArrayList<>();
        private List<ReplicatedCache> replicatedCaches = new ArrayList<>();
        private List<DistributedCache> distributedCaches = new ArrayList<>();

        /**
         * Returns the live list, not a copy, so adding or removing through it changes the
         * container directly, just as the adders below do.
         */
        @Subresource
        public List<InvalidationCache> invalidationCaches() {
            return this.invalidationCaches;
        }

        @Subresource
        public List<LocalCache> localCaches() {
            return this.localCaches;
        }

        @Subresource
        public List<ReplicatedCache> replicatedCaches() {
            return this.replicatedCaches;
        }

        @Subresource
        public List<DistributedCache> distributedCaches() {
            return this.distributedCaches;
        }
    }

    /**
     * Appends all elements of the given list in order and keeps duplicates; a null list makes
     * addAll throw NullPointerException. Example: invalidationCaches([a, b]) followed by
     * invalidationCache(c) leaves the list as [a, b, c].
     */
    public T invalidationCaches(List<InvalidationCache> value) {
        subresources.invalidationCaches.addAll(value);
        return (T) this;
    }

    /**
     * Adds one element; a null argument becomes a null entry, because ArrayList accepts nulls.
     */
    public T invalidationCache(InvalidationCache value) {
        subresources.invalidationCaches.add(value);
        return (T) this;
    }

    public T localCaches(List<LocalCache> value) {
        subresources.localCaches.addAll(value);
        return (T) this;
    }

    public T localCache(LocalCache value) {
        subresources.localCaches.add(value);
        return (T) this;
    }

    public T replicatedCaches(List<ReplicatedCache> value) {
        subresources.replicatedCaches.addAll(value);
        return (T) this;
    }

    public T replicatedCache(ReplicatedCache value) {
        subresources.replicatedCaches.add(value);
        return (T) this;
    }

    /**
     * Distributed caches follow the same append rule: the plural form adds a whole list, the
     * singular form adds one cache, and neither ever removes entries.
     */
    public T distributedCaches(List<DistributedCache> value) {
        subresources.distributedCaches.addAll(value);
        return (T) this;
    }

    public T distributedCache(DistributedCache value) {
        subresources.distributedCaches.add(value);
        return (T) this;
    }

    /**
     * Unlike the cache kinds, transports and thread pools are single-valued children, and each
     * getter returns null until its setter is called.
     */
    @Subresource
    public TransportJgroups transportJgroups() {
        return this.transportJgroups;
    }

    private TransportJgroups transportJgroups;

    /**
     * Overwrites any transport object set earlier instead of keeping both; passing null clears it.
     */
    public T transportJgroups(TransportJgroups value) {
        this.transportJgroups = value;
        return (T) this;
    }

    @Subresource
    public ThreadPoolRemoteCommand threadPoolRemoteCommand() {
        return this.threadPoolRemoteCommand;
    }

    private ThreadPoolRemoteCommand threadPoolRemoteCommand;

    public T threadPoolRemoteCommand(ThreadPoolRemoteCommand value) {
        this.threadPoolRemoteCommand = value;
        return (T) this;
    }

    @Subresource
    public ThreadPoolAsyncOperations threadPoolAsyncOperations() {
        return this.threadPoolAsyncOperations;
    }

    private ThreadPoolAsyncOperations threadPoolAsyncOperations;

    /**
     * ThreadPoolAsyncOperations, ThreadPoolExpiration, ThreadPoolListener and
     * ThreadPoolPersistence each fix their own key, so no name is supplied when one is attached
     * here.
     */
    public T threadPoolAsyncOperations(ThreadPoolAsyncOperations value) {
        this.threadPoolAsyncOperations = value;
        return (T) this;
    }

    @Subresource
    public ThreadPoolExpiration threadPoolExpiration() {
        return this.threadPoolExpiration;
    }

    private ThreadPoolExpiration threadPoolExpiration;

    public T threadPoolExpiration(ThreadPoolExpiration value) {
        this.threadPoolExpiration = value;
        return (T) this;
    }

    @Subresource
    public TransportNone transportNone() {
        return this.transportNone;
    }

    private TransportNone transportNone;

    /**
     * This is a separate field from transportJgroups, and setting one does not clear the other, so
     * both can be non-null at once.
     */
    public T transportNone(TransportNone value) {
        this.transportNone = value;
        return (T) this;
    }

    @Subresource
    public ThreadPoolTransport threadPoolTransport() {
        return this.threadPoolTransport;
    }

    private ThreadPoolTransport threadPoolTransport;

    public T threadPoolTransport(ThreadPoolTransport value) {
        this.threadPoolTransport = value;
        return (T) this;
    }

    @Subresource
    public ThreadPoolPersistence threadPoolPersistence() {
        return this.threadPoolPersistence;
    }

    private ThreadPoolPersistence threadPoolPersistence;

    public T threadPoolPersistence(ThreadPoolPersistence value) {
        this.threadPoolPersistence = value;
        return (T) this;
    }

    @Subresource
    public ThreadPoolListener threadPoolListener() {
        return this.threadPoolListener;
    }

    private ThreadPoolListener threadPoolListener;

    public T threadPoolListener(ThreadPoolListener value) {
        this.threadPoolListener = value;
        return (T) this;
    }

    @Subresource
    public ThreadPoolStateTransfer threadPoolStateTransfer() {
        return this.threadPoolStateTransfer;
    }

    private ThreadPoolStateTransfer threadPoolStateTransfer;

    /**
     * Last of the single-valued children; like the others, it is stored as given and returned by
     * its annotated getter without a copy.
     */
    public T threadPoolStateTransfer(ThreadPoolStateTransfer value) {
        this.threadPoolStateTransfer = value;
        return (T) this;
    }

}
