/*
 * Opens LDAP connections with plain username and password authentication for the runtime's
 * connection management. The runtime injects the two parameter groups. connect packs them into a
 * bundle and hands it to a connection service created with the basic strategy name. disconnect and
 * validate act only on the connection that service returned. The setters let both groups be
 * assigned without runtime injection.
 */
package org.mule.extension.ldap.internal.connection.provider;

import org.mule.connectors.commons.template.connection.ConnectorConnectionProvider;
import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedPoolingParameterGroup;
import org.mule.extension.ldap.api.parameters.BasicAuthParameterGroup;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.parameters.bundle.BasicParamsBundle;
import org.mule.extension.ldap.internal.service.connection.ConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic strategy for connect to an LDAP server.
 *
 */
@DisplayName("Basic Configuration")
@Alias("basic")
public class BasicConnectionProvider extends ConnectorConnectionProvider<LDAPConnection> implements
        ConnectionProvider<LDAPConnection> {

    private static final Logger logger = LoggerFactory.getLogger(BasicConnectionProvider.class);

    /**
     * Connection attribute value
     */
    public static final String BASIC = "basic";
    /**
     * Connection basic username and password parameter group
     */
    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private BasicAuthParameterGroup basicAuthParams;

    /**
     * Basic authentication advanced parameter group
     */
    @ParameterGroup(name = "Advanced")
    @Placement(order = 2)
    private BasicAuthAdvancedPoolingParameterGroup basicAuthAdvancedPoolingParams;

    /**
     * Encapsulates the logic for validating and creating the connection for every strategy
     */
    private final ConnectionService connectionService = new ConnectionService(BASIC);

    /**
     * A fresh bundle is built on each call from the groups as they are at that moment. How the
     * connection is actually opened is decided by the basic-strategy service, not here.
     */
    @Override
    public LDAPConnection connect() throws ConnectionException {
        final BasicParamsBundle basicParamsBundle = new BasicParamsBundle();
        basicParamsBundle.setBasicAuthParams(basicAuthParams);
        basicParamsBundle.setBasicAuthAdvancedPoolingParams(basicAuthAdvancedPoolingParams);
        return this.connectionService.connect(basicParamsBundle);
    }

    @Override
    public void disconnect(final LDAPConnection ldapConnection) {
        // Only LDAPException is caught and logged at debug level, so a failed close does not reach
        // the runtime. Other runtime exceptions still propagate.
        try {
            ldapConnection.disconnect();
        } catch (final LDAPException e) {
            logger.debug("Error while executing disconnect method : {}, {} ", e.getMessage(), e);
        }
    }

    /**
     * Every exception from the connection's own check, not only LDAPException, becomes a failure
     * result carrying its message and cause. validate itself therefore never throws a checked
     * exception.
     */
    @Override
    public ConnectionValidationResult validate(final LDAPConnection ldapConnection) {
        try {
            ldapConnection.validate();
            return ConnectionValidationResult.success();
        } catch (final Exception e) {
            return ConnectionValidationResult.failure(e.getMessage(), e);
        }
    }

    /**
     * Lets the credential group be supplied directly. connect reads whatever value is set when it
     * runs.
     */
    public void setBasicAuthParams(final BasicAuthParameterGroup basicAuthParams) {
        this.basicAuthParams = basicAuthParams;
    }

    /**
     * Same as the credential setter, but for the pooling-aware advanced group that connect places
     * in the bundle.
     */
    public void setBasicAuthAdvancedPoolingParams(final BasicAuthAdvancedPoolingParameterGroup basicAuthAdvancedPoolingParams) {
        this.basicAuthAdvancedPoolingParams = basicAuthAdvancedPoolingParams;
    }
}
