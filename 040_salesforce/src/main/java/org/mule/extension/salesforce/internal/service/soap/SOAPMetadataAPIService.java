/*
 * Adapts the Salesforce partner and metadata SOAP connections to the MetadataAPIService
 * operations, turning each raw response into a DTO through the shared BeanMapper. Object describes
 * go through the PartnerConnection. Deploy, create, update, delete, upsert, rename, read, list,
 * retrieve and describe-metadata calls go to the MetadataConnection, mostly through
 * MetadataServiceUtil. Both connections and the mapper are set only in the constructor and used by
 * later calls, so callers never pass a connection in. SOAP faults and connection errors are turned
 * into the extension's own exceptions, with an expired session reported apart from bad input.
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
import java.lang.reflect.InvocationTargetException;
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
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class SOAPMetadataAPIService implements MetadataAPIService {

  /**
   * Used only by describeSObject and describeGlobal; every other operation goes through
   * metadataConnection.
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
   * Request headers must be non-null but are not otherwise used here. An invalid type name becomes
   * InvalidSObjectException. An unexpected fault becomes InvalidSessionException when its code is
   * INVALID_SESSION_ID, and InvalidRequestDataException carrying the fault code otherwise. Any
   * other connection error becomes UnableToSendRequestException.
   */
  @Override
  public DescribeSObjectDTO describeSObject(String sObjectType, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);

    DescribeSObjectResult describeSObjectResult;
    try {
      describeSObjectResult = partnerConnection.describeSObject(sObjectType);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // Throws first when the session is invalid, so the request-data exception on the next line
      // is reached only for other fault codes.
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    // A null response with no exception is still treated as a failure rather than being passed to
    // the mapper.
    if (describeSObjectResult != null) {
      return mapper.map(describeSObjectResult, DescribeSObjectDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Uses the same fault translation as describeSObject, without the invalid-type case, and maps
   * the description of all object types into one DTO.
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
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Only the stream's nullness is checked here. The three flags pass unchanged to
   * MetadataServiceUtil, which runs the deploy on the metadata connection, and nothing is returned
   * to the caller.
   */
  @Override
  public void deployMetadata(InputStream dataStream,
                             boolean ignoreWarnings,
                             boolean purgeOnDelete,
                             boolean rollbackOnError) {
    checkDeployMetadataRequestPreconditions(dataStream);
    MetadataServiceUtil.callDeployService(metadataConnection, dataStream, ignoreWarnings, purgeOnDelete, rollbackOnError);
  }

  private void checkDeployMetadataRequestPreconditions(InputStream inputStream) {
    Objects.requireNonNull(inputStream, "DeployMetadatarequest's stream cannot be null.");
  }


  /**
   * The type string, request maps and operationType are forwarded unchanged to
   * MetadataServiceUtil. Each SaveResult it returns is mapped to one SaveResultDTO, and the list
   * order is kept.
   */
  @Override
  public List<SaveResultDTO> createUpdateMetadata(final String type, final List<Map<String, Object>> request,
                                                  MetadataOperationType operationType)
      throws UnableToSendRequestException, InvalidRequestDataException, InvalidSessionException,
      UnableToRetrieveResponseException {

    List<SaveResult> saveResults =
        MetadataServiceUtil.callCreateUpdateService(metadataConnection, type, request, operationType);

    return saveResults.stream()
        .map((saveResult) -> mapper.<SaveResultDTO>map(saveResult, SaveResultDTO.class)).collect(Collectors.toList());
  }

  /**
   * Each DeleteResult returned for the given full names is mapped one-to-one, in the same order.
   */
  @Override
  public List<DeleteResultDTO> deleteMetadata(String type, List<String> fullNames) {
    List<DeleteResult> deleteResults = MetadataServiceUtil.callDeleteService(metadataConnection, type, fullNames);

    return deleteResults.stream()
        .map((deleteResult) -> mapper.<DeleteResultDTO>map(deleteResult, DeleteResultDTO.class))
        .collect(Collectors.toList());
  }

  /**
   * Calls the metadata connection directly for the given API version. Every ConnectionException
   * here, whatever its cause, is reported as InvalidSessionException with the message resolved for
   * that class name.
   */
  @Override
  public DescribeMetadataResultDTO describeMetadata(Double apiVersion) {
    try {
      return mapper.map(metadataConnection.describeMetadata(apiVersion), DescribeMetadataResultDTO.class);
    } catch (ConnectionException e) {
      throw new InvalidSessionException(ExceptionMessages.resolveExceptionMessage(InvalidSessionException.class.getSimpleName()), e);
    }
  }

  /**
   * The type string is passed as given, unlike renameMetadata and listMetadata, which first
   * resolve it to a display name. Each UpsertResult is mapped in order.
   */
  @Override
  public List<UpsertResultDTO> upsertMetadata(String type, List<Map<String, Object>> objects)
      throws UnableToSendRequestException, InvalidRequestDataException, InvalidSessionException,
      UnableToRetrieveResponseException {
    List<UpsertResult> upsertResults = MetadataServiceUtil.callUpsertService(metadataConnection, type, objects);
    return upsertResults.stream()
        .map((deleteResult) -> mapper.<UpsertResultDTO>map(deleteResult, UpsertResultDTO.class))
        .collect(Collectors.toList());
  }

  /**
   * type must be the exact name of a MetadataType constant, or valueOf throws
   * IllegalArgumentException. The constant's display name, not the raw string, goes to the rename
   * call.
   */
  @Override
  public SaveResultDTO renameMetadata(String type, String oldFullName, String newFullName) {
    MetadataType metadataType = MetadataType.valueOf(type);
    SaveResult metadataSaveResult =
        MetadataServiceUtil.callRenameService(metadataConnection, metadataType.getDisplayName(), oldFullName, newFullName);

    return mapper.map(metadataSaveResult, SaveResultDTO.class);
  }

  /**
   * Converts each non-null record read for the given names into a map through
   * SalesforceUtils.objectToMap, so callers get plain maps rather than typed metadata beans. A
   * null or empty record array yields an empty list without consulting MetadataType. Otherwise
   * type must name a MetadataType constant, and the list is also empty when that constant has no
   * entity class.
   */
  @Override
  public List<Map<String, Object>> readMetadata(String type, List<String> fullNames)
      throws InvalidSessionException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    ReadResult readResult = MetadataServiceUtil.callReadService(metadataConnection, type, fullNames);

    Metadata[] metadataObjects = readResult.getRecords();

    List<Map<String, Object>> result = new ArrayList<>();
    if (ArrayUtils.isNotEmpty(metadataObjects)) {
      // Only checked for null; it is not passed to the conversion.
      Class metadataObjClass = MetadataType.valueOf(type).getMetadataEntityClass();
      if (metadataObjClass != null) {
        for (Metadata metadataObj : metadataObjects) {
          if (metadataObj != null) {
            try {
              Map<String, Object> beanMap = SalesforceUtils.objectToMap(metadataObj, 5);
              result.add(beanMap);
            } catch (IllegalAccessException e) {
              throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class
                  .getSimpleName()), e);
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Sends a single ListMetadataQuery for the display name of the named MetadataType. valueOf runs
   * before the try, so an unknown type escapes as IllegalArgumentException rather than a wrapped
   * error.
   */
  @Override
  public List<FilePropertiesDTO> listMetadata(String type, Double apiVersion) {
    MetadataType metadataType = MetadataType.valueOf(type);
    ListMetadataQuery query = new ListMetadataQuery();
    query.setType(metadataType.getDisplayName());

    try {
      FileProperties[] fileProperties = metadataConnection.listMetadata(new ListMetadataQuery[] {query}, apiVersion);
      return Arrays.stream(fileProperties).map(fileProperty -> mapper.<FilePropertiesDTO>map(fileProperty, FilePropertiesDTO.class))
          .collect(Collectors.toList());
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
  }

  /**
   * A ConnectionException is reported as a send failure and an InterruptedException as a retrieve
   * failure, each with its message resolved from the exception's class name.
   */
  @Override
  public InputStream retrieveMetadata(List<String> packageNames, List<String> specificFiles, InputStream unpackaged)
      throws SalesforceException, UnableToSendRequestException, UnableToRetrieveResponseException {
    try {
      return MetadataServiceUtil.callRetrieveService(metadataConnection, packageNames, specificFiles, unpackaged);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    } catch (InterruptedException e) {
      throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class
          .getSimpleName()), e);
    }
  }

  /**
   * Throws only for INVALID_SESSION_ID and returns normally for every other code, leaving the
   * caller to raise its own exception.
   */
  private void analyzeAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  /**
   * Used by the two partner-connection describes; a null map fails with NullPointerException
   * before any request is sent.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

}
