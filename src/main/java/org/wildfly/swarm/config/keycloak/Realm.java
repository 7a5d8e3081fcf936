/*
 * Models one realm child of the keycloak subsystem, addressed under the keycloak subsystem with
 * the realm wildcard standing for its key. Each attribute is a nullable boxed field with a getter
 * bound by ModelNodeBinding to a hyphenated model name, and a fluent setter that returns the self
 * type T. Setters report changes through PropertyChangeSupport, but only after a listener has been
 * added, because the support object is created on first registration. Every field stays null until
 * its setter is called.
 */
package org.wildfly.swarm.config.keycloak;

import org.wildfly.swarm.config.runtime.Address;
import org.wildfly.swarm.config.runtime.AttributeDocumentation;
import org.wildfly.swarm.config.runtime.Keyed;
import org.wildfly.swarm.config.runtime.ModelNodeBinding;
import org.wildfly.swarm.config.runtime.ResourceType;

@Address("/subsystem=keycloak/realm=*")
@ResourceType( "realm" )
public class Realm<T extends Realm<T>> implements Keyed {

    /**
     * Stores the key only and leaves pcs null, so setters fire no events until
     * addPropertyChangeListener is called. The key is not checked, and a null key makes the lookup
     * by key in Keycloak's resource holder throw.
     */
    public Realm(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    /**
     * Creates the change support on first use. Since every setter tests pcs for null, registering
     * a listener is what turns event firing on for the whole object.
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        if (null == this.pcs) {
            this.pcs = new java.beans.PropertyChangeSupport(this);
        }
        this.pcs.addPropertyChangeListener(listener);
    }

    /**
     * Does nothing when no listener was ever added, since pcs is then still null.
     */
    public void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
        if (this.pcs != null) {
            this.pcs.removePropertyChangeListener(listener);
        }
    }

    private String key;

    /**
     * Shared by all setters. It stays null until a listener is registered, and once created it is
     * never reset, even after every listener is removed.
     */
    private java.beans.PropertyChangeSupport pcs;
    @AttributeDocumentation("SSL Setting")
    private Boolean allowAnyHostname;

    /**
     * Binds the getter to the hyphenated name allow-any-hostname, whereas the property name used
     * in change events is the camel-case field name.
     */
    @ModelNodeBinding( detypedName = "allow-any-hostname" )
    public Boolean allowAnyHostname() {
        return this.allowAnyHostname;
    }

    /**
     * Captures the old value before assignment so the event carries both values.
     * PropertyChangeSupport skips the event when old and new are equal and non-null, so setting
     * true twice fires once, while setting null over null still fires.
     */
    @SuppressWarnings("unchecked")
    public T allowAnyHostname(Boolean value) {
        Object old = this.allowAnyHostname;
        this.allowAnyHostname = value;
        if (this.pcs != null) {
            // Listeners registered for a single property would need this literal, which is the
            // field name rather than the hyphenated model name.
            this.pcs.firePropertyChange("allowAnyHostname", old, this.allowAnyHostname);
        }
        // Returns this cast unchecked to T, so chained calls keep a subclass's type.
        return (T) this;

    }
    @AttributeDocumentation("Refresh token on every single web request")
    private Boolean alwaysRefreshToken;

    @ModelNodeBinding( detypedName = "always-refresh-token" )
    public Boolean alwaysRefreshToken() {
        return this.alwaysRefreshToken;
    }

    @SuppressWarnings("unchecked")
    public T alwaysRefreshToken(Boolean value) {
        Object old = this.alwaysRefreshToken;
        this.alwaysRefreshToken = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("alwaysRefreshToken", old, this.alwaysRefreshToken);
        }
        return (T) this;

    }
    /**
     * Kept as an unparsed string, with no format check here, so any text is stored as given.
     */
    @AttributeDocumentation("Base URL of the Realm Auth Server")
    private String authServerUrl;

    @ModelNodeBinding( detypedName = "auth-server-url" )
    public String authServerUrl() {
        return this.authServerUrl;
    }

    @SuppressWarnings("unchecked")
    public T authServerUrl(String value) {
        Object old = this.authServerUrl;
        this.authServerUrl = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("authServerUrl", old, this.authServerUrl);
        }
        return (T) this;

    }
    /**
     * Separate from authServerUrl: each has its own field and event, and setting one never changes
     * the other.
     */
    @AttributeDocumentation("URL to use to make background calls to auth server")
    private String authServerUrlForBackendRequests;

    @ModelNodeBinding( detypedName = "auth-server-url-for-backend-requests" )
    public String authServerUrlForBackendRequests() {
        return this.authServerUrlForBackendRequests;
    }

    @SuppressWarnings("unchecked")
    public T authServerUrlForBackendRequests(String value) {
        Object old = this.authServerUrlForBackendRequests;
        this.authServerUrlForBackendRequests = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("authServerUrlForBackendRequests", old, this.authServerUrlForBackendRequests);
        }
        return (T) this;

    }
    /**
     * Another three-state Boolean; null is distinct from false and is what the getter returns
     * until the setter runs.
     */
    @AttributeDocumentation("autodetect bearer-only requests")
    private Boolean autodetectBearerOnly;

    @ModelNodeBinding( detypedName = "autodetect-bearer-only" )
    public Boolean autodetectBearerOnly() {
        return this.autodetectBearerOnly;
    }

    @SuppressWarnings("unchecked")
    public T autodetectBearerOnly(Boolean value) {
        Object old = this.autodetectBearerOnly;
        this.autodetectBearerOnly = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("autodetectBearerOnly", old, this.autodetectBearerOnly);
        }
        return (T) this;

    }
    /**
     * Stored and returned as a plain String like any other attribute, and its old and new values
     * are both passed to listeners in the change event.
     */
    @AttributeDocumentation("n/a")
    private String clientKeyPassword;

    @ModelNodeBinding( detypedName = "client-key-password" )
    public String clientKeyPassword() {
        return this.clientKeyPassword;
    }

    @SuppressWarnings("unchecked")
    public T clientKeyPassword(String value) {
        Object old = this.clientKeyPassword;
        this.clientKeyPassword = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("clientKeyPassword", old, this.clientKeyPassword);
        }
        return (T) this;

    }
    /**
     * A plain string like truststore. Nothing here links it to clientKeyPassword or
     * clientKeystorePassword, so each must be set by its own call.
     */
    @AttributeDocumentation("n/a")
    private String clientKeystore;

    @ModelNodeBinding( detypedName = "client-keystore" )
    public String clientKeystore() {
        return this.clientKeystore;
    }

    @SuppressWarnings("unchecked")
    public T clientKeystore(String value) {
        Object old = this.clientKeystore;
        this.clientKeystore = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("clientKeystore", old, this.clientKeystore);
        }
        return (T) this;

    }
    @AttributeDocumentation("n/a")
    private String clientKeystorePassword;

    @ModelNodeBinding( detypedName = "client-keystore-password" )
    public String clientKeystorePassword() {
        return this.clientKeystorePassword;
    }

    @SuppressWarnings("unchecked")
    public T clientKeystorePassword(String value) {
        Object old = this.clientKeystorePassword;
        this.clientKeystorePassword = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("clientKeystorePassword", old, this.clientKeystorePassword);
        }
        return (T) this;

    }
    /**
     * Boxed Integer, so an unset value is null. There is no range check, so zero or negative sizes
     * are accepted and stored.
     */
    @AttributeDocumentation("Connection pool size for the client used by the adapter")
    private Integer connectionPoolSize;

    @ModelNodeBinding( detypedName = "connection-pool-size" )
    public Integer connectionPoolSize() {
        return this.connectionPoolSize;
    }

    @SuppressWarnings("unchecked")
    public T connectionPoolSize(Integer value) {
        Object old = this.connectionPoolSize;
        this.connectionPoolSize = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("connectionPoolSize", old, this.connectionPoolSize);
        }
        return (T) this;

    }
    /**
     * Held as one string rather than a list, and no splitting of multiple header names happens in
     * this class.
     */
    @AttributeDocumentation("CORS allowed headers")
    private String corsAllowedHeaders;

    @ModelNodeBinding( detypedName = "cors-allowed-headers" )
    public String corsAllowedHeaders() {
        return this.corsAllowedHeaders;
    }

    @SuppressWarnings("unchecked")
    public T corsAllowedHeaders(String value) {
        Object old = this.corsAllowedHeaders;
        this.corsAllowedHeaders = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("corsAllowedHeaders", old, this.corsAllowedHeaders);
        }
        return (T) this;

    }
    @AttributeDocumentation("CORS allowed methods")
    private String corsAllowedMethods;

    @ModelNodeBinding( detypedName = "cors-allowed-methods" )
    public String corsAllowedMethods() {
        return this.corsAllowedMethods;
    }

    @SuppressWarnings("unchecked")
    public T corsAllowedMethods(String value) {
        Object old = this.corsAllowedMethods;
        this.corsAllowedMethods = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("corsAllowedMethods", old, this.corsAllowedMethods);
        }
        return (T) this;

    }
    @AttributeDocumentation("CORS exposed headers")
    private String corsExposedHeaders;

    @ModelNodeBinding( detypedName = "cors-exposed-headers" )
    public String corsExposedHeaders() {
        return this.corsExposedHeaders;
    }

    @SuppressWarnings("unchecked")
    public T corsExposedHeaders(String value) {
        Object old = this.corsExposedHeaders;
        this.corsExposedHeaders = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("corsExposedHeaders", old, this.corsExposedHeaders);
        }
        return (T) this;

    }
    /**
     * Stored without unit conversion or bounds. A caller that auto-unboxes the getter result to
     * int gets NullPointerException while it is unset.
     */
    @AttributeDocumentation("CORS max-age header")
    private Integer corsMaxAge;

    @ModelNodeBinding( detypedName = "cors-max-age" )
    public Integer corsMaxAge() {
        return this.corsMaxAge;
    }

    @SuppressWarnings("unchecked")
    public T corsMaxAge(Integer value) {
        Object old = this.corsMaxAge;
        this.corsMaxAge = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("corsMaxAge", old, this.corsMaxAge);
        }
        return (T) this;

    }
    /**
     * Boolean rather than boolean gives three states: true, false and null for not set. Callers
     * unboxing the getter result must handle null.
     */
    @AttributeDocumentation("Adapter will not use a trust manager when making adapter HTTPS requests")
    private Boolean disableTrustManager;

    @ModelNodeBinding( detypedName = "disable-trust-manager" )
    public Boolean disableTrustManager() {
        return this.disableTrustManager;
    }

    @SuppressWarnings("unchecked")
    public T disableTrustManager(Boolean value) {
        Object old = this.disableTrustManager;
        this.disableTrustManager = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("disableTrustManager", old, this.disableTrustManager);
        }
        return (T) this;

    }
    @AttributeDocumentation("Enable Keycloak CORS support")
    private Boolean enableCors;

    @ModelNodeBinding( detypedName = "enable-cors" )
    public Boolean enableCors() {
        return this.enableCors;
    }

    @SuppressWarnings("unchecked")
    public T enableCors(Boolean value) {
        Object old = this.enableCors;
        this.enableCors = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("enableCors", old, this.enableCors);
        }
        return (T) this;

    }
    @AttributeDocumentation("Enable secure URL that exposes access token")
    private Boolean exposeToken;

    @ModelNodeBinding( detypedName = "expose-token" )
    public Boolean exposeToken() {
        return this.exposeToken;
    }

    @SuppressWarnings("unchecked")
    public T exposeToken(Boolean value) {
        Object old = this.exposeToken;
        this.exposeToken = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("exposeToken", old, this.exposeToken);
        }
        return (T) this;

    }
    @AttributeDocumentation("disable query parameter parsing for access_token")
    private Boolean ignoreOauthQueryParameter;

    @ModelNodeBinding( detypedName = "ignore-oauth-query-parameter" )
    public Boolean ignoreOauthQueryParameter() {
        return this.ignoreOauthQueryParameter;
    }

    @SuppressWarnings("unchecked")
    public T ignoreOauthQueryParameter(Boolean value) {
        Object old = this.ignoreOauthQueryParameter;
        this.ignoreOauthQueryParameter = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("ignoreOauthQueryParameter", old, this.ignoreOauthQueryParameter);
        }
        return (T) this;

    }
    /**
     * A plain string naming a token attribute; no lookup or validation happens when it is set.
     */
    @AttributeDocumentation("token attribute to use to set Principal name")
    private String principalAttribute;

    @ModelNodeBinding( detypedName = "principal-attribute" )
    public String principalAttribute() {
        return this.principalAttribute;
    }

    @SuppressWarnings("unchecked")
    public T principalAttribute(String value) {
        Object old = this.principalAttribute;
        this.principalAttribute = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("principalAttribute", old, this.principalAttribute);
        }
        return (T) this;

    }
    /**
     * Stored exactly as given; no key parsing or validation happens in this class.
     */
    @AttributeDocumentation("Public key of the realm")
    private String realmPublicKey;

    @ModelNodeBinding( detypedName = "realm-public-key" )
    public String realmPublicKey() {
        return this.realmPublicKey;
    }

    @SuppressWarnings("unchecked")
    public T realmPublicKey(String value) {
        Object old = this.realmPublicKey;
        this.realmPublicKey = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("realmPublicKey", old, this.realmPublicKey);
        }
        return (T) this;

    }
    /**
     * Set independently of registerNodePeriod; nothing here ties one value to the other.
     */
    @AttributeDocumentation("Cluster setting")
    private Boolean registerNodeAtStartup;

    @ModelNodeBinding( detypedName = "register-node-at-startup" )
    public Boolean registerNodeAtStartup() {
        return this.registerNodeAtStartup;
    }

    @SuppressWarnings("unchecked")
    public T registerNodeAtStartup(Boolean value) {
        Object old = this.registerNodeAtStartup;
        this.registerNodeAtStartup = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("registerNodeAtStartup", old, this.registerNodeAtStartup);
        }
        return (T) this;

    }
    /**
     * An Integer with no unit or range enforced here; the value passes straight into the field and
     * the event.
     */
    @AttributeDocumentation("how often to re-register node")
    private Integer registerNodePeriod;

    @ModelNodeBinding( detypedName = "register-node-period" )
    public Integer registerNodePeriod() {
        return this.registerNodePeriod;
    }

    @SuppressWarnings("unchecked")
    public T registerNodePeriod(Integer value) {
        Object old = this.registerNodePeriod;
        this.registerNodePeriod = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("registerNodePeriod", old, this.registerNodePeriod);
        }
        return (T) this;

    }
    /**
     * Not checked against the values named in its documentation, so any string or null is stored
     * unchanged.
     */
    @AttributeDocumentation("Specify if SSL is required (valid values are all, external and none)")
    private String sslRequired;

    @ModelNodeBinding( detypedName = "ssl-required" )
    public String sslRequired() {
        return this.sslRequired;
    }

    @SuppressWarnings("unchecked")
    public T sslRequired(String value) {
        Object old = this.sslRequired;
        this.sslRequired = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("sslRequired", old, this.sslRequired);
        }
        return (T) this;

    }
    /**
     * Also free-form; the setter does not restrict it to cookie or session.
     */
    @AttributeDocumentation("cookie or session storage for auth session data")
    private String tokenStore;

    @ModelNodeBinding( detypedName = "token-store" )
    public String tokenStore() {
        return this.tokenStore;
    }

    @SuppressWarnings("unchecked")
    public T tokenStore(String value) {
        Object old = this.tokenStore;
        this.tokenStore = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("tokenStore", old, this.tokenStore);
        }
        return (T) this;

    }
    /**
     * Holds the truststore location as a string only; no file is opened or checked when it is set.
     */
    @AttributeDocumentation("Truststore used for adapter client HTTPS requests")
    private String truststore;

    @ModelNodeBinding( detypedName = "truststore" )
    public String truststore() {
        return this.truststore;
    }

    @SuppressWarnings("unchecked")
    public T truststore(String value) {
        Object old = this.truststore;
        this.truststore = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("truststore", old, this.truststore);
        }
        return (T) this;

    }
    /**
     * Paired with truststore by meaning only; setting one leaves the other unchanged.
     */
    @AttributeDocumentation("Password of the Truststore")
    private String truststorePassword;

    @ModelNodeBinding( detypedName = "truststore-password" )
    public String truststorePassword() {
        return this.truststorePassword;
    }

    /**
     * Like the other setters, this fires only when a listener exists, and it returns T so a chain
     * can end or continue here.
     */
    @SuppressWarnings("unchecked")
    public T truststorePassword(String value) {
        Object old = this.truststorePassword;
        this.truststorePassword = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("truststorePassword", old, this.truststorePassword);
        }
        return (T) this;

    }

}
