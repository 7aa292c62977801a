/*
 * Declares the metadata operations against Salesforce: describing one object or the whole org,
 * creating, updating, upserting, renaming, reading, listing and deleting metadata components by
 * type, and deploying or retrieving metadata as a stream. Results come back as DTOs or plain maps
 * rather than raw service types.
 */
package org.mule.extension.salesforce.internal.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.service.dto.metadata.DeleteResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeMetadataResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.FilePropertiesDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.UpsertResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface MetadataAPIService {

  /**
   * Only the two describe calls take an access token map; the other methods leave credentials to
   * the implementing object.
   */
  DescribeSObjectDTO describeSObject(String type, Map<String, Object> accessToken);

  DescribeGlobalResultDTO describeGlobal(Map<String, Object> accessToken);

  /**
   * A single method covers both the create and update cases, and operationType is the argument
   * that separates them; records are field maps of the given metadata type.
   */
  List<SaveResultDTO> createUpdateMetadata(String metaDataType, List<Map<String, Object>> records, MetadataOperationType operationType)
          throws UnableToSendRequestException, InvalidRequestDataException, InvalidSessionException, UnableToRetrieveResponseException;

  /**
   * Deploy returns nothing, so the outcome of the deployment is not reported through a return
   * value.
   */
  void deployMetadata(InputStream content, boolean rollbackOnError, boolean ignoreWarnings, boolean checkOnly);

  List<DeleteResultDTO> deleteMetadata(String metaDataType, List<String> metadataIds);

  DescribeMetadataResultDTO describeMetadata(Double asOfVersion);

  List<UpsertResultDTO> upsertMetadata(String metadataType, List<Map<String, Object>> metadataObjects)
          throws UnableToSendRequestException, InvalidRequestDataException, InvalidSessionException, UnableToRetrieveResponseException;

  SaveResultDTO renameMetadata(String metadataType, String oldFullFileName, String newFullFileName) throws InvalidSessionException ;

  /**
   * Read results are plain field maps rather than DTOs.
   */
  List<Map<String, Object>> readMetadata(String metadataType, List<String> meteDataNames) throws InvalidSessionException;

  List<FilePropertiesDTO> listMetadata(String metadataType, Double version);

  /**
   * Retrieval takes package names, specific files and a manifest stream as inputs, and hands the
   * fetched content back as a stream.
   */
  InputStream retrieveMetadata(List<String> packageNames, List<String> specificFiles, InputStream inStreamManifest)
          throws SalesforceException, UnableToSendRequestException, UnableToRetrieveResponseException;
}
