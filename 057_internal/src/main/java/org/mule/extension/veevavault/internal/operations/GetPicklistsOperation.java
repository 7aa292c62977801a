package org.mule.extension.veevavault.internal.operations;

import java.io.InputStream;

import javax.inject.Inject;

import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.metadata.PickListsTypeKeysResolver;
import org.mule.extension.veevavault.internal.metadata.PicklistsDetailsOutputResolver;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.http.api.HttpConstants;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
public class GetPicklistsOperation {

  @Inject
  ExpressionManager expressionManager;

  /**
   * Read once when the class loads from mule.http.client.maxRetries, defaulting to 3, and shared
   * with every call.
   */
  private static int RETRY_ATTEMPTS = Integer.getInteger("mule.http.client.maxRetries", 3);

  private static final HttpRequestService httpRequestService = new HttpRequestService();

  /**
   * Retrieve details of all picklists and the picklist values.
   * 
   * @param connection
   * @param picklistName optional, provide PickList Name for Single picklist details or leave blank for all picklists.
   * @param callback
   */
  @MediaType(value = "*/*", strict = false)
  @OutputResolver(output = PicklistsDetailsOutputResolver.class)
  @DisplayName("Get Picklists")
  public void getPicklists(@Connection VeevaVaultConnection connection,
      @Summary("Optional, provide PickList Name for Single picklist details or leave blank for all picklists.") @DisplayName("Picklist Name") @MetadataKeyId(PickListsTypeKeysResolver.class) @Optional String picklistName,
      CompletionCallback<InputStream, Void> callback) {

    // With no picklist name this lists all picklists, e.g. /api/<version>/objects/picklists.
    String apiString = String.format("/api/%s/objects/picklists", connection.getVersion());
    // Null, empty and whitespace-only names all count as blank and fetch every picklist.
    if (!StringUtils.isBlank(picklistName)) {
      // A non-blank name is appended as one more path segment to request that single picklist.
      apiString += "/" + picklistName;
    }
    // An empty map rather than null, so the request is sent with no extra headers.
    MultiMap<String, String> headers = new MultiMap<>();

    // For a single picklist this call passes an expression over the picklistValues field of the
    // response payload; the list of all picklists has no such field, so it is returned whole, as
    // the document batch calls do by passing null here.
    httpRequestService.doAsyncRequest(connection, HttpConstants.Method.GET, apiString, headers, null, null, callback,
                                      StringUtils.isBlank(picklistName) ? null : "#[payload.picklistValues]",
                                      RETRY_ATTEMPTS, expressionManager);

  }

}
