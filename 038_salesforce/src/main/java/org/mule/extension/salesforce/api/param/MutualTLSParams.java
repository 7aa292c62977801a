/*
 * Carries the keystore location and password for mutual TLS as two optional parameters that the
 * Mule SDK injects. Neither has a default, so either may be null, and callers decide what an
 * absent pair means.
 */
package org.mule.extension.salesforce.api.param;

import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class MutualTLSParams {

  @Parameter
  @Path(type = PathModel.Type.FILE)
  @Optional
  @Summary("Keystore file encoded in jks format")
  @DisplayName("Mutual TLS Keystore Path")
  @Placement(order = 1)
  private String mutualTlsKeystorePath;

  @Parameter
  @Optional
  @DisplayName("Mutual TLS Keystore Password")
  @Placement(order = 2)
  private String mutualTlsKeystorePassword;

  public String getMutualTlsKeystorePath() {
    return mutualTlsKeystorePath;
  }

  public void setMutualTlsKeystorePath(String mutualTlsKeystorePath) {
    this.mutualTlsKeystorePath = mutualTlsKeystorePath;
  }

  public String getMutualTlsKeystorePassword() {
    return mutualTlsKeystorePassword;
  }

  public void setMutualTlsKeystorePassword(String mutualTlsKeystorePassword) {
    this.mutualTlsKeystorePassword = mutualTlsKeystorePassword;
  }
}
