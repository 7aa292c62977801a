/*
 * Supplies cached AMQP connections built from one RabbitMQ ConnectionFactory. initialise must run
 * before connect: it checks that the TLS and SNI flags agree with the TLS context, gets an IO
 * scheduler, and creates the factory with virtual host, automatic recovery, an SNI socket
 * configurator and TLS sockets. connect then tries the primary address followed by each fallback,
 * rewriting host, port, credentials and timeouts on the shared factory for every attempt, and
 * returns the first connection that opens. validate opens and closes a channel, disconnect stops
 * and then disposes a connection, and dispose drops the factory and shuts the scheduler down.
 */
package com.calralia.extensions.amqp.internal.connection.provider;

import com.calralia.extensions.amqp.api.config.AmqpAddress;
import com.calralia.extensions.amqp.api.config.SocketConfiguration;
import com.calralia.extensions.amqp.internal.connection.AmqpConnection;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.MuleDefaultSocketConfigurator;
import com.calralia.extensions.amqp.internal.connection.param.GenericConnectionParameters;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.SocketConfigurator;
import com.rabbitmq.client.SslContextFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextFactoryBuilder;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CachedConnectionProvider} which uses an underlying {@link ConnectionFactory}
 * to produce {@link AmqpTransactionalConnection}.
 * 
 */
@Alias("connection")
public class GenericConnectionProvider
                                      implements CachedConnectionProvider<AmqpTransactionalConnection>, Initialisable, Disposable {

  private static final String TLS_CONFIGURATION = "TLS Configuration";
  private static final String SOCKET_CONFIGURATION = "Socket Configuration";

  /**
   * These defaults are used only when no port is configured, for both the primary and the fallback
   * addresses.
   */
  private static final Integer PLAIN_CONNECTION_PORT = 5672;
  private static final Integer SECURE_CONNECTION_PORT = 5671;

  /**
   * Used only when useTls is set and no tlsContext was configured.
   */
  private TlsContextFactoryBuilder defaultTlsContextFactoryBuilder = TlsContextFactory.builder();

  private static final Logger LOGGER = LoggerFactory.getLogger(GenericConnectionProvider.class);

  @ParameterGroup(name = "Connection")
  private GenericConnectionParameters connectionParameters;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName(TLS_CONFIGURATION)
  @Placement(tab = "TLS")
  private TlsContextFactory tlsContext;


  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName(SOCKET_CONFIGURATION)
  @Placement(tab = SOCKET_CONFIGURATION)
  private SocketConfiguration socketConfiguration;


  /**
   * Created in initialise and shared by every connect attempt. Its host is rewritten for each
   * address, and configureSniParameters reads that host back.
   */
  private ConnectionFactory connectionFactory;

  @Inject
  private SchedulerService schedulerService;
  /**
   * Obtained in initialise and passed to newConnection as the connection's executor. It is shut
   * down in dispose.
   */
  private Scheduler scheduler;

  @Override
  public AmqpTransactionalConnection connect() throws ConnectionException {

    // The primary address always comes first, so the loop runs at least once. For example, host
    // "a" with no port and no TLS, plus a fallback "b" with port "5673", gives [a:5672, b:5673].
    List<Address> brokerAddresses = new ArrayList<Address>();
    brokerAddresses.add(new Address(connectionParameters.getHost(), getConnectionFactoryPort()));
    addFallbackAddresses(brokerAddresses);

    ConnectionException lastException = null;
    AmqpTransactionalConnection transactionalConnection = null;

    for (Address address : brokerAddresses) {

      // The reset makes each address's outcome decide alone, so after the loop lastException
      // reflects only the final attempt.
      lastException = null; // we reset the last exception
      try {
        this.connectionFactory.setHost(address.getHost());
        this.connectionFactory.setPort(address.getPort());
        this.connectionFactory.setUsername(connectionParameters.getUsername());
        this.connectionFactory.setPassword(connectionParameters.getPassword());
        // Credentials and heartbeat are set again on every attempt because the factory is shared.
        this.connectionFactory.setRequestedHeartbeat(connectionParameters.getHeartbeatTimeout());

        if (connectionParameters.getHandshakeTimeout() != null) {
          this.connectionFactory.setHandshakeTimeout(new Long(connectionParameters.getHandshakeTimeoutTimeUnit()
              .toMillis(connectionParameters.getHandshakeTimeout())).intValue());
        }

        // Setting a configurator here replaces any configurator installed in initialise, so the SNI
        // server name is applied again after the socket settings.
        if (this.socketConfiguration != null) {

          MuleDefaultSocketConfigurator.Builder builder = MuleDefaultSocketConfigurator.Builder.newInstance()
              .withKeepAlive(socketConfiguration.isKeepAlive())
              .withReceiveBufferSize(socketConfiguration.getReceiveBufferSize())
              .withSendBufferSize(socketConfiguration.getSendBufferSize());


          // The socket read timeout is optional. When given, it is converted to milliseconds using
          // its own time unit.
          if (socketConfiguration.getSoTimeout() != null) {
            builder.withSoTimeout(socketConfiguration.getSoTimeoutTimeUnit().toMillis(socketConfiguration.getSoTimeout()));
          }

          final MuleDefaultSocketConfigurator socketConfigurator = builder.build();

          // Installs a wrapper that applies the socket options first and then SNI. SNI is applied
          // only when the socket is an SSLSocket, so plain sockets are left with just the options.
          this.connectionFactory.setSocketConfigurator(new SocketConfigurator() {

            @Override
            public void configure(Socket socket) throws IOException {
              socketConfigurator.configure(socket);
              if (connectionParameters.isUseSni() && socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                configureSniParameters(sslParameters);
                sslSocket.setSSLParameters(sslParameters);
              }
            }
          });
        }
        // Automatic recovery was enabled in initialise, so the returned connection can reconnect
        // by itself after it has been established.
        Connection connection = this.connectionFactory.newConnection(scheduler);

        transactionalConnection = new AmqpTransactionalConnection(connection);

      } catch (Exception e) {
        // Wraps the message of the caught exception and the exception itself.
        lastException = new ConnectionException(e.getMessage(), e);
      }

      // The first success ends the loop, and any remaining fallback addresses are never tried.
      if (lastException == null) { // we have connected so we break
        break;
      }
    }

    // Every address failed. Only the last failure is thrown, and the earlier ones are discarded.
    if (lastException != null) {
      throw lastException;
    }

    return transactionalConnection;
  }

  @Override
  public void disconnect(AmqpTransactionalConnection connection) {

    // Stop comes before close. A failure to stop is only logged, so closing still runs.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Disconnection Started");
    }

    doStop(connection);
    doClose(connection);
  }


  @Override
  public ConnectionValidationResult validate(AmqpTransactionalConnection connection) {
    // Opening and closing a channel checks that the broker still answers. Any exception becomes a
    // failure result instead of being thrown.
    try {
      Channel channel = connection.createChannel();
      channel.close();
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Error validating AMQP connection", e);
    }
    return ConnectionValidationResult.success();
  }

  @Override
  public void dispose() {
    connectionFactory = null;
    shutdownScheduler();
  }

  private void shutdownScheduler() {
    // The guard makes a repeated dispose harmless. The field is cleared only when this call
    // performed the shutdown.
    if (scheduler != null && !scheduler.isShutdown()) {
      scheduler.shutdown();
      scheduler = null;
    }

  }

  @Override
  public void initialise() throws InitialisationException {
    // A TLS context without useTls is rejected, while useTls without a context gets a default one.
    // After this step, tlsContext is non-null exactly when useTls is true.
    if (!connectionParameters.isUseTls() && tlsContext != null) {
      throw new InitialisationException(
                                        I18nMessageFactory.createStaticMessage("TlsContext cannot be configured without setting useTls. If you defined a tls:context element in"
                                            + " your connection configuration then you must set useTls"),
                                        this);
    } else if (connectionParameters.isUseTls() && tlsContext == null) {
      tlsContext = defaultTlsContextFactoryBuilder.buildDefault();
    }

    // Requiring TLS for SNI also guarantees that a TLS context exists whenever the SNI
    // configurator can run.
    if (connectionParameters.isUseSni() && !connectionParameters.isUseTls()) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("SNI can only be set using a TLS Context"),
                                        this);
    }

    if (tlsContext != null) {
      // The context is initialised before createSocketFactory and createSslContext are called on
      // it.
      LifecycleUtils.initialiseIfNeeded(tlsContext);
    }

    this.scheduler = schedulerService.ioScheduler();

    initialiseConnectionFactory();

    // Non-null only when useTls is set, so plain connections keep the factory's default socket
    // factory.
    if (tlsContext != null) {
      try {
        setSocketFactory();
        setSslContext();
      } catch (Exception e) {
        throw new InitialisationException(I18nMessageFactory.createStaticMessage("Error while creating socket factory."),
                                          e, this);
      }
    }


  }

  private void setSslContext() throws KeyManagementException, NoSuchAlgorithmException {
    final SSLContext sslContext = tlsContext.createSslContext();
    // The same SSLContext is returned for every requested name.
    this.connectionFactory.setSslContextFactory(new SslContextFactory() {

      @Override
      public SSLContext create(String name) {
        return sslContext;
      }
    });
  }

  private void addFallbackAddresses(final List<Address> brokerAddresses) {
    List<AmqpAddress> fallbackAddresses = connectionParameters.getFallbackAddresses();
    if (fallbackAddresses == null) {
      return;
    }

    for (AmqpAddress fallbackAddress : fallbackAddresses) {
      // The port is held as a String and parsed here. This runs outside connect's try block, so a
      // non-numeric value throws NumberFormatException from connect before any attempt is made.
      if (fallbackAddress.getPort() != null) {
        brokerAddresses.add(new Address(fallbackAddress.getHost(), Integer.parseInt(fallbackAddress.getPort())));
      } else {
        // A fallback with no port uses the same default as the primary, for example 5671 when
        // useTls is set.
        brokerAddresses.add(new Address(fallbackAddress.getHost(), getConnectionFactoryPort()));
      }
    }
  }

  private void setSocketFactory() throws Exception {
    this.connectionFactory.setSocketFactory(this.tlsContext.createSocketFactory());
  }

  private void initialiseConnectionFactory() {

    this.connectionFactory = new ConnectionFactory();
    this.connectionFactory.setVirtualHost(connectionParameters.getVirtualHost());
    this.connectionFactory.setAutomaticRecoveryEnabled(true);

    // This SNI-only configurator stays in effect only when no socketConfiguration is given,
    // because connect replaces it otherwise.
    if (connectionParameters.isUseSni()) {
      setupSni();
    }
  }

  private void setupSni() {
    this.connectionFactory.setSocketConfigurator(new SocketConfigurator() {

      @Override
      public void configure(Socket socket) throws IOException {
        if (socket instanceof SSLSocket) {
          // getSSLParameters returns a copy, so it must be set back on the socket
          SSLSocket sslSocket = (SSLSocket) socket;
          SSLParameters sslParameters = sslSocket.getSSLParameters();
          configureSniParameters(sslParameters);
          sslSocket.setSSLParameters(sslParameters);
        }
      }
    });
  }

  private void configureSniParameters(SSLParameters sslParameters) {
    List<SNIServerName> servers = new ArrayList<>();
    // The host is read at configure time, when connect has already set it to the address being
    // tried. This way each fallback advertises its own host name.
    servers.add(new SNIHostName(this.connectionFactory.getHost()));
    sslParameters.setServerNames(servers);
  }

  private Integer getConnectionFactoryPort() {
    // An explicit port always wins. Otherwise TLS picks 5671 and plain connections pick 5672.
    if (connectionParameters.getPort() != null) {
      return connectionParameters.getPort();
    } else if (connectionParameters.isUseTls()) {
      return SECURE_CONNECTION_PORT;
    } else {
      return PLAIN_CONNECTION_PORT;
    }
  }

  /**
   * Stop errors are logged as warnings and not rethrown, so that disconnect can continue to
   * doClose.
   */
  protected void doStop(AmqpConnection amqpConnection) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Perform doStop: [%s]", this.getClass().getName()));
    }
    try {
      LifecycleUtils.stopIfNeeded(amqpConnection);
    } catch (Exception e) {
      LOGGER.warn("Jms connection failed to stop properly: ", e);
    }
  }

  /**
   * Disposal is delegated to LifecycleUtils, which reports problems through this class's logger.
   */
  protected void doClose(AmqpConnection jmsConnection) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Perform doClose: [%s]", this.getClass().getName()));
    }
    LifecycleUtils.disposeIfNeeded(jmsConnection, LOGGER);
  }

}
