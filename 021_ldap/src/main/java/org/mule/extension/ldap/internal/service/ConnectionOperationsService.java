package org.mule.extension.ldap.internal.service;

import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;

/**
 * Operations Related to connections.
 *
 */
public interface ConnectionOperationsService extends ConnectorService

{
  /**
     * Performs a bind operation using the provided credentials.
     *
     * @param authDn         DN used to bind.
     * @param authPassword   Credentials used to bind in the server.
     * @param authentication Bind strategy specified in the configuration.
     * @return Retrieved entry if the bind was successful, null for anonymous login.
     */
  Map<String, Object> bind(String authDn, String authPassword, String authentication);

  /**
   * Executes the unbind operation of the underlying LDAPConnection.
   */
  void unbind();
}
