/*
 * Authenticates to Salesforce with the OAuth 2.0 JWT bearer flow. onPreAuthorization builds a
 * header and claims, signs them with an RSA key loaded from a keystore, and passes the token to
 * the parent's authorization request. After a successful authorization it cancels any earlier
 * keep-alive and schedules a new one, which periodically calls getServerTimestamp on the parent's
 * partner connection. initialise creates the single-task scheduler. disconnect and stop cancel the
 * keep-alive and stop that scheduler, and a later authorization builds a new one when it finds the
 * old one shut down.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import java.io.InputStream;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.mule.extension.salesforce.api.param.AdvancedReconnectionParams;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.oauth.SignerService;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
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

/**
 * Authenticates a user through an {@code ConnectedApp} configured for OAuth 2.0 JWT
 * flow.
 *
 */
@Alias("cached-oauth-jwt")
@DisplayName("OAuth JWT")
public class CachedJWTConnectionProvider extends AbstractOAuthConnectionProvider
    implements CachedConnectionProvider<SOAPConnection>, Initialisable,
    Stoppable {

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthParams oAuthParams;

  @Parameter
  @Optional
  @NullSafe
  private AdvancedReconnectionParams advancedReconnectionParams;

  @Inject
  SchedulerService schedulerService;

  private static final Logger logger = LoggerFactory.getLogger(CachedJWTConnectionProvider.class);
  private ScheduledFuture<?> keepAliveFuture;
  private Scheduler scheduler;

  @Override
  protected void onPreAuthorization() throws ConnectionException {
    // try-with-resources accepts a null stream, so a missing keystore reaches the explicit check
    // below instead of failing here; the stream is closed when the block exits.
    try (InputStream keyStoreStream = getKeyStoreResourceStream(oAuthParams.getKeyStore())) {

      // Build the JWT token
      String tokenEndpoint = oAuthParams.getTokenEndpoint();

      String header = "{\"alg\":\"RS256\"}";
      // In MessageFormat, single-quoted braces are literal, so only {0} to {3} are replaced, and
      // the string values go in verbatim. Example: key K, principal P, base URL B and expiry
      // 1700000300 give {"iss": "K", "prn": "P", "aud": "B", "exp": "1700000300"}.
      String claimTemplate = "'{'\"iss\": \"{0}\", \"prn\": \"{1}\", \"aud\": \"{2}\", \"exp\": \"{3}\"'}'";

      StringBuilder token = new StringBuilder();

      // Encode the JWT Header and add it to our string to sign
      token.append(Base64.encodeBase64URLSafeString(header.getBytes("UTF-8")));

      // Separate with a period
      token.append(".");

      // Create the JWT Claims Object
      String[] claimArray = new String[4];
      claimArray[0] = oAuthParams.getConsumerKey();
      claimArray[1] = oAuthParams.getPrincipal();
      // The audience is the base URL that SalesforceUtils.computeBaseUrl derives from the token
      // endpoint, not the token endpoint itself.
      claimArray[2] = SalesforceUtils.computeBaseUrl(tokenEndpoint);
      // Expiry is the current time in epoch seconds plus 300, that is, five minutes. For example,
      // 1700000000000 ms gives 1700000300. It is passed as a String so MessageFormat adds no
      // grouping separators.
      claimArray[3] = Long.toString((System.currentTimeMillis() / 1000) + 300);

      MessageFormat claims = new MessageFormat(claimTemplate);
      String payload = claims.format(claimArray);

      // Add the encoded claims object
      token.append(Base64.encodeBase64URLSafeString(payload.getBytes("UTF-8")));

      // Load the private key from a keystore
      if (keyStoreStream == null) {
        // Checked only after the header and claims are encoded. It is thrown inside the try, so it
        // surfaces as the wrapping ConnectionException.
        throw new Exception("Key store file not found. The path provided should be relative to resources directory.");
      }
      // The signature covers exactly the encoded header, a period and the encoded claims built so
      // far. It uses the store password and the JVM default keystore type.
      SignerService signerService = new SignerService();

      // Sign the JWT Header + "." + JWT Claims Object
      String base64SignedPayload =
          Base64
              .encodeBase64URLSafeString(signerService.signPayload("SHA256WithRSA", token.toString().getBytes("UTF-8"),
                                                                   keyStoreStream, KeyStore.getDefaultType(),
                                                                   oAuthParams.getStorePassword().toCharArray()));

      // Separate with a period
      token.append(".");

      // Add the encoded signature
      token.append(base64SignedPayload);
      // The final token is header.claims.signature, each part URL-safe Base64, sent to the token
      // endpoint with the JWT bearer grant type.
      sendAuthorizationRequestAndParseResponse(tokenEndpoint, "urn:ietf:params:oauth:grant-type:jwt-bearer",
                                               token.toString());
    } catch (Exception e) {
      // Every failure above, including I/O and signing errors, becomes one ConnectionException
      // with the original as its cause, and the keep-alive steps below do not run.
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
    // Reached only after authorization succeeded. The old task is cancelled before a new one is
    // scheduled, so only one keeps pinging.
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }
    if (advancedReconnectionParams != null) {
      startKeepAliveFeature();
    }
  }

  private void startKeepAliveFeature() {
    // disconnect stops the scheduler, so the next authorization replaces it here instead of
    // scheduling on a shut-down one.
    if (scheduler.isShutdown()) {
      scheduler = createScheduler();
    }
    // The first ping runs after getInitialDelay seconds, then one every
    // getMaintainSessionRequestFrequency seconds.
    keepAliveFuture =
        scheduler.scheduleAtFixedRate(getRunnableTaskToMantainKeepAlive(), advancedReconnectionParams.getInitialDelay(),
                                      advancedReconnectionParams.getMaintainSessionRequestFrequency(), TimeUnit.SECONDS);
  }

  private Runnable getRunnableTaskToMantainKeepAlive() {
    // Exceptions are logged and swallowed, because one escaping a fixed-rate task would stop all
    // its later runs.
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
      // getSalesforcePartnerConnection comes from the parent; any failure, null included, is
      // rethrown as a ConnectionException.
      getSalesforcePartnerConnection().getServerTimestamp();
      logger.debug("Successfullly executed getServerTimestamp");
    } catch (Exception e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  @Override
  protected String getUsername(final PartnerConnection partnerConnection) {
    return oAuthParams.getPrincipal();
  }

  public void setoAuthParams(final OAuthParams oAuthParams) {
    this.oAuthParams = oAuthParams;
  }

  @Override
  public void disconnect(SOAPConnection connection) {
    keepAliveFuture.cancel(true);
    // Stopping the scheduler here is what startKeepAliveFeature later detects through isShutdown,
    // and it then creates a replacement.
    scheduler.stop();
    connection.disconnect();
  }

  @Override
  public void stop() throws MuleException {
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }
    scheduler.stop();
  }

  @Override
  public void initialise() throws InitialisationException {
    scheduler = createScheduler();
  }

  /**
   * One concurrent task, so keep-alive pings never overlap. The scheduler comes from the injected
   * SchedulerService, so it can only be built once injection has happened.
   */
  private Scheduler createScheduler() {
    SchedulerConfig config = SchedulerConfig.config();
    config = config.withMaxConcurrentTasks(1);
    config = config.withWaitAllowed(true);
    return schedulerService.cpuLightScheduler(config);
  }
}
