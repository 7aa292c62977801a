/*
 * Builds Mule metadata types for Veeva Vault documents, vault objects, audit trails and picklists
 * by calling Vault REST endpoints through one shared HttpRequestService and turning the returned
 * field descriptions into object or array types. Subclass resolvers call the protected methods.
 * Each path takes the type builder and loader from the MetadataContext into instance fields,
 * fetches JSON and checks that responseStatus is SUCCESS. It then maps each field's Vault type
 * name to a MetadataType through a lookup table that is built lazily. Delete options skip the
 * network and load fixed JSON schemas. A failed response becomes a MetadataResolvingException
 * carrying the first error's type and message.
 */
package org.mule.extension.veevavault.internal.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.param.DocumentParameters;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.extension.veevavault.internal.utils.DataUtilities;
import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.builder.ArrayTypeBuilder;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.BinaryType;
import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.DateTimeType;
import org.mule.metadata.api.model.DateType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.impl.DefaultStringType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.http.api.HttpConstants;

/**
 * Base Metadata Resolver IMPL stores common elements to share among metadata resolvers.
 */
public abstract class BaseMetadataResolver {

  /**
   * Read once from the system property mule.http.client.maxRetries, falling back to 3 when the
   * property is unset or not an integer, and passed to every request made here.
   */
  private static int RETRY_ATTEMPTS = Integer.getInteger("mule.http.client.maxRetries", 3);
  private static final HttpRequestService httpRequestService = new HttpRequestService();
  private static final DataUtilities dataUtils = new DataUtilities();
  /**
   * Set from the MetadataContext at the start of each resolving path; getDataTypeMetadataModel
   * depends on it being set before its first call, because it builds the lookup table with this
   * builder.
   */
  protected BaseTypeBuilder typeBuilder;
  protected ClassTypeLoader typeLoader;
  /**
   * Built on first use and kept for the life of the instance, so the types in it come from
   * whichever typeBuilder was current at that first call.
   */
  private Map<String, MetadataType> dataTypeToMetaDataType;

  /**
   * Synchronized so that concurrent first calls build the table only once. Names outside the
   * table, such as "Autonumber", "id" or an empty string, fall back to an any type; the lookup is
   * case-sensitive, so "string" also gets the any type.
   */
  protected synchronized MetadataType getDataTypeMetadataModel(String dataType) {
    if (dataTypeToMetaDataType == null) {
      initializedataTypeToMetaDataType();
    }
    return dataTypeToMetaDataType.getOrDefault(dataType, typeBuilder.anyType().build());
  }

  private void initializedataTypeToMetaDataType() {
    dataTypeToMetaDataType = new HashMap<>();

    NumberType numberType = typeBuilder.numberType().build();
    DefaultStringType type = typeBuilder.stringType().build();
    BinaryType binaryType = typeBuilder.binaryType().build();
    BooleanType booleanType = typeBuilder.booleanType().build();
    DateType dateType = typeBuilder.dateType().build();
    DateTimeType dateTimeType = typeBuilder.dateTimeType().build();
    ObjectType objectType = typeBuilder.objectType().build();

    dataTypeToMetaDataType.put("Number", numberType);
    dataTypeToMetaDataType.put("String", type);
    dataTypeToMetaDataType.put("Binary", binaryType);
    dataTypeToMetaDataType.put("Boolean", booleanType);
    dataTypeToMetaDataType.put("Date", dateType);
    dataTypeToMetaDataType.put("DateTime", dateTimeType);
    // Picklist fields are exposed as an empty object type, not as a string.
    dataTypeToMetaDataType.put("Picklist", objectType);
  }

  /**
   * Only "CREATE", "UPDATE" and "DELETE" yield a field list; the option is compared
   * case-insensitively. For example, with CREATE a field that is required but not editable, of
   * type "String", is kept and marked required. With UPDATE the same field is dropped unless its
   * name is "id".
   */
  protected MetadataType getDocumentInputMetadataFromVault(MetadataContext context, String documentOption)
      throws ConnectionException, MetadataResolvingException {

    typeLoader = context.getTypeLoader();
    typeBuilder = context.getTypeBuilder();
    JSONArray fields = null;
    JSONObject responseJson = null;

    // Checked before the connection is read, so the delete schema resolves even without a
    // connection.
    if (documentOption.equalsIgnoreCase("DELETE")) {
      return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-delete-documents-schema.json", "Delete Documents");
    }

    // Getting properties for document types
    VeevaVaultConnection connection = (VeevaVaultConnection) context.getConnection()
        .orElseThrow(() -> new MetadataResolvingException("A connection is required to resolve Metadata but none was provided",
                                                          FailureCode.INVALID_CONFIGURATION));
    String apiString = String.format("/api/%s/metadata/objects/documents/properties", connection.getVersion());
    responseJson = httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString, null, null, null,
                                                    RETRY_ATTEMPTS);

    ArrayTypeBuilder arrayObject = typeBuilder.arrayType();
    ObjectTypeBuilder record = typeBuilder.objectType().ordered(true);

    // Any responseStatus other than SUCCESS, compared case-insensitively, falls through to the
    // exception below.
    if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
      // The field order returned here becomes the order of the output fields, because the record
      // is built ordered.
      fields = dataUtils.sortMetadataByKey(responseJson.optJSONArray("properties"), "required");

      if (fields.length() == 0) {
        // An empty property list gives a null type rather than an empty array of objects.
        return context.getTypeBuilder().nullType().build();
      } else {
        for (int i = 0; i < fields.length(); i++) {
          String name = fields.optJSONObject(i).optString("name");
          Boolean requiredField = fields.optJSONObject(i).optBoolean("required");
          Boolean editableField = fields.optJSONObject(i).optBoolean("editable");
          String label = fields.optJSONObject(i).optString("label");
          String type = fields.optJSONObject(i).optString("type");

          if (type != null && name != null) {
            // The option string is tested again for every field; for an option other than CREATE
            // or UPDATE the method returns a null type at the first field.
            if (documentOption.toString().equalsIgnoreCase("CREATE")) {

              // CREATE keeps fields the caller may set (editable or required) but drops
              // server-generated Autonumber and id types, compared case-insensitively.
              if (((editableField || requiredField))
                  && (!type.equalsIgnoreCase("Autonumber") && (!type.equalsIgnoreCase("id")))) {
                record.addField().key(name).required(requiredField).label(label).value(getDataTypeMetadataModel(type));
              }

            } else if (documentOption.toString().equalsIgnoreCase("UPDATE")) {
              // UPDATE keeps editable fields plus the field named "id", which identifies the
              // document to update; Autonumber fields are always dropped.
              if (((editableField || name.equalsIgnoreCase("id")) && (!type.equalsIgnoreCase("Autonumber")))) {
                record.addField().key(name).required(requiredField).label(label).value(getDataTypeMetadataModel(type));
              }
            } else {
              return context.getTypeBuilder().nullType().build();
            }
          }
        }
      }
    } else {
      // Takes the type and message of the first entry in the errors array to build the message.
      throw new MetadataResolvingException(String.format("The Veeva API returns an error while retrieving document properties with "
          + "error type [%s] and message [%s].", responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                                                  responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                                           FailureCode.INVALID_CONFIGURATION);
    }

    // Input is an array of records, so one call can carry several documents.
    return arrayObject.of(record.ordered(true)).label("DocumentMetadata").build();
  }


  /**
   * The endpoint is chosen from documentParameters. With type "t", subtype "s" and classification
   * "c" the path is
   * /api/{version}/metadata/objects/documents/types/t/subtypes/s/classifications/c. Without a
   * type, subtype and classification are ignored and the generic properties endpoint is used. A
   * non-empty document property list limits the output to those names.
   */
  protected MetadataType getDocumentOutputMetadataFromVault(MetadataContext context, DocumentParameters documentParameters)
      throws ConnectionException, MetadataResolvingException {

    JSONArray fields = null;
    java.util.List<String> fieldsList = null;
    boolean isFieldList = false;
    typeLoader = context.getTypeLoader();
    typeBuilder = context.getTypeBuilder();
    ObjectTypeBuilder record = typeBuilder.objectType();

    VeevaVaultConnection connection = (VeevaVaultConnection) context.getConnection()
        .orElseThrow(() -> new MetadataResolvingException("A connection is required to resolve Metadata but none was provided",
                                                          FailureCode.INVALID_CONFIGURATION));

    String apiString = null;

    if (documentParameters != null) {
      if (documentParameters.getType() != null) {
        apiString = String.format("/api/%s/metadata/objects/documents/types/%s", connection.getVersion(),
                                  documentParameters.getType());
      } else {
        apiString = String.format("/api/%s/metadata/objects/documents/properties", connection.getVersion());
      }
      if (documentParameters.getType() != null && documentParameters.getSubtype() != null) {
        apiString = apiString.concat(String.format("/subtypes/%s", documentParameters.getSubtype()));
      }
      if (documentParameters.getType() != null && documentParameters.getClassification() != null) {
        apiString = apiString.concat(String.format("/classifications/%s", documentParameters.getClassification()));
      }
      // An empty list leaves isFieldList false, which means every queryable field is included.
      if (!documentParameters.getDocumentProperties().isEmpty()) {
        fieldsList = documentParameters.getDocumentProperties();
        isFieldList = true;
      }
    } else {
      apiString = String.format("/api/%s/metadata/objects/documents/properties", connection.getVersion());
    }

    JSONObject responseJson =
        httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString, null, null, null, RETRY_ATTEMPTS);

    if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
      // Fetches the metadata information for given fields.
      fields = responseJson.optJSONArray("properties") == null ? new JSONArray() : responseJson.optJSONArray("properties");
      // This is the response's top-level label, and it is applied to every field instead of each
      // field's own label.
      String label = responseJson.optString("label");

      if (fields.length() == 0) {
        return context.getTypeBuilder().objectType().build();
      } else {

        for (int i = 0; i < fields.length(); i++) {
          // getBoolean, unlike optBoolean, throws a JSONException when a property has no boolean
          // queryable key; non-queryable fields are never exposed.
          if (fields.optJSONObject(i).getBoolean("queryable")) {
            String name = fields.optJSONObject(i).optString("name");
            String type = fields.optJSONObject(i).optString("type");
            if (isFieldList) {
              // Matching is exact and case-sensitive on the property name.
              if (fieldsList.contains(fields.optJSONObject(i).optString("name"))) {
                record.addField().key(name).label(label).value(getDataTypeMetadataModel(type));
              }
            } else {
              record.addField().key(name).label(label).value(getDataTypeMetadataModel(type));
            }
          }
        }
      }
    } else {
      throw new MetadataResolvingException(String.format("The Veeva API returns an error while retrieving document properties with "
          + "error type [%s] and message [%s].", responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                                                  responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                                           FailureCode.INVALID_CONFIGURATION);
    }

    // Output is a single ordered object, not an array.
    return record.ordered(true).label("DocumentObject").build();
  }

  /**
   * Fetches the audit trail at /api/{version}/audittrail/{auditType} and derives the output type
   * from the keys of the first entry of its "data" array.
   */
  protected MetadataType getAuditOutputMetadataFromVault(MetadataContext context, String auditType)
      throws ConnectionException, MetadataResolvingException {

    VeevaVaultConnection connection = (VeevaVaultConnection) context.getConnection()
        .orElseThrow(() -> new MetadataResolvingException("A connection is required to resolve Metadata but none was provided",
                                                          FailureCode.INVALID_CONFIGURATION));

    String apiString = String.format("/api/%s/audittrail/%s", connection.getVersion(), auditType);

    JSONObject responseJson =
        httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString, null, null, null, RETRY_ATTEMPTS);
    return getOutputTypeResolverMetadata(context, responseJson, "audittrails", auditType, "data");
  }

  /**
   * Fetches the picklist at /api/{version}/objects/picklists/{picklistName} and derives an array
   * type from the keys of its first "picklistValues" entry.
   */
  protected MetadataType getPicklistsOutputMetadataFromVault(MetadataContext context, String picklistName)
      throws MetadataResolvingException, ConnectionException {

    JSONObject responseJson = null;
    VeevaVaultConnection connection = (VeevaVaultConnection) context.getConnection()
        .orElseThrow(() -> new MetadataResolvingException("A connection is required to resolve Metadata but none was provided",
                                                          FailureCode.INVALID_CONFIGURATION));

    String apiString = String.format("/api/%s/objects/picklists/%s", connection.getVersion(), picklistName);
    responseJson = httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString, null, null, null,
                                                    RETRY_ATTEMPTS);
    return getOutputTypeResolverMetadata(context, responseJson, "picklists", picklistName, "picklistValues");
  }

  /**
   * Shared by the audit and picklist paths. The shape is taken from the first element of the
   * fieldObject array only, and every key becomes a String field. vaultObject picks the wrapper,
   * and vaultType appears only in the error message.
   */
  private MetadataType getOutputTypeResolverMetadata(MetadataContext context, JSONObject responseJson, String vaultObject,
                                                     String vaultType, String fieldObject)
      throws MetadataResolvingException {

    // Get metadata with field name and label
    typeLoader = context.getTypeLoader();
    // Set here because the audit and picklist callers do not set the builder themselves before
    // getDataTypeMetadataModel runs.
    typeBuilder = context.getTypeBuilder();
    JSONArray outputFields = null;


    if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {

      outputFields = responseJson.optJSONArray(fieldObject);

      // Empty object returned as function did not retrieve any fields
      if (outputFields == null || outputFields.optJSONObject(0) == null) {
        return context.getTypeBuilder().objectType().build();
      }

      ArrayTypeBuilder arrayObject = typeBuilder.arrayType();
      ObjectTypeBuilder record = typeBuilder.objectType();
      // Field order follows the key iteration order of that first JSON object.
      Iterator<String> keys = outputFields.optJSONObject(0).keySet().iterator();

      while (keys.hasNext()) {
        String key = keys.next();
        record.addField().key(key).value(getDataTypeMetadataModel("String"));
      }

      // Picklists come back as a list of values, so they are wrapped in an array; audit trails
      // give a single object.
      if (vaultObject.equalsIgnoreCase("picklists")) {
        return arrayObject.of(record.ordered(true)).label(fieldObject).build();
      } else {
        return record.ordered(true).label(fieldObject).build();
      }

    } else {

      throw new MetadataResolvingException(String.format("The Veeva API returns an error while retrieving fields with an error type "
          + "[%s] and message [%s] for [%s] and [%s].", responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                                                  responseJson.optJSONArray("errors").optJSONObject(0).optString("message"),
                                                  vaultObject, vaultType),
                                           FailureCode.INVALID_CONFIGURATION);
    }
  }

  /**
   * Builds the metadata keys for the vault types named "objects", "picklists" or "audittrails",
   * matched case-insensitively; any other name fails before a request is sent. Each entry's name
   * becomes the key id and its label the display name.
   */
  protected Set<MetadataKey> getTypeKeysFromVault(MetadataContext context, String vaultTypeKey)
      throws MetadataResolvingException, ConnectionException {

    JSONArray objects = null;
    JSONObject responseJson = null;
    VeevaVaultConnection connection = (VeevaVaultConnection) context.getConnection()
        .orElseThrow(() -> new MetadataResolvingException("A connection is required to resolve Metadata but none was provided",
                                                          FailureCode.INVALID_CONFIGURATION));

    String apiString;
    if (vaultTypeKey.equalsIgnoreCase("objects")) {
      apiString = String.format("/api/%s/metadata/vobjects", connection.getVersion());
    } else if (vaultTypeKey.equalsIgnoreCase("picklists")) {
      apiString = String.format("/api/%s/objects/picklists", connection.getVersion());
    } else if (vaultTypeKey.equalsIgnoreCase("audittrails")) {
      apiString = String.format("/api/%s/metadata/audittrail", connection.getVersion());
    } else {
      throw new MetadataResolvingException(String.format("The Vault Metadata Type [%s] is not valid", vaultTypeKey),
                                           FailureCode.INVALID_CONFIGURATION);
    }
    responseJson = httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString, null, null, null,
                                                    RETRY_ATTEMPTS);
    Set<MetadataKey> keys = new HashSet<>();

    if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {

      // The response array is looked up under vaultTypeKey exactly as it was passed, so its case
      // has to match the key in the response.
      objects = responseJson.optJSONArray(vaultTypeKey);

      // Generating one MetadataKey for each vault object.
      for (int i = 0; i < objects.length(); i++) {
        String name = objects.optJSONObject(i).optString("name");
        String label = objects.optJSONObject(i).optString("label");
        MetadataKeyBuilder builder = MetadataKeyBuilder.newKey(name).withDisplayName(label);

        keys.add(builder.build());
      }
    } else {
      throw new MetadataResolvingException(String.format("The Veeva API returns an error while retrieving vault objects has an error "
          + "type [%s] and message [%s].", responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                                                  responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                                           FailureCode.INVALID_CONFIGURATION);
    }
    return keys;
  }

  /**
   * Both input and output resolution go to the same private method; only inputOutput decides
   * whether the result is wrapped in an array.
   */
  protected MetadataType getVaultObjectInputMetadataFromVault(MetadataContext context, String objectName,
                                                              List<String> objectFieldList,
                                                              String actionOption, String inputOutput)
      throws ConnectionException, MetadataResolvingException {
    return getVaultObjectMetadata(context, objectName, objectFieldList, actionOption, inputOutput);
  }

  protected MetadataType getVaultObjectOutputMetadataFromVault(MetadataContext context, String objectName,
                                                               List<String> objectFieldList,
                                                               String actionOption, String inputOutput)
      throws MetadataResolvingException, ConnectionException {

    return getVaultObjectMetadata(context, objectName, objectFieldList, actionOption, inputOutput);
  }

  /*
   * Returns the metadata information for the requested vault object.
   *
   * If objectFieldList is null, retrieve all available fields for requested action.
   * Else, fetch fields requested in objectFieldList
   */
  private MetadataType getVaultObjectMetadata(MetadataContext context, String objectName,
                                              List<String> objectFieldList,
                                              String actionOption, String inputOutput)
      throws MetadataResolvingException, ConnectionException {

    boolean isObjectFieldList = false;
    JSONArray fields = null;
    typeLoader = context.getTypeLoader();
    typeBuilder = context.getTypeBuilder();

    // Delete needs only record ids, so a fixed schema is returned before any connection or request
    // is used.
    if (actionOption.toString().equalsIgnoreCase("DELETE")) {
      return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-delete-vault-object-schema.json",
                                                         "Delete Vault Object");
    }

    VeevaVaultConnection connection = (VeevaVaultConnection) context.getConnection()
        .orElseThrow(() -> new MetadataResolvingException("A connection is required to resolve Metadata but none was provided",
                                                          FailureCode.INVALID_CONFIGURATION));

    String apiString = String.format("/api/%s/metadata/vobjects/%s", connection.getVersion(), objectName);
    JSONObject responseJson =
        httpRequestService.doSyncRequest(connection, HttpConstants.Method.GET, apiString, null, null, null, RETRY_ATTEMPTS);

    if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {

      // The fields array is read from the nested "object" element of the response and reordered
      // through sortMetadataByKey on "required" before the loop.
      fields = dataUtils.sortMetadataByKey(responseJson.optJSONObject("object").optJSONArray("fields"), "required");

      // Empty object returned as function did not retrieve any fields
      if (fields == null) {
        return context.getTypeBuilder().objectType().build();
      }

      // A null list means the fields are chosen by action; any non-null list, even an empty one,
      // switches to name matching, and an empty list then yields no fields.
      if (objectFieldList != null) {
        isObjectFieldList = true;
      }

      ArrayTypeBuilder arrayObject = typeBuilder.arrayType();
      ObjectTypeBuilder record = typeBuilder.objectType();

      // Fetches the metadata information for given fields.
      for (int i = 0; i < fields.length(); i++) {
        // Only the first status entry is checked; a field is considered only when it is exactly
        // active__v after trimming, ignoring case.
        String active = fields.optJSONObject(i).optJSONArray("status").optString(0);
        String name = fields.optJSONObject(i).optString("name");
        Boolean requiredField = fields.optJSONObject(i).optBoolean("required");
        Boolean editableField = fields.optJSONObject(i).optBoolean("editable");
        String type = fields.optJSONObject(i).optString("type");
        String label = fields.optJSONObject(i).optString("label");

        if (active != null) {
          if ((active.trim()).equalsIgnoreCase("active__v")) {
            if (isObjectFieldList) {
              // With an explicit list, an active field is kept when its name is in the list,
              // whatever the action.
              if (objectFieldList.contains(fields.optJSONObject(i).optString("name"))) {

                record.addField().key(name).required(requiredField).label(label).value(getDataTypeMetadataModel(type));
              }
            } else {
              // UPDATE keeps editable fields plus any field whose type is "id", so a record can be
              // matched. For example, a non-editable field of type "ID" is kept, while a
              // non-editable "String" field is dropped.
              if (actionOption.equalsIgnoreCase("UPDATE") && (editableField || type.equalsIgnoreCase("id"))) {
                record.addField().key(name).required(requiredField).label(label).value(getDataTypeMetadataModel(type));
              } else if ((actionOption.equalsIgnoreCase("CREATE")) || (actionOption.equalsIgnoreCase("RETRIEVE"))) {
                record.addField().key(name).required(requiredField).label(label).value(getDataTypeMetadataModel(type));
              }
            }
          }
        }
      }
      // "INPUT" gives an array of records so several can be sent in one call; any other value
      // gives a single object.
      if (inputOutput.equalsIgnoreCase("INPUT")) {
        return arrayObject.of(record.ordered(true)).label("ObjectMetadata").build();
      } else {
        return record.ordered(true).label("ObjectMetadata").build();
      }
    } else {
      throw new MetadataResolvingException(String.format("The Veeva API returns an error while retrieving vault object [%s] fields, "
          + "with an error type [%s] and message [%s].", objectName,
                                                  responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                                                  responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                                           FailureCode.INVALID_CONFIGURATION);
    }
  }
}
