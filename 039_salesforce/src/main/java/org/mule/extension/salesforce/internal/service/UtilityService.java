package org.mule.extension.salesforce.internal.service;

import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.sobject.SObject;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.runtime.api.store.ObjectStoreManager;

/**
 * Utility soap api services
 */
public interface UtilityService extends ConnectorService {

  /**
   * Returns information about the user of the current connection.
   */
  GetUserInfoResult getUserInfo();

  /**
   * A null userId resets the password of the current connection's user.
   */
  ResetPasswordResult resetPassword(String userId);

  /**
   * Returns the session id held by the connection config, without a remote call.
   */
  String getSessionId();

  /**
   * startDate and endDate are read as UTC wall-clock times.
   */
  GetUpdatedResult getUpdatedRange(String sObjectName, LocalDateTime startDate, LocalDateTime endDate);

  GetDeletedResult getDeletedRange(String sObjectName, LocalDateTime startDate, LocalDateTime endDate);

  void setPassword(String userId, String password);

  /**
   * Salesforce server time as a UTC wall-clock time with no offset attached.
   */
  LocalDateTime getServerTimestamp();

  void changeOwnPassword(String oldPassword, String newPassword);

  /**
   * Get updated objects from Salesforce for the last {@param duration} minutes.
   *
   * @param sObjectName
   * @param duration
   * @return GetUpdatedResult
   */
  GetUpdatedResult getUpdated(String sObjectName, int duration);

  /**
   * Get deleted objects from Salesforce for the last {@param duration} minutes.
   *
   * @param sObjectName
   * @param duration
   * @return GetDeletedResult
   */
  GetDeletedResult getDeleted(String sObjectName, int duration);

  /**
   * Get the value of the {@param fields} fields of the last updated objects from Salesforce.
   *
   * @param sObjectName
   * @param initialTimeWindow
   * @param fields
   * @param updateHeaders
   * @param objectStoreManager
   * @return SObject[]
   */
  SObject[] getUpdatedObjects(String sObjectName, int initialTimeWindow, List<String> fields, Map<String, Object> updateHeaders,
                              ObjectStoreManager objectStoreManager);
}
