/*
 * Singleton EJB that returns a greeting built around the given name.
 */
package org.wildfly.swarm.cdi.ejb.test;

import javax.ejb.Singleton;

@Singleton
public class GreeterBean {

    public String hello(final String name) {
        // A null name gives "Hello, null!" through string concatenation.
        return "Hello, " + name + "!";
    }

}
