/*
 * Holds one in-VM connector's settings: a key given to the constructor, a parameter map and a
 * server id. Each is read by a plain accessor and written by a same-named setter that returns this
 * as T so calls chain.
 */
package org.wildfly.swarm.config.messaging.subsystem.server.inVmConnector;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=messaging-activemq/server=*/in-vm-connector=*")
public class InVmConnector<T extends InVmConnector> {

    public InVmConnector(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private String key;

    /**
     * The in vm connector's associated paramters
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

    /**
     * Integer allows null, which leaves the id unset; no range is checked.
     */
    public T serverId(Integer value) {
        this.serverId = value;
        return (T) this;
    }

}
