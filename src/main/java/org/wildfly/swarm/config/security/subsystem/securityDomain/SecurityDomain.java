package org.wildfly.swarm.config.security.subsystem.securityDomain;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;
import org.wildfly.config.runtime.Subresource;

/**
 * The key fills the security-domain=* wildcard. Each child type below has one slot, held directly
 * rather than in a list.
 */
@Address("/subsystem=security/security-domain=*")
public class SecurityDomain<T extends SecurityDomain> {
    /**
     * attribute cache-type
     *
     * @param cacheType attribute value
     * @return this instance when used as a builder
     */
    public T cacheType(String cacheType) {
        // The value is stored as given and not checked against any allowed set here.
        this.cacheType = cacheType;
        // The cast is unchecked. It returns this same object as T, so builder calls chain with the
        // subclass type.
        return (T) this;
    }

    public String getKey() {
        return this.key;
    }

    private String key;
    private String cacheType;

    @ModelNodeBinding(detypedName = "cache-type")
    public String cacheType() {
        return this.cacheType;
    }

    /**
     * children of type jsse-classic
     *
     * @param jsseClassic resource value
     * @return this instance when used as a builder
     */
    public T jsseClassic(JsseClassic jsseClassic) {
        // Each child setter replaces any earlier value, and passing null clears the slot. Getters
        // return null until set.
        this.jsseClassic = jsseClassic;
        return (T) this;
    }

    private JsseClassic jsseClassic;

    /**
     * The child is returned by reference, so later changes made through it affect this domain's
     * configuration.
     */
    @Subresource
    public JsseClassic jsseClassic() {
        return this.jsseClassic;
    }

    /**
     * children of type authorization-classic
     *
     * @param authorizationClassic resource value
     * @return this instance when used as a builder
     */
    public T authorizationClassic(AuthorizationClassic authorizationClassic) {
        this.authorizationClassic = authorizationClassic;
        return (T) this;
    }

    private AuthorizationClassic authorizationClassic;

    @Subresource
    public AuthorizationClassic authorizationClassic() {
        return this.authorizationClassic;
    }

    /**
     * children of type auditClassic
     *
     * @param auditClassic resource value
     * @return this instance when used as a builder
     */
    public T auditClassic(AuditClassic auditClassic) {
        this.auditClassic = auditClassic;
        return (T) this;
    }

    private AuditClassic auditClassic;

    @Subresource
    public AuditClassic auditClassic() {
        return this.auditClassic;
    }

    /**
     * children of type acl-classic
     *
     * @param aclClassic resource value
     * @return this instance when used as a builder
     */
    public T aclClassic(AclClassic aclClassic) {
        this.aclClassic = aclClassic;
        return (T) this;
    }

    private AclClassic aclClassic;

    @Subresource
    public AclClassic aclClassic() {
        return this.aclClassic;
    }

    /**
     * children of type authenticationJaspi
     *
     * @param authenticationJaspi resource value
     * @return this instance when used as a builder
     */
    public T authenticationJaspi(AuthenticationJaspi authenticationJaspi) {
        // Nothing here stops authenticationJaspi and authenticationClassic from both being set on
        // the same domain.
        this.authenticationJaspi = authenticationJaspi;
        return (T) this;
    }

    private AuthenticationJaspi authenticationJaspi;

    @Subresource
    public AuthenticationJaspi authenticationJaspi() {
        return this.authenticationJaspi;
    }

    /**
     * children of type mappingClassic
     *
     * @param mappingClassic resource value
     * @return this instance when used as a builder
     */
    public T mappingClassic(MappingClassic mappingClassic) {
        this.mappingClassic = mappingClassic;
        return (T) this;
    }

    private MappingClassic mappingClassic;

    @Subresource
    public MappingClassic mappingClassic() {
        return this.mappingClassic;
    }

    /**
     * children of type identityTrustClassic
     *
     * @param identityTrustClassic resource value
     * @return this instance when used as a builder
     */
    public T identityTrustClassic(IdentityTrustClassic identityTrustClassic) {
        this.identityTrustClassic = identityTrustClassic;
        return (T) this;
    }

    private IdentityTrustClassic identityTrustClassic;

    @Subresource
    public IdentityTrustClassic identityTrustClassic() {
        return this.identityTrustClassic;
    }

    /**
     * children of type authenticationClassic
     *
     * @param authenticationClassic resource value
     * @return this instance when used as a builder
     */
    public T authenticationClassic(AuthenticationClassic authenticationClassic) {
        this.authenticationClassic = authenticationClassic;
        return (T) this;
    }

    private AuthenticationClassic authenticationClassic;

    @Subresource
    public AuthenticationClassic authenticationClassic() {
        return this.authenticationClassic;
    }

    /**
     * The domain name is required at construction and never changed afterwards. It is not checked
     * for null or empty.
     */
    public SecurityDomain(String key) {
        this.key = key;
    }

}
