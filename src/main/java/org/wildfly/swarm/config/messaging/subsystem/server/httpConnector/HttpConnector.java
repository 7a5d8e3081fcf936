/*
 * Holds one HTTP connector's settings: a key given to the constructor, a parameter map and a
 * socket binding name. Each field is read by a plain accessor and written by a same-named setter
 * that returns this as T so calls chain, and unset fields read as null.
 */
package org.wildfly.swarm.config.messaging.subsystem.server.httpConnector;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=messaging-activemq/server=*/http-connector=*")
public class HttpConnector<T extends HttpConnector> {

    public HttpConnector(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private String key;

    /**
     * The http connector's associated paramters
     */

    private Map params;

    @ModelNodeBinding(detypedName = "params")
    public Map params() {
        return this.params;
    }

    public T params(Map value) {
        // Stores the caller's map itself, not a copy.
        this.params = value;
        return (T) this;
    }

    /**
     * The socket binding that this connector will reference
     */

    private String socketBinding;

    @ModelNodeBinding(detypedName = "socket-binding")
    public String socketBinding() {
        return this.socketBinding;
    }

    public T socketBinding(String value) {
        this.socketBinding = value;
        return (T) this;
    }

}
