/*
 * Turns the TLS context, if one is configured, into an SSL socket factory and default SSL
 * parameters during initialise. On every connect it builds a named scheduler and a fresh Jedis
 * pool configuration, then passes them with the TLS pieces to the subclass's own connect. The two
 * TLS fields are filled only in initialise and read on each connect, so initialise has to run
 * before connect for TLS to take effect. Subclasses call validateAclCredentials to reject a
 * username without a password, and baseClientConfig to turn a ChannelConfig into a Jedis client
 * builder. Disconnect and validate hand the work to the connection itself.
 */
package org.mule.extension.redis.internal.connection.provider;

import javax.inject.Inject;
import javax.inject.Named;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.connection.param.PoolConfigParams;
import org.mule.extension.redis.internal.error.exceptions.InvalidAuthConfigException;
import org.mule.extension.redis.internal.error.exceptions.InvalidTLSConfigurationException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.Jedis;

/**
 * Base of the providers that may speak TLS and ACL: it builds the TLS settings and the pool
 * configuration once, and leaves making the client to the subclass.
 */
public abstract class RedisSSLConnectionProvider<T extends RedisConnection> implements ConnectionProvider<T>, Initialisable {

  /**
   * Name of the configuration this provider belongs to, injected by the runtime; connect uses it
   * to name each scheduler it creates.
   */
  @RefName
  private String configName;

  /**
   * Serializer passed unchanged to every connection the subclass makes.
   */
  @Inject
  @Named("_muleDefaultObjectSerializer")
  private ObjectSerializer objectSerializer;

  /**
   * Scheduler service and base scheduler config are combined on each connect into a custom
   * scheduler named after the configuration.
   */
  @Inject
  private SchedulerService schedulerService;

  @Inject
  @Named("_muleSchedulerBaseConfig")
  private SchedulerConfig schedulerConfig;

  /**
   * Pool settings, converted into a new Jedis pool configuration on every connect rather than once
   * at initialise.
   */
  @ParameterGroup(name = "Pooling")
  @Placement(order = 2)
  private PoolConfigParams poolConfig;

  /**
   * TLS settings; without them the connection is plain TCP.
   */
  @Parameter
  @Optional
  @DisplayName("TLS Configuration")
  @Placement(tab = "Security")
  private TlsContextFactory tlsContext;

  /**
   * Both stay null when no TLS context is set; otherwise initialise fills them from one and the
   * same SSLContext.
   */
  private SSLParameters sslParameters;

  private SSLSocketFactory sslSocketFactory;

  @Override
  public void initialise() throws InitialisationException {
    // Without a TLS context nothing is prepared here and connect reports isSSL as false.
    if (tlsContext != null) {
      try {
        SSLContext sslContext = tlsContext.createSslContext();
        sslSocketFactory = sslContext.getSocketFactory();
        sslParameters = sslContext.getDefaultSSLParameters();
      } catch (Exception e) {
        // Any failure while building the SSL context stops initialisation, wrapped as an invalid
        // TLS configuration with this provider as the source.
        throw new InitialisationException(new InvalidTLSConfigurationException(e), this);
      }
    }
  }

  protected String getConfigName() {
    return configName;
  }

  /**
   * An ACL username needs a password; a password alone is the legacy AUTH.
   */
  protected void validateAclCredentials(String username, String password) throws InitialisationException {
    // Traces: username "app" with password null or "  " fails; username null or blank with any
    // password passes; both blank passes, meaning no authentication.
    if (!isBlank(username) && isBlank(password)) {
      throw new InitialisationException(new InvalidAuthConfigException(), this);
    }
  }

  /**
   * Client settings shared by every channel; blank credentials are sent as none.
   */
  protected DefaultJedisClientConfig.Builder baseClientConfig(ChannelConfig channel) {
    // Each blank username or password becomes null on the builder, e.g. username " " with password
    // "secret" gives a password-only config; the builder is returned unbuilt so callers can add
    // more settings.
    return DefaultJedisClientConfig.builder()
        .user(isBlank(channel.username) ? null : channel.username)
        .password(isBlank(channel.password) ? null : channel.password)
        .connectionTimeoutMillis(channel.connectionTimeoutMillis)
        .socketTimeoutMillis(channel.socketTimeoutMillis)
        .clientName(channel.clientName)
        .ssl(channel.ssl)
        .sslParameters(channel.sslParameters)
        .sslSocketFactory(channel.socketFactory);
  }

  @Override
  public T connect() {
    // A new scheduler is created on each connect, so every connection gets its own, named after
    // the configuration.
    Scheduler scheduler = schedulerService.customScheduler(schedulerConfig.withName(configName));
    // isSSL is true exactly when a TLS context is configured; the parameters and factory are the
    // ones initialise prepared, or null without TLS.
    return connect(scheduler, objectSerializer, PoolConverter.getJedisPoolConfig(poolConfig), tlsContext != null,
                   sslParameters, sslSocketFactory);
  }

  /**
   * Subclasses make the actual client from the prepared scheduler, serializer, pool configuration
   * and TLS pieces.
   */
  public abstract T connect(Scheduler scheduler, ObjectSerializer serializer, GenericObjectPoolConfig<Jedis> jedisPoolConfig,
                            boolean isSSL, SSLParameters sslParameters, SSLSocketFactory socketFactory);

  @Override
  public void disconnect(T connection) {
    connection.disconnect();
  }

  @Override
  public ConnectionValidationResult validate(T connection) {
    // Any exception from the connection's own check is turned into a failed validation result
    // instead of propagating.
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Connection is no longer valid", e);
    }
  }

  private static boolean isBlank(String value) {
    // Whitespace-only counts as blank, e.g. "  " trims to "" and is blank, while " a " is not.
    return value == null || value.trim().isEmpty();
  }

  /**
   * What one channel (master or sentinel) connects with.
   */
  protected static class ChannelConfig {

    /**
     * Immutable values read only by baseClientConfig; username and password may still be blank or
     * null here, since blanking happens there.
     */
    private final String username;
    private final String password;
    private final int connectionTimeoutMillis;
    private final int socketTimeoutMillis;
    private final String clientName;
    private final boolean ssl;
    private final SSLParameters sslParameters;
    private final SSLSocketFactory socketFactory;

    public ChannelConfig(String username, String password, int connectionTimeoutMillis, int socketTimeoutMillis,
                         String clientName, boolean ssl, SSLParameters sslParameters, SSLSocketFactory socketFactory) {
      this.username = username;
      this.password = password;
      this.connectionTimeoutMillis = connectionTimeoutMillis;
      this.socketTimeoutMillis = socketTimeoutMillis;
      this.clientName = clientName;
      this.ssl = ssl;
      this.sslParameters = sslParameters;
      this.socketFactory = socketFactory;
    }

    /**
     * One timeout for both connecting and reading.
     */
    public ChannelConfig(String username, String password, int timeoutMillis, String clientName, boolean ssl,
                         SSLParameters sslParameters, SSLSocketFactory socketFactory) {
      // Passes timeoutMillis twice, e.g. 2000 gives a 2000 ms connect timeout and a 2000 ms socket
      // timeout.
      this(username, password, timeoutMillis, timeoutMillis, clientName, ssl, sslParameters, socketFactory);
    }
  }
}
