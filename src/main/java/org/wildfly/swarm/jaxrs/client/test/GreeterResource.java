/*
 * Answers GET /hello with a greeting built from the query string.
 */
package org.wildfly.swarm.jaxrs.client.test;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/hello")
public class GreeterResource {

    @GET
    public String hello(@QueryParam(value="name") String name){
        // Without a name parameter, this returns "Hello, null!".
        return "Hello, " + name +"!";
    }
}
