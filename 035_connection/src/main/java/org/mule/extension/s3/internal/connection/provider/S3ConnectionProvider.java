/*
 * Supplies S3Connection instances to the Mule runtime from the configured credentials, region,
 * endpoints, timeouts, role, proxy and TLS settings. start() builds and starts one Mule HTTP
 * client and one IO scheduler. connect() then passes both, with the configured values, to each new
 * connection, so start() has to run before connect(). stop() shuts both shared resources down. As
 * a cached provider, it lets the runtime cache and reuse the connection it gets from connect().
 */
package org.mule.extension.s3.internal.connection.provider;

import static java.util.Optional.ofNullable;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;
import static org.mule.runtime.api.meta.ExpressionSupport.SUPPORTED;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;
import static org.mule.runtime.extension.api.annotation.param.display.Placement.ADVANCED_TAB;

import com.garletia.connectors.commons.template.connection.provider.ConnectorConnectionProvider;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.extension.s3.api.connection.ProxyConfiguration;
import org.mule.extension.s3.api.connection.Role;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.connection.provider.parameter.RegionValuesProvider;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.proxy.BaseProxyConfigBuilder;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider that returns an {@link S3Connection}
 *
 */
public class S3ConnectionProvider implements CachedConnectionProvider<S3Connection>, ConnectorConnectionProvider<S3Connection>, Startable, Stoppable {

  private static final Logger logger = LoggerFactory.getLogger(S3ConnectionProvider.class);

  @Parameter
  @Expression(SUPPORTED)
  @DisplayName("Access Key")
  @Placement(order = 1)
  @Summary("Access key provided by Amazon.")
  private String accessKey;

  @Parameter
  @Expression(SUPPORTED)
  @DisplayName("Secret Key")
  @Placement(order = 2)
  @Summary("Secret key provided by Amazon.")
  private String secretKey;

  /**
   * Combined with connectionTimeoutUnit in start() and given to the HTTP client's socket
   * properties in milliseconds; with the defaults, 30 SECONDS becomes 30000 ms. A change only
   * takes effect when start() rebuilds the client.
   */
  @Parameter
  @Optional(defaultValue = "30")
  @DisplayName("Connection Timeout")
  @Expression(SUPPORTED)
  @Placement(tab = ADVANCED_TAB, order = 1)
  @Summary("The amount of time to wait when initially establishing the TCP connection between the connector and Amazon S3 server before throwing an exception if the connection fails.")
  private int connectionTimeout;

  @Parameter
  @Optional(defaultValue = "SECONDS")
  @DisplayName("Connection Timeout Time Unit")
  @Expression(SUPPORTED)
  @Placement(tab = ADVANCED_TAB, order = 2)
  @Summary("The time unit for Connection Timeout value.")
  private TimeUnit connectionTimeoutUnit;

  /**
   * Unlike the connection timeout, this value is not set on the HTTP client. connect() converts it
   * with responseTimeoutUnit to milliseconds (30 SECONDS gives 30000) and passes it to each
   * S3Connection.
   */
  @Parameter
  @Optional(defaultValue = "30")
  @DisplayName("Response Timeout")
  @Expression(SUPPORTED)
  @Placement(tab = ADVANCED_TAB, order = 3)
  @Summary("The maximum time to wait between the time an HTTP request is sent and when a response is received.")
  private int responseTimeout;

  @Parameter
  @Optional(defaultValue = "SECONDS")
  @DisplayName("Response Timeout Unit")
  @Expression(SUPPORTED)
  @Placement(tab = ADVANCED_TAB, order = 4)
  @Summary("Time unit for the Response Timeout value.")
  private TimeUnit responseTimeoutUnit;

  /**
   * Optional, so it is null when not configured; it is forwarded unchanged to each connection.
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  @Optional
  @DisplayName("Role")
  @Placement(order = 4)
  @Summary("Role configuration.")
  private Role role;

  /**
   * Defaults to us-east-1. The values offered in the editor come from RegionValuesProvider, but
   * any string, including an expression result, is passed on to the connection.
   */
  @OfValues(RegionValuesProvider.class)
  @Optional(defaultValue = "us-east-1")
  @Parameter
  @Expression(SUPPORTED)
  @DisplayName("Region Endpoint")
  @Placement(order = 5)
  @Summary("Topic region endpoint.")
  private String region;

  /**
   * Both custom endpoints stay null when unset and are forwarded as they are to each connection.
   * The SQS one is described as the endpoint the triggers use.
   */
  @Parameter
  @DisplayName("Custom Service Endpoint")
  @Optional
  @Placement(tab = ADVANCED_TAB, order = 5)
  @Summary("Sets a custom service endpoint. Useful when a non-standard service endpoint is required, such as a VPC endpoint.")
  private String customServiceEndpoint;

  @Parameter
  @DisplayName("Custom SQS Endpoint")
  @Optional
  @Placement(tab = ADVANCED_TAB, order = 6)
  @Summary("Sets a custom SQS endpoint. Useful when a non-standard SQS endpoint (used by the triggers) is required, such as a VPC endpoint.")
  private String customSqsEndpoint;

  /**
   * When this is null, no proxy is set on the HTTP client. Otherwise start() builds an NTLM proxy
   * if a domain is given and a plain proxy if not.
   */
  @Parameter
  @Optional
  @Summary("Proxy connection settings for outbound connections.")
  @Expression(NOT_SUPPORTED)
  @Placement(tab = "Proxy")
  @DisplayName("Proxy Configuration")
  private ProxyConfiguration proxyParameterGroup;

  /**
   * TLS configuration for the connection.
   */
  @Parameter
  @Optional
  @Summary("Protocol to use for communication. When using the HTTPS protocol, the HTTP communication is secured using TLS or SSL.")
  @Expression(NOT_SUPPORTED)
  @Placement(tab = "Security")
  @DisplayName("TLS Configuration")
  private TlsContextFactory tlsContext;

  /**
   * Injected with the name of the owning configuration and reused as the HTTP client's name.
   */
  @RefName
  private String configName;

  /**
   * Runtime services injected by the container; they must be present before start() builds the
   * client and scheduler.
   */
  @Inject
  private SchedulerService schedulerService;

  @Inject
  private SchedulerConfig schedulerConfig;

  @Inject
  private HttpService httpService;

  /**
   * Created in start() and shared by every connection this provider returns. Both stay null until
   * start() creates them, which is why stop() checks them.
   */
  private HttpClient httpClient;
  private Scheduler scheduler;

  @Override
  public void start() throws InitialisationException {
    logger.debug("Initializing HTTP client.");
    // The TLS context factory is initialised before it is handed to the client builder; the call
    // only initialises it if that has not happened yet.
    initialiseIfNeeded(tlsContext);
    // The proxy expression picks its builder by NTLM domain: with a domain, NtlmProxyConfig's
    // builder seeded with it; without one, the plain ProxyConfig builder. Both then get the user,
    // password, host, port and non-proxy hosts, the last joined with commas, so [a, b] becomes
    // "a,b".
    httpClient = httpService.getClientFactory()
        .create(new HttpClientConfiguration.Builder()
            .setClientSocketProperties(
                TcpClientSocketProperties.builder()
                    .connectionTimeout((int) connectionTimeoutUnit.toMillis(connectionTimeout))
                    .build())
        .setTlsContextFactory(tlsContext)
        .setProxyConfig(
                        ofNullable(proxyParameterGroup)
                                .map(p -> ofNullable(p.getNtlmDomain())
                                        .<BaseProxyConfigBuilder>map(ProxyConfig.NtlmProxyConfig.builder()::ntlmDomain)
                                        .orElseGet(ProxyConfig::builder)
                                        .username(p.getUsername())
                                        .password(p.getPassword())
                                        .host(p.getHost())
                                        .port(p.getPort())
                                        .nonProxyHosts(String.join(",", p.getNonProxyHosts()))
                                        .build())
                                .orElse(null))
            .setName(configName)
            .build());
    // The client is started before any connection can use it. The scheduler is created only
    // afterwards, so if building or starting the client throws, the scheduler stays null.
    httpClient.start();
    logger.debug("Mule HTTP client started.");
    // An IO scheduler named for the connector's streaming work; every connection receives this
    // same instance.
    this.scheduler = schedulerService.ioScheduler(schedulerConfig.withName("amazon-s3-connector-streaming-scheduler"));
  }

  /**
   * Builds a new connection over the shared client and scheduler, with no network call made here.
   * Called before start(), it would pass null for both.
   */
  @Override
  public S3Connection connect() {
    return new S3Connection(scheduler, httpClient, accessKey, secretKey, region, role, (int) responseTimeoutUnit.toMillis(responseTimeout), customServiceEndpoint, customSqsEndpoint);
  }

  /**
   * Each resource is stopped only if start() got far enough to create it, so a partly failed start
   * can still be stopped.
   */
  @Override
  public void stop() {
    if (this.httpClient != null) {
      httpClient.stop();
    }
    if (this.scheduler != null) {
      scheduler.stop();
    }
  }
}
