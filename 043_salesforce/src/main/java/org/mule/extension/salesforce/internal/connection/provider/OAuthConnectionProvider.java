/*
 * Builds Salesforce connections from an OAuth authorization-code grant. initialise starts one HTTP
 * client configured with the proxy, TLS context and timeouts, and dispose stops it. connect checks
 * the configured API version, reads the access token from the authorization state and the instance
 * URL captured on callback, then creates partner, bulk and metadata connection pools aimed at the
 * instance host. It checks out one partner connection to look up the user id and derive the
 * metadata settings, wraps everything in a ForceWSCConnection, and returns the partner connection
 * to its pool. setAuthorizationCodeState must run before connect, because connect and getUsername
 * both read that state.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import java.util.concurrent.TimeUnit;
import static org.mule.runtime.extension.api.annotation.param.display.Placement.ADVANCED_TAB;

import static java.util.Optional.ofNullable;
import static org.mule.extension.salesforce.internal.error.exception.service.ExceptionMessages.relatesToTokenExpiration;
import static org.mule.extension.salesforce.internal.logger.ConnectorLogger.TraceKeywords.ENTERING;
import static org.mule.extension.salesforce.internal.logger.ConnectorLogger.TraceKeywords.ESTABLISHING;
import static org.mule.extension.salesforce.internal.logger.ConnectorLogger.TraceKeywords.EXITING;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.quickMap;
import static org.mule.runtime.api.scheduler.SchedulerConfig.config;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.connection.pooling.BulkConnectionPool;
import org.mule.extension.salesforce.internal.connection.pooling.MetadataConnectionPool;
import org.mule.extension.salesforce.internal.connection.pooling.PartnerConnectionPool;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.AuthorizationCode;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.OAuthCallbackValue;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;

@AuthorizationCode(accessTokenUrl = "https://login.salesforce.com/services/oauth2/token",
    authorizationUrl = "https://login.salesforce.com/services/oauth2/authorize")
@Alias("config-with-oauth")
@DisplayName("OAuth v2.0")
public class OAuthConnectionProvider extends AbstractOAuthConnectionProvider
    implements CachedConnectionProvider<SalesforceConnection> {

  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(OAuthConnectionProvider.class);

  /**
   * MessageFormat fills {0} with the missing field name, "accessToken" or "instanceId", when
   * connect finds that value null.
   */
  private static final String COULD_NOT_EXTRACT_FIELD =
      "Not able to extract \"{0}\" neither from response returned on callback nor from an object store.";
  private static final String PLEASE_USE_RECOMMENDED_VERSION = "Please use recommended version.";
  private static final String CONNECT = "connect";
  private static final String RECOMMENDED_VERSION = "recommendedVersion";
  private static final String PROVIDED_VERSION = "providedVersion";
  private static final String RUNTIME_TO_HANDLE_THE_CONNECTION_EXCEPTION = "Runtime to handle the ConnectionException";

  /**
   * Filled from the instance_url of the OAuth callback payload; connect parses it as a URI and
   * keeps only its host for the SOAP endpoints.
   */
  @OAuthCallbackValue(expression = "#[payload.instance_url]")
  private String instanceId;

  /**
   * Read timeout of the requests of the connection, e.g. 30 SECONDS; 0 waits forever.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(tab = ADVANCED_TAB)
  private int loginRequestTimeout;

  /**
   * Unit for loginRequestTimeout, converted to milliseconds for the HTTP client socket timeout and
   * the SOAP read timeout; for example 30 with SECONDS gives 30000.
   */
  @Parameter
  @Optional(defaultValue = "SECONDS")
  @Placement(tab = ADVANCED_TAB)
  private TimeUnit loginRequestTimeoutUnit;
  @Inject
  private HttpService httpService;
  @Inject
  private SchedulerService schedulerService;

  /**
   * Read by connect for the access token and by getUsername for both the session id and the
   * resource owner id, so it must be set before either runs.
   */
  private AuthorizationCodeState authorizationCodeState;

  /**
   * Both fields are overwritten on every connect call with the values that call validated.
   */
  private String oAuth2AccessToken;
  private String oAuth2instanceId;
  /**
   * Created and started once in initialise, stopped in dispose, and handed to every connection
   * that connect builds, so all of them share it.
   */
  private HttpClient httpClient;

  public void setAuthorizationCodeState(AuthorizationCodeState authorizationCodeState) {
    this.authorizationCodeState = authorizationCodeState;
  }

  /**
   * @inheritDoc
   */
  @Override
  protected void onPreAuthorization() throws ConnectionException {
    // noop step on purpose
  }

  @Override
  public void initialise() throws InitialisationException {
    connectorLogger.trace(ENTERING, "initialization");
    // The TLS factory is initialised first because it is placed into the HTTP client configuration
    // below.
    initialiseIfNeeded(tlsContextFactory);

    HttpClientConfiguration.Builder httpClientConfigurationBuilder = new HttpClientConfiguration.Builder().setName(configName);
    // When no proxy is configured, the Optional maps to null and no proxy is set on the client.
    httpClientConfigurationBuilder
        .setProxyConfig(ofNullable(proxyConfiguration)
            .map(proxy -> ProxyConfig.builder().username(proxy.getUsername()).password(proxy.getPassword())
                .host(proxy.getHost()).port(proxy.getPort()).build())
            .orElse(null));

    // The client timeout passes 0 through unchanged, while a connection timeout of 0 becomes -1;
    // any other connection timeout is converted, so 10 SECONDS gives 10000.
    TcpClientSocketProperties tcpClientSocketProperties = TcpClientSocketProperties.builder()
        .clientTimeout((int) loginRequestTimeoutUnit.toMillis(loginRequestTimeout))
        .connectionTimeout(connectionTimeout == 0 ? -1 : (int) connectionTimeoutUnit.toMillis(connectionTimeout))
        .build();
    httpClientConfigurationBuilder.setTlsContextFactory(tlsContextFactory);
    httpClientConfigurationBuilder.setClientSocketProperties(tcpClientSocketProperties);
    HttpClientConfiguration httpClientConfiguration = httpClientConfigurationBuilder.build();
    httpClient = httpService.getClientFactory().create(httpClientConfiguration);
    // The client is started here so that connections created later can use it without starting it
    // themselves.
    httpClient.start();

    connectorLogger.trace(EXITING, "initialization");
  }

  @Override
  public void dispose() {
    httpClient.stop();
  }

  @Override
  public SalesforceConnection connect() throws ConnectionException {
    connectorLogger.trace(ESTABLISHING, "a \"OAuth Connection\" to Salesforce");

    try {
      // Versions below 37.0 are rejected, versions from 37.0 up to but not including 52.0 only log
      // a warning and continue, versions above 52.0 are rejected, and exactly 52.0 passes with no
      // warning; for example, 45.0 warns and proceeds, while 53.0 throws.
      if (this.getApiVersion() < 37.0) {
        connectorLogger.warn(CONNECT, "the API version is lower than the recommended version", PLEASE_USE_RECOMMENDED_VERSION,
                             () -> quickMap(PROVIDED_VERSION, this.getApiVersion(), RECOMMENDED_VERSION,
                                            "52.0"));
        throw new ConnectionException("Unsupported API version " + this.getApiVersion() + " Recommended version is "
            + "52.0");
      } else if (this.getApiVersion() < Double.valueOf("52.0")) {
        connectorLogger.warn(CONNECT, "the API version is lower than the recommended version", PLEASE_USE_RECOMMENDED_VERSION,
                             () -> quickMap(PROVIDED_VERSION, this.getApiVersion(), RECOMMENDED_VERSION,
                                            "52.0"));
      } else if (this.getApiVersion() > Double.valueOf("52.0")) {
        connectorLogger.warn(CONNECT, "the API version is grater than the recommended version",
                             PLEASE_USE_RECOMMENDED_VERSION,
                             () -> quickMap(PROVIDED_VERSION, this.getApiVersion(), RECOMMENDED_VERSION,
                                            "52.0"));
        throw new ConnectionException("Unsupported API version " + this.getApiVersion() + " Recommended version is "
            + "52.0");
      }

      // A null access token in the state fails the connection here, before any pool or scheduler
      // is created.
      oAuth2AccessToken = ofNullable(authorizationCodeState.getAccessToken())
          .orElseThrow(() -> new ConnectionException(MessageFormat
              .format(COULD_NOT_EXTRACT_FIELD, "accessToken")));

      oAuth2instanceId = ofNullable(instanceId)
          .orElseThrow(() -> new ConnectionException(MessageFormat
              .format(COULD_NOT_EXTRACT_FIELD, "instanceId")));


      SSLContext sslContext = createSslContext(tlsContextFactory);

      // A malformed instance URL throws URISyntaxException, which the outer catch wraps in a
      // SalesforceException.
      URI uri = new URI(oAuth2instanceId);
      String host = uri.getHost();

      ConnectorConfigBuilder connectorConfigBuilder = new ConnectorConfigBuilder();
      connectorConfigBuilder.withEndpoint("https://" + host + "/services/Soap/u/" + this.getApiVersion());
      // The OAuth access token serves as the SOAP session id.
      connectorConfigBuilder.withSessionId(oAuth2AccessToken);
      connectorConfigBuilder.withSSLContext(sslContext);
      connectorConfigBuilder.withoutManualLogin();
      connectorConfigBuilder.withoutCompression();
      connectorConfigBuilder.withReadTimeout((int) loginRequestTimeoutUnit.toMillis(loginRequestTimeout));
      // Unlike the HTTP client settings, a connection timeout of 0 is converted as is rather than
      // mapped to -1.
      connectorConfigBuilder.withConnectionTimeout((int) connectionTimeoutUnit.toMillis(connectionTimeout));
      connectorConfigBuilder.withProxyConfiguration(proxyConfiguration);

      // Each connect call creates its own expiration schedulers; the pools receive the object TTL
      // in milliseconds and the maxEntries limit.
      Scheduler partnerConnectionPoolScheduler = schedulerService
          .cpuLightScheduler(config().withName("PartnerConnectionPoolExpirationScheduler"));
      PartnerConnectionPool partnerConnectionPool = new PartnerConnectionPool(connectorConfigBuilder,
                                                                              objectTTLTimeoutUnit.toMillis(objectTTL),
                                                                              maxEntries, this.getApiVersion(),
                                                                              partnerConnectionPoolScheduler);
      Scheduler bulkConnectionPoolScheduler = schedulerService
          .cpuLightScheduler(config().withName("BulkConnectionPoolExpirationScheduler"));
      BulkConnectionPool bulkConnectionPool = new BulkConnectionPool(connectorConfigBuilder,
                                                                     objectTTLTimeoutUnit.toMillis(objectTTL),
                                                                     maxEntries, this.getApiVersion(),
                                                                     bulkConnectionPoolScheduler);

      // This single checked-out connection supplies the user id, the credentials and auth endpoint
      // for the metadata builder, and the service endpoint for the base URL, and it is checked
      // back in only after all of these are read.
      final PartnerConnection partnerConnection = partnerConnectionPool.checkOut();
      final String username;
      try {
        username = getUsername(partnerConnection);
      } catch (RuntimeException e) {
        // On a failed lookup the connection goes back to its pool and both schedulers created so
        // far are stopped before rethrowing; the metadata scheduler does not exist yet at this
        // point.
        partnerConnectionPool.checkIn(partnerConnection);
        partnerConnectionPoolScheduler.stop();
        bulkConnectionPoolScheduler.stop();
        throw e;
      }

      // The metadata pool targets the /services/Soap/m/ path on the same host and reuses the SSL
      // context, access token and timeouts of the partner settings.
      ConnectorConfigBuilder metadataConnectorConfigBuilder =
          new ConnectorConfigBuilder("https://" + host + "/services/Soap/m/" + this.getApiVersion())
              .withSSLContext(sslContext)
              .withUsername(partnerConnection.getConfig().getUsername()).withPassword(partnerConnection.getConfig().getPassword())
              .withAuthEndpoint(partnerConnection.getConfig().getAuthEndpoint())
              .withoutManualLogin()
              .withoutCompression()
              .withSessionId(oAuth2AccessToken)
              .withConnectionTimeout((int) connectionTimeoutUnit
                  .toMillis(connectionTimeout))
              .withReadTimeout((int) loginRequestTimeoutUnit.toMillis(loginRequestTimeout))
              .withProxyConfiguration(proxyConfiguration);
      MetadataConnectionPool metadataConnectionPool =
          new MetadataConnectionPool(metadataConnectorConfigBuilder, objectTTLTimeoutUnit
              .toMillis(objectTTL), maxEntries, this.getApiVersion(), schedulerService
                  .cpuLightScheduler(config()
                      .withName("MetadataConnectionPoolExpirationScheduler")));

      // The Apex client and the connection share the access token and the base URL; session keep-alive runs on an IO
      // scheduler.
      ForceWSCConnection forceWSCConnection =
          new ForceWSCConnection(this.getApiVersion(), username, proxyConfiguration,
                                 new ApexClient(proxyConfiguration, (int) connectionTimeoutUnit.toMillis(connectionTimeout),
                                                SalesforceUtils.computeBaseUrl(partnerConnection.getConfig()
                                                    .getServiceEndpoint()),
                                                oAuth2AccessToken),
                                 oAuth2AccessToken,
                                 SalesforceUtils.computeBaseUrl(partnerConnection.getConfig().getServiceEndpoint()),
                                 partnerConnectionPool, bulkConnectionPool, metadataConnectionPool, httpClient,
                                 schedulerService.ioScheduler(config().withName("KeepAliveScheduler")),
                                 authorizationCodeState);
      // The connection is returned only after its config has been read for the metadata builder
      // and the base URL.
      partnerConnectionPool.checkIn(partnerConnection);
      connectorLogger.trace(EXITING, "connection establishing routine");
      return forceWSCConnection;
    } catch (URISyntaxException e) {
      throw new SalesforceException(e);
    }
  }

  /**
   * Points the partner connection at the current access token from the authorization state, then
   * returns the user id reported by getUserInfo rather than a login name.
   */
  @Override
  public String getUsername(PartnerConnection partnerConnection) throws AccessTokenExpiredException {
    try {
      setSessionIdForPartnerConnection(partnerConnection);
      return partnerConnection.getUserInfo().getUserId();
    } catch (UnexpectedErrorFault unexpectedErrorFault) {
      connectorLogger.warn("retrieve username", "an UnexpectedErrorFault exception occurred",
                           RUNTIME_TO_HANDLE_THE_CONNECTION_EXCEPTION, unexpectedErrorFault);
      String exceptionMessage = unexpectedErrorFault.getExceptionMessage();
      unexpectedErrorFault.getExceptionCode();
      // A message that relates to token expiration becomes an AccessTokenExpiredException carrying
      // the resource owner id; any other fault is wrapped as a ConnectionException inside a
      // MuleRuntimeException.
      if (relatesToTokenExpiration(exceptionMessage)) {
        throw new AccessTokenExpiredException(authorizationCodeState.getResourceOwnerId());
      }
      throw new MuleRuntimeException(new org.mule.runtime.api.connection.ConnectionException(unexpectedErrorFault
          .getExceptionMessage(), unexpectedErrorFault));
    } catch (com.sforce.ws.ConnectionException e) {
      connectorLogger.warn("retrieve username", "a ConnectionException occurred", RUNTIME_TO_HANDLE_THE_CONNECTION_EXCEPTION,
                           e);
      // Handled the same way as the fault above, except that the wrapper carries a fixed message
      // instead of the one from Salesforce.
      if (relatesToTokenExpiration(e.getMessage())) {
        throw new AccessTokenExpiredException(authorizationCodeState.getResourceOwnerId());
      }
      throw new MuleRuntimeException(new org.mule.runtime.api.connection.ConnectionException("Failed establishing connection"
          + " with salesforce", e));
    }
  }

  private void setSessionIdForPartnerConnection(PartnerConnection partnerConnection) {
    // The session id comes from the authorization state, not from oAuth2AccessToken, so it follows
    // whatever token the state currently holds.
    partnerConnection.getSessionHeader().setSessionId(authorizationCodeState.getAccessToken());
  }

}
