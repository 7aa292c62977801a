package org.mule.runtime.extension.api.connectivity.oauth;

import org.mule.runtime.api.exception.MuleRuntimeException;

/** Stand-in: tells the host that the access token of a resource owner expired and must be refreshed (unchecked, as
 * connectors throw it from methods that declare nothing). */
public class AccessTokenExpiredException extends MuleRuntimeException {

  private final String resourceOwnerId;

  public AccessTokenExpiredException() {
    this("default");
  }

  public AccessTokenExpiredException(String resourceOwnerId) {
    super("Access token expired for resource owner id " + resourceOwnerId);
    this.resourceOwnerId = resourceOwnerId;
  }

  public String getResourceOwnerId() {
    return resourceOwnerId;
  }
}
