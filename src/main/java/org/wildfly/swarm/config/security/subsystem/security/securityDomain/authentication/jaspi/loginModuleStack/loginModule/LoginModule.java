package org.wildfly.swarm.config.security.subsystem.security.securityDomain.authentication.jaspi.loginModuleStack.loginModule;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * The key fills only the last wildcard, login-module=*. This class sets nothing for the other
 * wildcards in the address.
 */
@Address("/subsystem=security/security-domain=*/authentication=jaspi/login-module-stack=*/login-module=*")
public class LoginModule<T extends LoginModule> {
    /**
     * attribute code
     *
     * @param code attribute value
     * @return this instance when used as a builder
     */
    public T code(String code) {
        this.code = code;
        // The cast is unchecked. It returns this same object typed as T, so chained builder calls
        // keep the subclass type.
        return (T) this;
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private String code;

    @ModelNodeBinding(detypedName = "code")
    public String code() {
        return this.code;
    }

    /**
     * attribute flag
     *
     * @param flag attribute value
     * @return this instance when used as a builder
     */
    public T flag(String flag) {
        this.flag = flag;
        return (T) this;
    }

    private String flag;

    @ModelNodeBinding(detypedName = "flag")
    public String flag() {
        return this.flag;
    }

    /**
     * attribute module
     *
     * @param module attribute value
     * @return this instance when used as a builder
     */
    public T module(String module) {
        this.module = module;
        return (T) this;
    }

    private String module;

    @ModelNodeBinding(detypedName = "module")
    public String module() {
        return this.module;
    }

    /**
     * attribute module-options
     *
     * @param moduleOptions attribute value
     * @return this instance when used as a builder
     */
    public T moduleOptions(Map moduleOptions) {
        // The map is stored by reference, not copied.
        this.moduleOptions = moduleOptions;
        return (T) this;
    }

    private Map moduleOptions;

    @ModelNodeBinding(detypedName = "module-options")
    public Map moduleOptions() {
        return this.moduleOptions;
    }

    /**
     * The key is required here and stored as given. Null, empty or duplicate names are not
     * rejected.
     */
    public LoginModule(String key) {
        this.key = key;
    }

}
