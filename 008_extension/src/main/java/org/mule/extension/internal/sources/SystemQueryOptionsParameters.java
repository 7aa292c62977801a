/*
 * Holds a source's single $expand capability flag, shown on the Capabilities tab. Instances
 * compare and hash by that flag alone.
 */
package org.mule.extension.internal.sources;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class SystemQueryOptionsParameters {

  @Parameter
  @Optional(defaultValue = "true")
  @DisplayName("$expand")
  @Placement(order = 1, tab = "Capabilities")
  private boolean expandSupported;

  /**
   * Matches the parameter's declared default of true, so an instance built in code without
   * arguments behaves like one left unconfigured.
   */
  public SystemQueryOptionsParameters() {
    this.expandSupported = true;
  }

  /**
   * Lets callers fix the flag explicitly, for example false to turn off $expand support.
   */
  public SystemQueryOptionsParameters(boolean expandSupported) {
    this.expandSupported = expandSupported;
  }

  public boolean isExpandSupported() {
    return expandSupported;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SystemQueryOptionsParameters that = (SystemQueryOptionsParameters) o;
    return expandSupported == that.expandSupported;
  }

  @Override
  public int hashCode() {
    return Objects.hash(expandSupported);
  }
}
