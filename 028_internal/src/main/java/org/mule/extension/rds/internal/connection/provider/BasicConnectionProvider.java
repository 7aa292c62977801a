/*
 * Registers the basic connection provider under the alias basic, wrapping each built client
 * through RDSConnection's constructor.
 */
package org.mule.extension.rds.internal.connection.provider;

import org.mule.extension.rds.internal.connection.RDSConnection;
import org.mule.runtime.extension.api.annotation.Alias;

@Alias("basic")
public class BasicConnectionProvider extends ParentBasicConnectionProvider<RDSConnection> {

  public BasicConnectionProvider() {
    super(RDSConnection::new);
  }

}
