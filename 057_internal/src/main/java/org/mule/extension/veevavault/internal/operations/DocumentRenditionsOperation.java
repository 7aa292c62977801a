package org.mule.extension.veevavault.internal.operations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.inject.Inject;

import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.ExecutionErrorTypeProvider;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.extension.veevavault.internal.exception.VeevaVaultException;
import org.mule.extension.veevavault.internal.metadata.CreateDocumentRenditionsInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.CreateDocumentRenditionsOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.DeleteDocumentRenditionsInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.DeleteDocumentRenditionsOutputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.GetDocumentRendtionsInputTypeResolver;
import org.mule.extension.veevavault.internal.metadata.GetDocumentRendtionsOutputTypeResolver;
import org.mule.extension.veevavault.internal.param.MetadataContentFormat;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.extension.veevavault.internal.utils.DataUtilities;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.entity.multipart.HttpPart;
import org.mule.runtime.http.api.domain.entity.multipart.MultipartHttpEntity;

/**
 * This class container for operations to manage document renditions on Veeva
 * Vault.
 */
@Throws(ExecutionErrorTypeProvider.class)
public class DocumentRenditionsOperation {

	@Inject
	ExpressionManager expressionManager;

	/**
	 * HTTP max retry attempts.
	 **/
	private static int RETRY_ATTEMPTS = Integer.getInteger("mule.http.client.maxRetries", 3);

	/**
	 * Instance of HttpRequestService service.
	 */
	private static final HttpRequestService httpRequestService = new HttpRequestService();

	/**
	 * Instance of DataUtilities utility.
	 */
	private static final DataUtilities dataUtils = new DataUtilities();

	/**
	 * 
	 * Create Document Renditions on a Vault.
	 */
	@MediaType(value = "*/*", strict = false)
	@OutputResolver(output = CreateDocumentRenditionsOutputTypeResolver.class)
	@DisplayName("Create Document Renditions")
	public void createDocumentRenditions(@Connection VeevaVaultConnection connection,

			@Summary("Select Metadata format either CSV or JSON.") @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,

			@Summary("Provide document metadata in CSV OR JSON format as Input Stream to create multiple document renditions on vault. Make sure document content files are uploaded on FTP Server to attach on create document renditions.") @Expression(ExpressionSupport.SUPPORTED) @DisplayName("Document Metadata") @TypeResolver(CreateDocumentRenditionsInputTypeResolver.class) @Optional(defaultValue = "#[payload]") InputStream metadata,

			CompletionCallback<InputStream, Void> callback) {

		// With version v23.1 this posts to /api/v23.1/objects/documents/renditions/batch.
		String apiString = String.format("/api/%s/objects/documents/renditions/batch", connection.getVersion());

		processBulkDocumentRenditions(connection, metadataFormat, metadata, apiString, HttpConstants.Method.POST, callback);
	}

	/**
	 * 
	 * Delete Document Renditions on Vault.
	 */
	@MediaType(value = "*/*", strict = false)
	@OutputResolver(output = DeleteDocumentRenditionsOutputTypeResolver.class)
	@DisplayName("Delete Document Renditions")
	public void deleteDocumentRenditions(@Connection VeevaVaultConnection connection,

			@Summary("Select Metadata format either CSV or JSON.") @DisplayName("Metadata Format") MetadataContentFormat metadataFormat,

			@Summary("Provide document metadata in CSV OR JSON format as Input Stream to delete multiple document renditions on vault.") @Expression(ExpressionSupport.SUPPORTED) @DisplayName("Document Metadata") @TypeResolver(DeleteDocumentRenditionsInputTypeResolver.class) @Optional(defaultValue = "#[payload]") InputStream metadata,

			CompletionCallback<InputStream, Void> callback) {

		// The same batch path as create, with idParam=id added for the delete request.
		String apiString = String.format("/api/%s/objects/documents/renditions/batch?idParam=id",
				connection.getVersion());

		processBulkDocumentRenditions(connection, metadataFormat, metadata, apiString, HttpConstants.Method.DELETE,
				callback);
	}

	/**
	 * 
	 * Get Document Renditions Types from Vault.
	 */
	@MediaType(value = "*/*", strict = false)
	@OutputResolver(output = GetDocumentRendtionsOutputTypeResolver.class)
	@DisplayName("Get Document Renditions Types")
	public void getDocumentRenditionsTypes(@Connection VeevaVaultConnection connection,

			@Summary("Provide document Id metadata in JSON format payload e.g: {\"documentId\": \"534\"}, default is \"#[payload]\".") @Expression(ExpressionSupport.SUPPORTED) @DisplayName("Document Metadata") @TypeResolver(GetDocumentRendtionsInputTypeResolver.class) @Optional(defaultValue = "#[payload]") InputStream metadata,

			CompletionCallback<InputStream, Void> callback) throws Exception {

		// Passing null file content with RETRIEVE means no multipart body is built, and the
		// request is a GET on the document's renditions.
		processDocumentRenditions(connection, metadata, null, HttpConstants.Method.GET,
				"RETRIEVE", callback);
	}

	/**
	 * Processes document renditions in bulk on the Veeva Vault.
	 * 
	 * @param connection
	 *            Vault Connection object with configured parameters.
	 * @param metadataFormat
	 *            Format of the metadata, either CSV or JSON.
	 * @param metadata
	 *            InputStream content of the metadata file.
	 * @param apiString
	 *            String value of the API URI.
	 * @param httpMethod
	 *            HTTP Method either POST or DELETE
	 * @param callback
	 *            CompletionCallback with Success, Error and Final callback.
	 */
	private void processBulkDocumentRenditions(VeevaVaultConnection connection, MetadataContentFormat metadataFormat,
			InputStream metadata, String apiString, HttpConstants.Method httpMethod,
			CompletionCallback<InputStream, Void> callback) {
		// initialize headers and other parameters.
		MultiMap<String, String> headers = new MultiMap<String, String>();
		// Set only if validation succeeds. Every failure in the try block is rethrown, so content
		// is non-null when it is read below.
		TypedValue<InputStream> content = null;

		try {

			// Empty metadata is rejected before any request is made.
			if (dataUtils.isEmpty(metadata)) {
				throw new VeevaVaultException(
						"The Document Metadata Content parameter values is Invalid. Please provide CSV content input stream data",
						httpRequestService.getError(VeevaVaultError.INVALID_DATA.name().toString(), VeevaVaultError.EXECUTION),
						new Exception(VeevaVaultError.INVALID_DATA.name().toString()));
			}
			// wrap metadata input stream as binary content
			content = new TypedValue<InputStream>(metadata, DataType.builder().type(InputStream.class)
					.mediaType(org.mule.runtime.api.metadata.MediaType.BINARY).build());
		} catch (Exception e) {
			// Any failure is turned into Vault-style error JSON. The first entry of its errors
			// array supplies the type and message for the rethrown exception.
			JSONObject responseJson = VeevaVaultException.getFailureResponse(e.getMessage(),
					(e.getCause() != null) ? e : new Exception(e.getMessage()));
			throw new VeevaVaultException(
					String.format(
							"An error occurred whiel processing CSV input stream. \n Error Code: %s. \n Original Error Message: %s \n",
							responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
							responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
					httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
							VeevaVaultError.EXECUTION));
		}

		// The whole metadata stream is read into memory, so the batch size is limited by the heap.
		byte[] byteArrayContent = IOUtils.toByteArray(content.getValue());

		// set content type by metadata format and submit request.
		if (metadataFormat.toString().equalsIgnoreCase("CSV")) {
			headers.put("Content-Type", "text/csv");
		} else {
			headers.put("Content-Type", "application/json");
		}
		headers.put("Accept", "application/json");

		HttpEntity httpEntity = new ByteArrayHttpEntity(byteArrayContent);

		httpRequestService.doAsyncRequest(connection, httpMethod, apiString, headers, null, httpEntity, callback, null,
				RETRY_ATTEMPTS, expressionManager);
	}

	/**
	 * Processes a single document's renditions on the Veeva Vault.
	 * 
	 * @param connection
	 *            Vault Connection object with configured parameters.
	 * @param metadata
	 *            InputStream content of the JSON metadata.
	 * @param fileContent
	 *            InputStream content of the file.
	 * @param httpMethod
	 *            HTTP Method of the request.
	 * @param actionOption
	 *            Action to perform; RETRIEVE lists the rendition types.
	 * @param callback
	 *            CompletionCallback with Success, Error and Final callback.
	 */
	private void processDocumentRenditions(VeevaVaultConnection connection, InputStream metadata, InputStream fileContent,
			HttpConstants.Method httpMethod, String actionOption, CompletionCallback<InputStream, Void> callback)
			throws IOException {
		// initialize headers and other parameters.
		MultiMap<String, String> headers = new MultiMap<String, String>();
		// For RETRIEVE this stays null, so the GET is sent without a body.
		MultipartHttpEntity entity = null;

		String documentId = null;
		String renditionType = null;
		String file = null;

		JSONObject documentRenditions = null;
		TypedValue<InputStream> content = null;
		String apiString = null;

		// 1. Read input stream JSON data and construct document renditions object
		StringBuilder sb = new StringBuilder();
		// Lines are joined with their line breaks dropped. This is acceptable for JSON, where raw
		// newlines can only appear as whitespace between tokens.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(metadata, "UTF-8"));

		String line = "";
		while ((line = bufferedReader.readLine()) != null) {
			sb.append(line);
		}

		// create JSON object.
		documentRenditions = new JSONObject(sb.toString());
		// close bufferReader stream.
		bufferedReader.close();

		// 1.1 Iterate Metadata input stream object to get selected metadata.
		Iterator<String> metadataKeys = documentRenditions.keys();
		// Keys match case-insensitively. If two keys differ only in case, the one iterated last
		// wins.
		while (metadataKeys.hasNext()) {
			String key = metadataKeys.next();
			String value = documentRenditions.optString(key);

			// Empty values are skipped, so a missing or empty field leaves its variable null.
			if (key.equalsIgnoreCase("documentId") && value.isEmpty() == false) {
				documentId = value;
			}
			if (key.equalsIgnoreCase("rendition_type") && value.isEmpty() == false) {
				renditionType = value;
			}
			if (key.equalsIgnoreCase("file") && value.isEmpty() == false) {
				file = value;
			}
		}

		// 2. Build the API URI and, for non-retrieve actions, the multipart payload.
		if (actionOption.equalsIgnoreCase("RETRIEVE")) {
			// For example, version v23.1 and documentId 534 give
			// /api/v23.1/objects/documents/534/renditions.
			apiString = String.format("/api/%s/objects/documents/%s/renditions", connection.getVersion(), documentId);
		} else {
			Collection<HttpPart> parts = new ArrayList<HttpPart>();
			// For example, document 534 with rendition type viewable_rendition__v gives
			// /api/v23.1/objects/documents/534/renditions/viewable_rendition__v.
			apiString = String.format("/api/%s/objects/documents/%s/renditions/%s", connection.getVersion(),
					documentId, renditionType);

			// Without file content the part list stays empty, but a multipart entity is still
			// sent.
			if (dataUtils.isEmpty(fileContent) == false) {
				// file input stream to attach on the document rendition.
				content = new TypedValue<InputStream>(fileContent, DataType.builder().type(InputStream.class)
						.mediaType(org.mule.runtime.api.metadata.MediaType.BINARY).build());

				// The whole file is buffered in memory to build the part.
				byte[] byteArrayContent = IOUtils.toByteArray(content.getValue());

				// The part is named "file", and its filename comes from the metadata. Its content
				// type is always BINARY, as set on the typed value above.
				parts.add(new HttpPart("file", file, byteArrayContent,
						content.getDataType().getMediaType().toString(), byteArrayContent.length));
			}
			headers.put("Content-Type", "multipart/form-data");
			entity = new MultipartHttpEntity(parts);
		}

		// 3. submit request.
		httpRequestService.doAsyncRequest(connection, httpMethod, apiString, headers, null, entity, callback, null,
				RETRY_ATTEMPTS, expressionManager);
	}
}
