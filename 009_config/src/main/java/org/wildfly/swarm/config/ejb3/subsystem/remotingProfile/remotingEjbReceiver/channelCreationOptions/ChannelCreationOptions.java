/*
 * Describes one channel creation option: a key fixed at construction plus a type string and a
 * value string, each read through an annotated getter and set through a chaining setter that
 * returns this as T.
 */
package org.wildfly.swarm.config.ejb3.subsystem.remotingProfile.remotingEjbReceiver.channelCreationOptions;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=ejb3/remoting-profile=*/remoting-ejb-receiver=*/channel-creation-options=*")
public class ChannelCreationOptions<T extends ChannelCreationOptions> {

    public ChannelCreationOptions(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return this.key;
    }

    private String type;
    private String value;

    @ModelNodeBinding(detypedName = "type")
    public String type() {
        return this.type;
    }

    public T type(String value) {
        this.type = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "value")
    public String value() {
        return this.value;
    }

    /**
     * The parameter shadows the field named value, so the this qualifier is what makes the
     * assignment reach the field.
     */
    public T value(String value) {
        this.value = value;
        return (T) this;
    }

}
