/*
 * Gathers the inputs for a metadata deploy: a required data stream and three optional flags. When
 * a user leaves the flags unset, the Mule extension framework applies their defaults of false,
 * false and true.
 */
package org.mule.extension.salesforce.api.metadata;

import java.io.InputStream;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

public class DeployMetadataRequest {

  @Parameter
  @DisplayName("Data stream")
  private InputStream stream;

  /**
   * A Java boolean field already starts false, so an object made with new matches this default
   * without any setter call.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Ignore Warnings")
  private boolean ignoreWarnings;

  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Purge On Delete")
  private boolean purgeOnDelete;

  /**
   * The default of true comes only from the framework. An object built directly with new starts
   * with rollbackOnError false until setRollbackOnError(true) is called.
   */
  @Parameter
  @Optional(defaultValue = "true")
  @DisplayName("Rollback On Error")
  private boolean rollbackOnError;

  public InputStream getStream() {
    return stream;
  }

  public void setStream(InputStream stream) {
    this.stream = stream;
  }

  public boolean isIgnoreWarnings() {
    return ignoreWarnings;
  }

  public void setIgnoreWarnings(boolean ignoreWarnings) {
    this.ignoreWarnings = ignoreWarnings;
  }

  public boolean isPurgeOnDelete() {
    return purgeOnDelete;
  }

  public void setPurgeOnDelete(boolean purgeOnDelete) {
    this.purgeOnDelete = purgeOnDelete;
  }

  public boolean isRollbackOnError() {
    return rollbackOnError;
  }

  public void setRollbackOnError(boolean rollbackOnError) {
    this.rollbackOnError = rollbackOnError;
  }
}
