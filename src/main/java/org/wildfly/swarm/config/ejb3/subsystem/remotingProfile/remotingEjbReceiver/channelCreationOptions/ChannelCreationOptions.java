package org.wildfly.swarm.config.ejb3.subsystem.remotingProfile.remotingEjbReceiver.channelCreationOptions;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.ModelNodeBinding;

/**
 * 
 * @param <T> the type of this instance;
this parameter is used to provide type-safe returns of "this" for fluent API
*/
@Address("/subsystem=ejb3/remoting-profile=*/remoting-ejb-receiver=*/channel-creation-options=*")
public class ChannelCreationOptions<T extends ChannelCreationOptions> {

      /**
       * Each option has a key naming it, plus a type and a value. Nothing here checks the value
       * against the type.
       */
      private String key;
      private String type;
      private String value;

    /**
     * @param key the key
     */
    public ChannelCreationOptions(String key) {
          this.key = key;
    }

    /** @return This resource's identifier */
    public String getKey() {
          return this.key;
    }

      /**
       * <p>
       * The type of an option.
       * </p>
       */
  @ModelNodeBinding(detypedName = "type")
  public String type() {
      return this.type;
  }

    public T type(String value) {
        this.type = value;
        return (T) this;
    }

      /**
       * <p>
       * The value of an option.
       * </p>
       */
  @ModelNodeBinding(detypedName = "value")
  public String value() {
      return this.value;
  }

    /**
     * The parameter shadows the field, so this.value is required. Without it, the assignment would
     * change only the parameter.
     */
    public T value(String value) {
        this.value = value;
        return (T) this;
    }

  }
