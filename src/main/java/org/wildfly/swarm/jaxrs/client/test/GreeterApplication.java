/*
 * Enables JAX-RS and mounts its resource paths directly under the application root.
 */
package org.wildfly.swarm.jaxrs.client.test;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/")
public class GreeterApplication extends Application {
}
