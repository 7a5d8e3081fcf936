package org.wildfly.swarm.config.ejb3.subsystem.remotingProfile.remotingEjbReceiver;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.ModelNodeBinding;
import org.wildfly.apigen.invocation.Subresource;
import org.wildfly.swarm.config.ejb3.subsystem.remotingProfile.remotingEjbReceiver.channelCreationOptions.ChannelCreationOptions;

/**
 * 
 <p>
 A remoting EJB receiver of a remoting profile.
 </p>
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/remoting-profile=*/remoting-ejb-receiver=*")
public class RemotingEjbReceiver<T extends RemotingEjbReceiver> {

    private String key;
    private Long connectTimeout;
    private String outboundConnectionRef;
    /**
     * Created with the receiver and never replaced, so subresources() never returns null. As an
     * inner class it is tied to this receiver instance.
     */
    private RemotingEjbReceiver<T>.RemotingEjbReceiverResources subresources = new RemotingEjbReceiverResources();

    /**
     * @param key the key
     */
    public RemotingEjbReceiver(String key) {
        this.key = key;
    }

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
     The connection timeout.
     */
    @ModelNodeBinding( detypedName = "connect-timeout" )
    public Long connectTimeout() {
        return this.connectTimeout;
    }

    /**
     * The unit of the timeout is not stated here. The value is stored as given, with no range
     * check.
     */
    public T connectTimeout(Long value) {
        this.connectTimeout = value;
        return (T) this;
    }

    /**
     The outbound connection to use for EJB remote calls.
     */
    @ModelNodeBinding( detypedName = "outbound-connection-ref" )
    public String outboundConnectionRef() {
        return this.outboundConnectionRef;
    }

    public T outboundConnectionRef(String value) {
        this.outboundConnectionRef = value;
        return (T) this;
    }

    /** @return the child resources of this receiver */
    public RemotingEjbReceiver<T>.RemotingEjbReceiverResources subresources() {
        return this.subresources;
    }

    /**
     * Appends to the existing list rather than replacing it, keeping order and duplicates. A null
     * list throws NullPointerException from addAll. The argument type picks between the two
     * overloads.
     */
    public T channelCreationOptions(List<ChannelCreationOptions> value) {
        this.subresources.channelCreationOptions.addAll(value);
        return (T) this;
    }

    public T channelCreationOptions(ChannelCreationOptions value) {
        this.subresources.channelCreationOptions.add(value);
        return (T) this;
    }

    /**
     * Child resources of a remoting EJB receiver.
     */
    public class RemotingEjbReceiverResources {

        private List<ChannelCreationOptions> channelCreationOptions = new ArrayList<>();

        /**
         Returns the list of options that need to be passed when creating a channel for a particular connection
         */
        @Subresource
        public List<ChannelCreationOptions> channelCreationOptions() {
            // Returns the live list, not a copy.
            return this.channelCreationOptions;
        }
    }

}
