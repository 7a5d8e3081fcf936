/*
 * Holds the settings of one remoting EJB receiver under a remoting profile in the ejb3 subsystem:
 * a connect timeout, an outbound connection reference, and a list of channel creation options.
 * Scalar setters overwrite a field and return the instance cast to T so calls can be chained.
 * Child options go into an inner holder that is created with the instance, and they are only ever
 * appended to.
 */
package org.wildfly.swarm.config.ejb3.subsystem.remotingProfile.remotingEjbReceiver;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.ejb3.subsystem.remotingProfile.remotingEjbReceiver.channelCreationOptions.ChannelCreationOptions;

@Address("/subsystem=ejb3/remoting-profile=*/remoting-ejb-receiver=*")
public class RemotingEjbReceiver<T extends RemotingEjbReceiver> {

    public RemotingEjbReceiver(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return this.key;
    }

    private Long connectTimeout;
    private String outboundConnectionRef;

    @ModelNodeBinding(detypedName = "connect-timeout")
    public Long connectTimeout() {
        return this.connectTimeout;
    }

    /**
     * The unchecked cast to T lets a chain keep a subclass type. Null is stored as given and reads
     * back as null.
     */
    public T connectTimeout(Long value) {
        this.connectTimeout = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "outbound-connection-ref")
    public String outboundConnectionRef() {
        return this.outboundConnectionRef;
    }

    public T outboundConnectionRef(String value) {
        this.outboundConnectionRef = value;
        return (T) this;
    }

    public RemotingEjbReceiver<T>.RemotingEjbReceiverResources subresources() {
        return this.subresources;
    }

    /**
     * Created once per instance and never replaced; the inner class is non-static, so each holder
     * is bound to the receiver that made it.
     */
    private RemotingEjbReceiver<T>.RemotingEjbReceiverResources subresources = new RemotingEjbReceiverResources();

    public class RemotingEjbReceiverResources {

        private List<ChannelCreationOptions> channelCreationOptions = new ArrayList<>();

        @Subresource
        public List<ChannelCreationOptions> channelCreationOptions() {
            return this.channelCreationOptions;
        }
    }

    /**
     * Appends every element in order and keeps duplicates; a null list makes addAll throw
     * NullPointerException. A bare null argument matches both overloads and needs a cast to
     * compile.
     */
    public T channelCreationOptions(List<ChannelCreationOptions> value) {
        subresources.channelCreationOptions.addAll(value);
        return (T) this;
    }

    public T channelCreationOptions(ChannelCreationOptions value) {
        subresources.channelCreationOptions.add(value);
        return (T) this;
    }

}
