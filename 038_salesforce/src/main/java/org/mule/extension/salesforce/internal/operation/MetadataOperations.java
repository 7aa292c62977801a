package org.mule.extension.salesforce.internal.operation;

import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.SoapFaultException;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DeployMetadataRequest;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.metadata.DescribeMetadataResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObject;
import org.mule.extension.salesforce.api.metadata.FileProperties;
import org.mule.extension.salesforce.api.metadata.Result;
import org.mule.extension.salesforce.api.metadata.UpsertResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.MetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.error.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.IterableDozerMapper;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.MetadataServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.AsyncRequestSentButNotFinished;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.exception.handlers.SoapFaultExceptionHandler;
import org.mule.extension.salesforce.internal.service.exception.handlers.UnexpectedErrorFaultHandler;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Metadata api operations
 */
public class MetadataOperations extends SalesforceOperations<MetadataService> {

  /**
   * Each operation gets its service from MetadataServiceImpl::new, built from the configuration
   * and connection of that call.
   */
  public MetadataOperations() {
    super(MetadataServiceImpl::new);
  }

  /**
   * Wraps every failure the service can raise into a ModuleException whose error type is the one
   * the Throws providers declare. The handlers for UnexpectedErrorFault and SoapFaultException
   * pass the connection's resource owner id to their handlers. Every other handler only picks the
   * error type and keeps or replaces the cause. Exception.class comes last as the fallback, so
   * anything not matched surfaces as UNKNOWN.
   */
  protected InstanceExecutionBuilderFactory<MetadataService, Object> newExecutionBuilderFactory(SalesforceConfiguration config,
                                                                                               SOAPConnection connection) {
    return super.newExecutionBuilder(config, connection)
        .withExceptionHandler(UnexpectedErrorFault.class, e -> {
          // The fault is not rethrown directly. The handler builds the exception to throw, using
          // the resource owner id of this connection.
          throw new UnexpectedErrorFaultHandler(connection.getResourceOwnerId()).handle((UnexpectedErrorFault) e);
        })
        .withExceptionHandler(SoapFaultException.class, e -> {
          throw new SoapFaultExceptionHandler(connection.getResourceOwnerId()).handle((SoapFaultException) e);
        })
        .withExceptionHandler(AsyncRequestSentButNotFinished.class,
                              e -> {
                                // The request reached Salesforce but the async job had not
                                // finished, so this maps to ASYNC rather than to a connectivity or
                                // unknown error.
                                throw new ModuleException(((AsyncRequestSentButNotFinished) e).getMessage(),
                                                          SalesforceErrorType.ASYNC, (AsyncRequestSentButNotFinished) e);
                              })
        .withExceptionHandler(InvalidSObjectException.class,
                              e -> {
                                // An invalid sObject is reported as INVALID_REQUEST_DATA, the same
                                // type as InvalidRequestDataException below, so callers cannot
                                // tell them apart by error type.
                                throw new ModuleException(((InvalidSObjectException) e).getMessage(),
                                                          SalesforceErrorType.INVALID_REQUEST_DATA,
                                                          (InvalidSObjectException) e);
                              })
        .withExceptionHandler(InvalidRequestDataException.class,
                              e -> {
                                // Appends the service error code to the message. A message "Bad
                                // field" with code "E1" becomes "Bad field ErrorCode: E1".
                                throw new ModuleException(((InvalidRequestDataException) e).getMessage() + " ErrorCode: "
                                    + ((InvalidRequestDataException) e).getErrorCode(),
                                                          SalesforceErrorType.INVALID_REQUEST_DATA,
                                                          (InvalidRequestDataException) e);
                              })
        .withExceptionHandler(InvocationTargetException.class, e -> {
          // The reflection failures here and in the next two handlers all map to UNKNOWN with the
          // original exception kept as the cause.
          throw new ModuleException(((InvocationTargetException) e).getMessage(), SalesforceErrorType.UNKNOWN,
                                    (InvocationTargetException) e);
        })
        .withExceptionHandler(NoSuchMethodException.class, e -> {
          throw new ModuleException(((NoSuchMethodException) e).getMessage(), SalesforceErrorType.UNKNOWN,
                                    (NoSuchMethodException) e);
        })
        .withExceptionHandler(IllegalAccessException.class, e -> {
          throw new ModuleException(((IllegalAccessException) e).getMessage(), SalesforceErrorType.UNKNOWN,
                                    (IllegalAccessException) e);
        })
        .withExceptionHandler(SalesforceException.class, e -> {
          // Broad SalesforceException mapping to UNKNOWN. The more specific service exceptions
          // that follow get their own error types.
          throw new ModuleException(((SalesforceException) e).getMessage(), SalesforceErrorType.UNKNOWN, (SalesforceException) e);
        })
        .withExceptionHandler(UnableToSendRequestException.class, e -> {
          // Send failures become CONNECTIVITY. The cause is a new ConnectionException that holds
          // only the message, so the original exception and its stack trace are not chained.
          throw new ModuleException(((UnableToSendRequestException) e).getMessage(), SalesforceErrorType.CONNECTIVITY,
                                    new ConnectionException(((UnableToSendRequestException) e).getMessage()));
        })
        .withExceptionHandler(InvalidSessionException.class, e -> {
          // An invalid session is treated as CONNECTIVITY, built the same way as above: only the
          // message is carried into a new ConnectionException.
          throw new ModuleException(((InvalidSessionException) e).getMessage(), SalesforceErrorType.CONNECTIVITY,
                                    new ConnectionException(((InvalidSessionException) e).getMessage()));
        })
        .withExceptionHandler(UnableToRetrieveResponseException.class, e -> {
          // A request that was sent but whose response could not be read maps to INVALID_RESPONSE,
          // keeping the original as cause.
          throw new ModuleException(((UnableToRetrieveResponseException) e).getMessage(), SalesforceErrorType.INVALID_RESPONSE,
                                    (UnableToRetrieveResponseException) e);
        })
        .withExceptionHandler(Exception.class, e -> {
          // Catch-all: any remaining exception surfaces as UNKNOWN with its own message and the
          // exception as cause.
          throw new ModuleException(((Exception) e).getMessage(), SalesforceErrorType.UNKNOWN, (Exception) e);
        });
  }

  /**
   * Retrieve metadata for the specified object.
   *
   * @param type   Object type to explore fields.
   * @param config Value of parameter config
   * @return A {@link DescribeSObject}
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeSObject describeSobject(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                         @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                         @ParameterGroup(
                                             name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The withParam calls supply the lambda arguments in order: type, then headers. Request
    // headers are converted by OperationUtil::prepareHeaders before the service sees them.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, sObjectType, headers) -> service.describeSObject(sObjectType, headers),
                 new DozerMapper<>(DescribeSObject.class))
        .withParam(type)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Retrieve a list of available objects of the user's organization that can be queried using AQL.
   *
   * @param config          Value of parameter config
   * @param connection      Value of parameter connection
   * @param requestHeaders  Headers sent with the request
   * @return A {@link DescribeGlobalResult}.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeGlobalResult describeGlobal(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                             @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The only argument is the headers Map produced by OperationUtil::prepareHeaders from the
    // request header group.
    return newExecutionBuilderFactory(config, connection)
        .execute((MetadataService service, Map headers) -> service.describeGlobal(headers), new DozerMapper<>(DescribeGlobalResult.class))
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Returns nothing, so no mapper is given. Success means the service call returned without
   * throwing.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public void deployMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                             @Content DeployMetadataRequest deployMetadataRequest) {

    // The four withParam values feed the lambda in order: stream, ignoreWarnings, purgeOnDelete,
    // rollbackOnError. Reordering either list silently swaps the flags, because three of them are
    // Booleans.
    newExecutionBuilderFactory(config, connection)
        .execute((MetadataService service, InputStream stream, Boolean ignoreWarnings, Boolean purgeOnDelete,
                  Boolean rollbackOnError) -> {
          service.deployMetadata(stream, ignoreWarnings,
                                 purgeOnDelete, rollbackOnError);
        })
        .withParam(deployMetadataRequest.getStream())
        .withParam(deployMetadataRequest.isIgnoreWarnings())
        .withParam(deployMetadataRequest.isPurgeOnDelete())
        .withParam(deployMetadataRequest.isRollbackOnError());
  }

  /**
   * Create a tuple to the specified object using the metadata data model.
   *
   * @param config     Value of parameter config
   * @param connection Value of parameter connection
   * @param type       Object type to add.
   * @param objects    Map input representing the object field values
   * @return A list of {@link Result}
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<Result> createMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                     @MetadataKeyId(MetadataCategoryResolver.class) String type,
                                     @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataCategoryResolver.class) List<Map<String, Object>> objects) {

    // Create and update share service.createUpdateMetadata. Only the trailing
    // MetadataOperationType, CREATE here, tells them apart.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, metadataType, metadataObjects, operationType) -> service.createUpdateMetadata(metadataType,
                                                                                                         metadataObjects,
                                                                                                         operationType),
                 new IterableDozerMapper<>(Result.class))
        .withParam(type)
        .withParam(objects)
        .withParam(MetadataOperationType.CREATE);
  }

  /**
   * Update the value of fields of metadata items.
   *
   * @param config     Value of parameter config
   * @param connection Value of parameter connection
   * @param type       Object type to add.
   * @param objects    Map input representing the object field values
   * @return A list of {@link Result}
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<Result> updateMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                     @MetadataKeyId(MetadataCategoryResolver.class) String type,
                                     @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataCategoryResolver.class) List<Map<String, Object>> objects) {

    // Same call as createMetadata. The trailing UPDATE value is what makes this an update.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, metadataType, metadataObjects, operationType) -> service.createUpdateMetadata(metadataType,
                                                                                                         metadataObjects,
                                                                                                         operationType),
                 new IterableDozerMapper<>(Result.class))
        .withParam(type)
        .withParam(objects)
        .withParam(MetadataOperationType.UPDATE);
  }

  /**
   * Delete one or more metadata components to the specified object using the metadata data model.
   *
   * @param config     Value of parameter config
   * @param connection Value of parameter connection
   * @param type       Object type to add.
   * @param fullNames  A list of objects components to be deleted
   * @return A list of {@link Result}
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<Result> deleteMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                     @MetadataKeyId(MetadataCategoryResolver.class) String type,
                                     @DisplayName("Full Names") @Content List<String> fullNames) {

    // The full names are handed to the service as the ids of the components to delete. Each Result
    // is mapped from the service result list.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, metadataType, ids) -> service.deleteMetadata(metadataType, ids),
                 new IterableDozerMapper<>(Result.class))
        .withParam(type)
        .withParam(fullNames);
  }

  /**
   * Specifies that a given component either needs to be created or updated, depending on whether the component exists in the
   * target org. The determination is based on the component's full name.
   *
   * @param config     Value of parameter config
   * @param connection Value of parameter connection
   * @param type       Object type to add.
   * @param objects    Map input representing the object field values
   * @return A list of {@link UpsertResult}
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<UpsertResult> upsertMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                           @MetadataKeyId(MetadataCategoryResolver.class) String type,
                                           @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataCategoryResolver.class) List<Map<String, Object>> objects) {

    // Unlike create and update, there is no operation type. The service decides between create and
    // update per component by its full name.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, metadataType, metadataObjects) -> service.upsertMetadata(metadataType, metadataObjects),
                 new IterableDozerMapper<>(UpsertResult.class))
        .withParam(type)
        .withParam(objects);
  }

  /**
   * Renames metadata object fullnames.
   *
   * @param config      Value of parameter config
   * @param connection  Value of parameter connection
   * @param type        Object type to add.
   * @param oldFullName Object oldFullName
   * @param newFullName Object newFullName
   * @return A {@link Result}
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public Result renameMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                               @MetadataKeyId(MetadataCategoryResolver.class) String type,
                               @DisplayName("Old Full Name") String oldFullName,
                               @DisplayName("New Full Name") String newFullName) {

    // The argument order is type, old name, new name. Swapping the two withParam calls would
    // rename in the opposite direction.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, metadataType, oldName, newName) -> service.renameMetadata(metadataType, oldName, newName),
                 new DozerMapper<>(Result.class))
        .withParam(type)
        .withParam(oldFullName)
        .withParam(newFullName);
  }

  /**
   * Retrieves specific object definitions for the specified collection.
   *
   * @param config     Value of parameter config
   * @param connection Value of parameter connection
   * @param type       Object type to add.
   * @param fullNames  Object full names to read
   * @return The list of readed Metadata
   */
  @OutputResolver(output = MetadataCategoryResolver.class)
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<Map<String, Object>> readMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                                @MetadataKeyId(MetadataCategoryResolver.class) String type,
                                                @DisplayName("Full Names") @Content List<String> fullNames) {

    // No mapper is given, so the service's maps are returned unchanged. Their shape is described
    // by MetadataCategoryResolver as the output type.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, metadataType, names) -> service.readMetadata(metadataType, names))
        .withParam(type)
        .withParam(fullNames);
  }

  /**
   * Retrieves metadata information about organization.
   *
   * @param config     Value of parameter config
   * @param connection Value of parameter connection
   * @return A {@link DescribeMetadataResult}
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeMetadataResult describeMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection) {
    // Takes no parameters beyond the service, so no withParam follows execute.
    return newExecutionBuilderFactory(config, connection)
        .execute((MetadataService service) -> service.describeMetadata(), new DozerMapper<>(DescribeMetadataResult.class));
  }

  /**
   * Gets a list of one or more metadata component files.
   *
   * @param config     Value of parameter config
   * @param connection Value of parameter connection
   * @param type       Object type to add.
   * @return A List of {@link FileProperties}
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<FileProperties> listMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                           @MetadataKeyId(MetadataCategoryResolver.class) String type) {
    // One FileProperties is mapped for each element the service returns for the given type.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, metadataType) -> service.listMetadata(metadataType),
                 new IterableDozerMapper<>(FileProperties.class))
        .withParam(type);
  }

  /**
   * Retrieves a logical copy of a organization metadata components.
   *
   * @param config        Value of parameter config
   * @param connection    Value of parameter connection
   * @param packageNames  List of metadata.
   * @param specificFiles List of filesnames to retrieve.
   * @param unpackaged    The input stream of package.xml.
   * @return The retrieved content as a stream.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  @MediaType("application/xml")
  public InputStream retrieveMetadata(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                      @Optional List<String> packageNames, @Optional List<String> specificFiles,
                                      @Optional InputStream unpackaged) {
    // All three inputs are optional and passed through as given, so any of them may reach the
    // service as null.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, names, files, stream) -> service.retrieveMetadata(names, files, stream))
        .withParam(packageNames)
        .withParam(specificFiles)
        .withParam(unpackaged);
  }
}
