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
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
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
 * Core operations for Salesforce
 */
public class CoreOperations {

  /**
   * Built once per operations instance. Each operation asks it for a core service bound to the
   * connection passed to that call.
   */
  private ServiceFactory serviceFactory;

  public CoreOperations() {
    this.serviceFactory = new ServiceFactory();
  }

  /**
   * Creates one or more new individual objects of the specified type.
   *
   * @param configuration salesforce configuration instance
   * @param connection    soap Connection instance
   * @param type          the  with objects to create {@link SObject}.
   * @param records       a {@link List} of {@link Map}&lt;{@link String}, {@link Object}&gt; records to create.
   * @param headers       a {@link RequestHeaders} containing SOAP headers.
   * @return list of results for create operations
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<SaveResult> create(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type
      , @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders headers
  ) {
    // Headers are prepared before the try block. Any exception thrown while preparing them is
    // therefore not translated into a SalesforceErrorType and reaches the caller unchanged.
    Map<String, Object> reqHeaders = OperationUtil.prepareHeaders(headers);
    // The service is obtained per call from the connection argument, so each invocation works
    // against the connection Mule hands to it.
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      List<SaveResultDTO> saveResultDTOs = coreService.create(type, records, reqHeaders);
      // The mapper is fetched only after the service call returns, so a failing call never reaches
      // it.
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // A sequential stream collected with toList keeps encounter order. The i-th SaveResult
      // therefore matches the i-th DTO returned by the service, and an empty DTO list yields an
      // empty result list.
      return saveResultDTOs.stream()
          .map(saveResultDTO -> beanMapper.map(saveResultDTO, SaveResult.class))
          .collect(Collectors.toList());
    } catch (InvalidSObjectException e) {
      // An unknown object type is also reported as INVALID_REQUEST_DATA. Unlike
      // InvalidRequestDataException below, it gets no " ErrorCode: " suffix, so the two cases can
      // only be told apart by message or cause.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      // Only this exception carries an error code, and it is appended to the message. If
      // getErrorCode() returns null, string concatenation gives "message ErrorCode: null" rather
      // than failing.
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      // Send and receive failures both surface as CONNECTIVITY. In every branch the original
      // message is kept and the original exception is passed as the cause.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Creates a single individual object of the specified type.
   *
   * @param configuration salesforce configuration instance
   * @param connection    soap Connection instance
   * @param type          the  of object to create {@link SObject}.
   * @param record        a {@link Map}(@link String, @link Object) record to create.
   * @param requestHeaders    a {@link RequestHeaders} containing SOAP headers.
   * @return create operation result
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public SaveResult createSingle(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type
      , @Content @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> record
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders
  ) {
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      // Returns one mapped result instead of a list, with the same headers and connection handling
      // as create.
      SaveResultDTO saveResultDTO = coreService.createSingle(type, record, headers);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // Mapping converts the service DTO into the public SaveResult type exposed by the connector.
      return beanMapper.map(saveResultDTO, SaveResult.class);
    } catch (InvalidStructureForInputDataException e) {
      // Malformed input structure keeps its own error type, separate from INVALID_REQUEST_DATA.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidRequestDataException e) {
      // The error code suffix is appended here as in create, so a null code reads "ErrorCode:
      // null".
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Update one or more existed objects of the specified type.
   *
   * @param configuration salesforce configuration instance
   * @param connection    soap Connection instance
   * @param type          the  of objects to update {@link SObject}.
   * @param records       a {@link List} of {@link Map}&lt;{@link String}, {@link Object}&gt; records to update.
   * @param requestHeaders    a {@link RequestHeaders} containing SOAP headers.
   * @return list of results for update operations
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<SaveResult> update(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type
      , @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders
  ) {
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      // Same flow as create: headers, service, then per-record mapping that keeps the service's
      // result order.
      List<SaveResultDTO> saveResultDTOs = coreService.update(type, records, headers);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // Each DTO becomes one SaveResult in the same position, so callers can pair results with the
      // records they sent, provided the service returns them in that order.
      return saveResultDTOs.stream()
          .map(saveResultDTO -> beanMapper.map(saveResultDTO, SaveResult.class))
          .collect(Collectors.toList());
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
   * Update a single existed object of the specified type.
   *
   * @param configuration salesforce configuration instance
   * @param connection    soap Connection instance
   * @param type          the  of objects to update {@link SObject}.
   * @param record        a {@link Map}(@link String, @link Object) record to update.
   * @param requestHeaders    a {@link RequestHeaders} containing SOAP headers.
   * @return update operation result
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public SaveResult updateSingle(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type
      , @Content @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> record
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders
  ) {
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      // Single-record counterpart of update; one DTO in, one SaveResult out.
      SaveResultDTO saveResultDTO = coreService.updateSingle(type, record, headers);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(saveResultDTO, SaveResult.class);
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
   * Create a new or update existed objects with a custom external Id field.
   *
   * @param configuration salesforce configuration instance
   * @param connection    soap Connection instance
   * @param externalIdFieldName  the name of the external id field (custom field in your {@link SObject}
   * @param type          the  of objects to insert/update {@link SObject}.
   * @param records       a {@link List} of {@link Map}&lt;{@link String}, {@link Object}&gt; records to insert/update.
   * @param requestHeaders    a {@link RequestHeaders} containing SOAP headers.
   * @return list of results for update/insert operations
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<UpsertResult> upsert(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , String externalIdFieldName
      , @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type
      , @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders
  ) {
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      // The service takes the object type before the external id field name, which is the reverse
      // of this method's parameter order. Swapping them would send the field name as the object
      // type.
      List<UpsertResultDTO> upsertResultDTOs = coreService.upsert(type, externalIdFieldName, records, headers);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // Each UpsertResultDTO maps to one UpsertResult in the same position as the service returned
      // it.
      return upsertResultDTOs.stream()
          .map(upsertResultDTO -> beanMapper.map(upsertResultDTO, UpsertResult.class))
          .collect(Collectors.toList());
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
   * Merges up to three records of the same type into a single record, retaining and/or updating certain field values
   * from the master record.
   *
   * @param configuration salesforce configuration instance
   * @param connection    soap Connection instance
   * @param ids           ids of the records to merge
   * @param type          the object type of each record to consolidation. Hence, all records are of the same type
   * @param masterRecord  fields of the master record
   * @param requestHeaders    a {@link RequestHeaders} containing SOAP headers.
   * @return a {@link MergeResult} if the operation successfully merges master information with duplicate information
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public MergeResult merge(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , @DisplayName("Records To Merge Ids") List<String> ids
      , @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type
      , @Content @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> masterRecord
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders
  ) {
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      // The service arguments are type, ids and then the master record, which differs from this
      // method's parameter order.
      MergeResultDTO mergeResultDTO = coreService.merge(type, ids, masterRecord, headers);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(mergeResultDTO, MergeResult.class);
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
   * Retrieves one or more records based on the specified IDs.
   *
   * @param configuration salesforce configuration instance
   * @param connection    soap Connection instance
   * @param type         The object type of each record to retrieve {@link SObject}.
   * @param retrieveRequest object to obtain the parameters related with the fields and the IDs of the records to retrieve.
   * @param requestHeaders       a {@link RequestHeaders} containing SOAP headers.
   * @return list of records
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  public List<Map<String, Object>> retrieve(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type
      , @Content RetrieveRequest retrieveRequest
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders
  ) {
    // Prepared outside the try, as in the other operations, so header failures are not mapped to
    // Salesforce error types.
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      // Records come back as plain maps and are returned without a bean mapping step. Ids and
      // fields are read from the request inside the try, so a null request throws
      // NullPointerException, which none of the catches below translate.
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
   * Deletes one or more objects.
   *
   * @param configuration   salesforce configuration instance
   * @param connection      {@link Connection}
   * @param ids             a {@link List} of {@link String} objects to be deleted.
   * @param requestHeaders  a {@link RequestHeaders} containing SOAP headers.
   * @return list of results for delete operations
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<DeleteResult> delete(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , @Content @DisplayName("Records To Delete Ids") List<String> ids
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders
  ) {
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      // Delete needs no object type; only the ids and headers are passed to the service.
      List<DeleteResultDTO> deleteResultDTOs = coreService.delete(ids, headers);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // Results keep the order in which the service returned them; an empty id list gives whatever
      // the service returns, mapped element by element.
      return deleteResultDTOs.stream()
          .map(deleteResultDTO -> beanMapper.map(deleteResultDTO, DeleteResult.class))
          .collect(Collectors.toList());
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
   * Converts a Lead into an Account, Contact, or (optionally) an Opportunity. For more details about the behavior of this call,
   * see convertLead() in the Apex Developer's Guide
   *
   * @param configuration salesforce configuration instance
   * @param connection    soap Connection instance
   * @param leadConvertRequest a request for specifying details of how to link a lead to a related accountId
   * @param requestHeaders    a {@link RequestHeaders} containing SOAP headers.
   * @return result of convert lead
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public LeadConvertResult convertLead(@Config SalesforceConfiguration configuration
      , @Connection SOAPConnection connection
      , @Content LeadConvertRequest leadConvertRequest
      , @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders
  ) {
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    CoreAPIService coreService = serviceFactory.coreService(connection);
    try {
      // The service result is returned as is, with no bean mapping. Only request-data, session and
      // connectivity failures are translated here; any other exception reaches the caller
      // unchanged.
      return coreService.convertLead(leadConvertRequest, headers);
    } catch (InvalidRequestDataException e) {
      // The error code suffix matches the other operations, which keeps messages from convertLead
      // comparable with create and update failures.
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }
}
