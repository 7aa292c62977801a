/*
 * Supplies document classification choices for a chosen document type and subtype. It asks Vault
 * for that subtype's metadata and reads the "classifications" array through the shared base
 * method.
 */
package org.mule.extension.veevavault.internal.valueprovider;

import java.util.Set;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public class DocumentClassificationValueProvider
		extends BaseDocumentTypesValueProvider implements ValueProvider {

	/**
	 * Filled by the Mule SDK from the operation's type parameter, and the subtype field likewise,
	 * so both feed the request path.
	 */
	@Parameter
	String type;
	
	@Parameter
	String subtype;
	  
	@Connection
	VeevaVaultConnection connection;
	
	/**
	 * With version "v1", type "t" and subtype "s", the path is
	 * /api/v1/metadata/objects/documents/types/t/subtypes/s.
	 */
	@Override
	public Set<Value> resolve() throws ValueResolvingException {
		
		// Set the Vault API request path
	    String apiString = String.format("/api/%s/metadata/objects/documents/types/%s/subtypes/%s", 
	    						connection.getVersion(),
	    						type,
	    						subtype);
		
		return  getDocumentsTypeValues(connection, apiString, "classifications");
	}
}
