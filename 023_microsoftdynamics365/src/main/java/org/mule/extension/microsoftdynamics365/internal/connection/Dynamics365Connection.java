/*
 * Bundles what a connection needs: a plain OData client, a batch client and the authentication
 * context whose token expiry ConnectionUtil.isValid checks. There are no setters, so the three
 * references stay as the constructor set them.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import org.mule.extension.microsoftdynamics365.internal.service.connection.util.AuthenticationContext;

/**
 * Holds the OData clients and the authentication context of an established connection.
 */
public class Dynamics365Connection {

  private DynamicsClient simpleClient;
  private DynamicsBatchClient batchClient;
  private AuthenticationContext authenticationContext;

  /**
   * Any argument may be null; isValid then reports the connection invalid instead of failing.
   */
  public Dynamics365Connection(DynamicsClient apiClient, DynamicsBatchClient dynamicsBatchClient, AuthenticationContext authenticationContext) {
    this.authenticationContext = authenticationContext;
    this.simpleClient = apiClient;
    this.batchClient = dynamicsBatchClient;
  }

  public DynamicsClient getSimpleClient() {
    return simpleClient;
  }

  public DynamicsBatchClient getBatchClient() {
    return batchClient;
  }

  public AuthenticationContext getAuthenticationContext() {
    return authenticationContext;
  }

}
