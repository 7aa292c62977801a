/*
 * Server configuration entry that ties an AsyncAPI server key to an optional Anypoint MQ connector
 * config reference. Because expressions are not supported, both values are fixed when the
 * configuration is written.
 */
package org.mule.extension.async.apikit.internal.protocols.amq;

import java.util.Objects;

import org.mule.extension.async.apikit.internal.protocols.ServerConfig;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;

public class AnypointMQConfig implements ServerConfig {

  /**
   * Key to identify in the AsyncApi spec
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private String serverKey;

  /**
   * Reference to a Anypoint MQ Config
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ConfigReference(namespace = "ANYPOINT-MQ", name = "config")
  private String configRef;

  @Override
  public String getServerKey() {
    return serverKey;
  }

  public String getConfigRef() {
    return configRef;
  }

  /**
   * Two entries are equal only when both the server key and the config reference match, and
   * Objects.equals lets a missing optional reference equal another missing one.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnypointMQConfig that = (AnypointMQConfig) o;
    return Objects.equals(serverKey, that.serverKey) && Objects.equals(configRef, that.configRef);
  }

  /**
   * Hashes the same two fields that equals compares, so equal entries always produce the same
   * hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(serverKey, configRef);
  }
}
