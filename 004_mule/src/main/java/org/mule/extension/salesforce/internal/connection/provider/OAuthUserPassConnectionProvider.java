/*
 * Connects through the OAuth username-password flow: connect collects the credential, advanced,
 * Apex and proxy groups into an OAuthUserPassParamBundle, passes it to
 * OAuthUserPasswordConnectionService, and moves the returned session's partner, bulk, metadata and
 * Apex handles and API version into a SOAPConnection. The runtime checks that object through
 * validate, which defers to SOAPConnection.isValid; disconnect performs no logout and only writes
 * a warning to the log.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.OAuthUserPassParamBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.oauth.OAuthUserPasswordConnectionService;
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
 * "oauth-user-pass" is how configuration selects this provider; the display name is its
 * user-facing label.
 */
@Alias("oauth-user-pass")
@DisplayName("OAuth Username Password")
public class OAuthUserPassConnectionProvider implements ConnectionProvider<SOAPConnection> {

    private static final Logger logger = LoggerFactory.getLogger(OAuthUserPassConnectionProvider.class);

    /**
     * The Mule runtime injects each parameter group from configuration; Placement order shows them
     * as Connection, Advanced, Apex, Proxy.
     */
    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private OAuthUserPassParams oAuthUserPassParams;

    @ParameterGroup(name = "Advanced")
    @Placement(order = 2)
    private OAuthAdvancedParams oAuthAdvancedParams;

    @ParameterGroup(name = "Apex")
    @Placement(order = 3)
    private ApexSettingsParams appexSettingsParams;

    @ParameterGroup(name = "Proxy")
    @Placement(order = 4)
    private ProxySettingsParams proxySettingsParams;

    /**
     * One service object per provider instance, reused for every connection it opens.
     */
    private OAuthUserPasswordConnectionService oAuthUserPasswordConnectionService = new OAuthUserPasswordConnectionService();

    @Override
    public SOAPConnection connect() throws ConnectionException {
        // The service sees credentials, advanced, Apex and proxy settings only through this
        // bundle, so it is filled completely before connect; any group left unset is forwarded as
        // null.
        OAuthUserPassParamBundle bundle = new OAuthUserPassParamBundle();

        bundle.setOAuthUserPassParams(oAuthUserPassParams);
        bundle.setConnectionAdvancedParams(oAuthAdvancedParams);
        bundle.setApexSettingsParams(appexSettingsParams);
        bundle.setProxySettingsParams(proxySettingsParams);

        SalesForceConnectionDTO session = oAuthUserPasswordConnectionService.connect(bundle);
        // The provider hands itself over so the connection can expose its source provider.
        SOAPConnection soapConnection = new SOAPConnection(this, bundle, session.getPartnerConnection());

        soapConnection.setBulkConnection(session.getBulkConnection());
        // SOAPConnection relies on this version when composing cometd and REST URLs, so it must be
        // copied from the session.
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
        // Decided locally from the partner connection and its config; no request goes to the
        // server.
        if (soapSession.isValid()) {

            return  ConnectionValidationResult.success();
        } else {
            return ConnectionValidationResult.failure("Connection is no longer valid", null);
        }
    }

    /**
     * Setters let code assign the parameter groups directly as an alternative to runtime
     * injection.
     */
    public void setOAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams) {
        this.oAuthUserPassParams = oAuthUserPassParams;
    }

    public void setOAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
        this.oAuthAdvancedParams = oAuthAdvancedParams;
    }

    public void setAppexSettingsParams(ApexSettingsParams appexSettingsParams) {
        this.appexSettingsParams = appexSettingsParams;
    }

    public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
        this.proxySettingsParams = proxySettingsParams;
    }
}
