package org.mule.extension.kerberos.api;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import org.mule.extension.http.api.request.proxy.HttpProxyConfig;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.http.api.client.proxy.AuthHeaderFactory;
import org.mule.sdk.api.annotation.param.RuntimeVersion;

/**
 * Kerberos/SPNEGO proxy authentication configuration for HTTP proxy connections.
 *
 * <p>
 * This configuration implements the {@link HttpProxyConfig} interface and requires
 * applications to use the Netty HTTP service.
 * </p>
 *
 * <h3>Usage Example:</h3>
 *
 * <pre>{@code
 * <kerberos:proxy-authentication host="proxy.example" port="8080"
 *                                principal="service@REALM.COM" realm="REALM.COM"
 *                                keytabPath="/opt/mule/conf/service.keytab" preemptive="false"/>
 * }</pre>
 */

@Alias("proxy-authentication")
@TypeDsl(allowTopLevelDefinition = true)
public class KerberosProxyAuthentication implements HttpProxyConfig, Initialisable {

    /**
     * Proxy Host
     */
    @Parameter
    @Expression(NOT_SUPPORTED)
    private String host;

    /**
     * Proxy Port
     */
    @Parameter
    @Expression(NOT_SUPPORTED)
    private int port;

    /**
     * Kerberos principal
     */
    @Parameter
    @Expression(NOT_SUPPORTED)
    private String principal;
    /**
     * Kerberos realm
     */
    @Parameter
    @Expression(NOT_SUPPORTED)
    private String realm;
    /**
     * Use Ticket cache instead of keytab
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(NOT_SUPPORTED)
    @DisplayName("Use Ticket Cache")
    private boolean useTicketCache = false;
    /**
     * Path to the keytab file used for Kerberos authentication
     */
    @Parameter
    @Optional
    @Expression(NOT_SUPPORTED)
    @DisplayName("Keytab Path")
    @Path(acceptedFileExtensions = "keytab")
    private String keytabPath;
    /**
     * Ticket cache path
     */
    @Parameter
    @Optional
    @Expression(NOT_SUPPORTED)
    @DisplayName("Ticket Cache Path")
    private String ticketCachePath;
    /**
     * Non-proxy hosts
     */
    @Parameter
    @Optional
    @Expression(NOT_SUPPORTED)
    private String nonProxyHosts;
    /**
     * Service type
     */
    @Parameter
    @Optional(defaultValue = "HTTP")
    @Expression(NOT_SUPPORTED)
    @DisplayName("Service Type")
    private String serviceType = "HTTP";
    /**
     * Use Preemptive auth
     */
    @Parameter
    @Optional(defaultValue = "false")
    @Expression(NOT_SUPPORTED)
    @DisplayName("Preemptive Authentication")
    private boolean preemptive = false;

    /**
     * Filled in by the runtime. It may be null, so isMuleVersionAtLeast falls back to the
     * "mule.version" property.
     */
    @RuntimeVersion
    private MuleVersion muleVersion;

    /**
     * @return the proxy host address
     */
    public String getHost() {
        // Besides being the connect target, the host forms the host part of the service principal.
        return host;
    }

    /**
     * @return the proxy port number
     */
    public int getPort() {
        // The port is not part of the service principal.
        return port;
    }

    /**
     * @return the Kerberos principal name
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @return the Kerberos realm
     */
    public String getRealm() {
        return realm;
    }

    /**
     * @return true if ticket cache should be used instead of keytab
     */
    public boolean isUseTicketCache() {
        // When true, this takes precedence over keytabPath, and ticketCachePath is passed on as
        // is.
        return useTicketCache;
    }

    /**
     * @return the path to the keytab file
     */
    public String getKeytabPath() {
        // This is required when useTicketCache is false. It is checked only when the first
        // handshake authenticates, not during initialise(), so a missing path surfaces as a failed
        // header future.
        return keytabPath;
    }

    /**
     * @return the path to the ticket cache
     */
    public String getTicketCachePath() {
        return ticketCachePath;
    }

    /**
     * @return the non-proxy hosts pattern
     */
    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    /**
     * @return the service type (e.g., "HTTP")
     */
    public String getServiceType() {
        // This forms the first part of the service principal, "<serviceType>/<host>@<realm>".
        return serviceType;
    }

    /**
     * @return true if preemptive authentication should be used
     */
    public boolean isPreemptive() {
        // When false, a header is produced only for a response carrying a Negotiate challenge.
        return preemptive;
    }

    /**
     * Creates a new {@link AuthHeaderFactory} for generating Kerberos authentication headers.
     * <p>
     * The header factory supports both predefined (preemptive) and challenge-based (reactive)
     * authentication, depending on the configuration.
     * </p>
     *
     * @return a new {@link KerberosAuthHeaderFactory} instance configured for this authentication setup
     */
    @Override
    public AuthHeaderFactory getAuthHeaderFactory() {
        // Each call returns a new factory with its own GSS context, so handshakes never share
        // context state. This configuration is shared by all of them.
        return new KerberosAuthHeaderFactory(this);
    }

    /**
     * Returns null because this implementation doesn't support username-based authentication.
     * Kerberos authentication uses keys/tickets rather than username/password credentials.
     * <p>
     * This implementation handles username-less proxy authentication methods.
     * </p>
     *
     * @return always null
     */
    @Override
    public String getUsername() {
        return null;
    }

    /**
     * Returns null because this implementation doesn't support password-based authentication.
     * Kerberos authentication uses keys/tickets rather than username/password credentials.
     * <p>
     * This implementation handles username-less proxy authentication methods.
     * </p>
     *
     * @return always null
     */
    @Override
    public String getPassword() {
        return null;
    }


    /**
     * Setter for <code>host</code> element
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Setter for <code>port</code> element
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Setter for <code>principal</code> element
     */

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    /**
     * Setter for <code>realm</code> element
     */

    public void setRealm(String realm) {
        this.realm = realm;
    }

    /**
     * Setter for <code>useTicketCache</code> element
     */
    public void setUseTicketCache(boolean useTicketCache) {
        this.useTicketCache = useTicketCache;
    }

    /**
     * Setter for <code>keytabPath</code> element
     */
    public void setKeytabPath(String keytabPath) {
        this.keytabPath = keytabPath;
    }

    /**
     * Setter for <code>ticketCachePath</code> element
     */
    public void setTicketCachePath(String ticketCachePath) {
        this.ticketCachePath = ticketCachePath;
    }

    /**
     * Setter for <code>nonProxyHosts</code> element
     */
    public void setNonProxyHosts(String nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
    }

    /**
     * Setter for <code>serviceType</code> element
     */
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Setter for <code>preemptive</code> element
     */
    public void setPreemptive(boolean preemptive) {
        this.preemptive = preemptive;
    }

    /**
     * Secure toString implementation that excludes sensitive credential information.
     * <p>
     * Supports debugging while preventing leakage of sensitive configuration details
     * such as principals, keytab paths, or realm information.
     * </p>
     *
     * @return sanitized string representation
     */
    @Override
    public String toString() {
        // Only host and port appear. Principal, realm and both paths are left out.
        return "KerberosProxyAuthentication[" +
                host + ":" + port +
                "][REDACTED for security]";
    }


    /**
     * Initializes the Kerberos proxy configuration and validates the Mule runtime environment.
     */
    @Override
    public void initialise() throws InitialisationException {
        validateHttpServiceImplementation();
    }

    /**
     * Validates that the HTTP service implementation is compatible with Kerberos proxy authentication.
     */
    private void validateHttpServiceImplementation() throws InitialisationException {
        String httpServiceImpl = System.getProperty("mule.http.service.implementation");
        // An unknown or unparseable runtime version yields false, so the stricter pre-4.11 rules
        // apply.
        boolean isMule411orNewer = isMuleVersionAtLeast("4.11");

        if (isMule411orNewer) {
            // On 4.11 or newer, an unset or blank property is accepted. Any other value must equal
            // "NETTY" ignoring case, and it is not trimmed first, so " netty" is rejected.
            if (httpServiceImpl != null && !httpServiceImpl.trim().isEmpty() && !"NETTY".equalsIgnoreCase(httpServiceImpl)) {
                throw new InitialisationException(createStaticMessage("Invalid HTTP service implementation '%s'. Kerberos proxy requires Netty. Either remove the property or set it to 'NETTY'.", httpServiceImpl), this);
            }
        } else {
            // Before 4.11, or when the version is unknown, the property must be set explicitly.
            if (httpServiceImpl == null) {
                throw new InitialisationException(createStaticMessage("Kerberos proxy requires Netty HTTP service. Set 'mule.http.service.implementation=NETTY' or upgrade to Mule 4.11+."), this);
            }
            // Here a blank value is rejected too, because it does not equal "NETTY".
            if (!"NETTY".equalsIgnoreCase(httpServiceImpl)) {
                throw new InitialisationException(createStaticMessage("Invalid HTTP service implementation '%s'. Kerberos proxy requires Netty. Set to 'NETTY' or upgrade to Mule 4.11+.", httpServiceImpl), this);
            }
        }
    }

    /**
     * Checks if the Mule runtime version is at least the specified version.
     *
     * @param baseVersion the version to check against
     * @return true if current Mule version is at least the specified version, false otherwise
     */
    private boolean isMuleVersionAtLeast(String baseVersion) {
        // The injected runtime version takes priority over the system property.
        if (muleVersion != null) {
            return muleVersion.atLeastBase(baseVersion);
        } else {
            String versionProperty = System.getProperty("mule.version");
            if (versionProperty != null && !versionProperty.isEmpty()) {
                // An unparseable property value is treated the same as a missing one and yields
                // false.
                try {
                    MuleVersion version = new MuleVersion(versionProperty);
                    return version.atLeastBase(baseVersion);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }
}
