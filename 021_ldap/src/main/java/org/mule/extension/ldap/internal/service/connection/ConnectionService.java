/*
 * Builds, binds and prepares an LDAPConnection from connector parameters, with the protocol fixed
 * at construction deciding which parameter bundle is read. For "basic", the pooling values come
 * from the basic bundle. For any other protocol, the parameters must be a secured bundle: pooling
 * is turned off, the custom trust store is applied, and SSL or TLS is switched on for "ssl" or
 * "tls". The new connection is then bound, tagged with its authentication mode and given a
 * MetaDataBuilder, which later code such as the objectClass lookup uses. Failures inside the try
 * are logged and turned into a ConnectionException.
 */
package org.mule.extension.ldap.internal.service.connection;

import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedParameterGroup;
import org.mule.extension.ldap.api.parameters.BasicAuthAdvancedPoolingParameterGroup;
import org.mule.extension.ldap.internal.connection.ConnectionParameters.ConnectionParametersBuilder;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.connection.parameters.CustomTrustStoreParameterGroup;
import org.mule.extension.ldap.internal.error.exception.util.ExceptionUtils;
import org.mule.extension.ldap.internal.metadata.MetaDataBuilder;
import org.mule.extension.ldap.internal.parameters.bundle.BasicParamsBundle;
import org.mule.extension.ldap.internal.parameters.bundle.LdapConnectionParameters;
import org.mule.extension.ldap.internal.parameters.bundle.SecuredParamsBundle;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionService {

  private static final Logger logger = LoggerFactory.getLogger(ConnectionService.class);
  private static final String BASIC = "basic";
  private static final String SSL = "ssl";
  private static final String TLS = "tls";
  /**
   * Compared by exact equals against the lowercase constants, so an upper-case "SSL" takes the
   * secured branch with neither SSL nor TLS enabled.
   */
  private final String securityProtocol;
  /**
   * In the secured branch this is passed as both the initial and the maximum pool size, alongside
   * NO_POOLING_TIMEOUT as the pool timeout.
   */
  private static final int DISABLE_POOLING = 0;
  private static final int NO_POOLING_TIMEOUT = 0;

  public ConnectionService(String securityProtocol) {
    this.securityProtocol = securityProtocol;
  }

  public LDAPConnection connect(LdapConnectionParameters parameters) throws ConnectionException {

    String authentication = parameters.getBasicAuthParams().getAuthentication();
    // A null mode falls back to "simple"; the result drives both the bind choice and the value
    // stored on the connection.
    authentication = (authentication == null) ? "simple" : authentication; // Default value
    try {

      ConnectionParametersBuilder connectionParametersBuilder;
      if (securityProtocol.equals(BASIC)) {
        // The cast assumes the caller passed a BasicParamsBundle for this protocol; a mismatch
        // throws ClassCastException, which the catch below converts to a ConnectionException.
        BasicAuthAdvancedPoolingParameterGroup basicAuthAdvancedPoolingParams = ((BasicParamsBundle) parameters)
            .getBasicAuthAdvancedPoolingParams();
        connectionParametersBuilder =
            new ConnectionParametersBuilder(basicAuthAdvancedPoolingParams.getType().toString(),
                                            parameters.getBasicAuthParams().getUrl(), authentication)
                                                .setInitialPoolSize(basicAuthAdvancedPoolingParams.getInitialPoolSize())
                                                .setMaxPoolSize(basicAuthAdvancedPoolingParams.getMaxPoolSize())
                                                .setPoolTimeout(basicAuthAdvancedPoolingParams.getPoolTimeout())
                                                .setReferral(basicAuthAdvancedPoolingParams.getReferral().toString())
                                                .setExtendedConf(basicAuthAdvancedPoolingParams.getExtendedConfiguration())
                                                .setSchemaEnabled(basicAuthAdvancedPoolingParams.isSchemaEnabled());
      } else {
        BasicAuthAdvancedParameterGroup basicAuthAdvancedParams =
            ((SecuredParamsBundle) parameters).getBasicAuthAdvancedParams();
        CustomTrustStoreParameterGroup customTrustStoreParameterGroup =
            ((SecuredParamsBundle) parameters).getCustomTrustStoreParameterGroup();
        connectionParametersBuilder =
            new ConnectionParametersBuilder(basicAuthAdvancedParams.getType().toString(), parameters.getBasicAuthParams().getUrl(),
                                            authentication)
                                                .setInitialPoolSize(DISABLE_POOLING)
                                                .setMaxPoolSize(DISABLE_POOLING)
                                                .setPoolTimeout(NO_POOLING_TIMEOUT)
                                                .setReferral(basicAuthAdvancedParams.getReferral().toString())
                                                .setExtendedConf(basicAuthAdvancedParams.getExtendedConfiguration())
                                                .setSchemaEnabled(basicAuthAdvancedParams.isSchemaEnabled())
                                                .setTrustStorePath(customTrustStoreParameterGroup.getTrustStorePath())
                                                .setTrustStorePassword(customTrustStoreParameterGroup.getTrustStorePassword());
        // Only an exact "ssl" or "tls" sets a flag, and the branches are exclusive, so at most one
        // of the two is enabled.
        if (securityProtocol.equals(SSL))
          connectionParametersBuilder.setSslEnabled(true);
        else if (securityProtocol.equals(TLS))
          connectionParametersBuilder.setTlsEnabled(true);
      }

      LDAPConnection connection = LDAPConnection.getConnection(connectionParametersBuilder.build());
      // Use appropriate binding
      if ("none".equals(authentication)) {
        // "none" binds anonymously with a null DN and password and ignores any configured
        // credentials.
        connection.bind(null, null);
      } else {
        connection.bind(parameters.getBasicAuthParams().getAuthDn(), parameters.getBasicAuthParams().getAuthPassword());
      }
      connection.setAuthentication(authentication);
      // Set after bind, so the builder wraps a connection that is already authenticated.
      connection.setMetaDataBuilder(new MetaDataBuilder(connection));

      return connection;
    } catch (Exception ex) {
      logger.error("Exception occurred in establishing connection.", ex);
      throw ExceptionUtils.toConnectionException(ex);
    }
  }

}
