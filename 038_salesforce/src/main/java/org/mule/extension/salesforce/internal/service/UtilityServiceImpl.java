/*
 * Implements the utility operations by calling the partner SOAP connection and converting between
 * LocalDateTime and the Calendar values it uses, always treating local times as UTC. Relative
 * lookups first read the server clock and then delegate to the range methods, so the window is
 * measured on server time. getUpdatedObjects chains these into an incremental poll: it reads a
 * per-type checkpoint from a persistent object store named after the user, fetches updated Ids
 * since that point, retrieves the records through CoreServiceImpl and then advances the
 * checkpoint.
 */
package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.DefaultConnectorService;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.fault.InvalidNewPasswordFault;
import com.sforce.soap.partner.fault.InvalidOldPasswordFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.salesforce.api.core.RetrieveRequest;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.operation.util.ObjectStoreHelper;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityServiceImpl extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection> implements UtilityService {

  private static final Logger logger = LoggerFactory.getLogger(UtilityServiceImpl.class);

  public UtilityServiceImpl(SalesforceConfiguration config, SOAPConnection connection) {
    super(config, connection);
  }

  @Override
  public GetUserInfoResult getUserInfo() throws ConnectionException {
    return getPartnerConnection().getUserInfo();
  }

  @Override
  public ResetPasswordResult resetPassword(String userId) throws ConnectionException {
    // A null userId falls back to the Id of the user the connection is logged in as.
    return getPartnerConnection()
        .resetPassword(Optional.ofNullable(userId).orElse(getPartnerConnection().getUserInfo().getUserId()));
  }

  @Override
  public String getSessionId() throws ConnectionException {
    // Call any method to ensure a valid session ID is available
    getServerTimestamp();
    return getPartnerConnection().getConfig().getSessionId();
  }

  @Override
  public GetUpdatedResult getUpdatedRange(String type, LocalDateTime start, LocalDateTime end) throws ConnectionException {
    // Both bounds are read as UTC wall time, so 10:00 is sent as 10:00Z whatever the JVM default
    // zone is, matching the UTC values from getServerTimestamp.
    return getPartnerConnection().getUpdated(type,
                                             GregorianCalendar.from(start.atZone(ZoneOffset.UTC)),
                                             GregorianCalendar.from(end.atZone(ZoneOffset.UTC)));
  }

  @Override
  public GetDeletedResult getDeletedRange(String type, LocalDateTime start, LocalDateTime end) throws ConnectionException {
    return getPartnerConnection().getDeleted(type,
                                             GregorianCalendar.from(start.atZone(ZoneOffset.UTC)),
                                             GregorianCalendar.from(end.atZone(ZoneOffset.UTC)));
  }

  @Override
  public void setPassword(String userId, String newPassword) throws ConnectionException {
    getPartnerConnection().setPassword(userId, newPassword);
  }

  @Override
  public LocalDateTime getServerTimestamp() throws ConnectionException {
    // The server Calendar becomes an Instant and then UTC wall time with the offset dropped, so a
    // server time of 12:30Z returns 12:30.
    return getPartnerConnection().getServerTimestamp()
        .getTimestamp().toInstant()
        .atZone(ZoneOffset.UTC)
        .toLocalDateTime();
  }

  @Override
  public void changeOwnPassword(String oldPassword, String newPassword) throws ConnectionException {
    try {
      getPartnerConnection().changeOwnPassword(oldPassword, newPassword);
    } catch (ConnectionException e) {
      // Only new-password and old-password faults become InvalidRequestDataException carrying the
      // fault's own message; any other ConnectionException is rethrown unchanged.
      if (e instanceof InvalidNewPasswordFault) {
        throw new InvalidRequestDataException(((InvalidNewPasswordFault) e).getExceptionMessage(), e);
      } else if (e instanceof InvalidOldPasswordFault) {
        throw new InvalidRequestDataException(((InvalidOldPasswordFault) e).getExceptionMessage(), e);
      }
      throw e;
    }
  }

  @Override
  public GetUpdatedResult getUpdated(String type, int duration) throws ConnectionException {
    // With duration 15 and a server time of 10:00, the requested range is 09:45 to 10:00.
    LocalDateTime serverTime = getServerTimestamp();
    return getUpdatedRange(type, serverTime.minusMinutes(duration), serverTime);
  }

  @Override
  public GetDeletedResult getDeleted(String type, int duration) throws ConnectionException {
    LocalDateTime serverTime = getServerTimestamp();
    return getDeletedRange(type, serverTime.minusMinutes(duration), serverTime);
  }

  @Override
  public SObject[] getUpdatedObjects(String type, int initialTimeWindow, List<String> fields,
                                     Map<String, Object> updateHeaders, ObjectStoreManager objectStoreManager)
      throws ConnectionException {
    try {
      // Truncating to whole minutes keeps checkpoints aligned; 10:07:42 becomes 10:07, which is
      // both this query's end and the next poll's start.
      LocalDateTime now = getServerTimestamp().truncatedTo(ChronoUnit.MINUTES);

      final String username = getUserInfo().getUserName();
      // Each username gets its own persistent store, built with zero for max entries, entry TTL
      // and expiration interval, holding the last-checked time per type.
      ObjectStore<? extends Serializable> objectStore = objectStoreManager.getOrCreateObjectStore(username, ObjectStoreSettings
          .builder()
          .persistent(true)
          .maxEntries(0)
          .entryTtl(0L)
          .expirationInterval(0L)
          .build());

      final ObjectStoreHelper<? extends Serializable> objectHelper = ObjectStoreHelper.create(username, objectStore);
      LocalDateTime startTime = objectHelper.getTimestamp(type);
      // With no stored checkpoint the first poll looks back initialTimeWindow minutes, so 60 at
      // 10:07 starts at 09:07.
      if (startTime == null) {
        startTime = now.minusMinutes(initialTimeWindow);
      }

      logger.info("Get updated objects between " + startTime + " and " + now);
      // A second call within the same minute has start equal to now, so it returns an empty array
      // without querying or moving the checkpoint.
      if (startTime.equals(now)) {
        logger.info("Ignoring request because start time is the same as end time");
        return new SObject[0];
      }

      // The SOAP result is mapped to the connector's own GetUpdatedResult type, whose Ids array
      // decides whether a retrieve is needed.
      org.mule.extension.salesforce.api.utility.GetUpdatedResult getUpdatedResult =
          new DozerMapper<org.mule.extension.salesforce.api.utility.GetUpdatedResult>(org.mule.extension.salesforce.api.utility.GetUpdatedResult.class)
              .apply(getUpdatedRange(type, startTime, now));

      SObject[] result;
      if (getUpdatedResult.getIds().length > 0) {
        RetrieveRequest retrieveRequest = new RetrieveRequest();
        retrieveRequest.setIds(Arrays.asList(getUpdatedResult.getIds()));
        retrieveRequest.setFields(fields);
        // Records are fetched through a CoreServiceImpl built on this service's config and
        // connection, passing the Ids, the requested fields and the headers.
        result = new CoreServiceImpl(getConfig(), getConnection())
            .retrieve(type, Arrays.asList(getUpdatedResult.getIds()), fields, updateHeaders);
      } else {
        result = new SObject[0];
      }

      // The checkpoint moves to now only after the query and retrieve succeed; an exception before
      // this line keeps the old start, so the next poll covers the same span again.
      objectHelper.updateTimestamp(now, type);

      return result;
    } catch (ObjectStoreException e) {
      // Object store failures while reading or writing the checkpoint are wrapped in
      // SalesforceException, while ConnectionException passes through unchanged.
      throw new SalesforceException("An exception occurred while using the Object Store Manager.", e);
    }
  }

  private PartnerConnection getPartnerConnection() {
    return getConnection().getPartnerConnection();
  }
}
