/*
 * Wraps Salesforce utility calls as connector operations: session and user info, password changes,
 * change tracking of updated and deleted records, and server time. Each runs through the
 * superclass execution builder with a UtilityService method, an optional result mapper and its
 * arguments. The two range operations fill in missing time bounds by calling getServerTimestamp
 * through a nested builder. getUpdatedObjects is the only operation that also receives the
 * injected object store manager.
 */
package org.mule.extension.salesforce.internal.operation;

import static java.util.Optional.ofNullable;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.error.UtilityOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.utility.GetDeletedResult;
import org.mule.extension.salesforce.api.utility.GetUpdatedResult;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.api.utility.ResetPasswordResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.error.UtilityExceptionHandler;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.UtilityService;
import org.mule.extension.salesforce.internal.service.UtilityServiceImpl;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Password;

/**
 * Utility Operations for Salesforce
 *
 */
@Throws(UtilityOperationErrorTypeProvider.class)
@OnException(UtilityExceptionHandler.class)
public class UtilityOperations
    extends SalesforceOperations<UtilityService> {

  /**
   * Injected by the runtime under the name _muleObjectStoreManager. getUpdatedObjects passes it to
   * the service as its last argument.
   */
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager objectStoreManager;

  /**
   * Registers UtilityServiceImpl::new with the superclass as the source of the UtilityService that
   * the execute calls below reference.
   */
  public UtilityOperations() {
    super(UtilityServiceImpl::new);
  }

  @MediaType("*/*")
  public String getSessionId(@Config SalesforceConfiguration config,
                             @Connection SOAPConnection connection) {
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getSessionId);
  }

  /**
   * A DozerMapper maps the service's user info result to GetUserInfoResult.
   */
  public GetUserInfoResult getUserInfo(@Config SalesforceConfiguration config,
                                       @Connection SOAPConnection connection) {
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getUserInfo,
                 new DozerMapper<>(GetUserInfoResult.class));
  }

  /**
   * userId is optional and reaches the service as null when unset. The service's result is mapped
   * to ResetPasswordResult.
   */
  public org.mule.extension.salesforce.api.utility.ResetPasswordResult resetPassword(@Config SalesforceConfiguration config,
                                                                                     @Connection SOAPConnection connection,
                                                                                     @Optional String userId) {
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::resetPassword, new DozerMapper<>(ResetPasswordResult.class))
        .withParam(userId);
  }

  /**
   * Runs only for its effect: the builder's result is discarded. The old and new passwords are
   * passed in that order.
   */
  @Throws(UtilityOperationErrorTypeProvider.class)
  public void changeOwnPassword(@Config SalesforceConfiguration config,
                                @Connection SOAPConnection connection,
                                @Password String oldPassword, @Password String newPassword) {
    newExecutionBuilder(config, connection)
        .execute(UtilityService::changeOwnPassword)
        .withParam(oldPassword)
        .withParam(newPassword);
  }

  /**
   * duration is passed to the service unchanged; its unit and limits are decided by
   * UtilityService::getUpdated. The result is mapped to GetUpdatedResult.
   */
  public GetUpdatedResult getUpdated(@Config SalesforceConfiguration config,
                                     @Connection SOAPConnection connection,
                                     @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type, int duration) {
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getUpdated, new DozerMapper<>(GetUpdatedResult.class))
        .withParam(type)
        .withParam(duration);

  }

  /**
   * Bounds default lazily. A missing start becomes the server timestamp. A missing end becomes
   * start plus 30 minutes, where start is the given value or, if absent, the result of a separate
   * getServerTimestamp call. Because orElseGet is used, no server call is made for a bound that
   * was supplied.
   */
  public GetUpdatedResult getUpdatedRange(@Config SalesforceConfiguration config,
                                          @Connection SOAPConnection connection,
                                          @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                          @Optional LocalDateTime start,
                                          @Optional LocalDateTime end) {
    // Worked cases: a start of 09:00 with no end gives 09:00 to 09:30. No start with an end of
    // 12:00 gives the server time to 12:00. With neither, getServerTimestamp is called twice, the
    // first result becomes start, and end is the second result plus 30 minutes, so the window can
    // be slightly longer than 30 minutes.
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getUpdatedRange, new DozerMapper<>(GetUpdatedResult.class))
        .withParam(type)
        .withParam(ofNullable(start).orElseGet(() -> newExecutionBuilder(config, connection)
            .execute(UtilityService::getServerTimestamp)))
        .withParam(ofNullable(end).orElseGet(() -> ofNullable(start)
            .orElseGet(() -> newExecutionBuilder(config, connection)
                .execute(UtilityService::getServerTimestamp))
            .plusMinutes(30)));
  }

  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  public List<Map<String, Object>> getUpdatedObjects(@Config SalesforceConfiguration config,
                                                     @Connection SOAPConnection connection,
                                                     @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                                     int initialTimeWindow, List<String> fields,
                                                     @Optional RequestHeaders updateHeaders)
      throws ObjectStoreException {
    // Arguments in order: object type, initial time window, field list, headers after
    // OperationUtil::prepareHeaders, then the injected object store manager.
    // SalesforceUtils::convertSObjectsToListOfMap turns the returned SObjects into maps, which
    // SObjectMetadataCategoryResolver describes by type.
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getUpdatedObjects, SalesforceUtils::convertSObjectsToListOfMap)
        .withParam(type)
        .withParam(initialTimeWindow)
        .withParam(fields)
        .withParam(updateHeaders, OperationUtil::prepareHeaders)
        .withParam(objectStoreManager);
  }

  /**
   * Works like getUpdated: duration is passed unchanged and the result is mapped to
   * GetDeletedResult.
   */
  public GetDeletedResult getDeleted(@Config SalesforceConfiguration config,
                                     @Connection SOAPConnection connection,
                                     @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type, int duration) {
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getDeleted, new DozerMapper<>(GetDeletedResult.class))
        .withParam(type)
        .withParam(duration);
  }

  /**
   * Defaults its time bounds by the same rules as getUpdatedRange. A missing start is the server
   * time and a missing end is start plus 30 minutes, and each default is computed only when
   * needed.
   */
  public GetDeletedResult getDeletedRange(@Config SalesforceConfiguration config,
                                          @Connection SOAPConnection connection,
                                          @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                          @Optional LocalDateTime start, @Optional LocalDateTime end) {
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getDeletedRange, new DozerMapper<>(GetDeletedResult.class))
        .withParam(type)
        .withParam(ofNullable(start).orElseGet(() -> newExecutionBuilder(config, connection)
            .execute(UtilityService::getServerTimestamp)))
        .withParam(ofNullable(end).orElseGet(() -> ofNullable(start)
            .orElseGet(() -> newExecutionBuilder(config, connection)
                .execute(UtilityService::getServerTimestamp))
            .plusMinutes(30)));
  }

  /**
   * Sets the password for the user given by userId. It runs only for its effect, and the builder's
   * result is discarded.
   */
  public void setPassword(@Config SalesforceConfiguration config,
                          @Connection SOAPConnection connection,
                          String userId, String newPassword) {
    newExecutionBuilder(config, connection)
        .execute(UtilityService::setPassword)
        .withParam(userId)
        .withParam(newPassword);
  }

  /**
   * Returns the server time as a LocalDateTime with no mapper. The range operations call the same
   * service method for their default bounds.
   */
  public LocalDateTime getServerTimestamp(@Config SalesforceConfiguration config,
                                          @Connection SOAPConnection connection) {
    return newExecutionBuilder(config, connection)
        .execute(UtilityService::getServerTimestamp);
  }
}
