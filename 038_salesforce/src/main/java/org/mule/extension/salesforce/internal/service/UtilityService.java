/*
 * Declares utility operations over the Salesforce partner connection: user info and password
 * management, the session Id and server time, and lookups of updated or deleted records either for
 * an explicit range or for the last given minutes. getUpdatedObjects also keeps a per-type
 * checkpoint in an object store between calls. Every method can throw ConnectionException.
 */
package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.store.ObjectStoreManager;

public interface UtilityService extends ConnectorService {
  GetUserInfoResult getUserInfo() throws ConnectionException;

  ResetPasswordResult resetPassword(String userId) throws ConnectionException;

  String getSessionId() throws ConnectionException;

  GetUpdatedResult getUpdatedRange(String type, LocalDateTime start, LocalDateTime end) throws ConnectionException;

  GetDeletedResult getDeletedRange(String type, LocalDateTime start, LocalDateTime end) throws ConnectionException;

  void setPassword(String userId, String newPassword) throws ConnectionException;

  LocalDateTime getServerTimestamp() throws ConnectionException;

  void changeOwnPassword(String oldPassword, String newPassword) throws ConnectionException;

  /**
   * In the implementation, duration counts minutes back from server time.
   */
  GetUpdatedResult getUpdated(String type, int duration) throws ConnectionException;

  GetDeletedResult getDeleted(String type, int duration) throws ConnectionException;

  /**
   * initialTimeWindow is in minutes and is used only when no checkpoint is stored yet for the
   * type.
   */
  SObject[] getUpdatedObjects(String type, int initialTimeWindow, List<String> fields, Map<String, Object> updateHeaders,
                              ObjectStoreManager objectStoreManager)
      throws ConnectionException;
}
