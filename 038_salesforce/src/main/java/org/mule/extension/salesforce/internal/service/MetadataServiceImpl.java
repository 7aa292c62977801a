/*
 * Serves Salesforce describe and metadata requests by checking a few inputs and forwarding each
 * call over one of two connections taken from the wrapped SOAP connection. describeSObject and
 * describeGlobal use the partner connection. The deploy, create/update, delete, upsert, rename,
 * read, list and retrieve calls use the metadata connection, most of them through
 * MetadataServiceUtil helpers. Connections are fetched on every call instead of being held in
 * fields. describeMetadata and listMetadata pass the connection's API version, and readMetadata
 * turns the returned metadata records into maps.
 */
package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.DefaultConnectorService;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.DescribeMetadataResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.UpsertResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.ArrayUtils;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.MetadataServiceUtil;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.soap.MetadataType;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

/**
 * Default implementation for {@link org.mule.extension.salesforce.internal.service.MetadataService}.
 **/
public class MetadataServiceImpl
    extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection> implements MetadataService {

  /**
   * Constructor used while creating the connection in order to initialize required fields.
   *
   * @param config     Connector configuration
   * @param connection Connection in use
   */
  public MetadataServiceImpl(SalesforceConfiguration config, SOAPConnection connection) {
    // Hands configuration and connection to the base service, whose getConnection() every request
    // below relies on.
    super(config, connection);
  }

  @Override
  public DescribeSObjectResult describeSObject(String sObjectType,
                                               Map<String, Object> requestHeadersMapping)
      throws ConnectionException {

    // The headers map must be non-null, although this method does not read its entries. A null map
    // fails with NullPointerException before any remote call.
    checkRequestHeadersPreconditions(requestHeadersMapping);

    // A null describe response becomes UnableToRetrieveResponseException, so callers never receive
    // null.
    return Optional.ofNullable(getPartnerConnection().describeSObject(sObjectType))
        .orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce"));
  }

  @Override
  public DescribeGlobalResult describeGlobal(Map<String, Object> requestHeaders)
      throws ConnectionException {
    // Same contract as describeSObject: null headers fail fast, and a null describeGlobal response
    // is turned into an exception rather than returned.
    checkRequestHeadersPreconditions(requestHeaders);
    DescribeGlobalResult describeGlobalResult = getPartnerConnection().describeGlobal();
    return Optional.ofNullable(describeGlobalResult)
        .orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce"));
  }

  @Override
  public void deployMetadata(InputStream dataStream, boolean ignoreWarnings, boolean purgeOnDelete,
                             boolean rollbackOnError)
      throws ConnectionException {
    // A null stream is rejected before the deploy helper is reached; the three flags go to it
    // unchanged.
    checkDeployMetadataRequestPreconditions(dataStream);
    MetadataServiceUtil.callDeployService(getMetadataConnection(), dataStream, ignoreWarnings, purgeOnDelete,
                                          rollbackOnError);
  }

  private void checkDeployMetadataRequestPreconditions(InputStream inputStream) {
    Objects.requireNonNull(inputStream, "DeployMetadatarequest's stream cannot be null.");
  }

  @Override
  public List<SaveResult> createUpdateMetadata(final String type,
                                               final List<Map<String, Object>> request,
                                               MetadataOperationType operationType)
      throws ConnectionException {
    // type, request and operationType reach the helper as given, with no checks in this class.
    return MetadataServiceUtil.callCreateUpdateService(getMetadataConnection(), type, request, operationType);
  }

  @Override
  public List<DeleteResult> deleteMetadata(String type, List<String> request) throws ConnectionException {
    return MetadataServiceUtil.callDeleteService(getMetadataConnection(), type, request);
  }

  @Override
  public DescribeMetadataResult describeMetadata() throws ConnectionException {
    // Describes the org's metadata for the API version carried by the current SOAP connection,
    // with no helper in between.
    return getMetadataConnection().describeMetadata(getConnection().getApiVersion());
  }

  @Override
  public List<UpsertResult> upsertMetadata(String type, List<Map<String, Object>> request) throws ConnectionException {
    return MetadataServiceUtil.callUpsertService(getMetadataConnection(), type, request);
  }

  @Override
  public SaveResult renameMetadata(String type, String oldFullName, String newFullName) throws ConnectionException {
    // Unlike create, update, delete, upsert and read, this method first converts the type with
    // MetadataType.valueOf(type).getDisplayName(), and the helper receives that display name
    // rather than the raw string.
    return MetadataServiceUtil.callRenameService(getMetadataConnection(), MetadataType.valueOf(type).getDisplayName(),
                                                 oldFullName, newFullName);
  }

  @Override
  public List<Map<String, Object>> readMetadata(String type, List<String> fullNames) throws ConnectionException {
    // The read helper returns one ReadResult, whose records are converted to maps below. The list
    // starts empty and stays empty when there are no records.
    ReadResult readResult = MetadataServiceUtil.callReadService(getMetadataConnection(), type, fullNames);
    Metadata[] metadataObjects = readResult.getRecords();
    List<Map<String, Object>> result = new ArrayList<>();
    // The result is empty when the records array is null or empty (ArrayUtils.isNotEmpty is false
    // for both), when MetadataType yields no entity class for the type, or when every record is
    // null.
    if (ArrayUtils.isNotEmpty(metadataObjects)) {
      Class metadataObjClass = MetadataType.valueOf(type).getMetadataEntityClass();
      if (metadataObjClass != null) {
        for (Metadata metadataObj : metadataObjects) {
          // Null entries are skipped, so the returned list can be shorter than fullNames.
          if (metadataObj != null) {
            try {
              Map<String, Object> beanMap = SalesforceUtils.objectToMap(metadataObj);
              result.add(beanMap);
            } catch (IllegalAccessException e) {
              // An IllegalAccessException from the bean-to-map conversion aborts the whole read
              // and drops any maps already built. It is rethrown as
              // UnableToRetrieveResponseException with the cause kept.
              throw new UnableToRetrieveResponseException(ExceptionMessages
                  .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()), e);
            }
          }
        }
      }
    }
    return result;
  }

  @Override
  public List<FileProperties> listMetadata(String type) throws ConnectionException {
    final MetadataType metadataType = MetadataType.valueOf(type);
    final ListMetadataQuery query = new ListMetadataQuery();
    // One ListMetadataQuery is built for the type's display name. The API version is sent as a
    // double, and the returned FileProperties array is copied into a new list in the same order.
    query.setType(metadataType.getDisplayName());

    return Stream.of(getMetadataConnection()
        .listMetadata(new ListMetadataQuery[] {query}, getConnection().getApiVersion().doubleValue()))
        .collect(Collectors.toList());
  }

  @Override
  public InputStream retrieveMetadata(List<String> packageNames, List<String> specificFiles, InputStream unpackaged)
      throws ConnectionException {
    // Package names, specific files and the unpackaged stream go to the retrieve helper as given.
    return MetadataServiceUtil.callRetrieveService(getMetadataConnection(), packageNames, specificFiles, unpackaged);
  }

  /**
   * Used by both describe methods; only null is rejected, so an empty map passes.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * Read from the current connection on every call; this service caches nothing.
   */
  private PartnerConnection getPartnerConnection() {
    return getConnection().getPartnerConnection();
  }

  private MetadataConnection getMetadataConnection() {
    return getConnection().getMetadataConnection();
  }
}
