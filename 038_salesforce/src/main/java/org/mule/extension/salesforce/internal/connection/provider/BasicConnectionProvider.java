/*
 * Opens Salesforce SOAP partner connections from a username, a password plus security token, and a
 * login URL, and lets the runtime pool them. A static map shared by every instance records each
 * live connection under its session id. connect adds to that map, disconnect removes one
 * connection (or the whole session entry when it is the last), and a failed validation drops the
 * entire session entry. validate only pings connections whose session is still in the map, so one
 * failure makes every pooled connection on that session report expiry on its next check. onBorrow
 * runs validate and then sets a per-connection flag, so the next validate on that connection
 * returns success without another request.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectorConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassAdvancedParams;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassParams;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.error.ConnectivityErrorType;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pooling connection provider which uses basic authentication to connect to
 * salesforce SOAP-API.
 */
@Alias("basic")
@DisplayName("Username Password (Deprecated)")
public class BasicConnectionProvider extends AbstractConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  private static final Logger logger = LoggerFactory.getLogger(BasicConnectionProvider.class);
  /**
   * Keyed by session id; each list holds the connections sharing that session. It is static, so
   * all provider instances see the same map, and it is only touched inside synchronized static
   * methods, which lock on the class.
   */
  private static Map<String, List<SOAPConnection>> activeSessionsMap = new HashMap<>();

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private BasicAuthUserPassParams basicAuthUserPassParams;

  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession;

  /**
   * Session id of the most recently created partner connection; each new pooled connection
   * overwrites it.
   */
  private String sessionId;

  @Override
  public SOAPConnection connect() throws ConnectionException {
    // super.connect creates the partner connection before it is registered, so its config already
    // carries the session id used as the map key.
    SOAPConnection soapConnection = super.connect();
    addConnectionToValidSession(soapConnection);
    return soapConnection;
  }

  /**
   * Appends to the existing list for the connection's session id or starts a one-element list, so
   * connections that share a session end up under one key.
   */
  private synchronized static void addConnectionToValidSession(SOAPConnection soapConnection) {
    if (sessionExists(soapConnection)) {
      activeSessionsMap.get(getConnectionSessionId(soapConnection)).add(soapConnection);
      logger.debug("Added connection");
    } else {
      List<SOAPConnection> connectionList = new ArrayList<>();
      connectionList.add(soapConnection);
      activeSessionsMap.put(getConnectionSessionId(soapConnection), connectionList);
      logger.debug(String.format("Added entry to active sessions"));
    }
  }

  /**
   * Drops the whole entry for the connection's session, not just this connection. Later validate
   * calls on the other connections in that session then report expiry. A null connection is
   * ignored.
   */
  private synchronized static void removeSession(SOAPConnection soapConnection) {
    if (soapConnection != null) {
      activeSessionsMap.remove(getConnectionSessionId(soapConnection));
      logger.debug("Removed connection");
    }
  }

  /**
   * With two or more connections under the session, only this one is removed. With one, or when
   * the session is not registered, the key itself is removed. Example: with the list [a, b],
   * disconnect(a) leaves [b]; then disconnect(b) removes the key.
   */
  private synchronized static void removeConnection(SOAPConnection soapConnection) {
    List<SOAPConnection> connectionList = activeSessionsMap.get(getConnectionSessionId(soapConnection));
    if (connectionList != null && connectionList.size()>1) {
      connectionList.remove(soapConnection);
      logger.debug("Removed Connection from the active ones");
    }else{
      activeSessionsMap.remove(getConnectionSessionId(soapConnection));
      logger.debug(String.format("Removed Session from the active ones "));
    }
  }

  /**
   * True while the session id is still a key, that is, connect registered it and neither a failed
   * validation nor the last disconnect has removed it.
   */
  private synchronized static boolean sessionExists(SOAPConnection session) {
    return activeSessionsMap.keySet().contains(getConnectionSessionId(session));
  }

  @Override
  protected PartnerConnection createPartnerConnection(ConnectorConfig config) throws ConnectionException {
    try {
      super.fillConnectionConfig(config);

      config.setUsername(basicAuthUserPassParams.getUsername());
      // apply the security token to the password
      config.setPassword(basicAuthUserPassParams.getPassword() + StringUtils.defaultString(basicAuthUserPassParams.getSecurityToken()));

      // The login URL is the auth endpoint and is also the service endpoint unless the advanced
      // group supplies one.
      final String endpoint = basicAuthUserPassParams.getUrl();
      config.setAuthEndpoint(endpoint);
      config.setServiceEndpoint(Optional.ofNullable(connectionAdvancedParamsWithSession.getServiceEndpoint())
                                                                                                      .orElse(endpoint));
      // A configured session id is placed on the config before the connection is created; the id
      // read back from the connection afterwards is what this provider records.
      Optional.ofNullable(connectionAdvancedParamsWithSession.getSessionId()).ifPresent(config::setSessionId);

      logger.debug("Creating a Salesforce session using " + config.getUsername());

      PartnerConnection partnerConnection = Connector.newConnection(config);
      setSessionId(partnerConnection.getConfig().getSessionId());
      return partnerConnection;
    } catch (ApiFault e) {
      // ApiFault is caught first so its own fault text becomes the message. Other WSC connection
      // errors are wrapped as they are, and runtime errors are tagged with the connectivity error
      // type.
      throw new ConnectionException(e.getExceptionMessage(), e);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    } catch (RuntimeException e) {
      throw new ConnectionException(e, ConnectivityErrorType.CONNECTIVITY_ERROR_TYPE);
    }
  }

  private void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  public String getSessionId() {
    return this.sessionId;
  }

  private static String getConnectionSessionId(SOAPConnection soapConnection) {
    return soapConnection.getPartnerConnection().getConfig().getSessionId();
  }

  @Override
  protected String getUsername(final PartnerConnection partnerConnection) {
    return basicAuthUserPassParams.getUsername();
  }

  @Override
  protected Integer getConnectionTimeout() {
    return connectionAdvancedParamsWithSession.getConnectionTimeout();
  }

  @Override
  protected Integer getReadTimeout() {
    return connectionAdvancedParamsWithSession.getReadTimeout();
  }

  @Override
  public Double getApiVersion() {
    try {
      // The version is the last path segment of the service endpoint, or of the login URL when no
      // service endpoint is set. Example: a URL ending in /services/Soap/u/48.0 yields 48.0. A
      // segment that is not a number, such as the empty one after a final slash, makes parseDouble
      // throw, and the recommended version is returned.
      final String url = Optional.ofNullable(connectionAdvancedParamsWithSession.getServiceEndpoint())
                                                                                             .orElse(Optional.ofNullable(basicAuthUserPassParams
                                                                                                                                       .getUrl())
                                                                                                                                                 .orElse(""));
      return Double.parseDouble(url.substring(url.lastIndexOf("/") + 1));
    } catch (NullPointerException | NumberFormatException e) {
      logger.warn("Unable to compute API version. Falling into default version: {}", RECOMMENDED_API_VERSION, e);
      return RECOMMENDED_API_VERSION;
    }
  }

  @Override
  public void disconnect(SOAPConnection connection) {
    // Unregisters the connection before closing it, so the session's list no longer holds it once
    // it is closed.
    removeConnection(connection);
    connection.disconnect();
    logger.info("Connection will be disconnected");
  }

  @Override
  public void onBorrow(SOAPConnection connection) {
    // Runs a full check unless the flag is still set, then sets the flag so the next validate on
    // this connection is answered as success without pinging again.
    ConnectionValidationResult connectionValidationResult = this.validate(connection);
    connection.setValidatedOnBorrow(true);
    // Fail the borrow when the pooled connection is no longer valid.
    if (!connectionValidationResult.isValid()) {
      // verifyExceptionParticularity sees the failure first; if it throws, its exception replaces
      // the generic connectivity error below.
      this.verifyExceptionParticularity(connectionValidationResult);
      String exceptionMessage = "The connection from the Pool is not longer valid, it will be removed";
      throw new ModuleException(exceptionMessage, SalesforceErrorType.CONNECTIVITY,
                                new ConnectionException(exceptionMessage));
    }
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection connection) {
    // A set flag means onBorrow has just checked this connection. Clearing it limits the skip to a
    // single validate per borrow.
    if (connection.wasValidatedOnBorrow()) {
      connection.setValidatedOnBorrow(false);
      return ConnectionValidationResult.success();
    } else {
      try {
        // A session missing from the map counts as expired without any request, even if the
        // connection itself could still answer.
        if (sessionExists(connection)) {
          connection.validate();
          logger.debug("Connection is still valid");
          return ConnectionValidationResult.success();
        } else {
          String exceptionMessage= "Connection is already expired";
          logger.info(exceptionMessage);
          return ConnectionValidationResult.failure(exceptionMessage, new ConnectionException(exceptionMessage));
        }
      } catch (Exception e) {
        // Any exception from the ping removes the whole session entry, so every other connection
        // on that session fails its next validate with the expired message.
        removeSession(connection);
        logger.info("Connection expired");
        return ConnectionValidationResult.failure(e.getMessage(), e);
      }
    }
  }

  @Override
  protected String getClientId() {
    return connectionAdvancedParamsWithSession.getClientId();
  }

  @Override
  protected boolean isClearNullFields() {
    return connectionAdvancedParamsWithSession.isClearNullFields();
  }

  public void setBasicAuthUserPassParams(BasicAuthUserPassParams basicAuthUserPassParams) {
    this.basicAuthUserPassParams = basicAuthUserPassParams;
  }

  public void setConnectionAdvancedParamsWithSession(BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession) {
    this.connectionAdvancedParamsWithSession = connectionAdvancedParamsWithSession;
  }
}
