package org.wildfly.swarm.config.ejb3.subsystem.service;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.Implicit;
import org.wildfly.apigen.invocation.ModelNodeBinding;
import org.wildfly.apigen.invocation.Subresource;
import org.wildfly.swarm.config.ejb3.subsystem.service.channelCreationOptions.ChannelCreationOptions;

/**
 * 
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/service=remote")
@Implicit
public class Remote<T extends Remote> {

    private String key;
    private String cluster;
    private String connectorRef;
    private String threadPoolName;
    /**
     * Created with the service and never replaced, and tied to this instance as an inner class.
     * Its ChannelCreationOptions is the service package's type, not the one used by
     * RemotingEjbReceiver.
     */
    private Remote<T>.RemoteResources subresources = new RemoteResources();

    public Remote() {
        this.key = "remote";
    }

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
     Which cluster to use when clustering
     */
    @ModelNodeBinding( detypedName = "cluster" )
    public String cluster() {
        return this.cluster;
    }

    public T cluster(String value) {
        this.cluster = value;
        return (T) this;
    }

    /**
     The connector to use to expose the remote services over a remoting based invoker
     */
    @ModelNodeBinding( detypedName = "connector-ref" )
    public String connectorRef() {
        return this.connectorRef;
    }

    public T connectorRef(String value) {
        this.connectorRef = value;
        return (T) this;
    }

    /**
     The thread pool used to service the remote requests
     */
    @ModelNodeBinding( detypedName = "thread-pool-name" )
    public String threadPoolName() {
        return this.threadPoolName;
    }

    public T threadPoolName(String value) {
        this.threadPoolName = value;
        return (T) this;
    }

    /** @return the child resources of this service */
    public Remote<T>.RemoteResources subresources() {
        return this.subresources;
    }

    /**
     * Appends to the existing list rather than replacing it. Order and duplicates are kept, and a
     * null list throws NullPointerException from addAll.
     */
    public T channelCreationOptions(List<ChannelCreationOptions> value) {
        this.subresources.channelCreationOptions.addAll(value);
        return (T) this;
    }

    /**
     * A null option is stored as is.
     */
    public T channelCreationOptions(ChannelCreationOptions value) {
        this.subresources.channelCreationOptions.add(value);
        return (T) this;
    }

    /**
     * Child resources of the remote service.
     */
    public class RemoteResources {

        private List<ChannelCreationOptions> channelCreationOptions = new ArrayList<>();

        /**
         Returns the list of options that should be passed when creating a remoting channel.
         */
        @Subresource
        public List<ChannelCreationOptions> channelCreationOptions() {
            // Returns the live list, not a copy, so changes made through it are the same as those
            // made by the outer setters.
            return this.channelCreationOptions;
        }
    }

}
