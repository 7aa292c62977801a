/*
 * Shared base for the encrypted LDAP connection strategies. Subclasses only choose the
 * ConnectionService, while this class holds the injected credentials, advanced settings and trust
 * store groups. connect copies all three groups into a SecuredParamsBundle and passes it to that
 * service. disconnect and validate act on the connection the service returned. The service is set
 * once through the constructor and must be present before connect runs, since connect calls it
 * directly.
 */
package org.mule.extension.ldap.internal.connection.provider;

import org.mule.connectors.commons.template.connection.ConnectorConnectionProvider;
import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedParameterGroup;
import org.mule.extension.ldap.api.parameters.BasicAuthParameterGroup;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.connection.parameters.CustomTrustStoreParameterGroup;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.parameters.bundle.SecuredParamsBundle;
import org.mule.extension.ldap.internal.service.connection.ConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecureConnectionProvider extends ConnectorConnectionProvider<LDAPConnection>
        implements ConnectionProvider<LDAPConnection> {

    private static final Logger logger = LoggerFactory.getLogger(SSLConnectionProvider.class);

    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private BasicAuthParameterGroup basicAuthParams;

    @ParameterGroup(name = "Advanced")
    @Placement(order = 2)
    private BasicAuthAdvancedParameterGroup basicAuthAdvancedParams;

    /**
     * Carries the optional trust store path and password into the bundle built by connect, next to
     * the credentials.
     */
    @ParameterGroup(name = "Custom Trust Store")
    @Placement(order = 3)
    private CustomTrustStoreParameterGroup customTrustStoreParameterGroup;

    /**
     * Encapsulates the logic for validating and creating the connection for every strategy
     */
    protected ConnectionService connectionService;


    /**
     * Protected, so only a subclass picks the strategy. Both the SSL and TLS providers pass a
     * service named after their own alias.
     */
    protected SecureConnectionProvider(final ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * Each call builds a new secured bundle, so changes made through the setters are seen by the
     * next connection.
     */
    @Override
    public LDAPConnection connect() throws ConnectionException {
        final SecuredParamsBundle securedParamsBundle = new SecuredParamsBundle();
        securedParamsBundle.setBasicAuthParams(this.basicAuthParams);
        securedParamsBundle.setBasicAuthAdvancedParams(this.basicAuthAdvancedParams);
        securedParamsBundle.setCustomTrustStoreParameterGroup(this.customTrustStoreParameterGroup);
        return this.connectionService.connect(securedParamsBundle);
    }

    @Override
    public void disconnect(final LDAPConnection ldapConnection) {
        // Errors while closing are logged at debug level and swallowed, so a failed close does not
        // fail the runtime's cleanup.
        try {
            ldapConnection.disconnect();
        } catch (final LDAPException e) {
            logger.debug("Error while executing disconnect method : {}, {} ", e.getMessage(), e);
        }
    }

    @Override
    public ConnectionValidationResult validate(final LDAPConnection ldapConnection) {
        // Catches every exception, so a broken connection yields a failure result with the
        // exception's message instead of throwing.
        try {
            ldapConnection.validate();
            return ConnectionValidationResult.success();
        } catch (final Exception e) {
            return ConnectionValidationResult.failure(e.getMessage(), e);
        }
    }

    /**
     * Setters let the groups be supplied without injection. connect reads them again each time it
     * runs.
     */
    public void setBasicAuthParams(final BasicAuthParameterGroup basicAuthParams) {
        this.basicAuthParams = basicAuthParams;
    }

    public void setBasicAuthAdvancedParams(BasicAuthAdvancedParameterGroup basicAuthAdvancedParams) {
        this.basicAuthAdvancedParams = basicAuthAdvancedParams;
    }

    public void setCustomTrustStoreParameterGroup(CustomTrustStoreParameterGroup customTrustStoreParameterGroup) {
        this.customTrustStoreParameterGroup = customTrustStoreParameterGroup;
    }

}
