/*
 * Registers the role-assumption connection provider under the alias role, wrapping built clients
 * through RDSConnection's constructor.
 */
package org.mule.extension.rds.internal.connection.provider;

import org.mule.extension.rds.internal.connection.RDSConnection;
import org.mule.runtime.extension.api.annotation.Alias;

@Alias("role")
public class AssumeRoleConnectionProvider extends ParentAssumeRoleConnectionProvider<RDSConnection> {

  public AssumeRoleConnectionProvider() {
    super(RDSConnection::new);
  }

}
