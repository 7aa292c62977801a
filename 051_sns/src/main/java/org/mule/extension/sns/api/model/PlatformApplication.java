/*
 * Carries a platform application's ARN and attribute map as a serializable holder; it overrides
 * neither equals nor hashCode, so instances compare by identity.
 */
package org.mule.extension.sns.api.model;

import java.io.Serializable;
import java.util.Map;

public class PlatformApplication implements Serializable {

  private static final long serialVersionUID = 1071846358471950073L;

  private String platformApplicationArn;
  private Map<String, String> attributes;

  public PlatformApplication() {
  }

  /**
   * Keeps the caller's map reference without copying it.
   */
  public PlatformApplication(String platformApplicationArn, Map<String, String> attributes) {
    this.platformApplicationArn = platformApplicationArn;
    this.attributes = attributes;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public String getPlatformApplicationArn() {
    return platformApplicationArn;
  }
}
