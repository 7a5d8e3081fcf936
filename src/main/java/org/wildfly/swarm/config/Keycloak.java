/*
 * Holds the configuration tree of the keycloak subsystem: a fixed key and three lists of child
 * resources (secure deployments, secure servers and realms), all kept in the nested
 * KeycloakResources holder. Fluent methods on the outer class either replace a whole list or
 * append one child. A child can be built from a name plus an optional consumer, or taken from a
 * supplier, and each method returns the instance cast to its self type T so calls can be chained.
 * The holder also finds a child by key with a linear scan of its list.
 */
package org.wildfly.swarm.config;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.swarm.config.keycloak.Realm;
import org.wildfly.swarm.config.keycloak.RealmConsumer;
import org.wildfly.swarm.config.keycloak.RealmSupplier;
import org.wildfly.swarm.config.keycloak.SecureDeployment;
import org.wildfly.swarm.config.keycloak.SecureDeploymentConsumer;
import org.wildfly.swarm.config.keycloak.SecureDeploymentSupplier;
import org.wildfly.swarm.config.keycloak.SecureServer;
import org.wildfly.swarm.config.keycloak.SecureServerConsumer;
import org.wildfly.swarm.config.keycloak.SecureServerSupplier;
import org.wildfly.swarm.config.runtime.Address;
import org.wildfly.swarm.config.runtime.Implicit;
import org.wildfly.swarm.config.runtime.Keyed;
import org.wildfly.swarm.config.runtime.ResourceDocumentation;
import org.wildfly.swarm.config.runtime.ResourceType;
import org.wildfly.swarm.config.runtime.Subresource;
import org.wildfly.swarm.config.runtime.SubresourceInfo;

/**
 * T is the concrete subclass type. Each fluent method casts this to T unchecked, so a subclass
 * declared as Sub extends Keycloak<Sub> gets Sub back from every call.
 */
@Address("/subsystem=keycloak")
@ResourceType( "subsystem" )
@Implicit
public class Keycloak<T extends Keycloak<T>> implements Keyed {

    /**
     * Creates the change support eagerly, unlike Realm, but no method in this class fires an
     * event, so added listeners are only stored.
     */
    public Keycloak() {
        this.key = "keycloak";
        this.pcs = new java.beans.PropertyChangeSupport(this);
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        if (null == this.pcs) {
            this.pcs = new java.beans.PropertyChangeSupport(this);
        }
        this.pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
        if (this.pcs != null) {
            this.pcs.removePropertyChangeListener(listener);
        }
    }

    private String key;

    private java.beans.PropertyChangeSupport pcs;

    /**
     * Created with the instance, so each list starts empty and appending works without any prior
     * setter call.
     */
    private Keycloak.KeycloakResources subresources = new Keycloak.KeycloakResources();

    public Keycloak.KeycloakResources subresources() {
        return this.subresources;
    }

    /**
     * Replaces the list by reference, and later appends through secureDeployment go into this same
     * list. That list therefore has to accept add, and passing null here makes the next append
     * throw NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public T secureDeployments(List<SecureDeployment> value) {
        this.subresources.secureDeployments = value;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T secureDeployment(SecureDeployment value) {
        this.subresources.secureDeployments.add(value);
        return (T) this;
    }

    /**
     * The consumer runs on the new child before it is appended, so the child is already configured
     * when it lands in the list. A null consumer adds a child with only its key; for example,
     * secureDeployment("app.war") yields one entry keyed app.war.
     */
    @SuppressWarnings("unchecked")
    public T secureDeployment(String name, SecureDeploymentConsumer consumer) {
        final SecureDeployment<?> created = new SecureDeployment<>(name);
        if (consumer != null) {
            consumer.accept(created);
        }
        this.secureDeployment(created);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T secureDeployment(String name) {
        this.secureDeployment(name, null);
        return (T) this;
    }

    /**
     * The supplier is called once and its result is appended as is; a null supplier throws
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public T secureDeployment(SecureDeploymentSupplier supplier) {
        this.secureDeployment(supplier.get());
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T secureServers(List<SecureServer> value) {
        this.subresources.secureServers = value;
        return (T) this;
    }

    /**
     * Appends without checking keys, so two children with the same key can coexist, and lookup by
     * key then returns the one added first.
     */
    @SuppressWarnings("unchecked")
    public T secureServer(SecureServer value) {
        this.subresources.secureServers.add(value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T secureServer(String name, SecureServerConsumer consumer) {
        final SecureServer<?> created = new SecureServer<>(name);
        if (consumer != null) {
            consumer.accept(created);
        }
        this.secureServer(created);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T secureServer(String name) {
        this.secureServer(name, null);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T secureServer(SecureServerSupplier supplier) {
        this.secureServer(supplier.get());
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T realms(List<Realm> value) {
        this.subresources.realms = value;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T realm(Realm value) {
        this.subresources.realms.add(value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T realm(String name, RealmConsumer consumer) {
        final Realm<?> created = new Realm<>(name);
        if (consumer != null) {
            consumer.accept(created);
        }
        this.realm(created);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T realm(String name) {
        this.realm(name, null);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T realm(RealmSupplier supplier) {
        this.realm(supplier.get());
        return (T) this;
    }

    public static class KeycloakResources {
        @ResourceDocumentation("A deployment secured by Keycloak")
        @SubresourceInfo( "secureDeployment" )
        private List<SecureDeployment> secureDeployments = new ArrayList<>();

        @Subresource
        public List<SecureDeployment> secureDeployments() {
            return this.secureDeployments;
        }

        /**
         * Scans in insertion order and returns the first child whose key equals the argument. It
         * returns null when none matches or the list is empty. Because equals is called on each
         * child's key, a child with a null key throws NullPointerException during the scan.
         */
        public SecureDeployment secureDeployment(String key) {
            return secureDeployments.stream().filter(r -> r.getKey().equals(key)).findFirst().orElse(null);
        }
        @ResourceDocumentation("A deployment secured by Keycloak")
        @SubresourceInfo( "secureServer" )
        private List<SecureServer> secureServers = new ArrayList<>();

        @Subresource
        public List<SecureServer> secureServers() {
            return this.secureServers;
        }

        public SecureServer secureServer(String key) {
            return secureServers.stream().filter(r -> r.getKey().equals(key)).findFirst().orElse(null);
        }
        @ResourceDocumentation("A Keycloak realm.")
        @SubresourceInfo( "realm" )
        private List<Realm> realms = new ArrayList<>();

        @Subresource
        public List<Realm> realms() {
            return this.realms;
        }

        public Realm realm(String key) {
            return realms.stream().filter(r -> r.getKey().equals(key)).findFirst().orElse(null);
        }
    }

}
