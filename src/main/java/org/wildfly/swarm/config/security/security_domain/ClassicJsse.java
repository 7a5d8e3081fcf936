/*
 * Holds the JSSE settings of a security domain as one fixed resource whose key is always
 * "classic". Each attribute has a getter, annotated with ModelNodeBinding to tie it to its
 * hyphenated detyped name, and a setter of the same name that stores the value and returns this so
 * calls can be chained. Every attribute stays null until its setter is called, so callers can tell
 * an unset value from one set on purpose.
 */
package org.wildfly.swarm.config.security.security_domain;

import java.util.Map;

import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.ResourceType;

@ResourceType("jsse")
@Implicit
public class ClassicJsse{

    /**
     * The key is set only by its field initializer and no method changes it, so this always
     * returns "classic".
     */
    public String getKey() {
        return this.key;
    }






    /**
     * Returns null until the setter is called; the raw Map holds whatever entries the caller put
     * in it.
     */
    @ModelNodeBinding(
            detypedName = "additional-properties"
    )
    public Map additionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later changes to that map show up
     * here.
     */
    public ClassicJsse additionalProperties(Map value) {
        this.additionalProperties = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "cipher-suites"
    )
    public String cipherSuites() {
        return this.cipherSuites;
    }

    public ClassicJsse cipherSuites(String value) {
        this.cipherSuites = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "client-alias"
    )
    public String clientAlias() {
        return this.clientAlias;
    }

    public ClassicJsse clientAlias(String value) {
        this.clientAlias = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "client-auth"
    )
    public Boolean clientAuth() {
        return this.clientAuth;
    }

    /**
     * Passing null clears the setting back to unset.
     */
    public ClassicJsse clientAuth(Boolean value) {
        this.clientAuth = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "key-manager"
    )
    public Map keyManager() {
        return this.keyManager;
    }

    public ClassicJsse keyManager(Map value) {
        this.keyManager = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "keystore"
    )
    public Map keystore() {
        return this.keystore;
    }

    public ClassicJsse keystore(Map value) {
        this.keystore = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "protocols"
    )
    public String protocols() {
        return this.protocols;
    }

    public ClassicJsse protocols(String value) {
        this.protocols = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "server-alias"
    )
    public String serverAlias() {
        return this.serverAlias;
    }

    public ClassicJsse serverAlias(String value) {
        this.serverAlias = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "service-auth-token"
    )
    public String serviceAuthToken() {
        return this.serviceAuthToken;
    }

    public ClassicJsse serviceAuthToken(String value) {
        this.serviceAuthToken = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "trust-manager"
    )
    public Map trustManager() {
        return this.trustManager;
    }

    public ClassicJsse trustManager(Map value) {
        this.trustManager = value;
        return this;
    }

    @ModelNodeBinding(
            detypedName = "truststore"
    )
    public Map truststore() {
        return this.truststore;
    }

    public ClassicJsse truststore(Map value) {
        this.truststore = value;
        return this;
    }


    /**
     * There is no constructor, so this initializer is what fixes the key; the other fields default
     * to null.
     */
    private String key = "classic";
    private Map additionalProperties;
    private String cipherSuites;
    private String clientAlias;
    private Boolean clientAuth;
    private Map keyManager;
    private Map keystore;
    private String protocols;
    private String serverAlias;
    private String serviceAuthToken;
    private Map trustManager;
    private Map truststore;
}
