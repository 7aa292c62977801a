package org.mule.extension.veevavault.internal.valueprovider;

import java.util.Set;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

/**
 * Value Provider to retrieve a list of vault objects from the vault for operation parameters of type vault object.
 */
public class VaultObjectValueProvider extends BaseVaultObjectValueProvider implements ValueProvider  {

  @Connection
  VeevaVaultConnection connection;
  
  /**
   * Builds the list from the "objects" array of the vobjects metadata endpoint, for the
   * connection's API version.
   */
  @Override
  public Set<Value> resolve() throws ValueResolvingException {
    //Set the Vault API request path
    String apiString = String.format("/api/%s/metadata/vobjects", 
    						connection.getVersion());
    
    return  getVaultObjectsFromVault(connection, apiString);
  }
}
