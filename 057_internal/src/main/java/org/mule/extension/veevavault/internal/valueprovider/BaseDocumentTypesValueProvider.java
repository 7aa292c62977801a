/*
 * Turns a Vault metadata GET response into a set of selectable values for document type, subtype
 * and classification pickers. Subclasses build the request path and name the JSON array to read.
 * getDocumentsTypeValues sends a synchronous GET, maps each array entry to a Value on a SUCCESS
 * status, and otherwise raises a ValueResolvingException that carries the first API error.
 */
package org.mule.extension.veevavault.internal.valueprovider;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueResolvingException;
import org.mule.runtime.http.api.HttpConstants;

public abstract class BaseDocumentTypesValueProvider {
	  private static int RETRY_ATTEMPTS = Integer.getInteger("mule.http.client.maxRetries", 3);
	  private static final HttpRequestService httpRequestService = new HttpRequestService();
	  
	  protected Set<Value> getDocumentsTypeValues(VeevaVaultConnection connection, String apiString, String types) 
			  																			throws ValueResolvingException {
		  	JSONObject responseJson = null;
		  	JSONArray documentTypes = null;
		    
		  	// Call Vault API request
			responseJson = httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString, null, null, null,
		          													RETRY_ATTEMPTS);
			
			// The status check ignores case, and any other or missing status falls through to the
			// error path below.
			if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
			      // The array key comes from the caller, for example "types", "subtypes" or
			      // "classifications".
			      documentTypes = responseJson.optJSONArray(types);
			      Set<Value> typesValues = new HashSet<>();

			      //Prepare static values list for parameter data 
			      
			      if (documentTypes.length() > 0) {
						for (int i = 0; i < documentTypes.length(); i++) {
							String value = documentTypes.optJSONObject(i).optString("value");
							String label = documentTypes.optJSONObject(i).optString("label");

					        // The value id is the text after the last "/", so "a/b/c" gives "c". A
					        // value with no "/" is kept whole, because lastIndexOf returns -1 and
					        // the start becomes 0.
					        ValueBuilder typesValueBuilder  =  ValueBuilder.newValue(value.substring(value.lastIndexOf("/")+1, value.length()));
					        typesValueBuilder.withDisplayName(label);
					        
					        Value typeValue = typesValueBuilder.build();
					        typesValues.add(typeValue);
						}
			      } else {
			    	  // An empty array is reported as an error, never as an empty set.
			    	  throw new ValueResolvingException("Failed to retrieve document properties from vault or properties does not exists","NO_DOCUMENT_PROPERTIES");
			      }
			      return typesValues;
			    }
			    JSONArray errors = responseJson.optJSONArray("errors");
			    // With no errors array or no first entry, an empty object is used, so the message
			    // and type both become empty strings.
			    JSONObject firstError = (errors != null && errors.optJSONObject(0) != null) ? errors.optJSONObject(0) : new JSONObject();
			    throw new ValueResolvingException(String.format("The Veeva Vault API returns response status [%s] with an error message [%s] ", 
											    		responseJson.optString("responseStatus"),
											    		firstError.optString("message")), 
							    				firstError.optString("type"));
	}
}
