/*
 * Opens an LDAP connection with TLS enabled from a bundle of basic and advanced parameters. Unlike
 * the basic service it takes no pooling settings, and pool sizes and timeout are fixed at zero.
 * The connection is bound, given its authentication mode and a metadata builder, and then
 * returned. Failures are logged and rethrown as connection exceptions.
 */
package org.mule.extension.ldap.internal.service.connection;

import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedParameterGroup;
import org.mule.extension.ldap.internal.connection.ConnectionParameters;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.error.exception.util.ExceptionUtils;
import org.mule.extension.ldap.internal.metadata.MetaDataBuilder;
import org.mule.extension.ldap.internal.parameters.bundle.TLSParamsBundle;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLSConnectionService {

    private static final Logger logger = LoggerFactory.getLogger(TLSConnectionService.class);
    private static final boolean USE_TLS = true;
    /**
     * Zero is passed for both initial and maximum pool size, and zero for the pool timeout. Each
     * TLS connection is therefore built without the pooling settings the basic service reads.
     */
    private static final int DISABLE_POOLING = 0;
    private static final int NO_POOLING_TIMEOUT = 0;

    public LDAPConnection connect(TLSParamsBundle tlsParamsBundle) throws ConnectionException {

        String authentication = tlsParamsBundle.getBasicAuthParams().getAuthentication();
        // A null authentication mode defaults to simple, so credentials are sent unless the mode
        // is none.
        authentication = authentication == null ? "simple" : authentication;

        try {
            BasicAuthAdvancedParameterGroup basicAuthAdvancedParams =
                    tlsParamsBundle.getBasicAuthAdvancedParams();
            ConnectionParameters connectionParameters =
                    new ConnectionParameters
                        .ConnectionParametersBuilder(basicAuthAdvancedParams.getType().toString(),
                                tlsParamsBundle.getBasicAuthParams().getUrl(), authentication)
                        .setInitialPoolSize(DISABLE_POOLING)
                        .setMaxPoolSize(DISABLE_POOLING)
                        .setPoolTimeout(NO_POOLING_TIMEOUT)
                        .setReferral(basicAuthAdvancedParams.getReferral().toString())
                        .setExtendedConf(basicAuthAdvancedParams.getExtendedConfiguration())
                        .setSchemaEnabled(basicAuthAdvancedParams.isSchemaEnabled())
                        .setTlsEnabled(USE_TLS)
                        .build();

            LDAPConnection connection = LDAPConnection.getConnection(connectionParameters);
            // An anonymous bind with null DN and password is used only for the exact mode none;
            // any other value binds with the configured DN and password.
            if("none".equals(authentication)) {
                connection.bind(null, null);
            }
            else {
                connection.bind(tlsParamsBundle.getBasicAuthParams().getAuthDn(),
                        tlsParamsBundle.getBasicAuthParams().getAuthPassword());
            }
            connection.setAuthentication(authentication);
            connection.setMetaDataBuilder(new MetaDataBuilder(connection));
            return connection;

        } catch (Exception ex) {
            // Every exception, including one from a null group or null enum in the bundle, is
            // logged with its stack trace. ExceptionUtils then converts it into the exception
            // thrown to the caller.
            logger.error("Exception occurred in " +
                    "establishing connection.", ex);
            throw ExceptionUtils.toConnectionException(ex);
        }
    }
}
