/*
 * Derives the output type of a VQL query by running it against the vault and turning the first
 * returned record's column names into a type. The query text comes from QuerySetting with its
 * input parameters substituted in. The request goes through a shared HttpRequestService using the
 * resolver's connection. Each field is typed as a string and marked required, and any failure is
 * reported as a MetadataResolvingException.
 */
package org.mule.extension.veevavault.internal.metadata;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.param.QuerySetting;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> The QueryOutputTypeResolver is responsible for resolving the output
 * metadata for VQL query operation. </p>
 */
public class QueryOutputTypeResolver extends BaseMetadataResolver implements OutputTypeResolver<QuerySetting> {

  /**
   * Used only to log unexpected failures before they are rethrown as resolving errors.
   */
  private static final Logger logger = LoggerFactory.getLogger(QueryOutputTypeResolver.class);
  /**
   * Read once from the system property mule.http.client.maxRetries; when the property is missing
   * or unparsable, Integer.getInteger falls back to 3.
   */
  private static int RETRY_ATTEMPTS = (Integer.getInteger("mule.http.client.maxRetries", 3));
  /**
   * One static instance is shared by every resolver instance and every call.
   */
  private static final HttpRequestService httpRequestService = new HttpRequestService();

  @Override
  public String getCategoryName() {
    // Shared with QueryInputTypeResolver, which declares the input as a plain string type.
    return "vql-query";
  }

  /**
   * Returns an ordered object type labelled "data". A reply whose first row has keys id and name
   * gives two required string fields, id and name.
   */
  @Override
  public MetadataType getOutputType(MetadataContext context, QuerySetting query)
      throws MetadataResolvingException, ConnectionException {

    // Sets inherited instance fields, so each call overwrites the loader and builder from its own
    // context before any type is built.
    typeLoader = context.getTypeLoader();
    typeBuilder = context.getTypeBuilder();

    // Declared outside the try so they exist before the request and parse steps run.
    JSONArray fields = null;
    JSONObject responseJson = null;
    // Created before the request, so the empty-result path can return it without fields.
    ObjectTypeBuilder record = typeBuilder.objectType();
    // Metadata cannot run without a connection; a missing one fails with INVALID_CONFIGURATION
    // before any query is built.
    VeevaVaultConnection connection = (VeevaVaultConnection) context
        .getConnection()
        .orElseThrow(() -> new MetadataResolvingException("A connection is required to resolve Metadata but none was provided",
                                                          FailureCode.INVALID_CONFIGURATION));
    // Substitutes the configured input parameters into the VQL text before encoding, so the query
    // sent is the resolved one.
    String vqlQuery = query.resolveQueryParams(query.getVql(), query.getInputParameters());
    try {
      // URLEncoder turns spaces into '+', so "SELECT id FROM documents" is sent as
      // q=SELECT+id+FROM+documents under the connection's API version.
      String apiString = String.format("/api/%s/query?q=%s", connection.getVersion(), URLEncoder.encode(vqlQuery, "UTF-8"));

      // A GET with no body or extra headers, retried up to RETRY_ATTEMPTS times by the service.
      responseJson = httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString, null, null, null,
                                                      RETRY_ATTEMPTS);
      // The status check ignores case, and a missing responseStatus reads as an empty string and
      // fails. The message then takes the first entry of the errors array.
      if (!StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
        throw new MetadataResolvingException(String
            .format("The Veeva API returns an error message [%s] for VQL Query [%s].",
                    responseJson.optJSONArray("errors")
                        .optJSONObject(0).optString("message"),
                    vqlQuery),
                                             FailureCode.INVALID_CONFIGURATION);
      }
      // optJSONArray gives null rather than throwing when "data" is missing or not an array, so
      // the null check below catches both cases.
      fields = responseJson.optJSONArray("data");
      if (fields == null)
        throw new MetadataResolvingException(String.format("Failed to retrieve output metadata fields for provided query : [%s]",
                                                           vqlQuery),
                                             FailureCode.INVALID_METADATA_KEY);

      // Every column of the first returned record becomes a string field
      JSONObject jsonRecord = fields.optJSONObject(0);
      // An empty result set still yields a valid but fieldless "data" type rather than an error.
      if (jsonRecord == null)
        return record.ordered(true).label("data").build();
      // Field order follows the iteration order of the record's key set.
      Iterator<String> keys = jsonRecord.keySet().iterator();
      while (keys.hasNext()) {
        // The column values are not inspected; only the names are used.
        String key = keys.next();
        // Every column is typed as "String" whatever its value in the reply, so numbers and
        // booleans also surface as strings.
        record.addField().key(key).required(true).value(getDataTypeMetadataModel("String"));
      }
      // ordered(true) keeps the fields in the order they were added above.
      return record.ordered(true).label("data").build();
    } catch (MetadataResolvingException e) {
      // Rethrown as is so the specific failure codes set above are not replaced by UNKNOWN in the
      // catch below.
      throw e;
    } catch (Exception e) {
      // Any other failure inside the try is logged and reported as a resolving error.
      logger.error(e.getMessage() + "\n" + FailureCode.INVALID_METADATA_KEY, e);
      // String.valueOf turns a null exception message into "null" instead of failing, and the
      // cause is kept on the new exception.
      throw new MetadataResolvingException(String.valueOf(e.getMessage()), FailureCode.UNKNOWN, e);
    }
  }

}
