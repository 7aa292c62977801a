/*
 * Serves Salesforce metadata operations by sending each request over one of two SOAP connections
 * and turning the replies into DTOs with the shared BeanMapper. The two describe calls,
 * describeSObject and describeGlobal, go through the partner connection. Deploy, create/update,
 * delete, upsert, rename, read, list, describe-metadata and retrieve go through the metadata
 * connection, most of them via MetadataServiceUtil. Connection faults become the extension's own
 * exception types, and a null reply from a describe call is reported as
 * UnableToRetrieveResponseException. The three collaborators are set once in the constructor and
 * held for the life of the instance.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.metadata.DeleteResult;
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
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.ConnectionException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.mule.extension.salesforce.internal.datasense.util.MetadataServiceUtil;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataType;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DeleteResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeMetadataResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.FilePropertiesDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.UpsertResultDTO;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.util.BeanUtils;

/**
 * This class implements methods from {@link MetadataAPIService} interface. In this class requests are sent to
 * {@link MetadataConnection} and {@link PartnerConnection}.
 *
 */
public class SOAPMetadataAPIService implements MetadataAPIService {

  /**
   * The partner connection is used only by the two describe methods; every other operation uses
   * the metadata connection.
   */
  private PartnerConnection partnerConnection;
  private MetadataConnection metadataConnection;
  private BeanMapper mapper;

  public SOAPMetadataAPIService(MetadataConnection metadataConnection, PartnerConnection partnerConnection, BeanMapper mapper) {
    this.partnerConnection = partnerConnection;
    this.mapper = mapper;
    this.metadataConnection = metadataConnection;
  }

  /**
   * Describes one object type. An InvalidSObjectFault becomes InvalidSObjectException naming the
   * type. An UnexpectedErrorFault is first checked for an expired session and otherwise becomes
   * InvalidRequestDataException carrying the fault's code. Any other ConnectionException becomes
   * UnableToSendRequestException.
   */
  @Override
  public DescribeSObjectDTO describeSObject(String sObjectType, Map<String, Object> requestHeaders) {
    // Null headers fail with NullPointerException before any remote call is made.
    checkRequestHeadersPreconditions(requestHeaders);

    DescribeSObjectResult describeSObjectResult;
    try {
      describeSObjectResult = partnerConnection.describeSObject(sObjectType);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // Must run before the throw below: it throws InvalidSessionException for INVALID_SESSION_ID,
      // so only other fault codes reach InvalidRequestDataException.
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    // A null reply is reported as a failed retrieval instead of being passed to the mapper.
    if (describeSObjectResult != null) {
      return mapper.map(describeSObjectResult, DescribeSObjectDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Same fault handling as describeSObject except the invalid-type case, since no type name is
   * sent.
   */
  @Override
  public DescribeGlobalResultDTO describeGlobal(Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);

    DescribeGlobalResult describeGlobalResult;
    try {
      describeGlobalResult = partnerConnection.describeGlobal();
    } catch (UnexpectedErrorFault e) {
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (describeGlobalResult != null) {
      return mapper.map(describeGlobalResult, DescribeGlobalResultDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public void deployMetadata(InputStream dataStream, boolean ignoreWarnings, boolean purgeOnDelete, boolean rollbackOnError) {
    // A null stream fails here with its own message before the deploy call is reached.
    checkDeployMetadataRequestPreconditions(dataStream);
    MetadataServiceUtil.callDeployService(metadataConnection, dataStream, ignoreWarnings, purgeOnDelete, rollbackOnError);
  }

  private void checkDeployMetadataRequestPreconditions(InputStream inputStream) {
    Objects.requireNonNull(inputStream, "DeployMetadatarequest's stream cannot be null.");
  }

  /**
   * Passes the type, the raw field maps and the operation type straight to MetadataServiceUtil.
   * Each SaveResult is then mapped in order, so the returned list lines up with the service's
   * results.
   */
  @Override
  public List<SaveResultDTO> createUpdateMetadata(final String type, final List<Map<String, Object>> request,
                                                  MetadataOperationType operationType)
      throws UnableToSendRequestException, InvalidRequestDataException, InvalidSessionException,
      UnableToRetrieveResponseException {

    List<SaveResult> saveResults =
        MetadataServiceUtil.callCreateUpdateService(metadataConnection, type, request, operationType);

    return saveResults.stream().map(saveResult -> mapper.map(saveResult, SaveResultDTO.class)).collect(Collectors.toList());
  }

  /**
   * Results are mapped one to one, keeping the order in which the service returns them for the
   * given full names.
   */
  @Override
  public List<DeleteResultDTO> deleteMetadata(String type, List<String> fullNames) {
    List<DeleteResult> deleteResults = MetadataServiceUtil.callDeleteService(metadataConnection, type, fullNames);
    return deleteResults.stream().map(deleteResult -> mapper.map(deleteResult, DeleteResultDTO.class))
        .collect(Collectors.toList());
  }

  /**
   * Any ConnectionException from describeMetadata, whatever its cause, is reported as
   * InvalidSessionException with the message resolved for that exception type.
   */
  @Override
  public DescribeMetadataResultDTO describeMetadata(Double apiVersion) {
    try {
      return mapper.map(metadataConnection.describeMetadata(apiVersion), DescribeMetadataResultDTO.class);
    } catch (ConnectionException e) {
      throw new InvalidSessionException(
                                        ExceptionMessages.resolveExceptionMessage(InvalidSessionException.class.getSimpleName()),
                                        e);
    }
  }

  /**
   * Same shape as deleteMetadata: one UpsertResultDTO per UpsertResult, with the order kept.
   */
  @Override
  public List<UpsertResultDTO> upsertMetadata(String type, List<Map<String, Object>> objects)
      throws UnableToSendRequestException, InvalidRequestDataException, InvalidSessionException,
      UnableToRetrieveResponseException {
    List<UpsertResult> upsertResults = MetadataServiceUtil.callUpsertService(metadataConnection, type, objects);
    return upsertResults.stream().map(deleteResult -> mapper.map(deleteResult, UpsertResultDTO.class))
        .collect(Collectors.toList());
  }

  @Override
  public SaveResultDTO renameMetadata(String type, String oldFullName, String newFullName) {
    // valueOf takes the enum constant name, so type must match a constant exactly or
    // IllegalArgumentException is thrown. The service is then given the constant's display name,
    // not the raw input.
    MetadataType metadataType = MetadataType.valueOf(type);
    SaveResult metadataSaveResult =
        MetadataServiceUtil.callRenameService(metadataConnection, metadataType.getDisplayName(), oldFullName, newFullName);
    return mapper.map(metadataSaveResult, SaveResultDTO.class);
  }

  /**
   * Reads the named components and returns each as a property map. An empty or null record array
   * yields an empty list, as does a type with no entity class. Null entries in the array are
   * skipped.
   */
  @Override
  public List<Map<String, Object>> readMetadata(String type, List<String> fullNames) throws InvalidSessionException {
    ReadResult readResult = MetadataServiceUtil.callReadService(metadataConnection, type, fullNames);
    Metadata[] metadataObjects = readResult.getRecords();

    List<Map<String, Object>> result = new ArrayList<>();
    if (ArrayUtils.isNotEmpty(metadataObjects)) {

      // The type is resolved only once records exist, so an unknown type name with no records
      // still returns an empty list.
      final Class metadataObjClass = MetadataType.valueOf(type).getMetadataEntityClass();
      if (metadataObjClass != null) {
        for (Metadata metadataObj : metadataObjects) {
          if (metadataObj != null) {
            // The cast checks each record against the entity class of the requested type; a record
            // of another class throws ClassCastException.
            Map<String, Object> beanMap = BeanUtils.describe(metadataObjClass.cast(metadataObj));
            result.add(beanMap);
          }
        }
      }
    }
    return result;
  }

  /**
   * Lists the components of one type. The type string is resolved through the
   * org.mule.modules.salesforce MetadataType enum, and its display name becomes the query type. A
   * single query is sent, and each returned FileProperties maps to one DTO.
   */
  @Override
  public List<FilePropertiesDTO> listMetadata(String type, Double apiVersion) {
    org.mule.modules.salesforce.MetadataType metadataType = org.mule.modules.salesforce.MetadataType.valueOf(type);

    ListMetadataQuery query = new ListMetadataQuery();
    query.setType(metadataType.getDisplayName());

    try {
      FileProperties[] fileProperties = metadataConnection.listMetadata(new ListMetadataQuery[] {query}, apiVersion);
      return Arrays.stream(fileProperties).map(fileProperty -> mapper.map(fileProperty, FilePropertiesDTO.class))
          .collect(Collectors.toList());
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }
  }

  /**
   * Returns the stream produced by MetadataServiceUtil for the given packages, specific files and
   * unpackaged manifest. A ConnectionException becomes UnableToSendRequestException, and an
   * InterruptedException becomes UnableToRetrieveResponseException.
   */
  @Override
  public InputStream retrieveMetadata(List<String> packageNames, List<String> specificFiles, InputStream unpackaged)
      throws SalesforceException, UnableToSendRequestException, UnableToRetrieveResponseException {
    try {
      return MetadataServiceUtil.callRetrieveService(metadataConnection, packageNames, specificFiles, unpackaged);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    } catch (InterruptedException e) {
      throw new UnableToRetrieveResponseException(
                                                  ExceptionMessages
                                                      .resolveExceptionMessage(UnableToRetrieveResponseException.class
                                                          .getSimpleName()),
                                                  e);
    }
  }

  /**
   * Throws only for INVALID_SESSION_ID and otherwise returns normally, leaving the caller to throw
   * its own exception.
   */
  private void analyzeAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  /**
   * Shared by both describe methods; only the map's presence is checked, not its contents.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }
}
