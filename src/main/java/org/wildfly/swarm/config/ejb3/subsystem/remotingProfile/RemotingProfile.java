package org.wildfly.swarm.config.ejb3.subsystem.remotingProfile;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.ModelNodeBinding;
import org.wildfly.apigen.invocation.Subresource;
import org.wildfly.swarm.config.ejb3.subsystem.remotingProfile.remotingEjbReceiver.RemotingEjbReceiver;

/**
 * 
 <p>
 A configuration for EJB remote receivers.
 </p>
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/remoting-profile=*")
public class RemotingProfile<T extends RemotingProfile> {

    private String key;
    private Boolean excludeLocalReceiver;
    private Boolean localReceiverPassByValue;
    /**
     * Created with the profile and never replaced, so subresources() never returns null. As an
     * inner class it is tied to this profile instance.
     */
    private RemotingProfile<T>.RemotingProfileResources subresources = new RemotingProfileResources();

    /**
     * @param key the key
     */
    public RemotingProfile(String key) {
        this.key = key;
    }

    /** @return This resource's identifier */
    public String getKey() {
        return this.key;
    }

    /**
      * <p>
      * Whether the local receiver is excluded.
      * </p>
     */
    @ModelNodeBinding( detypedName = "exclude-local-receiver" )
    public Boolean excludeLocalReceiver() {
        return this.excludeLocalReceiver;
    }

    public T excludeLocalReceiver(Boolean value) {
        this.excludeLocalReceiver = value;
        return (T) this;
    }

    /**
      * <p>
      * Whether invocations on the local receiver pass their arguments by value.
      * </p>
     */
    @ModelNodeBinding( detypedName = "local-receiver-pass-by-value" )
    public Boolean localReceiverPassByValue() {
        return this.localReceiverPassByValue;
    }

    public T localReceiverPassByValue(Boolean value) {
        this.localReceiverPassByValue = value;
        return (T) this;
    }

    /** @return the child resources of this profile */
    public RemotingProfile<T>.RemotingProfileResources subresources() {
        return this.subresources;
    }

    /**
     * Appends to the existing list rather than replacing it. Order is kept and duplicates are not
     * checked. A null list throws NullPointerException from addAll.
     */
    public T remotingEjbReceivers(List<RemotingEjbReceiver> value) {
        this.subresources.remotingEjbReceivers.addAll(value);
        return (T) this;
    }

    /**
     * A null receiver is stored as is.
     */
    public T remotingEjbReceiver(RemotingEjbReceiver value) {
        this.subresources.remotingEjbReceivers.add(value);
        return (T) this;
    }

    /**
     * Child resources of a remoting profile.
     */
    public class RemotingProfileResources {

        private List<RemotingEjbReceiver> remotingEjbReceivers = new ArrayList<>();

        /**
         Returns the list of remoting EJB receivers.
         */
        @Subresource
        public List<RemotingEjbReceiver> remotingEjbReceivers() {
            // Returns the live list, not a copy, so changes made through it are the same as those
            // made by the outer setters.
            return this.remotingEjbReceivers;
        }
    }

}
