/*
 * Wraps partner SOAP utility calls for user info, passwords, the session id, server time and the
 * getUpdated and getDeleted replication queries. Faults from these calls are mapped onto connector
 * exceptions by execute. The relative-window calls first fetch the server timestamp and then query
 * the window that ends at it, converting LocalDateTime values to calendars as UTC.
 * getUpdatedObjects adds polling on top. It keeps the last covered date per object type in a
 * persistent object store named after the current user, and asks which records changed since that
 * date. It then retrieves the requested fields for those Ids through CoreServiceImpl and advances
 * the stored timestamp.
 */
package org.mule.extension.salesforce.internal.service;

import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidNewPasswordFault;
import com.sforce.soap.partner.fault.InvalidOldPasswordFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.salesforce.api.core.RetrieveRequest;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.operation.util.ObjectStoreHelper;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityServiceImpl extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection>
    implements UtilityService {

  private static final Logger logger = LoggerFactory.getLogger(UtilityServiceImpl.class);

  public UtilityServiceImpl(SalesforceConfiguration config, SOAPConnection connection) {
    super(config, connection);
  }

  @Override
  public GetUserInfoResult getUserInfo() {
    // The method reference evaluates getPartnerConnection() right away, when execute is called,
    // rather than inside the supplier.
    return execute(getPartnerConnection()::getUserInfo);
  }

  @Override
  public ResetPasswordResult resetPassword(String userId) {
    // A null userId falls back to the caller's own Id. Because orElse evaluates its argument
    // eagerly, getUserInfo runs even when a userId is given, and its faults also pass through
    // execute.
    return execute(() -> getPartnerConnection().resetPassword(Optional.ofNullable(userId)
        .orElse(getPartnerConnection().getUserInfo().getUserId())));
  }

  @Override
  public String getSessionId() {
    // Reads the session id from the client's configuration without a server call, which is why it
    // is not wrapped by execute.
    return getPartnerConnection().getConfig().getSessionId();
  }

  @Override
  public GetUpdatedResult getUpdatedRange(String sObjectName, LocalDateTime startDate, LocalDateTime endDate) {
    // Both bounds are read as UTC wall-clock times, so 10:00 is sent as 10:00Z whatever the local
    // zone is.
    return execute(() -> getPartnerConnection().getUpdated(sObjectName,
                                                           GregorianCalendar.from(startDate.atZone(ZoneOffset.UTC)),
                                                           GregorianCalendar.from(endDate.atZone(ZoneOffset.UTC))));
  }

  @Override
  public GetDeletedResult getDeletedRange(String sObjectName, LocalDateTime startDate, LocalDateTime endDate) {
    return execute(() -> getPartnerConnection().getDeleted(sObjectName,
                                                           GregorianCalendar.from(startDate.atZone(ZoneOffset.UTC)),
                                                           GregorianCalendar.from(endDate.atZone(ZoneOffset.UTC))));
  }

  @Override
  public void setPassword(String userId, String password) {
    execute(() -> getPartnerConnection().setPassword(userId, password));
  }

  @Override
  public LocalDateTime getServerTimestamp() {
    // The server calendar is turned into an instant and read back in UTC, matching how the range
    // methods turn LocalDateTime into UTC calendars.
    return execute(() -> getPartnerConnection().getServerTimestamp().getTimestamp().toInstant().atZone(ZoneOffset.UTC)
        .toLocalDateTime());
  }

  @Override
  public void changeOwnPassword(String oldPassword, String newPassword) {
    execute(() -> getPartnerConnection().changeOwnPassword(oldPassword, newPassword));
  }

  @Override
  public GetUpdatedResult getUpdated(String sObjectName, int duration) {
    LocalDateTime serverTime = getServerTimestamp();
    // The window is measured on the server clock, so a duration of 15 at server time 12:00 queries
    // 11:45 to 12:00. This makes two server calls.
    return getUpdatedRange(sObjectName, serverTime.minusMinutes(duration), serverTime);
  }

  @Override
  public GetDeletedResult getDeleted(String sObjectName, int duration) {
    LocalDateTime serverTime = getServerTimestamp();
    // Uses the same server-clock window as getUpdated, but for deleted records.
    return getDeletedRange(sObjectName, serverTime.minusMinutes(duration), serverTime);
  }

  @Override
  @SuppressWarnings("unchecked")
  public SObject[] getUpdatedObjects(String sObjectName, int initialTimeWindow, List<String> fields,
                                     Map<String, Object> updateHeaders, ObjectStoreManager objectStoreManager) {
    try {
      // The server time is taken first and becomes the end of this poll's window.
      LocalDateTime now = getServerTimestamp();
      boolean initialTimeWindowUsed = false;
      // The user name keys both the object store and the helper, so each Salesforce user keeps
      // separate timestamps.
      String username = getUserInfo().getUserName();
      // The store is created as persistent, so saved coverage dates are meant to carry over from
      // one poll to the next.
      ObjectStore<? extends Serializable> objectStore = objectStoreManager.getOrCreateObjectStore(username,
                                                                                                  ObjectStoreSettings.builder()
                                                                                                      .persistent(true)
                                                                                                      .maxEntries(0)
                                                                                                      .entryTtl(0L)
                                                                                                      .expirationInterval(0L)
                                                                                                      .build());

      ObjectStoreHelper<? extends Serializable> objectHelper = ObjectStoreHelper.create(username, objectStore);
      // A null result means no earlier poll has been stored for this object type.
      LocalDateTime startTime = objectHelper.getTimestamp(sObjectName);
      // In case it is the first poll
      if (startTime == null) {
        // For example, an initialTimeWindow of 60 at server time 12:00 starts the first poll at
        // 11:00.
        startTime = now.minusMinutes(initialTimeWindow);
        initialTimeWindowUsed = true;
      }

      // Execute getUpdated call and transform GetUpdatedResult to our custom type
      org.mule.extension.salesforce.api.utility.GetUpdatedResult getUpdatedResult =
          new DozerMapper<>(org.mule.extension.salesforce.api.utility.GetUpdatedResult.class)
              .apply(getUpdatedRange(sObjectName, startTime, now));

      // SFDC might return duplicate results in the next poll given the latestDateCovered is the same as the previous date. To
      // prevent this we only use the result if the dates are not equals.
      // In case latestDateCovered is the same as the previous date but there is no results, we return an empty result; otherwise
      // this source will be stuck.
      if (getUpdatedResult.getLatestDateCovered().equals(startTime) && !initialTimeWindowUsed
          && getUpdatedResult.getIds().length > 0) {
        // Reached only on a later poll whose latestDateCovered equals the stored start and which
        // returned Ids; the stored timestamp is not advanced on this path.
        logger.debug("Ignoring duplicated results from getUpdated() call");
        return new SObject[] {};
      } else {
        RetrieveRequest retrieveRequest = new RetrieveRequest();
        retrieveRequest.setIds(Arrays.asList(getUpdatedResult.getIds()));
        retrieveRequest.setFields(fields);

        // The Ids and fields go to CoreServiceImpl.retrieve, which is built on this service's own
        // config and connection, together with updateHeaders.
        SObject[] result = new CoreServiceImpl(getConfig(), getConnection())
            .retrieve(sObjectName, Arrays.asList(getUpdatedResult.getIds()), fields, updateHeaders);
        // The timestamp is updated only after retrieve returns, so if retrieve throws, the stored
        // value stays as it was for the next poll.
        objectHelper.updateTimestamp(getUpdatedResult, sObjectName);

        return result;
      }

    } catch (ObjectStoreException e) {
      // Object store failures become SalesforceException, while faults from getServerTimestamp,
      // getUserInfo and getUpdatedRange were already converted inside execute.
      throw new SalesforceException("An exception occurred while using the Object Store Manager.", e);
    }
  }

  /**
   * Runs one SOAP call and converts its checked failures. An UnexpectedErrorFault becomes
   * InvalidSessionException for an invalid session id, and InvalidRequestDataException with its
   * exception code otherwise. Password faults become InvalidRequestDataException carrying the
   * server's message, and any other ConnectionException becomes UnableToSendRequestException.
   */
  private <T> T execute(SupplierWithException<T> supplier) {
    try {
      return supplier.get();
    } catch (UnexpectedErrorFault e) {
      analytAndThrowExceptionInCaseOfInvalidSession(e);

      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(),
                                            e);
    } catch (ConnectionException e) {
      if (e instanceof InvalidNewPasswordFault) {
        throw new InvalidRequestDataException(((InvalidNewPasswordFault) e).getExceptionMessage(), e);
      }
      if (e instanceof InvalidOldPasswordFault) {
        throw new InvalidRequestDataException(((InvalidOldPasswordFault) e).getExceptionMessage(), e);
      }
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
  }

  /**
   * Throws only for INVALID_SESSION_ID and otherwise returns, so execute goes on to throw its
   * generic invalid-data exception.
   */
  private void analytAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  private PartnerConnection getPartnerConnection() {
    return getConnection().getPartnerConnection();
  }

  /**
   * Works like Supplier but may throw ConnectionException, so lambdas over the partner client can
   * be passed to execute.
   */
  private interface SupplierWithException<T> {

    T get() throws ConnectionException;
  }
}
