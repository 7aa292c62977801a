/*
 * Wraps user, password, duplicate, replication and server-time calls of one PartnerConnection, and
 * runs every call except getSessionId through execute, which turns SOAP faults into the
 * extension's runtime exceptions. An UnexpectedErrorFault with INVALID_SESSION_ID becomes
 * InvalidSessionException, and any other UnexpectedErrorFault becomes InvalidRequestDataException
 * carrying its exception code. Remaining ConnectionExceptions become UnableToSendRequestException.
 * Date ranges and the server timestamp are exchanged as UTC.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.FindDuplicatesResult;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import org.mule.extension.salesforce.internal.service.UtilityAPIService;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public class SOAPUtilityAPIService implements UtilityAPIService {

  private final PartnerConnection partnerConnection;

  public SOAPUtilityAPIService(PartnerConnection partnerConnection) {
    this.partnerConnection = partnerConnection;
  }

  @Override
  public GetUserInfoResult getUserInfo() {
    return execute(partnerConnection::getUserInfo);
  }

  @Override
  public ResetPasswordResult resetPassword(String userId) {
    // orElse evaluates its argument eagerly, so getUserInfo is called even when userId is given; a
    // null userId resets the connected user's own password.
    return execute(() -> partnerConnection
        .resetPassword(Optional.ofNullable(userId).orElse(partnerConnection.getUserInfo().getUserId())));
  }

  @Override
  public String getSessionId() {
    // Read straight from the connection config, so no fault mapping applies here.
    return partnerConnection.getConfig().getSessionId();
  }

  @Override
  public FindDuplicatesResult[] findDuplicates(List<SObject> criteria) {
    return execute(() -> partnerConnection.findDuplicates(criteria.toArray(new SObject[0])));
  }

  @Override
  public GetUpdatedResult getUpdated(String type, LocalDateTime start, LocalDateTime end) {
    // The zone-less LocalDateTime bounds are read as UTC wall-clock times before conversion to
    // calendars; start and end must be non-null or the conversion throws.
    return execute(() -> partnerConnection
        .getUpdated(type, GregorianCalendar.from(start.atZone(ZoneOffset.UTC)), GregorianCalendar.from(end.atZone(ZoneOffset.UTC))));
  }

  @Override
  public GetDeletedResult getDeleted(String type, LocalDateTime start, LocalDateTime end) {
    return execute(() -> partnerConnection
        .getDeleted(type, GregorianCalendar.from(start.atZone(ZoneOffset.UTC)), GregorianCalendar.from(end.atZone(ZoneOffset.UTC))));
  }

  @Override
  public void setPassword(String userId, String newPassword) {
    execute(() -> partnerConnection.setPassword(userId, newPassword));
  }

  @Override
  public LocalDateTime getServerTimestamp() {
    // The server's Calendar is shifted to UTC and the zone dropped, matching how getUpdated and
    // getDeleted read their inputs.
    return execute(() -> partnerConnection.getServerTimestamp().getTimestamp().toInstant().atZone(ZoneOffset.UTC)
        .toLocalDateTime());
  }

  private <T> T execute(SupplierWithException<T> supplier) {
    try {
      return supplier.get();
    } catch (UnexpectedErrorFault e) {
      analytAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(),
                                            e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
  }

  /**
   * Returns normally for any other code, leaving execute to throw InvalidRequestDataException.
   */
  private void analytAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  /**
   * Used instead of Supplier because its get may throw the checked ConnectionException that the
   * lambdas above need.
   */
  private interface SupplierWithException<T> {

    T get() throws ConnectionException;
  }
}
