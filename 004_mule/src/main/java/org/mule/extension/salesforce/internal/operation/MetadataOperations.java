package org.mule.extension.salesforce.internal.operation;

import static org.mule.extension.salesforce.api.error.SalesforceErrorType.ASYNC;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_SESSION;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.error.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.metadata.DeleteResult;
import org.mule.extension.salesforce.api.metadata.DeployMetadataRequest;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.metadata.DescribeMetadataResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObject;
import org.mule.extension.salesforce.api.metadata.FileProperties;
import org.mule.extension.salesforce.api.metadata.SaveResult;
import org.mule.extension.salesforce.api.metadata.UpsertResult;
import org.mule.extension.salesforce.internal.config.MetadataConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.MetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DeleteResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.FilePropertiesDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.UpsertResultDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncRequestSentButNotFinished;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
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
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Operations over the Salesforce Metadata API. Each operation asks for a service bound to the
 * connection it is given, converts the service DTOs into the public API types, and rethrows
 * service exceptions as ModuleException with a SalesforceErrorType. The error type chosen for the
 * same exception differs between operations, so check each catch block before relying on one.
 */
public class MetadataOperations {

  /**
   * Every operation obtains its MetadataAPIService from this factory, passing in the connection of
   * the current call.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();
  private MapperFactory mapperFactory = new MapperFactory();

  /**
   * This operation allows you to describe metadata information for the specified SObject. You must provide the sObject name as
   * the input parameter.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param type Standard SObjects name, like LEAD or ACCOUNT, or custom SObject name, like your__myCustomObject__c.
   * @return The describe metadata for the specified SObject.
   * @throws InvalidSObjectException Thrown if the specified SObject doesn't exist in your Salesforce environment.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeSObject describeSobject(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                        @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                        @ParameterGroup(
                                            name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Headers are built before the service is obtained and go with the describe request. Only the
    // describe operations in this class send request headers.
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      DescribeSObjectDTO describeSObjectDTO = metadataService.describeSObject(type, headers);
      // The mapper converts the service DTO into the public API type, so callers never receive
      // internal DTO classes.
      return MapperFactory.dozerMapper().map(describeSObjectDTO, DescribeSObject.class);
    } catch (InvalidSObjectException e) {
      throw new ModuleException(e.getMessage(), INVALID_REQUEST_DATA, e);
    } catch (InvalidRequestDataException e) {
      // The error code is appended to the message. A message "Bad value" with code 7 becomes "Bad
      // value ErrorCode: 7". The error type stays INVALID_REQUEST_DATA, the same as for an unknown
      // SObject.
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }

  }

  /**
   * This operation allows you to describe metadata information for every SOBject.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @return The describe metadata for every SObject available.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeGlobalResult describeGlobal(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                             @ParameterGroup(
                                                 name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      DescribeGlobalResultDTO describeGlobalResultDTO = metadataService.describeGlobal(headers);
      return MapperFactory.dozerMapper().map(describeGlobalResultDTO, DescribeGlobalResult.class);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation allows you to deploy a set of metadata components to your Salesforce environment. This operation executes in
   * an asynchronous mode.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param deployMetadataRequest DTO with the content to deploy and the required parameters.
   * @throws AsyncRequestSentButNotFinished Thrown if the asynchronous request was sent but did not finish.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public void deployMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                             @Content DeployMetadataRequest deployMetadataRequest)
      throws Exception {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      // The three flags are passed by position as ignoreWarnings, purgeOnDelete, rollbackOnError.
      // They must stay in the order the service method declares, because swapping two booleans
      // still compiles.
      metadataService.deployMetadata(deployMetadataRequest.getStream(), deployMetadataRequest.isIgnoreWarnings(),
                                     deployMetadataRequest.isPurgeOnDelete(), deployMetadataRequest.isRollbackOnError());
    } catch (AsyncRequestSentButNotFinished e) {
      // A deploy that was sent but did not finish is reported as ASYNC rather than CONNECTIVITY.
      // The request already left the client in this case, so a handler should not treat it like a
      // send failure and blindly resend.
      throw new ModuleException(e.getMessage(), ASYNC, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation allows you to create metadata components in your organization.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param type Type of metadata components to be created.
   * @param objects The metadata components to be created.
   * @return List with the save results for the created metadata objects.
   * @throws InvalidRequestDataException Thrown if the client sent an invalid request.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @OutputResolver(output = MetadataCategoryResolver.class)
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<SaveResult> createMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                         @MetadataKeyId String type,
                                         @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataCategoryResolver.class) List<Map<String, Object>> objects)
      throws Exception {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // Create and update share one service call. Only the MetadataOperationType argument tells
      // them apart, so passing the wrong constant silently changes the operation.
      List<SaveResultDTO> resultsDTO = metadataService.createUpdateMetadata(type, objects, MetadataOperationType.CREATE);
      // Each DTO is mapped on its own, and the list keeps the order the service returned. An empty
      // service result gives an empty list, not an error.
      return resultsDTO.stream().map(saveResultDTO -> beanMapper.map(saveResultDTO, SaveResult.class))
          .collect(Collectors.toList());

    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage(), INVALID_REQUEST_DATA, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException | InvalidSessionException e) {
      // In this operation a session failure is reported as CONNECTIVITY, not INVALID_SESSION.
      // Error handlers matching INVALID_SESSION will not see it here.
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation allows you to update existing metadata components in your organization.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param type Type of metadata components to be updated.
   * @param objects The metadata components to be updated.
   * @return List with the save results for the updated metadata objects.
   * @throws InvalidRequestDataException Thrown if the client sent an invalid request.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @OutputResolver(output = MetadataCategoryResolver.class)
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<SaveResult> updateMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                         @MetadataKeyId String type,
                                         @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataCategoryResolver.class) List<Map<String, Object>> objects) {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // Same service call as createMetadata, selected by UPDATE. The mapped results keep the
      // service's order.
      List<SaveResultDTO> resultsDTO = metadataService.createUpdateMetadata(type, objects, MetadataOperationType.UPDATE);
      return resultsDTO.stream().map(saveResultDTO -> beanMapper.map(saveResultDTO, SaveResult.class))
          .collect(Collectors.toList());
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage(), INVALID_REQUEST_DATA, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException | InvalidSessionException e) {
      // As in createMetadata, a session failure is reported under CONNECTIVITY.
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation allows you to delete existing metadata components in your organization.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param type Type of metadata components to be removed.
   * @param fullNames The full names from the metadata objects to be removed.
   * @return List with the status for the removed metadata objects.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  public List<DeleteResult> deleteMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                           @MetadataKeyId String type,
                                           @DisplayName("Full Names") @Content List<String> fullNames)
      throws Exception {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // Unlike the describe operations, this call takes no request headers.
      List<DeleteResultDTO> resultsDTO = metadataService.deleteMetadata(type, fullNames);
      return resultsDTO.stream().map(deleteResultDTO -> (DeleteResult) beanMapper.map(deleteResultDTO, DeleteResult.class))
          .collect(Collectors.toList());

    } catch (InvalidSessionException e) {
      // Only InvalidSessionException is caught here, and it is reported as CONNECTIVITY. Any other
      // exception leaves the operation unwrapped.
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation allows you to update/insert existing metadata components in your organization.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param type Type of metadata components to be updated/inserted.
   * @param objects The metadata components to be updated/inserted.
   * @return List with the updated/inserted metadata result.
   * @throws InvalidRequestDataException Thrown if the client sent an invalid request.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<UpsertResult> upsertMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                           @MetadataKeyId String type,
                                           @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataCategoryResolver.class) List<Map<String, Object>> objects) {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // Upsert has its own service method and result type, and its results are mapped one by one
      // in order.
      List<UpsertResultDTO> resultsDTO = metadataService.upsertMetadata(type, objects);
      return resultsDTO.stream().map(deleteResultDTO -> (UpsertResult) beanMapper.map(deleteResultDTO, UpsertResult.class))
          .collect(Collectors.toList());
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage(), INVALID_REQUEST_DATA, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException | InvalidSessionException e) {
      // Session failures are grouped with connectivity failures, as in create and update.
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation allows you to rename metadata components in your organization.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param type Type of metadata components to be renamed.
   * @param oldFullName The old full name for the metadata component to be renamed.
   * @param newFullName The new full name for the metadata component to be renamed.
   * @return Updated metadata result.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public SaveResult renameMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                   @MetadataKeyId String type,
                                   @DisplayName("Old Full Name") String oldFullName,
                                   @DisplayName("New Full Name") String newFullName) {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // A rename affects one component, so a single SaveResult is mapped instead of a list.
      SaveResultDTO metadataSaveResultDTO = metadataService.renameMetadata(type, oldFullName, newFullName);
      return beanMapper.map(metadataSaveResultDTO, SaveResult.class);
    } catch (InvalidSessionException e) {
      // Session failure is reported as CONNECTIVITY.
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation allows you to read metadata components in your organization.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param type Type of metadata components to be read.
   * @param fullNames The fullnames from the metadata objects to be readed.
   * @return List of read metadata items.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @OutputResolver(output = MetadataCategoryResolver.class)
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<Map<String, Object>> readMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                                @MetadataKeyId String type,
                                                @DisplayName("Full Names") @Content List<String> fullNames) {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      // The service's maps are returned without any bean mapping. Their shape is declared through
      // MetadataCategoryResolver for the chosen type.
      return metadataService.readMetadata(type, fullNames);
    } catch (InvalidSessionException e) {
      // Session failure is reported as CONNECTIVITY.
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation retrieves metadata information for all the metadata components supported by the given API version.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @return List of described metadata items.
   * @throws InvalidSessionException Thrown if the active session is no longer valid and a reconnection is not able to solve the
   *         problem.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeMetadataResult describeMetadata(@Config MetadataConfiguration configuration,
                                                 @Connection SOAPConnection connection) {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);
    // The mapper is obtained outside the try block. Nothing it throws is converted to a
    // ModuleException.
    BeanMapper beanMapper = MapperFactory.dozerMapper();

    try {
      // The Metadata API version comes from the connection, not from the configuration, so
      // changing the connection's version changes which component types are described.
      return beanMapper.map(metadataService.describeMetadata(connection.getApiVersion()), DescribeMetadataResult.class);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation allows retrieve a list of metadata components from the organization.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param type Type of metadata components to be listed.
   * @return List of metadata items.
   */
  @OutputResolver(output = MetadataCategoryResolver.class)
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<FileProperties> listMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                           @MetadataKeyId String type) {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      // The list is requested for the connection's API version, like describeMetadata, so both
      // operations see the same set of types.
      List<FilePropertiesDTO> filePropertiesDTOs = metadataService.listMetadata(type, connection.getApiVersion());
      return filePropertiesDTOs.stream()
          .map(filePropertyDTO -> (FileProperties) beanMapper.map(filePropertyDTO, FileProperties.class))
          .collect(Collectors.toList());

    } catch (UnableToSendRequestException e) {
      // Only a send failure is wrapped, as CONNECTIVITY. Other exceptions from the service
      // propagate unchanged.
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    }
  }

  /**
   * This operation retrieves metadata information modeled using the Metadata API format.
   *
   * @param configuration Basic metadata settings provided for the operations.
   * @param connection Establishes the active sesion in Salesforce.
   * @param packageNames A collection that specifies the metadata types to return for an inventory request. Each package specifies
   *        one or more metadata types to return. You can specify an optional namespace for each package. If no packages are
   *        specified, the request returns metadata for all supported types.
   * @param specificFiles A collection that specifies the metadata files to return for a files request.
   * @param unpackaged the retrieve request for unpackaged content. A package is optional. When the unpackage element is present,
   *        the names and types must be the same as a listMetadata() or CSV output for the organization.
   * @return An input stream with the metadata in a zip file format.
   * @throws UnableToRetrieveResponseException An error happen when the result for the operation cannot be retrieved.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public InputStream retrieveMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                      @Optional List<String> packageNames,
                                      @Optional List<String> specificFiles,
                                      @Optional InputStream unpackaged) {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);

    try {
      // All three arguments are optional and may be null. They reach the service exactly as
      // received, without defaults.
      return metadataService.retrieveMetadata(packageNames, specificFiles, unpackaged);

    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), CONNECTIVITY, e);
    } catch (SalesforceException e) {
      // Any SalesforceException not caught above becomes UNKNOWN. Any catch for a subtype has to
      // come before this one, or it will not compile.
      throw new ModuleException(e.getMessage(), UNKNOWN, e);
    }
  }

}
