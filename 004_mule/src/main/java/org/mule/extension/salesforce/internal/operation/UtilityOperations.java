/*
 * Exposes Salesforce utility calls as Mule operations: session id, user info, password reset and
 * set, duplicate search, updated or deleted record ranges, and server time. Each operation gets a
 * UtilityAPIService from ServiceFactory for its configuration and connection, then maps the
 * service DTO to a public result type with the dozer mapper. The range operations fill any missing
 * bound from the Salesforce server clock, not the local clock. getUpdatedObjects adds polling
 * state: it stores the last covered timestamp per user and object type in a Mule object store,
 * fetches only the IDs changed since then, and loads those records through CoreOperations. That
 * store is found through the MuleContext registry, so the context must be injected or set before
 * getUpdatedObjects runs.
 */
package org.mule.extension.salesforce.internal.operation;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.RetrieveRequest;
import org.mule.extension.salesforce.api.error.UtilityOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.utility.FindDuplicatesResult;
import org.mule.extension.salesforce.api.utility.GetDeletedResult;
import org.mule.extension.salesforce.api.utility.GetUpdatedResult;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.api.utility.ResetPasswordResult;
import org.mule.extension.salesforce.internal.SalesforceExtension;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.config.UtilityConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.UtilityAPIService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.ObjectStoreHelper;
import org.mule.modules.salesforce.exception.SalesforceRuntimeException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.registry.MuleRegistry;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Throws(UtilityOperationErrorTypeProvider.class)
public class UtilityOperations {

  /**
   * Within this class it is read only by getObjectStore, through getMuleContext.
   */
  @Inject
  private MuleContext muleContext = null;
  private ServiceFactory serviceFactory;
  /**
   * Registered under the SalesforceExtension category, so this class logs to the same logger as
   * the extension.
   */
  private static final Logger logger = LoggerFactory.getLogger(SalesforceExtension.class);

  public UtilityOperations() {
    this.serviceFactory = new ServiceFactory();
  }

  public String getSessionId(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection) {
    return getService(configuration, connection).getSessionId();
  }

  public GetUserInfoResult getUserInfo(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection) {
    return map(serviceFactory.utilityService(configuration, connection).getUserInfo(), GetUserInfoResult.class);
  }

  /**
   * userId is optional and reaches the service as given, possibly null.
   */
  public ResetPasswordResult resetPassword(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection,
                                           @Optional String userId) {
    return map(serviceFactory.utilityService(configuration, connection).resetPassword(userId), ResetPasswordResult.class);
  }

  public FindDuplicatesResult findDuplicates(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection,
                                             @MetadataKeyId String type,
                                             @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> criteria) {

    // Each criterion map becomes an SObject of the requested type before the whole list is sent in
    // a single findDuplicates call.
    return map(serviceFactory.utilityService(configuration, connection)
        .findDuplicates(criteria.stream()
            .map(criterion -> {
              try {
                return SalesforceUtils.toSObject(type, criterion, true);
              } catch (SalesforceException e) {
                // The stream lambda cannot throw the checked SalesforceException, so it is wrapped
                // unchecked. The first criterion that fails to convert aborts the whole operation.
                throw new RuntimeException(e);
              }
            })
            .collect(Collectors.toList())),
               FindDuplicatesResult.class);
  }

  /**
   * The window ends at the current server time and starts duration minutes earlier. For example,
   * server time 10:00 with duration 15 queries 09:45 to 10:00.
   */
  public GetUpdatedResult getUpdated(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection,
                                     @MetadataKeyId String type, int duration) {
    LocalDateTime serverTime = getServerTimestamp(configuration, connection);
    return getUpdatedRange(configuration, connection, type, serverTime.minusMinutes(duration), serverTime);
  }

  public GetUpdatedResult getUpdatedRange(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection,
                                          @MetadataKeyId String type,
                                          @Optional LocalDateTime start, @Optional LocalDateTime end) {
    // A missing start defaults to the current server time.
    LocalDateTime safeStart = java.util.Optional.ofNullable(start).orElseGet(() -> getServerTimestamp(configuration, connection));
    // A missing end depends on the original start, not on safeStart. With both bounds null, the
    // range is server now to now plus 30 minutes. With only start given, say 09:00 while the
    // server reads 10:00, the server is queried again and the range is 09:00 to 10:30. When both
    // bounds are given, no server time is fetched.
    LocalDateTime safeEnd =
        java.util.Optional.ofNullable(end)
            .orElseGet(() -> start == null ? safeStart.plusMinutes(30)
                : getServerTimestamp(configuration, connection).plusMinutes(30));
    return map(serviceFactory.utilityService(configuration, connection).getUpdated(type, safeStart, safeEnd),
               GetUpdatedResult.class);
  }

  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  public List<Map<String, Object>> getUpdatedObjects(@Config UtilityConfiguration configuration,
                                                     @Connection SOAPConnection connection,
                                                     String type,
                                                     int initialTimeWindow,
                                                     List<String> fields,
                                                     @Optional RequestHeaders headers) {
    final UtilityAPIService utilityAPIService = serviceFactory.utilityService(configuration, connection);

    // Fetched once, so the same instant is both the end of this poll's range and the base for the
    // initial window.
    final LocalDateTime now = utilityAPIService.getServerTimestamp();

    boolean initialTimeWindowUsed = false;

    // The object store and helper are scoped by the Salesforce username, so each user keeps its
    // own per-type timestamps.
    final String username = utilityAPIService.getUserInfo().getUserName();
    final ObjectStore<? extends Serializable> objectStore = getObjectStore(username);
    final ObjectStoreHelper<? extends Serializable> objectHelper = ObjectStoreHelper.create(username, objectStore);

    LocalDateTime startTime = null;
    try {
      // Holds the last covered time stored for this object type, or null when no earlier poll for
      // it has been recorded.
      startTime = objectHelper.getTimestamp(type);
    } catch (ObjectStoreException e) {
      throw new SalesforceRuntimeException(e.getMessage());
    }

    // On the first poll the window reaches back initialTimeWindow minutes from now. For example,
    // now 12:00 with a window of 60 starts at 11:00, and the flag records that the stored
    // timestamp was not used.
    if (startTime == null) {
      startTime = now;
      startTime = startTime.minusMinutes(1 * initialTimeWindow);
      initialTimeWindowUsed = true;
    }

    // An explicit end is passed, so getUpdatedRange does not add its 30-minute default.
    GetUpdatedResult getUpdatedResult = getUpdatedRange(configuration, connection, type, startTime, now);

    // If a later poll reports exactly the stored start as its latest covered date while still
    // returning IDs, those IDs are treated as repeats of the previous poll. An empty list is
    // returned and the stored timestamp is left as it was.
    if (getUpdatedResult.getLatestDateCovered().equals(startTime) && !initialTimeWindowUsed && getUpdatedResult.getIds().length > 0) {
      logger.debug("Ignoring duplicated results from getUpdated() call");
      return Collections.emptyList();
    }

    // Both objects are created with defaults here, so only the connection is shared with this
    // operation; its own configuration is not passed on.
    CoreOperations coreOperations = new CoreOperations();
    CoreConfiguration coreConfiguration = new CoreConfiguration();

    RetrieveRequest retrieveRequest = new RetrieveRequest();
    retrieveRequest.setIds(Arrays.asList(getUpdatedResult.getIds()));
    retrieveRequest.setFields(fields);

    // Loads the requested fields for every updated ID, passing the optional headers through.
    List<Map<String, Object>> result = coreOperations.retrieve(coreConfiguration, connection, type, retrieveRequest, headers);

    try {
      // Runs only after the retrieve succeeds. If the retrieve throws, the stored timestamp stays
      // put and the next poll covers the same window again.
      objectHelper.updateTimestamp(getUpdatedResult, type);
    } catch (ObjectStoreException e) {
      throw new SalesforceRuntimeException(e.getMessage());
    }

    return result;
  }

  /**
   * Works like getUpdated, but for deleted records: the range runs from server time minus duration
   * up to server time.
   */
  public GetDeletedResult getDeleted(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection,
                                     @MetadataKeyId String type, int duration) {
    LocalDateTime serverTime = getServerTimestamp(configuration, connection);
    return getDeletedRange(configuration, connection, type, serverTime.minusMinutes(duration), serverTime);
  }

  public GetDeletedResult getDeletedRange(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection,
                                          @MetadataKeyId String type,
                                          @Optional LocalDateTime start, @Optional LocalDateTime end) {
    // Defaults missing bounds exactly as getUpdatedRange does: start falls back to server now, and
    // end to 30 minutes after start or after a fresh server time.
    LocalDateTime safeStart = java.util.Optional.ofNullable(start).orElseGet(() -> getServerTimestamp(configuration, connection));
    LocalDateTime safeEnd =
        java.util.Optional.ofNullable(end)
            .orElseGet(() -> start == null ? safeStart.plusMinutes(30)
                : getServerTimestamp(configuration, connection).plusMinutes(30));
    return map(serviceFactory.utilityService(configuration, connection).getDeleted(type, safeStart, safeEnd),
               GetDeletedResult.class);
  }

  public void setPassword(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection, String userId,
                          String newPassword) {
    serviceFactory.utilityService(configuration, connection).setPassword(userId, newPassword);
  }

  public LocalDateTime getServerTimestamp(@Config UtilityConfiguration configuration, @Connection SOAPConnection connection) {
    return serviceFactory.utilityService(configuration, connection).getServerTimestamp();
  }

  private UtilityAPIService getService(UtilityConfiguration configuration, SOAPConnection connection) {
    return serviceFactory.utilityService(configuration, connection);
  }

  /**
   * Applies the dozer bean mapper to convert a service DTO into the requested public result class.
   */
  private <T> T map(Object input, Class<T> outputType) {
    return MapperFactory.dozerMapper().map(input, outputType);
  }

  /**
   * Looks for the registry's default user object store first; if none is registered, it asks the
   * object store manager for a store named after the username. If both lookups yield null, it
   * fails with IllegalArgumentException.
   */
  private ObjectStore<? extends Serializable> getObjectStore(final String username) {
    // Requires muleContext to be set; it is read through the getter, not the field.
    MuleRegistry registry = this.getMuleContext().getRegistry();
    ObjectStore<? extends Serializable> result =
        (ObjectStore<? extends Serializable>) registry.lookupObject("_defaultUserObjectStore");

    if (result == null) {
      // No default user object store registered: fall back to one from the object store manager.
      final ObjectStoreManager storeManager =
          (ObjectStoreManager) registry.get("_muleObjectStoreManager");
      result = (ObjectStore) storeManager.getObjectStore(username, true);
    }

    if (result == null) {
      throw new IllegalArgumentException("Unable to acquire an object store.");
    }

    return result;
  }

  public MuleContext getMuleContext() {
    return muleContext;
  }

  public void setMuleContext(MuleContext muleContext) {
    this.muleContext = muleContext;
  }
}
