package org.wildfly.swarm.config.security.security_domain;

import java.util.ArrayList;
import java.util.List;

import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ResourceType;
import org.wildfly.config.runtime.Subresource;
import org.wildfly.swarm.config.security.security_domain.authentication.AuthModule;
import org.wildfly.swarm.config.security.security_domain.authentication.LoginModuleStack;

/**
 * Uses the same resource type as ClassicAuthentication; the key "jaspi" set below distinguishes
 * this variant.
 */
@ResourceType("authentication")
@Implicit
public class JaspiAuthentication {

    public JaspiAuthentication() {
        this.key = "jaspi";
    }

    public String getKey() {
        return this.key;
    }

    public JaspiAuthenticationResources subresources() {
        return this.subresources;
    }



    /**
     * A resource used to define lists of login modules to be executed in stacking order.
     *
     * @param value The loginModuleStacks
     * @return The Authentication instance to continue configuring.
     */
    public JaspiAuthentication loginModuleStacks(final java.util.List<LoginModuleStack> value) {
        // Appends to the existing stacks in call order. A null list throws NullPointerException.
        this.subresources().loginModuleStacks.addAll(value);
        return this;
    }

    /**
     * A resource used to define lists of login modules to be executed in stacking order.
     *
     * @param value The loginModuleStack
     * @return The Authentication instance to continue configuring.
     */
    public JaspiAuthentication loginModuleStack(final LoginModuleStack value) {
        // There is no null or duplicate check.
        this.subresources.loginModuleStacks.add(value);
        return this;
    }


    /**
     * A resource used to define authmodules to be executed in stacking order.
     *
     * @param value The authModules
     * @return The Authentication instance to continue configuring.
     */
    public JaspiAuthentication authModules(final java.util.List<AuthModule> value) {
        // Auth modules live in their own list, separate from the login module stacks, so adding to
        // one never touches the other. Call order is the stacking order.
        this.subresources().authModules.addAll(value);
        return this;
    }

    /**
     * A resource used to define authmodules to be executed in stacking order.
     *
     * @param value The authModule
     * @return The Authentication instance to continue configuring.
     */
    public JaspiAuthentication authModule(final AuthModule value) {
        this.subresources.authModules.add(value);
        return this;
    }



    /**
     * Holds two independent lists, each exposed as its own subresource. Both start empty and are
     * never reassigned, so neither is ever null.
     */
    public class JaspiAuthenticationResources {
        @Subresource
        public List<LoginModuleStack> loginModuleStacks() { return loginModuleStacks; }
        private List<LoginModuleStack> loginModuleStacks = new ArrayList<>();

        @Subresource
        public List<AuthModule> authModules() { return authModules; }
        private List<AuthModule> authModules = new ArrayList<>();
    }


    private JaspiAuthenticationResources subresources = new JaspiAuthenticationResources();
    private String key;
}
