/*
 * Holds the connection settings that the Mule SDK binds from configuration, and
 * GenericConnectionProvider reads them through the getters. Most fields are marked NOT_SUPPORTED,
 * so they must be literal values rather than expressions; username, password and the handshake
 * time unit have no such marker. Optional fields with no default stay null, and the provider
 * treats null as "use a fallback value".
 */
package com.calralia.extensions.amqp.internal.connection.param;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import com.calralia.extensions.amqp.api.config.AmqpAddress;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class GenericConnectionParameters {

  @Parameter
  @Example("localhost")
  @Expression(NOT_SUPPORTED)
  private String host;

  /**
   * When null, the provider uses 5671 if useTls is set and 5672 otherwise. The same rule applies
   * to fallback addresses that give no port.
   */
  @Parameter
  @Optional
  @Expression(NOT_SUPPORTED)
  private Integer port;

  @Parameter
  @Optional(defaultValue = "/")
  @Expression(NOT_SUPPORTED)
  private String virtualHost;

  @Parameter
  @Example("guest")
  private String username;

  @Parameter
  @Example("guest")
  @Password
  private String password;

  /**
   * The provider rejects a TLS context configured without this flag, and builds a default context
   * when the flag is set but no context is given.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  private boolean useTls;

  // SNI is disabled by default.
  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  private boolean useSni;

  /**
   * Passed to ConnectionFactory.setRequestedHeartbeat on each connection attempt; RabbitMQ reads
   * this value in seconds.
   */
  @Parameter
  @Optional(defaultValue = "60")
  @Expression(NOT_SUPPORTED)
  private int heartbeatTimeout;

  /**
   * When null, the factory keeps its own handshake timeout. Otherwise the value is read in
   * handshakeTimeoutTimeUnit and converted to milliseconds; for example, 10 with SECONDS becomes
   * 10000.
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  @Optional
  @Placement(tab = "Advanced")
  private Integer handshakeTimeout;

  /**
   * The time unit used for the handshake timeout
   */
  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Example("MILLISECONDS")
  @Placement(tab = "Advanced")
  private TimeUnit handshakeTimeoutTimeUnit;

  /**
   * Tried in list order after the primary host and port fail. NullSafe makes an omitted list
   * arrive empty rather than null.
   */
  @Parameter
  @Optional
  @Expression(NOT_SUPPORTED)
  @NullSafe
  private List<AmqpAddress> fallbackAddresses;

  public String getHost() {
    return host;
  }

  public Integer getPort() {
    return port;
  }

  public String getVirtualHost() {
    return virtualHost;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean isUseTls() {
    return useTls;
  }

  public boolean isUseSni() {
    return useSni;
  }

  public int getHeartbeatTimeout() {
    return heartbeatTimeout;
  }

  public List<AmqpAddress> getFallbackAddresses() {
    return fallbackAddresses;
  }

  public TimeUnit getHandshakeTimeoutTimeUnit() {
    return handshakeTimeoutTimeUnit;
  }

  public Integer getHandshakeTimeout() {
    return handshakeTimeout;
  }
}
