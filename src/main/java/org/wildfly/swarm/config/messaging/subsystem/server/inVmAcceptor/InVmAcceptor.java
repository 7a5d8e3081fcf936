/*
 * Holds one in-VM acceptor's settings as a mutable bean: a key fixed at construction, a parameter
 * map, a server id and a started flag. Each is read by a no-argument accessor and set by a
 * same-named setter that returns this as T for chaining, and each stays null until set.
 */
package org.wildfly.swarm.config.messaging.subsystem.server.inVmAcceptor;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=messaging-activemq/server=*/in-vm-acceptor=*")
public class InVmAcceptor<T extends InVmAcceptor> {

    public InVmAcceptor(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private String key;

    /**
     * The in vm acceptor's associated paramters
     */

    private Map params;

    @ModelNodeBinding(detypedName = "params")
    public Map params() {
        return this.params;
    }

    public T params(Map value) {
        this.params = value;
        return (T) this;
    }

    /**
     * Id of the server
     */

    private Integer serverId;

    @ModelNodeBinding(detypedName = "server-id")
    public Integer serverId() {
        return this.serverId;
    }

    public T serverId(Integer value) {
        this.serverId = value;
        return (T) this;
    }

    /**
     * Is the acceptor started?
     */

    private Boolean started;

    @ModelNodeBinding(detypedName = "started")
    public Boolean started() {
        return this.started;
    }

    /**
     * The field is Boolean, not boolean, so null can mean the flag was never set, which is
     * distinct from false.
     */
    public T started(Boolean value) {
        this.started = value;
        return (T) this;
    }

}
