/*
 * Declares account and sync utilities that return the partner SOAP result types. They use
 * LocalDateTime for update and delete windows and for the server clock, and declare no checked
 * exceptions.
 */
package org.mule.extension.salesforce.internal.service;

import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.ResetPasswordResult;

import java.time.LocalDateTime;

public interface UtilityAPIService {

  GetUserInfoResult getUserInfo();

  ResetPasswordResult resetPassword(String userId);

  String getSessionId();

  GetUpdatedResult getUpdated(String sObjectType, LocalDateTime startDate, LocalDateTime endDate);

  GetDeletedResult getDeleted(String sObjectType, LocalDateTime startDate, LocalDateTime endDate);

  void setPassword(String userId, String password);

  LocalDateTime getServerTimestamp();

  void changeOwnPassword(String oldPassword, String newPassword);
}
