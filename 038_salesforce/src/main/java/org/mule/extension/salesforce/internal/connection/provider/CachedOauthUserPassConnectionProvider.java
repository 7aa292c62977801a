/*
 * Gets an OAuth session through the username-password grant and caches one SOAP connection, which
 * can be kept alive by a periodic server-timestamp call. onPreAuthorization hands the password
 * grant to the parent class and cancels any earlier keep-alive task. It then schedules a new task
 * when reconnection params are present. The scheduler is built in initialise, stopped by
 * disconnect and stop, and rebuilt by startKeepAliveFeature when it finds it shut down. For this
 * reason initialise has to run before the first connection.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.extension.salesforce.api.param.AdvancedReconnectionParams;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("cached-oauth-user-pass")
@DisplayName("OAuth Username Password")
public class CachedOauthUserPassConnectionProvider extends AbstractOAuthConnectionProvider
    implements CachedConnectionProvider<SOAPConnection>, Initialisable, Stoppable {

  private static final Logger logger = LoggerFactory.getLogger(CachedOauthUserPassConnectionProvider.class);
  /**
   * Handle to the current keep-alive task. It is null until the first authorization schedules one,
   * and each later authorization replaces it.
   */
  private ScheduledFuture<?> keepAliveFuture;
  /**
   * Scheduler that runs keep-alive tasks one at a time. disconnect and stop shut it down, and it
   * is rebuilt on the next keep-alive start.
   */
  private Scheduler scheduler;

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthUserPassParams oAuthUserPassParams;

  @Parameter
  @Optional
  @NullSafe
  private AdvancedReconnectionParams advancedReconnectionParams;

  @Inject
  SchedulerService schedulerService;

  @Override
  protected void onPreAuthorization() throws ConnectionException {
    super.oauthUserPassPreAuthorization(oAuthUserPassParams);

    // Cancelling the old task before scheduling a new one stops a reauthorization from leaving two
    // keep-alive loops running. The true argument interrupts a run that is already in progress.
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }

    if (advancedReconnectionParams != null) {
      startKeepAliveFeature();
    }
  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) throws ConnectionException {
    try {
      // The SOAP user info is mapped to GetUserInfoResult by the shared Dozer mapper, and the user
      // id is returned in place of the configured username.
      return MapperFactory.dozerMapper().map(partnerConnection.getUserInfo(), GetUserInfoResult.class).getUserId();
    } catch (UnexpectedErrorFault unexpectedErrorFault) {
      // This catch has to come before the broader SOAP ConnectionException catch. It keeps the
      // server-supplied fault message as the Mule exception text.
      throw new ConnectionException(unexpectedErrorFault.getExceptionMessage(), unexpectedErrorFault);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  private void startKeepAliveFeature() {
    // A scheduler stopped when an earlier connection was disconnected is created again here.
    if (scheduler.isShutdown()) {
      initialise();
    }
    // Both values are in seconds. For example, an initial delay of 10 and a frequency of 300 send
    // the first ping 10 s after authorization and then one every 300 s.
    keepAliveFuture = scheduler.scheduleAtFixedRate(getRunnableTaskToMantainKeepAlive(),
                                                    advancedReconnectionParams.getInitialDelay(),
                                                    advancedReconnectionParams.getMaintainSessionRequestFrequency(),
                                                    TimeUnit.SECONDS);
  }

  private Runnable getRunnableTaskToMantainKeepAlive() {
    return () -> {
      try {
        logger.debug("Executing connection keep-alive task");
        executeGetServerTimeStamp();
      } catch (Exception e) {
        logger.warn("Error encountered during keep-alive: " + e.getMessage(), e);
      }
    };
  }

  private void executeGetServerTimeStamp() throws ConnectionException {
    try {
      // The returned timestamp is thrown away, since the call exists only to touch the session.
      getSalesforcePartnerConnection().getServerTimestamp();
      logger.debug("Successfullly executed getServerTimestamp");
    } catch (Exception e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  @Override
  public void disconnect(SOAPConnection connection) {
    // The task is cancelled and the scheduler stopped before the connection is closed. The next
    // keep-alive start rebuilds the scheduler.
    keepAliveFuture.cancel(true);
    scheduler.stop();
    connection.disconnect();
  }

  @Override
  public void stop() {
    // no keep-alive task exists if no connection was ever established
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }
    scheduler.stop();
  }

  @Override
  public void initialise() {
    SchedulerConfig config = SchedulerConfig.config();
    // A limit of one concurrent task means keep-alive runs never overlap.
    config = config.withMaxConcurrentTasks(1);
    config = config.withWaitAllowed(true);
    scheduler = schedulerService.cpuLightScheduler(config);
  }
}
