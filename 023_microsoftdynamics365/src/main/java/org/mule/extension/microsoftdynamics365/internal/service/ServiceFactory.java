/*
 * Creates the API and metadata service implementations bound to a given connection. Each call
 * constructs a new instance, so no service object is shared between calls or connections.
 */
package org.mule.extension.microsoftdynamics365.internal.service;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.service.impl.Dynamics365APIServiceImpl;
import org.mule.extension.microsoftdynamics365.internal.service.impl.Dynamics365MetadataServiceImpl;

public class ServiceFactory {

  public Dynamics365APIService apiService(Dynamics365Connection connection) {
    return new Dynamics365APIServiceImpl(connection);
  }

  public Dynamics365MetadataService metadataService(Dynamics365Connection connection) {
    return new Dynamics365MetadataServiceImpl(connection);
  }
}
