/*
 * Extends the alteration security parameter group with one optional parameter, shown first in
 * display order, that carries the CA certificate identifier passed to the DB instance modification
 * service.
 */
package org.mule.extension.rds.internal.operation.group.security;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class ModificationSecurityParameterGroup extends AlterationSecurityParameterGroup {

  /**
   * An optional identifier to override the default CA certificate for the DB instance.
   */
  @Parameter
  @DisplayName("CA Certificate Identifier")
  @Placement(order = 1)
  @Optional
  private String caCertificateIdentifier;

  /**
   * Returns null when the optional parameter was not set, because nothing here assigns a default.
   */
  public String getCaCertificateIdentifier() {
    return this.caCertificateIdentifier;
  }

  public void setCaCertificateIdentifier(String caCertificateIdentifier) {
    this.caCertificateIdentifier = caCertificateIdentifier;
  }

}
