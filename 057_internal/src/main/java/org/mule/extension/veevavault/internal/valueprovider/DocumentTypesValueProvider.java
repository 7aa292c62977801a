/*
 * Supplies the top-level document type choices by requesting Vault's document metadata and reading
 * its "types" array, with no other operation parameter needed.
 */
package org.mule.extension.veevavault.internal.valueprovider;

import java.util.Set;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public class DocumentTypesValueProvider
		extends BaseDocumentTypesValueProvider implements ValueProvider{

	  @Connection
	  VeevaVaultConnection connection;
	  
	  /**
	   * Only the connection's version changes the path, so "v1" gives
	   * /api/v1/metadata/objects/documents.
	   */
	  @Override
	  public Set<Value> resolve() throws ValueResolvingException {

		  // Set the Vault API request path
	    String apiString = String.format("/api/%s/metadata/objects/documents", 
	    						connection.getVersion());
	    
	    return  getDocumentsTypeValues(connection, apiString, "types");
	  }
}
