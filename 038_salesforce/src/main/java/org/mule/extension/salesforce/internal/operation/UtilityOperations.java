package org.mule.extension.salesforce.internal.operation;

import static java.util.Optional.ofNullable;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.UNKNOWN;

import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.utility.GetDeletedResult;
import org.mule.extension.salesforce.api.utility.GetUpdatedResult;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.api.utility.ResetPasswordResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.error.UtilityOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.UtilityService;
import org.mule.extension.salesforce.internal.service.UtilityServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.exception.handlers.UnexpectedErrorFaultHandler;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Operations that deal with Salesforce utility calls
 */
@Throws(UtilityOperationErrorTypeProvider.class)
public class UtilityOperations extends SalesforceOperations<UtilityService> {

  /**
   * The manager is looked up by this bean name and is only used by getUpdatedObjects.
   */
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager objectStoreManager;

  @Override
  protected InstanceExecutionBuilderFactory<UtilityService, Object> newExecutionBuilder(SalesforceConfiguration config,
                                                                                        SOAPConnection connection) {
    // Every operation in this class runs through this builder, so these handlers decide which Mule
    // error type each service exception surfaces as. Adding a service exception without a matching
    // handler here sends it to the UNKNOWN fallback at the end.
    return super.newExecutionBuilder(config, connection)
        .withExceptionHandler(UnexpectedErrorFault.class, e -> {
          // The value returned by handle is thrown, so handle must produce a throwable. The
          // resource owner id of this connection is passed along with the fault.
          throw new UnexpectedErrorFaultHandler(connection.getResourceOwnerId())
              .handle((UnexpectedErrorFault) e);
        })
        .withExceptionHandler(InvalidRequestDataException.class, e -> {
          // The error code is appended to the message so it survives the mapping. For example, a
          // message "Bad id" becomes "Bad id ErrorCode " followed by the code.
          throw new ModuleException(((InvalidRequestDataException) e).getMessage()
              + " ErrorCode " + ((InvalidRequestDataException) e).getErrorCode(),
                                    INVALID_REQUEST_DATA,
                                    (InvalidRequestDataException) e);
        })
        .withExceptionHandler(ObjectStoreException.class, e -> {
          // Object store failures while tracking updated objects are reported as UNKNOWN, with the
          // original exception kept as the cause.
          throw new ModuleException(((ObjectStoreException) e).getMessage(),
                                    UNKNOWN,
                                    (ObjectStoreException) e);
        })
        .withExceptionHandler(UnableToSendRequestException.class, e -> {
          // The cause is a new ConnectionException built from the message only, so the original
          // exception and its stack trace are not attached. InvalidSessionException below is
          // treated the same way.
          throw new ModuleException(((UnableToSendRequestException) e).getMessage(),
                                    CONNECTIVITY,
                                    new ConnectionException(((UnableToSendRequestException) e).getMessage()));
        })
        .withExceptionHandler(InvalidSessionException.class, e -> {
          // An invalid session is reported as CONNECTIVITY, the same as a failed send, not as a
          // request error.
          throw new ModuleException(((InvalidSessionException) e).getMessage(),
                                    CONNECTIVITY, new ConnectionException(
                                                                         ((InvalidSessionException) e).getMessage()));
        })
        .withExceptionHandler(UnableToRetrieveResponseException.class, e -> {
          // Failures that happen after the request was sent map to INVALID_RESPONSE, not
          // CONNECTIVITY.
          throw new ModuleException(((UnableToRetrieveResponseException) e).getMessage(),
                                    INVALID_RESPONSE,
                                    (UnableToRetrieveResponseException) e);
        })
        .withExceptionHandler(Exception.class, e -> {
          // Any other exception is reported as UNKNOWN, keeping its message and its cause.
          throw new ModuleException(e.getMessage(), UNKNOWN, e);
        });
  }

  public UtilityOperations() {
    // Each operation gets its service from this factory, built for the given config and
    // connection.
    super(UtilityServiceImpl::new);
  }

  /**
   * Get the session ID for the provided connection.
   *
   * @param config     the config to be used for the operation
   * @param connection a Salesforce connection
   * @return a session ID
   */
  @MediaType("*/*")
  public String getSessionId(@Config SalesforceConfiguration config, @Connection SOAPConnection connection) {
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getSessionId);
  }

  /**
   * Get user information.
   *
   * @param config     the config to be used for the operation
   * @param connection a Salesforce connection
   * @return user information
   */
  public GetUserInfoResult getUserInfo(@Config SalesforceConfiguration config, @Connection SOAPConnection connection) {
    // The raw service result is mapped into GetUserInfoResult by Dozer.
    return newExecutionBuilder(config, connection)
        .execute(service -> service.getUserInfo(), new DozerMapper<>(GetUserInfoResult.class));
  }

  /**
   * Reset a user password.
   *
   * @param config     the config to be used for the operation
   * @param connection a Salesforce connection
   * @param userId     a string identifier associated with the user
   * @return password information
   */
  public ResetPasswordResult resetPassword(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                           @Optional String userId) {
    // userId is optional, and a null value is passed to the service unchanged.
    return newExecutionBuilder(config, connection)
        .execute((service, id) -> service.resetPassword((String) id), new DozerMapper<>(ResetPasswordResult.class))
        .withParam(userId);
  }

  /**
   * When you change the password for a user through the API, you must supply the new password, to change your password, you must
   * supply the old password
   *
   * @param config      the config to be used for the operation
   * @param connection  a Salesforce connection
   * @param oldPassword the previous password
   * @param newPassword the new password
   */
  @Throws(UtilityOperationErrorTypeProvider.class)
  public void changeOwnPassword(@Config SalesforceConfiguration config,
                                @Connection SOAPConnection connection,
                                @Password String oldPassword,
                                @Password String newPassword) {
    // The old password comes first and the new one second, matching the lambda's parameter order.
    // Nothing is returned.
    newExecutionBuilder(config, connection)
        .execute((service, old, updated) -> service.changeOwnPassword((String) old, (String) updated))
        .withParam(oldPassword)
        .withParam(newPassword);
  }

  /**
   * Retrieves a list of IDs of records that have been updated for the specified object type over the time duration specified in
   * the request.
   *
   * @param config     the config to be used for the operation
   * @param connection a Salesforce connection
   * @param type       type metadata information
   * @param duration   the time duration to look back over
   * @return updated IDs
   */
  public GetUpdatedResult getUpdated(@Config SalesforceConfiguration config,
                                     @Connection SOAPConnection connection,
                                     @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type, int duration) {

    // The int duration is boxed when it is added as a parameter, so it comes back as an Integer.
    return newExecutionBuilder(config, connection)
        .execute((service, soType, days) -> service.getUpdated((String) soType, (Integer) days),
                 new DozerMapper<>(GetUpdatedResult.class))
        .withParam(type)
        .withParam(duration);
  }

  /**
   * Retrieves a list of IDs of records that have been updated for the specified object type between 'start' and 'end'.
   *
   * @param config     the config to be used for the operation
   * @param connection a Salesforce connection
   * @param type       type metadata information
   * @param start      a valid date
   * @param end        a valid date
   * @return updated IDs
   */
  public GetUpdatedResult getUpdatedRange(@Config SalesforceConfiguration config,
                                          @Connection SOAPConnection connection,
                                          @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                          @Optional LocalDateTime start, @Optional LocalDateTime end) {

    // Each missing bound is filled in before the call. A null start becomes the server timestamp.
    // A null end becomes start plus 30 minutes, and if start is also null it becomes a second
    // server timestamp plus 30 minutes. For example, with start 09:00 and no end, the window is
    // 09:00 to 09:30. With neither given and the server at 10:00, the window is about 10:00 to
    // 10:30, but the two timestamps come from separate calls and can differ slightly.
    return newExecutionBuilder(config, connection)
        .execute((service, soType, currentStart, currentEnd) -> service.getUpdatedRange((String) soType,
                                                                                        (LocalDateTime) currentStart,
                                                                                        (LocalDateTime) currentEnd),
                 new DozerMapper<>(GetUpdatedResult.class))
        .withParam(type)
        .withParam(ofNullable(start)
            .orElseGet(() -> newExecutionBuilder(config, connection).execute(UtilityService::getServerTimestamp)))
        .withParam(ofNullable(end)
            .orElseGet(() -> ofNullable(start)
                .orElseGet(() -> newExecutionBuilder(config, connection)
                    .execute(UtilityService::getServerTimestamp))
                .plusMinutes(30)));
  }

  /**
   * Retrieves objects that have been updated for the specified object type.
   *
   * @param config            the config to be used for the operation
   * @param connection        a Salesforce connection
   * @param type              type metadata information
   * @param initialTimeWindow duration of the initial time window
   * @param fields            a list of fields
   * @param updateHeaders     the headers that can be sent to an object
   * @return updated objects
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  public List<Map<String, Object>> getUpdatedObjects(@Config SalesforceConfiguration config,
                                                     @Connection SOAPConnection connection,
                                                     @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                                     int initialTimeWindow, List<String> fields,
                                                     @Optional RequestHeaders updateHeaders)
      throws ObjectStoreException {

    // Parameters reach the lambda as Object in the order the withParam calls add them, so each
    // cast must match that order. The headers are converted by prepareHeaders into the map the
    // service expects. The injected store manager is passed as the last argument.
    return newExecutionBuilder(config, connection)
        .execute((service, soType, timeWindow, fieldsl, headers, localObjectStoreManager) -> service
            .getUpdatedObjects((String) soType, (Integer) timeWindow, (List<String>) fieldsl,
                               (Map<String, String>) headers, (ObjectStoreManager) localObjectStoreManager),
                 SalesforceUtils::convertSObjectsToListOfMap)
        .withParam(type)
        .withParam(initialTimeWindow)
        .withParam(fields)
        .withParam(updateHeaders, OperationUtil::prepareHeaders)
        .withParam(objectStoreManager);
  }

  /**
   * Retrieve records that have been deleted for the specified object type over the time duration specified in the request.
   *
   * @param config     the config to be used for the operation
   * @param connection a Salesforce connection
   * @param type       type metadata information
   * @param duration   the time duration to look back over
   * @return deleted IDs
   */
  public GetDeletedResult getDeleted(@Config SalesforceConfiguration config,
                                     @Connection SOAPConnection connection,
                                     @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                     int duration) {
    // The service result is mapped into GetDeletedResult. The duration parameter follows the same
    // boxing as in getUpdated.
    return newExecutionBuilder(config, connection)
        .execute((service, soType, days) -> service.getDeleted((String) soType, (Integer) days),
                 new DozerMapper<>(GetDeletedResult.class))
        .withParam(type)
        .withParam(duration);
  }

  /**
   * Retrieves a list of IDs of records that have been deleted for the specified object type between 'start' and 'end'.
   *
   * @param config     the config to be used for the operation
   * @param connection a Salesforce connection
   * @param type       type metadata information
   * @param start      a valid date
   * @param end        a valid date
   * @return deleted IDs
   */
  public GetDeletedResult getDeletedRange(@Config SalesforceConfiguration config,
                                          @Connection SOAPConnection connection,
                                          @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                          @Optional LocalDateTime start, @Optional LocalDateTime end) {
    // The range defaults work the same way as in getUpdatedRange. A null start becomes the server
    // timestamp, and a null end becomes start plus 30 minutes, using its own server timestamp
    // lookup when start is null too. A timestamp lookup that fails goes through the same exception
    // handlers as the main call.
    return newExecutionBuilder(config, connection)
        .execute((service, soType, currentStart, currentEnd) -> service.getDeletedRange((String) soType,
                                                                                        (LocalDateTime) currentStart,
                                                                                        (LocalDateTime) currentEnd),
                 new DozerMapper<>(GetDeletedResult.class))
        .withParam(type)
        .withParam(ofNullable(start)
            .orElseGet(() -> newExecutionBuilder(config, connection)
                .execute(UtilityService::getServerTimestamp)))
        .withParam(ofNullable(end)
            .orElseGet(() -> ofNullable(start)
                .orElseGet(() -> newExecutionBuilder(config, connection)
                    .execute(UtilityService::getServerTimestamp))
                .plusMinutes(30)));
  }

  /**
   * Set a user's password.
   *
   * @param config      the config to be used for the operation
   * @param connection  a Salesforce connection
   * @param userId      a string identifier associated with the user
   * @param newPassword the new password
   */
  public void setPassword(@Config SalesforceConfiguration config,
                          @Connection SOAPConnection connection,
                          String userId,
                          String newPassword) {
    // The user id and the new password are passed in that order. Nothing is returned.
    newExecutionBuilder(config, connection)
        .execute((service, id, password) -> service.setPassword((String) id, (String) password))
        .withParam(userId)
        .withParam(newPassword);
  }


  /**
   * Retrieves the server timestamp
   *
   * @param config     the config to be used for the operation
   * @param connection a Salesforce connection
   * @return current server timestamp
   */
  public LocalDateTime getServerTimestamp(@Config SalesforceConfiguration config, @Connection SOAPConnection connection) {
    // The timestamp is read from the server, not from the local clock.
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getServerTimestamp);
  }
}
