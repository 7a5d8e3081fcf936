package org.wildfly.swarm.config.security.subsystem.securityDomain;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.Implicit;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * Here the key is set by a field initializer rather than a constructor. It is still always
 * "classic".
 */
@Address("/subsystem=security/security-domain=*/jsse=classic")
@Implicit
public class JsseClassic<T extends JsseClassic> {
    /**
     * attribute additional-properties
     *
     * @param additionalProperties attribute value
     * @return this instance when used as a builder
     */
    public T additionalProperties(Map additionalProperties) {
        // Map attributes are stored by reference, not copied, so caller edits after the call show
        // through the getter.
        this.additionalProperties = additionalProperties;
        return (T) this;
    }

    public String getKey() {
        return this.key;
    }

    private String key = "classic";

    private Map additionalProperties;

    /**
     * Each getter is bound to the attribute named in detypedName. An attribute that is never set
     * reads back as null.
     */
    @ModelNodeBinding(detypedName = "additional-properties")
    public Map additionalProperties() {
        return this.additionalProperties;
    }

    /**
     * attribute cipher-suites
     *
     * @param cipherSuites attribute value
     * @return this instance when used as a builder
     */
    public T cipherSuites(String cipherSuites) {
        // Cipher suites are held as one String. Nothing here splits or checks it.
        this.cipherSuites = cipherSuites;
        return (T) this;
    }

    private String cipherSuites;

    @ModelNodeBinding(detypedName = "cipher-suites")
    public String cipherSuites() {
        return this.cipherSuites;
    }

    /**
     * attribute client-alias
     *
     * @param clientAlias attribute value
     * @return this instance when used as a builder
     */
    public T clientAlias(String clientAlias) {
        this.clientAlias = clientAlias;
        return (T) this;
    }

    private String clientAlias;

    @ModelNodeBinding(detypedName = "client-alias")
    public String clientAlias() {
        return this.clientAlias;
    }

    /**
     * attribute client-auth
     *
     * @param clientAuth attribute value
     * @return this instance when used as a builder
     */
    public T clientAuth(Boolean clientAuth) {
        // The type is Boolean rather than boolean, so null (never set) stays distinct from false.
        this.clientAuth = clientAuth;
        return (T) this;
    }

    private Boolean clientAuth;

    @ModelNodeBinding(detypedName = "client-auth")
    public Boolean clientAuth() {
        return this.clientAuth;
    }

    /**
     * attribute key-manager
     *
     * @param keyManager attribute value
     * @return this instance when used as a builder
     */
    public T keyManager(Map keyManager) {
        // keyManager, keystore, trustManager and truststore are untyped Maps. No keys or values
        // are checked here.
        this.keyManager = keyManager;
        return (T) this;
    }

    private Map keyManager;

    @ModelNodeBinding(detypedName = "key-manager")
    public Map keyManager() {
        return this.keyManager;
    }

    /**
     * attribute keystore
     *
     * @param keystore attribute value
     * @return this instance when used as a builder
     */
    public T keystore(Map keystore) {
        this.keystore = keystore;
        return (T) this;
    }

    private Map keystore;

    @ModelNodeBinding(detypedName = "keystore")
    public Map keystore() {
        return this.keystore;
    }

    /**
     * attribute protocols
     *
     * @param protocols attribute value
     * @return this instance when used as a builder
     */
    public T protocols(String protocols) {
        // Like cipherSuites, protocols is one unparsed String.
        this.protocols = protocols;
        return (T) this;
    }

    private String protocols;

    @ModelNodeBinding(detypedName = "protocols")
    public String protocols() {
        return this.protocols;
    }

    /**
     * attribute server-alias
     *
     * @param serverAlias attribute value
     * @return this instance when used as a builder
     */
    public T serverAlias(String serverAlias) {
        this.serverAlias = serverAlias;
        return (T) this;
    }

    private String serverAlias;

    @ModelNodeBinding(detypedName = "server-alias")
    public String serverAlias() {
        return this.serverAlias;
    }

    /**
     * attribute service-auth-token
     *
     * @param serviceAuthToken attribute value
     * @return this instance when used as a builder
     */
    public T serviceAuthToken(String serviceAuthToken) {
        // The token is stored as given, with no check for null or empty.
        this.serviceAuthToken = serviceAuthToken;
        return (T) this;
    }

    private String serviceAuthToken;

    @ModelNodeBinding(detypedName = "service-auth-token")
    public String serviceAuthToken() {
        return this.serviceAuthToken;
    }

    /**
     * attribute trust-manager
     *
     * @param trustManager attribute value
     * @return this instance when used as a builder
     */
    public T trustManager(Map trustManager) {
        this.trustManager = trustManager;
        return (T) this;
    }

    private Map trustManager;

    @ModelNodeBinding(detypedName = "trust-manager")
    public Map trustManager() {
        return this.trustManager;
    }

    /**
     * attribute truststore
     *
     * @param truststore attribute value
     * @return this instance when used as a builder
     */
    public T truststore(Map truststore) {
        this.truststore = truststore;
        return (T) this;
    }

    private Map truststore;

    @ModelNodeBinding(detypedName = "truststore")
    public Map truststore() {
        return this.truststore;
    }

}
