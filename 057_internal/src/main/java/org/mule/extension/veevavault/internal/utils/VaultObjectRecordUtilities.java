/*
 * Sends a caller-supplied CSV or JSON stream of object records to a Vault API path as one
 * asynchronous HTTP request, with the HTTP method chosen by the action option.
 * processVaultObjectRecords first checks the stream and turns any failure there into a reformatted
 * VeevaVaultException. It then reads the whole stream into a byte array and sets the headers from
 * the format. Finally it hands the body and the completion callback to HttpRequestService. The
 * retry count and the service and data helpers are static, so every instance shares them.
 */
package org.mule.extension.veevavault.internal.utils;

import java.io.InputStream;

import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.extension.veevavault.internal.exception.VeevaVaultException;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/**
* Util class that provides different object records utility to process input stream data 
*/
public class VaultObjectRecordUtilities {
	  /**
	   * Read once when the class loads; Integer.getInteger falls back to 3 when the system
	   * property is unset or not an integer.
	   */
	  private static int RETRY_ATTEMPTS = Integer.getInteger("mule.http.client.maxRetries", 3);
	  private static final HttpRequestService httpRequestService = new HttpRequestService();
	  private static final DataUtilities dataUtils = new DataUtilities();

	  public void processVaultObjectRecords(VeevaVaultConnection connection, String apiString, String objectName, String metadataFormat, 
			  								InputStream metadata, String actionOption, ExpressionManager expressionManager,
			  								final CompletionCallback<InputStream, Void> callback) {
		  
		  	 MultiMap<String, String> headers = new MultiMap<>();
		  	 TypedValue<InputStream> content = null;
		  	 
		  	// Any exception in this block is caught below and rethrown with a reformatted message,
		  	// including the one thrown for a missing stream.
		  	try {
		  		// validate attributes data
		  		if (dataUtils.isEmpty(metadata)) {
		  			// dataUtils.isEmpty(Object) counts null, or an object whose toString() is
		  			// blank, as empty, so a null stream stops here.
		  			throw new VeevaVaultException("The Document Metadata Content parameter values is Invalid. Please provide CSV/JSON content input stream data",
		  					 	  httpRequestService.getError(VeevaVaultError.INVALID_DATA.name().toString(), VeevaVaultError.EXECUTION),
		  					 	  new Exception(VeevaVaultError.INVALID_DATA.name().toString()));
		  		}
		  		
		  		content = new TypedValue<>(metadata,
						DataType.builder().type(InputStream.class).mediaType(MediaType.BINARY).build());
		  		
		  	} catch (Exception e) {
		  		// When the exception has no cause, only its message is wrapped in a new Exception
		  		// before the failure response is built. The rethrown message and error type both
		  		// come from errors[0] of that response.
		  		JSONObject responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), (e.getCause() != null) ? e : new Exception(e.getMessage()));
		  		throw new VeevaVaultException(String.format("An error occurred while processing CSV input stream. \n Error Code: %s. \n Original Error Message: %s \n", 
				  		  responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), 
				  		  responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
		  				  httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), VeevaVaultError.EXECUTION));
		  	}
		  	
		  	// The whole stream is read into memory here, so it is consumed and the request body is
		  	// its full size.
		  	byte[] byteArrayContent = IOUtils.toByteArray(content.getValue());
		  	
		  	// The match ignores case, and any format other than "CSV", such as "JSON" or "xml", is
		  	// sent as application/json. metadataFormat must be non-null.
		  	if(metadataFormat.toString().equalsIgnoreCase("CSV")) {
		  		headers.put("Content-Type", "text/csv");
		  	} else {
		  		headers.put("Content-Type", "application/json");
		  	}
		  	
		  	headers.put("Accept", "application/json");

		  	// bytes body to HTTP bytes entity
		  	final HttpEntity httpEntity = new ByteArrayHttpEntity(byteArrayContent);
		  	
		  	// Call Vault API request
		  	if(actionOption.equalsIgnoreCase("CREATE")) {
		  		// CREATE maps to POST, UPDATE to PUT and DELETE to DELETE, all matched
		  		// case-insensitively. For any other action no request is made and the callback is
		  		// not passed on.
		  		httpRequestService.doAsyncRequest(connection, HttpConstants.Method.POST, apiString, headers, null, httpEntity, 
		 				callback, null, RETRY_ATTEMPTS, expressionManager);
		  	} else if (actionOption.equalsIgnoreCase("UPDATE")) {
		  		httpRequestService.doAsyncRequest(connection, HttpConstants.Method.PUT, apiString, headers, null, httpEntity, 
		  				callback, null, RETRY_ATTEMPTS, expressionManager);
			 } else if (actionOption.equalsIgnoreCase("DELETE")) {
				  httpRequestService.doAsyncRequest(connection, HttpConstants.Method.DELETE, apiString, headers, null, httpEntity, 
					callback, null, RETRY_ATTEMPTS, expressionManager);
			  }
	  }
}
