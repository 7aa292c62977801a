/*
 * Authorizes with a signed SAML 2.0 bearer assertion and caches one SOAP connection, with an
 * optional periodic keep-alive. onPreAuthorization first builds an assertion from the OAuth params
 * and signs it with a key from the configured keystore. It then marshals the assertion to XML,
 * base64url-encodes it and posts it to the token endpoint under the saml2-bearer grant type. Only
 * after that exchange succeeds does it cancel any earlier keep-alive task and schedule a new one.
 * The scheduler made in initialise is stopped by disconnect and stop, and startKeepAliveFeature
 * builds a replacement with the same settings when it finds it shut down.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.codec.binary.Base64;
import org.mule.extension.salesforce.api.param.AdvancedReconnectionParams;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.internal.connection.SAMLUtil;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.oauth.SignerService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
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
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.saml2.core.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Alias("cached-oauth-saml")
@DisplayName("OAuth SAML")
public class CachedSAMLConnectionProvider extends AbstractOAuthConnectionProvider implements CachedConnectionProvider<SOAPConnection>, Initialisable, Stoppable {

  private static final Logger     logger                 = LoggerFactory.getLogger(CachedSAMLConnectionProvider.class);
  /**
   * The current keep-alive task. It is null until an authorization succeeds, and each later
   * success replaces it.
   */
  private ScheduledFuture<?> keepAliveFuture;
  /**
   * Keep-alive scheduler limited to one task at a time. It is stopped on disconnect and stop, and
   * recreated on the next keep-alive start.
   */
  private Scheduler scheduler;

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthParams oAuthParams;

  @Parameter
  @Optional
  @NullSafe
  private AdvancedReconnectionParams advancedReconnectionParams;

  @Inject
  SchedulerService schedulerService;

  @Override
  protected void onPreAuthorization() throws ConnectionException {
    // try-with-resources closes the keystore stream whether signing and the token request succeed
    // or throw.
    try (final InputStream keyStoreStream = getKeyStoreResourceStream(oAuthParams.getKeyStore())) {
      final String tokenEndpoint = oAuthParams.getTokenEndpoint();

      // create a saml token and sign it
      Assertion assertion = SAMLUtil.getAssertion(oAuthParams);
      // Signing has to happen before marshalling, so that the XML produced below carries the
      // signature.
      SignerService signerService = new SignerService();
      signerService.signSAMLObject(assertion, keyStoreStream, KeyStore.getDefaultType(),
                                   oAuthParams.getStorePassword().toCharArray());

      // transform the token into a string so it can be sent in the assertion parameter
      MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
      // The marshaller is looked up from the OpenSAML registry by the assertion's type.
      Marshaller marshaller = marshallerFactory.getMarshaller(assertion);
      Element element = marshaller.marshall(assertion);

      // The XML is UTF-8 encoded and then base64url-encoded without padding, so it can travel as a
      // single assertion parameter.
      sendAuthorizationRequestAndParseResponse(tokenEndpoint, "urn:ietf:params:oauth:grant-type:saml2-bearer",
                                               Base64.encodeBase64URLSafeString(SerializeSupport.nodeToString(element).getBytes("UTF-8")));

    } catch (MarshallingException | UnsupportedEncodingException e) {
      // Marshalling and encoding failures become a SalesforceException. The catch below does not
      // handle an exception thrown here, while any other failure, signing or the token request
      // included, becomes a ConnectionException.
      throw new SalesforceException("Failed generating SAML token", e);
    } catch (Exception e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }

    // Reached only when authorization succeeds. A failure above throws first and leaves the
    // existing task in place.
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }

    if (advancedReconnectionParams != null) {
      startKeepAliveFeature();
    }
  }

  private void startKeepAliveFeature() {
    // A disconnect stops the scheduler, so a new one is created for the next connection.
    if (scheduler.isShutdown()) {
      // Uses the same settings as initialise, with one concurrent task and waiting allowed.
      scheduler = schedulerService.cpuLightScheduler(SchedulerConfig.config().withMaxConcurrentTasks(1).withWaitAllowed(true));
    }
    // Delay and frequency are both in seconds. For example, 5 and 600 send the first ping 5 s
    // after authorization and then one every 600 s.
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
      // The timestamp is discarded; the call only exercises the session.
      getSalesforcePartnerConnection().getServerTimestamp();
      logger.debug("Successfullly executed getServerTimestamp");
    } catch (Exception e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) throws ConnectionException {
    // The configured principal is returned, and the partner connection is not queried.
    return oAuthParams.getPrincipal();
  }

  @Override
  public void disconnect(SOAPConnection connection) {
    // The task is cancelled and the scheduler stopped before the connection closes;
    // startKeepAliveFeature later builds a fresh scheduler.
    keepAliveFuture.cancel(true);
    scheduler.stop();
    connection.disconnect();
  }

  @Override
  public void stop() throws MuleException {
    // no keep-alive task exists if no connection was ever established
    if (keepAliveFuture != null) {
      keepAliveFuture.cancel(true);
    }
    scheduler.stop();
  }

  @Override
  public void initialise() throws InitialisationException {
    // A limit of one concurrent task keeps keep-alive runs from overlapping.
    SchedulerConfig config = SchedulerConfig.config();
    config = config.withMaxConcurrentTasks(1);
    config = config.withWaitAllowed(true);
    scheduler = schedulerService.cpuLightScheduler(config);
  }
}
