/*
 * Connects with a username and password: connect gathers the four parameter groups into a
 * BasicParamsBundle, passes it to BasicConnectionService, and wraps the returned session's
 * partner, bulk, metadata and Apex handles plus its API version in a SOAPConnection. The runtime
 * later checks that object through validate, which defers to SOAPConnection.isValid, while
 * disconnect sends nothing and only logs.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassAdvancedParams;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.BasicParamsBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.basic.BasicConnectionService;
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
 * "basic" is the name this provider takes in configuration; the display name is the label shown to
 * users.
 */
@Alias("basic")
@DisplayName("Username Password")
public class BasicConnectionProvider implements ConnectionProvider<SOAPConnection> {

    private static final Logger logger = LoggerFactory.getLogger(BasicConnectionProvider.class);

    /**
     * The Mule runtime fills parameter group fields from configuration; the Placement order values
     * set the display order Connection, Advanced, Apex, Proxy.
     */
    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private BasicAuthUserPassParams basicAuthUserPassParams;

    @ParameterGroup(name = "Advanced")
    @Placement(order = 2)
    private BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession;

    @ParameterGroup(name = "Apex")
    @Placement(order = 3)
    private ApexSettingsParams appexSettingsParams;

    @ParameterGroup(name = "Proxy")
    @Placement(order = 4)
    private ProxySettingsParams proxySettingsParams;

    /**
     * A single service instance is created with the provider and reused on every connect call.
     */
    private BasicConnectionService basicConnectionService = new BasicConnectionService();

    @Override
    public SOAPConnection connect() throws ConnectionException {
        // All settings reach the service only through this bundle, so it must be filled before
        // connect; a group that was never set is passed on as null.
        BasicParamsBundle bundle = new BasicParamsBundle();

        bundle.setConnectionAuthParams(basicAuthUserPassParams);
        bundle.setConnectionAdvancedParamsWithSession(connectionAdvancedParamsWithSession);
        bundle.setProxySettingsParams(proxySettingsParams);
        bundle.setApexSettingsParams(appexSettingsParams);

        // Failures in the service surface as the ConnectionException declared by this method.
        SalesForceConnectionDTO session = basicConnectionService.connect(bundle);
        // The provider passes itself so the connection can report which provider created it.
        SOAPConnection soapConnection = new SOAPConnection(this, bundle, session.getPartnerConnection());

        soapConnection.setBulkConnection(session.getBulkConnection());
        // The API version must be copied here because SOAPConnection builds its cometd and REST
        // addresses from it.
        soapConnection.setApiVersion(session.getApiVersion());
        soapConnection.setParamsBundle(bundle);
        soapConnection.setMetadataConnection(session.getMetadataConnection());
        soapConnection.setApexClient(session.getApexClient());

        logger.info("Connection established.");

        return soapConnection;
    }

    @Override
    public void disconnect(SOAPConnection soapSession) {
        /* This connectionProvider does not support logout operation because it is automatically performed by server. */
        logger.warn("Disconnect will be automatically performed by server. All good!");
    }

    @Override
    public ConnectionValidationResult validate(SOAPConnection soapSession) {
        // Checks only local state, a partner connection holding a config; no request is sent to
        // the server.
        if (soapSession.isValid()) {

            return  ConnectionValidationResult.success();
        } else {
            return ConnectionValidationResult.failure("Connection is no longer valid", null);
        }
    }

    /**
     * These setters let the groups be assigned in code as well as injected by the runtime.
     */
    public void setBasicAuthUserPassParams(BasicAuthUserPassParams basicAuthUserPassParams) {
        this.basicAuthUserPassParams = basicAuthUserPassParams;
    }

    public void setConnectionAdvancedParamsWithSession(BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession) {
        this.connectionAdvancedParamsWithSession = connectionAdvancedParamsWithSession;
    }

    public void setAppexSettingsParams(ApexSettingsParams appexSettingsParams) {
        this.appexSettingsParams = appexSettingsParams;
    }

    public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
        this.proxySettingsParams = proxySettingsParams;
    }
}
