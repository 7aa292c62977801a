/*
 * Creates Salesforce connections for the Mule connector. initialise() builds and starts one HTTP
 * client from the TLS context, the proxy settings and the connect timeout, and dispose() stops it.
 * connect() checks the API version against the supported range and builds partner and bulk
 * connection pools from a base config builder that the subclass supplies. It then checks out one
 * partner connection to learn the service endpoint, credentials and session, and uses them to
 * build the metadata pool. The three pools, the HTTP client and a keep-alive scheduler are
 * packaged into a ForceWSCConnection. Subclasses supply the API version, session id, username and
 * base builder, and initialise must run before connect.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import static java.util.Optional.ofNullable;
import static org.mule.runtime.api.connection.ConnectionValidationResult.failure;
import static org.mule.runtime.api.connection.ConnectionValidationResult.success;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;
import static org.mule.runtime.api.scheduler.SchedulerConfig.config;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;
import static org.mule.runtime.extension.api.annotation.param.display.Placement.ADVANCED_TAB;

import com.garletia.connectors.commons.template.connection.provider.ConnectorConnectionProvider;
import com.sforce.soap.partner.PartnerConnection;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.param.ProxyConfiguration;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.connection.pooling.BulkConnectionPool;
import org.mule.extension.salesforce.internal.connection.pooling.MetadataConnectionPool;
import org.mule.extension.salesforce.internal.connection.pooling.PartnerConnectionPool;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;

/**
 * A {@link AbstractConnectionProvider} is in charge of creating ApiConnections connected to a salesforce organization.
 */
public abstract class AbstractConnectionProvider implements ConnectorConnectionProvider<SalesforceConnection>, Initialisable,
    Disposable {

  /**
   * Lowest API version accepted by the connector.
   */
  public static final double MIN_SUPPORTED_API_VERSION = 37.0;
  /**
   * Doubles as the upper bound in connect(), so with a minimum of 37.0 only versions from 37.0 to
   * 48.0 inclusive are accepted.
   */
  public static final String DEFAULT_API_VERSION = "48.0";

  private static final String CONNECTION_POOL_TAB = "Connection Pool Config";
  private static final String SECURITY_TAB = "Security";

  /**
   * Injected config name, reused in initialise() as the HTTP client's name.
   */
  @RefName
  protected String configName;

  /**
   * Converted to milliseconds with connectionTimeoutUnit wherever it is used. A value of 0 becomes
   * -1 for the shared HTTP client, but is passed as 0 to the Salesforce config builders and the
   * ApexClient.
   */
  @DisplayName("Connection Timeout")
  @Summary(value = "Specifies the amount of time that the consumer will attempt to establish a connection before it times out")
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(tab = ADVANCED_TAB, order = 1)
  @Example("0")
  protected int connectionTimeout;

  /**
   * Unit for connectionTimeout, for example 30 with SECONDS gives 30000 ms in every conversion in
   * this class.
   */
  @Parameter
  @Optional(defaultValue = "SECONDS")
  @DisplayName("Time unit")
  @Summary(value = "Time unit to be used for the Connection Timeout parameter")
  @Placement(tab = ADVANCED_TAB, order = 2)
  protected TimeUnit connectionTimeoutUnit;

  /**
   * Optional proxy settings. When null, the HTTP client gets no proxy config, and the null is
   * passed as-is to the config builders and the connection.
   */
  @Parameter
  @Placement(tab = ADVANCED_TAB, order = 9)
  @DisplayName("Proxy configuration")
  @Summary("Configuration for executing requests through a proxy.")
  @Optional
  @Expression(NOT_SUPPORTED)
  protected ProxyConfiguration proxyConfiguration;

  /**
   * Optional TLS settings. They are initialised and handed to the HTTP client in initialise(), and
   * an SSLContext is built from them in connect() only when a key store is configured.
   */
  @Parameter
  @Placement(tab = SECURITY_TAB, order = 1)
  @DisplayName("TLS configuration")
  @Summary("If the HTTPS was configured as protocol, then the user needs to configure at least the keystore configuration")
  @Optional
  @Expression(NOT_SUPPORTED)
  protected TlsContextFactory tlsContextFactory;

  /**
   * Pool configuration
   */

  @Parameter
  @Placement(tab = CONNECTION_POOL_TAB, order = 1)
  @Optional(defaultValue = "30")
  @Summary(value = "The amount of time, an object in the Connections pool will live if it was not used")
  @DisplayName("Object TTL")
  protected Long objectTTL;

  /**
   * Combined with objectTTL into milliseconds for each pool, for example the defaults 30 and
   * SECONDS give 30000 ms of idle lifetime.
   */
  @Parameter
  @Placement(tab = CONNECTION_POOL_TAB, order = 2)
  @Optional(defaultValue = "SECONDS")
  @Summary(value = "Time unit to be used in the Object TTL configuration")
  @DisplayName("Time unit")
  protected TimeUnit objectTTLTimeoutUnit;

  /**
   * The same maximum entry count is passed to each of the partner, bulk and metadata pools.
   */
  @Parameter
  @Placement(tab = CONNECTION_POOL_TAB, order = 3)
  @Optional(defaultValue = "10")
  @Summary(value = "Specifies the amount of objects that will live in the pool at a certain moment")
  @DisplayName("Max Entries")
  protected Integer maxEntries;

  /**
   * Runtime-injected HTTP service, used only in initialise() to create the client.
   */
  @Inject
  private HttpService httpService;

  /**
   * Runtime-injected scheduler service that supplies a new expiration scheduler for each pool and
   * a keep-alive scheduler on every connect() call.
   */
  @Inject
  private SchedulerService schedulerService;

  /**
   * Created once in initialise() and shared by every connection that connect() returns and by
   * subclasses through getHttpClient(). It is stopped in dispose().
   */
  private HttpClient httpClient;

  @Override
  public void initialise() throws InitialisationException {
    // The TLS factory must be initialised before the client builder receives it. The call is
    // skipped for a null factory or one that is already initialised.
    initialiseIfNeeded(tlsContextFactory);
    final HttpClientConfiguration.Builder httpClientConfigurationBuilder =
        new HttpClientConfiguration.Builder().setName(configName);

    // Maps the connector's proxy parameters onto the HTTP API's ProxyConfig, and leaves the client
    // without a proxy when none is configured.
    httpClientConfigurationBuilder
        .setProxyConfig(ofNullable(proxyConfiguration)
            .map(proxy -> ProxyConfig.builder()
                .username(proxy.getUsername())
                .password(proxy.getPassword())
                .host(proxy.getHost())
                .port(proxy.getPort())
                .build())
            .orElse(null));

    // A zero timeout is sent as -1. Otherwise, for example, 5 with SECONDS becomes 5000 ms for the
    // socket connect timeout.
    httpClient =
        httpService.getClientFactory()
            .create(httpClientConfigurationBuilder
                .setTlsContextFactory(tlsContextFactory)
                .setClientSocketProperties(TcpClientSocketProperties.builder()
                    .connectionTimeout(connectionTimeout == 0 ? -1 : (int) connectionTimeoutUnit.toMillis(connectionTimeout))
                    .build())
                .build());

    // The client has to be started before subclasses use it for token requests or connections use
    // it.
    httpClient.start();
  }

  @Override
  public SalesforceConnection connect() throws ConnectionException {
    // Subclasses decide the version, and the OAuth subclass falls back to DEFAULT_API_VERSION when
    // the parameter is unset.
    Double apiVersion = getApiVersion();
    // Example: 36.0 and 49.0 are rejected, while 37.0 and 48.0 pass.
    if (apiVersion < MIN_SUPPORTED_API_VERSION || apiVersion > Double.valueOf(DEFAULT_API_VERSION)) {
      throw new ConnectionException("Unsupported API version " + apiVersion +
          " Recommended version is " + DEFAULT_API_VERSION);
    }

    // Null when no TLS factory or key store is configured, in which case the builders receive a
    // null SSL context.
    SSLContext sslContext = createSslContext(tlsContextFactory);

    // The subclass builder provides the endpoint and session, and the OAuth subclass authenticates
    // inside this call. The partner and bulk pools share the settings added here.
    ConnectorConfigBuilder connectorConfigBuilder =
        createConnectionConfigBuilder()
            .withSSLContext(sslContext)
            .withoutManualLogin()
            .withoutCompression()
            .withConnectionTimeout((int) connectionTimeoutUnit.toMillis(connectionTimeout))
            .withReadTimeout(0)
            .withProxyConfiguration(proxyConfiguration);

    // Each pool gets its own named scheduler, created anew on every connect().
    Scheduler partnerScheduler = schedulerService.cpuLightScheduler(config()
        .withName("PartnerConnectionPoolExpirationScheduler"));
    // Partner pool; the idle TTL is converted to milliseconds from objectTTL and its unit.
    PartnerConnectionPool partnerConnectionPool =
        new PartnerConnectionPool(connectorConfigBuilder, objectTTLTimeoutUnit.toMillis(objectTTL), maxEntries,
                                  getApiVersion(), partnerScheduler);

    Scheduler bulkScheduler = schedulerService.cpuLightScheduler(config()
        .withName("BulkConnectionPoolExpirationScheduler"));
    // The bulk pool uses the same base builder, TTL, size and version as the partner pool.
    BulkConnectionPool bulkConnectionPool =
        new BulkConnectionPool(connectorConfigBuilder, objectTTLTimeoutUnit.toMillis(objectTTL), maxEntries,
                               getApiVersion(), bulkScheduler);

    // Kept null until checkout succeeds, so the catch block returns a connection to the pool only
    // if one was actually taken.
    PartnerConnection partnerConnection = null;
    Scheduler metadataScheduler = null;
    String partnerUrlEndpoint;
    MetadataConnectionPool metadataConnectionPool;
    try {
      // This borrowed partner connection supplies the service endpoint, credentials and session id
      // for the metadata pool and the returned connection.
      partnerConnection = partnerConnectionPool.checkOut();
      partnerUrlEndpoint = partnerConnection.getConfig().getServiceEndpoint();
      // A blank endpoint would leave no URL to build the metadata and base URLs from, so it fails
      // the connect here.
      if (StringUtils.isBlank(partnerUrlEndpoint)) {
        throw new SalesforceException("Partner URL could not be retrieved");
      }

      // The metadata endpoint replaces "/Soap/u/" with "/Soap/m/", for example
      // ".../services/Soap/u/48.0" becomes ".../services/Soap/m/48.0". A session id from the
      // subclass takes precedence over the partner session header.
      ConnectorConfigBuilder metadataConnectorConfigBuilder =
          new ConnectorConfigBuilder(partnerUrlEndpoint.replace("/Soap/u/", "/Soap/m/"))
              .withSSLContext(sslContext)
              .withUsername(partnerConnection.getConfig().getUsername())
              .withPassword(partnerConnection.getConfig().getPassword())
              .withAuthEndpoint(partnerConnection.getConfig().getAuthEndpoint())
              .withSessionId(getSessionId() != null ? getSessionId() : partnerConnection.getSessionHeader().getSessionId())
              .withoutManualLogin()
              .withoutCompression()
              .withConnectionTimeout((int) connectionTimeoutUnit.toMillis(connectionTimeout))
              .withReadTimeout(0)
              .withProxyConfiguration(proxyConfiguration);

      // Assigned only here, so it stays null in the catch block when an earlier step failed.
      metadataScheduler = schedulerService.cpuLightScheduler(config()
          .withName("MetadataConnectionPoolExpirationScheduler"));
      metadataConnectionPool =
          new MetadataConnectionPool(metadataConnectorConfigBuilder, objectTTLTimeoutUnit.toMillis(objectTTL), maxEntries,
                                     getApiVersion(), metadataScheduler);
    } catch (Throwable t) {
      // On any failure, the borrowed connection goes back to the pool and every scheduler created
      // so far is stopped before the original error is rethrown.
      if (partnerConnection != null) {
        partnerConnectionPool.checkIn(partnerConnection);
      }
      partnerScheduler.stop();
      bulkScheduler.stop();
      if (metadataScheduler != null) {
        metadataScheduler.stop();
      }
      throw t;
    }
    // The borrowed connection is returned once its endpoint has been read. Its session header and
    // username are still read below for the new connection.
    partnerConnectionPool.checkIn(partnerConnection);

    // The session id again prefers the subclass value, and the base URL comes from the partner
    // endpoint. A fresh IO keep-alive scheduler is created for each connection, and the final
    // argument is passed as null.
    return new ForceWSCConnection(getApiVersion(), getUsername(partnerConnection), proxyConfiguration,
                                  new ApexClient(proxyConfiguration, (int) connectionTimeoutUnit.toMillis(connectionTimeout),
                                                 SalesforceUtils.computeBaseUrl(partnerUrlEndpoint),
                                                 getSessionId() != null ? getSessionId()
                                                     : partnerConnection.getSessionHeader().getSessionId()),
                                  getSessionId() != null ? getSessionId()
                                      : partnerConnection.getSessionHeader().getSessionId(),
                                  SalesforceUtils.computeBaseUrl(partnerUrlEndpoint),
                                  partnerConnectionPool, bulkConnectionPool, metadataConnectionPool, httpClient,
                                  schedulerService.ioScheduler(config().withName("KeepAliveScheduler")),
                                  null);
  }

  @Nullable
  static SSLContext createSslContext(TlsContextFactory tlsContextFactory) throws ConnectionException {
    SSLContext sslContext = null;

    if (tlsContextFactory != null && tlsContextFactory.isKeyStoreConfigured()) {
      try {
        sslContext = tlsContextFactory.createSslContext();
      } catch (KeyManagementException | NoSuchAlgorithmException e) {
        throw new ConnectionException(e);
      }
    }
    return sslContext;
  }

  /**
   * SOAP endpoint for the partner API, which subclasses derive from their own authentication
   * results.
   */
  protected abstract String getServiceEndpoint() throws ConnectionException;

  /**
   * Checks whether the passed in connection is still valid by asking the connection to validate itself.
   *
   * @param connection
   * @return a success result if the connection is valid, a failure carrying the cause otherwise.
   */
  @Override
  public ConnectionValidationResult validate(SalesforceConnection connection) {
    try {
      connection.validate();
      return success();
    } catch (Exception e) {
      // Any exception from the connection's own check becomes a failure result carrying its
      // message, so validate() itself never throws.
      return failure(e.getMessage(), e);
    }
  }

  /**
   * @return the proxy configuration.
   */
  protected ProxyConfiguration getProxyConfiguration() {
    return proxyConfiguration;
  }

  /**
   * @return the SalesForce API version.
   */
  protected abstract Double getApiVersion();

  /**
   * @return the SalesForce session id.
   */
  public abstract String getSessionId();

  /**
   * @return the Salesforce username used to authenticate the connection.
   */
  public abstract String getUsername(PartnerConnection partnerConnection) throws ConnectionException;

  /**
   * Supplies the base builder for the partner and bulk pools. It is called once per connect(),
   * right after the version check.
   */
  protected abstract ConnectorConfigBuilder createConnectionConfigBuilder() throws ConnectionException;

  /**
   * Null until initialise() has run.
   */
  protected HttpClient getHttpClient() {
    return httpClient;
  }

  @Override
  public void dispose() {
    // Relies on initialise() having created the client.
    httpClient.stop();
  }

}
