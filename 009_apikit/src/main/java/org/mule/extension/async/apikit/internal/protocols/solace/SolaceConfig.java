/*
 * Holds one Solace server entry of the module configuration. It pairs a server key that names a
 * server of the API with an optional reference to a Solace connector configuration. The protocol
 * handler finds entries by key and passes the reference on to listeners and publishers.
 */
package org.mule.extension.async.apikit.internal.protocols.solace;

import java.util.Objects;

import org.mule.extension.async.apikit.internal.protocols.ServerConfig;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;

public class SolaceConfig implements ServerConfig {


  /**
   * Required and literal only, since expressions are not supported; the protocol handler matches
   * it exactly against the requested server key.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private String serverKey;

  /**
   * May be left unset, in which case getConfigRef returns null.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ConfigReference(namespace = "SOLACE", name = "config")
  private String configRef;

  @Override
  public String getServerKey() {
    return serverKey;
  }

  public String getConfigRef() {
    return configRef;
  }

  /**
   * Equality is by value over both fields, consistent with hashCode below.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    SolaceConfig that = (SolaceConfig) o;
    return Objects.equals(serverKey, that.serverKey) && Objects.equals(configRef, that.configRef);
  }

  @Override
  public int hashCode() {
    return Objects.hash(serverKey, configRef);
  }
}
