/*
 * Holds one server entry of the module configuration for this protocol: a mandatory key that ties
 * it to a server name, and an optional reference to a separate connector configuration. Protocol
 * handlers match serverKey against a server name and pass configRef on to the listener and publish
 * handlers.
 */
package org.mule.extension.async.apikit.internal.protocols.salesforcepubsub;

import java.util.Objects;

import org.mule.extension.async.apikit.internal.protocols.ServerConfig;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;

public class SalesforcePubSubConfig implements ServerConfig {

  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private String serverKey;

  /**
   * Optional, so this may be null. It names a pubsub-config element in the SALESFORCE-PUB-SUB
   * namespace.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ConfigReference(namespace = "SALESFORCE-PUB-SUB", name = "pubsub-config")
  private String configRef;

  @Override
  public String getServerKey() {
    return serverKey;
  }

  public String getConfigRef() {
    return configRef;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes, so an instance of a subclass never equals this one and equals stays
    // symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SalesforcePubSubConfig that = (SalesforcePubSubConfig) o;
    return Objects.equals(serverKey, that.serverKey) &&
        Objects.equals(configRef, that.configRef);
  }

  @Override
  public int hashCode() {
    return Objects.hash(serverKey, configRef);
  }
}
