/*
 * Opens an LDAP connection without TLS from a bundle of basic and pooling parameters. It builds
 * connection parameters from both groups, gets a connection, and binds it according to the
 * authentication mode. It then records the mode and attaches a metadata builder before returning
 * the connection. Any failure is logged and rethrown as a connection exception.
 */
package org.mule.extension.ldap.internal.service.connection;

import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedPoolingParameterGroup;
import org.mule.extension.ldap.internal.connection.ConnectionParameters;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.exception.util.ExceptionUtils;
import org.mule.extension.ldap.internal.metadata.MetaDataBuilder;
import org.mule.extension.ldap.internal.parameters.bundle.BasicParamsBundle;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicConnectionService {

    private static final Logger logger = LoggerFactory.getLogger(BasicConnectionService.class);

    public LDAPConnection connect(BasicParamsBundle basicParamsBundle) throws ConnectionException {

        String authentication = basicParamsBundle.getBasicAuthParams().getAuthentication();
        // A missing authentication mode falls back to simple, so the bind below uses the
        // configured DN and password unless the mode is exactly none.
        authentication = authentication == null ? "simple" : authentication;

        try {
            BasicAuthAdvancedPoolingParameterGroup basicAuthAdvancedPoolingParams =
                    basicParamsBundle.getBasicAuthAdvancedPoolingParams();
            // Pool sizes, timeout, referral, extended configuration and the schema flag all come
            // from the pooling group, and TLS is always off here. A null type or referral makes
            // toString throw, which the catch turns into a connection exception.
            ConnectionParameters connectionParameters =
                    new ConnectionParameters
                        .ConnectionParametersBuilder(basicAuthAdvancedPoolingParams.getType().toString(),
                                basicParamsBundle.getBasicAuthParams().getUrl(), authentication)
                        .setInitialPoolSize(basicAuthAdvancedPoolingParams.getInitialPoolSize())
                        .setMaxPoolSize(basicAuthAdvancedPoolingParams.getMaxPoolSize())
                        .setPoolTimeout(basicAuthAdvancedPoolingParams.getPoolTimeout())
                        .setReferral(basicAuthAdvancedPoolingParams.getReferral().toString())
                        .setExtendedConf(basicAuthAdvancedPoolingParams.getExtendedConfiguration())
                        .setSchemaEnabled(basicAuthAdvancedPoolingParams.isSchemaEnabled())
                        .setTlsEnabled(false)
                        .build();

            LDAPConnection connection = LDAPConnection.getConnection(connectionParameters);
            // Only the exact string none gives an anonymous bind with null DN and password; any
            // other mode, including simple, binds with the configured credentials.
            if("none".equals(authentication)) {
                connection.bind(null, null);
            }
            else {
                connection.bind(basicParamsBundle.getBasicAuthParams().getAuthDn(),
                        basicParamsBundle.getBasicAuthParams().getAuthPassword());
            }
            // The mode and metadata builder are set only after the bind succeeds; a failed bind
            // throws before reaching here.
            connection.setAuthentication(authentication);
            connection.setMetaDataBuilder(new MetaDataBuilder(connection));
            return connection;

        } catch (Exception ex) {
            logger.error("Exception occurred in " +
                    "establishing connection.", ex);
            throw ExceptionUtils.toConnectionException(ex);
        }
    }
}
