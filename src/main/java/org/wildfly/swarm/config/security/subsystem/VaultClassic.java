package org.wildfly.swarm.config.security.subsystem;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * The key is fixed to "classic" to match the last segment of the address. No constructor or setter
 * can change it.
 */
@Address("/subsystem=security/vault=classic")
@Implicit
public class VaultClassic<T extends VaultClassic> {
    /**
     * attribute code
     *
     * @param code attribute value
     * @return this instance when used as a builder
     */
    public T code(String code) {
        this.code = code;
        return (T) this;
    }

    public String getKey() {
        return this.key;
    }

    private String key = "classic";
    private String code;

    @ModelNodeBinding(detypedName = "code")
    public String code() {
        return this.code;
    }

    /**
     * attribute vault-options
     *
     * @param vaultOptions attribute value
     * @return this instance when used as a builder
     */
    public T vaultOptions(Map vaultOptions) {
        // The map is kept by reference, not copied, so later edits by the caller show through
        // vaultOptions().
        this.vaultOptions = vaultOptions;
        return (T) this;
    }

    private Map vaultOptions;

    @ModelNodeBinding(detypedName = "vault-options")
    public Map vaultOptions() {
        return this.vaultOptions;
    }

}
