/*
 * Exposes Mule operations that create, update, delete, list and export Vault documents through the
 * Vault REST API. Create, update and delete all go through processDocumentsAction, which reads the
 * whole metadata stream into bytes, picks a CSV or JSON Content-Type and sends one asynchronous
 * batch request whose outcome reaches the CompletionCallback. Get Documents only builds a paging
 * provider from its parameter group, so no request is made when the operation is called. Export
 * posts a file-extract job synchronously, then sleeps and polls the job URL from the response
 * until the job succeeds, ends in a failed status or a request fails, reporting through the same
 * callback. All instances share the static HttpRequestService, DataUtilities and a retry count
 * read once from a system property.
 */
package org.mule.extension.veevavault.internal.operations;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.ExecutionErrorTypeProvider;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.extension.veevavault.internal.exception.VeevaVaultException;
import org.mule.extension.veevavault.internal.metadata.CreateDocumentsInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.CreateDocumentsOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.DeleteDocumentsInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.DeleteDocumentsOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.ExportDocumentsInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.ExportDocumentsOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.GetDocumentOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.UpdateDocumentsInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.UpdateDocumentsOutputTypeResolver;
import org.mule.extension.veevavault.internal.pagination.GetDocumentsPagingProvider;
import org.mule.extension.veevavault.internal.param.DocumentParameters;
import org.mule.extension.veevavault.internal.param.MetadataContentFormat;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.extension.veevavault.internal.utils.DataUtilities;
import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */

@Throws(ExecutionErrorTypeProvider.class)
public class DocumentsOperation {

  /**
   * Injected by the runtime and handed to the paging provider and to each HttpRequestService call
   * that evaluates result expressions.
   */
  @Inject
  ExpressionManager expressionManager;

  /**
   * Static logger; the export polling loop logs every wait and every pending status at warn level,
   * so long-running jobs produce one pair of warnings per interval.
   */
  private static final Logger logger = LoggerFactory.getLogger(DocumentsOperation.class);
  /**
   * Integer.getInteger reads the system property mule.http.client.maxRetries once, when the class
   * loads, and falls back to 3 when the property is absent or not a valid integer; every request
   * in this class passes this count.
   */
  private static int RETRY_ATTEMPTS = Integer.getInteger("mule.http.client.maxRetries", 3);

  /**
   * One shared instance serves every operation call on every instance of this class.
   */
  private static final HttpRequestService httpRequestService = new HttpRequestService();
  /**
   * Shared helper; its isEmpty check gates the metadata stream in both the batch action and the
   * export paths.
   */
  private static final DataUtilities dataUtils = new DataUtilities();

  /**
   * Create single or multiple documents
   * 
   * @param connection
   * @param metadataFormat not null option to choose CSV or JSON content type
   * @param metadata not null InputStream object of either CSV or JSON format
   * @param callback
   */
  @MediaType(value = "*/*", strict = false)
  @OutputResolver(output = CreateDocumentsOutputTypeResolver.class)
  @DisplayName("Create Documents")
  public void createDocuments(@Connection VeevaVaultConnection connection,
      @Summary("Select Metadata format either CSV or JSON.") @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,
      @Summary("Provide document metadata in CSV OR JSON format as Input Stream to create single/multiple documents on vault. Make sure document content files are uploaded on FTP Server to attach on create documents") @DisplayName("Document Metadata") @TypeResolver(CreateDocumentsInputTypeResolver.class) @Expression(ExpressionSupport.SUPPORTED) @Optional(
          defaultValue = "#[payload]") InputStream metadata,
      CompletionCallback<InputStream, Void> callback) {

    // Create sends POST to the batch documents endpoint; update and delete differ only in the HTTP
    // method passed to the same helper.
    processDocumentsAction(connection, metadataFormat, metadata, HttpConstants.Method.POST, callback);

  }

  /**
   * Update single or multiple documents
   * 
   * @param connection
   * @param metadataFormat not null option to choose CSV or JSON content type
   * @param metadata not null InputStream object of either CSV or JSON format
   * @param callback
   */
  @MediaType(value = "*/*", strict = false)
  @OutputResolver(output = UpdateDocumentsOutputTypeResolver.class)
  @DisplayName("Update Documents")
  public void updateDocuments(@Connection VeevaVaultConnection connection,
      @Summary("Select Metadata format either CSV or JSON.") @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,
      @Summary("Provide document editable metadata in CSV OR JSON format as Input Stream to update single/multiple documents on vault.") @DisplayName("Document Metadata") @TypeResolver(UpdateDocumentsInputTypeResolver.class) @Expression(ExpressionSupport.SUPPORTED) @Optional(
          defaultValue = "#[payload]") InputStream metadata,
      CompletionCallback<InputStream, Void> callback) {

    // Same path and headers as create, only with PUT, so the metadata must describe existing
    // documents.
    processDocumentsAction(connection, metadataFormat, metadata, HttpConstants.Method.PUT, callback);

  }

  /**
   * Delete single or multiple documents
   * 
   * @param connection
   * @param metadataFormat not null option to choose CSV or JSON content type
   * @param metadata not null InputStream object of either CSV or JSON format
   * @param callback
   */
  @MediaType(value = "*/*", strict = false)
  @OutputResolver(output = DeleteDocumentsOutputTypeResolver.class)
  @DisplayName("Delete Documents")
  public void deleteDocuments(@Connection VeevaVaultConnection connection,
      @Summary("Select Metadata format either CSV or JSON.") @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,
      @Summary("Provide document metadata in CSV OR JSON format as Input Stream to delete single/multiple documents on vault.") @DisplayName("Document Metadata") @TypeResolver(DeleteDocumentsInputTypeResolver.class) @Expression(ExpressionSupport.SUPPORTED) @Optional(
          defaultValue = "#[payload]") InputStream metadata,
      CompletionCallback<InputStream, Void> callback) {

    // Same batch endpoint as create and update, with DELETE; the metadata stream is still sent as
    // the request body.
    processDocumentsAction(connection, metadataFormat, metadata, HttpConstants.Method.DELETE, callback);

  }

  /**
   * Retrieve details of documents in the Vault.
   * 
   * @param documentParameters not null grouped DocumentParameters including type, subtype, and other document related properties.
   */
  @MediaType(value = "*/*", strict = false)
  @OutputResolver(output = GetDocumentOutputTypeResolver.class)
  @DisplayName("Get Documents")
  public PagingProvider<VeevaVaultConnection, Result<InputStream, Void>> getDocuments(@MetadataKeyId @ParameterGroup(
      name = "Documents", showInDsl = true) DocumentParameters documentParameters) {
    // Copies each field of the parameter group into the provider, along with the injected
    // expression manager; the provider is given no connection here, because the runtime supplies a
    // connection whenever it asks the provider for a page.
    return new GetDocumentsPagingProvider(documentParameters.getType(), documentParameters.getSubtype(),
                                          documentParameters.getClassification(), documentParameters.getDocumentProperties(),
                                          documentParameters.getWhereClause(), documentParameters.getFetchSize(),
                                          documentParameters.getBatchSize(), expressionManager);
  }

  /**
   * Export a set of documents from the Vault.
   * 
   * @param connection
   * @param metadataFormat not null option to choose CSV or JSON content type
   * @param metadata not null InputStream object of either CSV or JSON format
   * @param source optional parameter, to exclude source files set to false. Default is true.
   * @param renditions optional parameter, to include renditions set to true. Default is false.
   * @param allVersions optional parameter, to include all versions or latest version set to true. Default is false.
   * @param pollingInterval optional,interval to poll for the job status till it gets successful or fails else will keep polling.
   *        Default is 30 seconds.
   * @param callback
   */
  @MediaType(value = "*/*", strict = false)
  @OutputResolver(output = ExportDocumentsOutputTypeResolver.class)
  @DisplayName("Export Documents")
  public void exportDocuments(@Connection VeevaVaultConnection connection,
      @Summary("Select Metadata format either CSV or JSON.") @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,
      @Summary("Provide documentId metadata in CSV OR JSON format as Input Stream to export set of documents from vault.") @DisplayName("Document Metadata") @TypeResolver(ExportDocumentsInputTypeResolver.class) @Optional(
          defaultValue = "#[payload]") @Expression(ExpressionSupport.SUPPORTED) InputStream metadata,
      @Summary("Optional, to exclude source files set to false. Default is true.")@DisplayName("Source") @Optional(
          defaultValue = "true") boolean source,
      @Summary("Optional, to include renditions set to true. Default is false.") @DisplayName("Renditions") @Optional(
          defaultValue = "false") boolean renditions,
      @Summary("Optional, to include all versions or latest version set to true. Default is false.") @DisplayName("All Versions") @Optional(
          defaultValue = "false") boolean allVersions,
      @Summary("Optional, to poll vault at specified interval in seconds until job is successful. Default is 30 seconds.") @Optional(
          defaultValue = "30") @Expression(ExpressionSupport.NOT_SUPPORTED) @DisplayName("Polling Interval") int pollingInterval,
      CompletionCallback<InputStream, Void> callback) {

    // Booleans are written as their string forms; with the defaults (true, false, false) the query
    // becomes ?source=true&renditions=false&allversions=false after the version segment from the
    // connection.
    String apiString = String.format("/api/%s/objects/documents/batch/actions/fileextract?source=%s&renditions=%s&allversions=%s",
                                     connection.getVersion(), String.valueOf(source), String.valueOf(renditions),
                                     String.valueOf(allVersions));

    // The callback is passed through unchanged, so the result or error of the whole
    // create-and-poll sequence is reported on it.
    processExportDocumentsOperation(connection, metadataFormat, metadata, pollingInterval, apiString, HttpConstants.Method.POST,
                                    callback);

  }

  /**
   * Creates an export job, then polls its status URL on a fixed interval until the job reports
   * SUCCESS or a failed status, or the API returns an error. There is no limit on the number of polls.
   */
  private void processExportDocumentsOperation(VeevaVaultConnection connection, MetadataContentFormat metadataFormat,
                                               InputStream metadata, int pollingInterval, String apiString,
                                               HttpConstants.Method httpMethod, CompletionCallback<InputStream, Void> callback) {

    // Cleared only when the job succeeds or fails or a status request fails; any other job status
    // keeps the loop running.
    Boolean polling = true;
    // Reused for the job creation response and then overwritten by each status poll, so later
    // checks always see the latest response.
    JSONObject responseJson = null;
    // Wraps the caller's stream as binary content before it is read fully into a byte array.
    TypedValue<InputStream> content = null;
    // Filled only in the non-empty branch; status polls send no headers at all.
    MultiMap<String, String> headers = new MultiMap<>();

    // An empty or missing metadata stream skips all requests and reaches the synchronous throw at
    // the end, not callback.error.
    if (!dataUtils.isEmpty(metadata)) {
      content = new TypedValue<>(metadata, DataType.builder().type(InputStream.class)
          .mediaType(org.mule.runtime.api.metadata.MediaType.BINARY).build());
      // The whole metadata stream is buffered in memory, so a very large CSV or JSON input is held
      // as one byte array.
      byte[] byteArrayContent = IOUtils.toByteArray(content.getValue());

      // Compared case-insensitively against the enum's string form; any format other than CSV is
      // sent as JSON.
      if (metadataFormat.toString().equalsIgnoreCase("CSV")) {
        headers.put("Content-Type", "text/csv");
      } else {
        headers.put("Content-Type", "application/json");
      }
      // Requests a JSON reply, which the responseStatus, url and job_id lookups below depend on.
      headers.put("Accept", "application/json");
      HttpEntity httpEntity = new ByteArrayHttpEntity(byteArrayContent);

      // Blocks the calling thread until job creation returns or the retry count is used up; the
      // parsed JSON body drives every following branch.
      responseJson =
          httpRequestService.doSyncRequest(connection, HttpConstants.Method.POST, apiString, headers, null, httpEntity,
                                           RETRY_ATTEMPTS);
      // Assumes doSyncRequest returned a JSON object; the string is built even when debug logging
      // is off.
      logger.debug("Export Documents JSON reponse for job created :: " + responseJson.toString());

      // Only an API-level SUCCESS carries the url and job_id used for polling; any other status
      // goes to the error branch that reads errors[0].
      if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
        /** Retrieve the job status for the job ID **/
        String jobApiString = responseJson.optString("url");
        // Used only in log messages and in the error of a failed job.
        String jobId = responseJson.optString("job_id");

        // The wait comes before the status request, so even a job that finishes immediately is
        // first checked one full interval after creation, 30 seconds with the default.
        while (polling) {

          // Only the sleep is guarded; an exception from the status request below is not caught
          // inside this loop.
          try {
            waitForPolling(pollingInterval);
          } catch (InterruptedException e) {
            // Passes the InterruptedException itself when it has a cause and otherwise a new
            // Exception carrying its message, producing a failure JSON whose errors[0] supplies
            // the type and message below.
            responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), e.getCause() != null ? e : new Exception(e.getMessage()));
            // Logs the vault URL joined with the export path, not the job status URL being polled.
            logger.error("Exception caught while waiting for next poll to retrieve job status in export documents operation ::: "
                + connection.getVaultURL() + apiString + ", Exception ::: " + responseJson.toString());
            // The error type string from errors[0] is given to getError together with
            // VeevaVaultError.EXECUTION to choose the Mule error reported on the callback.
            callback.error(new VeevaVaultException(String
                .format("An error while waiting for next poll to retrieve job status in export documents operation. \n Error Code: %s. \n Original Error Message: %s \n",
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                                                   httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0)
                                                       .optString("type"), VeevaVaultError.EXECUTION)));
            // Thread.sleep clears the interrupt flag when it throws, so it is set again here for
            // code further up the thread; break then leaves the loop, since polling is still true.
            Thread.currentThread().interrupt();
            break;
          }

          // Status poll: a GET on the url taken from the creation response, with no headers and no
          // body, using the same retry count.
          responseJson = httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, jobApiString, null, null, null,
                                                          RETRY_ATTEMPTS);

          // Two levels of status: responseStatus tells whether this GET succeeded, while
          // data.status is the state of the export job itself.
          if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
            // Job finished: the status JSON is serialized to UTF-8 bytes, turned into a binding
            // context, and processHttpResponse evaluates #[payload] against it to produce the
            // callback result.
            if (StringUtils.equalsIgnoreCase(responseJson.optJSONObject("data").optString("status"), "SUCCESS")) {
              // Job finished, map binding context from job status response
              httpRequestService
                  .processHttpResponse(callback, "#[payload]", null,
                                       VeevaVaultUtils.getBindingContext(new ByteArrayInputStream(responseJson.toString()
                                           .getBytes(StandardCharsets.UTF_8))),
                                       VeevaVaultError.EXECUTION, expressionManager);
              // Set after the result has been handed to the callback, so no further poll runs.
              polling = false;
            } else if (responseJson.optJSONObject("data").optString("status")
                .matches("(?i)ERRORS_ENCOUNTERED|CANCELLED|MISSED_SCHEDULE")) {
              // A job that ended without success ends polling with an error naming its status.
              polling = false;
              // Error message carries the job id and final status, for example job [123] with
              // status CANCELLED gives "Export documents job [123] ended with status [CANCELLED]
              // instead of SUCCESS.".
              callback.error(new VeevaVaultException(String
                  .format("Export documents job [%s] ended with status [%s] instead of SUCCESS.", jobId,
                          responseJson.optJSONObject("data").optString("status")),
                                                     VeevaVaultError.EXECUTION));
            } else {

              // Any other job status, one still pending, is logged at warn level and checked again
              // after the next interval.
              logger
                  .warn(String
                      .format("Export documents job status for job Id [%s] is [%s] and will continue polling on specified interval until it succeed",
                              jobId, responseJson.optJSONObject("data").optString("status")));
            }
          } else {
            // An API-level failure on a status poll ends polling at once, with no further attempt
            // beyond the retries done inside doSyncRequest.
            polling = false;
            String msg;
            // Reads the first entry of the errors array; the type of the same entry decides the
            // Mule error below.
            msg = responseJson.optJSONArray("errors").optJSONObject(0).optString("message");

            callback.error(new VeevaVaultException(String
                .format("An error occurred from the Veeva Vault API while polling for export documents job status. \n Error Code: %s. \n Original Error Message: %s \n",
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), msg),
                                                   httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0)
                                                       .optString("type"), VeevaVaultError.EXECUTION)));

          }

        }
      } else {

        // Job creation itself failed: no polling happens and the first API error is reported on
        // the callback.
        String msg;
        // Like the polling branch, only errors[0] is used for the message and type.
        msg = responseJson.optJSONArray("errors").optJSONObject(0).optString("message");

        callback.error(new VeevaVaultException(String
            .format("An error occurred from the Veeva Vault API for export documents operation. \n Error Code: %s. \n Original Error Message: %s \n",
                    responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), msg),
                                               httpRequestService
                                                   .getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                                                             VeevaVaultError.EXECUTION)));

      }

    } else {

      // Thrown from the operation method itself, before any request; the underlying Exception
      // carries the INVALID_DATA name, which getError also receives as the type.
      throw new VeevaVaultException("The Document Metadata Content parameter values is Invalid. Please provide valid input stream data either JSON/CSV format",
                                    httpRequestService.getError(VeevaVaultError.INVALID_DATA.name().toString(),
                                                                VeevaVaultError.EXECUTION),
                                    new Exception(VeevaVaultError.INVALID_DATA.name().toString()));

    }

  }

  /**
   * Sleeps the calling thread for the full interval; it is called only from the export polling
   * loop, which handles its InterruptedException.
   */
  private void waitForPolling(int pollingInterval) throws InterruptedException {
    // Logged at warn before each sleep, so each poll leaves one warning in the log.
    logger.warn("The Export Documents operation wait for polling interval [" + String.valueOf(pollingInterval)
        + "] seconds to retrieve job status");
    // Seconds become milliseconds and are narrowed to int, so 30 gives 30000 ms; intervals above
    // 2147483 seconds exceed the int range, and a negative interval makes Thread.sleep throw
    // IllegalArgumentException.
    Thread.sleep(Long.valueOf(TimeUnit.SECONDS.toMillis(pollingInterval)).intValue());
  }

  /**
   * Shared by create, update and delete; only the HTTP method changes, while the endpoint, headers
   * and body handling stay the same.
   */
  private void processDocumentsAction(VeevaVaultConnection connection, MetadataContentFormat metadataFormat, InputStream metadata,
                                      HttpConstants.Method httpMethod, CompletionCallback<InputStream, Void> callback) {

    // Headers stay empty until the metadata check passes; the request below always carries
    // Content-Type and Accept.
    MultiMap<String, String> headers = new MultiMap<>();
    TypedValue<InputStream> content = null;
    // With getVersion() returning X, the path is /api/X/objects/documents/batch for all three
    // batch operations.
    String apiString = String.format("/api/%s/objects/documents/batch", connection.getVersion());

    try {
      // The INVALID_DATA exception thrown here is caught by the catch below and rethrown with a
      // message built from getFailureResponse, so the caller never sees this first exception
      // directly.
      if (dataUtils.isEmpty(metadata)) {
        throw new VeevaVaultException("The Document Metadata Content parameter values is Invalid. Please provide CSV/JSON content input stream data",
                                      httpRequestService.getError(VeevaVaultError.INVALID_DATA.name().toString(),
                                                                  VeevaVaultError.EXECUTION),
                                      new Exception(VeevaVaultError.INVALID_DATA.name().toString()));
      }
      // Any failure before this point leaves content null, but every such failure ends in the
      // rethrow below, so content is set whenever execution reaches the byte conversion.
      content = new TypedValue<>(metadata, DataType.builder().type(InputStream.class)
          .mediaType(org.mule.runtime.api.metadata.MediaType.BINARY).build());

    } catch (Exception e) {
      // Converts the caught exception into the JSON error shape whose errors[0] type and message
      // feed the rethrown VeevaVaultException.
      JSONObject responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), e);
      throw new VeevaVaultException(String
          .format("An error occurred while processing CSV input stream. \n Error Code: %s. \n Original Error Message: %s \n",
                  responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                  responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                                    httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                                                                VeevaVaultError.EXECUTION));
    }

    // Reads the stream fully into memory; the request is sent as a byte array entity rather than
    // streamed.
    byte[] byteArrayContent = IOUtils.toByteArray(content.getValue());

    // Same rule as in export: only a format named CSV, in any case, is sent as text/csv, and any
    // other format is sent as JSON.
    if (metadataFormat.toString().equalsIgnoreCase("CSV")) {
      headers.put("Content-Type", "text/csv");
    } else {
      headers.put("Content-Type", "application/json");
    }

    // The Vault reply is requested as JSON whichever format the request body uses.
    headers.put("Accept", "application/json");
    HttpEntity httpEntity = new ByteArrayHttpEntity(byteArrayContent);
    // Non-blocking: doAsyncRequest completes the callback with the response or error; the null
    // after the callback is the result expression argument, and the retry count and expression
    // manager are the shared ones.
    httpRequestService.doAsyncRequest(connection, httpMethod, apiString, headers, null, httpEntity, callback, null, RETRY_ATTEMPTS,
                                      expressionManager);
  }

}
