package org.mule.extension.salesforce.internal.operation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.SaveResult;
import org.mule.extension.salesforce.api.core.DeleteResult;
import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.api.core.MergeResult;
import org.mule.extension.salesforce.api.core.RetrieveRequest;
import org.mule.extension.salesforce.api.core.UpsertResult;
import org.mule.extension.salesforce.api.error.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.CoreAPIService;
import org.mule.extension.salesforce.internal.service.dto.core.DeleteResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.MergeResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.UpsertResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.InvalidStructureForInputDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Exposes the core record operations. Every operation follows the same steps: build the request
 * headers, obtain a core service bound to the given connection, call it, map any DTO results to
 * API types, and turn known service exceptions into a ModuleException with a SalesforceErrorType.
 * The original exception is kept as the cause.
 */
public class CoreOperations {

  private ServiceFactory serviceFactory = new ServiceFactory();
  private MapperFactory mapperFactory = new MapperFactory();

  /**
   * The create() call sends one or more new individual objects to your organization's data. For example, you can add new
   * accounts, contacts, or any other type of individual object.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param type type of sobject
   * @param records List of fields and their values which need to be created
   * @param requestHeaders Http headers for the request
   * @return the result of creating records
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<SaveResult> create(@Config CoreConfiguration configuration,
                                 @Connection SOAPConnection connection,
                                 @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                 @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                 @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Header preparation and service lookup sit outside the try block. Any exception they throw
    // reaches the caller as is, not as a ModuleException.
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);

    try {
      // If the service throws, the mapper below is never obtained and no partial result list is
      // returned.
      List<SaveResultDTO> saveResultDTOs = coreService.create(type, records, headers);

      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // The stream keeps the order of the DTO list, so result i always comes from DTO i. An empty
      // DTO list gives an empty result list.
      return saveResultDTOs.stream().map(saveResultDTO -> {
        return (SaveResult) beanMapper.map(saveResultDTO, SaveResult.class);
      }).collect(Collectors.toList());
    } catch (InvalidSObjectException e) {
      // An unknown or invalid sObject is reported under INVALID_REQUEST_DATA, the same type as
      // other request data problems. Unlike the handler below, no error code is added to the
      // message.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      // The service error code is added to the message text. For example, message "bad value" with
      // code "X" becomes "bad value ErrorCode: X". A null code appears as the text "null", because
      // that is how Java string concatenation prints null.
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      // An expired or rejected session gets its own error type, so flows can tell it apart from
      // data errors.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      // A failure to send the request and a failure to read the response are both reported as
      // CONNECTIVITY. Callers cannot tell from the error type which side of the exchange failed.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Sends a single new individual object to your organization's data.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param type type of sobject
   * @param record fields and their values which need to be created
   * @param requestHeaders Http headers for the request
   * @return the result of creating the record
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public SaveResult createSingle(@Config CoreConfiguration configuration,
                                 @Connection SOAPConnection connection,
                                 @MetadataKeyId String type,
                                 @Content @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> record,
                                 @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);

    try {
      // This single-record variant passes one map instead of a list and returns one result instead
      // of a list.
      SaveResultDTO saveResultDTO = coreService.createSingle(type, record, headers);

      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // The cast narrows the mapper's result to SaveResult. If the mapper produced any other type,
      // this line would throw a ClassCastException.
      return (SaveResult) beanMapper.map(saveResultDTO, SaveResult.class);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }


  /**
   * The update() call modifies one or more existing records. For example, you can change the names of one or more
   * accounts.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param type type of sobject
   * @param records List of fields and their values which need to be modified
   * @param requestHeaders Http headers for the request
   * @return the result of updating records
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<SaveResult> update(@Config CoreConfiguration configuration,
                                 @Connection SOAPConnection connection,
                                 @MetadataKeyId String type,
                                 @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                 @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);

    try {
      // Update uses the same mapping and error translation as create. The result list follows the
      // order of the DTOs returned by the service.
      List<SaveResultDTO> saveResultDTOs = coreService.update(type, records, headers);

      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return saveResultDTOs.stream().map(saveResultDTO -> {
        return (SaveResult) beanMapper.map(saveResultDTO, SaveResult.class);
      }).collect(Collectors.toList());
    } catch (InvalidSObjectException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Modifies a single existing record.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param type type of sobject
   * @param record fields and their values which need to be modified
   * @param requestHeaders Http headers for the request
   * @return the result of updating the record
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public SaveResult updateSingle(@Config CoreConfiguration configuration,
                                 @Connection SOAPConnection connection,
                                 @MetadataKeyId String type,
                                 @Content @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> record,
                                 @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);

    try {
      SaveResultDTO saveResultDTO = coreService.updateSingle(type, record, headers);

      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return (SaveResult) beanMapper.map(saveResultDTO, SaveResult.class);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * The upsert() call updates existing records and inserts new records in a single call. Determination of whether to insert new
   * records or update existing records is based on whether the specified external ID value exists in the external ID field
   * specified.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param externalIdFieldName name of the external ID field
   * @param type type of sobject
   * @param records List of fields and their values which need to be updated or inserted
   * @param requestHeaders Http headers for the request
   * @return a result of the upsert operation
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<UpsertResult> upsert(@Config CoreConfiguration configuration,
                                   @Connection SOAPConnection connection,
                                   String externalIdFieldName,
                                   @MetadataKeyId String type,
                                   @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                   @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);

    try {
      // The service takes the type before the external ID field name, which is the reverse of this
      // operation's parameter order. Swapping them here would send the field name as the sObject
      // type.
      List<UpsertResultDTO> upsertResultDTOs = coreService.upsert(type, externalIdFieldName, records, headers);

      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return upsertResultDTOs.stream().map(upsertResultDTO -> {
        return (UpsertResult) beanMapper.map(upsertResultDTO, UpsertResult.class);
      }).collect(Collectors.toList());
    } catch (InvalidSObjectException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * The merge() call merges records of the same type into the master record.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param ids ids of the records to merge
   * @param type type of sobject
   * @param masterRecord master record
   * @param requestHeaders Http headers for the request
   * @return result of merging
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public MergeResult merge(@Config CoreConfiguration configuration,
                           @Connection SOAPConnection connection,
                           @DisplayName("Records To Merge Ids") List<String> ids,
                           @MetadataKeyId String type,
                           @Content @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> masterRecord,
                           @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);

    try {
      // The ids of the records to merge and the master record are passed as separate arguments.
      // The master record is the content payload, and the ids come from a plain parameter.
      MergeResultDTO mergeResultDTO = coreService.merge(type, ids, masterRecord, headers);

      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return (MergeResult) beanMapper.map(mergeResultDTO, MergeResult.class);
    } catch (InvalidIdException | InvalidSObjectException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * The retrieve() call retrieves field values for one or more records based on the objects' IDs.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param type type of sobject
   * @param retrieveRequest A retrieve request which contains IDs of records to retrieve and their fields names
   * @param requestHeaders Http headers for the request
   * @return a list of records
   */

  @Throws(CoreOperationErrorTypeProvider.class)
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  public List<Map<String, Object>> retrieve(@Config CoreConfiguration configuration,
                                            @Connection SOAPConnection connection,
                                            @MetadataKeyId String type,
                                            @Content RetrieveRequest retrieveRequest,
                                            @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);

    try {
      // A null retrieveRequest fails here with a NullPointerException, which none of the handlers
      // below catch. The service's maps are returned without any bean mapping. Their shape is
      // described to tooling by the output resolver on this method.
      return coreService.retrieve(type, retrieveRequest.getIds(), retrieveRequest.getFields(), headers);
    } catch (InvalidFieldException | InvalidSObjectException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * The delete() call deletes one or more individual objects from your organization's data.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param ids a collection of ids of records to delete
   * @param requestHeaders Http headers for the request
   * @return the result of deleting
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<DeleteResult> delete(@Config CoreConfiguration configuration,
                                   @Connection SOAPConnection connection,
                                   @Content @DisplayName("Records To Delete Ids") List<String> ids,
                                   @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);

    try {
      // Delete takes only ids and no sObject type, so each id must be enough for the service to
      // locate its record. The results follow the order of the DTOs returned by the service.
      List<DeleteResultDTO> deleteResultDTOs = coreService.delete(ids, headers);

      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return deleteResultDTOs.stream().map(deleteResultDTO -> {
        return (DeleteResult) beanMapper.map(deleteResultDTO, DeleteResult.class);
      }).collect(Collectors.toList());
    } catch (InvalidSObjectException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * The convertLead() call converts leads into accounts, contacts, or opportunities.
   * 
   * @param configuration Salesforce configuration
   * @param connection SOAP connection for basic operations
   * @param leadConvertRequest a convert request which contains all of the information needed to create an object
   * @param requestHeaders Http headers for the request
   * @return the result of converting lead
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public LeadConvertResult convertLead(@Config CoreConfiguration configuration,
                                       @Connection SOAPConnection connection,
                                       @Content LeadConvertRequest leadConvertRequest,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);


    try {
      // The service result is returned directly, with no DTO mapping. Only request data, session
      // and connectivity exceptions are translated here. Input structure and sObject errors are
      // not handled by this method.
      return coreService.convertLead(leadConvertRequest, headers);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

}
