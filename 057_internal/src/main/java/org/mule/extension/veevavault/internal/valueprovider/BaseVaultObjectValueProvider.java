/*
 * Fetches the Vault object list for a picker with one synchronous GET to the given path. Each
 * entry of the "objects" array in a SUCCESS response becomes a Value whose id is the object's name
 * and whose display name is its label. Any other status raises a ValueResolvingException built
 * from the first API error.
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

public abstract class BaseVaultObjectValueProvider {
  /**
   * Shared by every subclass instance; defaults to 3 retries when the system property is unset or
   * not an integer.
   */
  private static int RETRY_ATTEMPTS = Integer.getInteger("mule.http.client.maxRetries", 3);
  private static final HttpRequestService httpRequestService = new HttpRequestService();
  
  protected Set<Value> getVaultObjectsFromVault(VeevaVaultConnection connection, String apiString) throws ValueResolvingException {
    JSONArray objects = null;
    JSONObject responseJson = null;
    
    // Call Vault API request
    responseJson = httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString,
                                                    null, null, null,
                                                    RETRY_ATTEMPTS);
    // The status match ignores case, and a missing or different status goes to the error path.
    if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
      Set<Value> objectSetOfValue = new HashSet<>();
      objects = responseJson.optJSONArray("objects");
      
      // Prepare static values list for parameter data
      if (objects.length() > 0) {
        for (int i = 0; i < objects.length(); i++) {
          String objectName = objects.optJSONObject(i).optString("name");
          String label = objects.optJSONObject(i).optString("label");
          
          // Unlike the document type values, the name is used as it is, with no trimming at "/".
          ValueBuilder objectValueBuilder = ValueBuilder.newValue(objectName);
          objectValueBuilder.withDisplayName(label);
          
          Value objectValues = objectValueBuilder.build();
          objectSetOfValue.add(objectValues);
        }
      } else {
        // An empty array is an error with code VAULT_OBJECTS_IS_NULL rather than an empty result.
        throw new ValueResolvingException("Failed to retrieve vault objects from vault or objects does not exists", "VAULT_OBJECTS_IS_NULL");
      }
      return objectSetOfValue;
    }
    JSONArray errors = responseJson.optJSONArray("errors");
    // Without an errors array or a first entry, an empty object is used, so the reported message
    // and error type are empty strings.
    JSONObject firstError = (errors != null && errors.optJSONObject(0) != null) ? errors.optJSONObject(0) : new JSONObject();
    throw new ValueResolvingException(String.format("The Veeva Vault API returns response status [%s] with an error message [%s] ", 
    		responseJson.optString("responseStatus"),
    		firstError.optString("message")), 
    		firstError.optString("type"));
  }
}
