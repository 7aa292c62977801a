/*
 * Opens one cached Salesforce SOAP partner connection from a username, a password plus security
 * token, and a login URL, and can keep its session alive with a periodic ping. initialise must run
 * before a connect that has reconnection parameters, because it builds the single-task scheduler
 * that startKeepAliveFeature uses. createPartnerConnection stores the partner connection in a
 * field. Both validate and the keep-alive task ping that field with getServerTimestamp, not the
 * connection passed in. connect, disconnect and stop each cancel the pending keep-alive, so only
 * the latest scheduled task keeps running.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.ConnectorConfig;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.param.AdvancedReconnectionParams;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassAdvancedParams;
import org.mule.extension.salesforce.api.param.BasicAuthUserPassParams;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.error.ConnectivityErrorType;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("cached-basic")
@DisplayName("Basic Username Password")
public class CachedBasicConnectionProvider extends AbstractConnectionProvider implements CachedConnectionProvider<SOAPConnection>, Stoppable, Initialisable {

  private static final Logger logger = LoggerFactory.getLogger(BasicConnectionProvider.class);
  private Scheduler scheduler;
  /**
   * Handle of the repeating keep-alive task; it stays null until the first connect with
   * reconnection parameters.
   */
  private ScheduledFuture<?> keepAliveFuture;
  /**
   * Last partner connection created. validate and the keep-alive ping this one, whichever
   * connection they are called for.
   */
  private PartnerConnection partnerConnection;
  private String sessionId;

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private BasicAuthUserPassParams basicAuthUserPassParams;

  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private BasicAuthUserPassAdvancedParams connectionAdvancedParamsWithSession;

  @Inject
  SchedulerService schedulerService;

  /**
   * When absent, connect schedules no keep-alive.
   */
  @Parameter
  @Optional
  private AdvancedReconnectionParams advancedReconnectionParams;

  @Override
  public SOAPConnection connect() throws ConnectionException {
    // The previous keep-alive is cancelled, interrupting a ping in progress, before a new
    // connection replaces partnerConnection.
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }
    SOAPConnection soapConnection = super.connect();
    if (advancedReconnectionParams != null) {
      startKeepAliveFeature();
    }
    return soapConnection;
  }

  @Override
  protected boolean isClearNullFields() {
    return connectionAdvancedParamsWithSession.isClearNullFields();
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection soapConnection) {
    try {
      // Pings through the stored partnerConnection; any failure, including a null connection,
      // lands in the catch.
      executeGetServerTimeStamp();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      logger.info("Connection no longer valid, reconnect will be attempted");
      // A mutual-authentication fault is reported with the fault's own message and object; any
      // other error falls through to a generic failure.
      ConnectionValidationResult unexpectedErrorFault = this.verifyCauseParticularity(e);
      if (unexpectedErrorFault != null)
        return unexpectedErrorFault;
      return ConnectionValidationResult.failure(e.getMessage(), e);
    }
  }

  @Override
  public void disconnect(SOAPConnection connection) {
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }
    connection.disconnect();
  }

  private ConnectionValidationResult verifyCauseParticularity(Exception e) {
    // executeGetServerTimeStamp wraps every error in a ConnectionException, so the fault thrown by
    // getServerTimestamp is found one level down as the cause.
    if (e.getCause() instanceof UnexpectedErrorFault) {
      UnexpectedErrorFault unexpectedErrorFault = (UnexpectedErrorFault) e.getCause();
      // The code is compared by its string form. Any other code, or a cause of another type,
      // yields null.
      if (unexpectedErrorFault.getExceptionCode().toString().equals("MUTUAL_AUTHENTICATION_FAILED")) {
        return ConnectionValidationResult.failure(unexpectedErrorFault.getExceptionMessage(), unexpectedErrorFault);
      }
    }
    return null;
  }

  private void startKeepAliveFeature() {
    // The first ping runs after getInitialDelay seconds, then one every
    // getMaintainSessionRequestFrequency seconds. Example: delay 60 and frequency 300 ping at 60,
    // 360 and 660 seconds after scheduling.
    keepAliveFuture =
        scheduler.scheduleAtFixedRate(getRunnableTaskToMantainKeepAlive(), advancedReconnectionParams.getInitialDelay(),
                                      advancedReconnectionParams.getMaintainSessionRequestFrequency(), TimeUnit.SECONDS);
  }

  private Runnable getRunnableTaskToMantainKeepAlive() {
    // Errors are logged and swallowed, because an exception escaping a fixed-rate task would
    // suppress all its later runs.
    return () -> {
      try {
        logger.debug("Executing connection keep-alive task");
        executeGetServerTimeStamp();
      } catch (Exception e) {
        logger.warn("Error encountered during keep-alive: " + e.getMessage(), e);
      }
    };
  }

  @Override
  protected PartnerConnection createPartnerConnection(ConnectorConfig config) throws ConnectionException {
    try {
      super.fillConnectionConfig(config);

      config.setUsername(basicAuthUserPassParams.getUsername());
      // apply the security token to the password
      config.setPassword(basicAuthUserPassParams.getPassword() + StringUtils.defaultString(basicAuthUserPassParams.getSecurityToken()));

      final String endpoint = basicAuthUserPassParams.getUrl();
      config.setAuthEndpoint(endpoint);
      // The service endpoint defaults to the login URL when the advanced group leaves it unset.
      config.setServiceEndpoint(java.util.Optional.ofNullable(connectionAdvancedParamsWithSession.getServiceEndpoint()).orElse(endpoint));
      java.util.Optional.ofNullable(connectionAdvancedParamsWithSession.getSessionId()).ifPresent(config::setSessionId);

      // Kept in the field so validate and the keep-alive reuse it; the session id is read back
      // from its config.
      partnerConnection = Connector.newConnection(config);
      setSessionId(partnerConnection.getConfig().getSessionId());
      return partnerConnection;
    } catch (ApiFault e) {
      // ApiFault is caught first so its fault text becomes the message. Other WSC errors are
      // wrapped as they are, and runtime errors get the connectivity error type.
      throw new ConnectionException(e.getExceptionMessage(), e);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    } catch (RuntimeException e) {
      throw new ConnectionException(e, ConnectivityErrorType.CONNECTIVITY_ERROR_TYPE);
    }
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
  protected String getClientId() {
    return connectionAdvancedParamsWithSession.getClientId();
  }

  @Override
  public Double getApiVersion() {
    try {
      // Takes the last path segment of the service endpoint, or else of the login URL. A segment
      // that is not a number makes parseDouble throw, and the recommended version is returned
      // instead.
      final String url = java.util.Optional.ofNullable(connectionAdvancedParamsWithSession.getServiceEndpoint())
          .orElse(java.util.Optional.ofNullable(basicAuthUserPassParams
              .getUrl())
              .orElse(""));
      return Double.parseDouble(url.substring(url.lastIndexOf("/") + 1));
    } catch (NullPointerException | NumberFormatException e) {
      logger.warn("Unable to compute API version. Falling into default version: {}", RECOMMENDED_API_VERSION, e);
      return RECOMMENDED_API_VERSION;
    }
  }

  @Override
  public String getSessionId() {
    return this.sessionId;
  }

  private void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Wraps any failure, a null connection included, in a ConnectionException that carries the
   * original as its cause, which verifyCauseParticularity relies on.
   */
  private void executeGetServerTimeStamp() throws ConnectionException {
    try {
      partnerConnection.getServerTimestamp();
      logger.debug("Successfullly executed getServerTimestamp");
    } catch (Exception e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public void stop() throws MuleException {
    // The scheduler is created only in initialise, so a connect with keep-alive after stop needs
    // initialise to run again.
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }
    scheduler.stop();
  }

  @Override
  public void initialise() throws InitialisationException {
    SchedulerConfig config = SchedulerConfig.config();
    // One concurrent task, so keep-alive pings from this provider never overlap.
    config = config.withMaxConcurrentTasks(1);
    config = config.withWaitAllowed(true);
    scheduler = schedulerService.cpuLightScheduler(config);
  }
}
