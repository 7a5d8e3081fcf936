package org.wildfly.swarm.config.security.security_domain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ResourceType;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.security_domain.authentication.LoginModule;

/**
 * Shares the "authentication" type with JaspiAuthentication; the key "classic" set in the
 * constructor is what sets the two apart.
 */
@ResourceType("authentication")
@Implicit
public class ClassicAuthentication {

    public ClassicAuthentication() {
        this.key = "classic";
    }

    public String getKey() {
        return this.key;
    }

    public ClassicAuthenticationResources subresources() {
        return this.subresources;
    }



    /**
     * A list of Login Modules in stacking order that are to be used for authentication.
     *
     * @param value The loginModules
     * @return The Authentication instance to continue configuring.
     */
    public ClassicAuthentication loginModules(final java.util.List<LoginModule> value) {
        // Appends after existing modules, so the order of calls is the stacking order. A null list
        // throws NullPointerException.
        this.subresources().loginModules.addAll(value);
        return this;
    }

    /**
     * A list of Login Modules in stacking order that are to be used for authentication.
     *
     * @param value The loginModule
     * @return The Authentication instance to continue configuring.
     */
    public ClassicAuthentication loginModule(final LoginModule value) {
        // Accepts null and repeated modules without checking.
        this.subresources.loginModules.add(value);
        return this;
    }



    public class ClassicAuthenticationResources {
        @Subresource
        public List<LoginModule> loginModules() { return loginModules; }
        private List<LoginModule> loginModules = new ArrayList<>();
    }


    private ClassicAuthenticationResources subresources = new ClassicAuthenticationResources();
    private String key;
}
