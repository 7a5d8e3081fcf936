/*
 * Holds one HTTP acceptor's settings as a mutable bean: a key set once at construction and three
 * optional fields. Each field is read by a no-argument accessor and written by a same-named
 * setter, and it stays null until set.
 */
package org.wildfly.swarm.config.messaging.subsystem.server.httpAcceptor;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=messaging-activemq/server=*/http-acceptor=*")
public class HttpAcceptor<T extends HttpAcceptor> {

    public HttpAcceptor(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private String key;

    /**
     * The http acceptor's associated paramters
     */

    private Map params;

    @ModelNodeBinding(detypedName = "params")
    public Map params() {
        return this.params;
    }

    public T params(Map value) {
        // The caller's map itself is stored, not a copy, so later changes to it show through
        // params().
        this.params = value;
        // Casting this to T lets a subclass bound as T keep its own type through chained calls.
        return (T) this;
    }

    /**
     * The http-listener that this acceptor will reference
     */

    private String httpListener;

    @ModelNodeBinding(detypedName = "http-listener")
    public String httpListener() {
        return this.httpListener;
    }

    public T httpListener(String value) {
        this.httpListener = value;
        return (T) this;
    }

    /**
     * Enable upgrade legacy for this acceptor
     */

    private Boolean upgradeLegacy;

    @ModelNodeBinding(detypedName = "upgrade-legacy")
    public Boolean upgradeLegacy() {
        return this.upgradeLegacy;
    }

    public T upgradeLegacy(Boolean value) {
        this.upgradeLegacy = value;
        return (T) this;
    }

}
